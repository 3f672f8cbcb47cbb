/*
 * The two hook points DatabaseManager.initializeSchema calls around its own DDL: BASE before any
 * CREATE, FULL after MigrationRunner has run. The numbered schema work all lives in the migrations
 * MigrationRunner registers, so neither level changes the database; apply only logs the step.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خطة الترحيل: نقطتا ربط تستدعيهما {@code DatabaseManager.initializeSchema}.
 * التغييرات الفعلية على المخطط كلها في الهجرات المسجّلة في {@link MigrationRunner}.
 */
public final class MigrationPlan {

    private static final Logger LOG = LoggerFactory.getLogger(MigrationPlan.class);

    /** مستوى الخطة: قبل إنشاء الجداول ({@code BASE}) أو بعد تشغيل الهجرات ({@code FULL}). */
    public enum MigrationLevel { BASE, FULL }

    private MigrationPlan() { /* لا يُنشئ */ }

    /**
     * Like a migration, it uses the caller's connection and never commits, rolls back or closes it.
     */
    public static void apply(Connection connection, MigrationLevel level) throws SQLException {
        LOG.debug("[DB] خطة الترحيل {}: لا تغييرات خارج الهجرات المسجّلة.", level);
    }
}
