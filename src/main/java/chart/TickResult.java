/*
 * Holds computeTicks output; only the first count values are current.
 */
package chart;

public class TickResult {
    public float[] values = new float[0];
    public int count;
    public int decimals;
}
