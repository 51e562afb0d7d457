/*
 * Stateless conversions between Fahrenheit and Celsius, between kilopascals and psi, and a
 * pressure scaling rounded to one decimal.
 */
package app.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitConverter {

    /**
     * Rounds half up to the nearest whole degree: 100 F gives 37.78, so 38.
     */
    public static int toCelsius(double tempFahrenheit) {
        return (int) Math.round(((tempFahrenheit - 32) / 1.8));
    }

    public static double toRoundedBar(double pressure) {
        // Scales by 0.01 and rounds half up to one decimal: 1234 becomes 12.34, then 12.3.
        return new BigDecimal(pressure * 0.01)
                .setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    public static double toFahrenheit(int temperature) {
        return (temperature * 1.8) + 32;
    }

    public static double kPaToPsi(double kPa) {
        // Rounds to a whole psi but returns a double: 100 kPa gives 14.5, which becomes 15.0.
        // psiToKPa does not round, so the two are not exact inverses.
        return Math.round(kPa * 0.1450377377);
    }

    public static double psiToKPa(double psi) {
        return psi / 0.1450377377;
    }

    /**
     * Dividing by 0.01 scales by 100: 0.25 gives about 25.
     */
    public static double toHundredths(double value) {
        return value / 0.01;
    }

}
