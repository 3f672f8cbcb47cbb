/*
 * Reads and writes rows of the task_templates table as Proceeding objects through one shared
 * instance. Each public method opens its own connection from DatabaseManager.getConnection and
 * closes it, along with its statement and result set, through try-with-resources, so no connection
 * state is held between calls. Every read goes through mapRow. The insert and the update bind the
 * same eight template columns in the same order, so a column added to the table has to be handled
 * in all three places.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.TemplateDao;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Proceeding;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateDaoImpl implements TemplateDao {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateDaoImpl.class);
    private static TemplateDaoImpl instance;

    private TemplateDaoImpl() {}

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized TemplateDaoImpl getInstance() {
        if (instance == null) instance = new TemplateDaoImpl();
        return instance;
    }

    @Override
    public List<Proceeding> getTemplatesByStageType(LitigationStage stageType) throws SQLException {
        List<Proceeding> list = new ArrayList<>();
        // Only rows whose is_active is exactly 1 are returned, ordered by sort_order. A null
        // stageType throws NullPointerException at name() before any query runs.
        String sql = "SELECT * FROM task_templates WHERE stage_type = ? AND is_active = 1 ORDER BY sort_order ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The stage is matched by its enum constant name, which is the same form addTemplate
            // and updateTemplate write.
            pstmt.setString(1, stageType.name());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) list.add(mapRow(rs));
            }
        }
        return list;
    }

    @Override
    public List<Proceeding> getAllTemplates() throws SQLException {
        List<Proceeding> list = new ArrayList<>();
        // Unlike the by-stage query, this one includes inactive rows. Rows are grouped by the
        // stage_type text and ordered by sort_order within each group.
        String sql = "SELECT * FROM task_templates ORDER BY stage_type, sort_order ASC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) list.add(mapRow(rs));
        }
        return list;
    }

    @Override
    public int addTemplate(Proceeding template) throws SQLException {
        // created_date is written only here; updateTemplate leaves it unchanged.
        String sql = "INSERT INTO task_templates (stage_type, title, task_type, task_category, priority, description, is_active, sort_order, created_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, template.getType().name());
            pstmt.setString(2, template.getTitle());
            // The template's reference is stored in the task_type column, and mapRow reads it back
            // into reference.
            pstmt.setString(3, template.getReference());
            pstmt.setString(4, template.getCategory());
            pstmt.setString(5, template.getPriority());
            pstmt.setString(6, template.getDescription());
            // is_active is stored as 1 or 0, and mapRow treats only 1 as active.
            pstmt.setInt(7, template.isActive() ? 1 : 0);
            pstmt.setInt(8, template.getOrder());
            // created_date holds epoch milliseconds taken at insert time, and mapRow hands them
            // back through setTimestamp.
            pstmt.setLong(9, System.currentTimeMillis());
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                // Returns the generated key of the new row. The passed template's id is not set,
                // so callers must use this return value.
                if (rs.next()) return rs.getInt(1);
            }
        }
        // Reached only when the driver returns no generated key row, and -1 tells the caller that
        // no id is known.
        return -1;
    }

    @Override
    public void updateTemplate(Proceeding template) throws SQLException {
        // Rewrites every column except created_date on the row whose id is template.getId(). If no
        // row has that id, nothing changes and no error is raised.
        String sql = "UPDATE task_templates SET stage_type = ?, title = ?, task_type = ?, task_category = ?, priority = ?, description = ?, is_active = ?, sort_order = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, template.getType().name());
            pstmt.setString(2, template.getTitle());
            pstmt.setString(3, template.getReference());
            pstmt.setString(4, template.getCategory());
            pstmt.setString(5, template.getPriority());
            pstmt.setString(6, template.getDescription());
            pstmt.setInt(7, template.isActive() ? 1 : 0);
            pstmt.setInt(8, template.getOrder());
            pstmt.setInt(9, template.getId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteTemplate(int id) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement("DELETE FROM task_templates WHERE id = ?")) {
            pstmt.setInt(1, id);
            // Deleting an id that does not exist affects zero rows and does not throw.
            pstmt.executeUpdate();
        }
    }

    /**
     * Builds a Proceeding from the current row by column name, so the column order that SELECT *
     * returns does not matter. The stage_type text is turned back into a stage through
     * LitigationStage.fromAnyName.
     */
    private Proceeding mapRow(ResultSet rs) throws SQLException {
        Proceeding t = new Proceeding();
        t.setId(rs.getInt("id"));
        t.setType(LitigationStage.fromAnyName(rs.getString("stage_type")));
        t.setTitle(rs.getString("title"));
        t.setReference(rs.getString("task_type"));
        t.setCategory(rs.getString("task_category"));
        t.setPriority(rs.getString("priority"));
        t.setDescription(rs.getString("description"));
        // Any stored value other than 1, including 0, counts as inactive.
        t.setActive(rs.getInt("is_active") == 1);
        t.setOrder(rs.getInt("sort_order"));
        t.setTimestamp(rs.getLong("created_date"));
        return t;
    }
}
