/*
 * Checks an NFC tag against the current reading. A button launches an external reader app by its
 * package name, and the tag number comes back through onActivityResult. A database lookup then
 * decides whether the tag matches a supply point linked to the reading. The outcome is stored in
 * currentReading.tag_check as 1 or -1 and shown as a background colour and an icon. isNavigable
 * treats any value of 0 or below as not passed and blocks leaving when the check is required,
 * unless a reading state marked as not found is set.
 */
package app.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.DialogUtils;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;

public class NfcTagCheckFragment extends ReadingBaseFragment {

    private ReadingConfigViewCheckTag config;
    private ImageView resultImage;
    private TextView tagCheckText;


    /**
     * Finds the configuration for the reading's ente and fornitura and, if one exists, looks up a
     * supply point for the tag. A missing configuration or a missing match both count as failure.
     * The returned result is not used by checkTag.
     */
    private boolean checkTagOnPuntoErogazione(String tagIdentifier) {
        //looking for configuration
        Lettura currentReading = this.currentReading;
        ConfigurazioneCensimentoPrese confgurazioneByEnteAndFornitura = PreseDAO.getConfgurazioneByEnteAndFornitura(currentReading.ente_id, currentReading.fornitura);

        LogService.enqueueLog(getContext(), "NFC CHECK", "Checking TAG " + tagIdentifier + " for lettura (id: " + this.currentReading.lettura_id + ")");
        if (confgurazioneByEnteAndFornitura != null) {
            Object pdrPerLettura = PreseDAO.getPuntoErogazioneForCampoCollegatoCheck(this.currentReading.lettura_id, confgurazioneByEnteAndFornitura, tagIdentifier);

            if (pdrPerLettura != null) {
                //check success
                this.currentReading.tag_check = 1;
                LogService.enqueueLog(getContext(), "NFC CHECK", "Check SUCCESS for lettura (id: " + this.currentReading.lettura_id + ")");
                updateTagResult(getView());
                return true;
            }
        }
        this.currentReading.tag_check = -1;
        LogService.enqueueLog(getContext(), "NFC CHECK", "Check FAILURE for lettura (id: " + this.currentReading.lettura_id + ")");
        updateTagResult(getView());

        return false;
    }

    private void checkTag(final String tagIdentifier) {
        tagCheckText.setText(tagIdentifier);

        checkTagOnPuntoErogazione(tagIdentifier);
    }

    /**
     * Launches the external reader with a read action. getLaunchIntentForPackage returns null when
     * the app is not installed, and a toast is shown instead. Request code 5102 matches the case
     * handled in onActivityResult.
     */
    private void launchNfcApp(View view) {
        String appPackage = "com.idnova.cryptonfc";

        PackageManager manager = getActivity().getPackageManager();
        Intent appIntent = manager.getLaunchIntentForPackage(appPackage);

        if (appIntent != null) {
            appIntent.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
            // Clears the flags the launch intent carries, including FLAG_ACTIVITY_NEW_TASK, with
            // which no result would be delivered back to the caller.
            appIntent.setFlags(0);
            getActivity().startActivityForResult(appIntent, 5102);
        } else {
            Toast.makeText(getActivity(), "App CryptoNfc non installata sul terminale.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The config is added after setArguments but still reaches the fragment, because the same
     * Bundle object is stored.
     */
    public static NfcTagCheckFragment newInstance(int index, ReadingConfigViewCheckTag config) {
        NfcTagCheckFragment fragment = new NfcTagCheckFragment();
        fragment.readingIndex = index;

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", index);

        fragment.setArguments(args);
        args.putSerializable("p_config", config);
        return fragment;
    }

    /**
     * A result of 1 shows the row colour and a confirm icon, and -1 shows dark red with a clear
     * icon. A value of 0 (not yet checked) leaves the view unchanged.
     */
    private void updateTagResult(View view) {
        if (currentReading.tag_check == 1) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.customerDataTableDetailRowBackground));
            resultImage.setImageResource(R.drawable.btn_confirm);
        } else if (currentReading.tag_check == -1) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.darkRed));
            resultImage.setImageResource(R.drawable.icon_clear);
        }
    }


    @Override
    public boolean isNavigable() {
        if (currentReading.tag_check <= 0) {

            // Leaving is allowed, even without a passed check, when any of the three reading-state
            // codes is non-blank and maps to a Segnalazione with flag_non_trovato equal to 1.
            List<String> doWeHaveReadingState = Arrays.asList(currentReading.segn1, currentReading.segn2, currentReading.segn3);
            for (String segn : doWeHaveReadingState) {
                if (segn != null && !segn.trim().isEmpty()) {
                    Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(segn, "" + currentReading.ente_id);
                    if (segnalazione != null && segnalazione.flag_non_trovato == 1) {
                        return true;
                    }
                }
            }

            if (config.IsRequired) {
                DialogUtils.showInfo(getContext(), "Attenzione!", "Il controllo del tag non è stato superato.");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int it, int resultCode, Intent data) {
        switch (it) {
            // Request 5100 returns the tag identifier directly in the "result" extra.
            case 5100: {
                if (resultCode == Activity.RESULT_OK) {
                    String tagIdentifier = data.getStringExtra("result");
                    checkTag(tagIdentifier);
                }
                break;
            }
            case 5102: {
                // A missing data intent is treated as not OK. A non-OK status is ignored without any message.
                String isStatusOK = data == null ? null : data.getStringExtra("STATUS");
                if ("OK".equals(isStatusOK)) {
                    String tagIdentifier = null;
                    // DATA_READ holds a JSON object of strings, and the tag identifier is taken
                    // from its detachment_number key, e.g. {"detachment_number":"A1"} gives "A1".
                    String dataJson = data.getStringExtra("DATA_READ");

                    Gson converter = new Gson();
                    Map<String, String> myMap = (Map<String, String>) converter.fromJson(dataJson, new TypeToken<Map<String, String>>() {
                    }.getType());
                    tagIdentifier = myMap.get("detachment_number");

                    checkTag(tagIdentifier);
                }
                break;
            }
            default: {
                super.onActivityResult(it, resultCode, data);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getArguments() != null) {
            config = (ReadingConfigViewCheckTag) getArguments().getSerializable("p_config");
        }
        final View result = inflater.inflate(R.layout.fragment_reading_tag_check, container, false);

        View btnNfcScan = result.findViewById(R.id.nfc_button);
        btnNfcScan.setOnClickListener((view) -> {
            launchNfcApp(view);
        });

        resultImage = (ImageView) result.findViewById(R.id.tag_result_image);
        tagCheckText = (TextView) result.findViewById(R.id.tag_check_text);

        // Applies any stored result to the new view, so the outcome is shown again when the view
        // is recreated.
        updateTagResult(result);
        return result;
    }

}
