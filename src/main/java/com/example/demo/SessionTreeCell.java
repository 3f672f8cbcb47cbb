/*
 * Renders tree rows that hold either a lawsuit or a legal case as a two-line graphic, a bold
 * heading over a styled meta line, and clears the cell when it is empty. Lawsuit rows show the
 * case number with its year plus the client and court. Case rows show the case text, or
 * placeholder text when the id is not positive, plus status and court.
 */
package com.example.demo;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.VBox;

class SessionTreeCell extends TreeCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            // The superclass update must run first so the cell's empty and item state stay
            // consistent before the graphic is replaced.
            super.updateItem(item, empty);

            // Cells are reused while scrolling, so an empty cell must drop any graphic left from
            // an earlier item.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            if (item instanceof Lawsuit law) {
                String caseNumber = SessionsListController.orDefault(law.getCaseNumber(), "بدون رقم");
                // A null or zero year is not appended, so number "7" with year 2022 becomes
                // "7/2022".
                if (law.getCaseYear() != null && law.getCaseYear() != 0) {
                    caseNumber = caseNumber + "/" + law.getCaseYear();
                }

                VBox box = new VBox(2);
                Label head = new Label("القضية: " + caseNumber);
                head.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

                Client lawsuitClient = law.getClient();
                // An empty or null client name falls back to the default text, while a name of
                // only spaces is shown as it is.
                String client = (lawsuitClient != null && lawsuitClient.getName() != null && !lawsuitClient.getName().isEmpty())
                        ? lawsuitClient.getName() : "غير محدد";
                String court = SessionsListController.orDefault(law.getCourtName(), "غير محددة");

                Label meta = new Label("الموكل: " + client + " | المحكمة: " + court);
                meta.getStyleClass().add("cl-client-meta");

                box.getChildren().addAll(head, meta);
                setGraphic(box);
                setText(null);
                return;
            }

            if (item instanceof LegalCase legalCase) {
                VBox box = new VBox(2);
                // A case whose id is zero or negative gets fixed placeholder text instead of its
                // toString form.
                Label line = new Label(legalCase.getId() > 0
                        ? legalCase.toString()
                        : "بدون درجة (تُسجَّل الجلسة بلا درجة)");
                line.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");

                String status = legalCase.getStatus() != null ? legalCase.getStatus() : "";
                String court = legalCase.getCourtName() != null ? legalCase.getCourtName() : "";
                // The dash separator appears only when a court name exists, so status "X" without
                // a court shows just "X".
                Label meta = new Label(status + (court.isEmpty() ? "" : " - " + court));
                meta.getStyleClass().add("cl-client-meta");

                box.getChildren().addAll(line, meta);
                setGraphic(box);
                setText(null);
            }
        }
    }
