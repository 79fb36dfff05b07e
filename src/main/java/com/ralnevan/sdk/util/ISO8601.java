/*
 * Writes a Calendar or Date as ISO 8601 text and reads it back. SimpleDateFormat's Z letter gives
 * an RFC 822 offset without a colon, so toString inserts one. toCalendar checks for that colon,
 * removes it to parse, and rebuilds a time zone from the offset.
 */
package com.ralnevan.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 timestamps with milliseconds and the zone offset, e.g. "2024-03-01T13:45:30.250+01:00".
 */
public final class ISO8601 {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** Length of "yyyy-MM-ddTHH:mm:ss.SSS+hh": the offset's colon follows. */
    private static final int OFFSET_COLON = 26;

    private ISO8601() {
    }

    public static String toString(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return toString(calendar);
    }

    public static String toString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        String formatted = format.format(calendar.getTime());
        // Z yields an offset such as +0530 after 23 characters of date and time, so splitting at
        // 26 gives +05:30 and a 29-character result, the only length toCalendar accepts.
        return formatted.substring(0, OFFSET_COLON) + ":" + formatted.substring(OFFSET_COLON);
    }

    /**
     * Reads what toString writes. The calendar keeps the text's offset as its time zone.
     */
    public static Calendar toCalendar(String iso8601) throws ParseException {
        if (iso8601 == null || iso8601.length() != OFFSET_COLON + 3 || iso8601.charAt(OFFSET_COLON) != ':') {
            throw new ParseException("Not an ISO 8601 timestamp: " + iso8601, 0);
        }
        // The last six characters, e.g. "+05:30", become the zone "GMT+05:30", which is why the
        // calendar shows the text's own wall-clock fields.
        String offset = iso8601.substring(OFFSET_COLON - 3);
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        Date date = format.parse(iso8601.substring(0, OFFSET_COLON) + iso8601.substring(OFFSET_COLON + 1));
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT" + offset));
        calendar.setTime(date);
        return calendar;
    }

    public static Date toDate(String iso8601) throws ParseException {
        return toCalendar(iso8601).getTime();
    }
}
