/*
 * Every request goes through the inherited client. The asynchronous posts build a request, take a
 * client with per-call timeouts from withTimeout, enqueue the call and hand every outcome to the
 * given callback. The blocking post and download share newRequest for URL, query and headers, and
 * call for running the request and checking its status. call closes the body of a failed response
 * itself; a successful body is returned open, and its caller closes it with try-with-resources.
 */
package app.net;

import app.callback2.Callback;

import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client of the cloud services, on top of JsonHttpClient's OkHttp client. Asynchronous posts
 * answer on OkHttp's threads: a 2xx body as text ("" when empty), any other status as
 * HttpRequestFailedException, a network failure as the IOException itself. The blocking calls
 * return the body or throw the same exceptions.
 */
public class HttpClient extends JsonHttpClient {

    private static final MediaType BYTES_MEDIA_TYPE = MediaType.get("application/octet-stream");

    /**
     * A null timeout keeps the client's defaults; otherwise the whole call and each read must end
     * within timeoutMs.
     */
    private OkHttpClient withTimeout(Long timeoutMs) {
        if (timeoutMs == null) {
            return client;
        }
        // newBuilder shares the base client's connection pool and dispatcher; for example, 5000
        // limits both the whole call and each read to 5 seconds, while connect and write keep
        // their defaults.
        return client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    public void post(String url, String json, Callback<String> callback) {
        // A null timeout means the client's default timeouts are used.
        post(url, json, null, callback);
    }

    public void post(String url, String json, long timeoutMs, Callback<String> callback) {
        // Boxing selects the Long overload; passing the primitive would pick this same method
        // again and recurse without end.
        post(url, json, Long.valueOf(timeoutMs), callback);
    }

    public void post(String url, String json, Long timeoutMs, Callback<String> callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_MEDIA_TYPE, json)).build();
        withTimeout(timeoutMs).newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Reading and closing the body, and sorting the status into success or error, is
                // left to handleResponse.
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Posts raw bytes; a 2xx answer reaches the callback as the body's bytes.
     */
    public void post(String url, byte[] body, Long timeoutMs, Callback<byte[]> callback) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(BYTES_MEDIA_TYPE, body)).build();
        withTimeout(timeoutMs).newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, errors included.
                try (ResponseBody responseBody = response.body()) {
                    if (response.isSuccessful()) {
                        // bytes() reads the whole body into memory at once.
                        callback.onSuccess(responseBody.bytes());
                    } else {
                        callback.onError(new HttpRequestFailedException(response.code(), responseBody.string()));
                    }
                } catch (Throwable exception) {
                    // Any exception while reading the body, or thrown by onSuccess itself, ends up
                    // in onError.
                    callback.onError(exception);
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Blocking JSON post with query parameters; a null body is sent as an empty one.
     */
    public String post(String url, HashMap<String, String> query, JSONObject body, HashMap<String, String> headers) throws IOException {
        // A null body becomes an empty string still sent with the JSON media type.
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body == null ? "" : body.toString());
        // A status outside 2xx makes call throw HttpRequestFailedException before any body is read
        // here.
        try (ResponseBody responseBody = call(newRequest(url, query, headers).post(requestBody).build())) {
            return responseBody.string();
        }
    }

    /**
     * Blocking GET of a file.
     */
    public ByteArrayOutputStream download(String url, HashMap<String, String> query, HashMap<String, String> headers) throws IOException {
        try (ResponseBody responseBody = call(newRequest(url, query, headers).get().build())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is held in memory, first as the byte array and then as its copy in
            // the stream; the body is closed when the try block ends.
            out.write(responseBody.bytes());
            return out;
        }
    }

    private Request.Builder newRequest(String url, HashMap<String, String> query, HashMap<String, String> headers) {
        // buildUrl adds the query to the URL, and a null headers map adds no headers.
        Request.Builder request = new Request.Builder().url(buildUrl(url, query));
        if (headers != null) {
            for (String key : headers.keySet()) {
                // addHeader appends rather than replaces, so the same name can be sent more than
                // once.
                request.addHeader(key, headers.get(key));
            }
        }
        return request;
    }

    private ResponseBody call(Request request) throws IOException {
        // execute blocks the calling thread until the answer arrives, so the blocking methods must
        // not run on Android's main thread.
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // The failed body is read into the exception and closed right here.
            try (ResponseBody body = response.body()) {
                throw new HttpRequestFailedException(response.code(), body.string());
            }
        }
        return response.body();
    }
}
