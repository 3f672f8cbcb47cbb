/*
 * The details asked before a trial starts: the user's full name and WhatsApp number, entered in
 * PhoneEntryDialog. The continue button is held back while the input is invalid (the dialog then
 * shows its inline error), so a result always carries a valid name and a "+"-number.
 */
package com.example.demo.licensing.cloud;

import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

final class Registration {

    /** Name and WhatsApp number in international form. */
    record DialogResult(String name, String phone) {
    }

    private Registration() {
    }

    /**
     * Shows the dialog and waits on the JavaFX thread; empty when the user cancels or closes it.
     * The starting country is the one of the system's locale.
     */
    static Optional<DialogResult> askDetails(Window owner) {
        PhoneEntryDialog form = new PhoneEntryDialog(null, "", "", Locale.getDefault().getCountry());
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("بيانات الفترة التجريبية");
        dialog.setDialogPane(form.dialogPane);
        if (owner != null) {
            dialog.initOwner(owner);
        }
        DialogResult[] result = new DialogResult[1];
        form.dialogPane.lookupButton(PhoneEntryDialog.continueButton).addEventFilter(ActionEvent.ACTION, event -> {
            result[0] = form.buildResult();
            if (result[0] == null) {
                event.consume();
            }
        });
        Platform.runLater(() -> form.activeField().requestFocus());
        return dialog.showAndWait()
                .filter(button -> button == PhoneEntryDialog.continueButton)
                .map(button -> result[0]);
    }
}
