/*
 * Collects one lawsuit fee item from a JavaFX form and saves it through DataAccess. initialize
 * fills the category list, installs input listeners, wires the buttons, sets today's date and
 * fills a default VAT percentage from the selected country's tax policy. The caller then supplies
 * the lawsuit through setLawsuit, which loads that lawsuit's litigation stages into the stage
 * combo. On save, validateInput gathers all field errors into one alert, then saveFee builds a
 * FeeItem, picks the stage id, converts the VAT percentage to a fraction, writes the item and
 * closes the window. setPreselectedStageId only affects the combo selection if it is called before
 * setLawsuit.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.jurisdiction.JurisdictionSettings;
import com.example.demo.jurisdiction.ResolvedJurisdiction;
import com.example.demo.model.FeeItem;
import com.example.demo.model.LegalCase;
import com.example.demo.service.StageService;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.InputParser;
import com.example.demo.utilities.SettingsStore;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تحكم في إضافة بند أتعاب جديد
 */
public class AddLawsuitFeeController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(AddLawsuitFeeController.class);

    @FXML private Label              caseInfoLabel;
    @FXML private TextField          descriptionField;
    @FXML private TextField          amountField;
    @FXML private HijriDatePicker    itemDatePicker;
    @FXML private ComboBox<String>   categoryCombo;
    @FXML private ComboBox<LegalCase>  stageComboBox;
    @FXML private TextField          vatRateField;
    @FXML private TextArea           notesArea;
    @FXML private Button             saveButton;
    @FXML private Button             cancelButton;

    /**
     * Assigned a DatabaseFacade in initialize; saveFee writes the new item through it.
     */
    private DataAccess feeDao;
    private int           lawsuitId;
    /**
     * Holds the clientId argument of setLawsuit and is written to the item as its client id.
     */
    private int           courtId;
    /**
     * Zero means no preselection; it is read when the stages load and again as a fallback in
     * saveFee.
     */
    private int preselectedStageId;
    private String        lawsuitTitle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        feeDao = new DatabaseFacade();

        populateCategories();
        bindFieldListeners();
        bindButtons();

        // تعيين تاريخ اليوم افتراضياً
        itemDatePicker.setValue(LocalDate.now());

        // تعبئة نسبة الضريبة من الإعدادات
        loadDefaultVatRate();
    }

    /** يحمل نسبة الضريبة الافتراضية من JurisdictionResolver */
    private void loadDefaultVatRate() {
        // Converts the resolved fraction to a percentage: 0.15 gives 15.0, shown as "15" because
        // it is whole, while 0.125 gives "12.5". A rate of zero or less leaves the field as it is,
        // and any failure from settings or the resolver is only logged so the form still opens.
        if (vatRateField == null) return;
        try {
            String country = SettingsStore.getSelectedCountry();
            JurisdictionSettings js = JurisdictionSettings.getInstance();
            ResolvedJurisdiction tp = JurisdictionResolver.resolve(country, js);
            // Rounded to two decimals, so a stored 0.14 shows as 14 and not 14.000000000000002.
            double pct = Math.round(tp.getDefaultRate() * 10000.0) / 100.0;
            if (pct > 0) {
                vatRateField.setText(pct == Math.floor(pct)
                        ? String.valueOf((long) pct)
                        : String.valueOf(pct));
            }
            log.debug("تعبئة نسبة الضريبة مبدئياً: {}%", pct);
        } catch (Exception e) {
            log.warn("تعذر تحديد نسبة الضريبة الافتراضية", e);
        }
    }

    /**
     * تعبئة قائمة الفئات
     */
    private void populateCategories() {
        ObservableList<String> categories = FXCollections.observableArrayList(
                "أتعاب استشارة",
                "أتعاب ترافع",
                "أتعاب صياغة",
                "أتعاب تحضير",
                "أتعاب حضور جلسة",
                "أتعاب تنفيذ",
                "أتعاب استئناف",
                "أتعاب نقض",
                "مصاريف إدارية",
                "رسوم محكمة",
                "أخرى"
        );
        categoryCombo.setItems(categories);
        // The default holds until the user picks another category; validateInput still rejects a
        // null or blank value.
        categoryCombo.setValue("أتعاب ترافع"); // الافتراضي
    }

    /**
     * ربط مستمعي الحقول
     */
    private void bindFieldListeners() {
        // التحقق من المبلغ
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Rejects an edit by restoring the previous text, so typing "12a" after "12" leaves
            // "12"; the restore fires this listener again with the old text, which already passed.
            // What counts as numeric is decided by InputParser.isNumeric.
            if (!InputParser.isNumeric(newVal)) {
                amountField.setText(oldVal);
            }
        });

        // التحقق من نسبة الضريبة
        if (vatRateField != null) {
            vatRateField.textProperty().addListener((obs, oldVal, newVal) -> {
                // Same revert rule for the VAT field, applied only when that field exists in the
                // layout.
                if (!InputParser.isNumeric(newVal)) vatRateField.setText(oldVal);
            });
        }
    }

    /**
     * ربط أحداث الأزرار
     */
    private void bindButtons() {
        saveButton.setOnAction(e -> saveFee());
        // Cancel closes the window without saving anything.
        cancelButton.setOnAction(e -> closeWindow());
    }

    /**
     * تعيين معلومات القضية
     */
    public void setLawsuit(int lawsuitId, String lawsuitTitle, int clientId
    ) {
        // Stores the lawsuit context and loads its stages at once, so a preselected stage id must
        // be set before this call to be selected in the combo.
        this.lawsuitId = lawsuitId;
        this.lawsuitTitle = lawsuitTitle;
        this.courtId = clientId;

        caseInfoLabel.setText("إضافة أتعاب للقضية: " + lawsuitTitle);

        loadStages();
    }
    public void setPreselectedStageId(int stageId) {
        this.preselectedStageId = stageId;
    }


    /**
     * تحميل الدرجات
     */
    private void loadStages() {

        // Without a valid lawsuit id the combo stays empty, and saveFee falls back to
        // preselectedStageId or 0.
        if (lawsuitId <= 0) {
            log.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {

            StageService service =
                    new StageService();

            List<LegalCase> stages =
                    service.getLitigationStagesByLawsuitId(lawsuitId);

            if (stageComboBox != null) {

                stageComboBox.getItems().clear();

                stageComboBox.getItems().setAll(stages);

                if (!stages.isEmpty()) {

                    if (preselectedStageId > 0) {

                        // If the preselected id matches none of the loaded stages, nothing is
                        // selected, and saveFee then uses preselectedStageId directly.
                        stages.stream()
                                .filter(s -> s.getId() == preselectedStageId)
                                .findFirst()
                                .ifPresent(stageComboBox::setValue);

                    } else {

                        // With no preselection the first stage becomes the default.
                        stageComboBox
                                .getSelectionModel()
                                .selectFirst();
                    }

                    log.info("تم تحميل {} درجة تقاضي للقضية {}",
                            stages.size(), lawsuitId);

                } else {

                    log.warn("لا توجد درجات تقاضي للقضية {}",
                            lawsuitId);
                }
            }

        } catch (Exception e) {

            // A load failure is logged and shown but leaves the form open; saving still works,
            // with the stage id chosen by the fallbacks in saveFee.
            log.error("خطأ في تحميل درجات التقاضي", e);

            showErrorAlert(
                    "خطأ",
                    "فشل تحميل درجات التقاضي: " + e.getMessage()
            );
        }
    }


    /**
     * حفظ البند
     */
    private void saveFee() {
        // validateInput shows its own alert, so nothing more is reported here when it fails.
        if (!validateInput()) return;

        try {
            FeeItem item = new FeeItem();
            item.setLawsuitId(lawsuitId);
            item.setClientId(courtId);

            // stage_id
            if (stageComboBox != null && stageComboBox.getValue() != null) {
                item.setStageId(stageComboBox.getValue().getId());
                log.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
            } else if (preselectedStageId > 0) {
                item.setStageId(preselectedStageId);
                log.warn("تم تعيين stage_id من المتغير المباشر = {}", preselectedStageId);
            } else {
                item.setStageId(0);
                log.warn("تم تعيين stage_id = 0");
            }

            item.setDescription(descriptionField.getText().trim());

            // The amount is parsed again because validateInput does not pass its value on;
            // validateInput has already rejected a null parse, so this check mirrors that rule.
            Double amount = InputParser.parseDecimal(amountField.getText());
            if (amount == null) {
                showErrorAlert("خطأ في المبلغ", "يرجى إدخال مبلغ الأتعاب صحيحاً.");
                return;
            }
            item.setAmount(amount);

            item.setItemDate(itemDatePicker.getValue());
            item.setCategory(categoryCombo.getValue());
            item.setNotes(notesArea.getText().trim());

            // نسبة الضريبة من الحقل
            if (vatRateField != null) {
                // An empty VAT field skips setVatRate, leaving whatever rate the new FeeItem holds
                // by default.
                String vatText = vatRateField.getText().trim();
                if (!vatText.isEmpty()) {
                    Double parsedVat = InputParser.parseDecimal(vatText);
                    if (parsedVat == null) {
                        showErrorAlert("خطأ في الضريبة", "يرجى إدخال نسبة الضريبة صحيحة.");
                        return;
                    }
                    double vatPct = parsedVat;
                    // The range applies to the percentage: "15" passes and is stored as 0.15,
                    // while "150" is rejected and nothing is saved.
                    if (vatPct < 0 || vatPct > 100) {
                        showErrorAlert("خطأ في الضريبة", "يجب أن تكون نسبة الضريبة بين 0 و 100.");
                        return;
                    }
                    item.setVatRate(vatPct / 100.0);
                }
            }

            // Reached only after all checks pass; an SQLException here is shown below and the
            // window stays open.
            feeDao.addLawsuitFeeItem(item);

            // showAndWait blocks, so the window closes only after the user dismisses the
            // confirmation.
            showInfoAlert("تم الحفظ بنجاح", "تم إضافة بند الأتعاب بنجاح.");

            closeWindow();
        } catch (SQLException e) {
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ بند الأتعاب: " + e.getMessage());
        } catch (NumberFormatException e) {
            showErrorAlert("خطأ في المبلغ", "يرجى إدخال مبلغ صحيح.");
        }
    }

    /**
     * التحقق من صحة البيانات
     */
    private boolean validateInput() {
        // Checks every field and lists all problems at once instead of stopping at the first; a
        // blank description and an amount of "0" give two lines in one alert.
        StringBuilder errors = new StringBuilder();

        if (descriptionField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال وصف للأتعاب\n");
        }

        // Blank text is reported separately from text that fails to parse or parses to zero or
        // less.
        if (amountField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال مبلغ الأتعاب\n");
        } else {
            Double amount = InputParser.parseDecimal(amountField.getText());
            if (amount == null) {
                errors.append("- يرجى إدخال مبلغ الأتعاب صحيحاً\n");
            } else if (amount <= 0) {
                errors.append("- يجب أن يكون مبلغ الأتعاب أكبر من صفر\n");
            }
        }

        if (itemDatePicker.getValue() == null) {
            errors.append("- يرجى اختيار تاريخ البند\n");
        }

        if (categoryCombo.getValue() == null || categoryCombo.getValue().trim().isEmpty()) {
            errors.append("- يرجى اختيار فئة الأتعاب\n");
        }

        if (errors.length() > 0) {
            showErrorAlert("بيانات غير مكتملة", "يرجى تصحيح الأخطاء التالية:\n\n" + errors.toString());
            return false;
        }

        return true;
    }

    /**
     * إغلاق النافذة
     */
    private void closeWindow() {
        // Reaches the window through the cancel button, which also works after a save because both
        // buttons share the same scene.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    /**
     * إظهار رسالة معلومات
     */
    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves only the title and the message text in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * إظهار رسالة خطأ
     */
    private void showErrorAlert(String title, String message) {
        // Blocks until dismissed, so callers such as saveFee continue only after the user closes
        // the error.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
