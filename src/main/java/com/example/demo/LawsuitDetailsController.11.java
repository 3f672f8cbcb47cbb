/*
 * Drives the lawsuit details screen: it fills the header from a Lawsuit and its computed
 * ViewState, renders one card per legal stage with its power of attorney, and opens modal dialogs
 * that add or edit experts, investigations, execution procedures and police reports for a given
 * stage. Every dialog follows the same path: load its FXML, hand the form the lawsuit id and stage
 * id, and on save write the entity through lawsuitDao, store its attachments, close the window and
 * call reloadLawsuit so the view is rebuilt from the database. The lawsuit field must be set
 * before any dialog or reload runs, because every path reads its id.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Expert;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LawsuitStatus2;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentHelper;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label eyebrowLabel;
    @FXML
    private Label titleLabel;
    @FXML
    private Label subtitleLabel;
    @FXML
    private Label stateChip;
    @FXML
    private MenuItem archiveLawsuitButton;

    /**
     * Single DAO shared by every save and lookup in this controller, including the lazy
     * power-of-attorney load in addStageSection.
     */
    private final LawsuitDao3 lawsuitDao = daoFactory.getLawsuitDao();
    /**
     * Lawsuit currently shown; while it is null, reloadLawsuit does nothing, and the dialog
     * openers would fail when they read its id.
     */
    private Lawsuit lawsuit;
    /**
     * Computed figures for the current lawsuit; showLawsuitHeader reads only statusText from it
     * and falls back to the placeholder status when it is null.
     */
    private ViewState viewState;

    /**
     * One label/value pair for a stage card, with hint holding an emoji icon; a list of these is
     * handed to addFieldGrid.
     */
    private static class DetailRow {
        String label; String value; String hint;
        DetailRow(String l, String v, String h) { label = l; value = v; hint = h; }
    }

    // Computed per-lawsuit data backing the details view
    private static final class ViewState {
        final Lawsuit lawsuit;
        double totalAmount;
        double paidAmount;
        double remainingAmount;
        double expensesAmount;
        double feesAmount;
        double collectedAmount;
        double dueAmount;
        int stageCount;
        /**
         * Starts as the same placeholder that showLawsuitHeader treats as "no status", so the
         * status chip stays hidden until a real status is computed.
         */
        String statusText = "غير محدد";
        boolean statusFlag;
        List<LawsuitAlert> alerts = new ArrayList<>();
        /**
         * Per-stage row lists keyed by an integer; final, so entries are replaced inside the map
         * rather than by swapping the map.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        ViewState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * Callable-like shape whose call may throw any checked exception, so a DAO call can be passed
     * as a lambda without wrapping SQLException.
     */
    @FunctionalInterface
    private interface ThrowingCall<T> {
        T call() throws Exception;
    }

    // ===== Stage-specific entity actions (expert / investigation / execution / police report) =====

    private void openAddExpertDialog(int stageId) {
        // Only a failed FXML load reaches the IOException handler below; database errors are
        // caught inside the save listener instead.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-expert-form.fxml"));
            Parent dialogRoot = loader.load();
            AddExpertFormController expertForm = loader.getController();
            // The ids are given to the form before it is shown, so they are already in place when
            // the user presses save.
            expertForm.setLawsuitId(lawsuit.getId());
            expertForm.setStageId(stageId);
            expertForm.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert expert) {
                    try {
                        // An id above zero marks an existing row, which is updated; zero or less
                        // means a new expert, which is inserted.
                        if (expert.getId() > 0) lawsuitDao.updateExpert(expert);
                        else lawsuitDao.addExpert(expert);
                        // Attachments are written only after the expert row, and are keyed by the
                        // type "EXPERT", the expert id, the lawsuit id and the expert's own stage
                        // id rather than the stageId argument.
                        AttachmentHelper.saveAttachments(lawsuitDao, expertForm.getAttachments(), expertForm.getNewAttachments(), "EXPERT", expert.getId(), lawsuit.getId(), expert.getStageId());
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        // Reloading after the window closes makes the new or changed expert appear
                        // in the rebuilt view.
                        reloadLawsuit();
                        logger.info("Expert saved successfully");
                    } catch (SQLException e) {
                        // On a database failure the dialog is left open, so the entered data stays
                        // available for another attempt.
                        logger.error("Error saving expert", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ الخبير: " + e.getMessage());
                    }
                }
                @Override
                public void onCancel() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة خبير منتدب");
            // Application-modal with the details window as owner; showAndWait below blocks this
            // method until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            // Sizing and scene setup are left to showResponsiveDialog, which must run before
            // showAndWait shows the stage.
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add expert dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الخبير");
        }
    }

    private void openAddInvestigationDialog(int stageId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-prosecution-investigation-form.fxml"));
            Parent dialogRoot = loader.load();
            AddProsecutionInvestigationFormController form = loader.getController();
            form.setLawsuitId(lawsuit.getId());
            form.setStageId(stageId);
            form.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(com.example.demo.model.ProsecutionInvestigation investigation) {
                    try {
                        // Same update-or-insert rule as experts: a positive id updates, anything
                        // else inserts.
                        if (investigation.getId() > 0) lawsuitDao.updateProsecutionInvestigation(investigation);
                        else lawsuitDao.addProsecutionInvestigation(investigation);
                        // Investigation attachments come from the form's pending list and are
                        // stored under the type "INVESTIGATION".
                        AttachmentHelper.saveAttachments(lawsuitDao, form.getAttachments(), form.getPendingAttachments(), "INVESTIGATION", investigation.getId(), lawsuit.getId(), investigation.getStageId());
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        reloadLawsuit();
                        logger.info("Investigation saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving investigation", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ التحقيق: " + e.getMessage());
                    }
                }
                @Override
                public void onCancelled() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة تحقيق");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add investigation dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة التحقيق");
        }
    }

    private void openAddProcedureDialog(int stageId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-execution-procedure-form.fxml"));
            Parent dialogRoot = loader.load();
            AddExecutionProcedureFormController form = loader.getController();
            form.setLawsuitId(lawsuit.getId());
            form.setStageId(stageId);
            form.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(com.example.demo.model.LegalCase2 procedure) {
                    try {
                        // Execution procedures travel as LegalCase2 objects; the positive-id rule
                        // picks update or insert as in the other dialogs.
                        if (procedure.getId() > 0) lawsuitDao.updateExecutionProcedure(procedure);
                        else lawsuitDao.addExecutionProcedure(procedure);
                        // Stored under the type "EXECUTION", keyed by the procedure id and its own
                        // stage id.
                        AttachmentHelper.saveAttachments(lawsuitDao, form.getAttachments(), form.getPendingAttachments(), "EXECUTION", procedure.getId(), lawsuit.getId(), procedure.getStageId());
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        reloadLawsuit();
                        logger.info("Execution procedure saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving execution procedure", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ إجراء التنفيذ: " + e.getMessage());
                    }
                }
                @Override
                public void onCancel() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة إجراء تنفيذ");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add procedure dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة إجراء التنفيذ");
        }
    }

    private void openAddPoliceReportDialog(int stageId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-police-report-form.fxml"));
            Parent dialogRoot = loader.load();
            AddPoliceReportFormController form = loader.getController();
            form.setLawsuitId(lawsuit.getId());
            form.setStageId(stageId);
            form.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(com.example.demo.model.PoliceReport report) {
                    try {
                        if (report.getId() > 0) lawsuitDao.updatePoliceReport(report);
                        else lawsuitDao.addPoliceReport(report);
                        // Unlike the other three dialogs, police-report attachments are uploaded
                        // by the form itself with the saved report, not through AttachmentHelper.
                        form.uploadAttachments(report);
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        reloadLawsuit();
                        logger.info("Police report saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving police report", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ المحضر: " + e.getMessage());
                    }
                }
                @Override
                public void onCancel() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة محضر");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add report dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة المحضر");
        }
    }

    /**
     * Rebuilds the whole view from the database by id, so any in-memory edits not yet saved are
     * replaced.
     */
    private void reloadLawsuit() {
        if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
    }

    /**
     * Modal error alert owned by the details window; the header text is cleared so only the title
     * and message show, and the call blocks until dismissed.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.showAndWait();
    }

    /**
     * Builds one stage card, a heading with a status badge above a four-column grid of case
     * fields, and appends it to the given box.
     */
    private void addStageSection(LegalCase legalCase, VBox box) {
        VBox card = createCard();

        HBox head = new HBox(10);
        head.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        head.setAlignment(Pos.CENTER_LEFT);
        head.getStyleClass().add("ld-section-head");

        Region mark = new Region();
        mark.getStyleClass().add("ld-section-mark");
        Label title = new Label("بيانات الدرجة: " + legalCase.getStageName());
        title.getStyleClass().add("ld-section-title");

        // A null or whitespace-only status falls back to the placeholder text on the badge.
        String status = (legalCase.getStatus() != null && !legalCase.getStatus().trim().isEmpty())
                ? legalCase.getStatus() : "غير محدد";
        Label badge = new Label(status);
        // Tone defaults to "ok"; a finished flag or a finished/closed status clears it, and only a
        // cancelled status on an unfinished stage turns it "bad". Because the finished check runs
        // first, a finished stage whose status is cancelled gets no tone.
        String tone = "ld-tone-ok";
        if (legalCase.isFinished() || "منتهية".equals(legalCase.getStatus()) || "مغلقة".equals(legalCase.getStatus()))
            tone = null;
        else if ("ملغاة".equals(legalCase.getStatus())) tone = "ld-tone-bad";
        badge.getStyleClass().add("ld-badge");
        if (tone != null) badge.getStyleClass().add(tone);

        head.getChildren().addAll(mark, title, badge);

        List<DetailRow> rows = new ArrayList<>();
        // A number with year 2020, such as "123", shows as "123 / 2020"; with no year only the
        // number shows, and a null number gives an empty value even when a year exists.
        rows.add(new DetailRow("رقم القضية", (legalCase.getCaseNumber() != null
                ? legalCase.getCaseNumber() + (legalCase.getCaseYear() != null ? " / " + legalCase.getCaseYear() : "") : ""), "📊"));
        rows.add(new DetailRow("المحكمة", legalCase.getCourtName(), "🏛️"));
        rows.add(new DetailRow("الدائرة", legalCase.getCircuitName(), "🏢"));
        rows.add(new DetailRow("القاضي", legalCase.getJudgeName(), "👨‍⚖️"));
        // These two rows show the archive number and archive location values under the client and
        // opponent capacity labels.
        rows.add(new DetailRow("صفة الموكل", legalCase.getArchiveNumber(), "👤"));
        rows.add(new DetailRow("صفة الخصم", legalCase.getArchiveLocation(), "👥"));
        PowerOfAttorney poa = legalCase.getPowerOfAttorney();
        // A power of attorney that is not yet attached is fetched by a positive order number and
        // stored on the legal case, so later renders skip the query. A failed query is only
        // logged, and the card is drawn without the power-of-attorney rows.
        if (poa == null && legalCase.getOrderNumber() != null && legalCase.getOrderNumber() > 0) {
            try {
                poa = lawsuitDao.getPowerOfAttorneyById(legalCase.getOrderNumber());
                legalCase.setPowerOfAttorney(poa);
            } catch (SQLException e) {
                logger.error("Failed to load POA on display for stage: {}", legalCase.getId(), e);
            }
        }
        if (poa != null) {
            // Number "55" with type "general" gives "55 (general)"; a null number with a type
            // gives just " (general)".
            String poaInfo = poa.getPoaNumber() != null ? poa.getPoaNumber() : "";
            if (poa.getPoaType() != null && !poa.getPoaType().isEmpty()) poaInfo += " (" + poa.getPoaType() + ")";
            rows.add(new DetailRow("التوكيل المرتبط", poaInfo, "📜"));
            if (poa.getLawyerName() != null && !poa.getLawyerName().isEmpty())
                rows.add(new DetailRow("محامي التوكيل", poa.getLawyerName(), "⚖️"));
        }
        // The stage rows are laid into a grid created with four columns, filled from row 0.
        GridPane grid = createDefaultGrid(4);
        addFieldGrid(grid, rows, 4, 0);

        card.getChildren().addAll(head, grid);
        box.getChildren().add(card);
    }

    // ===== Header: title, eyebrow, subtitle, status chip and window title =====
    private void showLawsuitHeader(Lawsuit l) {
        // A blank case number shows a placeholder, and the year is added only when it is positive,
        // so a year of 0 is left out.
        String num = hasText(l.getCaseNumber()) ? l.getCaseNumber() : "بدون رقم";
        Integer year = l.getCaseYear();
        titleLabel.setText("القضية رقم " + num + (year != null && year > 0 ? " لسنة " + year : ""));

        // Eyebrow: case file label + code + classification as soft trailing details
        StringBuilder eye = new StringBuilder("ملف القضية");
        if (hasText(l.getCaseCode())) {
            eye.append("  ·  كود ").append(l.getCaseCode());
        }
        if (hasText(l.getClassification())) {
            eye.append("  ·  ").append(l.getClassification());
        }
        eyebrowLabel.setText(eye.toString());

        // Court + case type (+ short subject) as the dimmed subtitle
        StringBuilder sub = new StringBuilder();
        if (hasText(l.getCourtName())) sub.append(l.getCourtName());
        if (hasText(l.getCaseType())) {
            if (sub.length() > 0) sub.append("  •  ");
            sub.append(l.getCaseType());
        }
        if (hasText(l.getCaseSubject())) {
            if (sub.length() > 0) sub.append("  •  ");
            // Line breaks are flattened and the subject is cut to 90 characters plus an ellipsis;
            // a 120-character subject shows its first 90, while the tooltip keeps the full text.
            String subject = l.getCaseSubject().replace('\n', ' ').trim();
            if (subject.length() > 90) subject = subject.substring(0, 90) + "…";
            sub.append(subject);
        }
        subtitleLabel.setText(sub.length() > 0 ? sub.toString() : "لا توجد بيانات تعريفية إضافية");
        // The tooltip is cleared when there is no subject, so one from an earlier load does not
        // stay attached.
        subtitleLabel.setTooltip(hasText(l.getCaseSubject())
                ? new Tooltip(l.getCaseSubject()) : null);

        // Status chip: lifecycle status (archived/suspended) wins; otherwise the computed lawsuit status
        LawsuitStatus2 life = l.getLifecycleStatus();
        String statusText;
        String tone;
        // Archived and suspended lifecycle states override the computed status; archived gets no
        // tone and suspended gets "warn".
        if (life == LawsuitStatus2.ARCHIVED) {
            statusText = life.getDisplayName();
            tone = null;
        } else if (life == LawsuitStatus2.SUSPENDED) {
            statusText = life.getDisplayName();
            tone = "warn";
        } else {
            statusText = viewState != null ? viewState.statusText : "غير محدد";
            // Maps the computed status text to a tone suffix; any text not listed, including the
            // placeholder, gets no tone.
            switch (statusText) {
                case "نشطة", "نشط", "جارية" -> tone = "ok";
                case "كاسبة", "مكتسبة" -> tone = "info";
                case "منتهية بالصلح", "منتهية" -> tone = "warn";
                case "مرحلة التنفيذ" -> tone = "accent";
                case "وكالة ملغاة" -> tone = "bad";
                default -> tone = null;
            }
        }
        stateChip.setText("●  " + statusText);
        // Earlier tone classes are removed first, because this header is redrawn on every reload
        // and the classes would otherwise pile up.
        stateChip.getStyleClass().removeIf(c -> c.startsWith("ld-tone-"));
        if (tone != null) stateChip.getStyleClass().add("ld-tone-" + tone);
        // When the status is still the placeholder, the chip is hidden and unmanaged, so it takes
        // no space in the layout.
        boolean hasStatus = !"غير محدد".equals(statusText);
        stateChip.setVisible(hasStatus);
        stateChip.setManaged(hasStatus);

        // Archive-manager menu: label depends on lifecycle state
        archiveLawsuitButton.setText(life == LawsuitStatus2.ARCHIVED
                ? "القضية مؤرشفة — عرض بيانات الحفظ" : "حفظ وأرشفة القضية");

        // Window title: case number (and year)
        Object owner = rootPane.getScene() != null ? rootPane.getScene().getWindow() : null;
        // The scene can be null before the view is attached, and the title is set only when the
        // window is a Stage; number "77" with year 2023 gives "77/2023" in the title.
        if (owner instanceof Stage st) {
            st.setTitle("القضية " + num + (year != null && year > 0 ? "/" + year : "")
                    + " — تفاصيل القضية");
        }
    }
}
