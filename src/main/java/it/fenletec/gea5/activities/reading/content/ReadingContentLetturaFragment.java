/*
 * Shows and edits one measurement of a reading in a single text field, and keeps related fields in
 * step while the user types. onCreate picks the measurement by index from the reading. initView
 * then fills the field and thumbnail from the cached measurement type and the config. It runs from
 * onCreateView, or from loadFragment once the view exists. Each edit writes the text back to the
 * measurement, posts a ReadingContentMessageEvent and, for the A, R, EA and P groups, stores a
 * summed total in a private SharedPreferences file. Fragments showing the matching AT, RT, EAT or
 * PT measurement listen to that file and copy the total into their own field. Parent measurements
 * recompute their value from their children in onEvent.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import de.greenrobot.event.EventBus;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.events.ReadingContentMessageEvent;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.GuardedTextWatcher;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * Un fragment contenente la singola rilevazione per una lettura
 */

public class ReadingContentLetturaFragment extends ReadingBaseFragment {

    /**
     * Argument keys, set in newInstance and read back in onCreate so the index and config are
     * restored when the fragment is recreated.
     */
    private static final String ARG_CONFIG = "p_config";
    private static final String ARG_RILEVAZIONE_IDX = "p_rilev_idx";

    /**
     * Name of the preferences file shared by every instance; the per-reading totals pass between
     * fragments only through this file.
     */
    private static final String SHARED_PREF_TOT_SUM = "Totalizzatori_Shared";



    int counterAT = 0;
    int counterPT = 0;
    int counterRT = 0;
    int counterEAT = 0;
    /**
     * Holds the listener registered last in initView; SharedPreferences keeps only weak references
     * to its listeners, so this field is what keeps an anonymous listener alive.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    SharedPreferences sharedPreferences;

    private ReadingConfigViewLettura config;
    private TextView mLastReadingText;
    private EditText mEditTextValue;
    private View mRootView;

    /**
     * Starts true so the first onCreateView initializes the view; loadFragment sets it false once
     * it has done the work itself.
     */
    private boolean mHasToLoad = true;
    /**
     * Label-to-value map parsed from rilevazione.lettura_map, used when config.Label is not the
     * counter label, so one measurement can store values for several labels.
     */
    private HashMap mReadingMap;


    private LetturaRilevazione rilevazione;
    private int rilevazioneIdx;
    /**
     * Value of the measurement as loaded or last saved; saveCurrentFragment compares against it to
     * decide whether to refresh the reading time.
     */
    private String mLoadedLettura;

    // attributo usato dall'event bus
    private boolean stopEventPropagation;


    /**
     * Sets the indexes on the new instance and also in the arguments Bundle, so onCreate can
     * restore the measurement index and the config after recreation.
     */
    public static ReadingContentLetturaFragment newInstance(int letturaIdx, int rilevazioneIdx,
                                                            ReadingConfigViewLettura config) {
        ReadingContentLetturaFragment fragment = new ReadingContentLetturaFragment();

        Log.d("LOG_DB_QUERY", "ReadingContentLetturaFragment newInstance id=" + rilevazioneIdx + " letturaID= " + letturaIdx);


        // Fields are assigned directly as well, so they hold values before onCreate reads the
        // arguments.
        fragment.letturaIdx = letturaIdx;
        fragment.rilevazioneIdx = rilevazioneIdx;

        Bundle args = new Bundle();
        // Stored under a literal key instead of a constant; only the measurement index and config
        // are read back in this class.
        args.putInt("p_lettura_idx", letturaIdx);
        args.putInt(ARG_RILEVAZIONE_IDX, rilevazioneIdx);
        args.putSerializable(ARG_CONFIG, config);

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must exist before initView registers listeners and before the text
        // watcher writes totals.
        sharedPreferences = getContext().getSharedPreferences(SHARED_PREF_TOT_SUM, Context.MODE_PRIVATE);
        if (getArguments() != null) {
            // Falls back to the index already set by newInstance when the argument is absent.
            rilevazioneIdx = getArguments().getInt(ARG_RILEVAZIONE_IDX, rilevazioneIdx);

            if (lettura != null) {
                // The index must fall inside the reading's measurement list; otherwise rilevazione
                // stays unset and only a debug line is logged.
                if (lettura.Rilevazioni.size() > 0 && rilevazioneIdx < lettura.Rilevazioni.size()) {

                    rilevazione = lettura.Rilevazioni.get(rilevazioneIdx);
                    // Remembers the starting value, e.g. "120", so a later save to "125" counts as
                    // a change.
                    mLoadedLettura = rilevazione.lettura;

                    Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " VALORE= " + rilevazione.lettura);

                }
                else
                {
                    Log.d("GEA_LOG_DEBUG", "onCreate Corrispondenza mancante tra lettura nella content e creazione cella lettura "+ letturaIdx + " rilevazione id = " + rilevazioneIdx + " rilevazioni size " + lettura.Rilevazioni.size());
                }
            }
            else Log.d("GEA_LOG_DEBUG","LETTURA IS NULLA");
            // The config is read even when lettura is null, so config-driven branches in initView
            // always have it.
            config = (ReadingConfigViewLettura) getArguments().getSerializable(ARG_CONFIG);

        }


    }

    /**
     * The watcher is attached before initView sets any text, so the values loaded there also run
     * through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_content_lettura,
                container, false);

        mEditTextValue = (EditText)mRootView.findViewById(R.id.contentReadValue);
        mEditTextValue.addTextChangedListener(mEditTextWatcher);

        // initializes the view here only if loadFragment could not do it yet
        if (mHasToLoad) initView(mRootView);

        return mRootView;
    }

    /**
     * Fills the field, label, thumbnail and input limits from the measurement type found in
     * ReadingDataCache. When that type is not found, only the last-reading line is set and an
     * error dialog is shown instead.
     */
    private void initView(View rootView) {
        TipoRilevazione tr;

        // last reading
        mLastReadingText = (TextView)rootView.findViewById(R.id.contentReadingActLastReading);
        if (config.LastReading) {
            // The previous value comes from the first measurement of ReadingContext's current
            // reading, while the date comes from this fragment's reading; the line is hidden when
            // no date is set.
            LetturaRilevazione l = ReadingContext.getCurrentLettura().Rilevazioni.get(0);
            if (lettura.data_lettura_precedente_ente != null && !lettura.data_lettura_precedente_ente.isEmpty()) {
                String sRead = "Ultima lettura: " + l.lettura_precedente_ente + " (" + lettura.data_lettura_precedente_ente + ")";
                mLastReadingText.setText(sRead);
            } else mLastReadingText.setVisibility(View.GONE);
        } else mLastReadingText.setVisibility(View.GONE);

        // Default thumbnail name from the supply type, e.g. fornitura "ACQ" gives
        // "thumb_contatore_acq"; getIdentifier returns 0 when no drawable has that name.
        int id = getResources().getIdentifier(
                "thumb_contatore_" + lettura.fornitura.toLowerCase(),
                "drawable", "it.fenletec.gea5.smat");

        // sets the thumb
        ImageView thumb = (ImageView)rootView.findViewById(R.id.singola_lettura_thumb);

        Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + rilevazione.rilevazione_id + " letturaID= " + rilevazione.let_lettura_id + " tipo= " + rilevazione.tipo_rilevazione);
        if ((tr = ReadingDataCache.getTipoRilevazioneById(rilevazione.tipo_rilevazione)) != null) {
            if (!JavaHelper.isNullOrEmpty(tr.tipo_rilevazione) &&
                    (tr.tipo_rilevazione.equalsIgnoreCase("Cr") ||
                            tr.tipo_rilevazione.equalsIgnoreCase("Ct")) ) {
                // Only types Cr and Ct get a type-specific thumbnail, e.g. "ACQ" and "Cr" give
                // "thumb_contatore_acq_cr".
                String resourceName =
                        "thumb_contatore_" + lettura.fornitura.toLowerCase() + "_" +
                                tr.tipo_rilevazione.toLowerCase();
                id = getResources().getIdentifier(resourceName, "drawable", "it.fenletec.gea5.smat");
            }


            if (!JavaHelper.isNullOrEmpty(tr.etichetta)) {
                // sets the label
                TextView tv = (TextView)rootView.findViewById(R.id.contentReadLabel);
                tv.setText(tr.etichetta);
            }

            // set length
            if(rilevazione.lunghezza_max > 0) {
                // Replaces any filters set by the layout with a single maximum-length filter; a
                // lunghezza_max of 0 or less leaves the field's filters untouched.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(rilevazione.lunghezza_max);
                mEditTextValue.setFilters(FilterArray);
            }

            Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
            // With flag_richiesti_decimali equal to 0 only digits can be typed, so no decimal
            // separator is accepted; a missing contract or any other flag keeps the layout's input
            // type.
            if(appalto != null && appalto.flag_richiesti_decimali == 0){
                mEditTextValue.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }

            thumb.setImageResource(id);

            Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura);
            Log.d("LOG_DB_QUERY", "AFTER SET TEXT RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura + " VALOR SETTATO= " + this.mEditTextValue.getText().toString());


            // For any label other than the counter label, the value shown is the map entry for
            // that label, and the label text replaces the type label set above.
            if (!"Lettura Contatore".equals(config.Label)) {
                    if (JavaHelper.isNullOrEmpty(rilevazione.lettura_map)) {
                        mReadingMap = new HashMap();
                    } else {
                        mReadingMap = UtilityHelper.fromStringToMap(rilevazione.lettura_map);
                    }


                TextView tv = (TextView)rootView.findViewById(R.id.contentReadLabel);
                tv.setText(config.Label);
                // An absent key gives null, which shows as an empty field.
                String mapValue = (String)mReadingMap.get(config.Label);
                Log.d("LOG_DB_QUERY", "RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura + " VALORE CONFIG MAP= " + mapValue );

                mEditTextValue.setText(JavaHelper.isNullOrEmpty(mapValue) ? "" : mapValue);

            }
            // The four blocks below register at most one listener, chosen by the type code; a
            // total type shows the sum that the watcher of its sibling measurements writes under
            // "<type>_<reading id>".
            if (tr.tipo_rilevazione.equals("AT")) {
                listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // Fires for any key in the shared file, so the key is checked against this
                        // reading's AT entry. A removed key reads back as "" and clears the field.
                        if(key.equals("AT_" + lettura.lettura_id)) {

                            String totale = sharedPreferences.getString("AT_" + lettura.lettura_id, "");
                            for (int i = 0; i < lettura.Rilevazioni.size(); i++) {
                                if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("AT")) {
                                    lettura.Rilevazioni.get(i).lettura = totale;

                                    mEditTextValue.setText(totale);
                                }
                            }
                        }
                    }
                };
                // The listener fires on every later write to the file, including writes made by
                // other fragments' watchers.
                sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
            }

            // Same pattern as AT, for the R1–R3 total stored under the RT key.
            if (tr.tipo_rilevazione.equals("RT")) {
                listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if(key.equals("RT_" + lettura.lettura_id)) {

                            String totale = sharedPreferences.getString("RT_" + lettura.lettura_id, "");
                            for (int i = 0; i < lettura.Rilevazioni.size(); i++) {
                                if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("RT")) {
                                    lettura.Rilevazioni.get(i).lettura = totale;

                                    mEditTextValue.setText(totale);
                                }
                            }
                        }
                    }
                };
                sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
            }

            // Same pattern as AT, for the EA1–EA3 total stored under the EAT key.
            if (tr.tipo_rilevazione.equals("EAT")) {
                listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if(key.equals("EAT_" + lettura.lettura_id)) {

                            String totale = sharedPreferences.getString("EAT_" + lettura.lettura_id, "");
                            for (int i = 0; i < lettura.Rilevazioni.size(); i++) {
                                if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("EAT")) {
                                    lettura.Rilevazioni.get(i).lettura = totale;

                                    mEditTextValue.setText(totale);
                                }
                            }
                        }
                    }
                };
                sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
            }

            // Same pattern as AT, for the P1–P3 total stored under the PT key.
            if (tr.tipo_rilevazione.equals("PT")) {
                listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if (key.equals("PT_" + lettura.lettura_id)) {

                            String totale = sharedPreferences.getString("PT_" + lettura.lettura_id, "");
                            for (int i = 0; i < lettura.Rilevazioni.size(); i++) {
                                if (lettura.Rilevazioni.get(i).tipo_rilevazione.equals("PT")) {
                                    lettura.Rilevazioni.get(i).lettura = String.valueOf(totale);

                                    mEditTextValue.setText(totale);
                                }
                            }
                        }
                    }
                };
                sharedPreferences.registerOnSharedPreferenceChangeListener(listener);

            }

            // The stored value is set last, after the map label branch above, and only for the
            // counter label, so the map value shown for other labels is kept.
            if ("Lettura Contatore".equals(config.Label)) mEditTextValue.setText(rilevazione.lettura);

            Log.d("LOG_DB_QUERY", " END INITVIEW RILEVAZIONE id=" + this.rilevazione.rilevazione_id + " letturaID= " + this.rilevazione.let_lettura_id + " VALORE= " + this.rilevazione.lettura + " END INIT VIEW");




        }
        else {
            showErrorDialog();
        }
    }

    /**
     * Blocking dialog shown when the measurement type is not in the cache; it cannot be dismissed
     * except by closing the activity.
     */
    private void showErrorDialog() {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getContext());
        a_builder.setTitle("Attenzione!")
                .setMessage("Non è possibile proseguire con l'operazione.\nContattare " +
                        "assistenza Acme.\nCodice errore: tipi_rilevazione")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert);
        a_builder.setPositiveButton("Chiudi lettura", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ends the whole hosting activity, not only this fragment.
                getActivity().finish();
            }
        });
        AlertDialog alert = a_builder.create();
        // shows the dialog only if the fragment is active
        if (isLetturaActive()) alert.show();
    }

    /**
     * Runs initView now if the view is already built, otherwise defers it to onCreateView through
     * mHasToLoad.
     */
    @Override
    public void loadFragment() {
        super.loadFragment();
        if (mRootView != null) {
            // the view already exists: initialize it now,
            // otherwise onCreateView will do it
            initView(mRootView);
            mHasToLoad = false;
        }
        else mHasToLoad = true;
    }

    /**
     * Registers with EventBus so onEvent receives ReadingContentMessageEvent posts, including this
     * instance's own posts from the text watcher.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        // Unregistered before the superclass detaches, so no event reaches a fragment that is no
        // longer attached.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }


    /**
     * Constructed with isLetturaActive as its guard, so the work below is tied to the active
     * reading. It keeps the measurement value, the posted event and the stored totals in step with
     * the field.
     */
    private TextWatcher mEditTextWatcher = new GuardedTextWatcher(this::isLetturaActive) {

        @Override
        public void afterTextChangedGuarded(Editable editable) {
            Log.d("LOG_READING_CONTENT", "ACTIVE, TEXT READING CHANGED: " + (editable != null ? editable.toString() : "NULL->EMPTY"));
            UtilityHelper.LogStep(getActivityFrag(),"GEA_STEP", "LETTURE_DETTAGLIO: " + ReadingContentLetturaFragment.this.lettura.lettura_id + " LETTURA = " + (editable != null ? editable.toString() : "vuota") );
            // An empty or null editable stores "" as the measurement value.
            rilevazione.lettura = editable != null ? editable.toString() : "";
            // onEvent sets stopEventPropagation while it writes a computed parent sum, so that
            // setText updates the value here without posting another event.
            if (!stopEventPropagation) {
                // check signaling
                ReadingContentMessageEvent signal =
                        new ReadingContentMessageEvent(lettura.lettura_id,
                                "rilevazioni",
                                editable != null ? editable.toString() : null);
                // Carries the measurement id, so receivers can tell which measurement changed.
                signal.id = rilevazione.rilevazione_id;

                EventBus.getDefault().post(signal);
            }

            // Any edit of an A1, A2 or A3 measurement resums all three rows of the reading, not
            // just the edited one.
            if (rilevazione.tipo_rilevazione.equals("A1") || rilevazione.tipo_rilevazione.equals(("A2")) || rilevazione.tipo_rilevazione.equals(("A3"))) {


                // null marks "no row parsed yet", so a total of 0 can be told apart from no total at
                // all. Rows that fail to parse, such as empty ones, are skipped, so A1 = 10.5, A2
                // empty, A3 = 2 gives 12.5.
                BigDecimal counterAT = null;
                // Rows of other types fall through the switch untouched.
                for (LetturaRilevazione l : lettura.Rilevazioni) {
                    switch (l.tipo_rilevazione) {
                        case ("A1"):
                        case ("A2"):
                        case ("A3"): {

                            // A null value fails at trim and non-numeric text fails in the
                            // BigDecimal constructor; both are caught, so that row is skipped.
                            try {
                                BigDecimal localCounter = new BigDecimal(l.lettura.trim());

                                if (counterAT == null) {
                                    counterAT = BigDecimal.ZERO;
                                }
                                // Summing in BigDecimal avoids binary rounding in the addition,
                                // e.g. 0.1 + 0.2 gives 0.3 and not 0.30000001.
                                counterAT = counterAT.add(localCounter);
                            } catch (Exception e) {
                                Log.d("ATTENZIONE", "La lettura è vuota, quindi non si puo sommare il totalizzatore");

                            }
                        }
                    }
                }
                // The key uses let_lettura_id, while the AT listener builds its key from
                // lettura.lettura_id; the total reaches it only when both ids are equal.
                if (counterAT != null) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("AT_" + rilevazione.let_lettura_id, plainWithOneDecimal(counterAT));
                    editor.apply();
                }
                else
                {
                    // When no row parses, the key is removed, so the AT field is cleared rather
                    // than left showing an old total.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("AT_" + rilevazione.let_lettura_id);
                    editor.apply();
                }


            }
            // Same summing as the A group, for R1–R3, e.g. R1 "3" and R2 "4.25" store "7.25" under
            // RT.
            if (rilevazione.tipo_rilevazione.equals("R1") || rilevazione.tipo_rilevazione.equals(("R2")) || rilevazione.tipo_rilevazione.equals(("R3"))) {


                BigDecimal counterRT = null;

                for (LetturaRilevazione l : lettura.Rilevazioni) {
                    switch (l.tipo_rilevazione) {
                        case ("R1"):
                        case ("R2"):
                        case ("R3"): {

                            try {
                                BigDecimal localCounter = new BigDecimal(l.lettura.trim());

                                if (counterRT == null) {
                                    counterRT = BigDecimal.ZERO;
                                }
                                counterRT = counterRT.add(localCounter);
                            } catch (Exception e) {
                                Log.d("ATTENZIONE", "La lettura è vuota, quindi non si puo sommare il totalizzatore");

                            }
                        }
                    }
                }
                // Writes the RT total, or removes the key when no R row parsed.
                if (counterRT != null) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("RT_" + rilevazione.let_lettura_id, plainWithOneDecimal(counterRT));
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("RT_" + rilevazione.let_lettura_id);
                    editor.apply();
                }

            }
            // Same summing for EA1–EA3, stored under the EAT key.
            if (rilevazione.tipo_rilevazione.equals("EA1") || rilevazione.tipo_rilevazione.equals(("EA2")) || rilevazione.tipo_rilevazione.equals(("EA3"))) {


                BigDecimal counterEAT = null;

                for (LetturaRilevazione l : lettura.Rilevazioni) {
                    switch (l.tipo_rilevazione) {
                        case ("EA1"):
                        case ("EA2"):
                        case ("EA3"): {

                            try {
                                BigDecimal localCounter = new BigDecimal(l.lettura.trim());

                                if (counterEAT == null) {
                                    counterEAT = BigDecimal.ZERO;
                                }
                                counterEAT = counterEAT.add(localCounter);

                            } catch (Exception e) {
                                Log.d("ATTENZIONE", "La lettura è vuota, quindi non si puo sommare il totalizzatore");

                            }
                        }
                    }
                }
                if (counterEAT != null) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("EAT_" + rilevazione.let_lettura_id, plainWithOneDecimal(counterEAT));
                    editor.apply();
                }
                else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("EAT_" + rilevazione.let_lettura_id);
                    editor.apply();
                }

            }
            // Same summing for P1–P3, stored under the PT key.
            if (rilevazione.tipo_rilevazione.equals("P1") || rilevazione.tipo_rilevazione.equals(("P2")) || rilevazione.tipo_rilevazione.equals(("P3"))) {


                BigDecimal counterPT = null;

                for (LetturaRilevazione l : lettura.Rilevazioni) {
                    switch (l.tipo_rilevazione) {
                        case ("P1"):
                        case ("P2"):
                        case ("P3"): {

                            try {
                                BigDecimal localCounter = new BigDecimal(l.lettura.trim());

                                if (counterPT == null) {
                                    counterPT = BigDecimal.ZERO;
                                }
                                counterPT = counterPT.add(localCounter);

                            } catch (Exception e) {
                                Log.d("ATTENZIONE", "La lettura è vuota, quindi non si puo sommare il totalizzatore");

                            }
                        }
                    }
                }
                if (counterPT != null) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("PT_" + rilevazione.let_lettura_id, plainWithOneDecimal(counterPT));
                    editor.apply();
                }
                else
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("PT_" + rilevazione.let_lettura_id);
                    editor.apply();
                }
            }

        }
    };

    /**
     * Reports modified data whenever the field holds any text, so a pre-filled value also counts
     * as modified.
     */
    @Override
    public boolean hasModifiedData() {
        Log.d("LOG_READING_CONTENT", "READING HAS MODIFIED DATA");
        View CV = getView();
        return !JavaHelper.isNullOrEmpty(((EditText)CV.findViewById(R.id.contentReadValue))
                .getText().toString());
    }

    @Override
    public boolean validateData() {
        return true;
    }

    /**
     * Copies the field text into the measurement. For labels other than the counter label, it also
     * stores the text in the serialized label map.
     */
    @Override
    public void saveCurrentFragment() {
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        // When the contract's offuscamento_campi_609 is 1 and acc is "A", nothing is written and
        // the loaded value is kept.
        if (appalto.offuscamento_campi_609 != null && lettura.acc.equals("A") && (appalto.offuscamento_campi_609 == 1)){
            Log.d("SAVING READING", "saveCurrentFragment() skipped: lettura.acc.equals(\"A\") && appalto.offuscamento_campi_609 == 1");
            return;
        }
        Log.d("LOG_READING_CONTENT", "READING SAVE CURRENT FRAGMENT");
        // Taken before any change, so the comparison below sees the value from the previous load
        // or save.
        String oldItemValue = mLoadedLettura;
        View CV = getView();
        if (CV != null && mEditTextValue != null) {
            if ("Lettura Contatore".equals(config.Label)) rilevazione.lettura = (mEditTextValue!=null && mEditTextValue.getText()!=null ? mEditTextValue.getText().toString() : null );
            else {
                // The map is reparsed from the stored string when present, otherwise the one built
                // in initView is reused, so entries for other labels survive.
                if (rilevazione.lettura_map != null) {
                    mReadingMap = UtilityHelper.fromStringToMap(rilevazione.lettura_map);
                }
                mReadingMap.put(config.Label, (mEditTextValue!=null && mEditTextValue.getText()!=null ? mEditTextValue.getText().toString() : null));
                rilevazione.lettura_map = UtilityHelper.fromMaptoString(mReadingMap);
            }
            // Runs for every label, so after a save lettura holds the field text even when the
            // text was also put in the map.
            rilevazione.lettura = (mEditTextValue!=null && mEditTextValue.getText()!=null ? mEditTextValue.getText().toString() : null );
        }

        // The reading time is refreshed only on a real change from a known value; a measurement
        // loaded as null never gets a time here.
        if (oldItemValue != null && !oldItemValue.equals(rilevazione.lettura)) {
            rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
        }
        mLoadedLettura = rilevazione.lettura;
    }

    /**
     * Shows the keyboard on the value field and puts the cursor after the existing text, so typing
     * appends.
     */
    @Override
    public void requestFocus() {
        Log.d("LOG_READING_CONTENT", "READING REQUEST FOCUS");
        final EditText v = ((EditText)(getView().findViewById(R.id.contentReadValue)));
        UIHelper.focusAndKeyboard(getActivity(), v);
        UIHelper.editTextMoveCursorToEnd(v);
    }

    /**
     * Called by EventBus for every ReadingContentMessageEvent. It only acts when this measurement
     * is its own parent, filling the field with the sum of its children.
     */
    public void onEvent(ReadingContentMessageEvent signal) {
        Log.d("LOG_READING_CONTENT", "READING  SIGNAL ON EVENT");
        // A Lettura_id of 0 reaches every fragment; any other id reaches only fragments of that
        // reading.
        if (signal.Lettura_id != 0 && signal.Lettura_id != lettura.lettura_id) return;

        // A measurement is a parent when its padre_id equals its own id; children are the other
        // rows of the same reading whose padre_id points to it.
        if (rilevazione.padre_id != null && Objects.equals(rilevazione.padre_id, rilevazione.rilevazione_id)) {
            // the parent value is the sum of all its children's readings
            BigDecimal sum = new BigDecimal(0);

            for (LetturaRilevazione le : lettura.Rilevazioni) {
                // Skips the parent's own row, since its padre_id also matches.
                if (!Objects.equals(le.rilevazione_id, rilevazione.rilevazione_id) && Objects.equals(le.padre_id, rilevazione.rilevazione_id)) {
                    if (!JavaHelper.isNullOrEmpty(le.lettura)) {
                        sum = sum.add(new BigDecimal(le.lettura));
                    }
                    else {
                        // One empty child stops the sum and makes the field editable again, so the
                        // parent can be typed by hand until every child has a value.
                        mEditTextValue.setEnabled(true);
                        return;
                    }
                }
            }


            // Set around setText so the watcher updates the value and totals but posts no new
            // event, which would otherwise trigger this handler again.
            stopEventPropagation = true;
            // Shows at most two decimals with '.' as separator whatever the device locale, e.g.
            // children 10.25 and 2 give "12.25", and 3.00 shows as "3".
            DecimalFormat df = new DecimalFormat("0.##",
                    new DecimalFormatSymbols(Locale.ENGLISH));

            mEditTextValue.setText(df.format(sum));
            mEditTextValue.setEnabled(false);
            stopEventPropagation = false;
        }
    }

    // Same text as the former float form ("12.0", "12.5"), but exact and never in exponent form.
    private static String plainWithOneDecimal(BigDecimal value) {
        // stripTrailingZeros gives "12" for 12.00 and 1E+2 for 100, and setScale(1) turns them
        // into "12.0" and "100.0". A value such as 12.345 keeps its three decimals.
        BigDecimal v = value.stripTrailingZeros();
        if (v.scale() < 1) v = v.setScale(1);
        return v.toPlainString();
    }
}
