/*
 * Shows a PoaRow's POA number in a table cell through one label that is built once and reused.
 * orDefault is given a dash as the fallback when the number is absent.
 */
package com.example.demo;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

/**
 * Cell showing the power of attorney number in bold.
 */
class PoaListViewController$1 extends TableCell<PoaListViewController.PoaRow, PoaListViewController.PoaRow> {
   private final Label titleLabel;

   PoaListViewController$1(PoaListViewController controller) {
      this.titleLabel = new Label();
      this.titleLabel.getStyleClass().add("cl-cell-strong");
   }

   @Override
   protected void updateItem(PoaListViewController.PoaRow item, boolean empty) {
      super.updateItem(item, empty);
      // Cells are recycled, so an empty row must drop the graphic or the previous row's number
      // would stay visible.
      if (empty || item == null) {
         this.setGraphic(null);
      } else {
         this.titleLabel.setText(PoaListViewController.orDefault(item.poa.getPoaNumber(), "—"));
         this.setGraphic(this.titleLabel);
      }
   }
}
