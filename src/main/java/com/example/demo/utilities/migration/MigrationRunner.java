/*
 * Brings the schema up to date by running each registered migration whose version is not yet
 * recorded in schema_migrations. migrate creates the tracking table, loads the recorded versions,
 * then walks allMigrations twice: once to count pending work for logging, and once to call
 * applyMigration in list order. applyMigration wraps one migration and its version row in a single
 * transaction on the caller's connection, then restores the caller's auto-commit mode. The first
 * failure propagates and stops the run.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * محرّك الهجرات: يُنشئ جدول {@code schema_migrations} إن لم يوجد،
 * ثم يُطبّق كل {@link Migration} لم تُطبَّق بعد — بترتيب تسجيلها
 * في {@link #allMigrations()}.
 *
 * <h3>الذرّية</h3>
 * كل هجرة تُنفَّذ ضمن مُعاملة منفصلة: نجاح {@code apply()} + تسجيل
 * الإصدار في {@code schema_migrations} = commit واحد؛ أي فشل يُطلق
 * rollback كامل ولا يُسجَّل الإصدار (فتُعاد المحاولة في التشغيل
 * التالي). وهذا يَضمن عدم ترك قاعدة في حالة نصف-هجرة.
 */
public final class MigrationRunner {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationRunner.class);

    private static final String TABLE_NAME = "schema_migrations";

    private MigrationRunner() { /* لا يُنشئ */ }

    // ═══════════════════════════════════════════════════════════════════
    //  نقطة الدخول
    // ═══════════════════════════════════════════════════════════════════

    /**
     * يُطبّق الهجرات المعلَّقة على الاتصال الممرَّر.
     *
     * <p>فشل ترحيل واحد يُسجَّل ثم يُرمى — لا يَبتلع الخطأ.
     *
     * @param connection اتصال مفتوح؛ يُعاد استخدامه لا يُغلق
     * @throws SQLException عند أول هجرة فاشلة (بعد rollback لها)
     */
    public static void migrate(Connection connection) throws SQLException {
        // Must come before loadAppliedVersions so the read finds a table on a fresh database; IF
        // NOT EXISTS keeps an existing table and its rows.
        createMigrationsTable(connection);

        Set<String> applied = loadAppliedVersions(connection);
        List<Migration> all = allMigrations();

        // Counts only registered migrations: with 18 registered and 16 of their versions recorded,
        // pending is 2 and alreadyApplied is 16. Recorded versions that match no registered
        // migration are ignored by both counts.
        int pending = 0;
        int alreadyApplied = 0;
        for (Migration m : all) {
            if (applied.contains(m.getVersion())) alreadyApplied++;
            else pending++;
        }

        if (pending == 0) {
            LOG.debug("DB migrations: لا توجد هجرات جديدة ({} مُطبَّقة).", alreadyApplied);
            return;
        }

        LOG.info("DB migrations: {} هجرة معلّقة من أصل {} متاحة.", pending, all.size());

        int done = 0;
        // applyMigration throws on failure, which ends this loop. Later migrations wait for the
        // next run, and done counts only committed ones.
        for (Migration m : all) {
            if (applied.contains(m.getVersion())) continue;
            applyMigration(connection, m);
            done++;
        }

        LOG.info("DB migrations: اكتمل بنجاح ({} هجرة جديدة).", done);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  الجدول والسجلّ
    // ═══════════════════════════════════════════════════════════════════

    private static void createMigrationsTable(Connection c) throws SQLException {
        // With version as the primary key, a second row for the same version is rejected.
        // applied_at comes from the column default, because the insert in applyMigration omits it.
        try (Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + "version TEXT PRIMARY KEY NOT NULL, "
                    + "description TEXT, "
                    + "applied_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        }
    }

    /** كشف بالإصدارات المُسجَّلة. إن لم يُقرأ الجدول يُرجَع فارغاً —
     *  {@link #createMigrationsTable} استُدعي أولاً. */
    private static Set<String> loadAppliedVersions(Connection c) throws SQLException {
        // A read error is logged at debug and the versions gathered so far are returned, so
        // migrate treats every other registered migration as pending.
        Set<String> versions = new HashSet<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT version FROM " + TABLE_NAME)) {
            while (rs.next()) {
                versions.add(rs.getString("version"));
            }
        } catch (SQLException e) {
            // تعذّرت القراءة — تُعامَل كقاعدة بلا هجرات مُطبَّقة
            LOG.debug("لا يمكن قراءة جدول الهجرات (سيُنشأ الآن): {}", e.getMessage());
        }
        return versions;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  تطبيق هجرة واحدة (مُعاملة ذرّية)
    // ═══════════════════════════════════════════════════════════════════

    private static void applyMigration(Connection c, Migration m) throws SQLException {
        // Saved so the finally block can restore the caller's mode, because the same connection is
        // reused for the next migration and after migrate returns.
        boolean prevAutoCommit = c.getAutoCommit();
        LOG.info("→ تطبيق الهجرة {} : {}", m.getVersion(), m.getDescription());
        try {
            c.setAutoCommit(false);

            // 1) تطبيق المخطط
            m.apply(c);

            // 2) تسجيل الإصدار — ذرّياً مع المخطط: إن فشل هذا تُراجَع
            //    التعديلات كلها ولا يُسجَّل الإصدار، فتُعاد المحاولة
            //    في التشغيل التالي بدل تخطّي هجرة مُطبَّقة-جزئياً.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + TABLE_NAME + " (version, description) VALUES (?, ?)")) {
                ps.setString(1, m.getVersion());
                ps.setString(2, m.getDescription());
                ps.executeUpdate();
            }

            // This is the only commit, so the schema changes and the version row become durable
            // together.
            c.commit();
            LOG.info("✓ الهجرة {} ناجحة.", m.getVersion());
        } catch (Exception e) {
            // rollback يراجع المخطط وتسجيل الإصدار معاً — لا يُسجَّل
            // إصدار لهجرة لم تكتمل (تُعاد في التشغيل التالي)
            try {
                // The catch takes any Exception, so a runtime failure inside apply is also rolled
                // back and wrapped. A failed rollback is only logged, which keeps the migration's
                // error as the one thrown, with the cause attached and the version and description
                // in its message.
                c.rollback();
            } catch (SQLException re) {
                LOG.error("فشل rollback بعد خطأ في الهجرة {}", m.getVersion(), re);
            }
            LOG.error("✗ الهجرة {} فشلت: {}", m.getVersion(), e.getMessage(), e);
            throw new SQLException("فشل الهجرة " + m.getVersion()
                    + " (" + m.getDescription() + "): " + e.getMessage(), e);
        } finally {
            try {
                // Runs on success and failure alike. A restore error is dropped so it never
                // replaces the migration's own exception.
                c.setAutoCommit(prevAutoCommit);
            } catch (SQLException restoreEx) {
                // لا نُخفي خطأ الهجرة الأصلي
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  كشف الإصدارات
    // ═══════════════════════════════════════════════════════════════════

    /** كل إصدارات الهجرات المُسجَّلة، بترتيب الإضافة. */
    static List<String> listVersions() {
        return allMigrations().stream().map(Migration::getVersion).toList();
    }

    /** كل الهجرات المُسجَّلة، بترتيب الإضافة (وهو ترتيب التنفيذ). */
    private static List<Migration> allMigrations() {
        // List order is execution order, so a new migration belongs at the end. Versions must
        // differ across entries, because the primary key makes the insert for a repeated version
        // fail and roll that migration back.
        List<Migration> migrations = new ArrayList<>();
        migrations.add(new BaselineMigration());
        migrations.add(new TaskTemplateMigration());
        migrations.add(new LawsuitExpenseTaskIdMigration());
        migrations.add(new AttachmentEntityNameBackfill());
        migrations.add(new LawsuitFeeVatMigration());
        migrations.add(new AuditLogTableMigration());
        migrations.add(new LifecycleExecutionMigration());
        migrations.add(new IndexCreationMigration());
        migrations.add(new ExecutionFileIndexMigration());
        migrations.add(new ExecutionObjectionsMigration());
        migrations.add(new InvoiceCounterMigration());
        migrations.add(new ConflictCheckMigration());
        migrations.add(new LimitationRulesMigration());
        migrations.add(new AuditLogExtensionMigration());
        migrations.add(new PermissionsMigration());
        migrations.add(new ChargedToClientMigration());
        migrations.add(new ExecutionMigration());
        migrations.add(new CaseIndexMigration());
        return migrations;
    }
}
