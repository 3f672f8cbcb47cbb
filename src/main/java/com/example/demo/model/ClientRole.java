/*
 * Holds one client's role labels for a single dispute across its stages. Constructors and setters
 * turn a null argument into a placeholder literal, so the getters never return null. getRoleFor
 * picks one of these labels by a stage key.
 */
package com.example.demo.model;

/**
 * كائن لتخزين أدوار الموكل في النزاعات المختلفة
 * يخزن: الدور في النزاع، الدعوى الأساسية، الاستئناف، التنفيذ، والنقض
 */
public class ClientRole {
    private String disputeRole;      // الدور في النزاع (مدعي/مدعي عليه)
    private String primaryRole;      // الدور الأساسي
    private String appealRole;       // دور الاستئناف
    private String executionRole;    // دور التنفيذ
    private String cassationRole;    // دور النقض
    
    /**
     * Client.getOrCreateRole uses this default: dispute and primary roles share one literal, and
     * the other three stages get the placeholder.
     */
    public ClientRole() {
        this.disputeRole = "مدعي";
        this.primaryRole = "مدعي";
        this.appealRole = "غير محدد"; // افتراضي
        this.executionRole = "غير محدد"; // افتراضي
        this.cassationRole = "غير محدد"; // افتراضي
    }
    
    /**
     * Fixes the dispute role to the same literal as the no-arg constructor and the execution role
     * to the placeholder; a null argument becomes the placeholder.
     */
    public ClientRole(String primaryRole, String appealRole, String cassationRole) {
        this.disputeRole = "مدعي";
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
        this.executionRole = "غير محدد";
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    /**
     * Unlike the three-argument form, a null disputeRole here becomes the placeholder, not the
     * no-arg default.
     */
    public ClientRole(String disputeRole, String primaryRole, String appealRole,
                      String executionRole, String cassationRole) {
        this.disputeRole = disputeRole != null ? disputeRole : "غير محدد";
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
        this.executionRole = executionRole != null ? executionRole : "غير محدد";
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    public String getDisputeRole() {
        return disputeRole;
    }

    /**
     * Every setter maps null to the placeholder, the same rule the constructors follow.
     */
    public void setDisputeRole(String disputeRole) {
        this.disputeRole = disputeRole != null ? disputeRole : "غير محدد";
    }
    
    public String getPrimaryRole() {
        return primaryRole;
    }
    
    public void setPrimaryRole(String primaryRole) {
        this.primaryRole = primaryRole != null ? primaryRole : "غير محدد";
    }
    
    public String getAppealRole() {
        return appealRole;
    }
    
    public void setAppealRole(String appealRole) {
        this.appealRole = appealRole != null ? appealRole : "غير محدد";
    }

    public String getExecutionRole() {
        return executionRole;
    }

    public void setExecutionRole(String executionRole) {
        this.executionRole = executionRole != null ? executionRole : "غير محدد";
    }
    
    public String getCassationRole() {
        return cassationRole;
    }
    
    public void setCassationRole(String cassationRole) {
        this.cassationRole = cassationRole != null ? cassationRole : "غير محدد";
    }

    /**
     * Matches the key case-insensitively; a null or unrecognized key, including "primary", returns
     * primaryRole. Example: "Appeal" lowercases to "appeal" and returns appealRole.
     */
    public String getRoleFor(String roleKey) {
        if (roleKey == null) {
            return primaryRole;
        }
        return switch (roleKey.toLowerCase()) {
            case "dispute" -> disputeRole;
            case "appeal" -> appealRole;
            case "execution" -> executionRole;
            case "cassation" -> cassationRole;
            default -> primaryRole;
        };
    }
    
    @Override
    public String toString() {
        return "ClientRole{" +
                "disputeRole='" + disputeRole + '\'' +
                ", primaryRole='" + primaryRole + '\'' +
                ", appealRole='" + appealRole + '\'' +
                ", executionRole='" + executionRole + '\'' +
                ", cassationRole='" + cassationRole + '\'' +
                '}';
    }
}
