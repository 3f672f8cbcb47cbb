/*
 * Adds an entity_name column to attachments when it is absent, then fills it for rows whose
 * entity_name is null or empty by looking up a label in the table that matches each row's
 * entity_type. apply ensures the column exists first and then calls backfillEntityNames once per
 * entity type. Each call counts the pending rows, walks them, and copies a trimmed label from the
 * source table by entity_id. hasColumn and hasTable read JDBC metadata, and only blank rows are
 * selected, so a re-run touches nothing already filled.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * الترحيل V4 — إضافة عمود entity_name لجدول المرفقات (attachments)
 * وتعبئة قيمته للصفوف الموجودة من أسماء كياناتها.
 */
public class AttachmentEntityNameBackfill implements Migration {

    private static final Logger LOG = LoggerFactory.getLogger(AttachmentEntityNameBackfill.class);

    @Override
    public String getVersion() {
        return "V4";
    }

    @Override
    public String getDescription() {
        return "إضافة عمود entity_name وتعبئة بيانات الكيانات القديمة في جدول المرفقات";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        // The column must exist before the backfill starts, because the count, select and update
        // queries below all reference entity_name.
        if (!hasColumn(connection, "attachments", "entity_name")) {
            try (Statement s = connection.createStatement()) {
                s.executeUpdate("ALTER TABLE attachments ADD COLUMN entity_name TEXT");
                LOG.info("تمت إضافة عمود entity_name إلى جدول attachments");
            }
        }

        // تعبئة أسماء الكيانات المرتبطة (entity_name) من جداولها الأصلية
        backfillEntityNames(connection, "LAWSUIT", "lawsuits", "(court_name || ' ' || COALESCE(case_number,''))");
        // Each call runs independently. A type listed here that never appears in attachments
        // simply finds zero pending rows.
        backfillEntityNames(connection, "CLIENT", "clients", "name");
        backfillEntityNames(connection, "TASK", "administrative_tasks", "title");
        backfillEntityNames(connection, "EXPERT", "experts", "name");
        // COALESCE to '' keeps the label non-null when the date is null. The prefix with its
        // trailing space is then stored trimmed. A null in an uncoalesced operand, such as
        // court_name for LAWSUIT, makes the whole label null, and that row is skipped.
        backfillEntityNames(connection, "SESSION", "judicial_sessions", "('جلسة ' || COALESCE(CAST(session_date AS TEXT),''))");
        backfillEntityNames(connection, "INVESTIGATION", "prosecution_investigations",
                "('تحقيق ' || COALESCE(investigation_date,''))");
        backfillEntityNames(connection, "EXECUTION", "execution_procedures", "procedure_type");
        backfillEntityNames(connection, "JUDGMENT", "judgments", "('حكم ' || COALESCE(case_number,''))");
        backfillEntityNames(connection, "POLICE_REPORT", "police_reports", "('محضر ' || COALESCE(report_number,''))");
        backfillEntityNames(connection, "COMPANY", "companies", "proposed_name");
        backfillEntityNames(connection, "LITIGANT", "litigants", "name");
        backfillEntityNames(connection, "OPPOSING_COUNSEL", "opposing_counsel", "name");
        backfillEntityNames(connection, "POWER_OF_ATTORNEY", "power_of_attorney", "poa_number");
        backfillEntityNames(connection, "LAWYER", "lawyers", "name");
    }

    private void backfillEntityNames(Connection conn, String entityType, String table, String labelExpression)
            throws SQLException {
        // A missing source table is tolerated, so attachments of that type stay blank instead of
        // failing the migration.
        if (!hasTable(conn, table)) {
            LOG.debug("الجدول {} غير موجود — تخطّي تعبئة entity_name لـ {}", table, entityType);
            return;
        }
        int count = 0;
        // entityType is concatenated into the SQL. This private method receives only the fixed
        // constants passed by apply.
        String sqlCount = "SELECT COUNT(*) FROM attachments WHERE entity_type = '" + entityType
                + "' AND (entity_name IS NULL OR entity_name = '')";
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery(sqlCount)) {
            if (rs.next()) {
                count = rs.getInt(1);
            }
        }
        // Returning before any statement is prepared means a re-run after a complete backfill
        // costs one count query per type.
        if (count == 0) {
            LOG.debug("لا توجد صفوف تحتاج تعبئة لـ {}", entityType);
            return;
        }

        LOG.info("تعبئة {} صف من نوع {}...", count, entityType);

        // table and labelExpression are spliced into the text while id is bound, so one prepared
        // lookup serves every attachment of this type.
        String sqlSelect = "SELECT " + labelExpression + " FROM " + table + " WHERE id = ?";
        String sqlUpdate = "UPDATE attachments SET entity_name = ? WHERE id = ?";

        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, entity_id FROM attachments "
                     + "WHERE entity_type = '" + entityType + "' AND (entity_name IS NULL OR entity_name = '')")) {

            // The two prepared statements are closed in the finally block below, so they are
            // released even when an update throws. The outer ResultSet stays open while they run
            // on the same connection.
            PreparedStatement psSelect = conn.prepareStatement(sqlSelect);
            PreparedStatement psUpdate = conn.prepareStatement(sqlUpdate);

            try {
                while (rs.next()) {
                    int attId = rs.getInt("id");
                    int entityId = rs.getInt("entity_id");

                    String name = null;
                    // A failing lookup is logged at debug level and leaves name null, so that
                    // attachment stays blank and the loop continues with the next row.
                    try {
                        psSelect.setInt(1, entityId);
                        try (ResultSet ers = psSelect.executeQuery()) {
                            if (ers.next()) {
                                name = ers.getString(1);
                            }
                        }
                    } catch (SQLException ex) {
                        LOG.debug("تعذّر جلب اسم الكيان {} للصف {}: {}", entityId, attId, ex.getMessage());
                    }

                    // Only non-blank labels are written, and they are written trimmed. For
                    // example, " Court A 12 " is stored as "Court A 12", while "   " or the text
                    // null is skipped and the row remains pending for a later run.
                    if (name != null && !name.trim().isEmpty() && !name.trim().equals("null")) {
                        psUpdate.setString(1, name.trim());
                        psUpdate.setInt(2, attId);
                        psUpdate.executeUpdate();
                    }
                }
            } finally {
                psSelect.close();
                psUpdate.close();
            }
        }
    }

    /**
     * Table and column names are uppercased before the metadata lookup, and catalog and schema are
     * passed as null. Any returned row counts as present.
     */
    private boolean hasColumn(Connection conn, String table, String column) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(),
                column.toUpperCase())) {
            return rs.next();
        }
    }

    /**
     * A null types argument matches any table type, and the table counts as present if metadata
     * returns at least one row.
     */
    private boolean hasTable(Connection conn, String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return rs.next();
        }
    }
}
