package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * ترحيل V6: إضافة عمود vat_rate لجدول lawsuit_fee_items.
 * لدعم ضريبة القيمة المضافة على بنود الأتعاب.
 */
public class LawsuitFeeVatMigration implements Migration {

    @Override
    public String getVersion() {
        return "V6";
    }

    @Override
    public String getDescription() {
        return "إضافة عمود vat_rate لجدول lawsuit_fee_items لدعم ضريبة القيمة المضافة";
    }

    @Override
    public void apply(Connection connection) throws SQLException {
        addColumnIfMissing(connection, "lawsuit_fee_items", "vat_rate", "REAL DEFAULT NULL");
    }

    /**
     * table, column and definition are concatenated into the SQL, so they must be literal
     * identifiers and a valid column definition such as REAL DEFAULT NULL.
     */
    private void addColumnIfMissing(Connection connection, String table, String column, String definition) throws SQLException {
        boolean exists = false;
        try (Statement s = connection.createStatement()) {
            try (ResultSet rs = s.executeQuery("PRAGMA table_info(" + table + ")")) {
                while (rs.next()) {
                    // Because the comparison ignores case, an existing VAT_RATE column matches
                    // vat_rate and no second column is added.
                    if (column.equalsIgnoreCase(rs.getString("name"))) {
                        exists = true;
                        break;
                    }
                }
            }
        }
        if (!exists) {
            try (Statement s = connection.createStatement()) {
                s.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }
}
