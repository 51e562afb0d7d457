/*
 * Keeps the app's connection and LTE state and draws it as two icons in a given layout: one for
 * the connection protocol and one for LTE signal strength. Each setter stores its input and
 * redraws only the icon that depends on it. Setters that detect no change return early without
 * redrawing. A click builds a sentence from the stored network name and LTE state and shows it
 * through the base popup. The caravan flag changes the icon set and the wording of the message.
 */
package app.ui.popup;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.misarex.app.MachApp;
import com.misarex.app.ui.uiviews.UiMessages;

import analytics.AppConstants;

import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;

import app.device3.PropertyValue;

import connection.ConnectionInfo;

import machine.data.MachineData;

import misarex.com.machremote.R;

public class LteStatusPopup extends BasePopup implements View.OnClickListener {

    private final ImageView protocolIcon;
    private final ImageView lteIcon;
    private boolean lteConnected;
    private int lteSignal;
    /**
     * Starts as ON, so before setLteState is called the icons are drawn as if the modem were
     * awake.
     */
    private PowerMode lteState;

    /**
     * Used only for the click message; the icons are chosen from vehicleMode instead.
     */
    private boolean caravan = false;
    /**
     * Kept so that setLteState can redraw the protocol icon with the last known connection.
     */
    private Boolean wifiConnected;
    private String connectionType;
    private String networkName = null;
    private AppConstants.VehicleType vehicleMode = AppConstants.VehicleType.MOTORHOME;

    public LteStatusPopup(MachApp mach, View anchor, LinearLayout lteParent) {
        super(mach, anchor);
        this.protocolIcon = lteParent.findViewById(R.id.connProtocol);
        this.lteIcon = lteParent.findViewById(R.id.rvLteSignal);
        this.lteConnected = false;
        this.lteSignal = 0;
        this.lteState = PowerMode.ON;
        this.wifiConnected = null;
        this.connectionType = null;
        lteParent.setOnClickListener(this);
    }

    private void setIconAttr(ImageView view, int attrRes) {
        view.setImageDrawable(UiMessages.getThemeDrawable(this.anchor.getContext(), attrRes));
    }

    /**
     * If either argument is null, the values are still stored, but the icon and networkName stay
     * as they were. Checks run in this order: Bluetooth, LTE, then any other connected type, which
     * is shown as Wifi. An LTE connection while lteState is not ON keeps networkName "LTE" but
     * shows the not-connected icon.
     */
    private void updateConnection(Boolean connected, String type) {
        this.wifiConnected = connected;
        this.connectionType = type;

        if (connected != null && type != null) {
            if (connected && "Bluetooth".equals(type)) {
                setIconAttr(this.protocolIcon, R.attr.icon_connected_bt);
                networkName = "Bluetooth";
            } else if (connected && "LTE".equals(type)) {
                networkName = "LTE";
                if (lteState == PowerMode.ON) {
                    setIconAttr(this.protocolIcon, R.attr.icon_connected_cloud);
                } else {
                    setIconAttr(this.protocolIcon, R.attr.icon_connected_not);
                }
            } else if (connected) {
                setIconAttr(this.protocolIcon, R.attr.icon_connected_wifi);
                networkName = "Wifi";
            } else {
                networkName = null;
                setIconAttr(this.protocolIcon, R.attr.icon_connected_not);
            }
        }
    }

    /**
     * Chooses the LTE icon. If lteState is not ON it shows the sleep icon, whatever the signal. If
     * LTE is disconnected it shows the off icon. Otherwise the signal picks a bucket: 0 or less,
     * 1–25, 26–50, 51–75, above 75. For example, signal 60 gives icon_lte_3, or icon_lte_3_caravan
     * for caravans.
     */
    private void updateLteIcon(boolean lteConnected, int lteSignal) {
        if (lteState != PowerMode.ON) {
            int attr = (this.vehicleMode == AppConstants.VehicleType.CARAVAN) ? R.attr.icon_lte_sleep_caravan : R.attr.icon_lte_sleep;
            setIconAttr(this.lteIcon, attr);
        } else if (lteConnected) {
            if (lteSignal <= 0) {
                switch (this.vehicleMode) {
                    // The default label is listed first, but switch still matches CARAVAN exactly,
                    // so only caravans get the caravan icon.
                    default:
                        setIconAttr(this.lteIcon, R.attr.icon_lte_0);
                        break;
                    case CARAVAN:
                        setIconAttr(this.lteIcon, R.attr.icon_lte_0_caravan);
                        break;
                }
            } else if (lteSignal <= 25) {
                int attr = (this.vehicleMode == AppConstants.VehicleType.CARAVAN) ? R.attr.icon_lte_1_caravan : R.attr.icon_lte_1;
                setIconAttr(this.lteIcon, attr);
            } else if (lteSignal <= 50) {
                int attr = (this.vehicleMode == AppConstants.VehicleType.CARAVAN) ? R.attr.icon_lte_2_caravan : R.attr.icon_lte_2;
                setIconAttr(this.lteIcon, attr);
            } else if (lteSignal <= 75) {
                int attr = (this.vehicleMode == AppConstants.VehicleType.CARAVAN) ? R.attr.icon_lte_3_caravan : R.attr.icon_lte_3;
                setIconAttr(this.lteIcon, attr);
            } else {
                int attr = (this.vehicleMode == AppConstants.VehicleType.CARAVAN) ? R.attr.icon_lte_4_caravan : R.attr.icon_lte_4;
                setIconAttr(this.lteIcon, attr);
            }
        } else {
            int attr = (this.vehicleMode == AppConstants.VehicleType.CARAVAN) ? R.attr.icon_lte_off_caravan : R.attr.icon_lte_off;
            setIconAttr(this.lteIcon, attr);
        }
    }

    public void setVehicleMode(MachineData machineData) {
        AppConstants.VehicleType vehicleType = machineData.getVehicleType();
        // vehicleMode is set even when the type is null. The caravan flag and the icon are updated
        // only for a non-null type.
        this.vehicleMode = vehicleType;

        if (vehicleType != null) {
            this.caravan = (AppConstants.VehicleType.CARAVAN == vehicleType);
            updateLteIcon(this.lteConnected, this.lteSignal);
        }
    }

    public void setConnection(ConnectionInfo.ConnectionState state) {
        updateConnection(state.getConnected(), state.getType());
    }

    public void setSignal(Integer signalStrength) {
        // A null signal resets the value to 0 and always redraws. The Integer is unboxed for the
        // comparison, so equal numbers count as no change.
        if (signalStrength == null) {
            this.lteSignal = 0;
        } else if (signalStrength != this.lteSignal) {
            this.lteSignal = signalStrength;
        } else {
            return; // no change
        }
        updateLteIcon(this.lteConnected, this.lteSignal);
    }

    public void setLteStatus(PropertyValue status) {
        // A null status forces the disconnected state and redraws even if it was already false.
        // Otherwise LTE counts as connected only when the enum status is ON.
        if (status == null) {
            this.lteConnected = false;
        } else {
            boolean lteConnected = (status.asEnumStatus() == DeviceStateValue.ON);
            if (lteConnected != this.lteConnected) {
                this.lteConnected = lteConnected;
            } else {
                return; // no change
            }
        }
        updateLteIcon(this.lteConnected, this.lteSignal);
    }

    public void setLteState(PowerMode state) {
        // Both icons depend on lteState, so both are redrawn. The connection is redrawn from the
        // values stored by the last updateConnection.
        this.lteState = state;
        updateLteIcon(this.lteConnected, this.lteSignal);
        updateConnection(this.wifiConnected, this.connectionType);
    }

    @Override
    public void onClick(View view) {
        Context context = this.anchor.getContext();
        StringBuilder message = new StringBuilder();

        String networkName = this.networkName;
        if (networkName != null) {
            message.append(context.getString(R.string.network_status, networkName));
        }

        // The space is appended even when there is no network name, so the message can start with
        // a space.
        message.append(" ");
        if (this.lteConnected) {
            if (this.caravan)
                message.append(context.getString(R.string.lte_status_connected_caravan));
            else
                message.append(context.getString(R.string.lte_status_connected));
        } else {
            if (this.caravan)
                message.append(context.getString(R.string.lte_status_not_connected_caravan));
            else
                message.append(context.getString(R.string.lte_status_not_connected));
        }

        super.show(view, message.toString());
    }
}
