/*
 * The reports screen: a client report generated from its dialogs is written to the reports folder
 * and added to the table.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.AppPaths;

import java.nio.file.Files;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportManagementControllerTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FreshDatabase.exec("INSERT INTO clients(name, phone) VALUES ('محمود عبد الرحمن', '01001234567')");
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void clientReportIsWrittenAndListed() throws Exception {
        // An earlier report, so the table shows when the screen has finished loading.
        Files.write(AppPaths.reportsDir.resolve("تقرير_سابق.pdf"), new byte[0]);
        Parent root = onFx(() -> {
            Parent r = new FXMLLoader(ReportManagementController.class.getResource("report-management.fxml")).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(r));
            stage.show();
            return r;
        });
        TableView<?> table = (TableView<?>) root.lookup("#reportsTable");
        assertTrue(waitUntil(() -> table.getItems().size() == 1));

        Platform.runLater(() -> ((Button) root.lookup("#generateReportButton")).fire());
        FxDialogs.answer("إنشاء");
        FxDialogs.answer(pane -> ((ListView<?>) pane.lookup(".list-view")).getSelectionModel().select(0), null);
        assertTrue(FxDialogs.answer(null).startsWith("تم إنشاء تقرير الموكل بنجاح: محمود عبد الرحمن"));

        assertTrue(waitUntil(() -> table.getItems().size() == 2));
        try (var files = Files.list(AppPaths.reportsDir)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("تقرير_محمود عبد الرحمن")));
        }
    }
}
