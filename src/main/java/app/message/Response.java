package app.message;

/**
 * Base class for all responses to commands.
 */
public class Response {
    /**
     * The command this response answers, set once when the response is created.
     */
    private final Command owner;

    protected Response(final Command owner) {
        this.owner = owner;
    }
}
