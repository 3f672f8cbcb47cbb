/*
 * Builds the case-type lists for a country by combining jurisdiction data with user-defined types
 * from SettingsStore. getCaseTypes merges the resolved jurisdiction's types, which take
 * JurisdictionSettings into account, with the custom ones and sorts the result. The other methods
 * read JurisdictionRegistry directly and ignore both custom types and JurisdictionSettings.
 */
package com.example.demo.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.jurisdiction.JurisdictionRegistry;
import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.jurisdiction.JurisdictionSettings;

/**
 * كتالوج أنواع القضايا الموحد.
 * يجمع بين الأنواع المحددة مسبقاً والأنواع المخصصة من الإعدادات.
 */
public class CaseTypeCatalog {

    private static final Logger log = LoggerFactory.getLogger(CaseTypeCatalog.class);

    /**
     * الحصول على قائمة أنواع القضايا لبلد معين.
     * يجمع بين الأنواع المحددة مسبقاً والأنواع المخصصة من الإعدادات.
     *
     * @param countryCode رمز البلد
     * @return List من أنواع القضايا المرتبة أبجدياً
     */
    public static List<String> getCaseTypes(String countryCode) {
        log.debug("Getting case types for country: {}", countryCode);

        // Copied into a new list so that adding custom types and sorting never change the
        // jurisdiction's own list.
        List<String> types = new ArrayList<>(
                JurisdictionResolver.resolve(countryCode, JurisdictionSettings.getInstance()).getCaseTypes()
        );

        // إضافة الأنواع المخصصة من الإعدادات
        List<String> customTypes = SettingsStore.getCustomCaseTypes();
        log.debug("Retrieved custom types from AppSettings: {} - {}", customTypes.size(), customTypes);

        int addedCount = 0;
        for (String custom : customTypes) {
            // Custom entries repeated among themselves are also dropped, because each added entry
            // is checked on later iterations. Duplicates already inside the base list are kept.
            if (!types.contains(custom)) {
                types.add(custom);
                addedCount++;
            }
        }
        log.debug("Added {} custom types (duplicates filtered)", addedCount);

        // Natural String order compares UTF-16 code units, not language-aware collation.
        Collections.sort(types);
        log.debug("Final combined list: {} types", types.size());

        return types;
    }

    /**
     * الحصول على الأنواع الثابتة فقط لبلد معين (بدون الإعدادات).
     */
    public static List<String> getCaseTypesByCountry(String countryCode) {
        return new ArrayList<>(JurisdictionRegistry.forCode(countryCode).getCaseTypes());
    }

    /**
     * الحصول على قائمة البلدان المدعومة.
     */
    public static Set<String> getCountries() {
        return JurisdictionRegistry.allCodes();
    }

    /**
     * التحقق مما إذا كان نوع القضية صالحاً لبلد معين.
     * يشمل الأنواع المحددة مسبقاً فقط (ليس المخصصة).
     *
     * @param countryCode رمز البلد
     * @param caseType    نوع القضية
     * @return true إذا كان النوع موجوداً ضمن الأنواع الثابتة للبلد
     */
    public static boolean isValidCaseType(String countryCode, String caseType) {
        // Returns false for custom types, even though getCaseTypes lists them.
        return JurisdictionRegistry.forCode(countryCode).getCaseTypes().contains(caseType);
    }
}
