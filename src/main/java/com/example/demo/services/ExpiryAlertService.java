/*
 * Periodically scans power-of-attorney expiry dates and three date fields of each company record.
 * Every date that is already past or at most 30 days away becomes a LawsuitAlert, with a priority
 * based on the days left. start schedules checkExpiries on a daemon thread, first after 15 seconds
 * and then every 6 hours, while checkNow runs the same check on the caller's thread. Each check
 * builds a fresh list from the two collectors, sorts it and swaps it into the volatile alerts
 * field, which getAlerts returns as-is.
 */
package com.example.demo.services;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.Matter;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.SettingsStore;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExpiryAlertService — يفحص تواريخ انتهاء التوكيلات وتواريخ صلاحية بيانات الشركات
 * من قاعدة البيانات كل 6 ساعات، ويحتفظ بقائمة تنبيهات لكل ما ينتهي خلال 30 يوماً
 * (أو انتهى بالفعل).
 */
public final class ExpiryAlertService {

    private static final Logger logger = LoggerFactory.getLogger(ExpiryAlertService.class);

    /** عدد الأيام التي يبدأ عندها اعتبار التنبيه قائماً (آخر N يوماً قبل الانتهاء، وما بعده). */
    private static final int ALERT_WINDOW_DAYS = 30;

    /** الفاصل بين دورات الفحص بالساعات. */
    private static final long CHECK_INTERVAL_HOURS = 6L;

    /**
     * volatile together with the synchronized getInstance ensures every thread sees the fully
     * built singleton.
     */
    private static volatile ExpiryAlertService instance;

    /**
     * Holds a DatabaseFacade, the single data source for both collectors.
     */
    private final DataAccess clientRepository;
    private ScheduledExecutorService scheduler;
    private volatile boolean running = false;
    /**
     * Always replaced whole and never changed in place, so a reader gets a consistent unmodifiable
     * snapshot. It stays empty until the first check completes.
     */
    private volatile List<LawsuitAlert> alerts = Collections.emptyList();

    private ExpiryAlertService() {
        this.clientRepository = new DatabaseFacade();
    }

    public static synchronized ExpiryAlertService getInstance() {
        if (instance == null) {
            instance = new ExpiryAlertService();
        }
        return instance;
    }

    /**
     * يبدأ جدولة الفحص الدوري كل {@value #CHECK_INTERVAL_HOURS} ساعة، مع فحص أول بعد
     * 15 ثانية من التشغيل. آمنة الاستدعاء أكثر من مرة (لن تعيد الجدولة إن كانت شغالة).
     */
    public void start() {
        if (running) {
            return;
        }
        if (scheduler == null || scheduler.isTerminated()) {
            // A daemon thread means a still-scheduled check does not keep the JVM from exiting.
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "expiry-alert-service");
                t.setDaemon(true);
                return t;
            });
        }
        running = true;
        // The 15-second one-shot and the fixed-rate task are independent, so checks happen at
        // about 15 seconds, 6 hours, 12 hours and so on after start.
        scheduler.schedule(this::checkExpiries, 15, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::checkExpiries,
                CHECK_INTERVAL_HOURS, CHECK_INTERVAL_HOURS, TimeUnit.HOURS);
        logger.info("ExpiryAlertService بدأ (فحص كل {} ساعة).", CHECK_INTERVAL_HOURS);
    }

    public void stop() {
        if (!running) {
            return;
        }
        // Cleared before shutdown so that start can run again; start builds a new executor once
        // the old one is terminated.
        running = false;
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        logger.info("ExpiryAlertService أُوقف.");
    }

    /** يُشغّل الفحص فوراً. */
    public void checkNow() {
        checkExpiries();
    }

    public boolean isRunning() {
        return running;
    }

    /** آخر قائمة تنبيهات تم حسابها. */
    public List<LawsuitAlert> getAlerts() {
        return alerts;
    }

    private void checkExpiries() {
        if (!SettingsStore.isNotificationsEnabled()) {
            logger.debug("الإشعارات معطّلة في الإعدادات — تخطّي فحص الصلاحيات.");
            // Turning notifications off also empties the list, so getAlerts reports nothing while
            // they are disabled.
            alerts = Collections.emptyList();
            return;
        }
        try {
            List<LawsuitAlert> fresh = new ArrayList<>();
            fresh.addAll(collectPowerOfAttorneyAlerts());
            fresh.addAll(collectCompanyAlerts());
            // Sorted in ascending order of getDaysRemaining.
            fresh.sort((a, b) -> Long.compare(a.getDaysRemaining(), b.getDaysRemaining()));
            alerts = Collections.unmodifiableList(fresh);
            logger.info("فحص الصلاحيات اكتمل: {} تنبيه.", fresh.size());
        } catch (Exception e) {
            logger.error("خطأ أثناء فحص انتهاء الصلاحيات.", e);
        }
    }

    private List<LawsuitAlert> collectPowerOfAttorneyAlerts() {
        List<LawsuitAlert> result = new ArrayList<>();
        try {
            List<PowerOfAttorney> poas = clientRepository.getAllPowerOfAttorneys();
            LocalDate today = LocalDate.now();
            for (PowerOfAttorney p : poas) {
                LocalDate expiry = p.getExpiryDate();
                if (expiry == null) {
                    continue;
                }
                // Counts whole calendar days from today: an expiry 10 days ahead gives 10 and
                // yesterday gives -1. Anything above 30 is skipped.
                long days = ChronoUnit.DAYS.between(today, expiry);
                if (days > ALERT_WINDOW_DAYS) {
                    continue;
                }
                // Fallback label used when the client lookup fails or returns no name.
                String clientName = "موكل #" + p.getClientId();
                try {
                    Client client = clientRepository.getClientById(p.getClientId());
                    if (client != null && client.getName() != null && !client.getName().isEmpty()) {
                        clientName = client.getName();
                    }
                } catch (Exception ignored) {
                    logger.debug("Could not resolve client name for POA clientId={}", p.getClientId());
                }
                String identifier = (p.getPoaNumber() != null && !p.getPoaNumber().isEmpty())
                        ? "(توكيل #" + p.getPoaNumber() + ")"
                        : "";
                // A negative day count is shown as its absolute value in the expired message, so
                // -1 reads as 1 day.
                String message = days < 0
                        ? "توكيل منتهي منذ " + Math.abs(days) + " يوم — يلزم التجديد"
                        : "سينتهي التوكيل خلال " + days + " يوم";
                // The leading 0 and "CLIENT" are the same for every power-of-attorney alert. The
                // client id links the alert back to its owner.
                result.add(new LawsuitAlert(
                        0,
                        clientName + " " + identifier,
                        LawsuitAlert.AlertType.POA_EXPIRY,
                        severityFor(days),
                        message,
                        expiry,
                        "CLIENT",
                        p.getClientId(),
                        "توكيلات"));
            }
        } catch (SQLException e) {
            // A read failure yields an empty list, so the company alerts can still be produced in
            // the same check.
            logger.error("خطأ في قراءة التوكيلات لفحص الصلاحية.", e);
        }
        return result;
    }

    private List<LawsuitAlert> collectCompanyAlerts() {
        List<LawsuitAlert> result = new ArrayList<>();
        try {
            List<Matter> companies = clientRepository.getAllCompanies();
            LocalDate today = LocalDate.now();
            for (Matter c : companies) {
                // Each of the three dates is judged on its own, so one company can produce zero to
                // three alerts, each labelled with the text passed in.
                addCompanyAlert(c.getClosedDate(), "السجل التجاري", c, today, result);
                addCompanyAlert(c.getLastHearingDate(), "البطاقة الضريبية", c, today, result);
                addCompanyAlert(c.getJudgmentDate(), "عضوية الغرفة التجارية", c, today, result);
            }
        } catch (SQLException e) {
            logger.error("خطأ في قراءة الشركات لفحص الصلاحية.", e);
        }
        return result;
    }

    private void addCompanyAlert(LocalDate date, String fieldLabel, Matter c, LocalDate today, List<LawsuitAlert> out) {
        if (date == null) {
            return;
        }
        long days = ChronoUnit.DAYS.between(today, date);
        if (days > ALERT_WINDOW_DAYS) {
            return;
        }
        String message = days < 0
                ? fieldLabel + " منتهي منذ " + Math.abs(days) + " يوم — يلزم التجديد"
                : fieldLabel + " سينتهي خلال " + days + " يوم";
        out.add(new LawsuitAlert(
                0,
                c.getDisplayName(),
                LawsuitAlert.AlertType.COMPANY_EXPIRY,
                severityFor(days),
                message,
                date,
                "CLIENT",
                c.getClientId() > 0 ? c.getClientId() : 0,
                fieldLabel));
    }

    /** يُحوّل الأيام المتبقية (أو السالبة للمنتهي) إلى مستوى أولوية. */
    private LawsuitAlert.Priority severityFor(long daysRemaining) {
        // Dates beyond 30 days are filtered out earlier, which leaves these bands: below 0 is
        // CRITICAL, 0 to 7 is HIGH, 8 to 21 is MEDIUM and 22 to 30 is LOW. For example, 10 days
        // left gives MEDIUM.
        if (daysRemaining < 0) {
            return LawsuitAlert.Priority.CRITICAL;
        }
        if (daysRemaining <= 7) {
            return LawsuitAlert.Priority.HIGH;
        }
        if (daysRemaining <= 21) {
            return LawsuitAlert.Priority.MEDIUM;
        }
        return LawsuitAlert.Priority.LOW;
    }
}
