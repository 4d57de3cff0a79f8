/*
 * Uploads locally stored sniffer records in pages of PAGINATION_SIZE. doWork loads the records
 * still to send and either reports that nothing is pending or starts sendSniffer. Each accepted
 * page is marked sent and startIndex moves forward, and the callback then calls sendSniffer again,
 * so the pages go out one after another, each after the previous response. The chain stops with a
 * warning on 404, a failure on any other non-200 code or network error, or success when startIndex
 * reaches the end of the list.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.SnifferDAO;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SnifferTask extends BaseTask {

    private static int PAGINATION_SIZE = 500;
    Logger log = LoggerFactory.getLogger(SnifferTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Position of the next unsent record. It is an instance field because it has to survive
     * between asynchronous callbacks, and it is never reset inside this class.
     */
    private int startIndex = 0;


    public SnifferTask(Context ctx, String name, String desc) {
        super(ctx, name, desc, BaseTask.TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));

        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getServiceLog(context, SyncDownService.class);

        List<Sniffer> snifferList = SnifferDAO.getSnifferToSend();
        // A null list and an empty list get the same success message, so the server is contacted
        // only when records exist.
        if (snifferList != null) {
            if (snifferList.size() > 0) {
                sendSniffer(client, snifferList);
            } else {
                setStatus(new SuccessfulStatus("Nessun dato da trasmettere"));
            }
        } else {
            setStatus(new SuccessfulStatus("Nessun dato da trasmettere"));
        }

    }

    // Sends the sniffers one page at a time, chaining the next page on success
    private void sendSniffer(SyncDownService client, List<Sniffer> sniffers) {
        if (sniffers.size() > startIndex) {
            // The last page can be shorter than the others. For example, 1200 records go out as
            // 0–500, 500–1000 and 1000–1200, and the fourth call finds startIndex 1200, which is
            // not below the size, and reports success.
            final int pageSize = Math.min(PAGINATION_SIZE, sniffers.size() - startIndex);
            // subList returns a view of sniffers, and the callback passes this same view to
            // setSent.
            final List<Sniffer> subSniffer = sniffers.subList(startIndex, startIndex + pageSize);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
            client.sendSnifferData(subSniffer).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    // A 404 is treated as the endpoint not being available and ends the chain with
                    // a warning rather than a failure.
                    if (response.code() == 404) {
                        setStatus(new WarningStatus("API non abilitata"));
                    } else if (response.code() == 200) {
                        if (checkResponse(response)) {
                            // The page is marked sent before the next page is requested. Records
                            // in pages never reached stay unsent for a later run.
                            SnifferDAO.setSent(subSniffer);
                            startIndex += pageSize;
                            sendSniffer(client, sniffers);
                        }
                    } else {
                        try {
                            // Prefers the server's error body. Reading it can throw IOException,
                            // in which case the HTTP status message is used.
                            setStatus(new FailedStatus(response.errorBody().string()));
                        } catch (IOException e) {
                            setStatus(new FailedStatus(response.message()));
                        }
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                    setStatus(new FailedStatus(t.getMessage()));
                    log.debug("{} END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                }
            });


        } else {
            setStatus(new SuccessfulStatus("Sniffer trasmesso!"));
        }
    }

}
