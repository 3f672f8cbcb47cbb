/*
 * Creates and upgrades the SQLite schema for clients, lawsuits, companies and their fee records,
 * and hands out JDBC connections from a HikariCP pool or from a DataSource injected through
 * overrideDataSource. initializeSchema does its work at most once per process, as tracked by an
 * AtomicBoolean. It creates tables with CREATE TABLE IF NOT EXISTS and adds later columns with
 * ALTER TABLE statements whose errors are caught. It then runs data migrations for roles, stages
 * and lawyer names, followed by MigrationRunner and the FULL MigrationPlan. A per-thread
 * transaction lives in two ThreadLocals: beginTransaction binds one connection, getConnection
 * wraps it in a proxy that ignores close and commit, and commitTransaction or rollbackTransaction
 * releases it.
 */
package com.example.demo.utilities;

import com.example.demo.utilities.migration.MigrationPlan;
import com.example.demo.utilities.migration.MigrationRunner;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so every caller in the process shares the one pool, the one schema flag and
 * the per-thread transaction slots declared further down.
 */
public class DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

    // Prevents duplicate schema initialization
    private static final AtomicBoolean schemaInitialized = new AtomicBoolean(false);

    /**
     * يفحص سلامة قاعدة البيانات عبر PRAGMA integrity_check
     */
    public static boolean checkIntegrity() {
        // Goes through getConnection, so on a thread with an open transaction the check runs on
        // that transaction's connection, and closing the proxy at the end of this try block leaves
        // the transaction connection open.
        try (Connection conn = getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
            if (rs.next()) {
                String result = rs.getString(1);
                // Comparing from the literal means a null first column gives false instead of a
                // NullPointerException, and the comparison ignores letter case.
                boolean ok = "ok".equalsIgnoreCase(result);
                if (ok) {
                    logger.debug("[DB] integrity_check: ok");
                } else {
                    logger.error("[DB] integrity_check FAILED: {}", result);
                }
                return ok;
            }
            // An empty result is treated as a failed check rather than a pass.
            logger.error("[DB] integrity_check returned no rows");
            return false;
        } catch (SQLException e) {
            logger.error("[DB] تعذر تنفيذ فحص سلامة قاعدة البيانات", e);
            return false;
        }
    }

    /**
     * Builds or upgrades the whole schema on one connection in a fixed order: foreign keys on,
     * BASE migration plan, tables interleaved with ALTER TABLE column additions, role and stage
     * migrations, the lawyers table with its unique name index, lawyer name migration, fee tables,
     * then MigrationRunner and the FULL plan. Each step is written to be re-run against an
     * existing database, adding only what is missing. An SQLException that is not caught locally
     * is logged and rethrown, and the flag stays false.
     */
    public static void initializeSchema() throws SQLException {
        // The flag is read here and written only at the end, with no lock in between, so it
        // short-circuits calls made after a completed run but does not serialise two threads that
        // enter together.
        if (schemaInitialized.get()) {
            logger.info("[DB] Database schema already initialized, skipping duplicate initialization.");
            return;
        }
        // Uses getConnection, so when called inside a thread's transaction all of the DDL below
        // runs on that transaction's connection; one Statement object is reused for every CREATE
        // and ALTER in the method.
        try (Connection conn = getConnection();
             Statement statement = conn.createStatement()) {

            logger.info("[DB] Initializing database schema...");

            // Enable foreign key constraints in SQLite (CRITICAL for CASCADE delete)
            statement.execute("PRAGMA foreign_keys = ON;");
            // The BASE migration plan that follows runs before any CREATE statement here, so it
            // sees the database exactly as an earlier run or an older schema left it.
            logger.info("[DB] Foreign key support enabled.");

            // --- 0. تطبيق خطة الترحيل الأساسية ---
            MigrationPlan.apply(conn, MigrationPlan.MigrationLevel.BASE);

            // --- 1. جدول الموكلين ---
            String createClientsTable = "CREATE TABLE IF NOT EXISTS clients (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "phone TEXT, " +
                    "secondary_phone TEXT, " +
                    "email TEXT, " +
                    "client_type TEXT DEFAULT 'فرد', " +
                    "role TEXT, " +
                    "national_id TEXT, " +
                    "commercial_register TEXT, " +
                    "id_issuing_authority TEXT, " +
                    "marital_status TEXT, " +
                    "tax_card TEXT, " +
                    "address TEXT, " +
                    "created_date INTEGER, " +
                    "attachments_folder TEXT, " +
                    "total_fees REAL DEFAULT 0, " +
                    "paid_fees REAL DEFAULT 0, " +
                    "remaining_fees REAL DEFAULT 0, " +
                    "client_source TEXT DEFAULT 'موكل مكتب', " +
                    "external_source TEXT)";
            // IF NOT EXISTS leaves an existing clients table untouched, including any columns it
            // lacks; the ALTER statements below are what bring such an older table up to the
            // current column list.
            statement.executeUpdate(createClientsTable);
            logger.info("[DB] 'clients' table checked/created.");

            // --- Migration: Add client_source and external_source columns to existing clients table ---
            try {
                // SQLite rejects ADD COLUMN for a column that already exists, and the empty catch
                // turns that rejection into a no-op; every other SQLException from this statement
                // is discarded the same way.
                statement.executeUpdate("ALTER TABLE clients ADD COLUMN client_source TEXT DEFAULT 'موكل مكتب'");
            } catch (SQLException ignored) {
            } // Column already exists
            // On a fresh database both columns were just created by the CREATE above, so both
            // ALTERs fail and are ignored; they change only clients tables built before these
            // columns existed.
            try {
                statement.executeUpdate("ALTER TABLE clients ADD COLUMN external_source TEXT");
            } catch (SQLException ignored) {
            } // Column already exists

            // --- 1.1.1. جدول التحقيقات والنيابة ---
            String createProsecutionInvestigationsTable = "CREATE TABLE IF NOT EXISTS prosecution_investigations (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "case_id INTEGER NOT NULL, " + // Link to lawsuits table
                    "police_report_number TEXT, " +
                    "prosecution_local_number TEXT, " + // الرقم المحلي في النيابة
                    "prosecution_central_number TEXT, " + // الرقم العام للنيابة
                    "investigation_date TEXT, " +
                    "prosecutor_name TEXT, " +
                    "prosecution_office TEXT, " +
                    "investigation_type TEXT, " +
                    "charges TEXT, " +
                    "investigation_result TEXT, " +
                    "witnesses TEXT, " +
                    "evidence TEXT, " +
                    "defendant_statement TEXT, " +
                    "victim_statement TEXT, " +
                    "next_hearing_date TEXT, " +
                    "investigation_status TEXT, " +
                    "notes TEXT, " +
                    "document_path TEXT, " +
                    "created_date INTEGER, " +
                    "FOREIGN KEY(case_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // This table references lawsuits, which is created further down; SQLite accepts a
            // foreign key naming a table that does not exist yet and only resolves it when rows
            // are written, so this order does not fail on a fresh database.
            statement.executeUpdate(createProsecutionInvestigationsTable);
            logger.info("[DB] 'prosecution_investigations' table checked/created.");

            // --- 1.1.2. جدول الوكالات القضائية (يجب إنشاؤه بعد جدول الموكلين) ---
            String createPowerOfAttorneyTable = "CREATE TABLE IF NOT EXISTS power_of_attorney (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "poa_number TEXT, " +
                    "poa_office_number TEXT, " +
                    "client_id INTEGER NOT NULL, " +
                    "lawyer_id INTEGER, " +
                    "lawyer_name TEXT, " +
                    "issue_date TEXT, " +
                    "expiry_date TEXT, " +
                    "poa_type TEXT, " +
                    "issuing_authority TEXT, " +
                    "status TEXT DEFAULT 'ساري', " +
                    "document_path TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // Deleting a client cascades to its powers of attorney, and because
            // lawsuits.power_of_attorney_id uses SET NULL, a lawsuit pointing at a removed power
            // of attorney keeps its row and only loses the link.
            statement.executeUpdate(createPowerOfAttorneyTable);
            logger.info("[DB] 'power_of_attorney' table checked/created.");

            // --- 1.1. جدول الدعاوى ---
            String createLawsuitsTable = "CREATE TABLE IF NOT EXISTS lawsuits (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "client_id INTEGER, " + // Primary client ID
                    "client_role TEXT, " + // Primary client role
                    "litigant_role TEXT, " +
                    "court_name TEXT, " +
                    "case_type TEXT, " +
                    "case_subject TEXT, " +
                    "case_number TEXT, " +
                    "case_year INTEGER, " +
                    "power_of_attorney_id INTEGER, " + // Link to the active POA for this case
                    "power_of_attorney_number TEXT, " +
                    "case_registration_date TEXT, " +
                    "circuit_number TEXT, " +
                    "circuit_name TEXT, " +
                    "judge_name TEXT, " +
                    "case_file_number TEXT, " +
                    "office_number TEXT, " +
                    "classification TEXT, " +
                    "litigation_degree TEXT, " +
                    "authority TEXT, " +
                    "authority_name TEXT, " +
                    "lawyer_name TEXT, " +
                    "case_code TEXT, " +
                    "automatic_case_number TEXT, " +
                    "previous_circuit TEXT, " +
                    "first_degree_number TEXT, " +
                    "appeal_number TEXT, " +
                    "cassation_number TEXT, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(power_of_attorney_id) REFERENCES power_of_attorney(id) ON DELETE SET NULL" +
                    ")";
            // Deleting a client removes its lawsuits by cascade, and each lawsuit removal in turn
            // cascades into every table below whose lawsuit reference says ON DELETE CASCADE,
            // provided foreign_keys is on for the connection doing the delete.
            statement.executeUpdate(createLawsuitsTable);
            logger.info("[DB] 'lawsuits' table checked/created.");

            // --- 1.2. جدول الخصوم (Litigants) ---
            String createLitigantsTable = "CREATE TABLE IF NOT EXISTS litigants (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER, " + // Nullable - litigants can exist independently
                    "name TEXT NOT NULL, " +
                    "phone TEXT, " +
                    "secondary_phone TEXT, " +
                    "email TEXT, " +
                    "litigant_type TEXT DEFAULT 'فرد', " +
                    "role TEXT, " +
                    "national_id TEXT, " +
                    "commercial_register TEXT, " +
                    "id_issuing_authority TEXT, " +
                    "marital_status TEXT, " +
                    "address TEXT, " +
                    "attachments_folder TEXT, " + // For the attachment system
                    "created_date INTEGER, " +
                    "FOREIGN KEY (lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // lawsuit_id may be null, so a litigant can exist with no lawsuit; a cascade only
            // reaches litigants whose lawsuit_id equals the deleted lawsuit's id.
            statement.executeUpdate(createLitigantsTable);
            logger.info("[DB] 'litigants' table checked/created.");

            // --- 1.2.1. جدول العلاقة بين الموكلين والدعاوى (Many-to-Many) ---
            String createLawsuitClientRolesTable = "CREATE TABLE IF NOT EXISTS lawsuit_client_roles (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "client_id INTEGER NOT NULL, " +
                    // ═══ مسار النزاع ═══
                    "dispute_role TEXT, " + // دور في مسار النزاع
                    "primary_role TEXT NOT NULL, " + // الدور الرئيسي
                    "appeal_role TEXT, " + // دور في الاستئناف
                    // ═══ مسار التنفيذ ═══
                    "execution_role TEXT, " + // دور في التنفيذ
                    // ═══ مسار التمييز ═══
                    "cassation_role TEXT, " + // دور في التمييز
                    "created_date INTEGER, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE, " +
                    "UNIQUE(lawsuit_id, client_id)" + // منع التكرار
                    ")";
            // UNIQUE(lawsuit_id, client_id) allows exactly one role row per client per lawsuit;
            // migrateRoleData depends on it, because its INSERT OR IGNORE statements skip a pair
            // that already has a row instead of failing.
            statement.executeUpdate(createLawsuitClientRolesTable);
            logger.info("[DB] 'lawsuit_client_roles' table checked/created.");

            // --- 1.2.2. جدول العلاقة بين الخصوم والدعاوى (Many-to-Many) ---
            String createLawsuitLitigantRolesTable = "CREATE TABLE IF NOT EXISTS lawsuit_litigant_roles (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "litigant_id INTEGER NOT NULL, " +
                    // ═══ مسار النزاع ═══
                    "dispute_role TEXT, " + // دور في مسار النزاع
                    "primary_role TEXT NOT NULL, " + // الدور الرئيسي
                    "appeal_role TEXT, " + // دور في الاستئناف
                    // ═══ مسار التنفيذ ═══
                    "execution_role TEXT, " + // دور في التنفيذ
                    // ═══ مسار التمييز ═══
                    "cassation_role TEXT, " + // دور في التمييز
                    "created_date INTEGER, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(litigant_id) REFERENCES litigants(id) ON DELETE CASCADE, " +
                    "UNIQUE(lawsuit_id, litigant_id)" +
                    ")";
            // Mirrors lawsuit_client_roles for litigants, with the same one-row-per-pair
            // uniqueness and cascades from both parents.
            statement.executeUpdate(createLawsuitLitigantRolesTable);
            logger.info("[DB] 'lawsuit_litigant_roles' table checked/created.");

            // --- 1.2.3. إضافة أعمدة dispute_role و execution_role للجداول الموجودة ---
            try {
                // These four ALTERs only change role tables that predate the dispute_role and
                // execution_role columns; the info log runs only when the column was actually
                // added, because a failing ALTER jumps straight to the catch block.
                statement.executeUpdate("ALTER TABLE lawsuit_client_roles ADD COLUMN dispute_role TEXT");
                logger.info("[DB] Added 'dispute_role' column to 'lawsuit_client_roles' table.");
            } catch (SQLException e) {
                // العمود موجود بالفعل
            }
            try {
                // Same upgrade for the execution_role column of the client role table.
                statement.executeUpdate("ALTER TABLE lawsuit_client_roles ADD COLUMN execution_role TEXT");
                logger.info("[DB] Added 'execution_role' column to 'lawsuit_client_roles' table.");
            } catch (SQLException e) {
                // العمود موجود بالفعل
            }
            try {
                // Same pair of upgrades for the litigant role table, starting with dispute_role.
                statement.executeUpdate("ALTER TABLE lawsuit_litigant_roles ADD COLUMN dispute_role TEXT");
                logger.info("[DB] Added 'dispute_role' column to 'lawsuit_litigant_roles' table.");
            } catch (SQLException e) {
                // العمود موجود بالفعل
            }
            try {
                // Last of the four; a fresh database reaches the catch here too, since the CREATE
                // above already declared the column.
                statement.executeUpdate("ALTER TABLE lawsuit_litigant_roles ADD COLUMN execution_role TEXT");
                logger.info("[DB] Added 'execution_role' column to 'lawsuit_litigant_roles' table.");
            } catch (SQLException e) {
                // العمود موجود بالفعل
            }

            // --- 1.2.4. إضافة عمود attachments_folder في جدول الخصوم (للجداول الموجودة) ---
            // Migration: Add attachments_folder column to existing litigants table
            try {
                // Unlike the neighbouring ALTERs, this catch inspects the driver message;
                // duplicate column name is the text SQLite uses for an existing column, and only
                // that case is logged, while any other error is still dropped.
                statement.executeUpdate("ALTER TABLE litigants ADD COLUMN attachments_folder TEXT");
                logger.info("[DB] Added 'attachments_folder' column to existing 'litigants' table.");
            } catch (SQLException e) {
                // Column already exists: log it; other failures are ignored
                if (e.getMessage() != null && e.getMessage().contains("duplicate column name")) {
                    logger.info("[DB] 'attachments_folder' column already exists in 'litigants' table.");
                }
            }

            // --- 1.3. جدول محامي الخصم ---
            String createOpposingCounselTable = "CREATE TABLE IF NOT EXISTS opposing_counsel (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER UNIQUE, " + // Unique since one lawsuit = one opposing lawyer
                    "name TEXT NOT NULL, " +
                    "phone TEXT, " +
                    "secondary_phone TEXT, " +
                    "email TEXT, " +
                    "address TEXT, " +
                    "specialization TEXT, " +
                    "firm_name TEXT, " +
                    "created_date INTEGER, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // lawsuit_id is UNIQUE, so each lawsuit has at most one opposing counsel row; rows
            // with a null lawsuit_id do not collide, because SQLite treats nulls as distinct under
            // a UNIQUE constraint.
            statement.executeUpdate(createOpposingCounselTable);
            logger.info("[DB] 'opposing_counsel' table checked/created.");

            // --- 1.4. جدول الجلسات ---
            String createSessionsTable = "CREATE TABLE IF NOT EXISTS judicial_sessions (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "session_date INTEGER, " +
                    "role_number TEXT, " +
                    "decision TEXT, " +
                    "executor TEXT, " +
                    "session_secretary TEXT, " +
                    "judge TEXT, " +
                    "next_session_date INTEGER, " +
                    "previous_session_decision TEXT, " +
                    "session_type TEXT, " +
                    "notes TEXT, " +
                    "session_time TEXT, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // session_date and next_session_date are INTEGER columns while session_time is TEXT;
            // session_time is added again by a caught ALTER further down for older copies of this
            // table.
            statement.executeUpdate(createSessionsTable);
            logger.info("[DB] 'judicial_sessions' table checked/created.");

            // --- 1.5. جدول البنود المالية ---
            String createFeeItemsTable = "CREATE TABLE IF NOT EXISTS fee_items (" +
                    "item_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "client_id INTEGER NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "item_date TEXT, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // This older fee table hangs off clients only; the lawsuit and company fee tables
            // below carry their own parent ids in addition to client_id.
            statement.executeUpdate(createFeeItemsTable);
            logger.info("[DB] 'fee_items' table checked/created.");

            // --- 1.6. جدول بنود الأتعاب المالية للدعاوى ---
            String createLawsuitFeeItemsTable = "CREATE TABLE IF NOT EXISTS lawsuit_fee_items (" +
                    "item_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "client_id INTEGER NOT NULL, " + // Track which client owes this much
                    "description TEXT NOT NULL, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "item_date TEXT, " +
                    "category TEXT DEFAULT 'عام', " +
                    "status TEXT DEFAULT 'مستحق', " +
                    "notes TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // Each fee line belongs to a lawsuit and names the client who owes it, and deleting
            // either parent removes the line; stage_id, agreement_id and fee_line_type columns are
            // added to this table later in the method.
            statement.executeUpdate(createLawsuitFeeItemsTable);
            logger.info("[DB] 'lawsuit_fee_items' table checked/created.");

            // --- 1.7. جدول دفعات الأتعاب للدعاوى ---
            String createLawsuitPaymentsTable = "CREATE TABLE IF NOT EXISTS lawsuit_payments (" +
                    "payment_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "amount REAL NOT NULL, " +
                    "payment_date INTEGER NOT NULL, " +
                    "notes TEXT, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // payment_date is INTEGER here but TEXT in the client payments table that follows, so
            // code reading both tables has to handle two different storage forms for the same kind
            // of value.
            statement.executeUpdate(createLawsuitPaymentsTable);
            logger.info("[DB] 'lawsuit_payments' table checked/created.");

            // --- 1.8. جدول دفعات الأتعاب للموكلين ---
            String createClientPaymentsTable = "CREATE TABLE IF NOT EXISTS payments (" +
                    "payment_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "client_id INTEGER NOT NULL, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "payment_date TEXT NOT NULL, " +
                    "notes TEXT, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // Client payments cascade away with their client, and amount defaults to zero, unlike
            // the lawsuit payments table where it has no default.
            statement.executeUpdate(createClientPaymentsTable);
            logger.info("[DB] 'payments' table checked/created.");

            // --- 1.9. جدول العدادات ---
            // صف وحيد (id = 1) يخزن عدادات كل نوع من السجلات
            String createCountersTable = "CREATE TABLE IF NOT EXISTS app_counters (" +
                    "id INTEGER PRIMARY KEY CHECK(id=1), " +
                    "client_count INTEGER NOT NULL DEFAULT 0, " +
                    "lawsuit_count INTEGER NOT NULL DEFAULT 0, " +
                    "session_count INTEGER NOT NULL DEFAULT 0, " +
                    "execution_procedure_count INTEGER NOT NULL DEFAULT 0, " +
                    "police_report_count INTEGER NOT NULL DEFAULT 0, " +
                    "expert_count INTEGER NOT NULL DEFAULT 0, " +
                    "administrative_task_count INTEGER NOT NULL DEFAULT 0, " +
                    "prosecution_investigation_count INTEGER NOT NULL DEFAULT 0, " +
                    "updated_at INTEGER" +
                    ")";
            // CHECK(id=1) limits the table to a single row; that row is not created here but by
            // the guarded insert after the expense tables below.
            statement.executeUpdate(createCountersTable);
            logger.info("[DB] 'app_counters' table checked/created.");

            // --- 1.9.1. جدول الخبراء ---
            String createExpertsTable = "CREATE TABLE IF NOT EXISTS experts (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "case_id INTEGER NOT NULL, " +
                    "name TEXT, " +
                    "phone_number TEXT, " +
                    "address TEXT, " +
                    "specialization TEXT, " +
                    "appointment_decision_number TEXT, " +
                    "appointment_date TEXT, " +
                    "issuing_authority TEXT, " +
                    "assigned_task_description TEXT, " +
                    "task_receipt_date TEXT, " +
                    "first_meeting_date TEXT, " +
                    "report_due_date TEXT, " +
                    "report_submission_date TEXT, " +
                    "report_status TEXT, " +
                    "estimated_fees REAL DEFAULT 0.0, " +
                    "paid_fees REAL DEFAULT 0.0, " +
                    "payment_date TEXT, " +
                    "payment_receipt_number TEXT, " +
                    "final_report_path TEXT, " +
                    "notes TEXT, " +
                    "created_date INTEGER, " +
                    "FOREIGN KEY(case_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // Experts point at lawsuits through case_id rather than lawsuit_id, which is why the
            // stage-linking update in migrateLitigationStages joins experts on case_id.
            statement.executeUpdate(createExpertsTable);
            logger.info("[DB] 'experts' table checked/created.");

            // --- 1.9.2. جدول الشركات ---
            String createCompaniesTable = "CREATE TABLE IF NOT EXISTS companies (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "client_id INTEGER NOT NULL, " +
                    "company_type TEXT NOT NULL, " +
                    "proposed_name TEXT, " +
                    "alternative_names TEXT, " +
                    "legal_form TEXT, " +
                    "capital REAL DEFAULT 0, " +
                    "currency TEXT DEFAULT '$', " +
                    "paid_capital REAL DEFAULT 0, " +
                    "main_activity TEXT, " +
                    "sub_activities TEXT, " +
                    "purpose TEXT, " +
                    "manager_name TEXT, " +
                    "manager_title TEXT, " +
                    "manager_national_id TEXT, " +
                    "manager_phone TEXT, " +
                    "manager_email TEXT, " +
                    "headquarters TEXT, " +
                    "governorate TEXT, " +
                    "city TEXT, " +
                    "postal_code TEXT, " +
                    "government_authority TEXT, " +
                    "other_authority TEXT, " +
                    "commercial_register_number TEXT, " +
                    "register_issue_date TEXT, " +
                    "register_expiry_date TEXT, " +
                    "register_issuer TEXT, " +
                    "register_status TEXT, " +
                    "tax_file_number TEXT, " +
                    "tax_card_number TEXT, " +
                    "tax_card_issue_date TEXT, " +
                    "tax_card_expiry_date TEXT, " +
                    "tax_office TEXT, " +
                    "chamber_membership_number TEXT, " +
                    "chamber_expiry_date TEXT, " +
                    "chamber_name TEXT, " +
                    "notes TEXT, " +
                    "attachments_folder TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // A company belongs to one client and is deleted with it; partners, company fee items,
            // payments and expenses below all cascade from companies, so deleting a client clears
            // the whole company subtree when foreign keys are on.
            statement.executeUpdate(createCompaniesTable);
            logger.info("[DB] 'companies' table checked/created.");

            // --- 1.9.3. جدول الشركاء ---
            String createPartnersTable = "CREATE TABLE IF NOT EXISTS partners (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "company_id INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "partner_type TEXT DEFAULT 'فرد', " +
                    "national_id TEXT, " +
                    "commercial_register TEXT, " +
                    "share_percentage REAL DEFAULT 0, " +
                    "share_value REAL DEFAULT 0, " +
                    "nationality TEXT, " +
                    "phone TEXT, " +
                    "email TEXT, " +
                    "address TEXT, " +
                    "notes TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE" +
                    ")";
            // Partners cascade from their company; share_percentage and share_value are stored
            // independently and default to zero.
            statement.executeUpdate(createPartnersTable);
            logger.info("[DB] 'partners' table checked/created.");

            // --- 1.9.4. جدول بنود أتعاب الشركات ---
            String createCompanyFeeItemsTable = "CREATE TABLE IF NOT EXISTS company_fee_items (" +
                    "item_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "company_id INTEGER NOT NULL, " +
                    "client_id INTEGER NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "item_date TEXT, " +
                    "status TEXT DEFAULT 'مستحق', " +
                    "notes TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // Each company fee line also names the client, so it is removed when either its
            // company or that client is deleted.
            statement.executeUpdate(createCompanyFeeItemsTable);
            logger.info("[DB] 'company_fee_items' table checked/created.");

            // --- 1.9.5. جدول دفعات الشركات ---
            String createCompanyPaymentsTable = "CREATE TABLE IF NOT EXISTS company_payments (" +
                    "payment_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "company_id INTEGER NOT NULL, " +
                    "amount REAL NOT NULL, " +
                    "payment_date INTEGER NOT NULL, " +
                    "payment_method TEXT, " +
                    "linked_fee_item_id INTEGER, " +
                    "notes TEXT, " +
                    "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(linked_fee_item_id) REFERENCES company_fee_items(item_id) ON DELETE SET NULL" +
                    ")";
            // linked_fee_item_id is optional, and deleting the referenced fee item keeps the
            // payment while clearing the link through SET NULL.
            statement.executeUpdate(createCompanyPaymentsTable);
            logger.info("[DB] 'company_payments' table checked/created.");

            // --- 1.9.6. جدول مصروفات الشركات ---
            String createCompanyExpensesTable = "CREATE TABLE IF NOT EXISTS company_expenses (" +
                    "expense_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "company_id INTEGER NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "expense_date TEXT, " +
                    "notes TEXT, " +
                    "charged_to_client INTEGER NOT NULL DEFAULT 1, " +
                    "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE" +
                    ")";
            // charged_to_client is an integer flag defaulting to 1, the same convention used by
            // lawsuit_expenses below.
            statement.executeUpdate(createCompanyExpensesTable);
            logger.info("[DB] 'company_expenses' table checked/created.");

            // --- 1.9.7. جدول مصروفات الدعاوى ---
            String createLawsuitExpensesTable = "CREATE TABLE IF NOT EXISTS lawsuit_expenses (" +
                    "expense_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "amount REAL NOT NULL DEFAULT 0, " +
                    "expense_date TEXT, " +
                    "charged_to_client INTEGER NOT NULL DEFAULT 1, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // Lawsuit expenses cascade from their lawsuit; fund_id and expense_category are added
            // later by createFeeAgreementTables.
            statement.executeUpdate(createLawsuitExpensesTable);
            logger.info("[DB] 'lawsuit_expenses' table checked/created.");

            // إدراج الصف الوحيد إذا لم يكن موجوداً
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO app_counters (id, client_count, lawsuit_count, session_count, " +
                            "execution_procedure_count, police_report_count, expert_count, " +
                            "administrative_task_count, prosecution_investigation_count, updated_at) " +
                            "SELECT 1,0,0,0,0,0,0,0,0," +
                            "CAST(strftime('%s','now')*1000 AS INTEGER) " +
                            "WHERE NOT EXISTS (SELECT 1 FROM app_counters WHERE id = 1)")) {
                // The INSERT ... SELECT ... WHERE NOT EXISTS writes row 1 with every counter at
                // zero only when that row is missing, so counts kept from earlier runs survive;
                // updated_at is epoch milliseconds, SQLite's epoch seconds multiplied by 1000,
                // matching System.currentTimeMillis used elsewhere.
                ps.executeUpdate();
            }
            logger.info("[DB] 'app_counters' singleton row ensured.");

            // --- 1.10. جدول المهام الإدارية ---
            String createAdministrativeTasksTable = "CREATE TABLE IF NOT EXISTS administrative_tasks (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER, " +
                    "client_id INTEGER, " +
                    "title TEXT NOT NULL, " +
                    "task_type TEXT, " +
                    "task_category TEXT, " +
                    "priority TEXT DEFAULT 'عادي', " +
                    "status TEXT DEFAULT 'جديد', " +
                    "assigned_to TEXT, " +
                    "responsible_person TEXT, " +
                    "due_date TEXT, " +
                    "completion_date TEXT, " +
                    "description TEXT, " +
                    "notes TEXT, " +
                    "expenses REAL DEFAULT 0.0, " +
                    "expense_notes TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY (client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // lawsuit_id may be null, for a task of a client alone, and has no foreign key of its
            // own here; rows are removed by cascade when their client is deleted or, once the
            // stage_id column is added below, when their litigation stage is deleted.
            statement.executeUpdate(createAdministrativeTasksTable);
            logger.info("[DB] 'administrative_tasks' table checked/created.");

            // --- 1.11. جدول مرفقات المهام ---
            String createTaskAttachmentsTable = "CREATE TABLE IF NOT EXISTS task_attachments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "task_id INTEGER NOT NULL, " +
                    "file_name TEXT NOT NULL, " +
                    "file_path TEXT NOT NULL, " +
                    "file_size INTEGER DEFAULT 0, " +
                    "upload_date INTEGER, " +
                    "FOREIGN KEY (task_id) REFERENCES administrative_tasks(id) ON DELETE CASCADE" +
                    ")";
            // Attachment rows cascade with their task; the files named by file_path are not
            // touched by any statement in this class.
            statement.executeUpdate(createTaskAttachmentsTable);
            logger.info("[DB] 'task_attachments' table checked/created.");

            // --- 1.12. جدول أنواع المهام (التصنيفات) ---
            String createTaskCategoriesTable = "CREATE TABLE IF NOT EXISTS task_categories (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT UNIQUE NOT NULL, " +
                    "description TEXT, " +
                    "created_date INTEGER" +
                    ")";
            // name is UNIQUE, which is what lets the default categories below be inserted with
            // INSERT OR IGNORE on every start without piling up duplicates.
            statement.executeUpdate(createTaskCategoriesTable);
            logger.info("[DB] 'task_categories' table checked/created.");

            // --- 1.12. جدول البلاغات (تحقيق الشرطة) ---
            String createPoliceReportsTable = "CREATE TABLE IF NOT EXISTS police_reports (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "case_id INTEGER NOT NULL, " +
                    "report_number TEXT, " +
                    "report_date TEXT, " +
                    "police_station TEXT, " +
                    "officer_name TEXT, " +
                    "incident_datetime INTEGER, " +
                    "incident_description TEXT, " +
                    "notes TEXT, " +
                    "document_path TEXT, " +
                    "initial_report_number TEXT, " +
                    "dispatch_number TEXT, " +
                    "administrative_number TEXT, " +
                    "primary_case_number TEXT, " +
                    "created_date INTEGER, " +
                    "FOREIGN KEY(case_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // Police reports link to lawsuits through case_id, like experts and
            // prosecution_investigations, and the stage-linking updates follow that column.
            statement.executeUpdate(createPoliceReportsTable);
            logger.info("[DB] 'police_reports' table checked/created.");

            // --- 1.13. تعبئة التصنيفات الافتراضية ---
            String[] defaultCategories = {
                    "استخراج مستندات", "متابعة إعلان", "إجراء بنكي",
                    "تسجيل عقد", "مهمة داخلية", "استشارة قانونية",
                    "مراجعة وثائق", "متابعة محكمة"
            };

            // The same INSERT is re-prepared for each category; a category already present hits
            // the UNIQUE name and is skipped, so its created_date keeps the time of its first
            // insert.
            for (String category : defaultCategories) {
                String insertCategorySQL = "INSERT OR IGNORE INTO task_categories (name, description, created_date) " +
                        "VALUES (?, ?, ?)";
                try (PreparedStatement ps = conn.prepareStatement(insertCategorySQL)) {
                    ps.setString(1, category);
                    ps.setString(2, "تصنيف افتراضي للأعمال الإدارية");
                    // The timestamp is read per row, so categories inserted in one run can differ
                    // by a few milliseconds.
                    ps.setLong(3, System.currentTimeMillis());
                    ps.executeUpdate();
                }
            }

            // --- 1.14. جدول الإجراءات التنفيذية (Execution Procedures) ---
            String createExecutionProceduresTable = "CREATE TABLE IF NOT EXISTS execution_procedures (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "procedure_type TEXT NOT NULL, " +
                    "submission_method TEXT, " +
                    "request_date TEXT, " +
                    "decision_date TEXT, " +
                    "status TEXT NOT NULL, " +
                    "result_summary TEXT, " +
                    "ruling_text TEXT, " +
                    "attachments_folder TEXT, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // execution_procedures is created after the category loop, although the category log
            // line comes after it.
            statement.executeUpdate(createExecutionProceduresTable);
            logger.info("[DB] 'execution_procedures' table checked/created.");
            // Reports the category loop that ran before the execution_procedures CREATE, not the
            // statement on the line before.
            logger.info("[DB] Default task categories inserted.");

            // --- 1.15. جدول المناسبات (التقويم والمنبهات) ---
            String createCalendarEventsTable = "CREATE TABLE IF NOT EXISTS calendar_events (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT NOT NULL, " +
                    "description TEXT, " +
                    "event_date TEXT NOT NULL, " +
                    "event_time TEXT, " + // optional
                    "event_type TEXT NOT NULL, " +
                    "priority TEXT NOT NULL, " +
                    "lawsuit_id INTEGER, " + // Optional link to lawsuit
                    "client_id INTEGER, " + // Optional link to client
                    "location TEXT, " + // مكان الحدث
                    "notes TEXT, " +
                    "notification_enabled INTEGER DEFAULT 1, " + // Boolean: 0 or 1
                    "notification_minutes_before INTEGER DEFAULT 60, " + // Minutes before event
                    "completed INTEGER DEFAULT 0, " + // Boolean: 0 or 1
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                    ")";
            // Both optional links cascade, so an event disappears when its linked lawsuit or
            // client is deleted; notifications are on by default with a lead time of 60 minutes.
            statement.executeUpdate(createCalendarEventsTable);
            logger.info("[DB] 'calendar_events' table checked/created.");

            // --- 1.16. جدول سجل التنبيهات ---
            String createEventNotificationsTable = "CREATE TABLE IF NOT EXISTS event_notifications (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "event_id INTEGER NOT NULL, " +
                    "notification_time INTEGER NOT NULL, " + // When the notification should be shown
                    "shown INTEGER DEFAULT 0, " + // Boolean: 0 or 1
                    "dismissed INTEGER DEFAULT 0, " + // Boolean: 0 or 1 (user dismissed it)
                    "created_at INTEGER NOT NULL, " +
                    "FOREIGN KEY(event_id) REFERENCES calendar_events(id) ON DELETE CASCADE" +
                    ")";
            // Notification rows cascade from calendar_events, and shown and dismissed are 0 or 1
            // flags starting at 0.
            statement.executeUpdate(createEventNotificationsTable);
            logger.info("[DB] 'event_notifications' table checked/created.");

            // --- 1.16.5. جدول الأحكام ---
            String createJudgmentsTable = "CREATE TABLE IF NOT EXISTS judgments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "case_number TEXT, " +
                    "case_year TEXT, " +
                    "authority_name TEXT, " +
                    "stage TEXT, " +
                    "type TEXT, " +
                    "judgment_date TEXT, " +
                    "reception_date TEXT, " +
                    "appeal_duration INTEGER, " +
                    "appeal_deadline TEXT, " +
                    "verdict_text TEXT, " +
                    "attachment_path TEXT, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // case_year is TEXT in this table, whereas lawsuits.case_year is INTEGER.
            statement.executeUpdate(createJudgmentsTable);
            logger.info("[DB] 'judgments' table checked/created.");

            // --- 1.17. جدول ربط الدعاوى المرتبطة ---
            String createRelatedLawsuitsTable = "CREATE TABLE IF NOT EXISTS related_lawsuits (" +
                    "lawsuit_id_1 INTEGER NOT NULL, " +
                    "lawsuit_id_2 INTEGER NOT NULL, " +
                    "created_date INTEGER, " +
                    "PRIMARY KEY (lawsuit_id_1, lawsuit_id_2), " +
                    "FOREIGN KEY(lawsuit_id_1) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(lawsuit_id_2) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                    ")";
            // The composite primary key stops the same ordered pair being stored twice, but (a, b)
            // and (b, a) are different keys, so one link can be stored in both directions.
            statement.executeUpdate(createRelatedLawsuitsTable);
            logger.info("[DB] 'related_lawsuits' table checked/created.");

            // --- 1.18. ترحيل البيانات القديمة إلى الجدول الجديد ---
            // عند أول تشغيل، ننقل البيانات من الأعمدة القديمة في lawsuits إلى الجدول الجديد
            migrateRoleData(conn);

            // --- 1.19. جدول مراحل التقاضي (مراحل التقاضي المتعددة) ---
            String createLitigationStagesTable = "CREATE TABLE IF NOT EXISTS litigation_stages (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lawsuit_id INTEGER NOT NULL, " +
                    "stage_type TEXT NOT NULL DEFAULT 'PRIMARY', " +
                    "case_number TEXT, " +
                    "case_year INTEGER, " +
                    "court_name TEXT, " +
                    "status TEXT DEFAULT 'جارية', " +
                    "case_registration_date TEXT, " +
                    "circuit_number TEXT, " +
                    "circuit_name TEXT, " +
                    "judge_name TEXT, " +
                    "case_file_number TEXT, " +
                    "office_number TEXT, " +
                    "classification TEXT, " +
                    "authority TEXT, " +
                    "authority_name TEXT, " +
                    "lawyer_name TEXT, " +
                    "automatic_case_number TEXT, " +
                    "previous_circuit TEXT, " +
                    "power_of_attorney_id INTEGER, " +
                    "notes TEXT, " +
                    "is_deleted INTEGER DEFAULT 0, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER, " +
                    "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                    "FOREIGN KEY(power_of_attorney_id) REFERENCES power_of_attorney(id) ON DELETE SET NULL" +
                    ")";
            // This table must exist before the stage_id ALTERs that reference it and before
            // migrateLitigationStages, both of which follow; migrateRoleData has already run
            // above.
            statement.executeUpdate(createLitigationStagesTable);
            logger.info("[DB] 'litigation_stages' table checked/created.");

            // --- 1.20. إضافة عمود stage_id لجميع الجداول التشغيلية ---
            String[] stageIdAlterStatements = {
                    "ALTER TABLE judicial_sessions ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE administrative_tasks ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE judgments ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE experts ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE police_reports ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE prosecution_investigations ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE execution_procedures ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE opposing_counsel ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE lawsuit_fee_items ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE lawsuit_payments ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                    "ALTER TABLE lawsuit_expenses ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
            };
            // Each ALTER adds a nullable stage_id with a cascading reference to litigation_stages;
            // SQLite permits ADD COLUMN with REFERENCES only when the new column's default is
            // null, which holds here, and an existing column makes the ALTER fail so the loop
            // moves to the next table.
            for (String alterSql : stageIdAlterStatements) {
                try {
                    statement.executeUpdate(alterSql);
                } catch (SQLException ignored) {
                } // Column already exists
            }
            // Logged after the loop whatever happened inside it, since every failure was
            // swallowed.
            logger.info("[DB] stage_id columns ensured on all operational tables.");

            // --- 1.20.1. Migration: Add client_role and opponent_role columns to litigation_stages ---
            try {
                // Rows already in litigation_stages take the column DEFAULT value when these
                // columns are added, so stages created before this step start with the same
                // placeholder role for both sides.
                statement.executeUpdate("ALTER TABLE litigation_stages ADD COLUMN client_role TEXT DEFAULT 'غير محدد'");
                logger.info("[DB] Added 'client_role' column to 'litigation_stages' table.");
            } catch (SQLException ignored) {
            } // Column already exists
            try {
                statement.executeUpdate("ALTER TABLE litigation_stages ADD COLUMN opponent_role TEXT DEFAULT 'غير محدد'");
                logger.info("[DB] Added 'opponent_role' column to 'litigation_stages' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // --- 1.21. ترحيل الدعاوى الموجودة إلى مراحل تقاضي افتراضية ---
            migrateLitigationStages(conn);

            // --- 1.22. Migration: Add session_time column to existing judicial_sessions table ---
            try {
                // Runs after the stage migration; on a table built by the CREATE above
                // session_time already exists, so only older judicial_sessions tables gain the
                // column here.
                statement.executeUpdate("ALTER TABLE judicial_sessions ADD COLUMN session_time TEXT");
                logger.info("[DB] Added 'session_time' column to 'judicial_sessions' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // --- 1.23. Migration: Add execution type columns to execution_procedures ---
            // 23a: execution_type column
            try {
                // Existing execution procedures take REQUEST as their execution_type through the
                // DEFAULT when this column is added.
                statement.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN execution_type TEXT DEFAULT 'REQUEST'");
                logger.info("[DB] Added 'execution_type' column to 'execution_procedures' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // 23b: circular_number column
            try {
                statement.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN circular_number TEXT");
                logger.info("[DB] Added 'circular_number' column to 'execution_procedures' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // 23c: execution_officer column
            try {
                statement.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN execution_officer TEXT");
                logger.info("[DB] Added 'execution_officer' column to 'execution_procedures' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // 23d: grace_period_days column
            try {
                // Existing rows take 15 as grace_period_days when the column is added; new rows
                // get it whenever the insert leaves the column out.
                statement.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN grace_period_days INTEGER DEFAULT 15");
                logger.info("[DB] Added 'grace_period_days' column to 'execution_procedures' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // 23e: request_id column (references another execution procedure record)
            try {
                // request_id refers to another row of the same table; deleting the referenced
                // procedure clears the link rather than deleting this row.
                statement.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN request_id INTEGER REFERENCES execution_procedures(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'request_id' column to 'execution_procedures' table.");
            } catch (SQLException ignored) {
            } // Column already exists

            // --- 1.24. قوالب الوثائق HTML ---
            String createDocumentTemplatesTable = "CREATE TABLE IF NOT EXISTS document_templates (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "template_key TEXT UNIQUE, " +
                    "html_content TEXT, " +
                    "is_custom INTEGER DEFAULT 0, " +
                    "created_date INTEGER, " +
                    "updated_date INTEGER)";
            // template_key is UNIQUE, while rows with a null template_key do not conflict with
            // each other.
            statement.executeUpdate(createDocumentTemplatesTable);
            logger.info("[DB] 'document_templates' table checked/created.");

            // --- 1.25. الوثائق القانونية ---
            String createLegalDocumentsTable = "CREATE TABLE IF NOT EXISTS legal_documents (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "title TEXT NOT NULL, " +
                    "file_path TEXT NOT NULL, " +
                    "html_content TEXT, " +
                    "lawsuit_id INTEGER REFERENCES lawsuits(id) ON DELETE SET NULL, " +
                    "client_id INTEGER REFERENCES clients(id) ON DELETE SET NULL, " +
                    "stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE SET NULL, " +
                    "created_date INTEGER)";
            // All three links use SET NULL, so a legal document outlives the lawsuit, client or
            // stage it was attached to.
            statement.executeUpdate(createLegalDocumentsTable);
            logger.info("[DB] 'legal_documents' table checked/created.");

            // --- 1.26. المرفقات العامة ---
            String createAttachmentsTable = "CREATE TABLE IF NOT EXISTS attachments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "file_name TEXT NOT NULL, " +
                    "file_path TEXT NOT NULL, " +
                    "file_size INTEGER DEFAULT 0, " +
                    "upload_date INTEGER, " +
                    "entity_type TEXT NOT NULL, " +
                    "entity_id INTEGER NOT NULL, " +
                    "lawsuit_id INTEGER REFERENCES lawsuits(id) ON DELETE SET NULL, " +
                    "stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE SET NULL" +
                    ")";
            // entity_type and entity_id name the owner without a foreign key, so deleting that
            // owner removes nothing here; only the optional lawsuit and stage links are cleared on
            // delete.
            statement.executeUpdate(createAttachmentsTable);
            logger.info("[DB] 'attachments' table checked/created.");

            // --- 1.27. المحامون ---
            String createLawyersTable = "CREATE TABLE IF NOT EXISTS lawyers (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "national_id TEXT, " +
                    "bar_association_number TEXT UNIQUE, " +
                    "license_number TEXT, " +
                    "phone TEXT, " +
                    "secondary_phone TEXT, " +
                    "email TEXT, " +
                    "address TEXT, " +
                    "specialization TEXT, " +
                    "law_firm TEXT, " +
                    "office_name TEXT, " +
                    "username TEXT UNIQUE, " +
                    "password_hash TEXT, " +
                    "password_salt TEXT, " +
                    "recovery_key_hash TEXT, " +
                    "security_question TEXT, " +
                    "security_answer_hash TEXT, " +
                    "role TEXT DEFAULT 'LAWYER', " +
                    "is_active INTEGER DEFAULT 1, " +
                    "last_login INTEGER, " +
                    "notes TEXT, " +
                    "attachments_folder TEXT, " +
                    "created_date INTEGER NOT NULL, " +
                    "updated_date INTEGER)";
            // username and bar_association_number are UNIQUE and created_date is NOT NULL, so
            // every insert must supply created_date; migrateLawyerNames does so.
            statement.executeUpdate(createLawyersTable);
            logger.info("[DB] 'lawyers' table checked/created.");

            // Migration: add recovery columns to existing lawyers table
            try { statement.executeUpdate("ALTER TABLE lawyers ADD COLUMN recovery_key_hash TEXT"); } catch (SQLException ignored) {}
            // These ALTERs run on every start; for a lawyers table created by the CREATE above all
            // three fail and are ignored.
            try { statement.executeUpdate("ALTER TABLE lawyers ADD COLUMN security_question TEXT"); } catch (SQLException ignored) {}
            try { statement.executeUpdate("ALTER TABLE lawyers ADD COLUMN security_answer_hash TEXT"); } catch (SQLException ignored) {}

            // --- Enforce unique lawyer names (case-insensitive) ---
            // If duplicates prevent the index, collapse them first and retry.
            try {
                // NOCASE folds only ASCII letter case, so two rows whose names differ only in such
                // case count as equal here and block the index until one is removed.
                statement.executeUpdate(
                    "CREATE UNIQUE INDEX IF NOT EXISTS idx_lawyers_name_unique " +
                    "ON lawyers(name COLLATE NOCASE)");
                logger.info("[DB] Unique index on lawyers.name checked/created.");
            } catch (SQLException e) {
                // Index creation failed likely due to existing duplicates — clean them up
                logger.info("[DB] Duplicate lawyers detected, cleaning up before creating unique index...");
                // Reached only when the first CREATE INDEX failed; after merging duplicates the
                // same CREATE is tried once, and a second failure is only logged, leaving lawyers
                // without the unique index.
                deduplicateLawyers(conn);
                try {
                    statement.executeUpdate(
                        "CREATE UNIQUE INDEX IF NOT EXISTS idx_lawyers_name_unique " +
                        "ON lawyers(name COLLATE NOCASE)");
                    logger.info("[DB] Unique index on lawyers.name created after cleanup.");
                } catch (SQLException e2) {
                    logger.error("[DB] Could not create unique index on lawyers.name: " + e2.getMessage());
                }
            }

            // --- 1.27.1. Add lawyer_id columns to existing tables ---
            try {
                // Each lawyer reference is its own nullable column cleared when the lawyer row is
                // deleted; these are the columns, together with power_of_attorney.lawyer_id, that
                // deduplicateLawyers rewrites.
                statement.executeUpdate("ALTER TABLE lawsuits ADD COLUMN responsible_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'responsible_lawyer_id' to 'lawsuits' table.");
            } catch (SQLException ignored) {}

            try {
                // Stage-level lawyer link; migrateLawyerNames fills it from
                // litigation_stages.lawyer_name.
                statement.executeUpdate("ALTER TABLE litigation_stages ADD COLUMN lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'lawyer_id' to 'litigation_stages' table.");
            } catch (SQLException ignored) {}

            try {
                // Task assignment link; it is written here but not filled by any migration in this
                // class.
                statement.executeUpdate("ALTER TABLE administrative_tasks ADD COLUMN assigned_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'assigned_lawyer_id' to 'administrative_tasks' table.");
            } catch (SQLException ignored) {}

            try {
                // Company-level lawyer link; like the task link, only deduplicateLawyers touches
                // it in this class.
                statement.executeUpdate("ALTER TABLE companies ADD COLUMN responsible_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'responsible_lawyer_id' to 'companies' table.");
            } catch (SQLException ignored) {}

            try {
                // Attending lawyer for a judicial session, cleared when that lawyer row is
                // deleted.
                statement.executeUpdate("ALTER TABLE judicial_sessions ADD COLUMN attending_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'attending_lawyer_id' to 'judicial_sessions' table.");
            } catch (SQLException ignored) {}

            try {
                // Attending lawyer for a prosecution investigation, the last of the lawyer
                // reference columns added here.
                statement.executeUpdate("ALTER TABLE prosecution_investigations ADD COLUMN attending_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'attending_lawyer_id' to 'prosecution_investigations' table.");
            } catch (SQLException ignored) {}

            // --- 1.28. Migrate Existing Lawyer Names to Lawyers Table ---
            migrateLawyerNames(conn);

            // --- 1.29. جداول نظام أتعاب المحاماة ---
            createFeeAgreementTables(statement);
            // Logged once createFeeAgreementTables returns; a failing CREATE inside it propagates
            // to the outer catch and this line is skipped.
            logger.info("[DB] Fee agreement tables checked/created.");

            // Logged before MigrationRunner and the FULL migration plan run, so this message does
            // not mean those two steps succeeded.
            logger.info("[DB] Database schema initialization complete.");

            // ─── تشغيل الترحيلات ───────────────────────────────────────────────────────────
            MigrationRunner.migrate(conn);

            // ─── تطبيق خطة الترحيل الكاملة ─────────────────────────────────────────────────
            MigrationPlan.apply(conn, MigrationPlan.MigrationLevel.FULL);

            schemaInitialized.set(true); // only on full success — prevents silent partial init
        } catch (SQLException e) {
            // By the time this catch runs, try-with-resources has already closed the statement and
            // connection, or only the proxy inside a transaction; rethrowing leaves recovery to
            // the caller.
            logger.error("[DB] CRITICAL ERROR initializing database schema: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Migrates existing role data from lawsuits table to lawsuit_client_roles table.
     * Skipped when lawsuit_client_roles already has entries.
     */
    private static void migrateRoleData(Connection conn) throws SQLException {
        // Called from initializeSchema after both role tables exist and before litigation_stages
        // is created; an SQLException here aborts the whole initialization.
        logger.info("[DB] Starting migration of existing role data...");

        try {
            // Check if migration has already been done: any entry in lawsuit_client_roles
            String checkMigrationSQL = "SELECT COUNT(*) FROM lawsuit_client_roles";
            try (PreparedStatement ps = conn.prepareStatement(checkMigrationSQL);
                    ResultSet rs = ps.executeQuery()) {
                // Any single row in lawsuit_client_roles counts as already migrated, so the copy
                // runs only while that table is completely empty.
                if (rs.next() && rs.getInt(1) > 0) {
                    logger.info("[DB] Role data migration already completed, skipping.");
                    return;
                }
            }

            // Migrate data from lawsuits.client_role to lawsuit_client_roles
            String migrateClientRolesSQL = "INSERT OR IGNORE INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, created_date)\n" +
                    "SELECT l.id, l.client_id, l.client_role, CAST(strftime('%s','now')*1000 AS INTEGER)\n" +
                    "FROM lawsuits l\n" +
                    "WHERE l.client_id IS NOT NULL\n" +
                    "AND l.client_role IS NOT NULL\n" +
                    "AND l.client_role != ''\n";

            // Copies each lawsuit's own client_id and non-empty client_role; INSERT OR IGNORE
            // skips pairs already present, and created_date is the time of the migration in epoch
            // milliseconds, not the lawsuit's date.
            try (PreparedStatement ps = conn.prepareStatement(migrateClientRolesSQL)) {
                int migratedCount = ps.executeUpdate();
                logger.info("[DB] Migrated " + migratedCount + " client roles from lawsuits table.");
            }

            // Also migrate roles from clients table for all existing lawsuit-client
            // relationships
            String migrateFromClientsSQL = "INSERT OR IGNORE INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, created_date)\n"
                    +
                    "SELECT l.id, c.id, c.role, CAST(strftime('%s','now')*1000 AS INTEGER)\n" +
                    "FROM clients c\n" +
                    "JOIN lawsuits l ON l.client_id = c.id\n" +
                    "WHERE c.role IS NOT NULL\n" +
                    "AND c.role != ''\n" +
                    "AND NOT EXISTS (\n" +
                    "    SELECT 1 FROM lawsuit_client_roles lcr\n" +
                    "    WHERE lcr.lawsuit_id = l.id AND lcr.client_id = c.id\n" +
                    ")\n";

            // Fills gaps from clients.role only for pairs the first insert did not create, so a
            // lawsuit's own client_role wins. Example: lawsuit 7 with client 3 and an empty
            // client_role, while clients.role for 3 is set, gets its row here; had client_role
            // been set, the pair was inserted above and is skipped.
            try (PreparedStatement ps = conn.prepareStatement(migrateFromClientsSQL)) {
                int migratedCount = ps.executeUpdate();
                logger.info("[DB] Migrated " + migratedCount + " additional client roles from clients table.");
            }

            logger.info("[DB] Role data migration completed successfully.");
        } catch (SQLException e) {
            // Logs the message only, without the stack trace, and rethrows, which ends
            // initializeSchema before litigation_stages is created.
            logger.error("[DB] Error during role data migration: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Migrates existing lawsuits to the litigation stages system.
     * When no stage exists yet, creates one stage per lawsuit.
     * Maps litigation_degree values: استئناف → APPEAL, تنفيذ → EXECUTION, else →
     * PRIMARY
     */
    private static void migrateLitigationStages(Connection conn) throws SQLException {
        logger.info("[DB] Starting migration to litigation stages system...");
        try {
            // Check if already migrated
            try (PreparedStatement check = conn
                    .prepareStatement("SELECT COUNT(*) FROM litigation_stages")) {
                try (ResultSet rs = check.executeQuery()) {
                    // Any existing stage row skips the whole copy; if lawsuits was empty, nothing
                    // is inserted and the check still sees an empty table on the next start, so
                    // the copy is attempted again then.
                    if (rs.next() && rs.getInt(1) > 0) {
                        logger.info("[DB] Stages migration already completed, skipping.");
                        return;
                    }
                }
            }

            // Migrate each lawsuit to a stage
            String sql = "INSERT INTO litigation_stages (\n" +
                    "    lawsuit_id, stage_type, case_number, case_year, court_name,\n" +
                    "    status, case_registration_date, circuit_number, circuit_name,\n" +
                    "    judge_name, case_file_number, office_number, classification,\n" +
                    "    authority, authority_name, lawyer_name, automatic_case_number,\n" +
                    "    previous_circuit, power_of_attorney_id, is_deleted,\n" +
                    "    created_date, updated_date\n" +
                    ")\n" +
                    "SELECT\n" +
                    "    id,\n" +
                    "    CASE\n" +
                    "        WHEN litigation_degree = 'استئناف' THEN 'APPEAL'\n" +
                    "        WHEN litigation_degree = 'تنفيذ' THEN 'EXECUTION'\n" +
                    "        ELSE 'PRIMARY'\n" +
                    "    END,\n" +
                    "    case_number, case_year, court_name,\n" +
                    "    'جارية', case_registration_date, circuit_number, circuit_name,\n" +
                    "    judge_name, case_file_number, office_number, classification,\n" +
                    "    authority, authority_name, lawyer_name, automatic_case_number,\n" +
                    "    previous_circuit, power_of_attorney_id, 0,\n" +
                    "    CAST(strftime('%s','now')*1000 AS INTEGER),\n" +
                    "    CAST(strftime('%s','now')*1000 AS INTEGER)\n" +
                    "FROM lawsuits\n";

            // Creates exactly one stage per lawsuit, carrying over its court and numbering
            // columns, with a fixed status and is_deleted 0. Example: a lawsuit whose
            // litigation_degree is تنفيذ becomes an EXECUTION stage, while a null degree fails
            // both WHEN tests and becomes PRIMARY.
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                int count = ps.executeUpdate();
                logger.info("[DB] Created " + count + " default litigation stages from existing lawsuits.");
            }

            // Link orphan records to their migrated stages
            String[] linkUpdates = {
                    "UPDATE judicial_sessions SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = judicial_sessions.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE administrative_tasks SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = administrative_tasks.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE judgments SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = judgments.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE experts SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = experts.case_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE police_reports SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = police_reports.case_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE prosecution_investigations SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = prosecution_investigations.case_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE execution_procedures SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = execution_procedures.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE opposing_counsel SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = opposing_counsel.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE lawsuit_fee_items SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = lawsuit_fee_items.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE lawsuit_payments SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = lawsuit_payments.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                    "UPDATE lawsuit_expenses SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = lawsuit_expenses.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
            };

            // Each update points rows with no stage (null or 0) at a stage of their lawsuit; right
            // after the copy above each lawsuit has one stage, so LIMIT 1 picks it, and a row
            // whose lawsuit has no stage gets NULL from the subquery. These updates need the
            // stage_id columns added earlier in initializeSchema.
            for (String sqlUpdate : linkUpdates) {
                try (PreparedStatement ps = conn.prepareStatement(sqlUpdate)) {
                    int count = ps.executeUpdate();
                    if (count > 0) {
                        logger.info("[DB] Linked " + count + " records to stages.");
                    }
                }
            }

            logger.info("[DB] Stages migration completed successfully.");
        } catch (SQLException e) {
            // Rethrown after logging, so initializeSchema stops before the session_time and
            // execution procedure ALTERs that follow the call.
            logger.error("[DB] Error during stages migration: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Consolidates duplicate lawyer rows before the unique index is created.
     * Strategy:
     *  1. Find the canonical (lowest id) row for each duplicate group.
     *  2. Remap every FK reference to that canonical row.
     *  3. Delete the duplicate rows.
     * All statements are idempotent — safe to run on a clean database.
     */
    private static void deduplicateLawyers(Connection conn) throws SQLException {
        // Called only from the failed unique-index path; every UPDATE below needs its lawyer
        // column to exist on that database, or the exception leaves this method and
        // initializeSchema.
        logger.info("[DB] Deduplicating lawyers...");

        // For each table, remap each lawyer FK to the canonical id
        // for that lawyer name (canonical = MIN id among rows with same name).

        // lawsuits.responsible_lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE lawsuits SET responsible_lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = lawsuits.responsible_lawyer_id)" +
                ") WHERE responsible_lawyer_id IS NOT NULL")) {
            // The inner subquery looks up the name of the referenced lawyer and the outer one
            // takes the smallest id with that name. Example: lawyers 4 and 9 share a name, so a
            // lawsuit pointing at 9 is set to 4; a reference to an id with no lawyer row becomes
            // NULL because the lookup yields no name.
            ps.executeUpdate();
        }

        // litigation_stages.lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE litigation_stages SET lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = litigation_stages.lawyer_id)" +
                ") WHERE lawyer_id IS NOT NULL")) {
            // Same remap for the stage-level lawyer link, again only for non-null references.
            ps.executeUpdate();
        }

        // administrative_tasks.assigned_lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE administrative_tasks SET assigned_lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = administrative_tasks.assigned_lawyer_id)" +
                ") WHERE assigned_lawyer_id IS NOT NULL")) {
            ps.executeUpdate();
        }

        // companies.responsible_lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE companies SET responsible_lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = companies.responsible_lawyer_id)" +
                ") WHERE responsible_lawyer_id IS NOT NULL")) {
            ps.executeUpdate();
        }

        // judicial_sessions.attending_lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE judicial_sessions SET attending_lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = judicial_sessions.attending_lawyer_id)" +
                ") WHERE attending_lawyer_id IS NOT NULL")) {
            ps.executeUpdate();
        }

        // prosecution_investigations.attending_lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE prosecution_investigations SET attending_lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = prosecution_investigations.attending_lawyer_id)" +
                ") WHERE attending_lawyer_id IS NOT NULL")) {
            ps.executeUpdate();
        }

        // power_of_attorney.lawyer_id
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE power_of_attorney SET lawyer_id = (" +
                "  SELECT MIN(l_keep.id) FROM lawyers l_keep" +
                "  WHERE l_keep.name COLLATE NOCASE = (SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = power_of_attorney.lawyer_id)" +
                ") WHERE lawyer_id IS NOT NULL")) {
            // power_of_attorney.lawyer_id comes from that table's CREATE statement rather than
            // from the ALTERs in initializeSchema, and it gets the same remap.
            ps.executeUpdate();
        }

        // Delete duplicates — keep the row with the smallest id for each
        // case-insensitive name group.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM lawyers WHERE id NOT IN (" +
                "  SELECT MIN(id) FROM lawyers GROUP BY name COLLATE NOCASE" +
                ")")) {
            // Keeps the lowest id in each group of names that match without regard to ASCII case
            // and deletes the rest; it runs after the remaps so that references have already moved
            // to the kept ids.
            int removed = ps.executeUpdate();
            if (removed > 0) {
                logger.info("[DB] Removed " + removed + " duplicate lawyer(s).");
            }
        }
    }

    /**
     * Migrates existing lawyer_name fields from various tables to the new lawyers
     * table.
     * Creates distinct lawyer records and links foreign keys.
     * Idempotent - safe to run multiple times.
     */
    private static void migrateLawyerNames(Connection conn) throws SQLException {
        // Runs after the unique NOCASE index on lawyers.name has been attempted, so inserts here
        // are subject to it whenever it exists.
        logger.info("[DB] Checking lawyer names migration...");

        try {
            // Check if migration has already been done
            String checkSql = "SELECT COUNT(*) FROM lawyers";
            int existingConfigured = 0;
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        existingConfigured = rs.getInt(1);
                    }
                }
            }

            // Any row in lawyers ends the method, so it only ever fills an empty table; once any
            // lawyer exists, by migration or by hand, every later start returns here.
            if (existingConfigured > 0) {
                logger.info("[DB] Lawyers already exist, skipping name migration.");
                return;
            }

            // One timestamp serves as created_date and updated_date for every lawyer this run
            // inserts.
            long now = System.currentTimeMillis();

            // Migrate names from lawsuits, litigation stages and powers of attorney
            String migrateFromLawsuits = "INSERT OR IGNORE INTO lawyers (name, created_date, updated_date, is_active, role) "
                    +
                    "SELECT DISTINCT name, ?, ?, 1, 'LAWYER' FROM (" +
                    "  SELECT DISTINCT lawyer_name AS name FROM lawsuits WHERE lawyer_name IS NOT NULL AND trim(lawyer_name) != ''  "
                    +
                    " UNION " +
                    "  SELECT DISTINCT lawyer_name AS name FROM litigation_stages WHERE lawyer_name IS NOT NULL AND trim(lawyer_name) != '' "
                    +
                    " UNION " +
                    "  SELECT DISTINCT lawyer_name AS name FROM power_of_attorney WHERE lawyer_name IS NOT NULL AND trim(lawyer_name) != '' "
                    +
                    ")";

            // UNION already removes duplicate names across the three sources, and names are
            // inserted untrimmed; names differing only in ASCII case collide with the NOCASE index
            // when it exists, and INSERT OR IGNORE drops the extra rows instead of failing.
            try (PreparedStatement ps = conn.prepareStatement(migrateFromLawsuits)) {
                ps.setLong(1, now);
                ps.setLong(2, now);
                int migrated = ps.executeUpdate();
                logger.info("[DB] Migrated " + migrated + " unique lawyer names from existing data.");
            }

            // Link lawsuits to lawyers
            String linkLawsuits = "UPDATE lawsuits SET responsible_lawyer_id = (" +
                    "SELECT id FROM lawyers WHERE lawyers.name = lawsuits.lawyer_name COLLATE NOCASE" +
                    ") WHERE responsible_lawyer_id IS NULL AND lawyer_name IS NOT NULL AND trim(lawyer_name) != ''";

            // Links only lawsuits with no lawyer yet, matching the name without regard to ASCII
            // case; a name whose row was ignored above links to the row kept for its other
            // spelling.
            try (PreparedStatement ps = conn.prepareStatement(linkLawsuits)) {
                int linked = ps.executeUpdate();
                logger.info("[DB] Linked " + linked + " lawsuits to migrated lawyers.");
            }

            // Link stages to lawyers
            String linkStages = "UPDATE litigation_stages SET lawyer_id = (" +
                    "SELECT id FROM lawyers WHERE lawyers.name = litigation_stages.lawyer_name COLLATE NOCASE" +
                    ") WHERE lawyer_id IS NULL AND lawyer_name IS NOT NULL AND trim(lawyer_name) != ''";

            // Same linking for litigation stages through lawyer_id, again only where no link is
            // set yet.
            try (PreparedStatement ps = conn.prepareStatement(linkStages)) {
                int linked = ps.executeUpdate();
                logger.info("[DB] Linked " + linked + " litigation stages to migrated lawyers.");
            }

            // Link powers of attorney to lawyers
            String linkPowers = "UPDATE power_of_attorney SET lawyer_id = (" +
                    "SELECT id FROM lawyers WHERE lawyers.name = power_of_attorney.lawyer_name COLLATE NOCASE" +
                    ") WHERE lawyer_id IS NULL AND lawyer_name IS NOT NULL AND trim(lawyer_name) != ''";

            // Same linking for powers of attorney; together with the two updates above, this
            // covers every table the names were collected from.
            try (PreparedStatement ps = conn.prepareStatement(linkPowers)) {
                int linked = ps.executeUpdate();
                logger.info("[DB] Linked " + linked + " power of attorney records to migrated lawyers.");
            }

            logger.info("[DB] Lawyer names migration completed.");

        } catch (SQLException e) {
            // Unlike the other migrations the error is logged and swallowed, so initializeSchema
            // carries on to the fee tables; any lawyers inserted before the failure make the table
            // non-empty, so the next start skips this method.
            logger.error("[DB] Error during lawyer names migration: " + e.getMessage());
            // Non-fatal - don't rethrow
        }
    }

    /**
     * Creates the fee agreement tables and their satellite tables on the caller's statement, then
     * adds agreement, fund and category columns to the older fee and expense tables. A failing
     * CREATE propagates to initializeSchema, while each ALTER failure is ignored.
     */
    private static void createFeeAgreementTables(Statement statement) throws SQLException {
        // One agreement row per lawsuit or company record, typed by record_type and fee_type; the
        // five detail tables that follow use agreement_id as their own primary key, so each holds
        // at most one row per agreement, and each detail row is deleted with its agreement.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreements (" +
                "agreement_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "record_type TEXT NOT NULL, " +
                "lawsuit_id INTEGER, " +
                "company_id INTEGER, " +
                "client_id INTEGER NOT NULL, " +
                "fee_type TEXT NOT NULL, " +
                "currency TEXT DEFAULT 'EGP', " +
                "status TEXT DEFAULT 'مسودة', " +
                "litigation_stage TEXT, " +
                "notes TEXT, " +
                "created_date INTEGER, " +
                "updated_date INTEGER, " +
                "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE" +
                ")");

        // Fixed-fee detail: a required total, with installments kept as a JSON text column that no
        // statement here parses.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_fixed (" +
                "agreement_id INTEGER PRIMARY KEY, " +
                "total_amount REAL NOT NULL, " +
                "installments_json TEXT, " +
                "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE" +
                ")");

        // Success-fee detail: a required percentage plus optional target, floor and ceiling
        // amounts, and a trigger_event defaulting to COLLECTION.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_success (" +
                "agreement_id INTEGER PRIMARY KEY, " +
                "success_percentage REAL NOT NULL, " +
                "target_collection_amount REAL, " +
                "actual_collected_amount REAL DEFAULT 0, " +
                "min_applicable REAL, " +
                "max_applicable REAL, " +
                "trigger_event TEXT DEFAULT 'COLLECTION', " +
                "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE" +
                ")");

        // Contingent-fee detail: triggered is a 0 or 1 flag starting at 0, and triggered_date is
        // set by code outside this class.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_contingent (" +
                "agreement_id INTEGER PRIMARY KEY, " +
                "contingent_amount REAL NOT NULL, " +
                "success_condition TEXT NOT NULL, " +
                "triggered INTEGER DEFAULT 0, " +
                "triggered_date INTEGER, " +
                "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE" +
                ")");

        // Hourly detail: cost_cap is optional, and cap_warning_threshold defaults to 0.8.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_hourly (" +
                "agreement_id INTEGER PRIMARY KEY, " +
                "hourly_rate REAL NOT NULL, " +
                "cost_cap REAL, " +
                "cap_warning_threshold REAL DEFAULT 0.8, " +
                "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE" +
                ")");

        // Retainer detail: rate, billing cycle, included hours and overage rate are all required,
        // and consumed_hours starts at 0.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_retainer (" +
                "agreement_id INTEGER PRIMARY KEY, " +
                "periodic_rate REAL NOT NULL, " +
                "billing_cycle TEXT NOT NULL, " +
                "included_hours INTEGER NOT NULL, " +
                "overage_hourly_rate REAL NOT NULL, " +
                "current_cycle_start INTEGER, " +
                "current_cycle_end INTEGER, " +
                "consumed_hours REAL DEFAULT 0, " +
                "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE" +
                ")");

        // Time entries cascade from their agreement, while lawsuit_id and lawyer_id are plain
        // integers with no foreign key, so deleting a lawsuit or lawyer leaves entries pointing at
        // missing rows.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS time_entries (" +
                "entry_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "agreement_id INTEGER NOT NULL, " +
                "lawsuit_id INTEGER, " +
                "lawyer_id INTEGER, " +
                "description TEXT NOT NULL, " +
                "duration_minutes INTEGER NOT NULL, " +
                "entry_date TEXT, " +
                "is_billable INTEGER DEFAULT 1, " +
                "created_date INTEGER, " +
                "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE" +
                ")");

        // client_id is NOT NULL but, unlike fee_agreements, has no foreign key, so deleting a
        // client does not remove a fund directly; funds cascade only from their lawsuit or
        // company.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS expense_trust_funds (" +
                "fund_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "record_type TEXT NOT NULL, " +
                "lawsuit_id INTEGER, " +
                "company_id INTEGER, " +
                "client_id INTEGER NOT NULL, " +
                "initial_amount REAL NOT NULL, " +
                "remaining_amount REAL NOT NULL, " +
                "status TEXT DEFAULT 'نشط', " +
                "notes TEXT, " +
                "created_date INTEGER, " +
                "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE" +
                ")");

        // Transactions cascade from their fund, and linked_expense_id has no foreign key, so it is
        // not cleared when an expense is deleted.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS expense_trust_transactions (" +
                "transaction_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "fund_id INTEGER NOT NULL, " +
                "transaction_type TEXT NOT NULL, " +
                "amount REAL NOT NULL, " +
                "transaction_date INTEGER, " +
                "linked_expense_id INTEGER, " +
                "notes TEXT, " +
                "FOREIGN KEY(fund_id) REFERENCES expense_trust_funds(fund_id) ON DELETE CASCADE" +
                ")");

        // An awarded fee is deleted with its lawsuit but only loses its judgment or stage link
        // when either of those is deleted.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS awarded_fees (" +
                "awarded_fee_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lawsuit_id INTEGER NOT NULL, " +
                "judgment_id INTEGER, " +
                "stage_id INTEGER, " +
                "amount REAL NOT NULL, " +
                "awarded_date TEXT, " +
                "collection_status TEXT DEFAULT 'مستحقة', " +
                "collected_amount REAL DEFAULT 0, " +
                "disposal_type TEXT DEFAULT 'OFFICE', " +
                "notes TEXT, " +
                "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(judgment_id) REFERENCES judgments(id) ON DELETE SET NULL, " +
                "FOREIGN KEY(stage_id) REFERENCES litigation_stages(id) ON DELETE SET NULL" +
                ")");

        // Receipts follow the same pattern: cascade from the lawsuit, SET NULL from the stage.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS collection_receipts (" +
                "receipt_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lawsuit_id INTEGER NOT NULL, " +
                "stage_id INTEGER, " +
                "receipt_date TEXT, " +
                "amount REAL NOT NULL, " +
                "notes TEXT, " +
                "created_date INTEGER, " +
                "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, " +
                "FOREIGN KEY(stage_id) REFERENCES litigation_stages(id) ON DELETE SET NULL" +
                ")");

        // lawsuit_id is UNIQUE, so each lawsuit has at most one financial state row, and the row
        // goes with the lawsuit.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_financial_states (" +
                "state_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lawsuit_id INTEGER NOT NULL UNIQUE, " +
                "financial_state TEXT DEFAULT 'ACTIVE', " +
                "state_date TEXT, " +
                "triggered_fees REAL DEFAULT 0, " +
                "notes TEXT, " +
                "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE" +
                ")");

        // Stands alone with no foreign keys; country_code is the only required column.
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS fee_compliance_rules (" +
                "rule_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "country_code TEXT NOT NULL, " +
                "case_type TEXT, " +
                "min_percentage REAL, " +
                "max_percentage REAL, " +
                "min_fixed_fee REAL, " +
                "prohibit_in_kind INTEGER DEFAULT 1, " +
                "notes TEXT, " +
                "updated_date INTEGER" +
                ")");

        try {
            // fee_agreements was created just above, so this reference resolves on a fresh
            // database; SET NULL keeps the fee line when its agreement is deleted.
            statement.executeUpdate("ALTER TABLE lawsuit_fee_items ADD COLUMN agreement_id INTEGER REFERENCES fee_agreements(agreement_id) ON DELETE SET NULL");
            logger.info("[DB] Added 'agreement_id' to 'lawsuit_fee_items' table.");
        } catch (SQLException ignored) {}
        try {
            statement.executeUpdate("ALTER TABLE company_fee_items ADD COLUMN agreement_id INTEGER REFERENCES fee_agreements(agreement_id) ON DELETE SET NULL");
            logger.info("[DB] Added 'agreement_id' to 'company_fee_items' table.");
        } catch (SQLException ignored) {}
        try {
            // Existing fee lines take FEE as their fee_line_type through the DEFAULT when the
            // column is added, and the company fee table gets the same column below.
            statement.executeUpdate("ALTER TABLE lawsuit_fee_items ADD COLUMN fee_line_type TEXT DEFAULT 'FEE'");
            logger.info("[DB] Added 'fee_line_type' to 'lawsuit_fee_items' table.");
        } catch (SQLException ignored) {}
        try {
            statement.executeUpdate("ALTER TABLE company_fee_items ADD COLUMN fee_line_type TEXT DEFAULT 'FEE'");
            logger.info("[DB] Added 'fee_line_type' to 'company_fee_items' table.");
        } catch (SQLException ignored) {}
        try {
            // Links an expense to the trust fund it was drawn from; deleting the fund clears the
            // link and keeps the expense.
            statement.executeUpdate("ALTER TABLE lawsuit_expenses ADD COLUMN fund_id INTEGER REFERENCES expense_trust_funds(fund_id) ON DELETE SET NULL");
            logger.info("[DB] Added 'fund_id' to 'lawsuit_expenses' table.");
        } catch (SQLException ignored) {}
        try {
            // Existing lawsuit expenses receive the judicial default category, while company
            // expenses below default to the administrative one.
            statement.executeUpdate("ALTER TABLE lawsuit_expenses ADD COLUMN expense_category TEXT DEFAULT 'قضائي'");
            logger.info("[DB] Added 'expense_category' to 'lawsuit_expenses' table.");
        } catch (SQLException ignored) {}
        try {
            statement.executeUpdate("ALTER TABLE company_expenses ADD COLUMN fund_id INTEGER REFERENCES expense_trust_funds(fund_id) ON DELETE SET NULL");
            logger.info("[DB] Added 'fund_id' to 'company_expenses' table.");
        } catch (SQLException ignored) {}
        try {
            // Last caught ALTER in the fee setup; a failure here, like every other ALTER failure
            // in this method, leaves no trace in the log.
            statement.executeUpdate("ALTER TABLE company_expenses ADD COLUMN expense_category TEXT DEFAULT 'إداري'");
            logger.info("[DB] Added 'expense_category' to 'company_expenses' table.");
        } catch (SQLException ignored) {}
    }

    /**
     * Holds the real connection of this thread's open transaction; it is set by beginTransaction
     * and removed by releaseTransaction, and getConnection reads it to build proxies.
     */
    private static final ThreadLocal<Connection> transactionConnection = new ThreadLocal<>();
    /**
     * Starts false for every thread, so a thread that never began a transaction always gets plain
     * connections from getConnection.
     */
    private static final ThreadLocal<Boolean> transactionActive = ThreadLocal.withInitial(() -> false);

    /**
     * volatile, so a DataSource set by overrideDataSource on one thread is seen by getConnection
     * and beginTransaction on other threads without locking.
     */
    private static volatile DataSource testDataSource = null;

    /**
     * Created once in the static block and never replaced; it stays open while an override is
     * active and only closes through shutdownPool.
     */
    private static final HikariDataSource pool;

    static {
        // The database path is read once, at class load, so the pool keeps using that file even if
        // AppPaths.databaseFile changes afterwards.
        String url = "jdbc:sqlite:" + AppPaths.databaseFile.toString();
        try {
            // A missing driver class is only logged here; class initialisation carries on to
            // building the pool configuration.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error("[DB] FATAL: SQLite JDBC Driver not found in classpath!");
        }
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setDriverClassName("org.sqlite.JDBC");
        // At most five physical connections with at least one kept idle; a caller waits up to 30
        // seconds for a free connection, idle extras are retired after 10 minutes, and every
        // connection is replaced after 30 minutes.
        config.setMaximumPoolSize(5);
        config.setMinimumIdle(1);
        config.setConnectionTimeout(30_000);
        config.setIdleTimeout(600_000);
        config.setMaxLifetime(1_800_000);
        // Hikari runs this on each new physical connection, asking for foreign keys on,
        // write-ahead logging, a 5000 ms busy wait, a page cache of 64000 KiB (a negative
        // cache_size counts KiB rather than pages), temporary data in memory and memory-mapped I/O
        // of 268435456 bytes, which is 256 MiB.
        config.setConnectionInitSql(
                "PRAGMA foreign_keys = ON; " +
                        "PRAGMA journal_mode = WAL; " +
                        "PRAGMA synchronous = NORMAL; " +
                        "PRAGMA busy_timeout = 5000; " +
                        "PRAGMA cache_size = -64000; " +
                        "PRAGMA temp_store = MEMORY; " +
                        "PRAGMA mmap_size = 268435456;");
        // Built during class initialisation, so the first use of any DatabaseManager member
        // triggers pool creation.
        pool = new HikariDataSource(config);
        logger.info("[DB] HikariCP Connection Pool initialized successfully.");
    }

    /**
     * Every later getConnection and beginTransaction call uses ds instead of the pool; a
     * transaction already open on some thread keeps the connection it has.
     */
    public static void overrideDataSource(DataSource ds) {
        testDataSource = ds;
        logger.warn("[DB] TEST OVERRIDE ACTIVE — all connections now go to the test database.");
    }

    /**
     * Calls made after this use the pool again; the pool itself was never closed, so no
     * reinitialisation is needed.
     */
    public static void clearTestDataSource() {
        testDataSource = null;
        logger.warn("[DB] TEST OVERRIDE CLEARED — back to production database.");
    }

    /**
     * After this, the next initializeSchema call runs all of its steps instead of returning early.
     */
    public static void resetSchemaInitialized() {
        schemaInitialized.set(false);
    }

    /**
     * Reads the volatile field once into a local so the null test and the returned value are the
     * same object, even if another thread changes the override in between.
     */
    private static DataSource currentDataSource() {
        DataSource override = testDataSource;
        return override != null ? override : pool;
    }

    /**
     * Closes only the pool and leaves any overriding DataSource alone; the isClosed test makes a
     * second call do nothing.
     */
    public static void shutdownPool() {
        if (pool != null && !pool.isClosed()) {
            pool.close();
            logger.info("[DB] HikariCP Connection Pool shut down.");
        }
    }

    /**
     * Rejects nesting on one thread instead of joining the outer transaction; the connection comes
     * from whichever DataSource is current at this moment.
     */
    public static void beginTransaction() throws SQLException {
        if (transactionActive.get()) {
            throw new SQLException("A transaction is already active on the current thread.");
        }
        // Auto-commit is switched off before the connection is published in the ThreadLocal, so
        // every statement run through getConnection on this thread belongs to the same
        // transaction until commit or rollback.
        Connection conn = currentDataSource().getConnection();
        conn.setAutoCommit(false);
        transactionConnection.set(conn);
        transactionActive.set(true);
    }

    /**
     * The finally block returns the connection and resets the thread state even when commit
     * throws, so the thread can begin a new transaction afterwards; the commit exception still
     * reaches the caller.
     */
    public static void commitTransaction() throws SQLException {
        if (!transactionActive.get()) {
            throw new SQLException("No active transaction to commit on the current thread.");
        }
        Connection conn = transactionConnection.get();
        try {
            conn.commit();
        } finally {
            releaseTransaction(conn); // always release, even if commit() throws
        }
    }

    /**
     * Returns quietly when no transaction is open, so callers can invoke it from any catch block;
     * rollback errors are logged rather than thrown.
     */
    public static void rollbackTransaction() {
        if (!transactionActive.get()) return;
        Connection conn = transactionConnection.get();
        try {
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            logger.error("[DB] Error during rollback: " + e.getMessage());
        } finally {
            releaseTransaction(conn); // ALWAYS runs — connection is never orphaned
        }
    }

    /**
     * Clears the thread state first, then restores auto-commit so the next borrower gets a normal
     * connection, then closes it, which for a pooled connection hands it back to the pool.
     */
    private static void releaseTransaction(Connection conn) {
        transactionConnection.remove();
        transactionActive.set(false);
        if (conn != null) {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException ignored) {}
            closeConnection(conn); // actually return it to the pool
        }
    }

    /**
     * Inside a transaction each call returns a new proxy over the same real connection; outside
     * one it borrows a fresh connection that the caller is responsible for closing.
     */
    public static Connection getConnection() throws SQLException {
        if (transactionActive.get()) {
            Connection realConn = transactionConnection.get();
            // Inside a transaction: hand out a proxy that ignores close/commit/rollback/setAutoCommit
            return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class<?>[]{Connection.class},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        // Ignoring these four calls stops callers that use try-with-resources or
                        // manage their own commits from ending the shared transaction; only
                        // commitTransaction or rollbackTransaction can. Example: code that closes
                        // its connection in a finally block leaves the transaction open, and later
                        // statements on the same thread still join it.
                        if ("close".equals(name))         return null;
                        if ("setAutoCommit".equals(name)) return null;
                        if ("commit".equals(name))        return null;
                        if ("rollback".equals(name))      return null;
                        // Every other method, including createStatement, prepareStatement and
                        // isClosed, goes to the real connection, so isClosed stays false after the
                        // proxy is closed; unwrapping InvocationTargetException rethrows the
                        // driver's own exception rather than a reflection wrapper.
                        try {
                            return method.invoke(realConn, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
            );
        }
        // Outside a transaction this is an ordinary borrow from the pool or from the override.
        return currentDataSource().getConnection();
    }

    /**
     * Accepts null and already closed connections and logs close errors rather than throwing them;
     * on a proxy from getConnection, isClosed reports the real connection and close is ignored,
     * so this never ends a transaction.
     */
    public static void closeConnection(Connection connection) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("[DB] Error closing connection: " + e.getMessage());
        }
    }

}
