/*
 * Job 50: an hourly fee agreement saved through its dialog is stored with its rate and cap, and
 * a time entry recorded against it through the time-entry dialog is stored in minutes.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Agreement;
import com.example.demo.model.FeeType;
import com.example.demo.model.Invoice;
import com.example.demo.service.FreshDatabase;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The seeding of client, lawsuit and company is shared with the other fee tests through
 * FeesTestSupport.
 */
class FeeAgreementDialogControllerTest {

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
    void hourlyAgreementThenATimeEntryAgainstIt() throws Exception {
        // The account is the first row of the fee-summary search, with page bounds 0 and 10; with
        // one seeded lawsuit, that row is lawsuit 1.
        Invoice account = new DatabaseFacade().searchUnifiedFeeSummaries(null, "قضايا", null, 0, 10).get(0);
        FeeAgreementDialogController dialog = FeesTestSupport.show("fee-agreement-dialog.fxml", "عقد أتعاب");
        runFx(() -> dialog.setInvoice(account));
        // Each lookup first waits for the window with that title. The type combo holds display
        // names, so HOURLY is chosen through getDisplayName.
        ComboBox<String> type = FeesTestSupport.lookup("عقد أتعاب", "feeTypeCombo");
        TextField rate = FeesTestSupport.lookup("عقد أتعاب", "rateField");
        TextField cap = FeesTestSupport.lookup("عقد أتعاب", "capField");
        runFx(() -> {
            type.setValue(FeeType.HOURLY.getDisplayName());
            rate.setText("200");
            cap.setText("5000");
        });
        // press does not wait for the save, so the check polls the hourly table until the cap of
        // 5000 appears.
        FeesTestSupport.press("عقد أتعاب", "حفظ");
        assertTrue(waitUntil(() -> FeesTestSupport.number("SELECT cost_cap FROM fee_agreement_hourly") == 5000));

        // The agreement is read back to get its stored id, which the time-entry dialog and the
        // final query need.
        Agreement agreement = new DatabaseFacade().getFeeAgreementsByLawsuitId(1).get(0);
        assertEquals(FeeType.HOURLY, agreement.getFeeType());
        assertEquals(200, agreement.getHourlyFee().getBaseAmount(), 0.001);

        TimeEntryDialogController time = FeesTestSupport.show("time-entry-dialog.fxml", "تسجيل وقت");
        runFx(() -> time.setAgreement(agreement));
        TextField description = FeesTestSupport.lookup("تسجيل وقت", "descriptionField");
        TextField minutes = FeesTestSupport.lookup("تسجيل وقت", "durationField");
        runFx(() -> {
            description.setText("إعداد مذكرة");
            // The duration typed as 90 must be stored as 90 minutes, with no conversion to hours.
            minutes.setText("90");
        });
        FeesTestSupport.press("تسجيل وقت", "حفظ");
        assertTrue(waitUntil(() -> FeesTestSupport.number("SELECT duration_minutes FROM time_entries WHERE agreement_id = "
                + agreement.getAgreementId()) == 90));
    }
}
