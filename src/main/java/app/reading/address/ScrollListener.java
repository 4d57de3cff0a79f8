package app.reading.address;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled within a few rows of its end. Pages are
 * counted from 1 (the rows first shown); onLoadMore returns whether a load was started.
 */
public abstract class ScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private int currentPage = 1;
    private int previousTotal = 0;
    /**
     * Starts true, so the first scroll with rows only records totalItemCount and requests nothing.
     */
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loading ends only when the row count grows. If a load adds no rows, loading stays true
        // and no further page is requested.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // currentPage advances only when onLoadMore returns true. For example, from page 1
        // onLoadMore(2, n) returning true sets currentPage to 2 and loading to true.
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount)
            loading = onLoadMore(currentPage + 1, totalItemCount) && ++currentPage > 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
