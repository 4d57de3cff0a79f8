/*
 * Lets the user choose a consumable item available to one ente and enter a quantity to take out,
 * then passes both to a listener. The item list is loaded once in onCreate from the "ente_id"
 * argument. The confirm button tracks two conditions, a positive quantity and a selected item,
 * rechecked whenever either changes. On confirm, a quantity above the item's quantita_residua
 * shows a toast and keeps the dialog open; otherwise the listener gets the response and the dialog
 * closes.
 */
package it.fenletec.gea5.custom_view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.List;

public class MagazzinoConsumabiliDialog extends DialogFragment {
    private List<MagazzinoConsumabili> consumabili;
    private MagazzinoConsumabili selectedConsumabile;
    /**
     * Kept at 0 whenever the quantity field is empty or does not parse as an int.
     */
    private int quantita;

    private MagazzinoConsumabiliListener listener;

    public void setListener(MagazzinoConsumabiliListener listener) {
        this.listener = listener;
    }

    public MagazzinoConsumabiliDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Arguments must be set before creation; a missing "ente_id" key reads as 0 through
        // Bundle.getInt.
        consumabili = CommonsDAO.getAvailableConsumabiliByEnte(args.getInt("ente_id"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reading_content_magazzino_consumabili_dialog, container);

        final Button confirmButton = rootView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(_view -> onConfirmButtonClicked());

        Spinner articoloSpinner = rootView.findViewById(R.id.articoloSpinner);
        // The spinner is backed by the same list, so its positions equal indexes into consumabili;
        // each row shows the entity's toString text.
        articoloSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, consumabili));
        articoloSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedConsumabile = consumabili.get(i);

                // Both conditions are checked again here because either the item or the quantity
                // may change last.
                confirmButton.setEnabled(quantita > 0 && selectedConsumabile != null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedConsumabile = null;

                confirmButton.setEnabled(false);
            }
        });

        ((EditText) rootView.findViewById(R.id.quantitaEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Ints.tryParse gives null for text such as "-" or for values past the int range
                // like "99999999999", so those count as 0. "-3" parses to -3 and still keeps the
                // button disabled.
                Integer parsed = charSequence.length() > 0 ? Ints.tryParse(charSequence.toString()) : null;
                quantita = (parsed != null ? parsed : 0);

                confirmButton.setEnabled(quantita > 0 && selectedConsumabile != null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return rootView;
    }

    private void onConfirmButtonClicked() {
        // Example: asking for 5 units when quantita_residua is 3 shows the toast, and nothing is
        // sent to the listener.
        if (quantita > selectedConsumabile.quantita_residua) {
            Toast.makeText(getActivity(), String.format("Non puoi scaricare %d unità di questo articolo, quando ne hai a disposizione %d.", quantita, selectedConsumabile.quantita_residua), Toast.LENGTH_SHORT).show();
        } else {
            if (listener != null) {
                listener.onResponse(new MagazzinoConsumabiliDialogResponse(selectedConsumabile, quantita));
            }

            // The dialog closes after a valid quantity even when no listener is set.
            dismiss();
        }
    }

    /**
     * Carries the chosen item and the quantity confirmed against its remaining stock.
     */
    public static class MagazzinoConsumabiliDialogResponse {
        public MagazzinoConsumabili consumabile;
        public int quantita;

        private MagazzinoConsumabiliDialogResponse(MagazzinoConsumabili consumabile, int quantita) {
            this.consumabile = consumabile;
            this.quantita = quantita;
        }
    }

    public interface MagazzinoConsumabiliListener {
        void onResponse(MagazzinoConsumabiliDialogResponse response);
    }
}
