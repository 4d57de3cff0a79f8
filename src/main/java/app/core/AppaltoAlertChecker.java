package app.core;

import androidx.fragment.app.FragmentManager;

import it.fenletec.gea5.activities.alert.AlertDialog;
import it.fenletec.gea5.common.PrimitiveListener;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;

/**
 * Before a reading of an Appalto is opened or saved: when the Appalto has an alert (downloaded
 * with the alerts), shows it and continues once it is confirmed; otherwise continues at once.
 */
public class AppaltoAlertChecker {

    public static void checkAlert(Appalto appalto, FragmentManager fragmentManager, final PrimitiveListener<Void> onDone) {
        // With no alert, onDone runs at once on the caller's thread; the null checks come first,
        // so getAlert never gets a null id.
        if (appalto == null || appalto.alert_id == null || CommonsDAO.getAlert(appalto.alert_id) == null) {
            onDone.listen(null);
            return;
        }
        AlertDialog dialog = AlertDialog.newInstance(appalto.alert_id, appalto.ente_id);
        // Not cancelable, so onDone waits until the dialog is dismissed.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> onDone.listen(null));
        dialog.show(fragmentManager, "alert_dialog");
    }
}
