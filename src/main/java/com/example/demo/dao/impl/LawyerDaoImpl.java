/*
 * Stores and reads lawyer accounts in the lawyers table through JDBC, handing each row to callers
 * as a User object whose general-purpose fields carry lawyer-specific columns. Every method opens
 * its own connection from DatabaseManager.getConnection() and closes it in try-with-resources, so
 * the class keeps no connection or other mutable state beyond its single shared instance. All
 * reads funnel through mapRow, and all writes bind the same User getters to the same columns, so
 * the field-to-column pairing in addLawyer, updateLawyer and mapRow must be changed together.
 * Timestamps are stored as epoch milliseconds and turned into LocalDateTime only when read.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LawyerDao;
import com.example.demo.model.User;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawyerDaoImpl implements LawyerDao {

    /**
     * One logger for the class, used to record each insert, update, delete and credential change.
     */
    private static final Logger logger = LoggerFactory.getLogger(LawyerDaoImpl.class);
    /**
     * Created lazily by getInstance; the private constructor means it is the only instance the
     * class hands out.
     */
    private static LawyerDaoImpl instance;

    private LawyerDaoImpl() {
    }

    /**
     * Returns the shared instance, creating it on first call; the second null check inside the
     * lock stops two threads that both saw null from each building their own instance.
     */
    public static LawyerDaoImpl getInstance() {
        if (instance == null) {
            synchronized (LawyerDaoImpl.class) {
                if (instance == null) {
                    instance = new LawyerDaoImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Rejects duplicates before inserting, then inserts and returns the generated id, also writing
     * it back into the passed User. The three checks run in order name, username, bar number, so a
     * lawyer clashing on several gets only the name error. A blank or null name, username or bar
     * number skips its check rather than failing.
     */
    @Override
    public int addLawyer(User lawyer) throws SQLException {
        if (lawyer.getName() != null && !lawyer.getName().trim().isEmpty()) {
            // Name comparison is case-insensitive through COLLATE NOCASE in getLawyerByName, which
            // SQLite applies only to ASCII letters.
            User existing = getLawyerByName(lawyer.getName().trim());
            if (existing != null) {
                throw new SQLException("يوجد محامٍ مسجل بنفس الاسم: " + existing.getName());
            }
        }
        // getCompanyName holds the login username for lawyers, as the insert below shows by
        // binding it to the username column.
        if (lawyer.getCompanyName() != null && !lawyer.getCompanyName().trim().isEmpty()) {
            if (usernameExists(lawyer.getCompanyName().trim())) {
                throw new SQLException("اسم المستخدم مسجل لمحامٍ آخر: " + lawyer.getCompanyName().trim());
            }
        }
        // getLicenseNumber is the bar registration number: it is checked here against
        // bar_association_number and bound to that column below.
        if (lawyer.getLicenseNumber() != null && !lawyer.getLicenseNumber().trim().isEmpty()) {
            User existingBarNumber = getLawyerByBarNumber(lawyer.getLicenseNumber().trim());
            if (existingBarNumber != null) {
                throw new SQLException("رقم القيد بالنقابة مسجل لمحامٍ آخر: " + existingBarNumber.getName());
            }
        }

        // The 23 placeholders follow the column order of this list exactly; adding a column means
        // inserting a placeholder and renumbering every later setXxx call.
        String sql = "INSERT INTO lawyers "
                + "(name, national_id, bar_association_number, license_number, phone, secondary_phone, "
                + "email, address, specialization, law_firm, office_name, username, password_hash, password_salt, "
                + "recovery_key_hash, security_question, security_answer_hash, role, is_active, notes, "
                + "attachments_folder, created_date, updated_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS is required so getGeneratedKeys below can read the new row id.
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // One timestamp taken once so created_date and updated_date of a new row are
            // identical.
            long now = System.currentTimeMillis();
            pstmt.setString(1, lawyer.getName());
            pstmt.setString(2, lawyer.getNationalId());
            // Bar number goes in column 3 and the license issuer field in column 4; mapRow
            // reverses this exact swap when reading.
            pstmt.setString(3, lawyer.getLicenseNumber());
            pstmt.setString(4, lawyer.getLicenseIssuer());
            pstmt.setString(5, lawyer.getPhone());
            pstmt.setString(6, lawyer.getSecondaryPhone());
            pstmt.setString(7, lawyer.getEmail());
            pstmt.setString(8, lawyer.getAddress());
            pstmt.setString(9, lawyer.getDepartment()); // mapped: specialization
            pstmt.setString(10, lawyer.getCity()); // mapped: law_firm
            pstmt.setString(11, lawyer.getRegion()); // mapped: office_name
            pstmt.setString(12, lawyer.getCompanyName()); // mapped: username
            // Whatever the User holds here is written as-is into password_hash and password_salt,
            // so callers set these fields to the already-derived values.
            pstmt.setString(13, lawyer.getCommercialRegister()); // mapped: password_hash
            pstmt.setString(14, lawyer.getPostalCode()); // mapped: password_salt
            // Country, fax and website carry recovery_key_hash, security_question and
            // security_answer_hash, matching the reads in mapRow.
            pstmt.setString(15, lawyer.getCountry());
            pstmt.setString(16, lawyer.getFax());
            pstmt.setString(17, lawyer.getWebsite());
            // A null role is stored as LAWYER, so new rows always get a role.
            pstmt.setString(18, lawyer.getRole() != null ? lawyer.getRole() : "LAWYER");
            // is_active is kept as an integer flag; mapRow treats only the value 1 as active.
            pstmt.setInt(19, lawyer.isActive() ? 1 : 0);
            pstmt.setString(20, lawyer.getNotes());
            pstmt.setString(21, lawyer.getAttachmentsFolder());
            pstmt.setLong(22, now);
            pstmt.setLong(23, now);

            pstmt.executeUpdate();

            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    lawyer.setId(id);
                    logger.info("Lawyer added with ID {}: {}", id, lawyer.getName());
                    return id;
                }
            }
        }

        // Reached only when the insert ran but returned no generated key row, so the caller still
        // sees a failure rather than an id of 0.
        throw new SQLException("Failed to add lawyer, no ID obtained.");
    }

    /**
     * Overwrites every column of the row with the given id from the User, including credential and
     * recovery columns, with no duplicate checks. A User built from scratch would therefore
     * replace stored hashes with whatever it holds, so callers normally start from one loaded via
     * mapRow. An id that matches no row updates nothing and raises no error.
     */
    @Override
    public void updateLawyer(User lawyer) throws SQLException {
        String sql = "UPDATE lawyers SET "
                + "name = ?, national_id = ?, bar_association_number = ?, "
                + "license_number = ?, phone = ?, secondary_phone = ?, "
                + "email = ?, address = ?, specialization = ?, "
                + "law_firm = ?, office_name = ?, username = ?, "
                + "password_hash = ?, password_salt = ?, "
                + "recovery_key_hash = ?, security_question = ?, security_answer_hash = ?, "
                + "role = ?, is_active = ?, notes = ?, "
                + "attachments_folder = ?, updated_date = ? "
                + "WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, lawyer.getName());
            pstmt.setString(2, lawyer.getNationalId());
            pstmt.setString(3, lawyer.getLicenseNumber());
            pstmt.setString(4, lawyer.getLicenseIssuer());
            pstmt.setString(5, lawyer.getPhone());
            pstmt.setString(6, lawyer.getSecondaryPhone());
            pstmt.setString(7, lawyer.getEmail());
            pstmt.setString(8, lawyer.getAddress());
            pstmt.setString(9, lawyer.getDepartment());
            pstmt.setString(10, lawyer.getCity());
            pstmt.setString(11, lawyer.getRegion());
            pstmt.setString(12, lawyer.getCompanyName());
            pstmt.setString(13, lawyer.getCommercialRegister());
            pstmt.setString(14, lawyer.getPostalCode());
            pstmt.setString(15, lawyer.getCountry());
            pstmt.setString(16, lawyer.getFax());
            pstmt.setString(17, lawyer.getWebsite());
            // Unlike addLawyer, a null role is written as null here.
            pstmt.setString(18, lawyer.getRole());
            pstmt.setInt(19, lawyer.isActive() ? 1 : 0);
            pstmt.setString(20, lawyer.getNotes());
            pstmt.setString(21, lawyer.getAttachmentsFolder());
            // Only updated_date is refreshed; created_date is not in the statement and stays as
            // inserted.
            pstmt.setLong(22, System.currentTimeMillis());
            pstmt.setInt(23, lawyer.getId());

            pstmt.executeUpdate();
            logger.info("Lawyer updated: ID {} - {}", lawyer.getId(), lawyer.getName());
        }
    }

    /**
     * Removes the row by id; a missing id affects zero rows and still logs the delete without
     * raising an error.
     */
    @Override
    public void deleteLawyer(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("DELETE FROM lawyers WHERE id = ?")) {
            pstmt.setInt(1, lawyerId);
            pstmt.executeUpdate();
            logger.info("Lawyer deleted: ID {}", lawyerId);
        }
    }

    /**
     * Returns the mapped row or null when no lawyer has that id.
     */
    @Override
    public User getLawyerById(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM lawyers WHERE id = ?")) {
                pstmt.setInt(1, lawyerId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return mapRow(rs);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null or blank usernames return null without a query; the trimmed value is matched
     * case-insensitively, so "Admin " finds a row stored as "admin".
     */
    @Override
    public User getLawyerByUsername(String username) throws SQLException {
        if (username == null || username.trim().isEmpty())
            return null;

        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn
                    .prepareStatement("SELECT * FROM lawyers WHERE username = ? COLLATE NOCASE")) {
                pstmt.setString(1, username.trim());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return mapRow(rs);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up by bar_association_number, the column that holds getLicenseNumber; LIMIT 1 returns
     * the first match if several rows share a number. Used by addLawyer for its duplicate check.
     */
    @Override
    public User getLawyerByBarNumber(String barNumber) throws SQLException {
        if (barNumber == null || barNumber.trim().isEmpty())
            return null;

        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT * FROM lawyers WHERE bar_association_number = ? COLLATE NOCASE LIMIT 1")) {
                pstmt.setString(1, barNumber.trim());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return mapRow(rs);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Trimmed, case-insensitive exact name match, used by addLawyer to block duplicate names;
     * returns null for blank input or no match.
     */
    @Override
    public User getLawyerByName(String name) throws SQLException {
        if (name == null || name.trim().isEmpty())
            return null;

        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT * FROM lawyers WHERE name = ? COLLATE NOCASE LIMIT 1")) {
                pstmt.setString(1, name.trim());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return mapRow(rs);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns every lawyer sorted by name, or an empty list when the table is empty.
     */
    @Override
    public List<User> getAllLawyers() throws SQLException {
        List<User> lawyers = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM lawyers ORDER BY name ASC")) {

            while (rs.next()) {
                lawyers.add(mapRow(rs));
            }
        }
        return lawyers;
    }

    /**
     * Same as getAllLawyers but limited to rows whose is_active flag is 1.
     */
    @Override
    public List<User> getActiveLawyers() throws SQLException {
        List<User> lawyers = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM lawyers WHERE is_active = 1 ORDER BY name ASC")) {

            while (rs.next()) {
                lawyers.add(mapRow(rs));
            }
        }
        return lawyers;
    }

    /**
     * Substring search across eleven columns; a null or blank keyword falls back to the full list.
     * For keyword " 050 " the pattern becomes "%050%", matching any phone, email, id or name
     * containing 050. Characters % and _ in the keyword act as LIKE wildcards.
     */
    @Override
    public List<User> searchLawyers(String keyword) throws SQLException {
        List<User> lawyers = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) {
            return getAllLawyers();
        }

        String searchPattern = "%" + keyword.trim() + "%";
        String sql = "SELECT * FROM lawyers WHERE name LIKE ? OR phone LIKE ? OR secondary_phone LIKE ? "
                + "OR email LIKE ? OR specialization LIKE ? OR bar_association_number LIKE ? "
                + "OR license_number LIKE ? OR law_firm LIKE ? OR office_name LIKE ? "
                + "OR username LIKE ? OR national_id LIKE ? "
                + "ORDER BY name ASC";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Eleven placeholders, one per LIKE in the query, all bound to the same pattern;
            // adding a searched column means raising this bound too.
            for (int i = 1; i <= 11; i++) {
                pstmt.setString(i, searchPattern);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawyers.add(mapRow(rs));
                }
            }
        }
        return lawyers;
    }

    /**
     * Returns one page of lawyers sorted by name; offset 20 with limit 10 yields the 21st to 30th
     * rows.
     */
    @Override
    public List<User> getLawyersPage(int offset, int limit) throws SQLException {
        List<User> lawyers = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        "SELECT * FROM lawyers ORDER BY name ASC LIMIT ? OFFSET ?")) {
            // SQL order is LIMIT then OFFSET, so limit binds to parameter 1 and offset to
            // parameter 2.
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawyers.add(mapRow(rs));
                }
            }
        }
        return lawyers;
    }

    /**
     * Total number of lawyer rows, active or not; 0 if the count query returns no row.
     */
    @Override
    public int getLawyerCount() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM lawyers")) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return 0;
    }

    /**
     * Counts each lawsuit once even when several of its stages match, through COUNT DISTINCT on
     * the lawsuit id. Both placeholders take the same lawyer id. Deleted stages are excluded in
     * the join condition.
     */
    @Override
    public int getLawyerActiveCasesCount(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            // Count distinct active lawsuits where this lawyer is responsible OR assigned to
            // an active stage
            String sql = "SELECT COUNT(DISTINCT l.id) FROM lawsuits l "
                    + "INNER JOIN litigation_stages s ON s.lawsuit_id = l.id AND s.is_deleted = 0 AND s.status = 'جارية' "
                    + "WHERE l.responsible_lawyer_id = ? OR s.lawyer_id = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawyerId);
                pstmt.setInt(2, lawyerId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * LEFT JOIN keeps lawsuits with no stages, so a lawsuit where the lawyer is responsible counts
     * even without any stage. A lawsuit with three stages assigned to the lawyer counts as 1, not
     * 3, because of DISTINCT.
     */
    @Override
    public int getLawyerTotalCasesCount(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            String sql = "SELECT COUNT(DISTINCT l.id) FROM lawsuits l "
                    + "LEFT JOIN litigation_stages s ON s.lawsuit_id = l.id AND s.is_deleted = 0 "
                    + "WHERE l.responsible_lawyer_id = ? OR s.lawyer_id = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawyerId);
                pstmt.setInt(2, lawyerId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Counts administrative tasks assigned to the lawyer, with no status filter.
     */
    @Override
    public int getLawyerTasksCount(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            String sql = "SELECT COUNT(*) FROM administrative_tasks WHERE assigned_lawyer_id = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawyerId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Stamps last_login with the current epoch milliseconds; updated_date is deliberately left
     * untouched so logging in does not count as an edit.
     */
    @Override
    public void updateLawyerLastLogin(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        "UPDATE lawyers SET last_login = ? WHERE id = ?")) {
            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setInt(2, lawyerId);
            pstmt.executeUpdate();
        }
    }

    /**
     * True when some lawyer already has this username, compared trimmed and case-insensitively;
     * blank or null input returns false without a query.
     */
    @Override
    public boolean usernameExists(String companyName) throws SQLException {
        if (companyName == null || companyName.trim().isEmpty())
            return false;

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        "SELECT COUNT(*) FROM lawyers WHERE username = ? COLLATE NOCASE")) {
            pstmt.setString(1, companyName.trim());
            try (ResultSet rs = pstmt.executeQuery()) {
                // COUNT(*) always yields one row, so the rs.next() guard only covers an empty
                // result and then reports false.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Maps a ResultSet row from lawyers table to the User model.
     */
    public static User mapRow(ResultSet rs) throws SQLException {
        User lawyer = new User();
        lawyer.setId(rs.getInt("id"));
        lawyer.setName(rs.getString("name"));
        lawyer.setNationalId(rs.getString("national_id"));
        // Reading column order here mirrors the write order in addLawyer, including the bar number
        // and license number swap on the licenseNumber and licenseIssuer fields.
        lawyer.setLicenseNumber(rs.getString("bar_association_number")); // رقم القيد بالنقابة
        lawyer.setLicenseIssuer(rs.getString("license_number")); // رقم الرخصة المهنية
        lawyer.setPhone(rs.getString("phone"));
        lawyer.setSecondaryPhone(rs.getString("secondary_phone"));
        lawyer.setEmail(rs.getString("email"));
        lawyer.setAddress(rs.getString("address"));
        lawyer.setDepartment(rs.getString("specialization")); // mapped: specialization
        lawyer.setCity(rs.getString("law_firm")); // mapped: law_firm
        lawyer.setRegion(rs.getString("office_name")); // mapped: office_name
        lawyer.setCompanyName(rs.getString("username")); // mapped: username
        lawyer.setCommercialRegister(rs.getString("password_hash"));
        lawyer.setPostalCode(rs.getString("password_salt"));
        // The recovery columns are read in their own try block so a result set lacking them still
        // maps; one failing column leaves it and any later ones in the block unset.
        try {
            lawyer.setCountry(rs.getString("recovery_key_hash"));
            lawyer.setFax(rs.getString("security_question"));
            lawyer.setWebsite(rs.getString("security_answer_hash"));
        } catch (SQLException ignored) {
            // left unset when the columns cannot be read
        }
        lawyer.setRole(rs.getString("role"));
        lawyer.setActive(rs.getInt("is_active") == 1);
        lawyer.setNotes(rs.getString("notes"));
        lawyer.setAttachmentsFolder(rs.getString("attachments_folder"));

        // getLong returns 0 for a SQL NULL, so the check below leaves createdAt unset for null or
        // non-positive values instead of producing the epoch start.
        long createdDateEpoch = rs.getLong("created_date");
        if (createdDateEpoch > 0) {
            // Conversion uses the JVM default time zone, so the same stored millis can show a
            // different clock time on machines with different zones.
            lawyer.setCreatedAt(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(createdDateEpoch),
                    ZoneId.systemDefault()));
        }

        // updated_date and last_login are read in separate try blocks so a missing column leaves
        // only that field unset without losing the rest of the row.
        try {
            long updatedDateEpoch = rs.getLong("updated_date");
            if (updatedDateEpoch > 0) {
                lawyer.setUpdatedAt(LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(updatedDateEpoch),
                        ZoneId.systemDefault()));
            }
        } catch (SQLException ignored) {
            // left unset when the column cannot be read
        }

        try {
            long lastLoginEpoch = rs.getLong("last_login");
            if (lastLoginEpoch > 0) {
                lawyer.setLastLogin(LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(lastLoginEpoch),
                        ZoneId.systemDefault()));
            }
        } catch (SQLException ignored) {
            // left unset when the column cannot be read
        }
        return lawyer;
    }

    /**
     * Login lookup: one trimmed value is tried against username, both phones, email, national id
     * and bar number. Ordering prefers active rows, then ADMIN rows, so if an inactive admin and
     * an active lawyer share a phone, the active lawyer is returned. Blank input returns null.
     */
    @Override
    public User getLawyerByIdentifier(String identifier) throws SQLException {
        if (identifier == null || identifier.trim().isEmpty())
            return null;
        String val = identifier.trim();
        String sql = "SELECT * FROM lawyers WHERE (username = ? COLLATE NOCASE OR phone = ? OR secondary_phone = ? OR email = ? COLLATE NOCASE OR national_id = ? OR bar_association_number = ?) ORDER BY is_active DESC, (CASE WHEN role = 'ADMIN' THEN 0 ELSE 1 END) LIMIT 1";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // All six placeholders receive the same value, one per column tested in the WHERE
            // clause.
            pstmt.setString(1, val);
            pstmt.setString(2, val);
            pstmt.setString(3, val);
            pstmt.setString(4, val);
            pstmt.setString(5, val);
            pstmt.setString(6, val);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
            }
        }
        return null;
    }

    /**
     * Replaces only the password hash and salt and refreshes updated_date; a null salt is stored
     * as an empty string rather than NULL.
     */
    @Override
    public void updatePassword(int id, String passwordHash, String salt) throws SQLException {
        String sql = "UPDATE lawyers SET password_hash = ?, password_salt = ?, updated_date = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, passwordHash);
            pstmt.setString(2, salt != null ? salt : "");
            pstmt.setLong(3, System.currentTimeMillis());
            pstmt.setInt(4, id);
            pstmt.executeUpdate();
            logger.info("Password updated for lawyer ID: {}", id);
        }
    }

    /**
     * Writes the three recovery columns, which mapRow exposes as country, fax and website, and
     * refreshes updated_date.
     */
    @Override
    public void updateRecoveryData(int id, String recoveryKeyHash, String securityQuestion, String securityAnswerHash)
            throws SQLException {
        String sql = "UPDATE lawyers SET recovery_key_hash = ?, security_question = ?, security_answer_hash = ?, updated_date = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, recoveryKeyHash);
            pstmt.setString(2, securityQuestion);
            pstmt.setString(3, securityAnswerHash);
            pstmt.setLong(4, System.currentTimeMillis());
            pstmt.setInt(5, id);
            pstmt.executeUpdate();
            logger.info("Recovery data updated for lawyer ID: {}", id);
        }
    }

    /**
     * Counts lawyers that are both ADMIN and active; inactive admins are not counted.
     */
    @Override
    public int countActiveAdmins() throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawyers WHERE role = 'ADMIN' AND is_active = 1";
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Active admins in ascending id order, so the earliest-created admin comes first.
     */
    @Override
    public List<User> getAdminLawyers() throws SQLException {
        List<User> admins = new ArrayList<>();
        String sql = "SELECT * FROM lawyers WHERE role = 'ADMIN' AND is_active = 1 ORDER BY id ASC";
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                admins.add(mapRow(rs));
            }
        }
        return admins;
    }

    /**
     * Finds an active admin whose national id and bar number both match, with the phone as an
     * optional extra filter matching either phone column. Returns null without a query only when
     * national id and bar number are both blank.
     */
    @Override
    public User findAdminByProfessionalCredentials(String natId, String barNum, String phone) throws SQLException {
        if ((natId == null || natId.trim().isEmpty()) && (barNum == null || barNum.trim().isEmpty())) {
            return null;
        }

        String cleanNatId = natId != null ? natId.trim() : "";
        String cleanBarNum = barNum != null ? barNum.trim() : "";
        String cleanPhone = phone != null ? phone.trim() : "";

        // The phone condition is appended only for a non-blank phone, and parameters 3 and 4 are
        // bound under the same condition below, keeping placeholder count and bindings in step.
        String sql = "SELECT * FROM lawyers WHERE role = 'ADMIN' AND is_active = 1 AND national_id = ? AND bar_association_number = ? "
                + (cleanPhone.isEmpty() ? "" : "AND (phone = ? OR secondary_phone = ?) ") + "LIMIT 1";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, cleanNatId);
            pstmt.setString(2, cleanBarNum);
            if (!cleanPhone.isEmpty()) {
                pstmt.setString(3, cleanPhone);
                pstmt.setString(4, cleanPhone);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return mapRow(rs);
                }
            }
        }
        return null;
    }
}
