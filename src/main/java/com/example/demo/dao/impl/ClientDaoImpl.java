/*
 * Stores, reads and deletes client rows over connections from DatabaseManager, and turns each
 * result row into a Client through ResultSetMapper. Insert and delete run as explicit
 * transactions, so the CounterStore totals change on the same connection and commit or roll back
 * together with the row change. Before a client is deleted, its dependent lawsuits, sessions,
 * procedures, reports, investigations, experts and tasks are counted, and each counter is then
 * lowered by its count. Fee totals are recomputed from fee_items inside a connection the caller
 * passes in. Reads come as full, paged or keyword-filtered lists, and a count method uses the same
 * filter as the search.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.ClientDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Client;
import com.example.demo.utilities.CounterStore;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ClientDao} for managing client-related database operations.
 * <p>
 * Supports full CRUD, lookup by lawsuit ID, and filtered listing.
 * Keeps the stored entity counters in sync and aggregates fee items.
 */
public class ClientDaoImpl implements ClientDao {
    /**
     * Shared by every instance; arguments are passed as placeholders, so no message is built when
     * the level is off.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientDaoImpl.class);

    /**
     * Auto-commit is turned off so the insert and the counter increment form one unit. Passing
     * conn to CounterStore keeps the increment inside this transaction. Returns -1 when no key
     * comes back; on success the new id is also written into the Client that was passed in.
     */
    @Override
    public int addClient(Client client) throws SQLException {
        String sql = "INSERT INTO clients(name, phone, secondary_phone, email, client_type, national_id, commercial_register, id_issuing_authority, marital_status, tax_card, address, created_date, attachments_folder, total_fees, paid_fees, remaining_fees, client_source, external_source) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Stays -1 unless the driver returns a generated key, and that is what the caller gets
        // when nothing was inserted.
        int generatedId = -1;
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                conn.setAutoCommit(false);
                try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    // Read once before binding, so the created_date fallback is a single instant.
                    long currentTime = System.currentTimeMillis();
                    pstmt.setString(1, client.getName());
                    pstmt.setString(2, client.getPhone());
                    pstmt.setString(3, client.getSecondaryPhone());
                    pstmt.setString(4, client.getEmail());
                    pstmt.setString(5, client.getClientType());
                    pstmt.setString(6, client.getNationalId());
                    pstmt.setString(7, client.getCommercialRegister());
                    pstmt.setString(8, client.getIdIssuingAuthority());
                    pstmt.setString(9, client.getMaritalStatus());
                    pstmt.setString(10, client.getTaxCard());
                    pstmt.setString(11, client.getAddress());
                    // A non-null created date is taken in the JVM's default zone and stored as
                    // epoch milliseconds. A null one gets the current time, so created_date is
                    // never bound as null.
                    pstmt.setLong(12, client.getCreatedDate() != null ? client.getCreatedDate().atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() : currentTime);
                    pstmt.setString(13, client.getAttachmentsFolder());
                    // The three fee values are copied from the model as given; nothing here checks
                    // that remaining equals total minus paid.
                    pstmt.setDouble(14, client.getTotalFees());
                    pstmt.setDouble(15, client.getPaidFees());
                    pstmt.setDouble(16, client.getRemainingFees());
                    pstmt.setString(17, client.getClientSource());
                    pstmt.setString(18, client.getExternalSource());

                    LOGGER.debug("Executing addClient with parameters: [Name={}, Phone={}, Folder={}, Address={}]", client.getName(), client.getPhone(), client.getAttachmentsFolder(), client.getAddress());
                    int affectedRows = pstmt.executeUpdate();
                    LOGGER.info("Client add operation affected {} rows.", affectedRows);

                    // The counter is incremented whenever a row was inserted, even if the key
                    // result set is empty and generatedId stays -1.
                    if (affectedRows > 0) {
                        try (ResultSet rs = pstmt.getGeneratedKeys()) {
                            if (rs.next()) {
                                generatedId = rs.getInt(1);
                                client.setId(generatedId);
                                LOGGER.info("Generated Client ID: {}", generatedId);
                            }
                        }
                        // Update counter
                        CounterStore.adjustClientCount(1, conn);
                        LOGGER.debug("Client counter incremented by 1");
                    } else {
                        LOGGER.warn("No Client ID was generated for the new client.");
                    }
                }
                // One commit makes both the insert and the counter change durable; until it runs,
                // neither is committed on this connection.
                conn.commit();
            } catch (SQLException e) {
                // Undoes the insert and any counter change before rethrowing, so a failed add
                // leaves neither the row nor the counter change behind.
                conn.rollback();
                LOGGER.error("Transaction rolled back for addClient due to error.", e);
                throw e;
            }
        }
        return generatedId;
    }

    /**
     * Writes every descriptive column but leaves total_fees, paid_fees, remaining_fees and
     * created_date untouched; this class changes the fee columns through updateClientTotalFees.
     * Runs in auto-commit mode and ignores the affected-row count, so an unknown id updates
     * nothing and raises no error.
     */
    @Override
    public void updateClient(Client client) throws SQLException {
        // Fees are not updated from the model here
        String sql = "UPDATE clients SET name = ?, phone = ?, secondary_phone = ?, email = ?, client_type = ?, national_id = ?, commercial_register = ?, id_issuing_authority = ?, marital_status = ?, tax_card = ?, address = ?, attachments_folder = ?, client_source = ?, external_source = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, client.getName());
            pstmt.setString(2, client.getPhone());
            pstmt.setString(3, client.getSecondaryPhone());
            pstmt.setString(4, client.getEmail());
            pstmt.setString(5, client.getClientType());
            pstmt.setString(6, client.getNationalId());
            pstmt.setString(7, client.getCommercialRegister());
            pstmt.setString(8, client.getIdIssuingAuthority());
            pstmt.setString(9, client.getMaritalStatus());
            pstmt.setString(10, client.getTaxCard());
            pstmt.setString(11, client.getAddress());
            pstmt.setString(12, client.getAttachmentsFolder());
            pstmt.setString(13, client.getClientSource());
            pstmt.setString(14, client.getExternalSource());
            // The id is the only key, so Client.getId() must already hold the stored id, such as
            // the one addClient set.
            pstmt.setInt(15, client.getId());
            LOGGER.info("Executing updateClient (Info Only) for ID: {}", client.getId());
            pstmt.executeUpdate();
        }
    }

    /**
     * The counts are taken before the DELETE, so they reflect the related rows as they stood
     * before the client row was removed. All seven reads, the delete and the counter changes share
     * one transaction.
     */
    @Override
    public void deleteClient(int clientId) throws SQLException {
        String deleteSql = "DELETE FROM clients WHERE id = ?";
        
        // SQL to count all related data for adjusting counters
        String countLawsuitsSql = "SELECT COUNT(*) FROM lawsuits WHERE client_id = ?";
        // Sessions, execution procedures and tasks link through lawsuit_id, while police reports,
        // prosecutions and experts link through case_id. Each is matched against the ids of this
        // client's lawsuits.
        String countSessionsSql = "SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countExecutionsSql = "SELECT COUNT(*) FROM execution_procedures WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countPoliceReportsSql = "SELECT COUNT(*) FROM police_reports WHERE case_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countProsecutionsSql = "SELECT COUNT(*) FROM prosecution_investigations WHERE case_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countExpertsSql = "SELECT COUNT(*) FROM experts WHERE case_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        // A task is counted if it belongs to one of the client's lawsuits, to the client directly,
        // or both. Because the test is one OR per row, a task matching both conditions still
        // counts once.
        String countTasksSql = "SELECT COUNT(*) FROM administrative_tasks WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id = ?) OR client_id = ?";

        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                // From here the counts, the delete and every counter adjustment commit or roll
                // back together.
                conn.setAutoCommit(false);
                LOGGER.info("Starting transaction for deleteClient for ID: {}", clientId);
                // Count all related data before deletion
                int lawsuitCount = 0, sessionCount = 0, executionCount = 0, policeReportCount = 0, 
                    prosecutionCount = 0, expertCount = 0, taskCount = 0;
                
                try (PreparedStatement pstmt = conn.prepareStatement(countLawsuitsSql)) {
                    pstmt.setInt(1, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // COUNT(*) returns one row even when nothing matches, which gives 0 and
                        // leaves the counter alone later.
                        if (rs.next()) lawsuitCount = rs.getInt(1);
                    }
                }
                
                try (PreparedStatement pstmt = conn.prepareStatement(countSessionsSql)) {
                    pstmt.setInt(1, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) sessionCount = rs.getInt(1);
                    }
                }
                
                try (PreparedStatement pstmt = conn.prepareStatement(countExecutionsSql)) {
                    pstmt.setInt(1, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) executionCount = rs.getInt(1);
                    }
                }
                
                try (PreparedStatement pstmt = conn.prepareStatement(countPoliceReportsSql)) {
                    pstmt.setInt(1, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) policeReportCount = rs.getInt(1);
                    }
                }
                
                try (PreparedStatement pstmt = conn.prepareStatement(countProsecutionsSql)) {
                    pstmt.setInt(1, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) prosecutionCount = rs.getInt(1);
                    }
                }
                
                try (PreparedStatement pstmt = conn.prepareStatement(countExpertsSql)) {
                    pstmt.setInt(1, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) expertCount = rs.getInt(1);
                    }
                }
                
                try (PreparedStatement pstmt = conn.prepareStatement(countTasksSql)) {
                    pstmt.setInt(1, clientId);
                    // The same id binds both placeholders: the lawsuit subquery and the direct
                    // client_id test.
                    pstmt.setInt(2, clientId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) taskCount = rs.getInt(1);
                    }
                }

                int affectedRows;
                try (PreparedStatement pstmt = conn.prepareStatement(deleteSql)) {
                    pstmt.setInt(1, clientId);
                    LOGGER.info("Executing deleteClient for ID: {}", clientId);
                    // affectedRows is 0 when no client has this id. No counter is then touched,
                    // and the transaction commits with only the reads in it.
                    affectedRows = pstmt.executeUpdate();
                }

                // Update all counters if deletion was successful
                if (affectedRows > 0) {
                    // Each counter is lowered by the number counted before the delete, and zero
                    // counts are skipped. Example: a client with 2 lawsuits and 5 sessions lowers
                    // the client counter by 1, lawsuits by 2 and sessions by 5, and nothing else.
                    CounterStore.adjustClientCount(-1, conn);
                    if (lawsuitCount != 0) CounterStore.adjustLawsuitCount(-lawsuitCount, conn);
                    if (sessionCount != 0) CounterStore.adjustSessionCount(-sessionCount, conn);
                    if (executionCount != 0) CounterStore.adjustExecutionProcedureCount(-executionCount, conn);
                    if (policeReportCount != 0) CounterStore.adjustPoliceReportCount(-policeReportCount, conn);
                    if (prosecutionCount != 0) CounterStore.adjustProsecutionInvestigationCount(-prosecutionCount, conn);
                    if (expertCount != 0) CounterStore.adjustExpertCount(-expertCount, conn);
                    if (taskCount != 0) CounterStore.adjustAdministrativeTaskCount(-taskCount, conn);
                }
                conn.commit();
                LOGGER.info("Transaction for deleteClient committed successfully.");
            } catch (SQLException e) {
                // Discards the delete and any counter adjustments already made on this connection,
                // then rethrows to the caller.
                conn.rollback();
                LOGGER.error("Rolling back transaction for deleteClient due to error.", e);
                throw e;
            }
        }
    }

    /**
     * Returns null when no row has the id; otherwise the single matching row is mapped.
     */
    @Override
    public Client getClientById(int id) throws SQLException {
        String sql = "SELECT * FROM clients WHERE id = ?";
        Client client = null;
        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    client = ResultSetMapper.mapClient(rs);
                }
            }
        }
        return client;
    }

    /**
     * Follows lawsuits.client_id, so it finds the one client recorded on the lawsuit row itself,
     * not the clients listed in lawsuit_client_roles. Returns null when the lawsuit is missing or
     * points at no existing client.
     */
    @Override
    public Client getClientByLawsuitId(int lawsuitId) throws SQLException {
        // Looks up the client through the lawsuit's client_id column
        String sql = "SELECT c.* FROM clients c INNER JOIN lawsuits l ON c.id = l.client_id WHERE l.id = ?";
        Client client = null;
        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    client = ResultSetMapper.mapClient(rs);
                }
            }
        }
        return client;
    }

    /**
     * Returns every client linked through lawsuit_client_roles, or an empty list. A client with
     * several role rows on the same lawsuit appears once per row. If this query throws
     * SQLException, the error is logged at info level and the result is replaced by the client
     * from getClientByLawsuitId, so the caller gets at most one client instead of an exception. An
     * exception from that fallback still propagates.
     */
    @Override
    public List<Client> getClientsByLawsuitId(int lawsuitId) throws SQLException {
        List<Client> clients = new ArrayList<>();
        // Uses the many-to-many table lawsuit_client_roles
        String sql = "SELECT c.* FROM clients c INNER JOIN lawsuit_client_roles lcr ON c.id = lcr.client_id WHERE lcr.lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    clients.add(ResultSetMapper.mapClient(rs));
                }
            }
        } catch (SQLException e) {
            // On failure, fall back to the single-client lookup
            LOGGER.info("Falling back to single client method for lawsuit ID: {}", lawsuitId);
            Client single = getClientByLawsuitId(lawsuitId);
            if (single != null) clients.add(single);
        }
        return clients;
    }

    /**
     * Loads every row without paging, in whatever order the database returns them; an empty table
     * gives an empty list.
     */
    @Override
    public List<Client> getAllClients() throws SQLException {
        List<Client> clients = new ArrayList<>();
        String sql = "SELECT * FROM clients";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                clients.add(ResultSetMapper.mapClient(rs));
            }
        }
        return clients;
    }

    /**
     * Works on the caller's connection and neither commits nor closes it, so the caller owns the
     * transaction. total_fees becomes the sum of the client's fee items, and remaining_fees is
     * recomputed from the stored paid_fees in the same statement. Example: fee items of 300 and
     * 200 with paid_fees 150 give total 500 and remaining 350.
     */
    @Override
    public void updateClientTotalFees(int clientId, Connection conn) throws SQLException {
        double totalFees = getTotalFeesForClient(clientId, conn);
        try (PreparedStatement pstmt = conn.prepareStatement(
                "UPDATE clients SET total_fees = ?, remaining_fees = ? - paid_fees WHERE id = ?")) {
            pstmt.setDouble(1, totalFees);
            // Binding the total a second time makes remaining_fees use the new total rather than
            // the column's previous value.
            pstmt.setDouble(2, totalFees);
            pstmt.setInt(3, clientId);
            pstmt.executeUpdate();
            LOGGER.info("[DB] Updated total_fees for client {} to {}", clientId, totalFees);
        }
    }
    
    /**
     * SUM yields SQL NULL when the client has no fee items, and getDouble reads NULL as 0.0, so
     * such a client gets 0.0. The connection is left open for the caller.
     */
    @Override
    public double getTotalFeesForClient(int clientId, Connection conn) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(
             "SELECT SUM(amount) FROM fee_items WHERE client_id = ?")) {
            pstmt.setInt(1, clientId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) return rs.getDouble(1);
            }
        }
        return 0.0;
    }

    /**
     * Counts the rows in the clients table directly rather than reading the CounterStore total.
     */
    @Override
    public int getTotalClientCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM clients";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) return rs.getInt(1);
        }
        return 0;
    }

    /**
     * Rows are sorted by name before paging. LIMIT binds first and OFFSET second, matching the
     * placeholder order in the SQL. Example: offset 20 with limit 10 returns the 21st to 30th
     * clients by name.
     */
    @Override
    public List<Client> getClientsPage(int offset, int limit) throws SQLException {
        List<Client> clients = new ArrayList<>();
        String sql = "SELECT * FROM clients ORDER BY name ASC LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    clients.add(ResultSetMapper.mapClient(rs));
                }
            }
        }
        return clients;
    }

    @Override
    public List<Client> searchClients(String keyword, int offset, int limit) throws SQLException {
        // A null or blank keyword means no filter, so the plain name-ordered page is returned.
        if (keyword == null || keyword.trim().isEmpty()) {
            return getClientsPage(offset, limit);
        }
        List<Client> clients = new ArrayList<>();
        
        // Search by normalized name, phone, or national ID
        String sql = "SELECT * FROM clients WHERE " 
            + TextUtils.normalizedColumn("name") + " LIKE ? "
            + "OR LOWER(phone) LIKE ? "
            + "OR national_id LIKE ? COLLATE NOCASE "
            + "ORDER BY name ASC LIMIT ? OFFSET ?";
        
        // The keyword is normalized once and wrapped in % wildcards so it can match anywhere in a
        // value, and the same pattern is bound to all three conditions.
        String searchPattern = "%" + TextUtils.normalizeText(keyword) + "%";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, searchPattern);
            pstmt.setString(2, searchPattern);
            pstmt.setString(3, searchPattern);
            pstmt.setInt(4, limit);
            pstmt.setInt(5, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    clients.add(ResultSetMapper.mapClient(rs));
                }
            }
        }
        return clients;
    }

    /**
     * Uses the same WHERE clause and pattern as searchClients, so the count equals the number of
     * rows its paging can reach. A blank or null keyword falls back to the full table count.
     */
    @Override
    public int getFilteredClientCount(String keyword) throws SQLException {
        if (keyword == null || keyword.trim().isEmpty()) {
            return getTotalClientCount();
        }
        String sql = "SELECT COUNT(*) FROM clients WHERE " 
            + TextUtils.normalizedColumn("name") + " LIKE ? "
            + "OR LOWER(phone) LIKE ? "
            + "OR national_id LIKE ? COLLATE NOCASE";
        
        String searchPattern = "%" + TextUtils.normalizeText(keyword) + "%";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, searchPattern);
            pstmt.setString(2, searchPattern);
            pstmt.setString(3, searchPattern);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }
        return 0;
    }
}
