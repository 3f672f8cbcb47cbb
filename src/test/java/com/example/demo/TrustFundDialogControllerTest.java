/*
 * Job 48: a payment made as a trust deposit opens the lawsuit's expense trust fund, a judicial
 * expense charged to the fund draws it down, and a refund through the trust-fund dialog takes the
 * rest of what is asked.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Invoice;
import com.example.demo.service.FreshDatabase;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrustFundDialogControllerTest {

    private static final String FUND = "SELECT remaining_amount FROM expense_trust_funds WHERE lawsuit_id = 1";

    /**
     * The database is opened before the seed, because the seed writes into it; every step of the
     * test then reads and writes that same database.
     */
    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FeesTestSupport.seedLawsuitAndCompany();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void depositExpenseAndRefundMoveTheFund() throws Exception {
        // Takes the first lawsuit-type row ("قضايا") from the first page of up to ten fee
        // summaries; this throws if the seed left no lawsuit row.
        Invoice account = new DatabaseFacade().searchUnifiedFeeSummaries(null, "قضايا", null, 0, 10).get(0);

        AddUnifiedPaymentController payment = FeesTestSupport.show("add-unified-payment.fxml", "دفعة");
        // The controller and its fields are set inside runFx so the JavaFX controls are changed on
        // the application thread.
        runFx(() -> payment.setClientCase(account));
        ComboBox<String> purpose = FeesTestSupport.lookup("دفعة", "purposeCombo");
        TextField paid = FeesTestSupport.lookup("دفعة", "amountField");
        runFx(() -> {
            purpose.setValue("إيداع أمانة مصروفات");
            paid.setText("500");
        });
        // Saving is not checked at once: waitUntil polls the fund query until the deposit of 500
        // shows up, and the assertion fails if it never does.
        FeesTestSupport.press("دفعة", "حفظ");
        assertTrue(waitUntil(() -> FeesTestSupport.number(FUND) == 500));

        AddUnifiedExpenseController expense = FeesTestSupport.show("add-unified-expense.fxml", "مصروف");
        runFx(() -> expense.setClientCase(account));
        TextField description = FeesTestSupport.lookup("مصروف", "descriptionField");
        TextField spent = FeesTestSupport.lookup("مصروف", "amountField");
        CheckBox fromFund = FeesTestSupport.lookup("مصروف", "useTrustFundCheck");
        runFx(() -> {
            description.setText("رسوم قيد");
            spent.setText("200");
            fromFund.setSelected(true);
        });
        FeesTestSupport.press("مصروف", "حفظ");
        // Charging 200 to the fund must bring it from 500 down to 300.
        assertTrue(waitUntil(() -> FeesTestSupport.number(FUND) == 300));

        TrustFundDialogController trust = FeesTestSupport.show("trust-fund-dialog.fxml", "أمانة");
        runFx(() -> trust.setClientMatter(account));
        ComboBox<String> kind = FeesTestSupport.lookup("أمانة", "transactionTypeCombo");
        TextField refund = FeesTestSupport.lookup("أمانة", "amountField");
        runFx(() -> {
            kind.setValue("استرداد");
            refund.setText("100");
        });
        FeesTestSupport.press("أمانة", "حفظ");
        // The refund of 100 must take the fund from 300 to 200.
        assertTrue(waitUntil(() -> FeesTestSupport.number(FUND) == 200));
        // The trust deposit and the refund must both leave lawsuit_payments with no rows; the
        // trailing 0 is the delta for the double comparison.
        assertEquals(0, FeesTestSupport.number("SELECT COUNT(*) FROM lawsuit_payments"), 0);
    }
}
