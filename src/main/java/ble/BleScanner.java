/*
 * Runs BLE scans and delivers advertisement records to listeners registered under a normalized
 * service UUID. Scan starts are queued on delayedHandler, and each scan is given 120000 ms before
 * onScanFinished runs. A periodic task asks for a scan every two minutes after a ten-second delay,
 * and the scanning flag keeps scans from overlapping. restartScanIfStale starts a scan when none
 * is running; if the current scan began more than a minute ago, it instead marks a rescan that
 * onScanFinished schedules. Each scan result is matched against the listener map, and every
 * matching listener is called on delayedHandler with the raw record and the upper-case address
 * without colons.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.bluetooth.BleController;
import comms.AdvertisementListener;
import comms.BleConnection;
import task.scheduler.BoundedExecutor;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

public class BleScanner extends BleConnection
{
    private static final String TAG = BleScanner.class.getSimpleName();

    private final Object lock = new Object();
    private final Context context;
    private final BleController bluetooth;
    private final Scheduler scheduler;
    /**
     * Keys are normalizeCode output. All reads and writes synchronize on this map itself, not on
     * lock.
     */
    private final Map<String, Set<AdvertisementListener>> devicesByUuid;
    private final ScanCallback scanCallback;
    private final BoundedExecutor delayedHandler;

    private Cancellable scanTask;
    /**
     * scanning and rescanPending are read and written under lock.
     */
    private boolean scanning;
    private boolean rescanPending;
    private long lastScanStart;

    public BleScanner(Context context, BleGattService bluetooth, Scheduler scheduler)
    {
        this.context = context;
        this.bluetooth = bluetooth;
        this.scheduler = scheduler;
        this.devicesByUuid = new HashMap<>();
        this.scanCallback = new ScanResultCallback();
        this.delayedHandler = new BoundedExecutor(1L);
        this.scanning = false;
        this.rescanPending = false;
        this.lastScanStart = 0;
    }

    private void onScanFinished()
    {
        Log.d(TAG, "BLE scan finished.");

        // The platform scan is stopped before the flag is cleared.
        this.bluetooth.stopScanWith(this.scanCallback);
        boolean needsRescan = false;

        synchronized (this.lock)
        {
            this.scanning = false;
            // rescanPending is read and reset under the same lock, so a staleness request made
            // during this scan causes exactly one follow-up scan.
            needsRescan = this.rescanPending;
            this.rescanPending = false;
        }

        if (needsRescan)
        {
            this.scheduleScan();
        }
    }

    private void scheduleScan()
    {
        this.delayedHandler.execute(() -> startScan());
    }

    private void startScan()
    {
        try
        {
            this.lastScanStart = System.currentTimeMillis();

            synchronized (this.lock)
            {
                if (this.scanning)
                {
                    return;
                }

                this.scanning = true;
            }

            Log.d(TAG, "Starting BLE scan.");
            // Scans for 120000 ms, which is two minutes, and then calls onScanFinished.
            this.bluetooth.startScan3(this.context, this.scanCallback, () -> this.onScanFinished(), 120000L);
        }
        catch (Throwable e)
        {
            // scanning is reset on failure so that later requests can start a scan. The wrapped
            // exception is thrown on the thread running startScan.
            synchronized (this.lock)
            {
                this.scanning = false;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addListener(String uuid, AdvertisementListener listener)
    {
        String shortUuid = this.normalizeCode(uuid);

        // A UUID that normalizeCode cannot shorten is ignored without any log entry, unlike in
        // removeListener.
        if (shortUuid == null)
        {
            return;
        }

        synchronized (this.devicesByUuid)
        {
            // The first listener for a UUID creates its set. Registering the same listener again
            // has no effect, since the set holds it once.
            if (!this.devicesByUuid.containsKey(shortUuid))
            {
                this.devicesByUuid.put(shortUuid, new HashSet<>());
            }

            this.devicesByUuid.get(shortUuid).add(listener);
        }
    }

    @Override
    public void removeListener(String uuid, AdvertisementListener listener)
    {
        String shortUuid = this.normalizeCode(uuid);

        if (shortUuid == null)
        {
            Log.w(TAG, "Received UUID " + uuid + "from which we cannot extract short UUID.");
            return;
        }

        synchronized (this.devicesByUuid)
        {
            // The set stays in the map even when it becomes empty. Results for that UUID are then
            // still matched but delivered to no one.
            if (this.devicesByUuid.containsKey(shortUuid))
            {
                this.devicesByUuid.get(shortUuid).remove(listener);
            }
        }
    }

    @Override
    public void restartScanIfStale()
    {
        // Three cases. Not scanning: a scan is scheduled. Scanning and started more than 60000 ms
        // ago: a rescan is marked for when the current scan ends. Otherwise nothing happens. For
        // example, a call 61 s into a scan marks the rescan, and onScanFinished schedules it.
        boolean startScan;
        synchronized (this.lock)
        {
            if (!this.scanning)
            {
                startScan = true;
            }
            else if (this.lastScanStart < (System.currentTimeMillis() - 60000L))
            {
                this.rescanPending = true;
                startScan = false;
            }
            else
            {
                startScan = false;
            }
        }

        if (startScan)
        {
            this.scheduleScan();
        }
    }

    public void startPeriodicScan()
    {
        // The first request comes after 10000 ms, then one every 120000 ms. A request that arrives
        // while a scan is running returns early in startScan.
        this.scanTask = this.scheduler.scheduleAtFixedRate(() -> scheduleScan(), 10000L, 120000L);
    }

    public boolean stopScan()
    {
        if (this.bluetooth != null)
        {
            this.bluetooth.stopScanWith(this.scanCallback);
        }
        // Stops the platform scan and cancels the periodic task, returning the result of cancel.
        return this.scanTask.cancel();
    }

    public class ScanResultCallback extends ScanCallback
    {
        private static void deliverScanResult(AdvertisementListener listener,
            byte[] advertisement, String address)
        {
            listener.onAdvertisement(advertisement, address);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Log.e(TAG, "Error while scanning for BLE devices! Error code: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();

            ScanRecord record = result.getScanRecord();

            if (record != null && record.getServiceUuids() != null)
            {
                for (ParcelUuid uuid : record.getServiceUuids())
                {
                    String shortUuid = normalizeCode(uuid.toString());
                    Set<AdvertisementListener> recipients;

                    synchronized (devicesByUuid)
                    {
                        // Service UUIDs with no registered listeners are skipped, while other
                        // UUIDs in the same record are still checked.
                        if (!devicesByUuid.containsKey(shortUuid))
                        {
                            // we are not interested in this service UUID
                            continue;
                        }
                        Set<AdvertisementListener> listeners = devicesByUuid.get(shortUuid);
                        // Listeners are copied under the lock, so delivery runs outside it and
                        // later registrations do not affect this result.
                        recipients = listeners != null ? new HashSet<>(listeners) : new HashSet<>();
                    }

                    // A colon-separated MAC such as six hex pairs becomes twelve upper-case hex
                    // digits with no separators.
                    String address = device.getAddress().toUpperCase().trim().replaceAll(":", "");
                    byte[] rawRecord = record.getBytes();

                    for (AdvertisementListener listener : recipients)
                    {
                        // Each listener gets its own task on delayedHandler, so a slow listener
                        // does not block the scan callback.
                        delayedHandler.execute(() -> deliverScanResult(listener, rawRecord, address));
                    }
                }
            }
        }
    }
}
