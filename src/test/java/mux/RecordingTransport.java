/*
 * Fakes the DeviceCommunicator under MuxProtocol with a dynamic proxy that routes every call to
 * invoke. It captures the two handlers the protocol registers, records each sendBytes payload and
 * reports it as sent, and answers any other method with false, 0 or null. Tests then push a sender
 * id and incoming frames into the captured handlers, so a MuxProtocol must already be built on
 * communicator before assignId or receive is called.
 */
package mux;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.callback2.Callback;
import app.uart.callback.DataCallback;
import app.uart.callback.NamedDataCallback;
import stubs.devices.BasicIoBoard;
import transport.DeviceCommunicator;

/**
 * Link under MuxProtocol for tests: records the frames sent and hands received bytes and the
 * sender id to the handlers the protocol registered.
 */
public class RecordingTransport implements InvocationHandler {
    public final List<byte[]> sent = new ArrayList<>();
    public final DeviceCommunicator communicator = (DeviceCommunicator) Proxy.newProxyInstance(
            DeviceCommunicator.class.getClassLoader(), new Class<?>[]{DeviceCommunicator.class}, this);
    private DataCallback idHandler;
    private NamedDataCallback dataHandler;

    public void assignId(int id) {
        idHandler.onData(new byte[]{(byte) id});
    }

    public void receive(byte[] frame) {
        dataHandler.onMessage("RX", frame);
    }

    /**
     * A MUX frame as the board sends it: direction bit set, address in the header.
     */
    public static byte[] boardFrame(int module, int address, String dlp) {
        byte[] payload = dlp.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[payload.length + 6];
        frame[0] = 1;
        // For address 5 (binary 101), bit 2 lands in bit 0 of this byte: module 0 gives 0x40 | 1 =
        // 0x41.
        frame[1] = (byte) ((module << 1) | 0x40 | ((address >> 2) & 1));
        // The address's low two bits go into bits 6 and 7, so the payload length must stay below
        // 64 or it spills into them; with address 5 and a 6-byte payload this gives 6 | 0x40 =
        // 0x46.
        frame[2] = (byte) (payload.length | ((address & 3) << 6));
        // The header CRC covers only the first three bytes, and the payload CRC covers only the
        // payload.
        frame[3] = BasicIoBoard.crc8(new byte[]{frame[0], frame[1], frame[2]});
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 2] = BasicIoBoard.crc8(payload);
        frame[frame.length - 1] = 4;
        return frame;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "setMessageHandler":
                idHandler = (DataCallback) args[0];
                return null;
            case "setDataHandler":
                dataHandler = (NamedDataCallback) args[0];
                return null;
            case "sendBytes":
                // The send callback is answered synchronously with success, so senders see their
                // write completed before sendBytes returns.
                sent.add((byte[]) args[0]);
                ((Callback<Boolean>) args[1]).onSuccess(true);
                return null;
            default:
                // A proxy may not return null where the method returns a primitive, so boolean and
                // int methods get false and 0, and everything else gets null.
                if (method.getReturnType() == boolean.class) {
                    return false;
                }
                return method.getReturnType() == int.class ? 0 : null;
        }
    }
}
