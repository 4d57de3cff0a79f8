/*
 * Base class for the per-reading pages. onCreate reads the "p_lettura_idx" argument, takes that
 * Lettura from the shared ReadingSessionState.readings list and makes it the session's current
 * reading. Subclasses override the empty hooks and the flag methods, and each fragment creation
 * gets a new random sessionId.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.util.Log;

import app.reading.ReadingSessionState;

import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;
import java.util.UUID;

import app.ui.BaseFragment;

public class ReadingBaseFragment extends BaseFragment
{
    /**
     * The fragment's page number, set from the "p_lettura_idx" argument.
     */
    protected int readingIndex;

    public boolean hasUnsavedChanges() { return false; }
    /**
     * True only when this page holds a reading, the session also has one, and readingIndex equals
     * ReadingSessionState.readingCount, which the pager sets to the position of its primary page.
     */
    public boolean isCurrentReadingSet() { return(currentReading!=null)&&(ReadingSessionState.getCurrentReading()!=null)&&readingIndex==ReadingSessionState.readingCount; }
    public void onReadingRefresh() { }
    public void onReadingSaved() { }
    public void onReadingSelected() { } // Quando si apre la pagina della lettura
    public void onReadingCleared() { }
    public boolean isNavigable() { return true; }
    protected Lettura currentReading;
    protected String sessionId;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {


            int lettura_idx = getArguments().getInt("p_lettura_idx", -1);

            // A missing or negative argument leaves readingIndex unchanged, which is 0 for a new
            // fragment.
            if(lettura_idx>-1)
                readingIndex = lettura_idx;

            // With no shared list there is nothing to show. The page triggers the activity's back
            // action and returns before currentReading or sessionId are set.
            if(ReadingSessionState.readings==null) {
                Log.d("GEA_LOG_DEBUG"," lista nulla, come è possibile? if lettura: "+readingIndex);
                getActivity().onBackPressed();
                return;
            }



            // List.get throws IndexOutOfBoundsException if readingIndex is past the end of the
            // list.
            currentReading = ReadingSessionState.readings.get(readingIndex);

            if((ReadingSessionState.getCurrentReading()!=null)&&(currentReading!=null)&&(currentReading.lettura_id!=ReadingSessionState.getCurrentReading().lettura_id))
                Log.d("GEA_LOG_DEBUG", "THE READING HAS BEEN CHANGED: OLD CURRENT="+ReadingSessionState.getCurrentReading().lettura_id+" NEW ="+currentReading.lettura_id + " IDX "+readingIndex);
            else
                Log.d("GEA_LOG_DEBUG", "THE READING ONCREATE BASE CURRENT="+((ReadingSessionState.getCurrentReading()!=null)? ReadingSessionState.getCurrentReading().lettura_id : 0) +" NEW ="+(currentReading!=null ? currentReading.lettura_id : 0) + " IDX "+readingIndex);

            // Every page created here overwrites the session's current reading.
            // ReadingPagerAdapter.setPrimaryItem then sets it again for the page that is actually
            // shown.
            ReadingSessionState.setCurrentReading(currentReading);
        }

        // Also runs when there are no arguments, so only the early return above leaves sessionId
        // null.
        sessionId = UUID.randomUUID().toString();
    }

}
