/*
 * Empties the main local tables in one synchronous step, with no network call, and reports the
 * result as the task status. The DAO returns any readings it left in place as text, and their
 * presence only changes the wording of the log and status messages.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(ClearTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public ClearTask(Context context, String anagrafica, String word) {
        super(context, anagrafica, word, TaskType.DELETE);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());

        // A null or empty result means no readings were kept; any other text is appended as is
        // after the column header in the logged message.
        String letturePreservate = CommonsDAO.clearMainTablesRipristinaDati();
        boolean flgLetturePreservate = letturePreservate != null && !letturePreservate.isEmpty();

        String message = "Operazione eseguita con successo!";
        if (flgLetturePreservate) {
            message += "\n\nLetture in stato LET non cancellate\n\n"
                    + "Matricola - Nome Utente" + letturePreservate;
        }

        log.debug(getClass().getSimpleName() + "\nRESPONSE: " + message);

        // The status gets only the short notice, without the list of kept readings; that list goes
        // only to the debug log.
        if (flgLetturePreservate) {
            setStatus(new SuccessfulStatus("Operazione eseguita con successo!\n"
                    + "Letture in stato LET non cancellate"));
        } else {
            setStatus(new SuccessfulStatus("Operazione eseguita con successo!"));
        }
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    }
}
