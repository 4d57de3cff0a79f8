/*
 * Shows the house-number groups that match the filters already chosen on earlier pager pages, with
 * per-group reading statistics, and lets the user pick one to narrow the navigation further.
 * initListView loads the first rows synchronously and wires the endless-scroll and click
 * listeners. customLoadMoreDataFromApi and reloadFragment re-query on a background thread and hand
 * the result to UserAdapter on the UI thread between blockUI and unblockUI. Selection state lives
 * in the shared AppContext.Filters and AppContext.OldFilters objects rather than in the fragment,
 * so the adapter reads OldFilters.civico to mark the chosen row.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;
import android.content.Context;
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
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class Fragment2Civici extends FragmentPageViewBase {

    /**
     * Rows currently on screen; every load replaces the whole list instead of appending to it, and
     * background loads assign it before posting it to the adapter on the UI thread.
     */
    private List<ItemListRaggruppamenti> mListStreetNumbers;

    private UserAdapter userAdapter;
    /**
     * Page size: the first load asks for 100 rows and each later page asks for a multiple of this.
     */
    private static final int ROWS_PER_PAGE = 100;

    /**
     * Creates the fragment with no arguments; its only other effect is a debug log line.
     */
    public static Fragment2Civici newInstance() {
        Fragment2Civici fragment = new Fragment2Civici();
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment INSTANCE");
        return fragment;
    }

    @Override
    public void initListView(View view) {

        final ListView listCivici = (ListView) view.findViewById(R.id.genericListView);

        // The scroll listener is attached before the first data load, so reaching the end of the
        // list calls customLoadMoreDataFromApi with the page number the listener reports.
        listCivici.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                customLoadMoreDataFromApi(page);
                return true;
            }
        });

        // Resets paging to a first window of ROWS_PER_PAGE rows from offset 0 every time the list
        // view is set up.
        AppContext.Filters.limitCount = ROWS_PER_PAGE;
        AppContext.Filters.limitOffset = 0;

        // Unlike the reloads below, this first query runs synchronously on the calling thread, and
        // it is filtered by OldFilters, the values confirmed on earlier pages.
        mListStreetNumbers = ReadingsDAO.getCivici(AppContext.OldFilters);
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment creating " + mListStreetNumbers.size());
        // The adapter is kept in a field so the background loads and the click handler can swap
        // its data and redraw it.
        listCivici.setAdapter(userAdapter = new UserAdapter(getActivity(), mListStreetNumbers));

        listCivici.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN");

                // A non-empty Filters.civico makes this click only clear it. The else branch
                // always ends by emptying Filters.civico, so the next click takes the else branch
                // again unless other code sets that field.
                if (AppContext.Filters.civico != null
                        && AppContext.Filters.civico.length() > 0) {
                    AppContext.Filters.civico = "";
                } else {
                    // The tag is the row's descrizione, set in getView, so the chosen value is the
                    // text shown in the row.
                    AppContext.Filters.civico = view.getTag().toString();
                    //FILTRO PER LE RAGGR SUCCESSIVI
                    AppContext.OldFilters.civico = AppContext.Filters.civico;
                    AppContext.Filters.civico = "";
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                            "APERTURA_LETTURE_NAVIGAZIONE:  civico:" + AppContext.OldFilters.civico);
                    // Resets the reading cursor to the start before the pager moves to page index
                    // 5, which shows the readings for the new filter.
                    ReadingContext.currentPosition = 0;
                    ((ViewPagerActivity) getActivity()).setCurrentItem(5, true);
                }
                if (AppContext.OldFilters.civico != null) {
                    Log.d("LOG_PAGER_READINGS", "STREETNUMBER CHOSEN = " + AppContext.OldFilters.civico);
                } else {
                    Log.d("LOG_PAGER_READINGS", "STREETNUMBER CHOSEN = null, " + view.getTag().toString());
                }
                // Redraws the rows so the rowSelected marker follows the new OldFilters.civico.
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reloads the list from the start instead of fetching only the next page: the limit grows to
     * page times 100 with offset 0, so page 3 asks for 300 rows, and the adapter's list is
     * replaced whole.
     */
    public void customLoadMoreDataFromApi(int page) {
        blockUI();
        AppContext.Filters.limitCount = ROWS_PER_PAGE * page;
        AppContext.Filters.limitOffset = 0;
        Thread thr;
        // The activity is captured on the UI thread because the background thread needs it later
        // to post back to the UI.
        final Activity activity = getActivity();
        final Runnable action2 = new Runnable() {
            public void run() {
                mListStreetNumbers = ReadingsDAO.getCivici(AppContext.OldFilters);
                // Adapter changes must happen on the UI thread, so only the query runs on the
                // worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.setCivici(mListStreetNumbers);
                        userAdapter.notifyDataSetChanged();
                        // unblockUI runs only after the new data is in the adapter, which pairs it
                        // with the blockUI call at the start of the method.
                        unblockUI();
                    }
                });

            }
        };
        thr = new Thread(new Runnable() {
            @Override
            public void run() {
                action2.run();
            }
        });
        thr.start();
    }

    /**
     * Re-runs the civici query for the current OldFilters on a background thread, then updates the
     * list, drops focus from the search field and hides the keyboard before unblocking the UI.
     */
    @Override
    public void reloadFragment() {
        blockUI();

        Thread th;
        final Activity activity = getActivity();
        final Runnable action1 = new Runnable() {
            public void run() {
                Log.d("LOG_PAGER_READINGS", "load streets for city  " + AppContext.OldFilters.localita);
                mListStreetNumbers = ReadingsDAO.getCivici(AppContext.OldFilters);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.setCivici(mListStreetNumbers);
                        userAdapter.notifyDataSetChanged();
                        //SPOSTARE ALTROVE
                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                            InputMethodManager imm = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the soft keyboard using the window token of the activity's
                            // root content view.
                            imm.hideSoftInputFromWindow(getActivity().findViewById(
                                    android.R.id.content).getWindowToken(), 0);
                        }
                        unblockUI();
                    }
                });

            }
        };
        th = new Thread(new Runnable() {
            public void run() {
                action1.run();
            }
        });
        th.start();
    }

    /**
     * Binds ItemListRaggruppamenti rows to the row_address layout. It holds the list by reference,
     * so setCivici followed by notifyDataSetChanged is how new data reaches the screen.
     */
    class UserAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> listStreetNumbers;

        UserAdapter(Context context, List<ItemListRaggruppamenti> data) {
            this.context = context;
            this.listStreetNumbers = data;

        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged afterwards, as both
         * loaders do.
         */
        public void setCivici(List<ItemListRaggruppamenti> listCivici) {
            listStreetNumbers = listCivici;
        }

        @Override
        public int getCount() {
            return listStreetNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return listStreetNumbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the entity's own id, not its position in the list.
            return listStreetNumbers.get(position).id;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Recycled rows are reused as they are, so every field below is rewritten for each
            // position to clear values left over from an earlier row.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.row_address, parent, false);
            }

            ItemListRaggruppamenti raggr = listStreetNumbers.get(position);

            // The total is the sum of the three counters: 5 read, 2 impossible and 3 untreated
            // give "( Tot 10 )".
            int totale = raggr.letture + raggr.impossibili + raggr.non_trattate;
            ((TextView) convertView.findViewById(R.id.figlio_count)).
                    setText(String.valueOf("( Tot ".concat(String.valueOf(totale)).concat(" )")));

            // The heading shows the two higher grouping levels joined by " - ".
            String padre = raggr.nonno + " - " + raggr.padre;

            ((TextView) convertView.findViewById(R.id.padre)).
                    setText(String.valueOf(padre));

            ((TextView) convertView.findViewById(R.id.figlio)).
                    setText(String.valueOf(raggr.descrizione));

            ((TextView) convertView.findViewById(R.id.stat_num_lette)).
                    setText(String.valueOf(raggr.letture));

            ((TextView) convertView.findViewById(R.id.stat_num_non_lette)).
                    setText(String.valueOf(raggr.impossibili));

            ((TextView) convertView.findViewById(R.id.stat_num_non_trattate)).
                    setText(String.valueOf(raggr.non_trattate));

            ((TextView) convertView.findViewById(R.id.stat_acc_a_value)).
                    setText(String.valueOf(raggr.acc_a));

            ((TextView) convertView.findViewById(R.id.stat_acc_n_value)).
                    setText(String.valueOf(raggr.acc_n));

            ((TextView) convertView.findViewById(R.id.stat_acc_p_value)).
                    setText(String.valueOf(raggr.acc_p));

            //set weights
            LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
            // The percentages become LinearLayout weights, so the three statistic cells share
            // space in proportion to them; for example, weights 50, 20 and 30 give the read cell
            // half of the space divided among them.
            parms.weight = raggr.percentualeLette;
            convertView.findViewById(R.id.stat_num_lette).setLayoutParams(parms);

            LinearLayout.LayoutParams parms2 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            parms2.weight = raggr.percentualeNonLette;
            convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(parms2);

            LinearLayout.LayoutParams parms3 = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            parms3.weight = raggr.percentualeNonTrattate;
            convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(parms3);

            //show selected filter in list, fixme use colors
            convertView.setTag(raggr.descrizione);
            // The tag read by the click handler is set here. equalsIgnoreCase returns false for a
            // null argument, so when no civico is chosen every row's marker is hidden.
            convertView.findViewById(R.id.rowSelected).setVisibility(
                    (raggr.descrizione.equalsIgnoreCase(AppContext.OldFilters.civico)) ? View.VISIBLE : View.GONE);

            return convertView;

        }
    }
}
