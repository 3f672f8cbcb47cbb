/*
 * Table cell that shows a PoaRow's POA type as a chip label. The label is created once per cell,
 * given new text on each updateItem, and removed for empty rows.
 */
package com.example.demo;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

class PoaListViewController$3 extends TableCell<PoaListViewController.PoaRow, PoaListViewController.PoaRow> {
   private final Label chipLabel;

   PoaListViewController$3(PoaListViewController controller) {
      this.chipLabel = new Label();
      this.chipLabel.getStyleClass().addAll("cl-chip", "cl-stage-primary");
      // Negative infinity is JavaFX's USE_PREF_SIZE marker, so the chip's minimum width equals its
      // preferred width and a narrow column cannot shrink it.
      this.chipLabel.setMinWidth(Double.NEGATIVE_INFINITY);
   }

   @Override
   protected void updateItem(PoaListViewController.PoaRow item, boolean empty) {
      super.updateItem(item, empty);
      if (empty || item == null) {
         this.setGraphic(null);
      } else {
         this.chipLabel.setText(PoaListViewController.orDefault(item.poa.getPoaType(), "—"));
         this.setGraphic(this.chipLabel);
      }
   }
}
