/*
 * Base for home-screen cards that observe a Motorhome's state and configuration: setMotorhome2
 * replays the current configuration through onConfigChanged and then registers the card for later
 * state and config callbacks, while subclasses supply startListening and stopListening.
 */
package app.ui.card;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.misarex.app.ui.activity.MainActivity;

import app.device3.Motorhome;

public abstract class HomeScreenCard implements Motorhome.StateListener, Motorhome.ConfigListener {

    private final MainActivity activity;
    private final LinearLayout altView;
    protected Motorhome motorhome;
    private final View view;


    public HomeScreenCard(MainActivity activity, View view, LinearLayout altView) {
        this.activity = activity;
        this.view = view;
        this.altView = altView;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public LinearLayout getAltView() {
        return altView;
    }

    public abstract void startListening();
    public abstract void stopListening();

    public void setMotorhome2(Motorhome mh) {
        this.motorhome = mh;
        // A null motorhome is logged and left stored, and no listeners are registered.
        if (this.motorhome == null) {
            Log.e("HomeScreenCard", "Fix the race condition. HomeScreenCard.");
            return;
        }

        this.onConfigChanged(mh.getConfig());
        mh.addStateListener(this);
        mh.addConfigListener(this);
    }

    /**
     * Shows or hides the root view and the card layout together.
     */
    public void setContentVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        altView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
