/*
 * Builds the effective jurisdiction for the selected country. It starts from
 * JurisdictionRegistry's base data and layers on per-country overrides read from
 * JurisdictionSettings. getCurrent is the usual entry point: it initializes the settings once,
 * reads the selected country from SettingsStore, and passes it through resolveCode to resolve.
 * resolve merges the term lists, the litigant roles and the rate into a new ResolvedJurisdiction.
 * The role helpers at the end read from that result and fall back to the stage's own display name.
 */
package com.example.demo.jurisdiction;

import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.SettingsStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JurisdictionResolver {

    private static final Logger LOG = LoggerFactory.getLogger(JurisdictionResolver.class);

    private JurisdictionResolver() {}
    /**
     * Guards the one-time settings initialization in getCurrent; once set to true it is never
     * reset.
     */
    private static boolean initialized = false;

    public static ResolvedJurisdiction getCurrent() {
        if (!initialized) {
            // تهيئة الإعدادات مرة واحدة قبل أول استخدام
            JurisdictionSettings.migrateLegacyGlobalTypes(JurisdictionSettings.getInstance());
            initialized = true;
        }
        // Resolves afresh on every call, so a changed selection or changed settings take effect on
        // the next call.
        return resolveCode(SettingsStore.getSelectedCountry());
    }
    public static ResolvedJurisdiction resolveCode(String selectedCountryCode) {
        return resolve(selectedCountryCode, JurisdictionSettings.getInstance());
    }

    public static ResolvedJurisdiction resolve(String selectedCountryCode, JurisdictionSettings settings) {
        // The selected value is used both as a registry code and as a Country display name, and
        // the registry result is fetched before the country is checked.
        ResolvedJurisdiction base = JurisdictionRegistry.forCode(selectedCountryCode);
        Country current = Country.fromDisplayName(selectedCountryCode);
        if (current == null) {
            LOG.debug("توطين: دولة غير معروفة أو فارغة ({}), استخدام مصر", selectedCountryCode);
            // When no Country matches, the registry's base result is returned as it is, with none
            // of the settings overrides applied.
            return base;
        }

        LOG.debug("توطين: الدولة الحالية {} (ثقة البيانات: {})",
                current.getDisplayName(), base.getConfidence());

        // Removed case types are subtracted from the base required terms, and then added case
        // types are appended only if they are not already present. For example, base [A, B, C]
        // with removed [B] and added [C, D] gives [A, C, D].
        List<String> required =
                settings.getRemovedCaseTypes(current.getDisplayName());

        List<String> requiredTerms = new ArrayList<>();

        for (String term : base.getCaseTypes()) {
            if (!required.contains(term)) {
                requiredTerms.add(term);
            }
        }

        for (String term : settings.getAddedCaseTypes(current.getDisplayName())) {
            if (!requiredTerms.contains(term)) requiredTerms.add(term);
        }

        // Courts follow the same remove-then-add steps and end up in prohibitedTerms, with the
        // surviving base entries first.
        List<String> prohibited =
                settings.getRemovedCourts(current.getDisplayName());

        List<String> prohibitedTerms = new ArrayList<>();

        for (String term : base.getCourts()) {
            if (!prohibited.contains(term)) {
                prohibitedTerms.add(term);
            }
        }

        // إضافة المحاكم الإضافية
        for (String term : settings.getAddedCourts(current.getDisplayName())) {
            if (!prohibitedTerms.contains(term)) prohibitedTerms.add(term);
        }
        Map<LitigationStage, List<String>> litigantRoles = new EnumMap<>(LitigationStage.class);
        // Only these three stages are carried into the result, and any other stage in the base map
        // is dropped.
        for (LitigationStage stage : new LitigationStage[]{
                LitigationStage.PRIMARY, LitigationStage.APPEAL, LitigationStage.CASSATION}) {
            // The base must hold a list for each of these stages. A missing entry gives null, and
            // copying it into the ArrayList throws NullPointerException.
            List<String> merged = new ArrayList<>(base.getLitigantRoles().get(stage));
            for (String r : settings.getAddedRoles(current.getDisplayName(), stage)) {
                if (!merged.contains(r)) merged.add(r);
            }
            litigantRoles.put(stage, merged);
        }

        Double rateOverride = settings.getVatRate(current.getDisplayName());
        // A non-null settings rate replaces the base default entirely; when the setting is null,
        // the base default is used.
        double rate = (rateOverride != null) ? rateOverride : base.getDefaultRate();

        return ResolvedJurisdiction.builder(current)
                .confidence(base.getConfidence())
                .ratio(rate)
                .courts(prohibitedTerms)
                .primaryCaseTypes(requiredTerms)
                .levelNames(base.getRoleLabels())
                .parties(litigantRoles)
                .supportStaff(base.getAlternateNames())
                .statutes(base.getCourtCodes())
                .flag(base.supportsCassationRole())
                .build();
    }

    public static String roleLabel(ResolvedJurisdiction j, LitigationStage stage) {
        // A null stage yields an empty label. A null jurisdiction, or a stage with no label, falls
        // back to the stage's display name.
        if (stage == null) return "";
        if (j == null)     return stage.getDisplayName();
        return j.getRoleLabels().getOrDefault(stage, stage.getDisplayName());
    }

    public static String currentRoleLabel(LitigationStage stage) {
        return roleLabel(getCurrent(), stage);
    }

    public static List<String> currentLitigantRoles(LitigationStage stage) {
        // Returns an empty list for any stage that is not in the resolved map.
        return getCurrent().getLitigantRoles().getOrDefault(stage, List.of());
    }
}
