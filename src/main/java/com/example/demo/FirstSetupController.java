/*
 * Runs the first-run registration form that collects an administrator's profile, login
 * credentials, country, security question and an emergency recovery key, then registers that
 * account in the background. When the form loads, it generates one recovery key and fills the
 * country and question choices. The copy and save-to-file actions reuse that same key. handleSave
 * checks the fields in order, writes the country and currency settings, builds a User, and hands
 * it with the password to LawyerAuth.registerFirstLawyer. On success it sets setupComplete and
 * closes the stage given through setStage, so the caller should call setStage before showing the
 * window and read isSetupComplete after it closes.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeCatalog;
import com.example.demo.utilities.CurrencyFormats;
import com.example.demo.utilities.SettingsStore;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First Setup Controller - Handles the initial admin account registration.
 * This forces the user to enter their details and admin credentials on first run.
 */
public class FirstSetupController {
	
	private static final Logger logger = LoggerFactory.getLogger(FirstSetupController.class);

	@FXML
	private ScrollPane setupRoot;
	@FXML
	private TextField nameField;

	@FXML
	private TextField barNumberField;

	@FXML
	private TextField phoneField;

	@FXML
	private TextField secondaryPhoneField;

	@FXML
	private TextField specializationField;

	@FXML
	private TextField officeNameField;

	@FXML
	private TextField emailField;

	@FXML
	private TextField usernameField;

	@FXML
	private PasswordField passwordField;

	@FXML
	private PasswordField confirmPasswordField;

	@FXML
	private Button saveButton;

	@FXML
	private Label errorLabel;

	@FXML
	private ComboBox<String> countryComboBox;

	@FXML
	private javafx.scene.control.Label currencyPreviewLabel;
	@FXML
	private TextField recoveryKeyDisplayField;
	@FXML
	private Button copyKeyButton;
	@FXML
	private Button saveKeyFileButton;

	@FXML
	private ComboBox<String> securityQuestionComboBox;

	@FXML
	private javafx.scene.control.Label customQuestionLabel;

	@FXML
	private TextField customQuestionField;

	@FXML
	private TextField securityAnswerField;

	/**
	 * Generated once per controller in initRecoveryKey and never replaced, so the key that is
	 * shown, copied and written to file matches the one hashed into the saved user.
	 */
	private String recoveryKey;

	/**
	 * When no stage has been set, a successful registration leaves the window open.
	 */
	private Stage stage;
	/**
	 * Becomes true only in the success callback of the registration task.
	 */
	private boolean setupComplete = false;

	@FXML
	public void initialize() {
		// The focus request is deferred with runLater because the fields are not yet in a shown
		// scene while FXML initialization runs.
		hideError();
		initCountryComboBox();
		initRecoveryKey();

		// Focus on first field
		javafx.application.Platform.runLater(() -> nameField.requestFocus());
	}

	private void initRecoveryKey() {
		recoveryKey = com.example.demo.utilities.LawyerAuth.generateLicenseKey();
		// The null checks let this controller load with layouts that omit the recovery or question
		// controls.
		if (recoveryKeyDisplayField != null) {
			recoveryKeyDisplayField.setText(recoveryKey);
		}
		if (securityQuestionComboBox != null) {
			java.util.List<String> questions = java.util.List.of(
					"ما هو اسم أول مدرسة ابتدائية درست بها؟",
					"ما هي المدينة أو القرية التي ولدت بها؟",
					"ما هو اسم أول سيارة أو هاتف اقتنيته؟",
					"ما هو لقب العائلة أو كنية طفولتك؟",
					"سؤال مخصص..."
			);
			securityQuestionComboBox.setItems(javafx.collections.FXCollections.observableArrayList(questions));
			
			securityQuestionComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
				// The custom option is recognized by exact text equality with the last list entry,
				// and handleSave tests for the same text, so all three strings must stay
				// identical.
				boolean isCustom = "سؤال مخصص...".equals(newVal);
				if (customQuestionLabel != null) {
					customQuestionLabel.setVisible(isCustom);
					// Setting managed to false removes the hidden label and field from layout, so
					// they leave no empty gap.
					customQuestionLabel.setManaged(isCustom);
				}
				if (customQuestionField != null) {
					customQuestionField.setVisible(isCustom);
					customQuestionField.setManaged(isCustom);
					if (isCustom) {
						customQuestionField.requestFocus();
					}
				}
			});
		}
	}

	@FXML
	private void handleCopyRecoveryKey() {
		// Does nothing when no key exists.
		if (recoveryKey != null && !recoveryKey.isEmpty()) {
			javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
			javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
			content.putString(recoveryKey);
			clipboard.setContent(content);
			copyKeyButton.setText("✔ تم النسخ");
			// The two-second wait runs on a separate thread so the UI thread is not blocked, and
			// the label reset is posted back through runLater because controls are changed on the
			// FX thread.
			javafx.application.Platform.runLater(() -> {
				new Thread(() -> {
					try {
						Thread.sleep(2000);
						javafx.application.Platform.runLater(() -> copyKeyButton.setText("📋 نسخ"));
					} catch (InterruptedException ignored) {}
				}).start();
			});
		}
	}

	@FXML
	private void handleSaveRecoveryKeyFile() {
		if (recoveryKey == null || recoveryKey.isEmpty()) return;
		javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
		fileChooser.setTitle("حفظ مفتاح أمان الطوارئ");
		fileChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("ملف نصي (*.txt)", "*.txt"));
		fileChooser.setInitialFileName("مفتاح_طوارئ_برنامج_المحامي.txt");
		// showSaveDialog returns null when the user cancels, in which case nothing is written.
		java.io.File file = fileChooser.showSaveDialog(saveKeyFileButton.getScene().getWindow());
		if (file != null) {
			// The file records whatever name and username are currently typed, even if they have
			// not passed validation yet, and a timestamp to the minute.
			String name = nameField.getText() != null ? nameField.getText().trim() : "";
			String user = usernameField.getText() != null ? usernameField.getText().trim() : "";
			String date = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
			String content = "===================================================\n" +
					"برنامج المحامي - مفتاح الأمان والاسترداد في حالات الطوارئ\n" +
					"===================================================\n" +
					"المحامي: " + name + "\n" +
					"اسم المستخدم: " + user + "\n" +
					"مفتاح الاسترداد الرئيسي: " + recoveryKey + "\n" +
					"تاريخ الإنشاء: " + date + "\n" +
					"---------------------------------------------------\n" +
					"تنبيه هام:\n" +
					"احفظ هذا الملف في مكان آمن أو على وسيط تخزين خارجي (فلاشة).\n" +
					"يمكّنك هذا المفتاح من استعادة حسابك والوصول لبياناتك وقضاياك\n" +
					"في أي وقت في حال نسيان اسم المستخدم أو كلمة المرور.\n" +
					"===================================================\n";
			try {
				// Files.writeString encodes in UTF-8 by default, which keeps the Arabic text
				// intact, and any write failure appears in the form's error label.
				java.nio.file.Files.writeString(file.toPath(), content);
				saveKeyFileButton.setText("✔ تم الحفظ");
			} catch (Exception e) {
				logger.error("Failed to save recovery key file", e);
				showError("تعذر حفظ الملف: " + e.getMessage());
			}
		}
	}

	private void initCountryComboBox() {
		if (countryComboBox == null)
			return;
		// The countries are sorted in a copy so the catalog's own collection is not reordered.
		java.util.List<String> countries = new java.util.ArrayList<>(CaseTypeCatalog.getCountries());
		java.util.Collections.sort(countries);
		countryComboBox.setItems(FXCollections.observableArrayList(countries));
		String currentCountry = SettingsStore.getSelectedCountry();
		// Falls back to a fixed default country when the stored country is missing from the
		// catalog, including when it is null.
		if (!countries.contains(currentCountry)) {
			currentCountry = "مصر";
		}
		countryComboBox.setValue(currentCountry);
		// Called once directly because the listener is added after setValue and would not fire for
		// the initial value.
		updateCurrencyPreview();
		countryComboBox.valueProperty().addListener((obs, old, newValue) -> updateCurrencyPreview());
	}

	private void updateCurrencyPreview() {
		if (currencyPreviewLabel == null)
			return;
		String country = countryComboBox.getValue();
		if (country == null) {
			currencyPreviewLabel.setText("");
			return;
		}
		try {
			CurrencyFormats.CurrencyInfo info = CurrencyFormats.getCurrencyForCountry(country);
			// The default tax rate is a fraction scaled to percent and shown as the settings show
			// it, so 0.25 becomes "25", 0.14 becomes "14" and 0.125 stays "12.5".
			double rate = com.example.demo.jurisdiction.JurisdictionRegistry.forCode(country).getDefaultRate() * 100.0;
			String rateStr = SettingsController.formatRate(rate);
			// In the format string, %% produces a literal percent sign after the rate.
			currencyPreviewLabel.setText(String.format("العملة: %s (%s) • نسبة الضريبة الافتراضية: %s%%", info.getCode(), info.getSymbol(), rateStr));
		} catch (Exception e) {
			logger.warn("تعذر عرض معاينة العملة للدولة {}", country, e);
			currencyPreviewLabel.setText("");
		}
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public boolean isSetupComplete() {
		return setupComplete;
	}

	@FXML
	private void handleSave() {
		// Each check below stops at the first failure, shows its message, focuses the offending
		// field and returns without saving.
		hideError();

		// Validate name
		String name = nameField.getText() != null ? nameField.getText().trim() : "";
		if (name.isEmpty()) {
			showError("الرجاء إدخال الاسم الكامل");
			nameField.requestFocus();
			return;
		}

		// Validate username
		String username = usernameField.getText() != null ? usernameField.getText().trim() : "";
		if (username.isEmpty()) {
			showError("الرجاء إدخال اسم المستخدم");
			usernameField.requestFocus();
			return;
		}
		// The username is trimmed first, so "  ab " counts as two characters and is rejected.
		if (username.length() < 3) {
			showError("اسم المستخدم يجب أن يكون 3 أحرف على الأقل");
			usernameField.requestFocus();
			return;
		}

		// Validate password
		String password = passwordField.getText();
		// The password is not trimmed, so spaces count toward the six-character minimum.
		if (password == null || password.isEmpty()) {
			showError("الرجاء إدخال كلمة المرور");
			passwordField.requestFocus();
			return;
		}
		if (password.length() < 6) {
			showError("كلمة المرور يجب أن تكون 6 أحرف على الأقل");
			passwordField.requestFocus();
			return;
		}

		// Validate confirm password
		String confirmPassword = confirmPasswordField.getText();
		// A null confirmation makes equals return false, which is reported as a mismatch.
		if (!password.equals(confirmPassword)) {
			showError("كلمتا المرور غير متطابقتين");
			confirmPasswordField.requestFocus();
			return;
		}

		// Check if username already exists
		try {
			LawyerDaoImpl lawyerDao = LawyerDaoImpl.getInstance();
			// If this lookup throws, the error is only logged and the save goes on.
			if (lawyerDao.usernameExists(username)) {
				showError("اسم المستخدم موجود بالفعل، اختر اسماً آخر");
				usernameField.requestFocus();
				return;
			}
		} catch (Exception e) {
			logger.error("Error checking username", e);
		}

		// Disable button during save
		saveButton.setDisable(true);
		saveButton.setText("جاري التسجيل...");

		// The country and currency settings are stored before registration starts, so they remain
		// even if registration fails.
		String selectedCountry = countryComboBox != null && countryComboBox.getValue() != null ? countryComboBox.getValue()
				: SettingsStore.getSelectedCountry();
		SettingsStore.setSelectedCountry(selectedCountry);
		SettingsStore.setCurrency(CurrencyFormats.getCurrencyForCountry(selectedCountry).getSymbol());
		
		// Resolve security question and answer
		String resolvedQuestion = null;
		// With no selection the question stays null, and choosing the custom option takes the
		// question text from the custom field.
		if (securityQuestionComboBox != null && securityQuestionComboBox.getValue() != null) {
			if ("سؤال مخصص...".equals(securityQuestionComboBox.getValue())) {
				resolvedQuestion = customQuestionField != null ? customQuestionField.getText().trim() : null;
			} else {
				resolvedQuestion = securityQuestionComboBox.getValue();
			}
		}
		String resolvedAnswer = securityAnswerField != null ? securityAnswerField.getText().trim() : "";

		// Create user object
		User user = new User();
		user.setName(name);
		user.setLicenseNumber(trimOrEmpty(barNumberField.getText()));
		user.setPhone(trimOrEmpty(phoneField.getText()));
		user.setSecondaryPhone(trimOrEmpty(secondaryPhoneField.getText()));
		user.setDepartment(trimOrEmpty(specializationField.getText()));
		user.setRegion(trimOrEmpty(officeNameField.getText()));
		user.setEmail(trimOrEmpty(emailField.getText()));
		// The username is stored through setCompanyName.
		user.setCompanyName(username);
		user.setRole("ADMIN");
		user.setActive(true);
		// Only the hash of the recovery key is put on the user, while the plain key stays in this
		// controller and in any saved file.
		if (recoveryKey != null && !recoveryKey.isEmpty()) {
			user.setCountry(com.example.demo.utilities.LawyerAuth.hashNormalizedAlphanumeric(recoveryKey));
		}
		// The question and the hashed answer are stored together or not at all, so a question with
		// a blank answer is dropped.
		if (resolvedQuestion != null && !resolvedQuestion.isEmpty() && !resolvedAnswer.isEmpty()) {
			user.setFax(resolvedQuestion);
			user.setWebsite(com.example.demo.utilities.LawyerAuth.hashNormalizedText(resolvedAnswer));
		}

		// Save as admin lawyer in a background task
		BackgroundTask.ofRunnable(() -> {
			// The password is passed separately here and is never set on the User object.
			com.example.demo.utilities.LawyerAuth.registerFirstLawyer(user, password);
		})
		.setName("تسجيل أول محامٍ")
		.onSuccess(result -> {
			// Success
			setupComplete = true;
			logger.info("First lawyer setup completed: {}", user.getName());
			// Closing the stage ends the setup window, after which the caller can read
			// isSetupComplete.
			if (stage != null) {
				stage.close();
			}
		})
		.onError(error -> {
			// Error handling
			logger.error("Error during first lawyer setup", error);
			saveButton.setDisable(false);
			// Restores the button's ready label so the user can try again after correcting the
			// problem.
			saveButton.setText("تسجيل ودخول");
			showError("حدث خطأ أثناء التسجيل: " + error.getMessage());
		})
		.run();
	}

	/**
	 * Maps null to an empty string so optional profile fields are never stored as null.
	 */
	private String trimOrEmpty(String value) {
		return value != null ? value.trim() : "";
	}

	/**
	 * The label takes layout space only while it is visible, because managed is toggled together
	 * with visibility.
	 */
	private void showError(String message) {
		if (errorLabel != null) {
			errorLabel.setText(message);
			errorLabel.setVisible(true);
			errorLabel.setManaged(true);
		}
	}

	private void hideError() {
		if (errorLabel != null) {
			errorLabel.setVisible(false);
			errorLabel.setManaged(false);
		}
	}
}
