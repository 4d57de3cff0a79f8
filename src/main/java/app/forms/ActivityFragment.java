/*
 * Shows and edits one configured activity value for a database entity, with the widget chosen by
 * the activity type: a two-option choice (C), a catalog spinner (L), a multi-select list of
 * operations (K) or free text (T). onCreate reads the bundle built by newInstance, loads the
 * entity, and then either loads the stored Attivita for that entity and field name or builds a new
 * one from the configuration. onCreateView then binds the widgets. Widget listeners write each
 * edit straight into act_value and act_description, so validate() checks the Attivita rather than
 * the widgets. save() reads from whichever value widget is visible, stamps the time, marks the
 * record unsent and persists it.
 */
package app.forms;

import android.app.Activity;
import android.content.DialogInterface;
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

import app.ui.BaseFragment;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import app.core.DialogUtils;
import app.core.StringUtils;
import app.reading.SpinnerDataSource;
import com.google.common.primitives.Ints;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActivityFragment<T extends Model> extends BaseFragment {
	/**
	 * Key of the owning entity, also copied into activity.entita_id by setExternalId.
	 */
	private String externalId;
	/**
	 * Record being edited; onCreate creates or loads it and every widget listener mutates it, so
	 * it must exist before onCreateView runs.
	 */
	private Attivita activity;
	private ReadingConfigViewAct config;
	private EditText textEdit, multilineEdit;
	private Spinner spinner;
	/**
	 * Catalog rows in spinner order, offset by one because position 0 holds the label; filled only
	 * when config.FieldName is not blank.
	 */
	private List<Catalogo> catalogs;
	private RadioGroup choiceGroup;
	private RadioButton choiceA, choiceB;
	/**
	 * Loaded only when an entity id was passed; supplies the default value through
	 * config.defaultValueField.
	 */
	private T entity;
	private int enteId;
	private TextView valueText;
	/**
	 * All operations for enteId, in dialog order; the positions reported by the multi-choice
	 * dialog index into this list.
	 */
	private List<ActivityOperation> operations;
	/**
	 * Operations currently ticked, kept free of duplicates and rebuilt from valueText each time
	 * the dialog opens.
	 */
	private List<ActivityOperation> selectedOperations;
	private TextView labelText;
	/**
	 * Set when the scanner is launched and cleared when its result arrives; while it is false,
	 * every result goes to the superclass.
	 */
	private boolean awaitingQrResult;

	/**
	 * Hides every value widget, then shows at most the one the activity type needs; save() depends
	 * on this because it picks its source by visibility. Any failure is shown as a toast instead
	 * of propagating.
	 */
	private void bindViews(View v) {
		try {
			spinner = (Spinner) v.findViewById(R.id.contentReadingActCombo);
			valueText = (TextView) v.findViewById(R.id.contentReadingActText);
			textEdit = (EditText) v.findViewById(R.id.contentReadingActEditText);
			multilineEdit = (EditText) v.findViewById(R.id.contentReadingActEditTextMultiline);
			labelText = (TextView) v.findViewById(R.id.contentReadingActLabel);
			choiceGroup = (RadioGroup) v.findViewById(R.id.contentReadingActChoice);
			choiceA = (RadioButton) v.findViewById(R.id.contentReadingActChoiceA);
			choiceB = (RadioButton) v.findViewById(R.id.contentReadingActChoiceB);
			ImageButton qrButton = (ImageButton) v.findViewById(R.id.contentReadingActQrCode);

			spinner.setVisibility(View.GONE);
			valueText.setVisibility(View.GONE);
			textEdit.setVisibility(View.GONE);
			multilineEdit.setVisibility(View.GONE);
			choiceGroup.setVisibility(View.GONE);

			labelText.setText(config.Label);

			String valore = activity.act_value;
			
			// A blank stored value falls back to the entity field named by
			// config.defaultValueField, read through StringUtils.getFieldValue and cast to String.
			if (entity != null && StringUtils.isBlank(valore)) {
				if (!StringUtils.isBlank(config.defaultValueField))
					valore = (String) StringUtils.getFieldValue(entity, config.defaultValueField);
			}

			if ("C".equals(activity.act_type)) {
				// scelta tra due opzioni
				choiceGroup.setVisibility(View.VISIBLE);
				choiceA.setText(config.FieldChoiceA);
				choiceB.setText(config.FieldChoiceB);

				// A value matching neither option leaves both unchecked, so save() stores null
				// until the user picks one.
				if (config.FieldChoiceA.equals(valore)) {
					choiceA.setChecked(true);
				} else if (config.FieldChoiceB.equals(valore)) {
					choiceB.setChecked(true);
				}
				// Keeps act_value and act_description equal to the checked option, so validate()
				// sees the current choice before save().
				choiceGroup.setOnCheckedChangeListener((group, checkedId) -> {
					RadioButton checked = checkedId == R.id.contentReadingActChoiceA ? choiceA : choiceB;
					activity.act_value = checked.getText().toString();
					activity.act_description = activity.act_value;
				});
			} else if ("L".equals(activity.act_type)) {
				// lista di prestazioni
				spinner.setVisibility(View.VISIBLE);
				// Stays 0 when there is nothing to parse, which selects no catalog unless some
				// catalog id is 0; the label at position 0 then remains selected.
				int catalogo = 0;
				String valoreint = valore;
				// Only a NullPointerException is swallowed, leaving catalog 0 when there is no
				// value or it is not a number (tryParse gives null, which fails to unbox).
				try {
					catalogo = Ints.tryParse(valoreint);
				} catch (NullPointerException e) {
					/* niente */			}

				setupCatalogSpinner(spinner, catalogo, valore);
			} else if ("K".equals(activity.act_type)) {
				valueText.setVisibility(View.VISIBLE);
				// The stored code string is shown as text and becomes the source the operations
				// dialog reads its ticks from.
				setupOperations(valore);
			} else if ("T".equals(activity.act_type)) {
				EditText editField = null;

				// "multi" picks the multiline field; otherwise the single-line field gets numeric
				// input for "single_num", text input for "single_text", and keeps the layout's
				// input type for anything else.
				if (config.TextType != null && config.TextType.equals("multi")) {
					editField = multilineEdit;
				} else {
					editField = textEdit;
					if (config.TextType != null
							&& config.TextType.equals("single_num")) {
						editField.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else if (config.TextType != null
							&& config.TextType.equals("single_text")) {
						editField.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}

				if (editField != null) {
					// opzione testo
					editField.setVisibility(View.VISIBLE);

					// Registered before setText below, so the initial text also flows into
					// act_value and act_description through afterTextChanged.
					editField.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							activity.act_value = s.toString();
							activity.act_description = s.toString();
						}
					});

					// With startEmpty the field opens blank even if a value exists, and act_value
					// is cleared to match the blank field.
					if (!config.IsEmpty) {
						editField.setText(valore);
					} else {
						activity.act_value = "";
						activity.act_description = "";
					}

					// The scanner button is shown only when the configuration asks for it; the
					// scanned text comes back through onActivityResult.
					if (config.QrCode) {
						qrButton.setVisibility(View.VISIBLE);
						qrButton.setOnClickListener(view -> openQrScanner(view));
					}
				}
			}
		} catch (Exception e) {
			showException(e, DialogUtils.MessageType.Toast);
		}
	}

	private void onOperationsClicked(View v) {
		showOperationsDialog();
	}

	/**
	 * which is a position in operations, matching the order in which showOperationsDialog built
	 * its list; the contains checks keep selectedOperations free of duplicates.
	 */
	private void onOperationToggled(DialogInterface dialog, int which,
									boolean selected) {
		if (selected) {
			if (!selectedOperations.contains(operations.get(which))) {
				selectedOperations.add(operations.get(which));
			}
		} else {
			if (selectedOperations.contains(operations.get(which))) {
				selectedOperations.remove(operations.get(which));
			}
		}
	}

	/**
	 * Joins codes and descriptions in selectedOperations order, each followed by a dash: codes A1
	 * then B2 give "A1-B2-". valueText shows the code string, which showOperationsDialog later
	 * splits to restore the ticks.
	 */
	private void onOperationsConfirmed(DialogInterface dialog,
			int id) {
		String valore = "";
		String descrizione = "";

		for (ActivityOperation prestazione : selectedOperations) {
			valore += prestazione.code + "-";
			descrizione += prestazione.description + "-";
		}

		activity.act_value = valore;
		activity.act_description = descrizione;
		valueText.setText(valore);
	}

	/**
	 * Loads the operations for enteId and starts with an empty selection, which the dialog fills
	 * from valueText when a tap opens it.
	 */
	private void setupOperations(String valore) {
		operations = ReadingsDAO.getActivityOperations(enteId);
		selectedOperations = new ArrayList<>();

		valueText.setText(valore);
		valueText.setOnClickListener(v -> onOperationsClicked(v));
	}

	/**
	 * Position 0 holds config.Label as a placeholder and catalog i sits at position i+1. For
	 * example, catalogs with ids 7 and 9 and catalogo 9 give indiceSelezionato 2. The stored
	 * selection is restored only when the configuration does not ask for an empty field and a
	 * matching id was found.
	 */
	private void setupCatalogSpinner(Spinner spinner, int catalogo, String valore) {
		int indiceSelezionato = 0;
		List<String> lista_catalogo = new ArrayList<String>();
		lista_catalogo.add(config.Label);

		if (!StringUtils.isBlank(config.FieldName)) {
			catalogs = SpinnerDataSource
					.getCataloghi(enteId,
							config.FieldName);

			for (int i = 0; i < catalogs.size(); i++) {
				Catalogo c = catalogs.get(i);
				lista_catalogo.add(c.descrizione);

				if (catalogo == c.catalogo_id) {
					indiceSelezionato = i + 1;
				}
			}
		}

		ArrayAdapter<String> sprCatalogoAdapter = new ArrayAdapter<String>(
				getActivity(),
				R.layout.spinner_item, lista_catalogo);

		sprCatalogoAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(sprCatalogoAdapter);

		if (!config.IsEmpty && indiceSelezionato > 0)
			spinner.setSelection(indiceSelezionato);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View q,
					int pos, long id) {
				// Position 0, the label, clears act_value and act_description to empty strings;
				// any other position stores the catalog id as text together with its description.
				String valore = "";
				String descrizione = "";

				if (pos > 0 && (pos - 1) < catalogs.size()) {
					valore = "" + catalogs.get(pos - 1).catalogo_id;
					descrizione = ""
							+ catalogs.get(pos - 1).descrizione;
				}

				activity.act_value = valore;
				activity.act_description = descrizione;
			}
		});
	}

	/**
	 * @param entity_id
	 *            id della riga del database
	 * @param externalId
	 *            se tipo modulo contiene uuid modulo, altrimenti la chiave della riga
	 * @param entity_type
	 *            tipo database, modulo o tabella
	 * @param config
	 *            configurazione attivita
	 * @param forceNewData
	 *            se vero, non tenta di caricare le letture salvate sul database
	 *            e usa sempre la configurazione
	 */
	public static <T> ActivityFragment newInstance(Long entity_id, String externalId, Class<T> entity_type,
                                                   int enteId, ReadingConfigViewAct config, boolean forceNewData) {
		// The configuration is set on the field and also put in the bundle; onCreate reads it back
		// from the bundle, which the framework keeps when it recreates the fragment.
		ActivityFragment instance = new ActivityFragment();
		Bundle args = new Bundle();

		// p_entity_id is left out when null, and onCreate treats its default of -1 as absent.
		if (entity_id != null)
			args.putLong("p_entity_id", entity_id);
		args.putSerializable("p_config", config);
		args.putString("p_entity_external_id", externalId);
		args.putSerializable("p_entity_type", entity_type);
		args.putInt("p_ente_id", enteId);
		args.putBoolean("p_force_new_data", forceNewData);

		instance.config = config;
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Rebuilds the ticks from the code string in valueText: "A1-B2-" splits to A1 and B2, because
	 * split drops the trailing empty piece. selectedOperations is brought in line with the boxes
	 * shown. Only the OK button writes back, through onOperationsConfirmed.
	 */
	private void showOperationsDialog() {

		String val = valueText.getText().toString();
		List<String> selectedItemIde = Arrays.asList(val.split("-"));
		final String[] list = new String[operations.size()];
		final boolean[] values = new boolean[operations.size() + 1];

		for (ActivityOperation prestazione : operations) {
			int pos = operations.indexOf(prestazione);
			list[pos] = prestazione.description;

			values[pos] = selectedItemIde.contains(prestazione.code);

			if (values[pos]) {
				if (!selectedOperations.contains(prestazione)) {
					selectedOperations.add(prestazione);
				}
			} else {
				if (selectedOperations.contains(prestazione)) {
					selectedOperations.remove(prestazione);
				}
			}
		}

		AlertDialog.Builder d = new AlertDialog.Builder(
				requireContext(), it.fenletec.walk_by.R.style.Theme_AppCompat);
		d.setTitle("Seleziona le operazioni svolte")
				.setMultiChoiceItems(list, values,
						(dialog, which, isChecked) -> onOperationToggled(dialog, which, isChecked))
				.setPositiveButton(R.string.std_ok,
						(dialog, id) -> onOperationsConfirmed(dialog, id));
		d.show();
	}

	/**
	 * Takes the value from the first visible widget in this order; for the spinner, and for the
	 * description in operations mode, it uses what the listeners already wrote into activity. If
	 * no widget is visible, or no radio option is checked, both fields become null. Every save
	 * marks the record unsent with the current time.
	 */
	public void save() {
		String valore = null;
		String descrizione = null;

		if (textEdit.getVisibility() == View.VISIBLE) {
			valore = textEdit.getText().toString();
			descrizione = textEdit.getText().toString();
		} else if (multilineEdit.getVisibility() == View.VISIBLE) {
			valore = multilineEdit.getText().toString();
			descrizione = multilineEdit.getText().toString();
		} else if (spinner.getVisibility() == View.VISIBLE) {
			valore = activity.act_value;
			descrizione = activity.act_description;
		} else if (choiceGroup.getVisibility() == View.VISIBLE) {
			int selezione = choiceGroup.getCheckedRadioButtonId();

			if (selezione == R.id.contentReadingActChoiceA) {
				valore = choiceA.getText().toString();
				descrizione = choiceA.getText().toString();
			} else if (selezione == R.id.contentReadingActChoiceB) {
				valore = choiceB.getText().toString();
				descrizione = choiceB.getText().toString();
			}
		} else if (valueText.getVisibility() == View.VISIBLE) {
			valore = valueText.getText().toString();
			descrizione = activity.act_description;
		}

		activity.act_value = valore;
		activity.act_description = descrizione;
		activity.data_ora = new Date();
		activity.inviato = false;
		activity.save();
	}

	/**
	 * Rekeys the record to another entity; this needs activity to exist from onCreate and takes
	 * effect on the next save().
	 */
	public void setExternalId(String externalId) {
		this.externalId = externalId;
		activity.entita_id = externalId;
	}

	/**
	 * Checks act_value as kept up to date by the listeners, not the widgets. A whitespace-only
	 * value counts as missing, and the warning names config.Label. Activities that are not
	 * required always pass.
	 */
	public boolean validate() {
		if (config.IsRequired) {
			String val = activity.act_value;
			boolean valore = false;

			if (val != null && val.trim().length() > 0) {
				valore = true;
			}

			if (!valore) {
				DialogUtils
						.showWarning(getActivity(),
								String.format(getString(R.string.reading_warning_field_required), config.Label));
				return false;
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		if (args != null) {
			try {
				config = (ReadingConfigViewAct) args.getSerializable("p_config");
				Class<T> entityClass = (Class<T>) args.getSerializable("p_entity_type");
				externalId = args.getString("p_entity_external_id");
				enteId = args.getInt("p_ente_id");
				boolean forceNewData = args.getBoolean("p_force_new_data");

				long entity_id = args.getLong("p_entity_id", -1);
				if (entity_id != -1) {
					// Only when p_entity_id was supplied; otherwise entity stays null and no
					// default value is applied.
					entity = (T) Model.load(entityClass, entity_id);
				}

				// se non forzato, carica l'attività salvata per entità e nome
				if (!forceNewData && externalId != null) {
					activity = AttivitaDAO.getByEntityAndName(entityClass,
							externalId, config.FieldName);
				} else {
					activity = null;
				}

				// se non trovata, crea una nuova attività dalla configurazione
				if (activity == null) {
					activity = new Attivita();
					activity.entita_id = externalId;
					// entita_tipo is the ActiveAndroid table name of the entity class, and a
					// random UUID gives the new record its own identity.
					activity.entita_tipo = Cache.getTableInfo(entityClass).getTableName();
					activity.activity_number = config.FieldOrder;
					activity.act_name = config.FieldName;
					activity.act_type = config.TypeAct;
					activity.uuid = UUID.randomUUID().toString();
				}
			} catch (Exception e) {
				// Errors are only printed, so the fields keep whatever was assigned before the
				// failure.
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_form_attivita, container,
				false);
		// Needs config and activity from onCreate, and the widget references it sets are read
		// later by save() and onActivityResult.
		bindViews(v);

		return v;
	}

	
	/**
	 * Started through the host activity with request code 5100, which onActivityResult matches;
	 * the flag records that a scan result is expected.
	 */
	private void openQrScanner(View v) {
		Intent qrIntent = new Intent(getActivity(), QrCodeActivity.class);

		awaitingQrResult = true;
		getActivity().startActivityForResult(qrIntent, 5100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!awaitingQrResult) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		switch (requestCode) {
		case 5100:
			awaitingQrResult = false;
			
			// Only a successful scan changes the field, and the flag is already cleared either
			// way. setText fires the TextWatcher, so the scanned text also reaches act_value.
			if (resultCode == Activity.RESULT_OK) {
				// The result is written to the text field that is shown.
				if (multilineEdit.getVisibility() == View.VISIBLE) {
					multilineEdit.setText(data.getStringExtra("result"));
				} else {
					textEdit.setText(data.getStringExtra("result"));
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
