/*
 * Lawyers: the form adds lawyers, refuses an empty name and refuses to take the admin role from
 * the last active admin but saves an inactive admin as inactive; the list shows the lawyers and
 * refuses to delete the last active admin.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.LawyerAuth;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LawyersListControllerTest {

    /**
     * Runs once for the class, so both tests share one database and the lawyers saved by one test
     * are still there when the other runs.
     */
    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * Root and controller of the screen most recently loaded by show; each call overwrites both,
     * and saveForm reads them straight after its own call.
     */
    private Parent root;
    private Object controller;

    /**
     * Loads the FXML on the FX thread, keeps its root and controller in the fields above, and
     * shows it in a new stage that is returned.
     */
    private Stage show(String fxml) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(LawyersListControllerTest.class.getResource(fxml));
            root = loader.load();
            controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return stage;
        });
    }

    /** Fills and saves the lawyer form; returns its error text, or null when it saved. */
    private String saveForm(User editing, String name, boolean admin) throws Exception {
        show("add-lawyer-form.fxml");
        AddLawyerFormController form = (AddLawyerFormController) controller;
        // One FX-thread task does the whole edit in order: the lawyer being edited is handed to
        // the form first, then the name and admin box are set, and only then is save fired.
        runFx(() -> {
            if (editing != null) form.setLawyer(editing);
            ((TextField) root.lookup("#nameField")).setText(name);
            ((CheckBox) root.lookup("#adminCheckBox")).setSelected(admin);
            ((Button) root.lookup("#saveButton")).fire();
        });
        Label error = (Label) root.lookup("#errorLabel");
        // Waits for either outcome, the saved flag or a visible error label; the assertion fails
        // if neither comes within waitUntil's limit.
        assertTrue(waitUntil(() -> form.isSaved() || error.isVisible()));
        // A saved form gives null; otherwise the label's text is read on the FX thread.
        return form.isSaved() ? null : onFx(error::getText);
    }

    /**
     * Reads through the DAO singleton, so the checks see what was stored rather than what a screen
     * shows.
     */
    private User lawyer(String name) throws Exception {
        return LawyerDaoImpl.getInstance().getLawyerByName(name);
    }

    @Test
    void formAddsLawyersAndKeepsTheLastActiveAdmin() throws Exception {
        // A single space is expected to get the full-name error, so a name of only whitespace
        // counts as empty.
        assertEquals("الرجاء إدخال الاسم الكامل", saveForm(null, " ", false));
        assertEquals(null, saveForm(null, "أحمد سامي", true));
        assertEquals(null, saveForm(null, "كريم نبيل", false));
        assertTrue(lawyer("أحمد سامي").isAdmin());
        assertNotNull(lawyer("كريم نبيل"));

        // Unticking admin on the only active admin must fail with the last-active-admin message,
        // and the next assertion confirms the stored role did not change.
        assertEquals("لا يمكن سحب صلاحية المدير من آخر مدير نشط في النظام",
                saveForm(lawyer("أحمد سامي"), "أحمد سامي", false));
        assertTrue(lawyer("أحمد سامي").isAdmin());

        // An inactive admin added through the DAO; saving her with admin ticked succeeds, and the
        // form must not make her active again.
        User former = new User();
        former.setName("سلمى فؤاد");
        former.setRole("ADMIN");
        former.setActive(false);
        LawyerDaoImpl.getInstance().addLawyer(former);
        assertEquals(null, saveForm(lawyer("سلمى فؤاد"), "سلمى فؤاد", true));
        assertFalse(lawyer("سلمى فؤاد").isActive());
    }

    @Test
    void listRefusesToDeleteTheLastActiveAdmin() throws Exception {
        LawyerDaoImpl dao = LawyerDaoImpl.getInstance();
        User current = new User();
        current.setName("مدير سابق");
        current.setRole("ADMIN");
        current.setActive(false);
        // addLawyer returns the new id, which is set on the object so it can serve as the
        // logged-in lawyer below.
        current.setId(dao.addLawyer(current));
        User last = new User();
        last.setName("منى حسن");
        last.setRole("ADMIN");
        last.setActive(true);
        dao.addLawyer(last);
        // Deactivates every other lawyer, including those the other test saved, so the named admin
        // is the only active one whatever order the tests run in.
        FreshDatabase.exec("UPDATE lawyers SET is_active = 0 WHERE name <> 'منى حسن'");
        // Logs in as the inactive former admin, an account other than the one the test tries to
        // delete.
        LawyerAuth.setCurrentLawyer(current);

        show("lawyers-listview.fxml");
        VBox cards = (VBox) root.lookup("#lawyersListContainer");
        assertTrue(waitUntil(() -> cards.lookupAll("#nameLabel").stream().anyMatch(l -> "منى حسن".equals(((Label) l).getText()))));
        runFx(() -> {
            for (Node card : cards.getChildren()) {
                if ("منى حسن".equals(((Label) card.lookup("#nameLabel")).getText())) {
                    // A synthesized single click with the primary button, fired straight at the
                    // matching card to select it as a user click would.
                    Event.fireEvent(card, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, false, null));
                }
            }
        });
        // Queued on the FX thread so the test thread stays free to read the dialog that follows;
        // answer returns that dialog's text.
        Platform.runLater(() -> FxDialogs.button(root, "🗑 حذف").fire());

        assertTrue(FxDialogs.answer(null).startsWith("لا يمكن حذف هذا الحساب لأنه المدير النشط الوحيد"));
        // The refused delete leaves the admin in the database.
        assertNotNull(lawyer("منى حسن"));
    }
}
