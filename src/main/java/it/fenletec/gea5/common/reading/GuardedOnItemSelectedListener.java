/*
 * Forwards spinner selection callbacks to the subclass only while the given predicate reports an
 * active reading context; otherwise they are dropped.
 */
package it.fenletec.gea5.common.reading;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item selection listener with a reading-context guard.
 */
public abstract class GuardedOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    private final ActivePredicate mGuard;

    public GuardedOnItemSelectedListener(ActivePredicate guard) {
        mGuard = guard;
    }

    /**
     * Final, so subclasses cannot skip the guard. With a null guard, no callback is ever
     * forwarded.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mGuard != null && mGuard.isActive()) {
            onItemSelectedGuarded(parent, view, position, id);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        if (mGuard != null && mGuard.isActive()) {
            onNothingSelectedGuarded(parent);
        }
    }

    /**
     * Called only while the guard is active; override it to react to an empty selection.
     */
    public void onNothingSelectedGuarded(AdapterView<?> parent) {
        // Default no-op for subclasses that do not handle empty selection.
    }

    public abstract void onItemSelectedGuarded(AdapterView<?> parent, View view, int position, long id);
}
