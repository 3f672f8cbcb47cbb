/*
 * Converts Hijri months into Gregorian date ranges and builds a Saturday-first calendar grid,
 * reading the offset and calendar mode from the CalendarSettings singleton on every call. The
 * offset-adjusted methods take the HijrahDate month boundary, convert it to a LocalDate and
 * subtract the configured offset in days; the raw variants skip that step. The current-month
 * helpers first map today to a Hijri year and month through CalendarSettings and then delegate.
 * Every entry point checks its month, and the grid also checks row and column, before any
 * conversion; HijrahDate.of throws DateTimeException for dates it can't represent.
 */
package com.example.demo.utilities;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;

/**
 * Utility class for Hijri calendar-related operations.
 * Centralizes Hijri month-boundary calculations so they are consistent
 * across the application.
 */
public final class HijriCalendarUtils {

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private HijriCalendarUtils() {
        // Throwing even from inside the class stops reflective construction from succeeding.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    // ==================== Month Boundary Calculations ====================

    /**
     * Calculates the start date of a Hijri month adjusted for offset.
     * The configured Hijri offset is subtracted from the raw transition date.
     *
     * @param hijriYear  the Hijri year (e.g., 1447)
     * @param hijriMonth the Hijri month (1-12)
     * @return the offset-adjusted Gregorian date when this Hijri month starts
     * @throws IllegalArgumentException if hijriMonth is not between 1 and 12
     */
    public static LocalDate hijriMonthStart(int hijriYear, int hijriMonth) {
        // A positive offset moves the start earlier and a negative one later. For example, if the
        // raw start falls on a Thursday and the offset is 1, the result is the Wednesday before.
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException(
                "Hijri month must be between 1 and 12, got: " + hijriMonth);
        }

        // Get the raw Gregorian date on which this Hijri month starts
        LocalDate start = LocalDate.from(HijrahDate.of(hijriYear, hijriMonth, 1));

        // Subtract the configured offset
        int offset = CalendarSettings.getInstance().getHijriOffset();
        // The zero check only skips a subtraction that would not change the date.
        if (offset != 0) {
            start = start.minusDays(offset);
        }

        return start;
    }

    /**
     * Calculates the raw (non-offset) start date of a Hijri month.
     *
     * @param hijriYear  the Hijri year (e.g., 1447)
     * @param hijriMonth the Hijri month (1-12)
     * @return the raw Gregorian date when this Hijri month starts
     * @throws IllegalArgumentException if hijriMonth is not between 1 and 12
     */
    public static LocalDate rawHijriMonthStart(int hijriYear, int hijriMonth) {
        // Same as hijriMonthStart without the offset, so the two agree whenever the offset is 0.
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException(
                "Hijri month must be between 1 and 12, got: " + hijriMonth);
        }
        return LocalDate.from(HijrahDate.of(hijriYear, hijriMonth, 1));
    }

    /**
     * Calculates the start date of the CURRENT Hijri month based on today.
     *
     * @return the offset-adjusted Gregorian date when the current Hijri month started
     */
    public static LocalDate currentMonthStart() {
        // Today's Hijri year and month come from CalendarSettings.toHijriDate, not directly from
        // HijrahDate, so that method decides which month counts as current. hijriMonthStart then
        // subtracts the offset from that month's boundary.
        HijrahDate today = CalendarSettings.getInstance().toHijriDate(LocalDate.now());
        int hijriYear = today.get(ChronoField.YEAR);
        int hijriMonth = today.get(ChronoField.MONTH_OF_YEAR);
        return hijriMonthStart(hijriYear, hijriMonth);
    }

    /**
     * Calculates the end date of a Hijri month adjusted for offset.
     * Handles 29-30 day months properly and applies the user's offset.
     *
     * @param hijriYear  the Hijri year (e.g., 1447)
     * @param hijriMonth the Hijri month (1-12)
     * @return the offset-adjusted Gregorian date when this Hijri month ends
     * @throws IllegalArgumentException if hijriMonth is not between 1 and 12
     */
    public static LocalDate hijriMonthEnd(int hijriYear, int hijriMonth) {
        // Finds the last day by reading the month's length (29 or 30) from its first day and
        // building that day. For example, a 29-day month gives day 29, which is 28 days after the
        // raw start before the offset is subtracted.
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException(
                "Hijri month must be between 1 and 12, got: " + hijriMonth);
        }

        HijrahDate hijriFirstDay = HijrahDate.of(hijriYear, hijriMonth, 1);
        int monthLength = hijriFirstDay.lengthOfMonth();
        HijrahDate hijriLastDay = HijrahDate.of(hijriYear, hijriMonth, monthLength);

        LocalDate end = LocalDate.from(hijriLastDay);

        // Subtract the configured offset
        int offset = CalendarSettings.getInstance().getHijriOffset();
        // Start and end shift by the same offset, so the adjusted range always has the same length
        // as the raw month.
        if (offset != 0) {
            end = end.minusDays(offset);
        }

        return end;
    }

    /**
     * Calculates the raw (non-offset) end date of a Hijri month.
     *
     * @param hijriYear  the Hijri year (e.g., 1447)
     * @param hijriMonth the Hijri month (1-12)
     * @return the raw Gregorian date when this Hijri month ends
     * @throws IllegalArgumentException if hijriMonth is not between 1 and 12
     */
    public static LocalDate rawHijriMonthEnd(int hijriYear, int hijriMonth) {
        // Same computation as hijriMonthEnd, with no offset.
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException(
                "Hijri month must be between 1 and 12, got: " + hijriMonth);
        }
        HijrahDate hijriFirstDay = HijrahDate.of(hijriYear, hijriMonth, 1);
        int monthLength = hijriFirstDay.lengthOfMonth();
        HijrahDate hijriLastDay = HijrahDate.of(hijriYear, hijriMonth, monthLength);
        return LocalDate.from(hijriLastDay);
    }

    /**
     * Calculates the end date of the CURRENT Hijri month based on today.
     *
     * @return the offset-adjusted Gregorian date when the current Hijri month ends
     */
    public static LocalDate currentMonthEnd() {
        // Picks the month the same way as currentMonthStart, so the two methods bound the same
        // month.
        HijrahDate today = CalendarSettings.getInstance().toHijriDate(LocalDate.now());
        int hijriYear = today.get(ChronoField.YEAR);
        int hijriMonth = today.get(ChronoField.MONTH_OF_YEAR);
        return hijriMonthEnd(hijriYear, hijriMonth);
    }

    /**
     * Gets the length (number of days) of a specific Hijri month.
     *
     * @param hijriYear  the Hijri year (e.g., 1447)
     * @param hijriMonth the Hijri month (1-12)
     * @return the number of days in this Hijri month (29 or 30)
     * @throws IllegalArgumentException if hijriMonth is not between 1 and 12
     */
    public static int hijriMonthLength(int hijriYear, int hijriMonth) {
        // The length comes from the HijrahDate chronology and is not affected by the offset.
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException(
                "Hijri month must be between 1 and 12, got: " + hijriMonth);
        }

        HijrahDate hijriDate = HijrahDate.of(hijriYear, hijriMonth, 1);
        return hijriDate.lengthOfMonth();
    }

    /**
     * Gets the length (number of days) of the CURRENT Hijri month.
     *
     * @return the number of days in the current Hijri month
     */
    public static int currentMonthLength() {
        // Uses the same month choice as the other current-month helpers.
        HijrahDate today = CalendarSettings.getInstance().toHijriDate(LocalDate.now());
        int hijriYear = today.get(ChronoField.YEAR);
        int hijriMonth = today.get(ChronoField.MONTH_OF_YEAR);
        return hijriMonthLength(hijriYear, hijriMonth);
    }

    // ==================== Calendar Grid Calculations ====================

    /**
     * Calculates the date for a specific cell in the calendar view grid.
     * Respects Hijri offset for Hijri mode.
     *
     * <p>The grid always starts on Saturday (Arabic week start):</p>
     * <pre>
     * Grid Layout (6 rows × 7 columns):
     *   Saturday  Sunday  Monday  Tuesday  Wednesday  Thursday  Friday
     *   Row 0: cells 0-6
     *   Row 1: cells 7-13
     *   Row 2: cells 14-20
     *   ...
     * </pre>
     *
     * @param row          The row index (0-5)
     * @param col          The column index (0-6)
     * @param hijriYear    The Hijri year for month calculations
     * @param hijriMonth   The Hijri month (1-12)
     * @param gregorianYm  The Gregorian YearMonth (used in Gregorian mode)
     * @return The LocalDate for that grid cell
     * @throws IllegalArgumentException if row is not between 0 and 5, col not between 0 and 6,
     *                                   hijriMonth is not between 1 and 12, or gregorianYm is null in Gregorian mode
     */
    public static LocalDate calendarGridDate(int row, int col, int hijriYear, int hijriMonth,
            YearMonth gregorianYm) {
        // Row and column are checked in every mode. The Hijri month is checked only in Hijri mode
        // and gregorianYm only in Gregorian mode, so the argument that mode doesn't use may hold
        // anything.
        if (row < 0 || row > 5) {
            throw new IllegalArgumentException("Row must be between 0 and 5, got: " + row);
        }
        if (col < 0 || col > 6) {
            throw new IllegalArgumentException("Column must be between 0 and 6, got: " + col);
        }

        LocalDate firstDayOfMonth;
        CalendarSettings settings = CalendarSettings.getInstance();

        // Both branches follow the same steps: find the month's first day, step back to the
        // Saturday on or before it, then add row * 7 + col days.
        if (settings.isHijriCalendar()) {
            // Validate Hijri month before calculations
            if (hijriMonth < 1 || hijriMonth > 12) {
                throw new IllegalArgumentException(
                    "Hijri month must be between 1 and 12, got: " + hijriMonth);
            }
            // Hijri mode: use Hijri month's first day with offset applied
            LocalDate gregorianCalendarMonthStart = LocalDate.from(HijrahDate.of(hijriYear, hijriMonth, 1));
            int offset = settings.getHijriOffset();
            if (offset != 0) {
                gregorianCalendarMonthStart = gregorianCalendarMonthStart.minusDays(offset);
            }
            firstDayOfMonth = gregorianCalendarMonthStart;

            // Find the first Saturday before or on day 1
            DayOfWeek firstDayOfWeek = firstDayOfMonth.getDayOfWeek();
            int daysFromSaturday = daysSinceSaturday(firstDayOfWeek);

            // Start from the Saturday at or before day 1
            LocalDate startOfGrid = firstDayOfMonth.minusDays(daysFromSaturday);
            // Example: if day 1 is a Tuesday, daysSinceSaturday gives 3 and the grid starts three
            // days earlier. Cell row 1, col 2 is 1*7+2 = 9 days after that Saturday, which is day
            // 7 of the month, a Monday.
            return startOfGrid.plusDays(row * 7 + col);
        } else {
            if (gregorianYm == null) {
                throw new IllegalArgumentException(
                    "Gregorian YearMonth cannot be null in Gregorian mode");
            }
            // Gregorian mode: use Gregorian month's first day
            firstDayOfMonth = gregorianYm.atDay(1);
            // Find the first Saturday before or on day 1
            DayOfWeek firstDayOfWeek = firstDayOfMonth.getDayOfWeek();
            int daysFromSaturday = daysSinceSaturday(firstDayOfWeek);

            // Start from the Saturday at or before day 1
            LocalDate startOfGrid = firstDayOfMonth.minusDays(daysFromSaturday);
            // Six rows give 42 cells. At most 6 leading days plus at most 31 month days always
            // fit, and cells before day 1 or after the last day return dates from the neighbouring
            // months.
            return startOfGrid.plusDays(row * 7 + col);
        }
    }

    /**
     * Calculates the date for a specific cell in the calendar view grid for a Gregorian month.
     * Passes 0 as the Hijri year and month, so in Hijri mode the month check rejects the call.
     *
     * @param row         The row index (0-5)
     * @param col         The column index (0-6)
     * @param gregorianYm The Gregorian YearMonth (used in Gregorian mode)
     * @return The LocalDate for that grid cell
     */
    public static LocalDate calendarGridDateInMonth(int row, int col, YearMonth gregorianYm) {
        // Only gregorianYm is used, and it must be non-null in Gregorian mode.
        return calendarGridDate(row, col, 0, 0, gregorianYm);
    }

    /**
     * Helper method to calculate days since the most recent Saturday.
     * Saturday = 0, Sunday = 1, ..., Friday = 6
     *
     * @param dayOfWeek The day of the week
     * @return The number of days since the most recent Saturday
     */
    private static int daysSinceSaturday(DayOfWeek dayOfWeek) {
        // Numbers Saturday 0 through Friday 6, unlike DayOfWeek.getValue, which numbers Monday 1
        // through Sunday 7. The switch covers every constant, so no default branch is needed.
        return switch (dayOfWeek) {
            case SATURDAY -> 0;  // Saturday is day 0
            case SUNDAY -> 1;
            case MONDAY -> 2;
            case TUESDAY -> 3;
            case WEDNESDAY -> 4;
            case THURSDAY -> 5;
            case FRIDAY -> 6;
        };
    }
}
