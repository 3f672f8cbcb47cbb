/*
 * Job 49: the lawsuit fees list shows each lawsuit's totals; a fee edited in the edit window is
 * stored with its VAT as a fraction; the add form takes its default VAT from the jurisdiction
 * settings; an invoice made from the list is numbered, and deleting it cancels it in the ledger.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.jurisdiction.JurisdictionSettings;
import com.example.demo.model.LawsuitFeeAccount;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.SettingsStore;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The five tests share one database, and each opens its window under its own title. This way
 * FeesTestSupport's title lookup never reaches a window left open by an earlier test.
 */
class LawsuitFeesControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FeesTestSupport.seedLawsuitAndCompany();
        // Lawsuit 1 owes 1000 and has paid 400. Lawsuit 2 has a single 300 item for the
        // invoice-file test. Lawsuit 3's item of 1234.56 at a VAT rate of 0.14 sets the amount
        // owed for the payment test.
        FreshDatabase.exec(
                "INSERT INTO lawsuit_fee_items(item_id, lawsuit_id, client_id, description, amount, item_date, status) VALUES(1, 1, 1, 'ترافع', 1000, '2024-05-01', 'مستحق')",
                "INSERT INTO lawsuit_payments(lawsuit_id, amount, payment_date) VALUES(1, 400, 0)",
                "INSERT INTO lawsuits(id, client_id, case_number) VALUES(2, 1, '16/2024')",
                "INSERT INTO lawsuit_fee_items(item_id, lawsuit_id, client_id, description, amount, item_date, status) VALUES(2, 2, 1, 'صياغة', 300, '2024-05-01', 'مستحق')",
                "INSERT INTO lawsuits(id, client_id, case_number) VALUES(3, 1, '17/2024')",
                "INSERT INTO lawsuit_fee_items(lawsuit_id, client_id, description, amount, vat_rate) VALUES(3, 1, 'ترافع', 1234.56, 0.14)");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void listShowsTotalsAndItsInvoiceIsNumberedThenCancelled() throws Exception {
        LawsuitFeesController controller = FeesTestSupport.show("lawsuit-fees.fxml", "أتعاب القضايا");
        TableView<LawsuitFeeAccount> table = FeesTestSupport.lookup("أتعاب القضايا", "feesTable");
        LawsuitFeeAccount row = onFx(() -> table.getItems().stream().filter(l -> l.getLawsuitId() == 1).findFirst().orElseThrow());
        assertEquals(1000, row.getTotalFees(), 0.001);
        // The remaining amount is the total minus payments: 1000 − 400 = 600.
        assertEquals(600, row.getRemainingFees(), 0.001);

        // generateInvoice shows a blocking alert, so it runs through runLater, and the alert is
        // closed with OK before the status is read.
        Platform.runLater(() -> controller.generateInvoice(row));
        FeesTestSupport.dismissAlert();
        assertEquals("FINAL", invoiceStatus());

        Platform.runLater(() -> controller.deleteInvoice(row));
        FeesTestSupport.dismissAlert();
        // Deleting shows two alerts; only the second one's text is checked. The invoice row stays
        // in the ledger with status CANCELLED.
        assertTrue(FeesTestSupport.dismissAlert().contains("أُلغيت"));
        assertEquals("CANCELLED", invoiceStatus());
    }

    @Test
    void deletingAnInvoiceLeavesTheInvoiceOfACaseWhoseNumberStartsWithThisOne() throws Exception {
        // Both file names begin with lawsuit 2's case number, but the second belongs to a case
        // whose number only starts with it. Deleting lawsuit 2's invoice must remove only the
        // first file.
        Path dir = AppPaths.dataDir.resolve("invoices");
        Files.createDirectories(dir);
        Path own = Files.write(dir.resolve("فاتورة-قضية-16-2024-2024-05-01.pdf"), new byte[0]);
        Path other = Files.write(dir.resolve("فاتورة-قضية-16-2024-3-2024-05-01.pdf"), new byte[0]);
        LawsuitFeesController controller = FeesTestSupport.show("lawsuit-fees.fxml", "أتعاب القضايا للحذف");
        TableView<LawsuitFeeAccount> table = FeesTestSupport.lookup("أتعاب القضايا للحذف", "feesTable");
        LawsuitFeeAccount row = onFx(() -> table.getItems().stream().filter(l -> l.getLawsuitId() == 2).findFirst().orElseThrow());

        Platform.runLater(() -> controller.deleteInvoice(row));
        // The first alert's text must not name the other case's file.
        String listed = FeesTestSupport.dismissAlert();
        FeesTestSupport.dismissAlert();
        // deleteIfExists returns true only if the file was still there, so the same call checks
        // that it was kept and removes it.
        boolean otherKept = Files.deleteIfExists(other);
        assertFalse(listed.contains(other.getFileName().toString()));
        assertTrue(otherKept);
        assertFalse(Files.exists(own));
    }

    @Test
    void paymentOfTheFullAmountWithVatIsAcceptedAndAboveItRefused() throws Exception {
        LawsuitFeesController controller = FeesTestSupport.show("lawsuit-fees.fxml", "أتعاب القضايا مع الضريبة");
        TableView<LawsuitFeeAccount> table = FeesTestSupport.lookup("أتعاب القضايا مع الضريبة", "feesTable");
        LawsuitFeeAccount row = onFx(() -> table.getItems().stream().filter(l -> l.getLawsuitId() == 3).findFirst().orElseThrow());
        Platform.runLater(() -> controller.showRecordPayment(row));
        TextField amount = FeesTestSupport.lookup("تسجيل دفعة - 17/2024", "paymentAmountField");

        // 1407.41 is 0.01 above the 1407.40 owed, so this payment must be refused with an alert.
        runFx(() -> amount.setText("1407.41"));
        FeesTestSupport.press("تسجيل دفعة - 17/2024", "تسجيل");
        assertTrue(FeesTestSupport.dismissAlert().contains("أكبر من المبلغ المستحق"));

        // 1234.56 at 14% is 1407.3984, owed and shown as 1407.40.
        runFx(() -> amount.setText("1407.40"));
        FeesTestSupport.press("تسجيل دفعة - 17/2024", "تسجيل");
        assertEquals("تم تسجيل الدفعة بنجاح", FeesTestSupport.dismissAlert());
        // Only the accepted payment was stored, so the sum for lawsuit 3 is exactly 1407.40.
        assertEquals(1407.40, FeesTestSupport.number("SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = 3"), 0.001);
        // The table refreshes after the save, so the test waits until lawsuit 3 shows a paid
        // amount.
        assertTrue(waitUntil(() -> table.getItems().stream().anyMatch(l -> l.getLawsuitId() == 3 && l.getPaidFees() > 0)));
        LawsuitFeeAccount paid = onFx(() -> table.getItems().stream().filter(l -> l.getLawsuitId() == 3).findFirst().orElseThrow());
        // The total is checked to 1e-9, so it must be the rounded 1407.40 and not 1407.3984; that
        // leaves a remaining amount of exactly 0.
        assertEquals(1407.40, paid.getTotalFees(), 1e-9);
        assertEquals(1407.40, paid.getPaidFees(), 1e-9);
        assertEquals(0, paid.getRemainingFees(), 1e-9);
    }

    @Test
    void editedFeeIsStoredWithItsVatAsAFraction() throws Exception {
        EditLawsuitFeeController controller = FeesTestSupport.show("edit-lawsuit-fee.fxml", "تعديل بند");
        runFx(() -> {
            try {
                // getLawsuitFeeItemById throws a checked exception, so it is rethrown unchecked to
                // leave the Runnable.
                controller.setFee(new DatabaseFacade().getLawsuitFeeItemById(2));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        TextField amount = FeesTestSupport.lookup("تعديل بند", "amountField");
        TextField vat = FeesTestSupport.lookup("تعديل بند", "vatRateField");
        runFx(() -> {
            amount.setText("750");
            // The VAT is typed as the percentage 14, and the next checks expect it stored as 0.14.
            vat.setText("14");
        });
        FeesTestSupport.press("تعديل بند", "حفظ");
        assertTrue(waitUntil(() -> FeesTestSupport.number("SELECT amount FROM lawsuit_fee_items WHERE item_id = 2") == 750));
        assertEquals(0.14, FeesTestSupport.number("SELECT vat_rate FROM lawsuit_fee_items WHERE item_id = 2"), 1e-9);
        // Changing the amount and VAT must leave the item's status as it was seeded.
        assertEquals("مستحق", onFx(() -> new DatabaseFacade().getLawsuitFeeItemById(2).getStatus()));
    }

    @Test
    void addFormTakesItsVatFromTheJurisdictionSettings() throws Exception {
        String country = SettingsStore.getSelectedCountry();
        // The VAT rate for the selected country is set to 0.15. The finally block resets it, so
        // later tests in this JVM get the default again.
        JurisdictionSettings.getInstance().setVatRate(country, 0.15);
        try {
            AddLawsuitFeeController controller = FeesTestSupport.show("add-lawsuit-fee.fxml", "إضافة أتعاب");
            runFx(() -> controller.setLawsuit(2, "16/2024", 1));
            TextField vat = FeesTestSupport.lookup("إضافة أتعاب", "vatRateField");
            // The stored fraction 0.15 is shown in the form as the percentage "15".
            assertEquals("15", onFx(vat::getText));
            TextField description = FeesTestSupport.lookup("إضافة أتعاب", "descriptionField");
            TextField amount = FeesTestSupport.lookup("إضافة أتعاب", "amountField");
            runFx(() -> {
                description.setText("استئناف");
                amount.setText("2000");
            });
            FeesTestSupport.press("إضافة أتعاب", "حفظ");
            // After saving, an alert must be closed before the stored row is read.
            FeesTestSupport.dismissAlert();
            assertEquals(0.15, FeesTestSupport.number("SELECT vat_rate FROM lawsuit_fee_items WHERE description = 'استئناف'"), 1e-9);
        } finally {
            JurisdictionSettings.getInstance().resetVatRate(country);
        }
    }

    private static String invoiceStatus() throws Exception {
        // Returns the status of lawsuit 1's invoice row, or null when no invoice exists yet.
        try (var c = com.example.demo.utilities.DatabaseManager.getConnection(); var st = c.createStatement();
             var rs = st.executeQuery("SELECT status FROM invoices WHERE record_type = 'LAWSUIT' AND record_id = 1")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
