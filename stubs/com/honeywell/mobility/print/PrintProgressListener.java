package com.honeywell.mobility.print;

import java.util.EventListener;

/** Stand-in for the Honeywell Mobility Print SDK's PrintProgressListener (see LabelPrinter). */
public interface PrintProgressListener extends EventListener {
    void receivedStatus(PrintProgressEvent event);
}
