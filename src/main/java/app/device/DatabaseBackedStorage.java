/*
 * Connects one device's notification history to the MachRepository database through the
 * SessionConnector interface. Every repository call is scoped to the device id given at
 * construction, except deleting by explicit ids. Deleting, listing, upserting and counting history
 * entries go to the repository. The connection, settings, session and request methods do no work:
 * they report not connected, an empty settings map or null.
 */
package app.device;

import com.misarex.app.database.MachRepository;

import app.devicestore.SessionConnector;
import app.devicestore.SyncResult;

import config.ConfigMap;

import java.util.HashMap;
import java.util.List;

import notification.Notification;

import session.Request;
import session.Session;

import value.Value;

public class DatabaseBackedStorage implements SessionConnector {

    private final MachRepository database;
    private final String deviceId;

    public DatabaseBackedStorage(MachRepository db, String deviceId) {
        this.database = db;
        this.deviceId = deviceId;
    }

    @Override
    public void removeIds(List<Long> notificationIds) {
        // Without ids (a request with no "ids") all history of this device is deleted.
        if (notificationIds == null) {
            database.deleteHistory(deviceId);
        } else {
            // A non-null list, even an empty one, takes this branch, and only the ids are passed
            // on, without the device id.
            database.deleteHistoryEntries(notificationIds);
        }
    }

    @Override
    public HashMap<String, String> getSettings() {
        return new HashMap<>();
    }

    @Override
    public List<Notification> getPagesInRange(long start, long end) {
        // Queries the repository with this device's id and start.
        return database.getHistoryEntries(deviceId, start);
    }

    @Override
    public SyncResult fetchResult(Notification notification, boolean overwrite) {
        // Upserts the notification as history of this device and passes overwrite straight
        // through. The repository's SyncResult is returned unchanged.
        return database.upsertHistory(notification, deviceId, overwrite);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public int getVersion() {
        // The version reported to callers is the repository's history count for this device.
        return database.countHistory(deviceId);
    }

    @Override
    public void applyOptions(List<String> keys, List<Value<?>> values) {

    }

    @Override
    public void storeEntries(List<String> keys, List<ConfigMap> values) {

    }

    @Override
    public Session createSession(String id, ConfigMap config) {
        return null;
    }

    @Override
    public Request createRequest(String id, ConfigMap config) {
        return null;
    }

    @Override
    public void writeSetting(String key, String value) {

    }

    @Override
    public String readValue(String key) {
        return null;
    }
}
