/*
 * Stores judgment records in the judgments table and reads them back. Each method opens its own
 * connection from DatabaseManager.getConnection and closes it through try-with-resources. Queries
 * that list judgments left-join lawsuits and clients, so every row carries a client_name column,
 * and every row passes through ResultSetMapper.mapJudgment. Text search is built once as a shared
 * SQL condition whose placeholder count is kept in SEARCH_PARAM_COUNT. The paged, counted and
 * filtered queries splice that condition in and bind the keyword at the matching positions. Every
 * SQLException is logged and then rethrown unchanged.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.JudgmentDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Judgment;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JudgmentDaoImpl implements JudgmentDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(JudgmentDaoImpl.class);

    @Override
    public int addJudgment(Judgment judgment) throws SQLException {
        // The column list fixes the placeholder positions below, so each setter index must match
        // its column here; reordering either side shifts values into other columns.
        String sql = "INSERT INTO judgments(lawsuit_id, case_number, case_year, authority_name, stage, type, judgment_date, reception_date, appeal_duration, appeal_deadline, verdict_text, attachment_path, created_date, updated_date, stage_id) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Stays -1 when no row was inserted or the driver returned no generated key, so callers
        // can tell that case apart from a real id.
        int id = -1;
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // One timestamp read is used for both created_date and updated_date, so a new row
            // starts with the two values equal.
            long now = System.currentTimeMillis();
            pstmt.setInt(1, judgment.getLawsuitId());
            pstmt.setString(2, judgment.getCaseNumber());
            pstmt.setString(3, judgment.getCaseYear()); // case_year
            pstmt.setString(4, judgment.getAuthorityName());
            pstmt.setString(5, judgment.getStageName()); // stage
            pstmt.setString(6, judgment.getJudgmentType()); // type
            pstmt.setString(7, judgment.getDecisionDate() != null ? judgment.getDecisionDate().toString() : null); // judgment_date
            pstmt.setString(8,
                    judgment.getReceptionDate() != null ? judgment.getReceptionDate().toString() : null); // reception_date
            // setObject lets a null value reach the database as SQL NULL, which a primitive setter
            // could not do.
            pstmt.setObject(9, judgment.getAppealDuration()); // appeal_duration
            pstmt.setString(10,
                    judgment.getAppealDeadline() != null ? judgment.getAppealDeadline().toString() : null); // appeal_deadline
            pstmt.setString(11, judgment.getVerdictText()); // verdict_text
            pstmt.setString(12, judgment.getAttachmentPath()); // attachment_path
            pstmt.setLong(13, now);
            pstmt.setLong(14, now);

            // A stage id of zero or below is stored as NULL rather than as that number, so the row
            // then carries no stage reference.
            if (judgment.getStageId() > 0) {
                pstmt.setInt(15, judgment.getStageId());
            } else {
                pstmt.setNull(15, java.sql.Types.INTEGER);
            }

            LOGGER.debug("Executing addJudgment for lawsuit ID: {}", judgment.getLawsuitId());
            int affectedRows = pstmt.executeUpdate();

            // Generated keys are read only after the insert reports a row. The new id is also
            // written back onto the passed judgment, so the caller's object matches the stored
            // row.
            if (affectedRows > 0) {
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        id = rs.getInt(1);
                        judgment.setJudgmentId(id);
                        LOGGER.info("Judgment added with ID: {}", id);
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error in addJudgment: {}", e.getMessage(), e);
            throw e;
        }
        return id;
    }

    @Override
    public void updateJudgment(Judgment judgment) throws SQLException {
        // created_date and stage_id are not in the SET list, so an update keeps their stored
        // values. Every other column is overwritten, with NULL where the judgment's field is null.
        String sql = "UPDATE judgments SET lawsuit_id = ?, case_number = ?, case_year = ?, authority_name = ?, stage = ?, type = ?, " +
                "judgment_date = ?, reception_date = ?, appeal_duration = ?, appeal_deadline = ?, " +
                "verdict_text = ?, attachment_path = ?, updated_date = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, judgment.getLawsuitId());
            pstmt.setString(2, judgment.getCaseNumber());
            pstmt.setString(3, judgment.getCaseYear());
            pstmt.setString(4, judgment.getAuthorityName());
            pstmt.setString(5, judgment.getStageName());
            pstmt.setString(6, judgment.getJudgmentType());
            pstmt.setString(7, judgment.getDecisionDate() != null ? judgment.getDecisionDate().toString() : null);
            pstmt.setString(8, judgment.getReceptionDate() != null ? judgment.getReceptionDate().toString() : null);
            pstmt.setObject(9, judgment.getAppealDuration());
            pstmt.setString(10,
                    judgment.getAppealDeadline() != null ? judgment.getAppealDeadline().toString() : null);
            pstmt.setString(11, judgment.getVerdictText());
            pstmt.setString(12, judgment.getAttachmentPath());
            pstmt.setLong(13, System.currentTimeMillis());
            // The row is chosen by getId. If no row has that id, nothing changes and no error is
            // raised, because the affected-row count is not checked.
            pstmt.setInt(14, judgment.getId());

            LOGGER.info("Executing updateJudgment for ID: {}", judgment.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Error in updateJudgment: {}", e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public void deleteJudgment(int id) throws SQLException {
        String sql = "DELETE FROM judgments WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            LOGGER.info("Executing deleteJudgment for ID: {}", id);
            // Deleting an id that does not exist affects no rows and returns normally.
            pstmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Error in deleteJudgment: {}", e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public Judgment getJudgmentById(int id) throws SQLException {
        // Stays null when no row matches, so callers must handle a null result.
        Judgment judgment = null;
        String sql = "SELECT * FROM judgments WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    judgment = ResultSetMapper.mapJudgment(rs);
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getJudgmentById: {}", e.getMessage(), e);
            throw e;
        }
        return judgment;
    }

    @Override
    public List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) throws SQLException {
        List<Judgment> list = new ArrayList<>();
        // The LEFT JOINs keep judgments whose lawsuit or client is missing, and client_name is
        // then NULL for those rows.
        String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
                     "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
                     "LEFT JOIN clients c ON l.client_id = c.id " +
                     "WHERE j.lawsuit_id = ? ORDER BY j.judgment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            LOGGER.debug("Executing getJudgmentsByLawsuitId for lawsuit ID: {}", lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(ResultSetMapper.mapJudgment(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getJudgmentsByLawsuitId: {}", e.getMessage(), e);
            throw e;
        }
        return list;
    }

    @Override
    public List<Judgment> getAllJudgments() throws SQLException {
        List<Judgment> list = new ArrayList<>();
        // Uses the same joined select as the lawsuit query, without a filter. Rows that share a
        // judgment_date come back in no fixed order, since there is no tie-breaker.
        String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
                "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "ORDER BY j.judgment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                list.add(ResultSetMapper.mapJudgment(rs));
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getAllJudgments: {}", e.getMessage(), e);
            throw e;
        }
        return list;
    }

    @Override
    public int getTotalJudgmentCount() throws SQLException {
        int count = 0;
        String sql = "SELECT COUNT(*) FROM judgments";
        // Counts rows of judgments alone, without the joins. The result stays zero if the query
        // returns no row.
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getTotalJudgmentCount: {}", e.getMessage(), e);
            throw e;
        }
        return count;
    }

    @Override
    public List<Judgment> getJudgmentsPage(int offset, int limit) throws SQLException {
        List<Judgment> list = new ArrayList<>();
        // SQL takes LIMIT before OFFSET, so the binding order below reverses the method's
        // parameter order. For example, getJudgmentsPage(20, 10) binds LIMIT 10 OFFSET 20 and
        // returns the 21st to 30th rows by judgment_date.
        String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
                "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "ORDER BY j.judgment_date DESC LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(ResultSetMapper.mapJudgment(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getJudgmentsPage: {}", e.getMessage(), e);
            throw e;
        }
        return list;
    }

    // ── Shared search condition ──────────────────────────────────────────────
    // Single source of truth for all text-search queries. The free-text columns
    // are wrapped in normalizeColumn() before the LIKE comparison.
    //
    // To add a new searchable column, append another LIKE ? line and bump
    // SEARCH_PARAM_COUNT.
    private static String normalizeColumn(String col) {
        // The returned text is spliced into the SQL as it is, so it must form a valid expression
        // over the given column. Only the column names written in buildSearchCondition reach it,
        // never the keyword.
        return TextUtils.normalizedColumn(col);
    }

    /**
     * Built once at class load. Static fields initialise in textual order, so buildSearchCondition
     * and normalizeColumn must not read non-constant static fields declared below this line.
     */
    private static final String JUDGMENT_SEARCH_CONDITION = buildSearchCondition();

    /** Number of placeholders in {@link #JUDGMENT_SEARCH_CONDITION} — update if you add/remove a column. */
    private static final int SEARCH_PARAM_COUNT = 8;

    /**
     * Produces eight LIKE placeholders, all bound to the same pattern: case number, case year,
     * number and year joined by a slash, and the normalized verdict text, authority, stage, type
     * and client name. The joined form lets a keyword that spans both number and year match, which
     * neither single-column test would do.
     */
    private static String buildSearchCondition() {
        return "(" +
                "j.case_number LIKE ? ESCAPE '\\' OR " +
                "j.case_year LIKE ? ESCAPE '\\' OR " +
                "(j.case_number || '/' || j.case_year) LIKE ? ESCAPE '\\' OR " +
                normalizeColumn("j.verdict_text") + " LIKE ? ESCAPE '\\' OR " +
                normalizeColumn("j.authority_name") + " LIKE ? ESCAPE '\\' OR " +
                normalizeColumn("j.stage") + " LIKE ? ESCAPE '\\' OR " +
                normalizeColumn("j.type") + " LIKE ? ESCAPE '\\' OR " +
                normalizeColumn("c.name") + " LIKE ? ESCAPE '\\'" +
                ")";
    }

    /**
     * Helper: binds the keyword, wrapped in {@code %} wildcards, to all
     * {@link #SEARCH_PARAM_COUNT} positional params starting at {@code startIdx}.
     */
    private void bindSearchParams(PreparedStatement pstmt, int startIdx, String keyword) throws SQLException {
        // The keyword is folded like the normalized columns, its LIKE wildcards are escaped (the
        // condition declares ESCAPE '\'), and it is then wrapped in % on both sides, so each
        // column is tested for containing it.
        String pattern = "%" + TextUtils.escapeLikePattern(TextUtils.normalizeText(keyword)) + "%";
        // Every placeholder receives the same pattern. startIdx must be the position of the first
        // search placeholder in the final SQL, and that position depends on how many filters were
        // appended before it.
        for (int i = 0; i < SEARCH_PARAM_COUNT; i++) {
            pstmt.setString(startIdx + i, pattern);
        }
    }

    @Override
    public List<Judgment> searchJudgments(String keyword, int offset, int limit) throws SQLException {
        List<Judgment> list = new ArrayList<>();
        String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
                "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON l.client_id = c.id " +
                "WHERE " + JUDGMENT_SEARCH_CONDITION + " " +
                "ORDER BY j.judgment_date DESC LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // A null keyword becomes empty text and the search condition is still applied. The
            // filtered methods instead drop the condition when the keyword is blank.
            bindSearchParams(pstmt, 1, keyword != null ? keyword.trim() : "");
            // Limit and offset follow the SEARCH_PARAM_COUNT search placeholders, so they sit at
            // positions 9 and 10.
            pstmt.setInt(SEARCH_PARAM_COUNT + 1, limit);
            pstmt.setInt(SEARCH_PARAM_COUNT + 2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(ResultSetMapper.mapJudgment(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error in searchJudgments: {}", e.getMessage(), e);
            throw e;
        }
        return list;
    }

    @Override
    public int getFilteredJudgmentCount(String type, String keyword) throws SQLException {
        // Passing null for stage and authority makes the four-argument version skip those filters,
        // so only type and keyword apply.
        return getFilteredJudgmentCount(type, null, null, keyword);
    }

    @Override
    public int getFilteredJudgmentCount(String type, String stage, String authority, String keyword)
            throws SQLException {
        int count = 0;
        // WHERE 1=1 lets every optional filter be appended the same way as an AND clause, whether
        // or not another filter comes before it.
        StringBuilder sql = new StringBuilder(
                "SELECT COUNT(*) FROM judgments j " +
                "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON l.client_id = c.id WHERE 1=1");
        // Only null or exactly "all" turns off the type filter, and type is compared without
        // trimming. Stage and authority are skipped when blank and bound trimmed.
        if (type != null && !type.equals("all"))
            sql.append(" AND j.type = ?");
        if (stage != null && !stage.trim().isEmpty())
            sql.append(" AND j.stage = ?");
        if (authority != null && !authority.trim().isEmpty())
            sql.append(" AND j.authority_name = ?");
        if (keyword != null && !keyword.trim().isEmpty())
            sql.append(" AND ").append(JUDGMENT_SEARCH_CONDITION);

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            // These binding conditions must mirror the append conditions above, in the same order,
            // or the placeholders shift. With type and keyword set and stage and authority blank,
            // type binds at 1 and the search pattern at 2 through 9.
            int idx = 1;
            if (type != null && !type.equals("all"))
                pstmt.setString(idx++, type);
            if (stage != null && !stage.trim().isEmpty())
                pstmt.setString(idx++, stage.trim());
            if (authority != null && !authority.trim().isEmpty())
                pstmt.setString(idx++, authority.trim());
            if (keyword != null && !keyword.trim().isEmpty())
                bindSearchParams(pstmt, idx, keyword.trim());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    count = rs.getInt(1);
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getFilteredJudgmentCount: {}", e.getMessage(), e);
            throw e;
        }
        return count;
    }

    @Override
    public List<Judgment> getJudgmentsFiltered(int offset, int limit,
                                                String type, String stage, String authority,
                                                String keyword) throws SQLException {
        List<Judgment> list = new ArrayList<>();
        // Applies the same filters as getFilteredJudgmentCount, so a page and its total agree;
        // keep the two condition lists in step when changing either one.
        StringBuilder sql = new StringBuilder(
                "SELECT j.*, c.name as client_name FROM judgments j " +
                "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON l.client_id = c.id WHERE 1=1");
        if (type != null && !type.equals("all"))
            sql.append(" AND j.type = ?");
        if (stage != null && !stage.trim().isEmpty())
            sql.append(" AND j.stage = ?");
        if (authority != null && !authority.trim().isEmpty())
            sql.append(" AND j.authority_name = ?");
        if (keyword != null && !keyword.trim().isEmpty())
            sql.append(" AND ").append(JUDGMENT_SEARCH_CONDITION);
        sql.append(" ORDER BY j.judgment_date DESC LIMIT ? OFFSET ?");

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            int idx = 1;
            if (type != null && !type.equals("all"))
                pstmt.setString(idx++, type);
            if (stage != null && !stage.trim().isEmpty())
                pstmt.setString(idx++, stage.trim());
            if (authority != null && !authority.trim().isEmpty())
                pstmt.setString(idx++, authority.trim());
            if (keyword != null && !keyword.trim().isEmpty()) {
                bindSearchParams(pstmt, idx, keyword.trim());
                // The index moves past the search placeholders so that limit and offset land after
                // them. For example, with type, authority and a keyword set, type is 1, authority
                // 2, the search pattern 3 to 10, limit 11 and offset 12.
                idx += SEARCH_PARAM_COUNT;
            }
            pstmt.setInt(idx++, limit);
            pstmt.setInt(idx, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    list.add(ResultSetMapper.mapJudgment(rs));
            }
        } catch (SQLException e) {
            LOGGER.error("Error in getJudgmentsFiltered: {}", e.getMessage(), e);
            throw e;
        }
        return list;
    }
}
