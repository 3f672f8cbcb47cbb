/*
 * The calendar screen and its event dialog: an event added in the dialog is stored with its
 * reminder and listed beside the month's sessions, editing changes the same row, and completing
 * works on the office's own events only.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.dao.CalendarDao;
import com.example.demo.model.CalendarEvent;
import com.example.demo.service.FreshDatabase;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalendarViewControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The window list is copied with toList first because closing a stage removes it from the
        // live list being iterated.
        runFx(() -> Window.getWindows().stream().toList().forEach(w -> { if (w instanceof Stage s) s.close(); }));
        FreshDatabase.close();
    }

    /**
     * The controller is passed back through a one-element array, since the lambda's return value
     * is the root.
     */
    private static Parent show(String fxml, Object[] controller) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(CalendarViewControllerTest.class.getResource(fxml));
            Parent root = loader.load();
            controller[0] = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return root;
        });
    }

    /**
     * With a null event the dialog stays in add mode. Otherwise setEvent loads the event before
     * the onSaved callback is attached.
     */
    private static Parent openDialog(CalendarEvent event, Runnable onSaved) throws Exception {
        Object[] c = new Object[1];
        Parent root = show("add-event-dialog.fxml", c);
        runFx(() -> {
            if (event != null) ((AddEventDialogController) c[0]).setEvent(event);
            ((AddEventDialogController) c[0]).setOnSaved(onSaved);
        });
        return root;
    }

    @Test
    void eventsAreAddedEditedAndCompletedBesideTheMonthsSessions() throws Exception {
        LocalDate day = LocalDate.now();
        // The session date is stored as epoch milliseconds at the start of today in the system
        // zone, so it falls in the month the calendar shows.
        long millis = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        FreshDatabase.exec(
                "INSERT INTO lawsuits(id, case_number) VALUES(3, '31')",
                "INSERT INTO judicial_sessions(lawsuit_id, session_date, session_time) VALUES(3, " + millis + ", '08:00')");

        // Collects one entry per onSaved call, to count how many saves reported back.
        List<String> saves = new java.util.ArrayList<>();
        Parent dialog = openDialog(null, () -> saves.add("saved"));
        runFx(() -> {
            ((TextField) dialog.lookup("#titleField")).setText("اجتماع موكل");
            ((DatePicker) dialog.lookup("#eventDatePicker")).setValue(day);
            ((ComboBox<String>) dialog.lookup("#hourComboBox")).setValue("23");
            ((ComboBox<String>) dialog.lookup("#minuteComboBox")).setValue("30");
            ((CheckBox) dialog.lookup("#reminderCheckBox")).setSelected(true);
            ((ComboBox<CalendarEvent.EventType>) dialog.lookup("#typeComboBox")).setValue(CalendarEvent.EventType.ADMINISTRATIVE_DEADLINE);
            ((Button) dialog.lookup("#saveButton")).fire();
        });
        CalendarDao dao = new CalendarDao();
        CalendarEvent stored = dao.getAllEvents().get(0);
        // The hour and minute combos combine into 23:30. The test never sets reminder minutes, so
        // 30 is the value saved when only the reminder box is ticked.
        assertEquals("اجتماع موكل|" + day + "|23:30|ADMINISTRATIVE_DEADLINE|true|30",
                stored.getTitle() + "|" + stored.getDate() + "|" + stored.getTime() + "|" + stored.getType()
                        + "|" + stored.isReminderEnabled() + "|" + stored.getReminderMinutes());

        Parent edit = openDialog(stored, () -> saves.add("saved"));
        runFx(() -> {
            ((TextField) edit.lookup("#titleField")).setText("اجتماع معدل");
            ((Button) edit.lookup("#saveButton")).fire();
        });
        // Still exactly one event after the edit, now with the new title, so the edit updated the
        // same row instead of adding one.
        assertEquals(List.of("اجتماع معدل"), dao.getAllEvents().stream().map(CalendarEvent::getTitle).collect(Collectors.toList()));
        // Both the add and the edit fired the onSaved callback.
        assertEquals(2, saves.size());

        // The calendar lists the session before the event, and completing the event
        // from the screen marks the stored row.
        Parent reopened = show("calendar-view.fxml", new Object[1]);
        TableView<CalendarEvent> rows = onFx(() -> (TableView<CalendarEvent>) reopened.lookup("#eventsTable"));
        // The event added here lists with source GENERAL, while the seeded session lists as
        // JUDICIAL_SESSION.
        assertEquals(List.of("JUDICIAL_SESSION@" + LocalTime.of(8, 0), "GENERAL@" + LocalTime.of(23, 30)),
                onFx(() -> rows.getItems().stream().map(e -> e.getSource() + "@" + e.getTime()).collect(Collectors.toList())));
        runFx(() -> {
            // Row 1 is the office event; row 0 is the judicial session.
            rows.getSelectionModel().select(1);
            // Finds the complete button by its text. get throws if no such button exists.
            reopened.lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> "تم الإنجاز".equals(b.getText())).findFirst().get().fire();
        });
        assertEquals(true, dao.getEventById(stored.getId()).isCompleted());
        // The table row itself must show completed, not only the stored row.
        assertEquals(true, onFx(() -> rows.getItems().get(1).isCompleted()));
    }
}
