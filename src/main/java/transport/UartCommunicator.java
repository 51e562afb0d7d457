package transport;

import app.protocol.Request;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

/**
 * Sends bus requests to the IO board and waits for the answer.
 */
public interface UartCommunicator {

    /**
     * Sends an INFO request and returns the data the board answered with.
     */
    byte[] sendInfoFrame(Request request) throws DeviceTimedoutException, RequestFailedException,
            MalformedMessageException, UartCommunicatorBlockedException;

    /**
     * Sends a CONTROL request; returns false when it was not acknowledged.
     */
    boolean sendControlFrame(Request request) throws DeviceTimedoutException, MalformedMessageException;

    /**
     * Same as sendControlFrame, but a failed request throws instead of returning false.
     */
    boolean sendCommandFrame(Request request) throws DeviceTimedoutException, RequestFailedException,
            MalformedMessageException, UartCommunicatorBlockedException;
}
