/*
 * Manages the execution requests attached to one lawsuit: it reads the lawsuit id from the
 * session, loads that lawsuit and its requests through DatabaseFacade, and shows them as cards or
 * as an empty-state panel. A single form is used both to add and to edit a request. Save, update
 * and delete each validate the form, copy an external attachments folder into app storage if
 * needed, write to the database and then mirror the change in the observable list. Visibility of
 * the empty state, the card list and the form is driven by the procedures list and the formVisible
 * flag, both read in refreshView.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.AttachmentService;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.SessionManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionProcedureController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionProcedureController.class);

    @FXML private Label lawsuitInfoLabel;
    @FXML private Label procedureCountLabel;
    @FXML private Label procedureCountFooter;
    @FXML private Label formTitleLabel;

    @FXML private Button addProcedureButton;
    @FXML private Button addProcedureEmptyButton;
    @FXML private Button cancelFormButton;
    @FXML private Button backButton;
    @FXML private Button saveButton;
    @FXML private Button updateButton;
    @FXML private Button deleteButton;
    @FXML private Button clearButton;

    @FXML private ComboBox<String> procedureTypeComboBox;
    @FXML private ComboBox<String> submissionMethodComboBox;

    @FXML private HijriDatePicker requestDatePicker;
    @FXML private HijriDatePicker decisionDatePicker;

    @FXML private ComboBox<String> statusComboBox;

    @FXML private TextArea resultSummaryTextArea;
    @FXML private TextArea rulingTextTextArea;

    @FXML private TextField attachmentsFolderField;
    @FXML private Button browseAttachmentsButton;

    @FXML private VBox emptyProcedureState;
    @FXML private VBox procedureContentArea;
    @FXML private VBox procedureCardsContainer;
    @FXML private VBox procedureFormArea;

    /**
     * Created in initialize before any load, so loadCurrentLawsuit and loadProcedures can rely on
     * it being non-null.
     */
    private DatabaseFacade  procedureDao;
    /**
     * In-memory mirror of the database rows for the current lawsuit; refreshView takes its counts
     * from this list and draws one card per element.
     */
    private ObservableList<ExecutionProcedure> procedures;
    /**
     * The request being edited or deleted, or null when none; clearForm resets it, and update and
     * delete refuse to run while it is null.
     */
    private ExecutionProcedure selectedProcedure;
    /**
     * Stays at 0 when the session holds no Integer id, and is written onto every saved or updated
     * request.
     */
    private int lawsuitId;
    private Lawsuit lawsuit;
    /**
     * True while the add or edit form is shown; while it is true, refreshView leaves the empty
     * state and card list as they were and does not redraw cards.
     */
    private boolean formVisible = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        logger.info("Initializing ExecutionProcedureController");
        try {
            // The DAO and list must exist before loadCurrentLawsuit runs, and the combo items must
            // be set before any form reset picks defaults from them.
            procedureDao = new DatabaseFacade();
            procedures = FXCollections.observableArrayList();

            populateComboBoxes();
            bindActions();

            loadCurrentLawsuit();
            // Runs even when loading failed and showed an alert, so an empty list yields the
            // empty-state panel.
            refreshView();

            logger.info("ExecutionProcedureController initialized successfully");
        } catch (Exception e) {
            logger.error("Error initializing ExecutionProcedureController: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التهيئة", "حدث خطأ أثناء تهيئة واجهة طلبات التنفيذ: " + e.getMessage());
        }
    }

    private void populateComboBoxes() {
        procedureTypeComboBox.setItems(FXCollections.observableArrayList(
                "طلب تنفيذ حكم",
                "طلب حجز تحفظي",
                "طلب حجز تنفيذي",
                "طلب بيع بالمزاد",
                "طلب منع سفر",
                "طلب حبس احتياطي",
                "طلب إخلاء عقار",
                "طلب استرداد منقولات",
                "طلب تحصيل دين",
                "طلب تنفيذ التزام"
        ));

        submissionMethodComboBox.setItems(FXCollections.observableArrayList(
                "تقديم مباشر",
                "بريد مسجل",
                "فاكس",
                "بريد إلكتروني",
                "نظام إلكتروني",
                "عن طريق محامي",
                "تسليم يد بيد"
        ));

        statusComboBox.setItems(FXCollections.observableArrayList(
                "قيد الدراسة",
                "تم القبول",
                "تم الرفض",
                "قيد التنفيذ",
                "تم التنفيذ",
                "معلق",
                "ملغي",
                "مؤجل"
        ));

        // These two defaults match the values clearForm restores, so a fresh form and a cleared
        // form look the same.
        statusComboBox.setValue("قيد الدراسة");
        submissionMethodComboBox.setValue("تقديم مباشر");
    }

    /**
     * Chooses between empty state, card list and form from the list size and formVisible. For
     * example, with 3 requests and the form hidden, the card area shows and is rebuilt while the
     * form is hidden. With 0 requests and the form open, only the form is switched on, and the
     * other two panels keep their earlier visibility.
     */
    private void refreshView() {
        int count = procedures.size();
        procedureCountLabel.setText(String.valueOf(count));
        procedureCountFooter.setText(String.valueOf(count));

        // Setting managed together with visible makes a hidden panel take no layout space.
        if (count == 0 && !formVisible) {
            emptyProcedureState.setVisible(true);
            emptyProcedureState.setManaged(true);
            procedureContentArea.setVisible(false);
            procedureContentArea.setManaged(false);
        } else if (!formVisible) {
            emptyProcedureState.setVisible(false);
            emptyProcedureState.setManaged(false);
            procedureContentArea.setVisible(true);
            procedureContentArea.setManaged(true);
            renderProcedureCards();
        }

        procedureFormArea.setVisible(formVisible);
        procedureFormArea.setManaged(formVisible);

        // Repeats the choice made above in terms of count alone, so the hidden-form state always
        // matches the list size.
        if (!formVisible) {
            emptyProcedureState.setVisible(count == 0);
            emptyProcedureState.setManaged(count == 0);
            procedureContentArea.setVisible(count > 0);
            procedureContentArea.setManaged(count > 0);
        }
    }

    private void bindActions() {
        addProcedureButton.setOnAction(e -> showAddProcedureForm());
        addProcedureEmptyButton.setOnAction(e -> showAddProcedureForm());
        cancelFormButton.setOnAction(e -> hideAddProcedureForm());
        saveButton.setOnAction(e -> saveProcedure());
        updateButton.setOnAction(e -> updateProcedure());
        deleteButton.setOnAction(e -> deleteProcedure());
        clearButton.setOnAction(e -> clearForm());
        backButton.setOnAction(e -> goBack());
        browseAttachmentsButton.setOnAction(e -> browseAttachments());

        // Update and delete stay disabled until editProcedure selects a request.
        updateButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    /**
     * Reads the lawsuit id under the session key currentLawsuitId. If the value is not an Integer
     * or no lawsuit matches it, an alert is shown and no requests are loaded. The requests are
     * fetched only after the lawsuit is found.
     */
    private void loadCurrentLawsuit() {
        try {
            Object data = SessionManager.getInstance().getData("currentLawsuitId");
            if (data instanceof Integer) {
                lawsuitId = (Integer) data;
                lawsuit = procedureDao.getLawsuitById(lawsuitId);
                if (lawsuit != null) {
                    lawsuitInfoLabel.setText(String.format("القضية: %s - %s",
                            lawsuit.getCaseNumber(), lawsuit.getCaseType()));
                    loadProcedures();
                } else {
                    showErrorAlert("خطأ", "لم يتم العثور على القضية المحددة");
                }
            } else {
                showErrorAlert("خطأ", "لم يتم تحديد قضية للعمل عليها");
            }
        } catch (Exception e) {
            logger.error("Error loading current lawsuit: {}", e.getMessage(), e);
            showErrorAlert("خطأ", "حدث خطأ أثناء تحميل بيانات القضية: " + e.getMessage());
        }
    }

    /**
     * Fetches before clearing, so a SQLException leaves the previous contents of the list
     * untouched.
     */
    private void loadProcedures() {
        try {
            List<ExecutionProcedure> list = procedureDao.getExecutionProceduresByLawsuitId(lawsuitId);
            procedures.clear();
            procedures.addAll(list);
            logger.info("Loaded {} execution procedures for lawsuit ID: {}", list.size(), lawsuitId);
        } catch (SQLException e) {
            logger.error("Error loading execution procedures: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التحميل", "حدث خطأ أثناء تحميل طلبات التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Steps run in a fixed order: validate, prepare attachments, build the record, insert, then
     * update the list. Any early return leaves the database and the list unchanged. A null
     * attachments result means the copy failed and the error was already shown.
     */
    private void saveProcedure() {
        try {
            if (!validateForm()) {
                return;
            }

            String attachments = prepareAttachmentsFolder();
            if (attachments == null) {
                return;
            }

            ExecutionProcedure procedure = buildProcedureFromForm();
            // Replaces the folder text copied by buildProcedureFromForm with the prepared path, so
            // the stored value is the one inside app storage.
            procedure.setSummary(attachments);

            procedure.setLawsuitId(lawsuitId);
            int id = procedureDao.addExecutionProcedure(procedure);
            // The generated id is kept on the in-memory object so a later edit or delete from its
            // card targets this row.
            procedure.setId(id);
            procedures.add(procedure);
            // Clears the fields and the selection but leaves the form open.
            clearForm();

            showInfoAlert("تم الحفظ", "تم حفظ طلب التنفيذ بنجاح");
            logger.info("Execution procedure saved with ID: {}", id);
        } catch (SQLException e) {
            logger.error("Error saving execution procedure: {}", e.getMessage(), e);
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ طلب التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh object from the form instead of changing selectedProcedure. It reuses the
     * selected id so the DAO updates the existing row.
     */
    private void updateProcedure() {
        if (selectedProcedure == null) {
            showErrorAlert("خطأ", "يرجى اختيار طلب تنفيذ للتعديل");
            return;
        }
        try {
            if (!validateForm()) {
                return;
            }

            String attachments = prepareAttachmentsFolder();
            if (attachments == null) {
                return;
            }

            ExecutionProcedure procedure = buildProcedureFromForm();
            procedure.setSummary(attachments);

            procedure.setId(selectedProcedure.getId());
            procedure.setLawsuitId(lawsuitId);
            procedureDao.updateExecutionProcedure(procedure);

            // indexOf relies on ExecutionProcedure equality. If the selected object is no longer in the
            // list, the database is still updated but the list is left as it was.
            int index = procedures.indexOf(selectedProcedure);
            if (index >= 0) {
                procedures.set(index, procedure);
            }
            clearForm();

            showInfoAlert("تم التحديث", "تم تحديث طلب التنفيذ بنجاح");
            logger.info("Execution procedure updated with ID: {}", procedure.getId());
        } catch (SQLException e) {
            logger.error("Error updating execution procedure: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التحديث", "حدث خطأ أثناء تحديث طلب التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Asks for confirmation first. Only an OK result deletes; closing the dialog or picking
     * another button does nothing, and the selection stays set.
     */
    private void deleteProcedure() {
        if (selectedProcedure == null) {
            showErrorAlert("خطأ", "يرجى اختيار طلب تنفيذ للحذف");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("حذف طلب التنفيذ");
        confirm.setContentText("هل أنت متأكد من حذف طلب التنفيذ المحدد؟ لا يمكن التراجع عن هذا الإجراء.");

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // clearForm() resets the selection, so keep a reference for logging
                ExecutionProcedure deleted = selectedProcedure;
                // The database row is removed before the list entry, so a failed delete leaves the
                // list matching the stored data.
                procedureDao.deleteExecutionProcedure(deleted.getId());
                procedures.remove(deleted);
                clearForm();
                refreshView();

                showInfoAlert("تم الحذف", "تم حذف طلب التنفيذ بنجاح");
                logger.info("Execution procedure deleted with ID: {}", deleted.getId());
            } catch (SQLException e) {
                logger.error("Error deleting execution procedure: {}", e.getMessage(), e);
                showErrorAlert("خطأ في الحذف", "حدث خطأ أثناء حذف طلب التنفيذ: " + e.getMessage());
            }
        }
    }

    private void browseAttachments() {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("اختر مجلد المرفقات");
        // A null result means the dialog was cancelled, and the field keeps its old text.
        File dir = dc.showDialog((Stage) browseAttachmentsButton.getScene().getWindow());
        if (dir != null) {
            // حفظ مسار المجلد المختار مباشرة
            attachmentsFolderField.setText(dir.getAbsolutePath());
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing one alert per attempt. Type,
     * request date and status are required, and the decision date is optional. For example, a
     * request date later than the decision date fails the last check and moves focus to the
     * decision picker.
     */
    private boolean validateForm() {
        if (procedureTypeComboBox.getValue() == null || procedureTypeComboBox.getValue().trim().isEmpty()) {
            showErrorAlert("خطأ في البيانات", "يرجى اختيار نوع طلب التنفيذ");
            return false;
        }

        if (requestDatePicker.getValue() == null) {
            showErrorAlert("خطأ في البيانات", "يرجى تحديد تاريخ تقديم الطلب");
            return false;
        }

        if (statusComboBox.getValue() == null || statusComboBox.getValue().trim().isEmpty()) {
            showErrorAlert("خطأ في البيانات", "يرجى اختيار حالة الطلب");
            return false;
        }

        // The request-date null test always passes here because the earlier check already
        // returned; only a missing decision date skips the ordering rule.
        if (requestDatePicker.getValue() != null && decisionDatePicker.getValue() != null) {
            if (decisionDatePicker.getValue().isBefore(requestDatePicker.getValue())) {
                showErrorAlert("خطأ في البيانات", "تاريخ القرار لا يمكن أن يكون قبل تاريخ تقديم الطلب");
                decisionDatePicker.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Copies an external attachments folder into the application's storage.
     * Returns the path to store, or null if copying failed.
     */
    private String prepareAttachmentsFolder() {
        String selectedFolder = attachmentsFolderField.getText() != null
                ? attachmentsFolderField.getText().trim() : "";
        // Blank text is returned as is, so the record is stored without a folder and no copy is
        // attempted.
        if (selectedFolder.isBlank()) {
            return selectedFolder;
        }

        Path source;
        try {
            source = Path.of(selectedFolder);
        } catch (InvalidPathException e) {
            // Text that is not a valid path is stored as typed rather than rejected.
            return selectedFolder;
        }

        // Relative paths, paths that are not existing directories, and folders already inside app
        // storage are all kept unchanged. That last case stops a re-saved record from copying its
        // own stored folder again.
        if (!source.isAbsolute() || !Files.isDirectory(source)
                || AttachmentService.isInsideAppStorage(source)) {
            return selectedFolder;
        }

        try {
            Path target = AttachmentService.copyFolderToAppFolder(source, "execution");
            logger.info("تم نسخ مجلد المرفقات إلى مجلد التطبيق: {} -> {}", source, target);
            String targetPath = target.toAbsolutePath().toString();
            // Writing the target back to the field means buildProcedureFromForm and any later save
            // see the stored copy instead of the original folder.
            attachmentsFolderField.setText(targetPath);
            return targetPath;
        } catch (IOException e) {
            logger.error("فشل نسخ مجلد المرفقات إلى مجلد التطبيق: {}", source, e);
            showErrorAlert("خطأ في الحفظ", "تعذر نسخ مجلد المرفقات إلى مجلد التطبيق: "
                    + e.getMessage());
            // Null is the signal that tells save and update to stop after the error alert.
            return null;
        }
    }

    /**
     * Maps form fields onto ExecutionProcedure through its court-case setters: type via setCaseNumber,
     * submission method via setCourt, request and decision dates via setFilingDate and setHearingDate,
     * result summary via setPlaintiff, ruling text via setDefendant, and attachments folder via
     * setSummary. populateForm and createProcedureCard read the same fields back.
     */
    private ExecutionProcedure buildProcedureFromForm() {
        ExecutionProcedure p = new ExecutionProcedure();
        p.setCaseNumber(procedureTypeComboBox.getValue());
        p.setCourt(submissionMethodComboBox.getValue());
        p.setFilingDate(requestDatePicker.getValue());
        p.setHearingDate(decisionDatePicker.getValue());
        p.setStatus(statusComboBox.getValue());

        p.setPlaintiff(resultSummaryTextArea.getText());
        p.setDefendant(rulingTextTextArea.getText());
        p.setSummary(attachmentsFolderField.getText());

        return p;
    }

    /**
     * The exact reverse of buildProcedureFromForm, so loading a record and saving it unchanged
     * writes the same values.
     */
    private void populateForm(ExecutionProcedure p) {
        procedureTypeComboBox.setValue(p.getProcedureType());
        submissionMethodComboBox.setValue(p.getSubmissionMethod());
        requestDatePicker.setValue(p.getRequestDate());
        decisionDatePicker.setValue(p.getDecisionDate());
        statusComboBox.setValue(p.getStatus());

        resultSummaryTextArea.setText(p.getResultSummary());
        rulingTextTextArea.setText(p.getRulingText());
        attachmentsFolderField.setText(p.getAttachmentsFolder());
    }

    /**
     * Also clears the selection and disables update and delete, which is why editProcedure must
     * select and enable after calling it.
     */
    private void clearForm() {
        procedureTypeComboBox.setValue(null);
        submissionMethodComboBox.setValue("تقديم مباشر");
        requestDatePicker.setValue(null);
        decisionDatePicker.setValue(null);
        statusComboBox.setValue("قيد الدراسة");

        resultSummaryTextArea.clear();
        rulingTextTextArea.clear();
        attachmentsFolderField.clear();
        selectedProcedure = null;
        updateButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    @FXML
    private void showAddProcedureForm() {
        formVisible = true;
        formTitleLabel.setText("إضافة طلب تنفيذ جديد");
        // Clears before refreshView so the form appears empty and in add mode.
        clearForm();
        refreshView();
    }

    @FXML
    private void hideAddProcedureForm() {
        formVisible = false;
        clearForm();
        refreshView();
    }

    /**
     * Rebuilds every card from the list each time instead of patching individual cards.
     */
    private void renderProcedureCards() {
        procedureCardsContainer.getChildren().clear();
        for (ExecutionProcedure p : procedures) {
            VBox card = createProcedureCard(p);
            procedureCardsContainer.getChildren().add(card);
        }
    }

    /**
     * Each card's buttons capture their own request, so edit and delete act on that record no
     * matter what is selected in the form.
     */
    private VBox createProcedureCard(ExecutionProcedure p) {
        VBox card = new VBox();
        card.getStyleClass().add("procedure-card");
        card.setSpacing(10);

        HBox header = new HBox();
        header.setSpacing(10);
        header.getStyleClass().add("card-header");

        Label typeLabel = new Label(p.getProcedureType());
        typeLabel.getStyleClass().add("card-title");
        Label statusBadge = new Label(p.getStatus());
        statusBadge.getStyleClass().add("status-badge");
        header.getChildren().addAll(typeLabel, statusBadge);

        VBox content = new VBox();
        content.setSpacing(5);
        content.getStyleClass().add("card-content");

        // The date and submission lines are left out when the value is null or empty, so cards can
        // differ in height.
        if (p.getRequestDate() != null) {
            Label requestDate = new Label("تاريخ الطلب: " + p.getRequestDate().toString());
            requestDate.getStyleClass().add("card-detail");
            content.getChildren().add(requestDate);
        }

        if (p.getSubmissionMethod() != null && !p.getSubmissionMethod().isEmpty()) {
            Label submissionMethod = new Label("طريقة التقديم: " + p.getSubmissionMethod());
            submissionMethod.getStyleClass().add("card-detail");
            content.getChildren().add(submissionMethod);
        }

        HBox actions = new HBox();
        actions.setSpacing(10);
        actions.getStyleClass().add("card-actions");

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button");
        editButton.setOnAction(e -> editProcedure(p));
        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button");
        deleteButton.setOnAction(e -> selectAndDelete(p));
        actions.getChildren().addAll(editButton, deleteButton);

        card.getChildren().addAll(header, content, actions);
        return card;
    }

    private void editProcedure(ExecutionProcedure p) {
        // show the form first: it clears the fields and the selection
        showAddProcedureForm();
        selectedProcedure = p;
        populateForm(p);
        formTitleLabel.setText("تعديل طلب التنفيذ");
        updateButton.setDisable(false);
        deleteButton.setDisable(false);
    }

    /**
     * Sets the selection so the checks in deleteProcedure pass without opening the form.
     */
    private void selectAndDelete(ExecutionProcedure p) {
        ExecutionProcedure previous = selectedProcedure;
        selectedProcedure = p;
        deleteProcedure();
        if (selectedProcedure == p) {
            selectedProcedure = previous;
        }
    }

    private void goBack() {
        try {
            // Closes the window that holds the back button; nothing is saved or cleared first.
            Stage st = (Stage) backButton.getScene().getWindow();
            st.close();
        } catch (Exception e) {
            logger.error("Error navigating back: {}", e.getMessage(), e);
            showErrorAlert("خطأ في التنقل", "حدث خطأ أثناء العودة للشاشة السابقة");
        }
    }

    private void showInfoAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void showErrorAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        // showAndWait blocks until the user dismisses the alert, so callers return only
        // afterwards.
        alert.showAndWait();
    }
}
