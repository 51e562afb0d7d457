/*
 * Shows an icon and a text label inside the anchor view. A click on the parent layout pops up a
 * separate stored message. The message starts as the "power status unknown" string and changes
 * only through setValue. setText changes only the visible label.
 */
package app.ui.popup;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarex.app.MachApp;

import misarex.com.machremote.R;

public class StatusPopup extends BasePopup implements View.OnClickListener {

    private final TextView labelText;
    private String value;

    public StatusPopup(MachApp mach,
                       LinearLayout labelParent,
                       View anchor,
                       Drawable icon) {
        super(mach, anchor);

        // The icon and label are looked up inside the anchor, but the click listener goes on
        // labelParent.
        ImageView icon_image = anchor.findViewById(R.id.imageLabel);
        labelText = anchor.findViewById(R.id.textLabel);

        icon_image.setImageDrawable(icon);
        value = mach.getString(R.string.power_status_unknown);
        labelParent.setOnClickListener(this);
    }

    public void setValue(String txt) {
        value = txt;
    }

    public void setText(String txt) {
        labelText.setText(txt);
    }

    @Override
    public void onClick(View view) {
        // Shows the stored value, not the label's text.
        show(view, value);
    }
}
