/*
 * Lists the five fee arrangements an agreement can use, each carrying a fixed Arabic label
 * returned by getDisplayName.
 */
package com.example.demo.model;

public enum FeeType {
    FIXED("مقطوعة"),
    SUCCESS_PERCENTAGE("نسبة من التحصيل"),
    CONTINGENT_FIXED("مبلغ مشروط بالنجاح"),
    HOURLY("ساعات قانونية"),
    RETAINER("اشتراك دوري");

    private final String displayName;

    FeeType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
