/*
 * Runs a modal JavaFX wizard that signs the user in, lists and restores a cloud backup, and then
 * activates this device as the license holder; a one-time offer after startup can also launch it.
 * Every slow call goes through runAsyncWithError onto one daemon worker thread. Its result comes
 * back on the FX thread, where the current step's handler moves the wizard on through showStep.
 * The fields step, busy and uncancellable are shared state: showStep and setBusy read them to
 * choose the visible pane and the enabled buttons, and the close handler reads uncancellable. open
 * loads the layout, which runs initialize, and must then call bindStage before showing the stage.
 * After the stage closes, open reads restored and activated to decide whether the program exits.
 */
package com.example.demo.licensing;

import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.licensing.cloud.LicenseTypes;
import com.example.demo.licensing.cloud.BackupContracts;
import com.example.demo.service.PermissionGuard;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the user through moving the program from another device to this one:
 *
 * <ol>
 *   <li>signs in and shows the license and which device currently holds it;</li>
 *   <li>lists the backups on Google Drive (newest first, selected by default)
 *       and restores the chosen one, or continues without a restore;</li>
 *   <li>activates this device as the license holder.</li>
 * </ol>
 *
 * <p>Data is restored before activation. After an in-app restore the program
 * has to be reopened so the restored data is shown.</p>
 */
public class DeviceTransferWizardController {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceTransferWizardController.class);

    /**
     * Classpath location of the wizard layout, resolved against this class in open.
     */
    private static final String LAYOUT_RESOURCE = "/com/example/demo/licensing/device-transfer-wizard.fxml";

    /**
     * Shared by all date labels: a 12-hour clock with Arabic locale text. The system zone is
     * required because the formatted values are Instants, which carry no zone of their own, and
     * formatting them without one would fail.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy/MM/dd  hh:mm a", Locale.forLanguageTag("ar"))
            .withZone(ZoneId.systemDefault());

    /** A newest-but-old backup gets a warning — the old device might still be running. */
    private static final Duration STALE_BACKUP_AGE = Duration.ofHours(48);

    /** Preference key: the new-device offer is shown only once. */
    private static final String OFFER_SHOWN_KEY = "device_transfer_offer_shown";

    /** Where the wizard is opened from decides its closing behaviour. */
    public enum LaunchMode {
        /** Opened before the main window exists. */
        BEFORE_MAIN_WINDOW,
        /** Opened from inside the running program. */
        IN_APP
    }

    // =====================================================================================
    // Entry points
    // =====================================================================================

    /**
     * Opens the wizard modally over the given window and blocks until it
     * closes. Returns {@code true} when this device ended up with an active
     * license.
     */
    public static boolean open(final Window owner, final LaunchMode launchMode) {
        try {
            // Loading runs initialize on the controller, so the client is opened and step 1 is
            // shown before the stage exists.
            final FXMLLoader loader = new FXMLLoader(
                    DeviceTransferWizardController.class.getResource(LAYOUT_RESOURCE));
            final Parent root = loader.load();
            final DeviceTransferWizardController controller = loader.getController();

            final Stage stage = new Stage();
            stage.setTitle("نقل البرنامج من جهاز آخر");
            // The modality is application-wide, so the rest of the program takes no input until
            // the wizard closes. The owner is optional because the wizard can open before any main
            // window exists.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (owner != null) {
                stage.initOwner(owner);
            }
            final Scene scene = new Scene(root);
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.setMinWidth(560);
            stage.setMinHeight(560);

            // bindStage must run before showAndWait so the close guard and the launch mode are in
            // place when the user can first act.
            controller.bindStage(stage, launchMode);
            // Blocks the calling FX thread until the stage closes, either through closeWizard or
            // through a close request the guard allowed.
            stage.showAndWait();

            // After an in-app restore the program exits so that it is reopened
            // with the restored data.
            if (controller.restored && launchMode == LaunchMode.IN_APP
                    && (controller.activated || controller.confirmCloseNow(owner))) {
                // The closing question is asked only when data was restored in-app and activation
                // did not finish. After a successful activation the program exits without asking,
                // and in BEFORE_MAIN_WINDOW mode it never exits here.
                LOG.info("[Transfer] إغلاق البرنامج لإعادة فتحه بالبيانات المستعادة");
                // Platform.exit stops the FX toolkit and System.exit then ends the JVM, so open
                // does not return on this path.
                Platform.exit();
                System.exit(0);
            }
            // Activation counts even when the restore was skipped, so the caller can continue with
            // the device's current data.
            return controller.activated;
        } catch (IOException e) {
            // A layout that cannot load leaves no wizard at all. The error alert has no owner, and
            // the caller gets false as if nothing was activated.
            LOG.error("[Transfer] تعذر فتح معالج النقل", e);
            final Alert alert = new Alert(Alert.AlertType.ERROR,
                    "تعذر فتح معالج النقل: " + e.getMessage());
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            alert.showAndWait();
            return false;
        }
    }

    /**
     * Offers the transfer wizard once on this installation. The check runs in
     * the background; the offer appears only when cloud backup is available,
     * the user may manage backups, and the main window is still showing.
     */
    public static void offerTransferIfNeeded(final Stage stage) {
        // A cheap check on the caller's thread, so installations that already saw the offer never
        // start the probe thread.
        if (SettingsStore.getBooleanPreference(OFFER_SHOWN_KEY, false)) {
            return;
        }
        final Thread probe = new Thread(() -> {
            try {
                // Short delay before checking.
                Thread.sleep(1500);
                // Either the backup-management permission or backup access through CloudFacade
                // qualifies. The offer also needs cloud enabled and at least one remote backup,
                // and any false result ends the probe silently.
                final boolean hasPermission =
                        PermissionGuard.currentUserHasPermission("BACKUP_MANAGE")
                                || CloudFacade.hasBackupAccess();
                if (!CloudFacade.isCloudEnabled()
                        || !CloudFacade.hasRemoteBackups()
                        || !hasPermission) {
                    return;
                }
                // UI work moves to the FX thread. The preference is read again there because
                // another path may have recorded the offer during the delay, or the window may
                // have closed.
                Platform.runLater(() -> {
                    if (SettingsStore.getBooleanPreference(OFFER_SHOWN_KEY, false)
                            || !stage.isShowing()) {
                        return;
                    }
                    // The flag is stored before the dialog shows, so dismissing the dialog either
                    // way still uses up the single offer.
                    SettingsStore.setBooleanPreference(OFFER_SHOWN_KEY, true);

                    final Alert offer = new Alert(Alert.AlertType.CONFIRMATION);
                    offer.setTitle("جهاز جديد؟");
                    offer.setHeaderText("هل كنت تستخدم البرنامج على جهاز آخر؟");
                    offer.setContentText(
                            "يمكنك نقل بياناتك وترخيصك إلى هذا الجهاز الآن من نسختك على Google Drive.\n\n"
                            + "ويمكنك فعل ذلك لاحقاً من شاشة «النسخ الاحتياطي» ← «نقل البرنامج من جهاز آخر».");
                    offer.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    offer.initOwner(stage);
                    ThemeManager.applyThemeToScene(offer.getDialogPane().getScene());

                    final ButtonType transfer = new ButtonType(
                            "نقل من جهاز آخر", ButtonBar.ButtonData.OK_DONE);
                    final ButtonType fresh = new ButtonType(
                            "بداية جديدة", ButtonBar.ButtonData.CANCEL_CLOSE);
                    offer.getButtonTypes().setAll(transfer, fresh);

                    // Only the transfer button opens the wizard. The other button, or closing the
                    // dialog, leaves the program as it is.
                    if (offer.showAndWait().filter(choice -> choice == transfer).isPresent()) {
                        // Opened in IN_APP mode over the main window, so a restore started here
                        // may end with the program exiting from open.
                        open(stage, LaunchMode.IN_APP);
                    }
                });
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the probe without showing anything.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // Failures in the permission or cloud checks are only logged. The preference stays
                // unset, so the probe runs again on a later start.
                LOG.warn("[Transfer] تعذر فحص التثبيت الجديد: {}", e.getMessage());
            }
        }, "device-transfer-offer");
        // A daemon thread, so the sleeping probe never keeps the JVM alive once the program ends.
        probe.setDaemon(true);
        probe.start();
    }

    /**
     * Asks, after a restore without completed activation, whether to close
     * the program now so the restored data is loaded.
     */
    private boolean confirmCloseNow(final Window owner) {
        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تمت استعادة البيانات");
        alert.setHeaderText("تمت استعادة بياناتك، لكن لم يكتمل نقل الترخيص.");
        alert.setContentText(
                "لتظهر البيانات المستعادة يلزم إعادة فتح البرنامج.\n"
                + "يمكنك إكمال النقل لاحقاً من «النسخ الاحتياطي» ← «نقل البرنامج من جهاز آخر» "
                + "دون استعادة جديدة.");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (owner != null) {
            alert.initOwner(owner);
        }
        ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());

        final ButtonType closeNow = new ButtonType(
                "إغلاق البرنامج الآن", ButtonBar.ButtonData.OK_DONE);
        final ButtonType later = new ButtonType("لاحقاً", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(closeNow, later);
        // Returns true only for the close-now button. The later button, or closing the dialog,
        // returns false and the program keeps running without the restored data shown.
        return alert.showAndWait().filter(choice -> choice == closeNow).isPresent();
    }

    // =====================================================================================
    // FXML
    // =====================================================================================

    @FXML private Label step1Pill, step2Pill, step3Pill, step4Pill;

    /**
     * One pane per step; showStep makes exactly one of them visible by comparing step with 1 to 5.
     */
    @FXML private VBox licensePane;
    @FXML private Button signInButton;
    @FXML private VBox licenseSummary;
    @FXML private Label accountValue, planValue, deviceValue, transfersValue;

    @FXML private VBox backupPane;
    @FXML private Button connectDriveButton;
    @FXML private Label driveAccountLabel;
    /**
     * Index 0 is treated as the newest backup by both updateAgeWarning and BackupCell.
     */
    @FXML private ListView<BackupContracts.BackupEntry> backupList;
    @FXML private Label emptyBackupsLabel;
    @FXML private Label ageWarning;
    @FXML private Label localDataWarning;
    @FXML private Hyperlink switchAccountLink, skipRestoreLink;

    @FXML private VBox restorePane;
    @FXML private Label restoreTitle, restoreBackupName;
    @FXML private ProgressBar restoreProgress;
    @FXML private VBox passwordBox;
    @FXML private PasswordField passwordField;
    @FXML private Button passwordButton;
    @FXML private Hyperlink otherBackupLink;

    @FXML private VBox transferPane;
    @FXML private Label restoreResultLabel;
    @FXML private VBox transferWarningCard;
    @FXML private Label transferWarningText;
    /**
     * Ticking or unticking re-evaluates the activate button through the listener added in
     * initialize.
     */
    @FXML private CheckBox confirmTransferCheck;
    @FXML private Button activateButton;

    @FXML private VBox donePane;
    @FXML private Label doneText;

    @FXML private Label statusLabel;
    @FXML private ProgressIndicator busyIndicator;
    @FXML private Button nextButton;
    @FXML private Button cancelButton;

    // =====================================================================================
    // State
    // =====================================================================================

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        // One worker thread runs every wizard operation in submission order, so a restore can
        // never overlap a download or an activation. It is a daemon, so an unfinished call does
        // not keep the JVM running.
        Thread thread = new Thread(runnable, "device-transfer");
        thread.setDaemon(true);
        return thread;
    });

    /** Client for sign-in, backups, restore and activation. */
    private BackupContracts driveClient;
    /** Drive account the backups were listed from. */
    private BackupContracts.CloudStorage currentAccount;
    /**
     * Null until a sign-in succeeds. Step 1's next button stays disabled while it is null, and
     * step 4 uses it to decide whether a transfer confirmation is needed.
     */
    private LicenseTypes.LicenseStatus activeLicense;
    /** Email of the signed-in (= license) account — compared against Drive. */
    private String licenseAccount = "";
    /**
     * Set in bindStage, closed by closeWizard, and used as the owner of the wizard's own alerts.
     */
    private Stage wizardStage;
    /**
     * Stays IN_APP until bindStage overrides it. showDone and open read it to choose the closing
     * text and the exit behaviour.
     */
    private LaunchMode launchMode = LaunchMode.IN_APP;

    /** 1 sign-in · 2 choose backup · 3 restore · 4 activate · 5 done. */
    private int step;
    /**
     * True while a background task runs. setBusy keeps it in step with the button enablement.
     */
    private boolean busy;
    /** Closing mid-operation is refused: it may leave the data incomplete. */
    private boolean uncancellable;
    /**
     * Set only by a successful activation, and returned from open.
     */
    private boolean activated;

    /** True once data was actually restored — only then does close require a restart. */
    private boolean restored;

    // =====================================================================================
    // Setup
    // =====================================================================================

    @FXML
    private void initialize() {
        // The client is created once per wizard, every step calls through it, and disposeClient
        // closes it when the wizard closes.
        driveClient = CloudFacade.openTransferClient();

        // Selection changes feed the age warning, which during step 2 also drives the next button.
        backupList.setCellFactory(list -> new BackupCell());
        backupList.getSelectionModel().selectedItemProperty()
                .addListener((obs, previous, selected) -> updateAgeWarning(selected));

        confirmTransferCheck.selectedProperty()
                .addListener((obs, was, isChecked) -> updateActivateButton());

        // Runs during FXML loading, before bindStage, so launchMode still holds its default here;
        // step 1 does not depend on it.
        showStep(1);
    }

    /**
     * Called by open right after loading. It keeps the stage for closeWizard and for alerts, and
     * installs the close guard.
     */
    private void bindStage(final Stage stage, final LaunchMode launchMode) {
        wizardStage = stage;
        this.launchMode = launchMode;
        // A window close while uncancellable is consumed and explained in the status line. Any
        // other close first shuts down the worker and the client, as closeWizard does.
        stage.setOnCloseRequest(event -> {
            if (uncancellable) {
                event.consume();
                setStatus("انتظر حتى تنتهي العملية الجارية — إيقافها الآن قد يترك البيانات ناقصة.", true);
            } else {
                disposeClient();
            }
        });
    }

    // =====================================================================================
    // Step 1 — sign in and read the license
    // =====================================================================================

    @FXML
    private void handleSignIn() {
        // The previous license is cleared first, so a failed or blocked retry leaves the summary
        // hidden and next disabled rather than showing stale data.
        activeLicense = null;
        licenseAccount = "";
        licenseSummary.setVisible(false);
        licenseSummary.setManaged(false);
        nextButton.setDisable(true);
        // Cancellable: the user may close the wizard while the browser sign-in is pending.
        runAsync("جاري فتح المتصفح لتسجيل الدخول بحساب Google...", false,
                driveClient::signIn, this::onSignedIn);
    }

    /**
     * Only SignedIn stores the license and enables next. Failed and blocked results show their
     * text as an error and leave step 1 as it is, and any other result type changes nothing.
     */
    private void onSignedIn(final BackupContracts.SignInResult result) {
        if (result instanceof BackupContracts.SignInResult.SignedIn signedIn) {
            activeLicense = signedIn.licenseStatus();
            licenseAccount = signedIn.email();
            showLicense(signedIn);
            setStatus("تم التحقق من ترخيصك. اضغط «التالي» لاختيار النسخة الاحتياطية.", false);
            // Must follow setStatus, which strips the ok style every time it runs.
            markStatusOk();
            nextButton.setDisable(false);
        } else if (result instanceof BackupContracts.SignInResult.SignInFailed failed) {
            setStatus(failed.message(), true);
        } else if (result instanceof BackupContracts.SignInResult.SignInBlocked blocked) {
            setStatus(blocked.reason(), true);
        }
    }

    private void showLicense(final BackupContracts.SignInResult.SignedIn signedIn) {
        final LicenseTypes.LicenseStatus status = signedIn.licenseStatus();
        // A blank email shows a dash instead of an empty field.
        accountValue.setText(signedIn.email().isBlank() ? "—" : signedIn.email());
        // A perpetual license has no expiry to show; otherwise expiresAt is formatted with
        // DATE_FORMAT.
        planValue.setText(status.isPerpetual()
                ? "ترخيص دائم"
                : "ساري حتى " + DATE_FORMAT.format(status.expiresAt()));

        // Three cases: no holder, this device, or another device shown with its name and last-seen
        // time.
        if (!status.hasActiveDevice()) {
            deviceValue.setText("لا يوجد جهاز نشط الآن");
        } else if (status.isThisDevice()) {
            deviceValue.setText("هذا الجهاز");
        } else {
            deviceValue.setText(deviceName(status)
                    + "  ·  آخر ظهور: " + lastSeenText(status));
        }

        // Both texts show the same remaining count. They differ only in whether this transfer uses
        // one up, which follows requiresTransfer.
        transfersValue.setText(status.requiresTransfer()
                ? status.transfersRemaining() + " من 3 خلال 30 يوماً (هذا النقل يستهلك مرة)"
                : status.transfersRemaining() + " من 3 خلال 30 يوماً (لن يُستهلك شيء)");

        licenseSummary.setVisible(true);
        licenseSummary.setManaged(true);
    }

    // =====================================================================================
    // Step 2 — pick a backup
    // =====================================================================================

    @FXML
    private void handleConnectDrive() {
        // Uses the saved Drive credentials if there are any. The switch link clears them first so
        // a different account can be chosen.
        loadBackups(false);
    }

    @FXML
    private void handleSwitchAccount() {
        loadBackups(true);
    }

    /**
     * Reloads the backup list and the local record count. The old list is cleared and next
     * disabled up front, so a failed reload leaves no stale selection behind.
     */
    private void loadBackups(final boolean forceNewAccount) {
        backupList.getItems().clear();
        nextButton.setDisable(true);
        runAsync("جاري الاتصال بـ Google Drive... (قد يفتح المتصفح لتسجيل الدخول)", false, () -> {
            if (forceNewAccount) {
                // Runs on the worker thread before connecting, so the connect that follows has no
                // saved account to fall back on.
                GoogleDriveService.clearCredentials();
            }
            final BackupContracts.CloudStorage account = CloudFacade.connectDriveAccount();
            // Listing uses the account just connected. The same account is kept in currentAccount
            // for the download in step 3.
            final List<BackupContracts.BackupEntry> entries = driveClient.listBackups(account);
            long localItems;
            try {
                // Count of this device's own records, used for the merge warning.
                localItems = driveClient.countLocalRecords();
            } catch (Exception e) {
                LOG.warn("[Transfer] تعذر عدّ البيانات المحلية: {}", e.getMessage());
                // -1 marks an unknown count. Like zero, it hides the merge warning, because only
                // positive counts show it.
                localItems = -1;
            }
            // All three results travel in one record, since a single callback receives them on the
            // FX thread.
            return new LoadedBackups(account, entries, localItems);
        }, loaded -> {
            currentAccount = loaded.account();
            showDriveAccount(currentAccount.accountEmail());
            final boolean hasBackups = !loaded.backups().isEmpty();
            backupList.getItems().setAll(loaded.backups());
            setShown(backupList, hasBackups);
            setShown(emptyBackupsLabel, !hasBackups);

            // For example, 12 local records show the warning with the number 12. The text is set
            // only when it will be shown, and setShown below hides the label for 0 or -1.
            if (loaded.localRecordCount() > 0) {
                localDataWarning.setText(
                        "هذا الجهاز عليه بيانات بالفعل (" + loaded.localRecordCount() + " موكل/قضية). "
                        + "الاستعادة تدمج النسخة مع الموجود، والسجلات التي تحمل نفس الرقم تُستبدل "
                        + "ببيانات النسخة.");
            }
            setShown(localDataWarning, loaded.localRecordCount() > 0);

            if (hasBackups) {
                // Selecting the first entry fires the selection listener. busy is already false at
                // this point, so the listener enables next and evaluates the age warning for the
                // newest backup.
                backupList.getSelectionModel().selectFirst();
                setStatus("اختر النسخة (الأحدث محددة) ثم اضغط «تنزيل واستعادة».", false);
            } else {
                clearStatus();
            }
        });
    }

    /** Names the Drive account. A mismatch with the license account is highlighted. */
    private void showDriveAccount(final String account) {
        final StringBuilder text = new StringBuilder("متصل بحساب Drive: ")
                .append(account.isBlank() ? "غير معروف" : account);
        // A mismatch needs both emails known and different when case is ignored, so a blank
        // license or Drive email never warns.
        final boolean mismatch = !account.isBlank() && !licenseAccount.isBlank()
                && !account.equalsIgnoreCase(licenseAccount);
        if (mismatch) {
            text.append("\nتنبيه: هذا ليس حساب الترخيص (").append(licenseAccount)
                    .append("). تأكد أنه الحساب الذي رفع منه الجهاز القديم نسخه.");
        }
        driveAccountLabel.setText(text.toString());
        // The warning styles are removed before they may be added again, so repeated refreshes
        // never stack duplicate classes.
        driveAccountLabel.getStyleClass().removeAll("notice", "notice-warning");
        if (mismatch) {
            driveAccountLabel.getStyleClass().addAll("notice", "notice-warning");
        }
        setShown(driveAccountLabel, true);
        setShown(switchAccountLink, true);
        // After the first connect, the same button reloads the list.
        connectDriveButton.setText("تحديث قائمة النسخ");
    }

    private void updateAgeWarning(final BackupContracts.BackupEntry selected) {
        if (step != 2) {
            return; // only the backup step reacts to the selection
        }
        // Next needs a selection and no running task.
        nextButton.setDisable(selected == null || busy);
        if (selected == null) {
            setShown(ageWarning, false);
            return;
        }
        final BackupContracts.BackupEntry newest = backupList.getItems().isEmpty()
                ? null : backupList.getItems().get(0);
        String warning = null;
        // Item 0 is compared by identity: any other entry warns that later records will be missed,
        // and only the newest gets the age check. For example, a newest backup made 3 days ago
        // exceeds 48 hours and warns; one made 30 hours ago shows nothing, and a missing createdAt
        // skips the check.
        if (newest != null && selected != newest) {
            warning = "هذه ليست أحدث نسخة — ما سُجل بعدها لن يُنقل.";
        } else if (selected.createdAt() != null
                && Duration.between(selected.createdAt(), Instant.now()).compareTo(STALE_BACKUP_AGE) > 0) {
            // toDays truncates, so an age of 50 hours is shown as 2 days.
            warning = "أحدث نسخة عمرها " + Duration.between(selected.createdAt(), Instant.now()).toDays()
                    + " يوم. إن كان جهازك القديم يعمل، ارفع منه نسخة جديدة أولاً "
                    + "ثم اضغط «تحديث قائمة النسخ».";
        }
        ageWarning.setText(warning == null ? "" : warning);
        setShown(ageWarning, warning != null);
    }

    @FXML
    private void handleSkipRestore() {
        final Alert alert = newAlert(Alert.AlertType.CONFIRMATION,
                "متابعة بدون استعادة",
                "سيعمل البرنامج على هذا الجهاز ببياناته الحالية فقط، ولن تُنقل بيانات الجهاز القديم.\n\n"
                + "يمكنك لاحقاً استعادة أي نسخة من شاشة «النسخ الاحتياطي».");
        final ButtonType skip = new ButtonType("متابعة بدون استعادة", ButtonBar.ButtonData.OK_DONE);
        final ButtonType back = new ButtonType("رجوع", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(skip, back);
        // Any choice but the skip button, including closing the dialog, returns to step 2
        // unchanged.
        if (alert.showAndWait().filter(choice -> choice == skip).isEmpty()) {
            return;
        }
        runAsync("جاري التجهيز...", false, () -> {
            // prepareWithoutRestore runs on the worker like the other client calls. The Boolean
            // result only satisfies the Callable type.
            driveClient.prepareWithoutRestore();
            return Boolean.TRUE;
        }, ignored -> {
            // restored stays false, so closing the wizard after this path never asks to exit the
            // program.
            restored = false;
            restoreResultLabel.setText("لن تُستعاد بيانات — يمكنك الاستعادة لاحقاً من شاشة النسخ الاحتياطي.");
            // setAll replaces an earlier success style, since this label is shared with the
            // restore path.
            restoreResultLabel.getStyleClass().setAll("label", "notice", "notice-warning");
            showStep(4);
        });
    }

    // =====================================================================================
    // Step 3 — restore (password only for encrypted backups)
    // =====================================================================================

    @FXML
    private void handleNext() {
        // Next means something different in each step: step 1 goes to backups, step 2 restores the
        // selected entry, and step 5 closes. Without a selection in step 2 it does nothing.
        switch (step) {
            case 1 -> showStep(2);
            case 2 -> {
                final BackupContracts.BackupEntry selected = backupList.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    startRestore(selected);
                }
            }
            case 5 -> closeWizard();
            default -> { /* step 3 and 4 hide the next button */ }
        }
    }

    private void startRestore(final BackupContracts.BackupEntry entry) {
        // showStep runs first; it clears the status and hides next before the restore pane is
        // filled.
        showStep(3);
        restoreTitle.setText("استعادة بياناتك");
        restoreBackupName.setText("النسخة: " + backupSummary(entry));
        setShown(passwordBox, false);
        // -1 puts the bar in indeterminate mode, since the download and the restore report no
        // progress here.
        restoreProgress.setProgress(-1);
        setShown(restoreProgress, true);

        // The download reports whether the backup is encrypted; only then is
        // the password asked, otherwise the restore starts right away.
        runAsyncWithError("جاري تنزيل النسخة من Google Drive...", false,
                () -> driveClient.downloadBackup(currentAccount, entry), downloaded -> {
                    // A true result asks for the password first; false starts the restore at once
                    // with a null password.
                    if (downloaded) {
                        showPasswordPrompt(false);
                    } else {
                        restoreWithPassword(null);
                    }
                }, error -> showBackupError(
                        "تعذر تنزيل النسخة: " + errorMessage(error)));
    }

    @FXML
    private void handleRestoreWithPassword() {
        final String password = passwordField.getText();
        // An empty password never reaches the restore, and the prompt stays open.
        if (password == null || password.isEmpty()) {
            setStatus("أدخل كلمة سر النسخة.", true);
            return;
        }
        // The field is cleared before the restore starts, and only the char array is passed to the
        // worker.
        final char[] passwordChars = password.toCharArray();
        passwordField.clear();
        restoreWithPassword(passwordChars);
    }

    @FXML
    private void handleChooseOtherBackup() {
        // Ignored while a task runs; setBusy also disables the link.
        if (busy) {
            return;
        }
        passwordField.clear();
        // The earlier list and selection are still in place, because showStep does not clear them.
        showStep(2);
    }

    private void showPasswordPrompt(final boolean wrongPassword) {
        setShown(restoreProgress, false);
        setShown(passwordBox, true);
        passwordButton.setDisable(false);
        passwordField.setDisable(false);
        setStatus(wrongPassword
                ? "كلمة السر غير صحيحة (أو الملف تالف). حاول مرة أخرى."
                : "النسخة مشفرة وتحتاج كلمة السر.", wrongPassword);
        // Focus is requested after the current event finishes, once the password box has been
        // shown and enabled.
        Platform.runLater(passwordField::requestFocus);
    }

    private void restoreWithPassword(final char[] password) {
        setShown(passwordBox, false);
        setShown(restoreProgress, true);
        // Marked uncancellable: closing the window or pressing cancel is refused until the outcome
        // arrives.
        runAsyncWithError("جاري استعادة البيانات... لا تغلق البرنامج.", true,
                () -> driveClient.restore(password),
                outcome -> {
                    // Success marks restored and moves to step 4. Both password outcomes reopen
                    // the prompt, and only the wrong-password one is styled as an error. A
                    // reported failure returns to step 2.
                    if (outcome instanceof BackupContracts.RestoreResult.RestoreSuccess) {
                        restored = true;
                        final BackupContracts.BackupEntry chosen =
                                backupList.getSelectionModel().getSelectedItem();
                        // The date is read from the list's current selection. With no selection,
                        // the date part is left out of the message.
                        restoreResultLabel.setText("✓  تمت استعادة بياناتك"
                                + (chosen != null ? " من نسخة " + backupDateText(chosen) : "") + ".");
                        restoreResultLabel.getStyleClass().setAll("label", "notice", "notice-success");
                        clearStatus();
                        showStep(4);
                    } else if (outcome instanceof BackupContracts.RestoreResult.RestorePasswordRequired) {
                        showPasswordPrompt(false);
                    } else if (outcome instanceof BackupContracts.RestoreResult.RestoreWrongPassword) {
                        showPasswordPrompt(true);
                    } else if (outcome instanceof BackupContracts.RestoreResult.RestoreFailed failed) {
                        showBackupError("تعذرت الاستعادة: " + failed.errorText()
                                + "\nلم يتغير شيء في الترخيص — جهازك القديم ما زال يعمل.");
                    }
                },
                error -> showBackupError("تعذرت الاستعادة: " + errorMessage(error)));
    }

    private void showBackupError(final String message) {
        // Order matters: showStep clears the status, so the message has to be set after it.
        showStep(2);
        setStatus(message, true);
    }

    // =====================================================================================
    // Step 4 — confirm and activate
    // =====================================================================================

    private void refreshTransferWarning() {
        // A transfer is needed only when a known license requiresTransfer. The card's visibility
        // then serves as that flag for updateActivateButton and handleActivate.
        final boolean occupied = activeLicense != null && activeLicense.requiresTransfer();
        setShown(transferWarningCard, occupied);
        // The box is unticked on every refresh, so the user must confirm again whenever the holder
        // details change.
        confirmTransferCheck.setSelected(false);
        if (occupied) {
            // The count shown is what remains after this transfer, floored at zero: 3 remaining
            // shows 2, and 0 remaining shows 0 instead of -1.
            transferWarningText.setText(
                    "البرنامج يعمل الآن على " + deviceName(activeLicense)
                    + " (آخر ظهور: " + lastSeenText(activeLicense) + ").\n"
                    + "بعد النقل يتوقف هناك عند أول اتصال له بالإنترنت (خلال ساعة إن كان يعمل)، "
                    + "وتبقى بياناته عليه دون حذف.\n"
                    + "يتبقى بعد هذا النقل " + Math.max(0, activeLicense.transfersRemaining() - 1)
                    + " مرة خلال 30 يوماً.");
            activateButton.setText("نقل التشغيل لهذا الجهاز");
        } else {
            activateButton.setText("تفعيل البرنامج على هذا الجهاز");
        }
        // Called last because the enablement reads the card visibility set above.
        updateActivateButton();
    }

    private void updateActivateButton() {
        final boolean occupied = transferWarningCard.isVisible();
        // Disabled while busy, or while a transfer is needed but not yet confirmed. Without a
        // transfer, only busy matters.
        activateButton.setDisable(busy || (occupied && !confirmTransferCheck.isSelected()));
    }

    @FXML
    private void handleActivate() {
        // transfer is true only when the confirmation card was shown and its box ticked. The
        // checkbox alone counts for nothing while the card is hidden.
        final boolean transfer = transferWarningCard.isVisible() && confirmTransferCheck.isSelected();
        // The message names the license account, when known, for any browser sign-in the
        // activation opens. The task is uncancellable.
        runAsync((transfer ? "جاري نقل التشغيل لهذا الجهاز..." : "جاري التفعيل...")
                + " إن فُتح المتصفح فسجّل الدخول بنفس الحساب"
                + (licenseAccount.isBlank() ? "" : " (" + licenseAccount + ")") + ".", true,
                () -> driveClient.activate(transfer), result -> {
                    // Only ActivateSuccess sets activated and moves to step 5, showing the account
                    // the session reports.
                    if (result instanceof LicenseTypes.ActivationResult.ActivateSuccess activation) {
                        activated = true;
                        showDone(activation.session().signedInAccount());
                    } else if (result instanceof LicenseTypes.ActivationResult.ActivateTransferred transferred) {
                        // Another device holds the license now: show its details
                        // so the user can confirm the transfer again.
                        activeLicense = new LicenseTypes.LicenseStatus(activeLicense.licenseId(),
                                activeLicense.expiresAt(),
                                false, false, false, transferred.holderName(),
                                transferred.holderLastSeen(), true, false, transferred.remainingTransfers());
                        // refreshTransferWarning reads the rebuilt status, shows the new holder
                        // and unticks the confirmation, so activating again needs a fresh tick.
                        refreshTransferWarning();
                        setStatus(BackupContracts.describeActivationResult(result), true);
                    } else {
                        // Any other result stays on step 4 with its description as an error, so
                        // activation can be retried.
                        setStatus(BackupContracts.describeActivationResult(result), true);
                    }
                });
    }

    private void showDone(final String account) {
        showStep(5);
        // A null or blank account adds no account line.
        final String line = account == null || account.isBlank() ? "" : "\nالحساب: " + account;
        // Only an in-app run with restored data needs a restart. Its next button leads to
        // closeWizard, and open then exits because activated and restored are both true.
        if (launchMode == LaunchMode.IN_APP && restored) {
            doneText.setText("يعمل البرنامج الآن بترخيصك على هذا الجهاز." + line
                    + "\n\nلتظهر بياناتك المستعادة يلزم إعادة فتح البرنامج: اضغط «إغلاق البرنامج» ثم افتحه من جديد.");
            nextButton.setText("إغلاق البرنامج");
        } else {
            doneText.setText("يعمل البرنامج الآن بترخيصك على هذا الجهاز." + line);
            nextButton.setText(launchMode == LaunchMode.BEFORE_MAIN_WINDOW ? "متابعة إلى البرنامج" : "إنهاء");
        }
        nextButton.setDisable(false);
        // Cancel is hidden, so the only way out is next, which in step 5 calls closeWizard.
        setShown(cancelButton, false);
        clearStatus();
    }

    // =====================================================================================
    // Navigation
    // =====================================================================================

    @FXML
    private void handleCancel() {
        // Refused while uncancellable, matching the window close guard.
        if (!uncancellable) {
            closeWizard();
        }
    }

    private void closeWizard() {
        // The worker and client are shut down before the stage closes; open then continues past
        // showAndWait.
        disposeClient();
        if (wizardStage != null) {
            wizardStage.close();
        }
    }

    private void disposeClient() {
        // shutdownNow interrupts a running task and makes later submissions throw
        // RejectedExecutionException, which runAsyncWithError catches.
        executor.shutdownNow();
        // Closing the client may block, so it runs off the UI thread.
        final Thread closer = new Thread(driveClient::close, "device-transfer-cleanup");
        closer.setDaemon(true);
        closer.start();
    }

    private void showStep(final int target) {
        // step is set first because updateStepPills, the pane visibility and the next-button rules
        // below all read it.
        step = target;
        clearStatus();
        updateStepPills();
        // Exactly one pane is visible for steps 1 to 5, and any other value hides them all.
        licensePane.setVisible(step == 1);
        backupPane.setVisible(step == 2);
        restorePane.setVisible(step == 3);
        transferPane.setVisible(step == 4);
        donePane.setVisible(step == 5);

        // Steps 3 and 4 use their own buttons instead of "next".
        setShown(nextButton, step != 3 && step != 4);
        switch (step) {
            case 1 -> {
                nextButton.setText("التالي");
                nextButton.setDisable(activeLicense == null);
            }
            case 2 -> {
                nextButton.setText("تنزيل واستعادة");
                nextButton.setDisable(backupList.getSelectionModel().getSelectedItem() == null);
            }
            // Step 4 always recomputes the transfer warning so it reflects the latest license
            // status.
            case 4 -> refreshTransferWarning();
            default -> { /* buttons are set where their step begins */ }
        }
    }

    private void updateStepPills() {
        final Label[] pills = {step1Pill, step2Pill, step3Pill, step4Pill};
        // Pills before the current step are marked done and the current one is highlighted. In
        // step 5 all four are done, since no pill matches.
        for (int i = 0; i < pills.length; i++) {
            pills[i].getStyleClass().removeAll("step-current", "step-done");
            final int number = i + 1;
            if (number < step) {
                pills[i].getStyleClass().add("step-done");
            } else if (number == step) {
                pills[i].getStyleClass().add("step-current");
            }
        }
    }

    /** Runs work off the UI thread; the panel shows a busy indicator until it finishes. */
    private <T> void runAsync(final String message, final boolean cannotCancel,
                              final Callable<T> work, final Consumer<T> onSuccess) {
        // The default error handling only reports the message in the status line and leaves the
        // step unchanged.
        runAsyncWithError(message, cannotCancel, work, onSuccess,
                error -> setStatus(errorMessage(error), true));
    }

    private <T> void runAsyncWithError(final String message, final boolean cannotCancel,
                                       final Callable<T> work, final Consumer<T> onSuccess,
                                       final Consumer<Throwable> onError) {
        // The busy state is set on the FX thread before submitting, so the buttons are locked
        // before the task can finish.
        setBusy(true, cannotCancel);
        setStatus(message, false);
        try {
            executor.submit(() -> {
                T result;
                try {
                    // Throwable is caught so that even errors reach onError and the busy state is
                    // always cleared.
                    result = work.call();
                } catch (Throwable error) {
                    LOG.warn("[Transfer] فشل عملية في المعالج: {}", error.toString());
                    // Callbacks run on the FX thread and clear busy before the handler, so a
                    // handler that starts another task sets busy again afterwards.
                    Platform.runLater(() -> {
                        setBusy(false, false);
                        onError.accept(error);
                    });
                    return;
                }
                Platform.runLater(() -> {
                    setBusy(false, false);
                    onSuccess.accept(result);
                });
            });
        } catch (RejectedExecutionException closing) {
            // The executor was already shut down when the wizard closed.
            setBusy(false, false);
        }
    }

    private void setBusy(final boolean isBusy, final boolean cannotCancel) {
        busy = isBusy;
        // uncancellable can only be true while busy, so clearing busy always allows closing again.
        uncancellable = isBusy && cannotCancel;
        busyIndicator.setVisible(isBusy);
        signInButton.setDisable(isBusy);
        connectDriveButton.setDisable(isBusy);
        skipRestoreLink.setDisable(isBusy);
        switchAccountLink.setDisable(isBusy);
        otherBackupLink.setDisable(isBusy);
        passwordButton.setDisable(isBusy);
        passwordField.setDisable(isBusy);
        // Cancel is disabled only while an operation must not be interrupted.
        cancelButton.setDisable(uncancellable);
        // While busy, next is always disabled. Afterwards only steps 1 and 2 restore it here,
        // since steps 3 and 4 hide it and showDone enables it for step 5.
        if (isBusy) {
            nextButton.setDisable(true);
        } else {
            // Restore the step's own enablement rules.
            if (step == 2) {
                nextButton.setDisable(backupList.getSelectionModel().getSelectedItem() == null);
            } else if (step == 1) {
                nextButton.setDisable(activeLicense == null);
            }
        }
        // Step 4's button derives from busy, transferWarningCard and the check.
        if (step == 4) {
            updateActivateButton();
        }
    }

    private void setStatus(final String text, final boolean isError) {
        statusLabel.setText(text);
        statusLabel.getStyleClass().removeAll("status-error", "status-ok");
        if (isError) {
            statusLabel.getStyleClass().add("status-error");
        }
        // Null or blank text hides the label entirely.
        setShown(statusLabel, text != null && !text.isBlank());
    }

    private void markStatusOk() {
        statusLabel.getStyleClass().remove("status-error");
        statusLabel.getStyleClass().add("status-ok");
    }

    private void clearStatus() {
        // Empty text hides the label and drops the error style.
        setStatus("", false);
    }

    /** Visible AND managed — a hidden node must not leave an empty gap in the form. */
    private static void setShown(final Node node, final boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    // =====================================================================================
    // Formatting
    // =====================================================================================

    private static String deviceName(final LicenseTypes.LicenseStatus status) {
        // A missing or blank device name falls back to a generic label; a real name is quoted with
        // guillemets.
        return status.activeDeviceName() == null || status.activeDeviceName().isBlank()
                ? "جهاز آخر" : "«" + status.activeDeviceName() + "»";
    }

    private static String lastSeenText(final LicenseTypes.LicenseStatus status) {
        // A null last-seen time prints as unknown instead of reaching the formatter.
        return status.activeDeviceLastSeen() == null ? "غير معروف" : DATE_FORMAT.format(status.activeDeviceLastSeen());
    }

    private static String backupDateText(final BackupContracts.BackupEntry entry) {
        return entry.createdAt() == null ? "بتاريخ غير معروف" : DATE_FORMAT.format(entry.createdAt());
    }

    /**
     * Joins the date and size with middle dots, and adds the encrypted marker only when
     * isEncrypted is true.
     */
    private static String backupSummary(final BackupContracts.BackupEntry entry) {
        return backupDateText(entry)
                + "  ·  " + formatSize(entry.sizeBytes())
                + (entry.isEncrypted() ? "  ·  مشفرة" : "");
    }

    static String formatSize(final long bytes) {
        // Negative sizes mean the size is unknown.
        if (bytes < 0) {
            return "الحجم غير معروف";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The exponent is the floor of log base 1024, capped at 4 for terabytes. Sizes of at least
        // 1024 make it at least 1, so charAt(exponent - 1) stays in range. For example, 1536 gives
        // exponent 1 and 1.5 KB, and 1024 to the fifth power stays in TB as 1024.0 TB.
        final int exponent = Math.min((int) (Math.log(bytes) / Math.log(1024)), 4);
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(1024, exponent),
                "KMGT".charAt(exponent - 1));
    }

    private static String errorMessage(final Throwable error) {
        final String message = error.getMessage();
        // A null or blank message falls back to a generic text, so the status line is never empty
        // after a failure.
        return message == null || message.isBlank() ? "حدث خطأ غير متوقع." : message;
    }

    private Alert newAlert(final Alert.AlertType type, final String title, final String content) {
        final Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Owned by the wizard stage, so the dialog stays above it.
        alert.initOwner(wizardStage);
        try {
            ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        } catch (Exception ignored) {
            // Dialog styling is best-effort.
        }
        return alert;
    }

    /** List cell showing one backup with its date, badges, size and details. */
    private static final class BackupCell extends ListCell<BackupContracts.BackupEntry> {
        @Override
        protected void updateItem(final BackupContracts.BackupEntry entry, final boolean empty) {
            super.updateItem(entry, empty);
            // Cells are reused, so empty or null rows clear both text and graphic rather than
            // showing an earlier backup.
            if (empty || entry == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            final Label when = new Label("نسخة " + backupDateText(entry));
            when.getStyleClass().add("backup-name");

            final HBox title = new HBox(8, when);
            title.setAlignment(Pos.CENTER_LEFT);
            // Index 0 gets the newest badge, the same assumption updateAgeWarning makes.
            if (getIndex() == 0) {
                final Label newest = new Label("الأحدث");
                newest.getStyleClass().addAll("backup-badge", "backup-badge-new");
                title.getChildren().add(newest);
            }
            if (entry.isEncrypted()) {
                final Label encrypted = new Label("مشفرة");
                encrypted.getStyleClass().add("backup-badge");
                title.getChildren().add(encrypted);
            }

            final Label details = new Label(formatSize(entry.sizeBytes()) + "  ·  " + entry.details());
            details.getStyleClass().add("backup-meta");

            // The text is cleared because all the content lives in the graphic, which is rebuilt
            // on every update.
            setText(null);
            setGraphic(new VBox(3, title, details));
        }
    }

    /** What the background task hands back in one piece. */
    private record LoadedBackups(BackupContracts.CloudStorage account,
                                 List<BackupContracts.BackupEntry> backups,
                                 long localRecordCount) {
    }
}
