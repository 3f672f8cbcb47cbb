/*
 * Arabic-aware text folding for searches, in two matching halves: normalizeText folds a value in
 * Java, and normalizedColumn returns the SQL expression that folds a column the same way, so a
 * folded keyword can be compared with LIKE against a folded column. The folding follows
 * LawyerAuth.normalizeText: lower case, no tashkeel, أ/إ/آ/ٱ → ا, ة → ه, ى → ي.
 * escapeLikePattern escapes LIKE wildcards with a backslash, for SQL that says ESCAPE '\'.
 */
package com.example.demo.utilities;

import java.util.Locale;

/**
 * أدوات تطبيع النص العربي للبحث (القيمة في Java والعمود في SQL بالقواعد نفسها).
 */
public final class TextUtils {

    /** Each pair is one REPLACE step: the character and what it becomes. */
    private static final String[][] FOLDS = buildFolds();

    private TextUtils() {
    }

    private static String[][] buildFolds() {
        // Tashkeel U+064B..U+065F and the dagger alef U+0670 are dropped; then the letter folds.
        int marks = 0x065F - 0x064B + 1;
        String[][] folds = new String[marks + 1 + 6][];
        int i = 0;
        for (char c = '\u064B'; c <= '\u065F'; c++) {
            folds[i++] = new String[]{String.valueOf(c), ""};
        }
        folds[i++] = new String[]{"\u0670", ""};
        folds[i++] = new String[]{"أ", "ا"};
        folds[i++] = new String[]{"إ", "ا"};
        folds[i++] = new String[]{"آ", "ا"};
        folds[i++] = new String[]{"ٱ", "ا"};
        folds[i++] = new String[]{"ة", "ه"};
        folds[i] = new String[]{"ى", "ي"};
        return folds;
    }

    /**
     * Folds a search value: trimmed, inner runs of whitespace made one space, lower case, and the
     * Arabic folds above. Null gives "".
     */
    public static String normalizeText(String value) {
        if (value == null) return "";
        String s = value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        for (String[] f : FOLDS) {
            s = s.replace(f[0], f[1]);
        }
        return s;
    }

    /**
     * SQL expression that folds the given column like normalizeText folds a value (SQLite's LOWER
     * only lowers ASCII letters). The column text is spliced in as written, so callers pass only
     * column names of their own, never user input.
     */
    public static String normalizedColumn(String column) {
        String expr = "LOWER(" + column + ")";
        for (String[] f : FOLDS) {
            expr = "REPLACE(" + expr + ", '" + f[0] + "', '" + f[1] + "')";
        }
        return expr;
    }

    /**
     * Escapes the backslash, % and _ with a backslash, so the value matches literally inside a LIKE
     * pattern whose SQL declares ESCAPE '\'. Null gives "".
     */
    public static String escapeLikePattern(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
