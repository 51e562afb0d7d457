package app.net;

import app.callback2.Callback;
import app.callback2.MessageSender;
import app.logging2.LoggerProvider;

import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import hg.b0_2;
import hg.c0_2;
import hg.d0_2;
import hg.e0_2;
import hg.e_2;
import hg.f_2;
import hg.v_2;
import hg.x_2;
import hg.z_2;

import logging3.Logger2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonHttpClient implements MessageSender {

    public static final x_2 JSON_MEDIA_TYPE = x_2.f("application/json; charset=utf-8");

    private final z_2 client = new z_2();
    private final Logger2 log = new LoggerProvider().getLogger(JsonHttpClient.class);

    private String buildUrl(String baseUrl, HashMap<String, String> queryParams) {
        if (queryParams == null) {
            return baseUrl;
        }
        v_2.a_2 httpUrl = v_2.l(baseUrl).j();
        for (String param : queryParams.keySet()) {
            httpUrl.b(param, queryParams.get(param));
        }
        return httpUrl.c().toString();
    }

    /**
     * A null content type falls back to JSON_MEDIA_TYPE. Each header entry is added once, in the
     * map's iteration order.
     */
    private void buildAndExecute(String unencodedUrl, String json, String contentType, Map<String, String> headers, f_2 callback) {
        final x_2 mediaType = contentType == null ? JSON_MEDIA_TYPE : x_2.f(contentType);
        // With null query params, buildUrl returns the URL unchanged.
        final String url = buildUrl(unencodedUrl, null);
        b0_2.a_2 request = new b0_2.a_2().r(url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                request = request.a(key, headers.get(key));
            }
        }
        execute(request.h(c0_2.c(mediaType, json)).b(), callback);
    }

    private void execute(b0_2 request, f_2 callback) {
        log.debug("Executing request to {}", request.i());
        client.J(request).X(callback);
    }

    /**
     * Any 2xx status goes to onSuccess. Every other status becomes an HttpRequestFailedException
     * carrying the status code and body text. The body is closed when the block exits.
     */
    private void handleResponse(d0_2 response, Callback<String> callback) {
        final int statusCode = response.e();
        try (e0_2 body = response.a()) {
            if (200 <= statusCode && statusCode < 300) { // Success
                String bodyString = body != null ? body.g() : null;
                callback.onSuccess(bodyString);
            } else { // statusCode < 200 || 300 <= statusCode
                String error = body != null ? body.g() : null;
                callback.onError(new HttpRequestFailedException(statusCode, error));
            }
        } catch (Throwable exception) {
            callback.onError(exception);
        }
    }

    @Override
    public void send(String url, String json, Callback<String> callback) {
        sendWithHeaders(url, json, null, null, callback);
    }

    @Override
    public void sendWithHeaders(String url, String message, String contentType, Map<String, String> headers, Callback<String> callback) {
        buildAndExecute(url, message, contentType, headers, new f_2() {
            @Override
            public void a(e_2 call, d0_2 response) {
                handleResponse(response, callback);
            }

            @Override
            public void b(e_2 call, IOException exception) {
                callback.onError(exception);
            }
        });
    }

}
