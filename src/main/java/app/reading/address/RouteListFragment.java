/*
 * Lists the reading zones (routes) matching the current filters and records the chosen one.
 * bindViews loads the routes with AppState.Filters and wires row clicks. A click stores the zone
 * name in both Filters and OldFilters and shows pager page 3. reload repeats the query on a
 * background thread and refreshes the adapter on the main thread.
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
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.adapter.GeneralAdapter;
import app.core.AppState;
import app.core.AppUtils;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

/*
 * Elenco delle zone di lettura
 */
public class RouteListFragment extends BaseFragment {
	private GeneralAdapter mAdapter;
	private List<ItemListRaggruppamenti> mListRoute;

	@Override
	public void bindViews(View myFragmentView) {
		ListView listView = (ListView)myFragmentView.findViewById(R.id.genericListView);

		// The query uses the current Filters; its result supplies both the adapter's rows and the
		// click lookup.
		mListRoute = ReadingsDAO.getRoutes(AppState.Filters);

		Log.d("TEST", "zona " + mListRoute.size());
		// With exactly one route, OldFilters.zona is preset from that route's padre. A click, by
		// contrast, stores descrizione.
		if (mListRoute.size() == 1)
			AppState.OldFilters.zona = mListRoute.get(0).padre;

		mAdapter = new GeneralAdapter(getActivity(), mListRoute);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Log.d("LOG_PAGER_READINGS", "ROUTE CHOSEN = " + view.getTag().toString());

				// The item is looked up by position in mListRoute rather than parsed from the row
				// tag, so the list must match the adapter's rows.
				ItemListRaggruppamenti item = mListRoute.get(position);

				// The same name goes into both filter objects so the current and remembered zona
				// agree.
				AppState.Filters.zona = item.descrizione;
				AppState.OldFilters.zona = item.descrizione;
				AppUtils.logStep(getHostActivity(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  ROTTA:" + AppState.Filters.zona);
				((ViewPagerActivity) getActivity()).showPage(3, true);

				// Re-querying refreshes the rows to reflect the new zona.
				reload();
			}
		});
	}

	@Override
	public void reload() {
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike the city list, this query always runs, whatever ente is set.
				mListRoute = ReadingsDAO.getRoutes(AppState.Filters);
				// The fragment may have been detached while the query ran, so this is posted to
				// the main thread without getActivity() and the activity is checked there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mAdapter.setList(mListRoute);
						mAdapter.notifyDataSetChanged();

						if (getActivity() != null) {
							//nasconde la tastiera e rimuove il cursore
							getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
						}

						// This runs even when the fragment is detached, so the progress indicator
						// is always dismissed.
						hideProgress();
					}
				});
			}
		}).start();

	}
}
