/*
 * Base for screens that are locked to portrait and show unread messages as modal dialogs while
 * resumed. onResume registers a local broadcast receiver and opens a dialog for each unread
 * message not already on screen, and onPause unregisters it again. shownMessageIds records open
 * dialogs, so a later resume does not stack a second dialog for the same message. Pressing OK
 * marks the message read, saves it, cancels its notification and starts an upload sync. Other
 * helpers wrap text-field access and the DialogUtils progress and error dialogs.
 */
package app.ui;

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

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;

import java.util.ArrayList;
import java.util.List;

import app.core.DialogUtils;
import app.sync.MessageUploadSync;

public abstract class BaseActivity extends FragmentActivity {

    protected boolean isMainActivity;
    /**
     * Ids of messages whose dialog is open; entries are added on show and removed on OK, so they
     * carry over a pause and resume of the same activity instance.
     */
    private List<Integer> shownMessageIds = new ArrayList<>();

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0 for both the message id and the notification id.
            showMessageDialog(CommonsDAO.getMessaggioById(intent.getIntExtra("messageId", 0)), intent.getIntExtra("notificationId", 0));
        }
    };

    private void showMessageDialog(final Messaggio message, final int notificationId) {

        // Added before the dialog appears so the unread scan in onResume skips this message while
        // its dialog is open.
        shownMessageIds.add(message.id);

        new AlertDialog.Builder(this)
                .setTitle(message.titolo)
                .setMessage(message.contenuto)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Log.d("Messaggio", "Messaggio segnato come letto. Id: " + message.id);
                    // indexOf returns a position, so this removes, by index, the first entry equal
                    // to the message id.
                    shownMessageIds.remove(shownMessageIds.indexOf(message.id));
                    //remove notification
                    NotificationManagerCompat.from(BaseActivity.this).cancel(notificationId);
                    message.flag_letto = true;
                    message.save();
                    // The upload sync is started only after the message is saved locally as read.
                    new MessageUploadSync(BaseActivity.this, "update-messaggi", null).execute();
                    dialog.dismiss();
                })
                .show();
    }

    protected String getFieldText(int controlId) {
        EditText editText = (EditText) findViewById(controlId);
        // A null text becomes an empty string; an id with no view throws NullPointerException, and
        // a view that is not an EditText throws ClassCastException.
        return (editText.getText() != null) ? editText.getText().toString() : "";
    }

    protected void setFieldText(int controlId, String value) {
        EditText editText = (EditText) findViewById(controlId);
        editText.setText(value);
    }

    protected void hideProgress() {
        DialogUtils.hideProgressDialog();
    }

    protected void logError(Exception error) {
        showException(error, DialogUtils.MessageType.None);
    }

    protected void showException(Exception error, DialogUtils.MessageType messageType) {
        DialogUtils.showError(this, error, messageType);
    }

    protected void showWaitDialog() {
        DialogUtils.showLoading(this);
    }

    protected void showProgress(String message) {
        DialogUtils.showProgress(this, "", message);
    }

    public void showAlert(String title, String message) {
        showDialogWithListener(title, message, android.R.drawable.ic_dialog_info, null);
    }

    public void showDialogWithListener(String title, String message, int iconResource, DialogInterface.OnClickListener clickListener) {
        // Not cancelable, so the dialog closes only through OK; with a null listener the button
        // just dismisses it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setIcon(iconResource)
                .show();
    }

    protected void setViewText(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        // A missing view is ignored here, unlike in getFieldText and setFieldText.
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each subclass is forced to portrait as soon as it is created.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, broadcasts are not turned into dialogs; the unread scan in onResume picks
        // those messages up instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_NEW_MESSAGE_RECEIVED"));
        //search for unread
        for (Messaggio msg : CommonsDAO.getUndreadMessaggi()) {
            if (!shownMessageIds.contains(msg.id)) {
                // Dialogs opened from this scan pass notification id 0 rather than a notification
                // id taken from a broadcast.
                showMessageDialog(msg, 0);
            }
        }
    }
}
