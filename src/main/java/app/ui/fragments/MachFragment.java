/*
 * Base for fragments that show device data, wired to the Motorhome handler given through
 * setMachHandler. onResume subscribes the fragment as state and config listener. When the
 * handler's config is not empty, it calls onConfigChanged, which runs again only after
 * onDestroyView clears configApplied. An empty config instead sends the app to LoadingActivity
 * unless a MainActivity host suppresses it. onPause unsubscribes, and helpers let subclasses
 * pause, resume and feed lists of ValueGroup cards.
 */
package app.ui.fragments;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import java.util.List;
import java.util.Map;

/**
 * Base fragment. It subscribes to the handler in onResume, unsubscribes in onPause, and applies the config
 * once per configApplied cycle.
 */
public abstract class MachFragment extends Fragment
        implements Motorhome.StateListener, Motorhome.ConfigListener {

    /**
     * 30 dp converted to pixels, with the int cast dropping any fraction.
     */
    protected static final int defaultMargin = (int) UiMessages.dpToPx(30f);
    /**
     * Must be set through setMachHandler before onResume; while it is null, the fragment
     * subscribes to nothing and only logs.
     */
    protected Motorhome machHandler;
    /**
     * Cleared in onDestroyView, so the next onResume applies the config again.
     */
    protected boolean configApplied = false;

    @Override
    public void onStateChanged(Throwable e, Map<String, PropertyValue> states) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        configApplied = false;
    }

    @Override
    public void onPause() {
        // Undoes both subscriptions made in onResume.
        if (machHandler != null) {
            machHandler.removeStateListener(this);
            machHandler.removeConfigListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v("AbstractMachFragment", "onResume()");

        if (machHandler != null) {
            /**
             * Subscribe to config and state changes
             */
            machHandler.addConfigListener(this);
            machHandler.addStateListener(this);

            if (machHandler.getConfig().isEmpty()) {
                Log.e("AbstractMachFragment", "Something is not synchronized properly. machConfig = empty.");

                Activity activity = getActivity();

                // Only a MainActivity host can suppress the switch; with any other host it goes
                // ahead.
                boolean suppressReconnect = false;
                if (activity instanceof MainActivity)
                    suppressReconnect = ((MainActivity) activity).suppressReconnect;


                // An empty config is logged as out of sync, and the app goes back to
                // LoadingActivity.
                if (activity != null && !suppressReconnect) {
                    MachApp app = ((MachApp) activity.getApplication());
                    app.navigateTo(activity, LoadingActivity.class);
                } else {

                    Log.e("AbstractMachFragment", "Activity is NULL or switching to other Activities is blocked. Cannot switch to loading activity!");

                }
            } else {
                // Set only after onConfigChanged returns. If it throws, the config is applied
                // again on the next onResume.
                if (!configApplied) {
                    onConfigChanged(machHandler.getConfig());
                    configApplied = true;
                }
            }

        } else {

            Log.e("AbstractMachFragment", "Something is not synchronized properly. mh = " + machHandler);

        }

        Log.v("AbstractMachFragment", "onResumeEnd()");
    }

    public Motorhome getMachHandler() {
        return machHandler;
    }

    public void pauseCards(List<ValueGroup> cards) {
        for (ValueGroup c : cards)
            c.unregisterRegimeListener();
    }

    public void resumeCards(List<ValueGroup> cards) {
        for (ValueGroup c : cards)
            c.registerRegimeListener();
    }

    public void setMachHandler(Motorhome machHandler) {
        this.machHandler = machHandler;
    }

    /**
     * Forwards one state update, with its error, to every card in list order.
     */
    public void dispatchDataUpdate(Throwable e, Map<String, PropertyValue> m, List<ValueGroup> cards) {

        for (ValueGroup c : cards)
            c.onStateChanged(e, m);

    }

}
