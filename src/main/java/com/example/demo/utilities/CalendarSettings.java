/*
 * The calendar settings the date code shares: whether the app shows Hijri dates, the Hijri day
 * offset, the conversion of a Gregorian date to its Hijri date under that offset, and the Arabic
 * month names of both calendars. Mode and offset are read from SettingsStore on every call, so a
 * changed setting applies at once. The offset is added to the Hijri side, as HijriDatePicker and
 * HijriCalendarUtils do: with +1 a date shows as the next Hijri day.
 */
package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoUnit;

/**
 * إعدادات التقويم (هجري/ميلادي + إزاحة الأيام) وتحويل التاريخ إلى الهجري.
 */
public final class CalendarSettings {

    private static final CalendarSettings INSTANCE = new CalendarSettings();

    private static final String[] HIJRI_MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الثاني",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};

    private static final String[] GREGORIAN_MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو",
            "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    private CalendarSettings() {
    }

    public static CalendarSettings getInstance() {
        return INSTANCE;
    }

    public boolean isHijriCalendar() {
        return SettingsStore.isHijriCalendar();
    }

    /** Days added to the Hijri side of a conversion (-2 to +2 as SettingsStore stores it). */
    public int getHijriOffset() {
        return SettingsStore.getHijriOffset();
    }

    /** The Hijri date shown for the given Gregorian date, with the offset applied. */
    public HijrahDate toHijriDate(LocalDate date) {
        HijrahDate h = HijrahDate.from(date);
        int offset = getHijriOffset();
        return offset != 0 ? h.plus(offset, ChronoUnit.DAYS) : h;
    }

    /** Twelve names, index 0 for Muharram; each call returns a fresh copy. */
    public String[] hijriMonthNames() {
        return HIJRI_MONTHS.clone();
    }

    /** Twelve names, index 0 for January; each call returns a fresh copy. */
    public String[] getGregorianMonthNames() {
        return GREGORIAN_MONTHS.clone();
    }
}
