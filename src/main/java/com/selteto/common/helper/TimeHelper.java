package com.selteto.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts.
 */
public class TimeHelper {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat format(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * One "yyyy-MM-dd HH:mm:ss" text: from the date text when it parses as one, else from the
     * epoch text (seconds, or milliseconds when it has 13 digits or more); "" when neither is
     * usable.
     */
    public static String normalizeDateTime(String dateText, String epochText) {
        if (dateText != null && !dateText.trim().isEmpty()) {
            SimpleDateFormat format = format(DATE_TIME, TimeZone.getDefault());
            format.setLenient(false);
            try {
                return format.format(format.parse(dateText.trim()));
            } catch (ParseException ignored) {
                // falls through to the epoch text
            }
        }
        if (epochText != null && epochText.trim().matches("\\d+")) {
            String digits = epochText.trim();
            try {
                long value = Long.parseLong(digits);
                if (value > 0) {
                    return getTimeByUnixMs(digits.length() >= 13 ? value : value * 1000);
                }
            } catch (NumberFormatException ignored) {
                // too long to be a time
            }
        }
        return "";
    }

    /**
     * Today in the zone, "yyyy-MM-dd".
     */
    public static String getDateByTimeZone(TimeZone timeZone) {
        return format("yyyy-MM-dd", timeZone).format(new Date());
    }

    /**
     * The hour of now in the zone, "00" to "23".
     */
    public static String getHourByTimeZone(TimeZone timeZone) {
        return format("HH", timeZone).format(new Date());
    }

    /**
     * The local date-time of an epoch in milliseconds, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTimeByUnixMs(long ms) {
        return format(DATE_TIME, TimeZone.getDefault()).format(new Date(ms));
    }
}
