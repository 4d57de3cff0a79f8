/*
 * A pager adapter over the static ReadingContext.letture list, with one ReadingContentFragment per
 * index. The page count follows the list size, or 0 when the list is null. Each time the pager
 * sets the primary page, the adapter writes the index, the reading and the fragment into
 * ReadingContext. It loads the fragment only when the position has changed, but marks it selected
 * every time. Saved page states are dropped, so restored pages are built fresh by getItem.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.fenletec.gea5.common.reading.ReadingContext;

public class ReadingContentPageAdapter extends FragmentStatePagerAdapter
{
    /**
     * Starting at -1 makes the first primary page always differ, so its loadFragment runs.
     */
    private int lastPosition = -1;

    public ReadingContentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        ReadingContentFragment contentFragment = ReadingContentFragment.newInstance(position);
        Log.d("LOG_XML", "PAGER GET ITEM " + position);
        return contentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);

        Log.d("LOG_XML", " updateLockScreen SET PRIMARY ITEM " + position + " readingPosition " + ReadingContext.currentPosition);

        // A null list or an out-of-range position clears the shared selection: the index becomes
        // -1 and the reading and fragment become null.
        if (ReadingContext.letture != null && position < ReadingContext.letture.size())
        {
            ReadingContext.currentLetturaIdx = position;
            ReadingContext.setCurrentLettura(ReadingContext.letture.get(position));
            // The cast holds because getItem only ever creates ReadingContentFragment pages.
            ReadingContext.currentContentFragment = (ReadingContentFragment) object;
            Log.d("LOG_XML", " updateLockScreen PRIMARY ITEM CURRENT LETTURA ID " + ReadingContext.getCurrentLettura().lettura_id);

            // setPrimaryItem can run more than once for the same page. This check stops the
            // fragment from reloading on each call.
            if (lastPosition != position) {
                lastPosition = position;
                ReadingContext.currentContentFragment.loadFragment();
            }
        }
        else
        {
            ReadingContext.currentLetturaIdx = -1;
            ReadingContext.setCurrentLettura(null);
            ReadingContext.currentContentFragment = null;
        }

        if (ReadingContext.currentContentFragment != null)
            ReadingContext.currentContentFragment.setSelected();
    }

    @Override
    public int getCount() {
        return ReadingContext.letture != null ? ReadingContext.letture.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are 1-based: position 0 gives "OBJECT 1".
        return "OBJECT " + (position + 1);
    }

    @Override
    public Parcelable saveState()
    {
        // After restore, no per-page fragment state is reused, so each page starts from a new
        // getItem instance.
        Bundle bundle =  (Bundle) super.saveState();
        if (bundle != null)
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        return bundle;
    }
}
