/*
 * Turns each request type into the payload bytes that DlpProtocol.transmit places inside a frame.
 * Framing, message IDs and the interface byte are added there, not here. Fixed-size requests
 * become one- to five-byte arrays, while LIN baud-rate writes, one-wire, W-bus and system requests
 * return what their own getData or getPayload gives. Commands a method does not handle raise
 * IllegalArgumentException.
 */
package device.dlp;

import app.protocol.AccelerometerRequest;
import app.protocol.DigitalOutputRequest;
import app.protocol.DynamicRequest;
import app.protocol.LinFrame;
import app.protocol.OneWireRequest;
import app.protocol.PressureRequest;
import app.protocol.SystemCommand;
import app.protocol.WbusRequest;

class DlpMessageEncoder {
    /**
     * Accelerometer, analog input and pressure requests each encode to a single flags byte.
     */
    static byte[] encodeAccelerometer(AccelerometerRequest accelerometer) {
        return new byte[]{
                accelerometer.getFlags()
        };
    }

    static byte[] encodeAnalogInput(DynamicRequest dynamicRequest) {
        return new byte[]{
                dynamicRequest.getFlags()
        };
    }

    /**
     * SET_DIGITAL_OUTPUT_VALUE_SINGLE sends flags and then the reserved byte; the plain set and
     * get commands send only the reserved byte. Any other command throws.
     */
    static byte[] encodeDigitalOutput(DigitalOutputRequest digitalOutputRequest) {
        byte[] data;
        final Command command = digitalOutputRequest.getCommand();
        switch (command) {
            case SET_DIGITAL_OUTPUT_VALUE_SINGLE: {
                data = new byte[]{
                        digitalOutputRequest.getFlags(),
                        digitalOutputRequest.getReserved()
                };
                break;
            }
            case SET_DIGITAL_OUTPUT_VALUE: {
                data = new byte[]{
                        digitalOutputRequest.getReserved()
                };
                break;
            }
            case GET_DIGITAL_OUTPUT_VALUE: {
                data = new byte[]{
                        digitalOutputRequest.getReserved()
                };
                break;
            }
            default: {
                throw new IllegalArgumentException("Cannot transform Digital output message of type " + command.toString());
            }
        }
        return data;
    }

    /**
     * WRITE_LIN layout: frame ID, payload length, payload, delay, then an optional big-endian
     * two-byte timeout. A two-byte payload with timeout 300 gives 7 bytes: id, 2, p0, p1, delay,
     * 0x01, 0x2C.
     */
    static byte[] encodeLin(LinFrame lin) {
        byte[] data;
        final Command command = lin.getCommand();
        switch (command) {
            case WRITE_LIN: {
                final byte[] payload = lin.getData();
                final Long timeout = lin.getTimeout();

                int totalLength = payload.length + 3;
                if (timeout != null) {
                    totalLength += 2;
                }
                data = new byte[totalLength];
                data[0] = lin.getFrameId();
                data[1] = (byte) payload.length;
                System.arraycopy(payload, 0, data, 2, payload.length);
                data[payload.length + 2] = lin.getDelay();
                if (timeout != null) {
                    final byte[] b = toTwoBytes(timeout);
                    data[totalLength - 2] = b[0];
                    data[totalLength - 1] = b[1];
                }
                break;
            }
            // READ_LIN sends frame ID, flags and delay, and appends the two timeout bytes only
            // when a timeout is set.
            case READ_LIN: {
                final byte frameId = lin.getFrameId();
                final byte flags = lin.getFlags();
                final Long timeout = lin.getTimeout();

                if (timeout != null) {
                    final byte[] b = toTwoBytes(timeout);
                    data = new byte[]{
                            frameId,
                            flags,
                            lin.getDelay(),
                            b[0],
                            b[1]
                    };
                } else {
                    data = new byte[]{
                            frameId,
                            flags,
                            lin.getDelay()
                    };
                }
                break;
            }
            // Baud-rate reads send the fixed byte 2; baud-rate writes pass getData through as the
            // whole payload.
            case GET_LIN_BAUD_RATE: {
                data = new byte[]{
                        2
                };
                break;
            }
            case SET_LIN_BAUD_RATE:{
                data = lin.getData();
                break;
            }
            default: {
                throw new IllegalArgumentException("Cannot transform LIN message of type " + command.toString());
            }
        }
        return data;
    }

    static byte[] encodeOneWire(OneWireRequest oneWire) {
        byte[] data;
        final Command command = oneWire.getCommand();
        // Only the two one-wire read commands are accepted, and their payload is returned as
        // given.
        if (command == Command.GET_ONE_WIRE_SENSOR_VALUE || command == Command.GET_ONE_WIRE_CONNECTED_SENSORS) {
            data = oneWire.getPayload();
        } else {
            throw new IllegalArgumentException("Cannot transform One wire message of type " + command.toString());
        }
        return data;
    }

    static byte[] encodePressure(PressureRequest pressureRequest) {
        return new byte[]{
                pressureRequest.getFlags()
        };
    }

    /**
     * W-bus and system requests carry prebuilt payloads, which are returned without changes.
     */
    static byte[] encodeWbus(WbusRequest wbusRequest) {
        return wbusRequest.getPayload();
    }

    static byte[] encodeSystem(SystemCommand systemCommandRequest) {
        return systemCommandRequest.getPayload();
    }

    /**
     * Keeps the low 16 bits, high byte first, so values above 65535 lose their upper bits: 70000
     * (0x11170) encodes as 0x11, 0x70.
     */
    private static byte[] toTwoBytes(long value) {
        return new byte[]{
                (byte) (value >>> 8),
                (byte) value
        };
    }

}
