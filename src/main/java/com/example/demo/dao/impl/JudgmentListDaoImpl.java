/*
 * Loads the raw data for a judgment list in separate queries: all judgments with client names,
 * stage names by id, attachment counts per judgment, and one row per lawsuit for choosing a
 * lawsuit. Each method opens and closes its own connection from DatabaseManager.getConnection.
 * The results are returned separately, for the caller to combine by id. Only the attachment counts
 * recover from a failure; the other loads let SQLException propagate without logging it.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.JudgmentListDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Judgment;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JudgmentListDao} implementation that opens its own connections. Methods return
 * raw data.
 */
public class JudgmentListDaoImpl implements JudgmentListDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(JudgmentListDaoImpl.class);

    /**
     * A shared join, so that list rows carry client_name. The LEFT JOINs keep judgments with no
     * lawsuit or client and leave client_name NULL for them.
     */
    private static final String BASE_SELECT =
            "SELECT j.*, c.name as client_name FROM judgments j " +
            "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
            "LEFT JOIN clients c ON l.client_id = c.id";

    @Override
    public List<Judgment> loadJudgments() throws SQLException {
        // j.id DESC breaks ties between equal judgment dates, so rows with the same date come back
        // with the highest id first and the order stays stable across reloads.
        String sql = BASE_SELECT + " ORDER BY j.judgment_date DESC, j.id DESC";
        List<Judgment> list = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                list.add(ResultSetMapper.mapJudgment(rs));
            }
        }
        return list;
    }

    @Override
    public Map<Integer, String> loadStageNames() throws SQLException {
        // Rows whose is_deleted is not 0 are left out. Each row goes through mapLawsuitCase and is
        // keyed by its id, and a null instance level name is stored as empty text, so values in
        // the map are never null.
        String sql = "SELECT * FROM litigation_stages WHERE is_deleted = 0";
        Map<Integer, String> map = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                LegalCase lc = ResultSetMapper.mapLawsuitCase(rs);
                String name = lc.getInstanceLevelName();
                map.put(lc.getId(), name != null ? name : "");
            }
        }
        return map;
    }

    @Override
    public Map<Integer, Integer> loadAttachmentCounts() {
        // Only judgments with at least one attachment appear as keys, so callers should treat a
        // missing id as a count of zero.
        String sql = "SELECT entity_id, COUNT(*) AS c FROM attachments " +
                "WHERE entity_type = 'JUDGMENT' GROUP BY entity_id";
        Map<Integer, Integer> map = new HashMap<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                map.put(rs.getInt("entity_id"), rs.getInt("c"));
            }
        } catch (SQLException e) {
            // On failure no counts are returned instead of an error.
            LOGGER.warn("JudgmentList snapshot: failed to load attachment counts, continuing with none: {}",
                    e.getMessage());
            return new HashMap<>();
        }
        return map;
    }

    @Override
    public List<LawsuitPickerRow> loadLawsuitPickerRows() throws SQLException {
        // Lists the most recent lawsuits first, by id. client_name is NULL for a lawsuit with no
        // matching client.
        String sql = "SELECT l.id, l.case_number, l.case_year, l.court_name, l.case_type, " +
                "l.case_subject, c.name AS client_name FROM lawsuits l " +
                "LEFT JOIN clients c ON l.client_id = c.id ORDER BY l.id DESC";
        List<LawsuitPickerRow> list = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                list.add(new LawsuitPickerRow(
                        rs.getInt("id"),
                        rs.getString("case_number"),
                        rs.getString("case_year"),
                        rs.getString("court_name"),
                        rs.getString("case_type"),
                        rs.getString("case_subject"),
                        rs.getString("client_name")));
            }
        }
        return list;
    }
}
