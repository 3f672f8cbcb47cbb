package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ترحيل V3: إضافة عمود task_id إلى جدول lawsuit_expenses
 * لربط مصروفات المهام بالأستاذ المالي.
 */
public class LawsuitExpenseTaskIdMigration implements Migration {

    @Override
    public String getVersion()     { return "V3"; }

    @Override
    public String getDescription() { return "إضافة عمود task_id لجدول lawsuit_expenses لربط مصروفات المهام بالأستاذ المالي"; }

    @Override
    public void apply(Connection conn) throws SQLException {
        addColumnIfMissing(conn, "lawsuit_expenses", "task_id",
                "INTEGER DEFAULT NULL");
        // When this column is added, existing rows read 'MANUAL' for expense_source, while their
        // task_id stays NULL.
        addColumnIfMissing(conn, "lawsuit_expenses", "expense_source",
                "TEXT DEFAULT 'MANUAL'");
    }

    private void addColumnIfMissing(Connection conn, String table,
                                    String column, String definition) throws SQLException {
        boolean exists = false;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // Names are compared case-insensitively, as SQLite treats column names, so a
                // column named TASK_ID also counts as present.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(
                    "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition
                );
            }
        }
    }
}
