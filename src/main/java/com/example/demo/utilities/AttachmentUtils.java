/*
 * Builds and drives a shared attachment editor for entity dialogs: setupAttachmentTable binds a
 * caller-owned observable list of Attachment to a three-column table, chooseAndAddFile appends
 * pending entries picked from disk, and saveAttachments hands the final list plus a separate
 * removal list to AttachmentService. The two lists are state shared between these calls. The
 * delete button moves rows with an id above zero from the table list into the removal list, while
 * other rows are simply dropped. The same list instances must be passed to every step for
 * additions and removals to reach the save. The count label is refreshed after each change.
 */
package com.example.demo.utilities;

import java.io.File;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.service.AttachmentService;

/**
 * Shared attachment helper for entity dialogs.
 *
 * Provides:
 * <ul>
 *   <li>A uniform 3-column attachment table (name / size / actions).</li>
 *   <li>File chooser that lets the user name the upload before saving.</li>
 *   <li>Persistence of attachments, keyed by (entityType, entityId).</li>
 * </ul>
 */
public class AttachmentUtils {

    /**
     * Used by the view button's open task and by the save failure path.
     */
    private static final Logger log = LoggerFactory.getLogger(AttachmentUtils.class);

    /**
     * Configure the standard 3-column attachment table.
     *
     * Column 1: file name (bold, right-aligned)
     * Column 2: human-readable file size (centred, muted)
     * Column 3: 👁️ view button + 🗑️ delete button
     *
     * @param table  the TableView
     * @param nameCol name column
     * @param sizeCol size column
     * @param actionsCol actions column
     * @param attachments ObservableList backing the table
     * @param removedAttachments list that accumulates deleted existing
     *                           attachments so saveAttachments() can persist the removal
     * @param countLabel optional label to show "(N مرفقات)" — may be null
     */
    public static void setupAttachmentTable(TableView<Attachment> table,
                                            TableColumn<Attachment, String> nameCol,
                                            TableColumn<Attachment, String> sizeCol,
                                            TableColumn<Attachment, Void> actionsCol,
                                            ObservableList<Attachment> attachments,
                                            List<Attachment> removedAttachments,
                                            Label countLabel) {
        // The table shows the caller's list itself, so later add and remove calls on attachments
        // update the rows with no further wiring.
        table.setItems(attachments);

        // The property is looked up by name through reflection, so renaming getFileName leaves the
        // column blank instead of failing to compile.
        nameCol.setCellValueFactory(new PropertyValueFactory<>("fileName"));
        nameCol.setCellFactory(c -> new FileNameCell());

        // The size is formatted per row and wrapped in a fresh property, so the cell does not
        // observe later changes to the attachment's size.
        sizeCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getFormattedFileSize()));
        sizeCol.setCellFactory(c -> new FileSizeCell());

        // The column carries no value (Void); each cell finds its row through getIndex when a
        // button is clicked.
        actionsCol.setCellFactory(new Callback<>() {
            @Override
            public TableCell<Attachment, Void> call(TableColumn<Attachment, Void> param) {
                return new TableCell<>() {
                    private final Button viewBtn = new Button("👁️");
                    private final Button deleteBtn = new Button("🗑️");
                    // Buttons and box are built once per cell and reused as the table recycles the
                    // cell across rows.
                    private final HBox pane = new HBox(8, viewBtn, deleteBtn);

                    {
                        pane.setAlignment(javafx.geometry.Pos.CENTER);

                        // 👁️ View button — opens the file with the desktop's default application
                        // (pending files have their source File; saved files use filePath).
                        // Runs as a background task; shows a warning if the file is missing.
                        viewBtn.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                                "-fx-background-radius: 4; -fx-cursor: hand; " +
                                "-fx-font-size: 12px; -fx-padding: 3 8 3 8;");
                        // Hover swaps in a darker background and exit restores the base string;
                        // every other property is repeated in each string because setStyle
                        // replaces the whole inline style.
                        viewBtn.setOnMouseEntered(e ->
                                viewBtn.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2b6cb0; " +
                                        "-fx-background-radius: 4; -fx-cursor: hand; " +
                                        "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"));
                        viewBtn.setOnMouseExited(e ->
                                viewBtn.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                                        "-fx-background-radius: 4; -fx-cursor: hand; " +
                                        "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"));
                        viewBtn.setOnAction(e -> {
                            // The row is resolved at click time rather than when the cell is
                            // built, because a recycled cell points at different rows over its
                            // life.
                            Attachment a = getTableView().getItems().get(getIndex());
                            // Prefer sourceFile for pending uploads (not yet saved), fall back to filePath
                            java.io.File fileToOpen = a.getSourceFile() != null
                                    ? a.getSourceFile()
                                    : new java.io.File(a.getFilePath());
                            // Existence is checked before the open is handed to BackgroundTask, so
                            // a missing file gets an immediate warning instead of a failed task.
                            if (fileToOpen != null && fileToOpen.exists()) {
                                BackgroundTask.ofRunnable(() -> {
                                    try {
                                        // Failures such as no associated application are caught
                                        // inside the task, logged with the file name and reported
                                        // through Dialogs.showError.
                                        java.awt.Desktop.getDesktop().open(fileToOpen);
                                    } catch (Exception ex) {
                                        log.error("Error opening file from form: " + fileToOpen.getName(), ex);
                                        Dialogs.showError("خطأ في فتح الملف",
                                                "تعذّر فتح الملف: " + ex.getMessage());
                                    }
                                }).setName("فتح مرفق من النموذج: " + fileToOpen.getName()).run();
                            } else {
                                Dialogs.showWarning("الملف غير موجود",
                                        "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                            }
                        });

                        deleteBtn.setStyle("-fx-background-color: #fee2e2; -fx-text-fill: #dc2626; " +
                                "-fx-background-radius: 4; -fx-cursor: hand; " +
                                "-fx-font-size: 12px; -fx-padding: 3 8 3 8;");
                        deleteBtn.setOnMouseEntered(e ->
                                deleteBtn.setStyle("-fx-background-color: #fca5a5; -fx-text-fill: #991b1b; " +
                                        "-fx-background-radius: 4; -fx-cursor: hand; " +
                                        "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"));
                        deleteBtn.setOnMouseExited(e ->
                                deleteBtn.setStyle("-fx-background-color: #fee2e2; -fx-text-fill: #dc2626; " +
                                        "-fx-background-radius: 4; -fx-cursor: hand; " +
                                        "-fx-font-size: 12px; -fx-padding: 3 8 3 8;"));
                        deleteBtn.setOnAction(e -> {
                            Attachment a = getTableView().getItems().get(getIndex());
                            // Only the in-memory list changes here; nothing is deleted from
                            // storage until saveAttachments receives removedAttachments.
                            attachments.remove(a);
                            // Track existing (persisted) attachments for later DB removal
                            if (a.getId() > 0) {
                                removedAttachments.add(a);
                            }
                            // Keeps the badge in step with the shrunken list; does nothing when no
                            // label was given.
                            updateCountLabel(attachments, countLabel);
                        });
                    }

                    @Override
                    public void updateItem(Void item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty filler rows below the data get no buttons, so a click can never
                        // look up an index past the end of the list.
                        setGraphic(empty ? null : pane);
                    }
                };
            }
        });

        // Sets the badge for attachments already in the list when the table is set up.
        updateCountLabel(attachments, countLabel);
    }

    /**
     * Open a FileChooser, then ask the user for a custom attachment name,
     * then add a pending Attachment to the table list.
     */
    public static void chooseAndAddFile(Stage stage,
                                        ObservableList<Attachment> attachments,
                                        Label countLabel) {
        FileChooser fc = new FileChooser();
        fc.setTitle("اختر ملف المرفق");
        File selected = fc.showOpenDialog(stage);
        // Cancelling the chooser adds nothing and leaves the badge untouched.
        if (selected == null) return;

        // Ask for a custom name (default = original file name)
        TextInputDialog nameDialog = new TextInputDialog(selected.getName());
        nameDialog.setTitle("تسمية المرفق");
        nameDialog.setHeaderText("أدخل اسماً مخصصاً لهذا المرفق (اختياري):");
        nameDialog.setContentText("اسم المرفق:");
        // Owning the dialog by the stage keeps it in front of that window.
        nameDialog.initOwner(stage);
        // Right-to-left layout matches the Arabic prompts.
        nameDialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        // Apply the add-client stylesheet when available
        try {
            // If the stylesheet is absent, getResource returns null and toExternalForm throws
            // NullPointerException, which the catch below swallows.
            String cssPath = AttachmentUtils.class
                    .getResource("/com/example/demo/css/add-client.css")
                    .toExternalForm();
            nameDialog.getDialogPane().getStylesheets().add(cssPath);
        } catch (Exception ignore) {
            // CSS is optional; dialog still works without it
        }

        // Cancelling the name dialog falls back to the original file name, so a chosen file is
        // always added; input such as "  contract " is trimmed to "contract".
        var finalName = nameDialog.showAndWait()
                .orElse(selected.getName())
                .trim();
        // A name that is blank after trimming also reverts to the file name.
        if (finalName.isEmpty()) finalName = selected.getName();

        // No id is set here; the entry only records the source file until the save step runs.
        Attachment att = new Attachment();
        att.setFileName(finalName);
        // Size in bytes is captured at pick time; File.length gives 0 if the file cannot be read.
        att.setFileSize(selected.length());
        att.setSourceFile(selected);
        // Keep the original path as a temporary filePath
        att.setFilePath(selected.getAbsolutePath());

        // Adding to the observable list shows the new row in the table at once.
        attachments.add(att);
        updateCountLabel(attachments, countLabel);
    }

    /** Update the "(N مرفقات)" badge next to the attachments title. */
    public static void updateCountLabel(ObservableList<Attachment> attachments, Label countLabel) {
        // A null label makes the badge optional for callers.
        if (countLabel == null) return;
        if (attachments.isEmpty()) {
            countLabel.setText("(لا توجد مرفقات)");
            countLabel.setStyle("-fx-text-fill: #a0aec0;");
        } else {
            // Three rows give "(3 مرفقات)"; the same plural word is used for every count,
            // including one.
            countLabel.setText("(" + attachments.size() + " مرفقات)");
            countLabel.setStyle("-fx-text-fill: #3182ce; -fx-font-weight: bold;");
        }
    }

    /**
     * Persist attachment changes for a saved entity via AttachmentService.
     *
     * @param attachments         current state of the in-form table (newly added pending files
     *                            + existing persisted attachments still kept)
     * @param removedAttachments  existing persisted attachments that the user deleted in this session
     * @param entityType          entity type key, e.g. LAWSUIT, CLIENT, TASK, EXPERT, SESSION, INVESTIGATION,
     *                            EXECUTION, EXECUTION_PAYMENT, JUDGMENT, POLICE_REPORT, COMPANY,
     *                            LITIGANT, OPPOSING_COUNSEL, POWER_OF_ATTORNEY
     * @param entityId            id of the saved entity
     * @param lawsuitId           related lawsuit id (may be null)
     * @param sessionId           related session id (may be null)
     */
    public static void saveAttachments(DataAccess lawsuitDao,
                                       List<Attachment> attachments,
                                       List<Attachment> removedAttachments,
                                       String entityType,
                                       int entityId,
                                       Integer lawsuitId,
                                       Integer sessionId) {
        // A null label here means entityLabel builds it from the type and id.
        saveAttachments(lawsuitDao, attachments, removedAttachments, entityType, entityId, lawsuitId, sessionId, null);
    }

    /** Same as above with an explicit label; a null label is derived from the entity type and id. */
    public static void saveAttachments(DataAccess lawsuitDao,
                                       List<Attachment> attachments,
                                       List<Attachment> removedAttachments,
                                       String entityType,
                                       int entityId,
                                       Integer lawsuitId,
                                       Integer sessionId,
                                       String label) {
        try {
        	// For a null label with "LAWSUIT" and 12, entityLabel yields the lawsuit word followed
        	// by " #12".
        	String finalLabel = (label != null) ? label : entityLabel(entityType, entityId);
        	
        	// A new service is built for each call around the caller's DAO.
        	AttachmentService attachmentService=new AttachmentService(lawsuitDao);
        	// Both the kept list and the removal list go to the service in one call, with the
        	// related lawsuit and session ids passed through as given, nulls included.
        	attachmentService.replaceAttachments(attachments, removedAttachments,entityType,  entityId, lawsuitId, sessionId, finalLabel);

        } catch (Exception e) {
            // Errors are logged and shown but not rethrown, so callers get no exception and cannot
            // tell from the return whether the save succeeded.
            log.error("Error saving attachments for {}#{}", entityType, entityId, e);
            Dialogs.showError("خطأ في حفظ المرفقات",
                    "تعذّر حفظ المرفقات: " + e.getMessage());
        }
    }

    /** Arabic display label for an entity, e.g. "قضية #12". */
    private static String entityLabel(String entityType, int entityId) {
        // Unknown keys fall back to the raw type, so "FOO" with 5 gives "FOO #5"; a null type
        // makes the switch throw NullPointerException, which the caller's catch turns into the
        // error dialog.
        String typeLabel = switch (entityType) {
            case "LAWSUIT" -> "قضية";
            case "CLIENT" -> "موكل";
            case "TASK" -> "مهمة";
            case "EXPERT" -> "خبير";
            case "SESSION" -> "جلسة";
            case "INVESTIGATION" -> "تحقيق";
            case "EXECUTION" -> "تنفيذ";
            case "EXECUTION_PAYMENT" -> "دفعة تنفيذ";
            case "JUDGMENT" -> "حكم";
            case "POLICE_REPORT" -> "محضر شرطة";
            case "COMPANY" -> "شركة";
            case "LITIGANT" -> "خصم";
            case "OPPOSING_COUNSEL" -> "محامي الخصم";
            case "POWER_OF_ATTORNEY" -> "توكيل";
            default -> entityType;
        };
        // The id is always appended after " #", whatever the type.
        return typeLabel + " #" + entityId;
    }
    
}
