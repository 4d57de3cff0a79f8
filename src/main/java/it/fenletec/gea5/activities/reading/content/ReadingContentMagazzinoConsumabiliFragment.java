/*
 * Records consumable items drawn from stock for one reading field, keeping one ActivityEntity per
 * article among the reading's activities whose activity_number equals the configured FieldOrder.
 * onCreate copies those entities into a local list that shares its instances with
 * lettura.mActivities. The add dialog and the delete buttons change both lists, persist at once
 * and rebuild the rows through refreshView. Locking the reading subtracts each recorded quantity
 * from the matching MagazzinoConsumabili stock, and unlocking adds it back. validateData checks
 * the quantities against that stock, and a flag_chiusura event on the EventBus decides whether an
 * empty list is accepted.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.custom_view.MagazzinoConsumabiliDialog;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.ArrayList;
import java.util.List;

public class ReadingContentMagazzinoConsumabiliFragment extends ReadingBaseFragment {
    private static final String ARG_CONFIG = "p_config";

    private ReadingConfigViewMagazzinoConsumabili config;

    /**
     * Subset of lettura.mActivities for this field. The same instances sit in both lists, so every
     * addition or removal must be applied to both.
     */
    private List<ActivityEntity> attivita;

    private TextView noElementText;
    private LinearLayout attivitaContainer;

    /**
     * Cleared when a flag_chiusura event carries a positive value. While false, validateData
     * accepts an empty list.
     */
    private boolean mHasToBeFilled = true;

    public static ReadingContentMagazzinoConsumabiliFragment newInstance(int _letturaIndex, ReadingConfigViewMagazzinoConsumabili config) {
        ReadingContentMagazzinoConsumabiliFragment fragment = new ReadingContentMagazzinoConsumabiliFragment();

        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", _letturaIndex);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            config = (ReadingConfigViewMagazzinoConsumabili) getArguments().getSerializable(ARG_CONFIG);
            attivita = new ArrayList<>();

            // Entries are chosen by activity_number alone, so every saved row with this FieldOrder
            // is shown, whatever its act_type.
            for(ActivityEntity a : lettura.mActivities) {
                if(a.activity_number == config.FieldOrder) {
                    attivita.add(a);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reading_content_magazzino_consumabili, container, false);

        TextView labelText = rootView.findViewById(R.id.contentReadingMagazzinoConsumabiliLabel);
        labelText.setText(config.Label);

        noElementText = rootView.findViewById(R.id.noElementText);
        attivitaContainer = rootView.findViewById(R.id.contentReadingMagazzinoConsumabiliAttivitaContainer);

        View addButton = rootView.findViewById(R.id.contentReadingMagazzinoConsumabiliAddButton);
        addButton.setOnClickListener(v -> onAddButtonClicked());

        refreshView();

        return rootView;
    }

    private void refreshView() {
        noElementText.setVisibility(attivita.isEmpty() ? View.VISIBLE : View.GONE);

        // Clearing first keeps child index i aligned with list index i, which the getChildAt
        // lookup below depends on.
        attivitaContainer.removeAllViews();

        for(int i = 0; i < attivita.size(); i++) {
            final ActivityEntity attivitaEntity = attivita.get(i);

            // Inflating with the container as root attaches the row and returns the container, not
            // the row, hence the lookup by index.
            getLayoutInflater().inflate(R.layout.fragment_reading_content_magazzino_consumabili_row, attivitaContainer);
            View rowView = attivitaContainer.getChildAt(i);

            TextView quantitaText = rowView.findViewById(R.id.quantitaText);
            quantitaText.setText(attivitaEntity.act_value);

            TextView articoloText = rowView.findViewById(R.id.articoloText);
            articoloText.setText(attivitaEntity.act_description);

            View deleteButton = rowView.findViewById(R.id.deleteButton);
            // The lambda captures this row's entity, so delete removes the item that was shown
            // rather than whatever sits at the index later.
            deleteButton.setOnClickListener(v -> onDeleteButtonClicked(attivitaEntity));
        }
    }

    private void onAddButtonClicked() {
        Bundle arguments = new Bundle();
        arguments.putInt("ente_id", lettura.ente_id);

        MagazzinoConsumabiliDialog dialogFragment = new MagazzinoConsumabiliDialog();
        dialogFragment.setArguments(arguments);
        // An article already in the list is updated in place: an existing entry of 3 and a
        // response of 5 give act_value "5", not 8. A new article gets a fresh entity with act_type
        // MC, added to both the local list and the reading.
        dialogFragment.setListener(response -> {

            ActivityEntity activity = null;

            for(ActivityEntity a : attivita) {
                if(a.act_description.equals(response.consumabile.articolo)) {
                    activity = a;
                    break;
                }
            }

            if(activity == null) {
                activity = new ActivityEntity();
                activity.reading_id = lettura.lettura_id;
                activity.activity_number = config.FieldOrder;
                activity.entity_id = lettura.ente_id;
                activity.progressive = lettura.progressivo;
                activity.sequence = lettura.sequenza;
                activity.office_id = lettura.appalto_id;
                activity.act_name = "magazzino_consumabili";
                activity.act_type = "MC";
                activity.act_description = response.consumabile.articolo;

                attivita.add(activity);
                lettura.mActivities.add(activity);
            }

            // Persisted on every confirm, so the row is stored without waiting for any later save
            // step.
            activity.act_value = "" + response.quantita;
            activity.save();

            refreshView();
        });

        dialogFragment.show(getChildFragmentManager(), "consumabili_dialog");
    }

    /**
     * The parameter shadows the field, hence this.attivita for the local list.
     */
    private void onDeleteButtonClicked(final ActivityEntity attivita) {
        attivita.delete();

        lettura.mActivities.remove(attivita);
        this.attivita.remove(attivita);

        refreshView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);

        super.onDetach();
    }

    @Override
    public void letturaLocked() {
        super.letturaLocked();

        // Takes stock down by each recorded quantity: a residual of 10 with act_value "4" leaves
        // 6. Articles with no stock record for this ente are skipped.
        for(ActivityEntity a : attivita) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(a.act_description, lettura.ente_id);
            int qta = Ints.tryParse(a.act_value);
            if (consumabile == null) continue;
            consumabile.quantita_residua -= qta;
            consumabile.save();
        }
    }

    @Override
    public void letturaUnlocked() {
        super.letturaUnlocked();

        // Reverses letturaLocked, so the residual of 6 plus 4 returns to 10.
        for(ActivityEntity a : attivita) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(a.act_description, lettura.ente_id);
            int qta = Ints.tryParse(a.act_value);
            if (consumabile == null) continue;
            consumabile.quantita_residua += qta;
            consumabile.save();
        }
    }

    @Override
    public boolean validateData() {

        // An empty list fails only when the field is required and no positive flag_chiusura has
        // arrived.
        if(config.IsRequired && mHasToBeFilled && attivita.isEmpty()) {
            String warning = String.format("Il campo %s è obbligatorio", config.Label);
            UIHelper.showWarningAlert(getActivity(), warning);
            return false;
        }

        // Each article must exist in stock for this ente with at least the recorded quantity left.
        // A residual of 3 against act_value "5" stops validation with a warning that names the
        // article.
        for(ActivityEntity a : attivita) {
            MagazzinoConsumabili consumabile = CommonsDAO.getConsumabileByArticoloAndEnte(a.act_description, lettura.ente_id);
            int qta = Ints.tryParse(a.act_value);
            if(consumabile == null || consumabile.quantita_residua < qta) {
                String articolo = consumabile != null ? consumabile.articolo : a.act_description;
                String warning = String.format("Hai scaricato una quantità troppo elevata dell’articolo %s", articolo);
                UIHelper.showWarningAlert(getActivity(), warning);
                return false;
            }
        }

        if(config.IsRequired && mHasToBeFilled && attivita.size() <= 0) {
            return false;
        }

        return true;
    }

    public void onEvent(ReadingContentMessageEvent event) {
        // Events with Lettura_id 0 apply to every reading; any other id must match this reading.
        if (event.Lettura_id != 0 && event.Lettura_id != lettura.lettura_id)
            return;

        try {
            if (event.FieldName != null)
                if (event.FieldName.equalsIgnoreCase("flag_chiusura")) {
                    // A value such as "1" gives 1 <= 0, which is false, and lifts the requirement;
                    // "0" restores it.
                    mHasToBeFilled = Ints.tryParse(event.ValueString) <= 0;
                }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }
}
