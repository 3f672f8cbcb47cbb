/*
 * Makes sure a Windows desktop shortcut to the application exists on first launch.
 * ensureDesktopShortcut reads a "check done" flag through SettingsStore, sets it, and calls
 * createDesktopShortcut only if neither the user's Desktop folder nor the OneDrive Desktop folder
 * already holds the .lnk file. Creating the shortcut means choosing a launch target from the files
 * found next to the running code, finding or extracting an icon, and then running a generated
 * PowerShell script that uses the WScript.Shell COM object to write the shortcut. Every public
 * method catches its own exceptions and reports failure as false instead of throwing.
 */
package com.example.demo.utilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the Windows desktop shortcut for AlMohamy so users can launch the app directly.
 */
public final class DesktopShortcut {

    private static final Logger logger = LoggerFactory.getLogger(DesktopShortcut.class);

    /**
     * The same file name is used both to detect an existing shortcut and as the name the
     * PowerShell script saves.
     */
    private static final String shortcutFileName = "المحامي.lnk";
    /**
     * Settings key whose stored value "true", compared case-insensitively, marks the first-launch
     * check as finished.
     */
    private static final String checkDoneKey = "desktop_shortcut_initial_check_done";

    private DesktopShortcut() {
    }

    public static boolean desktopShortcutExists() {
        try {
            Path desktopPath = desktopPath();
            // These checks look only at user.home/Desktop and user.home/OneDrive/Desktop; a
            // desktop folder moved elsewhere is not searched, so the shortcut can be reported
            // missing even if it exists there.
            if (desktopPath != null && Files.exists(desktopPath.resolve(shortcutFileName))) {
                return true;
            }

            Path oneDrivePath = oneDriveDesktopPath();
            if (oneDrivePath != null && Files.exists(oneDrivePath.resolve(shortcutFileName))) {
                return true;
            }

            return false;
        } catch (Exception e) {
            logger.warn("[SHORTCUT] Error checking existing shortcut: {}", e.getMessage());
            return false;
        }
    }

    public static boolean createDesktopShortcut() {
        try {
            logger.info("[SHORTCUT] Starting desktop shortcut creation...");

            Path appDir = appDirectory();
            Path iconPath = resolveIconPath(appDir);

            String targetPath;
            String arguments = "";
            // The working directory defaults to the application directory and is overridden only
            // by the branches that launch from a target subfolder or a located jar.
            String workingDirectory = appDir.toAbsolutePath().toString();

            Path exePath = appDir.resolve("AlMohamy.exe");
            Path bundledJavaPath = appDir.resolve("jre").resolve("bin").resolve("javaw.exe");
            Path jarPath = appDir.resolve("AlMohamy.jar");

            Path exePathTarget = appDir.resolve("target").resolve("jpackage-appimage").resolve("AlMohamy").resolve("AlMohamy.exe");
            Path bundledJavaPathTarget = appDir.resolve("target").resolve("AlMohamy").resolve("jre").resolve("bin").resolve("javaw.exe");
            Path jarPathTarget = appDir.resolve("target").resolve("AlMohamy").resolve("AlMohamy.jar");
            Path appImagePath = appDir.resolve("target").resolve("app-image").resolve("AlMohamy.jar");

            // Candidates are tried in a fixed order: a native exe next to the code, then a bundled
            // javaw.exe with its jar, then the same two layouts under target. The first match
            // wins, so an exe always beats a jar launch.
            if (Files.exists(exePath)) {
                targetPath = exePath.toAbsolutePath().toString();
            } else if (Files.exists(bundledJavaPath) && Files.exists(jarPath)) {
                targetPath = bundledJavaPath.toAbsolutePath().toString();
                arguments = "-Dfile.encoding=UTF-8 -jar \"" + jarPath.toAbsolutePath().toString() + "\"";
            } else if (Files.exists(exePathTarget)) {
                targetPath = exePathTarget.toAbsolutePath().toString();
                workingDirectory = exePathTarget.getParent().toAbsolutePath().toString();
            } else if (Files.exists(bundledJavaPathTarget) && Files.exists(jarPathTarget)) {
                targetPath = bundledJavaPathTarget.toAbsolutePath().toString();
                arguments = "-Dfile.encoding=UTF-8 -jar \"" + jarPathTarget.toAbsolutePath().toString() + "\"";
                workingDirectory = jarPathTarget.getParent().toAbsolutePath().toString();
            } else {
                // Last resort: use the running JVM's javaw.exe, or the bare name "javaw.exe" to be
                // resolved through PATH when launched. If no jar is found at all, the shortcut
                // gets empty arguments and keeps the application directory as its working
                // directory.
                Path javaHome = Paths.get(System.getProperty("java.home"), "bin", "javaw.exe");
                targetPath = Files.exists(javaHome) ? javaHome.toAbsolutePath().toString() : "javaw.exe";
                Path launchJar = Files.exists(jarPath) ? jarPath
                        : (Files.exists(jarPathTarget) ? jarPathTarget
                        : (Files.exists(appImagePath) ? appImagePath : null));
                if (launchJar != null) {
                    arguments = "-Dfile.encoding=UTF-8 -jar \"" + launchJar.toAbsolutePath().toString() + "\"";
                    workingDirectory = launchJar.getParent().toAbsolutePath().toString();
                }
            }

            // The ",0" suffix selects the first icon in the .ico file, which is the form
            // IconLocation expects; an empty string makes the script leave the icon unset.
            String iconLocation = iconPath != null ? iconPath.toAbsolutePath().toString() + ",0" : "";

            // Every interpolated value sits inside single-quoted PowerShell literals, which is why
            // targetPath, arguments, workingDirectory and iconLocation go through
            // escapePowerShell. The script saves the shortcut in the temp folder, copies it over
            // any existing desktop file, deletes the temp copy, and also copies it to the OneDrive
            // Desktop when that folder exists and differs from the desktop path.
            String psCommand = String.format("""
                    $desktop = [Environment]::GetFolderPath('Desktop');
                    $tempLnk = [System.IO.Path]::Combine([System.IO.Path]::GetTempPath(), 'AlMohamy_temp.lnk');
                    $finalLnk = [System.IO.Path]::Combine($desktop, '%s');
                    $ws = New-Object -ComObject WScript.Shell;
                    $s = $ws.CreateShortcut($tempLnk);
                    $s.TargetPath = '%s';
                    $s.Arguments = '%s';
                    $s.WorkingDirectory = '%s';
                    if ('%s' -ne '') { $s.IconLocation = '%s'; }
                    $s.Description = 'AlMohamy - Legal Office Management';
                    $s.Save();
                    [System.IO.File]::Copy($tempLnk, $finalLnk, $true);
                    [System.IO.File]::Delete($tempLnk);
                    $userProfile = [Environment]::GetFolderPath('UserProfile');
                    $oneDriveDesktop = [System.IO.Path]::Combine($userProfile, 'OneDrive', 'Desktop');
                    if ((Test-Path $oneDriveDesktop) -and ($oneDriveDesktop -ne $desktop)) {
                        $oneDriveFinal = [System.IO.Path]::Combine($oneDriveDesktop, '%s');
                        [System.IO.File]::Copy($finalLnk, $oneDriveFinal, $true);
                    }
                    """,
                    shortcutFileName,
                    escapePowerShell(targetPath),
                    escapePowerShell(arguments),
                    escapePowerShell(workingDirectory),
                    escapePowerShell(iconLocation),
                    escapePowerShell(iconLocation),
                    shortcutFileName);

            // PowerShell's -EncodedCommand expects Base64 of UTF-16LE bytes; encoding the script
            // this way also avoids command-line quoting issues with the multi-line text.
            byte[] commandBytes = psCommand.getBytes(StandardCharsets.UTF_16LE);
            String encodedCommand = Base64.getEncoder().encodeToString(commandBytes);

            ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-NonInteractive",
                    "-ExecutionPolicy", "Bypass",
                    "-EncodedCommand", encodedCommand
            );
            // Merging stderr into stdout lets a single reader drain everything, and the combined
            // text is logged if the exit code is non-zero.
            pb.redirectErrorStream(true);

            Process process = pb.start();

            String output;
            // Output is read fully before waitFor so that a full pipe buffer cannot block the
            // child process while this thread waits for it to exit.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                output = reader.lines().collect(Collectors.joining("\n"));
            }

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                logger.info("[SHORTCUT] ✅ Desktop shortcut created successfully!");
                // A successful creation also records the check as done, so later
                // ensureDesktopShortcut calls skip creation even when this method was called
                // directly.
                markInitialCheckDone();
                return true;
            } else {
                logger.error("[SHORTCUT] ❌ PowerShell failed with exit code: {}. Output: {}", exitCode, output);
                return false;
            }
        } catch (Exception e) {
            logger.error("[SHORTCUT] Failed to create desktop shortcut: " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean ensureDesktopShortcut() {
        boolean checkDone = isInitialCheckDone();
        if (!checkDone) {
            // The flag is saved before the existence check and before creation, so creation is
            // attempted at most once: if it fails, later launches will not try again. The method
            // returns true only when a shortcut was created during this call.
            markInitialCheckDone();
            if (!desktopShortcutExists()) {
                logger.info("[SHORTCUT] First launch detected without desktop shortcut. Creating one now...");
                return createDesktopShortcut();
            }
        }
        return false;
    }

    public static boolean isInitialCheckDone() {
        String value = SettingsStore.getProperty(checkDoneKey, "false");
        return "true".equalsIgnoreCase(value);
    }

    public static void markInitialCheckDone() {
        SettingsStore.setProperty(checkDoneKey, "true");
        SettingsStore.saveSettings();
    }

    private static Path desktopPath() {
        String userHome = System.getProperty("user.home");
        return userHome != null ? Paths.get(userHome, "Desktop") : null;
    }

    private static Path oneDriveDesktopPath() {
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            Path oneDrive = Paths.get(userHome, "OneDrive", "Desktop");
            if (Files.exists(oneDrive)) {
                return oneDrive;
            }
        }
        return null;
    }

    private static Path appDirectory() {
        try {
            Path codePath = Paths.get(DesktopShortcut.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When the code source is a jar file, its folder is the application directory; when it
            // is a classes directory, or the lookup throws, the process working directory is used
            // instead.
            if (Files.isRegularFile(codePath)) {
                return codePath.getParent();
            }
        } catch (Exception ignored) {
        }
        return Paths.get(System.getProperty("user.dir", "."));
    }

    private static Path resolveIconPath(Path appDir) {
        try {
            Path icoPath = appDir.resolve("app_icon.ico");
            if (Files.exists(icoPath)) {
                return icoPath;
            }

            Path icoPathDev = appDir.resolve("src").resolve("main").resolve("resources")
                    .resolve("com").resolve("example").resolve("demo").resolve("icons").resolve("app_icon.ico");
            if (Files.exists(icoPathDev)) {
                return icoPathDev;
            }

            Path icoPathTarget = appDir.resolve("target").resolve("AlMohamy").resolve("app_icon.ico");
            if (Files.exists(icoPathTarget)) {
                return icoPathTarget;
            }

            // Icon lookup order is: next to the app, the source resources tree, the target output,
            // and finally the file under AppPaths.dataDir. If none of these exists, the icon
            // bundled on the classpath is copied there so a later call can find it on disk.
            Path icoPathData = AppPaths.dataDir.resolve("app_icon.ico");
            if (Files.exists(icoPathData)) {
                return icoPathData;
            }

            try (InputStream iconStream = DesktopShortcut.class.getResourceAsStream("/com/example/demo/icons/app_icon.ico")) {
                if (iconStream != null) {
                    if (icoPathData.getParent() != null && !Files.exists(icoPathData.getParent())) {
                        Files.createDirectories(icoPathData.getParent());
                    }
                    Files.copy(iconStream, icoPathData, StandardCopyOption.REPLACE_EXISTING);
                    return icoPathData;
                }
            }
        } catch (Exception e) {
            // Any I/O failure here only costs the shortcut its icon; the caller still creates the
            // shortcut with an empty icon location.
            logger.warn("[SHORTCUT] Could not ensure app_icon.ico: " + e.getMessage());
        }
        return null;
    }

    private static String escapePowerShell(String str) {
        if (str == null) {
            return "";
        }
        // Inside a single-quoted PowerShell string a quote is written as two quotes, so a value
        // such as O'Brien becomes O''Brien. A null value becomes an empty literal.
        return str.replace("'", "''");
    }
}
