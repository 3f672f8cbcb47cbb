/*
 * Creates lookup indexes on the columns used to filter rows by stage, lawsuit or case, driven by
 * the indexSpecs array. For each spec, apply reads the table's column names through getColumnNames
 * and issues CREATE INDEX IF NOT EXISTS only when the column is present, so absent tables or
 * columns are skipped instead of failing.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * V23 — يضيف فهارس على أعمدة الفلترة (stage_id / lawsuit_id / case_id) في جداول
 * شاشة تفاصيل القضية، ولا يُنشئ الفهرس إلا إذا كان العمود موجوداً في الجدول.
 */
public class CaseIndexMigration implements Migration {

    @Override
    public String getVersion() {
        return "V23";
    }

    @Override
    public String getDescription() {
        return "فهارس شاشة تفاصيل القضية (stage_id / lawsuit_id للجلسات والأحكام والمهام والخبراء...)";
    }

    // مصفوفة [اسم الفهرس، الجدول، العمود].
    private static final String[][] indexSpecs = {
            {"idx_stages_lawsuit", "litigation_stages", "lawsuit_id"},
            {"idx_sessions_stage", "judicial_sessions", "stage_id"},
            {"idx_judgments_stage", "judgments", "stage_id"},
            {"idx_judgments_lawsuit", "judgments", "lawsuit_id"},
            {"idx_tasks_stage", "administrative_tasks", "stage_id"},
            {"idx_tasks_lawsuit", "administrative_tasks", "lawsuit_id"},
            {"idx_experts_stage", "experts", "stage_id"},
            {"idx_experts_case", "experts", "case_id"},
            {"idx_police_stage", "police_reports", "stage_id"},
            {"idx_police_case", "police_reports", "case_id"},
            {"idx_prosecution_stage", "prosecution_investigations", "stage_id"},
            {"idx_prosecution_case", "prosecution_investigations", "case_id"},
            {"idx_exec_proc_stage", "execution_procedures", "stage_id"},
            {"idx_exec_proc_lawsuit", "execution_procedures", "lawsuit_id"},
            {"idx_legal_docs_stage", "legal_documents", "stage_id"}
    };

    @Override
    public void apply(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String[] spec : indexSpecs) {
                // getColumnNames lowercases every name, so spec[2] must be written in lowercase to
                // match; a missing table gives an empty set. For example, if experts lacks
                // case_id, idx_experts_case is skipped while idx_experts_stage is still created.
                if (getColumnNames(conn, spec[1]).contains(spec[2])) {
                    // IF NOT EXISTS checks the index name only, so an existing index with that
                    // name is kept even if it covers a different column.
                    st.executeUpdate("CREATE INDEX IF NOT EXISTS " + spec[0]
                            + " ON " + spec[1] + "(" + spec[2] + ")");
                }
            }
        }
    }

    private static Set<String> getColumnNames(Connection conn, String table) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                columns.add(rs.getString("name").toLowerCase());
            }
        }
        return columns;
    }
}
