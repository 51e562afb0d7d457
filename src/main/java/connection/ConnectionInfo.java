/*
 * Base class for one transport to the controller. It keeps a single entry callback, a single item
 * callback and a set of error handlers. Subclasses push incoming data through the protected notify
 * methods and report link changes through updateConnectionState. Every request method takes a
 * Callback and, unless overridden, at once calls its onError with an
 * UnsupportedOperationException, so callers see the failure through the callback rather than as a
 * throw. attachActivity, release and the loading-listener methods do nothing by default.
 */
package connection;

import android.app.Activity;

import app.callback2.Callback;
import app.device3.PropertyValue;
import app.device3.Transport;
import app.messages.EntryCallback;
import app.messages.ErrorHandler;
import app.messages.ItemCallback;
import app.messages.LoadingMessage;
import app.stats.DoubleMapLookup;
import events.Listener;
import notification.Notification;
import util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * The API of one controller connection, as Motorhome uses it. Subclasses answer the requests;
 * this class hands pushed values, notifications and connection changes to the listeners that
 * Motorhome registers. A request a subclass does not implement fails its callback.
 */
public abstract class ConnectionInfo {
    /**
     * Volatile, so a callback set on one thread is seen by a notify call on another. When it is
     * null, pushed values are dropped.
     */
    private volatile EntryCallback entryCallback;
    private volatile ItemCallback itemCallback;
    /**
     * Copy-on-write set: a handler added twice is held once, and handlers may be added or removed
     * while updateConnectionState iterates over a snapshot.
     */
    private final CopyOnWriteArraySet<ErrorHandler> errorHandlers = new CopyOnWriteArraySet<>();

    /**
     * Whether the controller is reachable, and over what (e.g. "Bluetooth", "LTE" or a WiFi SSID).
     */
    public static class ConnectionState {
        private final boolean connected;
        private final String type;

        public ConnectionState(boolean connected, String type) {
            this.connected = connected;
            this.type = type;
        }

        public boolean getConnected() {
            return connected;
        }

        public String getType() {
            return type;
        }
    }

    public void setEntryCallback(EntryCallback entryCallback) {
        this.entryCallback = entryCallback;
    }

    public void setItemCallback(ItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    public void addErrorHandler(ErrorHandler handler) {
        errorHandlers.add(handler);
    }

    public void removeErrorHandler(ErrorHandler handler) {
        errorHandlers.remove(handler);
    }

    protected void notifyValueEvents(List<Pair<String, PropertyValue>> values) {
        // Reads the volatile field once, so the null check and the call use the same callback even
        // if it is cleared in between.
        EntryCallback callback = entryCallback;
        if (callback != null) {
            callback.onEntries(values);
        }
    }

    protected void notifyNewNotifications(List<Notification> notifications) {
        ItemCallback callback = itemCallback;
        if (callback != null) {
            callback.onItems(notifications);
        }
    }

    /**
     * Passes the same error and connected flag to every registered handler, in the order they were
     * added.
     */
    protected void updateConnectionState(Throwable error, boolean connected) {
        for (ErrorHandler handler : errorHandlers) {
            handler.onError2(error, connected);
        }
    }

    /**
     * Called when the main screen starts; subclasses that need the activity override it.
     */
    public void attachActivity(Activity activity) {
    }

    public void release() {
    }

    public abstract void tryConnect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    /**
     * Defaults to the live connection state; a subclass overrides it when the two should differ.
     */
    public boolean isEnabled() {
        return isConnected();
    }

    public abstract ConnectionState getConnectionStatus();

    public abstract Transport.ConnectionType getConnectionType();

    /**
     * The default for every request: the callback fails synchronously on the calling thread, and
     * nothing is sent.
     */
    public void getAllValues(Callback<Map<String, PropertyValue>> callback) {
        callback.onError(unsupported("getAllValues"));
    }

    public void getMachConfiguration(Callback<JSONObject> callback) {
        callback.onError(unsupported("getMachConfiguration"));
    }

    public void getMachUserSettings(Callback<JSONObject> callback) {
        callback.onError(unsupported("getMachUserSettings"));
    }

    public void getMachInfo(Callback<JSONObject> callback) {
        callback.onError(unsupported("getMachInfo"));
    }

    /**
     * The timeout overload fails in the same way and reports the same method name as the overload
     * without a timeout.
     */
    public void getMachInfo(long timeout, Callback<JSONObject> callback) {
        callback.onError(unsupported("getMachInfo"));
    }

    public void reboot(Callback<JSONObject> callback) {
        callback.onError(unsupported("reboot"));
    }

    public void sendSystemRequest(JSONObject payload, Callback<JSONObject> callback) {
        callback.onError(unsupported("sendSystemRequest"));
    }

    public void sendRequest(JSONObject payload, Callback<JSONObject> callback) {
        callback.onError(unsupported("sendRequest"));
    }

    public void postMessage(JSONObject payload, Callback<JSONObject> callback) {
        callback.onError(unsupported("postMessage"));
    }

    public void sendCustomDeviceRequest(JSONObject payload, Callback<JSONObject> callback) {
        callback.onError(unsupported("sendCustomDeviceRequest"));
    }

    public void sendAppRequest(String appId, JSONObject payload, Callback<JSONObject> callback) {
        callback.onError(unsupported("sendAppRequest"));
    }

    public void countNotifications(Callback<Integer> callback) {
        callback.onError(unsupported("countNotifications"));
    }

    public void getNotifications(long numberToSkip, long maxResults, Callback<List<Notification>> callback) {
        callback.onError(unsupported("getNotifications"));
    }

    public void dismissNotifications(Collection<Long> ids, Callback<JSONObject> callback) {
        callback.onError(unsupported("dismissNotifications"));
    }

    public void setValues(Map<String, PropertyValue> changes, Callback<Map<String, Boolean>> callback) {
        callback.onError(unsupported("setValues"));
    }

    public void getDeviceStatistics(String device, boolean isTimeChart, Callback<DoubleMapLookup> callback) {
        callback.onError(unsupported("getDeviceStatistics"));
    }

    public void getChart(String device, Callback<List<Pair<Long, Double>>> callback) {
        callback.onError(unsupported("getChart"));
    }

    public void getSettings(String key, Callback<JSONObject> callback) {
        callback.onError(unsupported("getSettings"));
    }

    public void setSettings(String key, JSONObject value, Callback<JSONObject> callback) {
        callback.onError(unsupported("setSettings"));
    }

    /**
     * A no-op by default, so a listener registered here hears nothing unless a subclass overrides
     * both add and remove.
     */
    public void addLoadingListener(Listener<LoadingMessage> listener) {
    }

    public void removeLoadingListener(Listener<LoadingMessage> listener) {
    }

    /**
     * The message joins the method name with the runtime class's simple name, so it names the
     * concrete transport rather than ConnectionInfo.
     */
    private UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException(method + " is not supported by " + getClass().getSimpleName());
    }
}
