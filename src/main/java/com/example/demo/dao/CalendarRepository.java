/*
 * Declares the calendar-event operations: create, update, delete, lookups by id, date, range,
 * type, priority, lawsuit and client, the upcoming/overdue/today/completed/pending views, the
 * notification query, search, month and week views, counts and the unified event list.
 * Implemented by CalendarDao. No method declares SQLException; the implementation turns
 * failures into -1, false, 0, null or an empty list.
 */
package com.example.demo.dao;

import com.example.demo.model.CalendarEvent2;
import com.example.demo.model.CalendarEvent2.EventPriority;
import com.example.demo.model.CalendarEvent2.EventType;

import java.time.LocalDate;
import java.util.List;

public interface CalendarRepository {
    int addEvent(CalendarEvent2 event);
    boolean updateEvent(CalendarEvent2 event);
    boolean deleteEvent(int eventId);
    CalendarEvent2 getEventById(int eventId);
    List<CalendarEvent2> getAllEvents();
    List<CalendarEvent2> getEventsByDate(LocalDate date);
    List<CalendarEvent2> getEventsByDateRange(LocalDate startDate, LocalDate endDate);
    List<CalendarEvent2> getEventsByType(EventType type);
    List<CalendarEvent2> getEventsByPriority(EventPriority priority);
    List<CalendarEvent2> getEventsByLawsuit(int lawsuitId);
    List<CalendarEvent2> getEventsByClient(int clientId);
    List<CalendarEvent2> getUpcomingEvents();
    List<CalendarEvent2> getOverdueEvents();
    List<CalendarEvent2> getTodayEvents();
    List<CalendarEvent2> getCompletedEvents();
    List<CalendarEvent2> getPendingEvents();
    List<CalendarEvent2> getEventsNeedingNotification();
    boolean markEventCompleted(int eventId);
    boolean markEventPending(int eventId);
    List<CalendarEvent2> searchEvents(String searchText);
    List<CalendarEvent2> getEventsForMonth(int year, int month);
    List<CalendarEvent2> getEventsForWeek(LocalDate startOfWeek);
    int getEventCountByType(EventType type);
    int getEventCountByPriority(EventPriority priority);
    int getTotalEventCount();
    int getCompletedEventCount();
    int getPendingEventCount();
    List<CalendarEvent2> getUnifiedEvents(LocalDate startDate, LocalDate endDate, EventType type, EventPriority priority);
}
