/*
 * Provides JDBC access to administrative tasks, their file attachments and task categories,
 * opening a fresh connection from DatabaseManager for every call and closing it when the call
 * ends. Adding and deleting a task run inside an explicit transaction on one connection, so the
 * row change and the CounterStore adjustment commit or roll back together. All reads build
 * AdministrativeTask, Attachment or Note objects through ResultSetMapper. Saving a task whose
 * status equals the completed literal with positive expenses also hands it to
 * ExpenseTransferService after the database write has succeeded. Due dates are written as ISO
 * text, and created, updated and upload times as epoch milliseconds.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.AdministrativeTaskDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Note;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.CounterStore;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger, so each method is independent and can be called in any order.
 * No method here calls another method of this class.
 */
public class AdministrativeTaskDaoImpl implements AdministrativeTaskDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdministrativeTaskDaoImpl.class);

    @Override
    public int addAdministrativeTask(AdministrativeTask task) throws SQLException {
        // The nineteen placeholders are bound by position below, so the column order here and the
        // setter indexes must change together.
        String sql = "INSERT INTO administrative_tasks (client_id, lawsuit_id, title, task_type, task_category, priority, status, assigned_to, responsible_person, due_date, completion_date, description, notes, expenses, expense_notes, created_date, updated_date, stage_id, assigned_lawyer_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        Connection conn = null; // Initialize connection variable for transaction handling
        try {
            conn = DatabaseManager.getConnection();
            // Auto-commit is turned off so the insert and the counter increment either both
            // persist or both roll back.
            conn.setAutoCommit(false); // Start transaction
            LOGGER.info("Starting transaction for addAdministrativeTask");

            // RETURN_GENERATED_KEYS is needed so the new row's id can be read back and stored on
            // the task.
            try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // A client id of zero or less means "no client" and is stored as SQL NULL rather
                // than 0; lawsuit and stage ids below follow the same rule.
                if (task.getClientId() > 0) {
                    stmt.setInt(1, task.getClientId());
                } else {
                    stmt.setNull(1, Types.INTEGER);
                }
                if (task.getLawsuitId() > 0) {
                    stmt.setInt(2, task.getLawsuitId());
                } else {
                    stmt.setNull(2, Types.INTEGER);
                }
                stmt.setString(3, task.getTitle());
                stmt.setString(4, task.getTaskType());
                stmt.setString(5, task.getCategory());
                stmt.setString(6, task.getPriority());
                stmt.setString(7, task.getStatus());
                stmt.setString(8, task.getAssignee()); // assigned_to
                stmt.setString(9, task.getLocation()); // responsible_person
                // LocalDate.toString gives yyyy-MM-dd text, and the overdue and due-soon queries
                // compare against the same format. A null date is bound as SQL NULL.
                stmt.setString(10, task.getDueDate() != null ? task.getDueDate().toString() : null);
                stmt.setString(11, task.getCompletedDate() != null ? task.getCompletedDate().toString() : null);
                stmt.setString(12, task.getDescription());
                stmt.setString(13, task.getNotes());
                stmt.setDouble(14, task.getExpenses());
                stmt.setString(15, task.getExpenseNotes()); // expense_notes
                // Both timestamps come from separate currentTimeMillis calls, so they can differ
                // by a millisecond or so on a fresh row.
                stmt.setLong(16, System.currentTimeMillis()); // created_date
                stmt.setLong(17, System.currentTimeMillis()); // updated_date
                // Unlike the int ids above, getLinkedEntityId is tested against null, which
                // implies it returns a boxed Integer; a linked id of 0 would be stored as 0, not
                // NULL.
                if (task.getStageId() > 0) {
                    stmt.setInt(18, task.getStageId());
                } else {
                    stmt.setNull(18, Types.INTEGER);
                }
                if (task.getLinkedEntityId() != null) {
                    stmt.setInt(19, task.getLinkedEntityId());
                } else {
                    stmt.setNull(19, Types.INTEGER);
                }

                // An insert affects one row on success. Anything else falls through to the
                // exception below, which triggers the rollback.
                int affectedRows = stmt.executeUpdate();
                if (affectedRows > 0) {
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            // The id is written back to the caller's object before commit, so if
                            // the counter update or commit throws, the task object still carries
                            // an id whose row was rolled back.
                            int id = rs.getInt(1);
                            task.setId(id);
                            LOGGER.info("Administrative task added successfully with ID: {}", id);
                            // Increment the administrative task counter - pass the shared connection
                            CounterStore.adjustAdministrativeTaskCount(1, conn);
                            LOGGER.debug("Administrative task counter incremented by 1");
                            // Commit happens only after the id is read and the counter is
                            // adjusted, so both changes become visible together.
                            conn.commit(); // Commit transaction

                            LOGGER.info("Transaction for addAdministrativeTask committed successfully.");

                            // Post the task expense once the task is completed; a failure here does not undo the insert
                            if ("مكتمل".equals(task.getStatus()) && task.getExpenses() > 0) {
                                // The expense transfer runs after the commit and gets a new
                                // ExpenseTransferService per call. Any exception it throws is only
                                // logged at warn level and the method still returns the id.
                                try {
                                    new com.example.demo.services.ExpenseTransferService().transferTaskExpense(task);
                                } catch (Exception ex) {
                                    LOGGER.warn("فشل ترحيل مصروف المهمة المضافة {} (لا يكسر الإضافة): {}", task.getId(), ex.getMessage());
                                }
                            }

                            // Returning from inside the nested try blocks still runs the finally
                            // below, which restores auto-commit and closes the connection.
                            return id;
                        }
                    }
                }
                // Reached when no row was inserted or no generated key came back. Being inside the
                // outer try, this exception is caught below and the transaction is rolled back.
                throw new SQLException("Failed to add administrative task, no ID obtained.");
            }
        } catch (SQLException e) {
            // conn is null only if getConnection itself threw, in which case there is nothing to
            // roll back. Note that rollback can itself throw, which would replace the original
            // exception.
            if (conn != null) { // Only attempt rollback if connection was established
                LOGGER.error("Rolling back transaction for addAdministrativeTask due to error.", e);
                conn.rollback();
            }
            // The original SQLException is rethrown so the caller sees the failure after the
            // rollback has been attempted.
            throw e; // Re-throw the exception
        } finally {
            if (conn != null) {
                // Auto-commit is restored before closing so the connection does not stay in
                // manual-commit mode after this call.
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public void updateAdministrativeTask(AdministrativeTask task) throws SQLException {
        // lawsuit_id, stage_id and created_date are not in the SET list, so an update keeps their
        // stored values whatever the task object holds. This method runs in auto-commit mode with
        // no explicit transaction.
        String sql = "UPDATE administrative_tasks SET client_id=?, title=?, task_type=?, task_category=?, priority=?, status=?, assigned_to=?, responsible_person=?, due_date=?, completion_date=?, description=?, notes=?, expenses=?, expense_notes=?, assigned_lawyer_id=?, updated_date=? WHERE id=?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // The same zero-or-less-means-NULL rule as in addAdministrativeTask keeps inserts and
            // updates consistent for client_id.
            if (task.getClientId() > 0) {
                stmt.setInt(1, task.getClientId());
            } else {
                stmt.setNull(1, Types.INTEGER);
            }
            stmt.setString(2, task.getTitle());
            stmt.setString(3, task.getTaskType());
            stmt.setString(4, task.getCategory());
            stmt.setString(5, task.getPriority());
            stmt.setString(6, task.getStatus());
            stmt.setString(7, task.getAssignee()); // assigned_to
            stmt.setString(8, task.getLocation()); // responsible_person
            // Dates use the same yyyy-MM-dd text form as the insert, so string comparisons in the
            // due-date queries stay valid after an edit.
            stmt.setString(9, task.getDueDate() != null ? task.getDueDate().toString() : null);
            stmt.setString(10, task.getCompletedDate() != null ? task.getCompletedDate().toString() : null);
            stmt.setString(11, task.getDescription());
            stmt.setString(12, task.getNotes());
            stmt.setDouble(13, task.getExpenses());
            stmt.setString(14, task.getExpenseNotes()); // expense_notes
            if (task.getLinkedEntityId() != null) {
                stmt.setInt(15, task.getLinkedEntityId());
            } else {
                stmt.setNull(15, Types.INTEGER);
            }
            // Only updated_date is refreshed; created_date keeps the time of the original insert.
            stmt.setLong(16, System.currentTimeMillis()); // updated_date
            // The task id selects the row; an id that matches nothing makes the update affect zero
            // rows and the check below throws.
            stmt.setInt(17, task.getId());

            int affectedRows = stmt.executeUpdate();
            // A zero row count is turned into an exception so callers cannot mistake an update of
            // a missing task for success.
            if (affectedRows == 0) {
                throw new SQLException("Failed to update administrative task, no rows affected.");
            }
            LOGGER.info("Administrative task updated successfully with ID: {}", task.getId());

            // Post the task expense once the task is completed; a failure here does not undo the update
            if ("مكتمل".equals(task.getStatus()) && task.getExpenses() > 0) {
                // The expense transfer runs only after a successful update. With auto-commit on,
                // the update is already persisted, and a transfer failure is logged and swallowed.
                try {
                    new com.example.demo.services.ExpenseTransferService().transferTaskExpense(task);
                } catch (Exception ex) {
                    LOGGER.warn("فشل ترحيل مصروف المهمة {} (لا يكسر التحديث): {}", task.getId(), ex.getMessage());
                }
            }
        }
    }

    @Override
    public void deleteAdministrativeTask(int id) throws SQLException {
        // Declared outside the try so the catch and finally blocks can roll back and close it.
        Connection conn = null; // Initialize connection variable for transaction handling
        try {
            conn = DatabaseManager.getConnection(); // Get a connection
            // The delete and the counter decrement share this transaction so the counter only
            // drops when the row is actually removed.
            conn.setAutoCommit(false); // Start transaction
            LOGGER.info("Starting transaction for deleteAdministrativeTask for ID: {}", id);

            // Delete the task's attachments first (on the shared connection, inside the transaction)
            try (PreparedStatement attStmt = conn.prepareStatement("DELETE FROM task_attachments WHERE task_id = ?")) {
                attStmt.setInt(1, id);
                attStmt.executeUpdate();
            }

            // The attachment delete above has already run before this statement, so a task's
            // attachments are removed first.
            String sql = "DELETE FROM administrative_tasks WHERE id = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, id);
                int affectedRows = stmt.executeUpdate();
                // The counter is decremented only when a row was removed. Deleting an id with no
                // row leaves the counter unchanged and goes on to throw.
                if (affectedRows > 0) {
                    // Decrement the administrative task counter - pass the shared connection
                    CounterStore.adjustAdministrativeTaskCount(-1, conn);
                    LOGGER.debug("Administrative task counter decremented by 1");
                }
                // Throwing here moves control to the catch block, which rolls back the transaction
                // (including any counter change) and rethrows.
                if (affectedRows == 0) {
                    throw new SQLException("Failed to delete administrative task, no rows affected.");
                }
                LOGGER.info("Administrative task deleted successfully with ID: {}", id);
            }
            // Reached only when exactly the expected delete succeeded, so the commit covers both
            // the row removal and the counter decrement.
            conn.commit(); // Commit transaction
            LOGGER.info("Transaction for deleteAdministrativeTask committed successfully.");

        } catch (SQLException e) {
            // Same rollback-then-rethrow pattern as addAdministrativeTask; a failed getConnection
            // leaves conn null and skips the rollback.
            if (conn != null) { // Only attempt rollback if connection was established
                LOGGER.error("Rolling back transaction for deleteAdministrativeTask due to error.", e);
                conn.rollback(); // Rollback on error
            }
            throw e; // Re-throw the exception
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true); // Restore auto-commit
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public AdministrativeTask getAdministrativeTaskById(int id) throws SQLException {
        // Selects every column so ResultSetMapper.mapTask can read whatever fields it needs by
        // name.
        String sql = "SELECT * FROM administrative_tasks WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return ResultSetMapper.mapTask(rs);
                }
            }
        }
        // Returns null, not an exception, when no task has the given id; callers must check for
        // it.
        return null;
    }

    @Override
    public List<AdministrativeTask> getAdministrativeTasksByClientId(int clientId) throws SQLException {
        // created_date holds epoch milliseconds, so descending order lists the newest tasks first.
        // An unknown client id gives an empty list.
        String sql = "SELECT * FROM administrative_tasks WHERE client_id = ? ORDER BY created_date DESC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, clientId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> getAdministrativeTasksByLawsuitId(int lawsuitId) throws SQLException {
        // Same shape as the client query: newest first by created_date, empty list when nothing
        // matches.
        String sql = "SELECT * FROM administrative_tasks WHERE lawsuit_id = ? ORDER BY created_date DESC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, lawsuitId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> getAllAdministrativeTasks() throws SQLException {
        // Loads the whole table in one query with no paging; getTasksPage is the paged form of the
        // same ordering.
        String sql = "SELECT * FROM administrative_tasks ORDER BY created_date DESC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                tasks.add(ResultSetMapper.mapTask(rs));
            }
        }
        return tasks;
    }

    /**
     * Returns the tasks whose due date falls within the given range, ordered by due date.
     */
    @Override
    public List<AdministrativeTask> getAdministrativeTasksInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException {
        // Unlike the other readers, this method logs and rethrows SQLExceptions itself, so
        // failures appear in the log even if the caller swallows them.
        LOGGER.info("Getting administrative tasks between {} and {}", startDate, endDate);
        List<AdministrativeTask> tasks = new ArrayList<>();

        // BETWEEN includes both ends, so tasks due exactly on startDate or endDate are returned;
        // rows with a NULL due_date never match.
        String sql = "SELECT * FROM administrative_tasks " +
                "WHERE due_date BETWEEN ? AND ? " +
                "ORDER BY due_date ASC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // The range is bound as java.sql.Date, while the other due-date queries bind
            // yyyy-MM-dd text. Date.valueOf throws a NullPointerException for a null start or end
            // date.
            ps.setDate(1, Date.valueOf(startDate));
            ps.setDate(2, Date.valueOf(endDate));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error getting administrative tasks in period: {}", e.getMessage(), e);
            throw e; // Re-throw to be handled by the caller
        }

        return tasks;
    }

    @Override
    public List<AdministrativeTask> getTasksByStatus(String status) throws SQLException {
        String sql = "SELECT * FROM administrative_tasks WHERE status = ? ORDER BY created_date DESC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, status);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> getTasksByPriority(String priority) throws SQLException {
        String sql = "SELECT * FROM administrative_tasks WHERE priority = ? ORDER BY created_date DESC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, priority);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> getOverdueTasks() throws SQLException {
        // The due date is compared as yyyy-MM-dd text, whose lexical order matches calendar order,
        // so "less than today" means due on an earlier day. Tasks in either of the two excluded
        // status literals are left out.
        String sql = "SELECT * FROM administrative_tasks WHERE due_date < ? AND status NOT IN ('مكتمل', 'ملغي') ORDER BY due_date ASC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Today is taken from the JVM's default time zone each call, so the result changes as
            // the local date rolls over.
            stmt.setString(1, LocalDate.now().toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> getTasksDueToday() throws SQLException {
        // Matches only tasks whose stored due_date text equals today's yyyy-MM-dd exactly,
        // excluding the same two status literals as the overdue query.
        String sql = "SELECT * FROM administrative_tasks WHERE due_date = ? AND status NOT IN ('مكتمل', 'ملغي') ORDER BY created_date DESC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, LocalDate.now().toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> getTasksDueThisWeek() throws SQLException {
        // The range is inclusive on both ends: if today is day D, tasks due on any day from D
        // through D+7 are returned, eight calendar days in all, earliest first.
        String sql = "SELECT * FROM administrative_tasks WHERE due_date <= ? AND due_date >= ? AND status NOT IN ('مكتمل', 'ملغي') ORDER BY due_date ASC";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The first placeholder is the upper bound (due_date <= nextWeek) and the second the
            // lower bound (due_date >= today), matching the order in the SQL above.
            LocalDate nextWeek = LocalDate.now().plusWeeks(1);
            LocalDate today = LocalDate.now();
            stmt.setString(1, nextWeek.toString());
            stmt.setString(2, today.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public int getTotalTaskCount() throws SQLException {
        // COUNT(*) yields exactly one row even for an empty table, so the result is 0 rather than
        // no row.
        String sql = "SELECT COUNT(*) FROM administrative_tasks";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        // Fallback only for the case where the count query yields no row.
        return 0;
    }

    @Override
    public List<AdministrativeTask> getTasksPage(int offset, int limit) throws SQLException {
        // LIMIT comes before OFFSET in the SQL, so the limit is bound first. For example offset 20
        // and limit 10 returns the 21st to 30th newest tasks.
        String sql = "SELECT * FROM administrative_tasks ORDER BY created_date DESC LIMIT ? OFFSET ?";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Swapping these two setters would silently turn the page size into the skip count.
            stmt.setInt(1, limit);
            stmt.setInt(2, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public List<AdministrativeTask> searchTasks(String searchTerm, int offset, int limit) throws SQLException {
        // A task matches if any of four text columns contains the term. The ordering and paging
        // follow getTasksPage, so offset and limit mean the same here.
        String sql = "SELECT * FROM administrative_tasks WHERE title LIKE ? OR description LIKE ? OR task_type LIKE ? OR notes LIKE ? ORDER BY created_date DESC LIMIT ? OFFSET ?";
        List<AdministrativeTask> tasks = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Wrapping the term in % makes LIKE a substring match; % or _ typed inside the term
            // also act as LIKE wildcards. The same pattern is bound to all four placeholders.
            String searchPattern = "%" + searchTerm + "%";
            stmt.setString(1, searchPattern);
            stmt.setString(2, searchPattern);
            stmt.setString(3, searchPattern);
            stmt.setString(4, searchPattern);
            stmt.setInt(5, limit);
            stmt.setInt(6, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tasks.add(ResultSetMapper.mapTask(rs));
                }
            }
        }
        return tasks;
    }

    @Override
    public int getFilteredTaskCount(String filterType, String filterValue) throws SQLException {
        // WHERE 1=1 lets each filter below be added with a plain AND without checking whether a
        // WHERE already exists.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM administrative_tasks WHERE 1=1");
        // Only one filter is applied. An unknown filterType, or a null or empty value, leaves the
        // query counting every task.
        if ("status".equals(filterType) && filterValue != null && !filterValue.isEmpty()) {
            sql.append(" AND status = ?");
        } else if ("priority".equals(filterType) && filterValue != null && !filterValue.isEmpty()) {
            sql.append(" AND priority = ?");
        } else if ("search".equals(filterType) && filterValue != null && !filterValue.isEmpty()) {
            sql.append(" AND (title LIKE ? OR description LIKE ? OR task_type LIKE ? OR notes LIKE ?)");
        }
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            // This chain must mirror the one that built the SQL, so the number of bound parameters
            // equals the number of placeholders: one for status or priority, four for search.
            if ("status".equals(filterType) && filterValue != null && !filterValue.isEmpty()) {
                stmt.setString(1, filterValue);
            } else if ("priority".equals(filterType) && filterValue != null && !filterValue.isEmpty()) {
                stmt.setString(1, filterValue);
            } else if ("search".equals(filterType) && filterValue != null && !filterValue.isEmpty()) {
                String searchPattern = "%" + filterValue + "%";
                stmt.setString(1, searchPattern);
                stmt.setString(2, searchPattern);
                stmt.setString(3, searchPattern);
                stmt.setString(4, searchPattern);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        // Fallback only; COUNT(*) returns a row even when no task matches.
        return 0;
    }


    @Override
    public void addTaskAttachment(Attachment attachment) throws SQLException {
        // task_id links the attachment to its task; deleteTaskAttachmentsByTaskId removes rows by
        // this column.
        String sql = "INSERT INTO task_attachments (task_id, file_name, file_path, file_size, upload_date) VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            stmt.setInt(1, attachment.getTaskId());
            stmt.setString(2, attachment.getFileName());
            stmt.setString(3, attachment.getFilePath());
            stmt.setLong(4, attachment.getFileSize());
            // upload_date is epoch milliseconds from the clock, so getTaskAttachments can order
            // newest first.
            stmt.setLong(5, System.currentTimeMillis()); // Set current timestamp
            int affectedRows = stmt.executeUpdate();
            // If no row is inserted or no key comes back, the method returns quietly and the
            // attachment keeps whatever id it had, unlike addAdministrativeTask which throws.
            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        attachment.setId(id);
                        LOGGER.info("Task attachment added successfully with ID: {}", id);
                    }
                }
            }
        }
    }

    @Override
    public void deleteTaskAttachment(int attachmentId) throws SQLException {
        // Removes a single attachment by its own id, in auto-commit mode.
        String sql = "DELETE FROM task_attachments WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, attachmentId);
            int affectedRows = stmt.executeUpdate();
            // A missing attachment id is reported as an exception rather than ignored.
            if (affectedRows == 0) {
                throw new SQLException("Failed to delete task attachment, no rows affected.");
            }
            LOGGER.info("Task attachment deleted successfully with ID: {}", attachmentId);
        }
    }

    @Override
    public List<Attachment> getTaskAttachments(int taskId) throws SQLException {
        // Newest uploads first, since upload_date is epoch milliseconds. A task with no
        // attachments gives an empty list.
        String sql = "SELECT * FROM task_attachments WHERE task_id = ? ORDER BY upload_date DESC";
        List<Attachment> attachments = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, taskId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    attachments.add(ResultSetMapper.mapTaskFile(rs));
                }
            }
        }
        return attachments;
    }

    @Override
    public void deleteTaskAttachmentsByTaskId(int taskId) throws SQLException {
        // Removes all of a task's attachments on its own connection in auto-commit mode, separate
        // from any transaction of the caller.
        String sql = "DELETE FROM task_attachments WHERE task_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, taskId);
            int affectedRows = stmt.executeUpdate();
            // Zero affected rows is not an error here, so a task without attachments can still be
            // deleted.
            LOGGER.info("Deleted {} task attachments for task ID: {}", affectedRows, taskId);
        }
    }


    @Override
    public void addTaskCategory(Note note) throws SQLException {
        // Categories are carried in Note objects: the note's title is stored in the name column
        // and created_date gets the current epoch milliseconds.
        String sql = "INSERT INTO task_categories (name, description, created_date) VALUES (?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Note.getTitle maps to the name column; getTaskCategoryByName and the ordering of
            // getAllTaskCategories read this same column.
            stmt.setString(1, note.getTitle());
            stmt.setString(2, note.getDescription());
            stmt.setLong(3, System.currentTimeMillis()); // Set current timestamp
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        note.setId(id);
                        LOGGER.info("Task category added successfully with ID: {}", id);
                    }
                }
            }
        }
    }

    @Override
    public void updateTaskCategory(Note note) throws SQLException {
        // created_date is not in the SET list, so it keeps its insert-time value.
        String sql = "UPDATE task_categories SET name=?, description=? WHERE id=?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, note.getTitle());
            stmt.setString(2, note.getDescription());
            stmt.setInt(3, note.getId());
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Failed to update task category, no rows affected.");
            }
            LOGGER.info("Task category updated successfully with ID: {}", note.getId());
        }
    }

    @Override
    public void deleteTaskCategory(int categoryId) throws SQLException {
        // Deletes only the category row; tasks are not touched by this statement.
        String sql = "DELETE FROM task_categories WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, categoryId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Failed to delete task category, no rows affected.");
            }
            LOGGER.info("Task category deleted successfully with ID: {}", categoryId);
        }
    }

    @Override
    public Note getTaskCategoryById(int categoryId) throws SQLException {
        // Rows are turned into Note objects through ResultSetMapper.mapFeeCategory, the same
        // mapper used by the other category readers.
        String sql = "SELECT * FROM task_categories WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, categoryId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Returns the first matching row; when none matches the method falls through
                    // to return null.
                    return ResultSetMapper.mapFeeCategory(rs);
                }
            }
        }
        return null;
    }

    @Override
    public List<Note> getAllTaskCategories() throws SQLException {
        // Sorted by name ascending for display; an empty table gives an empty list.
        String sql = "SELECT * FROM task_categories ORDER BY name ASC";
        List<Note> categories = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                categories.add(ResultSetMapper.mapFeeCategory(rs));
            }
        }
        return categories;
    }

    @Override
    public Note getTaskCategoryByName(String name) throws SQLException {
        // Matches the name exactly as bound. If several rows share the name, only the first row
        // the query yields is returned.
        String sql = "SELECT * FROM task_categories WHERE name = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                // A name with no match leads to the null return below rather than an exception.
                if (rs.next()) {
                    return ResultSetMapper.mapFeeCategory(rs);
                }
            }
        }
        return null;
    }
}
