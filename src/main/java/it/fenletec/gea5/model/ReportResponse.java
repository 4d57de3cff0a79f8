/*
 * Plain mutable holder for three report flags, a long report ID and a type string.
 */
package it.fenletec.gea5.model;

public class ReportResponse {

    public boolean mReportHasValue;
    public boolean mReportHasToAlert;
    public boolean mReportHasToBePopulated;
    public long mReportID;
    public String mReportType;
}
