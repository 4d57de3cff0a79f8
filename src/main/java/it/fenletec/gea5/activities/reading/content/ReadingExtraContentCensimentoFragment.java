/*
 * Shows one censimento field of a LetturaExtra record as a text box or a spinner, picked from the
 * properties ReadingHelper returns for config.FieldName, and writes the value back into the public
 * lettura object. Spinner rows come from cataloghi, custom combo items or locazioni, with a
 * placeholder at position 0, so list index i always maps to spinner position i+1 in
 * loadSpinnerItems, onItemSelected and saveCurrentFragment. Selections are posted on the EventBus
 * as ReadingContentMessageEvent; locazione fields subscribe and rebuild when an "acc_nuova" event
 * arrives. Some locazioni add a nested instance for "ubicazione_nuova", and validation and saving
 * are passed on to every child fragment. Callers must assign lettura before the view is created,
 * because initView reads from it.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingExtraBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Locazione;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom fragment for each censimento select or text field with support for child fragments inside combo fields
 *
 */
public class ReadingExtraContentCensimentoFragment extends ReadingExtraBaseFragment {
    /**
     * Bundle key under which the serialized config is kept so it survives fragment recreation.
     */
    private static final String ARG_CONFIG = "p_config";
    /**
     * Record this field reads from and writes to; it is not part of the arguments, so the creator
     * must assign it after newInstance, as the child creation in onItemSelected does.
     */
    public LetturaExtra lettura;
    private EditText mEditText;
    private Spinner mSpinner;
    private View mRootView;
    /**
     * Set directly by newInstance and again from the arguments in onCreate.
     */
    private ReadingConfigViewCensimento config;
    /**
     * Whichever of these three lists loadSpinnerItems filled decides how a spinner position is
     * turned into a stored value in onItemSelected, saveCurrentFragment and validateData; none is
     * reset to null when the view is rebuilt.
     */
    private List<Catalogo> catalogoItems;
    private List<Locazione> locazioneItems;
    private List<ReadingComboItem> customComboItems;
    /**
     * Reloaded from ReadingHelper in initView and again in requestFocus; config.Label may override
     * its Label.
     */
    private ReadingFieldProperties fieldProperties;
    /**
     * The EditText or Spinner currently shown; it stays null when the control and data types match
     * none of the layouts, and then saveCurrentFragment writes nothing for this field.
     */
    private View activeView;
    /**
     * Tag of the nested "ubicazione_nuova" fragment added under a locazione that needs a position
     * description.
     */
    private final static String CHILD_FRAGMENT_TAG = "segnfragch";
    /**
     * While false, onItemSelected posts no event; it turns true on the first selection while the
     * reading is active, or earlier for acc_nuova by the rule in onItemSelected.
     */
    private boolean firstLoad = false; //to avoid replacing notnull values with null ones initially
    /**
     * Stores config both in the arguments and on the field, so it is usable before onCreate runs.
     */
    public static ReadingExtraContentCensimentoFragment newInstance(ReadingConfigViewCensimento config) {
        ReadingExtraContentCensimentoFragment fragment = new ReadingExtraContentCensimentoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIG, config);
        fragment.config = config;
        fragment.setArguments(args);
        return fragment;
    }
    public ReadingExtraContentCensimentoFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces config with the copy from the arguments, the one that remains after the system
        // recreates the fragment.
        if (getArguments() != null) {
            config = (ReadingConfigViewCensimento) getArguments().getSerializable(ARG_CONFIG);
            Log.d("LOG_CENSIMENTO", "CENSIMENTONEW INSTANCE CONFIG "+config.FieldCode);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView runs on every view creation, so the controls are refilled from lettura each
        // time the view is rebuilt.
        mRootView = inflater.inflate(R.layout.fragment_reading_content_censimento, container, false);
        initView(mRootView);
        return mRootView;
    }

    @Override
    public void loadFragment() {
        super.loadFragment();
        if(mRootView != null && "acc_nuova".equals(config.FieldName)){
            //re-post the selected value as "acc"
            final ReadingContentMessageEvent messageEvent;
            // Posts only when acc_nuova is non-null and either empty or equal to the shown item
            // text; a null acc_nuova never posts.
            if(mSpinner!=null && mSpinner.getSelectedItem() !=null &&
                    ((lettura.acc_nuova !=null && lettura.acc_nuova.isEmpty())||mSpinner.getSelectedItem().toString().equals(lettura.acc_nuova) )){
                messageEvent = new ReadingContentMessageEvent();
                messageEvent.FieldName = "acc";
                messageEvent.ValueString  = mSpinner.getSelectedItem().toString();
                EventBus.getDefault().post(messageEvent);
            }
        }
    }

    /**
     * Builds the field: sets indentation and thumbnail, picks one control from the field
     * properties, fills it from lettura and, for spinners, delegates to loadSpinnerItems.
     */
    private void initView(View view){
        Log.d("LOG_XML","CENSIMENTO EXTRA INIT VIEW ");
        try {
            //set the status flags
            view.findViewById(R.id.contentReadCensimentoIndenter).setVisibility(config.IsIndented?View.VISIBLE : View.GONE);

            fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);
            // The overriding label is used for the thumbnail name, the spinner placeholder and the
            // warning texts.
            if(config.Label != null && config.Label.length()>0)
                fieldProperties.Label = config.Label;
            // Only locazione fields listen for events; since initView can run again from onEvent,
            // registration is brought in line with the current properties both ways.
            if(fieldProperties.IsLocazione && !EventBus.getDefault().isRegistered(this)){
                //register for events
                EventBus.getDefault().register(this);
            }else if(!fieldProperties.IsLocazione && EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
            // The thumbnail drawable is looked up by the name "thumb_" plus the label in the
            // package given on the next line; getIdentifier returns 0 when no such drawable
            // exists, so the image is hidden.
            String imageName = "thumb_"+fieldProperties.Label;
            int resID = getResources().getIdentifier(imageName , "drawable", "it.fenletec.gea5.smat");
            ImageView image = view.findViewById(R.id.censimento_thumb);
            if(resID == 0)
                image.setVisibility(View.GONE);
            else
                image.setImageResource(resID);

            //hide all the views first
            view.findViewById(R.id.contentReadCensimentoCombo).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextPlain).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextInteger).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextDecimal).setVisibility(View.GONE);
            view.findViewById(R.id.contentReadCensimentoTextMultiline).setVisibility(View.GONE);
            //field type configuration
            mEditText = null;
            String label =config.FieldName;
            mSpinner = null;
            // Text controls pick one of four EditText layouts by data type; any other data type
            // leaves mEditText null, and any other control type leaves both controls null so
            // nothing is shown.
            if(fieldProperties.ControlType ==ReadingFieldProperties.ReadingFieldControlTypes.Text){
                if(fieldProperties.DataType ==ReadingFieldProperties.ReadingFieldDataTypes.Text){
                    mEditText = view.findViewById(R.id.contentReadCensimentoTextPlain);
                }else if(fieldProperties.DataType ==ReadingFieldProperties.ReadingFieldDataTypes.LongText){
                    mEditText = view.findViewById(R.id.contentReadCensimentoTextMultiline);
                }else if(fieldProperties.DataType ==ReadingFieldProperties.ReadingFieldDataTypes.Integer){
                    mEditText = view.findViewById(R.id.contentReadCensimentoTextInteger);
                }else if(fieldProperties.DataType ==ReadingFieldProperties.ReadingFieldDataTypes.Decimal){
                    mEditText = view.findViewById(R.id.contentReadCensimentoTextDecimal);
                }
            }  else if(fieldProperties.ControlType ==ReadingFieldProperties.ReadingFieldControlTypes.Spinner){
                mSpinner = view.findViewById(R.id.contentReadCensimentoCombo);
            }
            Log.d("LOG_XML","the data type for the censimento is "+fieldProperties.DataType);
            Log.d("LOG_XML","the control type for the censimento is "+fieldProperties.ControlType);
            if(mEditText!=null) {
                activeView = mEditText;
                mEditText.setVisibility(View.VISIBLE);
                // The hint is the raw field name, not the label.
                mEditText.setHint(label);
                // A MaxLength of 0 or less means no length filter is applied.
                if(fieldProperties.MaxLength >0)
                {
                    InputFilter[] filters = {new InputFilter.LengthFilter(fieldProperties.MaxLength)};
                    mEditText.setFilters(filters);
                }
                //if the field has no value, fall back to the value of the label field
                String value = (String)JavaHelper.get(lettura, config.FieldName);
                Log.d("LOG_XML","CENSIMENTO CURRENT VALUE "+value);
                // When the field is blank, the property named by config.Label is used instead,
                // unless config.IsEmpty asks to keep the field blank.
                if(!JavaHelper.isNullOrEmpty(value))
                    mEditText.setText(value);
                else if(!config.IsEmpty){
                    value = (String)JavaHelper.get(lettura, config.Label);
                    mEditText.setText(value);
                }
                // The nested ubicazione child requests focus, so it opens with the keyboard and
                // the cursor at the end; other fields drop focus and hide the keyboard.
                if(config.IsFocusRequested) {
                    UIHelper.focusAndKeyboard(getActivity(), mEditText);
                    UIHelper.editTextMoveCursorToEnd(mEditText);
                    if (mEditText.equals(view.findViewById(R.id.contentReadCensimentoTextPlain))) {
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            public void run() {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Instrumentation mInstrumentation = new Instrumentation();
                                    }
                                });
                            }
                        }, 300);
                    }
                }
                else
                    UIHelper.clearFocusAndKeyboard(getActivity(), mEditText);
            }
            else if(mSpinner!=null) {
                Log.d("LOG_XML","CENSIMENTO HAS SPINNER ");
                activeView = mSpinner;
                mSpinner.setVisibility(View.VISIBLE);
                // Defaults passed to loadSpinnerItems: 0 and null match no spinner item, so the
                // placeholder stays selected.
                int valueInteger = 0;
                String valueString = null;
                if(fieldProperties.DataType ==ReadingFieldProperties.ReadingFieldDataTypes.Integer){
                    Log.d("LOG_CENSIMENTO","CENSIMENTO HAS SPINNER INTEGER");
                    // The stored value is unboxed as an Integer; 0 is treated as unset and
                    // replaced by the property named by config.Label, and an exception from that
                    // lookup is only logged, keeping 0. Example: field value 0 and label property
                    // 7 preselects the item whose id is 7.
                    valueInteger = (Integer)JavaHelper.get(lettura, config.FieldName);
                    //if its a field created from scratch and not modified i take the value of labels
                    if(valueInteger == 0)
                    {
                        try{
                            valueInteger = (Integer)JavaHelper.get(lettura, config.Label);
                        } catch (Exception e){
                            Log.d("LOG_CENSIMENTO","CENSIMENTO JavaHelper.get(lettura, config.Label)"+ e.getMessage());
                            e.printStackTrace();}
                    }
                }
                else{
                    Log.d("LOG_CENSIMENTO","CENSIMENTO HAS SPINNER STRING");
                    //if its a field created from scratch and not modified i take the value of labels
                    valueString = (String)JavaHelper.get(lettura, config.FieldName);
                    // Null and empty both count as unset before falling back to the label
                    // property.
                    if ((valueString == null||valueString.isEmpty())){
                        valueString = (String)JavaHelper.get(lettura, config.Label);
                    }
                }
                Log.d("LOG_XML","CENSIMENTO LOAD SPINNER Integer ="+ valueInteger+" String="+valueString);
                loadSpinnerItems(mSpinner, valueInteger, valueString);
            }
        }catch (Exception ex){
            Log.d("LOG_XML","CENSIMENTO EXCEPTION "+fieldProperties);
            logException(ex, UIHelper.MessageTypes.Toast);
        }
    }
    /**
     * Fills the spinner with a placeholder at position 0 and then the rows of one source; pos ends
     * at the row matching the current value, or 0 when none matches.
     */
    private void loadSpinnerItems(Spinner spinner, int currentValueInteger, String currentValueString ){
        int pos = 0;
        List<String> spinnerArray =  new ArrayList<String>();
        // The label equal to the lettura_segnalazione_sotto string gets a generic "choose" text as
        // placeholder; every other label is shown as is.
        if(fieldProperties.Label!=null && fieldProperties.Label.equals(getResources().getString(R.string.lettura_segnalazione_sotto)))
            spinnerArray.add(getResources().getString(R.string.spinner_choose_the)); //any descriptive label
        else
            spinnerArray.add(fieldProperties.Label); //any descriptive label
        Log.d("LOG_CENSIMENTO","CENSIMENTO LOAD SPINNER ITEMS   current values  "+ currentValueString+currentValueInteger);
        Log.d("LOG_XML"," current values  "+ currentValueString+currentValueInteger);
        Log.d("LOG_XML"," field properties "+fieldProperties.toString());
        Log.d("LOG_XML"," field properties locazione"+fieldProperties.IsLocazione);
        Log.d("LOG_XML"," field properties comboitems"+fieldProperties.ComboItems);
        Log.d("LOG_XML"," field properties cataloghi"+fieldProperties.CataloghiCategoria);
        // Source order: a cataloghi category wins, then the combo items of a non-locazione field,
        // and otherwise the locazioni.
        if(!JavaHelper.isNullOrEmpty(fieldProperties.CataloghiCategoria)){
            catalogoItems =ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, fieldProperties.CataloghiCategoria);
            for(int i = 0, len = catalogoItems.size(); i<len; i++){
                Catalogo catalogo =catalogoItems.get(i);
                spinnerArray.add(catalogo.descrizione);
                // Catalogo rows match on their integer id. Example: catalogo_id 12 at index 3
                // gives pos 4; if several rows match, the last one wins.
                if(currentValueInteger == catalogo.catalogo_id)
                    pos = i+1;
            }
        }
        else if(!fieldProperties.IsLocazione){
            if(fieldProperties.ComboItems!=null){
                customComboItems = fieldProperties.ComboItems;
                for(int i = 0, len = customComboItems.size(); i<len; i++){
                    ReadingComboItem item =customComboItems.get(i);
                    // Combo rows show their text from a string resource and match the current
                    // string value by Code.
                    spinnerArray.add(getString( item.DescriptionResId));
                    if(currentValueString != null && currentValueString.equals(item.Code))
                        pos = i+1;
                }
            }
        }
        else{
            //locazioni filtered by the new accessibility code if set, otherwise by the current one
            if((lettura.acc_nuova !=null && !lettura.acc_nuova.isEmpty()))
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
            else
                locazioneItems = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);
            Log.d("LOG_XML","spinner locazione  "+lettura.ente_id+lettura.acc);
            for(int i = 0, len = locazioneItems.size(); i<len; i++){
                Locazione loc =locazioneItems.get(i);
                {
                    Log.d("LOG_XML","spinner locazione  loc"+loc.descrizione);
                    spinnerArray.add(loc.descrizione);
                    // Locazione rows match the stored integer against locazione_id.
                    if(currentValueInteger == loc.locazione_id) {
                        Log.d("LOG_XML","spinner locazione selected code"+loc.codice);
                        pos = i+1;
                    }
                }
            }
        }
        Log.d("LOG_CENSIMENTO","spinner inizializzo con dimensione "+spinnerArray.size()+" and pos="+pos);
        // Items use spinner_item and the open list uses spinner_dropdown_item.
        ArrayAdapter adapter =new ArrayAdapter(getActivity(), R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        //set the selected value
        if(!config.IsEmpty && pos > 0)
            spinner.setSelection(pos);

        //event configuration
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Log.d("LOG_READING_CONTENT","READING onItemSelected CENSIMENTO POS: "+position );
                final int catalogoId;
                final String codiceCombo;
                boolean isCatalogo = true;
                ReadingContentMessageEvent messageEvent = new ReadingContentMessageEvent();
                // The branch checks the catalogo list first, then locazioni, then combo items,
                // matching the order used in loadSpinnerItems.
                if(catalogoItems==null)
                {
                    if(locazioneItems!=null) {
                        int index = -1;
                        //this is a location
                        for (Fragment fragment : getChildFragmentManager().getFragments()) {
                            //remove any existing child
                            FragmentManager manager = getChildFragmentManager();
                            FragmentTransaction fragmentTransaction =  manager.beginTransaction();
                            fragmentTransaction.remove(fragment).commit();
                        }
                        // Position 0 is the placeholder and gives id 0; position p maps to list
                        // index p-1.
                        if(position>0 && ((index = position-1) < locazioneItems.size())){
                            catalogoId = locazioneItems.get(index).locazione_id;
                            //this location needs a description of the position as child field
                            if(locazioneItems.get(index).flag_descrizione_ubicazione>0){
                                ReadingConfigViewCensimento childFragmentConfig = new ReadingConfigViewCensimento( "ubicazione_nuova", true, "");
                                childFragmentConfig.Label = "ubicazione";
                                childFragmentConfig.IsIndented = true;
                                childFragmentConfig.IsFocusRequested = true;
                                ReadingExtraContentCensimentoFragment fragmentCensimento = ReadingExtraContentCensimentoFragment.newInstance(childFragmentConfig);
                                fragmentCensimento.lettura = lettura;
                                getChildFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.contentReadCensimentoContainer,fragmentCensimento, CHILD_FRAGMENT_TAG)
                                        .commitAllowingStateLoss();
                                }
                        }else{
                            catalogoId = 0;
                        }
                        // A locazione selection yields no combo code, and with a non-empty
                        // locazione list it never reaches the posting below.
                        codiceCombo = "";
                    }
                    else if(customComboItems != null){
                        int index;
                        // The combo code of the selected row is posted as text, so isCatalogo is
                        // cleared.
                        if(position>0 && ((index = position-1) < customComboItems.size())) {
                            codiceCombo = customComboItems.get(index).Code;
                        }
                        else{
                            codiceCombo = "";
                        }
                        catalogoId = 0;
                        isCatalogo = false;
                    }
                    else{
                        catalogoId = 0;
                        isCatalogo = false;
                        codiceCombo = "";
                    }
                }
                else{
                    // The posted value will be the catalogo id in decimal, 0 for the placeholder.
                    if(position>0 && ((position-1) < catalogoItems.size()))
                        catalogoId = catalogoItems.get(position-1).catalogo_id;
                    else
                        catalogoId = 0;
                    UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP","LETTURE_DETTAGLIO: CENSIMENTO catalogo id "+catalogoId);
                    codiceCombo = "";
                }
                //activity specific - update the correct fragment
                if("acc_nuova".equals(config.FieldName)) {
                    //force persisting before posting the change so local value is perserved
                    saveCurrentFragment();
                    //let's skip firing the event the first time if we have data
                    if (!firstLoad && lettura.acc != null)
                        firstLoad = lettura.acc.equals(codiceCombo) || !codiceCombo.isEmpty();
                }
                // Locazione spinners with rows never post; the others post the catalogo id as text
                // or the combo code under the field's own name.
                if(isLetturaActive() && firstLoad && (locazioneItems==null||locazioneItems.size()==0)){
                    messageEvent.FieldName =  config.FieldName;
                    messageEvent.ValueString  = isCatalogo ? "" + catalogoId : codiceCombo;
                    EventBus.getDefault().post(messageEvent);
                }
                else if(isLetturaActive())
                    firstLoad = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    @Override
    public void onDetach() {
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public boolean validateData(){
        if(config.IsRequired){
            // The field may be stored as an Integer or as text. When the cast fails, the text is
            // parsed. A null result means the text was not a number; a negative value, or 0 (the
            // placeholder) on a catalogo/locazione spinner, counts as missing.
            if(fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer){
                Integer valueInteger;
                try{
                    valueInteger = (Integer)JavaHelper.get(lettura, config.FieldName);
                }
                catch (ClassCastException ccFailure){
                    valueInteger = Ints.tryParse((String)JavaHelper.get(lettura, config.FieldName));
                }
                if(valueInteger==null) {
                    UIHelper.showWarningAlert(getActivity(), String.format(getString(R.string.reading_warning_field_numeric),fieldProperties.Label));
                    return false;
                }
                else if(valueInteger<0 || (valueInteger==0 && (catalogoItems!=null || locazioneItems!=null))){
                    String message = String.format(getString(R.string.reading_warning_field_required),fieldProperties.Label);
                    UIHelper.showWarningAlert(getActivity(), message);
                    return false;
                }
            }
            else if(fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal){
                // The stored value is unboxed as a float; the negated comparison rejects both
                // negatives and NaN.
                float valueFloat = (float)JavaHelper.get(lettura, config.FieldName);
                if(!(valueFloat >= 0)) {
                    String message = String.format(getString(R.string.reading_warning_field_required),fieldProperties.Label);
                    UIHelper.showWarningAlert(getActivity(), message);
                    return false;
                }
            }
            else{
                String currentValue = (String) JavaHelper.get(lettura, config.FieldName);
                // Whitespace-only text counts as missing.
                if (currentValue == null || currentValue.trim().length()  <= 0){
                    String message = String.format(getString(R.string.reading_warning_field_required),fieldProperties.Label);
                    UIHelper.showWarningAlert(getActivity(), message);
                    return false;
                }
            }
        }
        //validate the data of all child controls
        for (Fragment fragment: getChildFragmentManager().getFragments()) {
            if(fragment instanceof ReadingExtraBaseFragment)
                if(!((ReadingExtraBaseFragment)fragment).validateData())
                    return false;
        }
        return true;
    }
    @Override
    public boolean hasModifiedData(){
        return false;
    }
    @Override
    public void saveCurrentFragment(){
        String currentValue = null;
        int currentValueChoiceId = 0;
        final int spinnerPos;
        boolean valueIsText = true;
        if(activeView!=null) {
            if(activeView  instanceof EditText){
                currentValue = ((EditText)activeView).getText().toString();
                valueIsText = true;
            }
            else if(activeView  instanceof Spinner){
                spinnerPos = ((Spinner) activeView).getSelectedItemPosition();
                if(catalogoItems!=null) {
                    if (spinnerPos > 0 && (spinnerPos - 1 < catalogoItems.size()))
                        currentValueChoiceId = catalogoItems.get(spinnerPos - 1).catalogo_id;
                    valueIsText = false;
                }
                else if(locazioneItems!=null)
                {
                    if(spinnerPos>0 && (spinnerPos-1 < locazioneItems.size())){
                        currentValueChoiceId = locazioneItems.get(spinnerPos -1).locazione_id;
                    }
                    valueIsText = false;
                }
                else if(customComboItems!=null)
                {
                    // With the combo placeholder selected, currentValue stays null and valueIsText
                    // stays true, so null is written.
                    if(spinnerPos>0 && (spinnerPos-1 < customComboItems.size())){
                        currentValue = customComboItems.get(spinnerPos -1).Code;
                        valueIsText = true;
                    }
                } else{
                    Log.d("CESNIMENTO_SALVATAGGIO","SPINNER IS NULL" );
                }
            }
            // Ids are written as an int; if JavaHelper.set throws IllegalStateException for that,
            // the same id is written as a string.
            if(!valueIsText && (currentValue == null || currentValue.isEmpty())) {
                try{
                    JavaHelper.set(lettura, config.FieldName, currentValueChoiceId);
                }catch (IllegalStateException icsException){
                    JavaHelper.set(lettura, config.FieldName, ""+currentValueChoiceId);
                }
            }
            else
                JavaHelper.set(lettura, config.FieldName, currentValue);

        }else{
            Log.d("CESNIMENTO_SALVATAGGIO","SACTIVE VIEW IS NULL FOR "+lettura.indirizzo);
        }
        // Children save after this field on every call, so a nested ubicazione value reaches the
        // same lettura.
        for (Fragment fragment: getChildFragmentManager().getFragments()) {
            if(fragment instanceof ReadingExtraBaseFragment)
                ((ReadingExtraBaseFragment)fragment).saveCurrentFragment();
        }
    }
    @Override
    public void requestFocus(){
        fieldProperties = ReadingHelper.getFieldProperties(getActivity(), config.FieldName);
        if (fieldProperties.ControlType == ReadingFieldProperties.ReadingFieldControlTypes.Text) {
            int controlId = 0;
            if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Text) {
                controlId = R.id.contentReadCensimentoTextPlain;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.LongText) {
                controlId = R.id.contentReadCensimentoTextMultiline;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Integer) {
                controlId = R.id.contentReadCensimentoTextInteger;
            } else if (fieldProperties.DataType == ReadingFieldProperties.ReadingFieldDataTypes.Decimal) {
                controlId = R.id.contentReadCensimentoTextDecimal;
            }
            EditText editText = getView().findViewById(controlId);
            UIHelper.focusAndKeyboard(getActivity(), editText);
            UIHelper.editTextMoveCursorToEnd(editText);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    //when receiving a field update notification
    public void onEvent(ReadingContentMessageEvent event){
        Log.d("LOG_READING_CONTENT","READING SIGNAL ON EVENT censimento");
        // Events arriving before the view exists or after the activity is gone are ignored.
        if(getActivity() != null && getView() != null){
            if("acc_nuova".equals(event.FieldName)){//request the view to reload
                Log.d("LOG_READING_CONTENT","event update for changing accessibility");
                lettura.acc_nuova = event.ValueString;
                if(fieldProperties.IsLocazione) {
                    initView(mRootView);
                }
            }
        }
    }

}
