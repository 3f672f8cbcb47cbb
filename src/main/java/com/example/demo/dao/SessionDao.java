/*
 * Declares the persistence operations for judicial sessions: create, update and delete keyed by
 * int ids, lookups by lawsuit and date range, and listings that take an offset and limit. A new
 * session is added with its stage id passed next to it. Every method can fail with SQLException,
 * so callers must handle database errors.
 */
package com.example.demo.dao;

import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public interface SessionDao {
    void addSession(JudicialSession session, int stageId) throws SQLException;
    void updateSession(JudicialSession session) throws SQLException;
    void deleteSession(int sessionId) throws SQLException;
    JudicialSession getSessionById(int sessionId) throws SQLException;
    List<JudicialSession> getSessionsByLawsuitId(int lawsuitId) throws SQLException;
    List<JudicialSession> getAllSessions() throws SQLException;
    List<JudicialSession> getSessionsByDateRange(LocalDate startDate, LocalDate endDate) throws SQLException;
    Lawsuit getLawsuitBySessionId(int sessionId) throws SQLException;
    int getTotalSessionCount() throws SQLException;
    List<JudicialSession> getSessionsPage(int offset, int limit) throws SQLException;
    List<JudicialSession> searchSessions(String keyword, int offset, int limit) throws SQLException;
    List<JudicialSession> getTodaySessions(int offset, int limit) throws SQLException;
    List<JudicialSession> getTomorrowSessions(int offset, int limit) throws SQLException;
    List<JudicialSession> getYesterdaySessions(int offset, int limit) throws SQLException;
    List<JudicialSession> getUpcomingSessions(int offset, int limit) throws SQLException;
    int getFilteredSessionCount(String whereClause, String keyword) throws SQLException;
}
