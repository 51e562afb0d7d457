/*
 * Shows a non-cancelable dialog with three collapsible info texts, each opened or closed by
 * tapping its arrow image. onCreate loads the up and down arrow drawables once and passes them,
 * with each text and arrow pair, to bindArrowToggle. bindArrowToggle installs a click listener
 * that routes through toggleInfoOnUiThread to toggleInfo. toggleInfo reads the text's current
 * visibility to decide both the new visibility and the icon. All three pairs share the same two
 * Drawable instances, and the close button only dismisses.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import misarex.com.machremote.R;

public class EnergySavingInfoDialog extends Dialog {
    private final Activity activity;

    public EnergySavingInfoDialog(Activity activity) {
        super(activity);
        this.activity = activity;

    }

    private void onCloseClick(View v) {
        this.dismiss();
    }

    // Expands or collapses the info text and swaps the arrow icon
    private static void toggleInfo(TextView info, ImageView image, Drawable closeIcon, Drawable openIcon) {
        // Only GONE counts as collapsed, so a text that starts VISIBLE or INVISIBLE is hidden on
        // the first tap. Example: a GONE text is tapped, becomes VISIBLE and shows closeIcon; a
        // second tap hides it again and shows openIcon.
        if(info.getVisibility() == View.GONE) {
            image.setImageDrawable(closeIcon);
            info.setVisibility(TextView.VISIBLE);
        } else {
            image.setImageDrawable(openIcon);
            info.setVisibility(TextView.GONE);
        }
    }

    private void toggleInfoOnUiThread(TextView info, ImageView image, Drawable closeIcon, Drawable openIcon, View v) {
        // Click listeners already run on the UI thread, and runOnUiThread then runs the toggle at
        // once instead of posting it.
        activity.runOnUiThread(() -> toggleInfo(info, image, closeIcon, openIcon));
    }

    /**
     * The caller must pass views from the inflated layout, so this is called after setContentView.
     * closeIcon is shown while the text is expanded and openIcon while it is collapsed.
     */
    public void bindArrowToggle(ImageView arrowView, TextView infoView, Drawable closeIcon, Drawable openIcon) {
        arrowView.setOnClickListener(v -> toggleInfoOnUiThread(infoView, arrowView, closeIcon, openIcon, v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mach_energy_saving_info_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The up arrow is passed as closeIcon and the down arrow as openIcon, so an expanded
        // section shows the up arrow and a collapsed one the down arrow.
        Drawable upArrowIcon = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_up);
        Drawable downArrowIcon = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView alwaysOnInfo = findViewById(R.id.always_on_info);
        TextView energySavingInfo = findViewById(R.id.energy_saving_info);
        TextView shutdownInfo = findViewById(R.id.shutdown_info);

        ImageView alwaysImageArrow = findViewById(R.id.arrow_always_on);
        ImageView energySavingImageArrow = findViewById(R.id.arrow_energy_saving);
        ImageView shutdownImageArrow = findViewById(R.id.arrow_shutdown);

        // Each arrow toggles only its own text, and the sections open and close independently of
        // each other.
        bindArrowToggle(alwaysImageArrow, alwaysOnInfo, upArrowIcon, downArrowIcon);
        bindArrowToggle(energySavingImageArrow, energySavingInfo, upArrowIcon, downArrowIcon);
        bindArrowToggle(shutdownImageArrow, shutdownInfo, upArrowIcon, downArrowIcon);

        // Since cancel is disabled, this button is the only way to close the dialog.
        Button okButton = findViewById(R.id.dialog_close);
        okButton.setOnClickListener(this::onCloseClick);
    }


}
