/*
 * Renders each document variable in a list as one row: the tag wrapped in ${...} beside its
 * wrapping description.
 */
package com.example.demo;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

    /**
     * The controller passed to the constructor is not stored. The row nodes are built once in the
     * initializer and reused as the list recycles this cell for different items.
     */
    class DocumentLibraryController$5 extends ListCell<DocumentLibraryController.DocumentVariable> {
        private final HBox rowBox = new HBox(10);
        private final Label tagLabel = new Label();
        private final Label descriptionLabel = new Label();

        { // Instance initializer
            rowBox.getStyleClass().add("cl-row"); // Reuse the row style
            rowBox.setAlignment(Pos.CENTER_LEFT);
            tagLabel.getStyleClass().add("cl-doc-var-tag");
            descriptionLabel.getStyleClass().add("cl-doc-var-desc");
            descriptionLabel.setWrapText(true);
            HBox.setHgrow(descriptionLabel, Priority.ALWAYS); // Allow description to fill space
            rowBox.getChildren().addAll(tagLabel, descriptionLabel);
        }

        DocumentLibraryController$5(DocumentLibraryController controller) {
        }

        @Override
        protected void updateItem(DocumentLibraryController.DocumentVariable item, boolean empty) {
            super.updateItem(item, empty);
            // Recycled cells must drop their graphic when empty, or a blank row would still show
            // the previous variable.
            if (empty || item == null) {
                setGraphic(null);
            } else {
                // For example, a tag of clientName is shown as ${clientName}.
                tagLabel.setText("${" + item.getTag() + "}");
                descriptionLabel.setText(item.getDescription());
                setGraphic(rowBox);
            }
        }
    }
