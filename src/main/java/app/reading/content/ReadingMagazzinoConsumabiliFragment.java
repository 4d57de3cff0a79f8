/*
 * Lists the warehouse consumables used for one field of the current reading and keeps their stock
 * in step. onCreate takes the matching activities from currentReading.mActivities. Each dialog
 * result updates or creates an entity for that article, and delete buttons remove entities; both
 * paths save and then rebuild the rows. Reading refresh and save hooks subtract and add back each
 * entity's quantity against the stock for the reading's ente. isNavigable enforces the required
 * flag, which ReadingEvents on "flag_chiusura" can lift, and checks that stock covers each
 * quantity.
 */
package app.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DialogUtils;
import app.ui.dialogs.ConsumableUsageDialog;
import events.ReadingEvent;

import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

import com.google.common.primitives.Ints;
import de.greenrobot.event.EventBus;

public class ReadingMagazzinoConsumabiliFragment extends ReadingBaseFragment {
    /**
     * Shown only while the entity list is empty.
     */
    private TextView emptyText;
    private LinearLayout rowsContainer;
    private ReadingConfigViewMagazzinoConsumabili config;
    /**
     * The activities for this field's activity number. Every change is mirrored in
     * currentReading.mActivities.
     */
    private List<ActivityEntity> entities;
    /**
     * Starts true, so a required field blocks navigation while the list is empty until a
     * flag_chiusura event clears it.
     */
    private boolean closed = true;

    /**
     * Matches an existing entity by article description, so each article has at most one row.
     */
    private void onConsumabileSelected(ConsumableUsageDialog.UsageResult r) {
        ActivityEntity entity = null;

        for(ActivityEntity e : entities) {
            if(e.act_description.equals(r.consumable.articolo)) {
                entity = e;
                break;
            }
        }

        // An article not yet listed gets a new "MC" entity filled from the current reading, with
        // activity_number set to this field's FieldOrder so onCreate finds it again.
        if(entity == null) {
            entity = new ActivityEntity();
            entity.reading_id = currentReading.lettura_id;
            entity.activity_number = config.FieldOrder;
            entity.entity_id = currentReading.ente_id;
            entity.progressive = currentReading.progressivo;
            entity.sequence = currentReading.sequenza;
            entity.office_id = currentReading.appalto_id;
            entity.act_name = "magazzino_consumabili";
            entity.act_type = "MC";
            entity.act_description = r.consumable.articolo;
            entities.add(entity);
            // Devo aggiungerla in lista
            currentReading.mActivities.add(entity);
        }

        // The dialog quantity replaces the stored one instead of adding to it: article qty "2",
        // then a dialog result of 5, gives "5".
        entity.act_value = r.quantity + "";
        entity.save();
        refreshRows();
    }

    private void onAddClicked(View v) {
        showConsumabiliDialog();
    }

    private void onDeleteClicked(ActivityEntity ent, View v) {
        removeEntity(ent);
    }

    /**
     * static constructor
     *
     * @param indexLettura indice lettura in lista lettura attuale
     * @return il fragment con i parametri iniziali
     */
    public static ReadingMagazzinoConsumabiliFragment newInstance(int indexLettura, ReadingConfigViewMagazzinoConsumabili config) {

        ReadingMagazzinoConsumabiliFragment fragment = new ReadingMagazzinoConsumabiliFragment();

        // setto gli argomenti in un bundle
        Bundle bundle = new Bundle();
        bundle.putInt("p_lettura_idx", indexLettura);
        bundle.putSerializable("p_config", config);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void showConsumabiliDialog() {
        // Mostrare DIALOG dei consumabili con il parametro dell'ente id
        Bundle args = new Bundle();
        args.putInt("ente_id", currentReading.ente_id);

        ConsumableUsageDialog dialog = new ConsumableUsageDialog();
        dialog.setArguments(args);
        // The result arrives through the listener, which saves and redraws the rows.
        dialog.setOnUsageListener((result) -> onConsumabileSelected(result));
        dialog.show(getChildFragmentManager(), "consumabili_dialog");
    }

    private void removeEntity(ActivityEntity entity) {
        // The entity is deleted from storage first, then removed from both lists so they stay in
        // step.
        entity.delete();
        // elimino anche dalla lettura corrente e dalla lista
        currentReading.mActivities.remove(entity);
        entities.remove(entity);
        refreshRows();
    }

    private void refreshRows() {
        emptyText.setVisibility(entities.isEmpty() ? View.VISIBLE : View.GONE);
        // Clearing first makes child i of the container the row for entity i, which getChildAt
        // below relies on.
        rowsContainer.removeAllViews();

        for (int i = 0; i < entities.size(); i++) {
            final ActivityEntity entity = entities.get(i);
            // Passing the container as root attaches the inflated row to it.
            getLayoutInflater().inflate(R.layout.fragment_reading_content_magazzino_consumabili_row, rowsContainer);
            View rowView = rowsContainer.getChildAt(i);

            TextView quantitaTextView = (TextView) rowView.findViewById(R.id.quantitaText);
            quantitaTextView.setText(entity.act_value);

            TextView articoloTextView = (TextView) rowView.findViewById(R.id.articoloText);
            articoloTextView.setText(entity.act_description);

            // Each delete button captures its own row's entity.
            rowView.findViewById(R.id.deleteButton).setOnClickListener((View v) -> onDeleteClicked(entity, v));
        }
    }

    @Override
    public void onReadingRefresh() {
        super.onReadingRefresh();

        // Subtracts each listed quantity from the article's residual stock, and onReadingSaved
        // adds it back: stock 10 with a use of 3 becomes 7, then 10 again.
        for (ActivityEntity entity : entities) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(entity.act_description, currentReading.ente_id);
            int qta = Ints.tryParse(entity.act_value);

            // A missing stock record gives null here and is skipped.
            if (consumabile == null) continue;
            consumabile.quantita_residua -= qta;
            consumabile.save();
        }
    }

    @Override
    public void onReadingSaved() {
        super.onReadingSaved();

        for (ActivityEntity entity : entities) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(entity.act_description, currentReading.ente_id);
            int qta = Ints.tryParse(entity.act_value);

            if (consumabile == null) continue;
            consumabile.quantita_residua += qta;
            consumabile.save();
        }
    }

    @Override
    public boolean isNavigable() {
        // Required, closed and empty is the only case that fails without a stock check.
        if (config.IsRequired && closed && entities.isEmpty()) {
            DialogUtils.showMessage(getActivity(), String.format("Il campo %s è obbligatorio", config.Label));
            return false;
        }

        // Each entity needs a stock record whose residual covers its quantity: residual 2 against
        // a use of 3 shows the message and blocks navigation.
        for (ActivityEntity entity : entities) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(entity.act_description, currentReading.ente_id);
            int qta = Ints.tryParse(entity.act_value);

            if (consumabile == null || consumabile.quantita_residua < qta) {
                DialogUtils.showMessage(getActivity(), String.format("Hai scaricato una quantità troppo elevata dell’articolo %s", consumabile != null ? consumabile.articolo : entity.act_description));
                return false;
            }
        }
        return !config.IsRequired || !closed || entities.size() > 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    public void onEvent(ReadingEvent event) {
        // controllo che la lettura sia il target dell'evento
        if (event.letturaId != 0 && event.letturaId != currentReading.lettura_id) return;
        try {
            // A positive flag_chiusura value means not closed, and lifts the required check.
            if (event.key != null && event.key.equalsIgnoreCase("flag_chiusura")) {
                // A value of zero or less sets closed. A null or non-numeric value ends in the
                // caught NullPointerException and leaves closed unchanged.
                closed = Ints.tryParse(event.value).intValue() > 0 ? false : true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            config = (ReadingConfigViewMagazzinoConsumabili) getArguments().getSerializable("p_config");
            entities = new ArrayList<>();
            // Keeps only entities for this field's activity number. The list is rebuilt from the
            // reading each time onCreate runs.
            for (ActivityEntity entity : currentReading.mActivities) {
                if (entity.activity_number == config.FieldOrder) {
                    entities.add(entity);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reading_content_magazzino_consumabili, container, false);

        TextView labelView = (TextView) rootView.findViewById(R.id.contentReadingMagazzinoConsumabiliLabel);
        // config comes from onCreate, so the arguments must have been set through newInstance.
        labelView.setText(config.Label);
        emptyText = (TextView) rootView.findViewById(R.id.noElementText);
        rowsContainer = (LinearLayout) rootView.findViewById(R.id.contentReadingMagazzinoConsumabiliAttivitaContainer);
        rootView.findViewById(R.id.contentReadingMagazzinoConsumabiliAddButton).setOnClickListener((View v) -> onAddClicked(v));

        // refreshRows needs emptyText and rowsContainer, so it runs only after both are bound.
        refreshRows();

        return rootView;
    }
}
