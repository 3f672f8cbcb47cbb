/*
 * Builds and shows modal JavaFX forms that create or edit the application's case records:
 * objections (ExecutionObjection), seized items (SeizedProperty), auction sessions and results
 * (PaymentInstallment), payment plans (PaymentPlan), and installment payments. Every public method
 * follows the same sequence: build a right-to-left dialog with one save button and Cancel, lay out
 * labelled fields with createFormPane and addFormRow, install a result converter that validates
 * and maps the fields, then block in showAndWait. The converter runs only after a button is
 * pressed. When it returns null, the caller gets the same result as Cancel. The edit methods
 * change the passed object in place and report success as a boolean.
 */
package com.example.demo;

import com.example.demo.model.Installment;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.ExecutionObjection;
import com.example.demo.service.InstallmentCalculator;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.HijriDatePickers;
import com.example.demo.utilities.InputParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Static-only holder. All state lives in the local controls of each dialog call, so concurrent or
 * repeated dialogs share nothing.
 */
public final class DialogFactory {

    /**
     * The private constructor prevents instantiation.
     */
    private DialogFactory() {}

    /**
     * Every form uses this two-column grid: labels go in column 0 and inputs in column 1, with
     * 10px gaps and a smaller bottom inset.
     */
    private static GridPane createFormPane() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));
        // Under right-to-left orientation, column 0 (the labels) is drawn on the right and the
        // inputs sit to its left.
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return grid;
    }

    /**
     * Callers pass explicit row indexes. Reusing a row index puts two labels and two fields in the
     * same cells, so indexes must stay unique per form.
     */
    private static void addFormRow(GridPane grid, int row, String labelText, Node field) {
        grid.add(new Label(labelText), 0, row);
        grid.add(field, 1, row);
    }

    /**
     * Returns the parsed number, or null after warning the user and focusing the field. Zero
     * passes here, so callers that need a strictly positive amount must check again.
     */
    private static Double parsePositiveAmount(TextField field, String label) {
        Double value = InputParser.parseDecimal(field.getText());
        // Both unparseable text (null from parseDecimal) and negatives are rejected. For example,
        // "-5" fails, while "0" and "12.5" are returned.
        if (value == null || value < 0) {
            Dialogs.showWarning("قيمة غير صالحة",
                    label + " — أدخل رقماً صحيحاً (يُقبل فارغاً حيث يُسمح).");
            field.requestFocus();
            return null;
        }
        return value;
    }

    /**
     * Returns a new ExecutionObjection on save, or an empty Optional on Cancel or when a required field is
     * blank.
     */
    public static Optional<ExecutionObjection> showNewViolationDialog() {
        Dialog<ExecutionObjection> dialog = new Dialog<>();
        dialog.setTitle("إشكال جديد في التنفيذ");
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType saveButton = new ButtonType("حفظ الإشكال", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        TextField objectorField = new TextField();
        objectorField.setPromptText("اسم المعترض (المدين/الغير)");
        TextArea reasonsArea = new TextArea();
        reasonsArea.setPromptText("أسباب الإشكال");
        reasonsArea.setPrefRowCount(3);
        HijriDatePicker dueDatePicker = HijriDatePickers.createDatePicker();
        TextField notesField = new TextField();
        notesField.setPromptText("ملاحظات (اختياري)");

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "المعترض: *", objectorField);
        addFormRow(grid, 1, "الأسباب: *", reasonsArea);
        addFormRow(grid, 2, "جلسة النظر:", dueDatePicker);
        addFormRow(grid, 3, "ملاحظات:", notesField);

        dialog.getDialogPane().setContent(grid);

        // Returning null from the converter yields an empty Optional from showAndWait. The
        // required-field checks therefore show a warning and then report the dialog as unsaved.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != saveButton) return null;

            if (objectorField.getText().trim().isEmpty()) {
                Dialogs.showWarning("بيانات ناقصة", "اسم المعترض حقل إلزامي.");
                return null;
            }
            if (reasonsArea.getText().trim().isEmpty()) {
                Dialogs.showWarning("بيانات ناقصة", "أسباب الإشكال حقل إلزامي.");
                return null;
            }

            // The objector name becomes the title and the reasons become the details, both
            // trimmed. The due date is whatever the picker holds, possibly unset.
            ExecutionObjection task = new ExecutionObjection();
            task.setTitle(objectorField.getText().trim());
            task.setDetails(reasonsArea.getText().trim());
            task.setDueDate(dueDatePicker.getValue());
            task.setNotes(notesField.getText().trim());
            // New objections always start with this fixed status, which is also the first and
            // default item offered by editViolationVerdict.
            task.setStatus("جارٍ");
            return task;
        });

        return dialog.showAndWait();
    }

    /**
     * Edits the given ExecutionObjection in place and returns true only when the save button was used. Cancel
     * leaves the object untouched and returns false.
     */
    public static boolean editViolationVerdict(ExecutionObjection violation) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("حكم الإشكال — " + violation.getTitle());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType saveButton = new ButtonType("حفظ الحكم", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        // The verdict text is read from and written back to the task's location property. A null
        // location is shown as an empty field.
        TextField regionField = new TextField(violation.getLocation() != null ? violation.getLocation() : "");
        regionField.setPromptText("منطوق الحكم في الإشكال");
        CheckBox suspensionCheck = new CheckBox("وقف التنفيذ مؤقتاً");
        suspensionCheck.setSelected(violation.isCompleted());
        ComboBox<String> statusCombo = new ComboBox<>();
        statusCombo.getItems().addAll("جارٍ", "مقبول", "مرفوض", "مشطوب");
        // A null status falls back to the default. A stored status outside the four items is still
        // set as the value and saved back unchanged unless the user picks another.
        statusCombo.setValue(violation.getStatus() != null ? violation.getStatus() : "جارٍ");

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "المنطوق:", regionField);
        addFormRow(grid, 1, "الأثر:", suspensionCheck);
        addFormRow(grid, 2, "الحالة:", statusCombo);

        dialog.getDialogPane().setContent(grid);

        // Writes all three properties only on save. The text is trimmed, so a blank verdict is
        // stored as an empty string.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != saveButton) return null;
            violation.setLocation(regionField.getText().trim());
            violation.setCompleted(suspensionCheck.isSelected());
            violation.setStatus(statusCombo.getValue());
            return true;
        });

        return dialog.showAndWait().orElse(false);
    }

    /**
     * Returns a new SeizedProperty on save. Only the description is required, and the estimated
     * value is optional.
     */
    public static Optional<SeizedProperty> showNewReservationDialog() {
        Dialog<SeizedProperty> dialog = new Dialog<>();
        dialog.setTitle("مفردة حجز جديدة");
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType saveButton = new ButtonType("حفظ الحجز", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        ComboBox<String> typeCombo = new ComboBox<>();
        typeCombo.getItems().addAll("منقول", "عقاري", "بنكي", "راتب", "أسهم", "آخر");
        typeCombo.setValue("منقول");

        TextField titleField = new TextField();
        titleField.setPromptText("وصف المال المحجوز");

        HijriDatePicker dateHolder = HijriDatePickers.createDatePicker(LocalDate.now());

        TextField actionOfficerField = new TextField();
        actionOfficerField.setPromptText("مأمور التنفيذ / جهة الحجز");

        TextField custodianField = new TextField();
        custodianField.setPromptText("مكان الحفظ / أمين الحفظ");

        TextField valueField = new TextField();
        valueField.setPromptText("القيمة التقديرية (اختياري)");

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "نوع المال:", typeCombo);
        addFormRow(grid, 1, "الوصف: *", titleField);
        addFormRow(grid, 2, "تاريخ الحجز:", dateHolder);
        addFormRow(grid, 3, "المأمور/الجهة:", actionOfficerField);
        addFormRow(grid, 4, "الحفظ لدى:", custodianField);
        addFormRow(grid, 5, "التقييم:", valueField);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(buttonType -> {
            if (buttonType != saveButton) return null;
            if (titleField.getText().trim().isEmpty()) {
                Dialogs.showWarning("بيانات ناقصة", "وصف المال المحجوز حقل إلزامي.");
                return null;
            }
            // A null parse result becomes 0.0, so a blank field stores an estimate of 0.0.
            Double val = InputParser.parseDecimal(valueField.getText());
            if (val == null) val = 0.0;
            // Non-blank text that parseDecimal cannot turn into a number is rejected here, instead
            // of being stored as 0.0. For example, "" passes with 0.0, while "abc" shows a warning
            // and cancels the result.
            if (!valueField.getText().trim().isEmpty() && InputParser.parseDecimal(valueField.getText()) == null) {
                Dialogs.showWarning("قيمة غير صالحة", "القيمة التقديرية — أدخل رقماً أو اتركها فارغة.");
                return null;
            }

            // The officer/agency text is stored in the officer property, and the custodian in its
            // own property.
            SeizedProperty property = new SeizedProperty();
            property.setPropertyType(typeCombo.getValue());
            property.setDescription(titleField.getText().trim());
            property.setSeizureDate(dateHolder.getValue());
            // The officer here is the action officer field, not the custodian field.
            property.setOfficer(actionOfficerField.getText().trim());
            property.setCustodian(custodianField.getText().trim());
            property.setEstimatedValue(val);

            return property;
        });

        return dialog.showAndWait();
    }

    /**
     * Creates a scheduled auction entry for the given seized item. The auction is recorded as a
     * PaymentInstallment whose numeric fields carry the auction values.
     */
    public static Optional<PaymentInstallment> showAuctionSessionDialog(SeizedProperty auction) {
        Dialog<PaymentInstallment> dialog = new Dialog<>();
        dialog.setTitle("جلسة مزاد — " + auction.getDescription());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType saveButton = new ButtonType("حفظ المزاد", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        // The estimate is pre-filled only when the item's value is positive. A stored 0.0, which
        // is what a blank estimate becomes, leaves the field empty.
        TextField estimateField = new TextField(auction.getEstimatedValue() > 0 ? String.valueOf(auction.getEstimatedValue()) : "");
        estimateField.setPromptText("القيمة التقديرية");

        TextField openingField = new TextField();
        openingField.setPromptText("الثمن الافتتاحي *");

        HijriDatePicker sessionDatePicker = HijriDatePickers.createDatePicker();
        TextField locationField = new TextField();
        locationField.setPromptText("مكان المزاد");
        TextField depositField = new TextField();
        depositField.setPromptText("التأمين المطلوب (اختياري)");

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "التقييم:", estimateField);
        addFormRow(grid, 1, "الافتتاحي: *", openingField);
        addFormRow(grid, 2, "التاريخ:", sessionDatePicker);
        addFormRow(grid, 3, "المكان:", locationField);
        addFormRow(grid, 4, "التأمين:", depositField);

        dialog.getDialogPane().setContent(grid);

        // Only the opening price is validated. Estimate and deposit fall back to 0 when they do
        // not parse.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != saveButton) return null;

            Double opening = InputParser.parseDecimal(openingField.getText());
            // The opening price must be strictly positive. "0" and blank text both fail.
            if (opening == null || opening <= 0) {
                Dialogs.showWarning("بيانات ناقصة", "الثمن الافتتاحي حقل إلزامي أكبر من صفر.");
                return null;
            }

            Double estimated = InputParser.parseDecimal(estimateField.getText());
            Double deposit = InputParser.parseDecimal(depositField.getText());

            // Field mapping: the seizure id is the seized item's id, appraisalValue holds the
            // estimate, startingPrice holds the opening price, venue holds the place, and
            // depositRequired holds the deposit.
            PaymentInstallment entry = new PaymentInstallment();
            entry.setSeizureId(auction.getId());
            entry.setAppraisalValue(estimated != null ? estimated : 0);
            entry.setStartingPrice(opening);
            entry.setAuctionDate(sessionDatePicker.getValue());
            entry.setVenue(locationField.getText().trim());
            entry.setDepositRequired(deposit != null ? deposit : 0);
            entry.setStatus("مجدول");

            return entry;
        });

        return dialog.showAndWait();
    }

    /**
     * Records an auction outcome on the given entry in place. Returns true on save and false on
     * Cancel or when an awarded result is incomplete.
     */
    public static boolean showAuctionResultDialog(PaymentInstallment auctionEntry) {
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.setTitle("نتيجة المزاد");
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType saveButton = new ButtonType("حفظ النتيجة", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        ComboBox<String> resultCombo = new ComboBox<>();
        resultCombo.getItems().addAll("مجدول", "تم", "مؤجل", "ملغي", "راسٍ");
        // Pre-selects the entry's current status, defaulting to the scheduled status that
        // showAuctionSessionDialog assigns.
        resultCombo.setValue(auctionEntry.getStatus() != null ? auctionEntry.getStatus() : "مجدول");

        TextField bidderField = new TextField(auctionEntry.getWinner() != null ? auctionEntry.getWinner() : "");
        bidderField.setPromptText("الراسي عليه المزاد");
        // The entry's final price is shown only when it is positive. The bidder name lives in the
        // winner property.
        TextField winningField = new TextField(auctionEntry.getFinalPrice() > 0 ? String.valueOf(auctionEntry.getFinalPrice()) : "");
        winningField.setPromptText("الثمن النهائي");

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "النتيجة:", resultCombo);
        addFormRow(grid, 1, "الراسي عليه:", bidderField);
        addFormRow(grid, 2, "الثمن النهائي:", winningField);

        dialog.getDialogPane().setContent(grid);

        // Only the awarded result is validated. Every other status is saved with whatever bidder
        // text is present.
        dialog.setResultConverter(buttonType -> {
            if (buttonType != saveButton) return null;

            // An awarded auction needs both a final price and the winning bidder
            if ("راسٍ".equals(resultCombo.getValue())) {
                Double winVal = InputParser.parseDecimal(winningField.getText());
                if (winVal == null || winVal <= 0) {
                    Dialogs.showWarning("بيانات ناقصة", "الترسية تتطلب ثمناً نهائياً أكبر من صفر.");
                    return null;
                }
                if (bidderField.getText().trim().isEmpty()) {
                    Dialogs.showWarning("بيانات ناقصة", "الترسية تتطلب اسم الراسي عليه.");
                    return null;
                }
                // The final price changes only for an awarded result, so switching to another status
                // keeps any earlier final price. For example, a price of 5000 followed by a
                // postponed status still leaves the final price at 5000.
                auctionEntry.setFinalPrice(winVal);
            }

            // Status and bidder are written after validation passes, so a rejected award leaves
            // the entry unchanged.
            auctionEntry.setStatus(resultCombo.getValue());
            auctionEntry.setWinner(bidderField.getText().trim());
            return true;
        });

        return dialog.showAndWait().orElse(false);
    }

    /**
     * Builds a payment plan whose installment schedule comes from InstallmentCalculator.
     * defaultTotal pre-fills the total only when it is positive.
     */
    public static Optional<PaymentPlan> showInstallmentPlanDialog(double defaultTotal) {
        Dialog<PaymentPlan> dialog = new Dialog<>();
        dialog.setTitle("خطة سداد / صلح جديدة");
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType generateButton = new ButtonType("توليد الجدول والحفظ", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(generateButton, ButtonType.CANCEL);

        TextField totalField = new TextField(defaultTotal > 0 ? String.valueOf(defaultTotal) : "");
        totalField.setPromptText("إجمالي المبلغ *");
        TextField countField = new TextField();
        countField.setPromptText("عدد الأقساط *");
        HijriDatePicker startDatePicker = HijriDatePickers.createDatePicker(LocalDate.now());
        TextField notesField = new TextField();
        notesField.setPromptText("ملاحظات الصلح (اختياري)");
        Label previewLabel = new Label("");

        // Shows the approximate monthly installment while the user types
        Runnable updatePreview = () -> {
            Double total = InputParser.parseDecimal(totalField.getText());
            Integer count = InputParser.parseInteger(countField.getText());
            if (total != null && total > 0 && count != null && count > 0) {
                // Plain division, unrounded until formatting. For example, a total of 1000 over 3
                // installments shows 333.33. The 360 limit is not applied here, so the preview can
                // appear for counts the save step rejects.
                double perInstallment = total / count;
                previewLabel.setText("القسط الشهري التقريبي: " + String.format("%,.2f", perInstallment));
            } else {
                previewLabel.setText("");
            }
        };
        // Both fields trigger the preview, so it updates whichever one changes. The start date has
        // no listener because it does not affect the amount.
        totalField.textProperty().addListener((obs, old, val) -> updatePreview.run());
        countField.textProperty().addListener((obs, old, val) -> updatePreview.run());

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "الإجمالي: *", totalField);
        addFormRow(grid, 1, "الأقساط: *", countField);
        addFormRow(grid, 2, "أول استحقاق:", startDatePicker);
        addFormRow(grid, 3, "ملاحظات:", notesField);
        addFormRow(grid, 4, "", previewLabel);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(buttonType -> {
            if (buttonType != generateButton) return null;

            Double total = InputParser.parseDecimal(totalField.getText());
            Integer count = InputParser.parseInteger(countField.getText());

            if (total == null || total <= 0) {
                Dialogs.showWarning("بيانات ناقصة", "إجمالي المبلغ حقل إلزامي أكبر من صفر.");
                return null;
            }
            // The count must be between 1 and 360 inclusive. For example, 0 and 361 are rejected,
            // while 12 is accepted.
            if (count == null || count <= 0 || count > 360) {
                Dialogs.showWarning("بيانات ناقصة", "عدد الأقساط حقل إلزامي (1 - 360).");
                return null;
            }

            PaymentPlan plan = new PaymentPlan();
            plan.setTotalAmount(total);
            plan.setInstallmentCount(count);
            plan.setStartDate(startDatePicker.getValue());
            plan.setNotes(notesField.getText().trim());
            plan.setStatus("جارية");
            // The schedule is generated from the same validated total, count and start date stored
            // on the plan, so they agree at creation time.
            plan.setInstallments(InstallmentCalculator.generateSchedule(
                    total, count, startDatePicker.getValue()));

            return plan;
        });

        return dialog.showAndWait();
    }

    /**
     * Returns the entered payment amount, or null on Cancel or invalid input. The installment
     * itself is not modified here.
     */
    public static Double showInstallmentPaymentDialog(Installment installment) {
        // The field is pre-filled with the unpaid remainder, clamped at zero. For example, an
        // amount of 500 with 200 paid shows 300.00, and an overpaid installment shows 0.00.
        double remaining = installment.getAmount() - installment.getPaidAmount();
        TextField amountField = new TextField(String.format("%.2f", Math.max(0, remaining)));

        Dialog<Double> dialog = new Dialog<>();
        dialog.setTitle("تسديد القسط رقم " + installment.getSequenceNumber());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        ButtonType recordButton = new ButtonType("تسجيل التسديد", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(recordButton, ButtonType.CANCEL);

        GridPane grid = createFormPane();
        addFormRow(grid, 0, "المبلغ (المتبقي " + String.format("%,.2f", Math.max(0, remaining)) + "):", amountField);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(buttonType -> {
            if (buttonType != recordButton) return null;
            // parsePositiveAmount rejects negatives and unparseable text but lets zero through.
            Double value = parsePositiveAmount(amountField, "مبلغ التسديد");
            if (value == null) return null;
            // This catches the zero that parsePositiveAmount accepts. For example, "0" warns and
            // yields null.
            if (value <= 0) {
                Dialogs.showWarning("قيمة غير صالحة", "مبلغ التسديد يجب أن يكون أكبر من صفر.");
                return null;
            }
            return value;
        });

        // Unwraps the Optional into a nullable Double. An empty Optional from Cancel or a failed
        // check becomes null for the caller.
        List<Double> result = new ArrayList<>();
        dialog.showAndWait().ifPresent(result::add);
        return result.isEmpty() ? null : result.get(0);
    }
}
