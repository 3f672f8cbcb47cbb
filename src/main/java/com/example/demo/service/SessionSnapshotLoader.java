/*
 * Builds a LitigationIndex of all judicial sessions together with the lawsuits and stages they
 * reference and per-session attachment counts. Sessions are read first and converted, and their
 * lawsuit and stage ids are collected. Only then are those ids resolved in batch through the same
 * SessionListDao.
 */
package com.example.demo.service;

import com.example.demo.dao.SessionListDao;
import com.example.demo.dao.impl.JdbcCaseDao;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LitigationIndex;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionSnapshotLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionSnapshotLoader.class);

    private final SessionListDao sessionDao;

    public SessionSnapshotLoader() {
        this.sessionDao = new JdbcCaseDao();
    }

    SessionSnapshotLoader(SessionListDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    public LitigationIndex loadSessionSnapshot() throws SQLException {
        List<SessionListDao.SessionRecord> records = sessionDao.loadSessions();
        List<JudicialSession> sessions = new ArrayList<>(records.size());
        Set<Integer> lawsuitIds = new HashSet<>();
        Set<Integer> stageIds = new HashSet<>();

        // Ids of 0 or below are left out of the lookup sets, and the sets merge duplicates, so
        // five sessions on lawsuit 7 add one id.
        for (SessionListDao.SessionRecord record : records) {
            JudicialSession session = record.toSession();
            sessions.add(session);
            if (session.getLawsuitId() > 0) {
                lawsuitIds.add(session.getLawsuitId());
            }
            if (session.getStageId() > 0) {
                stageIds.add(session.getStageId());
            }
        }

        // These lookups need the complete id sets, so they run after the loop; any SQLException
        // propagates.
        Map lawsuits = sessionDao.loadLawsuitsByIds(lawsuitIds);
        Map stages = sessionDao.loadStagesByIds(stageIds);
        // Attachment counts are read for all sessions and are not filtered by the collected ids.
        Map attachmentCounts = sessionDao.loadSessionAttachmentCounts();

        LOGGER.debug(
                "SessionList snapshot loaded: {} sessions, {} lawsuits, {} stages",
                sessions.size(), lawsuits.size(), stages.size()
        );

        return new LitigationIndex(sessions, lawsuits, stages, attachmentCounts);
    }
}
