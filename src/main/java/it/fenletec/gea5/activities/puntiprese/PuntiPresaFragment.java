package it.fenletec.gea5.activities.puntiprese;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.adapter.PuntoPresaRecyclerAdapter;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;
import app.prefs.EncryptedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PuntiPresaFragment extends Fragment {

    // sharedPreference contiene il tipo di ordinamento dei punti di presa
    private EncryptedPreferences sharedPreferences;
    private OnListFragmentInteractionListener mListener;
    private PuntoPresaRecyclerAdapter adapter;
    private List<PuntoPresa> puntiPresa;
    private ConfigurazioneCensimentoPrese configurazione;
    private String searchString;


    /**
     * The list is loaded once here, with no search and the stored sort type (0 by default);
     * refresh later reuses this same object. Preferences and list are kept only in fields, not in
     * the Bundle, so an instance rebuilt by the system through the empty constructor starts from an
     * empty list.
     */
    public static PuntiPresaFragment newInstance(ConfigurazioneCensimentoPrese configurazione,
                                                 EncryptedPreferences sharedPreferences) {
        PuntiPresaFragment fragment = new PuntiPresaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sharedPreferences = sharedPreferences;
        fragment.puntiPresa = PreseDAO.getPuntiPresa(configurazione, null,
                sharedPreferences.get("preseSortType", 0));
        fragment.configurazione = configurazione;
        return fragment;
    }

    public void setConfigurazione (ConfigurazioneCensimentoPrese configurazione) {
        this.configurazione = configurazione;
        refresh();
    }

    public void setSearchString (String searchString) {
        this.searchString = searchString;
        refresh();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PuntiPresaFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has run already, so the listener passed to the adapter is not null at this
        // point.
        if (puntiPresa == null) {
            puntiPresa = new ArrayList<>();
        }
        adapter = new PuntoPresaRecyclerAdapter(puntiPresa, mListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_puntopresa_list,
                container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener or attaching fails immediately.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * The list is cleared and refilled in place so the adapter, which holds this same list, picks
     * up the change; the sort type is re-read each time, so a changed preference applies on the
     * next refresh or resume.
     */
    public void refresh() {
        puntiPresa.clear();
        if (sharedPreferences == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        puntiPresa.addAll(PreseDAO.getPuntiPresa(configurazione, searchString, sharedPreferences.get("preseSortType", 0)));
        adapter.notifyDataSetChanged();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onSelected(PuntoPresa item);
        void onRequestModification(PuntoPresa item);
    }



}
