/*
 * Shows a card of auxiliary rows for the connected machine. onConfigChanged adds one row for each
 * supported key found in the machine configuration, and the shared rows list is then paused,
 * resumed and fed state updates together. onCreateView must run first, because it sets the
 * container, the activity, the hardware flag and the upper-bar presenter that the later callbacks
 * use. On resume the fragment pushes the handler's current state, so rows fill without waiting for
 * the next state event, and it refreshes the aux row's title from the handler.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import codec.RetryPolicy;

import analytics.AppConstants;

import app.device3.PropertyValue;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.MotorhomeChartRow;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuxFragment extends MachFragment {
	private static String TAG = "AuxFragment";
	
	/**
	 * Holds every row created here, in creation order. The lifecycle methods pause, resume and
	 * dispatch updates to the whole list, and onDestroyView empties it.
	 */
	private List<ValueGroup> rows = new ArrayList<>();

	private MainActivity activity;
	private LinearLayout container;
	
	private UpperBarIconsPresenter cardController;

	private MachApp app;

	/**
	 * The AUX_VALUE row is kept apart so its title can be replaced with the handler's aux name. It
	 * stays null until a configuration holding that key arrives.
	 */
	private ValueGroup auxRow;
	
	/**
	 * Set in onCreateView when the hardware type is BASIC; rows then receive false as their last
	 * constructor argument.
	 */
	private boolean isBasic = false;

	private View createAuxRowView() {
		return ValueGroup.inflateValueGroup(getLayoutInflater(), container);
	}
	
	/**
	 * Adds a chart row only when the configuration contains key, with the same icon, handler and
	 * font set-up as the other rows. For example, a configuration without DIGITAL_OUTPUT_CONTROL_3
	 * gets no row for that output.
	 */
	private void addAuxRowIfPresent(final MachineData config, final String key, final int titleId) {
		if (config.hasValue(key)) {
			MotorhomeChartRow row = new MotorhomeChartRow(activity, app, createAuxRowView(), getString(titleId),
					key, machHandler);
			row.setImageDrawable(R.attr.icon_aux);
			row.setMotorhome(machHandler);
			row.onConfigChanged(config);
			row.applySemiBold();
			rows.add(row);
		}
	}

	private void updateRowTitle() {
		auxRow.getMainRow().setTitle(machHandler.getAuxName(activity));
	}

	/**
	 * Runs only when both a handler and the aux row exist, and posts the work to the UI thread. It
	 * is called from both onConfigChanged and onResume, so the title is set whichever of the two
	 * comes last.
	 */
	private void scheduleTitleUpdate() {

		if (machHandler != null && auxRow != null) {

			activity.runOnUiThread(() -> updateRowTitle());

		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(
				R.layout.fragment_aux, container, false);

		this.container = rootView
				.findViewById(R.id.fragment_aux_linear_layout);

		CardTitleView ctv = rootView.findViewById(R.id.aux_title);
		ctv.setIconVisibility(View.GONE);
		ctv.resetTitleMargin();

		this.activity = (MainActivity)getActivity();

		if (this.activity != null) {

			this.app = (MachApp) getActivity().getApplication();

			this.app.sendScreenEvent(AppConstants.Screen.SCREEN_AUX.name());

			if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
				isBasic = true;
			}
		}

		cardController = new UpperBarIconsPresenter((MachApp) getActivity().getApplication(), rootView);

		return rootView;
	}


    @Override
    public void onPause() {
    	super.onPause();
		pauseCards(rows);
		
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the rows tied to the destroyed layout, so a new view starts from an empty list
		// before a configuration adds rows again.
		rows.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumeCards(rows);
		scheduleTitleUpdate();
		
		// refresh on startup to not wait for a state event
		if (machHandler != null) {
			onStateChanged(null, machHandler.getState2());
		}
	}


	@Override
	public void onStateChanged(final Throwable tr, final Map<String, PropertyValue> update) {
		super.onStateChanged(tr, update);
		cardController.onStateChanged(tr, update);
		
		dispatchDataUpdate(tr, update, rows);
	}

	@Override
	public void onConfigChanged(final MachineData config) {
		cardController.onConfigChanged(config);
		
		// Rows are built only while the inherited configApplied flag is false; each supported key
		// present then gets exactly one row.
		if (!configApplied) {
			if (config.hasValue("AUX_VALUE")){
				this.auxRow = new ValueGroup(createAuxRowView(), getString(R.string.card_aux_title), "AUX_VALUE", !isBasic);
				auxRow.setImageDrawable(R.attr.icon_aux);
				auxRow.setMotorhome(machHandler);
				auxRow.onConfigChanged(config);
				auxRow.applySemiBold();
				rows.add(auxRow);

				scheduleTitleUpdate();

			}
			
			if (config.hasValue("STAIR_STATE")){
				ValueGroup row = new ValueGroup(createAuxRowView(), getString(R.string.card_stair_state), "STAIR_STATE", !isBasic);
				row.setImageDrawable(R.attr.icon_stair);
				row.setMotorhome(machHandler);
				row.onConfigChanged(config);
				row.applySemiBold();
				rows.add(row);
			}

			addAuxRowIfPresent(config, "DIGITAL_OUTPUT_CONTROL_1", R.string.digital_output_1);
			addAuxRowIfPresent(config, "DIGITAL_OUTPUT_CONTROL_2", R.string.digital_output_2);
			addAuxRowIfPresent(config, "DIGITAL_OUTPUT_CONTROL_3", R.string.digital_output_3);
			addAuxRowIfPresent(config, "DIGITAL_OUTPUT_CONTROL_4", R.string.digital_output_4);
			addAuxRowIfPresent(config, "DIGITAL_OUTPUT_CONTROL_5", R.string.digital_output_5);

			addAuxRowIfPresent(config, "POWER_CONTROL_VALUE_1", R.string.lte_gnss_module_power);
			addAuxRowIfPresent(config, "POWER_CONTROL_VALUE_2", R.string.external_module_power);
	}
	}
}
