/*
 * The sample data the importer window loads: sample-data.sql from the repository root runs through
 * SqlImporter on a fresh database, and the window's delete statement removes those clients with
 * their lawsuits, stages and sessions while an office client stays.
 */
package com.example.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.SqlImporter;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

class DataImportRunnerTest {

    private static final String SAMPLE = "client_id IN (SELECT id FROM clients WHERE client_source = 'بيانات تجريبية')";

    @TempDir
    static Path dir;

    @BeforeAll
    static void freshDatabase() throws Exception {
        AppPaths.ensureDirectories();
        // foreign keys on, as the application's pool sets them on every connection
        SQLiteConfig config = new SQLiteConfig();
        config.enforceForeignKeys(true);
        SQLiteDataSource ds = new SQLiteDataSource(config);
        ds.setUrl("jdbc:sqlite:" + dir.resolve("import.db"));
        DatabaseManager.overrideDataSource(ds);
        DatabaseManager.resetSchemaInitialized();
        DatabaseManager.initializeSchema();
    }

    @AfterAll
    static void backToTheApplicationDatabase() {
        DatabaseManager.clearTestDataSource();
        DatabaseManager.resetSchemaInitialized();
    }

    @Test
    void importsTheSampleClientsAndDeletesThemWithTheirRows() throws Exception {
        count("INSERT INTO clients (name) VALUES ('موكل المكتب')");

        SqlImporter.importSqlFile("sample-data.sql");

        assertEquals(3, count("SELECT COUNT(*) FROM clients WHERE client_source = 'بيانات تجريبية'"));
        assertEquals(3, count("SELECT COUNT(*) FROM lawsuits WHERE " + SAMPLE));
        assertEquals(3, count("SELECT COUNT(*) FROM lawsuit_client_roles WHERE " + SAMPLE));
        // every session sits on a stage of its own lawsuit
        assertEquals(6, count("SELECT COUNT(*) FROM judicial_sessions j JOIN litigation_stages s ON s.id = j.stage_id"
                + " AND s.lawsuit_id = j.lawsuit_id WHERE j.lawsuit_id IN (SELECT id FROM lawsuits WHERE " + SAMPLE + ")"));

        // the statement behind the window's delete button
        assertEquals(3, count("DELETE FROM clients WHERE client_source = 'بيانات تجريبية'"));

        assertEquals(0, count("SELECT COUNT(*) FROM lawsuits WHERE client_id NOT IN (SELECT id FROM clients)"));
        assertEquals(0, count("SELECT COUNT(*) FROM litigation_stages WHERE lawsuit_id NOT IN (SELECT id FROM lawsuits)"));
        assertEquals(0, count("SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id NOT IN (SELECT id FROM lawsuits)"));
        assertEquals(1, count("SELECT COUNT(*) FROM clients WHERE name = 'موكل المكتب'"));
    }

    /** A query's single number, or the row count of an update. */
    private static int count(String sql) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement()) {
            if (!st.execute(sql)) return st.getUpdateCount();
            try (ResultSet rs = st.getResultSet()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }
}
