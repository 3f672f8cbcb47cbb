/*
 * Declares the reads behind the sessions list: all sessions, the lawsuits and stages they
 * belong to, and attachment counts per session. Implemented by JdbcCaseDao.
 */
package com.example.demo.dao;

import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SessionListDao {
    List<SessionListDao.SessionRecord> loadSessions() throws SQLException;
    Map<Integer, Lawsuit> loadLawsuitsByIds(Set<Integer> caseIds) throws SQLException;
    Map<Integer, LegalCase> loadStagesByIds(Set<Integer> stageIds) throws SQLException;
    Map<Integer, Integer> loadSessionAttachmentCounts();

    /** One loaded session. */
    final class SessionRecord {
        private final JudicialSession session;

        public SessionRecord(JudicialSession session) {
            this.session = session;
        }

        public JudicialSession toSession() { return session; }
    }
}
