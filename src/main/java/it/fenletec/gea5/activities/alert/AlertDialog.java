/*
 * Shows one stored alert as a dialog with an optional title, an optional message and an optional
 * embedded form, and closes only once that form validates. newInstance stores the alert and ente
 * ids as arguments, onCreate loads the alert from them, and onCreateView fills the views and adds
 * the form as a child fragment. onCreate must therefore run before onCreateView, which reads the
 * alert. The confirm button validates and saves the form, notifies the dismiss listener, then
 * dismisses.
 */
package it.fenletec.gea5.activities.alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import it.fenletec.gea5.R;
import app.core.StringUtils;
import app.forms.FormFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;

public class AlertDialog extends DialogFragment {
    private static final String ARG_ALERT_ID = "p_alert_id";
    private static final String ARG_ENTE_ID = "p_ente_id";

    /**
     * Null until onCreate loads it.
     */
    private Alert alert;
    private int enteId;
    /**
     * Stays null when the alert has no form id.
     */
    private FormFragment formFragment;

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * If validateAll fails, nothing is saved, the listener is not called and the dialog stays
     * open.
     */
    private View.OnClickListener confirmButtonClickListener = view -> {
        // an alert without a form has nothing to validate or save
        if (formFragment == null || formFragment.validateAll()) {
            if (formFragment != null) formFragment.saveAll();

            // The listener is called by hand with the current dialog, before dismiss runs.
            if (onDismissListener != null)
                onDismissListener.onDismiss(getDialog());

            dismiss();
        }
    };

    /**
     * The system recreates fragments through this no-argument constructor, so all state must
     * travel in the arguments bundle.
     */
    public AlertDialog() {
        // Required empty public constructor
    }

    /**
     * Kept only in a field, so a fragment recreated by the system has no listener until one is set
     * again.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public static AlertDialog newInstance(int alertId, int enteId) {
        AlertDialog fragment = new AlertDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ALERT_ID, alertId);
        args.putInt(ARG_ENTE_ID, enteId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        this.alert = CommonsDAO.getAlert(getArguments().getInt(ARG_ALERT_ID));
        this.enteId = getArguments().getInt(ARG_ENTE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_dialog, container);

        // Title and message views are shown only for non-blank text; otherwise they keep their
        // layout visibility.
        if (!StringUtils.isBlank(alert.titolo)) {
            TextView tvTitle = view.findViewById(R.id.title);
            tvTitle.setText(alert.titolo);
            tvTitle.setVisibility(View.VISIBLE);
        }

        if (!StringUtils.isBlank(alert.messaggio)) {
            TextView tvMessage = view.findViewById(R.id.message);
            tvMessage.setText(alert.messaggio);
            tvMessage.setVisibility(View.VISIBLE);
        }

        if (alert.form_id != null) {
            // The alert's numeric alert_id is passed as a string. The form's id is looked up
            // through CommonsDAO from form_id.
            formFragment = FormFragment.newInstance(alert.getId(), "" + alert.alert_id, Alert.class, enteId, CommonsDAO.getForm(alert.form_id).getId(), true);

            FragmentManager childFragmentManager = getChildFragmentManager();
            childFragmentManager.beginTransaction()
                    .add(R.id.formContainer, formFragment)
                    .commit();
        }

        view.findViewById(R.id.confirmButton).setOnClickListener(confirmButtonClickListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, so the resize is skipped
        // then.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width, with height fitted to the content.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
