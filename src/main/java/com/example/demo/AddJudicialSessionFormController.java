/*
 * Backs a JavaFX form that creates or edits a JudicialSession, gathering its date, stage, time,
 * type, texts and attachments and handing the filled object to a SessionFormListener. The host
 * calls setLawsuitId, setStageId or setStageIdReadOnly, and setSession when editing. Each of these
 * fills or reselects the stage combo, so the chosen stage depends on whichever of lawsuitId and
 * stageId is known when the list loads. handleSave validates the input, copies the fields onto the
 * edited session or a new one and calls onSave; it writes nothing to storage itself. Attachments
 * live in an observable list and a pending list that AttachmentUtils maintains and the host reads
 * back through the getters.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase;
import com.example.demo.service.StageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddJudicialSessionFormController {
    private static final Logger logger = LoggerFactory.getLogger(AddJudicialSessionFormController.class);

    @FXML private VBox judicialSessionFormRoot;
    @FXML private Label formTitle;
    @FXML private HijriDatePicker sessionDatePicker;
    @FXML private ComboBox<LegalCase> stageComboBox;
    @FXML private ComboBox<String> sessionTypeCombo;
    @FXML private TextArea decisionArea;
    @FXML private TextArea previousSessionDecisionArea;
    @FXML private HijriDatePicker nextSessionDatePicker;
    @FXML private TextArea notesArea;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    @FXML private ComboBox<String> hourComboBox;
    @FXML private ComboBox<String> minuteComboBox;

    private JudicialSession session;
    /**
     * Boxed so that null means no lawsuit is known yet; loadStages and handleSave both skip it
     * while it is null.
     */
    private Integer lawsuitId;
    private LawyerSelector sessionHelper;
    /**
     * Zero means no preferred stage; only positive ids are matched against the combo items.
     */
    private int stageId;
    /**
     * Once setStageIdReadOnly sets this it stays true, and both applyStageSelection and loadStages
     * then disable the combo.
     */
    private boolean stageLocked = false;

    private SessionFormListener listener;
    /**
     * Callbacks the host supplies; with no listener, Save still validates but the result goes
     * nowhere, and Cancel does nothing.
     */
    public interface SessionFormListener {
        void onSave(JudicialSession session);
        void onCancel();
    }

    // --- Attachment table ---
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Rows shown in the table, holding those loaded for an existing session and files the user
     * picks through chooseAndAddFile.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Passed to AttachmentUtils with the table; its contents are decided there and are exposed
     * unchanged by getPendingAttachments.
     */
    private final List<Attachment> pendingAttachments = new ArrayList<>();
    /**
     * Used only by populateForm, to read the attachments stored for the session under the SESSION
     * entity key.
     */
    private final DataAccess attachmentDao = new DatabaseFacade();

    @FXML
    private void initialize() {
        // Populate session types
        sessionTypeCombo.getItems().addAll(
                "نظر دعوى",
                "نطق بالحكم",
                "إعلان",
                "تأجيل",
                "أخرى"
        );

        // HH
        for (int i = 0; i < 24; i++) {
            // Hours run from 00 to 23, zero-padded so they match the strings populateForm formats
            // and handleSave parses.
            hourComboBox.getItems().add(String.format("%02d", i));
        }
        // MM
        for (int i = 0; i < 60; i += 5) {
            // Minutes come only in 5-minute steps, 00 to 55 (12 entries), so populateForm must
            // round stored minutes to one of them.
            minuteComboBox.getItems().add(String.format("%02d", i));
        }

        // Init attachments table
        AttachmentUtils.setupAttachmentTable(
                attachmentsTable,
                attachNameCol,
                attachSizeCol,
                attachActionsCol,
                attachments,
                pendingAttachments,
                attachmentsCountLabel
        );
    }

    public void setListener(SessionFormListener listener) {
        this.listener = listener;
    }

    /**
     * A null session leaves the form in add mode; a non-null one switches the title and button
     * text and loads all its values.
     */
    public void setSession(JudicialSession session) {
        this.session = session;
        if (session != null) {
            populateForm();
        }
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = Integer.valueOf(lawsuitId);
        // Reloading the stages also reapplies any stageId set earlier, so the final selection is
        // the same whichever of setStageId and setLawsuitId is called first.
        loadStages();
    }
    public void setStageId(int stageId) {
        this.stageId = stageId;
        applyStageSelection();
    }

    public void setStageIdReadOnly(int stageId) {
        this.stageId = stageId;
        this.stageLocked = true;
        applyStageSelection();
    }

    private void applyStageSelection() {
        // Returns early while no stages are loaded; the stored stageId and lock are then applied
        // later by loadStages.
        if (stageComboBox == null || stageComboBox.getItems() == null || stageComboBox.getItems().isEmpty()) return;

        // A stageId that matches none of the items leaves the current selection as it is.
        if (stageId > 0) {
            stageComboBox.getItems().stream()
                    .filter(s -> s != null && s.getId() == stageId)
                    .findFirst()
                    .ifPresent(stageComboBox::setValue);
        }

        if (stageLocked) {
            stageComboBox.setDisable(true);
            stageComboBox.setOpacity(0.7);
        }
    }

    private void loadStages() {
        if (lawsuitId != null && lawsuitId > 0) {
            // Stages are the LegalCase records for the lawsuit; setAll replaces any list loaded by
            // an earlier call.
            List<LegalCase> stages = new StageService().getLitigationStagesByLawsuitId(lawsuitId);
            stageComboBox.getItems().setAll(stages);

            if (!stages.isEmpty()) {
                // With a preferred stageId only a matching id is selected; if none matches,
                // nothing is chosen here and handleSave will demand a choice.
                if (stageId > 0) {
                    stages.stream()
                            .filter(s -> s.getId() == stageId)
                            .findFirst()
                            .ifPresent(stageComboBox::setValue);
                } else {
                    // Without a preferred stage the first one is picked, so a lawsuit with a
                    // single stage needs no choice from the user.
                    stageComboBox.getSelectionModel().selectFirst();
                }
            }
            if (stageLocked) {
                stageComboBox.setDisable(true);
                stageComboBox.setOpacity(0.7);
            }
        }
    }


    private void populateForm() {
        formTitle.setText("تعديل جلسة قضائية");
        saveButton.setText("تحديث الجلسة");

        // Lawsuit and stage come from the session and overwrite earlier values, and the stages
        // reload so the stored stage is preselected; a session whose lawsuitId is 0 or less keeps
        // the earlier lawsuitId and stage list.
        if (session.getLawsuitId() > 0) {
            this.lawsuitId = session.getLawsuitId();
            this.stageId = session.getStageId();
            loadStages();
        }
        sessionDatePicker.setValue(session.getSessionDate());
        if (session.getSessionTime() != null) {
            LocalTime time = session.getSessionTime();
            hourComboBox.setValue(String.format("%02d", time.getHour()));
            // Round minute down to a multiple of 5
            int minute = (time.getMinute() / 5) * 5;
            // For a stored time of 10:37 the minute shown is 35, so saving the form again stores
            // 10:35.
            minuteComboBox.setValue(String.format("%02d", minute));
        }
        // The session type is kept in the session's summary field.
        sessionTypeCombo.setValue(session.getSummary());
        notesArea.setText(session.getNotes());
        decisionArea.setText(session.getDecision());
        previousSessionDecisionArea.setText(session.getPreviousSessionDecision());
        nextSessionDatePicker.setValue(session.getNextSessionDate());


        try {
            // A failure here is logged and leaves the table with whatever rows it already held, so
            // the rest of the form still opens.
            List<Attachment> found = attachmentDao.getAttachmentsByEntity("SESSION", session.getId());
            attachments.setAll(found);
            AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            logger.error("Error loading attachments", e);
        }
    }

    @FXML
    private void handleSave(ActionEvent event) {
        // Validate date
        if (sessionDatePicker.getValue() == null) {
            showError("خطأ في الإدخال", "تاريخ الجلسة مطلوب.");
            sessionDatePicker.requestFocus();
            return;
        }

        // Validate stage (degree), required only when stages are available
        if (!stageComboBox.getItems().isEmpty() && stageComboBox.getValue() == null) {
            showError("خطأ في الإدخال", "درجة التقاضي مطلوبة.");
            stageComboBox.requestFocus();
            return;
        }

        // Validate next session date
        if (nextSessionDatePicker.getValue() != null && sessionDatePicker.getValue() != null) {
            // isAfter rejects equal dates too, so a next session on the same day as this one is
            // refused.
            if (!nextSessionDatePicker.getValue().isAfter(sessionDatePicker.getValue())) {
                showError("خطأ في الإدخال", "تاريخ الجلسة القادمة يجب أن يكون بعد تاريخ الجلسة الحالية");
                nextSessionDatePicker.requestFocus();
                return;
            }
        }

        // Create or update session
        JudicialSession sessionToSave = (session != null) ? session : new JudicialSession();

        // Set lawsuitId
        if (lawsuitId != null) {
            // With no known lawsuitId, the field keeps whatever the edited session or a new
            // JudicialSession already holds.
            sessionToSave.setLawsuitId(lawsuitId);
        }
        
        // Set stageId - 0 if no stage selected
        if (stageComboBox.getValue() != null) {
            sessionToSave.setStageId(stageComboBox.getValue().getId());
        } else {
            sessionToSave.setStageId(0);
        }

        sessionToSave.setSessionDate(sessionDatePicker.getValue());
        
        // Combine Time
        if (hourComboBox.getValue() != null && minuteComboBox.getValue() != null) {
            // Values that fail to parse are skipped silently, so any time the session already had
            // is kept.
            try {
                int h = Integer.parseInt(hourComboBox.getValue());
                int m = Integer.parseInt(minuteComboBox.getValue());
                sessionToSave.setSessionTime(LocalTime.of(h, m));
            } catch (Exception e) {
                // Ignore invalid time
            }
        } else {
            // If either the hour or the minute is missing, the stored time is cleared rather than
            // half-set.
            sessionToSave.setSessionTime(null);
        }
        sessionToSave.setSummary(sessionTypeCombo.getValue());
        // Blank or whitespace-only text is stored as an empty string, never as null.
        sessionToSave.setNotes(trimOrEmpty(notesArea.getText()));
        sessionToSave.setDecision(trimOrEmpty(decisionArea.getText()));
        sessionToSave.setPreviousSessionDecision(trimOrEmpty(previousSessionDecisionArea.getText()));
        sessionToSave.setNextSessionDate(nextSessionDatePicker.getValue());


        if (listener != null) {
            listener.onSave(sessionToSave);
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    // ================= Attachments =================

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        AttachmentUtils.chooseAndAddFile(
                (Stage) judicialSessionFormRoot.getScene().getWindow(),
                attachments,
                attachmentsCountLabel
        );
    }

    public List<Attachment> getAttachments() {
        // Returns a copy, so changes made by the caller do not reach the table.
        return new ArrayList<>(attachments);
    }

    public List<Attachment> getPendingAttachments() {
        // Returns the live list rather than a copy, so changes made by the caller affect the list
        // AttachmentUtils works on.
        return pendingAttachments;
    }

    // ================= Helpers =================

    private String trimOrEmpty(String s) {
        // For example, "  ok " gives "ok", and null or "   " gives "".
        return (s == null || s.trim().isEmpty()) ? "" : s.trim();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks until the dialog closes, so the callers' requestFocus runs only after
        // the user dismisses it.
        alert.showAndWait();
    }
}
