/*
 * Lists the groups that ReadingsDAO.getLavorazioni returns for AppState.Filters, each row with its
 * counts and three weighted bars. Tapping a row parses its tag, built as padre plus a comma plus
 * descrizione, into AppState.Filters.progressivo, OldFilters.enteId and OldFilters.ente. If some
 * readings expire today it shows a warning first; it then moves the ViewPagerActivity to page 1
 * and reloads. reload fetches the groups again on a worker thread and passes them to the adapter
 * on the UI thread. The adapter marks the row whose padre equals OldFilters.enteId.
 */
package readings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;

import app.core.AppState;
import app.core.AppUtils;

import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.smat.R;

import java.util.List;

import app.reading.address.BaseFragment;
import com.google.common.primitives.Ints;

public class ReadingGroupsFragment extends BaseFragment {

    /**
     * Written by the reload thread and read by the click handler; the adapter holds its own
     * reference, which setGroups replaces.
     */
    private List<ItemListRaggruppamenti> groups;
    private ReadingGroupAdapter adapter;

    @Override
    public void bindViews(View v) {
        ListView listView = (ListView) v.findViewById(R.id.genericListView);
        // This first load runs on the calling thread, unlike reload.
        groups = ReadingsDAO.getLavorazioni(AppState.Filters);

        // With exactly one group, its padre sets OldFilters.progressivo before anything is
        // clicked, and a padre that does not parse leaves it unchanged.
        if (groups.size() == 1 && groups.get(0).padre != null) {
            Integer numRaggr = Ints.tryParse(groups.get(0).padre);
            if (numRaggr != null)
                AppState.OldFilters.progressivo = numRaggr;
        }

        adapter = new ReadingGroupAdapter(getActivity(), groups);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The limit of -1 keeps trailing empty fields, so "5," gives two parts. Only the
                // text up to the next comma goes to ente, so "7,A,B" gives "A".
                String[] rowTag = view.getTag().toString().split(",", -1);
                Log.d("LOG_PAGER_READINGS", "CLICK BUFF " + view.getTag().toString());

                Log.d("LOG_PAGER_READINGS", "ENTE CHOSEN = " + view.getTag().toString());
                ItemListRaggruppamenti grp = groups.get(position);

                Integer minSRaggr = Ints.tryParse(rowTag[0]);
                // A tag whose first part does not parse, such as "null,x", sets both to 0.
                AppState.Filters.progressivo = minSRaggr != null ? minSRaggr : 0;
                // getView compares each row's padre with enteId, so after the reload the row just
                // tapped shows the selection marker.
                AppState.OldFilters.enteId = minSRaggr != null ? minSRaggr : 0;
                AppState.OldFilters.ente = rowTag[1];

                AppUtils.logStep(requireContext(), "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: " +
                        " progr:" + AppState.Filters.progressivo
                        + " ente: " + AppState.OldFilters.ente);

                // The count is queried with the parsed value, or 0 when it does not parse.
                int todayExpires = ReadingsDAO.getNumberOfLettureExpiringTodayByLavorazione(minSRaggr != null ? minSRaggr : 0);

                // Both branches end the same way, but with the dialog, moving to page 1 and
                // reloading wait until OK is pressed. The message shows the count, for example 3.
                if (todayExpires > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.std_alert_warning_title)
                            .setMessage( String.format( getString(R.string.readings_expiring_today_dialog_message), todayExpires ))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ((ViewPagerActivity) getActivity()).showPage(1, true);
                                    reload();
                                }
                            })
                            .show();

                } else {

                    ((ViewPagerActivity) getActivity()).showPage(1, true);
                    reload();
                }



            }
        });
    }

    @Override
    public void reload() {
        // The progress indicator is hidden only inside the UI runnable.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                groups = ReadingsDAO.getLavorazioni(AppState.Filters);
                final Activity activity = ReadingGroupsFragment.this.getActivity();
                // A null activity means the fragment is detached, and then the fetched list is not
                // given to the adapter.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list must be set before notifyDataSetChanged so that getCount
                            // and getView read the new groups.
                            adapter.setGroups(groups);
                            adapter.notifyDataSetChanged();
                            // Assumes the hosting activity's layout has pagerTxtSearchText.
                            activity.findViewById(R.id.pagerTxtSearchText).clearFocus();

                            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);

                            hideProgress();
                        }
                    });
                }

            }
        }).start();

    }


    /**
     * Non-static, so each row reads AppState.OldFilters at the moment it is drawn.
     */
    class ReadingGroupAdapter extends BaseAdapter {
        Context context;
        List<ItemListRaggruppamenti> groups;

        ReadingGroupAdapter(Context context, List<ItemListRaggruppamenti> groups) {
            this.context = context;
            this.groups = groups;
        }

        public void setGroups(List<ItemListRaggruppamenti> g) {
            groups = g;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each group's id field becomes the row id.
            return groups.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            // A recycled row keeps every value set earlier, so each field below must be set again
            // on every call.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.activity_nav_singola_riga, parent, false);
            }

            ItemListRaggruppamenti curr = groups.get(position);

            // For example, 3 letture, 1 impossibili and 0 non_trattate give "( 4 )" and the three
            // numbers; a total of 0 leaves all four texts empty.
            int tot = curr.letture + curr.impossibili + curr.non_trattate;

            TextView figlioCount = (TextView) row.findViewById(R.id.figlio_count);
            figlioCount.setText(tot > 0 ? "( " + String.valueOf(tot) + " )" : "");

            TextView statNumLette = (TextView) row.findViewById(R.id.stat_num_lette);
            statNumLette.setText(tot > 0 ? String.valueOf(curr.letture) : "");

            TextView statNumNonLette = (TextView) row.findViewById(R.id.stat_num_non_lette);
            statNumNonLette.setText(tot > 0 ? String.valueOf(curr.impossibili) : "");

            TextView statNumNotTratted = (TextView) row.findViewById(R.id.stat_num_non_trattate);
            statNumNotTratted.setText(tot > 0 ? String.valueOf(curr.non_trattate) : "");

            TextView txtPadre = (TextView) row.findViewById(R.id.padre);
            txtPadre.setText("");

            TextView txtFigilo = (TextView) row.findViewById(R.id.figlio);
            // String.valueOf shows a null descrizione as the text "null".
            txtFigilo.setText(String.valueOf(curr.descrizione));


            LinearLayout.LayoutParams paramsNumeroLetture = (LinearLayout.LayoutParams) row.findViewById(R.id.stat_num_lette).getLayoutParams();
            // The three percentages become layout weights, so the bars share the row's spare width
            // in proportion; 50, 25 and 25 give a half, a quarter and a quarter.
            paramsNumeroLetture.weight = curr.percentualeLette;
            row.findViewById(R.id.stat_num_lette).setLayoutParams(paramsNumeroLetture);

            LinearLayout.LayoutParams paramsNumeroInpossibili = (LinearLayout.LayoutParams) row.findViewById(R.id.stat_num_non_lette).getLayoutParams();
            paramsNumeroInpossibili.weight = curr.percentualeNonLette;
            row.findViewById(R.id.stat_num_non_lette).setLayoutParams(paramsNumeroInpossibili);

            LinearLayout.LayoutParams paramsNumeroNonTratte = (LinearLayout.LayoutParams) row.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
            paramsNumeroNonTratte.weight = curr.percentualeNonTrattate;
            row.findViewById(R.id.stat_num_non_trattate).setLayoutParams(paramsNumeroNonTratte);

            // onItemClick reads this tag back. A null padre gives "null,…", which the click parses
            // to 0.
            row.setTag(curr.padre + "," + curr.descrizione);

            // Marks the row of the currently selected group
            if (curr.padre != null) {
                // When padre is null the selection marker keeps the visibility it had on the
                // recycled view. A padre that is not an integer is never selected.
                Integer p = Ints.tryParse(curr.padre);
                // The Integer is unboxed and compared with the int enteId; padre "12" and enteId
                // 12 show the marker.
                if (p != null && p == AppState.OldFilters.enteId) {
                    row.findViewById(R.id.rowSelected).setVisibility(View.VISIBLE);
                } else {
                    row.findViewById(R.id.rowSelected).setVisibility(View.GONE);
                }
            }

            return row;
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 60001 starts a reload; super still receives every result first.
        if (requestCode == 60001) {
            reload();
        }

    }
}
