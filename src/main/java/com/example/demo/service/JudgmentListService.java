/*
 * Reads judgment list data through a JudgmentListDao and returns it either as one snapshot or as
 * lawsuit picker rows.
 */
package com.example.demo.service;

import com.example.demo.dao.JudgmentListDao;
import com.example.demo.dao.impl.JudgmentListDaoImpl;
import com.example.demo.model.JudgmentCollection;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة قائمة الأحكام — تجمع قراءة البيانات + المنطق الخفيف
 */
public class JudgmentListService {
    private static final Logger LOG = LoggerFactory.getLogger(JudgmentListService.class);
    private final JudgmentListDao judgmentDao;

    /**
     * The public constructor uses the default DAO implementation, while the package-private one
     * accepts any DAO, such as a test double.
     */
    public JudgmentListService() {
        this.judgmentDao = new JudgmentListDaoImpl();
    }

    // لاستخدام داخلي أو في الاختبارات
    JudgmentListService(JudgmentListDao dao) {
        this.judgmentDao = dao;
    }

    /**
     * يحمّل لقطة كاملة من قائمة الأحكام (قائمة + خرائط مساعدة)
     */
    public JudgmentCollection loadJudgmentSnapshot() throws SQLException {
        // The three loads run one after another with no shared transaction, and any SQLException
        // ends the call before the snapshot is built.
        var judgments = judgmentDao.loadJudgments();
        var stageNames = judgmentDao.loadStageNames();
        var attachMap = judgmentDao.loadAttachmentCounts();
        LOG.debug("JudgmentList snapshot loaded: {} judgments", judgments.size());
        return new JudgmentCollection(judgments, stageNames, attachMap);
    }

    /**
     * صفوف محدد القضايا
     */
    public List<JudgmentListDao.LawsuitPickerRow> loadLawsuitPickerRows() throws SQLException {
        return judgmentDao.loadLawsuitPickerRows();
    }
}
