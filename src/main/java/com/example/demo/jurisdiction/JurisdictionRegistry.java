/*
 * Holds a fixed per-country table of court lists, case types, stage labels, party roles, support
 * bodies and statute names. The table is built once, when the class loads, and is read afterwards
 * through static lookups. The static block calls one init method per country. Each init method
 * fills a ResolvedJurisdiction builder and stores the built result in the shared EnumMap under its
 * Country key. Lookups by Country or by display name use Country.fromDisplayName, and they fall
 * back to Egypt's entry for null or unregistered input. Small helpers build the stage-keyed label
 * and role maps and append extra case types without repeats.
 */
package com.example.demo.jurisdiction;

import com.example.demo.model.LitigationStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * السجل المركزي للاختصاص القضائي — بيانات المحاكم والدعاوى والأطراف لكل دولة مدعومة.
 */
public final class JurisdictionRegistry {

    /**
     * Shared table, written only by the init methods during class initialization and read
     * afterwards by the lookups. EnumMap iterates in Country declaration order. The field must be
     * declared above the static block, because static initializers run in textual order; an init
     * call that ran before this assignment would hit a null map. The map is filled entirely inside
     * class initialization, so the JVM's class-init locking makes the finished contents visible to
     * any thread that later calls a lookup.
     */
    private static final Map<Country, ResolvedJurisdiction> registry = new EnumMap<>(Country.class);

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private JurisdictionRegistry() {
    }

    static {
        // Each call stores one Country key. EnumMap.put replaces any existing value, so if two
        // calls used the same key, the later one would win. The order of these calls does not
        // change any lookup result, because lookups only run after the whole block finishes. What
        // matters is that Egypt's entry is present at the end, since every fallback in forCountry
        // reads it.
        initEgypt();
        initSaudiArabia();
        initUae();
        initKuwait();
        initQatar();
        initBahrain();
        initOman();
        initMorocco();
        initAlgeria();
        initTunisia();
        initLibya();
        initSudan();
        initJordan();
        initIraq();
        initLebanon();
        initSyria();
        initPalestine();
        initYemen();
        initMauritania();
        initSomalia();
        initDjibouti();
        // Comoros is the last registration. A country added to the table needs its own init method
        // called from this block; otherwise forCountry and forCode quietly return Egypt's entry
        // for it.
        initComoros();
    }

    // ═══════════════════════════════════════════════════════════════════
    // واجهة الاستعلام
    // ═══════════════════════════════════════════════════════════════════

    public static ResolvedJurisdiction forCountry(Country country) {
        // The explicit branch returns the same result as the getOrDefault call below. EnumMap.get
        // and containsKey both treat a null key as absent, so getOrDefault would also yield
        // Egypt's entry. This branch just skips that map work.
        if (country == null) {
            // no country given: fall back to Egypt
            return registry.get(Country.EGYPT);
        }
        // Any Country without a registry entry also gets Egypt's entry. The default argument is
        // evaluated on every call, even when the country is found, which costs one extra map read.
        // If Egypt's entry were ever absent, both paths would return null.
        return registry.getOrDefault(country, registry.get(Country.EGYPT));
    }

    /**
     * Name-based lookup: the display name is resolved by Country.fromDisplayName. A null result
     * (the case isKnownCode treats as unknown) reaches forCountry and therefore yields Egypt's
     * entry.
     */
    public static ResolvedJurisdiction forCode(String code) {
        // An unknown name and the name for Egypt return the same object, so callers that must tell
        // them apart should call isKnownCode first.
        return forCountry(Country.fromDisplayName(code));
    }

    /** مجموعة أسماء عرض الدول المعروفة للنظام */
    public static Set<String> allCodes() {
        // The names come from every Country constant, not from the registry keys, so the set
        // mirrors the enum rather than the registered entries. Collectors.toSet gives no ordering
        // guarantee, and two constants with equal display names would collapse into one element.
        return Arrays.stream(Country.values())
                .map(Country::getDisplayName)
                .collect(Collectors.toSet());
    }

    /**
     * True exactly when fromDisplayName resolves the name to a constant.
     */
    public static boolean isKnownCode(String code) {
        // This does not check the registry. A name that resolves to a constant without an entry
        // still counts as known here, yet forCode returns Egypt's entry for it.
        return Country.fromDisplayName(code) != null;
    }

    // ═══════════════════════════════════════════════════════════════════
    // أدوات بناء مساعدة — تختصر تكرار الخرائط
    // ═══════════════════════════════════════════════════════════════════

    private static Map<LitigationStage, String> levelNames(
            String primary, String appeal, String execution, String cassation) {
        // Builds a fresh stage-to-label map for one country. EnumMap iterates in LitigationStage
        // declaration order whatever the put order, so callers walking the map see the stages in
        // enum order.
        Map<LitigationStage, String> map = new EnumMap<>(LitigationStage.class);
        // DISPUTE gets the same fixed label for every country; only the other four stages vary
        // with the arguments.
        map.put(LitigationStage.DISPUTE, "النزاع");
        // Arguments map by position. In Egypt's call, the first string goes to PRIMARY, the second
        // to APPEAL, the third to EXECUTION and the fourth to CASSATION. All four parameters are
        // Strings, so swapping two arguments compiles and silently mislabels stages.
        map.put(LitigationStage.PRIMARY, primary);
        map.put(LitigationStage.APPEAL, appeal);
        map.put(LitigationStage.EXECUTION, execution);
        map.put(LitigationStage.CASSATION, cassation);
        // A new map is returned on every call, so no two countries share a label map, even when
        // their arguments are identical.
        return map;
    }

    /**
     * The three parameters follow the same positional order as levelNames without its execution
     * slot: primary, appeal, then cassation.
     */
    private static Map<LitigationStage, List<String>> roleMap(
            List<String> primaryRoles, List<String> appealRoles, List<String> cassationRoles) {
        // The lists are stored as passed, not copied. This map therefore holds the fixed-size
        // lists that the call sites create with Arrays.asList, and adding to them through the map
        // would throw UnsupportedOperationException.
        Map<LitigationStage, List<String>> map = new EnumMap<>(LitigationStage.class);
        // Only three stages get entries, so EnumMap.get returns null for DISPUTE and EXECUTION.
        // Every country that names execution-related parties puts them in its primary list
        // instead.
        map.put(LitigationStage.PRIMARY, primaryRoles);
        map.put(LitigationStage.APPEAL, appealRoles);
        map.put(LitigationStage.CASSATION, cassationRoles);
        // As with levelNames, each call returns a separate map.
        return map;
    }

    // ═══════════════════════════════════════════════════════════════════
    // 1. مصر — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initEgypt() {
        // Egypt's entry is the fallback for every null, unknown or unregistered lookup. Removing
        // this put, or changing its key, would make forCountry return null. The ratio 14.0/100 is
        // double division and evaluates to 0.14; written as 14/100 it would be integer division
        // and give 0. The case-type list is used as given, without withExtras, and six statutes
        // are attached.
        registry.put(Country.EGYPT, ResolvedJurisdiction.builder(Country.EGYPT)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(14.0 / 100)
                .courts(Arrays.asList(
                        "المحاكم الجزئية",
                        "المحاكم الابتدائية",
                        "محاكم الاستئناف",
                        "محكمة النقض",
                        "مجلس الدولة (القضاء الإداري)",
                        "المحاكم الاقتصادية",
                        "المحكمة الدستورية العليا"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "مدني جزئي", "مدني كلي", "استئناف مدني", "نقض مدني",
                        "جنح جزئي", "جنح مستأنف", "نقض جنائي",
                        "جنايات أول درجة", "جنايات مستأنف",
                        "قضاء إداري (مجلس الدولة)", "محكمة اقتصادية",
                        "صحة توقيع", "أسرة (أول درجة)", "أسرة (استئناف)",
                        "دعوى تنفيذ"
                ))
                .levelNames(levelNames("الابتدائي", "الاستئناف", "التنفيذ", "النقض"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه",
                                "متهم", "مدعي بالحق المدني", "مستشكل", "مستشكل ضده",
                                "طالب تنفيذ", "منفذ عليه"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "الشهر العقاري والتوثيق", "قلم المحضرين",
                        "مكاتب الخبراء", "النيابة العامة",
                        "أقسام ومراكز الشرطة"))
                .statutes(Arrays.asList(
                        "القانون المدني",
                        "قانون المرافعات المدنية والتجارية",
                        "قانون الإثبات",
                        "قانون العقوبات",
                        "قانون الإجراءات الجنائية",
                        "قانون مجلس الدولة"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 2. السعودية — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initSaudiArabia() {
        // withExtras copies the eight base case types and appends three extras, none of which is
        // already present, giving eleven entries. The cassation roles carry a third name beyond
        // the usual pair. The ratio evaluates to 0.15, and seven statutes are set.
        registry.put(Country.SAUDI_ARABIA, ResolvedJurisdiction.builder(Country.SAUDI_ARABIA)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(15.0 / 100)
                .courts(Arrays.asList(
                        "المحاكم العامة (حقوقية، عقارية)",
                        "المحاكم التجارية",
                        "المحاكم العمالية",
                        "محاكم الأحوال الشخصية",
                        "المحاكم الجزائية",
                        "محاكم التنفيذ",
                        "محاكم الاستئناف",
                        "المحكمة العليا",
                        "محاكم ديوان المظالم (الإدارية)",
                        "اللجان شبه القضائية (بنكية، تأمين، جمارك، أوراق مالية)"
                ))
                .primaryCaseTypes(withExtras(Arrays.asList(
                        "دعوى حقوقية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية", "دعوى عمالية",
                        "دعوى استئناف", "دعوى نقض"
                        ), "طلب تنفيذ", "التماس إعادة نظر", "منازعة إفلاس"))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "محكمة التنفيذ", "العليا"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "مدعي بالحق الخاص",
                                "متهم", "طالب تنفيذ", "منفذ ضده"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده", "طالب التماس")))
                .supportStaff(Arrays.asList(
                        "منصة ناجز", "بوابة قضاء", "كتابة العدل",
                        "منصة توثيق", "النيابة العامة"))
                .statutes(Arrays.asList(
                        "نظام المعاملات المدنية",
                        "نظام المرافعات الشرعية",
                        "نظام الإثبات",
                        "نظام المحاكم التجارية",
                        "نظام العمل",
                        "نظام التنفيذ",
                        "نظام ديوان المظالم"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 3. الإمارات — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initUae() {
        // The eight base case types plus six new extras give fourteen entries, the longest
        // case-type list in the table. The primary roles hold nine names. The ratio evaluates to
        // 0.05. No flag call is made, so flag keeps whatever default the builder has.
        registry.put(Country.UAE, ResolvedJurisdiction.builder(Country.UAE)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(5.0 / 100)
                .courts(Arrays.asList(
                        "محكمة أول درجة (ابتدائي كلي/جزئي، تجاري، عمالي، أحوال شخصية وتركات، عقاري، جزائي)",
                        "محكمة الاستئناف",
                        "محكمة التمييز (دبي/أبوظبي/رأس الخيمة)",
                        "المحكمة الاتحادية العليا (الشارقة/عجمان/أم القيوين/الفجيرة)",
                        "مراكز تسوية المنازعات الإيجارية ولجان التوفيق",
                        "محاكم المناطق المالية الحرة (DIFC / ADGM)"
                ))
                .primaryCaseTypes(withExtras(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية", "دعوى عمالية",
                        "دعوى استئناف", "دعوى نقض"
                        ), "منازعة إيجارية", "دعوى تعويض", "شيك بدون رصيد",
                        "دعوى إفلاس", "منازعة تنفيذ", "طعن بالتمييز"))
                .levelNames(levelNames("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه",
                                "متهم", "منفذ", "منفذ ضده", "طالب أمر", "معروض ضده"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "كاتب العدل (عام/خاص)", "النيابة العامة",
                        "مراكز الشرطة", "دائرة القضاء / محاكم دبي / وزارة العدل"))
                .statutes(Arrays.asList(
                        "قانون المعاملات المدنية",
                        "قانون الإجراءات المدنية",
                        "قانون المعاملات التجارية",
                        "قانون العمل",
                        "قانون العقوبات",
                        "قانون الشيكات"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 4. الكويت — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initKuwait() {
        // Here the ratio is set explicitly to 0.0 rather than left to the builder. withExtras
        // turns eight base types and three new extras into eleven. The cassation list holds four
        // names as two pairs. flag(true) is set, as for Qatar, Bahrain, Jordan, Iraq and Lebanon,
        // and no statutes call is made.
        registry.put(Country.KUWAIT, ResolvedJurisdiction.builder(Country.KUWAIT)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "المحكمة الكلية (دوائر: تجاري، مدني، عمالي، أحوال شخصية، إداري، إيجارات، جنح)",
                        "محكمة الاستئناف العليا",
                        "محكمة التمييز",
                        "المحكمة الدستورية"
                ))
                .primaryCaseTypes(withExtras(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية",
                        "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"
                        ), "أمر أداء", "إشكال تنفيذ", "منازعة إيجارية"))
                .levelNames(levelNames("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه",
                                "متهم", "طالب تنفيذ", "منفذ ضده"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده", "مميز", "مميز ضده")))
                .supportStaff(Arrays.asList(
                        "إدارة كتاب العدل", "قصر العدل",
                        "النيابة العامة", "الإدارة العامة للتحقيقات",
                        "إدارة التنفيذ"))
                .flag(true)
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 5. قطر — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initQatar() {
        // Same settings as Kuwait: confidence ESTABLISHED, ratio 0.0, flag true, no statutes, and
        // eleven case types built from eight base types plus three extras. The cassation list
        // again holds four names. The six court entries keep the order written, because
        // Arrays.asList preserves it.
        registry.put(Country.QATAR, ResolvedJurisdiction.builder(Country.QATAR)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "المحكمة الابتدائية (دوائر: مدنية، تجارية، عمالية، جنائية، أسرة وتركات، استثمار)",
                        "محكمة الاستئناف",
                        "محكمة التمييز",
                        "لجان فض المنازعات العمالية",
                        "لجان تسوية المنازعات الإيجارية",
                        "محكمة قطر الدولية (QICDRC)"
                ))
                .primaryCaseTypes(withExtras(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أسرة", "دعوى إدارية", "دعوى عمالية",
                        "دعوى استئناف", "دعوى نقض"
                        ), "دعوى استثمار وتجارة", "دعوى إيجارية", "طعن بالتمييز"))
                .levelNames(levelNames("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه",
                                "متهم", "طالب تنفيذ", "منفذ ضده"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("مميز", "مميز ضده", "طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "المحاكم القطرية (البوابة الإلكترونية)",
                        "إدارة التوثيق بوزارة العدل",
                        "النيابة العامة"))
                .flag(true)
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 6. البحرين — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initBahrain() {
        // withExtras is called with no extras, so the varargs array is empty and its loop never
        // runs. The result is just a mutable ArrayList copy of the eight base types. The ratio
        // 10.0/100 evaluates to 0.1, and flag(true) is set without statutes.
        registry.put(Country.BAHRAIN, ResolvedJurisdiction.builder(Country.BAHRAIN)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(10.0 / 100)
                .courts(Arrays.asList(
                        "المحاكم الصغرى (مدنية، جنائية، شرعية)",
                        "المحاكم الكبرى (مدنية، تجارية، عمالية، جنائية)",
                        "محكمة الاستئناف العليا",
                        "محكمة التمييز",
                        "المحكمة الدستورية",
                        "غرفة البحرين لتسوية المنازعات (BCDR)"
                ))
                .primaryCaseTypes(withExtras(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى شرعية", "دعوى إدارية", "دعوى دستورية",
                        "دعوى استئناف", "دعوى تمييز"
                )))
                .levelNames(levelNames("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ ضده"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("مميز", "مميز ضده")))
                .supportStaff(Arrays.asList(
                        "محاكم البحرين", "دائرة التوثيق", "النيابة العامة"))
                .flag(true)
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 7. عمان — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initOman() {
        // No extras are passed here either, so the case types become an ArrayList copy of the
        // eight base entries. Confidence is VERIFIED and the ratio evaluates to 0.05. Neither flag
        // nor statutes is set.
        registry.put(Country.OMAN, ResolvedJurisdiction.builder(Country.OMAN)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(5.0 / 100)
                .courts(Arrays.asList(
                        "المحاكم الابتدائية (دوائر: مدنية، تجارية، عمالية، شرعية، جزائية)",
                        "محاكم الاستئناف",
                        "المحكمة العليا",
                        "محكمة القضاء الإداري",
                        "لجان التوفيق والمصالحة"
                ))
                .primaryCaseTypes(withExtras(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية", "دعوى عمالية",
                        "دعوى استئناف", "دعوى نقض"
                )))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "العليا"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ ضده"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "وزارة العدل والأوقاف", "دائرة التوثيق", "النيابة العامة"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 9. المغرب — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initMorocco() {
        // The eleven case types go straight from Arrays.asList into the builder, so this list is
        // fixed-size, unlike the lists that withExtras returns. The ratio 20.0/100 evaluates to
        // 0.2, the highest value in the table. The role names carry the definite article, so they
        // differ as strings from the bare forms used by Egypt and the Gulf entries. Any comparison
        // of roles across countries has to be done per country.
        registry.put(Country.MOROCCO, ResolvedJurisdiction.builder(Country.MOROCCO)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(20.0 / 100)
                .courts(Arrays.asList(
                        "قضاء القرب",
                        "المحاكم الابتدائية (غرف: مدنية، عقارية، اجتماعية، أسرة، زجرية)",
                        "المحاكم التجارية",
                        "المحاكم الإدارية",
                        "محاكم الاستئناف (عادي، تجاري، إداري)",
                        "محكمة النقض"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "قضاء القرب", "قضية مدنية (ابتدائية)", "قضية تجارية (ابتدائية)",
                        "قضية إدارية (ابتدائية)", "قضية اجتماعية (عمالية)",
                        "قضية الأسرة", "قضية زجرية (جنح/مخالفات)",
                        "أمر بالأداء", "قضية التحفيظ العقاري", "استئناف", "طعن بالنقض"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "النقض"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى به",
                                "الظنين", "المتهم"),
                        Arrays.asList("المستأنف", "المستأنف عليه"),
                        Arrays.asList("الطاعن بالنقض", "المطلوب في النقض")))
                .supportStaff(Arrays.asList(
                        "كتابة الضبط", "النيابة العامة", "المحافظة العقارية",
                        "المفوض القضائي"))
                .statutes(Arrays.asList(
                        "قانون الالتزامات والعقود",
                        "قانون المسطرة المدنية",
                        "المدونة التجارية",
                        "مدونة الأسرة",
                        "قانون المسطرة الجنائية"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 10. الجزائر — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initAlgeria() {
        // The ratio evaluates to 0.19, equal to Tunisia's. Three statutes are attached. The
        // cassation stage label is a full court name rather than a single word, so code that
        // relies on short labels should not assume a length.
        registry.put(Country.ALGERIA, ResolvedJurisdiction.builder(Country.ALGERIA)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(19.0 / 100)
                .courts(Arrays.asList(
                        "المحاكم الابتدائية (أقسام: مدني، تجاري، عقاري، اجتماعي، أسرة، استعجالي، جنح)",
                        "محكمة الجنايات",
                        "المجالس القضائية (الاستئناف)",
                        "المحكمة العليا",
                        "المحاكم الإدارية",
                        "مجلس الدولة"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "قسم مدني", "قسم تجاري", "قسم اجتماعي (عمالي)",
                        "قسم شؤون الأسرة", "قسم استعجالي", "قسم الجنح",
                        "محكمة الجنايات", "استئناف لدى المجلس القضائي",
                        "طعن بالنقض (المحكمة العليا)", "دعوى أمام المحكمة الإدارية"
                ))
                .levelNames(levelNames("أول درجة", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف عليه"),
                        Arrays.asList("الطاعن بالنقض", "المطلوب في النقض")))
                .supportStaff(Arrays.asList(
                        "المحضر القضائي", "أمين الضبط", "وكيل الجمهورية", "قاضي التحقيق"))
                .statutes(Arrays.asList(
                        "القانون المدني",
                        "قانون الإجراءات المدنية والإدارية",
                        "قانون الإجراءات الجزائية"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 11. تونس — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initTunisia() {
        // Confidence is ESTABLISHED with a ratio of 0.19, but there is no statutes call. The
        // primary role list opens with a claimant term that no other entry uses, so exact string
        // matching on roles will not pair it with the other countries' claimant roles.
        registry.put(Country.TUNISIA, ResolvedJurisdiction.builder(Country.TUNISIA)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(19.0 / 100)
                .courts(Arrays.asList(
                        "محاكم النواحي",
                        "المحاكم الابتدائية (دوائر: مدنية، تجارية، شغلية، أسرة، جناحية)",
                        "محاكم الاستئناف",
                        "محكمة التعقيب",
                        "المحكمة الإدارية",
                        "القطب القضائي الاقتصادي والمالي"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "قضية لدى محكمة الناحية", "قضية لدى المحكمة الابتدائية",
                        "قضية لدى محكمة الاستئناف", "قضية لدى محكمة التعقيب",
                        "دعوى لدى المحكمة الإدارية", "دعوى لدى قاضي الأسرة",
                        "دعوى لدى الدائرة الشغلية (عمالية)",
                        "قضية لدى القطب القضائي المالي"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "التعقيب"))
                .parties(roleMap(
                        Arrays.asList("القائم بالدعوى", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("الطاعن بالتعقيب", "المطعون ضده بالتعقيب")))
                .supportStaff(Arrays.asList(
                        "عدل المنفذ", "كتبة المحكمة", "وكيل الجمهورية", "حاكم التحقيق"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 12. ليبيا — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initLibya() {
        // Confidence is VERIFIED yet the ratio is 0.0, which shows the two settings are chosen
        // independently of each other. The entry has four courts and eight case types in a
        // fixed-size list, and neither flag nor statutes is set.
        registry.put(Country.LIBYA, ResolvedJurisdiction.builder(Country.LIBYA)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "المحاكم الجزئية",
                        "المحاكم الابتدائية",
                        "محاكم الاستئناف",
                        "المحكمة العليا"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية جزئية", "دعوى ابتدائية (مدنية/تجارية)",
                        "دعوى استئناف", "طعن أمام المحكمة العليا",
                        "محكمة مخالفات", "محكمة الجنح", "محكمة الجنايات",
                        "دعوى قضاء إداري"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ",
                                "منفذ عليه"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "كاتب العدل", "النيابة العامة", "دائرة التنفيذ"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 13. السودان — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initSudan() {
        // The ratio evaluates to 0.17. There are six courts and eight case types. The cassation
        // stage label is the same string as Egypt's, so a label does not by itself identify a
        // country.
        registry.put(Country.SUDAN, ResolvedJurisdiction.builder(Country.SUDAN)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(17.0 / 100)
                .courts(Arrays.asList(
                        "محاكم المدن والريف",
                        "المحاكم الجزئية",
                        "المحاكم العامة",
                        "محاكم الاستئناف",
                        "المحكمة القومية العليا",
                        "المحكمة الدستورية"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جنائية",
                        "دعوى أحوال شخصية", "دعوى إدارية",
                        "دعوى دستورية", "دعوى استئناف", "دعوى نقض"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "النقض"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ",
                                "منفذ عليه"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "النيابة العامة", "كتابة العدل", "إدارة التنفيذ"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 14. الأردن — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initJordan() {
        // One of the few entries that sets both flag(true) and a statutes list (four items). Its
        // execution stage label is the same string that also appears in supportStaff. The primary
        // roles contain no execution-related names. The ratio evaluates to 0.16.
        registry.put(Country.JORDAN, ResolvedJurisdiction.builder(Country.JORDAN)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(16.0 / 100)
                .courts(Arrays.asList(
                        "محاكم الصلح (حقوقي وجزائي)",
                        "محاكم البداية (بدائية واستئنافية)",
                        "محاكم الاستئناف",
                        "محكمة التمييز",
                        "المحكمة الإدارية والمحكمة الإدارية العليا",
                        "المحاكم الشرعية"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى شرعية", "دعوى إدارية", "دعوى دستورية",
                        "دعوى استئناف", "دعوى تمييز"
                ))
                .levelNames(levelNames("البداية", "الاستئناف", "دائرة التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى عليه",
                                "متهم"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("المميز", "المميز ضده")))
                .supportStaff(Arrays.asList(
                        "كاتب العدل", "دائرة التنفيذ", "المدعي العام"))
                .statutes(Arrays.asList(
                        "القانون المدني",
                        "قانون أصول المحاكمات المدنية",
                        "قانون العمل",
                        "قانون الأحوال الشخصية"))
                .flag(true)
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 15. العراق — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initIraq() {
        // The ratio is 0.0, with flag true and no statutes. There are eight courts. The respondent
        // names at the appeal and cassation stages are worded differently from most other entries,
        // another case where role strings are specific to the country.
        registry.put(Country.IRAQ, ResolvedJurisdiction.builder(Country.IRAQ)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "محاكم البداءة",
                        "محاكم الأحوال الشخصية",
                        "محاكم التحقيق والجنح والجنايات",
                        "محاكم العمل",
                        "محاكم الاستئناف الاتحادية",
                        "محكمة التمييز الاتحادية",
                        "المحكمة الاتحادية العليا",
                        "محكمة القضاء الإداري"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية",
                        "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"
                ))
                .levelNames(levelNames("البداءة", "الاستئناف", "التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف عليه"),
                        Arrays.asList("المميز", "المميز عليه")))
                .supportStaff(Arrays.asList(
                        "كاتب العدل", "المنفذ العدل", "الادعاء العام", "قاضي التحقيق"))
                .flag(true)
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 16. لبنان — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initLebanon() {
        // Confidence is VERIFIED, the ratio evaluates to 0.11 and flag is true. There are seven
        // courts. The primary role list has no accused role, unlike most entries, so callers
        // should not assume that every country offers one.
        registry.put(Country.LEBANON, ResolvedJurisdiction.builder(Country.LEBANON)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(11.0 / 100)
                .courts(Arrays.asList(
                        "محاكم القاضي المنفرد",
                        "محاكم الدرجة الأولى (البداية)",
                        "محاكم الاستئناف",
                        "محكمة التمييز",
                        "مجلس شورى الدولة",
                        "المجلس الدستوري",
                        "المحاكم الروحية والشرعية"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية",
                        "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"
                ))
                .levelNames(levelNames("البداية", "الاستئناف", "التنفيذ", "التمييز"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي",
                                "المشتكى عليه", "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("المميز", "المميز ضده")))
                .supportStaff(Arrays.asList(
                        "كاتب العدل", "النيابة العامة التمييزية", "دائرة التنفيذ"))
                .flag(true)
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 17. سوريا — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initSyria() {
        // The ratio is 0.0, and neither flag nor statutes is set. The five primary roles include
        // no execution-related names, and roleMap has no execution slot, so this country names no
        // execution parties anywhere in its role map.
        registry.put(Country.SYRIA, ResolvedJurisdiction.builder(Country.SYRIA)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "محاكم الصلح",
                        "محاكم البداية (مدني، جزائي، تجاري، عمالي)",
                        "محاكم الاستئناف",
                        "محكمة الجنايات",
                        "محكمة النقض",
                        "مجلس الدولة"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية",
                        "دعوى دستورية", "دعوى استئناف", "دعوى نقض"
                ))
                .levelNames(levelNames("البداية", "الاستئناف", "التنفيذ", "النقض"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المدعي بالحق الشخصي",
                                "المشتكي", "المتهم"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("الطاعن بالنقض", "المطلوب بالنقض")))
                .supportStaff(Arrays.asList(
                        "كاتب العدل", "النيابة العامة", "مأمور التنفيذ"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 18. فلسطين — ESTABLISHED
    // ═══════════════════════════════════════════════════════════════════

    private static void initPalestine() {
        // The ratio evaluates to 0.16, the same as Jordan's. The cassation list holds four names
        // as two pairs, as in Kuwait and Qatar.
        registry.put(Country.PALESTINE, ResolvedJurisdiction.builder(Country.PALESTINE)
                .confidence(ResolvedJurisdiction.Confidence.ESTABLISHED)
                .ratio(16.0 / 100)
                .courts(Arrays.asList(
                        "محاكم الصلح",
                        "محاكم البداية",
                        "محاكم الاستئناف",
                        "محكمة النقض",
                        "محكمة العدل العليا",
                        "المحاكم الشرعية"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى شرعية", "دعوى إدارية", "دعوى دستورية",
                        "دعوى استئناف", "دعوى نقض"
                ))
                .levelNames(levelNames("البداية", "الاستئناف", "التنفيذ", "النقض"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى عليه",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("المميز", "المميز ضده", "الطاعن بالنقض",
                                "المطلوب بالنقض")))
                .supportStaff(Arrays.asList(
                        "دائرة التوثيق", "النيابة العامة", "دائرة التنفيذ"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 19. اليمن — VERIFIED
    // ═══════════════════════════════════════════════════════════════════

    private static void initYemen() {
        // Confidence is VERIFIED and the ratio evaluates to 0.05, matching the UAE and Oman. There
        // are four courts and eight case types, and neither flag nor statutes is set.
        registry.put(Country.YEMEN, ResolvedJurisdiction.builder(Country.YEMEN)
                .confidence(ResolvedJurisdiction.Confidence.VERIFIED)
                .ratio(5.0 / 100)
                .courts(Arrays.asList(
                        "المحاكم الابتدائية (شعب: مدنية، تجارية، جنائية، شخصية)",
                        "المحاكم التجارية",
                        "محاكم الاستئناف",
                        "المحكمة العليا"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جزائية",
                        "دعوى أحوال شخصية", "دعوى إدارية", "دعوى دستورية",
                        "دعوى استئناف", "دعوى نقض"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ",
                                "منفذ عليه"),
                        Arrays.asList("مستأنف", "مستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "النيابة العامة", "كاتب العدل", "التنفيذ"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 20. موريتانيا — NEEDS_REVIEW
    // ═══════════════════════════════════════════════════════════════════

    private static void initMauritania() {
        // The first of the NEEDS_REVIEW entries, with a ratio of 0.14, equal to Egypt's. Its stage
        // labels and role map have the same shape as the verified entries, so the confidence value
        // is the only field here that sets it apart.
        registry.put(Country.MAURITANIA, ResolvedJurisdiction.builder(Country.MAURITANIA)
                .confidence(ResolvedJurisdiction.Confidence.NEEDS_REVIEW)
                .ratio(14.0 / 100)
                .courts(Arrays.asList(
                        "محاكم المقاطعات",
                        "المحاكم الجهوية (الولائية)",
                        "محاكم الاستئناف",
                        "المحكمة العليا"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى زجرية",
                        "دعوى أحوال شخصية", "دعوى عمالية", "دعوى إدارية",
                        "دعوى استئناف", "دعوى نقض"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف عليه"),
                        Arrays.asList("الطاعن بالنقض", "المطلوب في النقض")))
                .supportStaff(Arrays.asList(
                        "كتابة الضبط", "النيابة العامة", "المحضرون القضائيون"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 21. الصومال — NEEDS_REVIEW
    // ═══════════════════════════════════════════════════════════════════

    private static void initSomalia() {
        // Confidence is NEEDS_REVIEW and the ratio is 0.0. The six case types form the shortest
        // case-type list in the table, shared with Djibouti and Comoros.
        registry.put(Country.SOMALIA, ResolvedJurisdiction.builder(Country.SOMALIA)
                .confidence(ResolvedJurisdiction.Confidence.NEEDS_REVIEW)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "المحاكم الابتدائية (المقاطعات)",
                        "محاكم الاستئناف الإقليمية",
                        "محاكم الولايات الفيدرالية",
                        "المحكمة العليا"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جنائية",
                        "دعوى أحوال شخصية (شرعية)", "دعوى عمالية",
                        "دعوى استئناف"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "النيابة العامة", "المحاكم الشرعية", "كتابة الضبط"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 22. جيبوتي — NEEDS_REVIEW
    // ═══════════════════════════════════════════════════════════════════

    private static void initDjibouti() {
        // The case types and role lists here are identical to Somalia's and Comoros's. There are
        // two support bodies, the same count as Comoros.
        registry.put(Country.DJIBOUTI, ResolvedJurisdiction.builder(Country.DJIBOUTI)
                .confidence(ResolvedJurisdiction.Confidence.NEEDS_REVIEW)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "المحكمة الابتدائية",
                        "محكمة الاستئناف",
                        "المحكمة العليا",
                        "المجلس الدستوري"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جنائية",
                        "دعوى أحوال شخصية (شرعية)", "دعوى عمالية",
                        "دعوى استئناف"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "النيابة العامة", "كتابة ضبط المحكمة"))
                .build());
    }

    // ═══════════════════════════════════════════════════════════════════
    // 23. جزر القمر — NEEDS_REVIEW
    // ═══════════════════════════════════════════════════════════════════

    private static void initComoros() {
        // The last registration. Like the other NEEDS_REVIEW entries, it sets neither flag nor
        // statutes. Its six case types match Djibouti's and Somalia's in content, but each entry
        // builds its own list instance, so changing one list would not affect the others.
        registry.put(Country.COMOROS, ResolvedJurisdiction.builder(Country.COMOROS)
                .confidence(ResolvedJurisdiction.Confidence.NEEDS_REVIEW)
                .ratio(0.0)
                .courts(Arrays.asList(
                        "المحاكم الابتدائية (الجزائر الكبرى، أنجوان، موهيلي)",
                        "محكمة الاستئناف",
                        "المحكمة العليا",
                        "الغرفة الدستورية"
                ))
                .primaryCaseTypes(Arrays.asList(
                        "دعوى مدنية", "دعوى تجارية", "دعوى جنائية",
                        "دعوى أحوال شخصية (شرعية)", "دعوى عمالية",
                        "دعوى استئناف"
                ))
                .levelNames(levelNames("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
                .parties(roleMap(
                        Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم",
                                "طالب التنفيذ", "المنفذ عليه"),
                        Arrays.asList("المستأنف", "المستأنف ضده"),
                        Arrays.asList("طاعن", "مطعون ضده")))
                .supportStaff(Arrays.asList(
                        "كتابة الضبط", "النيابة العامة"))
                .build());
    }

    /** دالة مساعدة تُعيد نسخة من القائمة مع إضافة عناصر بدون تكرار */
    private static List<String> withExtras(List<String> base, String... extras) {
        // base is copied into a new ArrayList, so the fixed-size Arrays.asList input is never
        // modified and the result can grow.
        List<String> result = new ArrayList<>(base);
        // Each extra is checked against the growing result. An extra repeated in the varargs is
        // therefore added once, while duplicates already inside base are kept. Example: base [a,
        // b, b] with extras b, c, c gives [a, b, b, c]. The order is base order followed by the
        // new extras in argument order. contains is a linear scan, so the cost grows with list
        // size times the number of extras, which is small for these lists.
        for (String extra : extras) {
            if (!result.contains(extra)) {
                result.add(extra);
            }
        }
        // The returned list is always a mutable ArrayList. With no extras, it matches base element
        // for element.
        return result;
    }
}
