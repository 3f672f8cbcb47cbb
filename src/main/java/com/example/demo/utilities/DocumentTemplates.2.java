package com.example.demo.utilities;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تشكيل قوالب المستندات القانونية كملف PDF عربي RTL
 * باستخدام خط Amiri + تشكيل العربية (ICU).
 */
public class DocumentTemplates {

    private static final Logger log = LoggerFactory.getLogger(DocumentTemplates.class);

    // ثوابت التصميم الرسمي
    private static final DeviceRgb accentColor = new DeviceRgb(30, 58, 138);   // أزرق داكن
    private static final DeviceRgb textColor = new DeviceRgb(15, 23, 42);     // رمادي داكن
    private static final DeviceRgb mutedColor = new DeviceRgb(71, 85, 105);    // رمادي رسمي
    private static final DeviceRgb lightBgColor = new DeviceRgb(248, 250, 252); // أبيض مزرق فاتح
    private static final DeviceRgb borderColor = new DeviceRgb(203, 213, 225);
    private static final DeviceRgb stripeColor = new DeviceRgb(241, 245, 249);
    private static final DeviceRgb footerColor = new DeviceRgb(148, 163, 184);

    private static final DateTimeFormatter fileTimestampFormat =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    // خطوط PDF — تُحمَّل مرة واحدة (مشتركة بين الخيوط، للقراءة فقط)
    private static volatile byte[] regularFontBytes = loadResource("/fonts/amiri.ttf");
    private static volatile byte[] boldFontBytes = loadResource("/fonts/amiri-bold.ttf");

    static {
        if (boldFontBytes == null) {
            boldFontBytes = regularFontBytes;
        }
    }

    private static byte[] loadResource(String path) {
        try (InputStream in = DocumentTemplates.class.getResourceAsStream(path)) {
            if (in != null) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            log.warn("تعذر تحميل الخط {}: {}", path, e.getMessage());
        }
        return null;
    }

    private static PdfFont loadFont(boolean bold) throws IOException {
        byte[] fontBytes = bold && boldFontBytes != null ? boldFontBytes : regularFontBytes;
        if (fontBytes != null) {
            return PdfFontFactory.createFont(fontBytes, "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
        }
        // لا يوجد خط Amiri في الموارد: Helvetica كبديل
        return PdfFontFactory.createFont("Helvetica", "Identity-H",
                PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
    }

    /** يشكّل الحروف العربية ثم يعيد ترتيب النص من اليمين إلى اليسار للرسم في PDF. */
    private static String shapeArabic(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            // 8: تشكيل الحروف؛ 1: اتجاه الفقرة من اليمين إلى اليسار؛ 2: عكس الرموز المتناظرة
            String shaped = new ArabicShaping(8).shape(text);
            return new Bidi(shaped, 1).writeReordered(2);
        } catch (ArabicShapingException e) {
            return text;
        }
    }

    /** يحوّل النص إلى اسم ملف آمن (60 حرفاً على الأكثر)، أو اسماً افتراضياً إن فرغ. */
    static String sanitizeFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "مستند_قانوني";
        }
        String safe = name.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("\\s+", "_")
                .replaceAll("_+", "_").replaceAll("^[_.\\-]+|[_.\\-]+$", "");
        if (safe.length() > 60) {
            safe = safe.substring(0, 60).replaceAll("[_.\\-]+$", "");
        }
        if (safe.isEmpty()) {
            return "مستند_قانوني";
        }
        return safe;
    }

    /** ينشئ المجلد عند الحاجة ويعيد مساراً غير مستخدم بإلحاق رقم باسم الملف. */
    private static Path uniquePath(Path dir, String baseName, String extension) throws IOException {
        Files.createDirectories(dir);
        Path candidate = dir.resolve(baseName + extension);
        int counter = 1;
        while (Files.exists(candidate)) {
            candidate = dir.resolve(baseName + "_" + counter + extension);
            if (++counter > 9999) {
                throw new IOException("تعذر توليد اسم ملف فريد داخل: " + dir);
            }
        }
        return candidate;
    }

    // التعبيرات النمطية لعوامل HTML — مترجمة مسبقاً
    private static final Pattern blockTags = Pattern.compile(
            "(?is)<(h1|h2|h3|h4|p|li|div|td|th|blockquote)([^>]*)>(.*?)</\\1>");
    private static final Pattern tablePattern = Pattern.compile("(?is)<table[^>]*>(.*?)</table>");
    private static final Pattern rowPattern = Pattern.compile("(?is)<tr[^>]*>(.*?)</tr>");
    private static final Pattern cellPattern = Pattern.compile("(?is)<(td|th)([^>]*)>(.*?)</\\1>");
    private static final Pattern olPattern = Pattern.compile("(?is)<ol[^>]*>(.*?)</ol>");
    private static final Pattern liPattern = Pattern.compile("(?is)<li[^>]*>(.*?)</li>");
    private static final Pattern tableMarkerPattern = Pattern.compile("\\u0000TABLE(\\d+)\\u0000");
    private static final Pattern olStartPattern = Pattern.compile("data-ol=\"(\\d+)\"");
    private static final Pattern tagPattern = Pattern.compile("<[^>]+>");
    private static final Pattern whitespacePattern = Pattern.compile("[ \\t\\x0B\\f\\r]+");

    /**
     * يستبدل الرموز النائبة {@code ${key}} في نص القالب بالقيم المُدخلة.
     * <p>
     * القيمة المفقودة (null) تُستبدل بخط مسطر {@code __________} يظهر
     * للمستخدم فراغاً للتعبئة يدوياً.
     */
    public static String substitutePlaceholders(String content, Map<String, String> values) {
        if (content == null || values == null) {
            return content;
        }
        String result = content;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String replacement = entry.getValue() != null ? entry.getValue() : "__________";
            // quoteReplacement: لتُدرَج القيم التي تحتوي $ أو \ حرفياً
            result = result.replaceAll(
                    "\\$\\{" + entry.getKey() + "\\}",
                    Matcher.quoteReplacement(replacement));
        }
        return result;
    }

    private static final class ClauseList {
        final List<Clause> clauses = new ArrayList<>();
    }

    static String stripTags(String html) {
        String text = tagPattern.matcher(html).replaceAll(" ");
        text = decodeHtmlEntities(text);
        return whitespacePattern.matcher(text).replaceAll(" ").trim();
    }

    private static List<Clause> parseTableRows(String tableInner) {
        List<Clause> rows = new ArrayList<>();
        Matcher rowMatcher = rowPattern.matcher(tableInner);
        while (rowMatcher.find()) {
            String rowInner = rowMatcher.group(1);
            Matcher cellMatcher = cellPattern.matcher(rowInner);
            List<String> cells = new ArrayList<>();
            boolean header = false;
            while (cellMatcher.find()) {
                if ("th".equalsIgnoreCase(cellMatcher.group(1))) {
                    header = true;
                }
                String cellText = stripTags(cellMatcher.group(3));
                if (!cellText.isEmpty()) {
                    cells.add(cellText);
                }
            }
            if (!cells.isEmpty()) {
                rows.add(new Clause("ROW", String.join(" | ", cells), cells, header, 0));
            }
        }
        return rows;
    }

    /**
     * يحلل HTML الصفحة إلى فقرات/صفوف بترتيبها الأصلي.
     * يحافظ على الجداول (صفوفها وخلاياها وتمييز رؤوسها) وقوائم الترقيم
     * (يستعيد أرقام عناصر القائمة) وحقول التوقيع (يدمج الأسطر المتجاورة).
     */
    static List<Clause> parseHtmlBlocks(String html) {
        List<Clause> out = new ArrayList<>();
        if (html == null) {
            return out;
        }
        String body = html;
        Matcher bodyMatcher = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(html);
        if (bodyMatcher.find()) {
            body = bodyMatcher.group(1);
        }
        // إزالة الأنماط والسكربتات ووسوم فتح أغلفة الأطراف
        body = body.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ");
        body = body.replaceAll(
                "(?is)<div[^>]*class=['\"][^'\"]*(letter-body|parties|party-box|opponent-box-full|memo-parties)['\"][^>]*>",
                " ");

        // ترقيم عناصر كل قائمة <ol> بترتيبها داخل القائمة
        Matcher ol = olPattern.matcher(body);
        StringBuffer olSb = new StringBuffer();
        while (ol.find()) {
            String inner = ol.group(1);
            Matcher li = liPattern.matcher(inner);
            StringBuffer liSb = new StringBuffer();
            int n = 0;
            while (li.find()) {
                n++;
                li.appendReplacement(liSb, Matcher.quoteReplacement(
                        "<li data-ol=\"" + n + "\">" + li.group(1) + "</li>"));
            }
            li.appendTail(liSb);
            ol.appendReplacement(olSb, Matcher.quoteReplacement("<ol>" + liSb + "</ol>"));
        }
        ol.appendTail(olSb);
        body = olSb.toString();

        // تحويل الجداول إلى صفوف محفوظة في قائمة جانبية وإحلال علامة مكانها
        List<ClauseList> tables = new ArrayList<>();
        Matcher tb = tablePattern.matcher(body);
        StringBuffer tbSb = new StringBuffer();
        while (tb.find()) {
            ClauseList cl = new ClauseList();
            cl.clauses.addAll(parseTableRows(tb.group(1)));
            int idx = tables.size();
            tables.add(cl);
            tb.appendReplacement(tbSb, Matcher.quoteReplacement("<p>\u0000TABLE" + idx + "\u0000</p>"));
        }
        tb.appendTail(tbSb);
        body = tbSb.toString();

        // استخراج الفقرات/العناصر بترتيبها الأصلي
        Matcher m = blockTags.matcher(body);
        while (m.find()) {
            String kind0 = m.group(1).toLowerCase(Locale.ROOT);
            String attrs = m.group(2);
            String text = stripTags(m.group(3));
            if (text.isEmpty()) {
                continue;
            }
            Matcher marker = tableMarkerPattern.matcher(text);
            if (marker.matches()) {
                int idx = Integer.parseInt(marker.group(1));
                if (idx >= 0 && idx < tables.size()) {
                    out.addAll(tables.get(idx).clauses);
                }
                continue;
            }
            String kind = "PARA";
            int olStart = 0;
            if ("h1".equals(kind0)) kind = "TITLE";
            else if ("h2".equals(kind0) || "h3".equals(kind0) || "h4".equals(kind0)) kind = "HEADING";
            else if ("li".equals(kind0)) {
                Matcher os = olStartPattern.matcher(attrs);
                if (os.find()) {
                    kind = "OL";
                    olStart = Integer.parseInt(os.group(1));
                } else {
                    kind = "ITEM";
                }
            }
            // h2..h4 تُعتبر عناوين؛ غيرها فقرات/خلايا/عناصر
            out.add(new Clause(kind, text, null, false, olStart));
        }

        // بديل في حال لم يحتوِ HTML على هذه العوامل (نص خالص أو HTML غير معروف):
        if (out.isEmpty()) {
            String cleaned = tagPattern.matcher(body).replaceAll("\n");
            cleaned = decodeHtmlEntities(cleaned);
            for (String line : cleaned.split("\n")) {
                String t = whitespacePattern.matcher(line).replaceAll(" ").trim();
                if (!t.isEmpty()) {
                    out.add(new Clause("PARA", t));
                }
            }
        }
        return groupSignatures(out);
    }

    private static boolean isSignatureLine(Clause c) {
        if (!"PARA".equals(c.kind) && !"ITEM".equals(c.kind)) return false;
        String t = c.text;
        if (t.length() > 90) return false;
        return t.contains("توقيع") || t.contains("________") || t.contains("................");
    }

    /** يدمج أسطر حقول التوقيع المتجاورة (اثنان فأكثر) في كتلة SIG واحدة. */
    private static List<Clause> groupSignatures(List<Clause> in) {
        List<Clause> out = new ArrayList<>();
        List<String> run = new ArrayList<>();
        for (Clause c : in) {
            if (isSignatureLine(c)) {
                String t = c.text.replaceAll("[_.…]{3,}", "")
                        .replaceAll("[:：]\\s*$", "")
                        .replaceAll("\\s*التوقيع\\s*$", "")
                        .replaceAll("[:：]\\s*$", "")
                        .trim();
                run.add(t.isEmpty() ? c.text : t);
            } else {
                if (run.size() >= 2) {
                    out.add(new Clause("SIG", String.join(" / ", run), new ArrayList<>(run), false, 0));
                } else {
                    for (String t : run) out.add(new Clause("PARA", t));
                }
                run.clear();
                out.add(c);
            }
        }
        if (run.size() >= 2) {
            out.add(new Clause("SIG", String.join(" / ", run), new ArrayList<>(run), false, 0));
        } else {
            for (String t : run) out.add(new Clause("PARA", t));
        }
        return out;
    }

    static String decodeHtmlEntities(String text) {
        if (text == null) return "";
        String t = text.replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'");
        java.util.regex.Matcher dec = java.util.regex.Pattern.compile("&#(\\d+);").matcher(t);
        StringBuffer sb = new StringBuffer();
        while (dec.find()) {
            try {
                int code = Integer.parseInt(dec.group(1));
                dec.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) code)));
            } catch (NumberFormatException nfe) {
                dec.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(dec.group(0)));
            }
        }
        dec.appendTail(sb);
        t = sb.toString();

        dec = java.util.regex.Pattern.compile("&#x([0-9a-fA-F]+);").matcher(t);
        sb = new StringBuffer();
        while (dec.find()) {
            try {
                int code = Integer.parseInt(dec.group(1), 16);
                dec.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) code)));
            } catch (NumberFormatException nfe) {
                dec.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(dec.group(0)));
            }
        }
        dec.appendTail(sb);
        return sb.toString();
    }

    private static final class Clause {
        final String kind;       // TITLE, HEADING, PARA, ITEM, OL, ROW, SIG
        final String text;       // النص المجرد
        final List<String> items; // خلايا صف الجدول أو عناصر حقل التوقيع المدمج
        final boolean header;    // صف جدول فيه خلية رأس <th>
        final int number;        // رقم العنصر داخل قائمة <ol>
        Clause(String kind, String text) { this(kind, text, null, false, 0); }
        Clause(String kind, String text, List<String> items, boolean header, int number) {
            this.kind = kind; this.text = text; this.items = items; this.header = header; this.number = number;
        }
    }

    // ============================================================
    //  معالج ترويسة المكتب
    // ============================================================

    private static final class LetterheadHandler implements IEventHandler {
        private final PdfFont regularFont;
        private final PdfFont boldFont;
        private final String documentTitle;
        private final String refNumber;
        private final byte[] logoBytes;

        LetterheadHandler(PdfFont regularFont, PdfFont boldFont, String documentTitle, String refNumber, byte[] logoBytes) {
            this.regularFont = regularFont;
            this.boldFont = boldFont;
            this.documentTitle = documentTitle;
            this.refNumber = refNumber;
            this.logoBytes = logoBytes;
        }

        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            Rectangle pageSize = page.getPageSize();
            float pageWidth = pageSize.getWidth();
            float pageTop = pageSize.getTop();

            PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
            try (Canvas canvas = new Canvas(pdfCanvas, pageSize)) {
                // شعار المكتب (أعلى يمين الصفحة) — اختياري وغير معطّل للمستند عند فقدانه
                if (logoBytes != null) {
                    try {
                        Image logo = new Image(ImageDataFactory.create(logoBytes));
                        logo.scaleToFit(95, 34);
                        logo.setFixedPosition(pageWidth - 36 - 95, pageTop - 16 - 34);
                        canvas.add(logo);
                    } catch (Exception e) {
                        log.warn("تعذر رسم الشعار في ترويسة PDF: {}", e.getMessage());
                    }
                }

                // اسم المكتب — وسط الصفحة
                Paragraph officeName = new Paragraph(
                        shapeArabic("مكتب Example للمحاماة والاستشارات القانونية"))
                        .setFont(boldFont).setFontSize(12.5f).setFontColor(accentColor);
                canvas.showTextAligned(officeName, pageWidth / 2, pageTop - 28, TextAlignment.CENTER);

                Paragraph slogan = new Paragraph(
                        shapeArabic("استشارات قانونية  •  صياغة عقود  •  تمثيل قضائي"))
                        .setFont(regularFont).setFontSize(8.5f).setFontColor(mutedColor);
                canvas.showTextAligned(slogan, pageWidth / 2, pageTop - 42, TextAlignment.CENTER);

                // خط فاصل أسفل الترويسة
                pdfCanvas.saveState()
                        .setStrokeColor(accentColor)
                        .setLineWidth(0.9f)
                        .moveTo(36, pageTop - 50)
                        .lineTo(pageWidth - 36, pageTop - 50)
                        .stroke()
                        .restoreState();

                // عنوان المستند + الرقم المرجعي (خط ثانٍ) — يمين عربي
                Paragraph title = new Paragraph(shapeArabic(documentTitle))
                        .setFont(boldFont).setFontSize(10f).setFontColor(textColor);
                canvas.showTextAligned(title, pageWidth - 36, pageTop - 66, TextAlignment.RIGHT);

                Paragraph ref = new Paragraph("Ref: " + refNumber)
                        .setFont(regularFont).setFontSize(8.5f).setFontColor(mutedColor);
                canvas.showTextAligned(ref, 36, pageTop - 66, TextAlignment.LEFT);
            }
        }
    }

}
