/*
 * Tries each pattern in FORMATS, in order, on the trimmed text and returns the first date that
 * parses.
 */
package com.galbevel.sholala;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses a feed's pubDate (RFC 822, with or without the day name or seconds).
 */
public final class DateParser {
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z"
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the formats. */
    public static Date parse(String text) {
        if (text == null)
            return null;
        for (String format : FORMATS) {
            try {
                // A new format per attempt shares no parser state between calls; Locale.US reads
                // English names such as Tue and Jun on any device. Example: "3 Jun 2008 11:05
                // +0000" fails the first three patterns and matches the last.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
