/*
 * Manages the execution stage of a lawsuit through a DataAccess: finding an existing stage,
 * creating one on demand, recording payments with their attachments, and closing the stage.
 * getOrCreateExecutionStage creates a stage only when findExecutionStage returns null.
 * recordExecutionPayment saves the payment before linking attachments, because they are keyed by
 * the new payment id.
 */
package com.example.demo.service;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.CaseStatus;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة لإدارة دورة حياة درجة (مرحلة) التنفيذ.
 */
public class ExecutionStageService {

    private static final Logger log = LoggerFactory.getLogger(ExecutionStageService.class);
    private final DataAccess dao;

    /**
     * Uses DatabaseFacade as the default DAO.
     */
    public ExecutionStageService() {
        this.dao = new DatabaseFacade();
    }

    public ExecutionStageService(DataAccess dao) {
        this.dao = dao;
    }

    /**
     * يبحث عن درجة تنفيذ غير مؤرشفة للقضية، مفضّلاً الجارية منها.
     *
     * @return دعوى التنفيذ، أو {@code null} إذا لم توجد.
     */
    public LegalCase findExecutionStage(int lawsuitId) throws SQLException {
        try {
            List<LegalCase> stages = dao.getLitigationStagesByLawsuitId(lawsuitId);
            if (stages == null || stages.isEmpty()) return null;

            // Remembers the first execution stage seen, so one can be returned when none is
            // ongoing; the DAO's list order decides which one that is.
            LegalCase firstExec = null;
            for (LegalCase s : stages) {
                if (s == null || s.isDeleted()) continue;
                if (s.getInstanceLevel() != LitigationStage.EXECUTION) continue;
                if (firstExec == null) firstExec = s;
                // An ongoing stage is returned at once, even if a non-ongoing execution stage came
                // earlier in the list.
                if (s.isOngoing()) return s;
            }
            return firstExec;
                    
        } catch (SQLException e) {
            // A read failure is logged and rethrown, so it is not mistaken for finding no stage and
            // getOrCreateExecutionStage does not go on to create one.
            log.error("تعذر جلب درجة التنفيذ للقضية {}", lawsuitId, e);
            throw e;
        }
    }

    /**
     * يجلب دعوى التنفيذ الجارية، أو يقوم بإنشائها وقيدها تلقائياً إذا لم تكن موجودة.
     * 
     * @param lawsuitId معرف الدعوى
     * @param courtName اسم المحكمة
     * @return كائن دعوى التنفيذ
     */
    public LegalCase getOrCreateExecutionStage(int lawsuitId, String courtName) throws SQLException {
        LegalCase existing = findExecutionStage(lawsuitId);
        if (existing != null) {
            return existing;
        }

        // A new stage starts running and open, registered today; a null court name is stored as an
        // empty string.
        LegalCase exec = new LegalCase();
        exec.setLawsuitId(lawsuitId);
        exec.setInstanceLevel(LitigationStage.EXECUTION);
        exec.setCourtName(courtName != null ? courtName : "");
        exec.setStatus("جارية");
        exec.setCaseRegistrationDate(java.time.LocalDate.now());
        exec.setClientRole("منفذ");
        exec.setOpponentRole("منفذ عليه");
        exec.setState(CaseStatus.OPEN);
        // The DAO returns the new id, which is copied back so the returned object can be used
        // directly.
        int finalId = dao.addLitigationStage(exec);
        exec.setId(finalId);
        log.info("أنشأت درجة تنفيذ {} للقضية {}", finalId, lawsuitId);
        return exec;
    }

    /**
     * تسجيل دفعة تنفيذ جديدة لدرجة التنفيذ المحددة مع ربط مرفقاتها الفعلية.
     */
    public int recordExecutionPayment(ExecutionPayment payment, List<Attachment> primaryAttachments, 
                                      List<Attachment> referenceAttachments,
                                      Integer billingId, Integer receiptId) throws Exception {
        // The payment is saved first because its id is the owner id that the attachments are
        // linked to.
        int paymentId = dao.addExecutionPayment(payment);
        payment.setId(paymentId);

        // ربط المرفقات بالدفعة
        if (primaryAttachments != null && !primaryAttachments.isEmpty()) {
            // A new AttachmentService is built on the same DAO for each call.
            AttachmentService attService = new AttachmentService(dao);
            attService.replaceAttachments(primaryAttachments, referenceAttachments, "EXECUTION_PAYMENT", paymentId, billingId, receiptId, "دفعة تنفيذ #" + paymentId);
        } else if (referenceAttachments != null && !referenceAttachments.isEmpty()) {
            // حفظ المرفقات المرجعية وحدها عند خلو المرفقات الأساسية
            AttachmentService attService = new AttachmentService(dao);
            attService.replaceAttachments(new ArrayList<>(), referenceAttachments, "EXECUTION_PAYMENT", paymentId, billingId, receiptId, "دفعة تنفيذ #" + paymentId);
        }

        return paymentId;
    }

    /**
     * إغلاق درجة التنفيذ مع سبب اختياري.
     */
    public void closeExecutionStage(LegalCase stage, String reason) throws SQLException {
        // The state and closed date are set on the caller's object before saving, so the
        // object already shows closed even if the update throws.
        stage.setState(CaseStatus.CLOSED);
        stage.setExecClosedDate(java.time.LocalDate.now());
        // A null or blank reason keeps whatever close reason the stage already had; the log then
        // prints that reason, which may be null.
        if (reason != null && !reason.trim().isEmpty()) {
            stage.setExecCloseReason(reason.trim());
        }
        dao.updateLitigationStage(stage);
        log.info("أقفلت درجة التنفيذ {} بسبب: {}", stage.getId(), stage.getExecCloseReason());
    }
}
