/*
 * Uploads each pending message with its own request and reports one combined result. execute
 * builds one MessageSendTask per message and hands the list to a ChainRunner, with this object as
 * listener. onEvent adds each task's result to the CountProgressState published before the start,
 * republishing it until all tasks have reported. At that point the error messages are joined into
 * one ErrorState, or else a success naming the message count is published.
 */
package app.sync;

import android.content.Context;

import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;

import java.util.ArrayList;
import java.util.List;

import app.response.ApiEnvelope;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;

public class MessageUploadSync extends SyncTask implements ChainRunner.ChainListener{

    /**
     * Set in execute and read by onEvent for the final success message.
     */
    int messageCount = 0;


    public MessageUploadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        List<SyncTask> chain = new ArrayList<>();

        List<Messaggio> messaggi = CommonsDAO.getMessaggiToSend();

        messageCount = messaggi.size();

        for(Messaggio msg : messaggi) {
            // Each task name carries the message id, for example "messaggio-42".
            chain.add(new MessageSendTask(context, "messaggio-" + msg.id, msg));
        }

        // With zero messages there is nothing to run, so the final state is published directly
        // instead of starting the runner on an empty chain.
        if(chain.isEmpty()) {
            publish(new SuccessState("Nessun elemento da sincronizzare."));
            return;
        }

        // The total equals the number of messages, so completion means that every message has
        // reported once.
        publish(new CountProgressState(chain.size()));
        new ChainRunner(chain, this).start();
    }

    @Override
    public void onEvent(SyncTask sender, TaskState result) {

        // get the chain state, update it and put it back
        CountProgressState state = (CountProgressState) getResult();

        state.addResult(result);

        // Example: with three messages and one failure, the third result triggers an ErrorState
        // holding that one message plus a newline.
        if(state.getCompletedCount() == state.getTotalCount()) {

            StringBuilder sb = new StringBuilder();
            for(TaskState res : state.getResults()) {
                if(res instanceof ErrorState) {
                    sb.append(((ErrorState) res).getMessage())
                            .append("\n");
                }
            }

            if(sb.length() == 0) {
                String msg;
                if(messageCount == 0) {
                    msg = "Nessun elemento da sincronizzare.";
                }
                else {
                    // Example: five messages with no errors give "5 messaggi sincronizzati con
                    // successo.".
                    msg = String.format("%d messaggi sincronizzati con successo.", messageCount);
                }
                publish(new SuccessState(msg));
            }
            else {
                publish(new ErrorState(sb.toString()));
            }
        }
        else {
            publish(state);
        }
    }


    /**
     * Send messages to the server
     */
    private class MessageSendTask extends SyncTask {

        private Messaggio message;

        private MessageSendTask(Context context, String name, Messaggio message) {
            super(context, name, null, TaskType.UPLOAD);
            this.message = message;
        }

        @Override
        public void execute() {

            publish(new ProgressState());

            GeaApi api = RestClient.createService(context, GeaApi.class);

            // The message id and the whole message object both go to updateMessaggio.
            Call<ApiEnvelope<Messaggio>> callSend = api.updateMessaggio(this.message.id, this.message);

            callSend.enqueue(new Callback<ApiEnvelope<Messaggio>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<Messaggio>> call, Throwable throwable) {
                    // A failed call becomes this task's ErrorState, and onEvent later joins it
                    // into the final error text.
                    publish(new ErrorState(throwable.getMessage()));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<Messaggio>> call, Response<ApiEnvelope<Messaggio>> response) {
                    // Only the server's message is published; the local Messaggio is neither
                    // changed nor saved here.
                    if(handleResponse(response)) {
                        publish(new SuccessState(response.body().message));
                    }
                }
            });
        }
    }
}
