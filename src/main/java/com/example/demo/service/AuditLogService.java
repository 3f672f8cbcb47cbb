/*
 * Writes one row to audit_log per sensitive action (log in, delete, backup, invoice, refused
 * permission). Each call uses its own connection; a failed write is logged and swallowed, as in
 * LawsuitLifecycleService, so auditing never stops the action it records. A null actor is filled
 * with the signed-in lawyer's name ("system" when nobody is signed in), and a null actor id with
 * that lawyer's id.
 */
package com.example.demo.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.model.User;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.LawyerAuth;

/**
 * سجل التدقيق للعمليات الحساسة (جدول audit_log).
 */
public final class AuditLogService {

    private static final Logger logger = LoggerFactory.getLogger(AuditLogService.class);

    private static final AuditLogService INSTANCE = new AuditLogService();

    private AuditLogService() {
    }

    public static AuditLogService getInstance() {
        return INSTANCE;
    }

    /** The signed-in lawyer's name, or "system". */
    public static String currentUserName() {
        User lawyer = LawyerAuth.getCurrentLawyer();
        String name = lawyer != null ? lawyer.getName() : null;
        return name != null && !name.isBlank() ? name : "system";
    }

    public void log(String action, String entityType, Integer entityId, String details) {
        log(action, entityType, entityId, details, null, null, null, null);
    }

    public void log(String action, String entityType, Integer entityId, String details,
                    String actor, Integer actorId, String oldValue, String newValue) {
        User lawyer = LawyerAuth.getCurrentLawyer();
        String safeActor = actor != null && !actor.isBlank() ? actor.trim() : currentUserName();
        Integer safeActorId = actorId != null ? actorId : (lawyer != null ? Integer.valueOf(lawyer.getId()) : null);
        String sql = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details, "
                + "actor_id, old_value, new_value) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, safeActor);
            ps.setString(3, action);
            ps.setString(4, entityType);
            if (entityId != null) ps.setInt(5, entityId); else ps.setNull(5, Types.INTEGER);
            ps.setString(6, details);
            if (safeActorId != null) ps.setInt(7, safeActorId); else ps.setNull(7, Types.INTEGER);
            ps.setString(8, oldValue);
            ps.setString(9, newValue);
            ps.executeUpdate();
        } catch (Exception e) {
            logger.error("تعذر تسجيل عملية التدقيق {} ({}#{}): {}", action, entityType, entityId, e.getMessage(), e);
        }
    }
}
