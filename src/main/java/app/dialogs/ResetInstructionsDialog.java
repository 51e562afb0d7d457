/*
 * Shows non-cancelable instructions with a title from the caller and a close button that
 * dismisses. The title is stored in the constructor and applied in onCreate, after the layout
 * exists.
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

public class ResetInstructionsDialog extends Dialog {

    private final String title;

    public ResetInstructionsDialog(Context context, String title) {
        super(context);
        this.title = title;
    }

    private void onCloseClick(View v) {
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mach_basic_reset_instructions_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView dialogTitle = findViewById(R.id.dialog_title);
        // The title is set only here, so it reaches the view only once onCreate has run.
        dialogTitle.setText(title);


        Button okButton = findViewById(R.id.dialog_close);
        okButton.setOnClickListener(this::onCloseClick);
    }

}
