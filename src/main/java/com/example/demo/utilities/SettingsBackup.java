/*
 * Saves and restores settings as a ZIP archive whose entries are named after each source file's
 * base name. exportDefaultBackup gathers the application settings file, plus the jurisdiction
 * config when a path is configured, and passes them to exportBackup. importBackup maps two fixed
 * entry names back to those same paths and lets extractFiles write only the entries that match. A
 * jurisdiction file is restored only when its base name equals JURISDICTION_ENTRY_NAME, because
 * import matches by that fixed name.
 */
package com.example.demo.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.example.demo.jurisdiction.JurisdictionSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for exporting and importing application settings.
 * <p>
 * Backup files are ZIP archives containing one or more properties files.
 */
public final class SettingsBackup {

    private SettingsBackup() {
        // utility class
    }

    /**
     * Exports the provided files into a ZIP backup.
     *
     * @param files list of files to include
     * @param dest destination ZIP file
     * @throws IOException if any I/O error occurs
     */
    public static void exportBackup(List<Path> files, File dest) throws IOException {
        // FileOutputStream truncates an existing destination. Closing the stream through
        // try-with-resources writes the archive's central directory.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest))) {
            for (Path src : files) {
                // Null or missing paths are skipped without notice, so the archive can hold fewer
                // entries than the list, or none at all.
                if (src == null || !Files.exists(src)) {
                    continue;
                }
                // Only the base name is kept and directories are dropped. Two sources with the
                // same name would produce duplicate entry names, which ZipOutputStream rejects
                // with a ZipException.
                zos.putNextEntry(new ZipEntry(src.getFileName().toString()));
                Files.copy(src, zos);
                zos.closeEntry();
            }
        }
        // This line runs only after the stream has closed, so reaching it means the archive was
        // completed.
        Log.logInfo("تصدير حزمة الإعدادات إلى: " + dest.getAbsolutePath());
    }

    /**
     * Extracts known settings files from a backup ZIP.
     *
     * @param zip backup ZIP file
     * @param targets map of recognized entry names to destination paths
     * @return list of files that were restored
     * @throws IOException if any I/O error occurs
     */
    public static List<Path> extractFiles(File zip, Map<String, Path> targets) throws IOException {
        List<Path> restored = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // The lookup uses the exact entry name, so an entry stored as "dir/x" does not
                // match a target keyed "x". Unmatched entries are skipped.
                Path dest = targets.get(entry.getName());
                if (dest == null) {
                    continue;
                }
                if (dest.getParent() != null) {
                    Files.createDirectories(dest.getParent());
                }
                // Reads only the current entry's bytes and overwrites any existing file. If the
                // archive repeats a name, the later entry wins and the path is listed twice.
                Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                restored.add(dest);
            }
        }
        return restored;
    }

    public static void exportDefaultBackup(File dest) throws IOException {
        List<Path> files = new ArrayList<>();
        // Always included. If this file is missing on disk, exportBackup skips it.
        files.add(AppPaths.settingsFile);
        Path jurisdiction = JurisdictionSettings.getConfigPath();
        if (jurisdiction != null) {
            files.add(jurisdiction);
        }
        exportBackup(files, dest);
    }

    public static int importBackup(File zip) throws IOException {
        Map<String, Path> targets = new HashMap<>();
        targets.put(APP_SETTINGS_ENTRY_NAME, AppPaths.settingsFile);
        Path jurisdiction = JurisdictionSettings.getConfigPath();
        if (jurisdiction != null) {
            // The jurisdiction file is restored only if a path is configured at import time.
            targets.put(JURISDICTION_ENTRY_NAME, jurisdiction);
        }
        List<Path> restored = extractFiles(zip, targets);
        // The running program takes the imported values, so it does not write its old ones back.
        SettingsStore.loadSettings();
        Log.logInfo("استيراد حزمة الإعدادات: " + restored.size() + " ملف");
        // Counts the entries written, which is zero when none match.
        return restored.size();
    }

    public static final String APP_SETTINGS_ENTRY_NAME = "settings.properties";
    public static final String JURISDICTION_ENTRY_NAME = "jurisdiction-custom.properties";

    /**
     * The nested holder creates the logger, named after SettingsBackup, only when Log is first
     * used.
     */
    private static final class Log {
        private static final Logger logger = LoggerFactory.getLogger(SettingsBackup.class);
        static void logInfo(String msg) { logger.info(msg); }
    }
}
