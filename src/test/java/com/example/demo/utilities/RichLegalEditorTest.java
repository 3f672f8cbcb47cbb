/*
 * The editor page editor.html behind RichLegalEditor: it loads a whole document, reports edits
 * back, inserts at the caret, highlights unfilled blanks without leaking the marks, and turns
 * read-only with the node; a navigation away from the template brings the edited document back.
 */
package com.example.demo.utilities;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.FxTestSupport;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class RichLegalEditorTest {

    private static Object script(RichLegalEditor editor, String js) throws Exception {
        return onFx(() -> editor.getWebEngine().executeScript(js));
    }

    /** Shows a new editor in a stage and waits until its page is ready. */
    private static RichLegalEditor shownEditor() throws Exception {
        FxTestSupport.startToolkit();
        RichLegalEditor editor = onFx(() -> {
            RichLegalEditor e = new RichLegalEditor();
            Stage stage = new Stage();
            stage.setScene(new Scene(e, 700, 500));
            stage.show();
            return e;
        });
        assertTrue(waitUntil(editor::isReady));
        return editor;
    }

    @Test
    void pageLoadsEditsAndReportsBack() throws Exception {
        RichLegalEditor editor = shownEditor();

        runFx(() -> editor.setHtmlText("<html><head><style>p { color: #123456; }</style></head>"
                + "<body><p>يلتزم الطرف الأول ${clientName} بما يلي</p></body></html>"));
        assertTrue(waitUntil(() -> editor.getPlainText().contains("يلتزم الطرف الأول")));
        assertTrue(editor.getHtmlText().contains("color: #123456"));
        assertEquals(6, onFx(editor::getWordCount));
        assertFalse(editor.isDirty());

        // Typing in the page raises the change event.
        script(editor, "var d = document.getElementById('editor'); d.firstChild.appendChild(document.createTextNode(' فوراً'));"
                + " d.dispatchEvent(new Event('input'));");
        assertTrue(waitUntil(() -> editor.isDirty() && editor.getHtmlText().contains("فوراً")));

        runFx(() -> editor.insertHtmlAtCursor("<b>بند مضاف</b>"));
        assertTrue(waitUntil(() -> editor.getRawBodyHtml().contains("<b>بند مضاف</b>")));

        runFx(() -> editor.setBlanksHighlight(true));
        assertTrue(waitUntil(() -> Integer.valueOf(1).equals(
                editor.getWebEngine().executeScript("document.querySelectorAll('.unfilled-placeholder-warning').length"))));
        assertFalse(editor.getHtmlText().contains("unfilled-placeholder-warning"));
        assertTrue(editor.getHtmlText().contains("${clientName}"));

        runFx(() -> editor.setDisable(true));
        assertTrue(waitUntil(() -> "false".equals(
                editor.getWebEngine().executeScript("document.getElementById('editor').getAttribute('contenteditable')"))));
    }

    @Test
    void navigationAwayReloadsTheEditedDocument() throws Exception {
        RichLegalEditor editor = shownEditor();
        runFx(() -> editor.setHtmlText("<p>يلتزم الطرف الأول بما يلي</p>"));
        script(editor, "var d = document.getElementById('editor'); d.firstChild.appendChild(document.createTextNode(' فوراً'));"
                + " d.dispatchEvent(new Event('input'));");
        assertTrue(waitUntil(() -> editor.isDirty() && editor.getHtmlText().contains("فوراً")));

        // A file dropped on the editor makes the view leave the template, which is then reloaded.
        File dropped = File.createTempFile("dropped", ".html");
        dropped.deleteOnExit();
        Files.writeString(dropped.toPath(), "<p>ملف آخر</p>");
        script(editor, "window.__left = false; window.location.href = '" + dropped.toURI() + "'");

        assertTrue(waitUntil(() -> editor.isReady()
                && Boolean.TRUE.equals(editor.getWebEngine().executeScript("window.__left === undefined"))
                && editor.getPlainText().contains("بما يلي فوراً")));
        assertTrue(onFx(editor::isDirty));
    }
}
