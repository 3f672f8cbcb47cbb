/*
 * Labels each lawsuit with its case number and subject, putting placeholder words in place of a
 * null number or subject.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;

import javafx.scene.control.ListCell;

class AddEventDialogController$6 extends ListCell<Lawsuit> {
    AddEventDialogController$6(AddEventDialogController controller) {
    }

    protected void renderItem(Lawsuit item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(String.format("قضية رقم %s - %s",
                    item.getCaseNumber() != null ? item.getCaseNumber() : "غير محدد",
                    item.getCaseSubject() != null ? item.getCaseSubject() : "بدون موضوع"));
        } else {
            // A null item, whether or not the cell is empty, shows the no-lawsuit text; null text
            // only remains for an empty cell that still holds an item.
            setText(item == null ? "بدون قضية" : null);
        }
    }

    @Override
    protected void updateItem(Lawsuit item, boolean empty) {
        renderItem(item, empty);
    }
}
