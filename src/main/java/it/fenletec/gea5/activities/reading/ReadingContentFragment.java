package it.fenletec.gea5.activities.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.ActivityUtils;
import app.core.AppMode;
import app.core.AppState;
import app.core.AppUtils;
import app.core.AppaltoAlertChecker;
import app.core.DialogUtils;
import app.core.BluetoothSession;
import app.core.StringUtils;

import it.fenletec.gea5.BuildConfig;

import app.reading.ConfigurationResolver;
import app.reading.ReadingHelper;
import app.reading.ReadingSessionState;
import app.reading.SpinnerDataSource;

import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;

import app.reading.content.CensimentoFragment;
import app.reading.content.MagazzinoReadingFragment;
import app.reading.content.NfcTagCheckFragment;
import app.reading.content.PhotoReadingFragment;
import app.reading.content.ReadingContentLetturaFragment;
import app.reading.content.ReadingDiagnosticsFragment;
import app.reading.content.ReadingMagazzinoConsumabiliFragment;
import app.reading.content.ReadingNoticeFragment;
import app.reading.content.ReadingPrinterFragment;
import app.reading.content.ReadingSegnalazioneFragment;

import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Doubles;

import it.fenletec.gea5.model.ReportResponse;

import reading.ui.ReadingDetailsFragment;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.puntiprese.PuntoErogazioneActivity;
import it.fenletec.gea5.activities.puntiprese.PuntoPresaActivity;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends ReadingBaseFragment, so the host drives it through the same callbacks it forwards to its
 * own children: hasUnsavedChanges, onReadingSelected and onActivityResult are all passed on to
 * every child that can take them.
 */
public class ReadingContentFragment extends ReadingBaseFragment {


    /**
     * Static, so every instance shares one formatter. Its pattern reads esito_contatto in
     * buildPreavvisoCalendar. It is the same pattern that isInPreavvisoWindow builds locally.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
    /**
     * Cached appalto of the current reading. It is reloaded by bindViews, the first-visit
     * listener, saveAndConfirmLettura, validateReading and onLockClick. The other steps read
     * whatever value was loaded last, so they rely on one of those having run first.
     */
    private Appalto appalto;

    private BroadcastReceiver updateReceiver;
    /**
     * Kept after onCreateView so that updateLockScreen and the broadcast receiver can find the
     * overlay views outside view creation.
     */
    private View rootView;
    /**
     * Guards showAlertOnce so that the reading's alert text is shown at most once for each
     * fragment instance.
     */
    private boolean alertShown;

    /**
     * Its visibility doubles as state for the first-visit button. GONE means the next tap
     * registers a visit. Visible means the tap offers to clear the last visit shown.
     */
    private TextView firstReadingText;

    /**
     * Handles the first-visit button. It registers a first or second visit time, subject to the
     * law 609 interval and the obbligo_primo_passaggio rule, or it clears the visit that is
     * already shown.
     */
    private View.OnClickListener firstReadingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloaded on every tap, so the legge_609, ripassi_609 and obbligo_primo_passaggio
            // values come from the database rather than from an earlier cache.
            appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

            // Flushes the children's edits into currentReading and the database before the visit
            // rules read photos and dates. A false result is not checked here.
            saveReadingToDb();

            // No visit is shown yet, so this tap tries to register one. The else branch offers to
            // clear the shown visit instead.
            if (firstReadingText.getVisibility() == View.GONE) {

                // Stays 0 unless law 609 is off-interval. It becomes 1 when ripassi_609 is blank,
                // or when the previous ente reading is older than the configured interval.
                int can609 = 0;
                if (appalto.legge_609 == 1) {
                    String ripassi609 = appalto.ripassi_609;
                    // A blank interval puts no limit on the visit, so it is always allowed.
                    if (ripassi609 == null || ripassi609.isEmpty()) {
                        can609 = 1;
                    } else {
                        // ripassi_609 is read as "<count>_<unit>" with unit M, D or Y. For "3_M",
                        // mesi is 3 and the unit is M. Any other unit matches no case and leaves
                        // can609 at 0.
                        String[] arrRipassi = ripassi609.split("_");
                        int mesi = Integer.parseInt(arrRipassi[0]);

                        // The previous ente reading date is parsed as dd/MM/yyyy, giving midnight
                        // of that day.
                        Calendar dateLexPrecEnte = parseItalianDate(currentReading.data_lettura_precedente_ente);

                        // Starts at the current time and is then moved back by the interval, so
                        // the comparison asks whether the previous reading is older than the
                        // interval.
                        Calendar datePassaggio = Calendar.getInstance();

                        switch (arrRipassi[1]) {
                            case "M":
                                // The lenient Calendar normalizes a negative month. With MONTH at
                                // 1 (February) and mesi 3, the value -2 becomes month 10
                                // (November) of the previous year.
                                datePassaggio.set(Calendar.MONTH, datePassaggio.get(Calendar.MONTH) - mesi);
                                if (datePassaggio.after(dateLexPrecEnte)) {
                                    can609 = 1;
                                }
                                break;
                            case "D":
                                // Despite the variable name, unit D subtracts that many days of
                                // the year, and the Calendar rolls into the previous year when
                                // needed.
                                datePassaggio.set(Calendar.DAY_OF_YEAR, datePassaggio.get(Calendar.DAY_OF_YEAR) - mesi);
                                if (datePassaggio.after(dateLexPrecEnte)) {
                                    can609 = 1;
                                }
                                break;
                            case "Y":
                                // Unit Y subtracts whole years. The same after() test decides
                                // whether the visit is allowed.
                                datePassaggio.set(Calendar.YEAR, datePassaggio.get(Calendar.YEAR) - mesi);
                                if (datePassaggio.after(dateLexPrecEnte)) {
                                    can609 = 1;
                                }
                                break;
                        }

                    }
                }

                // The confirmation dialog appears when law 609 is off, or when it is on and the
                // interval has passed. The else branch shows the refusal dialog. A legge_609 value
                // other than 0 or 1 shows neither.
                if (appalto.legge_609 == 0 || (can609 == 1 && appalto.legge_609 == 1)) {
                    AlertDialog alertDialog = AppUtils.buildAlertDialog(getActivity(), R.string.alert_first_reading_doing_title, R.string.alert_first_reading_doing_message, true, false).show();

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.std_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // One timestamp feeds both strings, so date and time always describe
                            // the same instant. The dd/MM/yyyy and HH:mm:ss forms are what the
                            // stored visit fields hold.
                            Date d = new Date();
                            java.text.DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                            java.text.DateFormat tf = new SimpleDateFormat("HH:mm:ss");

                            String formatted_date = df.format(d);
                            String formatted_time = tf.format(d);

                            // ruolo_passaggio selects which visit this tap records. ph_obb sets
                            // the photo rule, and time_obb sets the minimum minutes between the
                            // two visits.
                            int ruolo_passaggio = 0;// 1 primo passaggio 2 secondo passaggio
                            int ph_obb = 0;
                            int time_obb = 0;

                            if (appalto.obbligo_primo_passaggio != null && !appalto.obbligo_primo_passaggio.isEmpty()) {
                                // The rule has the form "ruolo*ph*time*passo". Pattern.quote is
                                // needed because * is a regex quantifier. For "2*3*60*30", role 2,
                                // photo rule 3 and 60 minutes apply here. The fourth part is used
                                // by validateReading.
                                String[] elements = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
                                // Only a rule with exactly four parts is applied. Any other shape
                                // falls through to the final save without stamping a visit.
                                if (elements.length == 4) {
                                    ruolo_passaggio = Ints.tryParse(elements[0]);
                                    ph_obb = Ints.tryParse(elements[1]);
                                    time_obb = Ints.tryParse(elements[2]);

                                    // Role 1: the tap stamps the first visit. With ph_obb 1, at
                                    // least one photo must exist first.
                                    if (ruolo_passaggio == 1) {

                                        if ((currentReading.Fotos.size() < 1) && (ph_obb == 1)) {
                                            String err = getString(R.string.reading_error_no_photo_visit_registration);
                                            DialogUtils.showMessage(getActivity(), err);
                                            return;
                                        } else {
                                            // Stores the visit, shows it on the label, saves the
                                            // reading, and moves the pager to readingCount + 1,
                                            // the same page saveReadingAndNext moves to.
                                            currentReading.data_primo_passaggio = formatted_date;
                                            currentReading.ora_primo_passaggio = formatted_time;
                                            firstReadingText.setText(formatted_date + " " + formatted_time);
                                            firstReadingText.setVisibility(View.VISIBLE);
                                            currentReading.save();
                                            ((ReadingActivity) getActivity()).contentPager.setCurrentItem(ReadingSessionState.readingCount + 1);
                                        }


                                    } else if (ruolo_passaggio == 2) {
                                        // Role 2 uses two taps. The first tap stamps the first
                                        // visit (ph_obb 3 needs one photo by then). A later tap
                                        // stamps the second visit.
                                        if (currentReading.data_primo_passaggio == null || currentReading.data_primo_passaggio.isEmpty()) {
                                            if ((currentReading.Fotos.size() < 1) && (ph_obb == 3)) {
                                                String err = getString(R.string.reading_error_no_photo_visit_registration);
                                                DialogUtils.showMessage(getActivity(), err);
                                                return;
                                            } else {
                                                currentReading.data_primo_passaggio = formatted_date;
                                                currentReading.ora_primo_passaggio = formatted_time;
                                                firstReadingText.setText(formatted_date + " " + formatted_time);
                                                firstReadingText.setVisibility(View.VISIBLE);
                                                currentReading.save();
                                                ((ReadingActivity) getActivity()).contentPager.setCurrentItem(ReadingSessionState.readingCount + 1);
                                            }
                                        } else {
                                            // The elapsed minutes are the time difference plus the
                                            // date difference, as returned by the AppUtils
                                            // helpers. The second visit is refused while this
                                            // total is below time_obb.
                                            long diff = AppUtils.minutesBetweenTimes(currentReading.ora_primo_passaggio, formatted_time) + AppUtils.minutesBetweenDates(currentReading.data_primo_passaggio, formatted_date);
                                            if (diff < time_obb) {
                                                String err = getString(R.string.reading_error_delta_time_visit_registration, time_obb + "");
                                                DialogUtils.showMessage(getActivity(), err);
                                                return;
                                            } else if (((currentReading.Fotos.size() < 2) && (ph_obb == 3)) ||
                                                    ((currentReading.Fotos.size() < 1) && (ph_obb == 2))) {
                                                // The second-visit photo rule checks totals across
                                                // both visits: ph_obb 3 needs at least two photos,
                                                // and ph_obb 2 needs at least one.
                                                String err = getString(R.string.reading_error_no_photo_visit_registration);
                                                DialogUtils.showMessage(getActivity(), err);
                                                return;
                                            } else {
                                                // The second visit goes into the secondo fields but
                                                // is shown on the same label that showed the first
                                                // one.
                                                currentReading.data_secondo_passaggio = formatted_date;
                                                currentReading.ora_secondo_passaggio = formatted_time;
                                                firstReadingText.setText(formatted_date + " " + formatted_time);
                                                firstReadingText.setVisibility(View.VISIBLE);
                                                currentReading.save();
                                                ((ReadingActivity) getActivity()).contentPager.setCurrentItem(ReadingSessionState.readingCount + 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Without a visit rule, each tap just stamps the first visit.
                                currentReading.data_primo_passaggio = formatted_date;
                                currentReading.ora_primo_passaggio = formatted_time;
                                firstReadingText.setText(formatted_date + " " + formatted_time);
                                firstReadingText.setVisibility(View.VISIBLE);
                                currentReading.save();
                                ((ReadingActivity) getActivity()).contentPager.setCurrentItem(ReadingSessionState.readingCount + 1);
                            }

                            // Runs on every path that does not return early, including a four-part
                            // rule whose role is neither 1 nor 2, where nothing was stamped.
                            currentReading.save();
                        }
                    });

                    // No closes the dialog without changing the reading.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.std_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog.show();
                } else if (can609 == 0 && appalto.legge_609 == 1) {
                    // Law 609 is on and the interval has not passed: an informative dialog with
                    // only a neutral button, and no visit is recorded.
                    AlertDialog alertDialog = AppUtils.buildAlertDialog(getActivity(), R.string.alert_first_reading_doing_title, R.string.alert_first_reading_doing_message_not_possible, false, false).show();

                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "message", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog.show();
                }
            } else {
                // A visit is already shown, so the dialog asks whether to clear it.
                AlertDialog alertDialog = AppUtils.buildAlertDialog(getActivity(), R.string.std_alert_error_title, R.string.alert_first_reading_message, true, false).show();

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.std_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the label and blanks the most recent visit: the second one when
                        // present, otherwise the first. The fields change only in memory and reach
                        // the database on a later save.
                        firstReadingText.setVisibility(View.GONE);
                        String tempData2 = currentReading.data_secondo_passaggio;
                        if (tempData2 != null && !tempData2.isEmpty()) {
                            currentReading.data_secondo_passaggio = "";
                            currentReading.ora_secondo_passaggio = "";
                        } else {
                            if (currentReading.data_primo_passaggio != null) {
                                currentReading.data_primo_passaggio = "";
                                currentReading.ora_primo_passaggio = "";
                            }
                        }
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.std_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.show();
            }
        }
    };
    /**
     * Finishes the host activity directly. saveReadingToDb is not called on this path.
     */
    private View.OnClickListener exitClickListener = (view) -> exitReading(view);

    public ReadingContentFragment() {
        // Reloads the reading from the database when another component broadcasts an update for
        // this lettura_id. It then rebuilds the children, the top fragment, the bindings and the
        // overlay so the page matches the stored row. The receiver is registered in onCreate and removed
        // in onDestroy.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction())) {
                    int leturaId = intent.getIntExtra("id", 0);
                    // The id extra defaults to 0 when it is missing. Broadcasts for other readings
                    // are ignored, so each page rebuilds only for its own lettura.
                    if (currentReading.lettura_id == leturaId) {
                        // Replaces currentReading with a freshly loaded object, then rebuilds the
                        // children. createContentFragments removes the old children first, which
                        // also removes the top fragment, so showTopFragment must follow it.
                        currentReading = ReadingsDAO.getLetturaById(currentReading.lettura_id);
                        createContentFragments();
                        showTopFragment();
                        bindViews(rootView);
                        updateLockScreen();
                    }
                }
            }

        };
    }

    /**
     * Compares the "matricola" activity value with the reading's matricola. On a mismatch it asks
     * for confirmation, and OK continues with checkGpsAccuracy while No stops the chain. When no
     * such activity exists, or the values match, it continues at once.
     */
    private void checkConfirmMatricola() {
        // Controllo se impostato il matricola
        boolean mtrc = false;
        for (ActivityEntity activity : currentReading.mActivities)
            if (activity.act_name.equals("matricola")) {
                if (!activity.act_value.equals(currentReading.matricola)) {
                    mtrc = true;
                    // The dialog continues the chain only from its positive button. The negative
                    // button has no listener, so the confirmation simply ends there.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Attenzione!")
                            .setMessage("La matricola inserita non corrisponde a quella del contatore. Sei sicuro del valore inserito?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkGpsAccuracy();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    // Stops at the first mismatching activity, so at most one dialog is shown and
                    // checkGpsAccuracy cannot run twice.
                    break;
                }
            }
        // Reached with mtrc false when no "matricola" activity exists or its value equals the
        // reading's matricola.
        if (!mtrc) {
            checkGpsAccuracy();
        }
    }


    /**
     * Validates the new meter serial from the "matricola_nuova" activity against the mancata
     * sostituzione flags and, when the appalto uses a warehouse, against the Magazzino table. It
     * then goes to the printer step or straight to proceedAfterMatricola.
     */
    private void processNewMatricola() {

        boolean matricolaNuovaObbligatoria = false;
        String matricolaNuovaValore = null;
        boolean skip_mtrc = false;

        // Controllo se impostato matricola_nuova
        for (ActivityEntity activity : currentReading.mActivities)
            if (activity.act_name.equals("matricola_nuova")) {
                // The first "matricola_nuova" activity decides both whether the field is required
                // and what value it has. Without one, the value stays null and counts as blank.
                matricolaNuovaObbligatoria = activity.act_required;
                matricolaNuovaValore = activity.act_value;
                break;
            }

        // True when any of segn1..segn3 has flag_mancata_sostituzione 1. Such a segnalazione
        // excuses a missing new serial and forbids a filled one.
        skip_mtrc = hasMancataSostituzione();

        // A blank serial blocks the chain only when it is required and no mancata sostituzione is
        // set. Otherwise the flow continues to the print check.
        if (StringUtils.isBlank(matricolaNuovaValore)) {
            if (matricolaNuovaObbligatoria && !skip_mtrc) {
                DialogUtils.showMessage(getActivity(), "Il campo matricola_nuova è obbligatorio.");
                return;
            }
        } else if (!StringUtils.isBlank(matricolaNuovaValore)) {

            // A new serial together with a mancata sostituzione segnalazione is contradictory, so
            // the chain stops.
            if (skip_mtrc) {
                DialogUtils.showMessage(getActivity(), "Hai inserito un valore sul campo matricola_nuova assieme ad una segnalazione di mancata sostituzione.");
                return;
            }
            // Controllo se la matricola esiste nei dati del magazzino
            if (appalto.flag_magazzino > 0) {
                // With flag_magazzino above 0, the serial must exist as a "contatore" article in
                // the warehouse and its stato must still be blank, meaning unused.
                Magazzino magazzino = new Select()
                        .from(Magazzino.class)
                        .where("articolo = ?", "contatore")
                        .and("matricola = ?", matricolaNuovaValore)
                        .executeSingle();

                // The serial is not loaded on this terminal, so the chain stops.
                if (magazzino == null) {
                    // non la contiene
                    DialogUtils.showMessage(getActivity(), "La nuova matricola inserita non è valida in quanto non risulta caricata su questo terminale.");
                    return;
                } else {
                    // contiene, controllo lo stato
                    if (!StringUtils.isBlank(magazzino.stato)) {
                        // A non-blank stato means the article was already used, so the chain
                        // stops.
                        DialogUtils.showMessage(getActivity(), "La nuova matricola inserita non è valida in quanto è già stata utilizzata.");
                        return;
                    }
                }

                // Matricola valida
                magazzino.data_out = new Date();
                // Marks the article installed with data_out set to now, saves it, and logs it.
                // onLockClick reverses this when the reading is reopened.
                magazzino.stato = "installato";
                magazzino.save();
                ActivityUtils.logWarehouse(magazzino);
            }
        }

        // When a segnalazione carries a print label, the printer activity runs first. Its OK
        // result (request 49001) resumes at proceedAfterMatricola. Otherwise the chain goes on
        // directly.
        if (hasPrintableSegnalazioni()) {
            Intent i = new Intent(getActivity(), PrinterActivity2.class);
            // Started from the host activity, not from this fragment, so the host activity
            // receives the result first.
            getActivity().startActivityForResult(i, 49001);
        } else {
            proceedAfterMatricola();
        }
    }


    /**
     * With census enabled (flag above 0) on a found, unclosed reading, it makes sure a punto
     * erogazione is linked to the reading. It asks the user to pick one when none is found. The
     * chain then continues in openCensimentoActivities.
     */
    private void checkCensimentoPrese() {
        boolean res = true;

        if (appalto != null && appalto.flag_censimento_prese > 0 && currentReading.not_found == 0 && currentReading.flag_closed == 0) {
            // cerco punto erogazione col codice utente
            PuntoErogazione puntoErogazione = PreseDAO.getPuntoErogazioneByCampoCollegato(currentReading);

            // No point is linked, so a picker dialog opens. Picking calls linkPuntoErogazione,
            // which continues the chain. Dismissing the picker leaves the chain stopped.
            if (puntoErogazione == null) {
                // se non  trovato, mostro lista
                PuntoErogazioneDialogFragment dialog = new PuntoErogazioneDialogFragment();
                dialog.setSelectionListener((puntoErogazioneDialog) -> linkPuntoErogazione(puntoErogazioneDialog));
                dialog.show(getChildFragmentManager(), "dialog");
                res = false;

            }
        }

        // res is still true when census is off, the reading was not found or is closed, or a point
        // is already linked.
        if (res) {
            openCensimentoActivities();
        }
    }

    /**
     * Checks that each totalizer equals the sum of its time bands. A rilevazione whose id equals
     * its padre_id is a totalizer. Others with the same padre_id are its bands, and a null
     * padre_id is ignored. For example, bands 100 and 50 under a totalizer of 150 pass.
     */
    private boolean verifyTotalizzatore() {
        boolean isValid = true;
        List<LetturaRilevazione> totalizzatori = new ArrayList<>();
        Map<Integer, List<LetturaRilevazione>> mapRilv = new HashMap<>();

        // Costruisco la mappa con padre_id -> rilevazioni che contiene
        for (LetturaRilevazione rilv : currentReading.Rilevazioni) {
            // Rilevazioni without a padre_id belong to no group and take no part in the check.
            if (rilv.padre_id != null) {
                if (rilv.rilevazione_id == rilv.padre_id) {
                    // E' un totalizzatore
                    totalizzatori.add(rilv);
                } else {
                    // è una fascia oraria
                    // prendo la lista corrente
                    List<LetturaRilevazione> l = mapRilv.get(rilv.padre_id);
                    if (l == null) {
                        l = new ArrayList<>();
                        mapRilv.put(rilv.padre_id, l);
                    }
                    l.add(rilv);
                }
            }
        }

        // Faccio il controllo tra totalizzatori e mappa
        for (LetturaRilevazione rilevazione : totalizzatori) {
            // A totalizer with no bands has nothing to compare against and is skipped.
            List<LetturaRilevazione> rilv = mapRilv.get(rilevazione.rilevazione_id);
            if (rilv == null) {
                continue;
            }
            // Bands are summed in BigDecimal so that decimal strings add exactly, for example
            // "100.5" + "49.5" gives 150.0.
            BigDecimal sum = new BigDecimal(0);

            boolean isEmpty = true;
            for (LetturaRilevazione r : rilv) {
                if (!StringUtils.isBlank(r.lettura)) {
                    sum = sum.add(new BigDecimal(r.lettura));
                    isEmpty = false;
                } else {
                    // A blank band is tolerated only before the first filled one. Bands [blank,
                    // 100] pass this loop with sum 100, while [100, blank] stop with the message.
                    if (isEmpty) {
                        continue;
                    }
                    DialogUtils.showMessage(getActivity(), "Devi inserire il valore nelle fasce orarie. Se non hai questi dati devi inserire almeno il valore del totalizzatore.");
                    isValid = false;
                    return false;
                }
            }

            // Both sides are converted to double for the final comparison. A blank totalizer
            // counts as 0.
            double rilevazioneSum = 0;
            double totalizzatore = 0;

            // BigDecimal.toString never returns an empty string, so the sum is always parsed.
            if (!sum.toString().isEmpty()) {
                rilevazioneSum = Double.parseDouble(sum.toString());
            }

            if (!rilevazione.lettura.isEmpty()) {
                totalizzatore = Double.parseDouble(new BigDecimal(rilevazione.lettura).toString());
            }

            // When every band is blank, the user gave only the totalizer, which is accepted
            // without comparison.
            if (isEmpty) {
                continue;
            }

            // Exact double equality: 150.0 against 150 passes, while 150.0 against 151 stops with
            // the message.
            if (rilevazioneSum != totalizzatore) {
                DialogUtils.showMessage(getActivity(), "Il totalizzatore non corrisponde alla somma delle fasce orarie.");
                isValid = false;
                return false;
            }
        }

        return isValid;
    }

    /**
     * Applies the law 609 preavviso rules. An accessible meter (acc "A" or blank) may not use an
     * optional-reading segnalazione in segn1. A preavviso reading on a non-accessible meter may be
     * done only from the data_fine day onwards.
     */
    private boolean checkPreavviso(List<Segnalazione> segnalazioniValide) {

        if (currentReading.acc.equals("A") || currentReading.acc.equals("")) {

            // segnalazioniValide is the optional-reading list built by getSegnalazioniFiltered. A
            // null or empty list skips the segn1 test.
            if (segnalazioniValide != null && segnalazioniValide.size() > 0) {

                boolean ctrl = false;
                for (Segnalazione s : segnalazioniValide) {
                    if (s.codice.equals(currentReading.segn1)) {
                        ctrl = true;
                    }
                }

                if (ctrl) {
                    String title = "Avviso";
                    String message = "Se il contatore è accessibile non può essere usata la segnalazione lettura facoltativa.";
                    DialogUtils.showInfo(requireContext(), title, message);
                    return false;
                }
            }
        }

        // modalita_preavviso 0 means there is no preavviso, so the date limit does not apply.
        if (currentReading.modalita_preavviso == 0) {
            return true;
        }

        // Accessible meters also skip the date limit, having passed the segn1 test above.
        if (currentReading.acc.equals("A") || currentReading.acc.equals("")) {
            return true;
        }

        Calendar now = Calendar.getInstance();
        // data_fine is read as year-month-day, and the time fields are cleared so the limit falls
        // at the start of that day.
        Calendar rangeEnd = parseIsoDate(currentReading.data_fine);
        rangeEnd.set(Calendar.HOUR, 0);
        rangeEnd.set(Calendar.MINUTE, 0);
        rangeEnd.set(Calendar.SECOND, 0);
        rangeEnd.set(Calendar.MILLISECOND, 0);

        // Before the limit the dialog names the first allowed date in the device's locale format,
        // and validation fails.
        if (now.before(rangeEnd)) {
            String localeDateFormat = DateFormat.getDateFormat(getContext()).format(new Date(rangeEnd.getTimeInMillis()));
            String message = "Questa lettura può essere fatta dal " + localeDateFormat;
            String title = "Avviso";
            DialogUtils.showInfo(requireContext(), title, message);
            return false;
        } else {
            // Lettura puo' essere effettuata
            return true;
        }
    }

    /**
     * True only when the meter state is "C" and the appalto has flag_chiusi_da_non_leggere above
     * 0. A null appalto or blank state gives false.
     */
    private boolean isChiusoDaNonLeggere(Lettura l, Appalto a) {
        boolean chiuso = false;

        if (!StringUtils.isBlank(l.stato_contatore) && l.stato_contatore.equals("C")) {
            chiuso = true;
        }

        boolean chiusoDaNonLeggere = false;

        if (a != null && a.flag_chiusi_da_non_leggere > 0) {
            chiusoDaNonLeggere = true;
        }

        return chiuso && chiusoDaNonLeggere;
    }

    /**
     * Repeats the tail of checkDistanceAndSignature for the path where the user accepted a
     * distance warning: the anomaly check and, if it passes without a dialog, the census step.
     */
    private void checkForSignature() {
        if (checkConsumoAnomalo()) {
            Log.d("GEA_TOP_LOG", "before checkForSignature");
            checkCensimentoPrese();
        }
    }

    // Se il contatore e' chiuso ma ha consumi chiedo se applicare la segnalazione di chiuso
    private void checkClosedConsuming() {
        Log.d("LOGLOG", currentReading.lettura_eseguita + " *** " + currentReading.flag_lettura);
        if (currentReading.stato_contatore != null && !currentReading.stato_contatore.isEmpty()) {
            // The closed-meter prompt appears only when the meter is "C" and a reading was
            // actually taken, meaning flag_lettura and lettura_eseguita are non-empty and neither
            // is "N". Yes applies the closed segnalazione and continues. No ends the chain.
            if ("C".equals(currentReading.stato_contatore) && currentReading.flag_lettura != null && !currentReading.flag_lettura.isEmpty() &&
                    currentReading.lettura_eseguita != null && !currentReading.lettura_eseguita.isEmpty() &&
                    !"N".equals(currentReading.lettura_eseguita) && !"N".equals(currentReading.flag_lettura)) {
                // Solo se ho eseguito una lettura
                AppUtils.buildAlertDialog(getActivity(), R.string.std_alert_warning_title, R.string.alert_closed_consuming_message, true, false)
                        .setPositiveButton(R.string.std_yes, (dialog, which) -> applyClosedSegnalazione(dialog, which))
                        .setNegativeButton(R.string.std_no, (dialog, which) -> ignoreClick(dialog, which)).show();
            } else {
                processNewMatricola();
            }
        } else {
            processNewMatricola();
        }
    }


    /**
     * Adds one activity child to the main container. Children added through separate commits to
     * the same container appear in commit order, which here follows the configuration order.
     */
    private void showActivityFragment(ReadingConfigViewAct config) {


        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT attività ");
        // Fully qualified because that class shares its simple name with this fragment.
        app.reading.content.ReadingContentFragment fragment = app.reading.content.ReadingContentFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * Adds the notice child. createContentFragments adds it even when the A2A restriction hides
     * most other views.
     */
    private void showAvvisoFragment(ReadingConfigViewAvviso config) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT avviso ");
        ReadingNoticeFragment fragment = ReadingNoticeFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * Adds the census child, which validateReading skips when the reading was not found.
     */
    private void showCensimentoFragment(ReadingConfigViewCensimento config) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT censimento ");
        CensimentoFragment fragment = CensimentoFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }


    /**
     * Adds the tag check child for a ReadingConfigViewCheckTag entry.
     */
    private void showNoteFragment(ReadingConfigViewCheckTag config) {
        NfcTagCheckFragment fragment = NfcTagCheckFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();


    }

    /**
     * Rebuilds the main container from ReadingSessionState.currentConfiguration. The isAdded guard
     * is needed because the child fragment manager cannot be used before the fragment is attached.
     */
    private void createContentFragments() {

        if (!isAdded()) {
            return;
        }

        // Removes every child, including the top fragment and any overlay photo fragment, so
        // callers must add the top fragment again afterwards.
        List<Fragment> toDelete = getChildFragmentManager().getFragments();

        for (Fragment f : toDelete) {
            getChildFragmentManager().beginTransaction()
                    .remove(f)
                    .commit();
        }

        Log.d("LOG_PERFORMANCE", "START create content frag" + System.currentTimeMillis());
        try {
            // A static shared by all pages. It holds whatever the most recent onCreateView
            // resolved, not necessarily this page's configuration.
            ReadingConfig configuration = ReadingSessionState.currentConfiguration;
            if (configuration != null) {

                // Walks the views in configuration order. A view that matches no branch, or whose
                // branch is blocked by cond, adds nothing.
                for (int i = 0; i < configuration.views.size(); i++) {
                    ReadingConfigView config = configuration.views.get(i);

                    Log.d("LOG_XML", "config i  =" + i + " label= " + config.Label);

                    // In A2A mode, a supply of type "A" in preavviso mode 4 before data_fine hides
                    // almost everything. Only avvisi and photo configs with PhotoIndex 1 stay
                    // visible.
                    Boolean cond = true;

                    // cond depends only on the reading, so it has the same value for every view in
                    // this loop.
                    if (BuildConfig.mode609 == AppMode.A2A && currentReading != null && currentReading.fornitura != null && currentReading.fornitura.equals("A")
                            && currentReading.modalita_preavviso == 4 &&
                            isBeforeDate(Calendar.getInstance(), parseIsoDate(currentReading.data_fine))
                    ) {
                        cond = false;
                    }


                    // Lettura views add one child for each rilevazione rather than one child for
                    // the view.
                    if (config instanceof ReadingConfigViewLettura && cond) {
                        showLetturaFragments((ReadingConfigViewLettura) config);
                    } else if (config instanceof ReadingConfigViewSegnalazioni && cond) {

                        // Configs marked IsFVSelect appear only inside the preavviso window. A
                        // date parse failure there goes to the catch below and is shown as a
                        // toast.
                        if (((ReadingConfigViewSegnalazioni) config).IsFVSelect) {
                            // A date that cannot be parsed throws ParseException here. The catch
                            // below then ends the loop, so the views after it are not added.
                            if (isInPreavvisoWindow()) {
                                showSegnalazioniFragment((ReadingConfigViewSegnalazioni) config);
                            }
                        } else {
                            showSegnalazioniFragment((ReadingConfigViewSegnalazioni) config);
                        }


                    } else if (config instanceof ReadingConfigViewCensimento && cond) {
                        showCensimentoFragment((ReadingConfigViewCensimento) config);
                    } else if (config instanceof ReadingConfigViewPhoto) {
                        if (BuildConfig.mode609 == AppMode.A2A) {
                            if (cond) {
                                showPhotoFragment((ReadingConfigViewPhoto) config);
                            } else {
                                if (((ReadingConfigViewPhoto) config).PhotoIndex == 1) {
                                    showPhotoFragment((ReadingConfigViewPhoto) config);
                                }
                            }

                        } else {
                            showPhotoFragment((ReadingConfigViewPhoto) config);
                        }

                    } else if (config instanceof ReadingConfigViewPrinter && cond) {
                        showRilevazioniFragment((ReadingConfigViewPrinter) config);
                    } else if (config instanceof ReadingConfigViewAct && cond) {
                        showActivityFragment((ReadingConfigViewAct) config);
                    } else if (config instanceof ReadingConfigViewCheckTag && cond) {
                        showNoteFragment((ReadingConfigViewCheckTag) config);
                    } else if (config instanceof ReadingConfigViewAvviso) {
                        // Notice views have no cond check, so they show even under the A2A
                        // restriction.
                        showAvvisoFragment((ReadingConfigViewAvviso) config);
                    } else if (config instanceof ReadingConfigViewMagazzino && cond) {
                        showMagazzinoFragment(((ReadingConfigViewMagazzino) config));
                    } else if (config instanceof ReadingConfigViewMagazzinoConsumabili && cond) {
                        showConsumabiliFragment(((ReadingConfigViewMagazzinoConsumabili) config));
                    }
                }
            }

            // After the configured views, a diagnostics child is added when the reading's portata
            // names a known counter with a positive id.
            if (currentReading != null && currentReading.portata != null && !currentReading.portata.isEmpty()) {

                Log.d("LOG_READING_CONTENT", " create fragment DIAGNOSTIC portata=" + currentReading.portata);


                Contatore counter = ReadingsDAO.getCounterMachineByCode(currentReading.portata);
                if (counter != null && counter.id > 0) {
                    showDiagnosticFragment();
                }
            }


        } catch (Exception e) {
            // Any failure ends the rebuild, keeps the children added so far, and reports through a
            // toast.
            showException(e, DialogUtils.MessageType.Toast);
        }

        Log.d("LOG_PERFORMANCE", "END create content frag" + System.currentTimeMillis());
    }

    /**
     * Adds the details fragment to the top container. Both callers run it after
     * createContentFragments, which removed the previous one.
     */
    private void showTopFragment() {
        ReadingDetailsFragment fragment = ReadingDetailsFragment.newInstance(readingIndex);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentTopContainer, fragment)
                .commit();
    }

    /**
     * Adds the diagnostics child for a reading whose portata maps to a known counter.
     */
    private void showDiagnosticFragment() {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT createDiagnosticFragment ");
        ReadingDiagnosticsFragment fragment = ReadingDiagnosticsFragment.newInstance(readingIndex);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * Adds one lettura child for each rilevazione, passing its position i so that each child edits
     * its own entry. A null or empty list adds nothing.
     */
    private void showLetturaFragments(ReadingConfigViewLettura config) {

        List<LetturaRilevazione> rilevazioni = currentReading.Rilevazioni;

        if (rilevazioni == null || rilevazioni.size() <= 0) {
            return;
        }

        for (int i = 0; i < currentReading.Rilevazioni.size(); i++) {


            Log.d("LOG_READING_CONTENT", "createLetturaFragment CREATE FRAGMENT LETTURA id= " + readingIndex + " rilevazione id =" + i);
            ReadingContentLetturaFragment fragment = ReadingContentLetturaFragment.newInstance(readingIndex, i, config);

            getChildFragmentManager().beginTransaction()
                    .add(R.id.readingContentMainContainer, fragment)
                    .commit();
        }
    }

    /**
     * Adds the consumables warehouse child for its configuration entry.
     */
    private void showConsumabiliFragment(ReadingConfigViewMagazzinoConsumabili config) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT magazzino consumabili ");
        ReadingMagazzinoConsumabiliFragment fragment = ReadingMagazzinoConsumabiliFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * Adds the warehouse child for its configuration entry.
     */
    private void showMagazzinoFragment(ReadingConfigViewMagazzino config) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT magazzino ");
        MagazzinoReadingFragment fragment = MagazzinoReadingFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }


    /**
     * Adds a photo child. updateLockScreen builds another photo child by hand for the certificate
     * photo.
     */
    private void showPhotoFragment(ReadingConfigViewPhoto config) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT photo ");
        PhotoReadingFragment fragment = PhotoReadingFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * A printer configuration entry is shown through ReadingPrinterFragment.
     */
    private void showRilevazioniFragment(ReadingConfigViewPrinter config) {
        ReadingPrinterFragment fragment = ReadingPrinterFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * Adds the segnalazioni child, which createContentFragments shows only inside the preavviso
     * window when IsFVSelect is set.
     */
    private void showSegnalazioniFragment(ReadingConfigViewSegnalazioni config) {
        Log.d("LOG_READING_CONTENT", " CREATE FRAGMENT segnalazioni ");
        ReadingSegnalazioneFragment fragment = ReadingSegnalazioneFragment.newInstance(readingIndex, config);

        getChildFragmentManager().beginTransaction()
                .add(R.id.readingContentMainContainer, fragment)
                .commit();
    }

    /**
     * setStato("LET") saves the new state before the children finalize their data in
     * onReadingRefresh. After that, the session update time is stamped, the overlay switches to its
     * locked form, the reading is synced, and the pager moves one page past the reading count.
     */
    private void saveReadingAndNext() {
        try {
            // The state is saved before the children refresh, so a child that reads currentReading
            // during onReadingRefresh already sees "LET".
            setStato("LET");

            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof ReadingBaseFragment) {
                    ((ReadingBaseFragment) f).onReadingRefresh();
                }
            }

            // Stamps the session's last update time right after the children refresh, before the
            // overlay changes.
            ReadingSessionState.lastUpdateTime = System.currentTimeMillis();

            // With stato "LET", the overlay now shows the locked summary with the consumption.
            updateLockScreen();

            AppUtils.logStep(requireContext(), "GEA_STEP", "LETTURE_DETTAGLIO: SALVATA LETTURA " + currentReading.lettura_id);
            AppUtils.logStep(requireContext(), "GEA_STEP", "LETTURE_DETTAGLIO: SALVATA LETTURA " + currentReading.toSql(requireContext()));

            // Logs the reading through ActivityUtils, right after the two step logs above.
            ActivityUtils.logReading(currentReading);

            ((ReadingActivity) getActivity()).contentPager.setCurrentItem(ReadingSessionState.readingCount + 1);

        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Builds a Calendar from a year-month-day string. Month 7 becomes MONTH 6 because Calendar
     * months start at 0. The current time of day is kept. Null input or fewer than three parts
     * throws.
     */
    private Calendar parseIsoDate(String isoDate) {
        String[] split = isoDate.split("-");

        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);
        int day = Integer.parseInt(split[2]);

        // Starts from the current instant, so hour, minute and second come from now unless the
        // caller clears them.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);

        return cal;
    }

    /**
     * Parses dd/MM/yyyy into a Calendar at midnight of that day, and returns null when the text
     * does not match the pattern.
     */
    private Calendar parseItalianDate(String isoDate) {

        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date out = null;
        try {
            out = sdf.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // Null means the date could not be read. The first-visit listener passes it to
            // Calendar.after, which is false for a null argument.
            return null;
        }

        cal.setTimeInMillis(out.getTime());

        return cal;
    }

    /**
     * Combines the day from isoDate with the hour and minute read from
     * currentReading.esito_contatto. The esitoContatto parameter is not read, and the only caller
     * passes that same field.
     */
    private Calendar buildPreavvisoCalendar(String isoDate, String esitoContatto) {
        String[] split = isoDate.split("-");

        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);
        int day = Integer.parseInt(split[2]);

        // Without a readable contact time, the result falls at 00:00 of the day.
        int hour = 0;
        int minute = 0;
        try {
            // esito_contatto is read with the shared dd/MM/yyyy-HH:mm formatter. Only its hour and
            // minute are taken.
            Date date = dateTimeFormat.parse(currentReading.esito_contatto);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(date.getTime());
            hour = cal2.get(Calendar.HOUR_OF_DAY);
            minute = cal2.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        return cal;
    }

    /**
     * Returns the largest flag_firma among the segnalazioni in segn1..segn3 for the appalto's
     * ente, or 0 when none is set or found. For example, segn1 with 1 and segn2 with 2 give 2.
     * checkSignatureRequirement acts on 0, 1 and 2.
     */
    private int maxFlagFirma() {

        // Considero anche valore MAX
        int first = 0;
        // Only a positive flag is taken from segn1, and later slots replace it only with a larger
        // value, so a negative flag never wins.
        if (!StringUtils.isBlank(currentReading.segn1)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn1, appalto.ente_id + "");
            if (s != null && s.flag_firma > 0) {
                first = s.flag_firma;
            }
        }

        if (!StringUtils.isBlank(currentReading.segn2)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn2, appalto.ente_id + "");
            if (s != null) {
                if (s.flag_firma > first) {
                    first = s.flag_firma;
                }
            }
        }

        if (!StringUtils.isBlank(currentReading.segn3)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn3, appalto.ente_id + "");
            if (s != null) {
                if (s.flag_firma > first) {
                    first = s.flag_firma;
                }
            }
        }

        return first;
    }

    /**
     * True as soon as one of segn1..segn3 names a segnalazione with flag_mancata_sostituzione 1.
     * Blank or unknown codes are skipped.
     */
    private boolean hasMancataSostituzione() {

        if (!StringUtils.isBlank(currentReading.segn1)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn1, appalto.ente_id + "");
            if (s != null && s.flag_mancata_sostituzione == 1) {
                // Ho il flag mancata sostituzione
                return true;
            }
        }

        if (!StringUtils.isBlank(currentReading.segn2)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn2, appalto.ente_id + "");
            if (s != null && s.flag_mancata_sostituzione == 1) {
                // Ho il flag mancata sostituzione
                return true;
            }
        }

        if (!StringUtils.isBlank(currentReading.segn3)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn3, appalto.ente_id + "");
            if (s != null && s.flag_mancata_sostituzione == 1) {
                // Ho il flag mancata sostituzione
                return true;
            }
        }

        return false;
    }

    /**
     * Asks SpinnerDataSource for the optional-reading segnalazioni that fit this reading's ente,
     * device site, supply type, whether a value was read, and the accessibility code.
     * checkPreavviso and the mode 4 branch of validateReading use the result.
     */
    private List<Segnalazione> getSegnalazioniFiltered() {
        int hasRilevazioneValue = ReadingHelper.hasRilevazioneValue(currentReading) ? 1 : 0;
        // XOR with 1 gives the complement, so a reading with a value gives 1 and 0, and one
        // without gives 0 and 1.
        int disabledWithoutLettura = hasRilevazioneValue ^ 1;

        // Se esiste il valore col campo acc_nuova lo uso, altrimenti uso acc
        String acc_nuova = null;
        // acc_nuova, when filled, replaces acc. A null in both becomes "", which sets none of the
        // three flags below.
        if (currentReading.acc_nuova != null && !currentReading.acc_nuova.isEmpty()) {
            acc_nuova = currentReading.acc_nuova;
        } else {
            acc_nuova = currentReading.acc;
        }

        if (acc_nuova == null) {
            acc_nuova = "";
        }

        int enabledForA = 0;
        int enabledForN = 0;
        int enabledForP = 0;

        // Exactly one of the A, N or P flags becomes 1 for those codes. Any other code leaves all
        // three at 0.
        if (acc_nuova.equals("A")) {
            enabledForA = 1;
        } else if (acc_nuova.equals("N")) {
            enabledForN = 1;
        } else if (acc_nuova.equals("P")) {
            enabledForP = 1;
        }

        return SpinnerDataSource.hasOptionalReadingSegnalazioni(currentReading.ente_id, AppState.Dispositivo.sede_id, currentReading.fornitura, hasRilevazioneValue, disabledWithoutLettura, -1, enabledForA, enabledForN, enabledForP);
    }

    private boolean hasPrintableSegnalazioni() {
        // A blank device name means printing on the device itself, which needs the ESC/POS
        // service. Without that service nothing counts as printable, and the print step is
        // skipped.
        if (StringUtils.isBlank(AppState.UserSettings.deviceName)) {
            // Stampa su dispositivo

            if (!AppUtils.isEscPosServiceInstalled(getActivity().getApplicationContext())) {
                return false;
            }
        }

        // True for the first of segn1..segn3 whose segnalazione has a non-blank print_label.
        if (!StringUtils.isBlank(currentReading.segn1)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn1, appalto.ente_id + "");
            if (s != null) {
                // Ho il flag stampa
                if (!StringUtils.isBlank(s.print_label)) {
                    return true;
                }
            }
        }

        if (!StringUtils.isBlank(currentReading.segn2)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn2, appalto.ente_id + "");
            if (s != null) {
                // Ho il flag stampa
                if (!StringUtils.isBlank(s.print_label)) {
                    return true;
                }
            }
        }

        if (!StringUtils.isBlank(currentReading.segn3)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(currentReading.segn3, appalto.ente_id + "");
            if (s != null) {
                // Ho il flag stampa
                if (!StringUtils.isBlank(s.print_label)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when the code names a segnalazione with flag_ignora_chiuso above 0. A blank code or an
     * unknown segnalazione gives false.
     */
    private boolean isIgnoredClosed(String codiceSegn, String enteId) {

        if (StringUtils.isBlank(codiceSegn)) {
            return false;
        }

        Segnalazione s = ReadingsDAO.getSegnalazioniByCode(codiceSegn, enteId);
        return s != null && s.flag_ignora_chiuso > 0;
    }

    /**
     * Reloads the appalto, wires the exit and first-visit buttons, and shows the recorded visit
     * time. It only ever makes the label visible, so a label already shown stays visible after a
     * rebind.
     */
    private void bindViews(View rootView) {

        appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

        final ImageButton quitButton = rootView.findViewById(R.id.buttonReadingExit);
        firstReadingText = rootView.findViewById(R.id.readingContentTextFirstReading);
        ImageButton btnFirstReading = rootView.findViewById(R.id.readingContentBtnFirstReading);
        btnFirstReading.setOnClickListener(firstReadingClickListener);

        quitButton.setOnClickListener(exitClickListener);

        if (appalto.obbligo_primo_passaggio != null && !appalto.obbligo_primo_passaggio.isEmpty()) {
            String[] elements = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
            // tryParse gives null for a non-numeric role, and the null check keeps that case out
            // of the role 2 branch.
            Integer parsedRuolo = Ints.tryParse(elements[0]);
            // With a role 2 rule the label shows the second visit, the one the button stamps last.
            // Any other rule shape shows the first visit.
            if (elements.length == 4 && parsedRuolo != null && parsedRuolo == 2) {
                if (!StringUtils.isBlank(currentReading.data_secondo_passaggio)) {
                    firstReadingText.setText(currentReading.data_secondo_passaggio + " " +
                            currentReading.ora_secondo_passaggio);
                    firstReadingText.setVisibility(View.VISIBLE);
                }
            } else {
                if (!StringUtils.isBlank(currentReading.data_primo_passaggio)) {
                    firstReadingText.setText(currentReading.data_primo_passaggio + " " +
                            currentReading.ora_primo_passaggio);
                    firstReadingText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!StringUtils.isBlank(currentReading.data_primo_passaggio)) {
                firstReadingText.setText(currentReading.data_primo_passaggio + " " +
                        currentReading.ora_primo_passaggio);
                firstReadingText.setVisibility(View.VISIBLE);
            }
        }


        // A positive hide_primo_passaggio hides the button, but a visit already recorded still
        // shows on the label.
        if (appalto.hide_primo_passaggio != null && appalto.hide_primo_passaggio > 0) {
            btnFirstReading.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether optional-reading segnalazioni may be offered. With no contact result it is
     * always true. Otherwise the window ends at the later of esito_contatto plus two days and the
     * start of data_fine, and the result is true while now is before that end.
     */
    private boolean isInPreavvisoWindow() throws ParseException {
        if (currentReading.esito_contatto == null || currentReading.esito_contatto.trim().isEmpty()) {
            return true;
        }

        Calendar now = Calendar.getInstance();

        // A contact time that does not match dd/MM/yyyy-HH:mm throws ParseException to the caller.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
        Date out = sdf.parse(currentReading.esito_contatto);

        // Two days are 2 * 24 * 3600 * 1000 = 172,800,000 ms, which fits in an int, so the
        // arithmetic does not overflow.
        Calendar esitoContatto = Calendar.getInstance();

        // esito contatto piu' due giorni
        esitoContatto.setTimeInMillis(out.getTime() + 2 * 24 * 3600 * 1000);


        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        Date out2 = sdf2.parse(currentReading.data_fine);

        Calendar dataFine = Calendar.getInstance();

        dataFine.setTimeInMillis(out2.getTime());
        dataFine.set(Calendar.HOUR, 0);
        dataFine.set(Calendar.MINUTE, 0);
        dataFine.set(Calendar.SECOND, 0);
        dataFine.set(Calendar.MILLISECOND, 0);


        // If the contact plus two days comes before data_fine, data_fine is the end of the window.
        // Otherwise the contact plus two days is the end.
        if (esitoContatto.before(dataFine)) {

            if (now.before(dataFine)) {
                return true;
            } else {

                return false;
            }
        } else {

            if (now.before(esitoContatto)) {
                return true;
            } else {

                return false;
            }
        }
    }

    /**
     * Accepts the new number of digits typed by the user when it is at least the digit count of
     * the reading. For example, a reading of 123456 has 6 digits, so entering 5 shows an error
     * while 6 is stored in cifre_nuove.
     */
    private void onDigitsConfirmed(EditText digitsInput, int digitCount, DialogInterface dialog, int status) {
        String fullDigits = digitsInput.getText().toString();
        // An empty input just closes the dialog, and the chain stays stopped.
        if (fullDigits == null || fullDigits.equals("")) {
            return;
        }

        // The input filter allows one character, so the value is between 0 and 9.
        int digitsInserted = Integer.parseInt(fullDigits);
        if (digitCount <= digitsInserted) {
            // Controllo anomalia 218 dopo il cambio cifre
            currentReading.cifre_nuove = fullDigits;
            // Continues at the 218 anomaly step and does not recheck the digits.
            checkAnomaly218();
        } else {
            AppUtils.buildAlertDialog(getActivity(), R.string.std_alert_error_title, R.string.alert_wrong_digits_message, false, false).show();
        }
    }

    /**
     * The callback given to AppaltoAlertChecker. Its Void argument is ignored, and it ends the
     * chain by saving and moving to the next page.
     */
    private void onSaveConfirmed(Void nothing) {
        saveReadingAndNext();
    }


    /**
     * Links the picked punto erogazione to the reading through its campo collegato, marks it
     * modified so it is sent onwards, saves and logs it, then continues with the census
     * activities.
     */
    private void linkPuntoErogazione(PuntoErogazione pe) {
        pe.setCampoCollegato(currentReading);
        pe.modificato = true;
        pe.save();

        Log.d("ReadingContentFragment", "Associato codice_utente" + pe.campo_collegato + " a punto erogazione " + pe.punto_erogazione_id);
        LogService.log(getActivity(), "ReadingContentFragment", "Associato codice_utente" + pe.campo_collegato + " a punto erogazione " + pe.punto_erogazione_id);

        ActivityUtils.logSupplyPoint(pe);

        openCensimentoActivities();


    }

    /**
     * Applies the closed-meter segnalazione found for consumption code "C". It goes into segn2
     * when segn1 already holds an optional-reading segnalazione, and otherwise replaces segn1. The
     * reading is not saved here.
     */
    private void applyClosedSegnalazione(DialogInterface dialog, int which) {

        Segnalazione s = CommonsDAO.getSignalForConsume("C", currentReading.ente_id);
        Log.d("LOG_READING_CONTENT", "CESSATO= " + s);
        if (s != null) {

            // contain tells whether segn1 holds an optional-reading segnalazione, which must stay
            // in place.
            List<Segnalazione> segnalazioniFacoltativa = ReadingsDAO.getSegnalazioneFacoltativa();
            boolean contain = false;
            if (segnalazioniFacoltativa != null && segnalazioniFacoltativa.size() > 0) {

                for (Segnalazione segnalazioneFacoltativa : segnalazioniFacoltativa) {
                    if (currentReading != null && currentReading.segn1 != null) {
                        if (currentReading.segn1.equals(segnalazioneFacoltativa.codice)) {

                            contain = true;
                        }
                    }
                }
            }

            if (contain) {
                currentReading.segn2 = s.codice;
                Log.d("LOG_READING_CONTENT", "SEGN 2 CODICE= " + currentReading.segn2);
            } else {
                currentReading.segn1 = s.codice;
                Log.d("LOG_READING_CONTENT", "SEGN 1 CODICE= " + currentReading.segn1);
            }

        }

        // Runs whether or not a closed segnalazione was found, so the chain always goes on to the
        // new serial check.
        processNewMatricola();
    }

    /**
     * Listener for the No button of the closed-meter prompt. It does nothing, so the chain stops
     * there.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private void exitReading(View view) {
        getActivity().finish();
    }

    /**
     * Stores the typed code whatever it is, in memory only. updateLockScreen compares it with
     * codice_sblocco, so only a matching code removes the blocked overlay.
     */
    private void verifyUnlockCode(EditText editText, DialogInterface dialog, int which) {

        currentReading.codice_sblocco_inserito = editText.getText().toString();
        if (currentReading.codice_sblocco_inserito.equals(currentReading.codice_sblocco)) {
            updateLockScreen();
        } else {
            Toast.makeText(getContext(), "Codice di sblocco non corretto.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user accepted a reading outside the allowed date range, so confirmation goes on without
     * the range check.
     */
    private void onRangeConfirmed(DialogInterface dialog, int which) {
        tryConfirmReading();
    }

    /**
     * Compares the digit count of the reading's integer part with the meter's cifre and
     * cifre_nuove. When it fits both, the chain moves to the 218 check. Otherwise the user is
     * asked for a new number of digits.
     */
    private void saveReadingDigits(String lettura) {
        // A comma decimal separator is accepted, and the value is truncated to its integer part
        // before the digits are counted. "1234,5" becomes 1234.
        int digits = AppUtils.countDigits((int) Double.parseDouble(lettura.replace(",", ".")));
        Ints.tryParse(currentReading.cifre);
        // A non-numeric cifre skips the first limit. With cifre "5" and cifre_nuove "3", a 4-digit
        // reading passes 4 <= 5 but fails 4 <= 3, so the dialog opens.
        if (Ints.tryParse(currentReading.cifre) == null || digits <= Integer.parseInt(currentReading.cifre)) {
            String cifreNuove = currentReading.cifre_nuove;
            if (cifreNuove == null || cifreNuove.equals("") || digits <= Integer.parseInt(currentReading.cifre_nuove)) {
                checkAnomaly218();
                return;
            }
        }

        // La lettura ha piu' cifre di quelle previste: chiedo il nuovo numero di cifre
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The entry is numeric only and limited below to one character.
        EditText digitsInput = new EditText(getActivity().getApplicationContext());
        digitsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        digitsInput.setGravity(Gravity.CENTER);
        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        builder.setMessage(R.string.alert_digits_message);
        builder.setTitle(R.string.alert_digits_title);
        builder.setView(digitsInput, AppUtils.dpToPx(30), 0, AppUtils.dpToPx(30), 0);
        builder.setPositiveButton(R.string.std_ok, (dialog, which) -> onDigitsConfirmed(digitsInput, digits, dialog, which));
        builder.setNegativeButton(R.string.std_no, null);
        builder.show();
    }

    /**
     * Stores the page index under "p_lettura_idx" in the arguments bundle, which Android keeps
     * when the fragment is recreated.
     */
    public static ReadingContentFragment newInstance(int readingIndex) {
        final ReadingContentFragment fragment = new ReadingContentFragment();
        final Bundle args = new Bundle();
        args.putInt("p_lettura_idx", readingIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the state and its timestamp and saves at once. "LET" marks a confirmed reading, which
     * locks the overlay, and onLockClick sets "CAR" to reopen it.
     */
    private void setStato(String newStatus) {
        currentReading.stato = newStatus;
        currentReading.stato_time = StringUtils.getNow();
        currentReading.save();
    }

    /**
     * Saves the children's edits, closes the reading through ReadingHelper, validates it, and then
     * starts the serial and GPS part of the chain. A failed save or a failed check stops here.
     */
    private void tryConfirmReading() {
        boolean ctrl = saveReadingToDb();
        if (ctrl) {

            ReadingHelper.closeReading(currentReading);

            boolean ctrl2 = validateReading();
            if (ctrl2) {
                checkConfirmMatricola();
            }
        }
    }

    /**
     * Loads the appalto again by id and lets AppaltoAlertChecker show its alert. When it calls
     * back, the reading is saved and the pager moves on.
     */
    private void proceedAfterMatricola() {
        AppaltoAlertChecker.checkAlert(CommonsDAO.getAppaltoById(currentReading.appalto_id), getParentFragmentManager(), (nothing) -> onSaveConfirmed(nothing));
    }

    /**
     * When the 218 check is active and any rilevazione has flag "A", it asks for confirmation.
     * Confirming puts the consumption "A" segnalazione into segn1, or into segn2 when segn1 holds
     * an optional one, sets cartolina to 1, saves, and continues. Cancel stops the chain.
     */
    private void checkAnomaly218() {

        // Verificare se e' abilitato il controllo anomalia 218
        boolean attivaAnomalia218 = appalto.legge_218 > 0;

        // legge_218 of 0 or below disables the check, and the chain goes straight to the census
        // step.
        if (attivaAnomalia218) {

            // Controllo se la lettura prevede rilevazioni 'actual'
            boolean lettureActual = false;
            // Flags are compared ignoring case, so "a" also counts as an actual reading.
            for (LetturaRilevazione rilv : currentReading.Rilevazioni) {

                boolean val = "A".equalsIgnoreCase(rilv.flag);
                if (val) {
                    lettureActual = true;
                    break;
                }
            }

            if (lettureActual) {

                // The method returns right after showing the dialog, and only onConfirm continues
                // the chain.
                AppUtils.buildConfirmDialog(getActivity(), R.string.signal_anomaly_218_title, R.string.signal_anomaly_218, false, false, new AppUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        boolean contain = false;
                        List<Segnalazione> segnalazioniFacoltativa = ReadingsDAO.getSegnalazioneFacoltativa();
                        if (segnalazioniFacoltativa != null && segnalazioniFacoltativa.size() > 0) {

                            for (Segnalazione segnalazioneFacoltativa : segnalazioniFacoltativa) {
                                if (currentReading != null && currentReading.segn1 != null) {
                                    if (currentReading.segn1.equals(segnalazioneFacoltativa.codice)) {

                                        contain = true;
                                    }
                                }
                            }
                        }

                        if (contain) {
                            try {
                                // A null segn2 counts as no segnalazione. One whose flag_consumo
                                // already contains "A" is kept as it is, and cartolina stays
                                // unchanged.
                                Segnalazione attuale2 = currentReading.segn2 == null ? null : ReadingsDAO.getSegnalazioniByCode(currentReading.segn2, currentReading.ente_id + "");
                                // Only this branch is wrapped in try, so a lookup failure here is
                                // printed and the chain still continues.
                                if (attuale2 == null ||
                                        !attuale2.flag_consumo.contains("A")) {
                                    Segnalazione s2 = CommonsDAO.getSignalForConsume("A", currentReading.ente_id);
                                    if (s2 != null) {
                                        currentReading.segn2 = s2.codice;
                                    }
                                    currentReading.cartolina = 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            // A blank segn1 also counts as no segnalazione, so it is filled with
                            // the "A" code when one is found.
                            Segnalazione attuale1 = currentReading.segn1 == null || currentReading.segn1.equals("") ? null : ReadingsDAO.getSegnalazioniByCode(currentReading.segn1, currentReading.ente_id + "");
                            if (attuale1 == null ||
                                    !attuale1.flag_consumo.contains("A")) {
                                Segnalazione s = CommonsDAO.getSignalForConsume("A", currentReading.ente_id);

                                if (s != null) {
                                    currentReading.segn1 = s.codice;
                                }
                                currentReading.cartolina = 1;
                            }
                        }
                        // Saved before moving on, so the new segnalazione and cartolina persist
                        // even if a later step stops the chain.
                        currentReading.save();
                        checkCensimentoPrese();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();

                return;
            }
        }

        checkCensimentoPrese();
    }

    /**
     * Looks for the first rilevazione whose flag is non-empty and not "L". When the appalto asks
     * for consumption warnings, it shows a confirm dialog and returns false. Yes goes on to the
     * digit check, and the rollover button goes straight to the census step. It returns true when
     * no dialog is needed.
     */
    private boolean checkConsumoAnomalo() {
        try {
            String flagLettura = null, lettura = null, lett_pre = null;
            boolean current = false;
            // Only the first flagged rilevazione is used for the warning text and the rollover
            // test.
            for (LetturaRilevazione rilev : currentReading.Rilevazioni) {
                if (!rilev.flag.isEmpty() && !"L".equalsIgnoreCase(rilev.flag)) {
                    // Ho un alert
                    lettura = rilev.lettura;
                    lett_pre = rilev.lettura_precedente_ente;
                    flagLettura = rilev.flag;
                    current = true;
                    break;
                }
            }

            if (current) {
                if (flagLettura != null && flagLettura.equals("A")) {
                    flagLettura = getResources().getString(R.string.anomaly_higher);
                } else if (flagLettura != null && flagLettura.equals("B")) {
                    flagLettura = getResources().getString(R.string.anomaly_lower);
                }

                if (flagLettura != null && flagLettura.equals("I")) {
                    flagLettura = getResources().getString(R.string.anomaly_lower_than_prec);
                }

                // verificare se è abilitato il controllo
                Appalto appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);
                // Warnings are off when flag_avvisa_consumo_anomalo is 0, and the method returns
                // true.
                if (appalto != null && appalto.flag_avvisa_consumo_anomalo != 0) {
                    if (currentReading.Rilevazioni == null || currentReading.Rilevazioni.size() <= 0 ||
                            currentReading.Rilevazioni.get(0) == null || StringUtils.isBlank(lettura)) {

                        return true;
                    }

                    if (appalto.mostra_letpre > 0) {
                        // With mostra_letpre above 0, the text adds the previous reading, the
                        // limits and the difference of the first rilevazione. For 1250 against
                        // 1200 the difference is "50.0", because a double is concatenated as text.
                        flagLettura = getString(R.string.reading_warning_flags, flagLettura, lettura, currentReading.matricola, currentReading.data_lettura_precedente_ente,
                                currentReading.Rilevazioni.get(0).lettura_precedente_ente,
                                currentReading.Rilevazioni.get(0).limite_minimo,
                                currentReading.Rilevazioni.get(0).limite_massimo,
                                (Doubles.tryParse(currentReading.Rilevazioni.get(0).lettura) - Doubles.tryParse(currentReading.Rilevazioni.get(0).lettura_precedente_ente)) + "");

                    } else {
                        flagLettura = getString(R.string.reading_warning_flags_without_let_pre, flagLettura, lettura, currentReading.matricola);
                    }

                    // The captured value is the flagged rilevazione's reading, which the digit
                    // check below measures.
                    final String confirmedLettura = lettura;
                    // ho l'anomalia quindi devo confermare
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.std_alert_warning_title)
                            .setMessage(flagLettura)
                            .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("GEA_LOG_DEBUG", "READING CONFIRM: ID" + currentReading.lettura_id + " YES");
                                    currentReading.flag_giro_contatore = 0;
                                    saveReadingDigits(confirmedLettura);
                                }
                            })
                            .setNegativeButton(R.string.std_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("GEA_LOG_DEBUG", "READING CONFIRM: ID" + currentReading.lettura_id + " NO");
                                }
                            });


                    Double lettDouble = null;
                    Double lettPreDouble = null;

                    // A missing or non-numeric value counts as 0 in the rollover test only.
                    lettDouble = Doubles.tryParse(lettura);
                    lettPreDouble = Doubles.tryParse(lett_pre);

                    if (lettDouble == null) {
                        lettDouble = 0.0;
                    }

                    if (lettPreDouble == null) {
                        lettPreDouble = 0.0;
                    }

                    // A reading below the previous one offers the rollover choice. For example, 12
                    // against 99990 shows the extra button.
                    if (lettDouble < lettPreDouble) {

                        builder.setNeutralButton(R.string.std_giro_contatore, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("GEA_LOG_DEBUG", "READING CONFIRM:ID" + currentReading.lettura_id + " YES, GIRO CONTATORE");

                                // Marks the rollover so that updateLockScreen computes the
                                // consumption across the meter's full range. This path skips the
                                // digit and 218 checks.
                                currentReading.flag_giro_contatore = 1;
                                currentReading.flag_lettura = "G";

                                checkCensimentoPrese();
                            }
                        });
                    }

                    builder.show();
                    return false;
                }
            }

        } catch (Exception e) {
            // After an exception is shown, execution falls through to return true, so the caller
            // goes on with the census step.
            showException(e, DialogUtils.MessageType.Alert);
        }

        return true;
    }

    /**
     * Entry of the confirmation chain for the GPS button. It refuses or asks for confirmation when
     * today is outside the reading's date range, according to flag_range_temporale, and otherwise
     * confirms the reading.
     */
    private void saveAndConfirmLettura() {
        try {
            Log.d("GEA_TOP_LOG", "saveAndConfirmLettura");
            // Controllo per appalto non abilitato all'inserimento dati
            appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

            // flag_range_temporale 2 refuses outside the range, and 1 asks first. A value above 2
            // outside the range does neither and just returns.
            if (appalto != null && appalto.flag_range_temporale > 0
                    && !AppUtils.isTodayInRange(currentReading.data_inizio, currentReading.data_fine)) {
                if (appalto.flag_range_temporale == 2) {
                    // Blocco le letture
                    DialogUtils.showMessage(getActivity(), getString(R.string.alert_range_time_stop, currentReading.data_inizio, currentReading.data_fine));
                } else if (appalto.flag_range_temporale == 1) {
                    // Chiedo conferma
                    AppUtils.buildAlertDialog(getActivity(), R.string.alert_range_time_title, R.string.alert_range_time_text, true, false)
                            .setPositiveButton(R.string.std_yes, (dialog, which) -> onRangeConfirmed(dialog, which))
                            .setNegativeButton(R.string.std_no, null).show();
                }
                return;
            }
            tryConfirmReading();
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    /**
     * Asks for manual coordinates when the GPS fix is missing or weak compared with the appalto
     * threshold, and otherwise goes on with the distance check. For example, with threshold 20, an
     * accuracy of "35" opens the dialog while "12" passes, given a fix.
     */
    private void checkGpsAccuracy() {
        // A null accuracy becomes "0", which still fails when the satellite count is below 1.
        if (currentReading.accuracy == null) {
            currentReading.accuracy = "0";
        }

        Float acc = Floats.tryParse(currentReading.accuracy);

        // A negative threshold disables the check. onGpsClick makes sure AppState.gpsHelper exists
        // before this runs.
        if (appalto.precisione_minima_gps >= 0 &&
                (!AppState.gpsHelper.hasLocation() ||
                        acc == null ||
                        acc < 0 ||
                        acc > appalto.precisione_minima_gps ||
                        (acc < 1 && currentReading.numero_satelliti < 1))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String title = "Precisione coordinate";
            builder.setTitle(title)
                    .setMessage("Le coordinate rilevate dal dispositivo non sono abbastanza precise: è quindi necessario che vengano inserite manualmente.")
                    .setPositiveButton("Apri mappa", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The map result comes back under request 40002 and stores the picked
                            // coordinates as the last manual ones.
                            Intent mapIntent = new Intent(getContext(), MapActivity.class);
                            getActivity().startActivityForResult(mapIntent, 40002);
                        }
                    });

            // Offers to reuse the last manual coordinates, which are kept across readings until a
            // good fix clears them.
            if (AppState.lastManualCoordinates != null) {
                builder.setNegativeButton("Riutilizza utlime coordinate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentReading.accuracy = "0";
                        currentReading.latitudine = String.valueOf(AppState.lastManualCoordinates.latitude);
                        currentReading.longitudine = String.valueOf(AppState.lastManualCoordinates.longitude);
                        currentReading.coordinate_manuali = 1;
                        checkDistanceAndSignature();
                    }
                });
            }
            builder.show();
        } else {
            // A good fix drops the remembered manual coordinates, so the reuse button will not
            // offer them again.
            AppState.lastManualCoordinates = null;
            checkDistanceAndSignature();
        }
    }

    /**
     * Clears the 12-hour HOUR field of dataRif, changing the caller's Calendar, and then compares.
     */
    private boolean isBeforeDate(Calendar today, Calendar dataRif) {
        dataRif.set(Calendar.HOUR, 0);
        return today.before(dataRif);
    }

    /**
     * When the previous coordinates exist, the new position must be closer than distanzaMax
     * metres. With a limit of 100, 40 passes and 250 asks the user, whose Yes resumes at
     * checkForSignature. Without previous coordinates it returns true.
     */
    private boolean checkDistanceFromPrevious(int distanzaMax) {
        try {
            Double oldLatDouble = Doubles.tryParse(currentReading.old_latitude);
            Double oldLonDouble = Doubles.tryParse(currentReading.old_longitude);
            if (oldLatDouble != null && oldLonDouble != null) {
                Double newLatDouble = Doubles.tryParse(currentReading.latitudine);
                Double newLonDouble = Doubles.tryParse(currentReading.longitudine);

                int distance = AppUtils.distanceMeters(oldLatDouble, oldLonDouble, newLatDouble, newLonDouble);
                Log.d("LALLAD", "distanza " + distance + "meters" + distanzaMax);
                // false is returned while the dialog is open, so the caller stops and the dialog
                // decides whether to continue.
                if (distance < distanzaMax) {
                    return true;
                } else {
                    AppUtils.buildAlertDialog(requireContext(), R.string.std_alert_warning_title, R.string.alert_distance_text, true, false)
                            .setNegativeButton(R.string.std_no, null)
                            .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkForSignature();
                                }
                            }).show();

                    return false;
                }

            }
        } catch (Exception e) {
            // Any failure is shown as an alert and stops the chain.
            showException(e, DialogUtils.MessageType.Alert);
            return false;
        }

        return true;
    }

    /**
     * Opens the signature screen with the front photo file name and the user code as overlay text.
     * Request 49002 returns the signature file to onActivityResult.
     */
    private void openSignature() {

        Intent signatureIntent = new Intent(getActivity(), SignatureActivity.class);
        String filename = ReadingHelper.getFrontPhotoFileName(currentReading);
        signatureIntent.putExtra("filename", filename);
        signatureIntent.putExtra("addcustomoverlay", String.valueOf(currentReading.codice_utente));
        getActivity().startActivityForResult(signatureIntent, 49002);
    }

    /**
     * The distance check applies only for a positive threshold, and a threshold below 1 lets the
     * chain through. The anomaly check follows, and the census step runs only when no anomaly
     * dialog took over.
     */
    private void checkDistanceAndSignature() {
        int threshold = appalto.distanza_da_precedente;
        boolean ctrl = (threshold < 1);

        if (threshold > 0) {
            ctrl = checkDistanceFromPrevious(threshold);
        }

        if (ctrl) {

            boolean res = checkConsumoAnomalo();
            if (res) {
                Log.d("GEA_TOP_LOG", "before checkForSignature");
                checkCensimentoPrese();
            }
        }
    }

    /**
     * Chooses one overlay form, in priority order: the locked summary for a confirmed reading, a
     * refusal outside the date range, a start-time prompt, and a blocked screen until the unlock
     * code matches. When none of these applies, the overlay is hidden.
     */
    private void updateLockScreen() {
        Log.d("LOG_READING_CONTENT", currentReading.matricola + " updateLockScreen start " + System.currentTimeMillis());
        try {
            View rootLayout = rootView.findViewById(R.id.readingMainLockScreenContainer);
            TextView title = rootLayout.findViewById(R.id.readingLockTitle);
            TextView status = rootLayout.findViewById(R.id.readingLockConsumption);
            TextView unlockStatus = rootLayout.findViewById(R.id.readingLockStatus);
            TextView unlockMessage = rootLayout.findViewById(R.id.readingLockUnlockMessage);

            ImageButton lockButton = rootLayout.findViewById(R.id.readingContentBtnLock);

            // A confirmed reading is covered by the summary, and its lock button reopens the
            // reading through onLockClick.
            if ("LET".equals(currentReading.stato)) {
                rootLayout.setVisibility(View.VISIBLE);
                // ARGB color with alpha 0xBB, which is 187 of 255, so the overlay is about 73%
                // opaque.
                rootLayout.setBackgroundColor(Color.parseColor("#BB000000"));

                title.setVisibility(View.VISIBLE);
                title.setText(R.string.text_total_consumption);

                status.setVisibility(View.VISIBLE);
                unlockStatus.setText(R.string.unlock_screen_info);
                unlockMessage.setVisibility(View.VISIBLE);
                unlockMessage.setText(R.string.unlock_screen);

                lockButton.setImageResource(R.drawable.btn_lock);
                lockButton.setOnClickListener(this::onLockClick);


                ((LinearLayout) rootLayout.findViewById(R.id.allarmiRilevatiButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An informational dialog with fixed text and a single OK button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Allarmi");

                        builder.setMessage("8 -> Flusso inverso\n32 -> Perdita");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });

                // Self-certification photos are shown on the overlay. PhotoIndex 999 is the
                // certificate photo.
                if (appalto.foto_cert_enabled == 1) {
                    ReadingConfigViewPhoto config = new ReadingConfigViewPhoto();
                    config.PhotoIndex = 999;
                    config.isLablePhoto = true;
                    config.Label = "Foto Autocertificazione";
                    PhotoReadingFragment fragment = PhotoReadingFragment.newInstance(readingIndex, config);

                    getChildFragmentManager().beginTransaction()
                            .add(R.id.fotoCertButtonLayout, fragment)
                            .commit();
                }

                // verifica consumo
                if (currentReading != null) {
                    // The status text is rewritten for each rilevazione, so the last one with a
                    // value decides the shown consumption. A missing value writes the "no reading"
                    // text, which a later valid one can replace.
                    if (currentReading.Rilevazioni != null && currentReading.Rilevazioni.size() > 0) {
                        for (LetturaRilevazione rilv : currentReading.Rilevazioni) {
                            if (rilv != null) {
                                if (rilv.lettura == null || rilv.lettura_precedente_ente == null || rilv.lettura.equals("")) {
                                    if (rilv != null) {
                                        status.setText(getActivity().getResources().getString(R.string.reading_no_reading));
                                    }
                                    continue;
                                }

                                // Unparsable values count as 0 in the consumption.
                                Double l = Doubles.tryParse(rilv.lettura);
                                Double lp = Doubles.tryParse(rilv.lettura_precedente_ente);

                                if (l == null) {
                                    l = 0.0;
                                }

                                if (lp == null) {
                                    lp = 0.0;
                                }

                                double consumo = l - lp;

                                // After a rollover the consumption is counted across the full
                                // range: 10^cifre - 1 + l - lp. With 5 digits, l 12 and lp 99990,
                                // that is 99999 + 12 - 99990 = 21. A positive cifre_nuove replaces
                                // cifre, and cifre "?" skips this.
                                if (currentReading.flag_giro_contatore > 0 && !currentReading.cifre.equals("?")) {
                                    int cifre = Integer.parseInt(
                                            currentReading.cifre_nuove != null && !currentReading.cifre_nuove.equals("") && Integer.parseInt(currentReading.cifre_nuove) > 0 ? currentReading.cifre_nuove : currentReading.cifre
                                    );

                                    consumo = (int) Math.pow(10, cifre) - 1 + l - lp;
                                }

                                // The consumption is written only when mostra_letpre is above 0.
                                // Otherwise the status keeps its current text.
                                if (appalto.mostra_letpre > 0) {
                                    // Without required decimals the value is cast to int, which
                                    // truncates: 1001.0 shows as 1001 and 12.7 as 12.
                                    if (appalto != null && appalto.flag_richiesti_decimali < 1) {
                                        // Deve essere per forza un intero
                                        // 1001.0 -> 1001

                                        status.setText((int) consumo + "");
                                    } else {
                                        status.setText(consumo + "");
                                    }
                                }

                            }
                        }

                    }
                }

            } else if (appalto != null && appalto.flag_range_temporale == 2 && !AppUtils.isTodayInRange(currentReading.data_inizio, currentReading.data_fine)) {
                // Outside the allowed date range with the hard block, the overlay explains the
                // range. Its lock button gets no listener, so it cannot be opened from here.
                rootLayout.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(Color.parseColor("#BB000000"));

                title.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                unlockMessage.setVisibility(View.GONE);
                lockButton.setImageResource(R.drawable.btn_lock);
                lockButton.setOnClickListener(null);

                String message = "";
                if (!StringUtils.isBlank(currentReading.data_inizio)) {
                    message = "Questo contatore può essere letto soltanto dal " + ReadingHelper.formatDate(currentReading.data_inizio);

                    if (!StringUtils.isBlank(currentReading.data_fine)) {
                        message += " al " + ReadingHelper.formatDate(currentReading.data_fine);
                    }
                } else {
                    message = "Questo contatore poteva essere letto soltanto fino al " + ReadingHelper.formatDate(currentReading.data_fine);
                }

                unlockStatus.setText(message);
            } else if (appalto != null && appalto.flag_ora_inizio > 0 && StringUtils.isBlank(currentReading.ora_inizio) && (currentReading.modalita_preavviso != 4 || (currentReading.modalita_preavviso == 4 && !StringUtils.isBlank(currentReading.esito_contatto)))) {
                rootLayout.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(Color.parseColor("#BB000000"));

                title.setVisibility(View.VISIBLE);
                title.setText("INIZIO");
                status.setVisibility(View.GONE);
                unlockStatus.setVisibility(View.GONE);
                unlockMessage.setVisibility(View.VISIBLE);
                unlockMessage.setText("Tocca l’orologio per iniziare l’attività.");

                lockButton.setImageResource(R.drawable.ic_timer_white_36dp);
                lockButton.setOnClickListener(this::onLockClick);
            } else if (!StringUtils.isBlank(currentReading.codice_sblocco) && !currentReading.codice_sblocco.equals(currentReading.codice_sblocco_inserito)) {
                rootLayout.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(Color.parseColor("#FF000000"));

                title.setVisibility(View.VISIBLE);
                title.setText("LETTURA BLOCCATA");

                status.setVisibility(View.GONE);
                unlockStatus.setVisibility(View.GONE);
                unlockMessage.setVisibility(View.VISIBLE);
                unlockMessage.setText("Inserisci il codice di sblocco per iniziare l’attività.");

                lockButton.setOnClickListener(this::onLockClick);
            } else {
                Log.d("LOG_READING_CONTENT", currentReading.lettura_id + "updateLockScreen ELSE  " + System.currentTimeMillis());
                // No locking condition holds, so the page is fully usable.
                rootLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Toast);
        }
        Log.d("LOG_READING_CONTENT", currentReading.lettura_id + "updateLockScreen end " + System.currentTimeMillis());
    }

    /**
     * With census mode 2 on a found, unclosed reading, it makes the user edit the punto presa and
     * then the punto erogazione. Each OK result (49004, 49005) calls back here, so a first run
     * opens the presa, the second opens the erogazione, and the third moves on to the signature
     * check.
     */
    private void openCensimentoActivities() {
        // Verifico se il censimento prese e' abilitato
        if (appalto == null
                || appalto.flag_censimento_prese != 2
                || currentReading.not_found != 0
                || currentReading.flag_closed != 0) {
            // Any other census flag, a not-found reading or a closed one goes straight to the
            // signature check.
            checkSignatureRequirement();
            return;
        }

        // Punto di erogazione collegato al codice utente
        PuntoErogazione puntoErogazione = PreseDAO.getPuntoErogazioneByCampoCollegato(currentReading);

        // punto di presa del punto di erogazione
        PuntoPresa puntoPresa = PreseDAO.getPuntoPresaById(puntoErogazione.punto_presa_id);
        // A point not yet modified must be edited first, and the chain pauses until its activity
        // returns OK.
        if (!puntoPresa.modificato) {
            Intent i = new Intent(getActivity(), PuntoPresaActivity.class);
            i.putExtra("punto_presa_id", puntoPresa.punto_presa_id);
            i.putExtra("configurazione", PreseDAO.getConfgurazioneByEnteAndFornitura(currentReading.ente_id, currentReading.fornitura).getId());
            getActivity().startActivityForResult(i, 49004);
            return;
        }

        if (!puntoErogazione.modificato) {
            Intent activityIntent = new Intent(getActivity(), PuntoErogazioneActivity.class);
            activityIntent.putExtra("punto_erogazione_id", puntoErogazione.punto_erogazione_id);
            getActivity().startActivityForResult(activityIntent, 49005);
            return;
        }

        checkSignatureRequirement();

    }

    /**
     * Runs every validation rule for confirming the reading and stops at the first failure with a
     * message. Children must be navigable, totalizers must match, segnalazioni, visit and photo
     * requirements must hold, and the law 609 timing must allow the reading. Exceptions are shown
     * and count as failure.
     */
    private boolean validateReading() {
        try {
            appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

            // With the optional-reading cartello flag in preavviso mode 4, an optional-reading
            // segn1 limits segn2: segn2 must allow use with it, and when it demands a value the
            // reading must be complete.
            if (appalto.flag_lettura_facoltativa_cartello == 1 && currentReading.modalita_preavviso == 4) {
                Segnalazione s1 = ReadingsDAO.getSegnalazioneByCode(currentReading.ente_id, AppState.Dispositivo.sede_id, currentReading.segn1);
                Segnalazione s2 = ReadingsDAO.getSegnalazioneByCode(currentReading.ente_id, AppState.Dispositivo.sede_id, currentReading.segn2);
                if (s1 != null && s1.flag_lettura_facoltativa_609 == 1) {
                    if (s2 != null) {
                        if (s2.flag_usa_con_fv == 0) {
                            String title = getResources().getString(R.string.std_alert_warning_title);
                            String message = "Non si può usare la segnalazione " + s2.descrizione + " [" + s2.codice + "] con la segnalazione lettura facoltativa.";
                            DialogUtils.showInfo(requireContext(), title, message);
                            return false;
                        } else if (s2.flag_obbligo_lettura_con_fv == 1 && !ReadingHelper.isReadingCompleted(currentReading)) {
                            String title = getResources().getString(R.string.std_alert_warning_title);
                            String message = "Non si può usare la segnalazione " + s2.descrizione + " [" + s2.codice + "] senza inserire un valore di lettura utilizzando la segnalazione lettura facoltativa.";
                            DialogUtils.showInfo(requireContext(), title, message);
                            return false;
                        }
                    }
                }
            }

            // For a meter that is closed and not to be read: when no segnalazione is set
            // the reading is refused. Otherwise, unless some segnalazione has flag_ignora_chiuso,
            // it is accepted and all later checks are skipped.
            if (isChiusoDaNonLeggere(currentReading, appalto)) {
                Log.d("LOG_READING_CONTENT", "flag_chiusi_da_non_leggere");
                // True when any of segn1..segn3 asks to ignore the closed state. In that case the
                // closed meter goes through all the later checks.
                boolean segnIgnoreC = isIgnoredClosed(currentReading.segn1, appalto.ente_id + "")
                        || isIgnoredClosed(currentReading.segn2, appalto.ente_id + "");
                segnIgnoreC = segnIgnoreC || isIgnoredClosed(currentReading.segn3, appalto.ente_id + "");

                if (currentReading.hasNoSegnalazione()) {
                    Log.d("LOG_READING_CONTENT", "flag_chiusi_da_non_leggere missing segn");
                    String err = getString(R.string.reading_error_closed_segn);
                    DialogUtils.showMessage(getActivity(), err);
                    return false;
                } else if (!segnIgnoreC) {
                    return true;
                }
            }

            List<Fragment> fragments = getChildFragmentManager().getFragments();
            // Every ReadingBaseFragment child must report itself navigable. The census child is
            // skipped for a not-found reading, and the first child that refuses stops validation.
            for (Fragment f : fragments) {
                if (f instanceof ReadingBaseFragment) {
                    if (f instanceof CensimentoFragment && currentReading.not_found > 0) {
                        // utente non trovato ignorare censimento
                        continue;
                    }

                    boolean isNavigable = ((ReadingBaseFragment) f).isNavigable();

                    if (!isNavigable) {
                        return false;
                    }
                }
            }

            // The first check item that must alert stops validation. Its message depends on
            // whether the item needs a value, followed by the item's type.
            for (ReportResponse checkItem : ReadingHelper.collectCheckRilevazioni(currentReading)) {
                if (checkItem.mReportHasToAlert) {
                    if (checkItem.mReportHasToBePopulated) {
                        DialogUtils.showMessage(getActivity(), getResources().getString(R.string.alert_report_has_to_have_reading) + checkItem.mReportType);
                    } else {
                        DialogUtils.showMessage(getActivity(), getResources().getString(R.string.alert_report_has_to_bniform) + checkItem.mReportType);
                    }

                    return false;
                }
            }

            Log.d("LOG_READING_CONTENT", "VALIDATING.... APPALTO = " + appalto.toString());

            // Totalizers must equal the sum of their time bands.
            boolean ctrlTotalizzatremmemete = verifyTotalizzatore();
            if (!ctrlTotalizzatremmemete) {
                return false;
            }

            // Controllo per appalto con obbligo segnalazione su consumo nullo / anomalo
            if (appalto != null) {
                // Controllo se e' attivato l'obbligo di inserimento di segnalazioni nel caso di letture con consumo anomalo / nullo
                if (
                        (appalto.flag_segn_su_lettura == 1 && ReadingHelper.hasRilevazioneValue(currentReading)
                                ||
                                appalto.flag_segn_su_non_lettura == 1 && !ReadingHelper.hasRilevazioneValue(currentReading))
                                && currentReading.hasNoSegnalazione()) {
                    // A segnalazione is required when a value was read and flag_segn_su_lettura is
                    // 1, or when none was read and flag_segn_su_non_lettura is 1. The message text
                    // is chosen by flag_segn_su_lettura alone.
                    String err = getString(appalto.flag_segn_su_lettura == 1 ? R.string.reading_error_anomaly_null_segn : R.string.reading_error_no_segn);
                    DialogUtils.showMessage(getActivity(), err);
                    return false;
                }
                Log.d("LOG_READING_CONTENT", "CHECK SEGNALAZIONE SUPERATA ");

                //CHECK OBBLIGO PRIMO PASS PER CARTOLINA
                if (appalto.obbligo_primo_passaggio != null && !appalto.obbligo_primo_passaggio.isEmpty()) {
                    String[] elements = appalto.obbligo_primo_passaggio.split(Pattern.quote("*"));
                    if (elements.length == 4) {
                        Integer parsedRuolo = Ints.tryParse(elements[0]);
                        Integer parsedPhObb = Ints.tryParse(elements[1]);
                        Integer parsedTimeObb = Ints.tryParse(elements[2]);
                        Integer parsedPasso = Ints.tryParse(elements[3]);
                        int ruolo_passaggio = parsedRuolo != null ? parsedRuolo : 0;
                        int ph_obb = parsedPhObb != null ? parsedPhObb : 0;
                        int time_obb = parsedTimeObb != null ? parsedTimeObb : 0;
                        int passo = parsedPasso != null ? parsedPasso : 0;


                        // Role 1 needs a first visit, at least time_obb minutes between it and the
                        // first rilevazione's reading time, and at least two photos when ph_obb is
                        // 1.
                        if (ruolo_passaggio == 1) {

                            if ((currentReading.data_primo_passaggio == null || currentReading.data_primo_passaggio.isEmpty()) && (currentReading.cartolina > 0)) {
                                String err = getString(R.string.reading_error_no_first_visit);
                                DialogUtils.showMessage(getActivity(), err);
                                return false;
                            }

                            if (currentReading.data_primo_passaggio != null && !currentReading.data_primo_passaggio.isEmpty() && currentReading.cartolina > 0) {

                                long diff = AppUtils.minutesBetweenTimes(currentReading.ora_primo_passaggio, currentReading.Rilevazioni.get(0).ora_lettura) +
                                        AppUtils.minutesBetweenDashDates(currentReading.data_primo_passaggio, currentReading.data_lettura);

                                if (diff < time_obb) {
                                    String err = getString(R.string.reading_error_delta_time_visit, time_obb + "");
                                    DialogUtils.showMessage(getActivity(), err);
                                    return false;
                                } else if ((currentReading.Fotos.size() < 2) && (ph_obb == 1)) {
                                    // The format arguments are ph_obb + 1 and ph_obb, which is 2
                                    // and 1 for the only value that reaches here.
                                    String err = getString(R.string.reading_error_no_photo_visit, ph_obb + 1, ph_obb);
                                    DialogUtils.showMessage(getActivity(), err);
                                    return false;
                                }

                            }


                        } else if (ruolo_passaggio == 2) {

                            // Role 2 needs a second visit, at least passo minutes before the
                            // reading, and three photos for ph_obb 3 or two for ph_obb 2.
                            if ((currentReading.data_secondo_passaggio == null || currentReading.data_secondo_passaggio.isEmpty()) && (currentReading.cartolina > 0)) {
                                String err = getString(R.string.reading_error_no_second_visit);
                                DialogUtils.showMessage(getActivity(), err);
                                return false;
                            }

                            if (currentReading.data_secondo_passaggio != null && !currentReading.data_secondo_passaggio.isEmpty() && (currentReading.cartolina > 0)) {

                                long diff = AppUtils.minutesBetweenTimes(currentReading.ora_secondo_passaggio, currentReading.Rilevazioni.get(0).ora_lettura) +
                                        AppUtils.minutesBetweenDashDates(currentReading.data_secondo_passaggio, currentReading.data_lettura);

                                if (diff < passo) {
                                    String err = getString(R.string.reading_error_delta_time_visit, passo + "");
                                    DialogUtils.showMessage(getActivity(), err);
                                    return false;
                                } else if ((currentReading.Fotos.size() < 3) && (ph_obb == 3)) {
                                    String err = getString(R.string.reading_error_no_photo_visit, "" + ph_obb, "2");
                                    DialogUtils.showMessage(getActivity(), err);
                                    return false;
                                } else if ((currentReading.Fotos.size() < 2) && (ph_obb == 2)) {
                                    String err = getString(R.string.reading_error_no_photo_visit, "" + ph_obb, "1");
                                    DialogUtils.showMessage(getActivity(), err);
                                    return false;
                                }

                            }


                        }

                    }

                }
                Log.d("LOG_READING_CONTENT", "CHECK OBBLIGO PRIMO PASS PER CARTOLINA SUPERATA");
                // Controllo numero di letture anomale da ripetere
                if (appalto.num_retry_lettura_anomala > -1) {
                    // A limit of 0 or more forces a re-read for anomalous readings (flag N, I, B
                    // or A). With a limit of 2, the first two attempts blank the values and ask
                    // again, and the third is accepted.
                    boolean hasError = false;

                    for (LetturaRilevazione l : currentReading.Rilevazioni) {
                        if ("N".equalsIgnoreCase(l.flag) ||
                                "I".equalsIgnoreCase(l.flag) ||
                                "B".equalsIgnoreCase(l.flag) ||
                                "A".equalsIgnoreCase(l.flag)) {
                            hasError = true;
                            break;
                        }
                    }

                    if (hasError) {

                        if (currentReading.retry_lettura_anomala < appalto.num_retry_lettura_anomala) {

                            String err = getString(R.string.reading_error_anomaly_retry);
                            DialogUtils.showMessage(getActivity(), err);

                            // Rigenero valori letture
                            for (LetturaRilevazione rilevazione : currentReading.Rilevazioni) {
                                // Blanks and saves each value, increments the retry count, saves,
                                // and reloads the children through onReadingSelected so they show
                                // the cleared fields.
                                rilevazione.lettura = "";
                                rilevazione.save();
                            }
                            currentReading.retry_lettura_anomala++;
                            currentReading.save();
                            onReadingSelected();

                            return false;
                        }
                    }
                }

                // With obbligo_segn_su_consumo_alto 0, only flag "I" needs a segnalazione. With 1,
                // any flag other than "L", including an empty one, needs it.
                if (appalto.obbligo_segn_su_consumo_anomalo == 1) {

                    boolean hasError = false;

                    for (LetturaRilevazione l : currentReading.Rilevazioni) {
                        if (!"L".equalsIgnoreCase(l.flag) &&
                                ((appalto.obbligo_segn_su_consumo_alto == 0 && "I".equalsIgnoreCase(l.flag)) ||
                                        appalto.obbligo_segn_su_consumo_alto == 1)) {
                            hasError = true;
                            break;
                        }
                    }
                    if (hasError) {
                        // Se la lettura prevede errori controllo un evenuale segnalazione
                        if (currentReading.hasNoSegnalazione()) {
                            String err = getString(R.string.reading_error_anomaly_segn);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }
                    }
                }

                // Null consumption (flag "N") on any rilevazione needs a segnalazione.
                if (appalto.obbligo_segn_su_consumo_nullo == 1) {

                    boolean hasError = false;
                    for (LetturaRilevazione l : currentReading.Rilevazioni) {
                        if ("N".equalsIgnoreCase(l.flag)) {
                            hasError = true;
                            break;
                        }
                    }
                    if (hasError) {
                        // Se la lettura prevede errori controllo un evenuale segnalazione
                        if (currentReading.hasNoSegnalazione()) {
                            String err = getString(R.string.reading_error_anomaly_null_segn);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }
                    }
                }

                Log.d("LOG_READING_CONTENT", "CHECK SEGNALAZIONE CONS ANOMALO SUPERATA");


                // Controllo numero foto minimo obbligatorio
                if (appalto.obbligo_due_foto > 0) {
                    // obbligo_due_foto is a minimum photo count, checked against the photos
                    // counted by ReadingHelper.
                    Log.d("LOG_READING_CONTENT", "Obbligo numero foto " + appalto.obbligo_due_foto);
                    if (appalto.obbligo_due_foto > ReadingHelper.countPhotos(getActivity(), currentReading)) {
                        String err = getString(R.string.reading_error_no_photo);
                        DialogUtils.showMessage(getActivity(), err);
                        return false;
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK SEGNALAZIONE NUMERO FOTO APPALTO SUPERATA");
                // controllo obbligo foto su cambio accessibilità
                if (appalto.obbligo_foto_cambio_acc > 0) {
                    Log.d("LOG_READING_CONTENT", "Obbligo numero foto " + appalto.obbligo_foto_cambio_acc);

                    // A changed accessibility code, meaning acc_nuova is set and differs from acc,
                    // needs at least obbligo_foto_cambio_acc photos.
                    String acc_nuova = currentReading.acc_nuova;

                    if (acc_nuova != null && !currentReading.acc.equals(acc_nuova)) {
                        if (appalto.obbligo_foto_cambio_acc > ReadingHelper.countPhotos(getActivity(), currentReading)) {
                            String err = getString(R.string.reading_error_no_photo_cambio_acc);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }
                    }
                }

                Log.d("LOG_READING_CONTENT", "CHECK OBBLIGO FOTO CAMBIO ACCESSIBILITÀ SUPERATA");
                // Controllo obbligo fotografico sui contatori non letti ed accessibili
                if (appalto.obbligo_foto_su_AccNoLett == 1) {
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su Accessibili non letti ");
                    // A meter that is accessible, by acc or acc_nuova, and not read
                    // (lettura_eseguita "N" or "0") must have the required photos.
                    boolean applicaControllo = false;


                    if (("A".equalsIgnoreCase(currentReading.acc) && ("N".equals(currentReading.lettura_eseguita) || "0".equals(currentReading.lettura_eseguita))) ||
                            ("A".equalsIgnoreCase(currentReading.acc_nuova) && ("N".equals(currentReading.lettura_eseguita) || "0".equals(currentReading.lettura_eseguita)))) {
                        // Accessibile e non letto
                        applicaControllo = true;
                    } else {
                        applicaControllo = false;
                    }


                    if (applicaControllo) {
                        boolean hasErrorC = !ReadingHelper.hasRequiredPhotos(getActivity(), currentReading, appalto);
                        if (hasErrorC) {
                            String err = getString(R.string.reading_error_no_photo);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }
                    }
                }

                Log.d("LOG_READING_CONTENT", "CHECK OBBL FOTO SU ACC NON LET SUPERATA ");
                // Controllo obbligo fotografico con flag_lettura_eseguita, flag_lettura e appalto
                if ("E".equals(currentReading.lettura_eseguita)) {
                    // For an executed reading ("E"), each flag letter with its obbligo_foto_su
                    // flag set requires photos. A known counter then needs more photos than
                    // counter.foto, so with counter.foto 2 at least three are needed.
                    boolean ctrlLetturaEsegiuta = false;

                    ctrlLetturaEsegiuta = ((appalto.obbligo_foto_su_A == 1) && "A".equals(currentReading.flag_lettura) ||
                            (appalto.obbligo_foto_su_B == 1) && "B".equals(currentReading.flag_lettura) ||
                            (appalto.obbligo_foto_su_N == 1) && "N".equals(currentReading.flag_lettura) ||
                            (appalto.obbligo_foto_su_I == 1) && "I".equals(currentReading.flag_lettura) ||
                            (appalto.obbligo_foto_su_L == 1) && "L".equals(currentReading.flag_lettura));

                    if (ctrlLetturaEsegiuta) {
                        Log.d("LOG_READING_CONTENT", "Obbligo foto su flag cconsumi ");
                        if (!ReadingHelper.hasRequiredPhotos(getActivity(), currentReading, appalto)) {
                            String err = getString(R.string.reading_error_no_photo);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }

                        if (currentReading.portata != null && !currentReading.portata.isEmpty()) {
                            Log.d("LOG_READING_CONTENT", "Obbligo foto su flag DIAGN CON PORTATA= " + currentReading.portata);
                            Contatore counter = ReadingsDAO.getCounterMachineByCode(currentReading.portata);
                            if (counter != null) {
                                boolean hasError = false;
                                int foto_attuali = ReadingHelper.countPhotos(getActivity(), currentReading);

                                hasError = !(counter.foto < foto_attuali);
                                if (hasError) {
                                    String err = getString(R.string.reading_error_no_photo);
                                    DialogUtils.showMessage(getActivity(), err);
                                    return false;
                                }
                            }
                        }
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK LETTURA ESEGUITA SUPERATA ");
                // Repeats the minimum count for any reading that reached this point.
                if (appalto != null && appalto.obbligo_due_foto > 0) {
                    if (ReadingHelper.countPhotos(getActivity(), currentReading) < appalto.obbligo_due_foto) {
                        String err = getString(R.string.reading_error_no_photo);
                        DialogUtils.showMessage(getActivity(), err);
                        return false;
                    }
                }

                // For any reading with a known counter, the photo count must be at least
                // counter.foto.
                if (currentReading.portata != null && !currentReading.portata.isEmpty()) {
                    Contatore counter = ReadingsDAO.getCounterMachineByCode(currentReading.portata);
                    if (counter != null) {
                        int foto_attuali = ReadingHelper.countPhotos(getActivity(), currentReading);
                        if (foto_attuali < counter.foto) {
                            String err = getString(R.string.reading_error_no_photo);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }
                    }
                }

                // A cartolina reading needs the required photos when obbligo_foto_su_C is 1.
                if (appalto.obbligo_foto_su_C == 1 && currentReading.cartolina == 1) {
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su cartoline ");
                    if (!ReadingHelper.hasRequiredPhotos(getActivity(), currentReading, appalto)) {
                        String err = getString(R.string.reading_error_no_photo);
                        DialogUtils.showMessage(getActivity(), err);
                        return false;
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK OBBL FOTO CARTOLINA SUPERATA ");

                // Controllo obbligo fotografico sui contatori non letti
                if (appalto.obbligo_foto_su_N == 1 &&
                        "N".equals(currentReading.lettura_eseguita) &&
                        currentReading.cartolina == 0) {
                    // A meter not read and without a cartolina needs the required photos when
                    // obbligo_foto_su_N is 1.
                    Log.d("LOG_READING_CONTENT", "Obbligo foto su non acc non letti senza cartolina");
                    if (!ReadingHelper.hasRequiredPhotos(getActivity(), currentReading, appalto)) {
                        String err = getString(R.string.reading_error_no_photo);
                        DialogUtils.showMessage(getActivity(), err);
                        return false;
                    }
                }
                Log.d("LOG_READING_CONTENT", "CHECK  NON ACC NON LETTI SENZA CARTOLIN SUPERATA ");

                // Verifica tipo rilevazione foto
                int tipologieFoto = 0;
                // Each rilevazione of type Cr or Ct raises the count, and the photos must exceed
                // it. With two Ct rilevazioni, at least three photos are needed.
                for (LetturaRilevazione rilevazione : currentReading.Rilevazioni) {
                    TipoRilevazione tipoRilevazione = SpinnerDataSource.getTipoRilevazione(rilevazione.tipo_rilevazione);
                    if (tipoRilevazione != null && !StringUtils.isBlank(tipoRilevazione.tipo_rilevazione)) {
                        if (tipoRilevazione.tipo_rilevazione.equalsIgnoreCase("Cr") || tipoRilevazione.tipo_rilevazione.equalsIgnoreCase("Ct")) {
                            tipologieFoto++;
                        }
                    }
                }

                if (tipologieFoto > 0) {
                    int foto_attuali = ReadingHelper.countPhotos(getActivity(), currentReading);
                    if (foto_attuali <= tipologieFoto) {
                        String err = getString(R.string.reading_error_no_photo);
                        DialogUtils.showMessage(getActivity(), err);
                        return false;
                    }
                }

                // Controllo segnalazione foto
                if (currentReading.segn1 != null) {
                    // Each non-null segnalazione slot must be backed by at least its flag_foto
                    // photos.
                    boolean inv = checkSegnalazioneFoto(currentReading.segn1, appalto.ente_id + "");
                    if (!inv) {
                        return false;
                    }
                }

                if (currentReading.segn2 != null) {
                    boolean inv = checkSegnalazioneFoto(currentReading.segn2, appalto.ente_id + "");
                    if (!inv) {
                        return false;
                    }
                }

                if (currentReading.segn3 != null) {
                    boolean inv = checkSegnalazioneFoto(currentReading.segn3, appalto.ente_id + "");
                    if (!inv) {
                        return false;
                    }
                }

                // Without manual coordinates, segn1 must name a not-found segnalazione. An unknown
                // or missing segn1 segnalazione lets the reading through.
                if (appalto.obbligo_coordinate_manuali > 0) {
                    if (StringUtils.isBlank(currentReading.manual_latitude) || StringUtils.isBlank(currentReading.manual_longitude)) {

                        String code = currentReading.segn1;
                        Segnalazione s = ReadingsDAO.getSegnalazioneByCode(currentReading.ente_id, AppState.Dispositivo.sede_id, code);
                        if (s != null && s.flag_non_trovato == 0) {
                            // Se la segnalazione non e' di tipo non trovato segnalo l'errore
                            String err = getString(R.string.reading_error_no_manual_coordinates);
                            DialogUtils.showMessage(getActivity(), err);
                            return false;
                        }
                    }
                }
            }
            // Built even when law 609 is off, though only the 609 rules below use it.
            List<Segnalazione> segnalazioniValide = getSegnalazioniFiltered();

            // Preavviso modes other than 4 follow checkPreavviso. In mode 4, the reading is
            // accepted from the data_fine day. Before it, segn1 must be in the optional-reading
            // list when that list is not empty.
            if (appalto.legge_609 == 1) {
                if (currentReading.modalita_preavviso != 4) {
                    return checkPreavviso(segnalazioniValide);
                } else {
                    Calendar now = Calendar.getInstance();
                    Calendar modalita_4 = buildPreavvisoCalendar(currentReading.data_fine, currentReading.esito_contatto);

                    modalita_4.set(Calendar.HOUR, 0);
                    modalita_4.set(Calendar.MINUTE, 0);
                    modalita_4.set(Calendar.SECOND, 0);
                    modalita_4.set(Calendar.MILLISECOND, 0);

                    if (!now.before(modalita_4)) {
                        return true;
                    }
                    // Modalita 4, controllo se ho la segnalazione valida
                    boolean ctrl = false;
                    if (segnalazioniValide != null && segnalazioniValide.size() > 0) {
                        for (Segnalazione s : segnalazioniValide) {
                            if (s.codice.equals(currentReading.segn1)) {
                                ctrl = true;
                            }
                        }

                        if (!ctrl) {
                            return false;
                        }
                    }

                    return true;
                }
            }

            return true;
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
            return false;
        }
    }

    /**
     * Decides the signature step from the highest flag_firma. 0 skips the signature, 1 opens the
     * signature screen, and 2 shows the summary first, whose OK (49006) opens the signature. Any
     * other value ends the chain.
     */
    private void checkSignatureRequirement() {

        // Controllo la presenza di segnalazione con flag_firma abilitato
        int flagFirma = maxFlagFirma();

        switch (flagFirma) {
            case 0:
                checkClosedConsuming();
                break;
            case 1:
                Log.d("GEA_TOP_LOG", "Signature required");
                openSignature();
                break;
            case 2:
                Log.d("GEA_TOP_LOG", "Signature required with summary");
                Intent i = new Intent(getActivity(), ReadingSummaryActivity.class);
                getActivity().startActivityForResult(i, 49006);
                break;
        }
    }

    /**
     * Reports that a segnalazione needs more photos, giving its code and the required number.
     */
    private void showFotoSegnError(String s, String num) {
        String err = getString(R.string.reading_error_num_foto_segn, s, num);
        DialogUtils.showMessage(getActivity(), err);
    }

    /**
     * Passes when the code names no segnalazione. Otherwise the photo count must reach its
     * flag_foto. For example, flag_foto 2 with one photo shows the error with "2".
     */
    private boolean checkSegnalazioneFoto(String cod_segn, String ente_id) {
        Segnalazione seg = ReadingsDAO.getSegnalazioniByCode(cod_segn, ente_id);

        if (seg == null) {
            return true;
        }

        // controllare i flags
        int nfoto = seg.flag_foto;

        int nfoto_attuali = ReadingHelper.countPhotos(getActivity(), currentReading);

        if (nfoto_attuali < nfoto) {
            showFotoSegnError(cod_segn, nfoto + "");
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A detached fragment reports no changes. Otherwise it returns true as soon as one
     * ReadingBaseFragment child reports unsaved changes.
     */
    @Override
    public boolean hasUnsavedChanges() {

        if (getActivity() == null || !isAdded()) {
            if (getActivity() != null) {
                Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
            } else {
                if (AppState.mainActivity != null) {
                    Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
                }
            }
            return false;
        }

        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof ReadingBaseFragment) {
                    boolean val = ((ReadingBaseFragment) fragment).hasUnsavedChanges();
                    if (val) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Forwards selection to the children so they reload from currentReading. validateReading also
     * calls it after blanking values for a retry.
     */
    @Override
    public void onReadingSelected() {
        if (!isAdded()) {
            if (AppState.mainActivity != null) {
                Log.d("LOG_READING_CONTENT", "loadFragment IS ADDED FALSE ");
            }
            return;
        }
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof ReadingBaseFragment) {
                ((ReadingBaseFragment) f).onReadingSelected();
            }
        }
    }

    /**
     * Resumes the confirmation chain by request code. Only RESULT_OK (-1) continues, and any other
     * result leaves the chain stopped. Codes this fragment does not handle are passed on to every
     * child.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d("LOG_READING_CONTENT", "LALLA onActivityResult");

        switch (requestCode) {
            case 40002:
                if (resultCode == -1) {

                    // Missing extras become 0.0. The picked point is remembered for reuse, marked
                    // manual with accuracy "0", saved, and then the distance check runs.
                    double lati = intent.getDoubleExtra("target_lat", 0.);
                    double longi = intent.getDoubleExtra("target_long", 0.);
                    LatLng newLocation = new LatLng(lati, longi);

                    AppState.lastManualCoordinates = newLocation;
                    currentReading.accuracy = "0";
                    currentReading.coordinate_manuali = 1;
                    currentReading.latitudine = String.valueOf(newLocation.latitude);
                    currentReading.longitudine = String.valueOf(AppState.lastManualCoordinates.longitude);
                    currentReading.save();

                    checkDistanceAndSignature();
                }
                break;
            case 49001:
                if (resultCode == -1) {
                    proceedAfterMatricola();
                }
                break;
            case 49002:
                if (resultCode == -1) {
                    String filePath = intent.getStringExtra("filePath");
                    // The signature is accepted only if the file exists and AppUtils.getPhotoSize
                    // reports more than 5 * 1024 = 5120. Smaller files ask the user to sign again.
                    if (AppUtils.photoExists(requireContext(), filePath) && AppUtils.getPhotoSize(requireContext(), filePath) > 5 * 1024) {
                        // One LetturaFirma row is saved per accepted signature. onLockClick
                        // deletes the row and its file when the reading is reopened.
                        LetturaFirma firma = new LetturaFirma();
                        firma.lettura_id = currentReading.lettura_id;
                        firma.nome_file = intent.getStringExtra("fileName");
                        firma.percorso_file = intent.getStringExtra("filePath");
                        firma.save();

                        Log.d("GEA_LOG_DEBUG", "signature saved, path " + firma.percorso_file + " and name= " + firma.nome_file);
                        checkClosedConsuming();
                    } else {
                        DialogUtils.showInfo(requireContext(),
                                getResources().getString(R.string.alert_signature_redo_title),
                                getResources().getString(R.string.alert_signature_redo_text));
                    }
                }
                break;
            // Both census editors come back here, and openCensimentoActivities decides whether
            // another editor is needed.
            case 49004:
            case 49005:
                if (resultCode == -1) {
                    openCensimentoActivities();
                }
                break;
            case 49006:
                if (resultCode == -1) {
                    openSignature();
                }
                break;
            // Photo and other child requests arrive here, so every child sees every request code
            // not handled above.
            default:
                // Dispatch to fragments if they are there
                if (getChildFragmentManager() != null) {
                    List<Fragment> fragments = getChildFragmentManager().getFragments();


                    if (fragments != null) {
                        for (Fragment fragment : fragments) {
                            if (fragment != null) {
                                fragment.onActivityResult(requestCode, resultCode, intent);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Listens on the activity's LocalBroadcastManager for reading updates. onDestroy removes
        // the same receiver.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(updateReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));
    }

    /**
     * Handles the overlay button. It stamps a missing start time, asks for the unlock code, or
     * reopens a confirmed reading, in that order. Reopening is refused for executed readings when
     * flag_blocco_lette is set.
     */
    public void onLockClick(View view) {

        // telelettura is reset in memory on every tap, whichever branch follows.
        currentReading.telelettura = 0;
        try {
            appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

            // The first tap on a reading that needs a start time only stamps ora_inizio as
            // HH:mm:ss and refreshes the overlay.
            if (appalto.flag_ora_inizio > 0 && StringUtils.isBlank(currentReading.ora_inizio)) {
                java.text.DateFormat df = new SimpleDateFormat("HH:mm:ss");
                currentReading.ora_inizio = df.format(new Date());
                updateLockScreen();
                return;
            }

            // A code mismatch opens an entry prefilled with the last typed code, and
            // verifyUnlockCode checks it.
            if (!StringUtils.isBlank(currentReading.codice_sblocco) && !currentReading.codice_sblocco.equals(currentReading.codice_sblocco_inserito)) {
                EditText editText = new EditText(getContext());
                editText.setText(currentReading.codice_sblocco_inserito);
                new AlertDialog.Builder(getContext())
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage("Inserisci il codice di sblocco per continuare.")
                        .setView(editText, AppUtils.dpToPx(30), 0, AppUtils.dpToPx(30), 0)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> verifyUnlockCode(editText, dialog, which)).show();
                return;
            }

            if (appalto.flag_blocco_lette > 0) {
                if (currentReading.lettura_eseguita != null && currentReading.lettura_eseguita.equals("E")) {
                    String err = getString(R.string.reading_error_reading_blocked);
                    DialogUtils.showMessage(getActivity(), err);
                    return;
                }
            }

            // Reopening sets state "CAR", lets each child react through onReadingSaved, deletes
            // the stored signature, and returns the new serial to the warehouse.
            setStato("CAR");
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof ReadingBaseFragment) {
                    ((ReadingBaseFragment) f).onReadingSaved();
                }
            }
            // Cancellare la firma associata
            LetturaFirma firma = new Select()
                    .from(LetturaFirma.class)
                    .where("lettura_id = ?", currentReading.lettura_id)
                    .executeSingle();
            // The file is deleted first and the row second. The row is removed even if the file
            // was already gone.
            if (firma != null) {
                // Cancello il file della firma e la firma
                File f = new File(firma.percorso_file);
                f.delete();
                firma.delete();
            }

            if (appalto.flag_magazzino > 0) {
                String matricola_nuova = null;

                // The new serial comes from the "matricola_nuova" activity, or from the reading
                // field when no such activity exists.
                for (ActivityEntity ent : currentReading.mActivities) {
                    if (ent.act_name.equals("matricola_nuova")) {
                        matricola_nuova = ent.act_value;
                        break;
                    }
                }

                if (matricola_nuova == null) {
                    matricola_nuova = currentReading.matricola_nuova;
                }

                Magazzino magazzino = new Select()
                        .from(Magazzino.class)
                        .where("articolo = ?", "contatore")
                        .and("matricola = ?", matricola_nuova)
                        .executeSingle();

                // Undoes processNewMatricola: the article loses its stato and data_out, so it can
                // be used again.
                if (magazzino != null) {
                    magazzino.data_out = null;
                    magazzino.stato = "";
                    magazzino.save();
                    ActivityUtils.logWarehouse(magazzino);
                }

            }

            updateLockScreen();


        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }


    /**
     * Creates the GPS helper when it is missing, because checkGpsAccuracy calls it later in the
     * chain, and then starts confirmation.
     */
    public void onGpsClick(View view) {
        try {
            if (AppState.gpsHelper == null) {
                Log.d("LOG_READING_CONTENT", "GPS HELPER IS NULL");
                AppState.gpsHelper = new BluetoothSession(getContext(), null);
            }

            saveAndConfirmLettura();
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        try {
            // Resolves this page's configuration into the shared static. A null result shows a
            // toast, and createContentFragments then adds no configured views. On an IO or XML
            // error the static keeps its previous value.
            ReadingSessionState.currentConfiguration = ConfigurationResolver.resolveConfiguration(ReadingSessionState.readings, readingIndex);
            if (ReadingSessionState.currentConfiguration == null) {
                Toast.makeText(getActivity(), R.string.wrn_missing_config_xml, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            showException(e, DialogUtils.MessageType.Alert);
        } catch (XmlPullParserException e) {
            showException(e, DialogUtils.MessageType.Alert);
        }


        // Inflate the fragment_reading_content layout
        final View rootView = inflater.inflate(R.layout.fragment_reading_content, container, false);

        // Stored before the calls below, because updateLockScreen looks up the overlay through
        // this field.
        this.rootView = rootView;

        if (currentReading != null) {
            Log.d("LOG_READING_CONTENT", "Reading to be executed = " + currentReading.toString());
        } else {
            Log.d("LOG_READING_CONTENT", "Reading to be executed = NULL");
        }
        // Order matters: children first, then the top fragment, then bindViews, which loads the
        // appalto and the visit label, and only then updateLockScreen, which reads that appalto.
        createContentFragments();
        showTopFragment();

        bindViews(rootView);

        updateLockScreen();

        appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

        // When the terminal does not compute consumption, it warns about rilevazioni whose minimum
        // and maximum limits are both empty or zero. Min "" with max "0" warns, while min "5" does
        // not.
        if (appalto != null && appalto.calcolo_consumo_terminale == 0) {
            // show warn minmax empty
            if (currentReading.Rilevazioni != null && currentReading.Rilevazioni.size() > 0) {
                for (LetturaRilevazione lr : currentReading.Rilevazioni) {
                    if (lr != null) {
                        // A null or non-zero limit skips the rilevazione. Only an empty string or
                        // a value parsing to 0 counts as missing.
                        if (lr.limite_minimo == null || !lr.limite_minimo.isEmpty()) {
                            if (lr.limite_minimo == null || StringUtils.parseDecimal(lr.limite_minimo) != 0) {
                                continue;
                            }
                        }
                        if (lr.limite_massimo == null || !lr.limite_massimo.isEmpty()) {
                            if (lr.limite_massimo == null || StringUtils.parseDecimal(lr.limite_massimo) != 0) {
                                continue;
                            }
                        }
                        // Shown only for the page of the session's current reading, so
                        // neighbouring pages built in advance stay silent.
                        if (ReadingSessionState.getCurrentReading() != null && currentReading.lettura_id == ReadingSessionState.getCurrentReading().lettura_id) {
                            String message = getString(R.string.reading_warning_missing_limits);
                            DialogUtils.showMessage(getActivity(), message);
                        }
                    }
                }
            }
        }


        // Hides the DialogUtils progress dialog once the page is built.
        DialogUtils.hideProgressDialog();
        return rootView;
    }

    /**
     * Children write their edits into currentReading through onReadingCleared before the DAO save.
     * Returns false when the fragment is detached or the save fails.
     */
    public boolean saveReadingToDb() {
        try {
            // A detached fragment cannot reach its children, so it reports failure without saving.
            if (getActivity() == null || !isAdded()) {
                if (getActivity() != null) {
                    Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
                } else {
                    if (AppState.mainActivity != null) {
                        Log.d("LOG_DB_QUERY", " SALVATAGGIO LETTURA FALLITA, getActivity NULL");
                    }
                }
                return false;
            }

            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof ReadingBaseFragment) {
                    ((ReadingBaseFragment) f).onReadingCleared();
                }
            }

            // Written through the DAO after all children have pushed their values into
            // currentReading.
            ReadingsDAO.saveLettura(currentReading);
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so no update reaches a destroyed page.
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(updateReceiver);
    }

    /**
     * Shows the reading's alert text once for each fragment instance, and only while the reading
     * is in state "ASS" or "CAR".
     */
    protected void showAlertOnce() {
        if (!alertShown && currentReading != null && !StringUtils.isBlank(currentReading.alert) &&
                ("ASS".equals(currentReading.stato) || "CAR".equals(currentReading.stato))) {
            alertShown = true;
            DialogUtils.showMessage(getActivity(), currentReading.alert);
        }
    }

}
