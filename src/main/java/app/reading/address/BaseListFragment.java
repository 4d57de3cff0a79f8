package app.reading.address;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ReadingListAdapter;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * A list page of readings: the readings shown and the adapter that lays them out.
 */
public abstract class BaseListFragment extends BaseFragment {

    /**
     * Starts non-null, so subclasses can clear it or hand it to an adapter before any load.
     */
    protected List<Lettura> items = new ArrayList<>();
    protected ReadingListAdapter adapter;
}
