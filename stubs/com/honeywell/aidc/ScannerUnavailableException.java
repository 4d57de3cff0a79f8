package com.honeywell.aidc;

/** Stand-in for the Honeywell AIDC SDK's ScannerUnavailableException (see AidcManager); the stand-in never throws it. */
public class ScannerUnavailableException extends Exception {
}
