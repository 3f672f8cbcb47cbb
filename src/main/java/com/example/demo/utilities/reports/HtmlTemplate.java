/*
 * Renders HTML from a template holding {{KEY}} fields and repeating {{#NAME}}...{{/NAME}} blocks.
 * load takes the template text from the user template folder first and from the bundled resources
 * second. Callers then set placeholders and sections through chained setters and finish with
 * render. render expands sections first, then substitutes placeholders across the whole result,
 * then deletes any {{...}} left over, escaping every inserted value as HTML text. The maps persist
 * on the instance, so a later render reflects any values set since.
 */
package com.example.demo.utilities.reports;

import com.example.demo.utilities.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * محرك قوالب HTML للتقارير والإيصالات والكشوف المالية.
 * يدعم متغيرات {{KEY}} وأقسام تكرارية {{#SECTION}}...{{/SECTION}}.
 * يدعم تحميل القوالب عبر نظام الملفات (قابلة للتخصيص) أو عبر المصادر (افتراضية).
 */
public class HtmlTemplate {

    private static final Logger logger = LoggerFactory.getLogger(HtmlTemplate.class);
    /**
     * Resolved once when the class loads, from AppPaths.dataDir; the folder need not exist until
     * createTemplateDir is called.
     */
    private static final Path templateDir = AppPaths.dataDir.resolve("templates");
    private static final String TEMPLATE_RESOURCE_PREFIX = "/templates/";

    private final String template;
    private final Map<String, String> placeholders = new HashMap<>();
    private final Map<String, List<Map<String, String>>> sections = new HashMap<>();

    /**
     * تحميل قالب من ملف في مجلد القوالب المخصّصة (يفيد في التخصيص)،
     * وإن لم يوجد يُحمَّل من موارد التطبيق (الافتراضي).
     */
    public static HtmlTemplate load(String templateName) throws IOException {
        // 1. محاولة التحميل من نظام الملفات (قابلة للتعديل من المستخدم)
        Path userTemplatePath = templateDir.resolve(templateName);
        // A same-named file in the user folder completely overrides the bundled template. Both
        // sources are read as UTF-8.
        if (Files.exists(userTemplatePath)) {
            logger.debug("تحميل قالب مخصّص: {}", userTemplatePath);
            String templateContent = Files.readString(userTemplatePath, StandardCharsets.UTF_8);
            return new HtmlTemplate(templateContent);
        }

        // 2. الرجوع إلى الموارد المضمَّنة في التطبيق
        String resourcePath = TEMPLATE_RESOURCE_PREFIX + templateName;
        try (InputStream is = HtmlTemplate.class.getResourceAsStream(resourcePath)) {
            if (is != null) {
                logger.debug("تحميل قالب افتراضي: {}", resourcePath);
                String templateContent = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                return new HtmlTemplate(templateContent);
            }
        }

        // The message names both places that were searched, so a missing template can be traced to
        // where it was expected.
        throw new IOException("القالب غير موجود: " + templateName + " (بحث في " + userTemplatePath + " و " + resourcePath + ")");
    }

    private HtmlTemplate(String template) {
        this.template = template;
    }

    /** تعيين قيمة نصية لمتغير مثل {{OFFICE_NAME}} */
    public HtmlTemplate setPlaceholder(String key, String value) {
        // A null value is stored as an empty string, so its field renders blank instead of being
        // left for the cleanup step.
        placeholders.put(key, value != null ? value : "");
        return this;
    }

    /** اختصار لتعيين قيمة رقمية */
    public HtmlTemplate setNumericPlaceholder(String key, Number value) {
        return setPlaceholder(key, String.valueOf(value));
    }

    /** تعيين قسم تكراري ({{#SECTION}}...{{/SECTION}}) */
    public HtmlTemplate setSection(String sectionName, List<Map<String, String>> rows) {
        // A null list is stored as empty, so the whole block, markers included, renders to
        // nothing.
        sections.put(sectionName, rows != null ? rows : new ArrayList<>());
        return this;
    }

    /** ترجمة القالب إلى HTML جاهز للعرض */
    public String render() {
        // Sections are expanded before placeholders so that a row template can also use page-level
        // fields. A {{KEY}} that the row map lacks stays in the row, is then filled from the
        // placeholders, or is removed if no placeholder matches.
        String html = renderSections(template);

        // استبدال المتغيرات البسيطة
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = escapeHtml(entry.getValue());
            html = html.replace("{{" + entry.getKey() + "}}", value);
        }

        // إزالة أي متغيرات متبقية لم تُعبَّأ
        html = removeUnresolvedPlaceholders(html);

        return html;
    }

    /** معالجة الأقسام التكرارية */
    private String renderSections(String html) {
        for (Map.Entry<String, List<Map<String, String>>> section : sections.entrySet()) {
            String sectionName = section.getKey();
            List<Map<String, String>> rows = section.getValue();
            StringBuilder rendered = new StringBuilder();

            // البحث عن بداية ونهاية القسم
            Pattern pattern = Pattern.compile(
                    "\\{\\{#" + Pattern.quote(sectionName) + "\\}\\}\\s*(.*?)\\s*\\{\\{/" + Pattern.quote(sectionName) + "\\}}",
                    Pattern.DOTALL
            );
            // The pattern is non-greedy and DOTALL, so a block may span lines and each occurrence
            // ends at the nearest end marker with the same name. Whitespace just inside the
            // markers is dropped.
            Matcher matcher = pattern.matcher(html);

            // ناتج هذه الحلقة لا يُستخدم؛ الاستبدال الفعلي يتم أدناه عبر replaceAll
            while (matcher.find()) {
                String rowTemplate = matcher.group(1);
                for (Map<String, String> row : rows) {
                    String rowHtml = rowTemplate;
                    for (Map.Entry<String, String> field : row.entrySet()) {
                        rowHtml = rowHtml.replace("{{" + field.getKey() + "}}",
                                escapeHtml(field.getValue()));
                    }
                    rendered.append(rowHtml).append("\n");
                }
                matcher.appendReplacement(rendered, Matcher.quoteReplacement(rendered.toString()));
                rendered = new StringBuilder(); // إعادة التهيئة لمنع التكرار
            }

            // استبدال كل قسم بالصفوف المُولَّدة
            html = pattern.matcher(html).replaceAll(match -> {
                // For each occurrence, the inner body is repeated once per row, in list order,
                // with a newline after each copy. For example, two rows give two copies, and an
                // empty list removes the block entirely.
                String rowTemplate = match.group(1);
                StringBuilder rowHtmlBuilder = new StringBuilder();
                for (Map<String, String> row : rows) {
                    String rowHtml = rowTemplate;
                    // Only keys present in this row are replaced, and each value is escaped before
                    // insertion.
                    for (Map.Entry<String, String> field : row.entrySet()) {
                        rowHtml = rowHtml.replace("{{" + field.getKey() + "}}",
                                escapeHtml(field.getValue()));
                    }
                    rowHtmlBuilder.append(rowHtml).append("\n");
                }
                // quoteReplacement keeps $ and backslashes in row data from being read by
                // replaceAll as group references.
                return Matcher.quoteReplacement(rowHtmlBuilder.toString());
            });
        }
        return html;
    }

    /** إزالة المتغيرات غير المُعبَّأة (لتنظيف الإخراج) */
    private String removeUnresolvedPlaceholders(String html) {
        // Matches any {{...}} that contains no closing brace, which also clears the markers of
        // sections that were never set. The body text of such a section stays in the output with
        // its own fields removed.
        return html.replaceAll("\\{\\{[^}]+}}", "");
    }

    /** حماية أساسية من XSS */
    private String escapeHtml(String value) {
        // & is replaced first so that the entities produced by the later replacements are not
        // escaped a second time.
        if (value == null) return "";
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
    }

    /** الحصول على مسار مجلد القوالب المخصّصة */
    public static Path getTemplateDir() {
        return templateDir;
    }

    /** إنشاء مجلد القوالب المخصّصة إن لم يكن موجوداً */
    public static void createTemplateDir() throws IOException {
        // createDirectories also creates missing parent folders and does nothing when the folder
        // already exists.
        Files.createDirectories(templateDir);
    }
}
