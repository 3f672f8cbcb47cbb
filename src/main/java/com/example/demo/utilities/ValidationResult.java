package com.example.demo.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects error and warning messages from one or more checks; the result is valid exactly when
 * the error list is empty, and warnings never affect validity. Callers add messages, may merge
 * other results in, and read copies, counts or joined text.
 */
public class ValidationResult {
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    
    public ValidationResult() {
    }
    
    public ValidationResult(boolean isValid) {
        this();
        if (!isValid) {
            // The entry is added directly because addError drops blank text; its only role is to
            // make the error list non-empty so isValid returns false.
            errors.add(""); // Indicate invalid state
        }
    }
    
    public ValidationResult(boolean isValid, String message) {
        this();
        // A false flag with a null message records an empty entry, so that result reports invalid.
        if (!isValid) {
            errors.add(message != null ? message : "");
        }
    }
    
    /**
     * Add an error message
     */
    public void addError(String message) {
        // Null or blank messages are ignored, and kept messages are stored trimmed, so "  x " is
        // stored as "x".
        if (message != null && !message.trim().isEmpty()) {
            errors.add(message.trim());
        }
    }
    
    /**
     * Add a warning message
     */
    public void addWarning(String message) {
        if (message != null && !message.trim().isEmpty()) {
            warnings.add(message.trim());
        }
    }
    
    /**
     * Check if validation passed (no errors)
     */
    public boolean isValid() {
        return errors.isEmpty();
    }
    
    /**
     * Check if there are any warnings
     */
    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }
    
    /**
     * Get all error messages
     */
    public List<String> getErrors() {
        // A copy is returned, so changes made by the caller never reach the internal list.
        return new ArrayList<>(errors);
    }
    
    /**
     * Get all warning messages
     */
    public List<String> getWarnings() {
        return new ArrayList<>(warnings);
    }
    
    /**
     * Get the number of errors
     */
    public int getErrorCount() {
        return errors.size();
    }
    
    /**
     * Get the number of warnings
     */
    public int getWarningCount() {
        return warnings.size();
    }
    
    /**
     * Get first error message
     */
    public String getFirstError() {
        // Returns null rather than throwing when there are no errors.
        return errors.isEmpty() ? null : errors.get(0);
    }

    /**
     * Convenience helper for callers expecting the primary error message.
     */
    public String getPrimaryError() {
        return this.getFirstError();
    }
    
    /**
     * Get all error messages as a single string
     */
    public String getErrorMessages() {
        // Messages are joined with a comma and a space, so ["a", "b"] gives "a, b".
        return String.join(", ", errors);
    }
    
    /**
     * Get all warning messages as a single string
     */
    public String getWarningMessages() {
        return String.join(", ", warnings);
    }
    
    /**
     * Clear all messages
     */
    public void clear() {
        errors.clear();
        warnings.clear();
    }
    
    /**
     * Merge another validation result into this one
     */
    public void merge(ValidationResult other) {
        if (other != null) {
            // The other result's raw lists are appended without trimming or filtering, after this
            // result's own messages, and the other result is left unchanged.
            errors.addAll(other.errors);
            warnings.addAll(other.warnings);
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ValidationResult{");
        // For one error "a", the result is "ValidationResult{valid=false, errors=1, warnings=0,
        // errorMessages=[a]}".
        sb.append("valid=").append(isValid());
        sb.append(", errors=").append(errors.size());
        sb.append(", warnings=").append(warnings.size());
        
        if (!errors.isEmpty()) {
            sb.append(", errorMessages=[").append(getErrorMessages()).append("]");
        }
        
        if (!warnings.isEmpty()) {
            sb.append(", warningMessages=[").append(getWarningMessages()).append("]");
        }
        
        sb.append('}');
        return sb.toString();
    }
}
