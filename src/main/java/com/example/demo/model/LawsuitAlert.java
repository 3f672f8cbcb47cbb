/*
 * Carries one dated alert about a lawsuit for display: the lawsuit id and label, an AlertType and
 * a Priority that each supply a display name and a color, a message, and the due date. The full
 * constructor and setDueDate derive daysRemaining from the due date against today's system date.
 * isOverdue, isDueToday and getRemainingText read only that stored count. The count is fixed when
 * computed, so an alert kept across midnight reports the old value until setDueDate is called
 * again.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * نموذج التنبيهات الموحدة — يجمع جميع أنواع التنبيهات في نموذج واحد.
 *
 * Unified alert model — combines all alert types into a single structure.
 */
public class LawsuitAlert {

    // ════════════════════════════════════════
    // الحقول الأساسية
    // ════════════════════════════════════════
    private int      lawsuitId;
    private String   caseLabel;
    private AlertType alertType;
    private Priority priority;
    private String   message;
    private LocalDate dueDate;
    private String   entityType;
    private int      entityId;
    private String   detail;       // تفاصيل إضافية
    /**
     * Whole days from the computation date to dueDate, negative when the date has passed and 0
     * when dueDate is null. There is no setter, so it changes only through the full constructor or
     * setDueDate.
     */
    private long     daysRemaining;

    // ════════════════════════════════════════
    // الأولوية
    // ════════════════════════════════════════
    public enum Priority {
        /**
         * Each constant pairs a display label with a color string, read through the getters below.
         */
        CRITICAL("حرج",   "#e74c3c"),
        HIGH("عالي",      "#e67e22"),
        MEDIUM("متوسط",   "#f39c12"),
        LOW("منخفض",      "#3498db");

        private final String displayName;
        private final String color;

        Priority(String displayName, String color) {
            this.displayName = displayName;
            this.color       = color;
        }

        public String getDisplayName() { return displayName; }
        public String getColor()       { return color; }
    }

    // ════════════════════════════════════════
    // نوع التنبيه
    // ════════════════════════════════════════
    public enum AlertType {
        /**
         * Each type carries a display label, an emoji and a color string, exposed through the
         * getters below.
         */
        APPEAL_DEADLINE   ("مهلة استئناف",      "⏰", "#e74c3c"),
        SESSION_UPCOMING  ("جلسة قادمة",         "📅", "#2ecc71"),
        TASK_OVERDUE      ("مهمة متأخرة",        "📋", "#e67e22"),
        EXPERT_REPORT_DUE ("أجل تقرير خبير",    "👨‍🔬", "#f1c40f"),
        PROSECUTION_HEARING("جلسة نيابة",        "🏛️", "#c0392b"),
        EXPERT_MEETING    ("اجتماع خبير",        "🤝", "#16a085"),
        EXECUTION_PENDING ("إجراء تنفيذ معلق",   "⚡", "#f39c12"),
        COMPANY_EXPIRY    ("انتهاء سجل/ترخيص شركة", "🏢", "#9b59b6"),
        POA_EXPIRY        ("انتهاء توكيل",       "📜", "#8e44ad"),
        CALENDAR_EVENT    ("حدث تقويم",          "📆", "#2ecc71");

        private final String displayName;
        private final String emoji;
        private final String color;

        AlertType(String displayName, String emoji, String color) {
            this.displayName = displayName;
            this.emoji       = emoji;
            this.color       = color;
        }

        public String getDisplayName() { return displayName; }
        public String getEmoji()       { return emoji; }
        public String getColor()       { return color; }
    }

    // ════════════════════════════════════════
    // مُنشئ افتراضي
    // Default constructor
    // ════════════════════════════════════════
    public LawsuitAlert() {}

    // ════════════════════════════════════════
    // مُنشئ ممتلئ — يحسب daysRemaining تلقائياً
    // Full constructor — auto-calculates daysRemaining
    // ════════════════════════════════════════
    public LawsuitAlert(int id, String caseLabel, AlertType type, Priority priority,
                        String message, LocalDate dueDate, String entityType, int entityId,
                        String detail) {
        // The id parameter becomes lawsuitId. daysRemaining is computed once here: a due date
        // three days after today gives 3, yesterday gives -1, and a null date gives 0.
        this.lawsuitId     = id;
        this.caseLabel     = caseLabel;
        this.alertType     = type;
        this.priority      = priority;
        this.message       = message;
        this.dueDate       = dueDate;
        this.entityType    = entityType;
        this.entityId      = entityId;
        this.detail        = detail;
        this.daysRemaining = dueDate != null
                ? ChronoUnit.DAYS.between(LocalDate.now(), dueDate)
                : 0;
    }

    // ════════════════════════════════════════
    // Getters / Setters
    // ════════════════════════════════════════

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public String getCaseLabel() { return caseLabel; }
    public void setCaseLabel(String caseLabel) { this.caseLabel = caseLabel; }

    public AlertType getAlertType() { return alertType; }
    public void setAlertType(AlertType alertType) { this.alertType = alertType; }

    public Priority getPriority() { return priority; }
    public void setPriority(Priority priority) { this.priority = priority; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public LocalDate getDueDate() { return dueDate; }
    /**
     * Recomputes daysRemaining so the count matches the new date. A null date resets it to 0,
     * which isDueToday reads as due today.
     */
    public void setDueDate(LocalDate dueDate) {
        this.dueDate = dueDate;
        this.daysRemaining = dueDate != null
                ? ChronoUnit.DAYS.between(LocalDate.now(), dueDate)
                : 0;
    }

    public String getEntityType() { return entityType; }
    public void setEntityType(String entityType) { this.entityType = entityType; }

    public int getEntityId() { return entityId; }
    public void setEntityId(int entityId) { this.entityId = entityId; }

    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }

    public long getDaysRemaining() { return daysRemaining; }

    // ════════════════════════════════════════
    // الدوال المساعدة
    // ════════════════════════════════════════

    /**
     * يُعيد true إذا كان التنبيه متأخراً.
     * Returns true if the alert is overdue.
     */
    public boolean isOverdue() {
        // Reads the stored count, not the date, so it reflects the day the count was last
        // computed.
        return daysRemaining < 0;
    }

    /**
     * يُعيد true إذا كان موعد التنبيه اليوم.
     * Returns true if the alert is due today.
     */
    public boolean isDueToday() {
        // Also true for alerts with no due date or built with the no-arg constructor, since their
        // count is 0.
        return daysRemaining == 0;
    }

    /**
     * يُعيد نصاً عربياً يصف الأيام المتبقية.
     * Returns Arabic text describing days remaining.
     */
    public String getRemainingText() {
        // Negative counts use Math.abs in the overdue wording, so -3 reports three days late. 0
        // and 1 get fixed words, and larger values get the generic days-ahead text.
        if (daysRemaining < 0) {
            return "متأخر بـ " + Math.abs(daysRemaining) + " يوم";
        } else if (daysRemaining == 0) {
            return "اليوم!";
        } else if (daysRemaining == 1) {
            return "غداً";
        } else {
            return "بعد " + daysRemaining + " يوم";
        }
    }

    // ════════════════════════════════════════
    // تمثيل نصي
    // String representation
    // ════════════════════════════════════════
    @Override
    public String toString() {
        // Leaves out caseLabel, entityType, entityId and detail.
        return "LawsuitAlert{" +
                "lawsuitId=" + lawsuitId +
                ", alertType=" + alertType +
                ", priority=" + priority +
                ", message='" + message + '\'' +
                ", dueDate=" + dueDate +
                ", daysRemaining=" + daysRemaining +
                '}';
    }
}
