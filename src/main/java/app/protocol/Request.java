/*
 * Base of every board request. It holds the handling component, the Kind and an optional timeout,
 * all fixed at construction. Subclasses add their own command and payload getters. isValid derives
 * from the Kind alone.
 */
package app.protocol;

/**
 * A request the phone sends to the IO board of a BASIC controller. The component tells which
 * part of the board handles it; the kind tells whether the board answers with data (INFO) or
 * only acknowledges it (CONTROL).
 */
public abstract class Request {

    public enum Component {
        LIN,
        ACCELEROMETER,
        PRESSURE,
        ANALOG_INPUT,
        DIGITAL_OUTPUT,
        ONE_WIRE,
        SYSTEM,
        WBUS
    }

    public enum Kind {
        CONTROL,
        INFO
    }

    private final Component component;
    private final Kind kind;
    private final Long timeout;

    /**
     * Every subclass passes its Kind here. A null timeout means the communicator's default is
     * used.
     */
    protected Request(Component component, Kind kind, Long timeout) {
        this.component = component;
        this.kind = kind;
        this.timeout = timeout;
    }

    public Component getComponent() {
        return component;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Milliseconds to wait for the answer, or null for the communicator's default.
     */
    public Long getTimeout() {
        return timeout;
    }

    /**
     * True when the board answers with data, so a bare OK does not complete the request.
     */
    public boolean isValid() {
        // Example: a LinFrame write is CONTROL, so a bare OK completes it. A LinFrame read is
        // INFO, so it waits for data.
        return kind == Kind.INFO;
    }
}
