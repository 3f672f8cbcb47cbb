/*
 * Writes a lawsuit invoice for one unpaid and one paid fee item and reads it back; checks the VAT
 * rule the invoice totals rest on.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.FeeItem;
import com.example.demo.model.LawsuitFeeAccount;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LawsuitInvoicePdfTest {

    /** A fee of 1000 at VAT 0.15 and a paid fee of 400; shared by the invoice tests. */
    static List<FeeItem> sampleFees() {
        FeeItem fee = new FeeItem();
        fee.setAmount(1000);
        fee.setVatRate(0.15);
        fee.setDescription("أتعاب المرافعة");
        fee.setItemDate(LocalDate.of(2024, 3, 5));
        // The paid item has no VAT rate set, so of the two sample fees only the first adds VAT.
        FeeItem paid = new FeeItem();
        paid.setAmount(400);
        paid.setStatus("مدفوع");
        paid.setDescription("دفعة مقدمة");
        paid.setItemDate(LocalDate.of(2024, 3, 6));
        return List.of(fee, paid);
    }

    /**
     * Also used by InvoicePdfExporterTest. The paid total of 400 matches the paid item, and the
     * fee list comes from a separate sampleFees() call with objects of its own.
     */
    static LawsuitFeeAccount sampleLawsuit() {
        LawsuitFeeAccount lawsuit = new LawsuitFeeAccount();
        lawsuit.setLawsuitId(42);
        lawsuit.setClientName("شركة النيل");
        lawsuit.setCaseNumber("CN-314");
        lawsuit.setCaseSubject("نزاع تجاري");
        lawsuit.setCourtName("المحكمة التجارية");
        lawsuit.setFeeItems(sampleFees());
        lawsuit.setPaidFees(400);
        return lawsuit;
    }

    @Test
    void invoiceShowsClientCaseAndTotalWithVat(@TempDir Path dir) throws Exception {
        File pdf = dir.resolve("invoice.pdf").toFile();

        LawsuitInvoicePdf.generatePdf(pdf, sampleLawsuit(), sampleFees());

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        assertTrue(text.contains(shaped("شركة النيل")), text);
        assertTrue(text.contains("CN-314"));
        // 1150 = 1000 + 1000 × 0.15. The test expects this total, formatted and shaped, somewhere
        // in the text.
        assertTrue(text.contains(shaped(CurrencyFormats.formatAmount(1150))));
    }

    @Test
    void vatCountsOnlyPositiveRatesAsPlainMultipliers() {
        FeeItem noRate = new FeeItem();
        noRate.setAmount(500);
        FeeItem negative = new FeeItem();
        negative.setAmount(300);
        negative.setVatRate(-0.1);

        // Trace: the sample fee gives 1000 × 0.15 = 150; the item with no rate adds nothing, and
        // so does the item at -0.1, so the result stays 150. It is compared within 1e-9 because it
        // is a floating-point product.
        assertEquals(150.0, LawsuitInvoicePdf.calculateVat(List.of(sampleFees().get(0), noRate, negative)), 1e-9);
        // A null list gives 0.0 instead of an exception.
        assertEquals(0.0, LawsuitInvoicePdf.calculateVat(null));
    }
}
