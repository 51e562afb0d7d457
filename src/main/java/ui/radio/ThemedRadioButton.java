/*
 * Radio button that can tint its button with colors derived from the current theme. The
 * constructor applies an explicit buttonTint attribute if one is given and records the
 * useMaterialThemeColors flag. The theme tint itself is applied on attach, only when that flag is
 * set and no tint exists yet, so an explicit tint takes priority.
 */
package ui.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import app.resources2.Attrs;
import app.resources2.ResourceIds;
import app.resources2.Styles;
import ui.color.ThemeColors;
import ui.res.StyledResources;
import ui.theme.ThemeOverlays;

public class ThemedRadioButton extends AppCompatRadioButton {
	private static final int DEF_STYLE_RES = Styles.defaultRadioButtonStyle;
	/**
	 * Rows are matched in order and the first match wins. A negative id means the state must be
	 * absent, so the four rows cover every enabled/checked combination.
	 */
	private static final int[][] STATE_LIST = new int[][]{
			new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
			new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
			new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
			new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
	};
	private ColorStateList themeTintList;
	private boolean useThemeColors;
	
	public ThemedRadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, Attrs.radioButtonStyle);
	}
	
	/**
	 * Built on first use and reused afterwards. Checked and enabled uses the activated color at 1,
	 * unchecked and enabled uses on-surface at 0.54, and both disabled states use on-surface at
	 * 0.38, each combined with the surface color.
	 */
	private ColorStateList getMaterialThemeColorsTintList() {
		if (themeTintList == null) {
			int colorControlActivated = ThemeColors.getColor(this, Attrs.colorControlActivated);
			int colorOnSurface = ThemeColors.getColor(this, Attrs.colorOnSurface);
			int colorSurface = ThemeColors.getColor(this, Attrs.colorSurface);

			int[] themeColors = new int[STATE_LIST.length];
			themeColors[0] = ThemeColors.layer(colorSurface, colorControlActivated, 1f);
			themeColors[1] = ThemeColors.layer(colorSurface, colorOnSurface, 0.54f);
			themeColors[2] = ThemeColors.layer(colorSurface, colorOnSurface, 0.38f);
			themeColors[3] = ThemeColors.layer(colorSurface, colorOnSurface, 0.38f);
			themeTintList = new ColorStateList(STATE_LIST, themeColors);
		}
		return themeTintList;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
			setUseMaterialThemeColors(true);
		}
	}
	
	public void setUseMaterialThemeColors(boolean useThemeColors) {
		this.useThemeColors = useThemeColors;
		if (useThemeColors) {
			CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
		} else {
			// Passing false removes any tint, including one set from the buttonTint attribute.
			CompoundButtonCompat.setButtonTintList(this, null);
		}
	}
	
	public ThemedRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(ThemeOverlays.wrap(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr);
        Context ctx = getContext();
		TypedArray disketteAttributes = ThemeEnforcement.obtainStyledAttributes(ctx, attrs, ResourceIds.ThemedRadioButton, defStyleAttr, DEF_STYLE_RES);

		if (disketteAttributes.hasValue(ResourceIds.ThemedRadioButton_buttonTint)) {
			CompoundButtonCompat.setButtonTintList(this, StyledResources.getColorStateList(
					getContext(), disketteAttributes, ResourceIds.ThemedRadioButton_buttonTint));
		}
		useThemeColors = disketteAttributes.getBoolean(ResourceIds.ThemedRadioButton_useMaterialThemeColors, false);

		// A TypedArray must be recycled after use; the tint and the flag have already been read.
		disketteAttributes.recycle();
	}
}
