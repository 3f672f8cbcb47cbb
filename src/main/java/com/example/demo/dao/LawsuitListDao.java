/*
 * Declares the reads behind the lawsuits list: the lawsuits (optionally filtered by user) with
 * their power-of-attorney id and number, the non-deleted stages, powers of attorney by id and the
 * per-stage and per-lawsuit counts. Implemented by LawsuitListDaoImpl.
 */
package com.example.demo.dao;

import com.example.demo.model.CaseCounts;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PowerOfAttorney;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LawsuitListDao {
    List<LawsuitRecord> loadLawsuits(Integer userIdForFilter) throws SQLException;
    List<LegalCase> loadNonDeletedStages() throws SQLException;
    Map<Integer, PowerOfAttorney> loadPowerOfAttorneysByIds(Set<Integer> ids);
    Map<Integer, CaseCounts> loadStageCounts(long startOfTodayMillis);
    Map<Integer, CaseCounts> loadLawsuitCounts(long startOfTodayMillis);

    /** A lawsuit with the power-of-attorney id and number stored on its row. */
    final class LawsuitRecord {
        private final Lawsuit lawsuit;
        private final Integer powerOfAttorneyId;
        private final String powerOfAttorneyNumber;

        public LawsuitRecord(Lawsuit lawsuit, Integer powerOfAttorneyId, String powerOfAttorneyNumber) {
            this.lawsuit = lawsuit;
            this.powerOfAttorneyId = powerOfAttorneyId;
            this.powerOfAttorneyNumber = powerOfAttorneyNumber;
        }

        public Lawsuit getLawsuit() { return lawsuit; }

        public Integer getPowerOfAttorneyId() { return powerOfAttorneyId; }

        public String getPowerOfAttorneyNumber() { return powerOfAttorneyNumber; }
    }
}
