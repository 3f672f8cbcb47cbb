/*
 * Supplies the action-column cell for the tasks table. Each non-empty row gets details, edit and
 * delete buttons that call back into the owning controller with that row's task. The buttons and
 * their box are built once per cell, with tooltips and with icons from the controller. updateItem
 * hands off to renderItem, which rebinds the handlers every time the cell is reused for another
 * row.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

class TaskActionsCell extends TableCell<AdministrativeTask, Void> {
   private final HBox buttonBox = new HBox(3.0);
   private final Button detailsButton = new Button("");
   private final Button editButton = new Button("");
   private final Button deleteButton;
   final AdministrativeTasksListController controller;

   TaskActionsCell(AdministrativeTasksListController controller) {
      this.controller = controller;
      this.deleteButton = new Button("");
      this.detailsButton.getStyleClass().addAll(new String[]{"table-action-button", "table-action-details"});
      this.editButton.getStyleClass().addAll(new String[]{"table-action-button", "table-action-edit"});
      this.deleteButton.getStyleClass().addAll(new String[]{"table-action-button", "table-action-delete"});
      this.detailsButton.setTooltip(new Tooltip("تفاصيل المهمة"));
      this.editButton.setTooltip(new Tooltip("تعديل المهمة"));
      this.deleteButton.setTooltip(new Tooltip("حذف المهمة"));
      // Icons come from the controller's loader and are resolved once, when the cell is created.
      this.detailsButton.setGraphic(controller.loadIcon("view.png"));
      this.editButton.setGraphic(controller.loadIcon("edit.png"));
      this.deleteButton.setGraphic(controller.loadIcon("delete.png"));
      this.buttonBox.setAlignment(Pos.CENTER);
      this.buttonBox.setSpacing(3.0);
      this.buttonBox.getChildren().addAll(new Node[]{this.detailsButton, this.editButton, this.deleteButton});
   }

   protected void renderItem(Void item, boolean empty) {
      super.updateItem(item, empty);
      if (empty) {
         // Empty rows show no buttons.
         this.setGraphic(null);
      } else {
         // The column's value type is Void, so the task is read from the table's items at this
         // cell's row index rather than from the item argument.
         AdministrativeTask task = this.getTableView().getItems().get(this.getIndex());
         // The handlers are replaced on every render because the table reuses cells. Each lambda
         // captures the task for the current row, so a recycled cell acts on its new row, not its
         // previous one.
         this.detailsButton.setOnAction((event) -> {
            this.controller.showTaskDetails(task);
         });
         this.editButton.setOnAction((event) -> {
            this.controller.editTask(task);
         });
         this.deleteButton.setOnAction((event) -> {
            this.controller.confirmDelete(task);
         });
         this.setGraphic(this.buttonBox);
      }

   }

   @Override
   protected void updateItem(Void item, boolean empty) {
      this.renderItem(item, empty);
   }
}
