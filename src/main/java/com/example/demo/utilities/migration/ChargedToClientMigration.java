package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <h1>V20 — توحيد سلوك المصروفات</h1>
 *
 * <p>يضيف عمود {@code charged_to_client} (افتراضي 1) إلى {@code lawsuit_expenses}
 * و{@code company_expenses} إن لم يكن موجوداً، ثم يضبط كل الصفوف القائمة على 1.</p>
 */
public class ChargedToClientMigration implements Migration {

    @Override public String getVersion() { return "V20"; }

    @Override
    public String getDescription() {
        return "توحيد المصروفات: عمود charged_to_client + تحديث الكل إلى 1";
    }

    @Override
    public void apply(Connection conn) throws SQLException {
        addColumnIfMissing(conn, "lawsuit_expenses", "charged_to_client", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(conn, "company_expenses", "charged_to_client", "INTEGER NOT NULL DEFAULT 1");
        // ترحيل صريح: كل الصفوف القائمة تُعلَّم 1.
        try (Statement st = conn.createStatement()) {
            // A freshly added column already fills old rows with its default 1, so this UPDATE
            // changes rows only when the column existed beforehand holding 0 or NULL; rows already
            // at 1 are skipped.
            st.executeUpdate("UPDATE lawsuit_expenses SET charged_to_client = 1 " +
                    "WHERE charged_to_client IS NULL OR charged_to_client <> 1");
            st.executeUpdate("UPDATE company_expenses SET charged_to_client = 1 " +
                    "WHERE charged_to_client IS NULL OR charged_to_client <> 1");
        }
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String typeSpec)
            throws SQLException {
        boolean exists = false;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true; break;
                }
            }
        }
        if (!exists) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + typeSpec);
            }
        }
    }
}
