/*
 * Authenticates lawyer accounts and holds the signed-in lawyer in one static slot shared by the
 * whole process. Passwords are hashed with PBKDF2-HMAC-SHA256 into a self-describing
 * "pbkdf2:iterations:salt:hash" string. Accounts that still hold a salted SHA-256 hex digest are
 * checked against that digest and rehashed to PBKDF2 on their first successful login. login and
 * registerFirstLawyer work through LawyerDaoImpl and then fill the current-lawyer slot, which
 * logout clears. The same PBKDF2 routine hashes recovery codes and secret answers after
 * normalising them, so small formatting differences in later input still verify.
 */
package com.example.demo.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;

public class LawyerAuth {
    private static final Logger log = Logger.getLogger(LawyerAuth.class.getName());
    /**
     * Single process-wide slot for the signed-in lawyer. login, registerFirstLawyer and
     * setCurrentLawyer write it, logout clears it, and it is null when nobody is signed in.
     */
    private static User currentLawyer = null;
    /**
     * One shared generator supplies login tokens, password salts and license keys.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    private static final int    TOKEN_BYTES     = 32;
    private static final String PBKDF2_PREFIX   = "pbkdf2:";
    /**
     * Only new hashes use this count. Verification reads the count stored inside each hash, so
     * changing this value leaves existing hashes verifiable.
     */
    private static final int    PBKDF2_ITERATIONS = 210_000;
    /**
     * Derived keys are 32 bytes, so the hash field of a stored string is 44 Base64 characters.
     */
    private static final int    PBKDF2_KEY_BITS   = 256;
    private static final int    SALT_BYTES        = 16;

    /**
     * Returns 64 lowercase hex characters, two for each of the 32 random bytes.
     */
    public static String generateToken() {
        byte[] b = new byte[TOKEN_BYTES];
        secureRandom.nextBytes(b);
        return toHex(b);
    }

    /**
     * Digests the salt's UTF-8 bytes followed by the text's and returns 64 lowercase hex
     * characters. The salt string is used as text, not hex-decoded. A null argument gives null
     * rather than an exception.
     */
    public static String sha256Hex(String text, String salt) {
        if (text == null || salt == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "SHA-256 not available", e);
            // Rethrown unchecked so callers need no checked-exception handling.
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * توليد هاش PBKDF2-SHA256 لكلمة المرور — يُستخدم للمحامي.
     * الصيغة المُخزَّنة: "pbkdf2:<iterations>:<salt_b64>:<hash_b64>"
     *
     * @param password كلمة المرور النصية
     * @return السلسلة المُشفَّرة الجاهزة للتخزين
     */
    public static String hashPassword(String password) {
        if (password == null || password.isEmpty())
            throw new IllegalArgumentException("كلمة المرور فارغة");
        // A fresh salt on every call means the same password hashed twice gives different strings,
        // so only verifyPbkdf2 can compare them.
        byte[] salt = new byte[SALT_BYTES];
        secureRandom.nextBytes(salt);
        byte[] hash = deriveDefaultKey(password.toCharArray(), salt);
        // The result has the form "pbkdf2:210000:", then 24 Base64 characters of the 16-byte salt,
        // a colon, and 44 characters of hash.
        return PBKDF2_PREFIX
                + PBKDF2_ITERATIONS + ":"
                + Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(hash);
    }

    /**
     * Checks the prefix only; the remaining fields are validated when verifyPbkdf2 parses them.
     */
    public static boolean isPbkdf2Hash(String stored) {
        return stored != null && stored.startsWith(PBKDF2_PREFIX);
    }

    public static boolean verifyPbkdf2(String password, String stored) {
        if (password == null || !isPbkdf2Hash(stored)) return false;
        try {
            // Standard Base64 never contains a colon, so a well-formed value splits into exactly
            // four fields. A missing field, a non-numeric count or bad Base64 throws and lands in
            // the catch below as false.
            String[] parts = stored.split(":");
            int    iterations = Integer.parseInt(parts[1]);
            byte[] salt       = Base64.getDecoder().decode(parts[2]);
            byte[] expected   = Base64.getDecoder().decode(parts[3]);
            // The stored key is compared at whatever length it has, so a hash that is not 32 bytes
            // long simply compares unequal.
            return MessageDigest.isEqual(expected,
                    deriveKey(password.toCharArray(), salt, iterations));
        } catch (Exception e) {
            log.warning("فشل التحقق PBKDF2: " + e.getMessage());
            return false;
        }
    }

    private static byte[] deriveDefaultKey(char[] password, byte[] salt) {
        return deriveKey(password, salt, PBKDF2_ITERATIONS);
    }

    /**
     * Any provider error becomes a RuntimeException. hashPassword lets it propagate, while
     * verifyPbkdf2 turns it into false.
     */
    private static byte[] deriveKey(char[] password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, PBKDF2_KEY_BITS);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return skf.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("PBKDF2 غير متاح على هذه المنصة", e);
        }
    }

    /**
     * Replaces the legacy SHA-256 value in the commercial register field with a PBKDF2 string,
     * blanks the postal code that held its salt, then saves the lawyer. A failure is only logged,
     * and the login still succeeds. Because the stored value stays non-PBKDF2, the upgrade is
     * attempted again at the next login.
     */
    private static void upgradeLawyerPassword(User lawyer, String rawPassword) {
        try {
            lawyer.setCommercialRegister(hashPassword(rawPassword));
            lawyer.setPostalCode("");
            LawyerDaoImpl.getInstance().updateLawyer(lawyer);
            log.info("تمت ترقية تخزين كلمة مرور المحامي إلى PBKDF2: " + lawyer.getCompanyName());
        } catch (Exception e) {
            log.warning("تعذر ترقية هاش كلمة المرور (ستُعاد المحاولة في الدخول القادم): " + e.getMessage());
        }
    }

    /**
     * Legacy path: saltHex is passed to sha256Hex as plain text. The comparison is case-sensitive,
     * so expectedHex must be lowercase hex to match.
     */
    public static boolean verifySha256Password(String password, String saltHex, String expectedHex) {
        if (password == null || saltHex == null || expectedHex == null) return false;
        String computed = sha256Hex(password, saltHex);
        return constantTimeEquals(computed, expectedHex);
    }

    /**
     * Every character pair's XOR is ORed into one result, so the loop always walks the full length
     * instead of stopping at the first difference. Only a length mismatch returns early.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        if (a.length() != b.length()) return false;
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking with 0xff turns a negative byte such as -1 into 255, which formats as "ff"
        // instead of a sign-extended value.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static User getCurrentLawyer() {
        return currentLawyer;
    }

    /**
     * Passing null clears the slot without logging anything.
     */
    public static void setCurrentLawyer(User lawyer) {
        LawyerAuth.currentLawyer = lawyer;
        if (lawyer != null) {
            log.info("Current lawyer set: " + lawyer.getName() + " (role: " + lawyer.getRole() + ")");
        }
    }

    /**
     * Returns false when nobody is signed in.
     */
    public static boolean isCurrentLawyerAdmin() {
        return currentLawyer != null && currentLawyer.isAdmin();
    }

    /**
     * With nobody signed in, this only leaves the slot null.
     */
    public static void logout() {
        if (currentLawyer != null) {
            log.info("Lawyer logged out: " + currentLawyer.getName());
        }
        currentLawyer = null;
    }

    // ─────────────────────────────────────────────────────────
    // Authentication
    // ─────────────────────────────────────────────────────────

    public static boolean hasAnyLawyer() {
        // An SQLException gives false, the same answer as an empty lawyers table.
        try {
            return LawyerDaoImpl.getInstance().getLawyerCount() > 0;
        } catch (SQLException e) {
            log.log(Level.WARNING, "Error checking for existing lawyers", e);
            return false;
        }
    }

    /**
     * التحقق من بيانات دخول المحامي.
     * <ol>
     *   <li>البحث بمعرّف الدخول.</li>
     *   <li>التحقق من كلمة المرور — PBKDF2 أولاً، ثم SHA-256 كنسخة احتياطية هجرة.</li>
     *   <li>ترقية فورية من SHA-256 إلى PBKDF2 عند نجاح الدخول بصيغة SHA-256.</li>
     * </ol>
     *
     * @param identifier معرّف الدخول
     * @param password   كلمة المرور النصية
     * @return كائن {@link User} عند النجاح، أو null عند الفشل
     */
    public static User login(String identifier, String password) {
        // Blank identifiers and empty passwords are rejected before any database access. The
        // password is not trimmed, so surrounding spaces count as part of it.
        if (identifier == null || identifier.trim().isEmpty()
                || password == null || password.isEmpty()) {
            return null;
        }
        try {
            // The lookup uses the trimmed identifier, while the log messages below print the
            // identifier as entered.
            User lawyer = LawyerDaoImpl.getInstance().getLawyerByIdentifier(identifier.trim());
            if (lawyer == null) {
                log.warning("Login failed: user identifier not found - " + identifier);
                return null;
            }
            if (!lawyer.isActive()) {
                log.warning("Login failed: account inactive - " + identifier);
                return null;
            }
            if (!lawyer.hasCompanyRegistration()) {
                // لا يملك بيانات دخول مُعيَّنة بعد
                log.warning("Login failed: no credentials set - " + identifier);
                return null;
            }

            // ── التحقق من كلمة المرور ────────────────────────────────────
            boolean valid;
            // The commercial register field holds the password hash. For legacy accounts, the
            // postal code field holds its SHA-256 salt.
            String stored = lawyer.getCommercialRegister();
            // The format is chosen by prefix alone. A null or non-PBKDF2 stored value goes down
            // the SHA-256 path, which returns false when the value or the postal code is null.
            if (isPbkdf2Hash(stored)) {
                valid = verifyPbkdf2(password, stored);
            } else {
                // محاولة SHA-256 كنسخة احتياطية (هجرة من الصيغة القديمة)
                valid = verifySha256Password(password, lawyer.getPostalCode(), stored);
            }
            if (!valid) {
                log.warning("Login failed: wrong password - " + identifier);
                return null;
            }

            // ── ترقية فورية إلى PBKDF2 عند نجاح SHA-256 القديم ──────────
            if (!isPbkdf2Hash(stored)) {
                // Reached only after a legacy match, because the raw password is needed to build
                // the PBKDF2 replacement.
                upgradeLawyerPassword(lawyer, password);
            }

            // The in-memory object gets a LocalDateTime, while updateLastLogin writes epoch
            // milliseconds to the database column.
            lawyer.setLastLogin(LocalDateTime.now());
            // A failure inside updateLastLogin is logged there and does not fail the login.
            updateLastLogin(lawyer.getId());
            setCurrentLawyer(lawyer);
            log.info("Login successful: " + identifier + " (" + lawyer.getName() + ")");
            return lawyer;
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Database error during login", e);
            return null;
        }
    }

    /**
     * تسجيل المحامي الأول في النظام (يمنح صلاحيات المدير).
     * يُخزَّن كلمة المرور دائماً بصيغة PBKDF2-SHA256.
     *
     * @param lawyer   بيانات المحامي
     * @param password كلمة المرور النصية
     * @return كائن {@link User} بعد الحفظ
     * @throws IllegalArgumentException إذا كانت البيانات غير صالحة
     */
    public static User registerFirstLawyer(User lawyer, String password) {
        // The minimum length here is 4 characters, while resetPassword requires 6.
        if (lawyer == null || password == null || password.length() < 4) {
            throw new IllegalArgumentException("بيانات غير صالحة للتسجيل");
        }
        // حفظ هاش PBKDF2 في السجل التجاري؛ الرمز البريدي يُترك فارغاً
        lawyer.setPostalCode("");
        // These fields are set on the caller's object before the insert, so they stay changed even
        // if addLawyer throws.
        lawyer.setCommercialRegister(hashPassword(password));
        // Role and active flag are forced, whatever the caller set.
        lawyer.setRole("ADMIN");
        lawyer.setActive(true);
        try {
            int id = LawyerDaoImpl.getInstance().addLawyer(lawyer);
            // Copying the generated ID back lets both the returned object and the current-lawyer
            // slot carry it.
            lawyer.setId(id);
            setCurrentLawyer(lawyer);
            log.info("First lawyer registered as ADMIN: " + lawyer.getName());
            return lawyer;
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Error registering first lawyer", e);
            // Rethrown as an unchecked exception that carries the SQL message.
            throw new RuntimeException("فشل في تسجيل المحامي: " + e.getMessage(), e);
        }
    }

    private static void updateLastLogin(int lawyerId) {
        // Uses its own connection from DatabaseManager.getConnection, separate from the DAO used
        // elsewhere in login.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(
                     "UPDATE lawyers SET last_login = ? WHERE id = ?")) {
            // Stores the current time as epoch milliseconds.
            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setInt(2, lawyerId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.log(Level.WARNING, "Could not update last_login for lawyer " + lawyerId, e);
        }
    }

    // ─────────────────────────────────────────────────────────
    // Recovery
    // ─────────────────────────────────────────────────────────

    /** تحويل LocalDateTime إلى الملي ثانية بتوقيت النظام المحلي */
    public static long toEpochMillis(LocalDateTime ldt) {
        // Null maps to 0. Otherwise the value is read in the JVM's default time zone, so the same
        // LocalDateTime gives different milliseconds on machines set to different zones.
        if (ldt == null) return 0L;
        return ldt.atZone(ZoneId.systemDefault())
                  .toInstant().toEpochMilli();
    }

    // =========================================================
    // Post-Activation Recovery Helpers
    // =========================================================

    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    /**
     * توليد رمز عشوائي بصيغة ALM-XXXX-XXXX-XXXX-XXXX
     */
    public static String generateLicenseKey() {
        // Produces "ALM-" followed by four groups of four characters joined by hyphens, 23
        // characters in all. Each character is drawn uniformly from CODE_ALPHABET.
        StringBuilder sb = new StringBuilder("ALM-");
        for (int group = 0; group < 4; group++) {
            if (group > 0) sb.append('-');
            for (int i = 0; i < 4; i++) {
                sb.append(CODE_ALPHABET.charAt(secureRandom.nextInt(CODE_ALPHABET.length())));
            }
        }
        return sb.toString();
    }

    /**
     * تطبيع رمز الحماية: إزالة كل ما ليس حرفاً لاتينياً أو رقماً، تحويل إلى حروف كبيرة.
     * يضمن أن الإدخال بـ "alm-1234" و"ALM1234" متطابقان.
     */
    public static String normalizeAlphanumeric(String value) {
        if (value == null) return "";
        // Example: "alm-7K2p-QX" becomes "ALM7K2PQX". Anything outside ASCII letters and digits is
        // dropped, including non-Latin digits.
        return value.replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
    }

    /**
     * تجزئة رمز الحماية المُطبَّع عبر PBKDF2 لتخزينه.
     */
    public static String hashNormalizedAlphanumeric(String value) {
        String normalized = normalizeAlphanumeric(value);
        // Input made only of separators normalises to empty and yields null rather than a hash.
        if (normalized.isEmpty()) return null;
        return hashPassword(normalized);
    }

    /**
     * التحقق من رمز الحماية: يُطبَّع الإدخال أولاً ثم يُقارن بالهاش المخزَّن.
     */
    public static boolean verifyAlphanumericHash(String input, String storedHash) {
        if (input == null || storedHash == null || storedHash.isEmpty()) return false;
        // The input gets the same normalisation as hashNormalizedAlphanumeric, so any change to
        // normalizeAlphanumeric stops existing stored codes from matching.
        return verifyPbkdf2(normalizeAlphanumeric(input), storedHash);
    }

    /**
     * تطبيع نص الإجابة السرية العربية قبل الهاش:
     * <ul>
     *   <li>إزالة التشكيل (فتحة، ضمة، كسرة، ...)</li>
     *   <li>توحيد الألف بأشكالها: أ، إ، آ ← ا</li>
     *   <li>توحيد التاء المربوطة: ة ← ه</li>
     *   <li>توحيد الياء المقصورة: ى ← ي</li>
     *   <li>إزالة الشرطات وكل أحرف الفصل: _ - .  ← مسافة</li>
     *   <li>ضغط المسافات المتعددة</li>
     *   <li>تقليص لحالة صغيرة (للنصوص اللاتينية)</li>
     * </ul>
     * الهدف: "الشيءما يأكلهش" = "الشيءما-يأكلهش"
     */
    public static String normalizeText(String value) {
        // Null becomes an empty string, which hashNormalizedText then turns into null.
        if (value == null) return "";
        // Case and letter folding run before separators become spaces, and spaces are collapsed
        // and trimmed last. Example: "  Foo__Bar.baz " becomes "foo  bar baz" after separator
        // replacement and "foo bar baz" at the end. Changing any rule here stops previously stored
        // answer hashes from matching.
        return value.trim()
                .toLowerCase()
                // إزالة التشكيل: فتحة، ضمتان، كسرة، سكون، شدة، مد
                .replaceAll("[\\u064B-\\u065F\\u0670]", "")
                // توحيد الألف: أ إ آ ٱ ← ا
                .replaceAll("[أإآٱ]", "ا")
                // التاء المربوطة ← هاء
                .replaceAll("ة", "ه")
                // الياء المقصورة ← ياء
                .replaceAll("ى", "ي")
                // أي فاصل (شرطة _ أو - أو نقطة .) ← مسافة
                .replaceAll("[_\\-\\.]", " ")
                // ضغط المسافات المتعددة
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * تجزئة الإجابة السرية بعد التطبيع.
     */
    public static String hashNormalizedText(String value) {
        String normalized = normalizeText(value);
        // Follows the same empty-to-null rule as hashNormalizedAlphanumeric.
        if (normalized.isEmpty()) return null;
        return hashPassword(normalized);
    }

    /**
     * التحقق من الإجابة السرية بعد تطبيع الإدخال.
     */
    public static boolean verifyNormalizedText(String input, String storedHash) {
        if (input == null || storedHash == null || storedHash.isEmpty()) return false;
        // Fails when storedHash is not a PBKDF2 string, because verifyPbkdf2 checks the prefix
        // first.
        return verifyPbkdf2(normalizeText(input), storedHash);
    }

    /**
     * إعادة تعيين كلمة المرور — تُخزَّن بصيغة PBKDF2-SHA256.
     */
    public static void resetPassword(int lawyerId, String newPassword) throws SQLException {
        // Length is checked before any hashing or database work, so a short password leaves the
        // account untouched.
        if (newPassword == null || newPassword.length() < 6) {
            throw new IllegalArgumentException("كلمة المرور الجديدة يجب أن تكون 6 أحرف على الأقل");
        }
        String hashed = hashPassword(newPassword);
        // Writes the new PBKDF2 string with an empty third argument and does not touch the
        // current-lawyer slot.
        LawyerDaoImpl.getInstance().updatePassword(lawyerId, hashed, "");
        log.info("Password successfully reset for lawyer ID: " + lawyerId);
    }
    
    public static void saveRecoveryData(int lawyerId, String recoveryCode, String question, String secretAnswer) throws SQLException {
        // A blank code or answer is stored as null, so the DAO receives null for whichever
        // recovery factor was left empty. The question text is passed through unhashed.
        String codeHash = (recoveryCode != null && !recoveryCode.trim().isEmpty())
                ? hashNormalizedAlphanumeric(recoveryCode)
                : null;
        String answerHash = (secretAnswer != null && !secretAnswer.trim().isEmpty())
                ? hashNormalizedText(secretAnswer)
                : null;
        LawyerDaoImpl.getInstance().updateRecoveryData(lawyerId, codeHash, question, answerHash);
        log.info("Recovery credentials saved for lawyer ID: " + lawyerId);
    }
}
