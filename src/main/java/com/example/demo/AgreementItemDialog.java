/*
 * A modal dialog that creates a new BillableItem or edits an existing one. On save, the result
 * converter writes the description, amount and date into the item and returns it. It returns null
 * on cancel or when the amount cannot be parsed. The save button stays disabled until both the
 * description and the amount are non-empty. In edit mode it is enabled from the start.
 */
package com.example.demo;

import com.example.demo.model.BillableItem;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.HijriDatePickers;
import com.example.demo.utilities.InputParser;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class AgreementItemDialog extends Dialog<BillableItem> {
    private final TextField descriptionField = new TextField();
    private final TextField amountField = new TextField();
    private final HijriDatePicker datePicker = HijriDatePickers.createDatePicker();

    /**
     * When editing, this is the caller's own instance, so saving changes that object in place.
     */
    final BillableItem item;

    public AgreementItemDialog(BillableItem existingItem) {
        this.item = existingItem != null ? existingItem : new BillableItem();

        setTitle(existingItem == null ? "إضافة بند أتعاب جديد" : "تعديل بند أتعاب");
        setHeaderText(existingItem == null ? "أدخل تفاصيل البند الجديد." : "قم بتعديل تفاصيل البند الحالي.");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // The wide right inset of 150 leaves empty space beside the fields.
        grid.setPadding(new Insets(20, 150, 10, 10));
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        amountField.setPromptText("مثال: 500.0");
        // Text that is not digits with one optional fractional part is reduced to its digits and
        // dots. For example, "12a.5" becomes "12.5". Every dot is kept by the strip.
        amountField.textProperty().addListener((obs, o, n) -> {
            if (!n.matches("\\d*(\\.\\d*)?")) {
                amountField.setText(n.replaceAll("[^\\d.]", ""));
            }
        });

        if (existingItem != null) {
            descriptionField.setText(item.getDescription());
            // The stored amount is turned into plain text without an exponent and then passes
            // through the amount filter above.
            amountField.setText(BigDecimal.valueOf(item.getAmount()).toPlainString());
            datePicker.setValue(item.getItemDate());
        } else {
            datePicker.setValue(LocalDate.now());
        }

        grid.add(new Label("الوصف:"), 0, 0);
        grid.add(descriptionField, 1, 0);
        grid.add(new Label("المبلغ:"), 0, 1);
        grid.add(amountField, 1, 1);
        grid.add(new Label("التاريخ:"), 0, 2);
        grid.add(datePicker, 1, 2);

        ButtonType saveType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);
        getDialogPane().setContent(grid);

        // The button can be looked up only after its type has been added to the dialog pane. It
        // starts disabled for a new item.
        Node saveButton = getDialogPane().lookupButton(saveType);
        saveButton.setDisable(true);

        // Each of these two listeners checks its own new value together with the other field's
        // current text. This way the button reflects both fields, whichever one changes.
        descriptionField.textProperty().addListener((obs, o, n) -> {
            saveButton.setDisable(n.trim().isEmpty() || amountField.getText().trim().isEmpty());
        });
        amountField.textProperty().addListener((obs, o, n) -> {
            saveButton.setDisable(n.trim().isEmpty() || descriptionField.getText().trim().isEmpty());
        });

        // In edit mode the button is enabled at once, even if the stored description is empty.
        if (existingItem != null) {
            saveButton.setDisable(false);
        }

        setResultConverter(dialogButton -> {
            if (dialogButton == saveType) {
                Double amount = InputParser.parseDecimal(amountField.getText());
                // An amount that cannot be parsed gives the same null result as cancel, and the
                // item is left unchanged.
                if (amount == null) return null;
                // The description is stored untrimmed, although the enable check uses the trimmed
                // text.
                item.setDescription(descriptionField.getText());
                item.setAmount(amount);
                item.setItemDate(datePicker.getValue());
                return item;
            }
            return null;
        });
    }
}
