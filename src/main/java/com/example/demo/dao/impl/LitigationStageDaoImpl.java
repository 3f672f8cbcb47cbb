/*
 * Data access for litigation stages: it inserts, updates, hard-deletes, soft-deletes and reads
 * rows of litigation_stages, and it reads the child tables that point at a stage through stage_id.
 * Every method opens its own connection from DatabaseManager.getConnection and closes it with
 * try-with-resources, so no connection or transaction is shared between calls and each statement
 * succeeds or fails alone. Rows become model objects only through ResultSetMapper. When many
 * stages are needed at once, the ...ByStageIds methods share one generic IN-query helper instead
 * of running one query per stage.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LitigationStageDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Mandate;
import com.example.demo.model.Mandate.MandateType;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.Payment;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LitigationStageDaoImpl implements LitigationStageDao {
    private static final Logger LOG = LoggerFactory.getLogger(LitigationStageDaoImpl.class);

    /**
     * Inserts one stage row and returns its generated key. On success it also writes that key and
     * the insert timestamp back into the passed object, so the caller can keep using it as the
     * saved record. If no row is inserted or the driver returns no key, an SQLException is thrown,
     * so the method never returns without an id.
     */
    @Override
    public int addLitigationStage(LegalCase x) throws SQLException {
        String sql = "INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, " +
            "court_name, status, case_registration_date, circuit_number, circuit_name, judge_name, " +
            "case_file_number, office_number, classification, authority, authority_name, " +
            "lawyer_name, lawyer_id, automatic_case_number, previous_circuit, power_of_attorney_id, " +
            "notes, is_deleted, client_role, opponent_role, created_date, updated_date) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // One epoch-millisecond value is used for created_date, updated_date and both
            // timestamps on the object, so a fresh stage carries the same value in all four
            // places.
            long now = System.currentTimeMillis();
            ps.setInt(1, x.getLawsuitId());
            // A null instance level is stored as DISPUTE, which is also the first rank in the
            // ordering used by getLitigationStagesByLawsuitId.
            ps.setString(2, x.getInstanceLevel() != null ? x.getInstanceLevel().name() : "DISPUTE");
            ps.setString(3, x.getCaseNumber());
            // A null Integer goes through setNull with Types.INTEGER, because unboxing it into
            // setInt would throw a NullPointerException.
            if (x.getCaseYear() != null) ps.setInt(4, x.getCaseYear()); else ps.setNull(4, Types.INTEGER);
            ps.setString(5, x.getCourtName());
            ps.setString(6, x.getStatus());
            // The registration date is stored as the text of its toString form, or as SQL NULL
            // when it is absent.
            ps.setString(7, x.getCaseRegistrationDate() != null ? x.getCaseRegistrationDate().toString() : null);
            ps.setString(8, x.getCircuitNumber());
            ps.setString(9, x.getCircuitName());
            ps.setString(10, x.getJudgeName());
            ps.setString(11, x.getCaseFileNumber());
            ps.setString(12, x.getOfficeNumber());
            ps.setString(13, x.getClassification());
            ps.setString(14, x.getAuthority());
            ps.setString(15, x.getAuthorityName());
            ps.setString(16, x.getLawyerName());
            if (x.getLawyerId() != null) ps.setInt(17, x.getLawyerId()); else ps.setNull(17, Types.INTEGER);
            ps.setString(18, x.getAutomaticCaseNumber());
            ps.setString(19, x.getPreviousCircuit());
            if (x.getPowerOfAttorneyId() != null) ps.setInt(20, x.getPowerOfAttorneyId()); else ps.setNull(20, Types.INTEGER);
            ps.setString(21, x.getNotes());
            ps.setInt(22, x.isDeleted() ? 1 : 0);
            ps.setString(23, x.getClientRole() != null ? x.getClientRole() : "غير محدد");
            ps.setString(24, x.getOpponentRole() != null ? x.getOpponentRole() : "غير محدد");
            ps.setLong(25, now);
            ps.setLong(26, now);
            // executeUpdate returns the affected row count, and the generated key is read only
            // when that count is positive.
            if (ps.executeUpdate() > 0) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        x.setId(id);
                        x.setCreatedTimestamp(now);
                        x.setUpdatedTimestamp(now);
                        LOG.info("LitigationStage added successfully with ID: {}", id);
                        return id;
                    }
                }
            }
            // Reached both when no row was inserted and when the key result set was empty; the try
            // block still closes the statement and the connection.
            throw new SQLException("Failed to add litigation stage, no ID obtained.");
        }
    }

    /**
     * Overwrites every editable column of the row whose id is x.getId(), including the execution
     * columns that the insert does not write. lawsuit_id and created_date are not in the SET list,
     * so a stage stays with its lawsuit and keeps its creation time. The affected row count is
     * ignored, so an id with no row updates nothing and raises no error, and the object's own
     * updated timestamp is left unchanged.
     */
    @Override
    public void updateLitigationStage(LegalCase x) throws SQLException {
        String sql = "UPDATE litigation_stages SET stage_type=?, case_number=?, case_year=?, " +
                "court_name=?, status=?, case_registration_date=?, circuit_number=?, circuit_name=?, " +
                "judge_name=?, case_file_number=?, office_number=?, classification=?, " +
                "authority=?, authority_name=?, lawyer_name=?, lawyer_id=?, automatic_case_number=?, " +
                "previous_circuit=?, power_of_attorney_id=?, notes=?, is_deleted=?, " +
                "client_role=?, opponent_role=?, updated_date=?, " +
                "exec_claimed_amount=?, exec_status=?, exec_closed_date=?, exec_close_reason=? " +
                "WHERE id=?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // This uses the same default as the insert, so an update never stores a null stage
            // type.
            ps.setString(1, x.getInstanceLevel() != null ? x.getInstanceLevel().name() : "DISPUTE");
            ps.setString(2, x.getCaseNumber());
            if (x.getCaseYear() != null) ps.setInt(3, x.getCaseYear()); else ps.setNull(3, Types.INTEGER);
            ps.setString(4, x.getCourtName());
            ps.setString(5, x.getStatus());
            ps.setString(6, x.getCaseRegistrationDate() != null ? x.getCaseRegistrationDate().toString() : null);
            ps.setString(7, x.getCircuitNumber());
            ps.setString(8, x.getCircuitName());
            ps.setString(9, x.getJudgeName());
            ps.setString(10, x.getCaseFileNumber());
            ps.setString(11, x.getOfficeNumber());
            ps.setString(12, x.getClassification());
            ps.setString(13, x.getAuthority());
            ps.setString(14, x.getAuthorityName());
            ps.setString(15, x.getLawyerName());
            if (x.getLawyerId() != null) ps.setInt(16, x.getLawyerId()); else ps.setNull(16, Types.INTEGER);
            ps.setString(17, x.getAutomaticCaseNumber());
            ps.setString(18, x.getPreviousCircuit());
            if (x.getPowerOfAttorneyId() != null) ps.setInt(19, x.getPowerOfAttorneyId()); else ps.setNull(19, Types.INTEGER);
            ps.setString(20, x.getNotes());
            ps.setInt(21, x.isDeleted() ? 1 : 0);
            ps.setString(22, x.getClientRole() != null ? x.getClientRole() : "غير محدد");
            ps.setString(23, x.getOpponentRole() != null ? x.getOpponentRole() : "غير محدد");
            ps.setLong(24, System.currentTimeMillis());
            // حقول الدائرة التنفيذية
            ps.setDouble(25, x.getExecClaimedAmount());
            // A null state is stored as OPEN. An execution closed date is stored as text like the
            // registration date, or as NULL.
            ps.setString(26, x.getState() != null ? x.getState().name() : "OPEN");
            ps.setString(27, x.getExecClosedDate() != null ? x.getExecClosedDate().toString() : null);
            ps.setString(28, x.getExecCloseReason());
            // The id is bound last because the WHERE placeholder follows the 28 SET placeholders.
            ps.setInt(29, x.getId());
            ps.executeUpdate();
            LOG.info("LitigationStage updated successfully with ID: {}", x.getId());
        }
    }

    /**
     * Removes the stage row permanently, unlike softDeleteLitigationStage. It runs no statement
     * against the child tables that reference the stage, and it does not report an id that matches
     * no row.
     */
    @Override
    public void deleteLitigationStage(int id) throws SQLException {
        String sql = "DELETE FROM litigation_stages WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
            LOG.info("LitigationStage deleted with ID: {}", id);
        }
    }

    /**
     * Sets is_deleted to 1 and refreshes updated_date, leaving the row and its children in place.
     * The list and active-stage queries filter on is_deleted = 0, so the stage drops out of them,
     * while getLitigationStageById still returns it.
     */
    @Override
    public void softDeleteLitigationStage(int id) throws SQLException {
        String sql = "UPDATE litigation_stages SET is_deleted = 1, updated_date = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, id);
            ps.executeUpdate();
            LOG.info("LitigationStage soft-deleted with ID: {}", id);
        }
    }

    /**
     * Returns the row with that id whatever its is_deleted value, or null when no row matches.
     */
    @Override
    public LegalCase getLitigationStageById(int id) throws SQLException {
        String sql = "SELECT * FROM litigation_stages WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return ResultSetMapper.mapLawsuitCase(rs);
            }
        }
        return null;
    }

    /**
     * Returns the lawsuit's non-deleted stages in this rank order: DISPUTE 1, PRIMARY 2, APPEAL 3,
     * CASSATION 4, EXECUTION 5, any other value 6. Within one rank the oldest comes first by
     * created_date. For example, an APPEAL stage created before a PRIMARY stage is still listed
     * after it. An unknown lawsuit gives an empty list, not null.
     */
    @Override
    public List<LegalCase> getLitigationStagesByLawsuitId(int lawsuitId) throws SQLException {
        List<LegalCase> list = new ArrayList<>();
        String sql = "SELECT * FROM litigation_stages WHERE lawsuit_id = ? AND is_deleted = 0 " +
                     "ORDER BY CASE stage_type WHEN 'DISPUTE' THEN 1 WHEN 'PRIMARY' THEN 2 WHEN 'APPEAL' THEN 3 WHEN 'CASSATION' THEN 4 WHEN 'EXECUTION' THEN 5 ELSE 6 END, created_date ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapLawsuitCase(rs));
            }
        }
        return list;
    }

    /**
     * Chooses the current stage in two queries, each on its own connection. The first looks for
     * the newest non-deleted stage whose status equals the literal in the query. If none has that
     * status, the second takes the newest non-deleted stage of any status. Newest means the
     * largest created_date. Returns null only when the lawsuit has no non-deleted stage at all.
     */
    @Override
    public LegalCase getActiveLitigationStage(int lawsuitId) throws SQLException {
        String sql = "SELECT * FROM litigation_stages WHERE lawsuit_id = ? AND is_deleted = 0 AND status = 'جارية' ORDER BY created_date DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return ResultSetMapper.mapLawsuitCase(rs);
            }
        }
        // Fallback to latest stage if none is "جارية"
        sql = "SELECT * FROM litigation_stages WHERE lawsuit_id = ? AND is_deleted = 0 ORDER BY created_date DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return ResultSetMapper.mapLawsuitCase(rs);
            }
        }
        return null;
    }

    /**
     * جلب الصفوف المرتبطة بقائمة من المراحل في استعلام واحد، مجمعة حسب stage_id
     */
    private <T> Map<Integer, List<T>> loadChildrenByStageIds(List<Integer> stageIds, String tableName, String orderColumn, Function<ResultSet, T> mapper) throws SQLException {
        // A stage with no child rows gets no key in the map, so callers must treat a missing key
        // as an empty list, for example by using getOrDefault.
        Map<Integer, List<T>> childrenMap = new HashMap<>();
        // Null or empty input returns the empty map without opening a connection, which also
        // avoids building an IN clause with no values.
        if (stageIds == null || stageIds.isEmpty()) {
            return childrenMap;
        }

        // Builds one placeholder per id; for stageIds [4, 7] this gives "?,?" and the clause
        // stage_id IN (?,?).
        String placeholders = String.join(",", Collections.nCopies(stageIds.size(), "?"));
        // tableName and orderColumn are concatenated into the SQL text because placeholders cannot
        // stand for identifiers, and every caller below passes a fixed literal. The descending
        // sort here is what puts each stage's list newest first.
        String sql = "SELECT * FROM " + tableName + " WHERE stage_id IN (" + placeholders + ") ORDER BY " + orderColumn + " DESC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameters start at 1, so the id at list index i is bound to position i + 1.
            for (int i = 0; i < stageIds.size(); i++) {
                ps.setInt(i + 1, stageIds.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int stageId = rs.getInt("stage_id");
                    T item = mapper.apply(rs);
                    // Rows are appended in result-set order, so the query's descending sort is
                    // kept inside each stage's list.
                    childrenMap.computeIfAbsent(stageId, k -> new ArrayList<>()).add(item);
                }
            }
        }
        return childrenMap;
    }

    @Override
    public Map<Integer, List<JudicialSession>> getSessionsByStageIds(List<Integer> stageIds) throws SQLException {
        // A Function lambda cannot throw the checked SQLException, so a mapping failure is wrapped
        // in RuntimeException. It then leaves this method unchecked rather than as the declared
        // SQLException, and a caller that catches only SQLException will not see it. The other
        // batch methods below wrap failures the same way.
        return loadChildrenByStageIds(stageIds, "judicial_sessions", "session_date", rs -> {
            try {
                return ResultSetMapper.mapSession(rs);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Map<Integer, List<Judgment>> getJudgmentsByStageIds(List<Integer> stageIds) throws SQLException {
        // Judgments, experts, tasks and investigations are ordered by created_date, while sessions
        // are ordered by session_date.
        return loadChildrenByStageIds(stageIds, "judgments", "created_date", rs -> {
            try {
                return ResultSetMapper.mapJudgment(rs);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Map<Integer, List<Expert>> getExpertsByStageIds(List<Integer> stageIds) throws SQLException {
        return loadChildrenByStageIds(stageIds, "experts", "created_date", rs -> {
            try {
                return ResultSetMapper.mapExpert(rs);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Map<Integer, List<AdministrativeTask>> getAdministrativeTasksByStageIds(List<Integer> stageIds) throws SQLException {
        return loadChildrenByStageIds(stageIds, "administrative_tasks", "created_date", rs -> {
            try {
                return ResultSetMapper.mapTask(rs);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Map<Integer, List<ProsecutionInvestigation>> getProsecutionInvestigationsByStageIds(List<Integer> stageIds) throws SQLException {
        return loadChildrenByStageIds(stageIds, "prosecution_investigations", "created_date", rs -> {
            try {
                return ResultSetMapper.mapInvestigation(rs);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Single-stage counterpart of getSessionsByStageIds, with the same table and order. Here a
     * mapper SQLException propagates directly, and a stage with no sessions gives an empty list.
     */
    @Override
    public List<JudicialSession> getSessionsByStageId(int stageId) throws SQLException {
        List<JudicialSession> list = new ArrayList<>();
        String sql = "SELECT * FROM judicial_sessions WHERE stage_id = ? ORDER BY session_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapSession(rs));
            }
        }
        return list;
    }

    /**
     * Like the other per-stage readers, this returns rows newest first by created_date, and an
     * empty list rather than null when nothing matches.
     */
    @Override
    public List<AdministrativeTask> getAdministrativeTasksByStageId(int stageId) throws SQLException {
        List<AdministrativeTask> list = new ArrayList<>();
        String sql = "SELECT * FROM administrative_tasks WHERE stage_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapTask(rs));
            }
        }
        return list;
    }

    @Override
    public List<Judgment> getJudgmentsByStageId(int stageId) throws SQLException {
        List<Judgment> list = new ArrayList<>();
        String sql = "SELECT * FROM judgments WHERE stage_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapJudgment(rs));
            }
        }
        return list;
    }

    @Override
    public List<Expert> getExpertsByStageId(int stageId) throws SQLException {
        List<Expert> list = new ArrayList<>();
        String sql = "SELECT * FROM experts WHERE stage_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapExpert(rs));
            }
        }
        return list;
    }

    /**
     * Police reports have only this per-stage reader; this class has no batch variant for them.
     */
    @Override
    public List<PoliceReport> getPoliceReportsByStageId(int stageId) throws SQLException {
        List<PoliceReport> list = new ArrayList<>();
        String sql = "SELECT * FROM police_reports WHERE stage_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapPoliceReport(rs));
            }
        }
        return list;
    }

    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsByStageId(int stageId) throws SQLException {
        List<ProsecutionInvestigation> list = new ArrayList<>();
        String sql = "SELECT * FROM prosecution_investigations WHERE stage_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapInvestigation(rs));
            }
        }
        return list;
    }

    /**
     * Execution procedures are sorted by request_date and mapped into ExecutionProcedure objects through
     * ResultSetMapper.mapProcedureRequest.
     */
    @Override
    public List<ExecutionProcedure> getExecutionProceduresByStageId(int stageId) throws SQLException {
        List<ExecutionProcedure> list = new ArrayList<>();
        String sql = "SELECT * FROM execution_procedures WHERE stage_id = ? ORDER BY request_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapProcedureRequest(rs));
            }
        }
        return list;
    }

    /**
     * Returns at most one row. With LIMIT 1 and no ORDER BY, the query does not fix which row
     * comes back when several share the stage id. Null means the stage has no such row.
     */
    @Override
    public OpposingCounsel getOpposingCounselByStageId(int stageId) throws SQLException {
        String sql = "SELECT * FROM opposing_counsel WHERE stage_id = ? LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return ResultSetMapper.mapLawyer(rs);
            }
        }
        return null;
    }

    @Override
    public List<FeeItem> getLawsuitFeeItemsByStageId(int stageId) throws SQLException {
        List<FeeItem> list = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_fee_items WHERE stage_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapLawsuitFeeItem(rs));
            }
        }
        return list;
    }

    /**
     * Payments are ordered by payment_date, newest first.
     */
    @Override
    public List<Payment> getLawsuitPaymentsByStageId(int stageId) throws SQLException {
        List<Payment> list = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_payments WHERE stage_id = ? ORDER BY payment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapLawsuitPayment(rs));
            }
        }
        return list;
    }

    /**
     * Expense rows are read as Mandate objects, with MandateType.LAWSUIT passed to the mapper, and
     * are ordered by expense_date, newest first.
     */
    @Override
    public List<Mandate> getExpensesByStageId(int stageId) throws SQLException {
        List<Mandate> list = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_expenses WHERE stage_id = ? ORDER BY expense_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(ResultSetMapper.mapExpense(rs, MandateType.LAWSUIT));
            }
        }
        return list;
    }
}
