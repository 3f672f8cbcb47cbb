/*
 * Builds a device fingerprint by hashing the processor ID, baseboard serial and manufacturer, read
 * through OSHI and joined with '|', with SHA-256 and encoding the 32-byte digest as a 44-character
 * Base64 string. The result is cached in a static field, and the synchronized getter ensures
 * concurrent first callers compute it once.
 */
package com.example.demo.licensing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * يُولِّد بصمة للجهاز (Machine Fingerprint) تُربَط بالترخيص.
 * <p>
 * البصمة هي تجزئة SHA-256 لمعرّف المعالج ورقم اللوحة الأم التسلسلي
 * والشركة المصنّعة، مُرمَّزة بـ Base64.
 */
public final class MachineFingerprint {

    private static final String DIGEST = "SHA-256";

    /**
     * Set only after a successful computation, then returned unchanged for the life of the JVM.
     */
    private static String cachedFingerprint = null;

    /**
     * يُولِّد/يُرجِع بصمة الجهاز.
     * <p>
     * تُحسب مرة واحدة ثم تُخزَّن مؤقتاً في الذاكرة.
     * </p>
     *
     * @return البصمة بترميز Base64
     */
    public static synchronized String getFingerprint() {
        if (cachedFingerprint != null) {
            return cachedFingerprint;
        }
        try {
            SystemInfo si                = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            CentralProcessor         proc = hal.getProcessor();
            ComputerSystem           sys  = hal.getComputerSystem();

            StringBuilder sb = new StringBuilder();
            // StringBuilder turns a null hardware value into the text "null"; the '|' separators
            // keep fields from blending, so "ab","c" and "a","bc" hash differently.
            sb.append(proc.getProcessorIdentifier().getProcessorID()).append('|');
            sb.append(sys.getBaseboard().getSerialNumber()).append('|');
            sb.append(sys.getManufacturer());

            byte[] raw = MessageDigest.getInstance(DIGEST)
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            cachedFingerprint = Base64.getEncoder().encodeToString(raw);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected; it is
            // rethrown unchecked.
            throw new RuntimeException("Could not generate machine fingerprint", e);
        }
        return cachedFingerprint;
    }
}
