/*
 * Controller of calendar-view.fxml: one month of the unified calendar from
 * CalendarDao.getUnifiedEvents, that is the office's own events together with court sessions,
 * investigations, administrative tasks and execution procedures, optionally filtered by type.
 * Own events (source GENERAL) are added and edited in add-event-dialog.fxml, and completed or
 * deleted here; the others are changed in their own screens. The back button returns to
 * main-view.fxml.
 */
package com.example.demo;

import com.example.demo.dao.CalendarDao;
import com.example.demo.dao.CalendarRepository;
import com.example.demo.model.CalendarEvent;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.time.YearMonth;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the shown month as state; every navigation, filter change or edit reloads the whole month
 * from the database.
 */
public class CalendarViewController {

    private static final Logger logger = LoggerFactory.getLogger(CalendarViewController.class);

    /** أسماء مصادر المواعيد كما تعيدها getUnifiedEvents. */
    private static final Map<String, String> SOURCE_NAMES = Map.of(
            "GENERAL", "موعد عام",
            "JUDICIAL_SESSION", "جلسة",
            "INVESTIGATION", "تحقيق",
            "ADMIN_TASK", "مهمة إدارية",
            "EXECUTION_PROCEDURE_REQUEST", "طلب تنفيذ",
            "EXECUTION_PROCEDURE_DECISION", "قرار تنفيذ");

    @FXML private Button backButton;
    @FXML private Label monthLabel;
    @FXML private ComboBox<CalendarEvent.EventType> typeFilterComboBox;
    @FXML private TableView<CalendarEvent> eventsTable;
    @FXML private TableColumn<CalendarEvent, String> dateColumn;
    @FXML private TableColumn<CalendarEvent, String> timeColumn;
    @FXML private TableColumn<CalendarEvent, String> titleColumn;
    @FXML private TableColumn<CalendarEvent, String> sourceColumn;
    @FXML private TableColumn<CalendarEvent, String> priorityColumn;
    @FXML private TableColumn<CalendarEvent, String> locationColumn;
    @FXML private TableColumn<CalendarEvent, String> statusColumn;

    private final CalendarRepository calendarDao = new CalendarDao();
    /**
     * Starts at the current month; handlePreviousMonth and handleNextMonth step it by one.
     */
    private YearMonth month = YearMonth.now();

    @FXML
    private void initialize() {
        // The null first entry means all types; the converter shows it as the all-types label.
        typeFilterComboBox.getItems().add(null);
        typeFilterComboBox.getItems().addAll(CalendarEvent.EventType.values());
        typeFilterComboBox.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(CalendarEvent.EventType type) {
                return type != null ? type.getArabicName() : "كل الأنواع";
            }

            @Override
            public CalendarEvent.EventType fromString(String text) {
                return null;
            }
        });
        // Every change of filter reloads the month.
        typeFilterComboBox.valueProperty().addListener((obs, oldType, newType) -> refreshEvents());

        // Cells are plain strings; a null date or time shows as "-".
        dateColumn.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getDate() != null ? d.getValue().getDate().toString() : "-"));
        timeColumn.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getTime() != null ? d.getValue().getTime().toString() : "-"));
        titleColumn.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getTitle()));
        sourceColumn.setCellValueFactory(d -> new SimpleStringProperty(
                SOURCE_NAMES.getOrDefault(d.getValue().getSource(), d.getValue().getSource())));
        priorityColumn.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getPriority() != null ? d.getValue().getPriority().getArabicName() : "-"));
        locationColumn.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().getLocation()));
        // The status reads only the completed flag: done or still open.
        statusColumn.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().isCompleted() ? "منجز" : "قائم"));
        // Loads the current month once the columns are ready.
        refreshEvents();
    }

    private void refreshEvents() {
        monthLabel.setText(month.getMonthValue() + " / " + month.getYear());
        // The range runs from day 1 to atEndOfMonth inclusive: a 30-day month gives days 1 to 30,
        // and February gets 28 or 29 days by year.
        eventsTable.getItems().setAll(calendarDao.getUnifiedEvents(
                month.atDay(1), month.atEndOfMonth(), typeFilterComboBox.getValue(), null));
    }

    @FXML
    private void handlePreviousMonth() {
        // YearMonth carries across years, so month 1 steps back to month 12 of the previous year.
        month = month.minusMonths(1);
        refreshEvents();
    }

    @FXML
    private void handleNextMonth() {
        month = month.plusMonths(1);
        refreshEvents();
    }

    @FXML
    private void handleAddEvent() {
        openEventDialog(null);
    }

    @FXML
    private void handleEditEvent() {
        CalendarEvent selected = selectedOwnEvent();
        // The dialog gets a copy freshly read by id, not the table row from the unified query.
        if (selected != null) openEventDialog(calendarDao.getEventById(selected.getId()));
    }

    @FXML
    private void handleCompleteEvent() {
        CalendarEvent selected = selectedOwnEvent();
        // Short-circuiting means nothing is marked when the selection is rejected. The table
        // reloads either way.
        if (selected != null && !calendarDao.markEventCompleted(selected.getId())) {
            Dialogs.showError("خطأ", "فشل تحديث حالة الموعد");
        }
        refreshEvents();
    }

    @FXML
    private void handleDeleteEvent() {
        CalendarEvent selected = selectedOwnEvent();
        // The delete runs only for an own event and only after the user confirms. Otherwise
        // nothing reloads.
        if (selected != null && Dialogs.showConfirmation("تأكيد الحذف", "هل تريد حذف الموعد «" + selected.getTitle() + "»؟")) {
            if (!calendarDao.deleteEvent(selected.getId())) {
                Dialogs.showError("خطأ", "فشل حذف الموعد");
            }
            refreshEvents();
        }
    }

    /** الموعد المحدد إن كان من مواعيد التقويم نفسها؛ غيرها يُعدَّل من شاشته. */
    private CalendarEvent selectedOwnEvent() {
        // On no selection or a foreign source this warns and returns null, and each caller then
        // does nothing.
        CalendarEvent selected = eventsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            Dialogs.showWarning("تنبيه", "اختر موعداً من الجدول أولاً.");
            return null;
        }
        // Only rows with source GENERAL belong to this calendar; every other source is refused
        // here.
        if (!"GENERAL".equals(selected.getSource())) {
            Dialogs.showWarning("تنبيه", "هذا الموعد مأخوذ من شاشة أخرى (" + SOURCE_NAMES.get(selected.getSource())
                    + ") ويُعدَّل من هناك.");
            return null;
        }
        return selected;
    }

    /**
     * A null event opens the dialog in add mode.
     */
    private void openEventDialog(CalendarEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-event-dialog.fxml"));
            Parent root = loader.load();
            AddEventDialogController dialog = loader.getController();
            // setEvent is called only after load, so the controller's controls are already
            // injected.
            if (event != null) dialog.setEvent(event);
            // After a successful save the dialog calls back to reload this month.
            dialog.setOnSaved(this::refreshEvents);
            // The dialog is shown over this window at 620 by 640, and its title depends on add or
            // edit mode.
            StageLayout.showStage(root, eventsTable.getScene().getWindow(),
                    event == null ? "إضافة موعد" : "تعديل موعد", 620, 640);
        } catch (Exception e) {
            // Load or show failures are logged and reported to the user; the calendar stays as it
            // was.
            logger.error("Error opening event dialog", e);
            Dialogs.showError("خطأ", "فشل فتح نافذة الموعد: " + e.getMessage());
        }
    }

    @FXML
    private void handleBack() {
        try {
            // Going back replaces the scene on the same stage with a freshly loaded main view,
            // styled with BootstrapFX and the current theme.
            Stage stage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(FXMLLoader.load(getClass().getResource("main-view.fxml")));
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
        } catch (Exception e) {
            // A failure is only logged, and the calendar scene stays on screen.
            logger.error("Error returning to main view", e);
        }
    }
}
