/*
 * Frames requests for a device over a MuxProtocol connection and turns received bytes back into
 * per-message callbacks. transmit chooses the interface byte and payload encoding for each
 * component and records the command's response code in lastMessageId. It then wraps the bytes with
 * encodeFrame and sends them chunked. The constructor installs a receive handler that appends each
 * incoming chunk to a 512-byte ring buffer and cuts out complete frames running from a start
 * character to CR. Each frame is routed as OK, timeout, error or data to the IndexedDataCallback
 * given to setHandler. Data frames pass through parseResponse, which checks the length field and
 * compares the reply's command byte with lastMessageId. Frames that arrive while no handler is set
 * are logged and dropped.
 */
package device.dlp;

import codec.HexUtil;
import codec.RingBuffer;
import app.callback2.Callback;
import app.device4.BusType;
import app.protocol.AccelerometerRequest;
import app.protocol.DigitalOutputRequest;
import app.protocol.DynamicRequest;
import app.protocol.LinFrame;
import app.protocol.OneWireRequest;
import app.protocol.PressureRequest;
import app.protocol.Request;
import app.protocol.SystemCommand;
import app.protocol.WbusRequest;
import app.uart.callback.ConnectCallback;
import app.uart.callback.IndexedDataCallback;
import app.uart.callback.ResponseCallback;
import com.misarex.lib.mach.devices.communication.dlp.DlpDeviceException;
import com.misarex.lib.mach.devices.communication.dlp.DlpTimeoutException;
import java.util.ArrayList;
import java.util.List;
import logging3.Logger2;
import logging3.LoggerFactory;
import mux.MuxProtocol;

public class DlpProtocol {
    /**
     * Static, so the receive handlers of all DlpProtocol instances run one at a time.
     */
    private static final Object RECEIVE_LOCK = new Object();
    /**
     * Also static; guards lastMessageId, which transmit writes before each send and parseResponse
     * reads when a data frame arrives.
     */
    private static final Object SEND_LOCK = new Object();

    private Logger2 logger;
    private IndexedDataCallback handler;
    /**
     * Response code of the most recent command sent; it starts at -1 until transmit sets it, and a
     * null value makes parseResponse report status 1341.
     */
    private Byte lastMessageId = (byte)-1;
    private MuxProtocol connection;

    public DlpProtocol(MuxProtocol muxProtocol, LoggerFactory loggerFactory) {
        this(muxProtocol, loggerFactory.getLogger(DlpProtocol.class));
    }

    /**
     * Unboxes lastMessageId, so the caller must rule out null first, as parseResponse does.
     */
    private boolean matchesLastId(byte b, Byte lastMessageId) {
        return b == lastMessageId;
    }

    public void write(ConnectCallback callback) {
        this.connection.send(callback);
    }
    public void setHandler(IndexedDataCallback indexedDataCallback) {
        this.handler = indexedDataCallback;
    }
    public boolean isConnected() {
        return this.connection.isConnected();
    }

    /**
     * Frame layout: HASHTAG, message ID digits, PERCENTAGE, length digits, DOLLAR, command, COLON,
     * converted payload, CR. With messageId 7 and a 4-byte dataHex the frame is 12 bytes: HASHTAG
     * at 0, '7' at 1, PERCENTAGE at 2, '6' at 3, DOLLAR at 4, command at 5, COLON at 6, payload at
     * 7 to 10 and CR at 11.
     */
    public byte[] encodeFrame(byte[] message, int messageId, byte command) {
        final byte[] dataHex = HexUtil.convertBytes(message);
        // The length field counts the command byte, COLON and the payload, but not CR;
        // parseResponse checks the same count.
        final byte[] msgLen = String.valueOf(dataHex.length + 2).getBytes();
        final byte[] msgId = String.valueOf(messageId).getBytes();
        final byte[] frame = new byte[6 + dataHex.length + msgId.length + msgLen.length];

        frame[0] = Constants.Dlp.HASHTAG;
        // Message IDs are written as one or two ASCII digits, the only widths extractId reads
        // back.
        frame[1] = msgId[0];
        if(msgId.length == 2)
            frame[2] = msgId[1];
        frame[1 + msgId.length] = Constants.Dlp.PERCENTAGE;
        frame[2 + msgId.length] = msgLen[0];
        if(msgLen.length > 1) {
            for (int i = 1; i < msgLen.length; ++i) {
                frame[2 + msgId.length + i] = msgLen[i];
            }
        }
        frame[2 + msgLen.length + msgId.length] = Constants.Dlp.DOLLAR;
        frame[3 + msgLen.length + msgId.length] = command;
        frame[4 + msgLen.length + msgId.length] = Constants.Dlp.COLON;
        System.arraycopy(dataHex, 0, frame, 5 + msgLen.length + msgId.length, dataHex.length);
        frame[5 + msgLen.length + msgId.length + dataHex.length] = Constants.Dlp.CR;

        return frame;
    }

    /**
     * Expects a complete data frame from HASHTAG to CR. A missing, non-numeric or mismatched
     * length field gives status 1338, and a payload conversion that throws gives 1339; both come
     * with null data. Otherwise the status is 1337, 1340 or 1341 from the lastMessageId
     * comparison.
     */
    public Response parseResponse(byte[] incomingMessage) {
        int status = -1;
        final int msgId = this.extractId(incomingMessage);
        final int messagePayloadIndex = HexUtil.indexOf(incomingMessage, Constants.Dlp.DOLLAR);
        final int messageLengthIndex = HexUtil.indexOf(incomingMessage, Constants.Dlp.PERCENTAGE);
        // Number of length digits between PERCENTAGE and DOLLAR; zero or less means the markers
        // are missing or out of order.
        int modulus_bytes_length = messagePayloadIndex - messageLengthIndex - 1;
        // The payload begins three bytes after DOLLAR, skipping the command byte and COLON.
        final int dataMessageIndex = messagePayloadIndex + 3;

        final byte inMessageCommand = incomingMessage[messagePayloadIndex + 1];

        if (modulus_bytes_length <= 0) {
            logger.trace("DLP message has no valid length field.");
            return new Response(null, 1338, msgId);
        }
        byte[] bytesMetaMessageSize = new byte[modulus_bytes_length];
        System.arraycopy(incomingMessage, messageLengthIndex + 1, bytesMetaMessageSize, 0, modulus_bytes_length);
        final byte[] dataPartBytes;
        final int expectedTotalDataBytes;
        try {
            expectedTotalDataBytes = Integer.parseInt(new String(bytesMetaMessageSize));
        }
        catch (NumberFormatException ex) {
            logger.trace("DLP message length field is not a number.");
            return new Response(null, 1338, msgId);
        }
        // Bytes after DOLLAR minus two. For the 12-byte frame from encodeFrame, 12 - 4 - 2 = 6,
        // which matches length field 6. Values under 2 are rejected because the command byte and
        // COLON alone take two.
        final int calculatedTotalDataBytes = incomingMessage.length - messagePayloadIndex - 2;
        if (expectedTotalDataBytes != calculatedTotalDataBytes || expectedTotalDataBytes < 2) {
            logger.trace("Received message length of DLP message is different than calculated one. Received "
                    + expectedTotalDataBytes
                    + ", calculated "
                    + calculatedTotalDataBytes);
            status = 1338;
            return new Response(null, status, msgId);
        }
        // Compares the reply's command byte with the response code stored by the last transmit:
        // equal gives 1337, different gives 1340, and no stored code gives 1341.
        synchronized (SEND_LOCK) {
            if(this.lastMessageId == null) {
                status = 1341;
            }
            else if(matchesLastId(inMessageCommand, this.lastMessageId)) {
                status =  1337;
            }
            else status = 1340;
        }
        // Keeps only the bytes between COLON and CR: the length minus the DOLLAR index minus 4
        // drops everything up to COLON plus the final CR, so the 12-byte example yields 4 bytes
        // copied from index 7.
        dataPartBytes = new byte[incomingMessage.length - 2 - (messagePayloadIndex + 2)];
        System.arraycopy(incomingMessage, dataMessageIndex, dataPartBytes, 0, dataPartBytes.length);

        byte[] bytesData;
        try {
            // Any Throwable from the conversion becomes status 1339 instead of escaping into the
            // receive handler.
            bytesData = HexUtil.compress(dataPartBytes);
        }
        catch (Throwable ex) {
            logger.error("Error decoding Base64 message! Error: ", ex);
            return new Response(null, 1339, msgId);
        }

        return new Response(bytesData, status, msgId);
    }

    public boolean isReady() {
        return this.connection.isWritable();
    }

    /**
     * Reads the ID between the start character and PERCENTAGE. Returns -1 when the first byte is
     * neither EXCLAMATION nor HASHTAG, when PERCENTAGE is absent, or when PERCENTAGE is not at
     * index 2 or 3.
     */
    public int extractId(byte[] message) {
        int messageId = -1;
        if(message[0] == Constants.Dlp.EXCLAMATION || message[0] == Constants.Dlp.HASHTAG) {
            int modulusIndex = HexUtil.indexOf(message, Constants.Dlp.PERCENTAGE);
            if(modulusIndex != -1) {
                if(modulusIndex == 2) {
                    // For a single digit, subtracting 0x30 turns the ASCII digit into its value,
                    // so '7' (0x37) becomes 7.
                    messageId = message[1] - 0x30;
                } else if(modulusIndex == 3) {
                    messageId = HexUtil.parseDecimal(
                            new byte[]{
                            message[1],
                            message[2]
                    });
                } else {
                    logger.trace("Modulo index is incorrect. Message ID should be 1 or 2 characters long not " + (modulusIndex-1));
                }
            } else {
                logger.trace("DLP Message contains start character, but is not followed by message ID.");
            }
        } else logger.trace("Tried to extract message ID, but DLP message start character doesn't contain HASHTAG nor EXCLAMATION sing!");
        return messageId;
    }

    /**
     * Error frames carry the code digits after E and before CR. With a one-digit ID, E sits at
     * index 3, so an 8-byte frame yields 3 code bytes at indices 4 to 6. With a two-digit ID, E is
     * at 4 and the digits start at 5.
     */
    public int extractErrorCode(byte[] incomingMessage) {
        final int start = (incomingMessage[3] == Constants.Dlp.E ? 4 : 5);
        final int end = incomingMessage.length - start - 1;
        byte[] codeBytes = new byte[end];
        System.arraycopy(incomingMessage, start, codeBytes, 0, end);
        return HexUtil.parseDecimal(codeBytes);
    }

    public boolean isOpen() {
        return this.connection.isReadable();
    }

    /**
     * Allowing PERCENTAGE at index 2 or 3 and E at index 3 or 4 covers one- and two-digit IDs.
     */
    public boolean isErrorMessage(byte[] message) {
        final int length = message.length;
        return length >= 6
                && message[0] == Constants.Dlp.EXCLAMATION
                && (message[2] == Constants.Dlp.PERCENTAGE || message[3] == Constants.Dlp.PERCENTAGE)
                && (message[3] == Constants.Dlp.E || message[4] == Constants.Dlp.E)
                && message[length - 1] == Constants.Dlp.CR;
    }

    /**
     * Recognized by PERCENTAGE, O, K and CR as the last four bytes of a frame starting with
     * EXCLAMATION; the ID is not checked here.
     */
    public boolean isOkMessage(byte[] message) {
        final int length = message.length;
        return length >= 6
                && message[0] == Constants.Dlp.EXCLAMATION
                && message[length - 1] == Constants.Dlp.CR
                && message[length - 2] == Constants.Dlp.K
                && message[length - 3] == Constants.Dlp.O
                && message[length - 4] == Constants.Dlp.PERCENTAGE;
    }

    /**
     * Same shape as isOkMessage, with T and O in place of O and K.
     */
    public boolean isTimeoutMessage(byte[] message) {
        final int length = message.length;
        return length >= 6
                && message[0] == Constants.Dlp.EXCLAMATION
                && message[length - 1] == Constants.Dlp.CR
                && message[length - 2] == Constants.Dlp.O
                && message[length - 3] == Constants.Dlp.T
                && message[length - 4] == Constants.Dlp.PERCENTAGE;
    }

    /**
     * Checks only the first and last byte; parseResponse validates the rest.
     */
    public boolean isDataMessage(byte[] message) {
        return message[0] == Constants.Dlp.HASHTAG
                && message[message.length - 1] == Constants.Dlp.CR;
    }
    /**
     * With the handler cleared, frames that arrive later are only logged until setHandler is
     * called again.
     */
    public void reset() {
        this.handler = null;
        this.connection.reset();
    }

    public boolean restart() {
        this.reset();
        return this.connection.restart();
    }

    /**
     * Each branch casts the request to its component's class and stores the command's response
     * code in lastMessageId. It then picks the interface byte from the request's group and encodes
     * the payload with DlpMessageEncoder. A component without a branch throws before anything is
     * stored or sent.
     */
    public void transmit(Request request, int messageId, Callback<Boolean> callback) {

        final byte deviceInterfaceCommandValue;
        final byte[] requestBytes;
        final byte requestCommand;
        final byte deviceInterface;

        if(request.getComponent() == Request.Component.LIN) {
            final LinFrame linFrame = (LinFrame)request;

            synchronized (SEND_LOCK) {
                // Stored before the frame is sent, so even a quick reply is compared with this
                // command's response code; a later transmit overwrites it.
                this.lastMessageId = linFrame.getCommand().getResponseCode();
            }

            deviceInterfaceCommandValue = linFrame.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodeLin(linFrame);
            requestCommand = linFrame.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.ANALOG_INPUT) {
            final DynamicRequest analogInputRequest = (DynamicRequest)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = analogInputRequest.getCommand().getResponseCode();
            }

            deviceInterfaceCommandValue = analogInputRequest.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodeAnalogInput(analogInputRequest);
            requestCommand = analogInputRequest.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.DIGITAL_OUTPUT) {
            final DigitalOutputRequest digitalOutputRequest = (DigitalOutputRequest)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = digitalOutputRequest.getCommand().getResponseCode();
            }

            deviceInterfaceCommandValue = digitalOutputRequest.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodeDigitalOutput(digitalOutputRequest);
            requestCommand = digitalOutputRequest.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.ACCELEROMETER) {
            final AccelerometerRequest accelerometerRequest = (AccelerometerRequest)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = accelerometerRequest.getCommand().getResponseCode();
            }

            deviceInterfaceCommandValue = accelerometerRequest.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodeAccelerometer(accelerometerRequest);
            requestCommand = accelerometerRequest.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.PRESSURE) {
            final PressureRequest pressureRequest = (PressureRequest)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = pressureRequest.getCommand().getResponseCode();

            }

            deviceInterfaceCommandValue = pressureRequest.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodePressure(pressureRequest);
            requestCommand = pressureRequest.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.ONE_WIRE) {
            final OneWireRequest oneWireRequest = (OneWireRequest)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = oneWireRequest.getCommand().getResponseCode();
            }

            deviceInterfaceCommandValue = oneWireRequest.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodeOneWire(oneWireRequest);
            requestCommand = oneWireRequest.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.SYSTEM) {
            final SystemCommand systemCommandRequest = (SystemCommand)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = systemCommandRequest.getCommand().getResponseCode();
            }

            deviceInterfaceCommandValue = systemCommandRequest.getGroup().getCode();
            requestBytes = DlpMessageEncoder.encodeSystem(systemCommandRequest);
            requestCommand = systemCommandRequest.getCommand().getCode();
        }
        else if(request.getComponent() == Request.Component.WBUS) {
            final WbusRequest wbusRequest = (WbusRequest)request;

            synchronized (SEND_LOCK) {
                this.lastMessageId = wbusRequest.getCommand().getResponseCode();
            }

            // W-bus requests always use BusType.WBUS's code instead of a group code.
            deviceInterfaceCommandValue = BusType.WBUS.getCode();
            requestBytes = DlpMessageEncoder.encodeWbus(wbusRequest);
            requestCommand = wbusRequest.getCommand().getCode();
        }
        else {
            throw new IllegalArgumentException("Message interface type " + request.getComponent().toString() + " not supported!");
        }
        deviceInterface = deviceInterfaceCommandValue;

        // The interface byte travels beside the frame through sendChunked rather than inside it,
        // and callback is handed on with them.
        final byte[] txBuffer = encodeFrame(requestBytes, messageId, requestCommand);
        this.connection.sendChunked(txBuffer, deviceInterface, callback);
    }

    /**
     * Installs the receive handler. Received chunks are appended to a ring buffer held by this
     * closure, and frames are cut from the bytes after the last consumed end.
     */
    public DlpProtocol(MuxProtocol connection, Logger2 logger) {
        this.connection = connection;
        this.logger = logger;

        // A one-element array lets the anonymous handler update the index of the last consumed CR;
        // -1 means nothing has been consumed yet.
        final int[] lastEndIdx = {-1};
        final RingBuffer buffer = new RingBuffer(512);

        final int capacity = buffer.getCapacity();

        this.connection.setMessageHandler(new ResponseCallback() {
            @Override
            public void onResponse(byte[] message) {
                synchronized (RECEIVE_LOCK) {
                    final List<Integer> starts = new ArrayList<>();
                    final List<Integer> ends = new ArrayList<>();
                    buffer.write(message);

                    final int start = lastEndIdx[0];
                    // Counts bytes from the last consumed end to the tail, wrapping at capacity:
                    // with capacity 512, last end 500 and tail 10 it gives 512 - 500 + 10 = 22.
                    final int totalAvailableBytes = lastEndIdx[0] > buffer.getTail() ? capacity - lastEndIdx[0] + buffer.getTail() : buffer.getTail() - lastEndIdx[0];
                    int invalidateIndex = -1;

                    for(int i = 1; i < totalAvailableBytes+1; ++i) {
                        // A start character opens a frame only if a CR follows within the
                        // available bytes. Otherwise it is not recorded and lastEndIdx stays put,
                        // so the next chunk rescans from the same place and can complete the
                        // frame.
                        if(buffer.byteAt(start + i) == Constants.Dlp.EXCLAMATION || buffer.byteAt(start + i) == Constants.Dlp.HASHTAG) {
                            int end = -1;
                            for(int j = i + 1; j < totalAvailableBytes+1; ++j) {
                                if(buffer.byteAt(start + j) == Constants.Dlp.CR) {
                                    end = j;
                                    break;
                                }
                            }
                            if(end != -1) {
                                starts.add(start + i);
                                ends.add(start + end);
                                // Resume after this frame's CR so bytes inside it are not scanned
                                // again.
                                i = end;
                            }
                        }
                        else if(buffer.byteAt(start + i) == Constants.Dlp.CR && !ends.contains(start + i)) {
                            logger.trace("Message contains CR, but it doesn't match to any start character. Invalidating previous buffer and setting this index as last END IDX.");
                            invalidateIndex = start + i >= capacity ? (start + i) - capacity : start + i;
                        }
                    }

                    if(invalidateIndex > -1) {
                        lastEndIdx[0] = invalidateIndex;
                    }

                    final int numberOfStarts = starts.size(); final int numberOfEnds = ends.size();
                    if( numberOfStarts != 0 && numberOfEnds != 0) {
                        // Positions are stored unwrapped as start plus offset. The last end is
                        // therefore brought back below capacity before it becomes the scan origin,
                        // and it is used only if it lies beyond a stray CR seen in this pass.
                        int lastEndIndex = ends.get(numberOfEnds-1);
                        if(lastEndIndex >= capacity) {
                            lastEndIndex -= capacity;
                        }
                        if(lastEndIndex > invalidateIndex) {
                            lastEndIdx[0] = lastEndIndex;
                        }

                        for(int i = 0; i < numberOfStarts; ++i) {
                            final int selectedStart = starts.get(i);
                            final int selectedEnd = ends.get(i);
                            if(selectedStart > selectedEnd) {
                                logger.trace("Error: Start index is higher than end index in DLP message.");
                                continue;
                            }
                            final int diff = selectedEnd - selectedStart;
                            // diff + 1 includes both the start character and the CR.
                            final byte[] copiedMessage = buffer.readBytes(selectedStart, diff+1);

                            if(handler != null) {
                                // OK, timeout and error frames, which all start with EXCLAMATION,
                                // are tested before data frames, and only data frames go through
                                // parseResponse. An OK frame is passed to onData whole, with
                                // status 1337.
                                if(isOkMessage(copiedMessage)) {
                                    handler.onData(extractId(copiedMessage), copiedMessage, 1337);
                                }
                                else if(isTimeoutMessage(copiedMessage)) {
                                    handler.onFailure(extractId(copiedMessage), new DlpTimeoutException("DLP message contains Timeout exception!"));
                                }
                                else if(isErrorMessage(copiedMessage)) {
                                    final int errorCode = extractErrorCode(copiedMessage);
                                    handler.onFailure(extractId(copiedMessage), new DlpDeviceException("Extracted DLP message contains device error.", errorCode));
                                }
                                else if(isDataMessage(copiedMessage)) {
                                    final Response response = parseResponse(copiedMessage);
                                    if(response != null) {
                                        final byte[] bytes = response.getData();
                                        // Null data means parseResponse rejected the frame, and
                                        // its status becomes the DlpDeviceException code.
                                        if(bytes == null) {
                                            final int errCode = response.getStatus();
                                            handler.onFailure(response.getMessageId(), new DlpDeviceException("Exception while parsing DLP message.", errCode));
                                        }
                                        else {
                                            handler.onData(response.getMessageId(), bytes, response.getStatus());
                                        }
                                    }
                                    else {
                                        logger.trace("Decoded DLP message is NULL");
                                    }
                                }
                            }
                            else {
                                logger.trace("Got message in DeviceLinkProtocol but queueHandler or decoded message is NULL!");
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport errors carry no frame, so they are reported with message ID -1.
                if(handler != null) {
                    handler.onFailure(-1, error);
                }
                else {
                    logger.trace("Error received in DLP message receiver, but can't be forwarded because QUEUE handler is NULL!");
                }
            }
        });
    }

    /**
     * Result of parseResponse; data is null whenever the status reports a length or conversion
     * failure.
     */
    public class Response {
        private byte[] data;
        private int messageId;
        private int status;

        public int getStatus() {   return this.status; }
        public byte[] getData() {  return data;  }
        public int getMessageId() {   return messageId;  }

        Response(byte[] data, int status, int messageId) {
            this.data = data;
            this.status = status;
            this.messageId = messageId;
        }
    }
}
