/*
 * Creates the conflict_checks table, with one row per search holding its time, searched name,
 * optional national id and lawsuit, result and details. It indexes the table by national id,
 * lawsuit and check time.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * هجرة — <b>سجل فحص تعارض المصالح</b>.
 *
 * <p>جدول {@code conflict_checks} بتوقيت الفحص ونتيجته؛ DDL متسامح:
 * {@code CREATE TABLE IF NOT EXISTS} + {@code CREATE INDEX IF NOT EXISTS}.</p>
 *
 * <p>الهجرة لا تُحفَظ إلا بعد نجاح الـDDL بالكامل
 * ({@code MigrationRunner}): عند فشل أي أمر تُلغى المُعاملة وتُعاد
 * عند التشغيل التالي.</p>
 */
public class ConflictCheckMigration implements Migration {

    @Override
    public String getVersion() {
        return "V16";
    }

    @Override
    public String getDescription() {
        return "سجل فحص تعارض المصالح append-only + فهارس (هوية/قضية/تاريخ)";
    }

    @Override
    public void apply(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // checked_at has no default, so each insert must supply the time. actor falls back to
            // 'system' and details to empty text. searched_national_id and lawsuit_id may be NULL,
            // so a check tied to no lawsuit still fits.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS conflict_checks ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "checked_at INTEGER NOT NULL, "
                    + "searched_name TEXT NOT NULL, "
                    + "searched_national_id TEXT, "
                    + "lawsuit_id INTEGER, "                       // القضية المرتبطة (إن وُجدت)
                    + "result TEXT NOT NULL, "
                    + "details TEXT NOT NULL DEFAULT '', "
                    + "actor TEXT NOT NULL DEFAULT 'system')");

            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_conflict_nid "
                    + "ON conflict_checks(searched_national_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_conflict_lawsuit "
                    + "ON conflict_checks(lawsuit_id)");
            // Indexing checked_at serves scans over a time window in either direction.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_conflict_checked_at "
                    + "ON conflict_checks(checked_at)");
        }
    }
}
