/*
 * One queued GATT operation. It holds the target service and characteristic, an optional timeout
 * and a Boolean callback, plus two fields the queue sets while the operation is in flight: the
 * timeout task and the callback-called flag. isCancelled reads the same flag as isCallbackCalled,
 * so marking the callback as called is what cancels the operation.
 */
package blemessage;

import java.util.UUID;

import app.callback2.Callback;
import task.scheduler.Cancellable;

/**
 * One GATT operation waiting in BasicBleService's queue. Its callback is called at most once,
 * by the GATT result, the timeout or a failure to start.
 */
public abstract class BleMessage {
    private final long id;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    /**
     * A boxed Long, so null can mean no timeout; for example, DescriptorMessage always passes
     * 5000.
     */
    private final Long timeout;
    private final Callback<Boolean> callback;
    /**
     * Null until setTimeoutTask is called; it is kept here so whoever handles the result can
     * cancel the pending timeout.
     */
    private Cancellable timeoutTask;
    /**
     * Starts false, and only setCallbackCalled changes it; it guards the at-most-once call of the
     * callback.
     */
    private boolean callbackCalled = false;

    protected BleMessage(long id, UUID serviceUuid, UUID characteristicUuid, Long timeout, Callback<Boolean> callback) {
        this.id = id;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.timeout = timeout;
        this.callback = callback;
    }

    public long getId() {
        return id;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public Callback<Boolean> getCallback() {
        return callback;
    }

    /**
     * Milliseconds to wait for the GATT result, or null to report the start result at once.
     */
    public Long getTimeout() {
        return timeout;
    }

    public Cancellable getTimeoutTask() {
        return timeoutTask;
    }

    public void setTimeoutTask(Cancellable timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    public boolean isCallbackCalled() {
        return callbackCalled;
    }

    public void setCallbackCalled(boolean callbackCalled) {
        this.callbackCalled = callbackCalled;
    }

    /**
     * True once the operation has been given up (its callback was called), so a late GATT
     * result no longer belongs to it.
     */
    public boolean isCancelled() {
        return callbackCalled;
    }
}
