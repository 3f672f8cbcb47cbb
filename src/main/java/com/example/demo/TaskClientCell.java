/*
 * Renders a client in a list as a bold name above a phone line, with a placeholder when the phone
 * is null.
 */
package com.example.demo;

import com.example.demo.model.Client;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

class TaskClientCell extends ListCell<Client> {

   TaskClientCell(AdministrativeTasksListController controller) {
   }

   protected void renderItem(Client client, boolean empty) {
      super.updateItem(client, empty);
      if (!empty && client != null) {
         // A fresh box and fresh labels are built on every update rather than reused.
         VBox box = new VBox(4.0);
         Label nameLabel = new Label(client.getName());
         nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
         Label phoneLabel = new Label("📞 " + (client.getPhone() != null ? client.getPhone() : "لا يوجد"));
         phoneLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");
         box.getChildren().addAll(new Node[]{nameLabel, phoneLabel});
         this.setGraphic(box);
      } else {
         // Empty or null rows clear both the text and the graphic so recycled cells show nothing.
         this.setText(null);
         this.setGraphic(null);
      }

   }

   @Override
   protected void updateItem(Client client, boolean empty) {
      this.renderItem(client, empty);
   }
}
