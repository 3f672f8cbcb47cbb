/*
 * Reason a lawsuit was archived (lawsuits.archive_reason), stored by constant name.
 */
package com.example.demo.model;

public enum LawsuitResolution {
    FINISHED("منتهية");

    private final String displayName;

    LawsuitResolution(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /**
     * Reads a stored value by constant name in any case; blank or unknown text gives null, which
     * the screens show as an unspecified reason.
     */
    public static LawsuitResolution fromString(String value) {
        if (value != null) {
            for (LawsuitResolution r : values()) {
                if (r.name().equalsIgnoreCase(value.trim())) return r;
            }
        }
        return null;
    }
}
