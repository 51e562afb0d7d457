/*
 * Immutable start/end pair of longs, made through SpanBuilder with both ends starting at zero;
 * Envelope holds one as its payload, and the getters carry tag values 1 for start and 2 for end.
 */
package messages2;

public final class Span {

    public static SpanBuilder newBuilder()  {
        return new SpanBuilder();
    }

    private static final Span DEFAULT_INSTANCE = new SpanBuilder().build();

    Span(final long start, final long end) {
        this.start = start;
        this.end = end;
    }

    private final long start;

    private final long end;

    @p6.d_2(
            tag = 1
    )
    public long getStart() {
        return start;
    }

    @p6.d_2(
            tag = 2
    )
    public long getEnd() {
        return end;
    }

    public static final class SpanBuilder {
        SpanBuilder() {
        }
        /**
         * No ordering check is made, so a span whose end precedes its start builds without error.
         */
        public Span build() {
            return new Span(start,
            end
            );
        }
        private long start = 0L;
        private long end = 0L;

        public SpanBuilder setStart(final long start) {
            this.start = start;
            return this;
        }

        public SpanBuilder setEnd(final long end) {
            this.end = end;
            return this;
        }
    }
}
