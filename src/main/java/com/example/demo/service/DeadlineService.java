/*
 * Limitation-period check for a new lawsuit, read from limitation_rules. A rule applies when its
 * country_code is the jurisdiction's Country name (EGYPT, …) and its case_pattern occurs in the
 * case type text ("جنح" in "جنح مستأنف"); of several, the longest pattern wins. The period ends
 * years plus extra_days after the incident date, and that last day still counts. The result is
 * EXPIRED after it, WARN within WARN_DAYS before it, OK earlier, and UNKNOWN when there is no rule
 * or no input. This is not LitigationStageService.computeDeadline, which times appeals.
 */
package com.example.demo.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.DateFormatter;

/**
 * حساب التقادم/الميعاد من تاريخ الواقعة حسب الدولة ونوع الدعوى.
 */
public final class DeadlineService {

    /** Days before the last day from which the period counts as about to run out. */
    static final int WARN_DAYS = 30;

    public enum DeadlineStatus { UNKNOWN, OK, WARN, EXPIRED }

    public static final class DeadlineInfo {
        private final DeadlineStatus status;
        private final String message;

        DeadlineInfo(DeadlineStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        public DeadlineStatus getStatus() { return status; }
        public String getMessage() { return message; }
    }

    private DeadlineService() {
    }

    public static DeadlineInfo calculate(String countryKey, String caseTypeCode, LocalDate incidentDate)
            throws SQLException {
        if (countryKey == null || caseTypeCode == null || caseTypeCode.isBlank() || incidentDate == null) {
            return new DeadlineInfo(DeadlineStatus.UNKNOWN, "لا تتوفر بيانات كافية لحساب التقادم.");
        }
        String sql = "SELECT case_pattern, years, extra_days, start_event, note, needs_review "
                + "FROM limitation_rules WHERE country_code = ? AND instr(?, case_pattern) > 0 "
                + "ORDER BY length(case_pattern) DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, countryKey);
            ps.setString(2, caseTypeCode.trim());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return new DeadlineInfo(DeadlineStatus.UNKNOWN,
                            "لا توجد قاعدة تقادم مسجلة لهذا النوع من الدعاوى.");
                }
                LocalDate deadline = incidentDate.plusYears(rs.getInt("years")).plusDays(rs.getInt("extra_days"));
                long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), deadline);
                DeadlineStatus status = daysLeft < 0 ? DeadlineStatus.EXPIRED
                        : daysLeft <= WARN_DAYS ? DeadlineStatus.WARN : DeadlineStatus.OK;
                String shown = DateFormatter.getInstance().format(deadline);
                StringBuilder msg = new StringBuilder();
                if (status == DeadlineStatus.EXPIRED) {
                    msg.append("انقضى ميعاد التقادم في ").append(shown).append(" (منذ ")
                            .append(-daysLeft).append(" يوماً).");
                } else {
                    msg.append("ينقضي ميعاد التقادم في ").append(shown).append(" (بعد ")
                            .append(daysLeft).append(" يوماً).");
                }
                msg.append("\nالقاعدة: ").append(rs.getString("case_pattern"))
                        .append(" — يبدأ من: ").append(rs.getString("start_event"));
                String note = rs.getString("note");
                if (note != null && !note.isBlank()) msg.append("\n").append(note);
                if (rs.getInt("needs_review") != 0) msg.append("\nتنبيه: هذه القاعدة تحتاج مراجعة قانونية.");
                return new DeadlineInfo(status, msg.toString());
            }
        }
    }
}
