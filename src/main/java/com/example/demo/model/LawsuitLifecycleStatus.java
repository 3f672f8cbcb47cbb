/*
 * Lifecycle of a lawsuit (lawsuits.lifecycle_status), stored by constant name: in circulation,
 * suspended, or archived. It is separate from LawsuitStatus, the financial state.
 */
package com.example.demo.model;

public enum LawsuitLifecycleStatus {
    ACTIVE("متداولة"),
    SUSPENDED("موقوفة"),
    ARCHIVED("محفوظة بالأرشيف");

    private final String displayName;

    LawsuitLifecycleStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /**
     * Reads a stored value by constant name in any case; anything unknown, null included, gives
     * ACTIVE, the column's default.
     */
    public static LawsuitLifecycleStatus parse(String value) {
        if (value != null) {
            for (LawsuitLifecycleStatus s : values()) {
                if (s.name().equalsIgnoreCase(value.trim())) return s;
            }
        }
        return ACTIVE;
    }
}
