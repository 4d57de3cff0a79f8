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
import app.reading.SearchCriteria;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.smat.R;

import base.BaseActivity;

import reading.ui.ReadingSearchFragment;

/**
 * Search form for readings; criteria live in AppState.primaryQueue.criteria so they survive
 * leaving and reopening this screen.
 */
public class ReadingSearchActivity extends BaseActivity
{

    private SearchCriteria searchParams;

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
        super.onBackPressed();
        // Criteria are reset on every back press, so reopening the form starts empty even when
        // results were shown.
        AppState.primaryQueue.criteria = new SearchCriteria();

        // A non-null dataHelper means launchSearchResults put a results fragment on screen; it is
        // cleared here and a second back press is issued.
        if(ReadingSessionState.dataHelper!=null)
        {
            int oldReading=-1;
            int newReading=-1;
            ReadingSessionState.dataHelper=null;
            AppState.primaryQueue.criteria.periodCode="";
            AppState.primaryQueue.criteria.meterCode="";

            if((ReadingSessionState.getCurrentReading()!=null)&&(ReadingSessionState.selectedReading!=null))
            {
                oldReading=ReadingSessionState.getCurrentReading().lettura_id;
                newReading= ReadingSessionState.selectedReading.lettura_id;
            }
            super.onBackPressed();
        }
        else{
            // With no results fragment from launchSearchResults, the reading index is reset to the
            // first entry.
            ReadingSessionState.readingIndex = 0;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_search);

        labelPdr = (TextView) findViewById(R.id.labelPDR);

        if (ReadingSessionState.getCurrentReading() != null) {
            String pdrLabel = CommonsDAO.getPDRLabelByAppaltoId(ReadingSessionState.getCurrentReading().appalto_id);
            labelPdr.setText(pdrLabel);
        }
        // Fields are refilled from the shared criteria; the field-to-property pairing here is the
        // same as in readingSearchBtnSearchClick and must stay so.
        if (AppState.primaryQueue.criteria != null) {
            searchParams = AppState.primaryQueue.criteria;
            setFieldText(R.id.readingSearchTxtNominativo, searchParams.stationCode);
            setFieldText(R.id.readingSearchTxtCodiceUtente, searchParams.zoneCode);
            setFieldText(R.id.readingSearchTxtPDR, searchParams.routeCode);
            setFieldText(R.id.readingSearchTxtMatricola, searchParams.periodCode);
            setFieldText(R.id.readingSearchTxtProgressiveCode, searchParams.meterCode);
        }
        else {
            AppState.primaryQueue.criteria = new SearchCriteria();
        }

        DialogUtils.focusField(this, R.id.readingSearchTxtNominativo);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads results when returning to this screen after a search has put a fragment in
        // place.
        if (searchResultFragment != null)
            searchResultFragment.loadData();
    }

    public void readingSearchBtnClearClick(View view)
    {
        AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA PARAMETRI PULITI");
        setFieldText(R.id.readingSearchTxtNominativo, null);
        setFieldText(R.id.readingSearchTxtCodiceUtente, null);
        setFieldText(R.id.readingSearchTxtPDR, null);
        setFieldText(R.id.readingSearchTxtProgressiveCode, null);
        setFieldText(R.id.readingSearchTxtMatricola, null);
        // Replaces the shared criteria so earlier values cannot leak into the next search.
        AppState.primaryQueue.criteria = new SearchCriteria();;
    }

    public void readingSearchBtnSearchClick(View view)
    {
        try {
            AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA ESEGUITA");
            Intent resIntent = new Intent();

            Bundle b = new Bundle();
            AppState.primaryQueue.criteria.stationCode = getFieldText(R.id.readingSearchTxtNominativo);
            AppState.primaryQueue.criteria.zoneCode = getFieldText(R.id.readingSearchTxtCodiceUtente);
            AppState.primaryQueue.criteria.routeCode = getFieldText(R.id.readingSearchTxtPDR);
            AppState.primaryQueue.criteria.periodCode = getFieldText(R.id.readingSearchTxtMatricola);
            AppState.primaryQueue.criteria.meterCode = getFieldText(R.id.readingSearchTxtProgressiveCode);

            AppUtils.logStep(this, "GEA_STEP", "LETTURE_RICERCARICERCA ESEGUITA con i seguenti paramtri: " +
                    "NOMINATIVO=" + AppState.primaryQueue.criteria.stationCode + " COD.UTENTE= " + AppState.primaryQueue.criteria.zoneCode
                    + " PDR= " + AppState.primaryQueue.criteria.routeCode + " MATRICOLA= " + AppState.primaryQueue.criteria.periodCode + " PROGRESSIVO= "
                    + AppState.primaryQueue.criteria.meterCode);

            // A non-empty meterCode takes the launchSearchResults path, which also records the
            // selected reading; any other input uses the plain results fragment.
            if((AppState.primaryQueue.criteria.meterCode!=null)&&(!AppState.primaryQueue.criteria.meterCode.isEmpty())){
                launchSearchResults();
            }
            else{
                // searchParams is the criteria object taken in onCreate, and it is null when none
                // existed then.
                b.putSerializable("res_params", searchParams);
                resIntent.putExtras(b);
                setResult(RESULT_OK, resIntent);

                DialogUtils.hideKeyboard(this);
                searchResultFragment = ReadingSearchFragment.newInstance();
                searchResultFragment.readingSearch = true;
                // addToBackStack lets back remove the results and show the form again.
                getSupportFragmentManager().beginTransaction().replace(R.id.search_container, searchResultFragment, "extra")
                        .addToBackStack(null).commit();
            }

        }
        catch (Exception err) {
            Log.e("ReadingSearchActivity", "Reading search error", err);
        }
    }

    /**
     * Stores the fragment in ReadingSessionState.dataHelper so onBackPressed can tell this path
     * apart.
     */
    private void launchSearchResults() {

        try {
            Log.d("GEA_LOG_DEBUG", "READING PROGRESS.ORDER SEARCH " + AppState.primaryQueue.criteria.meterCode);
            Intent resIntent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("res_params", AppState.primaryQueue.criteria);
            resIntent.putExtras(b);
            setResult(RESULT_OK, resIntent);

            DialogUtils.hideKeyboard(this);
            // Keeps the reading current before the search so it stays reachable after navigating
            // results.
            ReadingSessionState.selectedReading = ReadingSessionState.getCurrentReading();
            ReadingSessionState.dataHelper = ReadingSearchFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.search_container, ReadingSessionState.dataHelper, "extra")
                    .addToBackStack(null).commit();
        }
        catch (Exception err) {
            Log.e("ReadingSearchActivity", "Reading search error", err);
        }

    }


}
