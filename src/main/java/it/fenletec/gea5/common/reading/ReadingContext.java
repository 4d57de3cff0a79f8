/*
 * All members are static, so the reading lists, current reading, positions and cached fragments
 * are shared by every screen in the process until clear() resets them.
 */
package it.fenletec.gea5.common.reading;

import it.fenletec.gea5.activities.reading.ExtraReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingContentFragment;
import it.fenletec.gea5.activities.reading.mode_map.MapFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * Holds the current reading session state and active fragment references.
 */
public class ReadingContext {

    public static List<Lettura> letture;
    public static List<Lettura> listReadings;
    private static Lettura currentLettura;
    public static Lettura beforeTheSeaarchReading;
    public static int currentPosition;
    public static int currentLetturaIdx;
    public static ReadingConfig config;

    // Fragment cache
    public static ReadingContentFragment currentContentFragment;
    public static ExtraReadingActivity currentExtraFragment;
    public static FragmentPageViewBase searchFragment;

    public static boolean readingModeLinear;
    public static int readingModeType;

    public static MapFragment.MarkerData selectedMarker;

    public static long LastReadingSaveTime;

    public static boolean IsSlidingExpanded;

    /**
     * Resets only the reading lists, positions and fragment references. config, reading mode,
     * selected marker, save time and sliding state keep their values. The current reading is
     * nulled directly, so no navigation log entry is written.
     */
    public static void clear() {
        letture = null;
        listReadings = null;
        currentLettura = null;
        beforeTheSeaarchReading = null;
        currentPosition = 0;
        currentLetturaIdx = 0;
        currentContentFragment = null;
        currentExtraFragment = null;
        searchFragment = null;
    }

    public static Lettura getCurrentLettura() {

        return currentLettura;
    }

    /**
     * Every change, including to null, is written to the navigation log, so assign the current
     * reading only through this setter.
     */
    public static void setCurrentLettura(Lettura lettura) {

        currentLettura = lettura;

        LogHelper.logLetturaNavigation(currentLettura);
    }
}
