/*
 * Wraps one ProgressBar looked up once at construction: start switches it to indeterminate and
 * shows it, and stop hides it with GONE so it also gives up its layout space.
 */
package app.loading;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import misarex.com.machremote.R;

/**
 * Shows the activity's loading_indicator progress view while work is running and hides it again
 * afterwards. The indeterminate ProgressBar animates for as long as it is visible.
 */
public class LoadingIndicator {

    private final ProgressBar progressView;

    public LoadingIndicator(Activity activity) {
        // The activity's content view has to be set before this runs; otherwise findViewById
        // returns null and start or stop throw.
        this.progressView = activity.findViewById(R.id.loading_indicator);
    }

    public void start() {
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.VISIBLE);
    }

    public void stop() {
        progressView.setVisibility(View.GONE);
    }
}
