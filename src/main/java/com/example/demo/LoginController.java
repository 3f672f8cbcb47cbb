/*
 * Runs the login dialog: it checks the entered identifier and password, then calls
 * LawyerAuth.login through a BackgroundTask after a delay that grows with consecutive failures. A
 * success writes an audit entry, sets the logged-in flag and closes the login stage. A failure
 * increments a shared counter that picks the error text and, from the fifth failure on, starts a
 * 30-second countdown that disables the form. The account recovery dialog is a second way to
 * finish logging in. The caller reads isLoggedIn after the stage closes.
 */
package com.example.demo;

import com.example.demo.model.User;
import com.example.demo.service.AuditLogService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawyerAuth;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the login dialog.
 */
public class LoginController {

    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    @FXML
    private StackPane loginRoot;
    @FXML
    private ImageView logoImage;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    /**
     * Plain-text twin of passwordField, bound to it in initialize; the toggle keeps only one of
     * the two visible and managed at a time.
     */
    @FXML
    private TextField passwordTextField;
    @FXML
    private Button togglePasswordBtn;
    @FXML
    private Button loginButton;
    @FXML
    private Label errorLabel;
    @FXML
    private Label lockoutLabel;
    @FXML
    private Button forgotCredentialsButton;

    /**
     * Closed on a successful login or a completed recovery; if setLoginStage was never called,
     * nothing closes the window.
     */
    private Stage loginStage;
    /**
     * Becomes true only after a credential match or a completed recovery, and is never reset to
     * false here.
     */
    private boolean loggedIn = false;

    /**
     * Counts consecutive failures and is reset only by a successful login, not when a lockout
     * ends, so it keeps driving both the delay and the lockout.
     */
    private int failedAttempts = 0;
    /**
     * A positive value means a lockout is running and handleLogin refuses to submit.
     */
    private int lockoutSeconds = 0;
    private Timeline lockoutTimeline;

    @FXML
    public void initialize() {
        clearError();
        loadLogo();
        
        // Bind the plain text field to the password field so they stay in sync
        if (passwordTextField != null && passwordField != null) {
            // handleLogin reads only passwordField, so this binding makes text typed while the
            // plain field is showing count as the password.
            passwordTextField.textProperty().bindBidirectional(passwordField.textProperty());
            
            // Allow Enter in the plain text field to submit as well
            passwordTextField.setOnAction(e -> handleLogin());
        }
        
        // Submit on Enter in the password and username fields
        if (passwordField != null) {
            passwordField.setOnAction(e -> handleLogin());
        }
        if (usernameField != null) {
            usernameField.setOnAction(e -> handleLogin());
        }
        
        // Request focus to username field
        Platform.runLater(() -> usernameField.requestFocus());
    }

    /**
     * A null byte array leaves the image empty, and any exception is only logged, so the login
     * screen still works without a logo.
     */
    private void loadLogo() {
        try {
            byte[] bytes = LogoManager.getVerticalLogoBytes();
            if (bytes != null) {
                logoImage.setImage(new Image(new java.io.ByteArrayInputStream(bytes)));
            }
        } catch (Exception e) {
            logger.warn("Failed to load logo on login screen: {}", e.getMessage());
        }
    }

    public void setLoginStage(Stage loginStage) {
        this.loginStage = loginStage;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    @FXML
    private void handleTogglePasswordVisibility() {
        if (passwordTextField == null || passwordField == null) return;
        
        // The currently visible field decides the direction; setManaged(false) stops the hidden
        // field from taking layout space.
        if (passwordTextField.isVisible()) {
            // Switch to hidden mode (PasswordField)
            passwordTextField.setVisible(false);
            passwordTextField.setManaged(false);
            passwordField.setVisible(true);
            passwordField.setManaged(true);
            togglePasswordBtn.setText("👁 إظهار");
            passwordField.requestFocus();
            // Put caret at end
            passwordField.positionCaret(passwordField.getText().length());
        } else {
            // Switch to visible mode (TextField)
            passwordField.setVisible(false);
            passwordField.setManaged(false);
            passwordTextField.setVisible(true);
            passwordTextField.setManaged(true);
            togglePasswordBtn.setText("🙈 إخفاء");
            passwordTextField.requestFocus();
            // Put caret at end
            passwordTextField.positionCaret(passwordTextField.getText().length());
        }
    }

    @FXML
    private void handleLogin() {
        // Enter can still reach this handler while the lockout countdown runs, so the remaining
        // seconds are checked before anything else.
        if (lockoutSeconds > 0) {
            showError("تم إيقاف المحاولات مؤقتاً لحماية الحساب. يرجى الانتظار أو استخدام زر الاستعادة.");
            return;
        }

        String username = usernameField.getText();
        String password = passwordField.getText();

        // Trimming is used only for the emptiness check; the untrimmed username is what goes to
        // LawyerAuth.login, and a whitespace-only password passes.
        if (username == null || username.trim().isEmpty()) {
            showError("الرجاء إدخال اسم المستخدم أو الهاتف أو البريد أو الرقم القومي");
            usernameField.requestFocus();
            return;
        }

        if (password == null || password.isEmpty()) {
            showError("الرجاء إدخال كلمة المرور");
            if (passwordField.isVisible()) {
                passwordField.requestFocus();
            } else {
                passwordTextField.requestFocus();
            }
            return;
        }

        clearError();
        // The form stays disabled while the check is pending, so repeated Enter presses cannot
        // start a second login.
        setFormDisabled(true);

        // Anti-Brute-Force Delay
        int delayMs = failedAttempts >= 3 ? Math.min(1000 + (failedAttempts - 3) * 500, 3000) : 100;

        // The delay computed above is 100 ms below three failures; from three it is 1000 ms plus
        // 500 ms per further failure, capped at 3000 ms, e.g. 3 gives 1000, 4 gives 1500, 5 gives
        // 2000, 7 gives 3000. The sleep happens inside the task's supplier.
        BackgroundTask.<User>of(() -> {
            try {
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
                return LawyerAuth.login(username, password);
            } catch (Exception e) {
                // Checked exceptions from sleep or login are wrapped here; onError unwraps them
                // again through getCause for the message.
                throw new RuntimeException(e);
            }
        })
        .setName("تسجيل الدخول")
        .onSuccess(lawyer -> {
            // The form is re-enabled before branching; the failure branch may disable it again
            // through startLockout.
            setFormDisabled(false);
            // A null lawyer means the credentials were rejected, not that an error occurred.
            if (lawyer != null) {
                failedAttempts = 0;
                loggedIn = true;
                logger.info("Login successful for identifier: {}", username);
                
                // Audit logging
                AuditLogService.getInstance().log("LOGIN_SUCCESS", "LAWYER", lawyer.getId(),
                        "دخول ناجح بالمعرف", lawyer.getName(), lawyer.getId(), null, null);
                
                if (loginStage != null) {
                    loginStage.close();
                }
            } else {
                // The counter is incremented before handleFailedLogin so its thresholds see this
                // attempt.
                failedAttempts++;
                AuditLogService.getInstance().log("LOGIN_FAIL", "LAWYER", null,
                        "محاولة دخول فاشلة بالمعرف: " + username, null, null, null, null);
                handleFailedLogin();
            }
        })
        .onError(ex -> {
            logger.error("Error during login", ex);
            setFormDisabled(false);
            // The cause is preferred because the supplier wraps the real exception in a
            // RuntimeException.
            Throwable err = ex.getCause() != null ? ex.getCause() : ex;
            showError("حدث خطأ أثناء تسجيل الدخول: " + (err.getMessage() != null ? err.getMessage() : ""));
        })
        .run();
    }

    private void handleFailedLogin() {
        passwordField.clear();
        passwordField.requestFocus();

        // Because the counter survives the lockout, the fifth failure and every later one each
        // start a new 30-second lockout.
        if (failedAttempts >= 5) {
            startLockout(30); // 30 seconds lockout
        } else if (failedAttempts >= 3) {
            showError("بيانات الدخول غير صحيحة (المحاولة " + failedAttempts + " من 5).\n" +
                      "إذا نسيت كلمة المرور أو اسم المستخدم، يمكنك استخدام خيار 'استعادة الحساب' بالأسفل.");
        } else {
            showError("اسم المستخدم أو كلمة المرور غير صحيحة");
        }
    }

    private void startLockout(int seconds) {
        lockoutSeconds = seconds;
        setFormDisabled(true);
        showLockoutMessage();

        // Any earlier countdown is stopped so two timelines never decrement lockoutSeconds at
        // once.
        if (lockoutTimeline != null) {
            lockoutTimeline.stop();
        }

        // Each one-second tick decrements the counter; with 30 seconds, ticks 1 to 29 refresh the
        // label and tick 30 reaches zero, re-enables the form and hides the label.
        lockoutTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            lockoutSeconds--;
            if (lockoutSeconds <= 0) {
                lockoutTimeline.stop();
                setFormDisabled(false);
                hideLockoutMessage();
                showError("يمكنك الآن المحاولة مجدداً، أو استخدام استعادة الحساب.");
            } else {
                showLockoutMessage();
            }
        }));
        // The cycle count equals the starting seconds, so the timeline ends on the same tick that
        // brings lockoutSeconds to zero.
        lockoutTimeline.setCycleCount(seconds);
        lockoutTimeline.play();
    }

    private void showLockoutMessage() {
        if (lockoutLabel != null) {
            lockoutLabel.setText("⏳ تم إيقاف المحاولات مؤقتاً لحماية الحساب. إعادة المحاولة بعد: " + lockoutSeconds + " ثانية");
            lockoutLabel.setVisible(true);
            lockoutLabel.setManaged(true);
        }
    }

    private void hideLockoutMessage() {
        if (lockoutLabel != null) {
            lockoutLabel.setVisible(false);
            lockoutLabel.setManaged(false);
        }
    }

    @FXML
    private void handleOpenAccountRecovery() {
        try {
            // The FXML is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("account-recovery-dialog.fxml"));
            Parent root = loader.load();
            
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("مركز استعادة الحساب والطوارئ - AlMohamy");
            dialogStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            // The login window owns the modal dialog, which requires loginRoot to be attached to a
            // showing scene.
            dialogStage.initOwner(loginRoot.getScene().getWindow());
            dialogStage.setScene(scene);
            dialogStage.setResizable(false);
            dialogStage.centerOnScreen();
            
            AccountRecoveryDialogController controller = loader.getController();
            controller.setStage(dialogStage);
            
            // This blocks until the recovery dialog closes, so the result check below sees its
            // final state.
            dialogStage.showAndWait();
            
            // A completed reset is treated as a login, without going through the credential check
            // or the audit log.
            if (controller.isResetComplete()) {
                loggedIn = true;
                logger.info("Login succeeded via Account Recovery dialog.");
                if (loginStage != null) {
                    loginStage.close();
                }
            }
        } catch (IOException e) {
            logger.error("Failed to open account recovery dialog", e);
            showError("تعذر فتح نافذة الاستعادة: " + e.getMessage());
        }
    }

    private void setFormDisabled(boolean disabled) {
        loginButton.setDisable(disabled);
        usernameField.setDisable(disabled);
        passwordField.setDisable(disabled);
        if (passwordTextField != null) {
            passwordTextField.setDisable(disabled);
        }
        // The button text shows a pending state while disabled; it also reads this way during a
        // lockout.
        loginButton.setText(disabled ? "جاري التحقق..." : "دخول");
    }

    private void showError(String message) {
        if (errorLabel != null) {
            errorLabel.setText(message);
            errorLabel.setVisible(true);
            errorLabel.setManaged(true);
        }
    }

    /**
     * Only visibility and layout space are cleared; the old text stays until showError replaces
     * it.
     */
    private void clearError() {
        if (errorLabel != null) {
            errorLabel.setVisible(false);
            errorLabel.setManaged(false);
        }
    }
}
