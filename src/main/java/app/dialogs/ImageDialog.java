/*
 * Shows one Bitmap, given to the constructor, in a modal dialog with a transparent window
 * background. Back presses and outside touches are turned off, so the user closes it with the
 * close button, which dismisses it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import misarex.com.machremote.R;

public class ImageDialog extends Dialog {
    private final Bitmap bitmap;

    public ImageDialog(Context context, Bitmap imageInput) {
        super(context);
        this.bitmap = imageInput;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ImageView imageView = findViewById(R.id.dialog_image);
        // The bitmap is set in onCreate, so it is first read when the dialog is shown, not when it
        // is constructed.
        imageView.setImageBitmap(bitmap);
        Button closeButton = findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(this::onCloseClick);
    }

}
