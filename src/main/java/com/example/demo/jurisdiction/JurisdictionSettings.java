/*
 * Keeps per-country customizations as flat key/value pairs in a properties file, each key made of
 * a country code, a dot and a suffix. List settings (case types, courts, roles per litigation
 * stage) are held as one comma-joined string that readList splits and addToList/removeFromList
 * rewrite. Adding a case type or court drops it from the matching removed list, and removing does
 * the reverse, so the two lists stay disjoint. The file is read once in the constructor, and each
 * method that changes a value rewrites the whole file from the in-memory Properties right away.
 */
package com.example.demo.jurisdiction;

import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * قاعدة بيانات شاملة لتخصيص الدول — تُخزن في ملف {@code ~/.lawfirm/jurisdiction-custom.properties}.
 *
 * <p>تدعم:</p>
 * <ul>
 *   <li>إضافة أنواع قضايا خاصة بكل دولة</li>
 *   <li>إضافة أو حذف محاكم لكل دولة</li>
 *   <li>تعديل الأدوار لكل مرحلة لكل دولة</li>
 *   <li>تعديل نسبة VAT لكل دولة</li>
 *   <li>إعادة ضبط إلى القيم الافتراضية</li>
 * </ul>
 *
 * <h3>تنسيق الملف</h3>
 * <pre>
 * EG.caseTypes.added=قضية خاصة
 * EG.vatRate=14.0
 * EG.courts.removed=محكمة الأسرة - شبرا
 * EG.courts.added=محكمة متخصصة
 * </pre>
 */
public class JurisdictionSettings {
    private static final Logger LOG = LoggerFactory.getLogger(JurisdictionSettings.class);

    /** ملف الإعدادات في مجلد المستخدم */
    private static final String CUSTOM_FILE_PATH = System.getProperty("user.home") + "/.lawfirm/jurisdiction-custom.properties";
    /**
     * Static fields initialize in textual order and CUSTOM_FILE_PATH is not a compile-time
     * constant, so this line must stay below it; placed above, the constructor would receive null.
     * Creating the instance here means the file is loaded the first time the class is touched.
     */
    private static final JurisdictionSettings instance = new JurisdictionSettings(CUSTOM_FILE_PATH);
    /** مفتاح بيانات الهجرة */
    private static final String LEGACY_MIGRATION_DONE_KEY = "migration.legacyGlobalTypes.done";
    private final String filePath;
    private final Properties properties = new Properties();

    /**
     * Loads eagerly, so a missing file simply leaves the settings empty until the first save
     * creates it.
     */
    public JurisdictionSettings(String path) {
        this.filePath = path;
        this.load();
    }

    public static JurisdictionSettings getInstance() {
        return instance;
    }

    /**
     * Returns the fixed default path, not the path of an instance built with the public
     * constructor.
     */
    public static Path getConfigPath() {
        return Path.of(CUSTOM_FILE_PATH);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  إدارة أنواع القضايا لكل دولة
    // ═══════════════════════════════════════════════════════════════════════

    public List<String> getAddedCaseTypes(String countryCode) {
        return this.readList(this.buildKey(countryCode, "caseTypes.added"));
    }

    /**
     * Both steps write only when their list actually changes, so re-adding a type that was marked
     * removed gives two writes: one to add it and one to clear the mark.
     */
    public void addCaseType(String countryCode, String caseType) {
        this.addToList(this.buildKey(countryCode, "caseTypes.added"), caseType);
        this.removeFromList(this.buildKey(countryCode, "caseTypes.removed"), caseType);
        LOG.info("تخصيص: إضافة نوع قضية «{}» للدولة {}", caseType, countryCode);
    }

    public void removeCaseType(String countryCode, String caseType) {
        this.removeFromList(this.buildKey(countryCode, "caseTypes.added"), caseType);
        this.addToList(this.buildKey(countryCode, "caseTypes.removed"), caseType);
        LOG.info("تخصيص: حذف نوع قضية «{}» من الدولة {}", caseType, countryCode);
    }

    /**
     * Clears the removed mark without putting the type into the added list.
     */
    public void unmarkCaseTypeRemoved(String countryCode, String caseType) {
        this.removeFromList(this.buildKey(countryCode, "caseTypes.removed"), caseType);
    }

    public List<String> getRemovedCaseTypes(String countryCode) {
        return this.readList(this.buildKey(countryCode, "caseTypes.removed"));
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  إدارة المحاكم لكل دولة
    // ═══════════════════════════════════════════════════════════════════════

    public List<String> getAddedCourts(String countryCode) {
        return this.readList(this.buildKey(countryCode, "courts.added"));
    }

    public void addCourt(String countryCode, String court) {
        this.addToList(this.buildKey(countryCode, "courts.added"), court);
        this.removeFromList(this.buildKey(countryCode, "courts.removed"), court);
        LOG.info("تخصيص: إضافة محكمة «{}» للدولة {}", court, countryCode);
    }

    /**
     * Mirrors removeCourt's case-type twin: the court leaves the added list and is recorded as
     * removed.
     */
    public void removeCourt(String countryCode, String court) {
        this.removeFromList(this.buildKey(countryCode, "courts.added"), court);
        this.addToList(this.buildKey(countryCode, "courts.removed"), court);
    }

    public List<String> getRemovedCourts(String countryCode) {
        return this.readList(this.buildKey(countryCode, "courts.removed"));
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  إدارة الأدوار لكل دولة ولكل مرحلة
    // ═══════════════════════════════════════════════════════════════════════

    public void addRole(String countryCode, LitigationStage stage, String role) {
        // Key is the country code, "roles.", the enum constant's name() and ".added". Roles keep
        // only an added list, so removeRole just takes an entry off it.
        String key = this.buildKey(countryCode, "roles." + stage.name() + ".added");
        this.addToList(key, role);
        // Three placeholders need the array form of info.
        LOG.info("تخصيص: إضافة صفة «{}» ({}) للدولة {}", new Object[]{role, stage, countryCode});
    }

    public void removeRole(String countryCode, LitigationStage stage, String role) {
        String key = this.buildKey(countryCode, "roles." + stage.name() + ".added");
        this.removeFromList(key, role);
    }

    public List<String> getAddedRoles(String countryCode, LitigationStage stage) {
        return this.readList(this.buildKey(countryCode, "roles." + stage.name() + ".added"));
    }

    public void setVatRate(String countryCode, double rate) {
        // String.valueOf(14.0) stores "14.0", which getVatRate parses back unchanged.
        this.properties.setProperty(this.buildKey(countryCode, "vatRate"), String.valueOf(rate));
        this.save();
        LOG.info("تخصيص: نسبة VAT للدولة {} = {}", countryCode, rate);
    }

    /**
     * Null means no override: the key is absent, blank, or unparseable. For example "14.0" gives
     * 14.0, while "abc" is logged and gives null.
     */
    public Double getVatRate(String countryCode) {
        String value = this.properties.getProperty(this.buildKey(countryCode, "vatRate"));
        if (value != null && !value.trim().isEmpty()) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                LOG.warn("قيمة VAT غير صالحة للدولة {}: {}", countryCode, value);
                return null;
            }
        } else {
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  إعادة ضبط
    // ═══════════════════════════════════════════════════════════════════════

    public void resetVatRate(String countryCode) {
        this.properties.remove(this.buildKey(countryCode, "vatRate"));
        this.save();
    }

    public void resetCaseTypes(String countryCode) {
        // Only case-type keys are cleared; courts, roles and the VAT rate for the country stay.
        this.properties.remove(this.buildKey(countryCode, "caseTypes.added"));
        this.properties.remove(this.buildKey(countryCode, "caseTypes.removed"));
        this.save();
        LOG.info("تخصيص: إعادة ضبط أنواع القضايا للدولة {}", countryCode);
    }

    public void resetToDefaults(String countryCode) {
        String prefix = countryCode + ".";
        // The trailing dot stops code "EG" from also clearing keys of a code such as "EGX". Every
        // key here came from load or setProperty, so the String cast holds.
        this.properties.keySet().removeIf(k -> ((String) k).startsWith(prefix));
        this.save();
        LOG.info("تخصيص: إعادة ضبط الدولة {} للافتراضي الرسمي", countryCode);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  هجرة تلقائية: SettingsStore customCaseTypes → JurisdictionSettings
    // ═══════════════════════════════════════════════════════════════════════

    public static void migrateLegacyGlobalTypes(JurisdictionSettings target) {
        // Runs at most once per settings file; the flag is checked before anything else is read.
        if ("true".equals(target.properties.getProperty(LEGACY_MIGRATION_DONE_KEY))) {
            return;
        }
        List<String> legacyTypes = SettingsStore.getCustomCaseTypes();
        if (!legacyTypes.isEmpty()) {
            String activeCode = SettingsStore.getSelectedCountry();
            for (String ct : legacyTypes) {
                // Types already in the added list are skipped, so their entries and files are not
                // rewritten.
                if (!target.getAddedCaseTypes(activeCode).contains(ct)) {
                    target.addCaseType(activeCode, ct);
                }
            }
            // The legacy global list is emptied after copying so the same types are not moved
            // again.
            SettingsStore.setCustomCaseTypes(new ArrayList<>());
            LOG.info("هجرة التخصيصات: نُقلت {} أنواع عالمية إلى الدولة {}", legacyTypes.size(), activeCode);
        }
        // The flag is set even when there was nothing to migrate.
        target.properties.setProperty(LEGACY_MIGRATION_DONE_KEY, "true");
        target.save();
    }

    private String buildKey(String countryCode, String suffix) {
        return countryCode + "." + suffix;
    }

    /**
     * Commas are only separators and blanks are dropped, so "a, b,,c" reads as [a, b, c]; a value
     * that itself contains a comma comes back as two entries.
     */
    private List<String> readList(String key) {
        // A missing key reads as "", and each call returns a new mutable list, so editing the
        // result changes nothing stored.
        String raw = this.properties.getProperty(key, "");
        if (raw.isEmpty()) {
            return new ArrayList<>();
        } else {
            List<String> result = new ArrayList<>();
            for (String token : raw.split(",")) {
                String trimmed = token.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
            return result;
        }
    }

    /**
     * يُصدّر كل التخصيصات المحفوظة كنسخة من {@link Properties}.
     *
     * @return نسخة مستقلة من الخصائص المحفوظة
     */
    public synchronized Properties exportProperties() {
        Properties copy = new Properties();
        // The copy shares no map with this object, so later changes on either side do not affect
        // the other.
        copy.putAll(this.properties);
        return copy;
    }

    /**
     * يدمج التخصيصات الواردة مع الحالية بدون الكتابة فوق أي مفتاح موجود مسبقاً.
     *
     * @param incoming الخصائص الواردة (قد تكون null → يُعاد 0)
     * @return عدد المفاتيح الجديدة المُضافة
     */
    public synchronized int mergeProperties(Properties incoming) {
        if (incoming == null) {
            return 0;
        }
        int added = 0;
        // Existing keys always win and lists are not merged entry by entry: with local
        // EG.vatRate=14.0, incoming EG.vatRate=15.0 and EG.courts.added=X, only the courts key is
        // taken and 1 is returned.
        for (String key : incoming.stringPropertyNames()) {
            if (!this.properties.containsKey(key)) {
                this.properties.setProperty(key, incoming.getProperty(key));
                added++;
            }
        }
        // Nothing new means no file write.
        if (added > 0) {
            this.save();
        }
        return added;
    }

    private void addToList(String key, String value) {
        List<String> list = this.readList(key);
        // A duplicate leaves the list and file untouched; new values are joined with "," and no
        // spaces.
        if (!list.contains(value)) {
            list.add(value);
            this.properties.setProperty(key, String.join(",", list));
            this.save();
        }
    }

    private void removeFromList(String key, String value) {
        List<String> list = this.readList(key);
        // Removes the first match only; if the value is absent nothing is written, and an emptied
        // list deletes its key so no blank entries stay in the file.
        if (list.remove(value)) {
            if (list.isEmpty()) {
                this.properties.remove(key);
            } else {
                this.properties.setProperty(key, String.join(",", list));
            }
            this.save();
        }
    }

    private void load() {
        File file = new File(this.filePath);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // Reading through a UTF-8 reader keeps the Arabic values as written by save; on an
                // I/O error the failure is only logged and loading goes no further.
                this.properties.load(new InputStreamReader(fis, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("فشل تحميل ملف التخصيصات: {}", this.filePath, e);
            }
        }
    }

    private void save() {
        // Overwrites the whole file each time. If the parent directory does not exist the stream
        // cannot open, the error is logged, and the change stays only in memory.
        try (FileOutputStream fos = new FileOutputStream(this.filePath)) {
            this.properties.store(new OutputStreamWriter(fos, StandardCharsets.UTF_8), "Jurisdiction customizations - AlMohamy Pro");
        } catch (IOException e) {
            LOG.error("فشل حفظ ملف التخصيصات: {}", this.filePath, e);
        }
    }
}
