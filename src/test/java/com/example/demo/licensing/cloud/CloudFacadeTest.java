/*
 * Exercises CloudFacade with no activation in place: the license check stays unresolved; Google
 * sign-in, status refresh and the transfer client all refuse; and the trial path shows a
 * name-and-phone dialog before it refuses. Callbacks are turned into CompletableFutures that are
 * awaited for up to 30 seconds, and every UI step runs on the JavaFX thread through
 * Platform.runLater or onFx.
 */
package com.example.demo.licensing.cloud;

import static com.example.demo.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.FxTestSupport;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudFacadeTest {

    @BeforeAll
    static void startFx() {
        FxTestSupport.startToolkit();
    }

    @Test
    void withoutActivationTheGateIsUnresolved() {
        // The callback passed to checkLicense does nothing; only the returned status and the
        // static getters are checked.
        CloudFacade.LicenseStatus status = CloudFacade.checkLicense(() -> { });
        assertFalse(status.isResolved());
        assertFalse(status.isValid());
        assertNull(CloudFacade.collectLicenseStatus());
        assertNull(CloudFacade.getCurrentStatus());
        assertFalse(CloudFacade.isActivated());
    }

    @Test
    void signInActivationAndTransferAreRefused() throws Exception {
        CompletableFuture<Boolean> activated = new CompletableFuture<>();
        Platform.runLater(() -> CloudFacade.activateWithGoogle(null,
                ok -> activated.complete(ok || !Platform.isFxApplicationThread())));
        assertFalse(activated.get(30, TimeUnit.SECONDS));

        CompletableFuture<Optional<CloudFacade.LicenseStatus>> refreshed = new CompletableFuture<>();
        // A null status becomes an empty Optional, which is what a refused refresh is expected to
        // deliver.
        CloudFacade.refreshStatus(status -> refreshed.complete(Optional.ofNullable(status)));
        assertTrue(refreshed.get(30, TimeUnit.SECONDS).isEmpty());

        BackupContracts client = CloudFacade.openTransferClient();
        assertInstanceOf(BackupContracts.SignInResult.SignInFailed.class, client.signIn());
        assertInstanceOf(LicenseTypes.ActivationResult.ActivateRefused.class, client.activate(true));
        assertFalse(CloudFacade.isActivated());
    }

    @Test
    void trialAsksNameAndNumberThenIsRefused() throws Exception {
        CompletableFuture<Boolean> started = new CompletableFuture<>();
        Platform.runLater(() -> CloudFacade.startTrial(null,
                ok -> started.complete(ok || !Platform.isFxApplicationThread())));
        assertTrue(FxTestSupport.waitUntil(() -> openDialogPane() != null));
        DialogPane pane = onFx(CloudFacadeTest::openDialogPane);
        VBox content = (VBox) pane.getContent();
        // The name field is the first TextField directly inside the dialog's VBox, and the phone
        // field is the second child of the VBox's first HBox row.
        TextField name = (TextField) content.getChildren().stream()
                .filter(TextField.class::isInstance).findFirst().orElseThrow();
        TextField phone = (TextField) content.getChildren().stream()
                .filter(HBox.class::isInstance).map(row -> ((HBox) row).getChildren().get(1))
                .findFirst().orElseThrow();
        Button next = (Button) pane.lookupButton(PhoneEntryDialog.continueButton);

        // An invalid number keeps the dialog open and asks nothing.
        onFx(() -> {
            name.setText("محمد أحمد");
            // "12" is too short to pass as a phone number, so firing Continue must leave the
            // window showing and the trial callback uncompleted.
            phone.setText("12");
            next.fire();
            return null;
        });
        assertTrue(onFx(() -> pane.getScene().getWindow().isShowing()));
        assertFalse(started.isDone());

        onFx(() -> {
            phone.setText("1012345678");
            next.fire();
            return null;
        });
        // With a valid ten-digit number the dialog moves on, but the trial must still end refused,
        // with the callback reporting false on the JavaFX thread.
        assertFalse(started.get(30, TimeUnit.SECONDS));
        assertFalse(CloudFacade.isActivated());
    }

    /** The dialog pane of the open trial dialog, or null; call on the JavaFX thread. */
    private static DialogPane openDialogPane() {
        // Windows without a scene map to null and are dropped by the DialogPane filter, so only a
        // real dialog pane can be returned.
        return Window.getWindows().stream()
                .map(window -> window.getScene() == null ? null : window.getScene().getRoot().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
                .findFirst().orElse(null);
    }
}
