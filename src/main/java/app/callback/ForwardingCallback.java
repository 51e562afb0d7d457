/*
 * Base callback that passes every onError to the callback given at construction, while subclasses
 * implement onSuccess.
 */
package app.callback;

import app.callback2.Callback;

public abstract class ForwardingCallback<Res> implements Callback<Res> {

    private Callback<?> delegate;

    public ForwardingCallback(Callback<?> cb) {

        this.delegate = cb;
    }

    @Override
    public void onError(Throwable t) {
        delegate.onError(t);
    }
}
