/*
 * Checks CalendarTool on each side of Nowruz in 2024 and 2025, where Esfand ends on 29 or 30, and
 * across the change from 31-day to 30-day months.
 */
package com.raldanor.doe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class CalendarToolTest {

    private static String iranian(int year, int month, int day) {
        // GregorianCalendar months count from zero, hence month - 1.
        return new CalendarTool(new GregorianCalendar(year, month - 1, day)).getIranianShortDate();
    }

    @Test
    public void datesOnEachSideOfNowruzAndLaterInTheYear() {
        assertEquals("1403/12/30", iranian(2025, 3, 20));
        assertEquals("1404/01/01", iranian(2025, 3, 21));
        assertEquals("1402/12/29", iranian(2024, 3, 19));
        assertEquals("1403/01/01", iranian(2024, 3, 20));
        assertEquals("1405/09/26", iranian(2026, 12, 17));
        assertEquals("1405/06/31", iranian(2026, 9, 22));
        assertEquals("1405/07/01", iranian(2026, 9, 23));
    }
}
