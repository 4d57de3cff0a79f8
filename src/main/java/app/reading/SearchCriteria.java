/*
 * Serializable set of route, period, meter, zone and station codes for a search.
 */
package app.reading;

import java.io.Serializable;

public class SearchCriteria implements Serializable {
	public String routeCode;
	public String periodCode;
	public String meterCode;
	public String zoneCode;
	public String stationCode;
}
