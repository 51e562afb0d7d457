/*
 * Holder class with a single int constant, themeStyle.
 */
package app.res;

public final class ResourceIds {
    public static final int themeStyle = 2131951780;
}
