/*
 * Round-trips one auction through an in-memory SQLite table: JdbcExecutionStageDao.insertAuction
 * writes a PaymentInstallment, and ResultSetMapper.mapAuction reads the same row back so each
 * stored amount can be compared with the value that was set.
 */
package com.example.demo.dao.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.dao.impl.JdbcExecutionStageDao;
import com.example.demo.model.PaymentInstallment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ResultSetMapperAuctionTest {

    @Test
    void savedAuctionReadsBackWithDepositAndFinalPriceInPlace() throws Exception {
        // An in-memory SQLite database lives only as long as this connection, so the table
        // creation, the insert and the read must all go through c.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE auctions (id INTEGER PRIMARY KEY AUTOINCREMENT, seizure_id INTEGER, "
                    + "appraisal_value REAL, starting_price REAL, auction_date TEXT, venue TEXT, deposit_required REAL, "
                    + "result TEXT, winner TEXT, final_price REAL, notes TEXT, created_at INTEGER)");
            PaymentInstallment a = new PaymentInstallment();
            a.setSeizureId(3);
            a.setAppraisalValue(90000);
            a.setStartingPrice(60000);
            a.setDepositRequired(5000);   // deposit, as the auction dialog fills it
            a.setFinalPrice(72000);     // final price, as the result dialog fills it
            // The DAO is handed the open connection rather than opening its own, so the row lands
            // in this in-memory table.
            new JdbcExecutionStageDao().insertAuction(c, a);

            try (ResultSet rs = st.executeQuery("SELECT * FROM auctions")) {
                rs.next();
                PaymentInstallment read = ResultSetMapper.mapAuction(rs);
                // The three amounts all differ (5000, 72000, 90000), so a column read into the
                // wrong field fails one of these checks.
                assertEquals(5000, read.getDepositRequired());
                assertEquals(72000, read.getFinalPrice());
                assertEquals(90000, read.getAppraisalValue());
            }
        }
    }
}
