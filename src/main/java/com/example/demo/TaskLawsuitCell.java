/*
 * Renders a lawsuit as a three-line list entry: the case number with its year, the client, and the
 * court or prosecution office. The labels and their box are created once per cell and refilled on
 * each update. The controller supplies the fallback values and the client lookup.
 */
package com.example.demo;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

class TaskLawsuitCell extends ListCell<Lawsuit> {
   private final VBox container = new VBox(4.0);
   private final Label caseLabel;
   private final Label clientLabel;
   private final Label courtLabel;
   final AdministrativeTasksListController controller;

   TaskLawsuitCell(AdministrativeTasksListController controller) {
      this.controller = controller;
      this.caseLabel = new Label();
      this.clientLabel = new Label();
      this.courtLabel = new Label();
      this.caseLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: -text-primary;");
      this.clientLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary;");
      this.courtLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");
      this.container.getChildren().addAll(new Node[]{this.caseLabel, this.clientLabel, this.courtLabel});
      this.container.setPadding(new Insets(5.0, 10.0, 5.0, 10.0));
   }

   protected void renderItem(Lawsuit lawsuit, boolean empty) {
      super.updateItem(lawsuit, empty);
      if (!empty && lawsuit != null) {
         // The year goes through valueOrDefault, which falls back to dashes.
         this.caseLabel.setText("القضية: " + lawsuit.getCaseNumber() + " / " + this.controller.valueOrDefault(String.valueOf(lawsuit.getCaseYear()), "----"));
         String clientText = "الموكل: جاري التحميل...";
         // The client is looked up by lawsuit id through the controller on every render. A missing
         // client, or one with a null or empty name, shows the unspecified text.
         Client client = this.controller.findClientByLawsuit(lawsuit.getId());
         if (client != null && client.getName() != null && !client.getName().isEmpty()) {
            clientText = "الموكل: " + client.getName();
         } else {
            clientText = "الموكل: غير محدد";
         }

         this.clientLabel.setText(clientText);
         this.courtLabel.setText("المحكمة أو النيابة: " + this.controller.valueOrDefault(lawsuit.getCourtName(), "غير محددة"));
         this.setGraphic(this.container);
      } else {
         // Clears both the text and the graphic so a reused cell does not keep showing a previous
         // lawsuit.
         this.setText(null);
         this.setGraphic(null);
      }

   }

   @Override
   protected void updateItem(Lawsuit lawsuit, boolean empty) {
      this.renderItem(lawsuit, empty);
   }
}
