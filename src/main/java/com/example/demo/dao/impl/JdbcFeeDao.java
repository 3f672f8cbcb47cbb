/*
 * Reads and writes the fee, payment, expense, trust-fund, fee-agreement, financial-state,
 * collection-receipt, awarded-fee and time-entry tables over JDBC, and every public method gets
 * its own connection from DatabaseManager.getConnection. Writes that change more than one table
 * run on one connection with auto-commit off, commit at the end, and roll back and rethrow on
 * SQLException. Examples are a client fee item with the client's cached total_fees, a client
 * payment with paid_fees, an expense with its trust-fund withdrawal, and an agreement header with
 * its detail row. Private helpers that take a Connection join the caller's transaction and never
 * commit. Lawsuit and company totals are not cached; they are summed from item, expense and
 * payment rows each time they are read.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.FeeDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Agreement;
import com.example.demo.model.ContingentFixedFee;
import com.example.demo.model.BillableItem;
import com.example.demo.model.CaseStage;
import com.example.demo.model.Fee;
import com.example.demo.model.FeeItem;
import com.example.demo.model.FeeRule;
import com.example.demo.model.FeeType;
import com.example.demo.model.FixedFee;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.Invoice;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.LawsuitStatus;
import com.example.demo.model.LedgerEntry;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.Mandate;
import com.example.demo.model.Payment;
import com.example.demo.model.PaymentRecord;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.PenaltyRecord;
import com.example.demo.model.Receivable;
import com.example.demo.model.SuccessFee;
import com.example.demo.model.TimeEntry;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.InputParser;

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
 * Centralized data access object for all fee and financial operations using
 * JDBC.
 */
public class JdbcFeeDao implements FeeDao {

    private static final Logger logger = LoggerFactory.getLogger(JdbcFeeDao.class);

    /**
     * Inserts a client fee item and recalculates that client's cached total_fees on the same
     * connection, so the two changes commit together or not at all. The generated item_id is
     * copied back onto the passed object. If the driver returns no key, the object's id stays as
     * it was and no error is raised.
     */
    @Override
    public void addFeeItem(BillableItem fi) throws SQLException {
        String sql = "INSERT INTO fee_items(client_id, description, amount, item_date) VALUES(?, ?, ?, ?)";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); // Start transaction
            logger.info("Starting transaction for addFeeItem for client ID: {}", fi.getClientId());

            // RETURN_GENERATED_KEYS is what makes getGeneratedKeys below return the new item_id;
            // without it the result set would be empty.
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, fi.getClientId());
                ps.setString(2, fi.getDescription());
                ps.setDouble(3, fi.getAmount());
                // item_date is stored as LocalDate.toString text (yyyy-MM-dd), which the DESC
                // sorts in the getters rely on. An absent date is bound as a VARCHAR NULL to match
                // that text column.
                if (fi.getItemDate() != null) {
                    ps.setString(4, fi.getItemDate().toString());
                } else {
                    ps.setNull(4, Types.VARCHAR);
                }
                ps.executeUpdate();

                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        // Writing the key back means the caller's object carries the new item_id
                        // as soon as this method returns.
                        fi.setItemId(rs.getInt(1));
                        logger.info("Fee item added with ID: {}", fi.getItemId());
                    }
                }
            }

            // Update total_fees in clients table by recalculating the total
            new ClientDaoImpl().updateClientTotalFees(fi.getClientId(), conn);

            // The commit comes after updateClientTotalFees has run on conn, so the recalculated
            // total already counts the new row. An exception from either step reaches the rollback
            // below instead.
            conn.commit(); // Commit transaction
            logger.info("Transaction for addFeeItem committed successfully.");
        } catch (SQLException e) {
            // conn is null only when getConnection itself failed, and then there is nothing to
            // roll back. In every case the original exception is rethrown to the caller.
            if (conn != null) {
                logger.error("Rolling back transaction for addFeeItem due to error.", e);
                conn.rollback(); // Rollback on error
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Rewrites description, amount and date of one item by item_id, then recalculates total_fees
     * for the client id carried on the passed object, all in one transaction. The UPDATE leaves
     * client_id unchanged, so the object's client id must match the stored one for the
     * recalculated total to land on the right client. An unknown item_id updates nothing and
     * raises no error, and the total is still recalculated.
     */
    @Override
    public void updateFeeItem(BillableItem fi) throws SQLException {
        String sql = "UPDATE fee_items SET description = ?, amount = ?, item_date = ? WHERE item_id = ?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); // Start transaction
            logger.info("Starting transaction for updateFeeItem for item ID: {}", fi.getItemId());

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, fi.getDescription());
                ps.setDouble(2, fi.getAmount());
                if (fi.getItemDate() != null) {
                    ps.setString(3, fi.getItemDate().toString());
                } else {
                    ps.setNull(3, Types.VARCHAR);
                }
                ps.setInt(4, fi.getItemId());
                ps.executeUpdate();
                logger.info("Fee item with ID {} updated.", fi.getItemId());
            }

            // Recalculate total_fees in clients table
            new ClientDaoImpl().updateClientTotalFees(fi.getClientId(), conn);

            conn.commit(); // Commit transaction
            logger.info("Transaction for updateFeeItem committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for updateFeeItem due to error.", e);
                conn.rollback(); // Rollback on error
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Looks up the item first, on a separate connection before the transaction starts, because the
     * client id is needed for the recalculation after the row is gone. A missing item fails with
     * SQLException before any transaction is opened. The delete and the recalculation then share
     * one transaction.
     */
    @Override
    public void deleteFeeItem(int itemId) throws SQLException {
        // Get client ID before deleting
        BillableItem fi = getFeeItemById(itemId);
        if (fi == null) {
            throw new SQLException("FeeItem with ID " + itemId + " not found.");
        }
        int clientId = fi.getClientId();

        String sql = "DELETE FROM fee_items WHERE item_id = ?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); // Start transaction
            logger.info("Starting transaction for deleteFeeItem for item ID: {}", itemId);

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, itemId);
                // A zero row count, for example when the item vanished between the lookup and this
                // delete, throws inside the try. The catch then rolls back, so no recalculated
                // total is committed.
                if (ps.executeUpdate() == 0) {
                    throw new SQLException("Deleting fee item failed, no rows affected.");
                }
                logger.info("Fee item with ID {} deleted.", itemId);
            }

            // Recalculate total_fees in clients table
            new ClientDaoImpl().updateClientTotalFees(clientId, conn);

            conn.commit(); // Commit transaction
            logger.info("Transaction for deleteFeeItem committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for deleteFeeItem due to error.", e);
                conn.rollback(); // Rollback on error
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Returns the mapped row, or null when item_id matches nothing. deleteFeeItem relies on that
     * null to report a missing item.
     */
    @Override
    public BillableItem getFeeItemById(int itemId) throws SQLException {
        String sql = "SELECT * FROM fee_items WHERE item_id = ?";
        // Open/close connection directly as this is a read operation outside of a
        // transaction
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, itemId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return ResultSetMapper.mapFeeItem(rs);
                }
            }
        }
        // If not found, return null, DO NOT throw an exception
        return null;
    }

    /**
     * Returns every fee item of the client, newest item_date first. Because dates are ISO text,
     * this text sort is also a chronological sort. No match gives an empty list, never null.
     */
    @Override
    public List<BillableItem> getFeeItemsByClientId(int clientId) throws SQLException {
        List<BillableItem> feeItems = new ArrayList<>();
        String sql = "SELECT * FROM fee_items WHERE client_id = ? ORDER BY item_date DESC";
        // Open/close connection directly for this read operation
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    feeItems.add(ResultSetMapper.mapFeeItem(rs));
                }
            }
        }
        return feeItems;
    }

    /**
     * SUM over zero rows yields SQL NULL, and ResultSet.getDouble returns 0 for NULL, so a client
     * with no items gets 0.0. The trailing return is reached only if the query produced no row at
     * all.
     */
    @Override
    public double getTotalFeesForClient(int clientId) throws SQLException {
        String sql = "SELECT SUM(amount) FROM fee_items WHERE client_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Inserts one lawsuit fee line and copies its generated item_id onto the object. vat_rate goes
     * through setObject, so an absent rate can stay NULL; the VAT queries in this class count NULL
     * as 0. created_date and updated_date receive the same epoch-millisecond value.
     */
    @Override
    public void addLawsuitFeeItem(FeeItem lfi) throws SQLException {
        String sql = "INSERT INTO lawsuit_fee_items(lawsuit_id, client_id, agreement_id, stage_id, fee_line_type, description, amount, item_date, category, status, notes, vat_rate, created_date, updated_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Connection conn = null;

        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);
            logger.info("Starting transaction for addLawsuitFeeItem for lawsuit ID: {}", lfi.getLawsuitId());

            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, lfi.getLawsuitId());
                ps.setInt(2, lfi.getClientId());
                // Agreement and stage ids of zero or less are stored as SQL NULL rather than as 0;
                // the same rule is applied in updateLawsuitFeeItem.
                ps.setObject(3, lfi.getAgreementId() > 0 ? lfi.getAgreementId() : null);
                ps.setObject(4, lfi.getStageId() > 0 ? lfi.getStageId() : null);
                ps.setString(5, lfi.getFeeLineType());
                ps.setString(6, lfi.getDescription());
                ps.setDouble(7, lfi.getAmount());
                ps.setString(8, lfi.getItemDate() != null ? lfi.getItemDate().toString() : null);
                ps.setString(9, lfi.getCategory());
                ps.setString(10, lfi.getStatus());
                ps.setString(11, lfi.getNotes());
                ps.setObject(12, lfi.getVatRate());
                // These two timestamps are epoch milliseconds held in a long, unlike item_date,
                // which is ISO date text.
                long currentTime = System.currentTimeMillis();
                ps.setLong(13, currentTime); // created_date
                ps.setLong(14, currentTime); // updated_date

                ps.executeUpdate();

                // Get generated ID
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        lfi.setItemId(rs.getInt(1));
                        logger.info("Lawsuit fee item added with ID: {}", lfi.getItemId());
                    }
                }
            }

            conn.commit();
            logger.info("Transaction for addLawsuitFeeItem committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for addLawsuitFeeItem due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Overwrites every editable column of the line by item_id and refreshes updated_date.
     * lawsuit_id, client_id and created_date keep their stored values. It runs in auto-commit
     * mode, and no total is refreshed because every lawsuit sum this class reports is computed
     * from these rows when read.
     */
    @Override
    public void updateLawsuitFeeItem(FeeItem lfi) throws SQLException {
        String sql = "UPDATE lawsuit_fee_items SET agreement_id = ?, stage_id = ?, fee_line_type = ?, description = ?, amount = ?, item_date = ?, category = ?, status = ?, notes = ?, vat_rate = ?, updated_date = ? WHERE item_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setObject(1, lfi.getAgreementId() > 0 ? lfi.getAgreementId() : null);
            ps.setObject(2, lfi.getStageId() > 0 ? lfi.getStageId() : null);
            ps.setString(3, lfi.getFeeLineType());
            ps.setString(4, lfi.getDescription());
            ps.setDouble(5, lfi.getAmount());
            ps.setString(6, lfi.getItemDate() != null ? lfi.getItemDate().toString() : null);
            ps.setString(7, lfi.getCategory());
            ps.setString(8, lfi.getStatus());
            ps.setString(9, lfi.getNotes());
            ps.setObject(10, lfi.getVatRate());
            ps.setLong(11, System.currentTimeMillis()); // updated_date
            ps.setInt(12, lfi.getItemId());

            ps.executeUpdate();
        }
    }

    /**
     * Deletes by item_id in auto-commit mode. An id that matches no row is ignored without error.
     */
    @Override
    public void deleteLawsuitFeeItem(int itemId) throws SQLException {
        String sql = "DELETE FROM lawsuit_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, itemId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the mapped line, or null when item_id matches nothing.
     */
    @Override
    public FeeItem getLawsuitFeeItemById(int itemId) throws SQLException {
        String sql = "SELECT * FROM lawsuit_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, itemId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return ResultSetMapper.mapLawsuitFeeItem(rs);

                }
            }
        }
        return null;
    }

    /**
     * Lines of one lawsuit, newest item_date first. No lines gives an empty list.
     */
    @Override
    public List<FeeItem> getLawsuitFeeItemsByLawsuitId(int lawsuitId) throws SQLException {
        List<FeeItem> items = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_fee_items WHERE lawsuit_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(ResultSetMapper.mapLawsuitFeeItem(rs));
                }
            }
        }
        return items;
    }

    /**
     * Same as the lawsuit lookup, keyed by client_id. It therefore spans every lawsuit of that
     * client, newest first.
     */
    @Override
    public List<FeeItem> getLawsuitFeeItemsByClientId(int clientId) throws SQLException {
        List<FeeItem> items = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_fee_items WHERE client_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(ResultSetMapper.mapLawsuitFeeItem(rs));
                }
            }
        }
        return items;
    }

    /**
     * Net sum of the lawsuit's fee lines, without VAT. A lawsuit with no lines reads as 0.0,
     * because getDouble turns the NULL from SUM into 0.
     */
    @Override
    public double getTotalFeesForLawsuit(int lawsuitId) throws SQLException {
        String sql = "SELECT SUM(amount) FROM lawsuit_fee_items WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Sums lawsuit_payments, the table that recordLawsuitPayment and addLawsuitPayment write. No
     * payments gives 0.0.
     */
    @Override
    public double getPaidFeesForLawsuit(int lawsuitId) throws SQLException {
        String sql = "SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Outstanding balance is net fees plus VAT minus payments, each from its own query and
     * connection. Example: lines of 1000 at vat_rate 0.15 and 500 with no rate give 1500 + 150;
     * with 600 paid the result is 1050. The value is not clamped, so it goes negative when
     * payments exceed fees plus VAT.
     */
    @Override
    public double getRemainingFeesForLawsuit(int lawsuitId) throws SQLException {

        return getTotalFeesForLawsuit(lawsuitId) + getVatTotalForLawsuit(lawsuitId) - getPaidFeesForLawsuit(lawsuitId);
    }

    /** مجموع ضريبة القيمة المضافة المستحقة على أتعاب القضية. */
    private double getVatTotalForLawsuit(int lawsuitId) throws SQLException {
        // vat_rate is multiplied straight into amount, so it is held as a fraction (0.15, not 15).
        // COALESCE makes a NULL rate count as 0. The same expression appears in both unified
        // summary queries, so all three must change together.
        String sql = "SELECT SUM(amount * COALESCE(vat_rate, 0)) FROM lawsuit_fee_items WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    return rs.getDouble(1);
            }
        }
        return 0.0;
    }

    /**
     * Pages through lawsuit fee lines whose description, client name, case number or case subject
     * contains searchText, newest first. The LEFT JOINs keep lines whose lawsuit or client row is
     * missing, and such lines can still match on their own description. Case and client columns
     * are selected next to lfi.*.
     */
    @Override
    public List<FeeItem> searchLawsuitFeeItems(String searchText, int offset, int limit) throws SQLException {
        List<FeeItem> feeItems = new ArrayList<>();
        String sql = "SELECT lfi.*, l.case_number, l.case_subject, c.name as client_name " +
                "FROM lawsuit_fee_items lfi " +
                "LEFT JOIN lawsuits l ON lfi.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON lfi.client_id = c.id " +
                "WHERE lfi.description LIKE ? OR c.name LIKE ? OR l.case_number LIKE ? OR l.case_subject LIKE ? " +
                "ORDER BY lfi.item_date DESC LIMIT ? OFFSET ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            // The same %text% pattern is bound to all four LIKE placeholders. A % or _ typed by
            // the user acts as a wildcard. A null searchText becomes the literal pattern %null%
            // through string concatenation.
            String searchPattern = "%" + searchText + "%";
            ps.setString(1, searchPattern); // description
            ps.setString(2, searchPattern); // client_name
            ps.setString(3, searchPattern); // case_number
            ps.setString(4, searchPattern); // case_subject
            // LIMIT is bound before OFFSET to follow the placeholder order in the SQL. Offset 40
            // with limit 20 returns rows 41 to 60 of the date-sorted result.
            ps.setInt(5, limit);
            ps.setInt(6, offset);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    feeItems.add(ResultSetMapper.mapLawsuitFeeItem(rs));
                }
            }
        }
        return feeItems;
    }

    /**
     * Counts every lawsuit fee line with no filter. The count that matches searchLawsuitFeeItems
     * comes from getFilteredLawsuitFeeItemsCount.
     */
    @Override
    public int getTotalLawsuitFeeItemsCount() throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuit_fee_items";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Uses the same joins and WHERE clause as searchLawsuitFeeItems, without ordering or paging,
     * so the count equals the number of rows that search can page through. The two WHERE clauses
     * must be edited together.
     */
    @Override
    public int getFilteredLawsuitFeeItemsCount(String searchText) throws SQLException {
        String sql = "SELECT COUNT(*) FROM lawsuit_fee_items lfi " +
                "LEFT JOIN lawsuits l ON lfi.lawsuit_id = l.id " +
                "LEFT JOIN clients c ON lfi.client_id = c.id " +
                "WHERE lfi.description LIKE ? OR c.name LIKE ? OR l.case_number LIKE ? OR l.case_subject LIKE ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            String searchPattern = "%" + searchText + "%";
            ps.setString(1, searchPattern);
            ps.setString(2, searchPattern);
            ps.setString(3, searchPattern);
            ps.setString(4, searchPattern);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return 0;
    }

    /**
     * Adds a lawsuit payment stamped with the current instant in epoch milliseconds. Unlike
     * addLawsuitPayment, it takes no date and returns no id. A zero row count is turned into an
     * SQLException.
     */
    @Override
    public void recordLawsuitPayment(int lawsuitId, double amount, String notes) throws SQLException {
        String sql = "INSERT INTO lawsuit_payments (lawsuit_id, amount, notes, payment_date) VALUES (?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            ps.setDouble(2, amount);
            ps.setString(3, notes);
            ps.setLong(4, System.currentTimeMillis());

            if (ps.executeUpdate() == 0) {
                throw new SQLException("Failed to record lawsuit payment, no rows affected.");
            }
        }
    }

    /**
     * Inserts a client-level payment, then recomputes the client's paid_fees and remaining_fees
     * through updateClientPaidFees on the same connection, and commits both together.
     */
    @Override
    public void addPayment(PaymentRecord payment) throws SQLException {
        String sql = "INSERT INTO payments(client_id, amount, payment_date, notes) VALUES(?, ?, ?, ?)";
        Connection conn = null;

        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); // Start transaction
            logger.info("Starting transaction for addPayment for client ID: {}", payment.getClientId());

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, payment.getClientId());
                ps.setDouble(2, payment.getAmount());
                // payment_date is stored as LocalDate text and must be non-null. toString on a
                // null date throws NullPointerException here, before anything is written.
                ps.setString(3, payment.getPaymentDate().toString());
                ps.setString(4, payment.getNotes());
                ps.executeUpdate();
            }

            // Recalculate paid_fees for the client
            updateClientPaidFees(payment.getClientId(), conn);
            conn.commit(); // Commit transaction
            logger.info("Transaction for addPayment committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for addPayment due to error.", e);
                conn.rollback(); // Rollback on error
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Resolves the payment's client first through getClientIdForPayment, which throws for an
     * unknown id, so a missing payment fails before any transaction opens. The delete and the
     * paid_fees recalculation then commit together.
     */
    @Override
    public void deletePayment(int paymentId) throws SQLException {
        int clientId = getClientIdForPayment(paymentId); // Helper method to get client ID before deleting
        String sql = "DELETE FROM payments WHERE payment_id = ?";
        Connection conn = null;

        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); // Start transaction
            logger.info("Starting transaction for deletePayment for payment ID: {}", paymentId);

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, paymentId);
                ps.executeUpdate();
            }

            // Recalculate paid_fees for the client
            updateClientPaidFees(clientId, conn);
            conn.commit(); // Commit transaction
            logger.info("Transaction for deletePayment committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for deletePayment due to error.", e);
                conn.rollback(); // Rollback on error
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Client payments, newest first. In this table payment_date is date text, so the DESC sort is
     * chronological. The lawsuit and company payment tables store epoch milliseconds instead.
     */
    @Override
    public List<PaymentRecord> getPaymentsByClientId(int clientId) throws SQLException {
        List<PaymentRecord> payments = new ArrayList<>();
        String sql = "SELECT * FROM payments WHERE client_id = ? ORDER BY payment_date DESC";
        // Open/close connection directly
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    payments.add(ResultSetMapper.mapPayment(rs));
                }
            }
        }
        return payments;
    }

    /**
     * Inserts a company fee line, with the company id bound as company_id. Returns the generated
     * item_id, or −1 when the driver supplies none. It runs in auto-commit mode, and the id is
     * only returned, not written back onto the object.
     */
    @Override
    public int addCompanyFeeItem(CompanyFeeItem item) throws SQLException {
        String sql = "INSERT INTO company_fee_items (company_id, client_id, description, amount, item_date, status, notes, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setInt(1, item.getCompanyId());
            ps.setInt(2, item.getClientId());
            ps.setString(3, item.getDescription());
            ps.setDouble(4, item.getAmount());
            ps.setString(5, item.getItemDate() != null ? item.getItemDate().toString() : null);
            ps.setString(6, item.getStatus());
            ps.setString(7, item.getNotes());

            long currentTime = System.currentTimeMillis();
            ps.setLong(8, currentTime); // created_date
            ps.setLong(9, currentTime); // updated_date

            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    /**
     * Rewrites the editable columns by item_id and refreshes updated_date. company_id, client_id
     * and created_date keep their stored values. An unknown id updates nothing and raises no
     * error.
     */
    @Override
    public void updateCompanyFeeItem(CompanyFeeItem item) throws SQLException {
        String sql = "UPDATE company_fee_items SET description = ?, amount = ?, item_date = ?, status = ?, notes = ?, updated_date = ? WHERE item_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, item.getDescription());
            ps.setDouble(2, item.getAmount());
            ps.setString(3, item.getItemDate() != null ? item.getItemDate().toString() : null);
            ps.setString(4, item.getStatus());
            ps.setString(5, item.getNotes());
            ps.setLong(6, System.currentTimeMillis()); // updated_date
            ps.setInt(7, item.getItemId());

            ps.executeUpdate();
        }
    }

    /**
     * Deletes one company fee line. There is no error when the id does not exist.
     */
    @Override
    public void deleteCompanyFeeItem(int itemId) throws SQLException {
        String sql = "DELETE FROM company_fee_items WHERE item_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, itemId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the mapped company fee line, or null when item_id matches nothing.
     */
    @Override
    public CompanyFeeItem getCompanyFeeItemById(int itemId) throws SQLException {
        String sql = "SELECT * FROM company_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, itemId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return ResultSetMapper.mapCompanyFeeItem(rs);
                }
            }
        }
        return null;
    }

    /**
     * Company fee lines, newest item_date first. No lines gives an empty list.
     */
    @Override
    public List<CompanyFeeItem> getCompanyFeeItemsByCompanyId(int companyId) throws SQLException {
        List<CompanyFeeItem> items = new ArrayList<>();
        String sql = "SELECT * FROM company_fee_items WHERE company_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(ResultSetMapper.mapCompanyFeeItem(rs));
                }
            }
        }
        return items;
    }

    /**
     * COALESCE already turns an empty SUM into 0 inside SQL. The Java fallback covers only the
     * case where no result row comes back.
     */
    @Override
    public double getTotalFeesForCompany(int companyId) throws SQLException {
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM company_fee_items WHERE company_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Inserts a company payment and returns its generated payment_id, or −1. Columns are filled
     * from the accessors as they stand: getCompanyId gives company_id, getPaymentMethod gives
     * payment_method and getLinkedFeeItemId gives linked_fee_item_id.
     */
    @Override
    public int addCompanyPayment(CompanyPayment payment) throws SQLException {
        String sql = "INSERT INTO company_payments (company_id, amount, payment_date, payment_method, linked_fee_item_id, notes) VALUES (?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setInt(1, payment.getCompanyId());
            ps.setDouble(2, payment.getAmount());
            // A LocalDate is stored as epoch milliseconds at local midnight in the JVM default
            // zone. With no date, the current instant is stored, and that value carries a time of
            // day. getAccountTransactions turns the number back into a date with SQLite's
            // date(..., 'unixepoch', 'localtime').
            ps.setLong(3, payment.getPaymentDate() != null
                    ? payment.getPaymentDate().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : System.currentTimeMillis());
            ps.setString(4, payment.getPaymentMethod());
            // getLinkedFeeItemId is a boxed Integer that may be null, and passing null to setInt would
            // throw on auto-unboxing. A missing fee item link is therefore bound explicitly as an
            // INTEGER NULL.
            if (payment.getLinkedFeeItemId() != null) {
                ps.setInt(5, payment.getLinkedFeeItemId());
            } else {
                ps.setNull(5, java.sql.Types.INTEGER);
            }
            ps.setString(6, payment.getNotes());

            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    /**
     * Updates only amount, payment_date and notes by payment_id. company_id, payment_method and
     * linked_fee_item_id keep their stored values.
     */
    @Override
    public void updateCompanyPayment(CompanyPayment payment) throws SQLException {
        String sql = "UPDATE company_payments SET amount = ?, payment_date = ?, notes = ? WHERE payment_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setDouble(1, payment.getAmount());
            // A null date on the object does not keep the stored date: it overwrites it with the
            // current instant.
            ps.setLong(2, payment.getPaymentDate() != null
                    ? payment.getPaymentDate().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : System.currentTimeMillis());
            ps.setString(3, payment.getNotes());
            ps.setInt(4, payment.getPaymentId());

            ps.executeUpdate();
        }
    }

    /**
     * Deletes one company payment by id. There is no error when nothing matches.
     */
    @Override
    public void deleteCompanyPayment(int paymentId) throws SQLException {
        String sql = "DELETE FROM company_payments WHERE payment_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, paymentId);
            ps.executeUpdate();
        }
    }

    /**
     * Company payments newest first. payment_date is epoch milliseconds here, so numeric order is
     * chronological.
     */
    @Override
    public List<CompanyPayment> getCompanyPaymentsByCompanyId(int companyId) throws SQLException {
        List<CompanyPayment> payments = new ArrayList<>();
        String sql = "SELECT * FROM company_payments WHERE company_id = ? ORDER BY payment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    payments.add(ResultSetMapper.mapCompanyPayment(rs));
                }
            }
        }
        return payments;
    }

    /**
     * Total paid by the company. COALESCE yields 0 when there are no payments.
     */
    @Override
    public double getTotalPaidForCompany(int companyId) throws SQLException {
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM company_payments WHERE company_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Inserts a lawsuit payment dated at local midnight of its LocalDate, or at the current
     * instant when the date is absent. Returns the generated payment_id, or −1.
     */
    @Override
    public int addLawsuitPayment(Payment payment) throws SQLException {
        String sql = "INSERT INTO lawsuit_payments (lawsuit_id, amount, payment_date, notes) VALUES (?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setInt(1, payment.getLawsuitId());
            ps.setDouble(2, payment.getAmount());
            ps.setLong(3, payment.getPaymentDate() != null
                    ? payment.getPaymentDate().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : System.currentTimeMillis());
            ps.setString(4, payment.getNotes());

            ps.executeUpdate();

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    /**
     * Updates amount, date and notes of a lawsuit payment by payment_id. lawsuit_id is not
     * changed, and a null date is replaced by the current instant.
     */
    @Override
    public void updateLawsuitPayment(Payment payment) throws SQLException {
        String sql = "UPDATE lawsuit_payments SET amount = ?, payment_date = ?, notes = ? WHERE payment_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setDouble(1, payment.getAmount());
            ps.setLong(2, payment.getPaymentDate() != null
                    ? payment.getPaymentDate().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : System.currentTimeMillis());
            ps.setString(3, payment.getNotes());
            ps.setInt(4, payment.getPaymentId());

            ps.executeUpdate();
        }
    }

    /**
     * Deletes one lawsuit payment by id. There is no error when nothing matches.
     */
    @Override
    public void deleteLawsuitPayment(int paymentId) throws SQLException {
        String sql = "DELETE FROM lawsuit_payments WHERE payment_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, paymentId);
            ps.executeUpdate();
        }
    }

    /**
     * Lawsuit payments newest first, by epoch-millisecond payment_date.
     */
    @Override
    public List<Payment> getLawsuitPaymentsByLawsuitId(int lawsuitId) throws SQLException {
        List<Payment> payments = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_payments WHERE lawsuit_id = ? ORDER BY payment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    payments.add(ResultSetMapper.mapLawsuitPayment(rs));
                }
            }
        }
        return payments;
    }

    /**
     * Gives the same figure as getPaidFeesForLawsuit; here COALESCE does the NULL-to-zero step in
     * SQL instead of getDouble.
     */
    @Override
    public double getTotalPaidForLawsuit(int lawsuitId) throws SQLException {
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM lawsuit_payments WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Records a lawsuit or company expense and returns the generated expense id. When the expense
     * is judicial and names a fund, it also draws as much of the amount as that fund can cover,
     * all in one transaction. getClientId supplies lawsuit_id or company_id, getPhaseId supplies
     * fund_id, and getScope supplies expense_category. charged_to_client is always written as 1.
     */
    @Override
    public int addExpense(Mandate expense) throws SQLException {
        // The object is flagged active before any database work, so it stays flagged even if the
        // insert later fails and rolls back.
        expense.setActive(true);
        // Any type other than LAWSUIT, including null, selects the company table.
        boolean isCase = expense.getType() == Mandate.MandateType.LAWSUIT;
        String sql;

        // The lawsuit statement has no notes column, so it takes six placeholders and the company
        // statement takes seven.
        if (isCase) {
            sql = "INSERT INTO lawsuit_expenses (lawsuit_id, description, amount, expense_date, "
                    + "fund_id, expense_category, charged_to_client) "
                    + "VALUES (?, ?, ?, ?, ?, ?, 1)";
        } else {
            sql = "INSERT INTO company_expenses (company_id, description, amount, expense_date, "
                    + "fund_id, expense_category, notes, charged_to_client) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, 1)";
        }

        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            int expId;
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, expense.getClientId());
                ps.setString(2, expense.getDescription());
                ps.setDouble(3, expense.getAmount());
                ps.setString(4, expense.getDate() != null ? expense.getDate().toString() : null);
                ps.setObject(5, expense.getPhaseId() > 0 ? expense.getPhaseId() : null);
                // A missing scope falls back to the fixed default category literal, the same
                // default that updateExpense writes.
                ps.setString(6, expense.getScope() != null ? expense.getScope() : "قضائي");

                // Parameter 7 exists only in the company statement. Binding it on the
                // six-placeholder lawsuit statement would throw SQLException.
                if (!isCase) {
                    ps.setString(7, expense.getNotes());
                }

                ps.executeUpdate();
                // A missing generated key throws, and the catch below rolls back the inserted row.
                // The withdrawal further down needs this id for linked_expense_id.
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        expId = rs.getInt(1);
                        expense.setId(expId);
                    } else {
                        throw new SQLException("Failed to create expense.");
                    }
                }
            }

            // Only a judicial expense with a positive fund id touches a trust fund. The fund is
            // read on the same connection, so the read takes part in this transaction.
            if (expense.isJudicial() && expense.getPhaseId() > 0) {
                Fee fund = findExpenseTrustFundById(conn, expense.getPhaseId());
                // A balance of 0.01 or less counts as empty, so leftover rounding from earlier
                // withdrawals never produces a tiny draw.
                if (fund != null && fund.getBalance() > 0.01) {
                    // The draw is capped at the fund balance, so this path never takes a fund
                    // below zero. Example: an expense of 500 against a balance of 300 draws 300,
                    // leaves the fund at 0 and logs the warning below. The expense row still
                    // records 500, so 200 stays uncovered by the fund.
                    double preTaken = Math.min(expense.getAmount(), fund.getBalance());

                    if (preTaken < expense.getAmount()) {
                        logger.warn("أمانة {} تغطي جزئياً: المصروف {} والمتاح {} — يُسحب المتاح ويبقى الفرق ذمة ظاهرة في المصروف",
                                fund.getFundId(), expense.getAmount(), fund.getBalance());
                    }

                    // The ledger row is linked to the new expense id.
                    // reverseTrustTransactionsForExpense looks up that link to refund the fund
                    // when the expense is edited or deleted.
                    try (PreparedStatement psT = conn.prepareStatement(
                            "INSERT INTO expense_trust_transactions(fund_id, transaction_type, amount, "
                            + "transaction_date, linked_expense_id, notes) VALUES (?, ?, ?, ?, ?, ?)")) {
                        psT.setInt(1, fund.getFundId());
                        psT.setString(2, "WITHDRAWAL");
                        psT.setDouble(3, preTaken);
                        psT.setString(4, expense.getDate() != null ? expense.getDate().toString() : null);
                        psT.setInt(5, expId);
                        psT.setString(6, expense.getDescription());
                        psT.executeUpdate();
                    }

                    // The balance is reduced relative to the stored value in SQL rather than set
                    // from the value read above. Reversals add money back the same way.
                    try (PreparedStatement psU = conn.prepareStatement(
                            "UPDATE expense_trust_funds SET remaining_amount = remaining_amount - ? WHERE fund_id = ?")) {
                        psU.setDouble(1, preTaken);
                        psU.setInt(2, fund.getFundId());
                        psU.executeUpdate();
                    }

                    expense.setPhaseId(fund.getFundId());

                    // The table name comes only from the two fixed literals before it is
                    // concatenated into the UPDATE.
                    String updateTable = isCase ? "lawsuit_expenses" : "company_expenses";
                    try (PreparedStatement psUpd = conn.prepareStatement(
                            "UPDATE " + updateTable + " SET fund_id = ? WHERE expense_id = ?")) {
                        psUpd.setInt(1, fund.getFundId());
                        psUpd.setInt(2, expId);
                        psUpd.executeUpdate();
                    }
                }
            }

            conn.commit();
            return expId;
        } catch (SQLException e) {
            // Any SQLException here, including the missing-key case, undoes the expense row, the
            // ledger row and the fund decrement together before being rethrown.
            if (conn != null) conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /** قراءة الأمانة بمعرّفها عبر الاتصال القائم — تُعيد null إن لم توجد. */
    private Fee findExpenseTrustFundById(Connection conn, int fundId) throws SQLException {
        // Runs on the caller's connection, so within that transaction it sees changes not yet
        // committed. For example, inside updateExpense it sees the refund that
        // reverseTrustTransactionsForExpense has just made. A missing fund is logged and returned
        // as null, which both callers treat as nothing to withdraw.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM expense_trust_funds WHERE fund_id = ?")) {
            ps.setInt(1, fundId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapExpenseTrustFund(rs);
                }
            }
        }
        logger.warn("الصندوق {} المطلوب للصرف غير موجود — يُسجل المصروف بلا صرف من الأمانة", fundId);
        return null;
    }

    /** الأمانة المرتبطة بالقضية أو الشركة. */
    private Fee findExpenseTrustFundForExpense(Mandate expense) throws SQLException {
        if (expense.getType() == Mandate.MandateType.LAWSUIT) {
            return getExpenseTrustFundByLawsuitId(expense.getClientId());
        }
        return getExpenseTrustFundByCompanyId(expense.getClientId());
    }

    /**
     * Rewrites an expense and redoes its trust-fund draw in one transaction. Every earlier
     * withdrawal linked to it is refunded, the row is updated, then a fresh draw is taken for the
     * new amount and fund. Example: an expense of 400 drawn from a fund now at 600 is raised to
     * 700; the refund brings the fund to 1000 and the new draw leaves 300.
     */
    @Override
    public void updateExpense(Mandate expense) throws SQLException {
        expense.setActive(true);
        String sql;

        // As in addExpense, any type other than LAWSUIT selects the company table and its extra
        // notes placeholder.
        if (expense.getType() == Mandate.MandateType.LAWSUIT) {
            sql = "UPDATE lawsuit_expenses SET description = ?, amount = ?, expense_date = ?, "
                    + "fund_id = ?, expense_category = ?, charged_to_client = 1 "
                    + "WHERE expense_id = ?";
        } else {
            sql = "UPDATE company_expenses SET description = ?, amount = ?, expense_date = ?, "
                    + "fund_id = ?, expense_category = ?, notes = ?, charged_to_client = 1 "
                    + "WHERE expense_id = ?";
        }

        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            // Refunding before the new draw lets the returned money count toward the fund balance
            // the draw is capped by. In the other order, min() would see a balance still reduced
            // by the old withdrawal and could draw too little.
            reverseTrustTransactionsForExpense(conn, expense.getId(), expense.getType());

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, expense.getDescription());
                ps.setDouble(2, expense.getAmount());
                ps.setString(3, expense.getDate() != null ? expense.getDate().toString() : null);
                ps.setObject(4, expense.getPhaseId() > 0 ? expense.getPhaseId() : null);
                ps.setString(5, expense.getScope() != null ? expense.getScope() : "قضائي");

                // Placeholder 6 is expense_id for lawsuits but notes for companies, whose
                // statement has one more column before the WHERE.
                if (expense.getType() == Mandate.MandateType.LAWSUIT) {
                    ps.setInt(6, expense.getId());
                } else {
                    ps.setString(6, expense.getNotes());
                    ps.setInt(7, expense.getId());
                }
                ps.executeUpdate();
            }

            // An expense that is no longer judicial, or that names no fund, keeps only the refund
            // above. If the fund id changed, the old fund was refunded and the new one is charged
            // here.
            if (expense.isJudicial() && expense.getPhaseId() > 0) {
                withdrawFromTrustFund(conn, expense);
            }

            conn.commit();
        } catch (SQLException e) {
            if (conn != null) conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * يعكس حركات الأمانة المقرونة بمصروف (عند تعديله/حذفه): يُعيد المسحوب
     * للصندوق ويحذف الحركة. يُعيد كامل ما أُعيد للصندوق.
     */
    private double reverseTrustTransactionsForExpense(Connection conn, int expenseId, Mandate.MandateType type) throws SQLException {
        // Handles linked ledger rows one at a time while the SELECT result is still open on the
        // same connection. Each row is deleted and its amount added back to the fund_id stored on
        // that row, so the refund goes to whichever fund was charged, even if the expense now
        // names another. Example: linked amounts of 120 and 80 return 200. Only rows whose fund is
        // the one recorded on the expense row of the type's table are taken, so an expense with
        // the same id in the other table is left alone; any type other than LAWSUIT selects
        // company_expenses.
        String table = type == Mandate.MandateType.LAWSUIT ? "lawsuit_expenses" : "company_expenses";
        double returned = 0;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT transaction_id, fund_id, amount FROM expense_trust_transactions WHERE linked_expense_id = ? "
                + "AND fund_id IN (SELECT fund_id FROM " + table + " WHERE expense_id = ?)")) {
            ps.setInt(1, expenseId);
            ps.setInt(2, expenseId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int fundId = rs.getInt("fund_id");
                    double amt = rs.getDouble("amount");

                    try (PreparedStatement delTx = conn.prepareStatement("DELETE FROM expense_trust_transactions WHERE transaction_id = ?")) {
                        delTx.setInt(1, rs.getInt("transaction_id"));
                        delTx.executeUpdate();
                    }
                    try (PreparedStatement updFund = conn.prepareStatement(
                            "UPDATE expense_trust_funds SET remaining_amount = remaining_amount + ? WHERE fund_id = ?")) {
                        updFund.setDouble(1, amt);
                        updFund.setInt(2, fundId);
                        updFund.executeUpdate();
                    }
                    returned += amt;
                }
            }
        }
        // Logs only when something was refunded. An expense with no linked ledger rows returns 0
        // silently.
        if (returned > 0) {
            logger.info("استُعيد {} للصندوق من عكس صرف المصروف {}", returned, expenseId);
        }
        return returned;
    }

    /** يُسحب الجزء المغطى من أمانة الصندوق لمصروف مُحدَّث. */
    private void withdrawFromTrustFund(Connection conn, Mandate expense) throws SQLException {
        // Performs the same capped draw as the inline block in addExpense, for an expense that
        // already has an id. The draw is min(amount, balance) and is skipped when the fund is
        // missing or holds 0.01 or less. It logs no partial-coverage warning and does not rewrite
        // fund_id, which updateExpense has just written.
        Fee fund = findExpenseTrustFundById(conn, expense.getPhaseId());
        if (fund == null || fund.getBalance() <= 0.01) {
            return;
        }
        double underTaken = Math.min(expense.getAmount(), fund.getBalance());
        try (PreparedStatement psT = conn.prepareStatement(
                "INSERT INTO expense_trust_transactions(fund_id, transaction_type, amount, "
                + "transaction_date, linked_expense_id, notes) VALUES (?, ?, ?, ?, ?, ?)")) {
            psT.setInt(1, fund.getFundId());
            psT.setString(2, "WITHDRAWAL");
            psT.setDouble(3, underTaken);
            psT.setString(4, expense.getDate() != null ? expense.getDate().toString() : null);
            psT.setInt(5, expense.getId());
            psT.setString(6, expense.getDescription());
            psT.executeUpdate();
        }
        try (PreparedStatement psU = conn.prepareStatement(
                "UPDATE expense_trust_funds SET remaining_amount = remaining_amount - ? WHERE fund_id = ?")) {
            psU.setDouble(1, underTaken);
            psU.setInt(2, fund.getFundId());
            psU.executeUpdate();
        }
    }

    /**
     * Deletes an expense from the table chosen by type, after refunding every trust withdrawal
     * linked to its id. Both steps commit or roll back together, and no error is raised when the
     * id matches nothing.
     */
    @Override
    public void deleteExpense(int expenseId, Mandate.MandateType type) throws SQLException {
        // Any type other than LAWSUIT, including null, deletes from company_expenses.
        String sql = type == Mandate.MandateType.LAWSUIT
                ? "DELETE FROM lawsuit_expenses WHERE expense_id = ?"
                : "DELETE FROM company_expenses WHERE expense_id = ?";

        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);
            // يُعكس صرف الأمانة قبل حذف الصف كي لا يبقى المبلغ مسحوباً بلا أمر
            reverseTrustTransactionsForExpense(conn, expenseId, type);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, expenseId);
                ps.executeUpdate();
            }
            conn.commit();
        } catch (SQLException e) {
            if (conn != null) conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Lawsuit expenses newest first, each mapped with the LAWSUIT type tag.
     */
    @Override
    public List<Mandate> getExpensesByLawsuitId(int lawsuitId) throws SQLException {
        List<Mandate> expenses = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_expenses WHERE lawsuit_id = ? ORDER BY expense_date DESC";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    expenses.add(ResultSetMapper.mapExpense(rs, Mandate.MandateType.LAWSUIT));
                }
            }
        }
        return expenses;
    }

    /**
     * Company expenses newest first, each mapped with the COMPANY type tag.
     */
    @Override
    public List<Mandate> getExpensesByCompanyId(int companyId) throws SQLException {
        List<Mandate> expenses = new ArrayList<>();
        String sql = "SELECT * FROM company_expenses WHERE company_id = ? ORDER BY expense_date DESC";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    expenses.add(ResultSetMapper.mapExpense(rs, Mandate.MandateType.COMPANY));
                }
            }
        }
        return expenses;
    }

    /**
     * Sum of every lawsuit expense. COALESCE gives 0 when there are none.
     */
    @Override
    public double getTotalExpensesForLawsuit(int lawsuitId) throws SQLException {
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM lawsuit_expenses WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Sum of every company expense. COALESCE gives 0 when there are none.
     */
    @Override
    public double getTotalExpensesForCompany(int companyId) throws SQLException {
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM company_expenses WHERE company_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Returns one unfiltered page of the unified summaries. All three filters are passed as null,
     * which adds no WHERE conditions.
     */
    @Override
    public List<Invoice> getUnifiedFeeSummaries(int offset, int limit) throws SQLException {
        return searchUnifiedFeeSummaries(null, null, null, offset, limit);
    }

    /**
     * Lists lawsuits and companies with their billing totals, sorted by name and paged. Each
     * branch of the UNION ALL computes its sums with correlated subqueries, so a lawsuit or
     * company with no fee, expense or payment rows still appears, with zeros. Filters apply to the
     * derived table unified and use its column aliases. Placeholders are bound in append order:
     * search (three), type (one), then limit and offset.
     */
    @Override
    public List<Invoice> searchUnifiedFeeSummaries(String searchText, String typeFilter, String statusFilter,
            int offset, int limit) throws SQLException {
        List<Invoice> summaries = new ArrayList<>();

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT * FROM (");

        // Lawsuits
        sqlBuilder.append("SELECT 'LAWSUIT' as record_type, l.id as record_id, ");
        // A lawsuit without a case number gets an empty name, so it sorts ahead of named records
        // under ORDER BY name.
        sqlBuilder.append("COALESCE(l.case_number, '') as name, ");
        // || is SQL string concatenation. Each part is wrapped in COALESCE because concatenating a
        // single NULL would make the whole description NULL.
        sqlBuilder.append("COALESCE(l.case_subject, '') || ' - ' || COALESCE(l.case_type, '') || ' - ' || COALESCE(l.court_name, '') as description, ");
        sqlBuilder.append("COALESCE(c.name, '') as client_name, COALESCE(l.client_id, 0) as client_id, ");
        // A client without a client_source, and a lawsuit with no client row at all (the LEFT JOIN
        // then yields NULLs), both get the fixed default source literal.
        sqlBuilder.append("COALESCE(c.client_source, 'موكل مكتب') as client_source, ");
        sqlBuilder.append("c.external_source as external_source, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as total_fees, ");
        // [فاتورة الأتعاب] مجموع الضريبة لعمود الضريبة المستقل.
        sqlBuilder.append("COALESCE((SELECT SUM(amount * COALESCE(vat_rate, 0)) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as vat_total, ");
        // Every lawsuit expense counts as a client expense here, which agrees with addExpense and
        // updateExpense always writing charged_to_client = 1.
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM lawsuit_expenses WHERE lawsuit_id = l.id), 0) as client_expenses, ");
        // office_expenses is the constant 0 in both branches. It is read below into
        // setCardPayment.
        sqlBuilder.append("0 as office_expenses, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = l.id), 0) as total_paid ");
        sqlBuilder.append("FROM lawsuits l ");
        sqlBuilder.append("LEFT JOIN clients c ON l.client_id = c.id ");

        // UNION ALL keeps every row of both branches without removing duplicates. Both SELECTs
        // must list the same columns in the same order, because the outer query reads them by the
        // first branch's aliases.
        sqlBuilder.append("UNION ALL ");

        // Companies
        sqlBuilder.append("SELECT 'COMPANY' as record_type, co.id as record_id, ");
        // A company name falls back from proposed name, to commercial register number, to a fixed
        // prefix plus the id. It is therefore never NULL, and every company has a value to sort
        // on.
        sqlBuilder.append("COALESCE(co.proposed_name, co.commercial_register_number, 'شركة #' || co.id) as name, ");
        sqlBuilder.append("COALESCE(co.company_type, '') as description, ");
        sqlBuilder.append("COALESCE(c.name, '') as client_name, COALESCE(co.client_id, 0) as client_id, ");
        sqlBuilder.append("COALESCE(c.client_source, 'موكل مكتب') as client_source, ");
        sqlBuilder.append("c.external_source as external_source, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM company_fee_items WHERE company_id = co.id), 0) as total_fees, ");
        // Company fee lines carry no VAT rate, so vat_total is 0. For companies the remaining
        // balance is simply total_fees − total_paid.
        sqlBuilder.append("0 as vat_total, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM company_expenses WHERE company_id = co.id), 0) as client_expenses, ");
        sqlBuilder.append("0 as office_expenses, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM company_payments WHERE company_id = co.id), 0) as total_paid ");
        sqlBuilder.append("FROM companies co ");
        sqlBuilder.append("LEFT JOIN clients c ON co.client_id = c.id ");

        // WHERE 1=1 lets each optional filter be appended as AND ..., whether or not an earlier
        // filter was added.
        sqlBuilder.append(") AS unified WHERE 1=1 ");

        // Search text that is blank after trimming adds no condition. Otherwise the trimmed text
        // is matched anywhere in name, description or client name.
        if (searchText != null && !searchText.trim().isEmpty()) {
            sqlBuilder.append("AND (name LIKE ? OR description LIKE ? OR client_name LIKE ?) ");
        }

        // The catch-all label, an empty string or null all leave the record type unfiltered.
        if (typeFilter != null && !typeFilter.isEmpty() && !"الكل".equals(typeFilter)) {
            sqlBuilder.append("AND record_type = ? ");
        }

        // Status labels become conditions on remaining = total_fees + vat_total − total_paid, with
        // a 0.01 tolerance for rounding. Example: fees 1000, VAT 150 and paid 1150 give 0, which
        // matches the fully-paid label; paid 1000 leaves 150, which matches the outstanding label.
        // A label that is not one of the three adds no condition.
        if (statusFilter != null && !statusFilter.isEmpty() && !"الكل".equals(statusFilter)) {
            // Apply SQL-level status filter using remaining = total_fees + vat_total - total_paid
            if ("أتعاب مستحقة".equals(statusFilter)) {
                sqlBuilder.append("AND (total_fees + vat_total - total_paid) > 0.01 ");
            } else if ("مكتمل الدفع".equals(statusFilter)) {
                // The second test keeps records with nothing billed out of the fully-paid set,
                // since 0 − 0 would otherwise pass the ABS test.
                sqlBuilder.append("AND ABS(total_fees + vat_total - total_paid) <= 0.01 AND (total_fees + vat_total) > 0.01 ");
            } else if ("بدون أتعاب".equals(statusFilter)) {
                // This label checks total_fees alone, without VAT, and matches any record whose
                // net fees are 0.01 or less.
                sqlBuilder.append("AND total_fees <= 0.01 ");
            }
        }

        // ORDER BY name gives paging a fixed order. Records with equal names have no defined order
        // between them.
        sqlBuilder.append("ORDER BY name LIMIT ? OFFSET ?");

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlBuilder.toString())) {

            int paramIndex = 1;

            // This repeats the exact test used while building the SQL, so a value is bound only
            // where its placeholder was appended.
            if (searchText != null && !searchText.trim().isEmpty()) {
                String searchPattern = "%" + searchText.trim() + "%";
                ps.setString(paramIndex++, searchPattern);
                ps.setString(paramIndex++, searchPattern);
                ps.setString(paramIndex++, searchPattern);
            }

            if (typeFilter != null && !typeFilter.isEmpty() && !"الكل".equals(typeFilter)) {
                // One type label maps to LAWSUIT, and every other non-catch-all label maps to
                // COMPANY.
                ps.setString(paramIndex++, "قضايا".equals(typeFilter) ? "LAWSUIT" : "COMPANY");
            }

            // limit and offset are always the last two placeholders, after any optional ones, to
            // match LIMIT ? OFFSET ? at the end of the SQL.
            ps.setInt(paramIndex++, limit);
            ps.setInt(paramIndex, offset);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Invoice summary = new Invoice();

                    String recordType = rs.getString("record_type");
                    // Any record_type other than LAWSUIT maps to the company kind. The SQL
                    // produces only these two literals.
                    summary.setType("LAWSUIT".equals(recordType) ? Invoice.Kind.LAWSUIT : Invoice.Kind.COMPANY);

                    summary.setNumber(rs.getInt("record_id"));
                    summary.setTitle(rs.getString("name"));
                    summary.setDescription(rs.getString("description"));
                    summary.setClientName(rs.getString("client_name"));
                    summary.setClientId(rs.getInt("client_id"));
                    // مصدر الموكل يأتي من JOIN مع جدول clients
                    try {
                        // These optional-column guards matter only if the query stops selecting a
                        // column. The SQL above always selects client_source, external_source,
                        // office_expenses and vat_total.
                        summary.setSource(rs.getString("client_source"));
                    } catch (SQLException e) {
                        logger.debug("Optional column 'client_source' not found in ResultSet: {}", e.getMessage());
                    }
                    try {
                        summary.setExternalSource(rs.getString("external_source"));
                    } catch (SQLException e) {
                        logger.debug("Optional column 'external_source' not found in ResultSet: {}", e.getMessage());
                    }

                    // Set amounts
                    summary.setAmounts(
                            rs.getDouble("total_fees"),
                            rs.getDouble("client_expenses"),
                            rs.getDouble("total_paid"));

                    // Set card payment from office_expenses query result
                    try {
                        // office_expenses is 0 in both branches of the query, so every summary
                        // gets a card payment of 0.
                        summary.setCardPayment(rs.getDouble("office_expenses"));
                    } catch (SQLException ignored) {
                        summary.setCardPayment(0.0);
                    }

                    // [فاتورة الأتعاب] ضريبة القيمة المضافة المستحقة بشكل مستقل عن الرصيد.
                    try {
                        // VAT is kept apart from the three amounts passed to setAmounts. The SQL
                        // status filters already include it in the remaining balance.
                        summary.setVatTotal(rs.getDouble("vat_total"));
                    } catch (SQLException e) {
                        logger.debug("Optional column 'vat_total' not found in ResultSet: {}", e.getMessage());
                    }
                    summaries.add(summary);
                }
            }
        }

        return summaries;
    }

    /**
     * Counts the rows searchUnifiedFeeSummaries can page through. It uses a UNION ALL over the
     * same two sources and the same filter conditions, without ORDER BY, LIMIT or OFFSET. Its
     * filter-building code must stay identical to the search method's, or the count and the pages
     * will disagree. Columns no filter reads, such as client_id and the source columns, are
     * omitted.
     */
    @Override
    public int getUnifiedFeeSummaryCount(String searchText, String typeFilter, String statusFilter) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT COUNT(*) FROM (");

        // Lawsuits
        sqlBuilder.append("SELECT 'LAWSUIT' as record_type, l.id as record_id, ");
        sqlBuilder.append("COALESCE(l.case_number, '') as name, ");
        sqlBuilder.append("COALESCE(l.case_subject, '') || ' - ' || COALESCE(l.case_type, '') || ' - ' || COALESCE(l.court_name, '') as description, ");
        sqlBuilder.append("COALESCE(c.name, '') as client_name, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as total_fees, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount * COALESCE(vat_rate, 0)) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as vat_total, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM lawsuit_expenses WHERE lawsuit_id = l.id), 0) as client_expenses, ");
        sqlBuilder.append("0 as office_expenses, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = l.id), 0) as total_paid ");
        sqlBuilder.append("FROM lawsuits l ");
        sqlBuilder.append("LEFT JOIN clients c ON l.client_id = c.id ");

        sqlBuilder.append("UNION ALL ");

        // Companies
        sqlBuilder.append("SELECT 'COMPANY' as record_type, co.id as record_id, ");
        sqlBuilder.append("COALESCE(co.proposed_name, co.commercial_register_number, 'شركة #' || co.id) as name, ");
        sqlBuilder.append("COALESCE(co.company_type, '') as description, ");
        sqlBuilder.append("COALESCE(c.name, '') as client_name, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM company_fee_items WHERE company_id = co.id), 0) as total_fees, ");
        sqlBuilder.append("0 as vat_total, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM company_expenses WHERE company_id = co.id), 0) as client_expenses, ");
        sqlBuilder.append("0 as office_expenses, ");
        sqlBuilder.append("COALESCE((SELECT SUM(amount) FROM company_payments WHERE company_id = co.id), 0) as total_paid ");
        sqlBuilder.append("FROM companies co ");
        sqlBuilder.append("LEFT JOIN clients c ON co.client_id = c.id ");

        sqlBuilder.append(") AS unified WHERE 1=1 ");

        if (searchText != null && !searchText.trim().isEmpty()) {
            sqlBuilder.append("AND (name LIKE ? OR description LIKE ? OR client_name LIKE ?) ");
        }

        if (typeFilter != null && !typeFilter.isEmpty() && !"الكل".equals(typeFilter)) {
            sqlBuilder.append("AND record_type = ? ");
        }

        if (statusFilter != null && !statusFilter.isEmpty() && !"الكل".equals(statusFilter)) {
            // Apply SQL-level status filter using remaining = total_fees + vat_total - total_paid
            if ("أتعاب مستحقة".equals(statusFilter)) {
                sqlBuilder.append("AND (total_fees + vat_total - total_paid) > 0.01 ");
            } else if ("مكتمل الدفع".equals(statusFilter)) {
                sqlBuilder.append("AND ABS(total_fees + vat_total - total_paid) <= 0.01 AND (total_fees + vat_total) > 0.01 ");
            } else if ("بدون أتعاب".equals(statusFilter)) {
                sqlBuilder.append("AND total_fees <= 0.01 ");
            }
        }

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sqlBuilder.toString())) {

            int paramIndex = 1;

            if (searchText != null && !searchText.trim().isEmpty()) {
                String searchPattern = "%" + searchText.trim() + "%";
                ps.setString(paramIndex++, searchPattern);
                ps.setString(paramIndex++, searchPattern);
                ps.setString(paramIndex++, searchPattern);
            }

            if (typeFilter != null && !typeFilter.isEmpty() && !"الكل".equals(typeFilter)) {
                // The type value is the last placeholder in this query, so the index is not
                // advanced after it.
                ps.setString(paramIndex, "قضايا".equals(typeFilter) ? "LAWSUIT" : "COMPANY");
            }

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }

        return 0;
    }

    /**
     * Builds an account statement for a lawsuit (isCase true) or a company. Fee lines and expenses
     * count as amounts required, and payments as amounts paid. The three sources are merged with
     * UNION ALL, sorted by date, and every row carries the running balance up to that point. The
     * two branches differ only in table and key column names.
     */
    @Override
    public List<LedgerEntry> getAccountTransactions(int ownerId, boolean isCase) throws SQLException {
        List<LedgerEntry> transactions = new ArrayList<>();

        if (isCase) {
            // ✅ 1. قضايا: الأتعاب والمصروفات والدفعات عبر UNION ALL
            String sql = "SELECT * FROM ("
                    // الأتعاب
                    + "SELECT item_date as trans_date, 'FEE_ITEM' as trans_type, description, "
                    + "amount as required_amount, 0 as paid_amount, item_id as trans_id, 0 as is_office FROM lawsuit_fee_items WHERE lawsuit_id = ?"
                    + " UNION ALL "
                    // المصروفات
                    + "SELECT expense_date as trans_date, 'EXPENSE' as trans_type, description, "
                    + "amount as required_amount, 0 as paid_amount, expense_id as trans_id, 0 as is_office FROM lawsuit_expenses WHERE lawsuit_id = ?"
                    + " UNION ALL "
                    // ⚠️ تاريخ الدفعة في قاعدة البيانات عدد ميلي-ثانية منذ 1970 — لذلك
                    // يُحوَّل بـ date(الرقم/1000, 'unixepoch', 'localtime').
                    + "SELECT date(payment_date/1000, 'unixepoch', 'localtime') as trans_date, 'PAYMENT' as trans_type, "
                    + "COALESCE(notes, 'دفعة') as description, "
                    + "0 as required_amount, amount as paid_amount, payment_id as trans_id, 0 as is_office FROM lawsuit_payments WHERE lawsuit_id = ?"
                    + ") ORDER BY trans_date ASC";

            // ORDER BY trans_date compares text. Item and expense dates are stored as yyyy-MM-dd,
            // and date() converts payment milliseconds to the same form, so text order is date
            // order. Rows sharing a date come back in no defined order, which changes intermediate
            // balances but not the final one.
            try (Connection conn = DatabaseManager.getConnection();
                    PreparedStatement ps = conn.prepareStatement(sql)) {

                // The same id fills all three placeholders, one per UNION branch: fee lines,
                // expenses and payments.
                ps.setInt(1, ownerId);
                ps.setInt(2, ownerId);
                ps.setInt(3, ownerId);

                try (ResultSet rs = ps.executeQuery()) {
                    // The running totals span the rows of this one result set and start at 0 on
                    // every call, so each statement opens from a zero balance.
                    double runningRequired = 0, runningPaid = 0;

                    while (rs.next()) {
                        LedgerEntry t = new LedgerEntry();

                        // ✅ تحويل آمن للتاريخ
                        String dateStr = rs.getString("trans_date");
                        // A NULL or empty date leaves the entry undated without any log message. A
                        // non-empty value that InputParser.parseDate cannot read is logged, and
                        // the entry is still included.
                        if (dateStr != null && !dateStr.isEmpty()) {
                            LocalDate date = InputParser.parseDate(dateStr);
                            if (date != null) {
                                t.setDate(date);
                            } else {
                                logger.warn("كشف الحساب: تاريخ فاسد '{}' للحركة {} — تُعرض بلا تاريخ",
                                        dateStr, rs.getInt("trans_id"));
                            }
                        }

                        String dbType = rs.getString("trans_type");
                        // trans_type is always one of the three literals written by the SQL. The
                        // default branch covers PAYMENT, and would also cover any other value.
                        LedgerEntry.TransactionType type = switch (dbType) {
                            case "FEE_ITEM" ->
                                LedgerEntry.TransactionType.FEE_ITEM;
                            case "EXPENSE" ->
                                LedgerEntry.TransactionType.EXPENSE;
                            default ->
                                LedgerEntry.TransactionType.PAYMENT;
                        };

                        t.setType(type);
                        t.setDescription(rs.getString("description"));

                        double required = rs.getDouble("required_amount");
                        double paid = rs.getDouble("paid_amount");

                        t.setRequestedAmount(required);
                        t.setPaidAmount(paid);
                        t.setId(rs.getInt("trans_id"));
                        // Entries built by this statement are never marked reversed.
                        t.setReversed(false);

                        // حساب الرصيد المتراكم
                        runningRequired += required;
                        runningPaid += paid;
                        // A positive diff means credit (paid ahead) and a negative diff means
                        // money still owed. The sign decides which field gets the magnitude, and
                        // the other is set to 0. Example: fee 1000, expense 200 and payment 500
                        // give due amounts of 1000, then 1200, then 700. A further payment of 900
                        // turns that into a balance of 200 with due 0.
                        double diff = runningPaid - runningRequired;

                        if (diff >= 0) {
                            t.setBalanceAmount(diff);
                            t.setDueAmount(0);
                        } else {
                            t.setBalanceAmount(0);
                            t.setDueAmount(-diff);
                        }

                        transactions.add(t);
                    }
                }
            }

        } else {
            // ✅ 2. شركات: نفس الشيء
            String sql = "SELECT * FROM ("
                    + "SELECT item_date as trans_date, 'FEE_ITEM' as trans_type, description, "
                    + "amount as required_amount, 0 as paid_amount, item_id as trans_id, 0 as is_office FROM company_fee_items WHERE company_id = ?"
                    + " UNION ALL "
                    + "SELECT expense_date as trans_date, 'EXPENSE' as trans_type, description, "
                    + "amount as required_amount, 0 as paid_amount, expense_id as trans_id, 0 as is_office FROM company_expenses WHERE company_id = ?"
                    + " UNION ALL "
                    // ⚠️ تاريخ الدفعة في قاعدة البيانات عدد ميلي-ثانية منذ 1970 — لذلك
                    // يُحوَّل بـ date(الرقم/1000, 'unixepoch', 'localtime').
                    + "SELECT date(payment_date/1000, 'unixepoch', 'localtime') as trans_date, 'PAYMENT' as trans_type, "
                    + "COALESCE(notes, 'دفعة') as description, "
                    + "0 as required_amount, amount as paid_amount, payment_id as trans_id, 0 as is_office FROM company_payments WHERE company_id = ?"
                    + ") ORDER BY trans_date ASC";

            // Uses the same statement shape and running-balance logic as the lawsuit branch,
            // against company_fee_items, company_expenses and company_payments keyed by
            // company_id. A change to either branch has to be mirrored in the other.
            try (Connection conn = DatabaseManager.getConnection();
                    PreparedStatement ps = conn.prepareStatement(sql)) {

                ps.setInt(1, ownerId);
                ps.setInt(2, ownerId);
                ps.setInt(3, ownerId);

                try (ResultSet rs = ps.executeQuery()) {
                    double runningRequired = 0, runningPaid = 0;

                    while (rs.next()) {
                        LedgerEntry t = new LedgerEntry();

                        String dateStr = rs.getString("trans_date");
                        if (dateStr != null && !dateStr.isEmpty()) {
                            LocalDate date = InputParser.parseDate(dateStr);
                            if (date != null) {
                                t.setDate(date);
                            } else {
                                logger.warn("كشف الحساب: تاريخ فاسد '{}' للحركة {} — تُعرض بلا تاريخ",
                                        dateStr, rs.getInt("trans_id"));
                            }
                        }

                        String dbType = rs.getString("trans_type");
                        LedgerEntry.TransactionType type = switch (dbType) {
                            case "FEE_ITEM" ->
                                LedgerEntry.TransactionType.FEE_ITEM;
                            case "EXPENSE" ->
                                LedgerEntry.TransactionType.EXPENSE;
                            default ->
                                LedgerEntry.TransactionType.PAYMENT;
                        };

                        t.setType(type);
                        t.setDescription(rs.getString("description"));

                        double required = rs.getDouble("required_amount");
                        double paid = rs.getDouble("paid_amount");

                        t.setRequestedAmount(required);
                        t.setPaidAmount(paid);
                        t.setId(rs.getInt("trans_id"));
                        t.setReversed(false);

                        runningRequired += required;
                        runningPaid += paid;
                        double diff = runningPaid - runningRequired;

                        // A diff of exactly 0 takes this branch, giving both balance and due 0, as
                        // in the lawsuit branch.
                        if (diff >= 0) {
                            t.setBalanceAmount(diff);
                            t.setDueAmount(0);
                        } else {
                            t.setBalanceAmount(0);
                            t.setDueAmount(-diff);
                        }

                        transactions.add(t);
                    }
                }
            }
        }

        return transactions;
    }

    // Fee agreements (fee_agreements)

    @Override
    public int saveFeeAgreement(Agreement contract) throws SQLException {
        // An agreement id of zero or less selects the INSERT statement. Any other id selects the
        // UPDATE statement. Fields are bound from the accessors as they stand: getTitle gives
        // record_type, getStageId gives company_id and getReference gives litigation_stage.
        // mapFeeAgreement reads them back the same way. On insert, the header and its
        // type-specific detail row commit together and the new id is returned.
        boolean isNew = contract.getAgreementId() <= 0;
        String sql = isNew
                ? "INSERT INTO fee_agreements(record_type, lawsuit_id, company_id, client_id, fee_type, currency, status, litigation_stage, notes, created_date, updated_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                : "UPDATE fee_agreements SET record_type=?, lawsuit_id=?, company_id=?, client_id=?, fee_type=?, currency=?, status=?, litigation_stage=?, notes=?, updated_date=? WHERE agreement_id=?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);
            int id;
            // Generated keys are requested for both statements but read only on the insert path.
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, contract.getTitle()); // record_type
                ps.setObject(2, contract.getLawsuitId() > 0 ? contract.getLawsuitId() : null);
                ps.setObject(3, contract.getStageId() > 0 ? contract.getStageId() : null);
                ps.setInt(4, contract.getClientId());
                ps.setString(5, contract.getFeeType() != null ? contract.getFeeType().name() : null);
                ps.setString(6, contract.getCurrency());
                ps.setString(7, contract.getStatus());
                ps.setString(8, contract.getReference()); // litigation_stage
                ps.setString(9, contract.getNotes());
                long now = System.currentTimeMillis();
                ps.setLong(10, now);
                if (isNew) {
                    ps.setLong(11, now);
                } else {
                    ps.setInt(11, contract.getAgreementId());
                }
                ps.executeUpdate();
                // On insert, a missing generated key throws and rolls back the header row before
                // any detail row is written.
                if (isNew) {
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (rs.next()) {
                            id = rs.getInt(1);
                            contract.setAgreementId(id);
                        } else {
                            throw new SQLException("Failed to retrieve generated agreement_id.");
                        }
                    }
                } else {
                    id = contract.getAgreementId();
                    deleteFeeAgreementDetails(id, conn);
                }
            }

            // The detail row is written on the same connection after the header statement, so it
            // commits or rolls back together with the header.
            insertFeeAgreementDetails(contract, id, conn);

            conn.commit();
            return id;
        } catch (SQLException e) {
            if (conn != null) {
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Clears this agreement's rows from all five detail tables on the caller's connection,
     * whatever its current fee type. Afterwards, only the row written next by
     * insertFeeAgreementDetails can remain.
     */
    private void deleteFeeAgreementDetails(int agreementId, Connection conn) throws SQLException {
        // Delete from all specific detail tables
        String[] tables = {
                "DELETE FROM fee_agreement_fixed WHERE agreement_id=?",
                "DELETE FROM fee_agreement_success WHERE agreement_id=?",
                "DELETE FROM fee_agreement_contingent WHERE agreement_id=?",
                "DELETE FROM fee_agreement_hourly WHERE agreement_id=?",
                "DELETE FROM fee_agreement_retainer WHERE agreement_id=?"
        };
        for (String sql : tables) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, agreementId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Writes at most one detail row, chosen by fee type. A type whose detail object is null gets
     * no row. The fee type must be set, because a switch on a null enum throws
     * NullPointerException. Each case reads the accessor named after its fee type, paired with
     * the matching setter in loadFeeAgreementDetails.
     */
    private void insertFeeAgreementDetails(Agreement contract, int agreementId, Connection conn) throws SQLException {
        switch (contract.getFeeType()) {
            case FIXED -> {
                FixedFee f = contract.getFixedFee();
                if (f != null) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO fee_agreement_fixed(agreement_id, total_amount, installments_json) VALUES(?, ?, ?)")) {
                        ps.setInt(1, agreementId);
                        ps.setDouble(2, f.getAmount());
                        // الأقساط يُحفظ وصفها الحر في عمود installments_json
                        ps.setString(3, f.getPaymentTerms());
                        ps.executeUpdate();
                    }
                }
            }
            case SUCCESS_PERCENTAGE -> {
                // Columns are filled as follows: percentage to success_percentage, fixed fee to
                // target_collection_amount, hourly rate to actual_collected_amount, minimum and
                // maximum fee to min_applicable and max_applicable, and description to
                // trigger_event.
                FeeRule s = contract.getSuccessPercentageFee();
                if (s != null) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO fee_agreement_success(agreement_id, success_percentage, target_collection_amount, actual_collected_amount, min_applicable, max_applicable, trigger_event) VALUES(?, ?, ?, ?, ?, ?, ?)")) {
                        ps.setInt(1, agreementId);
                        ps.setDouble(2, s.getPercentage());
                        ps.setDouble(3, s.getFixedFee());
                        ps.setDouble(4, s.getHourlyRate());
                        ps.setDouble(5, s.getMinimumFee());
                        ps.setDouble(6, s.getMaximumFee());
                        ps.setString(7, s.getDescription());
                        ps.executeUpdate();
                    }
                }
            }
            case CONTINGENT_FIXED -> {
                // signed is stored as integer 1 or 0 in triggered, and the signed date as ISO text
                // in triggered_date, NULL when absent.
                ContingentFixedFee r = contract.getContingentFixedFee();
                if (r != null) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO fee_agreement_contingent(agreement_id, contingent_amount, success_condition, triggered, triggered_date) VALUES(?, ?, ?, ?, ?)")) {
                        ps.setInt(1, agreementId);
                        ps.setDouble(2, r.getAmount());
                        ps.setString(3, r.getTerms());
                        ps.setInt(4, r.isSigned() ? 1 : 0);
                        ps.setString(5, r.getSignedDate() != null ? r.getSignedDate().toString() : null);
                        ps.executeUpdate();
                    }
                }
            }
            case HOURLY -> {
                // Base amount, recovered amount and ratio fill hourly_rate, cost_cap and
                // cap_warning_threshold, in that order.
                SuccessFee h = contract.getHourlyFee();
                if (h != null) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO fee_agreement_hourly(agreement_id, hourly_rate, cost_cap, cap_warning_threshold) VALUES(?, ?, ?, ?)")) {
                        ps.setInt(1, agreementId);
                        ps.setDouble(2, h.getBaseAmount());
                        ps.setDouble(3, h.getRecoveredAmount());
                        ps.setDouble(4, h.getRatio());
                        ps.executeUpdate();
                    }
                }
            }
            case RETAINER -> {
                // Cycle dates are stored as ISO text, NULL when absent. Grace days go into the
                // integer included_hours column and elapsed days into consumed_hours as a double.
                PenaltyRecord r = contract.getRetainerFee();
                if (r != null) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO fee_agreement_retainer(agreement_id, periodic_rate, billing_cycle, included_hours, overage_hourly_rate, current_cycle_start, current_cycle_end, consumed_hours) VALUES(?, ?, ?, ?, ?, ?, ?, ?)")) {
                        ps.setInt(1, agreementId);
                        ps.setDouble(2, r.getBaseAmount());
                        ps.setString(3, r.getPenaltyType());
                        ps.setInt(4, r.getGraceDays());
                        ps.setDouble(5, r.getRatePerDay());
                        ps.setString(6, r.getStartDate() != null ? r.getStartDate().toString() : null);
                        ps.setString(7, r.getEndDate() != null ? r.getEndDate().toString() : null);
                        ps.setDouble(8, r.getElapsedDays());
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Returns the agreement with its detail object loaded, or null for an unknown id.
     * mapFeeAgreement reuses this connection for the detail query while the header result set is
     * still open.
     */
    @Override
    public Agreement getFeeAgreementById(int id) throws SQLException {
        String sql = "SELECT * FROM fee_agreements WHERE agreement_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapFeeAgreement(rs, conn);
                }
            }
        }
        return null;
    }

    /**
     * Agreements of a lawsuit, newest first by created_date epoch milliseconds. Each row triggers
     * one extra detail query, so N agreements cost N + 1 queries.
     */
    @Override
    public List<Agreement> getFeeAgreementsByLawsuitId(int lawsuitId) throws SQLException {
        List<Agreement> list = new ArrayList<>();
        String sql = "SELECT * FROM fee_agreements WHERE lawsuit_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapFeeAgreement(rs, conn));
                }
            }
        }
        return list;
    }

    /**
     * Company counterpart of the lawsuit lookup, with the same ordering and the same one detail
     * query per agreement.
     */
    @Override
    public List<Agreement> getFeeAgreementsByCompanyId(int companyId) throws SQLException {
        List<Agreement> list = new ArrayList<>();
        String sql = "SELECT * FROM fee_agreements WHERE company_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapFeeAgreement(rs, conn));
                }
            }
        }
        return list;
    }

    // [Helper] Maps a fee_agreements row and loads its type-specific details
    private Agreement mapFeeAgreement(ResultSet rs, Connection conn) throws SQLException {
        Agreement c = new Agreement();
        c.setAgreementId(rs.getInt("agreement_id"));
        c.setTitle(rs.getString("record_type")); // TEXT
        c.setLawsuitId(rs.getInt("lawsuit_id"));
        // company_id is read into stageId, the property saveFeeAgreement writes company_id from. A
        // NULL column reads as 0 through getInt.
        c.setStageId(rs.getInt("company_id")); // company_id

        c.setClientId(rs.getInt("client_id"));
        String ftName = rs.getString("fee_type");
        if (ftName != null) {
            // FeeType.valueOf throws IllegalArgumentException for any stored text that is not
            // exactly an enum constant name, such as the name() values saveFeeAgreement writes.
            c.setFeeType(FeeType.valueOf(ftName));
        }

        c.setCurrency(rs.getString("currency"));
        c.setStatus(rs.getString("status"));
        c.setReference(rs.getString("litigation_stage"));
        c.setNotes(rs.getString("notes"));

        // Dates are stored as epoch milliseconds
        long createdMillis = rs.getLong("created_date");
        // getLong returns 0 for NULL, so a missing timestamp leaves the date unset instead of
        // turning into the epoch day. created_date becomes startDate and updated_date becomes
        // endDate, each converted in the JVM default zone.
        if (createdMillis > 0) {
            c.setStartDate(java.time.Instant.ofEpochMilli(createdMillis)
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        }
        long updatedMillis = rs.getLong("updated_date");
        if (updatedMillis > 0) {
            c.setEndDate(java.time.Instant.ofEpochMilli(updatedMillis)
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        }

        loadFeeAgreementDetails(c, conn);
        return c;
    }

    // [Helper] Loads the detail row matching the agreement's fee type
    private void loadFeeAgreementDetails(Agreement c, Connection conn) throws SQLException {
        // Reads at most one row from the detail table that matches the fee type and attaches it
        // through the setter paired with insertFeeAgreementDetails. A missing detail row leaves
        // that property unset. Text dates are parsed by ResultSetMapper.parseDate.
        int id = c.getAgreementId();

        switch (c.getFeeType()) {
            case FIXED -> {
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM fee_agreement_fixed WHERE agreement_id = ?")) {
                    ps.setInt(1, id);
                    try (ResultSet r = ps.executeQuery()) {
                        if (r.next()) {
                            FixedFee f = new FixedFee();
                            f.setAgreementId(id);
                            f.setAmount(r.getDouble("total_amount"));
                            f.setPaymentTerms(r.getString("installments_json"));
                            c.setFixedFee(f);
                        }
                    }
                }
            }
            case SUCCESS_PERCENTAGE -> {
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM fee_agreement_success WHERE agreement_id = ?")) {
                    ps.setInt(1, id);
                    try (ResultSet r = ps.executeQuery()) {
                        if (r.next()) {
                            FeeRule s = new FeeRule();
                            s.setAgreementId(id);
                            s.setPercentage(r.getDouble("success_percentage"));
                            s.setFixedFee(r.getDouble("target_collection_amount"));
                            s.setHourlyRate(r.getDouble("actual_collected_amount"));
                            s.setMinimumFee(r.getDouble("min_applicable"));
                            s.setMaximumFee(r.getDouble("max_applicable"));
                            s.setDescription(r.getString("trigger_event"));
                            c.setSuccessPercentageFee(s);
                        }
                    }
                }
            }
            case CONTINGENT_FIXED -> { // Table: fee_agreement_contingent
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM fee_agreement_contingent WHERE agreement_id = ?")) {
                    ps.setInt(1, id);
                    try (ResultSet r = ps.executeQuery()) {
                        if (r.next()) {
                            ContingentFixedFee ret = new ContingentFixedFee();
                            ret.setAgreementId(id);
                            ret.setAmount(r.getDouble("contingent_amount"));
                            ret.setTerms(r.getString("success_condition"));
                            // triggered reads back as true only for the exact value 1, the value
                            // insertFeeAgreementDetails writes for a signed contingent fee.
                            ret.setSigned(r.getInt("triggered") == 1);
                            ret.setSignedDate(ResultSetMapper.parseDate(r.getString("triggered_date")));
                            c.setContingentFixedFee(ret);
                        }
                    }
                }
            }
            case HOURLY -> { // Table: fee_agreement_hourly
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM fee_agreement_hourly WHERE agreement_id = ?")) {
                    ps.setInt(1, id);
                    try (ResultSet r = ps.executeQuery()) {
                        if (r.next()) {
                            SuccessFee h = new SuccessFee();
                            h.setAgreementId(id);
                            h.setBaseAmount(r.getDouble("hourly_rate"));
                            h.setRecoveredAmount(r.getDouble("cost_cap"));
                            h.setRatio(r.getDouble("cap_warning_threshold"));
                            c.setHourlyFee(h);
                        }
                    }
                }
            }
            case RETAINER -> { // Table: fee_agreement_retainer
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM fee_agreement_retainer WHERE agreement_id = ?")) {
                    ps.setInt(1, id);
                    try (ResultSet r = ps.executeQuery()) {
                        if (r.next()) {
                            PenaltyRecord p = new PenaltyRecord();
                            p.setAgreementId(id);
                            p.setBaseAmount(r.getDouble("periodic_rate"));
                            p.setPenaltyType(r.getString("billing_cycle"));
                            p.setGraceDays(r.getInt("included_hours"));
                            p.setRatePerDay(r.getDouble("overage_hourly_rate"));
                            p.setStartDate(ResultSetMapper.parseDate(r.getString("current_cycle_start")));
                            p.setEndDate(ResultSetMapper.parseDate(r.getString("current_cycle_end")));
                            p.setElapsedDays(r.getDouble("consumed_hours"));
                            c.setRetainerFee(p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps one financial-state row per lawsuit: a SELECT by lawsuit_id decides between UPDATE and
     * INSERT. getAmount is stored in triggered_fees. Both steps run in auto-commit mode on one
     * connection.
     */
    @Override
    public void saveLawsuitFinancialState(CaseStage state) throws SQLException {
        String checkSql = "SELECT state_id FROM lawsuit_financial_states WHERE lawsuit_id = ?";
        String insertSql = "INSERT INTO lawsuit_financial_states(lawsuit_id, financial_state, state_date, triggered_fees, notes) VALUES(?, ?, ?, ?, ?)";
        String updateSql = "UPDATE lawsuit_financial_states SET financial_state=?, state_date=?, triggered_fees=?, notes=? WHERE lawsuit_id=?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement psCheck = conn.prepareStatement(checkSql)) {
            psCheck.setInt(1, state.getLawsuitId());
            try (ResultSet rs = psCheck.executeQuery()) {
                if (rs.next()) { // Update Existing
                    try (PreparedStatement psUpdate = conn.prepareStatement(updateSql)) {
                        // A null status is written as the ACTIVE name in both branches. That is
                        // also the status getLawsuitFinancialState returns for a lawsuit with no
                        // row.
                        psUpdate.setString(1, state.getStatus() != null ? state.getStatus().name() : "ACTIVE");
                        psUpdate.setString(2, state.getStageDate() != null ? state.getStageDate().toString() : null);
                        psUpdate.setDouble(3, state.getAmount()); // triggered_fees
                        psUpdate.setString(4, state.getNotes());
                        psUpdate.setInt(5, state.getLawsuitId());
                        psUpdate.executeUpdate();
                    }
                } else { // Insert New
                    try (PreparedStatement psInsert = conn.prepareStatement(insertSql)) {
                        psInsert.setInt(1, state.getLawsuitId());
                        psInsert.setString(2, state.getStatus() != null ? state.getStatus().name() : "ACTIVE");
                        psInsert.setString(3, state.getStageDate() != null ? state.getStageDate().toString() : null);
                        psInsert.setDouble(4, state.getAmount());
                        psInsert.setString(5, state.getNotes());
                        psInsert.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Never returns null. A lawsuit with no stored row gets a fresh CaseStage that carries only
     * its id and ACTIVE status.
     */
    @Override
    public CaseStage getLawsuitFinancialState(int lawsuitId) throws SQLException {
        String sql = "SELECT * FROM lawsuit_financial_states WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapLawsuitFinancialState(rs);
                }
            }
        }
        // Default if not found
        CaseStage defaultState = new CaseStage();
        defaultState.setLawsuitId(lawsuitId);
        defaultState.setStatus(LawsuitStatus.ACTIVE);
        return defaultState;
    }

    /**
     * state_id is read into stageNumber. LawsuitStatus.valueOf throws IllegalArgumentException for
     * stored text that is not a constant name, while a NULL leaves the status unset.
     */
    private CaseStage mapLawsuitFinancialState(ResultSet rs) throws SQLException {
        CaseStage state = new CaseStage();
        state.setStageNumber(rs.getInt("state_id")); // state_id
        state.setLawsuitId(rs.getInt("lawsuit_id"));
        String status = rs.getString("financial_state");
        if (status != null) {
            state.setStatus(LawsuitStatus.valueOf(status));
        }
        state.setStageDate(ResultSetMapper.parseDate(rs.getString("state_date")));
        state.setAmount(rs.getDouble("triggered_fees"));
        state.setNotes(rs.getString("notes"));
        return state;
    }

    /**
     * Inserts a collection receipt and returns its generated id, or −1. A stage id of zero or less
     * is stored as NULL. receipt_date is ISO text, while created_date is epoch milliseconds.
     */
    @Override
    public int addCollectionReceipt(CollectionReceipt receipt) throws SQLException {
        String sql = "INSERT INTO collection_receipts(lawsuit_id, stage_id, receipt_date, amount, notes, created_date) VALUES(?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setInt(1, receipt.getLawsuitId());
            ps.setObject(2, receipt.getStageId() > 0 ? receipt.getStageId() : null);
            ps.setString(3, receipt.getDate() != null ? receipt.getDate().toString() : null);
            ps.setDouble(4, receipt.getAmount());
            ps.setString(5, receipt.getNotes());
            ps.setLong(6, System.currentTimeMillis());

            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    /**
     * Receipts of a lawsuit, newest receipt_date first. A NULL stage_id comes back as 0 through
     * getInt, the same value the insert turns into NULL.
     */
    @Override
    public List<CollectionReceipt> getCollectionReceiptsByLawsuitId(int lawsuitId) throws SQLException {
        List<CollectionReceipt> list = new ArrayList<>();
        String sql = "SELECT * FROM collection_receipts WHERE lawsuit_id = ? ORDER BY receipt_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    CollectionReceipt r = new CollectionReceipt();
                    r.setId(rs.getInt("receipt_id"));
                    r.setLawsuitId(rs.getInt("lawsuit_id"));
                    r.setStageId(rs.getInt("stage_id"));
                    r.setDate(ResultSetMapper.parseDate(rs.getString("receipt_date")));
                    r.setAmount(rs.getDouble("amount"));
                    r.setNotes(rs.getString("notes"));
                    list.add(r);
                }
            }
        }
        return list;
    }

    // Expense trust funds

    @Override
    public int addExpenseTrustFund(Fee fund) throws SQLException {
        // Opens a trust fund with initial_amount and remaining_amount both set to the initial
        // amount, so a new fund starts fully available. Lawsuit and company ids of zero or less
        // become NULL. Returns the generated fund_id, or −1.
        String sql = "INSERT INTO expense_trust_funds(record_type, lawsuit_id, company_id, client_id, initial_amount, remaining_amount, status, notes, created_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setString(1, fund.getRecordType());
            ps.setObject(2, fund.getLawsuitId() > 0 ? fund.getLawsuitId() : null);
            ps.setObject(3, fund.getCompanyId() > 0 ? fund.getCompanyId() : null);
            ps.setInt(4, fund.getClientId());
            ps.setDouble(5, fund.getInitialAmount()); // Initial
            ps.setDouble(6, fund.getInitialAmount()); // Remaining
            ps.setString(7, fund.getStatus());
            ps.setString(8, fund.getNotes());
            ps.setLong(9, System.currentTimeMillis());

            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateExpenseTrustFund(Fee fund) throws SQLException {
        // Overwrites initial amount, balance, status and notes by the fund_id held in fundId. The
        // balance is set straight from the object rather than through expense_trust_transactions,
        // so no ledger row records this change.
        String sql = "UPDATE expense_trust_funds SET initial_amount=?, remaining_amount=?, status=?, notes=? WHERE fund_id=?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setDouble(1, fund.getInitialAmount());
            ps.setDouble(2, fund.getBalance());
            ps.setString(3, fund.getStatus());
            ps.setString(4, fund.getNotes());
            ps.setInt(5, fund.getFundId());
            ps.executeUpdate();
        }
    }

    @Override
    public Fee getExpenseTrustFundByLawsuitId(int lawsuitId) throws SQLException {
        // When a lawsuit has several funds, the one with the highest fund_id is returned. No fund
        // gives null.
        String sql = "SELECT * FROM expense_trust_funds WHERE lawsuit_id = ? ORDER BY fund_id DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapExpenseTrustFund(rs);
                }
            }
        }
        return null;
    }

    @Override
    public Fee getExpenseTrustFundByCompanyId(int companyId) throws SQLException {
        // Company counterpart: the fund with the highest fund_id for the company, or null.
        String sql = "SELECT * FROM expense_trust_funds WHERE company_id = ? ORDER BY fund_id DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return mapExpenseTrustFund(rs);
                }
            }
        }
        return null;
    }

    @Override
    public double getTrustFundBalance(int fundId) throws SQLException {
        // Returns 0.0 both for an empty fund and for an unknown fund_id, and this value alone
        // cannot tell the two apart.
        String sql = "SELECT remaining_amount FROM expense_trust_funds WHERE fund_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, fundId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    /**
     * Records a deposit or withdrawal and moves the fund balance by the same amount in one
     * transaction. The withdrawal check runs after the ledger insert, inside the transaction, so a
     * refused withdrawal also rolls back the inserted row. getFundId names the fund,
     * getTransactionType fills transaction_type, and a positive getLinkedExpenseId fills
     * linked_expense_id. Returns the new transaction id.
     */
    @Override
    public int addExpenseTrustTransaction(ExpenseTrustTransaction transaction) throws SQLException {
        String sql = "INSERT INTO expense_trust_transactions(fund_id, transaction_type, amount, transaction_date, linked_expense_id, notes) VALUES(?, ?, ?, ?, ?, ?)";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false); // Transaction
            int txId;
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, transaction.getFundId());
                ps.setString(2, transaction.getTransactionType());
                ps.setDouble(3, transaction.getAmount());
                ps.setString(4, transaction.getEntryDate() != null ? transaction.getEntryDate().toString() : null);
                ps.setObject(5, transaction.getLinkedExpenseId() > 0 ? transaction.getLinkedExpenseId() : null);
                ps.setString(6, transaction.getNotes());
                ps.executeUpdate();

                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        txId = rs.getInt(1);
                    } else {
                        throw new SQLException("Failed to create trust transaction.");
                    }
                }
            }

            // Check the balance for withdrawals
            if (!transaction.isDeposit()) {
                // حارس الرصيد: لا يُسمح بسحب يتجاوز الرصيد المتاح في الأمانة.
                try (PreparedStatement psBalance = conn.prepareStatement("SELECT remaining_amount FROM expense_trust_funds WHERE fund_id = ?")) {
                    psBalance.setInt(1, transaction.getFundId());
                    try (ResultSet rs = psBalance.executeQuery()) {
                        // An unknown fund reads as balance 0, so any withdrawal larger than 0.001
                        // is refused.
                        double currentBalance = rs.next() ? rs.getDouble(1) : 0;
                        // 0.001 is a rounding tolerance: with 100 available, 100.0005 passes and
                        // 100.002 is refused. Deposits skip this check entirely.
                        if (transaction.getAmount() - currentBalance > 0.001) {
                            throw new SQLException("رصيد الأمانة لا يكفي: المطلوب " + transaction.getAmount()
                                    + " والمتاح " + currentBalance);
                        }
                    }
                }
            }

            try (PreparedStatement psUpdate = conn.prepareStatement("UPDATE expense_trust_funds SET remaining_amount = remaining_amount + ? WHERE fund_id = ?")) {
                // The signed change lets one UPDATE serve both directions: a deposit of 50 adds
                // 50, and a withdrawal of 50 adds −50.
                double change = transaction.isDeposit() ? transaction.getAmount() : -transaction.getAmount();
                psUpdate.setDouble(1, change);
                psUpdate.setInt(2, transaction.getFundId());
                psUpdate.executeUpdate();
            }

            conn.commit();
            return txId;
        } catch (SQLException e) {
            if (conn != null) {
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * fund_id is read into fundId and company_id into companyId, the same properties the writers
     * bind those columns from. NULL lawsuit or company ids read as 0.
     */
    private Fee mapExpenseTrustFund(ResultSet rs) throws SQLException {
        Fee f = new Fee();
        f.setFundId(rs.getInt("fund_id")); // fund_id
        f.setRecordType(rs.getString("record_type"));
        f.setLawsuitId(rs.getInt("lawsuit_id"));
        f.setCompanyId(rs.getInt("company_id"));
        f.setClientId(rs.getInt("client_id"));
        f.setInitialAmount(rs.getDouble("initial_amount"));
        f.setBalance(rs.getDouble("remaining_amount"));
        f.setStatus(rs.getString("status"));
        f.setNotes(rs.getString("notes"));
        return f;
    }

    /**
     * Inserts an awarded fee and returns its generated id, or −1. Columns are filled from the
     * accessors as they stand: getAssigneeId gives judgment_id, getDueDate gives awarded_date as
     * ISO text, getStatus gives collection_status, getPaidAmount gives collected_amount and
     * getCollectionChannel gives disposal_type. Judgment and stage ids of zero or less become
     * NULL.
     */
    @Override
    public int addAwardedFee(Receivable fee) throws SQLException {
        String sql = "INSERT INTO awarded_fees(lawsuit_id, judgment_id, stage_id, amount, awarded_date, collection_status, collected_amount, disposal_type, notes) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setInt(1, fee.getLawsuitId());
            ps.setObject(2, fee.getAssigneeId() > 0 ? fee.getAssigneeId() : null);
            ps.setObject(3, fee.getStageId() > 0 ? fee.getStageId() : null);
            ps.setDouble(4, fee.getAmount());
            ps.setString(5, fee.getDueDate() != null ? fee.getDueDate().toString() : null);

            ps.setString(6, fee.getStatus());
            ps.setDouble(7, fee.getPaidAmount());
            ps.setString(8, fee.getCollectionChannel());
            ps.setString(9, fee.getNotes());

            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateAwardedFee(Receivable fee) throws SQLException {
        // The row is found by getClientId, because mapAwardedFee stores awarded_fee_id in
        // clientId. An object being updated must carry that id there, as one loaded through
        // getAwardedFeesByLawsuitId does. lawsuit_id is not changed.
        String sql = "UPDATE awarded_fees SET judgment_id=?, stage_id=?, amount=?, awarded_date=?, collection_status=?, collected_amount=?, disposal_type=?, notes=? WHERE awarded_fee_id=?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, fee.getAssigneeId() > 0 ? fee.getAssigneeId() : null);
            ps.setObject(2, fee.getStageId() > 0 ? fee.getStageId() : null);
            ps.setDouble(3, fee.getAmount());
            ps.setString(4, fee.getDueDate() != null ? fee.getDueDate().toString() : null);

            ps.setString(5, fee.getStatus());
            ps.setDouble(6, fee.getPaidAmount());
            ps.setString(7, fee.getCollectionChannel());
            ps.setString(8, fee.getNotes());
            ps.setInt(9, fee.getClientId());

            ps.executeUpdate();
        }
    }

    @Override
    public List<Receivable> getAwardedFeesByLawsuitId(int lawsuitId) throws SQLException {
        List<Receivable> list = new ArrayList<>();
        // Awarded fees of a lawsuit, newest awarded_date first. No rows gives an empty list.
        String sql = "SELECT * FROM awarded_fees WHERE lawsuit_id = ? ORDER BY awarded_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapAwardedFee(rs));
                }
            }
        }
        return list;
    }

    /**
     * awarded_fee_id is read into clientId, which updateAwardedFee uses as its key, and
     * judgment_id into assigneeId. NULL ids read as 0, the value the writers turn back into NULL.
     */
    private Receivable mapAwardedFee(ResultSet rs) throws SQLException {
        Receivable fee = new Receivable();
        fee.setClientId(rs.getInt("awarded_fee_id")); // awarded_fee_id
        fee.setLawsuitId(rs.getInt("lawsuit_id"));
        fee.setAssigneeId(rs.getInt("judgment_id")); // judgment_id
        fee.setStageId(rs.getInt("stage_id"));
        fee.setAmount(rs.getDouble("amount"));
        fee.setDueDate(ResultSetMapper.parseDate(rs.getString("awarded_date")));

        fee.setStatus(rs.getString("collection_status"));
        fee.setPaidAmount(rs.getDouble("collected_amount"));
        fee.setCollectionChannel(rs.getString("disposal_type")); // disposal_type
        fee.setNotes(rs.getString("notes"));
        return fee;
    }

    @Override
    public int addTimeEntry(TimeEntry entry) throws SQLException {
        // Inserts a time entry and returns its id, or −1. agreement_id is always bound as an
        // integer. lawsuit_id and lawyer_id (taken from getClientId) become NULL when zero or
        // less. billable is stored as 1 or 0, and the duration in whole minutes.
        String sql = "INSERT INTO time_entries(agreement_id, lawsuit_id, lawyer_id, description, duration_minutes, entry_date, is_billable, created_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setInt(1, entry.getAgreementId());
            ps.setObject(2, entry.getLawsuitId() > 0 ? entry.getLawsuitId() : null);
            ps.setObject(3, entry.getClientId() > 0 ? entry.getClientId() : null); // lawyer_id
            ps.setString(4, entry.getDescription());
            ps.setInt(5, entry.getMinutes());
            ps.setString(6, entry.getEntryDate() != null ? entry.getEntryDate().toString() : null);
            ps.setInt(7, entry.isBillable() ? 1 : 0);
            ps.setLong(8, System.currentTimeMillis());

            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public List<TimeEntry> getTimeEntriesByAgreementId(int agreementId) throws SQLException {
        List<TimeEntry> list = new ArrayList<>();
        // Time entries of one agreement, newest first. entry_id is read into typeId and lawyer_id
        // into clientId. is_billable is true only for the exact value 1.
        String sql = "SELECT * FROM time_entries WHERE agreement_id = ? ORDER BY entry_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, agreementId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TimeEntry t = new TimeEntry();
                    t.setTypeId(rs.getInt("entry_id")); // entry_id
                    t.setAgreementId(rs.getInt("agreement_id"));
                    t.setLawsuitId(rs.getInt("lawsuit_id"));

                    t.setClientId(rs.getInt("lawyer_id")); // lawyer_id
                    t.setDescription(rs.getString("description"));
                    t.setMinutes(rs.getInt("duration_minutes"));
                    t.setEntryDate(ResultSetMapper.parseDate(rs.getString("entry_date")));
                    t.setBillable(rs.getInt("is_billable") == 1);
                    list.add(t);
                }
            }
        }
        return list;
    }

    /**
     * Calculates the total paid fees for a client from the payments table and
     * updates the client's paid_fees and remaining_fees fields.
     *
     * @param clientId The ID of the client.
     * @param conn The database connection to use for the transaction.
     * @throws SQLException if a database access error occurs.
     */

    private void updateClientPaidFees(int clientId, Connection conn) throws SQLException {
        // Both the sum and the update run on the caller's connection, so the sum already counts a
        // payment just inserted, or leaves out one just deleted, in the same uncommitted
        // transaction. Example: total_fees 5000 with payments of 1200 and 800 gives paid_fees 2000
        // and remaining_fees 3000. With no payments both come out as 0 paid, and remaining equals
        // total_fees.
        double totalPaid = 0.0;
        try (PreparedStatement psSum = conn.prepareStatement("SELECT SUM(amount) FROM payments WHERE client_id = ?")) {
            psSum.setInt(1, clientId);
            try (ResultSet rs = psSum.executeQuery()) {
                if (rs.next()) {
                    totalPaid = rs.getDouble(1);
                }
            }
        }
        // The total is bound twice, once for paid_fees and once for the subtraction. A SET
        // expression reads the row's old values, so remaining_fees cannot be computed from the new
        // paid_fees in the same statement.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE clients SET paid_fees = ?, remaining_fees = total_fees - ? WHERE id = ?")) {
            ps.setDouble(1, totalPaid);
            ps.setDouble(2, totalPaid);
            ps.setInt(3, clientId);
            ps.executeUpdate();
            logger.info("[DB] Updated paid_fees for client {} to {}", clientId, totalPaid);
        }
    }

    /**
     * Helper to get the client ID associated with a payment before deletion.
     *
     * @param paymentId The ID of the payment.
     * @return The client ID.
     * @throws SQLException if the payment is not found.
     */
    private int getClientIdForPayment(int paymentId) throws SQLException {
        // Runs on its own connection, before deletePayment opens its transaction, so an unknown
        // payment id stops the delete before anything is written.
        String sql = "SELECT client_id FROM payments WHERE payment_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, paymentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("client_id");
                }
            }
        }
        throw new SQLException("Payment with ID " + paymentId + " not found.");
    }
}
