/*
 * An event of the office calendar. Stored events come from calendar_events; the unified calendar
 * also shows hearings, investigations, task deadlines and execution procedures as events, with
 * ownerId and source naming the row they came from. The lawsuit timeline builds events in memory
 * through the ten-argument constructor, where title is the category label, location the stage
 * name, owner the event's own title, notes the icon, reference the colour and source the kind of
 * the originating record.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class CalendarEvent {

    /**
     * Each of the five kinds carries the Arabic label that getArabicName returns; code that needs
     * a visible label should use it rather than name(), which stays the English constant.
     */
    public enum EventType {
        COURT_HEARING("جلسة محكمة"),
        INVESTIGATION_SESSION("جلسة تحقيق"),
        ADMINISTRATIVE_DEADLINE("موعد إداري"),
        EXECUTION_PROCEDURE("إجراء تنفيذ"),
        OTHER("أخرى");

        private final String arabicName;

        EventType(String arabicName) { this.arabicName = arabicName; }

        public String getArabicName() { return arabicName; }
    }

    /**
     * The levels are declared from most to least pressing, so ordinal() and the enum's natural
     * compareTo order run URGENT 0, HIGH 1, MEDIUM 2, LOW 3. Inserting a level in the middle
     * shifts that order.
     */
    public enum EventPriority {
        URGENT("عاجل"),
        HIGH("هام"),
        MEDIUM("عادي"),
        LOW("منخفض");

        private final String arabicName;

        EventPriority(String arabicName) { this.arabicName = arabicName; }

        public String getArabicName() { return arabicName; }
    }

    private int id;
    private String title;
    private String description;
    private LocalDate date;
    private LocalTime time;
    private EventType type;
    private EventPriority priority;
    private int lawsuitId;
    private int clientId;
    private String location;
    private String notes;
    private boolean reminderEnabled;
    private int reminderMinutes;
    private boolean completed;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /**
     * Holds the id of the originating row. The ten-argument constructor sets it from sourceId;
     * otherwise it is set through setOwnerId and stays 0 until then.
     */
    private int ownerId;
    private String source;
    private String owner;
    private String reference;
    /**
     * Unlike lawsuitId and clientId, which are int and read 0 when unset, a missing stage is null
     * here.
     */
    private Integer stageId;

    /**
     * Leaves every field at its Java default: ints 0, completed and reminderEnabled false,
     * everything else null. getStartDateTime therefore returns null until setDate is called.
     */
    public CalendarEvent() {
    }

    /**
     * Sets only the ten fields it receives. id, time, type, priority, lawsuitId and clientId keep
     * their defaults, so type and priority are null, and getStartDateTime gives the start of the
     * day because time is null.
     */
    public CalendarEvent(LocalDate date, String title, String location, String owner, String description,
                          String notes, String reference, Integer stageId, String kind, int sourceId) {
        this.date = date;
        this.title = title;
        this.location = location;
        this.owner = owner;
        this.description = description;
        this.notes = notes;
        this.reference = reference;
        this.stageId = stageId;
        this.source = kind;
        this.ownerId = sourceId;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }

    public LocalTime getTime() { return time; }
    public void setTime(LocalTime time) { this.time = time; }

    /** Date and time together; midnight when there is no time, null when there is no date. */
    public LocalDateTime getStartDateTime() {
        if (date == null) return null;
        // Given a date and a time of 09:30, the result is that day at 09:30. With no time, it is
        // the same day at 00:00, so untimed events sort ahead of timed ones on the same day.
        return time != null ? date.atTime(time) : date.atStartOfDay();
    }

    public EventType getType() { return type; }
    public void setType(EventType type) { this.type = type; }

    public EventPriority getPriority() { return priority; }
    public void setPriority(EventPriority priority) { this.priority = priority; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public boolean isReminderEnabled() { return reminderEnabled; }
    public void setReminderEnabled(boolean reminderEnabled) { this.reminderEnabled = reminderEnabled; }

    public int getReminderMinutes() { return reminderMinutes; }
    public void setReminderMinutes(int reminderMinutes) { this.reminderMinutes = reminderMinutes; }

    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }

    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }

    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    /**
     * owner and reference have no setter, so they are filled only by the ten-argument constructor.
     * They remain null for events built with the no-argument constructor.
     */
    public String getOwner() { return owner; }
    public String getReference() { return reference; }
}
