/*
 * Controller of document-library.fxml, the office's library of legal documents. It lists the
 * stored documents from a DocumentLibraryService snapshot with instant search, and edits one
 * document at a time in a RichLegalEditor: a new document starts from a DocumentKind template,
 * filled with the chosen lawsuit, client and stage (or left with its ${...} variables when no
 * lawsuit or client is chosen, so it can be saved as the office's own template). Documents are
 * saved as drafts in legal_documents, exported to PDF (the file name is stored with the draft) and
 * deleted through DocumentTemplates. LawsuitDetailsController opens a stage document here with
 * editDocument.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Client;
import com.example.demo.model.DocumentLibrary;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.service.DocumentLibraryService;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.DocumentTemplates;
import com.example.demo.utilities.LegalDocumentTemplates;
import com.example.demo.utilities.LegalDocumentTemplates.DocumentKind;
import com.example.demo.utilities.RichLegalEditor;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.TextUtils;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مكتبة المستندات القانونية: البحث في المستندات المحفوظة وإنشاؤها من النماذج وتحريرها وتصديرها.
 */
public class DocumentLibraryController {

    private static final Logger logger = LoggerFactory.getLogger(DocumentLibraryController.class);

    @FXML private Button backButton;
    @FXML private TextField searchField;
    @FXML private Label countLabel;
    @FXML private ListView<DocumentLibrary.DocumentItem> documentsList;
    @FXML private TextField titleField;
    @FXML private ComboBox<DocumentLibrary.ClientItem> clientCombo;
    @FXML private ComboBox<DocumentLibrary.LawsuitItem> lawsuitCombo;
    @FXML private ComboBox<LegalCase> stageCombo;
    @FXML private ComboBox<DocumentKind> templateCombo;
    @FXML private StackPane editorHost;
    @FXML private ListView<DocumentVariable> variablesList;
    @FXML private Label statusLabel;

    private final DocumentLibraryService service = new DocumentLibraryService();
    private RichLegalEditor editor;
    private DocumentLibrary library = new DocumentLibrary(List.of(), List.of(), List.of(), List.of());
    /** The document in the editor; null while it has never been saved. */
    private Integer currentDocumentId;

    /** A template variable: its tag, written as ${tag} in a template, and what it stands for. */
    public static class DocumentVariable {
        private final String tag;
        private final String description;

        public DocumentVariable(String tag, String description) {
            this.tag = tag;
            this.description = description;
        }

        public String getTag() { return tag; }

        public String getDescription() { return description; }
    }

    @FXML
    private void initialize() {
        editor = new RichLegalEditor();
        editorHost.getChildren().add(editor);

        templateCombo.getItems().setAll(LegalDocumentTemplates.allTypes());
        stageCombo.setCellFactory(list -> new StageCell());
        stageCombo.setButtonCell(new StageCell());
        clientCombo.setCellFactory(list -> new ClientCell());
        clientCombo.setButtonCell(new ClientCell());
        lawsuitCombo.setCellFactory(list -> new LawsuitCell());
        lawsuitCombo.setButtonCell(new LawsuitCell());
        documentsList.setCellFactory(list -> new DocumentCell());

        for (Map.Entry<String, String> e : LegalDocumentTemplates.placeholderLabels().entrySet()) {
            variablesList.getItems().add(new DocumentVariable(e.getKey(), e.getValue()));
        }
        variablesList.setCellFactory(list -> new DocumentVariableCell());
        // A double click writes the variable into the document at the caret.
        variablesList.setOnMouseClicked(e -> {
            DocumentVariable v = variablesList.getSelectionModel().getSelectedItem();
            if (e.getClickCount() == 2 && v != null) {
                editor.insertHtmlAtCursor("${" + v.getTag() + "}");
            }
        });

        searchField.textProperty().addListener((obs, o, n) -> applyFilter());
        clientCombo.valueProperty().addListener((obs, o, n) -> showLawsuitsOf(n));
        lawsuitCombo.valueProperty().addListener((obs, o, n) -> loadStages(n));
        documentsList.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
            if (n != null) openDocument(n);
        });

        loadLibrary();
    }

    /** Loads the snapshot in the background, then fills the list and the pickers. */
    private void loadLibrary() {
        CompletableFuture.supplyAsync(() -> {
            try {
                return service.loadSnapshot();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).whenComplete((snapshot, error) -> Platform.runLater(() -> {
            if (error != null) {
                logger.error("Error loading the document library", error);
                statusLabel.setText("تعذر تحميل مكتبة المستندات");
                return;
            }
            library = snapshot;
            DocumentLibrary.ClientItem client = clientCombo.getValue();
            clientCombo.getItems().setAll(library.clients());
            clientCombo.setValue(client);
            showLawsuitsOf(client);
            applyFilter();
        }));
    }

    private void applyFilter() {
        String query = TextUtils.normalizeText(searchField.getText() == null ? "" : searchField.getText().trim());
        List<DocumentLibrary.DocumentItem> shown = new ArrayList<>();
        for (DocumentLibrary.DocumentItem d : library.documents()) {
            if (query.isEmpty() || (d.searchText() != null && d.searchText().contains(query))) shown.add(d);
        }
        documentsList.getItems().setAll(shown);
        countLabel.setText(shown.size() + " مستند");
        if (currentDocumentId != null) {
            for (DocumentLibrary.DocumentItem d : shown) {
                if (d.id() == currentDocumentId) {
                    documentsList.getSelectionModel().select(d);
                    break;
                }
            }
        }
    }

    /** The lawsuit picker shows the chosen client's lawsuits, or all of them. */
    private void showLawsuitsOf(DocumentLibrary.ClientItem client) {
        DocumentLibrary.LawsuitItem lawsuit = lawsuitCombo.getValue();
        List<DocumentLibrary.LawsuitItem> items = new ArrayList<>();
        for (DocumentLibrary.LawsuitItem l : library.lawsuits()) {
            if (client == null || (l.clientId() != null && l.clientId() == client.id())) items.add(l);
        }
        lawsuitCombo.getItems().setAll(items);
        lawsuitCombo.setValue(items.contains(lawsuit) ? lawsuit : null);
    }

    private void loadStages(DocumentLibrary.LawsuitItem lawsuit) {
        stageCombo.getItems().clear();
        if (lawsuit == null) return;
        try {
            stageCombo.getItems().setAll(service.getStagesByLawsuit(lawsuit.id()));
        } catch (Exception e) {
            logger.error("Error loading stages of lawsuit {}", lawsuit.id(), e);
        }
    }

    private void openDocument(DocumentLibrary.DocumentItem item) {
        try {
            String html = service.loadDocumentHtml(item.id());
            if (currentDocumentId == null || currentDocumentId != item.id() || !editor.isDirty()) {
                editor.setHtmlText(html);
            }
            currentDocumentId = item.id();
            titleField.setText(item.title());
            selectLinks(item.clientId(), item.lawsuitId());
            statusLabel.setText(item.fileName() != null ? "ملف PDF: " + item.fileName() : "مسودة بدون ملف PDF");
        } catch (Exception e) {
            logger.error("Error opening document {}", item.id(), e);
            Dialogs.showError("خطأ", "تعذر فتح المستند: " + e.getMessage());
        }
    }

    private void selectLinks(Integer clientId, Integer lawsuitId) {
        clientCombo.setValue(clientId == null ? null
                : library.clients().stream().filter(c -> c.id() == clientId).findFirst().orElse(null));
        lawsuitCombo.setValue(lawsuitId == null ? null
                : lawsuitCombo.getItems().stream().filter(l -> l.id() == lawsuitId).findFirst().orElse(null));
    }

    /**
     * Opens a stored document in the editor. The map is a legal_documents row as
     * LawsuitDetailsController reads it: id, title, file_path and html_content.
     */
    public void editDocument(Map<String, Object> data) {
        if (data == null) return;
        currentDocumentId = (Integer) data.get("id");
        titleField.setText((String) data.get("title"));
        editor.setHtmlText((String) data.get("html_content"));
        String path = (String) data.get("file_path");
        statusLabel.setText(path != null ? "ملف PDF: " + path : "مسودة بدون ملف PDF");
        applyFilter();
    }

    @FXML
    private void handleNewDocument() {
        currentDocumentId = null;
        documentsList.getSelectionModel().clearSelection();
        titleField.clear();
        templateCombo.setValue(null);
        editor.setHtmlText("");
        statusLabel.setText("مستند جديد: اختر القضية ثم النموذج");
    }

    /**
     * Fills the chosen template. With a lawsuit or client chosen, the variables take their data;
     * with neither, the template keeps its ${...} variables.
     */
    @FXML
    private void handleApplyTemplate() {
        DocumentKind kind = templateCombo.getValue();
        if (kind == null) return;
        DocumentLibrary.LawsuitItem lawsuitItem = lawsuitCombo.getValue();
        DocumentLibrary.ClientItem clientItem = clientCombo.getValue();
        LegalCase stage = stageCombo.getValue();
        CompletableFuture.supplyAsync(() -> {
            try {
                if (lawsuitItem == null && clientItem == null) {
                    return DocumentTemplates.renderDocument(kind, Map.of());
                }
                DatabaseFacade dao = new DatabaseFacade();
                Lawsuit lawsuit = lawsuitItem != null ? dao.getLawsuitById(lawsuitItem.id()) : null;
                // Without a chosen client, the lawsuit's own client fills the client variables.
                Integer clientId = clientItem != null ? Integer.valueOf(clientItem.id()) : lawsuitItem.clientId();
                Client client = clientId != null ? dao.getClientById(clientId) : null;
                Map<String, String> values = LegalDocumentTemplates.buildPlaceholders(lawsuit, client, stage, dao);
                return DocumentTemplates.renderDocument(kind, values);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).whenComplete((html, error) -> Platform.runLater(() -> {
            if (error != null) {
                logger.error("Error filling template {}", kind, error);
                statusLabel.setText("فشل تحميل النموذج: " + error.getMessage());
                return;
            }
            editor.setHtmlText(html);
            editor.setDirty(true);
            if (titleField.getText() == null || titleField.getText().isBlank()) {
                titleField.setText(kind.getDisplayName());
            }
            statusLabel.setText("تم تحميل النموذج: " + kind.getDisplayName());
        }));
    }

    /** A written PDF and the library document that holds it. */
    private record Exported(File pdf, int id) {
    }

    /** The title is required; warns and returns null when it is empty. */
    private String requiredTitle() {
        String title = titleField.getText() == null ? "" : titleField.getText().trim();
        if (title.isEmpty()) {
            statusLabel.setText("عنوان المستند مطلوب");
            Dialogs.showWarning("بيانات ناقصة", "الرجاء إدخال عنوان المستند.");
            return null;
        }
        return title;
    }

    /**
     * Saves the edits of a stored document. A new document enters the library with its PDF, since
     * every stored document has a file.
     */
    @FXML
    private void handleSave() {
        if (currentDocumentId == null) {
            handleExportPdf();
            return;
        }
        String title = requiredTitle();
        if (title == null) return;
        String html = editor.getHtmlText();
        DocumentTemplates.updateDocumentDraft(currentDocumentId, title, html);
        editor.setLastSavedHtml(html);
        statusLabel.setText("تم حفظ المستند");
        loadLibrary();
    }

    /**
     * Writes the PDF of the editor's document and stores the document with the PDF's file name:
     * a new one is inserted under the chosen lawsuit, client and stage, a stored one is updated.
     */
    @FXML
    private void handleExportPdf() {
        String title = requiredTitle();
        if (title == null) return;
        String html = editor.getHtmlText();
        Integer id = currentDocumentId;
        Integer lawsuitId = lawsuitCombo.getValue() != null ? lawsuitCombo.getValue().id() : null;
        Integer clientId = clientCombo.getValue() != null ? Integer.valueOf(clientCombo.getValue().id())
                : lawsuitCombo.getValue() != null ? lawsuitCombo.getValue().clientId() : null;
        Integer stageId = stageCombo.getValue() != null ? stageCombo.getValue().getId() : null;
        statusLabel.setText("جاري إنشاء ملف PDF...");
        CompletableFuture.supplyAsync(() -> {
            try {
                File pdf = DocumentTemplates.generatePdf(html, title);
                // The file name is stored relative to the legal-documents folder the PDF is in.
                if (id == null) {
                    int newId = DocumentTemplates.insertDocumentDraft(title, pdf.getName(), html, lawsuitId, clientId, stageId);
                    if (newId < 0) throw new IllegalStateException("تعذر حفظ المستند في المكتبة");
                    return new Exported(pdf, newId);
                }
                DocumentTemplates.updateDocumentDraft(id, title, html);
                try (Connection conn = DatabaseManager.getConnection();
                     PreparedStatement ps = conn.prepareStatement("UPDATE legal_documents SET file_path = ? WHERE id = ?")) {
                    ps.setString(1, pdf.getName());
                    ps.setInt(2, id);
                    ps.executeUpdate();
                }
                return new Exported(pdf, id);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).whenComplete((result, error) -> Platform.runLater(() -> {
            if (error != null) {
                logger.error("Error exporting document to PDF", error);
                statusLabel.setText("فشل توليد ملف PDF");
                Dialogs.showError("خطأ في التصدير", "فشل توليد ملف PDF: " + error.getMessage());
                return;
            }
            currentDocumentId = result.id();
            editor.setLastSavedHtml(html);
            statusLabel.setText("تم التصدير: " + result.pdf().getName());
            loadLibrary();
        }));
    }

    @FXML
    private void handleOpenFile() {
        DocumentLibrary.DocumentItem item = documentsList.getSelectionModel().getSelectedItem();
        if (item == null || item.filePath() == null) {
            statusLabel.setText("لا يوجد ملف PDF لهذا المستند");
            return;
        }
        File f = AppPaths.reportsDir.resolve("مستندات_قانونية").resolve(item.filePath()).toFile();
        try {
            Desktop.getDesktop().open(f);
        } catch (Exception e) {
            logger.error("Error opening {}", f, e);
            Dialogs.showError("خطأ", "تعذر فتح الملف: " + f.getAbsolutePath());
        }
    }

    @FXML
    private void handleDelete() {
        if (currentDocumentId == null) return;
        if (!Dialogs.showConfirmation("حذف المستند", "هل تريد حذف المستند \"" + titleField.getText() + "\" من المكتبة؟")) return;
        DocumentTemplates.deleteDocumentDraft(currentDocumentId);
        handleNewDocument();
        loadLibrary();
    }

    /** Stores the editor's content as the office's own template for the chosen kind. */
    @FXML
    private void handleSaveAsTemplate() {
        DocumentKind kind = templateCombo.getValue();
        if (kind == null) {
            Dialogs.showWarning("بيانات ناقصة", "اختر نوع النموذج الذي سيحل محله هذا القالب.");
            return;
        }
        DocumentTemplates.saveCustomTemplate(kind.getDisplayName(), kind.getTemplateId(), editor.getHtmlText());
        statusLabel.setText("تم حفظ القالب المخصص: " + kind.getDisplayName());
    }

    @FXML
    private void handleBack() {
        try {
            editor.dispose();
            Stage stage = (Stage) backButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (Exception e) {
            logger.error("Error navigating back to main view", e);
            Dialogs.showError("خطأ", "فشل في العودة: " + e.getMessage());
        }
    }

    /** A stored document: its title over its client, case number and PDF file. */
    private static final class DocumentCell extends ListCell<DocumentLibrary.DocumentItem> {
        @Override
        protected void updateItem(DocumentLibrary.DocumentItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                return;
            }
            StringBuilder sb = new StringBuilder(item.title() != null ? item.title() : "");
            if (item.description() != null) sb.append("\n").append(item.description());
            if (item.fileName() != null) sb.append("\n📄 ").append(item.fileName());
            setText(sb.toString());
        }
    }

    private static final class ClientCell extends ListCell<DocumentLibrary.ClientItem> {
        @Override
        protected void updateItem(DocumentLibrary.ClientItem item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : item.name());
        }
    }

    private static final class LawsuitCell extends ListCell<DocumentLibrary.LawsuitItem> {
        @Override
        protected void updateItem(DocumentLibrary.LawsuitItem item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null
                    : item.description() + (item.courtName() != null ? " - " + item.courtName() : ""));
        }
    }

    private static final class StageCell extends ListCell<LegalCase> {
        @Override
        protected void updateItem(LegalCase item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null
                    : (item.getInstanceLevel() != null ? item.getInstanceLevel().getDisplayName() : "")
                      + (item.getCaseNumber() != null ? " " + item.getCaseNumber() : ""));
        }
    }

    /**
     * Renders each document variable in a list as one row: the tag wrapped in ${...} beside its
     * wrapping description. The row nodes are built once and reused as the list recycles this
     * cell for different items.
     */
    private static final class DocumentVariableCell extends ListCell<DocumentVariable> {
        private final HBox rowBox = new HBox(10);
        private final Label tagLabel = new Label();
        private final Label descriptionLabel = new Label();

        { // Instance initializer
            rowBox.getStyleClass().add("cl-row"); // Reuse the row style
            rowBox.setAlignment(Pos.CENTER_LEFT);
            tagLabel.getStyleClass().add("cl-doc-var-tag");
            descriptionLabel.getStyleClass().add("cl-doc-var-desc");
            descriptionLabel.setWrapText(true);
            HBox.setHgrow(descriptionLabel, Priority.ALWAYS); // Allow description to fill space
            rowBox.getChildren().addAll(tagLabel, descriptionLabel);
        }

        @Override
        protected void updateItem(DocumentVariable item, boolean empty) {
            super.updateItem(item, empty);
            // Recycled cells must drop their graphic when empty, or a blank row would still show
            // the previous variable.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                // For example, a tag of clientName is shown as ${clientName}.
                tagLabel.setText("${" + item.getTag() + "}");
                descriptionLabel.setText(item.getDescription());
                setGraphic(rowBox);
            }
        }
    }
}
