/*
 * Backs a settings screen. FXML-injected controls drive handlers that inspect the bundled Java
 * runtime, create a desktop shortcut and switch the theme, and that pass classification,
 * case-type, role, court, drive and cassation events to helper methods. Slow work runs off the
 * JavaFX thread: the runtime check goes through BackgroundTask and shortcut creation uses its own
 * daemon thread. Controls are updated only in the callbacks that follow, and the shortcut path
 * returns through Platform.runLater. The runtime report is built once as plain text, shown in a
 * right-to-left dialog and copied to the clipboard on request. The selection listeners keep the
 * chosen case type and classification in fields.
 */
package com.example.demo;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.utilities.DesktopShortcut;
import com.example.demo.utilities.ThemeManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SettingsController {

    @FXML
    private Button bundledJavaInfoButton;
    @FXML
    private TextField editCaseTypeField;
    @FXML
    private TextField editClassificationField;
    @FXML
    private ToggleButton themeToggle;
    @FXML
    private Button createDesktopShortcutBtn;
    @FXML
    private Label desktopShortcutStatusLabel;

    /**
     * Holds the last value picked in the case-type selector. It is null until a selection arrives
     * and becomes null again when the selection is cleared, because onCaseTypeSelected stores
     * newValue unchanged.
     */
    private String selectedCaseType = null;
    /**
     * Holds the last picked classification and follows the same null rules as selectedCaseType,
     * set by onClassificationSelected.
     */
    private String selectedClassification = null;

    /**
     * إظهار حوار توضيحي بأن ملفات Java المصدرية غير ضرورية
     */
    @FXML
    private void handleShowBundledJavaInfo() {
        // The label is captured before it is replaced so that both callbacks can restore it. It is
        // null when the button isn't injected, and the null checks below then skip every button
        // update.
        String originalText = bundledJavaInfoButton == null ? null : bundledJavaInfoButton.getText();
        if (bundledJavaInfoButton != null) {
            bundledJavaInfoButton.setDisable(true);
            bundledJavaInfoButton.setText("جارٍ التحقق...");
        }

        // CloudFacade::inspectRuntime is the background work. Both the success and the error
        // callback re-enable the button and restore its text, so a failed inspection never leaves
        // the button disabled.
        BackgroundTask.of(CloudFacade::inspectRuntime)
                .setName("فحص بيئة Java المضمّنة")
                .onSuccess(status -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalText);
                    }
                    // The dialog opens only after the button is restored, and showLicenseStatus
                    // blocks in showAndWait until the user closes it.
                    showLicenseStatus(status);
                })
                .onError(ex -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalText);
                    }
                    com.example.demo.utilities.Dialogs.showUnexpectedError(ex);
                })
                .run();
    }

    /**
     * إظهار حوار معلومات Java والمكتبات المضمّنة.
     *
     * @param status معلومات البيئة المضمّنة
     */
    private void showLicenseStatus(CloudFacade.LicenseStatus status) {
        // The report text is built once and shared by the text area and the copy action, so the
        // copied text always matches what is shown.
        String info = buildRuntimeInfoText(status);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("بيئة Java المضمّنة");
        dialog.setHeaderText("مصدر Java والمكتبات التي تعتمد عليها النسخة");
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("runtime-info-dialog");

        // status.isComplete() chooses both the message and the CSS class, ready or missing, so the
        // text and the styling always agree.
        Label statusLabel = new Label(status.isComplete()
            ? "✓ النسخة المكتملة متاحة داخل مجلد AlMohamy"
            : "! بعض ملفات النسخة الموزعة غير موجودة");
        statusLabel.getStyleClass().addAll("runtime-info-status",
            status.isComplete() ? "runtime-info-status-ready" : "runtime-info-status-missing");
        statusLabel.setWrapText(true);

        Label explanationLabel = new Label("لا يحتاج جهاز المستخدم إلى ملفات Java المصدرية (.java). التشغيل يعتمد على JRE المضمّن وملفات JAR الموجودة داخل مجلد AlMohamy.");
        explanationLabel.getStyleClass().add("runtime-info-explanation");
        explanationLabel.setWrapText(true);

        TextArea textArea = new TextArea(info);
        textArea.setEditable(false);
        // Wrapping is off and the area is about 84 columns wide, so long paths stay on one line
        // and scroll sideways instead of breaking.
        textArea.setWrapText(false);
        textArea.setPrefColumnCount(84);
        textArea.setPrefRowCount(24);
        textArea.getStyleClass().add("runtime-info-text");

        VBox content = new VBox(12, statusLabel, explanationLabel, textArea);
        content.getStyleClass().add("runtime-info-content");
        // Vgrow lets the text area take the extra height when the user enlarges the resizable
        // dialog.
        VBox.setVgrow(textArea, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        // LEFT button data places the copy button apart from the close button in the button bar.
        ButtonType copyButtonType = new ButtonType("نسخ التفاصيل", ButtonBar.ButtonData.LEFT);
        ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, closeButtonType);

        Button copyButton = (Button) dialog.getDialogPane().lookupButton(copyButtonType);
        // An event filter runs before the dialog's own button handling. copyRuntimeInfo consumes
        // the event, so pressing copy leaves the dialog open.
        copyButton.addEventFilter(javafx.event.ActionEvent.ACTION, event ->
            copyRuntimeInfo(info, copyButton, event));

        // The dialog has its own scene, separate from the main window, so right-to-left
        // orientation and the current theme must be applied to it here.
        dialog.getDialogPane().getScene().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());
        dialog.showAndWait();
    }

    /**
     * ينشئ نص معلومات Java المضمّنة والمكتبات.
     */
    private String buildRuntimeInfoText(CloudFacade.LicenseStatus status) {
        StringBuilder info = new StringBuilder();
        info.append("بيئة Java والمكتبات المضمّنة في AlMohamy\n");
        info.append("================================================\n\n");
        // An incomplete package shows a hint to rebuild with mvn clean package instead of the
        // ready message.
        info.append("حالة الحزمة: ").append(status.isComplete()
            ? "مكتملة وجاهزة للتشغيل" : "تحتاج إلى إعادة بناء عبر mvn clean package").append("\n");
        info.append("مجلد AlMohamy: ").append(status.appDirectory()).append("\n");
        info.append("مجلد التشغيل الحالي: ").append(status.workingDirectory()).append("\n\n");

        info.append("مصدر Java المستخدم عند التشغيل\n");
        info.append("------------------------------------------------\n");
        info.append("JRE المضمّن: ").append(status.bundledJreDirectory()).append("\n");
        // Files.isRegularFile is checked when the text is built, so the present or absent notes
        // show the state at the moment the dialog opened. A missing path or a directory reads as
        // absent.
        info.append("مشغّل Java بدون نافذة: ").append(status.bundledJavawPath())
            .append(Files.isRegularFile(status.bundledJavawPath()) ? " (موجود)" : " (غير موجود)").append("\n");
        info.append("Java النشط الآن: ").append(status.activeJavaVersion()).append(" — ")
            .append(status.activeJavaVendor()).append("\n");
        info.append("Java المضمّن: ").append(status.bundledJavaVersion()).append(" — ")
            .append(status.bundledJavaVendor()).append("\n");
        // A negative answer is labelled as development mode or an external launch.
        info.append("هل التشغيل الحالي يستخدم JRE المضمّن؟ ")
            .append(status.isRunningOnBundledJre() ? "نعم" : "لا، هذا وضع التطوير أو تشغيل خارجي")
            .append("\n\n");

        info.append("ملف التطبيق\n");
        info.append("------------------------------------------------\n");
        info.append(status.applicationJar()).append(" — ")
            .append(Files.isRegularFile(status.applicationJar()) ? "موجود" : "غير موجود").append("\n\n");

        // The lib and conf sections share appendFileSection, so both list files in the same
        // format.
        appendFileSection(info, "المكتبات التابعة (lib)", status.libDirectory(), status.libFiles());
        info.append("\n");
        appendFileSection(info, "ملفات التكوين والترخيص (conf)", status.confDirectory(), status.confFiles());

        return info.toString();
    }

    /**
     * Appends a title, an underline, the directory, the file count and one bullet per file with
     * its formatted size. An empty list gives a count of 0 and no bullets.
     */
    private void appendFileSection(StringBuilder info, String title, Path directory, List<CloudFacade.FileEntry> files) {
        info.append(title).append("\n");
        info.append("------------------------------------------------\n");
        info.append("المسار: ").append(directory).append("\n");
        info.append("العدد: ").append(files.size()).append("\n");
        for (CloudFacade.FileEntry file : files) {
            info.append("• ").append(file.fileName())
                .append(" (").append(formatByteSize(file.size())).append(")\n");
        }
    }

    /**
     * Uses binary units with one decimal place, and Locale.ROOT keeps the separator a dot under
     * any default locale. For example, 1023 gives "1023 B", 1536 gives 1536/1024.0 = 1.5 and so
     * "1.5 KB", and 5242880 gives "5.0 MB". Sizes of 1024 MB or more stay in MB, so 2 GiB shows as
     * "2048.0 MB".
     */
    private String formatByteSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * تحديث حالة الاختصار المكتبي
     */
    private void updateDesktopShortcutStatus() {
        // Returns without doing anything when the label isn't injected. Otherwise it shows whether
        // DesktopShortcut finds an existing shortcut, in green when one is present and in grey
        // when not.
        if (desktopShortcutStatusLabel == null) return;
        if (DesktopShortcut.desktopShortcutExists()) {
            desktopShortcutStatusLabel.setText("أيقونة البرنامج موجودة على سطح المكتب ✓");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a;"); // green-600
        } else {
            desktopShortcutStatusLabel.setText("لم يتم العثور على اختصار لسطح المكتب بعد");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #64748b;"); // slate-500
        }
    }

    /**
     * معالج زر إنشاء اختصار سطح المكتب (JavaFX FXML)
     */
    @FXML
    private void handleCreateDesktopShortcut() {
        // The button stays disabled until the result comes back, so a second creation can't start
        // while one is running.
        if (createDesktopShortcutBtn != null) {
            createDesktopShortcutBtn.setDisable(true);
        }
        if (desktopShortcutStatusLabel != null) {
            desktopShortcutStatusLabel.setText("جارٍ إنشاء الأيقونة...");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #0284c7;"); // sky-600
        }

        // createDesktopShortcut runs off the JavaFX thread so the window stays responsive. Its
        // boolean result is passed to Platform.runLater because controls may only be changed on
        // the JavaFX thread.
        Thread backgroundThread = new Thread(() -> {
            boolean success = DesktopShortcut.createDesktopShortcut();

            Platform.runLater(() -> {
                if (createDesktopShortcutBtn != null) {
                    createDesktopShortcutBtn.setDisable(false);
                }
                if (desktopShortcutStatusLabel != null) {
                    if (success) {
                        desktopShortcutStatusLabel.setText("تم إنشاء أيقونة سطح المكتب بنجاح ✅");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");
                    } else {
                        // The failure message asks the user to try again as administrator. No
                        // exception detail reaches this point, only the false result.
                        desktopShortcutStatusLabel.setText("تعذر إنشاء الأيقونة تلقائياً، يرجى المحاولة كمسؤول ⚠️");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #dc2626;"); // red-600
                    }
                }
            });
        }, "Settings-CreateDesktopShortcut-Thread");
        // A daemon thread means a pending shortcut creation does not keep the JVM running when the
        // application exits.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private static void copyRuntimeInfo(String text, Button copyButton, javafx.event.ActionEvent event) {
        // Consuming the event stops the dialog button's default action of closing the dialog. The
        // button label changes to confirm the copy and is never changed back.
        event.consume();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        copyButton.setText("تم النسخ");
    }

    /**
     * نسخ النص بالكامل إلى الحافظة
     */
    private void copyLogText(StringBuilder logText, Button copyButton, javafx.event.ActionEvent event) {
        // Consumes the event for the same reason as copyRuntimeInfo, then copies the current
        // contents of the builder at the moment of the click.
        event.consume();
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(logText.toString());
        clipboard.setContent(content);
        copyButton.setText("✅ تم النسخ!");

        // After 2000 ms the label goes back to its original text. Platform.runLater is needed
        // because the TimerTask runs on the Timer's own thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                javafx.application.Platform.runLater(() -> copyButton.setText("نسخ الكل"));
            }
        }, 2000);
    }

    /**
     * يعيد كلمة المرور المدخلة إذا كان الزر المضغوط هو زر التأكيد، وإلا null
     */
    private static String passwordIfConfirmed(ButtonType bt, PasswordField pwd, ButtonType okButtonType) {
        // The buttons are compared by identity, so only the exact okButtonType instance returns
        // the password. Any other button, including close, gives null.
        if (bt == okButtonType) {
            return pwd.getText();
        }
        return null;
    }

    // ================= UI METHOD REFERENCES =================

    private void onDateInputChanged(ObservableValue value, String oldValue, String newValue) {
        // Both date listeners ignore the old and new values and rebuild the preview from the
        // current state.
        updateDatePreview();
    }

    private void onDateFormatChanged(ObservableValue value, String oldValue, String newValue) {
        updateDatePreview();
    }

    // ================= Theme Management =================

    private void onThemeToggled(ActionEvent event) {
        // A selected toggle means dark mode and an unselected one means light.
        boolean isDark = themeToggle.isSelected();
        ThemeManager.ThemeMode newTheme = isDark ? ThemeManager.ThemeMode.DARK : ThemeManager.ThemeMode.LIGHT;

        // setTheme runs only when the mode actually changes, but the status display is updated
        // either way.
        if (ThemeManager.getTheme() != newTheme) {
            ThemeManager.setTheme(newTheme);
        }
        updateThemeStatus(isDark);
    }

    /**
     * Each ...Action handler and its ...Button twin call the same method, so either wiring gives
     * identical behaviour.
     */
    private void onEditClassificationAction(ActionEvent event) {
        editClassification();
    }

    private void onAddClassificationAction(ActionEvent event) {
        addClassification();
    }

    private void onResetClassificationsAction(ActionEvent event) {
        resetDefaultClassifications();
    }

    private void onClearClassificationsAction(ActionEvent event) {
        clearAllClassifications();
    }

    private void onRemoveClassificationAction(ActionEvent event) {
        removeClassification();
    }

    private void onEditClassificationButton(ActionEvent event) {
        editClassification();
    }

    private void onAddClassificationButton(ActionEvent event) {
        addClassification();
    }

    /**
     * A null newValue (selection cleared) still clears selectedClassification but leaves the edit
     * field's text as it was. Button states are then recalculated.
     */
    private void onClassificationSelected(ObservableValue value, String oldValue, String newValue) {
        selectedClassification = newValue;
        if (editClassificationField != null && newValue != null) {
            editClassificationField.setText(newValue);
        }
        updateButtonStates();
    }

    private void onAddRoleAction(ActionEvent event) {
        handleAddRole();
    }

    private void onAddCourtAction(ActionEvent event) {
        handleAddCourt();
    }

    private void onRolesChanged(ObservableValue value, String previous, String current) {
        refreshRoles();
    }

    /**
     * The count labels are updated after the refresh, so they are computed from the reloaded list.
     */
    private void onRefreshCaseTypesAction(ActionEvent event) {
        refreshCaseTypes();
        updateCountLabels();
    }

    private void onEditCaseTypeAction(ActionEvent event) {
        editCaseType();
    }

    private void onAddCaseTypeAction(ActionEvent event) {
        addCaseType();
    }

    private void onResetCaseTypesAction(ActionEvent event) {
        resetDefaultCaseTypes();
    }

    private void onClearCaseTypesAction(ActionEvent event) {
        clearCustomCaseTypes();
    }

    private void onRemoveCaseTypeAction(ActionEvent event) {
        removeCaseType();
    }

    private void onEditCaseTypeButton(ActionEvent event) {
        editCaseType();
    }

    private void onAddCaseTypeButton(ActionEvent event) {
        addCaseType();
    }

    /**
     * Works like onClassificationSelected: it caches the value, fills the edit field only when the
     * value is not null, and then updates the case-type buttons.
     */
    private void onCaseTypeSelected(ObservableValue value, String oldValue, String newValue) {
        selectedCaseType = newValue;
        if (editCaseTypeField != null && newValue != null) {
            editCaseTypeField.setText(newValue);
        }
        updateCaseTypeButtonStates();
    }

    private void onDriveAuthChanged(ObservableValue value, Boolean oldVal, Boolean newVal) {
        // Only a change to true starts authentication, and a change to false does nothing here.
        if (newVal) {
            ensureDriveAuthenticated();
        }
    }

    private void onCassationChanged(ObservableValue value, String oldVal, String newVal) {
        // The cassation role text is updated before the jurisdiction is refreshed.
        updateCassationRoleText();
        refreshJurisdiction();
    }
}
