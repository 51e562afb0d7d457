/*
 * Links a tire sensor to a device. Tapping the QR image opens the code dialog from UiMessages. The
 * scanned code goes to TireLinkListener.onLinked together with the deviceId given at construction,
 * and then this dialog dismisses. The cancel button closes it with cancel() and never calls the
 * listener.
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
import android.widget.ImageView;

import com.misarex.app.ui.uiviews.UiMessages;

import misarex.com.machremote.R;

public class TireSensorLinkDialog extends Dialog {

    private final String deviceId;
    private final TireLinkListener listener;
    private final Activity activity;

    public interface TireLinkListener {
        void onLinked(String deviceId, String code);
    }

    public TireSensorLinkDialog(Activity activity, String deviceId, TireLinkListener listener) {
        super(activity);
        this.activity = activity;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    private void onCancelClick(View view) {
        // Uses cancel() rather than dismiss(), so any OnCancelListener the caller set also runs.
        this.cancel();
    }

    /**
     * The listener is called before dismiss(), so the link handler runs while the dialog is still
     * showing.
     */
    private void onScannedCode(String code) {
        listener.onLinked(deviceId, code);
        dismiss();
    }

    private void onQrClick(View view) {
        // Scanning is handed to UiMessages, and onScannedCode runs once it returns a code.
        UiMessages.showDialogOnUiThread(activity, this::onScannedCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tire_sensor_link_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button cancelButton = findViewById(R.id.cancel_link_tire_sensor_btn);
        cancelButton.setOnClickListener(this::onCancelClick);
        ImageView qrImage = findViewById(R.id.qr_code_image_view);
        qrImage.setOnClickListener(this::onQrClick);
    }

}
