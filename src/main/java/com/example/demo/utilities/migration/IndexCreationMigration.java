/*
 * Creates indexes on columns of judicial_sessions, calendar_events, power_of_attorney, companies,
 * lawsuits, administrative_tasks and clients. Every statement uses IF NOT EXISTS and runs through
 * one Statement, so a repeated run leaves existing indexes alone. The statements execute in order,
 * and any failure, such as a missing table or column, throws SQLException out of apply and skips
 * the rest.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ترحيل V9: فهارس لمسارات الإقلاع الساخنة (جلسات/تقويم/توكيلات/شركات/قضايا/مهام).
 *
 * جميعها IF NOT EXISTS (آمنة على قواعد جديدة/قديمة).
 */
public class IndexCreationMigration implements Migration {

    @Override
    public String getVersion() {
        return "V9";
    }

    @Override
    public String getDescription() {
        return "فهارس مسارات الإقلاع الساخنة (جلسات/تقويم/توكيلات/شركات/قضايا/مهام)";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // الجلسات والتقويم
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_sessions_lawsuit_next ON judicial_sessions(lawsuit_id, next_session_date)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_sessions_date ON judicial_sessions(next_session_date)");
            // Putting event_date first lets this index serve date range scans, with
            // notification_enabled narrowing the match inside each date.
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_calendar_date_notify ON calendar_events(event_date, notification_enabled)");
            // التوكيلات — انتهاء الصلاحية والعميل
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_poa_expiry ON power_of_attorney(expiry_date)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_poa_client ON power_of_attorney(client_id)");
            // تواريخ انتهاء صلاحية الشركات
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_companies_register_expiry ON companies(register_expiry_date)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_companies_tax_expiry ON companies(tax_card_expiry_date)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_companies_chamber_expiry ON companies(chamber_expiry_date)");
            // القضايا
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_lawsuits_case_code ON lawsuits(case_code)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_lawsuits_case_number ON lawsuits(case_number)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_lawsuits_client ON lawsuits(client_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_lawsuits_court ON lawsuits(court_name)");
            // المهام الإدارية حسب الاستحقاق والحالة
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_tasks_due_status ON administrative_tasks(due_date, status)");
            // العملاء حسب الاسم
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_clients_name ON clients(name)");
        }
    }
}
