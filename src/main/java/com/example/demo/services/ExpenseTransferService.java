/*
 * Copies a task's expense amount into the lawsuit_expenses table as one row tied to the task's
 * lawsuit. transferTaskExpense runs its guards, asks alreadyTransferred whether a row with this
 * task_id exists, builds the text with buildExpenseDescription, and then inserts the row. The
 * duplicate check and the insert each open their own connection from
 * DatabaseManager.getConnection, and try-with-resources closes each one. An SQL failure during
 * the insert is logged and reported as false.
 */
package com.example.demo.services;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة ترحيل مصروفات المهام الإدارية إلى مصروفات الدعوى المرتبطة بها.
 * <p>
 * تستقبل مهمة تحتوي على مبلغ مصروفات > 0 ومرتبطة بدعوى،
 * وتُنشئ سجلاً في جدول lawsuit_expenses بالبيانات المناسبة.
 * <p>
 * الميزات:
 * - تحفظ رمز المهمة (task_id) في السجل لمنع الترحيل المكرر
 * - تُعلّم السجل المنشأ كمصروف على الموكل (charged_to_client = 1)
 */
public class ExpenseTransferService {
    private static final Logger logger = LoggerFactory.getLogger(ExpenseTransferService.class);

    /**
     * يُرحّل مصروف مهمة إلى جدول مصروفات الدعوى.
     *
     * @param task المهمة (يجب أن تحتوي على expenses > 0 و lawsuitId > 0)
     * @return true إذا نجح الترحيل، false في الحالات الأخرى
     */
    public boolean transferTaskExpense(AdministrativeTask task) {
        // Each guard below returns false without logging, so a null task, an amount of zero or
        // less, and a task with no lawsuit all look the same to the caller.
        if (task == null) {
            return false;
        }

        // التحقق: المهمة يجب أن يكون لديها مبلغ
        if (task.getExpenses() <= 0) {

            return false;
        }

        // التحقق: يجب أن تكون مرتبطة بدعوى
        if (task.getLawsuitId() <= 0) {

            return false;
        }

        // التحقق: لم يتم ترحيلها مسبقاً
        if (alreadyTransferred(task.getId())) {
            logger.debug("المصروف للمهمة {} سبق ترحيله — تخطي.", task.getId());
            return false;
        }

        // charged_to_client is a literal 1 in the SQL rather than a parameter, so every row made
        // here is charged to the client; the seven placeholders are filled in the order below.
        String sql = "INSERT INTO lawsuit_expenses ("
                   + "lawsuit_id, description, amount, expense_date, expense_category, "
                   + "task_id, expense_source, charged_to_client"
                   + ") VALUES (?, ?, ?, ?, ?, ?, ?, 1)";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            String description = buildExpenseDescription(task);
            String category = "قضائي";
            // Falls back to today's date when the task has no completion date; either value is
            // written as text through toString, and LocalDate gives the ISO yyyy-MM-dd form.
            String expenseDate = task.getCompletedDate() != null
                    ? task.getCompletedDate().toString()
                    : LocalDate.now().toString();

            ps.setInt(1, task.getLawsuitId());
            ps.setString(2, description);
            ps.setDouble(3, task.getExpenses());
            ps.setString(4, expenseDate);
            ps.setString(5, category);
            ps.setInt(6, task.getId());
            // Every row made by this method gets the same fixed source tag.
            ps.setString(7, "TASK_AUTO");

            ps.executeUpdate();

            logger.info("تم ترحيل مصروف {} من المهمة '{}' للقضية {}.",
                    task.getExpenses(),
                    task.getTitle(),
                    task.getLawsuitId());

            return true;

        } catch (SQLException e) {
            logger.error("خطأ في ترحيل مصروف المهمة {}", task.getId(), e);
            return false;
        }
    }

    /**
     * يتحقق مما إذا كان مصروف المهمة قد تم ترحيله مسبقاً.
     */
    private boolean alreadyTransferred(int taskId) {
        String sql = "SELECT COUNT(*) FROM lawsuit_expenses WHERE task_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) yields exactly one row, so rs.next() is only a guard; any count above
                // zero, even from several rows, means already transferred.
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            // قد يكون عمود task_id غير موجود بعد — نُرجع true لتخطي الترحيل وتجنّب تكراره
            logger.warn("تعذّر التحقق من ترحيل سابق للمهمة {} — قد يكون task_id غير موجود بعد.", taskId, e);
            return true;
        }
    }

    /**
     * يبني وصف المصروف بناءً على بيانات المهمة.
     */
    private String buildExpenseDescription(AdministrativeTask task) {
        StringBuilder sb = new StringBuilder();
        sb.append("مصروفات مهمة: ")
          .append(task.getTitle() != null ? task.getTitle() : "بدون عنوان");
        // The expense notes are appended only when they hold non-blank text, but untrimmed;
        // notes of only spaces add nothing, and a missing title is replaced by
        // the fixed placeholder text.
        if (task.getExpenseNotes() != null && !task.getExpenseNotes().trim().isEmpty()) {
            sb.append(" — ").append(task.getExpenseNotes());
        }
        return sb.toString();
    }
}
