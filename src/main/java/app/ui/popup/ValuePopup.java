/*
 * Shows an icon and a value label inside the anchor view. A click on the parent layout pops up the
 * fixed label resource text followed by the label's current text.
 */
package app.ui.popup;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misarex.app.MachApp;

import misarex.com.machremote.R;

public class ValuePopup extends BasePopup implements View.OnClickListener {

    private final ImageView icon;
    private final TextView label;
    private final int labelResId;

    public ValuePopup(MachApp mach, LinearLayout connectionParent, View anchor, int labelResId, Drawable icon) {
        super(mach, anchor);

        // Kept apart from the visible label. setLabelResource changes the visible label, but not
        // this prefix.
        this.labelResId = labelResId;
        this.icon = anchor.findViewById(R.id.imageLabel);
        this.label = anchor.findViewById(R.id.textLabel);
        this.icon.setImageDrawable(icon);
        connectionParent.setOnClickListener(this);
    }

    public void setLabelResource(int labelResId){
        this.label.setText(labelResId);
    }


    public void setText(String txt){
        this.label.setText(txt);
    }

    @Override
    public void onClick(View view) {
        // Reads the label's text at click time. For example, a resource text "Voltage" and a label
        // "12 V" give "Voltage: 12 V".
        String message = anchor.getContext().getString(labelResId) + ": " + this.label.getText().toString();
        show(view, message);
    }
}
