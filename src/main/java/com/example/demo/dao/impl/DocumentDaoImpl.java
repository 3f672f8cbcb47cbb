/*
 * Runs the read queries behind a document list: documents joined with their client name and case
 * number, clients, lawsuits, custom templates, one document's stored HTML, and the stages of one
 * lawsuit. Every method opens and closes its own connection from DatabaseManager.getConnection,
 * and the list methods return a new list that is empty when nothing matches. Nullable integer
 * columns become null Integers through getNullableInt rather than the 0 that ResultSet.getInt
 * reports for SQL NULL.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.DocumentDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDaoImpl implements DocumentDao {

    private static final Logger logger = LoggerFactory.getLogger(DocumentDaoImpl.class);

    /**
     * Orders stages by a fixed sequence and then by creation time; a PRIMARY row sorts before an
     * APPEAL row whatever their created dates, two APPEAL rows sort oldest first, and any other or
     * NULL stage_type falls to ELSE 6 and comes last.
     */
    private static final String stageOrderClause = """
            CASE stage_type
                WHEN 'DISPUTE' THEN 1
                WHEN 'PRIMARY' THEN 2
                WHEN 'APPEAL' THEN 3
                WHEN 'CASSATION' THEN 4
                WHEN 'EXECUTION' THEN 5
                ELSE 6
            END,
            created_date ASC
            """;

    @Override
    public List<DocumentRecord> loadDocuments() throws SQLException {
        // LEFT JOINs keep documents that have no client or lawsuit, giving null client_name or
        // case_number; id DESC breaks ties between documents with equal created_date.
        final String sql = "SELECT ld.id, ld.title, ld.file_path, ld.lawsuit_id, ld.client_id, ld.stage_id, ld.created_date, c.name AS client_name, l.case_number AS case_number " +
                "FROM legal_documents ld " +
                "LEFT JOIN clients c ON ld.client_id = c.id " +
                "LEFT JOIN lawsuits l ON ld.lawsuit_id = l.id " +
                "ORDER BY ld.created_date DESC, ld.id DESC";

        List<DocumentRecord> documents = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                documents.add(new DocumentRecord(
                        rs.getInt("id"),
                        rs.getString("title"),
                        rs.getString("file_path"),
                        getNullableInt(rs, "lawsuit_id"),
                        getNullableInt(rs, "client_id"),
                        getNullableInt(rs, "stage_id"),
                        rs.getLong("created_date"),
                        rs.getString("client_name"),
                        rs.getString("case_number")
                ));
            }
        }
        return documents;
    }

    @Override
    public List<ClientRow> loadClients() throws SQLException {
        final String sql = "SELECT id, name, phone FROM clients ORDER BY name ASC";
        List<ClientRow> clients = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                clients.add(new ClientRow(
                        rs.getInt("id"),
                        rs.getString("name"),
                        rs.getString("phone")
                ));
            }
        }
        return clients;
    }

    @Override
    public List<LawsuitRow> loadLawsuits() throws SQLException {
        // Highest id first.
        final String sql = "SELECT id, case_number, case_year, court_name, client_id FROM lawsuits ORDER BY id DESC";
        List<LawsuitRow> lawsuits = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // Same wasNull pattern as getNullableInt: wasNull must be checked right after
                // getInt, before any other column is read.
                int year = rs.getInt("case_year");
                Integer caseYear = rs.wasNull() ? null : year;
                lawsuits.add(new LawsuitRow(
                        rs.getInt("id"),
                        rs.getString("case_number"),
                        caseYear,
                        rs.getString("court_name"),
                        getNullableInt(rs, "client_id")
                ));
            }
        }
        return lawsuits;
    }

    @Override
    public List<TemplateRow> loadCustomTemplates() throws SQLException {
        // Only rows flagged is_custom = 1 are returned, sorted by name.
        final String sql = "SELECT name, template_key FROM document_templates WHERE is_custom = 1 ORDER BY name ASC";
        List<TemplateRow> templates = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                templates.add(new TemplateRow(rs.getString("name"), rs.getString("template_key")));
            }
        }
        return templates;
    }

    @Override
    public String loadDocumentHtml(int documentId) throws SQLException {
        // Returns null both when no document has this id and when its html_content is NULL, so
        // callers cannot tell the two apart.
        final String sql = "SELECT html_content FROM legal_documents WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, documentId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("html_content");
                }
            }
        }
        return null;
    }

    @Override
    public List<LegalCase> loadStagesByLawsuit(int lawsuitId) throws SQLException {
        // Rows flagged is_deleted are excluded; the appended ordering is a fixed constant, so only
        // lawsuitId is bound as a parameter.
        final String sql = "SELECT * FROM litigation_stages WHERE lawsuit_id = ? AND is_deleted = 0 ORDER BY " + stageOrderClause;
        List<LegalCase> stages = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    stages.add(ResultSetMapper.mapLawsuitCase(rs));
                }
            }
        } catch (SQLException e) {
            // The failure is logged with the lawsuit id and then rethrown unchanged, so callers
            // still receive the original SQLException.
            logger.warn("DocumentLibrary: failed to load stages for lawsuit {}: {}", lawsuitId, e.getMessage());
            throw e;
        }
        return stages;
    }

    /**
     * ResultSet.getInt returns 0 for SQL NULL, so wasNull is consulted to turn that case into null
     * while a real stored 0 stays 0.
     */
    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }
}
