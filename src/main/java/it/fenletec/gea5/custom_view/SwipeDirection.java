/*
 * Swipe directions: all, left only, right only, or none.
 */
package it.fenletec.gea5.custom_view;

public enum SwipeDirection {
    ALL,
    LEFT,
    RIGHT,
    NONE
}
