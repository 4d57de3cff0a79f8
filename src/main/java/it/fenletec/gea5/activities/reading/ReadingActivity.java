package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.core.ActivityUtils;
import app.reading.ReadingSessionState;
import app.ui.BaseActivity;

import it.fenletec.gea5.custom_view.SwipeViewPager;
import it.fenletec.gea5.smat.R;

/**
 * The reading screen. It pages through ReadingSessionState.readings, one ReadingContentFragment
 * per reading, starting at the POSITION_LIST extra. The page buttons declared in the layout and
 * the results of the screens a page starts reach the page on screen
 * (ReadingSessionState.activityHandler).
 */
public class ReadingActivity extends BaseActivity {

    public SwipeViewPager contentPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);

        // Without the extra, paging starts at the first reading.
        ReadingSessionState.readingIndex = getIntent().getIntExtra("POSITION_LIST", 0);

        contentPager = findViewById(R.id.contentPager);
        contentPager.setAdapter(new ReadingPagerAdapter(getSupportFragmentManager()));
        contentPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The list screens reopen at the last reading shown.
                ReadingSessionState.readingIndex = position;
            }
        });
        // Called after the listener is attached. false jumps to the page without a scroll
        // animation.
        contentPager.setCurrentItem(ReadingSessionState.readingIndex, false);

        ActivityUtils.logActivityNavigation(ReadingActivity.class);
    }

    /**
     * The layout's onClick handlers land on the activity. They are passed to the page on screen
     * and do nothing while no page has registered.
     */
    public void onLockClick(View view) {
        if (ReadingSessionState.activityHandler != null)
            ReadingSessionState.activityHandler.onLockClick(view);
    }

    public void onGpsClick(View view) {
        if (ReadingSessionState.activityHandler != null)
            ReadingSessionState.activityHandler.onGpsClick(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pages start the camera, signature, printer, map, QR and NFC screens from this
        // activity, so their results are handed to the page on screen.
        if (ReadingSessionState.activityHandler != null)
            ReadingSessionState.activityHandler.onActivityResult(requestCode, resultCode, data);
    }
}
