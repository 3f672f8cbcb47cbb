/*
 * Drives a lawsuit details screen: it holds the current Lawsuit and offers edit and delete actions
 * for its investigations, execution procedures, experts, police reports and judgments. All reads
 * and writes go through a LawsuitRecordsDao proxy that CachingProxyHandler builds around a
 * DatabaseFacade. An edit loads an FXML form, hands the record to the form's controller and
 * registers a listener; on save it updates the row, stores attachments and then calls
 * loadLawsuitDetails with the lawsuit id. A delete first asks for confirmation, and only an OK
 * answer removes the row and reloads. cleanup resets the shared state: the lawsuit, the callbacks,
 * the lazy stage-tab maps, the proxy cache and the single form dialog.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitRecordsDao;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.AttachmentUtils;
import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Controller for the lawsuit details screen.
public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    /**
     * Used only when building the judgment delete prompt; MM and dd are zero-padded, so every
     * decision date prints with the same width.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // ==================== FXML COMPONENTS ====================

    @FXML private BorderPane rootPane;

    /**
     * Emptied in cleanup, which null-checks it so that cleanup can also run when FXML injection
     * has not filled it.
     */
    @FXML private TabPane stagesTabPane;

    /**
     * Its children are cleared in cleanup, under the same null check as stagesTabPane.
     */
    @FXML private VBox stageHost;

    // ==================== SERVICES ====================

    private final CachingProxyHandler daoFactory = CachingProxyHandler.create(new DatabaseFacade());
    /**
     * Depends on declaration order: daoFactory is initialised first, so getProxy is called on a
     * built handler. Every DAO call in the edit and delete actions goes through this proxy, whose
     * cache cleanup clears.
     */
    private final LawsuitRecordsDao lawsuitDao = daoFactory.getProxy();

    // ==================== DATA ====================

    private Lawsuit lawsuit;

    /**
     * Set to null in cleanup so the screen no longer keeps its caller's action alive.
     */
    private Runnable backCallback;

    /**
     * Also set to null in cleanup, like backCallback.
     */
    private Runnable onEditCallback;

    /**
     * Per-lawsuit data holder; cleanup sets it to null along with lawsuit.
     */
    private DetailsState viewState;

    // Incremented on cleanup
    private int cleanupCount = 0;

    // === Stage tabs (lazy) ===
    private final Map<Tab, Supplier<Node>> stageBuilders = new HashMap<>();
    /**
     * Holds the node built for each tab, paired with stageBuilders; cleanup clears both maps
     * together, so no tab keeps content or a builder from an earlier lawsuit.
     */
    private final Map<Tab, Node> stageContents = new HashMap<>();

    /**
     * Stopped in cleanup when present, so that it no longer runs after the screen is reset.
     */
    private Timeline animationTimeline;
    /**
     * The one non-blocking form dialog: showFormDialog replaces it and closes any copy still
     * showing. The judgment editor uses its own Stage instead.
     */
    private Stage dialogStage;

    // ==================== ENUMS / RECORDS / STRUCTS ====================

    private static class DetailRow {
        /**
         * Plain holder of three strings, set once by the constructor and never checked for null.
         */
        String label;
        String value;
        String hint;

        DetailRow(String label, String value, String hint) {
            this.label = label;
            this.value = value;
            this.hint = hint;
        }
    }

    // Data gathered for the lawsuit being shown
    private static final class DetailsState {
        /**
         * Fixed for the life of the state; every other field is mutable and starts at zero, false
         * or empty.
         */
        final Lawsuit lawsuit;

        double totalFees, paidAmount, remainingAmount;

        double bottomMargin, spacing, penaltyAmount;
        double amountG;

        int itemCount;

        /**
         * Default status text, kept until something assigns a real status.
         */
        String statusText = "غير محدد";
        boolean loaded;

        List<LawsuitAlert> items = new ArrayList<>();

        /**
         * Rows grouped under an Integer stage key; the map is final, so it is filled in place and
         * never replaced.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }

    }

    /**
     * Like Supplier, but call may throw checked exceptions such as SQLException or IOException.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T call() throws Exception;
    }

    // ==================== OWNER ACTIONS ====================

    /**
     * Edit investigation
     */
    private void editInvestigation(ProsecutionInvestigation investigation) {
        // Both are needed later: onSave reads lawsuit.getId() for the attachments and the reload,
        // so with either one missing the method returns without opening a form.
        if (investigation == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));

            VBox form = loader.load();
            AddProsecutionInvestigationFormController controller =
                    loader.getController();
            // Filled before the listener is set, so the form opens with the existing values.
            controller.setInvestigation(investigation);

            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSave(ProsecutionInvestigation updated) {
                    try {
                        // The row is updated before the attachments are saved. An SQLException
                        // from either step skips the success notice and the reload, and only shows
                        // the error.
                        lawsuitDao.updateProsecutionInvestigation(updated);

                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "INVESTIGATION", updated.getId(), lawsuit.getId(), updated.getStageId());

                        showSuccessNotice("نجاح", "تم تحديث بيانات التحقيق بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating investigation", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات التحقيق: " + e.getMessage());
                    }
                    // Outside the try, so the dialog closes after both a success and a failure.
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            // Opens the dialog without blocking; the save and cancel work happens later, in the
            // listener.
            showFormDialog(form, "تعديل التحقيق");
        } catch (IOException e) {
            logger.error("Failed to load investigation form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل التحقيق: " + e.getMessage());
        }
    }

    /**
     * Delete investigation
     */
    private void deleteInvestigation(ProsecutionInvestigation investigation) {
        // The prompt shows the investigation number, or the id when the number is null.
        String msg = "هل أنت متأكد من حذف التحقيق رقم " + (investigation.getInvestigationNumber() != null
                ? investigation.getInvestigationNumber() : investigation.getId()) + "؟";
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف", msg);
        // Any answer other than OK, including an empty Optional when the dialog is dismissed,
        // leaves the record untouched.
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteProsecutionInvestigation(investigation.getId());
                showSuccessNotice("نجاح", "تم حذف التحقيق بنجاح.");
                // Reloads only while a lawsuit is still set.
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting investigation", e);
                showError("خطأ", "فشل حذف التحقيق: " + e.getMessage());
            }
        }
    }

    /**
     * Edit execution procedure
     */
    private void editExecutionProcedure(ExecutionProcedure procedure) {
        if (procedure == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));

            VBox form = loader.load();
            AddExecutionProcedureFormController ctrl = loader.getController();
            // Same flow as editInvestigation, but the form is filled through loadProcedure.
            ctrl.loadProcedure(procedure);

            ctrl.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(ExecutionProcedure updated) {
                    try {
                        lawsuitDao.updateExecutionProcedure(updated);

                        // Attachments are stored under the EXECUTION kind with the procedure id,
                        // lawsuit id and stage id.
                        AttachmentUtils.saveAttachments(lawsuitDao, ctrl.getAttachments(), ctrl.getPendingAttachments(), "EXECUTION", updated.getId(), lawsuit.getId(), updated.getStageId());

                        showSuccessNotice("نجاح", "تم تحديث بيانات إجراء التنفيذ بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating execution procedure", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات إجراء التنفيذ: " + e.getMessage());
                    }
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            showFormDialog(form, "تعديل إجراء التنفيذ");
        } catch (IOException e) {
            logger.error("Failed to load execution procedure form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل إجراء التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Delete execution procedure
     */
    private void deleteExecutionProcedure(ExecutionProcedure procedure) {
        // Unlike the other delete prompts, this one always names the procedure by its id.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف إجراء التنفيذ رقم: " + procedure.getId() + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteExecutionProcedure(procedure.getId());
                showSuccessNotice("نجاح", "تم حذف إجراء التنفيذ بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting execution procedure", e);
                showError("خطأ", "فشل حذف إجراء التنفيذ: " + e.getMessage());
            }
        }
    }

    /**
     * Edit expert
     */
    private void editExpert(Expert expert) {
        if (expert == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));

            VBox formContent = loader.load();
            AddExpertFormController controller = loader.getController();
            // The lawsuit id is handed over before the expert record.
            controller.setLawsuitId(lawsuit.getId());
            controller.setExpert(expert);

            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert updated) {
                    try {
                        lawsuitDao.updateExpert(updated);

                        // Uses getNewAttachments where the investigation and procedure forms use
                        // getPendingAttachments.
                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getNewAttachments(),  "EXPERT", updated.getId(), lawsuit.getId(), updated.getStageId());

                        showSuccessNotice("نجاح", "تم تحديث بيانات الخبير بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating expert", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات الخبير: " + e.getMessage());
                    }
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            showFormDialog(formContent, "تعديل بيانات الخبير");
        } catch (IOException e) {
            logger.error("Failed to load expert form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل الخبير: " + e.getMessage());
        }
    }

    /**
     * Delete expert
     */
    private void deleteExpert(Expert expert) {
        // Names the expert, or falls back to the id when the name is null.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف الخبير: " + (expert.getName() != null ? expert.getName() : expert.getId()) + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteExpert(expert.getId());
                showSuccessNotice("نجاح", "تم حذف الخبير بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting expert", e);
                showError("خطأ", "فشل حذف الخبير: " + e.getMessage());
            }
        }
    }

    /**
     * Edit police report
     */
    private void editPoliceReport(PoliceReport report) {
        if (report == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));

            VBox form = loader.load();
            AddPoliceReportFormController ctrl = loader.getController();
            ctrl.loadReport(report);

            ctrl.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(PoliceReport updated) {
                    try {
                        lawsuitDao.updatePoliceReport(updated);

                        // Police-report attachments are uploaded by the form controller itself for
                        // the updated report, not through AttachmentUtils. This runs after the row
                        // update succeeds.
                        ctrl.uploadAttachments(updated);

                        showSuccessNotice("نجاح", "تم تحديث بيانات المحضر بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating police report", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات المحضر: " + e.getMessage());
                    }
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            showFormDialog(form, "تعديل المحضر");
        } catch (IOException e) {
            logger.error("Failed to load police report form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل المحضر: " + e.getMessage());
        }
    }

    /**
     * Delete police report
     */
    private void deletePoliceReport(PoliceReport report) {
        // Uses the report number, or the id when the number is null.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف المحضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : report.getId()) + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deletePoliceReport(report.getId());
                showSuccessNotice("نجاح", "تم حذف المحضر بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting police report", e);
                showError("خطأ", "فشل حذف المحضر: " + e.getMessage());
            }
        }
    }

    /**
     * Edit judgment
     */
    private void editJudgment(Judgment judgment) {
        if (judgment == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judgment-form.fxml"));

            // Loaded as a Parent and shown in its own modal Stage rather than through
            // showFormDialog.
            Parent form = loader.load();
            AddJudgmentController controller = loader.getController();
            controller.setLawsuit(lawsuit);
            controller.setJudgment(judgment);

            Stage newStage = new Stage();
            newStage.initModality(Modality.APPLICATION_MODAL);
            // Modality and owner are set before the stage is shown, because JavaFX rejects these
            // calls once a stage has been shown.
            newStage.initOwner(rootPane.getScene().getWindow());
            newStage.setTitle("تعديل الحكم");
            // Judgment dialog size is 700 by 650, versus 700 by 600 in showFormDialog.
            showResponsiveDialog(newStage, form, 700, 650);

            newStage.showAndWait();
            // Runs once showAndWait returns, so the details reload whether the judgment was saved
            // or the window was just closed.
            loadLawsuitDetails(lawsuit.getId());
        } catch (IOException e) {
            logger.error("Failed to load judgment form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل الحكم: " + e.getMessage());
        }
    }

    /**
     * Delete judgment
     */
    private void deleteJudgment(Judgment judgment) {
        // A null title adds nothing, and the date part is added only when a decision date exists;
        // with both missing the prompt ends right after the fixed text.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف الحكم " + (judgment.getTitle() != null ? judgment.getTitle() : "") +
                        (judgment.getDecisionDate() != null ? " بتاريخ " + judgment.getDecisionDate().format(dateFormatter) : "") + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteJudgment(judgment.getId());
                showSuccessNotice("نجاح", "تم حذف الحكم بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting judgment", e);
                showError("خطأ", "فشل حذف الحكم: " + e.getMessage());
            }
        }
    }

    // ==================== UI HELPERS ====================

    public void cleanup() {
        logger.debug("Cleaning up LawsuitDetailsController");
        // Counts every call; nothing in this class reads it.
        cleanupCount++;
        // The references below are released after the timeline is stopped.
        if (animationTimeline != null) animationTimeline.stop();
        lawsuit = null;
        viewState = null;
        backCallback = null;
        onEditCallback = null;

        stageBuilders.clear();
        stageContents.clear();

        // Drops whatever the caching proxy holds, so the next lawsuit shown does not start from
        // entries loaded for this one.
        daoFactory.clearCache();

        if (stageHost != null) stageHost.getChildren().clear();

        if (stagesTabPane != null) stagesTabPane.getTabs().clear();

        // Closing the dialog comes last, after the state it could act on has been reset.
        closeDialog();

    }

    private void showFormDialog(VBox formContent, String title) {
        // Only one form dialog is kept: a previous one that is still showing is closed before the
        // field is overwritten.
        if (dialogStage != null && dialogStage.isShowing()) dialogStage.close();
        dialogStage = new Stage();
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initOwner(rootPane.getScene().getWindow());
        dialogStage.setTitle(title);

        // fitToWidth stretches the form to the dialog width, so tall forms scroll vertically
        // instead of being cut off.
        ScrollPane scroll = new ScrollPane(formContent);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        showResponsiveDialog(dialogStage, scroll, 700, 600);

        // show() returns at once; unlike the judgment editor, the outcome arrives later through
        // the form's listener.
        dialogStage.show();
    }

}
