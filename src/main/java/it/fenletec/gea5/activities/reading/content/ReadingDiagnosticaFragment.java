/*
 * Builds the diagnostics section of a reading from the counter whose code matches lettura.portata.
 * For each of the counter's numero_voci groups it loads a Diagnostica list, then adds one child
 * ReadingContentDiagnosticaFragment per group and one per note field (nota). The stored
 * lettura.portata_nuova is split on the counter's separator and handed out by position, groups
 * first, then notes; the counter's battery code is shown as a separate checkbox. validateData and
 * saveCurrentFragment collect the children's codes back through the child fragment manager, and
 * saving writes the joined string plus any battery code to portata_nuova. While attached, the
 * fragment listens on EventBus and shows or hides itself on "rilevazioni" events.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ReadingDiagnosticaFragment extends ReadingBaseFragment {

    private View mRootView;
    private Contatore mCounterMachine;
    /**
     * One Diagnostica list per group, indexed by group number; its size also sets where note
     * values start in the split portata_nuova.
     */
    private List<List<Diagnostica>> mListDiagnostics;
    private LinearLayout mLayoutBattery ;
    private CheckBox mCheckBoxBattery;


    public ReadingDiagnosticaFragment() {
        // Required empty public constructor
    }


    public static ReadingDiagnosticaFragment newInstance(int letturaIdx) {
        ReadingDiagnosticaFragment fragment = new ReadingDiagnosticaFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        // onCreateView rebuilds the list on every view creation.
        fragment.mListDiagnostics = new ArrayList<>();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mRootView = inflater.inflate(R.layout.fragment_reading_diagnostics, container, false);

        if (lettura != null && lettura.portata != null) {
            // Without a matching counter no groups, children or battery box are built, and
            // initView is not called.
            mCounterMachine = ReadingsDAO.getCounterMachineByCode(lettura.portata);
        }

        // Carico tutti i gruppi di Diagnostica e li creo come Select
        if (mCounterMachine != null) {

            // Rebuilt on each view creation, so a recreated view does not collect the groups
            // twice.
            mListDiagnostics = new ArrayList<>();
            // Groups are numbered 0 to numero_voci-1; zero or a negative count gives no groups.
            for (int i = 0; i < mCounterMachine.numero_voci; i++) {
                // Carica le diagnostiche per il contatore e il gruppo di appartenenza.
                List<Diagnostica> listDiagnostics = ReadingsDAO.getDiagnosticsByCounterAndNumber(mCounterMachine.id,i);

                if (mListDiagnostics == null) {
                    mListDiagnostics = new ArrayList<>();
                }

                mListDiagnostics.add(listDiagnostics);
            }
        }

        if (mCounterMachine != null) {
            // Verifichiamo la selezione della batteria ed autoselezioniamo.
            initView(mRootView);
        }

        return mRootView;
    }


    @Override
    public void loadFragment() {

        super.loadFragment();

        Log.d("LOG_READING_CONTENT","DIGNA DIAGNOSTICA  ReadingDiagnosticaFragment " + lettura.codice_utente);

    }


    private void initView(View view) {

        Log.d("LOG_READING_CONTENT","DIGNA DIAGNOSTIC INIT VIEW" + lettura.lettura_id);
        mLayoutBattery = (LinearLayout) mRootView.findViewById(R.id.layout_low_battery);
        String[] arrayData = null;
        // When the container already holds a child, as after a state restore, no new children are
        // added; otherwise every field would appear twice.
        boolean hasRestoredChildren = getChildFragmentManager().findFragmentById(R.id.readingContentMainContainer) != null;

        if (mCounterMachine != null) {
            Log.d("LOG_READING_CONTENT","DIAGNOSTIC Icontatore trovato " + mCounterMachine.id);

            // Example: portata_nuova "A1;;B2" with separator ";" splits to ["A1","","B2"], giving
            // group 0 "A1", group 1 "" and group 2 "B2".
            if(lettura.portata_nuova != null &&  !lettura.portata_nuova.isEmpty()){
                // CHECK SE LETTURA_NUOVA CONTIENE UN CODICE
                String separator = mCounterMachine.separatore.isEmpty() ? " " : mCounterMachine.separatore;
                // The separator is taken literally. An empty separator falls back to a space.
                arrayData = lettura.portata_nuova.split(Pattern.quote(separator));

            }

            Log.d("LOG_READING_CONTENT","DIAGNOSTIC corrente " + lettura.portata_nuova);

            if (mListDiagnostics != null) {
                for (int i = 0; i < mListDiagnostics.size(); i++) {
                    String value = "";
                    // Positions beyond the split data get an empty value.
                    if(arrayData != null && arrayData.length > i)   value = arrayData[i];

                    // A field whose value equals the battery code is blanked; the battery is shown
                    // by the checkbox instead.
                    if(mCounterMachine.codice_batteria != null && !mCounterMachine.codice_batteria.isEmpty() &&
                            value.equals(mCounterMachine.codice_batteria)){
                        value = "";
                    }

                    if (!hasRestoredChildren) createDiagnosticaContent(mListDiagnostics.get(i), mCounterMachine,i, true, value);
                }
            }


            for (int i =0; i< mCounterMachine.nota;i++){

                String value = "";
                // Note fields read the positions after the groups: with 2 groups, note 0 reads
                // arrayData[2].
                if(arrayData != null && arrayData.length > mListDiagnostics.size() + i)   value = arrayData[mListDiagnostics.size() + i];
                if (!hasRestoredChildren) createDiagnosticaContent(null, mCounterMachine, i, false, value);

            }

            if(mCounterMachine.codice_batteria != null && !mCounterMachine.codice_batteria.isEmpty()){
                mLayoutBattery.setVisibility(View.VISIBLE);
                mCheckBoxBattery = (CheckBox) mRootView.findViewById(R.id.diagnostic_battery_check);
                // This is a substring test on the whole stored string, so the box is checked if
                // the battery code appears anywhere in it.
                if( lettura.portata_nuova != null &&  !lettura.portata_nuova.isEmpty() &&
                        lettura.portata_nuova.contains(mCounterMachine.codice_batteria)){
                    mCheckBoxBattery.setChecked(true);
                }
            }

        }

        // The section stays visible only when ReadingHelper.letturaHasValue reports a value for
        // the reading; onEvent changes this later.
        if (ReadingHelper.letturaHasValue(lettura)) {
            mRootView.setVisibility(View.VISIBLE);
        } else {
            mRootView.setVisibility(View.GONE);
        }

    }

    private void createDiagnosticaContent(List<Diagnostica> listDiagnostics, Contatore counterMachine, int dignosticsIndex, boolean isMachine, String value){

        Log.d("LOG_READING_CONTENT","DIGNA createDiagnosticaContent ");

        // Group children get their Diagnostica list and isMachine true; note children get a null
        // list and isMachine false. Each also gets its position and starting value.
        ReadingContentDiagnosticaFragment contentDiagFragment = ReadingContentDiagnosticaFragment.newInstance(
                this.letturaIdx,
                listDiagnostics,
                counterMachine,
                dignosticsIndex,
                isMachine,
                value);

        // Aggiungo il fragment figlio al contenitore.
        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, contentDiagFragment)
                .commit();
    }

    @Override
    public boolean validateData() {

        Log.d("LOG_READING_CONTENT","DIAGNOSTICA validateData ");
        String value = "";

        // Codes are read in the order the child manager lists its fragments.
        List<Fragment> mListContentDiagnostica = getChildFragmentManager().getFragments();
        if (mListContentDiagnostica != null && mListContentDiagnostica.size() > 0) {
            for (Fragment mContent : mListContentDiagnostica) {
                if (mContent != null && mContent instanceof ReadingContentDiagnosticaFragment) {
                    ReadingContentDiagnosticaFragment mDiagContent = (ReadingContentDiagnosticaFragment) mContent;
                    String diagnosticCode = mDiagContent.getDiagnosticCode();
                    if (diagnosticCode != null && !diagnosticCode.isEmpty()) {
                        // Only non-empty codes are kept, each followed by a separator. Example:
                        // codes "A1", "", "B2" with ";" give "A1;B2;".
                        value += diagnosticCode + (mCounterMachine.separatore.isEmpty() ?
                                " " : mCounterMachine.separatore);
                    }
                }
            }
        }


        // The count check runs only when the reading has a value, a counter exists and it requires
        // at least one field.
        if (ReadingHelper.letturaHasValue(lettura) &&
                mCounterMachine != null &&
                mCounterMachine.num_obbligo_voci > 0 &&
                value != null){

            // The count splits on the counter's separator, taken literally.
            String[] arr = value.split(Pattern.quote(mCounterMachine.separatore.isEmpty() ? " " : mCounterMachine.separatore));

            // String.split drops trailing empty strings, so "A1;B2;" counts 2. An empty value
            // splits to one empty element, so the isEmpty test is what rejects it when one field
            // is required.
            if (arr.length < mCounterMachine.num_obbligo_voci ||
                    (mCounterMachine.num_obbligo_voci>0 && value.isEmpty())) {
                UIHelper.showWarningAlert(getActivity(), getResources().getString(R.string.warning_diagnostics_unfilled));
                return false;
            }

        }

        // value starts as "" and is only ever appended to, so this returns true once the count
        // check has passed.
        if(value != null) {
            return true;
        }


        Log.d("LOG_READING_CONTENT","DIAGNOSTICA validateData FALSE");

        if(mRootView.getVisibility() != View.VISIBLE){
            return true;
        }

        return false;
    }

    @Override
    public void saveCurrentFragment() {

        Log.d("LOG_READING_CONTENT","DIAGNOSTICA saveCurrentFragment ");

        String value = "";
        // Separators of the fields not yet written; null before the first field.
        String pending = null;
        List<Fragment> mListContentDiagnostica = getChildFragmentManager().getFragments();
        if (mListContentDiagnostica != null && mListContentDiagnostica.size() > 0) {
            for (Fragment mContent : mListContentDiagnostica) {
                if (mContent != null && mContent instanceof ReadingContentDiagnosticaFragment) {
                    ReadingContentDiagnosticaFragment mDiagContent = (ReadingContentDiagnosticaFragment) mContent;
                    String diagnosticCode = mDiagContent.getDiagnosticCode();
                    // pending holds one separator for each field passed since the last written
                    // code. The first child adds none.
                    pending = pending == null ? "" : pending + (mCounterMachine.separatore.isEmpty() ? " " : mCounterMachine.separatore);
                    if (diagnosticCode != null && !diagnosticCode.isEmpty()) {
                        Log.d("LOG_READING_CONTENT","DIAGNOSTICA CODE="+diagnosticCode);
                        // Separators go between fields here, unlike in validateData; empty fields
                        // before this code keep their place, as initView splits by position.
                        value += pending;
                        value += diagnosticCode;
                        pending = "";
                    }
                }
            }
        }
        // The battery code goes last after its own separator, e.g. "A1;;B2;BAT"; initView finds it
        // again with its substring test.
        if(mCheckBoxBattery != null && mCheckBoxBattery.isChecked()){
            if(mCounterMachine.codice_batteria != null && !mCounterMachine.codice_batteria.isEmpty()){
                value += mCounterMachine.separatore.isEmpty() ? " " : mCounterMachine.separatore;
                value += mCounterMachine.codice_batteria;
            }
        }

        Log.d("LOG_READING_CONTENT","DIAGNOSTICA saveCurrentFragment VALUE="+value);
        UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: " + "DIAGNOSTICA " + value);


        // With a counter the fields are on screen, so an empty result clears the stored value.
        if (mCounterMachine != null) {

            // Overwrites the stored diagnostics and persists the reading at once.
            lettura.portata_nuova = value;
            lettura.save();

        }
    }

    @Override
    public boolean hasModifiedData() {
        // Always false, so this fragment never reports unsaved changes.
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration on attach is matched by unregistering on detach, so a detached fragment
        // gets no more events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * EventBus calls this for each posted ReadingContentMessageEvent, found by the onEvent method
     * name.
     */
    public void onEvent(ReadingContentMessageEvent event) {

        Log.d("LOG_READING_CONTENT","READING  SIGNAL ON EVENT");
        // An id of 0 passes this test, but the inner check below needs an exact id match, so it
        // only acts for this reading.
        if (event.Lettura_id == 0 || event.Lettura_id == lettura.lettura_id) {

            if (getActivity() != null && getView() != null) {
                if ("rilevazioni".equals(event.FieldName)) {
                    if (lettura != null && lettura.lettura_id == event.Lettura_id) {
                        // Verifico il nuovo e mostro la diagnostica.
                        if (event.ValueString != null && event.ValueString.length() > 0 ) {
                            mRootView.setVisibility(View.VISIBLE);
                        } else {
                            mRootView.setVisibility(View.GONE);
                        }
                    }
                }

            }

        }


    }


}
