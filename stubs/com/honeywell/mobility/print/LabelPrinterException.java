package com.honeywell.mobility.print;

/** Stand-in for the Honeywell Mobility Print SDK's LabelPrinterException (see LabelPrinter). */
public class LabelPrinterException extends Exception {
    public LabelPrinterException(String message) {
        super(message);
    }
}
