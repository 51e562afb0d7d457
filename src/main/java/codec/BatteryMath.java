/*
 * Maps a battery voltage linearly onto 0 to 100 percent between 11.0 V and 12.8 V, clamping at
 * both ends.
 */
package codec;

public class BatteryMath {
    public static int voltageToPercent(double voltage) {
        double minVoltage = 11.0;
        double maxVoltage = 12.8;

        if (voltage >= maxVoltage) return 100;
        if (voltage <= minVoltage) return 0;

        // will not exceed 100 and never be below 0
        int percent = (int) Math.round(((voltage - minVoltage) / (maxVoltage - minVoltage)) * 100);

        // For example, 11.9 V yields (0.9 / 1.8) * 100 = 50; these clamps only matter for rounding
        // at the edges.
        if (percent >= 100) {
            return 100;
        }
        if (percent <= 0) {
            return 0;
        }

        return percent;
    }
}
