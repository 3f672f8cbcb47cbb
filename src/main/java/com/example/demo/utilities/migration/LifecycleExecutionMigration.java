package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * الترحيل V8 — دورة حياة القضية ومسار مراحل التقاضي وملفات التنفيذ.
 *
 * <p>
 * يضيف بوساطة ALTER TABLE:
 * <ul>
 *   <li>{@code lawsuits}: {@code lifecycle_status}،
 *       {@code archived_date}، {@code archive_reason}، {@code archive_notes}،
 *       {@code closure_checklist_json}.</li>
 *   <li>{@code litigation_stages}: {@code closed_date}، {@code closed_reason}،
 *       {@code promoted_to_stage_id} (سلسلة المراحل)، {@code judgment_served_date}.</li>
 *   <li>جداول جديدة: {@code lawsuit_status_history} (سجل الانتقالات)،
 *       {@code execution_files} (ملفات التنفيذ)،
 *       {@code execution_payments} (المدفوعات الجزئية).</li>
 * </ul>
 *
 * <p>
 * آمن على قواعد جديدة وقديمة على حد سواء (يتحقق من وجود الأعمدة قبل إضافتها،
 * وتُنشأ الجداول والفهارس بـ IF NOT EXISTS).
 */
public class LifecycleExecutionMigration implements Migration {

    @Override
    public String getVersion() {
        return "V8";
    }

    @Override
    public String getDescription() {
        return "إضافة منظومة دورة حياة القضية وملفات التنفيذ والأرشفة والترقية بين الدرجات";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        // --- أعمدة على جدول القضايا الرئيسي ---
        addColumnIfMissing(connection, "lawsuits", "lifecycle_status", "TEXT NOT NULL DEFAULT 'ACTIVE'");
        // These archive and checklist columns are nullable with no default value, so existing
        // lawsuits read NULL. lifecycle_status above is the only NOT NULL addition, and its
        // 'ACTIVE' default is what lets ALTER TABLE add it to a table that already holds rows,
        // giving every existing lawsuit ACTIVE.
        addColumnIfMissing(connection, "lawsuits", "archived_date", "TEXT DEFAULT NULL");
        addColumnIfMissing(connection, "lawsuits", "archive_reason", "TEXT DEFAULT NULL");
        addColumnIfMissing(connection, "lawsuits", "archive_notes", "TEXT DEFAULT NULL");
        addColumnIfMissing(connection, "lawsuits", "closure_checklist_json", "TEXT DEFAULT NULL");

        // --- أعمدة على جدول مراحل التقاضي (litigation_stages) ---
        addColumnIfMissing(connection, "litigation_stages", "closed_date", "TEXT DEFAULT NULL");
        addColumnIfMissing(connection, "litigation_stages", "closed_reason", "TEXT DEFAULT NULL");
        // promoted_to_stage_id references litigation_stages itself, so a stage can point to the
        // stage it was promoted to, forming a chain. A NULL value ends the chain.
        addColumnIfMissing(connection, "litigation_stages", "promoted_to_stage_id",
                "INTEGER REFERENCES litigation_stages(id) DEFAULT NULL");
        addColumnIfMissing(connection, "litigation_stages", "judgment_served_date", "TEXT DEFAULT NULL");

        // --- الجداول الجديدة ---
        try (Statement stmt = connection.createStatement()) {
            // from_status is nullable so the first transition of a lawsuit can be recorded with no
            // prior status. Rows are declared to cascade with their lawsuit, and created_at
            // defaults to the local time as text.
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS lawsuit_status_history ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lawsuit_id INTEGER NOT NULL REFERENCES lawsuits(id) ON DELETE CASCADE, "
                + "from_status TEXT, "
                + "to_status TEXT NOT NULL, "
                + "reason TEXT, "
                + "notes TEXT, "
                + "actor TEXT NOT NULL DEFAULT 'system', "
                + "created_at TEXT DEFAULT (datetime('now','localtime'))"
                + ")");

            // Only lawsuit_id and file_number must be supplied. obligation_type,
            // enforceability_basis and status fall back to MONEY, FINAL and UNDER_STUDY, both
            // amounts start at 0, and stage_id and judgment_id are optional links.
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS execution_files ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lawsuit_id INTEGER NOT NULL REFERENCES lawsuits(id) ON DELETE CASCADE, "
                + "stage_id INTEGER REFERENCES litigation_stages(id), "
                + "judgment_id INTEGER REFERENCES judgments(id), "
                + "file_number TEXT NOT NULL, "
                + "execution_court TEXT, "
                + "obligation_type TEXT NOT NULL DEFAULT 'MONEY', "
                + "enforceability_basis TEXT DEFAULT 'FINAL', "
                + "judgment_date TEXT, "
                + "judgment_served_date TEXT, "
                + "writ_issued_date TEXT, "
                + "claimed_amount REAL DEFAULT 0, "
                + "collected_amount REAL DEFAULT 0, "
                + "status TEXT NOT NULL DEFAULT 'UNDER_STUDY', "
                + "closed_date TEXT, "
                + "close_reason TEXT, "
                + "notes TEXT, "
                + "created_at TEXT DEFAULT (datetime('now','localtime')), "
                + "updated_at TEXT"
                + ")");

            // Each partial payment belongs to one execution file and is declared to cascade with
            // it. amount and payment_date are required.
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS execution_payments ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "execution_file_id INTEGER NOT NULL REFERENCES execution_files(id) ON DELETE CASCADE, "
                + "amount REAL NOT NULL, "
                + "payment_date TEXT NOT NULL, "
                + "receipt_ref TEXT, "
                + "notes TEXT, "
                + "created_at TEXT DEFAULT (datetime('now','localtime'))"
                + ")");

            // --- الفهارس ---
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_lawsuits_lifecycle ON lawsuits(lifecycle_status)");
            // These indexes cover the foreign keys used to list history, files and payments per
            // parent, plus the execution file status used for filtering.
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_status_history_lawsuit ON lawsuit_status_history(lawsuit_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_exec_files_lawsuit ON execution_files(lawsuit_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_exec_files_status ON execution_files(status)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_exec_payments_file ON execution_payments(execution_file_id)");
        }

        // --- تعديلات على جدول الإجراءات التنفيذية الموجود لربطه بملف التنفيذ الجديد ---
        addColumnIfMissing(connection, "execution_procedures", "execution_file_id",
                "INTEGER REFERENCES execution_files(id) DEFAULT NULL");
    }

    private void addColumnIfMissing(Connection connection, String table, String column, String definition)
            throws SQLException {
        boolean exists = false;
        // The Statement and ResultSet are both closed before the ALTER runs on a fresh Statement.
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement s = connection.createStatement()) {
                s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }
}
