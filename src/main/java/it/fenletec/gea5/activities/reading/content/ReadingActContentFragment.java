/*
 * Shows one configurable activity field of a reading and keeps its value in an ActivityEntity.
 * onCreate picks the reading's activity whose activity_number equals config.FieldOrder, or
 * creates, saves and appends a new one. initView then shows the widget chosen by act_type: a radio
 * pair for "C", a spinner for "L", a clickable text opening a multi-choice dialog for "K", or an
 * edit field for "T" with optional QR scan. Listeners write choices into mActReading, and
 * saveCurrentFragment stores them. Through EventBus, text matching configured regexes posts
 * ReadingContentMessageEvent, and onEvent fills this field or turns its required check off.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.GuardedOnItemSelectedListener;
import it.fenletec.gea5.common.reading.GuardedTextWatcher;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ReadingActContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReadingActContentFragment extends ReadingBaseFragment {


    /**
     * Bundle key for the serialized config; onCreate reads it back with the same key.
     */
    private static final String ARG_CONFIG = "p_config";
    /**
     * Request code for the QR scan; onActivityResult matches on it.
     */
    private static final int REQUEST_TAKE_QRCODE_ACTIVITY = 5100;

    private ReadingConfigViewAct config;
    /**
     * Starts true; onEvent sets it from a "flag_chiusura" event, and when it is false validateData
     * accepts the field without checking it.
     */
    private boolean mHasToBeFilled = true;
    private TextView mTextView;
    private TextView mTextLabel;
    private Spinner mSpinner;
    private EditText mEditText;
    private EditText mEditTextMultiline;
    private RadioGroup mRadioChoice;
    private RadioButton mRadioChoiceButtonA;
    private RadioButton mRadioChoiceButtonB;
    private View mRootView;
    /**
     * Filled by loadSpinnerItems only when FieldName is not "locazione"; the spinner listener
     * checks this list before mListLocations.
     */
    private List<Catalogo> mListCatalogues;
    /**
     * Filled by loadSpinnerItems only when FieldName is "locazione".
     */
    private List<Locazione> mListLocations;
    /**
     * Set when the QR scan is started; while false, onActivityResult passes every result straight
     * to the superclass.
     */
    private boolean requestingActivityResult;
    /**
     * The persisted activity row that every widget reads its initial value from and writes its
     * current value to.
     */
    private ActivityEntity mActReading;
    private List<ActivityOperation> mListOperations;
    /**
     * Operations currently ticked in the check-list dialog; its insertion order sets the order of
     * the codes in the saved value.
     */
    private List<ActivityOperation> mListCheckedOperations;
    /**
     * While true, the text watcher skips checkRegularExpressions, so values set from code or from
     * an incoming event do not post new events.
     */
    private boolean avoidRegularExpressiosEvaluation;


    public ReadingActContentFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReadingActContentFragment.
     */
    public static ReadingActContentFragment newInstance(int pLetturaIdx, ReadingConfigViewAct a_config) {
        // p_lettura_idx goes into the arguments under a literal key rather than a constant.
        ReadingActContentFragment fragment = new ReadingActContentFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", pLetturaIdx);
        args.putSerializable(ARG_CONFIG, a_config);
        // Sets config directly as well as in the bundle; onCreate replaces it with the value read
        // from the arguments.
        fragment.config = a_config;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // lettura is used right after this call, so it must already be set when onCreate runs.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.config = (ReadingConfigViewAct) getArguments().getSerializable(ARG_CONFIG);
            List<ActivityEntity> listActivities = new ArrayList<>();
            // Linear scan of the reading's activities; when several share the same FieldOrder,
            // only the first match is used.
            for (ActivityEntity a : this.lettura.mActivities) {
                if (a.activity_number == this.config.FieldOrder)
                    listActivities.add(a);
            }
            if (listActivities.size() > 0) {
                this.mActReading = listActivities.get(0);
            } else {
                // No row exists yet for this field, so one is built from the reading's identifiers
                // and the config.
                this.mActReading = new ActivityEntity();
                this.mActReading.reading_id = this.lettura.lettura_id;
                this.mActReading.activity_number = this.config.FieldOrder;
                this.mActReading.entity_id = this.lettura.ente_id;
                this.mActReading.progressive = this.lettura.progressivo;
                this.mActReading.sequence = this.lettura.sequenza;
                this.mActReading.office_id = this.lettura.appalto_id;
                this.mActReading.act_name = this.config.FieldName;
                this.mActReading.act_type = this.config.TypeAct;
                this.mActReading.act_required = this.config.IsRequired;
                // Saved and appended at once, so a later creation of this fragment for the same
                // reading and FieldOrder finds this row instead of creating another.
                this.mActReading.save();
                this.lettura.mActivities.add(this.mActReading);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = mRootView = inflater.inflate(R.layout.fragment_reading_content_activity, container, false);

        // no regex evaluation while the initial values are being set
        avoidRegularExpressiosEvaluation = true;
        // carica contenuto pagina
        initView(rootView);

        return mRootView;
    }

    private void initView(final View rootView) {

        // Debug log of the reading id each time the view is built.
        Log.d("LOG_XML", "ACT_CHOICE_AB INIT VIEW for reading id" + lettura.lettura_id);

        // Any exception during setup is shown as a toast; in that case the EventBus registration
        // below may be skipped, but the regex flag is still reset afterwards.
        try {
            this.mSpinner = (Spinner) rootView.findViewById(R.id.contentReadingActCombo);
            this.mTextView = (TextView) rootView.findViewById(R.id.contentReadingActText);
            this.mEditText = (EditText) rootView.findViewById(R.id.contentReadingActEditText);
            this.mEditTextMultiline = (EditText) rootView.findViewById(R.id.contentReadingActEditTextMultiline);
            this.mTextLabel = (TextView) rootView.findViewById(R.id.contentReadingActLabel);
            this.mRadioChoice = (RadioGroup) rootView.findViewById(R.id.contentReadingActChoice);
            this.mRadioChoiceButtonA = (RadioButton) rootView.findViewById(R.id.contentReadingActChoiceA);
            this.mRadioChoiceButtonB = (RadioButton) rootView.findViewById(R.id.contentReadingActChoiceB);
            ImageButton qrCodeButton = (ImageButton) rootView.findViewById(R.id.contentReadingActQrCode);

            // Every input starts hidden, and only the one for act_type is shown; the QR button is
            // not touched here and becomes visible only for a "T" field with QrCode set.
            this.mSpinner.setVisibility(View.GONE);
            this.mTextView.setVisibility(View.GONE);
            this.mEditText.setVisibility(View.GONE);
            this.mEditTextMultiline.setVisibility(View.GONE);
            this.mRadioChoice.setVisibility(View.GONE);

            this.mTextLabel.setText(this.config.Label);

            // A null or empty stored value falls back to the field of lettura named by
            // defaultValueField, read through JavaHelper.get and cast to String.
            String readingValue = this.mActReading.act_value;
            if(JavaHelper.isNullOrEmpty(readingValue) && !JavaHelper.isNullOrEmpty(this.config.defaultValueField)) {
                readingValue = (String)JavaHelper.get(this.lettura, this.config.defaultValueField);
            }

            // The stored value is the choice text itself, so a value equal to neither FieldChoiceA
            // nor FieldChoiceB leaves both buttons unchecked.
            if ("C".equals(this.mActReading.act_type)){
                this.mRadioChoice.setVisibility(View.VISIBLE);
                this.mRadioChoiceButtonA.setText(this.config.FieldChoiceA);
                this.mRadioChoiceButtonB.setText(this.config.FieldChoiceB);
                if (readingValue != null && this.config.FieldChoiceA.equals(readingValue)) {
                    this.mRadioChoiceButtonA.setChecked(true);
                } else if (readingValue != null && this.config.FieldChoiceB.equals(readingValue)) {
                    this.mRadioChoiceButtonB.setChecked(true);
                }
            }
            else if ("L".equals(this.mActReading.act_type)){
                this.mSpinner.setVisibility(View.VISIBLE);
                // A null value, or a non-numeric one for which tryParse returns null and unboxing
                // fails, ends in the caught NullPointerException and leaves id at 0; "12" gives
                // 12.
                int id =0;
                try{
                id = Ints.tryParse(readingValue);}
                catch (NullPointerException exc){}

                // The spinner value is the numeric id of a catalogue or location entry, stored as
                // a string by the item listener.
                loadSpinnerItems(this.mSpinner, id, readingValue);
            }
            else if ("K".equals(this.mActReading.act_type)) {
                // The text shows the dash-joined operation codes and opens the selection dialog
                // when tapped.
                this.mTextView.setVisibility(View.VISIBLE);
                loadCheckListOperation(readingValue);
            }
            else if ("T".equals(this.mActReading.act_type)) {
                EditText generalEditText = null;
                // "multi" picks the multi-line field; any other TextType uses the single-line
                // field, whose input type is changed only for "single_num" or "single_text".
                if (this.config.TextType != null && this.config.TextType.equals("multi")) {
                    generalEditText = this.mEditTextMultiline;
                }else{
                    generalEditText = this.mEditText;
                    if(this.config.TextType != null && this.config.TextType.equals("single_num")){
                        generalEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }else if(this.config.TextType != null && this.config.TextType.equals("single_text")){
                        generalEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }


                if (generalEditText != null) {

                    generalEditText.setVisibility(View.VISIBLE);


                    // Every text change also saves the entity, including the setText of the
                    // initial value below, which runs while regex evaluation is still disabled.
                    generalEditText.addTextChangedListener(new GuardedTextWatcher(() -> isLetturaActive()) {

                        @Override
                        public void afterTextChangedGuarded(Editable editable) {
                            if(!avoidRegularExpressiosEvaluation)
                                checkRegularExpressions(editable.toString());
                            saveCurrentFragment();
                        }
                    });

                    // With IsEmpty set the field starts blank even when a stored value exists.
                    if (!this.config.IsEmpty) {
                        generalEditText.setText(readingValue);
                    }
                    //visualizza bottone per il qrcode solo se è attivo.
                    if (this.config.QrCode == true) {
                        qrCodeButton.setVisibility(View.VISIBLE);
                        qrCodeButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Marks the pending scan so onActivityResult handles the result
                                // here instead of passing it to the superclass.
                                requestingActivityResult = true;
                                // The scanner is started through the host activity with the
                                // request code above.
                                ReadingActContentFragment.this.getActivity().startActivityForResult(
                                        new Intent(ReadingActContentFragment.this.getActivity(), QrCodeActivity.class),
                                        REQUEST_TAKE_QRCODE_ACTIVITY);
                            }
                        });
                    }
                    // Only for the "matricola" field: on losing focus, non-empty text that differs
                    // from lettura.matricola raises a warning, but the typed value is kept.
                    if (this.config.FieldName.equals("matricola")) {
                        final EditText finalGeneralEditText = generalEditText;
                        generalEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View origin, boolean b) {
                                if (!b) {
                                    if ((finalGeneralEditText.getText().length() != 0)
                                            && !finalGeneralEditText.getText().toString().equals(lettura.matricola))
                                        UIHelper.showWarningAlert(getActivity(),
                                                "La matricola inserita non corrisponde a quella del contatore.");
                                }
                            }
                        });

                    }
                }
            }


            // onCreateView can run again for a new view while unregistering happens only in
            // onDetach and onDestroy, so the check avoids a second registration.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
        // Reset after setup so that later user edits run the regexes.
        avoidRegularExpressiosEvaluation = false;
    }

    /**
     * Adapter position 0 holds the label and list entry i sits at position i+1; e.g. location ids
     * [7, 9, 12] with idx 9 match at i = 1, giving pos 2.
     */
    private void loadSpinnerItems(Spinner oSpinner, int idx, String value) {
        List<String> listaValues = new ArrayList<>();
        int pos = 0, i = 0;

        //fill spinner with first element.
        //The first element shows the label of the spinner.
        //The others shows the items.
        listaValues.add(this.config.Label);

        if (!JavaHelper.isNullOrEmpty(this.config.FieldName) && this.config.FieldName.equals("locazione")) {
            // Locations are filtered by entity and by acc_nuova when it is non-empty, otherwise by
            // acc.
            this.mListLocations = ReadingDataCache.getLocazioniForSpinner(this.lettura.ente_id,
                    (this.lettura.acc_nuova != null && !this.lettura.acc_nuova.isEmpty()) ? this.lettura.acc_nuova : this.lettura.acc);
            for (i = 0; i < this.mListLocations.size(); i++) {
                Locazione oLocazione = this.mListLocations.get(i);
                //visualizza elementi derivati da elenco locazioni
                listaValues.add(oLocazione.descrizione);
                // pos stays 0 when no entry's id equals idx, so the label remains shown.
                if (idx == oLocazione.locazione_id) pos = i + 1;
            }
        } else if (!JavaHelper.isNullOrEmpty(this.config.FieldName)) {
            // Any other non-empty FieldName names the catalogue to load; an empty FieldName leaves
            // both lists null and the spinner shows only the label.
            this.mListCatalogues = ReadingDataCache.getCataloghiForSpinner(this.lettura.ente_id, this.config.FieldName);
            Log.d("LALLA", mListCatalogues.size() + " siz");
            for (i = 0; i < this.mListCatalogues.size(); i++) {
                Catalogo oCatalogo = this.mListCatalogues.get(i);
                //visualizza elementi derivati da elenco cataloghi
                listaValues.add(oCatalogo.descrizione);
                if (idx == oCatalogo.catalogo_id) pos = i + 1;
            }
        }
        Log.d("LOG_CENSIMENTO", "spinner inizializzo con dimensione " + listaValues.size() + " and pos=" + pos);
        ArrayAdapter dataAdapter = new ArrayAdapter(this.getActivity(), R.layout.spinner_item, listaValues);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        oSpinner.setAdapter(dataAdapter);
        // The stored selection is restored only when IsEmpty is false and an entry matched.
        if (this.config.IsEmpty == false && pos > 0) oSpinner.setSelection(pos);

        // The listener only updates the entity in memory; saving happens in saveCurrentFragment.
        oSpinner.setOnItemSelectedListener(new GuardedOnItemSelectedListener(() -> isLetturaActive()) {

            @Override
            public void onItemSelectedGuarded(AdapterView<?> arg0, View arg1,
                                              int position, long id) {
                String c_value = "";
                String c_descr = "";

                // Position 0 or a position beyond the list clears both value and description to
                // empty strings.
                if (mListCatalogues != null) {
                    if(position<=0)
                        c_value = c_descr = "";
                    else {
                        if ((position - 1) >= mListCatalogues.size()) {
                            c_value = c_descr = "";
                        } else {
                            // Position 3 maps to list index 2; the id becomes the value and the
                            // description the shown text.
                            c_value = "" + mListCatalogues.get(position - 1).catalogo_id;
                            c_descr = "" + mListCatalogues.get(position - 1).descrizione;
                        }
                    }
                } else if (mListLocations != null) {
                    if (position > 0) {
                        if ((position - 1) >= mListLocations.size())
                            c_value = c_descr = "";
                        else {
                            c_value = "" + mListLocations.get(position - 1).locazione_id;
                            c_descr =  "" + mListLocations.get(position - 1).descrizione;
                        }
                    } else c_value = c_descr = "";
                }
                mActReading.act_value = c_value ;
                mActReading.act_description = c_descr;

            }

        });


    }

    private void loadCheckListOperation(final String value) {
        // Operations are loaded per entity, and the checked list starts empty and is rebuilt from
        // the text each time the dialog opens.
        this.mListOperations = ReadingsDAO.getActivityOperations(this.lettura.ente_id);
        this.mListCheckedOperations = new ArrayList<>();
        this.mTextView.setText(value);
        // aggiunge un listener sul textView per richiamare la dialog checkbox per la selezione/deselezione delle operazioni da fare
        this.mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckListOperation();
            }
        });
    }

    private void showCheckListOperation() {

        // The text is split on "-", e.g. "A-C-" gives ["A", "C"] because split drops trailing
        // empty strings; an operation is ticked when its code is in this list.
        List<String> listActivityCheck = Arrays.asList(this.mTextView.getText().toString().split("-"));

        String[] listOperation = new String[this.mListOperations.size()];
        boolean[] listCheck = new boolean[this.mListOperations.size() + 1];
        int cont = 0;
        for (ActivityOperation op : this.mListOperations) {
            cont = this.mListOperations.indexOf(op);
            listOperation[cont] = op.description;
            listCheck[cont] = listActivityCheck.contains(op.code);
            // Re-syncing with the text drops ticks changed in a dialog closed without OK, since
            // only OK updates the text.
            if (listCheck[cont] == true) {
                if (this.mListCheckedOperations.contains(op) == false)
                    this.mListCheckedOperations.add(op);
            } else {
                if (this.mListCheckedOperations.contains(op))
                    this.mListCheckedOperations.remove(op);
            }
        }
        androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivityFrag(), androidx.appcompat.R.style.Theme_AppCompat);
        mBuilder.setTitle("Seleziona le operazioni svolte");
        // Ticking or unticking only edits mListCheckedOperations; nothing reaches the entity until
        // OK.
        mBuilder.setMultiChoiceItems(listOperation, listCheck, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                if (isChecked) {
                    if (mListCheckedOperations.contains(mListOperations.get(position)) == false)
                        mListCheckedOperations.add(mListOperations.get(position));
                } else if (mListCheckedOperations.contains(mListOperations.get(position))) {
                    mListCheckedOperations.remove(mListOperations.get(position));
                }
            }
        });
        mBuilder.setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each code and description is followed by "-", e.g. ticking A then C gives
                // "A-C-", in the order the operations were added to the checked list.
                String c_value = "";
                String c_description = "";
                for (ActivityOperation op : mListCheckedOperations) {
                    c_value += op.code + "-";
                    c_description += op.description + "-";
                }
                mActReading.act_value = c_value;
                mActReading.act_description = c_description;
                // Setting the text view does not save; the entity is written later by
                // saveCurrentFragment.
                mTextView.setText(c_value);
            }
        });
        mBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!requestingActivityResult)
            super.onActivityResult(requestCode, resultCode, data);
        else {
            // Only the QR request code is handled here; any other code goes to the superclass.
            switch (requestCode) {

                case REQUEST_TAKE_QRCODE_ACTIVITY:{
                    // Cleared before checking the result, so a cancelled scan also ends the
                    // pending state.
                    requestingActivityResult = false;
                    // Setting the text fires the text watcher, which runs the regexes and saves
                    // the entity; on cancel the field keeps its text.
                    if (resultCode == Activity.RESULT_OK) {
                        // The scanned text goes into whichever text field is the visible one.
                        (mEditTextMultiline.getVisibility() == View.VISIBLE ? mEditTextMultiline : mEditText).setText(data.getStringExtra("result"));
                    }
                }
                break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDetach() {

        // Unregistering happens in both onDetach and onDestroy; the isRegistered check makes
        // whichever runs second do nothing.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }


    @Override
    public boolean validateData() {
        // A positive "flag_chiusura" event turns this off, making the field valid whatever it
        // holds.
        if (!this.mHasToBeFilled) return true;

        // se è obbligatorio, controlliamo se è stato compilato.
        if (this.config.IsRequired) {
            // A required field fails when its value is null or blank, except for the
            // "matricola_nuova" field, which is never reported here.
            if ( ((this.mActReading.act_value == null) || (this.mActReading.act_value.trim().length() <= 0)) &&
                    !this.config.FieldName.equals("matricola_nuova")) {
                // The field label is put into the required-field warning text.
                String message = String.format(getString(R.string.reading_warning_field_required), this.config.Label);
                UIHelper.showWarningAlert(getActivity(), message);
                return false;
            }
        }
        return true;
    }

    @Override
    public void saveCurrentFragment() {
        // If no input is visible, as for an unknown act_type, both stay null and overwrite the
        // stored value and description.
        String c_value = null;
        String c_description = null;
        // The text of whichever text field is visible is copied into the value by this method.
        if (this.mEditText.getVisibility() == View.VISIBLE) {
            c_value = this.mEditText.getText().toString();
            c_description = mEditText.getText().toString();
        } else if (this.mEditTextMultiline.getVisibility() == View.VISIBLE) {
            c_value = this.mEditTextMultiline.getText().toString();
            c_description = mEditTextMultiline.getText().toString();
        } else if (this.mSpinner.getVisibility() == View.VISIBLE) {
            // The spinner value was already written to the entity by its item listener, so it is
            // kept as it is.
            c_value = this.mActReading.act_value;
            c_description = this.mActReading.act_description;
        } else if (this.mRadioChoice.getVisibility() == View.VISIBLE) {
            // With no button checked, value and description stay null.
            int radioButtonId = this.mRadioChoice.getCheckedRadioButtonId();
            if (radioButtonId == R.id.contentReadingActChoiceA) {
                c_value = this.mRadioChoiceButtonA.getText().toString();
                c_description = this.mRadioChoiceButtonA.getText().toString();
            } else if (radioButtonId == R.id.contentReadingActChoiceB) {
                c_value = this.mRadioChoiceButtonB.getText().toString();
                c_description = this.mRadioChoiceButtonB.getText().toString();
            }
        } else if (this.mTextView.getVisibility() == View.VISIBLE) {
            // The value comes from the displayed codes, while the description keeps what the
            // dialog's OK button stored.
            c_value = this.mTextView.getText().toString();
            c_description = this.mActReading.act_description;
        }
        Log.i("ACTCONTENT", "saveCurrentFragment: { value :" + c_value + ", description :" + c_description + "}");
        this.mActReading.act_value = c_value;
        this.mActReading.act_description = c_description;
        // Called on every text change of a "T" field, so each keystroke persists the entity.
        this.mActReading.save();
        return;

    }

    @Override
    public void requestFocus() {
        // Does nothing for this field.
        ;
    }

    @Override
    public boolean hasModifiedData() {
        // Returns false for every state.
        return false;
    }

    private void checkRegularExpressions(String value) {
        if (this.config.regularExpressions != null) {
            for (ReadingConfigViewAct.RegularExpression regexp : this.config.regularExpressions) {
                // Each pattern must match the whole value and must have at least one capturing
                // group, since group(1) is read; e.g. "(\\d+)-.*" on "123-A" posts "123".
                Pattern p = Pattern.compile(regexp.code);
                Matcher m = p.matcher(value);
                if (m.matches()) {
                    // Each matching expression posts its own event, tagged with this reading and
                    // the target field name from the config.
                    ReadingContentMessageEvent evt = new ReadingContentMessageEvent(this.lettura.lettura_id,
                            regexp.fieldName,
                            m.group(1));
                    EventBus.getDefault().post(evt);
                }
            }
        }
    }

    public void onEvent(ReadingContentMessageEvent event) {

        Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");

        // Events for another reading are ignored; a Lettura_id of 0 passes this check, but the
        // "flag_chiusura" branch still needs an exact match.
        if (event.Lettura_id != 0 && event.Lettura_id != this.lettura.lettura_id)
            return;
        try {
            // Events arriving when the fragment has no activity or view are dropped.
            if (this.getActivity() == null || this.getView() == null) {
                return;
            }

            if (event.FieldName != null && event.FieldName.equalsIgnoreCase("flag_chiusura")) {
                if (event.Lettura_id == this.lettura.lettura_id) {
                    // A value above 0 lifts the required check and 0 or below restores it; a
                    // non-numeric value makes unboxing fail, which the catch below absorbs.
                    int value = Ints.tryParse(event.ValueString);
                    this.mHasToBeFilled = false;
                    if (value <= 0) this.mHasToBeFilled = true;

                }
            } else if (event.FieldName != null && event.FieldName.equals(this.config.FieldName)) {
                // Disables regex evaluation so that filling this field from an event does not post
                // events again.
                avoidRegularExpressiosEvaluation = true;
                // Only the single-line edit field and the spinner take incoming values.
                if (this.mEditText.getVisibility() == View.VISIBLE) {
                    this.mEditText.setText(event.ValueString);
                } else if (this.mSpinner.getVisibility() == View.VISIBLE) {
                    if (this.mListCatalogues != null) {
                        for (int i = 0; i < this.mListCatalogues.size(); i++) {
                            Catalogo o = this.mListCatalogues.get(i);
                            // Each catalogue's sinonimi is a comma-separated list compared exactly
                            // with the value, e.g. "R,ROSSO" matches "ROSSO"; the first matching
                            // catalogue is selected at position i+1.
                            if (!JavaHelper.isNullOrEmpty(o.sinonimi)) {
                                String[] array_sinonimi = o.sinonimi.split(",");
                                boolean found = false;
                                for (String sinonimo : array_sinonimi) {
                                    if (sinonimo.equals(event.ValueString)) {
                                        this.mSpinner.setSelection(i + 1);
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) break;
                            }
                        }
                    }
                }
                avoidRegularExpressiosEvaluation = false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
