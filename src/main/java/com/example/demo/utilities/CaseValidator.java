package com.example.demo.utilities;

import com.example.demo.model.Client;
import com.example.demo.model.Litigant;
import com.example.demo.model.Lawsuit;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stateless set of static checks for lawsuit data, plus quick boolean checks and cleanup helpers;
 * every full check reports into a ValidationResult rather than throwing, so callers receive all
 * problems at once.
 */
public class CaseValidator {

    // Define validation patterns
    private static final Pattern PHONE_PATTERN =
            Pattern.compile("^[0-9+\\-\\s()]{7,20}$");

    /**
     * Requires one @, then a domain part with at least one dot, ending in two or more letters; a
     * local part followed by a bare host with no dot is rejected.
     */
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * Accepts digits optionally followed by one slash and more digits, so "123" and "123/2024"
     * pass, while "123/" and "12/3/4" fail.
     */
    private static final Pattern CASE_NUMBER_PATTERN =
            Pattern.compile("^[0-9]+(/[0-9]+)?$");

    /**
     * Digits only, 10 to 14 of them; a 9-digit value or one containing spaces or dashes fails.
     */
    private static final Pattern NATIONAL_ID_PATTERN =
            Pattern.compile("^[0-9]{10,14}$");

    // Validation constants
    private static final int MIN_NAME_LENGTH = 2;
    /**
     * Shared upper bound for most single-line text fields, compared against the untrimmed value
     * except for names and the subject, which are trimmed first.
     */
    private static final int MAX_FIELD_LENGTH = 100;
    private static final int MIN_SUBJECT_LENGTH = 5;
    private static final int MAX_SUBJECT_LENGTH = 500;
    private static final int MAX_ADDRESS_LENGTH = 200;

    /**
     * Validate complete case
     */
    public static ValidationResult validateCase(Lawsuit lawsuit) {
        // Only a null lawsuit returns early; after that every section runs even if earlier ones
        // added errors, so the result lists every problem found.
        ValidationResult result = new ValidationResult();

        if (lawsuit == null) {
            result.addError("الدعوى لا يمكن أن تكون null");
            return result;
        }

        // Validate case fields
        validateCaseFields(lawsuit, result);

        // Validate client
        validateClient(lawsuit.getClient(), result);

        // Validate litigants
        validateLitigants(lawsuit.getLitigants(), result);

        // Validate roles
        validateRoles(lawsuit, result);

        // Validate dates
        validateDates(lawsuit, result);

        // Validate numeric fields
        validateNumbers(lawsuit, result);

        return result;
    }

    /**
     * Validate case fields
     */
    private static void validateCaseFields(Lawsuit lawsuit, ValidationResult result) {

        // Case type (required)
        if (isBlank(lawsuit.getCaseType())) {
            result.addError("نوع الدعوى مطلوب");
        } else if (lawsuit.getCaseType().length() > MAX_FIELD_LENGTH) {
            result.addError("نوع الدعوى طويل جداً (الحد الأقصى " + MAX_FIELD_LENGTH + " حرف)");
        }

        // Case subject (required)
        if (isBlank(lawsuit.getCaseSubject())) {
            result.addError("موضوع الدعوى مطلوب");
        } else {
            // Trimming before measuring means padding spaces do not count: "  Rent  " becomes
            // "Rent", length 4, which is below MIN_SUBJECT_LENGTH of 5 and is reported as too
            // short.
            String trimmed = lawsuit.getCaseSubject().trim();
            if (trimmed.length() < MIN_SUBJECT_LENGTH) {
                result.addError("موضوع الدعوى قصير جداً (الحد الأدنى " + MIN_SUBJECT_LENGTH + " أحرف)");
            } else if (trimmed.length() > MAX_SUBJECT_LENGTH) {
                result.addError("موضوع الدعوى طويل جداً (الحد الأقصى " + MAX_SUBJECT_LENGTH + " حرف)");
            }
        }

        // Court name (required)
        if (isBlank(lawsuit.getCourtName())) {
            result.addError("اسم المحكمة مطلوب");
        } else if (lawsuit.getCourtName().length() > MAX_FIELD_LENGTH) {
            result.addError("اسم المحكمة طويل جداً (الحد الأقصى " + MAX_FIELD_LENGTH + " حرف)");
        }

        // Circuit name (optional)
        checkMaxLength(lawsuit.getCircuitName(), "النيابة", MAX_FIELD_LENGTH, result);

        // Judge name (optional)
        checkMaxLength(lawsuit.getJudgeName(), "اسم القاضي", MAX_FIELD_LENGTH, result);

        // Lawyer name (optional)
        checkMaxLength(lawsuit.getLawyerName(), "اسم المحامي", MAX_FIELD_LENGTH, result);

        // Classification (optional)
        checkMaxLength(lawsuit.getClassification(), "التصنيف", MAX_FIELD_LENGTH, result);

        // Litigation degree (optional)
        checkMaxLength(lawsuit.getLitigationDegree(), "درجة التقاضي", MAX_FIELD_LENGTH, result);

        // Authority (optional)
        checkMaxLength(lawsuit.getAuthority(), "السلطة", MAX_FIELD_LENGTH, result);

        // Authority name (optional)
        checkMaxLength(lawsuit.getAuthorityName(), "اسم السلطة", MAX_FIELD_LENGTH, result);
    }

    /**
     * Validate client
     */
    private static void validateClient(Client client, ValidationResult result) {

        // A missing client adds a single error and skips every per-field client check, since each
        // of them would dereference the client.
        if (client == null) {
            result.addError("الموكل مطلوب");
            return;
        }

        // Client name (required)
        if (isBlank(client.getName())) {
            result.addError("اسم الموكل مطلوب");
        } else {
            String trimmed = client.getName().trim();
            // Trimmed names shorter than 2 characters fail, so " A " counts as length 1 and is
            // rejected.
            if (trimmed.length() < MIN_NAME_LENGTH) {
                result.addError("اسم الموكل قصير جداً (الحد الأدنى " + MIN_NAME_LENGTH + " أحرف)");
            } else if (trimmed.length() > MAX_FIELD_LENGTH) {
                result.addError("اسم الموكل طويل جداً (الحد الأقصى " + MAX_FIELD_LENGTH + " حرف)");
            }
        }

        // Client phone (optional but recommended)
        if (isBlank(client.getPhone())) {
            // A missing phone is only a warning, but a phone that is present and fails
            // PHONE_PATTERN is an error; an optional field can therefore fail only when supplied.
            result.addWarning("رقم هاتف الموكل غير محدد");
        } else if (!PHONE_PATTERN.matcher(client.getPhone().trim()).matches()) {
            // The pattern allows 7 to 20 characters drawn from digits, plus, dash, whitespace and
            // parentheses, so "+1 (555) 123-4567" (17 characters) passes.
            result.addError("رقم هاتف الموكل غير صحيح");
        }

        // Client email (optional)
        if (!isBlank(client.getEmail()) &&
                !EMAIL_PATTERN.matcher(client.getEmail().trim()).matches()) {
            result.addError("البريد الإلكتروني للموكل غير صحيح");
        }

        // Client address (optional)
        checkMaxLength(client.getAddress(), "عنوان الموكل", MAX_ADDRESS_LENGTH, result);

        // Client national ID (optional)
        if (!isBlank(client.getNationalId()) &&
                !NATIONAL_ID_PATTERN.matcher(client.getNationalId().trim()).matches()) {
            result.addError("الرقم الوطني للموكل غير صحيح");
        }

        // Client type (optional)
        if (isBlank(client.getClientType())) {
            result.addWarning("نوع الموكل غير محدد");
        }
    }

    /**
     * Validate litigants
     */
    private static void validateLitigants(List<Litigant> litigants, ValidationResult result) {

        // Null and empty lists are treated alike: one warning and no per-item checks.
        if (litigants == null || litigants.isEmpty()) {
            result.addWarning("لا يوجد خصوم مسجلين في الدعوى");
            return;
        }

        for (int i = 0; i < litigants.size(); i++) {
            Litigant litigant = litigants.get(i);
            // Messages use 1-based positions, so the first list element is reported as number 1
            // even though its index is 0.
            String prefix = "الخصم رقم " + (i + 1) + ": ";

            // A null entry is reported and skipped with continue, so the remaining litigants are
            // still checked.
            if (litigant == null) {
                result.addError(prefix + "بيانات الخصم مفقودة");
                continue;
            }

            // Litigant name (required)
            if (isBlank(litigant.getName())) {
                result.addError(prefix + "الاسم مطلوب");
            } else {
                String trimmed = litigant.getName().trim();
                if (trimmed.length() < MIN_NAME_LENGTH) {
                    result.addError(prefix + "الاسم قصير جداً");
                } else if (trimmed.length() > MAX_FIELD_LENGTH) {
                    result.addError(prefix + "الاسم طويل جداً");
                }
            }

            // Phone (optional)
            if (isBlank(litigant.getPhone())) {
                result.addWarning(prefix + "رقم الهاتف غير محدد");
            } else if (!PHONE_PATTERN.matcher(litigant.getPhone().trim()).matches()) {
                result.addError(prefix + "رقم الهاتف غير صحيح");
            }

            // Email (optional)
            if (!isBlank(litigant.getEmail()) &&
                    !EMAIL_PATTERN.matcher(litigant.getEmail().trim()).matches()) {
                result.addError(prefix + "البريد الإلكتروني غير صحيح");
            }

            // Address (optional)
            checkMaxLength(litigant.getAddress(), prefix + "العنوان", MAX_ADDRESS_LENGTH, result);

            // Type (optional)
            if (isBlank(litigant.getLitigantType())) {
                result.addWarning(prefix + "نوع الخصم غير محدد");
            }
        }
    }

    /**
     * Validate client roles and litigant roles
     */
    private static void validateRoles(Lawsuit lawsuit, ValidationResult result) {

        // Validate client roles
        Map<Integer, String> clientRoles = lawsuit.getClientRoles();
        // Only blank role values are flagged, and only as warnings; the map keys are reported
        // as-is in the message and are not checked against the client or litigant list.
        if (clientRoles != null && !clientRoles.isEmpty()) {
            for (Map.Entry<Integer, String> entry : clientRoles.entrySet()) {
                if (isBlank(entry.getValue())) {
                    result.addWarning("دور الموكل " + entry.getKey() + " غير محدد");
                }
            }
        }

        // Validate litigant roles
        Map<Integer, String> litigantRoles = lawsuit.getLitigantRoles();
        if (litigantRoles != null && !litigantRoles.isEmpty()) {
            for (Map.Entry<Integer, String> entry : litigantRoles.entrySet()) {
                if (isBlank(entry.getValue())) {
                    result.addWarning("دور الخصم " + entry.getKey() + " غير محدد");
                }
            }
        }
    }

    /**
     * Validate dates
     */
    private static void validateDates(Lawsuit lawsuit, ValidationResult result) {

        // Captured once so that both the date and the year checks compare against the same day.
        LocalDate today = LocalDate.now();

        // Case registration date
        if (lawsuit.getCaseRegistrationDate() != null) {
            LocalDate regDate = lawsuit.getCaseRegistrationDate();

            // Check if date is in the future (allow small buffer)
            if (regDate.isAfter(today.plusDays(30))) {
                result.addWarning("تاريخ تسجيل القضية في المستقبل البعيد");
            }

            // Check if date is too old (50+ years)
            if (regDate.isBefore(today.minusYears(50))) {
                result.addWarning("تاريخ تسجيل القضية قديم جداً");
            }
        }

        // Case year
        if (lawsuit.getCaseYear() != null) {
            int currentYear = today.getYear();
            int caseYear = lawsuit.getCaseYear();

            // The year is compared by calendar year only: next year is accepted, and two or more
            // years ahead warns; more than fifty years back warns.
            if (caseYear > currentYear + 1) {
                result.addWarning("سنة القضية في المستقبل");
            } else if (caseYear < currentYear - 50) {
                result.addWarning("سنة القضية قديمة جداً");
            }
        }
    }

    /**
     * Validate numeric fields
     */
    private static void validateNumbers(Lawsuit lawsuit, ValidationResult result) {

        // Case number format
        if (!isBlank(lawsuit.getCaseNumber())) {
            // Trimmed before matching, so surrounding spaces do not cause a format error; a blank
            // case number is skipped entirely.
            if (!CASE_NUMBER_PATTERN.matcher(lawsuit.getCaseNumber().trim()).matches()) {
                result.addError("تنسيق رقم القضية غير صحيح (مثال: 123 أو 123/2024)");
            }
        }

        // Circuit number
        if (!isBlank(lawsuit.getCircuitNumber())) {
            try {
                // Integer.parseInt accepts a leading sign, so "+5" parses as 5; "abc" and "12.5"
                // throw and are reported as errors in the catch below.
                int num = Integer.parseInt(lawsuit.getCircuitNumber().trim());
                // A parseable value outside 1..999 is only a warning: "0" and "1000" both warn,
                // "7" passes.
                if (num <= 0 || num > 999) {
                    result.addWarning("رقم الدائرة يجب أن يكون بين 1 و 999");
                }
            } catch (NumberFormatException e) {
                result.addError("رقم الدائرة يجب أن يكون رقماً صحيحاً");
            }
        }

        // Office number
        if (!isBlank(lawsuit.getOfficeNumber())) {
            try {
                // Same rule as the circuit number: non-integers are errors and out-of-range
                // integers such as "-3" are warnings.
                int num = Integer.parseInt(lawsuit.getOfficeNumber().trim());
                if (num <= 0 || num > 999) {
                    result.addWarning("رقم المكتب يجب أن يكون بين 1 و 999");
                }
            } catch (NumberFormatException e) {
                result.addError("رقم المكتب يجب أن يكون رقماً صحيحاً");
            }
        }
    }

    /**
     * Check if string is blank
     */
    private static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, so every optional check above treats "   " the
        // same as null.
        return str == null || str.trim().isEmpty();
    }

    // ============================================
    // Quick Validation Methods
    // ============================================

    /**
     * Quick check - is case complete? (all required fields present)
     */
    public static boolean isCaseComplete(Lawsuit lawsuit) {
        if (lawsuit == null) return false;

        // Mirrors only the presence checks of validateCase; length limits, formats and litigants
        // are ignored, so a case can be complete here yet still fail validateCase.
        return !isBlank(lawsuit.getCaseType()) &&
                !isBlank(lawsuit.getCaseSubject()) &&
                !isBlank(lawsuit.getCourtName()) &&
                lawsuit.getClient() != null &&
                !isBlank(lawsuit.getClient().getName());
    }

    /**
     * Validate phone number format
     */
    public static boolean isValidPhone(String phone) {
        // Unlike validateClient, a blank phone returns false here instead of being treated as an
        // acceptable missing value.
        return !isBlank(phone) && PHONE_PATTERN.matcher(phone.trim()).matches();
    }

    /**
     * Validate email format
     */
    public static boolean isValidEmail(String email) {
        return !isBlank(email) && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * Validate national ID format
     */
    public static boolean isValidNationalId(String nationalId) {
        return !isBlank(nationalId) && NATIONAL_ID_PATTERN.matcher(nationalId.trim()).matches();
    }

    // ============================================
    // Data Cleansing Methods
    // ============================================

    /**
     * Clean and format phone number (remove spaces, dashes, etc.)
     */
    public static String cleanPhone(String phone) {
        // Blank input returns null rather than an empty string, so callers must handle null.
        if (isBlank(phone)) return null;

        // Remove all spaces, dashes, parentheses
        return phone.trim()
                .replaceAll("[\\s()\\-]", "");
    }

    /**
     * Clean and format name (trim extra spaces)
     */
    public static String cleanName(String name) {
        if (isBlank(name)) return null;

        // Trim and replace multiple spaces with single space
        return name.trim().replaceAll("\\s+", " ");
    }

    // ============================================
    // Helper Methods
    // ============================================

    /**
     * Add an error if the string exceeds max length
     */
    private static void checkMaxLength(String value, String fieldName,
                                       int maxLength, ValidationResult result) {
        // Blank values are skipped, which makes every field passed here optional; the limit is
        // checked against the untrimmed length.
        if (!isBlank(value) && value.length() > maxLength) {
            result.addError(fieldName + " طويل جداً (الحد الأقصى " + maxLength + " حرف)");
        }
    }
}
