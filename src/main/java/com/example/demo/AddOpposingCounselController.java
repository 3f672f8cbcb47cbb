/*
 * Drives a JavaFX form that records an opposing counsel for the client held in SessionHolder,
 * together with file attachments. initialize creates a single-thread executor, the DAO and the
 * attachment table, then fills the client labels. A caller should call setStageId before
 * setLawsuitId, because only setLawsuitId reloads the stage combo box, and that reload is when the
 * stage matching stageId is preselected. Saving first validates the name and phone. It then builds
 * the record in a Task run on the executor, stores the record, and stores the attachments under
 * the new id. On success the view returns to the main screen. The attachments and
 * removedAttachments lists are shared with AttachmentUtils, which adds and removes entries as the
 * user works with the table.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.LegalCase;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.service.StageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.SessionHolder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOpposingCounselController implements Initializable  {

    private static final Logger logger = LoggerFactory.getLogger(AddOpposingCounselController.class);

    @FXML
    private Label clientNameLabel;
    @FXML
    private Label clientPhoneLabel;
    @FXML
    private TextField counselNameField;
    @FXML
    private TextField counselPhoneField;
    @FXML
    private TextField counselEmailField;
    @FXML
    private TextField counselAddressField;
    @FXML
    private TextField counselFirmField;
    @FXML
    private ComboBox<LegalCase> stageComboBox;
    @FXML private TextField notesField;

    @FXML private Button skipBtn;
    @FXML private Button saveBtn;

    // حقول جدول المرفقات
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    /**
     * Passed to AttachmentUtils both at table setup and on each file add, so the count it shows
     * follows the attachments list.
     */
    @FXML private Label attachmentsCountLabel;

    /**
     * Read once from SessionHolder in loadClient. While it is null, validateInput rejects every
     * save.
     */
    private Client client;
    private List<String> stageNames;
    /**
     * One worker thread, so saves run one at a time off the FX thread. navigateToMainView shuts it
     * down.
     */
    private ExecutorService executor;
    /**
     * Zero means no lawsuit was set. loadStages then returns early, and attachments are saved with
     * a null lawsuit id.
     */
    private int lawsuitId = 0;
    /**
     * Used in two ways: to preselect a combo entry in loadStages, and as the save task's fallback
     * when the combo has no selection.
     */
    private int stageId = 0;

    // DAO لحفظ المرفقات
    private DataAccess counselDao;

    // قائمة المرفقات: المضافة والمحذوفة
    private final ObservableList<Attachment> attachments =
            FXCollections.observableArrayList();
    /**
     * Filled by the table's remove actions. Copies of it are handed to saveAttachments, and the
     * save task clears it after a successful store.
     */
    private final List<Attachment> removedAttachments = new ArrayList<>();

    public void initialize(URL location, ResourceBundle resources) {
        logger.info("تهيئة صفحة تسجيل ممثل الخصوم");

        // Initialize components
        stageNames = new ArrayList<>();
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        counselDao = new DatabaseFacade();

        // إعداد جدول المرفقات باستخدام AttachmentUtils وتمرير عداد المرفقات
        AttachmentUtils.setupAttachmentTable(
                attachmentsTable,
                attachNameCol,
                attachSizeCol,
                attachActionsCol,
                attachments,
                removedAttachments,
                attachmentsCountLabel
        );

        // Runs last, after the FXML fields are injected and the table is set up, so the labels can
        // be filled.
        loadClient();
    }

    @FXML
    private void handleAddAttachment() {
        // النافذة الحالية كمالك لنافذة اختيار الملف
        if (saveBtn != null && saveBtn.getScene() != null) {
            // The save button's window owns the file chooser. When the button is not yet in a
            // scene, the guard above makes the click do nothing.
            Stage owner = (Stage) saveBtn.getScene().getWindow();
            AttachmentUtils.chooseAndAddFile(owner, attachments, attachmentsCountLabel); // إضافة عداد المرفقات
        }
    }

    /**
     * يحفظ المرفقات المؤقتة (attachments) والمحذوفة في قاعدة البيانات لممثل الخصوم المحدد
     */
    public void saveAttachmentsFor(OpposingCounsel counsel) {
        // A counsel without a positive id has no stored row to link files to, so nothing is saved.
        if (counsel == null || counsel.getId() <= 0) return;
        // A blank or null name falls back to a label built from the id; for example, id 12 gives a
        // name ending in "#12".
        String customFileName = counsel.getName() != null && !counsel.getName().trim().isEmpty()
                ? counsel.getName()
                : "ممثل خصوم #" + counsel.getId();
        // Ids of zero or below are passed as null so the files are not tied to a lawsuit or stage.
        // The lists are passed as copies, so edits made to the table during the save don't change
        // what is being written.
        AttachmentUtils.saveAttachments(
                counselDao,
                new ArrayList<>(attachments),
                new ArrayList<>(removedAttachments), // تمرير المحذوفات
                "OPPOSING_COUNSEL",
                counsel.getId(),
                lawsuitId > 0 ? lawsuitId : null,
                counsel.getStageId() > 0 ? counsel.getStageId() : null,
                customFileName
        );
    }

    public List<Attachment> getAttachments() {
        // Returns a copy, so callers cannot change the form's pending list through it.
        return new ArrayList<>(attachments);
    }

    public List<Attachment> getRemovedAttachments() {
        // Returns the live list, so a caller's changes affect what the next save removes.
        return removedAttachments;
    }

    /**
     * Sets the lawsuit ID and reloads its litigation stages
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        // Reloads immediately, so a stageId set after this call does not change the selection.
        loadStages();
    }

    /**
     * Sets the stage ID to preselect
     */
    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Loads the litigation stages of the current lawsuit into the combo box
     */
    private void loadStages() {
        // A lawsuit id of zero or below leaves the combo box untouched.
        if (lawsuitId <= 0) {
            logger.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {
            StageService stageService = new StageService();
            List<LegalCase> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);

            if (stageComboBox != null) {
                stageComboBox.getItems().clear();
                stageComboBox.getItems().setAll(stages);

                if (!stages.isEmpty()) {
                    // Select the stage with matching stageId if available
                    if (this.stageId > 0) {
                        // Matches on id. If stageId is 5 and the stages have ids 3 and 4, nothing
                        // is selected, and the save task then falls back to storing 5.
                        stages.stream()
                                .filter(s -> s.getId() == this.stageId)
                                .findFirst()
                                .ifPresent(stageComboBox::setValue);
                    } else {
                        // Otherwise select the first stage
                        stageComboBox.getSelectionModel().selectFirst();
                    }
                    logger.info("تم تحميل {} درجة تقاضي للقضية {}", stages.size(), lawsuitId);
                } else {
                    logger.warn("لا توجد درجات تقاضي للقضية {}", lawsuitId);
                }
            }
        } catch (Exception e) {
            logger.error("خطأ في تحميل درجات التقاضي", e);
            // Any failure from the service is reported to the user, and the combo keeps whatever
            // items it already had.
            showAlert("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    private void loadClient() {
        try {
            client = SessionHolder.getCurrent();
            if (client != null) {
                clientNameLabel.setText(client.getName());
                clientPhoneLabel.setText(client.getPhone());
                logger.info("تم تحميل بيانات الموكل: {}", client.getName());
            } else {
                logger.warn("لا توجد بيانات موكل محفوظة");
                // The form stays open. Saving remains blocked by validateInput until a client is
                // in the session.
                showAlert("تحذير", "لا توجد بيانات موكل محفوظة. يرجى العودة وتسجيل الموكل أولاً.");
            }
        } catch (Exception e) {
            logger.error("خطأ في تحميل بيانات الموكل", e);
            showAlert("خطأ", "حدث خطأ في تحميل بيانات الموكل");
        }
    }

    @FXML
    private void handleSkip(ActionEvent event) {
        logger.info("المستخدم اختار تخطي تسجيل ممثل الخصوم");

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد التخطي");
        alert.setHeaderText("هل تريد تخطي تسجيل ممثل الخصوم؟");
        alert.setContentText("سيتم الانتهاء من عملية التسجيل والعودة للقائمة الرئيسية");

        Optional<ButtonType> result = alert.showAndWait();
        // Only OK leaves the form; Cancel or closing the dialog keeps the entered data.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            navigateToMainView();
        }
    }

    @FXML
    private void handleSave(ActionEvent event) {
        logger.info("بدء عملية حفظ ممثل الخصوم");

        // Validate input
        if (!validateInput()) {
            // On invalid input the buttons stay enabled and nothing is submitted.
            return;
        }

        // Disable buttons during save
        setButtonsDisabled(true);

        // Create save task
        Task<Void> saveTask = createSaveTask();

        // Both handlers re-enable the buttons, so a second click cannot submit another save while
        // one is in flight.
        saveTask.setOnSucceeded(e -> Platform.runLater(() -> {
            setButtonsDisabled(false);
            showAlert("نجح", "تم حفظ بيانات ممثل الخصوم بنجاح");
            navigateToMainView();
        }));

        saveTask.setOnFailed(e -> Platform.runLater(() -> {
            setButtonsDisabled(false);
            Throwable exception = saveTask.getException();
            logger.error("فشل في حفظ ممثل الخصوم", exception);
            // The message comes from the exception the task's call threw.
            showAlert("خطأ", "حدث خطأ أثناء حفظ البيانات: " + exception.getMessage());
        }));

        executor.submit(saveTask);
    }

    private boolean validateInput() {
        if (client == null) {
            showAlert("خطأ", "لا توجد بيانات موكل محفوظة");
            return false;
        }

        // Trimming makes whitespace-only input count as empty. Email, address, firm and notes are
        // optional.
        if (counselNameField.getText().trim().isEmpty()) {
            showAlert("تحذير", "يرجى إدخال اسم ممثل الخصوم");
            counselNameField.requestFocus();
            return false;
        }

        if (counselPhoneField.getText().trim().isEmpty()) {
            showAlert("تحذير", "يرجى إدخال رقم هاتف ممثل الخصوم");
            counselPhoneField.requestFocus();
            return false;
        }

        return true;
    }

    private Task<Void> createSaveTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Create OpposingCounsel object
                OpposingCounsel counsel = new OpposingCounsel();
                counsel.setName(counselNameField.getText().trim());
                counsel.setPhone(counselPhoneField.getText().trim());
                counsel.setEmail(counselEmailField.getText().trim());
                counsel.setAddress(counselAddressField.getText().trim());
                // The firm field's text is stored as the bar number.
                counsel.setBarNumber(counselFirmField.getText().trim());
                counsel.setNotes(notesField.getText().trim());

                // Set stage ID from ComboBox selection or field
                if (stageComboBox != null && stageComboBox.getValue() != null) {
                    counsel.setStageId(stageComboBox.getValue().getId());
                    logger.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
                } else if (stageId > 0) {
                    counsel.setStageId(stageId);
                    logger.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
                } else {
                    counsel.setStageId(0);
                    logger.warn("تم تعيين stage_id = 0");
                }

                // Save to database
                DataAccess dao = new DatabaseFacade();
                // The id is read back from counsel after this call. If it is not positive,
                // attachments are skipped, yet the task still succeeds.
                dao.saveOpposingCounsel(counsel);

                // Save attachments if any
                if (counsel.getId() > 0) {
                    String customFileName = counsel.getName() != null && !counsel.getName().trim().isEmpty()
                            ? counsel.getName()
                            : "ممثل خصوم #" + counsel.getId();
                    AttachmentUtils.saveAttachments(
                            dao,
                            new ArrayList<>(attachments),
                            new ArrayList<>(removedAttachments), // مرر قائمة المحذوفات هنا
                            "OPPOSING_COUNSEL",
                            counsel.getId(),
                            lawsuitId > 0 ? lawsuitId : null,
                            counsel.getStageId() > 0 ? counsel.getStageId() : null,
                            customFileName
                    );
                    // Emptied after storing so the same files are not written again by a later
                    // save.
                    Platform.runLater(() -> {
                        attachments.clear();
                        removedAttachments.clear();
                    });
                }
                logger.info("تم حفظ ممثل الخصوم بنجاح: {}", counsel.getName());

                return null;
            }
        };
    }

    private void setButtonsDisabled(boolean disabled) {
        saveBtn.setDisable(disabled);
        skipBtn.setDisable(disabled);
    }

    private void navigateToMainView() {
        try {
            // Clear session when leaving
            SessionHolder.clearCurrent();

            // Shutdown executor
            if (executor != null && !executor.isShutdown()) {
                // Shutting down still lets an already submitted task finish, but the executor
                // refuses any new task from here on.
                executor.shutdown();
            }

            // Navigate to main view
            FXMLLoader loader = new FXMLLoader(getClass().getResource("hello-view.fxml"));
            Parent root = loader.load();

            // Reuses the current window and replaces its scene.
            Stage stage = (Stage) saveBtn.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("نظام إدارة القضايا القانونية");

            logger.info("تم الانتقال إلى الواجهة الرئيسية بنجاح");

        } catch (IOException e) {
            logger.error("خطأ في تحميل الواجهة الرئيسية", e);
            // A load failure leaves the current scene in place. By this point the session and
            // executor are already cleared.
            showAlert("خطأ", "حدث خطأ في تحميل الواجهة الرئيسية");
        }
    }

    private void showAlert(String title, String message) {
        // Blocks until dismissed. The header is cleared so only the title and message show.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

}
