/*
 * Holds the one in-progress lawsuit-drafting session for the process: a LawsuitBuilder with an id,
 * a start time and a shared key/value map, all guarded by one read-write lock. startSession or its
 * client variants create the builder, and the add, update and summary methods forward to it only
 * while a session is active. saveAndEndSession, cancelSession, shutdown and a replacing
 * startSession all end a session through resetSession, which also empties the shared map. A null
 * or false result from the forwarding methods means no session was active. The session counter and
 * last start time survive resets and feed getStats.
 */
package com.example.demo.utilities;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;

/**
 * مدير الجلسات - Thread Safe
 * يدير جلسة واحدة في كل مرة باستخدام Singleton Pattern
 */
public class SessionManager {

    private static final Logger LOGGER = Logger.getLogger(SessionManager.class.getName());
    
    // Double-Checked Locking Singleton Pattern
    private static volatile SessionManager instance;
    /**
     * Monitor used only while the singleton is first created.
     */
    private static final Object LOCK = new Object();
    
    // أدوات التزامن المتقدمة
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    // البيانات الأساسية للجلسة
    private LawsuitBuilder builder;
    private LocalDateTime sessionStart;
    private String sessionId;
    /**
     * Every reader checks this flag; the id, start time and builder only mean something while it
     * is true.
     */
    private boolean active = false;
    
    // بيانات الجلسة المشتركة وإحصائيات الاستخدام
    private Map<String, Object> sessionData = new HashMap<>();
    /**
     * resetSession never clears these two, so they cover every session started since the instance
     * was created.
     */
    private int sessionCount = 0;
    private LocalDateTime lastSessionTime;

    // Private Constructor لمنع الإنشاء المباشر
    private SessionManager() {
        LOGGER.info("تم إنشاء SessionManager");
    }

    /**
     * الحصول على النسخة الوحيدة من SessionManager
     * Double-Checked Locking Pattern لضمان Thread Safety
     */
    public static SessionManager getInstance() {
        // The unsynchronized check skips locking once the instance exists; the second check under
        // LOCK stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * بدء جلسة جديدة
     * لا يوجد حد للجلسات أو البيانات
     */
    public String startSession() {
        lock.writeLock().lock();
        try {
            // إغلاق أي جلسة سابقة لو موجودة
            if (this.active) {
                LOGGER.info("إنهاء الجلسة السابقة قبل بدء جلسة جديدة");
                // A still-active session is discarded without saving: its builder is reset and the
                // shared data cleared.
                resetSession();
            }

            // إنشاء جلسة جديدة
            this.sessionId = generateSessionId();
            this.sessionStart = LocalDateTime.now();
            this.builder = new LawsuitBuilder();
            this.active = true;
            // Counts starts, not saves, so cancelled and replaced sessions are included.
            this.sessionCount++;
            this.lastSessionTime = sessionStart;

            LOGGER.info("تم بدء جلسة جديدة: " + sessionId);
            return sessionId;
            
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * الحصول على LawsuitBuilder الحالي (Thread Safe)
     */
    public LawsuitBuilder getBuilder() {
        // The read lock covers only fetching the reference; calls made on the returned builder
        // happen outside this lock.
        lock.readLock().lock();
        try {
            if (!active) {
                LOGGER.warning("محاولة الوصول لـ Builder بدون جلسة نشطة");
                return null;
            }
            
            return builder;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * التحقق من وجود جلسة نشطة (Thread Safe)
     */
    public boolean hasActiveBuilder() {
        lock.readLock().lock();
        try {
            return active && builder != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * الحصول على معرف الجلسة (Thread Safe)
     */
    public String getSessionId() {
        lock.readLock().lock();
        try {
            // Returns null instead of a stale id once the session has ended.
            return active ? sessionId : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * الحصول على وقت بداية الجلسة (Thread Safe)
     */
    public LocalDateTime getSessionStart() {
        lock.readLock().lock();
        try {
            return active ? sessionStart : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * الحصول على مدة الجلسة بالدقائق (Thread Safe)
     */
    public long getSessionDurationMinutes() {
        lock.readLock().lock();
        try {
            if (!active || sessionStart == null) {
                // -1 means no active session; otherwise whole minutes, truncated, so 90 seconds
                // gives 1.
                return -1;
            }
            return Duration.between(sessionStart, LocalDateTime.now()).toMinutes();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * حفظ الدعوى وإنهاء الجلسة (Thread Safe)
     */
    public int saveAndEndSession() throws Exception {
        lock.writeLock().lock();
        try {
            if (!active || builder == null) {
                throw new IllegalStateException("لا توجد جلسة نشطة للحفظ");
            }

            // حفظ الدعوى
            final int lawsuitId = builder.save();
            // Allowed because ReentrantReadWriteLock lets the write-lock holder also take the read
            // lock.
            final long duration = getSessionDurationMinutes();

            LOGGER.info("تم حفظ الدعوى " + lawsuitId + " وإنهاء الجلسة " + sessionId 
                    + " (مدة: " + duration + " دقيقة)");

            // تنظيف الجلسة
            resetSession();

            return lawsuitId;
            
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * إلغاء الجلسة الحالية (Thread Safe)
     */
    public void cancelSession() {
        lock.writeLock().lock();
        try {
            // Cancelling with no active session does nothing.
            if (active) {
                LOGGER.info("إحصائيات الجلسات - المجموع: " + sessionCount);
                LOGGER.info("تم إلغاء الجلسة: " + sessionId);
                
                resetSession();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * إعادة تعيين الجلسة (Internal)
     */
    private void resetSession() {
        // Callers must already hold the write lock; the builder is reset before its reference is
        // dropped.
        if (builder != null) {
            builder.reset();
            builder = null;
        }
        
        sessionId = null;
        sessionStart = null;
        active = false;
        sessionData.clear();
        
        // تحفيز Garbage Collection
        System.gc();
    }

    /**
     * إعادة تعيين Builder داخل الجلسة (Thread Safe)
     */
    public void resetBuilder() {
        lock.writeLock().lock();
        try {
            // Clears the builder's content but keeps the session id, start time and shared data.
            if (active && builder != null) {
                builder.reset();
                LOGGER.info("تم إعادة تعيين Builder في الجلسة: " + sessionId);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * الحصول على إحصائيات الجلسة (Thread Safe)
     */
    public SessionStats getStats() {
        lock.readLock().lock();
        try {
            // The nested duration call takes the read lock again, which is reentrant; the result
            // is a snapshot the caller reads without holding the lock.
            return new SessionStats(
                sessionCount,
                active,
                active ? getSessionDurationMinutes() : 0,
                lastSessionTime
            );
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * إنهاء SessionManager (يُستدعى عند إغلاق التطبيق)
     */
    public void shutdown() {
        lock.writeLock().lock();
        try {
            // The instance itself stays in place, so startSession can still be called on it after
            // shutdown.
            if (active) {
                LOGGER.info("إنهاء الجلسة النشطة عند إغلاق التطبيق");
                resetSession();
            }

            LOGGER.info("تم إيقاف SessionManager - إجمالي الجلسات: " + sessionCount);
            
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * إنشاء معرف فريد للجلسة
     */
    private String generateSessionId() {
        // (int)(Math.random() * 1000) truncates a value in [0, 1000) to 0 through 999, appended
        // after the current milliseconds.
        return "LAWSUIT_SESSION_" +
                System.currentTimeMillis() + "_" +
                (int) (Math.random() * 1000);
    }

    /**
     * بدء جلسة جديدة وتعيين الموكل مع وصف دوره
     */
    public String startSessionForClient(Client client, String role) {
        // startSession and getBuilder each take the lock separately; if getBuilder returns null by
        // then, the client is not set but the new id is still returned.
        String newSessionId = startSession();
        LawsuitBuilder current = getBuilder();
        if (current != null) {
            current.withClient(client, role);
        }
        return newSessionId;
    }

    /**
     * بدء جلسة جديدة وتعيين الموكل مع دوره
     */
    public String startSessionForClientRole(Client client, ClientRole clientRole) {
        String newSessionId = startSession();
        LawsuitBuilder current = getBuilder();
        // Unlike startSessionForClient, a null role skips setting the client entirely.
        if (current != null && clientRole != null) {
            current.setClientWithRoles(client, clientRole);
        }
        return newSessionId;
    }

    /**
     * إضافة خصم إلى الجلسة الحالية؛ يُرجع false إن لم توجد جلسة نشطة
     */
    public boolean addLitigant(Litigant litigant, String role) {
        // false means nothing was forwarded because no session was active.
        lock.writeLock().lock();
        try {
            LawsuitBuilder current = getBuilder();
            if (current != null) {
                current.addLitigantWithRole(litigant, role);
                return true;
            }
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * إضافة محامي الخصم إلى الجلسة الحالية؛ يُرجع false إن لم توجد جلسة نشطة
     */
    public boolean addOpposingCounsel(OpposingCounsel counsel) {
        LawsuitBuilder current = getBuilder();
        if (current != null) {
            current.withOpposingCounsel(counsel);
            return true;
        }
        return false;
    }

    /**
     * تمرير ثلاث قيم نصية إلى Builder الجلسة الحالية؛ يُرجع false إن لم توجد جلسة نشطة
     */
    public boolean updateDetails(String first, String second, String third) {
        // The three strings go to the builder in the given order unchanged.
        LawsuitBuilder current = getBuilder();
        if (current != null) {
            current.setBasicDetails(first, second, third);
            return true;
        }
        return false;
    }

    /**
     * فئة لإحصائيات الجلسة
     */
    public static class SessionStats {
        /**
         * Immutable snapshot; sessionDuration is 0 when no session is active, unlike the -1
         * returned by getSessionDurationMinutes.
         */
        private final int totalSessions;
        private final boolean hasActiveSession;
        private final long sessionDuration;
        private final LocalDateTime lastSessionTime;

        public SessionStats(int totalSessions, boolean hasActiveSession, long sessionDuration, LocalDateTime lastSessionTime) {
            this.totalSessions = totalSessions;
            this.hasActiveSession = hasActiveSession;
            this.sessionDuration = sessionDuration;
            this.lastSessionTime = lastSessionTime;
        }

        public int getTotalSessions() {
            return totalSessions;
        }

        public boolean isActive() {
            return hasActiveSession;
        }

        public long getSessionDuration() {
            return sessionDuration;
        }

        public LocalDateTime getLastSessionTime() {
            return lastSessionTime;
        }

        @Override
        public String toString() {
            return String.format("SessionStats{totalSessions=%d, hasActiveSession=%s, currentSessionDuration=%d minutes, lastSessionTime=%s}",
                    totalSessions, hasActiveSession, sessionDuration, lastSessionTime);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // === بيانات مشتركة للجلسة ===
    // ═══════════════════════════════════════════════════════════════

    /**
     * حفظ بيانات مشتركة في الجلسة الحالية
     */
    public void putData(String key, Object value) {
        lock.writeLock().lock();
        try {
            // Data can be stored with no active session; a later startSession then keeps it, since
            // only resetSession clears the map.
            this.sessionData.put(key, value);
            LOGGER.info("Session data stored: " + key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * جلب بيانات مشتركة من الجلسة
     * يُرجع null إذا لم يوجد المفتاح
     */
    public Object getData(String key) {
        lock.readLock().lock();
        try {
            // HashMap permits null values, so null means either an absent key or a stored null.
            return this.sessionData.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * حذف بيانات مشتركة من الجلسة
     * يُرجع القيمة المحذوفة أو null
     */
    public Object removeData(String key) {
        lock.writeLock().lock();
        try {
            // A key mapped to null returns null and logs nothing, exactly as an absent key does.
            Object value = this.sessionData.remove(key);
            if (value != null) {
                LOGGER.info("Session data removed: " + key);
            }
            return value;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
