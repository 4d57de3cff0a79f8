/*
 * Lists the readings returned by ReadingsDAO.getSearchListReading and opens the tapped one in
 * ReadingActivity. bindViews loads the list synchronously and wires up taps, while reload repeats
 * the query on a plain thread and posts the adapter refresh to the UI thread. A tap records the
 * reading id in AppState.Filters and runs OpenReadingTask. The task finds the page of 20 that
 * holds the reading, stores the loaded readings in ReadingSessionState.readings and starts the
 * activity with the position inside that page. State is shared through the static fields of
 * AppState.Filters and ReadingSessionState.
 */
package reading.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;

import app.reading.ReadingSessionState;

import app.adapters.ReadingListAdapter;
import app.reading.address.BaseListFragment;

import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

public class ReadingSearchFragment extends BaseListFragment {

    /**
     * This value is forwarded unchanged as the READING_SEARCH extra when a reading is opened.
     */
    public boolean readingSearch = false;

    /**
     * The method touches the adapter, so it must run on the UI thread, and loadSearchResults posts
     * it there.
     */
    private void refreshList() {
        this.adapter.setItems(this.items);
        this.adapter.notifyDataSetChanged();
        hideProgress();
    }

    private void loadSearchResults() {
        // This runs on the background thread that reload starts. If the fragment is detached, the
        // new items are kept but the list is not refreshed.
        this.items = ReadingsDAO.getSearchListReading();
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> refreshList());
        }
    }

    public static ReadingSearchFragment newInstance() { return new ReadingSearchFragment(); }

    @Override
    public void bindViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.genericListView);

        items = ReadingsDAO.getSearchListReading();
        // An empty result only shows a warning. The adapter is still created, so the list is
        // simply empty.
        if (items.size() == 0) {
            DialogUtils.showMessage(getActivity(), getResources().getString(R.string.reading_warning_search_no_data));
        }

        this.adapter = new ReadingListAdapter(requireContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes items, the same list handed to the adapter, so the
                        // two must stay in step.
                        Lettura selected = (Lettura) items.get(position);
                        AppState.Filters.lettura_id = selected.lettura_id;
                        new OpenReadingTask(selected).execute();
                    }
                });
    }

    @Override
    public void reload() {
        showProgress();
        new Thread(() -> loadSearchResults()).start();
    }

    private class OpenReadingTask extends AsyncTask<Void, Void, List<Lettura>> {

        private Lettura reading;
        private boolean hasPosition;
        private int resultPosition;

        private OpenReadingTask(Lettura reading) {
            this.reading = reading;
            // progressivo is read once, when the task is created on the UI thread, and a value of
            // zero or below skips the index lookup.
            this.hasPosition = AppState.Filters.progressivo > 0;
        }

        @Override
        protected List<Lettura> doInBackground(Void... voids) {
            // The matricola filter is cleared for the background queries and set to an empty
            // string again once the task finishes.
            AppState.Filters.searchParams.matricola = null;
            // Without a position the index is 0. With one, indexForReading may return a negative
            // value, which falls through to the single-item branch below.
            final int position = (hasPosition ? ReadingsDAO.indexForReading(ReadingSessionState.loadedCount, this.reading) : 0);
            resultPosition = position;
            AppState.Filters.limitCount = 20;
            AppState.Filters.limitOffset = 0;
            if (hasPosition && position >= 0) {
                // move to the page of 20 items that contains the position
                while (AppState.Filters.limitOffset + 20 <= resultPosition) {
                    // For example, position 45 moves limitOffset from 0 to 20 to 40 and stops
                    // there because 60 exceeds 45. Positions 0 to 19 leave it at 0.
                    AppState.Filters.limitOffset = AppState.Filters.limitOffset + 20;
                }
                return ReadingsDAO.getSingolaLettura(ReadingSessionState.loaded);
            } else {
                // The tapped reading is returned on its own, so it opens at index 0.
                resultPosition = 0;
                List<Lettura> items = new ArrayList<>();
                items.add(reading);
                return items;
            }
        }

        @Override
        protected void onPostExecute(List<Lettura> retryItems) {
            super.onPostExecute(retryItems);
            // The list is stored before the detached check, so the session list changes even when
            // nothing opens.
            ReadingSessionState.readings = retryItems;
            DialogUtils.hideProgressDialog();
            // A fragment detached while loading opens nothing.
            if (getActivity() == null)
                return;

            Intent intent = new Intent(requireContext(), ReadingActivity.class);
            AppState.Filters.searchParams.matricola = "";
            intent.putExtra("MODE_NAVIGATION", ReadingSessionState.loaded);
            // Converts the absolute index into one inside the page: 45 with offset 40 gives 5, and
            // with offset 0 the index is used as it is.
            intent.putExtra("POSITION_LIST", (AppState.Filters.limitOffset > 0 ? resultPosition % AppState.Filters.limitOffset : resultPosition));
            intent.putExtra("READING_SEARCH", readingSearch);
            AppUtils.logStep(requireContext(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: GEOGRAFICA " + AppState.Filters.lettura_id);
            // The activity is started from the host activity with request code 6003, so the result
            // reaches the host activity and not this fragment.
            getActivity().startActivityForResult(intent, 6003);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opened here is closed at the start of onPostExecute.
            DialogUtils.showProgress(getActivity(), "", "Caricamento...");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("GEA_LOG_DEBUG", "the fragment is hidden? " + hidden);
        if (!hidden) {
            // Redraws the list when the fragment is shown again. The adapter exists only after
            // bindViews has run.
            this.adapter.notifyDataSetChanged();
        }
    }
}
