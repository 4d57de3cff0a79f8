/*
 * Shows one measurement (a rilevazione) of the current reading in an EditText and keeps the two in
 * step. onCreate picks the measurement by index from currentReading.Rilevazioni and reads the
 * field config from the arguments. onCreateView attaches the text watcher, then fills the view
 * through initView, either right away or later from onReadingSelected. Each edit is copied into
 * rilevazione.lettura and posted as a ReadingEvent. onEvent makes a parent measurement show the
 * sum of its children and locks it, and onReadingCleared writes the field back, into lettura_map
 * for labels other than "Lettura Contatore".
 */
package app.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppUtils;
import app.core.StringUtils;
import app.reading.ReadingSessionState;
import app.reading.SpinnerDataSource;
import events.ReadingEvent;

import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.smat.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import de.greenrobot.event.EventBus;

public class ReadingContentLetturaFragment extends ReadingBaseFragment {
    /**
     * Index into currentReading.Rilevazioni. newInstance sets it, and onCreate reads it again from
     * the "p_rilev_idx" argument, falling back to the value already held.
     */
    private int rilevazioneIndex;
    private EditText valueEditText;
    private TextView lastReadingText;
    private LetturaRilevazione rilevazione;
    /**
     * Baseline value taken in onCreate and reset at the end of each onReadingCleared; a difference
     * from it is what stamps ora_lettura.
     */
    private String loadedLettura;

    private ReadingConfigViewLettura config;
    /**
     * Label-to-value map parsed from rilevazione.lettura_map, used only when config.Label is not
     * "Lettura Contatore".
     */
    private HashMap configMap;

    // FLAG PER AGGIORNAMENTO DA REGOLA
    private boolean updatingFromEvent;

    // LAZY INIT FLAG
    private boolean needsViewInit = true;
    /**
     * Null until onCreateView runs; onReadingSelected uses it to choose between initializing now
     * and leaving the flag for onCreateView.
     */
    private View contentView;

    /**
     * Requires rilevazione, config and valueEditText to be set, so it runs only after onCreate and after
     * onCreateView has bound the EditText.
     */
    private void initView(View view) {
        View viewRead = view;
        lastReadingText = (TextView) viewRead.findViewById(R.id.contentReadingActLastReading);

        // The previous-reading line needs both config.LastReading and a non-empty date. Its value
        // always comes from the first measurement (index 0), whichever one this fragment shows.
        if (config.LastReading) {
            LetturaRilevazione mainRilevazione = ReadingSessionState.getCurrentReading().Rilevazioni.get(0);

            // recupero la data
            String ultima_lettura = currentReading.data_lettura_precedente_ente;
            if (ultima_lettura != null && !ultima_lettura.isEmpty()) {
                String lastReadingFormatted = "Ultima lettura: " + mainRilevazione.lettura_precedente_ente
                        + " (" + currentReading.data_lettura_precedente_ente + ")";
                lastReadingText.setText(lastReadingFormatted);
            } else {
                lastReadingText.setVisibility(View.GONE);
            }
        } else {
            lastReadingText.setVisibility(View.GONE);
        }

        // Resolved by name, so a fornitura "W" looks up "thumb_contatore_w"; getIdentifier returns
        // 0 when no such drawable exists.
        int imageResId = getResources().getIdentifier("thumb_contatore_" + currentReading.fornitura.toLowerCase(), "drawable", "it.fenletec.gea5.smat");

        ImageView imgThumb = (ImageView) viewRead.findViewById(R.id.singola_lettura_thumb);

        Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " tipo= " + rilevazione.tipo_rilevazione);

        // ettichette
        TipoRilevazione tipoRil = SpinnerDataSource.getTipoRilevazione(rilevazione.tipo_rilevazione);
        if (null != tipoRil) {
            if (!StringUtils.isBlank(tipoRil.tipo_rilevazione)) {
                // Types "Cr" and "Ct" (any case) switch to a type-suffixed drawable, e.g.
                // "thumb_contatore_w_ct".
                if (tipoRil.tipo_rilevazione.equalsIgnoreCase("Cr") || tipoRil.tipo_rilevazione.equalsIgnoreCase("Ct")) {
                    imageResId = getResources().getIdentifier("thumb_contatore_" + currentReading.fornitura.toLowerCase() + "_" + tipoRil.tipo_rilevazione.toLowerCase(), "drawable", "it.fenletec.gea5.smat");
                }
            }

            if (!StringUtils.isBlank(tipoRil.etichetta)) {
                ((TextView) viewRead.findViewById(R.id.contentReadLabel)).setText(tipoRil.etichetta);
            }

            // Replaces any filters on the field with a single length limit. It applies only when
            // the type is found and lunghezza_max is positive.
            if (rilevazione.lunghezza_max > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(rilevazione.lunghezza_max);
                valueEditText.setFilters(FilterArray);
            }
        }

        Appalto appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);
        // When the contract requires no decimals, the field accepts digits only. A missing
        // contract leaves the default input.
        if (appalto != null && appalto.flag_richiesti_decimali == 0) {
            valueEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        }

        imgThumb.setImageResource(imageResId);

        Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura);
        Log.d("LOG_DB_QUERY", "AFTER SET TEXT RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura + " VALOR SETTATO= " + valueEditText.getText().toString());

        // Any label other than "Lettura Contatore" takes its label text and starting value from
        // the map entry keyed by config.Label.
        if (!"Lettura Contatore".equals(config.Label)) {
            // DOPPIO
            if (StringUtils.isBlank(rilevazione.lettura_map))
                configMap = new HashMap();
            else
                configMap = AppUtils.stringToMap(rilevazione.lettura_map);

            ((TextView) viewRead.findViewById(R.id.contentReadLabel)).setText(config.Label);
            // stringa dall'hashmap
            String valueRead = (String) configMap.get(config.Label);
            Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura + " VALORE CONFIG MAP= " + valueRead);

            // setText fires the watcher, so while the reading is active this value is copied into
            // rilevazione.lettura and a ReadingEvent is posted before the next setText reads that
            // field.
            valueEditText.setText(StringUtils.isBlank(valueRead) ? "" : valueRead);
        }

        // viene dopo perche popola ogni caso la lettura
        valueEditText.setText(rilevazione.lettura);

        Log.d("LOG_DB_QUERY", " END INITVIEW RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura + " END INIT VIEW");
    }

    /**
     * Only afterTextChanged acts; the other two callbacks only log.
     */
    private TextWatcher valueTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("LOG_READING_CONTENT", "RILEVAZIONE " + rilevazione.let_lettura_id + " beforeTextChanged " + s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("LOG_READING_CONTENT", "RILEVAZIONE valore=" + rilevazione.lettura + " LET ID " + rilevazione.let_lettura_id + " onTextChanged " + s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the current-reading state held by the base class. When it is not set, edits
            // stay in the field and are neither saved nor broadcast.
            if (isCurrentReadingSet()) {
                Log.d("LOG_READING_CONTENT", "ACTIVE, TEXT READING CHANGED: " + (s != null ? s.toString() : "NULL->EMPTY"));
                AppUtils.logStep(getHostActivity(), "GEA_STEP", "LETTURE_DETTAGLIO: " + currentReading.lettura_id + " LETTURA = " + (s != null ? s.toString() : "vuota"));
                // Salvo nella rilevazione corrente
                rilevazione.lettura = s != null ? s.toString() : "";

                // Pubblico l'evento di regole solo se non siamo in aggiornamento da regola
                if (!updatingFromEvent) {
                    // Event key is "rilevazioni" with the new text as value, and refId carries
                    // this measurement's id.
                    ReadingEvent event = new ReadingEvent(currentReading.lettura_id, "rilevazioni", s != null ? s.toString() : null);
                    event.refId = rilevazione.rilevazione_id;
                    EventBus.getDefault().post(event);
                }
            } else {
                Log.d("LOG_READING_CONTENT", "LETTURA NON ATTIVA");
            }
        }
    };

    /**
     * static constructor
     *
     * @param indexLettura       indice lettura in lista lettura attuale
     * @param indexRilevazione   indice della rilevazione da mostrare
     * @param confLettura        configurazione cella lettura
     */
    public static ReadingContentLetturaFragment newInstance(int indexLettura, int indexRilevazione, ReadingConfigViewLettura confLettura) {

        // The indexes are assigned directly and also bundled. onCreate reads only "p_rilev_idx"
        // and "p_config" back.
        ReadingContentLetturaFragment fragment = new ReadingContentLetturaFragment();
        Log.d("LOG_DB_QUERY", "ReadingContentLetturaFragment newInstance id=" + indexRilevazione + " letturaID= " + indexLettura);

        fragment.readingIndex = indexLettura;
        fragment.rilevazioneIndex = indexRilevazione;

        // setto gli argomenti in un bundle
        Bundle bundle = new Bundle();
        bundle.putInt("p_lettura_idx", indexLettura);
        bundle.putInt("p_rilev_idx", indexRilevazione);
        // oggetto lettura serializzabile
        bundle.putSerializable("p_config", confLettura);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public boolean hasUnsavedChanges() {
        Log.d("LOG_READING_CONTENT", "READING HAS MODIFIED DATA");
        // se non c'e' il testo vuol dire che l'utente non ha immesso nulla
        EditText valueEditText = (EditText) getView().findViewById(R.id.contentReadValue);
        return !StringUtils.isBlank(valueEditText.getText().toString());
    }

    /**
     * Quando viene mostrato il fragment
     */
    @Override
    public void onReadingSelected() {
        // A view that already exists is refilled on every selection. Without one, the flag makes
        // onCreateView do the init.
        super.onReadingSelected();
        if (contentView != null) {
            initView(contentView);
            needsViewInit = false;
        } else {
            // Non era mai stata creata la vista, avviso di fare l'init View
            needsViewInit = true;
        }
    }

    @Override
    public void onReadingCleared() {
        Log.d("LOG_READING_CONTENT", "READING SAVE CURRENT FRAGMENT");

        // The value last loaded or saved, as the text watcher has already copied the field into
        // lettura; kept to detect a real change, which is then stamped with ora_lettura.
        String oldLettura= loadedLettura;


        // Without a view or bound EditText nothing is copied, and the comparison below uses
        // whatever lettura already holds.
        if (null != getView() && null != valueEditText) {
            // su dettaglio
            if ("Lettura Contatore".equals(config.Label)) {
                rilevazione.lettura = (null != valueEditText && null != valueEditText.getText()) ? valueEditText.getText().toString() : null;
            } else {
                //doppio
                // prendo il valore dall'hashmap
                if (null != rilevazione.lettura_map) {
                    // The stored map is parsed again so that entries for other labels are kept.
                    // When lettura_map is null, the map built in initView is reused.
                    configMap = AppUtils.stringToMap(rilevazione.lettura_map);
                }

                // devo sostituire il valore della config
                configMap.put(config.Label, (null !=valueEditText && null != valueEditText.getText())? valueEditText.getText().toString() : null );
                // The updated map is serialized back, so only this label's entry changes.
                rilevazione.lettura_map = AppUtils.mapToString(configMap);
            }

            rilevazione.lettura = (null != valueEditText && null != valueEditText.getText()) ? valueEditText.getText().toString() : null;

        }

        // A stamp needs a non-null baseline that differs from the new value: "120" then "125"
        // stamps the time, while a null baseline never does.
        if(null!=oldLettura&& !oldLettura.equals(rilevazione.lettura)){
            rilevazione.ora_lettura = StringUtils.getTimeString();
        }
        // The baseline moves forward, so a later clear with no further edit stamps nothing.
        loadedLettura = rilevazione.lettura;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers for ReadingEvent delivery while attached. onDetach unregisters before detaching so
        // no events arrive afterwards.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    public void onEvent(ReadingEvent event) {
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT");

        // A letturaId of 0 reaches every fragment; any other id must match the current reading.
        if (event.letturaId != 0 && event.letturaId != currentReading.lettura_id) {
            return;
        }

        // Nel caso in cui padre_id == rilevazione id reagisco all'evento
        if (rilevazione.padre_id != null && rilevazione.padre_id == rilevazione.rilevazione_id) {
            // Ricalcolo sui figli

            BigDecimal totale = new BigDecimal(0);
            // Children are the other measurements whose padre_id is this one's id. The first blank
            // child stops the sum and leaves the field editable.
            boolean tutteCompilate = true;
            for (LetturaRilevazione r : currentReading.Rilevazioni) {
                if (r.rilevazione_id == rilevazione.rilevazione_id) continue;
                if (r.padre_id == null || r.padre_id != rilevazione.rilevazione_id) continue;

                // Questo vuol dire che è una rilevazione figlio di quella corrente
                if (StringUtils.isBlank(r.lettura)) {
                    tutteCompilate = false;
                    break;
                }

                // Sommo
                totale = totale.add(new BigDecimal(r.lettura));
            }


            // With no children the sum is 0, so a parent with no children shows "0" and is locked.
            if (tutteCompilate) {
                // Aggiorno il valore
                updatingFromEvent = true;
                // The "0.##" pattern with English symbols gives a dot separator and at most two
                // decimals: children "10" and "2.5" give "12.5", and "3" and "4" give "7". The
                // flag lets the watcher save the total without posting another event, which would
                // re-enter this handler.
                valueEditText.setText(new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH)).format(totale));
                // The total stays locked while every child is filled. A later event with a blank
                // child unlocks it.
                valueEditText.setEnabled(false);
                updatingFromEvent = false;
            } else {
                valueEditText.setEnabled(true);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            rilevazioneIndex = getArguments().getInt("p_rilev_idx", rilevazioneIndex);
            if (null != currentReading) {
                // An out-of-range index or an empty list only logs, and rilevazione stays unset.
                if (currentReading.Rilevazioni.size() > 0 && rilevazioneIndex < currentReading.Rilevazioni.size()) {
                    rilevazione = currentReading.Rilevazioni.get(rilevazioneIndex);
                    loadedLettura = rilevazione.lettura;
                    Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura);
                } else {
                    Log.d("GEA_LOG_DEBUG", "onCreate Corrispondenza mancante tra lettura nella content e creazione cella lettura " + readingIndex + " rilevazione id = " + rilevazioneIndex + " rilevazioni size " + currentReading.Rilevazioni.size());
                }
            } else {
                Log.d("GEA_LOG_DEBUG", "LETTURA IS NULLA");
            }

            // PRENDO CONFIG DA BUNDLE ARGOMENTI DEL FRAMENT
            config = (ReadingConfigViewLettura) getArguments().getSerializable("p_config");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_reading_content_lettura, container, false);
        valueEditText = (EditText) contentView.findViewById(R.id.contentReadValue);
        // The watcher is attached before initView, so its setText calls go through it.
        valueEditText.addTextChangedListener(valueTextWatcher);

        // needsViewInit starts true, so the first view is filled here unless onReadingSelected has
        // already filled an existing one.
        if (needsViewInit) {
            initView(contentView);
        }
        return contentView;
    }
}
