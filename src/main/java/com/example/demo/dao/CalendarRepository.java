/*
 * Declares the calendar-event operations: create, update, delete, lookups by id, date, range,
 * type, priority, lawsuit and client, the upcoming/overdue/today/completed/pending views, the
 * notification query, search, month and week views, counts and the unified event list.
 * Implemented by CalendarDao. No method declares SQLException; the implementation turns
 * failures into -1, false, 0, null or an empty list.
 */
package com.example.demo.dao;

import com.example.demo.model.CalendarEvent;
import com.example.demo.model.CalendarEvent.EventPriority;
import com.example.demo.model.CalendarEvent.EventType;

import java.time.LocalDate;
import java.util.List;

public interface CalendarRepository {
    int addEvent(CalendarEvent event);
    boolean updateEvent(CalendarEvent event);
    boolean deleteEvent(int eventId);
    CalendarEvent getEventById(int eventId);
    List<CalendarEvent> getAllEvents();
    List<CalendarEvent> getEventsByDate(LocalDate date);
    List<CalendarEvent> getEventsByDateRange(LocalDate startDate, LocalDate endDate);
    List<CalendarEvent> getEventsByType(EventType type);
    List<CalendarEvent> getEventsByPriority(EventPriority priority);
    List<CalendarEvent> getEventsByLawsuit(int lawsuitId);
    List<CalendarEvent> getEventsByClient(int clientId);
    List<CalendarEvent> getUpcomingEvents();
    List<CalendarEvent> getOverdueEvents();
    List<CalendarEvent> getTodayEvents();
    List<CalendarEvent> getCompletedEvents();
    List<CalendarEvent> getPendingEvents();
    List<CalendarEvent> getEventsNeedingNotification();
    boolean markEventCompleted(int eventId);
    boolean markEventPending(int eventId);
    List<CalendarEvent> searchEvents(String searchText);
    List<CalendarEvent> getEventsForMonth(int year, int month);
    List<CalendarEvent> getEventsForWeek(LocalDate startOfWeek);
    int getEventCountByType(EventType type);
    int getEventCountByPriority(EventPriority priority);
    int getTotalEventCount();
    int getCompletedEventCount();
    int getPendingEventCount();
    List<CalendarEvent> getUnifiedEvents(LocalDate startDate, LocalDate endDate, EventType type, EventPriority priority);
}
