/*
 * Reads the data behind a lawsuit list screen. Lawsuits come with their client columns joined in,
 * alongside the non-deleted litigation stages, power-of-attorney rows fetched by id, and per-stage
 * and per-lawsuit counts of related records. The lawsuit and stage loaders open their own
 * connection and let SQLException propagate. The power-of-attorney and count loaders log failures
 * and return an empty map instead. Each count loader runs several grouped queries on one
 * connection through runCountQuery, merging every row into a shared map of CountAccumulator keyed
 * by id, which buildCounts then turns into immutable CaseCounts values.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LawsuitListDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.CaseCounts;
import com.example.demo.model.Client;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitListDaoImpl implements LawsuitListDao {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitListDaoImpl.class);

    /**
     * Client columns are aliased with a client_ prefix so they cannot clash with lawsuit columns
     * of the same name in l.*. The LEFT JOIN keeps lawsuits that have no matching client; for
     * those rows the client columns come back NULL.
     */
    private static final String lawsuitSelectSql =
            "SELECT l.*, " +
                    "c.name as client_name, " +
                    "c.phone as client_phone, " +
                    "c.address as client_address, " +
                    "c.attachments_folder as client_attachments_folder, " +
                    "c.total_fees as client_total_fees, " +
                    "c.paid_fees as client_paid_fees, " +
                    "c.remaining_fees as client_remaining_fees, " +
                    "c.client_source as client_client_source, " +
                    "c.external_source as client_external_source " +
            "FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id";

    /**
     * Stages sort by a fixed lifecycle rank, DISPUTE first and EXECUTION fifth, with any other
     * stage_type ranked 6. Stages of equal rank are ordered oldest first by created_date.
     */
    private static final String stageOrderClause =
            "CASE stage_type " +
                    "WHEN 'DISPUTE' THEN 1 " +
                    "WHEN 'PRIMARY' THEN 2 " +
                    "WHEN 'APPEAL' THEN 3 " +
                    "WHEN 'CASSATION' THEN 4 " +
                    "WHEN 'EXECUTION' THEN 5 " +
                    "ELSE 6 END, created_date ASC";

    @Override
    public List<LawsuitRecord> loadLawsuits(Integer userIdForFilter) throws SQLException {
        // A null user id returns every lawsuit. Otherwise the query keeps lawsuits with no
        // responsible lawyer plus those assigned to that user, so unassigned lawsuits are visible
        // to everyone. Both forms sort newest id first.
        String sql = (userIdForFilter == null)
                ? lawsuitSelectSql + " ORDER BY l.id DESC"
                : lawsuitSelectSql + " WHERE (l.responsible_lawyer_id IS NULL OR l.responsible_lawyer_id = ?) ORDER BY l.id DESC";

        List<LawsuitRecord> result = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // The only placeholder exists just in the filtered SQL, so it is bound only in that
            // branch.
            if (userIdForFilter != null) {
                pstmt.setInt(1, userIdForFilter);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = mapLawsuit(rs);

                    // An id of zero or a negative id is treated the same as NULL and yields a null
                    // poaId. If the column is absent from the row, the SQLException is swallowed
                    // and the value stays null rather than failing the whole load.
                    Integer poaId = null;
                    try {
                        int rawId = rs.getInt("power_of_attorney_id");
                        if (!rs.wasNull() && rawId > 0) poaId = rawId;
                    } catch (SQLException ignored) {
                        logger.debug("Optional column 'power_of_attorney_id' not found in ResultSet");
                    }

                    String poaNum = null;
                    try {
                        poaNum = rs.getString("power_of_attorney_number");
                    } catch (SQLException ignored) {
                        logger.debug("Optional column 'power_of_attorney_number' not found in ResultSet");
                    }

                    // Each record pairs the mapped lawsuit with its raw power-of-attorney id and
                    // number. The caller can collect the ids for loadPowerOfAttorneysByIds.
                    result.add(new LawsuitRecord(lawsuit, poaId, poaNum));
                }
            }
        }
        return result;
    }

    @Override
    public List<LegalCase> loadNonDeletedStages() throws SQLException {
        // Deleted stages are filtered by is_deleted = 0, so a row with any other flag value is
        // excluded.
        String sql = "SELECT * FROM litigation_stages WHERE is_deleted = 0 ORDER BY " + stageOrderClause;
        List<LegalCase> stages = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) stages.add(ResultSetMapper.mapLawsuitCase(rs));
        }
        return stages;
    }

    @Override
    public Map<Integer, PowerOfAttorney> loadPowerOfAttorneysByIds(Set<Integer> ids) {
        // A null or empty set returns an empty map without touching the database; an empty IN ()
        // list would not be valid SQL anyway.
        if (ids == null || ids.isEmpty()) return new HashMap<>();
        List<Integer> sortedIds = new ArrayList<>(ids);
        Collections.sort(sortedIds);

        // One placeholder is created per id and bound in ascending order. For example, the set {7,
        // 3} becomes "id IN (?,?)" bound to 3 then 7. Ids with no matching row are simply absent
        // from the returned map.
        String placeholders = String.join(",", Collections.nCopies(sortedIds.size(), "?"));
        String sql = "SELECT * FROM power_of_attorney WHERE id IN (" + placeholders + ")";

        Map<Integer, PowerOfAttorney> result = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                for (int i = 0; i < sortedIds.size(); i++) {
                    pstmt.setInt(i + 1, sortedIds.get(i));
                }
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        PowerOfAttorney poa = ResultSetMapper.mapPowerOfAttorney(rs);
                        result.put(poa.getId(), poa);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("LawsuitList snapshot: failed to load power_of_attorney rows, continuing with none: {}",
                    e.getMessage());
            return new HashMap<>();
        }
        return result;
    }

    @Override
    public Map<Integer, CaseCounts> loadStageCounts(long startOfTodayMillis) {
        // Each query below fills different fields of the same accumulator for a stage id. A stage
        // missing from one table keeps that count at zero, and a stage found in no table gets no
        // entry at all.
        Map<Integer, CountAccumulator> counts = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection()) {
            // Counts all sessions per stage, while nxt is the earliest session date at or after
            // the start of today. For sessions at start-1000, start+2000 and start+5000, the count
            // is 3 and nxt is start+2000. nxt is NULL when every session is in the past.
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c, " +
                    "MIN(CASE WHEN session_date >= ? THEN session_date END) AS nxt " +
                    "FROM judicial_sessions WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, true, "judicial_sessions", counts,
                    (a, rs) -> { a.sessionCount = rs.getInt("c"); a.nextSessionDate = getNullableLong(rs, "nxt"); });
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c FROM judgments WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, false, "judgments", counts,
                    (a, rs) -> a.judgmentCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c FROM administrative_tasks WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, false, "administrative_tasks", counts,
                    (a, rs) -> a.taskCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c FROM experts WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, false, "experts", counts,
                    (a, rs) -> a.expertCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c FROM police_reports WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, false, "police_reports", counts,
                    (a, rs) -> a.policeReportCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c FROM execution_procedures WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, false, "execution_procedures", counts,
                    (a, rs) -> a.executionCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT stage_id, COUNT(*) AS c FROM prosecution_investigations WHERE stage_id IS NOT NULL GROUP BY stage_id",
                    startOfTodayMillis, false, "prosecution_investigations", counts,
                    (a, rs) -> a.investigationCount = rs.getInt("c"));
        } catch (SQLException e) {
            // A SQLException reaching this handler comes from opening or closing the connection,
            // since runCountQuery handles failures of each individual query itself.
            logger.warn("LawsuitList snapshot: stage-count connection failed, continuing with no stage counts: {}",
                    e.getMessage());
            return new HashMap<>();
        }
        return buildCounts(counts);
    }

    @Override
    public Map<Integer, CaseCounts> loadLawsuitCounts(long startOfTodayMillis) {
        Map<Integer, CountAccumulator> counts = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection()) {
            // Per lawsuit, the session count includes every session. The next-session date skips
            // sessions belonging to a deleted stage but keeps sessions with no stage.
            runCountQuery(conn,
                    "SELECT lawsuit_id, COUNT(*) AS c, " +
                    "MIN(CASE WHEN session_date >= ? " +
                    "AND (stage_id IS NULL OR stage_id NOT IN " +
                    "(SELECT id FROM litigation_stages WHERE is_deleted = 1)) THEN session_date END) AS nxt " +
                    "FROM judicial_sessions GROUP BY lawsuit_id",
                    startOfTodayMillis, true, "judicial_sessions", counts,
                    (a, rs) -> { a.sessionCount = rs.getInt("c"); a.nextSessionDate = getNullableLong(rs, "nxt"); });
            runCountQuery(conn,
                    "SELECT lawsuit_id, COUNT(*) AS c FROM judgments GROUP BY lawsuit_id",
                    startOfTodayMillis, false, "judgments", counts,
                    (a, rs) -> a.judgmentCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT lawsuit_id, COUNT(*) AS c FROM administrative_tasks GROUP BY lawsuit_id",
                    startOfTodayMillis, false, "administrative_tasks", counts,
                    (a, rs) -> a.taskCount = rs.getInt("c"));
            // This query and the police report and investigation queries group by case_id, not
            // lawsuit_id. Their results are merged into the same map, keyed by that column's
            // value.
            runCountQuery(conn,
                    "SELECT case_id, COUNT(*) AS c FROM experts GROUP BY case_id",
                    startOfTodayMillis, false, "experts", counts,
                    (a, rs) -> a.expertCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT case_id, COUNT(*) AS c FROM police_reports GROUP BY case_id",
                    startOfTodayMillis, false, "police_reports", counts,
                    (a, rs) -> a.policeReportCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT lawsuit_id, COUNT(*) AS c FROM execution_procedures GROUP BY lawsuit_id",
                    startOfTodayMillis, false, "execution_procedures", counts,
                    (a, rs) -> a.executionCount = rs.getInt("c"));
            runCountQuery(conn,
                    "SELECT case_id, COUNT(*) AS c FROM prosecution_investigations GROUP BY case_id",
                    startOfTodayMillis, false, "prosecution_investigations", counts,
                    (a, rs) -> a.investigationCount = rs.getInt("c"));
        } catch (SQLException e) {
            logger.warn("LawsuitList snapshot: lawsuit-count connection failed, continuing with no lawsuit counts: {}",
                    e.getMessage());
            return new HashMap<>();
        }
        return buildCounts(counts);
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is what separates "no upcoming session" from a
     * real value of 0.
     */
    private static Long getNullableLong(ResultSet rs, String columnLabel) throws SQLException {
        long value = rs.getLong(columnLabel);
        return rs.wasNull() ? null : Long.valueOf(value);
    }

    /**
     * Copies the relevant columns of the current row into an accumulator. Each query supplies a
     * lambda that sets only its own fields.
     */
    @FunctionalInterface
    private interface CountRowMerger {
        void merge(CountAccumulator acc, ResultSet rs) throws SQLException;
    }

    /**
     * Mutable holder filled across several queries before being converted to CaseCounts. Counts
     * default to 0 and nextSessionDate to null.
     */
    private static final class CountAccumulator {
        int sessionCount;
        int judgmentCount;
        int taskCount;
        int expertCount;
        int executionCount;
        int policeReportCount;
        int investigationCount;
        Long nextSessionDate;
    }

    // Runs one grouped count query, keyed by its first column; a failing table is logged and skipped.
    private void runCountQuery(Connection conn, String query, long queryParameters,
                               boolean needsParameter, String tableName,
                               Map<Integer, CountAccumulator> acc,
                               CountRowMerger merger) {
        // Only the session queries pass needsParameter as true, and their single placeholder
        // receives the start-of-today millis.
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            if (needsParameter) {
                pstmt.setLong(1, queryParameters);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // The key is always read from column 1 whatever its name. Rows with a NULL
                    // key, such as a lawsuit-level group with no lawsuit_id, are skipped.
                    int id = rs.getInt(1);
                    if (rs.wasNull()) continue;
                    CountAccumulator a = acc.computeIfAbsent(id, k -> new CountAccumulator());
                    merger.merge(a, rs);
                }
            }
        } catch (SQLException e) {
            logger.warn("LawsuitList snapshot: skipping counts for table {}: {}",
                    tableName, e.getMessage());
        }
    }

    /**
     * Copies every accumulator into a CaseCounts in the constructor's argument order; the returned
     * map has exactly the ids seen by the queries.
     */
    private static Map<Integer, CaseCounts> buildCounts(Map<Integer, CountAccumulator> acc) {
        Map<Integer, CaseCounts> out = new HashMap<>(acc.size());
        for (Map.Entry<Integer, CountAccumulator> e : acc.entrySet()) {
            CountAccumulator a = e.getValue();
            out.put(e.getKey(),
                    new CaseCounts(a.sessionCount, a.judgmentCount, a.taskCount,
                            a.expertCount, a.executionCount, a.policeReportCount,
                            a.investigationCount, a.nextSessionDate));
        }
        return out;
    }

    private Lawsuit mapLawsuit(ResultSet rs) throws SQLException {
        // The lawsuit fields come from ResultSetMapper. The client is then built by hand from the
        // prefixed join columns, because ResultSetMapper.mapLawsuit is called with false.
        Lawsuit lawsuit = ResultSetMapper.mapLawsuit(rs, false);
        Client client = new Client();
        // For a lawsuit with no joined client, getInt and getDouble return 0 and the strings are
        // null, so a Client object is still always attached.
        client.setId(rs.getInt("client_id"));
        client.setName(rs.getString("client_name"));
        client.setPhone(rs.getString("client_phone"));
        client.setAddress(rs.getString("client_address"));
        client.setAttachmentsFolder(rs.getString("client_attachments_folder"));
        client.setTotalFees(rs.getDouble("client_total_fees"));
        client.setPaidFees(rs.getDouble("client_paid_fees"));
        client.setRemainingFees(rs.getDouble("client_remaining_fees"));
        // These two columns are treated as optional. A missing column leaves the field unset
        // instead of aborting the lawsuit load.
        try { client.setClientSource(rs.getString("client_client_source")); }
        catch (SQLException e) { logger.debug("Optional column 'client_client_source' not found in ResultSet: {}", e.getMessage()); }
        try { client.setExternalSource(rs.getString("client_external_source")); }
        catch (SQLException e) { logger.debug("Optional column 'client_external_source' not found in ResultSet: {}", e.getMessage()); }
        lawsuit.setClient(client);
        return lawsuit;
    }
}
