/*
 * Renders the formatted size centred in muted grey, clearing the text on empty or null rows so
 * recycled cells show no old size.
 */
package com.example.demo.utilities;

import javafx.scene.control.TableCell;

import com.example.demo.model.Attachment;

class FileSizeCell extends TableCell<Attachment, String> {
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
        } else {
            setText(item);
            setStyle("-fx-alignment: center; -fx-text-fill: #718096;");
        }
    }
}
