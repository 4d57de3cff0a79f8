/*
 * Shows a list of PuntoPresa records in a RecyclerView, one row per record, each with its id text
 * and an edit button. Every bind stores the record in the tag of the row and of its button. Two
 * shared click listeners read the record back from the tag of the clicked view. A tap on the row
 * goes to the listener's onSelected, and a tap on the button goes to onRequestModification.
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
import it.fenletec.gea5.activities.puntiprese.PuntiPresaFragment;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.List;

public class PuntoPresaRecyclerAdapter extends RecyclerView.Adapter<PuntoPresaRecyclerAdapter.ViewHolder> {

    /**
     * The list is kept by reference, not copied. getItemCount and onBindViewHolder read it
     * directly, so changes to it reach the screen only once the adapter is notified.
     */
    private final List<PuntoPresa> puntiPresa;
    private final PuntiPresaFragment.OnListFragmentInteractionListener listener;

    public PuntoPresaRecyclerAdapter(List<PuntoPresa> items, PuntiPresaFragment.OnListFragmentInteractionListener listener) {
        puntiPresa = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.puntopresa_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        PuntoPresa puntoPresa = puntiPresa.get(position);
        holder.codicePresaText.setText(puntoPresa.punto_presa_id);

        // The tags are set again on every bind because rows are recycled. A click then reports the
        // record bound to the row last, not the one the row was created for.
        holder.itemView.setTag(puntoPresa);
        holder.editButton.setTag(puntoPresa);
    }

    @Override
    public int getItemCount() {
        return puntiPresa.size();
    }

    /**
     * A single listener instance serves every row. Field initializers run before the constructor
     * body, and holders are made only later in onCreateViewHolder, so this field is already set
     * when a holder uses it.
     */
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // siamo nel case in cui l'utente vuole solo selezionare un punto di presa
            // quindi non ha richiesto di modificare il punto di presa

            listener.onSelected((PuntoPresa)v.getTag());
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // siamo nel case in cui l'utente ha richiesto di mdifica un certo punto di presa
            // quindi e' richiesto un intervento diretto

            listener.onRequestModification((PuntoPresa) v.getTag());
        }
    };

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView codicePresaText;
        private final ImageButton editButton;

        private ViewHolder(View view) {
            super(view);
            codicePresaText = view.findViewById(R.id.codicePresaText);
            editButton = view.findViewById(R.id.editButton);
            // The row gets the select listener and the button gets the edit listener. A tap on the
            // button is handled by the button, so it does not also select the row.
            view.setOnClickListener(selectClickListener);
            editButton.setOnClickListener(editClickListener);
        }
    }
}
