/*
 * Error-correction levels, each holding an int value; LOOKUP's index matches each constant's
 * value.
 */
package correction;

public enum ErrorLevel {
    L(1), M(0), Q(3), H(2);

    private final static ErrorLevel LOOKUP[] = {
            M, L, H, Q
    };
    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
