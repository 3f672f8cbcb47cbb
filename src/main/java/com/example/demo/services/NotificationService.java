/*
 * Polls the calendar store for events that are due a notification and shows them as a system tray
 * message. Each event id is announced at most once for the life of the process. start schedules
 * checkNotifications on a one-thread executor, first after one minute and then every 15 minutes,
 * while checkNow runs the same check on the caller's thread. A check must pass the notifications
 * setting and a file-based database check; it then drops ids already in notifiedEventIds, records
 * the rest and hands those events to the JavaFX thread for display. The public getters use the
 * same database check and return 0 or an empty list instead of throwing.
 */
package com.example.demo.services;

import com.example.demo.dao.CalendarDao;
import com.example.demo.dao.CalendarRepository;
import com.example.demo.model.CalendarEvent;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.TrayManager;

import java.awt.TrayIcon;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for handling notifications for calendar events
 */
public class NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);
    /**
     * Created lazily by the synchronized getInstance, so all callers share one instance and one
     * notifiedEventIds set.
     */
    private static NotificationService instance;
    private final CalendarRepository eventRepository;
    /**
     * Created in the constructor and rebuilt by start after stop shuts it down.
     */
    private ScheduledExecutorService scheduler;
    private boolean running = false;

    // Track which events have already been notified to prevent duplicates
    private final Set<Integer> notifiedEventIds = Collections.synchronizedSet(new HashSet<>());

    private NotificationService() {
        this.eventRepository = new CalendarDao();
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * Start the notification service
     */
    public void start() {
        // Prevents a second periodic task from being added when start is called repeatedly.
        if (running) {
            return;
        }

        logger.info("[NotificationService] Starting notification service...");

        if (scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        // Schedule notification checks every 15 minutes
        scheduler.scheduleAtFixedRate(this::checkNotifications, 1, 15, TimeUnit.MINUTES);

        running = true;
        logger.info("[NotificationService] Notification service started successfully.");
    }

    /**
     * Stop the notification service
     */
    public void stop() {
        if (!running) {
            return;
        }

        logger.info("[NotificationService] Stopping notification service...");
        scheduler.shutdown();
        try {
            // Waits up to 5 seconds for a running check before interrupting it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        running = false;
        logger.info("[NotificationService] Notification service stopped.");
    }

    /**
     * Check for events that need notification and show them
     */
    private void checkNotifications() {
        // Everything is caught here because an exception leaving a scheduleAtFixedRate task would
        // stop all later checks.
        try {
            // Check if notifications are disabled in settings
            if (!SettingsStore.isNotificationsEnabled()) {
                logger.debug("[NotificationService] Notifications are disabled in settings.");
                return;
            }

            // Check if database file exists and is accessible
            if (!isDatabaseAccessible()) {
                logger.debug("[NotificationService] Database is not accessible, skipping notification check");
                return;
            }

            List<CalendarEvent> events = eventRepository.getEventsNeedingNotification();

            // A null result is treated the same as no events.
            if (events == null || events.isEmpty()) {
                return;
            }

            // Keep only events not notified before; add marks each kept one as notified
            List<CalendarEvent> newEvents = events.stream()
                    .filter(event -> notifiedEventIds.add(event.getId()))
                    .collect(Collectors.toList());

            if (newEvents.isEmpty()) {
                return;
            }

            // Show notifications on JavaFX Application Thread
            Platform.runLater(() -> showTrayNotification(newEvents));

        } catch (Exception e) {
            logger.error("[NotificationService] Error checking for notifications: " + e.getMessage());
        }
    }

    /**
     * Show a system tray notification for upcoming events
     */
    private void showTrayNotification(List<CalendarEvent> events) {
        if (events.isEmpty()) return;

        String title = "المحامي - تنبيه مواعيد";
        String message;

        // A single event is named by its title, plus its date if present. Two or more events
        // collapse into one count message, so each check shows at most one tray balloon.
        if (events.size() == 1) {
            CalendarEvent event = events.get(0);
            message = "موعد قادم: " + event.getTitle();
            if (event.getDate() != null) {
                message += " (بتاريخ " + event.getDate() + ")";
            }
        } else {
            message = "لديك " + events.size() + " مواعيد قادمة في التقويم تحتاج لمتابعتك.";
        }

        try {
            TrayManager.getInstance().showNotification(title, message, TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            logger.warn("[NotificationService] Failed to send tray notification: {}", e.getMessage());
        }
    }

    /**
     * Check if the database is accessible
     */
    private boolean isDatabaseAccessible() {
        try {
            // Quick file existence check
            if (!Files.exists(AppPaths.databaseFile)) {
                logger.error("[NotificationService] Database file does not exist: " + AppPaths.databaseFile);
                return false;
            }

            // Check if file is readable
            if (!Files.isReadable(AppPaths.databaseFile)) {
                logger.error("[NotificationService] Database file is not readable: " + AppPaths.databaseFile);
                return false;
            }

            // Check if data directory exists
            if (!Files.exists(AppPaths.dataDir)) {
                logger.error("[NotificationService] Data directory does not exist: " + AppPaths.dataDir);
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.error("[NotificationService] Error checking database accessibility: " + e.getMessage());
            return false;
        }
    }

    /**
     * Open the calendar view
     */
    private void openCalendarView() {
        try {
            logger.info("[NotificationService] Opening calendar view...");
        } catch (Exception e) {
            logger.error("[NotificationService] Error opening calendar view: " + e.getMessage());
        }
    }

    /**
     * Snooze notifications for a specified number of minutes
     */
    private void snoozeNotifications(List<CalendarEvent> events, int minutes) {
        logger.info("[NotificationService] Snoozing " + events.size() + " notifications for " + minutes + " minutes");
    }

    /**
     * Manually check for notifications
     */
    public void checkNow() {
        checkNotifications();
    }

    /**
     * Get pending notifications count
     */
    public int getPendingCount() {
        try {
            // Check database accessibility first
            if (!isDatabaseAccessible()) {
                return 0;
            }

            // Counts every event the store reports, including ones already announced, because
            // notifiedEventIds is not applied here. A null list throws and is caught, giving 0.
            return eventRepository.getEventsNeedingNotification().size();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting pending notifications count: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Get overdue events
     */
    public List<CalendarEvent> getOverdueEvents() {
        try {
            // Check database accessibility first
            if (!isDatabaseAccessible()) {
                // An inaccessible database and a failed query both give an empty immutable list,
                // so callers cannot tell either case from having no events.
                return List.of();
            }

            return eventRepository.getOverdueEvents();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting overdue events: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Get today's events
     */
    public List<CalendarEvent> getTodayEvents() {
        try {
            // Check database accessibility first
            if (!isDatabaseAccessible()) {
                return List.of();
            }

            // Follows the same pattern: database check first, then an empty list on any failure.
            return eventRepository.getTodayEvents();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting today events: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Get upcoming events
     */
    public List<CalendarEvent> getUpcomingEvents() {
        try {
            // Check database accessibility first
            if (!isDatabaseAccessible()) {
                return List.of();
            }

            return eventRepository.getUpcomingEvents();
        } catch (Exception e) {
            logger.error("[NotificationService] Error getting upcoming events: " + e.getMessage());
            return List.of();
        }
    }

    public boolean isRunning() {
        return running;
    }
}
