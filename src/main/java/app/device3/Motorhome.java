/*
 * Keeps one registered device's link through a ConnectionInfo client, tracks its connection state
 * and data, and forwards app requests to the client. tryConnect2 marks the connection as wanted
 * and registers ConnectionListener. Each connect starts performHandshake, which compares the
 * device timestamp with the JSON stored in MachRepository. processHandshakeResponse then gathers
 * values, configuration (when a full refresh is due) and user settings through
 * AsyncTasks.collectAll, loads them into config, stores changes and notifies config and state
 * listeners; failures publish an HTTP_CONNECTION state and restart a 1500 ms retry. The four
 * flags, config and configListeners are guarded by lock, stateListeners by its own monitor, and
 * destroy2 clears the flags so in-flight callbacks are dropped.
 */
package app.device3;

import android.content.Context;
import android.util.Log;

import app.callback.ForwardingCallback;
import app.callback2.Callback;
import app.config.ReleaseChannel;
import connection.ConnectionInfo;
import app.device.state.DeviceStateValue;
import events.EventDispatcher;
import events.Listener;
import app.event.NotificationDismissedEvent;
import app.event.NotificationEvent;
import app.json3.JsonHolder;
import app.logging2.PrefixedLogger;
import app.messages.EntryCallback;
import app.messages.ErrorHandler;
import app.messages.ItemCallback;
import app.messages.LoadingMessage;
import app.model.PlaceExporter;
import app.model.RegisteredDevice;
import notification.Notification;
import app.stats.DoubleMapLookup;
import util.Pair;
import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;
import com.misarex.app.misc.error.SetValueFailedException;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.lib.misc.utils.misc.exceptions.RequestFailedException;

import logging2.LogcatLogger;
import logging2.LogcatLoggerFactory;
import logging3.Logger2;
import logging3.LoggerFactory;

import machine.data.MachineData;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

public class Motorhome {
	/**
	 * Built with describeState as the prefix source, so log lines can carry the current protocol
	 * and connection flags.
	 */
	private final Logger2 log;
	private final MachApp app;
	private final JsonHolder jsonHolder;
	private final RegisteredDevice registeredDevice;
	private final BoundedExecutor taskQueue;
	/**
	 * Guards shouldBeConnected, isConnected, hasSession, destroyed, reads and writes of config,
	 * and configListeners; stateListeners is synchronized on itself instead.
	 */
	private final Object lock = new Object();
	private final ConnectionInfo apiClient;
	private final MachRepository database;
	/**
	 * Runs retryHandshake 1500 ms after restart(); it is cancelled on handshake success, on a new
	 * connection and in destroy2.
	 */
	private final AsyncTasks.DelayedExecution retryTimer;
	private final EventDispatcher<NotificationEvent, NotificationsListener> notificationsBus;
	private final EventDispatcher<NotificationDismissedEvent, DismissListener> dismissBus;
	private final ErrorHandler connectionListener;

	/**
	 * Latest value per key: the HTTP_CONNECTION, PUBSUB_CONNECTION and MACH_CONNECTION states plus
	 * device values from the handshake and from pushed entries. It is a concurrent map because
	 * getState2 and getPubSubConnState2 read it without the lock.
	 */
	private final ConcurrentHashMap<String, PropertyValue> connectionStates = new ConcurrentHashMap<>();
	private final Set<StateListener> stateListeners = new HashSet<>();
	private final Set<ConfigListener> configListeners = new HashSet<>();
	/**
	 * Package-private so UserSettingsCallback can parse user settings straight into it.
	 */
	final MachineData config = new MachineData();

	/**
	 * shouldBeConnected is set by tryConnect2 and cleared by destroy2; isConnected mirrors the
	 * last link event; hasSession turns true after a successful handshake; destroyed is set at the
	 * end of destroy2.
	 */
	private boolean shouldBeConnected = false;
	private boolean isConnected = false;
	private boolean hasSession = false;
	private boolean destroyed = false;

	/**
	 * Keyed by the method name passed to handleCustomRequest; only "POI" is registered, and every
	 * other name goes to defaultHandler.
	 */
	private final Map<String, RequestHandler> handlers;
	private final RequestHandler defaultHandler;

	/**
	 * Wires pushed values and notifications into this instance but does not connect;
	 * connectionListener is only registered later by tryConnect2.
	 */
	public Motorhome(MachApp app, ConnectionInfo apiClient, MachRepository database, Scheduler scheduler, BoundedExecutor queue, RegisteredDevice registeredDevice, JsonHolder jsonHolder) {
		LoggerFactory loggerFactory = new LogcatLoggerFactory();
		this.log = new PrefixedLogger(loggerFactory.getLogger(Motorhome.class),
				this::describeState);
		this.app = app;
		this.jsonHolder = jsonHolder;
		this.registeredDevice = registeredDevice;
		this.taskQueue = queue;
		log.debug("Motorhome()");
		this.apiClient = apiClient;
		this.database = database;
		retryTimer = new AsyncTasks.DelayedExecution(this::retryHandshake,
				1500L,
				scheduler,
				new LogcatLogger("Motorhome"));
		notificationsBus = new EventDispatcher<>(loggerFactory);
		dismissBus = new EventDispatcher<>(loggerFactory);
		connectionListener = new ConnectionListener();
		apiClient.setEntryCallback(new ValuesListener());
		apiClient.setItemCallback(new NotificationListener());
		handlers = new HashMap<>();
		defaultHandler = new DefaultRequestHandler();
		handlers.put("POI", new PoiRequestHandler());
		log.debug("Motorhome() end");
	}

	/**
	 * Copies the listener set under the lock so a listener can add or remove listeners during its
	 * callback. Each listener's exception is logged so the rest still run. Every listener receives
	 * the shared config instance itself.
	 */
	private void notifyConfigListeners() {
		Collection<ConfigListener> listeners;
		synchronized (lock) {
			listeners = new ArrayList<>(configListeners);
		}
		for (var listener : listeners) {
			try {
				listener.onConfigChanged(config);
			} catch (Throwable ex) {
				log.error("Exception in handler!", ex);
			}
		}
	}

	/**
	 * Merges states into connectionStates unless it is that same map, then hands listeners the
	 * given map (the changed keys, not the full state). With null states nothing is merged and
	 * listeners receive null.
	 */
	private void notifyStateListeners(Throwable e, ConcurrentHashMap<String, PropertyValue> states) {
		if (states != null && states != connectionStates) {
			connectionStates.putAll(states);
		}
		Collection<StateListener> currentListeners;
		synchronized (stateListeners) {
			currentListeners = new ArrayList<>(stateListeners);
		}
		for (StateListener listener : currentListeners) {
			try {
				listener.onStateChanged(e, states);
			} catch (Throwable ex) {
				log.error("Exception in MotorhomeListener.valuesUpdate() while dispatching state change events" + ex.getMessage(), ex);
			}
		}
	}

	// performs initial data sync
	private void performHandshake() {
		log.errorArgs("executing handshake");

		// Gives up if the connection is not wanted, not up, or destroyed; the result callbacks
		// check the same flags again because they can change while requests are in flight.
		synchronized (lock) {
			if (!shouldBeConnected || !isConnected || destroyed) {
				return;
			}
		}

		apiClient.getMachInfo(new Callback<>() {
			@Override
			public void onSuccess(JSONObject result) {
				// Picks the refresh mode: no timestamp gives a full refresh with no info merged; a
				// stored timestamp equal to the device's passes the stored JSON on for the
				// incremental path; a different or missing stored timestamp gives a full refresh
				// stamped with the new timestamp. For example, stored 100 and device 100 go
				// incremental, while stored 100 and device 120 refresh fully and save 120.
				if (result != null && result.has("timestamp")) {
					try {
						// A header parse failure is only logged; the handshake still goes on.
						config.parseHeader(result);
					} catch (Exception e) {
						Log.e("Motorhome", "Error updating MACH info!", e);
						// TBD: error handling
					}
					try {
						long timestamp = result.getLong("timestamp");
						Log.d("Motorhome", "MACH timestamp: " + timestamp);
						JSONObject storedJson = database.getJsonObject(registeredDevice.getMachId());
						if (storedJson != null && storedJson.has("timestamp")) {
							long appStoredTimestamp = storedJson.getLong("timestamp");
							Log.d("Motorhome", "App stored timestamp: " + appStoredTimestamp);
							if (appStoredTimestamp != timestamp) {
								processHandshakeResponse(null, timestamp, result);
							}
							else {
								processHandshakeResponse(storedJson, null, result);
							}
						}
						else {
							processHandshakeResponse(null, timestamp, result);
						}

					} catch (JSONException e) {
						Log.e("Motorhome",
								"Error extracting timestamp field from MACH update timestamp response.", e);
						processHandshakeResponse(null, null, null);
					}
				}
				else {
					// The result was null or did not contain the "timestamp" field
					processHandshakeResponse(null, null, null);
				}
			}

			@Override
			public void onError(Throwable e) {
				Log.e("Motorhome", "Error fetching last update timestamp from MACH config.", e);
				processHandshakeResponse(null, null, null);
			}
		});
	}

	/**
	 * appStoredTimestampResponse is the cached config when timestamps match, machTimestamp is the
	 * device timestamp to stamp into fresh config, and the last argument is the info response. A
	 * full refresh runs when either JSON is null or the user is producer or admin.
	 */
	private void processHandshakeResponse(JSONObject appStoredTimestampResponse, Long machTimestamp,
										  JSONObject fenraRoTimestampResponse) {
		boolean executeFullRefresh = (appStoredTimestampResponse == null || fenraRoTimestampResponse == null
						|| app.isProducerOrAdmin());

		String databaseId = registeredDevice.getMachId();
		// The job order fixes the result indices: 0 is the value map, 1 is the config only on a
		// full refresh, and user settings come last. The user-settings result is not read here,
		// because UserSettingsCallback already loads it into config.
		var jobs = new ArrayList<AsyncTasks.AsyncJob<Object>>();
		jobs.add(this::fetchAllDeviceValues);
		if (executeFullRefresh) {
			jobs.add(this::fetchMachConfig);
		}
		jobs.add(this::fetchUserSettings);
		AsyncTasks.collectAll(jobs, new Callback<>() {

			private void saveJson(String id, JSONObject settings) {
				database.saveJsonExtra(id, settings.toString());
			}

			@Override
			public void onSuccess(final List<Object> results) {
				try {
					Map<String, PropertyValue> values = (Map<String, PropertyValue>) results.get(0);
					JSONObject settings = executeFullRefresh ? (JSONObject) results.get(1) : null;
					boolean changed = true;

					// A result has arrived, so a pending retry would only repeat the handshake.
					retryTimer.cancel();

					// If the link dropped, the connection was no longer wanted or destroy2 ran
					// while the jobs were in flight, the results are discarded and no listener is
					// told.
					synchronized (lock) {
						if (!isConnected || !shouldBeConnected || destroyed) {
							return;
						}
						hasSession = true;

						// Full refresh: stamps the device timestamp, overlays every info key onto
						// the fetched config, then loads it.
						if (executeFullRefresh) {
							if (machTimestamp != null) {
								settings.put("timestamp", machTimestamp);
							}
							if (fenraRoTimestampResponse != null) {
								for (Iterator<String> i = fenraRoTimestampResponse.keys(); i.hasNext();) {
									String key = i.next();
									settings.put(key, fenraRoTimestampResponse.get(key));
								}
							}
							config.load(settings);
						}
						else {
							changed = false;
							for (Iterator<String> i = fenraRoTimestampResponse.keys(); i.hasNext();) {
								String key = i.next();
								Object fenraRoTimestampValue = fenraRoTimestampResponse.get(key);
								if (!appStoredTimestampResponse.has(key) ||
										!appStoredTimestampResponse.get(key).equals(fenraRoTimestampValue)) {
									appStoredTimestampResponse.put(key, fenraRoTimestampValue);
									changed = true;
								}
							}
							settings = appStoredTimestampResponse;
							config.load(settings);
						}
					}
					// The save runs on the task queue; settings is copied into a final local
					// because the lambda cannot capture the reassigned variable.
					if (changed) {
						JSONObject cfg = settings;
						taskQueue.execute(() -> saveJson(databaseId, cfg));
					}

					log.errorArgs("Handshake successful. Dispatching configuration changes and received values.");
					// HTTP_CONNECTION=ON goes into the same map as the device values, so listeners
					// get both in one event; they receive a copy, not values itself.
					values.put("HTTP_CONNECTION", new PropertyValue(DeviceStateValue.ON.value));
					connectionStates.putAll(values);
					notifyConfigListeners();
					notifyStateListeners(null, new ConcurrentHashMap<>(values));
				} catch (Throwable ex) {
					this.onError(ex);
				}
			}

			@Override
			public void onError(Throwable e) {
				// ConnectException and RequestFailedException publish FAILED; any other error
				// publishes OFF. Both restart the retry timer.
				String state = DeviceStateValue.OFF.value;
				if (e instanceof ConnectException || e instanceof RequestFailedException) {
					log.info("Failed to fetch MACH configuration, cannot connect!");
					state = DeviceStateValue.FAILED.value;
				}
				else {
					log.error("Unknown error retrieving MACH configuration", e);
				}
				// Once the connection is no longer wanted, no state is published and no retry is
				// scheduled.
				synchronized (lock) {
					if (!isConnected || !shouldBeConnected || destroyed) {
						return;
					}
					hasSession = false;
				}
				var tempMap = new ConcurrentHashMap<String, PropertyValue>();
				tempMap.put("HTTP_CONNECTION", new PropertyValue(state));
				updateConnections(tempMap);

				log.debug("Scheduling new http retry timer");
				retryTimer.restart();
			}
		});
	}

	/**
	 * Gives OFF when no PUBSUB_CONNECTION state has been recorded yet.
	 */
	private DeviceStateValue getPubSubConnState2() {
		log.debug("getPubSubConnState()");

		PropertyValue connectionState = connectionStates.get("PUBSUB_CONNECTION");

		if (connectionState == null) {
			log.debug("getPubSubConnState() end: connection = null");
			return DeviceStateValue.OFF;
		}
		else {
			log.debug("getPubSubConnState() end: connection = " + connectionState.toString());
			return connectionState.asEnumStatus();
		}
	}

	// true while connected but the handshake has not yet established a session
	private boolean hasActiveSession() {
		synchronized (lock) {
			return isConnected && !hasSession;
		}
	}

	/**
	 * Turns pushed pairs into one map; if a key repeats, its later entry wins.
	 */
	private class ValuesListener implements EntryCallback {
		@Override
		public void onEntries(List<Pair<String, PropertyValue>> entries) {
			var newStates = new ConcurrentHashMap<String, PropertyValue>();
			for (var entry : entries) {
				newStates.put(entry.getFirst(), entry.getSecond());
			}

			updateConnections(newStates);
		}
	}

	/**
	 * Dispatches each pushed batch as one event to the notification listeners.
	 */
	private class NotificationListener implements ItemCallback {
		@Override
		public void onItems(List<Notification> items)
		{
			notificationsBus.dispatch(new NotificationEvent(items));
		}
	}

	/**
	 * Each fetch helper completes the collectAll job callback it is given; StatesCallback and
	 * SettingsCallback pass success results through unchanged.
	 */
	private void fetchAllDeviceValues(Callback callback) {
		Log.d("Motorhome", "calling getAllDeviceValues on the current API");
		apiClient.getAllValues(new StatesCallback(this, callback, callback));
	}

	private void fetchMachConfig(Callback callback) {
		Log.d("Motorhome", "calling getMachConfig on the current API");
		apiClient.getMachConfiguration(new SettingsCallback(this, callback, callback));
	}

	/**
	 * UserSettingsCallback parses the response into config before completing the job.
	 */
	private void fetchUserSettings(Callback callback) {
		requestUserSettings(new UserSettingsCallback(this, callback));
	}

	/**
	 * Produces the log prefix, e.g. "[protocol: NULL, shouldBeConnected: false, isConnected:
	 * false, hasSession: false, idDestroyed: false] ".
	 */
	private String describeState() {
		var currentProtocol = getProtocol();
		return "[protocol: " + (currentProtocol != null ? currentProtocol.toString() : "NULL") + ", " +
				"shouldBeConnected: " + shouldBeConnected + ", " +
				"isConnected: " + isConnected + ", " +
				"hasSession: " + hasSession + ", " +
				"idDestroyed: " + destroyed + "] ";
	}

  /**
   * Timer target; performHandshake checks the flags again, so a retry that fires after a
   * disconnect does nothing.
   */
  private void retryHandshake() {
		log.debug("Executing http retry task");
		performHandshake();
	}

	/**
	 * Handles a link change. It ignores repeats and events while the connection is unwanted or
	 * destroyed, and it resets hasSession and config so stale configuration is not served. It
	 * publishes PUBSUB_CONNECTION only when that state changed and always refreshes
	 * MACH_CONNECTION from the client. On connect it cancels any pending retry and starts the
	 * handshake at once.
	 */
	private class ConnectionListener implements ErrorHandler {
		@Override
		public void onError2(Throwable error, boolean connected) {
			Log.d("Motorhome", "Received connection change event in Motorhome: " + connected);
			synchronized (lock) {
				// Checked first, so an event equal to the current state is dropped even before the
				// connection is wanted.
				if (isConnected == connected) {
					return;
				}

				if (!shouldBeConnected || destroyed) {
					return;
				}
				isConnected = connected;
				hasSession = false;
				config.reset();
			}

			if (log.isWarnEnabled()) {
				log.errorArgs("onConnectionChanged(): " + connected);
			}

			var newStates = new ConcurrentHashMap<String, PropertyValue>();

			DeviceStateValue pubSubState = connected ? DeviceStateValue.ON : DeviceStateValue.OFF;
			// With an error, FAILED wins over ON or OFF even when connected is true.
			if (error != null) {
				// an error marks the pub/sub connection as failed
				pubSubState = DeviceStateValue.FAILED;
			}

			PropertyValue currentPubSubState =
					connectionStates.get("PUBSUB_CONNECTION");
			// For example, a stored FAILED followed by a clean connect gives ON, which differs, so
			// ON is published; a repeated OFF is not.
			if (currentPubSubState == null ||
					!pubSubState.equals(currentPubSubState.asEnumStatus())) {
				newStates.put("PUBSUB_CONNECTION", new PropertyValue(pubSubState));
			}

			// Update Mach connections immediately
			newStates.put("MACH_CONNECTION", new PropertyValue(getMachConnState()));

			updateConnections(newStates);

			if (connected) {
				retryTimer.cancel();
				performHandshake();
			}

			log.debug("onConnectionChanged() end");
		}
	}

	private void requestUserSettings(Callback<JSONObject> callback)
	{

		apiClient.getMachUserSettings(callback);
	}
					
	public void addDismissListener(DismissListener listener)
	{
		dismissBus.addListener(listener);
	}

	/**
	 * Changes only the local cache; updateSetting calls this after the device accepts a change.
	 */
	public void storeValue(String name, String value) {
		synchronized (lock) {
			config.putSetting(name, value);
		}
	}

  public void addNotificationsListener(NotificationsListener listener)
	{
		notificationsBus.addListener(listener);
	}

	/**
	 * Listeners receive only the given states, not the whole merged map.
	 */
	public void updateConnections(ConcurrentHashMap<String, PropertyValue> states) {
		connectionStates.putAll(states);
		notifyStateListeners(null, states);
	}

	public void addStateListener(StateListener listener) {
		synchronized (stateListeners) {
			stateListeners.add(listener);
		}
	}

	public interface DismissListener extends Listener<NotificationDismissedEvent> {
	}

	public interface StateListener {
		/**
		 * Called when machine states change or an error occurs. Can be called multiple times.
		 * @param badState the error in retrieving states. May be null if not applicable.
		 * @param values the new machine states.
		 */
		void onStateChanged(Throwable badState, Map<String, PropertyValue> values);
	}

	public interface NotificationsListener extends Listener<NotificationEvent> {
	}

	/**
	 * Sends {"method":"changeReleaseType","params":{"releaseType":...}}; if building the JSON
	 * throws, only a warning is logged and callback is not called.
	 */
	public void changeReleaseType(ReleaseChannel releaseType, Callback<JSONObject> callback) {
		log.errorArgs("Sending request to change release type to {}", releaseType);
		try {
			JSONObject params = new JSONObject();
			params.put("releaseType", releaseType);

			JSONObject cmd = new JSONObject();
			cmd.put("method", "changeReleaseType");
			cmd.put("params", params);
			apiClient.sendSystemRequest(cmd, callback);
		}
		catch (JSONException e) {
			// TBD: Error handling
			log.warn("Error sending request for changing release type to {}", releaseType);
		}
	}

	/**
	 * Returns (false, message) while the configuration is still being retrieved,
	 * otherwise (true, null) if the pub/sub connection is on and (false, null) if not.
	 */
	public Pair<Boolean, String> checkConfigurationStatus(Context ctx, RegisteredDevice device) {
		// The pending-session check comes first, so the "retrieving configuration" message is
		// returned even when pub/sub is ON.
		if (hasActiveSession()) {
			return new Pair<>(false, ctx.getString(R.string.retrieving_configuration,
						UiMessages.getDeviceName(ctx, device)));
		}
		DeviceStateValue connState = getPubSubConnState2();
		log.debug("PubSub cached conn state: " + connState.toString());
		return new Pair<>(connState == DeviceStateValue.ON, null);
	}

	public void countNotifications(Callback<Integer> callback)
	{
		log.debug("counting all notifications");

		apiClient.countNotifications(callback);
	}

	/**
	 * Returns early only if already destroyed and the client is disconnected; otherwise it tears
	 * down again. The flags are cleared first so in-flight handshake results and link events are
	 * dropped. destroyed is set last, after the client has been disconnected and released.
	 */
	public void destroy2() {
		log.debug("destroy() called in Motorhome");

		synchronized (lock) {
			if (destroyed && !apiClient.isConnected()) {
				return;
			}
			shouldBeConnected = false;
			isConnected = false;
			hasSession = false;
		}

		synchronized (stateListeners) {
			stateListeners.clear();
		}
		synchronized (lock) {
			configListeners.clear();
		}

		retryTimer.cancel();
		apiClient.removeErrorHandler(connectionListener);
		apiClient.disconnect();
		apiClient.release();
		synchronized (lock) {
			destroyed = true;
		}
	}

	public void dismissNotifications(Collection<Long> ids, Callback<JSONObject> callback)
	{
		log.debug("dismissing notifications");
		// Only success is overridden: it dispatches one dismiss event with a null payload, then
		// passes the result to the caller.
		apiClient.dismissNotifications(ids, new ForwardingCallback<JSONObject>(callback) {
			@Override
			public void onSuccess(JSONObject result)
			{
				dismissBus.dispatch(new NotificationDismissedEvent(null));
				callback.onSuccess(result);
			}
		});
	}

	/**
	 * Sends {"method":"sampleDevices","params":{"deviceIds":[...]}}; a JSON error is only logged
	 * and callback is not called.
	 */
	public void sampleDevices(JSONArray devices, Callback<JSONObject> callback) {
		log.errorArgs("Sending request to execute device sample for {} devices.", devices.length());
		try {
			JSONObject params = new JSONObject();
			params.put("deviceIds", devices);

			JSONObject cmd = new JSONObject();
			cmd.put("method", "sampleDevices");
			cmd.put("params", params);
			apiClient.sendSystemRequest(cmd, callback);
		}
		catch (JSONException e) {
			// TBD: Error handling
			log.error("Error sending request to execute device sample.", e);
		}
	}

	/**
	 * Falls back to the localized default title when the configuration has no "auxName".
	 */
	public String getAuxName(Context context) {
		String auxName;
	    synchronized (lock) {
	      auxName = config.getSetting("auxName");
	    }

		return (auxName != null) ? auxName : context.getString(R.string.card_aux_title);
	}

	public void fetchChart(String chart, Callback<List<Pair<Long, Double>>> callback)
	{
		log.errorArgs("fetching chart for: " + chart);
		apiClient.getChart(chart, callback);
	}

	public ConnectionInfo.ConnectionState getMachConnState() {
		return apiClient.getConnectionStatus();
	}

	public Transport.ConnectionType getProtocol() {
		return apiClient != null ? apiClient.getConnectionType() : null;
	}

	/**
	 * Answers from the cached configuration as {"name":..., "value":...}, or null when the setting
	 * is not cached.
	 */
	public JSONObject getSettingJson(String name) {
		String value;
		synchronized (lock) {
			value = config.getSetting(name);
		}
		if (value != null) {
			try {
				JSONObject result = new JSONObject();
				result.put("name", name);
				result.put("value", value);
				return result;
			} catch (JSONException e) {
				return null;
			}
		}
		else {
			return null;
		}
	}

	public ConnectionInfo getApiClient() {
		return apiClient;
	}

	/**
	 * Returns the live shared instance, not a copy; each handshake reloads this same object.
	 */
	public MachineData getConfig() {
		synchronized (lock) {
			return config;
		}
	}

	public MachRepository getDatabase() {
		return database;
	}

	public void fetchNotification(long id, Callback<JSONObject> callback) {
		apiClient.getMachInfo(id, callback);
	}

	public void fetchLastNotifications(int num, Callback<List<Notification>> callback) {
		log.errorArgs("fetching last " + num + " notifications");
		apiClient.getNotifications(0L, num, new ForwardingCallback<>(callback) {
			@Override
			public void onSuccess(List<Notification> result)
			{
				callback.onSuccess(result);
			}
		});
	}

	/**
	 * Returns the live map, so callers see later updates as they happen.
	 */
	public Map<String, PropertyValue> getState2() {
		log.debug("getState();");

		if (connectionStates == null) {
			log.info("getState not initialized yet - consider not using it here");
		}
		return connectionStates;
	}

	public void fetchStatistics(String name, boolean aggregate, Callback<DoubleMapLookup> callback) {
		log.errorArgs("fetching statistics for: " + name);

		apiClient.getDeviceStatistics(name, aggregate, callback);
	}

	/**
	 * A cache hit calls callback.onSuccess straight away on the caller's thread; a miss goes to
	 * the device, and that result is not stored in the cache here.
	 */
	public void fetchSettings(String name, Callback<JSONObject> callback) {
		log.errorArgs("fetching settings for: " + name);

		JSONObject cachedSetting = getSettingJson(name);
		if (cachedSetting != null) {
			callback.onSuccess(cachedSetting);
		}
		else {
			apiClient.getSettings(name, callback);
		}
	}
					
	public String getWifiSsid() {
		synchronized (lock) {
			String result = config.getSetting("wifiSsid");
			return result;
		}
	}
					
	public void attachActivity(MainActivity activity) {
		apiClient.attachActivity(activity);
	}

	public void removeConfigListener(ConfigListener listener) {
		synchronized (lock) {
			configListeners.remove(listener);
		}
	}

	public void removeDismissListener(DismissListener listener)
	{
		dismissBus.removeListener(listener);
	}

	public void removeNotificationsListener(NotificationsListener listener)	{
		notificationsBus.removeListener(listener);
	}

  public void registerEventListener(Listener<LoadingMessage> listener) {
		apiClient.addLoadingListener(listener);
	}
					
	public void removeStateListener(StateListener listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}
					
	public void fetchAllNotifications(Callback<JSONObject> callback) {
		apiClient.reboot(callback);
	}

	/**
	 * Exceptions thrown while choosing or starting a handler reach callback.onError instead of the
	 * caller. The POI handler ignores method and reads its own "method" and "params" from the
	 * params object.
	 */
	public void handleCustomRequest(String method, JSONObject params, Callback<JSONObject> callback) {
		try {
			RequestHandler handler = handlers.get(method);
			if (handler == null) {
				handler = defaultHandler;
			}

			handler.handle(method, params, callback);
		}
		catch (Throwable ex) {
			callback.onError(ex);
		}
	}

	public void sendRequest(JSONObject request, Callback<JSONObject> callback) {
		apiClient.sendRequest(request, callback);
	}

	public void sendCustomRequest(JSONObject req, Callback<JSONObject> callback) {
		log.errorArgs("sending custom request to device with payload " + req);
		apiClient.sendCustomDeviceRequest(req, callback);
	}

	public void executeRequest(JSONObject request, Callback<JSONObject> callback) {
		apiClient.postMessage(request, callback);
	}

	/**
	 * Sends a one-entry map; it succeeds only if the returned map holds true for name. For
	 * example, {name:false} throws SetValueFailedException, and a missing key makes the unboxing
	 * throw; both go to onError.
	 */
	public void setValue(final String name, final PropertyValue value, final Callback<Void> callback) {
		log.errorArgs("setting value " + name + " to " + value.toString());
		Map<String, PropertyValue> values = new HashMap<>();
		values.put(name, value);

		apiClient.setValues(values, new Callback<Map<String, Boolean>>() {
			@Override
			public void onSuccess(Map<String, Boolean> rets) {
				try {
					boolean ret = rets.get(name);
					if (!ret) {
						throw new SetValueFailedException(name, value);
					}
					if (callback != null) {
						callback.onSuccess(null);
					}
					else {
						log.errorArgs("sendValue called without given callback");
					}
				} catch (Throwable ex) {
					this.onError(ex);
				}
			}

			@Override
			public void onError(Throwable e) {
				// TBD: handle invalid return JSON error
				if (callback != null) {
					callback.onError(e);
				}
				else if (!(e instanceof SetValueFailedException)) {
					log.error("sendValue called without callback, and error happened!: ", e);
				}
			}
		});
	}
					
	/**
	 * Sends {"value": value}; the local cache is updated only after the device reports success.
	 */
	public void updateSetting(String name, String value, Callback<JSONObject> callback) {
		try {
			JSONObject json = new JSONObject();
			json.put("value", value);

			apiClient.setSettings(name, json, new ForwardingCallback<>(callback) {
				@Override
				public void onSuccess(JSONObject result) {
					storeValue(name, value);
					callback.onSuccess(result);
				}
			});
		} catch (JSONException ex) {
			callback.onError(ex);
		}
	}

	/**
	 * valueId is optional; the result is only logged and never reported to a caller.
	 */
	public void setSamplingInterval(String deviceId, String valueId, long interval) {
		log.errorArgs("Sending request for modifying sampling interval for device ID " + deviceId + " to " + interval);
		try {
			JSONObject params = new JSONObject();
			params.put("deviceId", deviceId);
			params.put("interval", interval);
			if(valueId != null){
				params.put("valueId", valueId);
			}

			JSONObject cmd = new JSONObject();
			cmd.put("method", "setSamplingInterval");
			cmd.put("params", params);
			apiClient.sendSystemRequest(cmd, new Callback<>() {
				@Override
				public void onSuccess(JSONObject result) {
					Log.d("Motorhome", "Sampling interval for " + deviceId + " successfully set to " + interval + " ms.");
				}

				@Override
				public void onError(Throwable error) {
					Log.e("Motorhome", "Error setting sampling interval for " + deviceId + " to " + interval + " ms. Error message:" + error.getMessage());
				}
			});
		}
		catch (JSONException e) {
			// TBD: Error handling
			log.warn("Error sending polling interval change to device {}", deviceId);
		}
	}

	public void executeSystemSetting(String name, JSONObject data, Callback<JSONObject> callback) {
		log.errorArgs("execute system setting for: " + name);

		apiClient.setSettings(name, data, callback);
	}
					
	public void unregisterEventListener(Listener<LoadingMessage> listener) {
		apiClient.removeLoadingListener(listener);
	}

	public void addConfigListener(ConfigListener listener) {
		synchronized (lock) {
			configListeners.add(listener);
		}
	}
					
	public interface ConfigListener {
		void onConfigChanged(MachineData machineData);
	}

	/**
	 * The first call after construction registers the connection listener and replays the client's
	 * current link state, so an already connected client starts the handshake. Later calls only
	 * ask the client to connect again.
	 */
	public void tryConnect2() {
		log.errorArgs("tryConnect()");
		boolean alreadyConnected = true;
		synchronized (lock) {
			if (!shouldBeConnected) {
				alreadyConnected = false;
			}
			shouldBeConnected = true;
		}

		if (!alreadyConnected) {
			// register the connection listener and report the current connection state
			apiClient.addErrorHandler(connectionListener);
			// If the client is disconnected, this equals the initial isConnected=false and is
			// ignored, so no state is published yet.
			connectionListener.onError2(null, apiClient.isConnected());
		}

		apiClient.tryConnect();
	}

	private interface RequestHandler {
		void handle(String method, JSONObject params, Callback<JSONObject> callback);
	}

	private class DefaultRequestHandler implements RequestHandler {
		@Override
		public void handle(String method, JSONObject params, Callback<JSONObject> callback) {
			apiClient.sendAppRequest(method, params, callback);
		}
	}

	/**
	 * Answers POI requests from the local database on its own bounded executor, so callbacks run
	 * on that executor's threads; every failure reaches callback.onError through dispatchMethod.
	 */
	private class PoiRequestHandler implements RequestHandler {
		private BoundedExecutor executor = new BoundedExecutor(30L, 20);

		/**
		 * Returns {"lastTimestamp": stored version}, or 0 when no version has been stored.
		 */
		private JSONObject buildLastUpdateResponse() {
			final var lastUpdate = database.getVersion();
			final JSONObject result = new JSONObject();
			try {
				if (lastUpdate == null) {
					Log.d("Motorhome", "POI were never updated before! MAX timestamp from last_update is NULL!");
					result.put("lastTimestamp", 0);
				}
				else {
					result.put("lastTimestamp", lastUpdate);
				}
			} catch (JSONException e) {
				Log.e("Motorhome", "Error constructing JSONObject in Motorhome!", e);
			}
			return result;
		}

		/**
		 * Expects req.params with latitude, longitude, limit, source and boolean maps resources
		 * and type. A missing or mistyped field throws, and the exception is wrapped and reported
		 * by dispatchMethod.
		 */
		private JSONObject handleGetPoisInRadius(JSONObject req) {
			try {
				// TBD: replace with exceptions-catching version
				JSONObject params = req.getJSONObject("params");
				// Extract latitude, longitude and page size
				double latitude = params.getDouble("latitude");
				double longitude = params.getDouble("longitude");
				int pageSize = params.getInt("limit");

				// Extract boolean filters
				int sourceFlag = params.getInt("source");
				Map<String, Boolean> resources = new HashMap<>();
				JSONObject resourcesObject = params.getJSONObject("resources");
				for (var key = resourcesObject.keys(); key.hasNext(); ) {
					String s = key.next();
					resources.put(s, resourcesObject.getBoolean(s));
				}
				Map<String, Boolean> type = new HashMap<>();
				JSONObject typeObject = params.getJSONObject("type");
				for (var key = typeObject.keys(); key.hasNext(); ) {
					String s = key.next();
					type.put(s, typeObject.getBoolean(s));
				}

				// Return poi nearby
				return toPoiJson(database.searchNearby(latitude, longitude, pageSize, resources, sourceFlag, type));
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Same filters as the radius search, but bounded by the SW and NE corners instead of a
		 * center and limit.
		 */
		private JSONObject handleGetPoisInRange(JSONObject req) {
			try {
				// Extract parameters from JSON object
				JSONObject params = req.getJSONObject("params");
				double latitudeSW = params.getDouble("latitudeSW");
				double longitudeSW = params.getDouble("longitudeSW");
				double latitudeNE = params.getDouble("latitudeNE");
				double longitudeNE = params.getDouble("longitudeNE");

				// Extract boolean filters
				int sourceFlag = params.getInt("source");
				Map<String, Boolean> resources = new HashMap<>();
				JSONObject resourcesObject = params.getJSONObject("resources");
				for (var key = resourcesObject.keys(); key.hasNext(); ) {
					String s = key.next();
					resources.put(s, resourcesObject.getBoolean(s));
				}
				Map<String, Boolean> type = new HashMap<>();
				JSONObject typeObject = params.getJSONObject("type");
				for (var key = typeObject.keys(); key.hasNext(); ) {
					String s = key.next();
					type.put(s, typeObject.getBoolean(s));
				}

				// Return a list of poi within range.
				return toPoiJson(database.searchWithinBounds(latitudeSW, longitudeSW, latitudeNE, longitudeNE, resources, sourceFlag, type));
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * "getCampInfo", "getPoi" and unknown names throw IllegalArgumentException, which the
		 * catch turns into callback.onError. "updatePOI" saves a version from the request and
		 * answers with the last index.
		 */
		private void dispatchMethod(JSONObject req, Callback callback) {
			try {
				// TBD: replace with string constants
				String method = req.getString("method");
				switch (method) {
                    case "getCampInfo":
                        throw new IllegalArgumentException("Method getCampInfo not supported!");
                    case "lastUpdate":
                        callback.onSuccess(buildLastUpdateResponse());
                        break;
					case "getPOIsInRadius":
						callback.onSuccess(handleGetPoisInRadius(req));
						break;
					case "getPoi":
						throw new IllegalArgumentException("Method getPoi not supported!");
					case "updatePOI":
						callback.onSuccess(handleGetLastIndex(req));
						break;
					case "getPOIsInRange":
						callback.onSuccess(handleGetPoisInRange(req));
						break;
					default:
						throw new IllegalArgumentException("Invalid method: " + method);
				}
			} catch (Throwable ex) {
				callback.onError(ex);
			}
		}

		/**
		 * Passes the whole request to saveVersionFromJson and answers {"lastIndex": value}, or 0
		 * when it returns null.
		 */
		private JSONObject handleGetLastIndex(JSONObject req) {
			final var lastIndex = database.saveVersionFromJson(req);
			final JSONObject result = new JSONObject();
			try {
				if (lastIndex == null) {
					Log.d("Motorhome", "POI were never updated before! MAX ID from Camps_ALL is NULL!");
					result.put("lastIndex", 0);
				}
				else {
					result.put("lastIndex", lastIndex);
				}
			} catch (JSONException e) {
				Log.e("Motorhome", "Error constructing JSON object in Motorhome!", e);
			}
			return result;
		}

		/**
		 * Wraps the list as {"pois":[...]} in list order; an empty list gives an empty array.
		 */
		private JSONObject toPoiJson(List<PlaceExporter> pois) {
			try {
				var poiArray = new JSONArray();
				for (var poi : pois) {
					poiArray.put(poi.toJson());
				}

				var result = new JSONObject();
				result.put("pois", poiArray);
				return result;
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public void handle(String method, JSONObject params, Callback<JSONObject> callback) {
		    // The method argument is not used; dispatchMethod takes the method from the params
		    // JSON.
		    executor.execute(() -> dispatchMethod(params, callback));
		}
	}
}
