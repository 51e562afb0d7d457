/*
 * Robolectric shadow of BluetoothDevice for tests. createBond returns true at once and starts a
 * new thread that broadcasts BONDING, waits 200 ms, then adds the device to the adapter's bonded
 * set and broadcasts BONDED. That happens only when inRange registered a controller whose PIN is
 * null or equals the one set on the device; otherwise it broadcasts NONE. removeBond undoes a
 * bond, and deliver runs GATT callbacks 15 ms later on the radio executor unless the client was
 * closed.
 */
package stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for the phone's Bluetooth pairing, which Robolectric's BluetoothDevice shadow leaves
 * out (its createBond only returns a preset flag); src/test/resources/robolectric.properties puts
 * it in that shadow's place. A controller in range (inRange) tells which PIN it pairs with.
 * createBond returns at once and, as on a phone, the outcome follows on another thread: the bond
 * state goes to BONDING, then to BONDED with the device among the adapter's bonded devices when
 * the PIN the app set is the controller's (or the controller asks none), else back to NONE; each
 * change is broadcast as ACTION_BOND_STATE_CHANGED. removeBond forgets a bond the same way.
 * deliver times the controller stand-ins' GATT callbacks as the phone's stack does.
 */
@Implements(BluetoothDevice.class)
public class PhonePairing extends ShadowBluetoothDevice {

    /**
     * Hands a controller's GATT callback to the phone's client as the phone's stack does: one
     * connection interval after the call that caused it has returned, on the controller's radio
     * thread; a closed client hears nothing more.
     */
    static void deliver(ScheduledExecutorService radio, BluetoothGatt gatt, Runnable callback) {
        radio.schedule(() -> {
            if (!shadowOf(gatt).isClosed()) {
                callback.run();
            }
        }, 15, TimeUnit.MILLISECONDS);
    }

    private static final long PAIRING_MILLIS = 200;

    @RealObject
    private BluetoothDevice device;
    private volatile Supplier<byte[]> controllerPin;

    /** The controller at the device's address is in range; pin gives its PIN, null for none. */
    public static void inRange(BluetoothDevice device, Supplier<byte[]> pin) {
        ((PhonePairing) Shadow.extract(device)).controllerPin = pin;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        new Thread(this::pair).start();
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        if (!bonded.remove(device)) {
            return false;
        }
        shadowOf(adapter).setBondedDevices(bonded);
        changeBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        return true;
    }

    private void pair() {
        try {
            changeBondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
            Thread.sleep(PAIRING_MILLIS);
        } catch (InterruptedException e) {
            return;
        }
        Supplier<byte[]> controller = controllerPin;
        byte[] pin = controller == null ? null : controller.get();
        if (controller == null || (pin != null && !Arrays.equals(pin, getPin()))) {
            changeBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        changeBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
    }

    private void changeBondState(int previous, int state) {
        setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }
}
