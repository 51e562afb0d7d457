/*
 * Builds the two ERP requests and runs any request on OkHttp, turning the outcome into one
 * Callback call with either the body text or an error. buildRequest is static and reads the static
 * ERP_URL, so that field must be set before the first request is built. execute is an instance
 * method, and each RequestFactory owns its own OkHttpClient.
 */
package requests;

import app.callback2.Callback;

import com.misarex.lib.misc.utils.misc.exceptions.HttpRequestFailedException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Client of the vehicle maker's ERP: the equipment list of a chassis (XML of Table rows, each a
 * key and its KEY_VALUE) and the upload that ties a controller and its serial number to that
 * chassis.
 */
public class RequestFactory {
    /**
     * Set by MachApp from the vehicle_erp_url string.
     */
    public static String ERP_URL;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Without machId and serial number this is the chassis' equipment fetch, otherwise the upload.
     */
    public static Request buildRequest(int chassisId, String machId, String serialNumber) {
        if (machId == null && serialNumber == null) {
            // For chassisId 42 this is a GET of ERP_URL followed by equipment?chassisId=42.
            return new Request.Builder().url(ERP_URL + "equipment?chassisId=" + chassisId).get().build();
        }
        FormBody body = new FormBody.Builder()
                .add("chassisId", String.valueOf(chassisId))
                .add("machId", machId)
                .add("serialNumber", serialNumber)
                .build();
        return new Request.Builder().url(ERP_URL + "controllers").post(body).build();
    }

    /**
     * A 2xx body reaches onSuccess as text; any other status is an HttpRequestFailedException.
     */
    public void execute(Request request, Callback<String> callback) {
        // enqueue returns at once and the callback runs later on an OkHttp thread, so callers that
        // touch views must post to the UI thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The try closes the body on every path. body.string() reads the whole body, and a
                // failure while reading falls to the catch and reaches onError.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(body.string());
                    } else {
                        callback.onError(new HttpRequestFailedException(response.code(), body.string()));
                    }
                } catch (Throwable exception) {
                    callback.onError(exception);
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                callback.onError(exception);
            }
        });
    }
}
