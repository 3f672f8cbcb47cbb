/*
 * Renders a two-page legal document from HTML and reads back the letterhead of the first pass and
 * the page numbers stamped in the second; a template's tables are drawn where they stand.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.utilities.LegalDocumentTemplates.DocumentKind;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocumentTemplatesTest {

    @BeforeAll
    static void database() throws Exception {
        // generatePdf runs on the application folders and database, so these must exist before the
        // first test.
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
    }

    @Test
    void documentHasLetterheadBodyAndPageNumbers() throws Exception {
        // The test expects this HTML to come out as exactly two pages; the "page 2 of 2" check
        // below depends on that count.
        String html = "<h1>عقد إيجار</h1><p>يلتزم المستأجر بسداد الأجرة</p>"
                + "<p>فاصل صفحات</p><p>البند الثاني</p>";

        File pdf = DocumentTemplates.generatePdf(html, "عقد_اختبار");

        assertEquals(2, pages(pdf));
        String text = text(pdf);
        // The letterhead reference is Latin, so "Ref: ALM-" is matched as written, while the
        // Arabic body and the page label are matched in shaped form.
        assertTrue(text.contains("Ref: ALM-"), text);
        assertTrue(text.contains(shaped("يلتزم المستأجر بسداد الأجرة")));
        // "صفحة 2 من 2" can only be present if the second pass knew the total page count of the
        // first.
        assertTrue(text.contains(shaped("صفحة 2 من 2")));
    }

    @Test
    void templateTablesAreDrawnInPlace() throws Exception {
        // An empty value map is enough here, because only the table content of the fee contract is
        // checked.
        String html = DocumentTemplates.renderDocument(DocumentKind.FEES_CONTRACT, Map.of());

        String text = text(DocumentTemplates.generatePdf(html, "عقد_أتعاب_اختبار"));

        // The word "TABLE" must not reach the page. The two Arabic labels checked next are
        // expected from the template's tables.
        assertFalse(text.contains("TABLE"), text);
        assertTrue(text.contains(shaped("التواصل")));
        assertTrue(text.contains(shaped("الدفعة المقدمة")));
    }
}
