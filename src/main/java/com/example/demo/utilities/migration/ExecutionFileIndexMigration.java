/*
 * Adds two lookup indexes on execution_files. It then sets stage_id on rows that lack one, linking
 * each to an EXECUTION stage of the same lawsuit.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * هجرة — ربط ملف التنفيذ بمرحلة التنفيذ + فهرسة.
 *
 * <ol>
 *   <li>فهارس على execution_files: stage_id، و(lawsuit_id, stage_id).</li>
 *   <li>backfill: يربط ملفات التنفيذ التي بلا مرحلة بآخر مرحلة EXECUTION
 *       غير محذوفة للقضية صاحبة الملف — بلا فقد بيانات.</li>
 * </ol>
 */
public class ExecutionFileIndexMigration implements Migration {

    @Override
    public String getVersion() {
        return "V10";
    }

    @Override
    public String getDescription() {
        return "ربط ملفات التنفيذ اليتيمة بدرجة التنفيذ + فهارس (بدون فقد بيانات)";
    }

    @Override
    public void apply(Connection c) throws SQLException {
        // The backfill picks the highest id among the non-deleted EXECUTION stages of the row's
        // lawsuit; for example, stages 7 and 12 give 12. Rows that already have a stage are never
        // touched. The EXISTS guard limits the update to lawsuits that have such a stage, so
        // running it a second time finds nothing left to change.
        try (Statement st = c.createStatement()) {
            // 1) فهارس (آمنة لو موجودة)
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_exec_files_stage "
                    + "ON execution_files(stage_id)");
            // Because lawsuit_id leads, this composite index serves lookups by lawsuit alone as
            // well as by lawsuit and stage.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_exec_files_lawsuit_stage "
                    + "ON execution_files(lawsuit_id, stage_id)");

            // 2) backfill — ربط الأيتام بآخر مرحلة تنفيذ للقضية.
            st.executeUpdate(""
                    + "UPDATE execution_files "
                    + "SET stage_id = (SELECT ls.id FROM litigation_stages ls "
                    + "WHERE ls.lawsuit_id = execution_files.lawsuit_id "
                    + "AND ls.stage_type = 'EXECUTION' "
                    + "AND ls.is_deleted = 0 "
                    + "ORDER BY ls.id DESC LIMIT 1) "
                    + "WHERE stage_id IS NULL "
                    + "AND EXISTS (SELECT 1 FROM litigation_stages ls2 "
                    + "WHERE ls2.lawsuit_id = execution_files.lawsuit_id "
                    + "AND ls2.stage_type = 'EXECUTION' "
                    + "AND ls2.is_deleted = 0)");
        }
    }
}
