/*
 * A plain static field, so all readers and writers in the process share one value.
 */
package com.callenor.khotba.utils;

/**
 * Whether a recording is in progress, for code outside the record screen.
 */
public class RecordingState {
    public static boolean isRecording = false;
}
