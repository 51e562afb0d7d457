/*
 * Adapts a Boolean completion into a caller's untyped callback: success is forwarded as null and
 * the Boolean is dropped, while errors pass through unchanged.
 */
package app.devices2;

import app.callback2.Callback;

class CompletionAdapter implements Callback<Boolean> {

    final SimulatedDevice device;
    final Callback callback;

    CompletionAdapter(SimulatedDevice self, Callback callback) {
        this.device = self;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean data) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(Throwable e) {
        callback.onError(e);
    }

}
