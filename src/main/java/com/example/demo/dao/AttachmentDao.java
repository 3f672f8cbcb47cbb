/*
 * Declares the persistence operations for attachments (Attachment): create, update, delete,
 * lookup by id, and listings by owning entity (type and id), lawsuit, stage or all.
 * Implemented by AttachmentDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Attachment;

import java.sql.SQLException;
import java.util.List;

public interface AttachmentDao {
    int addAttachment(Attachment attachment) throws SQLException;
    void updateAttachment(Attachment attachment) throws SQLException;
    void deleteAttachment(int id) throws SQLException;
    Attachment getAttachmentById(int id) throws SQLException;
    List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException;
    List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException;
    List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException;
    List<Attachment> getAllAttachments() throws SQLException;
}
