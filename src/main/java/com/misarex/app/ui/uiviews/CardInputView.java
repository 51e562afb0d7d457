/*
 * Compound view that inflates a title label and a text field into itself and sets them up from XML
 * attributes: android:text becomes the label and android:inputType configures the field. After
 * that, callers read or replace the field's text, change the label or disable the field.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import misarex.com.machremote.R;

public class CardInputView extends LinearLayout {
    private TextView titleView;
    private EditText inputView;

    public CardInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.card_input_view, this);
        titleView = findViewById(R.id.title);
        inputView = findViewById(R.id.input);
        // Only indices 1 and 7 are read below; each index is a position in this array.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                R.attr.srcCompat, // 0
                android.R.attr.text, // 1
                R.attr.iconBox, // 2
                android.R.attr.textSize, // 3
                android.R.attr.textStyle, // 4
                R.attr.labelMinWidth, // 5
                R.attr.labelGravity, // 6
                android.R.attr.inputType // 7
        });
        String titleText = ta.getString(1);
        titleView.setText(titleText);
        int inputTypeAttr = ta.getInt(7, InputType.TYPE_CLASS_TEXT);
        // The text password type 0x81 gets masked input. Any other declared type is applied as
        // is, and none makes the field plain text.
        if (inputTypeAttr == 0x81) {
            // This branch sets only the masking transformation; the field keeps the input type the
            // layout gives it.
            inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            inputView.setInputType(inputTypeAttr);
        }
        ta.recycle();
    }

    public void disableInput(){
        inputView.setEnabled(false);
    }

    public String getInputText() {
        // Returns the field's current contents as a String.
        return inputView.getText().toString();
    }

    public void setInputText(String text) {
        this.inputView.setText(text);
    }

    /**
     * Changes the label, not the field; setInputText changes the field's contents.
     */
    public void setText(String text) {
        this.titleView.setText(text);
    }
}
