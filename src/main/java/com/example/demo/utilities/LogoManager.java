/*
 * Finds and stores the two logo images, horizontal and vertical, each with a three-step fallback.
 * It tries the path in SettingsStore when that path is marked valid, then a file of fixed name in
 * AppPaths.logosDir, then, for bytes and Base64, an image bundled on the classpath. Saving copies
 * a chosen file into logosDir under that fixed name and records its absolute path in
 * SettingsStore, so later lookups find it at the first step. Clearing blanks the setting and
 * deletes the copied file, so lookups fall to the bundled image.
 */
package com.example.demo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogoManager {

    private static final Logger LOG = LoggerFactory.getLogger(LogoManager.class);

    /**
     * Classpath resource read by getDefaultLogoBytes as the last fallback for the byte and Base64
     * getters.
     */
    private static final String DEFAULT_LOGO_RESOURCE = "/com/example/demo/icons/logoransparent.png";
    private static final String HORIZONTAL_LOGO_FILE = "logo-horizontal.png";
    private static final String VERTICAL_LOGO_FILE = "logo-vertical.png";

    private LogoManager() {
    }

    /**
     * Unlike the byte getters this never falls back to the bundled image; it returns null when
     * neither the stored path nor the copied file exists.
     */
    public static String getHorizontalLogoPath() {
        if (SettingsStore.isLogoHorizontalPathValid()) {
            return SettingsStore.getLogoHorizontalPath();
        }
        java.nio.file.Path fallback = AppPaths.logosDir.resolve(HORIZONTAL_LOGO_FILE);
        return Files.exists(fallback) ? fallback.toString() : null;
    }

    public static String getVerticalLogoPath() {
        if (SettingsStore.isLogoVerticalPathValid()) {
            return SettingsStore.getLogoVerticalPath();
        }
        java.nio.file.Path fallback = AppPaths.logosDir.resolve(VERTICAL_LOGO_FILE);
        return Files.exists(fallback) ? fallback.toString() : null;
    }

    public static String getHorizontalLogoBase64() {
        byte[] bytes = getHorizontalLogoBytes();
        return encodeLogo(bytes, getHorizontalLogoPath());
    }

    public static String getVerticalLogoBase64() {
        byte[] bytes = getVerticalLogoBytes();
        return encodeLogo(bytes, getVerticalLogoPath());
    }

    /**
     * Encodes the given bytes; when they are null it encodes the bundled image instead, and
     * returns an empty string if that cannot be read either.
     */
    private static String encodeLogo(byte[] bytes, String path) {
        if (bytes != null) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        byte[] fallback = getDefaultLogoBytes();
        return fallback != null ? Base64.getEncoder().encodeToString(fallback) : "";
    }

    /**
     * A stored path that passes the validity check but cannot be read yields null from
     * readLogoBytes, so the lookup continues to the copied file and then the bundled image.
     */
    public static byte[] getHorizontalLogoBytes() {
        if (SettingsStore.isLogoHorizontalPathValid()) {
            byte[] bytes = readLogoBytes(SettingsStore.getLogoHorizontalPath());
            if (bytes != null) {
                return bytes;
            }
        }
        java.nio.file.Path fallback = AppPaths.logosDir.resolve(HORIZONTAL_LOGO_FILE);
        if (Files.exists(fallback)) {
            byte[] bytes = readLogoBytes(fallback.toString());
            if (bytes != null) {
                return bytes;
            }
        }
        return getDefaultLogoBytes();
    }

    public static byte[] getVerticalLogoBytes() {
        if (SettingsStore.isLogoVerticalPathValid()) {
            byte[] bytes = readLogoBytes(SettingsStore.getLogoVerticalPath());
            if (bytes != null) {
                return bytes;
            }
        }
        java.nio.file.Path fallback = AppPaths.logosDir.resolve(VERTICAL_LOGO_FILE);
        if (Files.exists(fallback)) {
            byte[] bytes = readLogoBytes(fallback.toString());
            if (bytes != null) {
                return bytes;
            }
        }
        return getDefaultLogoBytes();
    }

    public static byte[] getDefaultLogoBytes() {
        // A missing resource gives a null stream and returns null without logging; only read
        // errors are logged, and the stream is closed in both cases.
        try (InputStream stream = LogoManager.class.getResourceAsStream(DEFAULT_LOGO_RESOURCE)) {
            if (stream != null) {
                return stream.readAllBytes();
            }
        } catch (IOException e) {
            LOG.warn("تعذّر تحميل الشعار الافتراضي: {}", e.getMessage());
        }
        return null;
    }

    public static String getDefaultLogoBase64() {
        byte[] bytes = getDefaultLogoBytes();
        return bytes != null ? Base64.getEncoder().encodeToString(bytes) : "";
    }

    public static String saveHorizontalLogo(File sourceFile) throws IOException {
        return storeLogo(sourceFile, HORIZONTAL_LOGO_FILE, true);
    }

    public static String saveVerticalLogo(File sourceFile) throws IOException {
        return storeLogo(sourceFile, VERTICAL_LOGO_FILE, false);
    }

    /**
     * The directory is created first so the copy works on a first run; REPLACE_EXISTING means each
     * orientation keeps a single file that every save overwrites. If the copy throws, the setting
     * is left unchanged.
     */
    private static String storeLogo(File sourceFile, String fileName, boolean isHorizontal) throws IOException {
        Files.createDirectories(AppPaths.logosDir);
        java.nio.file.Path target = AppPaths.logosDir.resolve(fileName);
        Files.copy(sourceFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        String absolutePath = target.toAbsolutePath().toString();
        if (isHorizontal) {
            SettingsStore.setLogoHorizontalPath(absolutePath);
        } else {
            SettingsStore.setLogoVerticalPath(absolutePath);
        }
        LOG.info("تم حفظ الشعار {}: {}", isHorizontal ? "الأفقي" : "العمودي", absolutePath);
        return absolutePath;
    }

    public static void clearHorizontalLogo() {
        // The setting is blanked before the delete, so the stored path is cleared even if deleting
        // the file fails; that failure is only logged at debug level.
        SettingsStore.setLogoHorizontalPath("");
        try {
            Files.deleteIfExists(AppPaths.logosDir.resolve(HORIZONTAL_LOGO_FILE));
        } catch (IOException e) {
            LOG.debug("لم يتم حذف ملف الشعار الأفقي: {}", e.getMessage());
        }
    }

    public static void clearVerticalLogo() {
        SettingsStore.setLogoVerticalPath("");
        try {
            Files.deleteIfExists(AppPaths.logosDir.resolve(VERTICAL_LOGO_FILE));
        } catch (IOException e) {
            LOG.debug("لم يتم حذف ملف الشعار العمودي: {}", e.getMessage());
        }
    }

    /**
     * Clears both orientations, so every lookup afterwards falls back to the bundled image.
     */
    public static void clearLogos() {
        clearHorizontalLogo();
        clearVerticalLogo();
    }

    /**
     * Turns any read failure into null so callers can move to their next fallback instead of
     * handling the exception.
     */
    private static byte[] readLogoBytes(String path) {
        try {
            return Files.readAllBytes(java.nio.file.Path.of(path));
        } catch (IOException e) {
            LOG.warn("تعذّر قراءة ملف الشعار {}: {}", path, e.getMessage());
            return null;
        }
    }
}
