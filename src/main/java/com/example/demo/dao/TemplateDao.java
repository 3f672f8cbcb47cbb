/*
 * Declares the storage operations for Proceeding templates: listing all of them or those for one
 * LitigationStage, adding one, which returns an int, and updating or deleting one by id.
 */
package com.example.demo.dao;

import com.example.demo.model.LitigationStage;
import com.example.demo.model.Proceeding;

import java.sql.SQLException;
import java.util.List;

public interface TemplateDao {
    List<Proceeding> getTemplatesByStageType(LitigationStage stageType) throws SQLException;
    List<Proceeding> getAllTemplates() throws SQLException;
    int addTemplate(Proceeding step) throws SQLException;
    void updateTemplate(Proceeding step) throws SQLException;
    void deleteTemplate(int id) throws SQLException;
}
