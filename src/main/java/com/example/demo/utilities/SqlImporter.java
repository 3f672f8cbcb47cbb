/*
 * Runs a UTF-8 SQL script (the sample data DataImportRunner loads) against the application
 * database. The text is split into statements at semicolons outside quotes, with -- and block
 * comments dropped. All statements run on one connection in one transaction; a statement that
 * fails is logged and skipped, the others still run, and the return value counts the statements
 * that succeeded.
 */
package com.example.demo.utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * استيراد ملف SQL إلى قاعدة بيانات التطبيق.
 */
public final class SqlImporter {

    private static final Logger logger = LoggerFactory.getLogger(SqlImporter.class);

    private SqlImporter() {
    }

    /**
     * @return the number of statements that ran without error
     * @throws IOException  when the file can't be read
     * @throws SQLException when no connection can be had or the final commit fails
     */
    public static int importSqlFile(String path) throws IOException, SQLException {
        List<String> statements = splitStatements(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        logger.info("[SqlImporter] {} استعلام في الملف {}", statements.size(), path);
        int executed = 0;
        try (Connection conn = DatabaseManager.getConnection();
             Statement st = conn.createStatement()) {
            boolean oldAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                for (String sql : statements) {
                    try {
                        st.execute(sql);
                        executed++;
                    } catch (SQLException e) {
                        // SQLite undoes only the failed statement, so the transaction goes on.
                        logger.error("[SqlImporter] فشل الاستعلام: {} — {}", abbreviate(sql), e.getMessage());
                    }
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(oldAutoCommit);
            }
        }
        logger.info("[SqlImporter] نُفّذ {} من {} استعلام.", executed, statements.size());
        return executed;
    }

    /** Splits at ';' outside '…' and "…" (a doubled quote stays inside), dropping comments. */
    static List<String> splitStatements(String script) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        int n = script.length();
        for (int i = 0; i < n; i++) {
            char c = script.charAt(i);
            char next = i + 1 < n ? script.charAt(i + 1) : 0;
            if (quote != 0) {
                current.append(c);
                if (c == quote) {
                    if (next == quote) {
                        current.append(next);
                        i++;
                    } else {
                        quote = 0;
                    }
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                current.append(c);
            } else if (c == '-' && next == '-') {
                while (i < n && script.charAt(i) != '\n') i++;
                current.append('\n');
            } else if (c == '/' && next == '*') {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
                current.append(' ');
            } else if (c == ';') {
                addIfNotBlank(out, current);
            } else {
                current.append(c);
            }
        }
        addIfNotBlank(out, current);
        return out;
    }

    private static void addIfNotBlank(List<String> out, StringBuilder current) {
        String sql = current.toString().trim();
        if (!sql.isEmpty()) out.add(sql);
        current.setLength(0);
    }

    private static String abbreviate(String sql) {
        String oneLine = sql.replaceAll("\\s+", " ");
        return oneLine.length() > 120 ? oneLine.substring(0, 120) + "…" : oneLine;
    }
}
