/*
 * Title row for a card. It inflates an icon, a label, an arrow button and an info button into
 * itself and styles them from two attribute sets: a local array read through ta and
 * StyleableAttrs.checkAttrs read through taTheme. The icon, label size, bold flag and label
 * minimum width come from the first set; the label text, font choice, icon size and label gravity
 * come from the second. After construction, the setters change the icon, text, size and layout
 * params, and the visibility of each part.
 */
package com.misarex.app.ui.uiviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import androidx.appcompat.content.res.AppCompatResources;

import app.notify.StyleableAttrs;

import misarex.com.machremote.R;

public class CardTitleView extends LinearLayout {
    private static final String TAG = CardTitleView.class.getSimpleName();
    private ImageView iconView;
    private TextView titleView;
    private ImageView arrowView;
    private ImageView infoView;

    public CardTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Binds the four child views by id. The setters below use these fields without null checks.
     */
    private void bindViews(View childView) {
        iconView = childView.findViewById(R.id.icon_left);
        titleView = childView.findViewById(R.id.title);
        arrowView = childView.findViewById(R.id.chart_toggle_btn);
        infoView = childView.findViewById(R.id.info_btn);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.card_title_view, this);
        bindViews(this);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[] {
                R.attr.srcCompat, // 0
                R.attr.textCTV, // 1
                R.attr.iconBox, // 2
                android.R.attr.textSize, // 3
                android.R.attr.textStyle, // 4
                R.attr.labelMinWidth, // 5
                R.attr.labelGravity, // 6
                R.attr.semiBoldText // 7
        });
        TypedArray taTheme = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.checkAttrs, 0, 0);

        // -1 marks a missing icon; setTitleIcon then leaves the layout's own drawable in place.
        int titleIcon = ta.getResourceId(0, -1);
        setTitleIcon(titleIcon);
        // The default is 18dp converted to pixels, so the size is applied in pixel units.
        float titleSize = ta.getDimension(3, UiMessages.dpToPx(18f));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

        String fontStyleAttr = ta.getString(4);
        // Only the exact string "bold" makes the label bold.
        if ("bold".equals(fontStyleAttr)) {
            titleView.setTypeface(null, Typeface.BOLD);
        }
        // The label text comes from index 5 of the theme attribute set, not from textCTV at index
        // 1 of the local array.
        String titleText = taTheme.getString(5);
            titleView.setText(titleText);

        boolean iconShapeIsCircle = taTheme.getBoolean(4, false);
        if (iconShapeIsCircle) {
            setTextAppearance(R.style.semiBoldText);
        } else {
            // This replaces any bold typeface that was set above.
            Typeface openSansRegular = ResourcesCompat.getFont(context, R.font.open_sans_regular);
            titleView.setTypeface(openSansRegular);
        }

        // Icon size in pixels. Zero or absent keeps the layout's size; otherwise the params are
        // changed in place before the first layout.
        int iconSize = taTheme.getDimensionPixelSize(0, 0);
        if (iconSize > 0) {
            iconView.getLayoutParams().width = iconSize;
            iconView.getLayoutParams().height = iconSize;
        }

        int iconBox = taTheme.getInt(1, 0);
        // Only the value 1 right-aligns the label.
        if (iconBox == 1) {
            titleView.setGravity(Gravity.RIGHT);
        }

        // Zero or absent leaves the label without a minimum width.
        int labelMinWidth = ta.getDimensionPixelSize(5, 0);
        if (labelMinWidth > 0) {
            titleView.setMinWidth(labelMinWidth);
        }

        taTheme.recycle();
        ta.recycle();
    }

    public void resetTitleMargin() {
        // The cast expects the label's parent to be a LinearLayout. Setting the params back
        // requests a new layout.
        LayoutParams layoutParams = (LayoutParams)titleView.getLayoutParams();
        layoutParams.setMarginStart(0);
        titleView.setLayoutParams(layoutParams);
    }

    public String getText() {
        return titleView.getText().toString();
    }

    public LayoutParams getTitleLayoutParams() {
        return (LayoutParams)titleView.getLayoutParams();
    }

    public void setArrowIcon(int drawableId) {
        // Resolves the drawable through UiMessages.getThemeDrawable with this view's context.
        Drawable arrowDrawable = UiMessages.getThemeDrawable(this.getContext(), drawableId);

        this.arrowView.setImageDrawable(arrowDrawable);
    }

    public void setArrowVisible(int visibility) {
        this.arrowView.setVisibility(visibility);
    }

    public void setIconVisibility(int visibility) {
        this.iconView.setVisibility(visibility);
    }

    public void setInfoClickListener(OnClickListener listener) {
        // Registering a listener is also what makes the info button visible.
        this.infoView.setVisibility(View.VISIBLE);
        this.infoView.setOnClickListener(listener);
    }

    public void setText(String titleText) {
        titleView.setText(titleText);
    }

    public void setTextAppearance(int resid) {
        titleView.setTextAppearance(getContext(), resid);
    }

    public void setTextSize(float size) {
        // Unlike the pixel size set during init, TextView.setTextSize(float) takes scaled pixels
        // (sp).
        titleView.setTextSize(size);
    }

    public void setTextVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    /**
     * Ignores -1, the same marker init uses for a missing icon.
     */
    public void setTitleIcon(int titleIcon) {
        if (titleIcon == -1) {
            return;
        }
        Drawable drawable = AppCompatResources.getDrawable(getContext(), titleIcon);
        iconView.setImageDrawable(drawable);
    }

    public void setTitleLayoutParams(LayoutParams layoutParams) {
        this.titleView.setLayoutParams(layoutParams);
    }

    public void setTitleIcon(Drawable icon){
        iconView.setImageDrawable(icon);
    }
}
