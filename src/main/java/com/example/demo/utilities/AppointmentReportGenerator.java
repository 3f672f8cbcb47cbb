/*
 * Builds a PDF schedule report for a date range: the judicial sessions passed in by the caller,
 * then investigation, execution and administrative entries, passed in as well or fetched for the
 * same range through a DataAccess. generateReport loads the embedded Arabic fonts and opens an A4 document in the
 * reports directory. It then writes a logo, a centered header block and four sections in a fixed
 * order, and returns the file once the document is closed. All text goes through shapeArabic,
 * which shapes and reorders it into visual right-to-left order before iText lays it out, and the
 * headerCell, dataCell and addKeyValueRow helpers give every table the same gray borders and small
 * font. Failures are contained at two levels: a failing query replaces its section with a red
 * notice, and a failing record is replaced by an error line or a row of dashes, so one bad entry
 * never aborts the file.
 */
package com.example.demo.utilities;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.ProsecutionInvestigation;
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
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مولد تقارير المواعيد الشامل بصيغة PDF مع دعم اللغة العربية بشكل كامل
 * يقوم بإنشاء تقارير منسقة للجلسات القضائية والتحقيقية والتنفيذية والإدارية
 */
public class AppointmentReportGenerator {

    /**
     * One shared formatter serves every date in the report: format and formatDateTime for the
     * header lines, formatShortDate for all table and block dates.
     */
    private static final DateFormatter dateFormatter = DateFormatter.getInstance();
    private static final Logger logger = LoggerFactory.getLogger(AppointmentReportGenerator.class);

    // أنماط الألوان
    private static final DeviceRgb blackColor = new DeviceRgb(0, 0, 0);
    /**
     * Colours are RGB components in the 0–255 range; navy marks section titles and the rule
     * PageDecorationHandler draws under its header.
     */
    private static final DeviceRgb navyColor = new DeviceRgb(0, 32, 96);
    private static final DeviceRgb blueColor = new DeviceRgb(0, 56, 168);
    /**
     * Muted gray is used for the footer page number and for the case line under each session
     * heading.
     */
    private static final DeviceRgb mutedGrayColor = new DeviceRgb(89, 89, 89);
    private static final DeviceRgb lightGrayColor = new DeviceRgb(242, 242, 242);
    /**
     * Dark red flags anything needing attention: section error notices, failed-session lines, the
     * right-hand footer word and urgent priorities.
     */
    private static final DeviceRgb dangerRedColor = new DeviceRgb(139, 0, 0);
    /**
     * Panel gray fills every label and header cell, as well as the title strips of the
     * investigation, execution and administrative sections.
     */
    private static final DeviceRgb panelGrayColor = new DeviceRgb(240, 240, 240);
    /**
     * Border colour shared by all cells; session blocks draw it at width 1 and inner cells at 0.5.
     */
    private static final DeviceRgb borderColor = new DeviceRgb(160, 160, 160);

    // أحجام الخطوط
    private static final float fontSizeXLarge = 12f;
    /**
     * Sizes are in PDF points; the report title uses this size and section titles the medium one
     * below.
     */
    private static final float fontSizeLarge = 11f;     // العناوين الرئيسية
    private static final float fontSizeMedium = 10f;    // العناوين الفرعية
    private static final float fontSizeNormal = 9f;     // النص العادي
    private static final float fontSizeSmall = 8f;      // ملاحظات
    /**
     * Almost every table cell, notice, decision and notes text uses this size.
     */
    private static final float fontSizeSmaller = 7f;    // التفاصيل
    /**
     * Used only for the footer text drawn by PageDecorationHandler.
     */
    private static final float fontSizeTiny = 6f;       // التذييل

    // التباعدات
    private static final float defaultMargin = 5f;
    private static final float cellPadding = 5f;
    private static final float tableSpacing = 5f;
    private static final float headerOffset = 5f;

    /**
     * معالج الأحداث المخصص لرأس وتذييل الصفحة
     */
    private static class PageDecorationHandler implements IEventHandler {
        /**
         * The fonts and texts are fixed at construction and kept for the life of the handler;
         * handleEvent draws its text with regularFont.
         */
        private final PdfFont regularFont;
        private final PdfFont boldFont;
        private final String headerText;
        private final String footerText;

        public PageDecorationHandler(PdfFont regularFont, PdfFont boldFont, String headerText, String footerText) {
            this.regularFont = regularFont;
            this.boldFont = boldFont;
            this.headerText = headerText;
            this.footerText = footerText;
        }

        /**
         * Each call draws a logo and a navy rule near the top of the page, and a page number plus
         * a right-aligned red word at the bottom. The cast assumes the handler only receives
         * PdfDocumentEvent instances.
         */
        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            // getPageNumber gives the 1-based position of the page in the document, which becomes
            // the footer number.
            int pageNum = pdfDoc.getPageNumber(page);
            Rectangle pageSize = page.getPageSize();

            // newContentStreamBefore puts these drawings in a stream ahead of the page's own
            // content, so body text painted by the layout sits on top of the header and footer.
            PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);

            try (Canvas canvas = new Canvas(pdfCanvas, pageSize)) {
                // رأس الصفحة
                float headerY = pageSize.getTop() - 20f;

                // إضافة الشعار في أعلى الصفحة
                try {
                    // The header logo is best effort: a null result skips it, and any exception is
                    // only logged, so the rule and footer are still drawn.
                    byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
                    if (logoBytes != null) {
                        Image logo = new Image(ImageDataFactory.create(logoBytes));
                        logo.setWidth(100f);
                        logo.setHeight(40f);
                        logo.setAutoScale(true);

                        // وضع الشعار في منتصف الصفحة
                        float logoX = (pageSize.getWidth() / 2) - 15f;
                        // headerY is 20 points below the top edge and the logo's lower-left corner
                        // sits another 15 below. On an A4 page 842 points tall, headerY is 822 and
                        // logoY is 807.
                        float logoY = headerY - 15f;

                        canvas.add(logo.setFixedPosition(logoX, logoY));
                    }
                } catch (Exception e) {
                    logger.error("خطأ في إضافة اللوجو في الهيدر", e);
                }

                // خط تحت الهيدر
                pdfCanvas.saveState()
                        .setStrokeColor(navyColor)
                        .setLineWidth(0.5f)
                        .moveTo(5, headerY - 20f)
                        .lineTo(pageSize.getWidth() - 5, headerY - 20f)
                        .stroke()
                        .restoreState();

                // تذييل الصفحة
                float footerY = 10f;

                // رقم الصفحة
                String pageNumText = String.format("صفحة %d", pageNum);
                // The rule drawn just before runs 5 points in from each side at headerY minus 20,
                // which is 802 on A4. saveState and restoreState keep its stroke colour and width
                // from leaking into later drawing. showTextAligned anchors each paragraph at the
                // given point: with CENTER and x at half the width (297.5 on a 595-point A4 page),
                // the page number is centered 10 points above the bottom edge.
                canvas.showTextAligned(
                        new Paragraph(shapeArabic(pageNumText))
                                .setFont(regularFont)
                                .setFontSize(fontSizeTiny)
                                .setFontColor(mutedGrayColor),
                        pageSize.getWidth() / 2,
                        footerY,
                        TextAlignment.CENTER
                );

                // كلمة سري في أقصى اليمين
                canvas.showTextAligned(
                        new Paragraph(shapeArabic("سري"))
                                .setFont(regularFont)
                                .setFontSize(fontSizeTiny)
                                .setFontColor(dangerRedColor),
                        pageSize.getWidth() - 10f,
                        footerY,
                        TextAlignment.RIGHT
                );
            }
        }
    }

    /**
     * إنشاء تقرير شامل للمواعيد في فترة زمنية محددة
     * يتضمن الجلسات والتحقيقات والتنفيذ والأعمال الإدارية
     */
    public static File generateReport(
            List<JudicialSession> sessions,
            LocalDate startDate,
            LocalDate endDate) throws IOException {
        return generateReport(sessions, null, null, null, startDate, endDate);
    }

    /**
     * The same report with the investigation, execution and administrative lists supplied by the
     * caller. A list passed as null is loaded for the range through the DataAccess.
     */
    public static File generateReport(
            List<JudicialSession> sessions,
            List<ProsecutionInvestigation> investigationList,
            List<ExecutionProcedure> executionList,
            List<AdministrativeTask> adminTaskList,
            LocalDate startDate,
            LocalDate endDate) throws IOException {

        // Each report builds its own DatabaseFacade and reaches it only through the DataAccess
        // interface. The same instance serves the per-session lawsuit lookups and the three period
        // queries.
        DataAccess lawsuitDao = new DatabaseFacade();

        logger.info("بدء توليد تقرير المواعيد من {} إلى {}", startDate, endDate);

        // Creates the reports folder and any missing parents, and leaves an existing folder
        // unchanged.
        Files.createDirectories(AppPaths.reportsDir);

        // Both range ends are written as yyyy-MM-dd, followed by a yyyyMMdd_HHmm creation stamp.
        // Repeated runs for one range therefore get distinct names, unless two runs fall in the
        // same minute, in which case the later one writes to the same path.
        String filename = String.format("تقرير_المواعيد_%s_%s_%s.pdf",
                startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")));

        File file = AppPaths.reportsDir.resolve(filename).toFile();

        // The fonts load before the writer opens, so a missing regular font ends the call with an
        // IOException and no PDF file is created. A missing bold font falls back to the regular
        // one.
        PdfFont regularFont = loadArabicFont();
        PdfFont boldFont = loadBoldArabicFont();

        // The Document is opened on A4 with immediate flushing. The three resources close in
        // reverse order (document, PDF document, writer) when the block exits.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdfDoc = new PdfDocument(writer);
             Document document = new Document(pdfDoc, PageSize.A4, true)) {

            // هوامش الصفحة
            document.setMargins(5, 5, 5, 5);

            // These are document-wide defaults; nearly every paragraph below sets its own font and
            // alignment, so the defaults mainly reach the blank spacer paragraphs.
            document.setFont(regularFont);
            document.setTextAlignment(TextAlignment.RIGHT);

            // إضافة اللوجو
            addLogo(document);

            // رأس التقرير
            addReportHeader(document, startDate, endDate, sessions.size(), regularFont, boldFont);

            // قسم الجلسات القضائية
            addSessionsSection(document, sessions, lawsuitDao, regularFont, boldFont);

            // Each DAO-backed section sits in its own try, so a failed query or rendering error
            // prints a red notice for that section and the remaining sections still follow. The
            // judicial sessions above come from the caller and are not wrapped here; their
            // per-session failures are caught inside addSessionEntries.
            try {
                // قسم جلسات التحقيق
                List<ProsecutionInvestigation> investigations = investigationList != null ? investigationList
                        : lawsuitDao.getProsecutionInvestigationsInPeriod(startDate, endDate);
                addInvestigationsSection(document, investigations, lawsuitDao, regularFont, boldFont);

            } catch (Exception e) {
                logger.error("خطأ في تحميل جلسات التحقيق", e);
                addNotice(document, "خطأ في تحميل بيانات جلسات التحقيق", regularFont);
            }

            try {
                // قسم طلبات التنفيذ
                List<ExecutionProcedure> executions = executionList != null ? executionList
                        : lawsuitDao.getExecutionProceduresInPeriod(startDate, endDate);
                addExecutionSection(document, executions, lawsuitDao, regularFont, boldFont);

            } catch (Exception e) {
                logger.error("خطأ في تحميل طلبات التنفيذ", e);
                addNotice(document, "خطأ في تحميل بيانات طلبات التنفيذ", regularFont);
            }

            try {
                // قسم الأعمال الإدارية
                List<AdministrativeTask> adminTasks = adminTaskList != null ? adminTaskList
                        : lawsuitDao.getAdministrativeTasksInPeriod(startDate, endDate);
                addAdministrativeSection(document, adminTasks, regularFont, boldFont);

            } catch (Exception e) {
                logger.error("خطأ في تحميل الأعمال الإدارية", e);
                addNotice(document, "خطأ في تحميل بيانات الأعمال الإدارية", regularFont);
            }

            logger.info("تم إنشاء تقرير المواعيد الشامل بنجاح: {}", file.getAbsolutePath());
            // The return happens inside the try-with-resources, so the document, PDF document and
            // writer are all closed, and the PDF written out, before the caller receives the file.
            return file;
        }
    }

    /**
     * إضافة إشعار صغير
     */
    private static void addNotice(Document document, String message, PdfFont font) {
        // Notices are centered, small, dark-red text with a 5-point top margin. They are appended
        // after whatever the failing section had already added, such as its title.
        Paragraph notice = new Paragraph(shapeArabic(message))
                .setFont(font)
                .setFontSize(fontSizeSmaller)
                .setFontColor(dangerRedColor)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginTop(5);
        document.add(notice);
    }

    /**
     * إضافة رأس التقرير الرئيسي
     */
    private static void addReportHeader(
            Document document,
            LocalDate startDate,
            LocalDate endDate,
            int totalSessions,
            PdfFont regularFont,
            PdfFont boldFont) {

        // عنوان التقرير
        Paragraph title = new Paragraph(shapeArabic("تقرير المواعيد الشامل"))
                .setFont(boldFont)
                .setFontSize(fontSizeLarge)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(title);

        // الفترة الزمنية
        String period = String.format("من %s إلى %s",
                dateFormatter.format(startDate),
                dateFormatter.format(endDate));
        // The range line uses formatDate, while the creation line below uses formatDateTime with
        // the current clock, so two reports for the same range differ in that line.
        Paragraph periodPara = new Paragraph(shapeArabic(period))
                .setFont(regularFont)
                .setFontSize(fontSizeMedium)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(periodPara);

        // تاريخ الإنشاء
        String creationDate = String.format("تم إنشاء التقرير في: %s",
                dateFormatter.formatDateTime(LocalDateTime.now()));
        Paragraph creationPara = new Paragraph(shapeArabic(creationDate))
                .setFont(regularFont)
                .setFontSize(fontSizeNormal)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(creationPara);

        // عدد الجلسات
        String sessionCount = String.format("عدد الأنشطة المجدولة: %d", totalSessions);
        // The count shown is only the size of the sessions list given to generateReport;
        // investigations, executions and administrative tasks fetched later are not included.
        Paragraph sessionPara = new Paragraph(shapeArabic(sessionCount))
                .setFont(regularFont)
                .setFontSize(fontSizeNormal)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(sessionPara);

        // A single-space paragraph serves as a blank line. It bypasses shapeArabic, which would
        // turn whitespace-only text into an empty string.
        document.add(new Paragraph(" "));
    }

    /**
     * إضافة قسم الجلسات القضائية
     */
    private static void addSessionsSection(
            Document document,
            List<JudicialSession> sessions,
            DataAccess lawsuitDao,
            PdfFont regularFont,
            PdfFont boldFont) {

        // عنوان القسم
        Paragraph title = new Paragraph(shapeArabic("الجلسات القضائية"))
                .setFont(boldFont)
                .setFontSize(fontSizeMedium)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(navyColor);
        document.add(title);

        // A null list and an empty list are handled alike: a notice and a spacer are printed and
        // the entries are skipped. Unlike the other three sections, this title has no background
        // strip.
        if (sessions == null || sessions.isEmpty()) {
            Paragraph noData = new Paragraph(shapeArabic("لا توجد جلسات قضائية مجدولة"))
                    .setFont(regularFont)
                    .setFontSize(fontSizeSmall)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noData);
            document.add(new Paragraph(" "));
            return;
        }

        // استخدام الدالة المشتركة
        addSessionEntries(document, sessions, lawsuitDao, regularFont, boldFont);
    }

    /**
     * دالة مشتركة لإضافة مواعيد الجلسات بشكل منسق
     */
    private static void addSessionEntries(Document document, List<JudicialSession> sessions,
                                          DataAccess dao, PdfFont regularFont, PdfFont boldFont) {
        if (sessions == null || sessions.isEmpty()) {
            Paragraph noData = new Paragraph(shapeArabic("لا توجد جلسات مجدولة في الفترة المحددة"))
                    .setFont(regularFont)
                    .setFontSize(fontSizeSmall)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noData);
            return;
        }

        // number counts rendered blocks and advances only after a block has been added. A session
        // that throws gets an error line and does not use up a number: with sessions A, B
        // (failing) and C, the blocks read 1 and 2.
        int number = 1;
        for (JudicialSession session : sessions) {
            try {
                // One lookup runs per session. A null result is handled below with a fallback line
                // and no party rows, while an exception from the lookup lands in the catch at the
                // end of the loop.
                Lawsuit lawsuit = dao.getLawsuitBySessionId(session.getId());

                // Create a table to contain all session data
                Table mainTable = new Table(UnitValue.createPercentArray(new float[]{100}))
                        .setWidth(UnitValue.createPercentValue(100))
                        .setMarginBottom(10);

                // A one-column, full-width table wrapping a single bordered cell gives each
                // session one framed block with 10 points below it. Everything for the session is
                // added to this cell.
                Cell mainCell = new Cell()
                        .setBorder(new SolidBorder(borderColor, 1))
                        .setPadding(cellPadding);

                // عنوان الجلسة
                String sessionTitle = String.format("الموعد %d", number);
                Paragraph title = new Paragraph(shapeArabic(sessionTitle))
                        .setFont(boldFont)
                        .setFontSize(fontSizeNormal)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setBackgroundColor(new DeviceRgb(230, 230, 230))
                        .setPadding(2);
                mainCell.add(title);

                // معلومات القضية
                String caseInfo = "";
                // With a linked lawsuit the line combines case number, year and court name;
                // otherwise a fixed unavailable message is shown.
                if (lawsuit != null) {
                    caseInfo = String.format("القضية رقم %s لسنة %d - %s",
                            lawsuit.getCaseNumber(),
                            lawsuit.getCaseYear(),
                            lawsuit.getCourtName());
                } else {
                    caseInfo = "معلومات القضية غير متوفرة";
                }

                Paragraph caseInfoPara = new Paragraph(shapeArabic(caseInfo))
                        .setFont(regularFont)
                        .setFontSize(fontSizeSmaller)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setFontColor(mutedGrayColor);
                mainCell.add(caseInfoPara);

                // تفاصيل الجلسة في شكل جدول
                Table detailsTable = new Table(UnitValue.createPercentArray(new float[]{22, 28, 22, 28}))
                        .setWidth(UnitValue.createPercentValue(100))
                        .setMarginTop(5);

                // The four columns of 22/28/22/28 percent hold two key-value pairs per row. With a
                // lawsuit the rows are clients with litigants, date with judge, then the next date
                // alone. Without a lawsuit the party rows disappear, so date and judge fill the
                // first row and the next date the second.
                String clients = "-";
                String litigants = "-";

                if (lawsuit != null) {
                    // معلومات الموكل
                    if (lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
                        // With one party the name is used as is; with more, the first name is
                        // followed by the count of the rest, so three clients show the first
                        // client's name and 2. A null or empty list leaves the dash.
                        if (lawsuit.getClients().size() == 1) {
                            clients = lawsuit.getClients().get(0).getName();
                        } else {
                            clients = lawsuit.getClients().get(0).getName() + " و" + (lawsuit.getClients().size() - 1) + " آخرين";
                        }
                    }
                    addKeyValueRow(detailsTable, "الموكل:", clients, regularFont, boldFont);

                    // معلومات الخصم
                    if (lawsuit.getLitigants() != null && !lawsuit.getLitigants().isEmpty()) {
                        if (lawsuit.getLitigants().size() == 1) {
                            litigants = lawsuit.getLitigants().get(0).getName();
                        } else {
                            litigants = lawsuit.getLitigants().get(0).getName() + " و" + (lawsuit.getLitigants().size() - 1) + " آخرين";
                        }
                    }
                    addKeyValueRow(detailsTable, "الخصم:", litigants, regularFont, boldFont);
                }

                // تاريخ الجلسة
                String sessionDate = "-";
                if (session.getSessionDate() != null) {
                    sessionDate = dateFormatter.formatShortDate(session.getSessionDate());
                }
                // A missing session date shows a dash, while a missing next date below shows its
                // own not-set wording, so the two cases read differently. The judge name is passed
                // raw, and addKeyValueRow turns null or blank into a dash.
                addKeyValueRow(detailsTable, "تاريخ الجلسة:", sessionDate, regularFont, boldFont);

                // اسم القاضي
                addKeyValueRow(detailsTable, "القاضي:", session.getJudgeName(), regularFont, boldFont);

                // الجلسة القادمة
                String nextSessionDate = "لم يحدد";
                if (session.getNextSessionDate() != null) {
                    nextSessionDate = dateFormatter.formatShortDate(session.getNextSessionDate());
                }
                addKeyValueRow(detailsTable, "الجلسة القادمة:", nextSessionDate, regularFont, boldFont);
                mainCell.add(detailsTable);

                // قرار الجلسة (إذا وجد)
                if (hasText(session.getDecision())) {
                    // The row is shown only when hasText passes, so null, blank and the fixed
                    // placeholder string all leave it out. The 80/20 split gets the text cell
                    // first and the label second, so the label sits in the narrow right-hand
                    // column, the same value-then-label order as the key-value rows.
                    Table decisionTable = new Table(UnitValue.createPercentArray(new float[]{80, 20}))
                            .setWidth(UnitValue.createPercentValue(100))
                            .setMarginTop(3);

                    // Cell for decision text
                    Cell decisionTextCell = new Cell()
                            .add(new Paragraph(shapeArabic(session.getDecision()))
                                    .setFont(regularFont).setFontSize(fontSizeSmaller))
                            .setBorder(new SolidBorder(borderColor, 0.5f))
                            .setTextAlignment(TextAlignment.RIGHT)
                            .setPadding(2);

                    // Cell for decision label
                    Cell decisionLabelCell = new Cell()
                            .add(new Paragraph(shapeArabic("قرار الجلسة:"))
                                    .setFont(boldFont).setFontSize(fontSizeSmaller))
                            .setBackgroundColor(panelGrayColor)
                            .setBorder(new SolidBorder(borderColor, 0.5f))
                            .setTextAlignment(TextAlignment.CENTER)
                            .setPadding(2);

                    decisionTable.addCell(decisionTextCell);
                    decisionTable.addCell(decisionLabelCell);
                    mainCell.add(decisionTable);
                }

                // ملاحظات (إذا وجدت)
                if (hasText(session.getNotes())) {
                    // Notes follow the same visibility rule and layout as the decision row and
                    // always come after it.
                    Table notesTable = new Table(UnitValue.createPercentArray(new float[]{80, 20}))
                            .setWidth(UnitValue.createPercentValue(100))
                            .setMarginTop(3);

                    // Cell for notes text
                    Cell notesTextCell = new Cell()
                            .add(new Paragraph(shapeArabic(session.getNotes()))
                                    .setFont(regularFont).setFontSize(fontSizeSmaller))
                            .setBorder(new SolidBorder(borderColor, 0.5f))
                            .setTextAlignment(TextAlignment.RIGHT)
                            .setPadding(2);

                    // Cell for notes label
                    Cell notesLabelCell = new Cell()
                            .add(new Paragraph(shapeArabic("ملاحظات:"))
                                    .setFont(boldFont).setFontSize(fontSizeSmaller))
                            .setBackgroundColor(panelGrayColor)
                            .setBorder(new SolidBorder(borderColor, 0.5f))
                            .setTextAlignment(TextAlignment.CENTER)
                            .setPadding(2);

                    notesTable.addCell(notesTextCell);
                    notesTable.addCell(notesLabelCell);
                    mainCell.add(notesTable);
                }

                // Add the cell to the main table
                mainTable.addCell(mainCell);

                // Add the main table to the document
                document.add(mainTable);
                number++;

            } catch (Exception e) {
                // The error line replaces the whole block. Anything built for this session before
                // the failure is discarded, because the block is added to the document only at the
                // end of the try.
                logger.error("خطأ في معالجة الجلسة ID: {}", session.getId(), e);
                Paragraph error = new Paragraph(shapeArabic("خطأ في تحميل بيانات الجلسة"))
                        .setFont(regularFont)
                        .setFontSize(fontSizeSmaller)
                        .setFontColor(dangerRedColor)
                        .setTextAlignment(TextAlignment.CENTER);
                document.add(error);
            }
        }
    }

    /**
     * إضافة قسم جلسات التحقيق
     */
    private static void addInvestigationsSection(
            Document document,
            List<ProsecutionInvestigation> investigations,
            DataAccess lawsuitDao,
            PdfFont regularFont,
            PdfFont boldFont) {

        // عنوان القسم
        Paragraph title = new Paragraph(shapeArabic("جلسات التحقيق"))
                .setFont(boldFont)
                .setFontSize(fontSizeMedium)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(navyColor)
                .setBackgroundColor(panelGrayColor)
                .setPadding(5);
        document.add(title);

        // A null or empty list prints the notice and a spacer and skips the table, as in the other
        // sections.
        if (investigations == null || investigations.isEmpty()) {
            Paragraph noData = new Paragraph(shapeArabic("لا توجد جلسات تحقيق مجدولة"))
                    .setFont(regularFont)
                    .setFontSize(fontSizeSmall)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noData);
            document.add(new Paragraph(" "));
            return;
        }

        // جدول جلسات التحقيق
        Table table = new Table(UnitValue.createPercentArray(new float[]{15, 25, 20, 20, 20}))
                .setWidth(UnitValue.createPercentValue(100));

        // رؤوس الجدول
        table.addHeaderCell(headerCell("التاريخ", boldFont));
        // Headers are registered with addHeaderCell, which iText repeats at the top of every page
        // the table spans. The five column widths, 15/25/20/20/20, total 100 percent.
        table.addHeaderCell(headerCell("رقم التحقيق", boldFont));
        table.addHeaderCell(headerCell("وكيل النيابة", boldFont));
        table.addHeaderCell(headerCell("النوع", boldFont));
        table.addHeaderCell(headerCell("الحالة", boldFont));

        for (ProsecutionInvestigation inv : investigations) {
            // Cells fill the table row by row, so each record contributes exactly five cells. The
            // catch logs the record id and fills the row with five dashes so the table keeps
            // going.
            try {
                // The date is formatted only when present. String fields go through dataCell,
                // which turns null, blank or the placeholder string into a dash.
                table.addCell(dataCell(inv.getInvestigationDate() != null
                        ? dateFormatter.formatShortDate(inv.getInvestigationDate()) : "-", regularFont));
                table.addCell(dataCell(inv.getInvestigationNumber(), regularFont));
                table.addCell(dataCell(inv.getProsecutorName(), regularFont));
                table.addCell(dataCell(inv.getInvestigationType(), regularFont));
                table.addCell(dataCell(inv.getInvestigationStatus(), regularFont));

            } catch (Exception e) {
                logger.error("خطأ في معالجة جلسة التحقيق ID: {}", inv.getId(), e);
                for (int i = 0; i < 5; i++) {
                    table.addCell(dataCell("-", regularFont));
                }
            }
        }

        // The table is added once, after the loop, so all rows appear together under the section
        // title.
        document.add(table);
        document.add(new Paragraph(" "));
    }

    /**
     * إضافة قسم طلبات التنفيذ
     */
    private static void addExecutionSection(
            Document document,
            List<ExecutionProcedure> executions,
            DataAccess lawsuitDao,
            PdfFont regularFont,
            PdfFont boldFont) {

        // عنوان القسم
        Paragraph title = new Paragraph(shapeArabic("طلبات التنفيذ"))
                .setFont(boldFont)
                .setFontSize(fontSizeMedium)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(navyColor)
                .setBackgroundColor(panelGrayColor)
                .setPadding(5);
        document.add(title);

        if (executions == null || executions.isEmpty()) {
            Paragraph noData = new Paragraph(shapeArabic("لا توجد طلبات تنفيذ مجدولة"))
                    .setFont(regularFont)
                    .setFontSize(fontSizeSmall)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noData);
            document.add(new Paragraph(" "));
            return;
        }

        // جدول طلبات التنفيذ
        Table table = new Table(UnitValue.createPercentArray(new float[]{15, 25, 20, 20, 20}))
                .setWidth(UnitValue.createPercentValue(100));

        // رؤوس الجدول
        table.addHeaderCell(headerCell("تاريخ الطلب", boldFont));
        table.addHeaderCell(headerCell("نوع الإجراء", boldFont));
        table.addHeaderCell(headerCell("الحالة", boldFont));
        table.addHeaderCell(headerCell("تاريخ القرار", boldFont));
        table.addHeaderCell(headerCell("النتيجة", boldFont));

        for (ExecutionProcedure exec : executions) {
            // Each record gives five cells, in this order: request date, procedure type, status,
            // decision date and result summary. Both dates are formatted only when present.
            try {
                table.addCell(dataCell(exec.getRequestDate() != null
                        ? dateFormatter.formatShortDate(exec.getRequestDate()) : "-", regularFont));
                table.addCell(dataCell(exec.getProcedureType(), regularFont));
                table.addCell(dataCell(exec.getStatus(), regularFont));
                table.addCell(dataCell(exec.getDecisionDate() != null
                        ? dateFormatter.formatShortDate(exec.getDecisionDate()) : "-", regularFont));
                table.addCell(dataCell(exec.getResultSummary(), regularFont));

            } catch (Exception e) {
                // Same recovery as for investigations: the record is logged by id and five dashes
                // keep the column count aligned.
                logger.error("خطأ في معالجة طلب التنفيذ ID: {}", exec.getId(), e);
                for (int i = 0; i < 5; i++) {
                    table.addCell(dataCell("-", regularFont));
                }
            }
        }

        document.add(table);
        document.add(new Paragraph(" "));
    }

    /**
     * إضافة قسم الأعمال الإدارية
     */
    private static void addAdministrativeSection(
            Document document,
            List<AdministrativeTask> tasks,
            PdfFont regularFont,
            PdfFont boldFont) {

        // عنوان القسم
        Paragraph title = new Paragraph(shapeArabic("الأعمال الإدارية"))
                .setFont(boldFont)
                .setFontSize(fontSizeMedium)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(navyColor)
                .setBackgroundColor(panelGrayColor)
                .setPadding(5);
        document.add(title);

        if (tasks == null || tasks.isEmpty()) {
            Paragraph noData = new Paragraph(shapeArabic("لا توجد أعمال إدارية مجدولة"))
                    .setFont(regularFont)
                    .setFontSize(fontSizeSmall)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noData);
            document.add(new Paragraph(" "));
            return;
        }

        // جدول الأعمال الإدارية
        Table table = new Table(UnitValue.createPercentArray(new float[]{25, 20, 15, 15, 15, 10}))
                .setWidth(UnitValue.createPercentValue(100));

        // رؤوس الجدول
        table.addHeaderCell(headerCell("العنوان", boldFont));
        table.addHeaderCell(headerCell("المسؤول", boldFont));
        table.addHeaderCell(headerCell("الاستحقاق", boldFont));
        table.addHeaderCell(headerCell("النوع", boldFont));
        table.addHeaderCell(headerCell("الحالة", boldFont));
        table.addHeaderCell(headerCell("الأولوية", boldFont));

        // Six cells per record, in order: title, responsible person, due date, type, status and priority.
        // This loop has no per-record try, so any exception abandons the whole table, and
        // generateReport then prints its notice under the title already added.
        for (AdministrativeTask task : tasks) {
            table.addCell(dataCell(task.getTitle(), regularFont));
            table.addCell(dataCell(task.getLocation(), regularFont));
            table.addCell(dataCell(task.getDueDate() != null
                    ? dateFormatter.formatShortDate(task.getDueDate()) : "-", regularFont));
            table.addCell(dataCell(task.getTaskType(), regularFont));
            table.addCell(dataCell(task.getStatus(), regularFont));

            // تلوين عمود الأولوية
            Cell priorityCell = dataCell(task.getPriority(), regularFont);
            // Only an exact match with the urgent label is coloured red and bold. Calling equals
            // on the literal keeps a null priority from throwing, and dataCell has already turned
            // a null priority into a dash.
            if ("عاجل".equals(task.getPriority())) {
                priorityCell.setFontColor(dangerRedColor).setBold();
            }
            table.addCell(priorityCell);
        }

        document.add(table);
        document.add(new Paragraph(" "));
    }

    /**
     * إضافة صف معلومات مفتاح-قيمة
     */
    private static void addKeyValueRow(Table table, String key, String value, PdfFont regularFont, PdfFont boldFont) {
        // تعبئة القيم الفارغة
        if (value == null || value.trim().isEmpty()) {
            // Null or whitespace-only values become a dash. Unlike dataCell, this check does not
            // use hasText, so the placeholder string is shown as it is.
            value = "-";
        }

        Cell valueCell = new Cell()
                .add(new Paragraph(shapeArabic(value))
                        .setFont(regularFont).setFontSize(fontSizeSmaller))
                .setBorder(new SolidBorder(borderColor, 0.5f))
                .setTextAlignment(TextAlignment.CENTER)
                .setPadding(2);

        Cell labelCell = new Cell()
                .add(new Paragraph(shapeArabic(key))
                        .setFont(boldFont).setFontSize(fontSizeSmaller))
                .setBackgroundColor(panelGrayColor)
                .setBorder(new SolidBorder(borderColor, 0.5f))
                .setTextAlignment(TextAlignment.CENTER)
                .setPadding(2);

        // The value is added before the label, so in each pair the label ends up to the right of
        // its value. In the 22/28 column pairs, the value takes the narrower column and the label
        // the wider one.
        table.addCell(valueCell);
        table.addCell(labelCell);
    }

    /**
     * إنشاء خلية عنوان
     */
    private static Cell headerCell(String text, PdfFont font) {
        // Header cells combine the bold font with setBold and use centered text on panel gray with
        // 1-point padding. Their text is shaped like all other content.
        return new Cell()
                .add(new Paragraph(shapeArabic(text))
                        .setFont(font).setFontSize(fontSizeSmaller).setBold())
                .setBackgroundColor(panelGrayColor)
                .setBorder(new SolidBorder(borderColor, 0.5f))
                .setTextAlignment(TextAlignment.CENTER)
                .setPadding(1);
    }

    /**
     * إنشاء خلية بيانات
     */
    private static Cell dataCell(String text, PdfFont font) {
        // The test uses hasText, so null, blank and the fixed placeholder string all display as a
        // dash, giving every missing field the same mark.
        if (!hasText(text)) {
            text = "-";
        }
        // Data text is right-aligned, while header and key-value cells are centered.
        return new Cell()
                .add(new Paragraph(shapeArabic(text)).setFont(font).setFontSize(fontSizeSmaller))
                .setBorder(new SolidBorder(borderColor, 0.5f))
                .setTextAlignment(TextAlignment.RIGHT)
                .setPadding(1);
    }

    /**
     * إضافة اللوجو في أعلى التقرير
     */
    private static void addLogo(Document document) {
        // This body logo is separate from the page-header logo: it is centered, asked for a 60 by
        // 60 box with auto-scaling, and added as normal flow content before the title, so it
        // pushes the header block down. A missing logo only logs a warning, and any other failure
        // is logged while the report continues without it.
        try {
            byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
            if (logoBytes != null) {
                Image logo = new Image(ImageDataFactory.create(logoBytes));
                logo.setWidth(60f);
                logo.setHeight(60f);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.CENTER);
                document.add(logo);
                logger.debug("تم إضافة اللوجو بنجاح");
            } else {
                logger.warn("لم يتم العثور على ملف اللوجو");
            }
        } catch (Exception e) {
            logger.error("خطأ في إضافة اللوجو", e);
        }
    }

    /**
     * تحميل الخط العربي العادي
     */
    private static PdfFont loadArabicFont() throws IOException {
        logger.debug("تحميل الخط العربي");
        // The font is read from the classpath, and a missing resource becomes an IOException that
        // generateReport passes to its caller. Identity-H encoding with forced embedding lets the
        // PDF use any glyph of the font, including the shaped Arabic forms, without the reader
        // having the font installed.
        try (InputStream fontStream = AppointmentReportGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream == null) {
                throw new IOException("ملف الخط العربي غير موجود");
            }
            return PdfFontFactory.createFont(fontStream.readAllBytes(), "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
        }
    }

    /**
     * تحميل الخط العربي العريض
     */
    private static PdfFont loadBoldArabicFont() throws IOException {
        logger.debug("تحميل الخط العربي العريض");
        // Any problem with the bold font, whether missing or unreadable, falls back to the regular
        // font, so bold titles then render in regular weight. Only a failure of the regular font
        // itself escapes, because the catch calls the regular loader again.
        try (InputStream fontStream = AppointmentReportGenerator.class.getResourceAsStream("/fonts/amiri-bold.ttf")) {
            if (fontStream == null) {
                // استخدام الخط العادي كبديل
                return loadArabicFont();
            }
            return PdfFontFactory.createFont(fontStream.readAllBytes(), "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
        } catch (Exception e) {
            // استخدام الخط العادي كبديل
            return loadArabicFont();
        }
    }

    /**
     * تشكيل النص العربي وترتيبه للعرض من اليمين إلى اليسار
     */
    private static String shapeArabic(String text) {
        // Null and whitespace-only input return an empty string, so such text yields an empty
        // paragraph instead of throwing.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }

        try {
            // 8 = تشكيل الحروف
            ArabicShaping shaping = new ArabicShaping(8);

            // Shaping first replaces the letters with their contextual forms. Bidi then reorders
            // the shaped string into visual order with a right-to-left paragraph direction, and
            // DO_MIRRORING swaps paired characters such as parentheses to suit the reversed order.
            // The returned string is already in display order, so mixed text such as a case number
            // with digits comes out placed as it reads right to left.
            String shaped = shaping.shape(text);
            Bidi bidi = new Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT);

            return bidi.writeReordered(Bidi.DO_MIRRORING);

        } catch (ArabicShapingException e) {
            // On a shaping failure the text is logged and returned unshaped and unreordered, so
            // the report is still produced.
            logger.error("خطأ في تشكيل النص العربي: {}", text, e);
            return text;
        }
    }

    /**
     * التحقق من وجود نص مفيد
     */
    private static boolean hasText(String text) {
        // Returns true only for non-blank text that is not exactly the fixed placeholder string,
        // which decision rows, notes rows and data cells treat as missing. The comparison is exact
        // and untrimmed, so the placeholder with surrounding spaces still counts as text.
        return text != null && !text.trim().isEmpty() && !text.equals("غير محدد");
    }
}
