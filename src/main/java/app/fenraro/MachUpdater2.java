/*
 * Common contract for per-model mach updaters driven by FenraRoManager. configure or setConnection
 * supply UART or BLE transport details; download fetches a package for a mach id, version and
 * channel; startUpdate flashes it; cancel stops or clears the updater.
 */
package app.fenraro;

import app.callback2.Callback;

import app.config.ReleaseChannel;

import app.ble.BasicBleCommunicator;

import app.device3.Motorhome;

import legacy.LegacyMachVersions;

import transport.DeviceCommunicator;
import transport.UartCommunicator;

public interface MachUpdater2 {
    void configure(String deviceAddress, UartCommunicator uartCommunicator, DeviceCommunicator deviceCommunicator, LegacyMachVersions machVersions);

    void setConnection(String address, BasicBleCommunicator communicator, Motorhome values);

    boolean cancel();

    void startUpdate(String machId, String version, ReleaseChannel releaseType, Callback<Void> callback);

    void download(String machId, String version, ReleaseChannel releaseType, Callback<Void> callback);
}
