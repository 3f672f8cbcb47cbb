package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <h1>V21 — التنفيذ درجة تقاضٍ: حذف جداول الملفات + حقول التنفيذ على الدرجة</h1>
 *
 * <p>يضيف حقول التنفيذ إلى {@code litigation_stages}، ويحذف عمود {@code execution_file_id}
 * من {@code execution_procedures}، ويُسقط جداول التنفيذ القديمة ثم يُعيد إنشاءها مربوطة
 * بـ {@code stage_id}، ويحذف مرفقات {@code EXECUTION_FILE}/{@code EXECUTION_PAYMENT}.</p>
 */
public class ExecutionMigration implements Migration {

    @Override public String getVersion() { return "V21"; }

    @Override
    public String getDescription() {
        return "التنفيذ درجة تقاضٍ: حذف جداول الملفات + حقول exec على الدرجة + جداول stage-keyed";
    }

    @Override
    public void apply(Connection conn) throws SQLException {
        // 1) حقول التنفيذ على litigation_stages.
        addColumnIfTableExists(conn, "litigation_stages", "exec_claimed_amount", "REAL NOT NULL DEFAULT 0");
        // Each new column carries a default (0, 'OPEN' or NULL), which SQLite requires when adding
        // a NOT NULL column; if litigation_stages is absent, all four calls do nothing.
        addColumnIfTableExists(conn, "litigation_stages", "exec_status", "TEXT NOT NULL DEFAULT 'OPEN'");
        addColumnIfTableExists(conn, "litigation_stages", "exec_closed_date", "TEXT DEFAULT NULL");
        addColumnIfTableExists(conn, "litigation_stages", "exec_close_reason", "TEXT DEFAULT NULL");

        // 2) حذف execution_file_id من execution_procedures.
        if (tableExists(conn, "execution_procedures")) {
            // Runs only when execution_procedures exists; the column is removed if present and
            // nothing happens otherwise.
            dropColumnIfExists(conn, "execution_procedures", "execution_file_id");
        }

        // 3) إسقاط جداول التنفيذ القديمة وإعادة إنشائها مربوطة بـ stage_id.
        try (Statement st = conn.createStatement()) {
            // Referencing tables go before the ones they point to (installments before plans,
            // auctions before seizures). All rows in these seven tables are lost, and
            // execution_files is not recreated.
            st.executeUpdate("DROP TABLE IF EXISTS repayment_installments");
            st.executeUpdate("DROP TABLE IF EXISTS auctions");
            st.executeUpdate("DROP TABLE IF EXISTS repayment_plans");
            st.executeUpdate("DROP TABLE IF EXISTS seizures");
            st.executeUpdate("DROP TABLE IF EXISTS execution_objections");
            st.executeUpdate("DROP TABLE IF EXISTS execution_payments");
            st.executeUpdate("DROP TABLE IF EXISTS execution_files");

            // Recreated tables point to litigation_stages(id) with ON DELETE CASCADE, so deleting
            // a stage removes its enforcement rows when foreign keys are enforced on the
            // connection.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS execution_payments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "stage_id INTEGER NOT NULL REFERENCES litigation_stages(id) ON DELETE CASCADE, " +
                    "amount REAL NOT NULL, " +
                    "payment_date TEXT NOT NULL, " +
                    "receipt_ref TEXT, " +
                    "notes TEXT, " +
                    "created_at TEXT DEFAULT (datetime('now','localtime')))");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_exec_pay_stage ON execution_payments(stage_id)");

            // Unlike execution_payments, created_at here is an INTEGER with no default, so every
            // insert must supply it; the same holds for seizures, auctions and repayment_plans.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS execution_objections (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "stage_id INTEGER NOT NULL REFERENCES litigation_stages(id) ON DELETE CASCADE, " +
                    "objector_name TEXT NOT NULL DEFAULT '', " +
                    "grounds TEXT NOT NULL DEFAULT '', " +
                    "hearing_date TEXT, " +
                    "ruling TEXT NOT NULL DEFAULT '', " +
                    "stay_granted INTEGER NOT NULL DEFAULT 0, " +
                    "status TEXT NOT NULL DEFAULT 'جارٍ', " +
                    "notes TEXT NOT NULL DEFAULT '', " +
                    "created_at INTEGER NOT NULL)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_obj_stage ON execution_objections(stage_id)");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS seizures (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "stage_id INTEGER NOT NULL REFERENCES litigation_stages(id) ON DELETE CASCADE, " +
                    "asset_type TEXT NOT NULL DEFAULT 'منقول', " +
                    "description TEXT NOT NULL DEFAULT '', " +
                    "seizure_date TEXT, " +
                    "officer TEXT NOT NULL DEFAULT '', " +
                    "custody_location TEXT NOT NULL DEFAULT '', " +
                    "appraisal_value REAL NOT NULL DEFAULT 0, " +
                    "notes TEXT NOT NULL DEFAULT '', " +
                    "created_at INTEGER NOT NULL)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_seiz_stage ON seizures(stage_id)");

            // Auctions belong to a seizure rather than a stage, so seizures must already exist
            // here; deleting a seizure cascades to its auctions.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS auctions (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "seizure_id INTEGER NOT NULL REFERENCES seizures(id) ON DELETE CASCADE, " +
                    "appraisal_value REAL NOT NULL DEFAULT 0, " +
                    "starting_price REAL NOT NULL DEFAULT 0, " +
                    "auction_date TEXT, " +
                    "venue TEXT NOT NULL DEFAULT '', " +
                    "deposit_required REAL NOT NULL DEFAULT 0, " +
                    "result TEXT NOT NULL DEFAULT 'مجدول', " +
                    "winner TEXT NOT NULL DEFAULT '', " +
                    "final_price REAL NOT NULL DEFAULT 0, " +
                    "notes TEXT NOT NULL DEFAULT '', " +
                    "created_at INTEGER NOT NULL)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_auc_seizure ON auctions(seizure_id)");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS repayment_plans (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "stage_id INTEGER NOT NULL REFERENCES litigation_stages(id) ON DELETE CASCADE, " +
                    "total_amount REAL NOT NULL DEFAULT 0, " +
                    "installments_count INTEGER NOT NULL DEFAULT 0, " +
                    "start_date TEXT, " +
                    "frequency TEXT NOT NULL DEFAULT 'MONTHLY', " +
                    "status TEXT NOT NULL DEFAULT 'جارية', " +
                    "notes TEXT NOT NULL DEFAULT '', " +
                    "created_at INTEGER NOT NULL)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_plan_stage ON repayment_plans(stage_id)");

            // Created after repayment_plans, which it references; UNIQUE(plan_id, seq_no) allows
            // each installment number once per plan, so a second row with plan 5 and seq_no 3 is
            // rejected.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS repayment_installments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "plan_id INTEGER NOT NULL REFERENCES repayment_plans(id) ON DELETE CASCADE, " +
                    "seq_no INTEGER NOT NULL, " +
                    "due_date TEXT, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "paid_amount REAL NOT NULL DEFAULT 0, " +
                    "paid_date TEXT, " +
                    "status TEXT NOT NULL DEFAULT 'مجدول', " +
                    "notes TEXT NOT NULL DEFAULT '', " +
                    "UNIQUE(plan_id, seq_no))");
            // Because plan_id leads, this index serves filters by plan alone as well as by plan
            // and status together.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_inst_plan ON repayment_installments(plan_id, status)");
        }

        // 4) تطهير مرفقات الجداول المحذوفة (EXECUTION_FILE / EXECUTION_PAYMENT).
        if (tableExists(conn, "attachments")) {
            try (Statement st = conn.createStatement()) {
                // These attachments pointed at rows of the tables dropped above; the step runs
                // only when an attachments table exists.
                st.executeUpdate("DELETE FROM attachments WHERE entity_type IN " +
                        "('EXECUTION_FILE', 'EXECUTION_PAYMENT')");
            }
        }
    }

    private void addColumnIfTableExists(Connection conn, String table, String column, String typeSpec)
            throws SQLException {
        if (!tableExists(conn, table)) return;
        boolean exists = false;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) { exists = true; break; }
            }
        }
        if (!exists) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + typeSpec);
            }
        }
    }

    /**
     * Matches the exact name in sqlite_master restricted to type 'table', so a view or index of
     * that name does not count; true as soon as one row comes back.
     */
    private boolean tableExists(Connection conn, String table) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + table + "'")) {
            return rs.next();
        }
    }

    /**
     * Mirrors the add helper: the DROP COLUMN runs only when the column is found, so a second run
     * does nothing.
     */
    private void dropColumnIfExists(Connection conn, String table, String column) throws SQLException {
        boolean exists = false;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) { exists = true; break; }
            }
        }
        if (exists) {
            try (Statement st = conn.createStatement()) {
                // SQLite refuses to drop a column that is part of an index, primary key, unique
                // constraint or foreign key, and this call then throws.
                st.executeUpdate("ALTER TABLE " + table + " DROP COLUMN " + column);
            }
        }
    }
}
