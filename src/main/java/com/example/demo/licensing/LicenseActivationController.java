/*
 * Drives the activation window, which offers three ways to activate: a trial, account sign-in, and
 * a transfer from another device. Trial and sign-in share runActivationAction, which locks the
 * buttons, shows an orange busy text, drops always-on-top while the action runs and handles its
 * result in a callback. Every successful path ends in onActivated, which sets the flag and closes
 * the window so the caller can read isActivated afterwards.
 */
package com.example.demo.licensing;

import com.example.demo.licensing.cloud.CloudFacade;

import java.awt.Desktop;
import java.net.URI;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * شاشة التفعيل الإلزامية.
 *
 * <p>تتيح بدء التجربة، أو التفعيل بحساب Google، أو نقل البرنامج من جهاز آخر.
 * سبب فتح الشاشة يُعرض عبر {@link #showReason(String)}. عند نجاح التفعيل
 * تُغلق النافذة فقط، ويمكن للمُستدعي معرفة النتيجة عبر {@link #isActivated()}.</p>
 */
public class LicenseActivationController {

    private static final Logger LOG =
            LoggerFactory.getLogger(LicenseActivationController.class);

    @FXML private Label  reasonLabel;
    @FXML private Button trialButton;
    @FXML private Button googleActivateButton;
    @FXML private Hyperlink transferLink;
    @FXML private Hyperlink contactLink;
    @FXML private Label  statusLabel;

    private Stage   stage;
    /**
     * Set only by onActivated; stays false if the window is closed any other way.
     */
    private boolean activated = false;

    /**
     * Lets trial and sign-in calls share one busy/result flow, as both take an owner window and a
     * boolean callback.
     */
    private interface ActivationAction {
        void start(Window owner, Consumer<Boolean> onDone);
    }

    @FXML
    public void initialize() {
        statusLabel.setText("");
    }

    public void showReason(String reason) {
        // Setting managed to false also frees the label's layout space, so a blank reason leaves
        // no gap.
        boolean has = reason != null && !reason.isBlank();
        reasonLabel.setText(has ? reason : "");
        reasonLabel.setVisible(has);
        reasonLabel.setManaged(has);
    }

    @FXML
    private void handleStartTrial() {
        runActivationAction(
            "جاري فتح المتصفح لتسجيل الدخول بحساب Google...",
            "لم تبدأ التجربة.",
            (owner, onDone) -> CloudFacade.startTrial(owner, onDone)
        );
    }

    @FXML
    private void handleGoogleActivate() {
        runActivationAction(
            "جاري فتح المتصفح لتسجيل الدخول بحساب Google...",
            "لم يكتمل التفعيل بحساب Google.",
            (owner, onDone) -> CloudFacade.activateWithGoogle(owner, onDone)
        );
    }

    @FXML
    private void handleTransferFromOtherDevice() {
        // On-top is restored as soon as open returns, and a true result counts as activation.
        Window owner = googleActivateButton.getScene().getWindow();
        boolean wasAlwaysOnTop = owner instanceof Stage s && s.isAlwaysOnTop();
        if (wasAlwaysOnTop) ((Stage) owner).setAlwaysOnTop(false);

        boolean ok = DeviceTransferWizardController.open(
                owner, DeviceTransferWizardController.LaunchMode.BEFORE_MAIN_WINDOW);

        if (wasAlwaysOnTop) ((Stage) owner).setAlwaysOnTop(true);
        if (ok) {
            onActivated(owner);
        }
    }

    @FXML
    private void handleContact() {
        // Browsing runs on a daemon thread so the UI thread is not held and the thread cannot keep
        // the JVM alive; any failure, such as no desktop support, is only logged.
        Thread contactThread = new Thread(() -> {
            try {
                Desktop.getDesktop().browse(URI.create("https://contact.example/support"));
            } catch (Exception e) {
                LOG.warn("[ACTIVATION] تعذر فتح رابط التواصل: {}", e.getMessage());
            }
        }, "activation-contact");
        contactThread.setDaemon(true);
        contactThread.start();
    }

    private void runActivationAction(String busyText, String failPrefix, ActivationAction action) {
        Window owner = googleActivateButton.getScene().getWindow();
        boolean wasAlwaysOnTop = owner instanceof Stage s && s.isAlwaysOnTop();
        // إلغاء «دائماً في المقدمة» مؤقتاً أثناء العملية
        if (wasAlwaysOnTop) ((Stage) owner).setAlwaysOnTop(false);
        setButtonsDisabled(true);
        statusLabel.setText(busyText);
        statusLabel.setStyle("-fx-text-fill: orange;");
        // The callback re-enables the buttons and restores on-top before looking at the result; on
        // failure the window stays open showing failPrefix.
        action.start(owner, success -> {
            setButtonsDisabled(false);
            // استعادة «دائماً في المقدمة»
            if (wasAlwaysOnTop) ((Stage) owner).setAlwaysOnTop(true);
            if (success) {
                onActivated(owner);
            } else {
                statusLabel.setText(failPrefix);
                // An empty prefix gets no colour rather than red.
                statusLabel.setStyle(failPrefix.isEmpty() ? "" : "-fx-text-fill: red;");
            }
        });
    }

    private void onActivated(Window owner) {
        activated = true;
        statusLabel.setText("تم تفعيل البرنامج بنجاح!");
        statusLabel.setStyle("-fx-text-fill: green;");
        LOG.info("[ACTIVATION] تم التفعيل السحابي من شاشة التفعيل");
        // لا نُغلق التطبيق هنا، فقط نغلق الشاشة
        if (owner instanceof Stage modal) {
            modal.close();
        }
    }

    /**
     * contactLink is left enabled so the contact action works while an activation is in progress.
     */
    private void setButtonsDisabled(boolean disabled) {
        trialButton.setDisable(disabled);
        googleActivateButton.setDisable(disabled);
        transferLink.setDisable(disabled);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isActivated() {
        return activated;
    }
}
