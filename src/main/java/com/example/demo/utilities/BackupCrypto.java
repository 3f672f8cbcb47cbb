/*
 * Encrypts zip backups into a self-describing file, decrypts them back, hashes files with SHA-256
 * and prunes old backups. encryptFile and decryptFile share one layout: the magic header, a random
 * salt, a random IV, then the AES-GCM stream. The constants below fix the byte offsets both sides
 * rely on. Both rebuild the key with deriveKey from the password and the stored salt. Both zero
 * the caller's password array: encryptFile always, and decryptFile once the header has been read,
 * so a caller needing the password again must pass a copy. The class holds no mutable state and
 * every method is static.
 */
package com.example.demo.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تشفير واستعادة نُسخ النسخ الاحتياطي عبر JCA.
 *
 * <p>صيغة الملف المشفّر (الامتداد الافتراضي {@code .abak}):</p>
 * <pre>
 *   [ 5 بايت سحرية: ABAK1 ] [ 16 بايت ملح PBKDF2 ] [ 12 بايت IV ] [ بايتات AES-256-GCM (+وسم) ]
 * </pre>
 *
 * <p>مفتاح AES-256 يُشتقّ من كلمة السر عبر PBKDF2WithHmacSHA256 (210,000 تكرار).
 * وضع GCM يضيف وسم مصادقة يكشف أي عبث بالملف أو كلمة سر خاطئة.</p>
 *
 * <p>كما يوفّر دوال مساعدة عامة: SHA-256 لملف/بايتات، وتدوير النُسخ الاحتياطي
 * (الاحتفاظ بآخر N نسخة).</p>
 */
public final class BackupCrypto {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupCrypto.class);

    /** الامتداد الرسمي للنسخة الاحتياطية المشفّرة. */
    public static final String BACKUP_EXTENSION = ".abak";

    /**
     * Written first and compared byte for byte on read, and also probed by isEncryptedBackup, so
     * changing it makes existing .abak files unreadable.
     */
    private static final byte[] MAGIC_HEADER = {'A', 'B', 'A', 'K', '1'};
    /**
     * After the 5 magic bytes, the salt occupies bytes 5 to 20 and the IV bytes 21 to 32, so
     * ciphertext always starts at offset 33.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    /**
     * Iteration count and key size are not stored in the file, so changing either makes previously
     * encrypted files fail the tag check on decrypt.
     */
    private static final int PBKDF2_ITERATIONS = 210_000;
    private static final int KEY_BITS = 256;
    /**
     * A 128-bit tag is 16 bytes appended by the cipher, so an encrypted file is 33 + plaintext
     * length + 16 bytes long.
     */
    private static final int TAG_BITS = 128;

    private BackupCrypto() { /* منع الإنشاء */ }

    /**
     * هل الملف نسخة احتياطية مشفّرة (حسب الامتداد أو الترويسة السحرية)؟
     */
    public static boolean isEncryptedBackup(Path file) {
        if (file == null) {
            return false;
        }
        // The extension test is case-insensitive and answers without opening the file, so any name
        // ending in .abak counts regardless of its content.
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(BACKUP_EXTENSION)) {
            return true;
        }
        // Otherwise the first five bytes are compared with the magic header; a short read, a
        // missing file or any I/O error yields false.
        try (InputStream in = Files.newInputStream(file)) {
            byte[] header = new byte[MAGIC_HEADER.length];
            int read = in.read(header);
            return read == MAGIC_HEADER.length && Arrays.equals(header, MAGIC_HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    // ======================================================================
    // تشفير / فك تشفير
    // ======================================================================

    /**
     * يشفّر نسخة مضغوطة (zip) ويكتب ملفاً مشفّراً بجانبها، ثم يحذف المصدر غير المشفّر.
     *
     * @param plainZip ملف النسخة المضغوطة (zip)
     * @param password كلمة سر المستخدم (لا تُخزَّن)
     * @return مسار الملف المشفّر (.abak)
     */
    public static Path encryptFile(Path plainZip, char[] password) throws Exception {
        // Rejects null or fewer than 4 characters before any file is created; this path throws
        // before the try, so the password is not wiped here.
        checkPassword(password);

        // A fresh random salt and IV per file make two encryptions of the same zip with the same
        // password differ; both stay in clear in the header because decryption needs them.
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);

        SecretKeySpec key = deriveKey(password, salt);
        // Only the last extension is replaced: backup_1.zip becomes backup_1.abak beside it, while
        // a name with no dot or only a leading dot keeps its whole name and gains .abak.
        Path target = plainZip.resolveSibling(stripExtension(plainZip.getFileName().toString()) + BACKUP_EXTENSION);
        // Output goes to backup_1.abak.part first, so the final name only appears after the whole
        // stream has been written.
        Path tmp = target.resolveSibling(target.getFileName().toString() + ".part");

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));

            try (InputStream in = Files.newInputStream(plainZip);
                 OutputStream out = Files.newOutputStream(tmp)) {
                // The header is written to the raw stream before the cipher wraps it, so it stays
                // readable for decryptFile.
                out.write(MAGIC_HEADER);
                out.write(salt);
                out.write(iv);
                // Closing the CipherOutputStream runs the final cipher step that appends the GCM
                // tag, and also closes out; the loop stops when read returns 0 or -1.
                try (CipherOutputStream cos = new CipherOutputStream(out, cipher)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        cos.write(buf, 0, n);
                    }
                }
            }

            // كتابة ذرّية: ننقل الملف المؤقت إلى الاسم النهائي ثم نحذف المصدر
            try {
                // Atomic rename first; where the file system cannot do that, a plain move that
                // overwrites an existing target is used.
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The plaintext zip is deleted only after the encrypted file is in place.
            Files.deleteIfExists(plainZip);
            LOGGER.info("نسخة مشفرة جاهزة: {}", target.getFileName());
            return target;
        } catch (Exception e) {
            // On any failure both the partial and final encrypted files are removed and the
            // original exception is rethrown unchanged.
            Files.deleteIfExists(tmp);
            Files.deleteIfExists(target);
            throw e;
        } finally {
            // Runs on success and failure alike, so the caller's password array is zeroed either
            // way.
            wipePassword(password);
            wipeKey(key);
        }
    }

    /**
     * يفكّ تشفير ملف {@code .abak} إلى ملف zip مؤقت ويعيد مساره (يجب على المستدعي
     * حذفه بعد الاستعادة). يحذف الملف المؤقت تلقائياً عند فشل فك التشفير.
     *
     * @param encrypted ملف النسخة المشفّرة
     * @param password  كلمة السر
     */
    public static Path decryptFile(Path encrypted, char[] password) throws Exception {
        checkPassword(password);

        // The temporary zip is created in the default temp directory before the header is
        // validated.
        Path tmpZip = Files.createTempFile("abak_decrypt_", ".zip");
        try (InputStream in = Files.newInputStream(encrypted)) {
            byte[] header = new byte[MAGIC_HEADER.length];
            // A short first read or wrong magic bytes abort with IOException before any key
            // derivation.
            if (in.read(header) != MAGIC_HEADER.length || !Arrays.equals(header, MAGIC_HEADER)) {
                throw new IOException("صيغة النسخة المشفرة غير صالحة");
            }
            // readFully loops until exactly 16 and then 12 bytes arrive, so a file cut inside the
            // header fails instead of yielding a short salt or IV.
            byte[] salt = readFully(in, SALT_LENGTH);
            byte[] iv = readFully(in, IV_LENGTH);

            SecretKeySpec key = deriveKey(password, salt);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));

                // GCM checks the tag at end of stream; a wrong password or altered bytes surface
                // as an IOException from the read, which the catch below turns into
                // SecurityException after deleting the temp zip.
                try (CipherInputStream cis = new CipherInputStream(in, cipher);
                     OutputStream out = Files.newOutputStream(tmpZip)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = cis.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // غالباً كلمة سر خاطئة أو ملف عابث — وسم GCM يفشل
                Files.deleteIfExists(tmpZip);
                throw new SecurityException("كلمة سر النسخة غير صحيحة أو الملف تالف", e);
            } finally {
                wipePassword(password);
                wipeKey(key);
            }
        } catch (Exception e) {
            Files.deleteIfExists(tmpZip);
            throw e;
        }
        return tmpZip;
    }

    // ======================================================================
    // SHA-256 + تدوير
    // ======================================================================

    /** يحسب SHA-256 (hex) لملف. */
    public static String fileSha256Hex(Path file) throws IOException {
        try {
            // Streams the file through the digest in 8 KiB chunks so large backups need not fit in
            // memory; each byte becomes two lowercase hex digits, giving 64 characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked algorithm error is rethrown as IOException to match the method's
            // declared exception.
            throw new IOException("SHA-256 غير متاح", e);
        }
    }

    /** يحسب SHA-256 (hex) لبايتات في الذاكرة. */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped unchecked because this method declares no exceptions.
            throw new IllegalStateException("SHA-256 غير متاح", e);
        }
    }

    /**
     * يُبقي آخر {@code keep} ملفاً من النُسخ داخل المجلد (.zip أو .abak) ويحذف الأقدم.
     *
     * @param directory مجلد النسخ
     * @param keep      عدد النُسخ المراد الاحتفاظ بها (1 فأكثر)
     */
    public static void pruneBackups(Path directory, int keep) throws IOException {
        // A null or missing directory, or keep below 1, makes this a no-op rather than deleting
        // every backup.
        if (directory == null || !Files.isDirectory(directory) || keep < 1) {
            return;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            List<Path> backups = stream
                    .filter(p -> {
                        // Only names starting with backup_ and ending in .zip or .abak, compared
                        // lower-case, are candidates; other files in the folder are never touched.
                        String n = p.getFileName().toString().toLowerCase();
                        return n.startsWith("backup_") && (n.endsWith(".zip") || n.endsWith(BACKUP_EXTENSION));
                    })
                    // الأحدث أولاً
                    .sorted((first, second) -> {
                        try {
                            // Arguments are swapped to sort newest first; a file whose
                            // modification time cannot be read compares equal to everything.
                            return Files.getLastModifiedTime(second).compareTo(Files.getLastModifiedTime(first));
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .toList();

            // Deletes indices keep and beyond: with 5 matches and keep 3, the two oldest at
            // indices 3 and 4 are removed.
            for (int i = keep; i < backups.size(); i++) {
                Files.deleteIfExists(backups.get(i));
                LOGGER.info("تدوير النسخ: حُذفت القديمة {}", backups.get(i).getFileName());
            }
        }
    }

    // ======================================================================
    // مساعدات داخلية
    // ======================================================================

    private static SecretKeySpec deriveKey(char[] password, byte[] salt) throws Exception {
        // The same password and salt always derive the same 256-bit key, which is how decryptFile
        // recovers the key used by encryptFile.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS);
        try {
            byte[] raw = factory.generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, "AES");
        } finally {
            // Zeroes the spec's own copy of the password whether derivation succeeds or throws.
            spec.clearPassword();
        }
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this keeps reading until exactly
     * length bytes are collected; end of stream first throws IOException.
     */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
        byte[] buf = new byte[64];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(buf, 0, Math.min(buf.length, remaining));
            if (read < 0) {
                throw new IOException("ملف النسخة مقطوع");
            }
            bos.write(buf, 0, read);
            remaining -= read;
        }
        return bos.toByteArray();
    }

    private static void checkPassword(char[] password) {
        if (password == null || password.length < 4) {
            throw new IllegalArgumentException("كلمة سر النسخة مطلوبة (4 أحرف على الأقل)");
        }
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name like .hidden whole instead of reducing it to an empty string.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** تصفير كلمة السر في الذاكرة (تقليل زمن وجودها). */
    private static void wipePassword(char[] password) {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
    }

    private static void wipeKey(SecretKeySpec key) {
        if (key != null) {
            Arrays.fill(key.getEncoded(), (byte) 0);
        }
    }
}
