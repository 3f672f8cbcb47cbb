/*
 * Creates the task_templates table if it is absent and then fills it with a fixed set of default
 * task templates grouped by litigation stage. apply runs the table creation first and only then
 * calls seedTaskTemplates, because the seeding step begins by counting rows in that table. Seeding
 * is skipped entirely when the table already holds any row, so running apply again leaves existing
 * templates alone. All inserts reuse one PreparedStatement through insertTemplate, which binds the
 * eight placeholders in column order and executes at once, and every row shares a single
 * timestamp.
 */
package com.example.demo.utilities.migration;

import com.example.demo.model.LitigationStage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ترحيل V2: إنشاء جدول قوالب المهام الإدارية، وإدخال قوالب افتراضية
 * لكل نوع درجة تقاضي.
 */
public class TaskTemplateMigration implements Migration {

    /**
     * Fixed identifier for this migration; the sibling column migration in this package returns
     * "V3".
     */
    @Override
    public String getVersion()     { return "V2"; }

    @Override
    public String getDescription() { return "إنشاء جدول قوالب المهام الإدارية + بذور افتراضية لكل نوع درجة تقاضي"; }

    @Override
    public void apply(Connection conn) throws SQLException {
        // IF NOT EXISTS turns the statement into a no-op when the table is already present, so
        // apply can run again without failing. The defaults give is_active 1 and sort_order 0 to
        // any row that omits them.
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS task_templates (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "stage_type TEXT NOT NULL, " +
                "title TEXT NOT NULL, " +
                "task_type TEXT, " +
                "task_category TEXT, " +
                "priority TEXT DEFAULT 'عادي', " +
                "description TEXT, " +
                "is_active INTEGER DEFAULT 1, " +
                "sort_order INTEGER DEFAULT 0, " +
                "created_date INTEGER" +
                ")"
            );
        }
        // This must come after the CREATE TABLE, since the count check inside it would fail on a
        // missing table.
        seedTaskTemplates(conn);
    }

    // ── بذور افتراضية ────────────────────────────────────────────────────────

    private void seedTaskTemplates(Connection conn) throws SQLException {
        // لا تُدرج إن كانت موجودة مسبقاً
        try (Statement chk = conn.createStatement();
             ResultSet rs = chk.executeQuery("SELECT COUNT(*) FROM task_templates")) {
            // Even one existing row skips the whole seed set, so rows already present, including
            // edited ones, are kept as they are. A table emptied of every row is seeded again on
            // the next apply.
            if (rs.next() && rs.getInt(1) > 0) return;
        }

        // id and is_active are left out of the column list, so each seeded row gets an
        // autoincremented id and is_active 1 from the table defaults.
        String sql = "INSERT OR IGNORE INTO task_templates " +
                     "(stage_type, title, task_type, task_category, priority, description, sort_order, created_date) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // One epoch-millisecond value is taken once and passed to every insert, so all seeded rows
        // carry the same created_date.
        long now = System.currentTimeMillis();
        // so is the position within a stage. It is reset to 0 before each stage group and
        // post-incremented per insert, giving EXECUTION, APPEAL and CASSATION 0 to 4, PRIMARY 0 to
        // 3 and DISPUTE 0 to 2.
        int so = 0;

        // The one statement serves all 22 inserts. Try-with-resources closes it after the last
        // insert, or when the first SQLException stops the remaining ones.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // ─ تنفيذ ─
            insertTemplate(ps, LitigationStage.EXECUTION,
                    "استخراج الصيغة التنفيذية", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                    "استخراج الصيغة التنفيذية من المحكمة المختصة", so++, now);
            insertTemplate(ps, LitigationStage.EXECUTION,
                    "إعلان السند التنفيذي", "متابعة إعلان", "متابعة محكمة", "عاجل",
                    "إعلان السند التنفيذي عبر قلم المحضرين", so++, now);
            insertTemplate(ps, LitigationStage.EXECUTION,
                    "تقديم طلب التنفيذ", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                    "تقديم طلب التنفيذ إلى جهة التنفيذ المختصة", so++, now);
            insertTemplate(ps, LitigationStage.EXECUTION,
                    "متابعة قلم التنفيذ", "متابعة إجراءات", "متابعة محكمة", "متوسط",
                    "متابعة إجراءات التنفيذ دورياً", so++, now);
            insertTemplate(ps, LitigationStage.EXECUTION,
                    "استلام محضر التنفيذ", "استخراج مستندات", "متابعة محكمة", "عادي",
                    "استلام محضر إثبات حالة التنفيذ", so++, now);

            // ─ استئناف ─
            so = 0;
            insertTemplate(ps, LitigationStage.APPEAL,
                    "إعداد تقرير الاستئناف", "إعداد مذكرة", "بحث قانوني", "عاجل",
                    "إعداد تقرير الاستئناف وشروطه القانونية", so++, now);
            insertTemplate(ps, LitigationStage.APPEAL,
                    "تقديم صحيفة الاستئناف", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                    "إعداد وتقديم صحيفة الاستئناف خلال المدة القانونية", so++, now);
            insertTemplate(ps, LitigationStage.APPEAL,
                    "تحضير مذكرة الاستئناف", "إعداد مذكرة", "بحث قانوني", "عاجل",
                    "إعداد مذكرة الاستئناف بأسبابه ومستنداته", so++, now);
            insertTemplate(ps, LitigationStage.APPEAL,
                    "سداد رسوم الاستئناف", "إجراء بنكي", "متابعة محكمة", "عاجل",
                    "سداد الرسوم القضائية للاستئناف", so++, now);
            insertTemplate(ps, LitigationStage.APPEAL,
                    "متابعة جلسات الاستئناف", "متابعة إجراءات", "متابعة محكمة", "متوسط",
                    "متابعة الجلسات ومواعيدها", so++, now);

            // ─ نقض ─
            so = 0;
            insertTemplate(ps, LitigationStage.CASSATION,
                    "إعداد مذكرة الطعن", "إعداد مذكرة", "بحث قانوني", "عاجل",
                    "إعداد مذكرة الطعن بأسبابه القانونية", so++, now);
            insertTemplate(ps, LitigationStage.CASSATION,
                    "تقديم صحيفة الطعن", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                    "تقديم صحيفة الطعن خلال مدة الطعن", so++, now);
            insertTemplate(ps, LitigationStage.CASSATION,
                    "سداد رسوم الطعن", "إجراء بنكي", "متابعة محكمة", "عاجل",
                    "سداد الرسوم القضائية للطعن", so++, now);
            insertTemplate(ps, LitigationStage.CASSATION,
                    "متابعة النشر والإعلان", "متابعة إعلان", "متابعة محكمة", "متوسط",
                    "متابعة إجراءات النشر والإعلان القانوني", so++, now);
            insertTemplate(ps, LitigationStage.CASSATION,
                    "تحضير المرافعة", "إعداد مذكرة", "بحث قانوني", "متوسط",
                    "تحضير مرافعة شفوية أمام الدائرة", so++, now);

            // ─ ابتدائي ─
            so = 0;
            insertTemplate(ps, LitigationStage.PRIMARY,
                    "تحضير مذكرة الدعوى", "إعداد مذكرة", "بحث قانوني", "عاجل",
                    "إعداد مذكرة الدعوى بمستنداتها", so++, now);
            insertTemplate(ps, LitigationStage.PRIMARY,
                    "إعداد المستندات", "مراجعة وثائق", "مراجعة وثائق", "عاجل",
                    "جمع وترتيب المستندات المؤيدة للدعوى", so++, now);
            insertTemplate(ps, LitigationStage.PRIMARY,
                    "تقديم صحيفة الدعوى", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                    "إعداد وتقديم صحيفة افتتاح الدعوى", so++, now);
            insertTemplate(ps, LitigationStage.PRIMARY,
                    "متابعة قيد الدعوى", "متابعة إجراءات", "متابعة محكمة", "متوسط",
                    "متابعة قيد الدعوى وتحديد رقم الجلسة", so++, now);

            // ─ نزاع ─
            so = 0;
            insertTemplate(ps, LitigationStage.DISPUTE,
                    "استلام أوراق القضية", "مراجعة وثائق", "مراجعة وثائق", "عاجل",
                    "استلام ومراجعة جميع أوراق القضية", so++, now);
            insertTemplate(ps, LitigationStage.DISPUTE,
                    "مراجعة المستندات", "مراجعة وثائق", "مراجعة وثائق", "متوسط",
                    "مراجعة المستندات وتقييمها قانونياً", so++, now);
            insertTemplate(ps, LitigationStage.DISPUTE,
                    "استشارة قانونية", "استشارة قانونية", "استشارة قانونية", "عادي",
                    "تقديم استشارة قانونية أولية للعميل", so++, now);
        }
    }

    /**
     * Binds parameters 1 to 8 in the same order as the column list of the INSERT, and stores the
     * stage as its enum constant name, for example EXECUTION. Rows are written one call at a time
     * rather than in a batch.
     */
    private void insertTemplate(PreparedStatement ps,
                                 LitigationStage stage,
                                 String title, String taskType, String taskCategory,
                                 String priority, String description,
                                 int sortOrder, long createdDate) throws SQLException {
        ps.setString(1, stage.name());
        ps.setString(2, title);
        ps.setString(3, taskType);
        ps.setString(4, taskCategory);
        ps.setString(5, priority);
        ps.setString(6, description);
        ps.setInt(7, sortOrder);
        ps.setLong(8, createdDate);
        // All eight parameters are set on every call, so values left from the previous row are
        // always overwritten before this executes.
        ps.executeUpdate();
    }
}
