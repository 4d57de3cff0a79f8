/*
 * Pages readings from the database in blocks of 20 around the list already on screen, using a
 * background AsyncTask. load checks canLoad, then starts a LoadingTask. The task takes the index
 * of the first or last shown reading and works out an offset and count, which it writes into the
 * shared AppContext.Filters. It then asks ReadingsDAO for rows and, on the UI thread, adds them to
 * the caller's own list before notifying the listener. The isLoading, firstItemLoaded and
 * lastItemLoaded flags block overlapping tasks and any further loads past either end until reset.
 */
package it.fenletec.gea5.common.reading;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.util.ArrayUtils;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * Carica dinamicamente le letture da db quando l'utente scorre i record verso l'alto o verso il basso
 */
public class ReadingLoader {
    public enum Direction {
        TOP,
        BOTTOM,
    }


    /**
     * Navigation types this loader pages through; for any other navigationType, load does nothing.
     */
    private static final int[] SUPPORTED_MODES = new int[] {
        0,
        1
    };

    /**
     * Set in onPreExecute and cleared in onPostExecute, so while a task runs every further load
     * call is ignored.
     */
    private boolean isLoading;
    /**
     * Becomes true once a TOP load reaches index 0, while lastItemLoaded becomes true when a
     * BOTTOM load returns fewer than 20 rows; only reset clears them.
     */
    private boolean firstItemLoaded;
    private boolean lastItemLoaded;


    private Context context;
    private OnLoadingCompletedListener listener;
    private int navigationType;
    private boolean fromMap;

    public ReadingLoader(Context context, OnLoadingCompletedListener listener, int navigationType) {
        this.context = context;
        this.listener = listener;
        this.navigationType = navigationType;
        fromMap = false;
    }

    public ReadingLoader(Context context, OnLoadingCompletedListener listener, int navigationType, boolean fm) {
        this.context = context;
        this.listener = listener;
        this.navigationType = navigationType;
        fromMap = fm;
    }

    /**
     * scrolledLetture is the list behind the screen: the task reads its first or last element and
     * later adds the new rows to this same list object.
     */
    public void load(Direction d, List<Lettura> scrolledLetture) {
        if (canLoad(d)) {
            LoadingTask t = new LoadingTask(d, scrolledLetture,fromMap);
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Example: with navigationType 1 and no task running, TOP passes only while firstItemLoaded is
     * false, and BOTTOM only while lastItemLoaded is false.
     */
    private boolean canLoad(Direction d) {
        return !isLoading &&
                ArrayUtils.contains(SUPPORTED_MODES, this.navigationType) &&
                (d == Direction.TOP ? !this.firstItemLoaded : !this.lastItemLoaded);
    }

    /**
     * Clears only the end-of-data flags, so a new list can be paged both ways again; isLoading is
     * left unchanged.
     */
    public void reset() {
        this.lastItemLoaded = false;
        this.firstItemLoaded = false;
    }

    private class LoadingTask extends AsyncTask<Void, Void, List<Lettura>> {
        private Direction direction;
        private List<Lettura> letture;
        private boolean fromMap;

        private LoadingTask(Direction d, List<Lettura> l) {
            this.direction = d;
            this.letture = l;
        }

        private LoadingTask(Direction d, List<Lettura> l, boolean fm) {
            this.direction = d;
            this.letture = l;
            this.fromMap = fm;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            UIHelper.showLoading(context);
        }

        @Override
        protected List<Lettura> doInBackground(Void... params) {
            // With no reference reading there is no index to page from, so the listener gets a
            // count of 0.
            if (letture == null || letture.isEmpty()) {
                return null;
            }

            // se vado in alto, carico all'indietro
            if (direction == Direction.TOP) {
                if (firstItemLoaded) {
                    return null;
                }
                // The window ends just before the first shown reading. Example: index 35 gives
                // offset 15, count 20.
                int i = ReadingsDAO.indexForReading(navigationType, letture.get(0));
                AppContext.Filters.limitOffset = i - 20;
                AppContext.Filters.limitCount = 20;
                // Near the top the window is shortened. Example: index 12 gives offset -8, so
                // count becomes 12 and offset 0; index 0 gives count 0 and returns null.
                if (AppContext.Filters.limitOffset <= 0) {
                    firstItemLoaded = true;
                    AppContext.Filters.limitCount = 20 + AppContext.Filters.limitOffset;
                    AppContext.Filters.limitOffset = 0;
                    if (AppContext.Filters.limitCount == 0) {
                        return null;
                    }
                }
            } else {
                // The window starts right after the last shown reading. Example: last index 39
                // gives offset 40, count 20.
                AppContext.Filters.limitOffset = ReadingsDAO.indexForReading(navigationType, letture.get(letture.size() - 1)) + 1;
                AppContext.Filters.limitCount = 20;
            }
            // Runs after the AppContext.Filters paging values above are set; the argument is
            // whether navigationType is 0.
            return ReadingsDAO.getSingolaLettura(navigationType == 0);
        }

        @Override
        protected void onPostExecute(List<Lettura> result) {
            super.onPostExecute(result);
            isLoading = false;

            if (result != null) {

                if (direction == Direction.TOP) {
                    // Inserting from the end at index 0 keeps the page's order: for [a, b, c] it
                    // adds c, then b, then a, leaving a, b, c ahead of the old rows.
                    for (int i = result.size() - 1; i >= 0; --i) {
                        letture.add(0, result.get(i));
                    }
                } else {
                    // A short page marks the end of the data. Example: 13 rows sets
                    // lastItemLoaded, while 20 rows leaves BOTTOM loading open.
                    lastItemLoaded = result.size() < 20;
                    letture.addAll(result);
                }
            }
            // The listener is told even when nothing was loaded, with a count of 0.
            listener.loadingCompleted(direction, result != null ? result.size() : 0);
            UIHelper.hideLoading();
        }
    }

    /**
     * Receives the direction and the number of rows fetched; when it runs, the caller's list
     * already holds them.
     */
    public interface OnLoadingCompletedListener {
        void loadingCompleted(Direction d, int resultCount);
    }
}
