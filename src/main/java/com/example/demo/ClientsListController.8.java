package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Expert;
import com.example.demo.service.ConflictChecker;
import com.example.demo.utilities.DateFormatter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    private final LawsuitDao3 caseRepository = new DatabaseFacade();

    private boolean active = true;

    /**
     * Holder for a file attachment.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String description2;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    private Node createSessionCard(JudicialSession session, Lawsuit lawsuit) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // --- 1. Card Header with Date and Edit Button ---
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        String sessionDateStr = (session.getSessionDate() != null)
                ? DateFormatter.getInstance().format(session.getSessionDate())
                : "غير محدد";

        Label dateLabel = new Label("تاريخ الجلسة: " + sessionDateStr);
        dateLabel.getStyleClass().add("session-card-date");
        HBox.setHgrow(dateLabel, Priority.ALWAYS);

        Button editButton = new Button("", loadImageView("/com/example/demo/icons/edit.png", 16));
        editButton.getStyleClass().add("transparent-icon-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات الجلسة"));
        editButton.setOnAction(e -> handleSessionEdit(session, lawsuit, e));

        header.getChildren().addAll(dateLabel, editButton);

        // --- 2. Details Grid ---
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15);
        detailsGrid.setVgap(5);
        int row = 0;

        addTextRow(detailsGrid, row++, "نوع الجلسة:", session.getSummary());
        addTextRow(detailsGrid, row++, "القاضي:", session.getJudgeName());
        addTextRow(detailsGrid, row++, "سكرتير الجلسة:", session.getSessionSecretary());

        // Decision
        Label decisionLabel = new Label(valueOrDefault(session.getDecision(), "لا يوجد قرار مسجل بعد."));
        decisionLabel.setWrapText(true);
        decisionLabel.getStyleClass().add("grid-value");
        addNodeRow(detailsGrid, row++, "القرار:", decisionLabel);

        // Next Session Date
        String nextSessionDateStr = session.getNextSessionDate() != null
                ? DateFormatter.getInstance().format(session.getNextSessionDate())
                : null;
        addTextRow(detailsGrid, row++, "تاريخ الجلسة القادمة:", nextSessionDateStr);

        // Previous Session Decision
        Label prevDecisionLabel = new Label(textOrUnavailable(session.getPreviousSessionDecision()));
        prevDecisionLabel.setWrapText(true);
        prevDecisionLabel.getStyleClass().add("grid-value");
        addNodeRow(detailsGrid, row++, "قرار الجلسة السابقة:", prevDecisionLabel);

        // Notes
        addTextRow(detailsGrid, row++, "ملاحظات:", session.getNotes());

        card.getChildren().addAll(header, new Separator(Orientation.HORIZONTAL), detailsGrid);

        // --- Render Attachments ---
        VBox attachmentsBox = buildAttachmentsBox("SESSION", session.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }

    /**
     * Creates a details section for the lawsuit's Opponent Counsel.
     */
    private VBox createOpponentDetails(OpposingCounsel oc) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));
        box.getStyleClass().add("details-group-box");
        box.setStyle("-fx-border-color: -border-default; -fx-border-width: 1 0 0 0; -fx-padding-top: 15;");

        Label title = new Label("محامي الخصم");
        title.getStyleClass().add("details-section-title");

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(8);
        grid.setPadding(new Insets(5, 0, 0, 0));

        int row = 0;
        addGridRow(grid, row++, "الاسم:", valueOrDefault(oc.getName(), "غير متوفر"));
        addGridRow(grid, row++, "الهاتف:", valueOrDefault(oc.getPhone(), "غير متوفر"));
        addGridRow(grid, row++, "البريد الإلكتروني:", valueOrDefault(oc.getEmail(), "غير متوفر"));
        addGridRow(grid, row++, "اسم المكتب:", valueOrDefault(oc.getFirmName(), "غير متوفر"));
        addGridRow(grid, row++, "التخصص:", valueOrDefault(oc.getSpecialization(), "غير محدد"));

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);

        box.getChildren().addAll(title, grid);
        return box;
    }

    /**
     * Helper for card info rows (adds a label row only if value is not null/empty).
     */
    private void addTextRow(GridPane grid, int row, String labelText, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("grid-value");
        valueLabel.setWrapText(true); // Allow value to wrap

        grid.add(label, 0, row); // Label in column 0
        grid.add(valueLabel, 1, row); // Value in column 1
    }

    /**
     * Helper for card info rows with a Node value.
     */
    private void addNodeRow(GridPane grid, int row, String labelText, Node valueNode) {
        if (valueNode == null) return;
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        grid.add(label, 0, row);
        grid.add(valueNode, 1, row);
    }


    /**
     * Opens the "Add Prosecution Investigation" overlay.
     */
    private void openAddProsecutionInvestigationDialog(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox form = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());

            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(ProsecutionInvestigation investigation) {
                    try {
                        caseRepository.addProsecutionInvestigation(investigation);
                        showInfo("تم الحفظ", "تم حفظ تحقيق النيابة بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ في قاعدة البيانات", "فشل حفظ تحقيق النيابة: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancelled() {
                    fadeOutOverlay(); // Just close
                }
            });

            showOverlayForm(form);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة إضافة تحقيق النيابة: {}", e.getMessage());
            showError("خطأ", "فشل في فتح نافذة إضافة تحقيق النيابة: " + e.getMessage());
        }
    }

    /**
     * Opens the "Edit Expert" overlay with data pre-filled.
     */
    private void openEditExpertDialog(Expert expert, Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox form = loader.load();
            AddExpertFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());

            // Pass the existing expert to the form
            controller.setExpert(expert);

            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert savedExpert) {
                    try {
                        caseRepository.updateExpert(savedExpert); // Use update method
                        showInfo("نجاح", "تم تحديث بيانات الخبير بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ قاعدة البيانات", "فشل تحديث بيانات الخبير: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });

            showOverlayForm(form);
        } catch (IOException ex) {
            logger.error("Failed to load expert form.", ex);
            showError("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + ex.getMessage());
        }
    }

    private void openAddExpertDialog(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox form = loader.load();
            AddExpertFormController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());
            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert expert) {
                    try {
                        expert.setCaseId(lawsuit.getId());
                        caseRepository.addExpert(expert); // Use addExpert method
                        showInfo("نجاح", "تم إضافة الخبير بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        logger.error("Failed to save expert", ex);
                        showError("خطأ قاعدة البيانات", "فشل في إضافة الخبير: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });

            showOverlayForm(form);
        } catch (IOException ex) {
            logger.error("Failed to load expert form.", ex);
            showError("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + ex.getMessage());
        }
    }

    private void confirmDeleteExpert(Expert expert, Lawsuit lawsuit) {
        Optional<ButtonType> result = showConfirmation("تأكيد الحذف", "هل أنت متأكد من حذف الخبير: " + expert.getName() + "؟");
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                caseRepository.deleteExpert(expert.getId()); // Use deleteExpert
                showInfo("تم الحذف", "تم حذف الخبير بنجاح.");
                refreshAfterUpdate(lawsuit.getId());
            } catch (SQLException e) {
                showError("خطأ في الحذف", "فشل حذف الخبير: " + e.getMessage());
            }
        }
    }

    // =================================================================
    // Litigant Dialog Helpers
    // =================================================================

    /**
     * Runs the conflict-of-interest check before the litigant is saved, and records the outcome.
     *
     * @param litigant  the litigant about to be saved
     * @param lawsuitId the case being attached to
     * @return {@code true}  → safe to proceed with the save
     * {@code false} → BLOCKED, or the lawyer declined the warning. The caller MUST abort the save.
     */
    private boolean checkConflictAndConfirm(Litigant litigant, int lawsuitId) {
        String name = litigant != null ? litigant.getName() : null;
        String nationalId = litigant != null ? litigant.getNationalId() : null;

        ConflictChecker.ConflictResult result;
        try {
            result = ConflictChecker.check(name, nationalId, lawsuitId);
        } catch (Exception e) {
            // Proceed, but record the failure in the audit trail.
            ConflictChecker.recordCheck(name, nationalId, lawsuitId,
                    "CHECK_ERROR", "تعذر الفحص تقنياً: " + e.getMessage(), null);
            showError("تعذر فحص التعارض",
                    "تعذر الفحص تقنياً وتم توثيق العطل — تابع بحذر وراجع يدوياً.");
            return true;
        }

        if (result.isBlocked()) {
            ConflictChecker.recordCheck(name, nationalId, lawsuitId,
                    "BLOCKED", result.getMessage(), null);
            showError("تعارض مصالح — حفظ محظور",
                    "لا يجوز تسجيل هذا الخصم:\n" + result.getMessage()
                            + "\n\nتم توثيق الفحص في سجل التعارض.");
            return false;
        }

        if (!result.isCleared()) {
            Optional<ButtonType> answer = showConfirmation("تحذير تعارض محتمل",
                    result.getMessage()
                            + "\n\nالتشابه اسمي فقط.\n"
                            + "هل تقر بعدم وجود تعارض حقيقي وتتحمل المسؤولية المهنية؟");
            boolean proceed = answer.isPresent() && answer.get() == ButtonType.OK;
            ConflictChecker.recordCheck(name, nationalId, lawsuitId,
                    proceed ? "WARNING_ACK" : "DECLINED", result.getMessage(), null);
            return proceed;
        }

        ConflictChecker.recordCheck(name, nationalId, lawsuitId,
                "CLEAR", result.getMessage(), null);
        return true;
    }

    private void openAddLitigantDialog(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigant-form.fxml"));
            VBox form = loader.load(); // Expecting a VBox overlay
            LitigantFormController ctrl = loader.getController();

            ctrl.setListener(new LitigantFormController.FormListener() {
                @Override
                public void onSave(Litigant newLitigant, String roleForCase, List<File> files) {
                    try {
                        // Conflict-of-interest gate: runs BEFORE the litigant is persisted.
                        if (!checkConflictAndConfirm(newLitigant, lawsuit.getId())) return;

                        caseRepository.saveLitigant(newLitigant);

                        if (newLitigant.getId() > 0) {
                            // Link the new litigant to the current lawsuit with the specified role
                            Map<Integer, String> rolesToSave = new HashMap<>();
                            rolesToSave.put(newLitigant.getId(), roleForCase);
                            caseRepository.saveLitigantRoles(lawsuit.getId(), rolesToSave);

                            showInfo("نجاح", "تمت إضافة الخصم وربطه بالقضية بنجاح.");
                            refreshAfterUpdate(lawsuit.getId());
                        } else {
                            showError("خطأ", "فشل حفظ الخصم قبل ربطه بالقضية، لم يتم الحصول على ID.");
                        }

                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل إضافة الخصم أو ربطه بالقضية: " + e.getMessage());
                    }
                    fadeOutOverlay(); // Close overlay on success or failure
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay(); // Just close
                }
            });

            showOverlayForm(form); // Show as overlay

        } catch (Exception ex) {
            logger.error("Failed to load litigant form.", ex);
            showError("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخصم: " + ex.getMessage());
        }
    }

}
