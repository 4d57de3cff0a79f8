/*
 * Reads and updates sniffer rows through ActiveAndroid queries. It selects rows not yet sent
 * (inviato = 0), optionally one row per radio serial, and rows whose detection timestamp text
 * starts with today's date. It marks a batch as sent with the current epoch millis and deletes
 * sent rows older than a configured number of days. The inviato flag and data_invio written by
 * setSent are exactly what deleteOldMessages filters on, so that method removes a row only after
 * it has been marked.
 */
package it.fenletec.gea5.db;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import app.core.AppState;
import it.fenletec.gea5.db.entities.Sniffer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SnifferDAO {

    public static List<Sniffer> getSnifferToSend() {
        return new Select().from(Sniffer.class).where("inviato = ?", 0).execute();
    }

    public static List<Sniffer> getSnifferDeviceIdToSend() {
        // Grouping on matricola_radio yields one row per radio serial among unsent rows; which row
        // of each group comes back is left to SQLite.
        return new Select().from(Sniffer.class).where("inviato = ?", 0).groupBy("matricola_radio").execute();
    }

    public static List<Sniffer> getSnifferTotalToday() {
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String strDate = dateFormat.format(currentDate);
        // This matches only rows whose stored text begins with today's date in dd/MM/yyyy form,
        // built with the default locale and time zone.
        return new Select().from(Sniffer.class).where("data_ora_rilevazione LIKE ?", strDate+"%").execute();
    }

    public static List<Sniffer> getSnifferDeviceIdTotalToday() {
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String strDate = dateFormat.format(currentDate);
        return new Select().from(Sniffer.class).where("data_ora_rilevazione LIKE ?", strDate+"%").groupBy("matricola_radio").execute();
    }
    public static void setSent( List<Sniffer> rooms) {
        // An empty list returns early, so the update never runs with an empty WHERE clause.
        if (rooms.isEmpty())
            return;
        StringBuilder query= new StringBuilder();
        for(Sniffer room:rooms){
            // Joins the ids as "id = a OR id = b".
            if(query.length()>0)
                query.append(" OR ");
            query.append("id = ").append(room.getId());
        }
        // data_invio receives epoch milliseconds, the same unit deleteOldMessages compares against
        // its cutoff.
        new Update(Sniffer.class).set("inviato = 1, data_invio = ?", new Date().getTime()).where(String.valueOf(query)).execute();
    }

    public static void deleteOldMessages(){
        Calendar cal = Calendar.getInstance();
        // The configured day count is cast to int and negated, so a setting of 7 puts the cutoff
        // exactly seven days before now.
        cal.add(Calendar.DAY_OF_YEAR, -(int) AppState.FirebaseSettings.getMaxDaysFromSendingSniffer());
        new Delete().from(Sniffer.class).where("inviato = 1 AND data_invio < ?", cal.getTimeInMillis()).execute();
    }
}
