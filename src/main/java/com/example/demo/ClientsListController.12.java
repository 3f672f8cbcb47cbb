/*
 * Manages a client's detail screen in a JavaFX desktop app: it copies attachment files for the
 * client, opens or creates the client's attachments folder, lists the client's companies and
 * registrations as cards, and navigates to the company and commercial-register forms. The client's
 * companies come from the DatabaseFacade repository and are turned into card nodes by
 * buildCompanyCard, which uses createStatusBadge and expiryStyle for colouring. Attachment copying
 * runs on the cached executor and hands results back to the JavaFX thread. Navigation methods
 * first put the client and some keys into the shared SessionManager builder, then swap the scene
 * of the window that holds rootPane.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Client;
import com.example.demo.model.Matter;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML private BorderPane rootPane;
    @FXML private TilePane attachmentsContainer;
    @FXML private VBox companiesContainer;
    @FXML private Label companiesCountLabel;
    /**
     * Holds a title, two descriptions and the file they describe; all fields are final and set
     * once by the constructor.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String description2;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    private Client client;

    /**
     * Read by loadCompanies to fetch the client's companies; the SQL runs on whatever thread calls
     * loadCompanies.
     */
    private final LawsuitDao3 caseRepository = new DatabaseFacade();
    private final FileManager attachmentService = new FileManager();

    /**
     * Cached pool that creates threads on demand, so several attachment copies started close
     * together each get a worker instead of waiting in a queue.
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool();

    /**
     * Shows a progress box, copies the files off the JavaFX thread, then removes the box and
     * refreshes the list on the JavaFX thread whether the copy succeeds or fails.
     */
    private void addAttachments(List<File> files) {
        // Built before the async work starts, so the count is the list size at call time; for 3
        // files the message reports 3.
        String successMessage = "تمت إضافة " + files.size() + " ملف(ات) بنجاح للموكل.";

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(200);
        Label statusLabel = new Label("جاري نسخ الملفات...");
        VBox progressBox = new VBox(5, statusLabel, progressBar);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setPadding(new Insets(10));
        // Index 0 puts the progress box ahead of the existing attachment tiles so it shows first.
        attachmentsContainer.getChildren().add(0, progressBox);

        CompletableFuture.supplyAsync(() -> {
            try {
                int totalFiles = files.size();
                // Runs zero times for an empty list, so totalFiles is never used as a divisor when
                // it is 0.
                for (int i = 0; i < files.size(); i++) {
                    // The lambda below needs an effectively final copy of the loop index; for i =
                    // 1 of 4 the label reads file 2 of 4.
                    final int progress = i;
                    File file = files.get(i);
                    // Label updates are posted to the JavaFX thread because this loop runs on an
                    // executor thread.
                    Platform.runLater(() -> {
                        double progressValue = (double) progress / totalFiles;
                        statusLabel.setText(String.format("جاري نسخ الملف %d من %d", progress + 1, totalFiles));
                    });
                }

                // All files are copied in this one call after the loop; any IOException fails the
                // whole batch and is rethrown unchecked so the future completes exceptionally.
                attachmentService.addClientAttachments(client, files);
                return files.size();

            } catch (IOException e) {
                throw new RuntimeException("فشل في إضافة بعض أو كل المرفقات: " + e.getMessage(), e);
            }
        }, executor).thenAcceptAsync(count -> {
            attachmentsContainer.getChildren().remove(progressBox);
            showInfo("نجاح", successMessage);
            refreshAttachments();
        }, Platform::runLater).exceptionally(ex -> {
            // The exceptionally callback may run on a worker thread, so all UI work is posted back
            // to the JavaFX thread.
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().remove(progressBox);
                logger.error("Error during addAttachments: " + ex.getMessage());
                showError("خطأ في الإضافة", ex.getMessage());
                refreshAttachments();
            });
            return null;
        });
    }

    @FXML
    private void handleOpenAttachmentFolder() {
        // Null and empty folder paths are both rejected before any File is built, so new File
        // never sees an empty path here.
        if (client == null || client.getAttachmentsFolder() == null || client.getAttachmentsFolder().isEmpty()) {
            showWarning("لم يتم تحديد موكل/مجلد", "الرجاء تحديد موكل له مجلد مرفقات محدد.");
            return;
        }

        File targetDir = new File(client.getAttachmentsFolder());

        // A path that exists but is a regular file falls to the else branch; createDirectories
        // then throws an IOException, which is reported as a creation failure.
        if (targetDir.exists() && targetDir.isDirectory()) {
            openFile(targetDir);
        } else {
            // Closing the dialog without choosing leaves result empty, which is treated the same
            // as Cancel.
            Optional<ButtonType> result = showConfirmation("المجلد غير موجود",
                    " مجلد المرفقات المحدد غير موجود: " + targetDir.getPath() + " هل ترغب في إنشائه الآن؟");

            if (result.isPresent() && result.get() == ButtonType.OK) {
                try {
                    // Creates any missing parent folders as well, and does nothing when the full
                    // directory path already exists.
                    Files.createDirectories(targetDir.toPath());
                    showInfo("تم الإنشاء", "تم إنشاء المجلد بنجاح. يمكنك الآن إضافة مرفقات.");
                    // Called before opening the folder so the button state matches the
                    // now-existing directory.
                    updateOpenFolderButton();
                    openFile(targetDir);
                } catch (IOException e) {
                    showError("فشل الإنشاء", "لم يتمكن من إنشاء المجلد: " + e.getMessage());
                }
            }
        }
    }

    private void openFile(File file) {
        // Returns without any message when the platform has no Desktop support or no file is
        // given.
        if (!Desktop.isDesktopSupported() || file == null) {
            return;
        }

        BackgroundTask.ofRunnable(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                // Errors are posted to the JavaFX thread so the dialog is shown there no matter
                // which thread runs the open call.
                Platform.runLater(() -> showError("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage()));
            }
        }).run();
    }

    /**
     * Load companies associated with this client
     */
    private void loadCompanies() {
        // companiesContainer is checked because this may run before FXML injection or on a layout
        // without that box.
        if (client == null || companiesContainer == null) return;

        try {
            List<Matter> companies = caseRepository.getCompaniesByClientId(client.getId());

            // Clearing before rebuilding lets repeated calls replace the cards instead of
            // appending duplicates.
            companiesContainer.getChildren().clear();
            // The count label is optional; on a SQL failure it keeps whatever count it showed
            // before.
            if (companiesCountLabel != null) {
                companiesCountLabel.setText("(" + companies.size() + ")");
            }

            if (companies.isEmpty()) {
                Label emptyLabel = new Label("لا توجد شركات أو سجلات تجارية مسجلة لهذا الموكل");
                emptyLabel.getStyleClass().add("placeholder-text");
                companiesContainer.getChildren().add(emptyLabel);
            } else {
                for (Matter company : companies) {
                    companiesContainer.getChildren().add(buildCompanyCard(company));
                }
            }
            logger.info("Loaded {} companies for client {}", companies.size(), client.getId());

        } catch (SQLException e) {
            logger.error("Error loading client companies", e);
            companiesContainer.getChildren().clear();
            Label errorLabel = new Label("خطأ في تحميل الشركات");
            errorLabel.getStyleClass().add("error-text");
            companiesContainer.getChildren().add(errorLabel);
        }
    }

    /**
     * Create status badge for company
     */

private Label createStatusBadge(Matter matter) {
    Label badge = new Label();
    badge.getStyleClass().addAll("badge", "status-badge");

    // The external reference doubles as the status text; the explicit status checks run before the
    // formation check, so a formation marked expired still gets the danger badge.
    String status = matter.getExternalRef();
    if ("قيد الاستخراج".equals(status)) {
        badge.setText("قيد الاستخراج");
        // Info Color (Blue-ish)
        badge.setStyle("-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-info-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if ("ساري".equals(status) || "نشط".equals(status)) {
        badge.setText("ساري");
        // Success Color
        badge.setStyle("-fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-success-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if ("منتهي".equals(status)) {
        badge.setText("منتهي");
        // Danger Color
        badge.setStyle("-fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-danger-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if ("قيد التجديد".equals(status)) {
        badge.setText("قيد التجديد");
        // Warning Color
        badge.setStyle("-fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-warning-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if (matter.isCompanyFormation() || matter.hasFinancialDetails()) {
        badge.setText("مؤسسة");
        // Secondary/Primary Light
        badge.setStyle("-fx-background-color: -secondary-light; -fx-text-fill: -secondary-color; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -secondary-color; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else {
        // Shows the raw status when it has text, else a placeholder; this neutral style has no
        // border, unlike the others.
        badge.setText(status != null && !status.isEmpty() ? status : "غير محدد");
        // Neutral Color
        badge.setStyle("-fx-background-color: #f1f5f9; -fx-text-fill: #64748b; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10;");
    }

    return badge;
}
    /**
     * Open AddCommercialRegisterController for editing company details
     */
    private void openCompanyForEdit(Matter company) {
        try {
            SessionManager session = SessionManager.getInstance();
            LawsuitBuilder builder = session.getBuilder();
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }
            // Unlike the add handlers, a missing client is allowed here; the builder then keeps
            // whatever plaintiff it already had.
            if (client != null) {
                builder.withPlaintiff(client);
            }
            session.putData("editCompanyId", company.getId());
            session.putData("navigationOrigin", "ClientsListController");

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-commercial-register.fxml")
            );
            Parent root = loader.load();

            // rootPane must already be in a scene shown in a Stage; the whole window content is
            // replaced by the loaded form.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));

            logger.info("Navigated to AddCommercialRegisterController from ClientsListController for company: {}",
                    company.getId());
        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showError("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري: " + e.getMessage());
        }
    }
    /**
     * Builds one card: a header with type label, status badge and action buttons, then the name, a
     * separator and a details grid whose rows depend on whether the matter is a company formation.
     */
    private Node buildCompanyCard(Matter company) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("company-card");

        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // The formation flag picks both the icon and the type label colour below.
        String emoji = company.isCompanyFormation() ? "🏢" : "📋";
        Label typeLabel = new Label(emoji + " " + company.getMatterType());
        typeLabel.getStyleClass().add("company-type-label");

        if (company.isCompanyFormation()) {
            // Company formation (Green)
            typeLabel.setStyle("-fx-text-fill: -status-success-strong; -fx-font-weight: bold;");
        } else {
            // Other matters (Blue)
            typeLabel.setStyle("-fx-text-fill: -status-info-strong; -fx-font-weight: bold;");
        }

        Label statusBadge = createStatusBadge(company);

        HBox badgesBox = new HBox(8);
        badgesBox.setAlignment(Pos.CENTER_LEFT);
        badgesBox.getChildren().addAll(typeLabel, statusBadge);
        // Letting the badges box grow pushes the buttons to the end of the header row.
        HBox.setHgrow(badgesBox, Priority.ALWAYS);

        // Add "Edit" button for companies
        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> editCompanyAction(company, e));

        // Add "Delete" button
        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> deleteCompanyAction(company, e));
        Button viewButton= new Button("عرض");
        viewButton.getStyleClass().add("view-button-small");
        viewButton.setOnAction(e -> viewCompanyAction(company, e));

        // The badges go in first, then the optional issue button, then view, edit and delete,
        // which fixes their order in the row.
        headerRow.getChildren().addAll(badgesBox);
        // show "Issue/Complete" button only for pending, incomplete
        boolean isPending = (company.isCompanyFormation() || company.hasFinancialDetails())
                && !"ساري".equals(company.getExternalRef())
                && !"نشط".equals(company.getExternalRef());

        if (isPending) {
            Button issueBtn = new Button("إصدار/استكمال سجل تجاري");
            issueBtn.setStyle("-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; " +
                    "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; " +
                    "-fx-border-color: -status-info-strong; -fx-border-width: 0.8; " +
                    "-fx-border-radius: 4; -fx-background-radius: 4; -fx-cursor: hand;");
            issueBtn.setOnAction(e -> issueCompanyAction(company, e));
            headerRow.getChildren().add(issueBtn);
        }

        headerRow.getChildren().addAll(viewButton, editButton, deleteButton);


        Label nameLabel = new Label(company.getDisplayName());
        nameLabel.getStyleClass().add("company-name-label");
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15);
        detailsGrid.setVgap(5);

        // Incremented only when a row is actually added, so skipped fields leave no empty grid
        // rows; with no name-independent fields set the grid stays empty.
        int row = 0;

        if (company.isCompanyFormation()) {
            if (company.getCourtName() != null && !company.getCourtName().isEmpty()) {
                // For formations the court name field is shown under the legal-form label and the
                // reference number under the manager label.
                addGridRow(detailsGrid, row++, "الشكل القانوني:", company.getCourtName());
            }
            // Zero or negative amounts are hidden; 5000 is shown as 5000.00 followed by the
            // currency text.
            if (company.getClaimAmount() > 0) {
                addGridRow(detailsGrid, row++, "رأس المال:", String.format("%.2f %s", company.getClaimAmount(), company.getCurrency()));
            }
            if (company.getReferenceNumber() != null && !company.getReferenceNumber().isEmpty()) {
                addGridRow(detailsGrid, row++, "المدير:", company.getReferenceNumber());
            }
        } else {
            if (company.getRegistryNumber() != null && !company.getRegistryNumber().isEmpty()) {
                addGridRow(detailsGrid, row++, "رقم السجل:", company.getRegistryNumber());
            }
            if (company.getClosedDate() != null) {
                LocalDate expiryDate = company.getClosedDate();
                String colorStyle = expiryStyle(expiryDate);
                Label dateLabel = new Label(expiryDate.toString());
                dateLabel.setStyle(colorStyle);
                // The date is added as a styled Label instead of plain text so expiryStyle can
                // colour it.
                addDetailRow(detailsGrid, row++, "تاريخ الانتهاء:", dateLabel);
            }
            if (company.getStreetAddress() != null && !company.getStreetAddress().isEmpty()) {
                // For non-formation matters the street address field is shown under the tax-card
                // label.
                addGridRow(detailsGrid, row++, "رقم البطاقة الضريبية:", company.getStreetAddress());
            }
        }

        card.getChildren().addAll(headerRow, nameLabel, new Separator(), detailsGrid);
        return card;
    }

    /**
     * Picks the date colour: past dates are danger, dates up to 29 days ahead are warning, later
     * ones success; with today D, D itself and D+29 are warning, D+30 is success because isBefore
     * is strict.
     */
    private String expiryStyle(LocalDate expiryDate) {
        LocalDate now = LocalDate.now();
        if (expiryDate.isBefore(now)) return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;";
        if (expiryDate.isBefore(now.plusDays(30))) return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;";
        return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;";
    }

    @FXML
    private void handleAddCompanyEstablishment() {
        // A client is required here because the builder below is always given it as plaintiff.
        if (client == null) {
            showWarning("خطأ", "يجب تحديد موكل أولاً");
            return;
        }
        try {
            SessionManager session = SessionManager.getInstance();
            // Reuses the session's builder if one exists so earlier session data survives;
            // otherwise a new session is started to create one.
            LawsuitBuilder builder = session.getBuilder();
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }
            builder.withPlaintiff(client);
            // Stored so the target form can know which screen it was opened from; no company id is
            // stored, unlike the edit path.
            session.putData("navigationOrigin", "ClientsListController");
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-company-establishment.fxml")
            );
            Parent root = loader.load();

            // Replaces the current window's scene, so this screen's nodes are dropped once the
            // form is shown.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));

            logger.info("Navigated to AddCompanyEstablishmentController for client: {}", client.getId());
        } catch (IOException e) {
            logger.error("Failed to navigate to company establishment", e);
            showError("خطأ", "حدث خطأ أثناء الانتقال لصفحة تأسيس الشركة: " + e.getMessage());
        }
    }

    @FXML
    private void handleAddCommercialRegister() {
        // Same flow as handleAddCompanyEstablishment, but it loads the commercial register form
        // instead.
        if (client == null) {
            showWarning("خطأ", "يجب تحديد موكل أولاً");
            return;
        }

        try {
            SessionManager session = SessionManager.getInstance();
            LawsuitBuilder builder = session.getBuilder();
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }
            builder.withPlaintiff(client);
            session.putData("navigationOrigin", "ClientsListController");
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-commercial-register.fxml")
            );
            // An IOException from loading leaves the current scene in place and shows an error
            // dialog, though the builder and session data set above stay changed.
            Parent root = loader.load();

            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));

            logger.info("Navigated to AddCommercialRegisterController for client: {}", client.getId());

        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showError("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري: " + e.getMessage());
        }
    }

}
