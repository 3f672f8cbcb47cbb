/*
 * Conflict-of-interest check run before a party is saved, and the append-only log of its outcome.
 * check(name, nationalId) is the check for a new client: the person is looked up among the
 * opposing parties (litigants) and the opposing counsel of the office's cases. check(name,
 * nationalId, lawsuitId) is the check for a new opposing party: the person is looked up among the
 * office's clients. A match on the national id is the same person and blocks the save; a match on
 * the name alone (folded as TextUtils folds it) is only a warning, since common names repeat.
 * logResult appends one row to conflict_checks and never throws, so it can record a failed check.
 */
package com.example.demo.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.TextUtils;

/**
 * فحص تعارض المصالح وتوثيق نتيجته في سجل conflict_checks.
 */
public final class ConflictChecker {

    private static final Logger logger = LoggerFactory.getLogger(ConflictChecker.class);

    private ConflictChecker() {
    }

    /** Outcome of one check: blocked (same national id), a name-only warning, or clear. */
    public static final class ConflictResult {
        private final boolean blocked;
        private final boolean clear;
        private final String message;

        private ConflictResult(boolean blocked, boolean clear, String message) {
            this.blocked = blocked;
            this.clear = clear;
            this.message = message;
        }

        public boolean isBlocked() { return blocked; }
        public boolean isClear() { return clear; }
        public String getMessage() { return message; }
    }

    /** One record that matched: how to name it, and whether the national id matched. */
    private record Hit(String description, boolean sameId) { }

    /** Check for a prospective client against the opposing parties and counsel on file. */
    public static ConflictResult check(String name, String nationalId) throws SQLException {
        String nid = blankToNull(nationalId);
        String folded = TextUtils.normalizeText(name);
        if (nid == null && folded.isEmpty()) {
            return new ConflictResult(false, true, "لا توجد بيانات كافية لفحص التعارض.");
        }
        List<Hit> hits = new ArrayList<>();
        String litigantSql = "SELECT lt.name, lt.national_id, l.case_number, l.case_year FROM litigants lt "
                + "LEFT JOIN lawsuits l ON l.id = lt.lawsuit_id "
                + "WHERE (? IS NOT NULL AND TRIM(lt.national_id) = ?) OR (? <> '' AND "
                + TextUtils.normalizedColumn("TRIM(lt.name)") + " = ?)";
        String counselSql = "SELECT oc.name, NULL AS national_id, l.case_number, l.case_year FROM opposing_counsel oc "
                + "LEFT JOIN lawsuits l ON l.id = oc.lawsuit_id "
                + "WHERE ? <> '' AND " + TextUtils.normalizedColumn("TRIM(oc.name)") + " = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(litigantSql)) {
                ps.setString(1, nid);
                ps.setString(2, nid);
                ps.setString(3, folded);
                ps.setString(4, folded);
                collect(ps, nid, "خصم", hits);
            }
            try (PreparedStatement ps = conn.prepareStatement(counselSql)) {
                ps.setString(1, folded);
                ps.setString(2, folded);
                collect(ps, null, "محامي الخصم", hits);
            }
        }
        return toResult(hits);
    }

    /**
     * Check for a prospective opposing party against the office's clients. lawsuitId is the case
     * the party is being added to; it is not needed for the search and is recorded by logResult.
     */
    public static ConflictResult check(String name, String nationalId, Integer lawsuitId) throws SQLException {
        String nid = blankToNull(nationalId);
        String folded = TextUtils.normalizeText(name);
        if (nid == null && folded.isEmpty()) {
            return new ConflictResult(false, true, "لا توجد بيانات كافية لفحص التعارض.");
        }
        List<Hit> hits = new ArrayList<>();
        String sql = "SELECT c.name, c.national_id, NULL AS case_number, NULL AS case_year FROM clients c "
                + "WHERE (? IS NOT NULL AND TRIM(c.national_id) = ?) OR (? <> '' AND "
                + TextUtils.normalizedColumn("TRIM(c.name)") + " = ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, nid);
            ps.setString(2, nid);
            ps.setString(3, folded);
            ps.setString(4, folded);
            collect(ps, nid, "موكل لدى المكتب", hits);
        }
        return toResult(hits);
    }

    private static void collect(PreparedStatement ps, String nid, String role, List<Hit> hits) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String storedId = blankToNull(rs.getString("national_id"));
                boolean sameId = nid != null && nid.equals(storedId);
                String caseNumber = rs.getString("case_number");
                String where = caseNumber != null
                        ? " في القضية رقم " + caseNumber + (rs.getObject("case_year") != null ? "/" + rs.getString("case_year") : "")
                        : "";
                hits.add(new Hit("«" + rs.getString("name") + "» " + role + where
                        + (sameId ? " — تطابق رقم الهوية" : " — تشابه في الاسم"), sameId));
            }
        }
    }

    private static ConflictResult toResult(List<Hit> hits) {
        if (hits.isEmpty()) {
            return new ConflictResult(false, true, "لا يوجد تعارض مصالح مسجل.");
        }
        boolean blocked = hits.stream().anyMatch(Hit::sameId);
        StringBuilder sb = new StringBuilder(blocked
                ? "الشخص نفسه مسجل في الطرف المقابل:" : "تشابه أسماء مع سجلات الطرف المقابل:");
        for (Hit h : hits) {
            sb.append("\n• ").append(h.description());
        }
        return new ConflictResult(blocked, false, sb.toString());
    }

    /**
     * Appends one row to conflict_checks. result is the outcome code (CLEAR, BLOCKED, WARNING_ACK,
     * WARNING_SEEN, DECLINED, CHECK_ERROR); a null actor is recorded as the signed-in user.
     * Errors are logged, never thrown.
     */
    public static void logResult(String name, String nationalId, Integer lawsuitId,
                                 String result, String details, String actor) {
        String sql = "INSERT INTO conflict_checks (checked_at, searched_name, searched_national_id, "
                + "lawsuit_id, result, details, actor) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, name != null ? name.trim() : "");
            ps.setString(3, blankToNull(nationalId));
            if (lawsuitId != null) ps.setInt(4, lawsuitId); else ps.setNull(4, Types.INTEGER);
            ps.setString(5, result);
            ps.setString(6, details != null ? details : "");
            ps.setString(7, actor != null && !actor.isBlank() ? actor : AuditLogService.currentUserName());
            ps.executeUpdate();
        } catch (Exception e) {
            logger.error("تعذر توثيق فحص التعارض ({}) للاسم {}: {}", result, name, e.getMessage(), e);
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
