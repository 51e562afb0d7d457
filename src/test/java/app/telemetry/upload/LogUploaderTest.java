/*
 * Checks that LogUploader, given a repository holding two value-change rows, posts them to the
 * server's remote-logger endpoint and then empties the store. The rows are seeded through
 * DatabaseTestSupport and the uploader's own polling does the rest. The test loops until getItems
 * returns nothing, so the deletion is what ends the wait. Only after that does it stop the poller,
 * the scheduler and the executor, in that order, and read what the server recorded for MACH0001.
 */
package app.telemetry.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.net.HttpClient;
import logging2.LogcatLoggerFactory;
import model.ValueLog;
import task.scheduler.BoundedExecutor;
import task.scheduler.Scheduler;

import com.misarex.app.database.DatabaseTestSupport;
import com.misarex.app.database.MachRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import misarex.com.machremote.R;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUploaderTest {

    @Test
    public void uploadSendsTheStoredRowsAndThenDeletesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(0);
        DatabaseTestSupport db = new DatabaseTestSupport();
        MachRepository repository = new MachRepository(app);
        // The rows are copied into an ArrayList, so saveItems gets a resizable list rather than
        // the fixed-size view Arrays.asList returns.
        db.run(() -> repository.saveItems(new ArrayList<>(Arrays.asList(
                new ValueLog(1000L, "MACH0001", "LIGHT_1", "1"), new ValueLog(2000L, "MACH0001", "LIGHT_1", "0")))));

        Scheduler scheduler = new Scheduler(new LogcatLoggerFactory());
        BoundedExecutor executor = new BoundedExecutor(30L, 100);
        // The upload target is the app's backend_remote_logger_url string passed through
        // server.url, so the uploader posts to this test's server.
        LogUploader uploader = new LogUploader(server.url(app.getString(R.string.backend_remote_logger_url)), new HttpClient(),
                scheduler, executor, repository);
        // The 10 s real-time deadline bounds the wait. Each pass asks for up to 500 stored rows of
        // MACH0001 and fails with "rows still stored" once the deadline has passed with rows left.
        // The 50 ms sleeps give the executor's threads time to run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!db.call(() -> repository.getItems("MACH0001", 500)).isEmpty()) {
            assertTrue("rows still stored", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        // Polling is stopped before the scheduler and executor shut down, so no further upload is
        // triggered while the server's log is read.
        uploader.stopPolling();
        scheduler.shutdown();
        executor.shutdownAndAwait();

        // The assertions expect exactly two entries with the 1000 ms row first, sent as a
        // value_change message whose content maps LIGHT_1 to "1".
        List<JSONObject> received = server.logs.valueLogs("MACH0001");
        assertEquals(2, received.size());
        assertEquals(1000L, received.get(0).getLong("timestamp"));
        assertEquals("value_change", received.get(0).getString("message_type"));
        assertEquals("1", received.get(0).getJSONObject("content").getString("LIGHT_1"));
        server.stop();
        db.close();
    }
}
