/*
 * Enumerates five lawsuit states, each paired with a fixed Arabic label that getDisplayName
 * returns.
 */
package com.example.demo.model;

public enum LawsuitStatus {
    ACTIVE("نشطة"),
    WON("كاسبة"),
    SETTLED("منتهية بالصلح"),
    AGENCY_TERMINATED("وكالة ملغاة"),
    EXECUTION("مرحلة التنفيذ");

    private final String displayName;

    LawsuitStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
