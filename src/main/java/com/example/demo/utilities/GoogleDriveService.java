/*
 * Wraps a Google Drive client for backups. The constructor loads or obtains an OAuth credential,
 * builds the Drive client around it, and saves the signed-in email and the authenticated flag
 * through SettingsStore. Authorization tries a fixed list of local callback ports and then a few
 * random ones; every attempt replaces the shared localReceiver field and every failure stops it.
 * Once built, the instance finds or creates the backup folder, whose ID the listing and upload
 * calls use as the parent, and checks each upload by size and MD5. Static helpers read or clear
 * the token directory and the declined flag without building a client.
 */
package com.example.demo.utilities;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveService {

    private static final Logger log = LoggerFactory.getLogger(GoogleDriveService.class);

    private static final String APPLICATION_NAME = "AlMohamy Backup System";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    // SCOPE: DRIVE_FILE = يقدر يرفع ويقرأ ويحذف الملفات اللي أنشأها البرنامج بس
    private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.file");

    private static final String CREDENTIALS_FILE_PATH = "/credentials.json";
    private static final String BACKUP_FOLDER_NAME = "AlMohamy_Backups";
    /**
     * Preference key for the declined flag in SettingsStore. It is set to true only when a consent
     * failure's message contains "User declined", and reset to false after any successful
     * authorization.
     */
    private static final String AUTH_DECLINED_KEY = "google_drive_auth_declined";

    // Port fallback range - try these ports in order first, then random ports
    private static final int[] CALLBACK_PORTS = {8888, 8889, 8890, 8891, 8892, 8893, 8894, 8895};
    /**
     * Random attempts draw from 8000–8999, so they can land on one of the fixed ports again or
     * repeat each other.
     */
    private static final int RANDOM_PORT_ATTEMPTS = 3; // Number of random port attempts

    /**
     * Built once in the constructor around the credential. Every API method goes through it, so a
     * credential that stops working shows up as an IOException from those calls.
     */
    private final Drive drive;
    private Credential credential;
    /**
     * Stays null unless the constructor's about call succeeds and returns a user; getUserEmail
     * then returns null.
     */
    private String userEmail;
    /**
     * Replaced on every port attempt. stopReceiver only stops the receiver held here, so each
     * failed attempt must stop it before the next assignment overwrites it.
     */
    private LocalServerReceiver localReceiver;

    /**
     * Any failure to load the credential propagates, so no instance is created. Only the email
     * lookup may fail; it then leaves userEmail null and the SettingsStore flags untouched.
     */
    public GoogleDriveService() throws GeneralSecurityException, IOException {
        log.info("Initializing Google Drive Service...");
        // With the local stand-in set (localRootUrl), plain HTTP to it; otherwise Google as is.
        String localRoot = localRootUrl();
        NetHttpTransport httpTransport = localRoot != null ? new NetHttpTransport() : GoogleNetHttpTransport.newTrustedTransport();
        this.credential = loadCredential(httpTransport);

        Drive.Builder builder = new Drive.Builder(httpTransport, JSON_FACTORY, this.credential)
                .setApplicationName(APPLICATION_NAME);
        if (localRoot != null) {
            builder.setRootUrl(localRoot);
        }
        this.drive = builder.build();

        // Try to get user email for display in settings
        try {
            // Requests only the user field. A successful call proves the credential works, and
            // only then is Drive marked as authenticated in SettingsStore.
            About about = drive.about().get().setFields("user").execute();
            if (about.getUser() != null) {
                this.userEmail = about.getUser().getEmailAddress();
                SettingsStore.setGoogleDriveUserEmail(userEmail);
                SettingsStore.setGoogleDriveAuthenticated(true);
                log.info("Google Drive authenticated for user: {}", userEmail);
            }
        } catch (Exception e) {
            log.warn("Could not retrieve user email: {}", e.getMessage());
            // Not critical - continue anyway
        }

        log.info("Google Drive Service initialized successfully");
    }

    /**
     * Loads stored credentials or initiates OAuth flow
     */
    private Credential loadCredential(NetHttpTransport httpTransport) throws IOException {
        // Builds the authorization flow once, then tries up to 11 callback ports in turn (8 fixed,
        // 3 random) and returns the first credential obtained. A decline is rethrown at once; if
        // every attempt throws otherwise, the last exception decides which error is raised.
        log.info("Loading credentials...");

        // 1. تحميل ملف المصادقة
        InputStream in = GoogleDriveService.class.getResourceAsStream(CREDENTIALS_FILE_PATH);
        // The client secrets come from the classpath, so a missing resource fails here, before any
        // directory is created or any port is opened.
        if (in == null) {
            String errorMsg = "ملف المصادقة غير موجود: " + CREDENTIALS_FILE_PATH +
                    "\nتأكد من وضع ملف credentials.json في مجلد src/main/resources/";
            log.error(errorMsg);
            throw new FileNotFoundException(errorMsg);
        }

        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));

        // 2. ضبط مجلد تخزين الـ Token باستخدام AppPaths
        Path tokenPath = AppPaths.baseDir.resolve("google_credentials");
        // The flow's FileDataStoreFactory keeps tokens in this directory. hasStoredCredentials and
        // clearCredentials resolve the same google_credentials folder, so the three paths must
        // stay in step.
        try {
            Files.createDirectories(tokenPath);
            log.info("Using credentials directory: {}", tokenPath);
        } catch (IOException e) {
            log.error("Failed to create credentials directory", e);
            throw new IOException("فشل إنشاء مجلد بيانات الاعتماد: " + e.getMessage());
        }

        // Build the authorization flow with accessType("offline") to get refresh tokens
        GoogleAuthorizationCodeFlow.Builder flowBuilder = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(tokenPath.toFile()))
                .setAccessType("offline") // Critical: enables refresh tokens
                .setApprovalPrompt("force");
        String localRoot = localRootUrl();
        if (localRoot != null) {
            // The stand-in's sign-in: it sends the browser straight back to the receiver with a code.
            flowBuilder.setAuthorizationServerEncodedUrl(localRoot + "o/oauth2/auth")
                    .setTokenServerUrl(new GenericUrl(localRoot + "token"));
        }
        GoogleAuthorizationCodeFlow flow = flowBuilder.build();

        // Try port fallback strategy
        IOException lastException = null;

        // First try predefined ports
        for (int port : CALLBACK_PORTS) {
            // If a usable token is already stored under the key "user", the installed-app flow
            // returns it without starting the receiver. A free port only matters when the consent
            // flow actually runs.
            try {
                log.info("Attempting authorization on port: {}", port);
                localReceiver = new LocalServerReceiver.Builder()
                        .setPort(port)
                        .setCallbackPath("/Callback")
                        .build();

                Credential cred = runLocalAuthorization(flow);
                // A successful attempt clears any earlier declined flag.
                setAuthDeclined(false); // User completed auth
                log.info("Authorization completed successfully on port: {}", port);
                return cred;
            } catch (IOException e) {
                lastException = e;
                if ("AUTH_DECLINED".equals(e.getMessage())) {
                    stopReceiver();
                    throw e;
                }
                // Both branches go on to the next port; the check only chooses the log message.
                if (e.getCause() instanceof BindException) {
                    log.warn("Port {} is in use, trying next port", port);
                } else {
                    log.warn("Authorization failed on port {}: {}", port, e.getMessage());
                }
                // Stopping releases the port if the receiver had bound it before the attempt
                // failed.
                stopReceiver();
            }
        }

        // Then try random ports
        Random random = new Random();
        for (int i = 0; i < RANDOM_PORT_ATTEMPTS; i++) {
            // nextInt(1000) yields 0–999, so for example 437 becomes port 8437.
            int randomPort = 8000 + random.nextInt(1000); // Range: 8000-8999
            try {
                log.info("Attempting authorization on random port: {}", randomPort);
                localReceiver = new LocalServerReceiver.Builder()
                        .setPort(randomPort)
                        .setCallbackPath("/Callback")
                        .build();

                Credential cred = runLocalAuthorization(flow);
                setAuthDeclined(false); // User completed auth
                log.info("Authorization completed successfully on random port: {}", randomPort);
                return cred;
            } catch (IOException e) {
                lastException = e;
                if ("AUTH_DECLINED".equals(e.getMessage())) {
                    stopReceiver();
                    throw e;
                }
                if (e.getCause() instanceof BindException) {
                    log.warn("Random port {} is in use, trying another port", randomPort);
                } else {
                    log.warn("Authorization failed on random port {}: {}", randomPort, e.getMessage());
                }
                stopReceiver();
            }
        }

        // All ports failed
        log.error("All port attempts failed");
        // The port-specific message is used only when the final attempt failed to bind. Any other
        // last failure is rethrown unchanged.
        if (lastException != null && lastException.getCause() instanceof BindException) {
            throw new IOException("فشل في العثور على منفذ متاح للمصادقة. يرجى إغلاق التطبيقات التي تستخدم المنافذ 8888-8895 أو إعادة تشغيل التطبيق.",
                lastException);
        }
        // After at least one attempt lastException is always set; the fallback message is reached
        // only if both loops ran zero times.
        throw lastException != null ? lastException : new IOException("فشلت المصادقة لسبب غير معروف");
    }

    /**
     * Runs local authorization with proper callback handling
     */
    private Credential runLocalAuthorization(GoogleAuthorizationCodeFlow flow) throws IOException {
        // Runs the installed-app flow against the current localReceiver and stores the credential
        // under the key "user". A failure whose message contains "User declined" is recorded and
        // rethrown as an IOException with the message AUTH_DECLINED, which callers can match.
        try {
            // The LocalServerReceiver starts a local HTTP server to receive the OAuth callback
            return new AuthorizationCodeInstalledApp(flow, localReceiver) {
                @Override
                protected void onAuthorization(AuthorizationCodeRequestUrl authorizationUrl)
                        throws IOException {
                    // The override only delegates to the superclass, which opens the authorization
                    // URL for the user.
                    super.onAuthorization(authorizationUrl);
                }
            }.authorize("user");
        } catch (IOException e) {
            // Check if this is a user decline scenario
            if (e.getMessage() != null && e.getMessage().contains("User declined")) {
                setAuthDeclined(true);
                log.info("User declined authentication");
                throw new IOException("AUTH_DECLINED");
            }
            throw e;
        }
    }

    /**
     * Stops the local server receiver if it's running
     */
    private void stopReceiver() {
        // Errors while stopping are logged and swallowed so the port loop can go on.
        if (localReceiver != null) {
            try {
                localReceiver.stop();
                log.info("Local server receiver stopped");
            } catch (Exception e) {
                log.warn("Failed to stop local server receiver: {}", e.getMessage());
            }
        }
    }

    /**
     * Root URL of the local Drive stand-in (stubs/.../DriveStandIn) from the setting
     * googleDriveRootUrl, e.g. http://127.0.0.1:8765/. Only a loopback address counts; anything
     * else, or no setting, gives null and the service talks to Google.
     */
    private static String localRootUrl() {
        String url = SettingsStore.getProperty("googleDriveRootUrl", "");
        return url.matches("http://(127\\.0\\.0\\.1|localhost):\\d+/") ? url : null;
    }

    /**
     * Check if currently authenticated
     */
    public boolean isAuthenticated() {
        // Returns true only for a credential that holds an access or refresh token and passes a
        // live about call. Any exception, including a network failure, clears the saved Drive
        // settings through SettingsStore.clearGoogleDriveAuth and returns false.
        try {
            if (credential == null) {
                return false;
            }

            // Check if an access token or a refresh token is present
            boolean hasValidToken = credential.getAccessToken() != null ||
                                   credential.getRefreshToken() != null;

            if (!hasValidToken) {
                return false;
            }

            // Try a lightweight API call to verify connectivity
            drive.about().get().setFields("user").execute();
            return true;
        } catch (Exception e) {
            log.warn("Authentication check failed: {}", e.getMessage());
            SettingsStore.clearGoogleDriveAuth();
            return false;
        }
    }

    /**
     * Get user email if available
     */
    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Check if credentials exist without triggering OAuth
     */
    public static boolean hasStoredCredentials() {
        // Requires both the StoredCredential file written by the flow's file data store and the
        // settings flag; either one alone returns false. No network or OAuth call is made.
        try {
            Path tokenPath = AppPaths.baseDir
                    .resolve("google_credentials")
                    .resolve("StoredCredential");
            return Files.exists(tokenPath) && SettingsStore.isGoogleDriveAuthenticated();
        } catch (Exception e) {
            log.warn("Error checking stored credentials: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Clear all stored credentials
     */
    public static void clearCredentials() {
        // Deletes only regular files and leaves the directory tree in place. A file that can't be
        // deleted is logged and the rest continue. The settings are cleared either way, unless
        // walking the tree itself throws.
        try {
            Path credentialsDir = AppPaths.baseDir.resolve("google_credentials");
            if (Files.exists(credentialsDir)) {
                try (Stream<Path> paths = Files.walk(credentialsDir)) {
                    paths.filter(Files::isRegularFile)
                         .forEach(path -> {
                             try {
                                 Files.delete(path);
                                 log.info("Deleted credential file: {}", path);
                             } catch (IOException e) {
                                 log.warn("Failed to delete credential file: {}", path, e);
                             }
                         });
                }
            }
            SettingsStore.clearGoogleDriveAuth();
            log.info("Google Drive credentials cleared successfully");
        } catch (Exception e) {
            log.error("Error clearing stored credentials", e);
        }
    }

    /**
     * Check if user previously declined authentication
     */
    public static boolean isAuthDeclined() {
        // Defaults to false when the key was never stored.
        return SettingsStore.getBooleanPreference(AUTH_DECLINED_KEY, false);
    }

    /**
     * Set authentication declined state
     */
    public static void setAuthDeclined(boolean declined) {
        SettingsStore.setBooleanPreference(AUTH_DECLINED_KEY, declined);
    }

    /**
     * Find or create backup folder
     */
    public String findOrCreateBackupFolder() throws IOException {
        // Searches by exact name and folder MIME type, skipping trashed items. If several folders
        // match, the first one returned wins. If none match, a new folder with no parent set is
        // created and its ID returned.
        log.info("Looking for app folder: {}", BACKUP_FOLDER_NAME);
        FileList result = drive.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and name='" + BACKUP_FOLDER_NAME + "' and trashed=false")
                .setFields("files(id, name)")
                .execute();

        if (result.getFiles().isEmpty()) {
            log.info("Folder not found, creating new folder: {}", BACKUP_FOLDER_NAME);
            File folderMetadata = new File();
            folderMetadata.setName(BACKUP_FOLDER_NAME);
            folderMetadata.setMimeType("application/vnd.google-apps.folder");
            File folder = drive.files().create(folderMetadata).setFields("id").execute();
            log.info("Folder created with ID: {}", folder.getId());
            return folder.getId();
        } else {
            String folderId = result.getFiles().get(0).getId();
            log.info("Folder found with ID: {}", folderId);
            return folderId;
        }
    }

    /**
     * List all backup files in the app folder
     */
    public List<File> listBackupFiles(String folderId) throws IOException {
        log.info("Listing backup files in folder: {}", folderId);
        // Returns a single page of at most 100 children, newest first. No page token is requested,
        // so only the newest 100 backups appear.
        FileList result = drive.files().list()
                .setQ("'" + folderId + "' in parents and trashed = false")
                .setOrderBy("createdTime desc")
                .setPageSize(100)
                .setFields("files(id, name, createdTime, size, modifiedTime)")
                .execute();
        List<File> files = result.getFiles();
        log.info("Found {} backup files", files.size());
        return files;
    }

    /**
     * Upload file to Drive
     */
    public File uploadFile(java.io.File localFile, String folderId) throws IOException {
        // Uploads under the local file's name with a generic binary MIME type. The remote size
        // must equal the local length, and when Drive reports an md5Checksum it must equal the
        // local hex digest; on a mismatch the remote copy is deleted and an IOException is thrown.
        log.info("Uploading file: {} to folder: {}", localFile.getName(), folderId);

        // Check if file exists
        if (!localFile.exists()) {
            throw new FileNotFoundException("File not found: " + localFile.getAbsolutePath());
        }

        File fileMetadata = new File();
        fileMetadata.setName(localFile.getName());
        fileMetadata.setParents(Collections.singletonList(folderId));

        FileContent mediaContent = new FileContent("application/octet-stream", localFile);

        File uploadedFile = drive.files().create(fileMetadata, mediaContent)
                .setFields("id, name, parents, createdTime, size, md5Checksum")
                .execute();

        // Integrity gate: the uploaded object must match the local file byte-for-byte.
        String localMd5 = computeMd5(localFile.toPath());
        Long remoteSize = uploadedFile.getSize();
        String remoteMd5 = uploadedFile.getMd5Checksum();
        // remoteSize is a Long. The null check comes first because comparing it with a long
        // unboxes it, which would throw a NullPointerException on null.
        boolean sizeMatch = remoteSize != null && remoteSize == localFile.length();
        // A missing md5 is accepted; the size still has to match.
        boolean md5Match = remoteMd5 == null || remoteMd5.equalsIgnoreCase(localMd5);

        if (!sizeMatch || !md5Match) {
            log.error("Upload verification failed for {} (size local={} remote={}, md5 local={} remote={})",
                    localFile.getName(), localFile.length(), remoteSize, localMd5, remoteMd5);
            try {
                // A failed cleanup is only logged, so the verification error below is still the
                // exception thrown.
                drive.files().delete(uploadedFile.getId()).execute();
            } catch (IOException cleanupFailure) {
                log.warn("Could not delete corrupted upload {}: {}", uploadedFile.getId(), cleanupFailure.getMessage());
            }
            throw new IOException("النسخة المرفوعة لا تطابق الملف المحلي (تلف أثناء النقل) — أعد المحاولة");
        }

        if (remoteMd5 == null) {
            log.warn("Drive returned no md5Checksum for {} — verified by size only", localFile.getName());
        }
        log.info("File uploaded and verified. ID: {} (md5 {})", uploadedFile.getId(), remoteMd5);
        return uploadedFile;
    }

    /**
     * Reads the file in 64 KiB chunks (1 << 16 = 65536 bytes), so a large backup is never held in
     * memory whole, and returns the digest as lowercase hex.
     */
    private static String computeMd5(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 غير متاح", e);
        }
    }

    /**
     * Download file from Drive
     */
    public void downloadFile(String fileId, OutputStream outputStream) throws IOException {
        log.info("Downloading file with ID: {}", fileId);
        // Writes the file's media content, not its metadata, into the caller's stream.
        drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
        log.info("File downloaded successfully");
    }

    /**
     * Delete file from Drive
     */
    public void deleteFile(String fileId) throws IOException {
        log.info("Deleting file with ID: {}", fileId);
        // Deletes permanently instead of moving to trash. A missing or inaccessible ID surfaces as
        // an IOException.
        drive.files().delete(fileId).execute();
        log.info("File deleted successfully");
    }

    /**
     * Get storage quota info (usage, limit). Returns [usage, limit] in bytes, or null if unavailable.
     *
     * <p>Only the account's own quota (the {@code storageQuota} field) is requested.</p>
     */
    public Long[] getStorageQuota() throws IOException {
        // Requests only storageQuota. The array elements come straight from the quota object and
        // may themselves be null.
        About about = drive.about().get().setFields("storageQuota").execute();
        About.StorageQuota quota = about.getStorageQuota();
        if (quota != null) {
            return new Long[]{quota.getUsage(), quota.getLimit()};
        }
        return null;
    }
}
