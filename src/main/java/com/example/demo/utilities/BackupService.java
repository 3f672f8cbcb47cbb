/*
 * Creates, uploads, lists, downloads, restores and deletes backups kept in one Google Drive
 * folder, folderId. BackupManager produces the local backup files, encrypted when a password is
 * given, in a folder under AppPaths.baseDir, and GoogleDriveService performs every Drive transfer.
 * createBackup and uploadBackup both go through uploadWithRetry and record the uploaded file name
 * in SettingsStore before building a BackupResult. The long-running operations raise the shared
 * activeOperations counter on entry and lower it in a finally block, and isOperationInProgress
 * reads only that counter.
 */
package com.example.demo.utilities;

import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles backup operations with Google Drive.
 */
public class BackupService {
    private static final Logger logger = LoggerFactory.getLogger(BackupService.class);
    /**
     * Counts total tries per upload, including the first; with RETRY_DELAY_MS at 2000, an upload
     * that fails every time sleeps twice, adding about 4 seconds.
     */
    private static final int MAX_UPLOAD_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 2000;

    private final GoogleDriveService driveStorage;
    private final String folderId;
    /**
     * Holds a count rather than a flag, so overlapping operations on different threads each add
     * one, and the value returns to zero only when all of them have finished.
     */
    private final AtomicInteger activeOperations = new AtomicInteger(0);

    public BackupService(GoogleDriveService driveStorage, String folderId) {
        this.driveStorage = driveStorage;
        this.folderId = folderId;
    }

    /**
     * Creates a local backup and uploads it to Google Drive.
     *
     * @param progressListener Listener for progress updates
     * @return BackupResult containing the backup details
     * @throws Exception if backup creation or upload fails
     */
    public BackupResult createBackup(ProgressListener progressListener) throws Exception {
        // Delegates with a null password, which selects the unencrypted path in createLocalBackup.
        return createBackup(progressListener, null);
    }

    /**
     * Creates an encrypted local backup and uploads it to Google Drive.
     *
     * @param progressListener Listener for progress updates
     * @param password The password to encrypt the backup (can be null for
     *                 unencrypted)
     * @return BackupResult containing the backup details
     * @throws Exception if backup creation or upload fails
     */
    public BackupResult createBackup(ProgressListener progressListener, char[] password) throws Exception {
        // Incremented before any work and decremented in the finally below, so a failure at any
        // step still lowers the count.
        activeOperations.incrementAndGet();
        try {
            progressListener.onProgress("بدء إنشاء النسخة الاحتياطية الشاملة...", 0);

            // 1. Create local backup
            progressListener.onProgress("جاري إنشاء نسخة محلية شاملة...", 20);
            // Any failure in creating the local file propagates to the caller, so the Drive upload
            // only starts once the local file exists.
            java.nio.file.Path backupPath = createLocalBackup(progressListener, password);

            progressListener.onProgress("تم إنشاء النسخة المحلية بنجاح", 50);

            // 2. Upload to Google Drive
            progressListener.onProgress("جاري رفع النسخة الاحتياطية إلى Google Drive...", 70);
            File uploadedFile = uploadWithRetry(backupPath.toFile(), progressListener);
            progressListener.onProgress("تم رفع النسخة الاحتياطية بنجاح", 100);

            // Record backup timestamp
            com.example.demo.utilities.SettingsStore.recordDriveBackup(uploadedFile.getName());

            // createdTime comes from the Drive metadata's DateTime as milliseconds since the
            // epoch.
            return new BackupResult(
                    uploadedFile.getId(),
                    uploadedFile.getName(),
                    uploadedFile.getSize(),
                    uploadedFile.getCreatedTime().getValue());

        } finally {
            activeOperations.decrementAndGet();
        }
    }

    /**
     * Uploads an existing local backup to Google Drive.
     *
     * @param backupPath       Path to the backup file
     * @param progressListener Listener for progress updates
     * @return BackupResult containing the backup details
     * @throws Exception if upload fails
     */
    public BackupResult uploadBackup(java.nio.file.Path backupPath, ProgressListener progressListener) throws Exception {
        // Uses the same counter handling as createBackup; the given file is uploaded as it is, and
        // nothing is created or deleted locally.
        activeOperations.incrementAndGet();
        try {
            progressListener.onProgress("جاري رفع النسخة الاحتياطية إلى Google Drive...", 70);

            // Upload with retry
            File uploadedFile = uploadWithRetry(backupPath.toFile(), progressListener);

            progressListener.onProgress("تم رفع النسخة الاحتياطية بنجاح", 100);

            // Record backup success
            com.example.demo.utilities.SettingsStore.recordDriveBackup(uploadedFile.getName());

            return new BackupResult(
                    uploadedFile.getId(),
                    uploadedFile.getName(),
                    uploadedFile.getSize(),
                    uploadedFile.getCreatedTime().getValue());

        } finally {
            activeOperations.decrementAndGet();
        }
    }

    /**
     * Creates a complete local backup without uploading to cloud.
     *
     * @param progressListener Listener for progress updates
     * @return Path to the local backup file
     * @throws Exception if backup creation fails
     */
    private Path createLocalBackup(ProgressListener progressListener) throws Exception {
        return createLocalBackup(progressListener, null);
    }

    /**
     * Creates a complete local backup (encrypted if password provided).
     *
     * @param progressListener Listener for progress updates
     * @param password         Optional password for encryption
     * @return Path to the local backup file
     * @throws Exception if backup creation fails
     */
    private Path createLocalBackup(ProgressListener progressListener, char[] password) throws Exception {
        try {
            // Create backup directory if it doesn't exist
            Path backupDir = AppPaths.baseDir.resolve("النسخ الأحتياطية");
            Files.createDirectories(backupDir);

            // Use BackupManager methods
            String backupFilePath;
            // Any non-null password selects the encrypted form; BackupManager returns the path of
            // the file it wrote as a string.
            if (password != null) {
                backupFilePath = com.example.demo.utilities.BackupManager.createEncryptedBackup(backupDir, password);
            } else {
                backupFilePath = com.example.demo.utilities.BackupManager.createBackup(backupDir);
            }

            progressListener.onProgress("تم إنشاء النسخة الاحتياطية المحلية الشاملة", 60);
            return Path.of(backupFilePath);

        } catch (Exception e) {
            logger.error("Failed to create complete local backup", e);
            // Wraps every failure in this block, including one thrown by the listener, in a plain
            // Exception whose message carries the cause's message; the cause is kept for the stack
            // trace.
            throw new Exception("فشل في إنشاء النسخة الاحتياطية المحلية: " + e.getMessage(), e);
        }
    }

    /**
     * Uploads a file with automatic retry on failure.
     *
     * @param file             File to upload
     * @param progressListener Listener for progress updates
     * @return The uploaded file metadata
     * @throws Exception if upload fails after all retries
     */
    private File uploadWithRetry(java.io.File file, ProgressListener progressListener) throws Exception {
        Exception lastException = null;

        // Returns the first successful upload; the progress shown is 70 + attempt × 10, so
        // attempts 1, 2 and 3 report 80, 90 and 100.
        for (int attempt = 1; attempt <= MAX_UPLOAD_ATTEMPTS; attempt++) {
            try {
                progressListener.onProgress(
                        String.format("جاري الرفع إلى Google Drive... (محاولة %d من %d)",
                                attempt, MAX_UPLOAD_ATTEMPTS),
                        70 + (attempt * 10));

                File uploadedFile = driveStorage.uploadFile(file, folderId);
                logger.info("Backup uploaded successfully: {}", uploadedFile.getName());
                return uploadedFile;

            } catch (Exception e) {
                lastException = e;
                logger.warn("Upload attempt {} failed: {}", attempt, e.getMessage());

                // No sleep follows the final attempt; an interrupt during the sleep throws
                // InterruptedException straight out of the method instead of retrying.
                if (attempt < MAX_UPLOAD_ATTEMPTS) {
                    Thread.sleep(RETRY_DELAY_MS);
                }
            }
        }

        // Reached only when every attempt failed; the last attempt's exception is chained as the
        // cause, and earlier ones appear only in the log.
        throw new Exception("فشل رفع النسخة الاحتياطية إلى Google Drive بعد " +
                MAX_UPLOAD_ATTEMPTS + " محاولات", lastException);
    }

    /**
     * Lists all available backups in Google Drive.
     *
     * @return List of backup files in Google Drive
     * @throws Exception if listing fails
     */
    public List<File> listBackups() throws Exception {
        return driveStorage.listBackupFiles(folderId);
    }

    /**
     * Downloads a backup from Google Drive to a local file.
     *
     * @param fileId    The Google Drive file ID
     * @param localFile The local file to save to
     * @throws Exception if download fails
     */
    public void downloadBackup(String fileId, java.io.File localFile) throws Exception {
        // The local file is created or truncated before the download starts, and the stream is
        // closed even when downloadFile throws, so a failed download can leave a partial file
        // behind.
        try (FileOutputStream fos = new FileOutputStream(localFile)) {
            driveStorage.downloadFile(fileId, fos);
        }
    }

    /**
     * Restores a backup from Google Drive.
     *
     * @param fileId           The Google Drive file ID
     * @param progressListener Listener for progress updates
     * @throws Exception if restore fails
     */
    public void restoreBackup(String fileId, ProgressListener progressListener) throws Exception {
        restoreBackup(fileId, progressListener, null);
    }

    /**
     * Restores a backup from Google Drive (handling encrypted files if password
     * provided).
     *
     * @param fileId           The Google Drive file ID
     * @param progressListener Listener for progress updates
     * @param password         Optional password for decryption
     * @throws Exception if restore fails
     */
    public void restoreBackup(String fileId, ProgressListener progressListener, char[] password) throws Exception {
        activeOperations.incrementAndGet();
        try {
            progressListener.onProgress("بدء عملية الاستعادة من Google Drive...", 0);

            // 1. Download backup from Google Drive to temp location
            progressListener.onProgress("جاري تحميل النسخة الاحتياطية من Google Drive...", 20);
            // The download goes into a new temp file with a .zip suffix; it is created outside the
            // inner try, so if creation fails there is nothing to delete.
            Path tempBackupPath = Files.createTempFile("restore_backup_", ".zip");

            try {
                downloadBackup(fileId, tempBackupPath.toFile());
                progressListener.onProgress("تم تحميل النسخة الاحتياطية بنجاح", 50);

                // 2. Restore from downloaded backup
                progressListener.onProgress("جاري استعادة الملفات والبيانات...", 70);

                // The password argument alone picks the restore path; the downloaded file is not
                // inspected to decide.
                if (password != null) {
                    com.example.demo.utilities.BackupManager.restoreEncryptedBackup(tempBackupPath.toString(), password);
                } else {
                    com.example.demo.utilities.BackupManager.restoreBackup(tempBackupPath.toString());
                }

                progressListener.onProgress("تمت عملية الاستعادة بنجاح", 100);
            } finally {
                // 3. Clean up temp file
                Files.deleteIfExists(tempBackupPath);
            }

        } finally {
            activeOperations.decrementAndGet();
        }
    }

    /**
     * Deletes a backup from Google Drive.
     *
     * @param fileId The Google Drive file ID
     * @throws Exception if deletion fails
     */
    public void deleteBackup(String fileId) throws Exception {
        driveStorage.deleteFile(fileId);
    }

    /**
     * Checks if a backup is currently in progress.
     *
     * @return true if a backup operation is in progress
     */
    public boolean isOperationInProgress() {
        // True while any createBackup, uploadBackup or restoreBackup call is running; listing,
        // deleting and a direct downloadBackup call do not touch the counter.
        return activeOperations.get() > 0;
    }

    /**
     * Gets the current storage usage from Google Drive.
     *
     * @return Array containing [used, total] storage in bytes
     * @throws Exception if quota retrieval fails
     */
    public long[] getStorageUsage() throws Exception {
        Long[] storageQuota = driveStorage.getStorageQuota();
        // Expects at least two elements, index 0 for used and index 1 for total; unboxing a null
        // element throws NullPointerException.
        return new long[] { storageQuota[0], storageQuota[1] };
    }

    /**
     * Progress listener interface for backup operations.
     */
    public interface ProgressListener {
        /**
         * Called on the thread running the operation, with percentages from 0 to 100 in the calls
         * shown here.
         */
        void onProgress(String message, int percentage);
    }

    /**
     * Result object for backup operations.
     */
    public static class BackupResult {
        private final String id;
        private final String fileName;
        private final long fileSize;
        private final long createdTime;

        public BackupResult(String id, String fileName, long fileSize, long createdTime) {
            this.id = id;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.createdTime = createdTime;
        }

        public String getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        /**
         * Gets the file size in a human-readable format (e.g., "15.2 MB").
         *
         * @return Formatted file size
         */
        public String getFormattedSize() {
            // Sizes below 1024, including 0, return early, which also keeps Math.log away from
            // zero.
            if (fileSize < 1024)
                return fileSize + " B";
            // exp is the whole number of powers of 1024 in the size and picks the unit letter at
            // exp - 1; 1536 gives exp 1, "K" and "1.5 KB", and 5000000 gives exp 2, "M" and "4.8
            // MB".
            int exp = (int) (Math.log(fileSize) / Math.log(1024));
            String pre = ("KMGTPE").charAt(exp - 1) + "";
            return String.format("%.1f %sB", fileSize / Math.pow(1024, exp), pre);
        }
    }
}
