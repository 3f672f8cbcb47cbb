/*
 * Action-column cell holding three icon buttons in a centred row, spaced two pixels apart. Each
 * button passes the row's POA to the owning controller's viewDocument, editPoa or deletePoa. The
 * buttons and box are built once per cell and reused for whatever row the cell currently shows.
 */
package com.example.demo;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class PoaListViewController$6 extends TableCell<PoaListViewController.PoaRow, PoaListViewController.PoaRow> {
   private final Button reportButton = PoaListViewController.iconButton("cl-ico-report", "عرض المستند");
   private final Button editButton = PoaListViewController.iconButton("cl-ico-edit", "تعديل التوكيل");
   private final Button deleteButton = PoaListViewController.iconButton("cl-ico-delete", "حذف التوكيل");
   private final HBox actionBox = new HBox(2.0, new Node[]{this.reportButton, this.editButton, this.deleteButton});
   final PoaListViewController owner;

   PoaListViewController$6(PoaListViewController controller) {
      super();
      this.owner = controller;

      this.deleteButton.getStyleClass().add("cl-icon-btn-danger");
      this.actionBox.setAlignment(Pos.CENTER);
      // Each handler reads getItem() when clicked rather than capturing a row, so after recycling
      // it acts on the row now displayed. The null check ignores clicks while no row is bound.
      this.reportButton.setOnAction(e -> {
         if (this.getItem() != null) this.owner.viewDocument(((PoaListViewController.PoaRow)this.getItem()).poa);
      });
      this.editButton.setOnAction(e -> {
         if (this.getItem() != null) this.owner.editPoa(((PoaListViewController.PoaRow)this.getItem()).poa);
      });
      this.deleteButton.setOnAction(e -> {
         if (this.getItem() != null) this.owner.deletePoa(((PoaListViewController.PoaRow)this.getItem()).poa);
      });
   }

   @Override
   protected void updateItem(PoaListViewController.PoaRow item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         this.setGraphic(this.actionBox);
      } else {
         this.setGraphic((Node)null);
      }

   }
}
