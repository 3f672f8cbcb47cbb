/*
 * Labels each lawsuit in a list cell with its case number and subject, using fixed placeholder
 * words for either value when it is null.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;

import javafx.scene.control.ListCell;

class EventLawsuitCell extends ListCell<Lawsuit> {
    EventLawsuitCell(AddEventDialogController controller) {
    }

    protected void renderItem(Lawsuit item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(String.format("قضية رقم %s - %s",
                    item.getCaseNumber() != null ? item.getCaseNumber() : "غير محدد",
                    item.getCaseSubject() != null ? item.getCaseSubject() : "بدون موضوع"));
        } else {
            // Any cell whose item is null, including an empty one, shows the no-lawsuit text.
            setText(item == null ? "بدون قضية" : null);
        }
    }

    @Override
    protected void updateItem(Lawsuit item, boolean empty) {
        renderItem(item, empty);
    }
}
