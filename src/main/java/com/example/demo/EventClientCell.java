/*
 * Labels each client in a list cell by name, followed by " - " and the phone when one exists.
 */
package com.example.demo;

import com.example.demo.model.Client;

import javafx.scene.control.ListCell;

class EventClientCell extends ListCell<Client> {
    EventClientCell(AddEventDialogController controller) {
    }

    protected void renderItem(Client item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(item.getName() + (item.getPhone() != null ? " - " + item.getPhone() : ""));
        } else {
            // A null item, empty or not, shows the no-client placeholder text.
            setText(item == null ? "بدون موكل" : null);
        }
    }

    @Override
    protected void updateItem(Client item, boolean empty) {
        renderItem(item, empty);
    }
}
