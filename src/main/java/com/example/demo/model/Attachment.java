/*
 * A stored file and its record. The same class carries three kinds of rows: an attachment of any
 * entity (attachments table: entity type and id, optional lawsuit and stage), a file of an
 * administrative task (task_attachments: taskId), and a lawsuit status-history entry
 * (lawsuit_status_history), where fileName and filePath hold the old and new status, title the
 * reason, createdBy the actor and storageKey the time of the change. sourceFile is the local file
 * picked for upload and is not stored. The extension, size text and file-kind checks are derived
 * from fileName and fileSize.
 */
package com.example.demo.model;

import java.io.File;
import java.time.LocalDateTime;

public class Attachment {
    private int id;
    private String fileName;
    private String filePath;
    private long fileSize;
    private String entityType;
    private int entityId;
    private String entityName;
    private Integer lawsuitId;
    private Integer stageId;
    private int taskId;
    private LocalDateTime uploadDate;
    private File sourceFile;
    private String title;
    private String notes;
    private String createdBy;
    private String storageKey;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getEntityType() { return entityType; }
    public void setEntityType(String entityType) { this.entityType = entityType; }

    public int getEntityId() { return entityId; }
    public void setEntityId(int entityId) { this.entityId = entityId; }

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }

    /** Null when the row has no lawsuit link. */
    public Integer getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(Integer lawsuitId) { this.lawsuitId = lawsuitId; }

    /** Null when the row has no stage link. */
    public Integer getStageId() { return stageId; }
    public void setStageId(Integer stageId) { this.stageId = stageId; }

    public int getTaskId() { return taskId; }
    public void setTaskId(int taskId) { this.taskId = taskId; }

    public void setUploadDate(LocalDateTime uploadDate) { this.uploadDate = uploadDate; }

    public File getSourceFile() { return sourceFile; }
    public void setSourceFile(File sourceFile) { this.sourceFile = sourceFile; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }

    public void setStorageKey(String storageKey) { this.storageKey = storageKey; }

    /** Lower-case text after the last dot of the file name; empty when there is none. */
    public String getFileExtension() {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase() : "";
    }

    /** Size in B, KB or MB with one decimal, e.g. 1536 gives "1.5 KB". */
    public String getFormattedFileSize() {
        if (fileSize < 1024) return fileSize + " B";
        if (fileSize < 1024 * 1024) return String.format("%.1f KB", fileSize / 1024.0);
        return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
    }

    public boolean isPdf() { return "pdf".equals(getFileExtension()); }

    public boolean isImage() {
        switch (getFileExtension()) {
            case "jpg", "jpeg", "png", "gif", "bmp", "webp": return true;
            default: return false;
        }
    }
}
