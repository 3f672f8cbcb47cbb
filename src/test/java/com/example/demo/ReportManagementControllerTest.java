/*
 * The reports screen: a client report generated from its dialogs is written to the reports folder,
 * lists the client's lawsuits with the court of each one's stage and is added to the table; a
 * lawsuit report names the lawsuit's clients, its opponents and the court of its stage; the
 * lawsuit, sessions and schedule reports are listed under their own kinds.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Lawsuit;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.ClientReports;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportManagementControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Every test in this class shares the one database opened here, so a row one test adds
        // stays visible to the later ones unless that test deletes it.
        FreshDatabase.open();
        // This client has a phone; the search test expects it to be the single entry left after
        // typing part of its name.
        FreshDatabase.exec("INSERT INTO clients(name, phone) VALUES ('محمود عبد الرحمن', '01001234567')");
        // Lawsuit 4321 of this client with an opponent, its court entered on its stage, as the
        // wizard saves it.
        int lawsuitId = LawsuitScreensTest.newLawsuit("4321");
        // Litigant 1 is tied to the lawsuit whose id newLawsuit returned, giving the lawsuit an
        // opponent, the company name the lawsuit report test looks for.
        FreshDatabase.exec("INSERT INTO litigants(id, name) VALUES (1, 'شركة النور')",
                "INSERT INTO lawsuit_litigant_roles(lawsuit_id, litigant_id, primary_role) VALUES ("
                        + lawsuitId + ", 1, 'مدعى عليه')");
        // The toolkit must be running before showScreen builds any stage.
        FxTestSupport.startToolkit();
        // An earlier report, so the table shows when the screen has finished loading.
        Files.write(AppPaths.reportsDir.resolve("تقرير_سابق.pdf"), new byte[0]);
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * Set by each showScreen call and read by the tests to find buttons, so a test reaches only
     * the screen it opened last.
     */
    private static Parent root;

    /** Shows the reports screen and returns its table once the reports are loaded. */
    @SuppressWarnings("unchecked")
    private static TableView<ReportManagementController.ReportItem> showScreen() throws Exception {
        // The FXML load and the new stage run on the FX thread through onFx, which hands the
        // loaded root back to the test thread.
        root = onFx(() -> {
            Parent r = new FXMLLoader(ReportManagementController.class.getResource("report-management.fxml")).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(r));
            stage.show();
            return r;
        });
        TableView<ReportManagementController.ReportItem> table =
                (TableView<ReportManagementController.ReportItem>) root.lookup("#reportsTable");
        // The table counts as loaded once it has a row; the empty earlier report written in setUp
        // makes that true before any test generates one, and a timeout fails the assertion.
        assertTrue(waitUntil(() -> !table.getItems().isEmpty()));
        return table;
    }

    /** The report written by the last generation, from the path its message gives. */
    private static File generated(String message) {
        // Takes everything after the marker to the end of the message, so a message ending in
        // "مسار التقرير: reports/x.pdf" gives the file reports/x.pdf.
        return new File(message.substring(message.indexOf("مسار التقرير: ") + "مسار التقرير: ".length()));
    }

    @Test
    void clientReportIsWrittenAndListed() throws Exception {
        TableView<?> table = showScreen();
        // Read on the FX thread before generating, so the later wait can look for exactly one more
        // row.
        int before = onFx(() -> table.getItems().size());

        // Fired later on the FX thread so the dialogs it opens can wait for answers; the three
        // answer calls then press the kind dialog's create button, pick a client, and dismiss the
        // result message, returning its text.
        Platform.runLater(() -> ((Button) root.lookup("#generateReportButton")).fire());
        FxDialogs.answer("إنشاء");
        // Selects the first client in the list before the dialog is confirmed.
        FxDialogs.answer(pane -> ((ListView<?>) pane.lookup(".list-view")).getSelectionModel().select(0), null);
        String message = FxDialogs.answer(null);
        assertTrue(message.startsWith("تم إنشاء تقرير الموكل بنجاح: محمود عبد الرحمن"));

        // Adding the generated report grows the table by exactly one row.
        assertTrue(waitUntil(() -> table.getItems().size() == before + 1));
        File pdf = generated(message);
        assertTrue(pdf.getName().startsWith("تقرير_محمود عبد الرحمن"));
        String text = text(pdf);
        // Arabic phrases go through shaped before they are compared with the extracted text, while
        // the plain digits 4321 are matched as they are; the placeholder for a client without
        // lawsuits must be absent.
        assertFalse(text.contains(shaped("لا توجد قضايا")), text);
        assertTrue(text.contains("4321"));
        assertTrue(text.contains(shaped("محكمة شمال القاهرة")), text);
    }

    @Test
    void clientSearchFiltersPastClientsWithoutPhone() throws Exception {
        // A client without a phone, deleted in finally so it cannot reach the other tests sharing
        // the database.
        FreshDatabase.exec("INSERT INTO clients(name) VALUES ('ياسر بلا هاتف')");
        try {
            showScreen();

            Platform.runLater(() -> ((Button) root.lookup("#generateReportButton")).fire());
            FxDialogs.answer("إنشاء");
            // A one-element array lets the dialog callback hand the list size back; -1 stays if
            // the callback never runs.
            int[] shown = {-1};
            FxDialogs.answer(pane -> {
                ((TextField) pane.lookup(".text-field")).setText("محمود");
                shown[0] = ((ListView<?>) pane.lookup(".list-view")).getItems().size();
            }, "إلغاء");

            assertEquals(1, shown[0]);
        } finally {
            FreshDatabase.exec("DELETE FROM clients WHERE name = 'ياسر بلا هاتف'");
        }
    }

    @Test
    void lawsuitReportNamesItsClientsAndCourt() throws Exception {
        showScreen();

        Platform.runLater(() -> ((Button) root.lookup("#generateReportButton")).fire());
        // Selects the lawsuit report option by its label before pressing create; orElseThrow fails
        // the test when no such option exists.
        FxDialogs.answer(pane -> pane.lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                .filter(r -> r.getText().equals("تقرير قضية")).findFirst().orElseThrow().setSelected(true), "إنشاء");
        FxDialogs.answer(pane -> ((ListView<?>) pane.lookup(".list-view")).getSelectionModel().select(0), "اختيار");
        String message = FxDialogs.answer(null);
        assertTrue(message.startsWith("تم إنشاء تقرير القضية بنجاح: 4321"), message);

        String text = text(generated(message));
        assertTrue(text.contains(shaped("محمود عبد الرحمن")), text);
        assertTrue(text.contains(shaped("محكمة شمال القاهرة")));
        assertTrue(text.contains(shaped("شركة النور")), text);
    }

    @Test
    void reportsAreListedUnderTheirKinds() throws Exception {
        // The lawsuit is only built in memory with a number and year; the reports are written
        // straight through ClientReports before the screen opens, so its first load already lists
        // them.
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setCaseNumber("4321");
        lawsuit.setCaseYear(2026);
        // The period ends six days after its start, a week counted inclusively.
        LocalDate from = LocalDate.of(2026, 3, 1);
        String lawsuitReport = ClientReports.generateLawsuitReport(lawsuit).getName();
        String sessionsReport = ClientReports.generateSessionsReport(List.of(), from, from.plusDays(6)).getName();
        // A schedule report built from four empty lists is still expected under the sessions kind,
        // the same as the sessions report.
        String scheduleReport = ClientReports.createScheduleReport(List.of(), List.of(), List.of(), List.of(),
                from, from.plusDays(6)).getName();

        TableView<ReportManagementController.ReportItem> table = showScreen();

        assertEquals("تقرير قضية", type(table, lawsuitReport));
        assertEquals("تقرير جلسات", type(table, sessionsReport));
        assertEquals("تقرير جلسات", type(table, scheduleReport));
    }

    private static String type(TableView<ReportManagementController.ReportItem> table, String fileName) throws Exception {
        // Finds the row by exact file name and returns its kind; orElseThrow fails the test if the
        // report is not listed.
        return onFx(() -> table.getItems().stream().filter(r -> r.getFileName().equals(fileName))
                .findFirst().orElseThrow().getReportType());
    }
}
