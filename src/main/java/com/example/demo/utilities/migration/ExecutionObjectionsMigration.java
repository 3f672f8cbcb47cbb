/*
 * Creates five new tables for an execution file: objections, seizures, auctions held on a seizure,
 * and repayment plans with their installments. It also adds an index on each parent key. Every
 * statement uses IF NOT EXISTS, so a table that already exists keeps its rows and its current
 * shape. The foreign keys are declared ON DELETE CASCADE along the chains execution file to
 * objection, execution file to seizure to auction, and execution file to plan to installment.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * هجرة — تنفيذ: إشكالات + محاضر حجز + مزادات + خطط سداد بأقساطها
 * + فهارس.
 *
 * <p>جداول جديدة بالكامل (لا تعديل لقائم) + فهارس — بلا فقد بيانات.</p>
 */
public class ExecutionObjectionsMigration implements Migration {

    @Override
    public String getVersion() {
        return "V14";
    }

    @Override
    public String getDescription() {
        return "إشكال وحجز ومزاد وخطط سداد بأقساط مسطرة لملف التنفيذ";
    }

    @Override
    public void apply(Connection c) throws SQLException {
        // Parent tables are created before the tables that reference them: seizures before
        // auctions, and repayment_plans before repayment_installments. created_at is INTEGER NOT
        // NULL with no default, so every insert into the four tables that carry it must supply it.
        // Text, money and count columns fall back to empty strings or zero. Status columns start
        // at fixed text defaults that readers must match exactly. In installments, UNIQUE(plan_id,
        // seq_no) rejects a second seq_no 3 for the same plan.
        try (Statement st = c.createStatement()) {
            // إشكال في التنفيذ
            st.executeUpdate("CREATE TABLE IF NOT EXISTS execution_objections ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "execution_file_id INTEGER NOT NULL REFERENCES execution_files(id) ON DELETE CASCADE, "
                    + "objector_name TEXT NOT NULL DEFAULT '', "
                    + "grounds TEXT NOT NULL DEFAULT '', "
                    + "hearing_date TEXT, "
                    + "ruling TEXT NOT NULL DEFAULT '', "
                    + "stay_granted INTEGER NOT NULL DEFAULT 0, "
                    + "status TEXT NOT NULL DEFAULT 'جارٍ', "
                    + "notes TEXT NOT NULL DEFAULT '', "
                    + "created_at INTEGER NOT NULL)");

            // محاضر حجز
            st.executeUpdate("CREATE TABLE IF NOT EXISTS seizures ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "execution_file_id INTEGER NOT NULL REFERENCES execution_files(id) ON DELETE CASCADE, "
                    + "asset_type TEXT NOT NULL DEFAULT 'منقول', "
                    + "description TEXT NOT NULL DEFAULT '', "
                    + "seizure_date TEXT, "
                    + "officer TEXT NOT NULL DEFAULT '', "
                    + "custody_location TEXT NOT NULL DEFAULT '', "
                    + "appraisal_value REAL NOT NULL DEFAULT 0, "
                    + "notes TEXT NOT NULL DEFAULT '', "
                    + "created_at INTEGER NOT NULL)");

            // مزادات
            st.executeUpdate("CREATE TABLE IF NOT EXISTS auctions ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "seizure_id INTEGER NOT NULL REFERENCES seizures(id) ON DELETE CASCADE, "
                    + "appraisal_value REAL NOT NULL DEFAULT 0, "
                    + "starting_price REAL NOT NULL DEFAULT 0, "
                    + "auction_date TEXT, "
                    + "venue TEXT NOT NULL DEFAULT '', "
                    + "deposit_required REAL NOT NULL DEFAULT 0, "
                    + "result TEXT NOT NULL DEFAULT 'مجدول', "
                    + "winner TEXT NOT NULL DEFAULT '', "
                    + "final_price REAL NOT NULL DEFAULT 0, "
                    + "notes TEXT NOT NULL DEFAULT '', "
                    + "created_at INTEGER NOT NULL)");

            // خطط سداد
            st.executeUpdate("CREATE TABLE IF NOT EXISTS repayment_plans ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "execution_file_id INTEGER NOT NULL REFERENCES execution_files(id) ON DELETE CASCADE, "
                    + "total_amount REAL NOT NULL DEFAULT 0, "
                    + "installments_count INTEGER NOT NULL DEFAULT 0, "
                    + "start_date TEXT, "
                    + "frequency TEXT NOT NULL DEFAULT 'MONTHLY', "
                    + "status TEXT NOT NULL DEFAULT 'جارية', "
                    + "notes TEXT NOT NULL DEFAULT '', "
                    + "created_at INTEGER NOT NULL)");

            // أقساط الخطة
            st.executeUpdate("CREATE TABLE IF NOT EXISTS repayment_installments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "plan_id INTEGER NOT NULL REFERENCES repayment_plans(id) ON DELETE CASCADE, "
                    + "seq_no INTEGER NOT NULL, "
                    + "due_date TEXT, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "paid_amount REAL NOT NULL DEFAULT 0, "
                    + "paid_date TEXT, "
                    + "status TEXT NOT NULL DEFAULT 'مجدول', "
                    + "notes TEXT NOT NULL DEFAULT '', "
                    + "UNIQUE(plan_id, seq_no))");

            // فهارس
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_obj_file ON execution_objections(execution_file_id)");
            // Each child table is indexed on its parent key, so listing a file's or a seizure's
            // rows, and cascading deletes, can avoid scanning the whole table.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_seiz_file ON seizures(execution_file_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_auc_seizure ON auctions(seizure_id)");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_plan_file ON repayment_plans(execution_file_id)");
            // This index puts status after plan_id, which serves filters such as one plan's
            // installments in a given status. The UNIQUE(plan_id, seq_no) constraint already
            // covers lookups by sequence.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_inst_plan ON repayment_installments(plan_id, status)");
        }
    }
}
