/*
 * Base for the app's activities: it locks portrait orientation and, while resumed, shows stored
 * messages as dialogs that cannot be cancelled. onResume registers a local receiver for
 * new-message broadcasts and opens a dialog for each unread message not already showing; onPause
 * unregisters it. showingMessagesIds links the two paths, so repeated resumes do not stack a
 * second dialog for a message already on screen. It also offers loading, message, text-field and
 * exception-logging helpers, which mostly delegate to UIHelper.
 */
package it.fenletec.gea5.activities.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.tasks.UpdateMessaggiTask;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
    public static final int REQUEST_CODE = 5100;

    protected boolean isFirstActivity;
    protected ProgressDialog dialog;

    /**
     * Ids of messages whose dialog is open. An id is added when the dialog is shown and removed
     * when OK is pressed.
     */
    private List<Integer> showingMessagesIds = new ArrayList<>();

    private BroadcastReceiver messagesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0.
            Integer messageId = intent.getIntExtra("messageId", 0);
            Integer notificationToDismissId = intent.getIntExtra("notificationId", 0);
            Messaggio messaggio = CommonsDAO.getMessaggioById(messageId);

            // The notification id comes with the broadcast so the matching notification is
            // cancelled when the dialog is confirmed.
            showReadMessaggioDialog(messaggio, notificationToDismissId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies to every subclass that calls super.onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so broadcasts are handled only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messagesBroadcastReceiver,
                new IntentFilter("it.fenletec.gea5.BROADCAST_NEW_MESSAGE_RECEIVED")
        );

        // Unread messages are read again on every resume. For example, if message 7's dialog is
        // open and the activity pauses and resumes before OK, id 7 is in the list and no second
        // dialog opens.
        List<Messaggio> listaMessaggi = CommonsDAO.getUndreadMessaggi();
        for (Messaggio messaggio : listaMessaggi) {
            if (!showingMessagesIds.contains(messaggio.id))
                showReadMessaggioDialog(messaggio, 0);
        }
    }

    /**
     * Messages found on resume pass 0 as the notification id to cancel.
     */
    private void showReadMessaggioDialog(Messaggio messaggio, int notificationToDismissId) {
        showingMessagesIds.add(messaggio.id);

        new AlertDialog.Builder(this)
                .setTitle(messaggio.titolo)
                .setMessage(messaggio.contenuto)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Messaggio", "Messaggio segnato come letto. Id: " + messaggio.id);

                        // indexOf finds the boxed id, and remove drops the entry at that position.
                        showingMessagesIds.remove(showingMessagesIds.indexOf(messaggio.id));

                        NotificationManagerCompat manager = NotificationManagerCompat.from(BaseActivity.this);
                                manager.cancel(notificationToDismissId);

                        // The read flag is saved locally before UpdateMessaggiTask's doWork is
                        // called.
                        messaggio.flag_letto = true;
                        messaggio.save();

                        new UpdateMessaggiTask(BaseActivity.this,"update-messaggi", null).doWork();

                        dialog.dismiss();
                    }
                })
                .show();
    }

    protected void showLoading(String title) {
        // An empty string is passed ahead of the title.
        UIHelper.showLoading(this, "", title);
    }

    protected void showLoading() {
        UIHelper.showLoading(this);
    }

    protected void hideLoading() {
        UIHelper.hideLoading();
    }

    public void showMessage(final String title, final String message) {
        showMessage(title, message, android.R.drawable.ic_dialog_info);
    }

    public void showMessage(final String title, final String message, int icon) {
        showMessage(title, message, icon, null);
    }

    /**
     * With a null listener, the OK button only closes the dialog.
     */
    public void showMessage(final String title, final String message, int icon, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setIcon(icon)
                .setCancelable(false)
                .show();
    }

    /**
     * The id must name an EditText in the current layout; null text gives "".
     */
    protected String editTextGetAsString(int id) {
        EditText txtEditText = findViewById(id);
        return txtEditText.getText() != null ? txtEditText.getText().toString() : "";
    }

    protected void editTextSetString(int id, String string) {
        EditText txtEditText = findViewById(id);
        txtEditText.setText(string);
    }

    /**
     * Unlike editTextSetString, a missing view is skipped without error.
     */
    protected void textViewSetString(int id, String string) {
        TextView txtTextView = findViewById(id);

        if (txtTextView != null)
            txtTextView.setText(string);
    }

    protected void logException(Exception exception) {
        // Uses MessageTypes.None as the default message type.
        logException(exception, UIHelper.MessageTypes.None);
    }

    protected void logException(Exception exception, UIHelper.MessageTypes messageType) {
        UIHelper.logException(this, exception, messageType);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesBroadcastReceiver);
    }
}
