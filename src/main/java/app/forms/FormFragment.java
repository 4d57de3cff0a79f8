package app.forms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseFragment;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfig;
import app.core.ConfigurationParser;

import com.activeandroid.Model;

import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment per visualizzare attivita da configurazione.
 */
public class FormFragment<T extends Model> extends BaseFragment {
	private String externalId;
	private List<ActivityFragment> fragments = new ArrayList<>();
	private int enteId;
	private Class<T> entityClass;
	private ReadingConfig formConfig;
	private boolean forceNewData;

	/**
	 * @param entity_id
	 *            id della riga del database
	 * @param externalId
	 *            se tipo modulo contiene uuid modulo, altrimenti la chiave della riga
	 * @param entity_type
	 *            tipo database, modulo o tabella
	 * @param form_id
	 *            configurazione modulo
	 * @param forceNewData
	 *            se vero, non tenta di caricare le letture salvate sul database
	 *            e usa sempre la configurazione
	 */
	public static <T> FormFragment newInstance(Long entity_id, String externalId,
			Class<T> entity_type, int enteId, long form_id, boolean forceNewData) {
		FormFragment instance = new FormFragment();
		Bundle args = new Bundle();

		if (entity_id != null)
			args.putLong("p_entity_id", entity_id);
		args.putString("p_entity_external_id", externalId);
		args.putSerializable("p_entity_type", entity_type);
		args.putInt("p_ente_id", enteId);
		args.putLong("p_form_id", form_id);
		args.putBoolean("p_force_new_data", forceNewData);

		instance.setArguments(args);
		return instance;
	}

	/**
	 * Saves without validating; callers are expected to call validateAll first.
	 */
	public void saveAll() {
		for (ActivityFragment fragment : fragments) {
			fragment.save();
		}
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;

		for (ActivityFragment fragment : fragments) {
			fragment.setExternalId(externalId);
		}
	}

	/**
	 * Stops at the first invalid fragment, so only one warning is shown at a time.
	 */
	public boolean validateAll() {
		for (ActivityFragment fragment : fragments) {
			if (!fragment.validate()) {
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
				entityClass = (Class<T>) args.getSerializable("p_entity_type");
				externalId = args.getString("p_entity_external_id");
				enteId = args.getInt("p_ente_id");

				Form formConfigTable = Model.load(Form.class,
						args.getLong("p_form_id"));
				// Any failure here, including a missing form row, leaves formConfig null and the
				// view shows the error text instead.
				formConfig = (new ConfigurationParser()).parse(formConfigTable.config_xml);
				forceNewData = args.getBoolean("p_force_new_data");
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_form, container, false);

		// carica attivita da configurazione
		if (formConfig == null) {
			v.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
			return v;
		}

		fragments.clear();
		for (int i = 0; i < formConfig.views.size(); i++) {
			String tag = "activity_" + i;
			ActivityFragment existing = (ActivityFragment) getChildFragmentManager()
					.findFragmentByTag(tag);
			if (existing != null) {
				fragments.add(existing);
				continue;
			}
			// Without the key, getLong returns 0 rather than null, so a missing entity id reaches
			// the child as 0 instead of being omitted.
			Long entity_id = getArguments().getLong("p_entity_id");
			ActivityFragment fragment = ActivityFragment.newInstance(entity_id,
					externalId, entityClass, enteId,
					(ReadingConfigViewAct) formConfig.views.get(i), forceNewData);
			// Children already held by the child fragment manager are reused by tag, so a
			// recreated view does not add duplicates.
			getChildFragmentManager().beginTransaction()
					.add(R.id.formContainer, fragment, tag).commit();
			fragments.add(fragment);
		}

		return v;
	}
}
