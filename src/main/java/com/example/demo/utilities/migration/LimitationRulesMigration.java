/*
 * Creates limitation_rules, keyed uniquely by country code and case pattern, and adds an
 * incident_date column to lawsuits. It then seeds six rules under the EGYPT code through
 * insertRule. A rule stores its period as whole years plus extra days: the annulment rule is 0
 * years and 60 days, and the civil rule is 15 years and 0 days.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * هجرة — قواعد التقادم/المواعيد حسب الدولة والنوع + تاريخ الواقعة.
 *
 * <ol>
 *   <li>جدول {@code limitation_rules}: country_code، case_pattern،
 *       years (فترة التقادم)، extra_days (أيام مثل 60 في دعوى الإلغاء)،
 *       start_event (وصف أساس البدء)، note + مرجع قانوني، needs_review.</li>
 *   <li>عمود {@code lawsuits.incident_date} (تاريخ الواقعة).</li>
 *   <li>بذر مصر: <b>مُوثَّق</b> (needs_review=0).</li>
 * </ol>
 *
 * <p>{@code INSERT OR IGNORE + UNIQUE(country_code, case_pattern)} — لا
 * يُتلف قواعد موجودة (الإدراج يتخطّى ما وُجد).</p>
 */
public class LimitationRulesMigration implements Migration {

    @Override
    public String getVersion() {
        return "V17";
    }

    @Override
    public String getDescription() {
        return "قواعد التقادم حسب الدولة والنوع + تاريخ الواقعة (بذر مصري موثق)";
    }

    @Override
    public void apply(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            // needs_review defaults to 1, so a rule inserted without it is flagged. Every seeded
            // row here passes 0 explicitly. start_event is descriptive text only; the table holds
            // no computed deadline dates.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS limitation_rules ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "country_code TEXT NOT NULL, "
                    + "case_pattern TEXT NOT NULL, "
                    + "years INTEGER NOT NULL DEFAULT 0, "
                    + "extra_days INTEGER NOT NULL DEFAULT 0, "
                    + "start_event TEXT NOT NULL DEFAULT 'تاريخ الواقعة', "
                    + "note TEXT NOT NULL DEFAULT '', "
                    + "needs_review INTEGER NOT NULL DEFAULT 1, "
                    + "UNIQUE(country_code, case_pattern))");

            // عمود تاريخ الواقعة على القضايا (يُطبَّق مرة واحدة)
            st.executeUpdate("ALTER TABLE lawsuits ADD COLUMN incident_date TEXT");

            // ── بذر مصر ──
            // مُوثَّق: needs_review=0
            insertRule(st, "EGYPT", "جنايات", 10, 0, "تاريخ الواقعة",
                    "م15 إجراءات جنائية — انقضاء الدعوى الجنائية في الجنايات بمضي 10 سنوات");
            insertRule(st, "EGYPT", "جنح", 3, 0, "تاريخ الواقعة",
                    "م15 إجراءات جنائية — انقضاء الدعوى في الجنح بمضي 3 سنوات");
            insertRule(st, "EGYPT", "مخالفات", 1, 0, "تاريخ الواقعة",
                    "م15 إجراءات جنائية — انقضاء الدعوى في المخالفات بسنة");
            // The labour rule names two possible starting events in one text value; nothing here
            // chooses between them.
            insertRule(st, "EGYPT", "عمالي", 1, 0, "تاريخ انتهاء العقد أو الواقعة",
                    "م698 مدني — سقوط الدعاوى الناشئة عن عقد العمل بمضي سنة من انتهائه");
            // إلغاء: 60 يوماً من العلم بالقرار أو التظلم
            insertRule(st, "EGYPT", "إلغاء", 0, 60, "تاريخ العلم بالقرار أو التظلم",
                    "ميعاد دعوى الإلغاء أمام مجلس الدولة 60 يوماً");
            insertRule(st, "EGYPT", "مدني", 15, 0, "تاريخ الواقعة",
                    "م374 مدني — الأصل العام للتقادم الطويل 15 سنة");
        }
    }

    /** إدراج قاعدة مُوثَّقة (needs_review=0) — IGNORE يحفظ أي قاعدة وُجدت. */
    private static void insertRule(Statement st, String code, String pattern, int years, int extraDays,
                                   String startEvent, String note) throws SQLException {
        // The arguments are written into the SQL text as literals, and needs_review is fixed at 0.
        // INSERT OR IGNORE turns a clash on (country_code, case_pattern) into a silent no-op, so a
        // stored rule keeps its years, days and note even if the seed text here is changed.
        st.executeUpdate("INSERT OR IGNORE INTO limitation_rules"
                + "(country_code, case_pattern, years, extra_days, start_event, note, needs_review) VALUES ("
                + "'" + code + "', '" + pattern + "', " + years + ", " + extraDays + ", "
                + "'" + startEvent + "', '" + note + "', 0)");
    }
}
