/*
 * Copies user-chosen files or whole folders into the application's attachments directory under
 * collision-free names, and records attachment rows through AttachmentDao. replaceAttachments is
 * the entry point for entity edits: it deletes the old rows and their stored files, then copies
 * each unsaved new attachment, fills in its stored path, size and owner fields, and inserts it.
 * Lawsuit and stage ids are checked against their tables once per batch and become null when
 * absent. The static helpers copy into prefixed subfolders, and every generated name passes
 * through sanitizeFileName.
 */
package com.example.demo.service;

import com.example.demo.dao.AttachmentDao;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة إدارة المرفقات
 * 
 * ✅ يضمن أن الملفات المحفوظة تُنسخ إلى مجلد المرفقات داخل مجلد التطبيق
 */
public class AttachmentService {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentService.class);
    
    /**
     * Used only by the instance methods; the static helpers work on the file system alone.
     */
    private final AttachmentDao attachmentDao;

    public AttachmentService(AttachmentDao attachmentDao) {
        this.attachmentDao = attachmentDao;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // عمليات عالية المستوى (Lifecycle Management)
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * استبدال جميع المرفقات (حذف القديمة وإضافة الجديدة)
     * @param newList المرفقات الجديدة التي تريد حفظها
     * @param oldList المرفقات القديمة التي تريد حذفها
     * @param entityType نوع الكيان
     * @param entityId معرف الكيان
     * @param lawsuitId معرف القضية (اختياري)
     * @param stageId معرف المرحلة (اختياري)
     * @param entityName اسم الكيان
     */
    public void replaceAttachments(List<Attachment> newList, List<Attachment> oldList, 
                                   String entityType, int entityId, 
                                   Integer lawsuitId, Integer stageId, String entityName) 
            throws SQLException, IOException {
        
        // Both checks run before anything is deleted, so a bad entity key leaves the old
        // attachments untouched; for example, entityId 0 throws IllegalArgumentException at once.
        if (entityType == null || entityType.isBlank()) {
            throw new IllegalArgumentException("entityType is required");
        }
        if (entityId <= 0) {
            throw new IllegalArgumentException("entityId must be positive");
        }

        // 1. حذف المرفقات القديمة
        deleteAttachments(oldList);

        // 2. إضافة المرفقات الجديدة (نسخ الملفات إلى مجلد التطبيق)
        saveAttachments(newList, entityType, entityId, lawsuitId, stageId, entityName);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // حذف المرفقات
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * حذف المرفقات (من قاعدة البيانات + الملفات الفعلية)
     */
    private void deleteAttachments(List<Attachment> attachments) 
            throws SQLException, IOException {
        
        if (attachments == null || attachments.isEmpty()) return;

        // Each entry's row is deleted before its file; if a file deletion throws, the loop stops,
        // earlier entries are already gone and later ones keep both row and file.
        for (Attachment att : attachments) {
            // Entries without a positive id were never stored, so there is no row to delete and
            // they are skipped along with nulls.
            if (att == null || att.getId() <= 0) continue;
            
            // حذف من قاعدة البيانات
            attachmentDao.deleteAttachment(att.getId());
            
            // حذف الملف الفعلي
            deleteAttachmentFile(att);
            
            logger.info("Deleted attachment {} ({})", att.getId(), att.getFileName());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // حفظ المرفقات ونسخها إلى مجلد التطبيق
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * حفظ المرفقات الجديدة
     * 
     * ✅ ينسخ الملفات من المصدر الأصلي إلى مجلد المرفقات
     * ✅ يحفظ المسار الجديد في قاعدة البيانات
     * 
     * @param newList المرفقات الجديدة
     * @param entityType نوع الكيان
     * @param entityId معرف الكيان
     * @param lawsuitId معرف القضية
     * @param stageId معرف المرحلة
     * @param entityName اسم الكيان
     */
    private void saveAttachments(List<Attachment> newList, String entityType, int entityId,
                                 Integer lawsuitId, Integer stageId, String entityName) 
            throws SQLException, IOException {
        
        // A null or empty list returns before the directory is created or any id lookup is made.
        if (newList == null || newList.isEmpty()) return;

        // ✅ تأكيد وجود مجلد المرفقات
        Files.createDirectories(AppPaths.attachmentsDir);

        // Validated once per call rather than per attachment, so each table is queried at most
        // once and every saved attachment gets the same pair.
        Integer safeLawsuitId = validLawsuitId(lawsuitId);
        Integer safeStageId   = validStageId(stageId);
        // There is no rollback across entries: if a later source is missing, attachments earlier
        // in the list are already copied and inserted.
        for (Attachment att : newList) {
            // تجاهل المرفقات المحفوظة مسبقاً وتلك التي بلا ملف مصدر
            if (att == null || att.getId() > 0 || att.getSourceFile() == null) continue;
            
            File source = att.getSourceFile();
            // Directories and missing paths end the whole batch with IOException before anything
            // is copied for this entry.
            if (!source.exists() || !source.isFile()) {
                throw new IOException("Attachment source file does not exist: " + source.getAbsolutePath());
            }

            // ✅ نسخ الملف إلى مجلد التطبيق
            Path storedPath = copyAttachmentFile(source.toPath(), entityType, entityId);

            // ✅ تحديث بيانات المرفق
            att.setFilePath(storedPath.toAbsolutePath().toString());
            // Size is read from the stored copy, so the recorded value matches the file the row
            // points to.
            att.setFileSize(Files.size(storedPath));
            // All fields are set before addAttachment so the inserted row carries the stored path
            // and owner instead of the source location.
            att.setEntityType(entityType);
            att.setEntityId(entityId);
            att.setLawsuitId(safeLawsuitId);
            att.setStageId(safeStageId);
            att.setEntityName(entityName);
            
            // ✅ حفظ في قاعدة البيانات
            int savedId = attachmentDao.addAttachment(att);
            
            logger.info("Saved attachment {} for {}#{} at {}", 
                savedId, entityType, entityId, storedPath);
        }
    }

    /**
     * نسخ ملف المرفق إلى مجلد المرفقات
     * 
     * الاسم: {type}_{id}_{timestamp}_{filename}
     */
    private Path copyAttachmentFile(Path source, String entityType, int entityId) throws IOException {
        // getFileName returns null for a root path such as "/", so "attachment" becomes the base
        // name.
        String originalName = source.getFileName() != null 
            ? source.getFileName().toString() 
            : "attachment";
        
        String safeName = sanitizeFileName(originalName);
        long timestamp = System.currentTimeMillis();
        
        // ✅ توليد اسم وجهة فريد
        String targetPrefix = sanitizeFileName(entityType) + "_" + entityId + "_" + 
                             timestamp + "_";
        
        // Example: entityType "CASE", entityId 7, timestamp 1700 and file "my report.pdf" give
        // "CASE_7_1700_my_report.pdf"; if that exists the loop tries
        // "CASE_7_1700_1_my_report.pdf", then "_2_", and so on.
        Path target = AppPaths.attachmentsDir.resolve(targetPrefix + safeName);
        int i = 1;
        // The exists check and the copy are separate steps; Files.copy is called without
        // REPLACE_EXISTING, so a target created in between makes it throw
        // FileAlreadyExistsException rather than overwrite.
        while (Files.exists(target)) {
            target = AppPaths.attachmentsDir.resolve(targetPrefix + i + "_" + safeName);
            i++;
        }

        // ✅ نسخ الملف
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        return target;
    }

    /**
     * نسخ ملف إلى مجلد attachments في مجلد التطبيق
     * 
     * @param source الملف المصدر
     * @param prefix اسم المجلد الفرعي داخل مجلد المرفقات
     * @return المسار الجديد داخل مجلد التطبيق
     */
    public static Path copyFileToAppFolder(Path source, String prefix) throws IOException {
        // A null source raises IOException instead of NullPointerException, so callers handle it
        // with other I/O errors.
        if (source == null) {
            throw new IOException("مسار الملف المصدر غير صالح");
        }
        // A null or blank prefix stores into the "general" subfolder; any other prefix is used as
        // given.
        String safePrefix = prefix == null || prefix.isBlank()
                ? "general"
                : prefix;
        Path targetDir = AppPaths.attachmentsDir.resolve(safePrefix);
        Files.createDirectories(targetDir);
        String originalName = source.getFileName() != null ? source.getFileName().toString() : "attachment";
        String safeName = sanitizeFileName(originalName);
        long ts = System.currentTimeMillis();
        // Names here are "timestamp_name", for example "1700_scan.png", and "1700_1_scan.png" on a
        // collision; unlike copyAttachmentFile there is no entity part.
        Path target = targetDir.resolve(ts + "_" + safeName);
        int i = 1;
        while (Files.exists(target)) {
            target = targetDir.resolve(ts + "_" + i + "_" + safeName);
            i++;
        }
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        logger.info("تم نسخ الملف إلى مجلد التطبيق: {} -> {}", source, target);
        return target;
    }

    /**
     * نسخ مجلد كامل إلى مجلد attachments في مجلد التطبيق
     * @param source المجلد المصدر
     * @param prefix اسم المجلد الفرعي داخل مجلد المرفقات
     * @return المسار الجديد داخل مجلد التطبيق
     */
    public static Path copyFolderToAppFolder(Path source, String prefix) throws IOException {
        if (source == null) {
            throw new IOException("مسار المجلد المصدر غير صالح");
        }

        String safePrefix = prefix == null || prefix.isBlank() ? "general" : prefix;
        Path targetRoot = AppPaths.attachmentsDir.resolve(safePrefix);
        Files.createDirectories(targetRoot);

        String sourceName = source.getFileName() != null
                ? source.getFileName().toString()
                : "folder";
        String safeName = sanitizeFileName(sourceName);
        long ts = System.currentTimeMillis();
        // Each call copies into a fresh timestamped root, such as
        // attachments/general/1700_Evidence, so repeated copies of one folder never merge.
        Path sourceCopyRoot = targetRoot.resolve(ts + "_" + safeName);
        int i = 1;
        while (Files.exists(sourceCopyRoot)) {
            sourceCopyRoot = targetRoot.resolve(ts + "_" + i + "_" + safeName);
            i++;
        }

        // Created before the walk so it exists even for an empty source and so the cleanup below
        // always has a root to remove.
        Files.createDirectories(sourceCopyRoot);

        // Files.walk lists the source itself first, then descendants depth first, so each
        // directory comes before its children; toList collects every entry before copying starts.
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : walk.toList()) {
                // Symbolic links are skipped whether they point to files or folders, so nothing is
                // created for them in the copy.
                if (Files.isSymbolicLink(path)) continue;

                Path relative = source.relativize(path);
                // Relativizing the source against itself yields an empty path; skipping it keeps
                // the root from being processed as an entry.
                if (relative.toString().isEmpty()) continue;

                // Resolving the string form converts the relative path into the target's file
                // system, where resolve(Path) would reject a path from a different provider.
                Path target = sourceCopyRoot.resolve(relative.toString());
                try {
                    // Entries that are neither directories nor regular files fall through both
                    // branches and are not copied.
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else if (Files.isRegularFile(path)) {
                        // The parent normally exists already because its directory entry was
                        // visited first; createDirectories does nothing when it is present.
                        Path parent = target.getParent();
                        if (parent != null) {
                            Files.createDirectories(parent);
                        }
                        Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (IOException e) {
                    // On the first failing entry the partial copy tree is removed before
                    // rethrowing, and the wrapped message names the source path that failed.
                    deleteRecursively(sourceCopyRoot);
                    throw new IOException("تعذر نسخ الملف: " + path + ": " + e.getMessage(), e);
                }
            }
        }

        logger.info("تم نسخ المجلد إلى مجلد التطبيق: {} -> {}", source, sourceCopyRoot);
        return sourceCopyRoot;
    }

    private static void deleteRecursively(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse natural order places a path like a/b/c before a/b, so files and subfolders
            // are deleted before the folders that contain them.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            // Failures on single entries are ignored so the rest of the cleanup
                            // still runs; whatever fails to delete stays on disk.
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                            // best effort cleanup
                        }
                    });
        } catch (IOException e) {
            // Only a failure to walk the tree is logged; the caller still throws its original copy
            // error afterwards.
            logger.warn("تعذر حذف النسخة الناقصة من المجلد {}: {}", root, e.getMessage());
        }
    }

    /**
     * التحقق مما إذا كان المسار ضمن مجلد التخزين الآمن.
     */
    public static boolean isInsideAppStorage(Path path) {
        // A null path is never inside storage.
        if (path == null) return false;
        try {
            // normalize drops "." and ".." segments lexically, so "data/../other" is not treated
            // as under dataDir; symbolic links are not resolved. startsWith compares whole name
            // elements, so "/app/data2" does not match "/app/data", and the root checked is
            // dataDir, not attachmentsDir.
            Path normalized = path.toAbsolutePath().normalize();
            return normalized.startsWith(AppPaths.dataDir.toAbsolutePath().normalize());
        } catch (Exception e) {
            // Any failure while converting the path counts as outside.
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // حذف الملف الفعلي
    // ═══════════════════════════════════════════════════════════════════════

    private void deleteAttachmentFile(Attachment att) throws IOException {
        String filePath = att.getFilePath();
        // An attachment with no stored path only loses its database row.
        if (filePath == null || filePath.isBlank()) return;
        
        Path path = Path.of(filePath);
        // A file that is already missing does not stop the deletion, but Files.delete still throws
        // for errors such as a non-empty directory or denied access.
        if (Files.exists(path)) {
            Files.delete(path);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Utilities
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * التحقق من صحة lawsuit_id قبل الربط في قاعدة البيانات.
     * يُمنع تمرير ID غير موجود إلى INSERT المشروط بـ FOREIGN KEY.
     *
     * @return نفس القيمة إذا كانت موجودة في جدول lawsuits، أو null إذا لم توجد أو منعدمة.
     */
    private Integer validLawsuitId(Integer lawsuitId) {
        // Null, zero and negative ids return null without querying or logging.
        if (lawsuitId == null || lawsuitId <= 0) return null;
        // The lookup uses its own connection, separate from whatever AttachmentDao uses.
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM lawsuits WHERE id = ?")) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                // Any matching row returns the id unchanged.
                if (rs.next()) return lawsuitId;
            }
        } catch (SQLException e) {
            // A failed query is logged and not thrown; control falls through to the second
            // warning, so the call logs twice and returns null.
            logger.warn("تعذّر التحقق من lawsuit_id={}، سيُحفظ كـ null: {}", lawsuitId, e.getMessage());
        }
        logger.warn("تم تجاهل lawsuit_id غير موجود ({}) عند حفظ مرفق — سيُحفظ كـ null لتفادي FOREIGN KEY failure", lawsuitId);
        return null;
    }

    /**
     * التحقق من صحة stage_id قبل الربط في قاعدة البيانات.
     * يمنع فشل FOREIGN KEY عند تمرير stage_id غير موجود.
     *
     * @return نفس القيمة إذا كانت موجودة في جدول litigation_stages، أو null إذا لم توجد أو منعدمة.
     */
    private Integer validStageId(Integer stageId) {
        // Same rules as validLawsuitId, checked against litigation_stages.
        if (stageId == null || stageId <= 0) return null;
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM litigation_stages WHERE id = ?")) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return stageId;
            }
        } catch (SQLException e) {
            logger.warn("تعذّر التحقق من stage_id={}، سيُحفظ كـ null: {}", stageId, e.getMessage());
        }
        logger.warn("تم تجاهل stage_id غير موجود ({}) عند حفظ مرفق — سيُحفظ كـ null لتفادي FOREIGN KEY failure", stageId);
        return null;
    }

    /**
     * تعقيم اسم الملف - إزالة الأحرف الخطرة
     */
    public static String sanitizeFileName(String name) {
        // Null or blank names become "attachment". Example: "my  file:v2?.pdf" has each of \ / : *
        // ? " < > | turned into "_", giving "my  file_v2_.pdf"; whitespace runs become "_", giving
        // "my_file_v2_.pdf"; repeated underscores then collapse to one. Dots and other characters
        // are kept.
        if (name == null || name.isBlank()) return "attachment";
        
        // إزالة الأحرف الخطرة في الملفات
        return name.replaceAll("[\\\\/:*?\"<>|]", "_")
                   .replaceAll("\\s+", "_")
                   .replaceAll("_+", "_")
                   .trim();
    }
}
