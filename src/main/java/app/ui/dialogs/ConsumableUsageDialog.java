/*
 * Lets the user record how much of a stocked consumable was used. The available consumables are
 * loaded once in onCreate for the "ente_id" argument, which must be supplied, and are offered in a
 * spinner. A text field gives the quantity. Both inputs update the shared selection fields and
 * re-evaluate whether confirm is enabled. On confirm, a quantity above the item's remaining stock
 * is refused with a toast. Otherwise the listener gets a UsageResult and the dialog closes.
 */
package app.ui.dialogs;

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

import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.smat.R;

import java.util.List;

import com.google.common.primitives.Ints;

public class ConsumableUsageDialog extends DialogFragment {
    private List<MagazzinoConsumabili> consumables;
    private MagazzinoConsumabili selectedConsumable;
    /**
     * Holds the last parsed quantity; stays 0 while the field is empty or unparsable.
     */
    private int selectedQuantity;
    private UsageListener usageListener;

    private void onConfirmClicked(View view) {
        this.confirmUsage();
    }

    private void confirmUsage() {
        // For example, 5 units requested with quantita_residua 3 shows the toast and returns
        // early, so the dialog stays open for correction.
        if (selectedQuantity > selectedConsumable.quantita_residua) {
            Toast.makeText(getActivity(), String.format("Non puoi scaricare %d unità di questo articolo, quando ne hai a disposizione %d.", selectedQuantity, selectedConsumable.quantita_residua), 0).show();
            return;
        }
        if (usageListener != null) {
            // The listener is called before dismiss, so it receives the result while the dialog is
            // still attached.
            usageListener.onUsageConfirmed(new UsageResult(selectedConsumable, selectedQuantity));
        }
        dismiss();
    }

    public void setOnUsageListener(UsageListener listener) {
        this.usageListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, which runs before onCreateView, so the list exists when the spinner
        // adapter is built; getArguments must be non-null.
        consumables = CommonsDAO.getAvailableConsumabiliByEnte(getArguments().getInt("ente_id"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading_content_magazzino_consumabili_dialog, container);
        Button confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(v -> onConfirmClicked(v));

        Spinner articoloSpinner = view.findViewById(R.id.articoloSpinner);
        // The spinner shows each consumable through its toString, in the order the query returned
        // them.
        articoloSpinner.setAdapter(new ArrayAdapter<MagazzinoConsumabili>(getActivity(), android.R.layout.simple_spinner_dropdown_item, consumables));
        articoloSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both listeners apply the same enable rule, because either input may be the last
                // one changed.
                selectedConsumable = consumables.get(position);
                confirmButton.setEnabled(selectedQuantity > 0 && selectedConsumable != null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedConsumable = null;
                confirmButton.setEnabled(false);
            }
        });
        EditText quantitaEditText = view.findViewById(R.id.quantitaEditText);
        quantitaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text counts as 0, which keeps confirm disabled; a non-empty value that
                // does not parse as an int also counts as 0.
                Integer parsed = s.length() > 0 ? Ints.tryParse(s.toString()) : null;
                // Ints.tryParse returns null on out-of-range input, which then becomes 0. A
                // negative value parses but still fails the greater-than-zero check.
                selectedQuantity = parsed != null ? parsed.intValue() : 0;
                confirmButton.setEnabled(selectedQuantity > 0 && selectedConsumable != null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    public interface UsageListener {
        void onUsageConfirmed(UsageResult result);
    }

    public static class UsageResult {
        public MagazzinoConsumabili consumable;
        public int quantity;

        /**
         * The constructor is private, so results are only created by this dialog's confirmUsage.
         */
        private UsageResult(MagazzinoConsumabili consumable, int quantity) {
            this.consumable = consumable;
            this.quantity = quantity;
        }
    }
}
