/*
 * Builds a LIN read or write for one bus. The four public constructors all go through the private
 * one, where the presence of data decides both the Kind and the command. Reads carry no data, and
 * getData turns that into an empty array. Delay and flags are always zero.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * A LIN frame on one of the board's LIN buses: without data it reads the frame (the slave
 * answers), with data it writes the frame.
 */
public class LinFrame extends Request {

    private final BusType group;
    private final byte frameId;
    private final byte[] data;
    private final Command command;

    public LinFrame(BusType bus, byte frameId) {
        this(bus, frameId, null, Kind.INFO, null);
    }

    /**
     * The primitive timeout is boxed on the way to Request, so a frame built here never falls back
     * to the default timeout.
     */
    public LinFrame(BusType bus, byte frameId, long timeout) {
        this(bus, frameId, null, Kind.INFO, timeout);
    }

    /**
     * Any non-null data, even an empty array, makes this a CONTROL write.
     */
    public LinFrame(BusType bus, byte frameId, byte[] data) {
        this(bus, frameId, data, Kind.CONTROL, null);
    }

    public LinFrame(BusType bus, byte frameId, byte[] data, long timeout) {
        this(bus, frameId, data, Kind.CONTROL, timeout);
    }

    private LinFrame(BusType bus, byte frameId, byte[] data, Kind kind, Long timeout) {
        super(Component.LIN, kind, timeout);
        this.group = bus;
        this.frameId = frameId;
        this.data = data;
        // Derived from the kind, not stored separately: INFO always gives READ_LIN and CONTROL
        // always gives WRITE_LIN.
        this.command = kind == Kind.INFO ? Command.READ_LIN : Command.WRITE_LIN;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * The LIN bus, which is the DLP module the frame goes to.
     */
    public BusType getGroup() {
        return group;
    }

    public byte getFrameId() {
        return frameId;
    }

    /**
     * The written bytes; empty for a read.
     */
    public byte[] getData() {
        // A read stores null data, so callers get a fresh empty array and never need a null check.
        return data != null ? data : new byte[0];
    }

    /**
     * Delay the board waits before the frame; none is used.
     */
    public byte getDelay() {
        return 0;
    }

    /**
     * Read flags; none are used.
     */
    public byte getFlags() {
        return 0;
    }
}
