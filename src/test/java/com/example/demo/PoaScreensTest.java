/*
 * Powers of attorney: one added with a document from the client's details shows as a card there
 * and as a row of the powers-of-attorney list, where its delete button removes it.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.ScreenDriver.answer;
import static com.example.demo.ScreenDriver.column;
import static com.example.demo.ScreenDriver.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Client;
import com.example.demo.service.FreshDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PoaScreensTest {

    /**
     * One client and one active lawyer; the lawyer selector in the form is expected to list
     * exactly that lawyer.
     */
    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FreshDatabase.exec(
                "INSERT INTO clients(name, phone, client_type) VALUES ('أحمد محمد علي', '01012345678', 'فرد')",
                "INSERT INTO lawyers(name, is_active, created_date) VALUES ('المحامي سامي', 1, 0)");
    }

    /**
     * Windows are closed only here after all tests, with no per-test cleanup, so the second test
     * closes its own windows itself.
     */
    @AfterAll
    static void tearDown() throws Exception {
        ScreenDriver.closeAll();
        FreshDatabase.close();
    }

    @Test
    void addsAPoaWithADocumentSeesItInTheCardsAndTheListThenDeletesIt() throws Exception {
        // An empty temporary file; its path is typed into the form and must be stored exactly as
        // typed.
        Path document = Files.createTempFile("poa", ".pdf");
        ScreenDriver list = ScreenDriver.show("client-listview.fxml");
        ListView<Client> clients = list.node("clientListView");
        assertTrue(waitUntil(() -> clients.getItems().size() == 1));
        onFx(() -> { clients.getSelectionModel().select(0); return null; });
        Label shown = list.node("clientNameDetailsLabel");
        assertTrue(waitUntil(() -> "أحمد محمد علي".equals(shown.getText())));

        list.fireText("إضافة توكيل");
        assertTrue(waitUntil(() -> list.stage.getScene().getRoot().lookup("#poaNumberField") != null));
        list.type("poaNumberField", "123/أ");
        list.type("poaTypeField", "توكيل عام قضايا");
        list.type("issuingAuthorityField", "الشهر العقاري");
        list.type("documentPathField", document.toString());
        // The lawyer selector is the combo box inside its container, found by a descendant
        // selector; the wait below expects the single lawyer from setUp.
        ComboBox<?> lawyers = onFx(() -> (ComboBox<?>) list.stage.getScene().getRoot().lookup("#lawyerSelectorContainer .combo-box"));
        assertTrue(waitUntil(() -> lawyers.getItems().size() == 1));
        onFx(() -> { lawyers.getSelectionModel().select(0); return null; });
        list.fire("saveButton");
        // Answers the dialog after the save; the stored document path is checked for client id 1.
        answer(null);
        assertEquals(List.of(document.toString()), column("SELECT document_path FROM power_of_attorney WHERE client_id = 1"));
        VBox cards = list.node("poaContainer");
        assertTrue(waitUntil(() -> cards.getChildren().size() == 1 && cards.lookup("#poaNumberLabel") != null));

        ScreenDriver poaList = ScreenDriver.show("poa-listview.fxml");
        TableView<?> table = poaList.node("poaTable");
        // Waits until the row and a delete icon button have been rendered in the table.
        assertTrue(waitUntil(() -> table.getItems().size() == 1 && table.lookup(".cl-icon-btn-danger") != null));
        // Takes the first visible danger-styled button in the table, since hidden matches may also
        // be found.
        Button delete = onFx(() -> {
            for (Node n : table.lookupAll(".cl-icon-btn-danger")) {
                if (n instanceof Button b && b.isVisible()) return b;
            }
            return null;
        });
        // Queued so the test thread can answer the confirmation; afterwards both the table and the
        // power_of_attorney table must be empty.
        Platform.runLater(delete::fire);
        answer(null);
        assertTrue(rows("SELECT id FROM power_of_attorney", 0));
        assertTrue(waitUntil(() -> table.getItems().isEmpty()));
    }

    @Test
    void cancelsEditingAPoaThatHasNoIssueDate() throws Exception {
        // A power of attorney with no issue date; opening it for editing and then cancelling must
        // close the form.
        FreshDatabase.exec("INSERT INTO power_of_attorney(poa_number, client_id, poa_type) VALUES ('55/ب', 1, 'توكيل خاص')");
        ScreenDriver list = ScreenDriver.show("client-listview.fxml");
        ListView<Client> clients = list.node("clientListView");
        assertTrue(waitUntil(() -> clients.getItems().size() == 1));
        onFx(() -> { clients.getSelectionModel().select(0); return null; });
        VBox cards = list.node("poaContainer");
        assertTrue(waitUntil(() -> cards.lookup("#editButton") != null));
        // The edit button's fire is queued to run after this onFx call returns, leaving the test
        // thread free to wait for the form.
        onFx(() -> { Platform.runLater(((Button) cards.lookup("#editButton"))::fire); return null; });
        assertTrue(waitUntil(() -> list.stage.getScene().getRoot().lookup("#cancelButton") != null));
        list.fire("cancelButton");
        assertTrue(waitUntil(() -> list.stage.getScene().getRoot().lookup("#cancelButton") == null));
        // Closes the windows and deletes the row so it does not reach the first test, which
        // expects exactly one power of attorney and then none.
        ScreenDriver.closeAll();
        FreshDatabase.exec("DELETE FROM power_of_attorney WHERE poa_number = '55/ب'");
    }
}
