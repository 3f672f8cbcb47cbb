/*
 * Builds the JavaFX nodes for a lawsuit's details view: stage sections for execution procedures,
 * administrative tasks, experts and judgments, plus lawsuit-wide expert and judgment sections.
 * Each section is a header with a title and an add button, followed by either one card per item or
 * a placeholder label when there are no items. Cards combine a title row of action buttons with a
 * label/value grid and an optional attachments box. Most sections read their items from the model
 * objects they are given; the stage judgment section instead queries the repository each time it
 * is built. The judgment add and delete flows open modal windows, write through the repository and
 * then call refresh() so that the sections are rebuilt.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.Formats;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    /**
     * Each controller instance creates its own facade. In this code it is used only to load a
     * stage's judgments and to delete a judgment.
     */
    private final LawsuitDao3 caseRepository = new DatabaseFacade();        // كائن الوصول لقاعدة البيانات.

    // Holds three texts and a file together.
    private static class FileEntry {
        /**
         * All four fields are final, so an entry cannot change once it is built. The constructor
         * stores its arguments without checking them, so any of them may be null.
         */
        final String name;
        final String description;
        final File file;
        final String type;

        FileEntry(String name, String description, File file, String type) {
            this.name = name;
            this.description = description;
            this.file = file;
            this.type = type;
        }
    }

    /* =========================
       إجراءات تنفيذ (Execution Procedures)
       ========================= */

    private VBox buildProcedureSection(Lawsuit lawsuit, LegalCase stage) {           // List section: Execution Procedures
        // The inline padding adds space only above the section, which separates it from whatever
        // precedes it.
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("إجراءات التنفيذ");
        t.getStyleClass().add("details-section-title");

        // Letting the title grow takes up the spare header width, which pushes the add button to
        // the far end of the row.
        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة إجراء");                                       // إضافة عنصر لهذا القسم (إجراء).
        add.getStyleClass().add("success-button-small");
        // The handler receives the lawsuit and not the stage, even though the list below comes
        // from the stage.
        add.setOnAction(event -> onAddProcedureClicked(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load procedures for this stage
        List<ExecutionProcedure> procedures = stage.getExecutionProcedures();
        // A null list and an empty list both fall through to the placeholder, so a stage that was
        // never populated looks the same as one with no procedures.
        if (procedures != null && !procedures.isEmpty()) {
            // Sorted newest filing date first, with undated procedures last. For example,
            // procedures filed 3 days ago, filed 10 days ago and undated appear in that order. The
            // sort works on a stream copy, so the stage's own list keeps its order.
            procedures.stream()
                    .sorted(Comparator.comparing(ExecutionProcedure::getFilingDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(p -> c.getChildren().add(buildProcedureCard(p)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة لهذه المرحلة."));
        }

        return c;
    }

    /* =========================
       مهام إدارية (Administrative Tasks)
       ========================= */

    private VBox buildTaskSection(Lawsuit lawsuit, LegalCase stage) {                // List section: Administrative Tasks
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("المهام الإدارية");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة مهمة");                                        // إضافة عنصر لهذا القسم (مهمة).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> onAddTaskClicked(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load tasks for this stage
        List<AdministrativeTask> tasks = stage.getAdministrativeTasks();
        // A null list and an empty list are treated the same, and both show the placeholder.
        if (tasks != null && !tasks.isEmpty()) {
            // Unlike procedures, tasks sort by due date ascending, so the soonest due comes first.
            // For example, tasks due in 2 days, due in 9 days and with no due date appear in that
            // order, because nullsLast keeps undated tasks at the end.
            tasks.stream()
                    .sorted(Comparator.comparing(AdministrativeTask::getDueDate,
                            Comparator.nullsLast(Comparator.naturalOrder())))
                    .forEach(t1 -> c.getChildren().add(buildTaskCard(t1)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا توجد مهام إدارية مسجلة لهذه المرحلة."));
        }

        return c;
    }

    /* =========================
       خبراء في المرحلة
       ========================= */

    private VBox buildStageExpertSection(Lawsuit lawsuit, LegalCase stage) {         // List section: خبراء
        // Mirrors the lawsuit-level expert section, but it reads experts from the stage and its
        // add button calls a different handler.
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الخبراء المنتدبون");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة خبير");                                        // إضافة عنصر لهذا القسم (خبير).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> onAddStageExpertClicked(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load experts for this stage
        List<Expert> experts = stage.getExperts();
        if (experts != null && !experts.isEmpty()) {
            // Experts are shown in the order the stage list holds them, with no sorting.
            experts.forEach(expert -> c.getChildren().add(buildExpertCard(expert, lawsuit)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا يوجد خبراء منتدبون لهذه المرحلة."));
        }

        return c;
    }

    /* =========================
       أحكام قضائية
       ========================= */

    private VBox buildJudgmentSection(Lawsuit lawsuit, LegalCase stage) {            // List section: أحكام قضائية
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الأحكام القضائية");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة حكم");                                         // إضافة عنصر لهذا القسم (حكم).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> onAddStageJudgmentClicked(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load judgments
        try {
            // The judgments are fetched from the database on every build instead of being read
            // from the stage object. The result therefore reflects the latest stored rows even
            // when the model is stale.
            List<Judgment> judgments = caseRepository.getJudgmentsByStageId(stage.getId());     // جلب الأحكام الصادرة بشأن هذه المرحلة من قاعدة البيانات.

            if (judgments != null && !judgments.isEmpty()) {
                // Newest decision first, with undated judgments at the end. This is the same
                // ordering rule as execution procedures.
                judgments.stream()
                        .sorted(Comparator.comparing(Judgment::getDecisionDate,
                                Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(judgment -> c.getChildren().add(buildJudgmentCard(judgment, lawsuit)));
            } else {
                c.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه المرحلة."));
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب الأحكام للمرحلة {}: {}", stage.getId(), e.getMessage());
            c.getChildren().add(createPlaceholderLabel("خطأ في تحميل الأحكام."));
        }

        return c;
    }

    /* =========================
       خبراء منتدبون في القضية
       ========================= */

    private VBox buildLawsuitExpertSection(Lawsuit lawsuit) {                        // List section: خبراء منتدبون في القضية
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الخبراء المنتدبون");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة خبير");                                        // إضافة عنصر لهذا القسم (خبير).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> onAddExpertClicked(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load experts
        List<Expert> experts = lawsuit.getExperts();
        if (experts != null && !experts.isEmpty()) {
            // The expert card receives the lawsuit so that its edit and delete handlers know which
            // lawsuit the expert belongs to.
            experts.forEach(expert -> c.getChildren().add(buildExpertCard(expert, lawsuit)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا يوجد خبراء مسجلون لهذه القضية."));
        }

        return c;
    }

    /* =========================
       بطاقات العرض - خبير
       ========================= */

    private Node buildExpertCard(Expert expert, Lawsuit lawsuit) {
        // The card layout is a title row with edit and delete buttons, a separator, a details
        // grid, and optionally an attachments box.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);

        // When the name is missing, the title falls back to a default label rather than staying
        // blank.
        Label t = new Label(valueOrDefault(expert.getName(), "خبير غير مسمى"));
        t.getStyleClass().add("session-card-title");
        HBox.setHgrow(t, Priority.ALWAYS);

        Button edit = new Button("تعديل");                                            // زر إجراء.
        edit.getStyleClass().add("edit-button-small");
        edit.setOnAction(event -> onEditExpertClicked(expert, lawsuit, event));

        Button del = new Button("حذف");                                               // زر إجراء.
        del.getStyleClass().add("delete-button-small");
        del.setOnAction(event -> onDeleteExpertClicked(expert, lawsuit, event));

        h.getChildren().addAll(t, edit, del);

        GridPane d = new GridPane();
        d.setHgap(15);
        d.setVgap(5);

        // The row index is post-incremented on each call, so every row takes the next grid line
        // starting from zero.
        int r = 0;
        addGridRow(d, r++, "التخصص:", valueOrDefault(expert.getSpecialization(), "-"));
        addGridRow(d, r++, "رقم الهاتف:", valueOrDefault(expert.getPhoneNumber(), "-"));
        addGridRow(d, r++, "تاريخ الندب:",
                expert.getAppointmentDate() != null ? DateFormatter.getInstance().format(expert.getAppointmentDate()) : "-");
        addGridRow(d, r++, "حالة التقرير:", valueOrDefault(expert.getReportStatus(), "-"));
        // Shows paid fees over estimated fees to two decimals. For example, 1500 paid of 3000
        // estimated renders as "1500.00 / 3000.00". String.format uses the default locale, so the
        // decimal separator follows that locale.
        addGridRow(d, r++, "الأمانة:",
                String.format("%.2f / %.2f", expert.getPaidFees(), expert.getEstimatedFees()));

        card.getChildren().addAll(h, new Separator(), d);

        // Add attachments for this expert
        VBox attachments = buildAttachmentsBox("EXPERT", expert.getId());    // تحميل المرفقات الخاصة بهذا الخبير.
        // The attachments box is added only when one is returned. A null result leaves the card
        // without an attachments area.
        if (attachments != null) {
            card.getChildren().add(attachments);
        }

        return card;
    }

    /* =========================
       أحكام قضائية - قضية
       ========================= */

    private VBox buildLawsuitJudgmentSection(Lawsuit lawsuit) {                      // List section: أحكام قضائية - قضية
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الأحكام القضائية");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة حكم");                                         // إضافة عنصر لهذا القسم (حكم).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> onAddJudgmentClicked(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load judgments
        List<Judgment> judgments = lawsuit.getJudgments();
        if (judgments != null && !judgments.isEmpty()) {
            // Lawsuit-level judgments keep the list's own order, unlike the stage section, which
            // sorts by decision date.
            judgments.forEach(judgment -> c.getChildren().add(buildJudgmentCard(judgment, lawsuit)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه القضية."));
        }

        return c;
    }

    /* =========================
       بطاقات العرض - حكم
       ========================= */

    private Node buildJudgmentCard(Judgment judgment, Lawsuit lawsuit) {
        // A judgment card has the same structure as an expert card, except that its background is
        // tinted by the decision type and it has a view-document button instead of an edit button.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // Status-based background color
        String statusBg = statusBackgroundStyle(judgment.getDecision());
        // The colour is appended to the card's current inline style rather than replacing it. The
        // value is a looked-up colour name that the stylesheet must define.
        card.setStyle(card.getStyle() + "-fx-background-color: " + statusBg + ";");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);

        // The decision text serves as both the card title and the key for the background colour,
        // so a null decision gives the generic title and the default background.
        String judgmentText = (judgment.getDecision() != null) ? judgment.getDecision() : "حكم";
        Label t = new Label(judgmentText);
        t.getStyleClass().add("session-card-title");
        HBox.setHgrow(t, Priority.ALWAYS);

        // Document access button - only show if document exists
        Button viewDoc = new Button("عرض المستند");                                   // زر إجراء.
        viewDoc.getStyleClass().add("view-button-small");
        // The button shows only when the document path holds something other than whitespace. For
        // example, a path of "   " hides it.
        viewDoc.setVisible(judgment.getDocumentPath() != null && !judgment.getDocumentPath().trim().isEmpty());
        // Tying managed to visible means a hidden button also gives up its layout space, so the
        // title row does not leave a gap.
        viewDoc.setManaged(viewDoc.isVisible());
        viewDoc.setOnAction(event -> onViewJudgmentDocumentClicked(judgment, event));
        Tooltip.install(viewDoc, new Tooltip("فتح مستند الحكم"));

        Button del = new Button("حذف");                                              // زر إجراء.
        del.getStyleClass().add("delete-button-small");
        del.setOnAction(event -> onDeleteJudgmentClicked(judgment, lawsuit, event));

        h.getChildren().addAll(t, viewDoc, del);

        GridPane d = new GridPane();
        d.setHgap(15);
        d.setVgap(5);

        // Optional rows below increment the index only when they are actually added, so the grid
        // has no empty lines. Stage, date and authority take rows 0 to 2. The deadline takes row 3
        // when present, and the summary takes row 3 or 4.
        int r = 0;
        addGridRow(d, r++, "المرحلة:", valueOrDefault(judgment.getStageName(), "-"));
        addGridRow(d, r++, "تاريخ الحكم:",
                judgment.getDecisionDate() != null ? DateFormatter.getInstance().format(judgment.getDecisionDate()) : "-");
        addGridRow(d, r++, "الجهة:", valueOrDefault(judgment.getAuthorityName(), "-"));

        // The deadline row exists only when a deadline is set. Its value is a pre-styled Label
        // added through addDetailRow, because the colour depends on how near the date is.
        if (judgment.getAppealDeadline() != null) {
            String style = deadlineStyle(judgment.getAppealDeadline());
            Label deadlineLabel = new Label(DateFormatter.getInstance().format(judgment.getAppealDeadline()));
            deadlineLabel.setStyle(style);
            addDetailRow(d, r++, "آخر موعد للاعتراض:", deadlineLabel);
        }

        if (judgment.getSummary() != null && !judgment.getSummary().trim().isEmpty()) {
            // Summaries longer than 100 characters are cut to their first 100 characters plus
            // "...". A 150-character summary becomes 103 characters, while one of exactly 100
            // characters is shown unchanged.
            String summary = judgment.getSummary().length() > 100 
                ? judgment.getSummary().substring(0, 100) + "..." 
                : judgment.getSummary();
            addGridRow(d, r++, "منطوق الحكم:", summary);
        }

        card.getChildren().addAll(h, new Separator(), d);

        // Add attachments for this judgment
        VBox attachments = buildAttachmentsBox("JUDGMENT", judgment.getId()); // تحميل المرفقات الخاصة بهذا الحكم.
        if (attachments != null) {
            card.getChildren().add(attachments);
        }

        return card;
    }

    // Background color variable for a judgment type
    private String statusBackgroundStyle(String status) {
        // The null guard is required because a switch on a null String throws a
        // NullPointerException.
        if (status == null) return "-bg-card";

        // Matching is exact. A decision with extra spaces or different wording, such as "قطعي "
        // with a trailing space, falls to the default card background.
        return switch (status) {
            case "قطعي" -> "-status-success-bg";    // FINAL
            case "تمهيدي" -> "-status-warning-bg";  // PRELIMINARY
            case "تكميلي" -> "-status-info-bg";    // SUPPLEMENTARY
            case "وقف تعليقي" -> "-status-danger-bg";   // SUSPENSION
            case "تصحيح" -> "-bg-hover";           // CORRECTION
            default -> "-bg-card";                 // Default card background
        };
    }

    // Text style for a deadline date, based on how close it is
    private String deadlineStyle(LocalDate deadlineDate) {
        // The comparison is against the current system date, so the same deadline changes colour
        // as days pass.
        LocalDate today = LocalDate.now();
        // A date before today is overdue. A date of today itself is not before today, so it falls
        // into the within-a-week band.
        if (deadlineDate.isBefore(today)) {
            return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;"; // Overdue
        } else if (deadlineDate.isBefore(today.plusDays(7))) {
            return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;"; // Within a week
        }
        return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;";   // Later
    }

    /* =========================
       مساعد - إضافة صف تفاصيل
       ========================= */

    private void addDetailRow(GridPane p, int r, String label, Node value) {
        // The value is a ready-made node, which lets the caller style it. The label goes in column
        // 0 and the value in column 1 on the same row.
        Label l = new Label(label);
        l.getStyleClass().add("detail-label");
        p.add(l, 0, r);
        p.add(value, 1, r);
    }

    /* =========================
       مساعد - فتح نموذج إضافة حكم
       ========================= */

    private void openAddJudgmentDialog(Lawsuit lawsuit) {
        try {
            // The resource path is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judgment-form.fxml"));
            Parent root = loader.load();
            // The controller exists only after load() returns, so setLawsuit must follow the load
            // call.
            AddJudgmentController controller = loader.getController();      // جلب وحدة التحكم استعدادًا لتمرير البيانات.
            controller.setLawsuit(lawsuit);

            Stage stage = new Stage();
            // Application-modal mode blocks input to every other window, and showAndWait does not
            // return until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("إضافة حكم جديد - " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            stage.setScene(new Scene(root));
            stage.showAndWait();

            // Refresh runs after any close, whether or not a judgment was saved, so the view
            // always reloads once the dialog ends.
            refresh();
        } catch (IOException e) {
            logger.error("Error opening add judgment form", e);
            showError("خطأ", "فشل فتح نافذة إضافة الحكم: " + e.getMessage());
        }
    }

    /* =========================
       مساعد - تأكيد حذف حكم
       ========================= */

    private void confirmDeleteJudgment(Judgment judgment, Lawsuit lawsuit) {
        // Create a descriptive confirmation message
        String decisionText = (judgment.getDecision() != null && !judgment.getDecision().trim().isEmpty()) 
                             ? judgment.getDecision().trim() : "";

        // Here the date uses Formats.DATE_FORMAT, whereas the cards format dates through
        // DateFormatter.
        String dateText = (judgment.getDecisionDate() != null) ? 
                         judgment.getDecisionDate().format(Formats.DATE_FORMAT) : null;

        // Each optional part is added only when present. For example, a decision of "قطعي" with a
        // date produces the question naming both, while a judgment with neither produces just the
        // base question ending in "؟".
        String confirmMessage = "هل أنت متأكد من حذف الحكم" +
                               (!decisionText.isEmpty() ? " " + decisionText : "") +
                               (dateText != null ? " بتاريخ " + dateText : "") +
                               "؟";

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText(confirmMessage);
        confirm.setContentText("نوع الحكم: " + judgment.getDecision() + 
                              (dateText != null ? "\nتاريخ الحكم: " + dateText : ""));
        // Right-to-left orientation lays out the Arabic text and buttons in reading order.
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        confirm.showAndWait().ifPresent(b -> {
            // Only the OK button deletes. Any other choice, or no result at all, leaves the
            // judgment untouched.
            if (b == ButtonType.OK) {
                try {
                    caseRepository.deleteJudgment(judgment.getId());   // حذف الحكم من قاعدة البيانات باستخدام معرفه.
                    showInfo("نجاح", "تم حذف الحكم بنجاح");
                    // Refresh runs only after a successful delete. When deletion fails, the error
                    // dialog is shown and the view keeps the judgment card.
                    refresh();
                } catch (SQLException e) {
                    logger.error("Error deleting judgment", e);
                    showError("خطأ", "فشل حذف الحكم: " + e.getMessage());
                }
            }
        });
    }

}
