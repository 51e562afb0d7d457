/*
 * Three return screens; KEY and EXTRA_NAV_TARGET name the same extra.
 */
package policy;

/**
 * The screen PolicyActivity returns to, passed in the intent extras under KEY.
 */
public enum NavTarget {
    LOGIN, REGISTER, SETTINGS;

    public static final String KEY = "policy.NavTarget";
    public static final String EXTRA_NAV_TARGET = KEY;
}
