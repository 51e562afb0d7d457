/*
 * Thin wrapper that forwards event logging, listener registration, user properties and the enable
 * switch to a delegate, adding no state or checks of its own.
 */
package app.measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.g2_2;

import analytics.AnalyticsListener;

public class AppMeasurementBridge {
	private final g2_2 delegate;
	
	public AppMeasurementBridge(g2_2 delegate) {
		this.delegate = delegate;
	}

	public void logEvent(String appId, String name, Bundle params) {
		delegate.A(appId, name, params);
	}
	
	public void addListener(AppMeasurementBridge.EventListener listener) {
		delegate.p(listener);
	}
	
	public void setUserProperty(String appId, String name, Object value) {
		// The fourth argument is always true here.
		delegate.u(appId, name, value, true);
	}
	
	public final void setMeasurementEnabled(boolean enabled) {
		delegate.v(enabled);
	}

    /**
     * Adds nothing to AnalyticsListener; addListener accepts only this subtype.
     */
    public interface EventListener extends AnalyticsListener {

    }
}
