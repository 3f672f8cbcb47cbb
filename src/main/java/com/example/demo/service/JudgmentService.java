/*
 * Wraps the judgment queries of a DataAccess so callers never see SQLException. Each method
 * forwards to the DAO, logs any SQL failure with its stack trace, and returns a neutral fallback
 * instead: -1, false, null, an empty list, zero, or an empty one-page result. Paged methods turn a
 * 1-based page number into a row offset before calling the DAO. The filtered page method combines
 * a row query and a count query into a JudgmentPage. Methods share only the DAO instance, so they
 * can be called in any order.
 */
package com.example.demo.service;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Judgment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JudgmentService {
    private static final Logger LOGGER = LoggerFactory.getLogger(JudgmentService.class);
    /**
     * Created here and never replaced, so every JudgmentService instance talks to its own
     * DatabaseFacade.
     */
    private final DataAccess judgmentDao = new DatabaseFacade();

    /**
     * Returns the DAO's result on success; -1 signals failure, so callers must check for it before
     * using the value as an id.
     */
    public int addJudgment(Judgment judgment) {
        try {
            return judgmentDao.addJudgment(judgment);
        } catch (SQLException e) {
            LOGGER.error("Error adding judgment: {}", e.getMessage(), e);
            return -1;
        }
    }

    /**
     * True only means the DAO call threw no SQLException; any result of the call is ignored, so it
     * says nothing about how many rows changed.
     */
    public boolean updateJudgment(Judgment judgment) {
        try {
            judgmentDao.updateJudgment(judgment);
            return true;
        } catch (SQLException e) {
            LOGGER.error("Error updating judgment: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Same contract as updateJudgment: false only after a logged SQLException.
     */
    public boolean deleteJudgment(int judgmentId) {
        try {
            judgmentDao.deleteJudgment(judgmentId);
            return true;
        } catch (SQLException e) {
            LOGGER.error("Error deleting judgment: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * A null result can mean either a failed query or whatever the DAO returns for an unknown id;
     * the two cases are not told apart here.
     */
    public Judgment getJudgmentById(int judgmentId) {
        try {
            return judgmentDao.getJudgmentById(judgmentId);
        } catch (SQLException e) {
            LOGGER.error("Error getting judgment by ID: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * On failure a new mutable empty list is returned, so callers can iterate without a null
     * check.
     */
    public List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) {
        try {
            return judgmentDao.getJudgmentsByLawsuitId(lawsuitId);
        } catch (SQLException e) {
            LOGGER.error("Error getting judgments by lawsuit ID: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    public List<Judgment> getAllJudgments() {
        try {
            return judgmentDao.getAllJudgments();
        } catch (SQLException e) {
            LOGGER.error("Error getting all judgments: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Zero is returned on failure, which looks the same as an empty table.
     */
    public int getTotalJudgmentCount() {
        try {
            return judgmentDao.getTotalJudgmentCount();
        } catch (SQLException e) {
            LOGGER.error("Error getting total judgment count: {}", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The page number is 1-based: page 3 with pageSize 20 gives offset (3 - 1) * 20 = 40. No
     * bounds are checked, so page 0 passes an offset of -pageSize to the DAO.
     */
    public List<Judgment> getJudgmentsPage(int page, int pageSize) {
        try {
            int offset = (page - 1) * pageSize;
            return judgmentDao.getJudgmentsPage(offset, pageSize);
        } catch (SQLException e) {
            LOGGER.error("Error getting judgments page: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * The keyword is passed through unchanged; paging uses the same 1-based offset as
     * getJudgmentsPage.
     */
    public List<Judgment> searchJudgments(String keyword, int page, int pageSize) {
        try {
            int offset = (page - 1) * pageSize;
            return judgmentDao.searchJudgments(keyword, offset, pageSize);
        } catch (SQLException e) {
            LOGGER.error("Error searching judgments: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * The two overloads differ only by parameter count and are chosen at compile time; both return
     * 0 on failure.
     */
    public int getFilteredJudgmentCount(String selectedClient, String selectedLitigant) {
        try {
            return judgmentDao.getFilteredJudgmentCount(selectedClient, selectedLitigant);
        } catch (SQLException e) {
            LOGGER.error("Error getting filtered judgment count: {}", e.getMessage(), e);
            return 0;
        }
    }

    public int getFilteredJudgmentCount(String fromDate, String toDate, String sessionDate, String judgeName) {
        try {
            return judgmentDao.getFilteredJudgmentCount(fromDate, toDate, sessionDate, judgeName);
        } catch (SQLException e) {
            LOGGER.error("Error getting filtered judgment count: {}", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Issues two queries, the page rows and the matching count, and derives the page count by
     * rounding up: 45 matches at pageSize 20 give ceil(2.25) = 3 pages. A zero count is raised to
     * one page, so the view always has a page to show.
     */
    public JudgmentPage<Judgment> getJudgmentsFilteredPage(
            int page, int pageSize,
            String selectedClient, String selectedLitigant,
            String fromDate, String toDate, Map<String, Object> filters) {
        try {
            int offset = (page - 1) * pageSize;
            List<Judgment> rows = judgmentDao.getJudgmentsFiltered(offset, pageSize, selectedClient, selectedLitigant, fromDate, toDate);
            int total = judgmentDao.getFilteredJudgmentCount(selectedClient, selectedLitigant, fromDate, toDate);
            int totalPages = (int) Math.ceil((double) total / pageSize);
            if (totalPages < 1) totalPages = 1;
            return new JudgmentPage<>(rows, total, page, totalPages, pageSize);
        } catch (SQLException e) {
            LOGGER.error("Error getting filtered judgments page: {}", e.getMessage(), e);
            // On failure the result is page 1 of 1 with no rows, whatever page was requested, but
            // the requested pageSize is kept.
            return new JudgmentPage<>(new ArrayList<>(), 0, 1, 1, pageSize);
        }
    }

    /**
     * Holder for one page of results. The fields are final, and the list is stored as given rather
     * than copied.
     */
    public static class JudgmentPage<T> {
        private final List<T> items;
        private final int totalCount;
        private final int page;
        private final int totalPages;
        private final int pageSize;

        public JudgmentPage(List<T> items, int totalCount, int page, int totalPages, int pageSize) {
            this.items = items;
            this.totalCount = totalCount;
            this.page = page;
            this.totalPages = totalPages;
            this.pageSize = pageSize;
        }

        public List<T> getItems() { return items; }
        public int getTotalCount() { return totalCount; }
        public int getPage() { return page; }
        public int getTotalPages() { return totalPages; }
        public int getPageSize() { return pageSize; }
    }
}
