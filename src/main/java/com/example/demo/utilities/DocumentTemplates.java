/*
 * Turns a DocumentKind plus a map of field values into HTML for Arabic legal paperwork such as fee
 * contracts, powers of attorney, notices, memos, court filings, receipts and letters.
 * renderDocument first asks loadCustomTemplateHtml for a stored template keyed by the kind's
 * template id, and fills it directly when it has visible content. Otherwise it picks a built-in
 * body for the kind and wraps it with buildHtmlDocument, using the kind's display name as the
 * title. Filling is always the last step, one substitutePlaceholders call over the finished HTML
 * with the same data map, whichever path produced that HTML.
 */
package com.example.demo.utilities;

import com.example.demo.utilities.LegalDocumentTemplates.DocumentKind;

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
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * renderDocument is static, and everything it uses comes from its two arguments and
 * the helper calls. Two calls with the same kind and data can differ only if those helpers return
 * something different between the calls.
 *
 * تشكيل قوالب المستندات القانونية كملف PDF عربي RTL
 * باستخدام خط Amiri + تشكيل العربية (ICU).
 */
public class DocumentTemplates {

    // Builds the final HTML for a document kind and fills in its ${...} placeholders.
    public static String renderDocument(DocumentKind kind, Map<String, String> data) {
        // Allow both built-in and custom document templates.
        // Priority:
        // 1) Custom template (if exists and non-empty), otherwise
        // 2) Built-in template HTML included below.
        String customHtml = loadCustomTemplateHtml(kind.getTemplateId());
        // A custom template wins only when it has visible characters. Null, an empty string and
        // whitespace all fail this test, because trim() strips whitespace. For example, a stored
        // template of two spaces and a newline trims to empty, so the switch renders the built-in
        // body instead. A null kind never reaches this line, because kind.getTemplateId() above
        // already throws NullPointerException.
        if (customHtml != null && !customHtml.trim().isEmpty()) {
            // The custom HTML goes to substitutePlaceholders as it stands, skipping
            // buildHtmlDocument and the display-name title. Whatever page structure it needs must
            // already be in the stored text. The only values it can receive are those in data, the
            // same map the built-in bodies draw on.
            return substitutePlaceholders(customHtml, data);
        }

        // The empty-string start is required because the default branch assigns nothing. Without
        // it, the use of body in buildHtmlDocument below would not compile. With it, a kind that
        // has no case renders as a titled page with an empty body.
        String body = "";
        // The title comes from the kind itself, not from data, and only the built-in path uses it;
        // the custom path above returns before reaching this line.
        String title = kind.getDisplayName();
        // Each case replaces body with one fixed HTML string and puts no values in yet. Fields
        // appear as ${name} tokens, while runs of underscores and dotted lines are blanks for
        // handwriting and are not ${...} tokens. The same key can mean different parties in
        // different kinds, so check each case before reusing a key.
        switch (kind) {
            // Fee agreement between lawyer and client, with a parties table, a case preamble, the
            // scope of work, a three-row payment schedule, costs, obligations, termination and two
            // signature blocks. It reads currentDate, currentDateHijri, lawyerName, officeName,
            // clientName, clientNationalId, clientPhone, clientEmail, clientAddress, caseSubject,
            // caseType, caseNumber, caseYear, courtName, feeAmount, firstPayment and finalPayment.
            case FEES_CONTRACT -> {
                // Every operand in this chain is a string literal, so the whole chain is a
                // constant expression, and the same holds for the other cases. The middle payment
                // is a blank line, not a token. Nothing here adds firstPayment and finalPayment or
                // checks them against feeAmount; all three print exactly as supplied. officeName
                // fills three cells of the lawyer column, and courtName appears in both the
                // preamble and the scope list, so each key shows everywhere it is used.
                body = ""
                        + "<h1 class='doc-title'>عقد اتفاق أتعاب محاماة</h1>\n"
                        + "<p class='doc-intro'>إنه في يوم <strong>${currentDate}</strong> الموافق <strong>${currentDateHijri}</strong>، تم الاتفاق والتعاقد بكامل الأهلية المعتبرة شرعاً وقانوناً بين كل من:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>الطرف الأول (المحامي)</th><th>الطرف الثاني (الموكل)</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${lawyerName}</strong></td><td><strong>${clientName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهوية / الصفة</td><td>محامٍ مقبول للمرافعة — ${officeName}</td><td>رقم الهوية: ${clientNationalId}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>التواصل</td><td>${officeName}</td><td>هاتف: ${clientPhone} — ${clientEmail}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${officeName}</td><td>${clientAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>تمهيد:</h2>\n"
                        + "<p>حيث يرغب الطرف الثاني في توكيل الطرف الأول للمرافعة والمدافعة عنه في <strong>${caseSubject}</strong> (نوع القضية: ${caseType} — رقم ${caseNumber} لسنة ${caseYear} أمام ${courtName})، وحيث قَبِل الطرف الأول ذلك، فقد اتفق الطرفان على البنود التالية:</p>\n"

                        + "<h2 class='section-title'>البند الأول (موضوع العقد ونطاق العمل):</h2>\n"
                        + "<p>يلتزم الطرف الأول بالقيام بكافة الأعمال القانونية اللازمة للدفاع عن مصالح الطرف الثاني، وتشمل على سبيل المثال لا الحصر:</p>\n"
                        + "<ol>\n"
                        + "  <li>دراسة مستندات القضية وإبداء الرأي القانوني بشأنها.</li>\n"
                        + "  <li>صياغة المذكرات واللوائح وتقديمها في المواعيد القانونية.</li>\n"
                        + "  <li>الحضور والمرافعة أمام ${courtName} بجميع جلساتها ودرجاتها المتفق عليها.</li>\n"
                        + "  <li>متابعة القرارات واستلام صور الأحكام والمستندات الرسمية.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>البند الثاني (قيمة الأتعاب وطريقة السداد):</h2>\n"
                        + "<p>اتفق الطرفان على أن تكون أتعاب الطرف الأول الإجمالية مبلغاً وقدره <strong>${feeAmount}</strong>، تُسدد وفق الجدول التالي:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>الدفعة</th><th>ميعاد الاستحقاق</th><th>المبلغ</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الدفعة المقدمة</td><td>عند التوقيع على هذا العقد</td><td><strong>${firstPayment}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الدفعة الوسطى</td><td>عند حجز القضية للحكم</td><td>____________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>الدفعة النهائية</td><td>عند صدور الحكم</td><td><strong>${finalPayment}</strong></td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>البند الثالث (المصاريف والرسوم):</h2>\n"
                        + "<p>يتحمل الطرف الثاني وحده كافة الرسوم القضائية ومصاريف الانتقال وأتعاب الخبراء والترجمة وأي مصاريف إجرائية أخرى، ولا تدخل أي منها ضمن الأتعاب المتفق عليها أعلاه، وتُسدد مقدماً عند الطلب.</p>\n"

                        + "<h2 class='section-title'>البند الرابع (التزامات الطرفين):</h2>\n"
                        + "<ol>\n"
                        + "  <li>يلتزم الطرف الثاني بتقديم كافة المستندات والبيانات الصحيحة اللازمة لسير القضية فور طلبها.</li>\n"
                        + "  <li>يلتزم الطرف الثاني بإخطار الطرف الأول بأي مستجدات أو إعلانات قضائية تصل إليه خلال 48 ساعة.</li>\n"
                        + "  <li>يلتزم الطرف الأول ببذل العناية المهنية المعتادة وإطلاع موكله على سير القضية أولاً بأول.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>البند الخامس (إنهاء العقد):</h2>\n"
                        + "<p>يحق لأي من الطرفين إنهاء هذا العقد بإخطار كتابي قبل خمسة عشر يوماً، مع استحقاق الطرف الأول لأتعاب الأعمال المنجزة حتى تاريخ الإنهاء، والتزامه بتسليم ملف القضية ومستنداتها للطرف الثاني.</p>\n"

                        + "<h2 class='section-title'>البند السادس (أحكام عامة):</h2>\n"
                        + "<p>حُرر هذا العقد من نسختين أصليتين بيد كل طرف نسخة للعمل بموجبها، وتختص محكمة ________________ بنظر أي نزاع ينشأ عن تفسير هذا العقد أو تنفيذه.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف الأول (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف الثاني (الموكل)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Power of attorney signed only by the client. It holds client details in a
            // four-column table, lawyer and case details, the grant of representation, a numbered
            // list of powers, the duration, and a signature block plus an attestation block. It
            // reads clientName, clientNationalId, clientPhone, clientEmail, clientAddress,
            // lawyerName, officeName, caseSubject, caseType, caseNumber, caseYear, courtName,
            // clientRole, opponentRole, opponentNames, currentDate and currentDateHijri.
            case POWER_OF_ATTORNEY -> {
                // The address row uses colspan='3' so that it lines up under the four-column
                // header; changing the header's column count means changing that span too.
                // lawyerName appears twice, in the table and in the grant sentence. The
                // attestation block holds no tokens, so its authority, signature and seal lines
                // always stay blank.
                body = ""
                        + "<h1 class='doc-title'>توكيل رسمي خاص في القضايا</h1>\n"
                        + "<p class='doc-intro'>أنا الموقع أدناه، بكامل أهليتي القانونية والشرعية للتصرف، أُقر وأنا بكامل قواي العقلية بما يلي:</p>\n"

                        + "<h2 class='section-title'>أولاً: بيانات الموكِّل</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>اسم الموكل</td><td><strong>${clientName}</strong></td><td class='info-lbl'>رقم الهوية</td><td><strong>${clientNationalId}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم الهاتف</td><td>${clientPhone}</td><td class='info-lbl'>البريد الإلكتروني</td><td>${clientEmail}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td colspan='3'>${clientAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: بيانات الوكيل والقضية</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><td class='info-lbl'>اسم الوكيل (المحامي)</td><td><strong>${lawyerName}</strong> — ${officeName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>موضوع التوكيل</td><td><strong>${caseSubject}</strong> (النوع: ${caseType})</td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم القضية</td><td><strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> أمام <strong>${courtName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>صفة الموكل / الخصم</td><td>${clientRole} / ${opponentRole} — الخصم: ${opponentNames}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p>قد وكلت وعيّنت الأستاذ المحامي/ <strong>${lawyerName}</strong> لينوب عني ويمثلني أمام كافة المحاكم بمختلف درجاتها وأنواعها (ابتدائي، استئناف، نقض/تمييز)، وأمام جهات التحقيق والنيابات، والجهات الحكومية والإدارية وأقسام الشرطة والشهر العقاري، في كل ما يتعلق بالقضية المذكورة أعلاه.</p>\n"

                        + "<h2 class='section-title'>ثالثاً: نطاق الصلاحيات</h2>\n"
                        + "<p>للوكيل الحق في مباشرة الصلاحيات التالية كلها أو بعضها:</p>\n"
                        + "<ol>\n"
                        + "  <li>الحضور والمرافعة والمدافعة وتقديم المذكرات واللوائح والمستندات.</li>\n"
                        + "  <li>تقديم الاعتراضات والتظلمات والطعون بكافة أنواعها وفي مواعيدها.</li>\n"
                        + "  <li>استلام القرارات والأحكام وصورها الرسمية والتنفيذية.</li>\n"
                        + "  <li>الصلح والإقرار والتحكيم وقبول الأحكام أو الطعن عليها حسب مصلحة الدعوى.</li>\n"
                        + "  <li>توكيل الغير وإنابة الزملاء المحامين في أي من الصلاحيات السابقة.</li>\n"
                        + "  <li>التوقيع نيابة عني أمام الجهات الرسمية في كل ما تقتضيه مصلحة القضية.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>رابعاً: مدة التوكيل وإنهاؤه</h2>\n"
                        + "<p>يسري هذا التوكيل اعتباراً من تاريخ تحريره ويظل سارياً حتى انتهاء القضية موضوعه بجميع درجاتها أو إلغائه كتابياً من الموكِّل، ولا يجوز للوكيل التنازل عنه للغير إلا في حدود الإنابة المذكورة.</p>\n"
                        + "<p class='declaration'>وهذا توكيل رسمي مني بذلك، حُرر بتاريخ ${currentDate} الموافق ${currentDateHijri}، وأنا مسؤول عنه مسؤولية كاملة.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الموكِّل</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>التصديق والتوثيق</span><br/>"
                        + "<span class='sig-line'>الجهة: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Formal notice served through a bailiff for the client. It covers the requesting
            // party, with the lawyer's office as chosen domicile, then the served party, the
            // facts, the demand, a warning of legal steps, and signatures for the requester and
            // the bailiff. It reads clientName, clientAddress, lawyerName, officeName,
            // opponentNames, opponentAddress, opponentRole, caseSubject and claimAmount.
            case FORMAL_NOTICE -> {
                // This kind uses no date token. The service date, the bailiff's court, the amount
                // in words and the number of days allowed for payment are all blank lines.
                // opponentNames is a single token printed once, so several opponents show only in
                // the form the caller joined them into that one value.
                body = ""
                        + "<h1 class='doc-title'>إنذار رسمي على يد محضر</h1>\n"
                        + "<p class='doc-intro'>بناءً على طلب السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ومحله المختار مكتب الأستاذ المحامي/ <strong>${lawyerName}</strong> — ${officeName}.</p>\n"
                        + "<p class='doc-intro'>أنا المحضر بمحكمة ________________ قد انتقلت في تاريخه وأعلنت:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>المنذَر إليه</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${opponentNames}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${opponentAddress}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>الصفة</td><td>${opponentRole}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>أولاً: الوقائع والموضوع</h2>\n"
                        + "<p>ينذر المنذِرُ المنذَرَ إليه بأنه بموجب العلاقة المبرمة بينهما بشأن <strong>${caseSubject}</strong>، ترتب في ذمة المنذَر إليه التزام بأداء مبلغ وقدره <strong>${claimAmount}</strong> (________________________)، وحيث امتنع المنذَر إليه عن الوفاء بالتزامه دون وجه حق رغم المطالبات الودية المتكررة.</p>\n"

                        + "<h2 class='section-title'>ثانياً: المطلوب إنذاره به</h2>\n"
                        + "<p>فإن المنذِر ينذر المنذَرَ إليه بضرورة المبادرة إلى الوفاء الكامل بالمبلغ المذكور خلال مدة أقصاها (___) يوماً من تاريخ تسلمه هذا الإنذار، وذلك بالسداد (نقداً / بموجب شيك مقبول الدفع / بتحويل بنكي) على العنوان المبين أعلاه أو بمكتب وكيل المنذِر.</p>\n"

                        + "<h2 class='section-title'>ثالثاً: التنبيه بالإجراءات</h2>\n"
                        + "<p>يُنبه المنذِر على المنذَر إليه بأنه في حال انقضاء الأجل المذكور دون وفاء، سيضطر آسفاً إلى اتخاذ كافة الإجراءات القانونية والقضائية الكفيلة بحفظ حقوقه، وتشمل:</p>\n"
                        + "<ol>\n"
                        + "  <li>إقامة الدعوى القضائية للمطالبة بالأصل والفوائد القانونية من تاريخ الاستحقاق.</li>\n"
                        + "  <li>المطالبة بالتعويض عن الأضرار المادية والأدبية المترتبة على التأخير.</li>\n"
                        + "  <li>تحميل المنذَر إليه كامل المصاريف القضائية وأتعاب المحاماة.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>وهذا إنذار رسمي من المنذِر بذلك، وتسلم المنذَر إليه صورة منه للعلم والعمل بموجبه خلال الأجل المحدد.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الطالب (المنذِر)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع المحضر</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Defence memo to a court. It holds a case table, a parties line, the facts, three
            // numbered defences with blank legal grounds, a table of supporting documents, final
            // requests, and a single signature block for the lawyer. It reads courtName,
            // circuitName, caseNumber, caseYear, caseType, clientName, clientRole, opponentNames,
            // opponentRole, lawyerName and officeName, and no date token.
            case LEGAL_MEMO -> {
                // Client and opponent names and roles each appear twice, in the table and in the
                // memo-parties paragraph. Wording changes to how parties are shown have to be made
                // in both places. caseNumber and caseYear print in one cell, separated by a slash
                // with spaces around it.
                body = ""
                        + "<h1 class='doc-title'>مذكرة بدفاع</h1>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>المحكمة</td><td><strong>${courtName}</strong></td><td class='info-lbl'>الدائرة</td><td><strong>${circuitName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم القضية</td><td><strong>${caseNumber} / ${caseYear}</strong></td><td class='info-lbl'>نوع القضية</td><td><strong>${caseType}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>مقدمة من</td><td><strong>${clientName}</strong> (بصفته: ${clientRole})</td><td class='info-lbl'>ضـد</td><td><strong>${opponentNames}</strong> (بصفته: ${opponentRole})</td></tr>\n"
                        + "    <tr><td class='info-lbl'>وكيل مقدمها</td><td colspan='3'>الأستاذ/ <strong>${lawyerName}</strong> — ${officeName}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p class='memo-parties'>مقدمة من: السيد/ <strong>${clientName}</strong> (بصفته: ${clientRole})<br/>ضـد: السيد/ <strong>${opponentNames}</strong> (بصفته: ${opponentRole})</p>\n"

                        + "<h2 class='section-title'>أولاً: الوقائع</h2>\n"
                        + "<p>تتلخص وقائع هذه الدعوى — والحق فيها لمقدم المذكرة — فيما يلي:</p>\n"
                        + "<ol>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثانياً: الدفاع والدفوع</h2>\n"
                        + "<p>يؤسس الدفاع دفوعه على الأوجه القانونية التالية، ويلتمس من الهيئة الموقرة التفضل ببحثها:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>الدفع الأول (شكلي):</strong> __________________________________________________________<br/>السند: نص المادة (____) من قانون ________________.</li>\n"
                        + "  <li><strong>الدفع الثاني (موضوعي):</strong> _______________________________________________________<br/>السند: نص المادة (____) من قانون ________________ وما استقر عليه قضاء النقض.</li>\n"
                        + "  <li><strong>الدفع الثالث (احتياطي):</strong> ______________________________________________________<br/>السند: ________________________________________________.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثالثاً: المستندات المؤيدة</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>م</th><th>بيان المستند</th><th>وجه الدلالة</th></tr>\n"
                        + "    <tr><td>1</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>2</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>3</td><td>________________</td><td>________________</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>رابعاً: الطلبات الختامية</h2>\n"
                        + "<p>بناءً على ما تقدم من وقائع وأسانيد، يلتمس الدفاع من عدالة الهيئة الموقرة القضاء بالآتي:</p>\n"
                        + "<ol>\n"
                        + "  <li>بقبول الدفوع شكلاً وفي الموضوع بـ __________________________________________________.</li>\n"
                        + "  <li>بإلزام الخصم بالمصاريف القضائية وأتعاب المحاماة.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مع حفظ كافة الحقوق الأخرى للموكل أياً كانت، وتفضلوا بقبول وافر الاحترام.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>وكيل الموكل (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Statement of claim that opens a lawsuit. It gives the court and circuit, the
            // claimant with the lawyer's office as chosen domicile, the defendant table, the
            // subject and claimed value, facts, legal grounds, a document list, the summons with
            // its requests, and signatures for the lawyer and the bailiff. It reads courtName,
            // circuitName, clientName, clientAddress, lawyerName, opponentNames, opponentRole,
            // opponentAddress, caseSubject and claimAmount.
            case CASE_FILING -> {
                // No caseNumber, caseYear or date token appears here. The hearing day and date,
                // the court's location and the article numbers are blank lines. claimAmount fills
                // both the subject paragraph and the second final request, and courtName fills
                // both the heading and the summons, so each value prints the same in both spots.
                body = ""
                        + "<h1 class='doc-title'>صحيفة افتتاح دعوى</h1>\n"
                        + "<p class='doc-intro'>أمام محكمة: <strong>${courtName}</strong> الموقرة — الدائرة: <strong>${circuitName}</strong></p>\n"
                        + "<p class='doc-intro'>بناءً على طلب السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ومحله المختار مكتب الأستاذ/ <strong>${lawyerName}</strong>.</p>\n"
                        + "<p class='doc-intro'>أنا المحضر بمحكمة ________________ قد انتقلت في تاريخه وأعلنت:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>المدعَى عليه</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${opponentNames}</strong> (بصفته: ${opponentRole})</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${opponentAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>أولاً: موضوع الدعوى وطلباتها</h2>\n"
                        + "<p>بموجب هذه الصحيفة يرفع الطالب دعواه طالباً الحكم له بـ <strong>${caseSubject}</strong> بقيمة إجمالية قدرها <strong>${claimAmount}</strong>، استناداً إلى الوقائع والأسانيد التالية.</p>\n"

                        + "<h2 class='section-title'>ثانياً: الوقائع</h2>\n"
                        + "<ol>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثالثاً: الأسانيد القانونية</h2>\n"
                        + "<p>تستند هذه الدعوى إلى نصوص المواد (____، ____) من قانون ________________، وما جرى عليه العمل القضائي في هذا الشأن، فضلاً عن المستندات المؤيدة المرفقة.</p>\n"

                        + "<h2 class='section-title'>رابعاً: المستندات المؤيدة للدعوى</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>م</th><th>بيان المستند</th><th>عدد الأوراق</th></tr>\n"
                        + "    <tr><td>1</td><td>________________</td><td>____</td></tr>\n"
                        + "    <tr><td>2</td><td>________________</td><td>____</td></tr>\n"
                        + "    <tr><td>3</td><td>________________</td><td>____</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>بناءً عليه:</h2>\n"
                        + "<p>أنا المحضر سالف الذكر قد سلمت المعلن إليه صورة من هذه الصحيفة وكلفته بالحضور أمام محكمة <strong>${courtName}</strong> الكائن مقرها في ________________، وذلك بجلستها المنعقدة صباح يوم ________________ الموافق ________________، ليسمع الحكم عليه بالطلبات الآتية:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>أولاً (شكلاً):</strong> بقبول الدعوى شكلاً لاستيفائها أوضاعها القانونية.</li>\n"
                        + "  <li><strong>ثانياً (موضوعاً):</strong> بإلزام المدعَى عليه بأن يؤدي للطالب مبلغ <strong>${claimAmount}</strong> مع الفوائد القانونية من تاريخ الاستحقاق.</li>\n"
                        + "  <li><strong>ثالثاً:</strong> بإلزامه بالمصاريف القضائية وأتعاب المحاماة.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مع حفظ كافة حقوق الطالب الأخرى أياً كانت.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>وكيل المدعي (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع المحضر</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Appeal statement with its grounds. It covers the heading to the appeal court, the
            // appellant and respondent, a table describing the judgment under appeal, three
            // numbered grounds, final requests and the lawyer's signature. It reads courtName,
            // circuitName, caseNumber, caseYear, currentDate, clientName, clientAddress,
            // lawyerName, opponentNames and opponentAddress.
            case APPEAL_MEMO -> {
                // One courtName value fills both the appeal-court heading and the issuing-court
                // row, so the two always show the same name. The filing-date row prints
                // currentDate next to fixed wording saying the filing is within the legal
                // deadline. That wording is plain text; no deadline is computed or compared here.
                // The hearing date and the ruling text are blanks.
                body = ""
                        + "<h1 class='doc-title'>تقرير استئناف ومذكرة بأسبابه</h1>\n"
                        + "<p class='doc-intro'>أمام محكمة استئناف: <strong>${courtName}</strong> الموقرة</p>\n"
                        + "<p class='doc-intro'>مقدم من المستأنف: السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ومحله المختار مكتب الأستاذ/ <strong>${lawyerName}</strong>.</p>\n"
                        + "<p class='doc-intro'>ضـد المستأنف ضده: السيد/ <strong>${opponentNames}</strong>، المقيم في: ${opponentAddress}.</p>\n"

                        + "<h2 class='section-title'>أولاً: بيان الحكم المستأنف</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>المحكمة مصدرة الحكم</td><td>${courtName} — الدائرة: ${circuitName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم القضية</td><td><strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ الجلسة</td><td>________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>منطوق الحكم</td><td>________________________________________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ إيداع التقرير</td><td>${currentDate} (داخل الميعاد القانوني)</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: أسباب الاستئناف</h2>\n"
                        + "<p>يستند المستأنف في طعنه إلى الأسباب الجوهرية التالية، التي تنال من سلامة الحكم المستأنف وتوجب إلغاءه:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>السبب الأول — الخطأ في تطبيق القانون وتأويله:</strong> ________________________________________________<br/>حيث خالف الحكم نص المادة (____) من قانون ________________ حين ________________________________.</li>\n"
                        + "  <li><strong>السبب الثاني — القصور في التسبيب والفساد في الاستدلال:</strong> __________________________________________<br/>حيث أغفل الحكم الرد على ________________________________ رغم جوهريته في النزاع.</li>\n"
                        + "  <li><strong>السبب الثالث — الإخلال بحق الدفاع:</strong> _____________________________________________________________<br/>حيث التفتت المحكمة عن المستند/الدفع المقدم بجلسة ________________ دون بحث أو رد.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثالثاً: الطلبات الختامية</h2>\n"
                        + "<p>يلتمس المستأنف من عدالة المحكمة الموقرة الحكم بالآتي:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>شكلاً:</strong> بقبول الاستئناف شكلاً لتقديمه في الميعاد القانوني واستيفائه أوضاعه.</li>\n"
                        + "  <li><strong>موضوعاً:</strong> بإلغاء الحكم المستأنف والقضاء مجدداً بـ ________________________________________________.</li>\n"
                        + "  <li>بإلزام المستأنف ضده بالمصاريف القضائية وأتعاب المحاماة عن درجتي التقاضي.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مع حفظ كافة حقوق المستأنف الأخرى، وتفضلوا بقبول وافر الاحترام.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>وكيل المستأنف (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Request to a court's enforcement office to enforce a judgment. It holds the
            // addressee, the requester and the lawyer, the party to be enforced against, a table
            // for the enforceable judgment, a list of enforcement steps, an attachments note and
            // the lawyer's signature. It reads courtName, clientName, clientAddress, lawyerName,
            // opponentNames, opponentAddress, caseNumber, caseYear and claimAmount.
            case EXECUTION_REQUEST -> {
                // claimAmount prints as the adjudged sum, followed by fixed text adding costs and
                // interest; nothing computes those extras. The judgment date, the date of the
                // enforcement formula and the ruling text are blank lines, and no date token is
                // used. courtName appears in both the addressee line and the judgment row.
                body = ""
                        + "<h1 class='doc-title'>طلب تنفيذ حكم قضائي</h1>\n"
                        + "<p class='doc-intro'>إلى السيد الأستاذ/ مدير إدارة التنفيذ بمحكمة <strong>${courtName}</strong> الموقر — تحية طيبة وبعد،،</p>\n"
                        + "<p class='doc-intro'>مقدمه لسيادتكم طالب التنفيذ: السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ووكيله الأستاذ المحامي/ <strong>${lawyerName}</strong>.</p>\n"
                        + "<p class='doc-intro'>ضـد المنفذ ضده: السيد/ <strong>${opponentNames}</strong>، المقيم في: ${opponentAddress}.</p>\n"

                        + "<h2 class='section-title'>أولاً: بيانات السند التنفيذي</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الدعوى الصادر فيها الحكم</td><td>رقم <strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> — ${courtName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ صدور الحكم</td><td>________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ تذييله بالصيغة التنفيذية</td><td>________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>منطوق الحكم</td><td>________________________________________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>المبلغ المحكوم به</td><td><strong>${claimAmount}</strong> بالإضافة إلى المصاريف والفوائد القانونية</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: الإجراءات المطلوب اتخاذها</h2>\n"
                        + "<p>يلتمس طالب التنفيذ من سيادتكم التكرم باتخاذ الإجراءات التنفيذية اللازمة ضد المنفذ ضده لاستيفاء المبالغ المحكوم بها، وذلك على النحو التالي:</p>\n"
                        + "<ol>\n"
                        + "  <li>إعلان المنفذ ضده بالسند التنفيذي والتنبيه عليه بالوفاء خلال المهلة القانونية.</li>\n"
                        + "  <li>توقيع الحجز التحفظي والتنفيذي على أموال المنفذ ضده المنقولة والعقارية وحساباته البنكية في حدود الدين.</li>\n"
                        + "  <li>بيع المحجوزات بالمزاد العلني وفق الإجراءات المقررة قانوناً واستيفاء الدين من حصيلته.</li>\n"
                        + "  <li>اتخاذ كافة التدابير القانونية اللازمة لإتمام التنفيذ الجبري حتى تمام الاستيفاء.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مرفق طيه: أصل السند التنفيذي + صورة التوكيل + صورة إثبات شخصية طالب التنفيذ.<br/>وتفضلوا بقبول وافر الاحترام والتقدير.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>مقدمه لسيادتكم (وكيل طالب التنفيذ)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Acknowledgment of debt and promise to pay, in the debtor's first person. It holds
            // the debtor's details, the acknowledged sum, a three-instalment schedule, terms, and
            // signatures for the debtor and two witnesses. It reads clientName, clientNationalId,
            // clientPhone, clientAddress, claimAmount, opponentNames, caseSubject, currentDate and
            // currentDateHijri.
            case DEBT_ACKNOWLEDGMENT -> {
                // Here clientName is the debtor who signs and opponentNames is the creditor, while
                // caseSubject prints as what the debt is owed for. The instalment rows are all
                // blank lines, so the schedule is never split out of claimAmount. The amount in
                // words and the competent court are also left for handwriting.
                body = ""
                        + "<h1 class='doc-title'>إقرار بمديونية والتزام بالسداد</h1>\n"
                        + "<p class='doc-intro'>أنا الموقع أدناه، بكامل أهليتي القانونية والشرعية، أُقر وأعترف طوعاً واختياراً دون إكراه أو ضغط من أحد بما يلي:</p>\n"

                        + "<h2 class='section-title'>أولاً: بيانات المُقِر (المدين)</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${clientName}</strong></td><td class='info-lbl'>رقم الهوية</td><td><strong>${clientNationalId}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهاتف</td><td>${clientPhone}</td><td class='info-lbl'>العنوان</td><td>${clientAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: موضوع الإقرار</h2>\n"
                        + "<p>أُقر بأن ذمتي المالية مشغولة بمبلغ وقدره <strong>${claimAmount}</strong> (________________________ فقط لا غير) لصالح السيد/ <strong>${opponentNames}</strong>، وذلك مقابل <strong>${caseSubject}</strong>، وأن هذا المبلغ حال الأداء ومستحق السداد.</p>\n"

                        + "<h2 class='section-title'>ثالثاً: جدول السداد المتفق عليه</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>القسط</th><th>ميعاد الاستحقاق</th><th>المبلغ</th></tr>\n"
                        + "    <tr><td>القسط الأول</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>القسط الثاني</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>القسط الأخير</td><td>________________</td><td>________________</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>رابعاً: الشروط والأحكام</h2>\n"
                        + "<ol>\n"
                        + "  <li>أتعهد بسداد الأقساط في مواعيدها دون تأخير، ويُعتبر التأخر عن أي قسط إخلالاً يستوجب حلول باقي الأقساط دفعة واحدة.</li>\n"
                        + "  <li>أتعهد بإخطار الدائن كتابياً بأي تغيير في عنواني أو بيانات التواصل خلال أسبوع من حدوثه.</li>\n"
                        + "  <li>يُعد هذا الإقرار سنداً صحيحاً لإثبات المديونية، ولا يخل بأي ضمانات أو سندات أخرى بيد الدائن.</li>\n"
                        + "  <li>تختص محكمة ________________ بنظر أي نزاع ينشأ عن هذا الإقرار.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>وهذا إقرار مني بذلك حُرر بتاريخ ${currentDate} الموافق ${currentDateHijri}، وأنا مسؤول عنه مسؤولية كاملة.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع المُقِر</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الشاهد الأول</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الشاهد الثاني</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Trust receipt in which the signer confirms holding a sum in trust, to deliver to a
            // person left blank. It has an opening statement, the recipient's details, the
            // undertaking, and signatures for the recipient and one witness. It reads
            // opponentNames, claimAmount, clientName, clientNationalId, clientPhone,
            // clientAddress, currentDate and currentDateHijri.
            case TRUST_RECEIPT -> {
                // clientName is the person who received and holds the money, and opponentNames is
                // the person who handed it over. claimAmount and currentDate each appear twice,
                // once in the text and once in the table, so one entry in data fills both places.
                // The undertaking's reference to a statute article is fixed text that data never
                // touches.
                body = ""
                        + "<h1 class='doc-title'>إيصال أمانة</h1>\n"
                        + "<p class='doc-intro'>استلمت أنا الموقع أدناه من السيد/ <strong>${opponentNames}</strong> مبلغاً وقدره <strong>${claimAmount}</strong> (________________________ فقط لا غير)، وذلك على سبيل الأمانة لتوصيله وتسليمه إلى السيد/ ________________________ المقيم في ________________________.</p>\n"

                        + "<h2 class='section-title'>بيانات مستلم المبلغ (المُقِر)</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${clientName}</strong></td><td class='info-lbl'>رقم الهوية</td><td><strong>${clientNationalId}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهاتف</td><td>${clientPhone}</td><td class='info-lbl'>العنوان</td><td>${clientAddress}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>المبلغ المستلم</td><td><strong>${claimAmount}</strong></td><td class='info-lbl'>تاريخ الاستلام</td><td>${currentDate}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>التعهد والالتزام</h2>\n"
                        + "<p>أتعهد بتسليم المبلغ المذكور كاملاً إلى من عُيّن له الاستلام فور طلبه، وأقر بأن المبلغ أمانة في ذمتي لا يحق لي التصرف فيه بأي وجه، وأن امتناعي عن رده عند الطلب يُعد تبديداً وخيانة للأمانة أتحمل عنه المسؤولية الجنائية والمدنية المقررة قانوناً، ومنها العقوبة المنصوص عليها في المادة (341) من قانون العقوبات.</p>\n"

                        + "<p class='declaration'>وهذا إيصال مني بذلك حُرر بتاريخ ${currentDate} الموافق ${currentDateHijri}، والله على ما أقول شهيد.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع المستلم (المُقِر)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والبصمة: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الشاهد</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Record of documents handed from the client to the lawyer. It has a date line, a
            // two-party table, the case reference, a four-row document list, obligations and two
            // signature blocks. It reads currentDate, currentDateHijri, clientName, clientPhone,
            // clientAddress, lawyerName, officeName, caseNumber, caseYear, caseSubject and
            // courtName.
            case HANDOVER_MINUTES -> {
                // The client is always the handing party and the lawyer the receiving one. The
                // receiving column has no phone or address keys of its own, so officeName fills
                // both of those cells. The document rows are blank, and each follows the five-cell
                // header; adding a row means copying that pattern so the columns stay aligned.
                body = ""
                        + "<h1 class='doc-title'>محضر استلام وتسليم مستندات</h1>\n"
                        + "<p class='doc-intro'>إنه في يوم <strong>${currentDate}</strong> الموافق <strong>${currentDateHijri}</strong>، تم تحرير هذا المحضر بين كل من:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>الطرف المُسلِّم</th><th>الطرف المستلِم</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${clientName}</strong></td><td><strong>${lawyerName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهاتف</td><td>${clientPhone}</td><td>${officeName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${clientAddress}</td><td>${officeName}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p>وذلك بمناسبة القضية رقم <strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> بموضوع <strong>${caseSubject}</strong> أمام <strong>${courtName}</strong>.</p>\n"

                        + "<h2 class='section-title'>أولاً: المستندات المسلَّمة</h2>\n"
                        + "<p>استلم الطرف المستلِم من الطرف المُسلِّم المستندات التالية بحالتها المبينة قرين كل منها:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>م</th><th>بيان المستند</th><th>عدد الأوراق</th><th>أصل / صورة</th><th>ملاحظات</th></tr>\n"
                        + "    <tr><td>1</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "    <tr><td>2</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "    <tr><td>3</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "    <tr><td>4</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: الأحكام والالتزامات</h2>\n"
                        + "<ol>\n"
                        + "  <li>يقر الطرف المستلِم باستلام المستندات المبينة أعلاه، ويلتزم بالمحافظة عليها واستخدامها في الغرض المخصص لها فقط.</li>\n"
                        + "  <li>يلتزم المستلِم برد أصول المستندات إلى المُسلِّم فور انتهاء الغرض منها أو عند الطلب.</li>\n"
                        + "  <li>أي مستندات إضافية تُسلَّم لاحقاً تُضاف بملحق يُوقَّع من الطرفين ويُعتبر جزءاً من هذا المحضر.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>حُرر هذا المحضر من نسختين أصليتين بيد كل طرف نسخة للعمل بموجبها.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف المُسلِّم</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف المستلِم</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Formal letter from the lawyer for the client. It has a table with the date,
            // addressee and subject, a body referring to the case with three blank points, a reply
            // deadline in days left blank, and a signature block. It reads currentDate,
            // currentDateHijri, caseSubject, clientName, clientPhone, caseNumber, caseYear,
            // caseType, courtName and lawyerName.
            case GENERAL_LETTER -> {
                // caseSubject is used as the letter's subject line. The office line under the
                // signature is fixed text rather than ${officeName}, so it stays the same whatever
                // data holds, unlike the officeName token that other kinds use. The addressee is a
                // blank line, never a token.
                body = ""
                        + "<h1 class='doc-title'>خطاب رسمي</h1>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><td class='info-lbl'>التاريخ</td><td><strong>${currentDate}</strong> الموافق ${currentDateHijri}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>إلى السيد / الجهة</td><td><strong>________________________</strong> المحترم</td></tr>\n"
                        + "    <tr><td class='info-lbl'>الموضوع</td><td><strong>${caseSubject}</strong></td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p class='doc-intro'>تحية طيبة وبعد،،</p>\n"
                        + "<div class='letter-body'>\n"
                        + "  <p>بالإشارة إلى الموضوع أعلاه، وبصفتنا وكلاء عن السيد/ <strong>${clientName}</strong> (هاتف: ${clientPhone}) بموجب القضية رقم <strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> (النوع: ${caseType} — المحكمة: ${courtName})، نود إحاطتكم علماً بما يلي:</p>\n"
                        + "  <ol>\n"
                        + "    <li>__________________________________________________________________________________.</li>\n"
                        + "    <li>__________________________________________________________________________________.</li>\n"
                        + "    <li>__________________________________________________________________________________.</li>\n"
                        + "  </ol>\n"
                        + "  <p>وعليه نرجو من سيادتكم التكرم باتخاذ اللازم، وإفادتنا كتابياً خلال مدة أقصاها (___) يوماً من تاريخه.</p>\n"
                        + "  <p>شاكرين ومقدرين لكم حسن تعاونكم الدائم.</p>\n"
                        + "</div>\n"

                        + "<p class='declaration'>وتفضلوا بقبول خالص الاحترام والتقدير،،</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>مقدمه لسيادتكم</span><br/>"
                        + "<span class='sig-line'>الأستاذ المحامي: <strong>${lawyerName}</strong></span><br/>"
                        + "<span class='sig-line'>عن مكتب ExampleLaw للمحاماة</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Any kind without its own case lands here and leaves body empty. It still gets a
            // titled wrapper and the substitution pass, so a DocumentKind constant added without a
            // case renders as a blank page instead of raising an error.
            default -> {
            }
        }

        // Wrapping comes before substitution, so the single substitutePlaceholders call receives
        // the whole page built by buildHtmlDocument, not just the body. For example, for
        // TRUST_RECEIPT with no custom template, the wrapped page with the receipt body, including
        // both claimAmount tokens, is passed in this one call with data.
        return substitutePlaceholders(buildHtmlDocument(title, body), data);
    }

    /**
     * Used by every database method to record SQLExceptions instead of rethrowing them.
     */
    private static final Logger log = LoggerFactory.getLogger(DocumentTemplates.class);

    // ثوابت التصميم الرسمي
    /**
     * Shared palette for headings, body text and muted metadata lines, used by every builder
     * method below.
     *
     * RGB 30, 58, 138 is the same shade as #1e3a8a in the HTML stylesheet, so PDF headings and
     * HTML titles share one accent colour.
     */
    private static final DeviceRgb accentColor = new DeviceRgb(30, 58, 138);   // أزرق داكن
    private static final DeviceRgb textColor = new DeviceRgb(15, 23, 42);     // رمادي داكن
    private static final DeviceRgb mutedColor = new DeviceRgb(71, 85, 105);    // رمادي رسمي
    private static final DeviceRgb lightBgColor = new DeviceRgb(248, 250, 252); // أبيض مزرق فاتح
    private static final DeviceRgb borderColor = new DeviceRgb(203, 213, 225);
    private static final DeviceRgb stripeColor = new DeviceRgb(241, 245, 249);
    private static final DeviceRgb footerColor = new DeviceRgb(148, 163, 184);

    /**
     * Gives file names a sortable second-resolution stamp, so repeated generations for the same
     * trial name get distinct base names.
     */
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
        /**
         * Created empty and final, so clauses are added to this one list in place and keep their
         * insertion order.
         */
        final List<Clause> clauses = new ArrayList<>();
    }

    static String stripTags(String html) {
        String text = tagPattern.matcher(html).replaceAll(" ");
        text = decodeHtmlEntities(text);
        return whitespacePattern.matcher(text).replaceAll(" ").strip();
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
        // إزالة الأنماط والسكربتات ووسوم فتح غلاف المحتوى وأغلفة الأطراف
        body = body.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ");
        body = body.replaceAll(
                "(?is)<div[^>]*class=['\"][^'\"]*(document-content|letter-body|parties|party-box|opponent-box-full|memo-parties)['\"][^>]*>",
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
            String tag = m.group(1).toLowerCase(Locale.ROOT);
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
            if ("h1".equals(tag)) kind = "TITLE";
            else if ("h2".equals(tag) || "h3".equals(tag) || "h4".equals(tag)) kind = "HEADING";
            else if ("li".equals(tag)) {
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
        return sb.toString().replace("&amp;", "&");
    }

    /**
     * One parsed content block. Kind selects the rendering branch, items hold cells or signer
     * names, header marks a table header row, and number is the list ordinal used by OL.
     */
    private static final class Clause {
        final String kind;       // TITLE, HEADING, PARA, ITEM, OL, ROW, SIG
        final String text;       // النص المجرد
        final List<String> items; // خلايا صف الجدول أو عناصر حقل التوقيع المدمج
        final boolean header;    // صف جدول فيه خلية رأس <th>
        final int number;        // رقم العنصر داخل قائمة <ol>
        /**
         * Simple blocks carry only kind and text, with no items, no header flag and number 0.
         */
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

    /*
     * Turns HTML-like document content into a styled right-to-left A4 PDF and returns the written
     * file. The content is split into Clause records and rendered block by block. ROW blocks become
     * tables, SIG blocks become signature grids, and the remaining kinds become paragraphs. The output
     * is built in two passes: the first lays out the letterhead and body into a temporary file. The
     * second reopens those bytes to stamp per-page numbering that needs the final page count. Logo
     * compression and date formatting are self-contained helpers called once per generation.
     */

    /** Downscales wide logos and flattens transparency onto white, re-encoding as JPEG when that is smaller. */
    private static byte[] compressImage(byte[] imgBytes) {
        // Null or empty input yields null rather than an empty array, so callers see "no logo"
        // instead of an unreadable image.
        if (imgBytes == null || imgBytes.length == 0) return null;
        try {
            BufferedImage original = ImageIO.read(new ByteArrayInputStream(imgBytes));
            // ImageIO returns null for formats it has no reader for; those bytes pass through
            // untouched.
            if (original == null) return imgBytes;

            int width = original.getWidth();
            int height = original.getHeight();

            BufferedImage source = original;
            // Only images wider than 320 pixels are resized, and the white fill removes any alpha
            // as a side effect.
            if (width > 320) {
                int newWidth = 320;
                // Keeps the aspect ratio, for example 640x200 becomes 320x100. The long cast
                // avoids int overflow on huge dimensions, and max(1) stops a very flat image
                // reaching zero height.
                int newHeight = Math.max(1, (int) (((long) height * newWidth) / width));
                BufferedImage scaled = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, newWidth, newHeight);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(original, 0, 0, newWidth, newHeight, null);
                g.dispose();
                source = scaled;
            } else if (original.getColorModel().hasAlpha()) {
                BufferedImage flattened = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = flattened.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.drawImage(original, 0, 0, null);
                g.dispose();
                source = flattened;
            } else {
                // Narrow opaque images are already acceptable, so no re-encoding is attempted.
                return imgBytes;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bos)) {
                writer.setOutput(ios);
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // 0.85 quality with explicit compression mode trades a little fidelity for size.
                param.setCompressionQuality(0.85f);
                writer.write(null, new IIOImage(source, null, null), param);
            } finally {
                writer.dispose();
            }

            byte[] compressed = bos.toByteArray();
            // The re-encoded JPEG is kept only when it is strictly smaller. Otherwise the caller
            // gets the original bytes even if they still hold transparency.
            return compressed.length < imgBytes.length ? compressed : imgBytes;
        } catch (Exception e) {
            // Any decode or encode failure degrades to the raw logo rather than aborting PDF
            // generation.
            log.warn("تعذر ضغط شعار الترويسة، سيُستخدم الخام: {}", e.getMessage());
            return imgBytes;
        }
    }

    /** Returns [0] = Gregorian date string, [1] = Hijri date string (empty if it could not be computed). */
    private static String[] currentDateStrings() {
        String gregStr, hijStr;
        try {
            LocalDate today = LocalDate.now();
            String[] arMonths = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                    "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
            // Locale.US keeps the digits Western regardless of the default locale, and the month
            // name is looked up by month value minus one, so January maps to index 0.
            gregStr = String.format(Locale.US, "%d %s %d م",
                today.getDayOfMonth(), arMonths[today.getMonthValue()-1], today.getYear());
            // The Hijri conversion and month names both come from CalendarSettings. The hijri
            // array is indexed the same zero-based way.
            HijrahDate hDate = CalendarSettings.getInstance().toHijriDate(today);
            String[] hMonths = CalendarSettings.getInstance().hijriMonthNames();
            hijStr = String.format(Locale.US, "%d %s %d هـ",
                hDate.get(ChronoField.DAY_OF_MONTH),
                hMonths[hDate.get(ChronoField.MONTH_OF_YEAR)-1],
                hDate.get(ChronoField.YEAR));
        } catch (Exception e) {
            log.warn("تعذر حساب التاريخ الهجري لسطر PDF المرجعي: {}", e.getMessage());
            // On any failure both values change. The Gregorian string falls back to ISO form such
            // as 2024-01-31, and the Hijri string is empty, which the caller checks to omit the
            // Hijri part.
            gregStr = LocalDate.now().toString();
            hijStr  = "";
        }
        return new String[]{ gregStr, hijStr };
    }

    /**
     * Rejects blank content, builds a unique target path, parses clauses, renders in two passes
     * and verifies the result before returning it. Any exception from parsing, fonts or writing
     * propagates to the caller.
     */
    public static File generatePdf(String htmlContent, String trialName) throws Exception {
        if (htmlContent == null || htmlContent.trim().isEmpty())
            throw new IllegalArgumentException("محتوى المستند فارغ — تعذر توليد PDF");

        // The sanitized trial name doubles as the fallback document title when no TITLE clause
        // exists.
        String fileSafe = sanitizeFileName(trialName);
        String timestamp = LocalDateTime.now().format(fileTimestampFormat);
        String baseFileName = fileSafe + "_" + timestamp;
        // The document number is shown in the metadata line and passed to the letterhead handler,
        // so every page shows the same reference.
        String docNumber = "ALM-" + LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path reportsPath = AppPaths.reportsDir.resolve("مستندات_قانونية");
        // The target is placed in a fixed subfolder of the reports directory and given a unique
        // path, so an existing file is not overwritten.
        File targetFile = uniquePath(reportsPath, baseFileName, ".pdf").toFile();

        List<Clause> clauses = parseHtmlBlocks(htmlContent);
        if (clauses.isEmpty())
            throw new IOException("تعذر استخراج أي نص من محتوى المستند");

        String docTitle = null;
        // The first TITLE clause wins and becomes both the PDF metadata title and the top heading.
        for (Clause c : clauses) if ("TITLE".equals(c.kind)) { docTitle = c.text; break; }
        if (docTitle == null) docTitle = fileSafe;

        String[] dates = currentDateStrings();
        PdfFont body  = loadFont(false);
        PdfFont bold  = loadFont(true);
        // The logo is compressed once here and reused on every page by the letterhead handler.
        byte[] logo = compressImage(LogoManager.getHorizontalLogoBytes());

        // First pass: body and letterhead go to a temp file; second pass stamps page numbers and footer.
        Path temp = Files.createTempFile(reportsPath, baseFileName + "_", ".pass.pdf");
        try {
            try (PdfWriter tw = new PdfWriter(temp.toFile());
                 PdfDocument tp = new PdfDocument(tw);
                 Document tdoc  = new Document(tp, PageSize.A4)) {
                // The 112pt top margin reserves room for the letterhead drawn at page end. The
                // 58pt bottom margin leaves space for the two footer lines stamped at y=34 and
                // y=22 in the second pass.
                tdoc.setMargins(112f, 36f, 58f, 36f);
                tp.getDocumentInfo().setTitle(docTitle);
                tp.getDocumentInfo().setCreator("AlMohamy Legal System");
                tp.getDocumentInfo().setAuthor("مكتب AlMohamy للمحاماة");
                // The handler is registered before any content is added so it fires for every
                // page, including the first.
                tp.addEventHandler("EndPdfPage",
                    new LetterheadHandler(body, bold, docTitle, docNumber, logo));
                tdoc.add(buildHeadingTable(shapeArabic(docTitle), bold));
                // When the Hijri string is empty the separator and its label are dropped, leaving
                // only the number and Gregorian date.
                String metaLine = "رقم المستند: " + docNumber + "   |   " + dates[0]
                    + (dates[1].isEmpty() ? "" : "   |   الموافق " + dates[1]);
                tdoc.add(new Paragraph(shapeArabic(metaLine)).setFont(body).setFontSize(8.5f)
                    .setFontColor(mutedColor).setTextAlignment(TextAlignment.CENTER)
                    .setMarginBottom(12f));
                renderElements(tdoc, clauses, body, bold);
                tdoc.add(new Paragraph(shapeArabic("— نهاية المستند —"))
                    .setFont(body).setFontSize(8.5f).setFontColor(mutedColor)
                    .setTextAlignment(TextAlignment.CENTER).setMarginTop(16f));
            }
            // The temp file is read fully into memory so the reader does not hold it open. That
            // lets the finally block delete it even while the second pass is running.
            byte[] tempBytes = Files.readAllBytes(temp);
            // Fresh fonts are created because an iText PdfFont is bound to the document it was
            // first used in and cannot be reused in the second PdfDocument.
            PdfFont fb = loadFont(false), fbo = loadFont(true);
            try (PdfReader r = new PdfReader(new ByteArrayInputStream(tempBytes));
                 PdfWriter w = new PdfWriter(targetFile);
                 PdfDocument doc = new PdfDocument(r, w)) {
                // Page numbering needs the final total, which is only known after the first pass
                // closes. This is why stamping is a separate pass.
                int total = doc.getNumberOfPages();
                for (int i = 1; i <= total; i++) {
                    PdfPage pg = doc.getPage(i);
                    Rectangle ps = pg.getPageSize();
                    // newContentStreamAfter draws the footer above existing page content instead
                    // of underneath it.
                    PdfCanvas pc = new PdfCanvas(pg.newContentStreamAfter(), pg.getResources(), doc);
                    try (Canvas footer = new Canvas(pc, ps)) {
                        footer.showTextAligned(new Paragraph(shapeArabic("صفحة " + i + " من " + total))
                            .setFont(fbo).setFontSize(9f).setFontColor(mutedColor),
                            ps.getWidth() / 2f, 34f, TextAlignment.CENTER);
                        footer.showTextAligned(new Paragraph(shapeArabic(
                            "وثيقة سرية — صادرة عبر نظام AlMohamy لإدارة المكاتب القانونية"))
                            .setFont(fb).setFontSize(7.5f).setFontColor(footerColor),
                            ps.getWidth() / 2f, 22f, TextAlignment.CENTER);
                    }
                }
            }
        } finally {
            // The temp file is removed whether the passes succeed or fail, and a failure to delete
            // is ignored so it never masks the real outcome.
            try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
        }

        verifyPdfFile(targetFile);
        log.info("تم توليد PDF بنجاح: {}", targetFile.getAbsolutePath());
        return targetFile;
    }

    private static void renderElements(Document doc, List<Clause> clauses,
                                       PdfFont body, PdfFont bold) {
        // Buffers consecutive ROW clauses so a run of rows shares column widths and zebra
        // striping.
        List<Clause> rows = new ArrayList<>();
        for (Clause c : clauses) {
            // Consecutive ROW clauses are collected and rendered as one table
            if ("ROW".equals(c.kind)) { rows.add(c); continue; }
            // Pending rows are flushed before any other kind so tables stay in document order.
            if (!rows.isEmpty()) {
                doc.add(buildRowTable(rows, body, bold));
                rows.clear();
            }
            // A paragraph or heading containing the page-break marker text produces a page break
            // instead of printing.
            if (("PARA".equals(c.kind) || "HEADING".equals(c.kind)) && c.text.contains("فاصل صفحات")) {
                doc.add(new AreaBreak());
                continue;
            }
            String txt = shapeArabic(c.text);
            switch (c.kind) {
                case "TITLE"   -> doc.add(buildHeadingTable(txt, bold));
                case "HEADING" -> doc.add(new Paragraph(txt).setFont(bold)
                    .setFontSize(12.5f).setFontColor(accentColor)
                    .setTextAlignment(TextAlignment.RIGHT)
                    .setMarginTop(10f).setMarginBottom(4f)
                    .setKeepWithNext(true));
                // ITEM and OL shape the prefixed string rather than txt, so the bullet or number
                // is shaped together with the text.
                case "ITEM"    -> doc.add(new Paragraph(shapeArabic("• " + c.text)).setFont(body)
                    .setFontSize(10.5f).setFontColor(textColor)
                    .setTextAlignment(TextAlignment.RIGHT)
                    .setMarginBottom(3f).setMarginRight(14f));
                case "OL"      -> doc.add(new Paragraph(shapeArabic(c.number + " - " + c.text))
                    .setFont(body).setFontSize(10.5f).setFontColor(textColor)
                    .setTextAlignment(TextAlignment.RIGHT)
                    .setMarginBottom(3f).setMarginRight(14f));
                case "SIG"     -> doc.add(buildSignatureTable(c, body, bold));
                // PARA and any unrecognised kind render as plain body paragraphs.
                default        -> doc.add(new Paragraph(txt).setFont(body)
                    .setFontSize(10.5f).setFontColor(textColor)
                    .setTextAlignment(TextAlignment.RIGHT).setMarginBottom(5f));
            }
        }
        // Rows at the very end of the content have no following clause to trigger a flush, so they
        // are emitted here.
        if (!rows.isEmpty()) { doc.add(buildRowTable(rows, body, bold)); rows.clear(); }
    }

    private static Table buildRowTable(List<Clause> rows, PdfFont body, PdfFont bold) {
        int cols = 1;
        // The widest row sets the column count. For example, rows with 2 and 3 items give 3
        // equal-width columns, and at least 1 column always exists.
        for (Clause c : rows) if (c.items != null) cols = Math.max(cols, c.items.size());
        float[] w = new float[cols]; Arrays.fill(w, 1f);
        Table t = new Table(UnitValue.createPercentArray(w)).useAllAvailableWidth().setMarginBottom(8f);

        // Starts false, so the first data row is unstriped and the next one striped.
        boolean zebra = false;
        DeviceRgb headerColor = new DeviceRgb(255, 255, 255);
        for (Clause c : rows) {
            // A row without items becomes a single cell holding its text. Short rows are padded
            // with empty cells so every row fills the grid.
            List<String> cells = new ArrayList<>(c.items != null ? c.items : List.of(c.text));
            while (cells.size() < cols) cells.add("");
            // Reversed so the first column appears on the right (RTL layout)
            Collections.reverse(cells);
            for (String cellText : cells) {
                Cell cell = new Cell().setPadding(6f).setBorder(new SolidBorder(borderColor, 0.6f));
                // Header rows use the accent background with white bold text.
                if (c.header) {
                    cell.setBackgroundColor(accentColor);
                    cell.add(new Paragraph(shapeArabic(cellText)).setFont(bold)
                        .setFontSize(10f).setFontColor(headerColor)
                        .setTextAlignment(TextAlignment.CENTER));
                } else {
                    if (zebra) cell.setBackgroundColor(stripeColor);
                    cell.add(new Paragraph(shapeArabic(cellText)).setFont(body)
                        .setFontSize(9.5f).setFontColor(textColor)
                        .setTextAlignment(TextAlignment.CENTER));
                }
                t.addCell(cell);
            }
            // Only data rows toggle the stripe, so a header between data rows does not shift the
            // alternation.
            if (!c.header) zebra = !zebra;
        }
        return t;
    }

    private static Table buildSignatureTable(Clause c, PdfFont body, PdfFont bold) {
        // An empty or missing item list falls back to the clause text as a single signer.
        List<String> names = (c.items != null && !c.items.isEmpty()) ? c.items : List.of(c.text);
        // Gives one equal column per signer, with max(1) guarding against a zero-length width
        // array.
        float[] w = new float[Math.max(1, names.size())]; Arrays.fill(w, 1f);
        Table t = new Table(UnitValue.createPercentArray(w)).useAllAvailableWidth()
            .setMarginTop(14f).setMarginBottom(6f).setKeepTogether(true);
        // Reversed so the first signer sits at the right edge, matching the table rows.
        List<String> reversed = new ArrayList<>(names); Collections.reverse(reversed);
        for (String name : reversed) {
            Cell cell = new Cell().setBorder(Border.NO_BORDER).setPadding(6f);
            cell.add(new Paragraph(shapeArabic(name)).setFont(bold)
                .setFontSize(10.5f).setFontColor(textColor).setTextAlignment(TextAlignment.CENTER));
            // This tiny spacer's top margin leaves blank vertical room for a handwritten signature
            // above the signature line.
            cell.add(new Paragraph(" ").setFont(body).setFontSize(4f).setMarginTop(26f));
            cell.add(new Paragraph(shapeArabic("التوقيع: ........................")).setFont(body)
                .setFontSize(9f).setFontColor(mutedColor).setTextAlignment(TextAlignment.CENTER));
            t.addCell(cell);
        }
        return t;
    }

    /*
     * Provides static helpers for producing legal documents. They build a PDF heading table and check
     * that a written PDF file is complete, and they wrap caller-supplied body markup into a full
     * right-to-left HTML page with a header, stylesheet and footer. They also read and write two
     * database tables over JDBC: document_templates, keyed by template_key, and legal_documents, keyed
     * by id. buildHtmlDocument is the only caller of the logo, stylesheet and footer helpers, and
     * joins their output around the body in a fixed order. Each database method opens its own
     * connection from DatabaseManager.getConnection and closes it before returning; SQL errors are
     * logged and swallowed, so callers get null, an empty or partial list, -1 or nothing instead of an
     * exception.
     */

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
        try (Connection conn = DatabaseManager.getConnection()) {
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
        try (Connection conn = DatabaseManager.getConnection();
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
        try (Connection conn = DatabaseManager.getConnection();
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
        try (Connection conn = DatabaseManager.getConnection();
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
        try (Connection conn = DatabaseManager.getConnection();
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
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Error deleting document draft ID: " + id, e);
        }
    }
}
