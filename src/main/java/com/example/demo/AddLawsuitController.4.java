/*
 * Collects the details of a new lawsuit from a JavaFX form and saves it together with child
 * records the user added before saving. handleSave checks the form on the UI thread, then runs
 * saveLawsuit in a BackgroundTask. saveLawsuit fills the shared LawsuitBuilder held by
 * SessionManager, validates it and saves it. saveChildRecords then writes the sessions, police
 * reports, execution procedures, administrative tasks, investigations and experts held in memory
 * under the new lawsuit id. Helpers build count rows, hover buttons, status badges, detail rows,
 * delete confirmations and toasts, and load the case-type list from the settings and the catalog.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeCatalog;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.ScreenFitter;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ValidationResult;
import java.sql.SQLException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds in-memory state for one lawsuit being created, so nothing in the lists below reaches the
 * database until the save finishes.
 */
public class AddLawsuitController {

    // البيانات الأساسية
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Execution requests waiting to be saved; deleteExecutionProcedure removes from this list by
     * index, and saveChildRecords writes what is left.
     */
    private ObservableList<LegalCase2> executionProcedures = FXCollections.observableArrayList();
    
    // الجلسات المؤقتة (لعدم حفظها مباشرة)
    private ObservableList<JudicialSession> sessions = FXCollections.observableArrayList();
    
    // المحاضر المؤقتة (لعدم حفظها مباشرة)
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    
    // المهام الإدارية المؤقتة (لعدم حفظها مباشرة)
    private ObservableList<AdministrativeTask> adminTasks = FXCollections.observableArrayList();
    
    // التحقيقات المؤقتة (لعدم حفظها مباشرة)
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    
    // الخبراء المؤقتين (لعدم حفظهم مباشرة)
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    // القضية الجاري إنشاؤها والموكل المرتبط بها
    private Lawsuit lawsuit;
    /**
     * When saveLawsuit starts a new builder, this client becomes the plaintiff; it also fills the
     * client id of administrative tasks that have none.
     */
    private Client client;
    
    /**
     * إنشاء صف لإظهار العدد مع العنوان (العدد على اليمين)
     */
    private javafx.scene.layout.HBox createCountRow(String labelText, int count) {
        // Children are added count first, then title, under LEFT_TO_RIGHT orientation, so the
        // count badge sits left of the title and the pair is pushed to the right edge; the 10px
        // bottom padding separates the row from what follows.
        javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(10);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        box.setPadding(new Insets(0, 0, 10, 0));

        Label titleLabel = new Label(labelText);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #333;");

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; -fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 12px;");

        box.getChildren().addAll(countLabel, titleLabel);
        return box;
    }
    
    /**
     * إنشاء زر مع تأثيرات hover
     */
    private Button createHoverButton(String text, String backgroundColor, String icon) {
        // The icon comes before the text with one space between them; the style string is built
        // once, and the hover handlers get the button so they can change that same button.
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 6 12; -fx-background-radius: 5; -fx-cursor: hand;",
            backgroundColor
        ));

        // تأثيرات hover
        button.setOnMouseEntered(e -> onHoverEnter(button, e));
        button.setOnMouseExited(e -> onHoverExit(button, e));

        return button;
    }
    
    /**
     * إنشاء شارة حالة ملونة
     */
    private Label createStatusBadge(String status) {
        // A null status shows the fallback text with the default grey; a non-null status that
        // matches none of the six known strings also keeps the grey, because only exact equals()
        // matches change the color.
        Label badge = new Label(status != null ? status : "غير محدد");
        String color = "#6c757d"; // default

        if (status != null) {
            if ("قيد الدراسة".equals(status)) {
                color = "#ffc107";
            } else if ("تم التقديم".equals(status)) {
                color = "#17a2b8";
            } else if ("قيد التنفيذ".equals(status)) {
                color = "#007bff";
            } else if ("تم التنفيذ".equals(status)) {
                color = "#28a745";
            } else if ("مرفوض".equals(status)) {
                color = "#dc3545";
            } else if ("معلق".equals(status)) {
                color = "#6c757d";
            }
        }

        badge.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 10; -fx-background-radius: 15; -fx-font-size: 11px; -fx-font-weight: bold;",
            color
        ));

        return badge;
    }
    
    /**
     * إضافة صف للتفاصيل
     */
    private void addDetailRow(GridPane grid, int row, String label, String value, String icon) {
        // Column 0 holds the key and icon and column 1 the value, so callers must pass a new row
        // index for each call or rows will overlap in the grid.
        javafx.scene.layout.HBox leftBox = new javafx.scene.layout.HBox(5);
        leftBox.setAlignment(Pos.CENTER_RIGHT);
        leftBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        
        Label iconLabel = new Label(icon);

        Label keyLabel = new Label(label);
        keyLabel.getStyleClass().add("detail-label");
        keyLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #666;");

        leftBox.getChildren().addAll(keyLabel, iconLabel);

        Label valLabel = new Label(value);
        valLabel.getStyleClass().add("detail-value");
        valLabel.setStyle("-fx-text-fill: #333;");

        grid.add(leftBox, 0, row);
        grid.add(valLabel, 1, row);
    }

    /**
     * حوار تأكيد حذف
     */
    private void confirmAction2(String title, String message, Runnable action) {
        // The custom delete and cancel buttons replace the default OK and Cancel; action runs only
        // when the delete button is chosen, so cancelling or closing the dialog does nothing.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        alert.showAndWait().ifPresent(response -> {
            if (response == deleteButton) {
                action.run();
            }
        });
    }
    
    /**
     * حذف طلب تنفيذ
     */
    private void deleteExecutionProcedure(int index) {
        // An index outside 0 to size-1 is ignored without any message; a valid one is removed,
        // then the list view is refreshed and a green toast is shown.
        if (index >= 0 && index < executionProcedures.size()) {
            executionProcedures.remove(index);
            refreshExecutionProcedures();
            showToast2("تم حذف طلب التنفيذ بنجاح", "#28a745");
        }
    }

    
    /**
     * إظهار إشعار مؤقت
     */
    private void showToast2(String message, String color) {
        // The toast appears only when saveButton is in a scene whose root, found by
        // ScreenFitter.findRoot, is a Pane; otherwise nothing is shown and no error is raised.
        Label toast = new Label(message);
        toast.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 10 20; -fx-background-radius: 5; -fx-font-size: 14px;",
            color
        ));

        if (saveButton.getScene() != null && ScreenFitter.findRoot(saveButton.getScene()) instanceof Pane parent) {
            toast.setTranslateY(-50);
            parent.getChildren().add(toast);

            // Timeline: slide from y=-50 to y=20 in 300 ms, hold 2 s, fade from 1 to 0 in 300 ms,
            // so the toast is gone about 2.6 s later, when onFinished takes it out of the parent.
            javafx.animation.TranslateTransition slideDown = new javafx.animation.TranslateTransition(Duration.millis(300), toast);
            slideDown.setFromY(-50);
            slideDown.setToY(20);

            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(Duration.seconds(2));

            javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition(Duration.millis(300), toast);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);

            javafx.animation.SequentialTransition sequence = new javafx.animation.SequentialTransition(slideDown, pause, fadeOut);
            sequence.setOnFinished(e -> parent.getChildren().remove(toast));
            sequence.play();
        }
    }

    
    /**
     * A single DAO shared by stage lookup and every child save in this controller.
     */
    private final LawsuitDao3 dao = new DatabaseFacade();
private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);
    
    // ================ حقول النموذج ================
        @FXML private TextField courtNameField;
        /**
         * Case-type choices come from refreshCaseTypeField; saveLawsuit reads the case type from
         * customCaseTypeField instead.
         */
        @FXML private ComboBox<String> caseTypeField;
        @FXML private TextField customCaseTypeField;
        @FXML private TextField caseSubjectField;
        @FXML private TextField caseNumberField;
        @FXML private HijriDatePicker caseRegistrationDatePicker;
        @FXML private TextField circuitNumberField;
        @FXML private TextField circuitNameField;
        @FXML private TextField judgeNameField;
        
        // ================ أيقونة تبديل الجلسات ================
        @FXML private ImageView sessionToggleIcon;
        /**
         * Either icon stays null when its resource is missing, so any code that swaps icons must
         * check for null.
         */
        private javafx.scene.image.Image expandIcon;
        private javafx.scene.image.Image collapseIcon;
       

    // زر الحفظ
    @FXML private Button saveButton;


     /**
      * Each icon is loaded on its own, so a missing expand.png does not stop collapse.png from
      * loading; the initial image is set only when the expand icon exists, and any exception
      * leaves both icons null.
      */
     private void loadToggleIcons() {
        try {
            // تحميل الأيقونات من مجلد icons
            java.io.InputStream expandStream = getClass().getResourceAsStream("/com/example/demo/icons/expand.png");
            if (expandStream != null) {
                expandIcon = new Image(expandStream);
            } else {
                expandIcon = null;
            }
            
            java.io.InputStream collapseStream = getClass().getResourceAsStream("/com/example/demo/icons/collapse.png");
            if (collapseStream != null) {
                collapseIcon = new Image(collapseStream);
            } else {
                collapseIcon = null;
            }
            
            // تعيين الأيقونة الأولية
            if (expandIcon != null) {
                sessionToggleIcon.setImage(expandIcon);
            }
            
        } catch (Exception e) {
            logger.error("Error loading toggle icons: " + e.getMessage());
            expandIcon = null;
            collapseIcon = null;
        }
    }

    // ================ الطرق العامة ================
    
    public void setClient(Client client) {
        // Stores the client and then refreshes whatever displays depend on it, so call this after
        // the form's fields are ready.
        this.client = client;
        updateClientDisplays();
    }

    public void setLawsuits(List<Litigant> lawsuits) {
        // Takes a copy of the given list, not a reference to it, and null becomes an empty list;
        // these litigants are used only when saveLawsuit has to start a new builder.
        this.litigants = lawsuits != null ? FXCollections.observableArrayList(lawsuits) : FXCollections.observableArrayList();
    }
    
    // ================ تحديث القائمة المنسدلة ================
    
     private void refreshCaseTypes() {
        // Delegates to refreshCaseTypeField; the context menu's refresh item is the way users
        // trigger a reload.
        refreshCaseTypeField();
    }
    
    /**
     * تحديث قائمة أنواع القضايا
     */
    private void refreshCaseTypeField() {
        logger.info("[AddLawsuit] === Starting refreshCaseTypeField ===");
        
        // الحصول على الدولة من الإعدادات
        String country = SettingsStore.getCurrency();

        logger.info("[AddLawsuit] Selected country: " + country);

        // عرض الأنواع المخصصة المسجلة في الإعدادات
        List<String> customs = SettingsStore.getCustomCaseTypes();
        // customs and defaults are only logged; the ComboBox is filled from the merged list alone.
        logger.info("[AddLawsuit] Custom case types from AppSettings: " + customs.size() + " - " + customs);
        
        // عرض الأنواع الافتراضية حسب الدولة
        List<String> defaults = CaseTypeCatalog.getCaseTypesByCountry(country);
        logger.info("[AddLawsuit] Default case types: " + defaults.size() + " - " + defaults);
        
        // عرض الأنواع المدمجة
        List<String> merged = CaseTypeCatalog.getCaseTypes(country);
        logger.info("[AddLawsuit] Combined case types: " + merged.size() + " - " + merged);

        if (caseTypeField != null) {
            // An empty or null merged list leaves the ComboBox's existing items as they are rather
            // than clearing them.
            if (merged != null && !merged.isEmpty()) {
                caseTypeField.getItems().clear();
                caseTypeField.getItems().addAll(merged);
                logger.info("[AddLawsuit] Successfully loaded " + merged.size() + " case types into ComboBox");
                logger.info("[AddLawsuit] ComboBox items after loading: " + caseTypeField.getItems());
            } else {
                logger.error("[AddLawsuit] No case types found for country: " + country);
            }
        } else {
            logger.error("[AddLawsuit] ERROR: caseTypeField is null!");
        }
        
        logger.info("[AddLawsuit] === Finished refreshCaseTypeField ===");
    }

    // ================ طرق إعداد الحقول ================
    
    private void setupCaseTypeField() {
       // معالج اختيار نوع القضية
       caseTypeField.setOnAction(e -> onCaseTypeSelected((ActionEvent) (Object) e));
       customCaseTypeField.setPromptText("أدخل نوع القضية");
       caseTypeField.setPromptText("اختر من القائمة");

       // إضافة قائمة خيارات سريعة لتحديث الأنواع
       ContextMenu ctx = new ContextMenu();
       MenuItem refreshItem = new MenuItem("تحديث الأنواع");
       refreshItem.setOnAction(ev -> onCaseTypeMenuAction((ActionEvent) (Object) ev));

       ctx.getItems().add(refreshItem);
       caseTypeField.setContextMenu(ctx);
    }
    
    // ================ طرق الحفظ والتحقق ================
    
    @FXML
    private void handleSave() {
        // مسح الأنماط الخطأ
        clearErrorStyles();
        
        // التحقق من صحة البيانات
        List<String> errors = validateRequiredFields();
        // Missing fields stop the save before any background work starts, and all of them are
        // listed in one dialog.
        if (!errors.isEmpty()) {
            showErrorWithDetails("بيانات غير مكتملة", "يرجى ملء الحقول الإلزامية التالية:", 
                String.join("\n", errors));
            return;
        }

        // بدء عملية الحفظ
        setSaveInProgress(true);
        // The button stays disabled until onSuccess or onError runs, which blocks a second save
        // while one is in flight.
        if (saveButton != null) saveButton.setDisable(true);

        BackgroundTask.ofRunnable(() -> {
            try {
                saveLawsuit();
            } catch (Exception ex) {
                // Checked exceptions from saveLawsuit are wrapped here, so onError gets a
                // RuntimeException whose cause is the real failure.
                throw new RuntimeException(ex);
            }
        })
        .setName("حفظ بيانات القضية")
        .onSuccess(v -> {
            setSaveInProgress(false);
            if (saveButton != null) saveButton.setDisable(false);
            showSuccessDialog("نجح الحفظ", "تم حفظ بيانات القضية بنجاح.");
        })
        .onError(ex -> {
            setSaveInProgress(false);
            if (saveButton != null) saveButton.setDisable(false);
            
            // استخدام Throwable.getCause() لاستخراج الأصل
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            
            if (cause instanceof java.sql.SQLException) {
                showErrorWithDetails("خطأ في قاعدة البيانات", "فشل حفظ القضية", cause.getMessage());
            } else {
                showErrorWithDetails("خطأ في النظام", "فشل حفظ القضية", cause.getMessage());
            }
            logger.error("Failed to save lawsuit", cause);
        })
        .run();
    }
    
    private void saveLawsuit() throws Exception {
    // SessionManager holds one builder shared across screens; if one exists it is reused as is,
    // and the client and litigants below are not added again.
    SessionManager sessionManager = SessionManager.getInstance();
    LawsuitBuilder builder = sessionManager.getBuilder();
    
    if (builder == null) {
        // إذا لم يكن هناك بناء، ابدأ واحداً جديداً
        sessionManager.startSession();
        builder = sessionManager.getBuilder();
        if (client != null) {
            builder.withPlaintiff(client);
        }
        if (litigants != null) {
            for (Litigant l : litigants) {
                // Each litigant is added with an empty role string.
                builder.addLitigantWithRole(l, "");
            }
        }
    }
    
    if (lawsuit == null) {
        lawsuit = new Lawsuit();
    }

    // The form is copied onto the local lawsuit object, but after save that object is replaced by
    // the builder's own lawsuit.
    applyFormToLawsuit(lawsuit);

    // بناء الكيان عبر البناء
    String caseType = getFieldText(customCaseTypeField);
    // The case type is taken from the free-text field, not from the ComboBox selection.
    builder.setBasicDetails(caseType, getFieldText(caseSubjectField), getFieldText(courtNameField));
    
    Integer year = parseCaseYear();
    builder.withCaseNumber(getFieldText(caseNumberField), year);
    builder.withFilingDate(caseRegistrationDatePicker.getValue());
    builder.withCourtInfo(getFieldText(circuitNumberField), getFieldText(circuitNameField), getFieldText(judgeNameField));

    // التحقق
    ValidationResult vr = builder.validate();
    if (!vr.isValid()) {
        // This runs on the background thread, so the dialog is posted to the FX thread; the
        // exception that follows also sends control to handleSave's onError.
        Platform.runLater(() -> showErrorDialog("خطأ في البيانات", 
            "يرجى تصحيح الأخطاء التالية:\n" + String.join("\n", vr.getErrors())));
        throw new IllegalArgumentException("Validation failed: " + String.join(", ", vr.getErrors()));
    }
    
    // حفظ القضية النهائية
    int lawsuitId = builder.save();
    lawsuit = builder.getLawsuit();
    lawsuit.setId(lawsuitId);

    // حفظ الكيانات الفرعية المؤقتة
    saveChildRecords(lawsuitId);
    AppState.records = lawsuit;
    logger.info("Lawsuit saved successfully with ID: " + lawsuit.getId());
    
    // إلغاء الجلسة
    sessionManager.cancelSession();
}

    /**
     * العثور على معرف مرحلة التقاضي للقضية
     */
    private int findStageIdForLawsuit(int lawsuitId) {
        // Prefers the first stage that has a positive id and is not closed, then the first one
        // with a positive id; for stages [id 0, id 5 closed, id 7 open] it returns 7, and for [id
        // 5 closed] it returns 5. No stages or a SQLException both give 0.
        try {
            // البحث عن أول مرحلة تقاضي غير مغلقة للقضية
            List<LegalCase> stages = dao.getLitigationStagesByLawsuitId(lawsuitId);
            if (stages != null) {
                for (LegalCase stage : stages) {
                    if (stage != null && stage.getId() > 0 && !stage.isClosed()) {
                        return stage.getId();
                    }
                }
                // إذا لم توجد مرحلة نشطة، نأخذ أول مرحلة
                for (LegalCase stage : stages) {
                    if (stage != null && stage.getId() > 0) {
                        return stage.getId();
                    }
                }
            }
            return 0; // لا توجد مراحل تقاضي
        } catch (SQLException e) {
            logger.warn("تعذّر جلب درجات القضية {} لإصلاح درجة الجلسات", lawsuitId, e);
            return 0; // في حالة الخطأ
        }
    }
    
    /**
     * Each child kind is saved in its own loop, and a record that fails does not stop the others
     * or undo the lawsuit, which is already saved.
     */
    private void saveChildRecords(int lawsuitId) {
        // حفظ الجلسات المؤقتة
        if (sessions != null && !sessions.isEmpty()) {
            // Only session failures are counted and reported to the user; failures of other kinds
            // are only logged.
            int failed = 0;
            // العثور على معرف مرحلة التقاضي (إن وُجدت)
            int defaultStageId = findStageIdForLawsuit(lawsuitId);
            
            for (JudicialSession session : sessions) {
                try {
                    // تحديث معرف القضية
                    session.setLawsuitId(lawsuitId);
                    // تعيين مرحلة التقاضي إذا لم تكن معينة
                    if (session.getStageId() <= 0 && defaultStageId > 0) {
                        session.setStageId(defaultStageId);
                    }
                    
                    // حفظ الجلسة
                    if (session.getId() > 0) {
                        dao.updateSession(session);
                    } else {
                        dao.addSession(session, lawsuitId);
                    }
                    
                    // حفظ المرفقات المؤقتة
                    if (!session.getDocuments().isEmpty() || !session.getRelatedDocuments().isEmpty()) {
                        // Documents go in with the session's id, lawsuit and stage, and are
                        // cleared after saving so a repeated save does not write them again.
                        AttachmentUtils.saveAttachments(
                            dao,
                            session.getDocuments(),
                            session.getRelatedDocuments(),
                            "SESSION",
                            session.getId(),
                            lawsuitId,
                            session.getStageId()
                        );
                        
                        session.getDocuments().clear();
                        session.getRelatedDocuments().clear();
                    }
                } catch (SQLException e) {
                    // A failed session adds one to the count and the loop continues with the next
                    // session.
                    failed++;
                    logger.error("Failed to save judicial session for lawsuit ID: {}", lawsuitId, e);

                }
            }
            if (failed > 0) {
                // Shown when the lawsuit was saved but some sessions were not; the details carry
                // the lawsuit id for looking up the log.
                showErrorWithDetails("تعذّر حفظ بعض الجلسات", "تم حفظ القضية لكن فشل حفظ " + failed + " من الجلسات. راجع السجل وأعد المحاولة.", "lawsuitId=" + lawsuitId);
            } else {
                logger.info("Saved {} judicial sessions for lawsuit ID: {}", sessions.size(), lawsuitId);
            }
        }
        
        // حفظ المحاضر المؤقتة
        if (policeReports != null && !policeReports.isEmpty()) {
            for (PoliceReport report : policeReports) {
                try {
                    // تحديث معرف القضية
                    report.setCaseId(lawsuitId);
                    
                    // حفظ المحضر
                    if (report.getId() > 0) {
                        dao.updatePoliceReport(report);
                    } else {
                        dao.addPoliceReport(report);
                    }
                    
                    // حفظ المرفقات المؤقتة
                    if (!report.getParties().isEmpty() || !report.getRelatedParties().isEmpty()) {
                        // For police reports, the parties lists are what get saved as attachments,
                        // along with the report number.
                        AttachmentUtils.saveAttachments(
                            dao,
                            report.getParties(),
                            report.getRelatedParties(),
                            "POLICE_REPORT",
                            report.getId(),
                            lawsuitId,
                            report.getStageId(),
                            report.getReportNumber()
                        );
                        
                        report.getParties().clear();
                        report.getRelatedParties().clear();
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save police report for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            // The logged count is the list size, which includes any reports that failed.
            logger.info("Saved {} police reports for lawsuit ID: {}", policeReports.size(), lawsuitId);
        }
        
        // حفظ طلبات التنفيذ المؤقتة
        if (executionProcedures != null && !executionProcedures.isEmpty()) {
            for (LegalCase2 procedure : executionProcedures) {
                try {
                    // تحديث معرف القضية
                    procedure.setLawsuitId(lawsuitId);

                    // حفظ إجراء التنفيذ
                    if (procedure.getId() > 0) {
                        dao.updateExecutionProcedure(procedure);
                    } else {
                        dao.addExecutionProcedure(procedure);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save execution procedure for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            logger.info("Saved {} execution procedures for lawsuit ID: {}", executionProcedures.size(), lawsuitId);
        }
        
        // حفظ المهام الإدارية المؤقتة
        if (adminTasks != null && !adminTasks.isEmpty()) {
            for (AdministrativeTask task : adminTasks) {
                try {
                    // تحديث معرف القضية
                    task.setLawsuitId(lawsuitId);

                    // التأكد من ربط المهمة بموكل عند الحاجة
                    if (task.getClientId() == 0 && client != null) {
                        task.setClientId(client.getId());
                    }

                    // حفظ المهمة
                    if (task.getId() > 0) {
                        dao.updateAdministrativeTask(task);
                    } else {
                        dao.addAdministrativeTask(task);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save administrative task for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            logger.info("Saved {} administrative tasks for lawsuit ID: {}", adminTasks.size(), lawsuitId);
        }

        // حفظ التحقيقات المؤقتة
        if (prosecutionInvestigations != null && !prosecutionInvestigations.isEmpty()) {
            for (ProsecutionInvestigation investigation : prosecutionInvestigations) {
                try {
                    // تحديث معرف القضية
                    investigation.setCaseId(lawsuitId);

                    // حفظ التحقيق
                    if (investigation.getId() > 0) {
                        dao.updateProsecutionInvestigation(investigation);
                    } else {
                        dao.addProsecutionInvestigation(investigation);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save prosecution investigation for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            logger.info("Saved {} prosecution investigations for lawsuit ID: {}", prosecutionInvestigations.size(), lawsuitId);
        }

        // حفظ الخبراء المؤقتين
        if (experts != null && !experts.isEmpty()) {
            for (Expert expert : experts) {
                try {
                    // تحديث معرف القضية
                    expert.setCaseId(lawsuitId);

                    // حفظ الخبير
                    if (expert.getId() > 0) {
                        dao.updateExpert(expert);
                    } else {
                        dao.addExpert(expert);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save expert for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            // As with the other lists, the number logged is the list size, not the number saved.
            logger.info("Saved {} experts for lawsuit ID: {}", experts.size(), lawsuitId);
        }
    }
}
