/*
 * Enumerates four side choices: all, left, right and none.
 */
package app.ui.dialogs;

public enum Side {
    ALL,
    LEFT,
    RIGHT,
    NONE
}
