/*
 * Turns dates, amounts and case identifiers into display text using fixed patterns; for currency,
 * the symbol comes from CurrencyFormats.
 */
package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Utility class for common formatting operations
 */
public final class Formats {
    
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    public static final String CASE_LABEL = "القضية";
    
    private Formats() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Format a date for display
     */
    public static String formatDate(LocalDate date) {
        // A null date shows a dash placeholder instead of throwing.
        return date != null ? date.format(DATE_FORMAT) : "—";
    }
    
    /**
     * Format currency amount with symbol
     */
    public static String formatCurrency(double amount) {
        // Grouping and decimal marks follow the default locale; in an English locale, 1234.5 gives
        // "1,234.50" followed by a space and the symbol.
        return String.format("%,.2f %s", amount, CurrencyFormats.getCurrentSymbol());
    }
    
    /**
     * Format number for display
     */
    public static String formatNumber(double number) {
        // Locale.ROOT fixes a dot as the decimal mark with no grouping, so 1234.567 gives
        // "1234.57".
        return String.format(Locale.ROOT, "%.2f", number);
    }
    
    /**
     * Format case title including number and name
     */
    public static String formatCaseTitle(String caseNumber, String caseName) {
        // Blank parts are skipped: number "12" and name "X" give the label followed by " 12 — X",
        // and if both are blank the label alone is returned.
        StringBuilder title = new StringBuilder(CASE_LABEL);
        if (caseNumber != null && !caseNumber.trim().isEmpty()) {
            title.append(' ').append(caseNumber.trim());
        }
        if (caseName != null && !caseName.trim().isEmpty()) {
            title.append(" — ").append(caseName.trim());
        }
        return title.toString();
    }
}
