/*
 * Renders one A4 PDF invoice per call from a lawsuit, its fee items and optional mandates, with
 * all Arabic text passed through shapeArabic so ICU joins and reorders it before iText lays it
 * out. writeInvoice opens the writer, PDF and layout document, creates a font for that document,
 * then calls the section builders in a fixed top-to-bottom order: header, client, itemised table,
 * totals, signatures and footer. The only shared state is the static font bytes, loaded once when
 * the class loads, and the colour constants. Every other value is passed as an argument, so the
 * builders do not depend on one another beyond that order. Tables put the label or row number in
 * the rightmost column so that right-to-left reading starts there.
 */
package com.example.demo.pdfgeneratorguide;

import com.example.demo.model.FeeItem;
import com.example.demo.model.LawsuitFeeAccount;
import com.example.demo.model.Mandate;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates PDF invoices for lawsuits.
 * 
 * Usage:
 *   LawsuitInvoiceGenerator.save(outputFile, lawsuit, feeItems);
 */
public class LawsuitInvoiceGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LawsuitInvoiceGenerator.class);

    // Colors
    private static final DeviceRgb steelBlue = new DeviceRgb(70, 130, 180);
    /**
     * The colour constants are immutable and shared by every invoice; sections that need a one-off
     * shade create a new DeviceRgb inline instead.
     */
    private static final DeviceRgb white = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb navy = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb orange = new DeviceRgb(232, 146, 31);
    private static final DeviceRgb paleBackground = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb accentBlue = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb green = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb brown = new DeviceRgb(119, 97, 8);
    private static final DeviceRgb slate = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb lightGrey = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb borderGrey = new DeviceRgb(200, 200, 200);

    // Font bytes
    private static byte[] arabicFontBytes;

    static {
        // Runs once when the class loads. arabicFontBytes stays null when the resource is absent
        // or unreadable, and createFont then picks a named fallback font instead of failing here.
        try (InputStream fontStream = LawsuitInvoiceGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream != null) {
                // The whole file is kept in memory so each invoice can build a new PdfFont from
                // the same bytes without reopening the resource.
                arabicFontBytes = fontStream.readAllBytes();
                LOGGER.info("Arabic font loaded successfully for lawsuit invoices.");
            } else {
                LOGGER.warn("Arabic font file not found. Will use fallback font.");
                arabicFontBytes = null;
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to load Arabic font: {}", e.getMessage());
            arabicFontBytes = null;
        }
    }

    /**
     * Creates a PdfFont. Embeds the font only if bytes loaded; otherwise falls back to a system font.
     */
    private static PdfFont createFont() throws IOException {
        // A new PdfFont is built for every invoice because iText ties a font to the PdfDocument it
        // is used in, so one instance cannot serve two files.
        try {
            if (arabicFontBytes != null) {
                // Identity-H addresses glyphs by two-byte identifiers, so any glyph in the loaded
                // font can be drawn, and forced embedding puts the used glyphs into the file.
                return PdfFontFactory.createFont(
                    arabicFontBytes, "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED
                );
            } else {
                // Arial is requested by name; an IOException from this lookup drops through to the
                // Helvetica branch below.
                return PdfFontFactory.createFont(
                    "Arial", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED
                );
            }
        } catch (IOException e) {
            // This is the last resort, a standard PDF font that is not embedded. An exception from
            // this call is not caught here and reaches the catch in writeInvoice.
            LOGGER.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont(
                "Helvetica", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED
            );
        }
    }

    /**
     * Default save with no mandates.
     */
    public static void save(File file, LawsuitFeeAccount lawsuit, List<FeeItem> fees) throws IOException {
        // Passing null mandates means no mandate rows in the table, a mandate total of 0 and no
        // expenses row in the totals.
        writeInvoice(file, lawsuit, fees, null);
    }

    /**
     * Saves a lawsuit invoice with optional mandates.
     */
    public static void writeInvoice(File file, LawsuitFeeAccount lawsuit, List<FeeItem> fees, List<Mandate> mandates) throws IOException {
        // Ensure directory exists
        File parent = file.getParentFile();
        // Creates missing parent folders so PdfWriter can open the file; a bare file name has a
        // null parent and is written relative to the working directory.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // The resources close in reverse order: Document first, which flushes the layout and
        // finishes the PDF, then PdfDocument and PdfWriter. The file is complete only after this
        // block exits normally.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // 15-point margins on every side leave the tables almost the full page width.
            document.setMargins(15, 15, 15, 15);

            // The font is created inside the try, after the document is open, so font failures are
            // reported through the same IOException wrapper as layout failures.
            PdfFont arabicFont = createFont();
            String currency = lawsuit.getCurrency();
            // A null or empty currency falls back to "$", which is appended to every amount, e.g.
            // "150.00 $".
            if (currency == null || currency.isEmpty()) {
                currency = "$";
            }

            // 1. HEADER
            addHeader(document, lawsuit, arabicFont);

            // 2. CLIENT SECTION
            addClientSection(document, lawsuit, arabicFont);

            // 3. SEPARATE FEES (Unpaid) AND PAID
            List<FeeItem> unpaidFees = fees.stream()
                    .filter(f -> !f.isPaid())
                    .collect(Collectors.toList());

            // Each fee goes into exactly one of the two lists according to isPaid, and each list
            // keeps the input order.
            List<FeeItem> paidFees = fees.stream()
                    .filter(FeeItem::isPaid)
                    .collect(Collectors.toList());

            // 4. FEES AND MANDATES TABLE
            if (!unpaidFees.isEmpty() || !paidFees.isEmpty() || (mandates != null && !mandates.isEmpty())) {
                // The table is skipped entirely when it would have no rows; the totals below are
                // always printed.
                addFeesSection(document, unpaidFees, paidFees, mandates, arabicFont, currency);
            }

            // 5. TOTALS
            double totalMandates = 0;
            if (mandates != null) {
                // The mandate total is summed from the list passed in, while the fee and payment
                // totals in addTotals come from the lawsuit's own stored figures, not from the fee
                // items.
                totalMandates = mandates.stream().mapToDouble(Mandate::getAmount).sum();
            }
            addTotals(document, lawsuit, totalMandates, arabicFont, currency);

            // 6. SIGNATURES
            addSignatures(document, arabicFont);

            // 7. FOOTER
            addFooter(document, arabicFont);

        } catch (Exception e) {
            // Any failure, including runtime exceptions from layout or from the lawsuit's getters,
            // is rethrown as IOException naming the absolute path and keeping the original as
            // cause. A file may already exist at that path by then.
            throw new IOException("Failed to generate lawsuit invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Builds the three-column header table and then draws a blue rule under it. The invoice number
     * comes from the lawsuit id, e.g. id 42 gives "INV-42".
     */
    private static void addHeader(Document doc, LawsuitFeeAccount lawsuit, PdfFont font) {
        // Header with 3 columns: invoice info (left), company info (center), logo (right)
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        // === LEFT COLUMN: Invoice Information (no border) ===
        Cell invoiceInfoCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5).setVerticalAlignment(VerticalAlignment.TOP);

        // Invoice Number
        String invoiceNumber = "INV-" + lawsuit.getLawsuitId();
        // The label and the number are shaped together, so shapeArabic reorders the whole string,
        // Latin characters included.
        invoiceInfoCell.add(new Paragraph(shapeArabic("فاتورة رقم: " + invoiceNumber))
                .setFont(font).setFontSize(9).setBold().setFontColor(navy)
                .setTextAlignment(TextAlignment.LEFT).setMarginBottom(5));

        // Date
        String dateStr = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // The printed date is today's date in the system default time zone, not a date stored on
        // the lawsuit.
        invoiceInfoCell.add(new Paragraph(shapeArabic("التاريخ: " + dateStr))
                .setFont(font).setFontSize(9).setFontColor(slate)
                .setTextAlignment(TextAlignment.LEFT).setMarginBottom(5));

        // Lawsuit ID / Case Number
        String caseNum = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "" + lawsuit.getLawsuitId();
        // When no case number is set, the lawsuit id is printed as text in its place.
        // A lawsuit without a case year prints the case number alone.
        String caseYear = lawsuit.getCaseYear() != null ? " / " + lawsuit.getCaseYear() : "";
        invoiceInfoCell.add(new Paragraph(shapeArabic("قضية رقم: " + caseNum + caseYear))
                .setFont(font).setFontSize(9).setBold().setFontColor(accentBlue)
                .setTextAlignment(TextAlignment.LEFT));

                // === CENTER COLUMN: Company Information (no border) ===
                Cell companyInfoCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5).setVerticalAlignment(VerticalAlignment.TOP);

        // Company Name
        companyInfoCell.add(new Paragraph(shapeArabic("دار العدالة للمحاماة"))
                .setFont(font).setFontSize(24).setBold().setFontColor(orange)
                .setTextAlignment(TextAlignment.CENTER).setMarginBottom(5));

        // Company Phone
        companyInfoCell.add(new Paragraph("  +963 000 000 000 " + shapeArabic("  هاتف: "))
                .setFont(font).setFontSize(10).setFontColor(slate)
                .setTextAlignment(TextAlignment.CENTER));

        // === LOGO COLUMN ===
        Cell logoCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP).setHorizontalAlignment(HorizontalAlignment.RIGHT);
        // Tracks success so that the placeholder below is added only when no image was placed,
        // whether the resource was missing or reading it failed.
        boolean logoAdded = false;
        try {
            // Loaded from the classpath; the stream is null when the image is not packaged with
            // the application.
            InputStream logoStream = LawsuitInvoiceGenerator.class.getResourceAsStream("/com/example/demo/icons/logoransparent.png");
            if (logoStream != null) {
                byte[] logoBytes = logoStream.readAllBytes();
                ImageData logoData = ImageDataFactory.create(logoBytes);
                Image logoImage = new Image(logoData);
                // The logo is forced into a fixed 70 by 80 point box, whatever the image's own
                // proportions.
                logoImage.setWidth(70);
                logoImage.setHeight(80);
                logoImage.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                logoCell.add(logoImage);
                logoAdded = true;
                logoStream.close();
            }
        } catch (Exception e) {
            // A logo failure is only logged; the invoice continues and shows the placeholder text
            // instead.
            LOGGER.warn("Failed to load logo: {}", e.getMessage());
        }
        // Placeholder text when no logo image was added
        if (!logoAdded) {
            logoCell.add(new Paragraph(shapeArabic("الشعار"))
                    .setFont(font).setFontSize(10).setFontColor(navy)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        // Cells fill the row left to right, so the invoice details sit on the left, the company
        // block in the centre and the logo on the right.
        headerTable.addCell(invoiceInfoCell);
        headerTable.addCell(companyInfoCell);
        headerTable.addCell(logoCell);
        doc.add(headerTable);

        // Add line separator
        LineSeparator line = new LineSeparator(new SolidLine(1.0f));
        line.setStrokeColor(accentBlue);
        doc.add(line);
    }

    /**
     * Adds a right-aligned section title and a single row holding the client name and its label.
     */
    private static void addClientSection(Document doc, LawsuitFeeAccount lawsuit, PdfFont font) {
        // Small spacing
        doc.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        // Title for Client Section
        doc.add(new Paragraph(shapeArabic("بيانات الموكل"))
                .setFont(font).setFontSize(10).setBold().setFontColor(navy)
                .setTextAlignment(TextAlignment.RIGHT).setMarginBottom(3));

        // The wide left column holds the value and the narrow right column the label, so a
        // right-to-left reader meets the label first.
        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{4, 1}));
        clientTable.setWidth(UnitValue.createPercentValue(100));
        clientTable.setBorder(Border.NO_BORDER);

        // Client name
        clientTable.addCell(createClientCell(lawsuit.getClientName(), font, false));
        // A null client name leaves the value cell empty, because shapeArabic returns "" for null.
        clientTable.addCell(createClientCell("اسم الموكل:", font, true));

        doc.add(clientTable);
    }

    /**
     * isLabel only picks the text colour: slate for labels, navy for values.
     */
    private static Cell createClientCell(String text, PdfFont font, boolean isLabel) {
        Paragraph p = new Paragraph(shapeArabic(text))
                .setFont(font).setFontSize(9)
                .setTextAlignment(TextAlignment.RIGHT);
        if (isLabel) {
            p.setFontColor(slate);
        } else {
            p.setFontColor(navy);
        }
        return new Cell().add(p).setBorder(Border.NO_BORDER).setPadding(2);
    }

    /**
     * Builds the itemised table in up to three sections: unpaid fees, mandates and received
     * payments. Each section is introduced by a full-width band row and is left out when its list
     * is empty.
     */
    private static void addFeesSection(Document doc, List<FeeItem> unpaidFees, List<FeeItem> paidFees, List<Mandate> mandates, PdfFont font, String currency) {
        // Title
        doc.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));
        doc.add(new Paragraph(shapeArabic("تفاصيل الأتعاب والمصروفات والدفعات"))
                .setFont(font).setFontSize(10).setBold().setFontColor(navy)
                .setTextAlignment(TextAlignment.RIGHT).setMarginBottom(3));

        // Table
        Table table = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        // With widths 2, 1.5, 4 and 0.5 out of 8, the columns take 25%, 18.75%, 50% and 6.25% of
        // the table width.
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(borderGrey, 0.5f));

        // Headers
        String[] headers = {"المبلغ", "التاريخ", "الوصف", "م"};
        // Header cells are listed left to right, so the index column ends up rightmost. iText
        // repeats header cells at the top of each page when the table breaks across pages.
        for (String header : headers) {
            table.addHeaderCell(new Cell()
                    .add(new Paragraph(shapeArabic(header)).setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(accentBlue)
                    .setFontColor(white)
                    .setPadding(5)
                    .setBorder(new SolidBorder(borderGrey, 0.5f)));
        }

        // Fees (Unpaid)
        int rowNum = 1;

        // rowNum is shared by all three sections, so numbering runs on without restarting. For
        // example, two unpaid fees take numbers 1 and 2, and the first mandate becomes 3.
        if (!unpaidFees.isEmpty()) {
            // Cell(1, 4) spans all four columns, making a band row that leaves the column
            // alignment of the data rows intact.
            table.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabic("الأتعاب")).setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(paleBackground)
                    .setPadding(3)
                    .setBorder(new SolidBorder(borderGrey, 0.5f)));
            for (FeeItem fee : unpaidFees) {
                addFeeRow(table, fee, rowNum++, font, false, currency);
            }
        }

        // Mandates
        if (mandates != null && !mandates.isEmpty()) {
            // Mandates are listed between unpaid fees and payments, under an orange-tinted band.
            table.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabic("المصروفات")).setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(255, 243, 224))
                    .setPadding(3)
                    .setBorder(new SolidBorder(borderGrey, 0.5f)));
            for (Mandate mandate : mandates) {
                addMandateRow(table, mandate, rowNum++, font, currency);
            }
        }

        // Payments
        if (!paidFees.isEmpty()) {
            // Paid fees come last, and addFeeRow wraps their amounts in parentheses.
            table.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabic("الدفعات المستلمة")).setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(230, 255, 230))
                    .setPadding(3)
                    .setBorder(new SolidBorder(borderGrey, 0.5f)));
            for (FeeItem fee : paidFees) {
                addFeeRow(table, fee, rowNum++, font, true, currency);
            }
        }

        // Nothing from this method reaches the page until the finished table is added here.
        doc.add(table);
    }

    /**
     * Adds one four-cell row in the same column order as the headers: amount, date, description,
     * number.
     */
    private static void addMandateRow(Table table, Mandate mandate, int rowNum, PdfFont font, String currency) {
        // The stripe colour follows the running row number, so odd rows are light grey and even
        // rows white across section boundaries. Row 3, after two fees, is grey.
        DeviceRgb bgColor = (rowNum % 2 == 0) ? new DeviceRgb(255, 255, 255) : lightGrey;

        table.addCell(createColoredCell(String.format("%.2f %s", mandate.getAmount(), currency), font, bgColor, false));
        // A missing date or description prints "-".
        table.addCell(createColoredCell(mandate.getDate() != null
                ? mandate.getDate().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-", font, bgColor, false));
        table.addCell(createColoredCell(mandate.getDescription() != null ? mandate.getDescription() : "-", font, bgColor, false));
        table.addCell(createColoredCell(String.valueOf(rowNum), font, bgColor, false));
    }

    /**
     * isPaid only changes the amount text; the caller passes true for every fee in the paid list.
     */
    private static void addFeeRow(Table table, FeeItem fee, int rowNum, PdfFont font, boolean isPaid, String currency) {
        DeviceRgb bgColor = (rowNum % 2 == 0) ? new DeviceRgb(255, 255, 255) : lightGrey;

        // An amount of 1500 with "$" gives "1500.00 $", or "(1500.00 $)" when paid. String.format
        // without a locale uses the default locale's decimal separator.
        String amountStr = String.format("%.2f %s", fee.getAmount(), currency);
        if (isPaid) {
            amountStr = "(" + amountStr + ")";
        }

        table.addCell(createColoredCell(amountStr, font, bgColor, false));
        table.addCell(createColoredCell(fee.getItemDate() != null ? fee.getItemDate().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-", font, bgColor, false));
        // A null description gives an empty cell, whereas mandate rows show "-".
        table.addCell(createColoredCell(fee.getDescription(), font, bgColor, false));
        table.addCell(createColoredCell(String.valueOf(rowNum), font, bgColor, false));
    }

    /**
     * Styles a 7-point centred cell on the given stripe colour; every call shown here passes bold
     * as false.
     */
    private static Cell createColoredCell(String text, PdfFont font, DeviceRgb bgColor, boolean bold) {
        Paragraph p = new Paragraph(shapeArabic(text)).setFont(font).setFontSize(7).setTextAlignment(TextAlignment.CENTER);
        if (bold) p.setBold();
        return new Cell().add(p).setBackgroundColor(bgColor).setPadding(3).setBorder(new SolidBorder(borderGrey, 0.5f));
    }

    /**
     * Builds the summary table from the lawsuit's stored totals and the mandate total passed in.
     * Each row is a value, a label, then a blank cell spanning the last two columns. It uses the
     * same widths as the fee table, so values line up under the amount column and labels under the
     * date column.
     */
    private static void addTotals(Document doc, LawsuitFeeAccount lawsuit, double totalMandates, PdfFont font, String currency) {
        doc.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));

        Table t = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        t.setWidth(UnitValue.createPercentValue(100));
        t.setBorder(new SolidBorder(borderGrey, 0.5f));

        // Row 1: Total Fees
        t.addCell(createSummaryCell(String.format("%.2f %s", lawsuit.getTotalFees(), currency), font, navy, lightGrey, true));
        t.addCell(createSummaryCell("إجمالي الأتعاب", font, slate, paleBackground, true));
        // The two-column blank cell completes the four-column row, so the next value starts on a
        // new row.
        t.addCell(new Cell(1, 2).setBorder(new SolidBorder(borderGrey, 0.5f)).setBackgroundColor(ColorConstants.WHITE));

        // Row 2: Total Expenses (if exists)
        if (totalMandates > 0) {
            // The expenses row appears only when the mandate total is positive; a zero total
            // leaves it out.
            t.addCell(createSummaryCell(String.format("%.2f %s", totalMandates, currency), font, new DeviceRgb(230, 81, 0), new DeviceRgb(255, 243, 224), true));
            t.addCell(createSummaryCell("إجمالي المصروفات", font, slate, paleBackground, true));
            t.addCell(new Cell(1, 2).setBorder(new SolidBorder(borderGrey, 0.5f)).setBackgroundColor(ColorConstants.WHITE));
        }

        // Row 3: Paid
        t.addCell(createSummaryCell(String.format("%.2f %s", lawsuit.getPaidFees(), currency), font, green, new DeviceRgb(240, 255, 240), true));
        t.addCell(createSummaryCell("المبلغ المدفوع", font, slate, paleBackground, true));
        t.addCell(new Cell(1, 2).setBorder(new SolidBorder(borderGrey, 0.5f)).setBackgroundColor(ColorConstants.WHITE));

        // Row 4: Balance (Due to Client) - positive means we owe client
        // Row 5: Owed (On Client) - negative means client owes us
        double netDifference = lawsuit.getPaidFees() - (lawsuit.getTotalFees() + totalMandates);
        // At most one of the two amounts is non-zero, and both are zero when payments exactly
        // match the charges.
        double duesToClient = netDifference > 0 ? netDifference : 0;
        double owedByClient = netDifference < 0 ? Math.abs(netDifference) : 0;

        // Row 4: Balance (Due to Client)
        DeviceRgb clientBalanceColor = duesToClient > 0.01 ? new DeviceRgb(21, 101, 192) : new DeviceRgb(158, 158, 158);
        // Amounts up to 0.01 are drawn in grey like a zero amount, so tiny residues from double
        // arithmetic look settled.
        DeviceRgb clientBalanceBg = duesToClient > 0.01 ? new DeviceRgb(227, 242, 253) : lightGrey;
        t.addCell(createSummaryCell(String.format("%.2f %s", duesToClient, currency), font, clientBalanceColor, clientBalanceBg, true));
        t.addCell(createSummaryCell("الرصيد (للعميل)", font, slate, paleBackground, true));
        t.addCell(new Cell(1, 2).setBorder(new SolidBorder(borderGrey, 0.5f)).setBackgroundColor(ColorConstants.WHITE));

        // Row 5: Owed (On Client)
        DeviceRgb clientOwedColor = owedByClient > 0.01 ? new DeviceRgb(198, 40, 40) : new DeviceRgb(158, 158, 158);
        DeviceRgb clientOwedBg = owedByClient > 0.01 ? new DeviceRgb(255, 235, 238) : lightGrey;
        t.addCell(createSummaryCell(String.format("%.2f %s", owedByClient, currency), font, clientOwedColor, clientOwedBg, true));
        t.addCell(createSummaryCell("المستحق (على العميل)", font, slate, paleBackground, true));
        t.addCell(new Cell(1, 2).setBorder(new SolidBorder(borderGrey, 0.5f)).setBackgroundColor(ColorConstants.WHITE));

        // Row 6: Status
        String statusText;
        DeviceRgb statusColor;
        DeviceRgb statusBg;

        // The status uses the same 0.01 threshold and checks a balance due to the client first,
        // then an amount owed, and otherwise reports the account as fully settled. In the example
        // above, 300 owed selects the red owed status.
        if (duesToClient > 0.01) {
            statusText = "رصيد لصالح العميل";
            statusColor = new DeviceRgb(21, 101, 192);
            statusBg = new DeviceRgb(227, 242, 253);
        } else if (owedByClient > 0.01) {
            statusText = "مستحق على العميل";
            statusColor = new DeviceRgb(198, 40, 40);
            statusBg = new DeviceRgb(255, 235, 238);
        } else {
            statusText = "مسدد بالكامل";
            statusColor = green;
            statusBg = new DeviceRgb(232, 245, 233);
        }

        t.addCell(createSummaryCell(statusText, font, statusColor, statusBg, true));
        t.addCell(createSummaryCell("الحالة", font, slate, paleBackground, true));
        t.addCell(new Cell(1, 2).setBorder(new SolidBorder(borderGrey, 0.5f)).setBackgroundColor(ColorConstants.WHITE));

        doc.add(t);
    }
    
    /**
     * bold selects both weight and size, 9-point bold or 8-point regular; every call here passes
     * true.
     */
    private static Cell createSummaryCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor, boolean bold) {
        Paragraph p = new Paragraph(shapeArabic(text))
                .setFont(font)
                .setFontSize(bold ? 9 : 8)
                .setFontColor(textColor)
                .setTextAlignment(TextAlignment.CENTER);
        if (bold) p.setBold();
        
        return new Cell().add(p).setBackgroundColor(bgColor).setPadding(5).setBorder(new SolidBorder(borderGrey, 0.5f));
    }

    /**
     * Produces the same 7-point centred, bordered cell as createColoredCell, with the given colour
     * as background.
     */
    private static Cell createDetailCell(String text, PdfFont font, DeviceRgb color, boolean bold) {
        Paragraph p = new Paragraph(shapeArabic(text)).setFont(font).setFontSize(7).setTextAlignment(TextAlignment.CENTER);
        if (bold) p.setBold();
        return new Cell().add(p).setBackgroundColor(color).setPadding(3).setBorder(new SolidBorder(borderGrey, 0.5f));
    }

    /**
     * Makes a right-aligned 9-point cell on light grey with 8-point padding.
     */
    private static Cell createLabelCell(String text, PdfFont font) {
        return new Cell()
                .add(new Paragraph(shapeArabic(text)).setFont(font).setFontSize(9).setTextAlignment(TextAlignment.RIGHT))
                .setBackgroundColor(lightGrey)
                .setPadding(8)
                .setBorder(new SolidBorder(borderGrey, 0.5f));
    }

    /**
     * Makes a bold, centred 10-point cell in the given text colour on white, with 8-point padding.
     */
    private static Cell createValueCell(String text, PdfFont font, DeviceRgb color) {
        return new Cell()
                .add(new Paragraph(shapeArabic(text)).setFont(font).setFontSize(10).setBold().setFontColor(color).setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE)
                .setPadding(8)
                .setBorder(new SolidBorder(borderGrey, 0.5f));
    }

    private static void addSignatures(Document doc, PdfFont font) {
        doc.add(new Paragraph("").setMarginTop(10).setMarginBottom(5));

        Table signTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signTable.setWidth(UnitValue.createPercentValue(100));
        signTable.setBorder(Border.NO_BORDER);

        Cell clientSign = new Cell().setBorder(Border.NO_BORDER).setPadding(10);
        clientSign.add(new Paragraph(shapeArabic("توقيع الموكل")).setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER).setMarginBottom(20));
        // The dotted line contains no Arabic, so it is added without shaping.
        clientSign.add(new Paragraph("................................").setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER));

        Cell lawyerSign = new Cell().setBorder(Border.NO_BORDER).setPadding(10);
        lawyerSign.add(new Paragraph(shapeArabic("توقيع المحامي")).setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER).setMarginBottom(20));
        lawyerSign.add(new Paragraph("................................").setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER));

        signTable.addCell(clientSign);
        signTable.addCell(lawyerSign);
        doc.add(signTable);
    }

    /**
     * A thin grey rule and a centred closing line follow the signatures in the normal flow and are
     * not pinned to the page bottom.
     */
    private static void addFooter(Document doc, PdfFont font) {
        doc.add(new Paragraph("").setMarginTop(5));

        LineSeparator line = new LineSeparator(new SolidLine(0.5f));
        line.setStrokeColor(borderGrey);
        doc.add(line);

        // Footer text
        Paragraph footer = new Paragraph(shapeArabic("شكراً لثقتكم بنا - نسعى دائماً لتقديم أفضل الخدمات القانونية"))
                .setFont(font).setFontSize(7).setTextAlignment(TextAlignment.CENTER).setFontColor(slate).setMarginTop(3);
        doc.add(footer);
    }

    /**
     * Turns logical-order text into joined, visual-order text so iText can draw the characters in
     * the order given. Non-Arabic text passes through the same steps.
     */
    private static String shapeArabic(String text) {
        // Null, empty or whitespace-only text returns "", so callers can pass null fields straight
        // through.
        if (text == null || text.trim().isEmpty()) return "";
        try {
            // Shaping runs before reordering because the joined letter forms depend on
            // neighbouring letters in logical order.
            ArabicShaping shaper = new ArabicShaping(8);
            String shaped = shaper.shape(text);
            // writeReordered returns the characters in display order, so Arabic and Latin runs in
            // one string come out arranged for right-to-left reading.
            Bidi bidi = new Bidi(shaped, 1);
            return bidi.writeReordered(2);
        } catch (ArabicShapingException e) {
            // On a shaping error the text is logged and returned unshaped, so the invoice still
            // renders; errors from the Bidi step are not caught here.
            LOGGER.warn("Arabic shaping error for text: {}", text, e);
            return text;
        }
    }
}
