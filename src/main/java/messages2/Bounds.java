/*
 * Immutable low/high pair of longs, made only through BoundsBuilder, whose fields start at zero
 * and are copied into a new Bounds on each build call; the getters carry tag values, 1 for low and
 * 2 for high.
 */
package messages2;

public final class Bounds {

    public static BoundsBuilder newBuilder()  {
        return new BoundsBuilder();
    }

    private static final Bounds DEFAULT_INSTANCE = new BoundsBuilder().build();

    Bounds(final long low, final long high) {
        this.low = low;
        this.high = high;
    }

    private final long low;

    private final long high;

    @p6.d_2(
            tag = 2
    )
    public long getHigh() {
        return high;
    }

    @p6.d_2(
            tag = 1
    )
    public long getLow() {
        return low;
    }

    public static final class BoundsBuilder {
        BoundsBuilder() {
        }
        /**
         * Each call makes a fresh instance, so one builder can be reused after further setter
         * calls without changing earlier results.
         */
        public Bounds build() {
            return new Bounds(low,
            high
            );
        }
        private long low = 0L;
        private long high = 0L;

        public BoundsBuilder setHigh(final long high) {
            this.high = high;
            return this;
        }

        public BoundsBuilder setLow(final long low) {
            this.low = low;
            return this;
        }
    }
}
