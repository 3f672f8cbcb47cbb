/*
 * Settings exported to a package come back on import, into the running program as well as into the
 * settings file; entries the package does not know are left alone.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsBackupTest {

    @TempDir
    Path dir;

    @Test
    void exportedSettingsComeBackOnImport() throws Exception {
        SettingsStore.setOfficeName("مكتب الصفا");
        SettingsStore.setHijriOffset(-1);
        File zip = dir.resolve("settings.zip").toFile();
        SettingsBackup.exportDefaultBackup(zip);

        SettingsStore.setOfficeName("مكتب آخر");
        SettingsStore.setHijriOffset(0);
        assertEquals(1, SettingsBackup.importBackup(zip));

        assertEquals("مكتب الصفا", SettingsStore.getOfficeName());
        assertEquals(-1, SettingsStore.getHijriOffset());
        assertTrue(Files.readString(AppPaths.settingsFile).contains("hijriOffset=-1"));
    }

    @Test
    void unknownEntriesAreNotRestored() throws Exception {
        File zip = dir.resolve("other.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("license.properties"));
            out.write("key=x".getBytes());
            out.closeEntry();
        }
        assertEquals(0, SettingsBackup.importBackup(zip));
    }
}
