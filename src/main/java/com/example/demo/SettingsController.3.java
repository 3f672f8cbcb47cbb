/*
 * Manages the country-specific list of case types and the currency text. The country shown in the
 * combo box picks the default case types that CaseTypeCatalog supplies. If the combo box is
 * absent, the country stored in SettingsStore is used instead. Any entry in caseTypes that the
 * catalog does not list for that country counts as custom. Add, edit, remove and clear change
 * caseTypes in place, then recount the labels and reset the edit and remove buttons; edit and
 * remove refuse any type the catalog accepts for the country. Every list operation needs caseTypes
 * to be set first, since each returns early or finds nothing to do while it is null.
 */
package com.example.demo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.utilities.CaseTypeCatalog;
import com.example.demo.utilities.SettingsStore;

/**
 * Controller for application settings management.
 */
public class SettingsController {
    
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    /**
     * Receives the fallback currency text in initCountrySelection when the saved country is not
     * one of the catalog's countries.
     */
    @FXML private TextField currencyField;
    
    // Case Types Management
    @FXML ListView<String> allCaseTypesListView;
    /**
     * Text source for addCaseType; it is trimmed before any check.
     */
    @FXML private TextField newCaseTypeField;
    /**
     * Holds the replacement name for editCaseType; clearCustomCaseTypes empties it after a clear.
     */
    @FXML private TextField editCaseTypeField;
    /**
     * Enabled by updateButtonStates2 whenever a type is selected, default or not; editCaseType
     * itself rejects defaults.
     */
    @FXML private Button editCaseTypeButton;
    /**
     * Kept disabled by updateButtonStates2 unless the selection is a type the catalog does not
     * accept as a default.
     */
    @FXML private Button removeCaseTypeButton;
    
    // Country Selection for Case Types
    @FXML private ComboBox<String> countrySelectionComboBox;
    
    // Count Labels for Case Types Tab
    @FXML private Label caseTypesCountLabel;
    /**
     * Shows the size of the catalog's default list for the country, not how many of those defaults
     * are currently in caseTypes.
     */
    @FXML private Label defaultTypesCountLabel;
    /**
     * Shows how many caseTypes entries are absent from the catalog defaults, as computed by
     * getCustomCaseTypes.
     */
    @FXML private Label customTypesCountLabel;

    /**
     * Backing list shared by every operation and edited in place. Add and edit re-sort it
     * alphabetically, while refresh and clear leave it in catalog order.
     */
    private ObservableList<String> caseTypes;
    /**
     * Name of the entry that edit and remove act on; null means nothing is selected, which
     * disables both buttons.
     */
    private String selectedCaseType = null;

    /**
     * Resolve common currency codes to country labels.
     */
    

    private String countryForCurrency(String currency) {
        // A null code gives null, the same result as an unrecognised code, so callers handle a
        // single null case.
        if (currency == null) {
            return null;
        }
        
        // Upper-casing first makes the lookup ignore case, so "egp" and "EGP" return the same
        // label.
        return switch (currency.toUpperCase()) {
            // Middle East & North Africa
            case "EGP" -> "مصر";
            case "SAR" -> "السعودية";
            case "AED" -> "الإمارات";
            case "KWD" -> "الكويت";
            case "QAR" -> "قطر";
            case "BHD" -> "البحرين";
            case "OMR" -> "عمان";
            case "JOD" -> "الأردن";
            case "LBP" -> "لبنان";
            case "SYP" -> "سوريا";
            case "IQD" -> "العراق";
            case "YER" -> "اليمن";
            case "LYD" -> "ليبيا";
            case "TND" -> "تونس";
            case "DZD" -> "الجزائر";
            case "MAD" -> "المغرب";
            case "SDG" -> "السودان";
            case "SOS" -> "الصومال";
            case "DJF" -> "جيبوتي";
            case "MRU" -> "موريتانيا";
            case "KMF" -> "جزر القمر";
            
            // Major World Currencies
            case "USD" -> "الولايات المتحدة";
            case "GBP" -> "المملكة المتحدة";
            case "EUR" -> "ألمانيا"; // Germany stands for the Eurozone
            case "CAD" -> "كندا";
            case "AUD" -> "أستراليا";
            case "JPY" -> "اليابان";
            case "CNY" -> "الصين";
            
            // South Asia
            case "INR" -> "الهند";
            case "PKR" -> "باكستان";
            case "BDT" -> "بنغلاديش";
            
            // European
            case "RUB" -> "روسيا";
            case "TRY" -> "تركيا";
            
            // Latin America
            case "BRL" -> "البرازيل";
            
            // Southeast Asia
            case "IDR" -> "إندونيسيا";
            case "MYR" -> "ماليزيا";
            case "THB" -> "تايلاند";
            case "SGD" -> "سنغافورة";
            case "PHP" -> "الفلبين";
            case "VND" -> "فيتنام";
            
            // Asia Pacific
            case "KRW" -> "كوريا الجنوبية";
            
            // Iran
            case "IRR" -> "إيران";
            
            // Africa
            case "ZAR" -> "جنوب أفريقيا";
            case "NGN" -> "نيجيريا";
            case "KES" -> "كينيا";
            case "ETB" -> "إثيوبيا";
            case "GHS" -> "غانا";
            
            // Codes not listed map to null rather than throwing.
            default -> null;
        };
    }

    /**
     * Initialize country selection dropdown
     */
    private void initCountrySelection() {
        // Without the combo box nothing is loaded and no handler is attached; the other methods
        // then read the country from SettingsStore.
        if (countrySelectionComboBox != null) {
            // Get list of all countries
            List<String> countries = new ArrayList<>(CaseTypeCatalog.getCountries());
            
            // Sort countries for better UX
            Collections.sort(countries);
            
            // The ArrayList copy is sorted, so the catalog's own collection keeps its order; the
            // items are appended to whatever the combo box already holds.
            countrySelectionComboBox.getItems().addAll(countries);
            
            // Load the saved selected country or default to Egypt
            String savedCountry = SettingsStore.getSelectedCountry();
            logger.info("Loading saved country: " + savedCountry);
            
            // Only an exact match against a catalog country name restores the saved choice; a null
            // or unknown value falls through to the default.
            if (countries.contains(savedCountry)) {
                countrySelectionComboBox.setValue(savedCountry);
            } else {
                // Default to Egypt if saved country not found
                countrySelectionComboBox.setValue("مصر");
                // This branch also overwrites the displayed and stored currency, so an unknown
                // saved country resets the currency setting as well.
                logger.info("Country not found, using default: مصر");
                
                // Also set default currency for Egypt
                currencyField.setText("ج.م");
                // Persisting here keeps SettingsStore in step with the text now shown in
                // currencyField.
                SettingsStore.setCurrency("ج.م");
            }
            
            // Enable country selection - user can change country
            countrySelectionComboBox.setDisable(false);
            
            // Refresh case types when country selection changes
            countrySelectionComboBox.setOnAction(e -> refreshCaseTypes());
        }
    }
    
    /**
     * Refresh case types based on selected country
     */
    private void refreshCaseTypes() {
        // Nothing is filled until the backing list exists.
        if (caseTypes == null) return;
        
        // The visible combo box value wins, and SettingsStore is read only when the combo box is
        // absent; the same fallback recurs wherever a method needs the country.
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : 
            SettingsStore.getSelectedCountry();
            
        // Get only the currently selected country's case types
        List<String> newCaseTypes = CaseTypeCatalog.getCaseTypes(selectedCountry);
        
        // Completely replace the list with only the selected country's types
        caseTypes.clear();
        // Replacing the contents rather than the list object keeps existing observers of caseTypes
        // attached. Custom types added under the previous country are dropped by this replacement.
        caseTypes.addAll(newCaseTypes);
        
        logger.info("Refreshed case types for country: " + selectedCountry + 
                   ", total types: " + newCaseTypes.size());
    }
    
    /**
     * Get custom (user-added) case types that are not in default list
     */
    private List<String> getCustomCaseTypes() {
        // An empty list rather than null lets callers count and iterate without checks.
        if (caseTypes == null) return new ArrayList<>();
        
        // Defaults are taken from getCaseTypesByCountry for the resolved country.
        List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry()
        );
        
        List<String> customTypes = new ArrayList<>();
        // The default-list lookup is exact and case-sensitive. If the catalog has "X" and the list
        // holds "x", then "x" is counted as custom.
        for (String type : caseTypes) {
            if (!defaultTypes.contains(type)) {
                customTypes.add(type);
            }
        }
        
        return customTypes;
    }
    
    /**
     * Update count label texts.
     */
    private void updateCountLabels() {
        // Labels keep their previous text until the backing list exists.
        if (caseTypes == null) return;
        
    List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(
        countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry()
        );
        // The custom list is computed by a second catalog lookup inside getCustomCaseTypes,
        // separate from the one above.
        List<String> customTypes = getCustomCaseTypes();
        
        if (caseTypesCountLabel != null) {
            // The total counts defaults and custom types together: with all 10 catalog defaults
            // present plus 2 added types it shows 12.
            caseTypesCountLabel.setText("إجمالي الأنواع: " + caseTypes.size());
        }
        if (defaultTypesCountLabel != null) {
            defaultTypesCountLabel.setText("الأنواع الافتراضية: " + defaultTypes.size());
        }
        if (customTypesCountLabel != null) {
            customTypesCountLabel.setText("الأنواع المخصصة: " + customTypes.size());
        }
    }
    
    /**
     * Update button states based on selection.
     */
    private void updateButtonStates2() {
        boolean hasSelection = selectedCaseType != null;
        // Short-circuiting skips the catalog call when nothing is selected. isValidCaseType
        // decides what counts as a default here, which is a different catalog call from the one
        // getCustomCaseTypes uses.
        boolean isDefaultType = hasSelection && CaseTypeCatalog.isValidCaseType(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry(), 
            selectedCaseType
        );
        
        if (editCaseTypeButton != null) {
            editCaseTypeButton.setDisable(!hasSelection);
        }
        // Both conditions must be false to enable removal: a selection must exist, and it must not
        // be a catalog default.
        if (removeCaseTypeButton != null) {
            // Only allow removal of custom types
            removeCaseTypeButton.setDisable(!hasSelection || isDefaultType);
        }
    }

    /**
     * Add a new case type to the list
     */
    private void addCaseType() {
        // Without the input field or the backing list, the method returns with no message.
        if (newCaseTypeField == null || caseTypes == null) return;
        
        String newType = newCaseTypeField.getText().trim();
        // Input made only of whitespace trims to empty and is rejected here.
        if (newType.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى");
            newCaseTypeField.requestFocus();
            return;
        }
        
        // Check for duplicates (case-insensitive)
        boolean isDuplicate = caseTypes.stream()
            .anyMatch(type -> type.equalsIgnoreCase(newType));
            
        // The match ignores case, so adding "Civil" while "civil" exists is refused. Selecting the
        // text lets the user overwrite it at once.
        if (isDuplicate) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى موجود بالفعل");
            newCaseTypeField.selectAll();
            newCaseTypeField.requestFocus();
            return;
        }
        
        // Add the new type
        caseTypes.add(newType);
        
        // Sort the list alphabetically
        Collections.sort(caseTypes);
        
        // Clear the input field
        newCaseTypeField.clear();
        // Focus stays in the field so several types can be entered in a row.
        newCaseTypeField.requestFocus();
        
        // Find and select the newly added item
        allCaseTypesListView.getSelectionModel().select(newType);
        // Selection happens after the sort, so it lands on the item's new position; select(Object)
        // finds the item by value.
        allCaseTypesListView.scrollTo(newType);
        
        // Update UI
        updateCountLabels();
        // The labels are recounted before the success message, so they already show the new total
        // when the dialog appears.
        updateButtonStates2();
        
        logger.info("Added custom case type: " + newType);
        
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة نوع الدعوى بنجاح");
    }

    /**
     * Edit the selected case type
     */
    private void editCaseType() {
        // With any of these null the edit is skipped silently, unlike removeCaseType, which warns.
        if (editCaseTypeField == null || caseTypes == null || selectedCaseType == null) return;
        
        // Trimming means a name padded with spaces is compared and stored without them.
        String newValue = editCaseTypeField.getText().trim();
        if (newValue.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى الجديد");
            editCaseTypeField.requestFocus();
            return;
        }
        
        // Only exact equality counts as unchanged. A case-only change such as "abc" to "ABC" goes
        // on to the checks below.
        if (newValue.equals(selectedCaseType)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير نوع الدعوى");
            return;
        }
        
        // Check for duplicates (case-insensitive)
        boolean isDuplicate = caseTypes.stream()
            .anyMatch(type -> type.equalsIgnoreCase(newValue) && !type.equals(selectedCaseType));
            
        // The duplicate test skips the selected entry itself, so that case-only rename passes,
        // while a case-insensitive match with any other entry is refused.
        if (isDuplicate) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى الجديد موجود بالفعل");
            editCaseTypeField.selectAll();
            editCaseTypeField.requestFocus();
            return;
        }
        
        // Check if it's a default type that shouldn't be edited
        if (CaseTypeCatalog.isValidCaseType(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry(), 
            selectedCaseType)) {
            // Defaults are rejected only after the text checks, so editing a default with empty or
            // duplicate text shows those warnings first.
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن تعديل الأنواع الافتراضية. يمكنك إضافة نوع جديد بدلاً من ذلك.");
            return;
        }
        
        // Find the index of the selected item
        int index = caseTypes.indexOf(selectedCaseType);
        // A negative index means the selected name is no longer in the list, and the edit ends
        // without any message.
        if (index >= 0) {
            // The old name is kept before selectedCaseType is reassigned, so the log line can show
            // both names.
            String oldValue = selectedCaseType;
            
            // Update the item
            caseTypes.set(index, newValue);
            
            // Sort the list alphabetically
            Collections.sort(caseTypes);
            
            // Select the edited item
            allCaseTypesListView.getSelectionModel().select(newValue);
            // Scrolling follows the sort so the renamed entry is visible wherever it moved.
            allCaseTypesListView.scrollTo(newValue);
            
            // Update selected type
            selectedCaseType = newValue;
            
            // Update UI
            updateCountLabels();
            // selectedCaseType already holds the new name here, so the button states are computed
            // for the renamed entry.
            updateButtonStates2();
            
            logger.info("Edited case type: " + oldValue + " -> " + newValue);
            
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل نوع الدعوى بنجاح");
        }
    }

    /**
     * Remove the selected case type
     */
    private void removeCaseType() {
        // A missing view, list or selection produces a warning here instead of a silent return.
        if (allCaseTypesListView == null || caseTypes == null || selectedCaseType == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار نوع الدعوى المراد حذفه");
            return;
        }
        
        // Check if it's a default type that shouldn't be removed
        if (CaseTypeCatalog.isValidCaseType(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry(), 
            selectedCaseType)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الأنواع الافتراضية. يمكن حذف الأنواع المخصصة فقط.");
            return;
        }
        
        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف نوع الدعوى المخصص");
        // The prompt quotes the selected name so the user sees exactly which entry will be
        // deleted.
        confirmAlert.setContentText("هل أنت متأكد من حذف نوع الدعوى: \"" + selectedCaseType + "\"؟\n\nملاحظة: سيتم حذف هذا النوع من جميع القوائم في التطبيق.");
        
        // showAndWait blocks until the dialog closes; an empty result or any button other than OK
        // leaves the list untouched.
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // The name is captured for the log because the selection moves to another entry
                // below.
                String removedType = selectedCaseType;
                
                // Remember the index before removal
                int index = caseTypes.indexOf(selectedCaseType);
                
                // Remove the item
                caseTypes.remove(selectedCaseType);
                
                // Select the next item if available
                if (!caseTypes.isEmpty()) {
                    // The index is taken before removal, so the selection moves to the entry that
                    // slid into that place, or to the new last one. Removing index 4 from five
                    // entries leaves four and selects index 3.
                    int newIndex = Math.min(index, caseTypes.size() - 1);
                    allCaseTypesListView.getSelectionModel().select(newIndex);
                } else {
                    // Only an emptied list clears the field here; otherwise the selection moves by
                    // index to another entry.
                    selectedCaseType = null;
                }
                
                // Update UI
                updateCountLabels();
                updateButtonStates2();
                
                logger.info("Removed custom case type: " + removedType);
                
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف نوع الدعوى بنجاح");
            }
        });
    }
    
    /**
     * Clear all custom case types (keep only defaults)
     */
    private void clearCustomCaseTypes() {
        // The current custom set gives the count shown in the dialog and lets the method skip
        // confirmation when there is nothing to clear.
        List<String> customTypes = getCustomCaseTypes();
        if (customTypes.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد أنواع مخصصة لحذفها");
            return;
        }
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع الأنواع المخصصة");
        // The dialog states the count taken before confirmation, so it matches what the clear will
        // drop.
        confirmAlert.setContentText("هل أنت متأكد من حذف جميع أنواع الدعاوى المخصصة؟\n" +
                                  "عددها: " + customTypes.size() + " نوع\n\n" +
                                  "ستبقى الأنواع الافتراضية للدولة المختارة فقط.");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Keep only default types for current country
                List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(
                    countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry()
                );
                
                // The list becomes exactly the catalog defaults for the country, in catalog order
                // and not re-sorted.
                caseTypes.clear();
                caseTypes.addAll(defaultTypes);
                
                // The selection and edit text are reset, since the selected entry may have been
                // one of the dropped custom types.
                selectedCaseType = null;
                if (editCaseTypeField != null) {
                    editCaseTypeField.clear();
                }
                
                updateCountLabels();
                updateButtonStates2();
                
                logger.info("Cleared all custom case types, kept " + defaultTypes.size() + " defaults");
                
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع الأنواع المخصصة بنجاح");
            }
        });
    }
    
    
}
