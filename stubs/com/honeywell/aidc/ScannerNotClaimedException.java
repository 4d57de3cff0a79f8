package com.honeywell.aidc;

/** Stand-in for the Honeywell AIDC SDK's ScannerNotClaimedException (see AidcManager). */
public class ScannerNotClaimedException extends Exception {
    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
