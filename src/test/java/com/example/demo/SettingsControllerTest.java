/*
 * The settings window: saved settings are read back when it is opened again, and a required field
 * left empty is refused with nothing stored.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.utilities.SettingsStore;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsControllerTest {

    @BeforeAll
    static void setUp() {
        // Only the toolkit is started; the tests read and write settings through SettingsStore
        // directly, with no fresh database opened.
        FxTestSupport.startToolkit();
    }

    private static Stage showSettings() throws Exception {
        return onFx(() -> {
            // Each call loads a new window, so a reopened one reads its fields from what was
            // stored.
            Parent root = new FXMLLoader(SettingsController.class.getResource("settings-dialog.fxml")).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return stage;
        });
    }

    private static TextField field(Stage stage, String id) {
        return (TextField) stage.getScene().getRoot().lookup("#" + id);
    }

    private static void save(Stage stage) {
        // Fired later on the FX thread so the message box the save opens does not block the test,
        // which answers it through FxDialogs.
        Platform.runLater(() -> ((Button) stage.getScene().getRoot().lookup("#saveButton")).fire());
    }

    @Test
    void savedSettingsAreReadBackWhenReopened() throws Exception {
        Stage stage = showSettings();
        // Index 3 of the Hijri offset list is expected to store an offset of 1, as checked after
        // reopening.
        runFx(() -> {
            field(stage, "officeNameField").setText("مكتب النور للمحاماة");
            field(stage, "officeAddressField").setText("الجيزة");
            field(stage, "officePhoneField").setText("0233445566");
            ((ComboBox<?>) stage.getScene().getRoot().lookup("#hijriOffsetComboBox")).getSelectionModel().select(3);
        });
        save(stage);
        assertTrue(FxDialogs.answer(null).startsWith("تم حفظ الإعدادات بنجاح"));
        // A successful save closes the window.
        assertTrue(waitUntil(() -> !stage.isShowing()));

        Stage reopened = showSettings();
        assertEquals("مكتب النور للمحاماة", onFx(() -> field(reopened, "officeNameField").getText()));
        assertEquals("0233445566", onFx(() -> field(reopened, "officePhoneField").getText()));
        assertEquals(1, SettingsStore.getHijriOffset());
    }

    @Test
    void noStoredCurrencyShowsAndStoresTheDefault() throws Exception {
        // An empty stored currency counts as none: opening the window shows the default and writes
        // it back to the store.
        SettingsStore.setCurrency("");
        Stage stage = showSettings();
        assertEquals("ج.م", onFx(() -> field(stage, "currencyField").getText()));
        assertEquals("ج.م", SettingsStore.getCurrency());
        // Closed so the stage does not linger into the next test.
        runFx(stage::close);
    }

    @Test
    void emptyRequiredFieldIsRefused() throws Exception {
        // Read before the attempt so the refused save can be shown to have stored no new address.
        String before = SettingsStore.getOfficeAddress();
        Stage stage = showSettings();
        runFx(() -> {
            field(stage, "officeAddressField").setText("عنوان جديد");
            // A phone of spaces only counts as empty.
            field(stage, "officePhoneField").setText("  ");
        });
        save(stage);
        assertEquals("يرجى إدخال رقم هاتف المكتب", FxDialogs.answer(null));
        // After the refusal the window stays open for correction.
        assertTrue(onFx(stage::isShowing));
        assertEquals(before, SettingsStore.getOfficeAddress());
    }
}
