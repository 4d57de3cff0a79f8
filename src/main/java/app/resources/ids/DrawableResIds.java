/*
 * Holds one fixed integer constant, iconResId, for reference elsewhere.
 */
package app.resources.ids;

public final class DrawableResIds {
    public static final int iconResId = 2131165526;
}
