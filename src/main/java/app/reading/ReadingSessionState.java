/*
 * Holds the reading session as static fields shared across screens: the reading lists, the current
 * and selected reading with index and count, UI handlers and the resolved configuration. reset
 * clears the lists, selection, counters and three handler references, but leaves syncCallback,
 * loaded, loadedCount, currentConfiguration and lastUpdateTime as they were. The current reading
 * is private, so changes go through setCurrentReading, which logs the navigation via
 * ActivityUtils.
 */
package app.reading;

import app.reading.address.BaseFragment;

import it.fenletec.gea5.config.reading.ReadingConfig;

import app.core.ActivityUtils;

import it.fenletec.gea5.activities.reading.ExtraReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingContentFragment;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

import app.map.ReadingsMapFragment.ReadingCluster;

public class ReadingSessionState {
	public static List<Lettura> readings;
	public static List<Lettura> pendingReadings;
	private static Lettura currentReading;
	public static Lettura selectedReading;
	public static int readingIndex, readingCount;

	public static ReadingContentFragment activityHandler;
	public static ExtraReadingActivity extraActivity;
	public static BaseFragment dataHelper;
	public static ReadingCluster syncCallback;

	public static boolean loaded;
	public static int loadedCount;
	public static ReadingConfig currentConfiguration;
	public static long lastUpdateTime;

	public static void reset() {
		readings = null;
		pendingReadings = null;
		currentReading = null;
		selectedReading = null;
		readingIndex = 0;
		readingCount = 0;

		activityHandler = null;
		extraActivity = null;
		dataHelper = null;
	}

	public static Lettura getCurrentReading() {
		return currentReading;
	}

	public static void setCurrentReading(Lettura l) {
		currentReading = l;

		ActivityUtils.logReadingNavigation(currentReading);
	}
}
