/*
 * Holds two integer view id constants, assigned in a static initializer.
 */
package app.resources;

public final class ViewIds {
    public static final int ID_7F0A0249;
    public static final int ID_7F0A0331;

    static {
        {
            ID_7F0A0249 = 2131362377;
        }

        {
            ID_7F0A0331 = 2131362609;
        }
    }
}
