/*
 * Builds the input for one configured activity field and binds it to an Attivita record, which it
 * either loads for the entity and field name or creates fresh. onCreate reads the arguments
 * written by newInstance and prepares attivita. initView then shows only the widget that matches
 * act_type: a radio pair, a catalogue spinner, an operation checklist or a text box. It also wires
 * listeners that copy the user's choice into act_value and act_description. validateData and
 * saveCurrentFragment both read attivita and the widgets, so they need onCreate and onCreateView
 * to have run first.
 */
package it.fenletec.gea5.activities.form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Catalogo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * T is the model class of the entity that supplies default values; it is loaded by id in onCreate.
 */
public class AttivitaFragment<T extends Model> extends BaseFragment {

    /**
     * Argument keys that newInstance writes into the Bundle and onCreate reads back.
     */
    private static final String ARG_ENTITY_ID = "p_entity_id";
    private static final String ARG_ENTITY_EXTERNAL_ID = "p_entity_external_id";
    private static final String ARG_ENTITY_TYPE = "p_entity_type";
    private static final String ARG_ENTE_ID = "p_ente_id";
    private static final String ARG_CONFIG = "p_config";
    private static final String ARG_FORCE_NEW_DATA = "p_force_new_data";

    /**
     * Assigned directly in newInstance and assigned again from the arguments in onCreate.
     */
    private ReadingConfigViewAct config;
    private String externalEntityId;
    private int enteId;
    /**
     * Set only when an entity id argument is present; used solely as the source of a default value
     * in initView.
     */
    private T entity;

    private TextView mTextLabel;
    private RadioGroup mRadioChoice;
    private RadioButton mRadioChoiceButtonA;
    private RadioButton mRadioChoiceButtonB;
    private EditText mEditText;
    private EditText mEditTextMultiline;
    private Spinner mSpinner;
    private TextView mTextView;
    /**
     * Filled by loadCheckListOperation; its order fixes the row order of the checklist dialog.
     */
    private List<ActivityOperation> mListOperations;
    /**
     * Operations currently ticked in the dialog; it is rebuilt from the text view each time the
     * dialog opens.
     */
    private List<ActivityOperation> mListCheckedOperations;
    /**
     * Catalogue i sits at spinner position i+1, because position 0 holds the label placeholder; it
     * stays null when config.FieldName is empty.
     */
    private List<Catalogo> mListCatalogues;

    /**
     * True only between a QR scan launch and the matching result, so onActivityResult handles code
     * 5100 only for the fragment that launched the scan.
     */
    private boolean requestingActivityResult;

    /**
     * Record shared by every widget listener and saved by saveCurrentFragment.
     */
    private Attivita attivita;

    /**
     * Also rewrites entita_id on the record, so a later save binds it to the new id; attivita must
     * already exist, so this only works after onCreate.
     */
    public void setExternalEntityId(String externalEntityId) {
        this.externalEntityId = externalEntityId;
        this.attivita.entita_id = externalEntityId;
    }

    /**
     * The entity id is stored only when non-null; when the key is absent, onCreate reads its -1
     * default and loads no entity.
     */
    public static <T> AttivitaFragment newInstance(Long entityId, String entityExternalId, Class<T> entityType, int enteId, ReadingConfigViewAct config, boolean forceNewData) {
        AttivitaFragment fragment = new AttivitaFragment();
        Bundle args = new Bundle();
        if(entityId != null)
            args.putLong(ARG_ENTITY_ID, entityId);
        args.putSerializable(ARG_CONFIG, config);
        args.putString(ARG_ENTITY_EXTERNAL_ID, entityExternalId);
        args.putSerializable(ARG_ENTITY_TYPE, entityType);
        args.putInt(ARG_ENTE_ID, enteId);
        args.putBoolean(ARG_FORCE_NEW_DATA, forceNewData);
        fragment.config = config;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            try {
                config = (ReadingConfigViewAct) args.getSerializable(ARG_CONFIG);
                Class<T> type = (Class<T>) args.getSerializable(ARG_ENTITY_TYPE);
                externalEntityId = args.getString(ARG_ENTITY_EXTERNAL_ID);
                enteId = args.getInt(ARG_ENTE_ID);
                boolean forceNewData = args.getBoolean(ARG_FORCE_NEW_DATA);

                long entityId = args.getLong(ARG_ENTITY_ID, -1);
                if(entityId != -1) {
                    entity = (T) Model.load(type, entityId);
                }

                // An existing record is looked up by entity type, external id and field name,
                // unless there is no external id or forceNewData is true; in either of those cases
                // a new record is always built below.
                attivita = (externalEntityId == null || forceNewData) ? null : AttivitaDAO.getByEntityAndName(type, externalEntityId, config.FieldName);
                if(attivita == null) {
                    attivita = new Attivita();
                    attivita.entita_id = externalEntityId;
                    // entita_tipo holds the ActiveAndroid table name of the entity class.
                    attivita.entita_tipo = Cache.getTableInfo(type).getTableName();
                    attivita.activity_number = config.FieldOrder;
                    attivita.act_name = config.FieldName;
                    attivita.act_type = config.TypeAct;
                    // Each new record gets a random UUID.
                    attivita.uuid = UUID.randomUUID().toString();
                }
            }
            catch(Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_attivita, container, false);
        initView(view);
        return view;
    }

    /**
     * Hides every widget, then shows the one that matches act_type and returns; a type matching
     * none of the four branches leaves them all hidden. Exceptions are reported as a toast.
     */
    private void initView(View view) {
        try {
            mSpinner = view.findViewById(R.id.contentReadingActCombo);
            mTextView = view.findViewById(R.id.contentReadingActText);
            mEditText = view.findViewById(R.id.contentReadingActEditText);
            mEditTextMultiline = view.findViewById(R.id.contentReadingActEditTextMultiline);
            mTextLabel = view.findViewById(R.id.contentReadingActLabel);
            mRadioChoice = view.findViewById(R.id.contentReadingActChoice);
            mRadioChoiceButtonA = view.findViewById(R.id.contentReadingActChoiceA);
            mRadioChoiceButtonB = view.findViewById(R.id.contentReadingActChoiceB);
            ImageButton mEditTextQrCode = view.findViewById(R.id.contentReadingActQrCode);

            mSpinner.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mEditText.setVisibility(View.GONE);
            mEditTextMultiline.setVisibility(View.GONE);
            mRadioChoice.setVisibility(View.GONE);

            mTextLabel.setText(config.Label);

            String val = attivita.act_value;

            // The entity property named by defaultValueField is used only when the record holds no
            // value yet; its result is cast to String.
            if(entity != null && JavaHelper.isNullOrEmpty(val) && !JavaHelper.isNullOrEmpty(config.defaultValueField)) {
                val = (String)JavaHelper.get(entity, config.defaultValueField);
            }

            if ("C".equals(attivita.act_type)) {
                mRadioChoice.setVisibility(View.VISIBLE);
                mRadioChoiceButtonA.setText(config.FieldChoiceA);
                mRadioChoiceButtonB.setText(config.FieldChoiceB);
                // The button whose label equals the current value is pre-checked; if neither label
                // matches, neither button is checked.
                if(config.FieldChoiceA.equals(val))
                    mRadioChoiceButtonA.setChecked(true);
                else if(config.FieldChoiceB.equals(val))
                    mRadioChoiceButtonB.setChecked(true);
                // Value and description both become the checked label, or null if no button is
                // found for the id.
                mRadioChoice.setOnCheckedChangeListener((group, checkedId) -> {
                    RadioButton checked = group.findViewById(checkedId);
                    attivita.act_value = checked != null ? checked.getText().toString() : null;
                    attivita.act_description = attivita.act_value;
                });

                return;
            }

            if ("L".equals(attivita.act_type)) {
                mSpinner.setVisibility(View.VISIBLE);
                int valCatalogo = 0;
                try {
                    // unboxing a failed parse throws NullPointerException
                    valCatalogo = Ints.tryParse(val);
                }
                catch(NullPointerException nullExp) {
                    // Both a null value and a non-numeric one end here, so "abc" gives catalogue
                    // id 0.
                    valCatalogo = 0;
                }
                loadSpinnerItems(mSpinner, valCatalogo, val);
                return;
            }

            if ("K".equals(attivita.act_type)) {
                mTextView.setVisibility(View.VISIBLE);
                // The text view shows the stored dash-joined codes; tapping it opens the checklist
                // dialog.
                loadCheckListOperation(val);
                return;
            }

            if ("T".equals(attivita.act_type)) {
                EditText etInputText = null;

                // "multi" picks the multiline box; otherwise the single-line box is used, with a
                // numeric keyboard for "single_num", a text keyboard for "single_text", and the
                // layout's own input type for any other value or null.
                if (config.TextType != null && config.TextType.equals("multi")) {
                    etInputText = view.findViewById(R.id.contentReadingActEditTextMultiline);
                } else {
                    etInputText = view.findViewById(R.id.contentReadingActEditText);
                    if(config.TextType != null && config.TextType.equals("single_num")) {
                        etInputText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    else if(config.TextType != null && config.TextType.equals("single_text")) {
                        etInputText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }

                if (etInputText != null) {
                    etInputText.setVisibility(View.VISIBLE);
                    // Every edit, including a programmatic setText, is mirrored into value and
                    // description.
                    etInputText.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable text) {
                            attivita.act_value = text.toString();
                            attivita.act_description = text.toString();
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }
                    });

                    // The watcher is attached before setText, so a pre-filled value is also
                    // written into attivita; with IsEmpty the box starts blank and the record's
                    // value is cleared.
                    if (!config.IsEmpty) {
                        etInputText.setText(val);
                    } else {
                        attivita.act_value = "";
                        attivita.act_description = "";
                    }

                    if (config.QrCode) {
                        mEditTextQrCode.setVisibility(View.VISIBLE);

                        mEditTextQrCode.setOnClickListener(v -> {
                            // The scan is started through the host activity, so its result arrives
                            // there first; this fragment acts on it only if its onActivityResult
                            // is called while this flag is set.
                            requestingActivityResult = true;
                            Intent intent = new Intent(getActivity(), QrCodeActivity.class);
                            getActivity().startActivityForResult(intent, 5100);
                        });
                    }
                }
            }
        } catch(Exception exp) {
            logException(exp, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Position 0 is always config.Label as a placeholder. For example, with catalogues whose ids
     * are 7 and 9 and idSelezionato 9, the list is [Label, desc7, desc9] and selected becomes 2.
     */
    private void loadSpinnerItems(Spinner spinner, int idSelezionato, String descSelezionato) {
        List<String> spinnerArray =  new ArrayList<>();
        spinnerArray.add(config.Label);

        int i = 0;
        int selected = 0;

        if (!JavaHelper.isNullOrEmpty(config.FieldName)) {
            mListCatalogues = ReadingDataCache.getCataloghiForSpinner(enteId, config.FieldName);

            for (i = 0; i < mListCatalogues.size(); i++) {
                Catalogo rowCatalogo = mListCatalogues.get(i);

                spinnerArray.add(rowCatalogo.descrizione);

                if (idSelezionato == rowCatalogo.catalogo_id)
                    selected = i+1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A stored choice is restored only when IsEmpty is false and an id matched; otherwise the
        // placeholder at 0 stays selected.
        if (!config.IsEmpty) {
            if (selected > 0) {
                spinner.setSelection(selected);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String romValue = "";
                String romDescription = "";
                // The placeholder at position 0 clears value and description to empty strings.
                // Without catalogues only position 0 exists, so the size check is never reached
                // while mListCatalogues is null.
                if (position > 0 && position-1 < mListCatalogues.size()) {
                    romValue = "" + mListCatalogues.get(position-1).catalogo_id;
                    romDescription = "" + mListCatalogues.get(position-1).descrizione;
                }

                attivita.act_value = romValue;
                attivita.act_description = romDescription;
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Loads the operations for enteId and resets the ticked list; ritorno, the stored code string,
     * becomes the text the dialog later parses.
     */
    private void loadCheckListOperation(String ritorno) {
        mListOperations = ReadingsDAO.getActivityOperations(enteId);
        mListCheckedOperations = new ArrayList<>();

        mTextView.setText(ritorno);
        mTextView.setOnClickListener(v -> showCheckListOperation());
    }

    private void showCheckListOperation() {
        // The ticked state is rebuilt from the text each time the dialog opens. For example,
        // "A-B-" splits into [A, B], because split drops the trailing empty string, so the
        // operations with codes A and B start ticked.
        List<String> elements = Arrays.asList(mTextView.getText().toString().split("-"));

        String[] canals = new String[mListOperations.size()];
        boolean[] checkedItems = new boolean[mListOperations.size() + 1];

        for (ActivityOperation rowOperation : mListOperations) {
            int position = mListOperations.indexOf(rowOperation);
            canals[position] = rowOperation.description;
            if (elements.contains(rowOperation.code)) {
                checkedItems[position] = true;
                if (!mListCheckedOperations.contains(rowOperation))
                    mListCheckedOperations.add(rowOperation);
            } else {
                checkedItems[position] = false;
                if (mListCheckedOperations.contains(rowOperation))
                    mListCheckedOperations.remove(rowOperation);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityFrag(), androidx.appcompat.R.style.Theme_AppCompat);
        // Ticking updates mListCheckedOperations at once, but only OK writes to attivita and the
        // text view; after a cancel, the next open rebuilds the list from the unchanged text.
        builder.setTitle("Seleziona le operazioni svolte").setMultiChoiceItems(canals, checkedItems,
                (dialog, position, isSelected) -> {
                    if (isSelected) {
                        if (!mListCheckedOperations.contains(mListOperations.get(position)))
                            mListCheckedOperations.add(mListOperations.get(position));
                    } else {
                        if (mListCheckedOperations.contains(mListOperations.get(position)))
                            mListCheckedOperations.remove(mListOperations.get(position));
                    }
                }).setPositiveButton(R.string.std_ok, (dialog, id) -> {
            String code = "";
            String description = "";

            // Codes are joined in list order, each followed by "-"; ticking A then B gives "A-B-".
            for(ActivityOperation rowOperation : mListCheckedOperations) {
                code += rowOperation.code + "-";
                description += rowOperation.description + "-";
            }
            attivita.act_value = code;
            attivita.act_description = description;
            // Updating the text keeps the next dialog open and saveCurrentFragment in step with
            // the new codes.
            mTextView.setText(code);
        });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results not requested by this fragment's QR button go straight to the default handling.
        if(!this.requestingActivityResult) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch(requestCode) {
            case 5100: {
                // The flag is cleared for any result code, so a cancelled scan also ends the
                // request; only RESULT_OK changes the text.
                this.requestingActivityResult = false;
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text goes to whichever text field is shown for this "T" input.
                    EditText target = mEditTextMultiline.getVisibility() == View.VISIBLE ? mEditTextMultiline : mEditText;
                    // setText fires the text watcher, so the scanned text also lands in attivita.
                    target.setText(data.getStringExtra("result"));
                }
            }
            break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
    }

    public boolean validateData() {
        // A required field fails when the value is null or only whitespace, and a warning naming
        // config.Label is shown.
        if(config.IsRequired && (attivita.act_value == null || attivita.act_value.trim().length() <= 0)) {
            UIHelper.showWarningAlert(getActivity(), String.format(getString(R.string.reading_warning_field_required), config.Label));
            return false;
        }
        return true;
    }

    /**
     * Widgets are checked in a fixed order and the first visible one supplies the value; initView
     * shows at most one. If none is visible, or no radio button is checked, value and description
     * are saved as null.
     */
    public void saveCurrentFragment() {
        String actValue = null;
        String actDescription = null;
        if(mEditText.getVisibility() == View.VISIBLE) {
            actValue = mEditText.getText().toString();
            actDescription = mEditText.getText().toString();
        } else if(mEditTextMultiline.getVisibility() == View.VISIBLE) {
            actValue = mEditTextMultiline.getText().toString();
            actDescription = mEditTextMultiline.getText().toString();
        } else if(mSpinner.getVisibility() == View.VISIBLE) {
            // The spinner and the checklist keep their values in attivita through their listeners,
            // so the stored ones are reused here.
            actValue = attivita.act_value;
            actDescription = attivita.act_description;
        } else if(mRadioChoice.getVisibility() == View.VISIBLE) {
            int selectedId = mRadioChoice.getCheckedRadioButtonId();

            if(selectedId == R.id.contentReadingActChoiceA) {
                actValue = mRadioChoiceButtonA.getText().toString();
                actDescription = mRadioChoiceButtonA.getText().toString();
            }
            else if(selectedId == R.id.contentReadingActChoiceB) {
                actValue = mRadioChoiceButtonB.getText().toString();
                actDescription = mRadioChoiceButtonB.getText().toString();
            }
        } else if(mTextView.getVisibility() == View.VISIBLE) {
            // The checklist's codes come from the text view, while the description comes from what
            // the dialog's OK stored.
            actValue = mTextView.getText().toString();
            actDescription = attivita.act_description;
        }

        attivita.act_value = actValue;
        attivita.act_description = actDescription;
        // Each save stamps the current time, resets inviato to false and writes the record through
        // ActiveAndroid.
        attivita.data_ora = new Date();
        attivita.inviato = false;
        attivita.save();
    }
}
