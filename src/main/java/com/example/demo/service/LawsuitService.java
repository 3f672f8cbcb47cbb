/*
 * Reads lawsuits at different depths for several consumers. getLawsuitById returns the bare row,
 * while getAllLawsuits and getLawsuitsPage add each lawsuit's stages. getAllLawsuitsForAlerts adds
 * stage activity through batched queries, and getLawsuitWithDetails with loadStageDetails fills
 * every relation one query at a time. Relation loads run through runLoader or runStageLoader,
 * which log and swallow SQLException, so one failed relation leaves the rest populated. Failures
 * of the main lookups instead make the method return null or an empty result. All methods share
 * the DatabaseFacade held in caseDao.
 */
package com.example.demo.service;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LawsuitService.class);
    /**
     * Created per service instance and never replaced; every method goes through it.
     */
    private final DataAccess caseDao = new DatabaseFacade();

    /**
     * Null covers both an SQL failure and whatever the DAO returns for a missing id.
     */
    public Lawsuit getLawsuitById(int lawsuitId) {
        try {
            return caseDao.getLawsuitById(lawsuitId);
        } catch (SQLException e) {
            LOGGER.error("Error getting lawsuit by ID: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Loads a lawsuit with every relation populated — parties, roles, opposing
     * counsel, sessions, judgments, administrative tasks, experts, police
     * reports, prosecution investigations, execution procedures, and the
     * litigation stages (each loaded with its own relations).
     *
     * Each sub-load is independent and failure-isolated: if one query fails
     * the rest still populate.
     */
    public Lawsuit getLawsuitWithDetails(int lawsuitId) {
        try {
            Lawsuit lawsuit = caseDao.getLawsuitById(lawsuitId);
            // An unknown lawsuit stops here, before any relation query runs.
            if (lawsuit == null) return null;

            runLoader(() -> lawsuit.setClients(caseDao.getClientsByLawsuitId(lawsuitId)), "clients");
            runLoader(() -> lawsuit.setLitigants(caseDao.getLitigantsByLawsuitId(lawsuitId)), "litigants");
            runLoader(() -> lawsuit.setClientRoles(caseDao.loadClientRoles(lawsuitId)), "clientRoles");
            runLoader(() -> lawsuit.setLitigantRoles(caseDao.loadLitigantRoles(lawsuitId)), "litigantRoles");
            // Opposing counsel is loaded outside runLoader: a failure sets it to null and is not
            // logged.
            try {
                lawsuit.setOpposingCounsel(caseDao.getOpposingCounselByLawsuitId(lawsuitId));
            } catch (SQLException e) {
                lawsuit.setOpposingCounsel(null);
            }
            runLoader(() -> lawsuit.setSessions(caseDao.getSessionsByLawsuitId(lawsuitId)), "sessions");
            runLoader(() -> lawsuit.setJudgments(caseDao.getJudgmentsByLawsuitId(lawsuitId)), "judgments");
            runLoader(() -> lawsuit.setAdministrativeTasks(caseDao.getAdministrativeTasksByLawsuitId(lawsuitId)), "tasks");
            runLoader(() -> lawsuit.setExperts(caseDao.getExpertsByCaseId(lawsuitId)), "experts");
            runLoader(() -> lawsuit.setPoliceReports(caseDao.getPoliceReportsByCaseId(lawsuitId)), "police");
            runLoader(() -> lawsuit.setProsecutionInvestigations(caseDao.getProsecutionInvestigationsByCaseId(lawsuitId)), "prosecution");
            runLoader(() -> lawsuit.setExecutionProcedures(caseDao.getExecutionProceduresByLawsuitId(lawsuitId)), "execution");

            // Stages last — every stage gets its own relations populated via
            // loadStageDetails.
            List<LegalCase> stages = null;
            try {
                stages = caseDao.getLitigationStagesByLawsuitId(lawsuitId);
            } catch (SQLException e) {
                LOGGER.warn("تعذّر تحميل {} للقضية: {}", "stages", e.getMessage());
            }
            // A failed stage list query is logged and leaves the stage list empty while the
            // relations above stay loaded. Each stage then costs up to eight more queries.
            if (stages != null) {
                for (LegalCase stage : stages) {
                    loadStageDetails(stage);
                }
            }
            // A null stage list is stored as an empty list.
            lawsuit.setStages(stages != null ? stages : new ArrayList<>());

            LOGGER.debug("تم تحميل القضية {} بكامل بياناتها ({} درجة).",
                    lawsuitId, lawsuit.getStages() != null ? lawsuit.getStages().size() : 0);
            return lawsuit;
        } catch (SQLException e) {
            LOGGER.error("خطأ في تحميل تفاصيل القضية {}: {}", lawsuitId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Populates a single litigation stage with its relations — sessions,
     * judgments, experts, administrative tasks, police reports, prosecution
     * investigations, execution procedures, and its power of attorney.
     */
    public void loadStageDetails(LegalCase stage) {
        // A null stage is ignored. Otherwise each relation loads independently, and a failed load
        // skips that setter and leaves the relation as it was.
        if (stage == null) return;
        // The id is held in a final local so every lambda below captures the same value.
        final int stageId = stage.getId();
        runStageLoader(() -> stage.setSessions(caseDao.getSessionsByStageId(stageId)), stageId, "sessions");
        runStageLoader(() -> stage.setJudgments(caseDao.getJudgmentsByStageId(stageId)), stageId, "judgments");
        runStageLoader(() -> stage.setExperts(caseDao.getExpertsByStageId(stageId)), stageId, "experts");
        runStageLoader(() -> stage.setAdministrativeTasks(caseDao.getAdministrativeTasksByStageId(stageId)), stageId, "tasks");
        runStageLoader(() -> stage.setPoliceReports(caseDao.getPoliceReportsByStageId(stageId)), stageId, "police");
        runStageLoader(() -> stage.setProsecutionInvestigations(caseDao.getProsecutionInvestigationsByStageId(stageId)), stageId, "prosecution");
        runStageLoader(() -> stage.setExecutionProcedures(caseDao.getExecutionProceduresByStageId(stageId)), stageId, "execution");

        // Only a positive power-of-attorney id is looked up. A null or zero
        // value issues no query and leaves the stage's power of attorney unchanged.
        if (stage.getPowerOfAttorneyId() != null && stage.getPowerOfAttorneyId() > 0) {
            runStageLoader(() -> stage.setPowerOfAttorney(caseDao.getPowerOfAttorneyById(stage.getPowerOfAttorneyId())),
                    stageId, "powerOfAttorney");
        }
    }

    /**
     * Issues one stage query per lawsuit, and any SQLException discards the whole result in favour
     * of an empty list. The stage list is set exactly as the DAO returns it, with no null
     * substitution.
     */
    public List<Lawsuit> getAllLawsuits() {
        try {
            List<Lawsuit> lawsuits = caseDao.getAllLawsuits();
            for (Lawsuit lawsuit : lawsuits) {
                lawsuit.setStages(caseDao.getLitigationStagesByLawsuitId(lawsuit.getId()));
            }
            return lawsuits;
        } catch (SQLException e) {
            LOGGER.error("Error getting all lawsuits: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Loads all lawsuits with their stages and the activity details used by the
     * alert engine (sessions, judgments, experts, administrative tasks, and
     * prosecution investigations).
     */
    public List<Lawsuit> getAllLawsuitsForAlerts() {
        // Any SQLException from the lawsuit, stage or batched queries returns an empty list rather
        // than a partial result. Police reports and execution procedures are not loaded on this
        // path.
        try {
            List<Lawsuit> lawsuits = caseDao.getAllLawsuits();
            // Ids are collected across all lawsuits so each relation is fetched with a single
            // batched query instead of one query per stage.
            List<Integer> stageIds = new ArrayList<>();
            for (Lawsuit lawsuit : lawsuits) {
                List<LegalCase> stages = caseDao.getLitigationStagesByLawsuitId(lawsuit.getId());
                lawsuit.setStages(stages != null ? stages : new ArrayList<>());
                for (LegalCase stage : lawsuit.getStages()) {
                    // Stages with a non-positive id stay on the lawsuit but are left out of the
                    // batched queries.
                    if (stage.getId() > 0) {
                        stageIds.add(stage.getId());
                    }
                }
            }

            // With no positive stage ids, the batched queries are skipped and no stage gets its
            // relation lists set.
            if (!stageIds.isEmpty()) {
                // The maps are raw, so each value is cast to List when it is assigned below.
                Map sessionsByStageId = caseDao.getSessionsByStageIds(stageIds);
                Map judgmentsByStageId = caseDao.getJudgmentsByStageIds(stageIds);
                Map expertsByStageId = caseDao.getExpertsByStageIds(stageIds);
                Map tasksByStageId = caseDao.getAdministrativeTasksByStageIds(stageIds);
                Map investigationsByStageId = caseDao.getProsecutionInvestigationsByStageIds(stageIds);

                for (Lawsuit lawsuit : lawsuits) {
                    for (LegalCase stage : lawsuit.getStages()) {
                        // getOrDefault gives every stage missing from a map a new empty list, so
                        // this step never sets a null relation.
                        stage.setSessions((List) sessionsByStageId.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setJudgments((List) judgmentsByStageId.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setExperts((List) expertsByStageId.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setAdministrativeTasks((List) tasksByStageId.getOrDefault(stage.getId(), new ArrayList<>()));
                        stage.setProsecutionInvestigations((List) investigationsByStageId.getOrDefault(stage.getId(), new ArrayList<>()));
                    }
                }
            }

            return lawsuits;
        } catch (SQLException e) {
            LOGGER.error("Error getting all lawsuits for alerts: {}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same 1-based paging: page 2 with pageSize 10 reads from offset 10. The total counts
     * all lawsuits, so 25 lawsuits at pageSize 10 give ceil(2.5) = 3 pages, and zero lawsuits
     * still report one page.
     */
    public LawsuitPage<Lawsuit> getLawsuitsPage(int page, int pageSize) {
        try {
            int offset = (page - 1) * pageSize;
            List<Lawsuit> lawsuits = caseDao.getLawsuitsPage(offset, pageSize);
            for (Lawsuit lawsuit : lawsuits) {
                lawsuit.setStages(caseDao.getLitigationStagesByLawsuitId(lawsuit.getId()));
            }
            int total = caseDao.getTotalLawsuitCount();
            int totalPages = (int) Math.ceil((double) total / pageSize);
            if (totalPages < 1) totalPages = 1;
            return new LawsuitPage<>(lawsuits, total, page, totalPages, pageSize);
        } catch (SQLException e) {
            LOGGER.error("Error getting lawsuits page: {}", e.getMessage(), e);
            // On failure the result is page 1 of 1 with no rows, keeping the requested pageSize.
            return new LawsuitPage<>(new ArrayList<>(), 0, 1, 1, pageSize);
        }
    }

    /**
     * Lets the loader lambdas throw SQLException, which Runnable does not allow.
     */
    @FunctionalInterface
    private interface Loader {
        void run() throws SQLException;
    }

    /** Loads the relation and swallows SQL failures so one failed load does not block the others. */
    private void runLoader(Loader loader, String relationName) {
        try {
            loader.run();
        } catch (SQLException e) {
            // Only the message is logged, at warn level, so the stack trace is dropped.
            LOGGER.warn("تعذّر تحميل {} للقضية: {}", relationName, e.getMessage());
        }
    }

    /**
     * Same as runLoader, but the log line also names the stage id.
     */
    private void runStageLoader(Loader loader, int stageId, String relationName) {
        try {
            loader.run();
        } catch (SQLException e) {
            LOGGER.warn("تعذّر تحميل {} للدرجة {}: {}", relationName, stageId, e.getMessage());
        }
    }

    /**
     * Same layout as JudgmentService.JudgmentPage; items is stored as given.
     */
    public static class LawsuitPage<T> {
        private final List<T> items;
        private final int totalCount;
        private final int page;
        private final int totalPages;
        private final int pageSize;

        public LawsuitPage(List<T> items, int totalCount, int page, int totalPages, int pageSize) {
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
