/*
 * Drives a password-recovery dialog that offers four routes: a recovery key checked against stored
 * hashes, a security question and answer, a lookup by professional credentials, and a plain copy
 * of the database file. The first three routes check identity through background work, reveal a
 * reset box, and then pass through passwordsValid and resetPassword. resetPassword writes the new
 * password, reloads the account and makes it the current lawyer. Between clicks, the matched
 * account is held in the combo box, recoveredUser or professionalUser, and each save handler
 * returns early while no account is held. Once a reset succeeds, the caller reads isResetComplete
 * and getResetUser after the stage given to setStage is closed.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawyerAuth;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountRecoveryDialogController {
    private static final Logger logger = LoggerFactory.getLogger(AccountRecoveryDialogController.class);

    @FXML private TabPane recoveryTabPane;
    @FXML private Label statusLabel;

    // Tab 1: Recovery Key
    @FXML private TextField recoveryKeyInput;
    @FXML private Button verifyKeyButton;
    @FXML private VBox keyResetBox;
    @FXML private ComboBox<User> keyAdminsComboBox;
    @FXML private PasswordField keyNewPasswordField;
    @FXML private PasswordField keyConfirmPasswordField;
    @FXML private Button keySavePasswordButton;

    // Tab 2: Security Question
    @FXML private TextField questionIdentifierField;
    @FXML private Button fetchQuestionButton;
    @FXML private VBox questionAnswerBox;
    @FXML private Label displayedQuestionLabel;
    @FXML private TextField securityAnswerField;
    @FXML private Button verifyAnswerButton;
    @FXML private VBox questionResetBox;
    @FXML private Label questionUsernameLabel;
    @FXML private PasswordField questionNewPasswordField;
    @FXML private PasswordField questionConfirmPasswordField;
    @FXML private Button questionSavePasswordButton;
    /**
     * Set only when the fetched account has both a question and a stored answer. Both
     * handleVerifySecurityAnswer and handleSavePasswordFromQuestion read it and do nothing while
     * it is null.
     */
    private User recoveredUser = null;

    // Tab 3: Professional Credentials
    @FXML private TextField profNationalIdField;
    @FXML private TextField profBarNumberField;
    @FXML private TextField profPhoneField;
    @FXML private Button profVerifyButton;
    @FXML private VBox profResetBox;
    @FXML private Label profUsernameLabel;
    @FXML private PasswordField profNewPasswordField;
    @FXML private PasswordField profConfirmPasswordField;
    @FXML private Button profSavePasswordButton;
    /**
     * Set when the credential lookup returns an account. handleSavePasswordFromProf returns early
     * while it is still null.
     */
    private User professionalUser = null;

    // Tab 4: Database Export
    @FXML private Button exportDbButton;
    @FXML private Label exportStatusLabel;

    @FXML private Button closeButton;

    private Stage stage;
    /**
     * resetComplete and resetUser are written only in resetPassword's success callback, so they
     * stay false and null if the dialog is closed without a reset.
     */
    private boolean resetComplete = false;
    private User resetUser = null;

    /**
     * Hides the status label and makes the closed combo box, its popup cells and its converter all
     * render accounts through describeAccount, so each account reads the same everywhere.
     */
    @FXML
    private void initialize() {
        hideStatus();
        keyAdminsComboBox.setPromptText("اختر الحساب...");
        keyAdminsComboBox.setConverter(new StringConverter<User>() {
            @Override
            public String toString(User lawyer) {
                return describeAccount(lawyer);
            }

            @Override
            public User fromString(String string) {
                // The combo box is used only for picking, never for typing, so converting text
                // back to an account is never needed and returns null.
                return null;
            }
        });
        keyAdminsComboBox.setButtonCell(new ListCell<User>() {
            @Override
            protected void updateItem(User item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the list scrolls, so an empty cell must have its text
                // cleared or it would keep showing an earlier account.
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(describeAccount(item));
                }
                setGraphic(null);
            }
        });
        keyAdminsComboBox.setCellFactory(lv -> new ListCell<User>() {
            @Override
            protected void updateItem(User item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(describeAccount(item));
                    setGraphic(null);
                }
            }
        });
    }

    private String describeAccount(User lawyer) {
        if (lawyer == null) return null;
        String name = lawyer.getName() != null && !lawyer.getName().trim().isEmpty()
                ? lawyer.getName().trim() : "محامي #" + lawyer.getId();
        String office = lawyer.getCompanyName() != null && !lawyer.getCompanyName().trim().isEmpty()
                ? " (@" + lawyer.getCompanyName().trim() + ")" : "";
        return name + office;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isResetComplete() {
        return resetComplete;
    }

    public User getResetUser() {
        return resetUser;
    }

    // ============== Tab 1: Emergency Recovery Key ==============
    @FXML
    private void handleVerifyRecoveryKey() {
        hideStatus();
        // A null field counts as empty. Trimming means input made only of spaces is rejected here
        // without reaching the background check.
        String key = recoveryKeyInput.getText() != null ? recoveryKeyInput.getText().trim() : "";
        if (key.isEmpty()) {
            showStatus("الرجاء إدخال مفتاح الاسترداد", true);
            return;
        }

        // The button stays disabled until one of the callbacks runs, so the key cannot be checked
        // twice at the same time.
        verifyKeyButton.setDisable(true);
        BackgroundTask.of(() -> {
            try {
                // Check admins first
                List<User> admins = LawyerDaoImpl.getInstance().getAdminLawyers();
                // Admin accounts are tried first. Active lawyers are loaded instead only when no
                // admin exists.
                if (admins.isEmpty()) {
                    // Fallback to any active lawyers
                    admins = LawyerDaoImpl.getInstance().getActiveLawyers();
                }

                User match = null;
                for (User a : admins) {
                    // The value from getCountry() is the stored hash the key is tested against.
                    // Accounts with a null value are skipped, and the loop stops at the first
                    // match.
                    if (a.getCountry() != null && LawyerAuth.verifyAlphanumericHash(key, a.getCountry())) {
                        match = a;
                        break;
                    }
                }

                // If no admin matches, check all lawyers
                if (match == null) {
                    // This second pass scans every lawyer. Accounts from the first list are
                    // checked again here.
                    List<User> all = LawyerDaoImpl.getInstance().getAllLawyers();
                    for (User a : all) {
                        if (a.getCountry() != null && LawyerAuth.verifyAlphanumericHash(key, a.getCountry())) {
                            match = a;
                            break;
                        }
                    }
                }

                // The result is wrapped as a list with zero or one element, so the success
                // callback can hand it straight to the combo box.
                return (match != null) ? List.of(match) : List.<User>of();
            } catch (SQLException e) {
                // The checked SQLException is wrapped so it can leave the lambda and reach
                // onError.
                throw new RuntimeException(e);
            }
        })
        .setName("التحقق من مفتاح الاسترداد")
        .onSuccess(matched -> {
            verifyKeyButton.setDisable(false);
            if (matched == null || matched.isEmpty()) {
                showStatus("مفتاح الاسترداد غير صحيح أو غير مسجل", true);
                keyResetBox.setVisible(false);
                keyResetBox.setManaged(false);
            } else {
                showStatus("تم التحقق من مفتاح الاسترداد بنجاح!", false);
                // With a single match, selectFirst makes getValue non-null, so the save step can
                // go ahead without the user picking anything.
                keyAdminsComboBox.setItems(FXCollections.observableArrayList(matched));
                keyAdminsComboBox.getSelectionModel().selectFirst();
                keyResetBox.setVisible(true);
                keyResetBox.setManaged(true);
                keyNewPasswordField.requestFocus();
            }
        })
        .onError(e -> {
            verifyKeyButton.setDisable(false);
            logger.error("Error verifying recovery key", e);
            showStatus("حدث خطأ أثناء التحقق: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleSavePasswordFromKey() {
        // This stays null until a key has been verified, because the combo box has no items before
        // that.
        User selected = keyAdminsComboBox.getValue();
        if (selected == null) {
            showStatus("الرجاء اختيار الحساب", true);
            return;
        }
        String newPass = keyNewPasswordField.getText();
        String confirmPass = keyConfirmPasswordField.getText();
        if (!passwordsValid(newPass, confirmPass)) return;

        resetPassword(selected, newPass, keySavePasswordButton);
    }

    // ============== Tab 2: Security Question ==============
    @FXML
    private void handleFetchSecurityQuestion() {
        hideStatus();
        // A single identifier is sent to getLawyerByIdentifier, which decides how it is matched.
        String id = questionIdentifierField.getText() != null ? questionIdentifierField.getText().trim() : "";
        if (id.isEmpty()) {
            showStatus("الرجاء إدخال اسم المستخدم أو الهاتف أو البريد", true);
            return;
        }

        fetchQuestionButton.setDisable(true);
        BackgroundTask.of(() -> {
            try {
                return LawyerDaoImpl.getInstance().getLawyerByIdentifier(id);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .setName("استرجاع سؤال الأمان")
        .onSuccess(user -> {
            fetchQuestionButton.setDisable(false);
            if (user == null) {
                showStatus("لم يتم العثور على أي حساب يطابق هذا المعرف", true);
                questionAnswerBox.setVisible(false);
                questionAnswerBox.setManaged(false);
            } else {
                // The question route needs a non-blank getFax() as the question text and a
                // non-null getWebsite() as the stored answer. If either is missing, the user is
                // pointed to the other routes.
                if (user.getFax() == null || user.getFax().trim().isEmpty() || user.getWebsite() == null) {
                    showStatus("هذا الحساب لم يقم بتعيين سؤال أمان مسبقاً. استخدم مفتاح الطوارئ أو إثبات الهوية.", true);
                    questionAnswerBox.setVisible(false);
                    questionAnswerBox.setManaged(false);
                } else {
                    recoveredUser = user;
                    displayedQuestionLabel.setText(user.getFax());
                    questionAnswerBox.setVisible(true);
                    questionAnswerBox.setManaged(true);
                    // The reset box is hidden again so a box left open from an earlier account
                    // cannot be used with the newly fetched one.
                    questionResetBox.setVisible(false);
                    questionResetBox.setManaged(false);
                    securityAnswerField.clear();
                    securityAnswerField.requestFocus();
                    showStatus("تم العثور على سؤال الأمان الخاص بالحساب", false);
                }
            }
        })
        .onError(e -> {
            fetchQuestionButton.setDisable(false);
            logger.error("Error fetching security question", e);
            showStatus("حدث خطأ أثناء البحث: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleVerifySecurityAnswer() {
        hideStatus();
        // The fetch step must succeed first; otherwise this click does nothing and shows no
        // message.
        if (recoveredUser == null) return;
        String answer = securityAnswerField.getText() != null ? securityAnswerField.getText().trim() : "";
        if (answer.isEmpty()) {
            showStatus("الرجاء إدخال إجابة سؤال الأمان", true);
            return;
        }

        verifyAnswerButton.setDisable(true);
        BackgroundTask.of(() -> {
            // The trimmed answer is compared through verifyNormalizedText against the stored value
            // from getWebsite(), off the UI thread.
            return LawyerAuth.verifyNormalizedText(answer, recoveredUser.getWebsite());
        })
        .setName("التحقق من إجابة الأمان")
        .onSuccess(isValid -> {
            verifyAnswerButton.setDisable(false);
            // Boolean.TRUE.equals treats a null result as a wrong answer instead of throwing.
            if (Boolean.TRUE.equals(isValid)) {
                showStatus("إجابة الأمان صحيحة!", false);
                questionUsernameLabel.setText("اسم المستخدم الخاص بك: " + recoveredUser.getCompanyName() + " (" + recoveredUser.getName() + ")");
                questionResetBox.setVisible(true);
                questionResetBox.setManaged(true);
                questionNewPasswordField.requestFocus();
            } else {
                showStatus("إجابة سؤال الأمان غير صحيحة، يرجى المحاولة مرة أخرى", true);
            }
        })
        .onError(e -> {
            verifyAnswerButton.setDisable(false);
            logger.error("Error verifying answer", e);
            showStatus("حدث خطأ أثناء فحص الإجابة: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleSavePasswordFromQuestion() {
        // The fields are read as typed and are not trimmed, so leading or trailing spaces become
        // part of the new password.
        if (recoveredUser == null) return;
        String newPass = questionNewPasswordField.getText();
        String confirmPass = questionConfirmPasswordField.getText();
        if (!passwordsValid(newPass, confirmPass)) return;

        resetPassword(recoveredUser, newPass, questionSavePasswordButton);
    }

    // ============== Tab 3: Professional Credentials ==============
    @FXML
    private void handleVerifyProfessional() {
        hideStatus();
        String nid = profNationalIdField.getText() != null ? profNationalIdField.getText().trim() : "";
        String bar = profBarNumberField.getText() != null ? profBarNumberField.getText().trim() : "";
        String phone = profPhoneField.getText() != null ? profPhoneField.getText().trim() : "";

        // Only the national ID and bar number are required. An empty phone is still passed to the
        // lookup as "".
        if (nid.isEmpty() || bar.isEmpty()) {
            showStatus("الرجاء إدخال الرقم القومي ورقم القيد بنقابة المحامين", true);
            return;
        }

        profVerifyButton.setDisable(true);
        BackgroundTask.of(() -> {
            try {
                return LawyerDaoImpl.getInstance().findAdminByProfessionalCredentials(nid, bar, phone);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .setName("التحقق من الهوية المهنية")
        .onSuccess(user -> {
            profVerifyButton.setDisable(false);
            if (user == null) {
                showStatus("لم يتم العثور على حساب مدير نشط يطابق هذه البيانات الرسمية", true);
                profResetBox.setVisible(false);
                profResetBox.setManaged(false);
            } else {
                // The account is kept here so the later save acts on this exact account, even if
                // the input fields change.
                professionalUser = user;
                showStatus("تم التحقق بنجاح من بيانات المحامي المسؤول!", false);
                profUsernameLabel.setText("اسم المستخدم الخاص بك: " + user.getCompanyName() + " (" + user.getName() + ")");
                profResetBox.setVisible(true);
                profResetBox.setManaged(true);
                profNewPasswordField.requestFocus();
            }
        })
        .onError(e -> {
            profVerifyButton.setDisable(false);
            logger.error("Error verifying professional credentials", e);
            showStatus("حدث خطأ أثناء التحقق: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleSavePasswordFromProf() {
        if (professionalUser == null) return;
        String newPass = profNewPasswordField.getText();
        String confirmPass = profConfirmPasswordField.getText();
        if (!passwordsValid(newPass, confirmPass)) return;

        resetPassword(professionalUser, newPass, profSavePasswordButton);
    }

    // ============== Tab 4: Database Export ==============
    @FXML
    private void handleExportDatabase() {
        hideStatus();
        // Only the fixed database path is checked. If that file is missing, no chooser opens.
        File sourceDb = AppPaths.databaseFile.toFile();
        if (!sourceDb.exists()) {
            showStatus("ملف قاعدة البيانات غير موجود في المسار الافتراضي", true);
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("حفظ نسخة احتياطية من قاعدة البيانات");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("قاعدة بيانات المحامي (*.db)", "*.db")
        );
        // The suggested name carries the current epoch milliseconds, so each export suggests a
        // different file.
        fileChooser.setInitialFileName("AlMohamy_Emergency_Backup_" + System.currentTimeMillis() + ".db");

        // The chooser is owned by the dialog's window, which requires the button to be attached to
        // a shown scene.
        Window window = exportDbButton.getScene().getWindow();
        File targetDb = fileChooser.showSaveDialog(window);
        // A null result means the chooser was cancelled, so the method returns without touching
        // the button or the status.
        if (targetDb == null) {
            return;
        }

        exportDbButton.setDisable(true);
        exportStatusLabel.setText("جاري نسخ وتصدير قاعدة البيانات...");

        BackgroundTask.ofRunnable(() -> {
            try {
                // REPLACE_EXISTING lets the copy overwrite a file the user picked in the chooser.
                // Without it, picking an existing file would throw.
                Files.copy(sourceDb.toPath(), targetDb.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Emergency database exported successfully to: {}", targetDb.getAbsolutePath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .setName("تصدير قاعدة بيانات الطوارئ")
        .onSuccess(v -> {
            exportDbButton.setDisable(false);
            exportStatusLabel.setText("✔ تم حفظ نسخة قاعدة البيانات بنجاح في:\n" + targetDb.getAbsolutePath());
            showStatus("تم تصدير قاعدة البيانات بنجاح! بيانات قضاياك آمنة ومحفوظة بالكامل.", false);
        })
        .onError(e -> {
            exportDbButton.setDisable(false);
            logger.error("Failed to export database", e);
            exportStatusLabel.setText("فشل التصدير: " + e.getMessage());
            showStatus("حدث خطأ أثناء تصدير ملف القاعدة: " + e.getMessage(), true);
        })
        .run();
    }

    /**
     * Shared by all three save handlers. It shows its own error message, so callers only return
     * when it gives false.
     */
    private boolean passwordsValid(String newPass, String confirmPass) {
        // The length is counted on the raw text. "abc12" (5 characters) is rejected, while
        // "abc123" passes this check.
        if (newPass == null || newPass.length() < 6) {
            showStatus("كلمة المرور يجب أن تكون 6 أحرف على الأقل", true);
            return false;
        }
        // equals is called on newPass, which is non-null by now, so a null confirmation is treated
        // as a mismatch and does not throw.
        if (!newPass.equals(confirmPass)) {
            showStatus("كلمتا المرور غير متطابقتين", true);
            return false;
        }
        return true;
    }

    private void resetPassword(User user, String newPass, Button saveBtn) {
        // The button that started the save is locked and relabelled so the reset cannot be sent
        // twice.
        saveBtn.setDisable(true);
        saveBtn.setText("جاري الحفظ...");

        BackgroundTask.ofRunnable(() -> {
            try {
                // The new password is written first, and only then is the account reloaded, so the
                // current-lawyer state follows the updated record.
                LawyerAuth.resetPassword(user.getId(), newPass);
                User fresh = LawyerDaoImpl.getInstance().getLawyerById(user.getId());
                // If the reload finds no row, the account object that was passed in is used
                // instead, so a current lawyer is always set after a successful reset.
                LawyerAuth.setCurrentLawyer(fresh != null ? fresh : user);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
        .setName("إعادة تعيين كلمة المرور")
        .onSuccess(v -> {
            saveBtn.setDisable(false);
            resetComplete = true;
            // The value is read back from LawyerAuth, so callers get whichever object was set
            // there: the reloaded one or the fallback.
            resetUser = LawyerAuth.getCurrentLawyer();
            showStatus("تم تغيير كلمة المرور وتسجيل الدخول بنجاح!", false);

            // The alert is deferred to a later UI pass. The stage is closed only after the user
            // dismisses the alert.
            javafx.application.Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("نجاح الاسترداد");
                alert.setHeaderText("تم استعادة الحساب بنجاح!");
                alert.setContentText("أهلاً بك يا أستاذ " + user.getName() + ".\nتم تعيين كلمة المرور الجديدة والدخول للنظام.");
                alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                alert.showAndWait();
                // A missing setStage call leaves the dialog open rather than throwing.
                if (stage != null) {
                    stage.close();
                }
            });
        })
        .onError(e -> {
            saveBtn.setDisable(false);
            // Only the failure path restores the original caption. On success the dialog is about
            // to close.
            saveBtn.setText("حفظ كلمة المرور وتسجيل الدخول");
            logger.error("Error resetting password", e);
            showStatus("فشل في حفظ كلمة المرور الجديدة: " + e.getMessage(), true);
        })
        .run();
    }

    @FXML
    private void handleClose() {
        if (stage != null) {
            stage.close();
        }
    }

    // --- Status Label Utilities ---
    private void showStatus(String message, boolean isError) {
        // Both status helpers do nothing if the label was not injected. setManaged keeps the
        // layout from reserving space for the label while it is hidden.
        if (statusLabel != null) {
            statusLabel.setText(message);
            statusLabel.setVisible(true);
            statusLabel.setManaged(true);
            // The style refers to the looked-up colours -status-danger and -status-success, which
            // must be defined in the active stylesheet for the colours to apply.
            if (isError) {
                statusLabel.setStyle("-fx-text-fill: -status-danger; -fx-background-color: -status-danger-bg; -fx-border-color: -status-danger;");
            } else {
                statusLabel.setStyle("-fx-text-fill: -status-success; -fx-background-color: -status-success-bg; -fx-border-color: -status-success;");
            }
        }
    }

    private void hideStatus() {
        if (statusLabel != null) {
            statusLabel.setVisible(false);
            statusLabel.setManaged(false);
        }
    }
}
