/*
 * Holds one litigant's role label for each of five case stages: pre-suit dispute, primary, appeal,
 * execution and cassation. It also lets callers pick a role by an English stage key. Every
 * constructor and setter turns a null into the placeholder "غير محدد", so the getters and roleFor
 * never return null and display code can use their values directly. The no-arg constructor is the
 * exception in its defaults: it presets the dispute and primary roles to "مدعى عليه" rather than
 * the placeholder.
 */
package com.example.demo.model;

/**
 * يمثل بيانات أدوار الخصم (موكل/طرف) في مراحل مختلفة.
 * يدعم المرحلة الابتدائية أيضاً وبشكل اختياري مرحلة النزاع قبل الدعوى.
 */
public class LitigantRoles {

    /** دور الخصم في مرحلة النزاع (قبل تقديم الدعوى) - اختياري */
    private String disputeRole;
    /** الدور في المرحلة الابتدائية */
    private String primaryRole;
    /** الدور في مرحلة الاستئناف */
    private String appealRole;
    /** الدور في مرحلة التنفيذ */
    private String executionRole;
    /** الدور في مرحلة النقض */
    private String cassationRole;

    public LitigantRoles() {
        this.disputeRole = "مدعى عليه";
        this.primaryRole = "مدعى عليه";
        this.appealRole = "غير محدد";
        this.executionRole = "غير محدد";
        this.cassationRole = "غير محدد";
    }

    /**
     * The dispute role is fixed to "مدعى عليه" and the execution role to the placeholder here,
     * whatever the arguments are. For example, (null, "x", null) gives primary "غير محدد", appeal
     * "x" and cassation "غير محدد".
     */
    public LitigantRoles(String primaryRole, String appealRole, String cassationRole) {
        this.disputeRole = "مدعى عليه";
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
        this.executionRole = "غير محدد";
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    /** constructor يدعم جميع الأدوار بما فيها النزاع قبل الدعوى */
    public LitigantRoles(String disputeRole, String primaryRole, String appealRole, String executionRole, String cassationRole) {
        // Unlike the other two constructors, a null dispute role here becomes the placeholder, not
        // "مدعى عليه".
        this.disputeRole = disputeRole != null ? disputeRole : "غير محدد";
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
        this.executionRole = executionRole != null ? executionRole : "غير محدد";
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    public String getDisputeRole() { return disputeRole; }
    /**
     * Each setter uses the same null-to-placeholder rule as the constructors, so clearing a role
     * stores "غير محدد" and the field stays non-null.
     */
    public void setDisputeRole(String disputeRole) { this.disputeRole = disputeRole != null ? disputeRole : "غير محدد"; }

    public String getPrimaryRole() { return primaryRole; }
    public void setPrimaryRole(String primaryRole) { this.primaryRole = primaryRole != null ? primaryRole : "غير محدد"; }

    public String getAppealRole() { return appealRole; }
    public void setAppealRole(String appealRole) { this.appealRole = appealRole != null ? appealRole : "غير محدد"; }

    public String getExecutionRole() { return executionRole; }
    public void setExecutionRole(String executionRole) { this.executionRole = executionRole != null ? executionRole : "غير محدد"; }

    public String getCassationRole() { return cassationRole; }
    public void setCassationRole(String cassationRole) { this.cassationRole = cassationRole != null ? cassationRole : "غير محدد"; }

    /**
     * الحصول على دور الخصم لمرحلة معينة باستخدام مفتاح الإنجليزي
     *
     * @param stageKey مفتاح المرحلة: "dispute", "primary", "appeal", "execution", "cassation"
     * @return دور الخصم في المرحلة المطلوبة، أو دور المرحلة الابتدائية كقيمة افتراضية
     */
    public String roleFor(String stageKey) {
        // A null key gives the same result as an unknown key: the primary role.
        if (stageKey == null) return primaryRole;
        // Keys are lowercased first, so "Appeal" returns appealRole. A misspelt or empty key such
        // as "appeals" or "" falls to default and returns the primary role without any error.
        return switch (stageKey.toLowerCase()) {
            case "dispute"   -> disputeRole;
            case "primary"   -> primaryRole;
            case "appeal"    -> appealRole;
            case "execution" -> executionRole;
            case "cassation" -> cassationRole;
            default          -> primaryRole;
        };
    }

    @Override
    public String toString() {
        // All five fields are kept non-null, so this output never shows the word null.
        return "LitigantRole{" +
                "disputeRole='" + disputeRole + '\'' +
                ", primaryRole='" + primaryRole + '\'' +
                ", appealRole='" + appealRole + '\'' +
                ", executionRole='" + executionRole + '\'' +
                ", cassationRole='" + cassationRole + '\'' +
                '}';
    }
}
