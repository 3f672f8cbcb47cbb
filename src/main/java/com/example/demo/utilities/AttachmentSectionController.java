/*
 * Builds a self-contained attachments box for one saved record (a client on the profile page, for
 * example): a title with the count, the standard three-column table of AttachmentUtils, and, when
 * the box is editable, an add button. Changes are saved at once: an added file, or a row removed
 * with the table's delete button, goes through AttachmentUtils.saveAttachments on a background
 * task, and the list is then read again from the attachments table.
 */
package com.example.demo.utilities;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;

/**
 * قسم المرفقات لسجل محفوظ (عرض، إضافة، حذف) مع حفظ فوري.
 */
public final class AttachmentSectionController {

    private static final Logger log = LoggerFactory.getLogger(AttachmentSectionController.class);

    private final DataAccess dao = new DatabaseFacade();
    private final String entityType;
    private final int entityId;
    private final String entityName;
    private final Integer lawsuitId;
    private final Integer stageId;

    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    private final List<Attachment> removed = new ArrayList<>();
    private final Label countLabel = new Label();
    /** True while the list is being filled from the database, so that refill is not saved back. */
    private boolean loading;

    private AttachmentSectionController(String entityType, int entityId, String entityName,
                                        Integer lawsuitId, Integer stageId) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.entityName = entityName;
        this.lawsuitId = lawsuitId;
        this.stageId = stageId;
    }

    /**
     * @param entityType attachments key such as CLIENT or LAWSUIT (see AttachmentUtils)
     * @param entityName label stored with new attachments; null lets AttachmentUtils derive one
     * @param lawsuitId  related lawsuit, or null
     * @param stageId    related litigation stage, or null
     * @param readOnly   true shows the list without the add and delete actions
     */
    public static Node createSection(String entityType, int entityId, String entityName,
                                     Integer lawsuitId, Integer stageId, boolean readOnly) {
        return new AttachmentSectionController(entityType, entityId, entityName, lawsuitId, stageId)
                .build(readOnly);
    }

    private Node build(boolean readOnly) {
        Label title = new Label("المرفقات");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(8, title, countLabel, spacer);
        header.setAlignment(Pos.CENTER_LEFT);

        TableView<Attachment> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("لا توجد مرفقات"));
        table.setPrefHeight(180);
        TableColumn<Attachment, String> nameCol = new TableColumn<>("اسم الملف");
        TableColumn<Attachment, String> sizeCol = new TableColumn<>("الحجم");
        TableColumn<Attachment, Void> actionsCol = new TableColumn<>("إجراءات");
        table.getColumns().add(nameCol);
        table.getColumns().add(sizeCol);
        AttachmentUtils.setupAttachmentTable(table, nameCol, sizeCol, actionsCol, attachments, removed, countLabel);

        if (!readOnly) {
            table.getColumns().add(actionsCol);
            Button add = new Button("➕ إضافة مرفق");
            add.setOnAction(e -> {
                int before = attachments.size();
                AttachmentUtils.chooseAndAddFile((Stage) add.getScene().getWindow(), attachments, countLabel);
                if (attachments.size() > before) save();
            });
            header.getChildren().add(add);
            // The table's delete button only moves a saved row into the removed list; the removal
            // is stored from here.
            attachments.addListener((ListChangeListener<Attachment>) c -> {
                while (c.next()) {
                    if (c.wasRemoved() && !loading) {
                        save();
                        return;
                    }
                }
            });
        }

        VBox box = new VBox(8, header, table);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.getStyleClass().add("attachment-section");
        reload();
        return box;
    }

    private void save() {
        List<Attachment> kept = new ArrayList<>(attachments);
        List<Attachment> gone = new ArrayList<>(removed);
        removed.clear();
        BackgroundTask.ofRunnable(() -> AttachmentUtils.saveAttachments(dao, kept, gone, entityType,
                        entityId, lawsuitId, stageId, entityName))
                .setName("حفظ مرفقات " + entityType + " #" + entityId)
                .onFinally(this::reload)
                .run();
    }

    private void reload() {
        BackgroundTask.of(() -> {
                    try {
                        return dao.getAttachmentsByEntity(entityType, entityId);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                })
                .setName("تحميل مرفقات " + entityType + " #" + entityId)
                .onSuccess(list -> {
                    loading = true;
                    attachments.setAll(list);
                    loading = false;
                    AttachmentUtils.updateCountLabel(attachments, countLabel);
                })
                .onError(e -> log.warn("تعذر تحميل مرفقات {}#{}", entityType, entityId, e))
                .run();
    }
}
