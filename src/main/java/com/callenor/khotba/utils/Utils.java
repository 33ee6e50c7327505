/*
 * Pure conversions between milliseconds, timer text and seek-bar percentages, plus a check for a
 * connected network.
 */
package com.callenor.khotba.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class Utils {

    /**
     * "mm:ss", with the hours in front when there are any.
     */
    public static String millisToTimer(long millis) {
        long seconds = millis / 1000;
        // Minutes wrap at 60 because hours go in front: 3,605,000 ms is 3605 s, giving minutes 0
        // and seconds 5, so 1:00:05; partial seconds are dropped.
        String timer = String.format(Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60);
        return seconds < 3600 ? timer : seconds / 3600 + ":" + timer;
    }

    /**
     * The position as a percentage (0-100) of the duration.
     */
    public static int getProgressPercentage(long position, long duration) {
        // A zero or negative duration gives 0 instead of dividing by zero; position 2,500 of
        // 10,000 gives 25.
        return duration > 0 ? (int) (position * 100 / duration) : 0;
    }

    /**
     * The time in ms at a percentage of the duration.
     */
    public static int progressToTimer(int percent, int duration) {
        // Widened to long so percent times duration cannot overflow int; 100 × 30,000,000 ms would
        // overflow.
        return (int) ((long) percent * duration / 100);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return network != null && network.isConnected();
    }
}
