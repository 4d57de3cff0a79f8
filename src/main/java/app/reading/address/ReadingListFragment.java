/*
 * Lists the enti and lets the user choose one, storing the choice in the shared filters. bindViews
 * queries the enti with AppState.Filters and preselects the only ente when there is exactly one. A
 * row click parses the row's tag into id and name and writes them to both Filters and OldFilters.
 * It then shows pager page 2 and reloads so the selection marker moves. The inner UserAdapter
 * draws each row with its counts, a proportional bar and a marker for the ente whose id equals
 * OldFilters.enteId.
 */
package app.reading.address;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.fenletec.gea5.R;
import app.core.AppState;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import app.core.AppUtils;
import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class ReadingListFragment extends BaseFragment {
	private List<ItemListRaggruppamenti> listEnti;
	private UserAdapter userAdapter;

	@Override
	public void bindViews(View myFragmentView) {
		ListView listView = (ListView)myFragmentView.findViewById(R.id.genericListView);
		
		// This uses the current Filters, unlike the city list, which reads OldFilters.
		listEnti = ReadingsDAO.getEnti(AppState.Filters);

		// A single ente is preselected by storing its padre as the remembered id. padre must parse
		// as an integer, or Integer.parseInt throws NumberFormatException.
		if (listEnti.size() == 1)
			AppState.OldFilters.enteId = Integer.parseInt(listEnti.get(0).padre);

		userAdapter = new UserAdapter(this.getActivity(), listEnti);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
				// Seleziono l'ente
				String[] enteAndName = view.getTag().toString().split(",");
				// The tag is built by getView as "padre,descrizione". For example, "12,Roma" gives
				// enteId 12 and ente "Roma". A name containing further commas keeps only the text
				// before its first comma.
				Log.d("LOG_PAGER_READINGS", "ENTE CHOSEN = " + view.getTag().toString());

				// filters and oldFilters are aliases of the shared AppState objects, so these
				// writes change global state that the other pages read.
				ReadingFilters filters = AppState.Filters;
				filters.enteId = enteAndName[0] != null ? Integer.parseInt(enteAndName[0]) : -1;
				AppState.Filters.ente = enteAndName[1];
				ReadingFilters oldFilters = AppState.OldFilters;
				oldFilters.enteId = enteAndName[0] != null ? Integer.parseInt(enteAndName[0]) : -1;
				AppState.OldFilters.ente = enteAndName[1];

				AppUtils.logStep(getHostActivity(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  ente:" + AppState.Filters.ente);

				((ViewPagerActivity) getActivity()).showPage(2, true);

				// Re-querying redraws the rows, so rowSelected now shows on the ente just chosen.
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
				listEnti = ReadingsDAO.getEnti(AppState.Filters);

				// Posted to the main thread without getActivity(), so a detach during the query
				// still reaches hideProgress.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The adapter holds its own list reference, so the new list has to be
						// passed through setEnti before notifying.
						userAdapter.setEnti(listEnti);
						userAdapter.notifyDataSetChanged();

						//nasconde la tastiera e rimuove il cursore
						try {
							getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
						} catch (Exception e) {
						}
						if (getActivity() != null) {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
						}

						hideProgress();
					}
				});
			}
		}).start();
	}

	/**
	 * Rows come from the list given to the constructor or to setEnti. Positions, counts and ids
	 * all read that list, not the fragment's field.
	 */
	class UserAdapter extends BaseAdapter {
		Context context;
		List<ItemListRaggruppamenti> listEnti;

		UserAdapter(Context context, List<ItemListRaggruppamenti> listEnti) {
			this.context = context;
			this.listEnti = listEnti;
		}

		public void setEnti(List<ItemListRaggruppamenti> listEnti) {
			this.listEnti = listEnti;
		}

		@Override
		public int getCount() {
			return listEnti.size();
		}

		@Override
		public Object getItem(int position) {
			return listEnti.get(position);
		}

		@Override
		public long getItemId(int position) {
			return listEnti.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled and inflated only when convertView is null. Every text, weight,
			// tag and visibility below is set on each call, because a reused row still holds an
			// earlier item's values.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.activity_nav_singola_riga, parent, false);
			}

			ItemListRaggruppamenti temp = this.listEnti.get(position);

			// For example, letture 3, impossibili 1 and non_trattate 2 give a total of 6, shown as
			// "( 6 )". The cells below leave zero counts blank.
			int total = temp.letture + temp.impossibili + temp.non_trattate;
			((TextView)convertView.findViewById(R.id.figlio_count)).setText(String.valueOf("( ".concat(String.valueOf(total)).concat(" )")));
			((TextView)convertView.findViewById(R.id.padre)).setText("");
			((TextView)convertView.findViewById(R.id.figlio)).setText(String.valueOf(temp.descrizione));

			((TextView)convertView.findViewById(R.id.stat_num_lette)).setText(temp.letture > 0 ? String.valueOf(temp.letture) : "");
			((TextView)convertView.findViewById(R.id.stat_num_non_lette)).setText(temp.impossibili > 0 ? String.valueOf(temp.impossibili) : "");
			((TextView)convertView.findViewById(R.id.stat_num_non_trattate)).setText(temp.non_trattate > 0 ? String.valueOf(temp.non_trattate) : "");

			// The percentage fields become layout weights, so within the row's LinearLayout the
			// three cells share space in those proportions. For example, 50, 25 and 25 give half,
			// a quarter and a quarter.
			LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
			params.weight = (float) temp.percentualeLette;
			convertView.findViewById(R.id.stat_num_lette).setLayoutParams(params);

			LinearLayout.LayoutParams params1 =  (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
			params1.weight = (float) temp.percentualeNonLette;
			convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params1);

			LinearLayout.LayoutParams params2 =  (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
			params2.weight = (float) temp.percentualeNonTrattate;
			convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params2);

			// The click handler reads this tag back and splits it on the comma, so its format must
			// stay "padre,descrizione".
			convertView.setTag(temp.padre + "," + temp.descrizione);
			// Only the row whose padre equals the remembered enteId shows the marker. padre is
			// parsed as an integer on every draw.
			convertView.findViewById(R.id.rowSelected).setVisibility(Integer.parseInt(temp.padre) != AppState.OldFilters.enteId ? View.GONE : View.VISIBLE);

			return convertView;
		}
	}
}
