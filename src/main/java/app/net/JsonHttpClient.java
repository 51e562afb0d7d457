/*
 * Sends string bodies as HTTP POST requests through OkHttp and reports the outcome to a
 * Callback<String>. send and sendWithHeaders both go through buildAndExecute, which picks the
 * media type, adds headers and enqueues the call asynchronously on one shared client. The OkHttp
 * callback then routes network failures straight to onError and every received response to
 * handleResponse, so the caller's callback runs on OkHttp's threads rather than the caller's.
 */
package app.net;

import app.callback2.Callback;
import app.callback2.MessageSender;
import app.logging2.LoggerProvider;

import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import logging3.Logger2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonHttpClient implements MessageSender {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    protected final OkHttpClient client = new OkHttpClient();
    private final Logger2 log = new LoggerProvider().getLogger(JsonHttpClient.class);

    /**
     * Each query parameter is added through HttpUrl so it gets encoded; null params return the
     * base URL unchanged. HttpUrl.get throws for a base URL it cannot parse.
     */
    protected String buildUrl(String baseUrl, HashMap<String, String> queryParams) {
        if (queryParams == null) {
            return baseUrl;
        }
        HttpUrl.Builder httpUrl = HttpUrl.get(baseUrl).newBuilder();
        for (String param : queryParams.keySet()) {
            httpUrl.addQueryParameter(param, queryParams.get(param));
        }
        return httpUrl.build().toString();
    }

    private void buildAndExecute(String unencodedUrl, String json, String contentType, Map<String, String> headers, okhttp3.Callback callback) {
        // A null content type falls back to JSON with UTF-8.
        final MediaType mediaType = contentType == null ? JSON_MEDIA_TYPE : MediaType.get(contentType);
        // Null params mean the URL is used exactly as given.
        final String url = buildUrl(unencodedUrl, null);
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                request = request.addHeader(key, headers.get(key));
            }
        }
        execute(request.post(RequestBody.create(mediaType, json)).build(), callback);
    }

    private void execute(Request request, okhttp3.Callback callback) {
        log.debug("Executing request to {}", request.url());
        client.newCall(request).enqueue(callback);
    }

    /**
     * Any 2xx code, such as 204, counts as success and passes the body text or null; any other
     * code, such as 404, becomes an HttpRequestFailedException carrying the code and body.
     * try-with-resources closes the body, and anything thrown while reading or inside the callback
     * itself is handed to onError.
     */
    protected void handleResponse(Response response, Callback<String> callback) {
        final int statusCode = response.code();
        try (ResponseBody body = response.body()) {
            if (200 <= statusCode && statusCode < 300) { // Success
                String bodyString = body != null ? body.string() : null;
                callback.onSuccess(bodyString);
            } else { // statusCode < 200 || 300 <= statusCode
                String error = body != null ? body.string() : null;
                callback.onError(new HttpRequestFailedException(statusCode, error));
            }
        } catch (Throwable exception) {
            callback.onError(exception);
        }
    }

    @Override
    public void send(String url, String json, Callback<String> callback) {
        // Null content type and headers select the JSON default with no extra headers.
        sendWithHeaders(url, json, null, null, callback);
    }

    @Override
    public void sendWithHeaders(String url, String message, String contentType, Map<String, String> headers, Callback<String> callback) {
        buildAndExecute(url, message, contentType, headers, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                callback.onError(exception);
            }
        });
    }

}
