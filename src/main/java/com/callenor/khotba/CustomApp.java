/*
 * Holds the app's Application subclass, whose static helper renders the current date in the
 * Islamic Umm al-Qura calendar through ICU.
 */
package com.callenor.khotba;

import android.app.Application;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;

import java.util.Date;

public class CustomApp extends Application {

    /**
     * Today's date in the Islamic (Umm al-Qura) calendar, "yyyy MMMM dd" like the Gregorian line.
     * The moment is the app's own new Date(), the same one the Gregorian line formats.
     */
    public static String getSecondaryDate(Context context) {
        // The calendar comes from the @calendar keyword of the ULocale, while en_US keeps month
        // names English; a new formatter is built on every call.
        return new SimpleDateFormat("yyyy MMMM dd", new ULocale("en_US@calendar=islamic-umalqura")).format(new Date());
    }
}
