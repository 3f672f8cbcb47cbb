/*
 * Shows each lawsuit in a list as three stacked lines: case number and year in bold, then the
 * court name, then the case type in smaller grey text. Missing fields fall back to a placeholder,
 * and empty cells are cleared so a reused cell shows nothing.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

// خلية مخصصة لعرض معلومات الدعوى بشكل مبسط
class LawsuitListCell extends ListCell<Lawsuit> {
    @Override
    protected void updateItem(Lawsuit lawsuit, boolean empty) {
        // The superclass call must come first so the cell's item and empty state are current.
        super.updateItem(lawsuit, empty);
        
        if (empty || lawsuit == null) {
            setText(null);
            setGraphic(null);
        } else {
            // إنشاء VBox لعرض معلومات الدعوى
            VBox vbox = new VBox(5);
            vbox.setPadding(new Insets(5));
            
            // رقم القضية / السنة
            String mainLine = String.format("%s/%d",
                lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد",
                lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0);
            // The case number and year are joined by a slash, and a missing year prints as 0, so
            // number 12 with no year reads 12/0.
            Label mainInfo = new Label(mainLine);
            mainInfo.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
            
            // اسم المحكمة
            Label courtInfo = new Label(lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "غير محدد");
            courtInfo.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
            
            // نوع القضية
            Label typeInfo = new Label(lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد");
            typeInfo.setStyle("-fx-text-fill: #888; -fx-font-size: 11px;");
            
            vbox.getChildren().addAll(mainInfo, courtInfo, typeInfo);
            // A fresh VBox is built on each update; no nodes are reused between items.
            setGraphic(vbox);
        }
    }
}
