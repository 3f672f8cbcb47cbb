/*
 * Stores company records (Matter) in the companies table and partner records (CompanyPartner) in the
 * partners table through plain JDBC. Each method opens its own connection from
 * DatabaseManager.getConnection and closes it with try-with-resources, so no connection or
 * transaction is shared between calls. A multi-step method such as updateCompany therefore runs
 * its read and its write on separate connections. Inserts return the generated key and also write
 * it back into the passed object, while reads turn rows into objects through ResultSetMapper.
 * Timestamps are stored as epoch milliseconds and dates as their toString text.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.CompanyDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.CompanyPartner;
import com.example.demo.model.Matter;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of CompanyDao.
 * Handles company and partner persistence.
 */
public class CompanyPartnerDaoImpl implements CompanyDao {
    private static final Logger logger = LoggerFactory.getLogger(CompanyPartnerDaoImpl.class);

    // ==================== COMPANY OPERATIONS ====================

    @Override
    public int addCompany(Matter c) throws SQLException {
        // Forty columns and forty placeholders, and the setter indexes below follow this column
        // order exactly, so adding or moving a column means renumbering every later setter.
        String sql = """
            INSERT INTO companies (
                client_id, company_type, proposed_name, alternative_names,
                legal_form, capital, currency, paid_capital,
                main_activity, sub_activities, purpose,
                manager_name, manager_title, manager_national_id,
                manager_phone, manager_email, headquarters,
                governorate, city, postal_code,
                government_authority, other_authority, commercial_register_number,
                register_issue_date, register_expiry_date, register_issuer,
                register_status, tax_file_number, tax_card_number,
                tax_card_issue_date, tax_card_expiry_date, tax_office,
                chamber_membership_number, chamber_expiry_date, chamber_name,
                notes, attachments_folder, responsible_lawyer_id,
                created_date, updated_date
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // One timestamp is taken once and used for both created_date and updated_date, so a
            // fresh row always starts with equal values in both.
            long currentTime = System.currentTimeMillis();

            stmt.setInt(1, c.getClientId());
            stmt.setString(2, c.getMatterType());
            stmt.setString(3, c.getTitle());
            // The list is joined with commas, so a list holding A and B is stored as the single
            // text A,B, and a null list is stored as SQL NULL.
            stmt.setString(4, c.getAlternativeNames() != null ? String.join(",", c.getAlternativeNames()) : null);
            stmt.setString(5, c.getLegalForm());
            // Capital and paid capital are bound as doubles, not as exact decimals.
            stmt.setDouble(6, c.getCapital());
            stmt.setString(7, c.getCurrency());
            stmt.setDouble(8, c.getPaidCapital());
            stmt.setString(9, c.getMainActivity());
            stmt.setString(10, c.getSubActivities() != null ? String.join(",", c.getSubActivities()) : null);
            stmt.setString(11, c.getPurpose());
            stmt.setString(12, c.getManagerName());
            stmt.setString(13, c.getManagerTitle());
            stmt.setString(14, c.getManagerNationalId());
            stmt.setString(15, c.getManagerPhone());
            stmt.setString(16, c.getManagerEmail());
            stmt.setString(17, c.getHeadquarters());
            stmt.setString(18, c.getGovernorate());
            stmt.setString(19, c.getCity());
            stmt.setString(20, c.getPostalCode());
            stmt.setString(21, c.getGovernmentAuthority());
            stmt.setString(22, c.getOtherAuthority());
            stmt.setString(23, c.getCommercialRegisterNumber());
            // Dates are written as their toString text, and a null date stays SQL NULL;
            // getExpiringCompanies compares against this same text form.
            stmt.setString(24, c.getRegisterIssueDate() != null ? c.getRegisterIssueDate().toString() : null);
            stmt.setString(25, c.getClosedDate() != null ? c.getClosedDate().toString() : null);
            stmt.setString(26, c.getRegisterIssuer());
            stmt.setString(27, c.getRegisterStatus());
            stmt.setString(28, c.getTaxFileNumber());
            stmt.setString(29, c.getTaxCardNumber());
            stmt.setString(30, c.getTaxCardIssueDate() != null ? c.getTaxCardIssueDate().toString() : null);
            stmt.setString(31, c.getLastHearingDate() != null ? c.getLastHearingDate().toString() : null);
            stmt.setString(32, c.getTaxOffice());
            stmt.setString(33, c.getChamberMembershipNumber());
            stmt.setString(34, c.getJudgmentDate() != null ? c.getJudgmentDate().toString() : null);
            stmt.setString(35, c.getChamberName());
            stmt.setString(36, c.getNotes());
            stmt.setString(37, c.getAttachmentsFolder());
            // The responsible lawyer is optional, and setInt cannot take null, so a missing id is
            // bound as an explicit INTEGER NULL.
            if (c.getResponsibleLawyerId() != null) {
                stmt.setInt(38, c.getResponsibleLawyerId());
            } else {
                stmt.setNull(38, Types.INTEGER);
            }
            // Both timestamps are epoch milliseconds, which is what the created_date DESC
            // orderings in the list queries sort on.
            stmt.setLong(39, currentTime);
            stmt.setLong(40, currentTime);

            // The key can only be read after an insert that affected a row, which is why the
            // affected count is checked first.
            int affected = stmt.executeUpdate();
            if (affected > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        // The caller's object gets its new id here, so it can be passed straight
                        // to updateCompany or used as a partner's company id afterwards.
                        c.setId(id);
                        logger.info("Company added successfully with ID: {}", id);
                        return id;
                    }
                }
            }
            // Reached when no row was inserted or the driver returned no key; the passed object's
            // id is left unchanged in that case.
            throw new SQLException("Failed to add company, no ID obtained.");
        }
    }

    @Override
    public void updateCompany(Matter c) throws SQLException {
        // A null company is a silent no-op: no exception, no query and no log entry.
        if (c == null) return;
        
        // Fill in missing fields from the stored record before updating
        Matter existing = getCompanyById(c.getId());
        // When no stored row exists, nothing is merged, and the UPDATE below then matches zero
        // rows without raising an error.
        if (existing != null) {
            c.copyMissingFrom(existing);
        }

        // created_date is not in the SET list, so it keeps its insert value; 39 SET placeholders
        // plus the id in WHERE make 40 parameters.
        String sql = """
            UPDATE companies SET
                client_id = ?, company_type = ?, proposed_name = ?, alternative_names = ?,
                legal_form = ?, capital = ?, currency = ?, paid_capital = ?,
                main_activity = ?, sub_activities = ?, purpose = ?,
                manager_name = ?, manager_title = ?, manager_national_id = ?,
                manager_phone = ?, manager_email = ?, headquarters = ?,
                governorate = ?, city = ?, postal_code = ?,
                government_authority = ?, other_authority = ?, commercial_register_number = ?,
                register_issue_date = ?, register_expiry_date = ?, register_issuer = ?,
                register_status = ?, tax_file_number = ?, tax_card_number = ?,
                tax_card_issue_date = ?, tax_card_expiry_date = ?, tax_office = ?,
                chamber_membership_number = ?, chamber_expiry_date = ?, chamber_name = ?,
                notes = ?, attachments_folder = ?, responsible_lawyer_id = ?,
                updated_date = ?
            WHERE id = ?
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, c.getClientId());
            stmt.setString(2, c.getMatterType());
            stmt.setString(3, c.getTitle());
            // Same comma joining and NULL handling as in addCompany, so stored values read the
            // same whichever method wrote them.
            stmt.setString(4, c.getAlternativeNames() != null ? String.join(",", c.getAlternativeNames()) : null);
            stmt.setString(5, c.getLegalForm());
            stmt.setDouble(6, c.getCapital());
            stmt.setString(7, c.getCurrency());
            stmt.setDouble(8, c.getPaidCapital());
            stmt.setString(9, c.getMainActivity());
            stmt.setString(10, c.getSubActivities() != null ? String.join(",", c.getSubActivities()) : null);
            stmt.setString(11, c.getPurpose());
            stmt.setString(12, c.getManagerName());
            stmt.setString(13, c.getManagerTitle());
            stmt.setString(14, c.getManagerNationalId());
            stmt.setString(15, c.getManagerPhone());
            stmt.setString(16, c.getManagerEmail());
            stmt.setString(17, c.getHeadquarters());
            stmt.setString(18, c.getGovernorate());
            stmt.setString(19, c.getCity());
            stmt.setString(20, c.getPostalCode());
            stmt.setString(21, c.getGovernmentAuthority());
            stmt.setString(22, c.getOtherAuthority());
            stmt.setString(23, c.getCommercialRegisterNumber());
            // Dates use the same toString text as in addCompany, so expiry comparisons keep
            // working after an update.
            stmt.setString(24, c.getRegisterIssueDate() != null ? c.getRegisterIssueDate().toString() : null);
            stmt.setString(25, c.getClosedDate() != null ? c.getClosedDate().toString() : null);
            stmt.setString(26, c.getRegisterIssuer());
            stmt.setString(27, c.getRegisterStatus());
            stmt.setString(28, c.getTaxFileNumber());
            stmt.setString(29, c.getTaxCardNumber());
            stmt.setString(30, c.getTaxCardIssueDate() != null ? c.getTaxCardIssueDate().toString() : null);
            stmt.setString(31, c.getLastHearingDate() != null ? c.getLastHearingDate().toString() : null);
            stmt.setString(32, c.getTaxOffice());
            stmt.setString(33, c.getChamberMembershipNumber());
            stmt.setString(34, c.getJudgmentDate() != null ? c.getJudgmentDate().toString() : null);
            stmt.setString(35, c.getChamberName());
            stmt.setString(36, c.getNotes());
            stmt.setString(37, c.getAttachmentsFolder());
            if (c.getResponsibleLawyerId() != null) {
                stmt.setInt(38, c.getResponsibleLawyerId());
            } else {
                stmt.setNull(38, Types.INTEGER);
            }
            // Only updated_date is refreshed, with the current epoch milliseconds.
            stmt.setLong(39, System.currentTimeMillis());
            // The id is the last parameter because it belongs to the WHERE clause that follows all
            // the SET columns.
            stmt.setInt(40, c.getId());

            // The affected-row count is not checked, so an id with no stored row completes
            // normally and is still logged as updated.
            stmt.executeUpdate();
            logger.info("Company updated successfully with ID: {}", c.getId());
        }
    }

    @Override
    public void deleteCompany(int id) throws SQLException {
        // Only the companies row is removed; this method issues no statement against the partners
        // table.
        String sql = "DELETE FROM companies WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
            // The log line is written whether or not a row with this id existed, because the count
            // from executeUpdate is ignored.
            logger.info("Company deleted successfully with ID: {}", id);
        }
    }

    @Override
    public Matter getCompanyById(int id) throws SQLException {
        // Returns the first matching row mapped by ResultSetMapper, or null when no company has
        // this id.
        String sql = "SELECT * FROM companies WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return ResultSetMapper.mapCompany(rs);
                }
            }
        }
        return null;
    }

    @Override
    public List<Matter> getCompaniesByClientId(int clientId) throws SQLException {
        List<Matter> companies = new ArrayList<>();
        // Newest first, since created_date holds epoch milliseconds; a client with no companies
        // yields an empty list, never null.
        String sql = "SELECT * FROM companies WHERE client_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, clientId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    companies.add(ResultSetMapper.mapCompany(rs));
                }
            }
        }
        return companies;
    }

    @Override
    public List<Matter> getCompaniesByType(String type) throws SQLException {
        List<Matter> companies = new ArrayList<>();
        // Matches company_type exactly as stored; a null type binds SQL NULL, and since = NULL
        // matches nothing, the result is an empty list.
        String sql = "SELECT * FROM companies WHERE company_type = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, type);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    companies.add(ResultSetMapper.mapCompany(rs));
                }
            }
        }
        return companies;
    }

    @Override
    public List<Matter> getAllCompanies() throws SQLException {
        List<Matter> companies = new ArrayList<>();
        // No parameters are needed here, so a plain Statement is used and the ResultSet is closed
        // together with it.
        String sql = "SELECT * FROM companies ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                companies.add(ResultSetMapper.mapCompany(rs));
            }
        }
        return companies;
    }

    @Override
    public List<Matter> getExpiringCompanies(int days) throws SQLException {
        List<Matter> companies = new ArrayList<>();
        // The threshold is today plus the given days, so days 30 selects everything expiring
        // within the next 30 days, days 0 means today, and a negative value moves the limit into
        // the past.
        LocalDate threshold = LocalDate.now().plusDays(days);
        // A company is returned once if any of its three dates is at or before the threshold, and
        // dates that have already passed match too because there is no lower bound.
        String sql = """
            SELECT * FROM companies 
            WHERE (register_expiry_date IS NOT NULL AND register_expiry_date <= ?)
               OR (tax_card_expiry_date IS NOT NULL AND tax_card_expiry_date <= ?)
               OR (chamber_expiry_date IS NOT NULL AND chamber_expiry_date <= ?)
            ORDER BY register_expiry_date ASC
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The threshold is bound as toString text, the same form the add and update methods
            // write for these dates, and one value serves all three placeholders.
            String thresholdStr = threshold.toString();
            stmt.setString(1, thresholdStr);
            stmt.setString(2, thresholdStr);
            stmt.setString(3, thresholdStr);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    companies.add(ResultSetMapper.mapCompany(rs));
                }
            }
        }
        return companies;
    }

    // ==================== PARTNER OPERATIONS ====================

    @Override
    public int addPartner(CompanyPartner p) throws SQLException {
        // Fourteen columns and fourteen placeholders, bound below in this exact order.
        String sql = """
            INSERT INTO partners (
                company_id, name, partner_type, national_id, commercial_register,
                share_percentage, share_value, nationality, phone, email,
                address, notes, created_date, updated_date
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // One timestamp fills both created_date and updated_date, as in addCompany.
            long currentTime = System.currentTimeMillis();
            // The value from getCompanyId goes into company_id, and getPartnersByCompanyId filters
            // on that column.
            stmt.setInt(1, p.getCompanyId());
            stmt.setString(2, p.getName());
            stmt.setString(3, p.getPartyType());
            // getNationalId fills national_id and getCommercialRegister fills
            // commercial_register.
            stmt.setString(4, p.getNationalId());
            stmt.setString(5, p.getCommercialRegister());
            // getPercentage fills share_percentage, which getPartnersByCompanyId sorts on, and
            // getShareValue fills share_value.
            stmt.setDouble(6, p.getPercentage());
            stmt.setDouble(7, p.getShareValue());
            // getNationality fills the nationality column.
            stmt.setString(8, p.getNationality());
            stmt.setString(9, p.getPhone());
            stmt.setString(10, p.getEmail());
            stmt.setString(11, p.getAddress());
            stmt.setString(12, p.getNotes());
            stmt.setLong(13, currentTime);
            stmt.setLong(14, currentTime);
            int affected = stmt.executeUpdate();
            if (affected > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        // The generated key is written back into the passed partner as well as
                        // returned.
                        p.setId(id);
                        logger.info("Partner added successfully with ID: {}", id);
                        return id;
                    }
                }
            }
            // Reached when no row was inserted or no key came back; the partner's id stays
            // unchanged.
            throw new SQLException("Failed to add partner, no ID obtained.");
        }
    }

    @Override
    public void updatePartner(CompanyPartner p) throws SQLException {
        // created_date is not updated, so it keeps its insert value; the id comes last as the
        // WHERE parameter.
        String sql = """
            UPDATE partners SET
                company_id = ?, name = ?, partner_type = ?, national_id = ?,
                commercial_register = ?, share_percentage = ?, share_value = ?,
                nationality = ?, phone = ?, email = ?,
                address = ?, notes = ?, updated_date = ?
            WHERE id = ?
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The getter-to-column pairing here must stay identical to addPartner, or an update
            // would move values into other columns.
            stmt.setInt(1, p.getCompanyId());
            stmt.setString(2, p.getName());
            stmt.setString(3, p.getPartyType());
            stmt.setString(4, p.getNationalId());
            stmt.setString(5, p.getCommercialRegister());
            stmt.setDouble(6, p.getPercentage());
            stmt.setDouble(7, p.getShareValue());
            stmt.setString(8, p.getNationality());
            stmt.setString(9, p.getPhone());
            stmt.setString(10, p.getEmail());
            stmt.setString(11, p.getAddress());
            stmt.setString(12, p.getNotes());
            stmt.setLong(13, System.currentTimeMillis());
            stmt.setInt(14, p.getId());
            // The affected count is ignored, so an unknown id finishes without error and still
            // logs success.
            stmt.executeUpdate();
            logger.info("Partner updated successfully with ID: {}", p.getId());
        }
    }

    @Override
    public void deletePartner(int id) throws SQLException {
        // Removes only the partner row with this id; a missing id raises no error.
        String sql = "DELETE FROM partners WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
            logger.info("Partner deleted successfully with ID: {}", id);
        }
    }

    @Override
    public CompanyPartner getPartnerById(int id) throws SQLException {
        // Returns the single mapped partner, or null when no row has this id.
        String sql = "SELECT * FROM partners WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return ResultSetMapper.mapPartner(rs);
                }
            }
        }
        return null;
    }

    @Override
    public List<CompanyPartner> getPartnersByCompanyId(int companyId) throws SQLException {
        List<CompanyPartner> partners = new ArrayList<>();
        // Largest share_percentage first; a company with no partners yields an empty list.
        String sql = "SELECT * FROM partners WHERE company_id = ? ORDER BY share_percentage DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, companyId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    partners.add(ResultSetMapper.mapPartner(rs));
                }
            }
        }
        return partners;
    }
}
