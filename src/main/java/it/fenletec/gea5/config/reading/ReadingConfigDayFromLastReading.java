/*
 * View configuration adding one integer, DaySplitLimit, which the no-argument constructor leaves
 * at zero.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigDayFromLastReading extends ReadingConfigView {

    public int DaySplitLimit;

    public ReadingConfigDayFromLastReading(int daySplitLimit) {
        DaySplitLimit = daySplitLimit;
    }

    public ReadingConfigDayFromLastReading() {

    }
}
