/*
 * Stores and queries litigant rows and their per-lawsuit roles over JDBC. Every method opens its
 * own connection from DatabaseManager.getConnection and closes it with try-with-resources, so the
 * methods share no state. ResultSetMapper turns rows into objects, and saveLitigant chooses
 * between insert and update by id. The search and page methods share one ordering and paging
 * scheme: ORDER BY name with LIMIT and OFFSET. Roles live in the lawsuit_litigant_roles table but
 * reach callers as one pipe-joined string per litigant, which saveLitigantRoles splits and
 * loadLitigantRoles rebuilds.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LitigantDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcLitigantDao implements LitigantDao {
    private static final Logger logger = LoggerFactory.getLogger(JdbcLitigantDao.class);

    @Override
    public void addLitigant(Litigant litigant) throws SQLException {
        // The 13 placeholders are bound below in this column order; created_date comes from the
        // clock rather than from the Litigant, and id is left for the database to assign.
        String sql = "INSERT INTO litigants(lawsuit_id, name, phone, secondary_phone, email, litigant_type, national_id, commercial_register, id_issuing_authority, marital_status, address, attachments_folder, created_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS is requested so the new id can be read back after the insert
        // succeeds.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Epoch milliseconds, stored as a plain long.
            long createdDate = System.currentTimeMillis();
            // A lawsuit id of zero or below means no lawsuit and is stored as SQL NULL rather than
            // 0.
            if (litigant.getLawsuitId() > 0) {
                pstmt.setInt(1, litigant.getLawsuitId());
            } else {
                pstmt.setNull(1, java.sql.Types.INTEGER);
            }
            pstmt.setString(2, litigant.getName());
            pstmt.setString(3, litigant.getPhone());
            pstmt.setString(4, litigant.getSecondaryPhone());
            pstmt.setString(5, litigant.getEmail());
            pstmt.setString(6, litigant.getLitigantType());
            pstmt.setString(7, litigant.getNationalId());
            pstmt.setString(8, litigant.getCommercialRegister());
            pstmt.setString(9, litigant.getIdIssuingAuthority());
            pstmt.setString(10, litigant.getMaritalStatus());
            pstmt.setString(11, litigant.getAddress());
            pstmt.setString(12, litigant.getAttachmentsFolder());
            pstmt.setLong(13, createdDate);
            logger.debug("Executing addLitigant with updated parameters for: {}", litigant.getName());
            int affectedRows = pstmt.executeUpdate();
            logger.info("Litigant add operation affected {} rows.", affectedRows);
            // The generated key is read only when a row was inserted, and it is written back into
            // the passed object. A later saveLitigant call on the same object therefore goes to
            // updateLitigant.
            if (affectedRows > 0) {
                try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        litigant.setId(generatedKeys.getInt(1));
                        logger.info("Litigant added to DB with ID: {}", litigant.getId());
                    }
                }
            } else { logger.warn("No Litigant ID was generated."); }
        } catch (SQLException e) { logger.error("Error in addLitigant: {}", e.getMessage(), e); throw e; }
    }
    @Override
    public void updateLitigant(Litigant litigant) throws SQLException {
        // Every column except created_date is rewritten, so the creation time set by addLitigant
        // survives; parameter 13 binds the litigant's own id for the WHERE clause.
        String sql = "UPDATE litigants SET lawsuit_id = ?, name = ?, phone = ?, secondary_phone = ?, email = ?, litigant_type = ?, national_id = ?, commercial_register = ?, id_issuing_authority = ?, marital_status = ?, address = ?, attachments_folder = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Same rule as in addLitigant: a lawsuit id of zero or below becomes SQL NULL.
            if (litigant.getLawsuitId() > 0) {
                pstmt.setInt(1, litigant.getLawsuitId());
            } else {
                pstmt.setNull(1, java.sql.Types.INTEGER);
            }
            pstmt.setString(2, litigant.getName());
            pstmt.setString(3, litigant.getPhone());
            pstmt.setString(4, litigant.getSecondaryPhone());
            pstmt.setString(5, litigant.getEmail());
            pstmt.setString(6, litigant.getLitigantType());
            pstmt.setString(7, litigant.getNationalId());
            pstmt.setString(8, litigant.getCommercialRegister());
            pstmt.setString(9, litigant.getIdIssuingAuthority());
            pstmt.setString(10, litigant.getMaritalStatus());
            pstmt.setString(11, litigant.getAddress());
            pstmt.setString(12, litigant.getAttachmentsFolder());
            pstmt.setInt(13, litigant.getId());
            logger.info("Executing updateLitigant for ID: {}", litigant.getId());
            // The affected row count is not checked, so an id with no matching row changes nothing
            // and the method returns normally.
            pstmt.executeUpdate();
        } catch (SQLException e) { logger.error("Error in updateLitigant for ID {}: {}", litigant.getId(), e.getMessage(), e); throw e; }
    }

    @Override
    public void saveLitigant(Litigant litigant) throws SQLException {
        // An id above zero means the row already exists. An id of 0 or below, as on a fresh
        // object, triggers an insert, which then sets the id.
        if (litigant.getId() > 0) { updateLitigant(litigant); } else { addLitigant(litigant); }
    }

    @Override
    public void deleteLitigant(int litigantId) throws SQLException {
        String sql = "DELETE FROM litigants WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) { pstmt.setInt(1, litigantId);
            logger.info("Executing deleteLitigant for ID: {}", litigantId);
            // Deleting an id that has no row is not treated as an error.
            pstmt.executeUpdate();
        } catch (SQLException e) { logger.error("Error in deleteLitigant for ID {}: {}", litigantId, e.getMessage(), e); throw e; }
    }

    @Override
    public List<Litigant> getLitigantsByLawsuitId(int lawsuitId) throws SQLException {
        List<Litigant> litigants = new ArrayList<>();
        // Membership comes from the roles table, not from litigants.lawsuit_id, so only litigants
        // with a saved role row for this lawsuit are returned.
        String sql = "SELECT l.* FROM litigants l " +
                "JOIN lawsuit_litigant_roles llr ON l.id = llr.litigant_id " +
                "WHERE llr.lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            logger.debug("Executing CORRECTED getLitigantsByLawsuitId for lawsuit ID: {}", lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) { litigants.add(ResultSetMapper.mapLitigant(rs));
                }
            }
        } catch (SQLException e) {
            logger.error("Error in getLitigantsByLawsuitId for lawsuit ID {}: {}", lawsuitId, e.getMessage(), e);
            throw e;
        }
        logger.info("Found {} litigants for lawsuit ID {} using the correct JOIN method.", litigants.size(), lawsuitId);
        return litigants;
    }

    @Override
    public List<Litigant> getAllLitigants() throws SQLException {
        List<Litigant> litigants = new ArrayList<>();
        // No ORDER BY and no paging: this returns the whole table in whatever order the database
        // gives.
        String sql = "SELECT * FROM litigants";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) { logger.info("Executing getAllLitigants");
            while (rs.next()) { litigants.add(ResultSetMapper.mapLitigant(rs));
            }
        } catch (SQLException e) { logger.error("Error in getAllLitigants: {}", e.getMessage(), e); throw e; }
        return litigants;
    }

    @Override
    public List<Litigant> searchLitigants(String searchTerm, int page, int pageSize) throws SQLException {
        List<Litigant> litigants = new ArrayList<>();

        // Empty search falls back to plain paging
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            // A blank term gives exactly the same ordering and paging as getLitigantsPage.
            return getLitigantsPage(page, pageSize);
        }

        // The % on both sides lets LIKE match the term anywhere in a value; for example, a term
        // normalizing to 055 becomes %055% and matches any phone containing those digits.
        String normalizedSearch = "%" + TextUtils.normalizeText(searchTerm) + "%";
        // Name and address go through TextUtils.normalizedColumn on the column side, just as the
        // term goes through normalizeText. The other five columns use SQLite's COLLATE NOCASE for
        // case-insensitive matching.
        String sql = "SELECT * FROM litigants " +
                "WHERE " + TextUtils.normalizedColumn("name") + " LIKE ? " +
                "OR phone LIKE ? COLLATE NOCASE " +
                "OR secondary_phone LIKE ? COLLATE NOCASE " +
                "OR email LIKE ? COLLATE NOCASE " +
                "OR national_id LIKE ? COLLATE NOCASE " +
                "OR commercial_register LIKE ? COLLATE NOCASE " +
                "OR " + TextUtils.normalizedColumn("address") + " LIKE ? " +
                "ORDER BY name ASC LIMIT ? OFFSET ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Set the search parameter for all LIKE conditions (7 times)
            for (int i = 1; i <= 7; i++) {
                pstmt.setString(i, normalizedSearch);
            }

            pstmt.setInt(8, pageSize);  // LIMIT
            // page is bound unchanged as OFFSET, so it counts rows, not pages; for example, page
            // 40 with pageSize 20 returns rows 41 to 60 of the name-sorted matches.
            pstmt.setInt(9, page);      // OFFSET

            // There is no catch block here, so a SQLException reaches the caller without being
            // logged.
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    litigants.add(ResultSetMapper.mapLitigant(rs));
                }
            }
        }
        return litigants;
    }

    @Override
    public List<Litigant> searchLitigants(String searchTerm) throws SQLException {
        // Uses the same seven-column filter as the paged overload but returns every match; there
        // is no blank-term shortcut, so the term goes straight to normalizeText.
        String sql = "SELECT * FROM litigants " +
                "WHERE " + TextUtils.normalizedColumn("name") + " LIKE ? " +
                "OR phone LIKE ? COLLATE NOCASE " +
                "OR secondary_phone LIKE ? COLLATE NOCASE " +
                "OR email LIKE ? COLLATE NOCASE " +
                "OR national_id LIKE ? COLLATE NOCASE " +
                "OR commercial_register LIKE ? COLLATE NOCASE " +
                "OR " + TextUtils.normalizedColumn("address") + " LIKE ? " +
                "ORDER BY name ASC";

        List<Litigant> litigants = new ArrayList<>();
        String normalizedSearch = "%" + TextUtils.normalizeText(searchTerm) + "%";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Set the search term for all LIKE conditions (7 times)
            for (int i = 1; i <= 7; i++) {
                pstmt.setString(i, normalizedSearch);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    litigants.add(ResultSetMapper.mapLitigant(rs));
                }
            }
        }
        return litigants;
    }

    @Override
    public List<Litigant> getLitigantsPage(int page, int pageSize) throws SQLException {
        List<Litigant> litigants = new ArrayList<>();
        // As in searchLitigants, page is a row offset: page 0 with pageSize 20 gives the first 20
        // names.
        String sql = "SELECT * FROM litigants ORDER BY name ASC LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, pageSize);
            pstmt.setInt(2, page);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) { litigants.add(ResultSetMapper.mapLitigant(rs));
                }
            }
        }
        return litigants;
    }

    @Override
    public List<Lawsuit> getCasesByLitigantId(int litigantId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // Lawsuits are found through the lawsuit_id column on the litigant row, not through the
        // roles table that getLitigantsByLawsuitId reads. Results are sorted by case_number and
        // mapped with mapLawsuitFull.
        String sql = "SELECT DISTINCT l.* FROM lawsuits l\n" +
                "INNER JOIN litigants lit ON l.id = lit.lawsuit_id\n" +
                "WHERE lit.id = ?\n" +
                "ORDER BY l.case_number ASC\n";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, litigantId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) { lawsuits.add(ResultSetMapper.mapLawsuitFull(rs));
                }
            }
        }
        logger.debug("Found {} lawsuits for litigant ID: {}", lawsuits.size(), litigantId);
        return lawsuits;
    }

    @Override
    public void saveLitigantRoles(int lawsuitId, java.util.Map<Integer, String> litigantRoles) throws SQLException {
        // A null or empty map does nothing, and no row is ever deleted here, so roles for
        // litigants missing from the map stay in the table.
        if (litigantRoles == null || litigantRoles.isEmpty()) { return; }
        // INSERT OR REPLACE is SQLite syntax that replaces an existing row when the insert breaks
        // a unique or primary key. Resaving therefore overwrites a litigant's roles for this
        // lawsuit only if such a key covers that pair.
        String sql = "INSERT OR REPLACE INTO lawsuit_litigant_roles (lawsuit_id, litigant_id, primary_role, appeal_role, cassation_role) VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (java.util.Map.Entry<Integer, String> entry : litigantRoles.entrySet()) {
                Integer litigantId = entry.getKey();
                String roleData = entry.getValue();
                // Entries with a null id or a blank value add no row to the batch.
                if (litigantId == null || roleData == null || roleData.trim().isEmpty()) {
                    continue; // Skip invalid entries
                }
                pstmt.setInt(1, lawsuitId);
                pstmt.setInt(2, litigantId);
                // Each stage starts with the same default text, which stays in place for any stage
                // the value does not supply.
                String primaryRole = "غير محدد";
                String appealRole = "غير محدد";
                String cassationRole = "غير محدد";
                // The pipe is escaped because split takes a regex. "A|B" gives primary A, appeal B
                // and the default for cassation, while "A|B|C|D" ignores D. Java's split drops
                // trailing empty parts, so "A||" leaves appeal and cassation at the default, but
                // "|B" stores an empty primary role.
                if (roleData.contains("|")) {
                    String[] roles = roleData.split("\\|");
                    primaryRole = roles.length > 0 ? roles[0] : primaryRole;
                    appealRole = roles.length > 1 ? roles[1] : appealRole;
                    cassationRole = roles.length > 2 ? roles[2] : cassationRole;
                } else {
                    primaryRole = roleData; // No separator: the value is the primary role only
                }
                pstmt.setString(3, primaryRole);
                pstmt.setString(4, appealRole);
                pstmt.setString(5, cassationRole);
                pstmt.addBatch();
            }
            // results.length counts only the entries added to the batch, that is, the valid ones.
            int[] results = pstmt.executeBatch();
            logger.info("Saved {} litigant role records for lawsuit ID: {}", results.length, lawsuitId);
        } catch (SQLException e) {
            // A failed batch is logged and rethrown, so the caller learns that nothing was
            // saved.
            logger.error("Error saving litigant roles for lawsuit ID {}: {}", lawsuitId, e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public java.util.Map<Integer, String> loadLitigantRoles(int lawsuitId) throws SQLException {
        java.util.Map<Integer, String> litigantRoles = new java.util.HashMap<>();

        String sql = "SELECT litigant_id, primary_role, appeal_role, cassation_role " +
                "FROM lawsuit_litigant_roles WHERE lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            logger.debug("Loading litigant roles for lawsuit ID: {}", lawsuitId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // If several rows share a litigant id, the last one read replaces earlier ones
                    // in the map.
                    int litigantId = rs.getInt("litigant_id");

                    String primaryRole = rs.getString("primary_role");
                    String appealRole = rs.getString("appeal_role");
                    String cassationRole = rs.getString("cassation_role");

                    // Merge the roles into the pipe-separated format
                    String combinedRole = String.join("|",
                            primaryRole != null ? primaryRole : "غير محدد",
                            appealRole != null ? appealRole : "غير محدد",
                            cassationRole != null ? cassationRole : "غير محدد"
                    );

                    // Null columns become the default text, so every value always has three parts;
                    // a row with only a primary role X becomes X followed by two defaults, which
                    // saveLitigantRoles splits back into the same three columns.
                    litigantRoles.put(litigantId, combinedRole);
                }
            }

        } catch (SQLException e) {
            logger.error("Error loading litigant roles for lawsuit ID {}: {}", lawsuitId, e.getMessage(), e);
            throw e;
        }

        logger.info("Loaded {} litigant roles for lawsuit ID: {}", litigantRoles.size(), lawsuitId);
        return litigantRoles;
    }

    @Override
    public void updateLitigantsWithLawsuitId(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException {
        // Only the map's keys are used; the role strings are ignored. Each listed litigant gets
        // lawsuit_id set, which is the column getCasesByLitigantId joins on. Unknown ids update
        // nothing, and a SQLException reaches the caller without being logged.
        String sql = "UPDATE litigants SET lawsuit_id = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            for (Integer litigantId : litigantRoles.keySet()) {
                pstmt.setInt(1, lawsuitId);
                pstmt.setInt(2, litigantId);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        }
    }

}
