/*
 * A full-screen dialog for picking a PuntoErogazione. The list comes from
 * PreseDAO.searchPuntiErogazioneWithoutCampoCollegato and is reloaded on every change or submit of
 * the search text. The barcode button starts QrCodeActivity with request code 40001. A successful
 * result with that code writes the scanned "result" extra into the search view and submits it,
 * which reloads the list. Tapping a row closes this dialog and opens a confirmation alert. Only OK
 * passes the item to the registered listener.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;

public class ReadingCensimentoPresaDialogFragment extends DialogFragment
{
    private SearchView searchView;
    private ArrayAdapter<PuntoErogazione> listAdapter;
    private TextView noElementText;
    /**
     * When this is null, row taps do nothing: the dialog stays open and no confirmation appears.
     */
    private PuntoErogazioneSelectedListener puntoErogazioneSelectedListener;

    public void setPuntoErogazioneSelectedListener(PuntoErogazioneSelectedListener puntoErogazioneSelectedListener) {
        this.puntoErogazioneSelectedListener = puntoErogazioneSelectedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before onCreateView, so the refresh at the end of
        // onCreateView has something to fill. The built-in single-text row layout shows each
        // item's toString().
        listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_reading_censimento_presa, container, false);
        searchView = view.findViewById(R.id.searchView);
        // Submit and each keystroke both run the same search. Returning true marks the event as
        // handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refresh(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchQuery) {
                refresh(searchQuery);
                return true;
            }
        });
        noElementText = view.findViewById(R.id.noElementText);
        view.findViewById(R.id.barCodeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is started from the hosting activity. 40001 is the code that
                // onActivityResult below checks.
                getActivity().startActivityForResult(
                        new Intent(getActivity(), QrCodeActivity.class),
                        40001);
            }
        });
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (puntoErogazioneSelectedListener != null) {
                    // The dialog is dismissed before the alert is shown. The OK handler reads the
                    // item again from listAdapter at the same position, so it relies on the
                    // adapter contents being unchanged until then.
                    dismiss();
                    new AlertDialog.Builder(getContext())
                            .setTitle(listAdapter.getItem(position).punto_erogazione_id)
                            .setMessage("Questo è il punto erogazione che hai appena selezionato. Ne confermi la correttezza?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    puntoErogazioneSelectedListener.onPuntoErogazioneSelected(listAdapter.getItem(position));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                            })
                            .show();
                }
            }
        });
        // Fills the list once when the view is created. The search string is null here, not the
        // text of the search view.
        refresh(null);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that are not RESULT_OK are ignored and the current query stays. Passing true to
        // setQuery submits it, so onQueryTextSubmit refreshes the list with the scanned value.
        if (requestCode == 40001) {
            if (resultCode != Activity.RESULT_OK)
                return;
            searchView.setQuery(data.getStringExtra("result"), true);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The window size is set in onResume, once the dialog window exists, so the dialog fills
        // the screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Replaces the whole list with the search results. The empty-state text is shown only when
     * nothing matches. It uses noElementText, so it can only run after onCreateView has bound that
     * view.
     */
    private void refresh(String searchString)
    {
        listAdapter.clear();
        listAdapter.addAll(PreseDAO.searchPuntiErogazioneWithoutCampoCollegato(searchString));
        noElementText.setVisibility(listAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public interface PuntoErogazioneSelectedListener {
        void onPuntoErogazioneSelected(PuntoErogazione pe);
    }
}
