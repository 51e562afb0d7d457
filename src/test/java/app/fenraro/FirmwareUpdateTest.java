package app.fenraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import app.account.Credentials;
import app.config.ReleaseChannel;
import app.comm.BleMachConnection;
import app.comm.LteCommunicator;
import app.comm.MachCommunicator;
import app.comm.SessionCommunicator;
import app.comm.WifiCommunicator;
import app.crypto.AndroidCrypto;
import app.device3.Motorhome;
import app.device3.Transport;
import app.mach.MachFullApi;
import app.model.RegisteredDevice;
import app.net.HttpClient;
import app.pelrevo.PelreVoApi;
import app.pelrevo.PelreVoClient;
import codec.RetryPolicy.AccessLevel;
import logging2.LogcatLoggerFactory;
import mach.storage.FenraRoStorage;
import session.SessionManager;
import app.utils.AndroidUtils;
import task.scheduler.AsyncTasks;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.database.MachRepository;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.devices.FullController;
import stubs.server.StandInServer;
import stubs.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String MACH_ID = "MACH0100";
    private static final String ADDRESS = "C8:2B:96:1A:07:3E";
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Ng==";
    private static final byte[] KEY = "1234567890123456".getBytes(StandardCharsets.US_ASCII);
    private static final Credentials USER = new Credentials("camper@example.com", "pw", "user", "u1");

    private MachApp app;
    private StandInServer server;
    private UpdateServer updates;
    private DatabaseTestSupport db;
    private MachRepository repository;
    private PelreVoClient client;
    private PelreVoApi api;
    private FullController controller;

    @Before
    public void start() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        // Port 0 gives the server a free port, and each client URL is taken from resources and
        // passed through server.url so requests reach this local server.
        server = new StandInServer(0);
        updates = server.updates;
        db = new DatabaseTestSupport();
        repository = new MachRepository(app);
        client = new PelreVoClient(new HttpClient(), server.url(app.getString(R.string.backend_server_url)),
                server.url(app.getString(R.string.remote_updates_server_url)), server.url(app.getString(R.string.backend_remote_logger_url)),
                server.url(app.getString(R.string.mach_production_database)));
        api = new PelreVoApi(client, repository);
        server.backend.addAccount(USER.getUsername(), USER.getPassword(), "user");
        // The controller is produced with its id, type, address and token, and the test user is
        // added to its users so that account may reach it.
        server.backend.produce(MACH_ID, "FULL", ADDRESS, TOKEN).users.add(USER.getUsername());
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            // The controller leaves WiFi before the server it talks to is stopped.
            controller.leaveWifi();
        }
        server.stop();
        db.close();
    }

    private static void awaitTrue(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop allows twenty seconds of wall-clock time and checks every 50 ms; fail throws,
        // so the loop cannot spin forever.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private void register(RegisteredDevice device, String currentVersion) throws Exception {
        // The alias records the current version and the PRODUCTION channel that the update check
        // later reads.
        db.run(() -> {
            repository.addPages(Collections.singletonList(device));
            repository.upsertAlias(device.getMachId(), currentVersion, ReleaseChannel.PRODUCTION, null);
        });
    }

    /**
     * Runs the update of a FULL controller on 1.0.0 the way settings start it (off the UI thread),
     * with the session SessionManager builds for link: connected over WiFi (its own endpoint and
     * broker), not yet connected over BLE.
     */
    private void updateFull(Transport.ConnectionType link) throws Exception {
        controller = new FullController(MACH_ID, KEY);
        // Flashing 1.0.0 sets the same starting version that register stores, so the published
        // releases are newer.
        controller.flash("1.0.0");
        String deviceId = AndroidUtils.getAndroidId(app);
        Transport transport;
        if (link == Transport.ConnectionType.WIFI) {
            int brokerPort;
            // Closing the socket right away reserves nothing; it only finds a free port for the
            // broker that the controller and WifiCommunicator then share.
            try (ServerSocket socket = new ServerSocket(0)) {
                brokerPort = socket.getLocalPort();
            }
            transport = new WifiCommunicator(app, deviceId, MACH_ID, controller.joinWifi(0, brokerPort),
                    "tcp://127.0.0.1:" + brokerPort, new HttpClient(), new Scheduler());
        } else {
            transport = new BleMachConnection(app, app, MACH_ID, ADDRESS);
        }
        // Both links use the same session wiring, with KEY matching the key the controller was
        // made with.
        MachFullApi full = new MachFullApi(new SessionCommunicator(transport, new BoundedExecutor(30L, 100), USER, MACH_ID, deviceId, new AndroidCrypto(), KEY));
        if (link == Transport.ConnectionType.WIFI) {
            full.tryConnect();
        }
        RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Van", AccessLevel.FULL, link, TOKEN);
        register(device, "1.0.0");
        Motorhome motorhome = new Motorhome(app, full, repository, new Scheduler(), app.getTaskQueue(), device, app.getCache());
        FenraRoManager manager = new FenraRoManager(app, repository, motorhome, api, new Scheduler(), app.getEventLog(), new LogcatLoggerFactory());
        db.run(manager::initFenraRo2);
    }

    /** The version the controller reports, asked over the LTE relay. */
    private String controllersVersion() throws Exception {
        // A separate API over the LTE relay keeps the version check apart from the WiFi or BLE
        // session under test.
        MachFullApi api = new MachFullApi(new MachCommunicator(new LteCommunicator(USER, new HttpClient(), server.url(app.getString(R.string.lte_relay_url)), MACH_ID)));
        // awaitAll runs the single getMachInfo call and returns its results in order; the first
        // one holds the reply whose version field is read.
        return AsyncTasks.<JSONObject>awaitAll(Collections.singletonList(api::getMachInfo)).get(0).getString("version");
    }

    @Test
    public void aFullUpdateOverWifiEndsWithTheControllerAtTheNewVersion() throws Exception {
        // 1.1.0 ships only app.bin, while 1.2.0 ships app.bin and web.tar; the controller must end
        // on 1.2.0, the higher one.
        updates.publishFull("PRODUCTION", "1.1.0", Collections.singletonMap("app.bin", "b2xk"));
        Map<String, String> files = new LinkedHashMap<>();
        files.put("app.bin", "QVBQLTEuMi4w");
        files.put("web.tar", "V0VCLTEuMi4w");
        updates.publishFull("PRODUCTION", "1.2.0", files);

        updateFull(Transport.ConnectionType.WIFI);

        controller.goOnline(server.relay);
        // Any exception inside the condition becomes an AssertionError, which ends the wait at
        // once instead of retrying.
        awaitTrue("the controller at 1.2.0", () -> {
            try {
                return controllersVersion().equals("1.2.0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aFullControllerOverBluetoothGetsTheDownloadButNoTransfer() throws Exception {
        updates.publishFull("PRODUCTION", "1.2.0", Collections.singletonMap("app.bin", "b2xk"));

        updateFull(Transport.ConnectionType.BLUETOOTH);

        FenraRoStorage storage = new FenraRoStorage(app);
        // The FULL package from 1.0.0 to 1.2.0 on PRODUCTION must be stored, even though BLE gets
        // no transfer.
        awaitTrue("the stored update", () -> storage.hasUpdate("FULL", "1.0.0", ReleaseChannel.PRODUCTION, "1.2.0", "_mach_update.json"));
        // The one-second pause gives any transfer time to start before the version is checked; the
        // controller must still report 1.0.0.
        Thread.sleep(1000);
        controller.goOnline(server.relay);
        assertEquals("1.0.0", controllersVersion());
    }

    private void download(MachUpdater updater, String machId, ReleaseChannel channel) throws Exception {
        AsyncTasks.<Void>awaitAll(Collections.singletonList(done -> updater.download(machId, "1.0.0", channel, done)));
    }

    @Test
    public void theUpdateCheckTakesTheHighestVersionAndNoneFromAnEmptyList() throws Exception {
        // The versions are published out of order and must compare part by part as numbers: 1.10.0
        // beats 1.9.0 because 10 > 9, though as a string it sorts lower.
        for (String version : new String[]{"1.9.0", "1.10.0", "1.2.0"}) {
            updates.publishFull("PRODUCTION", version, Collections.singletonMap("app.bin", "b2xk"));
        }
        MachUpdater updater = new MachUpdater(app, api, repository, new Scheduler());
        FenraRoStorage storage = new FenraRoStorage(app);

        download(updater, MACH_ID, ReleaseChannel.PRODUCTION);
        // The alias maps the current 1.0.0 to the chosen update, and the package for 1.10.0 is
        // stored.
        assertEquals("1.10.0", db.call(() -> repository.getAlias(MACH_ID)).getUpdateVersion("1.0.0"));
        assertTrue(storage.hasUpdate("FULL", "1.0.0", ReleaseChannel.PRODUCTION, "1.10.0", "_mach_update.json"));

        // nothing is offered on the beta channel
        download(updater, "MACH0200", ReleaseChannel.BETA);
        // MACH0200 is never produced or registered, and with no BETA releases no alias is written
        // and no path is stored.
        assertNull(db.call(() -> repository.getAlias("MACH0200")));
        assertNull(storage.getUpdatePath("1.0.0", ReleaseChannel.BETA, "_mach_update.json"));
    }
}
