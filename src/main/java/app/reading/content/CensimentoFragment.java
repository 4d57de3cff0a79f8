/*
 * Renders one configurable reading field as either a text box or a dropdown, fills it from the
 * current reading, writes the user's choice back into that reading, and checks it before
 * navigation is allowed. newInstance stores the config in the arguments, onCreate restores it, and
 * onCreateView inflates the layout and calls initView, which picks the control from the field
 * descriptor and hands dropdowns to populateSpinner. Dropdown selections post ReadingEvent
 * messages on the default EventBus; instances whose field is required subscribe through onEvent
 * and rebuild their view when an "acc_nuova" event arrives. onReadingCleared saves the control's
 * value into currentReading and isNavigable validates the stored value, and both then cascade to
 * child fragments that a location choice may add into the container.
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

import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;
import app.core.StringUtils;
import app.reading.FieldDescriptor;
import app.reading.NamedValue;
import app.reading.ReadingHelper;
import app.reading.SpinnerDataSource;

import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.smat.R;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;
import events.ReadingEvent;

public class CensimentoFragment extends ReadingBaseFragment {
	/**
	 * Stays false until the spinner listener has run once for a reading (or a sub-report entry is
	 * picked), so the first onItemSelected call, which Android also makes for the initial
	 * selection, only sets this flag and posts nothing.
	 */
	private boolean subSegnSelected = false;
	/**
	 * Written by onReadingSelected: false once the view exists and no "acc" event was reposted,
	 * true while the view is not yet created.
	 */
	private boolean needsLoad = true;
	private View rootView;
	/**
	 * The one input control initView made visible, either an EditText or a Spinner;
	 * onReadingCleared and isNavigable read from it, and it is null until initView has picked a
	 * control.
	 */
	private View activeView;
	private EditText editText;
	private Spinner spinner;
	private ReadingConfigViewCensimento config;
	/**
	 * Built from config.FieldName in initView; controlType and dataType choose the control, and
	 * for spinners defaultValue, required and options choose the data source.
	 */
	private FieldDescriptor field;

	/**
	 * Only the list matching the source chosen in populateSpinner is filled; the listener and
	 * onReadingCleared test them in the order catalogs, locations, comboItems, subSegnalazioni, so
	 * the first non-null one decides how a spinner position becomes a saved value.
	 */
	private List<SottoSegnalazione> subSegnalazioni;
	private List<Locazione> locations;
	private List<NamedValue> comboItems;
	private List<Catalogo> catalogs;

	/**
	 * Everything runs inside one try, so any failure ends setup at that step and is shown as a
	 * toast through showException. onEvent may call this again on the same root view, which is why
	 * it starts by resetting editText and spinner and hiding every control.
	 */
	private void initView(View view) {
		Log.d("LOG_XML", "CENSIMENTO INIT VIEW for reading id" + currentReading.lettura_id);

		try {
			// imposta l'indenter in base alla configurazione
			view.findViewById(R.id.contentReadCensimentoIndenter).setVisibility(config.IsIndented ? View.VISIBLE : View.GONE);

			// ottiene definizione del campo
			field = ReadingHelper.createFieldSpec(getActivity(), config.FieldName);

			// sovrascrive la label
			if(config.Label != null && config.Label.length() > 0)
				field.label = config.Label;

			// registra il controllo agli eventi
			if(field.required && !EventBus.getDefault().isRegistered(this)) {
				// Only required fields subscribe, matching the refresh path in onEvent; the
				// isRegistered checks keep repeated initView calls from registering twice or
				// unregistering a subscriber that is not registered.
				EventBus.getDefault().register(this);
			} else if(!field.required && EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}

			// immagine
			String img_key = "thumb_".concat(field.label);

			// Looks up a drawable named "thumb_" plus the field label in the given package, so a
			// label "x" looks for "thumb_x"; getIdentifier returns 0 when there is none, and the
			// image is then hidden.
			int resId = getResources().getIdentifier(img_key, "drawable", "it.fenletec.gea5.smat");
			ImageView iv = view.findViewById(R.id.censimento_thumb);
			if(resId == 0) {
				iv.setVisibility(View.GONE);
			} else {
				iv.setImageResource(resId);
			}

			// controlli
			view.findViewById(R.id.contentReadCensimentoCombo).setVisibility(View.GONE);
			view.findViewById(R.id.contentReadCensimentoTextPlain).setVisibility(View.GONE);
			view.findViewById(R.id.contentReadCensimentoTextInteger).setVisibility(View.GONE);
			view.findViewById(R.id.contentReadCensimentoTextDecimal).setVisibility(View.GONE);
			view.findViewById(R.id.contentReadCensimentoTextMultiline).setVisibility(View.GONE);

			editText = null;
			// The hint falls back to the raw field name when no label is configured.
			String	hint = (StringUtils.isBlank(config.Label)) ? config.FieldName : config.Label;
			spinner = null;
			// Text controls map each data type to its own layout; any other data type leaves
			// editText null, so no text box is shown.
			if(field.controlType == FieldDescriptor.ControlType.Text) {
				if(field.dataType == FieldDescriptor.DataType.Text)
					editText = view.findViewById(R.id.contentReadCensimentoTextPlain);
				else if(field.dataType == FieldDescriptor.DataType.LongText)
					editText = view.findViewById(R.id.contentReadCensimentoTextMultiline);
				else if(field.dataType == FieldDescriptor.DataType.Integer)
					editText = view.findViewById(R.id.contentReadCensimentoTextInteger);
				else if(field.dataType == FieldDescriptor.DataType.Decimal)
					editText = view.findViewById(R.id.contentReadCensimentoTextDecimal);
			} else if(field.controlType == FieldDescriptor.ControlType.Spinner) {
				spinner = view.findViewById(R.id.contentReadCensimentoCombo);
			}
			Log.d("LOG_XML", "the data type for the censimento is " + field.dataType);
			Log.d("LOG_XML", "the control type for the censimento is " + field.controlType);
			if(editText != null) {
				activeView = editText;
				editText.setVisibility(View.VISIBLE);
				editText.setHint(hint);

				// A positive field.length caps the number of characters typed; zero or less keeps
				// the default filters.
				if(field.length > 0) {
					InputFilter[] fa = { new InputFilter.LengthFilter(field.length) };
					editText.setFilters(fa);
				}

				// The shown value comes from the field itself, then from the reading field named
				// by config.Label, then from config.FieldNameDefault, with both fallbacks used
				// only when IsEmpty is false. A field that is not a String makes this cast throw,
				// and the outer catch reports it.
				String str_dati = (String) StringUtils.getFieldValue(currentReading, config.FieldName);
				Log.d("LOG_XML", "CENSIMENTO CURRENT VALUE " + str_dati);
				if(!StringUtils.isBlank(str_dati)) {
					editText.setText(str_dati);
				} else if(!config.IsEmpty) {
					String str_label = (String) StringUtils.getFieldValue(currentReading, config.Label);
					if (StringUtils.isBlank(str_label) && !StringUtils.isBlank(config.FieldNameDefault))
						str_label = (String) StringUtils.getFieldValue(currentReading,config.FieldNameDefault);

					editText.setText(str_label);
				}
				// With focus requested the keyboard opens after a delay and the cursor moves to
				// the end of any prefilled text; otherwise focus is cleared so no keyboard
				// appears.
				if(config.IsFocusRequested) {
					DialogUtils.showKeyboardDelayed(getActivity(), editText);
					DialogUtils.moveCursorToEnd(editText);
					if(editText.equals(view.findViewById(R.id.contentReadCensimentoTextPlain))) {
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								AsyncTask.execute(new Runnable() {
									@Override
									public void run() {
										Instrumentation inst = new Instrumentation();
									}
								});

							}
						}, 300L);
					}
				} else {
					DialogUtils.clearFocus(getActivity(), editText);
				}
			} else if(spinner != null) {
				Log.d("LOG_XML", "CENSIMENTO HAS SPINNER ");
				activeView = spinner;
				spinner.setVisibility(View.VISIBLE);
				// Only one of these is filled, depending on the data type: populateSpinner matches
				// the integer against catalog and location ids and the string against option
				// labels and sub-report descriptions.
				int int_dati=0;
				String str_dati =null;
				if(field.dataType==FieldDescriptor.DataType.Integer) {
					Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER INTEGER");
					// The cast unboxes into an int, so a null field value throws here and the
					// outer catch abandons the rest of setup.
					int_dati = (Integer) StringUtils.getFieldValue(currentReading, config.FieldName);
					Log.d("LOG_CENSIMENTO", "CENSIMENTO LETTURA ID ="+currentReading.lettura_id+" INTEGER= " +int_dati);
					// Zero means unset, so the label field and then the default field are tried;
					// the inner try keeps a failing fallback lookup from aborting the whole view,
					// leaving the value read so far.
					if(int_dati==0)
						try{
							int_dati = (Integer) StringUtils.getFieldValue(currentReading, config.Label);
							if(int_dati==0 && !StringUtils.isBlank(config.FieldNameDefault))
								int_dati = (Integer) StringUtils.getFieldValue(currentReading,config.FieldNameDefault);
						} catch (Exception e) {
							Log.d("LOG_CENSIMENTO", "CENSIMENTO JavaHelper.get(lettura, config.Label)" + e.getMessage());
							e.printStackTrace();
					}
				} else {
					Log.d("LOG_CENSIMENTO", "CENSIMENTO HAS SPINNER STRING");
					str_dati = (String) StringUtils.getFieldValue(currentReading, config.FieldName);
					Log.d("LOG_CENSIMENTO", "CENSIMENTO LETTURA ID ="+currentReading.lettura_id+" STRING= " +str_dati);
					// Same fallback chain as the integer path, but for strings a null or empty
					// value triggers it, and, unlike the text box, it does not depend on IsEmpty.
					if(str_dati==null || str_dati.isEmpty()) {
						str_dati = (String) StringUtils.getFieldValue(currentReading, config.Label);

						if((StringUtils.isBlank(str_dati)) && !StringUtils.isBlank(config.FieldNameDefault)) {
							str_dati = (String) StringUtils.getFieldValue(currentReading, config.FieldNameDefault);
						}
					}
				}
				Log.d("LOG_XML","CENSIMENTO LOAD SPINNER Integer ="+int_dati+" String="+str_dati);
				populateSpinner(spinner, int_dati, str_dati);
			}
		} catch(Exception e) {
			Log.d("LOG_XML", "CENSIMENTO EXCEPTION "+field);
			showException(e, DialogUtils.MessageType.Toast);
		}
	}


	/**
	 * Item 0 is always a header (the field label, or a "choose" string for the sub-report field),
	 * followed by one item per entry of the chosen source, so spinner position p maps to list
	 * index p - 1. The source is a catalog when defaultValue is set, else locations when the field
	 * is required, else fixed options, else sub-reports; selected stays 0 when nothing matches.
	 */
	private void populateSpinner(final Spinner spinner, int current_int, String current_str) {
		List<String>items = new ArrayList<String>();

		// prima voce della tendina
		if(field.label != null && field.label.equals(getResources().getString(R.string.lettura_segnalazione_sotto)))
			items.add(getResources().getString(R.string.spinner_choose_the));
		else
			items.add(field.label);

		int selected = 0;
		Log.d("LOG_CENSIMENTO","CENSIMENTO LOAD SPINNER ITEMS   current values  "+current_str+current_int);
		Log.d("LOG_XML"," current values  "+current_str+current_int);
		Log.d("LOG_XML"," field properties "+field.toString());
		Log.d("LOG_XML"," field properties locazione"+field.required);
		Log.d("LOG_XML"," field properties comboitems"+field.options);
		Log.d("LOG_XML"," field properties cataloghi"+field.defaultValue);
		// considera la fonte dati in base alla configurazione
		if(!StringUtils.isBlank(field.defaultValue)) {
			// tendina da catalogo
			catalogs = SpinnerDataSource.getCataloghi(currentReading.ente_id, field.defaultValue);

			// Example: current_int 7 and catalog ids [3, 7] give items [label, d3, d7] and
			// selected 2.
			for(int i = 0; i < catalogs.size(); i++) {
				Catalogo cat = catalogs.get(i);
				items.add(cat.descrizione);
				if(current_int == cat.catalogo_id) {
					selected = i + 1;
				}
			}
		} else if(field.required) {
			// locazione
			if(currentReading.acc_nuova != null && !currentReading.acc_nuova.isEmpty())
				locations = SpinnerDataSource.getLocazioni(currentReading.ente_id, currentReading.acc_nuova);
			else
				locations = SpinnerDataSource.getLocazioni(currentReading.ente_id, currentReading.acc);

			Log.d("LOG_XML","spinner locazione  "+currentReading.ente_id+currentReading.acc);
			for(int i = 0; i < locations.size(); i++) {
				Locazione cat = locations.get(i);
				Log.d("LOG_XML","spinner locazione  loc"+cat.descrizione);
				items.add(cat.descrizione);
				if(current_int == cat.locazione_id) {
					Log.d("LOG_XML","spinner locazione selected code"+cat.codice);
					selected = i + 1;
				}
			}
		} else if(field.options != null) {
			// tendina fissa
			comboItems = field.options;

			for(int i = 0; i < comboItems.size(); i++) {
				NamedValue cat = comboItems.get(i);
				// The item text is the string resource at cat.index, but matching and saving use
				// cat.label, so displayed text and stored value can differ.
				items.add(getString(cat.index));
				if((current_str != null) && (current_str.equals(cat.label))) {
					selected = i + 1;
				}
			}
		} else if(field.label != null && field.label.equals(getResources().getString(R.string.lettura_segnalazione_sotto))) {
			//gestisco le sotto segnalazioni della segnalazione anl
			subSegnalazioni = ReadingsDAO.getSegnalazioniAnlForSpinner(currentReading.ente_id, AppState.Dispositivo.sede_id, config.FieldCode, currentReading.fornitura);
			Log.d("LOG_CENSIMENTO", "spinner segnalazione anl " + " " + currentReading.ente_id + " size = " + subSegnalazioni.size() + " config " + config.FieldCode +" label "+config.Label+" name "+config.FieldName);

			// With no sub-reports the spinner is hidden, yet it still gets an adapter holding only
			// the header below.
			if (subSegnalazioni.size() == 0) {
				spinner.setVisibility(View.GONE);
			} else {
				for(SottoSegnalazione cat : subSegnalazioni) {
					Log.d("LOG_XML", "spinner segnalazione anl " + cat.descrizione);
					items.add(cat.descrizione);
					if((current_str != null) && (current_str.equals(cat.descrizione))) {
						// The +1 skips the header item, keeping positions aligned with the list.
						selected = subSegnalazioni.indexOf(cat) + 1;
					}
				}
			}
		}

		// popola la tendina
		Log.d("LOG_CENSIMENTO","spinner inizializzo con dimensione "+items.size()+" and pos="+selected);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The stored value is preselected only when the field is not configured as empty or the
		// reading state is "LET"; otherwise the header stays selected as a placeholder.
		if((config.IsEmpty == false) || ((currentReading.stato != null) && (currentReading.stato.equalsIgnoreCase("LET")))) {
			Log.d("LOG_XML","LEKTORSET SELECTION id="+currentReading.lettura_id+" current_value="+current_int+" current_selection="+selected);
			if(selected > 0)
				spinner.setSelection(selected);
		}
		Log.d("LOG_XML","LEKTORSET SELECTION id="+currentReading.lettura_id+" current_value="+current_int+" current_selection="+selected);
		// Android calls onItemSelected for the initial selection as well as for user choices,
		// which is why subSegnSelected gates the event below.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d("LOG_READING_CONTENT", "READING onItemSelected CENSIMENTO POS: " + position);
				int int_dati = 0;
				String str_dati = "";
				// catalogo e locazione inviano il valore intero
				boolean isInt = false;

				ReadingEvent event = new ReadingEvent();

				// Catalog and location choices save an integer id; the header position leaves
				// int_dati at 0.
				if(catalogs != null) {
					if (position > 0 && position - 1 < catalogs.size()) {
						int_dati = catalogs.get(position - 1).catalogo_id;
					}

					AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: CENSIMENTO catalogo id "+int_dati);
					isInt = true;
				} else if(locations != null) {
					// resetta il fragment con il valore della giacenza
					for(Fragment frag : getChildFragmentManager().getFragments()) {
						getChildFragmentManager().beginTransaction().remove(frag).commit();
					}


					if (position > 0 && position - 1 < locations.size()) {
						Locazione cat = locations.get(position - 1);
						int_dati = cat.locazione_id;
						if (cat.flag_descrizione_ubicazione > 0) {
							ReadingConfigViewCensimento config = new ReadingConfigViewCensimento("ubicazione_nuova", true, "");

									config.Label = "ubicazione";
									config.IsIndented = true;
									config.IsFocusRequested = true;
									getChildFragmentManager().beginTransaction()
											.add(R.id.contentReadCensimentoContainer, CensimentoFragment.newInstance(readingIndex, config), "segnfragch")
											.commitAllowingStateLoss();
						}
					}
					AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: "+currentReading.lettura_id+" CENSIMENTO locazione id "+int_dati);
					isInt = true;
				} else if(comboItems != null) {
					if(position > 0 && position - 1 < comboItems.size()) {
						str_dati = comboItems.get(position - 1).label;
					}

					AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: "+currentReading.lettura_id+" CENSIMENTO "+str_dati);
				} else if(subSegnalazioni!=null){
					if(position>0) {
						if (position - 1 < subSegnalazioni.size()) {
							currentReading.flag_sotto_segn_nota_extra = subSegnalazioni.get(position - 1).flag_nota_extra;
							AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: " + currentReading.lettura_id + " CENSIMENTO sottoSegnalazione" + currentReading.flag_sotto_segn_nota_extra);
							// flag_restituzione "CODE" (any case) returns the sub-report's code;
							// any other value returns its description.
							str_dati = subSegnalazioni.get(position - 1).flag_restituzione.equalsIgnoreCase("CODE") ? subSegnalazioni.get(position - 1).codice : subSegnalazioni.get(position - 1).descrizione;
							event.refId = subSegnalazioni.get(position - 1).sotto_segnalazione_id;
							subSegnSelected = true;
						}
						// Sub-report choices never carry an integer; their id travels in
						// event.refId instead.
						int_dati = 0;
					}
				}else{
					Log.d("LOG_READING_CONTENT", "CENSIMENTO "+currentReading.lettura_id+" NULL ");
				}

				Log.d("LOG_READING_CONTENT", "READING "+currentReading.lettura_id+" SELECTED CENSIMENTO SELECTED STRING: " + (str_dati != null ? str_dati : "null"));
				Log.d("LOG_READING_CONTENT", "READING "+currentReading.lettura_id+" SELECTED CENSIMENTO SELECTED INT: " + int_dati);

				// For the "acc_nuova" field the current control values are saved right away
				// through onReadingCleared, and the flag is set when the chosen string is
				// non-empty or equals acc, so this selection can post at once.
				if("acc_nuova".equals(config.FieldName)){
					AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: "+currentReading.lettura_id+" CENSIMENTO accessibilità"+str_dati);
					onReadingCleared();
					if(!subSegnSelected && currentReading.acc != null)
						subSegnSelected = (currentReading.acc.equals(str_dati) || !str_dati.isEmpty());
				}
				// Location spinners never post an event. Catalog events carry the id as text, so
				// id 7 becomes "7"; when the flag is still false this call only sets it.
				if(isCurrentReadingSet() && subSegnSelected && (locations==null || locations.size()==0)) {
					event.letturaId = currentReading.lettura_id;
					event.key = config.FieldName;
					event.value = str_dati;
					if(isInt) {
						event.value = "" + int_dati;
					}
					EventBus.getDefault().post(event);
				}else if(isCurrentReadingSet()) {
					subSegnSelected = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public boolean hasUnsavedChanges() {
		// Always false, so this fragment never reports pending changes.
		return false;
	}

	@Override
	public void onReadingSelected() {
		// When the view exists and this is the "acc_nuova" spinner, its selection is reposted as
		// key "acc" if acc_nuova is an empty string (not null) or equals the selected item; that
		// path returns early and leaves needsLoad unchanged.
		super.onReadingSelected();
		Log.d("LOG_CENSIMENTO", "CENSIMENTONEW LOAD FRAGMENTS CONFIG " + config.FieldCode);
		Log.d("LOG_CENSIMENTO", "CENSIMENTO  accessibilitàLOAD FRAGM,ENTS  triggera evento ACC " + currentReading.codice_utente);
		if(rootView !=null){
			if("acc_nuova".equals(config.FieldName) && spinner!=null && spinner.getSelectedItem()!=null) {
				Log.d("LOG_CENSIMENTO", "CENSIMENTO SELECTED ACC triggera " + currentReading.codice_utente);
				if ((currentReading.acc_nuova != null && currentReading.acc_nuova.isEmpty()) || spinner.getSelectedItem().toString().equals(currentReading.acc_nuova)) {
					Log.d("LOG_CENSIMENTO", "CENSIMENTO  accessibilità nuova che triggera evento ACC " + currentReading.codice_utente);
					ReadingEvent event = new ReadingEvent();
					event.letturaId = currentReading.lettura_id;
					event.key = "acc";
					event.value = spinner.getSelectedItem().toString();
					EventBus.getDefault().post(event);
					return;
				}
			}
			needsLoad = false;
		}else
			needsLoad=true;
	}

	@Override
	public void onReadingCleared() {
		int  selected_int= 0;
		String selected_str = null;

		if(activeView != null) {
			boolean isStr = true;
			if(activeView instanceof EditText) {
				isStr = true;
				selected_str = ((EditText)activeView).getText().toString();
			} else if(activeView instanceof Spinner) {
				isStr = true;
				int sel_pos = ((Spinner)activeView).getSelectedItemPosition();
				if(catalogs != null) {
					isStr = false;
					if(sel_pos > 0 && sel_pos - 1 < catalogs.size())
						selected_int = catalogs.get(sel_pos - 1).catalogo_id;
				} else if(locations != null) {
					isStr = false;
					if(sel_pos > 0 && sel_pos - 1 < locations.size()) {
						selected_int = locations.get(sel_pos - 1).locazione_id;
						//gestisco la accessibilità implicata se presente
						if(currentReading!=null) {
							// When the reading's Appalto has flag_acc_da_locazione > 0, picking a
							// location also copies that location's non-null acc_implicata into
							// acc_nuova.
							Appalto app = CommonsDAO.getAppaltoById(currentReading.appalto_id);
							if (app != null && app.flag_acc_da_locazione > 0) {
								String acc_imp = locations.get(sel_pos - 1).acc_implicata;
								if (acc_imp != null) {
									StringUtils.setFieldValue(currentReading, "acc_nuova", acc_imp);
								}
							}
						}

					}
				} else if(comboItems != null) {
					if(sel_pos > 0 && sel_pos - 1 < comboItems.size())
						selected_str = comboItems.get(sel_pos - 1).label;
				} else if(subSegnalazioni != null) {
					if(sel_pos > 0 && sel_pos - 1 < subSegnalazioni.size())
						selected_str = subSegnalazioni.get(sel_pos-1).descrizione;
					Log.d("CESNIMENTO_SALVATAGGIO", "SPINNER sottosegn " + selected_str);
				} else {
					Log.d("CESNIMENTO_SALVATAGGIO", "SPINNER IS NULL");
				}
			}

			// Integer sources leave selected_str null, so this branch is taken; ids of 0 or less,
			// as from the header, leave the field untouched.
			if(!isStr && StringUtils.isBlank(selected_str)) {
				if(selected_int > 0) {
					try {
						if (!StringUtils.isBlank(config.FieldNameDefault)) {
							// With ignoreIfEqualsDefault the id is not saved when it equals the
							// default field; if an IllegalStateException is thrown, the id is
							// written as its decimal string instead.
							if (!config.ignoreIfEqualsDefault || selected_int != (Integer) StringUtils.getFieldValue(currentReading, config.FieldNameDefault))
								StringUtils.setFieldValue(currentReading, config.FieldName, selected_int);
						} else
							StringUtils.setFieldValue(currentReading, config.FieldName, selected_int);
					} catch (IllegalStateException e) {
						StringUtils.setFieldValue(currentReading, config.FieldName, "" + selected_int);
					}
				}
			} else {
				// Strings are skipped when ignoreIfEqualsDefault is set and the value is blank or
				// equals the default field; otherwise they are written as they are, including null
				// when a string spinner sits on its header.
				if (!StringUtils.isBlank(config.FieldNameDefault) && config.ignoreIfEqualsDefault && ((StringUtils.isBlank(selected_str) || selected_str.equals(StringUtils.getFieldValue(currentReading, config.FieldNameDefault))))) {
					//in questo caso non salvo perch il valore sulla fallback è uguale a quello inserito in lettura
				} else {
					StringUtils.setFieldValue(currentReading, config.FieldName, selected_str);
				}
			}
			AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: "+currentReading.lettura_id+" CENSIMENTO salvataggio= "+selected_str+" "+selected_int);
		} else {
			Log.d("CESNIMENTO_SALVATAGGIO", "SACTIVE VIEW IS NULL FOR " + currentReading.indirizzo);
		}

		// avverte i sotto-fragment
		for(Fragment frag : getChildFragmentManager().getFragments()) {
			if(frag instanceof ReadingBaseFragment) {
				((ReadingBaseFragment)frag).onReadingCleared();
			}
		}
	}

	@Override
	public boolean isNavigable() {
		// controllo se il campo è obbligatorio
		if(config.IsRequired) {
			boolean filled = true;

			if((field.controlType == FieldDescriptor.ControlType.Spinner) && (field.dataType == FieldDescriptor.DataType.Integer)) {
				if(((Spinner)activeView).getSelectedItemPosition() == 0)
					filled = false;
				else {
					Integer value = null;

					// ottiene avendo come valore fallback la stringa
					try {
						// The field may hold an Integer or a numeric String; Ints.tryParse returns
						// null for a non-numeric string, which shows the numeric warning and
						// blocks navigation.
						value = (Integer) StringUtils.getFieldValue(currentReading, config.FieldName);
					} catch(ClassCastException e) {
						value = Ints.tryParse((String) StringUtils.getFieldValue(currentReading, config.FieldName));
					}

					if(value == null) {
						// errore nei dati della lettura
						DialogUtils.showWarning(getActivity(), String.format(getString(R.string.reading_warning_field_numeric), field.label));
						return false;
					}
					filled = (value > 0);
				}
			} else if(field.dataType == FieldDescriptor.DataType.Integer) {
				Integer value = null;
				try {
					value = (Integer) StringUtils.getFieldValue(currentReading, config.FieldName);
				} catch(ClassCastException e) {
					value = Ints.tryParse((String) StringUtils.getFieldValue(currentReading, config.FieldName));
				}

				if(value == null) {
					// errore nei dati della lettura
					DialogUtils.showWarning(getActivity(), String.format(getString(R.string.reading_warning_field_numeric), field.label));
					return false;
				}
				filled = (value >= 0);
			} else if(field.dataType == FieldDescriptor.DataType.Decimal) {
				float value = (Float) StringUtils.getFieldValue(currentReading, config.FieldName);
				filled = (value >= 0);
			} else {
				String value = (String) StringUtils.getFieldValue(currentReading, config.FieldName);
				if(value == null)
					filled = false;
				else
					filled = (value.trim().length() > 0);
			}

			// segnalazioni che permettono di ignorare i censimenti
			boolean canIgnore = false;
			// segn1, segn2 and segn3 are checked in turn, and the first with
			// flag_ignora_censimenti == 1 lets an unfilled field pass.
			Segnalazione segn;
			if(currentReading.segn1 != null) {
				segn = ReadingsDAO.getSegnalazioniByCode(currentReading.segn1, ""+currentReading.ente_id);
				canIgnore = (segn != null) && (segn.flag_ignora_censimenti == 1);
			}
			if(!canIgnore && currentReading.segn2 != null) {
				segn = ReadingsDAO.getSegnalazioniByCode(currentReading.segn2, ""+currentReading.ente_id);
				canIgnore = (segn != null) && (segn.flag_ignora_censimenti == 1);
			}
			if(!canIgnore && currentReading.segn3 != null) {
				segn = ReadingsDAO.getSegnalazioniByCode(currentReading.segn3, ""+currentReading.ente_id);
				canIgnore = (segn != null) && (segn.flag_ignora_censimenti == 1);
			}

			//if il mio campo è la sotto segnalazione non voglio far considerare la segnalazione che la impedisce
			if(config.FieldName.matches("sotto_segn."))
				canIgnore = false;

			// fallimento del controllo
			if(!filled && !canIgnore) {
				String message = String.format(getString(R.string.reading_warning_field_required), field.label);
				DialogUtils.showWarning(getActivity(), message);
				return false;
			}
		}

		// controlla i sotto-fragment
		for(Fragment frag : getChildFragmentManager().getFragments()) {
			if(frag instanceof ReadingBaseFragment) {
				if(!((ReadingBaseFragment)frag).isNavigable())
					return false;
			}
		}

		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	//metodo eseguito a seguito della pubblicazione di un evento da parte di altri frammenti (tipicamente altri censimenti)
	//il metodo gestisce l'evento a seconda del nome del campo
	public void onEvent(ReadingEvent ev) {
		Log.d("LOG_READING_CONTENT", "READING SIGNAL ON EVENT censimento");
		// A letturaId of 0 targets every reading, while any other id must match the current
		// reading; a fragment with no activity or view ignores the event.
		if(ev.letturaId != 0 && ev.letturaId != currentReading.lettura_id)
			return;

		if(getActivity() == null || getView() == null)
			return;

		//l'accessibilità richiede un trattamento speciale: non va written sul campo referenziato nel campo field name ma nel campo acc_nuova
		if("acc_nuova".equals(ev.key)) {
			Log.d("LOG_READING_CONTENT", "event update for changing accessibility");
			// The new value goes into acc_nuova, a warning appears when the Appalto requires a
			// photo on change, and required fields rebuild their view so populateSpinner reloads
			// locations for the new value.
			currentReading.acc_nuova = ev.value;
			Appalto app= CommonsDAO.getAppaltoById(this.currentReading.appalto_id);
			if(app!=null && app.obbligo_foto_cambio_acc > 0 ) {
				DialogUtils.showWarning(getActivity(), getString(R.string.reading_warning_accessibility_change));
			}

			// refresh fragment
			if(field.required)
				initView(rootView);
		}
	}

	public static CensimentoFragment newInstance(int readIdx, ReadingConfigViewCensimento config) {
		CensimentoFragment instance = new CensimentoFragment();

		Bundle args = new Bundle();
		// The reading index and the config are the only arguments; onCreate reads the config back
		// under the same key "p_config".
		args.putInt("p_lettura_idx", readIdx);
		args.putSerializable("p_config", config);

		// config is kept both on the instance and in the arguments, so onCreate can restore it when the
		// fragment is recreated without this factory.
		instance.config = config;
		instance.setArguments(args);

		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// gestisce i parametri (incluso l'id del censimento)
		if(getArguments() != null) {
			// On recreation the config comes only from these arguments, since the instance field
			// set in newInstance is not kept.
			config = (ReadingConfigViewCensimento) getArguments().getSerializable("p_config");
			Log.d("LOG_CENSIMENTO", "CENSIMENTONEW INSTANCE CONFIG " + config.FieldCode);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept so onReadingSelected can tell whether the view exists and
		// onEvent can rerun initView on it.
		rootView = inflater.inflate(R.layout.fragment_reading_content_censimento, container, false);
		initView(rootView);
		return rootView;
	}

	// si deregistra dagli eventi
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters here and in onDetach, so the subscription never outlives the fragment whichever
		// runs first.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDetach() {
		// Checks registration before unregistering, as onDestroy does, so whichever runs second
		// does nothing.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDetach();
	}
}
