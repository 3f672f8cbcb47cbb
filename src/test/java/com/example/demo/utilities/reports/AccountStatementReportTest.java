/*
 * Job 53: the HTML account statement of a lawsuit opens in a report window named after the
 * lawsuit's client and lists its entries and the balance from the bundled template.
 */
package com.example.demo.utilities.reports;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.FeesTestSupport;
import com.example.demo.FxTestSupport;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.Formats;

import javafx.concurrent.Worker;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountStatementReportTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FeesTestSupport.seedLawsuitAndCompany();
        FreshDatabase.exec(
                "INSERT INTO lawsuit_fee_items(lawsuit_id, client_id, description, amount, item_date) VALUES(1, 1, 'أتعاب ترافع', 1000, '2024-05-01')",
                "INSERT INTO lawsuit_payments(lawsuit_id, amount, payment_date) VALUES(1, 400, 0)");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void statementWindowShowsClientEntriesAndBalance() throws Exception {
        runFx(() -> AccountStatementReport.generateStatement(1));
        WebView view = (WebView) ((BorderPane) FeesTestSupport.waitStage("كشف حساب — أحمد علي").getScene().getRoot()).getCenter();
        assertTrue(waitUntil(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED));
        String text = onFx(() -> (String) view.getEngine().executeScript("document.body.textContent"));
        assertTrue(text.contains("أتعاب ترافع"), text);
        assertTrue(text.contains(Formats.formatCurrency(600)), text);
    }
}
