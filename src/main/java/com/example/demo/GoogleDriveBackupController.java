/*
 * Drives a JavaFX screen that connects to Google Drive and lists, creates, downloads, restores and
 * deletes backups kept in one Drive folder. Every remote call runs in a background Task, and the
 * Task's succeeded or failed callback updates labels, spinners and buttons on the FX thread. The
 * fields driveService, appFolderId and backupManager are filled either by the stored-credential
 * check at startup or by the interactive auth task, and the backup, restore, refresh and delete
 * handlers depend on them. The activeOperations counter, authPending and authCancelled let the
 * auth, transfer and back handlers refuse or cancel while work is running.
 */
package com.example.demo;

import com.example.demo.licensing.DeviceTransferWizardController;
import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.service.PermissionGuard;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.BackupService;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML controller for the Drive backup view. Controls that are null-checked before use
 * (downloadButton, storageProgressBar, emptyStatePane and others) are treated as optional, so the
 * same class works with layouts that leave them out.
 */
public class GoogleDriveBackupController {

    private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveBackupController.class);

    // FXML Components
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label authStatusLabel;
    @FXML
    private ProgressIndicator authSpinner;
    @FXML
    private Button authButton;
    @FXML
    private VBox backupRestoreContainer;
    @FXML
    private ListView<File> backupListView;
    @FXML
    private Button backupButton;
    @FXML
    private Button restoreButton;
    @FXML
    private Button deleteButton;
    @FXML
    private ProgressIndicator actionSpinner;
    @FXML
    private Label actionStatusLabel;
    @FXML
    private Button backButton;
    @FXML
    private Label storageInfoLabel;
    @FXML
    private ProgressBar storageProgressBar;
    @FXML
    private HBox connectionStatusBox;
    @FXML
    private Label connectionStatusLabel;

    // FXML Components - زر مسح بيانات الاعتماد
    @FXML
    private Button clearCredentialsButton;

    // FXML Components - التحديث والتحميل والحالة
    @FXML
    private Button refreshButton;
    @FXML
    private Button downloadButton;
    @FXML
    private Label backupCountLabel;
    @FXML
    private Label lastBackupLabel;
    @FXML
    private Label statusLabel;
    @FXML
    private StackPane emptyStatePane;
    @FXML
    private HBox storageInfoContainer;

    // Services
    private GoogleDriveService driveService;
    /**
     * Id of the Drive folder returned by findOrCreateBackupFolder. It stays null until a
     * connection succeeds and goes back to null when credentials are cleared; handleRefresh checks
     * it before listing.
     */
    private String appFolderId;
    /**
     * Created only after appFolderId is known, because it is built from driveService and that
     * folder id. A null value makes backup and restore stop with a warning.
     */
    private BackupService backupManager;

    // State
    private final AtomicInteger activeOperations = new AtomicInteger(0);
    /**
     * True from the start of an interactive auth until its success or failure callback runs; the
     * back handler reads it to decide whether to ask before leaving.
     */
    private boolean authPending = false;
    /**
     * Set on the FX thread by the cancel button or by the back handler, and read by the auth
     * worker thread at its checkpoints; volatile makes the write visible to that thread.
     */
    private volatile boolean authCancelled = false;

    /**
     * علامة تُعيدها {@link #askBackupEncryption()} عند الإلغاء: لا تُنفّذ العملية.
     */
    private static final char[] EMPTY_PASSWORD = new char[0];

    private static final int RETRY_LIMIT = 3;
    private static final long RETRY_DELAY_MS = 2000L;

    @FXML
    public void initialize() {
        // The theme is applied here only if the root is already attached to a scene;
        // handleBackButton applies it again whenever it swaps scenes.
        if (rootPane.getScene() != null) {
            ThemeManager.applyThemeToScene(rootPane.getScene());
        }

        // Order matters: controls are locked first, so the results of the credential check and the
        // auto-backup warning can then unlock or update them. setStatusText posts through
        // Platform.runLater, so texts appear in call order and the last one posted wins until a
        // background task posts another.
        setInitialControlState();
        setupBackupListView();
        checkStoredCredentials();
        checkAutoBackupError();

        setStatusText("جاهز");
    }

    /**
     * Puts the screen in its not-connected state: the whole backup area is disabled until a
     * connection succeeds, and the selection-dependent buttons start disabled because nothing is
     * selected yet.
     */
    private void setInitialControlState() {
        backupRestoreContainer.setDisable(true);
        authSpinner.setVisible(false);
        actionSpinner.setVisible(false);
        restoreButton.setDisable(true);
        deleteButton.setDisable(true);

        if (downloadButton != null) {
            downloadButton.setDisable(true);
        }

        if (storageProgressBar != null) {
            storageProgressBar.setVisible(false);
        }

        if (connectionStatusBox != null) {
            connectionStatusBox.setVisible(false);
        }

        if (emptyStatePane != null) {
            emptyStatePane.setVisible(false);
        }

        if (storageInfoContainer != null) {
            storageInfoContainer.setVisible(false);
        }

        if (lastBackupLabel != null) {
            lastBackupLabel.setText("آخر نسخة احتياطية: غير متاح");
        }
    }

    private void setupBackupListView() {
        backupListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        backupListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldSelection, newSelection) -> {
                    // Restore, delete and download act on the selected file, so they are enabled
                    // exactly when a row is selected; setBusy applies the same rule while it also
                    // handles the busy flag.
                    boolean hasSelection = newSelection != null;
                    restoreButton.setDisable(!hasSelection);
                    deleteButton.setDisable(!hasSelection);

                    if (downloadButton != null) {
                        downloadButton.setDisable(!hasSelection);
                    }
                });

        // Each row is drawn by FileCell as name, creation time and optional size instead of
        // File.toString().
        backupListView.setCellFactory(listView -> new FileCell());
    }

    // ========== معالجات الأحداث ==========

    @FXML
    private void handleRefresh(ActionEvent event) {
        // Without a service and folder id there is nothing to list, so the handler warns and
        // returns before starting any task.
        if (driveService == null || appFolderId == null) {
            showWarningAlert("تنبيه", "يجب الاتصال بـ Google Drive أولاً");
            return;
        }

        setStatusText("جاري التحديث...");
        // Both calls start their own background tasks and return at once; the list and the quota
        // refresh independently.
        loadBackupList();
        refreshStorageInfo();
    }

    @FXML
    private void handleDownload(ActionEvent event) {
        // Checked first so the directory chooser is never opened without a file to save.
        File selectedFile = backupListView.getSelectionModel().getSelectedItem();
        if (selectedFile == null) {
            showInfoAlert("تنبيه", "الرجاء تحديد نسخة احتياطية من القائمة أولاً");
            return;
        }

        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("اختر مجلد الحفظ");
        // showDialog blocks until the user picks a folder or cancels; a null result means cancel,
        // and nothing has been locked or started yet.
        java.io.File selectedDirectory = directoryChooser.showDialog(rootPane.getScene().getWindow());

        if (selectedDirectory == null) {
            return;
        }

        actionStatusLabel.setText("جاري تحميل النسخة الاحتياطية...");
        actionSpinner.setVisible(true);
        setBusy(true);
        setStatusText("جاري التحميل...");

        Task<Void> downloadTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The counter is raised inside call(), on the worker thread, and lowered in
                // finally, so it drops again whether the download succeeds or throws.
                activeOperations.incrementAndGet();
                try {
                    updateMessage("جاري تحميل الملف من Google Drive...");

                    // The saved file keeps the Drive file name inside the chosen folder; for
                    // example, folder /home/u/backups and file data.zip give
                    // /home/u/backups/data.zip. FileOutputStream replaces any file already at that
                    // path.
                    Path destinationPath = Paths.get(selectedDirectory.getAbsolutePath(), selectedFile.getName());

                    // try-with-resources closes the local stream before the success message is
                    // posted, including when downloadFile throws.
                    try (FileOutputStream fos = new FileOutputStream(destinationPath.toFile())) {
                        driveService.downloadFile(selectedFile.getId(), fos);
                    }

                    updateMessage("تم التحميل بنجاح!");
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                // JavaFX calls succeeded() on the FX thread; runLater queues the UI work to run
                // after the current pulse, still on that thread.
                Platform.runLater(() -> {
                    actionStatusLabel.setText("تم تحميل النسخة الاحتياطية بنجاح");
                    actionSpinner.setVisible(false);
                    setBusy(false);
                    setStatusText("تم التحميل بنجاح");

                    showTemporaryStatus("تم حفظ النسخة الاحتياطية في: " + selectedDirectory.getAbsolutePath());
                });
            }

            @Override
            protected void failed() {
                Throwable exception = getException();
                LOG.error("Download failed", exception);

                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشل تحميل النسخة الاحتياطية");
                    actionSpinner.setVisible(false);
                    setBusy(false);
                    setStatusText("فشل التحميل");

                    showErrorAlert("خطأ في التحميل",
                            "فشل تحميل النسخة الاحتياطية:\n" + exception.getMessage());
                });
            }
        };

        // Task.updateMessage already delivers changes on the FX thread, and the listener copies
        // each progress text into actionStatusLabel.
        downloadTask.messageProperty().addListener((obs, oldMsg, newMsg) ->
                Platform.runLater(() -> actionStatusLabel.setText(newMsg))
        );

        // A plain new thread per task; nothing joins it, and completion is seen only through the
        // task callbacks.
        new Thread(downloadTask).start();
    }

    @FXML
    private void handleClearCredentials(ActionEvent event) {
        // Only an explicit OK proceeds; closing the dialog gives an empty Optional and does
        // nothing.
        Optional<ButtonType> result = confirm("مسح بيانات الاعتماد",
                "هل أنت متأكد من مسح بيانات اعتماد Google Drive المحفوظة؟\n\n" +
                        "سيتطلب منك إعادة المصادقة في المرة القادمة.");

        if (result.isPresent() && result.get() == ButtonType.OK) {
            setStatusText("جاري مسح بيانات الاعتماد...");

            Task<Void> clearTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    // Done off the FX thread because clearCredentials may touch files or the
                    // network; its exception sends the task to failed().
                    GoogleDriveService.clearCredentials();
                    return null;
                }

                @Override
                protected void succeeded() {
                    Platform.runLater(() -> {
                        // Dropping the service, manager and folder id makes refresh, backup and
                        // restore refuse to run until the user authenticates again.
                        driveService = null;
                        backupManager = null;
                        appFolderId = null;

                        authStatusLabel.setText("تم مسح بيانات الاعتماد - يجب المصادقة مجدداً");
                        authButton.setText("الاتصال بـ Google Drive");
                        authButton.setStyle("");

                        backupRestoreContainer.setDisable(true);
                        backupListView.getItems().clear();
                        updateBackupCount(0);

                        if (lastBackupLabel != null) {
                            lastBackupLabel.setText("آخر نسخة احتياطية: غير متاح");
                        }

                        if (storageInfoContainer != null) {
                            storageInfoContainer.setVisible(false);
                        }

                        setStatusText("تم مسح بيانات الاعتماد");
                        showTemporaryStatus("تم مسح بيانات الاعتماد بنجاح");
                    });
                }

                @Override
                protected void failed() {
                    Platform.runLater(() -> {
                        setStatusText("فشل مسح بيانات الاعتماد");
                        showErrorAlert("خطأ", "فشل مسح بيانات الاعتماد المحفوظة");
                    });
                }
            };

            new Thread(clearTask).start();
        }
    }

    /**
     * Posts through runLater, so it can be called from any thread. A count of zero shows
     * emptyStatePane in place of the list: for 0 the list is hidden, for 3 the label reads "3"
     * plus the suffix and the list is shown.
     */
    private void updateBackupCount(int count) {
        if (backupCountLabel != null) {
            Platform.runLater(() -> {
                backupCountLabel.setText(count + " نسخة احتياطية متاحة");

                if (emptyStatePane != null && backupListView != null) {
                    boolean isEmpty = count == 0;
                    emptyStatePane.setVisible(isEmpty);
                    backupListView.setVisible(!isEmpty);
                }
            });
        }
    }

    /**
     * Reads the list on the calling thread and posts only the label text; it does nothing when the
     * list is empty.
     */
    private void updateLastBackupLabel() {
        if (lastBackupLabel != null && backupListView != null && !backupListView.getItems().isEmpty()) {
            // The first item is taken as the latest backup, so this label is correct only if
            // listBackupFiles returns files newest first.
            File latestFile = backupListView.getItems().get(0);
            long timestamp = latestFile.getCreatedTime().getValue();
            String formattedDate = formatDate(timestamp);

            Platform.runLater(() -> lastBackupLabel.setText("آخر نسخة احتياطية: " + formattedDate));
        }
    }

    /**
     * Every status update goes through runLater, so worker threads and FX callbacks can both call
     * this; when the status label is missing the call does nothing.
     */
    private void setStatusText(String text) {
        if (statusLabel != null) {
            Platform.runLater(() -> statusLabel.setText(text));
        }
    }

    /**
     * Shows the error that SettingsStore keeps from the last automatic backup; a null or empty
     * value means there is nothing to report.
     */
    private void checkAutoBackupError() {
        String errorMessage = SettingsStore.getLastAutoBackupError();
        if (errorMessage != null && !errorMessage.isEmpty()) {
            setStatusText("خطأ في النسخ التلقائي: " + errorMessage);

            showWarningAlert("تنبيه النسخ التلقائي",
                    "حدث خطأ في آخر عملية نسخ تلقائي:\n" + errorMessage +
                            "\n\nيرجى التحقق من اتصال الإنترنت ومصادقة Google Drive.");
        }
    }

    // ========== معالج المصادقة ==========

    @FXML
    private void handleAuthAction(ActionEvent event) {
        // Re-authenticating while a task is running would replace driveService and backupManager
        // under it, so the handler waits until the counter is zero.
        if (activeOperations.get() > 0) {
            showWarningAlert("تحذير", "يرجى الانتظار حتى اكتمال العمليات الجارية");
            return;
        }

        // A remembered decline is cleared only after the user confirms a new attempt; any other
        // answer leaves the flag set and stops.
        if (GoogleDriveService.isAuthDeclined()) {
            Optional<ButtonType> result = confirm("مصادقة Google Drive",
                    "لقد قمت برفض المصادقة سابقاً. هل تريد المحاولة مرة أخرى؟");

            if (result.isPresent() && result.get() == ButtonType.OK) {
                GoogleDriveService.setAuthDeclined(false);
            } else {
                return;
            }
        }

        // authCancelled is reset on every attempt, so an earlier cancel does not stop this one;
        // authPending stays true until a callback resets it.
        authPending = true;
        authCancelled = false;
        authButton.setDisable(true);
        authSpinner.setVisible(true);
        authStatusLabel.setText("جاري المصادقة مع Google Drive...");

        if (connectionStatusBox != null) {
            connectionStatusBox.setVisible(true);
            connectionStatusLabel.setText("جاري الاتصال...");
        }

        // The cancel button only sets authCancelled, so the task stops at its next checkpoint and
        // not in the middle of a blocking call.
        addCancelAuthButton();
        setStatusText("جاري المصادقة...");

        Task<Void> authTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                activeOperations.incrementAndGet();
                try {
                    // The same checkpoint follows each long step. Throwing InterruptedException
                    // makes failed() take its "cancelled" branch instead of showing an error.
                    if (authCancelled) {
                        throw new InterruptedException("تم إلغاء العملية");
                    }

                    updateMessage("جاري تهيئة الخدمة...");
                    // Building the service can block while sign-in completes; a cancel during this
                    // time only takes effect after the constructor returns.
                    GoogleDriveService newService = new GoogleDriveService();

                    if (authCancelled) {
                        throw new InterruptedException("تم إلغاء العملية");
                    }

                    updateMessage("جاري البحث عن مجلد التطبيق...");
                    // The folder id must exist before BackupService is built, because the manager
                    // is tied to that folder for its whole life.
                    String newFolderId = newService.findOrCreateBackupFolder();
                    BackupService newManager = new BackupService(newService, newFolderId);

                    if (authCancelled) {
                        throw new InterruptedException("تم إلغاء العملية");
                    }

                    driveService = newService;
                    appFolderId = newFolderId;
                    backupManager = newManager;
                    updateMessage("تم الاتصال بنجاح!");
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    // The email comes from the new service and may be null or empty; "Google" is
                    // shown instead, and the extra status popup appears only when an email is
                    // known.
                    authPending = false;
                    String userEmail = driveService.getUserEmail();
                    String statusText = "متصل بحساب: " + (userEmail != null && !userEmail.isEmpty() ? userEmail : "Google");

                    authStatusLabel.setText(statusText);
                    authButton.setText("إعادة المصادقة");
                    authSpinner.setVisible(false);
                    authButton.setDisable(false);

                    backupRestoreContainer.setDisable(false);

                    if (connectionStatusBox != null) {
                        connectionStatusBox.setVisible(false);
                    }

                    removeCancelAuthButton();
                    setStatusText("متصل");

                    loadBackupList();
                    refreshStorageInfo();

                    if (userEmail != null && !userEmail.isEmpty()) {
                        showTemporaryStatus("تم الاتصال بنجاح بحساب: " + userEmail);
                    }
                });
            }

            @Override
            protected void failed() {
                Throwable exception = getException();
                LOG.error("Authentication failed", exception);

                Platform.runLater(() -> {
                    authPending = false;
                    authSpinner.setVisible(false);
                    authButton.setDisable(false);

                    if (connectionStatusBox != null) {
                        connectionStatusBox.setVisible(false);
                    }

                    removeCancelAuthButton();

                    // Branches are checked in order, and the first match picks the text: a cancel
                    // first, then a decline, recognised by the exact message "AUTH_DECLINED", then
                    // the port-search message, and then keyword guesses.
                    if (exception instanceof InterruptedException) {
                        authStatusLabel.setText("تم إلغاء المصادقة");
                        setStatusText("تم الإلغاء");
                    } else if (exception.getMessage() != null && exception.getMessage().equals("AUTH_DECLINED")) {
                        authStatusLabel.setText("تم رفض المصادقة");
                        setStatusText("تم رفض المصادقة");

                        showInfoAlert("مصادقة Google Drive",
                                "لقد قمت برفض المصادقة. يمكنك المحاولة مرة أخرى لاحقاً.");
                    } else if (exception.getMessage() != null &&
                            exception.getMessage().contains("فشل في العثور على منفذ متاح")) {

                        authStatusLabel.setText("فشل الاتصال");
                        setStatusText("فشل الاتصال");

                        showErrorAlert("خطأ في المصادقة",
                                "فشل في العثور على منفذ متاح للمصادقة.\n\n" +
                                        "يرجى إغلاق التطبيقات التي تستخدم المنافذ 8888-8895 " +
                                        "أو إعادة تشغيل التطبيق.");
                    } else {
                        authStatusLabel.setText("فشل الاتصال");
                        setStatusText("فشل الاتصال");

                        String errorMessage = "فشل الاتصال بـ Google Drive";
                        // The keywords are matched case-sensitively; a message with both
                        // "credentials" and "network" gets the credentials text because that
                        // branch comes first.
                        if (exception != null && exception.getMessage() != null) {
                            if (exception.getMessage().contains("credentials")) {
                                errorMessage = "لم يتم العثور على ملف المصادقة credentials.json\nتأكد من وجود الملف في مجلد resources";
                            } else if (exception.getMessage().contains("network")) {
                                errorMessage = "فشل الاتصال بالإنترنت\nتحقق من اتصالك بالشبكة";
                            }
                        }

                        showErrorAlert("خطأ في المصادقة", errorMessage);
                    }
                });
            }
        };

        // Auth progress goes to connectionStatusLabel, not to actionStatusLabel as in the other
        // tasks, and only when that optional label exists.
        authTask.messageProperty().addListener((obs, oldMsg, newMsg) -> {
            if (connectionStatusLabel != null) {
                Platform.runLater(() -> connectionStatusLabel.setText(newMsg));
            }
        });

        new Thread(authTask).start();
    }

    // ========== زر الإلغاء ==========

    private void addCancelAuthButton() {
        // Searches the top of rootPane for a VBox, then a StackPane inside it, then the first HBox
        // inside that, and uses the HBox as the toolbar. With any other layout nothing is added,
        // and the search stops at the first HBox it finds.
        if (rootPane != null && rootPane.getTop() != null &&
                rootPane.getTop() instanceof VBox) {

            VBox topContainer = (VBox) rootPane.getTop();

            for (Node child : topContainer.getChildren()) {
                if (child instanceof StackPane) {
                    StackPane stackPane = (StackPane) child;
                    for (Node stackChild : stackPane.getChildren()) {
                        if (stackChild instanceof HBox) {
                            HBox toolbar = (HBox) stackChild;

                            // The fixed id lets repeated auth attempts add the button only once
                            // and lets removeCancelAuthButton find it again.
                            boolean hasCancelButton = toolbar.getChildren().stream()
                                    .anyMatch(node -> node.getId() != null && node.getId().equals("cancelAuthButton"));

                            if (!hasCancelButton) {
                                Button cancelButton = new Button("إلغاء");
                                cancelButton.setId("cancelAuthButton");
                                cancelButton.setOnAction(e -> cancelAuthentication());
                                toolbar.getChildren().add(cancelButton);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    private void removeCancelAuthButton() {
        if (rootPane != null && rootPane.getTop() != null &&
                rootPane.getTop() instanceof VBox) {

            VBox topContainer = (VBox) rootPane.getTop();

            for (Node child : topContainer.getChildren()) {
                if (child instanceof StackPane) {
                    StackPane stackPane = (StackPane) child;
                    for (Node stackChild : stackPane.getChildren()) {
                        if (stackChild instanceof HBox) {
                            HBox toolbar = (HBox) stackChild;
                            // Walks the same path as addCancelAuthButton, so it removes the button
                            // only from the toolbar where it would have been added.
                            toolbar.getChildren().removeIf(node ->
                                    node.getId() != null && node.getId().equals("cancelAuthButton"));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only raises the flag and updates labels; spinner, buttons and the cancel button are reset
     * later by the task's failed() callback.
     */
    private void cancelAuthentication() {
        authCancelled = true;
        setStatusText("جاري إلغاء المصادقة...");

        if (connectionStatusLabel != null) {
            connectionStatusLabel.setText("جاري الإلغاء...");
        }
    }

    /**
     * يسأل المستخدم: مشفرة (آمنة للرفع السحابي) أم عادية.
     * <p>{@code null} = نسخة عادية بلا تشفير. char[] = كلمة السر.
     * يُعاد {@code EMPTY_PASSWORD} كعلامة «تم الإلغاء — لا تُنفّذ العملية».</p>
     */
    private char[] askBackupEncryption() {
        Alert ask = new Alert(Alert.AlertType.CONFIRMATION);
        ask.setTitle("نوع النسخة الاحتياطية");
        ask.setHeaderText("هل تريد تشفير النسخة بكلمة سر؟");
        ask.setContentText("المشفرة آمنة للرفع والتخزين الخارجي. العادية أسرع ومناسبة للقرص المحلي فقط.");
        ask.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ButtonType encrypted = new ButtonType("🔒 مشفرة بكلمة سر", ButtonBar.ButtonData.OK_DONE);
        ButtonType plain = new ButtonType("نسخة عادية", ButtonBar.ButtonData.OTHER);
        ButtonType cancel = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        ask.getButtonTypes().setAll(encrypted, plain, cancel);
        Optional<ButtonType> choice = ask.showAndWait();
        // Closing the dialog gives an empty Optional and is treated like the cancel button, so
        // both return the EMPTY_PASSWORD marker that callers compare by reference.
        if (choice.isEmpty() || choice.get() == cancel) {
            return EMPTY_PASSWORD;
        }
        // A null result means plain backup with no password, which is different from the cancel
        // marker.
        if (choice.get() == plain) {
            return null;
        }
        // تشفير: أدخل كلمة السر — حد أدنى 4 أحرف.
        while (true) {
            char[] first = promptPassword("كلمة سر النسخة الجديدة");
            if (first == null) {
                return EMPTY_PASSWORD;
            }
            // For example, "abcd" (4 chars) is returned; "abc" is zeroed and the user is asked
            // again. A cancelled password prompt returns the cancel marker and leaves the loop.
            if (first.length >= 4) {
                return first;
            }
            // The rejected characters are overwritten with zeros before the warning, so the short
            // password does not stay in the array.
            Arrays.fill(first, '\0');
            showWarningAlert("كلمة ضعيفة", "كلمة السر 4 أحرف على الأقل — أعد المحاولة أو ألغِ.");
        }
    }

    /** يطلب كلمة سر عبر حوار — يُعاد char[] أو null عند الإلغاء/الفراغ. */
    private char[] promptPassword(String title) {
        // Builds a modal dialog whose result converter turns the OK button and non-empty text into
        // a char[]; any other ending gives null.
        Dialog<char[]> dlg = new Dialog<>();
        dlg.setTitle(title);
        dlg.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ButtonType okType = new ButtonType("تأكيد", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(okType, ButtonType.CANCEL);
        PasswordField pf = new PasswordField();
        pf.setPromptText("4 أحرف على الأقل — احفظها، لا استعادة بدونها");
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));
        grid.add(new Label("كلمة السر:"), 0, 0);
        grid.add(pf, 1, 0);
        dlg.getDialogPane().setContent(grid);
        dlg.setResultConverter(btn -> {
            if (btn != okType) {
                return null;
            }
            String value = pf.getText();
            // An empty field counts as cancel, so callers never receive a zero-length array from
            // here, and the EMPTY_PASSWORD marker cannot be confused with real input.
            return (value == null || value.isEmpty()) ? null : value.toCharArray();
        });
        Optional<char[]> result = dlg.showAndWait();
        // The field text is cleared once the dialog closes; only the returned array keeps the
        // password.
        pf.clear();
        return result.orElse(null);
    }

    /**
     * يفتح معالج نقل البرنامج ({@link DeviceTransferWizardController}) بعد التحقق من الصلاحية،
     * ما لم تكن هناك عملية نسخ أو استعادة جارية.
     */
    @FXML
    private void handleTransferFromOtherDevice(ActionEvent event) {
        // Either the BACKUP_MANAGE permission or the transfer flag from CloudFacade is enough. If
        // neither holds, requirePermission gets a last say, and a false result stops the handler.
        boolean allowed = PermissionGuard.currentUserHasPermission("BACKUP_MANAGE") || CloudFacade.isTransferAllowed();
        if (!allowed && !PermissionGuard.requirePermission("BACKUP_MANAGE", "نقل البرنامج من جهاز آخر")) {
            return;
        }
        // The transfer is blocked by this controller's own tasks and also by any operation
        // BackupService reports as running.
        boolean busy = activeOperations.get() > 0
                || (backupManager != null && backupManager.isOperationInProgress());
        if (busy) {
            showWarningAlert("تنبيه", "انتظر حتى تنتهي عملية النسخ أو الاستعادة الجارية.");
            return;
        }
        DeviceTransferWizardController.open(rootPane.getScene().getWindow(),
                DeviceTransferWizardController.LaunchMode.IN_APP);
    }

    @FXML
    private void handleBackButton(ActionEvent event) {
        // Leaving with nothing running needs no confirmation; with work running, only an explicit
        // OK continues.
        if (activeOperations.get() > 0 || authPending) {
            Optional<ButtonType> result = confirm("تحذير",
                    "هناك عمليات جارية. هل أنت متأكد من الخروج؟");

            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }

            // A pending auth task sees this at its next checkpoint and ends as cancelled;
            // download, backup and restore tasks keep running after the view is replaced.
            authCancelled = true;
        }

        try {
            // The main view is loaded from the classpath and set as the root of the existing
            // scene, so the window stays and the theme has to be applied again.
            Parent root = FXMLLoader.load(getClass().getResource("/com/example/demo/main-view.fxml"));
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.getScene().setRoot(root);
            ThemeManager.applyThemeToScene(stage.getScene());

        } catch (IOException e) {
            LOG.error("Failed to load main view", e);
            showErrorAlert("خطأ", "فشل تحميل الواجهة الرئيسية");
        }
    }

    // ========== وظائف مساعدة ==========

    private void checkStoredCredentials() {
        // Tries to reconnect silently at startup when a stored login exists. The fields
        // driveService, appFolderId and backupManager are set on the worker thread before the FX
        // callbacks read them.
        setStatusText("جاري التحقق من الاتصال...");

        if (GoogleDriveService.hasStoredCredentials()) {
            LOG.info("Found stored credentials, attempting to use them...");

            Task<Boolean> checkTask = new Task<>() {
                @Override
                protected Boolean call() throws Exception {
                    try {
                        driveService = new GoogleDriveService();
                        boolean isAuthenticated = driveService.isAuthenticated();

                        if (isAuthenticated) {
                            appFolderId = driveService.findOrCreateBackupFolder();
                            backupManager = new BackupService(driveService, appFolderId);
                        }

                        return isAuthenticated;
                    } catch (Exception e) {
                        LOG.error("Failed to use stored credentials", e);

                        // A decline keeps the stored credentials. Any other failure deletes them
                        // so the next start does not retry a broken login, and both cases report
                        // false instead of failing the task.
                        if (e.getMessage() != null && e.getMessage().equals("AUTH_DECLINED")) {
                            return false;
                        } else {
                            GoogleDriveService.clearCredentials();
                            return false;
                        }
                    }
                }

                @Override
                protected void succeeded() {
                    // getValue is the Boolean from call(). failed() is reached only if something
                    // escapes the catch, for example clearCredentials throwing.
                    boolean result = getValue();

                    if (result) {
                        Platform.runLater(() -> {
                            // Unlike interactive auth, this path takes the email from
                            // SettingsStore; an empty value is shown as "Google".
                            String userEmail = SettingsStore.getGoogleDriveUserEmail();
                            authStatusLabel.setText("متصل بحساب: " + (userEmail.isEmpty() ? "Google" : userEmail));
                            authButton.setText("إعادة المصادقة");
                            backupRestoreContainer.setDisable(false);
                            setStatusText("متصل");

                            loadBackupList();
                            refreshStorageInfo();
                        });
                    } else {
                        Platform.runLater(() -> {
                            // A false result is labelled as a past decline or as "needs re-auth",
                            // depending on the stored decline flag.
                            if (GoogleDriveService.isAuthDeclined()) {
                                authStatusLabel.setText("تم رفض المصادقة سابقاً");
                            } else {
                                authStatusLabel.setText("غير متصل - يجب إعادة المصادقة");
                            }
                            setStatusText("غير متصل");
                        });
                    }
                }

                @Override
                protected void failed() {
                    Platform.runLater(() -> {
                        authStatusLabel.setText("خطأ في الاتصال");
                        setStatusText("خطأ في الاتصال");
                    });
                }
            };

            new Thread(checkTask).start();
        } else {
            LOG.info("No stored credentials found");
            authStatusLabel.setText("غير متصل - يجب المصادقة أولاً");
            setStatusText("غير متصل");
        }
    }

    private void loadBackupList() {
        // Shows the spinner, then replaces the whole list with the folder contents. The
        // backup-count, last-backup and storage-visibility updates all happen in succeeded().
        actionStatusLabel.setText("جاري تحميل قائمة النسخ الاحتياطية...");
        actionSpinner.setVisible(true);
        setStatusText("جاري تحميل القائمة...");

        Task<List<File>> listTask = new Task<>() {
            @Override
            protected List<File> call() throws Exception {
                // Uses the current appFolderId; callers make sure a connection exists before
                // calling this.
                return driveService.listBackupFiles(appFolderId);
            }

            @Override
            protected void succeeded() {
                List<File> files = getValue();
                Platform.runLater(() -> {
                    // A new observable list replaces the old items, which clears the selection, so
                    // the selection listener disables restore, delete and download again.
                    backupListView.setItems(FXCollections.observableArrayList(files));
                    actionStatusLabel.setText(String.format("تم تحميل %d نسخة احتياطية", files.size()));
                    actionSpinner.setVisible(false);

                    updateBackupCount(files.size());
                    // Runs after setItems so that the first item it reads is from the new list.
                    updateLastBackupLabel();
                    setStatusText("جاهز");

                    if (storageInfoContainer != null) {
                        storageInfoContainer.setVisible(true);
                    }
                });
            }

            @Override
            protected void failed() {
                LOG.error("Failed to load backups", getException());
                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشل تحميل قائمة النسخ الاحتياطية");
                    actionSpinner.setVisible(false);
                    setStatusText("خطأ في التحميل");

                    showErrorAlert("خطأ", "فشل تحميل قائمة النسخ الاحتياطية من Google Drive");
                });
            }
        };

        new Thread(listTask).start();
    }

    // ========== عمليات النسخ الاحتياطي ==========

    /**
     * النسخ الكامل إلى Google Drive: يسأل عن التشفير ثم يُنشئ النسخة ويرفعها.
     */
    @FXML
    private void handleBackup(ActionEvent event) {
        // A missing permission stops the handler before any dialog is shown.
        if (!PermissionGuard.requirePermission("BACKUP_MANAGE", "النسخ الاحتياطي")) {
            return;
        }
        if (backupManager == null) {
            showWarningAlert("تحذير", "خدمة النسخ الاحتياطي غير متاحة");
            return;
        }
        char[] backupPassword = askBackupEncryption();
        // Compared by reference with the marker: null goes on as a plain backup, and any other
        // array is the chosen password.
        if (backupPassword == EMPTY_PASSWORD) {
            return; // المستخدم ألغى — لا تُنفّذ العملية
        }

        actionStatusLabel.setText("جاري إنشاء نسخة احتياطية شاملة...");
        actionSpinner.setVisible(true);
        setBusy(true);
        setStatusText("جاري إنشاء نسخة احتياطية شاملة...");

        Task<Void> backupTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                activeOperations.incrementAndGet();
                try {
                    updateMessage("جاري إنشاء النسخة الاحتياطية الشاملة (البيانات + الملفات)...");
                    // Each progress message from BackupService goes to updateMessage, and from
                    // there to actionStatusLabel through the listener; the numeric progress value
                    // is not used.
                    backupManager.createBackup((msg, progress) -> updateMessage(msg), backupPassword);
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    actionStatusLabel.setText("تم إنشاء النسخة الاحتياطية الشاملة بنجاح!");
                    actionSpinner.setVisible(false);
                    setBusy(false);
                    setStatusText("تم النسخ الاحتياطي الشامل");
                    // A successful backup reloads the list and the quota so the new file and the
                    // used space appear.
                    loadBackupList();
                    refreshStorageInfo();

                    showTemporaryStatus("تم إنشاء النسخة الاحتياطية الشاملة (البيانات + الملفات) بنجاح");
                });
            }

            @Override
            protected void failed() {
                Throwable exception = getException();
                LOG.error("Complete backup failed", exception);
                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشل إنشاء النسخة الاحتياطية الشاملة");
                    actionSpinner.setVisible(false);
                    setBusy(false);
                    setStatusText("فشل النسخ الاحتياطي");

                    String errorMessage = buildErrorMessage(exception);
                    showDetailedErrorAlert("فشل النسخ الاحتياطي الشامل", errorMessage);
                });
            }
        };

        backupTask.messageProperty().addListener((obs, oldMsg, newMsg) ->
                Platform.runLater(() -> actionStatusLabel.setText(newMsg))
        );

        new Thread(backupTask).start();
    }

    private void refreshStorageInfo() {
        // Without a service there is nothing to query. The task has no failed() handler, so on
        // error the previous storage display stays as it was.
        if (driveService == null) return;

        Task<Long[]> storageTask = new Task<>() {
            @Override
            protected Long[] call() throws Exception {
                // Expected to return {used, total} in bytes; any other shape is ignored by the
                // length check.
                return driveService.getStorageQuota();
            }

            @Override
            protected void succeeded() {
                Long[] quota = getValue();
                Platform.runLater(() -> {
                    if (quota != null && quota.length == 2 &&
                            storageProgressBar != null && storageInfoLabel != null) {

                        long used = quota[0];
                        long total = quota[1];
                        // The ratio feeds the progress bar directly; for example, 5 GiB used of 15
                        // GiB gives 0.333, a third full.
                        double percentage = (double) used / total;

                        storageProgressBar.setVisible(true);
                        storageProgressBar.setProgress(percentage);
                        storageInfoLabel.setText(String.format("%s من %s",
                                formatSize(used), formatSize(total)));
                    }
                });
            }
        };

        new Thread(storageTask).start();
    }

    /**
     * Locks or unlocks everything that can start a remote action. Selection-dependent buttons stay
     * disabled when nothing is selected even with busy false, matching the selection listener.
     */
    private void setBusy(boolean busy) {
        backupButton.setDisable(busy);
        restoreButton.setDisable(busy || backupListView.getSelectionModel().getSelectedItem() == null);
        deleteButton.setDisable(busy || backupListView.getSelectionModel().getSelectedItem() == null);

        if (downloadButton != null) {
            downloadButton.setDisable(busy || backupListView.getSelectionModel().getSelectedItem() == null);
        }

        if (refreshButton != null) {
            refreshButton.setDisable(busy);
        }

        if (clearCredentialsButton != null) {
            clearCredentialsButton.setDisable(busy);
        }

        authButton.setDisable(busy);
    }

    /**
     * الاستعادة الكاملة من نسخة سحابية: تطلب كلمة السر للنسخ المشفرة (.abak)،
     * ثم التأكيد، ثم الاستعادة وعرض حوار إعادة التشغيل.
     */
    @FXML
    private void handleRestore(ActionEvent event) {
        if (!PermissionGuard.requirePermission("BACKUP_MANAGE", "استعادة نسخة احتياطية")) {
            return;
        }
        File selectedFile = backupListView.getSelectionModel().getSelectedItem();
        if (selectedFile == null) {
            showInfoAlert("تنبيه", "الرجاء تحديد نسخة احتياطية من القائمة أولاً");
            return;
        }
        if (backupManager == null) {
            showWarningAlert("تحذير", "خدمة النسخ الاحتياطي غير متاحة");
            return;
        }

        // The check ignores case, so "data.ABAK" and "data.abak" both count as encrypted and ask
        // for a password; other names restore with a null password.
        boolean encryptedBackup = selectedFile.getName() != null
                && selectedFile.getName().toLowerCase().endsWith(".abak");
        // النسخة المشفرة (.abak) تطلب كلمة السر للاستعادة.
        char[] restoreKey = null;
        if (encryptedBackup) {
            restoreKey = promptPassword("كلمة سر النسخة للاستعادة");
            if (restoreKey == null) {
                return;
            }
        }
        // restoreKey is assigned twice, so it cannot be captured by the anonymous Task; this
        // single-assignment copy can.
        char[] restorePassword = restoreKey;

        // The password is asked before the confirmation, so cancelling either dialog returns
        // before anything is locked or started.
        Optional<ButtonType> result = confirmOperation("تأكيد الاستعادة",
                String.format(
                        "هل أنت متأكد من استعادة النسخة الاحتياطية الشاملة؟\n\n" +
                                "اسم الملف: %s\n" +
                                "تاريخ الإنشاء: %s\n\n" +
                                "سيتم دمج البيانات: تحديث السجلات الموجودة وإضافة الجديدة، " +
                                "وتُحفظ أرقام الفواتير والدفتر دون رجوع.",
                        selectedFile.getName(),
                        formatDate(selectedFile.getCreatedTime().getValue())
                )
        );

        if (!result.isPresent() || result.get() != ButtonType.OK) {
            return;
        }

        actionStatusLabel.setText("جاري استعادة النسخة الاحتياطية الشاملة...");
        actionSpinner.setVisible(true);
        setBusy(true);
        setStatusText("جاري الاستعادة...");

        Task<Void> restoreTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                activeOperations.incrementAndGet();
                try {
                    updateMessage("جاري استعادة النسخة الاحتياطية الشاملة...");
                    // The file id and the optional password go to BackupService, and its progress
                    // messages go to the status label through updateMessage.
                    backupManager.restoreBackup(selectedFile.getId(),
                            (msg, progress) -> updateMessage(msg), restorePassword);
                    return null;
                } finally {
                    activeOperations.decrementAndGet();
                }
            }

            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    actionSpinner.setVisible(false);
                    // setBusy(false) is not called here. showRestartDialog either exits or keeps
                    // the controls locked, so no new action starts before a restart.
                    setStatusText("تمت الاستعادة الشاملة");
                    // تمت الاستعادة — يُعرض حوار إعادة التشغيل لتطبيق التغييرات
                    showRestartDialog();
                });
            }

            @Override
            protected void failed() {
                Throwable exception = getException();
                LOG.error("Complete restore failed", exception);
                Platform.runLater(() -> {
                    actionStatusLabel.setText("فشلت عملية الاستعادة الشاملة");
                    actionSpinner.setVisible(false);
                    setBusy(false);
                    setStatusText("فشل الاستعادة");

                    showErrorAlert("خطأ في الاستعادة",
                            "فشلت عملية استعادة النسخة الاحتياطية الشاملة\n" + exception.getMessage());
                });
            }
        };

        restoreTask.messageProperty().addListener((obs, oldMsg, newMsg) ->
                Platform.runLater(() -> actionStatusLabel.setText(newMsg))
        );

        new Thread(restoreTask).start();
    }

    @FXML
    private void handleDelete(ActionEvent event) {
        // With no selection the handler returns without a message, because the delete button is
        // disabled in that state anyway.
        File selectedFile = backupListView.getSelectionModel().getSelectedItem();
        if (selectedFile == null) return;

        Optional<ButtonType> result = confirm("تأكيد الحذف",
                "هل أنت متأكد من حذف النسخة الاحتياطية '" + selectedFile.getName() + "'؟");

        // Only an explicit OK deletes. This task does not touch activeOperations or setBusy, so it
        // does not block auth or leaving the view.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            actionStatusLabel.setText("جاري حذف النسخة الاحتياطية...");
            actionSpinner.setVisible(true);

            Task<Void> deleteTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    driveService.deleteFile(selectedFile.getId());
                    return null;
                }

                @Override
                protected void succeeded() {
                    Platform.runLater(() -> {
                        actionStatusLabel.setText("تم حذف النسخة الاحتياطية");
                        actionSpinner.setVisible(false);
                        // After deletion the list and the quota are reloaded so the removed file
                        // and the freed space show.
                        loadBackupList();
                        refreshStorageInfo();
                    });
                }

                @Override
                protected void failed() {
                    Platform.runLater(() -> {
                        actionStatusLabel.setText("فشل حذف النسخة الاحتياطية");
                        actionSpinner.setVisible(false);
                        showErrorAlert("خطأ", "فشل حذف النسخة الاحتياطية");
                    });
                }
            };

            new Thread(deleteTask).start();
        }
    }

    // ========== وظائف مساعدة ==========

    private boolean validateDatabaseFile() {
        // Returns true only when the database file exists and is not empty; a missing file, zero
        // size or an IOException each show an error and return false.
        try {
            Path dbPath = AppPaths.databaseFile;
            if (!Files.exists(dbPath)) {
                showErrorAlert("خطأ", "ملف قاعدة البيانات غير موجود");
                return false;
            }
            if (Files.size(dbPath) == 0) {
                showErrorAlert("خطأ", "ملف قاعدة البيانات فارغ");
                return false;
            }
            return true;
        } catch (IOException e) {
            LOG.error("Error validating database file", e);
            showErrorAlert("خطأ", "فشل التحقق من ملف قاعدة البيانات");
            return false;
        }
    }

    private String buildErrorMessage(Throwable exception) {
        // Picks a hint text from keywords in the exception message, in order:
        // credentials/authentication, then network/connection, then storage/quota, then
        // permission/access. A null message is treated as empty and ends in the generic text.
        if (exception == null) return "حدث خطأ غير معروف";

        String message = exception.getMessage();
        if (message == null) message = "";

        // Matching is case-sensitive and the first branch wins; for example, "connection quota
        // exceeded" gets the connection text, not the storage one.
        if (message.contains("credentials") || message.contains("authentication")) {
            return "خطأ في المصادقة:\n" +
                    "• تحقق من ملف credentials.json\n" +
                    "• تأكد من تفعيل Google Drive API\n" +
                    "• حاول إعادة المصادقة";
        } else if (message.contains("network") || message.contains("connection")) {
            return "خطأ في الاتصال:\n" +
                    "• تحقق من اتصالك بالإنترنت\n" +
                    "• تأكد من عدم وجود جدار حماية يمنع الاتصال";
        } else if (message.contains("storage") || message.contains("quota")) {
            return "مساحة التخزين ممتلئة:\n" +
                    "• تحقق من المساحة المتاحة في Google Drive\n" +
                    "• احذف بعض النسخ القديمة";
        } else if (message.contains("permission") || message.contains("access")) {
            return "خطأ في الصلاحيات:\n" +
                    "• تأكد من صلاحيات الوصول للملفات\n" +
                    "• أعد المصادقة مع Google Drive";
        } else {
            return "حدث خطأ أثناء إنشاء النسخة الاحتياطية:\n" + message;
        }
    }

    /**
     * Shown after a successful restore. Choosing restart ends the FX runtime and then the JVM; any
     * other choice, including closing the dialog, keeps the screen locked.
     */
    private void showRestartDialog() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("نجحت الاستعادة");
        alert.setHeaderText("تمت استعادة النسخة الاحتياطية بنجاح");
        alert.setContentText("يجب إعادة تشغيل التطبيق لتطبيق التغييرات.\nهل تريد إعادة التشغيل الآن؟");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType restartButton = new ButtonType("إعادة التشغيل الآن");
        ButtonType laterButton = new ButtonType("لاحقاً", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(restartButton, laterButton);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == restartButton) {
            Platform.exit();
            System.exit(0);
        } else {
            // setBusy(true) keeps every action button disabled until the application is restarted.
            actionStatusLabel.setText("تمت الاستعادة - يجب إعادة تشغيل التطبيق");
            setBusy(true);
        }
    }

    /**
     * Sets the text at once; after three seconds the timeline resets the label's inline style, and
     * the text stays until something else replaces it.
     */
    private void showTemporaryStatus(String message) {
        actionStatusLabel.setText(message);

        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(3), e -> {
            actionStatusLabel.setStyle("");
        }));
        timeline.play();
    }

    /**
     * Turns epoch milliseconds into local time in the system zone; for example, 0 in a UTC zone
     * gives "1970/01/01 00:00:00".
     */
    private String formatDate(long timestamp) {
        LocalDateTime dateTime = Instant.ofEpochMilli(timestamp)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
    }

    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // exp is the power of 1024 for the size, and the unit letter is picked from "KMGTPE" by
        // exp - 1; for example, 1536 bytes gives exp 1, 'K', and "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = "" + "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    // ========== دوال Alert مساعدة ==========

    private void showErrorAlert(String title, String message) {
        // Every alert helper sets right-to-left orientation and blocks with showAndWait until the
        // dialog is closed.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showDetailedErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText("تفاصيل الخطأ");
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The wider minimum width fits the several lines that buildErrorMessage returns.
        alert.getDialogPane().setMinWidth(500);
        alert.showAndWait();
    }

    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showWarningAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * The Optional is empty when the dialog is closed without a button, so callers treat only a
     * present OK as consent.
     */
    private Optional<ButtonType> confirm(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return alert.showAndWait();
    }

    /**
     * Same as confirm but with a header and a wider minimum width for the longer restore summary.
     */
    private Optional<ButtonType> confirmOperation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد العملية");
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setMinWidth(450);
        return alert.showAndWait();
    }

    /**
     * خلية مخصصة لعرض ملفات Google Drive في القائمة
     */
    private static class FileCell extends ListCell<File> {
        /**
         * Each cell has its own formatter, with the same pattern as the outer formatDate.
         */
        private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

        @Override
        protected void updateItem(File file, boolean empty) {
            // super.updateItem must run first so the cell records the empty flag and the item
            // before the graphic is rebuilt.
            super.updateItem(file, empty);

            // Cells are reused, so empty or null rows must clear both text and graphic, or an old
            // row's content would stay visible.
            if (empty || file == null) {
                setText(null);
                setGraphic(null);
            } else {
                // A new VBox with 5px spacing is built on every update instead of reusing nodes.
                VBox container = new VBox(5);

                Label nameLabel = new Label(file.getName());
                nameLabel.getStyleClass().add("task-card-title");

                // Drive's createdTime is read as epoch milliseconds and shown in the system time
                // zone.
                LocalDateTime createdTime = Instant.ofEpochMilli(file.getCreatedTime().getValue())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime();

                Label timeLabel = new Label("التاريخ: " + createdTime.format(timeFormatter));
                timeLabel.getStyleClass().add("detail-label");

                Long fileSize = file.getSize();
                // Drive may return no size for a file, so the size line is added only when a value
                // exists.
                if (fileSize != null) {
                    Label sizeLabel = new Label("الحجم: " + formatSize(fileSize));
                    sizeLabel.getStyleClass().add("detail-label");
                    container.getChildren().addAll(nameLabel, timeLabel, sizeLabel);
                } else {
                    container.getChildren().addAll(nameLabel, timeLabel);
                }

                setGraphic(container);
            }
        }

        /**
         * Same arithmetic as the outer formatSize; the static nested class cannot call that
         * instance method, so it has its own copy.
         */
        private String formatSize(long bytes) {
            if (bytes < 1024) return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "" + "KMGTPE".charAt(exp - 1);
            return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
        }
    }
}
