/*
 * Shows and saves one configurable activity field of the current reading, choosing its widget from
 * the activity type: a two-option radio group, a spinner of locations or catalog entries, a
 * tappable text of operation codes, or a text input. onCreate finds or creates the ActivityEntity
 * for the configured field order, then onCreateView and initViews fill the widget from the stored
 * value or a default. onReadingCleared saves whichever widget is visible. Text inputs run the
 * configured regexes and post ReadingEvents on the default EventBus, and onEvent receives them to
 * fill this field or to toggle canAdvance.
 */
package app.reading.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import app.core.DialogUtils;
import app.core.StringUtils;
import app.reading.SpinnerDataSource;

import it.fenletec.gea5.config.reading.ReadingConfigViewAct;

import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.smat.R;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import events.ReadingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadingContentFragment extends ReadingBaseFragment {

	/**
	 * Set directly by newInstance and read back from the arguments in onCreate.
	 */
	private ReadingConfigViewAct config;
	/**
	 * The activity row this fragment edits; every widget reads its initial value from act_value
	 * and writes back into act_value and act_description.
	 */
	private ActivityEntity activityEntity;

	private View rootView = null;
	
	private Spinner choiceSpinner;
	private EditText singleLineInput;
	private EditText multilineInput;
	private TextView labelView;
	private TextView valueText;

	private RadioGroup choiceGroup;
	private RadioButton choiceA;
	private RadioButton choiceB;
	/**
	 * While true, text changes skip applyPatternMatches but are still saved. It is set during the
	 * initial fill from onCreateView and while onEvent writes a received value, so those writes
	 * post no new events.
	 */
	private boolean suppressWatcher;

	/**
	 * Only one of locations and catalogs is loaded, by setupChoiceSpinner according to FieldName;
	 * operations is loaded only for type K.
	 */
	private List<Locazione> locations;
	private List<Catalogo> catalogs;
	private List<ActivityOperation> operations;
	/**
	 * Operations currently ticked, in the order they entered the list; they are joined into
	 * act_value when the dialog's OK is pressed.
	 */
	private List<ActivityOperation> selectedOperations;
	
	/**
	 * Set by flag_chiusura events; while false, isNavigable skips the required-field check.
	 */
	private boolean canAdvance = true;

	private boolean waitingForQrScan; 
	
	
	/**
	 * Applica i pattern di parsing e notifica gli eventi così ottenuti.
	 */
	private void applyPatternMatches(String val) {
		
		if (config.regularExpressions==null) return;
		
		// Each rule's regex must match the whole value, because matches() is used rather than
		// find(). Its first capture group is posted as the value for the rule's fieldName, tagged
		// with this reading's id; for example, a code of M(\d+) on M123 posts 123. The pattern
		// needs at least one group, or group(1) throws.
		for (ReadingConfigViewAct.RegularExpression aRule : config.regularExpressions) {
			Pattern pattern = Pattern.compile(aRule.code);
			Matcher matcher = pattern.matcher(val);
			
			if (matcher.matches()) {
				ReadingEvent ev = new ReadingEvent(this.currentReading.lettura_id, aRule.fieldName, matcher.group(1));
				EventBus.getDefault().post(ev);
			}
			
		}
	}

	/**
	 * Hides every widget, then shows and fills the one that matches act_type. With an unknown type
	 * all widgets stay hidden. Any exception during setup is shown as a toast instead of breaking
	 * view creation.
	 */
	private void initViews(View rootView) {
		
		Log.d("LOG_XML", "ACT_CHOICE_AB INIT VIEW for reading id" + currentReading.lettura_id);

		try {
			
			choiceSpinner = (Spinner) rootView.findViewById(R.id.contentReadingActCombo);
			valueText = (TextView) rootView.findViewById(R.id.contentReadingActText);
			singleLineInput = (EditText) rootView.findViewById(R.id.contentReadingActEditText);
			multilineInput = (EditText) rootView.findViewById(R.id.contentReadingActEditTextMultiline);
			labelView = (TextView) rootView.findViewById(R.id.contentReadingActLabel);
			
			choiceGroup = (RadioGroup) rootView.findViewById(R.id.contentReadingActChoice);
			choiceA = (RadioButton) rootView.findViewById(R.id.contentReadingActChoiceA);
			choiceB = (RadioButton) rootView.findViewById(R.id.contentReadingActChoiceB);

			ImageButton qrBtn = (ImageButton) rootView.findViewById(R.id.contentReadingActQrCode);
			
			// nascondo le view dei diversi tipi di attività
			choiceSpinner.setVisibility(View.GONE);
			valueText.setVisibility(View.GONE);
			singleLineInput.setVisibility(View.GONE);
			multilineInput.setVisibility(View.GONE);
			choiceGroup.setVisibility(View.GONE);

			labelView.setText(config.Label);

			// imposto di default anche il valore dell'activityValue
			String actVal = activityEntity.act_value;
			// A stored value wins; only when it is blank is the default read from currentReading
			// through getFieldValue, using the name in defaultValueField.
			if (StringUtils.isBlank(actVal) && !StringUtils.isBlank(config.defaultValueField)) {

				actVal = (String) StringUtils.getFieldValue(currentReading, config.defaultValueField);

			}

			if ("C".equals(activityEntity.act_type)) {
				// inizializzo il choice group
				choiceGroup.setVisibility(View.VISIBLE);
				choiceA.setText(config.FieldChoiceA);
				choiceB.setText(config.FieldChoiceB);

				// When neither label matches, no radio button is checked.
				if (actVal != null  && config.FieldChoiceA.equals(actVal)) {
					choiceA.setChecked(true);
				}

				else if (actVal != null && config.FieldChoiceB.equals(actVal)) {
					choiceB.setChecked(true);
				}
			}

			else if ("L".equals(activityEntity.act_type)) {
				// inizializzo la lista
				choiceSpinner.setVisibility(View.VISIBLE);
				int intVal = 0;
				// A null actVal makes tryParse throw. A non-numeric one makes it return null,
				// which throws on unboxing. Either way intVal stays zero.
				try {
					intVal = Ints.tryParse(actVal);
				} catch (NullPointerException e) {
					// intVal rimane zero
				}
				
				setupChoiceSpinner(choiceSpinner, intVal, actVal);
			}
			
			else if ("K".equals(activityEntity.act_type)) {
				valueText.setVisibility(View.VISIBLE);

				
				setupOperationsField(actVal);

			}

			else if ("T".equals(activityEntity.act_type)) {
				
				EditText input = null;
				
				// multi selects the multiline editor. Any other or missing TextType selects the
				// single-line editor, which keeps its layout input type unless single_num or
				// single_text overrides it.
				if (config.TextType!=null && config.TextType.equals("multi")) {
					input = multilineInput;
				}
				
				else {
					input = singleLineInput;

					if (config.TextType!=null && config.TextType.equals("single_num")) {
						input.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					
					else if (config.TextType!=null && config.TextType.equals("single_text")) {
						input.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}
				
				
				if (input!=null) {
				
					input.setVisibility(View.VISIBLE);
	
					input.addTextChangedListener(new TextWatcher() {
	
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
						@Override
						public void afterTextChanged(Editable s) {
							if (!suppressWatcher) {
								applyPatternMatches(s.toString());
							}
							// Every change is saved, even while pattern matching is suppressed.
							onReadingCleared();
						}
	
					});
	
					// Because the listener is already attached, this setText also saves. With
					// IsEmpty set, the editor starts blank whatever was stored.
					if (!config.IsEmpty) {
						input.setText(actVal);
					}
					
					if (config.QrCode) {
						qrBtn.setVisibility(View.VISIBLE);
						qrBtn.setOnClickListener(new View.OnClickListener() {
							
							
							@Override
							public void onClick(View v) {
								// Flag read in onActivityResult so that only this fragment consumes the result
								// of request 5100.
								waitingForQrScan = true;
								Intent intent = new Intent(getActivity(), QrCodeActivity.class);
								// codice di richiesta della scansione QR
								getActivity().startActivityForResult(intent, 5100);
								
							}
						});
					}
					
					
					// For the matricola field, leaving a non-empty input whose text differs from
					// the reading's matricola shows a warning, but the typed value is kept.
					if (config.FieldName.equals("matricola")) {
						
						final EditText input2 = input;
						
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (!hasFocus && input2.getText().length() != 0 && !input2.getText().toString().equals(currentReading.matricola)) {
									
									DialogUtils.showMessage(getActivity(), "La matricola inserita non corrisponde a quella del contatore.");
									
								}
								
							}
						});
					}

				}

			}
			
			// Guarded because onCreateView can run again for the same instance, and EventBus
			// rejects a second register of the same subscriber.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}

		}
		catch (Exception e) {
			showException(e, DialogUtils.MessageType.Toast);
		}
		
		// Turned back on here; onCreateView sets it true first, so the initial setText does not post pattern
		// events.
		suppressWatcher = false;

	}


	/**
	 * Loads every operation for the reading's entity and shows the stored code string. The
	 * selection list starts empty and is rebuilt from that text each time the dialog opens.
	 */
	private void setupOperationsField(String actVal) {
		
		operations = ReadingsDAO.getActivityOperations(currentReading.ente_id);
		selectedOperations = new ArrayList<ActivityOperation>();
		
		// codici operazioni ed etichette
		// separate dai caratteri "-"
		
		valueText.setText(actVal);
		
		valueText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOperationsDialog();
			}
		});
		
	}

	
	
	/**
	 * Position 0 always holds config.Label as a placeholder, so data item i sits at position i+1.
	 * cod is compared with locazione_id or catalogo_id to find the preselected position; for
	 * example, catalogs A (id 7) and B (id 9) give items [Label, A, B], and cod 9 gives pos 2.
	 */
	private void setupChoiceSpinner(Spinner view, int cod, String name) {
		// prima inizializzo la combo
		int pos = 0;

		List<String> items = new ArrayList<String>();
		items.add(config.Label);

		// A blank FieldName loads neither list, leaving only the placeholder.
		if (!StringUtils.isBlank(config.FieldName) && config.FieldName.equals("locazione")) {

			int entityId = currentReading.ente_id;

			// A non-empty acc_nuova replaces acc when locations are loaded.
			String accToUse = currentReading.acc;
			if (currentReading.acc_nuova != null && !currentReading.acc_nuova.isEmpty()) {
				accToUse = currentReading.acc_nuova;
			}

			locations = SpinnerDataSource.getLocazioni(entityId, accToUse);
			for (Locazione loc : locations) {
				items.add(loc.descrizione);

				if (cod == loc.locazione_id) {
					pos = items.size()-1;
				}
			}
		}

		else if (!StringUtils.isBlank(config.FieldName)) {
			catalogs = SpinnerDataSource.getCataloghi(this.currentReading.ente_id, config.FieldName);
			
			Log.d("LALLA", catalogs.size() + " siz");
			
			for (Catalogo cat : catalogs) {
				items.add(cat.descrizione);

				if (cod == cat.catalogo_id) {
					pos = items.size()-1;
				}
			}
		}

		Log.d("LOG_CENSIMENTO", "spinner inizializzo con dimensione " + items.size() + " and pos=" + pos);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
		dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		view.setAdapter(dataAdapter);

		// Nothing is preselected when IsEmpty is set or when no item matched cod.
		if (!config.IsEmpty && pos > 0) {
			view.setSelection(pos);
		}

		view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				String setValue = "";
				String setDescription = "";
				
				if (catalogs!=null) {
					
					if (position <= 0) {
						setValue = "";
						setDescription = "";
					}
					else {
						if (position - 1 >= catalogs.size()) {
							setValue = "";
							setDescription = "";
						}
						else {
							setValue = "" + catalogs.get(position - 1).catalogo_id;
							setDescription = "" + catalogs.get(position - 1).descrizione;
						}
					}
				}
				else if (locations != null) {
					if (position <= 0) {
						setValue = "";
						setDescription = "";
					}
					
					else {
						if (position - 1 >= locations.size()) {
							setValue = "";
							setDescription = "";
						}
						else {
							setValue = "" + locations.get(position - 1).locazione_id;
							setDescription = "" + locations.get(position - 1).descrizione;
						}
					}
				}
				
				activityEntity.act_value = setValue;
				activityEntity.act_description = setDescription;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
		
	}

	
	/**
	 * The config is set directly and also stored in the arguments so onCreate can read it back after
	 * recreation.
	 */
	public static ReadingContentFragment newInstance(int idx, ReadingConfigViewAct aConfig)
	{
		ReadingContentFragment f = new ReadingContentFragment();

		Bundle args = new Bundle();
		args.putInt("p_lettura_idx", idx);
		args.putSerializable("p_config", aConfig);

		f.config = aConfig;
		f.setArguments(args);

		return f;
	}


	/**
	 * Rebuilds the ticks from the codes currently shown and brings selectedOperations in line with
	 * them before the dialog opens. For example, the text A1-B2- splits into [A1, B2], because
	 * split drops the trailing empty string.
	 */
	private void showOperationsDialog() {
		
		String[] parts = valueText.getText().toString().split("-");
		final List<String> preSelCodes = Arrays.asList(parts);
		
		String[] itemLabels = new String[operations.size()];
		boolean[] checked = new boolean[operations.size()+1];
		
		for (ActivityOperation anOp : operations) {
			
			int currPId = operations.indexOf(anOp);
			
			itemLabels[currPId] = anOp.description;
			
			checked[currPId] = preSelCodes.contains(anOp.code);

			
			if (checked[currPId]) {
				if (!selectedOperations.contains(anOp)) {
					selectedOperations.add(anOp);
				}
			}
			else {
				if (selectedOperations.contains(anOp)) {
					selectedOperations.remove(anOp);
				}
			}
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), it.fenletec.walk_by.R.style.Theme_AppCompat);
		
		builder
			.setTitle("Seleziona le operazioni svolte")
			.setMultiChoiceItems(itemLabels, checked, new DialogInterface.OnMultiChoiceClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					
					// Ticking only edits selectedOperations. act_value changes only on OK, so a
					// cancelled dialog leaves the shown codes in place, and the next opening
					// resyncs the list from them.
					if (isChecked) {
						if (!selectedOperations.contains(operations.get(which))) {
							selectedOperations.add(operations.get(which));
						}
					}
					else {
						if (selectedOperations.contains(operations.get(which))) {
							selectedOperations.remove(operations.get(which));
						}
					}
					
				}
			}).setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String actVal = "";
					String actDescr = "";
					
					// Each code and description is followed by a dash, so A1 then B2 give A1-B2-.
					for (ActivityOperation anOp : selectedOperations) {
						actVal += anOp.code + "-";
						actDescr += anOp.description + "-";
					}
					
					activityEntity.act_value = actVal;
					activityEntity.act_description = actDescr;
					
					// The shown text is what onReadingCleared later saves as the value.
					valueText.setText(actVal);
				}
			});
		
		builder.show();
		
	}

	
	@Override
	public boolean hasUnsavedChanges() {
		// Always reports no unsaved changes.
		return false;
	}


	@Override
	public void onReadingCleared() {
		
		String actVal = null, actValDescription = null;

		if (singleLineInput.getVisibility() == View.VISIBLE) {
			actVal = singleLineInput.getText().toString();
			actValDescription = singleLineInput.getText().toString();
		}
		
		else if (multilineInput.getVisibility() == View.VISIBLE) {
			actVal = multilineInput.getText().toString();
			actValDescription = multilineInput.getText().toString();
		}
		
		else if (choiceSpinner.getVisibility() == View.VISIBLE) {
			actVal = activityEntity.act_value;
			actValDescription= activityEntity.act_description;
		}

		else if (choiceGroup.getVisibility() == View.VISIBLE) {
			int choice = choiceGroup.getCheckedRadioButtonId();

			if (choice == R.id.contentReadingActChoiceA) {
				actVal = choiceA.getText().toString();
				actValDescription = choiceA.getText().toString();
			}

			else if (choice == R.id.contentReadingActChoiceB) {
				actVal = choiceB.getText().toString();
				actValDescription = choiceB.getText().toString();
			}

		}
		
		else if (valueText.getVisibility() == View.VISIBLE) {
			actVal = valueText.getText().toString();
			actValDescription = activityEntity.act_description;
		}
		
		Log.i("ACTCONTENT", "saveCurrentFragment: {" + " value :"+ actVal + ", description :" + actValDescription + "}");

		activityEntity.act_value = actVal;
		activityEntity.act_description = actValDescription;
		activityEntity.save();

	}


	@Override
	public boolean isNavigable() {
		
		// Blocks navigation only for a required field whose act_value is null or blank, and then
		// shows a warning naming the label; matricola_nuova is exempt. While canAdvance is false,
		// after a flag_chiusura event with a positive value, the check is skipped and navigation
		// is allowed.
		if (!canAdvance) { 
			return true;
		}
		else if (config.IsRequired) {
			
			boolean hasDefaultValue = (activityEntity.act_value != null && activityEntity.act_value.trim().length() > 0);
			
			if (!hasDefaultValue && !config.FieldName.equals("matricola_nuova")) {
				String msg = String.format(getString(R.string.reading_warning_field_required), config.Label);
				DialogUtils.showMessage(getActivity(), msg);
				
				return false;
			}
		}
		
		return true;
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no scan pending, every result goes to super. A pending scan consumes only request
		// 5100 and clears the flag even when the scan was cancelled.
		if (!waitingForQrScan) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		// codice di richiesta della scansione QR
		else if (requestCode == 5100) {
			waitingForQrScan = false;
			
			if (resultCode == Activity.RESULT_OK) {
				// The scan is written to the text input that this field shows.
				String scannedText = data.getStringExtra("result");

				if (multilineInput.getVisibility() == View.VISIBLE) {
					multilineInput.setText(scannedText);
				}
				else {
					singleLineInput.setText(scannedText);
				}
			}
		}
		
		else super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * EventBus calls this for every posted ReadingEvent, including the ones this fragment posts
	 * itself. A letturaId of 0 reaches every reading's fragment; any other id reaches only the
	 * matching reading.
	 */
	public void onEvent(ReadingEvent event) {
		Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");

		if (event.letturaId!=0 && event.letturaId != currentReading.lettura_id) return;
		
		try {
			// Events that arrive before the view exists or after detachment are dropped.
			if (getActivity()==null || getView()==null) return;
			
			// flag_chiusura applies only on an exact id match, not for id 0. A value of 0 or less
			// allows advancing.
			if (event.key!=null && event.key.equalsIgnoreCase("flag_chiusura")) {
				if (event.letturaId == currentReading.lettura_id) {
					canAdvance = Ints.tryParse(event.value) <= 0;
				}
				return;
			}
			
			// Any other key fills this field only when it equals config.FieldName. For the radio
			// group or the operations text, the value is ignored.
			if (event.key==null || !event.key.equals(config.FieldName)) return;
			
			// Suppression lets the setText below save without rerunning the patterns and posting
			// again.
			suppressWatcher = true;
			
			if (singleLineInput.getVisibility() == View.VISIBLE) {
				singleLineInput.setText(event.value);
			}
			
			else if (multilineInput.getVisibility() == View.VISIBLE) {
				multilineInput.setText(event.value);
			}
			
			else if (choiceSpinner.getVisibility() == View.VISIBLE) {
				// cerco nei cataloghi un sinonimo uguale al valore e in caso
				// lo seleziono

				
				if (catalogs!=null) {
					for (int i=0; i<catalogs.size(); i++) {
						Catalogo anItem = catalogs.get(i);

						
						boolean found = false;
						
						// sinonimi is a comma-separated list compared exactly, without trimming.
						// The first catalog with a matching synonym is selected at i+1 to skip the
						// placeholder, so the catalog at index 2 lands at position 3.
						if (!StringUtils.isBlank(anItem.sinonimi)) {
							String[] synonyms = anItem.sinonimi.split(",");
							for (String aSyn : synonyms) {
								if (aSyn.equals(event.value)) {
									found = true;
									
									choiceSpinner.setSelection(i+1);
									
									break;
								}
							}
						}

						if (found) break;
					}
	
				}
				
			}

			
			suppressWatcher = false;
			
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null){
			config = (ReadingConfigViewAct) getArguments().getSerializable("p_config");

			List<ActivityEntity> aes = new ArrayList<ActivityEntity>();
			for (ActivityEntity act : currentReading.mActivities) {
				if (act.activity_number == config.FieldOrder) {
					aes.add(act);
				}
			}

			if (aes.size() > 0) {
				activityEntity = aes.get(0);
			}
			else {
				ActivityEntity ae = activityEntity = new ActivityEntity();
				ae.reading_id = currentReading.lettura_id;
				ae.activity_number = config.FieldOrder;
				ae.entity_id = currentReading.ente_id;
				ae.progressive = currentReading.progressivo;
				ae.sequence = currentReading.sequenza;
				ae.office_id = currentReading.appalto_id;
				ae.act_name = config.FieldName;
				ae.act_type = config.TypeAct;
				ae.act_required = config.IsRequired;

				ae.save();

				currentReading.mActivities.add(ae);
			}
		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_reading_content_activity, container, false);
		
		suppressWatcher = true;
		initViews(rootView);
		return rootView;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregistering happens in both onDestroy and onDetach, whichever runs first; the
		// isRegistered check turns the second call into a no-op.
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}

	
	@Override
	public void onDetach()
	{
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		super.onDetach();
	}



}
