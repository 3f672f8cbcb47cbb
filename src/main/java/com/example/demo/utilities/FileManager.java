/*
 * Manages on-disk folders and copies of attached files for clients, litigants, companies (held as
 * Matter objects) and judgments, all under AppPaths directories. Each entity's folder name comes
 * from sanitizeFolderName, and a numeric _N suffix is added until a free path is found. Client
 * folder paths are only computed here, while litigant and company folders are created at once. The
 * add*Attachments methods copy a batch of files into an entity's attachments folder and rename
 * clashes the same way. They keep going past failed files and report all failures together in one
 * IOException at the end. The class keeps no state apart from its logger.
 */
package com.example.demo.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import com.example.demo.model.Client;
import com.example.demo.model.Litigant;
import com.example.demo.model.Matter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManager {

    private static final Logger log = LoggerFactory.getLogger(FileManager.class);

    // ════════════════════════════════════════════════════════════════════════
    // CLIENT FOLDERS
    // ════════════════════════════════════════════════════════════════════════

    /**
     * يولّد مسار مجلد للعميل بإسم آمن دون إنشائه.
     * يضيف suffix رقمي تلقائياً في حالة التكرار.
     */
    public String generateClientFolderPath(Client client) throws IOException {
        // Fails fast on a missing name rather than letting sanitizeFolderName turn null into the
        // literal "_null_".
        if (client == null || client.getName() == null) {
            throw new NullPointerException("Client or client name cannot be null for generating folder path.");
        }

        Path baseDir = AppPaths.clientsDir;
        String baseFolderName = sanitizeFolderName(client.getName());
        Path targetPath = baseDir.resolve(baseFolderName);

        // Tries Name, then Name_1, Name_2 and so on under clientsDir, and throws once the suffix
        // reaches 1000. A regular file with the same name also counts as taken and only adds a log
        // line. Nothing is created, so the returned path is free only until something else takes
        // it.
        int count = 1;
        while (Files.exists(targetPath)) {
            if (!Files.isDirectory(targetPath)) {
                log.error("[FileManager] Warning: A file exists with the same name as the desired client folder: " + targetPath);
            }
            targetPath = baseDir.resolve(baseFolderName + "_" + count);
            count++;
            if (count > 1000) {
                throw new IOException("Failed to generate unique folder path for client '" + client.getName() + "' after 1000 attempts.");
            }
        }
        log.info("[FileManager] Generated folder path for client '" + client.getName() + "': " + targetPath.toString());
        return targetPath.toString();
    }

    /**
     * createDirectories also makes missing parents and does nothing if the folder already exists
     * as a directory, so this can be called repeatedly.
     */
    public void createClientAttachmentFolder(Client client) throws IOException {
        if (client == null || client.getAttachmentsFolder() == null) {
            throw new NullPointerException("Client or client attachment folder path cannot be null for creating folder.");
        }
        Files.createDirectories(Paths.get(client.getAttachmentsFolder()));
    }

    public void addClientAttachments(Client client, List<File> filesToCopy) throws IOException {
        if (client == null || client.getAttachmentsFolder() == null || filesToCopy == null) {
            throw new NullPointerException("Client, client attachment folder path, or files list cannot be null for adding attachments.");
        }

        Path attachmentsDir = Paths.get(client.getAttachmentsFolder());
        // Makes sure the target folder exists before copying, so the first copy doesn't fail on a
        // missing directory.
        createClientAttachmentFolder(client);

        // A bad entry raises failedCount and adds a line to errorSummary. The loop never stops
        // early, so every valid file is still attempted and the one exception at the end lists
        // every problem.
        int failedCount = 0;
        int successCount = 0;
        StringBuilder errorSummary = new StringBuilder();

        for (File fileToCopy : filesToCopy) {
            // Null entries, missing paths and directories are skipped and counted as failures.
            if (fileToCopy == null || !fileToCopy.exists() || !fileToCopy.isFile()) {
                log.error("[FileManager] Skipping invalid file: " + (fileToCopy != null ? fileToCopy.getName() : "null"));
                failedCount++;
                errorSummary.append("Skipped invalid file: ").append(fileToCopy != null ? fileToCopy.getName() : "null").append("\n");
                continue;
            }

            String originalFileName = fileToCopy.getName();
            String base = originalFileName;
            String ext = "";

            int lastDotIndex = originalFileName.lastIndexOf('.');
            // The extension is split off only when the last dot is neither the first nor the last
            // character. report.pdf gives base "report" and ext ".pdf", so a clash becomes
            // report_1.pdf. Names like .gitignore or notes. keep the whole name as base and get _1
            // added at the end.
            if (lastDotIndex > 0 && lastDotIndex < originalFileName.length() - 1) {
                base = originalFileName.substring(0, lastDotIndex);
                ext = originalFileName.substring(lastDotIndex);
            }

            Path targetPath = attachmentsDir.resolve(originalFileName);
            int count = 1;
            // Uses the same suffix probing as folder names. Past 1000 attempts the file is given
            // up and its target set to null, so the copy below is skipped.
            while (Files.exists(targetPath)) {
                targetPath = attachmentsDir.resolve(base + "_" + count + ext);
                count++;
                if (count > 1000) {
                    log.error("[FileManager] Failed to find unique name for file '" + originalFileName + "' after 1000 attempts.");
                    failedCount++;
                    errorSummary.append("Failed to find unique name for file: ").append(originalFileName).append("\n");
                    targetPath = null;
                    break;
                }
            }

            if (targetPath == null) continue;

            try {
                // Files.copy without REPLACE_EXISTING throws if the target appeared after the
                // exists check. That case ends up in the IOException branch and counts as an
                // ordinary failure.
                Files.copy(fileToCopy.toPath(), targetPath);
                successCount++;
            } catch (IOException e) {
                log.error("[FileManager] Error copying file '" + fileToCopy.getName() + "' to '" + targetPath + "': " + e.getMessage());
                failedCount++;
                errorSummary.append("Error copying '").append(fileToCopy.getName()).append("': ").append(e.getMessage()).append("\n");
            } catch (SecurityException e) {
                log.error("[FileManager] Security error copying file '" + fileToCopy.getName() + "' to '" + targetPath + "': " + e.getMessage());
                failedCount++;
                errorSummary.append("Security error copying '").append(fileToCopy.getName()).append("': ").append(e.getMessage()).append("\n");
            }
        }

        log.info("[FileManager] Attachment copy complete for client '" + client.getName() + "'. Success: " + successCount + ", Failed: " + failedCount);
        // Files already copied stay in place when this is thrown. The caller learns only how many
        // failed and why.
        if (failedCount > 0) {
            throw new IOException("Failed to copy " + failedCount + " file(s):\n" + errorSummary.toString());
        }
    }

    /**
     * Turns every character that is not Arabic script, an ASCII letter or digit (\p{Alnum} without
     * the Unicode flag), or a hyphen into an underscore, then collapses runs of underscores. For
     * example, "Ali & Sons." becomes "Ali___Sons_" and then "Ali_Sons_".
     */
    public String sanitizeFolderName(String name) {
        if (name == null) return "_null_";
        String sanitized = name.replaceAll("[^\\p{IsArabic}\\p{Alnum}-]", "_");
        sanitized = sanitized.replaceAll("\\s+", "_");
        sanitized = sanitized.replaceAll("_+", "_");
        sanitized = sanitized.trim();
        return sanitized;
    }

    public void refreshClientAttachments(Client client) throws IOException {
        if (client == null || client.getAttachmentsFolder() == null) {
            throw new NullPointerException("Client or client attachment folder path cannot be null for refreshing attachments.");
        }

        // The list is cleared first, so when the folder is missing it ends up empty rather than
        // keeping stale entries.
        client.getAttachments().clear();
        Path attachmentsDir = Paths.get(client.getAttachmentsFolder());

        if (Files.exists(attachmentsDir) && Files.isDirectory(attachmentsDir)) {
            // Lists only the direct children, not subfolders. try-with-resources closes the
            // directory handle that Files.list keeps open until the stream is closed.
            try (Stream<Path> stream = Files.list(attachmentsDir)) {
                stream.filter(Files::isRegularFile)
                        .map(Path::toFile)
                        .forEach(client.getAttachments()::add);
            } catch (IOException | SecurityException e) {
                log.error("[FileManager] Error reading attachments directory '" + attachmentsDir + "': " + e.getMessage());
                // Rethrows as IOException with the original as cause, so a SecurityException also
                // reaches callers as a checked IOException.
                throw new IOException("Error reading attachments directory: " + attachmentsDir, e);
            }
        } else {
            log.info("[FileManager] Attachments directory does not exist or is not a directory: " + attachmentsDir);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // LITIGANT FOLDERS
    // ════════════════════════════════════════════════════════════════════════

    public String createLitigantFolder(Litigant litigant) throws IOException {
        if (litigant == null || litigant.getName() == null) {
            throw new NullPointerException("Litigant or litigant name cannot be null for creating folder.");
        }
        // Litigant folders live under clientsDir/litigants, which is created on demand.
        Path baseDir = AppPaths.clientsDir.resolve("litigants");
        Files.createDirectories(baseDir);

        // The id is part of the base name, so two litigants with the same name get separate
        // folders without needing a suffix. For example, "Sara" with id 7 gives Sara_7.
        String baseFolderName = sanitizeFolderName(litigant.getName() + "_" + litigant.getId());
        Path targetPath = baseDir.resolve(baseFolderName);

        int count = 1;
        while (Files.exists(targetPath)) {
            targetPath = baseDir.resolve(baseFolderName + "_" + count);
            count++;
            if (count > 1000) {
                throw new IOException("Failed to generate unique folder path for litigant '" + litigant.getName() + "' after 1000 attempts.");
            }
        }

        // Unlike the client variant, the folder is created here. The path is returned but not
        // stored on the litigant, whereas createCompanyFolder does store it.
        Files.createDirectories(targetPath);
        log.info("[FileManager] Created litigant folder: " + targetPath.toString());
        return targetPath.toString();
    }

    public void addLitigantAttachments(Litigant litigant, List<File> filesToCopy) throws IOException {
        // Follows the same flow as addClientAttachments: ensure the folder exists, copy each file
        // with _N renaming, then throw one summary IOException if anything failed.
        if (litigant == null || litigant.getAttachmentsFolder() == null || filesToCopy == null) {
            throw new NullPointerException("Litigant, litigant attachment folder path, or files list cannot be null for adding attachments.");
        }

        Path attachmentsDir = Paths.get(litigant.getAttachmentsFolder());
        Files.createDirectories(attachmentsDir);

        int failedCount = 0;
        int successCount = 0;
        StringBuilder errorSummary = new StringBuilder();

        for (File fileToCopy : filesToCopy) {
            if (fileToCopy == null || !fileToCopy.exists() || !fileToCopy.isFile()) {
                log.error("[FileManager] Skipping invalid file: " + (fileToCopy != null ? fileToCopy.getName() : "null"));
                failedCount++;
                continue;
            }

            String originalFileName = fileToCopy.getName();
            String base = originalFileName;
            String ext = "";

            int lastDotIndex = originalFileName.lastIndexOf('.');
            // Uses the same extension rule as the client method, so a leading or trailing dot
            // keeps the whole name as the base.
            if (lastDotIndex > 0 && lastDotIndex < originalFileName.length() - 1) {
                base = originalFileName.substring(0, lastDotIndex);
                ext = originalFileName.substring(lastDotIndex);
            }

            Path targetPath = attachmentsDir.resolve(originalFileName);
            int count = 1;
            while (Files.exists(targetPath)) {
                targetPath = attachmentsDir.resolve(base + "_" + count + ext);
                count++;
                if (count > 1000) {
                    log.error("[FileManager] Failed to find unique name for file '" + originalFileName + "' after 1000 attempts.");
                    failedCount++;
                    targetPath = null;
                    break;
                }
            }

            if (targetPath == null) continue;

            // Only IOException is caught here, so a SecurityException from the copy propagates and
            // ends the whole batch.
            try {
                Files.copy(fileToCopy.toPath(), targetPath);
                successCount++;
            } catch (IOException e) {
                log.error("[FileManager] Error copying file '" + fileToCopy.getName() + "' to '" + targetPath + "': " + e.getMessage());
                failedCount++;
                errorSummary.append("Error copying '").append(fileToCopy.getName()).append("': ").append(e.getMessage()).append("\n");
            }
        }

        log.info("[FileManager] Litigant attachment copy complete. Success: " + successCount + ", Failed: " + failedCount);
        if (failedCount > 0) {
            throw new IOException("Failed to copy " + failedCount + " file(s):\n" + errorSummary.toString());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // COMPANY FOLDERS
    // ════════════════════════════════════════════════════════════════════════

    public String createCompanyFolder(Matter company) throws IOException {
        if (company == null || company.getTitle() == null) {
            throw new NullPointerException("Company or company name cannot be null for creating folder.");
        }
        // Company folders go under clientsDir/companies, and the Matter's title and id together
        // form the base name.
        Path baseDir = AppPaths.clientsDir.resolve("companies");
        Files.createDirectories(baseDir);

        String baseFolderName = sanitizeFolderName(company.getTitle() + "_" + company.getId());
        Path targetPath = baseDir.resolve(baseFolderName);

        int count = 1;
        while (Files.exists(targetPath)) {
            targetPath = baseDir.resolve(baseFolderName + "_" + count);
            count++;
            if (count > 1000) {
                throw new IOException("Unable to create unique company folder after 1000 attempts.");
            }
        }

        Files.createDirectories(targetPath);
        // Stores the new path on the Matter, so addCompanyAttachments can be called right after
        // without setting the attachments folder separately.
        company.setAttachmentsFolder(targetPath.toString());
        log.info("[FileManager] Created company folder: " + targetPath);
        return targetPath.toString();
    }

    public void addCompanyAttachments(Matter company, List<File> filesToCopy) throws IOException {
        if (company == null || company.getAttachmentsFolder() == null || filesToCopy == null) {
            throw new NullPointerException("Company, company attachment folder path, or files list cannot be null.");
        }

        Path attachmentsDir = Paths.get(company.getAttachmentsFolder());
        Files.createDirectories(attachmentsDir);

        int failedCount = 0;
        int successCount = 0;
        StringBuilder errorSummary = new StringBuilder();

        for (File fileToCopy : filesToCopy) {
            // Null, nonexistent and non-regular-file entries are rejected here. They are counted
            // but add no log line and no summary entry.
            if (fileToCopy == null || !fileToCopy.exists() || !fileToCopy.isFile()) {
                failedCount++;
                continue;
            }

            String originalFileName = fileToCopy.getName();
            String base = originalFileName;
            String ext = "";
            int lastDot = originalFileName.lastIndexOf('.');

            // Any dot after the first character splits the name. For example, "draft." gives base
            // "draft" and ext ".", so a clash becomes "draft_1.".
            if (lastDot > 0) {
                base = originalFileName.substring(0, lastDot);
                ext = originalFileName.substring(lastDot);
            }

            Path targetPath = attachmentsDir.resolve(originalFileName);
            int count = 1;
            while (Files.exists(targetPath)) {
                targetPath = attachmentsDir.resolve(base + "_" + count + ext);
                count++;
                if (count > 1000) {
                    failedCount++;
                    targetPath = null;
                    break;
                }
            }

            if (targetPath == null) continue;

            // Each successful copy creates a new file and never overwrites one, since the target
            // was probed as absent just before.
            try {
                Files.copy(fileToCopy.toPath(), targetPath);
                successCount++;
            } catch (IOException e) {
                failedCount++;
                errorSummary.append("Error copying '").append(fileToCopy.getName()).append("': ").append(e.getMessage()).append("\n");
            }
        }

        log.info("[FileManager] Company attachment copy complete. Success: " + successCount + ", Failed: " + failedCount);
        if (failedCount > 0) {
            throw new IOException("Failed to copy " + failedCount + " file(s):\n" + errorSummary.toString());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // JUDGMENTS FOLDER
    // ════════════════════════════════════════════════════════════════════════

    /**
     * يُنسخ الملف إلى مجلد الأحكام.
     * @return المسار المطلق للملف المنسوخ
     */
    public String copyJudgmentAttachment(File file) throws IOException {
        // Unlike the batch methods, a single bad input is rejected at once with
        // IllegalArgumentException instead of being counted.
        if (file == null || !file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("File is null or does not exist.");
        }

        // All judgment files share one flat folder, so name clashes between judgments are resolved
        // only by the _N suffix.
        Path attachmentsDir = AppPaths.judgmentsDir;
        Files.createDirectories(attachmentsDir);

        String originalFileName = file.getName();
        String base = originalFileName;
        String ext = "";

        int lastDot = originalFileName.lastIndexOf('.');
        if (lastDot > 0) {
            base = originalFileName.substring(0, lastDot);
            ext = originalFileName.substring(lastDot);
        }

        Path targetPath = attachmentsDir.resolve(originalFileName);
        int count = 1;
        while (Files.exists(targetPath)) {
            targetPath = attachmentsDir.resolve(base + "_" + count + ext);
            count++;
            if (count > 1000) {
                // With only one file to copy, running out of names is an error rather than a
                // skipped entry.
                throw new IOException("Failed to find unique name for file '" + originalFileName + "' after 1000 attempts.");
            }
        }

        Files.copy(file.toPath(), targetPath);
        log.info("[FileManager] Copied judgment attachment to: " + targetPath);
        // Returns the absolute form, while the folder methods return the path as resolved from
        // AppPaths.
        return targetPath.toAbsolutePath().toString();
    }
}
