/*
 * State of an execution stage (litigation_stages.exec_status), stored by constant name. A null
 * state reads as OPEN in LegalCase.
 */
package com.example.demo.model;

public enum CaseStatus {
    OPEN("مفتوح"),
    CLOSED("مغلق"),
    SUSPENDED("موقوف"),
    UNDER_STUDY("قيد الدراسة");

    private final String displayName;

    CaseStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /**
     * Reads a stored value by constant name in any case, surrounding spaces ignored; anything
     * unknown, null included, gives OPEN.
     */
    public static CaseStatus parse(String value) {
        if (value != null) {
            for (CaseStatus s : values()) {
                if (s.name().equalsIgnoreCase(value.trim())) return s;
            }
        }
        return OPEN;
    }
}
