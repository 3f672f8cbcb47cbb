/*
 * Turns the task templates for a litigation stage into AdministrativeTask objects and then
 * persists them. createTasksFromTemplates reads Proceeding records from the TemplateDaoImpl
 * singleton and maps each one to a task for the given lawsuit and stage. Nothing is stored until
 * the caller passes that list to saveTasks, which writes each task through a DatabaseFacade held
 * as a DataAccess.
 */
package com.example.demo.services;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.dao.impl.TemplateDaoImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Proceeding;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة قوالب المهام: تُنشئ المهام بناءً على القوالب المعرفّة
 * للمراحل القضائية المختلفة.
 * <p>
 * تعتمد على {@link TemplateDaoImpl} لجلب القوالب المناسبة لنوع الدرجة
 * ثم تحوّلها إلى مهام قابلة للحفظ عبر {@link DatabaseFacade}.
 */
public class TaskTemplateService {
    private static final Logger logger = LoggerFactory.getLogger(TaskTemplateService.class);

    /**
     * The template DAO is the shared singleton, while each service instance builds its own
     * DatabaseFacade for saving.
     */
    private final TemplateDaoImpl taskTemplateDao = TemplateDaoImpl.getInstance();
    private final com.example.demo.dao.DataAccess taskDao = new DatabaseFacade();

    /**
     * ينشئ مهاماً للقضية بناءً على قوالب المهام لنوع الدرجة القضائية.
     *
     * <p>إذا لم توجد قوالب للدرجة المحددة، يُرجع قائمة فارغة (لا يُرمي استثناء).
     *
     * @param stage     الدرجة القضائية (مثل ابتدائي، استئناف...).
     * @param lawsuitId معرف القضية.
     * @param stageId   معرف المرحلة الحالية.
     * @return قائمة بالمهام المُنشأة (يُفضل حفظها عبر {@link #saveTasks}).
     */
    public List<AdministrativeTask> createTasksFromTemplates(LitigationStage stage, int lawsuitId, int stageId) {
        List<AdministrativeTask> createdTasks = new ArrayList<>();
        
        try {
            // If this lookup throws SQLException, the loop never runs and the caller gets an empty
            // list, the same result as a stage with no templates.
            List<Proceeding> templates = taskTemplateDao.getTemplatesByStageType(stage);
            
            for (Proceeding template : templates) {
                AdministrativeTask task = new AdministrativeTask();
                task.setLawsuitId(lawsuitId);
                task.setStageId(stageId);
                task.setTitle(template.getTitle());  // template.title → عنوان المهمة
                task.setTaskType(template.getReference());  // template.reference → نوع المهمة/التصنيف
                // The template's category becomes the task category; priority and description are
                // copied unchanged.
                task.setCategory(template.getCategory());
                task.setPriority(template.getPriority());
                task.setDescription(template.getDescription());
                // Every new task starts with the same fixed status text and a due date 14 days
                // after the day it is built, whatever the template says.
                task.setStatus("جديد");
                // الموعد النهائي الافتراضي: بعد 14 يوم من اليوم
                task.setDueDate(LocalDate.now().plusDays(14));
                
                createdTasks.add(task);
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب قوالب المهام لنوع الدرجة: {}", stage, e);
        }
        
        return createdTasks;
    }

    /**
     * يحفظ المهام المحسوبة من القوالب في قاعدة البيانات.
     *
     * @param tasks قائمة المهام المراد حفظها.
     * @return عدد المهام التي تم حفظها بنجاح.
     */
    public int saveTasks(List<AdministrativeTask> tasks) {
        int savedCount = 0;
        // Each task is saved on its own: a failed save is logged and skipped, earlier saves stay
        // in place, and the loop goes on, so 5 tasks with one failure return 4. A null list throws
        // NullPointerException at the loop.
        for (AdministrativeTask task : tasks) {
            try {
                taskDao.addAdministrativeTask(task);
                savedCount++;
            } catch (SQLException e) {
                logger.error("خطأ في حفظ المهمة: {}", task.getTitle(), e);
            }
        }
        logger.info("تم إنشاء {} مهمة من القوالب.", savedCount);
        return savedCount;
    }
}
