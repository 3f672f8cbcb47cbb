/*
 * Backs a settings screen whose FXML-injected controls cover classification names, the theme
 * toggle, the Gregorian or Hijri date display with a day offset, logo uploads, and two child
 * windows for lawyers and account security. Stored values are read and written through the static
 * SettingsStore, ThemeManager and LogoManager helpers, so this controller keeps only the
 * classification list and the current selection as its own state. The init helpers load stored
 * values into controls before attaching change listeners. The refresh methods rebuild the UI from
 * those helpers rather than from cached copies. Error alerts and child windows are right-to-left
 * and themed through ThemeManager.
 */
package com.example.demo;

import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {
    /**
     * One logger shared by all instances; it records classification resets with the resulting
     * count.
     */
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);


    @FXML
    private Button saveButton;

    @FXML
    private Button resetButton;

    @FXML
    private TextField newClassificationField;

    @FXML
    private TextField editClassificationField;

    /**
     * Its selected state mirrors ThemeManager.isDark(), and its action handler is attached in
     * initThemeToggle.
     */
    @FXML
    private javafx.scene.control.ToggleButton themeToggle;

    @FXML
    private Label themeStatusLabel;

    // Hijri Calendar Controls
    @FXML
    private ComboBox<String> calendarTypeComboBox;

    /**
     * Items are ordered so that the selected index minus two equals the stored Hijri day offset,
     * from -2 at index 0 to +2 at index 4.
     */
    @FXML
    private ComboBox<String> hijriOffsetComboBox;

    @FXML
    private Label datePreviewLabel;

    // Logo Manager Controls

    @FXML
    private ImageView horizontalLogoPreview;

    @FXML
    private ImageView verticalLogoPreview;

    /**
     * Also supplies the owner window for both logo file choosers, so it must be in a scene before
     * either upload runs.
     */
    @FXML
    private Button uploadHorizontalLogoButton;

    @FXML
    private Button resetHorizontalLogoButton;

    @FXML
    private Button resetVerticalLogoButton;

    @FXML
    private Label horizontalLogoStatusLabel;

    @FXML
    private Label verticalLogoStatusLabel;

    /**
     * resetDefaultClassifications clears and refills this list in place rather than replacing it,
     * so listeners registered on the list see the new contents.
     */
    private ObservableList<String> classifications;
    /**
     * Name of the classification picked for editing; null means nothing is selected, which is what
     * a reset restores.
     */
    private String selectedClassification = null;

    /**
     * Resets to default classifications and saves them immediately.
     */
    private void resetDefaultClassifications() {
        // Nothing changes unless the user presses OK; closing the alert or cancelling leaves the
        // list and the saved data as they were.
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الافتراضية");
        confirmAlert.setHeaderText("استعادة التصنيفات الافتراضية");
        confirmAlert.setContentText("هل أنت متأكد من استعادة التصنيفات الافتراضية؟\n\nسيتم حذف جميع التصنيفات الحالية واستعادة التصنيفات الافتراضية.");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Splitting the joined string on commas yields five names, copied into an
                // ArrayList that is independent of the split array.
                List<String> defaults = new ArrayList<>(Arrays.asList(
                        ("قضايا متداولة," +
                                "قضايا منتهية," +
                                "قضايا حديثة," +
                                "قضايا مستعجلة," +
                                "قضايا مؤجلة")
                                .split(",")));
                // The old selection and both text fields are cleared because the previous names
                // may no longer exist after the list is replaced.
                classifications.clear();
                classifications.addAll(defaults);
                selectedClassification = null;
                if (editClassificationField != null) {
                    editClassificationField.clear();
                }
                if (newClassificationField != null) {
                    newClassificationField.clear();
                }
                saveClassifications();
                updateCountLabel();
                updateButtonStates();
                logger.info("Reset to default classifications and saved, total: " + defaults.size());
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة التصنيفات الافتراضية وحفظها بنجاح");
            }
        });
    }
    


    private void initThemeToggle() {
        // The whole step is skipped when the toggle was not injected, which leaves no theme
        // handler installed.
        if (themeToggle != null) {
            boolean dark = ThemeManager.isDark();
            // The initial state comes from ThemeManager so the toggle and label reflect the theme
            // already in effect when the screen opens.
            themeToggle.setSelected(dark);
            updateThemeStatus(dark);
            themeToggle.setOnAction(this::onThemeToggled);
        }
    }

    private void updateThemeStatus(boolean dark) {
        if (themeStatusLabel != null) {
            // Maps the toggle's boolean onto ThemeManager's mode so the label text comes from
            // ThemeManager; the bullet prefix separates it from neighbouring text.
            ThemeManager.ThemeMode mode = dark ? ThemeManager.ThemeMode.DARK : ThemeManager.ThemeMode.LIGHT;
            themeStatusLabel.setText("  •  " + ThemeManager.getThemeLabel(mode));
        }
    }

    /**
     * Initializes Hijri calendar controls.
     */
    private void initCalendarControls() {
        if (calendarTypeComboBox != null) {
            // Index 0 is Gregorian and index 1 is Hijri; updateDatePreview relies on index 1
            // meaning Hijri.
            calendarTypeComboBox.getItems().addAll("ميلادي", "هجري");
            
            // The saved choice is restored before the listener is added, so loading it does not
            // fire onCalendarTypeChanged.
            if (SettingsStore.isHijriCalendar()) {
                calendarTypeComboBox.getSelectionModel().select(1);
            } else {
                calendarTypeComboBox.getSelectionModel().select(0);
            }
            
            calendarTypeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                onCalendarTypeChanged(obs, oldVal, newVal);
            });
        }
        
        if (hijriOffsetComboBox != null) {
            hijriOffsetComboBox.getItems().addAll(
                    "-2 (يومان قبل)",
                    "-1 (يوم قبل)",
                    "0 (بدون تصحيح)",
                    "+1 (يوم بعد)",
                    "+2 (يومان بعد)"
            );
            
            int currentOffset = SettingsStore.getHijriOffset();
            // Shifts the stored offset into a list index: an offset of -1 selects index 1, 0
            // selects index 2, and +2 selects index 4.
            hijriOffsetComboBox.getSelectionModel().select(currentOffset + 2);
            
            // As with the calendar combo, the listener is attached only after the stored offset is
            // selected.
            hijriOffsetComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                onHijriOffsetChanged(obs, oldVal, newVal);
            });
        }
        
        // Runs once after both combos are filled, so the preview matches the restored settings
        // even though no listener fired.
        updateDatePreview();
    }
    
    private void updateDatePreview() {
        if (datePreviewLabel == null) return;
        
        // Reads the on-screen selection rather than SettingsStore, so the preview shows unsaved
        // choices; a missing calendar combo counts as Gregorian.
        boolean isHijri = calendarTypeComboBox != null && 
                          calendarTypeComboBox.getSelectionModel().getSelectedIndex() == 1;
        int offset = 0;
        // Index -1 means nothing is selected and leaves the offset at 0; otherwise index 4 becomes
        // +2 and index 0 becomes -2.
        if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
            offset = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2;
        }
        
        LocalDate today = LocalDate.now();
        
        // Both dates come from the same LocalDate, and the offset shifts only the Hijri one, so
        // with +1 the Hijri day moves forward while the Gregorian day stays.
        HijrahDate hijriDate = HijrahDate.from(today);
        if (offset != 0) {
            hijriDate = hijriDate.plus(offset, java.time.temporal.ChronoUnit.DAYS);
        }
        
        String[] hijriMonths = {"محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة",
                "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
        String[] gregorianMonths = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
        
        // MONTH_OF_YEAR runs from 1 to 12, so subtracting one indexes the month-name arrays from 0
        // to 11.
        String hijriDateStr = String.format("%d %s %d هـ",
                hijriDate.get(java.time.temporal.ChronoField.DAY_OF_MONTH),
                hijriMonths[hijriDate.get(java.time.temporal.ChronoField.MONTH_OF_YEAR) - 1],
                hijriDate.get(java.time.temporal.ChronoField.YEAR));
        
        String gregorianDateStr = String.format("%d %s %d",
                today.getDayOfMonth(),
                gregorianMonths[today.getMonthValue() - 1],
                today.getYear());
        
        // The selected calendar's date goes on the first line and the other calendar's date goes
        // in parentheses on the second.
        if (isHijri) {
            datePreviewLabel.setText("اليوم: " + hijriDateStr + "\n(الموافق: " + gregorianDateStr + ")");
        } else {
            datePreviewLabel.setText("اليوم: " + gregorianDateStr + "\n(الموافق: " + hijriDateStr + ")");
        }
    }

    @FXML
    private void handleManageLawyers() {
        try {
            // The FXML name is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawyers-listview.fxml"));
            Parent root = loader.load();

            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            // Orientation and theme are applied to the scene before the stage is shown, so the
            // window opens already styled.
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);

            Stage stage = new Stage();
            stage.setTitle("إدارة المحامين");
            stage.setScene(scene);
            // The owner is taken from resetButton's window, so resetButton must already be in a
            // shown scene; the window is not modal, and show returns at once.
            stage.initOwner(resetButton.getScene().getWindow());
            stage.setMaximized(true);
            stage.show();

        } catch (IOException e) {
            // Only load failures are caught, and the IOException message is appended to the error
            // text.
            showError("خطأ", "فشل في فتح صفحة المحامين: " + e.getMessage());
        }
    }

    @FXML
    private void handleManageSecurity() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("security-settings-dialog.fxml"));
            Parent root = loader.load();
            
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            
            Stage stage = new Stage();
            stage.setTitle("إدارة أمان الحساب وكلمة المرور ومفتاح الطوارئ");
            // initOwner and initModality must run before the stage is shown; APPLICATION_MODAL
            // blocks input to every other window until this one closes.
            stage.initOwner(saveButton.getScene().getWindow());
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            
            // The controller exists only after load, and it receives its stage before showAndWait
            // blocks this handler until the window closes.
            SecuritySettingsDialogController ctrl = loader.getController();
            ctrl.setDialogStage(stage);
            
            stage.showAndWait();
            
        } catch (IOException e) {
            showError("خطأ", "فشل في فتح نافذة أمان الحساب: " + e.getMessage());
        }
    }

    /**
     * Prompts for the account password in a themed right-to-left dialog; returns false on cancel,
     * on empty input, or on a failed check, which also shows an error.
     */
    private boolean confirmPasswordToDisableLogin() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("تأكيد تعطيل تسجيل الدخول");
        dialog.setHeaderText("لحماية بيانات المكتب، يرجى إدخال كلمة مرور الحساب للتأكيد:");
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());

        // The result converter compares against this exact ButtonType instance, and OK_DONE marks
        // it as the dialog's confirm action.
        ButtonType confirmButtonType = new ButtonType("تأكيد التعطيل", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(confirmButtonType, ButtonType.CANCEL);

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("كلمة المرور الحالية");

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.getChildren().addAll(new Label("كلمة المرور:"), passwordField);
        dialog.getDialogPane().setContent(content);

        // Ensure password field is focused
        javafx.application.Platform.runLater(passwordField::requestFocus);

        // Cancel or closing the window converts to null, which showAndWait reports as an empty
        // Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == confirmButtonType) {
                return passwordField.getText();
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        // An empty password is handled like a cancel, so no verification is attempted.
        if (result.isEmpty() || result.get().isEmpty()) return false;

        String typed = result.get();
        // Prefers the logged-in lawyer and falls back to the first admin from the DAO; any
        // exception during that lookup is swallowed and leaves lawyer null.
        com.example.demo.model.User lawyer = com.example.demo.utilities.LawyerAuth.getCurrentLawyer();
        if (lawyer == null) {
            try {
                java.util.List<com.example.demo.model.User> admins = com.example.demo.dao.impl.LawyerDaoImpl.getInstance().getAdminLawyers();
                if (!admins.isEmpty()) lawyer = admins.get(0);
            } catch (Exception ignored) {}
        }

        if (lawyer == null) return true; // No account to verify against

        boolean verified;
        // The value in getCommercialRegister picks the scheme: a value recognised as PBKDF2 goes
        // to verifyPbkdf2, and anything else goes to verifySha256Password with getPostalCode as
        // the extra argument.
        if (com.example.demo.utilities.LawyerAuth.isPbkdf2Hash(lawyer.getCommercialRegister())) {
            verified = com.example.demo.utilities.LawyerAuth.verifyPbkdf2(typed, lawyer.getCommercialRegister());
        } else {
            verified = com.example.demo.utilities.LawyerAuth.verifySha256Password(typed, lawyer.getPostalCode(), lawyer.getCommercialRegister());
        }

        if (!verified) {
            showError("خطأ", "كلمة المرور غير صحيحة. تم إلغاء تعطيل تسجيل الدخول للحفاظ على أمان النظام.");
            return false;
        }

        return true;
    }

    /**
     * The header is set to null so only the title and message appear; showAndWait blocks until the
     * alert is dismissed.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    private void refreshLogos() {
        refreshLogoPreviews();
    }

    /**
     * When LogoManager returns null bytes, the view keeps whatever image it already shows.
     */
    private void refreshLogoPreviews() {
        if (horizontalLogoPreview != null) {
            byte[] horizontalBytes = com.example.demo.utilities.LogoManager.getHorizontalLogoBytes();
            if (horizontalBytes != null) {
                horizontalLogoPreview.setImage(new javafx.scene.image.Image(new java.io.ByteArrayInputStream(horizontalBytes)));
            }
            if (horizontalLogoStatusLabel != null) {
                // The status label is updated only when its preview view is present, because it
                // sits inside the preview's null check.
                horizontalLogoStatusLabel.setText(SettingsStore.isLogoHorizontalPathValid() ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }

        if (verticalLogoPreview != null) {
            byte[] verticalBytes = com.example.demo.utilities.LogoManager.getVerticalLogoBytes();
            if (verticalBytes != null) {
                verticalLogoPreview.setImage(new javafx.scene.image.Image(new java.io.ByteArrayInputStream(verticalBytes)));
            }
            if (verticalLogoStatusLabel != null) {
                verticalLogoStatusLabel.setText(SettingsStore.isLogoVerticalPathValid() ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }
        
        // Each reset button is enabled only while SettingsStore reports a valid custom path for
        // that logo, so it is disabled while the default logo is shown.
        if (resetHorizontalLogoButton != null) resetHorizontalLogoButton.setDisable(!SettingsStore.isLogoHorizontalPathValid());
        if (resetVerticalLogoButton != null) resetVerticalLogoButton.setDisable(!SettingsStore.isLogoVerticalPathValid());
    }

    @FXML
    private void handleUploadHorizontalLogo() {
        uploadLogo(true);
    }

    @FXML
    private void handleUploadVerticalLogo() {
        uploadLogo(false);
    }

    /**
     * Shared by both upload handlers; isHorizontal picks the chooser title and which LogoManager
     * save method receives the file.
     */
    private void uploadLogo(boolean isHorizontal) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(isHorizontal ? "اختر الشعار الأفقي" : "اختر الشعار العمودي");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("صور الشعارات", "*.png", "*.jpg", "*.jpeg", "*.svg"),
                new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
        );

        // The owner is always the horizontal upload button's window, even for vertical uploads; a
        // cancelled chooser returns null and nothing else happens.
        File selectedFile = fileChooser.showOpenDialog(uploadHorizontalLogoButton.getScene().getWindow());
        if (selectedFile != null) {
            try {
                if (isHorizontal) {
                    com.example.demo.utilities.LogoManager.saveHorizontalLogo(selectedFile);
                } else {
                    com.example.demo.utilities.LogoManager.saveVerticalLogo(selectedFile);
                }
                // Previews refresh only after a successful save; on IOException the previous
                // preview and status stay, and the error alert carries the exception message.
                refreshLogoPreviews();
                showAlert(Alert.AlertType.INFORMATION, "تم", "تم رفع الشعار بنجاح");
            } catch (IOException e) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في حفظ الشعار: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleResetHorizontalLogo() {
        // The refresh rereads LogoManager and SettingsStore, so the label and this reset button
        // follow whatever state the clear left behind.
        com.example.demo.utilities.LogoManager.clearHorizontalLogo();
        refreshLogoPreviews();
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم إزالة الشعار الأفقي والعودة للافتراضي");
    }

    @FXML
    private void handleResetVerticalLogo() {
        // Same sequence as the horizontal reset, applied to the vertical logo's preview, label and
        // reset button.
        com.example.demo.utilities.LogoManager.clearVerticalLogo();
        refreshLogoPreviews();
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم إزالة الشعار العمودي والعودة للافتراضي");
    }
}
