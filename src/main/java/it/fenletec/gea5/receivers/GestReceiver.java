/*
 * Handles the AMR_MESSAGE broadcast with Status OK. It reads a meter serial (Matricola), readings
 * and two tariffs from the intent extras, then finds the matching Lettura through ReadingsDAO and
 * fills each of its LetturaRilevazione from those values. Readings that are not found, are already
 * LET or SPE, or have guasto_metrologico set are skipped. Otherwise the reading is stamped with
 * the intent's date and time, marked LET, flagged as telelettura, closed through ReadingHelper,
 * saved and logged. The UI is then told through a local BROADCAST_LETTURA_UPDATED broadcast
 * carrying its lettura_id. A missing or unparsable Data or Ora extra aborts the update with a
 * ParseException that is only logged.
 */
package it.fenletec.gea5.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.application.GeaApplication;
import app.core.AppState;
import app.core.BluetoothSession;
import app.core.ActivityUtils;
import app.core.StringUtils;
import app.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GestReceiver extends BroadcastReceiver {
    private static final String TAG = GestReceiver.class.toString();
    /**
     * Extras arrive as yyyyMMdd and HHmmss and are stored as dd-MM-yyyy and HH:mm:ss, e.g. Ora
     * 083005 is saved as 08:30:05.
     */
    private static final SimpleDateFormat PARSE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat PARSE_HOUR_FORMAT = new SimpleDateFormat("HHmmss");
    private static final SimpleDateFormat SAVE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat SAVE_HOUR_FORMAT = new SimpleDateFormat("HH:mm:ss");

    public GestReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("it.gestsrl.amrgest.AMR_MESSAGE".equals(intent.getAction())) {
            if ("OK".equals(intent.getStringExtra("Status"))) {
                String s = intent.getStringExtra("Matricola");
                GeaApplication.log.info("LOG_RECEIVER GESTRECEIVER MATRICOLA:{}",s);

                /*
                 * RICEZIONE DEI DATI
                 */
                int 	letturaPosizione 	= -1;
                // -1 is kept when an extra is absent, because the getXxxExtra calls return the
                // given default; that -1 then flows into the stored values instead of stopping the
                // update.
                long 	letturaLitri 		= -1;
                int 	letturaCalore 		= -1;
                try {
                    letturaPosizione 	= intent.getIntExtra("Lettura",-1);
                    letturaLitri 			= intent.getLongExtra("LetturaLitri", -1);
                    letturaCalore 		= intent.getIntExtra("LetturaCalore", -1);
                } catch (Exception e) {
                    GeaApplication.log.info(TAG+" "+String.format(" ERRORE Ricevuta telelettura, ECCEZIONE nella lettura dei dati: %s", s));
                }

                int tariffa1 = -1;
                int tariffa2 = -1;
                try {
                    tariffa1 = intent.getIntExtra("tariffa1",-1);
                    tariffa2 = intent.getIntExtra("tariffa2",-1);
                } catch (Exception e) {
                    GeaApplication.log.info(TAG+" "+String.format("ERRORE Ricevuta telelettura, ECCEZIONE nella lettura delle TARIFFE , matricola: %s", s));

                }
                GeaApplication.log.info(TAG+" "+String.format("Ricevuta telelettura con stato OK. Matricola: %s - Lettura: %d - LetturaLitri: %d - LetturaCalore: %d - Tariffa1: %d - Tariffa2: %d", s,letturaPosizione,letturaLitri,letturaCalore,tariffa1,tariffa2));

                // A null result means no reading matches this serial. The state and fault checks
                // below run again on whatever is returned.
                final Lettura lettura = ReadingsDAO.getLetturaByMatricolaNotLetAndNotSpe(s);

                /*
                 * NON HA TROVATO LETTURA DA ESEGUIRE
                 */
                if(lettura == null){
                    GeaApplication.log.info("{} Telelettura ignorata per matricola non trovata.",TAG);
                    return;
                }

                /*
                 * HA TROVATO LETTURA DA ESEGUIRE MA, o è già stata letta, o spedita (e comunque non può ricevere letture dall'AMR...)
                 */
                else if(lettura.stato.equals("LET") || lettura.stato.equals("SPE")){
                    GeaApplication.log.info("{} Telelettura ignorata perché già eseguita.",TAG);
                    return;
                }
                else {
                    // LETTURA NORMALE
                    if(lettura.guasto_metrologico > 0){
                        GeaApplication.log.info("{} Lettura ignorata perché GUASTO METROLOGICO",TAG);
                        return;
                    }
                }

                try {
                    // Creates the shared AppState.gpsHelper from this context only if no other
                    // code has created it yet.
                    if(AppState.gpsHelper == null){
                        AppState.gpsHelper = new BluetoothSession(context, null);
                    }

                    // Raw integers are divided by 1000 to give decimal strings, e.g. LetturaLitri
                    // 12345 gives "12.345". A -1 default gives a negative value rather than an
                    // error.
                    final String letturaLitriString 			 = "" + ((double) letturaLitri) / (double) 1000;
                    final String letturaCaloreString 			 = "" + ((double) letturaCalore) / (double) 1000;
                    final String tariffa1String 			 = "" + ((double) tariffa1) / (double) 1000;
                    final String tariffa2String 			 = "" + ((double) tariffa2) / (double) 1000;

                    String dateString = intent.getStringExtra("Data");
                    // With no Data extra a ParseException is raised, so the catch below skips the
                    // whole update and nothing is saved.
                    if (dateString == null) throw new ParseException("Data", 0);
                    Date date = PARSE_DATE_FORMAT.parse(dateString);

                    lettura.data_lettura = SAVE_DATE_FORMAT.format(date);


                    // The new state is only in memory here. It becomes persistent through
                    // lettura.save() after the loop.
                    lettura.stato = "LET";
                    lettura.telelettura = 1;

                    // Prefixes any existing note, e.g. "x" becomes "[TELELETTURA] - x", while a
                    // blank note becomes just "[TELELETTURA]".
                    lettura.nota = "[TELELETTURA]" + (StringUtils.isBlank(lettura.nota) ? "" : " - " + lettura.nota);

                    for (LetturaRilevazione r : lettura.Rilevazioni) {
                        // Ora is the same value on every pass, so a missing or bad value fails on
                        // the first rilevazione before any save. With no rilevazioni, Ora is never
                        // checked.
                        String hourString = intent.getStringExtra("Ora");
                        if (hourString == null) throw new ParseException("Ora", 0);
                        Date ora = PARSE_HOUR_FORMAT.parse(hourString);
                        r.ora_lettura = SAVE_HOUR_FORMAT.format(ora);
                        // The value is chosen by the lettura_map prefix: "13" takes heat, "80"
                        // tariff 1, "81" tariff 2, and anything else, including null, takes
                        // volume. Fornitura "T" gets the values divided by 1000, other supplies
                        // get the raw integer, while tariffs are always divided.
                        if(r.lettura_map != null && r.lettura_map.startsWith("13")){
                            if(lettura.fornitura.equalsIgnoreCase("T")){
                                r.lettura = letturaCaloreString;
                            }else {
                                r.lettura = String.valueOf(letturaCalore);
                            }
                        }else if(r.lettura_map != null && r.lettura_map.startsWith("80")){
                            r.lettura = tariffa1String;
                        }else if(r.lettura_map != null && r.lettura_map.startsWith("81")){
                            r.lettura = tariffa2String;
                        }else {
                            if(lettura.fornitura.equalsIgnoreCase("T")){
                                r.lettura = letturaLitriString;
                            }else {
                                r.lettura = String.valueOf(letturaPosizione);
                            }
                        }
                        // Each rilevazione is saved on its own before the parent reading.
                        r.save();
                    }
                    // Runs before lettura.save() so any change it makes to the reading is
                    // persisted with it.
                    ReadingHelper.closeReading(lettura);
                    lettura.save();

                    ActivityUtils.logReading(lettura);

                    //Notifico l'UI che c'è stato un aggiornamento sulla lettura
                    Intent intentUpdate = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
                    // Listeners identify which reading changed through the "id" extra.
                    intentUpdate.putExtra("id", lettura.lettura_id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentUpdate);

                } catch (ParseException e) {
                    // Only ParseException is caught here, so any other exception propagates out of
                    // onReceive.
                    ActivityUtils.logException(e);
                }
            }
        }
    }
}
