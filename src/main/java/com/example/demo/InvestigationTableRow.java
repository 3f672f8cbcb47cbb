/*
 * Table row for ProsecutionInvestigation items that gives filled rows a transparent background and
 * a height of at least 30 that otherwise follows the row's computed size.
 */
package com.example.demo;

import com.example.demo.model.ProsecutionInvestigation;

import javafx.scene.control.TableRow;

class InvestigationTableRow
extends TableRow<ProsecutionInvestigation> {
    InvestigationTableRow(InvestigationSessionsListController controller) {
    }

    @Override
    protected void updateItem(ProsecutionInvestigation item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows are left untouched.
        if (!empty) {
            this.setStyle("-fx-background-color: transparent;");
            this.setMinHeight(30.0);
            this.setPrefHeight(-1.0);
            this.setMaxHeight(Double.NEGATIVE_INFINITY);
        }
    }
}
