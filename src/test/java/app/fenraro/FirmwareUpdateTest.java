package app.fenraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.callback2.Callback;
import app.config.ReleaseChannel;
import app.device3.DeviceSession;
import app.device3.JsonEventListener;
import app.device3.Motorhome;
import app.device3.Transport;
import app.mach.MachFullApi;
import app.messages.LoadingMessage;
import app.model.RegisteredDevice;
import app.net.HttpClient;
import app.pelrevo.PelreVoApi;
import app.pelrevo.PelreVoClient;
import codec.RetryPolicy.AccessLevel;
import connection.ConnectionInfo;
import events.Listener;
import logging2.LogcatLoggerFactory;
import mach.storage.FenraRoStorage;
import task.scheduler.Scheduler;

import com.misarex.app.MachApp;
import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.database.MachRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import misarex.com.machremote.R;
import stubs.server.StandInServer;
import stubs.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String MACH_ID = "MACH0100";
    private static final String ADDRESS = "C8:2B:96:1A:07:3E";
    private static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Ng==";

    private MachApp app;
    private StandInServer server;
    private UpdateServer updates;
    private DatabaseTestSupport db;
    private MachRepository repository;
    private PelreVoClient client;
    private PelreVoApi api;

    @Before
    public void start() throws Exception {
        app = (MachApp) RuntimeEnvironment.getApplication();
        server = new StandInServer(0);
        updates = server.updates;
        db = new DatabaseTestSupport();
        repository = new MachRepository(app);
        client = new PelreVoClient(new HttpClient(), server.url(app.getString(R.string.backend_server_url)),
                server.url(app.getString(R.string.remote_updates_server_url)), server.url(app.getString(R.string.backend_remote_logger_url)),
                server.url(app.getString(R.string.mach_production_database)));
        api = new PelreVoApi(client, repository);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        db.close();
    }

    /**
     * The FULL controller's side of a transfer: update-query finds none begun, every other update
     * message succeeds; answers come from its own thread and what it received is kept in order.
     */
    private static class ControllerSession implements DeviceSession {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        private final ExecutorService radio = Executors.newSingleThreadExecutor();
        private final Transport.ConnectionType link;

        ControllerSession(Transport.ConnectionType link) {
            this.link = link;
        }

        @Override
        public void sendMessage(JSONObject msg, Callback<JSONObject> resultCallback) {
            received.add(msg);
            radio.execute(() -> {
                try {
                    JSONObject reply = new JSONObject().put("success", true);
                    if (msg.getString("type").equals("update-query")) {
                        reply.put("payload", new JSONObject().put("initialized", false).put("fileCount", 0).put("chunkCount", 0));
                    }
                    resultCallback.onSuccess(reply);
                } catch (JSONException e) {
                    resultCallback.onError(e);
                }
            });
        }

        List<String> types() throws JSONException {
            List<String> types = new ArrayList<>();
            for (JSONObject message : received) {
                types.add(message.getString("type"));
            }
            return types;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean isBusy() {
            return true;
        }

        @Override
        public void addObserver(Listener<LoadingMessage> loadingMessageListener) {
        }

        @Override
        public void removeObserver(Listener<LoadingMessage> loadingMessageListener) {
        }

        @Override
        public Transport.ConnectionType getTransportType() {
            return link;
        }

        @Override
        public void reset() {
        }

        @Override
        public ConnectionInfo.ConnectionState getState() {
            return new ConnectionInfo.ConnectionState(true, link.toString());
        }

        @Override
        public void sendRequest(JSONObject msg, Long timeout, Callback<JSONObject> resultCallback) {
            resultCallback.onError(new UnsupportedOperationException());
        }

        @Override
        public void sendCommand(JSONObject msg, Callback<JSONObject> resultCallback) {
            resultCallback.onError(new UnsupportedOperationException());
        }

        @Override
        public void setListener(JsonEventListener jsonEventListener) {
        }

        @Override
        public void disconnect() {
        }
    }

    private static void awaitTrue(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private void register(RegisteredDevice device, String currentVersion) throws Exception {
        db.run(() -> {
            repository.addPages(Collections.singletonList(device));
            repository.upsertAlias(device.getMachId(), currentVersion, ReleaseChannel.PRODUCTION, null);
        });
    }

    /** Runs the update of a FULL controller the way settings start it: off the UI thread. */
    private void updateFull(ControllerSession controller) throws Exception {
        RegisteredDevice device = new RegisteredDevice(MACH_ID, ADDRESS, "Van", AccessLevel.FULL, controller.link, TOKEN);
        register(device, "1.0.0");
        Motorhome motorhome = new Motorhome(app, new MachFullApi(controller), repository, new Scheduler(), app.getTaskQueue(), device, app.getCache());
        FenraRoManager manager = new FenraRoManager(app, repository, motorhome, api, new Scheduler(), app.getEventLog(), new LogcatLoggerFactory());
        db.run(manager::initFenraRo2);
    }

    @Test
    public void aFullUpdateSendsInitAndEveryPartToTheControllerInOrder() throws Exception {
        updates.publishFull("PRODUCTION", "1.1.0", Collections.singletonMap("app.bin", "b2xk"));
        Map<String, String> files = new LinkedHashMap<>();
        files.put("app.bin", "QVBQLTEuMi4w");
        files.put("web.tar", "V0VCLTEuMi4w");
        updates.publishFull("PRODUCTION", "1.2.0", files);
        ControllerSession controller = new ControllerSession(Transport.ConnectionType.WIFI);

        updateFull(controller);

        awaitTrue("update-mach for both files", () -> controller.received.size() >= 6);
        assertEquals(Arrays.asList("update-query", "update-init", "update-batch", "update-batch", "update-mach", "update-mach"), controller.types());
        JSONObject init = controller.received.get(1).getJSONObject("payload").getJSONObject("versionInfo");
        assertEquals("1.2.0", init.getString("version"));
        assertEquals(2, init.getInt("nfiles"));
        List<String> names = new ArrayList<>(files.keySet());
        for (int i = 0; i < 2; i++) {
            JSONObject part = controller.received.get(2 + i).getJSONObject("payload");
            assertEquals(i, part.getInt("fileN"));
            assertEquals(names.get(i), part.getString("fileName"));
            assertEquals(files.get(names.get(i)), part.getJSONObject("payload").getString("buffer"));
        }
    }

    @Test
    public void aFullControllerOverBluetoothGetsTheDownloadButNoTransfer() throws Exception {
        updates.publishFull("PRODUCTION", "1.2.0", Collections.singletonMap("app.bin", "b2xk"));
        ControllerSession controller = new ControllerSession(Transport.ConnectionType.BLUETOOTH);

        updateFull(controller);

        FenraRoStorage storage = new FenraRoStorage(app);
        awaitTrue("the stored update", () -> storage.hasUpdate("FULL", "1.0.0", ReleaseChannel.PRODUCTION, "1.2.0", "_mach_update.json"));
        Thread.sleep(1000);
        assertTrue(controller.received.isEmpty());
    }

    private void download(MachUpdater updater, String machId, ReleaseChannel channel) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        updater.download(machId, "1.0.0", channel, new Callback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                done.complete(null);
            }

            @Override
            public void onError(Throwable error) {
                done.completeExceptionally(error);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void theUpdateCheckTakesTheHighestVersionAndNoneFromAnEmptyList() throws Exception {
        for (String version : new String[]{"1.9.0", "1.10.0", "1.2.0"}) {
            updates.publishFull("PRODUCTION", version, Collections.singletonMap("app.bin", "b2xk"));
        }
        MachUpdater updater = new MachUpdater(app, api, repository, new Scheduler());
        FenraRoStorage storage = new FenraRoStorage(app);

        download(updater, MACH_ID, ReleaseChannel.PRODUCTION);
        assertEquals("1.10.0", db.call(() -> repository.getAlias(MACH_ID)).getUpdateVersion("1.0.0"));
        assertTrue(storage.hasUpdate("FULL", "1.0.0", ReleaseChannel.PRODUCTION, "1.10.0", "_mach_update.json"));

        // nothing is offered on the beta channel
        download(updater, "MACH0200", ReleaseChannel.BETA);
        assertNull(db.call(() -> repository.getAlias("MACH0200")));
        assertNull(storage.getUpdatePath("1.0.0", ReleaseChannel.BETA, "_mach_update.json"));
    }
}
