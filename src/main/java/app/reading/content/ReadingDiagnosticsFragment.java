/*
 * Shows a reading's diagnostic voices, each as a child DiagnosticFragment, and stores them back
 * into the reading as one string joined by the counter's separator. onCreateView finds the counter
 * from the reading's portata and loads the predefined diagnostics for each of its numero_voci
 * voices. initView then splits the stored portata_nuova by position to fill each voice and the
 * battery checkbox. onReadingCleared joins the children's texts and the battery code back into
 * portata_nuova and saves. isNavigable checks the count of filled voices against the counter's
 * mandatory number, and ReadingEvent messages from the EventBus show or hide the whole view.
 */
package app.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.core.AppUtils;
import app.core.DialogUtils;
import app.reading.ReadingHelper;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;
import events.ReadingEvent;

public class ReadingDiagnosticsFragment extends ReadingBaseFragment {

    private View diagnosticsView;
    private LinearLayout lowBatteryLayout;
    private CheckBox batteryCheckBox;
    /**
     * Set in onCreateView from currentReading.portata; while it is null no voices are built and
     * onReadingCleared saves nothing.
     */
    private Contatore counter;
    /**
     * Entry i holds the predefined diagnostics for voice i, which matches position i of the split
     * portata_nuova; the free voices come after these positions.
     */
    private List<List<Diagnostica>> diagnosticsByNumber;

    /**
     * Each call adds one more child to the shared container, so the order of calls fixes the order
     * of the voices that onReadingCleared later reads back.
     */
    private void addDiagnosticContent(List<Diagnostica> diagnostica, Contatore counter, int voiceNumber, boolean externalReading, String currentVoiceValue) {

        Log.d("LOG_READING_CONTENT", "DIGNA createDiagnosticaContent ");
        DiagnosticFragment diagnosticFragment = DiagnosticFragment.newInstance(readingIndex, diagnostica, counter, voiceNumber, externalReading, currentVoiceValue);

        // one child fragment per diagnostic voice, all in the same container
        getChildFragmentManager().beginTransaction().add(R.id.readingContentMainContainer, diagnosticFragment).commit();
    }

    private void initView(View view) {

        Log.d("LOG_READING_CONTENT", "DIGNA DIAGNOSTIC INIT VIEW" + currentReading.lettura_id);
        lowBatteryLayout = (LinearLayout) diagnosticsView.findViewById(R.id.layout_low_battery);
        // Once children exist in the container, for example after the fragment manager restores
        // them, adding voices again would duplicate them. The loops below still run, but add
        // nothing; the battery checkbox and the visibility are still set up.
        boolean hasRestoredChildren = getChildFragmentManager().findFragmentById(R.id.readingContentMainContainer) != null;

        if (counter != null) {

            Log.d("LOG_READING_CONTENT", "DIAGNOSTIC Icontatore trovato " + counter.id);
            String[] splittedValue = null;
            if (currentReading.portata_nuova != null && !currentReading.portata_nuova.isEmpty()) {
                String separator = counter.separatore.isEmpty() ? " " : counter.separatore;
                // The separator is taken literally. An empty separator falls back to a single
                // space, and the join in onReadingCleared uses the same rule.
                splittedValue = currentReading.portata_nuova.split(Pattern.quote(separator));
            }

            Log.d("LOG_READING_CONTENT", "DIAGNOSTIC corrente " + currentReading.portata_nuova);

            if (diagnosticsByNumber != null) {

                String voiceValue = "";
                for (int i = 0; i < diagnosticsByNumber.size(); i++) {
                    // Positions past the end of the stored value get an empty voice, so a short
                    // stored value leaves the later voices blank.
                    voiceValue = (splittedValue != null && splittedValue.length > i) ? splittedValue[i] : "";
                    //the battery code is not shown as a diagnostic voice
                    voiceValue = (counter.codice_batteria != null && !counter.codice_batteria.isEmpty() && voiceValue.equals(counter.codice_batteria)) ? "" : voiceValue;

                    if (!hasRestoredChildren) addDiagnosticContent(diagnosticsByNumber.get(i), counter, i, true, voiceValue);
                }
            }

            //add the voices without predefined diagnostics
            for (int i = 0; i < counter.nota; i++) {
                // Free voices read the positions after the predefined ones. With 2 predefined
                // voices and nota 1, the free voice takes splittedValue[2].
                String voiceValue = (splittedValue != null && splittedValue.length > diagnosticsByNumber.size() + i) ? splittedValue[diagnosticsByNumber.size() + i] : "";
                if (!hasRestoredChildren) addDiagnosticContent(null, counter, i, false, voiceValue);
            }

            if (counter.codice_batteria != null && !counter.codice_batteria.isEmpty()) {
                lowBatteryLayout.setVisibility(View.VISIBLE);
                batteryCheckBox = (CheckBox) diagnosticsView.findViewById(R.id.diagnostic_battery_check);
                // This is a substring test on the whole stored value, not a per-position match, so
                // the code anywhere in portata_nuova ticks the box.
                if (currentReading.portata_nuova != null && !currentReading.portata_nuova.isEmpty() && currentReading.portata_nuova.contains(counter.codice_batteria))
                    batteryCheckBox.setChecked(true);
            }
        }

        if (ReadingHelper.hasRilevazioneValue(currentReading))
            diagnosticsView.setVisibility(View.VISIBLE);
        else
            diagnosticsView.setVisibility(View.GONE);
    }

    /**
     * The index travels in the arguments. The list starts empty so initView's loops have a list
     * even before onCreateView replaces it.
     */
    public static ReadingDiagnosticsFragment newInstance(int index) {

        ReadingDiagnosticsFragment f = new ReadingDiagnosticsFragment();

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", index);
        f.diagnosticsByNumber = new ArrayList<>();
        f.setArguments(args);

        return f;
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Always reports nothing unsaved; the voices are written to the reading in
        // onReadingCleared instead.
        return false;
    }

    @Override
    public void onReadingSelected() {
        super.onReadingSelected();
        Log.d("LOG_READING_CONTENT", "DIGNA DIAGNOSTICA  ReadingDiagnosticaFragment " + currentReading.codice_utente);
    }

    @Override
    public void onReadingCleared() {

        Log.d("LOG_READING_CONTENT", "DIAGNOSTICA saveCurrentFragment ");

        // The position of each child in this list is taken as its voice position in the joined
        // value.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        String diagnosticValue = "";
        String code = "";
        // separators of the voices not yet written; null before the first voice
        String pending = null;
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment fragment : childFragments) {
                if (fragment != null && fragment instanceof DiagnosticFragment) {
                    code = ((DiagnosticFragment) fragment).readEditText();
                    // Each voice after the first adds one separator to pending. An empty voice
                    // leaves its separator waiting, and a filled one writes all waiting separators
                    // before its code. With separator "-" and voices A, empty, B, empty the result
                    // is "A--B": the trailing empty voice is dropped, and splitting in initView
                    // gives A, "", B at their old positions.
                    pending = pending == null ? "" : pending + (counter.separatore.isEmpty() ? " " : counter.separatore);
                    if (code != null && !code.isEmpty()) {
                        Log.d("LOG_READING_CONTENT", "DIAGNOSTICA CODE=" + code);

                        //separate voice; empty voices before this one keep their place, as initView splits by position
                        diagnosticValue = diagnosticValue + pending + code;
                        pending = "";
                    }
                }
            }
        }

        if (batteryCheckBox != null && batteryCheckBox.isChecked()) {
            if (counter.codice_batteria != null && !counter.codice_batteria.isEmpty()) {
                // The battery code is always added after the voices; with no filled voice the
                // result starts with the separator, as in "-BAT".
                diagnosticValue = diagnosticValue + (counter.separatore.isEmpty() ? " " : counter.separatore) + counter.codice_batteria;
            }
        }

        Log.d("LOG_READING_CONTENT", "DIAGNOSTICA saveCurrentFragment VALUE=" + diagnosticValue);
        AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: DIAGNOSTICA " + diagnosticValue);
        // With a counter the voices are on screen, so an empty result clears the stored value.
        if (counter != null) {
            currentReading.portata_nuova = diagnosticValue;

            currentReading.save();
        }
    }


    @Override
    public boolean isNavigable() {

        Log.d("LOG_READING_CONTENT", "DIAGNOSTICA validateData ");
        // Unlike onReadingCleared, only filled voices are counted here, each followed by a
        // separator, so their positions do not matter.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        String diagnosticValue = "";
        String code = "";
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment fragment : childFragments) {
                if (fragment != null && fragment instanceof DiagnosticFragment) {
                    code = ((DiagnosticFragment) fragment).readEditText();
                    if (code != null && !code.isEmpty()) {
                        diagnosticValue += code + (counter.separatore.isEmpty() ? " " : counter.separatore);
                    }
                }
            }
        }


        // The check runs only when the reading has a rilevazione value and the counter requires at
        // least one voice.
        if (ReadingHelper.hasRilevazioneValue(currentReading) && counter != null && counter.num_obbligo_voci > 0 && diagnosticValue != null) {
            // The count splits on the counter's separator, taken literally.
            if (diagnosticValue.split(Pattern.quote(counter.separatore.isEmpty() ? " " : counter.separatore)).length < counter.num_obbligo_voci || (counter.num_obbligo_voci > 0 && diagnosticValue.isEmpty())) {
                DialogUtils.showMessage(getActivity(), getResources().getString(R.string.warning_diagnostics_unfilled));
                return false;
            }
        }
        boolean allOk = diagnosticValue != null;
        if (!allOk) {

            Log.d("LOG_READING_CONTENT", "DIAGNOSTICA validateData FALSE");
            allOk = (diagnosticsView.getVisibility() != View.VISIBLE);
        }
        return allOk;

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The registration made on attach is undone in onDetach, so events stop reaching a torn-down
        // fragment.
        EventBus.getDefault().register(this);
    }

    /**
     * Events for another reading are ignored; an id of 0 passes this first filter, but the
     * visibility change below still needs an exact id match.
     */
    public void onEvent(ReadingEvent e) {

        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT");
        if (e.letturaId != 0 && e.letturaId != currentReading.lettura_id) {
            return;
        }
        // Events can arrive while the fragment is attached but has no view yet, or no longer has
        // one.
        if (getActivity() == null || getView() == null)
            return;
        if ("rilevazioni".equals(e.key) && currentReading != null && currentReading.lettura_id == e.letturaId) {
            //show the diagnostics only when a value is present
            boolean updateFlag = e.value != null && e.value.length() > 0;
            if (updateFlag)
                diagnosticsView.setVisibility(View.VISIBLE);
            else
                diagnosticsView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        diagnosticsView = inflater.inflate(R.layout.fragment_reading_diagnostics, container, false);

        if (currentReading != null && currentReading.portata != null) {
            // The counter is looked up on every onCreateView, so a recreated view picks up the
            // current portata of the reading.
            counter = ReadingsDAO.getCounterMachineByCode(currentReading.portata);
        }
        if (counter != null) {
            diagnosticsByNumber = new ArrayList<>();
            // Voice numbers run from 0 to numero_voci - 1, the same indexes initView uses for the
            // split positions.
            for (int i = 0; i < counter.numero_voci; i++) {
                List<Diagnostica> diagnostica = ReadingsDAO.getDiagnosticsByCounterAndNumber(counter.id, i);
                if (diagnosticsByNumber == null)
                    diagnosticsByNumber = new ArrayList<>();
                diagnosticsByNumber.add(diagnostica);
            }
        }

        if (counter != null)
            initView(diagnosticsView);

        return diagnosticsView;
    }

    @Override
    public void onDetach() {
        // Unregistering before super.onDetach means no event reaches the fragment after it is
        // detached.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

}
