/*
 * Loads judicial sessions and the lawsuits, litigation stages and session attachment counts that
 * go with them, using connections from DatabaseManager.getConnection. Sessions come back as one
 * list, newest first. Lawsuits and stages are fetched only for the ids a caller passes, through IN
 * queries of at most batchSize ids each, and come back as maps keyed by id. Every method opens and
 * closes its own connection, so calls share no state beyond the constants.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.SessionListDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Client;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Lawsuit;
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

public class JdbcCaseDao implements SessionListDao {
    private static final Logger logger = LoggerFactory.getLogger(JdbcCaseDao.class);
    /**
     * Caps the placeholders in one IN clause; for example 1,201 ids run as three queries of 500,
     * 500 and 201.
     */
    private static final int batchSize = 500;

    /**
     * Client columns get a client_ prefix so they cannot clash with the l.* lawsuit columns, and
     * mapLawsuit reads them by these aliases. The LEFT JOIN keeps lawsuits that have no client
     * row; their client fields then read as null, or 0 and 0.0 through getInt and getDouble.
     */
    private static final String lawsuitSelectSql =
            "SELECT l.*, " + "c.name as client_name, c.phone as client_phone, c.address as client_address, "
                    + "c.attachments_folder as client_attachments_folder, c.total_fees as client_total_fees, "
                    + "c.paid_fees as client_paid_fees, c.remaining_fees as client_remaining_fees, "
                    + "c.client_source as client_client_source, c.external_source as client_external_source "
                    + "FROM lawsuits l " + "LEFT JOIN clients c ON l.client_id = c.id";

    @Override
    public List<SessionListDao.SessionRecord> loadSessions() throws SQLException {
        // The id DESC tie-break fixes the order of sessions that share a date.
        String sql = "SELECT * FROM judicial_sessions ORDER BY session_date DESC, id DESC";
        List<SessionListDao.SessionRecord> sessions = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next())
                sessions.add(new SessionListDao.SessionRecord(ResultSetMapper.mapSession(rs)));
        }
        return sessions;
    }

    @Override
    public Map<Integer, Lawsuit> loadLawsuitsByIds(Set<Integer> caseIds) throws SQLException {
        // A null set, null ids and ids of zero or below are dropped. If nothing remains, an empty
        // map is returned without opening a connection.
        List<Integer> validCaseIds = new ArrayList<>();
        if (caseIds != null)
            for (Integer id : caseIds)
                if (id != null && id > 0)
                    validCaseIds.add(id);
        if (validCaseIds.isEmpty())
            return new HashMap<>();
        // Sorting makes the batches cover ascending id ranges in a repeatable order.
        Collections.sort(validCaseIds);
        Map<Integer, Lawsuit> result = new HashMap<>(validCaseIds.size());
        try (Connection conn = DatabaseManager.getConnection()) {
            for (int i = 0; i < validCaseIds.size(); i += batchSize) {
                List<Integer> batch = validCaseIds.subList(i, Math.min(i + batchSize, validCaseIds.size()));
                // The SQL text holds only one "?" per id, and the ids are bound through setInt. A
                // final short batch builds a shorter statement.
                String sql = lawsuitSelectSql + " WHERE l.id IN (" + String.join(",", Collections.nCopies(batch.size(), "?")) + ")";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    for (int j = 0; j < batch.size(); j++)
                        pstmt.setInt(j + 1, batch.get(j));
                    try (ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            Lawsuit lawsuit = mapLawsuit(rs);
                            // Ids with no matching row are simply absent from the map, so callers
                            // must handle missing keys.
                            result.put(lawsuit.getId(), lawsuit);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Map<Integer, LegalCase> loadStagesByIds(Set<Integer> stageIds) throws SQLException {
        List<Integer> validStageIds = new ArrayList<>();
        if (stageIds != null)
            for (Integer id : stageIds)
                if (id != null && id > 0)
                    validStageIds.add(id);
        if (validStageIds.isEmpty())
            return new HashMap<>();
        Collections.sort(validStageIds);
        Map<Integer, LegalCase> result = new HashMap<>(validStageIds.size());
        try (Connection conn = DatabaseManager.getConnection()) {
            for (int i = 0; i < validStageIds.size(); i += batchSize) {
                List<Integer> batch = validStageIds.subList(i, Math.min(i + batchSize, validStageIds.size()));
                String sql = "SELECT * FROM litigation_stages WHERE id IN ("
                        + String.join(",", Collections.nCopies(batch.size(), "?")) + ")";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    for (int j = 0; j < batch.size(); j++)
                        pstmt.setInt(j + 1, batch.get(j));
                    try (ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) {
                            LegalCase c = ResultSetMapper.mapLawsuitCase(rs);
                            result.put(c.getId(), c);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Map<Integer, Integer> loadSessionAttachmentCounts() {
        Map<Integer, Integer> m = new HashMap<>();
        String sql = "SELECT entity_id, COUNT(*) AS c FROM attachments WHERE entity_type = 'SESSION' GROUP BY entity_id";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                int sid = rs.getInt("entity_id");
                // Skips a group whose entity_id is NULL, which getInt would otherwise report as
                // session 0.
                if (!rs.wasNull())
                    m.put(sid, rs.getInt("c"));
            }
        } catch (SQLException e) {
            logger.warn("SessionList snapshot: skipping session attachment counts: {}", e.getMessage());
        }
        return m;
    }

    /**
     * Builds the Lawsuit from the base columns, then attaches a new Client filled from the client_
     * aliases defined in lawsuitSelectSql.
     */
    private Lawsuit mapLawsuit(ResultSet rs) throws SQLException {
        Lawsuit lawsuit = ResultSetMapper.mapLawsuit(rs, false);
        Client client = new Client();
        client.setId(rs.getInt("client_id"));
        client.setName(rs.getString("client_name"));
        client.setPhone(rs.getString("client_phone"));
        client.setAddress(rs.getString("client_address"));
        client.setAttachmentsFolder(rs.getString("client_attachments_folder"));
        client.setTotalFees(rs.getDouble("client_total_fees"));
        client.setPaidFees(rs.getDouble("client_paid_fees"));
        client.setRemainingFees(rs.getDouble("client_remaining_fees"));
        // The two source columns are treated as optional. If reading one throws, the failure is
        // logged at debug level and that field stays unset, while the rest of the row still maps.
        try {
            client.setClientSource(rs.getString("client_client_source"));
        } catch (SQLException e) {
            logger.debug("Optional column 'client_client_source' not found in ResultSet: {}", e.getMessage());
        }
        try {
            client.setExternalSource(rs.getString("client_external_source"));
        } catch (SQLException e) {
            logger.debug("Optional column 'client_external_source' not found in ResultSet: {}", e.getMessage());
        }
        lawsuit.setClient(client);
        return lawsuit;
    }
}
