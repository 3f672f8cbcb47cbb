/*
 * Shows each event priority in a list cell by its Arabic name; empty or null cells get no text.
 */
package com.example.demo;

import com.example.demo.model.CalendarEvent;

import javafx.scene.control.ListCell;

class EventPriorityCell extends ListCell<CalendarEvent.EventPriority> {
    EventPriorityCell(AddEventDialogController controller) {
    }

    protected void renderItem(CalendarEvent.EventPriority item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) setText(item.getArabicName());
        else setText(null);
    }

    @Override
    protected void updateItem(CalendarEvent.EventPriority item, boolean empty) {
        // All rendering goes through renderItem, which calls the base updateItem first.
        renderItem(item, empty);
    }
}
