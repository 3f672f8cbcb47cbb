/*
 * The execution stage inside the lawsuit details: opening it creates the stage once; the payment
 * dialog records a payment; the objection, seizure, auction and repayment-plan forms each save
 * their row; the execution-files list then shows the stage with its collected total.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.LawsuitScreensTest.details;
import static com.example.demo.LawsuitScreensTest.fire;
import static com.example.demo.LawsuitScreensTest.newLawsuit;
import static com.example.demo.LawsuitScreensTest.node;
import static com.example.demo.LawsuitScreensTest.show;
import static com.example.demo.LawsuitScreensTest.type;
import static com.example.demo.ScreenDriver.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.LegalCase;
import com.example.demo.service.FreshDatabase;

import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Only client 1 is seeded here. The lawsuit, its execution stage and the rows of every form are
 * created through the screens, using LawsuitScreensTest's static helpers.
 */
class ExecutionStageScreensTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FreshDatabase.exec("INSERT INTO clients(id, name, phone) VALUES (1, 'أحمد محمود علي', '0100')");
    }

    @AfterAll
    static void tearDown() throws Exception {
        ScreenDriver.closeAll();
        FreshDatabase.close();
    }

    /** Fires the execution panel's button once it shows (the panel is rebuilt after each save). */
    private static void press(Parent root, String text) throws Exception {
        // A one-element array lets the polling lambda store the button it finds, since a lambda
        // cannot assign a local variable.
        Button[] button = new Button[1];
        assertTrue(waitUntil(() -> (button[0] = ScreenDriver.find(root, text)) != null), text);
        // The button is fired with runLater and not through onFx, because it may open a blocking
        // dialog, and onFx would then wait until that dialog closed.
        Platform.runLater(button[0]::fire);
    }

    /** Fills the form's fields, found by their prompt text, and presses its save button. */
    private static void fillForm(Map<String, String> fields, String save) throws Exception {
        // A field matches when its prompt text starts with a key, so a prompt with extra words
        // after the label still gets the value. The null check skips fields that have no prompt.
        FxDialogs.answer((DialogPane pane) -> {
            for (Node n : pane.lookupAll(".text-input")) {
                TextInputControl input = (TextInputControl) n;
                fields.forEach((prompt, value) -> {
                    if (input.getPromptText() != null && input.getPromptText().startsWith(prompt)) input.setText(value);
                });
            }
        }, save);
    }

    private static boolean rows(String table, int n) throws Exception {
        // column returns text, so the count is compared as a string; for the three installments
        // the query must return exactly "3".
        return waitUntil(() -> List.of(String.valueOf(n)).equals(column("SELECT count(*) FROM " + table)));
    }

    @Test
    void executionStageRecordsPaymentFormsAndShowsInTheList() throws Exception {
        int id = newLawsuit("9909");
        details(id);
        fire("openExecutionStageButton");
        TabPane tabs = node("stagesTabPane");
        assertTrue(waitUntil(() -> tabs.getTabs().stream().anyMatch(t -> t.getText().startsWith("تنفيذ"))));
        // The root is taken once; press searches it again after each save, because the panel's
        // buttons are built anew.
        Parent root = onFx(() -> tabs.getScene().getRoot());
        // Pressing the button a second time, followed by a count of exactly one EXECUTION stage
        // row, shows that opening the stage twice adds no new stage.
        fire("openExecutionStageButton");
        assertTrue(rows("litigation_stages WHERE stage_type = 'EXECUTION'", 1));

        press(root, "تسجيل دفعة");
        type("amountField", "2500");
        Button save = node("saveButton");
        Platform.runLater(save::fire);
        // The stored amount reads back as "2500.0", the text form of a floating value.
        assertTrue(waitUntil(() -> List.of("2500.0").equals(column("SELECT amount FROM execution_payments"))));

        press(root, "إشكال جديد");
        fillForm(Map.of("اسم المعترض", "محمد سعيد", "أسباب الإشكال", "بطلان الإعلان"), "حفظ الإشكال");
        assertTrue(rows("execution_objections", 1));
        press(root, "حجز جديد");
        fillForm(Map.of("وصف المال", "سيارة ملاكي"), "حفظ الحجز");
        assertTrue(rows("seizures", 1));
        press(root, "مزاد جديد");
        fillForm(Map.of("الثمن الافتتاحي", "120000"), "حفظ المزاد");
        assertTrue(rows("auctions", 1));
        press(root, "خطة سداد");
        // A total of 6000 in 3 installments must produce exactly 3 installment rows.
        fillForm(Map.of("إجمالي المبلغ", "6000", "عدد الأقساط", "3"), "توليد الجدول");
        assertTrue(rows("repayment_installments", 3));

        show("execution-files-listview.fxml");
        TableView<LegalCase> table = node("executionTable");
        assertTrue(waitUntil(() -> table.getItems().size() == 1));
        // Column 4 shows the collected total with two decimals, so the single payment of 2500
        // appears as "2500.00".
        assertEquals("2500.00", onFx(() -> table.getColumns().get(4).getCellData(0)));
    }
}
