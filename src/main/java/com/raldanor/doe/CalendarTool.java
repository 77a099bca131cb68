package com.raldanor.doe;

import java.util.Calendar;
import java.util.Locale;

/**
 * Converts a Gregorian date to the Solar Hijri (Iranian) calendar with the 33-year arithmetic
 * rule.
 */
public class CalendarTool {

    private final int iranianYear, iranianMonth, iranianDay;

    public CalendarTool() {
        this(Calendar.getInstance());
    }

    CalendarTool(Calendar date) {
        int[] sumDaysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = date.get(Calendar.YEAR), gm = date.get(Calendar.MONTH) + 1, gd = date.get(Calendar.DAY_OF_MONTH);
        // The leap days are counted up to the end of February of the date's year.
        int gy2 = gm > 2 ? gy + 1 : gy;
        // Days counted so that day 0 is 1 Farvardin of year -1595 in the 33-year cycles.
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + sumDaysBeforeMonth[gm - 1];
        int year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days, the next five 30 and Esfand 29 or 30.
        if (days < 186) {
            iranianMonth = 1 + days / 31;
            iranianDay = 1 + days % 31;
        } else {
            iranianMonth = 7 + (days - 186) / 30;
            iranianDay = 1 + (days - 186) % 30;
        }
        iranianYear = year;
    }

    /**
     * For example, 2026-12-17 gives "1405/09/26".
     */
    public String getIranianShortDate() {
        return String.format(Locale.US, "%04d/%02d/%02d", iranianYear, iranianMonth, iranianDay);
    }
}
