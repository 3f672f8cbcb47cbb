/*
 * Moves a lawsuit between ACTIVE, ARCHIVED and SUSPENDED lifecycle states. Each method opens one
 * connection, turns auto-commit off, updates the lawsuits row, inserts a lawsuit_status_history
 * row and then attempts an audit_log insert whose failure is swallowed, committing everything
 * together or rolling back on SQLException. Archiving first builds a closure report through
 * ClosureReportService and refuses to write while any item is blocked. All three trim the actor
 * name and fall back to "system".
 */
package com.example.demo.service;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.LawsuitResolution;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مدير دورة حياة القضايا (أرشفة، استعادة، تعليق) مع التسجيل في سجل التدقيق.
 */
public class LawsuitLifecycleService {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitLifecycleService.class);

    /**
     * أرشفة ملف قضية وتوثيق المسبب.
     */
    public void archiveLawsuit(int lawsuitId, LawsuitResolution resolution, String reason, String notes, String actor) throws SQLException {
        // The report is built before any connection is opened, using a new DatabaseFacade, so a
        // blocked report ends the call with no writes.
        ClosureReportService.ClosureReport report = ClosureReportService.buildClosureReport(lawsuitId, new DatabaseFacade());
        
        if (report.isBlocked()) {
            // Example: blocked items titled "Fees" and "Hearings" produce the prefix followed by
            // "[Fees] [Hearings]"; trim removes the trailing space.
            StringBuilder errorBuilder = new StringBuilder("الأرشفة محظورة — عالج أولاً: ");
            for (ClosureReportService.CheckItem item : report.getItems()) {
                if (item.isBlocked()) {
                    errorBuilder.append("[").append(item.getTitle()).append("] ");
                }
            }
            // Thrown as SQLException, so callers handle a blocked archive the same way as a
            // database failure.
            throw new SQLException(errorBuilder.toString().trim());
        }
        
        // archived_date comes from the database's own local date function at update time, while
        // the audit ts is Java epoch milliseconds.
        String sqlLawsuit = "UPDATE lawsuits SET lifecycle_status = 'ARCHIVED', archived_date = date('now','localtime'), " +
                "archive_reason = ?, archive_notes = ?, closure_checklist_json = ? WHERE id = ?";
        String sqlHist = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ACTIVE', 'ARCHIVED', ?, ?, ?)";
        String sqlAudit = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, 'LAWSUIT_ARCHIVE', 'LAWSUIT', ?, ?)";
        // Captured before the transaction starts, so the audit ts reflects when the call began.
        long now = System.currentTimeMillis();
        // Example: "  clerk " becomes "clerk"; null, "" and "   " all become "system".
        String safeActor = actor != null && !actor.trim().isEmpty() ? actor.trim() : "system";
        try (Connection conn = DatabaseManager.getConnection()) {
            // With auto-commit off the statements form one unit; an update that matches no row, as
            // for an unknown id, is not checked, so the history and audit rows are still written.
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement psLaw = conn.prepareStatement(sqlLawsuit)) {
                    // A null resolution falls back to the name of FINISHED here, while the history
                    // and audit rows use their own fallback display texts.
                    psLaw.setString(1, resolution != null ? resolution.name() : LawsuitResolution.FINISHED.name());
                    psLaw.setString(2, reason);
                    psLaw.setString(3, notes);
                    psLaw.setInt(4, lawsuitId);
                    psLaw.executeUpdate();
                }
                
                // تسجيل الحدث في سجل الحالات
                try (PreparedStatement psHist = conn.prepareStatement(sqlHist)) {
                    psHist.setInt(1, lawsuitId);
                    psHist.setString(2, resolution != null ? resolution.getDisplayName() : "أرشفة وحفظ");
                    psHist.setString(3, reason);
                    psHist.setString(4, safeActor);
                    psHist.executeUpdate();
                }
                
                // تسجيل في سجل التدقيق العام (فشله لا يلغي العملية)
                try (PreparedStatement psAudit = conn.prepareStatement(sqlAudit)) {
                    // The audit insert has its own try that catches every Exception, so an audit
                    // failure does not stop the commit that follows.
                    psAudit.setLong(1, now);
                    psAudit.setString(2, safeActor);
                    psAudit.setInt(3, lawsuitId);
                    psAudit.setString(4, "أرشفة القضية بسبب: " + (resolution != null ? resolution.getDisplayName() : "أخرى"));
                    psAudit.executeUpdate();
                } catch (Exception ignored) {}
                // Reached only after the lawsuit update and the history insert both succeeded.
                conn.commit();
                logger.info("تمت أرشفة القضية {} بنجاح بواسطة {}", lawsuitId, safeActor);
            } catch (SQLException e) {
                // Only SQLException triggers the rollback; the exception is logged and rethrown so
                // the caller sees the failure.
                conn.rollback();
                logger.error("فشلت أرشفة القضية {}: {}", lawsuitId, e.getMessage(), e);
                throw e;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection, so it is
                // closed in its default commit mode even after a failure.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * استعادة القضية من الأرشيف.
     */
    public void restoreLawsuit(int lawsuitId, String reason, String actor) throws SQLException {
        // Clears every archive column to NULL so a restored row carries no archive data; there is
        // no closure check and no check of the current status.
        String sqlLawsuit = "UPDATE lawsuits SET lifecycle_status = 'ACTIVE', archived_date = NULL, " +
                "archive_reason = NULL, archive_notes = NULL, closure_checklist_json = NULL WHERE id = ?";
        // from_status is written as the literal 'ARCHIVED' whatever the row's status was before
        // the update.
        String sqlHist = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ARCHIVED', 'ACTIVE', ?, ?, ?)";
        String sqlAudit = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, 'LAWSUIT_RESTORE', 'LAWSUIT', ?, ?)";
        long now = System.currentTimeMillis();
        String safeActor = actor != null && !actor.trim().isEmpty() ? actor.trim() : "system";
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement psLaw = conn.prepareStatement(sqlLawsuit)) {
                    psLaw.setInt(1, lawsuitId);
                    psLaw.executeUpdate();
                }
                
                try (PreparedStatement psHist = conn.prepareStatement(sqlHist)) {
                    psHist.setInt(1, lawsuitId);
                    psHist.setString(2, "استعادة من الأرشيف");
                    psHist.setString(3, reason);
                    psHist.setString(4, safeActor);
                    psHist.executeUpdate();
                }
                
                try (PreparedStatement psAudit = conn.prepareStatement(sqlAudit)) {
                    psAudit.setLong(1, now);
                    psAudit.setString(2, safeActor);
                    psAudit.setInt(3, lawsuitId);
                    // A null reason is concatenated as the text "null".
                    psAudit.setString(4, "استعادة القضية من الأرشيف: " + reason);
                    psAudit.executeUpdate();
                } catch (Exception ignored) {}
                conn.commit();
                logger.info("تمت استعادة القضية {} بنجاح بواسطة {}", lawsuitId, safeActor);
            } catch (SQLException e) {
                conn.rollback();
                logger.error("فشلت استعادة القضية {}: {}", lawsuitId, e.getMessage(), e);
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * تعليق / وقف مؤقت للقضية.
     */
    public void suspendLawsuit(int lawsuitId, String reason, String actor) throws SQLException {
        // Only lifecycle_status changes; archive columns keep their values, and nothing is logged
        // on success or failure.
        String sqlLawsuit = "UPDATE lawsuits SET lifecycle_status = 'SUSPENDED' WHERE id = ?";
        String sqlHist = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ACTIVE', 'SUSPENDED', ?, ?, ?)";
        String safeActor = actor != null && !actor.trim().isEmpty() ? actor.trim() : "system";
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                try (PreparedStatement psLaw = conn.prepareStatement(sqlLawsuit)) {
                    psLaw.setInt(1, lawsuitId);
                    psLaw.executeUpdate();
                }
                
                try (PreparedStatement psHist = conn.prepareStatement(sqlHist)) {
                    psHist.setInt(1, lawsuitId);
                    psHist.setString(2, "وقف أو تعليق الدعوى");
                    psHist.setString(3, reason);
                    psHist.setString(4, safeActor);
                    psHist.executeUpdate();
                }
                
                // The audit timestamp is taken when this statement runs, inside the open
                // transaction.
                String sqlAudit = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, 'LAWSUIT_SUSPEND', 'LAWSUIT', ?, ?)";
                try (PreparedStatement psAudit = conn.prepareStatement(sqlAudit)) {
                    psAudit.setLong(1, System.currentTimeMillis());
                    psAudit.setString(2, safeActor);
                    psAudit.setInt(3, lawsuitId);
                    psAudit.setString(4, "تعليق القضية: " + reason);
                    psAudit.executeUpdate();
                } catch (Exception ignored) {}
                conn.commit();
            } catch (SQLException e) {
                // Rolls back and rethrows without logging, unlike the archive and restore paths.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }
}
