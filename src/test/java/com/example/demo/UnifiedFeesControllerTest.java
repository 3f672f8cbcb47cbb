/*
 * Job 46: the unified fees list shows one row per lawsuit and company with what the client owes
 * (fees + VAT + expenses - payments), and the type filter narrows it.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Invoice;
import com.example.demo.service.FreshDatabase;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnifiedFeesControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FeesTestSupport.seedLawsuitAndCompany();
        // Lawsuit 1 gets a fee of 1000 at a VAT rate of 0.14, an expense of 200 and a payment of
        // 500, while company 1 gets one fee of 300 with no vat_rate given.
        FreshDatabase.exec(
                "INSERT INTO lawsuit_fee_items(lawsuit_id, client_id, description, amount, vat_rate) VALUES(1, 1, 'ترافع', 1000, 0.14)",
                "INSERT INTO lawsuit_expenses(lawsuit_id, description, amount) VALUES(1, 'رسوم', 200)",
                "INSERT INTO lawsuit_payments(lawsuit_id, amount, payment_date) VALUES(1, 500, 0)",
                "INSERT INTO company_fee_items(company_id, client_id, description, amount) VALUES(1, 1, 'تأسيس', 300)");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void listShowsWhatEachRecordOwesAndFiltersByType() throws Exception {
        FeesTestSupport.show("unified-fees.fxml", "الأتعاب");
        TableView<Invoice> table = FeesTestSupport.lookup("الأتعاب", "mainTable");
        ComboBox<String> typeFilter = FeesTestSupport.lookup("الأتعاب", "recordTypeFilter");
        // With no filter set, the lawsuit and the company each make one row.
        assertTrue(waitUntil(() -> table.getItems().size() == 2));
        // The table is read inside onFx, which runs on the JavaFX thread and returns the row it
        // finds.
        Invoice lawsuit = onFx(() -> table.getItems().stream()
                .filter(i -> i.getType() == Invoice.Kind.LAWSUIT).findFirst().orElseThrow());
        // 1000 in fees, plus 1000 × 0.14 = 140 of VAT, plus 200 in expenses, minus 500 paid gives
        // 840; the delta allows for floating-point error.
        assertEquals(1000 + 140 + 200 - 500, lawsuit.getBalanceDue(), 0.001);

        runFx(() -> typeFilter.setValue("شركات"));
        // The filter takes effect only after the list reloads, so the test polls until the company
        // row is the only one left.
        assertTrue(waitUntil(() -> table.getItems().size() == 1
                && table.getItems().get(0).getType() == Invoice.Kind.COMPANY));
        // The company owes exactly its 300 fee, so no VAT is added to it.
        assertEquals(300, onFx(() -> table.getItems().get(0).getBalanceDue()), 0.001);
    }

    @Test
    void searchByCourtNameCountsTheRowsItLists() throws Exception {
        FeesTestSupport.show("unified-fees.fxml", "بحث الأتعاب");
        TableView<Invoice> table = FeesTestSupport.lookup("بحث الأتعاب", "mainTable");
        TextField search = FeesTestSupport.lookup("بحث الأتعاب", "searchField");
        Label pageInfo = FeesTestSupport.lookup("بحث الأتعاب", "pageInfoLabel");
        // Only one seeded record matches this court-name text.
        runFx(() -> search.setText("القاهرة"));
        // The label must report the same total of 1 as the rows the table shows; the supplier
        // prints the label text if the wait fails.
        assertTrue(waitUntil(() -> table.getItems().size() == 1 && pageInfo.getText().contains("إجمالي: 1)")),
                () -> "page info: " + pageInfo.getText());
    }
}
