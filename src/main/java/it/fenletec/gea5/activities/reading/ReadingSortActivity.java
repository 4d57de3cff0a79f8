/*
 * Lets the user pick how readings are sorted. On open it marks as selected the view that matches
 * AppState.Filters.sortType. Each sort button passes a fixed code from 0 to 9 to confirmSort,
 * which returns it as "res_sort_type" with RESULT_OK and closes the screen. The activity never
 * writes AppState.Filters.sortType itself.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.core.ActivityUtils;
import app.core.AppState;

import it.fenletec.gea5.smat.R;

import app.ui.BaseActivity;

public class ReadingSortActivity extends BaseActivity
{
    /**
     * AppState.Filters.sortType holds the current sort code from 0 to 9; any other value
     * highlights nothing.
     */
    private void highlightCurrentSort() {
        // Stays null for codes outside 0 to 9, and nothing is selected.
        TextView valueSelected=null;

        switch(AppState.Filters.sortType){
            case 0:
                //SEQUENZA
                valueSelected=(TextView)findViewById(R.id.sort_sequenza);
                valueSelected.setSelected(true);
                break;

            case 1:
                //INDIRIZZO
                valueSelected=(TextView)findViewById(R.id.sort_address);
                valueSelected.setSelected(true);
                break;

            case 2:
                //VIE UFFICIO
                valueSelected=(TextView)findViewById(R.id.sort_office);
                valueSelected.setSelected(true);
                break;

            case 3:
                //GIRO LETTURISTA
                valueSelected=(TextView)findViewById(R.id.sort_reader);
                valueSelected.setSelected(true);
                break;

            case 4:
                //ZONA LIBRO PAGINA
                valueSelected=(TextView)findViewById(R.id.sort_zone);
                valueSelected.setSelected(true);
                break;

            case 5:
                // Code 5 matches readingSortBtnSortProgressive.
                valueSelected=(TextView)findViewById(R.id.sort_progressive);
                valueSelected.setSelected(true);
                break;

            case 6:
                // APPUNTAMENTO
                valueSelected=(TextView)findViewById(R.id.sort_appuntamento);
                valueSelected.setSelected(true);
                break;

            case 7:
                // CARICO GIRO
                valueSelected=(TextView)findViewById(R.id.sort_carico_giro);
                valueSelected.setSelected(true);
                break;

            case 8:
                // ZONA LIBRO PAGINA ISTRUZIONE
                valueSelected=(TextView)findViewById(R.id.sort_zona_libro_pagina_istr);
                valueSelected.setSelected(true);
                break;

            case 9:
                // PROGRESSIVO CARICO ZONA LIBRO PAGINA ISTRUZIONE
                valueSelected=(TextView)findViewById(R.id.sort_progressivo_carico_zona_libro_pagina_istr);
                valueSelected.setSelected(true);

                break;
            default:
                break;
        }

    }

    /**
     * Each button's code must match its case in highlightCurrentSort. For example, the address
     * button sends 1, and a sortType of 1 highlights sort_address.
     */
    public void confirmSort(int sortType)
    {
        try {
            Log.d("GEA_LOG_DEBUG", "READING SORT ORDER--> CONFIRM SORTTYPE=" + sortType);

            Intent resIntent = new Intent();
            Bundle b = new Bundle();
            // The caller reads the chosen code under "res_sort_type".
            b.putInt("res_sort_type", sortType) ;
            resIntent.putExtras(b);
            setResult(RESULT_OK, resIntent);

            // Closes right after setting the result, so the caller receives it at once. If an
            // exception is caught it is only logged and the screen stays open.
            finish();
        } catch (Exception err) {
            Log.e("ReadingSortActivity", "Error", err);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_sort);
        Log.d("GEA_LOG_DEBUG","READING SORT ORDER ACTIVITY");

        // Runs after setContentView, because findViewById needs the inflated layout to find the
        // sort views.
        highlightCurrentSort();
        ActivityUtils.logActivityNavigation(ReadingSortActivity.class);
    }

    /**
     * Closes without setResult, so the caller gets RESULT_CANCELED and no sort code.
     */
    public void readingSortBtnCancelClick(View view)
    {
        finish();
    }

    /**
     * Appointment order, code 6.
     */
    public void readingSortBtnSortAppuntamento(View view)
    {
        confirmSort(6);
    }

    /**
     * Code 7, matching sort_carico_giro.
     */
    public void readingSortBtnSortCaricoGiro(View view)
    {
        confirmSort(7);
    }

    public void readingSortBtnSortGiroLetturistaClick(View view)
    {
        confirmSort(3);
    }

    public void readingSortBtnSortIndirizzoClick(View view)
    {
        confirmSort(1);
    }

    public void readingSortBtnSortProgressive(View view) {confirmSort(5);}

    /**
     * Code 9, the highest code highlightCurrentSort knows.
     */
    public void readingSortBtnSortProgressivoCaricoZonaLibroPaginaIstruzione(View view)
    {
        confirmSort(9);
    }

    /**
     * Code 0, matching sort_sequenza.
     */
    public void readingSortBtnSortSequenzaClick(View view)
    {
        confirmSort(0);
    }

    public void readingSortBtnSortVieUfficioClick(View view)
    {
        confirmSort(2);
    }

    public void readingSortBtnSortZonaLibroPaginaClick(View view)
    {
        confirmSort(4);
    }

    /**
     * Code 8, matching sort_zona_libro_pagina_istr.
     */
    public void readingSortBtnSortZonaLibroPaginaIstruzione(View view)
    {
        confirmSort(8);
    }


}
