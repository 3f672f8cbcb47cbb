/*
 * Writes the PDF reports of the reports screen into AppPaths.reportsDir and returns each written
 * file. The sessions and schedule reports hand on to AppointmentReportGenerator, and the file it
 * writes is renamed to a sessions report name; each file name takes the form the reports screen's
 * name parser reads for its kind. The client, lawsuit and detailed session reports are laid out
 * here: a title block, then one framed section per topic, each a two-column table with the value on
 * the left and its label on the right. Text is shaped and reordered for right-to-left reading
 * before layout, as in the other PDF generators. resolveUniqueFile is also used by the invoice
 * writers to avoid overwriting an existing file.
 */
package com.example.demo.utilities;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.ProsecutionInvestigation;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientReports {
    private static final Logger logger = LoggerFactory.getLogger(ClientReports.class);

    private static final DeviceRgb navyColor = new DeviceRgb(0, 32, 96);
    private static final DeviceRgb mutedGrayColor = new DeviceRgb(89, 89, 89);
    private static final DeviceRgb panelGrayColor = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb borderColor = new DeviceRgb(160, 160, 160);

    private static final DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Returns dir/fileName when no such file exists, otherwise the first free name with _1, _2 …
     * put before the extension, so the name keeps its prefix and its .pdf ending. The folder is
     * created when missing.
     */
    public static File resolveUniqueFile(Path dir, String fileName) throws IOException {
        Files.createDirectories(dir);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        Path candidate = dir.resolve(fileName);
        for (int counter = 1; Files.exists(candidate); counter++) {
            if (counter > 9999) {
                throw new IOException("تعذر توليد اسم ملف فريد داخل: " + dir);
            }
            candidate = dir.resolve(base + "_" + counter + extension);
        }
        return candidate.toFile();
    }

    /**
     * The schedule report of AppointmentReportGenerator for the given sessions (the other three
     * sections are loaded for the range), filed under the sessions report name.
     */
    public static File generateSessionsReport(List<JudicialSession> sessions, LocalDate from, LocalDate to)
            throws IOException {
        File written = AppointmentReportGenerator.generateReport(sessions, from, to);
        return rename(written, String.format("تقرير_الجلسات_%s_%s_%s.pdf",
                from.format(dayFormat), to.format(dayFormat), LocalDate.now().format(dayFormat)));
    }

    /**
     * The schedule report of AppointmentReportGenerator with all four lists supplied by the
     * caller; it is written even when every list is empty, and filed under a sessions report name.
     */
    public static File createScheduleReport(List<JudicialSession> sessions, List<AdministrativeTask> adminTasks,
                                            List<ProsecutionInvestigation> investigations,
                                            List<ExecutionProcedure> executions, LocalDate from, LocalDate to)
            throws IOException {
        File written = AppointmentReportGenerator.generateReport(sessions, investigations, executions, adminTasks,
                from, to);
        return rename(written, String.format("تقرير_الجلسات_المواعيد_%s_%s_%s.pdf",
                from.format(dayFormat), to.format(dayFormat), LocalDate.now().format(dayFormat)));
    }

    /**
     * One session with its lawsuit, laid out like the session details dialog. The lawsuit may be
     * null; its sections are then left out.
     */
    public static File generateDetailedSessionReport(JudicialSession session, Lawsuit lawsuit) throws IOException {
        String fileName = String.format("تقرير_جلسة_مفصل_%d_%s.pdf", session.getId(),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")));

        List<Section> sections = new ArrayList<>();
        sections.add(new Section("بيانات الجلسة")
                .row("رقم الجلسة", String.valueOf(session.getId()))
                .row("تاريخ الجلسة", date(session.getSessionDate()))
                .row("رقم الرول", session.getRoleNumber())
                .row("نوع الجلسة", session.getSummary())
                .row("القاضي", session.getJudgeName())
                .row("المنفذ", session.getExecutor())
                .row("سكرتير الجلسة", session.getSessionSecretary())
                .row("الجلسة القادمة", date(session.getNextSessionDate()))
                .row("قرار الجلسة", session.getDecision())
                .row("قرار الجلسة السابقة", session.getPreviousSessionDecision())
                .row("ملاحظات", session.getNotes()));
        if (lawsuit != null) {
            sections.add(caseSection(lawsuit));
            sections.add(partiesSection(lawsuit));
        }
        return write(fileName, "تقرير جلسة مفصل", sections);
    }

    /**
     * All data of one lawsuit: case numbers, court (that of its active stage when stages are
     * loaded), parties and its loaded sessions.
     */
    public static File generateLawsuitReport(Lawsuit lawsuit) throws IOException {
        String fileName = sanitize(String.format("تقرير_قضية_%s_%s.pdf", lawsuit.getCaseNumber(),
                LocalDate.now().format(dayFormat)));

        List<Section> sections = new ArrayList<>();
        sections.add(caseSection(lawsuit)
                .row("الجهة", lawsuit.getAuthority())
                .row("اسم الجهة", lawsuit.getAuthorityName())
                .row("المحامي", lawsuit.getLawyerName())
                .row("رقم المكتب", lawsuit.getOfficeNumber())
                .row("الرقم الآلي", lawsuit.getAutomaticCaseNumber())
                .row("رمز القضية", lawsuit.getCaseCode())
                .row("الدائرة السابقة", lawsuit.getPreviousCircuit())
                .row("رقم أول درجة", lawsuit.getFirstDegreeNumber())
                .row("رقم الاستئناف", lawsuit.getAppealNumber())
                .row("رقم النقض", lawsuit.getCassationNumber()));
        sections.add(partiesSection(lawsuit));
        if (lawsuit.getSessions() != null && !lawsuit.getSessions().isEmpty()) {
            Section sessions = new Section("الجلسات");
            for (JudicialSession session : lawsuit.getSessions()) {
                sessions.row(text(date(session.getSessionDate())), text(session.getDecision())
                        + " - الجلسة القادمة: " + text(date(session.getNextSessionDate())));
            }
            sections.add(sessions);
        }
        return write(fileName, "تقرير قضية رقم " + lawsuit.getCaseNumber() + " لسنة " + lawsuit.getCaseYear(),
                sections);
    }

    /** A client's contact and identity data, lawsuits with the court of each, and fee totals. */
    public static File generateClientReport(Client client) throws IOException {
        String fileName = sanitize(String.format("تقرير_%s_بتاريخ_%s.pdf", client.getName(),
                LocalDate.now().format(dayFormat)));

        List<Section> sections = new ArrayList<>();
        sections.add(new Section("بيانات الموكل")
                .row("الاسم", client.getName())
                .row("الهاتف", client.getPhone())
                .row("هاتف إضافي", client.getSecondaryPhone())
                .row("البريد الإلكتروني", client.getEmail())
                .row("نوع الموكل", client.getClientType())
                .row("رقم الهوية", client.getNationalId())
                .row("السجل التجاري", client.getCommercialRegister())
                .row("العنوان", client.getAddress())
                .row("تاريخ الإضافة", client.getCreatedDate() != null
                        ? client.getCreatedDate().toLocalDate().format(dayFormat) : null));
        Section lawsuits = new Section("القضايا");
        if (client.getLawsuits() == null || client.getLawsuits().isEmpty()) {
            lawsuits.row("القضايا", "لا توجد قضايا");
        } else {
            for (Lawsuit lawsuit : client.getLawsuits()) {
                lawsuits.row("القضية رقم " + text(lawsuit.getCaseNumber()) + " لسنة " + lawsuit.getCaseYear(),
                        text(court(lawsuit)) + " - " + text(lawsuit.getCaseSubject()));
            }
        }
        sections.add(lawsuits);
        sections.add(new Section("الأتعاب")
                .row("إجمالي الأتعاب", CurrencyFormats.formatAmount(client.getTotalFees()))
                .row("المدفوع", CurrencyFormats.formatAmount(client.getPaidFees()))
                .row("المتبقي", CurrencyFormats.formatAmount(client.getRemainingFees())));
        return write(fileName, "تقرير الموكل: " + client.getName(), sections);
    }

    private static Section caseSection(Lawsuit lawsuit) {
        return new Section("بيانات القضية")
                .row("رقم القضية", lawsuit.getCaseNumber())
                .row("سنة القضية", lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : null)
                .row("المحكمة", court(lawsuit))
                .row("نوع القضية", lawsuit.getCaseType())
                .row("موضوع القضية", lawsuit.getCaseSubject())
                .row("رقم الملف", lawsuit.getCaseFileNumber())
                .row("رقم الدائرة", lawsuit.getCircuitNumber())
                .row("اسم الدائرة", lawsuit.getCircuitName())
                .row("القاضي", lawsuit.getJudgeName())
                .row("تاريخ القيد", date(lawsuit.getCaseRegistrationDate()))
                .row("التصنيف", lawsuit.getClassification())
                .row("درجة التقاضي", lawsuit.getLitigationDegree());
    }

    /** The court of the lawsuit's active stage when its stages are loaded, else its own court. */
    private static String court(Lawsuit lawsuit) {
        return lawsuit.getActiveStage() != null ? lawsuit.getActiveStage().getCourtName() : lawsuit.getCourtName();
    }

    private static Section partiesSection(Lawsuit lawsuit) {
        Section parties = new Section("الأطراف")
                .row("الموكلون", join(lawsuit.getClients(), Client::getName))
                .row("الخصوم", join(lawsuit.getLitigants(), Litigant::getName));
        OpposingCounsel counsel = lawsuit.getOpposingCounsel();
        if (counsel != null) {
            parties.row("محامي الخصم", text(counsel.getName()) + " - " + text(counsel.getFirmName()))
                    .row("هاتف محامي الخصم", counsel.getPhone());
        }
        return parties;
    }

    /** Lays the sections out under a title into a unique file in the reports folder. */
    private static File write(String fileName, String title, List<Section> sections) throws IOException {
        PdfFont regularFont = loadFont("/fonts/amiri.ttf");
        PdfFont boldFont = loadFont("/fonts/amiri-bold.ttf");
        File file = resolveUniqueFile(AppPaths.reportsDir, fileName);

        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdfDoc = new PdfDocument(writer);
             Document document = new Document(pdfDoc, PageSize.A4)) {
            document.setMargins(36, 36, 36, 36);
            document.add(new Paragraph(shapeArabic(title))
                    .setFont(boldFont).setFontSize(14).setFontColor(navyColor)
                    .setTextAlignment(TextAlignment.CENTER));
            document.add(new Paragraph(shapeArabic("تاريخ الإنشاء: " + LocalDate.now().format(dayFormat)))
                    .setFont(regularFont).setFontSize(9).setFontColor(mutedGrayColor)
                    .setTextAlignment(TextAlignment.CENTER).setMarginBottom(10));

            for (Section section : sections) {
                document.add(new Paragraph(shapeArabic(section.title))
                        .setFont(boldFont).setFontSize(11).setFontColor(navyColor)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setBackgroundColor(panelGrayColor).setPadding(4).setMarginTop(6));
                Table table = new Table(UnitValue.createPercentArray(new float[]{70, 30}))
                        .setWidth(UnitValue.createPercentValue(100));
                for (String[] row : section.rows) {
                    // Value first, so the label stands in the right-hand column.
                    table.addCell(cell(row[1], regularFont, null, TextAlignment.RIGHT));
                    table.addCell(cell(row[0], boldFont, panelGrayColor, TextAlignment.CENTER));
                }
                document.add(table);
            }
        }
        logger.info("تم إنشاء التقرير: {}", file.getAbsolutePath());
        return file;
    }

    private static Cell cell(String text, PdfFont font, DeviceRgb background, TextAlignment alignment) {
        Cell cell = new Cell()
                .add(new Paragraph(shapeArabic(text)).setFont(font).setFontSize(9).setTextAlignment(alignment))
                .setBorder(new SolidBorder(borderColor, 0.5f))
                .setPadding(3);
        return background != null ? cell.setBackgroundColor(background) : cell;
    }

    /** Moves a report written under another name to a free file of the given name. */
    private static File rename(File written, String fileName) throws IOException {
        File target = resolveUniqueFile(AppPaths.reportsDir, sanitize(fileName));
        Files.move(written.toPath(), target.toPath());
        return target;
    }

    private static PdfFont loadFont(String resource) throws IOException {
        try (InputStream in = ClientReports.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("ملف الخط العربي غير موجود: " + resource);
            }
            return PdfFontFactory.createFont(in.readAllBytes(), "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
        }
    }

    private static String sanitize(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String date(LocalDate date) {
        return date != null ? date.format(dayFormat) : null;
    }

    private static String text(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /** Names joined with a comma, or a dash for a missing or empty list. */
    private static <T> String join(List<T> items, Function<T, String> name) {
        if (items == null || items.isEmpty()) {
            return "-";
        }
        List<String> names = new ArrayList<>();
        for (T item : items) {
            names.add(text(name.apply(item)));
        }
        return String.join("، ", names);
    }

    /** Shapes Arabic letters and reorders the text into visual right-to-left order. */
    private static String shapeArabic(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "-";
        }
        try {
            String shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
            return new Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT).writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            logger.warn("خطأ في تشكيل النص العربي: {}", text, e);
            return text;
        }
    }

    /** A titled list of label and value rows. */
    private static final class Section {
        final String title;
        final List<String[]> rows = new ArrayList<>();

        Section(String title) {
            this.title = title;
        }

        Section row(String label, String value) {
            rows.add(new String[]{label, value});
            return this;
        }
    }
}
