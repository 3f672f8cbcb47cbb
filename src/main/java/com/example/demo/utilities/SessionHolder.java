/*
 * Keeps one process-wide Client reference that any component can set, read, test or clear without
 * receiving it as a parameter. It stays null until setCurrent is called.
 */
package com.example.demo.utilities;

import com.example.demo.model.Client;

/**
 * SessionHolder — يحمل مرجعاً للـ Client الحالي في جلسة الدخول.
 *
 * يتيح تمرير بيانات المكتب لمكونات لا تستقبلها مباشرة كمعامل.
 */
public class SessionHolder {

    private static Client current;

    /** يضبط المرجع الحالي. */
    public static void setCurrent(Client session) {
        current = session;
    }

    /** يعيد الـ Client الحالي أو null. */
    public static Client getCurrent() {
        return current;
    }

    /** يمسح الجلسة عند الخروج. */
    public static void clearCurrent() {
        current = null;
    }

    /** يتحقق ما إذا كانت هناك جلسة نشطة. */
    public static boolean hasCurrent() {
        return current != null;
    }
}
