/*
 * Creates the tables for a numbered invoice book. invoice_counters holds one row per document type
 * and fiscal year with the next number to hand out. invoices stores each issued invoice with its
 * year, sequence, formatted number and the record it bills. Unique indexes stop a year's sequence
 * or an invoice number from appearing twice.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * هجرة — <b>دفتر فواتير مرقَّم</b>.
 *
 * <p>جدولان: {@code invoice_counters} (عدّاد تسلسلي لكل
 * (نوع مستند، سنة مالية)) + {@code invoices} (فهارس فريدة:
 * {@code (fiscal_year, seq_no)} و{@code invoice_no}).</p>
 */
public class InvoiceCounterMigration implements Migration {

    @Override
    public String getVersion() {
        return "V15";
    }

    @Override
    public String getDescription() {
        return "دفتر فواتير مرقم append-only + عداد تسلسلي سنوي (بلا فجوات عند الالتزام)";
    }

    @Override
    public void apply(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // next_no defaults to 1, so a newly inserted counter row hands out 1 first.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS invoice_counters ("
                    + "doc_type TEXT NOT NULL, "     // نوع المستند
                    + "fiscal_year INTEGER NOT NULL, "
                    + "next_no INTEGER NOT NULL DEFAULT 1, "
                    + "PRIMARY KEY (doc_type, fiscal_year))");

            // Money columns are REAL with a zero default, and status defaults to FINAL.
            // canceled_by and created_by may be NULL, while issue_date, invoice_no and created_at
            // must be supplied.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS invoices ("
                    + "invoice_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "fiscal_year INTEGER NOT NULL, "
                    + "seq_no INTEGER NOT NULL, "
                    + "invoice_no TEXT NOT NULL, "
                    + "record_type TEXT NOT NULL, "
                    + "record_id INTEGER NOT NULL, "        // مرجع السجل الأصلي
                    + "item_signature TEXT NOT NULL DEFAULT '', "
                    + "issue_date TEXT NOT NULL, "
                    + "subtotal REAL NOT NULL DEFAULT 0, "
                    + "vat_amount REAL NOT NULL DEFAULT 0, "
                    + "total REAL NOT NULL DEFAULT 0, "
                    + "status TEXT NOT NULL DEFAULT 'FINAL', "
                    + "canceled_by INTEGER, "
                    + "created_by INTEGER, "
                    + "created_at INTEGER NOT NULL)");

            // لا تكرار للتسلسل داخل السنة المالية ولا لرقم الفاتورة
            st.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_invoices_year_seq "
                    + "ON invoices(fiscal_year, seq_no)");
            // invoice_no is unique across all years, separately from the per-year (fiscal_year,
            // seq_no) key. Two rows with the same text number are rejected even when their years
            // differ.
            st.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_invoices_no "
                    + "ON invoices(invoice_no)");
            // Not unique, because several invoices may point to one record; it finds them by type,
            // id and status.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_invoices_record "
                    + "ON invoices(record_type, record_id, status)");
        }
    }
}
