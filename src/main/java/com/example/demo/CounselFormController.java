/*
 * Form for creating or editing an opposing counsel, reporting the outcome to a listener set by the
 * parent controller. `showCounsel` puts an existing object into edit mode and fills the fields.
 * Save checks that a name is present, then writes the trimmed field values into that same object,
 * or into a new one when none is being edited. It passes the object to `onSave` and then clears
 * the form. Cancel notifies `onCancel` and clears the form too, so the form always returns to
 * create mode after either action. The phone field is rewritten through `PhoneUtils` whenever it
 * loses focus.
 */
package com.example.demo;

import com.example.demo.model.OpposingCounsel;
import com.example.demo.utilities.PhoneUtils;

import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounselFormController {

    private static final Logger log = LoggerFactory.getLogger(CounselFormController.class);

    // ═══════════════════════════════════════════════════════════════════════════════
    //  عناصر الواجهة
    // ═══════════════════════════════════════════════════════════════════════════════
    @FXML private VBox       counselFormRoot;
    @FXML private TextField  counselNameField;
    @FXML private TextField  counselPhoneField;
    @FXML private TextField  counselEmailField;
    @FXML private TextField  counselFirmField;
    @FXML private Button     saveButton;
    @FXML private Button     cancelButton;

    // ═══════════════════════════════════════════════════════════════════════════════
    //  البيانات
    // ═══════════════════════════════════════════════════════════════════════════════
    private OpposingCounsel counsel = null;

    public interface CounselFormListener {
        void onSave(OpposingCounsel counsel);
        void onCancel();
    }

    /**
     * Optional; without it save and cancel still validate and clear the form, but nothing receives
     * the result.
     */
    private CounselFormListener listener;

    @FXML
    public void initialize() {
        log.info("CounselFormController initialized");
        // Attaches the phone normalizer once, after FXML injection.
        bindPhoneFormatter();
    }

    /**
     * ربط واجهة المستمع - يُستدعى من Controller الرئيس
     */
    public void setListener(CounselFormListener listener) {
        this.listener = listener;
    }

    /**
     * عرض بيانات المحامي في الحقول (للتعديل)
     */
    public void showCounsel(OpposingCounsel c) {
        // Keeps a reference, so a later save edits this very object in place rather than a copy.
        this.counsel = c;
        fillFields(c);
    }

    // ───────────────────────────────────────────────────────────────────
    //  تعبئة الحقول
    // ───────────────────────────────────────────────────────────────────
    private void fillFields(OpposingCounsel c) {
        // Null checks let the form work when a field is absent from the FXML; null or blank values
        // load as empty text.
        if (counselNameField  != null) counselNameField.setText(orDefault(c.getName(), ""));
        if (counselPhoneField != null) counselPhoneField.setText(orDefault(c.getPhone(), ""));
        if (counselEmailField != null) counselEmailField.setText(orDefault(c.getEmail(), ""));
        if (counselFirmField  != null) counselFirmField.setText(orDefault(c.getFirmName(), ""));
    }

    // ───────────────────────────────────────────────────────────────────
    //  حفظ (يُرَحّل فوراً للاستماع ثم ينظف الحقول)
    // ───────────────────────────────────────────────────────────────────
    @FXML
    private void handleSave(ActionEvent event) {
        if (!validateForm()) return;

        // A non-null `counsel` means edit mode; otherwise a fresh object is created for a new
        // entry.
        OpposingCounsel target = (counsel != null) ? counsel : new OpposingCounsel();
        copyFormTo(target);

        if (listener != null) {
            listener.onSave(target);
        }
        // Runs after the listener returns, and also clears `counsel`, so the next save creates a
        // new object unless `showCounsel` is called again.
        resetForm();
    }

    // ───────────────────────────────────────────────────────────────────
    //  إلغاء (يُخطر الاستماع ويُنظف الحقول)
    // ───────────────────────────────────────────────────────────────────
    @FXML
    private void handleCancel(ActionEvent event) {
        if (listener != null) {
            listener.onCancel();
        }
        resetForm();
    }

    // ───────────────────────────────────────────────────────────────────
    //  التحقق من صحة البيانات (اسم المحامي إلزامي)
    // ───────────────────────────────────────────────────────────────────
    private boolean validateForm() {
        // A missing name field counts as empty, so in that case saving is always refused.
        if (isEmpty(counselNameField)) {
            showWarning("بيانات ناقصة", "الرجاء إدخال اسم المحامي على الأقل.");
            return false;
        }
        return true;
    }

    // ───────────────────────────────────────────────────────────────────
    //  نسخ الحقول إلى كائن OpposingCounsel
    // ───────────────────────────────────────────────────────────────────
    private void copyFormTo(OpposingCounsel target) {
        target.setName(textOf(counselNameField));
        target.setPhone(textOf(counselPhoneField));
        target.setEmail(textOf(counselEmailField));
        target.setFirmName(textOf(counselFirmField));
        // Only set on the first save; edits keep the original creation time.
        if (target.getCreatedAt() == null) {
            target.setCreatedAt(LocalDateTime.now());
        }
    }

    /**
     * مسح جميع الحقول وإعادة الفورم فارغاً
     */
    public void resetForm() {
        if (counselNameField  != null) counselNameField.clear();
        if (counselPhoneField != null) counselPhoneField.clear();
        if (counselEmailField != null) counselEmailField.clear();
        if (counselFirmField  != null) counselFirmField.clear();
        // Dropping the reference ends edit mode.
        counsel = null;
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  أدوات مساعدة
    // ═══════════════════════════════════════════════════════════════════════════════

    private String orDefault(String value, String def) {
        return (value != null && !value.trim().isEmpty()) ? value : def;
    }

    private boolean isEmpty(TextField field) {
        // Whitespace-only text counts as empty, e.g. "   " fails the name check.
        return field == null || field.getText().trim().isEmpty();
    }

    private String textOf(TextField field) {
        // Saved values are trimmed, and an absent field yields an empty string.
        return field == null ? "" : field.getText().trim();
    }

    private void showWarning(String title, String message) {
        // Deferred with `runLater`, so `validateForm` returns false at once and the warning
        // appears after the save handler finishes.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    private void bindPhoneFormatter() {
        // Without a phone field there is nothing to watch.
        if (counselPhoneField == null) return;

        // Acts only when focus leaves the field; blank input is left untouched, otherwise the text
        // is replaced by the normalized result.
        counselPhoneField.focusedProperty().addListener((obs, oldVal, focused) -> {
            if (!focused) {
                String raw = counselPhoneField.getText();
                if (raw == null || raw.trim().isEmpty()) return;
                counselPhoneField.setText(
                    PhoneUtils.normalizePhoneWithDefaultCode(raw)
                );
            }
        });
    }
}
