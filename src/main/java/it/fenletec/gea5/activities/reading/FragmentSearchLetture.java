/*
 * Lists the readings returned by the search query and opens the reading screen for the one tapped.
 * A tap stores the reading id in the shared AppContext.Filters and starts ReadingsLoader. The
 * loader either loads the page of readings containing the selected one, when the filter's
 * progressivo is positive, or wraps the tapped reading alone, then publishes the list in
 * ReadingContext and starts ReadingActivity at its position inside that page. reloadFragment
 * queries again off the UI thread and hands the results to the existing adapter.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.BaseLettureFragment;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearchLetture extends BaseLettureFragment {
    /**
     * Forwarded to ReadingActivity as the READING_SEARCH extra.
     */
    public boolean isSearchActivity = false;


    public static FragmentSearchLetture newInstance() {

        FragmentSearchLetture fragment = new FragmentSearchLetture();
        return fragment;
    }


    @Override
    public void initListView(View view) {
        ListView listView = view.findViewById(R.id.genericListView);
        letture = ReadingsDAO.getSearchListReading();

        // The warning does not stop the adapter from being set, so an empty list is still shown.
        if (letture.size() == 0) {
            UIHelper.showWarningAlert(getActivity(), getResources().getString(R.string.reading_warning_search_no_data));
        }

        userAdapter = new LettureListAdapter(getActivityFrag(), letture);
        listView.setAdapter(userAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Lettura l = letture.get(position);
                AppContext.Filters.lettura_id = l.lettura_id;
                ReadingsLoader loadTask = new ReadingsLoader(l);
                loadTask.execute();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("GEA_LOG_DEBUG","the fragment is hidden? " + hidden);
        if (!hidden) {
            // userAdapter is created in initListView, and this refresh runs when the fragment is
            // shown again.
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reloadFragment(){
        // The UI stays blocked until the callback below calls unblockUI.
        blockUI();

        final Activity activity = getActivity();
        new Thread( () -> {
            letture = ReadingsDAO.getSearchListReading();

            // The activity is taken on the UI thread before loading, so a detach while loading
            // still reaches unblockUI.
            if (activity != null)
                activity.runOnUiThread( () -> {
                    userAdapter.setLetture(letture);
                    userAdapter.notifyDataSetChanged();

                    unblockUI();
                });
        }).start();
    }

    private class ReadingsLoader extends AsyncTask<Void, Void, List<Lettura>> {
        int index;
        boolean shouldLoadMultipleLetture;
        private Lettura selectedLettura;

        private ReadingsLoader(Lettura selectedItem) {
            super();
            this.selectedLettura = selectedItem;
            // Decided once, from the progressivo filter as it stood at the time of the tap.
            this.shouldLoadMultipleLetture = (AppContext.Filters.progressivo > 0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UIHelper.showLoading(getActivity(), "", "Caricamento...");
        }

        @Override
        protected List<Lettura> doInBackground(Void... params) {

            // Cleared before the DAO calls; onPostExecute sets it back to an empty string.
            AppContext.Filters.searchParams.matricola = null;

            if (shouldLoadMultipleLetture) {
                // A negative index from the DAO falls through to the single-item branch below.
                index = ReadingsDAO.indexForReading(ReadingContext.readingModeType, selectedLettura);
            } else {
                index = 0;
            }

            // Pages hold 20 rows. For index 45 the loop moves the offset 0 → 20 → 40 and stops
            // because 40 + 20 > 45, so the page at offset 40 is loaded.
            AppContext.Filters.limitCount = 20;
            AppContext.Filters.limitOffset = 0;
            if (shouldLoadMultipleLetture && index >= 0) {

                // avanza a blocchi di 20 fino alla pagina che contiene l'indice
                while (AppContext.Filters.limitOffset + 20 <= index)
                    AppContext.Filters.limitOffset += 20;

                return ReadingsDAO.getSingolaLettura(ReadingContext.readingModeLinear);
            } else {
                // Reset so the single reading opens at position 0.
                index = 0;
                List<Lettura> singleItemList = new ArrayList<Lettura>();
                singleItemList.add(selectedLettura);
                return singleItemList;
            }
        }

        @Override
        protected void onPostExecute(List<Lettura> letture) {
            super.onPostExecute(letture);

            ReadingContext.letture = letture;

            Intent letturaIntent = new Intent(getActivityFrag(), ReadingActivity.class);
            AppContext.Filters.searchParams.matricola = "";

            letturaIntent.putExtra("MODE_NAVIGATION", ReadingContext.readingModeLinear);
            // Turns the absolute index into a position within the page: 45 with offset 40 gives 5.
            // An offset of 0 uses the index as is, which avoids a modulo by zero.
            letturaIntent.putExtra("POSITION_LIST", AppContext.Filters.limitOffset > 0 ? index % AppContext.Filters.limitOffset : index);
            letturaIntent.putExtra("READING_SEARCH", isSearchActivity);

            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: GEOGRAFICA " + AppContext.Filters.lettura_id);
            UIHelper.hideLoading();

            // The activity may be gone once loading ends; when present, it launches the screen so
            // that the activity receives the result.
            if (getActivity() != null)
                getActivity().startActivityForResult(letturaIntent, 6003);
        }
    }


}
