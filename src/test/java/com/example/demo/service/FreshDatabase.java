/*
 * Test support: points DatabaseManager at a new, empty SQLite file and builds the schema on it with
 * initializeSchema, so a test class starts from a fresh database whatever ran before it in the JVM.
 * close hands the application database back and lets the next initializeSchema run again.
 */
package com.example.demo.service;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteDataSource;

import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;

public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void open() throws Exception {
        // The pool DatabaseManager builds when it loads needs the data folder to exist.
        AppPaths.ensureDirectories();
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + Files.createTempDirectory("svc-db").resolve("test.db"));
        DatabaseManager.overrideDataSource(ds);
        DatabaseManager.resetSchemaInitialized();
        DatabaseManager.initializeSchema();
    }

    public static void close() {
        DatabaseManager.clearTestDataSource();
        DatabaseManager.resetSchemaInitialized();
    }

    public static void exec(String... sql) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement()) {
            for (String s : sql) st.executeUpdate(s);
        }
    }
}
