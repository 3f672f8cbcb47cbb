/*
 * Drives a JavaFX form that creates a new lawyer account or edits an existing one, depending on
 * whether setLawyer received a user. The FXML loader calls initialize first; setLawyer then fills
 * the controls for edit mode. handleSave validates input in a fixed order and stops at the first
 * failure, showing one message in errorLabel. It then copies the fields onto a User and hands the
 * insert or update to BackgroundTask. After the window closes, callers read isSaved and
 * getSavedLawyer to learn the outcome.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawyerAuth;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawyerFormController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(AddLawyerFormController.class);

    @FXML
    private ScrollPane formRoot;

    @FXML
    private Label formTitleLabel;

    @FXML
    private Label errorLabel;

    @FXML
    private TextField nameField;

    @FXML
    private TextField nationalIdField;

    @FXML
    private TextField barNumberField;

    @FXML
    private TextField licenseNumberField;

    @FXML
    private TextField phoneField;

    @FXML
    private TextField secondaryPhoneField;

    @FXML
    private TextField emailField;

    @FXML
    private TextField addressField;

    @FXML
    private TextField specializationField;

    @FXML
    private TextField officeNameField;

    @FXML
    private TextField lawFirmField;

    @FXML
    private CheckBox activeCheckBox;

    @FXML
    private CheckBox adminCheckBox;

    @FXML
    private TextField usernameField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private TextArea notesArea;

    @FXML
    private Button saveButton;

    /**
     * Null means add mode; non-null means edit mode, and this same object is the one handleSave
     * modifies and sends to updateLawyer.
     */
    private User lawyer;
    /**
     * Both this flag and savedLawyer are set only after the DAO call returns without an exception,
     * so a cancelled or failed form leaves them false and null.
     */
    private boolean saved = false;
    private User savedLawyer;

    /**
     * The error label starts hidden; focus is requested through runLater so it is applied after
     * the current event finishes rather than during loading.
     */
    public void initialize(URL url, ResourceBundle bundle) {
        clearError();
        // Focus on the name field for quick entry.
        Platform.runLater(() -> nameField.requestFocus());
    }

    /**
     * Must be called after FXML injection, because populateForm writes straight into the injected
     * controls; passing null leaves the form in add mode.
     */
    public void setLawyer(User lawyer) {
        this.lawyer = lawyer;
        populateForm();
    }

    public boolean isSaved() {
        return saved;
    }

    public User getSavedLawyer() {
        return savedLawyer;
    }

    /**
     * Each control is filled from the User getter that handleSave later writes back to, so values
     * round-trip, and null values become empty text through trimOrEmpty.
     */
    private void populateForm() {
        if (lawyer == null) {
            return;
        }

        formTitleLabel.setText("تعديل بيانات المحامي");

        nameField.setText(trimOrEmpty(lawyer.getName()));
        nationalIdField.setText(trimOrEmpty(lawyer.getNationalId()));
        barNumberField.setText(trimOrEmpty(lawyer.getLicenseNumber()));
        // These two controls are checked for null because the form may be loaded without them;
        // handleSave then keeps the existing values for them.
        if (licenseNumberField != null) {
            licenseNumberField.setText(trimOrEmpty(lawyer.getLicenseIssuer()));
        }
        phoneField.setText(trimOrEmpty(lawyer.getPhone()));
        secondaryPhoneField.setText(trimOrEmpty(lawyer.getSecondaryPhone()));
        emailField.setText(trimOrEmpty(lawyer.getEmail()));
        addressField.setText(trimOrEmpty(lawyer.getAddress()));
        specializationField.setText(trimOrEmpty(lawyer.getDepartment()));
        officeNameField.setText(trimOrEmpty(lawyer.getRegion()));
        if (lawFirmField != null) {
            lawFirmField.setText(trimOrEmpty(lawyer.getCity()));
        }
        activeCheckBox.setSelected(lawyer.isActive());
        adminCheckBox.setSelected(lawyer.isAdmin());
        usernameField.setText(trimOrEmpty(lawyer.getCompanyName()));
        notesArea.setText(trimOrEmpty(lawyer.getNotes()));

        // For edit, make password optional and show a hint.
        passwordField.setPromptText("اتركها فارغة للإبقاء على كلمة المرور الحالية");
    }

    /**
     * Checks run as name, phones, email, national ID, then username, bar number and name
     * duplicates, then password and the last-admin rule; each failure focuses the offending
     * control and returns before anything is saved.
     */
    @FXML
    private void handleSave() {
        clearError();

        // ── Name validation (required) ─────────────────────────────────────────
        String name = trimOrEmpty(nameField.getText());
        if (name.isEmpty()) {
            showError("الرجاء إدخال الاسم الكامل");
            nameField.requestFocus();
            return;
        }
        // Only reached for non-empty input, so a single character such as "A" is the case rejected
        // here.
        if (name.length() < 2) {
            showError("الاسم قصير جداً — أدخل الاسم الكامل");
            nameField.requestFocus();
            return;
        }

        // ── Phone and email validation ─────────────────────────────────────────
        String phone = trimOrEmpty(phoneField.getText());
        String secondaryPhone = trimOrEmpty(secondaryPhoneField.getText());
        String email = trimOrEmpty(emailField.getText());
        String nationalId = trimOrEmpty(nationalIdField.getText());
        String barNumber = trimOrEmpty(barNumberField.getText());

        // Optional fields are validated only when filled in; an empty phone or email passes and is
        // stored as null later.
        if (!phone.isEmpty() && !isValidPhone(phone)) {
            showError("رقم الهاتف غير صالح — استخدم أرقام فقط (7-15 رقم، يسمح بـ + ومسافات)");
            phoneField.requestFocus();
            return;
        }
        if (!secondaryPhone.isEmpty() && !isValidPhone(secondaryPhone)) {
            showError("رقم الهاتف الإضافي غير صالح");
            secondaryPhoneField.requestFocus();
            return;
        }
        if (!email.isEmpty() && !isValidEmail(email)) {
            showError("البريد الإلكتروني غير صالح");
            emailField.requestFocus();
            return;
        }

        // ── National ID format (if provided) ───────────────────────────────────
        if (!nationalId.isEmpty() && !nationalId.matches("\\d{8,15}")) {
            // Reached for a non-empty ID that is not 8–15 digits; for example "1234-5678" fails
            // because of the hyphen.
            showError("رقم الهوية يجب أن يكون أرقاماً فقط (8-15 رقم)");
            nationalIdField.requestFocus();
            return;
        }

        // ── Duplicate-username check (client-side, before DB) ─────────────────
        String username = trimOrEmpty(usernameField.getText());
        if (!username.isEmpty()) {
            try {
                // A case-insensitive match against the record's own stored username counts as
                // self, so renaming "Ali" to "ali" on the same record is not rejected.
                if (LawyerDaoImpl.getInstance().usernameExists(username)) {
                    // Allow the current account to keep its own username
                    boolean isSelf = (lawyer != null) && username.equalsIgnoreCase(trimOrEmpty(lawyer.getCompanyName()));
                    if (!isSelf) {
                        showError("اسم المستخدم موجود بالفعل — اختر اسماً آخر");
                        usernameField.requestFocus();
                        return;
                    }
                }
            } catch (SQLException e) {
                // A lookup failure is only logged and the save goes ahead; a database uniqueness
                // error would then arrive through onError and translateSaveError.
                log.error("Error checking username", e);
            }
        }

        // ── Duplicate bar-number check (client-side, before DB) ───────────────
        if (!barNumber.isEmpty()) {
            try {
                User existingByBar = LawyerDaoImpl.getInstance().getLawyerByBarNumber(barNumber);
                // Comparing ids lets an edited record keep its own bar number, while in add mode
                // any existing match is a conflict.
                if (existingByBar != null && (lawyer == null || existingByBar.getId() != lawyer.getId())) {
                    showError("رقم القيد بالنقابة مسجل لمحامٍ آخر: " + trimOrEmpty(existingByBar.getName()));
                    barNumberField.requestFocus();
                    return;
                }
            } catch (SQLException e) {
                log.error("Error checking bar number", e);
            }
        }

        // ── Duplicate-name check (client-side, before DB) ─────────────────────
        try {
            // The lookup uses the trimmed name, so spaces at either end are not part of the
            // comparison.
            User existingByName = LawyerDaoImpl.getInstance().getLawyerByName(name);
            if (existingByName != null && (lawyer == null || existingByName.getId() != lawyer.getId())) {
                showError("يوجد محامٍ مسجل بنفس الاسم — استخدم اسماً مميزاً أو عدّل بيانات المحامي الحالي");
                nameField.requestFocus();
                return;
            }
        } catch (SQLException e) {
            log.error("Error checking duplicate name", e);
            // Non-blocking: let the client continue
        }

        // New lawyers require a password if a username is set.
        String rawPassword = passwordField.getText();
        // In add mode, setting a username requires a password of at least 6 characters; a null
        // field text is treated as too short.
        if (lawyer == null && !username.isEmpty() && (rawPassword == null || rawPassword.length() < 6)) {
            showError("كلمة المرور يجب أن تكون 6 أحرف على الأقل عند تعيين اسم مستخدم");
            passwordField.requestFocus();
            return;
        }

        // In edit mode, a blank password keeps the current hash, while any non-blank password must
        // also be at least 6 characters.
        if (lawyer != null && !username.isEmpty() && rawPassword != null && !rawPassword.isEmpty() && rawPassword.length() < 6) {
            showError("كلمة المرور الجديدة يجب أن تكون 6 أحرف على الأقل");
            passwordField.requestFocus();
            return;
        }

        // ── Prevent disabling or demoting the last active admin ──────────────
        if (lawyer != null && lawyer.isAdmin() && lawyer.isActive()) {
            try {
                // Only reached when the record being edited is currently an active admin. With a count of
                // 1 that record is taken to be the last active admin, so unticking either box is
                // refused.
                int activeCount = LawyerDaoImpl.getInstance().countActiveAdmins();
                if (activeCount <= 1) {
                    if (!adminCheckBox.isSelected()) {
                        showError("لا يمكن سحب صلاحية المدير من آخر مدير نشط في النظام");
                        // The box is re-ticked so the form again shows the state that will
                        // actually be saved.
                        adminCheckBox.setSelected(true);
                        return;
                    }
                    if (!activeCheckBox.isSelected()) {
                        showError("لا يمكن إيقاف حساب آخر مدير نشط في النظام");
                        activeCheckBox.setSelected(true);
                        return;
                    }
                }
            } catch (SQLException e) {
                log.error("Error checking active admin count", e);
            }
        }

        // ── All validations passed — save ──────────────────────────────────────
        saveButton.setDisable(true);
        saveButton.setText("جاري الحفظ...");

        // In edit mode this modifies the caller's User before the save runs, so the object carries
        // the new values even if the save later fails.
        final User lawyerToSave = (lawyer != null) ? lawyer : new User();
        lawyerToSave.setName(name);
        lawyerToSave.setNationalId(emptyToNull(nationalId));
        lawyerToSave.setLicenseNumber(emptyToNull(barNumber));
        // When the optional control is absent, the value already on the User is written back
        // unchanged instead of being cleared.
        lawyerToSave.setLicenseIssuer(licenseNumberField != null ? emptyToNull(trimOrEmpty(licenseNumberField.getText())) : lawyerToSave.getLicenseIssuer());
        lawyerToSave.setPhone(emptyToNull(phone));
        lawyerToSave.setSecondaryPhone(emptyToNull(secondaryPhone));
        lawyerToSave.setEmail(emptyToNull(email));
        lawyerToSave.setAddress(emptyToNull(trimOrEmpty(addressField.getText())));
        lawyerToSave.setDepartment(emptyToNull(trimOrEmpty(specializationField.getText())));
        lawyerToSave.setRegion(emptyToNull(trimOrEmpty(officeNameField.getText())));
        lawyerToSave.setCity(lawFirmField != null ? emptyToNull(trimOrEmpty(lawFirmField.getText())) : lawyerToSave.getCity());
        lawyerToSave.setActive(activeCheckBox.isSelected());
        // The admin check box maps onto one of two role strings; no other role value is produced
        // by this form.
        lawyerToSave.setRole(adminCheckBox.isSelected() ? "ADMIN" : "LAWYER");
        lawyerToSave.setNotes(emptyToNull(trimOrEmpty(notesArea.getText())));

        // Store only a hashed password, never the plain-text value.
        // An empty username clears the login credentials.
        if (!username.isEmpty()) {
            // The trimmed username is stored through setCompanyName, the same getter that
            // populateForm and the duplicate check read it from.
            lawyerToSave.setCompanyName(username);
            // Hash the password only when a non-empty password was provided.
            // If the field is left blank on edit, the existing hash is kept.
            if (rawPassword != null && !rawPassword.isEmpty()) {
                lawyerToSave.setPostalCode("");
                // Only the output of LawyerAuth.hashPassword is placed on the User; the raw
                // password text is not copied to it.
                lawyerToSave.setCommercialRegister(LawyerAuth.hashPassword(rawPassword));
            }
        } else {
            // With no username, all three credential fields are nulled, so the account can no
            // longer log in through LawyerAuth.
            lawyerToSave.setCompanyName(null);
            lawyerToSave.setCommercialRegister(null);
            lawyerToSave.setPostalCode(null);
        }

        // The DAO work runs inside BackgroundTask; the save button stays disabled until either
        // callback re-enables it, which blocks a second click from saving twice.
        BackgroundTask.ofRunnable(() -> {
            try {
                if (lawyer == null) {
                    int id = LawyerDaoImpl.getInstance().addLawyer(lawyerToSave);
                    log.info("Lawyer added: ID {} - {}", id, lawyerToSave.getName());
                } else {
                    LawyerDaoImpl.getInstance().updateLawyer(lawyerToSave);
                    log.info("Lawyer updated: ID {} - {}", lawyerToSave.getId(), lawyerToSave.getName());
                    // Refresh the session if the current user edited their own record.
                    if (LawyerAuth.getCurrentLawyer() != null
                            && LawyerAuth.getCurrentLawyer().getId() == lawyerToSave.getId()) {
                        // The session copy is replaced so the logged-in user sees their edited
                        // name, role and active flag without logging in again.
                        LawyerAuth.setCurrentLawyer(lawyerToSave);
                    }
                }
                saved = true;
                savedLawyer = lawyerToSave;
            } catch (SQLException e) {
                log.error("Error saving lawyer", e);
                // Wrapping the SQLException makes the task report failure; onError later unwraps
                // it to reach the database message.
                throw new RuntimeException(e);
            }
        })
        .setName("حفظ بيانات المحامي")
        .onSuccess(v -> {
            saveButton.setDisable(false);
            saveButton.setText("حفظ");
            closeWindow();
        })
        .onError(e -> {
            // The DAO message is taken from the wrapped cause when one exists, falling back to the
            // outer exception's message when the cause has none.
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            String msg = cause.getMessage() != null ? cause.getMessage() : e.getMessage();
            saveButton.setDisable(false);
            saveButton.setText("حفظ");
            showError(translateSaveError(msg));
        })
        .run();
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private void closeWindow() {
        // Assumes the form is shown in a Stage; the save button's scene is used only to find the
        // window.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    /**
     * setManaged is toggled with visibility so the hidden label takes no layout space and the form
     * does not leave a gap.
     */
    private void showError(String message) {
        if (errorLabel != null) {
            errorLabel.setText(message);
            errorLabel.setVisible(true);
            errorLabel.setManaged(true);
        }
    }

    private void clearError() {
        if (errorLabel != null) {
            errorLabel.setVisible(false);
            errorLabel.setManaged(false);
        }
    }

    private String trimOrEmpty(String value) {
        // Every field read in handleSave passes through here, so null text and surrounding
        // whitespace are handled in one place.
        return value != null ? value.trim() : "";
    }

    /**
     * Turns blank input into null, so "   " is stored as null rather than as an empty string.
     */
    private String emptyToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Lightweight phone validation — accepts digits, +, spaces, hyphens, parentheses (7-15 digits). */
    private boolean isValidPhone(String phone) {
        // Spaces, hyphens, parentheses and plus signs are removed before counting; for example
        // "+20 (10) 123-4567" becomes "20101234567", eleven digits, which is within 7–15.
        String stripped = phone.replaceAll("[\\s\\-()+]", "");
        return stripped.matches("\\+?\\d{7,15}");
    }

    /** Lightweight email validation. */
    private boolean isValidEmail(String email) {
        return email.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    }

    /** Translate a raw DB error message into a user-friendly Arabic message. */
    private String translateSaveError(String msg) {
        if (msg == null) {
            return "حدث خطأ أثناء الحفظ";
        }
        String lower = msg.toLowerCase();
        // Matching uses substrings of the lowercased message, and the checks run in this order, so
        // a message naming both username and bar number is reported as a username conflict.
        if (lower.contains("lawyers.username") || (lower.contains("unique") && lower.contains("username"))) {
            return "اسم المستخدم مسجل لمحامٍ آخر — اختر اسماً مختلفاً";
        }
        if (lower.contains("lawyers.bar_association_number") || (lower.contains("unique") && lower.contains("bar_association"))) {
            return "رقم القيد بالنقابة مسجل لمحامٍ آخر";
        }
        if ((lower.contains("unique") && lower.contains("lawyers.name"))
                || lower.contains("idx_lawyers_name_unique")) {
            return "يوجد محامٍ مسجل بنفس الاسم — استخدم اسماً مميزاً";
        }
        if (lower.contains("يوجد محام") || lower.contains("مسجل")) {
            return msg; // Already a user-facing message
        }
        // Any message not recognised above is shown after a generic prefix, and a null message
        // gets the generic text alone.
        return "حدث خطأ أثناء الحفظ: " + msg;
    }
}
