/*
 * Binds a list of PuntoErogazione to rows of the punto presa row layout, showing the punto presa
 * id and the punto erogazione id in one text. Each row and its edit button carry their item as a
 * view tag. Two shared click listeners read the tag back and hand the item to the listener, for
 * selection or for modification.
 */
package it.fenletec.gea5.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.PuntiErogazioneFragment;
import it.fenletec.gea5.db.entities.PuntoErogazione;

import java.util.List;

/**
 * One row per punto erogazione (the sibling of PuntoPresaRecyclerAdapter): a row click selects it,
 * the edit button asks to modify it.
 */
public class PuntoErogazioneRecyclerAdapter extends RecyclerView.Adapter<PuntoErogazioneRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; counting and binding read it directly.
     */
    private final List<PuntoErogazione> puntiErogazione;
    private final PuntiErogazioneFragment.OnListFragmentInteractionListener listener;

    public PuntoErogazioneRecyclerAdapter(List<PuntoErogazione> items, PuntiErogazioneFragment.OnListFragmentInteractionListener listener) {
        puntiErogazione = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.puntopresa_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PuntoErogazione puntoErogazione = puntiErogazione.get(position);
        // Presa 12 and erogazione 3 show as "12 / 3".
        holder.codiceText.setText(puntoErogazione.punto_presa_id + " / " + puntoErogazione.punto_erogazione_id);
        // Tags are reset on every bind, so a recycled row reports the item it now shows, not the
        // one it was built for.
        holder.itemView.setTag(puntoErogazione);
        holder.editButton.setTag(puntoErogazione);
    }

    @Override
    public int getItemCount() {
        return puntiErogazione.size();
    }

    /**
     * One listener for all rows: the clicked view's tag identifies the item.
     */
    private final View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onSelected((PuntoErogazione) v.getTag());
        }
    };

    private final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onRequestModification((PuntoErogazione) v.getTag());
        }
    };

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView codiceText;
        private final ImageButton editButton;

        private ViewHolder(View view) {
            super(view);
            codiceText = view.findViewById(R.id.codicePresaText);
            editButton = view.findViewById(R.id.editButton);
            // Listeners are attached once per holder; binding changes only the tags.
            view.setOnClickListener(selectClickListener);
            editButton.setOnClickListener(editClickListener);
        }
    }
}
