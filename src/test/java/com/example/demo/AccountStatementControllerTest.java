/*
 * Job 47: the account statement of a lawsuit lists its ledger and totals, and a fee item added
 * through its add dialog is stored and shows in the refreshed statement.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Invoice;
import com.example.demo.model.LedgerEntry;
import com.example.demo.service.FreshDatabase;

import java.text.DecimalFormat;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The seed gives the lawsuit one fee item of 1000 and one payment of 400, so its ledger starts
 * with two entries.
 */
class AccountStatementControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FeesTestSupport.seedLawsuitAndCompany();
        FreshDatabase.exec(
                "INSERT INTO lawsuit_fee_items(lawsuit_id, client_id, description, amount) VALUES(1, 1, 'ترافع', 1000)",
                "INSERT INTO lawsuit_payments(lawsuit_id, amount, payment_date) VALUES(1, 400, 0)");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void addedFeeItemIsStoredAndRaisesWhatIsDue() throws Exception {
        // The first row of this summary search over the seeded data is the account the statement
        // is opened on.
        Invoice account = new DatabaseFacade().searchUnifiedFeeSummaries(null, "قضايا", null, 0, 10).get(0);
        AccountStatementController controller = FeesTestSupport.show("account-statement.fxml", "كشف حساب");
        runFx(() -> controller.setStatement(account));
        TableView<LedgerEntry> ledger = FeesTestSupport.lookup("كشف حساب", "transactionsTable");
        Label due = FeesTestSupport.lookup("كشف حساب", "dueLabel");
        // The two starting rows are the seeded fee item and the seeded payment.
        assertEquals(2, (int) onFx(() -> ledger.getItems().size()));

        // Pressing the button with this text opens the add dialog. Buttons and fields in that
        // dialog are then found through the window title passed as the first argument.
        FeesTestSupport.press("كشف حساب", "إضافة بند أتعاب");
        TextField description = FeesTestSupport.lookup("إضافة بند أتعاب", "descriptionField");
        TextField amount = FeesTestSupport.lookup("إضافة بند أتعاب", "amountField");
        runFx(() -> {
            description.setText("استشارة");
            amount.setText("500");
        });
        FeesTestSupport.press("إضافة بند أتعاب", "حفظ");

        // The statement refreshes after the dialog saves, so the test polls for the third row.
        assertTrue(waitUntil(() -> ledger.getItems().size() == 3));
        // Due is 1000 + 500 − 400 = 1100, formatted with grouping and two decimals as 1,100.00 in
        // the default locale.
        assertEquals(new DecimalFormat("#,##0.00").format(1100), onFx(due::getText));
        // Confirms the new item was written to the database with its amount.
        assertEquals(500, FeesTestSupport.number("SELECT amount FROM lawsuit_fee_items WHERE description = 'استشارة'"), 0.001);
    }
}
