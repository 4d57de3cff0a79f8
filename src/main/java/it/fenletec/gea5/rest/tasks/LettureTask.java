/*
 * Downloads readings from the server in pages, stores them locally, then acknowledges the received
 * ids back to the server. doWork optionally clears the local reading tables and asks the server
 * for a count. When the count arrives, it queues one DownloadTask per page plus a final
 * AcknowledgeTask under a TasksHandler. Download callbacks save each page, record its ids in the
 * shared ids list, and keep the local list and the received page for comparison. AcknowledgeTask
 * sets total and deletes local rows whose ids the server did not return, and notifyTaskChanged
 * composes the final message once all steps are counted.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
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

public class LettureTask extends BaseTask implements TasksHandler.TasksHandlerListener
{
	/**
	 * Ids of every downloaded reading; they are sent in the acknowledgement and afterwards trimmed
	 * to the unacknowledged ones.
	 */
	private List<Integer> ids = new ArrayList<>();
	private static final int LIMIT = 100;
	private boolean refresh;
	/**
	 * Number of ids the server acknowledged; AcknowledgeTask sets it and the final message uses
	 * it, so it stays 0 if that step fails.
	 */
	private int total = 0;
	/**
	 * Last page received; each DownloadTask callback overwrites it, so notifyTaskChanged compares
	 * only the latest page.
	 */
	List<Lettura> downloadedReading;
	/**
	 * Local readings read just before the latest page is saved; each download callback overwrites
	 * it.
	 */
	List<Lettura> readingLET;
	Logger log = LoggerFactory.getLogger(LettureTask.class);
	DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

	public LettureTask(Context context, String name, String description, boolean refresh)
	{
		super(context, name, description, TaskType.DOWNLOAD);
		// Passed to both the count request and the page requests.
		this.refresh = refresh;
	}


	@Override
	public void doWork()
	{
		log.debug("{} START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
		setStatus(new StartedStatus());
		if(AppContext.Letturista.fine_lavorazione > 0) {
			// lavorazione terminata: svuota le tabelle locali delle letture
			CommonsDAO.clearTable(Lettura.class);
			CommonsDAO.clearTable(LetturaRilevazione.class);
			CommonsDAO.clearTable(LetturaFoto.class);
			CommonsDAO.clearTable(ActivityEntity.class);
		}


		// Page tasks can only be created once the count arrives, so the PartialStatus is set
		// inside the callback rather than here.
		SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
		log.debug("{} CALL START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
		service.getLettureCount(refresh).enqueue(new retrofit2.Callback<ApiResponse<Integer>>(){

			@Override
			@EverythingIsNonNull
			public void onResponse(Call<ApiResponse<Integer>> call, Response<ApiResponse<Integer>> response)
			{
				log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				log.debug("{} Response code {}, message {}", this.getClass().getSimpleName(), response.code(), response.message());
				if(checkResponse(response)) 
				{
					List<BaseTask> tasks = new ArrayList<>();
					// Pages of LIMIT rows: a count of 250 gives offsets 0, 100 and 200, so three
					// downloads plus the acknowledgement make four steps. A count of 0 still
					// queues the acknowledgement.
					for(int offset = 0; offset < response.body().data; offset += LIMIT)
					{
						tasks.add(new DownloadTask(context, "letture-download-"+offset, offset));
					}
					tasks.add(new AcknowledgeTask(context, "letture-acknowledge"));
					setStatus(new PartialStatus(tasks.size()));
					new TasksHandler(tasks, LettureTask.this).start();
				}	
				log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			}

			@Override
			@EverythingIsNonNull
			public void onFailure(Call<ApiResponse<Integer>> call, Throwable e)
			{
				log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				log.error("{} CALL error {}", this.getClass().getSimpleName(), e.getMessage());
				String msg = e.getMessage();
				// Falls back to the cause's message when the exception carries none; msg can still
				// be null if the cause has no message either.
				if(JavaHelper.isNullOrEmpty(msg))
				{
					Throwable cause = e.getCause();
					if(cause != null)
					{
						msg = cause.getMessage();
					}
				}
				setStatus(new FailedStatus(msg));
				log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			}

		});
	}

	@Override
	public void notifyTaskChanged(BaseTask task, Status status)
	{
		final PartialStatus ps = (PartialStatus) getStatus();
		ps.next(status);
		// Runs only after every queued step, download or acknowledgement, has reported.
		if(ps.getCurrentStep() == ps.getTotalSteps())
		{
			StringBuilder errorMsgBuilder = new StringBuilder();
			Status finalStatus;
			for(Status childStatus : ps.getChildrenStatus())
			{
				if(childStatus instanceof FailedStatus)
				{
					errorMsgBuilder.append(((FailedStatus) childStatus).getErrorMessage()).append("\n");
				}
			}
			// Summary text built only for the log; it is written out only when some downloaded
			// reading matched a local one.
			String updateList = "";
			updateList += String.format("%d letture sincronizzate con successo.", this.total);
			if (readingLET!=null)
			{
				updateList += "\n\nLetture in stato LET non cancellate";
				updateList += "\n\nMatricola - Nome Utente";

				for (Lettura l : readingLET) {
					updateList += "\n";
					updateList += l.matricola + " - " + l.utente;
				}
			}
			List<Lettura> LetNotUpdated = new ArrayList<>();
			boolean reUpdated = false;
			// Matches readings by lettura_id: each downloaded reading already present in the local
			// snapshot is listed once, because the inner break stops after the first match.
			if (downloadedReading!=null && readingLET!=null)
			{
					for (Lettura dl : downloadedReading)
					{
						for (Lettura l : readingLET) {
							if (dl.lettura_id == l.lettura_id){
								LetNotUpdated.add(dl);
								reUpdated = true;
								break;
							}
						}
					}
				}

				// These header lines are appended in every case; entries follow only when matches
				// were found.
				updateList += "\n\nLetture gi\u00e0 in LET non aggiornate";
				updateList += "\n\nMatricola - Nome Utente";
			for (Lettura l : LetNotUpdated) {
					updateList += "\n";
					updateList += l.matricola + " - " + l.utente;
				}

			// Both branches make the same success-or-failure choice; a match changes only the
			// success text and triggers the log line.
			if(reUpdated){
				log.debug(updateList);
				if(errorMsgBuilder.length() == 0)
				{
					String msg = this.total == 0 ? "Nessun elemento da sincronizzare." : String.format("%d letture sincronizzate con successo.\nLetture gi\u00e0 in LET non aggiornate", this.total);
					finalStatus = new SuccessfulStatus(msg);
				}
				else
				{
					finalStatus = new FailedStatus(errorMsgBuilder.toString());
				}
				setStatus(finalStatus);

			}else {


				if(errorMsgBuilder.length() == 0)
				{
					String msg = this.total == 0 ? "Nessun elemento da sincronizzare." : String.format("%d letture sincronizzate con successo.", this.total);
					finalStatus = new SuccessfulStatus(msg);
				}
				else
				{
					finalStatus = new FailedStatus(errorMsgBuilder.toString());
				}
				setStatus(finalStatus);
			}
		}
		else
			setStatus(ps);
	}
	
	private class DownloadTask extends BaseTask{
		Logger log = LoggerFactory.getLogger(DownloadTask.class);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
		private int offset;
		
		private DownloadTask(Context context, String name, int offset)
		{
			super(context, name, null, TaskType.DOWNLOAD);
			this.offset = offset;
		}

		@Override
		public void doWork()
		{
			log.debug("{} START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
			log.debug("{} CALL START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			service.getLetture(refresh, LIMIT, offset).enqueue(new retrofit2.Callback<ApiResponse<List<Lettura>>>(){

				@Override
				public void onResponse(Call<ApiResponse<List<Lettura>>> call, Response<ApiResponse<List<Lettura>>> response)
				{
					log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
					log.debug("{} Response code {}, message {}", this.getClass().getSimpleName(), response.code(), response.message());
					if(checkResponse(response)) 
					{
						// Snapshot taken before createOrUpdateLetture, so it holds the local rows
						// as they were before this page was saved.
						readingLET = ReadingsDAO.getListaLetture();
						downloadedReading = response.body().data;
						CommonsDAO.createOrUpdateLetture(response.body().data);
						logIfMainThread("DownloadTask");
						for(Lettura l : response.body().data)
						{
							// Every received id is queued for acknowledgement, whether the row was
							// new or updated.
							ids.add(l.lettura_id);
						}
						setStatus(new SuccessfulStatus(null));
					}
					log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				}

				@Override
				@EverythingIsNonNull
				public void onFailure(Call<ApiResponse<List<Lettura>>> call, Throwable e)
				{
					log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
					log.error("{} CALL error {}", this.getClass().getSimpleName(), e.getMessage());
					String msg = e.getMessage();
					if(JavaHelper.isNullOrEmpty(msg))
					{
						Throwable cause = e.getCause();
						if(cause != null)
						{
							msg = cause.getMessage();
						}
					}
					setStatus(new FailedStatus(msg));
					log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				}

			});
		}
	}

	private class AcknowledgeTask extends BaseTask{
		Logger log = LoggerFactory.getLogger(AcknowledgeTask.class);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

		private AcknowledgeTask(Context context, String name)
		{
			super(context, name, null, TaskType.DOWNLOAD);
		}
		
		@Override
		public void doWork()
		{
			log.debug("{} START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
			log.debug("{} CALL START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
			// Sends all ids gathered by the download tasks; the reply lists the ids the server
			// acknowledged.
			service.lettureAcknowledgeSync(ids).enqueue(new retrofit2.Callback<ApiResponse<List<Integer>>>(){

				@Override
				@EverythingIsNonNull
				public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response)
				{
					log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
					log.debug("{} Response code {}, message {}", this.getClass().getSimpleName(), response.code(), response.message());
					if(checkResponse(response)) 
					{
						total = response.body().data.size();
						logIfMainThread("AcknowledgeTask");
						// After removal, ids holds only the unacknowledged readings: sending 1, 2
						// and 3 with a reply of 1 and 3 gives total 2 and deletes lettura_id IN
						// (2).
						ids.removeAll(response.body().data);
						if(ids.size() > 0)
						{
							StringBuilder where = new StringBuilder("lettura_id IN (");
							for(int i = 0; i < ids.size(); i++)
							{
								where.append(ids.get(i));
								if(i < ids.size() - 1)
								{
									where.append(",");
								}
							}
							final String finalWhere = where.append(")").toString();
							new Delete().from(Lettura.class).where(finalWhere).execute();
						}

						// Uses the server's message as this step's status text.
						setStatus(new SuccessfulStatus(response.body().message));
					}
					log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				}

				@Override
				@EverythingIsNonNull
				public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable e)
				{
					log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
					log.error("{} CALL error {}", this.getClass().getSimpleName(), e.getMessage());
					String msg = e.getMessage();
					if(JavaHelper.isNullOrEmpty(msg))
					{
						Throwable cause = e.getCause();
						if(cause != null)
						{
							msg = cause.getMessage();
						}
					}
					setStatus(new FailedStatus(msg));
					log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
				}

			});
			
		}
	}
}
