/*
 * Shows one diagnostic voice, either as a spinner of predefined codes or as a free text box, and
 * reads the chosen code back. newInstance puts only the reading index into the arguments. The
 * diagnostics, the voice number, the external flag and the current value are held in fields of the
 * returned object. onCreateView picks the mode. readEditText then takes the code from whichever
 * widget is visible, or the stored value when no view has been created.
 */
package app.reading.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One diagnostic voice of the meter (ReadingDiagnosticsFragment adds one per voice). A voice with
 * predefined diagnostics is a choice among their codes; a free voice is typed. readEditText gives
 * the code of the voice, empty when none.
 */
public class DiagnosticFragment extends ReadingBaseFragment {

    private List<Diagnostica> diagnostics;
    private int voiceNumber;
    private boolean externalReading;
    private String currentValue;
    private Spinner codeSpinner;
    private EditText codeText;

    public static DiagnosticFragment newInstance(int readingIndex, List<Diagnostica> diagnostics, Contatore counter, int voiceNumber, boolean externalReading, String currentValue) {
        DiagnosticFragment f = new DiagnosticFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", readingIndex);
        f.setArguments(args);
        f.diagnostics = diagnostics;
        f.voiceNumber = voiceNumber;
        f.externalReading = externalReading;
        f.currentValue = currentValue;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading_diagnostic_voice, container, false);
        ((TextView) view.findViewById(R.id.diagnosticVoiceLabel)).setText(getString(R.string.diagnostic_voice, voiceNumber + 1));
        codeSpinner = view.findViewById(R.id.diagnosticVoiceSpinner);
        codeText = view.findViewById(R.id.diagnosticVoiceText);

        // The spinner is used only when the reading is external and a diagnostics list was given;
        // in every other case the text box is shown, even for an external reading.
        if (externalReading && diagnostics != null) {
            List<String> items = new ArrayList<>();
            // The blank first entry at position 0 means no code, so each diagnostic sits at its
            // list index plus one. readEditText relies on that offset.
            items.add("");
            int selected = 0;
            for (Diagnostica d : diagnostics) {
                items.add(d.codice + " - " + d.descrizione);
                // Example: diagnostics [A, B] and currentValue "B" give items ["", "A - …", "B -
                // …"] and selected 2. With no match the blank entry stays selected; with duplicate
                // codes the last match wins.
                if (d.codice.equals(currentValue))
                    selected = items.size() - 1;
            }
            codeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, items));
            codeSpinner.setSelection(selected);
            codeText.setVisibility(View.GONE);
        } else {
            codeSpinner.setVisibility(View.GONE);
            codeText.setText(currentValue);
        }
        return view;
    }

    public String readEditText() {
        // Before onCreateView has run there are no widgets, so the value passed to newInstance is
        // returned unchanged.
        if (codeSpinner == null)
            return currentValue;
        if (codeSpinner.getVisibility() == View.VISIBLE) {
            int position = codeSpinner.getSelectedItemPosition();
            // Undoes the one-row offset: position 2 gives diagnostics.get(1).codice, and position
            // 0 gives an empty string.
            return position > 0 ? diagnostics.get(position - 1).codice : "";
        }
        // Surrounding spaces are trimmed, so an empty or all-blank box gives "".
        return codeText.getText().toString().trim();
    }
}
