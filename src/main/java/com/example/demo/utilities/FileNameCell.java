/*
 * Renders attachment names in bold, right-aligned, and clears text and graphic on empty or null
 * rows so recycled cells show nothing stale.
 */
package com.example.demo.utilities;

import javafx.scene.control.TableCell;

import com.example.demo.model.Attachment;

class FileNameCell extends TableCell<Attachment, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            setText(item);
            setStyle("-fx-font-weight: bold; -fx-alignment: center-right;");
        }
    }
}
