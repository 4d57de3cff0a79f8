/*
 * Shows the details of the current reading (lettura), laid out by the default single-view
 * DisplayConfiguration of its Appalto. An optional title row comes first, then one inflated row
 * per configured Row. Tapping any row opens a dialog with that row's label and content. A bar of
 * icon buttons shows only the ones that apply to this reading: date window, appointment, radio
 * alarms and defalchi. The bar is hidden when none of its children is visible. One shared click
 * listener dispatches by view id, either to MapActivity or to an info dialog.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.model.DisplayConfiguration;

import java.text.SimpleDateFormat;

public class ReadingDetailsFragment extends ReadingBaseFragment
{
    /**
     * The index is stored under "p_lettura_idx", the same key string as ARG_LETTURA_IDX in
     * ReadingExtraBaseFragment.
     */
    public static ReadingDetailsFragment newInstance(int letturaIdx)
    {
        ReadingDetailsFragment fragment = new ReadingDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // lettura must already be set when the view is created. The Appalto and its configuration
        // are used without null checks.
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        DisplayConfiguration config = appalto.getDefaultConfigurazioneVisualizzazioneSingola();

        final View view = inflater.inflate(R.layout.fragment_reading_details, container, false);
        ViewGroup detailsContainer = view.findViewById(R.id.detailsContainer);
        ViewGroup extraContainer = view.findViewById(R.id.extraContainer);

        if (config.title != null)
            setupDetailRow(view.findViewById(R.id.title), config.title);

        if (config.rows != null)
            for (DisplayConfiguration.Row row : config.rows)
            {
                // Inflating with a parent attaches the row and returns the parent, not the row.
                // The new row is therefore fetched as the container's last child.
                inflater.inflate(R.layout.fragment_reading_details_row, detailsContainer);
                setupDetailRow(detailsContainer.getChildAt(detailsContainer.getChildCount() - 1), row);
            }

        ImageButton button;
        button = extraContainer.findViewById(R.id.letturaScadenza);
        // Preavviso counts only when the mode is none of the listed codes.
        boolean hasPreavviso = (lettura.modalita_preavviso != 0) &&
                (lettura.modalita_preavviso != 5) &&
                (lettura.modalita_preavviso != 8) &&
                (lettura.modalita_preavviso != 51) &&
                (lettura.modalita_preavviso != 52) &&
                (lettura.modalita_preavviso != 53 );
        // A date window exists when at least one of start date, end date or time band is
        // non-empty. The button needs both conditions. For example, mode 5 with only data_fine set
        // stays hidden.
        boolean hasScadenza = !JavaHelper.isNullOrEmpty(lettura.data_inizio) || !JavaHelper.isNullOrEmpty(lettura.data_fine) || !JavaHelper.isNullOrEmpty(lettura.fascia_oraria);
        button.setVisibility((hasPreavviso && hasScadenza) ? View.VISIBLE : View.GONE);
        button.setOnClickListener(clickListener);

        button = extraContainer.findViewById(R.id.letturaAppuntamento);
        button.setVisibility(lettura.data_ora_appuntamento == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(clickListener);

        button = extraContainer.findViewById(R.id.ibAlarms);
        // Visibility depends on CommonsDAO.hasAlarms for the reading's radio serial number.
        button.setVisibility(CommonsDAO.hasAlarms(lettura.matricola_radio) ? View.VISIBLE : View.GONE);
        button.setOnClickListener(clickListener);

        button = extraContainer.findViewById(R.id.letturaDefalchi);
        // Shown only when the reading has a parent meter serial and the Appalto's flag_defalchi is
        // non-zero.
        button.setVisibility((!JavaHelper.isNullOrEmpty(lettura.matricola_contatore_padre) && appalto.flag_defalchi != 0) ? View.VISIBLE : View.GONE);
        button.setOnClickListener(clickListener);

        // Checks every child of the extra container, not just the four buttons set above. If all
        // are GONE, the empty bar takes no space.
        boolean isVisible = false;
        for (int i=0; i<extraContainer.getChildCount(); i++) {
            if (extraContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                isVisible = true;
                break;
            }
        }
        extraContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.custDataBtnMap).setOnClickListener(clickListener);
        return view;
    }

    /**
     * lettura is read when the click happens, not when this listener is created.
     */
    private View.OnClickListener clickListener = view ->
    {
        int id = view.getId();
        if (id == R.id.custDataBtnMap)
        {
            Intent intent = new Intent(getActivity(), MapActivity.class);
            intent.putExtra("target_name", lettura.utente);
            intent.putExtra("target_lat", JavaHelper.toDouble(lettura.manual_latitude != null ? lettura.manual_latitude : lettura.latitudine));
            intent.putExtra("target_long", JavaHelper.toDouble(lettura.manual_longitude != null ? lettura.manual_longitude : lettura.longitudine));
            startActivity(intent);
        }
        else if (id == R.id.letturaScadenza)
        {
            // With a start date, the message gives start plus an optional end. With only an end
            // date, it gives a "best before" line. The time band goes on a second line. For
            // example, only data_fine and fascia_oraria set gives the best_before text and date, a
            // newline, then the reading_time text and band.
            String message1 = "";
            if (!JavaHelper.isNullOrEmpty(lettura.data_inizio)) {
                message1 = getString(R.string.range_reading_start) + " " + ReadingHelper.getFormattedDate(lettura.data_inizio);
                if (!JavaHelper.isNullOrEmpty(lettura.data_fine))
                    message1 += " " + getString(R.string.range_reading_end) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
            } else {
                if (!JavaHelper.isNullOrEmpty(lettura.data_fine))
                    message1 = getString(R.string.best_before) + " " + ReadingHelper.getFormattedDate(lettura.data_fine);
            }

            String message2 = "";
            if (!JavaHelper.isNullOrEmpty(lettura.fascia_oraria))
                message2 = getString(R.string.reading_time) + " " + lettura.fascia_oraria;

            String message;
            if (message1.isEmpty())
                message = message2;
            else
            if (message2.isEmpty())
                message = message1;
            else
                message = message1 + "\n" + message2;

            UIHelper.showMessage(getActivity(), getResources().getString(R.string.filter_datetime), message);
        }
        else if (id == R.id.letturaAppuntamento)
        {
            // Date and time come from the same appointment value, formatted separately with the
            // default locale and inserted into the message.
            String dateString = new SimpleDateFormat("dd/MM/yyyy").format(lettura.data_ora_appuntamento);
            String timeString = new SimpleDateFormat("HH:mm").format(lettura.data_ora_appuntamento);
            new AlertDialog.Builder(getContext())
                    .setTitle("Appuntamento")
                    .setMessage(String.format("Appuntamento fissato presso questo utente il giorno %s alle ore %s.",
                            dateString,
                            timeString))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
        }
        else if (id == R.id.ibAlarms)
        {
            StringBuilder stringBuilder = new StringBuilder();
            // Builds one "- description" line per alarm returned for the radio serial number.
            for (RadioDato radioDato : CommonsDAO.getAlarms(lettura.matricola_radio)) {
                stringBuilder.append("- ").append(radioDato.descrizione).append("\n");
            }

            new AlertDialog.Builder(getContext())
                    .setTitle("Allarmi rilevati:")
                    .setMessage(stringBuilder.toString())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
        }
        else if (id == R.id.letturaDefalchi)
        {
            // Mode 3 only shows an informative dialog. Other modes go through askForDefalchi, and
            // the activity closes only when the callback gets true. A null or false result keeps
            // it open.
            if (ReadingContext.readingModeType == 3) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Defalchi")
                        .setMessage("Questo contatore fa parte di una famiglia.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        }).show();
            } else {
                ReadingHelper.askForDefalchi(getContext(), lettura, result -> {
                    if (result != null && result)
                        getActivity().finish();
                });
            }
        }
    };

    /**
     * The Row comes from the tag set in setupDetailRow. The dialog has no buttons.
     */
    private View.OnClickListener detailClickListener = view ->
    {
        DisplayConfiguration.Row row = (DisplayConfiguration.Row) view.getTag();
        new AlertDialog.Builder(getContext())
                .setTitle(row.getLabel(lettura))
                .setMessage(row.getContent(lettura))
                .show();
    };

    private void setupDetailRow(View detailRow, DisplayConfiguration.Row row)
    {
        detailRow.setTag(row);
        detailRow.setOnClickListener(detailClickListener);

        final TextView label = detailRow.findViewById(R.id.label);
        final TextView content = detailRow.findViewById(R.id.content);

        label.setText(row.getLabel(lettura));
        // An empty label is hidden, so the content fills the row.
        label.setVisibility(label.getText().length() > 0 ? View.VISIBLE : View.GONE);

        content.setText(row.getContent(lettura));
        // Only highlighted rows change colour. Other rows keep the layout's default colour, since
        // each row view is freshly inflated.
        if (row.highlight)
            content.setTextColor(ContextCompat.getColor(getContext(), R.color.brillantYellow));
    }
}
