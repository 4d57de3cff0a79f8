/*
 * Runs a list of BaseTask through a TasksHandler and shows each task's label, type icon and status
 * in a list. The handler reports each status change to notifyTaskChanged. That method counts
 * started tasks, updates the "started/total" text and scroll position, redraws the rows, and
 * enables the confirm button once a completion arrives after every task has started. setTasks must
 * be called before the view is created, and a null list is treated as empty. An unauthenticated
 * status instead opens an alert that deletes the stored Dispositivo rows and opens
 * ActivationActivity. Tapping a row shows that task's success, error or warning message.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import java.util.ArrayList;
import java.util.List;

public class TasksProgressDialog extends DialogFragment implements TasksHandler.TasksHandlerListener, AdapterView.OnItemClickListener {

    private ListView tasksListView;
    private TasksListAdapter adapter;
    private TextView stepTextView;
    /**
     * Null means no tasks; getTasks then returns a fresh empty list on each call.
     */
    private List<BaseTask> tasks;
    private Button confirmButton;
    /**
     * Incremented once per StartedStatus notification. It drives the step counter, the scroll
     * target and the check that enables the confirm button.
     */
    private int startedTasks;
    private DialogInterface.OnDismissListener onDismissListener;

    private List<BaseTask> getTasks() {
        if (tasks != null) {
            return tasks;
        } else {
            return new ArrayList<>();
        }
    }

    public void setTasks(List<BaseTask> tasks) {
        this.tasks = tasks;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not cancellable, so the user can leave only through the confirm button once it is
        // enabled.
        setCancelable(false);

        View view = inflater.inflate(R.layout.tasks_progress_dialog, container);

        stepTextView = view.findViewById(R.id.stepTextView);
        // Runs before any task starts, so the text first reads "0/N".
        updateStepText();

        tasksListView = view.findViewById(R.id.tasksListView);
        tasksListView.setOnItemClickListener(this);
        adapter = new TasksListAdapter(getContext(), R.layout.tasks_list_item, getTasks());
        tasksListView.setAdapter(adapter);

        confirmButton = view.findViewById(R.id.confitmButton);
        confirmButton.setOnClickListener(confirmButtonClickListener);

        // With no tasks no completion can ever arrive, so the button is enabled at once.
        if (adapter.isEmpty()) {
            confirmButton.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler starts only after the view exists, because its notifications touch the list,
        // the step text and the button.
        UtilityHelper.LogStep(getContext(), "GEA_STEP", "APERTURA_TRASMISSIONE");
        (new TasksHandler(getTasks(), this)).start();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Forwards the dismissal to the caller's listener after the fragment's own handling.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private void updateStepText() {
        // Example: 2 started out of 5 tasks reads "2/5".
        stepTextView.setText(String.format("%d/%d", startedTasks, getTasks().size()));
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // Credentials expired: the alert cannot be cancelled. Its OK button deletes every
        // Dispositivo row, because the Delete has no condition. It then starts ActivationActivity
        // with FLAG_ACTIVITY_CLEAR_TOP. Rows and counters are not updated for this status.
        if (status instanceof UnauthenticatedStatus) {
            (new AlertDialog.Builder(getContext()))
                .setCancelable(false)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Le tue credenziali sono scadute. Procedi nuovamente al login.")
                .setPositiveButton(android.R.string.ok, (dialogI, _position) -> {
                    (new Delete()).from(Dispositivo.class).execute();
                    dialogI.dismiss();

                    Intent activationIntent = new Intent(getContext(), ActivationActivity.class);
                    activationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(activationIntent);
                }).show();
        } else {
            if (status instanceof StartedStatus) {
                startedTasks++;
                updateStepText();

                // Scrolls to the row whose position is the start count minus one, so the third
                // start scrolls to row 2.
                tasksListView.smoothScrollToPosition(startedTasks - 1);
            }

            // Any completion counts once all tasks have started. For example, with 4 tasks, a
            // completion that arrives after the fourth start enables the button, while earlier
            // ones do not.
            if (status instanceof CompletedStatus && startedTasks == getTasks().size()) {
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(Color.parseColor("#80CBC4"));
            }

            // getView reads each task's status when it draws a row, so redrawing is enough to show
            // the new status.
            adapter.notifyDataSetChanged();
        }
    }

    private final View.OnClickListener confirmButtonClickListener = _view -> dismiss();

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BaseTask task = getTasks().get(position);

        // A success is reported only when it carries a non-empty message. Failures and warnings
        // always open their dialog.
        if (task.getStatus() instanceof SuccessfulStatus) {
            if (!JavaHelper.isNullOrEmpty(((SuccessfulStatus) task.getStatus()).getMessage())) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Report operazione")
                        .setMessage(((SuccessfulStatus) task.getStatus()).getMessage())
                        .show();
            }
        }

        if (task.getStatus() instanceof FailedStatus) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Report di errore")
                    .setMessage(((FailedStatus) task.getStatus()).getErrorMessage())
                    .show();
        }

        if (task.getStatus() instanceof WarningStatus) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Report di warning")
                    .setMessage(((WarningStatus) task.getStatus()).getWarningMessage())
                    .show();
        }
    }

    /**
     * Draws one task per row: an arrow or delete icon for the task type and a progress bar styled
     * by the status class.
     */
    private static class TasksListAdapter extends ArrayAdapter<BaseTask> {

        public TasksListAdapter(Context context, int resource, List<BaseTask> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.arrowImageView = convertView.findViewById(R.id.arrowImageView);
                viewHolder.labelTextView = convertView.findViewById(R.id.labelTextView);
                viewHolder.progressBar = convertView.findViewById(R.id.progressBar);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            BaseTask task = getItem(position);

            viewHolder.labelTextView.setText(task.getLabel());

            if (task.getType() == BaseTask.TaskType.DOWNLOAD) {
                viewHolder.arrowImageView.setImageResource(R.drawable.icon_arrow_down);
            } else if (task.getType() == BaseTask.TaskType.UPLOAD) {
                viewHolder.arrowImageView.setImageResource(R.drawable.icon_arrow_up);
            } else if (task.getType() == BaseTask.TaskType.DELETE) {
                viewHolder.arrowImageView.setImageResource(R.drawable.ic_delete_white_24dp);
            }

            // Tasks with no status yet hide the bar; any status shows it.
            viewHolder.progressBar.setVisibility(task.getStatus() == null ? View.GONE : View.VISIBLE);

            if (task.getStatus() instanceof StartedStatus) {
                DrawableCompat.setTint(viewHolder.progressBar.getProgressDrawable(), Color.WHITE);
                // A started task shows a white indeterminate bar, since no step counts are known
                // yet.
                viewHolder.progressBar.setIndeterminate(true);
            }

            if (task.getStatus() instanceof PartialStatus) {
                DrawableCompat.setTint(viewHolder.progressBar.getProgressDrawable(), Color.WHITE);
                viewHolder.progressBar.setIndeterminate(false);
                // The bar fills in proportion to the partial status, so step 3 of 10 fills three
                // tenths of it.
                viewHolder.progressBar.setMax(((PartialStatus) task.getStatus()).getTotalSteps());
                viewHolder.progressBar.setProgress(((PartialStatus) task.getStatus()).getCurrentStep());
            }

            if (task.getStatus() instanceof SuccessfulStatus) {
                DrawableCompat.setTint(viewHolder.progressBar.getProgressDrawable(), Color.GREEN);
                viewHolder.progressBar.setIndeterminate(false);
                // Max and progress both 1 give a full bar; the colour tells success (green),
                // failure (red) or warning (yellow).
                viewHolder.progressBar.setMax(1);
                viewHolder.progressBar.setProgress(1);
            }

            if (task.getStatus() instanceof FailedStatus) {
                DrawableCompat.setTint(viewHolder.progressBar.getProgressDrawable(), Color.RED);
                viewHolder.progressBar.setIndeterminate(false);
                viewHolder.progressBar.setMax(1);
                viewHolder.progressBar.setProgress(1);
            }

            if (task.getStatus() instanceof WarningStatus) {
                DrawableCompat.setTint(viewHolder.progressBar.getProgressDrawable(), Color.YELLOW);
                viewHolder.progressBar.setIndeterminate(false);
                viewHolder.progressBar.setMax(1);
                viewHolder.progressBar.setProgress(1);
            }

            return convertView;
        }

        private static class ViewHolder {
            private ImageView arrowImageView;
            private TextView labelTextView;
            private ProgressBar progressBar;
        }
    }
}
