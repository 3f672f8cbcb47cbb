/*
 * Stores and reads lawsuit status changes in lawsuit_status_history, reusing the Attachment model
 * as the carrier for each entry. Every call opens its own connection and lets SQLException reach
 * the caller.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.HistoryDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LawsuitStatusHistoryDaoImpl implements HistoryDao {

    @Override
    public void addHistory(Attachment history) throws SQLException {
        String sql = "INSERT INTO lawsuit_status_history " +
                    "(lawsuit_id, from_status, to_status, reason, notes, actor) " +
                    "VALUES (?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Fields map positionally: fileName goes to from_status, filePath to to_status, and
            // title to reason. A null createdBy is stored as actor "system".
            pstmt.setInt(1, history.getLawsuitId());
            pstmt.setString(2, history.getFileName());
            pstmt.setString(3, history.getFilePath());
            pstmt.setString(4, history.getTitle());
            pstmt.setString(5, history.getNotes());
            pstmt.setString(6, history.getCreatedBy() != null ? history.getCreatedBy() : "system");

            pstmt.executeUpdate();
        }
    }

    @Override
    public List<Attachment> getHistoryByLawsuitId(int lawsuitId) throws SQLException {
        List<Attachment> history = new ArrayList<>();
        // Entries come back newest first by id, and each row is converted by
        // ResultSetMapper.mapStatusHistory. An unknown lawsuit id yields an empty list.
        String sql = "SELECT * FROM lawsuit_status_history WHERE lawsuit_id = ? ORDER BY id DESC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    history.add(ResultSetMapper.mapStatusHistory(rs));
                }
            }
        }
        return history;
    }
}
