/*
 * Draws a vehicle spirit level: accelerometer readings that arrive through onStateChanged are
 * smoothed per axis, remapped and offset by a stored calibration, turned into pitch and roll in
 * degrees, and shown as two single-axis bubbles, one two-axis bubble and two text values.
 * onCreateView must run first, since it sets app, device, executor and the views, loads the
 * calibration and sets the sampling interval. onResume then registers a listener that repeats the
 * sampling setup on each event, and draws the current state once. The smoothed values, correction
 * and orientation flag are fields shared by drawing, calibrating and loading.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.AppConstants;
import codec.RetryPolicy;
import com.misarex.app.MachApp;
import app.callback2.Callback;
import app.device3.Motorhome;
import app.dialogs.GenericConfirmDialog;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import machine.data.MachineData;
import app.device3.PropertyValue;
import task.scheduler.BoundedExecutor;

import app.event.DataEvent;
import events.Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import misarex.com.machremote.R;

/** Shows vehicle levelling values. */
public class LevellingFragment extends MachFragment {

    /**
     * Package-visible so LevellingCallback logs under the same tag.
     */
    static String TAG = "LevellingFragment";
    private MachApp app;
    private Motorhome device;
    private BoundedExecutor executor;
    private UpperBarIconsPresenter statusCard;
    private Listener<DataEvent> sensorListener;

    private TextView pitchText;
    private TextView rollText;
    private ImageView verticalBubbleIcon;
    private ImageView horizontalBubbleIcon;
    private ImageView mainBubbleIcon;

    /**
     * NaN marks an axis with no sample yet. smoothValue takes the first sample as it is, and
     * onStateChanged draws nothing while any axis is NaN.
     */
    private Double accelerationX = Double.NaN;
    private Double accelerationY = Double.NaN;
    private Double accelerationZ = Double.NaN;
    /**
     * Last loaded calibration reading, in the order it was stored; the default equals
     * ZERO_REFERENCE, so correction starts at zero.
     */
    private Double[] calibrationOffset = new Double[]{0.0,0.0,1.0};
    /**
     * Set to ZERO_REFERENCE minus calibrationOffset whenever a calibration loads, e.g. stored
     * "0.1,-0.2,0.98" gives (-0.1, 0.2, 0.02).
     */
    private Double[] correction = new Double[]{0.0,0.0,0.0};
    /**
     * False makes applyCalibration decide axesSwapped again on the next complete sample; loading a
     * calibration resets it.
     */
    private boolean calibrationDone = false;
    /**
     * Chosen by applyCalibration from the raw sample's tilt, and true until then; it also fixes
     * the order in which storeAccelerometerCalibration writes the three values.
     */
    private boolean axesSwapped = true;

    //EXTREME VALUES OF ACCELERATION IN DEGREES
    private static final int MAX_DEGREES = 5;
    /**
     * Reading that yields a pitch and roll of 0; a calibration shifts the stored reading onto it.
     */
    private static final Double[] ZERO_REFERENCE = new Double[]{0.0,0.0,1.0};
    /**
     * A raw pitch or roll at or beyond ±70 degrees selects the swapped axis mapping.
     */
    private static final double TILT_LIMIT = 70.0;
    //EXTREMES VALUES OF BUBBLE ANIMATION IN PIXELS
    private static int MAX_TILT_PX = 80;
    /**
     * Radius limit for the main bubble, while the single-axis bubbles use MAX_TILT_PX; both
     * results are passed through dpToPx before use.
     */
    private static int MAX_BUBBLE_PX = 170;
    /**
     * Weight of a new sample in smoothValue; 0.2 keeps 80% of the previous value.
     */
    private static final double SMOOTHING_LAMBDA = 0.2;

    /**
     * Adapter for the sensor listener: the event is ignored and the task just runs.
     */
    private static void runTask(Runnable runnable, DataEvent event) { runnable.run(); }
    /**
     * Picks how to set the accelerometer sampling interval from the hardware access level: FULL
     * sends 500 and BASIC 1500 through setSamplingInterval, BASIC_LTE sends a custom setValue
     * request with 1000, and any other level or a null device does nothing.
     */
    private void configureSampling() {
        if (device != null) {
            int interval = 1000;

            RetryPolicy.AccessLevel hardwaretype = app.getHardwareType();
            if(hardwaretype == RetryPolicy.AccessLevel.FULL || hardwaretype == RetryPolicy.AccessLevel.BASIC){

                long rate = 500;
                if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                    rate = 1500;
                }
                device.setSamplingInterval("ACCELEROMETER", "ACCELEROMETER_SAMPLING_INTERVAL", rate);

            } else if(hardwaretype == RetryPolicy.AccessLevel.BASIC_LTE){

                // Builds
                // {"method":"setValue","request":[{"valueId":"ACCELEROMETER_SAMPLING_INTERVAL","value":1000}]};
                // LevellingCallback only logs the reply.
                try {
                    JSONObject dataItem = new JSONObject();
                    dataItem.put("valueId", "ACCELEROMETER_SAMPLING_INTERVAL");
                    dataItem.put("value", interval);
                    JSONArray dataArray = new JSONArray().put(dataItem);
                    JSONObject customRequest = new JSONObject();
                    customRequest.put("method", "setValue");
                    customRequest.put("request", dataArray);
                    device.sendCustomRequest(customRequest, new LevellingCallback(this));
                } catch (JSONException e) {
                    Log.e(TAG, "Error in sendCustomDeviceRequest()", e);
                }
            }
        }
    }

    /**
     * Reads the "accelerometerCalibration" setting as three comma-separated numbers and derives
     * correction from them. A missing setting keeps the current values and a wrong count is logged
     * and skipped; a parse error leaves the fields unchanged, since calibrationOffset is assigned
     * only after all three parse.
     */
    private void loadAccelerometerCalibration() {
        if (device != null) {
            JSONObject response = device.getSettingJson("accelerometerCalibration");

            if (response != null && response.has("value")) {
                try {
                    String storedCalibrationString = response.getString("value");
                    String[] parts = storedCalibrationString.split(",");

                    if (parts.length != 3) {
                        Log.e(TAG, "Stored accelerometer calibration values: " + storedCalibrationString + " do not have 3 values separated by a comma.");
                        return;
                    }
                    else {

                        calibrationOffset = new Double[]{
                                Double.parseDouble(parts[0]),
                                Double.parseDouble(parts[1]),
                                Double.parseDouble(parts[2])
                        };

                        correction = new Double[]{
                                ZERO_REFERENCE[0] - calibrationOffset[0],
                                ZERO_REFERENCE[1] - calibrationOffset[1],
                                ZERO_REFERENCE[2] - calibrationOffset[2]
                        };

                        // The next sample re-checks the orientation with the new correction.
                        calibrationDone = false;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error extracting stored calibration values from response: " + response, t);
                }
            }
        }
    }

    /**
     * Writes the raw smoothed readings, not the corrected ones, as the new offset. In swapped
     * orientation the order is y,z,x, which lines up with the swapped branch of applyCalibration:
     * raw (0.98, 0.1, -0.2) is stored as 0.1,-0.2,0.98, gives correction (-0.1, 0.2, 0.02) and
     * then a calibrated vector of (0, 0, 1).
     */
    private void storeAccelerometerCalibration(Double ax, Double ay, Double az) {

        String storedAccelerometerInfoString = ax+","+ay+","+az;
        if(axesSwapped) {
            storedAccelerometerInfoString = ay+","+az+","+ax;
        }
        if(device != null){
            device.updateSetting("accelerometerCalibration", storedAccelerometerInfoString, new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject message) {
                    Log.d(TAG, "Successfully set accelerometerCalibration values on MACH.");
                    LevellingFragment.this.showToast(R.string.storing_acc_calibration_succeeded_message);

                    // Reloading applies the new offset at once and resets the orientation check.
                    LevellingFragment.this.loadAccelerometerCalibration();
                }

                @Override
                public void onError(Throwable t) {
                    Log.e(TAG, "Setting accelerometerCalibration values on MACH failed.", t);
                    LevellingFragment.this.showToast(R.string.storing_acc_calibration_failed_message);
                }
            });
        }
    }

    /**
     * Sets margins from the screen size in dp. With a first value of 723, (723 - 623) / 2 = 50
     * goes to both the main bubble and the button; with 640 the result 8.5 leaves the main bubble
     * margin as it is and the button gets the minimum of 30.
     */
    private void layoutBubbles(View view){

        Activity activity = getActivity();
        if(activity == null){
            return;
        }

        float [] screen = UiMessages.getScreenSizeDp(activity, getResources());

        //SETTING TOP MARGIN OF THE VIEW FROM BELOW 50 % OF SCREEN
        float topMargin = (float) ((screen[0] - 623.0) / 2.0);
        if (topMargin > 30){
            LinearLayout mainBubbleLinearLayout = view.findViewById(R.id.main_bubble_linear_layout);
            LinearLayout.LayoutParams mainBubbleLinearLayoutParams = (LinearLayout.LayoutParams) mainBubbleLinearLayout.getLayoutParams();
            mainBubbleLinearLayoutParams.topMargin = (int) UiMessages.dpToPx(topMargin);
        }
        //SETTING TOP MARGIN OF THE BUTTON, AT LEAST 30
        if (topMargin < 30){
            topMargin = 30;
        }
        LinearLayout butonLinearLayout = view.findViewById(R.id.calibrate_accelerometer_button_linear_layout);
        LinearLayout.LayoutParams buttonLinearLayoutParams = (LinearLayout.LayoutParams) butonLinearLayout.getLayoutParams();
        buttonLinearLayoutParams.topMargin = (int) UiMessages.dpToPx(topMargin);

        // Reuses topMargin for the second screen value: 400 gives (400 - 320) / 2 = 40, so the
        // scale gets a left margin of 40 and the bubble layout -(40 + 48) = -88; the int cast
        // drops fractions, so 40.5 becomes 40.
        topMargin = (float) ((screen[1] - 320)/2);
        LinearLayout leftLinearLayout = (LinearLayout) view.findViewById(R.id.vertical_scale_linear_layout);
        LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLinearLayout.getLayoutParams();
        leftLayoutParams.leftMargin = (int) UiMessages.dpToPx((int)topMargin);

        LinearLayout bLinearLayout = (LinearLayout) view.findViewById(R.id.main_bubble_relative_layout);
        LinearLayout.LayoutParams bLayoutParams =  (LinearLayout.LayoutParams) bLinearLayout.getLayoutParams();
        bLayoutParams.leftMargin = (int) UiMessages.dpToPx(-((int)topMargin + 48));
    }

    /**
     * Posts to the UI thread so storage callbacks can call it; without an activity nothing is
     * shown.
     */
    private void showToast(int errorStringRessourceId) {
        Activity currentActivity = getActivity();

        if(currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiMessages.showToast(currentActivity, errorStringRessourceId, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Maps pitch and roll to the main bubble offset: each axis is limited to ±MAX_BUBBLE_PX, then
     * the vector to that radius. Pitch 5 and roll 5 give (170, 170) with radius about 240.4, which
     * is pulled back along 45 degrees to about (120.2, 120.2). Element 0 holds the roll offset and
     * element 1 the pitch offset.
     */
    private float[] clampBubblePosition(double pitch, double roll) {

        //CALCULATION OF X AND Y DISPLACEMENT
        float translateX = scaleValue(roll, MAX_DEGREES, MAX_BUBBLE_PX);
        float translateY = scaleValue(pitch, MAX_DEGREES, MAX_BUBBLE_PX);

        float[] bubblePosition = new float[]{translateX,translateY};
        double radius = Math.sqrt(translateX * translateX + translateY * translateY);

        //IF MAGNITUDE IS GREATER THAN MAX BUBBLE PIXEL THEN MOVE THE BUBBLE TO AN EXTREME DISPLACEMENT
        if (radius > MAX_BUBBLE_PX) {

            double angle = Math.atan2(translateY, translateX);
            double clampedX = MAX_BUBBLE_PX * Math.cos(angle);
            double clampedY = MAX_BUBBLE_PX * Math.sin(angle);
            bubblePosition[0] = (float) clampedX;
            bubblePosition[1] = (float) clampedY;
        }

        return bubblePosition;
    }
    /**
     * Angle in degrees between the first component and the plane of the other two, so (0, 0, 1)
     * gives 0. With the second and third both 0 the division gives ±Infinity and the result ±90;
     * all three 0 gives NaN.
     */
    private Double computePitch(double x, double y, double z) {

        double xy =  Math.sqrt(y * y + z * z);
        return Math.atan(x / xy) * 180.0 / Math.PI;
    }
    /**
     * Single-axis bubble offset: ±MAX_DEGREES maps to ±MAX_TILT_PX, e.g. 2.5 degrees to 40.
     */
    private float computeBubbleOffset(double angle) {
        return scaleValue(angle, MAX_DEGREES, MAX_TILT_PX);
    }

    /**
     * Same as computePitch, for the second component against the plane of the first and third.
     */
    private Double computeRoll(double x, double y, double z) {

        double xz =  Math.sqrt(x * x + z * z);
        return Math.atan(y / xz) * 180.0 / Math.PI;
    }

    /**
     * Fails a raw sample whose pitch or roll reaches ±TILT_LIMIT; a NaN angle fails both
     * comparisons and so counts as within the limit.
     */
    private boolean isWithinTiltLimit(Double x, Double y, Double z) {

        double pitch = computePitch(x,y,z);
        double roll = computeRoll(x,y,z);

        if (pitch >= TILT_LIMIT || pitch <= -TILT_LIMIT) {
            return false;
        }
        if (roll >= TILT_LIMIT || roll <= -TILT_LIMIT) {
            return false;
        }
        return true;
    }
    /**
     * Linear scale clamped at the extremes: 2.5 with extreme 5 and 170 gives 85, anything above 5
     * gives 170 and anything below -5 gives -170.
     */
    private float scaleValue(double value, int extreme, int maxPixels) {

        if (value > extreme) {
            return maxPixels;
        }
        if (value < -extreme) {
            return -maxPixels;
        }
        return (float) (value / extreme * maxPixels);
    }

    /**
     * Rounds to one decimal with ties toward positive infinity: 3.14159 gives 3.1 and -2.25 gives
     * -2.2.
     */
    private static double roundToTenth(double value) {
        return (double) Math.round(value * 10L) / 10L;
    }
    /**
     * Exponential smoothing: old 1.0 and new 2.0 give 1.0 + 1.0 * 0.2 = 1.2. A NaN old value means
     * no sample yet, so the new one is taken as it is.
     */
    private Double smoothValue(Double newValue, Double oldValue) {
        if (Double.isNaN(oldValue)) {
            return newValue;
        }
        return oldValue + (newValue - oldValue) * SMOOTHING_LAMBDA;
    }
    /**
     * Remaps the smoothed values and adds correction, deciding the orientation once per loaded
     * calibration from the raw sample. Swapped gives (y + c0, -(z + c1), x + c2), otherwise (y +
     * c1, x + c0, z + c2); in both, each correction index pairs with the value that
     * storeAccelerometerCalibration wrote at that position.
     */
    private Double[] applyCalibration(Double x, Double y, Double z) {

        if (!calibrationDone) {

            boolean withinTilt = isWithinTiltLimit(x,y,z);
            axesSwapped = !withinTilt;

            calibrationDone = true;
        }

        //IF AXES SWAPPED
        if (axesSwapped) {
            return new Double[]{y + correction[0], -(z + correction[1]), x + correction[2]};
        }

        return new Double[]{y + correction[1], x + correction[0], z + correction[2]};
    }
    /**
     * Reads the fields when the executor runs it, not when the button was clicked.
     */
    private void saveCurrentCalibration() {
        storeAccelerometerCalibration(accelerationX, accelerationY, accelerationZ);
    }
    /**
     * Dismisses first, then hands the setting update to the task executor instead of running it
     * inside the click handler.
     */
    private void onConfirmCalibration(GenericConfirmDialog dialog, View it) {

        dialog.dismiss();
        executor.execute(() -> saveCurrentCalibration());
    }

    /**
     * Calibrating needs a value on every axis, so a null or NaN axis only shows an info toast; the
     * dialog is skipped when the activity is gone or finishing.
     */
    private void onCalibrateClicked(View ignored) {

        if (accelerationX == null || accelerationY == null || accelerationZ == null
                || Double.isNaN(accelerationX) || Double.isNaN(accelerationY) || Double.isNaN(accelerationZ)) {
            showToast(R.string.levelling_calibrate_accelerometer_info_not_available);
        } else {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                GenericConfirmDialog dialog = new GenericConfirmDialog(activity, getString(R.string.levelling_calibrate_accelerometer_calibration_confirm_message));
                dialog.show();
                dialog.setOnConfirmClickListener(it -> onConfirmCalibration(dialog, it));
            }
        }
    }

    /**
     * Sets the fields every later callback uses, so it has to run before onResume. Views are
     * looked up before layoutBubbles, and the stored calibration loads before any state is drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_levelling, container, false);
        CardTitleView titleView = view.findViewById(R.id.levelling_fragment_ctv);
        titleView.setIconVisibility(View.GONE);
        titleView.resetTitleMargin();

        MainActivity mainActivity = (MainActivity) getActivity();
        app = (MachApp) mainActivity.getApplication();
        app.sendScreenEvent(AppConstants.Screen.SCREEN_VEHICLE_LEVELLING.name());
        device = app.getMotorhome();
        executor = app.getTaskQueue();
        statusCard = new UpperBarIconsPresenter(app, view);

        pitchText = (TextView) view.findViewById(R.id.text_view_levelling_pitch);
        rollText = (TextView) view.findViewById(R.id.text_view_levelling_roll);
        verticalBubbleIcon = (ImageView) view.findViewById(R.id.levelling_round_vertical_bubble_icon);
        horizontalBubbleIcon = (ImageView) view.findViewById(R.id.levelling_round_horizontal_bubble_icon);
        mainBubbleIcon = (ImageView) view.findViewById(R.id.levelling_round_main_bubble_icon);

        layoutBubbles(view);

        Button calibrateAccelerometerButton = (Button) view.findViewById(R.id.notification_levelling_calibrate_accelerometer_button);
        calibrateAccelerometerButton.setOnClickListener(this::onCalibrateClicked);

        loadAccelerometerCalibration();

        // Runs the sampling setup once now; onResume registers a listener wrapping the same task,
        // so each event repeats it.
        Runnable task = this::configureSampling;
        task.run();

        sensorListener = event -> runTask(task, event);
        return view;
    }

    /**
     * Removes the listener whether or not onResume added it.
     */
    @Override public void onPause() { super.onPause(); app.removeMinuteObserver(sensorListener); }
    @Override public void onResume() {
        super.onResume();
        // Without a handler, neither the listener nor the first state push happens.
        if (machHandler == null) return;

        app.addMinuteObserver(sensorListener);
        onConfigChanged(machHandler.getConfig());
        // Draws the current state right away instead of waiting for the next update; the null
        // error is passed on to statusCard.
        onStateChanged(null, machHandler.getState2());
    }

    @Override
    public void onConfigChanged(MachineData data) {
        statusCard.onConfigChanged(data);
    }

    /**
     * Smooths each axis present in the map on its own, so a map holding only some axes updates
     * only those. Pitch is negated before drawing: a pitch of -2.5 degrees gives a vertical offset
     * of -40, which after dpToPx goes into topMargin as a positive value while bottomMargin is set
     * to 0.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> map) {
        PropertyValue value;
        statusCard.onStateChanged(error, map);

        boolean dataUpdated = false;

        if (map.containsKey("ACCELERATION_X")) {

            value = map.get("ACCELERATION_X");
            if (value != null) {
                accelerationX = smoothValue(value.asDouble(), accelerationX);
                dataUpdated = true;
            }
        }
        if (map.containsKey("ACCELERATION_Y")) {

            value = map.get("ACCELERATION_Y");
            if (value != null) {
                accelerationY = smoothValue(value.asDouble(), accelerationY);
                dataUpdated = true;
            }
        }
        if (map.containsKey("ACCELERATION_Z")) {

            value = map.get("ACCELERATION_Z");
            if (value != null) {
                accelerationZ = smoothValue(value.asDouble(), accelerationZ);
                dataUpdated = true;
            }
        }
        // Update bubble positions and textviews only if new gravity sensor data has arrived.
        if (dataUpdated && !Double.isNaN(accelerationX) && !Double.isNaN(accelerationY) && !Double.isNaN(accelerationZ)) {

            Double[] eq = applyCalibration(accelerationX, accelerationY, accelerationZ);
            double pitch = -computePitch(eq[0], eq[1], eq[2]);
            double roll = computeRoll(eq[0], eq[1], eq[2]);

            //CALCULATION OF BUBBLE DISPLACEMENT FOR X AND Y DIRECTIONS
            float vertical = UiMessages.dpToPx(computeBubbleOffset(pitch));
            float horizontal = UiMessages.dpToPx(computeBubbleOffset(roll));

            LinearLayout.LayoutParams verticalLayoutParams = (LinearLayout.LayoutParams) verticalBubbleIcon.getLayoutParams();
            // Only one margin of each pair holds the offset and the other is set to 0, so an
            // offset left from the other direction does not remain.
            if(vertical <= 0){
                verticalLayoutParams.bottomMargin = 0;
                verticalLayoutParams.topMargin =  -(int) vertical;
            }
            else {
                verticalLayoutParams.bottomMargin =  (int) vertical;
                verticalLayoutParams.topMargin = 0;
            }

            LinearLayout.LayoutParams horizontalLayoutParams = (LinearLayout.LayoutParams) horizontalBubbleIcon.getLayoutParams();

            if(horizontal <= 0){
                horizontalLayoutParams.leftMargin = 0;
                horizontalLayoutParams.rightMargin = -(int) horizontal;
            }
            else {
                horizontalLayoutParams.leftMargin = (int) horizontal;
                horizontalLayoutParams.rightMargin = 0;
            }

            // The main bubble uses the clamped two-axis position, with roll driving x and pitch
            // driving y.
            float positions [] = clampBubblePosition(pitch, roll);
            float x = UiMessages.dpToPx(positions[0]);
            float y= UiMessages.dpToPx(positions[1]);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainBubbleIcon.getLayoutParams();
            if(x <= 0){
                layoutParams.leftMargin =  0;
                layoutParams.rightMargin =   -(int) x;
            }
            else {
                layoutParams.leftMargin = (int) x;
                layoutParams.rightMargin = 0;
            }

            if(y <= 0){
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin =  -(int) y;
            }
            else {
                layoutParams.bottomMargin = (int) y;
                layoutParams.topMargin = 0;
            }

            // Layout params are filled on the calling thread and applied on the UI thread. When
            // getActivity() is null, the smoothed values are still kept but nothing is drawn.
            Activity activity = getActivity();
            if(activity == null) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verticalBubbleIcon.setLayoutParams(verticalLayoutParams);
                    horizontalBubbleIcon.setLayoutParams(horizontalLayoutParams);
                    mainBubbleIcon.setLayoutParams(layoutParams);

                    pitchText.setText(UiMessages.getFormattedString(activity, R.string.formatter_degrees, roundToTenth(pitch)));
                    rollText.setText(UiMessages.getFormattedString(activity, R.string.formatter_degrees, roundToTenth(roll)));
                }
            });
        }
    }
}
