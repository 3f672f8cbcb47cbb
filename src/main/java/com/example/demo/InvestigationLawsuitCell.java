/*
 * List cell that shows a Lawsuit as three stacked labels: case number with year, client name, and
 * court name. The labels and their container are built once per cell, and only their text changes
 * on each update. Client data comes from the owning controller's fetchClientForLawsuit, and
 * missing values fall back through its valueOrDefault.
 */
package com.example.demo;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

class InvestigationLawsuitCell
extends ListCell<Lawsuit> {
    /**
     * Spacing of 4 between the three labels; the constructor adds padding of 5 vertically and 10
     * horizontally.
     */
    private final VBox container = new VBox(4.0);
    private final Label caseLabel = new Label();
    private final Label clientLabel = new Label();
    private final Label courtLabel = new Label();
    final InvestigationSessionsListController controller;

    InvestigationLawsuitCell(InvestigationSessionsListController controller) {
        this.controller = controller;
        this.caseLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px; -fx-text-fill: #2c3e50;");
        this.clientLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #34495e;");
        this.courtLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #7f8c8d;");
        this.container.getChildren().addAll(this.caseLabel, this.clientLabel, this.courtLabel);
        this.container.setPadding(new Insets(5.0, 10.0, 5.0, 10.0));
    }

    @Override
    protected void updateItem(Lawsuit lawsuit, boolean empty) {
        super.updateItem(lawsuit, empty);
        // Clearing text and graphic is needed because cells are reused; without it an empty row
        // would still show the previous lawsuit.
        if (empty || lawsuit == null) {
            this.setText(null);
            this.setGraphic(null);
        } else {
            this.caseLabel.setText("\u0627\u0644\u0642\u0636\u064a\u0629: " + lawsuit.getCaseNumber() + " / " + controller.valueOrDefault(String.valueOf(lawsuit.getCaseYear()), "----"));
            String clientText = "\u0627\u0644\u0645\u0648\u0643\u0644: \u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...";
            // The client lookup runs on every update of this cell, including each time it is
            // reused while scrolling; a missing client, a null name or an empty name all produce
            // the fallback text.
            Client client = controller.fetchClientForLawsuit(lawsuit.getId());
            this.clientLabel.setText(client != null && client.getName() != null && !client.getName().isEmpty() ? "\u0627\u0644\u0645\u0648\u0643\u0644: " + client.getName() : "\u0627\u0644\u0645\u0648\u0643\u0644: \u063a\u064a\u0631 \u0645\u062d\u062f\u062f");
            this.courtLabel.setText("\u0627\u0644\u0645\u062d\u0643\u0645\u0629 \u0623\u0648 \u0627\u0644\u0646\u064a\u0627\u0628\u0629: " + controller.valueOrDefault(lawsuit.getCourtName(), "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f\u0629"));
            this.setGraphic(this.container);
        }
    }
}
