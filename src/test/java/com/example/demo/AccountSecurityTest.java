/*
 * Accounts: the first setup registers the admin with a recovery key and shows the default VAT
 * rounded, five failed logins lock the login form, the recovery key resets a forgotten password,
 * and the security settings keep the security answer when a new recovery key is made.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.LawyerAuth;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountSecurityTest {

    private static final String KEY = "ALM-TEST-KEY1-ABCD-EFGH";
    private static int monaId;

    @BeforeAll
    static void setUp() throws Exception {
        // The database opens before anything else here, because registerFirstLawyer on the next
        // lines writes the first account into it.
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        User mona = new User();
        mona.setName("منى حسن");
        mona.setCompanyName("mona");
        // The account is registered once for the whole class. Later tests log in as "mona", the
        // value set as company name here, with password secret123. They also use the returned id
        // to store recovery data and reload the row.
        monaId = LawyerAuth.registerFirstLawyer(mona, "secret123").getId();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * root and controller are set by the last show call and read by node and type. With JUnit's
     * default per-test instance, they start empty in every test.
     */
    private Parent root;
    private Object controller;

    /**
     * Loads the FXML on the FX thread and keeps its root and controller in the fields. It shows
     * the root on a new stage and returns that stage so a test can pass it to the controller's
     * setStage.
     */
    private Stage show(String fxml) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(AccountSecurityTest.class.getResource(fxml));
            root = loader.load();
            controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return stage;
        });
    }

    /**
     * Looks up a node by CSS id under the last loaded root. It yields null when no node has that
     * id.
     */
    private Node node(String id) {
        return root.lookup("#" + id);
    }

    /**
     * Throws ClassCastException if the id names a node that is not a text input.
     */
    private void type(String id, String text) {
        ((TextInputControl) node(id)).setText(text);
    }

    @Test
    void firstSetupRegistersTheAdminWithItsRecoveryKey() throws Exception {
        Stage stage = show("first-setup.fxml");
        FirstSetupController setup = (FirstSetupController) controller;
        // The generated recovery key is read before saving, so it can later be checked against the
        // hash stored for the new admin.
        String key = onFx(() -> ((TextInputControl) node("recoveryKeyDisplayField")).getText());
        // The stage is handed to the controller before save is fired, inside the same FX task as
        // the typing.
        runFx(() -> {
            setup.setStage(stage);
            type("nameField", "سامح فؤاد");
            type("usernameField", "sameh");
            type("passwordField", "abc12345");
            type("confirmPasswordField", "abc12345");
            ((Button) node("saveButton")).fire();
        });

        // Saving completes asynchronously, so the test polls the controller's completion flag
        // instead of checking right after fire.
        assertTrue(waitUntil(setup::isSetupComplete));
        User admin = LawyerAuth.login("sameh", "abc12345");
        assertNotNull(admin);
        assertTrue(admin.isAdmin());
        // The recovery key's hash is read back from the country field of the stored user.
        assertTrue(LawyerAuth.verifyAlphanumericHash(key, admin.getCountry()));
    }

    @Test
    void firstSetupShowsTheDefaultVatRounded() throws Exception {
        show("first-setup.fxml");
        String preview = onFx(() -> ((Label) node("currencyPreviewLabel")).getText());
        // Only the ending is checked, so the default VAT must show as a whole number followed by a
        // percent sign.
        assertTrue(preview.endsWith(": 14%"), preview);
    }

    @Test
    void fiveFailedLoginsLockTheLoginForm() throws Exception {
        show("login.fxml");
        // Each attempt uses a different wrong password. After each fire the test waits until the
        // form is enabled again or the lockout shows, so the next attempt never overlaps a running
        // one.
        for (int i = 1; i <= 5; i++) {
            String password = "wrong" + i;
            runFx(() -> {
                type("usernameField", "mona");
                type("passwordField", password);
                ((Button) node("loginButton")).fire();
            });
            assertTrue(waitUntil(() -> !node("usernameField").isDisabled() || node("lockoutLabel").isVisible()));
        }
        // After the fifth failure the lockout label must be visible and the login button disabled
        // together.
        assertTrue(onFx(() -> node("lockoutLabel").isVisible() && node("loginButton").isDisabled()));
        // The only check on the lockout message is that it contains 30.
        assertTrue(onFx(() -> ((Label) node("lockoutLabel")).getText().contains("30")));
    }

    @Test
    void recoveryKeyResetsAForgottenPassword() throws Exception {
        // Stores KEY for the account before the dialog opens, passing null for the other two
        // values.
        LawyerAuth.saveRecoveryData(monaId, KEY, null, null);
        Stage stage = show("account-recovery-dialog.fxml");
        AccountRecoveryDialogController recovery = (AccountRecoveryDialogController) controller;
        runFx(() -> {
            recovery.setStage(stage);
            // The key is typed in lower case, so verification must accept it despite the case
            // change.
            type("recoveryKeyInput", KEY.toLowerCase());
            ((Button) node("verifyKeyButton")).fire();
        });
        // Verification runs asynchronously; the reset box becomes visible only once the key has
        // been accepted.
        assertTrue(waitUntil(() -> node("keyResetBox").isVisible()));
        runFx(() -> {
            type("keyNewPasswordField", "fromkey1");
            type("keyConfirmPasswordField", "fromkey1");
            ((Button) node("keySavePasswordButton")).fire();
        });
        // A dialog follows the save, and it has to be answered before the reset can report
        // completion.
        FxDialogs.answer(null);

        assertTrue(waitUntil(recovery::isResetComplete));
        assertNotNull(LawyerAuth.login("mona", "fromkey1"));
        // The old password must stop working once the reset succeeds.
        assertNull(LawyerAuth.login("mona", "secret123"));
    }

    @Test
    void securityAnswerSurvivesANewRecoveryKey() throws Exception {
        // The settings dialog works on the current lawyer, so that lawyer is loaded from the
        // stored row before the FXML is loaded.
        LawyerAuth.setCurrentLawyer(LawyerDaoImpl.getInstance().getLawyerById(monaId));
        show("security-settings-dialog.fxml");
        runFx(() -> {
            ((ComboBox<?>) node("securityQuestionComboBox")).getSelectionModel().select(0);
            type("securityAnswerField", "مدرسة النصر");
            ((Button) node("saveSecurityQuestionButton")).fire();
        });
        // A status text starting with ✔ is the success signal polled for here.
        assertTrue(waitUntil(() -> ((Label) node("statusLabel")).getText().startsWith("✔")));

        // Posted with runLater rather than runFx, so the test thread is free to answer the dialog
        // the button brings up on the next line.
        Platform.runLater(() -> ((Button) node("regenerateKeyButton")).fire());
        FxDialogs.answer(null);
        assertTrue(waitUntil(() -> ((Label) node("statusLabel")).getText().contains("مفتاح الاسترداد الجديد")));

        String newKey = onFx(() -> ((TextInputControl) node("recoveryKeyField")).getText());
        User stored = LawyerDaoImpl.getInstance().getLawyerById(monaId);
        assertTrue(LawyerAuth.verifyAlphanumericHash(newKey, stored.getCountry()));
        // The question is read back from the fax field and the answer's hash from the website
        // field. The answer survives only if regenerating the key left both untouched.
        assertEquals("ما هو اسم أول مدرسة ابتدائية درست بها؟", stored.getFax());
        assertTrue(LawyerAuth.verifyNormalizedText("مدرسة النصر", stored.getWebsite()));
    }
}
