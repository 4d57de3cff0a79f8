/*
 * Search form for readings. The fields are filled from the shared AppState.Filters.searchParams
 * and written back to it on search. Every search returns those criteria as "res_params" with
 * RESULT_OK and shows a ReadingSearchFragment in search_container. A non-empty progressive code
 * takes the launchSearchResults path instead, which also records the selected reading and keeps
 * the results fragment in ReadingSessionState.dataHelper. onBackPressed checks dataHelper to tell
 * which path was taken.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;

import app.reading.ReadingSessionState;
import it.fenletec.gea5.common.reading.ReadingSearchParams;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.smat.R;

import app.ui.BaseActivity;

import reading.ui.ReadingSearchFragment;

/**
 * Search form for readings; criteria live in AppState.Filters.searchParams so they survive
 * leaving and reopening this screen.
 */
public class ReadingSearchActivity extends BaseActivity
{

    /**
     * Set only in onCreate when shared criteria already exist; otherwise it stays null.
     */
    private ReadingSearchParams searchParams;

    /**
     * Kept so onResume can reload the results; it is set only on the path without a progressive
     * code.
     */
    private ReadingSearchFragment searchResultFragment;
    private TextView labelPdr;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed()
    {
        AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCA" + "ONBACKPRESSED");
        // The superclass back step runs first, then the criteria are replaced by an empty set, so
        // the next visit starts blank.
        super.onBackPressed();
        AppState.Filters.searchParams = new ReadingSearchParams();

        // A non-null dataHelper means launchSearchResults put its results in place. That marker is
        // cleared, matricola and progressiveOrder are blanked, and a second back step follows.
        // Otherwise the session's readingIndex is reset to 0.
        if(ReadingSessionState.dataHelper!=null)
        {
            int oldReading=-1;
            int newReading=-1;
            ReadingSessionState.dataHelper=null;
            AppState.Filters.searchParams.matricola="";
            AppState.Filters.searchParams.progressiveOrder="";

            if((ReadingSessionState.getCurrentReading()!=null)&&(ReadingSessionState.selectedReading!=null))
            {
                oldReading=ReadingSessionState.getCurrentReading().lettura_id;
                newReading= ReadingSessionState.selectedReading.lettura_id;
            }
            super.onBackPressed();
        }
        else{
            ReadingSessionState.readingIndex = 0;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_search);

        labelPdr = (TextView) findViewById(R.id.labelPDR);

        // The PDR label comes from the current reading's appalto_id; with no current reading the
        // label keeps its layout text.
        if (ReadingSessionState.getCurrentReading() != null) {
            String pdrLabel = CommonsDAO.getPDRLabelByAppaltoId(ReadingSessionState.getCurrentReading().appalto_id);
            labelPdr.setText(pdrLabel);
        }
        // Puts earlier criteria back into the fields. On a first visit it creates an empty set, so
        // the search click can write fields without a null check.
        if (AppState.Filters.searchParams != null) {
            searchParams = AppState.Filters.searchParams;
            setFieldText(R.id.readingSearchTxtNominativo, searchParams.nominativo);
            setFieldText(R.id.readingSearchTxtCodiceUtente, searchParams.codiceUtente);
            setFieldText(R.id.readingSearchTxtPDR, searchParams.pdr);
            setFieldText(R.id.readingSearchTxtMatricola, searchParams.matricola);
            setFieldText(R.id.readingSearchTxtProgressiveCode, searchParams.progressiveOrder);
        }
        else {
            AppState.Filters.searchParams = new ReadingSearchParams();
        }

        DialogUtils.showKeyboardForId(this, R.id.readingSearchTxtNominativo);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (searchResultFragment != null)
            searchResultFragment.reload();
    }

    /**
     * Blanks all five fields and swaps in a fresh criteria object; the searchParams field still
     * refers to the old object.
     */
    public void readingSearchBtnClearClick(View view)
    {
        AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA PARAMETRI PULITI");
        setFieldText(R.id.readingSearchTxtNominativo, null);
        setFieldText(R.id.readingSearchTxtCodiceUtente, null);
        setFieldText(R.id.readingSearchTxtPDR, null);
        setFieldText(R.id.readingSearchTxtProgressiveCode, null);
        setFieldText(R.id.readingSearchTxtMatricola, null);
        AppState.Filters.searchParams = new ReadingSearchParams();;
    }

    public void readingSearchBtnSearchClick(View view)
    {
        try {
            AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA ESEGUITA");
            Intent resIntent = new Intent();

            Bundle b = new Bundle();
            // All five fields are copied into the shared criteria before the path is chosen, so
            // both paths return what the user typed.
            AppState.Filters.searchParams.nominativo = getFieldText(R.id.readingSearchTxtNominativo);
            AppState.Filters.searchParams.codiceUtente = getFieldText(R.id.readingSearchTxtCodiceUtente);
            AppState.Filters.searchParams.pdr = getFieldText(R.id.readingSearchTxtPDR);
            AppState.Filters.searchParams.matricola = getFieldText(R.id.readingSearchTxtMatricola);
            AppState.Filters.searchParams.progressiveOrder = getFieldText(R.id.readingSearchTxtProgressiveCode);

            AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA ESEGUITA con i seguenti paramtri: " +
                    "NOMINATIVO=" + AppState.Filters.searchParams.nominativo + " COD.UTENTE= " + AppState.Filters.searchParams.codiceUtente
                    + " PDR= " + AppState.Filters.searchParams.pdr + " MATRICOLA= " + AppState.Filters.searchParams.matricola + " PROGRESSIVO= "
                    + AppState.Filters.searchParams.progressiveOrder);

            // A progressive code such as "12" goes to launchSearchResults; null or "" takes the
            // general results path below.
            if((AppState.Filters.searchParams.progressiveOrder!=null)&&(!AppState.Filters.searchParams.progressiveOrder.isEmpty())){
                launchSearchResults();
            }
            else{
                // The shared criteria just filled from the fields are returned with the result.
                b.putSerializable("res_params", AppState.Filters.searchParams);
                resIntent.putExtras(b);
                setResult(RESULT_OK, resIntent);

                DialogUtils.hideKeyboard(this);
                searchResultFragment = ReadingSearchFragment.newInstance();
                // Set only here; launchSearchResults creates its fragment without this flag.
                searchResultFragment.readingSearch = true;
                // Added to the back stack, so back returns from the results to the form.
                getSupportFragmentManager().beginTransaction().replace(R.id.search_container, searchResultFragment, "extra")
                        .addToBackStack(null).commit();
            }

        }
        catch (Exception err) {
            // Any failure is only logged; no result is set and the form stays shown.
            Log.e("ReadingSearchActivity", "Reading search error", err);
        }
    }

    private void launchSearchResults() {

        try {
            Log.d("GEA_LOG_DEBUG", "READING PROGRESS.ORDER SEARCH " + AppState.Filters.searchParams.progressiveOrder);
            Intent resIntent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("res_params", AppState.Filters.searchParams);
            resIntent.putExtras(b);
            setResult(RESULT_OK, resIntent);

            DialogUtils.hideKeyboard(this);
            // Keeps the reading that was current when the search started, before the results take
            // over the container.
            ReadingSessionState.selectedReading = ReadingSessionState.getCurrentReading();
            // Kept in dataHelper rather than searchResultFragment, so onResume does not reload it
            // and onBackPressed can detect this path.
            ReadingSessionState.dataHelper = ReadingSearchFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.search_container, ReadingSessionState.dataHelper, "extra")
                    .addToBackStack(null).commit();
        }
        catch (Exception err) {
            Log.e("ReadingSearchActivity", "Reading search error", err);
        }

    }


}
