/*
 * Company screens as the clients list opens them: a company establishment and a commercial
 * register for the selected client, then both in the companies list; "save and continue" hands
 * the saved establishment to the register form.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.ScreenDriver.answer;
import static com.example.demo.ScreenDriver.rows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Client;
import com.example.demo.service.FreshDatabase;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CompanyScreensTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        // The one client for the class. Later queries expect its id to be 1 in the fresh database.
        FreshDatabase.exec("INSERT INTO clients(name, phone, client_type) VALUES ('شركة النور للتجارة', '01122223333', 'شركة')");
    }

    @BeforeEach
    void emptyCompanies() throws Exception {
        // Companies are emptied before each test so row counts and list sizes start from zero.
        // Partners are not emptied.
        FreshDatabase.exec("DELETE FROM companies");
    }

    @AfterEach
    void closeWindows() throws Exception {
        ScreenDriver.closeAll();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * Opens the clients list, waits for its single client, selects it, and waits until the details
     * show its name.
     */
    private static ScreenDriver selectedClient() throws Exception {
        ScreenDriver list = ScreenDriver.show("client-listview.fxml");
        ListView<Client> clients = list.node("clientListView");
        assertTrue(waitUntil(() -> clients.getItems().size() == 1));
        onFx(() -> { clients.getSelectionModel().select(0); return null; });
        Label shown = list.node("clientNameDetailsLabel");
        assertTrue(waitUntil(() -> "شركة النور للتجارة".equals(shown.getText())));
        return list;
    }

    @Test
    void addsAnEstablishmentAndARegisterAndListsBoth() throws Exception {
        ScreenDriver screen = selectedClient();
        // The establishment form replaces the list's content in the same stage, so the test waits
        // for its name field.
        screen.fire("addCompanyEstablishmentBtn");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#proposedNameField") != null));
        screen.type("proposedNameField", "النور للاستيراد");
        ComboBox<String> legalForm = screen.node("legalFormCombo");
        // Picks the first legal form, whichever that is.
        onFx(() -> { legalForm.getSelectionModel().select(0); return null; });
        screen.type("mainActivityField", "استيراد وتصدير");
        screen.fire("saveButton");
        answer(null);
        assertTrue(rows("SELECT id FROM companies WHERE proposed_name = 'النور للاستيراد' AND client_id = 1", 1));

        // The list is opened again because the first screen now shows the establishment form.
        ScreenDriver again = selectedClient();
        again.fire("addCommercialRegisterBtn");
        assertTrue(waitUntil(() -> again.stage.getScene().getRoot().lookup("#registerNumberField") != null));
        again.type("companyNameField", "النور للتجارة ش.م.م");
        again.type("registerNumberField", "778899");
        DatePicker expiry = again.node("registerExpiryDatePicker");
        // Gives the register an expiry two years ahead.
        onFx(() -> { expiry.setValue(LocalDate.now().plusYears(2)); return null; });
        again.fire("saveButton");
        answer(null);
        assertTrue(rows("SELECT id FROM companies WHERE commercial_register_number = '778899' AND client_id = 1", 1));

        ScreenDriver companies = ScreenDriver.show("companies-listview.fxml");
        ListView<?> listed = companies.node("companiesListView");
        // The companies list must show both records saved above.
        assertTrue(waitUntil(() -> listed.getItems().size() == 2));
    }

    @Test
    void saveAndContinueOpensTheRegisterOnTheSavedCompany() throws Exception {
        ScreenDriver screen = selectedClient();
        screen.fire("addCompanyEstablishmentBtn");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#proposedNameField") != null));
        screen.type("proposedNameField", "النور للمقاولات");
        ComboBox<String> legalForm = screen.node("legalFormCombo");
        onFx(() -> { legalForm.getSelectionModel().select(0); return null; });
        screen.type("mainActivityField", "مقاولات");
        // Saves, then opens the register form in the same stage without a dialog being answered.
        screen.fire("saveAndContinueRegisterButton");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#registerNumberField") != null));
        TextField name = screen.node("companyNameField");
        // The register's company name is filled from the saved establishment's proposed name.
        assertTrue(waitUntil(() -> "النور للمقاولات".equals(name.getText())));
        assertTrue(rows("SELECT id FROM companies WHERE proposed_name = 'النور للمقاولات'", 1));
    }

    @Test
    void deletingARecordWhileSearchingKeepsTheSearch() throws Exception {
        // Three companies, two of which match the search text typed below.
        FreshDatabase.exec(
                "INSERT INTO companies(client_id, company_type, proposed_name) VALUES (1, 'تأسيس شركة', 'النور للاستيراد')",
                "INSERT INTO companies(client_id, company_type, proposed_name) VALUES (1, 'تأسيس شركة', 'النور للمقاولات')",
                "INSERT INTO companies(client_id, company_type, proposed_name) VALUES (1, 'تأسيس شركة', 'الأمل للتجارة')");
        ScreenDriver companies = ScreenDriver.show("companies-listview.fxml");
        ListView<?> listed = companies.node("companiesListView");
        assertTrue(waitUntil(() -> listed.getItems().size() == 3));
        companies.type("searchField", "النور");
        assertTrue(waitUntil(() -> listed.getItems().size() == 2));
        onFx(() -> { listed.getSelectionModel().select(0); return null; });
        companies.fire("deleteButton");
        // Two dialogs follow the delete, and each is answered in turn.
        answer(null);
        answer(null);
        assertTrue(rows("SELECT id FROM companies", 2));
        // One filtered row remains instead of the three in the table, so the search stayed in
        // force after the delete.
        assertTrue(waitUntil(() -> listed.getItems().size() == 1));
    }

    @Test
    void aRefusedPartnerEditLeavesThePartnerAsItWas() throws Exception {
        ScreenDriver screen = selectedClient();
        screen.fire("addCompanyEstablishmentBtn");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#proposedNameField") != null));
        screen.type("proposedNameField", "النور للصناعة");
        ComboBox<String> legalForm = screen.node("legalFormCombo");
        onFx(() -> { legalForm.getSelectionModel().select(0); return null; });
        screen.type("mainActivityField", "صناعة");
        screen.fire("addPartnerButton");
        // The first partner is saved with a share of 50.
        fillPartnerDialog("سامي فؤاد", "50");
        answer("حفظ");
        VBox partners = screen.node("partnersContainer");
        assertTrue(waitUntil(() -> ScreenDriver.find(partners, "تعديل") != null));
        // Fired through runLater so the test thread stays free to fill the edit dialog the button
        // opens.
        onFx(() -> { Platform.runLater(ScreenDriver.find(partners, "تعديل")::fire); return null; });
        // A share that is not a number, which the edit dialog rejects with the message polled for
        // below.
        fillPartnerDialog("كريم عادل", "خمسون");
        answer("حفظ");
        assertTrue(waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane
                        && "يرجى إدخال نسبة صحيحة".equals(pane.getContentText())) {
                    // The error dialog is closed with its OK button, posted to the FX thread.
                    Platform.runLater(((Button) pane.lookupButton(ButtonType.OK))::fire);
                    return true;
                }
            }
            return false;
        }));
        // Waits until no dialog remains before saving the form.
        assertTrue(waitUntil(() -> Window.getWindows().stream().noneMatch(w -> w.isShowing()
                && w.getScene().getRoot() instanceof DialogPane)));
        screen.fire("saveButton");
        answer(null);
        assertTrue(rows("SELECT name FROM partners WHERE name = 'سامي فؤاد'", 1));
        // The refused edit left the first partner as saved; the new name was never stored.
        assertTrue(rows("SELECT name FROM partners WHERE name = 'كريم عادل'", 0));
    }

    /** Fills the partner dialog's name and share fields. */
    private static void fillPartnerDialog(String name, String share) throws Exception {
        // Name goes in the first text field and share in the third; the second is left as it is. A
        // dialog with fewer than three fields is skipped, and the poll keeps looking.
        assertTrue(waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing() || !(w.getScene().getRoot() instanceof DialogPane pane)) continue;
                List<TextField> fields = new ArrayList<>();
                for (Node n : pane.lookupAll(".text-field")) {
                    if (n instanceof TextField f) fields.add(f);
                }
                if (fields.size() < 3) continue;
                fields.get(0).setText(name);
                fields.get(2).setText(share);
                return true;
            }
            return false;
        }));
    }
}
