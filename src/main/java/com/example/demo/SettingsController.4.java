/*
 * Backs a settings screen where the user edits, for one country at a time, the case types, courts,
 * litigant roles per court level and VAT rate. Each edit first finds the active country code, from
 * the country combo box or else from CountryPreferences. It then writes the change into the shared
 * JurisdictionSettings singleton. Finally it resolves a fresh Jurisdiction through
 * JurisdictionResolver and repaints the affected controls. refreshJurisdiction repaints the whole
 * jurisdiction section, while refreshRoles and refreshVatRate are narrower repaints reused after
 * role and VAT edits. Injected controls may be null, so almost every method checks them before
 * use.
 */
package com.example.demo;

import com.example.demo.jurisdiction.Jurisdiction;
import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.jurisdiction.JurisdictionSettings;
import com.example.demo.jurisdiction.VatDefaults;
import com.example.demo.model.CourtLevel;
import com.example.demo.utilities.CaseTypeDefaults;
import com.example.demo.utilities.CountryPreferences;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    // ===== أنواع القضايا =====
    @FXML private TextField newCaseTypeField;
    @FXML private TextField editCaseTypeField;

    // ===== النظام القضائي (الإعدادات الرسمية) =====
    @FXML private ComboBox<String> countrySelectionComboBox;
    @FXML private Label jurisdictionInfoLabel;
    @FXML private ListView<String> jurisdictionCourtsListView;
    @FXML private TextField newCourtField;
    @FXML private ComboBox<String> roleStageComboBox;
    @FXML private ListView<String> jurisdictionRolesListView;
    @FXML private TextField newRoleField;
    @FXML private TextField vatRateField;

    @FXML private Label vatDefaultLabel;

    /**
     * Working list of case types that resetDefaultCaseTypes replaces; it must be assigned before
     * that method runs, because the method calls clear() on it directly.
     */
    private ObservableList<String> caseTypes;
    /**
     * Holds the case type picked for editing; null means nothing is picked, which is also the
     * state after a reset.
     */
    private String selectedCaseType = null;

    private void resetDefaultCaseTypes() {
        // This falls back to the saved preference only when the combo box itself is absent, not
        // when it exists with no value, unlike getSelectedCountry.
        String country = (countrySelectionComboBox != null)
                ? countrySelectionComboBox.getValue()
                : CountryPreferences.getSelectedCountry();

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("استعادة الافتراضية");
        confirm.setHeaderText("استعادة الأنواع الافتراضية");
        confirm.setContentText(
            "هل أنت متأكد من استعادة الأنواع الافتراضية لدولة: " + country + "؟\n\n" +
            "سيتم حذف جميع الأنواع المخصصة واستعادة الأنواع الافتراضية فقط."
        );

        // showAndWait blocks until the dialog closes; closing it without a button yields an empty
        // Optional, so only an explicit OK replaces anything.
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                List<String> defaultTypes = CaseTypeDefaults.getCaseTypesByCountry(country);
                // Clearing and refilling keeps the same ObservableList instance, so anything
                // observing it sees the new contents without being rebound.
                caseTypes.clear();
                caseTypes.addAll(defaultTypes);
                // The previously picked type may no longer exist after the reset, so the selection
                // and both text fields are dropped.
                selectedCaseType = null;
                if (editCaseTypeField != null) editCaseTypeField.clear();
                if (newCaseTypeField != null) newCaseTypeField.clear();
                updateCountLabels();
                updateButtonStates();
                logger.info("Reset to default case types for " + country + ", total: " + defaultTypes.size());
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة الأنواع الافتراضية بنجاح");
            }
        });
    }

    /**
     * Binds the jurisdiction section's listeners (role stage, field actions).
     */
    private void bindListeners() {
        // Picking a different court level must repaint the role list, because roles are stored per
        // CourtLevel.
        if (roleStageComboBox != null) {
            roleStageComboBox.valueProperty().addListener((o, oldVal, newVal) -> onRoleStageChanged(o, oldVal, newVal));
        }
        if (newCourtField != null) {
            newCourtField.setOnAction(e -> onCourtFieldAction(e));
        }
        if (newRoleField != null) {
            newRoleField.setOnAction(e -> onRoleFieldAction(e));
        }
        // Filling the section here means the tab shows the current country's data as soon as the
        // listeners are in place.
        refreshJurisdiction();
    }

    // ==================== إعدادات النظام القضائي ====================

    private String getSelectedCountry() {
        // Both checks are needed: a present but empty combo box falls through to the saved
        // preference rather than returning null.
        if (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null) {
            return countrySelectionComboBox.getValue();
        }
        return CountryPreferences.getSelectedCountry();
    }

    /**
     * Refreshes every element of the "jurisdiction" tab (country label, courts,
     * role stages, roles and VAT) for the currently selected country.
     */
    private void refreshJurisdiction() {
        String code = getSelectedCountry();
        // Resolving on every refresh, rather than caching, means the view reflects edits just
        // written into the singleton.
        Jurisdiction jurisdiction = JurisdictionResolver.resolve(code, JurisdictionSettings.getInstance());

        if (jurisdictionInfoLabel != null) {
            jurisdictionInfoLabel.setText("الدولة الحالية: " + code);
        }

        if (jurisdictionCourtsListView != null) {
            // Sorting a copy leaves the list returned by getCourts in its own order.
            List<String> courts = new ArrayList<>(jurisdiction.getCourts());
            Collections.sort(courts);
            jurisdictionCourtsListView.getItems().setAll(courts);
        }

        if (roleStageComboBox != null) {
            // The stage labels come from the jurisdiction and can differ between countries. The
            // old choice is restored only if the same label still exists; otherwise the first
            // entry (PRIMARY) is selected.
            String previousValue = roleStageComboBox.getValue();
            roleStageComboBox.getItems().setAll(
                JurisdictionResolver.roleLabel(jurisdiction, CourtLevel.PRIMARY),
                JurisdictionResolver.roleLabel(jurisdiction, CourtLevel.APPEAL),
                JurisdictionResolver.roleLabel(jurisdiction, CourtLevel.CASSATION)
            );
            if (previousValue != null && roleStageComboBox.getItems().contains(previousValue)) {
                roleStageComboBox.setValue(previousValue);
            } else {
                roleStageComboBox.getSelectionModel().selectFirst();
            }
        }
        // Roles are refreshed after the stage combo box is set, because refreshRoles reads its
        // selected index.
        refreshRoles();
        refreshVatRate();
        logger.debug("تحديث قسم النظام القضائي للدولة {}", code);
    }

    private CourtLevel getSelectedRoleStage() {
        if (roleStageComboBox == null) return CourtLevel.PRIMARY;
        // Relies on the item order set in refreshJurisdiction: index 0 is PRIMARY, 1 APPEAL, 2
        // CASSATION. An index of -1 (no selection) also maps to PRIMARY.
        return switch (roleStageComboBox.getSelectionModel().getSelectedIndex()) {
            case 1 -> CourtLevel.APPEAL;
            case 2 -> CourtLevel.CASSATION;
            default -> CourtLevel.PRIMARY;
        };
    }

    private void refreshRoles() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) return;
        String code = getSelectedCountry();
        Jurisdiction jurisdiction = JurisdictionResolver.resolve(code, JurisdictionSettings.getInstance());
        // A stage with no entry in the map shows an empty list instead of failing.
        List<String> roles = jurisdiction.getLitigantRoles()
                .getOrDefault(getSelectedRoleStage(), new ArrayList<>());
        List<String> sorted = new ArrayList<>(roles);
        Collections.sort(sorted);
        jurisdictionRolesListView.getItems().setAll(sorted);
    }

    private void refreshVatRate() {
        if (vatRateField == null || vatDefaultLabel == null) return;
        String code = getSelectedCountry();
        Jurisdiction jurisdiction = JurisdictionResolver.resolve(code, JurisdictionSettings.getInstance());
        // The label shows the official default from VatDefaults, while the field shows the
        // jurisdiction's effective rate, which may be a user override. Both are stored as
        // fractions and shown as percentages.
        double officialRate = VatDefaults.forCode(code).getDefaultRate();
        vatDefaultLabel.setText(String.format("الافتراضي الرسمي: %.0f%%", officialRate * 100));
        vatRateField.setText(formatRate(jurisdiction.getVatRate() * 100));
    }

    private String formatRate(double percent) {
        // Whole values drop the decimal part: 5.0 gives "5", while 7.5 stays "7.5". The infinity
        // check is needed because floor(Infinity) equals Infinity, and a cast to long would turn
        // it into Long.MAX_VALUE.
        if (percent == Math.floor(percent) && !Double.isInfinite(percent)) {
            return String.valueOf((long) percent);
        }
        return String.valueOf(percent);
    }

    @FXML
    private void handleAddCourt() {
        if (newCourtField == null) return;
        String court = newCourtField.getText().trim();
        if (court.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم المحكمة");
            newCourtField.requestFocus();
            return;
        }
        // The duplicate check compares against the displayed list, which is the resolved set of
        // courts, using exact, case-sensitive string equality.
        if (jurisdictionCourtsListView != null && jurisdictionCourtsListView.getItems().contains(court)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "هذه المحكمة موجودة بالفعل");
            newCourtField.selectAll();
            return;
        }
        String code = getSelectedCountry();
        JurisdictionSettings.getInstance().addCourt(code, court);
        newCourtField.clear();
        newCourtField.requestFocus();
        // The view is repainted before the new court is selected, because select and scrollTo only
        // find items already in the list.
        refreshJurisdiction();
        if (jurisdictionCourtsListView != null) {
            jurisdictionCourtsListView.getSelectionModel().select(court);
            jurisdictionCourtsListView.scrollTo(court);
        }
        logger.info("إضافة محكمة «{}» للدولة {} من الإعدادات", court, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة المحكمة بنجاح");
    }

    @FXML
    private void handleRemoveCourt() {
        if (jurisdictionCourtsListView == null) return;
        // Removal works on whatever court is selected; unlike roles, this controller makes no
        // distinction between default and added courts.
        String selected = jurisdictionCourtsListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار المحكمة المراد حذفها");
            return;
        }
        String code = getSelectedCountry();
        JurisdictionSettings.getInstance().removeCourt(code, selected);
        refreshJurisdiction();
        logger.info("حذف محكمة «{}» من الدولة {} من الإعدادات", selected, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف المحكمة بنجاح");
    }

    @FXML
    private void handleAddRole() {
        if (newRoleField == null || roleStageComboBox == null) return;
        String role = newRoleField.getText().trim();
        if (role.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال الصفة الجديدة");
            newRoleField.requestFocus();
            return;
        }
        CourtLevel stage = getSelectedRoleStage();
        String code = getSelectedCountry();
        JurisdictionSettings.getInstance().addRole(code, stage, role);
        newRoleField.clear();
        newRoleField.requestFocus();
        refreshRoles();
        // The new role can only be selected once refreshRoles has put it back into the list.
        jurisdictionRolesListView.getSelectionModel().select(role);
        jurisdictionRolesListView.scrollTo(role);
        logger.info("إضافة صفة «{}» لدرجة {} للدولة {} من الإعدادات", role, stage, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة الصفة بنجاح");
    }

    @FXML
    private void handleRemoveRole() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) return;
        String selected = jurisdictionRolesListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار الصفة المراد حذفها");
            return;
        }
        CourtLevel stage = getSelectedRoleStage();
        String code = getSelectedCountry();
        JurisdictionSettings s = JurisdictionSettings.getInstance();
        // Only roles added by the user can be removed, not the country's defaults
        List<String> customRoles = s.getAddedRoles(code, stage);
        // Added roles are looked up for the selected stage only, so a role added under APPEAL
        // cannot be removed while PRIMARY is selected.
        if (!customRoles.contains(selected)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الصفات الافتراضية للدولة — يمكنك حذف الصفات المضافة فقط.");
            return;
        }
        s.removeRole(code, stage, selected);
        refreshRoles();
        logger.info("حذف صفة «{}» من درجة {} للدولة {} من الإعدادات", selected, stage, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف الصفة بنجاح");
    }

    @FXML
    private void handleSaveVat() {
        if (vatRateField == null) return;
        String raw = vatRateField.getText().trim();
        double percent;
        try {
            // Input is a percentage such as "15" or "7.5"; an empty or non-numeric field throws
            // and is reported to the user instead of being saved.
            percent = Double.parseDouble(raw);
        } catch (NumberFormatException ex) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نسبة صحيحة (مثال: 15)");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        // Both ends are inclusive, so 0 and 100 are accepted.
        if (percent < 0 || percent > 100) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يجب أن تكون النسبة بين 0 و 100");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        String code = getSelectedCountry();
        // Stored as a fraction: an input of 15 is saved as 0.15, matching the scale that
        // refreshVatRate multiplies back by 100.
        JurisdictionSettings.getInstance().setVatRate(code, percent / 100.0);
        refreshVatRate();
        logger.info("حفظ نسبة VAT {}% للدولة {} من الإعدادات", percent, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حفظ نسبة الضريبة بنجاح");
    }

    @FXML
    private void handleRestoreVat() {
        String code = getSelectedCountry();
        // After the override is cleared, the repaint shows the effective rate that the resolver
        // now returns for the country.
        JurisdictionSettings.getInstance().resetVatRate(code);
        refreshVatRate();
        logger.info("استعادة VAT الافتراضي للدولة {} من الإعدادات", code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت استعادة النسبة الافتراضية الرسمية");
    }

    @FXML
    private void handleResetJurisdiction() {
        String code = getSelectedCountry();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("استعادة الإعدادات الرسمية");
        confirm.setHeaderText("استعادة إعدادات الدولة الرسمية بالكامل");
        confirm.setContentText(
            "هل أنت متأكد من استعادة الإعدادات الرسمية لدولة: " + code + "؟\n\n" +
            "سيتم حذف جميع التخصيصات: أنواع القضايا والمحاكم وصفات الأطراف ونسبة الضريبة.\n" +
            "ملاحظة: القضايا والبيانات المسجلة لن تتأثر إطلاقاً."
        );

        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                // The settings are reset before any refresh, so every view below reads the
                // restored state; case types and the jurisdiction section are both repainted
                // because the reset covers both.
                JurisdictionSettings.getInstance().resetToDefaults(code);
                refreshCaseTypes();
                updateCountLabels();
                updateButtonStates();
                refreshJurisdiction();
                logger.info("استعادة الإعدادات الرسمية الكاملة للدولة {} من الإعدادات", code);
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت استعادة الإعدادات الرسمية بنجاح");
            }
        });
    }
}
