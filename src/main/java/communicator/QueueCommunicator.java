/*
 * Sends requests to a device one at a time. Each public send method enqueues a task, starts it if
 * nothing is in flight, and then polls until a listener callback marks it done or its timeout
 * passes. A SystemRequest goes through the DeviceCommunicator and is keyed by its UUID. Any other
 * request goes through the DlpProtocol and is keyed by a rolling integer ID. The queue list is
 * also the lock for the current task and that task's fields, which callbacks write and the polling
 * loop reads. Once a result is taken or the wait times out, current is cleared and the next queued
 * task is sent.
 */
package communicator;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import app.callback2.Callback;
import transport.DeviceCommunicator;
import device.dlp.DlpProtocol;
import app.uart.callback.ConnectCallback;
import app.uart.callback.IndexedDataCallback;
import app.uart.callback.UuidDataCallback;
import logging3.Logger2;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import app.protocol.Request;
import app.protocol.SystemRequest;
import codec.HexUtil;

import java.util.LinkedList;
import java.util.UUID;

public class QueueCommunicator {

	/**
	 * Extra milliseconds added to each task's timeout in awaitResult, so a task timeout of 200
	 * gives up to 220 ms of polling.
	 */
	private static long baseTimeout = 20;
	/**
	 * Most waiting tasks kept; enqueue drops the oldest ones beyond this count.
	 */
	private static final int CONTROL_FRAMES = 20;
	/**
	 * DLP IDs cycle through 0 to 79, so the ID after 79 is 0 again.
	 */
	private static final int MAX_ID = 80;
	// DLP code that marks a response without error
	private static final int DLP_OK = 1337;
	/**
	 * Used when a non-system request has no timeout, and also the lowest timeout such a request
	 * can get.
	 */
	private long defaultTimeout = 200;

	private UuidDataCallback genericListener;
	private IndexedDataCallback frameListener;

	/**
	 * FIFO of waiting tasks; its monitor also guards current and every Task field.
	 */
	private final LinkedList<Task> queue = new LinkedList<>();
	private int nextId = 0;
	/**
	 * The single task that has been sent and is awaiting a response, or null when idle. Incoming
	 * responses are matched only against this task.
	 */
	private Task current = null;
	private final Logger2 log;
	private final DlpProtocol dlpCommunicator;
	private final DeviceCommunicator deviceCommunicator;


	/**
	 * Gets a logger from the factory, then replaces the default timeout.
	 */
	public QueueCommunicator(DlpProtocol dlpCommunicator, DeviceCommunicator deviceCommunicator, long timeout, LoggerFactory logFactory) {
		this(dlpCommunicator, deviceCommunicator, logFactory.getLogger(QueueCommunicator.class));
		this.defaultTimeout = timeout;
	}

	/**
	 * Registers both listeners here, so responses from either communicator reach this instance as
	 * soon as it exists.
	 */
	public QueueCommunicator(DlpProtocol dlpCommunicator, DeviceCommunicator deviceCommunicator, Logger2 log) {
		this.log = log;
		this.dlpCommunicator = dlpCommunicator;
		this.deviceCommunicator = deviceCommunicator;
		registerFrameListener();
		registerGenericListener();
	}

	/**
	 * Returns the ID that responses must carry. A SystemRequest uses its UUID and its own timeout,
	 * with no lower bound. Other requests take the next rolling integer, and their timeout is
	 * raised to defaultTimeout: a request timeout of 50 with a default of 200 becomes 200, and a
	 * null timeout also becomes 200.
	 */
	private Object enqueue(Request message) {
		synchronized (queue) {
			Task task;
			Object id;
			if (message instanceof SystemRequest) {
				SystemRequest gsm = (SystemRequest) message;
				id = gsm.getUuid();
				task = new Task(id, message, gsm.getTimeout());
			} else {
				id = nextId;
				nextId++;
				if (nextId >= MAX_ID) {
					nextId = 0;
				}
				long timeout = (message.getTimeout() != null) ? message.getTimeout() : defaultTimeout;
				if (timeout < defaultTimeout) {
					timeout = defaultTimeout;
				}
				task = new Task(id, message, timeout);
			}
			// The new task goes to the tail, so trimming from the head never removes it.
			queue.addLast(task);
			// drop the oldest tasks when the queue is over capacity
			if (queue.size() > CONTROL_FRAMES) {
				log.info("Communication queue has full capacity!");
				while (queue.size() > CONTROL_FRAMES) {
					queue.removeFirst();
				}
			}
			return id;
		}
	}

	/**
	 * Does nothing while a task is in flight or the queue is empty. Otherwise it moves the head
	 * task into current under the lock and sends it outside the lock.
	 */
	private void sendNext() {
		final Task item;
		synchronized (queue) {
			if (current != null) {
				return;
			}
			if (queue.isEmpty()) {
				return;
			}
			current = queue.removeFirst();
			item = current;
		}

		Request message = item.message;

		// For a CONTROL SystemRequest, a successful send completes the task without data. Other
		// kinds wait for the generic listener to deliver a response.
		if (message instanceof SystemRequest) {
			deviceCommunicator.sendMessage(message, new Callback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					log.debug("Sending GenericSystemMessage to device communicator finished with result: {}.", result);

					// The task completes with success only here, and only for CONTROL
					// SystemRequests.
					if (message.getKind() == Request.Kind.CONTROL) {
						synchronized (queue) {
							if (current != null) {
								current.setSuccess(true);
								current.markDone();
							}
						}
					}
				}

				@Override
				public void onError(Throwable throwable) {
					handleSendError(throwable);
				}
			});
		} else {
			// The cast holds because enqueue gives every non-system task an Integer ID.
			final int id = (Integer) current.id;
			dlpCommunicator.transmit(message, id, new Callback<Boolean>() {
				@Override
				public void onSuccess(Boolean result) {
					// A successful write is only logged; the task completes when the frame
					// listener gets the matching response.
					log.debug("Got response for writing to hardware in QueueCommunicator. Operation of sending message succeeded: {} and ID: {}.", result, id);
				}

				@Override
				public void onError(Throwable throwable) {
					handleSendError(throwable);
				}
			});
		}
	}

	/**
	 * Handles failures from both listeners and fails the current task only when the IDs match. An
	 * int ID boxes to Integer, so it equals the Integer IDs from enqueue.
	 */
	private void handleError(Object id, Throwable throwable) {
		synchronized (queue) {
			if (current == null) {
				log.warn("Error came in QueueCommunicator when not expected. Error: {}", throwable.getMessage());
			} else if (current.id.equals(id)) {
				current.setError(throwable);
				current.markDone();
			} else {
				log.info("We received error {} for message ID {} when expecting response for message ID {}", throwable.getMessage(), id, current.id);
			}
		}
	}

	/**
	 * Fails whichever task is current, without checking any ID.
	 */
	private void handleSendError(Throwable throwable) {
		synchronized (queue) {
			if (current != null) {
				log.warn("Received error response for message with ID {}.", current.id);
				current.setSuccess(false);
				current.setError(throwable);
				current.markDone();
			} else {
				log.error("Received error in sendMessage when not expected. Current task is NULL! Error: ", throwable);
			}
		}
	}

	/**
	 * Handles UUID-keyed responses for SystemRequest tasks. Responses with other UUIDs, or
	 * arriving while a non-system task is current, change nothing.
	 */
	private void registerGenericListener() {
		genericListener = new UuidDataCallback() {
			@Override
			public void onData(UUID id, byte[] payload) {
				synchronized (queue) {
					if (current == null) {
						log.warn("Message came in QueueCommGenericMessageProcessor when not expected. Payload: {}", HexUtil.toHexString(payload));
						return;
					}
					if (!(current.id.equals(id))) {
						log.warn("Response UUID {} doesn't match expected UUID {}.", id, current.id);
						return;
					}

					if (current.message instanceof SystemRequest) {
						// getSequence gives the total expected byte count when a response arrives
						// in segments.
						Integer completeLength = ((SystemRequest) current.message).getSequence();
						if (completeLength != null) {
							// collect segments until the expected length is reached
							if (current.payload == null) {
								current.payload = new byte[completeLength];
							}

							// With an expected length of 10, segments of 6 and then 4 fill the
							// buffer and complete the task. Segments of 6 and then 5 total 11 and
							// fail it.
							int totalReceivedLength = current.receivedLength + payload.length;
							if (totalReceivedLength <= completeLength) {
								try {
									System.arraycopy(payload, 0, current.payload, current.receivedLength, payload.length);
								} catch (Throwable t) {
									current.setError(t);
									current.markDone();
									return;
								}
								current.receivedLength += payload.length;
								if (current.receivedLength == completeLength) {
									current.setSuccess(true);
									current.markDone();
								}
							} else {
								current.setError(new IllegalStateException("Received bigger message than expected. " + "Expected len: " + completeLength + ", received len: " + totalReceivedLength));
								current.markDone();
							}
						} else {
							// When no length is given, the first payload completes the task.
							current.payload = payload;
							current.setSuccess(true);
							current.markDone();
						}
					}
				}
			}

			@Override
			public void onFailure(UUID id, Throwable throwable) {
				handleError(id, throwable);
			}
		};
		deviceCommunicator.setEventListener(genericListener);
	}

	/**
	 * Handles DLP responses keyed by integer ID; frames with other IDs are dropped without
	 * logging.
	 */
	private void registerFrameListener() {
		frameListener = new IndexedDataCallback() {
			@Override
			public void onData(int id, byte[] payload, int errorCode) {

				log.debug("Received message in QueueCommunicator with ID: {}! Message: {}", id, HexUtil.toHexString(payload));

				synchronized (queue) {
					if (current == null) {
						log.warn("Message came in QueueCommunicator when not expected. Payload: {}", HexUtil.toHexString(payload));
						return;
					}

					if (!(current.id.equals(id))) {
						return;
					}

					// Any code other than DLP_OK fails the task, with the payload in hex in the
					// error text.
					if (errorCode != DLP_OK) {
						current.setError(new RequestFailedException("Received error code in DLP " + errorCode + " with message " + HexUtil.toHexString(payload)));
						current.markDone();
						return;
					}

					// For a CONTROL task, an OK frame completes it unless needsPayload is true, in
					// which case a data frame is awaited. A data frame completes it when a payload
					// is needed. Otherwise only the error is set, so the task is not done and
					// awaitResult keeps polling until another frame arrives or the timeout passes.
					if (current.getType() == Request.Kind.CONTROL) {
						if (dlpCommunicator.isOkMessage(payload)) {
							if (!current.needsPayload()) {
								current.payload = payload;
								current.setSuccess(true);
								current.markDone();
							} else {
								log.debug("We received OK message as response to CONTROL frame with ID {}. Expecting payload data to come also...", id);
							}
						} else {
							if (current.needsPayload()) {
								current.payload = payload;
								current.setSuccess(true);
								current.markDone();
							} else {
								current.setError(new MalformedMessageException("We received payload message as response to CONTROL frame. Something went wrong. Message ID " + id + ", response message " + HexUtil.toHexString(payload)));
							}
						}
					} else { //we should take only message with data.
						// For other kinds, OK acknowledgements are skipped and the first non-OK
						// frame becomes the result.
						if (dlpCommunicator.isOkMessage(payload)) {
							log.debug("We received OK message as response to INFO frame with ID {}. Expecting data to come also...", id);
						} else {
							current.payload = payload;
							current.setSuccess(true);
							current.markDone();
						}
					}
				}
			}

			@Override
			public void onFailure(int id, Throwable throwable) {
				handleError(id, throwable);
			}
		};
		dlpCommunicator.setHandler(frameListener);
	}

	@SneakyThrows
	private Result awaitResult(Object id) {
		long startTime = System.currentTimeMillis();
		long timeout = current.getTimeout();
		// poll until the current task is done or the timeout passes
		while (System.currentTimeMillis() - startTime < baseTimeout + timeout) {
			boolean finished = false;
			byte[] resultBytes = null;
			boolean resultBool = false;
			Throwable error = null;

			synchronized (queue) {
				if (current.id.equals(id) && current.isDone()) {
					finished = true;
				}

				if (finished) {
					resultBool = current.success;
					resultBytes = current.payload;
					error = current.getError();
					current = null;
				}
			}

			if (finished) {
				sendNext();
				return new Result(resultBool, resultBytes, error);
			}
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
			}
		}
		synchronized (queue) {
			current = null;
		}
		sendNext();
		throw new DeviceTimedoutException("Device timeout in Queue communicator.");
	}

	/**
	 * Passes the handler to the DLP protocol's write method.
	 */
	public void setHandler(ConnectCallback handler) {
		dlpCommunicator.write(handler);
	}

	public boolean isReady() {
		return dlpCommunicator.isConnected();
	}

	/**
	 * Clears only the waiting tasks; a task already in flight stays current.
	 */
	public boolean reset() {
		synchronized (queue) {
			queue.clear();
		}
		return dlpCommunicator.isReady();
	}

	public boolean isActive() {
		return dlpCommunicator.isOpen();
	}

	/**
	 * Nulls the listener fields under the lock, then resets the DLP link and closes the device
	 * communicator.
	 */
	public void close() {
		synchronized (queue) {
			frameListener = null;
			genericListener = null;
		}
		dlpCommunicator.reset();
		deviceCommunicator.close();
	}

	@SneakyThrows
	public synchronized boolean send(Request message) {
		if (!(message instanceof SystemRequest) && deviceCommunicator.isBlocked()) {
			throw new UartCommunicatorBlockedException("Uart communication is blocked. Message sent to IO board was ignored");
		}
		Object id = enqueue(message);
		sendNext();
		Result r2 = awaitResult(id);
		Throwable t = r2.getError();
		if (t != null) {
			if (t instanceof UartCommunicatorBlockedException) {
				throw new UartCommunicatorBlockedException("Uart communication is blocked. Message sent to IO board was ignored");
			}
			throw new RequestFailedException(t);
		}
		return r2.isSuccess();
	}


	@Deprecated
	public synchronized boolean trySend(Request message) {
		if (!(message instanceof SystemRequest) && deviceCommunicator.isBlocked()) {
			return false;
		}
		Object id = enqueue(message);
		sendNext();
		Result r = awaitResult(id);
		return r.isSuccess();
	}

	@SneakyThrows
	public synchronized byte[] sendForPayload(Request message) {
		if (!(message instanceof SystemRequest) && deviceCommunicator.isBlocked()) {
			throw new UartCommunicatorBlockedException("Uart communication is blocked. Message sent to IO board was ignored");
		}
		Object id = enqueue(message);
		sendNext();
		Result r2 = awaitResult(id);
		Throwable t = r2.getError();
		if (t != null) {
			if (t instanceof UartCommunicatorBlockedException) {
				throw new UartCommunicatorBlockedException("Uart communication is blocked. Message sent to IO board was ignored");
			}
			throw new RequestFailedException(t);
		}
		if (!r2.isSuccess()) {
			throw new RequestFailedException("Exception in QueueCommunicator while waiting for response from device.");
		}
		return r2.getPayload();
	}

	/**
	 * Clears waiting tasks and closes both communicators, then resets and disconnects the DLP link.
	 */
	public boolean flush() {
		synchronized (queue) {
			queue.clear();
		}
		close();
		// The return value is what the DLP restart reports.
		return dlpCommunicator.restart();
	}

	/**
	 * Mutable state of one request, read and written only under the queue lock.
	 */
	private class Task {

		private Object id;
		private Request message;
		private final long timeout;
		private boolean done;
		private boolean success;
		private byte[] payload;
		/**
		 * Number of bytes copied into payload so far for a segmented response.
		 */
		private int receivedLength;
		private Throwable error;

		Task(Object id, Request message, Long timeout) {
			this.id = id;
			this.message = message;
			this.timeout = timeout;
			done = false;
			success = false;
			payload = null;
			receivedLength = 0;
			error = null;
		}

		/**
		 * Comes from message.isValid(); the frame listener uses it to decide whether a CONTROL
		 * task waits for a data frame.
		 */
		private boolean needsPayload() {
			return message.isValid();
		}

		private Throwable getError() {
			return error;
		}

		private Request.Kind getType() {
			return message.getKind();
		}

		private boolean isDone() {
			return done;
		}

		private void setError(Throwable error) {
			this.error = error;
		}

		private void markDone() {
			done = true;
		}

		private void setSuccess(boolean success) {
			this.success = success;
		}

		public long getTimeout() {
			return timeout;
		}
	}

	/**
	 * Snapshot of a finished task, taken under the lock so the caller can read it after current is
	 * cleared.
	 */
	private class Result {
		private boolean success;
		private byte[] payload;
		private Throwable error;

		private Throwable getError() {
			return error;
		}

		public byte[] getPayload() {
			return payload;
		}

		public Boolean isSuccess() {
			return success;
		}

		private Result(boolean success, byte[] payload, Throwable error) {
			this.success = success;
			this.payload = payload;
			this.error = error;
		}
	}

}
