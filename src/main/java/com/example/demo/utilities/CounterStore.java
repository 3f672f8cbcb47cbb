/*
 * Keeps eight per-entity record counts in a single-row SQLite table, so they can be read without
 * counting the source tables each time. ensureSchema creates the table and seeds row id 1, and
 * every path that reads or writes the row calls it first. loadCounters reads the row into an
 * immutable CounterSnapshot. refreshCounters recounts every source table and overwrites the row in
 * one transaction. The adjust methods apply a delta on a caller's connection and leave the commit
 * to the caller; the change methods pass no connection, so applyDelta opens one and commits each
 * delta on its own.
 */
package com.example.demo.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterStore {
    private static final Logger logger = LoggerFactory.getLogger(CounterStore.class);
    public static final int DEFAULT_STEP = 1;

    /**
     * Immutable copy of the counter row as loadCounters reads it. Constructor parameters follow
     * the SELECT column order, so positional construction must keep that order.
     */
    public static class CounterSnapshot {
        public final int clientCount;
        public final int lawsuitCount;
        public final int sessionCount;
        public final int executionProcedureCount;
        public final int policeReportCount;
        public final int expertCount;
        public final int administrativeTaskCount;
        public final int prosecutionInvestigationCount;

        public CounterSnapshot(int clientCount,
                               int lawsuitCount,
                               int sessionCount,
                               int executionProcedureCount,
                               int policeReportCount,
                               int expertCount,
                               int administrativeTaskCount,
                               int prosecutionInvestigationCount) {
            this.clientCount = clientCount;
            this.lawsuitCount = lawsuitCount;
            this.sessionCount = sessionCount;
            this.executionProcedureCount = executionProcedureCount;
            this.policeReportCount = policeReportCount;
            this.expertCount = expertCount;
            this.administrativeTaskCount = administrativeTaskCount;
            this.prosecutionInvestigationCount = prosecutionInvestigationCount;
        }

        /**
         * Sums only the six operational counts and leaves clientCount and lawsuitCount out; e.g.
         * sessions 3, execution procedures 1, police reports 2 and the rest 0 give 6.
         */
        public int sumOperationalCounts() {
            return sessionCount + executionProcedureCount + policeReportCount + expertCount
                    + administrativeTaskCount + prosecutionInvestigationCount;
        }
    }

    /**
     * Can be called any number of times: CREATE uses IF NOT EXISTS and the INSERT only adds row 1
     * when it is absent. Both statements run under the connection's current auto-commit mode, so
     * on a caller's connection they belong to that caller's transaction.
     */
    public static void ensureSchema(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // CHECK(id=1) limits the table to a single row, which is why every read and update
            // targets id 1. updated_at holds epoch milliseconds.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS app_counters (" +
                    "id INTEGER PRIMARY KEY CHECK(id=1)," +
                    "client_count INTEGER NOT NULL DEFAULT 0," +
                    "lawsuit_count INTEGER NOT NULL DEFAULT 0," +
                    "session_count INTEGER NOT NULL DEFAULT 0," +
                    "execution_procedure_count INTEGER NOT NULL DEFAULT 0," +
                    "police_report_count INTEGER NOT NULL DEFAULT 0," +
                    "expert_count INTEGER NOT NULL DEFAULT 0," +
                    "administrative_task_count INTEGER NOT NULL DEFAULT 0," +
                    "prosecution_investigation_count INTEGER NOT NULL DEFAULT 0," +
                    "updated_at INTEGER)");
        }
        // The INSERT ... SELECT ... WHERE NOT EXISTS form leaves an existing row's counts
        // untouched. strftime('%s','now') gives seconds, and the factor 1000 turns them into
        // milliseconds.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO app_counters (id, client_count, lawsuit_count, session_count, " +
                        "execution_procedure_count, police_report_count, expert_count, " +
                        "administrative_task_count, prosecution_investigation_count, updated_at) " +
                        "SELECT 1, 0, 0, 0, 0, 0, 0, 0, 0, CAST(strftime('%s','now')*1000 AS INTEGER) " +
                        "WHERE NOT EXISTS (SELECT 1 FROM app_counters WHERE id = 1)")) {
            ps.executeUpdate();
        }
    }

    /**
     * Opens and closes its own connection on each call. It runs the schema check first, so the
     * SELECT never meets a missing table.
     */
    public static CounterSnapshot loadCounters() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            ensureSchema(conn);
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT client_count, lawsuit_count, session_count, execution_procedure_count, " +
                            "police_report_count, expert_count, administrative_task_count, " +
                            "prosecution_investigation_count FROM app_counters WHERE id = 1");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Column indexes 1 to 8 follow the SELECT list, which matches the
                    // constructor's parameter order.
                    return new CounterSnapshot(
                            rs.getInt(1),
                            rs.getInt(2),
                            rs.getInt(3),
                            rs.getInt(4),
                            rs.getInt(5),
                            rs.getInt(6),
                            rs.getInt(7),
                            rs.getInt(8)
                    );
                }
            }
        }
        // Reached only when row 1 is still absent after ensureSchema; callers then get all zeros
        // instead of null.
        return new CounterSnapshot(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Recounts all eight tables and writes them in one transaction, so a failure in any count
     * leaves the stored row unchanged. An SQLException is rolled back and rethrown. Auto-commit is
     * restored in finally, before try-with-resources closes the connection.
     */
    public static void refreshCounters() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                ensureSchema(conn);
                // Every count runs on the same connection, so all of them read inside the open
                // transaction.
                int clientCount = countRows(conn, "SELECT COUNT(*) FROM clients");
                int lawsuitCount = countRows(conn, "SELECT COUNT(*) FROM lawsuits");
                int sessionCount = countRows(conn, "SELECT COUNT(*) FROM judicial_sessions");
                int executionCount = countRows(conn, "SELECT COUNT(*) FROM execution_procedures");
                int policeReportCount = countRows(conn, "SELECT COUNT(*) FROM police_reports");
                int expertCount = countRows(conn, "SELECT COUNT(*) FROM experts");
                int administrativeTaskCount = countRows(conn, "SELECT COUNT(*) FROM administrative_tasks");
                int prosecutionInvestigationCount = countRows(conn, "SELECT COUNT(*) FROM prosecution_investigations");

                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE app_counters SET client_count = ?, lawsuit_count = ?, session_count = ?, " +
                                "execution_procedure_count = ?, police_report_count = ?, expert_count = ?, " +
                                "administrative_task_count = ?, prosecution_investigation_count = ?, " +
                                "updated_at = CAST(strftime('%s','now')*1000 AS INTEGER) WHERE id = 1")) {
                    ps.setInt(1, clientCount);
                    ps.setInt(2, lawsuitCount);
                    ps.setInt(3, sessionCount);
                    ps.setInt(4, executionCount);
                    ps.setInt(5, policeReportCount);
                    ps.setInt(6, expertCount);
                    ps.setInt(7, administrativeTaskCount);
                    ps.setInt(8, prosecutionInvestigationCount);
                    ps.executeUpdate();
                }
                conn.commit();
            } catch (SQLException ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows; meant for
     * single-value COUNT queries.
     */
    private static int countRows(Connection conn, String sql) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Runs on the given connection without committing, so the change joins whatever transaction
     * the caller has open. Passing null switches to a connection that commits by itself.
     */
    public static void adjustClientCount(int delta, Connection conn) throws SQLException {
        applyDelta("client_count", delta, conn);
    }

    public static void adjustLawsuitCount(int delta, Connection conn) throws SQLException {
        applyDelta("lawsuit_count", delta, conn);
    }

    public static void adjustSessionCount(int delta, Connection conn) throws SQLException {
        applyDelta("session_count", delta, conn);
    }

    public static void adjustExecutionProcedureCount(int delta, Connection conn) throws SQLException {
        applyDelta("execution_procedure_count", delta, conn);
    }

    public static void adjustPoliceReportCount(int delta, Connection conn) throws SQLException {
        applyDelta("police_report_count", delta, conn);
    }

    public static void adjustExpertCount(int delta, Connection conn) throws SQLException {
        applyDelta("expert_count", delta, conn);
    }

    public static void adjustAdministrativeTaskCount(int delta, Connection conn) throws SQLException {
        applyDelta("administrative_task_count", delta, conn);
    }

    public static void adjustProsecutionInvestigationCount(int delta, Connection conn) throws SQLException {
        applyDelta("prosecution_investigation_count", delta, conn);
    }

    /**
     * Passes null, so each call opens its own connection and commits the delta on its own.
     */
    public static void changeClientCount(int delta) throws SQLException {
        adjustClientCount(delta, null);
    }

    public static void changeLawsuitCount(int delta) throws SQLException {
        adjustLawsuitCount(delta, null);
    }

    public static void changeSessionCount(int delta) throws SQLException {
        adjustSessionCount(delta, null);
    }

    public static void changeExecutionProcedureCount(int delta) throws SQLException {
        adjustExecutionProcedureCount(delta, null);
    }

    public static void changePoliceReportCount(int delta) throws SQLException {
        adjustPoliceReportCount(delta, null);
    }

    public static void changeExpertCount(int delta) throws SQLException {
        adjustExpertCount(delta, null);
    }

    public static void changeAdministrativeTaskCount(int delta) throws SQLException {
        adjustAdministrativeTaskCount(delta, null);
    }

    public static void changeProsecutionInvestigationCount(int delta) throws SQLException {
        adjustProsecutionInvestigationCount(delta, null);
    }

    /**
     * A zero delta returns before any database access, so it neither creates the schema nor
     * changes updated_at.
     */
    private static void applyDelta(String column, int delta, Connection externalConn) throws SQLException {
        if (delta == 0) {
            return;
        }
        if (externalConn != null) {
            // On a caller's connection, auto-commit and commit stay under the caller's control.
            ensureSchema(externalConn);
            updateCounter(externalConn, column, delta);
        } else {
            try (Connection conn = DatabaseManager.getConnection()) {
                // The schema check runs before auto-commit is switched off, so table creation
                // commits on its own even if the update later rolls back.
                ensureSchema(conn);
                conn.setAutoCommit(false);
                try {
                    updateCounter(conn, column, delta);
                    conn.commit();
                } catch (SQLException ex) {
                    conn.rollback();
                    throw ex;
                } finally {
                    conn.setAutoCommit(true);
                }
            }
        }
    }

    // Adds delta to the column, clamped at zero; if the counter row is missing, recreates it and retries once.
    private static void updateCounter(Connection conn, String column, int delta) throws SQLException {
        // MAX(column + ?, 0) keeps the counter from going below zero: a stored 2 with delta -5
        // gives MAX(-3, 0) = 0, and a later +1 gives 1, not -2.
        String sql = "UPDATE app_counters SET " + column + " = MAX(" + column + " + ?, 0), " +
                "updated_at = CAST(strftime('%s','now')*1000 AS INTEGER) WHERE id = 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, delta);
            int updated = ps.executeUpdate();
            // Zero updated rows means row 1 was missing. ensureSchema reinserts it with zeros, and
            // the update runs once more without its row count being checked.
            if (updated == 0) {
                ensureSchema(conn);
                try (PreparedStatement retry = conn.prepareStatement(sql)) {
                    retry.setInt(1, delta);
                    retry.executeUpdate();
                }
            }
        }
    }
}
