/*
 * Stores and reads attachment rows through JDBC, mapping each row to Attachment with
 * ResultSetMapper.mapAttachment. Every method opens its own connection from
 * DatabaseManager.getConnection and closes it, the statement and the result set with
 * try-with-resources, so no transaction spans two calls. Inserts stamp the upload time, and all
 * list queries return the newest uploads first. A missing row gives null from getAttachmentById
 * and an empty list from the list queries.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.AttachmentDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentDaoImpl implements AttachmentDao {
    private static final Logger LOG = LoggerFactory.getLogger(AttachmentDaoImpl.class);

    @Override
    public int addAttachment(Attachment attachment) throws SQLException {
        // The \s escapes keep the trailing spaces that a text block would otherwise strip from
        // each line.
        String sql = """
                INSERT INTO attachments (file_name, file_path, file_size, upload_date,\s
                entity_type, entity_id, entity_name, lawsuit_id, stage_id)\s
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stmt.setString(1, attachment.getFileName());
            stmt.setString(2, attachment.getFilePath());
            stmt.setLong(3, attachment.getFileSize());
            // upload_date comes from the clock in epoch milliseconds, not from the attachment, and
            // the list queries sort on this column.
            stmt.setLong(4, System.currentTimeMillis()); // upload_date
            stmt.setString(5, attachment.getEntityType());
            stmt.setInt(6, attachment.getEntityId());
            stmt.setString(7, attachment.getEntityName());

            // The lawsuit and stage ids are nullable Integers; setInt would unbox a null and
            // throw, so a missing id is written as SQL NULL.
            if (attachment.getLawsuitId() != null) {
                stmt.setInt(8, attachment.getLawsuitId());
            } else {
                stmt.setNull(8, Types.INTEGER);
            }

            if (attachment.getStageId() != null) {
                stmt.setInt(9, attachment.getStageId());
            } else {
                stmt.setNull(9, Types.INTEGER);
            }

            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                // The generated key is read only when a row was inserted, and it is also written
                // back into the passed attachment.
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        int id = generatedKeys.getInt(1);
                        attachment.setId(id);
                        LOG.info("Attachment added successfully with ID: {}", id);
                        return id;
                    }
                }
            }
        }
        // 0 means that no row was inserted or that the driver returned no key.
        return 0;
    }

    @Override
    public void updateAttachment(Attachment attachment) throws SQLException {
        // upload_date is left out of the SET list, so an update keeps the original upload time.
        String sql = """
                UPDATE attachments SET\s
                file_name = ?, file_path = ?, file_size = ?,\s
                entity_type = ?, entity_id = ?, entity_name = ?,\s
                lawsuit_id = ?, stage_id = ?\s
                WHERE id = ?""";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, attachment.getFileName());
            stmt.setString(2, attachment.getFilePath());
            stmt.setLong(3, attachment.getFileSize());
            stmt.setString(4, attachment.getEntityType());
            stmt.setInt(5, attachment.getEntityId());
            stmt.setString(6, attachment.getEntityName());

            if (attachment.getLawsuitId() != null) {
                stmt.setInt(7, attachment.getLawsuitId());
            } else {
                stmt.setNull(7, Types.INTEGER);
            }

            if (attachment.getStageId() != null) {
                stmt.setInt(8, attachment.getStageId());
            } else {
                stmt.setNull(8, Types.INTEGER);
            }

            stmt.setInt(9, attachment.getId());

            // The update count is ignored, so an id with no row leaves the table unchanged and the
            // method still returns normally and logs.
            stmt.executeUpdate();
            LOG.info("Attachment updated successfully with ID: {}", attachment.getId());
        }
    }

    @Override
    public void deleteAttachment(int id) throws SQLException {
        String sql = "DELETE FROM attachments WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, id);
            int rowsAffected = stmt.executeUpdate();
            // Deleting an id that does not exist removes nothing and logs nothing.
            if (rowsAffected > 0) {
                LOG.info("Attachment deleted successfully with ID: {}", id);
            }
        }
    }

    @Override
    public Attachment getAttachmentById(int id) throws SQLException {
        String sql = "SELECT * FROM attachments WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // SELECT * leaves the choice of columns to mapAttachment; only the first
                        // matching row is read.
                        return ResultSetMapper.mapAttachment(rs);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException {
        // A row must match both the entity type and the entity id.
        String sql = "SELECT * FROM attachments WHERE entity_type = ? AND entity_id = ? ORDER BY upload_date DESC";
        List<Attachment> attachments = new ArrayList<>();

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, entityType);
            stmt.setInt(2, entityId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    attachments.add(ResultSetMapper.mapAttachment(rs));
                }
            }
        }

        return attachments;
    }

    @Override
    public List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException {
        String sql = "SELECT * FROM attachments WHERE lawsuit_id = ? ORDER BY upload_date DESC";
        List<Attachment> attachments = new ArrayList<>();

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, lawsuitId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    attachments.add(ResultSetMapper.mapAttachment(rs));
                }
            }
        }

        return attachments;
    }

    @Override
    public List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException {
        String sql = "SELECT * FROM attachments WHERE stage_id = ? ORDER BY upload_date DESC";
        List<Attachment> attachments = new ArrayList<>();

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, stageId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    attachments.add(ResultSetMapper.mapAttachment(rs));
                }
            }
        }

        return attachments;
    }

    @Override
    public List<Attachment> getAllAttachments() throws SQLException {
        String sql = "SELECT * FROM attachments ORDER BY upload_date DESC";
        List<Attachment> attachments = new ArrayList<>();

        // A plain Statement is enough here because the query has no parameters.
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                attachments.add(ResultSetMapper.mapAttachment(rs));
            }
        }

        return attachments;
    }
}
