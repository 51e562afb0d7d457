/*
 * Update instructions split into three collapsible sections: remote, USB and local. Tapping a
 * section's arrow toggles its text between VISIBLE and GONE and swaps the arrow drawable to match.
 * The title and the OK button text come from the caller. OK only dismisses the dialog, and back
 * presses and outside touches are turned off.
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

public class UpdateInfoDialog extends Dialog {
    private final String remoteInfo;
    private final String usbInfo;
    private final String localInfo;
    private final String title;
    private final String buttonText;
    private final Activity activity;

    public UpdateInfoDialog(Activity activity, String title, String infoUsb, String infoRemote, String infoLocal, String buttonText) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.usbInfo = infoUsb;
        this.remoteInfo = infoRemote;
        this.localInfo = infoLocal;
        this.buttonText = buttonText;
    }

    private void onOkClick(View view) {
        dismiss();
    }

    /**
     * Opening a GONE section shows downArrow; closing it shows upArrow. The starting visibility
     * and arrow come from the layout, since onCreate sets neither.
     */
    private static void toggleSection(TextView infoSection, ImageView sectionArrow, Drawable downArrow, Drawable upArrow) {
        if (infoSection.getVisibility() == View.GONE) {
            sectionArrow.setImageDrawable(downArrow);
            infoSection.setVisibility(View.VISIBLE);
        } else {
            sectionArrow.setImageDrawable(upArrow);
            infoSection.setVisibility(View.GONE);
        }
    }

    private void toggleSectionOnUiThread(TextView infoSection, ImageView sectionArrow, Drawable downArrow, Drawable upArrow, View view) {
        // Posts the toggle to the UI thread. A click handler already runs there, so the toggle
        // runs at once.
        activity.runOnUiThread(() -> {
            toggleSection(infoSection,sectionArrow,downArrow,upArrow);
        });
    }

    /**
     * Public, but it needs the arrow and text views to exist, so it belongs in or after onCreate.
     * All three sections share the same drawable instances.
     */
    public void setupToggle(ImageView arrow, TextView textView, Drawable closed, Drawable open) {
        arrow.setOnClickListener((view) -> toggleSectionOnUiThread(textView, arrow, closed, open,view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mach_update_info_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // arrowDown holds ic_arrow_up and arrowRight holds ic_arrow_down. They are passed as
        // downArrow and upArrow, so an open section shows ic_arrow_up and a closed one shows
        // ic_arrow_down.
        Drawable arrowDown = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_up);
        Drawable arrowRight = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_down);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView dialogTitle = findViewById(R.id.dialog_title);
        dialogTitle.setText(title);
        TextView remoteInfoTV = findViewById(R.id.remote_info);
        remoteInfoTV.setText(remoteInfo);
        TextView usbInfoTV = findViewById(R.id.usb_info);
        usbInfoTV.setText(usbInfo);
        TextView localInfoTV = findViewById(R.id.local_info);
        localInfoTV.setText(localInfo);

        ImageView remoteArrow = findViewById(R.id.arrow_remote);
        ImageView usbArrow = findViewById(R.id.arrow_usb);
        ImageView localArrow = findViewById(R.id.arrow_local);

        setupToggle(remoteArrow, remoteInfoTV, arrowDown, arrowRight);
        setupToggle(usbArrow, usbInfoTV, arrowDown, arrowRight);
        setupToggle(localArrow, localInfoTV, arrowDown, arrowRight);

        Button okButton = findViewById(R.id.dialog_ok);
        okButton.setText(buttonText);
        okButton.setOnClickListener(this::onOkClick);
    }
}
