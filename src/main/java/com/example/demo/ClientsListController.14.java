/*
 * Backs a JavaFX client list screen whose handlers mostly forward to loading, filtering,
 * document-opening and overlay methods. Clients sit in an observable list that is drawn through
 * ClientCell cards from createClientCell. The loading and hasMore flags gate paging, which starts
 * either from scrolling or from a cell showing one of the last five clients. Search input is
 * debounced through one shared Timeline, so filtering runs 300 ms after the last change. Forms
 * appear in a modal overlay that a close action or a click on the backdrop dismisses.
 */
package com.example.demo;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AppPaths;
import java.io.File;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    /**
     * Overlay layer for forms. It is hidden with both setVisible(false) and setManaged(false), so
     * it neither draws nor takes layout space.
     */
    @FXML
    private StackPane formOverlayContainer;

    @FXML
    private VBox formContentContainer;

    /**
     * Backing list of loaded clients. The near-end check looks items up here, so it must hold the
     * same objects the cells display.
     */
    private final ObservableList<Client> clients = FXCollections.observableArrayList();

    /**
     * Paging guards: the scroll and near-end triggers fire only while no load is running and more
     * clients may exist.
     */
    private boolean loading = false;
    private boolean hasMore = true;
    private Timeline animationTimeline;

    private void onAddProsecutionInvestigation(Lawsuit lawsuit, ActionEvent e) {
        openAddProsecutionInvestigationDialog(lawsuit);
    }

    private void onAddNewJudicialSession(Lawsuit lawsuit, ActionEvent e) {
        openNewJudicialSessionForm(lawsuit);
    }

    private  void onLawsuitDetails(Lawsuit lawsuit, ActionEvent e){
        openLawsuitDetails(lawsuit);
    }

    private  void onEditForm(Lawsuit lawsuit, ActionEvent e){
        openEditForm(lawsuit);
    }

    private  void onAttachmentDoubleClicked(Attachment attachment, MouseEvent e){
        // Only a left-button double click opens the file; single clicks and other buttons are
        // ignored.
        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
            openDocument(attachment.file);
        }
    }

    /**
     * Paired with onAttachmentEntered: the class is added on enter and removed on exit, so the
     * hover style shows only while the pointer is over the card.
     */
    private static void onAttachmentExited(VBox card,MouseEvent e){
        card.getStyleClass().remove("attachment-card-hover");

    }

    private static void onAttachmentEntered(VBox card,MouseEvent e){
        card.getStyleClass().add("attachment-card-hover");
    }

    private void onAttachmentsAdded(List<File> files,ActionEvent e) {
        loadAttachmentCards(files);
    }

    private void onOpenPowerOfAttorney(PowerOfAttorney poa,ActionEvent e){
        try {
            String docPath = poa.getDocumentPath();
            // Resolve the path relative to the application root using AppPaths
            File file;
            // An absolute stored path is used as is; a relative one such as docs/poa.pdf is
            // resolved under AppPaths.APP_ROOT.
            if (new File(docPath).isAbsolute()) {
                file = new File(docPath);
            } else {
                file = AppPaths.APP_ROOT.resolve(docPath).toFile();
            }

            // A file that exists but cannot be read gets the same warning as a missing one and is
            // never passed to openDocument.
            if (file.exists() && file.canRead()) {
                openDocument(file);
            } else {
                showWarning("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
            }
        } catch (Exception ex) {
            logger.error("Error opening POA document", ex);
            showError("خطأ", "حدث خطأ أثناء فتح مستند التوكيل");
        }
    }

    /**
     * Hides the overlay and drops its form nodes, so the next form starts empty. The null check
     * covers a layout where formContentContainer is not injected.
     */
    private void onCloseOverlay(ActionEvent e) {
        formOverlayContainer.setVisible(false);
        formOverlayContainer.setManaged(false);

        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
        }
    }

    private void onOverlayMouseClicked(MouseEvent e) {
        // Only a click on the backdrop itself closes the overlay; a click inside the form targets
        // a child node and is ignored.
        if (e.getTarget() == formOverlayContainer) {
            fadeOutOverlay();
        }
    }

    private void onClientsScroll(ScrollEvent e) {
        if (!loading && hasMore) {
            scheduleTimelinePlayback();
        }
    }

    private  ListCell createClientCell(ListView listView){
        ClientCell cell = new ClientCell();

        // Each cell watches its own item. Whenever a cell is reused for another client, the
        // near-end check runs, so scrolling toward the end is detected without any selection.
        cell.itemProperty().addListener(this::onClientSelectionNearEnd);

        return cell;
    }

    private void onClientSelectionNearEnd(ObservableValue<? extends Client> observable,Client oldItem,Client newItem){
        if (newItem != null && !loading && hasMore) {
            int currentIndex = clients.indexOf(newItem);
            // Triggers on the last five items: with 50 clients, indexes 45 to 49. With five or
            // fewer clients, size minus 5 is zero or negative, so every shown item triggers. A
            // client not found gives -1 and triggers only when the list has at most 4 items.
            if (currentIndex >= clients.size() - 5) {
                // Deferred with runLater, so the list is not changed from inside a cell update.
                Platform.runLater(this::loadMoreClients);
            }
        }
    }

    private void onClientChanged(ObservableValue<? extends Client> observable, Client oldClient, Client newClient) {
        // newClient can be null when the selection is cleared; it is passed on unchanged after
        // deferral.
        Platform.runLater(() -> loadClientDetails(newClient));
    }

    private void onSearchTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Restarting the timer on every change debounces input: changes at 0, 100 and 200 ms stop
        // two timers and filter once, at 500 ms.
        if (animationTimeline != null) {
            animationTimeline.stop();
        }

        animationTimeline = new Timeline(
                new KeyFrame(Duration.millis(300), this::onSearchDebounced)
        );
        animationTimeline.play();
    }

    private void onSearchDebounced(ActionEvent e) {
        filterAndDisplayClients();
    }

    private void onOpenAttachmentFolderAction(ActionEvent e) {
        handleOpenAttachmentFolder();
    }

    private void onAddAttachmentAction(ActionEvent e) {
        handleAddAttachment();
    }

    private void onCraftDocumentAction(ActionEvent e) {
        handleCraftDocument();
    }

    private void onOpenWhatsAppAction(ActionEvent e) {
        handleOpenWhatsApp();
    }

    private void onDeleteClientAction(ActionEvent e) {
        handleDeleteClient();
    }

    private void onUpdateClientAction(ActionEvent e) {
        handleUpdateClient();
    }

    private void onNavigateToMainAction(ActionEvent e) {
        navigateToMainView();
    }

    /**
     * Immutable data for one attachment card; of its fields, only file is read here, by the
     * double-click handler.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String description2;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    /**
     * Reusable list cell. Its node tree is built once in the constructor, and updateItem changes
     * only texts, images and style classes.
     */
    private class ClientCell extends ListCell<Client> {
        private final HBox card;
        private final StackPane avatarContainer;
        private final ImageView avatarImage;
        private final VBox textBox;
        private final Label nameLabel;
        private final HBox phoneRow;
        private final ImageView phoneIcon;
        private final Label phoneLabel;
        private final Label badgeLabel;

        public ClientCell() {
            // Card container
            card = new HBox(12);
            card.getStyleClass().add("client-list-card");
            card.setAlignment(Pos.CENTER_LEFT);

            // Avatar
            avatarContainer = new StackPane();
            avatarContainer.getStyleClass().add("client-list-avatar-container");
            avatarImage = new ImageView();
            avatarImage.setFitWidth(24);
            avatarImage.setFitHeight(24);
            avatarContainer.getChildren().add(avatarImage);

            // Text section
            textBox = new VBox(4);

            nameLabel = new Label();
            nameLabel.getStyleClass().add("client-list-name");

            phoneRow = new HBox(6);
            phoneRow.setAlignment(Pos.CENTER_LEFT);
            phoneIcon = new ImageView();
            phoneIcon.setFitWidth(12);
            phoneIcon.setFitHeight(12);
            phoneLabel = new Label();
            phoneLabel.getStyleClass().add("client-list-phone");
            phoneRow.getChildren().addAll(phoneIcon, phoneLabel);

            textBox.getChildren().addAll(nameLabel, phoneRow);
            HBox.setHgrow(textBox, Priority.ALWAYS);

            // Badge
            badgeLabel = new Label();
            badgeLabel.getStyleClass().add("client-list-badge");

            // Add all to card
            card.getChildren().addAll(avatarContainer, textBox, badgeLabel);
        }

        @Override
        protected void updateItem(Client client, boolean empty) {
            super.updateItem(client, empty);

            // Empty or null rows clear the graphic, so a recycled cell does not keep showing an
            // earlier client's card.
            if (empty || client == null) {
                setGraphic(null);
            } else {
                // Name
                nameLabel.setText(client.getName());

                // Phone
                String phone = client.getPhone();
                phoneLabel.setText(valueOrDefault(phone, "لا يوجد هاتف"));
                phoneIcon.setImage(loadIcon("/com/example/demo/icons/phone.png", 12));

                // Badge
                String clientType = client.getClientType();
                badgeLabel.setText(valueOrDefault(clientType, "غير محدد"));

                // Cells are reused, so both badge type classes left from the previous client are
                // removed before the matching one is added.
                badgeLabel.getStyleClass().removeAll("company-badge", "person-badge");

                // Only an exact match of the client type against this literal picks the company
                // icon and styles. Any other value, including null, gets the person look, while
                // the badge text falls back to a default.
                if ("شركة".equals(clientType)) {
                    avatarImage.setImage(loadIcon("/com/example/demo/icons/company.png", 24));
                    avatarContainer.getStyleClass().removeAll("avatar-person");
                    avatarContainer.getStyleClass().add("avatar-company");
                    badgeLabel.getStyleClass().add("company-badge");
                } else {
                    avatarImage.setImage(loadIcon("/com/example/demo/icons/person.png", 24));
                    avatarContainer.getStyleClass().removeAll("avatar-company");
                    avatarContainer.getStyleClass().add("avatar-person");
                    badgeLabel.getStyleClass().add("person-badge");
                }

                // Set graphic
                setGraphic(card);
            }
        }

    }
}
