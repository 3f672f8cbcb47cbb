/*
 * Modal form that collects an amount, a payment date and optional notes, and returns them as a
 * PaymentRecord for the client id given at construction, or null when cancelled. The save button stays
 * disabled until InputParser.parseDecimal accepts the amount text, and the result converter parses
 * the text again before filling the payment.
 */
package com.example.demo;

import com.example.demo.model.PaymentRecord;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.HijriDatePickers;
import com.example.demo.utilities.InputParser;

import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class PaymentDialog extends Dialog<PaymentRecord> {

    private final TextField amountField = new TextField();
    /**
     * The date picker starts at today's date, so leaving it untouched records the current day.
     */
    private final HijriDatePicker dateField = HijriDatePickers.createDatePicker(LocalDate.now());
    private final TextArea notesField = new TextArea();

    /**
     * There is one PaymentRecord per dialog: the client id is set in the constructor and the other
     * fields are filled on save, so each save returns this same object.
     */
    private final PaymentRecord payment = new PaymentRecord();

    public PaymentDialog(int clientId) {
        payment.setClientId(clientId);

        setTitle("إضافة دفعة جديدة");
        setHeaderText("أدخل تفاصيل الدفعة.");

        getDialogPane().getStylesheets().add(
                getClass().getResource("/com/example/demo/css/components/buttons.css").toExternalForm());
        getDialogPane().getStyleClass().add("dialog-pane");

        GridPane grid = createGrid();

        amountField.setPromptText("مثال: 1000.0");
        notesField.setPromptText("ملاحظات (اختياري)");

        // Under the grid's right-to-left orientation, column 0 labels sit on the right and column
        // 1 inputs sit to their left.
        grid.add(new Label("المبلغ:"), 0, 0);
        grid.add(amountField, 1, 0);
        grid.add(new Label("تاريخ الدفع:"), 0, 1);
        grid.add(dateField, 1, 1);
        grid.add(new Label("ملاحظات:"), 0, 2);
        grid.add(notesField, 1, 2);

        ButtonType saveButtonType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);
        getDialogPane().setContent(grid);

        Node saveButton = getDialogPane().lookupButton(saveButtonType);
        saveButton.setDisable(true);

        amountField.textProperty()
                .addListener((obs, oldVal, newVal) -> saveButton.setDisable(InputParser.parseDecimal(newVal) == null));

        // تعيين النتيجة عند الضغط على "حفظ"
        setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                Double amount = InputParser.parseDecimal(amountField.getText());
                // Parsing again here means the result never carries an unparsed amount. A null
                // parse returns no payment.
                if (amount == null)
                    return null;

                payment.setAmount(amount);
                payment.setPaymentDate(dateField.getValue());
                payment.setNotes(notesField.getText());
                return payment;
            }
            return null;
        });
    }

    private GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT); // دعم العربية
        return grid;
    }
}
