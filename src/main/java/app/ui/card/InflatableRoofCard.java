/*
 * Shows the inflatable roof's state as localized text on a home screen card and opens the roof
 * page when tapped. onStateChanged checks for a non-null ROOF_STATE_INFO_VALUE string and posts
 * showRoofState to the UI thread. Config changes and listening calls are ignored.
 */
package app.ui.card;

import android.view.View;
import android.widget.TextView;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import app.device3.PropertyValue;
import machine.data.MachineData;

import java.util.Map;

import misarex.com.machremote.R;

public class InflatableRoofCard extends HomeScreenCard {

    private final TextView roofStatusText;
    private final MainActivity activity5;

    public InflatableRoofCard(View actualView) {
        super((MainActivity) actualView.getContext(), actualView, actualView.findViewById(R.id.card_inflatable_roof_layout));
        roofStatusText = actualView.findViewById(R.id.roofStatusTv);

        View inflatableRoofCard = getAltView();
        activity5 = (MainActivity) inflatableRoofCard.getContext();
        inflatableRoofCard.setOnClickListener(this::openRoofPage);
    }

    private void openRoofPage(View v) {
        activity5.switchFragment2("InflatableRoofFragment");
    }

    @Override
    public void onStateChanged(final Throwable error, Map<String, PropertyValue> v) {
        if (v.containsKey("ROOF_STATE_INFO_VALUE")){
            final PropertyValue roofState = v.get("ROOF_STATE_INFO_VALUE");
            // A null value or a null string leaves the last shown text unchanged.
            if (roofState != null &&
                    roofState.asString() != null){
                activity5.runOnUiThread(() -> showRoofState(roofState));
            }
        }

    }

    private void showRoofState(PropertyValue status) {
        // The text view is made visible the first time a state is shown.
        if (roofStatusText.getVisibility() == View.GONE) {
            roofStatusText.setVisibility(View.VISIBLE);
        }
        // The resource name is built from the value; for example, the state "open" looks up
        // categorical_value_open.
        final String text = UiMessages.resolveString(activity5, "categorical_value_" + status.asString());
        roofStatusText.setText(text);
    }

    @Override
    public void onConfigChanged(MachineData data) {

    }

    @Override
    public void startListening() {

    }

    @Override
    public void stopListening() {

    }
}
