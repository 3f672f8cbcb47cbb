/*
 * Builds a LawsuitListSnapshot from a handful of bulk DAO calls rather than per-lawsuit queries.
 * It loads the lawsuit records, then loads all non-deleted stages once and keeps only those that
 * belong to the loaded lawsuits. It gathers every positive power-of-attorney id from records and
 * stages into one batched lookup, attaches the results, and finally fetches two counter maps.
 * Stages and powers of attorney are set on the Lawsuit and LegalCase objects themselves, which the
 * snapshot carries through its lawsuit list.
 */
package com.example.demo.service;

import com.example.demo.dao.LawsuitListDao;
import com.example.demo.dao.impl.LawsuitListDaoImpl;
import com.example.demo.model.CaseCounts;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitListSnapshot;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PowerOfAttorney;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade over {@link LawsuitListDao} that assembles the data needed for one
 * lawsuit list refresh.
 *
 * <ul>
 *   <li>Stage rows are partitioned by their owning lawsuit and assigned to the
 *       lawsuits through {@code Lawsuit.setStages(...)}.</li>
 *   <li>Powers of attorney are loaded by a single batched query and attached
 *       both to the lawsuit and to any stage that carries a positive
 *       power-of-attorney id.</li>
 *   <li>Counters are forwarded verbatim &mdash; no aggregation here.</li>
 * </ul>
 */
public class LawsuitListLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(LawsuitListLoader.class);

    /**
     * The only dependency; every step of a refresh reads through it.
     */
    private final LawsuitListDao lawsuitListDao;

    public LawsuitListLoader() {
        this.lawsuitListDao = new LawsuitListDaoImpl();
    }

    /**
     * Package-private, so code in the same package can supply a different LawsuitListDao.
     */
    LawsuitListLoader(LawsuitListDao lawsuitListDao) {
        this.lawsuitListDao = lawsuitListDao;
    }

    /**
     * Loads everything the lawsuit list view needs in a single round and returns
     * a ready-to-publish {@link LawsuitListSnapshot}.
     *
     * @param filterEnabled   filter passed to {@link LawsuitListDao#loadLawsuits(Integer)}
     * @param todayEpochDay   value passed to the stage and lawsuit counters
     * @return the assembled {@link LawsuitListSnapshot}
     */
    public LawsuitListSnapshot loadLawsuitList(Integer filterEnabled, long todayEpochDay) throws SQLException {
        // filterEnabled is passed through untouched, and the record order from the DAO becomes the
        // order of the list.
        List<LawsuitListDao.LawsuitRecord> records = lawsuitListDao.loadLawsuits(filterEnabled);

        // 1. Flatten all lawsuits in order.
        List<Lawsuit> lawsuits = new ArrayList<>(records.size());
        for (LawsuitListDao.LawsuitRecord record : records) {
            lawsuits.add(record.getLawsuit());
        }

        // 2. Load all non-deleted stages and partition by lawsuitId.
        Set<Integer> lawsuitIds = new HashSet<>();
        // The id set filters out stages of lawsuits outside this load and keeps each membership
        // test constant time.
        for (Lawsuit lawsuit : lawsuits) {
            lawsuitIds.add(lawsuit.getId());
        }
        // All non-deleted stages are fetched regardless of the filter, then narrowed by lawsuit id
        // below.
        List<LegalCase> allStages = lawsuitListDao.loadNonDeletedStages();
        Map<Integer, List<LegalCase>> stagesByLawsuit = new HashMap<>();
        for (LegalCase stage : allStages) {
            if (lawsuitIds.contains(stage.getLawsuitId())) {
                stagesByLawsuit.computeIfAbsent(stage.getLawsuitId(), k -> new ArrayList<>()).add(stage);
            }
        }
        for (LawsuitListDao.LawsuitRecord record : records) {
            List<LegalCase> stagesForThisLawsuit = stagesByLawsuit.get(record.getLawsuit().getId());
            // Lawsuits without stages get an empty list rather than null, so the view can iterate
            // every lawsuit's stages.
            record.getLawsuit().setStages(stagesForThisLawsuit != null ? stagesForThisLawsuit : new ArrayList<>());
        }

        // 3. Collect distinct power-of-attorney IDs (case-level + stage-level).
        Set<Integer> powerOfAttorneyIds = new HashSet<>();
        for (LawsuitListDao.LawsuitRecord record : records) {
            Integer caseLevelPowerOfAttorneyId = record.getPowerOfAttorneyId();
            // Null and non-positive ids are skipped. The set removes duplicates, so a power of
            // attorney shared by several lawsuits or stages is requested once.
            if (caseLevelPowerOfAttorneyId != null && caseLevelPowerOfAttorneyId > 0) {
                powerOfAttorneyIds.add(caseLevelPowerOfAttorneyId);
            }
        }
        for (LegalCase stage : allStages) {
            if (!lawsuitIds.contains(stage.getLawsuitId())) continue;
            // The stage's own power-of-attorney id, used only when positive.
            Integer stageLevelPowerOfAttorneyId = stage.getPowerOfAttorneyId();
            if (stageLevelPowerOfAttorneyId != null && stageLevelPowerOfAttorneyId > 0) {
                powerOfAttorneyIds.add(stageLevelPowerOfAttorneyId);
            }
        }
        Map<Integer, PowerOfAttorney> powerOfAttorneysById = lawsuitListDao.loadPowerOfAttorneysByIds(powerOfAttorneyIds);

        // 4. Attach the case-level power of attorney to each lawsuit (or a fallback built from the record's number),
        //    and the stage-level power of attorney to each stage.
        for (LawsuitListDao.LawsuitRecord record : records) {
            // The loaded power of attorney wins when the id is present and found. Otherwise, if
            // the record has a non-blank number, a fallback holding only that number and a fixed
            // status is built; if not, the lawsuit's power of attorney is left unset here.
            PowerOfAttorney attached = record.getPowerOfAttorneyId() == null ? null : powerOfAttorneysById.get(record.getPowerOfAttorneyId());
            if (attached != null) {
                record.getLawsuit().setPowerOfAttorney(attached);
            } else if (record.getPowerOfAttorneyNumber() != null && !record.getPowerOfAttorneyNumber().trim().isEmpty()) {
                PowerOfAttorney fallbackPoa = new PowerOfAttorney();
                fallbackPoa.setPoaNumber(record.getPowerOfAttorneyNumber());
                fallbackPoa.setStatus("ساري");
                record.getLawsuit().setPowerOfAttorney(fallbackPoa);
            }
        }
        for (LegalCase stage : allStages) {
            if (!lawsuitIds.contains(stage.getLawsuitId())) continue;
            if (stage.getPowerOfAttorneyId() == null || stage.getPowerOfAttorneyId() <= 0) continue;
            // The map lookup returns null for an id the DAO did not return, which leaves that
            // stage with a null power of attorney.
            stage.setPowerOfAttorney(powerOfAttorneysById.get(stage.getPowerOfAttorneyId()));
        }

        // 5. Forward counters as-is — pure pass-through.
        Map<Integer, CaseCounts> stageCounters = lawsuitListDao.loadStageCounts(todayEpochDay);
        // Both counter maps are computed by the DAO for todayEpochDay and are not narrowed to the
        // loaded lawsuits.
        Map<Integer, CaseCounts> lawsuitCounters = lawsuitListDao.loadLawsuitCounts(todayEpochDay);

        LOGGER.debug("LawsuitList snapshot loaded: {} lawsuits", lawsuits.size());

        // The snapshot holds the same lawsuit list built in step 1.
        return new LawsuitListSnapshot(lawsuits, stageCounters, lawsuitCounters);
    }
}
