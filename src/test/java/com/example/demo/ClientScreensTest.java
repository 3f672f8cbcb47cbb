/*
 * Client screens as the main window opens them: adding a client (and refusing one without a
 * name), finding and editing one in the clients list, the profile, fee items and payments opened
 * from the client's details, and deleting a client. Each result is read back from the database
 * or the screen.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.ScreenDriver.answer;
import static com.example.demo.ScreenDriver.column;
import static com.example.demo.ScreenDriver.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Client;
import com.example.demo.service.FreshDatabase;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientScreensTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closing every window after each test keeps window scans and lookups in the next test
        // from finding leftovers.
        ScreenDriver.closeAll();
    }

    @BeforeEach
    void emptyClients() throws Exception {
        // Payments and fee items are emptied along with clients, so every test starts with no
        // clients and none of their records.
        FreshDatabase.exec("DELETE FROM payments", "DELETE FROM fee_items", "DELETE FROM clients");
    }

    /**
     * The test waits until the individual radio has its toggle group, as the form's setup step,
     * before anything is typed.
     */
    private static ScreenDriver addClientScreen() throws Exception {
        ScreenDriver screen = ScreenDriver.show("add-client-only.fxml");
        RadioButton individual = screen.node("clientTypeIndividualRadio");
        assertTrue(waitUntil(() -> individual.getToggleGroup() != null));
        return screen;
    }

    /** Opens the clients list, searches for the name and selects the one result. */
    private static ScreenDriver selectInList(String name) throws Exception {
        ScreenDriver list = ScreenDriver.show("client-listview.fxml");
        ListView<Client> clients = list.node("clientListView");
        // The search runs after a pause and empties the list (and the selection): wait for the first
        // load, then for the list to change again, so the client is not selected before the search.
        assertTrue(waitUntil(() -> !clients.getItems().isEmpty()));
        // A one-element array lets the FX listener set a flag that the test thread can then poll.
        boolean[] searched = new boolean[1];
        onFx(() -> { clients.getItems().addListener((ListChangeListener<Client>) c -> searched[0] = true); return null; });
        list.type("searchField", name);
        // All three conditions must hold: the list changed after the listener was added, holds one
        // client, and that client has the searched name.
        assertTrue(waitUntil(() -> searched[0] && clients.getItems().size() == 1 && name.equals(clients.getItems().get(0).getName())));
        onFx(() -> { clients.getSelectionModel().select(0); return null; });
        Label shown = list.node("clientNameDetailsLabel");
        // The details label showing the name confirms the selection was handled.
        assertTrue(waitUntil(() -> name.equals(shown.getText())));
        return list;
    }

    @Test
    void addsAPersonClientAndRefusesOneWithoutName() throws Exception {
        ScreenDriver screen = addClientScreen();
        screen.type("clientNameField", "أحمد محمد علي");
        screen.type("clientPhoneField", "01012345678");
        screen.type("clientNationalIdField", "29001011234567");
        screen.type("clientAddressField", "القاهرة");
        screen.fire("saveClientButton");
        // Answers the dialog that follows save by pressing the button with this text.
        answer("حفظ بيانات الموكل فقط");
        // The new client must be stored with type فرد.
        assertTrue(rows("SELECT name FROM clients WHERE national_id = '29001011234567' AND client_type = 'فرد'", 1));

        ScreenDriver empty = addClientScreen();
        empty.type("clientPhoneField", "01099999999");
        empty.fire("saveClientButton");
        // Saving without a name shows this message; answer returns the dialog's text, which is
        // compared here.
        assertEquals("الرجاء إدخال اسم الموكل", answer(null));
        // Still one client: the refused save wrote nothing.
        assertEquals(List.of("1"), column("SELECT count(*) FROM clients"));
    }

    @Test
    void findsAClientBySearchAndEditsIt() throws Exception {
        FreshDatabase.exec(
                "INSERT INTO clients(name, phone, client_type, address) VALUES ('شركة النور للتجارة', '01122223333', 'شركة', 'الجيزة')",
                "INSERT INTO clients(name, phone, client_type) VALUES ('سامي فؤاد', '01000000000', 'فرد')");
        ScreenDriver list = selectInList("شركة النور للتجارة");

        list.fire("editButton");
        // The edit form replaces the content of the same stage, so the test waits for its phone
        // field before typing.
        assertTrue(waitUntil(() -> list.stage.getScene().getRoot().lookup("#phoneField") != null));
        list.type("phoneField", "01155556666");
        list.fire("saveButton");
        answer(null);
        // The update is polled for because the save completes asynchronously.
        assertTrue(waitUntil(() -> column("SELECT phone FROM clients WHERE name = 'شركة النور للتجارة'").equals(List.of("01155556666"))));
    }

    @Test
    void opensTheProfileFromTheClientDetails() throws Exception {
        FreshDatabase.exec("INSERT INTO clients(name, phone, client_type) VALUES ('منى سالم', '01277778888', 'فرد')");
        ScreenDriver list = selectInList("منى سالم");
        list.fireText("ملف الموكل");
        // The profile opens in its own window, found by a showing window whose clientNameLabel
        // holds the client's name.
        assertTrue(waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                && w.getScene().getRoot().lookup("#clientNameLabel") instanceof Label l && "منى سالم".equals(l.getText()))));
    }

    @Test
    void addsAFeeItemAndAPaymentFromTheClientDetails() throws Exception {
        FreshDatabase.exec("INSERT INTO clients(name, phone, client_type) VALUES ('كريم عادل', '01011112222', 'فرد')");
        ScreenDriver list = selectInList("كريم عادل");

        list.fireText("بنود الأتعاب");
        Window fees = waitForWindowWith("إضافة بند");
        fire(fees, "إضافة بند");
        // The dialog's first two text fields get the description and the amount.
        fillDialog("أتعاب الدعوى", "2000");
        answer("حفظ");
        // The first answer presses save; the second answers the dialog that follows.
        answer(null);
        assertTrue(rows("SELECT amount FROM fee_items WHERE description = 'أتعاب الدعوى'", 1));

        list.fireText("الدفعات");
        Window payments = waitForWindowWith("إضافة دفعة");
        fire(payments, "إضافة دفعة");
        // Only the first text field of the payment dialog is filled, with the amount.
        fillDialog("1500");
        answer("حفظ");
        answer(null);
        assertTrue(rows("SELECT amount FROM payments WHERE amount = 1500", 1));
    }

    @Test
    void deletesAClient() throws Exception {
        FreshDatabase.exec("INSERT INTO clients(name, phone, client_type) VALUES ('حسام نبيل', '01033334444', 'فرد')");
        ScreenDriver list = selectInList("حسام نبيل");
        list.fire("deleteButton");
        answer(null);
        assertTrue(rows("SELECT id FROM clients WHERE name = 'حسام نبيل'", 0));
    }

    /**
     * Polls the showing windows until one holds a button with this text. When several match, the
     * last one scanned is returned.
     */
    private static Window waitForWindowWith(String buttonText) throws Exception {
        Window[] found = new Window[1];
        assertTrue(waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && ScreenDriver.find(w.getScene().getRoot(), buttonText) != null) found[0] = w;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static void fire(Window window, String buttonText) throws Exception {
        // The method reference runs find on the FX thread, and the fire itself is posted for
        // later. This lets onFx return before any dialog the button opens starts blocking.
        onFx(() -> { javafx.application.Platform.runLater(ScreenDriver.find(window.getScene().getRoot(), buttonText)::fire); return null; });
    }

    /** Fills the text fields of the open dialog (date pickers excluded) in order. */
    private static void fillDialog(String... values) throws Exception {
        assertTrue(waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows whose root is a DialogPane are considered.
                if (!w.isShowing() || !(w.getScene().getRoot() instanceof DialogPane pane)) continue;
                List<TextField> fields = new ArrayList<>();
                for (Node n : pane.lookupAll(".text-field")) {
                    // Editors inside date pickers are also text fields, so they are skipped to
                    // keep the values lined up with the real fields.
                    if (n instanceof TextField f && !(f.getParent() instanceof DatePicker)) fields.add(f);
                }
                // A dialog with fewer fields than values is skipped, and the poll keeps looking.
                if (fields.size() < values.length) continue;
                for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
                return true;
            }
            return false;
        }));
    }
}
