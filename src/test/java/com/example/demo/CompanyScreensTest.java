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

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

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
        FreshDatabase.exec("INSERT INTO clients(name, phone, client_type) VALUES ('شركة النور للتجارة', '01122223333', 'شركة')");
    }

    @BeforeEach
    void emptyCompanies() throws Exception {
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
        screen.fire("addCompanyEstablishmentBtn");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#proposedNameField") != null));
        screen.type("proposedNameField", "النور للاستيراد");
        ComboBox<String> legalForm = screen.node("legalFormCombo");
        onFx(() -> { legalForm.getSelectionModel().select(0); return null; });
        screen.type("mainActivityField", "استيراد وتصدير");
        screen.fire("saveButton");
        answer(null);
        assertTrue(rows("SELECT id FROM companies WHERE proposed_name = 'النور للاستيراد' AND client_id = 1", 1));

        ScreenDriver again = selectedClient();
        again.fire("addCommercialRegisterBtn");
        assertTrue(waitUntil(() -> again.stage.getScene().getRoot().lookup("#registerNumberField") != null));
        again.type("companyNameField", "النور للتجارة ش.م.م");
        again.type("registerNumberField", "778899");
        DatePicker expiry = again.node("registerExpiryDatePicker");
        onFx(() -> { expiry.setValue(LocalDate.now().plusYears(2)); return null; });
        again.fire("saveButton");
        answer(null);
        assertTrue(rows("SELECT id FROM companies WHERE commercial_register_number = '778899' AND client_id = 1", 1));

        ScreenDriver companies = ScreenDriver.show("companies-listview.fxml");
        ListView<?> listed = companies.node("companiesListView");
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
        screen.fire("saveAndContinueRegisterButton");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#registerNumberField") != null));
        TextField name = screen.node("companyNameField");
        assertTrue(waitUntil(() -> "النور للمقاولات".equals(name.getText())));
        assertTrue(rows("SELECT id FROM companies WHERE proposed_name = 'النور للمقاولات'", 1));
    }

    @Test
    void deletingARecordWhileSearchingKeepsTheSearch() throws Exception {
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
        answer(null);
        answer(null);
        assertTrue(rows("SELECT id FROM companies", 2));
        assertTrue(waitUntil(() -> listed.getItems().size() == 1));
    }
}
