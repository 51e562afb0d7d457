/*
 * Callback for named JSON events and for errors flagged fatal or not, installed on a
 * DeviceSession.
 */
package app.device3;

import org.json.JSONObject;

public interface JsonEventListener {
    void onEvent(String event, JSONObject msg);
    void onError(Throwable throwable, boolean isFatal);
}
