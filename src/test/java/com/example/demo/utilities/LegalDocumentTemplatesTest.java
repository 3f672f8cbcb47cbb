/*
 * Placeholders of the legal document templates: values come from the client and lawsuit with blank
 * lines for what is missing, a rendered document keeps no ${...} token, and the office's own
 * template for a kind replaces the built-in one.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.LegalDocumentTemplates.DocumentKind;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LegalDocumentTemplatesTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The custom-template test stores a template in the database, so the class runs on a fresh
        // database of its own and closes it afterwards.
        FreshDatabase.open();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * The client has only a name, and the lawsuit only a number and a subject. The two null
     * arguments leave every other placeholder to its default.
     */
    private static Map<String, String> placeholders() {
        Client client = new Client();
        client.setName("شركة الأمل");
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setCaseNumber("88");
        lawsuit.setCaseSubject("فسخ عقد توريد");
        return LegalDocumentTemplates.buildPlaceholders(lawsuit, client, null, null);
    }

    @Test
    void valuesComeFromClientAndLawsuitWithBlanksForTheRest() {
        Map<String, String> values = placeholders();

        // The key set must equal the label key set exactly, so no label lacks a value and no value
        // lacks a label.
        assertEquals(LegalDocumentTemplates.placeholderLabels().keySet(), values.keySet());
        assertEquals("شركة الأمل", values.get("clientName"));
        assertEquals("88", values.get("caseNumber"));
        // A missing phone becomes the ten-underscore blank, while lawyerName falls back to a fixed
        // office name rather than a blank.
        assertEquals("__________", values.get("clientPhone"));
        assertEquals("مكتب المحاماة", values.get("lawyerName"));
    }

    @Test
    void renderedDocumentKeepsNoPlaceholder() {
        String html = DocumentTemplates.renderDocument(DocumentKind.GENERAL_LETTER, placeholders());

        assertTrue(html.contains("فسخ عقد توريد"));
        // No "${" may survive rendering, so every placeholder in the general letter received
        // either a value or a blank.
        assertFalse(html.contains("${"));
    }

    @Test
    void missingValueBecomesABlankAndDollarSignsStayLiteral() {
        Map<String, String> values = new HashMap<>();
        // Trace of the expected string: "$500" is copied as it stands, the null clientName becomes
        // the underscore blank, and "${other}", which has no key in the map at all, is left
        // untouched.
        values.put("feeAmount", "$500");
        values.put("clientName", null);

        assertEquals("الأتعاب $500 للموكل __________ ${other}",
                DocumentTemplates.substitutePlaceholders("الأتعاب ${feeAmount} للموكل ${clientName} ${other}", values));
    }

    @Test
    void officeTemplateReplacesTheBuiltInOne() {
        DocumentKind kind = DocumentKind.TRUST_RECEIPT;
        // The template is saved under the kind's template id. Rendering that kind must then return
        // the saved HTML with only ${clientName} filled and nothing from the built-in text.
        DocumentTemplates.saveCustomTemplate("إيصال المكتب", kind.getTemplateId(), "<p>أقر أنا ${clientName} باستلام الأمانة</p>");

        assertEquals("<p>أقر أنا شركة الأمل باستلام الأمانة</p>", DocumentTemplates.renderDocument(kind, placeholders()));
    }
}
