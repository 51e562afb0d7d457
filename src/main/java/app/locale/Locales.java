/*
 * Exposes the US locale as a shared constant, the same object as Locale.US.
 */
package app.locale;

import java.util.Locale;

public class Locales {

    public static final Locale US = Locale.US;
}
