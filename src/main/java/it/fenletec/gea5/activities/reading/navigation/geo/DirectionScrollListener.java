package it.fenletec.gea5.activities.reading.navigation.geo;

import android.content.Context;
import android.widget.AbsListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.reading.ReadingLoader;

@SuppressWarnings("WeakerAccess")
public abstract class DirectionScrollListener implements AbsListView.OnScrollListener {
	private int visibleThreshold;

	public DirectionScrollListener(Context context) {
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
		// The top check wins, so on a list shorter than about twice the threshold only TOP is ever
		// requested. onScroll fires repeatedly, so onLoadMore may be called many times for the
		// same position.
		if (firstVisibleItem < visibleThreshold) {
			onLoadMore(ReadingLoader.Direction.TOP);
		} else if (firstVisibleItem >= totalItemCount - visibleThreshold) {
			onLoadMore(ReadingLoader.Direction.BOTTOM);
		}
	}

	public abstract void onLoadMore(ReadingLoader.Direction direction);
}
