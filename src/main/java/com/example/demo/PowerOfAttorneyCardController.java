/*
 * Controls one power-of-attorney card. setPoa stores the POA and its list index, then fills the
 * text, the status styling and the document button's visibility; setLawsuits separately rebuilds
 * the chips for linked lawsuits. Buttons, the client hyperlink and the lawsuit chips report to the
 * PoaActions listener, read at click time, so setListener may come before or after the data
 * setters. Hover scaling and the entrance animation act on the root HBox.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class PowerOfAttorneyCardController implements Initializable {

    @FXML private HBox cardContainer;
    @FXML private VBox statusAccentBar;
    @FXML private Label poaNumberLabel;
    @FXML private Hyperlink clientNameLink;
    @FXML private Label lawyerNameLabel;
    @FXML private Label poaTypeLabel;
    @FXML private Label issuingAuthorityLabel;
    @FXML private Label statusLabel;
    @FXML private Label issueDateLabel;
    @FXML private Label expiryDateLabel;
    @FXML private Label poaIdLabel;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button viewDocumentButton;

    @FXML private FlowPane lawsuitsContainer;
    @FXML private Label lawsuitsCountLabel;

    private PowerOfAttorney poa;
    private int poaIndex;
    private PoaActions actions;

    /**
     * Only the four abstract methods must be implemented; openClient and openLawsuit default to
     * doing nothing, so hosts that ignore those links need not override them.
     */
    public interface PoaActions {
        void edit(PowerOfAttorney poa, int index);
        void delete(int index);
        void viewDetails(PowerOfAttorney poa);
        void viewDocument(PowerOfAttorney poa);
        /** Called when the client link is clicked. */
        default void openClient(int clientId) {}
        /** Called when a lawsuit chip is clicked. */
        default void openLawsuit(int lawsuitId) {}
    }

    /**
     * Day first, then month, then a four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Runs after FXML injection; both bindings use the buttons and container without null checks,
     * so the FXML must define all of them.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        bindButtonActions();
        bindHoverEffects();
    }

    // ==================== الأحداث ====================

    private void bindButtonActions() {
        // setOnAction here replaces any onAction handler assigned while the FXML loaded. Both
        // paths call the same listener methods, so the behaviour is the same either way.
        editButton.setOnAction(e -> {
            if (actions != null) actions.edit(poa, poaIndex);
        });

        deleteButton.setOnAction(e -> {
            if (actions != null) actions.delete(poaIndex);
        });

        viewDocumentButton.setOnAction(e -> {
            if (actions != null) actions.viewDocument(poa);
        });
    }

    private void bindHoverEffects() {
        cardContainer.setOnMouseEntered(event -> scaleCard(1.02));
        cardContainer.setOnMouseExited(event -> scaleCard(1.0));
    }

    // ==================== تأثيرات بصرية ====================

    private void scaleCard(double scaleValue) {
        // Only end values are set, so entering animates from the current scale to 102% and leaving
        // animates back to 100%, each over 200 ms.
        ScaleTransition scaleTransition =
                new ScaleTransition(Duration.millis(200), cardContainer);
        scaleTransition.setToX(scaleValue);
        scaleTransition.setToY(scaleValue);
        scaleTransition.play();
    }

    public void setListener(PoaActions listener) {
        this.actions = listener;
    }

    // ==================== إعداد البيانات ====================

    public void setPoa(PowerOfAttorney poa, int index, String clientName, String lawyerName) {
        // State is stored before populating, because populateLabels and updateStatus read the poa
        // field rather than a parameter.
        this.poa = poa;
        this.poaIndex = index;
        populateLabels(clientName, lawyerName);
    }

    private void populateLabels(String clientName, String lawyerName) {
        // A null POA returns before any label, status or document-button update, so the card keeps
        // its previous contents.
        if (poa == null) return;

        poaNumberLabel.setText("توكيل رقم: " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : "غير محدد"));
        poaIdLabel.setText("التوكيل #" + poa.getId());
        poaTypeLabel.setText(poa.getPoaType() != null ? poa.getPoaType() : "غير محدد");

        // عرض اسم الموكل والمحامي
        clientNameLink.setText(clientName != null ? clientName : "موكل غير محدد");
        lawyerNameLabel.setText(lawyerName != null ? lawyerName : "محامي غير محدد");

        issuingAuthorityLabel.setText(poa.getIssuingAuthority() != null ? poa.getIssuingAuthority() : "غير محدد");

        // تواريخ
        if (poa.getIssueDate() != null) {
            issueDateLabel.setText("تاريخ الإصدار: " + poa.getIssueDate().format(DATE_FORMATTER));
        } else {
            issueDateLabel.setText("تاريخ الإصدار: -");
        }

        if (poa.getExpiryDate() != null) {
            expiryDateLabel.setText(poa.getExpiryDate().format(DATE_FORMATTER));
        } else {
            expiryDateLabel.setText("-");
        }

        // Both helpers assume poa is non-null, which the early return above guarantees.
        updateStatus();
        updateDocumentButton();
    }

    /**
     * Renders the lawsuits linked to this POA as clickable chips. Each chip
     * shows the case number, year, court and subject and fires
     * {@link PoaActions#openLawsuit(int)} when clicked.
     *
     * <p>A {@code null} or empty list shows a placeholder label.</p>
     */
    public void setLawsuits(List<Lawsuit> lawsuits) {
        // Returns silently when the FXML has no lawsuits container; the count label is likewise
        // optional.
        if (lawsuitsContainer == null) return;
        // Clearing first makes repeated calls replace the chips rather than add to them.
        lawsuitsContainer.getChildren().clear();

        int count = (lawsuits == null) ? 0 : lawsuits.size();
        if (lawsuitsCountLabel != null) {
            lawsuitsCountLabel.setText(String.valueOf(count));
        }

        if (count == 0) {
            Label empty = new Label("لا توجد قضايا مرتبطة");
            empty.getStyleClass().add("poa-card-lawsuits-empty");
            lawsuitsContainer.getChildren().add(empty);
            return;
        }

        // Example: case number 123, year 2020, court X and a 30-character subject give the icon,
        // then "123/2020 · X · ", then the subject's first 24 characters and an ellipsis. Null
        // parts are skipped, so a year without a number still begins with a slash.
        for (Lawsuit l : lawsuits) {
            Button chip = new Button();
            chip.getStyleClass().add("poa-card-lawsuit-chip");
            chip.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            // With mnemonic parsing off, underscores in case numbers or court names are shown as
            // text instead of being read as mnemonic markers.
            chip.setMnemonicParsing(false);

            StringBuilder caption = new StringBuilder();
            caption.append("\u2696\ufe0f ");
            if (l.getCaseNumber() != null) caption.append(l.getCaseNumber());
            if (l.getCaseYear() != null)   caption.append("/").append(l.getCaseYear());
            if (l.getCourtName() != null)  caption.append(" · ").append(l.getCourtName());
            if (l.getCaseSubject() != null && !l.getCaseSubject().trim().isEmpty()) {
                caption.append(" · ").append(truncate(l.getCaseSubject(), 25));
            }
            chip.setText(caption.toString());

            // Copied into a local so each chip's handler keeps the id of its own lawsuit.
            final int lawsuitId = l.getId();
            chip.setOnAction(e -> {
                if (actions != null) actions.openLawsuit(lawsuitId);
            });
            lawsuitsContainer.getChildren().add(chip);
        }
    }

    private String truncate(String text, int max) {
        if (text == null) return "";
        // The result never exceeds max characters: with max 25, a 25-character text is kept whole
        // and a 30-character one becomes 24 characters plus "…". max must be at least 1.
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /** Hyperlink action — jumps to the client this POA belongs to. */
    @FXML
    private void handleOpenClient() {
        // A client id of zero or below is treated as no linked client, so clicking the link does
        // nothing.
        if (actions != null && poa != null && poa.getClientId() > 0) {
            actions.openClient(poa.getClientId());
        }
    }

    private void updateDocumentButton() {
        // A path made only of whitespace counts as no document.
        boolean hasDocument = poa != null && poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty();
        viewDocumentButton.setVisible(hasDocument);
        // Clearing managed along with visible means the hidden button also gives up its layout
        // space.
        viewDocumentButton.setManaged(hasDocument);
    }

    private void updateStatus() {
        String statusText;
        String statusClass;
        String accentClass;

        // Active is checked before expired; a POA that is neither is shown as revoked.
        if (poa.isActive()) {
            statusText = "🟢 سارية";
            statusClass = "poa-card-status-active";
            accentClass = "poa-card-accent-active";
        } else if (poa.isExpired()) {
            statusText = "🟡 منتهية";
            statusClass = "poa-card-status-expired";
            accentClass = "poa-card-accent-expired";
        } else {
            statusText = "🔴 ملغاة";
            statusClass = "poa-card-status-revoked";
            accentClass = "poa-card-accent-revoked";
        }

        statusLabel.setText(statusText);
        // All three tones are removed before the chosen one is added, so calling setPoa again on
        // the same card never leaves conflicting classes.
        statusLabel.getStyleClass().removeAll(
                "poa-card-status-active",
                "poa-card-status-expired",
                "poa-card-status-revoked");
        statusLabel.getStyleClass().add(statusClass);

        // Stamp the accent bar with the same tone as the status.
        if (statusAccentBar != null) {
            statusAccentBar.getStyleClass().removeAll(
                    "poa-card-accent-active",
                    "poa-card-accent-expired",
                    "poa-card-accent-revoked");
            statusAccentBar.getStyleClass().add(accentClass);
        }
    }

    // ==================== حركة الدخول ====================

    public void playEntranceAnimation() {
        // The start values are forced here, so the card jumps to hidden at 80% size. The 300 ms
        // transitions, which set only end values, then fade and grow it in together.
        cardContainer.setOpacity(0.0);
        cardContainer.setScaleX(0.8);
        cardContainer.setScaleY(0.8);

        FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), cardContainer);
        fadeTransition.setToValue(1.0);

        ScaleTransition scaleTransition = new ScaleTransition(Duration.millis(300), cardContainer);
        scaleTransition.setToX(1.0);
        scaleTransition.setToY(1.0);

        fadeTransition.play();
        scaleTransition.play();
    }

    // ==================== Event Handlers (من FXML) ====================

    @FXML
    private void handleEdit() {
        if (actions != null) actions.edit(poa, poaIndex);
    }

    @FXML
    private void handleDelete() {
        if (actions != null) actions.delete(poaIndex);
    }

    @FXML
    private void handleViewDocument() {
        if (actions != null) actions.viewDocument(poa);
    }
}
