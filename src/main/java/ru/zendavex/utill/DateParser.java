package ru.zendavex.utill;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date patterns the app reads and writes, with conversions that make a new formatter per call
 * (SimpleDateFormat is not thread-safe).
 */
public class DateParser {

    /**
     * Birthday as the server and the profile screens keep it, e.g. "5.3.1990".
     */
    public static final String SDF_BIRTHDAY = "d.M.yyyy";

    /**
     * Time stamp used in the names of photo files, e.g. "20240131_235959_042". The upload screens
     * copy a picked photo and re-encode it under two such names a moment apart, so they must differ
     * within a second.
     */
    public static final String DF_FILE = "yyyyMMdd_HHmmss_SSS";

    /**
     * Formats the date with the pattern in the default locale; null gives null.
     */
    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Parses the whole string with the pattern; returns null when it is null, empty or not a
     * valid date (no rolling over, so "31.2.1990" is rejected).
     */
    public static Date stringToDate(String value, String pattern) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String text = value.trim();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
