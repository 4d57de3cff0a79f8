/*
 * Shows the messages from CommonsDAO as a plain list of date and title. The list is rebuilt in
 * onResume. The row at each position comes from the entry of messages at that same position, which
 * is how a click maps back to its Messaggio.
 */
package it.fenletec.gea5.activities.message;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.core.ActivityUtils;
import app.sync.MessageUploadSync;
import app.ui.BaseActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.smat.R;

/**
 * Lists the downloaded messages, newest first; a tap shows one, and an unread one is marked read
 * and its read flag sent back to the server (MessageUploadSync).
 */
public class MessagesActivity extends BaseActivity {

    /**
     * Kept in the same order as the adapter rows; replaced on every reload.
     */
    private List<Messaggio> messages = new ArrayList<>();

    public void messagesBtnCancelClick(View view) {
        finish();
    }

    private void showMessaggio(Messaggio message) {
        new AlertDialog.Builder(this)
                .setTitle(message.titolo)
                .setMessage(message.contenuto)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Only the first opening of an unread message saves the flag and starts an upload;
        // reopening it does nothing more.
        if (!message.flag_letto) {
            message.flag_letto = true;
            message.save();
            // The task runs directly here, outside any chain, with a null tag.
            new MessageUploadSync(this, "update-messaggi", null).execute();
        }
    }

    private void loadMessages() {
        messages = CommonsDAO.getMessaggioForList();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        List<String> rows = new ArrayList<>();
        for (Messaggio message : messages) {
            // A message without data_ora shows only its title.
            rows.add((message.data_ora != null ? format.format(message.data_ora) + "  " : "") + message.titolo);
        }
        ((ListView) findViewById(R.id.messagesList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        ((ListView) findViewById(R.id.messagesList)).setOnItemClickListener((parent, view, position, id) -> showMessaggio(messages.get(position)));
        ActivityUtils.logActivityNavigation(MessagesActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up flags changed here and any messages stored while this
        // screen was in the background.
        loadMessages();
    }
}
