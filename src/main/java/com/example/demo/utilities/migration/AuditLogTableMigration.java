/*
 * Creates the audit_log table and a descending index on ts, both with IF NOT EXISTS, so apply can
 * run against a database that already has them without error. Both statements share one Statement,
 * and the table is created before the index that depends on it.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ترحيل V7: إنشاء جدول audit_log لتسجيل العمليات الحساسة.
 */
public class AuditLogTableMigration implements Migration {

    @Override
    public String getVersion() {
        return "V7";
    }

    @Override
    public String getDescription() {
        return "إنشاء جدول audit_log لتسجيل العمليات الحساسة";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // ts is stored as an INTEGER, and actor falls back to 'system' whenever an insert
            // omits it.
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS audit_log ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ts INTEGER NOT NULL, "
                + "actor TEXT NOT NULL DEFAULT 'system', "
                + "action TEXT NOT NULL, "
                + "entity_type TEXT, "
                + "entity_id INTEGER, "
                + "details TEXT"
                + ")"
            );
            stmt.executeUpdate(
                "CREATE INDEX IF NOT EXISTS idx_audit_log_ts ON audit_log(ts DESC)"
            );
        }
    }
}
