/*
 * Checks how HttpClient reports two kinds of failure: a request that StandInServer answers with a
 * refusal, and the same request sent after the server has stopped.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.callback2.Callback;

import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {

    /**
     * Posts an empty JSON object, passing 5000 as the timeout argument, and returns the error that
     * the callback delivered. A successful post fails the test.
     */
    private static Throwable failureOfPost(HttpClient client, String url) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        client.post(url, "{}", 5000, new Callback<String>() {
            @Override
            public void onSuccess(String reply) {
                answer.complete(reply);
            }

            @Override
            public void onError(Throwable error) {
                answer.completeExceptionally(error);
            }
        });
        try {
            answer.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("the post succeeded");
    }

    @Test
    public void aRefusedRequestCarriesItsStatusAndANetworkFailureStaysAnIOException() throws Exception {
        StandInServer server = new StandInServer(0);
        String url = server.url("http://127.0.0.1:8480/backend/api/mobile/getConsents");
        HttpClient client = new HttpClient();

        // Without credentials, the server refuses this endpoint with status 401, and the refusal
        // text travels in the exception's detail.
        HttpRequestFailedException refused = (HttpRequestFailedException) failureOfPost(client, url);
        assertEquals(401, refused.getStatusCode());
        assertTrue(refused.getDetail().contains("invalid credentials"));

        // With the server stopped, nothing answers at that address, so the error must be an
        // IOException rather than an HttpRequestFailedException.
        server.stop();
        assertTrue(failureOfPost(client, url) instanceof IOException);
    }
}
