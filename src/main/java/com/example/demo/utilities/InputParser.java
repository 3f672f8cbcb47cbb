/*
 * Turns typed text into LocalDate, Double or Integer values, returning null for blank or
 * unparsable input instead of throwing and logging a warning when parsing fails. normalizeDigits
 * is the shared first step for the number parsers: it maps Arabic-Indic and Extended Arabic-Indic
 * digits to ASCII, turns Arabic decimal marks into '.', and drops thousands separators and spaces.
 * Each parser then strips its own extra characters. All members are static with no shared mutable
 * state.
 */
package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ═══════════════════════════════════════════════════════════════════════════
 * 🔐 InputParser — وحدة تحليل آمنة لحقول الإدخال
 * ═══════════════════════════════════════════════════════════════════════════
 *
 * دوال التحليل في هذا الصنف تعود `null` بدلاً من رمي استثناء
 * عند الإدخال الخاطئ.
 *
 * تدعم أيضاً:
 *  • الأرقام العربية (٠-٩) والتاريخ العربي الشائع (dd/MM/yyyy)
 *  • التواريخ ISO (yyyy-MM-dd) والشرطة المائلة (yyyy/MM/dd)
 *  • إزالة فواصل الآلاف ورموز العملات والنسبة الشائعة
 */
public final class InputParser {

    private static final Logger logger = LoggerFactory.getLogger(InputParser.class);

    private static final DateTimeFormatter isoFormatter       = DateTimeFormatter.ISO_LOCAL_DATE;   // yyyy-MM-dd
    private static final DateTimeFormatter slashFormatter     = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter dayFirstFormatter  = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private InputParser() {}

    /** يحلل تاريخاً بأمان، أو يعود null إذا كان الإدخال فارغاً/خاطئاً. */
    public static LocalDate parseDate(String s) {
        // Formats are tried in order: ISO yyyy-MM-dd, then yyyy/MM/dd, then dd/MM/yyyy, so slash
        // text whose first group has four digits is read year-first; only when all three fail does
        // it log and return null.
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try { return LocalDate.parse(s, isoFormatter); }
        catch (DateTimeParseException ignored) {}
        try { return LocalDate.parse(s, slashFormatter); }
        catch (DateTimeParseException ignored) {}
        try { return LocalDate.parse(s, dayFirstFormatter); }
        catch (DateTimeParseException e) {
            logger.warn("SafeParse: تاريخ فاسد '{}' — سيُعرض كصف يحتاج مراجعة بدل إسقاط القائمة", s);
            return null;
        }
    }

    // ── أرقام عربية/هندية → لاتينية ──
    public static String normalizeDigits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each digit block is contiguous, so subtracting its zero gives the ASCII digit, and
            // Arabic-Indic four maps to '4'. Spaces are removed everywhere, not just at the ends.
            if (c >= '٠' && c <= '٩') sb.append((char) ('0' + (c - '٠')));
            else if (c >= '۰' && c <= '۹') sb.append((char) ('0' + (c - '۰')));
            else if (c == '،' || c == '٫')  sb.append('.');   // فاصلة عشرية عربية
            else if (c == '٬' || c == ' ' || c == '\u00A0') { /* فاصل آلاف — يُحذف */ }
            else sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * يحلل مبلغاً مالياً بأمان (يقبل الأرقام العربية، الفواصل، والرموز الشائعة).
     * يعود null عند تعذر التحليل.
     */
    public static Double parseDecimal(String s) {
        String n = normalizeDigits(s);
        if (n.isEmpty()) return null;
        // For ١٬٢٥٠ ج.م normalizing gives 1250ج.م, removing the currency label gives 1250, and
        // parsing gives 1250.0.
        n = n.replace(",", "")
             .replace("جنيه", "").replace("ج.م", "").replace("ر.س", "")
             .replace("د.ك", "").replace("%", "")
             .replace("٪", "")      // علامة النسبة العربية
             .trim();
        if (n.isEmpty() || n.equals("-") || n.equals(".")) return null;
        try { return Double.parseDouble(n); }
        catch (NumberFormatException e) {
            logger.warn("SafeParse: مبلغ فاسد '{}' (الأصل '{}')", n, s);
            return null;
        }
    }

    /** true إذا كان الإدخال فارغاً أو رقمياً (يقبل القيمة)، false للنص الحر. */
    public static boolean isNumeric(String s) {
        // Null and empty count as numeric; only the characters are checked, not their order, and a
        // minus sign makes the result false.
        if (s == null || s.isEmpty()) return true; // فارغ يُقبل
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= '٠' && c <= '٩') || (c >= '۰' && c <= '۹')
                    || c == '.' || c == '٫' || c == '،' || c == ',' || c == '٬'))
                return false;
        }
        return true;
    }

    /** يحلل عدداً صحيحاً بأمان، أو null عند الفشل. */
    public static Integer parseInteger(String s) {
        String n = normalizeDigits(s);
        if (n.isEmpty()) return null;
        // Digits after the first '.' are dropped rather than rounded, so ١٢٫٩ becomes 12.9 and
        // then 12; values outside int range fail parseInt and return null.
        int dot = n.indexOf('.');
        if (dot >= 0) n = n.substring(0, dot);
        // Only digits and '-' remain, so a '-' left in the middle makes parseInt fail and return
        // null.
        n = n.replaceAll("[^0-9\\-]", "");
        if (n.isEmpty() || n.equals("-")) return null;
        try { return Integer.parseInt(n); }
        catch (NumberFormatException e) {
            logger.warn("SafeParse: عدد فاسد '{}' (الأصل '{}')", n, s);
            return null;
        }
    }
}
