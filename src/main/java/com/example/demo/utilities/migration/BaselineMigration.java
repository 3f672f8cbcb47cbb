/*
 * Marks the start of the numbered migration sequence as V1; apply changes nothing, so recording it
 * only fixes the baseline version.
 */
package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <h1>V1 — خط الأساس (علامة بلا تغيير)</h1>
 *
 * <p>هجرة لا تُغيّر شيئاً في قاعدة البيانات؛ تمثّل حالة المخطط قبل تفعيل نظام الهجرات.</p>
 */
public class BaselineMigration implements Migration {

    @Override
    public String getVersion() {
        return "V1";
    }

    @Override
    public String getDescription() {
        return "خط الأساس — تسجيل الحالة الحالية للمخطط قبل تفعيل نظام الهجرات";
    }

    /**
     * The body never touches conn, so this step cannot fail.
     */
    @Override
    public void apply(Connection conn) throws SQLException {
        // No-op — أول هجرة ترقيمية تُسجَّل دون أي تغيير على DB.
    }
}
