/*
 * Local backup and restore through BackupManager on the application database: a restore merges the
 * backed-up rows back by key and keeps rows added since; an encrypted backup opens only with its
 * password; the backup folder keeps the newest ten archives.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.service.FreshDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Works on the application database and AppPaths folders rather than a FreshDatabase, so clients
 * inserted here stay after the tests; FreshDatabase.exec is used only because it runs SQL on
 * whatever DatabaseManager connects to.
 */
class BackupManagerTest {

    @BeforeAll
    static void database() throws Exception {
        // The data folders and the schema must exist before a client can be inserted or a backup
        // written.
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
    }

    @Test
    void restoreMergesTheBackedUpRowsBackAndKeepsNewerOnes(@TempDir Path dir) throws Exception {
        // Two clients are backed up: one keeps its key and gets a contract file in its folder, and
        // the other is deleted before the restore.
        long kept = insertClient("موكل النسخة أ");
        long removed = insertClient("موكل النسخة ب");
        Path clientFile = AppPaths.clientsDir.resolve("موكل " + kept).resolve("عقد.txt");
        Files.createDirectories(clientFile.getParent());
        Files.writeString(clientFile, "نص العقد");
        // createBackup returns the archive path, and the archive holds a manifest, the database
        // file under database/ and the office settings.
        String zip = BackupManager.createBackup(dir);
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("manifest.json"));
            assertNotNull(z.getEntry("database/" + AppPaths.databaseFile.getFileName()));
            assertNotNull(z.getEntry("settings/office.properties"));
        }

        // Changes made after the backup: a rename, a deletion, a removed file and a new client.
        FreshDatabase.exec("UPDATE clients SET name = 'اسم معدل' WHERE id = " + kept);
        FreshDatabase.exec("DELETE FROM clients WHERE id = " + removed);
        Files.delete(clientFile);
        long added = insertClient("موكل بعد النسخة");

        BackupManager.restoreBackup(zip);

        // The renamed row returns to its backed-up name, so a restore overwrites same-key rows
        // with the backup's values.
        assertEquals("موكل النسخة أ", name(kept));
        // The deleted row is inserted back from the backup.
        assertEquals("موكل النسخة ب", name(removed));
        // A row added after the backup survives, so the restore merges rows instead of replacing
        // the database.
        assertEquals("موكل بعد النسخة", name(added));
        // The deleted client file is written back with its original contents.
        assertEquals("نص العقد", Files.readString(clientFile));
    }

    @Test
    void encryptedBackupRestoresOnlyWithItsPassword(@TempDir Path dir) throws Exception {
        long id = insertClient("موكل مشفر");
        // The encrypted backup is written as .abak, and the count below checks that no
        // intermediate zip is left in the folder.
        String abak = BackupManager.createEncryptedBackup(dir, "kalima1".toCharArray());
        assertTrue(abak.endsWith(".abak"));
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(1, files.count(), "the plain zip is not left beside the encrypted one");
        }
        FreshDatabase.exec("UPDATE clients SET name = 'اسم معدل' WHERE id = " + id);

        // A wrong password throws SecurityException, and the next line checks the database is left
        // unchanged.
        assertThrows(SecurityException.class,
                () -> BackupManager.restoreEncryptedBackup(abak, "khata22".toCharArray()));
        assertEquals("اسم معدل", name(id));
        // The plain restore refuses an .abak file with an IOException.
        assertThrows(IOException.class, () -> BackupManager.restoreBackup(abak));

        BackupManager.restoreEncryptedBackup(abak, "kalima1".toCharArray());
        assertEquals("موكل مشفر", name(id));
    }

    @Test
    void theNewestTenBackupsAreKept(@TempDir Path dir) throws Exception {
        // Twelve old zips with modified times of 1,000,000 × (i + 1) ms, so i = 0 is the oldest
        // and i = 11 the newest.
        for (int i = 0; i < 12; i++) {
            Path old = Files.writeString(dir.resolve("backup_old_" + i + ".zip"), "x");
            Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000L * (i + 1)));
        }
        Path other = Files.writeString(dir.resolve("notes.txt"), "x");

        // Thirteen backup zips now exist; keeping the newest ten leaves the new one plus old 3 to
        // 11, and deletes old 0 to 2.
        String newest = BackupManager.createBackup(dir);

        try (Stream<Path> files = Files.list(dir)) {
            // Ten zips plus notes.txt make 11, so files that are not backups are never pruned.
            assertEquals(11, files.count());
        }
        assertTrue(Files.exists(Path.of(newest)));
        assertTrue(Files.exists(dir.resolve("backup_old_11.zip")));
        assertTrue(Files.exists(dir.resolve("backup_old_3.zip")));
        assertTrue(Files.notExists(dir.resolve("backup_old_2.zip")));
        assertTrue(Files.exists(other));
    }

    /**
     * Inserts a client by name and returns the key SQLite generated for it.
     */
    private static long insertClient(String name) throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO clients (name) VALUES (?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * Returns the client's name, or null when no row has that id.
     */
    private static String name(long id) throws Exception {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT name FROM clients WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
