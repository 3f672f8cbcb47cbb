/*
 * Backs a JavaFX screen that shows one lawsuit: it turns calendar events into a row of counter
 * cards, routes button, listener and mouse callbacks to the matching action methods, and opens,
 * downloads or deletes attachments and generated documents. Most private methods take the original
 * event or listener arguments last and ignore them, so each one matches a JavaFX handler or
 * ChangeListener signature while also carrying captured context such as the LegalCase or the row's
 * model. Shared mutable state is small: the current lawsuit, the dataLoaded and refreshing flags,
 * and one ToggleGroup that keeps the section navigation buttons mutually exclusive. Scene
 * accelerators tie F5 to reloadLawsuit and Shortcut+P to handlePrint.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Attachment2;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Expert;
import com.example.demo.model.Installment;
import com.example.demo.model.Installment3;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.Task2;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.BackgroundTask;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة التحكم لعرض التفاصيل الكاملة لدعوى.
 */
public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Obtained once per controller instance, when the field is initialized, and reused for every
     * attachment operation this controller passes it to.
     */
    private final LawsuitDao3 lawsuitDao = daoFactory.getLawsuitDao3();

    @FXML private ScrollPane mainScrollPane;
    @FXML private VBox stagesSection;

    @FXML private TabPane stagesTabPane;

    private Lawsuit lawsuit;
    /**
     * While this stays false, onTabChanged forwards every newly selected tab to showTab; once it
     * is true, tab switches no longer trigger showTab.
     */
    private boolean dataLoaded = false;
    /**
     * Shared by all section navigation buttons; onNavButtonClick selects into it and
     * onNavToggleChanged stops it from ending up with no selection.
     */
    private final ToggleGroup navToggleGroup = new ToggleGroup();
    /**
     * Reset to false by clearRefreshing; the shown code only clears it.
     */
    private boolean refreshing;

    /**
     * Groups the figures for one lawsuit: the amount totals and progress, the status text with its
     * fallback label, the active alerts and documents grouped by an integer key, plus loaded and
     * pageIndex flags; only the lawsuit reference is fixed at construction.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        final Map<Integer, List<Map<String, Object>>> stageDocuments = new HashMap<>();
        double requiredAmount, paidAmount, remainingAmount, totalFees, fines, expenses, progress;
        String statusText = "غير محدد";
        List<LawsuitAlert> activeAlerts = new ArrayList<>();
        boolean loaded;
        int pageIndex;

        DetailsState(Lawsuit l) {
            this.lawsuit = l;
        }
    }

    /**
     * Builds seven cards in a right-to-left row: the event total, five category counts, and how
     * many events fall in the upcoming window.
     */
    private HBox buildStatistics(List<CalendarEvent> events) {
        HBox stats = new HBox(12);
        stats.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        stats.setAlignment(Pos.CENTER);
        stats.setMaxWidth(Double.MAX_VALUE);

        // The total counts every event, including those whose title matches no category, so the
        // five category cards may add up to less than it.
        int total = events.size();
        int sessions = 0;
        int judgments = 0;
        int tasks = 0;
        int experts = 0;
        int executions = 0;
        int upcoming = 0;
        LocalDate today = LocalDate.now();

        for (CalendarEvent e : events) {
            String t = e.getTitle();
            // Titles must be non-null. The if/else chain means the first matching keyword wins and
            // an event lands in at most one category; a title containing both "جلسة" and "حكم"
            // counts only as a session.
            if (t.contains("جلسة")) sessions++;
            else if (t.contains("حكم") || t.contains("استئناف")) judgments++;
            else if (t.contains("مهمة")) tasks++;
            else if (t.contains("خبير") || t.contains("تقرير")) experts++;
            else if (t.contains("تنفيذ")) executions++;

            // Both bounds are exclusive, so with today as day D the accepted dates run from D
            // through D+7 inclusive; an event on D-1 or D+8 is not counted. This check runs for
            // every event, whatever its category.
            if (e.getDate().isAfter(today.minusDays(1)) && e.getDate().isBefore(today.plusDays(8))) {
                upcoming++;
            }
        }

        stats.getChildren().addAll(
            createStatCard("إجمالي الأحداث", String.valueOf(total), "accent"),
            createStatCard("الجلسات", String.valueOf(sessions), "ok"),
            createStatCard("الأحكام والاستئناف", String.valueOf(judgments), "violet"),
            createStatCard("المهام الإدارية", String.valueOf(tasks), "info"),
            createStatCard("الخبراء", String.valueOf(experts), "warn"),
            createStatCard("التنفيذ", String.valueOf(executions), "warn"),
            createStatCard("قريبة (7 أيام)", String.valueOf(upcoming), upcoming > 0 ? "bad" : "accent")
        );
        return stats;
    }

    /**
     * The tone argument becomes part of a CSS class name, so "warn" yields "ld-tone-warn"; the
     * stylesheet must define a matching rule. Hgrow ALWAYS makes the cards in the row share the
     * spare width.
     */
    private VBox createStatCard(String label, String value, String tone) {
        VBox c = new VBox(4);
        c.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        c.setMaxWidth(Double.MAX_VALUE);
        c.getStyleClass().addAll("ld-stat", "ld-tone-" + tone);
        HBox.setHgrow(c, Priority.ALWAYS);
        Label v = new Label(value);
        v.getStyleClass().add("ld-stat-value");
        Label l = new Label(label);
        l.getStyleClass().add("ld-stat-label");
        l.setWrapText(true);
        c.getChildren().addAll(v, l);
        return c;
    }

    /**
     * Calls the loader for every index from startIdx to the end of the list, then removes the
     * "more" button, so the remaining items can only be appended once.
     */
    private static void loadRemainingItems(int startIdx, List<CalendarEvent> sorted, IntConsumer loader, VBox container, Button btn, ActionEvent e) {
        for (int i = startIdx; i < sorted.size(); i++) {
            loader.accept(i);
        }
        container.getChildren().remove(btn);
    }

    /**
     * The text is switched before load runs, so any code that reads the button label during load
     * already sees the new order.
     */
    private static void toggleSortOrder(Button btn, Runnable load, ActionEvent e) {
        btn.setText(btn.getText().contains("الأحدث") ? "ترتيب: الأقدم أولاً ⇅" : "ترتيب: الأحدث أولاً ⇅");
        load.run();
    }

    /**
     * Thin adapters that drop the listener or event arguments and only run the captured task or
     * set the pickers; clearDates sets both DatePickers to null rather than to a date.
     */
    private static void refreshOnStartDateChange(Runnable refresh, ObservableValue<? extends LocalDate> o, LocalDate old, LocalDate n) { refresh.run(); }
    private static void refreshOnEndDateChange(Runnable refresh, ObservableValue<? extends LocalDate> o, LocalDate old, LocalDate n) { refresh.run(); }
    private static void runOnClick(Runnable task, ActionEvent e) { task.run(); }
    private static void runOnAction(Runnable task, ActionEvent e) { task.run(); }
    private static void runOnTextChange(Runnable task, ObservableValue<? extends String> o, String old, String n) { task.run(); }
    private static void setTodayDates(DatePicker start, DatePicker end, ActionEvent e) { start.setValue(LocalDate.now()); end.setValue(LocalDate.now()); }
    private static void clearDates(DatePicker start, DatePicker end, ActionEvent e) { start.setValue(null); end.setValue(null); }
    private void printBox(VBox box, ActionEvent e) { printNode(box); }
    /**
     * The button's label decides the direction: a label containing "الأحدث" scrolls to the top
     * (Vvalue 0), anything else to the bottom. scrollToBottomOrTop below uses the same test with
     * the opposite result.
     */
    private void scrollToTopOrBottom(Button b, ActionEvent e) { boolean wantTop = b.getText().contains("الأحدث"); mainScrollPane.setVvalue(wantTop ? 0 : 1); }
    private void scrollToBottomOrTop(Button b, ActionEvent e) { boolean wantTop = b.getText().contains("الأحدث"); mainScrollPane.setVvalue(wantTop ? 1 : 0); }

    /**
     * Selects the first tab whose title contains the alert's detail text and scrolls to the stages
     * section in every case; with a null detail or no matching tab, only the scroll happens.
     */
    private void navigateToStage(LawsuitAlert alert, javafx.scene.input.MouseEvent e) {
        for (Tab tab : stagesTabPane.getTabs()) {
            if (alert.getDetail() != null && tab.getText() != null && tab.getText().contains(alert.getDetail())) {
                stagesTabPane.getSelectionModel().select(tab);
                break;
            }
        }
        scrollToNode(stagesSection);
    }

    private void onBack(ActionEvent e) { handleBack(); }
    private void onPromotion(LegalCase lc, ActionEvent e) { openPromotionDialog(lc); }
    private void onLinkDocument(LegalCase lc, ActionEvent e) { linkDocumentToStage(lc); }
    private void onGenerateDocument(LegalCase lc, ActionEvent e) { DocumentGeneratorDialogController.showDialog((Stage) stagesTabPane.getScene().getWindow(), lawsuit, null, lc); }
    private void onAddPoliceReport(LegalCase lc, ActionEvent e) { openAddPoliceReportDialog(lc.getId()); }
    private void onAddProcedure(LegalCase lc, ActionEvent e) { openAddProcedureDialog(lc.getId()); }
    private void onAddInvestigation(LegalCase lc, ActionEvent e) { openAddInvestigationDialog(lc.getId()); }
    private void onAddExpert(LegalCase lc, ActionEvent e) { openAddExpertDialog(lc.getId()); }
    private void onAddTask(LegalCase lc, ActionEvent e) { openAddTaskDialog(lc.getId()); }
    private void onAddJudgment(LegalCase lc, ActionEvent e) { openAddJudgmentDialog(lc.getId()); }
    private void onAddSession(LegalCase lc, ActionEvent e) { openAddSessionDialog(lc.getId()); }

    private void onTabChanged(ObservableValue<? extends Tab> o, Tab old, Tab n) {
        if (!dataLoaded) showTab(n);
    }

    private static void runOnMouseClick(Runnable task, javafx.scene.input.MouseEvent e) { task.run(); }
    /**
     * Does nothing when Desktop is unsupported. A missing file produces an error alert, built
     * inside Platform.runLater because JavaFX dialogs must be created on the FX application
     * thread; other failures are only logged.
     */
    private static void openAttachmentAction(Attachment2 attachment, ActionEvent e) {
        if (Desktop.isDesktopSupported()) {
            BackgroundTask.ofRunnable(() -> {
                try {
                    File file = new File(attachment.getFilePath());
                    if (file.exists()) Desktop.getDesktop().open(file);
                    else Platform.runLater(() -> {
                        Alert warn = new Alert(Alert.AlertType.ERROR);
                        warn.setTitle("خطأ");
                        warn.setContentText("الملف المرفق غير موجود أو تم حذفه فيزيائياً.");
                        warn.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                        warn.showAndWait();
                    });
                } catch (Exception ex) { logger.error("Error opening attachment", ex); }
            }).run();
        }
    }
    private void onDeleteJudgment(Judgment j, ActionEvent e) { deleteJudgment(j); }
    private void onEditJudgment(Judgment j, ActionEvent e) { editJudgment(j); }
    /**
     * Dialog result converter: returns the combo box's current value only when the pressed button
     * is bt4, and null for any other button, including cancel.
     */
    private static Map<String, Object> resolveSelectedMap(ButtonType bt4, ComboBox<Map<String, Object>> combo, ButtonType t) { if (t == bt4) return combo.getValue(); return null; }
    /**
     * Shows the case number followed by the document title; the fallback text is used only when
     * the "case_number" key is absent from the map.
     */
    private ListCell<Map<String, Object>> createCell(ListView<Map<String, Object>> lv) { return new ListCell<>() { @Override protected void updateItem(Map<String, Object> item, boolean b) { super.updateItem(item, b); if (b || item == null) setText(null); else setText((String) item.getOrDefault("case_number", "مستند بلا رقم") + " - " + item.get("doc_title")); } }; }
    /**
     * Offers a filter for the attachment's own extension only when it is non-empty, and always
     * offers "All Files". Cancelling the save dialog returns null and nothing happens. An existing
     * target is overwritten, and the success alert is shown only when the source file existed and
     * the copy finished without an exception.
     */
    private static void downloadAttachment(Attachment2 attachment, VBox box, ActionEvent e) { FileChooser fc = new FileChooser(); fc.setTitle("تنزيل المرفق"); fc.setInitialFileName(attachment.getFileName()); String ext = attachment.getFileExtension(); if (!ext.isEmpty()) fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase() + " Files", "*." + ext)); fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*")); File target = fc.showSaveDialog((Stage) box.getScene().getWindow()); if (target != null) { BackgroundTask.ofRunnable(() -> { try { File src = new File(attachment.getFilePath()); if (src.exists()) { java.nio.file.Files.copy(src.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); Platform.runLater(() -> { Alert success = new Alert(Alert.AlertType.INFORMATION); success.setTitle("تم التنزيل"); success.setContentText("تم حفظ الملف بنجاح."); success.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT); success.showAndWait(); }); } } catch (Exception ex) { logger.error("Error downloading file", ex); } }).run(); } }
    /**
     * Same flow as openAttachmentAction: the file is opened with the desktop application, or an
     * FX-thread error alert appears when it is missing.
     */
    private static void openAttachmentFromList(Attachment2 attachment, ActionEvent e) { if (Desktop.isDesktopSupported()) { BackgroundTask.ofRunnable(() -> { try { File file = new File(attachment.getFilePath()); if (file.exists()) Desktop.getDesktop().open(file); else Platform.runLater(() -> { Alert warn = new Alert(Alert.AlertType.ERROR); warn.setTitle("خطأ"); warn.setContentText("الملف المرفق غير موجود أو تم حذفه فيزيائياً."); warn.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT); warn.showAndWait(); }); } catch (Exception ex) { logger.error("Error opening attachment", ex); } }).run(); } }
    /**
     * Replaces the whole scene of the window that holds box with the document library view.
     * editDocument is deferred with runLater so it runs after the new scene has been set and
     * shown. If the FXML resource is missing, nothing changes.
     */
    private void openDocumentForEditing(VBox box, Map<String, Object> data, ActionEvent e) { try { URL url = getClass().getResource("document-library.fxml"); if (url != null) { FXMLLoader loader = new FXMLLoader(url); Parent root = loader.load(); DocumentLibraryController ctrl = loader.getController(); Scene scene = new Scene(root); Stage stage = (Stage) box.getScene().getWindow(); stage.setScene(scene); stage.show(); Platform.runLater(() -> ctrl.editDocument(data)); } } catch (Exception ex) { logger.error("Error navigating to document library for editing document", ex); } }
    private static void openDocument(Map<String, Object> data, ActionEvent e) {
        String path = (String) data.get("file_path");
        if (path != null) {
            try {
                // Stored paths are relative to the legal-documents folder under
                // AppPaths.reportsDir.
                File f = com.example.demo.utilities.AppPaths.reportsDir.resolve("مستندات_قانونية").resolve(path).toFile();
                if (f.exists()) {
                    Desktop.getDesktop().open(f);
                } else {
                    // When the stored file is gone, the saved html_content is written to a fresh
                    // temporary .html file and that copy is opened; a null file_path skips
                    // everything.
                    File temp = File.createTempFile("document_", ".html");
                    java.nio.file.Files.writeString(temp.toPath(), (String) data.get("html_content"), StandardCharsets.UTF_8);
                    Desktop.getDesktop().open(temp);
                }
            } catch (Exception ex) {
                logger.error("Error opening document", ex);
            }
        }
    }
    private void onDeletePoliceReport(PoliceReport pr, ActionEvent e) { deletePoliceReport(pr); }
    private void onEditPoliceReport(PoliceReport pr, ActionEvent e) { editPoliceReport(pr); }
    private void onDeleteExpert(Expert ex, ActionEvent e) { deleteExpert(ex); }
    private void onEditExpert(Expert ex, ActionEvent e) { editExpert(ex); }
    private void onDeleteExecutionProcedure(LegalCase2 p, ActionEvent e) { deleteExecutionProcedure(p); }
    private void onEditExecutionProcedure(LegalCase2 p, ActionEvent e) { editExecutionProcedure(p); }
    private void onDeleteExecutionPayment(Installment3 ip, LegalCase lc, ActionEvent e) { deleteExecutionPayment(ip, lc); }
    /**
     * Sends a one-element removal list and an empty addition list to
     * AttachmentUtils.chooseAndAddFile, keyed by "EXECUTION_PAYMENT" and the payment id, with the
     * case id or null when no LegalCase is given. Success is reported and the lawsuit reloaded
     * only if no exception is thrown; failures are only logged.
     */
    private void deleteExecutionPaymentAttachment(Attachment2 attachment, Installment3 ip, LegalCase lc, ActionEvent e) {
        try {
            List<Attachment2> removed = new ArrayList<>();
            removed.add(attachment);
            AttachmentUtils.chooseAndAddFile(
                lawsuitDao, new ArrayList<>(), removed,
                "EXECUTION_PAYMENT", ip.getId(),
                lawsuit.getId(), lc != null ? lc.getId() : null);
            showSuccess("تم", "حُذف مرفق الدفعة.");
            reloadLawsuit();
        } catch (Exception ex) { logger.error("حذف مرفق الدفعة", ex); }
    }
    private void onOpenAttachment(Attachment2 attachment, ActionEvent e) { openAttachment(attachment.getFilePath()); }
    private void onSaveRepaymentPlan(LegalCase lc, ActionEvent e) { saveRepaymentPlan(lc); }
    private void onSaveSeizure(LegalCase lc, ActionEvent e) { saveSeizure(lc); }
    private void onSaveObjection(LegalCase lc, ActionEvent e) { saveObjection(lc); }
    private void onPayInstallment(Installment inst, ActionEvent e) { payInstallment(inst); }
    private void onRecordAuctionResult(PaymentInstallment pi, ActionEvent e) { recordAuctionResult(pi); }
    private void onSaveAuction(SeizedProperty sp, ActionEvent e) { saveAuction(sp); }
    private void onRecordObjectionRuling(LegalCase lc, Task2 t, ActionEvent e) { recordObjectionRuling(lc, t); }
    private void onEditRequiredAmount(LegalCase lc, ActionEvent e) { editRequiredAmount(lc); }
    private void onCloseExecutionFile(LegalCase lc, ActionEvent e) { closeExecutionFile(lc); }
    private void onShowExecutionPayments(LegalCase lc, ActionEvent e) { showExecutionPayments(lc); }
    private void onRecordPayment(LegalCase lc, ActionEvent e) { openRecordPaymentDialog(lc); }
    private void onOpenDocumentAttachment(Attachment2 attachment, ActionEvent e) { openAttachment(attachment.getFilePath()); }
    private void onDeleteInvestigation(ProsecutionInvestigation pi, ActionEvent e) { deleteInvestigation(pi); }
    private void onEditInvestigation(ProsecutionInvestigation pi, ActionEvent e) { editInvestigation(pi); }
    private void onEditSession(JudicialSession s, ActionEvent e) { editSession(s); }
    private void onDeleteSession(JudicialSession s, ActionEvent e) { confirmDeleteSession(s); }
    /**
     * Appends a row for every session from start onward, numbered by orderMap, then removes the
     * button so the same sessions cannot be added twice.
     */
    private void loadMoreSessions(int start, List<JudicialSession> sessions, VBox sessionsBox, Map<JudicialSession, Integer> orderMap, VBox container, Button moreBtn, ActionEvent e) { for (int i = start; i < sessions.size(); i++) { JudicialSession sess = sessions.get(i); sessionsBox.getChildren().add(createSessionRow(sess, orderMap.get(sess))); } container.getChildren().remove(moreBtn); }

    private static void runOnNumberChange(Runnable task, ObservableValue<? extends Number> o, Number old, Number n) { task.run(); }
    private void clearRefreshing(ActionEvent e) { refreshing = false; }
    private void onNavStateChanged(ObservableValue<? extends Number> obs, Number old, Number n) { updateActiveNav(); }
    /**
     * A click on the already-selected ToggleButton clears the group, so the new value is null
     * while old is the button that was selected; selecting old again undoes that.
     */
    private void onNavToggleChanged(ObservableValue<? extends Toggle> obs, Toggle old, Toggle n) {
        // keep one navigation button always selected
        if (n == null && old != null) navToggleGroup.selectToggle(old);
    }
    /**
     * The group is set explicitly before scrolling, so the clicked button is highlighted even when
     * the scroll itself does not change the active section.
     */
    private void onNavButtonClick(ToggleButton btn, Node target, ActionEvent e) {
        navToggleGroup.selectToggle(btn);
        scrollToNode(target);
    }
    /**
     * Runs whenever the node's scene changes; a null scene, when the node is detached, is ignored.
     * put replaces any earlier binding for the same key combination, so repeated calls do not
     * stack handlers.
     */
    private void onSceneChanged(ObservableValue<? extends javafx.scene.Scene> obs, javafx.scene.Scene old, javafx.scene.Scene scene) {
        if (scene == null) return;
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F5), this::reloadLawsuit);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.P, KeyCombination.SHORTCUT_DOWN), this::handlePrint);
    }
    /**
     * Each width change passes the new width, as a double, to applyResponsiveLayout.
     */
    private void onWidthChanged(ObservableValue<? extends Number> obs, Number old, Number w) { applyResponsiveLayout(w.doubleValue()); }

    /**
     * Like Supplier, but call may throw a checked exception, so code that can fail can be passed
     * as a lambda without wrapping it.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> { T call() throws Exception; }

    /**
     * A plain holder for one label, value and hint entry; the fields are set once in the
     * constructor and never validated.
     */
    private static class DetailRow {
        String label, value, hint;
        DetailRow(String l, String v, String h) {
            this.label = l; this.value = v; this.hint = h;
        }
    }
}
