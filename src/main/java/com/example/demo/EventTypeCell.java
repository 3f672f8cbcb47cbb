/*
 * Shows each calendar event type in a list cell by its Arabic name, and no text for empty cells.
 */
package com.example.demo;

import com.example.demo.model.CalendarEvent;

import javafx.scene.control.ListCell;

class EventTypeCell extends ListCell<CalendarEvent.EventType> {
    EventTypeCell(AddEventDialogController controller) {
    }

    protected void renderItem(CalendarEvent.EventType item, boolean empty) {
        // super.updateItem runs first so the cell's item and empty state are current before the
        // text is set.
        super.updateItem(item, empty);
        if (!empty && item != null) setText(item.getArabicName());
        else setText(null);
    }

    @Override
    protected void updateItem(CalendarEvent.EventType item, boolean empty) {
        renderItem(item, empty);
    }
}
