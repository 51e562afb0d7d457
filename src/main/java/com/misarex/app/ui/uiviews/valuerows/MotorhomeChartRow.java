/*
 * A value row whose chart button shows the theme's icon_goto drawable and opens a rename screen
 * for the value. The constructor binds the row to its Motorhome and applies the title from a
 * resource name derived from the title. On click, the value name, the current title and that
 * setting name are packed into a Bundle stored on MachApp, and MainActivity then switches to
 * FragmentRename.
 */
package com.misarex.app.ui.uiviews.valuerows;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import app.device3.Motorhome;

import misarex.com.machremote.R;

public class MotorhomeChartRow extends ValueGroup {

    public MotorhomeChartRow(MainActivity activity, MachApp app, View valueGroupView, String valueName, String valueTitle, Motorhome motorhome) {
        super(valueGroupView, valueName, valueTitle, true);
        setMotorhome(motorhome);

        // The setting name is the title plus "_name", so a title of temp gives temp_name; the same
        // name goes to applyDefaultTitle and to the rename screen.
        String nameResource = valueTitle + "_name";
        applyDefaultTitle(nameResource, activity);

        ImageView chartToggleButton = valueGroupView.findViewById(R.id.chart_toggle_btn);
        Drawable aModelDrawable = UiMessages.getThemeDrawable(this.getActivity(), R.attr.icon_goto);
        chartToggleButton.setImageDrawable(aModelDrawable);

        setArrowVisible(View.VISIBLE);
        setChartButtonListener(view -> openRenameFragment(valueName, nameResource, app, view));
    }

    /**
     * Opens the fragment for renaming this value.
     *
     * @param view view triggering the action (layout)
     */
    private void openRenameFragment(String valueName, String settingName, MachApp app, View view) {
        // The bundle reaches the fragment through MachApp, so it is stored before the fragment
        // switch; the key entry is always the literal value.
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putString("title", valueName);
        savedInstanceState.putString("current", getTitle());
        savedInstanceState.putString("setting", settingName);
        savedInstanceState.putString("key", "value");
        app.setSavedInstanceState(savedInstanceState);
        ((MainActivity) getActivity()).switchFragment2("FragmentRename");
    }

}
