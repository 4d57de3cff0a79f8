/*
 * Uploads locally stored extra readings to the server in batches, then deletes the accepted ones
 * from the local table. doWork counts the pending rows, creates one UploadTask per batch of LIMIT
 * rows plus a final UpdateStatusTask, and hands the list to a TasksHandler with this object as
 * listener. Upload callbacks add the ids of accepted rows to the shared ids list, and
 * UpdateStatusTask turns that list into a delete query. notifyTaskChanged advances the
 * PartialStatus for each reported child status and, once every step is counted, sets an overall
 * success or failure status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class LettureExtraTask extends BaseTask implements TasksHandler.TasksHandlerListener
{
	/**
	 * Batch size for each upload call, and also the stride between offsets.
	 */
	private static final int LIMIT = 10;
	/**
	 * Ids of readings the server accepted; upload callbacks fill it, and UpdateStatusTask and the
	 * final message read it.
	 */
	private List<Integer> ids = new ArrayList<>();
	Logger log = LoggerFactory.getLogger(LettureExtraTask.class);
	DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
	
	public LettureExtraTask(Context context, String name, String description)
	{
		super(context, name, description, TaskType.UPLOAD);
	}

	@Override
	public void doWork()
	{
		log.debug("{} START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
		setStatus(new StartedStatus());
		List<BaseTask> tasks = new ArrayList<>();
		int total = StatisticsDAO.getLettureExtraCount();
		// One task per page: a total of 25 gives offsets 0, 10 and 20, so three uploads plus the
		// status task make four steps. With a total of 0 only the status task is queued.
		for(int offset = 0; offset < total; offset += LIMIT){
			tasks.add(new UploadTask(context, "letture-extra-upload-"+offset, offset));
		}
		tasks.add(new UpdateStatusTask(context, "letture-extra-status-update"));
		// The step count must equal the number of queued tasks, because notifyTaskChanged ends the
		// run when the current step reaches the total.
		setStatus(new PartialStatus(tasks.size()));
		new TasksHandler(tasks, this).start();
	}

	@Override
	public void notifyTaskChanged(BaseTask task, Status status)
	{
		// Relies on the status set in doWork still being the PartialStatus; each call counts one
		// more finished step.
		final PartialStatus ps = (PartialStatus) getStatus();
		ps.next(status);
		if(ps.getCurrentStep() == ps.getTotalSteps())
		{
			Status finalStatus;
			StringBuilder errorMsgBuilder = new StringBuilder();
			// Failure messages from all children are joined line by line, and any single failure
			// makes the whole run fail even if other batches succeeded.
			for(Status childStatus : ps.getChildrenStatus())
			{
				if(childStatus instanceof FailedStatus)
				{
					errorMsgBuilder.append(((FailedStatus) childStatus).getErrorMessage()).append("\n");
				}
			}
			if(errorMsgBuilder.length() == 0)
			{
				// The count is the number of ids accepted across all batches, not the number of
				// rows attempted.
				String msg = ids.size()  == 0 ? "Nessun dato da sincronizzare." : String.format("%d record registrati con successo.", this.ids.size());
				finalStatus = new SuccessfulStatus(msg);
			}
			else
			{
				finalStatus = new FailedStatus(errorMsgBuilder.toString());
			}
			setStatus(finalStatus);
		}
		else
			setStatus(ps);
	}
	
	private class UploadTask extends BaseTask{
		Logger log = LoggerFactory.getLogger(UploadTask.class);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
		private int offset;
		
		private UploadTask(Context context, String name, int offset)
		{
			super(context, name, null, TaskType.UPLOAD);
			this.offset = offset;
		}
		
		@Override
		public void doWork()
		{
			log.debug("{} START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			// Fetches the page of pending rows that starts at this task's offset.
			List<LetturaExtra> items = ReadingsDAO.getListExtraReadingsToUpload(true, LIMIT, offset);
			SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
			log.debug("{} CALL START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			service.uploadLettureExtra(items).enqueue(new retrofit2.Callback<ApiResponse<List<Integer>>>(){

				@Override
				@EverythingIsNonNull
				public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response)
				{
					log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
					log.debug("{} Response code {}, message {}", this.getClass().getSimpleName(), response.code(), response.message());
					if(checkResponse(response)) 
					{
						// The response list is read by position: a non-null entry at index i marks
						// the i-th uploaded item as accepted, and its local id is kept for
						// deletion.
						for(int i = 0; i < items.size(); i++)
						{
							if(response.body().data.get(i) != null)
							{
								ids.add(items.get(i).lettura_extra_id);
							}
						}
						setStatus(new SuccessfulStatus(null));
					}
					log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				}

				@Override
				@EverythingIsNonNull
				public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t)
				{
					log.error("{} CALL error {}", this.getClass().getSimpleName(), t.getMessage());
					log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
					setStatus(new FailedStatus(t.getMessage()));
					log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				}

			});
		}
	}
	
	// elimina in locale le letture extra caricate con successo
	private class UpdateStatusTask extends BaseTask
	{
		private UpdateStatusTask(Context context, String name)
		{
			super(context, name, null, TaskType.UPLOAD);
		}

		@Override
		public void doWork()
		{
			// With no accepted ids the delete is skipped, but the step still reports success so
			// the parent can finish.
			if(ids.size() > 0)
			{
				StringBuilder where = new StringBuilder("id IN (");
				// Builds a comma-separated list; for example, ids 4 and 9 give id IN (4,9).
				for(int i = 0; i < ids.size(); i++)
				{
					where.append(ids.get(i));
					if(i < ids.size() - 1)
					{
						where.append(",");
					}
				}
				final String finalWhere = where.append(")").toString();
				new Delete().from(LetturaExtra.class).where(finalWhere).execute();
			}
			setStatus(new SuccessfulStatus(null));
		}
	}
}
