/*
 * Backs a JavaFX settings dialog: it exports and imports settings packages as zip files through
 * SettingsBackup, replays the onboarding tour, and maintains the list of case classifications. The
 * classifications live in one observable list that initBindings fills from SettingsStore and binds
 * to the list view. Every add, edit, remove and clear changes that list and then writes a full
 * snapshot back to SettingsStore at once, so there is no separate save step.
 * selectedClassification mirrors the user's choice and enables or disables the edit and remove
 * buttons. initBindings must run first, because the classification operations do nothing or only
 * warn while the list is still null.
 */
package com.example.demo;

import com.example.demo.utilities.SettingsStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);


    // Buttons
    @FXML private javafx.scene.control.Button saveButton;

    /**
     * Displays the observable classifications list directly, so changes to the list appear without
     * a manual refresh; its selection model is also used to reselect items after add, edit and
     * remove.
     */
    @FXML
    ListView<String> caseClassificationsListView;
    @FXML private javafx.scene.control.TextField newClassificationField;
    @FXML private javafx.scene.control.TextField editClassificationField;
    @FXML private javafx.scene.control.Button addClassificationButton;
    @FXML private javafx.scene.control.Button editClassificationButton;
    @FXML private javafx.scene.control.Button removeClassificationButton;
    @FXML private javafx.scene.control.Button clearAllClassificationsButton;
    @FXML private javafx.scene.control.Button resetClassificationsButton;
    @FXML private Label classificationsCountLabel;

    /**
     * When null, replaying the onboarding tour falls back to setting the first-launch flag instead
     * of starting the tour now.
     */
    private Runnable completionHandler;
    /**
     * The single in-memory copy of the classifications, null until initBindings runs; the list
     * view shows this list and saveClassifications persists snapshots of it.
     */
    private ObservableList<String> classifications;
    /**
     * Null means no item is chosen; updateButtonStates reads it to enable or disable edit and
     * remove, and clear-all or removing the last item resets it to null.
     */
    private String selectedClassification = null;

    /**
     * Exports the current settings to a chosen .zip file.
     */
    @FXML
    private void handleExportSettings() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("تصدير حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));
            // The suggested file name includes today's date in ISO form, so repeated exports on
            // different days do not propose the same name.
            chooser.setInitialFileName("almohamy-settings-" + java.time.LocalDate.now() + ".zip");
            // The save button's window becomes the dialog owner when it is injected; otherwise the
            // chooser opens without an owner.
            java.io.File file = chooser.showSaveDialog(saveButton != null ? saveButton.getScene().getWindow() : null);
            // A null file means the user cancelled the dialog, so nothing is written and no alert
            // is shown.
            if (file == null) return;

            com.example.demo.utilities.SettingsBackup.exportDefaultBackup(file);
            logger.info("تصدير حزمة الإعدادات إلى {}", file.getAbsolutePath());
            showAlert(Alert.AlertType.INFORMATION, "نجح التصدير",
                    "تم حفظ حزمة الإعدادات في:\n" + file.getAbsolutePath());
        } catch (Exception e) {
            logger.error("فشل تصدير حزمة الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل تصدير الإعدادات: " + e.getMessage());
        }
    }

    /**
     * Imports settings from a .zip file after confirmation, replacing the current settings.
     * Requires an application restart to take full effect.
     */
    @FXML
    private void handleImportSettings() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("استيراد حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));
            // Uses the same owner-window rule as export, but with an open dialog because the
            // chosen file must already exist.
            java.io.File file = chooser.showOpenDialog(saveButton != null ? saveButton.getScene().getWindow() : null);
            if (file == null) return;

            javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                    Alert.AlertType.CONFIRMATION);
            confirm.setTitle("استيراد الإعدادات");
            confirm.setHeaderText("استبدال الإعدادات الحالية");
            confirm.setContentText(
                    "سيتم استبدال إعدادات التطبيق وتخصيصات النظام القضائي بمحتوى الحزمة.\n" +
                    "تتطلب التغييرات إعادة تشغيل البرنامج. هل تريد المتابعة؟");
            // showAndWait blocks until the dialog closes; an empty result or any button other than
            // OK leaves the current settings untouched.
            confirm.showAndWait().ifPresent(result -> {
                if (result == javafx.scene.control.ButtonType.OK) {
                    // This inner try gives import failures their own log entry and message, while
                    // the outer catch covers failures in the chooser or the confirmation dialog.
                    try {
                        // The returned count is the number of settings files replaced and is shown
                        // to the user; nothing is reloaded here, which is why a restart is
                        // requested.
                        int count = com.example.demo.utilities.SettingsBackup.importBackup(file);
                        logger.info("استيراد حزمة الإعدادات: {} ملفاً من {}", count, file.getName());
                        showAlert(Alert.AlertType.INFORMATION, "تم الاستيراد",
                                "تم استبدال " + count + " ملف إعدادات.\nأعد تشغيل البرنامج لتطبيق الإعدادات المستوردة.");
                    } catch (Exception e) {
                        logger.error("فشل استيراد حزمة الإعدادات", e);
                        showAlert(Alert.AlertType.ERROR, "خطأ", "فشل استيراد الحزمة: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            logger.error("خطأ في نافذة استيراد الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر فتح الحزمة: " + e.getMessage());
        }
    }

    /**
     * Replays the onboarding tour after confirmation: immediately when a
     * completionHandler is set, otherwise on the next launch.
     */
    @FXML
    private void handleReplayOnboarding() {
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.setTitle("إعادة الجولة التعريفية");
        confirm.setHeaderText("إعادة تشغيل الجولة التعريفية");
        confirm.setContentText(
                "ستُغلق نافذة الإعدادات وتبدأ الجولة التعريفية فوراً.\n" +
                "هل تريد المتابعة؟");
        confirm.showAndWait().ifPresent(result -> {
            if (result == javafx.scene.control.ButtonType.OK) {
                if (completionHandler != null) {
                    // Run the onboarding immediately on the current session
                    logger.info("إعادة تشغيل الجولة التعريفية فوراً من الإعدادات");
                    // Navigation happens first and the handler runs afterwards, so the tour starts
                    // once the main view is showing.
                    navigateToMainView();
                    completionHandler.run();
                } else {
                    // Fallback: set the first-launch flag so the tour starts on next launch.
                    com.example.demo.utilities.SettingsStore.setFirstLaunch(true);
                    logger.info("تم تفعيل إعادة الجولة التعريفية — ستبدأ في التشغيل القادم");
                    showAlert(Alert.AlertType.INFORMATION, "تم",
                            "ستبدأ الجولة التعريفية تلقائياً عند إعادة تشغيل البرنامج");
                }
            }
        });
    }

    /**
     * Sets up bindings, event handlers for classifications
     */
    private void initBindings() {
        // A fresh list is created on every call, so calling this again rebinds the view to a newly
        // loaded copy of the stored classifications.
        classifications = FXCollections.observableArrayList();

        // Load classifications from SettingsStore
        List<String> storedClassifications = SettingsStore.getCaseClassifications();
        classifications.addAll(storedClassifications);

        // Setup ListView
        if (caseClassificationsListView != null) {
            caseClassificationsListView.setItems(classifications);
            // The listener fires on every selection change, including those made in code by the
            // select calls in add, edit and remove.
            caseClassificationsListView.getSelectionModel().selectedItemProperty().addListener(
                    (value, oldValue, newValue) -> onClassificationSelectionChanged(value, oldValue, newValue)
            );
        }

        // Setup button handlers
        if (addClassificationButton != null) {
            addClassificationButton.setOnAction(event -> onAddClassificationClicked(event));
            editClassificationButton.setOnAction(event -> onEditClassificationClicked(event));
            removeClassificationButton.setOnAction(event -> onRemoveClassificationClicked(event));
            clearAllClassificationsButton.setOnAction(event -> onClearAllClassificationsClicked(event));
            resetClassificationsButton.setOnAction(event -> onResetClassificationsClicked(event));
        }

        // Setup text field handlers
        if (newClassificationField != null) {
            newClassificationField.setOnAction(event -> onNewClassificationFieldAction(event));
        }
        if (editClassificationField != null) {
            editClassificationField.setOnAction(event -> onEditClassificationFieldAction(event));
        }

        // Update UI
        updateCountLabel();
        // Because selectedClassification starts as null, edit and remove begin disabled until the
        // user picks an item.
        updateButtonStates();
    }

    /**
     * Updates the classifications count label
     */
    private void updateCountLabel() {
        // Before initBindings runs, the list is null and the label is left unchanged.
        if (classificationsCountLabel != null && classifications != null) {
            classificationsCountLabel.setText("عدد التصنيفات: " + classifications.size());
        }
    }

    /**
     * Saves classifications to the settings store
     */
    private void saveClassifications() {
        if (classifications != null) {
            // The list is copied into a plain ArrayList, so the store receives a snapshot rather
            // than the observable list that the view is bound to.
            List<String> classificationsList = new ArrayList<>(classifications);
            SettingsStore.setCaseClassifications(classificationsList);
            logger.info("Saved " + classificationsList.size() + " classifications to settings: " + classificationsList);
        }
    }

    /**
     * Updates button states based on selection
     */
    private void updateButtonStates() {
        // Only edit and remove depend on the selection; add, clear-all and reset stay enabled
        // regardless.
        boolean hasSelection = selectedClassification != null;

        if (editClassificationButton != null) {
            editClassificationButton.setDisable(!hasSelection);
        }
        if (removeClassificationButton != null) {
            removeClassificationButton.setDisable(!hasSelection);
        }
    }

    /**
     * Adds a new classification
     */
    private void addClassification() {
        if (newClassificationField == null || classifications == null) return;

        // Trimming means "  Civil " is stored as "Civil" and input made only of whitespace counts
        // as empty.
        String newClassification = newClassificationField.getText().trim();
        if (newClassification.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف");
            newClassificationField.requestFocus();
            return;
        }

        // Check for duplicates (case insensitive)
        if (classifications.stream().anyMatch(existing ->
                existing.equalsIgnoreCase(newClassification))) {
            // The match ignores case, so entering "civil" while "Civil" exists is rejected; the
            // text is selected so the user can retype it.
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف موجود بالفعل");
            newClassificationField.selectAll();
            newClassificationField.requestFocus();
            return;
        }

        // Add to observable list
        classifications.add(newClassification);

        // Sort for better UX
        Collections.sort(classifications);

        // Clear field and focus
        newClassificationField.clear();
        // Collections.sort just above uses String natural order, which is case-sensitive, so
        // "Zoning" sorts before "appeals".
        newClassificationField.requestFocus();

        // Select the new item
        caseClassificationsListView.getSelectionModel().select(newClassification);
        // The new item is selected by value rather than by index because sorting may have moved
        // it; scrollTo keeps it visible.
        caseClassificationsListView.scrollTo(newClassification);

        // AUTO-SAVE after adding
        saveClassifications();
        // Every successful add writes the whole list to the store before the label and buttons are
        // refreshed.
        updateCountLabel();
        updateButtonStates();

        logger.info("Added and saved classification: " + newClassification);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة التصنيف وحفظه بنجاح");
    }

    /**
     * Edits the selected classification
     */
    private void editClassification() {
        // With no selection this returns without a message; the edit button is disabled in that
        // state anyway.
        if (editClassificationField == null || classifications == null || selectedClassification == null) return;

        String newValue = editClassificationField.getText().trim();
        if (newValue.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف الجديد");
            editClassificationField.requestFocus();
            return;
        }

        // This is an exact comparison, so changing only the letter case does not count as
        // unchanged and continues to the checks below.
        if (newValue.equals(selectedClassification)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير التصنيف");
            return;
        }

        // Check for duplicates (case insensitive), excluding current classification
        if (classifications.stream().anyMatch(existing ->
                existing.equalsIgnoreCase(newValue) && !existing.equals(selectedClassification))) {
            // Matches that equal the selected item itself are excluded, so renaming "civil" to
            // "Civil" passes, while renaming it to "Criminal" when "criminal" exists is rejected.
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف الجديد موجود بالفعل");
            editClassificationField.selectAll();
            editClassificationField.requestFocus();
            return;
        }

        // Replace the old item in place
        int index = classifications.indexOf(selectedClassification);
        // If the selected value is no longer in the list, indexOf returns -1 and the edit is
        // dropped with no change and no message.
        if (index >= 0) {
            String oldValue = selectedClassification;
            classifications.set(index, newValue);

            // Sort and select the edited item
            Collections.sort(classifications);
            caseClassificationsListView.getSelectionModel().select(newValue);
            caseClassificationsListView.scrollTo(newValue);
            // Kept in step with the renamed item so that later edits and removals target the new
            // value.
            selectedClassification = newValue;

            // AUTO-SAVE after editing
            saveClassifications();
            updateCountLabel();
            updateButtonStates();

            logger.info("Edited and saved classification: " + oldValue + " -> " + newValue);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل التصنيف وحفظه بنجاح");
        }
    }

    /**
     * Removes the selected classification
     */
    private void removeClassification() {
        // Unlike edit, a missing selection or an uninitialised list produces a warning here.
        if (caseClassificationsListView == null || classifications == null || selectedClassification == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار التصنيف المراد حذفه");
            return;
        }

        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف التصنيف");
        confirmAlert.setContentText("هل أنت متأكد من حذف التصنيف: \"" + selectedClassification + "\"؟");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // The removed value is kept for the log because selectedClassification may change
                // once the list and the selection change below.
                String removedItem = selectedClassification;

                // Find index before removal
                int removedIndex = classifications.indexOf(selectedClassification);

                // Remove from list
                classifications.remove(selectedClassification);

                // Select next item if available
                if (!classifications.isEmpty()) {
                    // The neighbouring item at the same position is selected, clamped to the new
                    // end: removing C at index 2 from [A, B, C] gives min(2, 1) = 1, which selects
                    // B, and removing A at index 0 selects B at index 0.
                    int newIndex = Math.min(removedIndex, classifications.size() - 1);
                    caseClassificationsListView.getSelectionModel().select(newIndex);
                } else {
                    // With the list empty there is nothing left to select, so the selection is
                    // cleared by hand to disable edit and remove.
                    selectedClassification = null;
                }

                // AUTO-SAVE after removal
                saveClassifications();
                updateCountLabel();
                updateButtonStates();

                logger.info("Removed and saved classification: " + removedItem);
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف التصنيف وحفظه بنجاح");
            }
        });
    }

    /**
     * Clears all classifications
     */
    private void clearAllClassifications() {
        // Whether the list is empty or not yet loaded, the user gets an informational message and
        // no confirmation dialog is shown.
        if (classifications == null || classifications.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد تصنيفات لحذفها");
            return;
        }

        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع التصنيفات");
        confirmAlert.setContentText("هل أنت متأكد من حذف جميع التصنيفات؟\n" +
                "عددها: " + classifications.size() + " تصنيف");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                classifications.clear();
                selectedClassification = null;

                // The edit field is cleared so that a stale name cannot be submitted against a
                // selection that no longer exists.
                if (editClassificationField != null) {
                    editClassificationField.clear();
                }

                // AUTO-SAVE after clearing all
                saveClassifications();
                // The emptied list is saved as well, so the stored classifications become an empty
                // list rather than keeping their old values.
                updateCountLabel();
                updateButtonStates();

                logger.info("Cleared all classifications and saved");
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع التصنيفات وحفظها بنجاح");
            }
        });
    }

}
