/*
 * Immutable record of a long timestamp and an ErrorReason, made through ErrorReportBuilder with
 * defaults of zero and REASON_UNKNOWN; the getters carry tag values 1 and 3, and each enum
 * constant exposes its fixed integer code through e().
 */
package messages2;

public final class ErrorReport {

    public static ErrorReportBuilder newBuilder()  {
        return new ErrorReportBuilder();
    }

    private static final ErrorReport DEFAULT_INSTANCE = new ErrorReportBuilder().build();

    ErrorReport(final long timestamp, final messages2.ErrorReport.ErrorReason reason) {
        this.timestamp = timestamp;
        this.reason = reason;
    }

    private final long timestamp;

    private final messages2.ErrorReport.ErrorReason reason;

    @p6.d_2(
            tag = 1
    )
    public long getTimestamp() {
        return timestamp;
    }

    @p6.d_2(
            tag = 3
    )
    public messages2.ErrorReport.ErrorReason getReason() {
        return reason;
    }

    /**
     * Codes run 0 to 6 in declaration order, so each code matches the ordinal today; e() returns
     * the stored code, not the ordinal, so reordering constants would not change codes.
     */
    public enum ErrorReason
            implements p6.c_2 {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        ErrorReason(int value) {
            this.code = value;
        }

        @Override
        public int e() {
            return code;
        }

        private final int code;
    }

    public static final class ErrorReportBuilder {
        ErrorReportBuilder() {
        }
        public ErrorReport build() {
            return new ErrorReport(timestamp,
            reason
            );
        }
        private long timestamp = 0L;
        private ErrorReason reason = ErrorReason.REASON_UNKNOWN;

        public ErrorReportBuilder setTimestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Passing null replaces the REASON_UNKNOWN default, and build keeps that null.
         */
        public ErrorReportBuilder setReason(final messages2.ErrorReport.ErrorReason reason) {
            this.reason = reason;
            return this;
        }
    }
}
