/*
 * Shows each map item's "title" entry as the cell text, and clears the text for empty cells so
 * reused cells do not keep stale titles.
 */
package com.example.demo;

import java.util.Map;

import javafx.scene.control.ListCell;

class LawsuitDetailsController$8 extends ListCell<Map<String, Object>> {
    LawsuitDetailsController$8(LawsuitDetailsController controller) {}

    @Override
    protected void updateItem(Map<String, Object> item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText((String) item.get("title"));
        } else {
            setText(null);
        }
    }
}
