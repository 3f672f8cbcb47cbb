/*
 * Issues and cancels sequentially numbered invoices for a financial record, keyed by record type
 * and id. issueInvoice first looks for the record's newest FINAL invoice and returns its number
 * unchanged when the item signature and all three totals match to the cent. Otherwise it draws the
 * next number for the current year from a per-year counter row and inserts a new FINAL invoice.
 * The methods that take a Connection run inside the caller's transaction. The WithAudit and Latest
 * variants open their own connection, commit and then write an audit entry, and the signature
 * helpers turn items and totals into comparable strings.
 */
package com.example.demo.service;

import com.example.demo.model.FeeItem;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مدير خدمات "الفواتير المتسلسلة" – إصدار وإلغاء ومنع التكرار حسب بصمة البنود.
 */
public final class InvoiceSupport {
    private static final Logger LOG = LoggerFactory.getLogger(InvoiceSupport.class);

    /**
     * Only static members; no instances are created.
     */
    private InvoiceSupport() {}

    /** نوع المستند للفواتير في جدول العدادات. */
    public static final String DOC_TYPE_INVOICE = "INV";

    /** يُنسّق رقم الفاتورة للعرض: INV-YYYY-00001 */
    public static String formatInvoiceNumber(int fiscalYear, int seqNo) {
        // Locale.ROOT keeps the digits ASCII whatever the default locale is. Sequence 42 prints as
        // 00042, and numbers above 99999 simply print wider.
        return String.format(Locale.ROOT, "INV-%d-%05d", fiscalYear, seqNo);
    }

    /**
     * إصدار (أو إعادة طباعة) فاتورة لسجل مالي.
     * منع التكرار:
     *  - إن وُجدت فاتورة FINAL لذات (record_type, record_id) وبنفس بصمة البنود والإجماليات → تُرجع رقمها نفسه.
     *  - إن تغيّر أي شيء (البنود/الإجماليات) → تُصدر فاتورة جديدة بتسلسل جديد.
     *
     * تُنفّذ داخل نفس المعاملة الجارية (لا تغلق الاتصال).
     *
     * @return رقم الفاتورة (invoice_no)
     */
    public static String issueInvoice(Connection conn,
                                      String recordType, int recordId,
                                      String itemSignature,
                                      double subtotal, double vat, double total,
                                      Integer createdBy) throws SQLException {

        // A null signature is stored and compared as the empty string, so null and empty count as
        // the same signature.
        String sig = (itemSignature != null) ? itemSignature : "";

        // 1) هل توجد فاتورة نهائية لنفس السجل؟
        String existingNo = null, existingSig = null;
        double exSub = 0, exVat = 0, exTotal = 0;
        // Only the newest FINAL invoice is compared; older or cancelled ones never stop a new
        // number from being issued.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT invoice_no, item_signature, subtotal, vat_amount, total " +
                        "FROM invoices WHERE record_type = ? AND record_id = ? AND status = 'FINAL' " +
                        "ORDER BY invoice_id DESC LIMIT 1")) {
            ps.setString(1, recordType);
            ps.setInt(2, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    existingNo   = rs.getString(1);
                    existingSig  = rs.getString(2);
                    exSub        = rs.getDouble(3);
                    exVat        = rs.getDouble(4);
                    exTotal      = rs.getDouble(5);
                }
            }
        }

        if (existingNo != null) {
            // Totals are compared in whole cents so that rounding noise in doubles does not force
            // a new invoice; for example, 115.0 and 114.999999 both become 11500.
            boolean same = sig.equals(existingSig != null ? existingSig : "")
                    && toCents(exSub) == toCents(subtotal)
                    && toCents(exVat) == toCents(vat)
                    && toCents(exTotal) == toCents(total);
            if (same) {
                LOG.info("إعادة طباعة الفاتورة {} (بلا رقم جديد)", existingNo);
                return existingNo;
            }
            // تغيّر المحتوى → إصدار رقم جديد (الآتي)
        }

        // 2) خصّص رقماً تسلسلياً جديداً ضمن العام المالي
        int year = LocalDate.now().getYear();
        // The earlier invoice stays FINAL when a new one is issued, and later lookups see only the
        // newer one because they order by invoice_id.
        int seqNo;
        // One statement both reserves and returns a number. The first invoice of a year inserts
        // next_no 2 and gets 1, and the next raises it to 3 and gets 2, so numbering restarts at 1
        // in each year.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO invoice_counters(doc_type, fiscal_year, next_no) " +
                        "VALUES (?, ?, 2) " +
                        "ON CONFLICT(doc_type, fiscal_year) DO UPDATE SET next_no = next_no + 1 " +
                        "RETURNING next_no - 1")) {
            ps.setString(1, DOC_TYPE_INVOICE);
            ps.setInt(2, year);
            try (ResultSet rs = ps.executeQuery()) {
                // An empty result would leave no number, so it raises an error instead of using a
                // default.
                if (!rs.next()) throw new SQLException("تعذر تخصيص رقم فاتورة للسنة " + year);
                seqNo = rs.getInt(1);
            }
        }
        String invoiceNo = formatInvoiceNumber(year, seqNo);

        // 3) سجّل الفاتورة الجديدة
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO invoices(fiscal_year, seq_no, invoice_no, record_type, record_id, " +
                        "item_signature, issue_date, subtotal, vat_amount, total, status, created_by, created_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'FINAL', ?, ?)")) {
            ps.setInt(1, year);
            ps.setInt(2, seqNo);
            ps.setString(3, invoiceNo);
            ps.setString(4, recordType);
            ps.setInt(5, recordId);
            ps.setString(6, sig);
            // The issue date is stored as ISO date text while created_at holds epoch milliseconds.
            // The year and the date both come from the system clock in the default time zone.
            ps.setString(7, LocalDate.now().toString());
            ps.setDouble(8, subtotal);
            ps.setDouble(9, vat);
            ps.setDouble(10, total);
            // A null creator is stored as SQL NULL, not as 0.
            if (createdBy != null) ps.setInt(11, createdBy); else ps.setNull(11, Types.INTEGER);
            ps.setLong(12, System.currentTimeMillis());
            ps.executeUpdate();
        }

        LOG.info("إصدار فاتورة جديدة {} للسجل {}:{}", invoiceNo, recordType, recordId);
        return invoiceNo;
    }

    /**
     * إلغاء أحدث فاتورة نهائية للسجل.
     * الرقم يبقى محفوظاً ولا يُعاد استخدامه.
     * @return true إن وُجدت فاتورة وأُلغيت؛ false إن لم توجد.
     */
    public static boolean cancelInvoice(Connection conn,
                                        String recordType, int recordId,
                                        Integer canceledBy) throws SQLException {
        // Cancels only the newest FINAL invoice; calling it again reaches the next older FINAL
        // one, if there is one.
        Integer invId = null; String invNo = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT invoice_id, invoice_no FROM invoices " +
                        "WHERE record_type = ? AND record_id = ? AND status = 'FINAL' " +
                        "ORDER BY invoice_id DESC LIMIT 1")) {
            ps.setString(1, recordType);
            ps.setInt(2, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { invId = rs.getInt(1); invNo = rs.getString(2); }
            }
        }
        if (invId == null) return false;

        // Only the status and the canceller change. The counter is not touched, so it does not
        // hand out the cancelled number again.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE invoices SET status = 'CANCELLED', canceled_by = ? WHERE invoice_id = ?")) {
            if (canceledBy != null) ps.setInt(1, canceledBy); else ps.setNull(1, Types.INTEGER);
            ps.setInt(2, invId);
            ps.executeUpdate();
        }
        LOG.info("أُلغيت الفاتورة {} (الرقم محفوظ ولا يُعاد استخدامه)", invNo);
        return true;
    }

    /** يُرجع رقم آخر فاتورة صادرة (نهائية) للسجل أو null. بدون تغيير. */
    public static String findFinalInvoiceNo(Connection conn, String recordType, int recordId) throws SQLException {
        // Read-only: the same newest-FINAL lookup as issueInvoice, returning null when the record
        // has none.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT invoice_no FROM invoices WHERE record_type = ? AND record_id = ? " +
                        "AND status = 'FINAL' ORDER BY invoice_id DESC LIMIT 1")) {
            ps.setString(1, recordType);
            ps.setInt(2, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
    /**
     * إصدار فاتورة بمعاملة مستقلة + سجل تدقيق.
     */
    public static String issueInvoiceWithAudit(String recordType, int recordId,
                                               String itemSignature,
                                               double subtotal, double vat, double total,
                                               Integer createdBy) throws SQLException {
        // Owns its connection. Auto-commit is turned off so the counter increment and the insert
        // commit or roll back together, and the old setting is restored before the connection
        // closes.
        try (Connection c = DatabaseManager.getConnection()) {
            boolean old = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                String invNo = issueInvoice(c, recordType, recordId, itemSignature, subtotal, vat, total, createdBy);
                // The audit entry is written only after the commit, so an invoice that was rolled
                // back is never logged. Its JSON detail is built by string concatenation with the
                // raw double total.
                c.commit();
                // تدقيق بعد نجاح المعاملة
                com.example.demo.service.AuditLogService.getInstance().log(
                        "INVOICE_ISSUE", "INVOICE", null,
                        invNo + " للسجل " + recordType + ":" + recordId,
                        null, createdBy, null, "{\"no\":\""+invNo+"\",\"total\":"+total+"}");
                return invNo;
            } catch (SQLException ex) { c.rollback(); throw ex; }
            finally { c.setAutoCommit(old); }
        }
    }

    /** إلغاء أحدث فاتورة بمعاملة مستقلة + سجل تدقيق. */
    public static boolean cancelLatestInvoice(String recordType, int recordId,
                                              Integer canceledBy) throws SQLException {
        try (Connection c = DatabaseManager.getConnection()) {
            boolean old = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                boolean ok = cancelInvoice(c, recordType, recordId, canceledBy);
                c.commit();
                // Audit is logged only when an invoice was actually cancelled; a false result
                // still commits an empty transaction.
                if (ok) {
                    com.example.demo.service.AuditLogService.getInstance().log(
                            "INVOICE_CANCEL", "INVOICE", null,
                            "إلغاء أحدث فاتورة للسجل " + recordType + ":" + recordId,
                            null, canceledBy, null, null);
                }
                return ok;
            } catch (SQLException ex) { c.rollback(); throw ex; }
            finally { c.setAutoCommit(old); }
        }
    }

    // ── أدوات مساعدة ─────────────────────────────────────────────────────────
    private static long toCents(double v) { return Math.round(v * 100.0); }

    /** بصمة بسيطة للبنود: تتغير عند تغيّر العناصر/الإجماليات. */
    public static String itemsSignature(List<FeeItem> items) {
        // Sorting a copy makes the signature independent of list order without reordering the
        // caller's list. Each item gives its id, its amount in cents, its VAT rate times 10000 (or
        // -1 when unset) and its status. For example, id 7, amount 150.00, rate 0.15 and status
        // OPEN give 7:15000:1500:OPEN|. A null or empty list gives the empty string.
        if (items == null || items.isEmpty()) return "";
        List<FeeItem> copy = new ArrayList<>(items);
        copy.sort(Comparator.comparingInt(FeeItem::getItemId));
        StringBuilder sb = new StringBuilder();
        for (FeeItem fi : copy) sb.append(fi.getItemId()).append(':')
                .append(toCents(fi.getAmount())).append(':')
                .append(fi.getVatRate()!=null ? Math.round(fi.getVatRate()*10000.0) : -1).append(':')
                .append(fi.getStatus()!=null? fi.getStatus() : "")
                .append('|');
        return sb.toString();
    }
    public static String itemsSignatureWithoutVat(List<CompanyFeeItem> items) {
        // Same layout as itemsSignature without the VAT part, so a change in VAT rate alone leaves
        // this signature unchanged.
        if (items == null || items.isEmpty()) return "";
        List<CompanyFeeItem> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingInt(CompanyFeeItem::getItemId));
        StringBuilder sb = new StringBuilder();
        for (CompanyFeeItem fi : sorted) sb.append(fi.getItemId()).append(':')
                .append(toCents(fi.getAmount())).append(':')
                .append(fi.getStatus()!=null? fi.getStatus() : "")
                .append('|');
        return sb.toString();
    }
    /** يجمع إجماليات الفاتورة في بصمة: يلتقط تغيّر الإجمالي حتى لو بقيت البنود نفسها. */
    public static String totalsSignature(double subtotal, double vat, double total) {
        // Rounds each total to cents the same way toCents does; 100, 15 and 115 give
        // T:10000:1500:11500.
        return "T:" + Math.round(subtotal*100) + ":" + Math.round(vat*100) + ":" + Math.round(total*100);
    }
}
