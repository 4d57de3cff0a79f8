/*
 * Shows one row per record returned by ReadingsDAO.getIndirizzi for the current
 * AppState.OldFilters, with counts and proportional stat bars, and turns a tap into a selection.
 * bindViews loads the list synchronously and attaches the adapter and click listener. reload runs
 * the same query on a worker thread and hands the results to the same adapter on the main thread.
 * The chosen row's descrizione is stored in AppState.OldFilters.indirizzo, which getView also
 * reads to show the selection marker, and the activity then moves to page 4.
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

import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.smat.R;

import java.util.List;

public class AddressListFragment extends BaseFragment
{

    /**
     * Kept so reload can give a new list to the adapter already attached to the ListView instead
     * of creating another one.
     */
    private AddressAdapter addressAdapter;
    /**
     * Holds the latest query result; reload reassigns it on its worker thread and reads it again
     * only inside the main-thread post.
     */
    private List<ItemListRaggruppamenti> addresses;

    /**
     * Creates the fragment with no arguments; everything it uses comes from AppState when
     * bindViews and reload run.
     */
    public static AddressListFragment newInstance() {
        AddressListFragment fragment = new AddressListFragment();
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment INSTANCE");
        return fragment;
    }

    @Override
    public void bindViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.genericListView);
        // The paging values in AppState.Filters are reset to a first window of 100 each time the
        // views are bound.
        AppState.Filters.limitCount = 100;
        AppState.Filters.limitOffset = 0;
        // This query runs on the calling thread, unlike the one in reload.
        addresses = ReadingsDAO.getIndirizzi(AppState.OldFilters);
        Log.d("LOG_PAGER_READINGS", "indirizzi fragment creating " + addresses.size());
        AddressAdapter addressAdapter = new AddressAdapter(getActivity(), addresses);
        this.addressAdapter = addressAdapter;
        listView.setAdapter(addressAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view2, int position, long j) {
                Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN");
                // Each selection below leaves Filters.indirizzo empty again, so this first branch
                // runs only when the value was already non-empty on entry; such a tap just clears
                // it, does not navigate and leaves OldFilters unchanged.
                if (AppState.Filters.indirizzo != null && AppState.Filters.indirizzo.length() > 0) {
                    AppState.Filters.indirizzo = "";
                } else {
                    // The tag is the row's descrizione, set in getView, so it is copied to
                    // OldFilters as the lasting selection while Filters is emptied again.
                    AppState.Filters.indirizzo = view2.getTag().toString();
                    AppState.OldFilters.indirizzo = AppState.Filters.indirizzo;
                    AppState.Filters.indirizzo = "";
                    AppUtils.logStep(requireContext(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE:  indirizzo:" + AppState.OldFilters.indirizzo);
                    ((ViewPagerActivity) getActivity()).showPage(4, true);
                }
                if (AppState.OldFilters.indirizzo != null) {
                    Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN = " + AppState.OldFilters.indirizzo);
                } else {
                    Log.d("LOG_PAGER_READINGS", "ADDRESS CHOSEN = null, " + view2.getTag().toString());
                }
                // Redraws the visible rows so the rowSelected marker in getView follows the new
                // OldFilters.indirizzo.
                addressAdapter.notifyDataSetChanged();
            }
        });
    }



    @Override
    public void reload() {
        // The progress indicator is shown before the worker starts and hidden only in the
        // main-thread post, after the adapter has the new data.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LOG_PAGER_READINGS", "load streets for city  " + AppState.OldFilters.localita);
                addresses = ReadingsDAO.getIndirizzi(AppState.OldFilters);
                // Adapter and view changes must run on the main thread, so the results are posted
                // to the main looper rather than applied here.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        addressAdapter.setItems(addresses);
                        addressAdapter.notifyDataSetChanged();
                        // The fragment may be detached by the time the post runs, so clearing the
                        // search field's focus and hiding the soft keyboard are skipped when there
                        // is no activity; hideProgress still runs.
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
     * Adapter over a list that setItems replaces by reference without notifying, so callers follow
     * it with notifyDataSetChanged, as reload does.
     */
    class AddressAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> items;

        public void setItems(List<ItemListRaggruppamenti> list) {
            items = list;
        }

        AddressAdapter(Context context, List<ItemListRaggruppamenti> objects) {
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
            // Row ids come from the entity's id field rather than from the position.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the values of an earlier item, so every field and the marker
            // below is set again on each call.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.row_address, parent, false);
            }

            ItemListRaggruppamenti p = items.get(position);

            // Worked example: letture 3, impossibili 1 and non_trattate 2 give tot 6, shown as "(
            // Tot 6 )".
            int tot = p.letture + p.impossibili + p.non_trattate;

            ((TextView) convertView.findViewById(R.id.figlio_count)).setText(String.valueOf("( Tot " + String.valueOf(tot) + " )"));

            int offset = AppState.Filters.sortType;
            String padre = String.valueOf(p.nonno + " - " + p.padre);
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
            // The three percentage fields become the layout weights of the three count cells, so
            // when those cells share a LinearLayout parent their spare width follows these values;
            // weights 50, 25 and 25 give the first cell twice the extra width of each of the
            // others.
            params.weight = p.percentualeLette;
            convertView.findViewById(R.id.stat_num_lette).setLayoutParams(params);
            params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            params.weight = p.percentualeNonLette;
            convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);
            params = (LinearLayout.LayoutParams) convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            params.weight = p.percentualeNonTrattate;
            convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

            // The tag carries descrizione to the click listener, which reads it back with
            // getTag().toString().
            convertView.setTag(p.descrizione);

            // equalsIgnoreCase returns false for a null OldFilters.indirizzo, so no row is marked
            // until a selection exists; descrizione itself must be non-null here.
            if (!p.descrizione.equalsIgnoreCase(AppState.OldFilters.indirizzo))
                convertView.findViewById(R.id.rowSelected).setVisibility(View.GONE);
            else
                convertView.findViewById(R.id.rowSelected).setVisibility(View.VISIBLE);

            return convertView;
        }

    }



}
