/*
 * Chooses, for one reading in a list, the stored configuration whose matching criteria best fit
 * that reading, then parses its XML once into a ReadingConfig and merges in census fields built
 * from the reading's contract. resolveConfiguration loads the candidates, scoreConfigurations
 * gives each one a total, and indexOfBestScore picks the winner. Parsed results live in a static
 * cache shared by every caller until initCache replaces it. A candidate that conflicts on any
 * criterion it defines is never chosen, and the method returns null when no candidate qualifies.
 */
package app.reading;

import android.util.Log;

import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;

import app.core.AppState;
import app.core.AppUtils;
import app.core.ConfigurationParser;
import app.core.StringUtils;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * resolves a contextual configuration assigned to a reading record
 */
public class ConfigurationResolver {
	/**
	 * Maps a list of configuration, contract id, census data and supply type to its merged
	 * ReadingConfig; a hit returns the same object each time, so any change made to it is seen by
	 * later callers.
	 */
	private static Map<List<Object>, ReadingConfig> configCache;

	static {
		initCache();
	}

	// picks the best scoring configuration for the reading and caches its parsed field set
	public static ReadingConfig resolveConfiguration(List<Lettura> letturaList, int letturaIdx)
			throws IOException, XmlPullParserException {

		ReadingConfig result = null;
		// A null list yields null; letturaIdx must be a valid index into the list.
		if (letturaList == null) {
			return null;
		}

		List<Configurazione> list;
		// A null reading falls back to all configurations, but scoring then returns an empty list,
		// so the result is null.
		if (letturaList.get(letturaIdx) != null) {
			list = loadConfigurationsForEntity(letturaList.get(letturaIdx).ente_id,
					letturaList.get(letturaIdx).appalto_id);
		} else
			list = loadAllConfigurations();

		Log.d("LALLA", "configurazioni trovate " + list.size());

		List<Integer> score = scoreConfigurations(list, letturaList, letturaIdx);

		// k is -1 when the score list is empty or every score is negative.
		int k = indexOfBestScore(score);
		Log.d("LALLA", "configurazioni index " + k);
		if (k >= 0) {
			Configurazione c = list.get(k);
			// the census views come from the reading, so its census data is part of the key
			List<Object> key = Arrays.asList(c, letturaList.get(letturaIdx).appalto_id, letturaList.get(letturaIdx).censimenti, letturaList.get(letturaIdx).fornitura);

			// Only a cache miss pays for XML parsing and census field building; later calls with
			// an equal key reuse the merged result.
			if (!configCache.containsKey(key)) { // parsing del modello non effettuato

				ConfigurationParser configurationParser = new ConfigurationParser();

				ReadingConfig cfg = configurationParser.parse(c.config_xml);

				List<ReadingConfigView> photos = new ArrayList<ReadingConfigView>();
				List<ReadingConfigView> toRemove = new ArrayList<ReadingConfigView>();

				List<ReadingConfigView> list_censimento = AppUtils.buildFields(
						CommonsDAO.getAppaltoById(letturaList.get(letturaIdx).appalto_id),
						letturaList.get(letturaIdx).censimenti, letturaList.get(letturaIdx).fornitura);
				for (ReadingConfigView field : cfg.views) {

					if (ReadingConfigViewPhoto.class.isInstance(field)) {
						photos.add(field);
					} else {

						if (ReadingConfigViewCensimento.class.isInstance(field)) {
							// A census field labelled "acc" is dropped when the first built census
							// field carries the same label, so the contract's version replaces the
							// XML one instead of both appearing.
							if ("acc".equals(field.Label) && list_censimento != null && list_censimento.size() > 0) {
								if ("acc".equals(list_censimento.get(0).Label)) {
									toRemove.add(field);
									continue;
								}
							}
						}
					}
				}

				cfg.views.removeAll(toRemove);
				// The built census fields end up after every field kept from the XML.
				cfg.views.addAll(list_censimento);

				configCache.put(key, cfg);

			}
			result = configCache.get(key);
		}
		return result;
	}

    private static int indexOfBestScore(List<Integer> score) {
        // max is only compared once result is set; a score must be non-negative to count, and the
        // strict greater-than test makes the earliest of tied candidates win.
        int result = -1, max = 0;
        // raccolta del caso con punteggio massimo
        for (int i = 0; i < score.size(); i++) {
            if (score.get(i) >= 0 && (result < 0 || score.get(i) > max)) {
                result = i;
                max = score.get(i);
            }
        }

        return result;
    }

    private static List<Integer> scoreConfigurations(List<Configurazione> list, List<Lettura> letturaList, int letturaIdx) {

		List<Integer> score = new ArrayList<Integer>();

		// assegnazione punteggi, se la config ha un campo definito e corrisponde viene
		// assegnato 3
		// se la config ha un campo definito e non corrisponde viene assegnato -100
		// se la config non definisce un campo viene assegnato 1
		if (list.size() > 0 && letturaList.size() > 0 && letturaList.get(letturaIdx) != null) {
			for (Configurazione c : list) {
				// The device record is loaded on first need because the sede criterion compares
				// against the device's sede, not the reading's.
				if (AppState.Dispositivo == null) {
					AppState.Dispositivo = CommonsDAO.getDispositivoById(AppState.DeviceUUID);
				}

				// Ten criteria are summed; the other nine can add at most 27, so a single conflict
				// leaves the total negative and the candidate excluded. Example: defining only
				// ente and matching it scores 3+9=12, while defining ente and appalto, both
				// matching, scores 3+3+8=14 and wins.
				int s = 0;
				Lettura l = letturaList.get(letturaIdx); // reading being matched
				s += isDefined(c.ente_id) ? (c.ente_id == l.ente_id ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE ente " + s);
				s += isDefined(c.appalto_id) ? (c.appalto_id == l.appalto_id ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE appalto_id " + s);
				s += isDefined(c.sede_id) ? (c.sede_id == AppState.Dispositivo.sede_id ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE sede_id " + s);
				s += isSpecified(c.fornitura) ? (c.fornitura.equalsIgnoreCase(l.fornitura) ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE fornitura " + s);
				s += isSpecified(c.periodicita) ? (c.periodicita.equalsIgnoreCase(l.periodicita) ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE periodicita " + s);
				s += isDefined(c.lavorazione_id) ? (c.lavorazione_id == l.lavorazione_id ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE lavorazione_id " + s);
				s += isDefined(c.indice_file) ? (c.indice_file == l.indice_file ? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE indice_file " + s);
				s += isDefined(c.modalita_preavviso) ? (c.modalita_preavviso == l.modalita_preavviso ? 3 : -100) : 1;
				Log.d("LALLA",
						"configurazioni SCORE modalita_preavviso " + s + " valore " + c.modalita_preavviso);
				// This criterion is driven by the reading: when it has a corrector serial number
				// the configuration must have flag_correttore 1, otherwise it adds 1 whatever the
				// flag.
				s += l.matricola_correttore != null && l.matricola_correttore.length() > 0 ? (c.flag_correttore == 1
						? 3 : -100) : 1;
				Log.d("LALLA", "configurazioni SCORE matricola_correttore " + s);

				// Here only a blank value counts as open, "*" is compared literally, and the match
				// is case-sensitive, unlike fornitura and periodicita.
				s += StringUtils.isBlank(c.stato_contatore) ? 1 : (c.stato_contatore.equals(l.stato_contatore) ? 3 : -100);

				score.add(s);
				Log.d("LALLA", "configurazioni SCORE " + s);
			}
		}
		return score;
	}

    /**
     * Negative ids mean the configuration leaves the criterion open.
     */
    private static boolean isDefined(int value) {
        return value >= 0;
    }

    /**
     * Blank text or "*" means the configuration leaves the criterion open.
     */
    private static boolean isSpecified(String value) {
        return StringUtils.isBlank(value) == false && !"*".equals(value);
    }

	/**
	 * Replacing the map discards every parsed configuration, so the next resolve parses the XML
	 * again.
	 */
	public static void initCache() {
		configCache = new HashMap<List<Object>, ReadingConfig>();
	}

	private static List<Configurazione> loadAllConfigurations() {
		return ReadingsDAO.getConfigurazioni();
	}

    private static List<Configurazione> loadConfigurationsForEntity(int enteId, int appaltoId) {
        return ReadingsDAO.getConfigurationForEntity(enteId, appaltoId);
    }

}
