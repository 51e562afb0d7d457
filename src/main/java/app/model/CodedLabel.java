package app.model;

/**
 * Holds an integer code paired with a label and a timestamp; no setters exist, so the values stay
 * as constructed.
 */
public class CodedLabel {

    private String label;
    private long timestamp;
    private Integer code;

    public CodedLabel(int code, String label, Long time) {
        this.code = code;
        this.label = label;
        // Unboxing the Long throws NullPointerException when time is null.
        this.timestamp = time;
    }

    public String getLabel() {
        return label;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public Integer getCode() {
        return code;
    }
}
