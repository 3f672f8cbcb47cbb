/*
 * Controller for a clients screen that lists clients and their company files, with actions to
 * view, edit and delete companies and to work on each lawsuit's details. Company details are shown
 * read-only in an alert built from `Matter` getters. Editing puts context into the
 * `SessionManager` session and swaps the current window's scene for an FXML form. Deleting asks
 * for confirmation, removes the company through `caseRepository` and reloads the list. The many
 * small `handle…` methods take an event and pass their bound arguments to the method that opens
 * the matching dialog or form. Paging uses the shared `clients` list and the `loading`/`hasMore`
 * flags.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Attachment2;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Matter;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML private BorderPane rootPane;

    /**
     * Backing list for the clients view; its size is what `handleScrollPosition` measures the last
     * visible index against.
     */
    private final ObservableList<Client> clients = FXCollections.observableArrayList();
    /**
     * Client whose files are on screen; `editCompany` passes it to the builder as plaintiff
     * without checking for null.
     */
    private Client client;

    /**
     * Every database call here goes through this facade, one per controller instance, and each
     * call can throw `SQLException`.
     */
    private final LawsuitDao3 caseRepository = new DatabaseFacade();
    /**
     * Together with `hasMore`, this guards paging: `handleScrollPosition` asks for the next page
     * only while `loading` is false and `hasMore` is true.
     */
    private boolean loading = false;
    private boolean hasMore = true;

    /**
     * Builds one plain-text block whose sections depend on `isCompanyFormation()`. Missing strings
     * print as "-" through `valueOrDefault`, and dates are null-checked inline. Each label reads
     * the `Matter` getter shown beside it, so changing a getter here changes which stored field
     * appears under that label.
     */
    private void showCompanyDetails(Matter m) {
        StringBuilder details = new StringBuilder();
        details.append("نوع الملف: ").append(m.getMatterType()).append("\n\n");

        if (m.isCompanyFormation()) {
            // Company formation quick view
            details.append("=== بيانات التأسيس ===\n");
            details.append("اسم الشركة: ").append(valueOrDefault(m.getTitle(), "-")).append("\n");
            details.append("الشكل القانوني: ").append(valueOrDefault(m.getCourtName(), "-")).append("\n");
            // Capital, paid capital and currency are appended as they are, with no "-" fallback.
            details.append("رأس المال: ").append(m.getClaimAmount()).append(" ")
                   .append(m.getCurrency()).append("\n");
            details.append("رأس المال المدفوع: ").append(m.getFeeAmount()).append(" ")
                   .append(m.getCurrency()).append("\n");
            details.append("النشاط الرئيسي: ").append(valueOrDefault(m.getCourtCity(), "-")).append("\n");
            details.append("الغرض: ").append(valueOrDefault(m.getOpponentName(), "-")).append("\n\n");
            
            details.append("=== بيانات المدير ===\n");
            details.append("اسم المدير: ").append(valueOrDefault(m.getReferenceNumber(), "-")).append("\n");
            details.append("الصفة: ").append(valueOrDefault(m.getChamber(), "-")).append("\n");
            details.append("رقم الهوية: ").append(valueOrDefault(m.getJudge(), "-")).append("\n");
            details.append("الهاتف: ").append(valueOrDefault(m.getCourt(), "-")).append("\n");
            details.append("البريد: ").append(valueOrDefault(m.getFilingOffice(), "-")).append("\n\n");
            
            details.append("=== العنوان ===\n");
            details.append("المقر: ").append(valueOrDefault(m.getOpponentLawyer(), "-")).append("\n");
            details.append("المحافظة: ").append(valueOrDefault(m.getCaseYear(), "-")).append("\n");
            details.append("المدينة: ").append(valueOrDefault(m.getCaseStage(), "-")).append("\n");
        } else {
            // Commercial register quick view
            details.append("=== بيانات السجل التجاري ===\n");
            details.append("رقم السجل: ").append(valueOrDefault(m.getRegistryNumber(), "-")).append("\n");
            // Dates print through `toString()` and fall back to "-" when null. The same pattern is
            // used for all the dates in this branch.
            details.append("تاريخ الإصدار: ").append(m.getOpenedDate() != null ? m.getOpenedDate().toString() : "-").append("\n");
            details.append("تاريخ الانتهاء: ").append(m.getClosedDate() != null ? m.getClosedDate().toString() : "-").append("\n");
            details.append("جهة الإصدار: ").append(valueOrDefault(m.getHearingPlace(), "-")).append("\n");
            details.append("الحالة: ").append(valueOrDefault(m.getExternalRef(), "-")).append("\n\n");
            
            details.append("=== البيانات الضريبية ===\n");
            details.append("رقم الملف الضريبي: ").append(valueOrDefault(m.getContactInfo(), "-")).append("\n");
            details.append("رقم البطاقة الضريبية: ").append(valueOrDefault(m.getStreetAddress(), "-")).append("\n");
            details.append("تاريخ إصدار البطاقة: ").append(m.getNextHearingDate() != null ? m.getNextHearingDate().toString() : "-").append("\n");
            details.append("تاريخ انتهاء البطاقة: ").append(m.getLastHearingDate() != null ? m.getLastHearingDate().toString() : "-").append("\n");
            details.append("المأمورية: ").append(valueOrDefault(m.getJudgmentNumber(), "-")).append("\n\n");
            
            details.append("=== الغرفة التجارية ===\n");
            details.append("رقم العضوية: ").append(valueOrDefault(m.getAppealNumber(), "-")).append("\n");
            details.append("تاريخ انتهاء العضوية: ").append(m.getJudgmentDate() != null ? m.getJudgmentDate().toString() : "-").append("\n");
            details.append("اسم الغرفة: ").append(valueOrDefault(m.getNextAction(), "-")).append("\n");
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تفاصيل الشركة");
        alert.setHeaderText(m.getDisplayName());
        // The content text set here is replaced at the next step by a `TextArea` holding the same
        // string.
        alert.setContentText(details.toString());
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setPrefWidth(500);

        // A read-only, wrapping, right-to-left text area lets the long multi-section text scroll
        // inside the 500px dialog instead of stretching it.
        TextArea textArea = new TextArea(details.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setContent(textArea);

        // Blocks until the user closes the alert, and nothing is returned or saved.
        alert.showAndWait();
    }

    /**
     * Prepares the session for an edit form, then replaces this window's scene with that form. The
     * order matters: the builder and session keys are set before `load()`, so the form's
     * controller can read them while it initializes.
     */
    private void editCompany(Matter m) {
        try {
            SessionManager sessionMgr = SessionManager.getInstance();
            LawsuitBuilder context = sessionMgr.getBuilder();
            // Starts a session only when none has a builder yet, then fetches the builder again so
            // `context` points at the new session's builder.
            if (context == null) {
                sessionMgr.startSession();
                context = sessionMgr.getBuilder();
            }
            
            context.withPlaintiff(client);
            // The target form reads these session keys by name, so renaming them here breaks the
            // edit flow and the return navigation.
            sessionMgr.putData("editCompanyId", m.getId());
            sessionMgr.putData("navigationOrigin", "ClientsListController");
            
            // Company-formation files open the establishment form; every other matter opens the
            // commercial-register form.
            String fxmlPath = m.isCompanyFormation() ? 
                "/com/example/demo/add-company-establishment.fxml" :
                "/com/example/demo/add-commercial-register.fxml";
            
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();
            
            // Reuses the current stage instead of opening a new window, so this screen's scene is
            // dropped.
            Stage currentStage = (Stage) rootPane.getScene().getWindow();
            currentStage.setScene(new Scene(root));
            
            logger.info("Navigated to edit company: {}", m.getId());
        } catch (IOException e2) {
            logger.error("Failed to navigate to edit company", e2);
            showError("خطأ", "حدث خطأ أثناء فتح صفحة التعديل: " + e2.getMessage());
        }
    }

    /**
     * The company is deleted only when the user picks OK. Cancelling or closing the dialog leaves
     * the data untouched.
     */
    private void confirmDeleteCompany(Matter m) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف " + m.getDisplayName());
        alert.setContentText("هل أنت متأكد من حذف هذه الشركة/السجل التجاري؟\nسيتم حذف جميع الشركاء المرتبطين أيضاً.");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        try {
            // Ties the alert to this screen's window only when the scene and window exist, making
            // it modal to that window alone.
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            }
        } catch (Exception ignored) {
            alert.initModality(Modality.APPLICATION_MODAL);
        }

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // Order: delete, reload, then confirm. If the delete throws, the reload and the
                // success message are skipped and an error is shown instead.
                caseRepository.deleteCompany(m.getId());
                loadCompanies();
                showInfo("نجاح", "تم حذف الشركة بنجاح");
                logger.info("Deleted company: {}", m.getId());
            } catch (SQLException ex) {
                logger.error("Error deleting company", ex);
                showError("خطأ", "حدث خطأ أثناء حذف الشركة: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns a box of clickable attachment chips for the entity type and id. It returns null both
     * on a database error and when there are no attachments, so callers must treat null as "show
     * no attachments section".
     */
    private VBox buildAttachmentsBox(String entityType, int entityId) {
        java.util.List<Attachment2> atts;
        try {
            atts = caseRepository.getAttachmentsByEntity(entityType, entityId);
        } catch (SQLException e) {
            logger.error("Failed to load attachments for " + entityType + " ID " + entityId + ": " + e.getMessage());
            return null;
        }

        if (atts == null || atts.isEmpty()) return null;

        VBox box = new VBox(6);
        box.setAlignment(javafx.geometry.Pos.TOP_RIGHT);
        box.setMaxWidth(Double.MAX_VALUE);
        // `-bg-main`, `-border-default` and `-secondary-color` are CSS looked-up colours, so they
        // only resolve if a stylesheet on the scene defines them.
        box.setStyle("-fx-background-color: -bg-main; -fx-background-radius: 8px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-padding: 8px;");

        Label title = new Label("📎 المرفقات (" + atts.size() + "):");
        title.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        javafx.scene.layout.FlowPane chipsPane = new javafx.scene.layout.FlowPane(8, 8);
        chipsPane.setAlignment(javafx.geometry.Pos.TOP_RIGHT);
        chipsPane.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // One chip per attachment, labelled with its file name; for example, three attachments
        // give the title count (3) and three chips.
        for (Attachment2 a : atts) {
            Button chip = new Button(a.getFileName());
            chip.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");
            // The hover styles replace the whole style string, so any change to the base style at
            // the line above must be repeated in both handlers.
            chip.setOnMouseEntered(e -> chip.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            chip.setOnMouseExited(e -> chip.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            
            chip.setOnAction(e -> {
                // Consuming the action stops the click from reaching handlers on enclosing nodes.
                e.consume();
                // An in-memory source file wins, and the stored path is used only when there is
                // none.
                File f = a.getSourceFile() != null ? a.getSourceFile() : new File(a.getFilePath());
                // Checks that the file exists on the FX thread first, so a missing file gives an
                // immediate warning and no background task.
                if (!f.exists()) {
                    Dialogs.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                    return;
                }

                // `Desktop.open` runs in a background task so the UI does not freeze. Its failures
                // return to the FX thread through `Platform.runLater`, because JavaFX dialogs must
                // be shown there.
                BackgroundTask.ofRunnable(() -> {
                    try {
                        java.awt.Desktop.getDesktop().open(f);
                    } catch (Exception ex) {
                        logger.error("Error opening attachment: " + f.getName() + " - " + ex.getMessage());
                        javafx.application.Platform.runLater(() -> {
                            Dialogs.showError("خطأ في فتح الملف", "تعذّر فتح الملف: " + ex.getMessage());
                        });
                    }
                }).setName("فتح المرفق: " + f.getName()).run();
            });
            
            chipsPane.getChildren().add(chip);
        }

        box.getChildren().addAll(title, chipsPane);
        // Consumes clicks anywhere in the box, including the gaps between chips, so they do not
        // trigger click handling on parent nodes.
        box.setOnMouseClicked(e -> e.consume());
        return box;
    }

    /**
     * These wrappers fit the `(args, event)` shape used when binding handlers. The event is
     * ignored, and each one only forwards its bound arguments.
     */
    private void handleOpenCompanyForEdit(Matter m,  ActionEvent event) {
        openCompanyForEdit(m);
    }

    private void handleShowCompanyDetails(Matter m,  ActionEvent event) {
        showCompanyDetails(m);
    }

    private void handleConfirmDeleteCompany(Matter m,  ActionEvent event) {
        confirmDeleteCompany(m);
    }

    private void handleEditCompany(Matter m,  ActionEvent event) {
        editCompany(m);
    }

    /**
     * Loads the next page once the last visible row is within the final three clients. For
     * example, with 20 clients, a last visible index of 17 gives 17 >= 17, which triggers
     * `loadMoreClients`. Any exception is logged at debug level only, so a failed check skips that
     * load attempt without telling the user.
     */
    private void handleScrollPosition(ActionEvent event) {
        try {
            int firstVisible = getFirstVisibleIndex();
            int lastVisible = getLastVisibleIndex();
            
            if (lastVisible >= clients.size() - 3 && !loading && hasMore) {
                loadMoreClients();
            }
        } catch (Exception e) {
            logger.debug("Error checking scroll position: {}", e.getMessage());
        }
    }

    /**
     * Static, because it only closes the dialog it was bound to; the event is unused.
     */
    private static void closeDialog(Dialog d,  ActionEvent event) {
        d.close();
    }

    private void handleOpenSelectedFile(ListView fileList,  ActionEvent event) {
        // The list is raw-typed, so its items must be `File` objects, or this cast throws.
        File sel = (File) fileList.getSelectionModel().getSelectedItem();
        if (sel != null) {
            openDocument(sel);
        } else {
            showWarning("لم يتم تحديد ملف", "الرجاء تحديد ملف لفتحه.");
        }
    }

    private void handleOpenOnDoubleClick(ListView fileList, MouseEvent event) {
        // Only double-clicks open the file; single clicks just change the selection.
        if (event.getClickCount() == 2) {
            File sel = (File) fileList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openDocument(sel);
            }
        }
    }

    /**
     * The cell shows only the file name, not the full path, and clears its text for empty or null
     * items so reused cells show no leftover name.
     */
    private ListCell createCell(ListView fileList) {
        return new ListCell<File>() {
            @Override
            protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setMinHeight(36);
                    setText(item.getName());
                }
            }
        };
    }

    /**
     * Result converter for the police-report edit dialog. It builds a new report only when the
     * pressed button is `type`, and any other button returns null. The id and case id are copied
     * from the original so the update targets the same record and case.
     */
    private static PoliceReport policeReportResultConverter(ButtonType type, PoliceReport p, TextField reportNumberField, HijriDatePicker reportDatePicker, TextField policeStationField, TextField officerNameField, HijriDatePicker incidentDatePicker, TextField reportingUnitField, TextField reportingRegionField, TextField reportingCityField, TextField reportingDistrictField, TextArea incidentDescriptionArea, TextArea notesArea, ButtonType buttonType) {
        if (buttonType == type) {
            PoliceReport updatedReport = new PoliceReport();
            updatedReport.setId(p.getId());
            updatedReport.setCaseId(p.getCaseId());
            updatedReport.setReportNumber(reportNumberField.getText());
            updatedReport.setReportDate((LocalDate) reportDatePicker.getValue());
            updatedReport.setPoliceStation(policeStationField.getText());
            updatedReport.setOfficerName(officerNameField.getText());
            // Keeps the original time of day and swaps only the date, using noon when the original
            // had no time. For example, an original time of 14:30 stays 14:30, and no original
            // gives 12:00. An empty picker leaves the incident time unset on the new report.
            if (incidentDatePicker.getValue() != null) {
                updatedReport.setIncidentDateTime(LocalDateTime.of((LocalDate) incidentDatePicker.getValue(), 
                    p.getIncidentDateTime() != null ? p.getIncidentDateTime().toLocalTime() : LocalTime.NOON));
            }

            updatedReport.setReportingUnit(reportingUnitField.getText());
            updatedReport.setReportingRegion(reportingRegionField.getText());
            updatedReport.setReportingCity(reportingCityField.getText());
            updatedReport.setReportingDistrict(reportingDistrictField.getText());
            updatedReport.setIncidentDescription(incidentDescriptionArea.getText());
            updatedReport.setNotes(notesArea.getText());
            return updatedReport;
        }
        return null;
    }

    private void handleEditJudicialSession(JudicialSession session, Lawsuit lawsuit,  ActionEvent event) {
        editJudicialSession(session, lawsuit);
    }

    private void handleAdministrativeTask(Lawsuit l,  ActionEvent event) {
        openAdministrativeTaskForm(l);
    }

    private void handleExecutionProcedure(Lawsuit l,  ActionEvent event) {
        openExecutionProcedureForm(l);
    }

    private void handleEditPoliceReport(PoliceReport report,  ActionEvent event) {
        showEditPoliceReportDialog(report);
    }

    private void handleAddPoliceReport(Lawsuit l,  ActionEvent event) {
        showAddPoliceReportDialog(l);
    }

    private void handleDeleteProsecutionInvestigation(ProsecutionInvestigation i, Lawsuit l,  ActionEvent event) {
        deleteProsecutionInvestigation(i, l);
    }

    private void handleEditProsecutionInvestigation(ProsecutionInvestigation i, Lawsuit l,  ActionEvent event) {
        editProsecutionInvestigation(i, l);
    }

    private void handleAddProsecutionInvestigation(Lawsuit l,  ActionEvent event) {
        openAddProsecutionInvestigationDialog(l);
    }

    private void handleNewJudicialSession(Lawsuit l,  ActionEvent event) {
        openNewJudicialSessionForm(l);
    }

    /**
     * Flips `visible` and `managed` together so a hidden section also gives up its layout space.
     * The arrow tracks the state: a visible box becomes hidden and shows ▶, and a hidden box
     * becomes visible and shows ▼.
     */
    private static void toggleVisibility(VBox box, Label arrow,  MouseEvent event) {
        boolean isVisible = box.isVisible();
        box.setVisible(!isVisible);
        box.setManaged(!isVisible);
        arrow.setText(isVisible ? "▶" : "▼");
    }

    private void handleAddLitigant(Lawsuit lawsuit,  ActionEvent event) {
        openAddLitigantDialog(lawsuit);
    }

    private void handleConfirmDeleteJudgment(Judgment j, Lawsuit lawsuit,  ActionEvent event) {
        confirmDeleteJudgment(j, lawsuit);
    }

    private void handleOpenJudgmentDocument(Judgment j,  ActionEvent event) {
        openJudgmentDocument(j);
    }

    private void handleAddJudgment(Lawsuit lawsuit,  ActionEvent event) {
        openAddJudgmentDialog(lawsuit);
    }

    private void handleConfirmDeleteExpert(Expert expert, Lawsuit lawsuit,  ActionEvent event) {
        confirmDeleteExpert(expert, lawsuit);
    }

    private void handleEditExpert(Expert expert, Lawsuit lawsuit,  ActionEvent event) {
        openEditExpertDialog(expert, lawsuit);
    }

    private void handleAddExpert(Lawsuit lawsuit,  ActionEvent event) {
        openAddExpertDialog(lawsuit);
    }

    /**
     * The `FromSection` variants call the same dialogs as the direct handlers; they differ only in
     * which lawsuit is bound when the handler is attached.
     */
    private void handleAddJudgmentFromSection(Lawsuit c,  ActionEvent event) {
        openAddJudgmentDialog(c);
    }

    private void handleAddExpertFromSection(Lawsuit c,  ActionEvent event) {
        openAddExpertDialog(c);
    }

    private void handleAdministrativeTaskFromSection(Lawsuit c,  ActionEvent event) {
        openAdministrativeTaskForm(c);
    }

    private void handleExecutionProcedureFromSection(Lawsuit c,  ActionEvent event) {
        openExecutionProcedureForm(c);
    }

    private void handleAddPoliceReportFromSection(Lawsuit c,  ActionEvent event) {
        showAddPoliceReportDialog(c);
    }
}
