/*
 * Holds the signed-in user's credentials and the shared services, and hands them to whichever
 * controller API createMotorhome picks. The access level decides the API class. For FULL,
 * createSession also picks a transport by the device's connection protocol and wraps it in a
 * DeviceSession. Every path ends in a new Motorhome that shares this manager's scheduler and
 * executor and the app's cache, so one manager can build Motorhomes for several devices.
 */
package session;

import android.content.Context;
import android.util.Base64;

import com.misarex.app.MachApp;
import com.misarex.app.database.MachRepository;

import app.account.Credentials;
import app.basic.MachBasicApi;
import app.comm.BleMachConnection;
import app.comm.LteCommunicator;
import app.comm.MachCommunicator;
import app.comm.SessionCommunicator;
import app.comm.WifiCommunicator;
import app.crypto.CryptoAlgorithm;
import app.device3.DeviceSession;
import app.device3.Motorhome;
import app.device3.Transport;
import app.link.HwLte1Api;
import app.mach.DemoMachApi;
import app.mach.MachFullApi;
import app.model.RegisteredDevice;
import app.net.HttpClient;
import app.pelrevo.PelreVoApi;
import app.utils.AndroidUtils;
import codec.RetryPolicy.AccessLevel;
import connection.ConnectionInfo;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;

import misarex.com.machremote.R;

/**
 * Builds the Motorhome for one registered device: the API object that fits the device's access
 * level and connection type, wrapped in a Motorhome. MachApp makes a new SessionManager for each
 * signed-in user.
 */
public class SessionManager {
    private final MachApp app;
    private final Credentials credentials;
    private final MachRepository database;
    private final CryptoAlgorithm crypto;
    private final Scheduler scheduler;
    private final BoundedExecutor executor;
    private final HttpClient httpClient;
    private final PelreVoApi pelreVoApi;

    public SessionManager(MachApp app, Credentials credentials, MachRepository database, CryptoAlgorithm crypto,
                          Scheduler scheduler, BoundedExecutor executor, HttpClient httpClient, PelreVoApi pelreVoApi) {
        this.app = app;
        this.credentials = credentials;
        this.database = database;
        this.crypto = crypto;
        this.scheduler = scheduler;
        this.executor = executor;
        this.httpClient = httpClient;
        this.pelreVoApi = pelreVoApi;
    }

    /**
     * The Motorhome is not connected yet; MachApp.connect2 calls tryConnect2 on it.
     */
    public Motorhome createMotorhome(Context context, AccessLevel accessLevel, RegisteredDevice device) {
        // Each branch stores its API as a ConnectionInfo for the Motorhome built below.
        ConnectionInfo api;
        // A null access level throws NullPointerException at this switch, before any API is built.
        switch (accessLevel) {
            case DEMO:
                // This branch builds from the Context and HTTP client alone and reads nothing of
                // the device.
                api = new DemoMachApi(context, httpClient);
                break;
            case BASIC:
                api = new MachBasicApi(context, database, device.getMachId(), device.getAddress());
                break;
            case BASIC_LTE:
                // The device token is the Base64 text of the 16-byte shared secret.
                api = new HwLte1Api(context, database, device.getMachId(), device.getAddress(),
                        Base64.decode(device.getToken(), Base64.DEFAULT), device.getConnectionProtocol());
                break;
            case FULL:
                api = new MachFullApi(createSession(context, device));
                break;
            default:
                // Reached by an access level that has no case here; nothing has been built at this
                // point.
                throw new IllegalArgumentException("No controller API for access level " + accessLevel);
        }
        return new Motorhome(app, api, database, scheduler, executor, device, app.getCache());
    }

    /**
     * The FULL controller's session over the device's connection type: over BLE and WiFi the
     * phone authenticates itself to the controller with the device's shared key (the token is its
     * Base64 text); over LTE the cloud relay authenticates the user.
     */
    private DeviceSession createSession(Context context, RegisteredDevice device) {
        String machId = device.getMachId();
        // The phone's Android id, passed as the device id on BLE and WiFi. The LTE branch does not
        // use it.
        String deviceId = AndroidUtils.getAndroidId(context);
        // Decoded before the switch, so every connection type, LTE included, needs a token that
        // decodes as Base64.
        byte[] key = Base64.decode(device.getToken(), Base64.DEFAULT);
        Transport.ConnectionType type = device.getConnectionProtocol();
        switch (type) {
            case BLUETOOTH:
                // BLE and WiFi share the same SessionCommunicator setup and differ only in the
                // inner link. BLE reaches the controller at the device's address, while WiFi goes
                // through the request and broker URLs from the resources.
                return new SessionCommunicator(new BleMachConnection(app, context, machId, device.getAddress()),
                        executor, credentials, machId, deviceId, crypto, key);
            case WIFI:
                return new SessionCommunicator(new WifiCommunicator(context, deviceId, machId,
                        context.getString(R.string.mach_wifi_request_url), context.getString(R.string.mach_wifi_broker_url),
                        httpClient, scheduler), executor, credentials, machId, deviceId, crypto, key);
            case LTE:
                // LTE skips the SessionCommunicator. The relay receives the user's credentials and
                // the controller id, but not the key.
                return new MachCommunicator(new LteCommunicator(credentials, httpClient,
                        context.getString(R.string.lte_relay_url), machId));
            default:
                throw new IllegalArgumentException("No FULL controller session over " + type);
        }
    }
}
