/*
 * Assembles the execution list view in one pass. Procedures and execution stages are loaded first.
 * The lawsuit, procedure and stage ids they refer to are then gathered into sets, and each related
 * table is fetched once per set rather than once per row. The resulting maps go unchanged into a
 * CaseSnapshot.
 */
package com.example.demo.service;

import com.example.demo.dao.ExecutionDao;
import com.example.demo.dao.impl.ExecutionSnapshotDaoImpl;
import com.example.demo.model.CaseSnapshot;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة لائحة الدعاوى التنفيذية في مستوى الخدمة (Service Layer).
 *
 * <p>تجمع لقطة موحّدة ({@link CaseSnapshot}) من الإجراءات التنفيذية ودرجات
 * التنفيذ وما يرتبط بها من دعاوى وموكلين ودفعات ومرفقات وأطراف.</p>
 */
public class ExecutionListService {

    private static final Logger log = LoggerFactory.getLogger(ExecutionListService.class);

    private final ExecutionDao dao;

    public ExecutionListService() {
        this.dao = new ExecutionSnapshotDaoImpl();
    }

    /**
     * Package-private constructor for supplying a different ExecutionDao.
     */
    ExecutionListService(ExecutionDao dao) {
        this.dao = dao;
    }

    /**
     * يحمّل لقطة كاملة من قاعدة البيانات، ويربط الإجراءات التنفيذية
     * بلائحة الدعاوى الرئيسة الخاصة بها، ومرحلة التنفيذ، وسجل الأتعاب
     * والدفعات، والمرفقات، وأطراف النزاع.
     *
     * @return لقطة {@link CaseSnapshot}
     */
    public CaseSnapshot buildExecutionList() throws SQLException {
        // ── 1. تحميل الإجراءات ودرجات التنفيذ ──
        List<ExecutionProcedure> procedures = dao.loadProcedures();
        List<LegalCase> execStages = dao.loadExecStages();

        // ── 2. تجميع معرفات الدعاوى ──
        Set<Integer> lawsuitIds = new HashSet<>();
        // Ids of zero or less mean no linked lawsuit and are left out; the set removes duplicates
        // when a procedure and a stage share a lawsuit.
        for (ExecutionProcedure p : procedures) {
            if (p.getLawsuitId() > 0) lawsuitIds.add(p.getLawsuitId());
        }
        for (LegalCase e : execStages) {
            if (e.getLawsuitId() > 0) lawsuitIds.add(e.getLawsuitId());
        }

        // ── 3. تحميل الدعاوى ──
        Map lawsuitsById = new HashMap<>();
        for (ExecutionDao.LawsuitRecord rec : dao.loadLawsuitsByIds(lawsuitIds)) {
            // Keyed by lawsuit id; if the DAO returns the same id twice, the later record wins.
            lawsuitsById.put(rec.getLawsuit().getId(), rec.getLawsuit());
        }

        // ── 4. تحميل موكلي الدعاوى ──
        Map clientsByLawsuit = dao.loadClientsByLawsuitIds(lawsuitIds);

        // ── 5. تحميل الأتعاب والدفعات الإجمالية ──
        Map paymentAggregates = dao.loadPaymentAggregates();

        // ── 6. تحميل مرفقات جميع الإجراءات ──
        Set<Integer> procedureIds = new HashSet<>();
        // Every procedure id is kept, with no positive-id filter as used for lawsuit and stage
        // ids; the payment aggregates above take no id set at all.
        for (ExecutionProcedure p : procedures) {
            procedureIds.add(p.getId());
        }
        Map attachmentsByProcedure = dao.loadAttachmentsForProcedures(procedureIds);

        // ── 7. تحميل أطراف النزاع ──
        Map litigantsByLawsuit = dao.loadLitigantsByLawsuitIds(lawsuitIds);

        // ── 8. تحميل مسميات درجات التقاضي ──
        Set<Integer> stageIds = new HashSet<>();
        for (ExecutionProcedure p : procedures) {
            // Only positive stage ids are looked up for their type names.
            if (p.getStageId() > 0) stageIds.add(p.getStageId());
        }
        Map stageTypeNames = dao.loadStageTypeNamesByIds(stageIds);

        log.debug("ExecutionList snapshot loaded: {} procedures, {} exec stages",
                procedures.size(), execStages.size());

        // Argument order must match the CaseSnapshot constructor; several arguments are raw Maps,
        // so swapping two of them would still compile.
        return new CaseSnapshot(procedures, execStages, lawsuitsById, clientsByLawsuit,
                paymentAggregates, attachmentsByProcedure, litigantsByLawsuit, stageTypeNames);
    }

    /**
     * يجلب صفوف نوافذ منتقي الدعاوى التنفيذية (Lawsuit Picker rows).
     */
    public List<ExecutionDao.ExecutionLawsuitPickerRow> getLawsuitPickerRows() throws SQLException {
        return dao.loadLawsuitPickerRows();
    }
}
