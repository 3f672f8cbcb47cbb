/*
 * Decides whether a role may perform a named action and, for the current user, enforces that
 * decision with a log line, an audit record and a warning dialog. roleHasPermission does the core
 * check. ADMIN is answered from the fixed set of nine permission constants without touching the
 * database. Every other role is looked up in role_permissions. The current-user helpers read the
 * logged-in lawyer from LawyerAuth on each call and turn any failure into null, which the check
 * treats as denied.
 */
package com.example.demo.service;

import com.example.demo.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * حارس صلاحيات مشترك — دور ADMIN يملك الصلاحيات المعيارية،
 * وباقي الأدوار تُفحص عبر جدول role_permissions.
 */
public final class PermissionGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionGuard.class);

    // ══════════════════════════════════════════════════════════════
    //  أسماء الصلاحيات المعيارية
    // ══════════════════════════════════════════════════════════════
    /** حذف الدعاوى */
    public static final String PERM_LAWSUIT_DELETE   = "LAWSUIT_DELETE";
    /** حذف السجلات المالية */
    public static final String PERM_FINANCIAL_DELETE = "FINANCIAL_DELETE";
    /** أرشفة واستعادة الدعاوى */
    public static final String PERM_CASE_ARCHIVE     = "CASE_ARCHIVE";
    /**
     * Restore pairs with CASE_ARCHIVE; both are among the nine names ADMIN is granted in
     * isAdminOnlyPermission.
     */
    public static final String PERM_CASE_RESTORE     = "CASE_RESTORE";
    /** عرض جميع الدعاوى */
    public static final String PERM_CASE_VIEW_ALL    = "CASE_VIEW_ALL";
    /** تصدير البيانات */
    public static final String PERM_EXPORT_DATA      = "EXPORT_DATA";
    /** إدارة النسخ الاحتياطي */
    public static final String PERM_BACKUP_MANAGE    = "BACKUP_MANAGE";
    /** تعديل إعدادات النظام */
    public static final String PERM_SETTINGS_MANAGE  = "SETTINGS_MANAGE";
    /** إدارة المستخدمين */
    public static final String PERM_USER_MANAGE      = "USER_MANAGE";

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private PermissionGuard() {}

    /**
     * فحص صلاحية لدور معين — ADMIN يملك الصلاحيات المعيارية فقط، والباقي عبر جدول role_permissions.
     *
     * @param role       دور المستخدم
     * @param permission اسم الصلاحية (مثل LAWSUIT_DELETE)
     * @return {@code true} إذا كان الدور يملك الصلاحية
     */
    public static boolean roleHasPermission(String role, String permission) {
        // A null role, which is what a missing logged-in user produces, is denied before any
        // lookup.
        if (role == null || permission == null) return false;
        // ADMIN never reaches the table and gets true only for the nine constants, so ADMIN asking
        // for, say, REPORT_VIEW gets false.
        if ("ADMIN".equals(role)) {
            return isAdminOnlyPermission(permission);
        }
        // Try-with-resources closes the statement and the connection on every path, including the
        // return from inside the block.
        try (Connection con = com.example.demo.utilities.DatabaseManager.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT allowed FROM role_permissions WHERE role = ? AND permission = ?")) {
            ps.setString(1, role);
            ps.setString(2, permission);
            try (ResultSet rs = ps.executeQuery()) {
                // Granted only when a row exists and allowed is exactly 1; no row, 0 or any other
                // value denies.
                return rs.next() && rs.getInt(1) == 1;
            }
        } catch (SQLException e) {
            // A database error denies rather than grants, and is logged with the permission and
            // role.
            LOGGER.error("تعذر فحص الصلاحية {} للدور {} — المنع الاحترازي", permission, role, e);
            return false;
        }
    }

    /** يُعيد دور المستخدم الحالي، أو {@code null} إذا لم يكن مسجلاً. */
    public static String currentUserRole() {
        // Any exception from LawyerAuth is swallowed and treated as no logged-in user.
        try {
            User u = com.example.demo.utilities.LawyerAuth.getCurrentLawyer();
            return u != null ? u.getRole() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** هل يملك المستخدم الحالي هذه الصلاحية؟ */
    public static boolean currentUserHasPermission(String permission) {
        // With no user the role is null, so the answer is false.
        return roleHasPermission(currentUserRole(), permission);
    }

    /** يُعيد معرّف المستخدم الحالي، أو {@code null} إذا لم يكن مسجلاً. */
    public static Integer currentUserId() {
        try {
            User u = com.example.demo.utilities.LawyerAuth.getCurrentLawyer();
            return u != null ? u.getId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * يفحص الصلاحية ويُظهر رسالة رفض عربية إذا لم تكن متوفرة،
     * ويُسجّل المحاولة المرفوضة في سجل التدقيق.
     *
     * @param permission اسم الصلاحية
     * @param label      اسم العملية العربي للرسالة ("أرشفة الدعاوى"...)
     * @return {@code true} إذا توفرت الصلاحية وسُمح بالمتابعة
     */
    public static boolean requirePermission(String permission, String label) {
        if (currentUserHasPermission(permission)) {
            return true;
        }
        // On denial the role is read again for this log line, then the audit record and the dialog
        // follow, and false is returned so the caller stops.
        LOGGER.warn("محاولة {} مرفوضة للدور {}", label, currentUserRole());
        // The audit entry carries the event type PERMISSION_DENIED, the category PERMISSION, a
        // message naming the action and permission, and the user id, which may be null.
        AuditLogService.getInstance().log(
                "PERMISSION_DENIED",
                "PERMISSION",
                null,
                "محاولة " + label + " بلا صلاحية " + permission,
                null, currentUserIdOrNull(), null, null);
        com.example.demo.utilities.Dialogs.showWarning("صلاحية غير كافية",
                "«" + label + "» تتطلب صلاحية لا تملكها ("
                        + permission + ").\nتواصل مع مدير المكتب.");
        return false;
    }

    private static Integer currentUserIdOrNull() {
        try { return currentUserId(); } catch (Exception e) { return null; }
    }

    /**
     * The fixed set of nine names ADMIN holds; any other string, including an unknown or
     * misspelled one, returns false.
     */
    private static boolean isAdminOnlyPermission(String permission) {
        return PERM_LAWSUIT_DELETE.equals(permission)
                || PERM_FINANCIAL_DELETE.equals(permission)
                || PERM_CASE_ARCHIVE.equals(permission)
                || PERM_CASE_RESTORE.equals(permission)
                || PERM_CASE_VIEW_ALL.equals(permission)
                || PERM_EXPORT_DATA.equals(permission)
                || PERM_BACKUP_MANAGE.equals(permission)
                || PERM_SETTINGS_MANAGE.equals(permission)
                || PERM_USER_MANAGE.equals(permission);
    }
}
