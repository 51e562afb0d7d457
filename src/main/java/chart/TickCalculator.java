/*
 * Picks evenly spaced axis ticks for a float range and formats floats into a right-aligned char
 * buffer. computeTicks rounds range/desiredTicks with roundToSignificant and may widen it to a
 * power of ten. It then fills a caller-owned TickResult with the step's multiples inside the
 * range. formatValue reads powersOfTen for its precision.
 */
package chart;

public class TickCalculator {

    public static final int[] powersOfTen = {
            1,
            10,
            100,
            1000,
            10000,
            100000,
            1000000
    };

    /**
     * Example: min 0, max 10 and 4 ticks give 2.5, which rounds to 3. Magstep 3 keeps step 3, so
     * the ticks are 0, 3, 6 and 9, with count 4 and decimals 0.
     */
    public static void computeTicks(float min, float max, int desiredTicks, TickResult result) {
        double range = max - min;
        if (desiredTicks == 0 || range <= 0.0) {
            result.values = new float[0];
            result.count = 0;
            return;
        }

        double step = roundToSignificant(range / desiredTicks);
        double mag = Math.pow(10.0, (int) Math.log10(step));
        int magstep = (int) (step / mag);
        // A leading digit of 6 to 9 becomes the next power of ten; for example, step 7 becomes 10.
        if (magstep > 5) {
            step = Math.floor(10.0 * mag);
        }

        double firstStep = Math.ceil(min / step) * step;
        // One ulp is added so the <= loop test still reaches the last multiple when floating error
        // lands slightly above it.
        double lastStep = nextUp(Math.floor(max / step) * step);

        // compute number of ticks
        int count = 0;
        for (double val = firstStep; val <= lastStep; val += step) {
            count++;
        }

        result.count = count;

        // The array is reused when large enough, so entries past count can hold stale values;
        // readers must go by count.
        if (result.values.length < count) {
            result.values = new float[count];
        }

        // populate the ticks array
        for (int i = 0; i < count; ++i) {
            result.values[i] = (float) firstStep;
            firstStep += step;
        }

        // we also calculate the number of decimals
        if (step < 1) {
            result.decimals = (int) Math.ceil(-Math.log10(step));
        } else {
            result.decimals = 0;
        }
    }

    /**
     * Writes right to left, ending at str[len - 1], and returns the char count. Example: 0.5 at
     * prec 2 scales to 50; it writes 0, 5, the point, then a leading 0, giving 0.50 and returning
     * 4.
     */
    public static int formatValue(char[] str, float number, int len, int prec, char decimalPoint) {

        int i;
        int stringNegative;  // flag indicating if the result will be a negative string
        int stringLen = 0;    // number of chars in result string
        long lval;        // value scaled by 10^prec

        // a precision beyond the table yields only a point
        if (prec >= powersOfTen.length) {
            str[len - 1] = '.';
            return 1;
        }

        if (number == 0.0f) {
            str[len - 1] = '0';
            return 1;
        }

        if (number < 0.0f) {
            stringNegative = 1;
            number = -number;
        } else {
            stringNegative = 0;
        }

        // prec can't be out of gauge here
        if (prec > powersOfTen.length) {
            prec = powersOfTen.length - 1;
        }

        lval = Math.round((double) number * powersOfTen[prec]);

        i = len - 1;
        while (lval != 0 || stringLen < prec + 1) {
            int rem = (int) (lval % 10);
            lval = lval / 10;
            str[i--] = (char) ('0' + rem);

            stringLen++;
            if (stringLen == prec) {
                str[i--] = decimalPoint;
                stringLen++;
            }
        }

        // add a leading zero before the decimal point
        if (str[i + 1] == decimalPoint) {
            str[i--] = '0';
            stringLen++;
        }

        if (stringNegative != 0) {
            str[i--] = '-';
            stringLen++;
        }

        return stringLen;
    }

    public static double nextUp(double d) {
        if (Double.isNaN(d) || d == Double.POSITIVE_INFINITY) {
            return d;
        } else {
            // Adding 0.0 turns -0.0 into +0.0, so zero steps up to the smallest positive double.
            d += 0.0;
            return Double.longBitsToDouble(Double.doubleToRawLongBits(d)
                    + ((d >= 0.0) ? 1L : -1L));
        }
    }

    /**
     * Rounds to one significant digit: 2.5 gives scale 0 and 3, and 25 gives scale -1 and 30.
     */
    public static float roundToSignificant(double x) {
        int scale;
        double num = x < 0 ? -x : x;
        scale = 1 - (int) (float) Math.ceil((float) Math.log10(num));
        float power = (float) Math.pow(10.0, scale);
        return Math.round(x * power) / power;
    }
}
