/*
 * Builds the JavaFX views of the lawsuit entry screen: client details, litigant cards, judicial
 * session cards, execution procedure cards and investigation cards. Each view is rebuilt from the
 * observable lists held in fields. Session add and edit go through a modal FXML form. Its listener
 * writes the result back into the sessions list and re-renders it. If the lawsuit already has a
 * positive id, the listener also saves the session through the DAO; otherwise the session stays
 * only in memory. Edit and delete buttons receive the item and its list index, delete paths can
 * pass through a confirmation dialog, and feedback appears as short-lived toast windows placed
 * over the save button's window.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.Client;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.Formats;
import com.example.demo.utilities.BackgroundTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {

    /**
     * Source for renderLitigantCards. When this list is null or empty, the method shows an empty
     * placeholder card instead of litigant cards.
     */
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private ObservableList<LegalCase2> executionProcedures = FXCollections.observableArrayList();
    /**
     * Positions in this list are the indices that session cards pass to their edit and delete
     * handlers. The form listener replaces the entry at a non-negative index and appends when the
     * index is negative.
     */
    private ObservableList<JudicialSession> sessions = FXCollections.observableArrayList();
    /**
     * A session is written to the database at once only when this is non-null and has an id
     * greater than zero. Otherwise the session is held in the list until the case itself is saved.
     */
    private Lawsuit lawsuit;
    /**
     * While this is null, showClientDetails returns without touching the labels, so they keep
     * whatever text they already had.
     */
    private Client client;
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    /**
     * Injected from FXML. Every render method checks its container for null and returns early, so
     * calling a render method before injection does nothing instead of throwing.
     */
    @FXML private VBox litigantsCardsContainer;
    @FXML private Label clientNameDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private VBox sessionsListContainer;
    @FXML private VBox executionProceduresListContainer;
    /**
     * The scene window of this button owns the session dialog and is the reference point for
     * placing toasts.
     */
    @FXML private Button saveButton;

    private final LawsuitDao3 dao = new DatabaseFacade();

    /**
     * إنشاء بطاقة لإجراءات التحقيق (Prosecution Investigation)
     */
    private Node createExecutionCard(ProsecutionInvestigation item, int index) {
        // The index is passed unchanged to the edit and delete handlers, so it must match the
        // item's position in whatever list the caller rendered from.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // معلومات التحقيق
        VBox infoBox = new VBox(8);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        // The heading number falls back from the case reference to the investigation number, then
        // to a placeholder. A string of only spaces counts as missing: a reference of "  " with
        // number "12" shows "12". This method does not try the investigation code or trim the
        // value, as resolveCaseNumber does.
        String caseNumber = item.getCaseReference();
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = item.getInvestigationNumber();
        }
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = "غير محدد";
        }
        Label caseNumberLabel = new Label("تحقيق رقم: " + caseNumber);
        caseNumberLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // The prosecutor name always appears, or a placeholder if it is missing. Date and status
        // are appended with " | " separators only when present, so a record with only a prosecutor
        // yields one field.
        String infoText = "وكيل النيابة: " + (item.getProsecutorName() != null ? item.getProsecutorName() : "غير محدد");
        if (item.getInvestigationDate() != null) {
            infoText += " | التاريخ: " + item.getInvestigationDate().format(Formats.DATE_FORMAT);
        }
        if (item.getInvestigationStatus() != null && !item.getInvestigationStatus().isEmpty()) {
            infoText += " | الحالة: " + item.getInvestigationStatus();
        }

        Label infoLabel = new Label(infoText);
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoBox.getChildren().addAll(caseNumberLabel, infoLabel);

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        Button editButton = createActionButton("تعديل", "#17a2b8", "✏️");
        editButton.setOnAction(e -> editInvestigation(item, index, e));
        Button deleteButton = createActionButton("حذف", "#dc3545", "🗑️");
        deleteButton.setOnAction(e -> deleteInvestigation(item, index, e));
        actionsBox.getChildren().addAll(editButton, deleteButton);

        card.getChildren().addAll(infoBox, actionsBox);
        return card;
    }

    /**
     * تحميل البطاقات في الخلفية
     */
    private void loadCardsInBackground() {
        // The task body only sleeps 100 ms. The three list refreshes are deferred to the success
        // callback. On interruption the interrupt flag is restored and the runnable ends normally,
        // so the callback can still fire.
        BackgroundTask.ofRunnable(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).setName("تحضير بطاقات البيانات")
          .onSuccess(v -> {
              refreshPoliceReports();
              refreshAdminTasks();
              refreshProsecutionInvestigationsList();
          }).run();
    }
    /**
     * تحديث عرض المعلومات الأساسية
     */
    private void refreshAll() {
        // Refreshes only the client header and the litigant cards. Sessions and execution
        // procedures are re-rendered by their own methods.
        showClientDetails();
        renderLitigantCards();
    }

    /**
     * عرض تفاصيل الموكل
     */
    private void showClientDetails() {
        if (client == null) return;

        if (clientNameDisplay != null) {
            clientNameDisplay.setText(client.getName() != null ? client.getName() : "-");
            clientNameDisplay.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        }

        if (clientPhoneDisplay != null) {
            clientPhoneDisplay.setText(client.getPhone() != null ? client.getPhone() : "-");
        }

        // Both labels must exist, because they are always set together: the national ID wins over
        // the commercial register, and the type label names whichever value is shown. With neither
        // present, a dash and a generic caption are shown.
        if (clientIdDisplay != null && clientIdTypeDisplay != null) {
            if (client.getNationalId() != null && !client.getNationalId().isEmpty()) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي:");
            } else if (client.getCommercialRegister() != null && !client.getCommercialRegister().isEmpty()) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري:");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("الهوية:");
            }
        }
    }

    /**
     * عرض بطاقات الخصوم
     */
    private void renderLitigantCards() {
        if (litigantsCardsContainer == null) return;

        // الإبقاء على صف عنوان "الخصوم" فقط
        litigantsCardsContainer.getChildren().removeIf(node ->
                !(node instanceof HBox) ||
                        !((HBox)node).getChildren().stream().anyMatch(n ->
                                n instanceof Label && ((Label)n).getText().equals("الخصوم"))
        );

        if (litigants == null || litigants.isEmpty()) {
            addEmptyLitigantsCard();
            return;
        }

        // Litigant cards get 1-based numbers (i + 1) computed here. createSessionCard instead
        // receives the 0-based index and adds one itself.
        for (int i = 0; i < litigants.size(); i++) {
            Litigant litigant = litigants.get(i);
            VBox litigantCard = createLitigantCard(litigant, i + 1);

            // The fade is started before the card is attached. The card begins at opacity 0 and
            // reaches 1 over 300 ms once shown.
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), litigantCard);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();

            litigantsCardsContainer.getChildren().add(litigantCard);
        }
    }

    private void openSessionForm(JudicialSession session, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-judicial-session-form.fxml")
            );
            // A failing load throws IOException. The catch at the end logs it and shows an error
            // dialog instead of opening the form.
            Parent root = loader.load();

            AddJudicialSessionFormController formController = loader.getController();
            // A null session means add mode: the form opens empty and callers pass a negative
            // index so that onSave appends.
            if (session != null) {
                formController.setSession(session);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            // An owner is set only when the save button is already in a scene. Without one the
            // dialog is unowned but still blocks the whole application.
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(session == null ? "إضافة جلسة قضائية" : "تعديل جلسة قضائية");
            dialog.setScene(new Scene(root));
            ThemeManager.applyThemeToScene(dialog.getScene());

            formController.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession updatedSession) {
                    // The form's attachment lists are copied into new ArrayLists, so later changes
                    // inside the form do not alter the stored session.
                    updatedSession.setDocuments(new ArrayList<>(formController.getAttachments()));
                    updatedSession.setRelatedDocuments(new ArrayList<>(formController.getPendingAttachments()));

                    // A non-negative index replaces that entry: editing the second card passes 1,
                    // so sessions[1] is overwritten. A negative index appends the new session.
                    if (index >= 0) {
                        sessions.set(index, updatedSession);
                    } else {
                        sessions.add(updatedSession);
                    }

                    // Re-rendering before any database write means the card list reflects the
                    // change even if the save below fails.
                    renderSessions();

                    // An update is issued only when editing a session that already has a database
                    // id. An edited session with id 0 is inserted instead. On SQLException the
                    // session stays in the list and a warning toast says it will be saved with the
                    // case.
                    if (lawsuit != null && lawsuit.getId() > 0) {
                        try {
                            updatedSession.setLawsuitId(lawsuit.getId());
                            if (index >= 0 && updatedSession.getId() > 0) {
                                dao.updateSession(updatedSession);
                            } else {
                                dao.addSession(updatedSession, lawsuit.getId());
                            }
                            showToast("تم حفظ الجلسة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save judicial session immediately", e);
                            showToast("تم إضافة الجلسة محلياً - ستُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        showToast("ستُحفظ الجلسة في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    // The dialog closes after the save handling whether or not the database write
                    // succeeded.
                    dialog.close();
                }

                @Override
                public void onCancel() {
                    dialog.close();
                }
            });

            // Blocks until onSave or onCancel closes the dialog.
            dialog.showAndWait();

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج الجلسة القضائية.", e);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية", e.getMessage());
        }
    }

    /**
     * عرض الجلسات
     */
    private void renderSessions() {
        if (sessionsListContainer == null) return;

        // Clears everything, adds a header with the current count, then adds one card per session.
        // Indices are reassigned on every render, so buttons always carry the session's current
        // position.
        sessionsListContainer.getChildren().clear();

        HBox header = createSectionHeader("الجلسات المضافة", sessions.size());
        sessionsListContainer.getChildren().add(header);

        for (int i = 0; i < sessions.size(); i++) {
            JudicialSession session = sessions.get(i);
            HBox sessionCard = createSessionCard(session, i);

            // Each card slides in from 50 px to the left while fading in. Both 300 ms animations
            // run together through the parallel transition.
            TranslateTransition translateTransition = new TranslateTransition(Duration.millis(300), sessionCard);
            translateTransition.setFromX(-50);
            translateTransition.setToX(0);

            FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), sessionCard);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);

            ParallelTransition parallelTransition = new ParallelTransition(translateTransition, fadeTransition);
            parallelTransition.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }

    private HBox createSessionCard(JudicialSession session, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // رقم الجلسة
        StackPane numberPane = new StackPane();
        Circle numberCircle = new Circle(25);
        numberCircle.setFill(Color.web("#3498db"));
        // Display number is the 0-based index plus one, so the first session shows 1.
        Label sessionNumber = new Label(String.valueOf(index + 1));
        sessionNumber.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        numberPane.getChildren().addAll(numberCircle, sessionNumber);

        // معلومات الجلسة
        VBox infoBox = new VBox(8);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        HBox dateBox = new HBox(8);
        dateBox.setAlignment(Pos.CENTER_RIGHT);
        Label dateIcon = new Label("📅");
        dateIcon.setStyle("-fx-font-size: 14px;");
        Label dateLabel = new Label(session.getSessionDate() != null ? session.getSessionDate().format(Formats.DATE_FORMAT) : "غير محدد");
        dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        dateBox.getChildren().addAll(dateLabel, dateIcon);
        infoBox.getChildren().add(dateBox);

        if (session.getJudgeName() != null && !session.getJudgeName().isEmpty()) {
            HBox judgeBox = createInfoRow("🧑‍⚖️", "القاضي: " + session.getJudgeName());
            infoBox.getChildren().add(judgeBox);
        }

        if (session.getNextSessionDate() != null) {
            HBox nextSessionBox = createInfoRow("⏭️", "الجلسة القادمة: " + session.getNextSessionDate().format(Formats.DATE_FORMAT));
            infoBox.getChildren().add(nextSessionBox);
        }

        if (session.getDecision() != null && !session.getDecision().isEmpty()) {
            HBox decisionBox = new HBox(8);
            decisionBox.setAlignment(Pos.CENTER_RIGHT);
            Label decisionIcon = new Label("📝");
            decisionIcon.setStyle("-fx-font-size: 12px;");
            // Decisions longer than 50 characters are cut to their first 50 plus "...". For
            // example, an 80-character decision shows 50 characters and the ellipsis. Shorter ones
            // are shown whole.
            String shortDecision = session.getDecision().length() > 50 ?
                    session.getDecision().substring(0, 50) + "..." : session.getDecision();
            Label decisionLabel = new Label(shortDecision);
            decisionLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #495057; -fx-font-style: italic;");
            decisionLabel.setWrapText(true);
            decisionBox.getChildren().addAll(decisionLabel, decisionIcon);
            infoBox.getChildren().add(decisionBox);
        }

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER);

        Button editBtn = createActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> editSession(session, index, e));

        Button deleteBtn = createActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> deleteSession(session, index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        // Hover handlers swap the card's style in and back out.
        card.setOnMouseEntered(e -> highlightCard(card, e));
        card.setOnMouseExited(e -> resetCardStyle(card, e));

        // Child order is number badge, vertical separator, details, then buttons. The details box
        // is the one set to grow and take spare width.
        card.getChildren().addAll(numberPane, new Separator(Orientation.VERTICAL), infoBox, actionsBox);
        return card;
    }

    /**
     * عرض إجراءات التنفيذ
     */
    private void renderExecutionProcedures() {
        if (executionProceduresListContainer == null) return;

        executionProceduresListContainer.getChildren().clear();

        // The header count is the list size at render time, so it is recomputed on every call.
        HBox header = createSectionHeader("طلبات التنفيذ المضافة", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(header);

        for (int i = 0; i < executionProcedures.size(); i++) {
            LegalCase2 procedure = executionProcedures.get(i);
            VBox procedureCard = createExecutionProcedureCard(procedure, i);

            FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), procedureCard);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    private Button createActionButton(String text, String color, String icon) {
        // The icon is placed before the text, and the colour is inserted into the inline style
        // with String.format. Hover handlers are attached so every action button highlights the
        // same way.
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 11px; -fx-padding: 5 10; " +
                        "-fx-background-radius: 15; -fx-cursor: hand; " +
                        "-fx-font-weight: bold;",
                color
        ));
        button.setOnMouseEntered(e -> highlightButton(button, e));
        button.setOnMouseExited(e -> resetButtonStyle(button, e));
        return button;
    }

    /**
     * Each call creates a new transparent, always-on-top stage, so several toasts can be on screen
     * at once.
     */
    private void showToast(String message, String color) {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);

        VBox toastBox = new VBox(10);
        toastBox.setAlignment(Pos.CENTER);
        toastBox.setStyle(String.format(
                "-fx-background-color: %s; " +
                        "-fx-padding: 15 25; " +
                        "-fx-background-radius: 25; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);",
                color
        ));

        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        toastBox.getChildren().add(messageLabel);

        Scene scene = new Scene(toastBox);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        // Places the toast relative to the main window: x is window x plus half its width minus
        // 100, and y is 50 px below the window's top. A window at x=200 with width 800 gives
        // x=500. If the button has no scene, the stage uses its default position.
        if (saveButton.getScene() != null) {
            Window mainWindow = saveButton.getScene().getWindow();
            stage.setX(mainWindow.getX() + mainWindow.getWidth() / 2 - 100);
            stage.setY(mainWindow.getY() + 50);
        }

        stage.show();

        // The toast is fully visible for the 1-second pause, then fades over 2 seconds. When the
        // fade finishes, the stage is closed, about 3 seconds after show.
        FadeTransition ft = new FadeTransition(Duration.seconds(2), toastBox);
        ft.setFromValue(1.0);
        ft.setToValue(0.0);
        ft.setOnFinished(e -> closeToast(stage, e));

        PauseTransition delay = new PauseTransition(Duration.seconds(1));
        delay.setOnFinished(e -> startFade(ft, e));
        delay.play();
    }

    /**
     * Tries the case reference, then the investigation number, then the investigation code, and
     * returns the first non-blank value trimmed. For example, a null reference, a number of " "
     * and a code of " A7 " give "A7". Returns null for a null item or when all three are blank.
     */
    private String resolveCaseNumber(ProsecutionInvestigation item) {
        if (item == null) return null;

        String caseNumber = item.getCaseReference();
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = item.getInvestigationNumber();
        }
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = item.getInvestigationCode();
        }

        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            return null;
        }

        return caseNumber.trim();
    }

    /**
     * Runs the action only when the user presses the custom delete button. Cancel or closing the
     * dialog leaves everything unchanged.
     */
    private void confirmAction(String title, String message, Runnable action) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.getDialogPane().setStyle(
                "-fx-background-color: white; " +
                        "-fx-font-family: 'Segoe UI';"
        );

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // The result is compared by identity with this call's delete ButtonType instance, which
        // the alert returns when that button is pressed.
        if (result.isPresent() && result.get() == deleteButton) {
            action.run();
        }
    }

    /**
     * The number badge shows whatever number the caller passes. renderLitigantCards passes
     * positions starting at 1.
     */
    private VBox createLitigantCard(Litigant litigant, int number) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");
        card.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 12; -fx-background-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");

        HBox nameRow = new HBox(10);
        nameRow.setAlignment(Pos.CENTER_RIGHT);

        Label numberLabel = new Label(String.valueOf(number));
        numberLabel.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; " +
                "-fx-padding: 2 6; -fx-background-radius: 12; -fx-font-size: 11px;");

        Label nameLabel = new Label(litigant.getName());
        nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        nameRow.getChildren().addAll(nameLabel, numberLabel);
        card.getChildren().add(nameRow);

        // Phone and address rows are added only when those fields are non-empty, so cards differ
        // in height.
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createInfoRow("📱", litigant.getPhone());
            card.getChildren().add(phoneRow);
        }

        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            // Addresses longer than 30 characters are cut to their first 30 plus "...".
            HBox addressRow = createInfoRow("📍", litigant.getAddress().length() > 30 ?
                    litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress());
            card.getChildren().add(addressRow);
        }

        return card;
    }

    /**
     * Builds a small row where the text label comes before the icon, the same order used for the
     * date and decision rows in session cards. The text wraps, so long values grow the row in
     * height instead of widening it.
     */
    private HBox createInfoRow(String icon, String text) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_RIGHT);
        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 11px;");
        Label textLabel = new Label(text);
        textLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d;");
        textLabel.setWrapText(true);
        row.getChildren().addAll(textLabel, iconLabel);
        return row;
    }

}
