package com.honeywell.aidc;

import java.util.EventObject;

/** Stand-in for the Honeywell AIDC SDK's TriggerStateChangeEvent (see AidcManager); the app reads none of its members. */
public class TriggerStateChangeEvent extends EventObject {
    public TriggerStateChangeEvent(Object source) {
        super(source);
    }
}
