/*
 * Runs a JavaFX settings dialog for office details, notifications, currency, auto backup, calendar
 * and country. On save, handleSave checks the form fields in a fixed order and stops at the first
 * failure. Only when every check passes does it write to SettingsStore. It then refreshes
 * DateFormatter and the Hijri date pickers, resyncs the tray icon, restarts AutoBackupService,
 * shows a summary and closes the window. handleReset restores the stored defaults, repopulates the
 * controls from SettingsStore and pushes the same refresh chain. Many controls are null-checked,
 * so the form can omit those widgets.
 */
package com.example.demo;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.TrayManager;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.HijriDatePickers;
import com.example.demo.utilities.SettingsStore;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls are injected by FXML. Only officeName, address, phone, pdfMessage, currency, the
 * notification and backup checkboxes, the backup time field and saveButton are used without a null
 * check, so those must exist in the layout.
 */
public class SettingsController {
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);
    @FXML
    private TextField officeNameField;

    @FXML
    private TextField officeAddressField;

    @FXML
    private TextField officePhoneField;

    @FXML
    private TextField pdfMessageField;

    @FXML
    private CheckBox notificationsEnabledCheckBox;

    @FXML
    private TextField currencyField;

    @FXML
    private Button saveButton;

    @FXML
    private CheckBox autoBackupEnabledCheckBox;

    @FXML
    private TextField autoBackupTimeField;

    @FXML
    private CheckBox showCassationRoleCheckBox;

    @FXML
    private CheckBox loginEnabledCheckBox;

    @FXML
    private ComboBox<String> countrySelectionComboBox;

    @FXML
    private ComboBox<String> calendarTypeComboBox;

    @FXML
    private ComboBox<String> hijriOffsetComboBox;

    /**
     * Both lists are null-checked before saving, and while either is null the matching stored list
     * is left as it was. classifications is copied into a new ArrayList on save.
     */
    private ObservableList<String> caseTypes;
    private ObservableList<String> classifications;

    @FXML
    private void handleSave() {
        // Validate office name
        String officeName = officeNameField.getText().trim();
        // Input is trimmed first, so a field holding only spaces counts as empty. Each check
        // returns at once, so the user sees one error at a time and nothing is stored.
        if (officeName.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال اسم المكتب");
            return;
        }

        // Validate office address
        String officeAddress = officeAddressField.getText().trim();
        if (officeAddress.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال عنوان المكتب");
            return;
        }

        // Validate office phone
        String officePhone = officePhoneField.getText().trim();
        if (officePhone.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال رقم هاتف المكتب");
            return;
        }

        // Validate PDF message
        String pdfMessage = pdfMessageField.getText().trim();
        if (pdfMessage.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال رسالة الفاتورة");
            return;
        }

        // Validate currency
        String currency = currencyField.getText().trim();
        if (currency.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال العملة");
            return;
        }

        // Validate auto backup time format
        String autoBackupTime = autoBackupTimeField.getText().trim();
        // The time is checked only when backup is enabled and the field is not empty. For example,
        // "07:30" passes. If backup is disabled, the text is not checked but is still stored later
        // if it is non-empty.
        if (autoBackupEnabledCheckBox.isSelected() && !autoBackupTime.isEmpty()) {
            try {
                LocalTime.parse(autoBackupTime, DateTimeFormatter.ofPattern("HH:mm"));
            } catch (DateTimeParseException e) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال وقت النسخ الاحتياطي بصيغة صحيحة (HH:MM)");
                return;
            }
        }

        // Check Google Drive authentication if auto backup is enabled
        if (autoBackupEnabledCheckBox.isSelected() && !ensureDriveAuthenticated()) {
            return; // Don't save
        }

        // Validate calendar settings
        if (calendarTypeComboBox != null) {
            int calendarIndex = calendarTypeComboBox.getSelectionModel().getSelectedIndex();
            // A negative index means nothing is selected in the combo box.
            if (calendarIndex < 0) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى اختيار نوع التقويم (ميلادي أو هجري)");
                return;
            }
        }

        // Validate hijri offset
        if (hijriOffsetComboBox != null) {
            int offsetIndex = hijriOffsetComboBox.getSelectionModel().getSelectedIndex();
            if (offsetIndex < 0) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى اختيار قيمة تصحيح التاريخ الهجري");
                return;
            }
            // Ensure offset is within valid range (-2 to +2)
            if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
                // The combo index maps to the offset by subtracting 2: index 0 gives -2, index 2
                // gives 0 and index 4 gives +2. An index of 5 would give 3 and be rejected here.
                int offsetValue = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2;
                if (offsetValue < -2 || offsetValue > 2) {
                    showAlert(Alert.AlertType.ERROR, "خطأ", "قيمة تصحيح التاريخ الهجري يجب أن تكون بين -2 و +2");
                    return;
                }
            }
        }

        // Save settings to SettingsStore
        SettingsStore.setOfficeName(officeName);
        // The writes start only after every validation has passed, so a rejected form never leaves
        // a partly saved state behind.
        SettingsStore.setOfficeAddress(officeAddress);
        SettingsStore.setOfficePhone(officePhone);
        SettingsStore.setPdfMessage(pdfMessage);
        SettingsStore.setNotificationsEnabled(notificationsEnabledCheckBox.isSelected());
        SettingsStore.setCurrency(currency);
        SettingsStore.setAutoBackupEnabled(autoBackupEnabledCheckBox.isSelected());

        // An empty time field keeps whatever time is already stored instead of overwriting it.
        if (!autoBackupTime.isEmpty()) {
            SettingsStore.setAutoBackupTime(autoBackupTime);
        }

        // Save show cassation role setting
        if (showCassationRoleCheckBox != null) {
            SettingsStore.setShowCassationRole(showCassationRoleCheckBox.isSelected());
        }

        if (loginEnabledCheckBox != null) {
            // False is stored whenever this checkbox exists, without reading its selection.
            SettingsStore.setLoginEnabled(false);
        }

        // Save calendar settings
        if (calendarTypeComboBox != null) {
            int calendarIndex = calendarTypeComboBox.getSelectionModel().getSelectedIndex();
            // This repeats the index check from validation so the write is skipped when nothing is
            // selected.
            if (calendarIndex >= 0) {
                boolean isHijri = (calendarIndex == 1); // 0 = ميلادي, 1 = هجري
                SettingsStore.setHijriCalendar(isHijri);
            }
        }

        if (hijriOffsetComboBox != null) {
            int offsetIndex = hijriOffsetComboBox.getSelectionModel().getSelectedIndex();
            if (offsetIndex >= 0) {
                int offset = offsetIndex - 2; // Convert index to offset value (-2 to +2)
                SettingsStore.setHijriOffset(offset);
            }
        }

        // Update calendar formatting to apply new settings
        DateFormatter.getInstance().refresh();

        // Notify all HijriDatePickers to update their editors
        HijriDatePickers.notifySettingsChanged();

        // Save selected country
        if (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null) {
            // The country is written only when a value is chosen, so a cleared combo box keeps the
            // stored country.
            SettingsStore.setSelectedCountry(countrySelectionComboBox.getValue());
            logger.info("Saved selected country: " + countrySelectionComboBox.getValue());
        }

        // Save case types and classifications
        if (caseTypes != null) {
            // getCustomCaseTypes supplies the stored list. It is called again for the count in the
            // summary message.
            SettingsStore.setCustomCaseTypes(getCustomCaseTypes());
        }
        if (classifications != null) {
            SettingsStore.setCaseClassifications(new ArrayList<>(classifications));
        }

        // Update tray icon visibility immediately
        try {
            // A failure here is only logged, so the settings already saved stay saved and the
            // dialog still reports success.
            TrayManager.getInstance().syncTrayIcon();
        } catch (Exception e) {
            logger.error("Error updating tray icon visibility: " + e.getMessage());
        }

        // Update auto backup service
        try {
            com.example.demo.services.AutoBackupService backupService = com.example.demo.services.AutoBackupService.getInstance();
            // The service is stopped first so a changed backup time takes effect on restart. When
            // backup is now disabled, it is only stopped.
            backupService.stop();
            if (SettingsStore.isAutoBackupEnabled()) {
                backupService.start();
            }
        } catch (Exception e) {
            logger.error("Error updating auto backup service: " + e.getMessage());
        }

        // Show success message
        String notificationStatus = notificationsEnabledCheckBox.isSelected() ? "مفعلة" : "معطلة";
        String autoBackupStatus = autoBackupEnabledCheckBox.isSelected() ? "مفعل" : "معطل";
        String selectedCountry = countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : "غير محدد";
        int classificationsCount = classifications != null ? classifications.size() : 0;

        // Drive authentication status
        String driveStatus = "غير متصل";
        // The Drive status is read back from SettingsStore, which reflects any sign-in done by
        // ensureDriveAuthenticated above.
        if (SettingsStore.isGoogleDriveAuthenticated()) {
            driveStatus = "متصل بـ: " + SettingsStore.getGoogleDriveUserEmail();
        }

        // Show cassation role status
        String cassationRoleStatus;
        // The wording compares the checkbox against the country's default. A checked box is called
        // the default when the country supports the role and a manual choice when it does not.
        boolean countrySupportsCassation = SettingsStore.isCassationRoleSupportedByCountry();
        if (countrySupportsCassation) {
            cassationRoleStatus = (showCassationRoleCheckBox != null && showCassationRoleCheckBox.isSelected())
                    ? "مفعل (افتراضي للدولة)" : "معطل (تم تعطيله يدوياً)";
        } else {
            cassationRoleStatus = (showCassationRoleCheckBox != null && showCassationRoleCheckBox.isSelected())
                    ? "مفعل (تم تفعيله يدوياً)" : "معطل (افتراضي للدولة)";
        }

        // Calendar settings status
        String calendarStatus = SettingsStore.isHijriCalendar() ? "هجري" : "ميلادي";
        int hijriOffset = SettingsStore.getHijriOffset();
        // Precedence attaches the day suffix only to the nonzero branch. For example, offset 1
        // gives "+1 يوم", -2 gives "-2 يوم" and 0 gives the no-correction text with no suffix.
        String offsetStatus = hijriOffset == 0 ? "بدون تصحيح" : (hijriOffset > 0 ? "+" + hijriOffset : String.valueOf(hijriOffset)) + " يوم";

        // showAndWait blocks until the summary is dismissed, and only then does closeWindow run.
        showAlert(Alert.AlertType.INFORMATION, "تم الحفظ",
                "تم حفظ الإعدادات بنجاح.\n" +
                "الدولة المختارة: " + selectedCountry + "\n" +
                "نوع التقويم: " + calendarStatus + "\n" +
                "تصحيح التاريخ الهجري: " + offsetStatus + "\n" +
                "حالة الإشعارات: " + notificationStatus + "\n" +
                "حالة النسخ الاحتياطي التلقائي: " + autoBackupStatus + "\n" +
                "حالة Google Drive: " + driveStatus + "\n" +
                "إظهار دور التمييز: " + cassationRoleStatus + "\n" +
                "عدد أنواع الدعاوى المخصصة: " + getCustomCaseTypes().size() + "\n" +
                "عدد تصنيفات القضايا: " + classificationsCount);
        closeWindow();
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    @FXML
    private void handleReset() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد");
        alert.setHeaderText("استعادة الإعدادات الافتراضية");
        alert.setContentText("هل أنت متأكد من استعادة الإعدادات الافتراضية؟");

        // The block runs only on OK. Cancelling or closing the confirmation leaves both the store
        // and the form unchanged.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Reset to defaults
                SettingsStore.resetToDefaults();

                // Update UI fields
                officeNameField.setText(SettingsStore.getOfficeName());
                // Each field is reloaded from SettingsStore after the reset, so the form shows
                // whatever defaults the store now holds.
                officeAddressField.setText(SettingsStore.getOfficeAddress());
                officePhoneField.setText(SettingsStore.getOfficePhone());
                pdfMessageField.setText(SettingsStore.getPdfMessage());
                notificationsEnabledCheckBox.setSelected(SettingsStore.isNotificationsEnabled());
                currencyField.setText(SettingsStore.getCurrency());
                autoBackupEnabledCheckBox.setSelected(SettingsStore.isAutoBackupEnabled());
                autoBackupTimeField.setText(SettingsStore.getAutoBackupTime());
                // Reset show cassation role - clear the setting and set to default
                SettingsStore.clearShowCassationRole();
                if (showCassationRoleCheckBox != null) {
                    // This is read after the stored choice is cleared, so it returns the selected
                    // country's default.
                    showCassationRoleCheckBox.setSelected(SettingsStore.shouldShowCassationRole());
                    updateCassationRoleText();
                }
                if (loginEnabledCheckBox != null) {
                    loginEnabledCheckBox.setSelected(false);
                }

                // Reset calendar settings
                if (calendarTypeComboBox != null) {
                    calendarTypeComboBox.getSelectionModel().select(0); // Select Gregorian (ميلادي)
                }
                if (hijriOffsetComboBox != null) {
                    hijriOffsetComboBox.getSelectionModel().select(2); // Select 0 offset (index 2)
                }

                // Update the date preview
                updateDatePreview();

                // Update calendar formatting to apply reset settings
                DateFormatter.getInstance().refresh();

                // Notify all HijriDatePickers to update their editors
                HijriDatePickers.notifySettingsChanged();

                // Reset case types and classifications
                refreshCaseTypes();
                // The case type lists and their count labels are rebuilt from the reset store.
                updateCountLabels();

                // Reset logos
                LogoManager.clearLogos();
                // Logos are cleared first so the previews redraw empty.
                refreshLogoPreviews();

                // Reset country selection
                if (countrySelectionComboBox != null) {
                    countrySelectionComboBox.setValue("مصر"); // Reset to default
                    // Unlike the other fields, the currency is written straight to the store here,
                    // which overrides the value from resetToDefaults.
                    currencyField.setText("ج.م"); // Reset currency
                    SettingsStore.setCurrency("ج.م"); // Save default currency
                    countrySelectionComboBox.setDisable(false); // Re-enable in case it was disabled
                }

                // Update tray icon visibility after reset
                try {
                    // As in save, errors are logged rather than shown, so the reset still
                    // completes.
                    TrayManager.getInstance().syncTrayIcon();
                } catch (Exception e) {
                    logger.error("Error updating tray icon visibility after reset: " + e.getMessage());
                }

                // Restart auto backup service with default settings
                try {
                    // The service is restarted so it picks up the default backup state and time.
                    com.example.demo.services.AutoBackupService backupService = com.example.demo.services.AutoBackupService.getInstance();
                    backupService.stop();
                    if (SettingsStore.isAutoBackupEnabled()) {
                        backupService.start();
                    }
                } catch (Exception e) {
                    logger.error("Error restarting auto backup service after reset: " + e.getMessage());
                }

                // The success message appears even if the tray or backup update above failed.
                showAlert(Alert.AlertType.INFORMATION, "تم", "تم استعادة الإعدادات الافتراضية");
            }
        });
    }

    private void closeWindow() {
        // The window is found through saveButton's scene, so the controller must be loaded into a
        // Stage.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title and the message in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    @FXML
    private void handleTestBackup() {
        // The information alert shows only if runBackupNow returns without throwing. An exception
        // it raises is shown with its message in an error alert.
        try {
            com.example.demo.services.AutoBackupService.getInstance().runBackupNow();
            showAlert(Alert.AlertType.INFORMATION, "نسخ احتياطي", "تم بدء عملية النسخ الاحتياطي. تحقق من سجل الأحداث لمزيد من التفاصيل.");
        } catch (Exception e) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في بدء النسخ الاحتياطي: " + e.getMessage());
        }
    }

}
