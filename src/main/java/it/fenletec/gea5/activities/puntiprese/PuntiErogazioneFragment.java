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
import it.fenletec.gea5.adapter.PuntoErogazioneRecyclerAdapter;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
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
public class PuntiErogazioneFragment extends Fragment {

    // sharedPreference contiene il tipo di ordinamento dei punti di presa
    private EncryptedPreferences sharedPreferences;
    /**
     * Set only while attached; the adapter built in onCreate keeps the instance it was given.
     */
    private OnListFragmentInteractionListener mListener;
    private PuntoErogazioneRecyclerAdapter adapter;
    private List<PuntoErogazione> puntiErogazione;
    private PuntoPresa requested;
    private ConfigurazioneCensimentoPrese configurazione;
    private String searchString;


    /**
     * The list is queried once here, with no search filter and the stored sort type (0 when
     * unset), and the same list object is later cleared and refilled by refresh. The preferences
     * and list live only in fields and not in the Bundle, so an instance recreated through the
     * empty constructor starts from an empty list and shows only requested points.
     */
    public static PuntiErogazioneFragment newInstance(ConfigurazioneCensimentoPrese configurazione,
                                                      EncryptedPreferences sharedPreferences) {
        PuntiErogazioneFragment fragment = new PuntiErogazioneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.sharedPreferences = sharedPreferences;
        fragment.puntiErogazione = PreseDAO.getPuntiErogazione(configurazione, null,
                sharedPreferences.get("preseSortType", 0));
        fragment.configurazione = configurazione;
        return fragment;
    }

    /**
     * Switching configuration drops any pending request, so the list goes back to the points of
     * the configuration and not those of the old presa.
     */
    public void setConfigurazione (ConfigurazioneCensimentoPrese configurazione) {
        this.configurazione = configurazione;
        requested = null;
        refresh();
    }

    public void setSearchString (String searchString) {
        this.searchString = searchString;
        refresh();
    }
    /**
     * Ritorna null se non è stata fatta richiesta mentre ritorna il P.P.
     * della richiesta se la variabile requested è stata valorizzata
     * grazie al metodo request
     */
    public PuntoPresa getRequested() {  return requested; }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PuntiErogazioneFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mListener is already set here because onAttach runs before onCreate.
        if (puntiErogazione == null) {
            puntiErogazione = new ArrayList<>();
        }
        adapter = new PuntoErogazioneRecyclerAdapter(puntiErogazione, mListener);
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
        // The hosting context must implement the listener; otherwise attaching fails at once
        // instead of failing later on a click.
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
     * Restricts the list to the points of this presa until setConfigurazione clears it; null
     * returns to the configuration view.
     */
    public void request(PuntoPresa puntoPresa) {
        requested = puntoPresa;
        refresh();
    }

    /**
     * The list is filled in place because the adapter holds a reference to this same list object;
     * assigning a new list would leave the adapter showing stale data.
     */
    public void refresh() {
        puntiErogazione.clear();
        if (requested == null && sharedPreferences == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // With a request pending, the search string still applies but the stored sort type is not
        // used.
        puntiErogazione.addAll(
                requested == null ?
                        PreseDAO.getPuntiErogazione(configurazione, searchString, sharedPreferences.get("preseSortType", 0))
                        : PreseDAO.getPuntiErogazioneByPresaId(requested.punto_presa_id, searchString, false));
        adapter.notifyDataSetChanged();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onSelected(PuntoErogazione item);
        void onRequestModification(PuntoErogazione item);
    }



}
