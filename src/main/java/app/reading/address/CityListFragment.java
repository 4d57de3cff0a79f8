/*
 * Lists the comuni (towns) for the selected ente and records the user's pick in the shared
 * filters. bindViews loads the list once from AppState.OldFilters and wires row clicks. A click
 * copies comune and località into both AppState.Filters and AppState.OldFilters, then asks
 * ViewPagerActivity to show page 3. reload repeats the query on a background thread. It then
 * updates the adapter, clears the search field's focus and hides the keyboard on the main thread.
 */
package app.reading.address;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.adapter.CityAdapter;
import app.core.AppState;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import app.core.AppUtils;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class CityListFragment extends BaseFragment {
	private CityAdapter mAdapter;
	private List<ItemListRaggruppamenti> listComuni;

	public CityListFragment() {	}

	@Override
	public void bindViews(View myFragmentView) {
		ListView listView = (ListView)myFragmentView.findViewById(R.id.genericListView);

		// The query uses OldFilters, the remembered selections. Click positions index into
		// listComuni, so it has to match the rows the adapter shows.
		listComuni = ReadingsDAO.getComuni(AppState.OldFilters);

		mAdapter = new CityAdapter(getActivity(), listComuni);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, final View view, int position, long id) {
				Log.d("LOG_PAGER_READINGS", "CITY CHOSEN, comune  = " + listComuni.get(position).comune + ", località = " + listComuni.get(position).descrizione);
				// Each choice goes into both Filters and OldFilters so the current and remembered
				// selections stay equal. Località is taken from the row's descrizione.
				AppState.Filters.localita = listComuni.get(position).descrizione;
				AppState.OldFilters.localita = AppState.Filters.localita;
				AppState.Filters.comune = listComuni.get(position).comune;
				AppState.OldFilters.comune = AppState.Filters.comune;

				AppUtils.logStep(getHostActivity(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  localita:" + AppState.Filters.localita);

				((ViewPagerActivity) getActivity()).showPage(3, true);
				// This redraws the rows after the filters change without running the query again.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void reload() {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no ente chosen (enteId 0 or below) the query is skipped, and the previous
				// listComuni is handed to the adapter again.
				if(AppState.OldFilters.enteId > 0)
					listComuni = ReadingsDAO.getComuni(AppState.OldFilters);

				// Posted to the main thread without getActivity(), so a detach during the query
				// still reaches the inner check.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mAdapter.setComuni(listComuni);
						mAdapter.notifyDataSetChanged();

						if (getActivity() != null) {
							//nasconde la tastiera e rimuove il cursore
							getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
						}
						// hideProgress sits outside the activity check, so the progress indicator
						// ends even when the fragment has been detached.
						hideProgress();
					}
				});
			}
		}).start();
	}
}
