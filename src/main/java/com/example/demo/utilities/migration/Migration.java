package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * تعريف هجرة (migration) واحدة لقاعدة البيانات.
 *
 * <h3>عقد التنفيذ (يلتزمه كل مُنفِّذ لهذه الواجهة):</h3>
 * <ul>
 *   <li><b>Idempotent</b>: لا يُطبَّق إلا مرة واحدة؛ {@link MigrationRunner}
 *       يتحقق من جدول {@code schema_migrations} قبل الاستدعاء.</li>
 *   <li><b>لا يَفتح اتصالاً خاصاً به</b>: يستخدم الـ{@link Connection}
 *       الممرَّر فحسب (يعيش داخل المُعاملة المفتوحة من الـ runner).</li>
 *   <li><b>لا يُنهي المُعاملة</b>: لا يستدعي {@code commit()} ولا
 *       {@code rollback()} ولا يُغيّر {@code autoCommit} —
 *       {@link MigrationRunner} يمتلك دورة حياة المُعاملة بالكامل
 *       (يُسجّل سطر {@code schema_migrations} ثم يُقرّر
 *       commit/rollback كوحدة ذرّية واحدة). بهذا يَضمن أن فشل تسجيل
 *       الإصدار يتراجع مع تطبيق المخطط ويُعاد المحاولة في التشغيل
 *       التالي بدل أن تُتخطّى الهجرة نهائياً بنجاح جزئي صامت.</li>
 *   <li><b>لا يُغلق الاتصال</b>: هو لا يملكه.</li>
 * </ul>
 *
 * <p>عند الفشل: ارمِ {@link java.sql.SQLException}؛ الـrunner يُراجع
 * المُعاملة كاملةً ولا يُسجّل الإصدار، فيُعاد التنفيذ في التشغيل
 * التالي.
 */
public interface Migration {

    /** معرّف فريد للإصدار، يُخزَّن في {@code schema_migrations.version}
     *  (مثال: {@code V10}، {@code V14}). */
    String getVersion();

    /** وصف عربي مختصر للهجرة يُسجَّل في السجلات وجدول الترحيلات. */
    String getDescription();

    /**
     * تنفيذ الهجرة على الاتصال الممرَّر (جزء من المُعاملة الخارجية).
     *
     * @param connection الاتصال المفتوح — لا تُرسل له commit/rollback
     *                   ولا تُغيّر autoCommit ولا تُغلقه
     * @throws SQLException عند فشل التطبيق (يُترك للـrunner معالجته)
     */
    void apply(Connection connection) throws SQLException;
}
