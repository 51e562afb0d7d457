/*
 * Connects to a machine over Wi-Fi: incoming messages arrive through an MQTT subscription to
 * "MACH/" plus the machine id, and outgoing data is posted over HTTP to the configured topic.
 * start2 builds the client when needed, connects, and arms a 15-second timer that abandons an
 * unfinished attempt. The connecting flag keeps attempts from overlapping. Every listener is
 * wrapped in CredentialSyncHandler, which treats onError with isManaged true as "link up", pushes
 * stored credentials first and only then reports success upward.
 */
package app.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.callback2.Callback;
import app.device3.ByteEventListener;
import app.device3.Transport;
import app.messages.LoadingMessage;

import connection.ConnectionInfo;

import events.EventDispatcher;
import events.Listener;

import app.net.HttpClient;

import logging2.LogcatLoggerFactory;

import mach.storage.MachCredentialsStorage;

import analytics.AppConstants;

import java.util.Collections;
import java.util.List;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

import misarex.com.machremote.R;

import task.scheduler.AsyncTasks;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

public class WifiCommunicator implements MqttCallbackExtended,
		IMqttActionListener, Transport {

	private static final String TAG = "WifiCommuniator";

	final String deviceId;
	private final String machId;
	/**
	 * Target of every HTTP post made by send; it is separate from the MQTT subscription topic.
	 */
	private final String topic;
	/**
	 * Broker address used whenever start2 builds a new client.
	 */
	private final String serverUri;
	private final HttpClient httpClient;

	private final Object lock = new Object();

	private final Context context;
	private final Scheduler scheduler;
	private final ConnectivityManager connectivityManager;
	/**
	 * Set after a connect call is accepted. It is cleared by connect success or failure,
	 * connectComplete, subscription failure and disconnect, and start2 refuses a second attempt
	 * while it is set.
	 */
	private final AtomicBoolean connecting = new AtomicBoolean(false);

	final MachCredentialsStorage credentialStore;

	/**
	 * Guarded by lock. It is null until start2 builds one and again after disconnect, so the next
	 * start2 builds a fresh client with a new id.
	 */
	private MqttAsyncClient mqttClient;
	private ByteEventListener messageHandler;

	/**
	 * Counts consecutive failed posts across all send calls; any success resets it.
	 */
	private final AtomicInteger failureCount = new AtomicInteger(0);

	private final EventDispatcher<LoadingMessage, Listener<LoadingMessage>> dispatcher;

	/*
		This handler sends the MACH credentials stored locally
		to the MACH once a connection is established.
	 */
	static class CredentialSyncHandler implements ByteEventListener {

		final WifiCommunicator wifi;
		final ByteEventListener callback;

		CredentialSyncHandler(WifiCommunicator wifi, ByteEventListener callback) {
			this.wifi = wifi;
			this.callback = callback;
		}

		/**
		 * Looks up credentials stored for this machine id. With none it succeeds at once with
		 * true; otherwise it posts them as a PUT_CREDENTIALS message with a null timeout and lets
		 * SetCredentialsCallback settle the result.
		 */
		private void sendStoredCredentials(Callback<Boolean> callback) {
			Log.d(TAG, "Checking if MACH credentials are stored in the local database.");

			JSONObject credentials = wifi.credentialStore.getCredentials(wifi.machId);
			if (credentials != null) {
				byte[] data = AppConstants.encodeJson(AppConstants.MessageType.PUT_CREDENTIALS, credentials);

				/*
					On success the stored credentials are removed,
					on failure they are kept.
				 */
				wifi.send(data, null, new SetCredentialsCallback(this, callback));

			} else {
				callback.onSuccess(true);
			}
		}


		/**
		 * Turns the post's outcome into the Boolean result. The reply bytes are not inspected, so
		 * any successful post counts.
		 */
		static class SetCredentialsCallback implements Callback<byte[]> {

			final CredentialSyncHandler handler;
			final Callback callback;

			SetCredentialsCallback(CredentialSyncHandler handler, Callback callback) {
				this.handler = handler;
				this.callback = callback;
			}

			@Override
			public void onSuccess(byte[] reply) {
				// delete the stored credentials
				handler.wifi.credentialStore.deleteCredentials(handler.wifi.machId);
				callback.onSuccess(true);
			}

			@Override
			public void onError(Throwable e) {
				Log.e(TAG, "Error storing MACH credentials on MACH.", e);
				callback.onError(e);
			}
		}

		/**
		 * Receives the credential job results, and only the last one decides. True announces
		 * success, cancels the connect timer and tells the caller onError(null, true); false goes
		 * through onError.
		 */
		static class SyncResultCallback implements Callback<List<Boolean>> {

			final CredentialSyncHandler handler;

			SyncResultCallback(CredentialSyncHandler handler) {
				this.handler = handler;
			}

			@Override
			public void onSuccess(List<Boolean> objects) {
				// successful MACHEND connection
				if (objects.get(objects.size() - 1)) {
					handler.wifi.notifyMessage(R.string.comm_msg_wifi_connect_success);

					if (handler.wifi.connectTimeout != null) {
						handler.wifi.connectTimeout.cancel();
					}

					// upcall
					handler.callback.onError(null, true);

				// we expect all messages to succeed on a valid connection
				} else {
					handler.wifi.notifyMessage(R.string.comm_msg_wifi_connect_failure);
					onError(new Throwable("Error exchanging synchronization messages with MACH."));
				}
			}

			/**
			 * A failed sync ends the connection and tells the caller false.
			 */
			@Override
			public void onError(Throwable e) {
				handler.wifi.disconnect();
				handler.callback.onError(e, false);
			}
		}

		/**
		 * isManaged true is taken as the link being up, and the credential push runs before the
		 * caller hears anything. False drops the connection and passes the error up.
		 */
		@Override
		public void onError(Throwable e, boolean isManaged) {

			if (isManaged) {
				// A one-job list whose results collectInOrder hands to SyncResultCallback.
				List<AsyncTasks.AsyncJob<Boolean>> jobs = Collections.singletonList(this::sendStoredCredentials);
				AsyncTasks.collectInOrder(jobs, new SyncResultCallback(this));

			} else {
				wifi.disconnect();
				callback.onError(e, false);
			}
		}

		/**
		 * Data messages pass through unchanged.
		 */
		@Override
		public void onEvent(String topic, byte[] msg) {
			callback.onEvent(topic, msg);
		}
	}


	/**
	 * Used by start2 and the sync callbacks to tell observers about connection progress.
	 */
	final void notifyMessage(int message) {
		LoadingMessage msg = new LoadingMessage(message);
		dispatcher.dispatch(msg);
	}

	/**
	 * Any failure while gathering system services is rethrown unchecked.
	 */
	public WifiCommunicator(Context context, String deviceId, String machId, String topic,
							String serverUri, HttpClient httpClient, Scheduler scheduler) {
		try {
			this.context = context;
			this.deviceId = deviceId;
			this.machId = machId;
			this.topic = topic;
			this.serverUri = serverUri;
			this.httpClient = httpClient;
			this.scheduler = scheduler;
			this.connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			this.credentialStore = new MachCredentialsStorage(context);
			this.dispatcher = new EventDispatcher<>(new LogcatLoggerFactory());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}



	/**
	 * Asks the system for the active network; having none counts as disconnected.
	 */
	private boolean isNetworkConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * Tears the client down and clears connecting. If that throws, the client is dropped and
	 * false is returned, so the next start2 builds a new client.
	 */
	@Override
	public boolean disconnect() {
		Log.d(TAG, "Disconnect called in WifiCommunicator.");

		synchronized (lock) {
			this.connecting.set(false);
			try {
				if (mqttClient != null) {
					try {
						mqttClient.disconnect();
					} finally {
						// Runs even if disconnect throws, so the client's resources are released
						// either way.
						mqttClient.close(true);
					}
					this.mqttClient = null;
				}

			} catch (Throwable e) {
				Log.e(TAG, "Failed to close WifiCommunicator! Error: " + e.getMessage());
				// whatever happened here, get rid of the client
				this.mqttClient = null;
				return false;
			}
		}

		return true;
	}


	/**
	 * Needs both a connected MQTT client and an active network, so a broker session on a dropped
	 * network reads as unavailable.
	 */
	@Override
	public boolean isAvailable() {
		synchronized (lock) {
			boolean isMQTTConnected = mqttClient != null ? mqttClient.isConnected() : false;
			return isMQTTConnected && isNetworkConnected();
		}
	}

	@Override
	public void addObserver(Listener<LoadingMessage> observer) {
		this.dispatcher.addListener(observer);
	}

	@Override
	public void removeObserver(Listener<LoadingMessage> observer) {
		this.dispatcher.removeListener(observer);
	}

	@Override
	public ConnectionType getType() {
		return ConnectionType.WIFI;
	}


	/**
	 * Runs from the 15-second timer. A still-pending attempt is abandoned through disconnect,
	 * which clears connecting so a later start2 can try again; a finished attempt is left alone.
	 */
	private void retryConnect() {
		// not cancelled and the client is still not connected
		if (connecting.get() && !isAvailable()) {
			disconnect();
		}
	}

	/**
	 * The pending timer from the last start2. A new start2 cancels it, and so does a successful
	 * credential sync.
	 */
	Cancellable connectTimeout = null;

	private IMqttActionListener connectCallback
			= new IMqttActionListener() {

		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			connecting.set(false);
			Log.i(TAG, "MQTT connection successful.");

			// Messages published while offline are held in memory, up to 100, and not persisted.
			// With deleteOldestMessages false, a full buffer refuses new messages instead of
			// dropping old ones.
			DisconnectedBufferOptions options = new DisconnectedBufferOptions();
			options.setBufferEnabled(true);
			options.setBufferSize(100);
			options.setPersistBuffer(false);
			options.setDeleteOldestMessages(false);

			synchronized (lock) {
				if (mqttClient != null) {
					mqttClient.setBufferOpts(options);
					try {
						String subTopic = "MACH/" + machId;
						// The handler is told with the current availability before subscribing;
						// CredentialSyncHandler starts its credential push when that is true.
						if (messageHandler != null) {
							messageHandler.onError(null, isAvailable());
						}
						// WifiCommunicator.this receives the subscription result through onSuccess
						// and onFailure below.
						mqttClient.subscribe(subTopic, 0, null, WifiCommunicator.this);

					} catch (MqttException e) {
						Log.e(TAG, "Error subscribing MQTT to topic: " + e.getMessage());
					}
				}
			}
		}

		// Clears connecting so the next start2 may try again, then passes the error with the
		// current availability.
		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
			Log.e(TAG, "MQTT connection failed.", throwable);
			connecting.set(false);
			if (messageHandler != null) {
				messageHandler.onError(throwable, isAvailable());
			}
		}
	};

	/**
	 * Returns early while an attempt is running or the link is already available.
	 */
	@Override
	public void start2() {
		Log.i(TAG, "tryConnect() called in WifiCommunicator.");

		synchronized (lock) {
			if (connecting.get()) {
				Log.i(TAG, "Establishing MQTT connection already in progress.");
				return;

			} else if (isAvailable()) {
				Log.i(TAG, "MQTT already connected.");
				return;
			}

			// Observers hear that connecting has started before the client is touched.
			notifyMessage(R.string.comm_msg_wifi_connect_start);
			MqttConnectOptions opts = new MqttConnectOptions();
			// The broker keeps the session across reconnects; the connection timeout is in
			// seconds.
			opts.setCleanSession(false);
			opts.setConnectionTimeout(10);

			if (connectTimeout != null) {
				connectTimeout.cancel();
			}

			// The thread already holds this lock, so re-entering it is allowed.
			synchronized (lock) {
				try {
					if (mqttClient == null) {
						// Each new client gets an id based on the current time in milliseconds.
						String clientId = "MH-" + System.currentTimeMillis();
						mqttClient = new MqttAsyncClient(this.serverUri, clientId, (MqttClientPersistence) null);
						mqttClient.setCallback(this);
					}

					// connecting is raised only once the connect call is accepted. If the call
					// throws, disconnect drops the client and the flag stays false.
					mqttClient.connect(opts, null, connectCallback);
					connecting.set(true);

				} catch (Throwable t) {
					Log.e(TAG, "Error executing connect via WiFi. Error: " + t.getMessage());
					disconnect();
				}
			}

			// Scheduled even when the connect call failed; retryConnect then finds connecting
			// false and does nothing.
			connectTimeout = scheduler.schedule(
					WifiCommunicator.this::retryConnect,
					15000 // 15 seconds
			);
		}
	}

	/**
	 * Reports connected only when a BSSID is present and the SSID is non-empty. Without Wi-Fi info
	 * the state is not connected with an empty name.
	 */
	@Override
	public ConnectionInfo.ConnectionState getState() {
		// get wifi info
		WifiManager wifiMgr = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = wifiMgr != null ? wifiMgr.getConnectionInfo() : null;
		String SSID;

		if (info != null && info.getBSSID() != null) {
			SSID = info.getSSID();
		} else {
			SSID = "";
		}

		boolean conn = SSID != null && !SSID.isEmpty();
		return new ConnectionInfo.ConnectionState(conn, SSID);
	}

	@Override
	public void connectionLost(Throwable cause) {
		Log.w(TAG, "MQTT connection lost: " + cause.getMessage());
		if (messageHandler == null) {
			Log.e(TAG, "No message handlers attached");
			return;
		}
		// The availability passed here decides the outcome: CredentialSyncHandler disconnects on
		// false and starts a credential sync on true.
		messageHandler.onError(cause, isAvailable());
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		if (messageHandler == null) {
			Log.e(TAG, "No message handlers attached");
			return;
		}

		// Handler exceptions are logged here and not returned to the MQTT client.
		try {
			byte[] event = message.getPayload();
			Log.d(TAG, "MQTT Message arrived");
			messageHandler.onEvent(topic, event);

		} catch (Throwable e) {
			Log.e(TAG, "Exception while parsing MQTT message!", e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		Log.d(TAG, "MQTT Message delivery complete.");
	}

	/**
	 * Result of the subscribe call made in connectCallback.
	 */
	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		Log.i(TAG, "MQTT topic subscription successful.");
	}



	/**
	 * Also clears connecting, alongside connectCallback.
	 */
	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		Log.i(TAG, "MQTT topic subscription success.");
		this.connecting.set(false);
	}

	/**
	 * A failed subscription is reported as unavailable, which makes CredentialSyncHandler
	 * disconnect.
	 */
	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
		Log.w(TAG, "MQTT topic subscription failure.", throwable);
		this.connecting.set(false);
		// upcall
		if (messageHandler != null) {
			messageHandler.onError(null, false);
		}
	}

	@Override
	public void send(byte[] event, Long timeout, Callback<byte[]> responseHandler) {
		/*
			Consecutive failures are counted and the counter is reset
			to 0 on each success. When the counter reaches MAX_FAILURES,
			the message handler is notified with an error and the
			counter starts over.
		 */
		httpClient.post(topic, event, timeout, new Callback<byte[]>() {
			@Override
			public void onSuccess(byte[] data) {
				// The caller's handler runs before the counter changes. Nine failures followed by
				// one success reset it to 0, while a tenth consecutive failure notifies the
				// message handler.
				responseHandler.onSuccess(data);
				failureCount.set(0);
			}

			@Override
			public void onError(Throwable e) {
				responseHandler.onError(e);

				if (failureCount.incrementAndGet() >= MAX_FAILURES) {
					if (messageHandler != null) {
						messageHandler.onError(e, false);
					}
					failureCount.set(0);
				}
			}
		});
	}

	/**
	 * Events and errors that arrive afterwards are dropped by the null checks.
	 */
	@Override
	public void clearListener() {
		messageHandler = null;
	}

	@Override
	public void setListener(ByteEventListener listener) {
		// Each call wraps the new listener, so credential sync runs for whichever listener is
		// current.
		this.messageHandler = new CredentialSyncHandler(this, listener);
	}

	/**
	 * The number of consecutive failed posts that triggers the message handler.
	 */
	private static final int MAX_FAILURES = 10;
}
