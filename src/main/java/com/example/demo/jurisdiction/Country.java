/*
 * Holds a fixed table of jurisdictions. Each constant carries its names, currency data and calling
 * code, all set once by the constructor and read through plain getters. fromDisplayName maps a
 * short name back to its constant, and JurisdictionResolver uses it to turn the selected country
 * string into a Country.
 */
package com.example.demo.jurisdiction;

/**
 * <p>Enumeration of the jurisdictions the application recognizes.
 * Each constant bundles:</p>
 *
 * <ul>
 *   <li><b>{@link #fullName}</b> — the full official name
 *       (e.g. "جمهورية مصر العربية").</li>
 *   <li><b>{@link #displayName}</b> — the short name, also used for lookup
 *       by {@link #fromDisplayName(String)} (e.g. "مصر").</li>
 *   <li><b>currencyName / currencySymbol / currencyIso</b> — the currency's
 *       name, symbol and ISO code.</li>
 *   <li><b>{@link #currencyDecimals}</b> — number of decimal places of the
 *       currency's minor unit.</li>
 *   <li><b>{@link #phoneCode}</b> — the country calling code (without
 *       the leading +).</li>
 * </ul>
 */
public enum Country {

    /**
     * Constructor arguments are positional, in this order: full name, display name, currency name,
     * currency symbol, ISO code, minor-unit decimals and calling code. Swapping two of the string
     * arguments still compiles but silently mislabels the country.
     */
    UAE("الإمارات العربية المتحدة", "الإمارات",
        "درهم إماراتي", "د.إ", "AED", 2, "971"),

    SAUDI_ARABIA("المملكة العربية السعودية", "السعودية",
        "ريال سعودي", "ر.س", "SAR", 2, "966"),

    /**
     * Calling codes are kept as strings of varying length, from two digits here ("20") to three
     * for most other constants ("971" above).
     */
    EGYPT("جمهورية مصر العربية", "مصر",
        "جنيه مصري", "ج.م", "EGP", 2, "20"),

    KUWAIT("دولة الكويت", "الكويت",
        "دينار كويتي", "د.ك", "KWD", 3, "965"),

    QATAR("دولة قطر", "قطر",
        "ريال قطري", "ر.ق", "QAR", 2, "974"),

    BAHRAIN("مملكة البحرين", "البحرين",
        "دينار بحريني", "د.ب", "BHD", 3, "973"),

    OMAN("سلطنة عُمان", "عُمان",
        "ريال عماني", "ر.ع", "OMR", 3, "968"),

    MOROCCO("المملكة المغربية", "المغرب",
        "درهم مغربي", "د.م", "MAD", 2, "212"),

    ALGERIA("الجمهورية الجزائرية", "الجزائر",
        "دينار جزائري", "د.ج", "DZD", 2, "213"),

    TUNISIA("الجمهورية التونسية", "تونس",
        "دينار تونسي", "د.ت", "TND", 3, "216"),

    LIBYA("دولة ليبيا", "ليبيا",
        "دينار ليبي", "د.ل", "LYD", 3, "218"),

    SUDAN("جمهورية السودان", "السودان",
        "جنيه سوداني", "ج.س", "SDG", 2, "249"),

    JORDAN("المملكة الأردنية الهاشمية", "الأردن",
        "دينار أردني", "د.أ", "JOD", 3, "962"),

    IRAQ("جمهورية العراق", "العراق",
        "دينار عراقي", "د.ع", "IQD", 0, "964"),

    LEBANON("الجمهورية اللبنانية", "لبنان",
        "ليرة لبنانية", "ل.ل", "LBP", 0, "961"),

    SYRIA("الجمهورية العربية السورية", "سوريا",
        "ليرة سورية", "ل.س", "SYP", 0, "963"),

    PALESTINE("دولة فلسطين", "فلسطين",
        "شيكل", "ش.ج", "ILS", 2, "970"),

    YEMEN("الجمهورية اليمنية", "اليمن",
        "ريال يمني", "ر.ي", "YER", 0, "967"),

    MAURITANIA("الجمهورية الإسلامية الموريتانية", "موريتانيا",
        "أوقية", "أ.م", "MRU", 2, "222"),

    SOMALIA("جمهورية الصومال", "الصومال",
        "شلن صومالي", "ش.ص", "SOS", 2, "252"),

    DJIBOUTI("جمهورية جيبوتي", "جيبوتي",
        "فرنك جيبوتي", "ف.ج", "DJF", 0, "253"),

    /**
     * This order is both the order values() returns and the order fromDisplayName searches.
     */
    COMOROS("جمهورية جزر القمر", "جزر القمر",
        "فرنك قمري", "ف.ق", "KMF", 0, "269");

    // ─── Fields ───────────────────────────────────────────────────────────────

    private final String fullName;
    /**
     * Every display name in the table is distinct, so fromDisplayName can match at most one
     * constant.
     */
    private final String displayName;
    private final String currencyName;
    private final String currencySymbol;
    /**
     * Each ISO code in the table is distinct as well, so the code identifies one constant.
     */
    private final String currencyIso;
    /**
     * Ranges from 0 to 3 across the table. For example, with 3 decimals one unit splits into 1000
     * minor units, so an amount carries three places, as in 12.500.
     */
    private final int    currencyDecimals;
    private final String phoneCode;

    Country(String fullName, String displayName,
            String currencyName, String currencySymbol,
            String currencyIso, int currencyDecimals,
            String phoneCode) {
        this.fullName        = fullName;
        this.displayName     = displayName;
        this.currencyName    = currencyName;
        this.currencySymbol  = currencySymbol;
        this.currencyIso     = currencyIso;
        this.currencyDecimals = currencyDecimals;
        this.phoneCode       = phoneCode;
    }

    // ─── Accessors ────────────────────────────────────────────────────────────

    public String getFullName()        { return fullName; }
    public String getDisplayName()     { return displayName; }
    public String getCurrencyName()    { return currencyName; }
    public String getCurrencySymbol()  { return currencySymbol; }
    public String getCurrencyIso()     { return currencyIso; }
    /** Number of decimal places of the currency's minor unit (e.g. 3 for KWD, 0 for IQD). */
    public int    getCurrencyDecimals() { return currencyDecimals; }
    /** Country calling code without the leading "+" (e.g. "971" for UAE). */
    public String getPhoneCode()       { return phoneCode; }

    // ─── Utility ──────────────────────────────────────────────────────────────

    /** Finds a constant by its display name; returns {@code null} if none matches. */
    public static Country fromDisplayName(String name) {
        // Null, empty or whitespace-only input returns null before any scan.
        if (name == null || name.trim().isEmpty()) return null;
        // Only surrounding whitespace is removed. The comparison is then an exact character match:
        // the OMAN display name contains a vowel mark, so the same name typed without that mark
        // returns null.
        String target = name.trim();
        // A linear scan over all 22 constants; values() builds a fresh array on every call.
        for (Country c : values()) {
            if (c.displayName.equals(target)) return c;
        }
        return null;
    }
}
