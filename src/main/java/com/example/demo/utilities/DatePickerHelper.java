/*
 * Two jobs for the date pickers. parseDate turns editor text back into a Gregorian LocalDate: the
 * named forms HijriDatePicker shows ("12 مارس 2025", "12 رمضان 1446 هـ", Hijri read with the global
 * offset of CalendarSettings) and the numeric forms InputParser reads, Arabic-Indic digits
 * included. Text it can't read gives null, as InputParser does. disposePicker closes a picker's
 * popup and drops the handlers and factories a form set on it, so a closed form's picker keeps no
 * reference to its controller.
 */
package com.example.demo.utilities;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.DatePicker;

/**
 * تحليل نص التاريخ المعروض في منتقي التاريخ، وتنظيف المنتقي عند إغلاق النموذج.
 */
public class DatePickerHelper {

    /** day, month name (may hold spaces, e.g. "ربيع الأول"), year, optional Hijri marker */
    private static final Pattern NAMED = Pattern.compile(
            "^(\\d{1,2})\\s+(\\D+?)\\s+(\\d{1,4})(\\s*هـ)?$", Pattern.UNICODE_CHARACTER_CLASS);

    public LocalDate parseDate(String text) {
        if (text == null || text.isBlank()) return null;
        String s = text.trim();
        Matcher m = NAMED.matcher(s);
        if (!m.matches()) {
            return InputParser.parseDate(InputParser.normalizeDigits(s));
        }
        // Character.digit, used by parseInt, reads Arabic-Indic digits as well.
        int day = Integer.parseInt(m.group(1));
        int year = Integer.parseInt(m.group(3));
        String monthName = m.group(2).trim();
        CalendarSettings calendar = CalendarSettings.getInstance();
        try {
            if (m.group(4) != null) {
                int month = indexOf(calendar.hijriMonthNames(), monthName);
                if (month == 0) return null;
                // The converter added the offset when it showed this day, so it is taken back here.
                return LocalDate.from(HijrahDate.of(year, month, day)).minusDays(calendar.getHijriOffset());
            }
            int month = indexOf(calendar.getGregorianMonthNames(), monthName);
            return month == 0 ? null : LocalDate.of(year, month, day);
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** 1-based month number, or 0 when the name is not in the list. */
    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i + 1;
        }
        return 0;
    }

    public static void disposePicker(DatePicker picker) {
        if (picker == null) return;
        picker.hide();
        picker.setOnAction(null);
        picker.setOnShowing(null);
        picker.setOnShown(null);
        picker.setOnHiding(null);
        picker.setOnHidden(null);
        picker.setDayCellFactory(null);
    }

    public static void disposePickers(DatePicker... pickers) {
        for (DatePicker picker : pickers) {
            disposePicker(picker);
        }
    }
}
