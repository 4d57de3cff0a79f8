/*
 * Lists the records returned by ReadingsDAO.getCivici for AppState.OldFilters, using the same row
 * layout and stat bars as the address list, and grows the list as the user scrolls. bindViews
 * loads the first window synchronously, then attaches the adapter, a scroll listener that calls
 * loadPage, and a click listener. reload and loadPage run the query again on a worker thread and
 * post the new list to the shared adapter on the main thread. A tap stores the row's descrizione
 * in AppState.OldFilters.civico, resets ReadingSessionState.readingIndex and moves the activity to
 * page 5.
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

import app.core.AppState;
import app.core.AppUtils;

import app.reading.ReadingSessionState;

import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.smat.R;

import java.util.List;

public class StreetListFragment extends BaseFragment
{

    /**
     * The single adapter attached to the ListView; reload, loadPage and the click listener all
     * update it in place.
     */
    private StreetNumberAdapter streetAdapter;
    /**
     * Replaced whole by each query; worker threads assign it, and only the main-thread post hands
     * it to the adapter.
     */
    private List<ItemListRaggruppamenti> streetNumbers;

    @Override
    public void bindViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.genericListView);
        // Each onLoadMore call starts loadPage with the page number it receives and returns true
        // to report that a load was started.
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                loadPage(page);
                return true;
            }
        });
        // Each bind starts from a first window of 100 rows.
        AppState.Filters.limitCount = 100;
        AppState.Filters.limitOffset = 0;
        streetNumbers = ReadingsDAO.getCivici(AppState.OldFilters);
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment creating " + streetNumbers.size());
        StreetNumberAdapter streetNumberAdapter = new StreetNumberAdapter(getActivity(), streetNumbers);
        streetAdapter = streetNumberAdapter;
        listView.setAdapter(streetNumberAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view2, int position, long j) {
                Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN");
                // A selection always leaves Filters.civico empty again, so this branch runs only
                // when it was already non-empty on entry; such a tap only clears it and neither
                // navigates nor changes OldFilters.civico.
                if (AppState.Filters.civico != null && AppState.Filters.civico.length() > 0) {
                    AppState.Filters.civico = "";
                } else {
                    AppState.Filters.civico = view2.getTag().toString();
                    // The tag holds the tapped row's descrizione from getView; it becomes the
                    // lasting choice in OldFilters while Filters.civico is emptied again.
                    AppState.OldFilters.civico = AppState.Filters.civico;
                    AppState.Filters.civico = "";
                    AppUtils.logStep(requireContext(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  civico:" + AppState.OldFilters.civico);
                    // Reset before showPage so the index is already 0 when page 5 is shown for the
                    // new civico.
                    ReadingSessionState.readingIndex = 0;
                    ((ViewPagerActivity) getActivity()).showPage(5, true);
                }
                if (AppState.OldFilters.civico != null) {
                    Log.d("LOG_PAGER_READINGS", "STREETNUMBER CHOSEN = " + AppState.OldFilters.civico);
                } else {
                    Log.d("LOG_PAGER_READINGS", "STREETNUMBER CHOSEN = null, " + view2.getTag().toString());
                }
                // Uses the field that bindViews has already set; the redraw moves the rowSelected
                // marker to the new OldFilters.civico.
                streetAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reload() {
        // Shown on the calling thread and hidden only inside the main-thread post, after the
        // adapter has been updated.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LOG_PAGER_READINGS", "load streets for city  " + AppState.OldFilters.localita);
                streetNumbers = ReadingsDAO.getCivici(AppState.OldFilters);
                // The adapter and views may only be changed on the main thread, so the result is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        streetAdapter.setItems(streetNumbers);
                        streetAdapter.notifyDataSetChanged();
                        // The fragment may have been detached while the query ran, so focus and
                        // soft keyboard are handled only while an activity is still attached;
                        // hideProgress runs either way.
                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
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
     * Widens the window instead of moving it: the offset stays 0 and the count grows with the
     * page, so loadPage(3) sets limitCount to 300 and offset to 0, and the fetched list replaces
     * the old one. Unlike reload, it leaves focus and the keyboard alone.
     */
    public void loadPage(final int i) {
        showProgress();
        AppState.Filters.limitCount = i * 100;
        AppState.Filters.limitOffset = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                streetNumbers = ReadingsDAO.getCivici(AppState.OldFilters);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        streetAdapter.setItems(streetNumbers);
                        streetAdapter.notifyDataSetChanged();
                        hideProgress();
                    }
                });
            }
        }).start();
    }


    /**
     * Same row binding as the address adapter; setItems only swaps the list reference, so each
     * caller follows it with notifyDataSetChanged.
     */
    class StreetNumberAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> items;

        public void setItems(List<ItemListRaggruppamenti> list) {
            items = list;
        }

        StreetNumberAdapter(Context context, List<ItemListRaggruppamenti> objects) {
            this.context = context;
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is taken from the entity, not from the position.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is given for reuse; a reused view keeps its old
            // values until every field below is set again.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.row_address, parent, false);
            }

            ItemListRaggruppamenti p = items.get(position);
            // Worked example: letture 10, impossibili 0 and non_trattate 5 give tot 15, displayed
            // as "( Tot 15 )".
            int tot = p.letture + p.impossibili + p.non_trattate;

            ((TextView) convertView.findViewById(R.id.figlio_count)).setText(String.valueOf("( Tot " + String.valueOf(tot) + " )"));
            String padre = p.nonno + " - " + p.padre;
            ((TextView) convertView.findViewById(R.id.padre)).setText(padre);
            ((TextView) convertView.findViewById(R.id.figlio)).setText(String.valueOf(p.descrizione));

            ((TextView) convertView.findViewById(R.id.stat_num_lette)).setText(String.valueOf(p.letture));
            ((TextView) convertView.findViewById(R.id.stat_num_non_lette)).setText(String.valueOf(p.impossibili));
            ((TextView) convertView.findViewById(R.id.stat_num_non_trattate)).setText(String.valueOf(p.non_trattate));
            ((TextView) convertView.findViewById(R.id.stat_acc_a_value)).setText(String.valueOf(p.acc_a));
            ((TextView) convertView.findViewById(R.id.stat_acc_n_value)).setText(String.valueOf(p.acc_n));
            ((TextView) convertView.findViewById(R.id.stat_acc_p_value)).setText(String.valueOf(p.acc_p));

            // MODIFICO LE VISTE DELLE PERCENTUALI, in relazione al numero delle letture
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
            // The percentages become weights of the three count cells, so when the cells share a
            // LinearLayout parent their extra width follows those values; weights 60, 30 and 10
            // give the first cell six times the extra width of the last.
            params.weight = p.percentualeLette;
            convertView.findViewById(R.id.stat_num_lette).setLayoutParams(params);
            params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            params.weight = p.percentualeNonLette;
            convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);
            params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            params.weight = p.percentualeNonTrattate;
            convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

            // The click listener reads this tag back as the chosen civico, so descrizione must be
            // non-null for a tap to work.
            convertView.setTag(p.descrizione);

            // The marker compares descrizione with the secondary queue's street number, ignoring case.
            // It is hidden on every other row so recycled views do not keep a stale marker.
            if (!p.descrizione.equalsIgnoreCase(AppState.OldFilters.civico)) {
                // A null OldFilters.civico makes equalsIgnoreCase return false, so before any
                // choice every row takes this branch.
                convertView.findViewById(R.id.rowSelected).setVisibility(View.GONE);
            } else
                convertView.findViewById(R.id.rowSelected).setVisibility(View.VISIBLE);
            return convertView;
        }


    }
}
