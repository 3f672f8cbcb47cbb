/*
 * Computes legal appeal deadlines from a decision date, and moves a lawsuit to a new litigation
 * stage. computeDeadline asks calculateAllowedDays for a day count. That count depends on country,
 * stage and keywords in the reason text. computeDeadline then measures the gap from today and
 * wraps the result in a DeadlineInfo with a ready message. promoteStage runs on one connection as
 * a single JDBC transaction: it checks the current stage, the target stage and the power of
 * attorney, inserts the new stage, closes the old one, updates the lawsuit and writes history, and
 * commits only if all of these succeed.
 */
package com.example.demo.service;

import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Judgment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة دورة حياة درجات التقاضي: ترقية الدرجة (نقل القضية لدرجة جديدة)،
 * حساب مواعيد الطعن القانونية.
 */
public class LitigationStageService {

    private static final Logger log = LoggerFactory.getLogger(LitigationStageService.class);

    // -------------------------------------------------------------------------
    // نموذج بيانات المواعيد
    // -------------------------------------------------------------------------
    public static class DeadlineInfo {
        private final LocalDate startDate;
        private final LocalDate endDate;
        private final int days;
        /**
         * Signed count of days from today to the end date: negative once the deadline has passed,
         * zero on the last day.
         */
        private final long remainingDays;
        private final boolean expired;
        private final String message;

        /**
         * Stores values as given; computeDeadline, the only producer shown, keeps expired equal to
         * rem < 0 and end equal to start plus days.
         */
        public DeadlineInfo(LocalDate start, LocalDate end, int days, long rem, boolean expired, String msg) {
            this.startDate = start;
            this.endDate = end;
            this.days = days;
            this.remainingDays = rem;
            this.expired = expired;
            this.message = msg;
        }

        public LocalDate getStartDate() { return startDate; }
        public LocalDate getEndDate() { return endDate; }
        public int getDays() { return days; }
        public long getRemainingDays() { return remainingDays; }
        public boolean isExpired() { return expired; }
        public String getMessage() { return message; }
    }


    // -------------------------------------------------------------------------
    // محرك حساب مواعيد الطعن القانونية
    // -------------------------------------------------------------------------
    public static DeadlineInfo computeDeadline(LocalDate decisionDate, LitigationStage stage, String reason) {
        // A missing decision date yields null rather than a DeadlineInfo, so callers must check
        // the result before reading it.
        if (decisionDate == null) return null;

        // The country comes from the current jurisdiction, so the same inputs can give different
        // deadlines when that setting changes.
        int allowedDays = calculateAllowedDays(
            com.example.demo.jurisdiction.JurisdictionResolver.getCurrent().getCountry(), stage, reason);
        
        LocalDate endDate = decisionDate.plusDays(allowedDays);
        LocalDate today = LocalDate.now();
        // Counts whole days from today to the end date; for example, a decision 50 days ago with
        // 40 allowed days ended 10 days ago, so rem is -10, expired is true and the message
        // reports 10 days since expiry.
        long rem = ChronoUnit.DAYS.between(today, endDate);
        boolean expired = rem < 0;
        
        String msg;
        // Three cases: already past (Math.abs turns the negative count positive), exactly the last
        // day (rem 0, which is not expired), and days still left.
        if (expired) {
            msg = "منقضٍ منذ " + Math.abs(rem) + " يوماً (انتهى في " + endDate + ")";
        } else if (rem == 0) {
            msg = "اليوم الأخير للطعن! (ينتهي اليوم)";
        } else {
            msg = "متبقٍ " + rem + " يوماً (ينتهي في " + endDate + ")";
        }

        return new DeadlineInfo(decisionDate, endDate, allowedDays, rem, expired, msg);
    }

    /**
     * Keywords are matched by plain substring search anywhere in the reason; a null reason counts
     * as neither urgent nor criminal.
     */
    public static int calculateAllowedDays(com.example.demo.jurisdiction.Country country, LitigationStage stage, String reason) {
        boolean urgent = reason != null && (reason.contains("مستعجل") || reason.contains("أمر وقتي") || reason.contains("أوامر أداء"));
        boolean criminal = reason != null && (reason.contains("جنح") || reason.contains("جنائ") || reason.contains("مخالف"));
        
        // A null country uses the Egyptian table, not the generic table at the end.
        if (country == null || country == com.example.demo.jurisdiction.Country.EGYPT) {
            if (stage == LitigationStage.APPEAL) {
                // Criminal is tested before urgent, so a reason containing keywords of both kinds
                // gets 10 days, not 15.
                if (criminal) return 10;
                if (urgent) return 15;
                return 40;
            } else if (stage == LitigationStage.CASSATION) {
                return 60;
            } else {
                // Any stage other than appeal or cassation, including null, gets 30 days.
                return 30; 
            }
        } else if (country == com.example.demo.jurisdiction.Country.SAUDI_ARABIA) {
            // The criminal flag plays no part here; only urgency shortens an appeal, from 30 days
            // to 10.
            if (stage == LitigationStage.APPEAL) {
                return urgent ? 10 : 30;
            } else if (stage == LitigationStage.CASSATION) {
                return 30;
            } else {
                return 30;
            }
        }
        // Every other country falls through to this table: an urgent appeal gets 15 days and every
        // other case 30.
        if (stage == LitigationStage.APPEAL) {
            return urgent ? 15 : 30;
        } else if (stage == LitigationStage.CASSATION) {
            return 30;
        } else {
            return 30; 
        }
    }

    /**
     * Returns true for a missing judgment or a blank judgment type. Returns false as soon as the
     * trimmed type contains any listed keyword anywhere, so one keyword inside a long sentence
     * is enough to make it non-simple.
     */
    public static boolean isSimpleStatus(Judgment j) {
        if (j == null) return true;
        
        String d = j.getJudgmentType();
        if (d == null || d.trim().isEmpty()) return true;
        String trimmed = d.trim();
        
        return !(trimmed.contains("تمهيد") ||
                trimmed.contains("خبير") ||
                trimmed.contains("تحقيق") ||
                trimmed.contains("استجواب") ||
                trimmed.contains("وقف تعليق") ||
                trimmed.contains("إجراء"));
    }

    /**
     * Reads only status and expiry date into a new PowerOfAttorney, using the caller's connection
     * so the read sits inside the same transaction. Returns null when no row has that id, and
     * leaves the expiry unset when the stored value is null or blank.
     */
    private static PowerOfAttorney loadPowerOfAttorney(Connection conn, int poaId) throws SQLException {
        String sql = "SELECT status, expiry_date FROM power_of_attorney WHERE id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, poaId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    PowerOfAttorney poa = new PowerOfAttorney();
                    poa.setStatus(rs.getString("status"));
                    String ed = rs.getString("expiry_date");
                    if (ed != null && !ed.trim().isEmpty()) {
                        poa.setExpiryDate(com.example.demo.utilities.InputParser.parseDate(ed));
                    }
                    return poa;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // ترقية الدرجة (نقل القضية لدرجة تقاضي جديدة)
    // -------------------------------------------------------------------------
    public int promoteStage(int lawsuitId, int currentStageId, LitigationStage targetStage, LegalCase newStage, String actor) throws SQLException {
        // Auto-commit is turned off so every statement below forms one unit; the finally block
        // turns it back on before try-with-resources closes the connection.
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                LegalCase currentStage = null;
                // The stage must belong to this lawsuit and not be soft-deleted; otherwise the
                // promotion stops before anything is written.
                String getCurSql = "SELECT * FROM litigation_stages WHERE id = ? AND lawsuit_id = ? AND is_deleted = 0";
                try (PreparedStatement ps = conn.prepareStatement(getCurSql)) {
                    ps.setInt(1, currentStageId);
                    ps.setInt(2, lawsuitId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            currentStage = ResultSetMapper.mapLawsuitCase(rs);
                        }
                    }
                }

                if (currentStage == null) {
                    throw new SQLException("الدرجة السابقة غير موجودة أو محذوفة.");
                }

                // Only running stages count as duplicates, so closed or deleted stages of the same
                // type do not block a new one; the type is compared by enum name, the same form
                // the insert writes.
                String checkDupSql = "SELECT COUNT(*) FROM litigation_stages WHERE lawsuit_id = ? AND stage_type = ? AND is_deleted = 0 AND status = 'جارية'";
                try (PreparedStatement ps = conn.prepareStatement(checkDupSql)) {
                    ps.setInt(1, lawsuitId);
                    ps.setString(2, targetStage.name());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next() && rs.getInt(1) > 0) {
                            throw new SQLException("توجد درجة " + targetStage.getLocalizedLabel() + " جارية بالفعل لهذه القضية.");
                        }
                    }
                }

                // The stage's power-of-attorney id is checked here. A missing
                // power-of-attorney row does not block promotion; only a row that exists and
                // reports itself not active does.
                if (newStage.getPowerOfAttorneyId() != null) {
                    PowerOfAttorney poa = loadPowerOfAttorney(conn, newStage.getPowerOfAttorneyId());
                    if (poa != null && !poa.isActive()) {
                        throw new SQLException("التوكيل المختار غير ساري (منتهٍ أو ملغي) — جدده قبل قيد الدرجة.");
                    }
                }

                int insertedStageId = -1;
                // Status and is_deleted are literals in VALUES, so the 23 placeholders skip those
                // two columns; the running status here must match the literal that the duplicate
                // check counts.
                String insertSql = "INSERT INTO litigation_stages (" +
                        "lawsuit_id, stage_type, case_number, case_year, court_name, status, case_registration_date, " +
                        "circuit_number, circuit_name, judge_name, case_file_number, office_number, " +
                        "classification, authority, authority_name, lawyer_name, automatic_case_number, " +
                        "previous_circuit, power_of_attorney_id, client_role, opponent_role, notes, " +
                        "is_deleted, created_date, updated_date" +
                        ") VALUES (?, ?, ?, ?, ?, 'جارية', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?)";
                // One epoch-millisecond value is shared by the new row's created and updated
                // dates, the old row's updated date and the audit entry.
                long now = System.currentTimeMillis();

                try (PreparedStatement ps = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
                    ps.setInt(1, lawsuitId);
                    ps.setString(2, targetStage.name());
                    ps.setString(3, newStage.getCaseNumber());
                    if (newStage.getCaseYear() != null) {
                        ps.setInt(4, newStage.getCaseYear());
                    } else {
                        ps.setNull(4, Types.INTEGER);
                    }
                    ps.setString(5, newStage.getCourtName());
                    // The registration date is stored as ISO text from LocalDate.toString, or as
                    // null.
                    ps.setString(6, newStage.getCaseRegistrationDate() != null ? newStage.getCaseRegistrationDate().toString() : null);
                    ps.setString(7, newStage.getCircuitNumber());
                    ps.setString(8, newStage.getCircuitName());
                    ps.setString(9, newStage.getJudgeName());
                    ps.setString(10, newStage.getCaseFileNumber());
                    ps.setString(11, newStage.getOfficeNumber());
                    ps.setString(12, newStage.getClassification());
                    ps.setString(13, newStage.getAuthority());
                    ps.setString(14, newStage.getAuthorityName());
                    ps.setString(15, newStage.getLawyerName());
                    ps.setString(16, newStage.getAutomaticCaseNumber());
                    ps.setString(17, newStage.getPreviousCircuit());
                    if (newStage.getPowerOfAttorneyId() != null) {
                        ps.setInt(18, newStage.getPowerOfAttorneyId());
                    } else {
                        ps.setNull(18, Types.INTEGER);
                    }
                    ps.setString(19, newStage.getClientRole() != null ? newStage.getClientRole() : "غير محدد");
                    ps.setString(20, newStage.getOpponentRole() != null ? newStage.getOpponentRole() : "غير محدد");
                    ps.setString(21, newStage.getNotes());
                    ps.setLong(22, now);
                    ps.setLong(23, now);

                    // The new id comes from the generated key; if no row is inserted or no key
                    // comes back, the id stays -1 and the check below aborts.
                    if (ps.executeUpdate() > 0) {
                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            if (keys.next()) {
                                insertedStageId = keys.getInt(1);
                                newStage.setId(insertedStageId);
                            }
                        }
                    }
                }

                // Throwing here sends control to the catch block, which rolls back the
                // transaction.
                if (insertedStageId <= 0) {
                    throw new SQLException("فشل إنشاء صف الدرجة الجديدة.");
                }

                // The old stage is closed only after the new id exists, because it records
                // promoted_to_stage_id; its closing date comes from the database's local date, not
                // from now.
                String updateCurSql = "UPDATE litigation_stages SET status = 'محفوظة', closed_date = date('now','localtime'), closed_reason = 'PROMOTED', promoted_to_stage_id = ?, updated_date = ? WHERE id = ?";
                try (PreparedStatement ps = conn.prepareStatement(updateCurSql)) {
                    ps.setInt(1, insertedStageId);
                    ps.setLong(2, now);
                    ps.setInt(3, currentStageId);
                    ps.executeUpdate();
                }

                // Only appeal and cassation promotions that carry a case number copy that number
                // to the lawsuit row; other targets leave the lawsuit unchanged.
                if (targetStage == LitigationStage.APPEAL && newStage.getCaseNumber() != null) {
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE lawsuits SET appeal_number = ? WHERE id = ?")) {
                        ps.setString(1, newStage.getCaseNumber());
                        ps.setInt(2, lawsuitId);
                        ps.executeUpdate();
                    }
                } else if (targetStage == LitigationStage.CASSATION && newStage.getCaseNumber() != null) {
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE lawsuits SET cassation_number = ? WHERE id = ?")) {
                        ps.setString(1, newStage.getCaseNumber());
                        ps.setInt(2, lawsuitId);
                        ps.executeUpdate();
                    }
                }

                // From and to status are both ACTIVE because promotion changes the stage, not the
                // lawsuit's status; a null actor is recorded as system.
                String insertHist = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ACTIVE', 'ACTIVE', ?, ?, ?)";
                try (PreparedStatement ps = conn.prepareStatement(insertHist)) {
                    ps.setInt(1, lawsuitId);
                    ps.setString(2, "ترقية القضية لدرجة " + targetStage.getLocalizedLabel());
                    ps.setString(3, "تم قيد درجة جديدة برقم: " + (newStage.getCaseNumber() != null ? newStage.getCaseNumber() : "بدون رقم") + " وإغلاق درجة " + currentStage.getInstanceLevel().getLocalizedLabel());
                    ps.setString(4, actor != null ? actor : "system");
                    ps.executeUpdate();
                }

                // إخفاق سجل التدقيق لا يُفشل الترقية
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, ?, ?, ?, ?)")) {
                    ps.setLong(1, now);
                    ps.setString(2, actor != null ? actor : "system");
                    ps.setString(3, "LAWSUIT_STAGE_PROMOTE");
                    ps.setString(4, "LAWSUIT");
                    ps.setInt(5, lawsuitId);
                    // The details name both stage types by enum name, plus the id of the new
                    // stage.
                    ps.setString(6, "ترقية من " + currentStage.getInstanceLevel().name() + " إلى " + targetStage.name() + " (معرف الدرجة: " + insertedStageId + ")");
                    ps.executeUpdate();
                } catch (Exception ignored) {
                }

                // Reached only after every required step has succeeded; the commit makes the
                // promotion durable, and the new stage id is returned.
                conn.commit();
                log.info("تمت ترقية القضية {} بنجاح من الدرجة {} إلى الدرجة {}", lawsuitId, currentStageId, insertedStageId);
                return insertedStageId;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                log.error("فشلت ترقية القضية {}: {}", lawsuitId, e.getMessage(), e);
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }
}
