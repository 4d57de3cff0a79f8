package app.reading.address;

import android.content.Context;
import android.widget.AbsListView;

import it.fenletec.gea5.R;
import app.reading.ReadingPager;

/**
 * Reports TOP or BOTTOM when the first visible row is within visibleThreshold rows of that end. It
 * keeps no state between calls.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ScrollPagingListener implements AbsListView.OnScrollListener {
	private int visibleThreshold;

	public ScrollPagingListener(Context context) {
		// Tablets show more rows, so they trigger loading earlier: within 8 rows of an edge
		// instead of 5.
		visibleThreshold = context.getResources().getBoolean(R.bool.isTablet) ? 8 : 5;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Serve per utilizzarla
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The top check wins, so a list with fewer than visibleItemCount + visibleThreshold rows
		// only ever requests TOP. onScroll fires repeatedly, so onEdgeReached may be called many
		// times for the same position.
		if (firstVisibleItem < visibleThreshold) {
			onEdgeReached(ReadingPager.Direction.TOP);
		} else if (firstVisibleItem + visibleItemCount >= totalItemCount - visibleThreshold) {
			onEdgeReached(ReadingPager.Direction.BOTTOM);
		}
	}

	public abstract void onEdgeReached(ReadingPager.Direction direction);
}
