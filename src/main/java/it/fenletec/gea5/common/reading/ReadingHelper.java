/*
 * Static helpers behind the reading screens: field metadata for editable reading fields, photo and
 * signature file names, checks on whether a reading has values, photos, a postcard code or
 * inconsistent report rows, and the preparation of a Lettura and its LetturaRilevazione rows
 * before saving. The two save paths look up the Appalto by lettura.appalto_id and stamp date and
 * time. For each rilevazione they compute a min/max window through calculateMinMaxSpentFromReading
 * and may store it on the row, then derive the over-limit amount and an anomaly flag through
 * calculateAnomalyFlagFromReading; both switch on appalto.calcolo_consumo_terminale. Several
 * window calculators write consumo_annuo or consumo_gg back into the Lettura, so later calls in
 * the same save see the filled-in value. Position comes from manual coordinates or from the shared
 * AppContext.gpsHelper.
 */
package it.fenletec.gea5.common.reading;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.PrimitiveListener;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingFieldProperties.ReadingFieldControlTypes;
import it.fenletec.gea5.common.reading.ReadingFieldProperties.ReadingFieldDataTypes;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.model.ReportResponse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * All members are static and the class keeps no state of its own; shared state comes from
 * AppContext, ReadingContext and the DAO lookups.
 */
@SuppressWarnings("unused")
public class ReadingHelper {

    //Restituisce le proprità di un campo in base alla sua stringa di identificazione (fieldName)
    public static ReadingFieldProperties getFieldProperties(Context context, String fieldName) {

        // Starts from a plain text field, and each branch overrides only what differs. A null
        // fieldName matches no branch, because equalsIgnoreCase(null) is false, so it ends in the
        // final else like any unknown name.
        ReadingFieldProperties result = new ReadingFieldProperties();

        result.Label = "???";
        result.DataType = ReadingFieldDataTypes.Text;
        result.ControlType = ReadingFieldControlTypes.Text;

        // Names are compared case-insensitively and in order, so the first matching branch wins.
        // MaxLength is set only for typed fields; spinner branches leave it as the new object
        // holds it.
        if ("matricola_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_matricola_nuova);
            result.MaxLength = 20;
        }
        else if ("matricola_correttore_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_matricola_correttore_nuova);
            result.MaxLength = 20;
        }
        else if ("num_cartolina".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_num_cartolina);
            result.MaxLength = 25;
        }
        else if ("cifre_nuove".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_cifre_nuove);
            result.MaxLength = 3;
            result.DataType = ReadingFieldDataTypes.Integer;
        }
        else if ("cifre_correttore_nuove".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_cifre_correttore_nuove);
            result.MaxLength = 3;
            result.DataType = ReadingFieldDataTypes.Integer;
        }
        else if ("anno_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_anno_nuovo);
            result.MaxLength = 4;
            result.DataType = ReadingFieldDataTypes.Integer;
        }
        else if ("nota".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_nota_nuova);
            result.MaxLength = 100;
            result.DataType = ReadingFieldDataTypes.LongText;
        }
        else if ("note_nuove".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_note_nuove);
            result.MaxLength = 100;
            result.DataType = ReadingFieldDataTypes.LongText;
        }
        else if ("ubicazione_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_ubicazione_nuova);
            result.MaxLength = 100;
            result.DataType = ReadingFieldDataTypes.LongText;
        }
        else if ("indirizzo_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_indirizzo_nuovo);
            result.MaxLength = 100;
        }
        else if ("civico_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_civico_nuovo);
            result.MaxLength = 10;
            result.DataType = ReadingFieldDataTypes.Integer;
        }
        else if ("barrato_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_barrato_nuovo);
            result.MaxLength = 5;
            result.ControlType = ReadingFieldControlTypes.Text;
            result.DataType = ReadingFieldDataTypes.Text;
        }
        else if ("scala_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_scala_nuovo);
            result.MaxLength = 5;
            result.ControlType = ReadingFieldControlTypes.Text;
            result.DataType = ReadingFieldDataTypes.Text;
        }
        else if ("piano_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_piano_nuovo);
            result.MaxLength = 5;
            result.ControlType = ReadingFieldControlTypes.Text;
            result.DataType = ReadingFieldDataTypes.Text;
        }
        else if ("interno_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_interno_nuovo);
            result.MaxLength = 5;
            result.ControlType = ReadingFieldControlTypes.Text;
            result.DataType = ReadingFieldDataTypes.Text;
        }
        else if ("localita_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_localita_nuova);
            result.MaxLength = 100;
        }
        else if ("comune_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_comune_nuovo);
            result.MaxLength = 100;
        }
        else if ("ubicazione_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_ubicazione_nuova);
            result.MaxLength = 100;
        }
        else if ("marca_nuova".equalsIgnoreCase(fieldName)) {
            // The catalogue spinners differ only by label, CataloghiCategoria key and DataType;
            // portata_nuova is the one kept as Text, while the others are Integer.
            result.Label = context.getString(R.string.lettura_marca_nuova);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "marca";
        }
        else if ("categoria_merceologica_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_categoria_merceologica_nuova);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "categoria_merceologica";
        }
        else if ("fabbricante_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_fabbricante_nuovo);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "fabbricante";
        }
        else if ("portata_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_portata_nuova);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "portata";
        }
        else if ("classe_nuova".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_classe_nuova);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "classe";
        }

        else if ("modello_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_modello_nuovo);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "modello";
        }
        else if ("materiale_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_materiale_nuovo);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.CataloghiCategoria = "materiale";
        }
        else if ("locazione_nuova".equalsIgnoreCase(fieldName)) {
            // Locazione sets no catalogue key; IsLocazione marks it instead.
            result.Label = context.getString(R.string.lettura_locazione_nuova);
            result.DataType = ReadingFieldDataTypes.Integer;
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.IsLocazione = true;
        }
        else if ("acc_nuova".equalsIgnoreCase(fieldName)) {
            // Accessibility and dial type take fixed item lists built by the two private helpers
            // below, not a catalogue.
            result.Label = context.getString(R.string.lettura_acc_nuova);
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.ComboItems = getAccessibilitaItems();
        }
        else if ("tipo_quadrante_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_tipo_quadrante_nuovo);
            result.ControlType = ReadingFieldControlTypes.Spinner;
            result.ComboItems = getTipoQuadranteItems();
        }
        else if ("motivo_non_lettura".equalsIgnoreCase(fieldName)) {
            // These spinners set neither ComboItems nor CataloghiCategoria here; the three
            // sotto_segn entries share a single label.
            result.Label = context.getString(R.string.lettura_motivo_non);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Spinner;
        }
        else if ("sotto_segn1".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_segnalazione_sotto);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Spinner;
        }
        else if ("sotto_segn2".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_segnalazione_sotto);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Spinner;
        }
        else if ("sotto_segn3".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_segnalazione_sotto);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Spinner;
        }
        else if ("utente_nuovo".equalsIgnoreCase(fieldName)) {
            result.Label = context.getString(R.string.lettura_utente_nuovo);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Text;
        }
        else {
            // Every name not matched above becomes a text-typed spinner labelled as a
            // segnalazione.
            result.Label = context.getString(R.string.lettura_segnalazione);
            result.DataType = ReadingFieldDataTypes.Text;
            result.ControlType = ReadingFieldControlTypes.Spinner;
        }

        return result;
    }

    private static List<ReadingComboItem> getTipoQuadranteItems() {

        // Each item pairs a short stored code with a string resource id, in the order shown in the
        // list.
        List<ReadingComboItem> items = new ArrayList<>();
        items.add(new ReadingComboItem("L", R.string.lettura_tipo_quadrante_lancette));
        items.add(new ReadingComboItem("N", R.string.lettura_tipo_quadrante_numerico));

        return items;
    }

    private static List<ReadingComboItem> getAccessibilitaItems() {

        // Three accessibility codes; prepareLetturaForSave checks for code A when it sets
        // accessibile_non_letto.
        List<ReadingComboItem> items = new ArrayList<>();
        items.add(new ReadingComboItem("A", R.string.lettura_acc_accessibile));
        items.add(new ReadingComboItem("N", R.string.lettura_acc_non_accessibile));
        items.add(new ReadingComboItem("P", R.string.lettura_acc_parzialmente_accessibile));

        return items;
    }


    public static String getPhotoFileName(Lettura reading, int index) {
        String result;

        // Both counters are zero-padded to six digits; for example progressivo 42, sequenza 7 and
        // index 2 give 000042_000007_2.jpg. A value with more than six digits is printed in full,
        // so the prefix loses its fixed width.
        result = new DecimalFormat("000000").format(reading.progressivo) + "_" + new DecimalFormat("000000").format(reading.sequenza) + "_" + String.valueOf(index) + ".jpg";

        return result;
    }

    public static String getPhotoFileNameExtra(LetturaExtra extra, int index) {
        String result;

        // Extra photos are keyed by serial number alone; for example matricola AB12 with index 1
        // gives AB12_1.jpg.
        result = extra.matricola + "_" + String.valueOf(index) + ".jpg";

        return result;
    }

    public static String getSignatureFileName(Lettura reading) {
        String result;

        // Same prefix as getPhotoFileName, with F in place of the index; for example
        // 000042_000007_F.jpg.
        result = new DecimalFormat("000000").format(reading.progressivo) + "_" + new DecimalFormat("000000").format(reading.sequenza) + "_F.jpg";

        return result;
    }

    public static boolean letturaHasValue(Lettura lettura) {
        // True as soon as one rilevazione has a non-blank lettura. A null reading, a null list, or
        // only blank values give false.
        if (lettura != null && lettura.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<ReportResponse> letturaHasReportsAlert(Lettura reading) {
        // Rows of type Cr or Ct, matched case-sensitively, are collected as reports. Every other
        // row only feeds isGlobalReading, which turns true when any of them holds a non-blank
        // value.
        boolean isGlobalReading = false;
        List<ReportResponse> reportToAlert = new ArrayList<>();

        if (reading != null && reading.Rilevazioni != null) {
            for (LetturaRilevazione rilevazione : reading.Rilevazioni) {

                if (rilevazione.tipo_rilevazione != null && (rilevazione.tipo_rilevazione.equals("Cr") || rilevazione.tipo_rilevazione.equals("Ct"))) {

                    ReportResponse report = new ReportResponse();

                    // The report keeps the row id and type so that the result identifies which row
                    // it refers to.
                    report.mReportID = rilevazione.getId();
                    report.mReportType = rilevazione.tipo_rilevazione;

                    if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                        report.mReportHasValue = true;
                    }
                    else {
                        report.mReportHasValue = false;
                    }

                    reportToAlert.add(report);
                }
                else {
                    if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                        isGlobalReading = true;
                    }
                }
            }
        }
        //Segnala i report la cui valorizzazione non è coerente con quella delle altre rilevazioni
        for (ReportResponse report : reportToAlert) {

            // A report is consistent when it is filled exactly when some other row is filled.
            // Otherwise mReportHasToBePopulated shows which side is off: true means the other rows
            // were read but this report is blank; false means the report holds a value while no
            // other row does.
            if ((report.mReportHasValue && isGlobalReading) || (!report.mReportHasValue && !isGlobalReading)) {

                report.mReportHasToAlert = false;

            } else {
                report.mReportHasToAlert = true;
                report.mReportHasToBePopulated = isGlobalReading;
            }
        }
        // Every Cr/Ct row is returned, alerted or not; an empty list means the reading has no such
        // rows.
        return reportToAlert;
    }

    public static int getPhotoTotal(Context context, Lettura lettura) {
        // Counts how many of the six flag_foto fields equal exactly 1. Any other value, and a null
        // lettura, count as zero, so the result ranges from 0 to 6.
        int result = 0;

        if (lettura != null) {
            if (lettura.flag_foto_1 == 1) result += 1;
            if (lettura.flag_foto_2 == 1) result += 1;
            if (lettura.flag_foto_3 == 1) result += 1;
            if (lettura.flag_foto_4 == 1) result += 1;
            if (lettura.flag_foto_5 == 1) result += 1;
            if (lettura.flag_foto_6 == 1) result += 1;
        }

        return result;
    }

    public static boolean letturaHasPhoto(Context context, Lettura lettura, Appalto appalto) {
        boolean result;
        int photoTotal = getPhotoTotal(context, lettura);

        // With no obbligo_primo_passaggio rule, one photo is enough. appalto must be non-null
        // here, and lettura must be non-null once a four-part rule with a positive count is
        // checked.
        if (appalto.obbligo_primo_passaggio == null || appalto.obbligo_primo_passaggio.isEmpty()) {
            return photoTotal > 0;
        }

        // The rule is split on a literal asterisk; Pattern.quote stops the asterisk from being
        // read as a regex quantifier. The rule is used only when it has exactly four parts, and
        // here the second part is taken as the count, while prepareLetturaForSave reads the first.
        String[] split = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
        if (split.length == 4) {

            // Ints.tryParse returns null for a non-numeric part; that becomes 0, which falls back
            // to requiring one photo.
            Integer parsedQty = Ints.tryParse(split[1]);
            int qty = parsedQty != null ? parsedQty : 0;
            if (qty > 0) {

                // && binds tighter than ||, so this test is (qty 1 and first passage dated) or
                // (qty 2 and second passage dated); either case needs at least two photos.
                // Example: rule a*1*b*c with a first-passage date gives true with two photos and
                // false with one.
                if (qty == 1 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty() ||
                        qty == 2 && lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty()) {

                    result = photoTotal > 1;

                } else if (qty == 3 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty() &&
                        lettura.data_secondo_passaggio != null && !lettura.data_secondo_passaggio.isEmpty()) {
                    // With qty 3, both passages dated need three photos and only the first dated
                    // needs two; no dates, or any other count, need one photo.
                    result = photoTotal > 2;

                } else if (qty == 3 && lettura.data_primo_passaggio != null && !lettura.data_primo_passaggio.isEmpty()) {

                    result = photoTotal > 1;
                } else {

                    result = photoTotal > 0;
                }

            } else {
                result = photoTotal > 0;
            }

        } else {
            result = photoTotal > 0;
        }

        return result;
    }

    public static void prepareLetturaForSave(Lettura lettura) {

        // The Appalto is fetched once and must exist; its obbligo_primo_passaggio and
        // calcolo_consumo_terminale steer the steps below.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        lettura.data_lettura = JavaHelper.getCurrentDateString();

        // One time string is taken and reused for every row and for the first-passage time, so all
        // rows of this save carry the same ora_lettura.
        String currentTime = JavaHelper.getCurrentTimeString();
        if (lettura.Rilevazioni != null) {
            for (LetturaRilevazione r : lettura.Rilevazioni) {
                r.ora_lettura = currentTime;
            }
        }

        // foto_rilevate is the size of the attached photo list, so Fotos must be non-null.
        lettura.foto_rilevate = lettura.Fotos.size();
        // flag_lettura starts at L and is overwritten in the loop below by the last row flag that
        // is neither empty nor L.
        lettura.flag_lettura = "L";

        // Setting Date 1 Passage
        if (!JavaHelper.isNullOrEmpty(appalto.obbligo_primo_passaggio)){
            // Here the first part of the rule is the count. When it is 3 and no first-passage date
            // exists yet, today's date in dd/MM/yyyy and the shared time are written, so later
            // saves keep the first passage they found.
            String[] split = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
            if (split.length == 4) {
                Integer parsedQty = Ints.tryParse(split[0]);
                int qty = parsedQty != null ? parsedQty : 0;
                if (qty == 3) {
                    if (JavaHelper.isNullOrEmpty(lettura.data_primo_passaggio)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        lettura.data_primo_passaggio = sdf.format(new Date());
                        lettura.ora_primo_passaggio = currentTime;
                    }
                }
            }
        }


        // The first of segn1..segn3 that resolves to a known Segnalazione sets cartolina,
        // autolettura, not_found and flag_closed; a later one can only raise a flag to 1. Codes not
        // found leave the earlier values in place.
        boolean firstCode = true;
        for (String codice_segnalazione : Arrays.asList(lettura.segn1, lettura.segn2, lettura.segn3)) {
            if (codice_segnalazione != null && !codice_segnalazione.trim().isEmpty()) {
                // ente_id is joined to an empty string so it can be passed to the lookup as text.
                Segnalazione segnalazione = ReadingsDAO.getSegnalazioniByCode(codice_segnalazione, lettura.ente_id + "");

                if (segnalazione != null) {
                    // Example: segn1 with flag_cartolina 0 sets cartolina to 0, then segn2 with
                    // flag_cartolina 1 raises it to 1. In the reverse order the 1 also stays,
                    // because only the first resolved code may write 0.
                    if (segnalazione.flag_cartolina == 1) {
                        lettura.cartolina = 1;
                    } else if (firstCode) {
                        lettura.cartolina = 0;
                    }

                    if (segnalazione.flag_autolettura == 1) {
                        lettura.autolettura = 1;
                    } else if (firstCode) {
                        lettura.autolettura = 0;
                    }

                    if (segnalazione.flag_non_trovato == 1) {
                        lettura.not_found = 1;
                    } else if (firstCode) {
                        lettura.not_found = 0;
                    }

                    if (segnalazione.flag_chiusura == 1) {
                        lettura.flag_closed = 1;
                    } else if (firstCode) {
                        lettura.flag_closed = 0;
                    }
                    firstCode = false;
                }
            }
        }

        // Scratch values reused for each row; has_value records whether any row had a non-blank
        // reading.
        String flag_rilevazione;
        int oltre_al_max = 0;
        String limite_minimo;
        String limite_massimo;
        boolean has_value = false;

        if (lettura.Rilevazioni != null)
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {

            // delta_tempo is the whole number of seconds since ReadingContext.LastReadingSaveTime;
            // for example 90500 ms later gives 90. With a save time of 0 or less, the field keeps
            // its value.
            if (ReadingContext.LastReadingSaveTime > 0) {
                rilevazione.delta_tempo = (int) ((System.currentTimeMillis() - ReadingContext.LastReadingSaveTime) / 1000L);
            }

            if (rilevazione != null) {
                Log.d("LOG_READING_HELPER", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " lettura_id=" + rilevazione.let_lettura_id);
            }

            // The window is computed before the limits are stored. In modes that reach
            // calculateMinMaxReadingValue1, 2, 3 or 11, this call can also write consumo_annuo or
            // consumo_gg into lettura, and later rows in the same save see that value.
            int[] minMax = calculateMinMaxSpentFromReading(lettura, rilevazione);
            double vmin = minMax[0];
            double vmax = minMax[1];

            Log.i("LOG_READING_HELPER", "MIN=" + vmin + "-MAX=" + vmax);

            // The computed bounds are written back only for a positive mode. In modes that read
            // stored limits, this rewrites those limits truncated to whole numbers; mode 0 leaves
            // the row's limits untouched.
            if (appalto.calcolo_consumo_terminale > 0) {
                limite_massimo = "" + (int) vmax;
                limite_minimo = "" + (int) vmin;
                rilevazione.limite_massimo = limite_massimo;
                rilevazione.limite_minimo = limite_minimo;
            }

            // The row is saved here, before oltre_al_max, flag and tentativi are set further down
            // in this loop.
            rilevazione.save();

            // reading is parsed from the entered text even when that text is blank; the flag below
            // is computed only for a non-blank value.
            double reading = JavaHelper.toDouble(rilevazione.lettura);

            // oltre_al_max is how far the reading exceeds a positive upper bound, truncated to an
            // int; for example reading 1050.7 over vmax 1000 gives 50. A bound of 0 or less, or a
            // reading within the bound, gives 0.
            if (vmax > 0) {
                if (reading > vmax) {
                    oltre_al_max = (int) (reading - vmax);
                } else {
                    oltre_al_max = 0;
                }
            } else {
                oltre_al_max = 0;
            }

            rilevazione.oltre_al_max = oltre_al_max;
            // Capped at 999999999 so the stored value never reaches ten digits.
            if (rilevazione.oltre_al_max >= 1000000000) {
                rilevazione.oltre_al_max = 999999999;
            }

            if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {
                has_value = true;
                // The flag recomputes the window for the same mode, now from the limits just
                // stored. Any filled row also clears cartolina, overriding what the segn codes set
                // above.
                flag_rilevazione = calculateAnomalyFlagFromReading(reading, lettura, rilevazione);

                rilevazione.flag = flag_rilevazione;

                lettura.cartolina = 0;
            }

            // tentativi grows by one per save only while it is strictly between -126 and 126, so
            // counting upward stops at 126.
            if (rilevazione.tentativi > -126 && rilevazione.tentativi < 126) {
                rilevazione.tentativi++;
            }

            // A row with an empty flag or L leaves flag_lettura alone; otherwise the last such row
            // wins, so rows flagged A and then B leave B.
            if (!rilevazione.flag.isEmpty() && !"L".equalsIgnoreCase(rilevazione.flag)) {
                lettura.flag_lettura = rilevazione.flag;
            }
        }

        // E when at least one row was filled; N otherwise, including when Rilevazioni is null.
        if (has_value) {
            lettura.lettura_eseguita = "E";
        } else {
            lettura.lettura_eseguita = "N";
        }

        // Reset on every save, then set to 1 only for an unread meter marked accessible.
        // Precedence groups the test as (acc is A and acc_nuova is empty) or (acc_nuova is A).
        lettura.accessibile_non_letto = 0;

        if ("N".equalsIgnoreCase(lettura.lettura_eseguita)) {
            if ("A".equalsIgnoreCase(lettura.acc) && (JavaHelper.isNullOrEmpty(lettura.acc_nuova)) ||
                    "A".equalsIgnoreCase(lettura.acc_nuova)) {
                lettura.accessibile_non_letto = 1;
            }
        }

        //Salvo vecchia latitudine se non già salvata
        if (lettura.old_latitude == null || lettura.old_latitude.isEmpty()) {
            // Only the first save copies the current coordinates into the old_ fields, so they
            // keep the position held before any fix from this helper.
            lettura.old_latitude = lettura.latitudine;
            lettura.old_longitude = lettura.longitudine;
        }

        // Manual coordinates win only when both are present. accuracy is then set to 0, and the
        // satellite count, pdop and altitude keep their values.
        if (!JavaHelper.isNullOrEmpty(lettura.manual_latitude) && !JavaHelper.isNullOrEmpty(lettura.manual_longitude)) {

            lettura.latitudine = lettura.manual_latitude;
            lettura.longitudine = lettura.manual_longitude;
            lettura.accuracy = "0";

        } else {

            // A satellite count outside -125..125 is stored as 0.
            if (AppContext.gpsHelper.getSatellitesCount() > -126 && AppContext.gpsHelper.getSatellitesCount() < 126) {
                lettura.numero_satelliti = AppContext.gpsHelper.getSatellitesCount();
            } else {
                lettura.numero_satelliti = 0;
            }

            // The GPS values are stored as the default Java text form of each number.
            lettura.latitudine = String.valueOf(AppContext.gpsHelper.getLatitude());
            lettura.longitudine = String.valueOf(AppContext.gpsHelper.getLongitude());
            lettura.accuracy = String.valueOf(AppContext.gpsHelper.getAccuracy());
            lettura.pdop = String.valueOf(AppContext.gpsHelper.getPdop());
            lettura.altitudine = String.valueOf(AppContext.gpsHelper.getAltitude());
        }
    }

    public static void prepareLetturaForRadioSave(Lettura lettura) {

        // A variant of prepareLetturaForSave for remote readings. Date and time stamping, the
        // window, limits, oltre_al_max and flag logic are the same. It does not do the photo
        // count, segn processing, first-passage date, delta_tempo, tentativi, lettura_eseguita or
        // accessibile_non_letto.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        lettura.data_lettura = JavaHelper.getCurrentDateString();

        String currentTime = JavaHelper.getCurrentTimeString();
        if (lettura.Rilevazioni != null) {
            for (LetturaRilevazione r : lettura.Rilevazioni) {
                r.ora_lettura = currentTime;
            }
        }
        lettura.flag_lettura = "L";

        boolean has_value = false;

        String flag_rilevazione;
        int oltre_al_max = 0;
        String limite_minimo;
        String limite_massimo;

        if (lettura.Rilevazioni != null)
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {

            if (rilevazione != null) {
                Log.d("LOG_READING_HELPER", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " lettura_id=" + rilevazione.let_lettura_id);
            }

            int[] minMax = calculateMinMaxSpentFromReading(lettura, rilevazione);
            double vmin = minMax[0];
            double vmax = minMax[1];

            if (appalto.calcolo_consumo_terminale > 0) {
                limite_massimo = "" + (int) vmax;
                limite_minimo = "" + (int) vmin;
                rilevazione.limite_massimo = limite_massimo;
                rilevazione.limite_minimo = limite_minimo;
            }

            rilevazione.save();

            double reading = JavaHelper.toDouble(rilevazione.lettura);


            if (vmax > 0) {
                if (reading > vmax) {
                    oltre_al_max = (int) (reading - vmax);
                } else {
                    oltre_al_max = 0;
                }
            } else {
                oltre_al_max = 0;
            }

            rilevazione.oltre_al_max = oltre_al_max;
            if (rilevazione.oltre_al_max >= 1000000000) {
                rilevazione.oltre_al_max = 999999999;
            }

            if (rilevazione.lettura != null && rilevazione.lettura.trim().length() > 0) {

                has_value = true;
                flag_rilevazione = calculateAnomalyFlagFromReading(reading, lettura, rilevazione);
                rilevazione.flag = flag_rilevazione;

                lettura.cartolina = 0;
            }

            if (rilevazione.lettura == null || rilevazione.lettura.trim().length() == 0) {
                has_value = false;
            }

            // Any row whose flag is not L, an empty flag included, overwrites flag_lettura; the
            // last such row wins.
            if (!"L".equalsIgnoreCase(rilevazione.flag)) {
                lettura.flag_lettura = rilevazione.flag;
            }

        }

        //Salvo vecchia latitudine se non già salvata
        if (lettura.old_latitude == null || lettura.old_latitude.isEmpty()) {
            lettura.old_latitude = lettura.latitudine;
            lettura.old_longitude = lettura.longitudine;
        }

        // When telelettura is 1 and the manual coordinates are incomplete, the device fix goes
        // into the walkby fields and latitudine and longitudine stay unchanged; accuracy and pdop
        // are the same fields the plain save writes.
        if (lettura.telelettura == 1 && (JavaHelper.isNullOrEmpty(lettura.manual_latitude) || JavaHelper.isNullOrEmpty(lettura.manual_longitude))) {
            if (AppContext.gpsHelper.getSatellitesCount() > -126 && AppContext.gpsHelper.getSatellitesCount() < 126) {
                lettura.numero_satelliti = AppContext.gpsHelper.getSatellitesCount();
            } else {
                lettura.numero_satelliti = 0;
            }

            lettura.latitudine_walkby = String.valueOf(AppContext.gpsHelper.getLatitude());
            lettura.longitudine_walkby = String.valueOf(AppContext.gpsHelper.getLongitude());
            lettura.accuracy = String.valueOf(AppContext.gpsHelper.getAccuracy());
            lettura.pdop = String.valueOf(AppContext.gpsHelper.getPdop());
            lettura.altitudine_walkby = String.valueOf(AppContext.gpsHelper.getAltitude());
        }

        // Here one manual value being present is enough to copy both manual fields into latitudine
        // and longitudine and set accuracy to 0.
        if (!JavaHelper.isNullOrEmpty(lettura.manual_latitude) || !JavaHelper.isNullOrEmpty(lettura.manual_longitude)) {
            lettura.latitudine = lettura.manual_latitude;
            lettura.longitudine = lettura.manual_longitude;
            lettura.accuracy = "0";
        }
    }

    /**
     * Builds a window around the previous agency reading from consumption prorated over the days
     * since data_lettura_precedente_ente, in the same shape as calculateMinMaxReadingValue1. It
     * first fills consumo_annuo from consumo_minimo when consumo_annuo is below 1, and falls back
     * to the stored limits when neither value is positive.
     */
    private static int[] calculateMinMaxReadingValue(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        if (appalto.consumo_minimo > 0 || lettura.consumo_annuo > 0) {

            if ((lettura.consumo_annuo < 1)) {
                lettura.consumo_annuo = appalto.consumo_minimo;
            }

            int numero_giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);
            int consumoPeriodo = (int) (lettura.consumo_annuo / 365d * numero_giorni);

            result[0] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo - ((appalto.perc_min / 100) * consumoPeriodo);
            result[1] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo + (consumoPeriodo * (appalto.perc_max / 100));

        } else {

            result[0] = JavaHelper.toInteger(rilevazione.limite_minimo);
            result[1] = JavaHelper.toInteger(rilevazione.limite_massimo);
        }

        return result;
    }

    private static String calculateAnomalyFlagFor9(double reading, Lettura lettura, LetturaRilevazione rilevazione) {

        int vmax;
        // Without a positive limite_massimo, the 99999999 sentinel is used and the row is always
        // L; a stored maximum of exactly 99999999 gives L as well.
        if (JavaHelper.isNumericGreaterThanZero(rilevazione.limite_massimo))
            vmax = JavaHelper.toInteger(rilevazione.limite_massimo);
        else
            vmax = 99999999;

        // se LIM SUP non in inserito non faccio altri calcoli
        if (vmax == 99999999) {
            return "L";
        }

        //Solo se l'ultima data è valida e l'ultima lettura è maggiore di 0
        if (UtilityHelper.isFormattedDate(lettura.data_lettura_precedente_ente) && JavaHelper.isNumericGreaterThanZero(rilevazione.lettura_precedente_ente)) {

            double ultima_lettura = JavaHelper.toDouble(rilevazione.lettura_precedente_ente);
            double consumo = reading - ultima_lettura;
            // consumo_medio is consumption per day since the previous reading. A needs more than
            // 50 units and a daily rate above (vmax minus previous)/365. Example: previous 1000
            // and vmax 4650 give 10 per day; reading 1400 after 20 days is 400 units, or 20 per
            // day, so the flag is A.
            double consumo_medio = consumo / UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);

            if (consumo > 50 && (consumo_medio > (vmax - ultima_lettura) / 365)) {
                return "A";
            }
            else if (consumo == 0) {
                return "N";
            }
            else if (consumo < 0) {
                return "I";
            }
            else if (JavaHelper.isNumericGreaterThanZero(rilevazione.limite_minimo) && JavaHelper.toDouble(rilevazione.limite_minimo) > reading) {
                return "B";
            }
        }

        return "L";
    }

    private static String calculateAnomalyFlagFor13(double reading, Lettura lettura, LetturaRilevazione rilevazione) {

        int vmax;

        if (JavaHelper.isNumericGreaterThanZero(rilevazione.limite_massimo)) {
            vmax = JavaHelper.toInteger(rilevazione.limite_massimo);
        } else {
            vmax = 99999999;
        }

        // se LIM SUP non in inserito non faccio altri calcoli
        if (vmax == 99999999) {
            return "L";
        }

        //Solo se l'ultima data è valida e l'ultima lettura è maggiore di 0
        if (UtilityHelper.isFormattedDate(lettura.data_lettura_precedente_ente) &&
                JavaHelper.isNumericGreaterThanZero(rilevazione.lettura_precedente_ente)) {

            double ultima_lettura = JavaHelper.toDouble(rilevazione.lettura_precedente_ente);
            double consumo = reading - ultima_lettura;

            // Same order of checks as mode 9, but A compares the reading itself with vmax instead
            // of a daily rate. Example: previous 1000, vmax 1040, reading 1060 is 60 units, which
            // is more than 50 and above 1040, so the flag is A.
            if (consumo > 50 && reading > vmax) {
                return "A";
            }
            else if (consumo == 0) {
                return "N";
            }
            else if (consumo < 0) {
                return "I";
            }
            else if (JavaHelper.isNumericGreaterThanZero(rilevazione.limite_minimo) && JavaHelper.toDouble(rilevazione.limite_minimo) > reading) {

                return "B";

            }
        }

        return "L";
    }

    private static String calculateAnomalyFlagFor10(double reading, Lettura lettura, LetturaRilevazione rilevazione, Appalto appalto) {
        // A missing or non-positive previous reading, or an unparseable previous date, gives L
        // before any arithmetic.
        if (!JavaHelper.isNumericGreaterThanZero(rilevazione.lettura_precedente_ente)) {
            return "L";
        }
        if (!UtilityHelper.isFormattedDate(lettura.data_lettura_precedente_ente)) {
            return "L";
        }

        double ultima_lettura = JavaHelper.toDouble(rilevazione.lettura_precedente_ente);
        int giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);
        double PER_A = appalto.perc_max;
        double consumo_medio_annuo = lettura.consumo_annuo / 365d;
        // totale is the average daily consumption since the previous reading; consumo_gg reads
        // consumo_minimo in hundredths, so 150 becomes 1.5.
        double totale = (reading - ultima_lettura) / giorni;
        double consumo_gg = appalto.consumo_minimo / 100d;

        if (totale < 0) {
            return "I";
        } else if (totale == 0) {
            return "N";
        } else if (totale >= consumo_gg && ((totale - consumo_medio_annuo) / consumo_medio_annuo) * 100d >= PER_A) {
            return "A";
        } else {
            return "L";
        }
    }

    public static String calculateAnomalyFlagFromReading(double reading, Lettura lettura, LetturaRilevazione rilevazione) {

        // The window comes from calculateMinMaxSpentFromReading for the same mode, so its side
        // effects on lettura happen again here.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        int[] minMax = calculateMinMaxSpentFromReading(lettura, rilevazione);
        int vmin = minMax[0];
        int vmax = minMax[1];

        double ultima_lettura = 0;

        // If this parse throws a NullPointerException, the comparison base stays 0, so a positive
        // reading can no longer be N or I.
        try {
            ultima_lettura = JavaHelper.toDouble(rilevazione.lettura_precedente_ente);
        } catch (NullPointerException e) {
            Log.d("LOG_READING_HELPER", "NULL in parsing lettura_precedente_ente per lettura.pdr: " + lettura.pdr + " !");
            Log.d("LOG_READING_HELPER", e.getStackTrace().toString());
        }

        String flag_rilevazione = "";

        switch (appalto.calcolo_consumo_terminale) {
            case 1:
            case 5:
                // A reading of -1 or lower, or a window of 0..0, gives an empty flag, so no check
                // is recorded.
                if (reading <= -1)
                    flag_rilevazione = "";
                else if (vmin == vmax && vmin == 0)
                    flag_rilevazione = "";
                else if (reading == ultima_lettura)
                    flag_rilevazione = "N";
                else if (reading < ultima_lettura)
                    flag_rilevazione = "I";
                else if (reading < vmin)
                    flag_rilevazione = "B";
                else if (reading > vmax)
                    flag_rilevazione = "A";
                else
                    flag_rilevazione = "L";
                break;
            case 2:
                if (reading <= -1)
                    flag_rilevazione = "";
                else if (vmin == vmax && vmin == 0)
                    flag_rilevazione = "";
                else if (reading == ultima_lettura)
                    flag_rilevazione = "N";
                else if (reading < ultima_lettura)
                    flag_rilevazione = "I";
                else if (reading < vmin)
                    flag_rilevazione = "B";
                else if (reading > vmax)
                    flag_rilevazione = "A";
                else
                    flag_rilevazione = "L";
                break;
            case 3:
                // Mode 3 skips both guards, so every reading gets one of N, I, B, A or L.
                if (reading == ultima_lettura)
                    flag_rilevazione = "N";
                else if (reading < ultima_lettura)
                    flag_rilevazione = "I";
                else if (reading < vmin)
                    flag_rilevazione = "B";
                else if (reading > vmax)
                    flag_rilevazione = "A";
                else
                    flag_rilevazione = "L";
                break;
            case 4:
                if (reading <= -1)
                    flag_rilevazione = "";
                else if (vmin == vmax && vmin == 0)
                    flag_rilevazione = "";
                else if (reading == ultima_lettura)
                    flag_rilevazione = "N";
                else if (reading < ultima_lettura)
                    flag_rilevazione = "I";
                else if (reading < vmin)
                    flag_rilevazione = "B";
                else if (reading > vmax)
                    flag_rilevazione = "A";
                else
                    flag_rilevazione = "L";
                break;
            case 6:
                if (reading <= -1)
                    flag_rilevazione = "";
                else if (vmin == vmax && vmin == 0)
                    flag_rilevazione = "";
                else if (reading == ultima_lettura)
                    flag_rilevazione = "N";
                else if (reading < ultima_lettura)
                    flag_rilevazione = "I";
                else if (reading < vmin)
                    flag_rilevazione = "B";
                else if (reading > vmax)
                    flag_rilevazione = "A";
                else
                    flag_rilevazione = "L";
                break;
            case 7:

                if (reading >= JavaHelper.toDouble(rilevazione.limite_massimo) &&
                        (lettura.consumo_annuo == 0 || (reading - ultima_lettura) >= (lettura.consumo_annuo * 1.3))) {
                    flag_rilevazione = "A";
                } else if (lettura.consumo_annuo != 0 && (reading - ultima_lettura) <= (lettura.consumo_annuo * 0.7) &&
                        (lettura.consumo_annuo - (reading - ultima_lettura)) >= 50) {
                    flag_rilevazione = "B";
                } else if (reading < ultima_lettura) {
                    flag_rilevazione = "I";
                } else {
                    flag_rilevazione = "L";
                }

                break;
            case 8:

                // Only with a positive consumo_annuo: the expected period consumption is the
                // annual figure prorated and truncated. A applies when the increase exceeds 150
                // for an expected value under 50, 200 for 50 to 100, or twice the expected value
                // above 100. For example, expected 40 with +160 is A, and expected 300 with +500
                // is L. This mode never gives N or I.
                if (lettura.consumo_annuo > 0) {

                    int numero_giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);
                    int consumoPeriodo = (int) (lettura.consumo_annuo / 365d * numero_giorni);

                    if ((reading - ultima_lettura) > 150d && consumoPeriodo < 50 ||
                            (reading - ultima_lettura) > 200d && (consumoPeriodo >= 50 && consumoPeriodo <= 100) ||
                            (reading - ultima_lettura) > (consumoPeriodo * 2) && consumoPeriodo > 100) {
                        flag_rilevazione = "A";
                    } else
                        flag_rilevazione = "L";

                } else
                    flag_rilevazione = "L";

                break;
            case 9: {

                flag_rilevazione = calculateAnomalyFlagFor9(reading, lettura, rilevazione);

                break;
            }

            case 10: {

                flag_rilevazione = calculateAnomalyFlagFor10(reading, lettura, rilevazione, appalto);

                break;
            }

            case 13: {

                flag_rilevazione = calculateAnomalyFlagFor13(reading, lettura, rilevazione);

                break;
            }

            // ALTRIMENTI CALCOLO GENERICO
            default:

                if (reading <= -1)
                    flag_rilevazione = "";
                else if (vmin == vmax && vmin == 0)
                    flag_rilevazione = "";
                else if (reading == ultima_lettura)
                    flag_rilevazione = "N";
                else if (reading < ultima_lettura)
                    flag_rilevazione = "I";
                else if (reading < vmin)
                    flag_rilevazione = "B";
                else if (reading > vmax)
                    flag_rilevazione = "A";
                else
                    flag_rilevazione = "L";

                break;
        }

        return flag_rilevazione;
    }

    /**
     * @param lettura
     * @param rilevazione
     * @return Restituisce il minimo e il massimo entro cui deve stare la lettura
     */
    public static int[] calculateMinMaxSpentFromReading(Lettura lettura, LetturaRilevazione rilevazione) {
        // Modes 5 and 7 both take the stored limits as they are. Mode 13 reads the stored limits
        // the same way. Modes 8, 9 and 10 are not listed, so they fall to mode 1.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        Log.d("LOG_READING_HELPER", "appalto consumo terminale =" + appalto.calcolo_consumo_terminale);
        Log.d("LOG_READING_HELPER", "LA RILEVAZIONE é NULLA?"+(rilevazione==null));

        int[] minMax;

        // Mode 0 reads the stored limits through toInteger and accepts a null row. Modes 1, 2, 3,
        // 4, 6 and 11 derive a window from consumption and the days since
        // data_lettura_precedente_ente.
        switch (appalto.calcolo_consumo_terminale) {

            // Return default minMax spent
            case 0:
                minMax = calculateMinMaxReadingValueDefault(lettura, rilevazione);
                break;

            // Spent - 1
            case 1:
                minMax = calculateMinMaxReadingValue1(lettura, rilevazione);
                break;

            // Spent - 2
            case 2:
                minMax = calculateMinMaxReadingValue2(lettura, rilevazione);
                break;

             // Spent - 13
            case 13:
                minMax = notChangeLimit(rilevazione);
                break;

            // Spent - 3
            case 3:
                minMax = calculateMinMaxReadingValue3(lettura, rilevazione);
                break;

            // Spent - 4
            case 4:
                minMax = calculateMinMaxReadingValue4(lettura, rilevazione);
                break;

            // Spent - 5
            case 5:
                minMax = calculateMinMaxReadingValue5(lettura, rilevazione);
                break;
            


            // Spent - 6
            case 6:
                minMax = calculateMinMaxReadingValue6(lettura, rilevazione);
                break;
            

            // Spent - 7
            case 7:
                minMax = calculateMinMaxReadingValue5(lettura, rilevazione);
                break;
            
            
            // Spent - 11
            case 11:
                minMax = calculateMinMaxReadingValue11(lettura, rilevazione);
                break;

            // Spent - 1 (default)
            default:
                minMax = calculateMinMaxReadingValue1(lettura, rilevazione);
                break;
        }

        return minMax;
    }

    /**
     * Stored limits only, and 0..0 for a null row; calculateAnomalyFlagFromReading turns a 0..0
     * window into an empty flag.
     */
    public static int[] calculateMinMaxReadingValueDefault(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        if (rilevazione != null) {
            result[0] = JavaHelper.toInteger(rilevazione.limite_minimo);
            result[1] = JavaHelper.toInteger(rilevazione.limite_massimo);
        } else {
            result[0] = 0;
            result[1] = 0;
        }
        return result;
    }

    public static int[] calculateMinMaxReadingValue1(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        // Used when the contract has a minimum consumption or the meter has an annual one; a
        // consumo_annuo below 1 is replaced by consumo_minimo and written back to lettura.
        if (appalto.consumo_minimo > 0 || lettura.consumo_annuo > 0) {

            if ((lettura.consumo_annuo < 1)) {
                lettura.consumo_annuo = appalto.consumo_minimo;
            }

            int numero_giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);

            // The window is the previous reading plus the prorated consumption, minus perc_min
            // percent of it and plus perc_max percent of it, each truncated. Example: previous
            // 1000, consumo_annuo 365, 30 days, perc_min 20, perc_max 50: period 30, minimum 1024,
            // maximum 1045.
            int consumoPeriodo = (int) (lettura.consumo_annuo / 365d * numero_giorni);

            result[0] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo - (int) ((appalto.perc_min / 100d) * consumoPeriodo);
            result[1] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo + (int) (consumoPeriodo * (appalto.perc_max / 100d));

        } else { //Leggo sempre i limiti senza fare calcoli se non sono presenti consumi

            // Without consumption data, the stored limits are used as they are; a null row gives
            // 0..0.
            if (rilevazione != null) {
                result[0] = JavaHelper.toInteger(rilevazione.limite_minimo);
                result[1] = JavaHelper.toInteger(rilevazione.limite_massimo);
            } else {
                result[0] = 0;
                result[1] = 0;
            }
        }

        return result;
    }

    private static int[] calculateMinMaxReadingValue2(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        // Needs both a positive consumo_minimo and a parseable previous date; otherwise the stored
        // limits are used.
        boolean date_valid = UtilityHelper.isFormattedDate(lettura.data_lettura_precedente_ente);

        if (appalto.consumo_minimo > 0 && date_valid) {

            if ((lettura.consumo_annuo < 1)) {
                lettura.consumo_annuo = appalto.consumo_minimo;
            }

            int numero_giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);

            // The period here is consumo_annuo times the day count, so 2 and 30 days give 60; the
            // same perc_min and perc_max margins as mode 1 then apply.
            int consumoPeriodo = lettura.consumo_annuo * numero_giorni;

            result[0] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo - (int) ((appalto.perc_min / 100d) * consumoPeriodo);
            result[1] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo + (int) (consumoPeriodo * (appalto.perc_max / 100d));

        } else { //Leggo sempre i limiti senza fare calcoli se non sono presenti consumi

            result[0] = JavaHelper.toInteger(rilevazione.limite_minimo);
            result[1] = JavaHelper.toInteger(rilevazione.limite_massimo);
        }

        return result;
    }

    private static int[] calculateMinMaxReadingValue3(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        // Slashes are stripped so the date can be tested as a positive number; a null date becomes
        // empty and fails that test.
        String datalett = lettura.data_lettura_precedente_ente == null ? "" : lettura.data_lettura_precedente_ente.replace("/", "");
        // A zero consumo_gg is replaced by consumo_minimo and written back to lettura.
        if (lettura.consumo_gg == 0)
            lettura.consumo_gg = appalto.consumo_minimo;

        if (JavaHelper.isNumericGreaterThanZero(datalett)) {
            int days = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);
            // Example: previous 500, consumo_gg 2, 10 days, perc_min 10, perc_max 50: spent 20,
            // window 518..530.
            double spent = lettura.consumo_gg * days;

            result[0] = (int) (JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + spent - ((appalto.perc_min / 100d) * spent));
            result[1] = (int) (JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + spent + (spent * (appalto.perc_max / 100d)));
        }else{
            // Without a usable previous date, the window is 0..99999999.
            result[0] = 0;
            result[1] = 99999999;
        }

        return result;
    }

    private static int[] calculateMinMaxReadingValue4(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];
        int numero_giorni;
        int consumoPeriodo;

        boolean date_valid = UtilityHelper.isFormattedDate(lettura.data_lettura_precedente_ente);

        // Needs a positive consumo_annuo and a parseable date. The window runs from the previous
        // reading up to that reading plus the prorated annual consumption; for example previous
        // 500, 730 per year and 10 days give 500..520.
        if (lettura.consumo_annuo > 0 && date_valid) {

            numero_giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);
            consumoPeriodo = (int) (lettura.consumo_annuo / 365d * numero_giorni);

            result[0] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente);
            result[1] = JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo;

        } else {

            result[0] = JavaHelper.toInteger(rilevazione.limite_minimo);
            result[1] = JavaHelper.toInteger(rilevazione.limite_massimo);
        }

        return result;
    }

    /**
     * @deprecated In data 9 aprile 2025 dopo aver verificato che il corretto è SPENT_3
    */
    @Deprecated(since = "9 aprile 2025 dopo aver verificato che il corretto \u00e8 SPENT_3")
    private static int[] calculateMinMaxReadingValue6(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        String datalett = lettura.data_lettura_precedente_ente == null ? "" : lettura.data_lettura_precedente_ente.replace("/", "");

        // The percentages scale the whole period consumption instead of widening a band around it.
        // For example previous 500, consumo_gg 2, 10 days, perc_min 80 and perc_max 150 give
        // 516..530.
        if (lettura.consumo_gg > 0 && JavaHelper.isNumericGreaterThanZero(datalett)) {
            int giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);

            result[0] = (int) (JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + (lettura.consumo_gg * giorni) * (appalto.perc_min / 100d));
            result[1] = (int) (JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + ((giorni * lettura.consumo_gg) * (appalto.perc_max / 100d)));

            Log.d("GEA_LOG_DEBUG", "calculateMinMaxReadingValue6 Days passed : " + giorni + "vmin : " + result[0] + " vmax : " + result[1] + " consumo_gg : " + lettura.consumo_gg + " percmin : " + appalto.perc_min + " percmax : " + appalto.perc_max);

        } else {

            result[0] = 0;
            result[1] = 99999999;
        }
        // Se min e max sono uguali allora li resetto

        if (result[0] == result[1]) {
            // Equal perc_min and perc_max, for instance, always produce equal bounds.
            result[0] = 0;
            result[1] = 99999999;
        }

        return result;
    }

    private static int[] calculateMinMaxReadingValue5(Lettura lettura, LetturaRilevazione rilevazione) {
        int[] result = new int[2];

        // Limits are parsed as decimals and truncated, so 1234.9 becomes 1234.
        result[0] = (int) JavaHelper.toDouble(rilevazione.limite_minimo);
        result[1] = (int) JavaHelper.toDouble(rilevazione.limite_massimo);

        return result;
    }

    public static int[] calculateMinMaxReadingValue7(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        // Example: limite_massimo 2000, previous 1000, consumo_annuo 100: the 130 percent figure
        // is 1130, the 70 percent figure is 1070 and the shifted minimum is 1050, so the window is
        // 1050..1129.
        int limite_massimo = (int) JavaHelper.toDouble(rilevazione.limite_massimo);
        int ultima_lettura = (int) JavaHelper.toDouble(rilevazione.lettura_precedente_ente);
        int consumo_annuo = lettura.consumo_annuo;

        double lettura_massima = ultima_lettura + ((consumo_annuo * 1.3));
        double lettura_minima = ultima_lettura + ((consumo_annuo * 0.7));
        double lettura_minima_spostata = (ultima_lettura + consumo_annuo) - 50; // Lettura_minima spostata di 50 unità dal consumo annuo

        // With no annual consumption, the window runs from 0 to one below the stored maximum.
        if (consumo_annuo == 0) { //Se il consumo è a 0
            result[0] = 0;
            result[1] = limite_massimo - 1;
        } else {
            result[0] = (int) Math.round(Math.min(lettura_minima, lettura_minima_spostata)); //minimo delle due min

            // The upper bound is one below the 130 percent figure only while that figure stays
            // below limite_massimo; otherwise the bound is 99999999.
            if (lettura_massima < limite_massimo) {
                result[1] = (int) Math.round(lettura_massima) - 1;
            } else {
                result[1] = 99999999;
            }
        }
        return result;
    }

    public static int[] notChangeLimit(LetturaRilevazione rilevazione) {
        // Takes no Lettura, so it cannot change any consumption field.
        int[] result = new int[2];

        // Limits are parsed as decimals and truncated, as in mode 5.
        result[0] = (int) JavaHelper.toDouble(rilevazione.limite_minimo);
        result[1] = (int) JavaHelper.toDouble(rilevazione.limite_massimo);

        return result;
    }

    public static int[] calculateMinMaxReadingValue11(Lettura lettura, LetturaRilevazione rilevazione) {

        int[] result = new int[2];

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        // As in mode 1, but the percentages come from the Lettura's own perc_min and perc_max, and
        // the period stays a double until the final cast. Example: previous 1000, 365 per year, 30
        // days, 20 and 50 percent give 1024..1045.
        if (appalto.consumo_minimo > 0 || lettura.consumo_annuo > 0) {

            if ((lettura.consumo_annuo < 1)) {
                lettura.consumo_annuo = appalto.consumo_minimo;
            }

            int numero_giorni = UtilityHelper.differenceDayFromDate(lettura.data_lettura_precedente_ente);

            double consumoPeriodo = (lettura.consumo_annuo / 365d) * numero_giorni;
            result[0] = (int) (JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo - ((lettura.perc_min / 100d) * consumoPeriodo));
            result[1] = (int) (JavaHelper.toInteger(rilevazione.lettura_precedente_ente) + consumoPeriodo + (consumoPeriodo * (lettura.perc_max / 100d)));

        } else {

            if (rilevazione != null) {
                result[0] = JavaHelper.toInteger(rilevazione.limite_minimo);
                result[1] = JavaHelper.toInteger(rilevazione.limite_massimo);
            } else {
                result[0] = 0;
                result[1] = 0;
            }
        }

        return result;
    }

    /**
     * Each dictionary getter builds a string resource name from a prefix and the upper-cased code,
     * so a in getDictionaryAccessibilita looks up dict_accessibilita_A. Null or empty input is
     * returned as it is.
     */
    public static String getDictionaryPeriodicita(String text) {
        String res = text;
        if (text != null && text.length() > 0) {
            res = getDictionaryValue("dict_perdiocita_" + text.toUpperCase());
        }
        return res;
    }

    public static String getDictionaryAccessibilita(String text) {
        String res = text;
        if (text != null && text.length() > 0) {
            res = getDictionaryValue("dict_accessibilita_" + text.toUpperCase());
        }
        return res;
    }

    public static String getDictionaryStatoContatore(String text) {
        String res = text;
        if (text != null && text.length() > 0) {
            res = getDictionaryValue("dict_statocontatore_" + text.toUpperCase());
        }
        return res;
    }

    public static String getDictionaryFornitura(String text) {
        String res = text;
        if (text != null && text.length() > 0) {
            res = getDictionaryValue("dict_fornitura_" + text.toUpperCase());
        }
        return res;
    }

    public static String getDictionaryValue(String text) {
        String res = text;

        if (text != null) {

            try {

                // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so
                // the catch returns the name passed in. Any other failure, such as an unset
                // mainActivity, ends in the same catch.
                int id = AppContext.mainActivity.getResources().getIdentifier(text, "string", AppContext.mainActivity.getPackageName());

                return AppContext.mainActivity.getString(id);

            } catch (Exception e) {
                return res;
            }

        }
        return res;
    }


    public static boolean hasReadingPostcard(Lettura lettura) {

        boolean result = false;

        if (lettura != null) {

            if (lettura.Rilevazioni != null) {

                // The postcard code is looked up per agency, and only when the reading has a
                // Rilevazioni list; any of segn1 to segn3 equal to that code, compared
                // case-sensitively, gives true.
                Segnalazione postcard = ReadingsDAO.getSegnalazioneCodeForPostcardAndAgency(lettura.ente_id);
                if (postcard != null) {

                    String codiceCartolina = postcard.codice;

                    if (lettura.segn1 != null && codiceCartolina != null && lettura.segn1.equals(codiceCartolina)) {
                        return true;
                    }

                    if (lettura.segn2 != null && codiceCartolina != null && lettura.segn2.equals(codiceCartolina)) {
                        return true;
                    }

                    if (lettura.segn3 != null && codiceCartolina != null && lettura.segn3.equals(codiceCartolina)) {
                        return true;
                    }

                }
            }
        }

        return result;
    }

    public static boolean hasReadingValue(Lettura lettura) {

        if (lettura != null) {

            // PER TELE LETTURA RITORNA SEMPRE VERO
            if (lettura.telelettura == 1) {
                // Remote readings count as read whatever their values. Otherwise flag_lettura must
                // be non-null and non-empty, and lettura_eseguita must not be N, as
                // prepareLetturaForSave sets it.
                return true;
            }

            if (lettura.flag_lettura != null &&
                    (!lettura.lettura_eseguita.equals("N") && !lettura.flag_lettura.equals(""))
            ) {
                return true;
            }
        }

        return false;

    }


    public static String getFormattedDate(String dataLett) {
        String formattedString = dataLett;
        // Three dash-separated parts are reversed and joined with slashes, so yyyy-MM-dd becomes
        // dd/MM/yyyy; any other shape is returned unchanged.
        String[] parts = dataLett.split("-");

        if (parts.length == 3) {
            formattedString = String.format("%s/%s/%s", parts[2], parts[1], parts[0]);
        }
        return formattedString;
    }

    public static void askForDefalchi(Context context, Lettura lettura, PrimitiveListener<Boolean> listener) {

        // These final copies let the anonymous click listeners capture the arguments.
        final Context final_context = context;
        final Lettura final_lettura = lettura;
        final PrimitiveListener<Boolean> final_listener = listener;

        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        // The dialog appears when the Appalto is missing or its flag_defalchi is non-zero. With
        // flag 0, the listener gets false at once and no dialog is shown.
        if (appalto == null || appalto.flag_defalchi != 0) {

            new AlertDialog.Builder(context)
                    .setTitle("Defalchi")
                    .setMessage("Questo contatore fa parte di una famiglia. Vuoi visualizzla per intero?")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // The listener receives true before DefalchiActivity starts, and the
                            // parent meter serial goes in the matricola_padre extra.
                            if (final_listener != null) {
                                final_listener.listen(true);
                            }

                            Intent intent = new Intent(final_context, DefalchiActivity.class);
                            intent.putExtra("matricola_padre", final_lettura.matricola_contatore_padre);
                            final_context.startActivity(intent);

                        }
                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Declining reports false and opens no other screen.
                            if (final_listener != null) {
                                final_listener.listen(false);
                            }
                        }
                    })

                    .show();
        } else {
            if (listener != null) {
                listener.listen(false);
            }
        }
    }
}
