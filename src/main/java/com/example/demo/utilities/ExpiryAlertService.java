/*
 * Scans every record returned by the data access object and builds one alert for each of three
 * date fields that is already past or falls within alertDays of today. getExpiryAlerts does the
 * scan, and both showExpiryAlerts and countExpiryAlerts rerun it. showExpiryAlerts turns the list
 * into a warning dialog on the JavaFX thread. One shared instance holds the data access object and
 * the window size, so a setAlertDays call affects every later scan. Each alert keeps a signed day
 * count, where a negative value means the date has passed.
 */
package com.example.demo.utilities;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Matter;

/**
 * Service for checking expiry alerts on company records.
 */
public class ExpiryAlertService {
    
    private static final Logger log = LoggerFactory.getLogger(ExpiryAlertService.class);
    
    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static ExpiryAlertService instance;
    private final DataAccess companyDao;
    /**
     * Inclusive upper bound: with 30, a date 30 days ahead alerts and one 31 days ahead does not.
     * Past dates always alert because their count is negative.
     */
    private int alertDays = 30; // Alert if expiring within 30 days
    
    private ExpiryAlertService() {
        this.companyDao = new DatabaseFacade();
    }
    
    public static ExpiryAlertService getInstance() {
        if (instance == null) {
            instance = new ExpiryAlertService();
        }
        return instance;
    }
    
    /**
     * Takes effect on the next scan; with 0, only dates that are today or already past produce
     * alerts.
     */
    public void setAlertDays(int days) {
        this.alertDays = days;
    }
    
    /**
     * Check all companies for expiring records and return alerts
     */
    public List<ExpiryAlert> getExpiryAlerts() {
        // If the query throws SQLException, the error is logged and this list is returned empty,
        // so callers cannot tell a failure from having nothing due.
        List<ExpiryAlert> alerts = new ArrayList<>();
        
        try {
            List<Matter> companies = companyDao.getAllCompanies();
            // Read once, so every record is measured against the same day even if the loop runs
            // across midnight.
            LocalDate today = LocalDate.now();
            
            // The three dates are checked independently, so one record can yield up to three
            // alerts, each with its own label.
            for (Matter company : companies) {
                // Check commercial register expiry
                if (company.getClosedDate() != null) {
                    // Signed count from today: a date 10 days back gives -10, which is <=
                    // alertDays and becomes an expired alert. A date 45 days ahead gives 45 and is
                    // skipped under the default window of 30.
                    long days = ChronoUnit.DAYS.between(today, company.getClosedDate());
                    if (days <= alertDays) {
                        alerts.add(new ExpiryAlert(company, "السجل التجاري", company.getClosedDate(), days));
                    }
                }
                
                // Check tax card expiry
                if (company.getLastHearingDate() != null) {
                    long days = ChronoUnit.DAYS.between(today, company.getLastHearingDate());
                    if (days <= alertDays) {
                        alerts.add(new ExpiryAlert(company, "البطاقة الضريبية", company.getLastHearingDate(), days));
                    }
                }
                
                // Check chamber of commerce membership expiry
                if (company.getJudgmentDate() != null) {
                    long days = ChronoUnit.DAYS.between(today, company.getJudgmentDate());
                    if (days <= alertDays) {
                        alerts.add(new ExpiryAlert(company, "عضوية الغرفة التجارية", company.getJudgmentDate(), days));
                    }
                }
            }
            
            log.info("Found {} expiry alerts", alerts.size());
            
        } catch (SQLException e) {
            log.error("Error checking expiry alerts", e);
        }
        
        return alerts;
    }
    
    /**
     * Show expiry alerts dialog to user
     */
    public void showExpiryAlerts() {
        // The scan runs on the calling thread before anything is posted to the JavaFX thread.
        List<ExpiryAlert> alerts = getExpiryAlerts();
        
        if (alerts.isEmpty()) {
            return;
        }
        
        // Dialogs must be built and shown on the JavaFX application thread; posting the work lets
        // this method be called from any thread.
        Platform.runLater(() -> {
            StringBuilder content = new StringBuilder();
            content.append("تنبيهات انتهاء الصلاحية:\n\n");
            
            // Each alert increments exactly one of these, so expired + expiringSoon always equals
            // alerts.size(). A count of 0 (due today) goes to expiringSoon.
            int expired = 0;
            int expiringSoon = 0;
            
            for (ExpiryAlert alert : alerts) {
                if (alert.isExpired()) {
                    expired++;
                    content.append("\u26d4 ");
                } else {
                    expiringSoon++;
                    content.append("\u26a0\ufe0f ");
                }
                
                content.append(alert.getCompanyName())
                       .append(" - ")
                       .append(alert.getLabel())
                       .append(": ");
                
                if (alert.isExpired()) {
                    // Expired counts are negative, so -10 is shown as 10 in the "since" wording.
                    content.append("منتهي منذ ").append(Math.abs(alert.getDaysRemaining())).append(" يوم");
                } else {
                    content.append("سينتهي خلال ").append(alert.getDaysRemaining()).append(" يوم");
                }
                
                content.append("\n");
            }
            
            Alert dialog = new Alert(Alert.AlertType.WARNING);
            dialog.setTitle("تنبيهات انتهاء الصلاحية");
            dialog.setHeaderText("يوجد " + alerts.size() + " تنبيه (" + expired + " منتهي, " + expiringSoon + " قريب الانتهاء)");
            dialog.setContentText(content.toString());
            dialog.getDialogPane().setPrefWidth(500);
            // Blocks inside the posted task until the user closes the dialog.
            dialog.showAndWait();
        });
    }
    
    /**
     * Get count of expiry alerts
     */
    public int countExpiryAlerts() {
        // Performs a full database scan on every call; nothing is cached.
        return getExpiryAlerts().size();
    }
    
    /**
     * Data class for expiry alerts
     */
    public static class ExpiryAlert {
        private final Matter company;
        private final String label;
        private final LocalDate expiryDate;
        private final long daysRemaining;
        
        public ExpiryAlert(Matter company, String label, LocalDate expiryDate, long daysRemaining) {
            this.company = company;
            this.label = label;
            this.expiryDate = expiryDate;
            this.daysRemaining = daysRemaining;
        }
        
        public Matter getCompany() { return company; }
        public String getCompanyName() { return company.getDisplayName(); }
        public String getLabel() { return label; }
        public LocalDate getExpiryDate() { return expiryDate; }
        public long getDaysRemaining() { return daysRemaining; }
        /**
         * A count of zero means the date is today, which is not treated as expired.
         */
        public boolean isExpired() { return daysRemaining < 0; }
        /**
         * Uses a fixed 0 to 7 range, not alertDays: under a 30-day window, an alert 20 days ahead
         * is neither expired nor expiring soon by these two tests.
         */
        public boolean isExpiringSoon() { return daysRemaining >= 0 && daysRemaining <= 7; }
    }
}
