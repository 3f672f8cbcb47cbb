/*
 * Builds a right-to-left dialog pane that collects a full name and a WhatsApp number, with a
 * country picker that supplies the dialling code, and optionally shows a Google account as
 * read-only text. The constructor fills the fields, picks a starting country and attaches
 * listeners, so the order of steps there matters. Country choice can come from the initial values,
 * from type-ahead in the combo box, or from an international number typed into the phone field.
 * The caller shows `dialogPane` and then calls `buildResult`, which validates the input and
 * returns null after showing an inline error.
 */
package com.example.demo.licensing.cloud;

import com.example.demo.utilities.InputParser;
import com.example.demo.utilities.PhoneUtils;

import java.util.Locale;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class PhoneEntryDialog {
    /**
     * Static and shared by all instances; the ButtonData roles set where the buttons sit in the
     * button bar and that the second one closes as a cancel.
     */
    static final ButtonType continueButton = new ButtonType("متابعة", ButtonBar.ButtonData.OK_DONE);
    static final ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
    private static final int minNameLength = 2;
    private static final int maxNameLength = 80;
    private static final long typingResetMillis = 1000L;

    final DialogPane dialogPane = new DialogPane();
    final TextField nameField = new TextField();
    final ComboBox<CountryCatalog.CountryInfo> countryBox = new ComboBox<>(FXCollections.observableArrayList(CountryCatalog.countries()));
    final TextField phoneField = new TextField();
    private final Label errorLabel = new Label();
    /**
     * Type-ahead state kept between key events: the characters typed so far and when the last one
     * arrived.
     */
    private final StringBuilder typedBuffer = new StringBuilder();
    private long lastTypedAt;
    /**
     * Re-entrancy guard, because `autoDetectCountry` rewrites the phone field that its own
     * listener watches.
     */
    private boolean updatingFromPhone;

    PhoneEntryDialog(String googleAccount, String initialName, String initialPhone, String initialCountry) {
        dialogPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        var intro = createWrappedLabel("أكمل بياناتك لبدء استخدام البرنامج.\nنستخدم رقمك فقط للتواصل معك بخصوص الاشتراك والدعم الفني، ولا نشاركه مع أحد.");
        intro.setStyle(intro.getStyle() + " -fx-font-size: 1.05em;");
        nameField.setPromptText("مثال: محمد أحمد");
        nameField.setText(initialName == null ? "" : initialName.strip());
        setupCountryBox();
        phoneField.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        phoneField.setStyle(phoneFieldStyle);
        HBox.setHgrow(phoneField, Priority.ALWAYS);
        phoneField.setMaxWidth(Double.MAX_VALUE);
        var phoneRow = new HBox(8, countryBox, phoneField);
        phoneRow.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        phoneRow.setAlignment(Pos.CENTER_LEFT);
        // Runs before the phone text listener is attached, so setting the initial number here does
        // not trigger auto-detection.
        initCountry(initialPhone, initialCountry);
        countryBox.valueProperty().addListener((obs, oldValue, newValue) -> updatePhoneHint());
        updatePhoneHint();
        phoneField.textProperty().addListener((obs, oldValue, newValue) -> autoDetectCountry(newValue));
        var phoneHelp = createWrappedLabel("اختر دولتك ثم اكتب رقمك. اكتشفنا دولتك تلقائياً من إعدادات ويندوز ويمكنك تغييرها.");
        phoneHelp.setStyle(phoneHelp.getStyle() + " -fx-opacity: 0.75;");
        errorLabel.setStyle("-fx-alignment: center-left; -fx-text-alignment: left; -fx-text-fill: #d32f2f;");
        errorLabel.setWrapText(true);
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        errorLabel.setMinHeight(Region.USE_PREF_SIZE);
        // Starts with the error row hidden; the listeners added next clear it whenever any input
        // changes.
        showError(null);
        nameField.textProperty().addListener((obs, oldValue, newValue) -> showError(null));
        phoneField.textProperty().addListener((obs, oldValue, newValue) -> showError(null));
        countryBox.valueProperty().addListener((obs, oldValue, newValue) -> showError(null));
        var content = new VBox(6);
        content.getChildren().addAll(intro, createSpacer(), createBoldLabel("الاسم الكامل"), nameField);
        if (googleAccount != null && !googleAccount.isBlank()) {
            var googleAccountField = new TextField(googleAccount);
            googleAccountField.setEditable(false);
            googleAccountField.setFocusTraversable(false);
            googleAccountField.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            googleAccountField.setStyle("-fx-alignment: center-left; -fx-opacity: 0.85;");
            content.getChildren().addAll(createSpacer(), createBoldLabel("حساب Google"), googleAccountField);
        }
        content.getChildren().addAll(createSpacer(), createBoldLabel("رقم واتساب"), phoneRow, phoneHelp, errorLabel);
        content.setPrefWidth(460);
        dialogPane.setContent(content);
        dialogPane.getButtonTypes().setAll(continueButton, cancelButton);
    }

    TextField activeField() {
        // Points at the name field while it is blank, and at the phone field once a name exists.
        return nameField.getText().isBlank() ? nameField : phoneField;
    }

    /**
     * Returns null when input is invalid, leaving the error shown. The phone is PhoneUtils'
     * normal form of the typed text with the chosen dial code; anything that does not come out as
     * "+" and 7 to 15 digits is invalid. Null is also returned when no country is selected.
     */
    Registration.DialogResult buildResult() {
        var name = cleanText(nameField.getText());
        if (name.length() < minNameLength || name.length() > maxNameLength) {
            showError("اكتب اسمك الكامل.");
            return null;
        }
        var country = countryBox.getValue();
        var phone = country == null ? null : PhoneUtils.normalizePhone(InputParser.normalizeDigits(phoneField.getText()), country.dialCode());
        if (phone == null || !phone.matches("\\+\\d{7,15}")) {
            showError("رقم الواتساب غير صالح لهذه الدولة. تأكد من الرقم.");
            return null;
        }
        return new Registration.DialogResult(name, phone);
    }

    // Replaces control and bidi formatting characters, collapses whitespace.
    static String cleanText(String value) {
        return value == null ? "" : value
                .replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]", " ")
                .replaceAll("\\s+", " ")
                .strip();
    }

    private void setupCountryBox() {
        countryBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        countryBox.setVisibleRowCount(12);
        countryBox.setPrefWidth(200);
        countryBox.setMinWidth(200);
        countryBox.setCellFactory(view -> new CountryCell());
        countryBox.setButtonCell(new CountryCell());
        // Type-ahead search; the buffer resets after a pause in typing.
        countryBox.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            var typed = InputParser.normalizeDigits(event.getCharacter());
            // Control characters and "+" are ignored, so a leading plus does not break a dial-code
            // search.
            if (typed.isEmpty() || Character.isISOControl(typed.charAt(0)) || typed.equals("+")) {
                return;
            }
            var now = System.currentTimeMillis();
            // A gap longer than one second starts a new query; otherwise keys accumulate, so
            // typing "4" then "4" quickly searches "44".
            if (now - lastTypedAt > typingResetMillis) typedBuffer.setLength(0);
            lastTypedAt = now;
            typedBuffer.append(typed);
            findCountry(typedBuffer.toString()).ifPresent(this::selectCountry);
            // Consumed so the combo box's own key handling does not also act on the key.
            event.consume();
        });
    }

    Optional<CountryCatalog.CountryInfo> findCountry(String query) {
        var clean = query.strip().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) return Optional.empty();
        // An all-digit query is first matched exactly against a dial code. Failing that, the first
        // listed country whose code starts with the digits is taken, so a partial code still lands
        // somewhere while typing continues.
        if (clean.chars().allMatch(Character::isDigit)) {
            var byCode = CountryCatalog.findByPhone("+" + clean).filter(country -> country.dialCode().equals(clean));
            if (byCode.isPresent()) return byCode;
            return countryBox.getItems().stream().filter(country -> country.dialCode().startsWith(clean)).findFirst();
        }
        return countryBox.getItems().stream()
                .filter(country -> country.name().startsWith(clean)
                        || country.englishName().toLowerCase(Locale.ROOT).startsWith(clean))
                .findFirst();
    }

    private void selectCountry(CountryCatalog.CountryInfo country) {
        countryBox.getSelectionModel().select(country);
        // Only when the skin is a list-view skin can the popup be scrolled so the new selection is
        // visible.
        if (countryBox.getSkin() instanceof ComboBoxListViewSkin<?> skin
                && skin.getPopupContent() instanceof ListView<?> list) {
            list.scrollTo(countryBox.getSelectionModel().getSelectedIndex());
        }
    }

    private void initCountry(String initialPhone, String initialCountry) {
        var value = PhoneUtils.normalizePhoneWithDefaultCode(initialPhone);
        var detected = CountryCatalog.findByPhone(value);
        if (detected.isPresent()) {
            countryBox.setValue(detected.get());
            // Assumes the normalized form starts with "+". With a two-digit dial code,
            // `substring(3)` drops the plus and the code and keeps the local part.
            phoneField.setText(value.substring(1 + detected.get().dialCode().length()));
            return;
        }
        // Fallback order is the given country code, then "EG", then the first catalog entry; the
        // raw initial phone is kept unchanged in this case.
        countryBox.setValue(CountryCatalog.findByCode(initialCountry).or(() -> CountryCatalog.findByCode("EG"))
                .orElse(countryBox.getItems().get(0)));
        if (initialPhone != null) phoneField.setText(initialPhone.strip());
    }

    private void autoDetectCountry(String value) {
        if (updatingFromPhone || value == null) return;
        var clean = InputParser.normalizeDigits(value).strip();
        // Detection only applies to numbers in international form, starting with "+" or "00";
        // local numbers leave the chosen country alone.
        if (!clean.startsWith("+") && !clean.startsWith("00")) return;
        var normalized = PhoneUtils.normalizePhoneWithDefaultCode(clean);
        var detected = CountryCatalog.findByPhone(normalized);
        if (detected.isEmpty()) return;
        updatingFromPhone = true;
        try {
            countryBox.setValue(detected.get());
            // This `setText` fires the text listeners again; the guard flag makes the nested
            // `autoDetectCountry` call return at once. The finally block clears the flag even if
            // an update throws.
            phoneField.setText(normalized.substring(1 + detected.get().dialCode().length()));
            phoneField.positionCaret(phoneField.getText().length());
        } finally {
            updatingFromPhone = false;
        }
    }

    private void updatePhoneHint() {
        var country = countryBox.getValue();
        // Only the "EG" entry gets a sample number as its prompt; every other country gets a
        // generic instruction.
        phoneField.setPromptText(country != null && "EG".equals(country.countryCode()) ? "1012345678" : "رقم الهاتف بدون رمز الدولة");
    }

    private void showError(String message) {
        boolean hasMessage = message != null;
        errorLabel.setText(hasMessage ? message : "");
        errorLabel.setVisible(hasMessage);
        // Unmanaged while hidden, so the empty label takes no space in the layout.
        errorLabel.setManaged(hasMessage);
    }

    private static Label createWrappedLabel(String text) {
        var label = new Label(text);
        label.setStyle(labelStyle);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private static Label createBoldLabel(String text) {
        var label = createWrappedLabel(text);
        // Overwrites rather than appends to the wrapped label's style, so `labelStyle` is replaced
        // here.
        label.setStyle("-fx-alignment: center-left; -fx-text-alignment: left; -fx-font-weight: bold;");
        return label;
    }

    private static VBox createSpacer() {
        var spacer = new VBox();
        spacer.setMinHeight(4);
        return spacer;
    }

    /**
     * One cell class serves both the popup rows and the button cell. Text is reset to null for
     * empty cells because cells are reused and would otherwise keep a stale country name.
     */
    private static final class CountryCell extends ListCell<CountryCatalog.CountryInfo> {
        @Override
        protected void updateItem(CountryCatalog.CountryInfo item, boolean empty) {
            super.updateItem(item, empty);
            setText(!empty && item != null ? item.displayName() : null);
            setStyle(phoneFieldStyle);
        }
    }

    private static final String phoneFieldStyle = "-fx-alignment: center-left;";
    private static final String labelStyle = "-fx-alignment: center-left; -fx-text-alignment: left;";

}
