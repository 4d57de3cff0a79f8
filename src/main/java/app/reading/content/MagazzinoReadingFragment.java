/*
 * Binds one warehouse serial-number field of a reading to an ActivityEntity and checks the entered
 * serial against the local Magazzino table. onCreate finds or creates the activity whose
 * activity_number equals the configured FieldOrder, and onCreateView shows its value. The value
 * can be typed or filled in by a QR scan that comes back through onActivityResult. isNavigable
 * rejects a blank required value, a serial that already has a stato, and a serial with no stored
 * record, unless a ReadingEvent with key flag_chiusura has turned editing off. The refresh and
 * saved callbacks set or reset the matching stock row's state and exit date.
 */
package app.reading.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.ActivityUtils;
import app.core.DialogUtils;
import app.core.StringUtils;

import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;

import de.greenrobot.event.EventBus;
import events.ReadingEvent;

import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.common.primitives.Ints;

public class MagazzinoReadingFragment extends ReadingBaseFragment {

    /**
     * Request code that onActivityResult uses to recognise the result of the QR scan started here.
     */
    private static final int REQ_SCAN_QR_CODE = 5100;

    private EditText input;
    private ReadingConfigViewMagazzino config;
    private ActivityEntity activity;
    /**
     * Turned false when a flag_chiusura event carries a positive value; isNavigable then skips
     * every check.
     */
    private boolean editable = true;
    /**
     * Set before the scanner starts, so onActivityResult handles only a result this fragment asked
     * for; it is reset when that result arrives.
     */
    private boolean scanning;

    /**
     * Puts the reading index and field config into the arguments bundle so they survive fragment
     * re-creation; onCreate reads the config back from p_config.
     */
    public static MagazzinoReadingFragment newInstance(int letturaIdx, ReadingConfigViewMagazzino config)
    {
        MagazzinoReadingFragment fragment = new MagazzinoReadingFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable("p_config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onReadingRefresh() {
        super.onReadingRefresh();
        // There is nothing to update when no serial has been entered.
        if (StringUtils.isBlank(activity.act_value)) { return; }

        // Looks up the stock row by the configured article and the entered serial, then marks it
        // installed with the current time as its exit date; a serial with no row is ignored.
        Magazzino magazzino = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, activity.act_value);
        if (magazzino != null) {
            magazzino.data_out = new Date();
            magazzino.stato = "installato";
            magazzino.save();
            ActivityUtils.logWarehouse(magazzino);
        }
    }

    @Override
    public void onReadingSaved() {
        super.onReadingSaved();
        if (StringUtils.isBlank(activity.act_value)) { return; }

        // Reverses the refresh: the same row gets no exit date and an empty stato, which
        // isNavigable treats as not yet used.
        Magazzino magazzino = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, activity.act_value);
        if (magazzino != null) {
            magazzino.data_out = null;
            magazzino.stato = "";
            magazzino.save();
            ActivityUtils.logWarehouse(magazzino);
        }
    }

    @Override
    public void onReadingCleared() {
        // Writes the typed text to both the value and the description and persists the activity,
        // so later lookups by act_value see the current text.
        activity.act_value = input.getText().toString();
        activity.act_description = input.getText().toString();
        activity.save();
    }

    @Override
    public boolean isNavigable() {
        // While editing is closed, the field is never validated.
        if (!editable) {
            return true;
        }
        String value = input.getText().toString();
        if (config.IsRequired && StringUtils.isBlank(value)) {
            String msg = String.format(getString(R.string.reading_warning_field_required), config.Label);
            DialogUtils.showWarning(getActivity(), msg);
            return false;
        }

        // Example: a serial whose row for the configured article has stato "installato" fails as
        // already used; with a blank stato it passes; with no row at all it fails as not loaded on
        // this terminal.
        if (!StringUtils.isBlank(value)) {
            Magazzino magazzino = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, value);
            if (magazzino != null) {
                if (!StringUtils.isBlank(magazzino.stato)) {
                    String msg = String.format(
                        "Il valore inserito per il campo %s non è valido in quanto la matricola è già stata utilizzata.",
                        config.Label
                    );
                    DialogUtils.showWarning(getActivity(), msg);
                    return false;
                }
            } else {
                String msg = String.format(
                    "Il valore inserito per il campo %s non è valido in quanto la matricola non risulta caricata su questo terminale.",
                    config.Label
                );
                DialogUtils.showWarning(getActivity(), msg);
                return false;
            }
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // QR Scan (click on 'qr-code')
    // ------------------------------------------------------------------------

    private void startQrScan(View v) {
        // Must be set before the scanner starts; otherwise onActivityResult would hand the result
        // to the superclass.
        scanning = true;
        Intent intent = new Intent(getActivity(), QrCodeActivity.class);
        getActivity().startActivityForResult(intent, REQ_SCAN_QR_CODE);
    }

    // ------------------------------------------------------------------------
    // Activity Result (returned from QR scan "activity")
    // ------------------------------------------------------------------------

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A result that arrives while no scan is pending goes to the base class unchanged.
        if (!scanning) {
            super.onActivityResult(reqCode, resultCode, data);
        } else {
            switch (reqCode) {
                case REQ_SCAN_QR_CODE:
                    scanning = false;
                    if (resultCode == Activity.RESULT_OK) {
                        // The scanner returns the decoded text in the "result" extra; it only
                        // fills the field and is checked later by isNavigable.
                        String qrCode = data.getStringExtra("result");
                        input.setText(qrCode);
                    }
                    break;
                default:
                    super.onActivityResult(reqCode, resultCode, data);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Editable
    // ------------------------------------------------------------------------

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // Registered here and unregistered in onDestroy, so events reach this fragment from attach
        // until destroy.
        EventBus.getDefault().register(this);
    }

    public void onEvent(ReadingEvent event)
    {
        // A letturaId of 0 applies to every reading; any other id must match the current reading.
        if (event.letturaId != 0 && event.letturaId != currentReading.lettura_id) return;

        try {
            if (event.key != null && event.key.equalsIgnoreCase("flag_chiusura")) {
                // Example: value "1" turns editing off, while "0" or "-2" keeps it on. A null or
                // non-numeric value ends in the NullPointerException caught below, which leaves
                // editable unchanged.
                this.editable = Ints.tryParse(event.value) <= 0;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------
    // Fragment Lyfecycle
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            config = (ReadingConfigViewMagazzino) getArguments().getSerializable("p_config");
            List<ActivityEntity> actList = new ArrayList<>();
            // When arguments are present, only the first activity with the configured field order
            // is used; if there is none, one is created, saved and added to the reading, so the
            // later callbacks have an activity to work on.
            for (ActivityEntity e : currentReading.mActivities) {
                if (e.activity_number == config.FieldOrder) {
                    actList.add(e);
                }
            }
            if (actList.size() > 0) {
                activity = actList.get(0);
            } else {
                activity = new ActivityEntity();
                activity.reading_id = currentReading.lettura_id;
                activity.activity_number = config.FieldOrder;
                activity.entity_id = currentReading.ente_id;
                activity.progressive = currentReading.progressivo;
                activity.sequence = currentReading.sequenza;
                activity.office_id = currentReading.appalto_id;
                activity.act_name = config.FieldName;
                activity.act_type = "M";
                activity.save();
                currentReading.mActivities.add(activity);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_reading_content_magazzino, container, false);

        TextView label = v.findViewById(R.id.contentReadingMagazzinoLabel);
        label.setText(config.Label);

        v.findViewById(R.id.contentReadingMagazzinoQrCode).setOnClickListener(this::startQrScan);

        input = v.findViewById(R.id.contentReadingMagazzinoEditText);
        // Shows the stored serial, so a re-created view keeps the earlier entry.
        input.setText(activity.act_value);

        return v;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
