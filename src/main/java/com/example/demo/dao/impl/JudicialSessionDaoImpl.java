/*
 * Stores and reads judicial session rows in the judicial_sessions table over JDBC, maps each row
 * through ResultSetMapper, and turns calendar days into epoch-millisecond bounds for the date
 * filters. Inserts and deletes run as manual transactions that also adjust a session counter
 * through CounterStore on the same connection. Updates and reads each take a fresh connection from
 * DatabaseManager and release it through try-with-resources. Each paged list method and the
 * matching branch of getFilteredSessionCount use the same WHERE conditions, so a caller can pair a
 * page with its total. getLawsuitBySessionId goes from a session to its lawsuit, then fills the
 * lawsuit's related collections through several other DAOs.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.SessionDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.CounterStore;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger, and every method opens its own connection, so calls never
 * share a transaction and one instance can serve all callers.
 */
public class JudicialSessionDaoImpl implements SessionDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(JudicialSessionDaoImpl.class);

    @Override
    public void addSession(JudicialSession session, int lawsuitId) throws SQLException {
        // The column order here fixes the index used by each setter below, so adding a column
        // means renumbering every later binding. session_type receives getSummary() and
        // attending_lawyer_id receives getJudgeId(), as bound further down.
        String query = "INSERT INTO judicial_sessions(lawsuit_id, session_date, role_number, decision, executor, session_secretary, judge, next_session_date, previous_session_decision, session_type, notes, stage_id, session_time, attending_lawyer_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        Connection connection = null;
        try {
            connection = DatabaseManager.getConnection();
            // Auto-commit is turned off so the insert and the counter change form one unit, and
            // nothing is visible to other connections until the commit.
            connection.setAutoCommit(false);
            LOGGER.info("Starting transaction for addSession for lawsuit ID: {}", lawsuitId);

            // RETURN_GENERATED_KEYS makes the driver expose the new row's id, which is then
            // written back into the session object the caller passed in.
            try (PreparedStatement preparedStatement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                preparedStatement.setInt(1, lawsuitId);
                ResultSetMapper.bindDate(preparedStatement, 2, session.getSessionDate());
                preparedStatement.setString(3, session.getRoleNumber());
                preparedStatement.setString(4, session.getDecision());
                preparedStatement.setString(5, session.getExecutor());
                preparedStatement.setString(6, session.getSessionSecretary());
                preparedStatement.setString(7, session.getJudgeName());
                ResultSetMapper.bindDate(preparedStatement, 8, session.getNextSessionDate());
                preparedStatement.setString(9, session.getPreviousSessionDecision());
                preparedStatement.setString(10, session.getSummary());
                preparedStatement.setString(11, session.getNotes());
                
                // Save stage id, time, and lawyer id
                if (session.getStageId() > 0) {
                    // Only a positive stage id is stored. Zero or a negative value counts as no
                    // stage and becomes SQL NULL rather than 0.
                    preparedStatement.setInt(12, session.getStageId());
                } else {
                    preparedStatement.setNull(12, java.sql.Types.INTEGER);
                }
                
                if (session.getSessionTime() != null) {
                    // The time is stored as text in its toString form. A null time is written as a
                    // VARCHAR NULL.
                    preparedStatement.setString(13, session.getSessionTime().toString());
                } else {
                    preparedStatement.setNull(13, java.sql.Types.VARCHAR);
                }
                
                if (session.getJudgeId() != null) {
                    // getJudgeId() returns a boxed Integer, so null is tested first. Passing null
                    // to setInt would unbox it and throw NullPointerException.
                    preparedStatement.setInt(14, session.getJudgeId());
                } else {
                    preparedStatement.setNull(14, java.sql.Types.INTEGER);
                }

                int affectedRows = preparedStatement.executeUpdate();

                // The counter moves only when a row was actually inserted, which keeps it in step
                // with the table.
                if (affectedRows > 0) {
                    try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                        // If the driver returns no key, the session keeps whatever id it already
                        // had.
                        if (generatedKeys.next()) {
                            session.setSessionId(generatedKeys.getInt(1));
                        }
                    }
                    // Receives the open transaction's connection instead of opening one, so a
                    // change made through it commits or rolls back together with the insert.
                    CounterStore.adjustSessionCount(1, connection);
                    LOGGER.debug("Session counter incremented by 1");
                }
            }

            // Commits the insert and the counter change together. Until this line, neither is
            // visible outside the transaction.
            connection.commit();
            LOGGER.info("Successfully saved judicial session for lawsuit ID: {}", lawsuitId);

        } catch (SQLException e) {
            // The connection is still null if getConnection itself failed, so there is nothing to
            // roll back. The original exception is rethrown in both cases.
            if (connection != null) {
                LOGGER.error("Rolling back transaction for addSession due to error.", e);
                connection.rollback();
            }
            throw e;
        } finally {
            if (connection != null) {
                // Restores the default auto-commit mode before the connection goes back to
                // DatabaseManager.closeConnection, whether the transaction committed or rolled
                // back.
                connection.setAutoCommit(true);
                DatabaseManager.closeConnection(connection);
            }
        }
    }

    @Override
    public void updateSession(JudicialSession session) throws SQLException {
        // The id placeholder comes last, at index 14, after the thirteen column values. The
        // placeholders follow the same field-to-column pairing as the insert, shifted down by one
        // because lawsuit_id is not updated.
        String query = "UPDATE judicial_sessions SET session_date = ?, role_number = ?, decision = ?, executor = ?, session_secretary = ?, judge = ?, next_session_date = ?, previous_session_decision = ?, session_type = ?, notes = ?, stage_id = ?, session_time = ?, attending_lawyer_id = ? WHERE id = ?";
        // Runs in auto-commit mode with no counter change, because an update never changes the
        // number of rows.
        try (Connection connection = DatabaseManager.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            ResultSetMapper.bindDate(preparedStatement, 1, session.getSessionDate());
            preparedStatement.setString(2, session.getRoleNumber());
            preparedStatement.setString(3, session.getDecision());
            preparedStatement.setString(4, session.getExecutor());
            preparedStatement.setString(5, session.getSessionSecretary());
            preparedStatement.setString(6, session.getJudgeName());
            ResultSetMapper.bindDate(preparedStatement, 7, session.getNextSessionDate());
            preparedStatement.setString(8, session.getPreviousSessionDecision());
            preparedStatement.setString(9, session.getSummary());
            preparedStatement.setString(10, session.getNotes());
            
            // Update stage id, time, and lawyer id
            if (session.getStageId() > 0) {
                preparedStatement.setInt(11, session.getStageId());
            } else {
                preparedStatement.setNull(11, java.sql.Types.INTEGER);
            }
            
            if (session.getSessionTime() != null) {
                preparedStatement.setString(12, session.getSessionTime().toString());
            } else {
                preparedStatement.setNull(12, java.sql.Types.VARCHAR);
            }
            
            if (session.getJudgeId() != null) {
                preparedStatement.setInt(13, session.getJudgeId());
            } else {
                preparedStatement.setNull(13, java.sql.Types.INTEGER);
            }
            
            // The update count is not checked, so an id that matches no row completes without
            // error and still logs success.
            preparedStatement.setInt(14, session.getId());

            preparedStatement.executeUpdate();
            LOGGER.info("Successfully updated judicial session with ID: {}", session.getId());
        }
    }

    @Override
    public void deleteSession(int id) throws SQLException {
        String query = "DELETE FROM judicial_sessions WHERE id = ?";
        Connection connection = null;
        try {
            connection = DatabaseManager.getConnection();
            // As in addSession, the delete and the counter decrement are committed or rolled back
            // as one unit.
            connection.setAutoCommit(false);
            LOGGER.info("Starting transaction for deleteSession for ID: {}", id);

            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setInt(1, id);
                int affectedRows = preparedStatement.executeUpdate();
                // Deleting an id that does not exist affects zero rows and leaves the counter
                // alone, so deleting the same id twice decrements it only once.
                if (affectedRows > 0) {
                    CounterStore.adjustSessionCount(-1, connection);
                    LOGGER.debug("Session counter decremented by 1");
                }
            }

            connection.commit();
            LOGGER.info("Transaction for deleteSession committed successfully.");
        } catch (SQLException e) {
            if (connection != null) {
                LOGGER.error("Rolling back transaction for deleteSession due to error.", e);
                connection.rollback();
            }
            throw e;
        } finally {
            if (connection != null) {
                connection.setAutoCommit(true);
                DatabaseManager.closeConnection(connection);
            }
        }
    }

    @Override
    public JudicialSession getSessionById(int id) throws SQLException {
        String query = "SELECT * FROM judicial_sessions WHERE id = ?";
        // Stays null when no row has this id, so callers get null rather than an exception.
        JudicialSession session = null;
        try (Connection connection = DatabaseManager.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    session = ResultSetMapper.mapSession(resultSet);
                }
            }
        }
        return session;
    }

    @Override
    public List<JudicialSession> getSessionsByLawsuitId(int lawsuitId) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        // There is no ORDER BY, so the sessions arrive in whatever order the database returns
        // them. A lawsuit with no sessions yields an empty list, never null.
        String query = "SELECT * FROM judicial_sessions WHERE lawsuit_id = ?";
        try (Connection connection = DatabaseManager.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setInt(1, lawsuitId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public List<com.example.demo.model.JudicialSession> getAllSessions() throws SQLException {
        List<com.example.demo.model.JudicialSession> sessions = new ArrayList<>();
        // Newest session_date first. Rows with equal dates have no tie-breaker here, unlike the
        // paged queries.
        String query = "SELECT * FROM judicial_sessions ORDER BY session_date DESC";
        try (Connection connection = DatabaseManager.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(query); ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                sessions.add(ResultSetMapper.mapSession(resultSet));
            }
        }
        return sessions;
    }

    @Override
    public List<com.example.demo.model.JudicialSession> getSessionsByDateRange(java.time.LocalDate start, java.time.LocalDate end) throws SQLException {
        List<com.example.demo.model.JudicialSession> sessions = new ArrayList<>();
        String query = "SELECT * FROM judicial_sessions WHERE session_date BETWEEN ? AND ? ORDER BY session_date DESC";
        try (Connection connection = DatabaseManager.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            // session_date is compared as epoch milliseconds, and the lower bound is local
            // midnight at the start of the start day.
            preparedStatement.setLong(1, start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            // BETWEEN includes both ends, so the upper bound is one millisecond before the next
            // local midnight. With start equal to end, the range runs from that day's 00:00:00.000
            // to 23:59:59.999, which is exactly one local day.
            preparedStatement.setLong(2, end.atStartOfDay(ZoneId.systemDefault()).plusDays(1).toInstant().toEpochMilli() - 1);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public Lawsuit getLawsuitBySessionId(int sessionId) throws SQLException {
        // An inner join, so a session whose lawsuit_id points at no lawsuit row returns nothing
        // and the method returns null.
        String query = "SELECT l.* FROM lawsuits l JOIN judicial_sessions js ON l.id = js.lawsuit_id WHERE js.id = ?";
        Lawsuit lawsuit = null;
        try (Connection connection = DatabaseManager.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setInt(1, sessionId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    lawsuit = ResultSetMapper.mapLawsuitFull(resultSet);
                    // Each related collection loads in its own try. A failure only logs a warning
                    // and leaves that field as mapLawsuitFull set it, and the lawsuit is still
                    // returned with the other collections. These loads run while this method's
                    // connection and result set are still open.
                    int lid = lawsuit.getId();
                    
                    try {
                        lawsuit.setClients(new ClientDaoImpl().getClientsByLawsuitId(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load clients for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        lawsuit.setLitigants(new com.example.demo.dao.impl.JdbcLitigantDao().getLitigantsByLawsuitId(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load litigants for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        lawsuit.setClientRoles(new LawsuitDaoImpl().loadClientRoles(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load client roles for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        lawsuit.setLitigantRoles(new com.example.demo.dao.impl.JdbcLitigantDao().loadLitigantRoles(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load litigant roles for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        lawsuit.setPoliceReports(new com.example.demo.dao.impl.JdbcCaseRecordDao().getPoliceReportsByCaseId(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load police reports for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        lawsuit.setAdministrativeTasks(new com.example.demo.dao.impl.AdministrativeTaskDaoImpl().getAdministrativeTasksByLawsuitId(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load administrative tasks for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        // Calls this DAO's own method, which opens a second connection from
                        // DatabaseManager while the outer one is still held.
                        lawsuit.setSessions(getSessionsByLawsuitId(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load judicial sessions for lawsuit {}: {}", lid, e.getMessage());
                    }
                    
                    try {
                        lawsuit.setExecutionProcedures(new com.example.demo.dao.impl.JdbcCaseRecordDao().getExecutionProceduresByLawsuitId(lid));
                    } catch (SQLException e) {
                        org.slf4j.LoggerFactory.getLogger(JudicialSessionDaoImpl.class).warn("Failed to load execution procedures for lawsuit {}: {}", lid, e.getMessage());
                    }
                }
            }
        }
        // Null when no session has this id or its lawsuit row is missing.
        return lawsuit;
    }

    @Override
    public int getTotalSessionCount() throws SQLException {
        // Counts the table directly rather than reading the counter that CounterStore maintains.
        String query = "SELECT COUNT(*) FROM judicial_sessions";
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
        }
        // Reached only if COUNT(*) returned no row, which is reported as zero.
        return 0;
    }

    @Override
    public List<com.example.demo.model.JudicialSession> getSessionsPage(int offset, int limit) throws SQLException {
        List<com.example.demo.model.JudicialSession> sessions = new ArrayList<>();
        // The LEFT JOIN keeps sessions whose lawsuit row is missing, with null case_number and
        // court_name. js.id DESC breaks ties between equal dates, so rows keep a fixed order
        // across pages.
        String query = "SELECT js.*, l.case_number, l.court_name FROM judicial_sessions js " +
                       "LEFT JOIN lawsuits l ON js.lawsuit_id = l.id " +
                       "ORDER BY js.session_date DESC, js.id DESC LIMIT ? OFFSET ?";

        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            // LIMIT is bound first and OFFSET second, matching the SQL. For example, offset 20
            // with limit 10 returns the 21st to 30th sessions in that order.
            preparedStatement.setInt(1, limit);
            preparedStatement.setInt(2, offset);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public List<com.example.demo.model.JudicialSession> searchSessions(String query, int offset, int limit) throws SQLException {
        List<com.example.demo.model.JudicialSession> sessions = new ArrayList<>();
        // A null or blank search term is no filter at all, so the plain paged list is returned
        // instead.
        if (query == null || query.trim().isEmpty()) {
            return getSessionsPage(offset, limit);
        }

        // The SQL text is assembled only from fixed column names. The user's text reaches the
        // database solely through the placeholders. Both joins are LEFT, so a session with no
        // lawsuit or stage can still match on its own role_number or decision, while LIKE on the
        // missing columns simply yields no match.
        String sql = "SELECT js.* FROM judicial_sessions js " +
                     "LEFT JOIN lawsuits l ON js.lawsuit_id = l.id " +
                     "LEFT JOIN litigation_stages ls ON js.stage_id = ls.id " +
                     "WHERE (" + TextUtils.normalizedColumn("js.role_number") + " LIKE ? OR " +
                     TextUtils.normalizedColumn("js.decision") + " LIKE ? OR " +
                     TextUtils.normalizedColumn("l.case_number") + " LIKE ? OR " +
                     TextUtils.normalizedColumn("l.court_name") + " LIKE ? OR " +
                     TextUtils.normalizedColumn("ls.case_number") + " LIKE ? OR " +
                     TextUtils.normalizedColumn("ls.stage_type") + " LIKE ? OR " +
                     TextUtils.normalizedColumn("ls.court_name") + " LIKE ?)" +
                     "ORDER BY js.session_date DESC, js.id DESC LIMIT ? OFFSET ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            // Both the columns and the input pass through TextUtils, so the comparison is made
            // between their normalized forms. The surrounding % signs let the term match anywhere
            // inside a field.
            String searchPattern = "%" + TextUtils.normalizeText(query) + "%";
            pstmt.setString(1, searchPattern);
            pstmt.setString(2, searchPattern);
            pstmt.setString(3, searchPattern);
            pstmt.setString(4, searchPattern);
            pstmt.setString(5, searchPattern);
            pstmt.setString(6, searchPattern);
            pstmt.setString(7, searchPattern);
            // Limit and offset follow the seven identical search patterns, at positions 8 and 9.
            pstmt.setInt(8, limit);
            pstmt.setInt(9, offset);
            
            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public List<com.example.demo.model.JudicialSession> getTodaySessions(int offset, int limit) throws SQLException {
        List<com.example.demo.model.JudicialSession> sessions = new ArrayList<>();
        // LocalDate.now() uses the system default zone, the same zone used for the millisecond
        // conversions, so the day boundaries agree.
        LocalDate today = LocalDate.now();
        long startMs = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The end is the next day's local midnight rather than start plus 86,400,000 ms, because a
        // day can last 23 or 25 hours across a clock change. The range is half-open: start
        // included, end excluded.
        long endMs = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

        String query = "SELECT * FROM judicial_sessions WHERE session_date >= ? AND session_date < ? ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setLong(1, startMs);
            preparedStatement.setLong(2, endMs);
            preparedStatement.setInt(3, limit);
            preparedStatement.setInt(4, offset);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public List<JudicialSession> getTomorrowSessions(int offset, int limit) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        // Same half-open one-day window as getTodaySessions, moved forward by one day.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        long startMs = tomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long endMs = tomorrow.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

        String query = "SELECT * FROM judicial_sessions WHERE session_date >= ? AND session_date < ? ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setLong(1, startMs);
            preparedStatement.setLong(2, endMs);
            preparedStatement.setInt(3, limit);
            preparedStatement.setInt(4, offset);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public List<JudicialSession> getYesterdaySessions(int offset, int limit) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        // Same half-open one-day window, moved back by one day.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        long startMs = yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long endMs = yesterday.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

        String query = "SELECT * FROM judicial_sessions WHERE session_date >= ? AND session_date < ? ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setLong(1, startMs);
            preparedStatement.setLong(2, endMs);
            preparedStatement.setInt(3, limit);
            preparedStatement.setInt(4, offset);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public List<JudicialSession> getUpcomingSessions(int offset, int limit) throws SQLException {
        List<JudicialSession> sessions = new ArrayList<>();
        
        LocalDate today = LocalDate.now();
        // The window begins at today's local midnight, so sessions earlier today count as
        // upcoming.
        long todayStartMs = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        
        // There is no upper bound. Results are ordered date-descending like the other lists, so
        // the session furthest in the future comes first.
        String query = "SELECT * FROM judicial_sessions WHERE session_date >= ? " +
                "ORDER BY session_date DESC, id DESC LIMIT ? OFFSET ?";
                
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setLong(1, todayStartMs);
            preparedStatement.setInt(2, limit);
            preparedStatement.setInt(3, offset);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    sessions.add(ResultSetMapper.mapSession(resultSet));
                }
            }
        }
        return sessions;
    }

    @Override
    public int getFilteredSessionCount(String filterType, String query) throws SQLException {
        String sql;
        // The values are boxed Longs or Strings and are bound in order after the switch, which
        // lets each branch supply its own number of placeholders.
        List<Object> params = new ArrayList<>();
        LocalDate today = LocalDate.now();
        long todayStartMs = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long todayEndMs = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        
        // A switch on a String throws NullPointerException when filterType is null. The case
        // labels must match exactly, including letter case.
        switch (filterType) {
            case "search":
                // A blank term counts everything, matching searchSessions, which falls back to the
                // unfiltered page in that case.
                if (query == null || query.trim().isEmpty()) {
                    return getTotalSessionCount();
                }
                // The joins and WHERE clause are the same as in searchSessions, without ordering
                // or paging, so the total matches the rows those pages can return.
                sql = "SELECT COUNT(*) FROM judicial_sessions js " +
                      "LEFT JOIN lawsuits l ON js.lawsuit_id = l.id " +
                      "LEFT JOIN litigation_stages ls ON js.stage_id = ls.id " +
                      "WHERE (" + TextUtils.normalizedColumn("js.role_number") + " LIKE ? OR " +
                      TextUtils.normalizedColumn("js.decision") + " LIKE ? OR " +
                      TextUtils.normalizedColumn("l.case_number") + " LIKE ? OR " +
                      TextUtils.normalizedColumn("l.court_name") + " LIKE ? OR " +
                      TextUtils.normalizedColumn("ls.case_number") + " LIKE ? OR " +
                      TextUtils.normalizedColumn("ls.stage_type") + " LIKE ? OR " +
                      TextUtils.normalizedColumn("ls.court_name") + " LIKE ?)";
                String searchPattern = "%" + TextUtils.normalizeText(query) + "%";
                params.add(searchPattern);
                params.add(searchPattern);
                params.add(searchPattern);
                params.add(searchPattern);
                params.add(searchPattern);
                params.add(searchPattern);
                params.add(searchPattern);
                break;
            // These bounds match getTodaySessions, so the count equals the number of rows its
            // pages can return.
            case "today":
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ? AND session_date < ?";
                params.add(todayStartMs);
                params.add(todayEndMs);
                break;
            case "tomorrow":
                // The range runs from tomorrow's local midnight to the next one, the same window
                // getTomorrowSessions uses.
                long tomorrowStart = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                long tomorrowEnd = LocalDate.now().plusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ? AND session_date < ?";
                params.add(tomorrowStart);
                params.add(tomorrowEnd);
                break;
            case "yesterday":
                long yesterdayStart = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // Yesterday's window ends exactly at today's midnight, so a session at 00:00 today
                // falls under today, not yesterday.
                long yesterdayEnd = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ? AND session_date < ?";
                params.add(yesterdayStart);
                params.add(yesterdayEnd);
                break;
            case "upcoming":
                // Uses the same open-ended lower bound as getUpcomingSessions.
                sql = "SELECT COUNT(*) FROM judicial_sessions WHERE session_date >= ?";
                params.add(todayStartMs);
                break;
            case "all":
            // "all" and any unrecognised filter value return the whole-table count.
            default:
                return getTotalSessionCount();
        }
        
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameters are 1-based, hence i + 1. setObject lets the driver pick the SQL
                // type from each Long or String.
                preparedStatement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
            }
        }
        // Reached only if the count query returned no row.
        return 0;
    }

}
