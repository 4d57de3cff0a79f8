/*
 * Works out the result of a meter reading (Lettura) and of each of its measures
 * (LetturaRilevazione). It derives min/max limits, gives each measure a plausibility flag, stamps
 * dates, times, counters and coordinates, and decides whether a reading counts as complete or has
 * enough photos. saveReading and closeReading both walk the measures, calling computeLimits and
 * then computeFlag; both switch on the contract's (Appalto) calcolo_consumo_terminale mode,
 * fetched through CommonsDAO. Several limit helpers write a substituted consumo_annuo or
 * consumo_gg back onto the reading, so later calls see the new value. Smaller helpers map coded
 * values to string resources, build field descriptors for editable fields and build photo file
 * names from shared state in AppState and ReadingSessionState.
 */
package app.reading;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;
import it.fenletec.gea5.common.PrimitiveListener;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.model.ReportResponse;
import it.fenletec.gea5.smat.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers only. The methods that need contract settings look the contract up by
 * lettura.appalto_id on each call, so the class caches no contract state between calls.
 */
public class ReadingHelper {
    /**
     * Pairs the single-letter accessibility codes with string resource ids for the acc_nuova
     * spinner built in createFieldSpec. closeReading compares lettura.acc and acc_nuova against
     * the "A" code listed here. A new list is built on every call.
     */
    private static List<NamedValue> accessibilityOptions() {
        ArrayList<NamedValue> itemList = new ArrayList<NamedValue>();
        itemList.add(new NamedValue("A", R.string.lettura_acc_accessibile));
        itemList.add(new NamedValue("N", R.string.lettura_acc_non_accessibile));
        itemList.add(new NamedValue("P", R.string.lettura_acc_parzialmente_accessibile));
        return itemList;
    }

    /**
     * Builds a new list on each call, pairing the dial-type codes with their string resources for
     * the tipo_quadrante_nuovo spinner in createFieldSpec.
     */
    private static List<NamedValue> dialTypeOptions() {
        ArrayList<NamedValue> itemList = new ArrayList<NamedValue>();
        itemList.add(new NamedValue("L", R.string.lettura_tipo_quadrante_lancette));
        itemList.add(new NamedValue("N", R.string.lettura_tipo_quadrante_numerico));
        return itemList;
    }

    /**
     * Null input gives false. A remote reading (telelettura 1) counts as completed whatever its
     * flags are. Otherwise the reading needs a non-empty flag_lettura and lettura_eseguita other
     * than "N". When flag_lettura is non-null, lettura_eseguita must be non-null too, because
     * equals is called on it.
     */
    public static boolean isReadingCompleted(Lettura lettura) {
        if (lettura != null) {
            if (lettura.telelettura == 1)
                return true;
            // Examples: flag "L" with eseguita "E" gives true. Flag "L" with eseguita "N" gives
            // false. An empty flag gives false whatever eseguita holds.
            if (lettura.flag_lettura != null && !lettura.lettura_eseguita.equals("N") && !lettura.flag_lettura.equals(""))
                return true;
        }

        return false;
    }

    /**
     * Compares the photo count from countPhotos with a threshold taken from the contract's
     * obbligo_primo_passaggio text. appalto must be non-null. A null or empty setting, a split
     * that does not give exactly four parts, or a quantity that is not positive all fall back to
     * needing at least one photo.
     */
    public static boolean hasRequiredPhotos(Context context, Lettura lettura, Appalto appalto) {
        int photoCount = ReadingHelper.countPhotos(context, lettura);

        String obbligoPrimoPassaggio = appalto.obbligo_primo_passaggio;

        if(obbligoPrimoPassaggio != null && !obbligoPrimoPassaggio.isEmpty()){
            // Pattern.quote is needed because '*' is a regex metacharacter; unquoted, split would
            // throw PatternSyntaxException. Example: "x*2*y*z" gives four parts, and the second
            // one, "2", is the quantity.
            String[] arrPrimoPassagio = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
            if(arrPrimoPassagio.length == 4) {
                // tryParse returns null instead of throwing on text that is not a number. Null
                // becomes 0 here, which leads to the one-photo rule.
                Integer parsedQuantita = Ints.tryParse(arrPrimoPassagio[1]);
                int quantita = parsedQuantita != null ? parsedQuantita : 0;
                // Cases: quantity 1 with a first-pass date needs more than one photo. Quantity 2
                // with a second-pass date needs more than one. Quantity 3 with both dates needs
                // more than two. Quantity 3 with only the first date needs more than one. Anything
                // else, such as quantity 1 with no date, or 4, needs at least one. The both-dates
                // test for 3 must stay ahead of the first-date-only test, or it could never match.
                if(quantita > 0){
                    if(quantita == 1 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty())
                        return photoCount > 1;
                    else if(quantita == 2 && lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty())
                        return photoCount > 1;
                    else if(quantita == 3 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty() && lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty())
                        return photoCount > 2;
                    else if(quantita == 3 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty())
                        return photoCount > 1;
                    else
                        return photoCount > 0;
                }else{
                    return photoCount > 0;
                }
            }else{
                return photoCount > 0;
            }
        }else{
            return photoCount > 0;
        }
    }

    /**
     * Builds one ReportResponse for each measure whose type is "Cr" or "Ct" and records whether
     * that measure has a value that is not blank after trimming. Measures of any other type are
     * not returned; they only set filled, when any of them has a value. A second pass then
     * compares each check item against filled. A null reading or a null list gives an empty
     * result.
     */
    public static List<ReportResponse> collectCheckRilevazioni(Lettura lettura) {
        List<ReportResponse> result = new ArrayList<ReportResponse>();
        // Only measures of other types feed this flag, so the values of the check measures never
        // affect it.
        boolean filled = false;
        if(lettura != null && lettura.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                if (rilevazione.tipo_rilevazione != null && (rilevazione.tipo_rilevazione.equals("Cr") || rilevazione.tipo_rilevazione.equals("Ct"))) {
                    ReportResponse item = new ReportResponse();
                    item.mReportID = rilevazione.getId();
                    item.mReportType = rilevazione.tipo_rilevazione;
                    if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                        item.mReportHasValue = true;
                    } else {
                        item.mReportHasValue = false;
                    }
                    result.add(item);
                } else if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                    filled = true;
                }
            }
        }

        // Runs after the first loop has finished, because the result for each item depends on
        // filled, which is only known once every measure has been seen.
        for (ReportResponse item : result) {
            // Agreement in either direction means nothing is required. The mReportHasToBePopulated
            // field is set only on needed items.
            if ((item.mReportHasValue && filled) || (!item.mReportHasValue && !filled)) {
                item.mReportHasToAlert = false;
            } else {
                // Examples: with filled true, a "Cr" item without a value gets an alert and
                // mReportHasToBePopulated true. With filled false, a "Ct" item with a value gets
                // an alert and mReportHasToBePopulated false.
                item.mReportHasToAlert = true;
                item.mReportHasToBePopulated = filled;
            }
        }

        return result;
    }

    /**
     * Returns true at the first measure of any type whose value is not blank after trimming; text
     * made only of spaces counts as empty. A null reading or a null list gives false.
     */
    public static boolean hasRilevazioneValue(Lettura lettura) {
        if(lettura != null && lettura.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns {min, max} read with Integer.parseInt, so a null, empty or decimal limit such as
     * "12.5" throws NumberFormatException.
     */
    public static int[] parseLimits(LetturaRilevazione det) {
        return new int[] {Integer.parseInt(det.limite_minimo), Integer.parseInt(det.limite_massimo)};
    }

    /**
     * Intermediate save of a reading. It stamps the date and one shared time, sets flag_lettura to
     * "L" as a baseline, then for each measure recomputes limits, saves the measure, and computes
     * its overshoot and flag. Afterwards it keeps the first-seen coordinates, records walk-by GPS
     * data for remote readings without manual coordinates, and applies manual coordinates. Unlike
     * closeReading, it sets neither lettura_eseguita nor tentativi, and it never writes GPS values
     * into latitudine. No save is called on lettura itself in this method.
     */
    public static void saveReading(Lettura lettura) {
        // appalto must be non-null: its calcolo_consumo_terminale is read for every measure in the
        // loop.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        lettura.data_lettura = StringUtils.getDateString();
        // The time is read once, so every measure gets the same ora_lettura.
        String time = StringUtils.getTimeString();
        if(lettura.Rilevazioni != null)
            for (LetturaRilevazione d : lettura.Rilevazioni) {
                d.ora_lettura = time;
            }
        // Baseline flag; any measure whose flag is not "L" replaces it in the loop below.
        lettura.flag_lettura = "L";

        // Like the stamping loop above, this loop is skipped when Rilevazioni is null.
        if(lettura.Rilevazioni != null)
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            if(rilevazione != null){
                Log.d("LOG_READING_HELPER", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " lettura_id=" + rilevazione.let_lettura_id);
            }

            // computeLimits fetches the contract again and, depending on the mode, can rewrite
            // lettura.consumo_annuo or consumo_gg before the flag is computed.
            int[] limits = computeLimits(lettura, rilevazione);
            double vmin = limits[0];
            double vmax = limits[1];

            // The computed limits are written back only for calculated modes. Mode 0 and mode 13
            // keep the stored values.
            if(appalto.calcolo_consumo_terminale > 0 && appalto.calcolo_consumo_terminale != 13){
                // Limits are cut to int and stored as text; for example, vmax 1234.9 is stored as
                // "1234".
                rilevazione.limite_massimo = "" + (int)vmax;
                rilevazione.limite_minimo = "" + (int)vmin;
            }

            // The measure is saved here with the updated limits. oltre_al_max and flag are
            // assigned after this call.
            rilevazione.save();

            // Eccedenza della lettura rispetto al massimo
            double consumo = StringUtils.parseDecimal(rilevazione.lettura);
            // Overshoot is the reading value minus vmax, cut to an int. Example: value 1250.7 with
            // vmax 1200 gives 50. When vmax is 0 or negative, no overshoot is recorded.
            if (vmax > 0 && consumo > vmax)
                rilevazione.oltre_al_max = (int) (consumo - vmax);
            else
                rilevazione.oltre_al_max = 0;
            // Caps the overshoot at 999,999,999, so it never has more than nine digits.
            if (rilevazione.oltre_al_max >= 1000000000)
                rilevazione.oltre_al_max = 999999999;


            // A flag is computed only for measures with a value that is not blank. Blank measures
            // keep the flag they had. Entering any value also resets the reading's cartolina to 0.
            if(rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                rilevazione.flag = computeFlag(consumo, lettura, rilevazione);
                lettura.cartolina = 0;
            }
            if (rilevazione.lettura != null)
                rilevazione.lettura.trim().length();

            // Compared without regard to case. The last measure whose flag is not "L" decides the
            // reading's flag, and a null flag is copied as well.
            if (!"L".equalsIgnoreCase(rilevazione.flag))
                lettura.flag_lettura = rilevazione.flag;
        }

        // The old coordinates are written only once, while old_latitude is still empty. This runs
        // before the manual override below replaces latitudine, so they keep the position from
        // before that change.
        if(lettura.old_latitude == null || lettura.old_latitude.isEmpty()) {
            lettura.old_latitude = lettura.latitudine;
            lettura.old_longitude = lettura.longitudine;

        }

        // Walk-by fields are filled only for remote readings that lack a full manual
        // latitude/longitude pair. Manual coordinates, when present, later replace latitudine and
        // longitudine but leave these walk-by fields alone.
        if (lettura.telelettura == 1 && (StringUtils.isBlank(lettura.manual_latitude) || StringUtils.isBlank(lettura.manual_longitude))) {

            // Reads AppState.gpsHelper, which must be set before this method runs.
            int sat = AppState.gpsHelper.getSatelliteCount();

            // Counts outside the open range -126..126 are stored as 0.
            if (sat > -126 && sat < 126)
                lettura.numero_satelliti = sat;
            else
                lettura.numero_satelliti = 0;

            lettura.latitudine_walkby = String.valueOf(AppState.gpsHelper.getLatitude());
            lettura.longitudine_walkby = String.valueOf(AppState.gpsHelper.getLongitude());
            lettura.accuracy = String.valueOf(AppState.gpsHelper.getAccuracy());
            lettura.pdop = String.valueOf(AppState.gpsHelper.getPdop());
            lettura.altitudine_walkby = String.valueOf(AppState.gpsHelper.getAltitude());
        }

        //Se ho inserito una correzione manuale la uso come coordinate della lettura
        if (!StringUtils.isBlank(lettura.manual_latitude) && !StringUtils.isBlank(lettura.manual_longitude)) {
            lettura.latitudine = lettura.manual_latitude;
            lettura.longitudine = lettura.manual_longitude;
            // Manual coordinates get accuracy "0", replacing any GPS accuracy stored just above.
            lettura.accuracy = "0";
        }
    }

    /**
     * Final step for a reading. It does everything saveReading does and also: counts photos, may
     * stamp the first-pass date, derives cartolina, autolettura, not_found and flag_closed from up
     * to three signal codes, adds to each measure's attempt counter and delta_tempo, sets
     * lettura_eseguita and accessibile_non_letto, and always writes coordinates, manual or from
     * GPS. As in saveReading, the contract must exist and the reading itself is not saved here.
     */
    public static void closeReading(Lettura lettura) {
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        lettura.data_lettura = StringUtils.getDateString();
        String time = StringUtils.getTimeString();
        if(lettura.Rilevazioni != null)
            for (LetturaRilevazione d : lettura.Rilevazioni) {
                d.ora_lettura = time;
            }

        // Fotos must be non-null. This counts list entries, while countPhotos counts the flag_foto
        // fields.
        lettura.foto_rilevate = lettura.Fotos.size();

        lettura.flag_lettura = "L";

        //Recupero l'obbligo del primo passaggio per determinare eventuale data primo passaggio da assegnare
        if(!StringUtils.isBlank(appalto.obbligo_primo_passaggio)) {
            // Here the quantity is read from the first '*' part (index 0); hasRequiredPhotos reads
            // the second part.
            String[] obblighoPrimoPassaggio = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
            if(obblighoPrimoPassaggio.length == 4) {
                Integer parsedQuantita = Ints.tryParse(obblighoPrimoPassaggio[0]);
                int quantita = parsedQuantita != null ? parsedQuantita : 0;
                // The first-pass date is set only for quantity 3 and only while it is still blank,
                // so closing a reading twice keeps the first date. The date uses the pattern
                // dd/MM/yyyy in the device's default time zone, and the time reuses the shared
                // time string.
                if (quantita == 3 && StringUtils.isBlank(lettura.data_primo_passaggio)) {
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

                    lettura.data_primo_passaggio = format.format(new Date());
                    lettura.ora_primo_passaggio = time;
                }
            }
        }

        // Flags Cartolina, Autolettura+, Non Trovato
        boolean firstCode = true;
        // Reads segn1, segn2 and segn3 in that order, skipping blank codes and codes with no
        // Segnalazione for this ente. The first code that is found sets each of the four flags to
        // 0 or 1. Later codes can only raise a flag to 1, never clear it. Example: first code
        // cartolina 0, second 1 gives 1; first 1, second 0 stays 1.
        for (String segnalazione : Arrays.asList(lettura.segn1, lettura.segn2, lettura.segn3)) {
            if (segnalazione != null && !segnalazione.trim().isEmpty()) {
                // ente_id is joined into a string for the lookup.
                Segnalazione descStr = ReadingsDAO.getSegnalazioniByCode(segnalazione, "" + lettura.ente_id);
                if (descStr != null) {
                    if (descStr.flag_cartolina == 1)
                        lettura.cartolina = 1;
                    else if (firstCode)
                        lettura.cartolina = 0;
                    if (descStr.flag_autolettura == 1)
                        lettura.autolettura = 1;
                    else if (firstCode)
                        lettura.autolettura = 0;
                    if (descStr.flag_non_trovato == 1)
                        lettura.not_found = 1;
                    else if (firstCode)
                        lettura.not_found = 0;

                    if(descStr.flag_chiusura == 1){
                        lettura.flag_closed = 1;
                    }else if (firstCode){
                        lettura.flag_closed = 0;
                    }
                    // firstCode is cleared only after a code that was found, so a blank or unknown
                    // segn1 leaves segn2 to act as the first code.
                    firstCode = false;
                }
            }
        }

        // filled becomes true when any measure has a value that is not blank, and then decides
        // lettura_eseguita.
        boolean filled = false;
        if(lettura.Rilevazioni != null)
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            // delta_tempo is the whole seconds since ReadingSessionState.lastUpdateTime, which is
            // in milliseconds; for example, 95,400 ms gives 95. It is skipped while lastUpdateTime
            // is 0 or less.
            if (ReadingSessionState.lastUpdateTime > 0)
                rilevazione.delta_tempo = (int) ((System.currentTimeMillis() - ReadingSessionState.lastUpdateTime) / 1000);

            if(rilevazione != null){
                Log.d("LOG_READING_HELPER", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " lettura_id=" + rilevazione.let_lettura_id);
            }
            //Aggiornamento LIMITI
            int[] limits = computeLimits(lettura, rilevazione);
            double vmin = limits[0];
            double vmax = limits[1];
            Log.i("LOG_READING_HELPER", "MIN=" + vmin + "-MAX=" + vmax);

            // Same rule as in saveReading: computed limits are stored only for modes above 0 other
            // than 13.
            if(appalto.calcolo_consumo_terminale > 0 && appalto.calcolo_consumo_terminale != 13){
                rilevazione.limite_massimo = "" + (int)vmax;
                rilevazione.limite_minimo = "" + (int)vmin;
            }

            // Saved before oltre_al_max, flag and tentativi are changed below.
            rilevazione.save();

            // Eccedenza della lettura rispetto al massimo
            double consumo = StringUtils.parseDecimal(rilevazione.lettura);
            if (vmax > 0 && consumo > vmax)
                rilevazione.oltre_al_max = (int) (consumo - vmax);
            else
                rilevazione.oltre_al_max = 0;
            if (rilevazione.oltre_al_max >= 1000000000)
                rilevazione.oltre_al_max = 999999999;

            // This reset runs after the signal-code loop, so entering any value clears a cartolina
            // of 1 that came from a signal code.
            if(rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                rilevazione.flag = computeFlag(consumo, lettura, rilevazione);
                lettura.cartolina = 0;
            }

            // Counts up only while strictly between -126 and 126. Example: 125 becomes 126, and
            // the counter then stays at 126.
            if (rilevazione.tentativi > -126 && rilevazione.tentativi < 126)
                rilevazione.tentativi++;

            if (rilevazione.lettura != null && rilevazione.lettura.trim().length() != 0)
                filled = true;

            // Unlike saveReading, an empty flag is skipped here, so it cannot blank out the
            // reading's flag.
            if (!"L".equalsIgnoreCase(rilevazione.flag) && !"".equals(rilevazione.flag))
                lettura.flag_lettura = rilevazione.flag;
        }

        //Se ho almeno una lettura inserita, la lettura è eseguita
        lettura.lettura_eseguita = filled ? "E" : "N";

        //Se non ho alcuna lettura e il contatore è accessibile, la segno come accessibile non letta
        lettura.accessibile_non_letto = 0;
        // Examples when nothing was entered: acc "A" with acc_nuova blank gives 1; acc "A" with
        // acc_nuova "N" gives 0; acc "N" with acc_nuova "A" gives 1. A non-blank acc_nuova takes
        // over from acc.
        if ("N".equalsIgnoreCase(lettura.lettura_eseguita) && (("A".equalsIgnoreCase(lettura.acc) && StringUtils.isBlank(lettura.acc_nuova)) || "A".equalsIgnoreCase(lettura.acc_nuova)))
            lettura.accessibile_non_letto = 1;

        // Saves the coordinates from before they are overwritten below, and only the first time,
        // while old_latitude is empty.
        if(lettura.old_latitude == null || lettura.old_latitude.isEmpty()) {
            lettura.old_latitude = lettura.latitudine;
            lettura.old_longitude = lettura.longitudine;
        }

        //Se ho inserito una correzione manuale la uso come coordinate della lettura, altrimenti uso il GPS
        if (!StringUtils.isBlank(lettura.manual_latitude) && !StringUtils.isBlank(lettura.manual_longitude)) {
            // Manual coordinates win. Otherwise, unlike saveReading, GPS values are written into
            // latitudine, longitudine and altitudine for every reading, remote or not.
            lettura.latitudine = lettura.manual_latitude;
            lettura.longitudine = lettura.manual_longitude;
            lettura.accuracy = "0";
        } else {

            // Counts outside the open range -126..126 become 0, as in saveReading.
            int sat = AppState.gpsHelper.getSatelliteCount();

            if (sat > -126 && sat < 126)
                lettura.numero_satelliti = sat;
            else
                lettura.numero_satelliti = 0;

            lettura.latitudine = String.valueOf(AppState.gpsHelper.getLatitude());
            lettura.longitudine = String.valueOf(AppState.gpsHelper.getLongitude());
            lettura.accuracy = String.valueOf(AppState.gpsHelper.getAccuracy());
            lettura.pdop = String.valueOf(AppState.gpsHelper.getPdop());
            lettura.altitudine = String.valueOf(AppState.gpsHelper.getAltitude());
        }
    }

    /**
     * If the contract has flag_defalchi 0, the callback gets false at once and no dialog is shown.
     * Otherwise, including when no contract is found, a dialog asks the user. OK sends true and
     * then opens DefalchiActivity with the parent serial number. No sends false. callback may be
     * null. Cancelling the dialog without pressing a button fires neither listener, so the
     * callback is not called.
     */
    public static void askShowDefalchi(final Context context, final Lettura lettura, final PrimitiveListener<Boolean> callback) {
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        if (appalto != null && appalto.flag_defalchi == 0) {
            if (callback != null)
                callback.listen(false);

            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("Defalchi")
                .setMessage("Questo contatore fa parte di una famiglia. Vuoi visualizzla per intero?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // The callback runs before the activity is started, so the caller learns
                        // the choice first.
                        if (callback != null)
                            callback.listen(true);

                        Intent intent = new Intent(context, DefalchiActivity.class);
                        intent.putExtra("matricola_padre", lettura.matricola_contatore_padre);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        if (callback != null)
                            callback.listen(false);
                    }
                })
                .show();
    }

    // Flag calcolato dal consumo giornaliero rispetto al consumo annuo atteso
    private static String computeDailyFlag(double value, Lettura lettura, LetturaRilevazione rilevazione, Appalto appalto) {
        // Needs a previous value and a valid previous date, or it returns "L". It compares the
        // average daily consumption since the last reading with consumo_annuo / 365. Example:
        // previous 1000, value 1060, 30 days gives a daily rate of 2. With consumo_annuo 365 the
        // expected rate is 1, so perc is 100, and with perc_max 50 the result is "A". The division
        // is done in double, so zero days gives an infinite rate instead of an exception.
        if (StringUtils.isBlank(rilevazione.lettura_precedente_ente))
            return "L";

        if (!AppUtils.isValidDate(lettura.data_lettura_precedente_ente))
            return "L";

        double valuePrev = StringUtils.parseDecimal(rilevazione.lettura_precedente_ente);

        int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
        double perc_max = appalto.perc_max;
        double consumoGiornaliero = lettura.consumo_annuo / 365.0;
        double daily = (value - valuePrev) / daysFromLast;
        double consumo_minimo = appalto.consumo_minimo / 100.0;

        // Order: a negative rate gives "I", zero gives "N", and a rate at or above consumo_minimo
        // / 100 is compared in percent. A positive rate below that minimum gives "L".
        if (daily < 0)
            return "I";
        else if (daily == 0)
            return "N";
        else if (daily >= consumo_minimo) {
            double perc = (((daily - consumoGiornaliero) / consumoGiornaliero) * 100);
            return perc >= perc_max ? "A" : "L";
        }

        return "L";
    }

    /**
     * Uses the stored limite_massimo. When it is missing, or equals the 99999999 default, the
     * result is "L". With a valid previous date and value, the tests run in this order:
     * consumption over 50 with the value above max gives "A", zero gives "N", negative gives "I",
     * a value below limite_minimo gives "B", anything else "L". Example: previous 900, value 1000,
     * max 950: consumption is 100, so "A". With consumption 30 and the value still above max, the
     * result falls through to the min test.
     */
    private static String computeFlagByLimits(double value, Lettura lettura, LetturaRilevazione rilevazione) {
        int vmax = 99999999;

        if (!StringUtils.isBlank(rilevazione.limite_massimo))
            vmax = StringUtils.parseIntSafe(rilevazione.limite_massimo);

        if (vmax == 99999999)
            return "L";

        if (AppUtils.isValidDate(lettura.data_lettura_precedente_ente)) {
            if (!StringUtils.isBlank(rilevazione.lettura_precedente_ente)) {
                double consumo = value - StringUtils.parseDecimal(rilevazione.lettura_precedente_ente);

                if (consumo > 50 && value > vmax)
                    return "A";
                else if (consumo == 0)
                    return "N";
                else if (consumo < 0)
                    return "I";
                else if (!StringUtils.isBlank(rilevazione.limite_minimo) && StringUtils.parseDecimal(rilevazione.limite_minimo) > value)
                    return "B";
            }
        }

        return "L";
    }

    /**
     * Same order and default-max rule as computeFlagByLimits, but the "A" test compares the
     * average daily consumption with (vmax - previous) / 365. Example: previous 1000 and max 4650
     * give a limit of 10 per day. A value of 1400 after 20 days is 400 consumed, 20 per day, which
     * is above 10, so "A".
     */
    private static String computeFlagByDays(double value, Lettura lettura, LetturaRilevazione rilevazione) {
        int vmax = 99999999;

        if (!StringUtils.isBlank(rilevazione.limite_massimo))
            vmax = StringUtils.parseIntSafe(rilevazione.limite_massimo);

        if (vmax == 99999999)
            return "L";

        if (AppUtils.isValidDate(lettura.data_lettura_precedente_ente)) {
            if (!StringUtils.isBlank(rilevazione.lettura_precedente_ente)) {
                double valuePrev = StringUtils.parseDecimal(rilevazione.lettura_precedente_ente);
                double consumo = value - valuePrev;
                int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
                double consumoGiornaliero = consumo / daysFromLast;

                if (consumo > 50 && consumoGiornaliero > ((vmax - valuePrev) / 365))
                    return "A";
                else if (consumo == 0)
                    return "N";
                else if (consumo < 0)
                    return "I";
                else if (!StringUtils.isBlank(rilevazione.limite_minimo) && StringUtils.parseDecimal(rilevazione.limite_minimo) > value)
                    return "B";
            }
        }

        return "L";
    }

    /**
     * Picks the flag rule for the contract's mode. Modes 13, 9 and 10 go to their own helpers and
     * ignore the vmin/vmax computed here. Modes 3 and default compare against those limits. Mode 7
     * uses the stored limite_massimo and consumo_annuo. Mode 8 uses the expected consumption.
     * appalto must be non-null.
     */
    public static String computeFlag(double value, Lettura lettura, LetturaRilevazione rilevazione) {
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        // Runs for every mode, even those that ignore its result, so its updates to consumo_annuo
        // or consumo_gg still happen.
        int[] limits = computeLimits(lettura, rilevazione);

        int vmin = limits[0];
        int vmax = limits[1];

        double valuePrev;
        // If parseDecimal throws NullPointerException, the previous value becomes 0 and the
        // reading's pdr is logged; other exceptions go up to the caller.
        try {
            valuePrev = StringUtils.parseDecimal(rilevazione.lettura_precedente_ente);
        }catch (NullPointerException ex){
            valuePrev = 0;
            Log.d("LOG_READING_HELPER", "NULL in parsing lettura_precedente_ente per lettura.pdr: " + lettura.pdr +" !");
            Log.d("LOG_READING_HELPER", ex.getStackTrace().toString());
        }
        switch (appalto.calcolo_consumo_terminale) {
            case 13:
                return computeFlagByLimits(value, lettura, rilevazione);
            case 9:
                return computeFlagByDays(value, lettura, rilevazione);
            case 10:
                return computeDailyFlag(value, lettura, rilevazione, appalto);
            // Equality is tested first, so a value equal to the previous one gives "N" even when
            // it lies outside the limits. Example: previous 100 and limits 110..150: value 105
            // gives "B", 160 gives "A", 120 gives "L".
            case 3:
                if(value == valuePrev){
                    return "N";
                }else if(value < valuePrev){
                    return "I";
                }else if(value < vmin){
                    return "B";
                }else if(value > vmax){
                    return "A";
                }else{
                    return "L";
                }
            // A value at or above the stored max gives "A" when there is no annual consumption or
            // the consumption reaches 130% of it. With a non-zero annual amount, consumption up to
            // 70% of it, with at least 50 left over, gives "B". Example: annual 1000, previous
            // 5000, value 5600: 600 is at most 700 and 400 is at least 50, so "B". Because this
            // test comes before the "I" test, a value below the previous one also gives "B"
            // whenever consumo_annuo is non-zero.
            case 7:
                if (value >= StringUtils.parseDecimal(rilevazione.limite_massimo)) {
                    if (lettura.consumo_annuo == 0 || value - valuePrev >= (lettura.consumo_annuo * 1.3))
                        return "A";
                }

                if (lettura.consumo_annuo != 0) {
                    double diff = value - valuePrev;
                    if (diff <= (lettura.consumo_annuo * 0.7) && (lettura.consumo_annuo - diff) >= 50)
                        return "B";
                }

                if (value < valuePrev)
                    return "I";

                return "L";
            // The expected consumption is annual / 365 × days, cut to an int. "A" comes from: more
            // than 150 with expected under 50; more than 200 with expected 50 to 100; or more than
            // twice expected when expected is over 100. Example: annual 3650 over 20 days gives
            // 200 expected, so a consumption of 450 is "A". This mode never returns "N", "I" or
            // "B".
            case 8:
                if (lettura.consumo_annuo > 0) {
                    int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
                    int consumoAtteso = (int)((lettura.consumo_annuo / 365.0) * daysFromLast);
                    double diff = value - valuePrev;

                    if ((diff > 150 && consumoAtteso < 50) || (diff > 200 && (consumoAtteso >= 50 && consumoAtteso <= 100)) || (diff > (consumoAtteso * 2) && consumoAtteso > 100))
                        return "A";
                }
                return "L";
            default:
                // Values at or below -1, or limits of 0/0 (nothing configured), yield an empty
                // flag. saveReading copies that empty flag onto the reading because it is not "L";
                // closeReading keeps the reading's own flag.
                if ((Double.compare(value, -1) <= 0 || (vmin == vmax && vmin == 0)) )
                    return "";

                // Same comparison chain as mode 3, reached only after the two checks above.
                if (value == valuePrev)
                    return "N";
                else if (value < valuePrev)
                    return "I";
                else if (value < vmin)
                    return "B";
                else if (value > vmax)
                    return "A";
                else
                    return "L";
        }
    }

    /**
     * Used by mode 1 and by every mode without its own branch. When consumo_minimo or
     * consumo_annuo is positive, the expected amount is annual / 365 × days since the previous
     * reading, cut to an int. min is previous + expected minus perc_min%, and max is previous +
     * expected plus perc_max%. Example: annual 730 over 30 days gives 60; with previous 1000,
     * perc_min 50 and perc_max 100, the limits are 1030..1120. Otherwise the stored limits are
     * used, or 0/0 for a null measure.
     */
    public static int[] computeLimitsByConsumption(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        if (appalto.consumo_minimo > 0 || lettura.consumo_annuo > 0) {
            // An annual value below 1 is replaced by the contract minimum and written onto the
            // reading, so later calls and any save of lettura keep it.
            if (lettura.consumo_annuo < 1)
                lettura.consumo_annuo = appalto.consumo_minimo;

            int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
            int consumo = (int) ((lettura.consumo_annuo / 365.0) * daysFromLast);

            result[0] = StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo - (int) ((appalto.perc_min / 100.0) * consumo);
            result[1] = StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo + ((int) (consumo * (appalto.perc_max / 100.0)));
        } else {
            if(rilevazione != null) {
                result[0] = StringUtils.parseIntSafe(rilevazione.limite_minimo);
                result[1] = StringUtils.parseIntSafe(rilevazione.limite_massimo);
            } else {
                result[0] = 0;
                result[1] = 0;
            }
        }

        return result;
    }

    /**
     * Mode 11. Same formula as computeLimitsByConsumption, but the percentages come from the
     * reading's perc_min and perc_max, and the sum stays in double until one final cast. Example:
     * annual 365 over 40 days gives 40.0; with previous 500, perc_min 10 and perc_max 25, the
     * limits are 536..550.
     */
    public static int[] computeLimitsByAnnual(Lettura lettura, LetturaRilevazione rilevazione){
        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        if (appalto.consumo_minimo > 0 || lettura.consumo_annuo > 0) {
            if (lettura.consumo_annuo < 1)
                lettura.consumo_annuo = appalto.consumo_minimo;

            int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
            double consumo = ((double)lettura.consumo_annuo / 365) * daysFromLast;

            result[0] = (int)(StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo - ((double)lettura.perc_min / 100) * consumo);
            result[1] = (int)(StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo + (consumo * ((double)lettura.perc_max / 100)));
        }else {
            if(rilevazione != null) {
                result[0] = StringUtils.parseIntSafe(rilevazione.limite_minimo);
                result[1] = StringUtils.parseIntSafe(rilevazione.limite_massimo);
            }else{
                result[0] = 0;
                result[1] = 0;
            }

        }
        return result;
    }

    /**
     * Mode 2. Needs both consumo_minimo > 0 and a valid previous date, where mode 1 needs only one
     * of its two tests. Expected consumption is consumo_annuo × days, with no division by 365.
     * Example: annual 2 over 10 days gives 20; with previous 100, perc_min 50 and perc_max 100,
     * the limits are 110..140. rilevazione is used in both branches, so it must be non-null.
     */
    private static int[] computeLimitsByPrevious(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        if (appalto.consumo_minimo > 0 && AppUtils.isValidDate(lettura.data_lettura_precedente_ente)) {
            if (lettura.consumo_annuo < 1)
                lettura.consumo_annuo = appalto.consumo_minimo;

            int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
            int consumo = lettura.consumo_annuo * daysFromLast;

            // perc_min and perc_max are divided by 100.0 here, like the other branches, so the
            // fraction survives.
            result[0] = (StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo - (int) (((appalto.perc_min/100.0) * consumo)));
            result[1] = (StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) +  consumo + (int) (consumo * (appalto.perc_max/100.0)));

        } else {
            result[0] = (StringUtils.parseIntSafe(rilevazione.limite_minimo));
            result[1] = (StringUtils.parseIntSafe(rilevazione.limite_massimo));
        }
        return result;
    }

    /**
     * Mode 3. Uses a daily rate, consumo_gg. A rate of 0 is replaced by the contract's
     * consumo_minimo and written onto the reading. Example: rate 5 over 12 days gives 60; with
     * previous 1000 and perc_min and perc_max both 50, the limits are 1030..1090. With no previous
     * date the range is 0..99999999.
     */
    private static int[] computeLimitsByDailyRate(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        String lastReadingDate = lettura.data_lettura_precedente_ente;
        if(lastReadingDate != null){
            // Slashes are removed only for the blank test; daysSinceString gets the original
            // string. A value such as "//" counts as blank.
            lastReadingDate = lastReadingDate.replace("/","");
        }else{
            lastReadingDate = "";
        }
        if(lettura.consumo_gg == 0){
            lettura.consumo_gg = appalto.consumo_minimo;
        }

        if(!StringUtils.isBlank(lastReadingDate)){
            int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
            double consumo = lettura.consumo_gg * daysFromLast;

            result[0] = (int)(StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo - (((appalto.perc_min / 100.0) * consumo)));
            result[1] = (int)(StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo + (consumo  * (appalto.perc_max / 100.0)));
        }else{
            result[0] = 0;
            result[1] = 99999999;
        }

        return result;
    }

    /**
     * Mode 4; it does not read the contract. min is the previous reading itself, and max adds
     * annual / 365 × days. Needs consumo_annuo > 0 and a valid date, otherwise the stored limits
     * are used. Example: annual 730 over 15 days with previous 400 gives 400..430.
     */
    private static int[] computeLimitsByAnnualUsage(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];

        if (lettura.consumo_annuo > 0 && AppUtils.isValidDate(lettura.data_lettura_precedente_ente)) {
            int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
            int consumo = (int)(((double)lettura.consumo_annuo / 365) * daysFromLast);

            result[0] = StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente);
            result[1] = StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente) + consumo;
        } else {
            result[0] = StringUtils.parseIntSafe(rilevazione.limite_minimo);
            result[1] = StringUtils.parseIntSafe(rilevazione.limite_massimo);
        }

        return result;
    }


    /**
     * Modes 5 and 7. The stored limits are parsed as decimals and cut to int, so "12.9" becomes
     * 12. lettura is not read, and rilevazione must be non-null.
     */
    private static int[] limitsFromRange(Lettura lettura, LetturaRilevazione rilevazione){
        int[] limits = new int[2];
        limits[0] = (int)StringUtils.parseDecimal(rilevazione.limite_minimo);
        limits[1] = (int)StringUtils.parseDecimal(rilevazione.limite_massimo);
        return limits;
    }

    /**
     * Mode 6. Each bound is previous + consumo_gg × days × perc / 100, so the percentages scale
     * the whole expected amount instead of adding a margin. Example: rate 4 over 25 days gives
     * 100; perc_min 80 and perc_max 150 give previous+80..previous+150. consumo_gg must already be
     * positive, since no substitute value is used here.
     */
    private static int[] computeLimitsByDays(Lettura lettura, LetturaRilevazione rilevazione){
        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        String lastReadingDate = lettura.data_lettura_precedente_ente;
        if(lastReadingDate != null){
            lastReadingDate = lastReadingDate.replace("/","");
        }else{
            lastReadingDate = "";
        }
        if(lettura.consumo_gg > 0 && !StringUtils.isBlank(lastReadingDate)){
            int daysFromLast = AppUtils.daysSinceString(lettura.data_lettura_precedente_ente);
            result[0] = (int)((StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente)) + (lettura.consumo_gg * daysFromLast * (appalto.perc_min / 100.0)));
            result[1] = (int)((StringUtils.parseIntSafe(rilevazione.lettura_precedente_ente)) + (daysFromLast * lettura.consumo_gg  * (appalto.perc_max / 100.0)));

            Log.d("GEA_LOG_DEBUG", "calculateMinMaxReadingValue6 Days passed : " + daysFromLast + "vmin : " + result[0] + " vmax : " + result[1] + " consumo_gg : " + lettura.consumo_gg + " percmin : " + appalto.perc_min + " percmax : " + appalto.perc_max);

        }else{
            result[0] = 0;
            result[1] = 99999999;
        }
        // Equal bounds are widened to 0..99999999. This happens, for example, with zero days or
        // perc_min equal to perc_max.
        if(result[0] == result[1]){
            result[0] = 0;
            result[1] = 99999999;
        }

        return result;
    }

    /**
     * Modes 0 and 13. A null measure gives 0/0, which computeFlag's default branch treats as no
     * configured limits.
     */
    public static int[] getLimitsFromRilevazione(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];
        if(rilevazione != null){
            result[0] = StringUtils.parseIntSafe(rilevazione.limite_minimo);
            result[1] = StringUtils.parseIntSafe(rilevazione.limite_massimo);
        }else{
            result[0] = 0;
            result[1] = 0;
        }

        return result;
    }


    /**
     * Returns {min, max} for the contract's mode. Modes 8, 9, 10 and any other unlisted value use
     * computeLimitsByConsumption. For mode 9, saveReading and closeReading store those limits
     * before computeFlag runs, so computeFlagByDays reads the limite_massimo stored from here.
     */
    public static int[] computeLimits(Lettura lettura, LetturaRilevazione rilevazione) {
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        Log.d("LOG_READING_HELPER", "appalto consumo terminale ="+appalto.calcolo_consumo_terminale);
        Log.d("LOG_READING_HELPER", "LA RILEVAZIONE \u00e9 NULLA?"+(rilevazione == null));
        switch (appalto.calcolo_consumo_terminale) {
            case 0:
                return getLimitsFromRilevazione(lettura, rilevazione);
            case 1:
                return computeLimitsByConsumption(lettura, rilevazione);
            case 2:
                return computeLimitsByPrevious(lettura, rilevazione);
            case 3:
                return computeLimitsByDailyRate(lettura, rilevazione);
            case 4:
                return computeLimitsByAnnualUsage(lettura, rilevazione);
            case 5:
                return limitsFromRange(lettura, rilevazione);
            case 6:
                return computeLimitsByDays(lettura, rilevazione);
            case 7:
                return limitsFromRange(lettura, rilevazione);
            case 11:
                return computeLimitsByAnnual(lettura, rilevazione);
            case 13:
                // Mode 13 reads the stored limits through StringUtils, like the other stored-limit
                // modes.
                return getLimitsFromRilevazione(lettura, rilevazione);
            default:
                return computeLimitsByConsumption(lettura, rilevazione);
        }
    }

    /**
     * An accessibility code becomes the resource name "dict_accessibilita_" plus the code in upper
     * case, so "a" looks up "dict_accessibilita_A". Null or empty input is returned unchanged.
     */
    public static String translateAccessibility(String value) {
        if (value == null || value.length() <= 0)
            return value;

        String tag = "dict_accessibilita_" + value.toUpperCase();

        return translate(tag);
    }

    /**
     * Same scheme with the prefix "dict_fornitura_". Null or empty input comes back as it was.
     */
    public static String translateSupply(String value) {
        if (value == null || value.length() <= 0)
            return value;

        String tag = "dict_fornitura_" + value.toUpperCase();

        return translate(tag);
    }

    /**
     * Same scheme with the prefix "dict_perdiocita_", used exactly as written. Null or empty input
     * is returned as given.
     */
    public static String translatePeriodicity(String value) {
        if (value == null || value.length() <= 0)
            return value;

        String tag = "dict_perdiocita_" + value.toUpperCase();

        return translate(tag);
    }

    /**
     * Same scheme with the prefix "dict_statocontatore_". Null or empty input is not changed.
     */
    public static String translateMeterStatus(String value) {
        if (value == null || value.length() <= 0)
            return value;

        String tag = "dict_statocontatore_" + value.toUpperCase();

        return translate(tag);
    }

    /**
     * Looks up a string resource by name in the main activity's package. When the name is unknown,
     * getIdentifier returns 0 and getString throws; the exception is caught and the name itself is
     * returned. A null AppState.mainActivity ends the same way, since that exception is caught
     * too.
     */
    public static String translate(String value) {
        if (value != null) {
            try {
                int id = AppState.mainActivity.getResources().getIdentifier(value, "string", AppState.mainActivity.getPackageName());
                value = AppState.mainActivity.getString(id);
            } catch (Exception ex) {
                // risorsa non trovata: resta la chiave
            }
        }
        return value;
    }

    /**
     * Starts with the defaults ("???" label, Text data, Text control), then matches the key
     * without regard to case and sets the label, plus a length, data type or control type where
     * given. Spinner fields get either a defaultValue name such as "marca" or a built options
     * list. Every branch, including the final else, sets the label, so "???" is always replaced.
     * Unknown keys become a Text spinner with the signal label.
     */
    public static FieldDescriptor createFieldSpec(Context context, String key) {
        FieldDescriptor fieldDescriptor = new FieldDescriptor();
        fieldDescriptor.label = "???";
        fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
        fieldDescriptor.controlType = FieldDescriptor.ControlType.Text;

        if ("matricola_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_matricola_nuova);
            fieldDescriptor.length = 20;
        } else if ("matricola_correttore_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_matricola_correttore_nuova);
            fieldDescriptor.length = 20;
        } else if ("num_cartolina".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_num_cartolina);
            fieldDescriptor.length = 25;
        } else if ("cifre_nuove".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_cifre_nuove);
            fieldDescriptor.length = 3;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
        } else if ("cifre_correttore_nuove".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_cifre_correttore_nuove);
            fieldDescriptor.length = 3;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
        } else if ("anno_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_anno_nuovo);
            fieldDescriptor.length = 4;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
        } else if ("nota".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_nota_nuova);
            fieldDescriptor.length = 100;
            fieldDescriptor.dataType = FieldDescriptor.DataType.LongText;
        } else if ("note_nuove".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_note_nuove);
            fieldDescriptor.length = 100;
            fieldDescriptor.dataType = FieldDescriptor.DataType.LongText;
        } else if ("ubicazione_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_ubicazione_nuova);
            fieldDescriptor.length = 100;
            fieldDescriptor.dataType = FieldDescriptor.DataType.LongText;
        } else if ("indirizzo_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_indirizzo_nuovo);
            fieldDescriptor.length = 100;
        } else if ("civico_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_civico_nuovo);
            fieldDescriptor.length = 10;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
        } else if ("barrato_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_barrato_nuovo);
            fieldDescriptor.length = 5;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Text;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
        } else if ("scala_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_scala_nuovo);
            fieldDescriptor.length = 5;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Text;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
        } else if ("piano_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_piano_nuovo);
            fieldDescriptor.length = 5;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Text;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
        } else if ("interno_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_interno_nuovo);
            fieldDescriptor.length = 5;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Text;
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
        } else if ("localita_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_localita_nuova);
            fieldDescriptor.length = 100;
        } else if ("comune_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_comune_nuovo);
            fieldDescriptor.length = 100;
        } else if ("ubicazione_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_ubicazione_nuova);
            fieldDescriptor.length = 100;
        }else if ("marca_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_marca_nuova);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "marca";
        } else if ("categoria_merceologica_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_categoria_merceologica_nuova);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "categoria_merceologica";
        }  else if ("fabbricante_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_fabbricante_nuovo);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "fabbricante";
        } else if ("portata_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_portata_nuova);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "portata";
        } else if ("classe_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_classe_nuova);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "classe";
        } else if ("modello_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_modello_nuovo);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "modello";
        } else if ("materiale_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_materiale_nuovo);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.defaultValue = "materiale";
        } else if ("locazione_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_locazione_nuova);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Integer;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            // The only key in this method that sets required.
            fieldDescriptor.required = true;
        } else if ("acc_nuova".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_acc_nuova);
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            // Options are built here, so each descriptor gets its own list.
            fieldDescriptor.options = ReadingHelper.accessibilityOptions();
        }else if ("tipo_quadrante_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_tipo_quadrante_nuovo);
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
            fieldDescriptor.options = ReadingHelper.dialTypeOptions();
        } else if ("motivo_non_lettura".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_motivo_non);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
        } else if ("sotto_segn1".equalsIgnoreCase(key)) {
            // The three sotto_segn keys share one label and differ only by key.
            fieldDescriptor.label = context.getString(R.string.lettura_segnalazione_sotto);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
        } else if ("sotto_segn2".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_segnalazione_sotto);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
        } else if ("sotto_segn3".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_segnalazione_sotto);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
        } else if ("utente_nuovo".equalsIgnoreCase(key)) {
            fieldDescriptor.label = context.getString(R.string.lettura_utente_nuovo);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Text;
        } else {
            fieldDescriptor.label = context.getString(R.string.lettura_segnalazione);
            fieldDescriptor.dataType = FieldDescriptor.DataType.Text;
            fieldDescriptor.controlType = FieldDescriptor.ControlType.Spinner;
        }

        return fieldDescriptor;
    }

    /**
     * Turns a dash-separated year-month-day date into day/month/year, so "aaaa-bb-cc" becomes
     * "cc/bb/aaaa". Text that does not split into exactly three parts is returned unchanged, and
     * null input throws NullPointerException.
     */
    public static String formatDate(String current) {
        String[] parts = current.split("-");
        if (parts.length == 3)
            return String.format("%s/%s/%s", parts[2], parts[1], parts[0]);
        return current;
    }

    /**
     * Pads progressivo and sequenza to six digits with leading zeros and adds the index. Example:
     * 42, 7 and 3 give "000042_000007_3.jpg". Longer numbers keep all their digits.
     */
    public static String photoFileName(Lettura lettura, int index) {
        return new DecimalFormat("000000").format(lettura.progressivo) + "_" + new DecimalFormat("000000").format(lettura.sequenza) + "_" + String.valueOf(index) + ".jpg";
    }

    /**
     * The serial number joined with the index, as in "<matricola>_2.jpg". A null matricola is
     * written as "null".
     */
    public static String extraPhotoFileName(LetturaExtra reading, int index) {
        return reading.matricola + "_" + String.valueOf(index) + ".jpg";
    }

    /**
     * Counts the flag_foto_1..6 fields equal to 1, so the result is between 0 and 6. A null
     * reading gives 0, and context is not read.
     */
    public static int countPhotos(Context context, Lettura lettura) {
        int photoCount = 0;
        if(lettura != null) {
            if (lettura.flag_foto_1 == 1)
                photoCount++;
            if (lettura.flag_foto_2 == 1)
                photoCount++;
            if (lettura.flag_foto_3 == 1)
                photoCount++;
            if (lettura.flag_foto_4 == 1)
                photoCount++;
            if (lettura.flag_foto_5 == 1)
                photoCount++;
            if (lettura.flag_foto_6 == 1)
                photoCount++;
        }
        return photoCount;
    }

    /**
     * Same six-digit prefix as photoFileName with the suffix "_F". Example: 42 and 7 give
     * "000042_000007_F.jpg".
     */
    public static String getFrontPhotoFileName(Lettura lettura) {
        return new DecimalFormat("000000").format(lettura.progressivo) + "_" + new DecimalFormat("000000").format(lettura.sequenza) + "_F.jpg";
    }
}
