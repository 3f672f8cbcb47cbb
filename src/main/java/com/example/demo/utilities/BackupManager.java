/*
 * Packs the SQLite database, the attachments folder, a fixed set of data folders and the office
 * settings into a timestamped zip with a SHA-256 manifest. It restores such archives by merging
 * into the current data rather than replacing it. Creation runs under one lock: snapshot the
 * database, stream every file into a .part file while hashing it, add the manifest last, read the
 * archive back to verify it, then rename it into place. Restore unpacks into a temporary
 * directory, checks the manifest, merges database rows in one transaction, copies files without
 * overwriting and can re-import settings. The encrypted variants use BackupCrypto on a temporary
 * plain zip that is always deleted afterwards.
 */
package com.example.demo.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.example.demo.jurisdiction.JurisdictionSettings;
import com.example.demo.service.AuditLogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupManager {

    private static final Logger logger = LoggerFactory.getLogger(BackupManager.class);

    private static final Path backupDirectory = AppPaths.baseDir.resolve("النسخ الأحتياطية");
    /**
     * The live database file. snapshotDatabase and checkpointWalFile compare paths against it with
     * Path.equals to decide whether to use DatabaseManager's connection instead of a direct JDBC
     * connection. Path.equals compares the path text, so a differently written path to the same
     * file does not match.
     */
    private static final Path databasePath = AppPaths.databaseFile;
    /**
     * Default attachments source and restore target. Its contents go under the attachments/
     * prefix, separate from the data/ folders.
     */
    private static final Path attachmentsPath = AppPaths.clientsDir;
    /**
     * Second-resolution stamp used in archive file names and in the manifest's created_at. Two
     * backups in the same second would share a name, which writeBackupArchive resolves with a
     * numeric suffix.
     */
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * extractAndRestore resolves these same prefixes against its temporary directory. If a prefix
     * changes here, archives written with the old prefix no longer have that section found on
     * restore.
     */
    private static final String DATABASE_PREFIX = "database/";
    private static final String ATTACHMENTS_PREFIX = "attachments/";
    /** المجلد الأب لمجلدات بيانات التطبيق داخل الأرشيف */
    static final String DATA_PREFIX = "data/";
    /** المفتاح الذي يُخزَّن في manifest.json لمجلد البيانات المصدر */
    static final String SOURCE_DATA_DIR_KEY = "source_data_dir";
    /**
     * Always written as the last archive entry. verifyBackup requires it inside the written zip,
     * and verifyManifest reads it from the root of the extracted directory.
     */
    private static final String MANIFEST_NAME = "manifest.json";
    /** عدد النسخ التي يُحتفظ بها عند حذف النسخ القديمة. */
    private static final int BACKUP_KEEP_COUNT = 10;

    /**
     * يحدد مجلدات البيانات المطلوب أرشفتها ضمن مجلد البيانات (DATA_DIR).
     *
     * @param dir مجلد البيانات (DATA_DIR).
     * @return قائمة بمسارات المجلدات الفرعية المحددة.
     */
    private static List<Path> dataFilesIn(Path dir) {
        // Must list the same eight AppPaths folders as dataFileNames. Backup archives each one
        // under data/<name>/, but restore only accepts names returned by dataFileNames, so a
        // folder added here alone is backed up and then ignored on restore. Only the last segment
        // of each AppPaths folder is used, resolved under the given dir, which lets
        // createBackupInDir archive a data directory other than AppPaths.dataDir.
        return List.of(
                dir.resolve(AppPaths.attachmentsDir.getFileName().toString()),
                dir.resolve(AppPaths.poaDir.getFileName().toString()),
                dir.resolve(AppPaths.judgmentsDir.getFileName().toString()),
                dir.resolve(AppPaths.reportsDir.getFileName().toString()),
                dir.resolve(AppPaths.logosDir.getFileName().toString()),
                dir.resolve(AppPaths.assistantDir.getFileName().toString()),
                dir.resolve(AppPaths.invoicesDir.getFileName().toString()),
                dir.resolve(AppPaths.templatesDir.getFileName().toString())
        );
    }

    /**
     * يُرجع أسماء مجلدات البيانات المعتمدة تحت DATA_DIR.
     *
     * @return مجموعة أسماء المجلدات.
     */
    static Set<String> dataFileNames() {
        // The LinkedHashSet keeps listing order and collapses duplicates, so two folders with the
        // same last segment count once. mergeDataFolders uses the result as a whitelist and
        // matches each extracted data/ child by exact name.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add(AppPaths.attachmentsDir.getFileName().toString());
        names.add(AppPaths.poaDir.getFileName().toString());
        names.add(AppPaths.judgmentsDir.getFileName().toString());
        names.add(AppPaths.reportsDir.getFileName().toString());
        names.add(AppPaths.logosDir.getFileName().toString());
        names.add(AppPaths.assistantDir.getFileName().toString());
        names.add(AppPaths.invoicesDir.getFileName().toString());
        names.add(AppPaths.templatesDir.getFileName().toString());
        return names;
    }

    /**
     * ينشئ نسخة احتياطية <b>غير مشفّرة</b> في المجلد المعطى، ثم يحذف النسخ القديمة فيه
     * عبر {@link BackupCrypto#pruneBackups}.
     *
     * @param backupDir المجلد الذي تُكتب فيه النسخة.
     * @return مسار ملف النسخة الاحتياطية المُنشأة.
     * @throws IOException عند خطأ في الإدخال/الإخراج.
     * @throws SQLException عند خطأ في قاعدة البيانات.
     */
    public static String createBackup(Path backupDir) throws IOException, SQLException {
        // Pruning starts only after the archive has been written, verified and renamed. If
        // creation throws, BackupCrypto.pruneBackups is never reached and older backups stay
        // untouched. The keep count passed along is 10.
        Path out = createDefaultBackup(backupDir);
        BackupCrypto.pruneBackups(backupDir, BACKUP_KEEP_COUNT);
        return out.toString();
    }

    /**
     * ينشئ نسخة احتياطية <b>مشفّرة بكلمة سر</b>: تُبنى نسخة مضغوطة مؤقتة، تُشفَّر عبر
     * {@link BackupCrypto#encryptFile}، ثم تُحذف النسخ القديمة عبر {@link BackupCrypto#pruneBackups}
     * وتُحذف النسخة المؤقتة غير المشفّرة.
     *
     * @param backupDir المجلد الذي تُكتب فيه النسخة.
     * @param password كلمة السر المستخدمة للتشفير.
     * @return مسار ملف النسخة الاحتياطية المشفّرة المُنشأة.
     * @throws IOException عند خطأ في الإدخال/الإخراج أو فشل التشفير.
     * @throws SQLException عند خطأ في قاعدة البيانات.
     */
    public static String createEncryptedBackup(Path backupDir, char[] password)
            throws IOException, SQLException {
        // Declared outside the try so the finally block can delete the unencrypted zip whether
        // encryption succeeded or failed. If createDefaultBackup itself throws, plain stays null
        // and nothing is deleted.
        Path plain = null;
        try {
            plain = createDefaultBackup(backupDir);
            try {
                // Pruning runs only after encryption has returned. At that moment the plain zip is
                // still in backupDir; it is removed afterwards in the finally block.
                Path enc = BackupCrypto.encryptFile(plain, password);
                BackupCrypto.pruneBackups(backupDir, BACKUP_KEEP_COUNT);
                return enc.toString();
            } catch (IOException | SQLException e) {
                // IOException and SQLException pass through with their type intact. Every other
                // exception, checked or runtime, is wrapped in an IOException that carries its
                // message.
                throw e;
            } catch (Exception e) {
                throw new IOException("فشل تشفير النسخة: " + e.getMessage(), e);
            }
        } finally {
            if (plain != null) {
                Files.deleteIfExists(plain);
            }
        }
    }

    /**
     * يبني نسخة احتياطية <b>غير مشفّرة</b> (zip) في المجلد المعطى من قاعدة البيانات والمرفقات
     * ومجلدات البيانات وإعدادات المكتب الحالية.
     *
     * @param backupDir المجلد الذي تُكتب فيه النسخة.
     * @return مسار ملف النسخة الاحتياطية المُنشأة.
     * @throws IOException عند خطأ في الإدخال/الإخراج.
     * @throws SQLException عند خطأ في قاعدة البيانات.
     */
    private static Path createDefaultBackup(Path backupDir) throws IOException, SQLException {
        // Live-data variant: the fixed AppPaths locations plus the collected settings entries.
        // createBackupInDir calls the same core without any settings.
        return writeBackupArchive(backupDir, databasePath, attachmentsPath, AppPaths.dataDir,
                collectSettingsEntries());
    }

    // مدخلات إعدادات المكتب داخل ملف الأرشيف.
    static final String SETTINGS_PREFIX = "settings/";
    /**
     * Entry names inside the archive always use forward slashes. restoreSettings converts them to
     * the platform separator before resolving them against the extraction directory.
     */
    static final String OFFICE_SETTINGS_PATH = SETTINGS_PREFIX + "office.properties";
    static final String JURISDICTION_SETTINGS_PATH = SETTINGS_PREFIX + "jurisdiction-custom.properties";

    /**
     * يجمع إعدادات المكتب والتخصيصات القضائية كمدخلات إضافية داخل الأرشيف.
     * أخطاء التحميل لا تُفشل النسخة — تُسجَّل ويُكتفى بما جُمع.
     *
     * @return خريطة (مسار مدخل داخل الأرشيف → محتوى الخاصية) جاهزة للكتابة.
     */
    private static Map<String, byte[]> collectSettingsEntries() {
        // Insertion order fixes the order of the settings entries in the archive. Both puts share
        // one try: if the jurisdiction export throws, the office entry already added is still
        // returned. If the office read throws, the map comes back empty and the backup proceeds
        // without settings.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try {
            entries.put(OFFICE_SETTINGS_PATH, propertiesToBytes(SettingsStore.getNonBlankProperties()));
            entries.put(JURISDICTION_SETTINGS_PATH,
                    propertiesToBytes(JurisdictionSettings.getInstance().exportProperties()));
        } catch (Exception e) {
            logger.warn("[Backup] تعذر تضمين إعدادات المكتب في النسخة: {}", e.getMessage());
        }
        return entries;
    }

    private static byte[] propertiesToBytes(Properties p) throws IOException {
        StringWriter writer = new StringWriter();
        p.store(writer, "AlMohamy backup");
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Counterpart of propertiesToBytes. The reader is closed before the filled Properties object
     * is returned.
     */
    private static Properties loadProperties(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        return p;
    }

    /**
     * يستعيد إعدادات المكتب والتخصيصات القضائية من مدخلات {@code settings/} داخل المجلد المُفكوك
     * للأرشيف. غياب المدخلات يُتجاوز بصمت، والأخطاء تُسجَّل فقط.
     *
     * @param extractDir المجلد المؤقت الذي فُكّ فيه الأرشيف.
     */
    private static void restoreSettings(Path extractDir) {
        // Both paths are resolved up front, and a missing file just skips its import. The two
        // imports share one try, so an exception from the office import also skips the
        // jurisdiction merge. AppPaths.logosDir is passed along with the office properties.
        Path officeFile = extractDir.resolve(OFFICE_SETTINGS_PATH.replace('/', File.separatorChar));
        Path jurisdictionFile = extractDir.resolve(JURISDICTION_SETTINGS_PATH.replace('/', File.separatorChar));
        try {
            if (Files.isRegularFile(officeFile)) {
                int applied = SettingsStore.importSettings(loadProperties(officeFile), AppPaths.logosDir);
                logger.info("[Restore] استُعيد {} من إعدادات المكتب", applied);
            }
            if (Files.isRegularFile(jurisdictionFile)) {
                int added = JurisdictionSettings.getInstance().mergeProperties(loadProperties(jurisdictionFile));
                logger.info("[Restore] أُضيف {} من تخصيصات الدولة", added);
            }
        } catch (Exception e) {
            logger.warn("[Restore] تعذر استعادة إعدادات المكتب: {}", e.getMessage());
        }
    }

    /**
     * تُنشئ نسخة احتياطية <b>غير مشفّرة</b> من مسارات معطاة، بلا مدخلات إعدادات.
     *
     * @param backupDir         المجلد المُستهدف.
     * @param databaseFile      ملف قاعدة البيانات المصدر.
     * @param attachmentsDir    مجلد المرفقات المصدر (إن وُجد).
     * @param dataDir           مجلد البيانات العام.
     * @return مسار ملف النسخة الاحتياطية المُنشأة.
     * @throws IOException عند خطأ في الإدخال/الإخراج.
     * @throws SQLException عند خطأ في قاعدة البيانات.
     */
    static Path createBackupInDir(Path backupDir,
                                  Path databaseFile,
                                  Path attachmentsDir,
                                  Path dataDir) throws IOException, SQLException {
        // Map.of() is empty, so no settings/ entries are written and the manifest covers only the
        // database and folder files.
        return writeBackupArchive(backupDir, databaseFile, attachmentsDir, dataDir, Map.of());
    }

    /**
     * النواة المشتركة لإنشاء النسخة الاحتياطية <b>غير المشفّرة</b>: لقطة متسقة لقاعدة البيانات
     * + مجلد المرفقات + مجلدات البيانات + مدخلات إضافية في ملف zip مع بيان سلامة (SHA‑256).
     *
     * <p>الملف يُكتب أولاً في {@code *.zip.part}، ثم تُقارن بصمة كل مدخل فيه مع البيان،
     * وبعدها يُنقل إلى الاسم النهائي.</p>
     *
     * @param backupDir    المجلد الذي يُكتب فيه ملف zip المؤقت والنهائي.
     * @param databaseFile ملف قاعدة البيانات المصدر ({@code null} يُخطّى قسمها).
     * @param attachmentsDir مجلد المرفقات (غير موجود يُخطّى).
     * @param dataDir     مجلد البيانات العام الذي تُسحب منه مجلدات data/.
     * @param extraEntries مدخلات إضافية تُضمَّن داخل الأرشيف؛ مفتاحها مسار المدخل داخل zip.
     * @return مسار ملف النسخة النهائي.
     * @throws IOException عند خطأ في قراءة/كتابة أي ملف، أو فشل التحقق بعد البناء.
     * @throws SQLException عند خطأ في قاعدة البيانات.
     */
    static Path writeBackupArchive(Path backupDir,
                                   Path databaseFile,
                                   Path attachmentsDir,
                                   Path dataDir,
                                   Map<String, byte[]> extraEntries) throws IOException, SQLException {
        // Everything from choosing the name to writing the audit entry holds backupLock. Two
        // backups in this JVM therefore cannot pick the same name or interleave their snapshot and
        // .part files.
        synchronized (backupLock) {
            Files.createDirectories(backupDir);
            // Clears .part leftovers older than six hours before anything new is written; newer
            // .part files are left alone.
            deleteStalePartFiles(backupDir);
            String timestamp = LocalDateTime.now().format(timestampFormatter);
            Path zipFile = backupDir.resolve("backup_" + timestamp + ".zip");
            // Name probing: if backup_<stamp>.zip or its .part sibling exists,
            // backup_<stamp>_1.zip is tried, then _2, and so on. Checking the .part as well keeps
            // a new archive from clashing with a leftover partial file of the same name.
            int counter = 1;
            while (Files.exists(zipFile) || Files.exists(partFileOf(zipFile))) {
                zipFile = backupDir.resolve("backup_" + timestamp + "_" + (counter++) + ".zip");
            }
            Path partFile = partFileOf(zipFile);
            logger.info("[Backup] Creating backup: " + zipFile);
            // Declared outside the try so the finally block removes the temporary snapshot after
            // success and after any failed write or verification.
            Path dbSnapshot = null;
            try {
                // A null snapshot means no database file was found. The archive is then built from
                // the folders and extra entries alone.
                dbSnapshot = snapshotDatabase(databaseFile, backupDir);
                Map<String, String> manifest = new LinkedHashMap<>();
                try (ZipOutputStream zos = new ZipOutputStream(
                        new BufferedOutputStream(Files.newOutputStream(partFile)))) {
                    if (dbSnapshot != null) {
                        // The entry is named after the source database file, not the snapshot's
                        // temporary name, so restore can match it by the target's file name.
                        String dbEntryName = DATABASE_PREFIX + databaseFile.getFileName().toString();
                        logger.info("[Backup] Adding database: " + dbEntryName);
                        manifest.put(dbEntryName, addFileToZip(zos, dbSnapshot, dbEntryName));
                    } else {
                        logger.error("[Backup] Warning: Database file not found at " + databaseFile + ". Skipping database backup.");
                    }
                    // databaseFile is passed into each folder walk so shouldSkipFile can leave out
                    // the raw database file if it lies inside one of these folders.
                    if (Files.exists(attachmentsDir) && Files.isDirectory(attachmentsDir)) {
                        logger.info("[Backup] Adding attachments from: " + attachmentsDir);
                        addDirectoryToZip(zos, attachmentsDir, ATTACHMENTS_PREFIX, databaseFile, manifest);
                    } else {
                        logger.info("[Backup] Attachments directory not found or not a directory: " + attachmentsDir + ". Skipping attachments backup.");
                    }
                    // مجلدات البيانات الأخرى تحت DATA_DIR
                    for (Path dataFolder : dataFilesIn(dataDir)) {
                        if (Files.exists(dataFolder) && Files.isDirectory(dataFolder)) {
                            String folderName = dataFolder.getFileName().toString();
                            logger.info("[Backup] Adding data folder from: " + dataFolder);
                            addDirectoryToZip(zos, dataFolder, DATA_PREFIX + folderName + "/", databaseFile, manifest);
                        }
                    }
                    // مدخلات إضافية (إعدادات المكتب) — تُضاف للأرشيف والـmanifest ليشملها التحقق.
                    for (Map.Entry<String, byte[]> e : extraEntries.entrySet()) {
                        // Raw bytes are written directly. Their hash goes into the same manifest,
                        // so verifyBackup and verifyManifest check the settings like any other
                        // entry.
                        zos.putNextEntry(new ZipEntry(e.getKey()));
                        zos.write(e.getValue());
                        zos.closeEntry();
                        manifest.put(e.getKey(), BackupCrypto.sha256Hex(e.getValue()));
                    }
                    // Written last because it needs every hash collected above. It is not listed
                    // in its own entries map, so verification only checks that it is present.
                    zos.putNextEntry(new ZipEntry(MANIFEST_NAME));
                    zos.write(buildManifest(manifest, dataDir).getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
                // تحقّق من الملف المكتوب قبل الإقرار بالنجاح: تُقارن بصمة SHA‑256 لكل مدخل مع
                // الـmanifest، وعند أي عدم تطابق يفشل الإجراء ولا يُسمّى الملف نهائياً.
                int verified = verifyBackup(partFile, manifest);
                // Only here does the archive get its .zip name. A failure at any earlier step
                // leaves nothing under the final name.
                moveAtomically(partFile, zipFile);
                logger.info("[Backup] Backup creation finished successfully ({} ملفاً متحققاً، {} بايت).", verified, Files.size(zipFile));
            } catch (IOException | SQLException | RuntimeException e) {
                // RuntimeException is included so unexpected errors also remove the .part file.
                // The original exception is rethrown unchanged, so the audit entry below is
                // written only on success.
                logger.error("[Backup] Backup failed: " + e.getMessage());
                // نسخة فاشلة لا تترك ملف .part خلفها.
                Files.deleteIfExists(partFile);
                throw e;
            } finally {
                // A failure to delete the snapshot is only logged so it cannot mask the backup's
                // own outcome. A snapshot left behind ends in .part, so deleteStalePartFiles
                // removes it once it is older than six hours.
                if (dbSnapshot != null) {
                    try {
                        Files.deleteIfExists(dbSnapshot);
                    } catch (IOException e) {
                        logger.warn("[Backup] تعذر حذف لقطة القاعدة المؤقتة {}: {}", dbSnapshot, e.getMessage());
                    }
                }
            }
            // سجّل الإنشاء في سجل التدقيق.
            AuditLogService.getInstance().log(
                    "BACKUP_CREATED", "BACKUP", null,
                    "نسخة جديدة: " + zipFile.getFileName(), null, null, null, null);
            return zipFile;
        }
    }

    // قفل تتسلسل عليه كل عمليات إنشاء النسخ الاحتياطية.
    private static final Object backupLock = new Object();

    /** لاحقة الملف المؤقت للنسخة الجارية. */
    static final String PART_SUFFIX = ".part";

    /** عمر الملفات المؤقتة الذي يجعلها تُعدّ بقايا نسخ غير مكتملة تُحذف تلقائياً. */
    private static final long STALE_PART_AGE_MS = TimeUnit.HOURS.toMillis(6);

    /** مسار الملف المؤقت المرافق للنسخة النهائية {@code zipFile}. */
    static Path partFileOf(Path zipFile) {
        // Appends the suffix to the whole file name: backup_<stamp>.zip becomes
        // backup_<stamp>.zip.part in the same folder.
        return zipFile.resolveSibling(zipFile.getFileName().toString() + PART_SUFFIX);
    }

    /**
     * ينقل الملف المؤقت إلى اسمه النهائي <b>ذرّياً</b> {@code ATOMIC_MOVE}؛ إن لم يدعم نظام
     * الملفات النقل الذري يُنقل نقلاً عادياً مع استبدال أي ملف موجود.
     */
    static void moveAtomically(Path part, Path target) throws IOException {
        try {
            // When the file system rejects ATOMIC_MOVE, a plain move with REPLACE_EXISTING is used
            // instead. The earlier name probing picked a target that did not exist, so the
            // replacement only matters if that name appeared in between.
            Files.move(part, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** يحذف بقايا {@code *.part} الأقدم من {@link #STALE_PART_AGE_MS} من مجلد النسخ. */
    private static void deleteStalePartFiles(Path backupDir) {
        // Cutoff example: with the six-hour limit of 21,600,000 ms, a .part modified seven hours
        // ago falls below the cutoff and is deleted, while one modified an hour ago is kept. Any
        // I/O error ends the sweep and is only logged, so cleanup never blocks a new backup.
        long cutoff = System.currentTimeMillis() - STALE_PART_AGE_MS;
        try (Stream<Path> stream = Files.list(backupDir)) {
            for (Path p : (Iterable<Path>) stream::iterator) {
                if (p.getFileName().toString().endsWith(PART_SUFFIX) && Files.isRegularFile(p)
                        && Files.getLastModifiedTime(p).toMillis() < cutoff) {
                    Files.deleteIfExists(p);
                    logger.info("[Backup] حُذفت بقايا نسخة غير مكتملة: {}", p.getFileName());
                }
            }
        } catch (IOException e) {
            logger.warn("[Backup] تعذر تنظيف بقايا النسخ غير المكتملة: {}", e.getMessage());
        }
    }

    /**
     * يُنشئ <b>لقطة متسقة</b> لقاعدة البيانات باستخدام أمر SQLite {@code VACUUM INTO}
     * في ملف منفصل.
     *
     * <p>عند تعذّر VACUUM INTO يُنفَّذ {@code PRAGMA wal_checkpoint(TRUNCATE)} ثم يُنسخ الملف
     * بـ{@code Files.copy}.</p>
     *
     * @return مسار ملف اللقطة المؤقتة داخل {@code backupDir}، أو {@code null} عند غياب ملف القاعدة.
     *         <p><b>بوابة سلامة:</b> تُجرى على اللقطة فحص {@code PRAGMA quick_check}؛ عند فشله تُحذف
     *         اللقطة ويُرمى {@link IOException} فلا تُنشأ النسخة.</p>
     */
    static Path snapshotDatabase(Path databaseFile, Path backupDir) throws IOException, SQLException {
        // null or non-regular paths return null instead of throwing. writeBackupArchive treats
        // that as a backup without a database section.
        if (databaseFile == null || !Files.isRegularFile(databaseFile)) {
            return null;
        }
        // The snapshot lives in backupDir with a nanoTime suffix and ends in .part. shouldSkipFile
        // never zips it as a stray file, and deleteStalePartFiles eventually removes any copy left
        // behind.
        Path snapshot = backupDir.resolve("~db_snapshot_" + System.nanoTime() + ".db" + PART_SUFFIX);
        // The live database is reached through DatabaseManager.getConnection and handed back with
        // closeConnection. Any other path gets a direct JDBC connection that this method closes
        // itself.
        boolean isLiveDb = databaseFile.equals(databasePath);
        Connection source = null;
        try {
            source = isLiveDb
                    ? DatabaseManager.getConnection()
                    : DriverManager.getConnection("jdbc:sqlite:" + databaseFile.toString());
            // VACUUM INTO writes a consistent copy of the database as one transaction sees it, WAL
            // content included. The target path is bound as a parameter, so the file name needs no
            // SQL quoting.
            try (PreparedStatement stmt = source.prepareStatement("VACUUM INTO ?")) {
                stmt.setString(1, snapshot.toAbsolutePath().toString());
                stmt.execute();
            }
            logger.info("[Backup] لقطة القاعدة المتسقة جاهزة (VACUUM INTO، {} بايت)", Files.size(snapshot));
        } catch (SQLException e) {
            // Fallback path: any partial snapshot is discarded, the WAL is checkpointed into the
            // main file, then the raw file is copied. The checkpoint result is ignored, so the
            // copy may lack changes still held in the WAL.
            logger.warn("[Backup] تعذر VACUUM INTO — الرجوع إلى checkpoint + نسخ الملف: {}", e.getMessage());
            Files.deleteIfExists(snapshot);
            checkpointWalFile(databaseFile);
            Files.copy(databaseFile, snapshot, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            if (isLiveDb) {
                DatabaseManager.closeConnection(source);
            } else if (source != null) {
                source.close();
            }
        }
        // فحص سلامة اللقطة التي ستُضم للأرشيف؛ عند الفشل تُحذف ولا تُنشأ النسخة.
        try (Connection check = DriverManager.getConnection("jdbc:sqlite:" + snapshot.toAbsolutePath());
             Statement st = check.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA quick_check")) {
            String result = rs.next() ? rs.getString(1) : null;
            if (!"ok".equalsIgnoreCase(result)) {
                Files.deleteIfExists(snapshot);
                throw new IOException("فحص سلامة قاعدة البيانات فشل قبل النسخ ("
                        + result + ") — لم تُنشأ النسخة. أعد تشغيل التطبيق ثم حاول مجدداً.");
            }
        } catch (SQLException e) {
            // Driver errors during the check delete the snapshot before the exception is rethrown,
            // so a failed check never leaves the snapshot behind.
            Files.deleteIfExists(snapshot);
            throw e;
        }
        return snapshot;
    }

    /**
     * يتحقق أن ملف النسخة المكتوب يحوي بيان سلامة، وأن بصمة SHA‑256 لكل مدخل في
     * {@code manifest} تطابق محتواه داخل الأرشيف. يُرمى {@link IOException} عند غياب مدخل
     * أو عدم تطابق البصمة.
     *
     * @return عدد الملفات المتحققة.
     */
    static int verifyBackup(Path zipFile, Map<String, String> manifest) throws IOException {
        int verified = 0;
        // ZipFile reads the central directory of the file on disk, so this checks what was
        // actually stored, not what was streamed.
        try (ZipFile zf = new ZipFile(zipFile.toFile())) {
            // الأرشيف المكتوب يجب أن يحوي بيان السلامة نفسه.
            ZipEntry ownManifest = zf.getEntry(MANIFEST_NAME);
            if (ownManifest == null) {
                throw new IOException("النسخة المكتوبة بلا بيان سلامة: " + zipFile.getFileName());
            }
            // Iterates the in-memory manifest, not the one inside the archive. Any entry missing
            // from the zip or with a different hash aborts the whole backup.
            for (Map.Entry<String, String> e : manifest.entrySet()) {
                ZipEntry entry = zf.getEntry(e.getKey());
                if (entry == null) {
                    throw new IOException("تحقق النسخة فشل — مدخل مفقود: " + e.getKey());
                }
                String actual;
                try (InputStream in = zf.getInputStream(entry)) {
                    // Passing null as the output makes digestStream hash only. equalsIgnoreCase
                    // accepts either letter case.
                    actual = digestStream(in, null);
                }
                if (!actual.equalsIgnoreCase(e.getValue())) {
                    throw new IOException("تحقق النسخة فشل — بصمة غير متطابقة (خلل في القرص؟): " + e.getKey());
                }
                verified++;
            }
        }
        return verified;
    }

    /** يحسب SHA‑256 لمجرى ويكتبه (اختيارياً) إلى مجرى آخر في نفس الوقت. */
    private static String digestStream(InputStream in, OutputStream out) throws IOException {
        MessageDigest md;
        try {
            // SHA-256 is a required algorithm on every Java platform, but the checked exception
            // must still be handled. It is wrapped to fit the IOException signature.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 غير متاح", e);
        }
        // Reads in 64 KiB chunks until read returns -1. Each chunk goes to the digest and, when
        // out is given, to the output, so the hash covers exactly the bytes written to the zip.
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0;) {
            md.update(buffer, 0, n);
            if (out != null) {
                out.write(buffer, 0, n);
            }
        }
        // HexFormat.of() yields lowercase hex, 64 characters for the 32-byte digest. This is the
        // form verifyManifest's pattern expects.
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * يضغط ملفاً واحداً ضمن المدخل المعطى ويُعيد بصمة SHA‑256 لمحتواه.
     */
    private static String addFileToZip(ZipOutputStream zipOutputStream, Path file, String entryName) throws IOException {
        // The input stream is opened before putNextEntry. A file that vanished therefore fails
        // with NoSuchFileException before an entry is started, and no half-written entry remains.
        // The platform separator is turned into forward slashes, as zip entry names require.
        try (InputStream fileInputStream = new BufferedInputStream(Files.newInputStream(file))) {
            zipOutputStream.putNextEntry(new ZipEntry(entryName.replace(File.separatorChar, '/')));
            String hash = digestStream(fileInputStream, zipOutputStream);
            zipOutputStream.closeEntry();
            return hash;
        }
    }

    /**
     * يُحدد إذا كان ملف لا ينبغي تضمينه في الأرشيف: ملف قاعدة البيانات نفسه، ملفات
     * {@code -wal/-shm/-journal}، ملفات {@code .part}، وملفات الترخيص وإعدادات التطبيق.
     */
    private static boolean shouldSkipFile(Path file, Path databaseFile) {
        // A path with no file name yields an empty name and is skipped only if it equals
        // databaseFile. The database is matched by exact path and also by the fixed name
        // legal_management.db anywhere in a folder. SQLite -wal, -shm and -journal side files,
        // .part files, license.properties and app_settings.properties are excluded as well.
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        if (file.equals(databaseFile)) {
            return true;
        }
        return name.equals("legal_management.db")
                || name.endsWith("-wal") || name.endsWith("-shm") || name.endsWith("-journal")
                || name.equals("license.properties")
                || name.equals("app_settings.properties")
                || name.endsWith(PART_SUFFIX);
    }

    /**
     * يُضيف كل ملفات مجلد داخل ملف zip مع البادئة المعطاة، ويُسجّل بصمة كل ملف في
     * {@code manifestEntries}. الملفات التي يستبعدها {@link #shouldSkipFile} لا تُضاف، والملف
     * الذي اختفى أثناء المسح يُتجاوز بتحذير.
     *
     * @throws IOException عند فشل قراءة ملف موجود، مع رسالة واضحة بالعربية.
     */
    private static void addDirectoryToZip(ZipOutputStream zipOutputStream,
                                           Path root,
                                           String entryPrefix,
                                           Path databaseFile,
                                           Map<String, String> manifestEntries) throws IOException {
        // Files.walk yields the root first, which the filter drops. Every other directory gets an
        // explicit entry ending in /, so empty folders come back on restore. Example: under the
        // attachments/ prefix, file 12/a.pdf below root becomes entry attachments/12/a.pdf.
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path file : (Iterable<Path>) stream.filter(p -> !p.equals(root))::iterator) {
                // relativize gives the path below root. Converting separators makes entry names
                // the same on every platform.
                String entryName = entryPrefix + root.relativize(file).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(file)) {
                    if (!entryName.endsWith("/")) {
                        entryName += "/";
                    }
                    zipOutputStream.putNextEntry(new ZipEntry(entryName));
                    zipOutputStream.closeEntry();
                } else if (Files.isRegularFile(file)) {
                    if (shouldSkipFile(file, databaseFile)) {
                        continue;
                    }
                    try {
                        // Only files actually added get a manifest entry. Skipped or vanished
                        // files are never expected during verification.
                        manifestEntries.put(entryName, addFileToZip(zipOutputStream, file, entryName));
                    } catch (NoSuchFileException e) {
                        // اختفى الملف أثناء المسح — تستمر النسخة بدونه.
                        logger.warn("[Backup] ملف حُذف أثناء النسخ — تخطٍّ: {}", entryName);
                    } catch (IOException e) {
                        logger.error("[Backup] Error adding path " + file + " to zip: " + e.getMessage());
                        // الملف قد يكون مقفلاً/مفتوحاً في برنامج آخر.
                        throw new IOException("تعذر قراءة الملف \"" + file.getFileName()
                                + "\" (قد يكون مفتوحاً في برنامج آخر) — أغلقه ثم أعد المحاولة.", e);
                    }
                }
            }
        } catch (UncheckedIOException e) {
            // أخطاء المرور داخل المجلد تصل ملفوفة من Files.walk.
            throw e.getCause();
        }
    }

    /**
     * ينقل محتوى ملف {@code -wal} لقاعدة البيانات الرئيسية إلى الملف الرئيسي ويُفرغه.
     * يفحص القيم المُعادة من {@code PRAGMA wal_checkpoint(TRUNCATE)} لأن SQLite لا يرمي عند
     * الاكتمال الجزئي بل يُعيد {@code busy} غير صفري. التحذير تسجيل فقط.
     *
     * @return {@code true} إذا اكتمل الـ TRUNCATE؛ {@code false} عند التعذّر أو الاكتمال الجزئي.
     */
    public static boolean checkpointWal() {
        // Returns false at once when the live database file is absent, without opening a
        // connection.
        if (!Files.exists(databasePath)) {
            return false;
        }

        Connection mainDbConnection = null;
        try {
            mainDbConnection = DatabaseManager.getConnection();
            try (Statement stmt = mainDbConnection.createStatement();
                 ResultSet rs = stmt.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)")) {
                if (rs.next()) {
                    int busy = rs.getInt(1);
                    int walFrames = rs.getInt(2);
                    int checkpointed = rs.getInt(3);
                    // The three columns are busy, total WAL frames and frames checkpointed.
                    // Example: 0, 120, 120 is complete and returns true. 1, 120, 80 means part of
                    // the WAL was blocked, so a warning is logged and false returned.
                    boolean complete = busy == 0 && walFrames == checkpointed;
                    if (!complete) {
                        logger.warn("[Backup] WAL checkpoint جزئي (busy={} log={} done={}) — النسخة قد تفتقد الأحدث",
                                busy, walFrames, checkpointed);
                    } else {
                        logger.info("[Backup] WAL checkpoint مكتمل ({} إطار)", checkpointed);
                    }
                    return complete;
                }
                // A result set with no row also counts as not complete.
                return false;
            }
        } catch (Exception e) {
            logger.warn("[Backup] تعذر WAL checkpoint — المتابعة بآخر لقطة متسقة: {}", e.getMessage());
            return false;
        } finally {
            // The connection goes back to DatabaseManager on every path, including the catch that
            // turns any exception into false.
            DatabaseManager.closeConnection(mainDbConnection);
        }
    }

    /**
     * ينفّذ {@code PRAGMA wal_checkpoint(TRUNCATE)} على ملف قاعدة بيانات معطى. للقاعدة الرئيسية
     * يُستخدم {@link #checkpointWal()}، ولغيرها يُفتح اتصال مؤقت.
     *
     * @param tempDbPath مسار ملف قاعدة البيانات.
     * @return {@code true} إذا اكتمل الـ checkpoint؛ {@code false} عند غياب الملف أو التعذّر.
     */
    static boolean checkpointWalFile(Path tempDbPath) {
        // Missing paths and directories return false, so callers can pass any path without
        // checking it first.
        if (tempDbPath == null || !Files.exists(tempDbPath) || Files.isDirectory(tempDbPath)) {
            return false;
        }
        // The live database is delegated to checkpointWal so its DatabaseManager connection is
        // used. A differently written path to the same file takes the direct JDBC branch, because
        // Path.equals compares path text.
        if (tempDbPath.equals(databasePath)) {
            return checkpointWal();
        } else {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + tempDbPath.toString())) {
                try (Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)")) {
                    if (rs.next()) {
                        // Same completeness test as checkpointWal: busy must be 0 and every WAL
                        // frame must be checkpointed.
                        return rs.getInt(1) == 0 && rs.getInt(2) == rs.getInt(3);
                    }
                    return false;
                }
            } catch (Exception e) {
                logger.warn("[Backup] تعذر WAL checkpoint للملف المؤقت — المتابعة: {}", e.getMessage());
                return false;
            }
        }
    }

    /** {@link #buildManifest(Map, Path)} بمجلد البيانات الحالي. */
    private static String buildDefaultManifest(Map<String, String> manifestEntries) {
        return buildManifest(manifestEntries, AppPaths.dataDir);
    }

    /**
     * يبني محتوى ملف {@code manifest.json}.
     *
     * @param manifestEntries خريطة المدخل داخل zip → SHA‑256 لكل ملف (قد تكون فارغة).
     * @param sourceDataDir   مجلد البيانات عند إنشاء النسخة (يُحفظ كخاصية
     *                        {@code source_data_dir}). مسموح {@code null} (تُكتب قيمة فارغة).
     * @return محتوى manifest بصيغة JSON في سطر واحد.
     */
    static String buildManifest(Map<String, String> manifestEntries, Path sourceDataDir) {
        // Builds one-line JSON by hand, shaped as
        // {"created_at":"<stamp>","source_data_dir":"<absolute
        // path>","entries":{"database/x.db":"<hash>",...}}. Keys and the path are escaped; hashes
        // are appended raw because they are plain hex. An empty map gives "entries":{}.
        StringBuilder sb = new StringBuilder("{\"created_at\":\"");
        sb.append(LocalDateTime.now().format(timestampFormatter)).append("\",\"");
        sb.append(SOURCE_DATA_DIR_KEY).append("\":\"")
                .append(escapeJson(sourceDataDir == null ? "" : sourceDataDir.toAbsolutePath().toString()))
                .append("\",\"entries\":{");
        // The first flag places commas only between pairs, never before the first pair or after
        // the last.
        boolean first = true;
        for (Map.Entry<String, String> e : manifestEntries.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append('"').append(escapeJson(e.getKey())).append("\":\"")
                    .append(e.getValue()).append('"');
        }
        sb.append("}}");
        return sb.toString();
    }

    /** يهرب أحرف {@code "} و {@code \} داخل نص JSON. */
    private static String escapeJson(String s) {
        // Backslashes are doubled first, so the backslash inserted before each quote is not
        // doubled again. Example: C:\Data becomes C:\\Data. Control characters pass through
        // unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Restores the database and attachments from the specified backup zip file.
     * Existing databases are merged, attachments are added without overwriting existing ones.
     *
     * @param zipFilePath path to the backup zip file.
     * @throws IOException if an I/O error occurs or the backup is encrypted.
     * @throws SQLException if a database error occurs.
     */
    public static void restoreBackup(String zipFilePath) throws IOException, SQLException {
        // The existence check runs before the encryption probe, so a missing path reports
        // FileNotFoundException rather than an encryption error.
        Path backupFile = Paths.get(zipFilePath);
        if (!Files.exists(backupFile) || !Files.isRegularFile(backupFile)) {
            throw new FileNotFoundException("Backup file not found or is not a valid file: " + zipFilePath);
        }
        // النسخة المشفّرة تُستعاد فقط عبر restoreEncryptedBackup مع كلمة السر.
        if (BackupCrypto.isEncryptedBackup(backupFile)) {
            throw new IOException("هذه نسخة مشفرة — استخدم الاستعادة بكلمة السر");
        }
        restoreDefault(backupFile);
    }

    /**
     * يستعيد نسخة احتياطية <b>مشفّرة</b>: يفك التشفير أولاً إلى ملف zip مؤقت ثم يستعيده،
     * ويحذف الملف المؤقت بعد ذلك.
     *
     * <p>إن كان الملف غير مشفّر تُستعاد النسخة مباشرة.</p>
     *
     * @param encBackupFile مسار ملف النسخة المشفّرة أو zip العادي.
     * @param password      كلمة السر.
     * @throws IOException عند خطأ في الإدخال/الإخراج أو فشل فك التشفير.
     * @throws SQLException عند خطأ في قاعدة البيانات.
     */
    public static void restoreEncryptedBackup(String encBackupFile, char[] password)
            throws IOException, SQLException {
        // A file that BackupCrypto does not report as encrypted is restored directly. The method
        // therefore accepts both kinds of file, and in that case the password is not used.
        Path encPath = Paths.get(encBackupFile);
        if (!Files.exists(encPath) || !Files.isRegularFile(encPath)) {
            throw new FileNotFoundException("Backup file not found or is not a valid file: " + encBackupFile);
        }
        if (!BackupCrypto.isEncryptedBackup(encPath)) {
            // ليس مشفّراً أصلاً — استعادة عادية مباشرة.
            restoreDefault(encPath);
            return;
        }
        Path plain = null;
        try {
            try {
                // IOException and RuntimeException pass through unchanged; other checked
                // exceptions from decryption become IOException. The decrypted temporary zip is
                // deleted in finally, even when restoring it fails.
                plain = BackupCrypto.decryptFile(encPath, password);
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("فشل فك تشفير النسخة: " + e.getMessage(), e);
            }
            restoreDefault(plain);
        } finally {
            if (plain != null) {
                Files.deleteIfExists(plain);
            }
        }
    }

    private static void restoreDefault(Path zipFilePath) throws IOException, SQLException {
        // The live restore: AppPaths targets, with settings restoration enabled.
        extractAndRestore(zipFilePath, databasePath, attachmentsPath, AppPaths.dataDir, true);
    }

    /**
     * تستعيد من ملف zip إلى مسارات معطاة بنفس منطق الدمج والسلامة، دون استعادة الإعدادات.
     *
     * @param zipFilePath         ملف النسخة الاحتياطية.
     * @param targetDatabasePath  ملف قاعدة البيانات الهدف (يُستخدم اسمه لمطابقة المدخل داخل zip).
     * @param targetAttachmentsDir مجلد المرفقات الهدف.
     * @param targetDataDir         مجلد البيانات العام الذي تُدمج إليه مجلدات {@code data/}.
     */
    static void restoreToDirectories(Path zipFilePath,
                                      Path targetDatabasePath,
                                      Path targetAttachmentsDir,
                                      Path targetDataDir) throws IOException, SQLException {
        // The target database path only chooses which archived database file is read.
        // mergeDatabase always writes the rows through DatabaseManager.getConnection.
        extractAndRestore(zipFilePath, targetDatabasePath, targetAttachmentsDir, targetDataDir, false);
    }

    /**
     * النواة المشتركة للاستعادة: يفك ملف zip إلى مجلد مؤقت، يتحقق من البيان، يدمج قاعدة البيانات
     * والمرفقات ومجلدات البيانات، ثم يحذف المجلد المؤقت.
     *
     * @param restoreSettings {@code true} لاستعادة إعدادات المكتب والتخصيصات من {@code settings/}.
     */
    static void extractAndRestore(Path zipFilePath,
                                   Path targetDatabasePath,
                                   Path targetAttachmentsDir,
                                   Path targetDataDir,
                                   boolean restoreSettings) throws IOException, SQLException {
        // Create a temporary directory to extract the zip file contents.
        Path tempDir = Files.createTempDirectory("legal_restore_");
        logger.info("[Restore] Created temporary directory: " + tempDir);

        // تحديد اسم ملف قاعدة البيانات الهدف لمطابقة المدخل داخل zip.
        String dbFileName = (targetDatabasePath != null && targetDatabasePath.getFileName() != null)
                ? targetDatabasePath.getFileName().toString()
                : databasePath.getFileName().toString();

        // Resolved before extraction. These folders exist only if the archive held entries with
        // the matching prefix, which the later steps test for. dbFileName falls back to the live
        // database's name when the target has no file name.
        Path extractedDbDir = tempDir.resolve(DATABASE_PREFIX);
        Path extractedAttachments = tempDir.resolve(ATTACHMENTS_PREFIX);
        Path extractedDataDir = tempDir.resolve(DATA_PREFIX);

        try {
            // 1. Unzip the backup file to the temporary directory.
            // أي مدخل يخرج عن المجلد المؤقت يُجهض الاستعادة كاملة.
            logger.info("[Restore] Extracting backup file: " + zipFilePath);
            // Files are written as they are streamed. A repeated entry name overwrites the earlier
            // file, because newOutputStream truncates by default.
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFilePath)))) {
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    // normalize collapses .. segments before the startsWith test. An entry named
                    // ../x.db resolves outside tempDir and aborts the restore before anything is
                    // merged.
                    Path newPath = tempDir.resolve(entry.getName().replace('/', File.separatorChar)).normalize();
                    // منع "Zip Slip" (مدخلات تخرج عن المجلد المؤقت).
                    if (!newPath.startsWith(tempDir)) {
                        throw new IOException("مدخل خطر في ملف النسخة (محاولة خروج عن المسار): " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(newPath);
                    } else {
                        // Parent folders are created for every file because an archive need not
                        // contain explicit directory entries.
                        Files.createDirectories(newPath.getParent());
                        try (OutputStream fileOutputStream = new BufferedOutputStream(Files.newOutputStream(newPath))) {
                            byte[] buffer = new byte[4096];
                            int len;
                            // 4 KiB copy buffer. read returns -1 at the end of the current entry,
                            // not the end of the whole zip.
                            while ((len = zipInputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                        }
                    }
                    zipInputStream.closeEntry();
                }
            }
            logger.info("[Restore] Extraction complete.");

            // 1b. تحقّق من بيان السلامة (SHA-256) قبل أي دمج.
            verifyManifest(tempDir);

            // 2. Restore/Merge Database
            Path restoredDbPath = findDatabaseFile(extractedDbDir, dbFileName);
            // The database merge comes first; if it throws, no attachments, data folders or
            // settings are restored. Files are copied outside any transaction, so a later failure
            // leaves files already copied in place.
            if (restoredDbPath != null) {
                logger.info("[Restore] Merging database from: " + restoredDbPath);
                mergeDatabase(restoredDbPath);
            } else {
                logger.info("[Restore] No database file found in backup. Skipping database merge.");
            }

            // 3. Restore/Merge Attachments
            if (Files.exists(extractedAttachments) && Files.isDirectory(extractedAttachments)) {
                logger.info("[Restore] Merging attachments from: " + extractedAttachments);
                mergeAttachments(extractedAttachments, targetAttachmentsDir);
            } else {
                logger.info("[Restore] No attachments directory found in backup. Skipping attachments merge.");
            }

            // 4. Restore/Merge data folders
            if (Files.exists(extractedDataDir) && Files.isDirectory(extractedDataDir)) {
                mergeDataFolders(extractedDataDir, targetDataDir);
            } else {
                logger.info("[Restore] No data directory found in backup. Skipping data merge.");
            }

            // 5. استعادة إعدادات المكتب والتخصيصات القضائية (إن وُجدت).
            if (restoreSettings) {
                restoreSettings(tempDir);
            }

            logger.info("[Restore] Restore process completed successfully.");
            // سجّل الاستعادة في سجل التدقيق.
            AuditLogService.getInstance().log(
                    "BACKUP_RESTORED", "BACKUP", null,
                    "استعادة نسخة: " + zipFilePath.getFileName(), null, null, null, null);

        } catch (IOException | SQLException e) {
            // RuntimeException is not caught here, but it still passes through finally, so the
            // temporary directory is removed on every exit.
            logger.error("[Restore] Restore failed: {}", e.getMessage(), e);
            throw e; // Re-throw the exception after logging.
        } finally {
            // 6. Clean up the temporary directory.
            logger.info("[Restore] Cleaning up temporary directory: " + tempDir);
            try {
                // A deletion failure is only logged, so it cannot hide the outcome of the restore
                // itself.
                FileTreeDeleter.deleteRecursively(tempDir);
            } catch (IOException e) {
                logger.error("[Restore] Warning: Failed to delete temporary directory " + tempDir + ": " + e.getMessage());
                // A cleanup failure of the temp folder does not fail the restore.
            }
        }
    }

    /**
     * يبحث عن ملف قاعدة البيانات المستخرج، مفضلاً المطابقة بالاسم المتوقع، ثم أي ملف وحيد
     * داخل مجلد database، ثم أول ملف بامتداد SQLite معروف.
     *
     * @param dbRootDir مجلد قاعدة البيانات المستخرج داخل المجلد المؤقت.
     * @param expectedFileName الاسم المتوقع لملف القاعدة الهدف.
     * @return مسار ملف قاعدة البيانات المستخرج، أو {@code null} إن لم يُوجَد.
     */
    private static Path findDatabaseFile(Path dbRootDir, String expectedFileName) throws IOException {
        // Example for target legal_management.db: database/legal_management.db wins if present. If
        // database/ holds only old.db, that file is used. If it holds old.db and notes.txt, the
        // first listed file ending in .db, .sqlite or .sqlite3 is chosen, and Files.list gives no
        // fixed order.
        Path preferred = dbRootDir.resolve(expectedFileName);
        if (Files.isRegularFile(preferred)) {
            return preferred;
        }
        if (Files.isDirectory(dbRootDir)) {
            try (Stream<Path> stream = Files.list(dbRootDir)) {
                List<Path> files = stream.filter(Files::isRegularFile).toList();
                if (files.size() == 1) {
                    return files.get(0);
                }
                // ابحث عن ملف قاعدة بيانات بامتداد SQLite شائع.
                for (Path file : files) {
                    String fn = file.getFileName().toString().toLowerCase();
                    if (fn.endsWith(".db") || fn.endsWith(".sqlite") || fn.endsWith(".sqlite3")) {
                        return file;
                    }
                }
            }
        }
        // null also covers archives without a database folder, in which case extractAndRestore
        // skips the database merge.
        return null;
    }

    /**
     * يدمج مجلدات البيانات المستخرجة إلى مجلد البيانات العام، مقتصراً على الأسماء المعتمدة
     * عبر {@link #dataFileNames()} (يتجاهل أي مدخل آخر)، باستخدام {@link #mergeAttachments}
     * التي لا تستبدل الملفات الموجودة.
     *
     * @param extractedDataRoot جذر مجلدات البيانات المُستخرَجة داخل الأرشيف.
     * @param targetDataRoot    مجلد البيانات العام الذي تُدمج فيه.
     */
    private static void mergeDataFolders(Path extractedDataRoot, Path targetDataRoot) throws IOException {
        // Only names from dataFileNames are merged. An entry such as data/other/ is logged and
        // ignored, and plain files at the data/ level are skipped as well.
        Set<String> allowed = dataFileNames();
        try (Stream<Path> stream = Files.list(extractedDataRoot)) {
            for (Path child : (Iterable<Path>) stream::iterator) {
                String name = child.getFileName() == null ? "" : child.getFileName().toString();
                if (!allowed.contains(name)) {
                    logger.warn("[Restore] تجاهل مجلد غير معتمد في النسخة: data/{} — لن يُكتب في DATA_DIR", name);
                    continue;
                }
                if (!Files.isDirectory(child)) {
                    logger.warn("[Restore] تجاهل مدخل غير مجلد في النسخة: data/{}", name);
                    continue;
                }
                Path targetSubDir = targetDataRoot.resolve(name);
                logger.info("[Restore] Merging data folder from: " + child);
                // Each allowed folder is merged with the same non-overwriting rules as
                // attachments.
                mergeAttachments(child, targetSubDir);
            }
        }
    }

    // الجداول المدموجة بالترتيب، مع أعمدة المفتاح لكل جدول (مفصولة بفواصل للمفاتيح المركّبة).
    private static final String[][] MERGE_TABLE_KEYS = {
            {"clients", "id"}, {"lawsuits", "id"}, {"litigants", "id"},
            {"judicial_sessions", "id"}, {"calendar_events", "id"},
            {"event_notifications", "id"},
            {"power_of_attorney", "id"}, {"opposing_counsel", "id"},
            {"lawsuit_client_roles", "id"}, {"lawsuit_litigant_roles", "id"},
            {"administrative_tasks", "id"},
            {"task_attachments", "id"}, {"task_categories", "id"},
            {"execution_procedures", "id"},
            {"prosecution_investigations", "id"}, {"police_reports", "id"},
            {"experts", "id"},
            {"fee_items", "item_id"}, {"lawsuit_fee_items", "item_id"},
            {"payments", "payment_id"}, {"lawsuit_payments", "payment_id"},
            {"companies", "id"}, {"partners", "id"},
            {"company_fee_items", "item_id"}, {"company_payments", "payment_id"},
            {"company_expenses", "expense_id"}, {"lawsuit_expenses", "expense_id"},
            {"litigation_stages", "id"}, {"judgments", "id"},
            {"attachments", "id"}, {"execution_payments", "id"},
            {"lawsuit_status_history", "id"},
            {"legal_documents", "id"},
            {"fee_agreements", "agreement_id"}, {"fee_agreement_fixed", "agreement_id"},
            {"fee_agreement_success", "agreement_id"}, {"fee_agreement_contingent", "agreement_id"},
            {"fee_agreement_hourly", "agreement_id"}, {"fee_agreement_retainer", "agreement_id"},
            {"time_entries", "entry_id"},
            {"expense_trust_funds", "fund_id"}, {"expense_trust_transactions", "transaction_id"},
            {"awarded_fees", "awarded_fee_id"}, {"collection_receipts", "receipt_id"},
            {"lawsuit_financial_states", "state_id"}, {"fee_compliance_rules", "rule_id"},
            {"task_templates", "id"}, {"invoices", "invoice_id"},
            {"conflict_checks", "id"}, {"limitation_rules", "id"},
            {"permissions", "code"}, {"role_permissions", "role,permission"},
            {"execution_objections", "id"}, {"seizures", "id"}, {"auctions", "id"},
            {"repayment_plans", "id"}, {"repayment_installments", "id"},
            {"related_lawsuits", "lawsuit_id_1,lawsuit_id_2"},
            {"document_templates", "id"}
    };

    /**
     * Merges every row of the archived database into the live one in a single transaction. Lawyers
     * come first, insert-only by id, then each table in MERGE_TABLE_KEYS by its key, then invoice
     * counters and AUTOINCREMENT sequences, then stored paths are rewritten to AppPaths.dataDir.
     * Foreign-key problems are only reported before the single commit, and any SQLException rolls
     * everything back.
     */
    private static void mergeDatabase(Path zipDatabasePath) throws SQLException {
        String sourceDbUrl = "jdbc:sqlite:" + zipDatabasePath.toString();
        Connection targetConnection = null;
        Connection sourceConnection = null;
        boolean foreignKeysDisabled = false;

        try {
            targetConnection = DatabaseManager.getConnection();

            // Foreign-key enforcement is suspended for the duration of the merge and restored
            // afterwards, since rows from the backup may reference rows missing locally.
            try (Statement st = targetConnection.createStatement()) {
                st.execute("PRAGMA foreign_keys = OFF");
                foreignKeysDisabled = true;
            }

            // Start transaction for the entire merge process.
            targetConnection.setAutoCommit(false);

            sourceConnection = DriverManager.getConnection(sourceDbUrl);

            // lawyers is merged apart from the table list, insert-only: a lawyer id already
            // present locally keeps its local row untouched.
            if (tableExists(sourceConnection, "lawyers") && tableExists(targetConnection, "lawyers")) {
                mergeTableById(targetConnection, sourceConnection, "lawyers", "id");
            }

            for (String[] tableInfo : MERGE_TABLE_KEYS) {
                String tableName = tableInfo[0];
                if (!tableExists(sourceConnection, tableName) || !tableExists(targetConnection, tableName)) {
                    // الجدول الناقص في أحد الطرفين لا يُفشل الدمج — يُسجَّل ويُتجاوز.
                    logger.info("[RestoreDB] تخطي '{}' (غير موجود في أحد الطرفين — توافق نسخ قديمة).", tableName);
                    continue;
                }
                // The key string is split on commas, so role_permissions merges on the pair role
                // and permission, and related_lawsuits on both lawsuit ids.
                String[] keyColumns = tableInfo[1].split(",");
                logger.info("[RestoreDB] Merging '{}' table...", tableName);
                mergeTableByKeyColumns(targetConnection, sourceConnection, tableName, keyColumns);
            }

            mergeInvoiceCounters(targetConnection, sourceConnection);
            // Runs after all inserts, so each sequence reflects the largest merged key.
            resetSequences(targetConnection);

            // إعادة كتابة المسارات المخزّنة في الجداول المدموجة إلى مجلد البيانات الحالي،
            // ضمن المعاملة نفسها.
            List<String> mergedTables = new ArrayList<>();
            // Path rewriting covers every listed table plus lawyers, on the same connection. It
            // therefore commits or rolls back together with the merged rows.
            for (String[] tableInfo : MERGE_TABLE_KEYS) {
                mergedTables.add(tableInfo[0]);
            }
            mergedTables.add("lawyers");
            int repaired = com.example.demo.utilities.DbPathRestorer
                    .restoreDatabase(targetConnection, AppPaths.dataDir, mergedTables);
            logger.info("[RestoreDB] أُعيدت كتابة {} مساراً إلى {}", repaired, AppPaths.dataDir);

            // Violations are logged, not repaired, and never prevent the commit.
            checkForeignKeys(targetConnection);
            targetConnection.commit();
            logger.info("[RestoreDB] Database merge committed successfully.");

        } catch (SQLException e) {
            logger.error("[RestoreDB] Database merge failed: {}", e.getMessage(), e);
            if (targetConnection != null) {
                try {
                    logger.error("[RestoreDB] Rolling back changes...");
                    targetConnection.rollback();
                } catch (SQLException rollbackEx) {
                    logger.error("[RestoreDB] Error during rollback: {}", rollbackEx.getMessage());
                }
            }
            throw e; // Re-throw after rollback
        } finally {
            // إعادة الاتصال إلى AutoCommit وتفعيل المفاتيح الأجنبية قبل تحريره.
            if (targetConnection != null) {
                try {
                    targetConnection.setAutoCommit(true);
                    if (foreignKeysDisabled) {
                        try (Statement st = targetConnection.createStatement()) {
                            st.execute("PRAGMA foreign_keys = ON");
                        }
                    }
                } catch (SQLException e) {
                    logger.error("[RestoreDB] تعذر إعادة foreign_keys=ON على الاتصال: {}", e.getMessage());
                }
            }
            DatabaseManager.closeConnection(targetConnection);

            if (sourceConnection != null) {
                try {
                    sourceConnection.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
        }
        // إعادة حساب العدادات بعد الدمج.
        try {
            // Reached only after a successful commit, because any SQLException above leaves the
            // method first. A failure here is logged and does not undo the merge.
            CounterStore.refreshCounters();
        } catch (Exception e) {
            logger.warn("[RestoreDB] تعذر إعادة حساب العدادات بعد الاستعادة: {}", e.getMessage());
        }
    }

    /**
     * يُبلغ عن انتهاكات المفاتيح الأجنبية بعد الدمج دون إصلاحها (تقرير في السجل فقط).
     */
    private static void checkForeignKeys(Connection conn) {
        // foreign_key_check returns one row per offending row, with the child table's name first.
        // Rows are counted per table, for example {judgments=3, payments=1}.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA foreign_key_check")) {
            Map<String, Integer> violations = new LinkedHashMap<>();
            while (rs.next()) {
                violations.merge(rs.getString(1), 1, Integer::sum);
            }
            if (!violations.isEmpty()) {
                logger.warn("[RestoreDB] صفوف تشير لسجلات غير موجودة بعد الدمج (محفوظة كما هي): {}", violations);
            }
        } catch (SQLException e) {
            logger.debug("[RestoreDB] تعذر foreign_key_check: {}", e.getMessage());
        }
    }

    private static boolean tableExists(Connection conn, String tableName) throws SQLException {
        // Matches sqlite_master by exact name through a bound parameter. Views and indexes with
        // that name do not count.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static List<String> getColumnNames(Connection conn, String tableName) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT * FROM \"" + tableName + "\" LIMIT 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.add(md.getColumnName(i));
            }
        }
        return cols;
    }

    /**
     * دمج بأعمدة المفتاح: يُحدَّث السجل الموجود بنفس المفتاح، وإلا يُدرج
     * ({@code ON CONFLICT DO NOTHING}). التحديث الذي يتعارض مع قيد UNIQUE يُتخطى صفاً بصف
     * مع تحذير، وأي خطأ آخر يُفشل الدمج.
     */
    private static void mergeTableByKeyColumns(Connection targetConn, Connection sourceConn,
                                                String tableName, String[] keyColumns) throws SQLException {
        // Only columns present on both sides are copied. Local-only columns keep their defaults on
        // insert and backup-only columns are dropped. If no column is shared, the table is left
        // untouched.
        List<String> mainCols = getColumnNames(targetConn, tableName);
        List<String> srcCols = getColumnNames(sourceConn, tableName);

        List<String> commonCols = new ArrayList<>();
        for (String t : mainCols) {
            if (srcCols.contains(t)) {
                commonCols.add(t);
            }
        }
        if (commonCols.isEmpty()) {
            return;
        }
        // Example: shared columns id, name and phone with key id give SET "name" = ?, "phone" = ?
        // WHERE "id" = ?, bound as name, phone, then id. When every shared column is a key column,
        // updateSql stays null and rows are only inserted.
        List<String> nonKeyCols = new ArrayList<>(commonCols);
        nonKeyCols.removeAll(Arrays.asList(keyColumns));

        String quotedCols = quoteColumnList(commonCols);
        String placeholders = String.join(",", Collections.nCopies(commonCols.size(), "?"));
        String keyWhere = buildKeyCondition(keyColumns);
        String updateSql = nonKeyCols.isEmpty() ? null
                : "UPDATE \"" + tableName + "\" SET " + buildSetClause(nonKeyCols) + " WHERE " + keyWhere;
        // ON CONFLICT DO NOTHING makes a row that clashes with any unique constraint report zero
        // changes instead of throwing. Such a row is counted as rejected.
        String insertSql = "INSERT INTO \"" + tableName + "\" (" + quotedCols + ") VALUES ("
                + placeholders + ") ON CONFLICT DO NOTHING";

        int updated = 0;
        int inserted = 0;
        int rejected = 0;
        // update may be null; try-with-resources simply skips closing a null resource.
        try (PreparedStatement update = updateSql == null ? null : targetConn.prepareStatement(updateSql);
             PreparedStatement insert = targetConn.prepareStatement(insertSql);
             Statement srcStmt = sourceConn.createStatement();
             ResultSet srcRs = srcStmt.executeQuery(
                     "SELECT " + quotedCols + " FROM \"" + tableName + "\"")) {
            while (srcRs.next()) {
                boolean done = false;
                if (update != null) {
                    int idx = 1;
                    for (String col : nonKeyCols) {
                        update.setObject(idx++, srcRs.getObject(col));
                    }
                    for (String keyCol : keyColumns) {
                        update.setObject(idx++, srcRs.getObject(keyCol));
                    }
                    try {
                        // An update that changes no row means the key is missing locally, so
                        // control falls through to the insert. A UNIQUE clash during the update
                        // skips the row entirely, without trying an insert.
                        done = update.executeUpdate() > 0;
                    } catch (SQLException e) {
                        if (!isUniqueViolation(e)) {
                            throw e;
                        }
                        rejected++;
                        logger.warn("[RestoreDB] '{}': تخطي تحديث صف يتعارض مع قيد UNIQUE: {}",
                                tableName, e.getMessage());
                        continue;
                    }
                }
                if (!done) {
                    for (int i = 0; i < commonCols.size(); i++) {
                        insert.setObject(i + 1, srcRs.getObject(commonCols.get(i)));
                    }
                    if (insert.executeUpdate() > 0) {
                        inserted++;
                    } else {
                        rejected++;
                    }
                } else {
                    updated++;
                }
            }
        }
        if (rejected > 0) {
            logger.warn("[RestoreDB] '{}': حدّث {} وأدرج {} وتخطى {} (موجود مسبقاً أو تعارض UNIQUE)",
                    tableName, updated, inserted, rejected);
        } else {
            logger.info("[RestoreDB] '{}': حدّث {} وأدرج {}", tableName, updated, inserted);
        }
    }

    /** هل الاستثناء انتهاك قيد UNIQUE أو PRIMARY KEY؟ */
    private static boolean isUniqueViolation(SQLException e) {
        // Matched by the SQLite driver's message text. A null message never matches, so that
        // exception is rethrown and fails the merge.
        String msg = e.getMessage() == null ? "" : e.getMessage();
        return msg.contains("UNIQUE constraint failed")
                || msg.contains("SQLITE_CONSTRAINT_UNIQUE")
                || msg.contains("SQLITE_CONSTRAINT_PRIMARYKEY");
    }

    /**
     * Each source id is looked up first; ids already present are counted as skipped and never
     * updated. The plain INSERT has no conflict clause, so any other unique clash throws and rolls
     * back the whole merge. Both statements are prepared anew for each row.
     */
    private static void mergeTableById(Connection targetConn, Connection sourceConn,
                                       String tableName, String idColumn) throws SQLException {
        List<String> mainCols = getColumnNames(targetConn, tableName);
        List<String> srcCols = getColumnNames(sourceConn, tableName);
        List<String> commonCols = new ArrayList<>();
        for (String t : mainCols) {
            if (srcCols.contains(t)) {
                commonCols.add(t);
            }
        }
        String quotedCols = quoteColumnList(commonCols);
        String placeholders = String.join(",", Collections.nCopies(commonCols.size(), "?"));

        int inserted = 0;
        int skipped = 0;
        try (Statement srcStmt = sourceConn.createStatement();
             ResultSet srcRs = srcStmt.executeQuery(
                     "SELECT " + quotedCols + " FROM \"" + tableName + "\"")) {
            while (srcRs.next()) {
                Object idValue = srcRs.getObject(idColumn);
                boolean exists;
                try (PreparedStatement check = targetConn.prepareStatement(
                        "SELECT 1 FROM \"" + tableName + "\" WHERE \"" + idColumn + "\" = ?")) {
                    check.setObject(1, idValue);
                    try (ResultSet chk = check.executeQuery()) {
                        exists = chk.next();
                    }
                }
                if (exists) {
                    skipped++;
                    continue;
                }
                try (PreparedStatement insert = targetConn.prepareStatement(
                        "INSERT INTO \"" + tableName + "\" (" + quotedCols + ") VALUES (" + placeholders + ")")) {
                    for (int i = 0; i < commonCols.size(); i++) {
                        insert.setObject(i + 1, srcRs.getObject(commonCols.get(i)));
                    }
                    insert.executeUpdate();
                    inserted++;
                }
            }
        }
        logger.info("[RestoreDB] '{}' (هوية): أدرج {} وتخطى {}", tableName, inserted, skipped);
    }

    private static void mergeInvoiceCounters(Connection targetConn, Connection sourceConn) throws SQLException {
        if (!tableExists(sourceConn, "invoice_counters") || !tableExists(targetConn, "invoice_counters")) {
            return;
        }
        // Example for one doc_type and fiscal year: a local next_no of 15 stays 15 against a
        // backup value of 12, but becomes 20 against a backup value of 20, so a counter never
        // moves back. Pairs missing locally are inserted as they are.
        try (Statement s = sourceConn.createStatement();
             ResultSet rs = s.executeQuery("SELECT doc_type, fiscal_year, next_no FROM invoice_counters")) {
            while (rs.next()) {
                String docType = rs.getString(1);
                int fy = rs.getInt(2);
                int nextNo = rs.getInt(3);
                try (PreparedStatement p = targetConn.prepareStatement(
                        "INSERT INTO invoice_counters(doc_type, fiscal_year, next_no) VALUES (?, ?, ?) "
                        + "ON CONFLICT(doc_type, fiscal_year) DO UPDATE SET next_no = max(invoice_counters.next_no, excluded.next_no)")) {
                    p.setString(1, docType);
                    p.setInt(2, fy);
                    p.setInt(3, nextNo);
                    p.executeUpdate();
                }
            }
        }
    }

    /**
     * يرفع {@code sqlite_sequence} لكل جدول ذي مفتاح رئيسي INTEGER وحيد إلى ما لا يقل عن
     * أكبر قيمة فعلية للمفتاح بعد الدمج. الجداول التي يتعذر فحصها أو تحديثها تُتخطى.
     */
    private static void resetSequences(Connection conn) throws SQLException {
        // sqlite_sequence exists only once a table uses AUTOINCREMENT. Without it there is nothing
        // to raise.
        if (!tableExists(conn, "sqlite_sequence")) {
            return;
        }
        List<String> tables = new ArrayList<>();
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery(
                     "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        for (String table : tables) {
            List<String> pkCols = new ArrayList<>();
            try (Statement ps = conn.createStatement();
                 ResultSet rsInfo = ps.executeQuery(
                         "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")")) {
                while (rsInfo.next()) {
                    // A table is considered only if exactly one column reports pk = 1 with
                    // declared type INTEGER. A table whose info cannot be read is skipped.
                    if (rsInfo.getInt("pk") == 1 && "INTEGER".equalsIgnoreCase(rsInfo.getString("type"))) {
                        pkCols.add(rsInfo.getString("name"));
                    }
                }
            } catch (SQLException e) {
                continue;
            }
            if (pkCols.size() != 1) {
                continue;
            }
            String pk = pkCols.get(0).replace("\"", "\"\"");
            String tn = table.replace("\"", "\"\"");
            // Example: seq 200 with a largest id of 250 becomes 250, while seq 300 stays 300, so a
            // sequence never goes down. A table without a sqlite_sequence row matches no row and
            // is left unchanged.
            try (PreparedStatement p = conn.prepareStatement(
                    "UPDATE sqlite_sequence SET seq = MAX(seq, (SELECT COALESCE(MAX(\"" + pk + "\"), 0) FROM \""
                    + tn + "\")) WHERE name = ?")) {
                p.setString(1, table);
                p.executeUpdate();
            } catch (SQLException e) {
                logger.debug("[RestoreDB] تخطي تسلسل {}: {}", table, e.getMessage());
            }
        }
    }

    /**
     * Wraps each name in quotes and doubles any embedded quote. Example: [id, name] gives "id",
     * "name".
     */
    private static String quoteColumnList(List<String> cols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('"').append(cols.get(i).replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }

    /**
     * Joins key columns with AND, one placeholder each. For role,permission this yields "role" = ?
     * AND "permission" = ?, bound in that order after the SET values.
     */
    private static String buildKeyCondition(String[] keyColumns) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyColumns.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append('"').append(keyColumns[i]).append("\" = ?");
        }
        return sb.toString();
    }

    /**
     * Placeholder order follows nonKeyCols. mergeTableByKeyColumns binds those values in the same
     * order, before the key values.
     */
    private static String buildSetClause(List<String> nonKeyCols) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nonKeyCols.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('"').append(nonKeyCols.get(i)).append("\" = ?");
        }
        return sb.toString();
    }

    /**
     * Helper to recursively merge files and directories from sourceDir to targetDir.
     *
     * <p>لا تُستبدل ملفات الهدف الموجودة: إن كان الملف الموجود مطابقاً بالحجم والبصمة يُتخطى،
     * وإلا يُنسخ الملف المستعاد باسم جديد ({@code _restore_N}). فشل نسخ ملف واحد أو الوصول
     * إليه يُسجَّل ويُتخطى.</p>
     */
    static void mergeAttachments(Path sourceRoot, Path targetRoot) throws IOException {
        // The target root is created even when the source is empty. A single failed copy is logged
        // and skipped, but failing to find a free name throws out of the walk and ends the merge.
        Files.createDirectories(targetRoot);
        Files.walkFileTree(sourceRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                // Relativizing the root against itself gives an empty path, so the first visit
                // maps onto targetRoot. Converting to a string before resolving lets a path from
                // one file system be resolved against a target on another.
                Path relativePath = sourceRoot.relativize(dir);
                Path destDir = targetRoot.resolve(relativePath.toString());
                Files.createDirectories(destDir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                Path relativePath = sourceRoot.relativize(file);
                Path destFile = targetRoot.resolve(relativePath.toString());

                Path dest = destFile;
                if (Files.exists(dest)) {
                    boolean identical = false;
                    try {
                        // Sizes are compared first, and && skips hashing when they differ. If the
                        // comparison fails, the file is treated as conflicting, so the restored
                        // copy is kept under a new name rather than dropped.
                        if (Files.size(file) == Files.size(dest)
                                && BackupCrypto.fileSha256Hex(file).equals(BackupCrypto.fileSha256Hex(dest))) {
                            identical = true;
                        }
                    } catch (IOException e) {
                        logger.warn("[RestoreAtt] تعذر مقارنة {} — يُعامل كمتعارض", relativePath);
                    }
                    // ملف مطابق موجود أصلاً: لا حاجة للنسخ.
                    if (identical) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Renaming example: report.pdf exists and differs, so report_restore_1.pdf is
                    // tried, then _2, and so on. The split happens at the last dot only when that
                    // dot is neither first nor last, so .env becomes .env_restore_1 and
                    // archive.tar.gz becomes archive.tar_restore_1.gz. Because the limit is
                    // checked right after a name is built, names up to _restore_99 can be used.
                    int n = 1;
                    while (Files.exists(dest)) {
                        String name = destFile.getFileName().toString();
                        String baseName = name;
                        String extension = "";
                        int dot = name.lastIndexOf('.');
                        if (dot > 0 && dot < name.length() - 1) {
                            baseName = name.substring(0, dot);
                            extension = name.substring(dot);
                        }
                        dest = destFile.resolveSibling(baseName + "_restore_" + n + extension);
                        n++;
                        if (n > 100) {
                            throw new IOException("Failed to generate unique name for restoring file: " + destFile);
                        }
                    }
                }
                try {
                    // Files.copy without options fails if dest exists by then. That error, like
                    // any copy error, is logged and the walk continues.
                    Files.copy(file, dest);
                    if (!dest.equals(destFile)) {
                        logger.info("[RestoreAtt] Copied and renamed duplicate: " + relativePath + " -> " + dest.getFileName());
                    }
                } catch (IOException e) {
                    logger.error("[RestoreAtt] Failed to copy attachment '" + relativePath + "': " + e.getMessage());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // An entry that cannot be read is logged and the walk continues with the rest of
                // the tree.
                logger.error("[RestoreAtt] Failed to access path during merge: " + file + " - " + exc.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });
        logger.info("[RestoreAtt] Attachment merge process completed.");
    }

    /**
     * يتحقق أن <b>كل</b> ملف ورد في {@code manifest.json} داخل الأرشيف المُستخرَج موجود
     * ومطابق بـSHA‑256. النسخ التي لا تحوي بياناً تُقبل مع تحذير.
     *
     * @throws IOException عند غياب/عدم تطابق أي مدخل — يُرفض الأرشيف.
     */
    private static void verifyManifest(Path extractedDir) throws IOException {
        // Runs on the extracted files on disk, so it detects any change made to the archive after
        // it was created.
        Path manifest = extractedDir.resolve(MANIFEST_NAME);
        if (!Files.isRegularFile(manifest)) {
            // نسخة بلا بيان سلامة — تُقبل للتوافق مع تسجيل تحذير.
            logger.warn("[Restore] لا يوجد بيان سلامة في النسخة (نسخة قديمة) — المتابعة بلا تحقق");
            return;
        }
        String text = Files.readString(manifest, StandardCharsets.UTF_8);
        // The pattern picks up every "key":"<64 lowercase hex>" pair anywhere in the text, which
        // gathers the entries map. The created_at and source_data_dir values do not fit the
        // pattern.
        Matcher pair = Pattern.compile("\"([^\"]+)\":\"([0-9a-f]{64})\"").matcher(text);
        int verified = 0;
        while (pair.find()) {
            String rel = pair.group(1);
            String expected = pair.group(2);
            // Uses the same normalize and startsWith test as extraction. A manifest entry pointing
            // outside the directory is reported as a missing file.
            Path file = extractedDir.resolve(rel.replace('/', File.separatorChar)).normalize();
            if (!file.startsWith(extractedDir) || !Files.isRegularFile(file)) {
                throw new IOException("البيان يشير لملف مفقود في النسخة: " + rel);
            }
            String actual = BackupCrypto.fileSha256Hex(file);
            if (!actual.equalsIgnoreCase(expected)) {
                throw new IOException("بصمة غير متطابقة (عبث أو تلف) في: " + rel);
            }
            verified++;
        }
        logger.info("[Restore] تحقق البيان: {} ملفاً سليماً", verified);
    }

    /**
     * Deletes a single file or a whole tree. A missing path is a no-op.
     */
    public static class FileTreeDeleter {
        public static void deleteRecursively(Path path) throws IOException {
            if (Files.exists(path)) {
                try (var pathStream = Files.walk(path)) {
                    // Sorting in reverse order puts children before their parents, because a path
                    // sorts after its own prefix. Example: tmp, tmp/a and tmp/a/f are deleted as
                    // tmp/a/f, then tmp/a, then tmp.
                    pathStream.sorted(Comparator.reverseOrder())
                            .forEach(p -> {
                                try {
                                    Files.delete(p);
                                } catch (IOException e) {
                                    logger.error("Failed to delete path: " + p + " - " + e.getMessage());
                                    // The lambda cannot throw a checked exception, so the first
                                    // failure is wrapped, which ends the stream, and is unwrapped
                                    // below. Errors raised by Files.walk itself arrive wrapped in
                                    // the same way.
                                    throw new UncheckedIOException(e);
                                }
                            });
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
            }
        }
    }
}
