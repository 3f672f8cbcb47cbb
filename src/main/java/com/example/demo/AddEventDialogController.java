/*
 * Controller of add-event-dialog.fxml, the calendar event form. It adds a new event or, after
 * setEvent, edits one, and stores it through CalendarDao (addEvent / updateEvent), which also
 * keeps the reminder row. The type, priority, lawsuit and client combos are drawn by
 * EventTypeCell, EventPriorityCell, EventLawsuitCell and EventClientCell; lawsuit and client may
 * stay empty ("none"). After a save the onSaved callback runs and the window closes.
 */
package com.example.demo;

import com.example.demo.dao.CalendarDao;
import com.example.demo.dao.CalendarRepository;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.HijriDatePicker;

import java.time.LocalTime;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance backs one dialog window. The event field stays null until setEvent is called, and
 * handleSave uses that null-or-not state to choose between insert and update.
 */
public class AddEventDialogController {

    private static final Logger logger = LoggerFactory.getLogger(AddEventDialogController.class);

    @FXML private Label dialogTitleLabel;
    @FXML private TextField titleField;
    @FXML private TextArea descriptionArea;
    @FXML private HijriDatePicker eventDatePicker;
    @FXML private ComboBox<String> hourComboBox;
    @FXML private ComboBox<String> minuteComboBox;
    @FXML private ComboBox<CalendarEvent.EventType> typeComboBox;
    @FXML private ComboBox<CalendarEvent.EventPriority> priorityComboBox;
    @FXML private ComboBox<Lawsuit> lawsuitComboBox;
    @FXML private ComboBox<Client> clientComboBox;
    @FXML private TextField locationField;
    @FXML private TextArea notesArea;
    @FXML private CheckBox reminderCheckBox;
    @FXML private Spinner<Integer> reminderMinutesSpinner;
    @FXML private Button saveButton;

    private final CalendarRepository eventRepository = new CalendarDao();
    /**
     * Null means add mode. In edit mode this is the caller's own object, and handleSave writes the
     * form values into it in place.
     */
    private CalendarEvent event;
    /**
     * Optional. It runs only after a successful save, and just before the window closes.
     */
    private Runnable onSaved;

    @FXML
    private void initialize() {
        // The defaults OTHER and MEDIUM mean a new event has a type and priority even if the user
        // never opens these combos. The lists hold only enum values, so neither can be set back to
        // null.
        typeComboBox.getItems().setAll(CalendarEvent.EventType.values());
        // The factory draws the popup rows, and the button cell is a separate instance for the
        // closed combo, so both are set to draw items the same way.
        typeComboBox.setCellFactory(list -> new EventTypeCell(this));
        typeComboBox.setButtonCell(new EventTypeCell(this));
        typeComboBox.setValue(CalendarEvent.EventType.OTHER);

        priorityComboBox.getItems().setAll(CalendarEvent.EventPriority.values());
        priorityComboBox.setCellFactory(list -> new EventPriorityCell(this));
        priorityComboBox.setButtonCell(new EventPriorityCell(this));
        priorityComboBox.setValue(CalendarEvent.EventPriority.MEDIUM);

        // Hours 00 to 23 are stored as two-digit strings, and handleSave turns them back into
        // numbers with Integer.parseInt.
        for (int i = 0; i < 24; i++) hourComboBox.getItems().add(String.format("%02d", i));
        // Minutes come only in steps of five, 00, 05, … 55, twelve entries in all, so setEvent has
        // to round a stored minute down to one of them.
        for (int i = 0; i < 60; i += 5) minuteComboBox.getItems().add(String.format("%02d", i));

        // The range is 0 to 10080 minutes (7 × 24 × 60, one week), starting at 30 and stepping by
        // 15.
        reminderMinutesSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 10080, 30, 15));
        // This binding only disables the spinner; handleSave still stores its value when the
        // reminder is off.
        reminderMinutesSpinner.disableProperty().bind(reminderCheckBox.selectedProperty().not());

        // The first entry of each list is null, shown by the cells as "no lawsuit" / "no client".
        lawsuitComboBox.setCellFactory(list -> new EventLawsuitCell(this));
        lawsuitComboBox.setButtonCell(new EventLawsuitCell(this));
        clientComboBox.setCellFactory(list -> new EventClientCell(this));
        clientComboBox.setButtonCell(new EventClientCell(this));
        // The null entry is added before loading so it stays first, and so it is still there if
        // loading fails.
        lawsuitComboBox.getItems().add(null);
        clientComboBox.getItems().add(null);
        // A failure is only logged. The combos then hold just the null entry, and events can still
        // be saved without a lawsuit or client.
        try {
            DatabaseFacade db = new DatabaseFacade();
            lawsuitComboBox.getItems().addAll(db.getAllLawsuits());
            clientComboBox.getItems().addAll(db.getAllClients());
        } catch (Exception e) {
            logger.error("Error loading lawsuits and clients for the event form", e);
        }
    }

    /** يملأ النموذج بموعد قائم للتعديل. */
    public void setEvent(CalendarEvent event) {
        // This must run after initialize, because it writes into injected controls and matches ids
        // against the lawsuit and client lists loaded there.
        this.event = event;
        dialogTitleLabel.setText("تعديل موعد");
        titleField.setText(event.getTitle());
        descriptionArea.setText(event.getDescription());
        eventDatePicker.setValue(event.getDate());
        // A null time leaves both combos empty, so saving unchanged keeps the time null.
        if (event.getTime() != null) {
            hourComboBox.setValue(String.format("%02d", event.getTime().getHour()));
            // Example: 14:37 gives 37 / 5 * 5 = 35, and "35" is in the list. Saving without
            // touching the minute stores 14:35.
            minuteComboBox.setValue(String.format("%02d", event.getTime().getMinute() / 5 * 5));
        }
        // A null type or priority keeps the OTHER or MEDIUM default, so saving writes that
        // default.
        if (event.getType() != null) typeComboBox.setValue(event.getType());
        if (event.getPriority() != null) priorityComboBox.setValue(event.getPriority());
        // The match is by id against the loaded objects. An id with no match, such as the 0 that
        // handleSave writes for no lawsuit, selects the null entry.
        lawsuitComboBox.setValue(lawsuitComboBox.getItems().stream()
                .filter(l -> l != null && l.getId() == event.getLawsuitId()).findFirst().orElse(null));
        clientComboBox.setValue(clientComboBox.getItems().stream()
                .filter(c -> c != null && c.getId() == event.getClientId()).findFirst().orElse(null));
        locationField.setText(event.getLocation());
        notesArea.setText(event.getNotes());
        reminderCheckBox.setSelected(event.isReminderEnabled());
        reminderMinutesSpinner.getValueFactory().setValue(event.getReminderMinutes());
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    @FXML
    private void handleSave() {
        // The title is checked first, then the date. Either failure shows an error and returns
        // before the event object is touched.
        if (titleField.getText() == null || titleField.getText().isBlank()) {
            Dialogs.showError("خطأ في الإدخال", "عنوان الموعد مطلوب.");
            return;
        }
        if (eventDatePicker.getValue() == null) {
            Dialogs.showError("خطأ في الإدخال", "تاريخ الموعد مطلوب.");
            return;
        }
        // In edit mode the fields are written into the event given to setEvent, so if the update
        // then fails, that object still holds the new values.
        CalendarEvent target = event != null ? event : new CalendarEvent();
        target.setTitle(titleField.getText().trim());
        target.setDescription(descriptionArea.getText());
        target.setDate(eventDatePicker.getValue());
        // A time is set only when both hour and minute are chosen. With only one chosen, the time
        // is null.
        target.setTime(hourComboBox.getValue() != null && minuteComboBox.getValue() != null
                ? LocalTime.of(Integer.parseInt(hourComboBox.getValue()), Integer.parseInt(minuteComboBox.getValue()))
                : null);
        target.setType(typeComboBox.getValue());
        target.setPriority(priorityComboBox.getValue());
        // 0 stands for no lawsuit, and the next line uses 0 for no client.
        target.setLawsuitId(lawsuitComboBox.getValue() != null ? lawsuitComboBox.getValue().getId() : 0);
        target.setClientId(clientComboBox.getValue() != null ? clientComboBox.getValue().getId() : 0);
        target.setLocation(locationField.getText());
        target.setNotes(notesArea.getText());
        target.setReminderEnabled(reminderCheckBox.isSelected());
        target.setReminderMinutes(reminderMinutesSpinner.getValue());

        // updateEvent reports success as a boolean. addEvent returns a number, and only a value
        // above zero counts as saved.
        boolean saved = event != null ? eventRepository.updateEvent(target) : eventRepository.addEvent(target) > 0;
        if (!saved) {
            Dialogs.showError("خطأ", "فشل حفظ الموعد");
            return;
        }
        // The callback runs while the dialog is still open; CalendarViewController uses it to
        // reload its table.
        if (onSaved != null) onSaved.run();
        closeWindow();
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private void closeWindow() {
        ((Stage) saveButton.getScene().getWindow()).close();
    }
}
