/*
 * The five litigation degrees a lawsuit can pass through. The constant name is what the
 * litigation_stages and task_templates tables store; the localized label is the short word the
 * stage dialog uses as its stage type, and the display name is the longer title shown when no
 * jurisdiction supplies its own label.
 */
package com.example.demo.model;

public enum LitigationStage {
    DISPUTE("النزاع", "نزاع"),
    PRIMARY("الدرجة الابتدائية", "ابتدائي"),
    APPEAL("الاستئناف", "استئناف"),
    CASSATION("النقض", "طعن"),
    EXECUTION("التنفيذ", "تنفيذ");

    private final String displayName;
    private final String localizedLabel;

    LitigationStage(String displayName, String localizedLabel) {
        this.displayName = displayName;
        this.localizedLabel = localizedLabel;
    }

    public String getDisplayName() { return displayName; }
    public String getLocalizedLabel() { return localizedLabel; }

    /**
     * Reads a stage from the short label or the display name, as the stage dialog passes them.
     * Anything else, null included, gives PRIMARY, the default level of a new stage.
     */
    public static LitigationStage fromDisplayName(String name) {
        if (name != null) {
            String n = name.trim();
            for (LitigationStage s : values()) {
                if (s.localizedLabel.equals(n) || s.displayName.equals(n)) return s;
            }
        }
        return PRIMARY;
    }

    /**
     * Reads a stored stage: the constant name in any case, or either Arabic label. Unknown or
     * blank text gives PRIMARY, the column's default.
     */
    public static LitigationStage fromAnyName(String name) {
        if (name != null) {
            for (LitigationStage s : values()) {
                if (s.name().equalsIgnoreCase(name.trim())) return s;
            }
        }
        return fromDisplayName(name);
    }
}
