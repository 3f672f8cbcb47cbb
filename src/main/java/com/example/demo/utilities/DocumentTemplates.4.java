/*
 * Provides static helpers for producing legal documents. They build a PDF heading table and check
 * that a written PDF file is complete, and they wrap caller-supplied body markup into a full
 * right-to-left HTML page with a header, stylesheet and footer. They also read and write two
 * database tables over JDBC: document_templates, keyed by template_key, and legal_documents, keyed
 * by id. buildHtmlDocument is the only caller of the logo, stylesheet and footer helpers, and
 * joins their output around the body in a fixed order. Each database method opens its own
 * connection from DatabaseManager.getConnection2 and closes it before returning; SQL errors are
 * logged and swallowed, so callers get null, an empty or partial list, -1 or nothing instead of an
 * exception.
 */
package com.example.demo.utilities;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentTemplates {

    /**
     * Used by every database method to record SQLExceptions instead of rethrowing them.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentTemplates.class);

    /**
     * RGB 30, 58, 138 is the same shade as #1e3a8a in the HTML stylesheet, so PDF headings and
     * HTML titles share one accent colour.
     */
    private static final DeviceRgb accentColor = new DeviceRgb(30, 58, 138);

    // قائمة البنود
    private static final class ClauseList {
        /**
         * Created empty and final, so clauses are added to this one list in place and keep their
         * insertion order.
         */
        final List<Clause> clauses = new ArrayList<>();
    }

    /**
     * Builds a full-width, one-cell table that frames a centred 15pt heading in the accent colour
     * on a pale background with a 1.2pt accent border; the font is applied only to the heading
     * paragraph.
     */
    private static Table buildHeadingTable(String text, PdfFont font) {
        // A percent array with a single value gives exactly one column taking the whole width; the
        // 10-unit bottom margin separates the heading from the next element.
        Table t = (Table) (Object) new Table(UnitValue.createPercentArray(new float[]{1}))
                .useAllAvailableWidth().setMarginBottom(10);
        Cell cell = (Cell) (Object) new Cell().setPadding(10);
        // RGB 248, 250, 252 equals #f8fafc, the pale box background also used by the HTML
        // stylesheet.
        cell.setBackgroundColor(new DeviceRgb(248, 250, 252));
        cell.setBorder(new SolidBorder(accentColor, 1.2f));
        cell.add((IBlockElement) (Object) new Paragraph(text).setFont(font).setFontSize(15)
                .setFontColor(accentColor).setTextAlignment(TextAlignment.CENTER));
        t.addCell(cell);
        return t;
    }

    // 
    // PDF FILE VALIDATION
    // 

    /**
     * يتحقق من سلامة ملف PDF الناتج: الحجم (1024 بايت على الأقل)، رأس "%PDF-" وذيل "%%EOF".
     * عند أي فشل يُحذف الملف ويُرمى IOException بنص عربي واضح.
     */
    private static void verifyPdfFile(File f) throws IOException {
        // Checks run in the order size, header, trailer, and each failure deletes the file before
        // throwing, so a rejected PDF never stays on disk. A missing file or one under 1024 bytes
        // fails at this first step.
        if (!f.exists() || f.length() < 1024) {
            deleteQuietly(f);
            throw new IOException("ملف PDF الناتج فارغ أو ناقص (الحجم="
                    + (f.exists() ? f.length() : -1) + "). أعد المحاولة.");
        }
        byte[] header = new byte[5];
        try (InputStream in = Files.newInputStream(f.toPath())) {
            // A read returning fewer than 5 bytes, or -1 for an empty stream, fails the check, as
            // does any byte that differs from the five characters %PDF-.
            int read = in.read(header);
            if (read < 5 || header[0] != '%' || header[1] != 'P'
                    || header[2] != 'D' || header[3] != 'F' || header[4] != '-') {
                deleteQuietly(f);
                throw new IOException("ملف PDF الناتج لا يحمل ترويسة PDF صالحة (%PDF-) — الملف تالف");
            }
        }
        // ذيل الملف: آخر 2 كيلوبايت من محتواه
        int tailLen = (int) Math.min(2048, f.length());
        // tailLen is capped at 2048; because files under 1024 bytes were already rejected it lies
        // between 1024 and 2048, so the offset below is never negative. For a 5000-byte file the
        // tail is bytes 2952 to 4999.
        byte[] all = Files.readAllBytes(f.toPath());
        // ISO-8859-1 maps every byte to exactly one char, so the marker search works on raw binary
        // content without decoding errors.
        String tail = new String(all, all.length - tailLen, tailLen, StandardCharsets.ISO_8859_1);
        // A missing %%EOF marker in the last bytes is treated as an incomplete write.
        if (!tail.contains("%%EOF")) {
            deleteQuietly(f);
            throw new IOException("ملف PDF الناتج ناقص النهاية (%%EOF) — لم تكتمل الكتابة إلى القرص");
        }
    }

    /**
     * Deletion errors are ignored so that the validation IOException from the caller is the one
     * that propagates; deleteIfExists also makes an already-absent file a no-op.
     */
    private static void deleteQuietly(File f) {
        try { Files.deleteIfExists(f.toPath()); } catch (IOException ignored) { /* best effort */ }
    }

    // 
    // HTML DOCUMENT (RTL)
    // 

    /**
     * Wraps body content into a full RTL HTML page with header, stylesheet and footer.
     */
    private static String buildHtmlDocument(String title, String bodyContent) {
        // Assembles the page as header, content div and footer, in that order, so the
        // header-container, document-content and footer-container rules from getStylesheet apply.
        String logoBase64 = getLogoBase64();
        String logoHtml = "";
        // An empty logo string leaves logoHtml empty, so the header has no image element at all
        // rather than an image with no data.
        if (!logoBase64.isEmpty()) {
            logoHtml = "<div class='logo-container'>" +
                       "<img src='data:image/png;base64," + logoBase64 + "' alt='Logo' />" +
                       "</div>";
        }

        // title and bodyContent are inserted exactly as given. The ${currentDate} and
        // ${currentDateHijri} placeholders stay as literal text in the returned string.
        return "<!DOCTYPE html>\n" +
               "<html dir='rtl' lang='ar'>\n" +
               "<head>\n" +
               "  <meta charset='UTF-8'>\n" +
               "  <title>" + title + "</title>\n" +
               "  <style>\n" + getStylesheet() + "\n  </style>\n" +
               "</head>\n" +
               "<body>\n" +
               "  <div class='header-container'>\n" +
               "    <div class='header-right'>\n" +
               "      " + logoHtml + "\n" +
               "      <div>\n" +
               "        <div class='office-title'>مكتب LexDemo للمحاماة</div>\n" +
               "        <div class='office-subtitle'>استشارات قانونية - صياغة عقود - تمثيل قضائي</div>\n" +
               "      </div>\n" +
               "    </div>\n" +
               "    <div class='header-meta'>\n" +
               "      <div>التاريخ: ${currentDate}</div>\n" +
               "      <div>الموافق: ${currentDateHijri}</div>\n" +
               "    </div>\n" +
               "  </div>\n" +
               "  <div class='document-content'>\n" +
               bodyContent + "\n" +
               "  </div>\n" +
               buildFooterHtml() + "\n" +
               "</body>\n" +
               "</html>";
    }

    /**
     * buildHtmlDocument calls isEmpty on this result, so the value returned here must not be null.
     */
    private static String getLogoBase64() {
        return LogoManager.getHorizontalLogoBase64();
    }

    /**
     * Returns one CSS string joined with newlines. Besides the header and footer classes used in
     * this class, it defines classes such as doc-title, parties, info-table, signatures and
     * unfilled-placeholder-warning for body markup passed in by callers. The print block sets page
     * margins, hides .no-print and keeps signatures, tables and declarations from splitting across
     * pages.
     */
    private static String getStylesheet() {
        return "body { font-family: 'Segoe UI', Tahoma, Arial, sans-serif; margin: 40px 45px; color: #0f172a; background-color: #ffffff; line-height: 1.9; direction: rtl; text-align: justify; font-size: 14px; }\n" +
               ".header-container { display: flex; justify-content: space-between; align-items: center; border-bottom: 3px double #1e3a8a; padding-bottom: 20px; margin-bottom: 36px; }\n" +
               ".header-right { display: flex; align-items: center; gap: 20px; }\n" +
               ".logo-container img { max-width: 120px; height: auto; }\n" +
               ".office-title { font-size: 22px; font-weight: 800; color: #1e3a8a; margin: 0; }\n" +
               ".office-subtitle { font-size: 11px; color: #475569; margin-top: 4px; }\n" +
               ".header-meta { text-align: left; font-size: 12px; color: #475569; line-height: 1.6; }\n" +
               ".doc-ref-line { text-align: center; font-size: 11px; color: #64748b; margin: -18px auto 28px auto; letter-spacing: 0.3px; }\n" +
               ".doc-title { text-align: center; font-size: 21px; font-weight: bold; color: #1e3a8a; border: 2px solid #1e3a8a; padding: 12px 30px; border-radius: 8px; background: linear-gradient(to bottom, #f8fafc, #eef2ff); margin: 28px auto 14px auto; width: fit-content; box-shadow: 0 1px 3px rgba(30,58,138,0.12); }\n" +
               ".doc-intro { font-size: 14px; margin-bottom: 20px; text-indent: 15px; }\n" +
               ".parties { display: flex; gap: 20px; margin-bottom: 30px; }\n" +
               ".party-box { flex: 1; border: 1px solid #cbd5e1; border-radius: 8px; padding: 15px 18px; background-color: #f8fafc; }\n" +
               ".party-box h3 { margin-top: 0; color: #1e3a8a; border-bottom: 2px solid #e2e8f0; padding-bottom: 8px; font-size: 15px; }\n" +
               ".party-box p { font-size: 13px; margin: 5px 0; }\n" +
               ".section-title { font-size: 15px; font-weight: bold; color: #ffffff; background-color: #1e3a8a; border-radius: 6px; padding: 8px 14px 8px 14px; margin-top: 32px; margin-bottom: 16px; page-break-after: avoid; }\n" +
               ".info-table-container { margin-bottom: 35px; page-break-inside: avoid; }\n" +
               ".info-table { width: 100%; border-collapse: collapse; margin-top: 15px; border: 1px solid #cbd5e1; page-break-inside: avoid; }\n" +
               ".info-table th { background-color: #1e3a8a; color: #ffffff; padding: 10px 12px; font-size: 13px; border: 1px solid #1e3a8a; }\n" +
               ".info-table td { padding: 10px 12px; font-size: 13px; border: 1px solid #cbd5e1; }\n" +
               ".info-table tr:nth-child(even) td { background-color: #f1f5f9; }\n" +
               ".info-lbl { background-color: #eef2ff; font-weight: bold; color: #1e3a8a; width: 18%; }\n" +
               "ul, ol { padding-right: 25px; margin-bottom: 20px; }\n" +
               "ol { list-style-type: arabic-indic; }\n" +
               "li { font-size: 14px; margin-bottom: 8px; }\n" +
               ".clause-num { font-weight: bold; color: #1e3a8a; }\n" +
               ".declaration { font-size: 14px; font-weight: bold; text-align: center; margin-top: 35px; color: #334155; background-color: #f8fafc; border: 1px dashed #94a3b8; border-radius: 6px; padding: 12px 18px; }\n" +
               ".signatures { display: flex; justify-content: space-between; gap: 30px; margin-top: 60px; padding: 0 30px; page-break-inside: avoid; }\n" +
               ".signatures div { flex: 1; font-size: 14px; text-align: center; line-height: 1.8; border: 1px solid #cbd5e1; border-radius: 8px; padding: 14px 10px 90px 10px; background-color: #ffffff; }\n" +
               ".sig-name { font-weight: bold; color: #1e3a8a; }\n" +
               ".sig-line { color: #64748b; font-size: 12px; }\n" +
               ".end-mark { text-align: center; color: #94a3b8; font-size: 12px; margin-top: 40px; letter-spacing: 6px; }\n" +
               ".footer-container { margin-top: 80px; border-top: 1px solid #e2e8f0; padding-top: 20px; display: flex; justify-content: space-between; align-items: center; font-size: 10px; color: #64748b; page-break-inside: avoid; }\n" +
               ".whatsapp-btn { display: inline-flex; align-items: center; gap: 6px; background-color: #25d366; color: #ffffff; text-decoration: none; padding: 5px 12px; border-radius: 20px; font-weight: bold; font-size: 10px; }\n" +
               ".page-break { page-break-after: always; border: 1px dashed #94a3b8; background-color: #f1f5f9; color: #64748b; text-align: center; font-size: 11px; padding: 6px; border-radius: 6px; margin: 16px 0; }\n" +
               ".unfilled-placeholder-warning { background-color: #fef08a !important; color: #854d0e !important; border: 1px dashed #ca8a04 !important; padding: 2px 6px !important; border-radius: 4px !important; display: inline-block !important; font-weight: bold !important; }\n" +
               "@media print { @page { margin: 18mm 16mm 20mm 16mm; } body { margin: 0; } .no-print { display: none !important; } .signatures, .info-table-container, .declaration { page-break-inside: avoid; } h1, h2 { page-break-after: avoid; } }";
    }

    /**
     * Builds a static footer holding a generation note and a rounded contact link button, styled
     * by the footer-container and button classes, which opens in a new tab. The button carries a
     * 12px inline SVG icon coloured with currentColor so it follows the button text colour.
     */
    private static String buildFooterHtml() {
        return "<div class='footer-container'>\n" +
               "  <div>تم صياغة وتوليد هذا المستند عبر نظام LexDemo لإدارة المكاتب القانونية</div>\n" +
               "  <div>\n" +
               "    <a href='https://wa.me/201000000000' class='whatsapp-btn' target='_blank'>\n" +
               "      <svg style='width: 12px; height: 12px; fill: currentColor; vertical-align: middle; margin-left: 3px;' viewBox='0 0 24 24'>\n" +
               "        <path d='M.057 24l1.687-6.163c-1.041-1.804-1.588-3.849-1.587-5.946C.06 5.348 5.397.01 12.008.01c3.202.001 6.212 1.246 8.477 3.514 2.266 2.268 3.507 5.28 3.505 8.484-.004 6.657-5.34 11.997-11.953 11.997-2.005-.001-3.973-.502-5.724-1.457L0 24zm6.59-4.846c1.6.95 3.488 1.45 5.41 1.451 5.378 0 9.755-4.379 9.759-9.759.002-2.606-.998-5.057-2.818-6.879-1.82-1.821-4.275-2.822-6.883-2.823-5.38 0-9.758 4.382-9.762 9.762-.001 1.834.479 3.626 1.39 5.207l-.993 3.624 3.708-.973zm12.38-5.606c-.33-.165-1.951-.963-2.253-1.074-.303-.11-.523-.165-.742.165-.219.33-.848 1.074-1.04 1.293-.192.219-.383.247-.713.082-.33-.165-1.393-.513-2.653-1.637-.98-.874-1.64-1.953-1.832-2.282-.192-.33-.02-.508.145-.672.149-.148.33-.384.495-.576.165-.192.219-.33.329-.55.11-.219.055-.412-.027-.577-.082-.165-.742-1.787-1.016-2.446-.267-.643-.538-.557-.742-.557-.19 0-.411-.008-.631-.008-.22 0-.577.082-.88.411-.303.33-1.154 1.128-1.154 2.748 0 1.62 1.18 3.187 1.344 3.407.165.22 2.322 3.547 5.625 4.975.785.34 1.398.543 1.877.696.79.25 1.509.215 2.078.13.633-.095 1.952-.798 2.228-1.57.275-.77 2.75-2.747 2.75-2.747s-.082-.132-.33-.297z'/>\n" +
               "      </svg>\n" +
               "      تواصل واتساب (201000000000)\n" +
               "    </a>\n" +
               "  </div>\n" +
               "</div>";
    }

    /**
     * يسترجع محتوى HTML المخصص للقالب المحدد من قاعدة البيانات (إن وُجد).
     */
    public static String loadCustomTemplateHtml(String key) {
        // Returns the stored HTML for the key, or null when no row matches or the query fails, so
        // callers cannot tell those two cases apart. If several rows share the key, the first row
        // the database returns wins.
        String sql = "SELECT html_content FROM document_templates WHERE template_key = ?";
        // Nested try-with-resources closes the result set, statement and connection even when
        // returning from inside the loop.
        try (Connection conn = DatabaseManager.getConnection2()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, key);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("html_content");
                    }
                }
            }
        } catch (SQLException e) {
            // The error is only logged; control falls through to the null return.
            log.error("Error fetching custom template HTML for key: " + key, e);
        }
        return null;
    }

    /**
     * يحفظ أو يحدث محتوى HTML المخصص لقالب معين في قاعدة البيانات.
     */
    public static void saveCustomTemplate(String name, String key, String html) {
        // Performs an upsert in two steps on one connection: it looks for a row with the key, then
        // updates it or inserts a new one. Failures are only logged and the method gives no
        // success signal to the caller.
        String checkSql = "SELECT id FROM document_templates WHERE template_key = ?";
        try (Connection conn = DatabaseManager.getConnection2();
             PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
            checkStmt.setString(1, key);
            try (ResultSet rs = checkStmt.executeQuery()) {
                if (rs.next()) {
                    // Update existing
                    String updateSql = "UPDATE document_templates SET name = ?, html_content = ?, updated_date = ? WHERE template_key = ?";
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                        updateStmt.setString(1, name);
                        updateStmt.setString(2, html);
                        // Timestamps are stored as epoch milliseconds from
                        // System.currentTimeMillis.
                        updateStmt.setLong(3, System.currentTimeMillis());
                        updateStmt.setString(4, key);
                        updateStmt.executeUpdate();
                    }
                } else {
                    // Insert new
                    String insertSql = "INSERT INTO document_templates (name, template_key, html_content, is_custom, created_date, updated_date) VALUES (?, ?, ?, 1, ?, ?)";
                    try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                        insertStmt.setString(1, name);
                        insertStmt.setString(2, key);
                        insertStmt.setString(3, html);
                        insertStmt.setLong(4, System.currentTimeMillis());
                        insertStmt.setLong(5, System.currentTimeMillis());
                        insertStmt.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Error saving custom template: " + key, e);
        }
    }

    // 
    // المستندات المحفوظة (عرض/حفظ/تعديل/حذف)
    // 

    /**
     * يسترجع قائمة كل المستندات المحفوظة مع أسماء الموكلين والقضايا المرتبطة بها.
     * @return قائمة محتوياتها [id, title, file_path, html_content, lawsuit_id, client_id, stage_id, created_date, client_name, case_number]
     */
    public static List<Map<String, Object>> listSavedDocuments() {
        // LEFT JOINs keep documents that have no linked client or lawsuit, with client_name and
        // case_number set to null; rows come newest first by created_date.
        List<Map<String, Object>> list = new ArrayList<>();
        String sql = "SELECT ld.*, c.name AS client_name, l.case_number AS case_number FROM legal_documents ld " +
                     "LEFT JOIN clients c ON ld.client_id = c.id " +
                     "LEFT JOIN lawsuits l ON ld.lawsuit_id = l.id " +
                     "ORDER BY ld.created_date DESC";
        // If an SQLException occurs partway through iteration, the rows already added are still
        // returned, so a failure can yield a partial list as well as an empty one.
        try (Connection conn = DatabaseManager.getConnection2();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("id", rs.getInt("id"));
                row.put("title", rs.getString("title"));
                row.put("file_path", rs.getString("file_path"));
                row.put("html_content", rs.getString("html_content"));
                // getObject keeps SQL NULL as null for the three optional foreign keys, whereas
                // getInt would turn it into 0.
                row.put("lawsuit_id", rs.getObject("lawsuit_id"));
                row.put("client_id", rs.getObject("client_id"));
                row.put("stage_id", rs.getObject("stage_id"));
                // getLong returns 0 when created_date is NULL.
                row.put("created_date", rs.getLong("created_date"));
                row.put("client_name", rs.getString("client_name"));
                row.put("case_number", rs.getString("case_number"));
                list.add(row);
            }
        } catch (SQLException e) {
            log.error("Error fetching saved documents list", e);
        }
        return list;
    }

    /**
     * يحفظ مستنداً جديداً في جدول legal_documents ويُعيد مفتاحه ID بعد الإدراج.
     * @param title عنوان المستند
     * @param filePath مسار الملف على القرص
     * @param htmlContent محتوى المستند الخام
     * @param lawsuitId مفتاح القضية المرتبطة (أو null)
     * @param clientId مفتاح الموكل المرتبط (أو null)
     * @param stageId مفتاح المرحلة (أو null)
     * @return رقم تعريف المستند المُدرَج (أو -1 عند الفشل)
     */
    public static int insertDocumentDraft(String title, String filePath, String htmlContent, 
                                          Integer lawsuitId, Integer clientId, Integer stageId) {
        // Inserts one row and returns its generated key. It returns -1 both when the insert fails
        // and when the driver returns no generated key.
        String sql = "INSERT INTO legal_documents (title, file_path, html_content, lawsuit_id, client_id, stage_id, created_date) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection2();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, title);
            pstmt.setString(2, filePath);
            pstmt.setString(3, htmlContent);
            // Null ids are bound with setNull and Types.INTEGER, so the column is stored as NULL
            // rather than 0, and the listing later reads it back as null.
            if (lawsuitId != null) pstmt.setInt(4, lawsuitId); else pstmt.setNull(4, Types.INTEGER);
            if (clientId != null) pstmt.setInt(5, clientId); else pstmt.setNull(5, Types.INTEGER);
            if (stageId != null) pstmt.setInt(6, stageId); else pstmt.setNull(6, Types.INTEGER);
            // created_date is set here only; updateDocumentDraft never changes it, so the listing
            // order reflects creation time.
            pstmt.setLong(7, System.currentTimeMillis());
            pstmt.executeUpdate();
            
            // The keys are read from the same statement before it closes; the first column holds
            // the new id.
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("Error saving document draft: " + title, e);
        }
        return -1;
    }

    /**
     * يُحدِّث عنوان المستند ومحتواه.
     * @param id رقم المستند
     * @param title العنوان الجديد
     * @param htmlContent المحتوى الجديد (HTML)
     */
    public static void updateDocumentDraft(int id, String title, String htmlContent) {
        // Rewrites only the title and content. file_path, the three linked ids and created_date
        // stay unchanged. An unknown id matches zero rows and raises no error.
        String sql = "UPDATE legal_documents SET title = ?, html_content = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection2();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, title);
            pstmt.setString(2, htmlContent);
            pstmt.setInt(3, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Error updating document draft ID: " + id, e);
        }
    }

    /**
     * يحذف سجل المستند من قاعدة البيانات نهائياً.
     * @param id رقم المستند المراد حذفه
     */
    public static void deleteDocumentDraft(int id) {
        // Removes only the database row and does nothing to the file at its file_path. An unknown
        // id deletes nothing and raises no error.
        String sql = "DELETE FROM legal_documents WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection2();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Error deleting document draft ID: " + id, e);
        }
    }
}
