/*
 * A help-choice dialog that reports the user's pick to a HelpChoiceListener and then closes. The
 * user-manual button passes AppConstants.docsUrl, the FAQ button passes AppConstants.faqUrl, and
 * the close button passes null. Back presses and outside touches are ignored, so the three buttons
 * are the only ways the user can close it, and each one informs the listener.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.utils.HelpChoiceListener;

import analytics.AppConstants;

import misarex.com.machremote.R;

public class HowToUseDialog extends Dialog {
    private final HelpChoiceListener listener;

    public HowToUseDialog(Activity activity, HelpChoiceListener listener) {
        super(activity);
        this.listener = listener;
    }

    private void onUserManualClick(View view) {
        listener.onHelpChoice(AppConstants.docsUrl);
        dismiss();
    }

    private void onFaqClick(View view) {
        listener.onHelpChoice(AppConstants.faqUrl);
        dismiss();
    }

    /**
     * null tells the listener that no help page was chosen.
     */
    private void onCloseClick(View view) {
        listener.onHelpChoice(null);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_use_mach_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button userManualButton = findViewById(R.id.dialog_user_manual);
        userManualButton.setOnClickListener(this::onUserManualClick);
        Button faqButton = findViewById(R.id.dialog_faq);
        faqButton.setOnClickListener(this::onFaqClick);
        Button close = findViewById(R.id.dialog_close);
        close.setOnClickListener(this::onCloseClick);
    }
}
