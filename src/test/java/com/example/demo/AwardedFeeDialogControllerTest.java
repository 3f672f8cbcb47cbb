/*
 * Job 51: from the lawsuit fee details, collecting a court-awarded fee that goes to the office
 * marks it collected and books its amount as a fee line of the lawsuit with the lawsuit's client;
 * one deducted from the client's dues is booked negative.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.LawsuitFeeAccount;
import com.example.demo.model.Receivable;
import com.example.demo.service.FreshDatabase;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The seed holds two awarded fees on lawsuit 1: 800 going to the office and 300 to be deducted.
 * The two rows are collected in order.
 */
class AwardedFeeDialogControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FeesTestSupport.seedLawsuitAndCompany();
        FreshDatabase.exec(
                "INSERT INTO awarded_fees(lawsuit_id, amount, awarded_date, disposal_type) VALUES(1, 800, '2024-01-10', 'OFFICE')",
                "INSERT INTO awarded_fees(lawsuit_id, amount, awarded_date, disposal_type) VALUES(1, 300, '2024-02-10', 'DEDUCT')");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void collectingBooksOfficeFeesPositiveAndDeductionsNegative() throws Exception {
        // Only the lawsuit id, client id and case number are set; the details screen is opened on
        // this record.
        LawsuitFeeAccount record = new LawsuitFeeAccount();
        record.setLawsuitId(1);
        record.setClientId(1);
        record.setCaseNumber("15/2024");
        LawsuitFeeDetailsController details = FeesTestSupport.show("lawsuit-fee-details.fxml", "تفاصيل أتعاب");
        runFx(() -> details.setLawsuit(record));
        // Opens the awarded-fees dialog, whose table lists the two seeded fees.
        FeesTestSupport.press("تفاصيل أتعاب", "الأتعاب المحكوم بها");
        TableView<Receivable> table = FeesTestSupport.lookup("الأتعاب المحكوم بها", "awardedFeesTable");
        for (int row = 0; row < 2; row++) {
            // Copied into an effectively final local so the lambdas below can capture the loop
            // index.
            int index = row;
            runFx(() -> table.getSelectionModel().select(index));
            FeesTestSupport.press("الأتعاب المحكوم بها", "تحصيل");
            // Collection runs asynchronously, so the test polls that row's collected flag before
            // moving on to the next row.
            assertTrue(waitUntil(() -> table.getItems().get(index).isCollected()));
        }
        // The OFFICE fee is booked as a positive AWARDED_FEE line of 800, and the DEDUCT fee as a
        // negative AWARDED_FEE_DEDUCT line of −300.
        assertEquals(800, FeesTestSupport.number("SELECT amount FROM lawsuit_fee_items WHERE fee_line_type = 'AWARDED_FEE'"), 0.001);
        assertEquals(-300, FeesTestSupport.number("SELECT amount FROM lawsuit_fee_items WHERE fee_line_type = 'AWARDED_FEE_DEDUCT'"), 0.001);
        // The smallest client id among fee lines must be 1, the client set on the record.
        assertEquals(1, FeesTestSupport.number("SELECT MIN(client_id) FROM lawsuit_fee_items"), 0);
    }
}
