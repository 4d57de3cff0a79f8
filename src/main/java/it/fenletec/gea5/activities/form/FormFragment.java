/*
 * Hosts one AttivitaFragment per view in a form configuration parsed from a Form record's XML,
 * passing each child the same entity arguments. onCreate loads and parses the form. onCreateView
 * adds each child, or reuses one already held, under an index tag and collects them in
 * childFragments. validateData, saveCurrentFragment and setExternalEntityId then walk that list in
 * form order.
 */
package it.fenletec.gea5.activities.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.Model;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.common.ParseConfigXmlHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.db.entities.Form;

import java.util.ArrayList;
import java.util.List;

public class FormFragment<T extends Model> extends BaseFragment {

    private static final String ARG_ENTITY_ID = "p_entity_id";
    private static final String ARG_ENTITY_EXTERNAL_ID = "p_entity_external_id";
    private static final String ARG_ENTITY_TYPE = "p_entity_type";
    private static final String ARG_ENTE_ID = "p_ente_id";
    private static final String ARG_FORM_ID = "p_form_id";
    private static final String ARG_FORCE_NEW_DATA = "p_force_new_data";

    private ReadingConfig config;
    /**
     * Holds the children in the order of config.views; it is refilled on each onCreateView.
     */
    private List<AttivitaFragment> childFragments = new ArrayList<>();
    private String externalEntityId;
    private Class<T> type;
    private int enteId;
    private boolean forceNewData;

    public FormFragment() {
    }

    /**
     * Passed down to every child, so records saved afterwards carry the new id.
     */
    public void setExternalEntityId(String externalEntityId) {
        this.externalEntityId = externalEntityId;
        for(AttivitaFragment fragment : childFragments) {
            fragment.setExternalEntityId(this.externalEntityId);
        }
    }

    /**
     * formId is the id of the Form record whose config_xml becomes the form's layout.
     */
    public static <T> FormFragment newInstance(Long entityId, String entityExternalId, Class<T> entityType, int enteId, long formId, boolean forceNewData) {
        FormFragment fragment = new FormFragment();
        Bundle args = new Bundle();
        if(entityId != null) {
            args.putLong(ARG_ENTITY_ID, entityId);
        }
        args.putString(ARG_ENTITY_EXTERNAL_ID, entityExternalId);
        args.putSerializable(ARG_ENTITY_TYPE, entityType);
        args.putInt(ARG_ENTE_ID, enteId);
        args.putLong(ARG_FORM_ID, formId);
        args.putBoolean(ARG_FORCE_NEW_DATA, forceNewData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            try {
                type = (Class<T>) args.getSerializable(ARG_ENTITY_TYPE);
                externalEntityId = args.getString(ARG_ENTITY_EXTERNAL_ID);
                enteId = args.getInt(ARG_ENTE_ID);
                long formId = args.getLong(ARG_FORM_ID);
                Form form = Form.load(Form.class, formId);
                config = new ParseConfigXmlHelper().parseConfigXml(form.config_xml);
                forceNewData = args.getBoolean(ARG_FORCE_NEW_DATA);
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
        View rootView = inflater.inflate(R.layout.fragment_form, container, false);

        if(config == null) {
            rootView.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
        }
        else {
            childFragments.clear();
            for(int i = 0; i < config.views.size(); i++) {
                // Index-based tags such as "attivita_0" let the child fragment manager find
                // children it already holds.
                String tag = "attivita_" + i;
                AttivitaFragment fragment = (AttivitaFragment) getChildFragmentManager().findFragmentByTag(tag);
                if(fragment == null) {
                    // When no entity id was given, getLong yields 0, and that value is passed on
                    // as the child's entity id.
                    fragment = AttivitaFragment.newInstance(getArguments().getLong(ARG_ENTITY_ID), externalEntityId, type, enteId, (ReadingConfigViewAct) config.views.get(i), forceNewData);
                    // commit schedules the add instead of running it at once, so the child's
                    // onCreate and onCreateView run later.
                    getChildFragmentManager().beginTransaction().add(R.id.formContainer, fragment, tag).commit();
                }
                // Children already held by the child fragment manager are reused when the view is
                // created again, so the list holds only the current children.
                childFragments.add(fragment);
            }
        }

        return rootView;
    }

    /**
     * Stops at the first child that fails, so only that child's warning is shown.
     */
    public boolean validateData() {
        for(AttivitaFragment fragment : childFragments) {
            if(!fragment.validateData()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves every child in form order without validating first.
     */
    public void saveCurrentFragment() {
        for(AttivitaFragment fragment : childFragments) {
            fragment.saveCurrentFragment();
        }
    }
}
