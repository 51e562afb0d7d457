/*
 * Drives the FULL controller API end to end against a controller stub and a StandInServer, once
 * over a WiFi session and once over the LTE relay. Each test builds a session with wifiSession or
 * lteSession, which also creates the controller stub, then connect wraps the session in
 * MachFullApi and starts connecting. Connection reports and pushed value events land in two
 * blocking queues, and await reads them with a timeout. call turns a callback request into a
 * blocking result. tearDown disconnects the API, takes the stub off WiFi and stops the server, in
 * that order.
 */
package app.mach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.account.Credentials;
import app.callback2.Callback;
import app.comm.LteCommunicator;
import app.comm.MachCommunicator;
import app.comm.SessionCommunicator;
import app.comm.WifiCommunicator;
import app.crypto.AndroidCrypto;
import app.device3.DeviceSession;
import app.device3.PropertyValue;
import app.net.HttpClient;
import app.pelrevo.PelreVoApi;
import app.pelrevo.PelreVoClient;
import app.utils.AndroidUtils;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;
import util.Pair;

import com.misarex.lib.misc.utils.misc.exceptions.MachendAuthenticationFailedException;

import mach.storage.MachCredentialsStorage;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;

/**
 * The FULL controller's API over WiFi (MQTT in, HTTP out) and LTE (the cloud relay), each session
 * built as SessionManager builds it, against the stand-in controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MachFullApiTest {
    private static final String MACH_ID = "MACH00000042";
    /**
     * Sixteen ASCII bytes. The phone side always uses this key, while wifiSession may give the
     * stub a different one to make the handshake fail.
     */
    private static final byte[] KEY = "1234567890123456".getBytes(StandardCharsets.US_ASCII);
    private static final Credentials USER = new Credentials("camper@example.com", "secret", "user", "user-1");

    /**
     * Receives the connected flag of every report made to the error handler: true once connected,
     * false when the connection is refused or lost.
     */
    private final BlockingQueue<Boolean> connection = new LinkedBlockingQueue<>();
    /**
     * Every entry pushed through the entry callback, in arrival order. The loop in
     * assertRoundTripAndPush skips the entries it is not waiting for.
     */
    private final BlockingQueue<Pair<String, PropertyValue>> pushed = new LinkedBlockingQueue<>();
    private Application app;
    private String brokerUri;
    private int brokerPort;
    private StandInServer server;
    private FullController controller;
    private MachFullApi api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so the
        // controller stub can open its broker on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        brokerUri = "tcp://127.0.0.1:" + brokerPort;

        server = new StandInServer(0);
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        // The backend holds the user's account and a FULL controller under MACH_ID whose user list
        // includes that account, so the LTE login and the device details lookup both find it.
        server.backend.produce(MACH_ID, "FULL", "C8:2B:96:1A:07:42", "MTIzNDU2Nzg5MDEyMzQ1Ng==").users.add(USER.getUsername());
    }

    @After
    public void tearDown() throws Exception {
        // The null checks cover a test that failed before connect, or before a session was built.
        if (api != null) {
            api.disconnect();
        }
        if (controller != null) {
            controller.leaveWifi();
        }
        server.stop();
    }

    /**
     * Only the stub gets controllerKey. The phone-side SessionCommunicator always gets KEY, so
     * passing any other key makes the two ends disagree.
     */
    private DeviceSession wifiSession(byte[] controllerKey) throws Exception {
        controller = new FullController(MACH_ID, controllerKey);
        // joinWifi returns the URL the WifiCommunicator uses for HTTP requests; MQTT goes through
        // brokerUri instead.
        String url = controller.joinWifi(0, brokerPort);
        String deviceId = AndroidUtils.getAndroidId(app);
        return new SessionCommunicator(new WifiCommunicator(app, deviceId, MACH_ID, url, brokerUri, new HttpClient(), new Scheduler()),
                new BoundedExecutor(30L, 100), USER, MACH_ID, deviceId, new AndroidCrypto(), KEY);
    }

    /**
     * The LTE path gives the communicator no key of its own. The stub goes online on the server's
     * relay with KEY before the communicator is built.
     */
    private DeviceSession lteSession() throws Exception {
        controller = new FullController(MACH_ID, KEY);
        controller.goOnline(server.relay);
        return new MachCommunicator(new LteCommunicator(USER, new HttpClient(), server.url("http://127.0.0.1:8480/lte"), MACH_ID));
    }

    /**
     * Both handlers are attached before tryConnect, so the first connection report and any early
     * pushes reach the queues.
     */
    private void connect(DeviceSession session) {
        api = new MachFullApi(session);
        api.addErrorHandler((error, connected) -> connection.add(connected));
        api.setEntryCallback(entries -> pushed.addAll(entries));
        api.tryConnect();
    }

    /**
     * Returns the next element, or fails the test with "nothing arrived" after 20 seconds.
     */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", value);
        return value;
    }

    /**
     * Bridges a callback-style request to a blocking call. If the request calls onError, the
     * caller gets an ExecutionException whose cause is the original error; if there is no answer
     * within 20 seconds, it gets a TimeoutException.
     */
    private static <T> T call(Consumer<Callback<T>> request) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        request.accept(new Callback<T>() {
            @Override
            public void onSuccess(T reply) {
                answer.complete(reply);
            }

            @Override
            public void onError(Throwable error) {
                answer.completeExceptionally(error);
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    /** Connected, one request answered from the controller's values, one value event pushed back. */
    private void assertRoundTripAndPush() throws Exception {
        assertTrue(await(connection));
        // getAllValues answers with a map keyed by property name. A missing key makes get return
        // null, and the following asDouble or getValue call then throws a NullPointerException.
        Map<String, PropertyValue> values = call(api::getAllValues);
        assertEquals(80.0, values.get("LIVING_BATTERY_SOC").asDouble(), 0.001);
        assertEquals("off", values.get("INTERNAL_LIGHT_VALUE").getValue());

        controller.changeValue("FRESH_WATER_LEVEL", 12);
        // over LTE the relay's connection reports arrive as values too
        Pair<String, PropertyValue> event;
        // Each pass waits up to 20 seconds, so the loop ends either on the matching event or on a
        // failed await.
        do {
            event = await(pushed);
        } while (!event.getFirst().equals("FRESH_WATER_LEVEL"));
        assertEquals(12, event.getSecond().asInteger().intValue());
    }

    @Test
    public void wifiSessionHandshakesAnswersAndPushes() throws Exception {
        connect(wifiSession(KEY));
        assertRoundTripAndPush();
    }

    @Test
    public void lteRelaySessionConnectsAnswersAndPushes() throws Exception {
        connect(lteSession());
        assertRoundTripAndPush();
    }

    @Test
    public void signedCredentialsKeptOnThePhoneAreHandedToTheControllerOnConnect() throws Exception {
        // what the backend signed for the user, kept as LoadingActivity keeps it
        PelreVoClient backend = new PelreVoClient(new HttpClient(), server.url(app.getString(R.string.backend_server_url)), null, null, null);
        backend.setCredentials(USER);
        MachCredentialsStorage store = new MachCredentialsStorage(app);
        // The details fetched for MACH_ID are stored under that id, just as they came back.
        store.saveCredentials(MACH_ID, MachFullApiTest.<JSONObject>call(cb -> new PelreVoApi(backend, null).getDeviceDetails(MACH_ID, cb)));

        connect(wifiSession(KEY));

        assertTrue(await(connection));
        assertNull(store.getCredentials(MACH_ID));
    }

    @Test
    public void controllerWithAnotherSharedKeyIsRefused() throws Exception {
        // The stub gets a different 16-byte key from the phone's, so the handshake must fail. The
        // connection report is false, and a later request fails with
        // MachendAuthenticationFailedException as its cause.
        connect(wifiSession("6543210987654321".getBytes(StandardCharsets.US_ASCII)));

        assertFalse(await(connection));
        ExecutionException refused = null;
        try {
            MachFullApiTest.<JSONObject>call(api::getMachInfo);
        } catch (ExecutionException e) {
            refused = e;
        }
        assertNotNull(refused);
        assertTrue(refused.getCause() instanceof MachendAuthenticationFailedException);
    }

    @Test
    public void lostWifiIsReportedAsDisconnected() throws Exception {
        connect(wifiSession(KEY));
        assertTrue(await(connection));

        // Leaving WiFi after a true report must produce a second report, this time false.
        controller.leaveWifi();
        assertFalse(await(connection));
    }

    @Test
    public void lostRelayIsReportedAsDisconnected() throws Exception {
        connect(lteSession());
        assertTrue(await(connection));

        // Cutting the relay after a true report must produce a second report, this time false.
        server.relay.cut();
        assertFalse(await(connection));
    }
}
