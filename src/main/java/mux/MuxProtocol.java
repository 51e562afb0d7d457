package mux;

import com.misarex.lib.mach.devices.communication.mux.MuxMessageException;

import java.util.ArrayList;
import java.util.List;

import codec.BitUtils;
import codec.HexUtil;
import codec.RingBuffer;

import transport.DeviceCommunicator;

import app.uart.callback.ConnectCallback;
import app.uart.callback.DataCallback;
import app.uart.callback.NamedDataCallback;
import app.uart.callback.ResponseCallback;

import app.callback2.Callback;

import logging3.Logger2;
import logging3.LoggerFactory;

/**
 *
 * Class handles all responsibilities regarding MUX protocol over transport object
 *
 */
public class MuxProtocol {

    private DeviceCommunicator transport;

    private int bufferSize;

    private Logger2 logger;

    private byte assignedId = (byte) 0x00;

    private ResponseCallback messageHandler;

    private static final byte[] crcKey = HexUtil.buildCrcTable(1);

    private static final Object lock = new Object();

    /**
     * Constructor for MuxProtocol. Sets bufferSize as maximum size of a MUX frame.
     * @param transport Transport instance
     * @param bufferSize Maximum MUX frame size
     */
    public MuxProtocol(DeviceCommunicator transport, int bufferSize, LoggerFactory loggerFactory){
        this(transport, bufferSize, loggerFactory.getLogger(MuxProtocol.class));
    }

    /**
     * Constructor for MuxProtocol. Sets bufferSize as maximum size of a MUX frame.
     * @param transport Transport instance
     * @param bufferSize Maximum MUX frame size
     */
    public MuxProtocol(DeviceCommunicator transport, int bufferSize, Logger2 logger){
        this.transport = transport;
        this.bufferSize = bufferSize;
        this.logger = logger;
        int capacity = 512;

        final int[] lastEndIndex = {-1};

        RingBuffer buffer = new RingBuffer(capacity);
        final int bufferCapacity = buffer.getCapacity();
        NamedDataCallback callback = new NamedDataCallback() {
            @Override
            public void onMessage(String name, byte[] data) {
                synchronized (lock) {
                    List<Integer> sohIdxs = new ArrayList<>();
                    List<Integer> endIdxs = new ArrayList<>();

                    //add new data to ring buffer
                    buffer.write(data);

                    int dataLen = buffer.getTail() < lastEndIndex[0] ?
                            bufferCapacity - lastEndIndex[0] + buffer.getTail() :
                            buffer.getTail() - lastEndIndex[0];

                    int readScanLimit = lastEndIndex[0] + dataLen + 1;
                    int lastInvalidIvxForStart = -1;

                    //scan incoming buffer for SOH and EOT. That should be start and end of mux message
                    for (int i = lastEndIndex[0] + 1; i < readScanLimit; i++) {
                        if (buffer.byteAt(i) == 1) {
                            int start = i;
                            int end = -1;

                            //move start to the length byte of the header
                            start = start + 2;

                            int remaining = readScanLimit - start > 0 ? readScanLimit - start : -1;
                            if (remaining >= 0) {
                                int payloadLength = BitUtils.extractBits(buffer.byteAt(start), 0, 6);
                                end = i + 5 + payloadLength;

                                if (readScanLimit - (end + 1) >= 0) {
                                    if (buffer.byteAt(end) == 4) {
                                        sohIdxs.add(i);
                                        endIdxs.add(end);
                                        i = end; //set current read head after current message
                                    }
                                }
                            }
                            if (end == -1 || end >= readScanLimit) {
                                //the message is not all here yet: its bytes are scanned again when the rest arrives
                                break;
                            }
                        } else if (buffer.byteAt(i) == 4) {
                            if (endIdxs.contains(i) == false) { //this means that is still not part of message
                                logger.trace("Message contains EOT, but it doesn't match to any SOH. Invalidating previous buffer and setting this index as last END IDX.");
                                //message doesn't contain start, so we should drop that part
                                if (i >= bufferCapacity) {
                                    lastInvalidIvxForStart = i - bufferCapacity;
                                } else {
                                    lastInvalidIvxForStart = i;
                                }
                            }
                        }
                    }

                    if (lastInvalidIvxForStart > -1) {
                        lastEndIndex[0] = lastInvalidIvxForStart;
                    }


                    int listSize = sohIdxs.size();
                    int endListSize = endIdxs.size();

                    if (listSize != 0 && endListSize != 0) {
                        int endIdx = endIdxs.get(endListSize - 1); //last added message last byte index for update
                        //check if we still didnt reach end of buffer
                        if (endIdx >= bufferCapacity) {
                            endIdx = endIdx - bufferCapacity;
                        }
                        //update last endIdx index with last end IDX of last array
                        if (endIdx > lastInvalidIvxForStart) {
                            lastEndIndex[0] = endIdx;
                        }

                        byte[] msg;

                        for (int i = 0; i < listSize; i++) {
                            int start = sohIdxs.get(i);
                            int end = endIdxs.get(i);

                            if (start > end) { //end is less then start, error!
                                logger.trace("Error: Start index is higher than end index in MUX message.");
                                continue;
                            }

                            msg = buffer.readBytes(start, (end - start) + 1);
                            ParseResult result = parseFrame(msg);
                            if (messageHandler != null) {
                                if (result.getErrorCode() != 0) {
                                    messageHandler.onError(new MuxMessageException("Exception while parsing MUX message. Error code " + result.getErrorCode()));
                                } else if (!result.isEmpty()) {
                                    byte[] payload = result.getPayload();
                                    messageHandler.onResponse(payload);
                                }
                            } else {
                                logger.trace("Got message in MuxProtocol, but message handler or extracted DLP message is NULL!");
                            }
                        }
                    }
                }
            }
        };


        transport.setMessageHandler(new DataCallback() {

            @Override
            public void onData(byte[] resp){
                //first byte represents device address, save that as assigned ID
                assignedId = firstByte(resp);
            }

        });

        transport.setDataHandler(callback);
    }

    private byte firstByte(byte[] arr){
        return arr[0];
    }

    /**
     * Hands the connect callback to the transport.
     * @param connectCallback Callback passed to the transport.
     * */
    public void send(ConnectCallback connectCallback){
        transport.setListener(connectCallback);
    }

    /**
     * Sets message handler that is used in processing and handling received MUX messages
     * @param handler
     */
    public void setMessageHandler(ResponseCallback handler){
        messageHandler = handler;
    }

    /**
     * Method checks if transport is connected.
     * @return Returns true if transport is connected, otherwise false is returned.
     */
    public boolean isConnected(){
        return transport.isConnected();
    }

    /**
     * Method builds MUX protocol message from raw payload.
     * @param moduleId Module ID for MUX message.
     * @param mensaje Payload bytes.
     * @return MUX message byte array.
     */
    public byte[] buildFrame(byte moduleId, byte[] mensaje){
        //length of the payload
        byte length = (byte) mensaje.length;
        byte addr = assignedId;
        byte modId = (byte) (moduleId << 1);

        //crc check for MUX frame
        byte crcHdr, crcPayload;

        //spread assigned ID bits over module ID and length bytes
        if(BitUtils.isBitSet(addr, 2)){
            modId = BitUtils.setBit(modId, 0);
        }

        if(BitUtils.isBitSet(addr, 1)){
            length = BitUtils.setBit(length, 7);
        }

        if(BitUtils.isBitSet(addr, 0)){
            length = BitUtils.setBit(length, 6);
        }

        //calculate CRC values for MUX frame header and payload
        crcHdr = HexUtil.checksum(new byte[]{1, modId, length}, crcKey);
        crcPayload = HexUtil.checksum(mensaje, crcKey);

        //put all data together
        byte[] muxMessage = new byte[BitUtils.extractLowBits(length, 6) + 6];
        muxMessage[0] = 1;
        muxMessage[1] = modId;
        muxMessage[2] = length;
        muxMessage[3] = crcHdr;
        System.arraycopy(mensaje, 0, muxMessage, 4, mensaje.length);

        int crcCalculationIndex = 4 + mensaje.length;

        muxMessage[crcCalculationIndex] = crcPayload;
        muxMessage[crcCalculationIndex + 1] = 4;

        return muxMessage;
    }

    /**
     * Method disconnects the transport.
     * @return Returns the result of the transport's disconnect.
     */
    public boolean isWritable(){
        return transport.disconnect();
    }

    /**
     * Method checks MUX message and parses out DLP message which is in MUX payload.
     * @param resp Byte array with MUX message.
     * @return ParseResult instance with parsed DLP message inside.
     */
    public ParseResult parseFrame(byte[] resp){
        if(resp.length < 6){
            logger.trace("Response message structure is not according to MUX protocol. Message length is "+resp.length+" bytes.");
            return new ParseResult(null, 2, false);
        }

        if(resp[0] != 1 || resp[resp.length - 1] != 4){
            logger.trace("First byte is not SOH or last character is not EOT! Message "+HexUtil.toHexString(resp));
            return new ParseResult(null, 3, false);
        }


        //if error flag is set, that means that exception happen on device side
        if (BitUtils.isBitSet(resp[1], 7)) {
            logger.trace("MUX message error flag is set!");
            return new ParseResult(null, 1, false);
        }

        //message without payload
        if(resp.length == 6){
            return new ParseResult(null, 0, true);
        }

        //parsing is done only if direction bit is 1 (coming from device)
        if(!BitUtils.isBitSet(resp[1], 6)){
            logger.trace("MUX message direction bit is cleared. That means that we sent this message, not received!");
            return new ParseResult(null, 4, false);
        }

        //length of payload should be equal to actual payload minus header and payload crc
        int direction = BitUtils.extractBits(resp[2], 0, 6);
        if(direction != resp.length - 6){
            logger.trace("Message lengths are not the same. Byte array message calculated by us is "+resp.length+", length encoded in a message is "+direction);
            return new ParseResult(null, 5, false);
        }

        boolean extraBit = BitUtils.isBitSet(resp[1], 0);
        byte moduleId = (byte) BitUtils.extractTopBits(resp[2], 2);

        if (extraBit)
            moduleId+=4;

        if(moduleId != assignedId){
            logger.trace("Message ID is different than assigned ID that we received from master. ID from message is "+moduleId +", assigned ID is "+assignedId);
            return new ParseResult(null, 6, false);
        }

        //now check if CRC matches in header
        byte headerCrc = resp[3];
        byte[] header = new byte[3];
        System.arraycopy(resp, 0, header, 0, header.length);
        byte calculatedCheckCrc = HexUtil.checksum(header, crcKey);

        if(headerCrc != calculatedCheckCrc){
            logger.trace("Received header CRC is different than calculated one. Calculated CRC value is "+calculatedCheckCrc+", received value is "+headerCrc);
            return new ParseResult(null, 7, false);
        }

        byte muxMsgCrc = resp[resp.length - 2];
        byte[] dmlMessage = new byte[resp.length - 6];
        System.arraycopy(resp, 4, dmlMessage, 0, direction);

        calculatedCheckCrc = HexUtil.checksum(dmlMessage, crcKey);
        if(muxMsgCrc != calculatedCheckCrc){
            logger.trace("Received payload CRC is different than calculated one. Calculated CRC value is "+calculatedCheckCrc+", received value is "+muxMsgCrc);
            return new ParseResult(null, 8, false);
        }

        return new ParseResult(dmlMessage, 0, false);
    }

    /**
     * Method starts connecting the transport.
     * @return Returns the result of the transport's connect.
     */
    public boolean isReadable(){
        return transport.connect();
    }

    /**
     * Method sends full MUX message (with buffer division if needed).
     * @param mensaje Byte array with message.
     * @param moduleId Module ID for MUX message.
     * @param resultCallback Callback that is called when write completes.
     */
    public void sendChunked(byte[] mensaje, byte moduleId, Callback<Boolean> resultCallback){
        // the header's 6-bit length field holds at most 63 payload bytes
        int maxPayloadSize = Math.min(bufferSize - 6, 0x3F);

        if(mensaje.length > maxPayloadSize) {
            ArrayList<byte[]> chunks = HexUtil.chunkBytes(mensaje, maxPayloadSize);

            for(int i = 0; i < chunks.size(); i++){
                byte[] data = buildFrame(moduleId, chunks.get(i));
                transport.sendBytes(data, resultCallback);
            }
        }
        else {
            byte[] data = buildFrame(moduleId, mensaje);
            transport.sendBytes(data, resultCallback);
        }
    }

    /**
     * Method clean up internal structure and transport for future use.
     */
    public void reset(){
        messageHandler = null;
        transport.clearMessageHandler();
        transport.clearDataHandlers();
        transport.resetState();
    }

    /**
     * Method resets and then disconnects the transport.
     * @return Returns the result of the transport's disconnect.
     */
    public boolean restart(){
        reset();
        return isWritable();
    }

    /**
     * Class represents result of MuxProtocol.parseFrame method.
     * After parsing MUX message, it extracts DLP message if there is no errors during parsing.
     * Class includes extracted DLP message in byte[] format and also possible parsing error code.
     * If error code is returned, DLP message is not available.
     */
    public class ParseResult {
        private int errorCode;
        private byte[] payload;
        private boolean empty;

        ParseResult(byte[] payload, int additionalError, boolean empty) {
            this.payload = payload;
            this.errorCode = additionalError;
            this.empty = empty;
        }

        public byte[] getPayload() {
            return payload;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public boolean isEmpty(){
            return empty;
        }
    }
}
