/*
 * Renders each Client in a list as a padded row with the name in bold above the phone number in
 * smaller grey text; empty cells are cleared.
 */
package com.example.demo;

import com.example.demo.model.Client;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class ClientNamePhoneCell extends ListCell<Client> {
    ClientNamePhoneCell(AddClientOnlyController controller) {
    }

    /**
     * A new layout is built on every update, and filled rows use only the graphic, never the cell
     * text.
     */
    protected void renderItem(Client item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            HBox hbox = new HBox(10);
            hbox.setAlignment(Pos.CENTER_LEFT);
            hbox.setPadding(new Insets(5));

            VBox vbox = new VBox(2);

            Label nameLabel = new Label(item.getName());
            nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

            Label phoneLabel = new Label(item.getPhone());
            phoneLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");

            vbox.getChildren().addAll(nameLabel, phoneLabel);

            hbox.getChildren().addAll(vbox);

            setGraphic(hbox);
        } else {
            // Clearing both text and graphic stops a reused cell from showing a previous client.
            setText(null);
            setGraphic(null);
        }
    }

    @Override
    protected void updateItem(Client item, boolean empty) {
        renderItem(item, empty);
    }
}
