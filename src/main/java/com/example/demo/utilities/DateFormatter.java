/*
 * The shared date formatter of the screens and reports. It writes a date in the calendar the user
 * chose in the settings: Gregorian as "12 مارس 2025", Hijri as "12 رمضان 1446 هـ" (the Hijri day
 * taken through CalendarSettings, so the offset applies). format gives that full form,
 * formatShortDate the numeric form ("2025/03/12" or "1446/09/12 هـ"), formatDateTime the full
 * date plus the time. The calendar choice is read once and kept until refresh is called, which the
 * settings screen does after saving.
 */
package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * منسّق التواريخ حسب التقويم المختار (ميلادي/هجري).
 */
public final class DateFormatter {

    private static final DateFormatter INSTANCE = new DateFormatter();

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.US);

    /** Read from CalendarSettings at construction and by refresh. */
    private volatile boolean hijri;

    private DateFormatter() {
        refresh();
    }

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    /** Re-reads the calendar choice; the Hijri offset is read on every call anyway. */
    public void refresh() {
        hijri = CalendarSettings.getInstance().isHijriCalendar();
    }

    /** Full form with the month name; null gives "". */
    public String format(LocalDate date) {
        if (date == null) return "";
        CalendarSettings calendar = CalendarSettings.getInstance();
        if (hijri) {
            HijrahDate h = calendar.toHijriDate(date);
            return String.format(Locale.US, "%d %s %d هـ", h.get(ChronoField.DAY_OF_MONTH),
                    calendar.hijriMonthNames()[h.get(ChronoField.MONTH_OF_YEAR) - 1], h.get(ChronoField.YEAR));
        }
        return String.format(Locale.US, "%d %s %d", date.getDayOfMonth(),
                calendar.getGregorianMonthNames()[date.getMonthValue() - 1], date.getYear());
    }

    /** Numeric form, year first as in Formats.DATE_FORMAT; null gives "". */
    public String formatShortDate(LocalDate date) {
        if (date == null) return "";
        if (hijri) {
            HijrahDate h = CalendarSettings.getInstance().toHijriDate(date);
            return String.format(Locale.US, "%04d/%02d/%02d هـ", h.get(ChronoField.YEAR),
                    h.get(ChronoField.MONTH_OF_YEAR), h.get(ChronoField.DAY_OF_MONTH));
        }
        return date.format(Formats.DATE_FORMAT);
    }

    /** The full date form followed by the 24-hour time; null gives "". */
    public String formatDateTime(LocalDateTime dateTime) {
        if (dateTime == null) return "";
        return format(dateTime.toLocalDate()) + " " + dateTime.format(TIME);
    }
}
