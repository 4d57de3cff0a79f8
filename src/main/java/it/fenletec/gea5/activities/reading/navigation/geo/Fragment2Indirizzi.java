/*
 * Lists the street addresses that match the filters chosen on earlier pager pages, with
 * per-address reading statistics, and lets the user pick one to move to the next level of
 * navigation. initListView loads the first 100 rows synchronously and installs the click handler.
 * reloadFragment re-queries on a background thread and pushes the result to UserAdapter on the UI
 * thread between blockUI and unblockUI. The chosen address is stored in the shared
 * AppContext.Filters and AppContext.OldFilters, and the adapter reads OldFilters.indirizzo to mark
 * the selected row.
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
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class Fragment2Indirizzi extends FragmentPageViewBase {

    /**
     * Rows on screen; reloadFragment replaces this list whole from a background thread before
     * handing it to the adapter on the UI thread.
     */
    private List<ItemListRaggruppamenti> indirizzi;

    private UserAdapter userAdapter;
    private static final int ROWS_PER_PAGE = 100;

    /**
     * Creates the fragment with no arguments and writes a debug log line.
     */
    public static Fragment2Indirizzi newInstance() {
        Fragment2Indirizzi fragment = new Fragment2Indirizzi();
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment INSTANCE");
        return fragment;
    }

    @Override
    public void initListView(View view) {
        ListView listAddress = (ListView) view.findViewById(R.id.genericListView);

        // Sets the query window to the first ROWS_PER_PAGE rows from offset 0; this fragment has
        // no scroll listener, so the window is never widened here.
        AppContext.Filters.limitCount = ROWS_PER_PAGE;
        AppContext.Filters.limitOffset = 0;

        // This initial query runs synchronously on the calling thread and is filtered by
        // OldFilters, the values confirmed on earlier pages.
        indirizzi = ReadingsDAO.getIndirizzi(AppContext.OldFilters);
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment creating " + indirizzi.size());

        listAddress.setAdapter(userAdapter = new UserAdapter(getActivity(), indirizzi));
        listAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN");

                // A non-empty Filters.indirizzo is only cleared by this click. The else branch
                // always leaves it empty, so the next click takes the else branch again unless
                // other code sets that field.
                if (AppContext.Filters.indirizzo != null
                        && AppContext.Filters.indirizzo.length() > 0) {
                    AppContext.Filters.indirizzo = "";
                } else {
                    // The tag is the row's descrizione, assigned in getView, so the stored filter
                    // is the text shown in the row.
                    AppContext.Filters.indirizzo = view.getTag().toString();
                    //FILTRO PER LE RAGGR SUCCESSIVI
                    AppContext.OldFilters.indirizzo = AppContext.Filters.indirizzo;
                    AppContext.Filters.indirizzo = "";
                    // After the chosen address is copied into OldFilters for the later pages, the
                    // step is logged and the pager moves to page index 4.
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP",
                            "APERTURA_LETTURE_NAVIGAZIONE:  indirizzo:" + AppContext.OldFilters.indirizzo);
                    ((ViewPagerActivity) getActivity()).setCurrentItem(4, true);
                }
                if (AppContext.OldFilters.indirizzo != null) {
                    Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN = " + AppContext.OldFilters.indirizzo);
                } else {
                    Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN = null, " + view.getTag().toString());
                }
                // Redraws the rows so the selection marker moves to the row matching
                // OldFilters.indirizzo.
                userAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Re-runs the address query for the current OldFilters on a worker thread, then on the UI
     * thread refreshes the list, clears focus from the search field, hides the keyboard and
     * unblocks the UI.
     */
    @Override
    public void reloadFragment() {
        blockUI();

        Thread th;
        // The activity is captured here because the worker thread needs it to post back, and
        // getActivity can return null later.
        final Activity activity = getActivity();
        final Runnable action1 = new Runnable() {
            public void run() {
                Log.d("LOG_PAGER_READINGS", "load streets for city  " + AppContext.OldFilters.localita);
                indirizzi = ReadingsDAO.getIndirizzi(AppContext.OldFilters);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.setIndirizzi(indirizzi);
                        userAdapter.notifyDataSetChanged();
                        // The guard skips the focus and keyboard handling if the fragment has been
                        // detached while the query ran.
                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.pagerTxtSearchText).clearFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
                        }
                        // Pairs with blockUI above and runs only after the adapter holds the new
                        // data.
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
     * Binds ItemListRaggruppamenti rows to row_address. It keeps the list by reference, so new
     * data arrives through setIndirizzi followed by notifyDataSetChanged.
     */
    class UserAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> indirizzi;

        UserAdapter(Context context, List<ItemListRaggruppamenti> data) {
            this.context = context;
            this.indirizzi = data;

        }

        /**
         * Only replaces the reference; the caller has to call notifyDataSetChanged for the view to
         * update.
         */
        public void setIndirizzi(List<ItemListRaggruppamenti> listIndirizzi) {
            indirizzi = listIndirizzi;
        }

        @Override
        public int getCount() {
            return indirizzi.size();
        }

        @Override
        public Object getItem(int position) {
            return indirizzi.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the entity's id as the row id instead of its position.
            return indirizzi.get(position).id;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Recycled views keep old content, so every field below is set again for each
            // position.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.row_address, parent, false);
            }
            // The total shown is the sum of the three counters: for example, 4 read, 1 impossible
            // and 5 untreated produce "( Tot 10 )".
            ItemListRaggruppamenti raggr = indirizzi.get(position);
            //tot
            int totale = raggr.letture + raggr.impossibili + raggr.non_trattate;
            ((TextView) convertView.findViewById(R.id.figlio_count)).
                    setText(String.valueOf("( Tot ".concat(String.valueOf(totale)).concat(" )")));

            //se utente o address
            String padre = "";
            if (AppContext.Filters.sortType == 2) {
                padre = String.valueOf(raggr.ordine_vie);
            }
            if (AppContext.Filters.sortType == 3) {
                padre = String.valueOf(raggr.ordine_utenti);
            }

            padre = raggr.nonno + " - " + raggr.padre;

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
            // The percentuale fields become LinearLayout weights, so the three statistic cells
            // divide space in proportion to them.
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
            // The row's tag is what the click handler reads. Because equalsIgnoreCase returns
            // false for null, no row is marked while OldFilters.indirizzo is null.
            convertView.findViewById(R.id.rowSelected).setVisibility(
                    (raggr.descrizione.equalsIgnoreCase(AppContext.OldFilters.indirizzo)) ? View.VISIBLE : View.GONE);

            return convertView;

        }
    }
}
