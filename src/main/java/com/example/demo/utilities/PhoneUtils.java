/*
 * Cleans up, formats and checks phone numbers against a country dial code. normalizePhone turns
 * common local and international forms into a "+"-prefixed string; the variants that use the
 * default code read the selected country from SettingsStore and map it through DialCodes.
 * formatPhone normalizes first and then inserts spaces after the code only for three specific
 * lengths. isValidPhone counts digits rather than normalizing.
 */
package com.example.demo.utilities;

/**
 * Utility class for phone number operations.
 * Provides normalization, formatting and validation of phone numbers.
 */
public class PhoneUtils {

    /**
     * Normalize phone number to E.164 format with given dial code.
     * 
     * Converts various formats: 0XXXXXXXXXX -> +{dialCode}XXXXXXXXXX
     * 00XXXXXXXXXX -> +XXXXXXXXXXXX +XXXXXXXXXX -> +XXXXXXXXXX (unchanged)
     * 
     * @param phone - Phone number in any format
     * @param dialCode - Country dial code (e.g., "964", "966")
     * @return Normalized phone in E.164 format, or the input unchanged if the format is unclear
     */
    public static String normalizePhone(String phone, String dialCode) {
        // Null and blank input are returned unchanged, not converted to null or an empty string.
        if (phone == null || phone.trim().isEmpty()) {
            return phone;
        }

        // Remove all spaces and special characters except +
        String cleaned = phone.replaceAll("[^\\d+]", "");

        // Already in E.164 format
        if (cleaned.startsWith("+")) {
            return cleaned;
        }

        // International format with 00 prefix
        if (cleaned.startsWith("00")) {
            // Checked before the single "0" rule so "00966501234567" becomes "+966501234567"
            // rather than receiving the local code.
            return "+" + cleaned.substring(2);
        }

        // Local format with 0 prefix (e.g., 0XXXXXXXXXX)
        if (cleaned.startsWith("0")) {
            // With dial code "964", "07701234567" becomes "+9647701234567".
            return "+" + dialCode + cleaned.substring(1);
        }

        // Country code without + prefix
        if (cleaned.startsWith(dialCode)) {
            // Tried before the length rule, so a number that already begins with the dial code is
            // not given the code a second time.
            return "+" + cleaned;
        }

        // Local format without leading 0
        if (cleaned.length() >= 7 && cleaned.length() <= 11) {
            // A bare 7–11 digit number gets the code; with "964", "7701234567" becomes
            // "+9647701234567".
            return "+" + dialCode + cleaned;
        }

        // Return as-is if format is unclear
        return phone;
    }

    /**
     * Normalize phone number with default country code from SettingsStore.
     * 
     * @param phone - Phone number in any format
     * @return Normalized phone in E.164 format
     */
    public static String normalizePhoneWithDefaultCode(String phone) {
        String dialCode = DialCodes.getDialCode(SettingsStore.getSelectedCountry());
        return normalizePhone(phone, dialCode);
    }

    /**
     * Format phone number for display.
     * 
     * @param phone - Phone number in any format
     * @return Formatted phone number
     */
    public static String formatPhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return phone;
        }

        // First normalize
        String normalized = normalizePhoneWithDefaultCode(phone);

        // Format based on what dial code is used
        String dialCode = DialCodes.getDialCode(SettingsStore.getSelectedCountry());
        if (normalized.startsWith("+" + dialCode)) {
            // The length includes the "+", so len == dialCode.length() + 9 means 8 digits after
            // the code, + 10 means 9, and + 8 means 7.
            int len = normalized.length();
            // 9 digits after code: group of 4 first
            if (len == dialCode.length() + 9) {
                // With code "966", "+96650123456" (12 characters) becomes "+966 5012 3456": the
                // prefix, then four digits, then the rest.
                return normalized.substring(0, dialCode.length() + 1) + " " +
                        normalized.substring(dialCode.length() + 1, dialCode.length() + 5) + " " +
                        normalized.substring(dialCode.length() + 5);
            }
            // 10 digits after code: group of 5 first
            else if (len == dialCode.length() + 10) {
                // Nine digits after the code: the first five are grouped, then the remaining four.
                return normalized.substring(0, dialCode.length() + 1) + " " +
                        normalized.substring(dialCode.length() + 1, dialCode.length() + 6) + " " +
                        normalized.substring(dialCode.length() + 6);
            }
            // 8 digits after code: group of 3 first
            else if (len == dialCode.length() + 8) {
                // Seven digits after the code: the first three are grouped, then the remaining
                // four.
                return normalized.substring(0, dialCode.length() + 1) + " " +
                        normalized.substring(dialCode.length() + 1, dialCode.length() + 4) + " " +
                        normalized.substring(dialCode.length() + 4);
            }
        }

        // Any other length, or a number with a different code, is returned normalized but without
        // spaces.
        return normalized;
    }

    /**
     * Remove all whitespace from phone number.
     * 
     * @param phone - Phone number with potential spaces
     * @return Phone number with all spaces removed
     */
    public static String removeWhitespace(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return phone;
        }
        // Only whitespace is removed; hyphens, brackets and "+" are kept. A whitespace-only string
        // was already returned unchanged above.
        return phone.replaceAll("\\s+", "");
    }

    /**
     * Validate phone number for currently selected country.
     * 
     * @param phone - Phone number to validate
     * @return true if phone number is valid for current country
     */
    public static boolean isValidPhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return false;
        }

        String dialCode = DialCodes.getDialCode(SettingsStore.getSelectedCountry());
        // Counts digits only, so "+", spaces and dashes do not affect the length rules.
        String digitsOnly = phone.replaceAll("[^\\d]", "");

        // Accept local format (7-9 digits, or 10-11 with a single leading 0) or international format (with country code)
        if (digitsOnly.length() >= 7 && digitsOnly.length() <= 9) {
            return true;
        }
        if (digitsOnly.length() >= 10 && digitsOnly.length() <= 11
                && digitsOnly.startsWith("0") && !digitsOnly.startsWith("00")) {
            return true;
        }
        // Longer numbers must begin with the country's dial code; "+964 770 123 4567" has 13
        // digits starting with "964" and passes when that code is selected.
        if (digitsOnly.length() >= 10 && digitsOnly.length() <= 15 && digitsOnly.startsWith(dialCode)) {
            return true;
        }

        return false;
    }
}
