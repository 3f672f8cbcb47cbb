/*
 * List cell that renders a Client as plain text: its name, plus the phone when one is present.
 * Empty rows show nothing.
 */
package com.example.demo;

import com.example.demo.model.Client;

import javafx.scene.control.ListCell;

class PoaListViewController$9 extends ListCell<Client> {
   PoaListViewController$9(PoaListViewController controller) {
   }

   @Override
   protected void updateItem(Client item, boolean empty) {
      super.updateItem(item, empty);
      if (empty || item == null) {
         this.setText(null);
         return;
      }
      // A blank phone such as "   " adds nothing; any other phone is appended untrimmed after a
      // dot separator.
      String extra = item.getPhone() != null && !item.getPhone().trim().isEmpty()
            ? "  ·  " + item.getPhone() : "";
      this.setText(item.getName() + extra);
   }
}
