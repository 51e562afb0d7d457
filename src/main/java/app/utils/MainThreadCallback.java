/*
 * Adapts Callback notifications that may arrive on any thread by re-posting them to a given
 * Handler. Subclasses implement onResult and onFailure and receive them on that Handler's thread,
 * in the order they were posted.
 */
package app.utils;

import android.os.Handler;

import app.callback2.Callback;

public abstract class MainThreadCallback<T> implements Callback<T> {
    private Handler handler;

    public MainThreadCallback(Handler handler) {
        this.handler = handler;
    }

    public abstract void onResult(T result);

    public abstract void onFailure(Throwable t);

    private void deliverResult(Object response) {
        // Unchecked cast; T is erased at runtime, so no type check happens here.
        T data = (T) response;

        onResult(data);
    }

    private void deliverError(Throwable t) {
        onFailure(t);
    }

    // Run user callback on the handler's thread
    @Override
    public void onSuccess(T result) {
        handler.post(() -> deliverResult(result));
    }

    @Override
    public void onError(Throwable t) {
        handler.post(() -> deliverError(t));
    }

}
