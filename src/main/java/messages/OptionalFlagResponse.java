package messages;

import app.message.Command;
import app.message.Response;

public class OptionalFlagResponse extends Response {
    /**
     * The flag is boxed so it can be null, and the no-argument constructor leaves it null.
     */
    private Boolean flag;

    public Boolean getFlag() {
        return this.flag;
    }

    protected OptionalFlagResponse() {
        super((Command)null);
    }

    public OptionalFlagResponse(Command request, Boolean flag) {
        super(request);
        this.flag = flag;
    }
}
