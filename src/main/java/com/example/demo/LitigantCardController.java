/*
 * Shows one litigant as a card and hides every row, and every whole section, that has no non-blank
 * value. The caller passes a litigant and its index through bind or bindWithRole, and refresh
 * redraws all labels, icons and the attachment count from that litigant. The edit and delete
 * buttons hand the currently bound litigant and index to the listener registered through
 * setListener. The attachment count is read from a folder on disk each time the card is refreshed.
 * initialize runs once, playing a fade-in and adding hover scaling to the buttons.
 */
package com.example.demo;

import com.example.demo.model.Litigant;

import java.io.File;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class LitigantCardController {

    @FXML private VBox cardRoot;
    @FXML private ImageView avatarImageView;
    @FXML private StackPane attachmentsIndicatorStack;
    @FXML private Label nameLabel, typeLabel;
    @FXML private Label roleBadge;
    @FXML private VBox contactSection;
    @FXML private HBox phoneRow, secondaryPhoneRow, emailRow;
    @FXML private Label phoneLabel, secondaryPhoneLabel, emailLabel;
    @FXML private VBox identificationSection;
    @FXML private HBox idRow, maritalStatusRow, idIssuingAuthorityRow;
    @FXML private ImageView idImageView;
    @FXML private Label idTypeLabel, idLabel, maritalStatusLabel, idIssuingAuthorityLabel;
    @FXML private VBox addressSection;
    @FXML private HBox addressRow, attachmentsRow;
    @FXML private Label addressLabel, attachmentsLabel;
    @FXML private Button editButton, deleteButton;

    /**
     * Callbacks receive whatever litigant and index were bound when the button is clicked. If a
     * button fires before any bind, they receive null and 0.
     */
    public interface CardListener {
        void onEdit(Litigant litigant, int index);
        void onDelete(Litigant litigant, int index);
    }

    private Litigant litigant;
    /**
     * This is the position supplied by the caller. The card does not interpret it and only hands
     * it back through CardListener.
     */
    private int index;
    private String role;
    private CardListener listener;

    // Icons
    private final Image personIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/person.png"));
    /**
     * Each card instance loads its own copy of these classpath icons. updateIdentificationSection
     * swaps them on every refresh according to the litigant type.
     */
    private final Image companyIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/building.png"));
    private final Image idIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/id-card.png"));
    private final Image commercialIdIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/commercial-id.png"));
    private final Image attachmentIcon = new Image(getClass().getResourceAsStream("/com/example/demo/icons/attachment.png"));

    /**
     * Runs after FXML injection, before any bind or setListener call. That is why the button
     * handlers below read the fields at click time instead of capturing values now.
     */
    @FXML
    private void initialize() {
        bindHoverEffects();

        // Ensure proper grid sizing
        cardRoot.setMinWidth(0.0);
        // A zero minimum width with an unbounded maximum lets the parent layout shrink or stretch
        // the card to fit its cell rather than the content's preferred width.
        cardRoot.setMaxWidth(Double.MAX_VALUE);

        // Each lambda reads listener, litigant and index when it runs, so later bind or
        // setListener calls take effect without rewiring the buttons.
        editButton.setOnAction(e -> { if (listener != null) listener.onEdit(litigant, index); });
        deleteButton.setOnAction(e -> { if (listener != null) listener.onDelete(litigant, index); });

        // Fade-in effect
        cardRoot.setOpacity(0);
        // The card was made fully transparent on the line above and fades to opaque over 300 ms.
        // This happens once per controller, not on each refresh.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), cardRoot);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();
    }

    private void bindHoverEffects() {
        addHoverAnimation(editButton);
        addHoverAnimation(deleteButton);
    }

    /**
     * Each enter or exit starts a new 100 ms transition toward an absolute scale, 1.05 or 1.0. A
     * quick exit therefore returns the button to normal size from wherever the grow had reached.
     */
    private void addHoverAnimation(Button button) {
        button.setOnMouseEntered(e -> {
            ScaleTransition st = new ScaleTransition(Duration.millis(100), button);
            st.setToX(1.05); st.setToY(1.05);
            st.play();
        });
        button.setOnMouseExited(e -> {
            ScaleTransition st = new ScaleTransition(Duration.millis(100), button);
            st.setToX(1.0); st.setToY(1.0);
            st.play();
        });
    }

    /**
     * Replaces litigant and index and redraws. role keeps any value set by an earlier
     * bindWithRole.
     */
    public void bind(Litigant litigant, int index) {
        this.litigant = litigant;
        this.index = index;
        refresh();
    }

    public void bindWithRole(Litigant litigant, int index, String role) {
        this.litigant = litigant;
        this.index = index;
        this.role = role;
        refresh();
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    /**
     * With no litigant bound, it returns and leaves the previous content on screen. Otherwise
     * every row and section is reshown or rehidden, so a rebound card carries nothing over from
     * the previous litigant.
     */
    private void refresh() {
        if (litigant == null) return;

        // Set basic info
        nameLabel.setText(litigant.getName() != null ? litigant.getName() : "غير محدد");
        // A null type is displayed as the individual type, which matches the non-company branch
        // taken in updateIdentificationSection.
        typeLabel.setText(litigant.getLitigantType() != null ? litigant.getLitigantType() : "فرد");

        if (role != null && !role.trim().isEmpty()) {
            roleBadge.setText(role);
            roleBadge.setVisible(true);
            roleBadge.setManaged(true);
        } else {
            hideRoleBadge();
        }

        // Update contact information
        boolean hasContact = false;
        // The non-short-circuit |= makes setRowText run for every row, so each row is shown or
        // hidden. With || the later rows would be skipped once one was true and keep stale text.
        // For example, a blank phone with an email set hides the phone row, shows the email row
        // and gives hasContact true.
        hasContact |= setRowText(phoneRow, phoneLabel, litigant.getPhone());
        hasContact |= setRowText(secondaryPhoneRow, secondaryPhoneLabel, litigant.getSecondaryPhone());
        hasContact |= setRowText(emailRow, emailLabel, litigant.getEmail());
        
        // Clearing both visible and managed makes the hidden section take no layout space.
        contactSection.setVisible(hasContact);
        contactSection.setManaged(hasContact);

        // Update identification based on type
        updateIdentificationSection();

        // Update address
        boolean hasAddress = setRowText(addressRow, addressLabel, litigant.getAddress());
        addressSection.setVisible(hasAddress);
        addressSection.setManaged(hasAddress);

        // Update attachments
        updateAttachments();
    }
    
    /**
     * Called on refresh when no non-blank role is set, so the role badge is hidden.
     */
    private void hideRoleBadge() {
        roleBadge.setVisible(false);
        roleBadge.setManaged(false);
    }

    /**
     * Takes the company branch only when the type equals the company value exactly. A null type or
     * any other value takes the individual branch.
     */
    private void updateIdentificationSection() {
        boolean hasIdentification = false;
        
        if ("شركة".equals(litigant.getLitigantType())) {
            // Company information
            avatarImageView.setImage(companyIcon);
            idImageView.setImage(commercialIdIcon);
            
            String commercialReg = litigant.getCommercialRegister();
            hasIdentification |= setRowText(idRow, idLabel, commercialReg);
            idTypeLabel.setText("السجل التجاري");
            
            // Hide marital status for companies
            maritalStatusRow.setVisible(false);
            // The company branch never calls setRowText for marital status, so the row is hidden
            // explicitly here. Otherwise a row shown for a previously bound individual would stay
            // visible.
            maritalStatusRow.setManaged(false);
        } else {
            // Individual information
            avatarImageView.setImage(personIcon);
            idImageView.setImage(idIcon);
            
            String nationalId = litigant.getNationalId();
            // The ID row reuses the same label for both types; only the caption and icon differ
            // between the branches.
            hasIdentification |= setRowText(idRow, idLabel, nationalId);
            idTypeLabel.setText("الهوية الوطنية");
            
            // Show marital status for individuals
            hasIdentification |= setRowText(maritalStatusRow, maritalStatusLabel, litigant.getMaritalStatus());
        }
        
        // Show issuing authority if available
        hasIdentification |= setRowText(idIssuingAuthorityRow, idIssuingAuthorityLabel, litigant.getIdIssuingAuthority());
        
        // The section shows if any of the ID, marital status or issuing authority rows has text.
        // For example, a company with a blank register but an issuing authority set shows the
        // section with only the authority row.
        identificationSection.setVisible(hasIdentification);
        identificationSection.setManaged(hasIdentification);
    }

    /**
     * Counts every entry in the folder, subfolders included. A blank path, a missing folder or a
     * null listFiles result counts as zero and hides the row.
     */
    private void updateAttachments() {
        String folderPath = litigant.getAttachmentsFolder();
        boolean hasAttachments = false;
        int count = 0;

        if (folderPath != null && !folderPath.trim().isEmpty()) {
            File folder = new File(folderPath);
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                count = (files != null) ? files.length : 0;
                hasAttachments = count > 0;
            }
        }

        if (hasAttachments) {
            attachmentsLabel.setText(count + " ملف");
            attachmentsRow.setVisible(true);
            attachmentsRow.setManaged(true);
            
            // Add styling based on count
            attachmentsLabel.getStyleClass().removeAll("attachments-few", "attachments-many");
            // One to three entries get attachments-few and four or more get attachments-many; for
            // example, 5 entries give attachments-many. The removeAll above keeps the class from
            // an earlier refresh from sticking alongside the new one.
            if (count <= 3) {
                attachmentsLabel.getStyleClass().add("attachments-few");
            } else {
                attachmentsLabel.getStyleClass().add("attachments-many");
            }
        } else {
            attachmentsRow.setVisible(false);
            attachmentsRow.setManaged(false);
        }
        
        // Update attachment indicator
        updateAttachmentsIndicator(hasAttachments, count);
    }
    
    /**
     * The indicator may be absent from the FXML, hence the null check. setOnMouseEntered and
     * setOnMouseExited replace earlier handlers rather than stacking them, and they apply the
     * scale instantly with no animation.
     */
    private void updateAttachmentsIndicator(boolean hasAttachments, int count) {
        if (attachmentsIndicatorStack != null) {
            if (hasAttachments) {
                attachmentsIndicatorStack.setVisible(true);
                attachmentsIndicatorStack.setManaged(true);
                attachmentsIndicatorStack.getStyleClass().add("has-attachments");
                attachmentsIndicatorStack.getStyleClass().remove("no-attachments");
                
                // Add hover effect
                attachmentsIndicatorStack.setOnMouseEntered(e -> {
                    attachmentsIndicatorStack.setScaleX(1.1);
                    attachmentsIndicatorStack.setScaleY(1.1);
                });
                
                attachmentsIndicatorStack.setOnMouseExited(e -> {
                    attachmentsIndicatorStack.setScaleX(1.0);
                    attachmentsIndicatorStack.setScaleY(1.0);
                });
            } else {
                attachmentsIndicatorStack.setVisible(false);
                attachmentsIndicatorStack.setManaged(false);
                attachmentsIndicatorStack.getStyleClass().remove("has-attachments");
                attachmentsIndicatorStack.getStyleClass().add("no-attachments");
            }
        }
    }

    /**
     * Text that is null or only whitespace hides the row and leaves the label's old text in place.
     * The return value tells the caller whether the row is shown, which is how sections decide
     * their own visibility.
     */
    private boolean setRowText(HBox row, Label label, String text) {
        if (text != null && !text.trim().isEmpty()) {
            label.setText(text);
            row.setVisible(true);
            row.setManaged(true);
            return true;
        } else {
            row.setVisible(false);
            row.setManaged(false);
            return false;
        }
    }
}
