/*
 * Loads the rows behind an execution list snapshot, with each method opening its own connection
 * from DatabaseManager.getConnection and closing it before returning. The list loaders for
 * procedures, stages, lawsuits and picker rows let SQLException reach the caller. The id-keyed
 * loaders for clients, payments, attachments, litigants and stage types instead log a warning and
 * return an empty map, so one failed lookup leaves that data out rather than stopping the whole
 * load. Rows are turned into model objects by ResultSetMapper, except for the lawsuit-plus-client
 * join, which goes through the private mapLawsuit.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.ExecutionDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ExecutionDao}.
 */
public class ExecutionSnapshotDaoImpl implements ExecutionDao {

    /**
     * Receives warn messages when a loader falls back to an empty map, and debug messages when
     * mapLawsuit finds an optional column missing.
     */
    private static final Logger logger = LoggerFactory.getLogger(ExecutionSnapshotDaoImpl.class);

    /**
     * Lawsuit row + attached client in one query.
     */
    private static final String lawsuitClientQuery = "SELECT l.*, " +
            "c.name as client_name, c.phone as client_phone, c.address as client_address, " +
            "c.attachments_folder as client_attachments_folder, " +
            "c.total_fees as client_total_fees, c.paid_fees as client_paid_fees, " +
            "c.remaining_fees as client_remaining_fees, " +
            "c.client_source as client_client_source, c.external_source as client_external_source " +
            "FROM lawsuits l " +
            "LEFT JOIN clients c ON l.client_id = c.id";

    /**
     * Returns every execution procedure with the newest request_date first, each row mapped by
     * ResultSetMapper.mapProcedureRequest; an empty table gives an empty list.
     */
    @Override
    public List<ExecutionProcedure> loadProcedures() throws SQLException {
        List<ExecutionProcedure> list = new ArrayList<>();
        String sql = "SELECT * FROM execution_procedures ORDER BY request_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                list.add(ResultSetMapper.mapProcedureRequest(rs));
            }
        }
        return list;
    }

    /**
     * Only EXECUTION stages with is_deleted = 0 are returned, highest id first, and each row is
     * mapped into a LegalCase by mapLawsuitCase.
     */
    @Override
    public List<LegalCase> loadExecStages() throws SQLException {
        List<LegalCase> stages = new ArrayList<>();
        // Fetch EXECUTION stages (exclude soft-deleted)
        String stageSql = "SELECT * FROM litigation_stages WHERE stage_type = 'EXECUTION' AND is_deleted = 0 ORDER BY id DESC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(stageSql)) {
            while (rs.next()) {
                stages.add(ResultSetMapper.mapLawsuitCase(rs));
            }
        }
        return stages;
    }

    /**
     * A null or empty set returns an empty list without touching the database, which also avoids
     * building the invalid SQL "IN ()". Ids that match no lawsuit are simply absent from the
     * result, and rows come back with the highest id first.
     */
    @Override
    public List<LawsuitRecord> loadLawsuitsByIds(Set<Integer> lawsuitIds) throws SQLException {
        if (lawsuitIds == null || lawsuitIds.isEmpty()) return new ArrayList<>();

        // Sorting fixes the order in which ids are bound to placeholders; for example {7, 3} gives
        // "IN (?,?)" with 3 bound first and 7 second.
        List<Integer> sortedIds = new ArrayList<>(lawsuitIds);
        Collections.sort(sortedIds);

        String sql = lawsuitClientQuery + " WHERE l.id IN (" +
                String.join(",", Collections.nCopies(sortedIds.size(), "?")) +
                ") ORDER BY l.id DESC";

        List<LawsuitRecord> lawsuits = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, so the id at list index i is bound to position i
            // + 1.
            for (int i = 0; i < sortedIds.size(); i++) {
                pstmt.setInt(i + 1, sortedIds.get(i));
            }
            try (ResultSet lawsuitsRs = pstmt.executeQuery()) {
                while (lawsuitsRs.next()) {
                    // The private mapLawsuit is used here because lawsuitClientQuery adds the
                    // client_* aliased columns, and those become an attached Client.
                    Lawsuit l = mapLawsuit(lawsuitsRs);
                    lawsuits.add(new LawsuitRecord(l));
                }
            }
        }
        return lawsuits;
    }

    /**
     * Groups the clients linked through lawsuit_client_roles by lawsuit id, so a lawsuit with
     * several client roles gets several entries and a lawsuit with none gets no key. Unlike
     * loadLawsuitsByIds, this method never throws SQLException.
     */
    @Override
    public Map<Integer, List<Client>> loadClientsByLawsuitIds(Set<Integer> lawsuitIds) {
        if (lawsuitIds == null || lawsuitIds.isEmpty()) return new HashMap<>();
        List<Integer> sortedIds = new ArrayList<>(lawsuitIds);
        Collections.sort(sortedIds);
        String sql = "SELECT lcr.lawsuit_id AS lid, c.* FROM lawsuit_client_roles lcr "
                + "JOIN clients c ON c.id = lcr.client_id "
                + "WHERE lcr.lawsuit_id IN (" + String.join(",", Collections.nCopies(sortedIds.size(), "?")) + ")";
        Map<Integer, List<Client>> byLawsuit = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < sortedIds.size(); i++) pstmt.setInt(i + 1, sortedIds.get(i));
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // The lawsuit id is read from the lid alias, while the c.* columns of the same
                    // row are handed to mapClient. computeIfAbsent creates the list on the first
                    // row seen for each lawsuit.
                    int lawsuitId = rs.getInt("lid");
                    byLawsuit.computeIfAbsent(lawsuitId, k -> new ArrayList<>())
                            .add(ResultSetMapper.mapClient(rs));
                }
            }
        } catch (SQLException e) {
            // Rows already collected before the failure are discarded, so callers see either the
            // full map or an empty one.
            logger.warn("ExecutionList snapshot: failed to load lawsuit_client_roles, continuing with none: {}",
                    e.getMessage());
            return new HashMap<>();
        }
        return byLawsuit;
    }

    /**
     * Aggregates payments for all stages in a single GROUP BY query. COALESCE turns a sum over
     * only NULL amounts into 0, and lastd is the latest payment_date read as a string. For
     * example, payments of 100 and 50 on stage 4 give 4 mapped to (150.0, 2, later date).
     */
    @Override
    public Map<Integer, PaymentAggregate> loadPaymentAggregates() {
        Map<Integer, PaymentAggregate> out = new HashMap<>();
        String sql = "SELECT stage_id, COALESCE(SUM(amount), 0) AS total, COUNT(*) AS c, "
                + "MAX(payment_date) AS lastd FROM execution_payments GROUP BY stage_id";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement p = conn.prepareStatement(sql);
             ResultSet rs = p.executeQuery()) {
            while (rs.next()) {
                int stageId = rs.getInt("stage_id");
                // getInt returns 0 for NULL, so wasNull is what detects the group of payments with
                // no stage_id; that group is skipped instead of being stored under key 0.
                if (rs.wasNull()) continue;
                out.put(stageId, new PaymentAggregate(
                        rs.getDouble("total"),
                        rs.getInt("c"),
                        rs.getString("lastd")));
            }
        } catch (SQLException e) {
            logger.warn("ExecutionList snapshot: skipping payment aggregates: {}", e.getMessage());
            return new HashMap<>();
        }
        return out;
    }

    /**
     * Fetches EXECUTION attachments whose entity_id is one of the procedure ids and groups them by
     * that id. Because rows arrive ordered by upload_date descending and are appended in turn,
     * each list keeps newest-first order.
     */
    @Override
    public Map<Integer, List<Attachment>> loadAttachmentsForProcedures(Set<Integer> procedureIds) {
        if (procedureIds == null || procedureIds.isEmpty()) return new HashMap<>();
        List<Integer> sortedIds = new ArrayList<>(procedureIds);
        Collections.sort(sortedIds);
        String sql = "SELECT * FROM attachments WHERE entity_type = 'EXECUTION' AND entity_id IN ("
                + String.join(",", Collections.nCopies(sortedIds.size(), "?")) + ") "
                + "ORDER BY upload_date DESC";
        Map<Integer, List<Attachment>> byEntity = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement p = conn.prepareStatement(sql)) {
            for (int i = 0; i < sortedIds.size(); i++) p.setInt(i + 1, sortedIds.get(i));
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    Attachment a = ResultSetMapper.mapAttachment(rs);
                    // The grouping key comes from the mapped attachment's getEntityId rather than
                    // from a separate column read.
                    byEntity.computeIfAbsent(a.getEntityId(), k -> new ArrayList<>()).add(a);
                }
            }
        } catch (SQLException e) {
            logger.warn("ExecutionList snapshot: skipping procedure attachments: {}", e.getMessage());
            return new HashMap<>();
        }
        return byEntity;
    }

    /**
     * Groups litigants by lawsuit through lawsuit_litigant_roles, so a litigant tied to two of the
     * requested lawsuits appears in both lists.
     */
    @Override
    public Map<Integer, List<Litigant>> loadLitigantsByLawsuitIds(Set<Integer> lawsuitIds) {
        if (lawsuitIds == null || lawsuitIds.isEmpty()) return new HashMap<>();
        List<Integer> sortedIds = new ArrayList<>(lawsuitIds);
        Collections.sort(sortedIds);
        String sql = "SELECT l.*, llr.lawsuit_id AS lid FROM litigants l "
                + "JOIN lawsuit_litigant_roles llr ON l.id = llr.litigant_id "
                + "WHERE llr.lawsuit_id IN ("
                + String.join(",", Collections.nCopies(sortedIds.size(), "?")) + ")";
        Map<Integer, List<Litigant>> byLawsuit = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement p = conn.prepareStatement(sql)) {
            for (int i = 0; i < sortedIds.size(); i++) p.setInt(i + 1, sortedIds.get(i));
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    // The lawsuit id comes from the lid alias, while the litigant itself is built
                    // from the l.* columns of the same row.
                    int lid = rs.getInt("lid");
                    byLawsuit.computeIfAbsent(lid, k -> new ArrayList<>())
                            .add(ResultSetMapper.mapLitigant(rs));
                }
            }
        } catch (SQLException e) {
            logger.warn("ExecutionList snapshot: skipping litigants: {}", e.getMessage());
            return new HashMap<>();
        }
        return byLawsuit;
    }

    /**
     * Resolves stage ids to their stage_type without an is_deleted filter, so soft-deleted stages
     * still resolve and ids with no row are simply absent.
     */
    @Override
    public Map<Integer, String> loadStageTypeNamesByIds(Set<Integer> stageIds) {
        if (stageIds == null || stageIds.isEmpty()) return new HashMap<>();
        List<Integer> sortedIds = new ArrayList<>(stageIds);
        Collections.sort(sortedIds);
        String sql = "SELECT id, stage_type FROM litigation_stages WHERE id IN ("
                + String.join(",", Collections.nCopies(sortedIds.size(), "?")) + ")";
        Map<Integer, String> out = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement p = conn.prepareStatement(sql)) {
            for (int i = 0; i < sortedIds.size(); i++) p.setInt(i + 1, sortedIds.get(i));
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getInt("id"), rs.getString("stage_type"));
                }
            }
        } catch (SQLException e) {
            logger.warn("ExecutionList snapshot: skipping stage type names: {}", e.getMessage());
            return new HashMap<>();
        }
        return out;
    }

    /**
     * Lists every lawsuit for selection, highest id first. The LEFT JOIN keeps lawsuits that have
     * no client, in which case cname is null.
     */
    @Override
    public List<ExecutionLawsuitPickerRow> loadLawsuitPickerRows() throws SQLException {
        String sql = "SELECT l.id AS lid, l.case_number AS cnum, l.case_year AS cyr, l.court_name AS ccourt, "
                + "c.name AS cname FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id "
                + "ORDER BY l.id DESC";
        List<ExecutionLawsuitPickerRow> res = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                // wasNull() must be checked right after reading case_year so a NULL year stays null.
                int year = rs.getInt("cyr");
                Integer caseYear = rs.wasNull() ? null : year;
                res.add(new ExecutionLawsuitPickerRow(
                        rs.getInt("lid"),
                        rs.getString("cnum"),
                        caseYear,
                        rs.getString("ccourt"),
                        rs.getString("cname")
                ));
            }
        }
        return res;
    }

    /**
     * Maps a {@link ResultSet} to {@link Lawsuit} and attaches {@link Client} when columns exist
     * (JOIN with prefixed client_* aliases). Client id uses column {@code client_id}.
     */
    private Lawsuit mapLawsuit(ResultSet rs) throws SQLException {
        // mapLawsuit fills the lawsuit's own columns first, and the client is layered on top
        // afterwards.
        Lawsuit lawsuit = ResultSetMapper.mapLawsuit(rs, false);
        String clientName = null;
        // client_name is read in its own try, so a result set without the alias leaves clientName
        // null instead of failing the whole row.
        try {
            clientName = rs.getString("client_name");
        } catch (SQLException ignored) {
            logger.debug("Optional column 'client_name' not found in ResultSet");
        }
        // A Client is attached only when the name is non-blank. When the LEFT JOIN finds no
        // client, the name is null and the lawsuit keeps no client, even if client_id is set.
        if (clientName != null && !clientName.isBlank()) {
            Client client = new Client();
            try {
                // client_id is the lawsuits column from l.*, which matches clients.id through the
                // join condition.
                client.setId(rs.getInt("client_id"));
            } catch (SQLException ignored) {
                logger.debug("Optional column 'client_id' not found in ResultSet");
            }
            client.setName(clientName);
            // All the remaining fields share one try, so the first missing column stops the rest
            // from being set while earlier values stay and the client is still attached. getDouble
            // yields 0.0 for NULL fee columns.
            try {
                client.setPhone(rs.getString("client_phone"));
                client.setAddress(rs.getString("client_address"));
                client.setAttachmentsFolder(rs.getString("client_attachments_folder"));
                client.setTotalFees(rs.getDouble("client_total_fees"));
                client.setPaidFees(rs.getDouble("client_paid_fees"));
                client.setRemainingFees(rs.getDouble("client_remaining_fees"));
                client.setClientSource(rs.getString("client_client_source"));
                client.setExternalSource(rs.getString("client_external_source"));
            } catch (SQLException ignored) {
                logger.debug("Optional client column not found in ResultSet");
            }
            lawsuit.setClient(client);
        }
        return lawsuit;
    }
}
