/*
 * Immutable wrapper around one Span payload, made through EnvelopeBuilder; the payload starts as
 * null, so an envelope built without setPayload returns null from getPayload.
 */
package messages2;

public final class Envelope {

    public static EnvelopeBuilder newBuilder()  {
        return new EnvelopeBuilder();
    }

    private static final Envelope DEFAULT_INSTANCE = new EnvelopeBuilder().build();

    Envelope(final messages2.Span payload) {
        this.payload = payload;
    }

    private final messages2.Span payload;

    @p6.d_2(
            tag = 1
    )
    public messages2.Span getPayload() {
        return payload;
    }

    public static final class EnvelopeBuilder {
        EnvelopeBuilder() {
        }
        public Envelope build() {
            return new Envelope(payload
            );
        }
        /**
         * build hands this reference on as is, so the envelope shares the Span rather than
         * rebuilding it.
         */
        private Span payload = null;

        public EnvelopeBuilder setPayload(final messages2.Span payload) {
            this.payload = payload;
            return this;
        }
    }
}
