package com.honeywell.aidc;

import java.util.EventObject;

/** Stand-in for the Honeywell AIDC SDK's BarcodeFailureEvent (see AidcManager); the app reads none of its members. */
public class BarcodeFailureEvent extends EventObject {
    public BarcodeFailureEvent(Object source) {
        super(source);
    }
}
