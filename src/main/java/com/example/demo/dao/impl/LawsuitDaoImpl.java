/*
 * Persists and reads lawsuits and the records hung off them through JDBC, opening a fresh
 * connection from DatabaseManager in every public method. Writes that touch several tables run as
 * one transaction on a single connection. addLawsuit inserts an optional power of attorney first
 * so its generated key can be stored on the lawsuit row, then writes the lawsuit, then its child
 * records, and keeps the shared lawsuit counter in CounterStore in step. Most list readers share
 * one client-joined SELECT shape and build each row through mapLawsuit. mapLawsuit also pulls
 * client and litigant roles, which saveClientRoles and loadClientRoles store as a pipe-joined text
 * with three parts.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LawsuitDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.CounterStore;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, so one instance can be shared and the methods can be called in any
 * order; every call gets, uses and closes its own connection.
 */
public class LawsuitDaoImpl implements LawsuitDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(LawsuitDaoImpl.class);

    /**
     * Returns the generated lawsuit id, or -1 when the insert reports no rows or no key comes
     * back; in that case any child records below are tagged with -1. Key generation must happen
     * before the children are written, since each child is given the new id. Any SQLException,
     * including the client check, rolls back the whole transaction and is rethrown to the caller.
     */
    @Override
    public int addLawsuit(Lawsuit lawsuit) throws SQLException {
        // Stays -1 unless the lawsuit insert yields a key; this value is both the return value and
        // the foreign key handed to every child record.
        int generatedLawsuitId = -1;

        // The connection is opened in try-with-resources, so it is closed after the commit or the
        // rollback in every case.
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                // Auto-commit off makes the POA insert, lawsuit insert, number update and counter
                // change one unit that commits or rolls back together.
                conn.setAutoCommit(false); // Start transaction

                // A null client or an id of zero or below is rejected before any SQL runs; because
                // the throw is inside the inner try, it still passes through the rollback branch,
                // which has nothing to undo yet.
                if (lawsuit.getClient() == null || lawsuit.getClient().getId() <= 0) {
                    throw new SQLException("Cannot add lawsuit with invalid client ID.");
                }

                // Null means no POA was written, and the lawsuit's power_of_attorney_id column is
                // then bound as SQL NULL rather than 0.
                Integer generatedPoaId = null;

                // 1. Insert PowerOfAttorney if present
                if (lawsuit.getPowerOfAttorney() != null) {
                    PowerOfAttorney poa = lawsuit.getPowerOfAttorney();
                    // The POA is always tied to the lawsuit's client, overriding whatever client
                    // id the object held.
                    poa.setClientId(lawsuit.getClient().getId());

                    final String sqlPOA = "INSERT INTO power_of_attorney (poa_number, poa_office_number, client_id, lawyer_id, issue_date, expiry_date, poa_type, issuing_authority, status, document_path, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    // RETURN_GENERATED_KEYS is needed so the new POA id can be read back and
                    // linked to the lawsuit in the same transaction.
                    try (PreparedStatement pstmtPOA = conn.prepareStatement(sqlPOA, Statement.RETURN_GENERATED_KEYS)) {
                        // One timestamp feeds both created_date and updated_date, so a fresh POA
                        // has equal values; these columns take epoch milliseconds, unlike the date
                        // fields, which are stored as toString text.
                        long now = System.currentTimeMillis();

                        pstmtPOA.setString(1, poa.getPoaNumber());
                        pstmtPOA.setString(2, poa.getPoaOfficeNumber());
                        pstmtPOA.setInt(3, poa.getClientId());
                        pstmtPOA.setInt(4, poa.getLawyerId());
                        // Issue and expiry dates are stored as their toString text, with a null
                        // date written as SQL NULL.
                        pstmtPOA.setString(5, poa.getIssueDate() != null ? poa.getIssueDate().toString() : null);
                        pstmtPOA.setString(6, poa.getExpiryDate() != null ? poa.getExpiryDate().toString() : null);
                        pstmtPOA.setString(7, poa.getPoaType());
                        pstmtPOA.setString(8, poa.getIssuingAuthority());
                        pstmtPOA.setString(9, poa.getStatus());
                        pstmtPOA.setString(10, poa.getDocumentPath());
                        pstmtPOA.setLong(11, now); // created_date
                        pstmtPOA.setLong(12, now); // updated_date

                        int affectedPoa = pstmtPOA.executeUpdate();
                        // With no affected rows or no key, generatedPoaId stays null and the
                        // lawsuit row below is saved with no POA link, though the POA object keeps
                        // its old id.
                        if (affectedPoa > 0) {
                            try (ResultSet rs = pstmtPOA.getGeneratedKeys()) {
                                if (rs.next()) {
                                    // Writing the id back onto the POA object lets the caller see
                                    // the stored id without reloading.
                                    generatedPoaId = rs.getInt(1);
                                    poa.setPoaId(generatedPoaId);
                                    LOGGER.info("PowerOfAttorney ID generated: {}", generatedPoaId);
                                }
                            }
                        }
                    }
                }

                // 2. Insert the case
                final String sqlCase = "INSERT INTO lawsuits(client_id, client_role, litigant_role, court_name, case_type, case_subject, case_number, case_year, power_of_attorney_id, power_of_attorney_number, case_registration_date, circuit_number, circuit_name, judge_name, case_file_number, office_number, classification, litigation_degree, authority, authority_name, lawyer_name, case_code, automatic_case_number, previous_circuit, first_degree_number, appeal_number, cassation_number, responsible_lawyer_id, incident_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                // Twenty-nine placeholders are bound in the exact column order of sqlCase; adding
                // a column means changing both the SQL and every index after it.
                try (PreparedStatement pstmtCase = conn.prepareStatement(sqlCase, Statement.RETURN_GENERATED_KEYS)) {
                    pstmtCase.setInt(1, lawsuit.getClient().getId());
                    // Both role columns are always written as NULL; per-client roles are kept in
                    // lawsuit_client_roles through saveClientRoles, and litigant roles are loaded
                    // through JdbcLitigantDao.
                    pstmtCase.setNull(2, java.sql.Types.VARCHAR); // client_role
                    pstmtCase.setNull(3, java.sql.Types.VARCHAR); // litigant_role
                    pstmtCase.setString(4, lawsuit.getCourtName());
                    pstmtCase.setString(5, lawsuit.getCaseType());
                    pstmtCase.setString(6, lawsuit.getCaseSubject());
                    pstmtCase.setString(7, lawsuit.getCaseNumber());

                    // Case year is a nullable Integer, so an explicit INTEGER NULL is bound when
                    // absent instead of unboxing, which would throw on null.
                    if (lawsuit.getCaseYear() != null) {
                        pstmtCase.setInt(8, lawsuit.getCaseYear());
                    } else {
                        pstmtCase.setNull(8, java.sql.Types.INTEGER);
                    }

                    // Pass the POA ID if one was generated
                    if (generatedPoaId != null) {
                        // Links the lawsuit to the POA inserted above in this same transaction;
                        // the number text in parameter 10 is copied from the lawsuit, not from the
                        // POA.
                        pstmtCase.setInt(9, generatedPoaId);
                    } else {
                        pstmtCase.setNull(9, java.sql.Types.INTEGER);
                    }

                    pstmtCase.setString(10, lawsuit.getPowerOfAttorneyNumber());
                    // Registration and incident dates follow the same rule as the POA dates:
                    // toString text, or NULL when unset.
                    pstmtCase.setString(11, lawsuit.getCaseRegistrationDate() != null ? lawsuit.getCaseRegistrationDate().toString() : null);
                    pstmtCase.setString(12, lawsuit.getCircuitNumber());
                    pstmtCase.setString(13, lawsuit.getCircuitName());
                    pstmtCase.setString(14, lawsuit.getJudgeName());
                    pstmtCase.setString(15, lawsuit.getCaseFileNumber());
                    pstmtCase.setString(16, lawsuit.getOfficeNumber());
                    pstmtCase.setString(17, lawsuit.getClassification());
                    pstmtCase.setString(18, lawsuit.getLitigationDegree());
                    pstmtCase.setString(19, lawsuit.getAuthority());
                    pstmtCase.setString(20, lawsuit.getAuthorityName());
                    pstmtCase.setString(21, lawsuit.getLawyerName());
                    pstmtCase.setString(22, lawsuit.getCaseCode());
                    pstmtCase.setString(23, lawsuit.getAutomaticCaseNumber());
                    pstmtCase.setString(24, lawsuit.getPreviousCircuit());
                    pstmtCase.setString(25, lawsuit.getFirstDegreeNumber());
                    pstmtCase.setString(26, lawsuit.getAppealNumber());
                    pstmtCase.setString(27, lawsuit.getCassationNumber());

                    // Responsible lawyer id is optional and follows the same Integer-or-NULL
                    // binding as the case year.
                    if (lawsuit.getResponsibleLawyerId() != null) {
                        pstmtCase.setInt(28, lawsuit.getResponsibleLawyerId());
                    } else {
                        pstmtCase.setNull(28, java.sql.Types.INTEGER);
                    }

                    pstmtCase.setString(29, lawsuit.getIncidentDate() != null ? lawsuit.getIncidentDate().toString() : null);

                    LOGGER.debug("Executing addLawsuit for client ID {}", lawsuit.getClient().getId());
                    // executeUpdate returns the insert count, normally 1; every later step for the
                    // lawsuit depends on it being above zero.
                    int affectedRows = pstmtCase.executeUpdate();
                    LOGGER.info("Lawsuit add operation affected {} rows.", affectedRows);

                    // Only a successful insert increments the shared counter, so a failed or empty
                    // insert leaves the count as it was.
                    if (affectedRows > 0) {
                        try (ResultSet rs = pstmtCase.getGeneratedKeys()) {
                            if (rs.next()) {
                                // Writing the id back onto the caller's object lets it reference
                                // the new lawsuit without another lookup.
                                generatedLawsuitId = rs.getInt(1);
                                lawsuit.setId(generatedLawsuitId);
                                LOGGER.info("Lawsuit ID generated: {}", lawsuit.getId());

                                // The automatic case number is the generated lawsuit ID
                                String autoNum = String.valueOf(generatedLawsuitId);
                                // Whatever automatic number the caller supplied was inserted first
                                // and is now replaced; for a generated id of 57 the stored and
                                // in-memory value both become "57".
                                lawsuit.setAutomaticCaseNumber(autoNum);

                                // A second statement is needed because the key only exists after
                                // the insert; it runs on the same connection, so it commits or
                                // rolls back with the insert.
                                final String updateAutoSql = "UPDATE lawsuits SET automatic_case_number = ? WHERE id = ?";
                                try (PreparedStatement autoPstmt = conn.prepareStatement(updateAutoSql)) {
                                    autoPstmt.setString(1, autoNum);
                                    autoPstmt.setInt(2, generatedLawsuitId);
                                    autoPstmt.executeUpdate();
                                    LOGGER.info("Automatic case number auto-updated to: {}", autoNum);
                                }
                            }
                        }
                        // The counter change is passed this connection, so it commits or rolls
                        // back together with the lawsuit row.
                        CounterStore.adjustLawsuitCount(1, conn);
                        LOGGER.debug("Lawsuit counter incremented by 1");
                    }
                }

                // 3. Save Police Reports
                if (lawsuit.getPoliceReports() != null && !lawsuit.getPoliceReports().isEmpty()) {
                    // Child lists are optional; null or empty skips the step, and null entries
                    // inside a list are ignored.
                    for (PoliceReport report : lawsuit.getPoliceReports()) {
                        if (report != null) {
                            // Each report is tagged with the new lawsuit id before saving; the
                            // child DAO is handed only the record, not this method's connection.
                            report.setCaseId(generatedLawsuitId);
                            new JdbcCaseRecordDao().addPoliceReport(report);
                            LOGGER.info("Police report saved for lawsuit ID: {}", generatedLawsuitId);
                        }
                    }
                }

                // 4. Save Administrative Tasks
                if (lawsuit.getAdministrativeTasks() != null && !lawsuit.getAdministrativeTasks().isEmpty()) {
                    for (AdministrativeTask task : lawsuit.getAdministrativeTasks()) {
                        if (task != null) {
                            task.setLawsuitId(generatedLawsuitId);
                            new AdministrativeTaskDaoImpl().addAdministrativeTask(task);
                            LOGGER.info("Administrative task saved for lawsuit ID: {}", generatedLawsuitId);
                        }
                    }
                }

                // 5. Save Judicial Sessions
                if (lawsuit.getSessions() != null && !lawsuit.getSessions().isEmpty()) {
                    for (JudicialSession session : lawsuit.getSessions()) {
                        if (session != null) {
                            // Sessions get the lawsuit id as an argument rather than through a
                            // setter on the session object.
                            new JudicialSessionDaoImpl().addSession(session, generatedLawsuitId);
                            LOGGER.info("Judicial session saved for lawsuit ID: {}", generatedLawsuitId);
                        }
                    }
                }

                // 6. Save Execution Procedures
                if (lawsuit.getExecutionProcedures() != null && !lawsuit.getExecutionProcedures().isEmpty()) {
                    // Execution procedures are ExecutionProcedure objects, linked through setLawsuitId
                    // just like the administrative tasks above.
                    for (ExecutionProcedure procedure : lawsuit.getExecutionProcedures()) {
                        if (procedure != null) {
                            procedure.setLawsuitId(generatedLawsuitId);
                            new JdbcCaseRecordDao().addExecutionProcedure(procedure);
                            LOGGER.info("Execution procedure saved for lawsuit ID: {}", generatedLawsuitId);
                        }
                    }
                }

                // Commit comes only after all child loops have finished, so a SQLException from
                // any step above reaches the rollback branch.
                conn.commit(); // Commit changes
            } catch (SQLException e) {
                // The exception is logged and rethrown unchanged, so callers see the original SQL
                // error.
                conn.rollback(); // Rollback on any error
                LOGGER.error("Transaction rolled back for addLawsuit due to error.", e);
                throw e;
            }
        }

        // Read after the connection has closed; it holds the id only if the insert step produced
        // one.
        return generatedLawsuitId;
    }

    /**
     * Rewrites every column of the lawsuit row identified by lawsuit.getId() and adds or updates
     * its power of attorney, all in one transaction. Child lists such as sessions and reports are
     * not touched here. The affected row count is not checked, so an id that matches no row still
     * commits with no change.
     */
    @Override
    public void updateLawsuit(Lawsuit lawsuit) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                conn.setAutoCommit(false); // Start transaction

                // Same client check as addLawsuit, rejected inside the inner try so it still
                // passes through the rollback branch.
                if (lawsuit.getClient() == null || lawsuit.getClient().getId() <= 0) {
                    throw new SQLException("Cannot update lawsuit with invalid client ID.");
                }

                // Holds the POA id to store on the lawsuit row; it stays null when the lawsuit has
                // no POA object, which clears the link on update.
                Integer generatedPoaId = null;

                // 1. Handle PowerOfAttorney (Insert or Update)
                if (lawsuit.getPowerOfAttorney() != null) {
                    PowerOfAttorney poa = lawsuit.getPowerOfAttorney();
                    // As on insert, the POA's client is forced to the lawsuit's client before it
                    // is saved.
                    poa.setClientId(lawsuit.getClient().getId());

                    // A positive id marks a POA that already exists and is updated through
                    // JdbcCaseRecordDao; zero or below means a new one to insert here.
                    if (poa.getId() > 0) {
                        // UPDATE existing POA
                        JdbcCaseRecordDao poaDao = new JdbcCaseRecordDao();
                        poaDao.updatePowerOfAttorney(poa);
                        // The existing id is reused as the link, so the lawsuit keeps pointing at
                        // the same POA row.
                        generatedPoaId = poa.getId();
                    } else {
                        // INSERT new POA
                        final String sqlPOA = "INSERT INTO power_of_attorney (poa_number, poa_office_number, client_id, lawyer_id, issue_date, expiry_date, poa_type, issuing_authority, status, document_path, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        // This insert lists the same twelve columns as addLawsuit, with the same
                        // indexes.
                        try (PreparedStatement pstmtPOA = conn.prepareStatement(sqlPOA, Statement.RETURN_GENERATED_KEYS)) {
                            long now = System.currentTimeMillis();
                            pstmtPOA.setString(1, poa.getPoaNumber());
                            pstmtPOA.setString(2, poa.getPoaOfficeNumber());
                            pstmtPOA.setInt(3, poa.getClientId());
                            pstmtPOA.setInt(4, poa.getLawyerId());
                            // Dates are stored as text, as on insert; created and updated dates
                            // receive the same millisecond timestamp.
                            pstmtPOA.setString(5, poa.getIssueDate() != null ? poa.getIssueDate().toString() : null);
                            pstmtPOA.setString(6, poa.getExpiryDate() != null ? poa.getExpiryDate().toString() : null);
                            pstmtPOA.setString(7, poa.getPoaType());
                            pstmtPOA.setString(8, poa.getIssuingAuthority());
                            pstmtPOA.setString(9, poa.getStatus());
                            pstmtPOA.setString(10, poa.getDocumentPath());
                            pstmtPOA.setLong(11, now);
                            pstmtPOA.setLong(12, now);

                            int affectedPoa = pstmtPOA.executeUpdate();
                            if (affectedPoa > 0) {
                                try (ResultSet rs = pstmtPOA.getGeneratedKeys()) {
                                    if (rs.next()) {
                                        generatedPoaId = rs.getInt(1);
                                        poa.setPoaId(generatedPoaId);
                                        LOGGER.info("PowerOfAttorney ID generated: {}", generatedPoaId);
                                    }
                                }
                            }
                        }
                    }
                }

                // 2. Update the Lawsuit case data
                final String sql = "UPDATE lawsuits SET client_id = ?, client_role = ?, litigant_role = ?, court_name = ?, case_type = ?, case_subject = ?, case_number = ?, case_year = ?, power_of_attorney_id = ?, power_of_attorney_number = ?, case_registration_date = ?, circuit_number = ?, circuit_name = ?, judge_name = ?, case_file_number = ?, office_number = ?, classification = ?, litigation_degree = ?, authority = ?, authority_name = ?, lawyer_name = ?, case_code = ?, automatic_case_number = ?, previous_circuit = ?, first_degree_number = ?, appeal_number = ?, cassation_number = ?, responsible_lawyer_id = ?, incident_date = ? WHERE id = ?";

                // Thirty parameters: the first twenty-nine mirror the insert order in addLawsuit,
                // and the last is the WHERE id.
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, lawsuit.getClient().getId());
                    pstmt.setNull(2, java.sql.Types.VARCHAR); // client_role
                    pstmt.setNull(3, java.sql.Types.VARCHAR); // litigant_role
                    pstmt.setString(4, lawsuit.getCourtName());
                    pstmt.setString(5, lawsuit.getCaseType());
                    pstmt.setString(6, lawsuit.getCaseSubject());
                    pstmt.setString(7, lawsuit.getCaseNumber());

                    if (lawsuit.getCaseYear() != null) {
                        pstmt.setInt(8, lawsuit.getCaseYear());
                    } else {
                        pstmt.setNull(8, java.sql.Types.INTEGER);
                    }

                    // When the lawsuit has no POA, power_of_attorney_id is set to NULL, which
                    // removes any earlier link.
                    if (generatedPoaId != null) {
                        pstmt.setInt(9, generatedPoaId);
                    } else {
                        pstmt.setNull(9, java.sql.Types.INTEGER);
                    }

                    pstmt.setString(10, lawsuit.getPowerOfAttorneyNumber());
                    pstmt.setString(11, lawsuit.getCaseRegistrationDate() != null ? lawsuit.getCaseRegistrationDate().toString() : null);
                    pstmt.setString(12, lawsuit.getCircuitNumber());
                    pstmt.setString(13, lawsuit.getCircuitName());
                    pstmt.setString(14, lawsuit.getJudgeName()); // index 14
                    pstmt.setString(15, lawsuit.getCaseFileNumber()); // index 15
                    pstmt.setString(16, lawsuit.getOfficeNumber()); // index 16
                    pstmt.setString(17, lawsuit.getClassification()); // index 17
                    pstmt.setString(18, lawsuit.getLitigationDegree()); // index 18
                    pstmt.setString(19, lawsuit.getAuthority()); // authority index 19
                    pstmt.setString(20, lawsuit.getAuthorityName()); // index 20
                    pstmt.setString(21, lawsuit.getLawyerName()); // index 21
                    pstmt.setString(22, lawsuit.getCaseCode()); // index 22
                    // The automatic number is written from the object as is, so callers must keep
                    // the value addLawsuit set; a null here clears the column.
                    pstmt.setString(23, lawsuit.getAutomaticCaseNumber());      // automatic_case_number
                    pstmt.setString(24, lawsuit.getPreviousCircuit());          // previous_circuit
                    pstmt.setString(25, lawsuit.getFirstDegreeNumber());        // first_degree_number
                    pstmt.setString(26, lawsuit.getAppealNumber());             // appeal_number
                    pstmt.setString(27, lawsuit.getCassationNumber());          // cassation_number
                    
                    if (lawsuit.getResponsibleLawyerId() != null) {
                        pstmt.setInt(28, lawsuit.getResponsibleLawyerId());     // responsible_lawyer_id
                    } else {
                        pstmt.setNull(28, java.sql.Types.INTEGER);
                    }
                    
                    pstmt.setString(29, lawsuit.getIncidentDate() != null ? lawsuit.getIncidentDate().toString() : null); // incident_date

                    // The lawsuit's own id selects the row; an id of zero or less matches nothing
                    // in the update.
                    pstmt.setInt(30, lawsuit.getId());

                    LOGGER.info("Executing updateLawsuit for ID: {}", lawsuit.getId());
                    // Result count is ignored; reaching the commit only means no SQL error
                    // occurred.
                    pstmt.executeUpdate();
                }

                // Commits the POA insert and the lawsuit update together, so a failure in either
                // leaves both tables unchanged.
                conn.commit(); // Commit changes
            } catch (SQLException e) {
                // The rollback also undoes a newly inserted POA, though the id already written
                // back onto the POA object stays set.
                conn.rollback();
                LOGGER.error("Transaction rolled back for updateLawsuit due to error.", e);
                throw e;
            }
        }
    }

    /**
     * Deletes one lawsuit row and lowers the shared lawsuit and session counters by what the row
     * accounted for, in one transaction. It opens and closes the connection by hand so it can
     * restore auto-commit and close through DatabaseManager.closeConnection. Rows in other tables
     * are removed here only as far as the database itself does on deletion.
     */
    @Override
    public void deleteLawsuit(int lawsuitId) throws SQLException {
        String sql = "DELETE FROM lawsuits WHERE id = ?";
        String sqlCount = "SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id = ?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            // Manual transaction: the session count, the delete and the counter changes all commit
            // or roll back together.
            conn.setAutoCommit(false); // Ensure transaction

            LOGGER.info("Starting transaction for deleteLawsuit for ID: {}", lawsuitId);
            // Defaults to zero, so a lawsuit with no sessions leaves the session counter as it is.
            int sessionCount = 0;

            // Count the lawsuit's sessions first to adjust the global session counter
            try (PreparedStatement pstmtCount = conn.prepareStatement(sqlCount)) {
                pstmtCount.setInt(1, lawsuitId);
                try (ResultSet rs = pstmtCount.executeQuery()) {
                    if (rs.next()) {
                        // COUNT(*) always returns one row, so this runs every time; a lawsuit with
                        // 3 sessions yields 3.
                        sessionCount = rs.getInt(1);
                    }
                }
            }

            // Delete Lawsuit
            int affectedRows;
            // Counting comes before this delete within the same transaction, so the figure matches
            // the sessions attached at the moment the lawsuit is removed.
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawsuitId);
                LOGGER.info("Executing deleteLawsuit for ID: {}", lawsuitId);
                affectedRows = pstmt.executeUpdate();
            }

            // An id that matches no row deletes nothing and leaves the counters unchanged, yet the
            // transaction still commits without error.
            if (affectedRows > 0) {
                // Adjust counters on the same connection
                CounterStore.adjustLawsuitCount(-1, conn);

                // With sessionCount 3, the session counter moves by -3 on the same connection; a
                // zero count skips the call.
                if (sessionCount != 0) {
                    CounterStore.adjustSessionCount(-sessionCount, conn);
                }
                LOGGER.debug("Counters adjusted: lawsuits -1, sessions -{}", sessionCount);
            }

            // Final Commit
            conn.commit();
            // Logged only after the commit returns; a commit failure goes to the rollback branch
            // instead.
            LOGGER.info("Transaction for deleteLawsuit committed successfully.");

        } catch (SQLException e) {
            // conn is null when getConnection itself threw, in which case there is nothing to
            // roll back. A failing rollback is only logged, so the original exception is the one
            // rethrown.
            if (conn != null) {
                try {
                    LOGGER.error("Rolling back transaction for deleteLawsuit due to error.", e);
                    conn.rollback();
                } catch (SQLException ex) {
                    LOGGER.error("Error during rollback in deleteLawsuit: {}", ex.getMessage(), ex);
                }
            }
            throw e;
        } finally {
            // Auto-commit is switched back on before closing, and any error while doing so is
            // swallowed so it cannot hide the exception from the try block.
            if (conn != null) {
                try {
                    conn.setAutoCommit(true); // Reset auto-commit
                } catch (SQLException ex) {
                    // Ignore reset error
                }
                // Closing goes through DatabaseManager, since this method does not use
                // try-with-resources.
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Returns the lawsuit with that id fully loaded, or null when no row matches. The row is
     * mapped straight from lawsuits without the client join used by the list readers. Each related
     * collection is loaded in its own try, so a failure in one is only logged and leaves that
     * field as the mapper set it, while the others still load.
     */
    @Override
    public Lawsuit getLawsuitById(int lawsuitId) throws SQLException {
        String sql = "SELECT * FROM lawsuits WHERE id = ?";
        Lawsuit lawsuit = null;
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Unlike the list readers this does not call mapLawsuit, so it loads roles
                    // itself below and sets no client built from joined columns.
                    lawsuit = ResultSetMapper.mapLawsuitFull(rs);

                    // Load Roles
                    try {
                        // Client roles come back as a client id to "primary|appeal|cassation" map,
                        // built by loadClientRoles on its own connection.
                        lawsuit.setClientRoles(this.loadClientRoles(lawsuitId));
                    } catch (SQLException e) {
                        LOGGER.warn("Failed to load client roles for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }

                    try {
                        JdbcLitigantDao litigantDao = new JdbcLitigantDao();
                        lawsuit.setLitigantRoles(litigantDao.loadLitigantRoles(lawsuitId));
                    } catch (SQLException e) {
                        LOGGER.warn("Failed to load litigant roles for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }

                    // Load Police Reports
                    try {
                        JdbcCaseRecordDao caseRecordDao = new JdbcCaseRecordDao();
                        // Police reports are looked up by the lawsuit id through the same DAO used
                        // to save them in addLawsuit.
                        lawsuit.setPoliceReports(caseRecordDao.getPoliceReportsByCaseId(lawsuitId));
                    } catch (SQLException e) {
                        LOGGER.warn("Failed to load police reports for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }

                    // Load Administrative Tasks
                    try {
                        AdministrativeTaskDaoImpl taskDao = new AdministrativeTaskDaoImpl();
                        lawsuit.setAdministrativeTasks(taskDao.getAdministrativeTasksByLawsuitId(lawsuitId));
                    } catch (SQLException e) {
                        LOGGER.warn("Failed to load administrative tasks for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }

                    // Load Sessions
                    try {
                        JudicialSessionDaoImpl sessionDao = new JudicialSessionDaoImpl();
                        // Sessions are loaded by lawsuit id, the same key that addSession received
                        // when the lawsuit was created.
                        lawsuit.setSessions(sessionDao.getSessionsByLawsuitId(lawsuitId));
                    } catch (SQLException e) {
                        LOGGER.warn("Failed to load judicial sessions for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }

                    // Load Execution Procedures
                    try {
                        JdbcCaseRecordDao recordDao = new JdbcCaseRecordDao();
                        lawsuit.setExecutionProcedures(recordDao.getExecutionProceduresByLawsuitId(lawsuitId));
                    } catch (SQLException e) {
                        LOGGER.warn("Failed to load execution procedures for lawsuit {}: {}", lawsuitId, e.getMessage());
                    }
                }
            }
        }
        return lawsuit;
    }

    /**
     * Returns every lawsuit with its client columns, opposing counsel and litigants, in no ORDER
     * BY order. Each row also runs mapLawsuit's two role queries plus two more lookups, so the
     * number of queries grows with the number of lawsuits.
     */
    @Override
    public List<Lawsuit> getAllLawsuits() throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // The LEFT JOIN keeps lawsuits whose client row is missing; their client columns read as
        // NULL, which getDouble turns into 0.0 and getInt into 0.
        String sql = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id";
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                // mapLawsuit needs the client_ prefixed aliases from this SELECT; a query without
                // them fails on the first required column.
                Lawsuit lawsuit = mapLawsuit(rs);
                JdbcCaseRecordDao recordDao = new JdbcCaseRecordDao();
                lawsuit.setOpposingCounsel(recordDao.getOpposingCounselByLawsuitId(lawsuit.getId()));

                JdbcLitigantDao litigantDao = new JdbcLitigantDao();
                lawsuit.setLitigants(litigantDao.getLitigantsByLawsuitId(lawsuit.getId()));

                lawsuits.add(lawsuit);
            }
        }
        return lawsuits;
    }

    /**
     * True when at least one lawsuit has exactly this case number. A null argument compares as
     * unknown under SQL equality, so it always returns false.
     */
    @Override
    public boolean checkCaseNumberExists(String caseNumber) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits WHERE case_number = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, caseNumber);
            try (ResultSet rs = pstmt.executeQuery()) {
                // COUNT(*) always yields one row, so rs.next() only guards against an unexpected
                // empty result.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Same exact-match test as checkCaseNumberExists, on case_code.
     */
    @Override
    public boolean checkCaseCodeExists(String caseCode) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits WHERE case_code = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, caseCode);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Exact-match test on automatic_case_number, which addLawsuit sets to the generated id as
     * text, so "57" finds lawsuit 57 once it is saved.
     */
    @Override
    public boolean checkAutomaticCaseNumberExists(String autoNumber) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits WHERE automatic_case_number = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, autoNumber);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Lists one client's lawsuits with opposing counsel attached, and with roles through
     * mapLawsuit, but without loading the litigants list.
     */
    @Override
    public List<Lawsuit> getCasesByClientId(int clientId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id WHERE l.client_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, clientId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuit(rs);
                    lawsuit.setOpposingCounsel(
                            new JdbcCaseRecordDao().getOpposingCounselByLawsuitId(lawsuit.getId()));
                    lawsuits.add(lawsuit);
                }
            }
        }
        return lawsuits;
    }

    /**
     * Alias kept for the interface; its result is identical to getCasesByClientId.
     */
    @Override
    public List<Lawsuit> getLawsuitsByClientId(int clientId) throws SQLException {
        return getCasesByClientId(clientId);
    }

    /**
     * Lists lawsuits linked to one power of attorney, newest case year first; only mapLawsuit's
     * data is loaded, with no counsel or litigants.
     */
    @Override
    public List<Lawsuit> getLawsuitsByPoaId(int poaId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, c.attachments_folder as client_attachments_folder, c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, c.client_source as client_client_source, c.external_source as client_external_source FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id WHERE l.power_of_attorney_id = ? ORDER BY l.case_year DESC, l.case_number DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, poaId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawsuits.add(mapLawsuit(rs));
                }
            }
        }
        return lawsuits;
    }

    /**
     * Deletes all sessions of a lawsuit in auto-commit mode; unlike deleteLawsuit, it makes no
     * CounterStore change.
     */
    @Override
    public void deleteSessionsByLawsuitId(int lawsuitId) throws SQLException {
        String sql = "DELETE FROM judicial_sessions WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            pstmt.executeUpdate();
        }
    }

    /**
     * Removes every litigants row carrying this lawsuit id, in auto-commit mode.
     */
    @Override
    public void deleteLitigantsByLawsuitId(int lawsuitId) throws SQLException {
        String sql = "DELETE FROM litigants WHERE lawsuit_id = ?"; 
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            pstmt.executeUpdate();
        }
    }

    /**
     * Deletes all of a client's lawsuits in one statement, outside any transaction and without
     * changing the lawsuit counter.
     */
    @Override
    public void deleteLawsuitsByClientId(int clientId) throws SQLException {
        String sql = "DELETE FROM lawsuits WHERE client_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, clientId);
            pstmt.executeUpdate();
        }
    }

    /**
     * Counts rows directly in the table rather than reading the CounterStore counter; the 0
     * fallback is reached only if COUNT returns no row.
     */
    @Override
    public int getTotalLawsuitCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuits";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    /**
     * Returns one page of lawsuits sorted by case year then case number, both descending. offset
     * counts skipped rows rather than pages: offset 40 with limit 20 returns rows 41 to 60, the
     * third page of 20. Pair it with getTotalLawsuitCount to work out the number of pages.
     */
    @Override
    public List<Lawsuit> getLawsuitsPage(int offset, int limit) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        String sql = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, " +
                "c.attachments_folder as client_attachments_folder, " +
                "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, " +
                "c.client_source as client_client_source, c.external_source as client_external_source " +
                "FROM lawsuits l " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "ORDER BY l.case_year DESC, l.case_number DESC " +
                "LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // LIMIT is bound before OFFSET because that is their order in the SQL text.
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuit(rs);
                    JdbcCaseRecordDao recordDao = new JdbcCaseRecordDao();
                    lawsuit.setOpposingCounsel(recordDao.getOpposingCounselByLawsuitId(lawsuit.getId()));
                    JdbcLitigantDao litigantDao = new JdbcLitigantDao();
                    lawsuit.setLitigants(litigantDao.getLitigantsByLawsuitId(lawsuit.getId()));
                    lawsuits.add(lawsuit);
                }
            }
        }
        return lawsuits;
    }

    /**
     * Pages through lawsuits that match the keyword in lawsuit, client or live litigation stage
     * fields, in the same order as getLawsuitsPage. The keyword is wrapped as a contains-pattern,
     * so % and _ typed by the user act as wildcards. Use getFilteredLawsuitCount with the same
     * keyword for the total number of matches.
     */
    @Override
    public List<Lawsuit> searchLawsuits(String keyword, int offset, int limit) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // DISTINCT is needed because the stage LEFT JOIN yields one row per matching stage; a
        // lawsuit with three matching stages would otherwise appear three times and take up extra
        // page slots.
        String sql = "SELECT DISTINCT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, " +
                "c.attachments_folder as client_attachments_folder, " +
                "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, " +
                "c.client_source as client_client_source, c.external_source as client_external_source " +
                "FROM lawsuits l " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "LEFT JOIN litigation_stages ls ON l.id = ls.lawsuit_id AND ls.is_deleted = 0 " +
                "WHERE l.case_number LIKE ? OR l.case_code LIKE ? OR CAST(l.case_year AS TEXT) LIKE ? " +
                "OR l.court_name LIKE ? OR l.case_type LIKE ? " +
                "OR c.name LIKE ? " +
                "OR ls.case_number LIKE ? OR ls.stage_type LIKE ? OR ls.court_name LIKE ? " +
                "ORDER BY l.case_year DESC, l.case_number DESC " +
                "LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // A keyword "12" becomes "%12%", which also matches case year 2012 through the text
            // cast; an empty keyword gives "%%", which matches any non-null value.
            String pattern = "%" + keyword + "%";
            pstmt.setString(1, pattern); // l.case_number
            pstmt.setString(2, pattern); // l.case_code
            pstmt.setString(3, pattern); // CAST(l.case_year AS TEXT)
            pstmt.setString(4, pattern); // l.court_name
            pstmt.setString(5, pattern); // l.case_type
            pstmt.setString(6, pattern); // c.name
            pstmt.setString(7, pattern); // ls.case_number
            pstmt.setString(8, pattern); // ls.stage_type
            pstmt.setString(9, pattern); // ls.court_name
            pstmt.setInt(10, limit);
            pstmt.setInt(11, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuit(rs);
                    JdbcCaseRecordDao recordDao = new JdbcCaseRecordDao();
                    lawsuit.setOpposingCounsel(recordDao.getOpposingCounselByLawsuitId(lawsuit.getId()));
                    JdbcLitigantDao litigantDao = new JdbcLitigantDao();
                    lawsuit.setLitigants(litigantDao.getLitigantsByLawsuitId(lawsuit.getId()));
                    lawsuits.add(lawsuit);
                }
            }
        }
        return lawsuits;
    }

    /**
     * Returns the number of lawsuits searchLawsuits would match across all pages. A null or blank
     * keyword falls back to the unfiltered total, matching what an empty search pattern returns
     * for non-null columns.
     */
    @Override
    public int getFilteredLawsuitCount(String keyword) throws SQLException {
        if (keyword == null || keyword.trim().isEmpty()) {
            return getTotalLawsuitCount();
        }
        // COUNT(DISTINCT l.id) is used so a lawsuit joined to several stages is counted once, in
        // line with the DISTINCT rows the search returns.
        String sql = "SELECT COUNT(DISTINCT l.id) FROM lawsuits l " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "LEFT JOIN litigation_stages ls ON l.id = ls.lawsuit_id AND ls.is_deleted = 0 " +
                "WHERE l.case_number LIKE ? OR l.case_code LIKE ? OR CAST(l.case_year AS TEXT) LIKE ? " +
                "OR l.court_name LIKE ? OR l.case_type LIKE ? " +
                "OR c.name LIKE ? " +
                "OR ls.case_number LIKE ? OR ls.stage_type LIKE ? OR ls.court_name LIKE ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The nine placeholders must be bound in the same order and with the same pattern as
            // in searchLawsuits, or the count and the pages disagree.
            String pattern = "%" + keyword + "%";
            pstmt.setString(1, pattern); // l.case_number
            pstmt.setString(2, pattern); // l.case_code
            pstmt.setString(3, pattern); // CAST(l.case_year AS TEXT)
            pstmt.setString(4, pattern); // l.court_name
            pstmt.setString(5, pattern); // l.case_type
            pstmt.setString(6, pattern); // c.name
            pstmt.setString(7, pattern); // ls.case_number
            pstmt.setString(8, pattern); // ls.stage_type
            pstmt.setString(9, pattern); // ls.court_name
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Links two lawsuits as related, in both directions, with one row. A link from a lawsuit to
     * itself is ignored without touching the database.
     */
    @Override
    public void addRelatedLawsuit(int firstId, int secondId) throws SQLException {
        if (firstId == secondId) return;
        
        // تأكد أن المعرف الأصغر دائماً هو id_1 لضمان التوحيد ومنع التكرار
        final String sql = "INSERT OR IGNORE INTO related_lawsuits(lawsuit_id_1, lawsuit_id_2, created_date) VALUES(?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Ordering gives one stored form per pair: calling with 9 and 4 stores (4, 9), as does
            // calling with 4 and 9.
            pstmt.setInt(1, Math.min(firstId, secondId));
            pstmt.setInt(2, Math.max(firstId, secondId));
            pstmt.setLong(3, System.currentTimeMillis());
            pstmt.executeUpdate();
        }
    }

    /**
     * Removes a link regardless of argument order by applying the same min and max ordering used
     * when storing; a pair that was never linked deletes nothing.
     */
    @Override
    public void removeRelatedLawsuit(int firstId, int secondId) throws SQLException {
        final String sql = "DELETE FROM related_lawsuits WHERE lawsuit_id_1 = ? AND lawsuit_id_2 = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, Math.min(firstId, secondId));
            pstmt.setInt(2, Math.max(firstId, secondId));
            pstmt.executeUpdate();
        }
    }

    /**
     * Returns the lawsuits linked to the given one, whichever column held its id. Only
     * mapLawsuit's data is loaded, with no counsel or litigants.
     */
    @Override
    public List<Lawsuit> getRelatedLawsuits(int lawsuitId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // نبحث عن الدعاوى المرتبطة إما كمعرف أول أو معرف ثاني
        final String sql = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address, " +
                "c.attachments_folder as client_attachments_folder, " +
                "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, " +
                "c.client_source as client_client_source, c.external_source as client_external_source " +
                "FROM lawsuits l " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "JOIN related_lawsuits r ON (l.id = r.lawsuit_id_1 OR l.id = r.lawsuit_id_2) " +
                "WHERE (r.lawsuit_id_1 = ? OR r.lawsuit_id_2 = ?) AND l.id != ?";
        // With a stored pair (4, 9) and lawsuitId 4, the join matches rows for both lawsuit 4 and
        // lawsuit 9, and l.id != 4 leaves only lawsuit 9.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            pstmt.setInt(2, lawsuitId);
            pstmt.setInt(3, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawsuits.add(mapLawsuit(rs));
                }
            }
        }
        return lawsuits;
    }

    /**
     * Finds lawsuits that have a litigant whose name contains the trimmed search term, and builds
     * a fuller Client from a wider set of columns than mapLawsuit reads. A null or blank term
     * returns an empty list without querying. Roles are not loaded, since mapLawsuit is not used.
     */
    @Override
    public List<Lawsuit> searchLawsuitsByOpponentName(String searchTerm) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return lawsuits;
        }

        // The INNER JOINs drop lawsuits that have no client row or no litigants, and DISTINCT
        // folds a lawsuit with several matching litigants into one row; ties within a year sort by
        // case number ascending here, unlike the other readers.
        final String sql = "SELECT DISTINCT l.*,\n" +
                "       c.id as client_id, c.name as client_name, c.phone as client_phone,\n" +
                "       c.secondary_phone as client_secondary_phone, c.email as client_email,\n" +
                "       c.client_type as client_type, c.national_id as client_national_id,\n" +
                "       c.commercial_register as client_commercial_register,\n" +
                "       c.id_issuing_authority as client_id_issuing_authority,\n" +
                "       c.marital_status as client_marital_status, c.tax_card as client_tax_card,\n" +
                "       c.address as client_address, c.created_date as client_created_date,\n" +
                "       c.attachments_folder as client_attachments_folder,\n" +
                "       c.total_fees as client_total_fees, c.paid_fees as client_paid_fees,\n" +
                "       c.remaining_fees as client_remaining_fees,\n" +
                "       c.client_source as client_client_source, c.external_source as client_external_source\n" +
                " FROM lawsuits l\n" +
                "INNER JOIN clients c ON l.client_id = c.id\n" +
                "INNER JOIN litigants lit ON l.id = lit.lawsuit_id\n" +
                "WHERE lit.name LIKE ?\n" +
                "ORDER BY l.case_year DESC, l.case_number ASC\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
             
            // Only this method trims the term before wrapping it, so " Ali " searches for "%Ali%".
            pstmt.setString(1, "%" + searchTerm.trim() + "%");
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Client client = new Client();
                    client.setId(rs.getInt("client_id"));
                    client.setName(rs.getString("client_name"));
                    client.setPhone(rs.getString("client_phone"));
                    client.setSecondaryPhone(rs.getString("client_secondary_phone"));
                    client.setEmail(rs.getString("client_email"));
                    client.setClientType(rs.getString("client_type"));
                    client.setNationalId(rs.getString("client_national_id"));
                    client.setCommercialRegister(rs.getString("client_commercial_register"));
                    client.setIdIssuingAuthority(rs.getString("client_id_issuing_authority"));
                    client.setMaritalStatus(rs.getString("client_marital_status"));
                    client.setTaxCard(rs.getString("client_tax_card"));
                    client.setAddress(rs.getString("client_address"));
                    client.setTotalFees(rs.getDouble("client_total_fees"));
                    client.setPaidFees(rs.getDouble("client_paid_fees"));
                    client.setRemainingFees(rs.getDouble("client_remaining_fees"));
                    // These two getString calls are wrapped because reading a column label that is
                    // not in the result raises SQLException; a missing column just leaves the
                    // field unset.
                    try { 
                        client.setClientSource(rs.getString("client_client_source")); 
                    } catch (SQLException e) { 
                        LOGGER.debug("Optional column 'client_client_source' not found in ResultSet: {}", e.getMessage()); 
                    }
                    try { 
                        client.setExternalSource(rs.getString("client_external_source")); 
                    } catch (SQLException e) { 
                        LOGGER.debug("Optional column 'client_external_source' not found in ResultSet: {}", e.getMessage()); 
                    }
                    
                    // client_created_date is read as epoch milliseconds; zero, which getLong also
                    // returns for NULL, leaves the created date unset.
                    long clientCreateTime = rs.getLong("client_created_date");
                    // Epoch milliseconds are turned into local date-time using the JVM default
                    // time zone, so the same row can show different times on machines set to
                    // different zones.
                    if (clientCreateTime > 0) client.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(clientCreateTime), ZoneId.systemDefault()));
                    client.setAttachmentsFolder(rs.getString("client_attachments_folder"));

                    // The lawsuit is mapped from the same row, and the client built above then
                    // replaces whatever client the mapper set.
                    Lawsuit lawsuit = ResultSetMapper.mapLawsuitFull(rs);
                    lawsuit.setClient(client);
                    
                    lawsuits.add(lawsuit);
                }
            }
        }
        return lawsuits;
    }

    /**
     * Replaces all client roles of a lawsuit: existing rows are deleted, then one row is inserted
     * per map entry, all in one transaction. Each value is "primary|appeal|cassation" or the five
     * parts LawsuitBuilder.setClientWithRoles joins; a value with no pipe is a primary role alone.
     * Entries whose value is null or blank are skipped, so passing null or an empty map clears
     * every role of the lawsuit.
     */
    @Override
    public void saveClientRoles(int lawsuitId, Map<Integer, String> clientRoles) throws SQLException {
        // Delete existing roles for this lawsuit
        final String deleteSql = "DELETE FROM lawsuit_client_roles WHERE lawsuit_id = ?";
        final String insertSql = "INSERT INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, appeal_role, cassation_role) VALUES (?, ?, ?, ?, ?)";
        
        try (Connection conn = DatabaseManager.getConnection()) {
            // The delete and the inserts share one transaction, so a failed insert restores the
            // old roles instead of leaving none.
            conn.setAutoCommit(false);
            try {
                // Delete all existing roles for this lawsuit
                try (PreparedStatement pstmt = conn.prepareStatement(deleteSql)) {
                    pstmt.setInt(1, lawsuitId);
                    pstmt.executeUpdate();
                }
                
                // Insert new roles
                if (clientRoles != null && !clientRoles.isEmpty()) {
                    try (PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
                        for (Map.Entry<Integer, String> entry : clientRoles.entrySet()) {
                            if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                                pstmt.setInt(1, lawsuitId);
                                pstmt.setInt(2, entry.getKey());
                                
                                // Parse role string (format: "primary|appeal|cassation")
                                String roleString = entry.getValue();
                                // Parts not present in the value keep this default label, so every
                                // row stores three non-null roles.
                                String primary = "غير محدد";
                                String appeal = "غير محدد";
                                String cassation = "غير محدد";
                                
                                if (roleString.contains("|")) {
                                    // The pipe is escaped because split takes a regex. "a|b" gives
                                    // primary a and appeal b with cassation left at the default;
                                    // "a||c" makes the appeal the empty string; "a|" drops the
                                    // trailing empty part and keeps the default appeal; parts
                                    // beyond the third are ignored, except that the wizard's
                                    // five parts (dispute|primary|appeal|execution|cassation)
                                    // give their primary, appeal and cassation parts.
                                    String[] parts = roleString.split("\\|");
                                    if (parts.length == 5) parts = new String[] {parts[1], parts[2], parts[4]};
                                    if (parts.length > 0) primary = parts[0];
                                    if (parts.length > 1) appeal = parts[1];
                                    if (parts.length > 2) cassation = parts[2];
                                } else {
                                    // Single role format - treat as primary role
                                    primary = roleString;
                                }
                                
                                pstmt.setString(3, primary);
                                pstmt.setString(4, appeal);
                                pstmt.setString(5, cassation);
                                pstmt.addBatch();
                            }
                        }
                        // Runs every queued insert in one batch; if all entries were skipped the
                        // batch is empty and inserts nothing.
                        pstmt.executeBatch();
                    }
                }
                
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                // Auto-commit is turned back on in finally, before the try-with-resources closes
                // the connection, whether the commit or the rollback ran.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Reads a lawsuit's client roles as client id to "primary|appeal|cassation", the format
     * saveClientRoles accepts. A lawsuit with no rows gives an empty map, never null.
     */
    @Override
    public Map<Integer, String> loadClientRoles(int lawsuitId) throws SQLException {
        Map<Integer, String> roles = new HashMap<>();
        final String sql = "SELECT client_id, primary_role, appeal_role, cassation_role FROM lawsuit_client_roles WHERE lawsuit_id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int clientId = rs.getInt("client_id");
                    String primary = rs.getString("primary_role");
                    String appeal = rs.getString("appeal_role");
                    String cassation = rs.getString("cassation_role");
                    
                    // Combine into pipe-delimited string
                    String combinedRole = String.join("|", 
                        primary != null ? primary : "غير محدد",
                        appeal != null ? appeal : "غير محدد",
                        cassation != null ? cassation : "غير محدد");
                    // client_id is the map key, so if the table held two rows for one client the
                    // later row would overwrite the earlier.
                    roles.put(clientId, combinedRole);
                }
            }
        }
        return roles;
    }

    /**
     * Returns each client linked to the lawsuit through lawsuit_client_roles, paired with its
     * primary (main) role from that table. The column is read as primary_role because clients has
     * a role column of its own. Keys are Client objects, so map lookups and duplicate keys follow
     * Client's equals and hashCode.
     */
    @Override
    public Map<Client, String> getClientsWithRolesByLawsuitId(int lawsuitId) throws SQLException {
        Map<Client, String> result = new HashMap<>();
        
        final String sql = "SELECT c.*, lcr.primary_role FROM clients c " +
                "INNER JOIN lawsuit_client_roles lcr ON c.id = lcr.client_id " +
                "WHERE lcr.lawsuit_id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // Client fields are mapped from the c.* columns of the same row that also
                    // carries the role.
                    Client client = ResultSetMapper.mapClient(rs);
                    String role = rs.getString("primary_role");
                    result.put(client, role);
                }
            }
        }
        return result;
    }

    /**
     * Returns each litigant linked to the lawsuit through lawsuit_litigant_roles, paired with its
     * primary (main) role, read as primary_role since litigants has a role column too; as with
     * the client version, keys follow Litigant's equals and hashCode.
     */
    @Override
    public Map<Litigant, String> getLitigantsWithRolesByLawsuitId(int lawsuitId) throws SQLException {
        Map<Litigant, String> result = new HashMap<>();
        final String sql = "SELECT l.*, llr.primary_role FROM litigants l " +
                "INNER JOIN lawsuit_litigant_roles llr ON l.id = llr.litigant_id " +
                "WHERE llr.lawsuit_id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Litigant litigant = ResultSetMapper.mapLitigant(rs);
                    String role = rs.getString("primary_role");
                    result.put(litigant, role);
                }
            }
        }
        return result;
    }

    /**
     * Builds a Lawsuit from one row of the shared client-joined SELECT and attaches client and
     * litigant roles. It runs two more queries per row on separate connections, which list readers
     * pay once for each lawsuit. Role load failures are logged and leave those fields as the
     * mapper set them, so a row never fails for that reason.
     */
    private Lawsuit mapLawsuit(ResultSet rs) throws SQLException {
        Client client = new Client();
        // These columns are required: a result set without the client_ aliases makes getInt or
        // getString throw and aborts the caller's whole list.
        client.setId(rs.getInt("client_id"));
        client.setName(rs.getString("client_name"));
        client.setPhone(rs.getString("client_phone"));
        client.setAddress(rs.getString("client_address"));
        client.setAttachmentsFolder(rs.getString("client_attachments_folder"));
        client.setTotalFees(rs.getDouble("client_total_fees"));
        client.setPaidFees(rs.getDouble("client_paid_fees"));
        client.setRemainingFees(rs.getDouble("client_remaining_fees"));
        // The two source columns are read defensively, so a SELECT that omits them still maps,
        // with those fields left unset.
        try {
            client.setClientSource(rs.getString("client_client_source"));
        } catch (SQLException e) {
            LOGGER.debug("Optional column 'client_client_source' not found in ResultSet: {}", e.getMessage());
        }
        try {
            client.setExternalSource(rs.getString("client_external_source"));
        } catch (SQLException e) {
            LOGGER.debug("Optional column 'client_external_source' not found in ResultSet: {}", e.getMessage());
        }

        // Use full Lawsuit mapper
        Lawsuit lawsuit = ResultSetMapper.mapLawsuitFull(rs);
        // The joined client replaces whatever client mapLawsuitFull set, so lawsuit.getClient()
        // carries the name, phone and fee values from this row.
        lawsuit.setClient(client);

        // Load and attach client roles
        try {
            // Uses the id the full mapper read from the row; loadClientRoles opens its own
            // connection while the caller's result set is still open.
            Map<Integer, String> clientRoles = loadClientRoles(lawsuit.getId());
            lawsuit.setClientRoles(clientRoles);
        } catch (SQLException e) {
            LOGGER.warn("Failed to load client roles for lawsuit {}: {}", lawsuit.getId(), e.getMessage());
        }

        // Load and attach litigant roles
        try {
            JdbcLitigantDao litigantDao = new JdbcLitigantDao();
            // Litigant roles come from JdbcLitigantDao keyed by litigant id, matching the
            // Integer-to-String shape used for client roles.
            Map<Integer, String> litigantRoles = litigantDao.loadLitigantRoles(lawsuit.getId());
            lawsuit.setLitigantRoles(litigantRoles);
        } catch (SQLException e) {
            LOGGER.warn("Failed to load litigant roles for lawsuit {}: {}", lawsuit.getId(), e.getMessage());
        }

        return lawsuit;
    }
}
