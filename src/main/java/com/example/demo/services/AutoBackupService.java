/*
 * Runs a once-a-day full backup that is always written to a local folder. When Google Drive
 * credentials are stored and marked authenticated, the backup is also uploaded there. getInstance
 * hands out one shared object. start reads the settings, sets up the optional Drive client and
 * schedules runBackup on a single-thread executor, and stop shuts that executor down. runBackup is
 * the only place backups happen, whether fired by the schedule or by runBackupNow, and it reports
 * its outcome through SettingsStore's last-error value.
 */
package com.example.demo.services;

import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.BackupManager;
import com.example.demo.utilities.BackupService;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.SettingsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoBackupService {
    private static final Logger logger = LoggerFactory.getLogger(AutoBackupService.class);
    /**
     * Created lazily by getInstance; because that method is synchronized, two threads cannot each
     * build an instance.
     */
    private static AutoBackupService instance;
    /**
     * Replaced with a new one-thread pool whenever it is found shut down, because a shut-down
     * executor rejects new tasks. Having one thread means a scheduled backup and a manual one
     * never run at the same time.
     */
    private ScheduledExecutorService scheduler;
    private boolean running = false;
    /**
     * Stays null unless start finds stored credentials. runBackup then treats the run as local
     * only.
     */
    private GoogleDriveService driveService;

    private AutoBackupService() {
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public static synchronized AutoBackupService getInstance() {
        if (instance == null) {
            instance = new AutoBackupService();
        }
        return instance;
    }

    public void start() {
        // Repeated calls return early, so the daily task is scheduled at most once per start.
        if (running) {
            return;
        }

        if (!SettingsStore.isAutoBackupEnabled()) {
            logger.info("[AutoBackup] Automatic backup is disabled in settings");
            return;
        }

        try {
            // Check if scheduler is shut down and create new one if needed
            if (scheduler.isShutdown()) {
                this.scheduler = Executors.newScheduledThreadPool(1);
            }

            // Initialize Google Drive service if credentials exist
            if (GoogleDriveService.hasStoredCredentials() && SettingsStore.isGoogleDriveAuthenticated()) {
                this.driveService = new GoogleDriveService();
                logger.info("[AutoBackup] Google Drive service initialized for automatic backups");
            } else {
                logger.info("[AutoBackup] Google Drive not configured, will perform local backups only");
            }

            scheduleDailyBackup();
            running = true;
            logger.info("[AutoBackup] Automatic backup service started successfully");
        } catch (Exception e) {
            logger.error("[AutoBackup] Failed to start automatic backup service", e);
        }
    }

    public void stop() {
        if (!running) {
            // Nothing is scheduled, but a manual backup may have started the worker thread. A plain
            // shutdown lets that backup finish and then ends the thread.
            scheduler.shutdown();
            return;
        }

        logger.info("[AutoBackup] Stopping automatic backup service...");
        // Lets a backup already in progress finish for up to 5 seconds before interrupting it with
        // shutdownNow.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller still sees that it was interrupted.
            Thread.currentThread().interrupt();
        }
        running = false;
        logger.info("[AutoBackup] Automatic backup service stopped.");
    }

    private void scheduleDailyBackup() {
        try {
            String timeStr = SettingsStore.getAutoBackupTime();
            // Expects a 24-hour "HH:mm" value such as "02:30". Anything else lands in the
            // DateTimeParseException branch and nothing gets scheduled.
            LocalTime backupTime = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm"));

            // Calculate delay until next backup time
            LocalTime now = LocalTime.now();
            long delaySeconds;

            // A backup time equal to now is not after it, so it falls to the next-day branch.
            // Example: at 23:00 with a 02:00 setting, Duration.between gives -75600 seconds;
            // adding 86400 gives 10800, three hours away.
            if (backupTime.isAfter(now)) {
                // Today at backup time
                delaySeconds = Duration.between(now, backupTime).getSeconds();
            } else {
                // Tomorrow at backup time
                delaySeconds = Duration.between(now, backupTime).getSeconds() + TimeUnit.DAYS.toSeconds(1);
            }

            logger.info("[AutoBackup] Scheduling next backup in {} seconds (at {})", delaySeconds, timeStr);

            // Schedule to run once per day
            scheduler.scheduleAtFixedRate(this::runBackup, delaySeconds,
                    TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);

        } catch (DateTimeParseException e) {
            logger.error("[AutoBackup] Invalid backup time format: {}", SettingsStore.getAutoBackupTime());
            throw e;
        }
    }

    private void runBackup() {
        // Catching everything here matters because an exception escaping a scheduleAtFixedRate
        // task cancels all its later runs.
        try {
            logger.info("[AutoBackup] Starting automatic backup...");

            // Create a complete local backup
            String localBackup = createLocalBackup();
            logger.info("[AutoBackup] Complete local backup created: {}", localBackup);

            // If Google Drive is configured, upload the complete backup
            if (driveService != null && driveService.isAuthenticated()) {
                try {
                    // Ensure backup folder exists
                    String folderId = driveService.findOrCreateBackupFolder();

                    // Create BackupService instance with GoogleDriveService
                    BackupService backupService = new BackupService(driveService, folderId);

                    // Relies on createLocalBackup returning a filesystem path string that Path.of
                    // can parse.
                    Path localBackupPath = Path.of(localBackup);
                    BackupService.BackupResult result = backupService.uploadBackup(localBackupPath, (message, percentage) ->
                        logger.info("[AutoBackup] {} ({}%)", message, percentage));

                    logger.info("[AutoBackup] Complete backup uploaded to Google Drive: {} ({} bytes)",
                        result.getFileName(), result.getFileSize());

                    // Clear any previous error since backup succeeded
                    SettingsStore.setLastAutoBackupError(null);

                } catch (Exception e) {
                    logger.error("[AutoBackup] Failed to upload complete backup to Google Drive", e);
                    SettingsStore.setLastAutoBackupError("فشل الرفع إلى Google Drive: " + e.getMessage());
                }
            } else {
                logger.warn("[AutoBackup] Google Drive not configured, backup is local only.");
                SettingsStore.setLastAutoBackupError("Google Drive غير مصادق عليه. النسخة محلية فقط.");
            }

            logger.info("[AutoBackup] Automatic backup completed successfully");

        } catch (Exception e) {
            // Reached when the local backup itself fails, in which case no upload is attempted.
            logger.error("[AutoBackup] Failed to perform automatic backup", e);
            SettingsStore.setLastAutoBackupError("فشل النسخ التلقائي: " + e.getMessage());
        }
    }

    private String createLocalBackup() throws Exception {
        // Backups go in a fixed subfolder of AppPaths.baseDir; createDirectories does nothing if
        // the folder already exists.
        Path backupDir = AppPaths.baseDir.resolve("النسخ الأحتياطية");
        Files.createDirectories(backupDir);

        // Create a complete backup using existing BackupManager
        String backupPath = BackupManager.createBackup(backupDir);
        logger.info("[AutoBackup] Complete backup created at: {}", backupPath);
        return backupPath;
    }

    public boolean isRunning() {
        return running;
    }

    public void runBackupNow() {
        // Check if scheduler is shut down and create new one if needed
        if (scheduler.isShutdown()) {
            this.scheduler = Executors.newScheduledThreadPool(1);
        }
        scheduler.submit(this::runBackup);
    }
}
