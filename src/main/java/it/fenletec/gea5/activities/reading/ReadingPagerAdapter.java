/*
 * Feeds a pager with one ReadingContentFragment per entry of ReadingSessionState.readings.
 * setPrimaryItem publishes the shown page into the shared session state: readingCount, the current
 * reading and activityHandler. ReadingBaseFragment.isCurrentReadingSet compares against these
 * values.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.reading.ReadingSessionState;

public class ReadingPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * The last position that got onReadingSelected; it starts at -1 so the first primary page
     * always triggers it.
     */
    private int currentPosition=-1;

    public ReadingPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        // A null list gives an empty pager instead of an exception.
        return ReadingSessionState.readings != null ? ReadingSessionState.readings.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return "OBJECT " + (position + 1);
    }

    @Override
    public Parcelable saveState() {
        // Keeps the base bundle but sets its "states" entry to null, so after a restore the pages
        // are rebuilt fresh through getItem.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            // non salva gli stati dei fragment
            bundle.putParcelableArray("states", null);
        }
        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Log.d("LOG_XML", " updateLockScreen SET PRIMARY ITEM " + position + " readingPosition " + ReadingSessionState.readingIndex  );

        // With no list, or a position past its end, the shared state is cleared: readingCount
        // becomes -1 and there is no current reading and no handler.
        if (ReadingSessionState.readings == null || position >= ReadingSessionState.readings.size()) {
            ReadingSessionState.readingCount = -1;
            ReadingSessionState.setCurrentReading(null);
            ReadingSessionState.activityHandler = null;
        } else {
            ReadingSessionState.readingCount = position;
            ReadingSessionState.setCurrentReading(ReadingSessionState.readings.get(position));
            // The cast relies on getItem creating only ReadingContentFragment pages.
            ReadingSessionState.activityHandler = (ReadingContentFragment)object;
            Log.d("LOG_XML", " updateLockScreen PRIMARY ITEM CURRENT LETTURA ID "+ ReadingSessionState.getCurrentReading().lettura_id);
            // setPrimaryItem runs many times for the same page, so onReadingSelected fires only
            // when the position changes; swiping from 2 to 3 calls it once, for 3.
            if(currentPosition!=position) {
                currentPosition = position;
                ReadingSessionState.activityHandler.onReadingSelected();
            }

        }

        // Called on every pass while a handler is set, not only when the page changes.
        if(ReadingSessionState.activityHandler != null)
            ReadingSessionState.activityHandler.showAlertOnce();
    }

    @Override
    public Fragment getItem(int position)
    {
        ReadingContentFragment readingFragment = ReadingContentFragment.newInstance(position);
        Log.d("LOG_XML", "PAGER GET ITEM " + position);
        return readingFragment;
    }
}
