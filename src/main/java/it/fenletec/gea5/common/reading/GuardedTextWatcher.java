package it.fenletec.gea5.common.reading;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher with a reading-context guard: text changes are passed on only while the guard
 * says the reading is active.
 */
public abstract class GuardedTextWatcher implements TextWatcher {

    private final ActivePredicate mGuard;

    public GuardedTextWatcher(ActivePredicate guard) {
        mGuard = guard;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * final, so that subclasses get changes only through afterTextChangedGuarded and cannot bypass
     * the guard.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        // With a null guard, changes are never passed on.
        if (mGuard != null && mGuard.isActive()) {
            afterTextChangedGuarded(s);
        }
    }

    public abstract void afterTextChangedGuarded(Editable editable);
}
