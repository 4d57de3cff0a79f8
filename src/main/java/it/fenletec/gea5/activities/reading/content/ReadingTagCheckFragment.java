/*
 * Shows the outcome of checking a meter's NFC tag against the reading's linked field, and blocks
 * validation when a required check has not passed. A button starts the external CryptoNfc app. Its
 * result comes back through onActivityResult as a tag number, which checkCampoCollegato looks up
 * for this reading. The result is stored in lettura.tag_check as 1 for a match or -1 for a
 * failure. updateMainView paints that state, and validateData reads it when the reading is saved.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReadingTagCheckFragment extends ReadingBaseFragment {

	/**
	 * Bundle key for the serialized check configuration, read back in onCreateView.
	 */
	private static final String ARG_CONFIG = "p_config";

	private ImageView tagResultImage;

	private TextView tagTextCheck;

	private static final int CRYPTO_NFC_REQUEST_CODE = 5102;

	private ReadingConfigViewCheckTag config;

	/**
	 * Stores the reading index both on the instance and in the arguments bundle. The config goes
	 * into the same bundle object after setArguments, so onCreateView still finds it under
	 * ARG_CONFIG.
	 */
	public static ReadingTagCheckFragment newInstance(int letturaIdx,
			ReadingConfigViewCheckTag p_config) {
		ReadingTagCheckFragment f = new ReadingTagCheckFragment();
		f.letturaIdx = letturaIdx;
		Bundle b = new Bundle();
		b.putInt("p_lettura_idx", letturaIdx);
		f.setArguments(b);
		b.putSerializable(ARG_CONFIG, p_config);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getArguments() != null) {
			config = (ReadingConfigViewCheckTag) getArguments().getSerializable(
					ARG_CONFIG);
		}

		View view = inflater.inflate(R.layout.fragment_reading_tag_check,
				container, false);

		view.findViewById(R.id.nfc_button).setOnClickListener((v) -> {
			// A null intent means the CryptoNfc package is not installed, which leads to the toast
			// below.
			Intent cryptoNfc = getActivity().getPackageManager()
					.getLaunchIntentForPackage("com.idnova.cryptonfc");

			if (cryptoNfc != null) {
				cryptoNfc.putExtra("ACTION_TYPE", "ACTION_TYPE_READ");
				cryptoNfc.setFlags(0);

				// Started from the host activity, so the result carries CRYPTO_NFC_REQUEST_CODE.
				getActivity().startActivityForResult(cryptoNfc,
						CRYPTO_NFC_REQUEST_CODE);
			} else {
				Toast.makeText(getActivity(),
						"App CryptoNfc non installata sul terminale.",
						Toast.LENGTH_SHORT).show();
			}
		});

		tagResultImage = (ImageView) view.findViewById(R.id.tag_result_image);
		tagTextCheck = (TextView) view.findViewById(R.id.tag_check_text);

		updateMainView(view);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both cases end in checkCampoCollegato. Request 5100 delivers the tag in the "result"
		// extra, and only on RESULT_OK. CryptoNfc delivers a JSON object in DATA_READ, and only
		// when STATUS is "OK". The tag is the detachment_number entry of that object.
		switch (requestCode) {
		case 5100:
			if (resultCode == Activity.RESULT_OK) {
				checkCampoCollegato(data.getStringExtra("result"));
			}
			break;
		case CRYPTO_NFC_REQUEST_CODE:
			if (data != null && "OK".equals(data.getStringExtra("STATUS"))) {
				Gson gs = new Gson();
				Map<String, String> map = gs.fromJson(data.getStringExtra("DATA_READ"),
						new TypeToken<Map<String, String>>() {}.getType());
				checkCampoCollegato(map.get("detachment_number"));
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean validateData() {

		// A tag_check of 0 (never checked) or -1 (failed) still passes when any non-blank
		// segn1..segn3 code matches a report flagged as "not found". Otherwise it fails only when
		// the config marks the check as required.
		if (lettura.tag_check <= 0) {
			// controllo impossibilita
			List<String> ls = Arrays.asList(lettura.segn1, lettura.segn2, lettura.segn3);
			for (String sid : ls) {
				if ((sid != null) && !sid.trim().isEmpty()) {
					Segnalazione s = ReadingsDAO.getSegnalazioniByCode(sid, ""+lettura.ente_id);
					if (s != null && s.flag_non_trovato == 1) {
						return true;
					}
				}
			}

			if (config.IsRequired) {
				UIHelper.showMessage(getActivityFrag(), "Attenzione!",
						"Il controllo del tag non è stato superato.");
				return false;
			}
		}
		return true;
	}

	private void updateMainView(View view) {
		// A tag_check of 0 leaves the view unchanged. A value of 1 gives the confirm icon and row
		// colour, and -1 gives the red background with the clear icon.
		if (lettura.tag_check == 1) {
			view.setBackgroundColor(
					ContextCompat.getColor(getActivity(), R.color.customerDataTableDetailRowBackground));
			tagResultImage.setImageResource(R.drawable.btn_confirm);
		} else if (lettura.tag_check == -1) {
			view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.darkRed));
			tagResultImage.setImageResource(R.drawable.icon_clear);
		}
	}

	/**
	 * The scanned tag is first shown as text. It counts as a match only when a census
	 * configuration exists for this ente and fornitura, and a supply point is found for this
	 * reading with that configuration and tag. Either way tag_check is overwritten, so a later
	 * scan replaces an earlier result.
	 */
	private void checkCampoCollegato(String tagData) {

		tagTextCheck.setText(tagData);

		/*
		 * VERIFICA CAMPO COLLEGATO
		 */

		ConfigurazioneCensimentoPrese cpConfig = PreseDAO
				.getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);

		GeaApplication.log.info("NFC CHECK Checking TAG {} for lettura (id: {})", tagData,
				lettura.lettura_id);

		if (cpConfig != null && PreseDAO.getPuntoErogazioneForCampoCollegatoCheck(lettura.lettura_id,
				cpConfig, tagData) != null) {
			lettura.tag_check = 1;

			GeaApplication.log.info("NFC CHECKCheck SUCCESS for lettura (id: {})",
					lettura.lettura_id);
			updateMainView(getView());
		} else {
			lettura.tag_check = -1;
			GeaApplication.log.info("NFC CHECK Check FAILURE for lettura (id: {})",
					lettura.lettura_id);
			updateMainView(getView());
		}

	}

}
