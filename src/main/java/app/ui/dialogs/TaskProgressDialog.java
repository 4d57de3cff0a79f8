/*
 * Runs a list of SyncTask objects through a ChainRunner and shows each task's live state in a
 * list. The caller sets the tasks and an optional dismiss listener before showing the dialog.
 * onViewCreated starts the chain with this dialog as its listener. Each onEvent updates the
 * completed counter, the "done/total" text, the scroll position and the confirm button, then
 * redraws the rows from the tasks' results. An unauthorized event instead asks the user to log in
 * again, clears the stored device rows and opens the activation screen. Tapping a finished task
 * shows its report message.
 */
package app.ui.dialogs;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppUtils;
import app.core.StringUtils;

import androidx.core.graphics.drawable.DrawableCompat;

import app.rest.ChainRunner;

import app.sync.SyncTask;

import state.CountProgressState;
import state.DoneState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;
import state.UnauthorizedState;
import state.WarningState;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

public class TaskProgressDialog extends DialogFragment implements ChainRunner.ChainListener, AdapterView.OnItemClickListener {
    private TaskAdapter taskAdapter;
    private List<SyncTask> tasks;
    private ListView tasksListView;
    private Button confirmButton;
    private TextView stepTextView;
    private DialogInterface.OnDismissListener dismissListener;
    private View.OnClickListener confirmClickListener;
    /**
     * Counts ProgressState events received, not tasks. It drives both the progress text and the
     * check that enables confirm.
     */
    private int completedCount;

    public TaskProgressDialog() {
        this.confirmClickListener = v -> onConfirmClicked(v);
    }

    private List<SyncTask> getTasks() {
        // If setTasks was never called, a fresh empty list is returned on each call, so the chain
        // runs nothing and confirm is enabled from the start.
        return tasks != null ? tasks : new ArrayList<>();
    }

    private void onConfirmClicked(View view) {
        this.dismiss();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        // ActiveAndroid's Delete with no where clause removes every Dispositivo row before the
        // activation screen is started.
        new Delete().from(Dispositivo.class).execute();
        dialog.dismiss();
        Intent intent = new Intent(this.getContext(), ActivationActivity.class);
        intent.addFlags(67108864);
        this.startActivity(intent);
    }

    private void updateProgressText() {
        // Renders counter over total, for example "2/5" after two progress events in a five-task
        // chain.
        this.stepTextView.setText(String.format("%d/%d", completedCount, getTasks().size()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.logStep(this.getContext(), "GEA_STEP", "APERTURA_TRASMISSIONE");
        // Starting here rather than in onCreateView ensures the list, text and button that onEvent
        // touches already exist.
        new ChainRunner(getTasks(), this).start();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setTasks(List<SyncTask> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void onEvent(SyncTask task, TaskState state) {
        if (state instanceof UnauthorizedState) {
            // This alert is non-cancelable and its only button logs the user out. The early return
            // skips the counter, button and list updates for this event.
            new AlertDialog.Builder(this.getContext()).setCancelable(false).setTitle(android.R.string.dialog_alert_title).setMessage("Le tue credenziali sono scadute. Procedi nuovamente al login.").setPositiveButton(android.R.string.ok, (dialog, which) -> onLogoutConfirmed(dialog, which)).show();
            return;
        }
        if (state instanceof ProgressState) {
            ++completedCount;
            this.updateProgressText();
            // Keeps the row of the latest counted task in view; for a counter of 3 it scrolls to
            // position 2.
            tasksListView.smoothScrollToPosition(completedCount - 1);
        }
        // Confirm unlocks only when a DoneState arrives after the counter has reached the task
        // count.
        if (state instanceof DoneState && completedCount == getTasks().size()) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(Color.parseColor("#80CBC4"));
        }
        // Rows read their state from each task's getResult, so redrawing picks up whatever the
        // runner stored.
        taskAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // The caller's dismiss listener runs after the fragment's own dismissal handling.
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SyncTask task = getTasks().get(position);
        // A success report is shown only when its message is not blank. Error and warning reports
        // are shown with whatever message they carry.
        if (task.getResult() instanceof SuccessState && !StringUtils.isBlank(((SuccessState) task.getResult()).getMessage())) {
            new AlertDialog.Builder(this.getContext()).setTitle("Report operazione").setMessage(((SuccessState) task.getResult()).getMessage()).show();
        }
        if (task.getResult() instanceof ErrorState) {
            new AlertDialog.Builder(this.getContext()).setTitle("Report di errore").setMessage(((ErrorState) task.getResult()).getMessage()).show();
        }
        if (task.getResult() instanceof WarningState) {
            new AlertDialog.Builder(this.getContext()).setTitle("Report di warning").setMessage(((WarningState) task.getResult()).getMessage()).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so the dialog closes only through the confirm button once it is enabled.
        this.setCancelable(false);
        View view = inflater.inflate(R.layout.tasks_progress_dialog, container);
        stepTextView = view.findViewById(R.id.stepTextView);
        // The progress text is drawn before any event arrives, for example "0/4".
        this.updateProgressText();
        tasksListView = view.findViewById(R.id.tasksListView);
        tasksListView.setOnItemClickListener(this);
        taskAdapter = new TaskAdapter(this.getContext(), R.layout.tasks_list_item, getTasks());
        tasksListView.setAdapter(taskAdapter);
        confirmButton = view.findViewById(R.id.confitmButton);
        confirmButton.setOnClickListener(confirmClickListener);
        // With no tasks no DoneState can arrive, so confirm is enabled right away.
        if (taskAdapter.isEmpty()) {
            confirmButton.setEnabled(true);
        }
        return view;
    }

    /**
     * Draws one row per SyncTask, with a direction icon and a progress bar styled from the task's
     * current result, reusing rows through a ViewHolder tag.
     */
    private static class TaskAdapter extends ArrayAdapter<SyncTask> {
        public TaskAdapter(Context context, int resource, List<SyncTask> tasks) {
            super(context, resource, tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_item, parent, false);
                holder = new ViewHolder();
                holder.arrowImageView = view.findViewById(R.id.arrowImageView);
                holder.labelTextView = view.findViewById(R.id.labelTextView);
                holder.progressBar = view.findViewById(R.id.progressBar);
                convertView = view;
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            SyncTask currentTask = this.getItem(position);
            holder.labelTextView.setText(currentTask.getName());
            // Only DOWNLOAD, UPLOAD and DELETE set an icon; any other type leaves the image as
            // inflated or recycled.
            if (currentTask.getType() == SyncTask.TaskType.DOWNLOAD)
                holder.arrowImageView.setImageResource(R.drawable.icon_arrow_down);
            else if (currentTask.getType() == SyncTask.TaskType.UPLOAD)
                holder.arrowImageView.setImageResource(R.drawable.icon_arrow_up);
            else if (currentTask.getType() == SyncTask.TaskType.DELETE)
                holder.arrowImageView.setImageResource(R.drawable.ic_delete_white_24dp);
            // Visibility depends on whether the task has a result yet.
            holder.progressBar.setVisibility(currentTask.getResult() == null ? 8 : 0);
            // These checks are separate ifs, so a result matching several types ends with the
            // settings of the last match.
            if (currentTask.getResult() instanceof ProgressState) {
                DrawableCompat.setTint(holder.progressBar.getProgressDrawable(), Color.WHITE);
                holder.progressBar.setIndeterminate(true);
            }
            if (currentTask.getResult() instanceof CountProgressState) {
                DrawableCompat.setTint(holder.progressBar.getProgressDrawable(), Color.WHITE);
                holder.progressBar.setIndeterminate(false);
                // The bar is determinate with the counts from the state; for example, 3 completed
                // of 10 fills it to 3/10.
                holder.progressBar.setMax(((CountProgressState) currentTask.getResult()).getTotalCount());
                holder.progressBar.setProgress(((CountProgressState) currentTask.getResult()).getCompletedCount());
            }
            if (currentTask.getResult() instanceof SuccessState) {
                DrawableCompat.setTint(holder.progressBar.getProgressDrawable(), Color.GREEN);
                holder.progressBar.setIndeterminate(false);
                // A max and progress of 1 show a full bar, with the tint giving the outcome; the
                // same pattern is used for error and warning.
                holder.progressBar.setMax(1);
                holder.progressBar.setProgress(1);
            }
            if (currentTask.getResult() instanceof ErrorState) {
                DrawableCompat.setTint(holder.progressBar.getProgressDrawable(), Color.RED);
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setMax(1);
                holder.progressBar.setProgress(1);
            }
            if (currentTask.getResult() instanceof WarningState) {
                DrawableCompat.setTint(holder.progressBar.getProgressDrawable(), Color.YELLOW);
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setMax(1);
                holder.progressBar.setProgress(1);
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
