/*
 * Exposes the litigation stage operations of a DataAccess without checked exceptions. Each method
 * forwards to this service's own DatabaseFacade, logs any SQLException with its stack trace, and
 * returns a fallback value: -1, false, null or an empty list. The methods share no state besides
 * the DAO, so their call order does not matter.
 */
package com.example.demo.service;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.LegalCase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StageService.class);
    private final DataAccess caseDao = new DatabaseFacade();

    /**
     * -1 marks a failed insert; any other value is whatever the DAO returned.
     */
    public int addLitigationStage(LegalCase stage) {
        try {
            return caseDao.addLitigationStage(stage);
        } catch (SQLException e) {
            LOGGER.error("Error adding litigation stage: {}", e.getMessage(), e);
            return -1;
        }
    }

    public boolean updateLitigationStage(LegalCase stage) {
        try {
            caseDao.updateLitigationStage(stage);
            return true;
        } catch (SQLException e) {
            LOGGER.error("Error updating litigation stage: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Calls the DAO's delete, while softDeleteLitigationStage calls its soft-delete variant. Both
     * return false only after a logged SQLException.
     */
    public boolean deleteLitigationStage(int stageId) {
        try {
            caseDao.deleteLitigationStage(stageId);
            return true;
        } catch (SQLException e) {
            LOGGER.error("Error deleting litigation stage: {}", e.getMessage(), e);
            return false;
        }
    }

    public boolean softDeleteLitigationStage(int stageId) {
        try {
            caseDao.softDeleteLitigationStage(stageId);
            return true;
        } catch (SQLException e) {
            LOGGER.error("Error soft deleting litigation stage: {}", e.getMessage(), e);
            return false;
        }
    }

    public LegalCase getLitigationStageById(int stageId) {
        try {
            return caseDao.getLitigationStageById(stageId);
        } catch (SQLException e) {
            LOGGER.error("Error getting litigation stage by ID: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Failure returns an empty list, so an empty result can also mean the query failed.
     */
    public List<LegalCase> getLitigationStagesByLawsuitId(int lawsuitId) {
        try {
            return caseDao.getLitigationStagesByLawsuitId(lawsuitId);
        } catch (SQLException e) {
            LOGGER.error("Error getting litigation stages for lawsuit {}: {}", lawsuitId, e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Null covers both a failed query and whatever the DAO returns when the lawsuit has no active
     * stage.
     */
    public LegalCase getActiveLitigationStage(int lawsuitId) {
        try {
            return caseDao.getActiveLitigationStage(lawsuitId);
        } catch (SQLException e) {
            LOGGER.error("Error getting active litigation stage for lawsuit {}: {}", lawsuitId, e.getMessage(), e);
            return null;
        }
    }
}
