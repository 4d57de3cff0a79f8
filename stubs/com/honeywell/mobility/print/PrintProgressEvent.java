package com.honeywell.mobility.print;

import java.util.EventObject;

/** Stand-in for the Honeywell Mobility Print SDK's PrintProgressEvent (see LabelPrinter). */
public class PrintProgressEvent extends EventObject {
    private final int messageType;

    public PrintProgressEvent(Object source, int messageType) {
        super(source);
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }
}
