/*
 * initializeSchema on an empty database: every registered migration runs once, in list order, and
 * a second run leaves the schema and the rows as they were.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

class DatabaseManagerSchemaTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void emptyDatabase() throws Exception {
        AppPaths.ensureDirectories();
        // Points DatabaseManager at a new SQLite file in the temporary folder. The initialized
        // flag is then cleared so that the next initializeSchema call runs its migrations on this
        // file.
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + dir.resolve("schema.db"));
        DatabaseManager.overrideDataSource(ds);
        DatabaseManager.resetSchemaInitialized();
    }

    @AfterAll
    static void backToTheApplicationDatabase() {
        // Restores the application's data source and clears the flag again, so later test classes
        // in the same JVM do not keep using the temporary file.
        DatabaseManager.clearTestDataSource();
        DatabaseManager.resetSchemaInitialized();
    }

    @Test
    void everyMigrationRunsOnceAndASecondRunChangesNothing() throws Exception {
        DatabaseManager.initializeSchema();

        // The versions are read in the order they were recorded (by rowid), so both the set and
        // the order are checked; versions missing from the list, such as V5, V11 to V13 and V22,
        // must not be recorded at all.
        assertEquals(List.of("V1", "V2", "V3", "V4", "V6", "V7", "V8", "V9", "V10", "V14", "V15", "V16",
                        "V17", "V18", "V19", "V20", "V21", "V23"),
                column("SELECT version FROM schema_migrations ORDER BY rowid"));
        // what the services write and read
        assertTrue(column("SELECT name FROM pragma_table_info('audit_log')")
                .containsAll(List.of("ts", "actor", "action", "entity_type", "entity_id", "details",
                        "actor_id", "old_value", "new_value")));
        assertTrue(column("SELECT name FROM pragma_table_info('conflict_checks')")
                .containsAll(List.of("checked_at", "searched_name", "searched_national_id", "lawsuit_id",
                        "result", "details", "actor")));
        // column returns strings, so the count is compared as "6": exactly six seeded rules for
        // EGYPT, no more after the rerun below.
        assertEquals(List.of("6"), column("SELECT COUNT(*) FROM limitation_rules WHERE country_code = 'EGYPT'"));
        assertTrue(column("SELECT name FROM pragma_table_info('repayment_installments')").contains("seq_no"));

        // The snapshot is taken after the first run. Clearing the flag forces a full second
        // initializeSchema, and any migration that ran again, altered a definition or added rows
        // would change the text.
        String before = snapshot();
        DatabaseManager.resetSchemaInitialized();
        DatabaseManager.initializeSchema();
        assertEquals(before, snapshot());
    }

    @Test
    void lawyerNamesThatDifferOnlyInCaseLinkToTheOneLawyerKept() throws Exception {
        // Calling initializeSchema first makes sure the tables exist whichever test runs first.
        DatabaseManager.initializeSchema();
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement()) {
            // Empties lawyers and adds two lawsuits whose lawyer names differ only in letter case.
            // The rerun below must leave one lawyer and link every lawsuit to a lawyer.
            st.executeUpdate("DELETE FROM lawyers");
            st.executeUpdate("INSERT INTO lawsuits (lawyer_name) VALUES ('Sami Adel'), ('sami adel')");
        }
        DatabaseManager.resetSchemaInitialized();
        DatabaseManager.initializeSchema();

        assertEquals(List.of("1"), column("SELECT COUNT(*) FROM lawyers"));
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM lawsuits WHERE responsible_lawyer_id IS NULL"));
    }

    /**
     * Runs a query and returns its first column as strings, one per row, so counts come back as
     * "6" or "1". Each call opens and closes its own connection.
     */
    private static List<String> column(String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    /** Every schema object's definition, then every table's row count. */
    private static String snapshot() throws SQLException {
        StringBuilder sb = new StringBuilder();
        // Table names are collected first so that a row count can be added for each one. IFNULL
        // keeps entries whose sql column is NULL, such as SQLite's automatic indexes, in the text.
        List<String> tables = column("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        column("SELECT type || ' ' || name || ' ' || IFNULL(sql, '') FROM sqlite_master ORDER BY type, name")
                .forEach(s -> sb.append(s).append('\n'));
        for (String t : tables) {
            // The table name is double-quoted so that any name can be counted. Each count appears
            // as a one-element list, for example "lawyers = [1]".
            sb.append(t).append(" = ").append(column("SELECT COUNT(*) FROM \"" + t + "\"")).append('\n');
        }
        return sb.toString();
    }
}
