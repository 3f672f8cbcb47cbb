/*
 * The one door of the program to its licence and cloud: the start-up gate, the activation window,
 * the renewal screen, the settings badge and the device-transfer wizard all ask here. The licence
 * of this device lives only in memory, in `current`, and only an answer of the licence server
 * (LicenseServer) sets it, so with no server answer the program is not activated. Calls that
 * take a callback run the server request on a daemon thread and hand the result back on the
 * JavaFX thread. inspectRuntime reports the running Java and the program's folders for the
 * settings' runtime dialog.
 */
package com.example.demo.licensing.cloud;

import com.example.demo.licensing.MachineFingerprint;
import com.example.demo.utilities.BackupService;
import com.example.demo.utilities.GoogleDriveService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CloudFacade {

    private static final Logger LOG = LoggerFactory.getLogger(CloudFacade.class);

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy/MM/dd").withZone(ZoneId.systemDefault());
    /** A licence with this many days or fewer left shows as a warning. */
    private static final long WARN_DAYS = 7;

    /** The licence this device holds as the server last reported it; null when it holds none. */
    private static volatile LicenseTypes.LicenseStatus current;
    /** The main window once it shows; owner of the trial dialog when no other is given. */
    private static volatile Stage mainStage;

    private CloudFacade() {
    }

    // =====================================================================================
    // Licence
    // =====================================================================================

    /**
     * Asks the server for this device's licence and blocks until it answers. An active licence
     * is resolved and valid; anything else is unresolved, so the caller opens the activation
     * window. Shows no UI of its own, so beforeUi is never needed.
     */
    public static LicenseStatus checkLicense(Runnable beforeUi) {
        LicenseStatus status = collectLicenseStatus();
        return status != null && status.isValid() ? status : new LicenseStatus(false, false, "", "", "error", "");
    }

    /** True while this device holds an active licence. */
    public static boolean isActivated() {
        LicenseTypes.LicenseStatus license = current;
        return license != null && isActive(license);
    }

    public static void attachStage(Stage stage) {
        mainStage = stage;
    }

    /**
     * Asks the name and WhatsApp number, then requests a trial for this device. Called on the
     * JavaFX thread; done runs there with true once the trial is active.
     */
    public static void startTrial(Window owner, Consumer<Boolean> done) {
        Optional<Registration.DialogResult> details = Registration.askDetails(owner != null ? owner : mainStage);
        if (details.isEmpty()) {
            done.accept(false);
            return;
        }
        runAsync(() -> {
            accept(LicenseServer.startTrial(MachineFingerprint.getFingerprint(),
                    details.get().name(), details.get().phone()).license());
            return isActivated();
        }, false, done);
    }

    /** Signs in and activates the account's licence on this device; done runs on the JavaFX thread. */
    public static void activateWithGoogle(Window owner, Consumer<Boolean> done) {
        runAsync(() -> {
            String deviceId = MachineFingerprint.getFingerprint();
            LicenseTypes.ActivationResult result =
                    LicenseServer.activate(LicenseServer.signIn(deviceId), deviceId, false);
            if (result instanceof LicenseTypes.ActivationResult.ActivateSuccess success) {
                accept(success.session().license());
            } else {
                LOG.info("[Licence] activation not granted: {}", BackupContracts.describeActivationResult(result));
            }
            return isActivated();
        }, false, done);
    }

    /** Null when this device holds no licence. */
    public static LicenseStatus getCurrentStatus() {
        LicenseTypes.LicenseStatus license = current;
        return license == null ? null : LicenseStatus.of(license);
    }

    /** Asks the server again; done gets the new status (null = none) on the JavaFX thread. */
    public static void refreshStatus(Consumer<LicenseStatus> done) {
        runAsync(CloudFacade::collectLicenseStatus, null, done);
    }

    /**
     * Asks the server for this device's licence and returns its status (null = none). When the
     * server cannot be asked, the status last known is kept.
     */
    public static LicenseStatus collectLicenseStatus() {
        try {
            current = LicenseServer.fetchStatus(MachineFingerprint.getFingerprint());
        } catch (IOException e) {
            LOG.info("[Licence] status not refreshed: {}", e.getMessage());
        }
        return getCurrentStatus();
    }

    /** A device that holds no active licence may take one over without the backup permission. */
    public static boolean isTransferAllowed() {
        return !isActivated();
    }

    /** Called with a licence the server granted; null leaves this device without one. */
    static void accept(LicenseTypes.LicenseStatus license) {
        current = license;
        LOG.info("[Licence] licence {} is {}", license == null ? "-" : license.licenseId(),
                isActivated() ? "active on this device" : "not active on this device");
    }

    private static boolean isActive(LicenseTypes.LicenseStatus license) {
        return license.isThisDevice()
                && (license.isPerpetual() || license.expiresAt() != null && license.expiresAt().isAfter(Instant.now()));
    }

    /** Runs work on a daemon thread and hands its result, or onFailure when it throws, to done on the FX thread. */
    private static <T> void runAsync(Callable<T> work, T onFailure, Consumer<T> done) {
        Thread thread = new Thread(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                LOG.info("[Licence] request refused: {}", e.getMessage());
                result = onFailure;
            }
            T outcome = result;
            Platform.runLater(() -> done.accept(outcome));
        }, "cloud-licence");
        thread.setDaemon(true);
        thread.start();
    }

    // =====================================================================================
    // Cloud backup and device transfer
    // =====================================================================================

    /** Cloud backup comes with an active licence. */
    public static boolean isCloudEnabled() {
        return isActivated();
    }

    /** A Drive account is connected on this device. */
    public static boolean hasBackupAccess() {
        return GoogleDriveService.hasStoredCredentials();
    }

    /** The connected Drive account holds at least one backup; false when it cannot be reached. */
    public static boolean hasRemoteBackups() {
        if (!hasBackupAccess()) {
            return false;
        }
        try {
            return !connectDriveAccount().backups().listBackups().isEmpty();
        } catch (Exception e) {
            LOG.warn("[Cloud] could not list Drive backups: {}", e.getMessage());
            return false;
        }
    }

    public static BackupContracts openTransferClient() {
        return new BackupContracts();
    }

    /** Connects Drive (the browser opens when no account is stored) and finds the backup folder. */
    public static BackupContracts.CloudStorage connectDriveAccount() throws Exception {
        GoogleDriveService drive = new GoogleDriveService();
        String folderId = drive.findOrCreateBackupFolder();
        String email = drive.getUserEmail();
        return new BackupContracts.CloudStorage(email == null ? "" : email, new BackupService(drive, folderId));
    }

    // =====================================================================================
    // Runtime
    // =====================================================================================

    /**
     * The program's folder is the folder of the running jar, or the working folder when it runs
     * from classes; a delivered copy holds AlMohamy.jar, jre/, lib/ and conf/ there.
     */
    public static LicenseStatus inspectRuntime() {
        Path code;
        try {
            code = Paths.get(CloudFacade.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            code = Paths.get(System.getProperty("user.dir", "."));
        }
        boolean fromJar = Files.isRegularFile(code);
        LicenseStatus s = new LicenseStatus(false, false, "", "", "", "");
        s.workingDirectory = Paths.get(System.getProperty("user.dir", ".")).toAbsolutePath();
        s.appDirectory = fromJar ? code.getParent() : s.workingDirectory;
        s.applicationJar = fromJar ? code : s.appDirectory.resolve("AlMohamy.jar");
        s.bundledJreDirectory = s.appDirectory.resolve("jre");
        s.bundledJavawPath = s.bundledJreDirectory.resolve("bin").resolve("javaw.exe");
        s.activeJavaVersion = System.getProperty("java.version", "غير معروف");
        s.activeJavaVendor = System.getProperty("java.vendor", "غير معروف");
        Properties release = new Properties();
        try (InputStream in = Files.newInputStream(s.bundledJreDirectory.resolve("release"))) {
            release.load(in);
        } catch (IOException e) {
            // No bundled JRE: both values stay "غير موجود".
        }
        s.bundledJavaVersion = release.getProperty("JAVA_VERSION", "غير موجود").replace("\"", "");
        s.bundledJavaVendor = release.getProperty("IMPLEMENTOR", "غير موجود").replace("\"", "");
        try {
            s.runningOnBundledJre = Files.isDirectory(s.bundledJreDirectory)
                    && Files.isSameFile(Paths.get(System.getProperty("java.home")), s.bundledJreDirectory);
        } catch (IOException e) {
            s.runningOnBundledJre = false;
        }
        s.libDirectory = s.appDirectory.resolve("lib");
        s.confDirectory = s.appDirectory.resolve("conf");
        s.libFiles = listFiles(s.libDirectory);
        s.confFiles = listFiles(s.confDirectory);
        s.complete = Files.isRegularFile(s.bundledJavawPath) && Files.isRegularFile(s.applicationJar)
                && !s.libFiles.isEmpty();
        return s;
    }

    /** The files directly in a folder, by name; empty when the folder is missing. */
    private static List<FileEntry> listFiles(Path directory) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(Files::isRegularFile).sorted()
                    .map(file -> new FileEntry(file.getFileName().toString(), file.toFile().length()))
                    .toList();
        } catch (IOException e) {
            LOG.warn("[Runtime] could not list {}: {}", directory, e.getMessage());
            return List.of();
        }
    }

    public record FileEntry(String fileName, long size) {
    }

    // =====================================================================================
    // Status shown to the user
    // =====================================================================================

    /**
     * What the screens show. The start-up gate reads isResolved/isValid/getReason, the renewal
     * screen getTitle/getDetail/getSeverity, the settings badge getStatusText/getLevel/
     * getRemainingText; a level or severity is "ok", "warn" or "error". inspectRuntime fills the
     * runtime accessors instead.
     */
    public static final class LicenseStatus {
        private final boolean resolved;
        private final boolean valid;
        private final String title;
        private final String detail;
        private final String level;
        private final String remainingText;

        private boolean complete;
        private Path appDirectory;
        private Path workingDirectory;
        private Path bundledJreDirectory;
        private Path bundledJavawPath;
        private String activeJavaVersion;
        private String activeJavaVendor;
        private String bundledJavaVersion;
        private String bundledJavaVendor;
        private boolean runningOnBundledJre;
        private Path applicationJar;
        private Path libDirectory;
        private Path confDirectory;
        private List<FileEntry> libFiles = List.of();
        private List<FileEntry> confFiles = List.of();

        private LicenseStatus(boolean resolved, boolean valid, String title, String detail, String level,
                              String remainingText) {
            this.resolved = resolved;
            this.valid = valid;
            this.title = title;
            this.detail = detail;
            this.level = level;
            this.remainingText = remainingText;
        }

        private static LicenseStatus of(LicenseTypes.LicenseStatus license) {
            boolean active = isActive(license);
            boolean dated = !license.isPerpetual() && license.expiresAt() != null;
            long daysLeft = dated ? Duration.between(Instant.now(), license.expiresAt()).toDays() : Long.MAX_VALUE;
            String title = !license.isThisDevice() ? "الترخيص يعمل على جهاز آخر"
                    : !active ? "انتهى الترخيص"
                    : license.isTrial() ? "فترة تجريبية" : "البرنامج مفعّل";
            String detail = (license.isThisDevice() ? "" : "يعمل الآن على «" + license.activeDeviceName() + "». ")
                    + (dated ? "ساري حتى " + DATE_FORMAT.format(license.expiresAt()) : "ترخيص دائم");
            String level = !active ? "error" : daysLeft <= WARN_DAYS ? "warn" : "ok";
            String remaining = !dated ? "ترخيص دائم"
                    : active ? "متبقٍ " + daysLeft + " يوم"
                    : "انتهى في " + DATE_FORMAT.format(license.expiresAt());
            return new LicenseStatus(active, active, title, detail, level, remaining);
        }

        public boolean isResolved() { return resolved; }
        public boolean isValid() { return valid; }
        public String getReason() { return title; }

        public String getTitle() { return title; }
        public String getDetail() { return detail; }
        public String getSeverity() { return level; }

        public String getStatusText() { return title; }
        public String getLevel() { return level; }
        public String getRemainingText() { return remainingText; }

        public boolean isComplete() { return complete; }
        public Path appDirectory() { return appDirectory; }
        public Path workingDirectory() { return workingDirectory; }
        public Path bundledJreDirectory() { return bundledJreDirectory; }
        public Path bundledJavawPath() { return bundledJavawPath; }
        public String activeJavaVersion() { return activeJavaVersion; }
        public String activeJavaVendor() { return activeJavaVendor; }
        public String bundledJavaVersion() { return bundledJavaVersion; }
        public String bundledJavaVendor() { return bundledJavaVendor; }
        public boolean isRunningOnBundledJre() { return runningOnBundledJre; }
        public Path applicationJar() { return applicationJar; }
        public Path libDirectory() { return libDirectory; }
        public Path confDirectory() { return confDirectory; }
        public List<FileEntry> libFiles() { return libFiles; }
        public List<FileEntry> confFiles() { return confFiles; }
    }
}
