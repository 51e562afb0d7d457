/*
 * Connects to one BLE device chosen by MAC address. init stores the address and runs
 * initConnection, which checks the adapter and LE support, creates the BasicBleService once, and
 * first tries the device the app already holds while fewer than three retries are counted. If that
 * does not connect, a ten-second LE scan starts: each scan result goes through ScanResultHandler
 * to connectIfMatch, and the delayed timeout stops the scan. Status is published as LoadingMessage
 * string resources to listeners added with subscribe. setHelper and setServiceCallback must be
 * called before init, because initConnection uses helper without a null check.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.misarex.app.MachApp;
import com.misarex.app.ui.uiviews.UiMessages;

import app.messages.LoadingMessage;

import app.uart.callback.NamedDataCallback;

import logging2.LogcatLoggerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import events.EventDispatcher;
import events.Listener;

import misarex.com.machremote.R;

@SuppressLint("MissingPermission")
public class BleController {

	static final String TAG = "b";
	final Context context;
	final MachApp app;
	/**
	 * Counted up by incrementRetry and cleared by resetRetry; once it reaches 3, initConnection
	 * skips the direct attempt on the app's stored device and goes straight to scanning.
	 */
	final AtomicInteger retryCount = new AtomicInteger(0);
	protected BluetoothAdapter adapter;
	BluetoothLeScanner scanner;
	final ScanResultHandler scanCallback;
	protected String macAddress = null;
	protected BasicBleService service = null;
	/**
	 * Stops a second scan from starting; set only after startScan succeeds, and cleared by
	 * stopScanWith or a failed start.
	 */
	final AtomicBoolean scanning = new AtomicBoolean(false);
	protected final AtomicBoolean eventsBlocked = new AtomicBoolean(false);
	protected final Set<NamedDataCallback> listeners = new HashSet<>();
	private final EventDispatcher<LoadingMessage, Listener<LoadingMessage>> eventBus;
	protected BleServiceCallback helper;
	protected BleIntentListener serviceCallback;

	/**
	 * With no default adapter a toast is shown, but the controller is still built with a null
	 * adapter, which initConnection tries to fetch again.
	 */
	protected BleController(MachApp app, Context context) {
		this.app = app;
		this.context = context;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.scanCallback = new ScanResultHandler();
		this.eventBus = new EventDispatcher<>(new LogcatLoggerFactory());
		if (adapter == null) {
			UiMessages.showToast(context, R.string.bluetooth_not_available, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Compares addresses ignoring case and colons, so aa:bb:cc:dd:ee:ff matches AABBCCDDEEFF;
	 * macAddress must already be set by init. Returns true only when the addresses match and
	 * connect3 succeeds, which is also the only case that emits an event.
	 */
	private boolean connectIfMatch(BluetoothDevice device) {
		String address = device.getAddress().toUpperCase().replaceAll(":", "");
		if (address.equals(macAddress.toUpperCase().replaceAll(":", ""))) {
			if (service == null) {
				android.util.Log.e(TAG, "Error calling connect(), because BLE service instance is NULL!");
				return false;
			}
			final boolean connected = service.connect3(device);
			if (connected) {
				android.util.Log.d(TAG, "Found MACH that we want to connect to. Address: " + address
								+ ". Establishing connection now.");
				emitEvent(R.string.ble_scan_started);
			}
			return connected;
		}
		return false;
	}

	private void initConnection() {
		if (adapter == null) {
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		// The helper is told about the adapter even when it is still null, before the null check
		// below.
		helper.onAdapterChanged(adapter);
		if (adapter == null) {
			android.util.Log.e(TAG, "BLE adapter is null. Returning from method initConnectionProcedure().");
			emitEvent(R.string.bluetooth_not_supported);
			return;
		}
		if (context == null) {
			android.util.Log.e(TAG, "Error starting connection sequence, because context is null!");
			return;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			emitEvent(R.string.bluetooth_low_energy_not_supported);
			return;
		}
		// The service is created once and reused across init calls, while the listener is added
		// again on each call.
		if (service == null) {
			service = new BasicBleService(app, adapter, this);
		}
		service.addListener(serviceCallback);
		// Below three counted retries the app's known device is tried directly, and a successful
		// connect skips scanning entirely.
		if (retryCount.get() < 3) {
			BluetoothDevice device = app.getBluetoothDevice();
			if (device != null) {
				if (connectIfMatch(device)) {
					return;
				}
			}
		}

		// Stops scanning after a pre-defined scan period.
		startScan3(context, scanCallback, this::stopScanAfterTimeout, 10000);
	}

	private void stopScanAfterTimeout() {
		stopScanWith(scanCallback);
	}

	public void subscribe(Listener<LoadingMessage> listener) {
		this.eventBus.addListener(listener);
	}

	public void setEventsBlocked(boolean eventsBlocked) {
		this.eventsBlocked.set(eventsBlocked);
	}

	public void init(String macAddress) {
		android.util.Log.d(TAG, "BT init called");
		this.macAddress = macAddress;
		initConnection();
	}

	/**
	 * Removes the service listener but keeps the service object, so the next initConnection reuses
	 * it and adds the listener back. Always returns true.
	 */
	public boolean disconnect() {
		android.util.Log.d(TAG, "In Bluetooth controller disconnect method.");
		if (service != null) {
			android.util.Log.d(TAG, "Bluetooth controller disconnecting...");
			service.disconnect2();
			service.removeListener(serviceCallback);
		}
		stopScanWith(scanCallback);
		return true;
	}

	public void emitEvent(int m) {
		eventBus.dispatch(new LoadingMessage(m));
	}

	/**
	 * Falls back to 20 bytes while no service exists; otherwise reports the service's MTU value.
	 */
	public int getMaxPacketSize() {
		if (service == null) {
			return 20;
		}
		return service.getMtu();
	}

	public void incrementRetry() {
		retryCount.incrementAndGet();
	}

	/**
	 * True only when the adapter exists and is enabled and the service exists with servicesReady
	 * set; each part is logged so a failed check can be spotted.
	 */
	public boolean isConnected3() {
		boolean adapterNotNull = adapter != null;
		boolean adapterNotNullAndEnabled = adapterNotNull && adapter.isEnabled();
		boolean serviceNotNull = service != null;
		boolean serviceNotNullAndConnected = serviceNotNull && service.servicesReady.get();
		android.util.Log.d(TAG, "isConnected() called. all following variables must be true: adapterNotNull: "
						+ adapterNotNull + ", adapterNotNullAndEnabled: " + adapterNotNullAndEnabled
						+ ", serviceNotNull: " + serviceNotNull
						+ ", serviceNotNullAndConnected: " + serviceNotNullAndConnected);
		boolean result = adapterNotNullAndEnabled && serviceNotNullAndConnected;
		android.util.Log.d(TAG, "isConnected() result: " + result);
		return result;
	}

	public void unsubscribe(Listener<LoadingMessage> listener) {
		eventBus.removeListener(listener);
	}

	public void resetRetry() {
		retryCount.set(0);
	}

	public void setHelper(BleServiceCallback helper) {
		this.helper = helper;
	}

	public void setServiceCallback(BleIntentListener serviceCallback) {
		this.serviceCallback = serviceCallback;
	}

	/**
	 * Checks run in order: context, adapter, LE support, adapter enabled, scanner, already
	 * scanning. A disabled adapter is asked to enable and the calling thread then sleeps one
	 * second; if enabling is refused or no scanner is available, only the timeout is posted. The
	 * timeout is also posted after a failed start, but not when a scan is already running, the
	 * sleep is interrupted, or one of the first three checks fails.
	 */
	public void startScan3(Context context, final ScanCallback callback, Runnable onScanTimeout, long scanPeriodInMs) {
		if (context == null) {
			android.util.Log.e(TAG, "Error starting BLE device scan, because context is null!");
			return;
		}
		if (adapter == null) {
			android.util.Log.e(TAG, "Error starting BLE device scan, because adapter is null!");
			return;
		}

		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			emitEvent(R.string.bluetooth_low_energy_not_supported);
			return;
		}
		if (!adapter.isEnabled()) {
			if (!adapter.enable()) {
				android.util.Log.d(TAG, "BLE adapter is disabled. Cannot start scanning for BLE devices.");
				new Handler(context.getMainLooper()).postDelayed(onScanTimeout, scanPeriodInMs);
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				scanning.set(false);
				return;
			}
		}
		if (this.scanner == null) {
			this.scanner = adapter.getBluetoothLeScanner();
		}
		if (scanner == null) {
			android.util.Log.e(TAG, "BLE scanner is null. Returning from method startScan().");
			new Handler(context.getMainLooper()).postDelayed(onScanTimeout, scanPeriodInMs);
			return;
		}
		if (scanning.get()) {
			android.util.Log.i(TAG, "Already scanning for available BLE devices. Returning from method startScan().");
			return;
		}
		try {
			// Pending batched results for this callback are flushed first; anything thrown here
			// leaves scanning false.
			scanner.flushPendingScanResults(callback);
			scanner.startScan(callback);
			scanning.set(true);
		} catch (Throwable t) {
			scanning.set(false);
			android.util.Log.e(TAG, "Error flushing pending scan results and starting BLE scan.", t);
		}
		// Runs the timeout callback after the scan period.
		new Handler(context.getMainLooper()).postDelayed(onScanTimeout, scanPeriodInMs);
	}

	public void stopScan() {
		stopScanWith(scanCallback);
	}

	/**
	 * Errors from stopScan are logged and swallowed, and scanning is cleared in every case so a
	 * later startScan3 is not refused.
	 */
	public void stopScanWith(ScanCallback callback) {
		try {
			if (scanner != null) {
				scanner.stopScan(callback);
			}
		} catch (Throwable t) {
			android.util.Log.e(TAG, "Error stopping BLE scanner. This might happen when BT is turned OFF while scanning.");
		}
		scanning.set(false);
	}

	/**
	 * Scan result handler for {@link #startScan3(Context, ScanCallback, Runnable, long)}.
	 */
	public class ScanResultHandler extends ScanCallback {

		@Override
		public void onScanFailed(final int error) {
			android.util.Log.e(TAG, "Error while scanning for BLE devices! Error code: " + error);
		}

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			android.util.Log.d(TAG, "Got BLE scan result: " + result.getDevice().getAddress());
			// The match result is ignored, so the scan keeps running after a connection until the
			// timeout or disconnect stops it.
			connectIfMatch(result.getDevice());
		}
	}
}
