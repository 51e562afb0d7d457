/*
 * Single-button message dialog with a title and button text from the caller. By default the button
 * only dismisses. setOkAction replaces that listener with one that dismisses and then runs a
 * callback.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import misarex.com.machremote.R;

public class OkDialog extends Dialog {

    /**
     * okButton is assigned in onCreate and is null until then, so setOkAction must be called after
     * the dialog has been created, for example after show().
     */
    private Button okButton;
    private final String title;
    private final String buttonText;

    public OkDialog(Context context, String title, String buttonText) {
        super(context);
        this.title = title;
        this.buttonText = buttonText;
    }

    private void onOkClick(View v) {
        this.dismiss();
    }

    private void dismissAndRun(Runnable callback, View v) {
        // The dismiss comes first, so the callback runs after this dialog has begun closing.
        this.dismiss();
        callback.run();
    }

    public void setOkAction(Runnable callback) {
        okButton.setOnClickListener(v -> dismissAndRun(callback, v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ok_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView dialogTitle = findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        //setup buttons
        okButton = findViewById(R.id.dialog_ok);
        okButton.setText(buttonText);
        // This is the default handler; a later setOkAction replaces it, since a view holds only
        // one click listener.
        okButton.setOnClickListener(this::onOkClick);

    }

}
