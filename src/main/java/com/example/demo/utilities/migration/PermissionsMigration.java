/*
 * Creates the permission catalog and the role-to-permission matrix, then seeds one row per
 * permission for ADMIN and LAWYER. apply works on a single Statement in a fixed order: tables
 * first, then catalog rows, then role rows, so every role row names a code already in permissions.
 * Every insert uses INSERT OR IGNORE, so a repeated run adds only rows whose key is absent and
 * leaves stored values as they are.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <h1>V19 — مصفوفة الصلاحيات (دور×صلاحية) + بذر مدير/محامٍ</h1>
 *
 * <p><b>ما يفعله:</b> ينشئ جدولي {@code permissions} و{@code role_permissions}
 * ويُبذر الأذونات الافتراضية. الإدراج بـ {@code INSERT OR IGNORE} فلا تُمسّ القيم القائمة.</p>
 *
 * <p><b>الافتراضيات:</b></p>
 * <ul>
 *   <li>{@code LAWSUIT_DELETE} — حذف قضية كاملة بسجلها. افتراضي: ADMIN فقط.</li>
 *   <li>{@code FINANCIAL_DELETE} — حذف بند مالي (أتعاب/دفعة/مصروف). افتراضي: ADMIN فقط.</li>
 *   <li>{@code CASE_ARCHIVE} — أرشفة قضية. افتراضي: ADMIN + LAWYER.</li>
 *   <li>{@code CASE_RESTORE} — استعادة قضية من الأرشيف. افتراضي: ADMIN + LAWYER.</li>
 *   <li>{@code CASE_VIEW_ALL} — عرض قضايا كل المحامين (بدونه: قضاياه فقط). افتراضي: ADMIN فقط.</li>
 *   <li>{@code EXPORT_DATA} — تصدير التقارير PDF. افتراضي: ADMIN + LAWYER.</li>
 *   <li>{@code BACKUP_MANAGE} — النسخ الاحتياطي والاستعادة. افتراضي: ADMIN فقط.</li>
 *   <li>{@code SETTINGS_MANAGE} — إعدادات المكتب والأنظمة القضائية. افتراضي: ADMIN فقط.</li>
 *   <li>{@code USER_MANAGE} — إدارة المحامين والمستخدمين. افتراضي: ADMIN فقط.</li>
 * </ul>
 */
public class PermissionsMigration implements Migration {

    @Override public String getVersion() { return "V19"; }

    @Override
    public String getDescription() {
        return "مصفوفة الصلاحيات (دور×صلاحية) + بذر مدير/محامٍ";
    }

    @Override
    public void apply(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // The code is the primary key, so each permission appears once; description falls back
            // to an empty string when an insert omits it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS permissions (" +
                    "code TEXT PRIMARY KEY, description TEXT NOT NULL DEFAULT '')");
            // The composite primary key allows exactly one row per (role, permission) pair;
            // allowed is an integer flag, 1 for granted and 0 for denied, and defaults to 0 when
            // not given.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS role_permissions (" +
                    "role TEXT NOT NULL, permission TEXT NOT NULL, " +
                    "allowed INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (role, permission))");

            // كتالوج الأذونات: [الرمز، الوصف].
            String[][] catalog = {
                    {"LAWSUIT_DELETE", "حذف قضية كاملة بسجلها"},
                    {"FINANCIAL_DELETE", "حذف بند مالي (أتعاب/دفعة/مصروف)"},
                    {"CASE_ARCHIVE", "أرشفة قضية"},
                    {"CASE_RESTORE", "استعادة قضية من الأرشيف"},
                    {"CASE_VIEW_ALL", "عرض قضايا كل المحامين (بدونه: قضاياه فقط)"},
                    {"EXPORT_DATA", "تصدير التقارير PDF"},
                    {"BACKUP_MANAGE", "النسخ الاحتياطي والاستعادة"},
                    {"SETTINGS_MANAGE", "إعدادات المكتب والأنظمة القضائية"},
                    {"USER_MANAGE", "إدارة المحامين والمستخدمين"}
            };
            for (String[] row : catalog) {
                // row[0] is the code and row[1] the description; because of OR IGNORE, a
                // description already stored for a code is not replaced by the text in catalog.
                st.executeUpdate("INSERT OR IGNORE INTO permissions(code, description) " +
                        "VALUES ('" + row[0] + "', '" + row[1] + "')");
            }

            // المدير: مسموح بكل شيء.
            for (String[] row : catalog) {
                // ADMIN rows are driven by the same catalog array, so a code added there is
                // granted to ADMIN automatically, while LAWYER gets a row only for codes listed
                // explicitly below.
                st.executeUpdate("INSERT OR IGNORE INTO role_permissions(role, permission, allowed) " +
                        "VALUES ('ADMIN', '" + row[0] + "', 1)");
            }

            // المحامي: افتراضيات محافظة.
            grantPermission(st, "LAWYER", "LAWSUIT_DELETE", 0);
            grantPermission(st, "LAWYER", "FINANCIAL_DELETE", 0);
            grantPermission(st, "LAWYER", "CASE_ARCHIVE", 1);
            grantPermission(st, "LAWYER", "CASE_RESTORE", 1);
            grantPermission(st, "LAWYER", "CASE_VIEW_ALL", 0);    // افتراضياً قضاياه فقط
            grantPermission(st, "LAWYER", "EXPORT_DATA", 1);
            grantPermission(st, "LAWYER", "BACKUP_MANAGE", 0);
            grantPermission(st, "LAWYER", "SETTINGS_MANAGE", 0);
            grantPermission(st, "LAWYER", "USER_MANAGE", 0);
        }
    }

    /**
     * Inserts one (role, permission, allowed) row unless the pair already exists; for example, if
     * LAWYER/EXPORT_DATA is already stored as 0, the call passing 1 leaves it at 0.
     */
    private static void grantPermission(Statement st, String role, String permission, int allowed)
            throws SQLException {
        st.executeUpdate("INSERT OR IGNORE INTO role_permissions(role, permission, allowed) " +
                "VALUES ('" + role + "', '" + permission + "', " + allowed + ")");
    }
}
