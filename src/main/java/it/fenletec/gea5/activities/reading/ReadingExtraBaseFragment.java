/*
 * Base fragment for reading extra pages. It holds an index and a per-instance random id, and gives
 * no-op or permissive defaults for the loading, focus, saving, validation and change-tracking
 * hooks that subclasses override.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;

import it.fenletec.gea5.activities.common.BaseFragment;

import java.util.UUID;

public class ReadingExtraBaseFragment extends BaseFragment
{
    protected static final String ARG_LETTURA_IDX = "p_lettura_idx";

    protected int letturaIdx;
    protected String uniqueId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A new id is generated on every onCreate, including after recreation.
        uniqueId = UUID.randomUUID().toString();
    }

    public void loadFragment() {}
    public boolean isLetturaActive() { return true; }

    public void requestFocus() {}
    public void saveCurrentFragment() {}

    public boolean validateData() { return true;    }
    public boolean hasModifiedData() { return false; }
}
