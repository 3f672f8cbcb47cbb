/*
 * Labels each client by name, adding " - " and the phone only when the phone is non-null.
 */
package com.example.demo;

import com.example.demo.model.Client;

import javafx.scene.control.ListCell;

class AddEventDialogController$8 extends ListCell<Client> {
    AddEventDialogController$8(AddEventDialogController controller) {
    }

    protected void renderItem(Client item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(item.getName() + (item.getPhone() != null ? " - " + item.getPhone() : ""));
        } else {
            // Any null item, including one in an empty cell, shows the no-client placeholder text.
            setText(item == null ? "بدون موكل" : null);
        }
    }

    @Override
    protected void updateItem(Client item, boolean empty) {
        renderItem(item, empty);
    }
}
