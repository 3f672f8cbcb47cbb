/*
 * Declares the persistence operations for administrative tasks and two related record kinds, task
 * attachments and task categories. Tasks are looked up by id, client, lawsuit, period, status and
 * priority, and by due-date windows. Paged calls take an offset and limit. Every method declares
 * SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Note;
import com.example.demo.model.Attachment;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public interface AdministrativeTaskDao {
    /**
     * Unlike the update and delete methods, which return nothing, adding a task returns an int.
     */
    int addAdministrativeTask(AdministrativeTask task) throws SQLException;
    void updateAdministrativeTask(AdministrativeTask task) throws SQLException;
    void deleteAdministrativeTask(int taskId) throws SQLException;
    AdministrativeTask getAdministrativeTaskById(int taskId) throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksByClientId(int clientId) throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksByLawsuitId(int lawsuitId) throws SQLException;
    List<AdministrativeTask> getAllAdministrativeTasks() throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksInPeriod(LocalDate startDate,
                                                           LocalDate endDate) throws SQLException;
    List<AdministrativeTask> getTasksByStatus(String status) throws SQLException;
    List<AdministrativeTask> getTasksByPriority(String priority) throws SQLException;
    List<AdministrativeTask> getOverdueTasks() throws SQLException;
    List<AdministrativeTask> getTasksDueToday() throws SQLException;
    List<AdministrativeTask> getTasksDueThisWeek() throws SQLException;
    int getTotalTaskCount() throws SQLException;
    List<AdministrativeTask> getTasksPage(int offset, int limit) throws SQLException;
    List<AdministrativeTask> searchTasks(String keyword, int offset, int limit) throws SQLException;
    int getFilteredTaskCount(String whereClause, String keyword) throws SQLException;
    /**
     * Attachments are added as objects but removed either one at a time by attachment id or all at
     * once by task id.
     */
    void addTaskAttachment(Attachment attachment) throws SQLException;
    void deleteTaskAttachment(int attachmentId) throws SQLException;
    List<Attachment> getTaskAttachments(int taskId) throws SQLException;
    void deleteTaskAttachmentsByTaskId(int taskId) throws SQLException;
    /**
     * Task categories are passed in and returned as Note objects, and can be fetched by id or by
     * name.
     */
    void addTaskCategory(Note category) throws SQLException;
    void updateTaskCategory(Note category) throws SQLException;
    void deleteTaskCategory(int categoryId) throws SQLException;
    Note getTaskCategoryById(int categoryId) throws SQLException;
    List<Note> getAllTaskCategories() throws SQLException;
    Note getTaskCategoryByName(String name) throws SQLException;
}
