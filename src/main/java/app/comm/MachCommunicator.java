/*
 * Wraps another DeviceSession and decides whether the remote machine is reachable from its status
 * reports, not from the link alone. setListener installs MachMessageListener on the delegate. That
 * listener unpacks backend reports into the shared state fields, forwards machine messages, and
 * republishes report fields to the caller's listener as a "values" message. updatePowerState is
 * the only writer of that state, under lock, and calls onError(null, available) when availability
 * flips. isConnected and tryConnect read the same state, while requests, commands and disconnects
 * pass straight to the delegate.
 */
package app.comm;

import android.util.Log;

import app.callback2.Callback;
import app.device.state.PowerMode;
import app.device3.DeviceSession;
import app.device3.JsonEventListener;
import app.device3.Transport;
import app.messages.LoadingMessage;

import connection.ConnectionInfo;

import events.EventDispatcher;
import events.Listener;

import logging2.LogcatLoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import misarex.com.machremote.R;

public class MachCommunicator implements DeviceSession {

    /**
     * Guards the report fields and available. The listener and dispatcher calls in this class are
     * all made after leaving it.
     */
    private final Object lock = new Object();

    /**
     * Written only in updatePowerState. onError feeds the delegate's isAvailable flag into it, so
     * it follows what the delegate last reported through onError.
     */
    private boolean infoReceived;
    private boolean machConnected;
    private boolean machInitialized;
    private boolean available;

    /**
     * Starts as ON and is replaced only by a powerRegimeId that names a PowerMode constant.
     */
    private PowerMode powerRegime;

    // UTC time in millis
    private long regimeChangeTime;
    /**
     * Taken from the report's lastDisconnectUTC field. Together with regimeChangeTime it bounds
     * the availability window for SLEEP, HIBERNATION and CHARGING.
     */
    private long lastContactTime;

    /**
     * The caller's listener from setListener. It receives availability flips through onError, and
     * the same object, wrapped, receives forwarded events.
     */
    private JsonEventListener listener;

    /**
     * Carries LoadingMessage explanations raised by tryConnect to observers registered through
     * addObserver.
     */
    private EventDispatcher<LoadingMessage, Listener<LoadingMessage>> dispatcher;
    private DeviceSession delegate;

    /**
     * Sits between the delegate and the caller's listener. It turns backend reports into state
     * updates and value lists, and passes machine messages through.
     */
    private class MachMessageListener implements JsonEventListener {

        // the actual listener
        private JsonEventListener wrapped;

        public MachMessageListener(JsonEventListener wrapped) {
            this.wrapped = wrapped;
        }

        /**
         * The error itself is ignored. The delegate's isAvailable flag becomes infoReceived and
         * the other fields are resubmitted unchanged, so the caller hears only an availability
         * flip, if any, from updatePowerState.
         */
        @Override
        public void onError(Throwable error, boolean isAvailable) {
            updatePowerState(
                    isAvailable,
                    machConnected,
                    machInitialized,
                    powerRegime,
                    regimeChangeTime,
                    lastContactTime
            );
        }

        /**
         * Receives the payload of a "bcknd-msg", whose own type must be "mach-conn"; any other
         * type, or any JSON error, leaves as a RuntimeException. State is copied into locals,
         * overwritten by whichever payload keys are present and written back through
         * updatePowerState, so absent keys keep their earlier values.
         */
        private void handleConnectionInfo(JSONObject msg) {
            try {
                String type = msg.getString("type");

                switch (type) {
                    case "mach-conn" :
                        JSONObject payload = msg.getJSONObject("payload");
                        Log.i("BackendSysComm", "Received MACH connection info!");

                        // do __NO__ send statuses in the lock (upcalls!)
                        JSONArray statuses = new JSONArray();
                        boolean iRec;
                        boolean mConn;
                        boolean mInit;
                        PowerMode pRegime;
                        long regChanged;
                        long lastContacted;

                        // Both the snapshot and the status list are built under the lock;
                        // updatePowerState and the forwarded event run after it is released.
                        synchronized (lock) {
                            iRec = infoReceived;
                            mConn = machConnected;
                            mInit = machInitialized;
                            pRegime = powerRegime;

                            regChanged = regimeChangeTime;
                            lastContacted = lastContactTime;

                            // Each present key adds a {"device", "status"} entry. Booleans become
                            // "on" or "off", and numbers are passed as they are.
                            if (payload.has("initialized")) {
                                mInit = payload.getBoolean("initialized");

                                JSONObject status = new JSONObject();
                                status.put("device", "MACHEND_INIT");
                                status.put("status", mInit ? "on" : "off");
                                statuses.put(status);
                            }

                            if (payload.has("connected")) {
                                mConn = payload.getBoolean("connected");

                                JSONObject status = new JSONObject();
                                status.put("device", "MACHEND_CONNECTION");
                                status.put("status", mConn ? "on" : "off");
                                statuses.put(status);
                            }

                            if (payload.has("powerRegimeId")) {
                                String pRegimeId = payload.getString("powerRegimeId");
                                // An id that PowerMode does not name is logged and the previous
                                // regime is kept, so the rest of the report still applies.
                                try {
                                    pRegime = PowerMode.valueOf(pRegimeId);
                                } catch (Throwable t) {
                                    Log.e("BackendSysComm",
                                            "Exception while parsing the power regime: " + pRegimeId);
                                }
                            }

                            // Stored for the availability window but not reported as a status.
                            if (payload.has("regimeChangeUTC")) {
                                regChanged = payload.getLong("regimeChangeUTC");
                            }

                            if (payload.has("totalClients")) {
                                int tClients = payload.getInt("totalClients");
                                JSONObject status = new JSONObject();
                                status.put("device", "MACHEND_CLIENTS");
                                status.put("status", tClients);
                                statuses.put(status);
                            }

                            // Only reported to the listener; lastContactTime is taken from
                            // lastDisconnectUTC below.
                            if (payload.has("lastContactUTC")) {
                                long utcTime = payload.getLong("lastContactUTC");
                                JSONObject status = new JSONObject();
                                status.put("device", "MACHEND_CONTACT_UTC");
                                status.put("status", utcTime);
                                statuses.put(status);
                            }

                            if (payload.has("lastConnectUTC")) {
                                long utcTime = payload.getLong("lastConnectUTC");
                                JSONObject status = new JSONObject();
                                status.put("device", "MACHEND_CONNECT_UTC");
                                status.put("status", utcTime);
                                statuses.put(status);
                            }

                            // The only timestamp that also updates lastContactTime and so moves
                            // the availability window.
                            if (payload.has("lastDisconnectUTC")) {
                                lastContacted = payload.getLong("lastDisconnectUTC");
                                JSONObject status = new JSONObject();
                                status.put("device", "MACHEND_DISCONNECT_UTC");
                                status.put("status", lastContacted);
                                statuses.put(status);
                            }

                            if (payload.has("totalPendingReqN")) {
                                int pendingReqsN = payload.getInt("totalPendingReqN");

                                JSONObject status = new JSONObject();
                                status.put("device", "SYSTEM_TOTAL_PENDING_REQ_N");
                                status.put("status", pendingReqsN);
                                statuses.put(status);
                            }

                            // Keeps each entry's valueId in order; for example
                            // [{"valueId":"a"},{"valueId":"b"}] is reported as ["a","b"].
                            if (payload.has("pendingValues")) {
                                JSONArray rawValueIds = payload.getJSONArray("pendingValues");
                                JSONArray valueIds = extractValueIds(rawValueIds);

                                JSONObject status = new JSONObject();
                                status.put("device", "SYSTEM_PENDING_VALUE_IDS");
                                status.put("status", valueIds);
                                statuses.put(status);
                            }
                        } // end synchronized

                        // Runs even when the payload changed nothing, so availability is
                        // re-evaluated against the current time on every report.
                        updatePowerState(
                                iRec,
                                mConn,
                                mInit,
                                pRegime,
                                regChanged,
                                lastContacted
                        );

                        // A report with none of the listed keys forwards nothing. Otherwise the
                        // caller receives {"type":"values","values":[...]} under an empty topic.
                        if (statuses.length() > 0) {
                            JSONObject wrapper = new JSONObject();
                            wrapper.put("type", "values");
                            wrapper.put("values", statuses);

                            // send
                            wrapped.onEvent("", wrapper);
                        }

                        break;

                    default :
                        throw new IllegalArgumentException(
                                "Invalid backend system message type: " + type);
                }

            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        /**
         * Dispatches on the outer message type. Unknown types and malformed messages escape to the
         * delegate as RuntimeException.
         */
        @Override
        public void onEvent(String topic, JSONObject msg) {
            try {
                String type = msg.getString("type");

                switch (type) {
                    // Heartbeat only: it is logged and not forwarded.
                    case "touch":
                        Log.d("BackendSysComm", "received touch message from the backend");
                        break;

                    case "bcknd-msg":
                        JSONObject payload = msg.getJSONObject("payload");
                        handleConnectionInfo(payload);
                        break;

                    // Machine messages are unwrapped and handed to the caller's listener with an
                    // empty topic.
                    case "mach-msg":
                        payload = msg.getJSONObject("payload");
                        wrapped.onEvent("", payload);
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown message type: " + type);
                }

            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Maps each element to its valueId string in order; an empty array gives an empty array. An
     * element without valueId fails the whole call with RuntimeException.
     */
    private static JSONArray extractValueIds(JSONArray values) {
        try {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < values.length(); i += 1) {
                JSONObject v = values.getJSONObject(i);
                ids.put(v.getString("valueId"));
            }
            return ids;

        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Starts unavailable with no report received, so the first tryConnect connects the delegate.
     */
    public MachCommunicator(DeviceSession delegate) {
        this.delegate = delegate;

        this.infoReceived = false;
        this.machConnected = false;
        this.machInitialized = false;
        this.available = false;
        this.powerRegime = PowerMode.ON;
        this.regimeChangeTime = 0;
        this.lastContactTime = 0;
        this.dispatcher = new EventDispatcher<>(new LogcatLoggerFactory());
    }

    @Override
    public ConnectionInfo.ConnectionState getState() {
        return delegate.getState();
    }

    /**
     * The argument is a string resource id. It goes only to this class's own observers, not
     * through the delegate.
     */
    private void notifyMessage(int message) {
        LoadingMessage msg = new LoadingMessage(message);
        dispatcher.dispatch(msg);
    }


    /**
     * Commits a full state snapshot and recomputes available. Without a received report, or
     * without initialization, the machine is unavailable. Otherwise ON follows the connected flag,
     * SHUTDOWN is never available, and the other regimes stay available for a fixed time after the
     * later of regime change and last contact.
     */
    private void updatePowerState(
            boolean iRec,
            boolean mConn,
            boolean mInit,
            PowerMode pRegime,
            long regChanged,
            long lastContact
    ) {
        boolean availableChanged = false;

        synchronized (lock) {
            this.infoReceived = iRec;
            this.machConnected = mConn;
            this.machInitialized = mInit;
            this.powerRegime = pRegime;
            this.regimeChangeTime = regChanged;
            this.lastContactTime = lastContact;

            if (!iRec || !mInit) {
                // A change is reported only if it was available before, because the new value here
                // is always false.
                availableChanged = available;
                available = false;

            } else {
                // MACHEND is initialized and we know its power state
                boolean isAvail = false;
                boolean currAvail = available;

                // The newer of the two timestamps starts the window. Both start at 0, so with
                // neither reported the window has long expired.
                long contactLower = Math.max(regChanged, lastContact);

                switch (pRegime) {
                    case ON:
                        isAvail = mConn;
                        break;
                    // Example: a contactLower 30 minutes ago gives 1,800,000 ms, within 2,400,000
                    // ms, so the machine is available; 41 minutes ago it is not.
                    case SLEEP:
                        // available for 40 minutes after the last change
                        isAvail = (System.currentTimeMillis() - contactLower) <= (40 * 60 * 1000);
                        break;
                    // The same check with a 130-minute window, 7,800,000 ms.
                    case HIBERNATION:
                        isAvail = (System.currentTimeMillis() - contactLower) <= (130 * 60 * 1000);
                        break;
                    // The same check with a 20-minute window, 1,200,000 ms.
                    case CHARGING:
                        isAvail = (System.currentTimeMillis() - contactLower) <= (20 * 60 * 1000);
                        break;
                    case SHUTDOWN:
                        isAvail = false;
                        break;
                    default:
                        throw new IllegalStateException("Unknown power regime: " + pRegime);
                }

                available = isAvail;
                availableChanged = currAvail != isAvail;
            }
        }

        // The caller hears only flips; repeated reports with the same outcome raise nothing.
        if (listener != null && availableChanged) {
            listener.onError(null, available);
        }

    }


    @Override
    public boolean disconnect() {
        return delegate.disconnect();
    }

    /**
     * Reflects the computed machine availability, not the delegate's link state.
     */
    @Override
    public boolean isConnected() {
        synchronized (lock) {
            return available;
        }
    }

    /**
     * Registers on both dispatchers: this one delivers the explanations sent by tryConnect, and the
     * delegate delivers its own messages.
     */
    @Override
    public void addObserver(Listener<LoadingMessage> observer) {
        dispatcher.addListener(observer);
        delegate.addObserver(observer);
    }

    @Override
    public void removeObserver(Listener<LoadingMessage> observer) {
        dispatcher.removeListener(observer);
        delegate.removeObserver(observer);
    }

    @Override
    public Transport.ConnectionType getTransportType() {
        return delegate.getTransportType();
    }


    /**
     * Does nothing while available. Before any report has arrived it connects the delegate. After
     * one has arrived it only sends a message explaining why the machine is unreachable and leaves
     * the delegate alone.
     */
    @Override
    public void tryConnect() {

        boolean connect;
        Integer message = null;

        // The decision is made under the lock and acted on after it is released.
        synchronized (lock) {
            if (available) {
                return;
            }

            // Example: after a report of an initialized machine in SLEEP that is no longer
            // available, the sleep timeout message is sent and the delegate is not called.
            connect = !infoReceived;

            if (infoReceived) {
                if (!machInitialized) {
                    message = R.string.comm_msg_lte_mach_notinit;
                } else {
                    switch (powerRegime) {
                        case ON:
                            message = R.string.comm_msg_lte_machend_not_connected;
                            break;
                        case SLEEP:
                            message = R.string.comm_msg_lte_timedout_sleep;
                            break;
                        case HIBERNATION:
                            message = R.string.comm_msg_lte_timedout_hibernation;
                            break;
                        case CHARGING:
                            message = R.string.comm_msg_lte_timedout_charging;
                            break;
                        case SHUTDOWN:
                            message = R.string.comm_msg_lte_mach_shutdown;
                            break;
                        default:
                            throw new IllegalStateException("Unknown power regime: " + powerRegime);
                    }
                }
            }
        }

        // Observers get the explanation before any delegate connect attempt starts.
        if (message != null) notifyMessage(message);
        if (connect) delegate.tryConnect();

    }


    /**
     * Only the delegate's listener is cleared; the listener field keeps its value.
     */
    @Override
    public void clearListener() {
        delegate.clearListener();
    }

    @Override
    public void sendRequest(JSONObject request, Long tExpName, Callback<JSONObject> callback) {
        delegate.sendRequest(request, tExpName, callback);
    }

    @Override
    public void sendCommand(JSONObject request, Callback<JSONObject> reply) {
        delegate.sendCommand(request, reply);
    }

    @Override
    public void sendMessage(JSONObject message, Callback<JSONObject> callback) {
        delegate.sendMessage(message, callback);
    }

    /**
     * A new wrapper is made on each call, while the raw listener is kept for the availability
     * upcalls in updatePowerState.
     */
    @Override
    public void setListener(JsonEventListener listener) {
        this.listener = listener;
        JsonEventListener jsonEventListener = new MachMessageListener(listener);
        delegate.setListener(jsonEventListener);
    }
}
