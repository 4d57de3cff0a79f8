/*
 * Lets the user pick a segnalazione for the current reading from a spinner, writes its codice into
 * the reading field named by config.FieldName, and adds CensimentoFragment children for the extra
 * fields that segnalazione asks for. loadSegnalazioniCombobox rebuilds the list from
 * SpinnerDataSource. It filters the list by accessibility (acc_nuova, else acc), by whether a
 * meter value exists, and by a consumption flag from ReadingHelper.computeFlag. EventBus
 * ReadingEvents for the same lettura refresh the list or the child fields, and each selection
 * posts a flag_chiusura event. The broad clean-ups remove every child fragment except
 * ReadingDiagnosticsFragment and DiagnosticFragment before new fields are added.
 */
package app.reading.content;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;
import app.core.StringUtils;

import app.reading.ReadingHelper;
import app.reading.SpinnerDataSource;

import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;

import de.greenrobot.event.EventBus;

import events.ReadingEvent;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

import com.google.common.primitives.Ints;

public class ReadingSegnalazioneFragment extends ReadingBaseFragment implements
        AdapterView.OnItemSelectedListener {

    /**
     * True when the reading already has a meter value. It switches the list query to esitata 1 and
     * head 0, and it turns off the ANL sub-signal lookup in buildSegnalazioneFields.
     */
    private boolean readOnly;
    private Spinner segnalazioneSpinner;
    /**
     * Spinner position p maps to segnalazioni.get(p-1), because position 0 is the blank entry
     * added in loadSegnalazioniCombobox.
     */
    private List<Segnalazione> segnalazioni;
    private View rootView;
    /**
     * Also filled from the stored field value when the list loads. A non-null value is what
     * hasUnsavedChanges reports.
     */
    private Segnalazione selectedSegnalazione;
    /**
     * Last spinner position handled by selectSegnalazione. When the same position comes in again,
     * the child fields are not rebuilt.
     */
    private int selectedIndex;

    private ReadingConfigViewSegnalazioni config;

    /**
     * Cleared by onReadingSelected once a view exists, so onCreateView does not rebuild the combo a second
     * time.
     */
    private boolean needsViewInit = true;

    /**
     * Flag from ReadingHelper.computeFlag. While it is non-null, list entries whose non-empty
     * flag_consumo lacks it are dropped.
     */
    private String consumoFilter = null;

    ///////////////////////////////////////////////////////////////////////////////
    // CALLBACKS
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!=null) {
            this.config = (ReadingConfigViewSegnalazioni) getArguments().getSerializable("p_config");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView=inflater.inflate(R.layout.fragment_reading_content_segnalazione, container, false);
        // Each new view starts with no selection and index 0. Any later callback for a positive
        // position then counts as a change and builds the fields.
        selectedSegnalazione=null;
        selectedIndex=0;

        // initSegnalazioniView also recomputes readOnly and consumoFilter and registers with
        // EventBus. When it is skipped, those keep the values from the earlier load.
        if (needsViewInit)
            initSegnalazioniView(rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering from both onDetach and onDestroy is guarded by isRegistered, so calling both does not
        // fail.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // EVENT BINDING
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean hasUnsavedChanges() {
        // A segnalazione restored from the stored field value also counts, so this is true
        // whenever one is shown.
        return selectedSegnalazione !=null;
    }

    @Override
    public void onReadingSelected() {
        super.onReadingSelected();

        //devo forzare la reinizializzazione solo alla prima visualizzazione
        needsViewInit=(rootView==null);

        // cleaning-up old fragments
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Every child except the diagnostics fragments is removed before the list reload below,
        // which may add new field fragments.
        if (fragments!=null && fragments.size()>0)
            for (Fragment frag : fragments)
                if ((frag!=null) &&
                        (!(frag instanceof ReadingDiagnosticsFragment)) &&
                        (!(frag instanceof DiagnosticFragment)))
                    getChildFragmentManager().beginTransaction().remove(frag).commit();

        // rootView may still be null here. In that case loadSegnalazioniCombobox only refreshes
        // segnalazioni and returns before it touches the spinner or the selection.
        loadSegnalazioniCombobox(rootView,true);

        // event bus initialization
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        Log.d("LOG_READING_CONTENT", "SIGNAL loadFragment INIT ");
    }

    @Override
    public void onReadingCleared() {
        // If nothing came through the listener, the spinner's current position is read directly.
        // Position 0 means no segnalazione, and position p means segnalazioni.get(p-1).
        if (selectedSegnalazione ==null && segnalazioneSpinner!=null) {
            if (segnalazioneSpinner.getSelectedItemPosition()>0)
                selectedSegnalazione=segnalazioni.get(segnalazioneSpinner.getSelectedItemPosition()-1);
        }

        // Writes the codice, or null without a selection, into the reading field named by
        // config.FieldName. Each child ReadingBaseFragment is then asked to store its own values.
        String c=(selectedSegnalazione!=null)? selectedSegnalazione.codice:null;
        StringUtils.setFieldValue(currentReading, config.FieldName, c);

        // call other readingfragments to cleanup status
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments!=null && fragments.size()>0)
            for (Fragment frag : fragments)
                if ((frag!=null) && (frag instanceof ReadingBaseFragment))
                    ((ReadingBaseFragment) frag).onReadingCleared();
    }

    @Override
    public boolean isNavigable() {

        // A required segnalazione must be chosen first. After that every child ReadingBaseFragment
        // must agree, and the first refusal ends the check.
        if (config.IsRequired && selectedSegnalazione ==null) {
            DialogUtils.showMessage(getActivity(), getString(R.string.reading_error_anomaly_null_segn));
            return false;
        }


        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // call other readingfragments
        if (fragments != null && fragments.size() > 0)
            for (Fragment frag : fragments)
                if ((frag != null) && (frag instanceof ReadingBaseFragment))
                    if (!((ReadingBaseFragment) frag).isNavigable())
                        return false;

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // EVENT BUS
    ///////////////////////////////////////////////////////////////////////////////
    public void onEvent(ReadingEvent e) {
        // While registered, this also receives the flag_chiusura events the fragment posts itself.
        // Their key matches none of the branches below, so they change nothing.
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT " + System.currentTimeMillis());

        // check event validity
        if ((e.letturaId != 0) && (e.letturaId != currentReading.lettura_id))
            return;

        // Events with letturaId 0 pass the filter above. Without an activity or a view there is no
        // spinner to refresh, so the event is dropped.
        if (getActivity() == null || getView() == null)
            return;

        // rilevazioni means a new meter value. Unlike the outer filter, this branch also drops
        // letturaId 0 unless the reading's own id is 0.
        if ("rilevazioni".equals(e.key)) { // rilevazioni related events

            if (currentReading != null) {
                if (currentReading.lettura_id == e.letturaId) {
                    // updating readonly status + update combo if needed
                    String key = e.key;
                    String value = e.value;

                    if ("rilevazioni".equals(key)) {

                        if (value != null) {
                                // Ints.tryParse returns null for non-integer text such as "12.5".
                                // consumoFilter then keeps its previous value, though readOnly
                                // below is still updated.
                                Integer meterValue = Ints.tryParse(value);

                                if (meterValue != null) {
                                    meterValue = Ints.tryParse(value);
                                    try {
                                        int lastReading = Ints.tryParse(currentReading.Rilevazioni.get(0).lettura_precedente_ente);
                                    }
                                    catch (NullPointerException ex) {ex.printStackTrace();Log.d("LOG_READING_CONTENT", "READING lettura_precedente_ente NULL");}

                                    double consumption = meterValue;
                                    // The integer meter value itself is passed to computeFlag as
                                    // the consumption.
                                    consumoFilter = ReadingHelper.computeFlag(consumption, currentReading, currentReading.Rilevazioni.get(0));
                                }
                        }

                        // Any non-empty value makes the reading read-only, which switches the list
                        // query to esitata 1. An empty or null value switches it back.
                        boolean mode = value!=null && value.length()>0;

                        if (readOnly!= mode) {
                            readOnly = mode;
                        }

                        // The list is reloaded even when neither the filter nor readOnly changed.
                        loadSegnalazioniCombobox(getView(),true);
                    }
                }
            }
        }
        else if ("acc".equals(e.key)) {

            // acc keeps the current selection and only rebuilds its field fragments.
            // buildSegnalazioneFields reads acc_nuova and acc to decide on the ANL sub-signal
            // lookup.
            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");

            // remove other child fragments
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments!=null && fragments.size()>0) {
                for (Fragment frag : fragments) {
                    if (frag == null)
                        continue;

                    if ((frag instanceof ReadingDiagnosticsFragment)||(frag instanceof DiagnosticFragment))
                        continue;

                    getChildFragmentManager().beginTransaction().remove(frag).commit();
                }
            }

            if (selectedSegnalazione!=null)
                buildSegnalazioneFields(selectedSegnalazione);

        }
        else if ("acc_nuova".equals(e.key)) {

            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");

            // remove other child fragments
            List<Fragment> fragments2 = getChildFragmentManager().getFragments();
            if (fragments2!=null && fragments2.size()>0) {
                for (Fragment frag : fragments2) {
                    if (frag == null)
                        continue;

                    if ((frag instanceof ReadingDiagnosticsFragment)||(frag instanceof DiagnosticFragment))
                        continue;

                    getChildFragmentManager().beginTransaction().remove(frag).commit();
                }
            }

            // check for photo
            Appalto appaltoRef = CommonsDAO.getAppaltoById(currentReading.appalto_id);

            // This check uses the acc_nuova stored before the event value is applied below. The
            // warning appears only when that stored value is non-empty and differs from acc, and
            // the contract's obbligo_foto_cambio_acc is positive.
            if ((currentReading.acc_nuova!=null && !currentReading.acc_nuova.equals(""))&&
                    (!currentReading.acc_nuova.equals(currentReading.acc))) {
                if (appaltoRef != null && appaltoRef.obbligo_foto_cambio_acc > 0) {
                    String msg = getString(R.string.reading_warning_accessibility_change);

                    DialogUtils.showMessage(getActivity(), msg);
                }
            }

            // Stored before the reload, because loadSegnalazioniCombobox prefers a non-empty
            // acc_nuova over acc when filtering.
            currentReading.acc_nuova=e.value;

            // reload segnalazioni
            loadSegnalazioniCombobox(getView(),true);

        } else if (e.key != null) { // altri campi della lettura

            // Any key containing sotto_segn matches, such as sotto_segn1 to sotto_segn3. The
            // sottoSegnFrag children are replaced by the fields of the SottoSegnalazione returned
            // for e.refId, and nothing is added when none is found.
            if (e.key.contains("sotto_segn") && e.letturaId == currentReading.lettura_id) {
                List<Fragment> fragments = getChildFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0)
                    for (Fragment frag : fragments)
                        if (frag != null && frag.getTag().equals("sottoSegnFrag"))
                            getChildFragmentManager().beginTransaction().remove(frag).commit();

                SottoSegnalazione sottoSegnalazione = ReadingsDAO.getSottoSegnalazioneFor(e.refId);
                if (sottoSegnalazione != null) {
                    buildSottoSegnalazioneFields(sottoSegnalazione);
                }


            }

        }


    }

    ///////////////////////////////////////////////////////////////////////////////
    // DROPDOWN LOGIC
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
        Log.d("LOG_READING_CONTENT", "READING SELECTION SIGNAL ON ITEM SELECTED: " + pos);

        // The event is ignored only when both the spinner and the callback report a negative
        // position. Otherwise selectSegnalazione handles pos.
        if(segnalazioneSpinner.getSelectedItemPosition()<0 && pos<0 )
            return;

        selectSegnalazione(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Handled like the blank entry: -1 clears the selection, and since -1 differs from any
        // handled position, it also clears the stored field.
        selectSegnalazione(-1);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // CLASS LOGIC
    ///////////////////////////////////////////////////////////////////////////////
    private void buildSegnalazioneFields(Segnalazione segnalazione) {


        // Each positive flag adds its field configs in a fixed order, and the child fragments are
        // added in that same order. For example, flag_civico alone yields five configs, from
        // civico_nuovo to interno_nuovo.
        final ArrayList<ReadingConfigViewCensimento> fields = new ArrayList<>();

        // campi
        if (segnalazione.flag_civico>0) {
	        fields.add(new ReadingConfigViewCensimento("civico_nuovo", true, "civico"));
            fields.add(new ReadingConfigViewCensimento("barrato_nuovo", false, "barrato"));

            fields.add(new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo"));
            fields.add(new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova"));
            fields.add(new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo"));
        }

        if (segnalazione.flag_matricola>0)
	        fields.add(new ReadingConfigViewCensimento("matricola_nuova", true, "matricola"));

        if (segnalazione.flag_cifre>0)
	        fields.add(new ReadingConfigViewCensimento("cifre_nuove", true, "cifre"));

        if (segnalazione.flag_nota>0)
	        fields.add(new ReadingConfigViewCensimento("nota", true, ""));

        // Only the value 2 adds num_cartolina. A value of 1, or any other value, adds nothing.
        if (segnalazione.flag_cartolina==2)
	        fields.add(new ReadingConfigViewCensimento("num_cartolina", true, ""));

        if (segnalazione.flag_indirizzo>0)
	        fields.add(new ReadingConfigViewCensimento("indirizzo_nuovo", true, "indirizzo"));

        if (segnalazione.flag_localita>0)
	        fields.add(new ReadingConfigViewCensimento("localita_nuova", true, "localita"));

        if (segnalazione.flag_locazione>0) {
            ReadingConfigViewCensimento conf = new ReadingConfigViewCensimento("locazione_nuova", true, "locazione");
            // locazione is the only field that gets a label from resources here.
            conf.Label = getString(R.string.lettura_locazione_nuova);
            fields.add(conf);
        }

        if (segnalazione.flag_ubicazione>0)
	        fields.add(new ReadingConfigViewCensimento("ubicazione_nuova", true, "ubicazione"));

        // selection source stringa
        String codice_segnalazione = "";

        //metto il controllo prima sull'accessibilità
        if (!readOnly && ((currentReading.acc_nuova != null && currentReading.acc_nuova.equals("A"))||
                ((currentReading.acc_nuova==null || currentReading.acc_nuova.isEmpty()) &&
                currentReading.acc!=null && currentReading.acc.equals("A")))
                ) {
            // ANL is tried only for an editable reading whose accessibility is A, read from
            // acc_nuova when set and otherwise from acc. For example, acc_nuova empty with acc "A"
            // gives ANL, while acc_nuova "N" with acc "A" leaves the code empty.
            Log.d("LOG_CENSIMENTO", "SEGNALAZIONE ANL " );

            codice_segnalazione = "ANL";
        }

        List<SottoSegnalazione> subSignalings =
                SpinnerDataSource.getSegnalazioniAnl
                        (
                                currentReading.ente_id,
                                AppState.Dispositivo.sede_id,
                                codice_segnalazione,
                                currentReading.fornitura
                        );

        // When the first lookup finds nothing, the segnalazione's own codice is tried. That code
        // then becomes the FieldCode of the sub-signal field.
        if (subSignalings.isEmpty()) {

            codice_segnalazione= segnalazione.codice;

            subSignalings =
                    SpinnerDataSource.getSegnalazioniAnl
                            (
                                    currentReading.ente_id,
                                    AppState.Dispositivo.sede_id,
                                    codice_segnalazione,
                                    currentReading.fornitura
                            );

            Log.d("LOG_CENSIMENTO", "NO SEGNALAZIONI ANL, CARICANDO CODICE: "+codice_segnalazione);

        }



        if (subSignalings.size() > 0) {
            // The sub-signal field name follows config.FieldName, so segn2 gives sotto_segn2. Any
            // other name leaves it as an empty string.
            String field="";
            if (config.FieldName.equals("segn1"))
                field="sotto_segn1";

            if (config.FieldName.equals("segn2"))
                field="sotto_segn2";

            if (config.FieldName.equals("segn3"))
                field="sotto_segn3";

            Log.d("SEGNALAZIONE_SUB", "sotto segnalazione FIELD " + field+ "selectedString " + currentReading.acc_nuova);
                // The sub-signal field is required unless flag_sottosegnalazione_opzionale is
                // non-zero.
                fields.add(new ReadingConfigViewCensimento(field, segnalazione.flag_sottosegnalazione_opzionale == 0, ""));

            // The sub-signal config is the last entry added, so the code from the lookup that
            // found entries is attached to it.
            fields.get(fields.size() - 1).FieldCode = codice_segnalazione;
        }


        // INITIALIZATION
        if (fields.size()>0) {
            // remove previous segnalazione fields
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            // Only children tagged segnfragch are removed here. Each caller clears the other
            // non-diagnostic children beforehand.
            if (fragments!=null && fragments.size()>0)
                for (Fragment frag : fragments)
                    if ((frag!=null) && frag.getTag().equals("segnfragch"))
                        getChildFragmentManager().beginTransaction().remove(frag).commit();

            // expand & collapse initialization
            boolean expanded = true;
            for (ReadingConfigViewCensimento field : fields) {
                ReadingConfigViewCensimento conf = field;
                conf.IsIndented = true;
                // expanded changes only in the LET case below, so every field requests focus
                // unless the reading's stato is LET.
                conf.IsFocusRequested = expanded;

                // already read: every field stays collapsed
                if (currentReading.stato.equals("LET")) {
                    conf.IsFocusRequested = expanded = false;
                }

                CensimentoFragment fragment = CensimentoFragment.newInstance(readingIndex, conf);

                // commitAllowingStateLoss lets the add go through even after the host has saved
                // its state, where commit would throw. The added fragment may then be missing
                // after a state restore.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.contentReadSegnalazioneContainer, fragment, "segnfragch")
                        .commitAllowingStateLoss();
            }
        }
    }

    private void buildSottoSegnalazioneFields(SottoSegnalazione segnalazione) {


        // Follows the same steps as buildSegnalazioneFields for a sub-signal. Only flag_nota adds
        // a field, so a sub-signal without a note adds no children.
        final ArrayList<ReadingConfigViewCensimento> fields = new ArrayList<>();

        // campi
        if (segnalazione.flag_nota>0)
            fields.add(new ReadingConfigViewCensimento("nota", true, ""));


        // INITIALIZATION
        if (fields.size()>0) {
            // remove previous sotto segnalazione fields
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments!=null && fragments.size()>0)
                for (Fragment frag : fragments)
                    if ((frag!=null) && frag.getTag().equals("sottoSegnFrag"))
                        getChildFragmentManager().beginTransaction().remove(frag).commit();

            // expand & collapse initialization
            boolean expanded = true;
            for (ReadingConfigViewCensimento field : fields) {
                ReadingConfigViewCensimento conf = field;
                conf.IsIndented = true;
                conf.IsFocusRequested = expanded;

                if (currentReading.stato.equals("LET")) {
                    conf.IsFocusRequested = expanded = false;
                }

                CensimentoFragment fragment = CensimentoFragment.newInstance(readingIndex, conf);

                // Tagged sottoSegnFrag so that the sotto_segn event and this method remove exactly
                // these children.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.contentReadSegnalazioneContainer, fragment, "sottoSegnFrag")
                        .commitAllowingStateLoss();
            }
        }
    }


    // selection loading
    private void selectSegnalazione(int pos) {

        Log.d("LOG_READING_CONTENT", "READING SELECTION SIGNAL POS: " + pos);

        // Position 0 and negative positions clear the selection. Position p selects
        // segnalazioni.get(p-1).
        if (pos>0) {
            selectedSegnalazione =segnalazioni.get(pos-1);
        } else {
            selectedSegnalazione=null;
        }

        AppUtils.logStep(getHostActivity(),"GEA_STEP", "LETTURE_DETTAGLIO: " + currentReading.lettura_id +" SEGNALAZIONE " + ((selectedSegnalazione!=null)? selectedSegnalazione.codice : "nessuna"));

        // A new position writes the codice and rebuilds the children. The same position only
        // rewrites the field value; for example, reselecting position 3 keeps the current field
        // fragments.
        if (pos!=selectedIndex) {
            selectedIndex = pos;

            String c=(selectedSegnalazione!=null)? selectedSegnalazione.codice:null;
            StringUtils.setFieldValue(currentReading, config.FieldName, c);

            // cleaning-up old fragments
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments!=null && fragments.size()>0)
                for (Fragment frag : fragments)
                    if ((frag!=null) &&
                            (!(frag instanceof ReadingDiagnosticsFragment)) &&
                            (!(frag instanceof DiagnosticFragment)))
                        getChildFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();

            // no segnalazione
            if (selectedSegnalazione !=null) {

                buildSegnalazioneFields(selectedSegnalazione);

            }

        } else {
                String c=(selectedSegnalazione!=null)? selectedSegnalazione.codice:null;
                StringUtils.setFieldValue(currentReading, config.FieldName, c);

        }

        // event traversing
        updateChiusuraEvent();
    }

    /**
     * Binds the spinner, derives readOnly and consumoFilter from the first rilevazione, loads the
     * list, and registers for events only when a reading is set.
     */
    private void initSegnalazioniView(View viewRef) {

        Log.d("LOG_READING_CONTENT", "SEGNALAZIONI INIT VIEW");

        // simple null check
        if (viewRef==null)
            return;

        segnalazioneSpinner=viewRef.findViewById(R.id.contentReadSegnalazione);

        readOnly =
                ReadingHelper.hasRilevazioneValue(currentReading);

        // Requires at least one entry in Rilevazioni. The first entry's lettura is parsed as the
        // consumption passed to computeFlag.
        double consumption = StringUtils.parseDecimal(currentReading.Rilevazioni.get(0).lettura);
        // computing proper flags
        consumoFilter = ReadingHelper.computeFlag(consumption, currentReading, currentReading.Rilevazioni.get(0));


        loadSegnalazioniCombobox(viewRef, true);



        // Checked first because EventBus throws when the same subscriber registers twice.
        if (isCurrentReadingSet()) {
            Log.d("LOG_READING_CONTENT", "SIGNAL initView isLetturaActive ");
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        }


    }

    /**
     * Posts the selected segnalazione's flag_chiusura as text, or "0" without a selection, under
     * the current lettura_id so that listeners for that reading can react.
     */
    private void updateChiusuraEvent() {
        if (isCurrentReadingSet()) {
            ReadingEvent e=new ReadingEvent();
            e.letturaId=currentReading.lettura_id;
            e.key="flag_chiusura";
            if (selectedSegnalazione != null)
                e.value = "" + selectedSegnalazione.flag_chiusura;
            else
                e.value = "0";

            EventBus.getDefault().post(e);
        }
    }

    /**
     * Queries and filters the list, rebuilds the spinner adapter, and restores the selection from
     * the in-memory choice or the stored field value. The viewRef null check comes only after
     * segnalazioni is refreshed.
     */
    private void loadSegnalazioniCombobox(View viewRef, boolean selectDefault) {
        // filters to combobox
        int esitata = (readOnly) ? 1 : 0;
        // head is always the opposite of esitata. readOnly gives esitata 1 and head 0, and an
        // editable reading gives esitata 0 and head 1.
        int head = esitata ^ 1;
        int acc = 0;
        int any = -1;

        String selectedString = (currentReading.acc_nuova != null && (!currentReading.acc_nuova.isEmpty())) ?
                currentReading.acc_nuova :
                currentReading.acc;

        if (selectedString==null)
            selectedString="";

        // Exactly one of accA, accN and accP becomes 1 for accessibility A, N or P. Any other
        // value, including empty, leaves all three at 0.
        int accA = selectedString.equals("A") ? 1 : acc;
        int accN = selectedString.equals("N") ? 1 : acc;
        int accP = selectedString.equals("P") ? 1 : acc;

        // IsFVSelect takes precedence over IsNoFVSelect when both are set. With neither set, the
        // plain getSegnalazioni query is used.
        if(config.IsFVSelect) {
            segnalazioni =
                    SpinnerDataSource.hasOptionalReadingSegnalazioni
                            (
                            currentReading.ente_id,
                            AppState.Dispositivo.sede_id,
                            currentReading.fornitura,
                            esitata,
                            head,
                            any,
                            accA,
                            accN,
                            accP
                            );
        } else if (config.IsNoFVSelect) {
            segnalazioni =
                    SpinnerDataSource.hasNoOptionalReadingSegnalazioni
                            (
                                    currentReading.ente_id,
                                    AppState.Dispositivo.sede_id,
                                    currentReading.fornitura,
                                    esitata,
                                    head,
                                    any,
                                    accA,
                                    accN,
                                    accP
                            );

        } else{
            segnalazioni =
                    SpinnerDataSource.getSegnalazioni
                            (
                                    currentReading.ente_id,
                                    AppState.Dispositivo.sede_id,
                                    currentReading.fornitura,
                                    esitata,
                                    head,
                                    any,
                                    accA,
                                    accN,
                                    accP
                            );
        }


        // filtering if needed
        for (Segnalazione seg : new ArrayList<>(segnalazioni)) {
            // The loop walks a copy, so entries can be removed from segnalazioni during iteration.
            // An entry with an empty flag_consumo always stays. Otherwise it is dropped when
            // consumoFilter is set and missing from flag_consumo, unless stato_contatore is C and
            // flag_consumo contains C.
            if (seg.flag_consumo!=null && !seg.flag_consumo.isEmpty()) {

                if (consumoFilter != null && !seg.flag_consumo.contains(consumoFilter))
                    if (!(currentReading.stato_contatore!=null && currentReading.stato_contatore.equals("C") && seg.flag_consumo.contains("C")))
                    segnalazioni.remove(seg);

            }
        }

        // codice
        String current, label;

        // This description is used only by the log line below. The next block replaces it with a
        // code.
        current = (selectedSegnalazione!=null && selectedSegnalazione.descrizione!=null) ? selectedSegnalazione.descrizione : "null";
        Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT VALUE " + current);

        // code retrieval from local object or index
        try {
            // The codice of the in-memory selection wins. Otherwise the value stored in the
            // reading's config.FieldName field is used, and any failure while reading it leaves no
            // preselection.
            if (selectedSegnalazione!=null) {
                current = selectedSegnalazione.codice;
                if (selectedSegnalazione.codice == null) {
                    current = (String) StringUtils.getFieldValue(currentReading, config.FieldName);
                    Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT CODE LOADED FROM LETTURA " + current);
                }
            } else
            {
                current = (String) StringUtils.getFieldValue(currentReading, config.FieldName);
                Log.d("LOG_READING_CONTENT", "SEGNALAZIONI LOAD CURRENT CODE LOADED FROM LETTURA " + current);
            }
        } catch (Exception ex) {
            current = null;
            Log.w("LOG_READING_CONTENT", "Seng not found");
        }

        //
        // data initializacion
        //
        List<String> data = new ArrayList<>();
        // The blank first entry shifts every segnalazione one position down, which is why
        // positions are mapped with -1 elsewhere.
        data.add("");

        int selected = 0;

        // labels generation
        for (int i = 0; i < segnalazioni.size(); i++) {
            Segnalazione s = segnalazioni.get(i);
            label = s.codice + " - " + s.descrizione;

            data.add(label);

            // A null or empty code matches nothing and leaves selected at 0. If codes repeat, the
            // last match wins.
            if (current!=null && current.length() > 0 && current.equals(s.codice)) {
                selected = i + 1;
            }
        }

        // Without a view, the list is refreshed but selectedSegnalazione and the spinner stay
        // untouched.
        if (viewRef==null)
            return;

        // assigned obj
        if (selected > 0)
            selectedSegnalazione = segnalazioni.get(selected - 1);
        else selectedSegnalazione = null;

        // handling related spinner
        ArrayAdapter<Object> adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, data);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        //Setting the ArrayAdapter data on the Spinner
        segnalazioneSpinner.setAdapter(adapter);
        segnalazioneSpinner.setOnItemSelectedListener(this);

        Log.d("LOG_READING_CONTENT", "READING  SIGNAL loadSegnalazioniCombobox POS=" + segnalazioneSpinner.getSelectedItemPosition() +"selected="+selected);
        // Selection and child rebuilding run here only when the spinner reports a position above 0
        // or a stored code matched. Otherwise the spinner stays on the blank entry and no children
        // are rebuilt in this call.
        if (segnalazioneSpinner.getSelectedItemPosition() > 0 || selected>0)
        {
            segnalazioneSpinner.setSelection(selected);

            // cleaning-up old fragments
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments!=null && fragments.size()>0)
                for (Fragment frag : fragments)
                    if ((frag!=null) &&
                            (!(frag instanceof ReadingDiagnosticsFragment)) &&
                            (!(frag instanceof DiagnosticFragment)))
                        getChildFragmentManager().beginTransaction().remove(frag).commit();

            // form loading
            if (selectedSegnalazione !=null) {

                buildSegnalazioneFields(selectedSegnalazione);

            }

            // event traversing
            updateChiusuraEvent();

            Log.d("LOG_READING_CONTENT", "READING  SIGNAL loadSegnalazioniCombobox " + selectedSegnalazione.flag_chiusura + System.currentTimeMillis());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // INSTANCE
    ///////////////////////////////////////////////////////////////////////////////
    public static ReadingSegnalazioneFragment newInstance(int readingIndex, ReadingConfigViewSegnalazioni config) {
        // Packs the reading index and the serializable config into the arguments. onCreate reads
        // the config back from p_config.
        ReadingSegnalazioneFragment f = new ReadingSegnalazioneFragment();

        Bundle b = new Bundle();
        b.putInt("p_lettura_idx", readingIndex);
        b.putSerializable("p_config", config);
        f.setArguments(b);

        return f;
    }
}
