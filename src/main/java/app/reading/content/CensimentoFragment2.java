/*
 * Shows one editable census field of a LetturaExtra record and writes the user's entry back to
 * that record when onReady is called. It builds a FieldDescriptor from the configured field name
 * and uses it to choose either a text box or a dropdown, then pre-fills that control from the
 * record. setupView hides every control, reveals the matching one and stores it in currentView,
 * which onReady later reads. Each dropdown is filled from catalogues, locations or the
 * descriptor's options, and always starts with a placeholder row at position 0. Required fields
 * subscribe to the EventBus, so a ReadingEvent with key acc_nuova (this class posts one when its
 * own field is acc_nuova) rebuilds the location list. Picking a location flagged for a description
 * adds a nested instance of this fragment, and onReady and canLoadData are chained to that child.
 */
package app.reading.content;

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

import app.core.AppUtils;
import app.core.DialogUtils;
import app.core.StringUtils;
import app.reading.FieldDescriptor;
import app.reading.NamedValue;
import app.reading.ReadingHelper;
import app.reading.SpinnerDataSource;

import events.ReadingEvent;
import de.greenrobot.event.EventBus;
import reading.ui.InstanceIdFragment;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CensimentoFragment2 extends InstanceIdFragment {

    /**
     * Bundle key under which newInstance stores the configuration; onCreate reads it back, so the
     * config survives when the framework recreates the fragment.
     */
    private static final String ARG_PARAM_CONFIG = "p_config";

    private ReadingConfigViewCensimento config;
    /**
     * Record being edited: setupView reads it for pre-fill and onReady writes into it. newInstance
     * does not set it, so the creator must assign it before onCreateView runs, as the listener
     * below does for nested instances.
     */
    public LetturaExtra lettura;

    private View rootView;
    private FieldDescriptor field;
    /**
     * The control that setupView made visible. onReady reads its value from here; setupView never
     * resets it to null.
     */
    private View currentView;
    /**
     * Only one of these three lists is filled per loadSpinner call. The selection listener and
     * onReady test them in the order catalogi, locazioni, comboItems to map a spinner position
     * back to a value.
     */
    private List<Catalogo> catalogi;
    private List<Locazione> locazioni;
    private List<NamedValue> comboItems;
    private EditText editText;
    private Spinner spinner;
    /**
     * The selection listener posts a ReadingEvent only once this is true and shouldReload() holds.
     * The first callback on a reloading field only sets it, so the callback a Spinner fires after
     * setAdapter is not broadcast.
     */
    private boolean selectionDone = false;

    public static CensimentoFragment2 newInstance(ReadingConfigViewCensimento config) {
        CensimentoFragment2 fragment = new CensimentoFragment2();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM_CONFIG, config);
        // Also assigned directly so the config is usable before onCreate runs; onCreate then
        // replaces it with the copy from the arguments.
        fragment.config = config;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewCensimento) getArguments().getSerializable(ARG_PARAM_CONFIG);
            Log.d("LOG_CENSIMENTO", "CENSIMENTONEW INSTANCE CONFIG " + config.FieldCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reading_content_censimento, container, false);
        setupView(rootView);
        return rootView;
    }

    private void setupView(final View view) {
        Log.d("LOG_XML", "CENSIMENTO EXTRA INIT VIEW ");
        try {

            // LAYOUT ELEMENTS
            View ind = view.findViewById(R.id.contentReadCensimentoIndenter);
            // Indented fields, such as the nested location-description field, show a spacer view
            // before the control.
            ind.setVisibility(config.IsIndented ? View.VISIBLE : View.GONE);

            // FIELD DESCRIPTOR
            field = ReadingHelper.createFieldSpec(getActivity(), config.FieldName);
            // A non-empty configured label replaces the descriptor's label, which is then used for
            // the thumbnail name, the spinner placeholder and the warning texts.
            if (config.Label != null && config.Label.length()>0){
                field.label=config.Label;
            }
            // Subscription follows field.required. Because onEvent can rerun setupView,
            // registration is checked first: greenrobot EventBus throws if the same subscriber
            // registers twice.
            if (field.required){
                if (!EventBus.getDefault().isRegistered(this)){
                    EventBus.getDefault().register(this);
                }
            } else {
                if (EventBus.getDefault().isRegistered(this)){
                    EventBus.getDefault().unregister(this);
                }
            }
            // The drawable is looked up by a name built from the label, e.g. label "foo" looks for
            // drawable thumb_foo. getIdentifier returns 0 when no such drawable exists, and in
            // that case the thumbnail is hidden.
            String thumbName = "thumb_".concat(field.label);
            int resId = getResources().getIdentifier(thumbName, "drawable",
                    "it.fenletec.gea5.smat");

            ImageView thumb = (ImageView) view.findViewById(R.id.censimento_thumb);
            if (resId == 0) {
                thumb.setVisibility(View.GONE);
            } else {
                thumb.setImageResource(resId);
            }

            // Prepare container elements for view hiding
            View spinner = view.findViewById(R.id.contentReadCensimentoCombo);
            // All five controls start hidden so that only the chosen one shows, also when
            // setupView runs again for the same view.
            spinner.setVisibility(View.GONE);

            View text = view.findViewById(R.id.contentReadCensimentoTextPlain);
            text.setVisibility(View.GONE);

            text = view.findViewById(R.id.contentReadCensimentoTextInteger);
            text.setVisibility(View.GONE);

            text = view.findViewById(R.id.contentReadCensimentoTextDecimal);
            text.setVisibility(View.GONE);

            text = view.findViewById(R.id.contentReadCensimentoTextMultiline);
            text.setVisibility(View.GONE);

            // CONTROL FOR DATA ENTRY
            editText = null;

            String hint = config.FieldName;
            this.spinner = null;

            // A Text control picks one of four EditText variants by data type. Any other data
            // type, or any other control type, leaves both editText and spinner null, so no
            // control is shown.
            if (field.controlType == FieldDescriptor.ControlType.Text) {

                if (field.dataType == FieldDescriptor.DataType.Text) {
                    editText = (EditText) view
                            .findViewById(R.id.contentReadCensimentoTextPlain);
                } else if (field.dataType == FieldDescriptor.DataType.LongText) {
                    editText = (EditText) view
                            .findViewById(R.id.contentReadCensimentoTextMultiline);
                } else if (field.dataType == FieldDescriptor.DataType.Integer) {
                    editText = (EditText) view
                            .findViewById(R.id.contentReadCensimentoTextInteger);
                } else if (field.dataType == FieldDescriptor.DataType.Decimal) {
                    editText = (EditText) view
                            .findViewById(R.id.contentReadCensimentoTextDecimal);
                }

            } else if (field.controlType == FieldDescriptor.ControlType.Spinner) {
                this.spinner = (Spinner) view
                        .findViewById(R.id.contentReadCensimentoCombo);
            }

            // SHOW/HIDE/SET VALUE FOR THE CONTROL

            Log.d("LOG_XML", "the data type for the censimento is " + field.dataType);
            Log.d("LOG_XML", "the control type for the censimento is " + field.controlType);
            if (editText != null) {
                currentView = editText;
                editText.setVisibility(View.VISIBLE);
                editText.setHint(hint);
                // The length filter replaces any filters the EditText already had; a length of 0
                // or less leaves them unchanged.
                if (field.length > 0) {
                    final InputFilter lengthFilter = new InputFilter.LengthFilter(
                            field.length);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = lengthFilter;

                    // set the new filters
                    editText.setFilters(filterArray);
                }
                // Pre-fill order: first the value stored under the field name; if that is blank
                // and the config is not marked empty, the property named by the label. For
                // example, the nested field with name ubicazione_nuova and label ubicazione starts
                // from the record's existing ubicazione when ubicazione_nuova is blank.
                String currentValue = (String) StringUtils.getFieldValue(lettura, config.FieldName);
                Log.d("LOG_XML", "CENSIMENTO CURRENT VALUE " + currentValue);
                if (!StringUtils.isBlank(currentValue)) {
                    editText.setText(currentValue);
                } else if (!config.IsEmpty ) {
                    String current = (String) StringUtils.getFieldValue(lettura, config.Label);
                    editText.setText(current);
                }
                // When focus is requested, the keyboard opens after a delay and the cursor moves
                // past any pre-filled text.
                if (config.IsFocusRequested){
                    DialogUtils.showKeyboardDelayed(getActivity(),editText);
                    DialogUtils.moveCursorToEnd(editText);

                    EditText plainText = (EditText) view
                            .findViewById(R.id.contentReadCensimentoTextPlain);

                    if (editText.equals(plainText)){
                        // Background task scheduled 300 ms later for plain text controls
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Instrumentation();
                                    }
                                });
                            }
                        };
                        timer.schedule(timerTask, 300);
                    }
                } else {
                    // Without a focus request, focus is cleared so that the keyboard does not open
                    // for this field.
                    DialogUtils.clearFocus(getActivity(), editText);
                }

            } else if (this.spinner != null) {
                Log.d("LOG_XML", "CENSIMENTO HAS SPINNER ");
                currentView = this.spinner;
                this.spinner.setVisibility(View.VISIBLE);
                // i and str carry the current value into loadSpinner: an integer id for Integer
                // data, a string for every other data type.
                int i = 0;
                String str = null;
                if (field.dataType == FieldDescriptor.DataType.Integer) {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER INTEGER");
                    // The cast throws if the property is not an Integer, and a null value counts
                    // as 0. That exception reaches the outer catch and is shown as a toast. Only
                    // the fallback read is guarded locally.
                    Integer storedInt = (Integer) StringUtils.getFieldValue(lettura, config.FieldName);
                    i = storedInt != null ? storedInt : 0;
                    // A stored 0 is treated as unset and replaced by the property named by the
                    // label; if that read fails, i stays 0.
                    if (i==0) {
                        try {
                            i = (Integer) StringUtils.getFieldValue(lettura, config.Label);
                        } catch (Exception e) {
                            Log.d("LOG_CENSIMENTO", "CENSIMENTO JavaHelper.get(lettura, config.Label)" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER STRING");
                    str = (String) StringUtils.getFieldValue(lettura, config.FieldName);
                    // A null or empty string value falls back to the property named by the label,
                    // just as the integer case does.
                    if (str == null || str.isEmpty()) {
                        str = (String) StringUtils.getFieldValue(lettura, config.Label);
                    }
                }
                Log.d("LOG_XML", "CENSIMENTO LOAD SPINNER Integer =" + i + " String=" + str);
                loadSpinner(this.spinner, i, str);
            }
        } catch (Exception e) {
            // Any exception during setup is only reported as a toast, so the field can be left
            // partly set up, for example with every control still hidden.
            Log.d("LOG_XML", "CENSIMENTO EXCEPTION " + field);
            showException(e, DialogUtils.MessageType.Toast);
        }
    }

    /**
     * Builds the item list with a placeholder at position 0 followed by one entry per source item.
     * The matching position is 1 plus the list index, and the last match wins. For example,
     * currentIndex 7 with catalogue ids [3, 7, 9] selects position 2. With no match, the position
     * stays 0.
     */
    private void loadSpinner(Spinner spinner, int currentIndex, String currentValue) {
        // READ THE DATA SOURCE
        List<String> items = new ArrayList<String>();

        // The placeholder is a generic choose prompt when the label equals one specific string
        // resource; otherwise it is the label itself.
        if (field.label != null && field.label.equals(getResources().getString(R.string.lettura_segnalazione_sotto))) {
            items.add(getResources().getString(R.string.spinner_choose_the));
        } else {
            items.add(field.label);
        }

        Log.d("LOG_CENSIMENTO", "CENSIMENTO LOAD SPINNER ITEMS   current values  " + currentValue + currentIndex);
        Log.d("LOG_XML", " current values  " + currentValue + currentIndex);
        Log.d("LOG_XML", " field properties " + field.toString());

        Log.d("LOG_XML", " field properties locazione" + field.required);
        Log.d("LOG_XML", " field properties comboitems" + field.options);
        Log.d("LOG_XML", " field properties cataloghi" + field.defaultValue);

        int i = 0;

        // Data source choice: a non-blank defaultValue is used as the catalogue key; otherwise a
        // required field lists locations; otherwise the descriptor's options are used.
        if (!StringUtils.isBlank(field.defaultValue)) {
            catalogi = SpinnerDataSource.getCataloghi(lettura.ente_id, field.defaultValue);
            int selected = 0;

            for (; i < catalogi.size(); i++) {

                Catalogo catalogo = catalogi.get(i);
                items.add(catalogo.descrizione);

                if (currentIndex == catalogo.catalogo_id) {
                    selected = 1 + i;
                }
            }
            i = selected;
        } else if (field.required) {

            // Locations are looked up by the new acc value when it is set, and by the original acc
            // otherwise. onEvent changes acc_nuova and reruns setupView to reload this list.
            String acc = lettura.acc_nuova;
            if (acc != null && !acc.isEmpty()) {
                locazioni = SpinnerDataSource.getLocazioni(lettura.ente_id, lettura.acc_nuova);
            } else {
                locazioni = SpinnerDataSource.getLocazioni(lettura.ente_id, lettura.acc);
            }


            Log.d("LOG_XML", "spinner locazione  " + lettura.ente_id + lettura.acc);
            int selected = 0;

            for (; i < locazioni.size(); i++) {

                Locazione loc = locazioni.get(i);
                Log.d("LOG_XML", "spinner locazione  loc" + loc.descrizione);

                items.add(loc.descrizione);

                if (currentIndex == loc.locazione_id) {
                    Log.d("LOG_XML", "spinner locazione selected code" + loc.codice);
                    selected = 1 + i;
                }
            }
            i = selected;
        } else {
            // Options are shown through the string resource at item.index but matched against
            // currentValue by item.label, which is also the value that is saved.
            if (field.options != null) {
                comboItems = field.options;
                int selected = 0;
                for (; i < comboItems.size(); i++) {

                    NamedValue item = comboItems.get(i);
                    items.add(getString(item.index));

                    if (currentValue != null) {
                        if (currentValue.equals(item.label)) {
                            selected = 1 + i;
                        }
                    }
                }
                i = selected;
            }

        }

        Log.d("LOG_CENSIMENTO", "spinner inizializzo con dimensione " + items.size() + " and pos=" + i);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The stored value is preselected only when the config is not marked empty and a match was
        // found; otherwise the placeholder stays selected.
        if (!config.IsEmpty && i > 0) {
            spinner.setSelection(i);
        }

        spinner.setOnItemSelectedListener((new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {

                Log.d("LOG_READING_CONTENT", "READING onItemSelected CENSIMENTO POS: " + arg2);

                ReadingEvent ev = new ReadingEvent();

                int id = 0;
                String val = "";
                boolean str = false;
                if (catalogi==null){
                    if (locazioni!=null){

                        // Every child fragment is removed on each selection, so a previously added
                        // description field is dropped before a new one may be added.
                        for(Fragment fragment: getChildFragmentManager().getFragments()) {
                            getChildFragmentManager().beginTransaction().remove(fragment).commit();
                        }

                        if (arg2 > 0) {
                            int idx = arg2 - 1;

                            if (idx < locazioni.size()) {
                                Locazione loc = locazioni.get(idx);
                                id = loc.locazione_id;
                                val = "";
                                // A location with flag_descrizione_ubicazione above 0 adds an
                                // indented, focused child field for ubicazione_nuova. The child
                                // shares this fragment's record, so it writes into the same
                                // LetturaExtra.
                                if (loc.flag_descrizione_ubicazione>0){
                                    ReadingConfigViewCensimento ubiConfig = new ReadingConfigViewCensimento("ubicazione_nuova", true,"");
                                    ubiConfig.Label="ubicazione";
                                    ubiConfig.IsIndented=true;
                                    ubiConfig.IsFocusRequested=true;
                                    CensimentoFragment2 cfragment = CensimentoFragment2.newInstance(ubiConfig);
                                    cfragment.lettura = lettura;
                                    getChildFragmentManager().beginTransaction().add(R.id.contentReadCensimentoContainer,cfragment, "segnfragch").commitAllowingStateLoss();
                                }
                            }
                        }
                    } else {
                        // For option lists, the posted event value is the option label rather than
                        // a numeric id.
                        str = true;
                        if (comboItems!=null && arg2 > 0) {
                            int idx = arg2 - 1;
                            if (idx < comboItems.size()) {
                                val = comboItems.get(idx).label;
                            }
                        }
                    }
                } else {
                    if (arg2 > 0) {
                        int idx = arg2 - 1;
                        if (idx < catalogi.size()) {
                            id = catalogi.get(idx).catalogo_id;
                        }
                    }
                    AppUtils.logStep(getActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: CENSIMENTO catalogo id " + id);
                }

                // A change to acc_nuova is written to the record at once through onReady.
                // selectionDone becomes true when the chosen value equals the original acc or is
                // non-empty; when acc is null, this check is skipped.
                if ("acc_nuova".equals(config.FieldName)) {
                    CensimentoFragment2.this.onReady();
                    if (!selectionDone && lettura.acc!=null) {
                        selectionDone = lettura.acc.equals(val) || !val.isEmpty();
                    }
                }
                // An event is posted only for reloading fields that have had their first callback
                // and show no locations. Its value is the label or the id as text, e.g. catalogue
                // id 7 gives "7".
                if(shouldReload() && selectionDone && (locazioni==null || locazioni.size()==0)){
                    ev.key=config.FieldName;
                    ev.value = str ? val : "" + id;
                    EventBus.getDefault().post(ev);
                }else if (shouldReload()){
                    selectionDone = true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        }));
    }

    /**
     * Validation for required fields: integers and decimals must be non-null and at least 0 (a
     * catalogue or location choice above 0, as 0 is the placeholder), and text must be non-blank.
     * Nested child forms must also pass before data can load.
     */
    @Override
    public boolean canLoadData(){
        if (config.IsRequired){
            boolean ok=true;
            if (field.dataType==FieldDescriptor.DataType.Integer){
                Integer intVal;
                try{
                    intVal = (Integer)StringUtils.getFieldValue(lettura, config.FieldName);
                }
                catch(ClassCastException ex){
                    intVal = Ints.tryParse((String)StringUtils.getFieldValue(lettura, config.FieldName));
                }
                if ( intVal==null){
                    DialogUtils.showWarning(getActivity(), String.format(getString(R.string.reading_warning_field_numeric), field.label));
                    return false;
                }
                ok = (catalogi != null || locazioni != null) ? intVal > 0 : intVal >= 0;
            }else if (field.dataType==FieldDescriptor.DataType.Decimal){
                Float floatVal =(Float)StringUtils.getFieldValue(lettura, config.FieldName);
                // A null Float counts as a missing value.
                ok = (floatVal!=null && floatVal>=0);
            } else {
                // Every data type other than Integer and Decimal is read as a String; whitespace
                // alone counts as empty.
                String str = (String)StringUtils.getFieldValue(lettura, config.FieldName);
                ok = str!=null && str.trim().length()>0;
            }
            if (!ok) {
                String msg = String.format(getString(R.string.reading_warning_field_required), field.label);
                DialogUtils.showWarning(getActivity(), msg);
                return false;
            }
        }

        // Nested child fields, such as the location description, must also pass; the first child
        // that fails stops the check.
        for(Fragment fragment: getChildFragmentManager().getFragments()) {
            if (fragment instanceof InstanceIdFragment){
                if (!((InstanceIdFragment) fragment).canLoadData()){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Copies the visible control's value into the record, then does the same for each nested
     * child. Text boxes are stored as their text. Catalogue and location choices are stored as
     * ids, and option choices as their label. A placeholder selection stores id 0 or a null label.
     */
    @Override
    public void onReady(){
        View view = currentView;

        // get the selected value for the field
        if (view != null) {

            String str = null;
            int id = 0;
            boolean isInt = false;

            if (view instanceof EditText) {
                str = ((EditText) view).getText().toString();
                isInt = false;
            } else if (view instanceof Spinner) {

                // Position 0 is the placeholder, so only positions above 0 map to list index
                // position minus 1.
                int idx = ((Spinner) view).getSelectedItemPosition();
                if (catalogi!=null) {
                    isInt = true;
                    if (idx > 0) {
                        idx = idx - 1;
                        if (idx < catalogi.size()) {
                            id = catalogi.get(idx).catalogo_id;
                        }
                    }
                }  else if (this.locazioni!=null) {
                    isInt = true;

                    if (idx > 0) {
                        idx = idx - 1;
                        if (idx < locazioni.size()) {
                            id = locazioni.get(idx).locazione_id;
                        }
                    }
                } else if (comboItems!=null){
                    if (idx > 0) {
                        idx = idx - 1;
                        if (idx < comboItems.size()) {
                            str = comboItems.get(idx).label;
                        }
                    }
                } else {
                    Log.d("CESNIMENTO_SALVATAGGIO", "SPINNER IS NULL");
                }
            }
            // Ids are first written as an int. If the setter throws IllegalStateException, the
            // write is retried with the id as text, e.g. "7".
            if (isInt && (str == null || str.isEmpty())) {
                try {
                    StringUtils.setFieldValue(lettura, config.FieldName, id);
                } catch (IllegalStateException ex) {
                    StringUtils.setFieldValue(lettura, config.FieldName, "" + id);
                }
            } else {
                StringUtils.setFieldValue(lettura, config.FieldName, str);
            }
        } else {
            Log.d("CESNIMENTO_SALVATAGGIO", "SACTIVE VIEW IS NULL FOR " + lettura.indirizzo);
        }

        for(Fragment fragment: getChildFragmentManager().getFragments()) {
            if (fragment instanceof InstanceIdFragment){
                ((InstanceIdFragment) fragment).onReady();
            }
        }
    }

    /**
     * Ignores events while the fragment has no activity or view. For acc_nuova, it updates the
     * record and, for required fields, rebuilds the view so the location list reloads for the new
     * value.
     */
    public void onEvent(ReadingEvent ev) {
        Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");
        if (getActivity() == null || getView() == null) {
            return;
        }
        if ("acc_nuova".equals(ev.key)) {
            Log.d("LOG_READING_CONTENT", "event update for changing accessibility");
            lettura.acc_nuova=ev.value;
            if(field.required) {
                setupView(rootView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the subscription made in setupView, so a destroyed fragment no longer receives
        // events.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }

    }
}
