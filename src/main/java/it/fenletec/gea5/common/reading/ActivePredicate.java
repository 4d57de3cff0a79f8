package it.fenletec.gea5.common.reading;

/**
 * Exposes whether a reading context is still active.
 */
public interface ActivePredicate {

    /**
     * When this is false, guarded listeners drop the callback without handling it.
     */
    boolean isActive();
}
