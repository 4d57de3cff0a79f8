/*
 * Shows a full-screen dialog for searching PuntoErogazione records and picking one after a
 * confirmation. Text typed in the SearchView and a code returned by the scan activity both go
 * through filterPunti, which reloads the shared adapter from PreseDAO and shows or hides the
 * empty-list message. Tapping a row closes this dialog and opens an AlertDialog titled with the
 * point's id. Only its OK button passes the point to the listener given through
 * setSelectionListener. The adapter is built in onCreate, and onCreateView binds it to the list
 * and fills it.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.app.Dialog;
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

import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.smat.R;

public class PuntoErogazioneDialogFragment extends DialogFragment {

    /**
     * Receives the point the user confirmed with OK, never a point that was only tapped.
     */
    public interface OnPuntoErogazioneSelectedListener {
        void onPuntoErogazioneSelected(PuntoErogazione pe);
    }

    private SearchView searchView;
    private ArrayAdapter<PuntoErogazione> puntiAdapter;
    /**
     * Stays null until setSelectionListener is called; while null, row taps are ignored and the
     * dialog stays open.
     */
    private OnPuntoErogazioneSelectedListener selectionListener;
    private TextView noElementText;

    /**
     * Clears before adding so results replace the previous ones instead of piling up. The first
     * call passes a null query. A query that matches nothing leaves the adapter empty and shows
     * noElementText.
     */
    private void filterPunti(String query) {
        puntiAdapter.clear();
        puntiAdapter.addAll(PreseDAO.searchPuntiErogazioneWithoutCampoCollegato(query));
        noElementText.setVisibility(puntiAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Runs after super.onStart, when the dialog and its window exist, and stretches the window
        // to fill the screen both ways.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setSelectionListener(OnPuntoErogazioneSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 40001 is the request code the scan button uses. On RESULT_OK the "result" extra goes
        // into the search box with submit set to true, which fires onQueryTextSubmit and so
        // filterPunti. Any other code goes to the superclass.
        if (requestCode == 40001) {
            if (resultCode == Activity.RESULT_OK) {
                searchView.setQuery(data.getStringExtra("result"), true);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView so the list and filterPunti share one adapter for the
        // fragment's life; it stays empty until filterPunti(null) runs at the end of onCreateView.
        puntiAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.dialog_reading_censimento_presa, container, false);

        searchView = (SearchView) root.findViewById(R.id.searchView);
        // Submitting and every text change both rerun the search, so the list follows each
        // keystroke; returning true marks the event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterPunti(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                filterPunti(newText);
                return true;
            }
        });

        noElementText = (TextView)root.findViewById(R.id.noElementText);

        // Opens QrCodeActivity with request code 40001, the code that onActivityResult checks for.
        root.findViewById(R.id.barCodeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivityForResult(new Intent(getActivity(), QrCodeActivity.class), 40001);
            }
        });

        ListView listView = root.findViewById(R.id.listView);
        listView.setAdapter(puntiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if(selectionListener != null) {
                    // The picker closes before the confirmation appears, so pressing No leaves
                    // neither dialog open; position is final so the OK handler can read the same
                    // row.
                    PuntoErogazioneDialogFragment.this.dismiss();
                    new AlertDialog.Builder(getContext())
                            .setTitle(puntiAdapter.getItem(position).punto_erogazione_id)
                            .setMessage("Questo è il punto erogazione che hai appena selezionato. Ne confermi la correttezza?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    selectionListener.onPuntoErogazioneSelected(puntiAdapter.getItem(position));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        // Loads the list once at creation so it has rows before the user types anything.
        filterPunti(null);

        return root;
    }
}
