/*
 * Backs an add-or-edit form for an administrative task. initialize fills the fixed choice lists
 * and defaults. The caller then wires a listener and context through the public setters, and
 * handleSave validates the inputs and copies them into an AdministrativeTask handed to
 * TaskFormListener.onSaved. Passing a task to setTask switches to edit mode: every control is
 * refilled from it and its stored attachments are loaded, while without one save builds a new
 * task. lawsuitId, stageId and parentId are state shared by the setters, loadStages and
 * handleSave, and they decide whether a stage is required and which links are written. The form
 * never closes itself; the listener decides what follows save or cancel.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.InputParser;
import com.example.demo.utilities.LawyerSelector;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddAdministrativeTaskFormController {

    // ── Header ────────────────────────────────────────────────────────────────
    @FXML private Label formTitle;

    // ── Core fields ───────────────────────────────────────────────────────────
    @FXML private TextField       titleField;
    @FXML private ComboBox<String> taskTypeComboBox;
    /**
     * Choices come from loadStages, one LegalCase per litigation stage of the current lawsuit; the
     * selected item's id becomes the task's stage id on save.
     */
    @FXML private ComboBox<LegalCase> stageComboBox;
    @FXML private TextField     assignedToField;
    /**
     * Bound to the task's responsible person in both populateForm and handleSave.
     */
    @FXML private TextField     responsiblePersonField;
    @FXML private HijriDatePicker     dueDatePicker;
    @FXML private HijriDatePicker     completionDatePicker;

    // ── Category / priority / status ──────────────────────────────────────────
    @FXML private ComboBox<String> categoryComboBox;
    @FXML private ComboBox<String> priorityComboBox;
    @FXML private ComboBox<String> statusComboBox;

    // ── Text areas ────────────────────────────────────────────────────────────
    @FXML private TextArea descriptionArea;
    @FXML private TextArea notesArea;
    @FXML private TextArea actionsArea;

    // ── Expenses ─────────────────────────────────────────────────────────────
    @FXML private TextField   expensesField;
    /**
     * Bound to the task's expense notes in both populateForm and handleSave.
     */
    @FXML private TextArea    expenseNotesArea;

    // ── Buttons ───────────────────────────────────────────────────────────────
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // ── State ─────────────────────────────────────────────────────────────────
    private AdministrativeTask task;
    /**
     * Null when no listener was set; save and cancel then do nothing beyond validation.
     */
    private TaskFormListener   listener;
    private LawyerSelector formContext;
    /**
     * Zero means no lawsuit context: no stages are loaded, no stage is required and no lawsuit
     * link is written.
     */
    private int lawsuitId = 0;
    /**
     * Written as the new task's client id when positive; edit mode ignores it.
     */
    private int parentId = 0;
    /**
     * Used only to preselect a stage in loadStages, so it must be set before setLawsuitId for the
     * preselection to apply.
     */
    private int stageId = 0;
    /**
     * Callback contract for the host: onSaved receives the validated task, which is the same
     * instance passed to setTask in edit mode, and onCancelled signals the cancel action.
     */
    public interface TaskFormListener {
        void onSaved(AdministrativeTask task);
        void onCancelled();
    }

    // ── Root and Attachment fields ───────────────────────────────────────────
    @FXML private VBox adminTaskFormRoot;
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Attachments shown in the table; refilled from the database in edit mode and extended by
     * handleAddAttachment.
     */
    private final javafx.collections.ObservableList<Attachment> attachments = javafx.collections.FXCollections.observableArrayList();
    /**
     * Passed to AttachmentUtils at setup and handed out uncopied by getPendingAttachments, so the
     * caller sees the same list the table helpers use.
     */
    private final java.util.List<Attachment> pendingAttachments = new java.util.ArrayList<>();
    /**
     * One data access object per form instance, used here only to read a task's existing
     * attachments.
     */
    private final com.example.demo.dao.DataAccess attachmentDao = new com.example.demo.dao.DatabaseFacade();

    // ── Initialise ────────────────────────────────────────────────────────────

    @FXML
    private void initialize() {
        // Task types
        taskTypeComboBox.getItems().addAll(
                "مراجعة وثائق", "متابعة إجراءات", "اجتماع عميل",
                "بحث قانوني", "إعداد مذكرة", "تحضير جلسة",
                "استشارة قانونية", "أخرى"
        );

        // Categories
        categoryComboBox.getItems().addAll(
                "مراجعة وثائق", "متابعة إجراءات", "اجتماع عميل", "بحث قانوني", "أخرى"
        );

        // Priorities
        priorityComboBox.getItems().addAll("عاجل", "متوسط", "عادي");

        // Statuses — Arabic only
        statusComboBox.getItems().addAll(
                "جديد", "قيد التنفيذ", "مكتمل", "ملغي", "متأخر"
        );

        // Defaults
        priorityComboBox.setValue("عادي");
        // These defaults apply in add mode; populateForm overwrites them from the task in edit
        // mode.
        statusComboBox.setValue("جديد");

        // Restrict expenses field to numeric input
        expensesField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Accepts digits with at most one dot, including empty text, so "12.5" and ".5" stay
            // while "12.5.1" or "1a" revert to the previous text.
            if (!newVal.matches("\\d*\\.?\\d*")) {
                expensesField.setText(oldVal);
            }
        });
        // Set after the listener is attached, so the starting text also passes through the check.
        expensesField.setText("0.0");

        // Setup attachments table
        AttachmentUtils.setupAttachmentTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol, attachments, pendingAttachments, attachmentsCountLabel);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setListener(TaskFormListener listener) {
        this.listener = listener;
    }

    /** Populate form for EDIT mode. */
    public void setTask(AdministrativeTask task) {
        // Null leaves the form in add mode; a non-null task is kept and later mutated in place by
        // handleSave.
        this.task = task;
        if (task != null) {
            populateForm();
        }
    }

    public void setLawsuitId (int id){
        lawsuitId = id;
        // Stages load immediately, so call setStageId first if a specific stage should be
        // preselected.
        loadStages();
    }

    public void setParentId(int id) {
        parentId = id;
    }

    public void setStageId(int id) {
        this.stageId = id;
    }

    private void loadStages() {
        // Nothing is loaded without a positive lawsuit id, and the combo box keeps its current
        // items.
        if (lawsuitId <= 0) return;
        com.example.demo.service.StageService stageService = new com.example.demo.service.StageService();
        java.util.List<LegalCase> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
        // setAll replaces any earlier list, so repeated calls do not accumulate stages.
        stageComboBox.getItems().setAll(stages);

        if (!stages.isEmpty()) {
            if (stageId > 0) {
                // Picks the stage whose id equals stageId; if none matches, this method selects
                // nothing.
                stages.stream()
                        .filter(s -> s.getId() == stageId)
                        .findFirst()
                        .ifPresent(stageComboBox::setValue);
            } else {
                // Without a requested stage the first one is chosen, which also satisfies the
                // stage check in handleSave.
                stageComboBox.getSelectionModel().selectFirst();
            }
        }
    }

    // ── Populate form (edit mode) ─────────────────────────────────────────────

    private void populateForm() {
        formTitle.setText("تعديل مهمة إدارية");
        saveButton.setText("تحديث المهمة");

        // Populate stages and lawsuit context
        if (task.getLawsuitId() > 0) {
            // Lawsuit context is taken from the task itself, replacing any id set earlier, and
            // stageId is set before loadStages so the stored stage is preselected.
            this.lawsuitId = task.getLawsuitId();
            this.stageId = task.getStageId();
            loadStages();
        }

        titleField.setText(task.getTitle());
        taskTypeComboBox.setValue(task.getTaskType());
        assignedToField.setText(task.getAssignee());
        responsiblePersonField.setText(task.getLocation());
        dueDatePicker.setValue(task.getDueDate());
        completionDatePicker.setValue(task.getCompletedDate());
        // The category is stored as the task's category.
        categoryComboBox.setValue(task.getCategory());
        priorityComboBox.setValue(task.getPriority());
        statusComboBox.setValue(task.getStatus());
        descriptionArea.setText(task.getDescription());
        notesArea.setText(task.getNotes());
        actionsArea.setText(task.getActions());
        expensesField.setText(java.math.BigDecimal.valueOf(task.getExpenses()).toPlainString());
        expenseNotesArea.setText(task.getExpenseNotes());

        // Load attachments
        try {
            // Attachments are looked up by the entity key "TASK" and the task id; a failure only
            // prints the stack trace and leaves the list as it was.
            java.util.List<Attachment> existingAttachments = attachmentDao.getAttachmentsByEntity("TASK", task.getId());
            attachments.setAll(existingAttachments);
            AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Save ──────────────────────────────────────────────────────────────────

    @FXML
    private void handleSave(ActionEvent event) {
        // ── Validate Title (always mandatory) ────────────────────────────────
        if (titleField.getText() == null || titleField.getText().trim().isEmpty()) {
            // Blank or whitespace-only titles are rejected; each failed check shows an error,
            // focuses the control and returns without calling the listener.
            showError("خطأ في الإدخال", "عنوان المهمة هو حقل إلزامي.");
            titleField.requestFocus();
            return;
        }

        // ── Validate Due Date (mandatory) ────────────────────────────────────
        if (dueDatePicker.getValue() == null) {
            showError("خطأ في الإدخال",
                    "تاريخ الاستحقاق هو حقل إلزامي.\n\n"
                    + "ملاحظة: يتم استخدام تاريخ الاستحقاق لعرض المهمة في تقرير المواعيد.");
            dueDatePicker.requestFocus();
            return;
        }

        // ── Validate stage (degree of litigation) — mandatory when linked to lawsuit ──
        if (lawsuitId > 0 && stageComboBox.getValue() == null) {
            // The stage is required only in lawsuit context, which guarantees a non-null value
            // where the stage id is read further down.
            showError("خطأ في الإدخال", "درجة التقاضي مطلوبة للمهام المرتبطة بالقضايا.");
            stageComboBox.requestFocus();
            return;
        }

        // ── Build (or update) the AdministrativeTask object ──────────────────
        AdministrativeTask result = (task != null) ? task : new AdministrativeTask();

        // Optional text fields go through trimToNull, so blanks are stored as null rather than
        // empty strings; combo box and date values are copied as they are.
        result.setTitle(trimToNull(titleField.getText()));
        result.setTaskType(taskTypeComboBox.getValue());
        result.setAssignee(trimToNull(assignedToField.getText()));
        result.setResponsiblePerson(trimToNull(responsiblePersonField.getText()));
        result.setDueDate(dueDatePicker.getValue());
        result.setCompletedDate(completionDatePicker.getValue());
        result.setCategory(categoryComboBox.getValue());
        result.setPriority(priorityComboBox.getValue());
        result.setStatus(statusComboBox.getValue());
        result.setDescription(trimToNull(descriptionArea.getText()));
        result.setNotes(trimToNull(notesArea.getText()));
        result.setActions(trimToNull(actionsArea.getText()));

        // Blank text is allowed and becomes 0.0, while non-blank text that InputParser cannot
        // parse stops the save with an error.
        Double expParsed = InputParser.parseDecimal(expensesField.getText());
        if (expParsed == null) {
            String text = expensesField.getText();
            if (text != null && !text.trim().isEmpty()) {
                showError("خطأ في الإدخال",
                        "مصروفات المهمة غير صالحة — أدخل رقماً صحيحاً أو اترك الحقل فارغاً.");
                expensesField.requestFocus();
                return;
            }
            expParsed = 0.0;
        }
        result.setExpenses(expParsed);
        result.setExpenseNotes(trimToNull(expenseNotesArea.getText()));

        // ── Set lawsuit/client/stage linkage ────────────────────────────────
        if (task == null) {
            // Add mode
            if (lawsuitId > 0) {
                // Add mode links the new task to the lawsuit and to the selected stage, which the
                // earlier check made non-null.
                result.setLawsuitId(lawsuitId);
                result.setStageId(stageComboBox.getValue().getId());
            }
            if (parentId > 0) {
                // parentId is written as the client id only for new tasks.
                result.setClientId(parentId);
            }
        } else {
            // Edit mode - only update if in lawsuit context
            if (lawsuitId > 0) {
                // Edit mode keeps the task's existing lawsuit id and only updates its stage.
                result.setStageId(stageComboBox.getValue().getId());
            }
        }

        if (listener != null) {
            // In edit mode the listener receives the same object given to setTask, with the form's
            // values already applied.
            listener.onSaved(result);
        }
    }

    // ── Cancel ────────────────────────────────────────────────────────────────

    @FXML
    private void handleCancel(ActionEvent event) {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    // ── Attachment Functions ──────────────────────────────────────────────────

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        // Casts the form's window to Stage, so the form must already be shown in a scene.
        AttachmentUtils.chooseAndAddFile((Stage) titleField.getScene().getWindow(), attachments, attachmentsCountLabel);
    }

    public java.util.List<Attachment> getAttachments() {
        // Returns a copy, so changes to it do not affect the table.
        return new java.util.ArrayList<>(attachments);
    }

    public java.util.List<Attachment> getPendingAttachments() {
        // Returns the live list, not a copy.
        return pendingAttachments;
    }

    private String trimToNull(String s) {
        // For example "  memo " becomes "memo", and "   " or null become null.
        if (s == null || s.trim().isEmpty()) return null;
        return s.trim();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        // A null header leaves only the title and message in the alert; showAndWait blocks until
        // it is dismissed.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
