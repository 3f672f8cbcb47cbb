/*
 * Declares the persistence operations for attachments (Attachment2): create, update, delete,
 * lookup by id, and listings by owning entity (type and id), lawsuit, stage or all.
 * Implemented by AttachmentDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Attachment2;

import java.sql.SQLException;
import java.util.List;

public interface AttachmentDao {
    int addAttachment(Attachment2 attachment) throws SQLException;
    void updateAttachment(Attachment2 attachment) throws SQLException;
    void deleteAttachment(int id) throws SQLException;
    Attachment2 getAttachmentById(int id) throws SQLException;
    List<Attachment2> getAttachmentsByEntity(String entityType, int entityId) throws SQLException;
    List<Attachment2> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException;
    List<Attachment2> getAttachmentsByStageId(int stageId) throws SQLException;
    List<Attachment2> getAllAttachments() throws SQLException;
}
