/*
 * At class load, builds one CurrencyInfo per Country constant, keyed by its display name. Each
 * entry holds the currency code, the symbol and a DecimalFormat pattern sized to the currency's
 * decimal count. Lookups by name return the "مصر" entry when the name is null, blank or unknown.
 * The getCurrent and format methods read the selected country from SettingsStore on every call, so
 * a changed setting applies from the next call on.
 */
package com.example.demo.utilities;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import com.example.demo.jurisdiction.Country;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyFormats {
    private static final Logger logger = LoggerFactory.getLogger(CurrencyFormats.class);

    /**
     * Holds a currency's code, symbol and display pattern. getFormat builds a new DecimalFormat on
     * every call, so callers never share an instance; DecimalFormat is not thread-safe.
     */
    public static class CurrencyInfo {
        private final String code;
        private final String symbol;
        private final String pattern;

        public CurrencyInfo(String code, String symbol, String pattern) {
            this.code = code;
            this.symbol = symbol;
            this.pattern = pattern;
        }

        public String getCode() { return code; }
        public String getSymbol() { return symbol; }
        public String getPattern() { return pattern; }

        public DecimalFormat getFormat() {
            return new DecimalFormat(pattern);
        }
    }

    /**
     * العملات مبنية على {@link Country} ومفتاحها اسم البلد المعروض، من
     * {@code currencyName}/{@code currencySymbol}/{@code currencyDecimals}.
     */
    private static final Map<String, CurrencyInfo> CURRENCIES = new HashMap<>();

    static {
        // Keys are display names, and put replaces earlier entries, so two constants with the same
        // display name would leave only the later one.
        for (Country c : Country.values()) {
            CURRENCIES.put(c.getDisplayName(),
                    new CurrencyInfo(c.getCurrencyName(),
                                     c.getCurrencySymbol(),
                                     buildPattern(c)));
        }
    }

    /** يبني pattern عرض من رمز العملة + عدد الخانات العشرية (افتراضياً 2). */
    private static String buildPattern(Country c) {
        String sym = c.getCurrencySymbol();
        // The symbol is quoted so that DecimalFormat prints it as literal text. A count of 0 gives
        // no decimal places and 3 gives three, e.g. 1234.5 prints as 1,234.500 followed by the
        // symbol. Every other count falls to two places.
        switch (c.getCurrencyDecimals()) {
            case 0:  return "#,##0 '" + sym + "'";
            case 3:  return "#,##0.000 '" + sym + "'";
            default: return "#,##0.00 '" + sym + "'";
        }
    }

    public static CurrencyInfo getCurrencyForCountry(String country) {
        if (country == null || country.trim().isEmpty()) {
            logger.debug("No country specified, using Egyptian currency as default");
            return CURRENCIES.get("مصر");
        }
        
        CurrencyInfo info = CURRENCIES.get(country.trim());
        if (info == null) {
            logger.debug("Currency not found for country: {}, using Egyptian currency as default", country);
            return CURRENCIES.get("مصر");
        }
        
        logger.debug("Using currency: {} for country: {}", info.getCode(), country);
        return info;
    }

    public static DecimalFormat getCurrentFormat() {
        // The selected country is read again on every call instead of being cached.
        String currentCountry = com.example.demo.utilities.SettingsStore.getSelectedCountry();
        CurrencyInfo currency = getCurrencyForCountry(currentCountry);
        return currency.getFormat();
    }

    public static String getCurrentSymbol() {
        String currentCountry = com.example.demo.utilities.SettingsStore.getSelectedCountry();
        CurrencyInfo currency = getCurrencyForCountry(currentCountry);
        return currency.getSymbol();
    }

    public static String getCurrentCode() {
        String currentCountry = com.example.demo.utilities.SettingsStore.getSelectedCountry();
        CurrencyInfo currency = getCurrencyForCountry(currentCountry);
        return currency.getCode();
    }

    /**
     * Gives the same string as formatAmount, symbol included; formatPlain gives the number without
     * it.
     */
    public static String formatCurrency(double amount) {
        return getCurrentFormat().format(amount);
    }

    public static String formatAmount(double amount) {
        return getCurrentFormat().format(amount);
    }

    /**
     * Returns a DecimalFormat derived from the current currency pattern but with
     * the currency symbol removed (letters in single quotes are treated as
     * literal text by DecimalFormat, so stripping them gives a pure number format).
     */
    public static DecimalFormat getPlainFormat() {
        // Grouping and decimal places carry over from the currency pattern, so the bare number
        // keeps that currency's 0, 2 or 3 fraction digits.
        String pattern = getCurrencyForCountry(com.example.demo.utilities.SettingsStore.getSelectedCountry())
                .getPattern().replaceAll("'[^']*'", "").trim();
        return new DecimalFormat(pattern);
    }

    /** Formats a number using the current plain pattern (no currency symbol). */
    public static String formatPlain(double amount) {
        return getPlainFormat().format(amount);
    }

    /**
     * Follows HashMap iteration order, not any sorting, so a list shown to users has to be sorted
     * by the caller.
     */
    public static String[] getCountryNames() {
        return CURRENCIES.keySet().toArray(new String[0]);
    }

    /**
     * Trims and checks membership only, without the default that getCurrencyForCountry applies.
     */
    public static boolean hasCountry(String country) {
        return country != null && CURRENCIES.containsKey(country.trim());
    }
}
