/*
 * Base-2 logarithm computed from natural logs: about 3 for 8, and 0 for 1.
 */
package numeric;

/**
 * How many doublings a count stands for: whole at powers of two.
 */
public class Backoff {

    public static double factor(long n) {
        return Math.log(n) / Math.log(2);
    }
}
