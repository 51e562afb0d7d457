/*
 * Runs one request and its response at a time over BLE. sendMessage is synchronized per instance:
 * it enqueues the message, starts it with sendNext if nothing is in flight, then polls every 3 ms
 * until the current task is done or its timeout plus 100 ms passes. Completion comes from another
 * thread: a notification on the notify characteristic marks success, and a failed or refused write
 * marks an error. The queue monitor guards both the queue and currTask, and currTask is cleared on
 * completion or timeout so the next queued message can be sent.
 */
package app.ble;

import static app.ble.BleUuids.notifyCharUuid;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import codec.HexUtil;

import app.callback2.Callback;

import logging3.Logger2;
import logging3.LoggerFactory;

import java.util.LinkedList;
import java.util.UUID;

import lombok.SneakyThrows;

public class HwLte1BleQueue {

    private final Logger2 logger;
    private final BasicBleCommunicator communicator;
    private final LinkedList<QueuedMessage> queue = new LinkedList<>();
    /**
     * The message in flight, or null. While set, sendNext sends nothing new.
     */
    private QueuedMessage currTask = null;

    public HwLte1BleQueue(BasicBleCommunicator communicator, LoggerFactory loggerFactory) {
        this.communicator = communicator;
        this.logger = loggerFactory.getLogger(HwLte1BleQueue.class);
        // Registered once per instance. The listener receives messages from every characteristic
        // and filters them in onResponse.
        communicator.addMessageListener(this::onResponse);
    }

    /**
     * Keeps at most 20 waiting messages by dropping the oldest. For example, adding a 21st removes
     * the head of the list.
     */
    private void enqueue(UUID characteristic, byte[] message, long timeout) {
        synchronized (queue) {
            QueuedMessage newMsg = new QueuedMessage(characteristic, message, timeout);
            queue.addLast(newMsg);
            if (queue.size() > 20) {
                logger.info("Communication queue has full capacity!");
                while (queue.size() > 20) {
                    queue.removeFirst();
                }
            }
        }
    }

    private void sendNext() {
        synchronized (queue) {
            //if there is pending task, then wait for response before sending anything new!
            if (currTask != null) {
                return;
            }

            //if queue empty, there is no other task to send
            if (queue.isEmpty()) {
                return;
            }

            //take next task, assign as current task and remove it from queue
            currTask = queue.removeFirst();
        }

        // The write runs outside the lock. Its callback may run on another thread and reaches
        // failCurrentTask, which takes the lock itself.
        logger.debug("sending message in HwLte1BleQueue...");
        communicator.sendMessageToUuid(currTask.uuid, currTask.data, currTask.timeout, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                logger.debug("Sending message in HwLte1BleQueue to device communicator finished with result: {}.", result);
                // A true result only means the write went out. The task stays pending until a
                // notification arrives, while false fails it at once.
                if (!result) {
                    failCurrentTask(new RequestFailedException("Exception sending message to HW-LTE1 communicator."));
                }
            }

            @Override
            public void onError(Throwable caught) {
                failCurrentTask(caught);
            }
        });
    }

    /**
     * Marks the task done with the error. awaitResponse sees this on its next poll and returns it.
     * With no task in flight the error is only logged.
     */
    private void failCurrentTask(Throwable t) {
        synchronized (queue) {
            if (currTask != null) {
                logger.warn("Received error response for message {}.", currTask);
                currTask.setSuccess(false);
                currTask.setError(t);
                currTask.markDone();
            } else {
                logger.error("Received error in sendMessage when not expected. Current task is NULL! Error: ", t);
            }
        }
    }

    private void onResponse(String receivedUuid, byte[] response) {
        // The comparison ignores case. Data from other characteristics is left to other
        // processors.
        if (!notifyCharUuid.toString().equalsIgnoreCase(receivedUuid)) {
            logger.debug("Will ignore received message, because it was meant for different processor! uuid: {}", receivedUuid);
            return;
        }

        logger.debug("received response for message in HwLte1QueueCommunicator: " + HexUtil.toHexString(response));
        synchronized (queue) {
            // The response is given to whatever task is in flight, and a notification with no task
            // in flight is dropped.
            if (currTask != null) {
                currTask.response = response;
                currTask.setSuccess(true);
                currTask.markDone();
            } else {
                logger.trace("Received message when currTask is null!");
            }
        }
    }

    @SneakyThrows
    private QueueResult awaitResponse() {
        long start = System.currentTimeMillis();
        long timeout = currTask.getTimeout();
        while (System.currentTimeMillis() - start < 100 + timeout) {
            boolean completed;
            boolean success;
            Throwable error;
            byte[] response;

            synchronized (queue) {
                completed = currTask.isDone();
                if (completed) {
                    /*we have response, clear the current task and process response*/
                    success = currTask.success;
                    response = currTask.response;
                    error = currTask.getError();
                    currTask = null;
                } else {
                    response = null;
                    success = false;
                    error = null;
                }
            }
            if (completed) {
                sendNext();
                return new QueueResult(success, response, error);
            } else {
                try {
                    Thread.sleep(3);
                } catch (InterruptedException ignore) {
                }
            }
        }

        synchronized (queue) { /* if timed-out, the task should be cleared so that HwLte1QueueCommunicator can continue to work */
            currTask = null;
        }

        // The timeout is thrown only after the next queued message has been started.
        sendNext();/* try to send another message in the queue */
        throw new DeviceTimedoutException("Device timeout in Queue communicator.");
    }

    /**
     * Its done, success, response and error fields are written by the response and error callbacks
     * and read by awaitResponse, always under the queue lock.
     */
    private class QueuedMessage {
        private final UUID uuid;
        private final byte[] data;
        private final long timeout;

        private boolean done;
        private boolean success;
        private byte[] response;
        private Throwable error;

        /**
         * enqueue passes a primitive long, which is boxed here, so the value is never null.
         */
        QueuedMessage(UUID uuid, byte[] data, Long timeout) {
            this.uuid = uuid;
            this.data = data;
            this.timeout = timeout;
            this.done = false;
            this.success = false;
            this.response = null;
            this.error = null;
        }

        private Throwable getError() {
            return error;
        }

        private boolean isDone() {
            return done;
        }

        private void setError(Throwable error) {
            this.error = error;
        }

        private void markDone() {
            this.done = true;
        }

        private void setSuccess(boolean success) {
            this.success = success;
        }

        public long getTimeout() {
            return this.timeout;
        }
    }

    /**
     * Holds the copied outcome of one task after currTask has been cleared.
     */
    private class QueueResult {
        private final boolean success;
        private final byte[] response;
        private final Throwable error;

        private Throwable getError() {
            return error;
        }

        public byte[] getResponse() {
            return response;
        }

        private QueueResult(boolean success, byte[] response, Throwable error) {
            this.success = success;
            this.response = response;
            this.error = error;
        }
    }

    @SneakyThrows
    public synchronized byte[] sendMessage(UUID characteristic, byte[] message, long timeout) {
        long start = System.currentTimeMillis();
        logger.debug("sending message " + HexUtil.toHexString(message) + " to characteristic " + characteristic.toString() + " with timeout " + timeout + " and start " + start);
        enqueue(characteristic, message, timeout);
        sendNext();
        QueueResult result = awaitResponse();

        //now return the response, or fail if an error was recorded
        if (result.getError() != null) {
            throw new RequestFailedException("Exception in HwLte1QueueCommunicator while waiting for response from device.");
        } else {
            return result.getResponse();
        }
    }
}
