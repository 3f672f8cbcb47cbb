/*
 * Builds an A4 account statement PDF for one invoice and its ledger entries, and saves it under a
 * folder on the user's desktop. export picks the folder and file name, opens the writer and
 * document chain, and loads one font. It then fills the page in a fixed order: a header banner,
 * the transaction table, the summary grid and a closing note. All visible text goes through
 * shapeArabic before it is put in a Paragraph, so Arabic letters are joined and each line is
 * reordered for right-to-left reading. The font bytes are read once when the class loads and are
 * shared by all instances.
 */
package com.example.demo.utilities;

import com.example.demo.model.Invoice;
import com.example.demo.model.LedgerEntry;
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
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class AccountStatementPdf {
    private static final DeviceRgb PURPLE = new DeviceRgb(156, 39, 176);
    private static final DeviceRgb WHITE = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb NAVY = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb LIGHT_BACKGROUND = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb PAID_GREEN = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb BALANCE_RED = new DeviceRgb(192, 57, 43);
    private static final DeviceRgb BLUE = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb SLATE = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GREY = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_GREY = new DeviceRgb(200, 200, 200);
    private static final DeviceRgb AMOUNT_RED = new DeviceRgb(192, 57, 43);
    private static final DeviceRgb AMOUNT_GREEN = new DeviceRgb(39, 174, 96);

    /**
     * One formatter serves every money amount in the table and the summary, so all figures on the
     * statement share one number style.
     */
    private final DecimalFormat amountFormat = CurrencyFormats.getPlainFormat();
    private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Raw bytes of the bundled font, filled by the static block below. It stays null when the
     * resource is missing or cannot be read, which sends loadFont to its fallbacks.
     */
    private static byte[] fontBytes;

    static {
        // Runs once per class load. getResourceAsStream returns null when the file is absent, so
        // the null check avoids calling readAllBytes on nothing and leaves fontBytes null.
        try (InputStream is = AccountStatementPdf.class
                .getResourceAsStream("/fonts/amiri.ttf")) {
            if (is != null) {
                fontBytes = is.readAllBytes();
            }
        } catch (IOException e) {
            fontBytes = null;
        }
    }

    /**
     * Tries fonts in three tiers: the bundled font, force-embedded, when its bytes loaded;
     * otherwise a system font by name; and Helvetica if that lookup throws IOException. Identity-H
     * is used every time, so glyphs are addressed by Unicode-capable ids. An IOException from the
     * Helvetica attempt is not caught here and propagates out of export.
     */
    private PdfFont loadFont() throws IOException {
        try {
            if (fontBytes != null) {
                return PdfFontFactory.createFont(
                        fontBytes,
                        "Identity-H",
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }

            return PdfFontFactory.createFont(
                    "Arial",
                    "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

        } catch (IOException e) {
            return PdfFontFactory.createFont(
                    "Helvetica",
                    "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    // Shapes Arabic letters and reorders the text right-to-left for PDF output
    private String shapeArabic(String text) {
        // Null and empty input both give an empty string, so callers can pass nullable fields,
        // such as an entry description, without checking them first.
        if (text == null || text.isEmpty())
            return "";
        try {
            // LETTERS_SHAPE replaces each Arabic letter with the presentation form that fits its
            // position in the word. The PDF layout does not do this itself, so unshaped text would
            // show isolated letters.
            ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shaped = shaper.shape(text);

            // With a right-to-left base direction, writeReordered returns the string in visual
            // order. DO_MIRRORING swaps paired characters such as parentheses, so they still face
            // the right way after reversal.
            Bidi bidi = new Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);

        } catch (ArabicShapingException e) {
            // If shaping fails, the original text is returned in logical order. The cell still
            // shows content, though the letters may appear disconnected.
            return text;
        }
    }

    /**
     * Returns the full path of the written file only after the try block has closed the document
     * and finished the file. Any failure to open the file or build the pages propagates as
     * IOException.
     */
    public String export(Invoice invoice, List<LedgerEntry> entries) throws IOException {
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";

        // Lawsuit invoices are filed in one folder and every other kind in the other, so each kind
        // gets its own directory on the desktop.
        String folderName = invoice.getType() == Invoice.Kind.LAWSUIT
                ? "كشوفات القضايا"
                : "كشوفات الشركات";

        String folderPath = desktopPath + File.separator + folderName;

        File folder = new File(folderPath);
        // mkdirs creates the whole chain of missing directories, including the Desktop folder
        // itself when it does not exist.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Characters that Windows forbids in file names are replaced in the title; for example
        // "A/B: C" becomes "A_B_ C". The name carries only today's date, so exporting the same
        // invoice twice on one day writes to the same path.
        String fileName = String.format("كشف-حساب-%s-%s-%s.pdf",
                invoice.getTypeName(),
                invoice.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_"),
                LocalDate.now().format(dateFormat));

        String filePath = folderPath + File.separator + fileName;

        File pdfFile = new File(filePath);

        // The resources close in reverse order, Document first, which lays out the remaining
        // content and completes the PDF.
        try (PdfWriter writer = new PdfWriter(pdfFile);
                PdfDocument pdfDoc = new PdfDocument(writer);
                Document document = new Document(pdfDoc, PageSize.A4)) {

            document.setMargins(36, 36, 36, 36);

            // One font instance is created per document and shared by every section below.
            PdfFont arabicFont = loadFont();

            // The order of these calls is the order of content on the page. Layout flows top to
            // bottom and breaks onto new pages as needed.
            addHeader(document, invoice, arabicFont);

            addTransactions(document, entries, arabicFont);

            addSummary(document, invoice, arabicFont);

            addFooter(document, arabicFont);
        }

        return filePath;
    }

    private void addHeader(Document document, Invoice invoice, PdfFont font) {
        // A one-column, full-width table is used only to give the header lines a coloured
        // background block.
        Table headerTable = new Table(UnitValue.createPercentArray(new float[] { 1 }))
                .useAllAvailableWidth()
                .setMarginBottom(20);

        Cell headerCell = new Cell()
                .setBackgroundColor(PURPLE)
                .setPadding(15)
                .setBorder(null);

        headerCell.add(new Paragraph(shapeArabic("كشف حساب تفصيلي"))
                .setFont(font)
                .setFontSize(24)
                .setFontColor(WHITE)
                .setTextAlignment(TextAlignment.CENTER));

        // The type name and title are joined before shaping, so the whole line, colon included, is
        // reordered as one right-to-left run.
        headerCell.add(new Paragraph(shapeArabic(invoice.getTypeName() + ": " + invoice.getTitle()))
                .setFont(font)
                .setFontSize(14)
                .setFontColor(WHITE)
                .setTextAlignment(TextAlignment.CENTER));

        headerCell.add(new Paragraph(shapeArabic("العميل: " + invoice.getClientName()))
                .setFont(font)
                .setFontSize(12)
                .setFontColor(WHITE)
                .setTextAlignment(TextAlignment.CENTER));

        // The issue date is today's date, the same one used in the file name, not a date taken
        // from the invoice.
        headerCell.add(new Paragraph(shapeArabic("تاريخ الإصدار: " + LocalDate.now().format(dateFormat)))
                .setFont(font)
                .setFontSize(11)
                .setFontColor(WHITE)
                .setTextAlignment(TextAlignment.CENTER));

        headerTable.addCell(headerCell);
        document.add(headerTable);
    }

    private void addTransactions(Document document, List<LedgerEntry> entries, PdfFont font) {
        document.add(new Paragraph(shapeArabic("حركة الحساب"))
                .setFont(font)
                .setFontSize(14)
                .setFontColor(NAVY)
                .setBold()
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(10));

        // Seven relative widths totalling 9.1; the description column gets 2.5 of them, about 27%
        // of the page width.
        Table table = new Table(UnitValue.createPercentArray(new float[] { 1.2f, 1.0f, 2.5f, 1.0f, 1.0f, 1.2f, 1.2f }))
                .useAllAvailableWidth()
                .setMarginBottom(20);

        // These labels must stay in the same order as the seven cells added for each entry below,
        // because a Table fills cells left to right, row by row. Header cells are repeated by
        // iText when the table breaks onto a new page.
        String[] headers = { "التاريخ", "النوع", "الوصف", "المطلوب", "المدفوع", "مدين", "دائن" };

        for (String header : headers) {
            Cell cell = new Cell()
                    .setBackgroundColor(NAVY)
                    .setPadding(8)
                    .add(new Paragraph(shapeArabic(header))
                            .setFont(font)
                            .setFontSize(10)
                            .setFontColor(WHITE)
                            .setTextAlignment(TextAlignment.CENTER));
            table.addHeaderCell(cell);
        }

        // Each entry must add exactly seven cells; one more or one fewer would shift every later
        // row out of its column.
        for (LedgerEntry entry : entries) {
            // An entry without a date shows "-" in place of the date.
            table.addCell(createValueCell(font,
                    entry.getDate() != null ? entry.getDate().format(dateFormat) : "-",
                    SLATE));

            // The type label must be non-null, since createStatusCell switches on it.
            table.addCell(createStatusCell(font, entry.getTypeName()));

            table.addCell(createValueCell(font, entry.getDescription(), SLATE));

            // Amounts of 0.01 or less, including zero and negatives, are left blank. For example,
            // 0.005 prints nothing, while 0.02 is formatted and shown in red. The colour depends
            // on whether any text was produced.
            String requested = entry.getRequestedAmount() > 0.01 ? amountFormat.format(entry.getRequestedAmount()) : "";
            Cell requestedCell = new Cell()
                    .setPadding(5)
                    .setBorder(new com.itextpdf.layout.borders.SolidBorder(LIGHT_GREY, 0.5f))
                    .add(new Paragraph(shapeArabic(requested))
                            .setFont(font)
                            .setFontSize(9)
                            .setFontColor(requested.isEmpty() ? SLATE : AMOUNT_RED)
                            .setTextAlignment(TextAlignment.CENTER));
            table.addCell(requestedCell);

            // Uses the same 0.01 threshold as the requested column, shown in green when printed.
            String paid = entry.getPaidAmount() > 0.01 ? amountFormat.format(entry.getPaidAmount()) : "";
            Cell paidCell = new Cell()
                    .setPadding(5)
                    .setBorder(new com.itextpdf.layout.borders.SolidBorder(LIGHT_GREY, 0.5f))
                    .add(new Paragraph(shapeArabic(paid))
                            .setFont(font)
                            .setFontSize(9)
                            .setFontColor(paid.isEmpty() ? SLATE : AMOUNT_GREEN)
                            .setTextAlignment(TextAlignment.CENTER));
            table.addCell(paidCell);

            // Debit and credit text arrive already formatted from the entry. They must be
            // non-null, because isEmpty is called on them to choose between the red or green
            // colour and slate.
            String debit = entry.getDueAmountAbsText();
            Cell debitCell = new Cell()
                    .setPadding(5)
                    .setBorder(new com.itextpdf.layout.borders.SolidBorder(LIGHT_GREY, 0.5f))
                    .add(new Paragraph(shapeArabic(debit))
                            .setFont(font)
                            .setFontSize(9)
                            .setFontColor(!debit.isEmpty() ? AMOUNT_RED : SLATE)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER));
            table.addCell(debitCell);

            String credit = entry.getBalanceAmountOrEmpty();
            Cell creditCell = new Cell()
                    .setPadding(5)
                    .setBorder(new com.itextpdf.layout.borders.SolidBorder(LIGHT_GREY, 0.5f))
                    .add(new Paragraph(shapeArabic(credit))
                            .setFont(font)
                            .setFontSize(9)
                            .setFontColor(!credit.isEmpty() ? AMOUNT_GREEN : SLATE)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER));
            table.addCell(creditCell);
        }

        document.add(table);
    }

    /**
     * Plain body cell with a thin light border. Because the text goes through shapeArabic, a null
     * value shows as an empty cell.
     */
    private Cell createValueCell(PdfFont font, String text, DeviceRgb color) {
        return new Cell()
                .setPadding(5)
                .setBorder(new com.itextpdf.layout.borders.SolidBorder(LIGHT_GREY, 0.5f))
                .add(new Paragraph(shapeArabic(text))
                        .setFont(font)
                        .setFontSize(9)
                        .setFontColor(color)
                        .setTextAlignment(TextAlignment.CENTER));
    }

    /**
     * Picks the background and text colours from the entry's type label. Three labels have their
     * own colour pairs and any other label falls back to grey and slate. Matching is exact string
     * equality, and a null label throws NullPointerException in the switch.
     */
    private Cell createStatusCell(PdfFont font, String status) {
        DeviceRgb bgColor;
        DeviceRgb textColor;

        switch (status) {
            case "مصروف":
                bgColor = new DeviceRgb(255, 243, 224);
                textColor = new DeviceRgb(245, 124, 0);
                break;
            case "دفعة":
                bgColor = new DeviceRgb(232, 245, 233);
                textColor = new DeviceRgb(56, 142, 60);
                break;
            case "بند أتعاب":
                bgColor = new DeviceRgb(227, 242, 253);
                textColor = new DeviceRgb(25, 118, 210);
                break;
            default:
                bgColor = LIGHT_GREY;
                textColor = SLATE;
                break;
        }

        return new Cell()
                .setBackgroundColor(bgColor)
                .setPadding(5)
                .setBorder(new com.itextpdf.layout.borders.SolidBorder(LIGHT_GREY, 0.5f))
                .add(new Paragraph(shapeArabic(status))
                        .setFont(font)
                        .setFontSize(9)
                        .setFontColor(textColor)
                        .setTextAlignment(TextAlignment.CENTER));
    }

    /**
     * The summary is a three-column grid with one cell per figure. Six figures fill two rows of
     * three; when the VAT row is present, the seventh cell starts a third row.
     */
    private void addSummary(Document document, Invoice invoice, PdfFont font) {
        document.add(new Paragraph(shapeArabic("ملخص الحساب"))
                .setFont(font)
                .setFontSize(14)
                .setFontColor(NAVY)
                .setBold()
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(10));

        Table summaryTable = new Table(UnitValue.createPercentArray(new float[] { 1, 1, 1 }))
                .useAllAvailableWidth()
                .setMarginBottom(20);

        addSummaryRow(summaryTable, font, "إجمالي الأتعاب", amountFormat.format(invoice.getTotalFees()), SLATE);
        // The VAT row appears only when the total is above 0.005, so zero or negligible VAT is
        // left out.
        if (invoice.getVatTotal() > 0.005) {
            addSummaryRow(summaryTable, font, "ضريبة القيمة المضافة", amountFormat.format(invoice.getVatTotal()), SLATE);
        }
        addSummaryRow(summaryTable, font, "إجمالي المدفوع", amountFormat.format(invoice.getTotalPaid()), PAID_GREEN);
        addSummaryRow(summaryTable, font, "المستحق على العميل", amountFormat.format(invoice.getAmountDue()), BALANCE_RED);
        addSummaryRow(summaryTable, font, "إجمالي المصروفات", amountFormat.format(invoice.getTotalExpenses()), SLATE);
        addSummaryRow(summaryTable, font, "الرصيد للعميل", amountFormat.format(invoice.getClientBalance()), BLUE);

        document.add(summaryTable);
    }

    /**
     * Each summary figure is a single cell: a small label above a larger, bold value in the given
     * colour.
     */
    private void addSummaryRow(Table table, PdfFont font, String label, String value, DeviceRgb color) {
        Cell cell = new Cell()
                .setBackgroundColor(LIGHT_BACKGROUND)
                .setPadding(10)
                .setBorder(new com.itextpdf.layout.borders.SolidBorder(BORDER_GREY, 0.5f));

        cell.add(new Paragraph(shapeArabic(label))
                .setFont(font)
                .setFontSize(10)
                .setFontColor(SLATE)
                .setTextAlignment(TextAlignment.CENTER));

        cell.add(new Paragraph(shapeArabic(value))
                .setFont(font)
                .setFontSize(14)
                .setFontColor(color)
                .setBold()
                .setTextAlignment(TextAlignment.CENTER));

        table.addCell(cell);
    }

    /**
     * This is a paragraph after the summary, not a page footer, so it appears once at the end of
     * the content rather than on every page.
     */
    private void addFooter(Document document, PdfFont font) {
        document.add(new Paragraph(shapeArabic("* هذا كشف حساب رسمي صادر من النظام"))
                .setFont(font)
                .setFontSize(10)
                .setFontColor(SLATE)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginTop(20));
    }
}
