/*
 * Works out one per-user base directory from the operating system and derives every application
 * path from it once, in the static initializer, as public final constants. Most paths sit under
 * dataDir, while tokens sits directly under baseDir. Loading the class creates nothing on disk;
 * ensureDirectories creates the folders it lists. getStorageLocation gives a display form of the
 * same OS choice for logging.
 */
package com.example.demo.utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to define and manage all application data paths.
 * All user-specific data is stored in cross-platform directories
 * following OS conventions.
 */
public final class AppPaths {
    private static final Logger logger = LoggerFactory.getLogger(AppPaths.class);
    private static final String APP_NAME = "AlMohamy";
    private static final String DATA_DIR_NAME = "data";
    private static final String CLIENTS_DIR_NAME = "مجلدات الموكلين";
    private static final String ASSISTANT_DIR_NAME = "مجلد المساعد";
    private static final String ATTACHMENTS_DIR_NAME = "المرفقات";
    private static final String REPORTS_DIR_NAME = "التقارير";
    private static final String POA_DIR_NAME = "التوكيلات";
    private static final String LOGOS_DIR_NAME = "logos";
    private static final String DATABASE_FILE_NAME = "legal_management.db";
    private static final String SETTINGS_FILE_NAME = "settings.properties";
    private static final String LICENSE_FILE_NAME = "license.properties";
    private static final String TOKENS_DIR_NAME = "tokens";
    private static final String JUDGMENTS_DIR_NAME = "الاحكام";
    private static final String INVOICES_DIR_NAME = "invoices";
    /**
     * These names are resolved against dataDir or baseDir in the static block, so changing one
     * moves the folder the application reads and writes, and data under the old name is no longer
     * found.
     */
    private static final String TEMPLATES_DIR_NAME = "templates";

    /** The base directory where the application stores all its data. */
    public static final Path baseDir;
    /** The subdirectory within the base directory for application data. */
    public static final Path dataDir;
    /** The directory where client folders are stored. */
    public static final Path clientsDir;
    /** The directory for the assistant. */
    public static final Path assistantDir;
    /** The directory for storing general attachments. */
    public static final Path attachmentsDir;
    /** The directory for storing generated reports. */
    public static final Path reportsDir;
    /** The directory for storing Power of Attorney documents. */
    public static final Path poaDir;
    /** The directory for storing logo files. */
    public static final Path logosDir;
    /** Full path to the database file. */
    public static final Path databaseFile;
    /** Full path to the settings file. */
    public static final Path settingsFile;
    /** Full path to the license file. */
    public static final Path licenseFileFull;
    /** The directory for storing tokens. */
    public static final Path tokens;
    /** The directory for storing judgment documents. */
    public static final Path judgmentsDir;
    /** The directory for storing invoices. */
    public static final Path invoicesDir;
    /** The directory for storing templates. */
    public static final Path templatesDir;

    static {
        try {
            // baseDir must be resolved first, because every other path is derived from it or from
            // dataDir.
            baseDir = resolveBaseDirectory();
            dataDir = baseDir.resolve(DATA_DIR_NAME);
            clientsDir = dataDir.resolve(CLIENTS_DIR_NAME);
            assistantDir = dataDir.resolve(ASSISTANT_DIR_NAME);
            attachmentsDir = dataDir.resolve(ATTACHMENTS_DIR_NAME);
            reportsDir = dataDir.resolve(REPORTS_DIR_NAME);
            poaDir = dataDir.resolve(POA_DIR_NAME);
            logosDir = dataDir.resolve(LOGOS_DIR_NAME);
            databaseFile = dataDir.resolve(DATABASE_FILE_NAME);
            // The file SettingsStore reads and writes, outside the data folder.
            settingsFile = Path.of(System.getProperty("user.home"), ".lawfirm", SETTINGS_FILE_NAME);
            licenseFileFull = dataDir.resolve(LICENSE_FILE_NAME);
            // tokens resolves against baseDir, not dataDir, so it sits beside the data folder
            // rather than inside it.
            tokens = baseDir.resolve(TOKENS_DIR_NAME);
            judgmentsDir = dataDir.resolve(JUDGMENTS_DIR_NAME);
            invoicesDir = dataDir.resolve(INVOICES_DIR_NAME);
            templatesDir = dataDir.resolve(TEMPLATES_DIR_NAME);

        } catch (Throwable t) {
            // Any failure is rethrown as ExceptionInInitializerError, so the class fails to load
            // and later uses throw NoClassDefFoundError instead of seeing null paths.
            logger.error("[AppPaths] CRITICAL ERROR: Failed to initialize application path constants.");
            t.printStackTrace();
            throw new ExceptionInInitializerError(t);
        }
    }

    private AppPaths() {
    }

    /**
     * Ensures all required directories exist.
     */
    public static synchronized void ensureDirectories() throws IOException {
        logger.info("[AppPaths] Verifying and creating application directories if needed...");
        logger.info("[AppPaths] Storage Location: " + getStorageLocation());
        logger.info("[AppPaths] Base Directory: " + baseDir.toAbsolutePath());

        // Only these eight folders are created; logosDir, invoicesDir and templatesDir are not in the
        // list. createDirectories also makes missing parents such as baseDir and does nothing for
        // folders that already exist, so repeated calls change nothing.
        List<Path> dirs = List.of(
                dataDir, clientsDir, assistantDir,
                attachmentsDir, reportsDir, poaDir, tokens, judgmentsDir);
        try {
            for (Path p : dirs) {
                Files.createDirectories(p);
            }
            logger.info("[AppPaths] All application directories verified successfully.");
        } catch (IOException | SecurityException e) {
            logger.error("[AppPaths] CRITICAL ERROR: Failed to create application directories: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    private static Path resolveBaseDirectory() {
        // When os.name is missing, neither check matches and the last branch is used; a missing
        // user.home falls back to ".", the current directory.
        String os = System.getProperty("os.name", "").toLowerCase();
        String userHome = System.getProperty("user.home", ".");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return Paths.get(appData != null ? appData : Paths.get(userHome, "AppData", "Roaming").toString(),
                    APP_NAME);
        } else if (os.contains("mac")) {
            return Paths.get(userHome, "Library", "Application Support", APP_NAME);
        } else {
            // Any system that is neither Windows nor macOS uses this branch, so on Linux a
            // user.home of /home/u gives /home/u/.local/share followed by the app name.
            return Paths.get(userHome, ".local", "share", APP_NAME);
        }
    }

    /**
     * Returns the OS-specific storage location as a string.
     * 
     * @return The storage location path with placeholders
     */
    public static String getStorageLocation() {
        // Returns fixed display strings with placeholders instead of the resolved path, and they
        // spell out the app name instead of using APP_NAME, so a rename must change both.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return "%APPDATA%\\AlMohamy";
        } else if (os.contains("mac")) {
            return "~/Library/Application Support/AlMohamy";
        } else {
            return "~/.local/share/AlMohamy";
        }
    }
}
