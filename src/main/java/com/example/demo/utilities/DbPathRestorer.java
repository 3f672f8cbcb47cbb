/*
 * Walks chosen tables of a SQLite connection and rewrites stored absolute paths in their TEXT
 * columns. restoreDatabase skips names that are blank or not real tables, collects each table's
 * TEXT-declared columns and passes each column to rewriteColumn. rewriteColumn pre-filters rows
 * with LIKE, computes replacements with rewritePath and writes them back by rowid. rewritePath is
 * pure string work and can be used alone.
 */
package com.example.demo.utilities;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مُعيد كتابة المسارات المُخزَّنة داخل قاعدة البيانات عند نقلها من كمبيوتر إلى آخر.
 *
 * <h3>الإشكالية</h3>
 * المسارات المطلقة المُخزَّنة داخل قاعدة البيانات تشير إلى الموقع القديم مثل:
 * <pre>C:\Users\OldUser\...\AlMohamy\data\image\ID.png</pre>
 *
 * <h3>الحل</h3>
 * نمسح الأعمدة النصية في الجداول المطلوبة ونستبدل كل ما يسبق آخر
 * {@code "AlMohamy" + SEP + "data" + SEP} بالمجلد الجذر الحالي، مع الحفاظ
 * على بقية المسار النسبي.
 */
public final class DbPathRestorer {

    private static final Logger log = LoggerFactory.getLogger(DbPathRestorer.class);

    /**
     * يُطابق المقطعين {@code AlMohamy} ثم {@code data} بأي من الـ separators
     * (\ أو /)، دون تمييز حالة الأحرف.
     */
    private static final Pattern DATA_PATH_PATTERN = Pattern.compile(
            "AlMohamy[\\\\/]data[\\\\/]", Pattern.CASE_INSENSITIVE);

    /** مسار مطلق ويندوز ({@code X:\...}) أو POSIX ({@code /...}). */
    private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile(
            "^[A-Za-z]:[\\\\/].*|^/.*");

    private DbPathRestorer() {}

    /**
     * يُحوِّل مسار مطلق قديم ({@code C:\Users\Old\...\AlMohamy\data\documentY\123\file.txt})
     * إلى المسار الحالي ({@code C:\Users\New\...\AlMohamy\data\documentY\123\file.txt}).
     *
     * <p>المُحوِّل:
     * <ul>
     *   <li>يحسب الجزء بعد آخر {@code "AlMohamy/data/"} (محايد لـ
     *       Windows والـ POSIX).</li>
     *   <li>يُسقط أي separators مكرَّرة في البداية.</li>
     *   <li>يُلصق المسار الحالي بالـ {@code File.separatorChar} المناسب.</li>
     * </ul>
     *
     * @param oldPath المسار المُخزَّن (يُمكن أن يحوي أي عدد من الـ separators)
     * @param newRoot المجلد الجذر الحالي
     * @return المسار الجديد، أو {@code oldPath} دون تعديل إن لم يُطابق النمط
     */
    public static String rewritePath(String oldPath, Path newRoot) {
        if (oldPath == null || newRoot == null) return oldPath;

        // 1) المسار ليس مطلقاً؟ اتركه كما هو.
        if (!ABSOLUTE_PATH_PATTERN.matcher(oldPath).matches()) {
            return oldPath;
        }

        // 2) ابحث عن آخر تكرار لـ AlMohamy/data/ — هذا يتعامل مع حالة "AlMohamy/data/AlMohamy/data/..."
        Matcher m = DATA_PATH_PATTERN.matcher(oldPath);
        // Ends up as the index just past the last match, or -1 when there is none.
        int lastTailStart = -1;
        while (m.find()) {
            lastTailStart = m.end();
        }
        if (lastTailStart < 0) {
            // لم يُعثر على النمط — اترك المسار كما هو.
            return oldPath;
        }

        // Tail separators are converted to the running platform's, so "image/ID.png" becomes
        // "image\ID.png" on Windows.
        String tail = oldPath.substring(lastTailStart)
                .replace('/', File.separatorChar)
                .replace('\\', File.separatorChar);

        // إزالة أي separators في البداية (مثلاً لو كان التطابق ينتهي عند شرطة لاحقة).
        while (!tail.isEmpty() && (tail.charAt(0) == '/' || tail.charAt(0) == '\\'
                || tail.charAt(0) == File.separatorChar)) {
            // Example: "C:/x/AlMohamy/data//a.txt" gives the tail "/a.txt", which is reduced to
            // "a.txt" here.
            tail = tail.substring(1);
        }
        if (tail.isEmpty()) {
            // نمط AlMohamy/data فقط — أعد الجذر الجديد.
            return newRoot.toString();
        }
        // Everything before the match is discarded, so newRoot must be the data folder itself.
        // Example on Windows: "C:\Users\Old\AlMohamy\data\image\ID.png" with newRoot "D:\New\data"
        // gives "D:\New\data\image\ID.png".
        String rewritten = newRoot.toString() + File.separator + tail;
        // Returning the original instance lets rewriteColumn's identity check skip unchanged
        // values cheaply.
        if (rewritten.equals(oldPath)) return oldPath;
        return rewritten;
    }

    /**
     * يمسح الجداول المطلوبة داخل {@code conn} (يفترض {@code conn} مفتوحاً على
     * قاعدة البيانات المُستعادة) التي تحوي أعمدة نصية، ويُطبِّق
     * {@link #rewritePath} على قيم الأعمدة النصية التي تحتوي على
     * {@code AlMohamy/data/}.
     *
     * @param conn          اتصال مفتوح بقاعدة البيانات المُستعادة
     * @param newRoot       المجلد الجذر الجديد
     * @param targetTables  الجداول المراد تنظيفها
     * @return عدد الخلايا التي تمت إعادة كتابتها
     */
    public static int restoreDatabase(Connection conn, Path newRoot, Collection<String> targetTables)
            throws SQLException {
        // Null arguments or an empty table list do nothing and report 0.
        if (conn == null || newRoot == null || targetTables == null || targetTables.isEmpty()) {
            return 0;
        }

        int totalRewritten = 0;
        for (String table : targetTables) {
            if (table == null || table.isEmpty()) continue;
            // حماية: تأكَّد من أن الجدول موجود فعلاً قبل أي SELECT.
            if (!tableExists(conn, table)) continue;
            // Only columns whose declared type contains TEXT are scanned, so columns declared
            // otherwise, such as VARCHAR, are skipped.
            List<String> textColumns = getTextColumns(conn, table);
            for (String col : textColumns) {
                // The total counts rows updated across every table and column.
                totalRewritten += rewriteColumn(conn, table, col, newRoot);
            }
        }

        log.info("[RestoreDB] أُعيدت كتابة {} خلية مسار إلى {}", totalRewritten, newRoot);
        return totalRewritten;
    }

    private static boolean tableExists(Connection conn, String table) throws SQLException {
        // Looks the name up in sqlite_master through a bound parameter. Views and absent tables
        // give false.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** يُرجع قائمة بالأعمدة التي يحوي نوعها TEXT للجدول. */
    private static List<String> getTextColumns(Connection conn, String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")")) {
            while (rs.next()) {
                String name = rs.getString("name");
                String type = rs.getString("type");
                if (name == null || type == null) continue;
                String upper = type.toUpperCase();
                // The check ignores case, so both "text" and "TEXT" qualify.
                if (upper.contains("TEXT")) cols.add(name);
            }
        }
        return cols;
    }

    /**
     * يُطبِّق إعادة كتابة على عمود واحد ويُرجع عدد الصفوف المُحدَّثة.
     * يَصنع UPDATE لكل صف على حِدة، ويختار فقط الصفوف
     * التي تحوي {@code AlMohamy} و{@code data} لتقليل الحمل.
     */
    private static int rewriteColumn(Connection conn, String table, String col, Path newRoot)
            throws SQLException {
        String safeTable = "\"" + table.replace("\"", "\"\"") + "\"";
        String safeCol   = "\"" + col.replace("\"", "\"\"") + "\"";
        int rewritten = 0;

        // 1) SELECT صفوف فيها العمود يحوي النمط. نستخدم LIKE بنمط بسيط لإسراع
        //    التصفية (لا يطابق كل الـ separators لكن يُقلص المجموعة بكثير).
        String pick = "SELECT rowid, " + safeCol + " FROM " + safeTable
                + " WHERE " + safeCol + " LIKE '%AlMohamy%data%'";
        // SQLite's LIKE ignores ASCII case by default, so this pre-filter also keeps mixed-case
        // values. rewritePath still decides each final value.
        try (PreparedStatement ps = conn.prepareStatement(pick);
             ResultSet rs = ps.executeQuery()) {
            // نجمع التحديثات أولاً ثم ننفذها بعد انتهاء القراءة.
            List<long[]>   rowIds  = new ArrayList<>();
            // All new values are collected before any UPDATE runs, so the result set is never
            // being read while its table changes.
            List<String>   newVals = new ArrayList<>();
            while (rs.next()) {
                long   rid = rs.getLong(1);
                String val = rs.getString(2);
                if (val == null) continue;
                String updated = rewritePath(val, newRoot);
                // Unchanged values are skipped, so only real rewrites are written and counted.
                if (updated == val || updated.equals(val)) continue;
                rowIds.add(new long[] {rid});
                newVals.add(updated);
            }
            if (rowIds.isEmpty()) return 0;

            String upd = "UPDATE " + safeTable + " SET " + safeCol + " = ? WHERE rowid = ?";
            try (PreparedStatement up = conn.prepareStatement(upd)) {
                for (int i = 0; i < rowIds.size(); i++) {
                    up.setString(1, newVals.get(i));
                    up.setLong(2, rowIds.get(i)[0]);
                    // Each row is updated on its own. Commit behaviour follows whatever mode the
                    // caller's connection is in.
                    up.executeUpdate();
                    // Counts statements executed, not the row count executeUpdate returns; each
                    // targets a single rowid.
                    rewritten++;
                }
            }
        }
        return rewritten;
    }
}
