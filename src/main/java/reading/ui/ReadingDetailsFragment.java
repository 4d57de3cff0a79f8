/*
 * Shows the details of currentReading, laid out from the single-view DisplayConfiguration of the
 * Appalto record found by the reading's appalto_id. onCreateView inflates an optional title plus
 * one row per configured DisplayRow and binds each one through bindRow. Each action button is
 * shown only when the reading holds the data its dialog needs. All action clicks go through one
 * listener to onActionClicked, which switches on the view id to show the alarm, appointment,
 * date-range or defalchi dialog, or to open the map. Row clicks show that row's label and content
 * in a dialog.
 */
package reading.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.core.DialogUtils;
import app.core.StringUtils;

import app.reading.ReadingHelper;
import app.reading.ReadingSessionState;

import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.model.DisplayConfiguration;
import it.fenletec.gea5.smat.R;

import java.text.SimpleDateFormat;

public class ReadingDetailsFragment extends ReadingBaseFragment {

    /**
     * One listener instance is shared by every action button and by the map button, and
     * onActionClicked tells them apart by view id.
     */
    private View.OnClickListener actionClickListener = view -> onActionClicked(view);

    /**
     * The three dismiss helpers below behave the same, and each only closes the dialog whose OK
     * button was pressed.
     */
    private static void dismissAppointmentDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissAlarmDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissDefalchiDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Every bound row shares this listener, which reads the row to show back from the view tag
     * that bindRow sets.
     */
    private View.OnClickListener rowClickListener = view -> onRowClicked(view);

    /**
     * The callback hands over a Boolean that may be null. Only a non-null true closes the host
     * activity, and null or false leaves it open.
     */
    private void finishIfDone(final Boolean done) {
        if (done != null && done) {
            getActivity().finish();
        }
    }

    private void onActionClicked(View view) {
        // A view id not listed here falls through and does nothing.
        switch (view.getId()) {
            case R.id.ibAlarms:
                StringBuilder s = new StringBuilder();
                // Builds one "- description" line per alarm for this radio serial, so with no
                // alarms the dialog opens with an empty message.
                for (RadioDato alarm : CommonsDAO.getAlarms(currentReading.matricola_radio)) {
                    s.append("- ").append(alarm.descrizione).append("\n");
                }
                new AlertDialog.Builder(this.getContext())
                        .setTitle("Allarmi rilevati:")
                        .setMessage(s.toString())
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissAlarmDialog(dialog, which))
                        .show();
                break;
            case R.id.letturaAppuntamento:
                // The day and the time come from the same data_ora_appuntamento value, formatted
                // twice with separate patterns. The button is visible only when that value is
                // non-null.
                new AlertDialog.Builder(this.getContext())
                        .setTitle("Appuntamento")
                        .setMessage(String.format("Appuntamento fissato presso questo utente il giorno %s alle ore %s.",
                                new SimpleDateFormat("dd/MM/yyyy").format(currentReading.data_ora_appuntamento),
                                new SimpleDateFormat("HH:mm").format(currentReading.data_ora_appuntamento)))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissAppointmentDialog(dialog, which))
                        .show();
                break;
            case R.id.letturaScadenza:
                final String result;
                String limit = "";
                String window = "";
                // The range text depends on which bounds exist. Start and end give the start
                // label, start date, end label and end date, and start alone gives only the start
                // part. End alone switches to the best_before label.
                if (!StringUtils.isBlank(currentReading.data_inizio)) {
                    limit = getString(R.string.range_reading_start) + " " + ReadingHelper.formatDate(currentReading.data_inizio);
                    if (!StringUtils.isBlank(currentReading.data_fine)) {
                        limit += " " + getString(R.string.range_reading_end) + " " + ReadingHelper.formatDate(currentReading.data_fine);
                    }
                } else if (!StringUtils.isBlank(currentReading.data_fine)) {
                    limit = getString(R.string.best_before) + " " + ReadingHelper.formatDate(currentReading.data_fine);
                }
                if (!StringUtils.isBlank(currentReading.fascia_oraria)) {
                    window = getString(R.string.reading_time) + " " + currentReading.fascia_oraria;
                }
                // The two parts are joined with a newline only when both are non-empty. The button
                // is hidden when data_inizio, data_fine and fascia_oraria are all blank, so a
                // click always has at least one part to show.
                if (limit.isEmpty()) {
                    result = window;
                } else if (window.isEmpty()) {
                    result = limit;
                } else {
                    result = limit + "\n" + window;
                }
                DialogUtils.showInfo(getActivity(), getResources().getString(R.string.filter_datetime), result);
                break;
            case R.id.letturaDefalchi:
                // When ReadingSessionState.loadedCount equals 3, only a fixed notice is shown. Any
                // other count goes through ReadingHelper.askShowDefalchi instead.
                if (ReadingSessionState.loadedCount == 3) {
                    new AlertDialog.Builder(this.getContext())
                            .setTitle("Defalchi")
                            .setMessage("Questo contatore fa parte di una famiglia.")
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDefalchiDialog(dialog, which))
                            .show();
                } else {
                    // The helper's Boolean answer goes to finishIfDone, which may close the host
                    // activity.
                    ReadingHelper.askShowDefalchi(getContext(), currentReading, (done) -> finishIfDone(done));
                }
                break;
            case R.id.custDataBtnMap:
                Intent intent = new Intent(getActivity(), MapActivity.class);
                intent.putExtra("target_name", currentReading.utente);
                // A non-null manual coordinate wins over the stored one, even if it is blank.
                // Whichever value is chosen goes through StringUtils.parseDecimal before it is put
                // in the extra.
                intent.putExtra("target_lat", StringUtils.parseDecimal(currentReading.manual_latitude == null ? currentReading.latitudine : currentReading.manual_latitude));
                intent.putExtra("target_long", StringUtils.parseDecimal(currentReading.manual_longitude == null ? currentReading.longitudine : currentReading.manual_longitude));
                startActivity(intent);
                break;
        }
    }

    private void onRowClicked(View v) {
        Object target = v.getTag();
        // The cast relies on bindRow having stored a DisplayRow as the tag, and only views passed
        // through bindRow get this listener.
        DisplayConfiguration.DisplayRow tag = (DisplayConfiguration.DisplayRow) target;
        new AlertDialog.Builder(this.getContext())
                .setTitle(tag.resolveLabel(currentReading))
                .setMessage(tag.resolveContent(currentReading))
                .show();
    }

    /**
     * The list index is kept in the fragment arguments under "p_lettura_idx", so it survives when
     * the framework recreates the fragment.
     */
    public static ReadingDetailsFragment newInstance(int position) {
        ReadingDetailsFragment fragment = new ReadingDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("p_lettura_idx", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void bindRow(View view, DisplayConfiguration.DisplayRow row) {
        // The tag has to be set here because onRowClicked recovers the row from it.
        view.setTag(row);
        view.setOnClickListener(rowClickListener);
        TextView label = (TextView) view.findViewById(R.id.label);
        TextView content = (TextView) view.findViewById(it.fenletec.walk_by.R.id.content);
        label.setText(row.resolveLabel(currentReading));
        // A label that resolves to empty text is hidden, so the row shows only its content.
        label.setVisibility(label.getText().length() > 0 ? View.VISIBLE : View.GONE);
        content.setText(row.resolveContent(currentReading));
        // Only highlighted rows get a color, and the others keep the layout's default. That is
        // enough because every view here comes from a freshly inflated layout.
        if (row.highlight) {
            content.setTextColor(ContextCompat.getColor(getContext(), R.color.brillantYellow));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // currentReading must already be set when the view is created. The Appalto lookup and its
        // configuration are dereferenced without null checks, so both must exist for this reading.
        final Appalto subject = CommonsDAO.getAppaltoById(currentReading.appalto_id);
        DisplayConfiguration config = subject.getDefaultConfigurazioneVisualizzazioneSingola();
        View root = inflater.inflate(R.layout.fragment_reading_details, container, false);
        ViewGroup dataContainer = (ViewGroup) root.findViewById(R.id.detailsContainer);
        ViewGroup actionsContainer = (ViewGroup) root.findViewById(R.id.extraContainer);

        // The title row is optional, and without it the title view keeps its layout defaults.
        if (config.title != null) {
            View titleView = root.findViewById(it.fenletec.walk_by.R.id.title);
            bindRow(titleView, config.title);
        }

        if (config.rows != null) {
            for (DisplayConfiguration.DisplayRow field : config.rows) {
                // Inflating with a parent attaches the new row and returns the parent, so the row
                // is taken back as the container's last child.
                inflater.inflate(R.layout.fragment_reading_details_row, dataContainer);
                View view = dataContainer.getChildAt(dataContainer.getChildCount() - 1);
                bindRow(view, field);
            }
        }

        ImageButton ibScadenza = (ImageButton) actionsContainer.findViewById(R.id.letturaScadenza);
        // The button is hidden only when data_inizio, data_fine and fascia_oraria are all blank,
        // the same three fields the date-range dialog reads.
        ibScadenza.setVisibility(StringUtils.isBlank(currentReading.data_inizio) && StringUtils.isBlank(currentReading.data_fine) && StringUtils.isBlank(currentReading.fascia_oraria) ? View.GONE : View.VISIBLE);
        ibScadenza.setOnClickListener(actionClickListener);

        ImageButton ibAppuntamento = (ImageButton) actionsContainer.findViewById(R.id.letturaAppuntamento);
        ibAppuntamento.setVisibility(currentReading.data_ora_appuntamento == null ? View.GONE : View.VISIBLE);
        ibAppuntamento.setOnClickListener(actionClickListener);

        ImageButton ibAlarms = (ImageButton) actionsContainer.findViewById(R.id.ibAlarms);
        // Visibility follows CommonsDAO.hasAlarms for the radio serial, a separate query from the
        // getAlarms call that fills the dialog.
        ibAlarms.setVisibility(CommonsDAO.hasAlarms(currentReading.matricola_radio) ? View.VISIBLE : View.GONE);
        ibAlarms.setOnClickListener(actionClickListener);

        View defalchiButton = (ImageButton) actionsContainer.findViewById(R.id.letturaDefalchi);
        // The button is shown only when matricola_contatore_padre is non-blank and the Appalto's
        // flag_defalchi is non-zero.
        defalchiButton.setVisibility(StringUtils.isBlank(currentReading.matricola_contatore_padre) || subject.flag_defalchi == 0 ? View.GONE : View.VISIBLE);
        defalchiButton.setOnClickListener(actionClickListener);

        // hide the actions bar when none of its buttons is visible
        boolean anyVisible = false;
        // The check covers every direct child of the bar, including any not set up above, and
        // stops at the first visible one.
        for (int i = 0; i < actionsContainer.getChildCount(); i++) {
            if (actionsContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                anyVisible = true;
                break;
            }
        }
        actionsContainer.setVisibility(anyVisible ? View.VISIBLE : View.GONE);

        // The map button gets the shared listener but is not part of the visibility logic above.
        root.findViewById(R.id.custDataBtnMap).setOnClickListener(actionClickListener);

        return root;
    }
}
