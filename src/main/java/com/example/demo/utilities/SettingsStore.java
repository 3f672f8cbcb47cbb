/*
 * Keeps the application's preferences in one static Properties table that is loaded from a
 * settings.properties file under the user's home directory when the class is first used. Every
 * setter writes into that table and then calls saveSettings, which rewrites the whole file, so
 * each change is saved at once and no separate commit step is needed. Getters read the table and
 * fall back to a hard-coded default when a key is absent. A fixed subset of keys, listed in the
 * defaults map, can be exported with getNonBlankProperties and merged back with importSettings.
 * Cassation-role visibility combines a stored override with a per-country answer from
 * JurisdictionRegistry.
 */
package com.example.demo.utilities;

import com.example.demo.jurisdiction.JurisdictionRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SettingsStore {
    private static final Logger log = Logger.getLogger(SettingsStore.class.getName());
    /**
     * Computed during class initialization, before properties exists; resolveSettingsFile must
     * therefore not touch properties or any other field declared below it.
     */
    private static final String settingsFile = resolveSettingsFile();
    /**
     * Must stay above the static block that calls loadSettings: static initializers run in text
     * order, so if that block moved above this field or settingsFile, loadSettings would see null
     * and fail during class initialization.
     */
    private static final Properties properties = new Properties();

    private static final String defaultOfficeName = "اسم مكتبك";
    static { loadSettings(); }

    /**
     * Builds the path by string concatenation with forward slashes, e.g. a home of /home/u gives
     * /home/u/.lawfirm/settings.properties, and creates the .lawfirm folder first so the first
     * saveSettings has a directory to write into.
     */
    private static String resolveSettingsFile() {
        String base = System.getProperty("user.home") + "/.lawfirm";
        // Ensure directory exists
        java.io.File dir = new java.io.File(base);
        // mkdirs also creates any missing parent folders; its boolean result is not checked, so a
        // failure here only shows up later as the IOException logged by saveSettings.
        if (!dir.exists()) dir.mkdirs();
        return base + "/settings.properties";
    }
    private static final String defaultOfficeAddress = "عنوان مكتبك";
    private static final String defaultOfficePhone = "رقم هاتفك";
    private static final String defaultPdfMessage = "رسالة افتراضية للفاتورة";
    private static final String defaultCurrency = "ج.م";
    private static final String defaultCountry = "مصر";
    private static final String defaultCaseClassifications = "قضايا متداولة,قضايا منتهية,قضايا حديثة,قضايا مستعجلة,قضايا مؤجلة";
    private static final String defaultCustomCaseTypes = "";
    private static final String defaultGoogleDriveAuthenticated = "false";
    private static final String defaultAutoBackupTime = "02:00";
    private static final String defaultAutoBackupEnabled = "false";
    private static final String defaultAuthDeclined = "false";
    // Show-cassation-role value applied on reset. Values: "true"/"false".
    private static final String defaultShowCassationRole = "false";

    // Logo settings
    private static final String defaultLogoHorizontalPath = "";
    private static final String defaultLogoVerticalPath = "";

    // Calendar settings
    private static final String defaultCalendarType = "gregorian";
    /**
     * Stored as text through String.valueOf, so the property value is "0"; getHijriOffset parses
     * it back and returns this constant whenever parsing fails.
     */
    private static final int defaultHijriOffset = 0;

    // Last auto-backup error (empty when there is none)
    private static final String defaultLastAutoBackupError = "";

    // Base defaults of the keys that are exported and imported (Google Drive connection state is not included)
    private static final java.util.Map<String, String> defaults = new java.util.LinkedHashMap<>();
    static {
        // Insertion order of this LinkedHashMap fixes the order in which getNonBlankProperties and
        // importSettings visit keys; keys such as theme, firstLaunch, notificationsEnabled and the
        // Drive keys are absent, so they are never exported or imported.
        defaults.put("officeName", defaultOfficeName);
        defaults.put("officeAddress", defaultOfficeAddress);
        defaults.put("officePhone", defaultOfficePhone);
        defaults.put("pdfMessage", defaultPdfMessage);
        defaults.put("currency", defaultCurrency);
        defaults.put("selectedCountry", defaultCountry);
        defaults.put("customCaseTypes", defaultCustomCaseTypes);
        defaults.put("caseClassifications", defaultCaseClassifications);
        defaults.put("logoHorizontalPath", defaultLogoHorizontalPath);
        defaults.put("logoVerticalPath", defaultLogoVerticalPath);
        // Blank rather than "false", so importSettings treats any current blank value as
        // replaceable and getNonBlankProperties leaves the key out until an explicit value is
        // stored.
        defaults.put("showCassationRole", "");
        defaults.put("calendarType", defaultCalendarType);
        defaults.put("hijriOffset", String.valueOf(defaultHijriOffset));
    }

    // Check if this is the first launch
    public static boolean isFirstLaunch() {
        // A missing key counts as true, so a fresh or unreadable settings file always reports a
        // first launch until setFirstLaunch(false) is stored.
        return Boolean.parseBoolean(properties.getProperty("firstLaunch", "true"));
    }

    // Set first launch flag
    public static void setFirstLaunch(boolean firstLaunch) {
        log.log(Level.INFO, "Setting firstLaunch to: " + firstLaunch);
        properties.setProperty("firstLaunch", String.valueOf(firstLaunch));
        saveSettings();
        log.log(Level.INFO, "firstLaunch has been set and saved");
    }

    // Get office name
    public static String getOfficeName() {
        return properties.getProperty("officeName", defaultOfficeName);
    }

    // Set office name
    public static void setOfficeName(String officeName) {
        // Properties rejects a null value with a NullPointerException, so callers of this and the
        // other plain setters must pass non-null text; only the logo, email, error and generic
        // setProperty setters map null to an empty value or a removal.
        properties.setProperty("officeName", officeName);
        saveSettings();
    }

    // Get office address
    public static String getOfficeAddress() {
        return properties.getProperty("officeAddress", defaultOfficeAddress);

    }

    // Set office address
    public static void setOfficeAddress(String officeAddress) {
        properties.setProperty("officeAddress", officeAddress);
        saveSettings();
    }

    // Get office phone
    public static String getOfficePhone() {
        return properties.getProperty("officePhone", defaultOfficePhone);
    }

    // Set office phone
    public static void setOfficePhone(String officePhone) {
        properties.setProperty("officePhone", officePhone);
        saveSettings();
    }

    // Get PDF message
    public static String getPdfMessage() {
        return properties.getProperty("pdfMessage", defaultPdfMessage);
    }

    // Set PDF message
    public static void setPdfMessage(String pdfMessage) {
        properties.setProperty("pdfMessage", pdfMessage);
        saveSettings();
    }

    // Get notifications enabled status
    public static boolean isNotificationsEnabled() {
        // The default true is written inline and has no matching constant or defaults entry, so
        // this flag is neither exported nor imported.
        return Boolean.parseBoolean(properties.getProperty("notificationsEnabled", "true"));
    }

    // Set notifications enabled status
    public static void setNotificationsEnabled(boolean enabled) {
        properties.setProperty("notificationsEnabled", String.valueOf(enabled));
        saveSettings();
    }

    // Get currency
    public static String getCurrency() {
        return properties.getProperty("currency", defaultCurrency);
    }

    // Set currency
    public static void setCurrency(String currency) {
        properties.setProperty("currency", currency);
        saveSettings();
    }

    // Get selected country
    public static String getSelectedCountry() {
        return properties.getProperty("selectedCountry", defaultCountry);
    }

    // Set selected country
    public static void setSelectedCountry(String country) {
        properties.setProperty("selectedCountry", country);
        saveSettings();
    }

    // Get custom case types
    public static List<String> getCustomCaseTypes() {
        // An empty stored value is checked before splitting because "".split(",") yields one empty
        // element, which would otherwise come back as a list holding a single blank entry.
        String customTypesStr = properties.getProperty("customCaseTypes", defaultCustomCaseTypes);
        if (customTypesStr.isEmpty()) {
            return new ArrayList<>();
        }
        // Each piece is trimmed, so " a, b ,c" gives [a, b, c]; String.split keeps interior empty
        // pieces and drops trailing ones, so "a,,b," gives [a, , b].
        return Arrays.stream(customTypesStr.split(","))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    // Set custom case types
    public static void setCustomCaseTypes(List<String> customTypes) {
        // Elements must not contain commas, since the getter splits on every comma; an empty list
        // joins to "" and reads back as an empty list.
        String customTypesStr = String.join(",", customTypes);
        properties.setProperty("customCaseTypes", customTypesStr);
        saveSettings();
    }

    // Get case classifications
    public static List<String> getCaseClassifications() {

    	// Same parsing as getCustomCaseTypes, but the fallback is the five-entry default list, so
    	// an absent key returns those five entries while a stored empty value returns an empty
    	// list.
    	String CaseClassificationStr= properties.getProperty("caseClassifications", defaultCaseClassifications);
    	if (CaseClassificationStr.isEmpty()) {
    		return new ArrayList<> ();
    		}
    	return Arrays.stream(CaseClassificationStr.split(","))
    			.map(String::trim)
    			.collect(Collectors.toList());

    }

    // Set case classifications
    public static void setCaseClassifications(List<String> classifications) {
    	// Joined without spaces; the getter trims each piece, so surrounding spaces in an element
    	// are lost on the next read.
    	String classificationsStr= String .join(",",classifications);
    	properties.setProperty("caseClassifications",classificationsStr);
    	saveSettings();

    }

    // Get Google Drive authentication status
    public static boolean isGoogleDriveAuthenticated() {
        return Boolean.parseBoolean(properties.getProperty("googleDriveAuthenticated", defaultGoogleDriveAuthenticated));
    }

    // Set Google Drive authentication status
    public static void setGoogleDriveAuthenticated(boolean authenticated) {
        properties.setProperty("googleDriveAuthenticated", String.valueOf(authenticated));
        saveSettings();
    }

    // Get Google account email for the connected Drive account
    public static String getGoogleDriveUserEmail() {
        // Empty text means no account is recorded; the setter maps null to empty so this getter
        // never returns null.
        return properties.getProperty("googleDriveUserEmail", "");
    }

    // Set Google account email for the connected Drive account
    public static void setGoogleDriveUserEmail(String email) {
        properties.setProperty("googleDriveUserEmail", email != null ? email : "");
        saveSettings();
    }

    // Clear Google Drive authentication state
    public static void clearGoogleDriveAuth() {
        // Two separate setters, so the file is written twice, once after each step.
        setGoogleDriveAuthenticated(false);
        setGoogleDriveUserEmail("");
    }

    // Get auto backup enabled status
    public static boolean isAutoBackupEnabled() {
        return Boolean.parseBoolean(properties.getProperty("autoBackupEnabled", defaultAutoBackupEnabled));
    }

    // Set auto backup enabled status
    public static void setAutoBackupEnabled(boolean enabled) {
        properties.setProperty("autoBackupEnabled", String.valueOf(enabled));
        saveSettings();
    }

    // Get auto backup time
    public static String getAutoBackupTime() {
        // Returned exactly as stored; nothing here checks the HH:mm shape, so setAutoBackupTime
        // accepts any non-null text.
        return properties.getProperty("autoBackupTime", defaultAutoBackupTime);
    }

    // Set auto backup time
    public static void setAutoBackupTime(String time) {
        properties.setProperty("autoBackupTime", time);
        saveSettings();
    }

    // Get authentication declined status
    public static boolean isAuthDeclined() {
        return Boolean.parseBoolean(properties.getProperty("authDeclined", defaultAuthDeclined));
    }

    // Set authentication declined status
    public static void setAuthDeclined(boolean declined) {
        properties.setProperty("authDeclined", String.valueOf(declined));
        saveSettings();
    }

    // Login is always disabled
    public static boolean isLoginEnabled() { return false; }
    public static void setLoginEnabled(boolean enabled) { properties.setProperty("loginEnabled", "false"); saveSettings(); }

    // Get horizontal logo path
    public static String getLogoHorizontalPath() {
        // Returns the stored path without checking it; use isLogoHorizontalPathValid before
        // reading the file.
        return properties.getProperty("logoHorizontalPath", defaultLogoHorizontalPath);
    }

    // Set horizontal logo path
    public static void setLogoHorizontalPath(String path) {
        properties.setProperty("logoHorizontalPath", path != null ? path : "");
        saveSettings();
    }

    // Get vertical logo path
    public static String getLogoVerticalPath() {
        return properties.getProperty("logoVerticalPath", defaultLogoVerticalPath);
    }

    // Set vertical logo path
    public static void setLogoVerticalPath(String path) {
        properties.setProperty("logoVerticalPath", path != null ? path : "");
        saveSettings();
    }

    // Check if horizontal logo path is valid (exists)
    public static boolean isLogoHorizontalPathValid() {
        String path = getLogoHorizontalPath();
        // Whitespace-only paths are treated as unset; exists() is also true for a directory, so a
        // path naming a folder passes this check.
        return path != null && !path.trim().isEmpty() && new File(path).exists();
    }

    // Check if vertical logo path is valid (exists)
    public static boolean isLogoVerticalPathValid() {
        String path = getLogoVerticalPath();
        return path != null && !path.trim().isEmpty() && new File(path).exists();
    }

    // Load settings from file; when it is missing, write the current (default) settings
    public static void loadSettings() {
        // Properties.load adds to the table without clearing it, so calling this again keeps
        // in-memory keys that the file lacks and overwrites those it has.
        try {
            File file = new File(settingsFile);
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
                log.log(Level.INFO, "Settings loaded successfully from: " + settingsFile);
                log.log(Level.INFO, "firstLaunch value: " + properties.getProperty("firstLaunch", "true"));
            }
        } catch (IOException e) {
            // Reached for any IOException, not only a missing file; a file that exists but cannot
            // be read is left as it is, and only a missing file is created here.
            log.log(Level.INFO, "Settings file not found, using default values");
            // On first start the table is still empty here, so the new file holds only the header
            // comment and a timestamp and every getter uses its default.
            if (!new File(settingsFile).exists()) saveSettings();
        }
    }

    // Save settings to file
    public static void saveSettings() {
        // Rewrites the whole file from the current table on every call, so a single setter
        // persists all pending in-memory changes as well.
        try {
            File file = new File(settingsFile);

            try (FileOutputStream out = new FileOutputStream(file)) {
                properties.store(out, "Application Settings");
                log.log(Level.INFO, "Settings saved successfully to: " + settingsFile);
                log.log(Level.INFO, "firstLaunch value saved: " + properties.getProperty("firstLaunch"));
            }
        } catch (IOException e) {
            // Failures are only logged; the in-memory value set just before stays changed, so
            // getters return the new value even though the file was not updated.
            log.log(Level.SEVERE, "Error saving settings to: " + settingsFile, e);
        }
    }

    // Helpers for arbitrary boolean preferences by key
    public static boolean getBooleanPreference(String key, boolean def) {
        try {
            // Any stored text other than a case-insensitive "true" reads as false, e.g. "yes"
            // gives false even when def is true; def applies only when the key is absent.
            return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(def)));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error getting boolean preference: " + key, e);
            return def;
        }
    }

    public static void setBooleanPreference(String key, boolean value) {
        try {
            // Stores the flag under any key the caller supplies, including keys that have
            // dedicated typed accessors.
            properties.setProperty(key, String.valueOf(value));
            saveSettings();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error setting boolean preference: " + key, e);
        }
    }

    // String property helpers
    public static String getProperty(String key, String def) {
        // Returns def only for an absent key; a stored empty value is returned as is.
        return properties.getProperty(key, def);
    }

    public static void setProperty(String key, String value) {
        try {
            // A null value removes the key, so later reads fall back to the caller's default
            // instead of returning an empty value.
            if (value != null) properties.setProperty(key, value); else properties.remove(key);
            saveSettings();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error setting property: " + key, e);
        }
    }

    /** Last auto-backup error message, or empty string if none is stored. */
    public static String getLastAutoBackupError() {
        // Stored as an empty value when cleared, so callers test for emptiness rather than null.
        return properties.getProperty("lastAutoBackupError", defaultLastAutoBackupError);
    }

    public static void setLastAutoBackupError(String message) {
        properties.setProperty("lastAutoBackupError", message != null ? message : "");
        saveSettings();
    }

    /**
     * Records the time and file name of a Google Drive backup.
     * Synchronized so the time and name are stored as a consistent pair.
     */
    public static synchronized void recordDriveBackup(String fileName) {
        // Both keys are set before the single save, so the file never holds a new time with the
        // previous name; the class monitor also serializes this with getNonBlankProperties and
        // importSettings.
        properties.setProperty("lastDriveBackupAt", String.valueOf(System.currentTimeMillis()));
        properties.setProperty("lastDriveBackupName", fileName != null ? fileName : "");
        saveSettings();
    }

    /** Epoch millis of the last recorded Drive backup, or 0 if none. */
    public static long getLastDriveBackupAt() {
        try {
            // A missing key parses "0"; unparsable text also yields 0, so 0 means no usable record
            // in both cases.
            return Long.parseLong(properties.getProperty("lastDriveBackupAt", "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** File name of the last recorded Drive backup, or empty string if none. */
    public static String getLastDriveBackupName() {
        return properties.getProperty("lastDriveBackupName", "");
    }

    // ─── Settings backup subset ───

    /** Snapshot of the non-blank preference properties. */
    public static synchronized Properties getNonBlankProperties() {
        // Builds a new Properties object, so later changes to the store do not alter the returned
        // snapshot.
        Properties snapshot = new Properties();
        for (String key : defaults.keySet()) {
            String value = properties.getProperty(key);
            // isBlank drops values made only of whitespace, so an untouched blank logo path or
            // showCassationRole is never exported.
            if (value != null && !value.isBlank()) {
                snapshot.setProperty(key, value);
            }
        }
        return snapshot;
    }

    /**
     * Restores settings from an imported snapshot. A key is overwritten when the snapshot value
     * is non-blank AND either the current value is blank or it is an untouched default.
     * Logo paths are resolved into {@code workDir} and only applied when the file exists there.
     *
     * @return the number of properties that were updated (0 leaves the store untouched)
     */
    public static synchronized int importSettings(Properties incoming, Path workDir) {
        // Writes only into the shared table and saves once at the end; a null snapshot is a no-op
        // returning 0.
        if (incoming == null) return 0;
        int changed = 0;
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            String key = entry.getKey();
            String imported = incoming.getProperty(key);
            // A blank imported value never clears an existing setting.
            if (imported == null || imported.isBlank()) continue;
            String current = properties.getProperty(key);
            // Overwrite only blank values or values still equal to the base default; e.g. a
            // current officeName equal to the default placeholder is replaced by an imported name,
            // but a name the user already typed is kept.
            boolean overwrite = (current == null || current.isBlank()) || current.equals(entry.getValue());
            if (!overwrite) continue;

            // Matches logoHorizontalPath and logoVerticalPath; the imported path is discarded
            // unless a file of the same name exists in workDir.
            if (key.startsWith("logo")) {
                imported = resolveLogoPath(imported, workDir);
                if (imported == null) continue;
            }
            properties.setProperty(key, imported);
            changed++;
        }
        // Saves only when something changed, so an import that matches nothing leaves the settings
        // file untouched.
        if (changed > 0) saveSettings();
        return changed;
    }

    /** Re-points an imported logo path at the file of the same name inside workDir, if present. */
    private static String resolveLogoPath(String importedPath, Path workDir) {
        // Without a working directory no logo can be located, so the logo key is skipped rather
        // than set to a foreign path.
        if (workDir == null) return null;
        try {
            String normalized = importedPath.replace('\\', '/');
            // Backslashes are turned into slashes first so Windows paths split too:
            // "C:\\logos\\a.png" gives "a.png"; with no separator lastIndexOf is -1 and the whole
            // string is kept; a trailing slash gives "", which resolves to workDir itself and
            // fails the regular-file check.
            String fileName = normalized.substring(normalized.lastIndexOf('/') + 1);
            Path candidate = workDir.resolve(fileName);
            return Files.isRegularFile(candidate) ? candidate.toAbsolutePath().toString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Encryption toggle for exit-backups — default false
    public static boolean isExitBackupEncrypted() {
        // Uses the generic boolean helpers, so an absent key means false.
        return getBooleanPreference("exitBackupEncrypted", false);
    }

    public static void setExitBackupEncrypted(boolean enabled) {
        setBooleanPreference("exitBackupEncrypted", enabled);
    }

    // Explicit show-cassation-role setting
    public static Boolean getShowCassationRole() {
        String v = properties.getProperty("showCassationRole");
        // Absent and empty both mean no override; any other text goes through parseBoolean, so
        // only a case-insensitive "true" gives TRUE.
        if (v == null || v.isEmpty()) return null; // null = not explicitly set
        return Boolean.parseBoolean(v);
    }

    public static void setShowCassationRole(boolean show) {
        properties.setProperty("showCassationRole", String.valueOf(show));
        saveSettings();
    }

    // Clear explicit override to let the country default control visibility
    public static void clearShowCassationRole() {
        // Removing the key makes getShowCassationRole return null, which hands the decision back
        // to the selected country.
        properties.remove("showCassationRole");
        saveSettings();
    }

    /**
     * Resolve visibility: an explicit setting wins; otherwise the selected country decides.
     */
    public static boolean shouldShowCassationRole() {
        // The stored override, when present, is returned even if the country's registry entry says
        // otherwise.
        Boolean override = getShowCassationRole();
        if (override != null) return override; // explicit override always wins
        // Default is per-country (registry)
        return JurisdictionRegistry.forCode(getSelectedCountry()).supportsCassationRole();
    }

    /** True when the selected country supports the cassation role. */
    public static boolean isCassationRoleSupportedByCountry() {
        // Ignores any stored override; use shouldShowCassationRole for the value that decides
        // visibility.
        return JurisdictionRegistry.forCode(getSelectedCountry()).supportsCassationRole();
    }

    // ────────────────────────────── Calendar Type & Hijri Offset ──────────────────────────────

    /**
     * Check if app calendar is set to Hijri mode.
     * Returns true when calendarType is explicitly set to "hijri".
     */
    public static boolean isHijriCalendar() {
        // Case-insensitive, so "HIJRI" counts as Hijri; an absent key or any other text, including
        // a typo, reads as Gregorian.
        return "hijri".equalsIgnoreCase(properties.getProperty("calendarType", "gregorian"));
    }

    /**
     * Set app calendar to Hijri mode.
     */
    public static void setHijriCalendar(boolean hijri) {
        // Always stores one of the two lowercase values, unlike setCalendarType, which stores any
        // text given.
        properties.setProperty("calendarType", hijri ? "hijri" : "gregorian");
        saveSettings();
    }

    /**
     * Get app calendar type string: "hijri" or "gregorian".
     */
    public static String getCalendarType() {
        // Returns the raw stored text, which may differ from "hijri" or "gregorian" if
        // setCalendarType was given something else.
        return properties.getProperty("calendarType", "gregorian");
    }

    /**
     * Set app calendar type string: "hijri" or "gregorian".
     */
    public static void setCalendarType(String type) {
        // No validation: any non-null text is stored; isHijriCalendar then treats it as Hijri only
        // when it equals "hijri" ignoring case.
        properties.setProperty("calendarType", type);
        saveSettings();
    }

    /**
     * Get Hijri offset in days, or 0 when the stored value is not a number.
     */
    public static int getHijriOffset() {
        try {
            // A value that is not a whole number, e.g. "1.5" or "abc", falls back to 0; values
            // written outside the range by setProperty are returned unclamped.
            return Integer.parseInt(properties.getProperty("hijriOffset", String.valueOf(defaultHijriOffset)));
        } catch (NumberFormatException e) {
            return defaultHijriOffset;
        }
    }

    /**
     * Set Hijri offset in days. Clamped to -2 to +2.
     */
    public static void setHijriOffset(int offset) {
        // Clamps silently rather than rejecting, e.g. 5 is stored as 2 and -7 as -2.
        if (offset < -2) offset = -2;
        if (offset > 2) offset = 2;
        properties.setProperty("hijriOffset", String.valueOf(offset));
        saveSettings();
    }

    /**
     * Reset all settings to their default values.
     * Note: autoBackupEnabled is set to defaultAutoBackupEnabled ("false")
     */
    public static void resetToDefaults() {
        // Each setter saves on its own, so the file is rewritten once per step; keys not listed
        // here, such as the Drive backup record, lastAutoBackupError and exitBackupEncrypted, keep
        // their values.
        setOfficeName(defaultOfficeName);
        setOfficeAddress(defaultOfficeAddress);
        setOfficePhone(defaultOfficePhone);
        setPdfMessage(defaultPdfMessage);
        setNotificationsEnabled(Boolean.parseBoolean("true"));
        setCurrency(defaultCurrency);
        setSelectedCountry(defaultCountry);
        setCustomCaseTypes(new ArrayList<>());
        // Splitting the default string gives the same five entries the getter would return for an
        // absent key.
        setCaseClassifications(Arrays.asList(defaultCaseClassifications.split(",")));
        // Marks the next start as a first launch again.
        setFirstLaunch(true);
        clearGoogleDriveAuth();
        setAutoBackupEnabled(Boolean.parseBoolean(defaultAutoBackupEnabled));
        setAutoBackupTime(defaultAutoBackupTime);
        setAuthDeclined(Boolean.parseBoolean(defaultAuthDeclined));
        // Stores an explicit "false" instead of removing the key, so after a reset the override
        // hides the role even for a country that supports it, until clearShowCassationRole is
        // called.
        setShowCassationRole(Boolean.parseBoolean(defaultShowCassationRole));
        setTheme(defaultTheme);
        setCalendarType(defaultCalendarType);
        setHijriOffset(defaultHijriOffset);
        // Reset logo paths
        setLogoHorizontalPath(defaultLogoHorizontalPath);
        setLogoVerticalPath(defaultLogoVerticalPath);
        // A final save on top of the per-setter saves; the table already matches the file at this
        // point.
        saveSettings();
    }

    // ────────────────────────────── Theme ──────────────────────────────

    private static final String defaultTheme = "light";

    /**
     * Not part of the defaults map, so the theme is neither exported nor restored by
     * importSettings.
     */
    public static String getTheme() {
        return properties.getProperty("theme", defaultTheme);
    }

    public static void setTheme(String theme) {
        // Any non-null text is stored; a null theme makes Properties throw a NullPointerException.
        properties.setProperty("theme", theme);
        saveSettings();
    }

}
