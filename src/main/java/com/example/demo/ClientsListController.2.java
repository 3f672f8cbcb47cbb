/*
 * Backs a JavaFX screen for one client, showing that client's powers of attorney as cards loaded
 * from poa-card.fxml and letting the user add, edit, delete, inspect and open them. Every change
 * goes through caseRepository and then refreshPoaList, which rebuilds all cards from a fresh query
 * instead of patching the existing ones. Add and edit share add-poa-form.fxml, shown inside an
 * overlay that fades in and out. Details and delete confirmation use modal dialogs owned by
 * rootPane's window. Documents are opened by the desktop on executor threads, and any failure is
 * routed back to the FX thread.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DateFormatter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    /**
     * Immutable holder pairing a file with a title, a description and a type string; all fields
     * are final and are set only by the constructor.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String type;

        Attachment(String title, String description, File file, String type) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.type = type;
        }
    }

    // FXML للمودال والحاويات
    @FXML private BorderPane rootPane;
    /**
     * Layer whose opacity is animated by fadeInOverlay and fadeOutOverlay; once a form is shown,
     * clicks on it go to onOverlayClicked.
     */
    @FXML private StackPane formOverlayContainer;
    /**
     * Holds one form at a time, because showOverlayForm clears it before adding the new form.
     */
    @FXML private VBox formContentContainer;
    /**
     * Rebuilt from scratch by refreshPoaList, which returns early while this is null.
     */
    @FXML private VBox poaContainer;
    /**
     * Shows the record count as "(n)", e.g. "(3)" for three records; it is optional and skipped
     * when null.
     */
    @FXML private Label poaCountLabel;

    /**
     * Client whose records are shown. While it is null, refreshPoaList and collectPoaDocuments do
     * nothing and handleAddPowerOfAttorney warns and stops.
     */
    private Client client;

    // Repositories
    private final LawsuitDao3 caseRepository = new DatabaseFacade();

    // القضايا
    private List<Lawsuit> cases = new ArrayList<>();

    /**
     * Cached pool used by openDocument so the desktop call never runs on the FX thread; threads
     * are created on demand and reused while idle.
     */
    private final ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool();

    /**
     * Gathers document files for the police reports of every lawsuit in cases, with one repository
     * query per lawsuit. A path naming a regular file is added directly, and a path naming a
     * directory adds only its direct child files, not nested folders. Blank or missing paths add
     * nothing. Relative paths are resolved as java.io.File resolves them, against the process
     * working directory, unlike the POA paths below.
     */
    private List<File> collectPoliceReportFiles() {
        List<File> files = new ArrayList<>();
        if (cases != null) {
            for (Lawsuit caze : cases) {
                // The try sits inside the loop, so a SQLException for one lawsuit is logged and
                // the remaining lawsuits are still processed.
                try {
                    List<PoliceReport> policeReports = caseRepository.getPoliceReportsByCaseId(caze.getId());
                    for (PoliceReport report : policeReports) {
                        if (report.getDocumentPath() != null && !report.getDocumentPath().trim().isEmpty()) {
                            File file = new File(report.getDocumentPath());
                            if (file.exists() && file.isFile()) {
                                files.add(file);
                            } else if (file.exists() && file.isDirectory()) {
                                // إذا كان المسار مجلداً، نضيف جميع الملفات داخله
                                File[] reportFiles = file.listFiles();
                                // listFiles returns null when the directory cannot be listed, so
                                // that case adds nothing instead of throwing.
                                if (reportFiles != null) {
                                    for (File f : reportFiles) {
                                        if (f.isFile()) {
                                            files.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Error loading police reports for lawsuit: " + caze.getId(), e);
                }
            }
        }
        return files;
    }

    /**
     * Returns the client's POA document files that exist, are regular files and are readable. An
     * unset client, or a SQLException from the query, yields an empty list.
     */
    private List<File> collectPoaDocuments() {
        List<File> files = new ArrayList<>();
        if (client != null) {
            try {
                List<PowerOfAttorney> poas = caseRepository.getPowerOfAttorneysByClientId(client.getId());
                logger.debug("Found {} POAs for client {}", poas.size(), client.getId());

                for (PowerOfAttorney poa : poas) {
                    if (poa.getDocumentPath() == null || poa.getDocumentPath().trim().isEmpty()) {
                        logger.debug("POA {} has no document path set", poa.getId());
                        continue;
                    }

                    String documentPath = poa.getDocumentPath();
                    File file;

                    // Check if path is absolute or relative
                    if (new File(documentPath).isAbsolute()) {
                        file = new File(documentPath);
                        logger.debug("Using absolute path for POA {}: {}", poa.getId(), documentPath);
                    } else {
                        file = AppPaths.poaDir.resolve(documentPath).toFile();
                        logger.debug("Resolved relative path for POA {} to: {}", poa.getId(), file.getAbsolutePath());
                    }

                    // The three checks are logged together so the warning shows which one failed;
                    // such records are skipped without ending the whole collection.
                    if (!file.exists() || !file.isFile() || !file.canRead()) {
                        logger.warn("POA document not accessible: {} (Exists: {}, IsFile: {}, CanRead: {}) - POA ID: {}",
                                file.getAbsolutePath(), file.exists(), file.isFile(), file.canRead(), poa.getId());
                        continue;
                    }

                    files.add(file);
                    logger.debug("Added POA document: {} (Size: {} bytes)", file.getName(), file.length());
                }

                logger.info("Collected {} accessible POA documents for client {}", files.size(), client.getId());
            } catch (SQLException e) {
                logger.error("Error loading power of attorneys for client: " + client.getId(), e);
            }
        }
        return files;
    }

    // تحديث قائمة التوكيلات
    private void refreshPoaList() {
        if (client == null || poaContainer == null) return;

        try {
            // The query runs before clear(), so a SQLException leaves the earlier cards on screen
            // and the catch below only logs it.
            List<PowerOfAttorney> poas = caseRepository.getPowerOfAttorneysByClientId(client.getId());
            poaContainer.getChildren().clear();
            if (poaCountLabel != null) {
                poaCountLabel.setText("(" + poas.size() + ")");
            }

            // An empty result shows a single placeholder label saying no powers of attorney are
            // recorded for this client, so the container is never left blank.
            if (poas.isEmpty()) {
                Label placeholder = new Label("لا توجد توكيلات مسجلة لهذا الموكل");
                placeholder.getStyleClass().add("placeholder-text");
                poaContainer.getChildren().add(placeholder);
            } else {
                for (int i = 0; i < poas.size(); i++) {
                    PowerOfAttorney poa = poas.get(i);
                    // Each card has its own try, so a card whose FXML fails to load is logged and
                    // skipped while the rest are still added.
                    try {
                        // Load the POA card FXML
                        javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                                getClass().getResource("/com/example/demo/poa-card.fxml")
                        );
                        // A fresh loader is created per card because each load produces one new
                        // root node and one new controller.
                        javafx.scene.Node poaCard = loader.load();
                        PowerOfAttorneyCardController controller = loader.getController();

                        // Setup card
                        controller.setPoa(poa, i, client.getName(), poa.getLawyerName());
                        // The card gets its position i and the names it displays, and the listener
                        // routes each card action back to this controller. Delete receives only an
                        // index, so it acts on the poa captured from this loop iteration, while
                        // edit, details and document use the object the card passes in.
                        controller.setListener(new PowerOfAttorneyCardController.PoaActions() {
                            @Override
                            public void edit(PowerOfAttorney poa, int i1) {
                                editPowerOfAttorney(poa);
                            }

                            @Override
                            public void delete(int i1) {
                                confirmDeletePowerOfAttorney(poa, i1);
                            }

                            @Override
                            public void viewDetails(PowerOfAttorney poa) {
                                showPowerOfAttorneyDetails(poa);
                            }

                            @Override
                            public void viewDocument(PowerOfAttorney poa) {
                                openPoaDocument(poa);
                            }
                        });
                        poaContainer.getChildren().add(poaCard);
                    } catch (IOException e) {
                        logger.error("Error loading POA card", e);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading client power of attorneys", e);
        }
    }

    /**
     * Resolves the stored path the same way collectPoaDocuments does, using absolute paths as
     * stored and resolving relative ones under AppPaths.poaDir. It opens the file if it exists and
     * is readable; unlike that method, it does not require a regular file. A blank or absent path
     * gives a warning that no document is attached, and a missing file gives a warning that it
     * cannot be found.
     */
    private void openPoaDocument(PowerOfAttorney poa) {
        if (poa != null && poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            try {
                String documentPath = poa.getDocumentPath();
                File file;

                // Check if path is absolute or relative
                if (new File(documentPath).isAbsolute()) {
                    file = new File(documentPath);
                } else {
                    file = AppPaths.poaDir.resolve(documentPath).toFile();
                }

                if (file.exists() && file.canRead()) {
                    openDocument(file);
                } else {
                    showWarning("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
                }
            } catch (Exception e) {
                // Any exception from building the path, e.g. a string that resolve rejects as an
                // invalid path, is logged and reported in an error dialog with its message.
                logger.error("Error opening POA document", e);
                showError("خطأ", "حدث خطأ أثناء فتح مستند التوكيل: " + e.getMessage());
            }
        } else {
            showWarning("لا يوجد مستند", "لا يوجد مستند مرفق لهذا التوكيل.");
        }
    }

    /**
     * Checks its preconditions on the calling thread, then hands Desktop.open to executor so a
     * slow external application launch does not freeze the UI. The catch blocks run on the pool
     * thread, so each dialog is posted back with Platform.runLater, because JavaFX controls must
     * be shown on the FX application thread.
     */
    private void openDocument(File file) {
        if (!Desktop.isDesktopSupported() || file == null || !file.exists()) {
            showWarning("خطأ", "لا يمكن فتح الملف أو الملف غير موجود.");
            return;
        }
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Platform.runLater(() ->
                        showError("خطأ في الفتح", "لا يمكن فتح الملف: " + ex.getMessage())
                );
            } catch (UnsupportedOperationException ex) {
                Platform.runLater(() ->
                        showError("غير مدعوم", "فتح الملفات غير مدعوم على هذا النظام.")
                );
            } catch (SecurityException ex) {
                Platform.runLater(() ->
                        showError("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط الملف.")
                );
            }
        }, executor);
    }

    // =========================================================================
    // Client Management
    // =========================================================================

    @FXML
    private void handleAddClient() {
        // An IOException from loading the add-client screen is shown to the user, and its stack
        // trace is printed.
        try {
            loadFxmlIntoWindow("add-client-only.fxml", "إضافة موكل جديد");
        } catch (IOException e) {
            showError("خطأ في النظام", "حدث خطأ أثناء فتح شاشة إضافة موكل: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // =========================================================================
    // Power of Attorney Management
    // =========================================================================

    @FXML
    private void handleAddPowerOfAttorney() {
        // Adding requires a selected client, because the saved record takes its clientId from it.
        if (client == null) {
            showWarning("خطأ", "يجب تحديد موكل أولاً");
            return;
        }

        try {
            // Load the form FXML
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/add-poa-form.fxml")
            );
            // A new form and controller are loaded on every call, so no field values carry over
            // from a previous add or edit.
            javafx.scene.layout.VBox form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();

            // Setup listener
            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney poa) {
                    // clientId is set before the insert so the stored record belongs to the
                    // current client.
                    poa.setClientId(client.getId());
                    try {
                        // Attachments are saved only after the insert succeeds. If
                        // addPowerOfAttorney throws, saveAttachments, the refresh and the success
                        // message are all skipped.
                        caseRepository.addPowerOfAttorney(poa);
                        // Handle attachments if any
                        controller.saveAttachments(poa);
                        refreshPoaList();
                        showInfo("تم الحفظ", "تم حفظ التوكيل بنجاح");
                    } catch (SQLException e) {
                        logger.error("Error saving POA", e);
                        showError("خطأ", "فشل في حفظ التوكيل: " + e.getMessage());
                    }
                    // The overlay fades out after both success and failure, so after an error the
                    // form is closed and the user must open it again.
                    fadeOutOverlay();
                }

                @Override
                public void cancel() {
                    fadeOutOverlay();
                }
            });

            // Show overlay with the form
            showOverlayForm(form);
        } catch (IOException e) {
            logger.error("Error loading POA form", e);
            showError("خطأ", "فشل في فتح نموذج التوكيل");
        }
    }

    /**
     * Replaces whatever form the overlay held, wires overlay clicks and then starts the fade.
     * Calls must come from the FX thread, since they change the scene graph.
     */
    private void showOverlayForm(javafx.scene.layout.VBox formContent) {
        // Set the content
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(formContent);
        }

        // Setup overlay click to close
        if (formOverlayContainer != null) {
            formOverlayContainer.setOnMouseClicked(this::onOverlayClicked);
        }

        // Show overlay with animation
        fadeInOverlay();
    }

    /**
     * Makes the overlay visible and managed so it takes layout space, and lets it stretch to its
     * parent by restoring computed preferred sizes and lifting the maximums. It then animates
     * opacity from 0 to 1 over 300 ms.
     */
    private void fadeInOverlay() {
        if (formOverlayContainer == null) return;

        formOverlayContainer.setVisible(true);
        formOverlayContainer.setManaged(true);

        // Remove any constraints that prevent full width
        formOverlayContainer.setPrefWidth(Region.USE_COMPUTED_SIZE);
        formOverlayContainer.setPrefHeight(Region.USE_COMPUTED_SIZE);
        formOverlayContainer.setMaxWidth(Double.MAX_VALUE);
        formOverlayContainer.setMaxHeight(Double.MAX_VALUE);

        // Simple fade animation
        formOverlayContainer.setOpacity(0);
        // Opacity is forced to 0 first so the overlay does not show at full opacity for a frame
        // before the timeline starts.
        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 0)),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(300),
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 1))
        );
        timeline.play();
    }

    /**
     * Animates opacity from 1 to 0 over 200 ms without changing visibility or managed state
     * itself; onOverlayFadeFinished runs only when the timeline completes.
     */
    private void fadeOutOverlay() {
        if (formOverlayContainer == null) return;

        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 1)),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(200),
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 0))
        );
        timeline.setOnFinished(e -> onOverlayFadeFinished(e));
        timeline.play();
    }


    /**
     * Opens edit form for existing POA
     */
    private void editPowerOfAttorney(PowerOfAttorney poa) {
        // The listener is installed before edit(poa) fills the form, and the overlay is shown
        // last. On save, the object returned by the form is passed to updatePowerOfAttorney as it
        // is, with no clientId set here, and the overlay fades out whether the update succeeded or
        // not.
        try {
            // Load the form FXML
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/add-poa-form.fxml")
            );
            javafx.scene.layout.VBox form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();

            // Setup listener
            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney updatedPoa) {
                    try {
                        caseRepository.updatePowerOfAttorney(updatedPoa);
                        refreshPoaList();
                        showInfo("تم التحديث", "تم تحديث التوكيل بنجاح");
                    } catch (SQLException e) {
                        logger.error("Error updating POA", e);
                        showError("خطأ", "فشل في تحديث التوكيل: " + e.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void cancel() {
                    fadeOutOverlay();
                }
            });

            // Edit with existing POA data
            controller.edit(poa);

            // Show overlay with the form
            showOverlayForm(form);
        } catch (IOException e) {
            logger.error("Error loading POA edit form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل التوكيل");
        }
    }

    /**
     * Confirms and deletes POA
     */
    private void confirmDeletePowerOfAttorney(PowerOfAttorney poa, int index) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف التوكيل");
        alert.setContentText("هل أنت متأكد من حذف التوكيل رقم: " + poa.getPoaNumber() + "?");
        // Setting the owner requires rootPane to be in a scene that already has a window.
        alert.initOwner(rootPane.getScene().getWindow());

        // The record is deleted only when the user presses OK. Closing the dialog any other way
        // gives an empty or non-OK result, and nothing is removed.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    caseRepository.deletePowerOfAttorney(poa.getId());
                    refreshPoaList();
                    showInfo("تم الحذف", "تم حذف التوكيل بنجاح");
                } catch (SQLException e) {
                    logger.error("Error deleting POA", e);
                    showError("خطأ", "فشل في حذف التوكيل: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows POA details in a dialog
     */
    private void showPowerOfAttorneyDetails(PowerOfAttorney poa) {
        // WINDOW_MODAL with rootPane's window as owner blocks input to that window while
        // showAndWait waits for Close. The right-to-left orientation set on the dialog pane is
        // inherited by the rows inside it.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("تفاصيل التوكيل");
        dialog.setHeaderText("توكيل رقم: " + poa.getPoaNumber());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);

        // Add details
        content.getChildren().addAll(
                createDetailRow("رقم التوكيل:", poa.getPoaNumber()),
                createDetailRow("نوع التوكيل:", poa.getPoaType()),
                createDetailRow("جهة الإصدار:", poa.getIssuingAuthority()),
                createDetailRow("تاريخ الإصدار:", poa.getIssueDate() != null ?
                        DateFormatter.getInstance().formatDate(poa.getIssueDate()) : "غير محدد"),
                createDetailRow("تاريخ الانتهاء:", poa.getExpiryDate() != null ?
                        DateFormatter.getInstance().formatDate(poa.getExpiryDate()) : "غير محدد"),
                createDetailRow("الحالة:", poa.getStatus())
        );

        // Add document link if exists
        if (poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            // The separator and the open-document button are added only when a non-blank path is
            // stored; the button's click goes to onViewDocumentClicked with this poa.
            Separator sep = new Separator();
            Button viewDocBtn = new Button("عرض مستند التوكيل");
            viewDocBtn.getStyleClass().add("primary-button");
            viewDocBtn.setOnAction(e -> onViewDocumentClicked(poa, e));
            content.getChildren().addAll(sep, viewDocBtn);
        }

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    /**
     * Helper to create detail row
     */
    private HBox createDetailRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_RIGHT);

        Label lblLabel = new Label(label);
        lblLabel.getStyleClass().add("detail-label");

        // A null value shows the same unspecified-value text used above for missing dates, so
        // every getter shown in the details dialog may return null.
        Label lblValue = new Label(value != null ? value : "غير محدد");
        lblValue.getStyleClass().add("detail-value");

        // The value is added before the label. Under the right-to-left orientation inherited in
        // the details dialog, the first child is laid out at the right edge.
        row.getChildren().addAll(lblValue, lblLabel);
        return row;
    }
}
