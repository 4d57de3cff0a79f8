/*
 * Lets the user pick a segnalazione code for the current lettura from a spinner and writes that
 * code into the lettura field named by config.FieldName. The list is narrowed by whether a reading
 * value exists, by the effective accessibility code and by the reading's anomaly flag. A chosen
 * segnalazione's flags decide which ReadingContentCensimentoFragment children are added below the
 * spinner, including a sub-segnalazione field. EventBus messages about the reading value, acc,
 * acc_nuova and sotto_segn fields reload the list or rebuild the children, and each selection
 * posts a flag_chiusura message. Spinner position p above 0 always maps to segnalazioniItems index
 * p-1, because position 0 is a blank entry.
 */
package it.fenletec.gea5.activities.reading.content;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.GuardedOnItemSelectedListener;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a segnalazione Section
 */
public class ReadingContentSegnalazioneFragment extends ReadingBaseFragment {

    /**
     * Bundle key for the serialized config. The two tags below let census children created for the
     * segnalazione and those created for its sub-segnalazione be removed separately.
     */
    private static final String ARG_CONFIG = "p_config";
    private static final String CHILD_FRAGMENT_TAG = "segnfragch";
    private static final String CHILD_CHILD_FRAGMENT_TAG = "sottoSegnFrag";

    private Spinner mSpinner;
    /**
     * Filtered list shown in the spinner, rebuilt on every combobox load.
     */
    private List<Segnalazione> segnalazioniItems;
    private Segnalazione selectedItem;
    private ReadingConfigViewSegnalazioni config;

    /**
     * When false, onCreateView inflates the layout but skips initView. loadFragment sets it true
     * only while no root view exists yet.
     */
    private boolean mHasToLoad = true;

    /**
     * Anomaly flag computed from the reading value. While null, the flag_consumo filter is skipped
     * entirely.
     */
    private String anomalyReading = null;
    private View mRootView;

    /**
     * Last spinner position handled by handleSelectionChanged. It tells a real change apart from a
     * repeated selection.
     */
    private int selectedPosition;

    /**
     * Recomputed in initView and on reading-value events. It feeds the SI/NO query arguments and
     * the ANL decision.
     */
    private boolean letturaHasValue;

    /**
     * Packs the lettura index and the config into the arguments bundle. Of these, only the config
     * is read back in this class, in onCreate.
     */
    public static ReadingContentSegnalazioneFragment newInstance(int lettura_idx, ReadingConfigViewSegnalazioni config) {
        ReadingContentSegnalazioneFragment fragment = new ReadingContentSegnalazioneFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", lettura_idx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments travel only through newInstance.
     */
    public ReadingContentSegnalazioneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments config stays null, yet later methods read config fields without
            // checking it.
            config = (ReadingConfigViewSegnalazioni) getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_content_segnalazione, container, false);

        //clear selected
        selectedItem = null;
        // With selectedItem null, the next combobox load preselects from the value stored in the
        // lettura field rather than from a previous selection.
        selectedPosition = 0;

        if (mHasToLoad) {
            initView(mRootView);
        }

        return mRootView;
    }

    @Override
    public void loadFragment() {
        super.loadFragment();

        // A view that already exists makes the next onCreateView skip initView, because this call
        // reloads the combobox itself.
        mHasToLoad = (mRootView == null);

        //remove child fragments except the diagnostic ones
        List<Fragment> mychild = getChildFragmentManager().getFragments();
        if(mychild != null && mychild.size() >0){
            for(Fragment myfrag : mychild){
                if(myfrag != null && !(myfrag instanceof ReadingDiagnosticaFragment) && !(myfrag instanceof ReadingContentDiagnosticaFragment)){
                    getChildFragmentManager().beginTransaction()
                            .remove(myfrag)
                            .commit();
                }
            }
        }


        // If mRootView is null, the list is still computed but the method returns before touching
        // the spinner. Before initView has run, letturaHasValue is false and anomalyReading null,
        // so no flag_consumo filtering happens.
        loadSegnalazioniCombobox(mRootView, true);

        // Guarded so that repeated loads never register this fragment twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.d("LOG_READING_CONTENT", "SIGNAL loadFragment INIT ");

    }

    private void initView(View view) {
        Log.d("LOG_READING_CONTENT", "SEGNALAZIONI INIT VIEW");
        // A null view leaves mSpinner unset, and the flags are not computed.
        if (null == view) return;

        mSpinner = view.findViewById(R.id.contentReadSegnalazione);

        letturaHasValue = ReadingHelper.letturaHasValue(lettura);
        // Only the first element of Rilevazioni is used, both for the value and for the anomaly
        // calculation.
        anomalyReading = ReadingHelper.calculateAnomalyFlagFromReading(JavaHelper.toDouble(lettura.Rilevazioni.get(0).lettura), lettura, lettura.Rilevazioni.get(0));
        loadSegnalazioniCombobox(view, true);

        // Event registration happens here only for an active lettura; loadFragment registers
        // unconditionally.
        if (isLetturaActive()) {
            Log.d("LOG_READING_CONTENT", "SIGNAL initView isLetturaActive ");
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    private void loadSegnalazioniCombobox(View view, boolean autoSelectLoaded){
        int letturaSI;
        int letturaNO;
        String letturaAccString = null;
        int isA;
        int isN;
        int isP;

        // The two flags are always opposite: 1/0 with a reading value, 0/1 without.
        letturaSI = letturaHasValue ? 1 : 0;
        letturaNO = letturaHasValue ? 0 : 1;

        // A non-empty acc_nuova overrides acc. For example, acc "A" with acc_nuova "" gives "A",
        // while acc_nuova "N" gives "N".
        if(lettura.acc_nuova == null || lettura.acc_nuova.isEmpty()) letturaAccString = (lettura.acc == null ? "" : lettura.acc);
        else letturaAccString = lettura.acc_nuova;
        letturaAccString = letturaAccString == null ? "" : letturaAccString;

        // Only exact single-letter codes set a flag; any other string, including "", leaves all
        // three at 0.
        isA = letturaAccString.equals("A") ? 1 : 0;
        isN = letturaAccString.equals("N") ? 1 : 0;
        isP = letturaAccString.equals("P") ? 1 : 0;

        // The query is chosen by the config: IsFVSelect wins when both it and IsNoFVSelect are
        // set, and otherwise the general spinner list is used.
        if(config.IsFVSelect){
            segnalazioniItems = ReadingDataCache.hasSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.fornitura, letturaSI, letturaNO, -1,isA, isN, isP);
        }else if(config.IsNoFVSelect){
            segnalazioniItems = ReadingDataCache.hasNoSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.fornitura, letturaSI, letturaNO, -1,isA, isN, isP);
        }else{
            segnalazioniItems = ReadingDataCache.getSegnalazioniForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.fornitura, letturaSI, letturaNO, -1,isA, isN, isP);
        }

        // Looping over a copy lets items be removed from segnalazioniItems without breaking the
        // iteration.
        ArrayList<Segnalazione> acopy = new ArrayList<Segnalazione>(segnalazioniItems);

        // drop segnalazioni whose consumption flags don't match the reading anomaly
        for (Segnalazione mSeg : acopy) {
            // An item survives if its flag_consumo is null or empty, if anomalyReading is null, if
            // flag_consumo contains the anomaly, or if the meter state is "C" and flag_consumo
            // contains "C". Example: flag_consumo "BC" with anomaly "A" is kept when
            // stato_contatore is "C" and dropped when it is anything else.
            if (mSeg.flag_consumo != null && !mSeg.flag_consumo.isEmpty() && anomalyReading != null && !mSeg.flag_consumo.contains(anomalyReading) && (lettura.stato_contatore == null || !lettura.stato_contatore.equals("C") || !mSeg.flag_consumo.contains("C"))) {
                segnalazioniItems.remove(mSeg);
            }
        }

        Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT VALUE " + (selectedItem != null && selectedItem.descrizione != null ? selectedItem.descrizione : "null"));
        //Try to find value to preselect
        String currentValue = null;
        // The current selection's code is preferred. A selection with a null code, or no
        // selection, falls back to the lettura field read by name. Any exception leaves
        // currentValue null, so nothing is preselected.
        try {
            if (selectedItem != null){
                if(selectedItem.codice == null){
                    currentValue = (String) JavaHelper.get(lettura, config.FieldName);
                    Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT CODE LOADED FROM LETTURA " + currentValue );
                }else{
                    currentValue = selectedItem != null ? selectedItem.codice : null;
                }

            }else{
                currentValue = (String) JavaHelper.get(lettura, config.FieldName);
                Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT CODE LOADED FROM LETTURA " + currentValue );
            }

        } catch (Exception ex) {
            Log.w("LOG_READING_CONTENT", "Seng not found");
        }

        //Populate Spinner
        int auxSel = 0;
        // The adapter list gets the blank entry at index 0 and then "codice - descrizione" for
        // each item, keeping the offset of one.
        List<String> items = new ArrayList<>();

        //empty initial value
        items.add("");

        for (int i = 0; i < segnalazioniItems.size(); i++) {
            Segnalazione seg = segnalazioniItems.get(i);
            String segCodeDesc = seg.codice + " - " + seg.descrizione;
            items.add(segCodeDesc);

            // If several items share the code, the last match wins. Example: currentValue "02"
            // with items 01 and 02 gives auxSel 2, and selectedItem becomes
            // segnalazioniItems.get(1).
            if (currentValue != null && currentValue.length() > 0 && currentValue.equals(seg.codice)) {
                auxSel = i + 1;
            }
        }

        // With no view, selectedItem is left as it was and the spinner is not rebuilt.
        if(view == null) return;

        if (auxSel > 0) {
            selectedItem = segnalazioniItems.get(auxSel - 1);
        } else {
            selectedItem = null;
        }

        // The adapter and listener are replaced on every load, so the spinner always reflects the
        // current filtered list.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinner.setAdapter(spinnerAdapter);
        // The listener receives isLetturaActive as its guard supplier; the actual handling lives
        // in handleSelectionChanged.
        mSpinner.setOnItemSelectedListener(new GuardedOnItemSelectedListener(this::isLetturaActive) {
            @Override
            public void onItemSelectedGuarded(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("LOG_READING_CONTENT", "READING SELECTION SIGNAL ON ITEM SELECTED: " + i);
                // A negative position paired with no spinner selection is ignored rather than
                // treated as clearing the value.
                if (mSpinner.getSelectedItemPosition()<0 && i < 0) return;
                handleSelectionChanged(i);
            }

            @Override
            public void onNothingSelectedGuarded(AdapterView<?> adapterView) {
                handleSelectionChanged(-1);
            }
        });

        Log.d("LOG_READING_CONTENT", "READING  SIGNAL loadSegnalazioniCombobox POS="+mSpinner.getSelectedItemPosition()+"selected="+auxSel);
        // When there is nothing to preselect and the spinner sits on the blank entry, the method
        // stops here. The children are not rebuilt and no flag_chiusura message is posted.
        if (mSpinner.getSelectedItemPosition()<=0 && auxSel<=0) return;

        // setSelection can fire the listener, which then goes through handleSelectionChanged with
        // this position.
        mSpinner.setSelection(auxSel);

        //remove child fragments except the diagnostic ones
        List<Fragment> mychild = getChildFragmentManager().getFragments();
        if(mychild != null && mychild.size() >0){
            for(Fragment myfrag : mychild){
                if(myfrag != null && !(myfrag instanceof ReadingDiagnosticaFragment) && !(myfrag instanceof ReadingContentDiagnosticaFragment)){
                    getChildFragmentManager().beginTransaction()
                            .remove(myfrag)
                            .commit();
                }
            }
        }

        // Rebuilds the census children for the preselected segnalazione after the old
        // non-diagnostic ones are removed.
        if(selectedItem != null) checkCensimentoForSegnalazione(selectedItem);

        launchEventBusMessageFlagClose();
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL loadSegnalazioniCombobox " + selectedItem.flag_chiusura +System.currentTimeMillis());
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Both onDetach and onDestroy unregister, guarded, so whichever runs first removes the
        // subscription.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus delivers ReadingContentMessageEvent posts to this method by name. This fragment
     * also posts flag_chiusura messages of the same type.
     */
    public void onEvent(ReadingContentMessageEvent message) {
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT "+System.currentTimeMillis());
        //Check lettura id

        if (message.Lettura_id != 0 && message.Lettura_id != lettura.lettura_id) return;

        // Every branch below uses the view, child fragment manager or resources, so a detached
        // fragment ignores events.
        if (getActivity() ==null || getView() == null) return;

        if ("rilevazioni".equals(message.FieldName)) { //On reading change

            if (lettura != null && lettura.lettura_id == message.Lettura_id) {

                Integer mLettura = -1;
                // Ints.tryParse returns null for non-integer text. A non-numeric value therefore
                // leaves anomalyReading unchanged.
                if (message.ValueString != null && Ints.tryParse(message.ValueString) != null) {
                    mLettura = Ints.tryParse(message.ValueString);

                    // only checks that the previous reading is available
                    try{
                        // The parsed previous value is discarded; a null result or field only
                        // raises a logged NullPointerException, and the anomaly is computed
                        // anyway.
                        Ints.tryParse(lettura.Rilevazioni.get(0).lettura_precedente_ente).intValue();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        Log.d("LOG_READING_CONTENT","READING lettura_precedente_ente NULL");
                    }
                    anomalyReading = ReadingHelper.calculateAnomalyFlagFromReading(mLettura, lettura, lettura.Rilevazioni.get(0));
                }

                boolean hasValue = false;
                // Any non-empty string counts as a value here, even one that failed integer
                // parsing.
                if(message.ValueString != null && message.ValueString.length() > 0){
                    hasValue = true;
                }

                if(letturaHasValue != hasValue){
                    letturaHasValue = hasValue;
                }

                // Reloading re-filters by the new anomaly and SI/NO flags and keeps the current
                // code if it is still listed.
                loadSegnalazioniCombobox(getView(),true);

            }
        } else if ("acc".equals(message.FieldName)) {

            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");

            List<Fragment> mychild = getChildFragmentManager().getFragments();
            if(mychild != null && mychild.size() >0){
                for(Fragment myfrag : mychild){
                    if(myfrag != null && !(myfrag instanceof ReadingDiagnosticaFragment) && !(myfrag instanceof ReadingContentDiagnosticaFragment)){
                        getChildFragmentManager().beginTransaction()
                                .remove(myfrag)
                                .commit();
                    }
                }
            }


            // An acc change does not reload the list; it only rebuilds the census children for the
            // current selection, whose ANL lookup reads the accessibility fields.
            if(selectedItem != null) checkCensimentoForSegnalazione(selectedItem);

        } else if ("acc_nuova".equals(message.FieldName)) {

            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");


            List<Fragment> mychild = getChildFragmentManager().getFragments();
            if(mychild != null && mychild.size() >0){
                for(Fragment myfrag : mychild){
                    if(myfrag != null && !(myfrag instanceof ReadingDiagnosticaFragment) && !(myfrag instanceof ReadingContentDiagnosticaFragment)){
                        getChildFragmentManager().beginTransaction()
                                .remove(myfrag)
                                .commit();
                    }
                }
            }

            // The contract is looked up only to decide whether the photo warning applies.
            Appalto appalt = CommonsDAO.getAppaltoById(lettura.appalto_id);
            // warn if accessibility has changed and the contract requires a photo for it
            if(lettura.acc_nuova != null && !lettura.acc_nuova.equals("") && !lettura.acc_nuova.equals(lettura.acc) && appalt != null && appalt.obbligo_foto_cambio_acc > 0){
                UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_warning_accessibility_change));
            }

            //new accessibility
            lettura.acc_nuova = message.ValueString;

            loadSegnalazioniCombobox(getView(), true);

        } else if (message.FieldName != null && message.FieldName.contains("sotto_segn") && message.Lettura_id == lettura.lettura_id) {

            List<Fragment> mychild = getChildFragmentManager().getFragments();
            if(mychild != null && mychild.size() >0){
                for(Fragment myfrag : mychild){
                    // Only the sub-segnalazione children are removed, so the segnalazione's own
                    // census fields stay in place.
                    if(myfrag != null && myfrag.getTag().equals(CHILD_CHILD_FRAGMENT_TAG)){
                        getChildFragmentManager().beginTransaction()
                                .remove(myfrag)
                                .commit();
                    }
                }
            }

            // The sub-segnalazione is looked up by the message id; nothing is added when it is not
            // found.
            SottoSegnalazione ss = ReadingsDAO.getSottoSegnalazioneFor(message.id);

            if(ss != null) checkCensimentoForSottoSegnalazione(ss);

        }
    }

    private void handleSelectionChanged(int position) {
        String newValue = null;
        Log.d("LOG_READING_CONTENT", "READING SELECTION SIGNAL POS: " + position);
        // Position 0, the blank entry, and -1, nothing selected, both clear the selection.
        if (position > 0) {
            selectedItem = segnalazioniItems.get(position - 1);
        } else {
            selectedItem = null;
        }
        UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP", "LETTURE_DETTAGLIO: " + lettura.lettura_id + " SEGNALAZIONE " + (selectedItem != null ? selectedItem.codice : "nessuna"));


        // Only a new position removes the non-diagnostic children and rebuilds the census fields.
        // Reselecting the same position just rewrites the field. commitAllowingStateLoss lets the
        // removal run even after the state has been saved.
        if(position != selectedPosition){
            selectedPosition = position;
            //save new value
            newValue = (selectedItem != null ? selectedItem.codice : null);
            // Clearing the selection writes null into the lettura field.
            JavaHelper.set(lettura, config.FieldName, newValue);

            //remove child fragments except the diagnostic ones
            List<Fragment> mychild = getChildFragmentManager().getFragments();
            if(mychild != null && mychild.size() >0){
                for(Fragment myfrag : mychild){
                    if(myfrag != null && !(myfrag instanceof ReadingDiagnosticaFragment) && !(myfrag instanceof ReadingContentDiagnosticaFragment)){
                        getChildFragmentManager().beginTransaction()
                                .remove(myfrag)
                                .commitAllowingStateLoss();
                    }
                }
            }

            if(selectedItem != null) {
                checkCensimentoForSegnalazione(selectedItem);
            }
        }else {
            newValue = (selectedItem != null ? selectedItem.codice : null);
            JavaHelper.set(lettura, config.FieldName, newValue);
        }

        //Send message to parent
        launchEventBusMessageFlagClose();
    }

    /**
     * Nothing is posted for an inactive lettura. Otherwise the value is the selected item's
     * flag_chiusura as text, or "0" when nothing is selected.
     */
    private void launchEventBusMessageFlagClose(){

        if (isLetturaActive()) {
            ReadingContentMessageEvent newItem = new ReadingContentMessageEvent();
            newItem.Lettura_id = lettura.lettura_id;
            newItem.FieldName = "flag_chiusura";
            if (selectedItem != null) {
                newItem.ValueString = "" + selectedItem.flag_chiusura;
            } else {
                newItem.ValueString = "0";
            }
            EventBus.getDefault().post(newItem);
        }
    }

    /**
     * Builds one census config per flagged field in a fixed order: civic fields, matricola, cifre,
     * nota, cartolina, indirizzo, localita, locazione, ubicazione, then the sub-segnalazione. A
     * flag counts when it is above 0, except cartolina, which must equal 2.
     */
    private void checkCensimentoForSegnalazione(Segnalazione segnalazione){
        ArrayList<ReadingConfigViewCensimento> censimentoConfigs = new ArrayList<ReadingConfigViewCensimento>();


        if (segnalazione.flag_civico > 0) {
            //campi civici
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("civico_nuovo", true, "civico");
            censimentoConfigs.add(mCC);

            mCC = new ReadingConfigViewCensimento("barrato_nuovo", false, "barrato");
            censimentoConfigs.add(mCC);

            mCC = new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo");
            censimentoConfigs.add(mCC);

            mCC = new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova");
            censimentoConfigs.add(mCC);

            mCC = new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_matricola > 0) {
            //campo matricola
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("matricola_nuova", true, "matricola");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_cifre > 0) {
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("cifre_nuove", true, "cifre");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_nota > 0) {
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("nota", true, "");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_cartolina == 2) {
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("num_cartolina", true, "");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_indirizzo > 0) {
            //campi indirizzo
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("indirizzo_nuovo", true, "indirizzo");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_localita > 0) {
            //campi localita
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("localita_nuova", true, "localita");
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_locazione > 0) {
            //campo locazione
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("locazione_nuova", true, "locazione");
            // Locazione is the only field given an explicit label, taken from resources.
            mCC.Label = getString(R.string.lettura_locazione_nuova);
            censimentoConfigs.add(mCC);
        }
        if (segnalazione.flag_ubicazione > 0) {
            //campo ubicazione
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("ubicazione_nuova", true, "ubicazione");
            censimentoConfigs.add(mCC);
        }


        String mLettAcc = "";

        // no reading value and accessible meter: look up the ANL sub-segnalazioni
        if(( !letturaHasValue && lettura.acc_nuova != null && lettura.acc_nuova.equals("A") )
                || (!letturaHasValue && (lettura.acc_nuova == null || lettura.acc_nuova.isEmpty()) && (lettura.acc != null && lettura.acc.equals("A")) )){
            mLettAcc = "ANL";
            Log.d("LOG_CENSIMENTO", "SEGNALAZIONE ANL ");
        }

        // search sub-segnalazioni by ANL or, failing that, by segnalazione code
        List<SottoSegnalazione> mSegnalazioniAnl = ReadingDataCache.getSegnalazioniAnlForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, mLettAcc, lettura.fornitura);

        // When the first lookup finds nothing, the segnalazione's own code is tried. Whichever key
        // was used last becomes the sub field's FieldCode.
        if (mSegnalazioniAnl.isEmpty()) {
            mLettAcc = segnalazione.codice;
            mSegnalazioniAnl = ReadingDataCache.getSegnalazioniAnlForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, mLettAcc, lettura.fornitura);
            Log.d("LOG_CENSIMENTO", "NO SEGNALAZIONI ANL, CARICANDO CODICE: " + mLettAcc);
        }


        if (mSegnalazioniAnl.size() > 0) {
            //campo sotto segnalazione
            String fieldNameSubSegn = "";

            // segn1, segn2 and segn3 map to their sotto_segn counterparts; any other FieldName
            // leaves the sub field name empty.
            if (config.FieldName.equals("segn1")) {
                fieldNameSubSegn = "sotto_segn1";
            }
            if (config.FieldName.equals("segn2")) {
                fieldNameSubSegn = "sotto_segn2";
            }
            if (config.FieldName.equals("segn3")) {
                fieldNameSubSegn = "sotto_segn3";
            }
            Log.d("SEGNALAZIONE_SUB", "sotto segnalazione FIELD " +fieldNameSubSegn + "selectedString " + lettura.acc_nuova);
            // The sub-segnalazione flag passed to the constructor is true only when
            // flag_sottosegnalazione_opzionale is 0.
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento(fieldNameSubSegn, segnalazione.flag_sottosegnalazione_opzionale == 0, "");
            mCC.FieldCode = mLettAcc;
            censimentoConfigs.add(mCC);
        }


        if (censimentoConfigs.size() > 0) {

            //remove old
            List<Fragment> mychild = getChildFragmentManager().getFragments();
            if(mychild != null && mychild.size() >0){
                for(Fragment myfrag : mychild){
                    // Only children tagged for the segnalazione are removed here; diagnostic and
                    // sub-segnalazione children stay.
                    if(myfrag != null && myfrag.getTag().equals(CHILD_FRAGMENT_TAG)){
                        getChildFragmentManager().beginTransaction()
                                .remove(myfrag)
                                .commit();
                    }
                }
            }

            // When lettura.stato is not "LET", firstCompleted never changes and every row gets
            // IsFocusRequested true. With "LET", none does.
            boolean firstCompleted = true;
            //Add with allowing state loss
            for (ReadingConfigViewCensimento mRow : censimentoConfigs) {
                mRow.IsIndented = true;
                mRow.IsFocusRequested = firstCompleted;
                if(lettura.stato.equals("LET")) {
                    firstCompleted = false;
                    mRow.IsFocusRequested = firstCompleted;
                }
                // Every row is added to the same container in list order, so the census fields
                // appear in the order they were built.
                ReadingContentCensimentoFragment newFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, mRow);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.contentReadSegnalazioneContainer, newFrag, CHILD_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * A sub-segnalazione adds only a nota field, and only when its flag_nota is above 0. Nothing
     * is removed when no field is needed.
     */
    private void checkCensimentoForSottoSegnalazione(SottoSegnalazione sottoSegnalazione){
        ArrayList<ReadingConfigViewCensimento> censimentoConfigs = new ArrayList<ReadingConfigViewCensimento>();

        if (sottoSegnalazione.flag_nota > 0) {
            ReadingConfigViewCensimento mCC = new ReadingConfigViewCensimento("nota", true, "");
            censimentoConfigs.add(mCC);
        }

        if (censimentoConfigs.size() > 0) {

            //remove old
            List<Fragment> mychild = getChildFragmentManager().getFragments();
            if(mychild != null && mychild.size() >0){
                for(Fragment myfrag : mychild){
                    // The sub tag keeps this removal from touching the segnalazione's own census
                    // children.
                    if(myfrag != null && myfrag.getTag().equals(CHILD_CHILD_FRAGMENT_TAG)){
                        getChildFragmentManager().beginTransaction()
                                .remove(myfrag)
                                .commit();
                    }
                }
            }

            boolean firstCompleted = true;
            //Add with allowing state loss
            for (ReadingConfigViewCensimento mRow : censimentoConfigs) {
                mRow.IsIndented = true;
                mRow.IsFocusRequested = firstCompleted;
                if(lettura.stato.equals("LET")) {
                    firstCompleted = false;
                    mRow.IsFocusRequested = firstCompleted;
                }

                ReadingContentCensimentoFragment newFrag = ReadingContentCensimentoFragment.newInstance(letturaIdx, mRow);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.contentReadSegnalazioneContainer, newFrag, CHILD_CHILD_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean validateData() {
        // A required config with no selection fails validation before any child is checked.
        if (config.IsRequired && selectedItem == null) {
            UIHelper.showWarningAlert(getActivity(), getString(R.string.reading_error_anomaly_null_segn));
            return false;
        }

        //Validate child fragments
        List<Fragment> mychild = getChildFragmentManager().getFragments();
        if(mychild != null && mychild.size() >0){
            for(Fragment myfrag : mychild){
                // Children extending ReadingBaseFragment are validated in order, and the first
                // failure stops the check.
                if(myfrag != null && myfrag instanceof ReadingBaseFragment){
                    ReadingBaseFragment mBase = (ReadingBaseFragment) myfrag;
                    if (!mBase.validateData()){
                        return false;
                    }
                }
            }
        }


        return true;
    }

    @Override
    public void saveCurrentFragment() {
        // If the listener never set selectedItem, the spinner position is read back here using the
        // same offset of one.
        if (selectedItem == null && mSpinner != null && mSpinner.getSelectedItemPosition() > 0) {
            selectedItem = segnalazioniItems.get(mSpinner.getSelectedItemPosition() - 1);
        }

        //Save current
        String selString = null;
        if (selectedItem != null) {
            selString = selectedItem.codice;
        }

        // The code, or null when nothing is selected, is written before each ReadingBaseFragment
        // child saves its own fields.
        JavaHelper.set(lettura, config.FieldName, selString );


        //Save childs
        List<Fragment> mychild = getChildFragmentManager().getFragments();
        if(mychild != null && mychild.size() >0){
            for(Fragment myfrag : mychild){
                if(myfrag != null && myfrag instanceof ReadingBaseFragment){
                    ((ReadingBaseFragment) myfrag).saveCurrentFragment();
                }
            }
        }
    }

    @Override
    public boolean hasModifiedData() {
        // Any selection counts as modified, even one preselected from the stored value.
        return selectedItem != null;
    }
}
