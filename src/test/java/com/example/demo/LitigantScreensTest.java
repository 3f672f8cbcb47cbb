/*
 * Litigants and opposing counsel: the parties step opened from the client's details saves two
 * litigants at once, refuses one who is already a client (the conflict check blocks and logs it),
 * holds an opposing counsel, passes one on (and drops it once deleted) with no litigants, and
 * keeps a litigant's role when continued again after going back;
 * the litigants list shows the saved ones, every remaining one when scrolled after a delete, and
 * an edited one's new name and phone, edit after edit, with its row selected; the
 * opposing-counsel form stores a counsel that the directory then lists.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.ScreenDriver.answer;
import static com.example.demo.ScreenDriver.column;
import static com.example.demo.ScreenDriver.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Client;
import com.example.demo.model.Litigant;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.SessionHolder;
import com.example.demo.utilities.SessionManager;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LitigantScreensTest {

    /**
     * Inserts the one client every test here relies on: partiesStep waits for exactly one client,
     * the conflict test reuses its name and national id, and the counsel test loads client id 1.
     */
    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FreshDatabase.exec("INSERT INTO clients(name, phone, client_type, national_id) "
                + "VALUES ('أحمد محمد علي', '01012345678', 'فرد', '29001011234567')");
    }

    /**
     * Closes every window after each test so later lookups do not find nodes left from an earlier
     * screen.
     */
    @AfterEach
    void closeWindows() throws Exception {
        ScreenDriver.closeAll();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /** The parties step, opened with "new lawsuit" from the client's details. */
    private static ScreenDriver partiesStep() throws Exception {
        ScreenDriver screen = ScreenDriver.show("client-listview.fxml");
        ListView<Client> clients = screen.node("clientListView");
        assertTrue(waitUntil(() -> clients.getItems().size() == 1));
        onFx(() -> { clients.getSelectionModel().select(0); return null; });
        Label shown = screen.node("clientNameDetailsLabel");
        assertTrue(waitUntil(() -> "أحمد محمد علي".equals(shown.getText())));
        screen.fireText("قضية جديدة");
        // The scene root is looked up on every poll because it is replaced when the screen
        // changes, so a root held from before would go stale.
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#clientNameDisplay") instanceof Label l
                && "أحمد محمد علي".equals(l.getText())));
        return screen;
    }

    /**
     * Waits for the form overlay to hide before pressing the add button, since a form still
     * closing would cover it. Save is queued and not awaited, so each caller waits for the result
     * itself through a row, a count footer or a dialog.
     */
    private static void addLitigant(ScreenDriver screen, String name, String nationalId) throws Exception {
        Node overlay = screen.node("formOverlayContainer");
        assertTrue(waitUntil(() -> !overlay.isVisible()));
        screen.fireText("إضافة خصم");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#litigantFormRoot") != null));
        screen.type("litigantNameField", name);
        screen.type("litigantNationalIdField", nationalId);
        Node form = screen.node("litigantFormRoot");
        Platform.runLater(ScreenDriver.find(form, "حفظ")::fire);
    }

    @Test
    void savesTwoLitigantsAndHoldsACounselInThePartiesStep() throws Exception {
        ScreenDriver screen = partiesStep();
        addLitigant(screen, "محمود حسن إبراهيم", "28505051234567");
        // Exactly one row with this national id shows the first litigant reached the database.
        assertTrue(rows("SELECT id FROM litigants WHERE national_id = '28505051234567'", 1));
        addLitigant(screen, "سعيد عبد الله", "28606061234567");
        Label count = screen.node("litigantCountFooter");
        assertTrue(waitUntil(() -> "2".equals(count.getText())));
        // The count comes back as text, so the expected column is a list of strings; this test
        // runs against the whole litigants table, which is why other tests delete the rows they
        // add.
        assertEquals(List.of("2"), column("SELECT count(*) FROM litigants"));

        Node overlay = screen.node("formOverlayContainer");
        assertTrue(waitUntil(() -> !overlay.isVisible()));
        screen.fireText("إضافة محامي الخصم");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#counselFormRoot") != null));
        screen.type("counselNameField", "الأستاذ كمال يوسف");
        screen.fire("saveButton");
        Label counsel = screen.node("counselCountFooter");
        assertTrue(waitUntil(() -> "1".equals(counsel.getText())));

        // A second list screen reads the saved litigants from the database while the parties step
        // is still open.
        ScreenDriver list = ScreenDriver.show("litigants-listview.fxml");
        ListView<?> litigants = list.node("litigantListView");
        assertTrue(waitUntil(() -> litigants.getItems().size() == 2));
    }

    @Test
    void aLitigantKeepsItsRoleWhenThePartiesStepIsContinuedAgain() throws Exception {
        ScreenDriver screen = partiesStep();
        Node overlay = screen.node("formOverlayContainer");
        assertTrue(waitUntil(() -> !overlay.isVisible()));
        screen.fireText("إضافة خصم");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#litigantFormRoot") != null));
        screen.type("litigantNameField", "رامي فتحي");
        screen.type("litigantNationalIdField", "28707071234567");
        screen.type("litigantRoleField", "متهم");
        Platform.runLater(ScreenDriver.find(screen.node("litigantFormRoot"), "حفظ")::fire);
        Label count = screen.node("litigantCountFooter");
        assertTrue(waitUntil(() -> "1".equals(count.getText())));
        // The stored id is the key the session builder uses for each litigant's role.
        int id = Integer.parseInt(column("SELECT id FROM litigants WHERE national_id = '28707071234567'").get(0));
        try {
            // The first pass continues, checks the role and goes back; the second continues again,
            // proving the round trip kept the role. The typed role fills the first of three
            // pipe-separated parts and the other two keep their default.
            for (int pass = 0; pass < 2; pass++) {
                // The overlay is looked up fresh each pass because going back rebuilds the screen.
                assertTrue(waitUntil(() -> !((Node) screen.stage.getScene().getRoot().lookup("#formOverlayContainer")).isVisible()));
                screen.fire("continueButton");
                assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#nextButton") != null));
                assertEquals("متهم|غير محدد|غير محدد", SessionManager.getInstance().getBuilder().getLitigantRoles().get(id));
                if (pass == 0) {
                    screen.fire("backButton");
                    assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#continueButton") != null));
                }
            }
        } finally {
            // Removed in finally so a failure here still leaves the litigant count right for the
            // other tests.
            FreshDatabase.exec("DELETE FROM litigants WHERE id = " + id);
        }
    }

    @Test
    void aCounselWithoutLitigantsReachesTheLawsuitAndLeavesItWhenDeleted() throws Exception {
        ScreenDriver screen = partiesStep();
        Node overlay = screen.node("formOverlayContainer");
        assertTrue(waitUntil(() -> !overlay.isVisible()));
        screen.fireText("إضافة محامي الخصم");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#counselFormRoot") != null));
        screen.type("counselNameField", "الأستاذ نادر سمير");
        screen.fire("saveButton");
        Label counsel = screen.node("counselCountFooter");
        assertTrue(waitUntil(() -> "1".equals(counsel.getText()) && !overlay.isVisible()));
        screen.fire("continueButton");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#nextButton") != null));
        assertEquals("الأستاذ نادر سمير", SessionManager.getInstance().getBuilder().getOpposingCounsel().getName());

        screen.fire("backButton");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#counselCard") != null));
        Platform.runLater(ScreenDriver.find(screen.node("counselCard"), "حذف")::fire);
        // Answers the delete confirmation; the card disappears only after that answer.
        answer("حذف");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#counselCard") == null));
        screen.fire("continueButton");
        assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#nextButton") != null));
        assertEquals(null, SessionManager.getInstance().getBuilder().getOpposingCounsel());
    }

    @Test
    void theLitigantsListShowsEveryRowWhenScrolledAfterADelete() throws Exception {
        // Inserts 25 rows; the first wait needs only 20 of them, and reaching the rest depends on
        // scrolling.
        for (int i = 1; i <= 25; i++) {
            FreshDatabase.exec("INSERT INTO litigants(name) VALUES ('خصم صفحة " + i + "')");
        }
        try {
            ScreenDriver screen = ScreenDriver.show("litigants-listview.fxml");
            ListView<Litigant> list = screen.node("litigantListView");
            assertTrue(waitUntil(() -> list.getItems().size() >= 20));
            onFx(() -> { list.getSelectionModel().select(0); return null; });
            screen.fire("deleteButton");
            // The delete is followed by two dialogs, and each is answered in turn.
            answer(null);
            answer(null);
            // The expected size is read back from the database after the delete, so it stays right
            // whatever litigants other tests left.
            int left = Integer.parseInt(column("SELECT count(*) FROM litigants").get(0));
            assertTrue(waitUntil(() -> {
                // Each poll scrolls to the current last row before comparing, so rows that load on
                // scrolling are given the chance to arrive.
                list.scrollTo(list.getItems().size() - 1);
                return list.getItems().size() == left;
            }));
        } finally {
            // Removes the 25 test rows by their shared name prefix, whether or not the test
            // passed.
            FreshDatabase.exec("DELETE FROM litigants WHERE name LIKE 'خصم صفحة %'");
        }
    }

    @Test
    void refusesALitigantWhoIsAlreadyAClient() throws Exception {
        ScreenDriver screen = partiesStep();
        // Same name and national id as the client inserted in setUp, which the conflict check must
        // catch.
        addLitigant(screen, "أحمد محمد علي", "29001011234567");
        String message = answer(null);
        assertTrue(message.contains("أحمد محمد علي"), message);
        // Nothing is saved for the refused litigant, and exactly one conflict-check row records
        // the result as BLOCKED.
        assertTrue(rows("SELECT id FROM litigants WHERE national_id = '29001011234567'", 0));
        assertEquals(List.of("BLOCKED"),
                column("SELECT result FROM conflict_checks WHERE searched_national_id = '29001011234567'"));
    }

    @Test
    void anEditedLitigantShowsItsNewNameAndPhoneInTheListAndDetails() throws Exception {
        FreshDatabase.exec("INSERT INTO litigants(name, phone) VALUES ('خالد عمر', '01011112222')");
        ScreenDriver screen = ScreenDriver.show("litigants-listview.fxml");
        ListView<Litigant> list = screen.node("litigantListView");
        assertTrue(waitUntil(() -> list.getItems().stream().anyMatch(l -> "خالد عمر".equals(l.getName()))));
        onFx(() -> { list.getSelectionModel().select(list.getItems().stream()
                .filter(l -> "خالد عمر".equals(l.getName())).findFirst().get()); return null; });
        Label name = screen.node("litigantNameDetailsLabel");
        Label phone = screen.node("litigantPhoneDetailsLabel");
        assertTrue(waitUntil(() -> name.getText().contains("خالد عمر")));
        Node overlay = screen.node("formOverlayContainer");
        // Two edits in a row, so the second works on a row the first already changed. After each,
        // the details labels, the selection (still an item of the list and carrying the new name)
        // and a card label starting with the new name must all match.
        for (String[] edit : new String[][] {{"خالد عمر يوسف", "01033334444"}, {"خالد يوسف", "01055556666"}}) {
            assertTrue(waitUntil(() -> !overlay.isVisible()));
            screen.fire("editButton");
            assertTrue(waitUntil(() -> screen.stage.getScene().getRoot().lookup("#litigantFormRoot") != null));
            screen.type("litigantNameField", edit[0]);
            screen.type("litigantPhoneField", edit[1]);
            Platform.runLater(ScreenDriver.find(screen.node("litigantFormRoot"), "حفظ")::fire);
            // Answers the dialog that follows the save before the screen is checked.
            answer(null);
            assertTrue(waitUntil(() -> name.getText().contains(edit[0]) && phone.getText().contains(edit[1])
                    && list.getItems().indexOf(list.getSelectionModel().getSelectedItem()) >= 0
                    && edit[0].equals(list.getSelectionModel().getSelectedItem().getName())
                    && list.lookupAll(".litigant-card-name").stream().anyMatch(n -> ((Label) n).getText().startsWith(edit[0]))));
        }
    }

    @Test
    void recordsAnOpposingCounselThatTheDirectoryLists() throws Exception {
        // Sets the session's current client to the one from setUp before the counsel form opens on
        // its own.
        SessionHolder.setCurrent(new DatabaseFacade().getClientById(1));
        ScreenDriver form = ScreenDriver.show("add-opposing-counsel.fxml");
        form.type("counselNameField", "الأستاذة منى سالم");
        form.type("counselPhoneField", "01277778888");
        // The save shows a dialog, answered next, and one stored row with this name is expected
        // after it.
        form.fire("saveBtn");
        answer(null);
        assertTrue(rows("SELECT id FROM opposing_counsel WHERE name = 'الأستاذة منى سالم'", 1));

        ScreenDriver directory = ScreenDriver.show("opposing-counsel-directory.fxml");
        Label total = directory.node("totalCountLabel");
        // The total label starts with the count and a space, so "1 " matches a count of exactly
        // one and not 10 or 12.
        assertTrue(waitUntil(() -> total.getText() != null && total.getText().startsWith("1 ")));
        Parent cards = directory.node("counselListContainer");
        assertTrue(waitUntil(() -> !cards.getChildrenUnmodifiable().isEmpty()));
    }
}
