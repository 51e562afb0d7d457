/*
 * A reusable confirmation dialog that shows one message with confirm and cancel buttons;
 * subclasses pass their text through the constructor. The confirm handler can be set before or
 * after onCreate, because it is kept in a field and attached when the buttons are looked up.
 * Cancel calls cancel(). The confirm path does not close the dialog itself, so that is left to the
 * handler.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import misarex.com.machremote.R;

public class GenericConfirmDialog extends Dialog {
    private final String message;

    private Button confirmButton;
    private Button cancelButton;

    /**
     * The default handler only logs a warning, so confirming before a handler is set leaves the
     * dialog open.
     */
    private View.OnClickListener onOkClickListener = v -> {
        Log.w("GenericConfirmDialog", "OK clicked, but no handler!");
    };

    public GenericConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    private void onCancelClick(View view) {
        cancel();
    }

    /**
     * cancelButton is assigned in onCreate, so this method and setConfirmText need the dialog to
     * have been created first.
     */
    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    /**
     * Stored so onCreate can attach it. If the button already exists, it is also attached right
     * away.
     */
    public void setOnConfirmClickListener(View.OnClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
        if(confirmButton != null) {
            confirmButton.setOnClickListener(onOkClickListener::onClick);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_value);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView msgText = findViewById(R.id.dialog_set_value_msg_text);
        msgText.setText(message);
        confirmButton = findViewById(R.id.dialog_set_value_confirm_btn);
        confirmButton.setOnClickListener(onOkClickListener);
        cancelButton = findViewById(R.id.dialog_set_value_cancel_btn);
        cancelButton.setOnClickListener(this::onCancelClick);
    }
}
