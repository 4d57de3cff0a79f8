/*
 * Plain mutable holder for two public int counters, with no logic.
 */
package it.fenletec.gea5.model;

public class CounterReading {

    public int mCounterTotal;
    public int getmCounterDone;

}
