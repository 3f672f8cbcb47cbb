/*
 * Persists calendar events in the SQLite table calendar_events through JDBC and maps rows back
 * into CalendarEvent objects. Every public method opens and closes its own connection from
 * DatabaseManager.getConnection. SQL failures are logged and turned into -1, false, 0, null or an
 * empty list rather than thrown. Dates are written as yyyy-MM-dd text, times as HH:mm:ss text and
 * created/updated stamps as epoch millis, and the range, month and sort clauses depend on those
 * text forms. Inserts and updates with a reminder also keep a row in event_notifications, and
 * getUnifiedEvents adds rows from five other tables in the same column layout.
 */
package com.example.demo.dao;

import com.example.demo.model.CalendarEvent;
import com.example.demo.model.CalendarEvent.EventPriority;
import com.example.demo.model.CalendarEvent.EventType;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.InputParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CalendarDao - SQLite implementation backed by the calendar_events table,
 * with a unified query that also merges sessions, investigations,
 * administrative tasks and execution procedures.
 */
public class CalendarDao implements CalendarRepository 
 {
    private static final Logger logger = LoggerFactory.getLogger(CalendarDao.class);

    /**
     * Shared by every write and every date parameter, so stored event_date text and query
     * arguments have the same zero-padded form; zero padding makes text comparison in BETWEEN and
     * ORDER BY follow calendar order, e.g. month 03 day 09 sorts before month 11 day 01.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Writes always include seconds; mapEvent also accepts HH:mm text when reading, but every
     * write in this class uses this full form.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    // ══════════════════════════════════════════════════════════════
    // CRUD Operations
    // ══════════════════════════════════════════════════════════════

    @Override  
    public int addEvent(CalendarEvent event) 
    {
        // Placeholder positions 1 to 15 follow this column list exactly, so reordering a column
        // here means renumbering every setter below.
        String sql = """
            INSERT INTO calendar_events (
                title, description, event_date, event_time, event_type, priority,
                lawsuit_id, client_id, location, notes, notification_enabled,
                notification_minutes_before, completed, created_at, updated_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        // RETURN_GENERATED_KEYS lets the new row id be read back after the insert; the connection
        // and statement close when the block ends, even on failure.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS))
         {

            // One captured value feeds both created_at and updated_at, so a fresh row has
            // identical stamps.
            long now = System.currentTimeMillis();

            ps.setString(1, event.getTitle());
            ps.setString(2, event.getDescription());
            // A null date, time, type or priority is stored as SQL NULL; enums are stored by
            // constant name so mapEvent can restore them with valueOf.
            ps.setString(3, event.getDate() != null ? event.getDate().format(DATE_FORMATTER) : null);
            ps.setString(4, event.getTime() != null ? event.getTime().format(TIME_FORMATTER) : null);
            ps.setString(5, event.getType() != null ? event.getType().name() : null);
            ps.setString(6, event.getPriority() != null ? event.getPriority().name() : null);
            // An id of zero or below means no link and is stored as NULL; mapEvent reads NULL back
            // through getInt as 0, so the value survives the round trip.
            ps.setObject(7, event.getLawsuitId() > 0 ? event.getLawsuitId() : null);
            ps.setObject(8, event.getClientId() > 0 ? event.getClientId() : null);
            ps.setString(9, event.getLocation());
            ps.setString(10, event.getNotes());
            // Booleans are stored as 1 or 0, matching the == 1 checks in mapEvent and the
            // completed = 0/1 filters in the queries.
            ps.setInt(11, event.isReminderEnabled() ? 1 : 0);
            ps.setInt(12, event.getReminderMinutes());
            ps.setInt(13, event.isCompleted() ? 1 : 0);
            ps.setLong(14, now);
            ps.setLong(15, now);

            int affectedRows = ps.executeUpdate();

            // The generated id is written into the passed event, so the caller's object carries
            // its new id; a notification row is scheduled only after the insert succeeded, because
            // it needs that id.
            if (affectedRows > 0) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        int newId = rs.getInt(1);
                        event.setId(newId);
                        // A reminder needs both the flag and a start date-time; otherwise no
                        // event_notifications row is created.
                        if (event.isReminderEnabled() && event.getStartDateTime() != null) {
                            scheduleNotification(newId, event.getStartDateTime(), event.getReminderMinutes());
                        }
                        logger.info("[CalendarDAO] Event added successfully with ID: " + newId);
                        return newId;
                    }
                }
            }
        } 
        catch (SQLException e) 
        {
            logger.error("[CalendarDAO] Error adding event: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached on SQL failure or when no row or key came back; -1 is the failure signal to the
        // caller.
        return -1;
    }

    @Override  
    public boolean updateEvent(CalendarEvent event) 
    {
        // Same column order as the insert except that created_at is not touched, and id is the
        // last placeholder that selects the row.
        String sql = """
            UPDATE calendar_events SET
                title = ?, description = ?, event_date = ?, event_time = ?, event_type = ?,
                priority = ?, lawsuit_id = ?, client_id = ?, location = ?, notes = ?,
                notification_enabled = ?, notification_minutes_before = ?, completed = ?, updated_at = ?
            WHERE id = ?
            """;

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) 
        {

            ps.setString(1, event.getTitle());
            ps.setString(2, event.getDescription());
            ps.setString(3, event.getDate() != null ? event.getDate().format(DATE_FORMATTER) : null);
            ps.setString(4, event.getTime() != null ? event.getTime().format(TIME_FORMATTER) : null);
            ps.setString(5, event.getType() != null ? event.getType().name() : null);
            ps.setString(6, event.getPriority() != null ? event.getPriority().name() : null);
            ps.setObject(7, event.getLawsuitId() > 0 ? event.getLawsuitId() : null);
            ps.setObject(8, event.getClientId() > 0 ? event.getClientId() : null);
            ps.setString(9, event.getLocation());
            ps.setString(10, event.getNotes());
            ps.setInt(11, event.isReminderEnabled() ? 1 : 0);
            ps.setInt(12, event.getReminderMinutes());
            ps.setInt(13, event.isCompleted() ? 1 : 0);
            // Only updated_at is refreshed; created_at keeps the value set at insert.
            ps.setLong(14, System.currentTimeMillis());
            ps.setInt(15, event.getId());

            int affectedRows = ps.executeUpdate();

            // Zero rows means no event has this id, which returns false just like an SQL error;
            // only a matched row causes the notification row to be replaced.
            if (affectedRows > 0) {
                // Replaces rather than edits the reminder: updateNotification deletes any existing
                // rows for the id and schedules a new one only if the reminder is still enabled
                // and a start date-time exists.
                updateNotification(event.getId(), event.getStartDateTime(), event.getReminderMinutes(),
                        event.isReminderEnabled());
                logger.info("[CalendarDAO] Event updated successfully: " + event.getId());
                return true;
            }

        } 
        catch (SQLException e) 
        {
            logger.error("[CalendarDAO] Error updating event: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false both when no row has the id and when the delete fails.
     */
    @Override  public boolean deleteEvent(int eventId) {
        String sql = "DELETE FROM calendar_events WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, eventId);
            int affectedRows = ps.executeUpdate();
            if (affectedRows > 0) {
                logger.info("[CalendarDAO] Event deleted successfully: " + eventId);
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error deleting event: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the id is unknown or the query fails; only the first matching row is
     * mapped.
     */
    @Override  public CalendarEvent getEventById(int eventId) {
        String sql = "SELECT * FROM calendar_events WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, eventId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        return mapEvent(rs);
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting event by ID: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SQL already orders by date and time, but SQLite places NULL before every value in ascending
     * order; the Java sort below moves events without a date, and then events without a time, to
     * the end.
     */
    @Override  public List<CalendarEvent> getAllEvents() {
        List<CalendarEvent> events = new ArrayList<>();
        // ✅ جلب الأحداث العامة من calendar_events
        String sql = "SELECT * FROM calendar_events ORDER BY event_date ASC, event_time ASC";
        // queryEvents logs an SQL failure and returns what it has, so this method never throws for
        // database errors.
        events.addAll(queryEvents(sql));

        // ✅ ترتيب موحد حسب التاريخ والوقت
        events.sort((e1, e2) -> {
            // Undated events sort last; two undated events compare equal, and List.sort is stable,
            // so they keep the SQL order among themselves.
            if (e1.getDate() == null && e2.getDate() == null) return 0;
            if (e1.getDate() == null) return 1;
            if (e2.getDate() == null) return -1;

            int dateCompare = e1.getDate().compareTo(e2.getDate());
            if (dateCompare != 0) return dateCompare;

            // إذا كان نفس التاريخ، رتب حسب الوقت
            if (e1.getTime() == null && e2.getTime() == null) return 0;
            // Within one date a missing time sorts after every timed event, e.g. 09:00, then
            // 14:30, then the untimed ones.
            if (e1.getTime() == null) return 1;
            if (e2.getTime() == null) return -1;

            return e1.getTime().compareTo(e2.getTime());
        });

        return events;
    }

    // ══════════════════════════════════════════════════════════════
    // Date queries
    // ══════════════════════════════════════════════════════════════

    @Override  public List<CalendarEvent> getEventsByDate(LocalDate date) {
        List<CalendarEvent> events = new ArrayList<>();
        // ✅ الأحداث العامة
        String sql = "SELECT * FROM calendar_events WHERE event_date = ? ORDER BY event_time ASC";

        // The date must be non-null; it is formatted with DATE_FORMATTER so the equality test
        // matches the stored text.
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, date.format(DATE_FORMATTER));
            // queryEventList rethrows SQL errors into the catch below, which leaves the list empty
            // and still returns it.
            events.addAll(queryEventList(ps));
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting calendar events by date: " + e.getMessage());
            e.printStackTrace();
        }

        // ✅ ترتيب حسب الوقت
        events.sort((e1, e2) -> {
            // Re-sorts only to move untimed events to the end, since SQLite's ascending order puts
            // NULL event_time first.
            if (e1.getTime() == null && e2.getTime() == null) return 0;
            if (e1.getTime() == null) return 1;
            if (e2.getTime() == null) return -1;
            return e1.getTime().compareTo(e2.getTime());
        });

        return events;
    }

    @Override  public List<CalendarEvent> getEventsByDateRange(LocalDate startDate, LocalDate endDate) {
        // BETWEEN is inclusive at both ends and compares text, which matches date order only
        // because stored values and parameters are both zero-padded yyyy-MM-dd.
        String sql = "SELECT * FROM calendar_events WHERE event_date BETWEEN ? AND ? ORDER BY event_date ASC, event_time ASC";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, startDate.format(DATE_FORMATTER));
            ps.setString(2, endDate.format(DATE_FORMATTER));
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by date range: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Filter queries
    // ══════════════════════════════════════════════════════════════

    @Override  public List<CalendarEvent> getEventsByType(CalendarEvent.EventType type) {
        // type must be non-null: calling name() on null throws a NullPointerException, which the
        // SQLException handler does not catch.
        String sql = "SELECT * FROM calendar_events WHERE event_type = ? ORDER BY event_date ASC, event_time ASC";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, type.name());
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by type: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Same non-null precondition as getEventsByType, applied to priority.
     */
    @Override  public List<CalendarEvent> getEventsByPriority(CalendarEvent.EventPriority priority) {
        String sql = "SELECT * FROM calendar_events WHERE priority = ? ORDER BY event_date ASC, event_time ASC";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, priority.name());
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by priority: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Unlinked events were stored with NULL, which never equals a parameter, so lawsuitId 0
     * returns no rows rather than the unlinked events.
     */
    @Override  public List<CalendarEvent> getEventsByLawsuit(int lawsuitId) {
        String sql = "SELECT * FROM calendar_events WHERE lawsuit_id = ? ORDER BY event_date ASC, event_time ASC";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, lawsuitId);
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by lawsuit: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * As with lawsuits, unlinked events hold NULL and are not returned for clientId 0.
     */
    @Override  public List<CalendarEvent> getEventsByClient(int clientId) {
        String sql = "SELECT * FROM calendar_events WHERE client_id = ? ORDER BY event_date ASC, event_time ASC";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, clientId);
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by client: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Status queries
    // ══════════════════════════════════════════════════════════════

    @Override  public List<CalendarEvent> getUpcomingEvents() {
        // date('now', 'localtime') gives the local calendar day, matching the stored local dates;
        // events dated today count as upcoming even after their time has passed.
        String sql = "SELECT * FROM calendar_events\n"
                + "WHERE completed = 0 AND event_date >= date('now', 'localtime')\n"
                + "ORDER BY event_date ASC, event_time ASC\n";
        return queryEvents(sql);
    }

    @Override  public List<CalendarEvent> getOverdueEvents() {
        // The complement of getUpcomingEvents among pending events, listed newest first.
        String sql = "SELECT * FROM calendar_events\n"
                + "WHERE completed = 0 AND event_date < date('now', 'localtime')\n"
                + "ORDER BY event_date DESC, event_time DESC\n";
        return queryEvents(sql);
    }

    @Override  public List<CalendarEvent> getTodayEvents() {
        // Ignores completion, so both done and pending events dated today appear.
        String sql = "SELECT * FROM calendar_events\n"
                + "WHERE event_date = date('now', 'localtime')\n"
                + "ORDER BY event_time ASC\n";
        return queryEvents(sql);
    }

    @Override  public List<CalendarEvent> getCompletedEvents() {
        String sql = "SELECT * FROM calendar_events WHERE completed = 1 ORDER BY event_date DESC, event_time DESC";
        return queryEvents(sql);
    }

    @Override  public List<CalendarEvent> getPendingEvents() {
        String sql = "SELECT * FROM calendar_events WHERE completed = 0 ORDER BY event_date ASC, event_time ASC";
        return queryEvents(sql);
    }

    @Override  public List<CalendarEvent> getEventsNeedingNotification() {
        // Picks events whose reminder window is open now: the start minus
        // notification_minutes_before has passed but the start has not. For an event at 14:00 with
        // 30 minutes, the row qualifies from 13:30 until 14:00. Event dates and times are local, so
        // "now" is taken as local time too. A missing time counts as midnight, and the LEFT JOIN
        // keeps events that have no notification row at all.
        String sql = "SELECT ce.* FROM calendar_events ce\n"
                + "LEFT JOIN event_notifications en ON ce.id = en.event_id\n"
                + "WHERE ce.notification_enabled = 1\n"
                + "AND ce.completed = 0\n"
                + "AND ce.event_date IS NOT NULL\n"
                + "AND (en.shown IS NULL OR en.shown = 0)\n"
                + "AND datetime(ce.event_date || ' ' || COALESCE(ce.event_time, '00:00:00'),\n"
                + "             '-' || ce.notification_minutes_before || ' minutes') <= datetime('now', 'localtime')\n"
                + "AND datetime(ce.event_date || ' ' || COALESCE(ce.event_time, '00:00:00')) > datetime('now', 'localtime')\n"
                + "ORDER BY event_date ASC, event_time ASC\n";
        return queryEvents(sql);
    }

    @Override  public boolean markEventCompleted(int eventId) {
        // Only the flag and updated_at change; notification rows stay, and
        // getEventsNeedingNotification skips the event through its completed = 0 test.
        String sql = "UPDATE calendar_events SET completed = 1, updated_at = ? WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, eventId);
            int affectedRows = ps.executeUpdate();
            if (affectedRows > 0) {
                logger.info("[CalendarDAO] Event marked as completed: " + eventId);
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error marking event as completed: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override  public boolean markEventPending(int eventId) {
        // Reverses markEventCompleted; false means no row had the id or the update failed.
        String sql = "UPDATE calendar_events SET completed = 0, updated_at = ? WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, eventId);
            int affectedRows = ps.executeUpdate();
            if (affectedRows > 0) {
                logger.info("[CalendarDAO] Event marked as pending: " + eventId);
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error marking event as pending: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════
    // Search & reporting
    // ══════════════════════════════════════════════════════════════

    @Override  public List<CalendarEvent> searchEvents(String searchText) {
        // The same pattern is bound to all four columns; any % or _ inside searchText acts as a
        // LIKE wildcard, and SQLite's LIKE ignores case only for ASCII letters.
        String sql = "SELECT * FROM calendar_events\n"
                + "WHERE title LIKE ? OR description LIKE ? OR notes LIKE ? OR location LIKE ?\n"
                + "ORDER BY event_date ASC, event_time ASC\n";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            String pattern = "%" + searchText + "%";
            ps.setString(1, pattern);
            ps.setString(2, pattern);
            ps.setString(3, pattern);
            ps.setString(4, pattern);
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error searching events: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override  public List<CalendarEvent> getEventsForMonth(int year, int month) {
        // strftime returns text, so the year and zero-padded month are bound as strings; month 3
        // becomes "03", which equals strftime('%m') for a March date. Rows whose event_date
        // strftime cannot parse yield NULL and never match.
        String sql = "SELECT * FROM calendar_events\n"
                + "WHERE strftime('%Y', event_date) = ? AND strftime('%m', event_date) = ?\n"
                + "ORDER BY event_date ASC, event_time ASC\n";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, String.valueOf(year));
            ps.setString(2, String.format("%02d", month));
            return queryEventList(ps);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events for month: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override  public List<CalendarEvent> getEventsForWeek(LocalDate startOfWeek) {
        // Adds six days because the range is inclusive: a Monday start covers Monday through
        // Sunday, seven days.
        LocalDate endOfWeek = startOfWeek.plusDays(6);
        return getEventsByDateRange(startOfWeek, endOfWeek);
    }

    // ══════════════════════════════════════════════════════════════
    // Statistics
    // ══════════════════════════════════════════════════════════════

    @Override  public int getEventCountByType(CalendarEvent.EventType type) {
        // Returns 0 both for no matches and on failure, so the two cannot be told apart from the
        // count alone.
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE event_type = ?";

        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, type.name());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting event count by type: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override  public int getEventCountByPriority(CalendarEvent.EventPriority priority) {
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE priority = ?";

        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, priority.name());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting event count by priority: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override  public int getTotalEventCount() {
        String sql = "SELECT COUNT(*) FROM calendar_events";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            // COUNT(*) always yields exactly one row, so rs.next() is true whenever the query
            // runs.
            if (rs.next())
                return rs.getInt(1);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting total event count: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the same completed = 1 test as getCompletedEvents, so the count matches that list's
     * size.
     */
    @Override  public int getCompletedEventCount() {
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE completed = 1";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            if (rs.next())
                return rs.getInt(1);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting completed event count: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Pairs with getPendingEvents the same way, through completed = 0.
     */
    @Override  public int getPendingEventCount() {
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE completed = 0";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            if (rs.next())
                return rs.getInt(1);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting pending event count: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    // ══════════════════════════════════════════════════════════════
    // Helper Methods
    // ══════════════════════════════════════════════════════════════

    private List<CalendarEvent> queryEvents(String sql) {
        // Runs a parameterless SQL string on its own connection; an SQL error is logged and the
        // rows mapped so far are returned, possibly none.
        List<CalendarEvent> events = new ArrayList<>();

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                events.add(mapEvent(rs));
            }

        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error executing query: " + e.getMessage());
            e.printStackTrace();
        }

        return events;
    }

    /**
     * Unlike queryEvents this propagates SQLException, so the caller's catch decides the fallback;
     * the statement stays owned and closed by the caller, and only the ResultSet is closed here.
     */
    private List<CalendarEvent> queryEventList(PreparedStatement ps) throws SQLException {
        List<CalendarEvent> events = new ArrayList<>();

        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                events.add(mapEvent(rs));
            }
        }

        return events;
    }

    /**
     * Maps a raw {@link ResultSet} row to a {@link CalendarEvent}.
     */
    private CalendarEvent mapEvent(ResultSet rs) throws SQLException {
        // Reads columns by name, so it serves both SELECT * and ce.* queries but needs every
        // column used below to be present in the row.
        CalendarEvent event = new CalendarEvent();
        event.setId(rs.getInt("id"));
        event.setTitle(rs.getString("title"));
        event.setDescription(rs.getString("description"));

        // ✅ Parse date using InputParser
        String dateStr = rs.getString("event_date");
        // Null or empty date text leaves the event's date unset; otherwise the value from
        // InputParser.parseDate is used unchanged.
        if (dateStr != null && !dateStr.isEmpty()) {
            event.setDate(InputParser.parseDate(dateStr));
        }

        // event_time: "HH:mm:ss" first, then "HH:mm"; left null if neither parses
        String timeStr = rs.getString("event_time");
        if (timeStr != null && !timeStr.isEmpty()) {
            try {
                // Text with seconds, as written by addEvent, parses here; HH:mm text throws and
                // falls through to the short pattern, e.g. 09:30 becomes 09:30:00.
                event.setTime(LocalTime.parse(timeStr, TIME_FORMATTER));  // "HH:mm:ss"
            } catch (DateTimeParseException primary) {
                // Fallback: قد يكون الوقت مخزناً بصيغة "HH:mm" (بدون ثواني)
                try {
                    // The input is trimmed only in this second attempt; if it also fails, the time
                    // stays null and only a warning is logged.
                    DateTimeFormatter shortFmt = DateTimeFormatter.ofPattern("HH:mm");
                    event.setTime(LocalTime.parse(timeStr.trim(), shortFmt));
                } catch (DateTimeParseException fallback) {
                    // ✅ لا نُطلق خطأ — نُسجّل تحذيراً ونُبقي الوقت null
                    logger.warn("[CalendarDAO] وقت فاسد '{}' — سيُعرض بلا وقت", timeStr);
                }
            }
        }

        // Parse type
        String typeStr = rs.getString("event_type");
        // Unknown constant names fall back to OTHER; null or empty text leaves the type unset.
        if (typeStr != null && !typeStr.isEmpty()) {
            try {
                event.setType(CalendarEvent.EventType.valueOf(typeStr));
            } catch (IllegalArgumentException e) {
                logger.error("[CalendarDAO] Invalid event type: " + typeStr);
                event.setType(CalendarEvent.EventType.OTHER);
            }
        }

        // Parse priority
        String priorityStr = rs.getString("priority");
        // Unknown priority names fall back to MEDIUM; null or empty text leaves the priority
        // unset.
        if (priorityStr != null && !priorityStr.isEmpty()) {
            try {
                event.setPriority(CalendarEvent.EventPriority.valueOf(priorityStr));
            } catch (IllegalArgumentException e) {
                logger.error("[CalendarDAO] Invalid priority: " + priorityStr);
                event.setPriority(CalendarEvent.EventPriority.MEDIUM);
            }
        }

        // IDs
        event.setLawsuitId(rs.getInt("lawsuit_id"));
        // Both link columns read SQL NULL as 0 through getInt, matching how addEvent stores 0 or
        // negative ids as NULL.
        event.setClientId(rs.getInt("client_id"));

        // Other fields
        event.setLocation(rs.getString("location"));
        event.setNotes(rs.getString("notes"));
        // Only exactly 1 counts as enabled or completed; any other value reads as false.
        event.setReminderEnabled(rs.getInt("notification_enabled") == 1);
        event.setReminderMinutes(rs.getInt("notification_minutes_before"));
        event.setCompleted(rs.getInt("completed") == 1);

        // Timestamps (Storing as epoch millis)
        long createdAt = rs.getLong("created_at");
        // Stamps are epoch millis: dividing by 1000 drops the milliseconds, and the offset applied
        // is the system zone's current one rather than the one at that instant. Zero or NULL
        // leaves the stamp unset.
        if (createdAt > 0) {
            event.setCreatedAt(LocalDateTime.ofEpochSecond(createdAt / 1000, 0,
                    java.time.ZoneOffset.systemDefault().getRules().getOffset(java.time.Instant.now())));
        }

        long updatedAt = rs.getLong("updated_at");
        // Same conversion and same zero check as created_at.
        if (updatedAt > 0) {
            event.setUpdatedAt(LocalDateTime.ofEpochSecond(updatedAt / 1000, 0,
                    java.time.ZoneOffset.systemDefault().getRules().getOffset(java.time.Instant.now())));
        }

        return event;
    }

    /**
     * Stores the reminder moment as epoch millis in the system zone: a start at 10:00 with 30
     * minutes gives 09:30 local time converted to an instant. Errors are only logged, so addEvent
     * still returns the new id if this insert fails.
     */
    private void scheduleNotification(int eventId, LocalDateTime eventDate, int minutesBefore) {
        String sql = "INSERT INTO event_notifications (event_id, notification_time, created_at) VALUES (?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // Store as epoch millis
            long notificationTime = eventDate.minusMinutes(minutesBefore)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();

            ps.setInt(1, eventId);
            ps.setLong(2, notificationTime);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();

        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error creating notification entry: " + e.getMessage());
        }
    }

    /**
     * Deletes every notification row for the event first, so at most one new row exists after the
     * update; disabling the reminder or clearing the start date-time leaves none.
     */
    private void updateNotification(int eventId, LocalDateTime eventDateTime, int minutesBefore, boolean enabled) {
        String deleteSql = "DELETE FROM event_notifications WHERE event_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement deletePs = conn.prepareStatement(deleteSql)) {
            deletePs.setInt(1, eventId);
            deletePs.executeUpdate();

            if (enabled && eventDateTime != null) {
                scheduleNotification(eventId, eventDateTime, minutesBefore);
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error updating notification entry: " + e.getMessage());
        }
    }
    
 // ====================== جلب الأحداث الموحدة من جميع المصادر ======================
@Override  
public List<CalendarEvent> getUnifiedEvents(LocalDate startDate, LocalDate endDate, EventType type, EventPriority priority) {
     // Built as one UNION ALL statement. params collects bind values in the same order their
     // placeholders are appended, so any new part must add its values right after its own SQL.
     StringBuilder sql = new StringBuilder();
     List<Object> params = new ArrayList<>();
     
     // الجزء 1: الأحداث العامة (calendar_events)
     sql.append("""
         SELECT 
             id AS source_id, 'GENERAL' AS event_source_type, title, description, 
             event_date, event_time, event_type, priority, lawsuit_id, client_id,
             location, notes, notification_enabled, notification_minutes_before,
             completed, created_at, updated_at
         FROM calendar_events
         WHERE event_date BETWEEN ? AND ?
     """);
     // Each part selects the same seventeen columns in the same order because UNION ALL aligns
     // columns by position; only this first part's aliases name the result columns.
     params.add(startDate.format(DATE_FORMATTER));
     params.add(endDate.format(DATE_FORMATTER));
     // These filters attach to the first part's WHERE before any UNION ALL is appended; appended
     // later they would bind to the last part instead.
     if (type != null) { sql.append(" AND event_type = ?"); params.add(type.name()); }
     if (priority != null) { sql.append(" AND priority = ?"); params.add(priority.name()); }
     
     // الجزء 2: جلسات المحكمة (judicial_sessions) — تُضاف فقط إذا لم يكن الفلتر
     // يقتصر على نوع حدث آخر لا يمكن أن يطابق COURT_HEARING
     boolean includeJudicial = (type == null || type == EventType.COURT_HEARING)
             && (priority == null || priority == EventPriority.HIGH);
     
     // Judicial rows are always typed COURT_HEARING with HIGH priority, so they are left out when
     // the filter asks for any other type or priority; investigations below follow the same rule
     // with their own type.
     if (includeJudicial) 
     {
         sql.append(" UNION ALL ");
         // session_date is epoch millis: dividing by 1000 gives seconds for 'unixepoch', and
         // 'localtime' yields the local calendar day, so a session just after local midnight is
         // not filed under the previous UTC day.
         sql.append("""
             SELECT 
                 js.id AS source_id, 'JUDICIAL_SESSION' AS event_source_type,
                 'جلسة محكمة: ' || COALESCE(l.case_number, 'غير محدد') AS title,
                 'موضوع القضية: ' || COALESCE(l.case_subject, 'غير محدد') AS description,
                 strftime('%Y-%m-%d', js.session_date / 1000, 'unixepoch', 'localtime') AS event_date, -- التاريخ المحلي (لا UTC)
                 js.session_time AS event_time,
                 'COURT_HEARING' AS event_type, 'HIGH' AS priority,
                 js.lawsuit_id, l.client_id, l.court_name AS location, js.notes,
                 1 AS notification_enabled, 120 AS notification_minutes_before,
                 0 AS completed, 0 AS created_at, 0 AS updated_at
             FROM judicial_sessions js
             LEFT JOIN lawsuits l ON js.lawsuit_id = l.id
             WHERE strftime('%Y-%m-%d', js.session_date / 1000, 'unixepoch', 'localtime') BETWEEN ? AND ? -- التاريخ المحلي (لا UTC)
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
     }
     
     // الجزء 3: التحقيقات (prosecution_investigations)
     boolean includeInvestigations = (type == null || type == EventType.INVESTIGATION_SESSION)
                                       && (priority == null || priority == EventPriority.HIGH);
     // Investigations have no time column, so their rows carry a NULL time and come before timed
     // rows of the same day in this query's order.
     if (includeInvestigations) {
         sql.append(" UNION ALL ");
         sql.append("""
             SELECT 
                 pi.id AS source_id, 'INVESTIGATION' AS event_source_type,
                 'تحقيق نيابة: ' || COALESCE(l.case_number, 'غير محدد') AS title,
                 'التهم: ' || COALESCE(pi.charges, 'غير محدد') AS description,
                 pi.investigation_date AS event_date,
                 NULL AS event_time,
                 'INVESTIGATION_SESSION' AS event_type, 'HIGH' AS priority,
                 pi.case_id AS lawsuit_id, l.client_id, pi.prosecution_office AS location, pi.notes,
                 1 AS notification_enabled, 180 AS notification_minutes_before,
                 0 AS completed, 0 AS created_at, 0 AS updated_at
             FROM prosecution_investigations pi
             LEFT JOIN lawsuits l ON pi.case_id = l.id
             WHERE pi.investigation_date BETWEEN ? AND ?
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
     }
     
     // الجزء 4: المهام الإدارية (administrative_tasks)
     boolean includeAdminTasks = (type == null || type == EventType.ADMINISTRATIVE_DEADLINE);
     // Admin tasks can carry any mapped priority, so only the type decides inclusion and the
     // priority is filtered inside the part below.
     if (includeAdminTasks) 
     {
         sql.append(" UNION ALL ");
         // The CASE turns the task's stored label into a constant name, and any label outside the
         // three listed, including NULL, becomes LOW. One specific status text sets completed = 1,
         // and the task's own created and updated dates replace the zero stamps the other parts
         // use.
         sql.append("""
             SELECT 
                 t.id AS source_id, 'ADMIN_TASK' AS event_source_type,
                 t.title, t.description, t.due_date AS event_date, NULL AS event_time,
                 'ADMINISTRATIVE_DEADLINE' AS event_type,
                 CASE t.priority WHEN 'عاجل' THEN 'URGENT' WHEN 'هام' THEN 'HIGH' 
                                 WHEN 'عادي' THEN 'MEDIUM' ELSE 'LOW' END AS priority,
                 t.lawsuit_id, t.client_id, 'مكتب' AS location, t.notes,
                 1 AS notification_enabled, 1440 AS notification_minutes_before,
                 CASE WHEN t.status = 'مكتمل' THEN 1 ELSE 0 END AS completed,
                 t.created_date AS created_at, t.updated_date AS updated_at
             FROM administrative_tasks t
             WHERE t.due_date IS NOT NULL AND t.due_date BETWEEN ? AND ?
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
         // Appended right after this part's BETWEEN, so it binds to the administrative_tasks
         // WHERE; the switch turns the enum back into the stored label, the reverse of the CASE
         // above.
         if (priority != null) {
             sql.append(" AND t.priority = ?");
             // A switch expression over the enum without a default must cover every constant, so
             // adding an EventPriority constant stops compilation here until it is mapped.
             String taskPriority = switch(priority) {
                 case URGENT -> "عاجل";
                 case HIGH -> "هام";
                 case MEDIUM -> "عادي";
                 case LOW -> "منخفض";
             };
             params.add(taskPriority);
         }
     }
     
     // الجزء 5: إجراءات التنفيذ (execution_procedures)
     boolean includeExecution = (type == null || type == EventType.EXECUTION_PROCEDURE);
     // Execution procedures yield four parts with fixed priorities MEDIUM, HIGH, HIGH and URGENT;
     // inclusion depends on the type alone, and a priority filter is checked against each part's fixed priority.
     if (includeExecution) {
         // 5a. طلبات تقديم (request_date)
         sql.append(" UNION ALL ");
         // REQUEST rows give a submission event dated by request_date; the line breaks inside the
         // description come from the string literal itself.
         sql.append("""
             SELECT 
                 ep.id AS source_id, 'EXECUTION_PROCEDURE_REQUEST' AS event_source_type,
                 'تقديم طلب: ' || COALESCE(ep.procedure_type, 'غير محدد') AS title,
                 'القضية: ' || COALESCE(l.case_number, 'غير محدد') || '
طريقة التقديم: ' || COALESCE(ep.submission_method, '-') || '
الحالة: ' || COALESCE(ep.status, '-') AS description,
                 ep.request_date AS event_date, NULL AS event_time,
                 'EXECUTION_PROCEDURE' AS event_type, 'MEDIUM' AS priority,
                 ep.lawsuit_id, l.client_id, 'المحكمة' AS location, ep.ruling_text AS notes,
                 1 AS notification_enabled, 1440 AS notification_minutes_before,
                 0 AS completed, 0 AS created_at, 0 AS updated_at
             FROM execution_procedures ep
             LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
             WHERE ep.execution_type = 'REQUEST' AND ep.request_date IS NOT NULL AND ep.request_date BETWEEN ? AND ?
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
         if (priority != null) { sql.append(" AND 'MEDIUM' = ?"); params.add(priority.name()); }
         // 5b. صدور قرار (decision_date)
         sql.append(" UNION ALL ");
         // The same REQUEST rows appear a second time, dated by decision_date when one exists, so
         // one procedure can yield two calendar rows with the same source_id.
         sql.append("""
             SELECT 
                 ep.id AS source_id, 'EXECUTION_PROCEDURE_DECISION' AS event_source_type,
                 'قرار قاضي: ' || COALESCE(ep.procedure_type, 'غير محدد') AS title,
                 'القضية: ' || COALESCE(l.case_number, 'غير محدد') || '
القرار: ' || COALESCE(ep.ruling_text, '-') || '
الحالة: ' || COALESCE(ep.status, '-') AS description,
                 ep.decision_date AS event_date, NULL AS event_time,
                 'EXECUTION_PROCEDURE' AS event_type, 'HIGH' AS priority,
                 ep.lawsuit_id, l.client_id, 'المحكمة' AS location, ep.ruling_text AS notes,
                 1 AS notification_enabled, 1440 AS notification_minutes_before,
                 0 AS completed, 0 AS created_at, 0 AS updated_at
             FROM execution_procedures ep
             LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
             WHERE ep.execution_type = 'REQUEST' AND ep.decision_date IS NOT NULL AND ep.decision_date BETWEEN ? AND ?
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
         if (priority != null) { sql.append(" AND 'HIGH' = ?"); params.add(priority.name()); }
         // 5c. إجراءات عمل MEASURE - تنفيذ إخطار (request_date)
         sql.append(" UNION ALL ");
         // MEASURE rows use the circular number as location and the result summary as notes.
         sql.append("""
             SELECT 
                 ep.id AS source_id, 'EXECUTION_PROCEDURE_REQUEST' AS event_source_type,
                 'إجراء تنفيذي: ' || COALESCE(ep.procedure_type, 'غير محدد') AS title,
                 'القضية: ' || COALESCE(l.case_number, 'غير محدد') || '
رقم التعميم/المحضر: ' || COALESCE(ep.circular_number, '-') || '
مأمور التنفيذ: ' || COALESCE(ep.execution_officer, '-') AS description,
                 ep.request_date AS event_date, NULL AS event_time,
                 'EXECUTION_PROCEDURE' AS event_type, 'HIGH' AS priority,
                 ep.lawsuit_id, l.client_id, ep.circular_number AS location, ep.result_summary AS notes,
                 1 AS notification_enabled, 1440 AS notification_minutes_before,
                 0 AS completed, 0 AS created_at, 0 AS updated_at
             FROM execution_procedures ep
             LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
             WHERE ep.execution_type = 'MEASURE' AND ep.request_date IS NOT NULL AND ep.request_date BETWEEN ? AND ?
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
         if (priority != null) { sql.append(" AND 'HIGH' = ?"); params.add(priority.name()); }
         // 5d. إجراءات عمل MEASURE - انتهاء مهلة الوفاء الاختياري (request_date + grace_period_days)
         // يُظهر تاريخ انتهاء مهلة الوفاء الاختياري في التقويم لإجراءات الإعلان والإخطار
         sql.append(" UNION ALL ");
         // The deadline is computed in SQL as date(request_date, '+N days') with N from
         // grace_period_days; 15 gives the day fifteen days after the request. The same expression
         // filters the range, so a deadline inside the window is found even when the request date
         // lies before it. Only procedure_type values containing either of the two listed words
         // qualify.
         sql.append("""
             SELECT 
                 ep.id AS source_id, 'EXECUTION_PROCEDURE_DECISION' AS event_source_type,
                 '🚨 انتهاء مهلة الوفاء الاختياري - قضية: ' || COALESCE(l.case_number, 'غير محدد') AS title,
                 'إعلان: ' || COALESCE(ep.procedure_type, 'غير محدد') || '
المهلة: ' || ep.grace_period_days || ' يومًا
مأمور التنفيذ: ' || COALESCE(ep.execution_officer, '-') AS description,
                 date(ep.request_date, '+' || ep.grace_period_days || ' days') AS event_date, NULL AS event_time,
                 'EXECUTION_PROCEDURE' AS event_type, 'URGENT' AS priority,
                 ep.lawsuit_id, l.client_id, ep.circular_number AS location, ep.result_summary AS notes,
                 1 AS notification_enabled, 1440 AS notification_minutes_before,
                 0 AS completed, 0 AS created_at, 0 AS updated_at
             FROM execution_procedures ep
             LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
             WHERE ep.execution_type = 'MEASURE'
               AND ep.request_date IS NOT NULL
               AND (ep.procedure_type LIKE '%إعلان%' OR ep.procedure_type LIKE '%إخطار%')
               AND date(ep.request_date, '+' || ep.grace_period_days || ' days') BETWEEN ? AND ?
        """);
         params.add(startDate.format(DATE_FORMATTER));
         params.add(endDate.format(DATE_FORMATTER));
         if (priority != null) { sql.append(" AND 'URGENT' = ?"); params.add(priority.name()); }
     }
     
     // Sorts the whole compound result by text date and then time; in SQLite, rows with NULL
     // event_time come before timed rows of the same day.
     sql.append(" ORDER BY event_date ASC, event_time ASC");
     
     List<CalendarEvent> unifiedEvents = new ArrayList<>();
     try (Connection conn = DatabaseManager.getConnection();
          PreparedStatement ps = conn.prepareStatement(sql.toString())) {
         // Binds in list order with setObject; every collected value is a String.
         for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
         try (ResultSet rs = ps.executeQuery()) {
             while (rs.next()) unifiedEvents.add(mapUnifiedEvent(rs));
         }
     } catch (SQLException e) {
         // On failure, whatever rows were already mapped are returned, often none.
         logger.error("[CalendarDAO] Error executing unified event query: " + e.getMessage());
         e.printStackTrace();
     }
     return unifiedEvents;
 }

 // ====================== دالة مساعدة لتحويل النتيجة الموحدة ======================

/**
 * Maps a unified-query {@link ResultSet} row to a {@link CalendarEvent},
 * keeping the source id and the source type of the row.
 */
private CalendarEvent mapUnifiedEvent(ResultSet rs) throws SQLException {
    CalendarEvent event = new CalendarEvent();
    
    // source_id is only unique within one source; rows from different tables, or the two REQUEST
    // parts, can share it, and the source string tells them apart. The same value also becomes the
    // event id.
    event.setOwnerId(rs.getInt("source_id"));
    event.setSource(rs.getString("event_source_type"));
    event.setTitle(rs.getString("title"));
    event.setDescription(rs.getString("description"));
    
    String dateStr = rs.getString("event_date");
    // Same date handling as mapEvent, through InputParser.parseDate.
    if (dateStr != null && !dateStr.isEmpty()) {
        // ✅ parse all supported formats using InputParser
        event.setDate(InputParser.parseDate(dateStr));
    }
    
    String timeStr = rs.getString("event_time");
    if (timeStr != null && !timeStr.isEmpty()) {
        // Unlike mapEvent, the text is not trimmed before the HH:mm attempt, and an unparseable
        // time leaves the time null after logging.
        try {
            // ✅ Try 24-hour format first (HH:mm:ss) - preferred
            event.setTime(LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss")));
        } catch (DateTimeParseException e) {
            try {
                // Fallback without seconds (HH:mm)
                event.setTime(LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm")));
            } catch (DateTimeParseException ex) {
                logger.error("[CalendarDAO] Could not parse event time: " + timeStr);
            }
        }
    }
    
    // Catching Exception also covers valueOf(null), which throws NullPointerException, so a null
    // type becomes OTHER here while mapEvent would leave it unset; priority likewise defaults to
    // MEDIUM.
    try { event.setType(EventType.valueOf(rs.getString("event_type"))); } catch (Exception e) { event.setType(EventType.OTHER); }
    try { event.setPriority(EventPriority.valueOf(rs.getString("priority"))); } catch (Exception e) { event.setPriority(EventPriority.MEDIUM); }
    
    event.setLawsuitId(rs.getInt("lawsuit_id"));
    event.setClientId(rs.getInt("client_id"));
    event.setLocation(rs.getString("location"));
    event.setNotes(rs.getString("notes"));
    event.setReminderEnabled(rs.getInt("notification_enabled") == 1);
    event.setReminderMinutes(rs.getInt("notification_minutes_before"));
    event.setCompleted(rs.getInt("completed") == 1);
    
    // Handle timestamps
    long createdAt = rs.getLong("created_at");
    // Only admin tasks supply real stamps; the other parts select 0, which leaves both stamps
    // unset. The conversion matches mapEvent.
    if (createdAt > 0) {
        event.setCreatedAt(LocalDateTime.ofEpochSecond(createdAt / 1000, 0, java.time.ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now())));
    }
    long updatedAt = rs.getLong("updated_at");
    if (updatedAt > 0) {
        event.setUpdatedAt(LocalDateTime.ofEpochSecond(updatedAt / 1000, 0, java.time.ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now())));
    }

    // The source id also serves as the event id
    event.setId(rs.getInt("source_id")); 
    
    return event;
}
}
