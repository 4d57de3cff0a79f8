/*
 * Holds two fixed integer constants, messageResId and titleResId, for reference elsewhere.
 */
package app.resources.ids;

public final class StringResIds {
    public static final int messageResId = 2131099935;
    public static final int titleResId = 2131099892;
}
