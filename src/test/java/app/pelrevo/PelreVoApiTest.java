/*
 * Exercises PelreVoApi against a StandInServer: logging in, registering an account and listing its
 * consents, and syncing the phone's stored controllers with the backend's. Before each test, setup
 * builds a new server, test database support and MachRepository. It passes the PelreVoClient's
 * four URLs through server.url and wraps the client and the repository in the API under test. The
 * callbacks are turned into CompletableFutures by call, failure and register. Every wait is capped
 * at ten seconds, so a hung request fails the test instead of blocking it. Tests that call
 * fetchDeviceList or syncDevices first set credentials on the shared client.
 */
package app.pelrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import app.account.Credentials;
import app.callback2.Callback;
import app.device3.Transport;
import app.model.RegisteredDevice;
import app.net.HttpClient;
import app.utils.MainThreadCallback;
import codec.RetryPolicy.AccessLevel;
import util.Pair;

import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.database.MachRepository;
import com.misarex.lib.misc.utils.misc.exceptions.AuthenticationFailedException;
import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PelreVoApiTest {
    /**
     * Rebuilt by start before each test and released by stop after it, so every test begins from
     * new instances.
     */
    private StandInServer server;
    private DatabaseTestSupport db;
    private MachRepository repository;
    private PelreVoClient client;
    private PelreVoApi api;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 is given to the server, and the client only learns the addresses through
        // server.url below.
        server = new StandInServer(0);
        db = new DatabaseTestSupport();
        repository = new MachRepository(app);
        // The client receives server.url's result for each of the four resource URLs, not the
        // configured values themselves.
        client = new PelreVoClient(new HttpClient(), server.url(app.getString(R.string.backend_server_url)),
                server.url(app.getString(R.string.remote_updates_server_url)), server.url(app.getString(R.string.backend_remote_logger_url)),
                server.url(app.getString(R.string.mach_production_database)));
        // The tests set credentials on client directly, after this API has been built around it,
        // and read synced devices back from the same repository.
        api = new PelreVoApi(client, repository);
    }

    @After
    public void stop() throws Exception {
        // Runs after each test, pass or fail, releasing the server and then the test database.
        server.stop();
        db.close();
    }

    /**
     * Adapts a callback-style call to a future: request receives a Callback whose onSuccess
     * completes the future with the reply and whose onError completes it exceptionally, so callers
     * can block with get and a timeout. If the request never calls back, get times out rather than
     * returning.
     */
    private static <T> CompletableFuture<T> call(Consumer<Callback<T>> request) {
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
        return answer;
    }

    /**
     * Waits for a call that is expected to fail and returns its original exception, unwrapped from
     * ExecutionException. A success throws AssertionError, and no answer within ten seconds lets
     * TimeoutException escape the test.
     */
    private static Throwable failure(CompletableFuture<?> answer) throws Exception {
        try {
            answer.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("the call succeeded");
    }

    /**
     * Registers an account with fixed names, password pw1, language en and the single consent
     * consent-app, and turns onResult and onFailure into a future. The callback is built with
     * handler, so the caller supplies a Handler on a started looper thread.
     */
    private CompletableFuture<Boolean> register(Handler handler, String email) {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        api.registerDevice(email, "Cara", "Novak", "pw1", true, "en", Collections.singletonList("consent-app"),
                new MainThreadCallback<Boolean>(handler) {
                    @Override
                    public void onResult(Boolean result) {
                        answer.complete(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        answer.completeExceptionally(t);
                    }
                });
        return answer;
    }

    /**
     * Asks for authorization on a controller, sending its id, a fixed address and the given type,
     * and returns the status and the reply object as a Pair; the tests only check getFirst.
     */
    private Pair<PelreVoApi.AuthStatus, JSONObject> claim(String machId, String type) throws Exception {
        JSONObject request = new JSONObject().put("machId", machId).put("address", "AA:00").put("type", type);
        return PelreVoApiTest.<Pair<PelreVoApi.AuthStatus, JSONObject>>call(cb -> api.getAuthStatus(request, cb))
                .get(10, TimeUnit.SECONDS);
    }

    @Test
    public void logInAcceptsTheRightPasswordOnly() throws Exception {
        server.backend.addAccount("anna@example.com", "secret", "producer");
        JSONObject user = PelreVoApiTest.<JSONObject>call(cb -> api.authenticateDefault("anna@example.com", "secret", cb))
                .get(10, TimeUnit.SECONDS);
        assertEquals("producer", user.getString("role"));
        assertEquals(server.backend.account("anna@example.com").userId, user.getString("userId"));

        // The same address with a wrong password must fail with INVALID_PASSWORD, and an address
        // the backend never saw must fail with INVALID_USERNAME; the casts fail the test with
        // ClassCastException if another exception type comes back.
        Throwable wrong = failure(PelreVoApiTest.<JSONObject>call(cb -> api.authenticateDefault("anna@example.com", "guess", cb)));
        assertEquals(AuthenticationFailedException.FailureReason.INVALID_PASSWORD, ((AuthenticationFailedException) wrong).getReason());
        Throwable unknown = failure(PelreVoApiTest.<JSONObject>call(cb -> api.authenticateDefault("nobody@example.com", "secret", cb)));
        assertEquals(AuthenticationFailedException.FailureReason.INVALID_USERNAME, ((AuthenticationFailedException) unknown).getReason());
    }

    @Test
    public void aRegisteredAccountLogsInAndItsEmailIsThenTaken() throws Exception {
        // register needs a Handler on a running looper, so a dedicated HandlerThread is started
        // here and quit at the end.
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        assertTrue(register(handler, "cara@example.com").get(10, TimeUnit.SECONDS));

        JSONObject user = PelreVoApiTest.<JSONObject>call(cb -> api.authenticateDefault("cara@example.com", "pw1", cb))
                .get(10, TimeUnit.SECONDS);
        // An account made through registration logs in with role user.
        assertEquals("user", user.getString("role"));

        // fetchDeviceList runs with the credentials held by the client, so they are set from the
        // login reply first; the first entry returned must be the consent given at registration.
        client.setCredentials(new Credentials("cara@example.com", "pw1", "user", user.getString("userId")));
        JSONArray consents = PelreVoApiTest.<JSONArray>call(api::fetchDeviceList).get(10, TimeUnit.SECONDS);
        assertEquals("consent-app", consents.getJSONObject(0).getString("consentId"));

        // A second registration with the same address fails with HttpRequestFailedException, whose
        // detail is parsed as a JSON object.
        HttpRequestFailedException taken = (HttpRequestFailedException) failure(register(handler, "cara@example.com"));
        // the registration screen looks for this message key
        assertEquals("usernameTakenMsgKey", new JSONObject(taken.getDetail()).getString("message"));
        thread.quit();
    }

    @Test
    public void deviceSyncAddsUpdatesAndDeletesRegisteredDevices() throws Exception {
        // The credentials carry a null user id; only the address, password and role are filled in.
        server.backend.addAccount("dan@example.com", "pw", "user");
        client.setCredentials(new Credentials("dan@example.com", "pw", "user", null));
        // Two controllers are produced on the backend, one FULL and one BASIC, each with its own
        // address and token. Both claims must come back GRANTED so that the account owns them
        // before the sync.
        server.backend.produce("MACH0001", "FULL", "AA:00:00:00:00:01", "c2VjcmV0MQ==");
        server.backend.produce("MACH0002", "BASIC", "AA:00:00:00:00:02", "c2VjcmV0Mg==");
        assertEquals(PelreVoApi.AuthStatus.GRANTED, claim("MACH0001", "FULL").getFirst());
        assertEquals(PelreVoApi.AuthStatus.GRANTED, claim("MACH0002", "BASIC").getFirst());
        // the phone holds an old copy of the second controller and one the account no longer has
        db.run(() -> repository.addPages(Arrays.asList(
                new RegisteredDevice("MACH0002", "AA:00:00:00:00:99", "Van", AccessLevel.BASIC, Transport.ConnectionType.DEFAULT, "b2xk", 1000L),
                new RegisteredDevice("MACH0009", "AA:00:00:00:00:09", "Sold van", AccessLevel.FULL, Transport.ConnectionType.DEFAULT, "b2xk", 1000L))));
        // the backend's record of the second one changes after the phone stored its copy
        server.backend.device("MACH0002").updateTimeUTC = System.currentTimeMillis() + 1;

        // syncDevices reports through a Callback, adapted to a future here, and is started inside
        // db.run.
        CompletableFuture<Void> synced = new CompletableFuture<>();
        db.run(() -> api.syncDevices(new Callback<Void>() {
            @Override
            public void onSuccess(Void reply) {
                synced.complete(null);
            }

            @Override
            public void onError(Throwable error) {
                synced.completeExceptionally(error);
            }
        }));
        // Blocks up to ten seconds; an onError call surfaces here as ExecutionException.
        synced.get(10, TimeUnit.SECONDS);

        // Stored devices are indexed by machId for the checks. MACH0009, which the account does
        // not own, must be gone. MACH0001 must be added with the backend's token and FULL type.
        // The stale address ending 99 and the old token of MACH0002 must be replaced by the
        // backend's values, since its backend update time was set later than the stored 1000.
        Map<String, RegisteredDevice> stored = new HashMap<>();
        for (RegisteredDevice device : db.call(repository::getAllPages)) {
            stored.put(device.getMachId(), device);
        }
        assertEquals(2, stored.size());
        assertEquals("c2VjcmV0MQ==", stored.get("MACH0001").getToken());
        assertEquals(AccessLevel.FULL, stored.get("MACH0001").getType());
        assertEquals("AA:00:00:00:00:02", stored.get("MACH0002").getAddress());
        assertEquals("c2VjcmV0Mg==", stored.get("MACH0002").getToken());
    }
}
