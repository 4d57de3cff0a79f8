/*
 * Binds one reading field to a single warehouse serial number, typed in or scanned from a QR code.
 * The value is held in one ActivityEntity per FieldOrder, which onCreate reuses or creates and
 * saves. validateData checks the text against the Magazzino records for the configured article,
 * and saveCurrentFragment copies it into the entity. Locking the reading marks the matching record
 * installed with the current time and logs it; unlocking clears both. A positive flag_chiusura
 * event switches off validation.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Magazzino;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadingContentMagazzinoFragment extends ReadingBaseFragment {
    private static final String ARG_CONFIG = "p_config";

    private ReadingConfigViewMagazzino config;

    private boolean mHasToBeFilled = true;

    /**
     * Only the first matching activity is used; any later one with the same FieldOrder is ignored.
     */
    private ActivityEntity mActReading;

    private EditText mEditText;

    private boolean requestingActivityResult;

    public static ReadingContentMagazzinoFragment newInstance(int _letturaIndex, ReadingConfigViewMagazzino config) {
        ReadingContentMagazzinoFragment fragment = new ReadingContentMagazzinoFragment();

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", _letturaIndex);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            config = (ReadingConfigViewMagazzino) getArguments().getSerializable(ARG_CONFIG);

            List<ActivityEntity> res = new ArrayList<>();
            for(ActivityEntity a : lettura.mActivities) {
                if(a.activity_number == config.FieldOrder) {
                    res.add(a);
                }
            }

            if(res.size() > 0) {
                mActReading = res.get(0);
            } else {
                // Created and saved up front so the field always has an entity to write to and
                // lock against, even before any value is entered.
                mActReading = new ActivityEntity();
                mActReading.reading_id = lettura.lettura_id;
                mActReading.activity_number = config.FieldOrder;
                mActReading.entity_id = lettura.ente_id;
                mActReading.progressive = lettura.progressivo;
                mActReading.sequence = lettura.sequenza;
                mActReading.office_id = lettura.appalto_id;
                mActReading.act_name = config.FieldName;
                mActReading.act_name = config.FieldName;
                mActReading.act_type = "M";

                mActReading.save();
                lettura.mActivities.add(mActReading);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reading_content_magazzino, container, false);

        TextView labelText = rootView.findViewById(R.id.contentReadingMagazzinoLabel);
        labelText.setText(config.Label);

        View qrButton = rootView.findViewById(R.id.contentReadingMagazzinoQrCode);
        qrButton.setOnClickListener(v -> {
            // Set before launching, so that onActivityResult consumes request 5100 only when this
            // fragment started the scan.
            requestingActivityResult = true;

            Intent intent = new Intent(getActivity(), QrCodeActivity.class);
            // Started on the host activity rather than the fragment, so Android delivers the
            // result to the activity. This fragment's onActivityResult runs only when that call is
            // passed on.
            getActivity().startActivityForResult(intent, 5100);
        });

        mEditText = rootView.findViewById(R.id.contentReadingMagazzinoEditText);
        mEditText.setText(mActReading.act_value);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Without a pending scan of its own, the fragment leaves every result to the base class.
        if(!requestingActivityResult) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // QR code scan started from this fragment
            case 5100:
                requestingActivityResult = false;
                if(resultCode == Activity.RESULT_OK) {
                    // The scanned text goes only into the edit box. It reaches mActReading when
                    // saveCurrentFragment runs.
                    String qrCode = data.getStringExtra("result");
                    mEditText.setText(qrCode);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void letturaLocked() {
        super.letturaLocked();

        // Reads the saved act_value rather than the edit text, so a value not yet stored through
        // saveCurrentFragment is not marked. An empty value touches no stock.
        if(JavaHelper.isNullOrEmpty(mActReading.act_value))
            return;

        Magazzino articolo = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, mActReading.act_value);

        if(articolo != null) {
            articolo.data_out = new Date();
            articolo.stato = "installato";
            articolo.save();

            LogHelper.logMagazzino(articolo);
        }
    }

    @Override
    public void letturaUnlocked() {
        super.letturaUnlocked();

        if(JavaHelper.isNullOrEmpty(mActReading.act_value))
            return;

        Magazzino articolo = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, mActReading.act_value);

        // Undoes letturaLocked. A null data_out and an empty stato let the serial pass
        // validateData's already-used check again.
        if(articolo != null) {
            articolo.data_out = null;
            articolo.stato = "";
            articolo.save();

            LogHelper.logMagazzino(articolo);
        }
    }

    @Override
    public boolean validateData() {
        // After a positive flag_chiusura the field is skipped entirely, including the stock
        // checks.
        if(!mHasToBeFilled) {
            return true;
        }

        String val = mEditText.getText().toString();

        if(config.IsRequired) {
            if(JavaHelper.isNullOrEmpty(val)) {
                String warning = String.format(getString(R.string.reading_warning_field_required), config.Label);
                UIHelper.showWarningAlert(getActivity(), warning);
                return false;
            }
        }

        // An empty value on an optional field passes without any lookup.
        if(JavaHelper.isNullOrEmpty(val))
            return true;

        // The serial must belong to config.articolo and be loaded on this device. A record with
        // any non-empty stato, such as "installato" set by letturaLocked, counts as already used.
        Magazzino articolo = CommonsDAO.getMagazzinoByArticoloAndMatricola(config.articolo, val);

        if(articolo == null) {
            String warning = String.format("Il valore inserito per il campo %s non è valido in quanto la matricola non risulta caricata su questo terminale.", config.Label);
            UIHelper.showWarningAlert(getActivity(), warning);
            return false;
        }

        if(!JavaHelper.isNullOrEmpty(articolo.stato)) {
            String warning = String.format("Il valore inserito per il campo %s non è valido in quanto la matricola è già stata utilizzata.", config.Label);
            UIHelper.showWarningAlert(getActivity(), warning);
            return false;
        }

        return true;
    }

    @Override
    public void saveCurrentFragment() {
        // Value and description both take the raw text, and saving here is what letturaLocked
        // later reads.
        mActReading.act_value = mEditText.getText().toString();
        mActReading.act_description = mEditText.getText().toString();
        mActReading.save();
    }

    public void onEvent(ReadingContentMessageEvent event) {
        // Events with Lettura_id 0 apply to every reading; any other id must match this reading.
        if (event.Lettura_id != 0 && event.Lettura_id != lettura.lettura_id)
            return;

        try {
            if (event.FieldName != null)
                if (event.FieldName.equalsIgnoreCase("flag_chiusura")) {
                    // "1" gives 1 <= 0, which is false, so validateData returns true at once; "0"
                    // brings the checks back.
                    mHasToBeFilled = Ints.tryParse(event.ValueString) <= 0;
                }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }
}
