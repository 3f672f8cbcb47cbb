/*
 * Adds three columns to the existing audit_log table, for the acting user's id and the before and
 * after values. It also adds a composite index for reading one entity's history.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * هجرة — <b>توسيع سجل التدقيق</b>.
 *
 * <p>نضيف إلى {@code audit_log}: فاعلاً صريحاً ({@code actor_id})، قيم
 * قبل/بعد ({@code old_value}/{@code new_value})، وفهرساً مركّباً على
 * (entity_type, entity_id, ts DESC) للسجل الزمني لأي كيان.</p>
 */
public class AuditLogExtensionMigration implements Migration {

    @Override
    public String getVersion() {
        return "V18";
    }

    @Override
    public String getDescription() {
        return "توسيع audit_log (فاعل صريح + قبل/بعد + فهرس كيانات)";
    }

    @Override
    public void apply(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.executeUpdate("ALTER TABLE audit_log ADD COLUMN actor_id INTEGER");
            st.executeUpdate("ALTER TABLE audit_log ADD COLUMN old_value TEXT");
            st.executeUpdate("ALTER TABLE audit_log ADD COLUMN new_value TEXT");
            // Because entity_type and entity_id lead and ts is descending, one entity's entries
            // can be read newest first straight from the index.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_audit_entity "
                    + "ON audit_log(entity_type, entity_id, ts DESC)");
        }
    }
}
