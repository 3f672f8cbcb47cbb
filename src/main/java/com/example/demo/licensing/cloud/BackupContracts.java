/*
 * The client the device-transfer wizard works through, one per wizard (CloudFacade
 * .openTransferClient). Sign-in and activation ask the licence server; listing, downloading and
 * restoring a backup go through the Drive backup code (BackupService over GoogleDriveService) and
 * BackupManager. The wizard calls every method on its worker thread, one at a time, and the client
 * keeps what later steps need: the signed-in session and the downloaded backup file.
 */
package com.example.demo.licensing.cloud;

import com.example.demo.licensing.MachineFingerprint;
import com.example.demo.utilities.BackupCrypto;
import com.example.demo.utilities.BackupManager;
import com.example.demo.utilities.BackupService;
import com.example.demo.utilities.DatabaseManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.google.api.services.drive.model.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackupContracts {

    private static final Logger LOG = LoggerFactory.getLogger(BackupContracts.class);

    /** Set by a sign-in that found a licence; activation needs it. */
    private volatile LicenseTypes.Session session;
    /** The backup fetched by downloadBackup, deleted after a restore, a skip or close. */
    private volatile Path downloaded;

    BackupContracts() {
    }

    public sealed interface SignInResult {
        record SignedIn(LicenseTypes.LicenseStatus licenseStatus, String email) implements SignInResult {
        }

        record SignInFailed(String message) implements SignInResult {
        }

        /** Signed in, but the account holds no licence. */
        record SignInBlocked(String reason) implements SignInResult {
        }
    }

    public sealed interface RestoreResult {
        record RestoreSuccess() implements RestoreResult {
        }

        record RestorePasswordRequired() implements RestoreResult {
        }

        record RestoreWrongPassword() implements RestoreResult {
        }

        record RestoreFailed(String errorText) implements RestoreResult {
        }
    }

    /** A backup on Drive; createdAt may be null and sizeBytes is -1 when Drive gives no size. */
    public record BackupEntry(String fileId, Instant createdAt, long sizeBytes, boolean isEncrypted, String details) {
    }

    /** A connected Drive account and the backup folder in it. */
    public record CloudStorage(String accountEmail, BackupService backups) {
    }

    public SignInResult signIn() {
        try {
            LicenseTypes.Session signedIn = LicenseServer.signIn(MachineFingerprint.getFingerprint());
            String email = signedIn.signedInAccount() == null ? "" : signedIn.signedInAccount();
            if (signedIn.license() == null) {
                return new SignInResult.SignInBlocked("لا يوجد ترخيص مرتبط بالحساب " + email + ".");
            }
            session = signedIn;
            return new SignInResult.SignedIn(signedIn.license(), email);
        } catch (IOException e) {
            LOG.info("[Transfer] sign-in refused: {}", e.getMessage());
            return new SignInResult.SignInFailed(e.getMessage());
        }
    }

    /** Newest first, as Drive lists the backup folder. */
    public List<BackupEntry> listBackups(CloudStorage storage) throws Exception {
        List<BackupEntry> entries = new ArrayList<>();
        for (File file : storage.backups().listBackups()) {
            entries.add(new BackupEntry(file.getId(),
                    file.getCreatedTime() == null ? null : Instant.ofEpochMilli(file.getCreatedTime().getValue()),
                    file.getSize() == null ? -1 : file.getSize(),
                    file.getName().endsWith(BackupCrypto.BACKUP_EXTENSION),
                    file.getName()));
        }
        return entries;
    }

    /** Clients plus lawsuits already on this device. */
    public long countLocalRecords() throws SQLException {
        try (Connection connection = DatabaseManager.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT (SELECT COUNT(*) FROM clients) + (SELECT COUNT(*) FROM lawsuits)")) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** Continuing without a restore: drops any downloaded backup. */
    public void prepareWithoutRestore() {
        discardDownload();
    }

    /** Fetches the backup into a temporary file; true when it is encrypted. */
    public boolean downloadBackup(CloudStorage storage, BackupEntry entry) throws Exception {
        discardDownload();
        Path file = Files.createTempFile("transfer_backup_", ".tmp");
        downloaded = file;
        storage.backups().downloadBackup(entry.fileId(), file.toFile());
        return BackupCrypto.isEncryptedBackup(file);
    }

    /** Restores the downloaded backup; the password is used only for an encrypted one. */
    public RestoreResult restore(char[] passwordOrNull) {
        Path file = downloaded;
        if (file == null) {
            return new RestoreResult.RestoreFailed("لم تُنزَّل أي نسخة.");
        }
        try {
            if (!BackupCrypto.isEncryptedBackup(file)) {
                BackupManager.restoreBackup(file.toString());
            } else if (passwordOrNull == null) {
                return new RestoreResult.RestorePasswordRequired();
            } else {
                BackupManager.restoreEncryptedBackup(file.toString(), passwordOrNull);
            }
            discardDownload();
            return new RestoreResult.RestoreSuccess();
        } catch (SecurityException e) {
            return new RestoreResult.RestoreWrongPassword();
        } catch (Exception e) {
            LOG.warn("[Transfer] restore failed", e);
            return new RestoreResult.RestoreFailed(e.getMessage());
        }
    }

    /** Makes this device the licence holder; needs a signed-in session. */
    public LicenseTypes.ActivationResult activate(boolean transfer) {
        LicenseTypes.Session current = session;
        if (current == null) {
            return new LicenseTypes.ActivationResult.ActivateRefused("سجّل الدخول أولاً.");
        }
        try {
            LicenseTypes.ActivationResult result =
                    LicenseServer.activate(current, MachineFingerprint.getFingerprint(), transfer);
            if (result instanceof LicenseTypes.ActivationResult.ActivateSuccess success) {
                CloudFacade.accept(success.session().license());
            }
            return result;
        } catch (IOException e) {
            LOG.info("[Transfer] activation refused: {}", e.getMessage());
            return new LicenseTypes.ActivationResult.ActivateRefused(e.getMessage());
        }
    }

    public void close() {
        session = null;
        discardDownload();
    }

    public static String describeActivationResult(LicenseTypes.ActivationResult result) {
        if (result instanceof LicenseTypes.ActivationResult.ActivateSuccess) {
            return "تم تفعيل البرنامج على هذا الجهاز.";
        }
        if (result instanceof LicenseTypes.ActivationResult.ActivateTransferred transferred) {
            return "الترخيص يعمل الآن على «" + transferred.holderName()
                    + "». أكّد النقل ثم اضغط التفعيل مرة أخرى.";
        }
        if (result instanceof LicenseTypes.ActivationResult.ActivateRefused refused) {
            return refused.message();
        }
        return "تعذر التفعيل.";
    }

    private void discardDownload() {
        Path file = downloaded;
        downloaded = null;
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                LOG.warn("[Transfer] could not delete {}: {}", file, e.getMessage());
            }
        }
    }
}
