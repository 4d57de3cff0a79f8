/*
 * Edits the reading-navigation filters and sort order held in the shared static AppState.Filters,
 * with some values also written to AppState.OldFilters. onCreate inflates the layout and calls
 * bindFilterViews, which loads the options from FiltersDAO and CommonsDAO, sets every control from
 * the current AppState values and wires the listeners. The notice-date, date-time and load dialogs
 * write AppState.Filters and then refresh their button's label. The sort order comes back from
 * ReadingSortActivity through onActivityResult. filtersBtnReturn collects the remaining toggle
 * states through filtersModify and finishes with RESULT_OK; removeAllFilters clears everything and
 * also finishes with RESULT_OK.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.adapter.FilterExpandableListAdapter;
import app.ui.BaseActivity;
import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import it.fenletec.gea5.activities.reading.ReadingSortActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Screen that edits the filter and sort settings of the reading queues held in AppState. Most
 * toggles write AppState.Filters directly as they change, while the supply, periodicity,
 * accessibility, house-number and notice toggles are copied into the queues only by filtersModify.
 */
public class ActivityNavFilters extends BaseActivity {

    /**
     * Scratch list that is reused: each category section of filtersModify and bindFilterViews
     * overwrites it with that category's DAO items before looping, so it only holds the items of
     * the last section run.
     */
    private List<ListboxItemWrapper> filterItems;
    /**
     * These buttons are assigned in bindFilterViews and read by the refresh*Label methods, so
     * those methods must not run before bindFilterViews has run.
     */
    private Button filtersButton;
    private Button filterAvvisiButton;
    private Button filterDatetimeButton;
    private Button filterCarichiButton;

    /**
     * These toggles are kept as fields because filtersModify reads them when the screen is left
     * and the mutual-exclusion handlers change them; all of them are assigned in bindFilterViews.
     */
    private ToggleButton civiciPariToggle;
    private ToggleButton civiciDispariToggle;
    private ToggleButton avvisiRilasciatiToggle;
    private ToggleButton avvisiDaRilasciareToggle;
    private ToggleButton oldestReadingToggle;
    private ToggleButton filtersIncludiSenzaScadenzaToggle;

    // Datetime filter
    private Map<String,List<String>> readingDatetimes;
    /**
     * Keys of readingDatetimes, sorted in showDatetimeDialog; the dialog's group positions index
     * into this list, so it must be built in the same order that is handed to the adapter.
     */
    private List<String> filterDatetime;
    /**
     * Kept so that the no-expiration button and a child click can close the date-time dialog from
     * outside the builder.
     */
    private AlertDialog alertDatetime;

    /**
     * RESULT_OK is set before filtersModify runs; if filtersModify throws, the exception is only
     * logged, finish is skipped and the screen stays open.
     */
    public void filtersBtnReturn(View view) {
        try {
            setResult(RESULT_OK);
            filtersModify(view);

            finish();
        }catch(Exception ex){
            Log.e("FENLETEC", "Errore finish " + ex);
        }
    }

    /**
     * For each of the three categories it resolves each item's toggle by resource name and stores
     * the ids of the checked toggles. An item with no matching toggle in the layout is skipped,
     * because getIdentifier returns 0 for an unknown name.
     */
    public void filtersModify (View view) {
        Log.d("GEA_LOG_DEBUG", "READING FILTERS--> CALLED FROM APPLY");
        AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: FILTRI APPLICATI");

        // FILTRO FORNITURE ESCLUSE
        filterItems = FiltersDAO.getFornitura();
        ArrayList<String> forniture = new ArrayList<>();
        // When the DAO returns no items, the loop is skipped and an empty list is stored, which
        // clears any earlier selection for that category.
        if (filterItems.size() > 0) {
            for (ListboxItemWrapper item : filterItems) {
                // The id is built as prefix plus item id: an item with id "G" resolves to
                // R.id.filtersForG.
                int id = getResources().getIdentifier("filtersFor" + item.getId(), "id", getPackageName());
                if (id > 0) {
                    ToggleButton toggle = findViewById(id);
                    if (toggle.isChecked()) {
                        forniture.add(item.getId());
                    }
                }
            }
        }
        // Filters and OldFilters receive the same ArrayList object, so a later change made through
        // either one is seen by the other. The same holds for the two lists below.
        AppState.Filters.fornituraIds = forniture;
        AppState.OldFilters.fornituraIds = forniture;

        // FILTRO PERIODICITA' ESCLUSE
        filterItems = FiltersDAO.getPeriodicita();
        ArrayList<String> periodicita = new ArrayList<>();
        if (filterItems.size() > 0) {
            for (ListboxItemWrapper item : filterItems) {
                int id = getResources().getIdentifier("filtersPer" + item.getId(), "id", getPackageName());
                if (id > 0) {
                    ToggleButton toggle = findViewById(id);
                    if (toggle.isChecked()) {
                        periodicita.add(item.getId());
                    }
                }
            }
        }
        AppState.Filters.periodicitaIds = periodicita;
        AppState.OldFilters.periodicitaIds = periodicita;

        // FILTRO ACCESSIBILITA'
        filterItems = FiltersDAO.getAccessibilita();
        ArrayList<String> liteEscluse = new ArrayList<>();
        if (filterItems.size() > 0) {
            for (ListboxItemWrapper item : filterItems) {
                int id = getResources().getIdentifier("filtersAcc" + item.getId(), "id", getPackageName());
                if (id > 0) {
                    ToggleButton toggle = findViewById(id);
                    if (toggle.isChecked()) {
                        liteEscluse.add(item.getId());
                    }
                }
            }
        }
        AppState.Filters.accessibilitaIds = liteEscluse;
        AppState.OldFilters.accessibilitaIds = liteEscluse;

        // CIVICI
        AppState.OldFilters.civiciDispari = civiciDispariToggle.isChecked();
        AppState.OldFilters.civiciPari = civiciPariToggle.isChecked();

        AppState.Filters.civiciDispari = civiciDispariToggle.isChecked();
        AppState.Filters.civiciPari = civiciPariToggle.isChecked();

        // AVVISI
        AppState.Filters.avvisiDaRilasciare = avvisiDaRilasciareToggle.isChecked();
        AppState.Filters.avvisiRilasciati = avvisiRilasciatiToggle.isChecked();

        // FILTRO LETTURA PIU' VECCHIA
        AppState.Filters.oldestReading = oldestReadingToggle.isChecked();

        // FILTRO SENZA SCADENZA
        AppState.Filters.includiAccessibili = filtersIncludiSenzaScadenzaToggle.isChecked();
    }

    /**
     * A light background marks the filter as active and dark grey as inactive. The date is
     * formatted in the device's short date style. avvisiWithoutDate only adds a suffix and is
     * ignored while avvisoDate is null.
     */
    private void refreshAvvisiLabel() {
        String label = "";
        if (AppState.Filters.avvisoDate != null) {
            label = "Avvisi entro il " + DateFormat.getDateFormat(this).format(AppState.Filters.avvisoDate);
            if (AppState.Filters.avvisiWithoutDate) {
                label += " (+ senza limite)";
            }
            filterAvvisiButton.setBackgroundColor(getResources().getColor(R.color.toggleLight));
            filterAvvisiButton.setText(label);
        } else {
            filterAvvisiButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
            filterAvvisiButton.setText(R.string.filter_avvisi);
        }
    }

    /**
     * The label is CaricoTerminale.toString(), which is the same text that the ArrayAdapter in
     * showCaricoDialog shows for each load.
     */
    private void refreshCaricoLabel() {
        String label = "";
        if (AppState.Filters.caricoTerminale != null) {
            label = AppState.Filters.caricoTerminale.toString();
            filterCarichiButton.setBackgroundColor(getResources().getColor(R.color.toggleLight));
            filterCarichiButton.setText(label);
        } else {
            filterCarichiButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
            filterCarichiButton.setText(R.string.filter_carichi);
        }
    }

    /**
     * The marker value "endDateWithoutExpiration" shows a fixed string, so the null mTimeEnd
     * stored with it is never printed. Any other non-blank date is shown as date, space, time:
     * mDateEnd "A" with mTimeEnd "B" reads "A B".
     */
    private void refreshDatetimeLabel() {
        if (!StringUtils.isBlank(AppState.Filters.mDateEnd)) {
            filterDatetimeButton.setBackgroundColor(getResources().getColor(R.color.toggleLight));
            if (AppState.Filters.mDateEnd.equals("endDateWithoutExpiration")) {
                filterDatetimeButton.setText(R.string.filter_datetime_no_expiration);
            } else {
                filterDatetimeButton.setText(AppState.Filters.mDateEnd + " " + AppState.Filters.mTimeEnd);
            }
        } else {
            filterDatetimeButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
            filterDatetimeButton.setText(R.string.filter_datetime);
        }
    }

    /**
     * The background is set light first and is switched to dark grey only for sortType 0, the
     * sequence order, which this label treats as "no sort chosen". Example: sortType 3 gives the
     * sort_reading text, a space and lettura_sort_giro, on a light background. A value outside 0–9
     * keeps the sequence label but stays light.
     */
    public void refreshSortLabel () {
        String btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_sequenza);
        filtersButton.setBackgroundColor(getResources().getColor(R.color.toggleLight));
        switch (AppState.Filters.sortType) {
            case 0:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_sequenza);
                filtersButton.setBackgroundColor(getResources().getColor(R.color.darkGrey));
                break;
            case 1:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_indirizzo);
                break;
            case 2:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_vie);
                break;
            case 3:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_giro);
                break;
            case 4:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_zona);
                break;
            case 5:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_progressive);
                break;
            case 6:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_appuntamento);
                break;
            case 7:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_carico_giro);
                break;
            case 8:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_zona_libro_pag_istr);
                break;
            case 9:
                btnLabel = getResources().getString(R.string.sort_reading) + " " + getResources().getString(R.string.lettura_sort_prog_carico_zona_libro_pag_istr);
                break;
            default:
                break;
        }
        filtersButton.setText(btnLabel);
    }

    /**
     * The request code is not compared in onActivityResult, which accepts any RESULT_OK result as
     * a sort choice.
     */
    private void openSortActivity (View view) {
        try {
            Log.d("GEA_LOG_DEBUG", "READING FILTERS--> ORDER");
            Intent intent = new Intent(this, ReadingSortActivity.class);
            int REQUEST_CODE = 50003;
            startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception ex) {
            Log.e("ORDINAMENTO", "Errore finestra ordinamento " + ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int sortType;
        // Any result other than RESULT_OK, including a cancelled sort screen, keeps the current
        // order and its label.
        if (resultCode == RESULT_OK){
            // Bundle.getInt returns 0 when "res_sort_type" is missing, which falls back to
            // sequence order.
            sortType = data.getExtras().getInt("res_sort_type");
            AppState.Filters.sortType = sortType;
            refreshSortLabel();
            Log.i("ORDINAMENTO", "Ordine selezionato=" + AppState.Filters.sortType );
        } else {
            refreshSortLabel();
        }
    }

    /**
     * Together with the three handlers below, this keeps each pair mutually exclusive: checking
     * one toggle unchecks its partner. The partner's listener then fires with checked false and
     * does nothing, so the calls do not loop. Both toggles may still be off. These handlers do not
     * write AppState; filtersModify reads the toggles later.
     */
    private void uncheckAvvisiRilasciati(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            avvisiRilasciatiToggle.setChecked(!checked);
        }
    }

    private void uncheckAvvisiDaRilasciare(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            avvisiDaRilasciareToggle.setChecked(!checked);
        }
    }

    private void uncheckCiviciDispari(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            civiciDispariToggle.setChecked(!checked);
        }
    }

    private void uncheckCiviciPari(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            civiciPariToggle.setChecked(!checked);
        }
    }

    /**
     * The date strings are built index by index from limiti, so the list position the user checks
     * maps straight back to its Date. An empty list shows a toast, and no dialog opens.
     */
    private void showAvvisiDialog (View view) {
        final List<Date> limiti = ReadingsDAO.getLimitiAvviso();
        if (limiti.isEmpty()) {
            Toast.makeText(this, "Nessun valore disponibile per la filtrazione", Toast.LENGTH_SHORT).show();
            return;
        }

        final String [] date = new String[limiti.size()];
        for (int i =0;i< limiti.size(); i++) {
            Date d = (Date) limiti.get(i);
            date[i] = DateFormat.getDateFormat(this).format(d);
        }

        final CheckBox includi = new CheckBox(this);
        includi.setText("Includi senza limite");
        includi.setTextColor(Color.parseColor("#8AFFFFFF"));
        includi.setPadding(0, AppUtils.dpToPx(8), 0, AppUtils.dpToPx(8));

        // The item listener is null, so a tap only marks an item, with none marked at the start
        // (-1). The choice is read only when OK is pressed.
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Mostra avvisi entro il")
                .setSingleChoiceItems(date, -1, null)
                .setView(includi)
                .setNegativeButton("Rimuovi filtro", this::clearAvvisiFilter)
                .create();

        // The positive button is added after create() because its lambda needs the finished alert
        // to read the checked position.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                (dialogInterface, i) -> applyAvvisiSelection(alert, limiti, includi, dialogInterface, i));

        alert.show();
    }

    /**
     * Position -1 means no date was picked: the dialog closes and the filter stays as it was.
     * Otherwise the date and the checkbox state are both stored.
     */
    private void applyAvvisiSelection(final AlertDialog alert, List<Date> limiti, CheckBox includi, DialogInterface dialogInterface, int i) {
        int selection = alert.getListView().getCheckedItemPosition();
        if (selection == -1) {
            dialogInterface.dismiss();
            return;
        }

        AppState.Filters.avvisoDate = limiti.get(selection);
        AppState.Filters.avvisiWithoutDate = includi.isChecked();
        dialogInterface.dismiss();
        refreshAvvisiLabel();
    }

    /**
     * Handler of the "Rimuovi filtro" button: clears both the date and the no-limit flag, so the
     * label falls back to its inactive state.
     */
    private void clearAvvisiFilter(DialogInterface dialogInterface, int i) {
        AppState.Filters.avvisoDate = null;
        AppState.Filters.avvisiWithoutDate = false;
        dialogInterface.dismiss();
        refreshAvvisiLabel();
    }

    /**
     * It is attached as the Cancel button of the date-time dialog, so cancelling clears the
     * date-time filter instead of just closing the dialog.
     */
    public DialogInterface.OnClickListener resetDatetimeListener = this::resetDatetimeFilter;

    /**
     * Only BUTTON_NEGATIVE clears the filter; any other button index leaves mDateEnd and mTimeEnd
     * unchanged.
     */
    private void resetDatetimeFilter(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            AppState.Filters.mDateEnd = "";
            AppState.Filters.mTimeEnd = "";
            refreshDatetimeLabel();
        }
    }

    /**
     * Stores the marker string that refreshDatetimeLabel recognises, with no time. It dismisses
     * alertDatetime, so the dialog must already have been created.
     */
    private void onWithoutExpirationClicked(View v) {
        AppState.Filters.mDateEnd = "endDateWithoutExpiration";
        AppState.Filters.mTimeEnd = null;
        refreshDatetimeLabel();
        alertDatetime.dismiss();
    }

    /**
     * groupPosition indexes the sorted filterDatetime and childPosition indexes that key's list in
     * readingDatetimes. A key whose list was empty holds the localised "all day" text, which is
     * then stored as mTimeEnd. Returning true marks the click as handled.
     */
    private boolean onDatetimeChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        AppState.Filters.mDateEnd = filterDatetime.get(groupPosition);
        AppState.Filters.mTimeEnd = readingDatetimes.get(AppState.Filters.mDateEnd).get(childPosition);

        //▼ segna la voce selezionata
        parent.setItemChecked(childPosition, true);

        if (alertDatetime != null) {
            alertDatetime.dismiss();
        }

        refreshDatetimeLabel();
        return true;
    }

    /**
     * readingDatetimes is loaded once in bindFilterViews; each opening rebuilds only the sorted
     * key list and the adapter from it.
     */
    private void showDatetimeDialog(View view) {
        try {
            Log.d("GEA_LOG_DEBUG", "READING FILTERS--> DATETIME");
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(R.string.alert_filter_datetime);
            LayoutInflater li = LayoutInflater.from(this);
            View root = li.inflate(R.layout.alert_dialog_filter_datetime, null);
            root.findViewById(R.id.without_expiration_button).setOnClickListener(v -> onWithoutExpirationClicked(v));
            ExpandableListView elv = root.findViewById(R.id.dialog_list);

            //▼ ordina lista
            filterDatetime = new ArrayList<>();
            filterDatetime.addAll(readingDatetimes.keySet());
            // compareKeys is plain String.compareTo, so keys sort character by character: "10"
            // comes before "9".
            Collections.sort(filterDatetime, (a, b) -> ActivityNavFilters.compareKeys(a, b));
            for (String key : filterDatetime) {
                List<String> days = readingDatetimes.get(key);
                // The map's own lists are changed in place, so the placeholder stays across
                // openings; the size check keeps it from being added twice. A key that maps to
                // null is left as it is.
                if (days != null && days.size() == 0) {
                    days.add(getString(R.string.filter_all_day));
                }
            }

            FilterExpandableListAdapter adapter = new FilterExpandableListAdapter(this, filterDatetime, readingDatetimes);
            elv.setAdapter(adapter);
            elv.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            elv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onDatetimeChildClick(parent, v, groupPosition, childPosition, id));
            ab.setView(root).setNegativeButton(R.string.std_cancel, resetDatetimeListener);
            alertDatetime = ab.create();
            alertDatetime.show();
        }catch(Exception ex){
            Log.e("ORDINAMENTO", "Errore finestra ordinamento " + ex);
        }
    }

    /**
     * Lexicographic comparison used to order the date-time groups.
     */
    private static int compareKeys(String a, String b) {
        return a.compareTo(b);
    }

    /**
     * which is the adapter position, and the adapter was built from this same list, so it indexes
     * carichi directly. The raw list is cast to CaricoTerminale.
     */
    private void selectCarico(List carichi, DialogInterface dialog, int which) {
        CaricoTerminale carico = (CaricoTerminale) carichi.get(which);
        AppState.Filters.caricoTerminale = carico;
        dialog.dismiss();
        refreshCaricoLabel();
    }

    /**
     * Bound to the dialog's positive button, labelled "Rimuovi filtro", so that button removes the
     * load filter instead of confirming a choice.
     */
    private void clearCaricoFilter(DialogInterface dialog, int which) {
        AppState.Filters.caricoTerminale = null;
        dialog.dismiss();
        refreshCaricoLabel();
    }

    /**
     * carichi was fetched once in bindFilterViews, so loads added after the screen opened are not
     * listed. An empty list only shows a toast.
     */
    private void showCaricoDialog(List carichi, View view) {
        if (carichi.isEmpty()) {
            Toast.makeText(this, "Nessun carico disponibile per la filtrazione", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this).setTitle("Seleziona carico da filtrare").setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, carichi),
                (dialog, which) -> selectCarico(carichi, dialog, which)
        ).setPositiveButton("Rimuovi filtro", this::clearCaricoFilter).show();
    }

    /**
     * For each category, all the toggles known by fixed id are disabled first. Only those matching
     * a DAO item are enabled and checked from the stored ids. If exactly one matches, it is
     * disabled again, so an option with no alternative cannot be changed. Example: getFornitura
     * returns only "E", so filtersForE is set from state, enabled, counted as 1 and then disabled.
     */
    void bindFilterViews() {
        // inibisco Forniture
        findViewById(R.id.filtersForG).setEnabled(false);
        findViewById(R.id.filtersForE).setEnabled(false);
        findViewById(R.id.filtersForA).setEnabled(false);
        findViewById(R.id.filtersForT).setEnabled(false);
        findViewById(R.id.filtersForC).setEnabled(false);
        findViewById(R.id.filtersForR).setEnabled(false);

        // FORNITURE
        filterItems = FiltersDAO.getFornitura();
        if (filterItems.size() > 0) {
            // seleziona toggle dei filtri in base alla context corrente
            int count = 0;  //▼ controllo su quanti toggle attivi sono
            for (ListboxItemWrapper item : filterItems) {
                int id = getResources().getIdentifier("filtersFor" + item.getId(), "id", getPackageName());
                if (id > 0) {
                    ToggleButton toggle = findViewById(id);
                    // When the stored list is null, the toggle keeps the checked state from the
                    // layout.
                    List<String> filters = AppState.Filters.fornituraIds;
                    if (filters != null) {
                        toggle.setChecked(filters.contains(item.getId()));
                    }
                    //▼ abilito click se opzione disponibile al click
                    toggle.setEnabled(true);
                    count++;    //▼ nuovo toggle
                }
            }
            //▼ inibisco toggle forniture se fornitura unica
            if (count == 1) {
                for (ListboxItemWrapper item : filterItems) {
                    int id = getResources().getIdentifier("filtersFor" + item.getId(), "id", getPackageName());
                    if (id > 0) {
                        ToggleButton toggle = findViewById(id);
                        toggle.setEnabled(false);
                    }
                }
            }
        }

        // inibisco Periodicità
        findViewById(R.id.filtersPerE).setEnabled(false);
        findViewById(R.id.filtersPerM).setEnabled(false);
        findViewById(R.id.filtersPerS).setEnabled(false);
        findViewById(R.id.filtersPerC).setEnabled(false);
        findViewById(R.id.filtersPerO).setEnabled(false);

        // PERIODICITA'
        filterItems = FiltersDAO.getPeriodicita();
        if (filterItems.size() > 0) {
            // seleziona toggle dei filtri in base alla context corrente
            int count = 0;  //▼ controllo su quanti toggle attivi sono
            for (ListboxItemWrapper item : filterItems) {
                int id = getResources().getIdentifier("filtersPer" + item.getId(), "id", getPackageName());
                if (id > 0) {
                    ToggleButton toggle = findViewById(id);
                    List<String> filters = AppState.Filters.periodicitaIds;
                    if (filters != null) {
                        toggle.setChecked(filters.contains(item.getId()));
                    }
                    toggle.setEnabled(true);
                    count++;    //▼ nuovo toggle
                }
            }
            //▼ inibisco toggle periodicità se periodicità unica
            if (count == 1) {
                for (ListboxItemWrapper item : filterItems) {
                    int id = getResources().getIdentifier("filtersPer" + item.getId(), "id", getPackageName());
                    if (id > 0) {
                        ToggleButton toggle = findViewById(id);
                        toggle.setEnabled(false);
                    }
                }
            }
        }

        // ACCESSIBILITA'
        findViewById(R.id.filtersAccA).setEnabled(false);
        findViewById(R.id.filtersAccN).setEnabled(false);
        findViewById(R.id.filtersAccP).setEnabled(false);

        filterItems = FiltersDAO.getAccessibilita();
        if (filterItems.size() > 0) {
            // seleziona toggle dei filtri in base alla context corrente
            int count = 0;  //▼ controllo su quanti toggle attivi sono
            for (ListboxItemWrapper item : filterItems) {
                int id = getResources().getIdentifier("filtersAcc" + item.getId(), "id", getPackageName());
                if (id > 0) {
                    ToggleButton toggle = findViewById(id);
                    List<String> filters = AppState.Filters.accessibilitaIds;
                    if (filters != null) {
                        toggle.setChecked(filters.contains(item.getId()));
                    }
                    toggle.setEnabled(true);
                    count++;    //▼ nuovo toggle
                }
            }
            //▼ inibisco toggle accessibilita' se accessibilita' unica
            if (count == 1) {
                for (ListboxItemWrapper item : filterItems) {
                    int id = getResources().getIdentifier("filtersAcc" + item.getId(), "id", getPackageName());
                    if (id > 0) {
                        ToggleButton toggle = findViewById(id);
                        toggle.setEnabled(false);
                    }
                }
            }
        }

        // refreshSortLabel needs filtersButton assigned, so this assignment must come before the
        // call.
        filtersButton = findViewById(R.id.filtersOrdinamento);
        refreshSortLabel();
        filtersButton.setOnClickListener(this::openSortActivity);

        // ▼ filtro lettura più vecchia
        oldestReadingToggle = findViewById(R.id.filtersOldestReading);
        // The state is restored before the listener is attached, so this setChecked writes nothing
        // back through the listener. The controls below follow the same order.
        oldestReadingToggle.setChecked(AppState.Filters.oldestReading);
        oldestReadingToggle.setOnCheckedChangeListener((compoundButton, checked) -> setOldestReadingFilter(compoundButton, checked));

        // ▼ filtro senza scadenza
        filtersIncludiSenzaScadenzaToggle = findViewById(R.id.filtersIncludiSenzaScadenza);
        filtersIncludiSenzaScadenzaToggle.setChecked(AppState.Filters.includiAccessibili);
        filtersIncludiSenzaScadenzaToggle.setOnCheckedChangeListener((buttonView, isChecked) -> setIncludeWithoutExpiration(buttonView, isChecked));

        // ▼ filtro sostituzioni
        ToggleButton withoutClose = findViewById(R.id.filtersPerSostituzioni);
        withoutClose.setChecked(AppState.Filters.showSostituzioni);
        withoutClose.setOnCheckedChangeListener((buttonView, isChecked) -> setSostituzioniFilter(buttonView, isChecked));

        // ▼ filtro non trattati
        ToggleButton todo = findViewById(R.id.filtersNonTrattati);
        todo.setChecked(AppState.Filters.mostraNonTrattati);
        todo.setOnCheckedChangeListener((buttonView, isChecked) -> setNonTrattatiFilter(buttonView, isChecked));


        // ▼ filtro first done
        ToggleButton firstDone = findViewById(R.id.filtersFirstDone);
        firstDone.setChecked(AppState.Filters.showFirstReadingDone);
        firstDone.setOnCheckedChangeListener((buttonView, isChecked) -> setFirstDoneFilter(buttonView, isChecked));

        // ▼ filtro fuori piano
        ToggleButton outPlan = findViewById(R.id.filtersOutPlan);
        outPlan.setChecked(AppState.Filters.showOutOfPLan);
        outPlan.setOnCheckedChangeListener((buttonView, isChecked) -> setOutPlanFilter(buttonView, isChecked));

        // ▼ toggle radio / no radio mutuamente esclusivi
        ToggleButton radio = findViewById(R.id.filtersRadio), noRadio = findViewById(R.id.filtersNoRadio);
        radio.setChecked(AppState.Filters.showRadioCode);
        radio.setOnCheckedChangeListener((buttonView, isChecked) -> onRadioChanged(noRadio, buttonView, isChecked));

        noRadio.setChecked(AppState.Filters.showNoRadioCode);
        noRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onNoRadioChanged(radio, buttonView, isChecked));

        // ▼ filtro solo letture
        ToggleButton onlyRead = findViewById(R.id.filtersOnlyRead);
        onlyRead.setChecked(AppState.Filters.showOnlyRead);
        onlyRead.setOnCheckedChangeListener((buttonView, isChecked) -> setOnlyReadFilter(buttonView, isChecked));

        // avvisi rilasciati
        avvisiRilasciatiToggle = findViewById(R.id.filtersAvvisiRilasciati);

        // avvisi da rilasciare
        avvisiDaRilasciareToggle = findViewById(R.id.filtersAvvisiDaRilasciare);

        // abilito i toggle di filtraggio
        avvisiRilasciatiToggle.setEnabled(true);
        avvisiDaRilasciareToggle.setEnabled(true);
        avvisiRilasciatiToggle.setChecked(AppState.Filters.avvisiRilasciati);
        avvisiDaRilasciareToggle.setChecked(AppState.Filters.avvisiDaRilasciare);

        // toggle mutuamente esclusivi
        avvisiRilasciatiToggle.setOnCheckedChangeListener((compoundButton, checked) -> uncheckAvvisiDaRilasciare(compoundButton, checked));
        avvisiDaRilasciareToggle.setOnCheckedChangeListener((compoundButton, checked) -> uncheckAvvisiRilasciati(compoundButton, checked));

        // civici pari
        civiciPariToggle = findViewById(R.id.filtersCiviciPari);

        // civici dispari
        civiciDispariToggle = findViewById(R.id.filtersCiviciDispari);

        // abilito i toggle di filtraggio
        civiciDispariToggle.setEnabled(true);
        civiciPariToggle.setEnabled(true);
        civiciDispariToggle.setChecked(AppState.Filters.civiciDispari);
        civiciPariToggle.setChecked(AppState.Filters.civiciPari);

        // toggle mutuamente esclusivi
        civiciDispariToggle.setOnCheckedChangeListener((compoundButton, checked) -> uncheckCiviciPari(compoundButton, checked));
        civiciPariToggle.setOnCheckedChangeListener((compoundButton, checked) -> uncheckCiviciDispari(compoundButton, checked));

        // ▼ filtro mostra avvisi entro il giorno scelto
        filterAvvisiButton = findViewById(R.id.filtersAvvisi);
        // The label is refreshed straight after assignment so the button reflects an already
        // active notice filter when the screen opens.
        refreshAvvisiLabel();
        filterAvvisiButton.setOnClickListener(this::showAvvisiDialog);

        // ▼ filtro data ora
        filterDatetimeButton = findViewById(R.id.filtersDatetime);
        refreshDatetimeLabel();
        // Loaded once per bind; showDatetimeDialog reads and changes this map on every opening.
        readingDatetimes = CommonsDAO.getReadingDatetime();
        filterDatetimeButton.setOnClickListener(this::showDatetimeDialog);

        // ▼ filtro carichi
        List carichi = CommonsDAO.getCarichi();
        filterCarichiButton = findViewById(R.id.filtersCarichi);
        refreshCaricoLabel();
        filterCarichiButton.setOnClickListener(v -> showCaricoDialog(carichi, v));

        // ▼ bottone per la pulizia filtri
        findViewById(R.id.filtersRemove).setOnClickListener(this::removeAllFilters);
    }

    /**
     * Finishes without calling filtersModify, so the toggle states on screen are not read.
     * AppState.OldFilters is not touched here, only Filters.clearAll().
     */
    private void removeAllFilters(View view) {
        Log.d("GEA_LOG_DEBUG", "READING FILTERS ALL REMOVED");
        AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: FILTRI RIMOSSI");
        AppState.Filters.clearAll();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * setContentView must come before bindFilterViews, which looks up every view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_filters);

        Log.d("GEA_LOG_DEBUG", "CREATING FILTERS VIEW");
        bindFilterViews();
    }

    /**
     * Writes the value as soon as the toggle changes; filtersModify later copies this same value
     * from the toggle again on return.
     */
    private static void setIncludeWithoutExpiration(CompoundButton v, boolean isChecked) {
        AppState.Filters.includiAccessibili = isChecked;
    }

    /**
     * Like the other static setters below, it takes the button only to fit the listener signature
     * and writes straight to AppState.Filters, so the change stays even if the screen is left
     * without filtersModify.
     */
    private static void setOnlyReadFilter(CompoundButton v, boolean isChecked) {
        AppState.Filters.showOnlyRead = isChecked;
    }

    private static void setNonTrattatiFilter(CompoundButton v, boolean isChecked) {
        AppState.Filters.mostraNonTrattati = isChecked;
    }

    private static void setFirstDoneFilter(CompoundButton v, boolean isChecked) {
        AppState.Filters.showFirstReadingDone = isChecked;
    }

    private static void setSostituzioniFilter(CompoundButton v, boolean isChecked) {
        AppState.Filters.showSostituzioni = isChecked;
    }

    /**
     * Also set again from the toggle by filtersModify when the screen is left through
     * filtersBtnReturn.
     */
    private static void setOldestReadingFilter(CompoundButton v, boolean isChecked) {
        AppState.Filters.oldestReading = isChecked;
    }

    private static void setOutPlanFilter(CompoundButton v, boolean isChecked) {
        AppState.Filters.showOutOfPLan = isChecked;
    }

    /**
     * Checking radio sets the noRadio toggle false, which fires onNoRadioChanged with false and
     * stores showNoRadioCode false; the next line stores the same value. Unchecking radio only
     * clears showRadioCode and leaves noRadio as it is.
     */
    private static void onRadioChanged (ToggleButton noRadio, CompoundButton button, boolean checked) {
        AppState.Filters.showRadioCode = checked;
        if (checked) {
            noRadio.setChecked(!checked);
            AppState.Filters.showNoRadioCode = !checked;
        }
    }

    /**
     * Mirror of onRadioChanged: checking noRadio clears the other toggle and its flag, while
     * unchecking only clears showNoRadioCode.
     */
    private static void onNoRadioChanged (ToggleButton otherRadio, CompoundButton button, boolean checked) {
        AppState.Filters.showNoRadioCode = checked;
        if (checked) {
            otherRadio.setChecked(!checked);
            AppState.Filters.showRadioCode = !checked;
        }
    }

}
