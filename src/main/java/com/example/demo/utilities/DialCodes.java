/*
 * Maps Arabic country names to international dial codes, with no leading plus. The map is filled
 * once in a static block and never written afterwards. getDialCode trims its input and returns
 * "20", the value stored for "مصر", when the name is null, blank or unknown. hasDialCode reports
 * an exact match and applies no such default. getAllDialCodes hands out a fresh copy, so callers
 * cannot change the shared table.
 */
package com.example.demo.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Dial codes mapping utility.
 */
public class DialCodes {

    // ── خريطة رموز الاتصال ─────────────────────────────────
    private static final Map<String, String> COUNTRY_DIAL_CODES = new HashMap<>();

    static {
        // مصر والدول العربية
        COUNTRY_DIAL_CODES.put("مصر",           "20");
        // Keys must match exactly after trimming, letters and spaces included; any other spelling
        // of a name misses and ends up with the "20" default.
        COUNTRY_DIAL_CODES.put("السعودية",       "966");
        COUNTRY_DIAL_CODES.put("الإمارات",       "971");
        COUNTRY_DIAL_CODES.put("الكويت",         "965");
        COUNTRY_DIAL_CODES.put("قطر",            "974");
        COUNTRY_DIAL_CODES.put("البحرين",        "973");
        COUNTRY_DIAL_CODES.put("عمان",           "968");
        COUNTRY_DIAL_CODES.put("الأردن",         "962");
        COUNTRY_DIAL_CODES.put("لبنان",          "961");
        COUNTRY_DIAL_CODES.put("سوريا",          "963");
        COUNTRY_DIAL_CODES.put("العراق",         "964");
        COUNTRY_DIAL_CODES.put("اليمن",          "967");
        COUNTRY_DIAL_CODES.put("ليبيا",          "218");
        COUNTRY_DIAL_CODES.put("تونس",           "216");
        COUNTRY_DIAL_CODES.put("الجزائر",        "213");
        COUNTRY_DIAL_CODES.put("المغرب",         "212");
        COUNTRY_DIAL_CODES.put("السودان",        "249");
        COUNTRY_DIAL_CODES.put("الصومال",        "252");
        COUNTRY_DIAL_CODES.put("جيبوتي",         "253");
        COUNTRY_DIAL_CODES.put("موريتانيا",      "222");
        COUNTRY_DIAL_CODES.put("جزر القمر",      "269");
        COUNTRY_DIAL_CODES.put("فلسطين",         "970");
        // مناطق أخرى
        COUNTRY_DIAL_CODES.put("الولايات المتحدة", "1");
        COUNTRY_DIAL_CODES.put("المملكة المتحدة",  "44");
        // This value "1" is also stored under another key, so codes are not unique. A reverse
        // lookup from code to country cannot pick a single name.
        COUNTRY_DIAL_CODES.put("كندا",            "1");
        COUNTRY_DIAL_CODES.put("أستراليا",        "61");
        COUNTRY_DIAL_CODES.put("اليابان",         "81");
        COUNTRY_DIAL_CODES.put("الصين",           "86");
        COUNTRY_DIAL_CODES.put("الهند",           "91");
        // Codes range from one digit, as here, to three, so callers cannot assume a fixed length
        // when joining a code to a local number.
        COUNTRY_DIAL_CODES.put("روسيا",           "7");
        COUNTRY_DIAL_CODES.put("البرازيل",        "55");
        COUNTRY_DIAL_CODES.put("تركيا",           "90");
        COUNTRY_DIAL_CODES.put("إيران",           "98");
        COUNTRY_DIAL_CODES.put("باكستان",         "92");
        COUNTRY_DIAL_CODES.put("بنغلاديش",       "880");
        COUNTRY_DIAL_CODES.put("إندونيسيا",       "62");
        COUNTRY_DIAL_CODES.put("ماليزيا",         "60");
        COUNTRY_DIAL_CODES.put("تايلاند",         "66");
        COUNTRY_DIAL_CODES.put("سنغافورة",        "65");
        COUNTRY_DIAL_CODES.put("الفلبين",         "63");
        COUNTRY_DIAL_CODES.put("فيتنام",          "84");
        COUNTRY_DIAL_CODES.put("كوريا الجنوبية", "82");
        COUNTRY_DIAL_CODES.put("جنوب أفريقيا",   "27");
        COUNTRY_DIAL_CODES.put("نيجيريا",         "234");
        COUNTRY_DIAL_CODES.put("كينيا",           "254");
        COUNTRY_DIAL_CODES.put("إثيوبيا",         "251");
        COUNTRY_DIAL_CODES.put("غانا",            "233");
        COUNTRY_DIAL_CODES.put("ألمانيا",         "49");
        COUNTRY_DIAL_CODES.put("فرنسا",           "33");
        COUNTRY_DIAL_CODES.put("إيطاليا",         "39");
        COUNTRY_DIAL_CODES.put("إسبانيا",         "34");
        COUNTRY_DIAL_CODES.put("هولندا",          "31");
        COUNTRY_DIAL_CODES.put("بلجيكا",          "32");
        COUNTRY_DIAL_CODES.put("النمسا",          "43");
        COUNTRY_DIAL_CODES.put("اليونان",         "30");
        COUNTRY_DIAL_CODES.put("البرتغال",        "351");
        COUNTRY_DIAL_CODES.put("السويد",          "46");
        COUNTRY_DIAL_CODES.put("النرويج",         "47");
        COUNTRY_DIAL_CODES.put("الدنمارك",        "45");
        COUNTRY_DIAL_CODES.put("فنلندا",          "358");
        COUNTRY_DIAL_CODES.put("بولندا",          "48");
        COUNTRY_DIAL_CODES.put("سويسرا",          "41");
    }

    /**
     * يُعيد رمز الاتصال للبلد المحدد.
     *
     * @param country اسم البلد بالعربية
     * @return رمز الاتصال بدون علامة + — يُعيد "20" (مصر) عند الـ null أو الغير موجود
     */
    public static String getDialCode(String country) {
        // Null and whitespace-only names both return "20" before any lookup.
        if (country == null || country.trim().isEmpty()) return "20";
        // The name is trimmed first, so a value with surrounding spaces still finds its entry. Any
        // name not in the map returns the same "20".
        return COUNTRY_DIAL_CODES.getOrDefault(country.trim(), "20");
    }

    /**
     * يتحقق مما إذا كان البلد موجوداً في الخريطة.
     */
    public static boolean hasDialCode(String country) {
        // Gives no default, so it can tell a real match from getDialCode's "20" fallback. A blank
        // string is trimmed, looked up as empty and gives false.
        return country != null && COUNTRY_DIAL_CODES.containsKey(country.trim());
    }

    /**
     * يُعيد نسخة من خريطة رموز الاتصال الكاملة.
     */
    public static Map<String, String> getAllDialCodes() {
        // Returns a new HashMap each time, so edits by the caller never reach the static map.
        return new HashMap<>(COUNTRY_DIAL_CODES);
    }
}
