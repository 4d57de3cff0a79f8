/*
 * Holds the parameters of a reading list filter as public fields; it is Serializable, as is the
 * nested SearchCriteria. reset returns the fields to a neutral state, and hasActiveFilters tells
 * whether any narrowing criterion is set.
 */
package app.reading;

import it.fenletec.gea5.db.entities.CaricoTerminale;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * defines reading filter parameters
 */
public class ReadingFilter implements Serializable {
	public boolean hasStation,
			hasZone, onlyActive, onlyPending, onlyAnomalous, includeDisabled, hasNotes,
			hasCode, hasSeal, hasMeter, hasRoute, flagged, hasRange;

	public List<String> excludedStationCodes, excludedMeterCodes, excludedZoneCodes;
	public List<String> stationCodes, meterCodes, zoneCodes;
	public Date dateFilter;
	public boolean dateFilterEnabled;
	public String filterKey;
	public String searchText;

	public CaricoTerminale terminalLoad;
	public SearchCriteria criteria = new SearchCriteria();
	public int startIndex;
	public int pageSize;
	public int offset;
    public int sortOrder;
    public String readerId;
    public String routeCode;
    public String periodCode;
    public String supplyCode;
    public String meterSearch;
    public String searchKey;
    public int minScore;
    public int maxScore;
    public int retryCount;
	public boolean excludeClosed;

	/**
	 * Text fields such as readerId become empty strings rather than null, startIndex becomes -1
	 * rather than 0, a fresh SearchCriteria replaces the old one, and pageSize and excludeClosed
	 * keep their values.
	 */
	public void reset() {
		hasStation = hasZone = onlyActive = onlyPending = onlyAnomalous = includeDisabled = hasNotes =
				hasCode = hasSeal = hasMeter = hasRoute = flagged = hasRange = false;
		excludedStationCodes = excludedMeterCodes = excludedZoneCodes = stationCodes =
				meterCodes = zoneCodes = null;
		dateFilter = null;
		dateFilterEnabled = false;
		filterKey = searchText = null;
		terminalLoad = null;
		criteria = new SearchCriteria();
		startIndex = -1;
        sortOrder = 0;
        readerId = routeCode = periodCode = supplyCode = meterSearch = searchKey = "";
        minScore = maxScore = retryCount = 0;
		offset = 0;
	}

	// evaluate whether any filter criteria are active
	public boolean hasActiveFilters() {
		// Active means one of the checked lists is non-empty, search text is non-empty, a listed
		// flag is set, or a date or terminal load is present; dateFilterEnabled, criteria,
		// readerId and the other code strings, and the paging fields play no part.
		return (stationCodes != null && stationCodes.size() > 0) ||
				(excludedMeterCodes != null && excludedMeterCodes.size() > 0) ||
				includeDisabled || onlyAnomalous || hasRoute || hasMeter || hasZone || hasStation ||
				(excludedZoneCodes != null && excludedZoneCodes.size() > 0) ||
				(searchText != null && !searchText.isEmpty()) || onlyPending ||
				hasCode || hasSeal || hasNotes || flagged || hasRange || dateFilter != null || terminalLoad != null;
	}
}
