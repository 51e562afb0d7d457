/*
 * Turns JSON requests into framed, mostly encrypted device commands, sends them over a
 * HwLte1ProtocolCommunicator, and matches replies back to waiting callbacks. handleRequest routes
 * by "type" to one of five handlers, which build a payload (often through payloadCodec) and call
 * sendCommand or enqueueRequest; these append a PendingRequest with a scheduled timeout to the
 * shared pending list and write the frame in chunks. Incoming packets arrive through
 * onMessageReceived, which reassembles chunks and checks framing, CRC and decryption before
 * handing the payload to dispatchResponse. dispatchResponse then resolves the oldest pending entry
 * with that id through completePending or failPending, or pushes the data to valueListener. The
 * pending list is also the lock for all request bookkeeping, and payloadCodec, mtu and the cached
 * JSON are supplied afterwards through package-private setters.
 */
package app.link;

import app.codec.AppCommand;
import app.codec.BusPrefixer;
import app.codec.BusType;
import app.codec.Crc8Calculator;
import app.codec.CommandFramer;
import app.codec.FrameEncoder;
import app.codec.MachConfigCodec;
import app.codec.ResponseCode;
import app.codec.SecureChannel;
import app.codec.SecureChannelException;
import app.codec.StatusCode;
import app.ble.BleUuids;
import app.callback2.Callback;
import app.uart.callback.ConnectCallback;
import app.protocol2.HwLte1ProtocolCommunicator;
import app.device3.Transport;
import app.messages.LoadingMessage;
import events.Listener;
import app.crypto.CryptoAlgorithm;
import codec.BitUtils;
import codec.HexUtil;
import logging3.Logger2;
import logging3.LoggerFactory;
import task.scheduler.AsyncTasks;
import task.scheduler.Cancellable;
import task.scheduler.Scheduler;

import com.misarex.machbasiclte.protocol.HwLte1ProtocolErrors;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLink {
    /**
     * Requests awaiting a reply, in the order they were queued. takePending removes the first
     * match, so when ids are equal the oldest entry wins. The list is also the monitor guarding
     * busyFlag and every add or remove.
     */
    private final LinkedList<PendingRequest> pending = new LinkedList<>();
    private final HwLte1ProtocolCommunicator connection;
    private final Logger2 logger;
    /**
     * Used to build both the cipher and the framer, and sent as-is as the payload of the
     * setSharedSecret command.
     */
    private final byte[] sharedSecret;
    private final SecureChannel cipher;
    private final FrameEncoder requestFactory;
    private final CommandFramer frameBuilder;
    private final BusPrefixer commandEncoder;
    private final Scheduler timer;
    /**
     * Decides whether outgoing frames are split by mtu; it is assigned only in the constructor.
     */
    private Transport.ConnectionType transportType;
    /**
     * One instance is shared by the encoder, the framer and verifyCrc, so both directions use the
     * same checksum.
     */
    private final Crc8Calculator crcCalculator = new Crc8Calculator();

    /**
     * Null until setPayloadCodec is called. Paths that use it earlier throw NullPointerException,
     * and the surrounding catch blocks turn that into an error callback, a failed pending entry
     * or, for notifications, only a log entry.
     */
    private MachConfigCodec payloadCodec;
    /**
     * Receives pushed change events and also copies of value query results; it is null after
     * clearValueListener.
     */
    private HwLte1Api.PushUpdateHandler valueListener;
    private JSONObject devicesJson;
    private JSONObject settingsJson;
    /**
     * Starts at 0 until setMtu is called; it is read only when the transport is Bluetooth.
     */
    private int mtu;
    private JSONObject infoJson;

    /**
     * Reset to 0 by handleRequest and used by verifyCrc as the id to fail. No shown code gives it
     * another value, so CRC failures target id 0, the id every request uses.
     */
    private byte busyFlag = 0x0;

    /**
     * Builds the cipher and the framing helpers from the shared secret, then registers
     * onMessageReceived as the message listener after those helpers are assigned.
     */
    public DeviceLink(final HwLte1ProtocolCommunicator connection, final CryptoAlgorithm cryptoProvider,
                      final byte[] sharedSecret, final Transport.ConnectionType connectionType, LoggerFactory loggerFactory) {
        this.connection = connection;
        logger = loggerFactory.getLogger(DeviceLink.class);
        this.sharedSecret = sharedSecret;
        cipher = new SecureChannel(cryptoProvider, sharedSecret);
        requestFactory = new FrameEncoder(crcCalculator);
        frameBuilder = new CommandFramer(cipher, crcCalculator, sharedSecret);
        commandEncoder = new BusPrefixer();
        timer = new Scheduler();
        transportType = connectionType;

        connection.addMessageListener((address, bytes) -> onMessageReceived(address, bytes));
    }

    /**
     * Removes and returns the first pending entry with this id, or null if none. Because
     * handleRequest gives every request id 0, replies resolve requests in the order they were
     * queued.
     */
    private PendingRequest takePending(final byte messageId) {
        synchronized (pending) {
            PendingRequest target = null;
            for (var iterator = pending.iterator(); iterator.hasNext(); ) {
                var next = iterator.next();
                if (next.messageId() == messageId) {
                    iterator.remove();
                    target = next;

                    break;
                }
            }
            return target;
        }
    }

    /**
     * Returns true when the check fails, not when it passes. It compares data[crcIndex] with the
     * checksum of contentLength bytes starting at contentStart, and on a mismatch fails the entry
     * whose id is busyFlag; callers return early on true. For a 7-byte L1 reply it reads the CRC
     * at index 5 and checksums bytes 1 to 4.
     */
    private boolean verifyCrc(final byte[] data, final int crcIndex, final int contentLength,
                              final byte contentStart) {
        var expected = data[crcIndex];
        var payload = new byte[contentLength];
        System.arraycopy(data, contentStart, payload, 0, contentLength);
        var actual = crcCalculator.checksum(payload);
        if (expected != actual) {
            var err = new HwLte1ProtocolErrors.InvalidCrcException(
                    "Received incorrect CRC in message from device. " +
                            "Received CRC: " + expected + ", " +
                            "should be: " + actual
            );
            logger.trace(err.getMessage());
            failPending(busyFlag, err);
            return true;
        }

        return false;
    }

    /**
     * Returns true when the L1 status ended processing. A missing-shared-secret code fails the
     * waiting request and immediately queues a setSharedSecret request under the same id. Any
     * other non-OK code fails the request with the code's name, and only OK returns false.
     */
    private boolean handleL1Status(final byte messageId, final byte status) {
        if (status == ResponseCode.MISSING_SHARED_SECRET.code) {
            logger.trace("Received missing shared secret response from device");
            failPending(messageId, new HwLte1ProtocolErrors.MissingSharedSecretException());
            try {
                JSONObject setSharedSecretJson = new JSONObject();
                setSharedSecretJson.put("method", "setSharedSecret");

                // handleStorage's setSharedSecret branch enqueues its own entry with a null
                // callback and a fixed 5 s timeout instead of passing this callback on. This
                // callback is invoked only from handleStorage's outer error path.
                handleStorage(setSharedSecretJson, messageId, 5000L, new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        logger.debug("received response setting new shared secret");
                        completePending(messageId, response);
                    }

                    @Override
                    public void onError(Throwable error) {
                        failPending(messageId, error);
                    }
                });
            } catch (Throwable e) {
                logger.error("Error creating or enqueuing request for storing shared-secret.", e);
            }

            // Every status other than OK and the missing-secret code lands here.
            return true;
        } else if (status != ResponseCode.OK.code) {
            final var err = new HwLte1ProtocolErrors.MessageFormatException(
                    "Received L1 error return code from device: " + ResponseCode.nameOf(status)
            );
            logger.trace(err.getMessage());
            failPending(messageId, err);
            return true;
        }

        return false;
    }

    /**
     * Same contract as handleL1Status, but for the status byte inside the decrypted L2 block: true
     * means a non-OK code has already failed the request.
     */
    private boolean handleL2Status(final byte messageId, final byte status) {
        if (status != StatusCode.OK.code) {
            final var err = new HwLte1ProtocolErrors.MessageFormatException(
                    "Received L2 error return code from device: " + StatusCode.nameOf(status) +
                            ", value: " + status
            );
            logger.trace(err.getMessage());
            failPending(messageId, err);
            return true;
        }
        return false;
    }

    /**
     * Builds the frame for the command, encodes it and queues it with its timeout. The last
     * buildFrame argument is true here, while the setSharedSecret path passes false and sends
     * unencrypted.
     */
    private void sendCommand(final AppCommand command, final byte[] payload,
                             final byte messageId, final long timeoutMs,
                             final Callback<JSONObject> callback) {
        var frame = frameBuilder.buildFrame(command, payload, messageId, true);
        var encodedRequest = requestFactory.encode(frame);
        enqueueRequest(encodedRequest, messageId, timeoutMs, callback);
    }

    /**
     * Registers the request and starts writing it while holding the pending lock, so neither a
     * timeout nor a reply lookup can run against the list before the entry is added.
     */
    private void enqueueRequest(final FrameEncoder.EncodedFrame encodedRequest,
                                final byte messageId,
                                final long timeoutMs,
                                final Callback<JSONObject> callback) {
        synchronized (pending) {
            // The request needs the timer handle and the task needs the request, so the task is
            // created first and its back-reference is filled in just after, still under the lock.
            final var timeoutTask = new TimeoutTask(messageId);
            final var timeoutHandle = timer.schedule(
                    timeoutTask,
                    timeoutMs
            );
            final var request = new PendingRequest(
                    encodedRequest,
                    messageId,
                    timeoutMs,
                    callback,
                    timeoutHandle
            );
            timeoutTask.request = request;
            // Appended at the tail so that takePending finds older entries with the same id first.
            pending.addLast(request);

            // only Bluetooth transfers are split by the MTU
            final var packages = encodedRequest.split(
                    transportType == Transport.ConnectionType.BLUETOOTH ? mtu : Integer.MAX_VALUE);
            // One job per chunk; collectInOrder runs them in list order, so chunks are written in
            // sequence.
            final List<AsyncTasks.AsyncJob<Boolean>> jobs = new ArrayList<>();
            for (var i = 0; i < packages.size(); i++) {
                final var index = i;
                jobs.add((Callback<Boolean> done) -> sendChunk(packages, index, timeoutMs, done));
            }

            // Each Boolean is a write result from the communicator, and any false value fails the
            // request. After the first failPending removes the entry, later false values find no
            // entry for this id unless another request shares it.
            AsyncTasks.collectInOrder(jobs, new Callback<List<Boolean>>() {
                @Override
                public void onSuccess(final List<Boolean> result) {
                    logger.debug("Response for sending message {} to HW-LTE1 is: {}", messageId, result);
                    for (final boolean deviceResponse : result) {
                        if (!deviceResponse) {
                            failPending(messageId, new RequestFailedException(
                                    "Failure sending message " + messageId
                            ));
                        }
                    }
                }

                @Override
                public void onError(final Throwable error) {
                    logger.warn("Error sending message {} to HW-LTE1.", messageId, error);
                    failPending(messageId, error);
                }
            });
        }
    }

    //message from LTE1 received
    private ArrayList<byte[]> chunks = new ArrayList<>();

    /**
     * Handles one transport packet, made of a 0x00 start byte, an index, a total count, the
     * content and a 0xff end byte. Content is buffered until the packet whose index equals total
     * arrives, then the joined bytes are parsed as an L1 message. Packets for other UUIDs and
     * malformed packets are dropped without failing any request, so those requests end by timeout.
     * The chunk buffer is used only here and is not guarded by the pending lock.
     */
    private void onMessageReceived(String uuid, byte[] bytes) {
        if (!(BleUuids.rxCharUuid.toString().equalsIgnoreCase(uuid))) {
            logger.debug("Will ignore received message, because it was meant for different processor! uuid: {}", uuid);
            return;
        }

        logger.debug("received message {} for uuid {}", HexUtil.toHexString(bytes), uuid);

        // Six bytes is the smallest packet accepted: three header bytes, at least two content
        // bytes and the end byte.
        if (bytes.length < 6) {
            String errMsg = "Received message with incorrect length. " + "Length: " + bytes.length + ", " + "should be at least 5!";
            logger.trace(errMsg);
            return;
        }

        if (bytes[0] != 0x00 || bytes[bytes.length - 1] != (byte) 0xff) {
            logger.trace("L0_START_CHAR or L0_END_CHAR not on correct place in the message.");
            return;
        }

        // index and total are read as signed bytes.
        byte index = bytes[1];
        byte total = bytes[2];
        // Content is everything between the three-byte header and the end byte; for example, a
        // 10-byte packet yields 6 bytes copied from positions 3 to 8.
        byte[] bytesArray = new byte[bytes.length - 4];

        boolean lastPackage = false;
        if (index == total) {
            lastPackage = true;
        }

        // Index 1 starts a new message and discards anything left from an earlier one. Otherwise
        // the buffer is cleared only on a count mismatch below, so chunks of a finished message
        // stay until the next index-1 packet.
        if (index == 1) {
            if (!chunks.isEmpty()) {
                chunks.clear();
            }
        }
        System.arraycopy(bytes, 3, bytesArray, 0, bytesArray.length);
        chunks.add(bytesArray);
        if (lastPackage) {
            // Chunks are joined in arrival order; only their count is checked against total, not
            // their indices.
            if (chunks.size() == total) {
                int length = 0;
                for (byte[] chunk : chunks) {
                    length += chunk.length;
                }

                byte[] chunkedBytes = new byte[length];
                int index2 = 0;
                for (byte[] chunk : chunks) {
                    System.arraycopy(chunk, 0, chunkedBytes, index2, chunk.length);
                    index2 += chunk.length;
                }

                bytes = chunkedBytes;

                // The joined L1 message must hold at least six bytes; byte 3 is the message id and
                // byte 4 the status.
                if (bytes.length < 6) {
                    logger.trace("Reassembled message too short. Length: " + bytes.length + ", should be at least 6!");
                    return;
                }

                byte messageId = bytes[3];
                byte status = bytes[4];

                // A seven-byte L1 message carries only a status and no L2 block. The status is
                // checked first, then the CRC at index 5 over bytes 1 to 4. If both pass, nothing
                // here resolves the request, so it ends on its timer.
                if (bytes.length == 7) {
                    var noError = handleL1Status(messageId, status);
                    if (noError) {
                        return;
                    }

                    var noCrcError = verifyCrc(bytes, bytes.length - 2, bytes.length - 3, (byte) 0x1);
                    if (noCrcError) {
                        return;
                    }
                } else {
                    // Longer messages carry an encrypted block from index 4 up to, but not
                    // including, the last two bytes; for example, a 20-byte message gives 14 bytes
                    // at indices 4 to 17.
                    var decryptionPayloadLength = bytes.length - 6;
                    var decryptionPayload = new byte[decryptionPayloadLength];
                    System.arraycopy(bytes, 4, decryptionPayload, 0, decryptionPayloadLength);

                    byte[] decodedL2;

                    // A decryption or verification failure is only logged, and the pending request
                    // is left to time out.
                    try {
                        decodedL2 = cipher.decryptAndVerify(decryptionPayload);
                    } catch (SecureChannelException error) {
                        logger.warn("Error unwrapping received message {}", HexUtil.toHexString(decryptionPayload));
                        return;
                    }

                    logger.debug("decodedL2 message: " + HexUtil.toHexString(decodedL2));

                    // L2 layout: bytes 0 and 1 hold the total length as an unsigned short, byte 2
                    // the message id, byte 3 the command, byte 4 the status, then the payload and
                    // a CRC in the last byte. Six bytes is the header plus CRC with an empty
                    // payload.
                    if (decodedL2 == null || decodedL2.length < 6) {
                        var err = new HwLte1ProtocolErrors.InvalidMessageL2(
                                "Invalid message length of L2. " + "Received length: " + (decodedL2 == null ? 0 : decodedL2.length) + ", " + "should be at least 6"
                        );
                        logger.trace(err.getMessage());
                        failPending(messageId, err);
                        return;
                    }

                    var l2HdrLength = BitUtils.toUnsignedShort(decodedL2[0], decodedL2[1]);

                    // The length field must equal the decrypted length exactly, otherwise the
                    // request for the L1 id fails.
                    if (l2HdrLength != decodedL2.length) {
                        var err = new HwLte1ProtocolErrors.InvalidMessageL2(
                                "Invalid message length of L2. " + "Received field in L2: " + l2HdrLength + ", " + "should be: " + decodedL2.length
                        );

                        logger.trace(err.getMessage());
                        failPending(messageId, err);
                        return;
                    }

                    byte messageIdL2 = decodedL2[2];

                    // A reply whose L1 and L2 ids differ fails the request registered under the L1
                    // id.
                    if (messageId != messageIdL2) {
                        var err = new HwLte1ProtocolErrors.InvalidMessageId(
                                "Invalid messageId between L1 and L2. " + "L1: " + messageId + ", " + "L2: " + messageIdL2
                        );
                        logger.trace(err.getMessage());
                        failPending(messageId, err);
                        return;
                    }

                    // Checksums every L2 byte except the last; for a 10-byte block, byte 9 is
                    // checked against bytes 0 to 8. This check runs before the status check.
                    var noCrcError = verifyCrc(decodedL2, decodedL2.length - 1, decodedL2.length - 1, (byte) 0x0);
                    if (noCrcError) {
                        return;
                    }

                    var noError = handleL2Status(messageIdL2, decodedL2[4]);
                    if (noError) {
                        return;
                    }

                    // Unknown command codes fail the request. Known ones go to dispatchResponse
                    // with the payload between the 5-byte header and the CRC, for example bytes 5
                    // to 8 of a 10-byte block.
                    AppCommand appCommand = AppCommand.fromCode(decodedL2[3]);
                    if (appCommand == null) {
                        var err = new HwLte1ProtocolErrors.UnsupportedAppCommandException(
                                "Unsupported appCommand:: " + decodedL2[3]
                        );
                        logger.trace(err.getMessage());
                        failPending(messageId, err);
                        return;
                    }

                    var payload = new byte[decodedL2.length - 6];
                    System.arraycopy(decodedL2, 5, payload, 0, decodedL2.length - 6);
                    logger.debug("received response with appCommand {} and payload {}", appCommand, HexUtil.toHexString(payload));
                    dispatchResponse(appCommand, payload, messageId);
                }
            } else {
                // The chunk count differs from total, so the buffered chunks are discarded and no
                // request is failed.
                logger.trace("bytesArray size doesnt match sequences number after started processing message. Executing cleanup!");
                chunks.clear();
            }
        } else {
            // Intermediate packets are only buffered.
            logger.debug("Message sequence {} out of {} will not be handled yet.", index, total);
        }
    }

    /**
     * Turns a payload into JSON for each command and resolves the oldest pending request with the
     * id; push events go to valueListener instead of, or as well as, a request. Commands that
     * reach the default branch resolve nothing, so their request times out.
     */
    private void dispatchResponse(final AppCommand appCommand, byte[] decodedL2, final byte messageId) {
        switch (appCommand) {
            case COUNT_NOTIFICATIONS:
                try {
                    completePending(messageId, payloadCodec.parseNotificationCount(decodedL2));
                } catch (Exception err) {
                    failPending(messageId, err);
                }
                break;
            // A change event only notifies valueListener, and GET_NOTIFICATIONS only resolves the
            // request. Parse failures here are logged but not passed to failPending, so a failed
            // GET_NOTIFICATIONS ends by timeout.
            case NOTIFICATION_CHANGE_EVENT:
            case GET_NOTIFICATIONS:
                try {
                    final JSONObject notificationChangeJson = payloadCodec.parseNotifications(decodedL2);
                    if (appCommand == AppCommand.NOTIFICATION_CHANGE_EVENT) {
                        if (valueListener != null) {
                            valueListener.onUpdate(notificationChangeJson);
                        } else {
                            logger.trace("Received NOTIFICATION_CHANGE_EVENT, but we don't have handler!");
                        }
                    }

                    if (appCommand == AppCommand.GET_NOTIFICATIONS) {
                        completePending(messageId, notificationChangeJson);
                    }

                } catch (Throwable e) {
                    logger.error("Error constructing JSON from NOTIFICATION_CHANGE_EVENT payload.", e);
                }
                break;
            // A full value read both pushes to valueListener and resolves the request with the
            // same object.
            case GET_ALL_DEVICE_VALUES:
                try {
                    final JSONObject allValuesJson = payloadCodec.parseValues(decodedL2);
                    if (valueListener != null) {
                        valueListener.onUpdate(allValuesJson);
                    } else {
                        logger.trace("Received VALUE_CHANGE_EVENT, but we don't have handler!");
                    }

                    completePending(messageId, allValuesJson);
                } catch (Exception e) {
                    failPending(messageId, e);
                }
                break;
            // The unsolicited VALUE_CHANGE_EVENT only pushes, yet its parse failure still calls
            // failPending, which fails whichever request currently holds this id.
            case VALUE_CHANGE_EVENT:
            case GET_DEVICE_VALUE_FOR_VALUEID:
                try {
                    final JSONObject valueChangeJsonData = payloadCodec.parseValues(decodedL2);
                    if (valueListener != null) {
                        valueListener.onUpdate(valueChangeJsonData);
                    } else {
                        logger.trace("Received VALUE_CHANGE_EVENT, but we don't have handler!");
                    }

                    if (appCommand == AppCommand.GET_DEVICE_VALUE_FOR_VALUEID) {
                        completePending(messageId, valueChangeJsonData);
                    }
                } catch (Exception e) {
                    logger.error("Error parsing VALUE_CHANGE_EVENT.", e);
                    failPending(messageId, e);
                }
                break;
            case GET_DETECTED_VALUEIDS:
                try {
                    completePending(messageId, payloadCodec.parseValueIds(decodedL2));
                } catch (Throwable error) {
                    failPending(messageId, error);
                }
                break;
            // These replies are text: the whole payload becomes the "response" string, decoded
            // with the platform default charset by new String(byte[]).
            case GET_SHARED_SECRET:
            case GET_HARDWARE_TYPE:
            case GET_PRODUCTION_TEST_RESULTS:
            case SEND_CUSTOM_AT_COMMAND_AND_RETURN_RESPONSE:
            case GET_USE_CASE:
            case GET_PRODUCTION_DATE:
            case DIRECT_READ_DATA_FROM_FLASH:
            case EXECUTE_PING_AND_RETURN_RESPONSE:
                // An empty payload fails the request, but execution continues. completePending
                // then finds no entry for this id unless another request was queued with it.
                if (decodedL2.length < 1) {
                    logger.trace("Error: response for command " + appCommand + " should be at least 1 byte!");
                    failPending(messageId, new RequestFailedException(
                            "Error: response for command " + appCommand + " should be at least 1 byte!"
                    ));
                }
                logger.debug("received response for AppCommand " + appCommand + ": " + new String(decodedL2));
                try {
                    JSONObject response = new JSONObject();
                    response.put("response", new String(decodedL2));
                    completePending(messageId, response);
                } catch (JSONException err) {
                    failPending(messageId, err);
                }
                break;
            // Replies to frames sent on a hardware interface are parsed by the codec.
            case SEND_INFO_FRAME_TO_DEVICE:
            case SEND_CONTROL_FRAME_TO_DEVICE:
                try {
                    completePending(messageId, payloadCodec.parseHardwareInterfaceResponse(decodedL2));
                } catch (Exception err) {
                    failPending(messageId, err);
                }
                break;
            // Acknowledgement replies: success is true only when the first payload byte is 0x01,
            // and any other value yields false.
            case SET_HARDWARE_TYPE:
            case SET_SHARED_SECRET:
            case SET_USE_CASE:
            case SET_PRODUCTION_DATE:
            case SET_PRODUCTION_TEST_RESULTS:
            case SET_DETECTED_DEVICES:
            case DIRECT_WRITE_DATA_TO_FLASH:
            case DISMISS_NOTIFICATIONS:
            case SYSTEM_RESET:
            case INTERNAL_RESET:
            case CHECK_DEVICE_CONNECTED:
            case SET_CAN_FILTER:
                // An empty payload fails the request here. Reading decodedL2[0] then throws, and
                // its catch calls failPending again, which finds no entry unless another request
                // shares the id.
                if (decodedL2.length < 1) {
                    logger.trace("Error: response for command " + appCommand + " should be at least 1 byte!");
                    failPending(messageId, new RequestFailedException(
                            "Error: response for command " + appCommand + " should be at least 1 byte!"
                    ));
                }
                logger.debug("received response for AppCommand " + appCommand + ": " + HexUtil.toHexString(decodedL2));
                try {
                    boolean success = decodedL2[0] == 0x01;
                    JSONObject response = new JSONObject();
                    response.put("success", success);
                    completePending(messageId, response);
                } catch (Exception err) {
                    failPending(messageId, err);
                }
                break;
            // The set-value result is parsed into per-value outcomes by parseSuccesses.
            case SET_DEVICE_VALUE_FOR_VALUEID:
                try {
                    completePending(messageId, payloadCodec.parseSuccesses(decodedL2));
                } catch (Exception err) {
                    failPending(messageId, err);
                }
                break;
            // Starting the scanner and listing detected devices both produce a device list through
            // parseDevices.
            case START_DEVICE_SCANNER:
            case GET_DETECTED_DEVICES:
                try {
                    completePending(messageId, payloadCodec.parseDevices(decodedL2));
                } catch (Throwable err) {
                    failPending(messageId, err);
                }
                break;
            // A FACTORY_RESET reply is reported to the waiting request as an
            // IllegalStateException.
            case FACTORY_RESET: {
                var err = new IllegalStateException(
                        "Received L2 response for command that is not implemented yet! " +
                                "Command: " + appCommand + ", payload: " + HexUtil.toHexString(decodedL2)
                );
                logger.info(err.getMessage());
                failPending(messageId, err);
                break;
            }
            default:
                break;
        }
    }

    /**
     * One outstanding request: its encoded frame, id, timeout, callback (null for setSharedSecret)
     * and the handle that cancels its timer. It does not override equals, so removing it from the
     * list by object matches this exact instance.
     */
    private class PendingRequest {
        private final FrameEncoder.EncodedFrame frame;
        private final byte messageId;
        private final long timeoutMs;
        private final Callback<JSONObject> callback;
        private final Cancellable timeoutHandle;

        PendingRequest(final FrameEncoder.EncodedFrame frame, final byte messageId, final long timeoutMs,
                       final Callback<JSONObject> callback, final Cancellable timeoutHandle) {
            this.frame = frame;
            this.messageId = messageId;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
            this.timeoutHandle = timeoutHandle;
        }

        public Callback<JSONObject> callback() {
            return callback;
        }

        public byte messageId() {
            return messageId;
        }

        public Cancellable timeoutHandle() {
            return timeoutHandle;
        }
    }

    /**
     * Timer job for one request; it keeps the id for the error message and the exact entry to
     * remove.
     */
    private class TimeoutTask implements Runnable {
        private final byte messageId;
        // the entry this timeout belongs to; set under the lock before the timer can run
        private PendingRequest request;

        private TimeoutTask(byte messageId) {
            this.messageId = messageId;
        }

        /**
         * Runs on the timer. If a reply or failure already removed its entry, it does nothing.
         * Another entry with the same id is left to its own timeout.
         */
        @Override
        public void run() {
            final PendingRequest pendingRequest;
            synchronized (pending) {
                // Test and removal happen in one step under the lock, so when a reply races the
                // timer only one of them gets the entry. The callback then runs outside the lock.
                pendingRequest = pending.remove(request) ? request : null;
            }
            if (pendingRequest != null) {
                final Callback<JSONObject> callback = pendingRequest.callback();
                if (callback != null) {
                    callback.onError(new TimeoutException(
                            "Timeout exception occurred while waiting for response to messageId " + messageId
                    ));
                }
            }
        }
    }

    /**
     * Removes the oldest entry with this id, cancels its timer and reports the error; it does
     * nothing when no entry matches. The callback runs after takePending has released the lock, so
     * a callback that queues a new request does not run while the lock is held.
     */
    private void failPending(final byte messageId, final Throwable error) {
        final var request = takePending(messageId);
        if (request != null) {
            request.timeoutHandle().cancel();
            if (request.callback() != null) {
                request.callback().onError(error);
            }
        }
    }

    /**
     * Success counterpart of failPending, with the same lookup, timer cancellation and
     * null-callback handling.
     */
    private void completePending(final byte messageId, final JSONObject response) {
        final var request = takePending(messageId);
        if (request != null) {
            request.timeoutHandle().cancel();
            if (request.callback() != null) {
                request.callback().onSuccess(response);
            }
        }
    }

    /**
     * Writes one chunk with the request's timeout; done receives the communicator's Boolean
     * result, which the collector in enqueueRequest checks.
     */
    private void sendChunk(final ArrayList<byte[]> packages, final int index,
                           final long timeoutMs, final Callback<Boolean> done) {
        byte[] chunk = packages.get(index);
        logger.debug("sending message of length: " + chunk.length + " to HW-LTE1: {}", HexUtil.toHexString(chunk));
        connection.writeFrame(chunk, timeoutMs, done);
    }

    /**
     * Handles "config" methods. getMachHistory and getDevicesJson answer at once from local state
     * (an empty object, and the cached devicesJson, which is null until setDevicesJson), while the
     * rest become device commands. Any exception, including a missing "method" key or a codec
     * failure, goes to callback.onError.
     */
    private void handleConfig(JSONObject content, byte messageId, long timeoutMs, Callback<JSONObject> callback) {
        logger.debug("processing config with content: {}", content.toString());
        try {
            String method = content.get("method").toString();
            switch (method) {
                case "startDeviceScanner": {
                    // The value passed is milliseconds divided by 1000.0, a double such as 5.5 for
                    // 5,500 ms, which HexUtil.toBytes turns into 4 bytes.
                    byte[] epochSecondsBytes = HexUtil.toBytes(System.currentTimeMillis() / 1000.0, 4);
                    sendCommand(AppCommand.START_DEVICE_SCANNER, epochSecondsBytes, messageId, timeoutMs, callback);
                    break;
                }
                case "getDetectedDevices":
                    sendCommand(AppCommand.GET_DETECTED_DEVICES, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "storeVehicleConfig":
                    byte[] payloadSetDevices = payloadCodec.encodeSetDevices(content);
                    sendCommand(AppCommand.SET_DETECTED_DEVICES, payloadSetDevices, messageId, timeoutMs, callback);
                    break;
                case "getMachHistory":
                    callback.onSuccess(new JSONObject());
                    break;
                case "checkDeviceConnected":
                    byte[] payloadCheckDeviceConnected = payloadCodec.encodeDriverId(content);
                    sendCommand(AppCommand.CHECK_DEVICE_CONNECTED, payloadCheckDeviceConnected, messageId, timeoutMs, callback);
                    break;
                case "getDetectedValueIds":
                    sendCommand(AppCommand.GET_DETECTED_VALUEIDS, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "getDevicesJson":
                    callback.onSuccess(devicesJson);
                    break;
                default: {
                    String errorMsg = "No such method in `config` handler: " + method;
                    callback.onError(new IllegalArgumentException(errorMsg));
                }
            }
        } catch (Throwable error) {
            logger.error("Error processing config request!", error);
            callback.onError(error);
        }
    }

    /**
     * Unlike the other handlers, this one receives the whole request and reads "content" itself,
     * so its method sits at request.content.method like the others. A ClassCastException from
     * content or params that is not a JSONObject, or from a payload that is not a byte[], is
     * caught below and sent to the callback.
     */
    private void handleDevice(JSONObject content, byte messageId, long timeoutMs, Callback<JSONObject> callback) {
        logger.debug("processing device request: {}", content.toString());
        try {
            JSONObject body = (JSONObject) content.get("content");
            String method = body.get("method").toString();

            switch (method) {
                case "getValuesAll":
                    // forceSend is read when present, but its value does not change the command;
                    // the full value read always uses a fixed 10 s timeout instead of timeoutMs.
                    if (body.has("forceSend")) {
                        body.getBoolean("forceSend");
                    }
                    sendCommand(AppCommand.GET_ALL_DEVICE_VALUES, new byte[0], messageId, 10 * 1000L, callback);
                    break;
                // Answered from the codec's current configuration without contacting the device.
                case "getMachConfiguration":
                    callback.onSuccess(payloadCodec.machConfig);
                    break;
                case "getValue":
                    try {
                        byte[] payloadGet = payloadCodec.encodeValueId(body);
                        sendCommand(AppCommand.GET_DEVICE_VALUE_FOR_VALUEID, payloadGet, messageId, timeoutMs, callback);
                    } catch (Throwable err) {
                        callback.onError(err);
                    }
                    break;
                case "setValue":
                    try {
                        byte[] payloadSetValue = payloadCodec.encodeSetValueRequest(body);
                        sendCommand(AppCommand.SET_DEVICE_VALUE_FOR_VALUEID, payloadSetValue, messageId, timeoutMs, callback);
                    } catch (Throwable err) {
                        callback.onError(err);
                    }
                    break;
                case "sendCustomAtCommand":
                    try {
                        byte[] customCmdBytes = body.getString("command").getBytes(StandardCharsets.UTF_8);
                        sendCommand(AppCommand.SEND_CUSTOM_AT_COMMAND_AND_RETURN_RESPONSE, customCmdBytes, messageId, timeoutMs, callback);
                    } catch (Throwable err) {
                        callback.onError(err);
                    }
                    break;
                case "sendInfoFrameToDevice":
                case "sendControlFrameToDevice":
                    JSONObject params = (JSONObject) body.get("params");
                    // interfaceId is cast to a byte, so 260 becomes 4. payload must already be a
                    // byte[] stored in the JSON, and it is combined with the bus type by
                    // commandEncoder.prependBusType.
                    byte interfaceId = (byte) params.getInt("interfaceId");
                    byte[] payload = (byte[]) params.get("payload");

                    BusType type = BusType.fromCode(interfaceId);
                    byte[] busPayload = commandEncoder.prependBusType(type, payload);

                    // The method name alone decides between the info-frame and control-frame
                    // commands.
                    AppCommand command = method.equals("sendInfoFrameToDevice") ? AppCommand.SEND_INFO_FRAME_TO_DEVICE : AppCommand.SEND_CONTROL_FRAME_TO_DEVICE;
                    sendCommand(command, busPayload, messageId, timeoutMs, callback);
                    break;
                case "executePingRequest":
                    sendCommand(AppCommand.EXECUTE_PING_AND_RETURN_RESPONSE, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "setCanFilter":
                    // The CAN filter payload is always combined with BusType.CAN, whatever
                    // interface the caller has in mind.
                    JSONObject canParams = (JSONObject) body.get("params");
                    byte[] canPayload = (byte[]) canParams.get("payload");
                    byte[] prefixedCanPayload = commandEncoder.prependBusType(BusType.CAN, canPayload);
                    sendCommand(AppCommand.SET_CAN_FILTER, prefixedCanPayload, messageId, timeoutMs, callback);
                    break;
                default: {
                    String errorMsg = "No such method in `device` handler: " + method;
                    callback.onError(new IllegalArgumentException(errorMsg));
                }
            }

        } catch (Throwable t) {
            logger.error("Error processing device request!", t);
            callback.onError(t);
        }
    }

    /**
     * Handles "storage" methods: factory data reads and writes, flash access and shared-secret
     * provisioning. handleL1Status also calls it after the device reports a missing shared secret.
     */
    private void handleStorage(JSONObject content, byte messageId, long timeoutMs, Callback<JSONObject> callback) {
        logger.debug("processing storage with content: {}", content.toString());
        try {
            String method = content.get("method").toString();
            switch (method) {
                case "getSharedSecret":
                    sendCommand(AppCommand.GET_SHARED_SECRET, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "getProductionDate":
                    sendCommand(AppCommand.GET_PRODUCTION_DATE, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "getHardwareType":
                    sendCommand(AppCommand.GET_HARDWARE_TYPE, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "getUseCase":
                    sendCommand(AppCommand.GET_USE_CASE, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "getProductionTestResults":
                    sendCommand(AppCommand.GET_PRODUCTION_TEST_RESULTS, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "setProductionDate":
                    // The production date value is sent as 4 bytes produced by HexUtil.toBytes.
                    long actualDate = content.getLong("payload");
                    byte[] productionDateBytes = HexUtil.toBytes(actualDate, 4);
                    sendCommand(AppCommand.SET_PRODUCTION_DATE, productionDateBytes, messageId, timeoutMs, callback);
                    break;
                case "setHardwareType":
                    // Only the low 8 bits of the hardware type are sent, so 300 becomes 44.
                    byte hwtype = (byte) content.getInt("payload");
                    sendCommand(AppCommand.SET_HARDWARE_TYPE, new byte[]{hwtype}, messageId, timeoutMs, callback);
                    break;
                case "setUseCase":
                    // The use-case and test-result strings are encoded by String.getBytes() with
                    // the platform default charset.
                    String usecaseStr = content.getString("payload");
                    sendCommand(AppCommand.SET_USE_CASE, usecaseStr.getBytes(), messageId, timeoutMs, callback);
                    break;
                case "setProductionTestResults":
                    String testresult = content.getString("payload");
                    sendCommand(AppCommand.SET_PRODUCTION_TEST_RESULTS, testresult.getBytes(), messageId, timeoutMs, callback);
                    break;
                case "setSharedSecret":
                    // sent unencrypted, with a fixed timeout and without a callback
                    byte[] payload = sharedSecret;
                    // The payload is the same shared secret this link was built with. timeoutMs
                    // and callback are not used in this branch, and a build or queue failure goes
                    // to failPending for this id.
                    try {
                        var frame = frameBuilder.buildFrame(AppCommand.SET_SHARED_SECRET, payload, messageId, false);
                        enqueueRequest(requestFactory.encode(frame), messageId, 5000L, null);
                    } catch (Throwable err) {
                        logger.error("Error creating or enqueuing request for storing shared-secret.", err);
                        failPending(messageId, err);
                    }
                    break;
                case "directDataReadFromFlash":
                    // Flash read and write payloads are encoded by the codec from the whole
                    // content object.
                    byte[] directDataReadPayload = payloadCodec.encodeMemoryRead(content);
                    sendCommand(AppCommand.DIRECT_READ_DATA_FROM_FLASH, directDataReadPayload, messageId, timeoutMs, callback);
                    break;
                case "directDataWriteToFlash":
                    byte[] directDataWritePayload = payloadCodec.encodeMemoryWrite(content);
                    sendCommand(AppCommand.DIRECT_WRITE_DATA_TO_FLASH, directDataWritePayload, messageId, timeoutMs, callback);
                    break;
                default: {
                    String errorMsg = "No such method in `storage` handler: " + method;
                    callback.onError(new IllegalArgumentException(errorMsg));
                }
            }
        } catch (Throwable error) {
            logger.error("Error processing storage request!", error);
            callback.onError(error);
        }
    }

    /**
     * Handles "systemRequest" methods. getMachInfo returns the cached infoJson (null until
     * setInfoJson) and getMachUserSettings returns an empty object, both without device traffic.
     */
    private void handleSystemRequest(JSONObject content, byte messageId, long timeoutMs, Callback<JSONObject> callback) {
        logger.debug("processing systemRequest with content: {}", content.toString());
        try {
            String method = content.get("method").toString();
            switch (method) {
                case "getMachInfo":
                    callback.onSuccess(infoJson);
                    break;
                case "getMachUserSettings":
                    callback.onSuccess(new JSONObject());
                    break;
                case "setSamplingInterval":
                    // setSamplingInterval is rewritten as a one-item set-value request, so
                    // {"interval": 2.7, "valueId": "x"} becomes
                    // {"request":[{"valueId":"x","value":2}]}, because intValue truncates. A
                    // non-Number interval or non-String valueId throws ClassCastException, which
                    // the outer catch reports.
                    JSONObject params = (JSONObject) content.get("params");

                    if (!params.has("interval") || !params.has("valueId")) {
                        callback.onError(new IllegalArgumentException("Missing 'interval' or 'valueId' keys in request setSamplingInterval! Request: " + content));
                        // Breaking out after the error callback ensures nothing is sent.
                        break;
                    }
                    Number interval = (Number) params.get("interval");
                    String valueId = (String) params.get("valueId");

                    JSONObject samplingIntervalObj = new JSONObject();
                    samplingIntervalObj.put("valueId", valueId);
                    samplingIntervalObj.put("value", interval.intValue());
                    JSONArray requestArr = new JSONArray();
                    requestArr.put(samplingIntervalObj);
                    JSONObject samplingIntervalRequest = new JSONObject();
                    samplingIntervalRequest.put("request", requestArr);

                    try {
                        byte[] payloadSampling = payloadCodec.encodeSetValueRequest(samplingIntervalRequest);
                        sendCommand(AppCommand.SET_DEVICE_VALUE_FOR_VALUEID, payloadSampling, messageId, timeoutMs, callback);
                    } catch (Throwable err) {
                        callback.onError(err);
                    }
                    break;
                case "reboot":
                    sendCommand(AppCommand.SYSTEM_RESET, new byte[0], messageId, timeoutMs, callback);
                    break;
                case "internalReset":
                    sendCommand(AppCommand.INTERNAL_RESET, new byte[0], messageId, timeoutMs, callback);
                    break;
                default: {
                    String errorMsg = "No such method in `systemRequest` handler: " + method;
                    callback.onError(new IllegalArgumentException(errorMsg));
                }
            }
        } catch (Throwable error) {
            logger.error("Error processing system request!", error);
            callback.onError(error);
        }
    }

    /**
     * Handles "notification" methods, each of which sends one command.
     */
    private void handleNotification(JSONObject content, byte messageId, long timeoutMs, Callback<JSONObject> callback) {
        logger.debug("processing notification with content: {}", content.toString());
        try {
            String method = content.get("method").toString();
            switch (method) {
                case "getNotifications":
                    // limit is sent as a single byte, so values above 255 wrap: 300 is sent as 44.
                    int limit = content.getJSONObject("params").getInt("limit");
                    sendCommand(AppCommand.GET_NOTIFICATIONS, new byte[]{(byte) limit}, messageId, timeoutMs, callback);
                    break;
                case "dismissNotifications":
                    // The dismiss payload is built by encodeGetValues from the whole content
                    // object.
                    byte[] payloadDismiss = payloadCodec.encodeGetValues(content);
                    logger.trace("dismissNotifications called with payload: " + HexUtil.toHexString(payloadDismiss));
                    sendCommand(AppCommand.DISMISS_NOTIFICATIONS, payloadDismiss, messageId, timeoutMs, callback);
                    break;
                case "countNotifications":
                    sendCommand(AppCommand.COUNT_NOTIFICATIONS, new byte[0], messageId, timeoutMs, callback);
                    break;
                default: {
                    String errorMsg = "No such method in `notification` handler: " + method;
                    callback.onError(new IllegalArgumentException(errorMsg));
                }
            }
        } catch (Throwable error) {
            logger.error("Error processing notifications request!", error);
            callback.onError(error);
        }
    }

    /**
     * Clears the push handler, then closes the communicator. Pending requests are not failed here
     * and end through their own timers.
     */
    public void shutdown() {
        clearValueListener();
        connection.close();
    }

    public void clearValueListener() {
        valueListener = null;
    }

    /* ----------------------- getters / setters --------------------------------*/
    public void removeStateListener(Listener<LoadingMessage> listener) {
        connection.removeStatusListener(listener);
    }

    /**
     * Chunk size for Bluetooth writes; until this is called, mtu is 0.
     */
    void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /**
     * The codec that most handlers and dispatchResponse use for encoding and parsing.
     */
    void setPayloadCodec(MachConfigCodec codec) {
        this.payloadCodec = codec;
    }

    void setDevicesJson(JSONObject detectedDevices) {
        this.devicesJson = detectedDevices;
    }

    void setSettingsJson(JSONObject settings) {
        this.settingsJson = settings;
    }

    /**
     * Passes the configuration to payloadCodec, so it throws NullPointerException if
     * setPayloadCodec has not been called.
     */
    void applyConfig(JSONObject config) {
        payloadCodec.setMachConfig(config);
    }

    void setInfoJson(JSONObject infoJson) {
        this.infoJson = infoJson;
    }

    /**
     * Hands the callback to the communicator's setConnectionListener.
     */
    public void addListener(final ConnectCallback callback) {
        connection.setConnectionListener(callback);
    }

    public void setValueListener(final HwLte1Api.PushUpdateHandler valueListener) {
        this.valueListener = valueListener;
    }

    /* ----------------------- delegate methods --------------------------------*/
    public void addStateListener(Listener<LoadingMessage> listener) {
        connection.addStatusListener(listener);
    }

    public boolean connect() {
        return connection.connect();
    }

    public boolean disconnect() {
        return connection.disconnect();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Entry point: resets busyFlag under the lock, then routes by "type". Every handler gets
     * message id 0, so all requests share one id and replies resolve the oldest waiting request
     * first. Failures, including a missing "type" or "content" key or a null timeoutMs being
     * unboxed for a supported type, go to callback.onError.
     */
    void handleRequest(JSONObject request, Long timeoutMs, Callback<JSONObject> callback) {
        synchronized (pending) {
            busyFlag = 0x0;
        }

        try {
            String type = request.getString("type");
            JSONObject content = request.getJSONObject("content");

            logger.debug("Received request with type {} and content {}", type, content);
            switch (type) {
                case "device":
                    // handleDevice receives the whole request, while the other handlers receive
                    // only its content.
                    handleDevice(request, (byte) 0, timeoutMs, callback);
                    break;
                case "config":
                    handleConfig(content, (byte) 0, timeoutMs, callback);
                    break;
                case "systemRequest":
                    handleSystemRequest(content, (byte) 0, timeoutMs, callback);
                    break;
                case "notification":
                    handleNotification(content, (byte) 0, timeoutMs, callback);
                    break;
                case "storage":
                    handleStorage(content, (byte) 0, timeoutMs, callback);
                    break;
                default:
                    String myerror = "Received unsupported request type: " + type;
                    logger.trace(myerror);
                    callback.onError(new IllegalArgumentException(myerror));
            }
        } catch (Throwable t) {
            callback.onError(t);
        }
    }
}
