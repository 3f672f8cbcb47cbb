/*
 * Renders the detail view of a lawsuit's litigation stages as right-to-left JavaFX cards, and lets
 * the user link a saved library document to a stage. For each stage, document rows are taken from
 * the per-view cache in viewState when that cache holds the stage id, and otherwise loaded fresh.
 * Stage attachments are merged with the attachments of each session and judgment of that stage,
 * deduplicated by id, and each one is labelled with the kind of record it came from. Judgment
 * cards carry edit and delete buttons, the ruling text and an objection-deadline badge. Linking a
 * document writes the stage, lawsuit and client ids into legal_documents and then reloads the
 * details view.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Attachment2;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.DatabaseManager;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    /**
     * Every data lookup in the attachment and judgment cards goes through this single DAO
     * instance, which is obtained once when the controller is constructed.
     */
    private final LawsuitDao3 lawsuitDao = daoFactory.getLawsuitDao3();
    /**
     * Lawsuit currently on screen. linkDocumentToStage reads its client id and id, so it must be
     * set before a document can be linked.
     */
    private Lawsuit lawsuit;
    /**
     * May be null. When it is null, addStageDocuments always loads documents from storage instead
     * of using the cache.
     */
    private DetailsState viewState;

    /**
     * Plain holder for one label and two string values. It has no behaviour of its own.
     */
    private static class DetailRow { String label, v, s; DetailRow(String label, String v, String s) { this.label=label; this.v=v; this.s=s; } }
    /**
     * All dates in these cards are printed with slashes, year first, with a two-digit month and
     * day.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Mutable state for one lawsuit's view. rowsByStage maps a stage id to that stage's document
     * rows, each row a column-name-to-value map such as "title" and "id".
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        boolean loaded;
        /**
         * statusText starts with a non-empty placeholder label, so it is never null before a real
         * status is assigned.
         */
        double totalFees, paidAmount, remainingAmount; String statusText = "غير محدد";
        List<LawsuitAlert> items = new ArrayList<>();
        double bottomMargin, spacing, penaltyAmount, amountG; int pageIndex;
        /**
         * Final, so it is always present. Entries can be added to or replaced, but the map itself
         * is never swapped.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();
        DetailsState(Lawsuit lawsuit) { this.lawsuit = lawsuit; }
    }

    /**
     * Appends a documents card to container only when the stage has at least one document. Any
     * exception is logged and the card is simply left out.
     */
    private void addStageDocuments(LegalCase stage, VBox container) {
        try {
            List<Map<String, Object>> docs;
            // A cached entry wins even when its list is empty. In that case the card is skipped
            // without querying storage again.
            if (viewState != null && viewState.rowsByStage.containsKey(stage.getId())) docs = viewState.rowsByStage.get(stage.getId()); else docs = loadLegalDocuments(stage.getId());
            if (docs.isEmpty()) return;
            VBox wrapper = createCard();
            wrapper.getChildren().add(createSectionHeader("المستندات والقرارات الصادرة", "📄", docs.size()));

            VBox docsList = new VBox(8);
            docsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            docsList.setMaxWidth(Double.MAX_VALUE);

            // Each row's lambdas capture that iteration's doc map, so Open and Edit act on the
            // document shown in the same row.
            for (Map<String, Object> doc : docs) {
                HBox row = new HBox(10);
                row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("ld-item");

                Label name = new Label((String) doc.get("title"));
                name.getStyleClass().add("ld-session-title");
                name.setWrapText(true);
                // The title label and the spacer both grow, so spare width is shared between them
                // and the buttons stay at the far end of the row.
                HBox.setHgrow(name, Priority.ALWAYS);

                Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);

                Button openBtn = new Button("📂 فتح");
                openBtn.getStyleClass().add("ld-soft-btn");
                openBtn.setOnAction(e -> openStageDocument(doc, e));

                Button editBtn = new Button("✏️ تعديل");
                editBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-accent");
                // Edit receives container as well, so the handler can work on the same stage
                // section that this row belongs to.
                editBtn.setOnAction(e -> editStageDocument(container, doc, e));

                // With right-to-left orientation the first child is placed at the right edge, so
                // the title starts the row and the Open button ends it.
                row.getChildren().addAll(name, sp, editBtn, openBtn);
                docsList.getChildren().add(row);
            }
            wrapper.getChildren().add(docsList);
            container.getChildren().add(wrapper);
        } catch (Exception e) { logger.error("Error loading stage documents: {}", e.getMessage(), e); }
    }

    /**
     * Builds one combined attachment list: the stage's own attachments, then those of each
     * session, then those of each judgment. A card is added only if the final list is not empty.
     */
    private void addStageAttachments(LegalCase stage, VBox container) {
        try {
            List<Attachment2> attachments = lawsuitDao.getAttachmentsByStageId(stage.getId());
            // A null result from the DAO is treated as no attachments, so the merge below can
            // still add session and judgment attachments.
            if (attachments == null) attachments = new ArrayList<>();
            
            // Include session attachments
            if (stage.getSessions() != null) {
                for (JudicialSession session : stage.getSessions()) {
                    try {
                        // Each session is fetched inside its own try block. A failure drops only
                        // that session's attachments and is logged at debug level.
                        List<Attachment2> sessionAtts = lawsuitDao.getAttachmentsByEntity("SESSION", session.getId());
                        if (sessionAtts != null) {
                            for (Attachment2 att : sessionAtts) {
                                // Skips any attachment whose id is already in the list. For
                                // example, a file returned for both the stage and a session is
                                // shown once. Each check scans the whole list.
                                if (!attachments.stream().anyMatch(existing -> existing.getId() == att.getId())) {
                                    attachments.add(att);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.debug("Could not load attachments for session {}", session.getId());
                    }
                }
            }
            
            // Include judgment attachments for this stage
            try {
                // Judgments are loaded separately from sessions. If loading the judgment list
                // fails, stage and session attachments are still shown.
                List<Judgment> stageJudgments = lawsuitDao.getJudgmentsByStageId(stage.getId());
                if (stageJudgments != null) {
                    for (Judgment j : stageJudgments) {
                        try {
                            List<Attachment2> judgmentAtts = lawsuitDao.getAttachmentsByEntity("JUDGMENT", j.getId());
                            if (judgmentAtts != null) {
                                for (Attachment2 att : judgmentAtts) {
                                    if (!attachments.stream().anyMatch(existing -> existing.getId() == att.getId())) {
                                        attachments.add(att);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.debug("Could not load attachments for judgment {}", j.getId());
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to load stage judgments for attachments display", e);
            }

            // An empty merged list adds nothing to container, not even a header.
            if (attachments.isEmpty()) return;

            VBox wrapper = createCard();
            wrapper.getChildren().add(createSectionHeader("مرفقات ملف القضية", "📎", attachments.size()));

            VBox attachmentsList = new VBox(8);
            attachmentsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            attachmentsList.setMaxWidth(Double.MAX_VALUE);

            for (Attachment2 att : attachments) {
                HBox row = new HBox(10);
                row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("ld-item");

                VBox info = new VBox(4);
                info.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                HBox.setHgrow(info, Priority.ALWAYS);

                Label name = new Label(att.getFileName());
                name.getStyleClass().add("ld-session-title");
                name.setWrapText(true);

                // Build descriptive source info
                String entityType = att.getEntityType();
                String sourceLabel;
                // The source label starts from a fixed text for each entity type. A detail such as
                // a date, number, title or name is appended when a lookup finds it, and a failed
                // lookup leaves the plain text.
                switch (entityType) {
                    case "SESSION":
                        sourceLabel = "جلسة قضائية";
                        // Try to find session date
                        if (stage.getSessions() != null) {
                            for (JudicialSession s : stage.getSessions()) {
                                // The session date is looked up only among this stage's already
                                // loaded sessions, so this case makes no extra DAO call.
                                if (s.getId() == att.getEntityId()) {
                                    String date = s.getSessionDate() != null ? s.getSessionDate().format(dateFormatter) : "";
                                    if (!date.isEmpty()) sourceLabel += " (" + date + ")";
                                    break;
                                }
                            }
                        }
                        break;
                    case "JUDGMENT":
                        sourceLabel = "حكم قضائي";
                        try {
                            // Each judgment attachment triggers its own DAO lookup by entity id,
                            // even though the stage's judgments were already loaded above.
                            Judgment j = lawsuitDao.getJudgmentById(att.getEntityId());
                            if (j != null && j.getDecisionDate() != null) {
                                sourceLabel += " (" + j.getDecisionDate().format(dateFormatter) + ")";
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "INVESTIGATION":
                        sourceLabel = "تحقيق النيابة";
                        try {
                            com.example.demo.model.ProsecutionInvestigation inv = lawsuitDao.getProsecutionInvestigationById(att.getEntityId());
                            if (inv != null && inv.getInvestigationNumber() != null) {
                                sourceLabel += " رقم " + inv.getInvestigationNumber();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "TASK":
                        sourceLabel = "مهمة إدارية";
                        try {
                            com.example.demo.model.AdministrativeTask task = lawsuitDao.getAdministrativeTaskById(att.getEntityId());
                            if (task != null && task.getTitle() != null) {
                                sourceLabel += ": " + task.getTitle();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "EXPERT":
                        sourceLabel = "خبير";
                        try {
                            com.example.demo.model.Expert expert = lawsuitDao.getExpertById(att.getEntityId());
                            if (expert != null && expert.getName() != null) {
                                sourceLabel += ": " + expert.getName();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "EXECUTION":
                        sourceLabel = "إجراء تنفيذ";
                        try {
                            com.example.demo.model.LegalCase2 exec = lawsuitDao.getExecutionProcedureById(att.getEntityId());
                            if (exec != null && exec.getCaseNumber() != null) {
                                sourceLabel += ": " + exec.getCaseNumber();
                            }
                        } catch (Exception ignored) {}
                        break;
                    default:
                        // Any entity type without a case of its own is shown as its raw stored
                        // value.
                        sourceLabel = entityType;
                        break;
                }

                Label meta = new Label("الكيان: " + sourceLabel + " | الحجم: " + att.getFormattedFileSize());
                meta.getStyleClass().add("ld-session-meta");
                meta.setWrapText(true);
                info.getChildren().addAll(name, meta);

                Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);

                HBox actions = new HBox(8);
                actions.setAlignment(Pos.CENTER_RIGHT);

                Button viewBtn = new Button("👁️ عرض");
                viewBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-violet");
                viewBtn.setOnAction(e -> viewAttachment(att, e));

                Button downloadBtn = new Button("💾 تنزيل");
                downloadBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-ok");
                // Download also receives container, while View needs only the attachment and the
                // event.
                downloadBtn.setOnAction(e -> downloadAttachment(att, container, e));

                actions.getChildren().addAll(viewBtn, downloadBtn);
                row.getChildren().addAll(info, sp, actions);
                attachmentsList.getChildren().add(row);
            }
            wrapper.getChildren().add(attachmentsList);
            container.getChildren().add(wrapper);
        } catch (Exception e) { logger.error("Error loading stage attachments in details view", e); }
    }

    /**
     * Lists the saved documents from the library and lets the user choose one. The chosen
     * document's row is then re-pointed to this stage, its lawsuit and the current client. With an
     * empty library, only an information alert is shown.
     */
    private void linkDocumentToStage(LegalCase stage) {
        try {
            List<Map<String, Object>> docs = com.example.demo.utilities.DocumentTemplates.listSavedDocuments();
            if (docs.isEmpty()) {
                new Alert(Alert.AlertType.INFORMATION, "لا توجد مستندات مسودة في المكتبة حالياً.", ButtonType.OK).showAndWait();
                return;
            }
            Dialog<Map<String, Object>> dialog = new Dialog<>();
            dialog.setTitle("ربط مستند موجود");
            dialog.setHeaderText("اختر مستنداً من مكتبة المستندات لربطه بدرجة التقاضي الحالية:");
            
            ButtonType linkButton = new ButtonType("ربط المستند", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(linkButton, ButtonType.CANCEL);

            VBox content = new VBox(10);
            content.setPadding(new Insets(15));
            content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            ComboBox<Map<String, Object>> docCombo = new ComboBox<>();
            docCombo.setPromptText("اختر مستنداً...");
            docCombo.setPrefWidth(350);
            docCombo.setItems(FXCollections.observableArrayList(docs));
            
            // The list cells and the button cell both show only the map's "title" entry. Without
            // the button cell, the closed combo box would show the map's default string form.
            docCombo.setCellFactory(lv -> new ListCell<Map<String, Object>>() {
                @Override
                protected void updateItem(Map<String, Object> item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) setText(null);
                    else setText((String) item.get("title"));
                }
            });
            docCombo.setButtonCell(new ListCell<Map<String, Object>>() {
                @Override
                protected void updateItem(Map<String, Object> item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) setText(null);
                    else setText((String) item.get("title"));
                }
            });

            content.getChildren().addAll(new Label("المستند:"), docCombo);
            dialog.getDialogPane().setContent(content);

            // Cancel, or clicking Link with nothing selected, gives a null result. Dialog then
            // returns an empty Optional, so nothing is updated.
            dialog.setResultConverter(b -> b == linkButton ? docCombo.getSelectionModel().getSelectedItem() : null);

            dialog.showAndWait().ifPresent(selectedDoc -> {
                if (selectedDoc == null) return;
                // The id must be stored as an Integer. Any other type throws here, and the outer
                // catch logs it without showing an alert.
                int docId = (int) selectedDoc.get("id");
                String sql = "UPDATE legal_documents SET lawsuit_id = ?, client_id = ?, stage_id = ? WHERE id = ?";
                try (java.sql.Connection conn = DatabaseManager.getConnection2();
                     java.sql.PreparedStatement pst = conn.prepareStatement(sql)) {
                    // The lawsuit id comes from the stage, while the client id comes from the
                    // controller's lawsuit field. Both are expected to describe the same case.
                    pst.setInt(1, stage.getLawsuitId());
                    pst.setInt(2, lawsuit.getClientId());
                    pst.setInt(3, stage.getId());
                    pst.setInt(4, docId);
                    pst.executeUpdate();
                    new Alert(Alert.AlertType.INFORMATION, "تم ربط المستند بنجاح.", ButtonType.OK).showAndWait();
                    // The reload runs only after executeUpdate returns, so the newly linked
                    // document appears in the rebuilt stage sections.
                    loadLawsuitDetails(lawsuit.getId());
                } catch (Exception ex) {
                    logger.error("Error linking document to stage", ex);
                    new Alert(Alert.AlertType.ERROR, "فشل ربط المستند: " + ex.getMessage(), ButtonType.OK).showAndWait();
                }
            });
        } catch (Exception e) {
            logger.error("Error opening link document dialog", e);
        }
    }

    /**
     * Builds one self-contained judgment card: a header with the decision title, date badge and
     * edit/delete buttons; a two-column body; an optional deadline badge; and any attachments
     * linked to the judgment.
     */
    private VBox buildJudgmentCard(Judgment j) {
        VBox card = new VBox(8);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().add("ld-item");
        
        String decision = j.getDecision();
        // Only these four exact decision values get an accent class. A null or unrecognised
        // decision keeps the base item style.
        if ("قطعي".equals(decision)) card.getStyleClass().add("ld-accent-ok");
        else if ("تمهيدي".equals(decision)) card.getStyleClass().add("ld-accent-warn");
        else if ("تكميلي".equals(decision)) card.getStyleClass().add("ld-accent-info");
        else if ("وقف تعليقي".equals(decision)) card.getStyleClass().add("ld-accent-bad");

        // Header row
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // Decision as the bold title (RTL-aware)
        VBox titleCol = new VBox(3);
        titleCol.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(titleCol, Priority.ALWAYS);
        // A null decision falls back to a generic title, so the header label is never empty text.
        String displayTitle = decision != null ? decision : "حكم قضائي";
        Label decisionLabel = new Label(displayTitle);
        decisionLabel.getStyleClass().add("ld-session-title");
        decisionLabel.setWrapText(true);
        titleCol.getChildren().add(decisionLabel);
        if (hasText(j.getTitle())) {
            titleCol.getChildren().add(createBadge(j.getTitle(), "-secondary-color"));
        }
        headerRow.getChildren().add(titleCol);

        // Decision date badge
        if (j.getDecisionDate() != null) {
            headerRow.getChildren().add(createBadge(j.getDecisionDate().format(dateFormatter), "-text-muted"));
        }

        // Spacer
        Region hs = new Region(); HBox.setHgrow(hs, Priority.ALWAYS);
        headerRow.getChildren().add(hs);

        // Edit / Delete buttons
        HBox actions = new HBox(4);
        actions.setAlignment(Pos.CENTER_LEFT);
        Button editBtn = createIconButton("edit.png", "تعديل الحكم", "action-btn-edit");
        editBtn.setOnAction(e -> editJudgment(j, e));
        Button deleteBtn = createIconButton("delete.png", "حذف الحكم", "action-btn-delete");
        deleteBtn.setOnAction(e -> deleteJudgment(j, e));
        actions.getChildren().addAll(editBtn, deleteBtn);
        headerRow.getChildren().add(actions);

        card.getChildren().add(headerRow);

        // Body: dates and authority, ruling text
        GridPane grid = createDefaultGrid(2);
        VBox col1 = new VBox(8);
        col1.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        col1.setMaxWidth(Double.MAX_VALUE);
        if (j.getDecisionDate() != null) appendField(col1, "تاريخ الحكم", j.getDecisionDate().format(dateFormatter));
        // The authority field is always appended, even when the name is null. The other date
        // fields appear only when present.
        appendField(col1, "الجهة الصادرة", j.getAuthorityName());
        if (j.getHearingDate() != null) appendField(col1, "تاريخ الاستلام", j.getHearingDate().format(dateFormatter));
        if (j.getEnforcementDate() != null) appendField(col1, "آخر موعد للاعتراض", j.getEnforcementDate().format(dateFormatter));
        // Column 0 holds dates and authority, and column 1 holds the ruling text. Column 1 stays
        // empty when the summary has no text.
        grid.add(col1, 0, 0);

        VBox col2 = new VBox(8);
        col2.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        col2.setMaxWidth(Double.MAX_VALUE);
        if (hasText(j.getSummary())) {
            col2.getChildren().add(createFieldBox("منطوق الحكم", j.getSummary(), "📜", "#f1f8e9"));
        }
        grid.add(col2, 1, 0);
        card.getChildren().add(grid);

        // Objection deadline badge, warning tone within the next seven days
        if (j.getEnforcementDate() != null) {
            java.time.LocalDate today = java.time.LocalDate.now();
            java.time.LocalDate eDate = j.getEnforcementDate();
            // Deadlines that have already passed get no badge. A deadline falling today still
            // counts as open.
            if (!eDate.isBefore(today)) {
                // The warning tone applies to dates before today plus seven days, which is today
                // through day six. For example, if today is day 10 of a month, days 10 to 16 show
                // the warning and day 17 shows the ok tone.
                boolean isClose = eDate.isBefore(today.plusDays(7));
                Label enforceInfo = new Label("آخر موعد للاعتراض: " + eDate.format(dateFormatter));
                enforceInfo.getStyleClass().addAll("ld-badge", isClose ? "ld-tone-warn" : "ld-tone-ok");
                enforceInfo.setWrapText(true);
                card.getChildren().add(enforceInfo);
            }
        }

        // Judgment attachments (entityType=JUDGMENT)
        VBox attBox = buildAttachmentsBox("JUDGMENT", j.getId());
        if (attBox != null) card.getChildren().add(attBox);

        return card;
    }

}
