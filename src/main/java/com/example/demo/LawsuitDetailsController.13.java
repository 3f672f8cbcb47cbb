/*
 * Drives a JavaFX detail screen for one lawsuit, with handlers that delete it, add a litigation
 * stage, and edit or delete judicial sessions through a LawsuitDao3 instance. Every handler works
 * on the lawsuit held in the shared lawsuit field and returns early with an error dialog when it
 * is null. Changes that succeed call loadLawsuitDetails with the lawsuit id so the screen shows
 * the new data. Messages go through showAlert, which queues its dialog on the FX thread, while
 * confirmations block in place and return the user's choice.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LawsuitStatus2;
import com.example.demo.model.LegalCase;
import com.example.demo.service.PermissionGuard;
import com.example.demo.service.AuditLogService;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Formats session dates with a four-digit year and zero-padded month and day, separated by
     * slashes, for the delete-session prompt.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Injected from FXML; its scene's window serves as the owner for child dialogs and is the
     * window closed after a delete when no back callback is set.
     */
    @FXML
    private BorderPane rootPane;

    // --- SERVICES & DEPENDENCIES ---
    private final LawsuitDao3 lawsuitDao = daoFactory.getLawsuitDao();

    /**
     * Current lawsuit, or null before one is loaded; getCurrentLawsuit exposes the same reference.
     */
    private Lawsuit lawsuit;

    // Callbacks
    private Runnable backCallback;
    /**
     * Stored by setOnEditCallback; the shown handlers never run it.
     */
    private Runnable onEditCallback;

    // Icon images shared by all icon buttons, keyed by icon file name
    private static final Map<String, Image> iconCache = new ConcurrentHashMap<>();

    /**
     * Mutable holder of one label, value and note; none of the strings is checked for null.
     */
    private static class DetailRow {
        String label;
        String value;
        String note;

        DetailRow(String label, String value, String note) {
            this.label = label;
            this.value = value;
            this.note = note;
        }
    }

    /**
     * Values collected for one lawsuit's financial summary.
     */
    private static final class FeesSnapshot {
        /**
         * The lawsuit is fixed when the snapshot is built, while the amounts and itemCount start
         * at zero, hasData starts false, and the list and map start empty, so an unfilled snapshot
         * reads as having no data.
         */
        final Lawsuit lawsuit;
        double totalAmount;
        double paidAmount;
        double remainingAmount;
        double expensesAmount;
        double advanceAmount;
        double refundAmount;
        double balanceAmount;
        int itemCount;
        String statusLabel = "غير محدد";
        boolean hasData;
        List<LawsuitAlert> alerts = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        FeesSnapshot(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    @FXML
    private void handleDeleteLawsuit() {
        // Guard comes first because every later step dereferences the lawsuit.
        if (lawsuit == null) {
            showError("خطأ", "لا توجد قضية محددة للحذف.");
            return;
        }

        // Only ARCHIVED lawsuits may be permanently deleted without the archive prompt
        if (lawsuit.getLifecycleStatus() != LawsuitStatus2.ARCHIVED) {
            Alert archivePrompt = new Alert(Alert.AlertType.CONFIRMATION);
            archivePrompt.setTitle("إدارة حالة القضية");
            archivePrompt.setHeaderText("القضية ما زالت نشطة");
            archivePrompt.setContentText(
                "يُوصى بأرشفة وحفظ القضية بدلاً من حذفها نهائياً لتفادي فقدان السجلات المالية والتقارير.\n\n"
                + "هل ترغب في أرشفة القضية أم متابعة الحذف النهائي؟"
            );
            archivePrompt.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

            ButtonType btnArchive = new ButtonType("📦 أرشفة القضية");
            ButtonType btnDelete  = new ButtonType("🗑️ حذف نهائي (خطر)", ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType btnCancel  = new ButtonType("إلغاء", ButtonBar.ButtonData.BACK_PREVIOUS);
            archivePrompt.getButtonTypes().setAll(btnArchive, btnDelete, btnCancel);

            // An empty Optional means the dialog was dismissed without a button; the check below
            // treats that like cancel and stops.
            Optional<ButtonType> response = archivePrompt.showAndWait();
            if (response.isPresent() && response.get() == btnArchive) {
                handleArchiveLawsuit();
                return;
            }
            // Only the explicit delete button lets a non-archived lawsuit continue to the
            // permission check.
            if (!response.isPresent() || response.get() != btnDelete) return;
        }

        // Enforce LAWSUIT_DELETE permission before a hard delete
        if (!PermissionGuard.requirePermission("LAWSUIT_DELETE", "حذف قضية نهائياً")) return;

        // Check for stages
        int stagesCount = lawsuit.getStages() != null ? lawsuit.getStages().size() : 0;
        
        // Count all related entities
        int totalSessions = 0;
        int totalJudgments = 0;
        int totalTasks = 0;
        int totalExperts = 0;
        
        // Counts are summed over all stages, skipping null collections; for example two stages
        // with 3 and 1 sessions give totalSessions 4.
        if (lawsuit.getStages() != null) {
            for (LegalCase stage : lawsuit.getStages()) {
                if (stage.getSessions() != null) totalSessions += stage.getSessions().size();
                if (stage.getJudgments() != null) totalJudgments += stage.getJudgments().size();
                if (stage.getAdministrativeTasks() != null) totalTasks += stage.getAdministrativeTasks().size();
                if (stage.getExperts() != null) totalExperts += stage.getExperts().size();
            }
        }

        StringBuilder warningMessage = new StringBuilder();
        warningMessage.append("سيتم حذف القضية رقم: ")
                     .append(lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد");
        // The year is appended only when present, so the heading reads number/year or just the
        // number or its placeholder.
        if (lawsuit.getCaseYear() != null) {
            warningMessage.append("/").append(lawsuit.getCaseYear());
        }
        warningMessage.append("\n\n");
        warningMessage.append("سيتم حذف جميع البيانات المرتبطة بشكل نهائي:\n");
        
        // Each count line is added only when that count is above zero, so a lawsuit without stages
        // lists just the three fixed categories below.
        if (stagesCount > 0) {
            warningMessage.append("• درجات التقاضي: ").append(stagesCount).append("\n");
        }
        if (totalSessions > 0) {
            warningMessage.append("• الجلسات القضائية: ").append(totalSessions).append("\n");
        }
        if (totalJudgments > 0) {
            warningMessage.append("• الأحكام: ").append(totalJudgments).append("\n");
        }
        if (totalTasks > 0) {
            warningMessage.append("• المهام الإدارية: ").append(totalTasks).append("\n");
        }
        if (totalExperts > 0) {
            warningMessage.append("• الخبراء: ").append(totalExperts).append("\n");
        }
        
        warningMessage.append("• إجراءات التنفيذ والتحقيقات والمحاضر\n");
        warningMessage.append("• الرسوم والمدفوعات والمصروفات\n");
        warningMessage.append("• التقويم والأحداث المرتبطة\n\n");
        warningMessage.append("⚠️ هذا الإجراء لا يمكن التراجع عنه!");
        
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("تأكيد حذف القضية");
        confirmationAlert.setHeaderText("⚠️ تحذير: حذف قضية بالكامل");
        confirmationAlert.setContentText(warningMessage.toString());
        confirmationAlert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        confirmationAlert.getDialogPane().setMinWidth(500);

        Optional<ButtonType> result = confirmationAlert.showAndWait();
        // Only OK deletes; Cancel or dismissing the dialog leaves the data untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteLawsuit(lawsuit.getId());
                logger.info("Lawsuit {} deleted successfully", lawsuit.getId());
                // Audit entry
                AuditLogService.getInstance().log(
                    "LAWSUIT_DELETE", "LAWSUIT", lawsuit.getId(),
                    "حذف القضية من شاشة التفاصيل: " + (lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "#" + lawsuit.getId()));
                // showSuccess only queues its dialog through Platform.runLater, so the navigation
                // below runs first and the notice appears afterward.
                showSuccess("تم الحذف", "تم حذف القضية وجميع البيانات المرتبطة بها بنجاح.");

                // Navigate back, or close the window when no back callback is set
                if (backCallback != null) {
                    backCallback.run();
                } else {
                    // Reached only when no back callback was given, so a standalone window closes
                    // itself.
                    Stage stage = (Stage) rootPane.getScene().getWindow();
                    if (stage != null) stage.close();
                }
            } catch (SQLException e) {
                logger.error("Error deleting lawsuit", e);
                showError("خطأ في الحذف", "فشل في حذف القضية: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleAddStage() {
        logger.debug("Add stage button clicked");
        if (lawsuit == null) {
            showError("خطأ", "لا توجد قضية محددة");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-stage-dialog.fxml"));
            Parent root = loader.load();

            AddStageDialogController controller = loader.getController();
            // The dialog controller needs the lawsuit id before it is shown so that a new stage is
            // tied to this lawsuit.
            controller.setLawsuitId(lawsuit.getId());

            Stage stage = new Stage();
            stage.setTitle("إضافة درجة تقاضي جديدة");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, root, 600, 550);
            stage.setResizable(false);

            // The callback is registered before showAndWait blocks, so completing the dialog
            // closes it, refreshes this screen and queues a success notice.
            controller.setCompletionCallback(() -> {
                stage.close();
                loadLawsuitDetails(lawsuit.getId()); // Refresh
                showSuccessNotice("نجاح", "تم إضافة درجة التقاضي بنجاح");
            });

            // Blocks until the modal stage closes, whether through the completion callback or the
            // user.
            stage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load add stage dialog", e);
            showError("خطأ", "فشل في تحميل نافذة إضافة درجة التقاضي");
        }
    }

    public void setOnBackCallback(Runnable callback) {
        this.backCallback = callback;
    }

    public void setOnEditCallback(Runnable callback) {
        this.onEditCallback = callback;
    }

    /**
     * Returns the live reference, null when nothing is loaded.
     */
    public Lawsuit getCurrentLawsuit() {
        return lawsuit;
    }

    private void showError(String title, String message) {
        showAlert(Alert.AlertType.ERROR, title, message, "-status-danger-strong");
    }

    private void showSuccess(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message, "-status-success-strong");
    }

    /**
     * Every call is posted with Platform.runLater, so it is safe to call from any thread, and the
     * caller never waits for the dialog to close.
     */
    private void showAlert(Alert.AlertType type, String title, String message, String color) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(type);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);

                // Apply design styling
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                dialogPane.setStyle("-fx-background-color: -bg-card;" +
                                    "-fx-text-fill: -text-primary;" +
                                    "-fx-font-family: 'Segoe UI';" +
                                    "-fx-font-size: 14px;");

                // Style the OK button to match app theme
                dialogPane.lookupButton(ButtonType.OK)
                        .setStyle("-fx-background-color: " + color + ";" +
                                  "-fx-text-fill: white;" +
                                  "-fx-font-weight: bold;" +
                                  "-fx-background-radius: 6;" +
                                  "-fx-cursor: hand;");

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing alert", e);
            }
        });
    }

    /**
     * Creates an icon-only action button; icon images are loaded once and cached.
     */
    private Button createIconButton(String iconName, String tooltip, String styleClass) {
        Button btn = new Button("");
        btn.getStyleClass().add("ld-card-action");

        // Cache icon Image objects, reused for all buttons
        Image icon = iconCache.computeIfAbsent(iconName, name -> {
            try (InputStream stream = getClass().getResourceAsStream("/com/example/demo/icons/" + name)) {
                if (stream != null) {
                    // Images are scaled to 18 by 18 pixels with preserved ratio and smoothing, so
                    // every button shares one small decoded copy.
                    return new Image(stream, 18, 18, true, true);
                }
            } catch (IOException e) {
                logger.debug("Could not load icon: {}", name);
            }
            return null;
        });
        // Without an icon the button keeps its empty text and shows nothing but its style.
        if (icon != null) {
            btn.setGraphic(new ImageView(icon));
        }

        // Tooltip and extra style class are optional; null skips them.
        if (tooltip != null) {
            Tooltip tt = new Tooltip(tooltip);
            btn.setTooltip(tt);
        }

        if (styleClass != null) {
            btn.getStyleClass().add(styleClass);
        }

        return btn;
    }

    /**
     * Shows an informational success notice.
     */
    private void showSuccessNotice(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message, "-status-success-strong");
    }

    /**
     * Shows a confirmation dialog with message and returns the user's choice.
     */
    private Optional<ButtonType> showConfirmation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        // An owner is set only when the whole scene and window chain exists, so this works before
        // the view is attached to a window.
        if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
            alert.initOwner(rootPane.getScene().getWindow());
        }
        // Blocks until the user answers; callers compare the result with ButtonType.OK.
        return alert.showAndWait();
    }

    private void editSession(JudicialSession session) {
        // Both the session and the current lawsuit are required because onSave needs the lawsuit
        // id to sync attachments and refresh.
        if (session == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox root = loader.load();
            AddJudicialSessionFormController controller = loader.getController();
            controller.setSession(session);
            controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession s) {
                    try {
                        // Attachments are synced only after updateSession succeeds; an
                        // SQLException skips the sync and the refresh.
                        lawsuitDao.updateSession(s);
                        // Attachments are linked to the owner type "SESSION", the session id, the
                        // lawsuit id and the session's stage id.
                        com.example.demo.utilities.AttachmentUtils.syncAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "SESSION", s.getId(), lawsuit.getId(), s.getStageId());
                        showSuccessNotice("نجاح", "تم تحديث بيانات الجلسة بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating session", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات الجلسة: " + e.getMessage());
                    }
                    // Runs after both success and failure, so the form closes even when the save
                    // fails.
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });
            showFormDialog(root, "تعديل الجلسة");
        } catch (IOException e) {
            logger.error("Failed to load session form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل الجلسة: " + e.getMessage());
        }
    }

    private void confirmDeleteSession(JudicialSession session) {
        // session must be non-null because it is dereferenced here; when it has no date, the
        // prompt shows its id instead.
        Optional<ButtonType> result = showConfirmation(
            "تأكيد الحذف",
            "هل أنت متأكد من حذف الجلسة بتاريخ " + (session.getSessionDate() != null ? session.getSessionDate().format(dateFormatter) : session.getId()) + "؟"
        );
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteSession(session.getId());
                showSuccessNotice("نجاح", "تم حذف الجلسة بنجاح.");
                // The refresh is skipped when no lawsuit is loaded, though the session is still
                // deleted.
                if (lawsuit != null) {
                    loadLawsuitDetails(lawsuit.getId());
                }
            } catch (SQLException e) {
                logger.error("Error deleting session", e);
                showError("خطأ", "فشل حذف الجلسة: " + e.getMessage());
            }
        }
    }
}
