package com.honeywell.aidc;

/** Stand-in for the Honeywell AIDC SDK's UnsupportedPropertyException (see AidcManager); the stand-in never throws it. */
public class UnsupportedPropertyException extends Exception {
}
