/*
 * Builds the execution-stage part of a lawsuit details screen in JavaFX: recording, listing and
 * deleting execution payments, closing an execution file with a reason, switching the stage tab,
 * and rendering execution procedures as cards. Every database call goes through lawsuitDao, a
 * proxy made by CachingProxyHandler over one DatabaseFacade per controller, except closing, which
 * hands the unwrapped target to ExecutionStageService. Each action that changes data confirms with
 * the user first, then calls reloadLawsuit once it succeeds. Procedures are split by caseType, and
 * buildProcedureRow applies the same test again, so each row's layout matches the group it sits
 * in.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Attachment2;
import com.example.demo.model.Installment3;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LegalCase2;
import com.example.demo.service.ExecutionStageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.StageLayout;
import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Shared by payment, filing and hearing dates, so all of them render as a four-digit year,
     * two-digit month and two-digit day joined by slashes.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Both FXML fields are null-checked where they are used, so these methods do nothing harmful
     * before injection or outside a loaded scene.
     */
    @FXML private BorderPane rootPane;
    @FXML private TabPane stagesTabPane;

    /**
     * One DatabaseFacade per controller instance; lawsuitDao below and the closing service both
     * draw on this handler.
     */
    private final CachingProxyHandler daoFactory = CachingProxyHandler.create(new DatabaseFacade());
    private final LawsuitDao3 lawsuitDao = daoFactory.getProxy();
    /**
     * Must be non-null when deleteExecutionPayment runs, because its id is passed to the
     * attachment cleanup.
     */
    private Lawsuit lawsuit;

    /**
     * Holds per-lawsuit figures and lists; only lawsuit is final, statusText starts with a fixed
     * Arabic default, and rowsByStage maps an Integer key to a list of string-keyed maps.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        double totalFees;
        double paidAmount;
        double remainingAmount;
        double bottomMargin;
        double spacing;
        double penaltyAmount;
        double otherAmount;
        int pageIndex;
        String statusText = "غير محدد";
        boolean loaded;
        List<LawsuitAlert> items = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();
        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * A label, value and hint triple handed to addFieldGrid; buildProcedureRow always passes a
     * null hint, and value may be null, as with getCourt().
     */
    private static class DetailRow {
        String label;
        String value;
        String hint;

        DetailRow(String label, String value, String hint) {
            this.label = label;
            this.value = value;
            this.hint = hint;
        }
    }

    /* ═══════════════════ EXECUTION UI INTERACTIONS ═══════════════════ */

    /** Opens the record-payment dialog for an execution case. */
    private void openRecordPaymentDialog(LegalCase execCase) {
        // Only IOException from loading the FXML is caught here; other exceptions from the
        // controller calls propagate to the caller.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/record-execution-payment-dialog.fxml"));
            Parent root = loader.load();
            RecordExecutionPaymentDialogController controller = loader.getController();
            double remaining = collectedAmount(execCase);
            // Passing reloadLawsuit as a callback lets the dialog trigger a refresh of this screen
            // after it saves.
            controller.setExecutionData(execCase, remaining, this::reloadLawsuit);
            // When rootPane is not yet in a scene, the owner falls back to null and the stage
            // opens without an owner window.
            javafx.stage.Window owner = (rootPane != null && rootPane.getScene() != null) ? rootPane.getScene().getWindow() : null;
            StageLayout.showStage(root, owner, "تسجيل دفعة - ملف " + caseLabel(execCase), 520, 640);
        } catch (IOException e) {
            logger.error("تعذر فتح نافذة الدفعة", e);
            showError2("خطأ", "لا يمكن فتح نافذة تسجيل الدفعة: " + e.getMessage());
        }
    }

    /**
     * A blank or whitespace-only case number gives the prefix plus the id, e.g. id 42 yields
     * "تنفيذ-42"; otherwise number 15 with year 1445 yields "15/1445", and a null year leaves just
     * "15".
     */
    private String caseLabel(LegalCase c) {
        if (c.getCaseNumber() == null || c.getCaseNumber().trim().isEmpty()) return "تنفيذ-" + c.getId();
        return c.getCaseNumber() + (c.getCaseYear() != null ? "/" + c.getCaseYear() : "");
    }

    /**
     * Shows the recorded payments of an execution stage with their receipt
     * ("إيصال") and attachments, each with a “حذف الدفعة” action.
     */
    private void showExecutionPayments(LegalCase execCase) {
        try {
            // Payments are looked up by the execution case's own id, which serves as the stage id.
            List<Installment3> payments = lawsuitDao.getExecutionPaymentsByStageId(execCase.getId());
            // With no payments the user gets a notice and no dialog is built.
            if (payments == null || payments.isEmpty()) {
                showSuccess("سجل الدفعات", "لا توجد دفعات مسجلة لهذه الدرجة حتى الآن.");
                return;
            }
            VBox box = new VBox(10);
            box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            box.setPadding(new Insets(10));
            // Remaining is clamped at zero, so disputed 1000 with 1200 collected shows 0.00 rather
            // than -200.00; Locale.US keeps the output as "1,234.50" whatever the default locale
            // is.
            double collected = collectedAmount(execCase);
            Label total = new Label("إجمالي المحصل: " + String.format(Locale.US, "%,.2f", collected)
                    + " | المتبقي: " + String.format(Locale.US, "%,.2f", Math.max(0, execCase.getDisputedAmount() - collected)));
            total.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
            box.getChildren().add(total);
            for (Installment3 p : payments) {
                VBox row = new VBox(4);
                row.setPadding(new Insets(8));
                row.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-radius: 6; -fx-background-radius: 6;");
                // The date shows "-" when missing; the memo is wrapped as a receipt only when
                // non-empty, and notes follow a dash only when non-empty.
                Label info = new Label("• " + (p.getPaymentDate() != null ? p.getPaymentDate().format(dateFormatter) : "-")
                        + " | " + String.format(Locale.US, "%,.2f", p.getAmount())
                        + (p.getMemo() != null && !p.getMemo().isEmpty() ? " (إيصال: " + p.getMemo() + ")" : "")
                        + (p.getNotes() != null && !p.getNotes().isEmpty() ? " — " + p.getNotes() : ""));
                info.setWrapText(true);
                row.getChildren().add(info);
                // Each payment's attachment lookup has its own try, so a failure for one payment
                // only logs a warning and its row still gets the delete button.
                try {
                    // The entity key "EXECUTION_PAYMENT" plus the payment id is the same pair
                    // deleteExecutionPayment uses to find attachments to clean up.
                    List<Attachment2> atts = lawsuitDao.getAttachmentsByEntity("EXECUTION_PAYMENT", p.getId());
                    if (atts != null && !atts.isEmpty()) {
                        for (Attachment2 a : atts) {
                            HBox ar = new HBox(8);
                            ar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                            ar.setAlignment(Pos.CENTER_RIGHT);
                            // A PDF check takes precedence over an image check; anything else gets
                            // the generic document icon.
                            Label icon = new Label(a.isPdf() ? "📕" : (a.isImage() ? "🖼️" : "📄"));
                            Hyperlink link = new Hyperlink(a.getFileName());
                            link.setOnAction(ev -> openAttachment(a, ev));
                            Button rm = new Button("🗑️");
                            rm.setOnAction(ev -> deleteAttachment(a, p, execCase, ev));
                            ar.getChildren().addAll(icon, link, rm);
                            row.getChildren().add(ar);
                        }
                    }
                } catch (Exception ex) {
                    logger.warn("مرفقات الدفعة {}", p.getId(), ex);
                }
                Button del = new Button("حذف الدفعة");
                del.setOnAction(ev -> confirmDeletePayment(p, execCase, ev));
                row.getChildren().add(del);
                box.getChildren().add(row);
            }
            // Fit-to-width with a fixed preferred size keeps a long payment list scrollable
            // instead of growing the dialog.
            ScrollPane sp = new ScrollPane(box);
            sp.setFitToWidth(true);
            sp.setPrefSize(560, 420);
            Dialog<Void> dlg = new Dialog<>();
            dlg.setTitle("سجل الدفعات - ملف " + caseLabel(execCase));
            dlg.getDialogPane().setContent(sp);
            dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dlg.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            dlg.showAndWait();
        } catch (Exception e) {
            logger.error("تعذر عرض سجل الدفعات", e);
            showError2("خطأ", "فشل جلب سجل الدفعات: " + e.getMessage());
        }
    }

    private void deleteExecutionPayment(Installment3 p, LegalCase execCase) {
        Optional<ButtonType> ok = showConfirmation("تأكيد الحذف",
                "حذف دفعة " + String.format(Locale.US, "%,.2f", p.getAmount()) + "؟ سيُعاد حساب المحصل تلقائياً.");
        // A dismissed dialog gives an empty Optional, and it is treated like Cancel.
        if (ok.isEmpty() || ok.get() != ButtonType.OK) return;
        try {
            // The payment row is deleted first; its attachments are then still found by the same
            // entity key and handed to the cleanup.
            lawsuitDao.deleteExecutionPayment(p.getId());
            // The cleanup is wrapped separately, so a failure there only warns, and the success
            // notice and reload still follow.
            try {
                List<Attachment2> atts = lawsuitDao.getAttachmentsByEntity("EXECUTION_PAYMENT", p.getId());
                if (atts != null && !atts.isEmpty()) {
                    // The cleanup receives a fresh empty list and a copy of the found attachments,
                    // together with the payment, lawsuit and case ids.
                    AttachmentUtils.cleanUpAttachments(lawsuitDao, new ArrayList<>(), new ArrayList<>(atts),
                            "EXECUTION_PAYMENT", p.getId(), this.lawsuit.getId(), execCase.getId());
                }
            } catch (Exception ex) {
                logger.warn("تنظيف مرفقات الدفعة المحذوفة", ex);
            }
            showSuccessNotice("تم", "حُذفت الدفعة وأُعيد حساب الرصيد.");
            reloadLawsuit();
        } catch (SQLException e) {
            logger.error("حذف الدفعة", e);
            showError2("خطأ", "فشل حذف الدفعة: " + e.getMessage());
        }
    }

    /** Closes/settles an execution file with a reason. */
    private void closeExecutionFile(LegalCase execCase) {
        // The input is prefilled with the case's previous closing note, or with a default
        // settlement text when there is none.
        TextInputDialog reasonDialog = new TextInputDialog(
                execCase.getClosingNote() != null ? execCase.getClosingNote() : "سداد كامل");
        reasonDialog.setTitle("إقفال / تسوية ملف التنفيذ");
        reasonDialog.setHeaderText("إقفال الملف رقم: " + caseLabel(execCase));
        reasonDialog.setContentText("سبب الإقفال/التسوية:");
        reasonDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        Optional<String> reason = reasonDialog.showAndWait();
        // Cancelling the reason dialog aborts; pressing OK with an empty field still returns a
        // present, empty string, which is passed on.
        if (reason.isEmpty()) return;
        Optional<ButtonType> ok = showConfirmation("تأكيد الإقفال",
                "إقفال الملف؟ لن يمكن تسجيل دفعات إضافية بعد الإقفال.");
        if (ok.isEmpty() || ok.get() != ButtonType.OK) return;
        try {
            // The service is built on getTarget(), the underlying facade rather than the
            // lawsuitDao proxy, and a new instance is made for each close.
            ExecutionStageService execService = new ExecutionStageService(daoFactory.getTarget());
            execService.closeExecutionStage(execCase, reason.get());
            showSuccessNotice("تم الإقفال", "تم إقفال ملف التنفيذ بنجاح.");
            reloadLawsuit();
        } catch (SQLException e) {
            logger.error("إقفال الملف", e);
            showError2("خطأ", "فشل الإقفال: " + e.getMessage());
        }
    }

    /** Switches the stage tabs pane to the given stage tab. */
    private void selectStageTab(int stageId) {
        if (stagesTabPane == null) return;
        for (Tab tab : stagesTabPane.getTabs()) {
            Object ud = tab.getUserData();
            // Only tabs whose userData is an Integer are compared; the first match is selected,
            // and with no match the current selection stays.
            if (ud instanceof Integer && (Integer) ud == stageId) {
                stagesTabPane.getSelectionModel().select(tab);
                return;
            }
        }
    }

    /* ═══════════════════ END EXECUTION UI INTERACTIONS ═══════════════════ */

    private void addExecutionProcedures(LegalCase c, VBox container) {
        List<LegalCase2> procedures = c.getExecutionProcedures();
        // A null or empty list shows the empty placeholder and adds no card.
        if (procedures == null || procedures.isEmpty()) {
            container.getChildren().add(createEmptyBox("لا توجد إجراءات تنفيذ مسجلة", "⚡"));
            return;
        }

        List<LegalCase2> tickets = new ArrayList<>();
        List<LegalCase2> actualProcs = new ArrayList<>();
        for (LegalCase2 p : procedures) {
            // Calling equalsIgnoreCase on the literal handles a null caseType, so null and every
            // non-MEASURE type land in tickets.
            if ("MEASURE".equalsIgnoreCase(p.getCaseType())) {
                actualProcs.add(p);
            } else {
                tickets.add(p);
            }
        }

        VBox card = createCard();
        // The header count is the total of both groups, not either subsection alone.
        card.getChildren().add(createSectionHeader("إجراءات التنفيذ", "⚡", procedures.size()));

        // Each subsection heading and list is added only when its group is non-empty, so a card
        // can hold one or both.
        if (!tickets.isEmpty()) {
            Label subHead = new Label("طلبات التنفيذ المرفوعة (" + tickets.size() + ")");
            subHead.getStyleClass().add("ld-session-title");
            card.getChildren().add(subHead);
            VBox ticketsList = new VBox(8);
            ticketsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ticketsList.setMaxWidth(Double.MAX_VALUE);
            for (LegalCase2 p : tickets) {
                ticketsList.getChildren().add(buildProcedureRow(p));
            }
            card.getChildren().add(ticketsList);
        }

        if (!actualProcs.isEmpty()) {
            Label subHead = new Label("إجراءات التنفيذ الفعلي (" + actualProcs.size() + ")");
            subHead.getStyleClass().add("ld-session-title");
            card.getChildren().add(subHead);
            VBox actualsList = new VBox(8);
            actualsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            actualsList.setMaxWidth(Double.MAX_VALUE);
            for (LegalCase2 p : actualProcs) {
                actualsList.getChildren().add(buildProcedureRow(p));
            }
            card.getChildren().add(actualsList);
        }

        container.getChildren().add(card);
    }

    private VBox buildProcedureRow(LegalCase2 p) {
        VBox row = new VBox(8);
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        row.getStyleClass().add("ld-item");
        // This repeats the grouping test from addExecutionProcedures, so a row's labels always
        // match the subsection it is placed in.
        boolean isTicket = !"MEASURE".equalsIgnoreCase(p.getCaseType());

        HBox headerBox = new HBox(10);
        headerBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        String prefix = isTicket ? "طلب: " : "إجراء: ";
        // The ticket or measure prefix appears only with a case number; without one the title is a
        // generic procedure label.
        String titleText = p.getCaseNumber() != null ? prefix + p.getCaseNumber() : "إجراء تنفيذ";
        Label typeLabel = new Label(titleText);
        typeLabel.getStyleClass().add("ld-session-title");
        typeLabel.setWrapText(true);
        headerBox.getChildren().add(typeLabel);

        // Status is shown only for tickets, and only when it is non-null.
        if (p.getStatus() != null && isTicket) {
            headerBox.getChildren().add(createStatusLabel(p.getStatus()));
        }

        // The growing spacer pushes the edit and delete buttons to the far end of the header.
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        headerBox.getChildren().add(spacer2);

        HBox actionBtns = new HBox(4);
        actionBtns.setAlignment(Pos.CENTER_LEFT);
        Button editBtn = createIconButton("edit.png", "تعديل الإجراء", "action-btn-edit");
        editBtn.setOnAction(ev -> editExecutionProcedure(p, ev));
        Button delBtn = createIconButton("delete.png", "حذف الإجراء", "action-btn-delete");
        delBtn.setOnAction(ev -> deleteExecutionProcedure(p, ev));

        actionBtns.getChildren().addAll(editBtn, delBtn);
        headerBox.getChildren().add(actionBtns);

        row.getChildren().add(headerBox);

        List<DetailRow> attributes = new ArrayList<>();

        if (isTicket) {
            // For tickets the court value is always added, even when null; the filing and hearing
            // dates appear only when present.
            attributes.add(new DetailRow("طريقة التقديم", p.getCourt(), null));
            if (p.getFilingDate() != null) {
                attributes.add(new DetailRow("تاريخ الطلب", p.getFilingDate().format(dateFormatter), null));
            }
            if (p.getHearingDate() != null) {
                attributes.add(new DetailRow("تاريخ القرار", p.getHearingDate().format(dateFormatter), null));
            }
        } else {
            if (p.getFilingDate() != null) {
                attributes.add(new DetailRow("تاريخ التنفيذ الفعلي", p.getFilingDate().format(dateFormatter), null));
            }
            // For measures the judge, city and duration fields are shown under execution-specific
            // labels; a duration of zero or less is omitted.
            if (hasText(p.getJudge())) {
                attributes.add(new DetailRow("رقم التعميم/المحضر", p.getJudge(), null));
            }
            if (hasText(p.getCity())) {
                attributes.add(new DetailRow("مأمور التنفيذ/المحضر", p.getCity(), null));
            }
            if (p.getDurationDays() > 0) {
                attributes.add(new DetailRow("مهلة الوفاء بالأيام", String.valueOf(p.getDurationDays()), null));
            }
        }

        // The two-column grid is added only when at least one attribute exists, e.g. a measure
        // with no date, blank judge and city, and zero duration gets no grid.
        if (!attributes.isEmpty()) {
            GridPane grid = createDefaultGrid(2);
            addFieldGrid(grid, attributes, 2, 0);
            row.getChildren().add(grid);
        }

        // The plaintiff text appears as a result summary for both kinds of procedure, while the
        // defendant text is shown as decision text only for tickets.
        if (hasText(p.getPlaintiff())) {
            VBox msgBox = createFieldBox("ملخص النتيجة", p.getPlaintiff(), "📝", "#e1f5fe");
            row.getChildren().add(msgBox);
        }

        if (hasText(p.getDefendant()) && isTicket) {
            VBox decisionBox = createFieldBox("نص القرار/الحكم", p.getDefendant(), "⚖️", "#e0f2f1");
            row.getChildren().add(decisionBox);
        }

        return row;
    }
}
