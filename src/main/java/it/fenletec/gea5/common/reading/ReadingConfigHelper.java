/*
 * Picks the stored configuration whose filters best fit the current reading, parses its XML and
 * caches the result. findConfig loads candidate Configurazione rows for the reading's ente and
 * appalto, or all rows when that list entry is null. getConfigScores scores each candidate, and
 * findIndexOfBestConfig takes the highest non-negative score. The parsed ReadingConfig then has
 * census views from the appalto merged in and is stored in a static map. initialize runs at class
 * load and can be called again to empty that map.
 */
package it.fenletec.gea5.common.reading;

import android.util.Log;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.ParseConfigXmlHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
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
 * Selects and loads the reading configuration that best matches the current reading.
 */
public class ReadingConfigHelper {

    /**
     * Keys are four-element lists (configuration, appalto id, censimenti, fornitura), so a lookup
     * hits only when all four compare equal in order under List equality.
     */
    private static Map<List<Object>, ReadingConfig> cache;

    static {
        initialize();
    }

    public static void initialize() {
        // Replacing the map drops every cached ReadingConfig, so the next findConfig call parses
        // the XML again.
        cache = new HashMap<>();
    }

    private static List<Configurazione> loadReadingConfigForEntity(int ente_id, int appalto_id) {
        return ReadingsDAO.getConfigurationForEntity(ente_id, appalto_id);
    }

    private static List<Configurazione> loadReadingConfig() {
        return ReadingsDAO.getConfigurazioni();
    }

    /**
     * Returns one score per configuration, in the same order, so indices match the configurations
     * list; if either list is empty it returns an empty list. Each check adds 3 on a match, -100
     * on a mismatch and 1 when the configuration leaves the field unset. With ten checks, a single
     * mismatch pushes the total below zero: at best 9*3-100 = -73. For example, a configuration
     * that matches ente and appalto and leaves the rest unset scores 3+3+8*1 = 14.
     */
    private static List<Integer> getConfigScores(List<Configurazione> configurations, List<Lettura> letture, int currentLetturaIdx) {
        List<Integer> scores = new ArrayList<>();
        int score;

        if ((configurations.size() > 0) && (letture.size() > 0)) {

            // Evaluate the score for each configuration and return them all.
            for (Configurazione configuration : configurations) {

                score = 0;

                // The sede check below compares against the device, which is loaded lazily into
                // shared AppContext state on first need.
                if (AppContext.Dispositivo == null) {
                    AppContext.Dispositivo = CommonsDAO.getDispositivoById(AppContext.DeviceUUID);
                }

                // Any exception, including a null reading at currentLetturaIdx, records -1 so the
                // configuration is skipped while the score indices stay aligned with the
                // configurations.
                try {
                    Lettura lettura = letture.get(currentLetturaIdx);

                    // ENTE
                    score += (hasFilterValue(configuration.ente_id) ? (configuration.ente_id == lettura.ente_id ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE ente " + score);

                    // APPALTO
                    score += (hasFilterValue(configuration.appalto_id) ? (configuration.appalto_id == lettura.appalto_id ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE appalto_id " + score);

                    // SEDE
                    score += (hasFilterValue(configuration.sede_id) ? (configuration.sede_id == AppContext.Dispositivo.sede_id ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE sede_id " + score);

                    // FORNITURA
                    score += (hasFilterValue(configuration.fornitura) ? (configuration.fornitura.equalsIgnoreCase(lettura.fornitura) ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE fornitura " + score);

                    // PERIODICITA'
                    score += (hasFilterValue(configuration.periodicita) ? (configuration.periodicita.equalsIgnoreCase(lettura.periodicita) ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE periodicita " + score);

                    // TIPO LAVORAZIONE
                    score += (hasFilterValue(configuration.lavorazione_id) ? (configuration.lavorazione_id == lettura.lavorazione_id ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE lavorazione_id " + score);

                    // INDICE FILE
                    score += (hasFilterValue(configuration.indice_file) ? (configuration.indice_file == lettura.indice_file ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE indice_file " + score);

                    // MODALITA' PREAVVISO
                    score += (hasFilterValue(configuration.modalita_preavviso) ? (configuration.modalita_preavviso == lettura.modalita_preavviso ? 3 : -100) : 1);
                    Log.d("LALLA", "configurazioni SCORE modalita_preavviso " + score + " valore " + configuration.modalita_preavviso);

                    // CORRETTORE
                    score += ((lettura.matricola_correttore == null) || (lettura.matricola_correttore.length() == 0) ? 1 : (configuration.flag_correttore == 1 ? 3 : -100));
                    Log.d("LALLA", "configurazioni SCORE matricola_correttore " + score);

                    // STATO CONTATORE
                    score += (JavaHelper.isNullOrEmpty(configuration.stato_contatore) ? 1 : (configuration.stato_contatore.equals(lettura.stato_contatore) ? 3 : -100));

                    scores.add(score);
                    Log.d("LALLA", "configurazioni SCORE " + score);
                } catch (Exception ex) {
                    scores.add(-1);
                    Log.i("GET CONFIG HELPER", String.valueOf(ex.getMessage()));
                }
            }
        }

        return scores;
    }

    /**
     * A negative id means no filter; zero counts as a real filter value.
     */
    private static boolean hasFilterValue(int value) {
        return value >= 0;
    }

    /**
     * Null, empty or "*" means no filter.
     */
    private static boolean hasFilterValue(String value) {
        return !JavaHelper.isNullOrEmpty(value) && !"*".equals(value);
    }

    /**
     * Negative scores are ignored and the earliest index wins a tie, because only a strictly
     * higher score replaces it. The result < 0 test lets a first score of 0 be chosen even though
     * topScore starts at 0. For example, scores [14, -73, 14, 20] give 3, and [-1, -73] give -1.
     */
    private static int findIndexOfBestConfig(List<Integer> scores) {

        int result = -1, topScore = 0;

        for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i) >= 0) {
                if ((result < 0) || (scores.get(i) > topScore)) {
                    result = i;
                    topScore = scores.get(i);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when letture is null or no configuration scores zero or more. currentLetturaIdx
     * must be a valid index, because the get calls here run outside any try block.
     */
    public static ReadingConfig findConfig(List<Lettura> letture, int currentLetturaIdx) throws IOException, XmlPullParserException {

        if (letture == null) {
            return null;
        }

        // Load the configurations filtered by ente and appalto of the current reading.
        List<Configurazione> configurations = letture.get(currentLetturaIdx) != null ? loadReadingConfigForEntity(letture.get(currentLetturaIdx).ente_id, letture.get(currentLetturaIdx).appalto_id) : loadReadingConfig();
        Log.d("LALLA", "configurazioni trovate " + configurations.size());

        // Find the index of the best configuration.
        int index = findIndexOfBestConfig(getConfigScores(configurations, letture, currentLetturaIdx));
        Log.d("LALLA", "configurazioni index " + index);

        if (index < 0) {
            return null;
        }

        // If the loaded configuration, with this reading's census data, hit the cache, retrieve it. Otherwise parse the configuration file.
        Configurazione conf = configurations.get(index);
        // The cache key pairs the chosen configuration with the reading's census inputs, because
        // the views merged below depend on them.
        List<Object> key = Arrays.asList(conf, letture.get(currentLetturaIdx).appalto_id, letture.get(currentLetturaIdx).censimenti, letture.get(currentLetturaIdx).fornitura);
        if (!cache.containsKey(key)) {
            ReadingConfig configAux = new ParseConfigXmlHelper().parseConfigXml(conf.config_xml);
            List<ReadingConfigView> configViewsPhoto = new ArrayList<>();
            List<ReadingConfigView> configViewToDelete = new ArrayList<>();
            // Census views are built from the appalto record and the reading's censimenti and
            // fornitura.
            List<ReadingConfigView> configViewCensimentoNew = UtilityHelper.getCensusFromField(CommonsDAO.getAppaltoById(letture.get(currentLetturaIdx).appalto_id), letture.get(currentLetturaIdx).censimenti, letture.get(currentLetturaIdx).fornitura);
            for (ReadingConfigView configView : configAux.views) {
                if (ReadingConfigViewPhoto.class.isInstance(configView)) {
                    configViewsPhoto.add(configView);
                } else if ((ReadingConfigViewCensimento.class.isInstance(configView))) {
                    // A configured census view labelled "acc" is removed only when the first new
                    // census view is also labelled "acc", so the new one takes its place.
                    if ("acc".equals(configView.Label) && configViewCensimentoNew != null && configViewCensimentoNew.size() > 0 && "acc".equals(configViewCensimentoNew.get(0).Label)) {
                        configViewToDelete.add(configView);
                    }
                }
            }
            configAux.views.removeAll(configViewToDelete);
            // New census views are added after the removal, so they come after the parsed views.
            configAux.views.addAll(configViewCensimentoNew);

            // The cached instance itself is returned on every later hit, so callers share one
            // ReadingConfig object per key.
            cache.put(key, configAux);
        }
        return cache.get(key);
    }
}
