/*
 * Runs a settings dialog for one lawyer account: changing the password, keeping an emergency
 * recovery key and setting a security question with its answer. The account is the signed-in
 * lawyer or, if none, the first admin or first active lawyer found. initialize fills the question
 * list before loading the account, so the stored question can be matched against that list.
 * Handlers check input on the calling thread, then pass database work to BackgroundTask and report
 * results through one shared status label. All handlers share the User in currentLawyer and update
 * it in place after each save, so later saves send the latest recovery values.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawyerAuth;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuritySettingsDialogController {

    private static final Logger logger = LoggerFactory.getLogger(SecuritySettingsDialogController.class);

    // FXML Components
    @FXML private Label currentUserLabel;
    /**
     * Every handler reports through this single label via showStatus and hideStatus, so each new
     * message replaces the previous one.
     */
    @FXML private Label statusLabel;

    // Change password
    @FXML private PasswordField currentPasswordField;
    @FXML private PasswordField newPasswordField;
    @FXML private PasswordField confirmPasswordField;
    @FXML private Button updatePasswordButton;

    // Emergency recovery
    @FXML private TextField recoveryKeyField;
    @FXML private Button copyKeyButton;
    @FXML private Button saveKeyFileButton;
    @FXML private Button regenerateKeyButton;
    @FXML private ComboBox<String> securityQuestionComboBox;
    @FXML private Label customQuestionLabel;
    @FXML private TextField customQuestionField;
    @FXML private TextField securityAnswerField;
    @FXML private Button saveSecurityQuestionButton;

    // State
    private Stage dialogStage;
    /**
     * While this is null, each handler that writes to the database returns at once without a
     * message.
     */
    private User currentLawyer;
    /**
     * Holds the plain key only when it was generated in this dialog and its save did not fail;
     * otherwise only the stored hash exists, and copy or save fall back to the field text.
     */
    private String recoveryKey;

    @FXML
    private void initialize() {
        // The status label is hidden first so that a failed auto-save inside loadCurrentLawyer can
        // show it again.
        hideStatus();
        // This must run before loadCurrentLawyer, which checks the combo box items to decide
        // whether the stored question is a predefined one or custom.
        setupSecurityQuestions();
        loadCurrentLawyer();
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * The fallback order is the session lawyer, then the first entry of getAdminLawyers, then the
     * first active lawyer. Lookup errors are only logged, which leaves currentLawyer null and the
     * dialog inert.
     */
    private void loadCurrentLawyer() {
        currentLawyer = LawyerAuth.getCurrentLawyer();
        if (currentLawyer == null) {
            try {
                List<User> admins = LawyerDaoImpl.getInstance().getAdminLawyers();
                if (!admins.isEmpty()) {
                    currentLawyer = admins.get(0);
                } else {
                    List<User> activeLawyers = LawyerDaoImpl.getInstance().getActiveLawyers();
                    if (!activeLawyers.isEmpty()) {
                        currentLawyer = activeLawyers.get(0);
                    }
                }
            } catch (Exception e) {
                logger.error("Error fetching lawyer for security settings", e);
            }
        }

        if (currentLawyer != null) {
            currentUserLabel.setText("الحساب: " + currentLawyer.getName() + " (@" + currentLawyer.getCompanyName() + ")");

            // Emergency Recovery Key Status/Generation
            if (currentLawyer.getCountry() == null || currentLawyer.getCountry().isEmpty()) {
                recoveryKey = LawyerAuth.generateLicenseKey();
                recoveryKeyField.setText(recoveryKey);
                // Save automatically
                try {
                    // The stored question and answer hash are kept with the new key.
                    LawyerDaoImpl.getInstance().updateRecoveryData(currentLawyer.getId(),
                            LawyerAuth.hashNormalizedAlphanumeric(recoveryKey), currentLawyer.getFax(), currentLawyer.getWebsite());
                    // The in-memory user gets the same hash, so a later security-question save
                    // sends this key hash back unchanged.
                    currentLawyer.setCountry(LawyerAuth.hashNormalizedAlphanumeric(recoveryKey));
                } catch (Exception ex) {
                    logger.error("Error auto-saving generated recovery key", ex);
                    // Clearing the key and showing the masked text makes copy and save-to-file
                    // refuse, since both reject any text containing "•".
                    recoveryKey = null;
                    recoveryKeyField.setText("••••-••••-••••-••••");
                    showStatus("تعذر حفظ مفتاح الاسترداد، يرجى توليد مفتاح جديد", true);
                }
            } else {
                // Only a hash is stored, so an existing key can't be shown; the user must
                // regenerate it to see or copy it.
                recoveryKeyField.setText("••••-••••-••••-•••• (مفتاح نشط ومحفوظ)");
            }

            // Security Question
            if (currentLawyer.getFax() != null && !currentLawyer.getFax().isEmpty()) {
                // If it matches one of our predefined questions, select it. Else, treat as custom.
                if (securityQuestionComboBox.getItems().contains(currentLawyer.getFax())) {
                    securityQuestionComboBox.setValue(currentLawyer.getFax());
                } else {
                    // A stored question not in the list is shown through the custom entry. The
                    // custom controls are revealed here directly, in case the value listener does
                    // not fire.
                    securityQuestionComboBox.setValue("سؤال مخصص...");
                    customQuestionLabel.setVisible(true);
                    customQuestionLabel.setManaged(true);
                    customQuestionField.setVisible(true);
                    customQuestionField.setManaged(true);
                    customQuestionField.setText(currentLawyer.getFax());
                }
            }
        }
    }

    private void setupSecurityQuestions() {
        List<String> questions = List.of(
                "ما هو اسم أول مدرسة ابتدائية درست بها؟",
                "ما هي المدينة أو القرية التي ولدت بها؟",
                "ما هو اسم أول سيارة أو هاتف اقتنيته؟",
                "ما هو لقب العائلة أو كنية طفولتك؟",
                "سؤال مخصص..."
        );
        // The custom entry comes last in the list, and the listener below treats it as the signal
        // to show the free-text question field.
        securityQuestionComboBox.setItems(FXCollections.observableArrayList(questions));

        securityQuestionComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            // This exact string is also compared in loadCurrentLawyer and
            // handleSaveSecurityQuestion, so all three must stay identical.
            boolean isCustom = "سؤال مخصص...".equals(newVal);
            customQuestionLabel.setVisible(isCustom);
            customQuestionLabel.setManaged(isCustom);
            customQuestionField.setVisible(isCustom);
            customQuestionField.setManaged(isCustom);
            if (isCustom) {
                customQuestionField.requestFocus();
            }
        });
    }

    // ==================== HANDLERS ====================

    @FXML
    private void handleUpdatePassword() {
        hideStatus();

        if (currentLawyer == null) return;

        String currentPassword = currentPasswordField.getText();
        String newPassword = newPasswordField.getText();
        String confirmPassword = confirmPasswordField.getText();

        // Validate presence, length and confirmation
        if (currentPassword == null || currentPassword.isEmpty()) {
            showStatus("الرجاء إدخال كلمة المرور الحالية للتأكيد", true);
            currentPasswordField.requestFocus();
            return;
        }
        // The length check counts chars: "abc12" (5) is rejected, "abc123" (6) passes. A null text
        // is also rejected here.
        if (newPassword == null || newPassword.length() < 6) {
            showStatus("كلمة المرور الجديدة يجب أن تكون 6 أحرف على الأقل", true);
            newPasswordField.requestFocus();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showStatus("كلمتا المرور غير متطابقتين", true);
            confirmPasswordField.requestFocus();
            return;
        }

        // Disabling the button blocks a second submit while the task runs; both onSuccess and
        // onError re-enable it.
        updatePasswordButton.setDisable(true);
        updatePasswordButton.setText("جاري التحديث...");

        BackgroundTask.<Boolean>of(() -> {
            try {
                // Verify current password
                boolean isValid;
                // The format of the stored hash picks the verifier. PBKDF2 hashes are checked
                // directly; otherwise the SHA-256 check also takes the postal-code value with the
                // hash.
                if (LawyerAuth.isPbkdf2Hash(currentLawyer.getCommercialRegister())) {
                    isValid = LawyerAuth.verifyPbkdf2(currentPassword, currentLawyer.getCommercialRegister());
                } else {
                    isValid = LawyerAuth.verifySha256Password(currentPassword, currentLawyer.getPostalCode(), currentLawyer.getCommercialRegister());
                }

                // A wrong current password is returned as false, not thrown, so onSuccess shows
                // "incorrect password" rather than the generic error text.
                if (!isValid) return false;

                // Update to new password
                LawyerAuth.resetPassword(currentLawyer.getId(), newPassword);

                // Re-sync backing user info
                User updated = LawyerDaoImpl.getInstance().getLawyerById(currentLawyer.getId());
                // The account is reloaded so the in-memory password hash matches the new one, and
                // a second change in the same dialog verifies against it.
                if (updated != null) {
                    currentLawyer = updated;
                    // The session user is replaced only when it is the same account, because
                    // currentLawyer may be a fallback admin or active lawyer.
                    if (LawyerAuth.getCurrentLawyer() != null && LawyerAuth.getCurrentLawyer().getId() == updated.getId()) {
                        LawyerAuth.setCurrentLawyer(updated);
                    }
                }
                return true;
            } catch (SQLException e) {
                // SQLException is checked and can't escape the lambda, so it is wrapped to reach
                // onError.
                throw new RuntimeException(e);
            }
        })
        .setName("تحديث كلمة المرور")
        .onSuccess(isUpdated -> {
            updatePasswordButton.setDisable(false);
            updatePasswordButton.setText("تحديث كلمة المرور");
            // Boolean.TRUE.equals treats a null result as failure instead of throwing on unboxing.
            if (Boolean.TRUE.equals(isUpdated)) {
                currentPasswordField.clear();
                newPasswordField.clear();
                confirmPasswordField.clear();
                showStatus("✔ تم تحديث كلمة المرور بنجاح!", false);
            } else {
                showStatus("كلمة المرور الحالية غير صحيحة", true);
                currentPasswordField.requestFocus();
            }
        })
        .onError(e -> {
            updatePasswordButton.setDisable(false);
            updatePasswordButton.setText("تحديث كلمة المرور");
            logger.error("Error updating password", e);
            showStatus("حدث خطأ أثناء التحديث: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleRegenerateKey() {
        hideStatus();

        if (currentLawyer == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد توليد مفتاح جديد");
        confirm.setHeaderText("توليد مفتاح استرداد طوارئ جديد");
        confirm.setContentText("سيتم استبدال المفتاح السابق بالمفتاح الجديد.\nيرجى التأكد من نسخه أو حفظه.");
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the alert without a button gives an empty Optional, which counts as CANCEL and
        // aborts.
        if (result.orElse(ButtonType.CANCEL) != ButtonType.OK) return;

        // The key is generated and shown before the task starts, so the background code hashes the
        // same value the user sees.
        recoveryKey = LawyerAuth.generateLicenseKey();
        recoveryKeyField.setText(recoveryKey);

        // Save to database in background
        BackgroundTask.<Void>ofRunnable(() -> {
            try {
                // The stored question and answer hash are kept with the new key.
                LawyerDaoImpl.getInstance().updateRecoveryData(currentLawyer.getId(),
                        LawyerAuth.hashNormalizedAlphanumeric(recoveryKey), currentLawyer.getFax(), currentLawyer.getWebsite());
                // The question and answer hash are sent unchanged from memory, so only the key
                // hash changes in the database.
                currentLawyer.setCountry(LawyerAuth.hashNormalizedAlphanumeric(recoveryKey));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .setName("توليد مفتاح استرداد جديد")
        .onSuccess(v -> {
            showStatus("✔ تم توليد وحفظ مفتاح الاسترداد الجديد بنجاح. احفظه الآن!", false);
        })
        .onError(e -> {
            logger.error("Failed to regenerate recovery key", e);
            showStatus("تعذر حفظ المفتاح الجديد: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleCopyRecoveryKey() {
        // If no plain key is held, the field text is used instead, but masked text is refused
        // below.
        String keyToCopy = recoveryKey;
        if (keyToCopy == null || keyToCopy.isEmpty()) {
            keyToCopy = recoveryKeyField.getText();
        }

        // Masked placeholders always contain "•" and a real key is not expected to, so this one
        // check tells the two apart.
        if (keyToCopy == null || keyToCopy.contains("•")) {
            showStatus("يرجى توليد مفتاح جديد لعرضه ونسخه", true);
            return;
        }

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(keyToCopy);
        clipboard.setContent(content);

        copyKeyButton.setText("✔ تم النسخ");
        // The reset waits on a separate thread so the FX thread isn't blocked for 2000 ms; the
        // label change itself goes back through runLater.
        Platform.runLater(() -> {
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                    Platform.runLater(() -> copyKeyButton.setText("📋 نسخ المفتاح"));
                } catch (InterruptedException ignored) {}
            }).start();
        });
    }

    @FXML
    private void handleSaveRecoveryKeyFile() {
        String keyToSave = recoveryKey;
        if (keyToSave == null || keyToSave.isEmpty()) {
            keyToSave = recoveryKeyField.getText();
        }

        // Uses the same masked-text rule as copying, so only a key generated in this dialog can be
        // written to a file.
        if (keyToSave == null || keyToSave.contains("•")) {
            showStatus("يرجى الضغط على 'توليد مفتاح جديد' لحفظه في ملف", true);
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("حفظ مفتاح أمان الطوارئ");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ملف نصي (*.txt)", "*.txt"));
        fileChooser.setInitialFileName("مفتاح_طوارئ_برنامج_المحامي.txt");
        
        // showSaveDialog returns null when the user cancels, and nothing is written.
        File file = fileChooser.showSaveDialog(saveKeyFileButton.getScene().getWindow());
        if (file == null) return;

        // The file holds the plain key together with the account name and username. If no account
        // is loaded, both of those lines are left blank.
        String content = "===================================================\n" +
                "برنامج المحامي - مفتاح الأمان والاسترداد في حالات الطوارئ\n" +
                "===================================================\n" +
                "المحامي: " + (currentLawyer != null ? currentLawyer.getName() : "") + "\n" +
                "اسم المستخدم: " + (currentLawyer != null ? currentLawyer.getCompanyName() : "") + "\n" +
                "مفتاح الاسترداد الرئيسي: " + keyToSave + "\n" +
                "تاريخ الإنشاء: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "\n" +
                "---------------------------------------------------\n" +
                "تنبيه هام:\n" +
                "احفظ هذا الملف في مكان آمن أو على وسيط تخزين خارجي (فلاشة).\n" +
                "يمكّنك هذا المفتاح من استعادة حسابك والوصول لبياناتك وقضاياك\n" +
                "في أي وقت في حال نسيان اسم المستخدم أو كلمة المرور.\n" +
                "===================================================\n";

        try {
            // Files.writeString encodes as UTF-8 by default, which keeps the Arabic text intact.
            // It creates or overwrites the chosen file.
            Files.writeString(file.toPath(), content);
            saveKeyFileButton.setText("✔ تم الحفظ");
            showStatus("✔ تم حفظ ملف المفتاح بنجاح في: " + file.getName(), false);
        } catch (Exception e) {
            logger.error("Failed to save recovery key file", e);
            showStatus("تعذر حفظ الملف: " + e.getMessage(), true);
        }
    }

    @FXML
    private void handleSaveSecurityQuestion() {
        hideStatus();

        if (currentLawyer == null) return;

        // Question stays null when nothing is selected or the custom field is null. With the
        // custom entry chosen, it is the trimmed custom text, so "  x " becomes "x".
        String question = null;
        if (securityQuestionComboBox.getValue() != null) {
            if ("سؤال مخصص...".equals(securityQuestionComboBox.getValue())) {
                question = customQuestionField.getText() != null ? customQuestionField.getText().trim() : null;
            } else {
                question = securityQuestionComboBox.getValue();
            }
        }

        // The answer is trimmed and a null becomes "", so whitespace-only answers fail the empty
        // check below.
        String answer = securityAnswerField.getText() != null ? securityAnswerField.getText().trim() : "";

        if (question == null || question.isEmpty()) {
            showStatus("الرجاء اختيار أو كتابة سؤال الأمان", true);
            return;
        }

        if (answer.isEmpty()) {
            showStatus("الرجاء إدخال إجابة سؤال الأمان", true);
            securityAnswerField.requestFocus();
            return;
        }

        saveSecurityQuestionButton.setDisable(true);
        saveSecurityQuestionButton.setText("جاري الحفظ...");

        final String finalQuestion = question;
        BackgroundTask.<Void>ofRunnable(() -> {
            try {
                // Only a hash of the answer is stored. The current key hash from memory is passed
                // through so the recovery key is kept.
                String answerHash = LawyerAuth.hashNormalizedText(answer);
                LawyerDaoImpl.getInstance().updateRecoveryData(currentLawyer.getId(),
                        currentLawyer.getCountry(), finalQuestion, answerHash);
                // Updating the in-memory user lets a later key regeneration resend this question
                // and answer hash.
                currentLawyer.setFax(finalQuestion);
                currentLawyer.setWebsite(answerHash);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .setName("حفظ سؤال الأمان")
        .onSuccess(v -> {
            saveSecurityQuestionButton.setDisable(false);
            saveSecurityQuestionButton.setText("حفظ سؤال الأمان");
            // Only the answer is cleared; the chosen question stays visible as confirmation of
            // what was saved.
            securityAnswerField.clear();
            showStatus("✔ تم حفظ سؤال وجواب الأمان بنجاح!", false);
        })
        .onError(e -> {
            saveSecurityQuestionButton.setDisable(false);
            saveSecurityQuestionButton.setText("حفظ سؤال الأمان");
            logger.error("Failed to save security question", e);
            showStatus("تعذر حفظ سؤال الأمان: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleClose() {
        // dialogStage is null until setDialogStage is called, and then Close does nothing.
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    /**
     * Colours come from stylesheet lookup variables, so the -status-* names must be defined in the
     * scene's CSS. The null check lets the method run when the label is not injected.
     */
    private void showStatus(String message, boolean isError) {
        if (statusLabel != null) {
            statusLabel.setText(message);
            statusLabel.setVisible(true);
            statusLabel.setManaged(true);
            if (isError) {
                statusLabel.setStyle("-fx-text-fill: -status-danger; -fx-background-color: -status-danger-bg; -fx-border-color: -status-danger;");
            } else {
                statusLabel.setStyle("-fx-text-fill: -status-success; -fx-background-color: -status-success-bg; -fx-border-color: -status-success;");
            }
        }
    }

    /**
     * setManaged(false) as well as hiding lets the layout reclaim the label's space instead of
     * leaving a blank gap.
     */
    private void hideStatus() {
        if (statusLabel != null) {
            statusLabel.setVisible(false);
            statusLabel.setManaged(false);
        }
    }
}
