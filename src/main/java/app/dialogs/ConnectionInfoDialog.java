/*
 * Shows connection guidance for a chosen transport. The constructor resolves a title, an info text
 * and a details text from string resources according to the ConnectionType, and onCreate later
 * writes them into the layout. A TextView is made visible only when its text is non-empty, so each
 * type shows just the parts it has. Back presses and outside touches can't close the dialog, and
 * the close icon and the OK button both simply dismiss it.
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
import android.widget.TextView;

import app.device3.Transport.ConnectionType;

import misarex.com.machremote.R;

public class ConnectionInfoDialog extends Dialog {
    private final String infoText;
    private final String title;
    private final String detailsText;

    public ConnectionInfoDialog(Activity activity,ConnectionType type) {
        super(activity);
        // All three start empty. A type that matches no branch leaves every part blank, and LTE
        // leaves the info text blank.
        String dialogTitle = "";
        String dialogInfo = "";
        String dialogDetailsInfo = "";
        if (type == ConnectionType.BLUETOOTH) {
            dialogTitle = activity.getString(R.string.connecting_with_ble);
            dialogInfo = activity.getString(R.string.manual_pairing);
            dialogDetailsInfo = activity.getString(R.string.connection_mach_bluetooth);
        } else if (type == ConnectionType.WIFI) {
            dialogTitle = activity.getString(R.string.connecting_with_wifi);
            dialogInfo = activity.getString(R.string.wifi_info);
            dialogDetailsInfo = activity.getString(R.string.wifi_details);
        } else if (type == ConnectionType.LTE) {
            dialogTitle = activity.getString(R.string.connecting_with_lte);
            dialogDetailsInfo = activity.getString(R.string.lte_details_info);

        }
        // Assigned once, after the branching, so the fields can stay final.
        title = dialogTitle;
        infoText = dialogInfo;
        detailsText = dialogDetailsInfo;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onOkClick(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mach_full_connection_info_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView dialogTitle = findViewById(R.id.dialog_title);
        dialogTitle.setText(title);
        TextView connectionInfo = findViewById(R.id.connecting_info);
        // Only a non-empty text turns the view on. An empty one, such as the info line for LTE,
        // keeps whatever visibility the layout gives it.
        if(!infoText.isEmpty()) {
            connectionInfo.setVisibility(View.VISIBLE);
            connectionInfo.setText(infoText);
        }
        TextView connecttionDetailsInfo = findViewById(R.id.connecting_details_info);
        if(!detailsText.isEmpty()) {
            connecttionDetailsInfo.setVisibility(View.VISIBLE);
            connecttionDetailsInfo.setText(detailsText);
        }
        ImageView closeButton = findViewById(R.id.close_icon);
        closeButton.setOnClickListener(this::onCloseClick);
        Button okButton = findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this::onOkClick);
    }
}
