/*
 * Loads readings in pages of 20 either before the first or after the last item of a caller-owned
 * list, inserting them into that list in place. loadPage checks through canLoad that no load is
 * running, that the entity id is 0 or 1 and that the direction is not exhausted, then starts a
 * LoadTask on the thread pool. The task sets the limit fields of the shared AppState.Filters, runs
 * the query, and on completion updates the list, the exhaustion flags and the listener. reset
 * reopens both directions.
 */
package app.reading;

import android.content.Context;
import android.os.AsyncTask;

import app.core.AppState;
import app.core.DialogUtils;

import com.google.android.gms.common.util.ArrayUtils;

import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * manages reading data pager state, loading pages above or below the current list
 */
public class ReadingPager {
	public interface PageListener {
		void onPageLoaded(Direction direction, int pageSize);
	}

	public enum Direction {
		TOP, BOTTOM
	}

	/**
	 * Entity ids for which paging is allowed; for any other id every loadPage does nothing.
	 */
	private static final int[] SUPPORTED_MODES = {0, 1};

	private Context context;
	private PageListener listener;

	/**
	 * Set before the task starts and cleared on completion, so a loadPage call in the meantime is
	 * ignored.
	 */
	private boolean loading;
	private boolean topExhausted, bottomExhausted;
	private int entityId;
	private boolean autoRefresh;

	public ReadingPager(Context context, PageListener listener, int entityId) {
		this.context = context;
		this.listener = listener;
		this.entityId = entityId;
		autoRefresh = false;
	}

	private boolean canLoad(Direction direction) {
		return !loading &&
					  ArrayUtils.contains(SUPPORTED_MODES, entityId) &&
					  (direction == Direction.TOP ? !topExhausted : !bottomExhausted);
	}

	// determines whether loading is blocked, creates and executes reading page loader
	public void loadPage(Direction direction, List<Lettura> readings) {
		if (canLoad(direction)) {
			new LoadTask(direction, readings, autoRefresh).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void reset() {
		topExhausted = bottomExhausted = false;
	}

	// loads a page of readings before or after the given list and notifies the listener
	private class LoadTask extends AsyncTask<Void, Void, List<Lettura>> {
		private Direction direction;
		private List<Lettura> items;
		private boolean initial;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			loading = true;
			DialogUtils.showLoading(context);
		}

		@Override
		protected List<Lettura> doInBackground(Void... args) {
			if (items == null || items.isEmpty()) return null;

			if (direction == Direction.TOP) {
				if (topExhausted) return null;

				ReadingFilters f = AppState.Filters;
				// Example: a first item at index 50 gives offset 30 and count 20; at index 5 the
				// offset is -15, so the branch below reads count 5 from offset 0 and marks the top
				// exhausted.
				f.limitOffset = ReadingsDAO.indexForReading(entityId, items.get(0)) - 20;
				f.limitCount = 20;
				if (f.limitOffset <= 0) {
					topExhausted = true;
					f.limitCount = f.limitOffset + 20;
					f.limitOffset = 0;
					// A first item at index 0 leaves nothing above it to load.
					if (f.limitCount == 0) return null;
				}
			} else {
				ReadingFilters f = AppState.Filters;
				// The window is the 20 entries that follow the last item.
				f.limitOffset = ReadingsDAO.indexForReading(entityId, items.get(items.size() - 1)) + 1;
				f.limitCount = 20;
			}

			List<Lettura> queue = ReadingsDAO.getSingolaLettura(entityId == 0);

			return queue;
		}

		@Override
		protected void onPostExecute(List<Lettura> newItems) {
			super.onPostExecute(newItems);

			loading = false;
			if (newItems != null) {
				if (direction == Direction.TOP) {
					// Inserting from the last new item down to the first, each at position 0,
					// keeps their order ahead of the existing items.
					for (int i = newItems.size() - 1; i >= 0; i -= 1) {
						items.add(0, newItems.get(i));
					}
				} else {
					// A page shorter than 20 means the end was reached; the top flag is set in
					// doInBackground instead.
					bottomExhausted = newItems.size() < 20;
					items.addAll(newItems);
				}
			}
			// The listener is told on every completion, with 0 when nothing was loaded, and the
			// dialog shown in onPreExecute is then hidden.
			listener.onPageLoaded(direction, newItems != null ? newItems.size() : 0);
            DialogUtils.hideProgressDialog();
		}

		private LoadTask(Direction _direction, List<Lettura> _items, boolean _initial) {
			direction = _direction;
			items = _items;
			initial = _initial;
		}
	}
}
