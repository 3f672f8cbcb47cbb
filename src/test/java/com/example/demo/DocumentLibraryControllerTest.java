/*
 * The document library screen: a document made from a template for a lawsuit is exported to PDF
 * and listed under that lawsuit, and one for no client or lawsuit is exported too; a stage document
 * opened with editDocument is edited and saved.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.DocumentLibrary;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DocumentTemplates;
import com.example.demo.utilities.LegalDocumentTemplates.DocumentKind;
import com.example.demo.utilities.RichLegalEditor;

import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The three tests share one database seeded with client 1 and lawsuit 1. Rows saved by one test
 * stay there for the next, so every check finds its document by title and never by list size.
 */
class DocumentLibraryControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The database must be open before exec runs so the seed rows go into it. The seeded ids
        // of 1 are the values the first test later expects for lawsuitId and clientId.
        FreshDatabase.open();
        FreshDatabase.exec(
                "INSERT INTO clients(id, name, phone) VALUES (1, 'شركة الأمل للتجارة', '0223334444')",
                "INSERT INTO lawsuits(id, client_id, court_name, case_number, case_year) VALUES (1, 1, 'محكمة القاهرة', '88', 2024)");
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * These fields are set again by each showLibrary call and read by the test that follows it;
     * stages opened by earlier tests are not closed.
     */
    private Parent root;
    private DocumentLibraryController controller;
    private RichLegalEditor editor;

    /**
     * The FXML is loaded and the stage shown inside runFx, so every control is built on the JavaFX
     * thread. The later lookups then read a scene that is already attached to a shown window.
     */
    private void showLibrary() throws Exception {
        runFx(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(DocumentLibraryController.class.getResource("document-library.fxml"));
                root = loader.load();
                controller = loader.getController();
                Stage stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
            } catch (Exception e) {
                // Wrapping the checked load failure lets it leave the Runnable; runFx gets it back
                // through the FutureTask, so the test fails instead of going on with a null root.
                throw new RuntimeException(e);
            }
        });
        editor = (RichLegalEditor) root.lookup(".rich-legal-editor");
        // Both the editor and the lawsuit combo get ready after the window shows. Without these
        // waits, selecting index 0 or reading the editor text could happen too early.
        assertTrue(waitUntil(editor::isReady));
        assertTrue(waitUntil(() -> !((ComboBox<?>) root.lookup("#lawsuitCombo")).getItems().isEmpty()));
    }

    /** The listed documents; called on the FX thread. */
    @SuppressWarnings("unchecked")
    private List<DocumentLibrary.DocumentItem> documents() {
        // This is the ListView's own items list, so callers read it only inside onFx or waitUntil,
        // which both run on the JavaFX thread.
        return ((ListView<DocumentLibrary.DocumentItem>) root.lookup("#documentsList")).getItems();
    }

    @Test
    @SuppressWarnings("unchecked")
    void documentFromTemplateIsExportedAndListedUnderItsLawsuit() throws Exception {
        showLibrary();
        // The lawsuit and the template are chosen in one JavaFX task. The wait that follows shows
        // that the editor text now holds the seeded client's name.
        runFx(() -> {
            ((ComboBox<?>) root.lookup("#lawsuitCombo")).getSelectionModel().select(0);
            ((ComboBox<DocumentKind>) root.lookup("#templateCombo")).setValue(DocumentKind.GENERAL_LETTER);
        });
        assertTrue(waitUntil(() -> editor.getHtmlText().contains("شركة الأمل للتجارة")));
        assertEquals(DocumentKind.GENERAL_LETTER.getDisplayName(), onFx(() -> ((TextField) root.lookup("#titleField")).getText()));

        // Firing the button returns at once, and the export finishes later, so the next check
        // polls.
        runFx(() -> FxDialogs.button(root, "تصدير PDF").fire());

        String title = DocumentKind.GENERAL_LETTER.getDisplayName();
        // Waiting for a non-null filePath as well as the title holds the test until the export has
        // stored the file's path on the listed document.
        assertTrue(waitUntil(() -> documents().stream().anyMatch(d -> d.title().equals(title) && d.filePath() != null)));
        DocumentLibrary.DocumentItem doc = onFx(() -> documents().stream().filter(d -> d.title().equals(title)).findFirst().orElseThrow());
        assertEquals(1, doc.lawsuitId());
        assertEquals(1, doc.clientId());
        // The stored filePath is resolved under a folder of the reports directory. isFile shows
        // that the PDF exists there.
        assertTrue(AppPaths.reportsDir.resolve("مستندات_قانونية").resolve(doc.filePath()).toFile().isFile());
    }

    @Test
    @SuppressWarnings("unchecked")
    void documentWithoutClientOrLawsuitIsExported() throws Exception {
        showLibrary();
        runFx(() -> ((ComboBox<DocumentKind>) root.lookup("#templateCombo")).setValue(DocumentKind.GENERAL_LETTER));
        // Waiting for the template's display name to reach the title field first means the title
        // typed next is set after the template's own title, not before it.
        assertTrue(waitUntil(() -> DocumentKind.GENERAL_LETTER.getDisplayName().equals(((TextField) root.lookup("#titleField")).getText())));

        // The new title and the export press run in the same JavaFX task, so nothing can change
        // the title between them.
        runFx(() -> {
            ((TextField) root.lookup("#titleField")).setText("خطاب بلا موكل");
            FxDialogs.button(root, "تصدير PDF").fire();
        });

        assertTrue(waitUntil(() -> documents().stream().anyMatch(d -> d.title().equals("خطاب بلا موكل") && d.filePath() != null)));
    }

    @Test
    void stageDocumentOpenedForEditingIsSaved() throws Exception {
        // The draft row is inserted directly before the window opens. Its returned id is passed to
        // editDocument and used again in the final check.
        int id = DocumentTemplates.insertDocumentDraft("مذكرة دفاع", "memo.pdf", "<p>نص المذكرة</p>", 1, 1, null);
        showLibrary();
        // LawsuitDetailsController passes the legal_documents row it read for the stage.
        runFx(() -> controller.editDocument(Map.of("id", id, "title", "مذكرة دفاع",
                "file_path", "memo.pdf", "html_content", "<p>نص المذكرة</p>")));
        assertTrue(waitUntil(() -> editor.getHtmlText().contains("نص المذكرة")));

        runFx(() -> {
            ((TextField) root.lookup("#titleField")).setText("مذكرة دفاع ختامية");
            FxDialogs.button(root, "حفظ").fire();
        });

        // The list check shows the new title. The check by id against listSavedDocuments shows
        // that the save kept the same row and its memo.pdf path.
        assertTrue(waitUntil(() -> documents().stream().anyMatch(d -> d.title().equals("مذكرة دفاع ختامية"))));
        assertTrue(DocumentTemplates.listSavedDocuments().stream()
                .anyMatch(d -> d.get("id").equals(id) && "memo.pdf".equals(d.get("file_path"))));
    }
}
