/*
 * Shows each client in a list as a row with an optional user icon beside the name, in bold, and
 * the phone number beneath it. A new set of nodes is built on every updateItem call. Empty cells
 * are cleared of text and graphic, so a reused cell does not keep an earlier client.
 */
package com.example.demo;

import com.example.demo.model.Client;

import java.io.InputStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class ClientListCell extends ListCell<Client> {
    @Override
    protected void updateItem(Client client, boolean empty) {
        // The superclass call must come first so the cell's item and empty state are updated
        // before the graphic is rebuilt.
        super.updateItem(client, empty);
        
        if (empty || client == null) {
            setText(null);
            setGraphic(null);
        } else {
            // إنشاء HBox لعرض معلومات العميل
            HBox hbox = new HBox(10);
            hbox.setAlignment(Pos.CENTER_LEFT);
            hbox.setPadding(new Insets(5));
            
            // إضافة أيقونة العميل
            ImageView clientIcon = new ImageView();
            try {
                // If the resource is missing the stream is null, and the image view is still added
                // to the row, just without an image.
                InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/user.png");
                if (iconStream != null) {
                    Image icon = new Image(iconStream);
                    iconStream.close();
                    clientIcon.setImage(icon);
                    clientIcon.setFitWidth(24);
                    clientIcon.setFitHeight(24);
                }
            } catch (Exception e) {
                // The icon is optional; the cell is shown without it
            }
            
            // إضافة معلومات العميل
            VBox clientInfo = new VBox(2);
            // A null name or phone gives a label with no text.
            Label nameLabel = new Label(client.getName());
            nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
            Label phoneLabel = new Label(client.getPhone());
            phoneLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
            clientInfo.getChildren().addAll(nameLabel, phoneLabel);
            
            hbox.getChildren().addAll(clientIcon, clientInfo);
            setGraphic(hbox);
        }
    }
}
