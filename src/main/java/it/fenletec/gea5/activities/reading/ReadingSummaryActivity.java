/*
 * Shows a read-only summary of the session's current reading. First come the name, address, PDR
 * and matricola. Then there is one label and content row for each entry in
 * currentConfiguration.views, and a three-column grid of the photos whose files exist.
 * Type-specific helpers turn stored codes into descriptions using catalogs, locations, activity
 * operations or reports. When no lookup matches, most fall back to the raw value, and the rest
 * leave the content empty. The save button is shown only when the screen was started for a result.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PhotoListAdapter;
import app.core.AppUtils;
import app.core.StringUtils;

import app.reading.FieldDescriptor;
import app.reading.NamedValue;
import app.reading.ReadingHelper;
import app.reading.ReadingSessionState;
import app.reading.SpinnerDataSource;

import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.ui.BaseActivity;

public class ReadingSummaryActivity extends BaseActivity {
	
	/**
	 * Set in onCreate from ReadingSessionState before any helper runs, because every helper reads
	 * it.
	 */
	private Lettura reading;
	
	/**
	 * Uses the first ActivityEntity whose activity_number equals FieldOrder; with no match only
	 * the label is filled. For type "L", act_value is compared as a string with location ids when
	 * FieldName is "locazione", or else with catalog ids. For type "K", act_value lists operation
	 * codes. If a lookup finds nothing, the raw act_value is shown.
	 */
	private void addActivityRow(ReadingConfigViewAct activity, View row) {
		((TextView)row.findViewById(R.id.label)).setText(activity.Label + ":");
		ActivityEntity code = null;
		for(ActivityEntity e : reading.mActivities) {
			if(e.activity_number == activity.FieldOrder) {
				code = e;
				break;
			}
		}
		if(code != null) {
			if("L".equals(code.act_type)) {
				if(activity.FieldName.equals("locazione")) {
					int enteId = reading.ente_id;
					// A non-empty acc_nuova is preferred over acc for the location lookup.
					String accountingCode = reading.acc_nuova != null && !reading.acc_nuova.isEmpty() ? reading.acc_nuova : reading.acc;
					List<Locazione> locazioni = SpinnerDataSource.getLocazioni(enteId, accountingCode);
					for(Locazione l : locazioni) {
						if(code.act_value.equals(String.valueOf(l.locazione_id))) {
							((TextView) row.findViewById(it.fenletec.walk_by.R.id.content)).setText(l.descrizione);
							return;
						}
					}
				} else {
					List<Catalogo> cataloghi = SpinnerDataSource.getCataloghi(reading.ente_id, activity.FieldName);
					for (Catalogo catalogo : cataloghi) {
						if (code.act_value.equals(String.valueOf(catalogo.catalogo_id))) {
							((TextView) row.findViewById(it.fenletec.walk_by.R.id.content)).setText(catalogo.descrizione);
							return;
						}
					}
				}
			}	
			
			if("K".equals(code.act_type)){
				List<ActivityOperation> operations = ReadingsDAO.getActivityOperations(reading.ente_id);
				StringBuilder operationsValue = new StringBuilder();
				// Codes split on "-". For "A-B", where A is described as X and B as Y, the builder
				// holds "X - Y - ", and the trailing three characters are cut to give "X - Y".
				// Unknown codes are skipped, and if none match the raw value is shown.
				String [] codes = code.act_value.split("-");
				for(String opCode : codes)
				{
					for(ActivityOperation ao : operations){
						if(ao.code.equals(opCode)){
							operationsValue.append(ao.description).append(" - ");
						}
					}
				}
				if(operationsValue.length()>0){
					// rimuove il separatore finale " - "
					operationsValue.delete(operationsValue.length()-3,operationsValue.length());
					((TextView) row.findViewById(it.fenletec.walk_by.R.id.content)).setText(operationsValue.toString());
					return;
				}
			}
						
			((TextView) row.findViewById(it.fenletec.walk_by.R.id.content)).setText(code.act_value);
			
		}

	}
	
	/**
	 * Reads the field named in the config from the reading; a null value leaves only the label. It
	 * tries three lookups in order: the catalog named by the descriptor's defaultValue, then
	 * locations when the descriptor is required, then options matched by label. Otherwise it shows
	 * toString. Matching uses Object.equals, so the value must have the same boxed type as the id
	 * to match.
	 */
	private void addCatalogRow(ReadingConfigViewCensimento config, View row) {
		((TextView)row.findViewById(R.id.label)).setText(config.Label + ":");
		Object fieldValue = StringUtils.getFieldValue(reading, config.FieldName);
		if(fieldValue != null) {
			FieldDescriptor field = ReadingHelper.createFieldSpec(this, config.FieldName);
			if(!StringUtils.isBlank(field.defaultValue)) {
				List<Catalogo> cataloghi = SpinnerDataSource.getCataloghi(reading.ente_id, field.defaultValue);
				for(Catalogo c : cataloghi) {
					if(fieldValue.equals(c.catalogo_id)) {
						((TextView)row.findViewById(it.fenletec.walk_by.R.id.content)).setText(c.descrizione);
						return;
					}
				}
			}
			if(field.required) {
				// A non-empty acc_nuova selects its locations; otherwise acc is used.
				List<Locazione> locazioni = reading.acc_nuova != null && !reading.acc_nuova.isEmpty() ? SpinnerDataSource.getLocazioni(reading.ente_id, reading.acc_nuova) : SpinnerDataSource.getLocazioni(reading.ente_id, reading.acc);
				for(Locazione l : locazioni) {
					if(fieldValue.equals(l.locazione_id)) {
						((TextView)row.findViewById(it.fenletec.walk_by.R.id.content)).setText(l.descrizione);	
						return;
					}
				}
			}			
			if(field.options != null) {
				for(NamedValue v : field.options) {
					if (v.label.equals(fieldValue)) {
						((TextView) row.findViewById(it.fenletec.walk_by.R.id.content)).setText(getString(v.index));
						return;
					}
				}
			}
			((TextView)row.findViewById(it.fenletec.walk_by.R.id.content)).setText(fieldValue.toString());
		}
	}
	
	/**
	 * Always shows the first Rilevazioni entry, so at least one entry must exist or get(0) throws.
	 */
	private void addReadingValueRow(ReadingConfigViewLettura config, View row) {
		((TextView)row.findViewById(R.id.label)).setText(config.Label + ":");
		((TextView)row.findViewById(it.fenletec.walk_by.R.id.content)).setText(reading.Rilevazioni.get(0).lettura);
			
	}
		
	/**
	 * The field value is cast to String and looked up by code with ente_id as text; a null value
	 * or no matching report leaves the content empty.
	 */
	private void addSegnalazioneRow(ReadingConfigViewSegnalazioni config, View row) {
		((TextView)row.findViewById(R.id.label)).setText(config.Label + ":");
		String segnalazioneValue = (String)StringUtils.getFieldValue(reading, config.FieldName);
		if (segnalazioneValue != null) {
			Segnalazione d = ReadingsDAO.getSegnalazioniByCode(segnalazioneValue, reading.ente_id + "");
			if (d != null)
				((TextView) row.findViewById(it.fenletec.walk_by.R.id.content)).setText(d.descrizione);			
		}
	}
	
	/**
	 * Only photos whose percorso_file passes AppUtils.photoExists reach the grid.
	 */
	private List<File> collectPhotoFiles() {
		List<File> files = new ArrayList<File>();
		for(LetturaFoto f : reading.Fotos) {
			if (AppUtils.photoExists(this, f.percorso_file)) {
				files.add(new File(f.percorso_file));
			}
		}
		return files;
	}
	
	public void onBackButtonClicked(View view)
	{
		onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_summary);

		// getCallingActivity is null unless the screen was started for a result, so a plain view
		// hides the save button.
		if (getCallingActivity() == null)
			findViewById(R.id.saveButton).setVisibility(View.GONE);
		
		reading = ReadingSessionState.getCurrentReading();
		
		ViewGroup container = (ViewGroup)findViewById(R.id.container);
		
		((TextView)findViewById(R.id.nominativoText)).setText(reading.utente);
		((TextView)findViewById(R.id.indirizzoText)).setText(reading.getIndirizzoCompleto());
		((TextView)findViewById(R.id.pdrText)).setText(reading.pdr);
		((TextView)findViewById(R.id.matricolaText)).setText(reading.matricola);

		// Each config view is rendered by its type; other types hit continue and add no row. Rows
		// are inflated without a parent.
		for(ReadingConfigView field : ReadingSessionState.currentConfiguration.views) {
			View row = getLayoutInflater().inflate(R.layout.summary_row, null);
			if(field instanceof ReadingConfigViewLettura) {
				addReadingValueRow((ReadingConfigViewLettura)field, row);
			} else if(field instanceof ReadingConfigViewSegnalazioni) {
				addSegnalazioneRow((ReadingConfigViewSegnalazioni)field, row);
			} else if(field instanceof ReadingConfigViewCensimento) {
				addCatalogRow((ReadingConfigViewCensimento)field, row);
			} else if(field instanceof ReadingConfigViewAct) {
				addActivityRow((ReadingConfigViewAct)field, row);
			} else
				continue;
			container.addView(row);
		}
		
		RecyclerView photosRecycler = (RecyclerView)findViewById(R.id.photosRecyclerView);
		// Nested scrolling is off so the grid scrolls with the page; GridLayoutManager gives three
		// columns.
		photosRecycler.setNestedScrollingEnabled(false);
		photosRecycler.setLayoutManager(new GridLayoutManager(this, 3));
		photosRecycler.setAdapter(new PhotoListAdapter(collectPhotoFiles(), true));
	}

	public void onSaveButtonClicked(View view) {
		// Returns RESULT_OK with no data; the summary changes nothing itself.
		setResult(RESULT_OK);
		finish();
	}
	
}
