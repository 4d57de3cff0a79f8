/*
 * Shows one survey field of a reading as either a text box or a drop-down, chosen from field
 * properties looked up by the configured field name, and copies the user's input back into the
 * inherited lettura record. initView picks and fills the widget, loadSpinnerItems builds the
 * spinner list from one of four sources and wires the selection listener, saveCurrentFragment
 * writes the widget value into lettura, and validateData then checks what was written. Selections
 * can post ReadingContentMessageEvent on the EventBus; location fields subscribe to it and rebuild
 * their list when a new accessibility value arrives. A location choice may add a nested instance
 * of this fragment for a placement note, and save and validate recurse into such children.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadingContentCensimentoFragment extends ReadingBaseFragment {

    /**
     * Bundle key holding the serialized config, so onCreate can restore it when the fragment is
     * rebuilt from its arguments.
     */
    private static final String ARG_CONFIG = "p_config";
    /**
     * Tag used when the placement-note child is added under contentReadCensimentoContainer.
     */
    private static final String CHILD_FRAGMENT_TAG = "segnfragch";

    /**
     * Field configuration: the lettura field to edit (FieldName), its optional default source
     * (FieldNameDefault), the label and flags such as IsEmpty, IsRequired, IsIndented and
     * IsFocusRequested.
     */
    private ReadingConfigViewCensimento config;
    /**
     * Control type, data type, label, length limit and list sources for the field, looked up in
     * initView; config.Label overrides the label when non-empty.
     */
    private ReadingFieldProperties fieldProperties;
    private EditText mEditText;
    private Spinner mSpinner;
    /**
     * The one input widget shown, either mEditText or mSpinner; saveCurrentFragment and
     * validateData read it, and it stays null when the control or data type matches no branch in
     * initView.
     */
    private View activeView;
    /**
     * At most one of these four lists is filled by loadSpinnerItems, according to the field
     * properties; the selection listener and saveCurrentFragment pick their branch by testing
     * which is non-null, in the order catalogo, locazione, custom combo, sotto segnalazione.
     */
    private List<Catalogo> catalogoItems;
    private List<Locazione> locazioneItems;
    private List<ReadingComboItem> customComboItems;
    private List<SottoSegnalazione> sottoSegnalazioneItems;
    /**
     * Gate for posting selection events: it starts false, so the first active selection callback
     * normally only sets it to true and later selections are posted; a sotto segnalazione choice
     * or the acc_nuova check can set it sooner.
     */
    private boolean firstLoad = false;

    /**
     * Set by loadFragment: true when it ran before the view existed, false once the view was built
     * and no event was posted.
     */
    private boolean mHasToLoad = true;
    /**
     * Kept so loadFragment can tell whether the view exists and onEvent can rebuild it through
     * initView.
     */
    private View mRootView;

    /**
     * Stores the reading index and config in the arguments bundle and also assigns config
     * directly, so the field is usable even before onCreate runs.
     */
    public static ReadingContentCensimentoFragment newInstance(int i, ReadingConfigViewCensimento config) {
        ReadingContentCensimentoFragment fragment = new ReadingContentCensimentoFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", i);
        args.putSerializable(ARG_CONFIG, config);
        fragment.config = config;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores config from the arguments, which also covers a fragment recreated by the system
     * without passing through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewCensimento) getArguments().getSerializable(ARG_CONFIG);
            Log.d("LOG_CENSIMENTO", "CENSIMENTONEW INSTANCE CONFIG " + config.FieldCode);
        }
    }


    /**
     * initView reads lettura and config straight away, so both must be set before the view is
     * created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_content_censimento, container, false);
        initView(mRootView);
        return mRootView;
    }

    /**
     * For the acc_nuova field only, re-announces the selected accessibility as an event named acc
     * and returns before touching mHasToLoad. Every other case just records in mHasToLoad whether
     * the view had been built. The value sent is the selected item's displayed text, taken from
     * the adapter labels.
     */
    @Override
    public void loadFragment() {
        super.loadFragment();
        Log.d("LOG_CENSIMENTO", "CENSIMENTONEW LOAD FRAGMENTS CONFIG " + config.FieldCode);
        Log.d("LOG_CENSIMENTO", "CENSIMENTO  accessibilità"+ "LOAD FRAGM,ENTS  triggera evento ACC " + lettura.codice_utente);
        if (mRootView != null) {
            if (("acc_nuova").equals(config.FieldName)) {
                if (mSpinner != null && mSpinner.getSelectedItem() != null) {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO"+ " SELECTED ACC triggera " + lettura.codice_utente);
                    // Example: acc_nuova is "" → the selected text is posted, even when it is the
                    // prompt; acc_nuova is null and differs from the selection → no event, and
                    // mHasToLoad becomes false.
                    if (((lettura.acc_nuova != null && lettura.acc_nuova.isEmpty()) || mSpinner.getSelectedItem().toString().equals(lettura.acc_nuova))) {
                        Log.d("LOG_CENSIMENTO", "CENSIMENTO"+ "  accessibilità nuova che triggera evento ACC " + lettura.codice_utente);
                        ReadingContentMessageEvent event = new ReadingContentMessageEvent();
                        event.Lettura_id = lettura.lettura_id;
                        event.FieldName = "acc";
                        event.ValueString = mSpinner.getSelectedItem().toString();
                        EventBus.getDefault().post(event);
                        return;
                    }
                }
            }
            mHasToLoad = false;
        } else {
            mHasToLoad = true;
        }

    }


    /**
     * Hides every input widget, shows the one matching the control and data type, fills it from
     * lettura through a fallback chain, and for spinners hands off to loadSpinnerItems. onEvent
     * runs it again on the same root view, so each step has to cope with a second pass. Any
     * exception is logged and shown as a toast by logException instead of propagating.
     */
    private void initView(View rootView) {

        Log.d("LOG_XML", "CENSIMENTO INIT VIEW for reading id" + lettura.lettura_id);
        try {

            // The indenter is visible only for fields configured as indented, such as the
            // placement note added by a location choice.
            View indenter = rootView.findViewById(R.id.contentReadCensimentoIndenter);
            indenter.setVisibility(config.IsIndented ? View.VISIBLE : View.GONE);

            // A non-empty config.Label replaces the property label, which also changes the
            // thumbnail name and the spinner prompt below.
            fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);

            if (config.Label != null && config.Label.length() > 0) {
                fieldProperties.Label = config.Label;
            }


            // Only location fields listen for events, to reload their list when the accessibility
            // changes; the isRegistered checks keep repeated initView calls from registering twice
            // or unregistering an object that never registered.
            if (fieldProperties.IsLocazione && !EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            } else if (!fieldProperties.IsLocazione && EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }


            // Example: label "acc" looks for drawable thumb_acc; getIdentifier returns 0 when no
            // such resource exists, and the thumbnail is then hidden.
            String drawableAreaName = "thumb_".concat(fieldProperties.Label);
            int drawableResourceAreaId = getResources().getIdentifier(drawableAreaName, "drawable", "it.fenletec.gea5.smat");
            ImageView imageViewAreaMap = rootView.findViewById(R.id.censimento_thumb);
            if (drawableResourceAreaId != 0) {
                imageViewAreaMap.setImageResource(drawableResourceAreaId);
            } else {
                imageViewAreaMap.setVisibility(View.GONE);
            }

            // All input widgets start hidden; at most one is made visible below.
            rootView.findViewById(R.id.contentReadCensimentoCombo).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextPlain).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextInteger).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextDecimal).setVisibility(View.GONE);
            rootView.findViewById(R.id.contentReadCensimentoTextMultiline).setVisibility(View.GONE);

            mEditText = null;
            // The hint falls back to the raw field name when no label is configured.
            String hint = JavaHelper.isNullOrEmpty(config.Label) ? config.FieldName : config.Label;

            mSpinner = null;


            //defines the type of object
            if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text) {
                if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                    mEditText = rootView.findViewById(R.id.contentReadCensimentoTextPlain);
                } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                    mEditText = rootView.findViewById(R.id.contentReadCensimentoTextMultiline);
                    // The three note fields are capped at 100 characters and kept to ASCII; a
                    // positive MaxLength set further down replaces this cap, because setFilters
                    // swaps the whole filter array.
                    if ("nota".equals(config.FieldName) || "note_nuove".equals(config.FieldName) || "ubicazione_nuova".equals(config.FieldName)) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(100);
                        mEditText.setFilters(filterArray);

                        // Add a TextWatcher that strips non-ASCII characters such as emoji
                        mEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Removes every character outside 0x00–0x7F. setText re-enters
                                // this watcher, but the second pass finds nothing to strip, so it
                                // stops after one round.
                                String filtered = s.toString().replaceAll("[^\\x00-\\x7F]", "");
                                if (!filtered.equals(s.toString())) {
                                    mEditText.setText(filtered);
                                }
                            }
                        });
                    }
                } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                    mEditText = rootView.findViewById(R.id.contentReadCensimentoTextInteger);
                } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                    mEditText = rootView.findViewById(R.id.contentReadCensimentoTextDecimal);
                }
            } else if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Spinner) {
                mSpinner = rootView.findViewById(R.id.contentReadCensimentoCombo);
            }

            // Holders for the spinner's current value; only one is filled, depending on the data
            // type.
            int current_value = 0;
            String current_value_string = null;
            Log.d("LOG_XML", "the data type for the censimento is " + fieldProperties.DataType);
            Log.d("LOG_XML", "the control type for the censimento is " + fieldProperties.ControlType);


            if (mEditText != null) {



                activeView = mEditText;

                mEditText.setVisibility(View.VISIBLE);
                mEditText.setHint(hint);

                // A MaxLength of zero or less leaves whatever filters are already set.
                if (fieldProperties.MaxLength > 0) {
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(fieldProperties.MaxLength);
                    mEditText.setFilters(filterArray);
                }

                // Shows the stored value when present; otherwise, unless IsEmpty is set, pre-fills
                // from lettura using config.Label as a field name and then FieldNameDefault.
                // Example: FieldName empty, Label field empty, FieldNameDefault field holds "12" →
                // the box shows "12".
                String currentValue = (String) JavaHelper.get(lettura, config.FieldName);
                Log.d("LOG_XML", "CENSIMENTO CURRENT VALUE " + currentValue);
                if (!JavaHelper.isNullOrEmpty(currentValue)){
                    mEditText.setText(currentValue);
                }
                else {

                    if (!config.IsEmpty) {
                        String defaultValue= (String) JavaHelper.get(lettura, config.Label);
                        if(JavaHelper.isNullOrEmpty(defaultValue) && !JavaHelper.isNullOrEmpty(config.FieldNameDefault)){
                            defaultValue=(String) JavaHelper.get(lettura, config.FieldNameDefault);
                        }
                        // The default is only displayed here; it reaches lettura when
                        // saveCurrentFragment runs, where ignoreIfEqualsDefault can keep it from
                        // being written.
                        mEditText.setText(defaultValue);
                        }

                }


                // A focus request opens the keyboard with the cursor at the end; otherwise focus
                // and keyboard are cleared from this box.
                if (config.IsFocusRequested) {
                    UIHelper.focusAndKeyboard(getActivity(), mEditText);
                    UIHelper.editTextMoveCursorToEnd(mEditText);
                    if (mEditText.equals(rootView.findViewById(R.id.contentReadCensimentoTextPlain))) {

                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Instrumentation inst = new Instrumentation();
                                    }
                                });
                            }
                        }, 300);
                    }
                } else {
                    UIHelper.clearFocusAndKeyboard(getActivity(), mEditText);
                }
            } else if (mSpinner != null) {
                Log.d("LOG_XML", "CENSIMENTO HAS SPINNER ");
                activeView = mSpinner;

                mSpinner.setVisibility(View.VISIBLE);

                // Integer spinners hold ids from catalogo or locazione; the same fallback chain as
                // the text box applies, with 0 counting as no value.
                if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER INTEGER");
                    current_value = (Integer) JavaHelper.get(lettura, config.FieldName);

                    Log.d("LOG_CENSIMENTO", "CENSIMENTO LETTURA ID =" + lettura.lettura_id + " INTEGER= " + current_value);
                    // A fallback lookup under Label or FieldNameDefault may throw, for example
                    // when the value found is not an Integer; the error is logged and the value
                    // found so far is kept.
                    try{
                        if (current_value == 0) {
                            current_value = (Integer) JavaHelper.get(lettura, config.Label);
                            if (current_value == 0 && !JavaHelper.isNullOrEmpty(config.FieldNameDefault)) {
                                current_value = (Integer) JavaHelper.get(lettura, config.FieldNameDefault);
                            }
                        }
                    }
                    catch (Exception e) {

                        Log.d("LOG_CENSIMENTO", "CENSIMENTO JavaHelper.get(lettura, config.Label)" + e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER STRING");
                    // String spinners hold codes or descriptions; null or empty falls back to the
                    // Label-named field, then FieldNameDefault.
                    current_value_string = (String) JavaHelper.get(lettura, config.FieldName);
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO LETTURA ID =" + lettura.lettura_id + " STRING= " + current_value_string);
                    if (current_value_string == null || current_value_string.isEmpty()) {
                        current_value_string = (String) JavaHelper.get(lettura, config.Label);
                        if (JavaHelper.isNullOrEmpty(current_value_string) && !JavaHelper.isNullOrEmpty(config.FieldNameDefault)) {
                            current_value_string=(String) JavaHelper.get(lettura,config.FieldNameDefault);
                        }
                    }
                }
                Log.d("LOG_XML", "CENSIMENTO LOAD SPINNER Integer =" + current_value + " String=" + current_value_string);


                loadSpinnerItems(mSpinner, current_value, current_value_string);


            }


        } catch (Exception ex) {
            Log.d("LOG_XML", "CENSIMENTO EXCEPTION " + fieldProperties);
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Builds the labels with a prompt at position 0 and the items after it, so list index i sits
     * at position i + 1, and records the position whose id or string matches the current value. It
     * fills the matching source list field, applies the preselection and attaches the listener
     * that maps positions back to values.
     */
    private void loadSpinnerItems(Spinner spinner, int current_value_integer, String current_value_string) {


        List<String> spinnerLabels = new ArrayList<>();
        int newSelected = 0;

        //The first element of the spinner is the prompt
        if (fieldProperties.Label != null && fieldProperties.Label.equals(getResources().getString(R.string.lettura_segnalazione_sotto))) {
            spinnerLabels.add(getResources().getString(R.string.spinner_choose_the));
        } else {
            spinnerLabels.add(fieldProperties.Label);
        }
        Log.d("LOG_CENSIMENTO", "CENSIMENTO LOAD SPINNER ITEMS   current values  " + current_value_string + current_value_integer);
        Log.d("LOG_XML", " current values  " + current_value_string + current_value_integer);
        Log.d("LOG_XML", " field properties " + fieldProperties.toString());
        Log.d("LOG_XML", " field properties locazione" + fieldProperties.IsLocazione);
        Log.d("LOG_XML", " field properties comboitems" + fieldProperties.ComboItems);
        Log.d("LOG_XML", " field properties cataloghi" + fieldProperties.CataloghiCategoria);


        //Check if the items are from the Catalogo spinner
        if (!JavaHelper.isNullOrEmpty(fieldProperties.CataloghiCategoria)) {
            catalogoItems = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, fieldProperties.CataloghiCategoria);

            for (int i = 0; i < catalogoItems.size(); i++) {
                Catalogo catalogoItem = catalogoItems.get(i);

                spinnerLabels.add(catalogoItem.descrizione);

                if (current_value_integer == catalogoItem.catalogo_id) {
                    newSelected = i + 1;
                }
            }

            //Check if the items are from the Locations spinner
        } else if (fieldProperties.IsLocazione) {
            // Locations are filtered by the new accessibility when one is set, else by the
            // original acc; onEvent re-runs initView, so this list follows changes to acc_nuova.
            if (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty())
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
            else
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);
            Log.d("LOG_XML", "spinner locazione  " + lettura.ente_id + lettura.acc);
            for (int i = 0; i < locazioneItems.size(); i++) {
                Locazione locazioneItem = locazioneItems.get(i);
                Log.d("LOG_XML", "spinner locazione  loc" + locazioneItem.descrizione);
                spinnerLabels.add(locazioneItem.descrizione);
                if (current_value_integer == locazioneItem.locazione_id) {
                    Log.d("LOG_XML", "spinner locazione selected code" + locazioneItem.codice);

                    newSelected = i + 1;
                }
            }
        }


        //Other items (from combeItems)
        else {
            // Custom combo items are matched by Code against the string value, while the label
            // shown comes from the item's string resource.
            if (fieldProperties.ComboItems != null) {
                customComboItems = fieldProperties.ComboItems;

                for (int i = 0; i < customComboItems.size(); i++) {
                    ReadingComboItem comboItem = customComboItems.get(i);
                    spinnerLabels.add(getString(comboItem.DescriptionResId));
                    if (current_value_string != null && current_value_string.equals(comboItem.Code)) {
                        newSelected = i + 1;
                    }
                }
            }
            //segnalazione anl
            else if (fieldProperties.Label != null && fieldProperties.Label.equals(getResources().getString(R.string.lettura_segnalazione_sotto))) {
                // The list depends on ente, device site, field code and supply; an empty result
                // hides the spinner, but the adapter is still set with only the prompt.
                sottoSegnalazioneItems = ReadingsDAO.getSegnalazioniAnlForSpinner(lettura.ente_id, AppContext.Dispositivo.sede_id, config.FieldCode, lettura.fornitura);
                Log.d("LOG_CENSIMENTO", "spinner segnalazione anl  " + lettura.ente_id + " size = " + sottoSegnalazioneItems.size() + " config " + config.FieldCode + " label " + config.Label + " name " + config.FieldName);
                if (sottoSegnalazioneItems.size() == 0) {
                    spinner.setVisibility(View.GONE);
                } else {

                    for (SottoSegnalazione segnalazione : sottoSegnalazioneItems) {
                        Log.d("LOG_XML", "spinner segnalazione anl " + segnalazione.descrizione);
                        spinnerLabels.add(segnalazione.descrizione);
                        // Sotto segnalazioni are matched by description here, not by code.
                        if (current_value_string != null && current_value_string.equals(segnalazione.descrizione)) {
                            newSelected = sottoSegnalazioneItems.indexOf(segnalazione) + 1;
                        }
                    }
                }

            }

        }
        Log.d("LOG_CENSIMENTO", "spinner inizializzo con dimensione " + spinnerLabels.size() + " and pos=" + newSelected);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerLabels);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);


        // Preselection runs when the field is not marked IsEmpty or the reading state is LET,
        // ignoring case; newSelected 0 means nothing matched, so the prompt stays selected.
        if (!config.IsEmpty || lettura.stato != null && lettura.stato.equalsIgnoreCase("LET")) {
            Log.d("LOG_XML", "LEKTORSET SELECTION id=" + lettura.lettura_id + " current_value=" + current_value_integer + " current_selection=" + newSelected);
            if (newSelected > 0) {
                spinner.setSelection(newSelected);
            }
        }

        Log.d("LOG_XML", "LEKTORSET SELECTION id=" + lettura.lettura_id + " current_value=" + current_value_integer + " current_selection=" + newSelected);

        // Position 0 or a position past the list leaves the value at 0 or an empty string.
        spinner.setOnItemSelectedListener(new GuardedOnItemSelectedListener(this::isLetturaActive) {
            @Override
            public void onItemSelectedGuarded(AdapterView<?> parent, View view, int pos, long id) {

                Log.d("LOG_READING_CONTENT", "READING onItemSelected CENSIMENTO POS: " + pos);
                ReadingContentMessageEvent event = new ReadingContentMessageEvent();
                String current_value_string = "";
                int current_value_integer = 0;
                boolean isSnaguard = false;

                if (catalogoItems != null) {
                    if (pos > 0 && pos - 1 < catalogoItems.size()) {
                        current_value_integer = catalogoItems.get(pos - 1).catalogo_id;
                    }
                    UtilityHelper.LogStep(getActivityFrag(),
                            "GEA_STEP",
                            "LETTURE_DETTAGLIO: " + "CENSIMENTO catalogo id " + current_value_integer);
                } else if (locazioneItems != null) {
                    // Each location change first removes any earlier placement-note child, so only
                    // the new choice can add one.
                    for (Fragment fragment2 : getChildFragmentManager().getFragments()) {
                        getChildFragmentManager().beginTransaction().remove(fragment2).commit();
                    }
                    if (pos > 0 && pos - 1 < locazioneItems.size()) {
                        Locazione locazioneItem = locazioneItems.get(pos - 1);
                        current_value_integer = locazioneItem.locazione_id;
                        //now check if there is the input for the "ubicazione"

                        if (locazioneItem.flag_descrizione_ubicazione > 0) {
                            ReadingConfigViewCensimento cense_ubicazione = new ReadingConfigViewCensimento("ubicazione_nuova", true, "");
                            cense_ubicazione.Label = "ubicazione";
                            cense_ubicazione.IsIndented = true;
                            cense_ubicazione.IsFocusRequested = true;
                            getChildFragmentManager().beginTransaction().add(R.id.contentReadCensimentoContainer, ReadingContentCensimentoFragment.newInstance(letturaIdx, cense_ubicazione), CHILD_FRAGMENT_TAG).commitAllowingStateLoss();

                        }
                    }
                    UtilityHelper.LogStep(getActivityFrag(),
                            "GEA_STEP",
                            "LETTURE_DETTAGLIO: "+lettura.lettura_id+ " CENSIMENTO locazione id " + current_value_integer);
                } else if (customComboItems != null) {
                    // isSnaguard marks a string-valued field, so the event carries
                    // current_value_string instead of the integer.
                    isSnaguard = true;
                    if (pos > 0 && pos - 1 < customComboItems.size()) {
                        current_value_string = customComboItems.get(pos - 1).Code;
                    }
                    UtilityHelper.LogStep(getActivityFrag(),
                            "GEA_STEP",
                            "LETTURE_DETTAGLIO: "+ lettura.lettura_id+" CENSIMENTO " + current_value_string);


                } else if (sottoSegnalazioneItems != null)
                {
                    isSnaguard = true;
                    if (pos > 0 && pos - 1 < sottoSegnalazioneItems.size()) {
                        lettura.flag_sotto_segn_nota_extra = sottoSegnalazioneItems.get(pos - 1).flag_nota_extra;
                        UtilityHelper.LogStep(getActivityFrag(),
                                "GEA_STEP",
                                "LETTURE_DETTAGLIO: "+ lettura.lettura_id+" CENSIMENTO sottoSegnalazione" + lettura.flag_sotto_segn_nota_extra);
                        // flag_restituzione decides what the field holds: CODE, ignoring case,
                        // returns the code, anything else the description.
                        if (sottoSegnalazioneItems.get(pos - 1).flag_restituzione.equalsIgnoreCase("CODE")) {
                            current_value_string = sottoSegnalazioneItems.get(pos - 1).codice;
                        } else {
                            current_value_string = sottoSegnalazioneItems.get(pos - 1).descrizione;
                        }
                        event.id = sottoSegnalazioneItems.get(pos - 1).sotto_segnalazione_id;
                        // A real sotto segnalazione choice arms firstLoad, so this same callback
                        // posts its event.
                        firstLoad = true;
                    }
                } else {
                    isSnaguard = true;
                    Log.d("LOG_READING_CONTENT", "CENSIMENTO " + lettura.lettura_id + " NULL ");
                }

                Log.d("LOG_READING_CONTENT", "READING " + lettura.lettura_id+" SELECTED CENSIMENTO SELECTED STRING: " + ((current_value_string != null) ? current_value_string : "null"));
                Log.d("LOG_READING_CONTENT", "READING " + lettura.lettura_id+" SELECTED CENSIMENTO SELECTED INT: " + current_value_integer);

                // The accessibility field is saved at once, so lettura holds the new value before
                // the event below is posted.
                if (("acc_nuova").equals(config.FieldName)) {
                    UtilityHelper.LogStep(getActivityFrag(),
                            "GEA_STEP",
                            "LETTURE_DETTAGLIO: "+ lettura.lettura_id+" CENSIMENTO accessibilità" + current_value_string);

                    saveCurrentFragment();

                    // If not yet armed, firstLoad turns true when the chosen code equals the
                    // original acc or is non-empty. Example: acc "A" and prompt chosen ("") →
                    // stays false, and the branch below arms it without posting.
                    if (!firstLoad && lettura.acc != null)
                        firstLoad = lettura.acc.equals(current_value_string) || !current_value_string.isEmpty();
                }

                //If active, notify other components
                if (isLetturaActive() && firstLoad && (locazioneItems == null || locazioneItems.size() == 0)) {
                    event.Lettura_id = lettura.lettura_id;
                    event.FieldName = config.FieldName;
                    event.ValueString = isSnaguard ? current_value_string : "" + current_value_integer;
                    EventBus.getDefault().post(event);
                } else if (isLetturaActive()) {
                    firstLoad = true;
                }
            }
        });
    }

    /**
     * Unregisters so a detached fragment no longer receives events; onDestroy repeats the check,
     * and isRegistered makes the second call do nothing if already unregistered.
     */
    @Override
    public void onDetach() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Always returns false; edits reach lettura only through saveCurrentFragment.
     */
    @Override
    public boolean hasModifiedData() {
        return false;


    }

    /**
     * Checks a required field against the value already stored in lettura, not the widget, so
     * saveCurrentFragment must run first for a new choice to count. A missing value is tolerated
     * when segn1, segn2 or segn3 names a segnalazione with flag_ignora_censimenti equal to 1,
     * except for sotto_segn fields. Child fragments are then validated whether or not this field
     * is required, and the first failure returns false.
     */
    @Override
    public boolean validateData() {
        if (config.IsRequired) {
            boolean hasData;

            //Spinner col tipo Integer: nessun dato se è selezionato il prompt, altrimenti il valore deve essere positivo
            if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Spinner && fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                // Position 0 is the prompt, so nothing has been chosen.
                if (((Spinner) activeView).getSelectedItemPosition() == 0) {
                    hasData = false;
                } else {
                    Integer fieldValue = null;

                    try {
                        // The value may be stored as text: a ClassCastException switches to
                        // parsing it, and an unparsable string gives null and a numeric warning.
                        fieldValue = (Integer) JavaHelper.get(lettura, config.FieldName);
                    } catch (ClassCastException e) {
                        fieldValue = Ints.tryParse((String) JavaHelper.get(lettura, config.FieldName));
                    }

                    if (fieldValue != null) {
                        hasData = fieldValue > 0;
                    } else {
                        UIHelper.showWarningAlert(getActivity(),
                                String.format(getString(R.string.reading_warning_field_numeric), fieldProperties.Label));
                        return false;
                    }
                }
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                Integer fieldValue = null;

                try {
                    fieldValue = (Integer) JavaHelper.get(lettura, config.FieldName);
                } catch (ClassCastException e) {
                    fieldValue = Ints.tryParse((String) JavaHelper.get(lettura, config.FieldName));
                }

                if (fieldValue != null) {
                    // A typed integer of 0 counts as data, whereas a spinner id must be positive.
                    hasData = fieldValue >= 0;
                } else {
                    UIHelper.showWarningAlert(getActivity(),
                            String.format(getString(R.string.reading_warning_field_numeric), fieldProperties.Label));
                    return false;
                }
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                hasData = (Float) JavaHelper.get(lettura, config.FieldName) >= 0;
            } else {
                String fieldValue = (String) JavaHelper.get(lettura, config.FieldName);
                hasData = fieldValue != null && fieldValue.trim().length() > 0;
            }

            boolean ignoraCensimenti = false;

            // Codes are looked up in turn, and the chain stops at the first segnalazione carrying
            // the ignore flag.
            if (lettura.segn1 != null) {
                Segnalazione segn1 = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, "" + lettura.ente_id);
                ignoraCensimenti = segn1 != null && segn1.flag_ignora_censimenti == 1;
            }

            if (!ignoraCensimenti && lettura.segn2 != null) {
                Segnalazione segn2 = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, "" + lettura.ente_id);
                ignoraCensimenti = segn2 != null && segn2.flag_ignora_censimenti == 1;
            }

            if (!ignoraCensimenti && lettura.segn3 != null) {
                Segnalazione segn3 = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, "" + lettura.ente_id);
                ignoraCensimenti = segn3 != null && segn3.flag_ignora_censimenti == 1;
            }

            // String.matches needs the whole name to match, so this covers sotto_segn plus exactly
            // one character, such as sotto_segn1, and those fields are always enforced.
            if (config.FieldName.matches("sotto_segn.")) {
                ignoraCensimenti = false;
            }

            if (!hasData && !ignoraCensimenti) {
                String message = String.format(getString(R.string.reading_warning_field_required), fieldProperties.Label);
                UIHelper.showWarningAlert(getActivity(), message);
                return false;
            }

        }

        // Children, such as the placement note, must pass too; the first failing child stops the
        // check.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof it.fenletec.gea5.activities.reading.ReadingBaseFragment) {
                if (!((ReadingBaseFragment) fragment).validateData()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Turns the active widget into an int id or a string and writes it into lettura under
     * config.FieldName, then saves every child fragment. The prompt position gives 0 or null, and
     * with ignoreIfEqualsDefault a value equal to the FieldNameDefault value is not written.
     */
    @Override
    public void saveCurrentFragment() {
        boolean isString = false;
        int intValue = 0;
        String stringValue = null;
        if (activeView != null) {

            if (activeView instanceof EditText) {
                stringValue = ((EditText) activeView).getText().toString();
                isString = true;
            } else if (activeView instanceof Spinner) {
                int selectedIndex = ((Spinner) activeView).getSelectedItemPosition();

                if (catalogoItems != null) {
                    if (selectedIndex > 0 && selectedIndex - 1 < catalogoItems.size()) {
                        intValue = catalogoItems.get(selectedIndex - 1).catalogo_id;
                    }
                } else if (locazioneItems != null) {
                    if (selectedIndex > 0 && selectedIndex - 1 < locazioneItems.size()) {
                        intValue = locazioneItems.get(selectedIndex - 1).locazione_id;

                        if (lettura != null) {
                            // When the appalto has flag_acc_da_locazione above 0, choosing a
                            // location also sets acc_nuova from its acc_implicata, unless that is
                            // null.
                            Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
                            if (appalto != null && appalto.flag_acc_da_locazione > 0) {
                                //load acc from locazione
                                String accImplicata = locazioneItems.get(selectedIndex - 1).acc_implicata;
                                if (accImplicata != null) {
                                    JavaHelper.set(lettura, "acc_nuova", accImplicata);
                                }
                            }
                        }

                    }
                } else if (customComboItems != null) {
                    if (selectedIndex > 0 && selectedIndex - 1 < customComboItems.size()) {
                        stringValue = customComboItems.get(selectedIndex - 1).Code;
                    }
                    isString = true;
                } else if (sottoSegnalazioneItems != null) {
                    if (selectedIndex > 0 && selectedIndex - 1 < sottoSegnalazioneItems.size()) {
                        stringValue = sottoSegnalazioneItems.get(selectedIndex - 1).descrizione;
                    }
                    isString = true;
                    Log.d("CESNIMENTO_SALVATAGGIO", "SPINNER sottosegn " + stringValue);
                } else {
                    Log.d("CESNIMENTO_SALVATAGGIO", "SPINNER IS NULL");
                    isString = true;
                }
            } else {
                isString = true;
            }


            // Only catalogo and locazione spinners reach this branch, since every other path sets
            // isString; an intValue of 0 from the prompt leaves the field unchanged.
            if (!isString && JavaHelper.isNullOrEmpty(stringValue)) {
                try {
                    // Example: the default field holds 5 and ignoreIfEqualsDefault is set; picking
                    // id 5 writes nothing, picking 7 writes 7.
                    if (intValue > 0) {
                        //If needed checks that it's not equal to default, else leaves the field unchanged
                        if (!JavaHelper.isNullOrEmpty(config.FieldNameDefault)
                                && config.ignoreIfEqualsDefault
                                && intValue == (Integer) JavaHelper.get(lettura, config.FieldNameDefault)
                        ) {
                        } else {
                            JavaHelper.set(lettura, config.FieldName, intValue);
                        }
                    }
                } catch (IllegalStateException e) {
                    // If the integer write throws IllegalStateException, the id is stored as its
                    // decimal text instead.
                    JavaHelper.set(lettura, config.FieldName, "" + intValue);
                }

            } else {
                // Text is skipped when a default is configured with ignoreIfEqualsDefault and the
                // value is empty or equals the default field; otherwise it is written as is, null
                // included, which is what a combo left on its prompt produces.
                if (!JavaHelper.isNullOrEmpty(config.FieldNameDefault)
                        && config.ignoreIfEqualsDefault
                        && (JavaHelper.isNullOrEmpty(stringValue) || stringValue.equals(JavaHelper.get(lettura, config.FieldNameDefault))) //In case no data was loaded but a default existed
                ) {
                } else {
                    JavaHelper.set(lettura, config.FieldName, stringValue);
                }
            }

            UtilityHelper.LogStep(getActivityFrag(),
                    "GEA_STEP",
                    "LETTURE_DETTAGLIO: "+lettura.lettura_id+ " CENSIMENTO salvataggio= " + stringValue + " " + intValue);
        } else {
            Log.d("CESNIMENTO_SALVATAGGIO", "SACTIVE VIEW IS NULL FOR " + lettura.indirizzo);
        }

        // Children save after this field, so their values land in the same lettura.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof it.fenletec.gea5.activities.reading.ReadingBaseFragment) {
                ((ReadingBaseFragment) fragment).saveCurrentFragment();
            }
        }
    }

    /**
     * Re-reads the field properties and focuses the matching text box with keyboard and cursor at
     * the end; spinner fields are left as they are. The box is found through getView, so the view
     * must already exist.
     */
    @Override
    public void requestFocus() {
        fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);


        if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text) {
            int editTextId = 0;

            if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                editTextId = R.id.contentReadCensimentoTextPlain;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                editTextId = R.id.contentReadCensimentoTextMultiline;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                editTextId = R.id.contentReadCensimentoTextInteger;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                editTextId = R.id.contentReadCensimentoTextDecimal;
            }

            final EditText editText = this.getView().findViewById(editTextId);

            UIHelper.focusAndKeyboard(this.getActivity(), editText);
            UIHelper.editTextMoveCursorToEnd(editText);
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Called by the EventBus only while registered, which initView does for location fields. An
     * acc_nuova event for reading id 0 or this reading stores the new accessibility, warns when
     * appalto.obbligo_foto_cambio_acc is above 0, and rebuilds the view so the location list
     * reloads by acc_nuova. Events that arrive without an activity or view are ignored.
     */
    public void onEvent(ReadingContentMessageEvent event) {
        Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");
        if (event.Lettura_id == 0 || event.Lettura_id == lettura.lettura_id) {
            if (getActivity() == null || this.getView() == null) {
            } else if (("acc_nuova").equals(event.FieldName)) {

                Log.d("LOG_READING_CONTENT", "event update for changing accessibility");
                lettura.acc_nuova = event.ValueString;
                Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
                if (appalto != null && appalto.obbligo_foto_cambio_acc > 0) {
                    UIHelper.showWarningAlert(this.getActivity(), getString(R.string.reading_warning_accessibility_change));
                }
                if (fieldProperties.IsLocazione) {
                    initView(mRootView);
                }
            }
        }
    }
}
