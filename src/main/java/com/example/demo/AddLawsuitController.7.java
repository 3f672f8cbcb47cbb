/*
 * Holds a fixed lookup table that maps each country name to the ordered list of lawsuit case types
 * offered for it, all as Arabic display strings. The table is filled once by a static initializer
 * when the nested catalogue class is first initialized, and callers read it directly through the
 * public static map, with no method in between. Lookups depend on the exact key string, and each
 * list keeps the order in which its types are written here.
 */
package com.example.demo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outer class declares no fields or methods of its own; its only member is the nested
 * catalogue.
 */
public class AddLawsuitController {

    // Catalogue of case types, keyed by country name.
    class CaseTypeCatalog {
        /**
         * The final modifier fixes only the reference, so entries can still be added or replaced
         * through put. Because this is a HashMap, iterating its keys gives no particular order, so
         * a caller listing the countries does not get them in the order written below. The get
         * method returns null for a country not listed here, so callers must handle a missing key.
         */
        public static final Map<String, List<String>> caseTypesByCountry = new HashMap<>();
        static {
            // Each value from Arrays.asList is fixed-size: set on an element works, but add or
            // remove throws UnsupportedOperationException. The same type string may appear under
            // several countries, and each country still gets its own separate list.
            caseTypesByCountry.put("مصر", Arrays.asList(
                "مدني جزئي", "مدني كلي", "استئناف مدني", "نقض مدني",
                "جنح جزئي", "جنح مستأنف", "نقض جنائي", "جنايات أول درجة", "جنايات مستأنف",
                "قضاء إداري (مجلس الدولة)", "محكمة اقتصادية", "صحة توقيع", "أسرة (أول درجة)", "أسرة (استئناف)", "دعوى تنفيذ"
            ));
            caseTypesByCountry.put("المغرب", Arrays.asList(
                "قضاء القرب", "قضية مدنية (ابتدائية)", "قضية تجارية (ابتدائية)", "قضية إدارية (ابتدائية)",
                "قضية اجتماعية (عمالية)", "قضية الأسرة", "قضية زجرية (جنح/مخالفات)", "أمر بالأداء",
                "قضية التحفيظ العقاري", "استئناف", "طعن بالنقض"
            ));
            caseTypesByCountry.put("الجزائر", Arrays.asList(
                "قسم مدني", "قسم تجاري", "قسم اجتماعي (عمالي)", "قسم شؤون الأسرة", "قسم استعجالي",
                "قسم الجنح", "محكمة الجنايات", "استئناف لدى المجلس القضائي", "طعن بالنقض (المحكمة العليا)", "دعوى أمام المحكمة الإدارية"
            ));
            caseTypesByCountry.put("تونس", Arrays.asList(
                "قضية لدى محكمة الناحية", "قضية لدى المحكمة الابتدائية", "قضية لدى محكمة الاستئناف",
                "قضية لدى محكمة التعقيب", "دعوى لدى المحكمة الإدارية", "دعوى لدى قاضي الأسرة",
                "دعوى لدى الدائرة الشغلية (عمالية)", "قضية لدى القطب القضائي المالي"
            ));
            caseTypesByCountry.put("ليبيا", Arrays.asList(
                "دعوى مدنية جزئية", "دعوى ابتدائية (مدنية/تجارية)", "دعوى استئناف", "طعن أمام المحكمة العليا",
                "محكمة مخالفات", "محكمة الجنح", "محكمة الجنايات", "دعوى قضاء إداري"
            ));
            caseTypesByCountry.put("السودان", Arrays.asList(
                "دعوى مدنية جزئية", "دعوى مدنية عامة", "دعوى جنائية", "دعوى أحوال شخصية (للمسلمين)",
                "دعوى أحوال شخصية (لغير المسلمين)", "دعوى إدارية", "طعن دستوري"
            ));
            caseTypesByCountry.put("الأردن", Arrays.asList(
                "دعوى صلحية حقوق", "دعوى بدائية حقوق", "دعوى استئناف حقوق", "طعن تمييز حقوقي",
                "دعوى صلحية جزاء", "دعوى بدائية جزاء", "دعوى استئناف جزاء", "طعن تمييز جزائي",
                "دعوى إزالة شيوع", "دعوى إخلاء مأجور", "قضية تنفيذية", "دعوى أمام المحكمة الإدارية"
            ));
            caseTypesByCountry.put("سوريا", Arrays.asList(
                "دعوى صلح مدنية", "دعوى بداية مدنية", "دعوى إيجارية", "دعوى عمالية",
                "دعوى أحوال شخصية", "دعوى صلح جزائية", "دعوى بداية جزائية",
                "استئناف مدني/جزائي", "طعن بالنقض", "دعوى أمام مجلس الدولة (قضاء إداري)"
            ));
            // Keys must stay distinct, because a second put with a key already present silently
            // replaces the earlier list instead of merging the two.
            caseTypesByCountry.put("لبنان", Arrays.asList(
                "قاضي منفرد مدني", "قاضي منفرد جزائي", "محكمة بداية (مدنية/تجارية)",
                "محكمة استئناف (مدنية/جزائية)", "محكمة تمييز", "مجلس شورى الدولة (قضاء إداري)",
                "قضاء الأمور المستعجلة", "دعوى أمام محكمة مذهبية", "دعوى أمام محكمة روحية", "دائرة التنفيذ"
            ));
            caseTypesByCountry.put("فلسطين", Arrays.asList(
                "دعوى صلح حقوق", "دعوى بداية حقوق", "دعوى استئناف حقوق", "دعوى صلح جزاء",
                "دعوى بداية جزاء", "دعوى استئناف جزاء", "طعن لدى محكمة النقض",
                "دعوى لدى المحكمة الدستورية العليا", "دعوى إدارية", "دعوى تنفيذ"
            ));
            caseTypesByCountry.put("السعودية", Arrays.asList(
                "دعوى حقوقية", "دعوى جزائية", "قضية إدارية (ديوان المظالم)", "قضية تجارية",
                "دعوى في محكمة التنفيذ", "قضية مرورية", "دعوى أوراق مالية", "دعوى في المحكمة العمالية",
                "دعوى في محكمة الأحوال الشخصية"
            ));
            caseTypesByCountry.put("الإمارات", Arrays.asList(
                "دعوى مدني كلي", "دعوى مدني جزئي", "دعوى تجاري كلي", "دعوى تجاري جزئي",
                "دعوى عمالية", "دعوى أحوال شخصية", "جنح", "جنايات",
                "لجنة فض المنازعات الإيجارية", "محكمة التركات", "دعوى تنفيذ"
            ));
            caseTypesByCountry.put("الكويت", Arrays.asList(
                "مدني كلي", "مدني جزئي", "تجاري كلي", "تجاري جزئي",
                "دعوى إدارية", "دعوى أحوال شخصية", "جنايات", "جنح",
                "استئناف عال", "طعن تمييز"
            ));
            caseTypesByCountry.put("قطر", Arrays.asList(
                "دعوى ابتدائية (مدنية/تجارية)", "دعوى ابتدائية (جنائية)", "دعوى ابتدائية (إدارية)",
                "دعوى ابتدائية (أسرة)", "دعوى استئناف", "طعن بالتمييز",
                "لجنة فض المنازعات الإيجارية"
            ));
            caseTypesByCountry.put("البحرين", Arrays.asList(
                "دعوى مدنية صغرى", "دعوى مدنية كبرى", "دعوى تجارية", "دعوى عمالية",
                "دعوى جنائية", "دعوى شرعية (سنية/جعفرية)", "دعوى استئناف", "طعن لدى محكمة التمييز"
            ));
            // This key carries a diacritical mark, and String.equals compares code units exactly,
            // so a lookup using the unmarked spelling of the name returns null.
            caseTypesByCountry.put("عُمان", Arrays.asList(
                "دعوى ابتدائية (مدنية/تجارية)", "دعوى ابتدائية (جزائية)", "دعوى ابتدائية (شرعية)",
                "دعوى ابتدائية (عمالية)", "دعوى استئناف", "طعن أمام المحكمة العليا",
                "دعوى أمام محكمة القضاء الإداري"
            ));
            caseTypesByCountry.put("العراق", Arrays.asList(
                "دعوى بداءة (مدنية/تجارية)", "دعوى أحوال شخصية", "دعوى مواد شخصية (لغير المسلمين)",
                "قضية تحقيق", "محكمة الجنح", "محكمة الجنايات",
                "دعوى أمام محكمة العمل", "دعوى أمام محكمة القضاء الإداري"
            ));
            // This is the eighteenth and last put, so the map ends with eighteen countries. A new
            // country needs another put here, before the block closes.
            caseTypesByCountry.put("اليمن", Arrays.asList(
                "دعوى ابتدائية (مدنية/تجارية)", "دعوى ابتدائية (شخصية)", "دعوى ابتدائية (جزائية)",
                "دعوى ابتدائية (أموال عامة)", "دعوى استئناف", "طعن بالنقض (المحكمة العليا)"
            ));
        }
    }
}
