/*
 * Builds an A4 PDF fee invoice for one lawsuit, with Arabic text. generatePdf opens the file and
 * loads one font, then appends sections top to bottom in a fixed order: header, client and case
 * grid, an optional item table with its totals, payment summary, signatures and footer. Every
 * helper receives the same Document and PdfFont and only appends to it. Displayed strings go
 * through shapeArabic, which joins Arabic letters and reorders them into visual order before
 * layout. The item table computes its totals from the FeeItem list, while the payment summary
 * reads stored totals from LawsuitFeeAccount, so the two figures can differ.
 */
package com.example.demo.utilities;

import com.example.demo.model.FeeItem;
import com.example.demo.model.LawsuitFeeAccount;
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
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the only shared state is the font bytes read once at class load, so
 * separate calls each build their own document and font.
 */
public class LawsuitInvoicePdf {
    private static final Logger log = LoggerFactory.getLogger(LawsuitInvoicePdf.class);

    /**
     * Palette shared by every section; DeviceRgb takes red, green and blue components from 0 to
     * 255.
     */
    private static final DeviceRgb primaryBlue = new DeviceRgb(70, 130, 180);
    private static final DeviceRgb white = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb navy = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb lightBackground = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb accentBlue = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb successGreen = new DeviceRgb(46, 204, 113);
    private static final DeviceRgb warningYellow = new DeviceRgb(241, 196, 15);
    private static final DeviceRgb slateText = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb lightGray = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb borderGray = new DeviceRgb(200, 200, 200);

    // ==================== FONT LOADING ====================
    private static byte[] arabicFontBytes;
    static {
        // Runs once when the class loads and keeps the whole font file in memory, so each
        // generation can build its PdfFont from bytes without reading the classpath again. A
        // missing resource and a read error both leave the field null, which sends loadFont down
        // its fallback route.
        try (InputStream is = InvoicePdfExporter.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (is != null) {
                arabicFontBytes = is.readAllBytes();
                log.info("Arabic font loaded successfully for lawsuit invoices.");
            } else {
                log.warn("Arabic font file not found. Will use fallback font.");
                arabicFontBytes = null;
            }
        } catch (IOException e) {
            log.warn("Failed to load Arabic font: {}", e.getMessage());
            arabicFontBytes = null;
        }
    }

    /**
     * Returns a new PdfFont on every call because a PdfFont belongs to the PdfDocument it is first
     * used in and cannot be shared between generations. Identity-H is the two-byte encoding that
     * lets any glyph in the font be addressed, which the Arabic presentation forms from
     * shapeArabic need.
     */
    private static PdfFont loadFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                // FORCE_EMBEDDED writes the font program into the PDF, so the shaped glyphs
                // display on machines that lack this font.
                return PdfFontFactory.createFont(arabicFontBytes, "Identity-H",
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            } else {
                return PdfFontFactory.createFont("Arial", "Identity-H",
                        PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
            }
        } catch (IOException e) {
            // Reached when either creation above throws an IOException. A failure in this last
            // attempt is not caught here; it propagates to generatePdf and is wrapped there.
            log.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont("Helvetica", "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Sums amount times rate over the items whose rate is non-null and positive, and skips the
     * rest; null or empty input gives 0.0. Example: an item of 1000 at rate 0.15 plus an item of
     * 500 with a null rate give 150.0. The rate is used as a multiplier exactly as stored, with no
     * division by 100.
     */
    public static double calculateVat(List<FeeItem> allItems) {
        if (allItems == null || allItems.isEmpty()) {
            return 0.0;
        }

        double totalVat = 0.0;
        for (FeeItem item : allItems) {
            Double vatRate = item.getVatRate();
            // Zero, negative and null rates all contribute nothing, so an item with rate -0.1
            // never lowers the total.
            if (vatRate != null && vatRate > 0) {
                totalVat += item.getAmount() * vatRate;
            }
        }
        return totalVat;
    }

    // ==================== MAIN GENERATION METHOD ====================
    public static void generatePdf(File file, LawsuitFeeAccount lawsuit, List<FeeItem> allItems) throws IOException {
        // Ensure directory exists
        File parentDir = file.getParentFile();
        // Creates missing parent folders before PdfWriter opens the file. A file with no parent
        // path skips this step and is resolved against the working directory.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Use try-with-resources for PdfWriter, PdfDocument, and iText Document
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdfDocument = new PdfDocument(writer);
             Document document = new Document(pdfDocument, PageSize.A4)) {

            // 36 points is half an inch on each side of the A4 page; every percentage width below
            // is measured inside these margins.
            document.setMargins(36, 36, 36, 36);
            // Loaded inside the try so that a font failure is also reported as the wrapped
            // IOException. A null allItems fails at the stream below and is wrapped the same way.
            PdfFont font = loadFont();

            // 1. Header
            addHeader(document, lawsuit, font);

            // 2. Client and Case Info
            addClientAndCaseInfo(document, lawsuit, font);

            // 3. Items Table (if any)
            List<FeeItem> activeItems = allItems.stream()
                    .filter(item -> !item.isPaid())
                    .collect(Collectors.toList());
            // Both filters keep input order. Unpaid items are listed first and are the only ones
            // that feed the VAT figure; paid items are treated as payments received.
            List<FeeItem> paidItems = allItems.stream()
                    .filter(FeeItem::isPaid)
                    .collect(Collectors.toList());

            // With no items at all, the whole table is left out, including its totals and
            // amount-due rows, and only the summary built from the LawsuitFeeAccount totals remains.
            if (!activeItems.isEmpty() || !paidItems.isEmpty()) {
                addItemsTable(document, activeItems, paidItems, font);
            }

            // 4. Payment Summary
            addPaymentSummary(document, lawsuit, font);

            // 5. Signature Block
            addSignatureBlock(document, font);

            // 6. Footer
            addFooter(document, font);

            // document is automatically closed by try-with-resources
            // The file is now flushed and ready to read.

        } catch (Exception e) {
            // Wrap in IOException to match method signature.
            // The finally block of try-with-resources ensures that the document
            // was closed before this catch block is reached, so the file is flushed.
            throw new IOException("Failed to generate lawsuit invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        // No finally block needed — try-with-resources handles closing.
    }

    /**
     * Builds a borderless one-cell outer table that holds a three-column inner table, followed by
     * a thin coloured strip. The weights 1.5:3:1.5 give 25%, 50% and 25% of the width. Cells are
     * added in the order invoice box, office block, logo, so the logo lands at the right edge,
     * where a right-to-left reader starts.
     */
    private static void addHeader(Document document, LawsuitFeeAccount lawsuit, PdfFont font) {
        // Outer table with no borders
        Table headerTable = new Table(1);
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(0);

        Cell mainHeaderCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBackgroundColor(ColorConstants.WHITE)
                .setPadding(0);

        Table headerTableInner = new Table(UnitValue.createPercentArray(new float[]{1.5f, 3, 1.5f}));
        headerTableInner.setWidth(UnitValue.createPercentValue(100));
        headerTableInner.setBorder(Border.NO_BORDER);

        // Logo Cell
        Cell logoCell = new Cell()
                .setBorder(new SolidBorder(borderGray, 1))
                .setPadding(5)
                .setBackgroundColor(new DeviceRgb(250, 250, 250))
                .setVerticalAlignment(VerticalAlignment.MIDDLE)
                .setHorizontalAlignment(HorizontalAlignment.CENTER);
        // Any failure while reading or decoding the logo, not only a null result, falls back to
        // the same two-line text placeholder, so a broken image never stops the invoice.
        try {
            byte[] logoBytes = LogoManager.getVerticalLogoBytes();
            if (logoBytes != null) {
                ImageData logoData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(logoData);
                // Fixes the image width at 60 points; auto-scale then lets it resize to fit the
                // logo cell.
                logo.setWidth(60);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.CENTER);
                logoCell.add(logo);
            } else {
                logoCell.add(new Paragraph(shapeArabic("شعار\nالمكتب"))
                        .setFont(font)
                        .setFontSize(10)
                        .setBold()
                        .setFontColor(navy)
                        .setTextAlignment(TextAlignment.CENTER));
            }
        } catch (Exception e) {
            log.warn("Failed to load logo: {}", e.getMessage());
            logoCell.add(new Paragraph(shapeArabic("شعار\nالمكتب"))
                    .setFont(font)
                    .setFontSize(10)
                    .setBold()
                    .setFontColor(navy)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        // Office info cell
        Cell officeInfoCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(8)
                .setVerticalAlignment(VerticalAlignment.MIDDLE);

        // No null check is needed here, because shapeArabic turns null or blank input into an
        // empty string; the title line is still added, just empty.
        String officeName = SettingsStore.getOfficeName();
        officeInfoCell.add(new Paragraph(shapeArabic(officeName))
                .setFont(font)
                .setFontSize(16)
                .setBold()
                .setFontColor(navy)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(3));

        // The underline is a one-cell table at 60% of the column, and its bottom border is the
        // only visible part; height 1 keeps it a hairline.
        Table headerUnderline = new Table(1);
        headerUnderline.setWidth(UnitValue.createPercentValue(60));
        headerUnderline.setHorizontalAlignment(HorizontalAlignment.CENTER);
        Cell lineCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBorderBottom(new SolidBorder(accentBlue, 1))
                .setHeight(1)
                .setMarginBottom(3);
        headerUnderline.addCell(lineCell);
        officeInfoCell.add(headerUnderline);

        String officeAddress = SettingsStore.getOfficeAddress();
        String officePhone = SettingsStore.getOfficePhone();

        // The address and phone lines appear only when non-blank, so the office block shrinks
        // instead of showing a bare icon.
        if (officeAddress != null && !officeAddress.trim().isEmpty()) {
            officeInfoCell.add(new Paragraph(shapeArabic("📍 " + officeAddress))
                    .setFont(font)
                    .setFontSize(8)
                    .setFontColor(slateText)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginTop(2));
        }
        if (officePhone != null && !officePhone.trim().isEmpty()) {
            officeInfoCell.add(new Paragraph(shapeArabic("📞 " + officePhone))
                    .setFont(font)
                    .setFontSize(8)
                    .setFontColor(slateText)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginTop(2));
        }

        // Invoice info cell
        Cell invoiceInfoCell = new Cell()
                .setBorder(new SolidBorder(accentBlue, 1))
                .setPadding(8)
                .setBackgroundColor(new DeviceRgb(240, 248, 255))
                .setVerticalAlignment(VerticalAlignment.MIDDLE);

        // The invoice box stacks four centred lines: the title, the number, a date caption and the
        // bold date.
        invoiceInfoCell.add(new Paragraph(shapeArabic("فاتورة أتعاب"))
                .setFont(font)
                .setFontSize(10)
                .setBold()
                .setFontColor(accentBlue)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(3));

        // The number is built from the lawsuit id and the current year; for example, id 42 gives
        // INV-42- followed by the year of generation. Generating the same lawsuit again in a later
        // year therefore yields a different number.
        String invoiceNumber = "INV-" + lawsuit.getLawsuitId() + "-" + LocalDate.now().getYear();
        invoiceInfoCell.add(new Paragraph(shapeArabic("رقم: " + invoiceNumber))
                .setFont(font)
                .setFontSize(8)
                .setFontColor(slateText)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(2));

        invoiceInfoCell.add(new Paragraph(shapeArabic("التاريخ"))
                .setFont(font)
                .setFontSize(7)
                .setFontColor(slateText)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginTop(2));

        // The date carries an Arabic month name, so it is shaped like every other line.
        invoiceInfoCell.add(new Paragraph(shapeArabic(DateFormatter.getInstance().format(LocalDate.now())))
                .setFont(font)
                .setFontSize(9)
                .setBold()
                .setFontColor(navy)
                .setTextAlignment(TextAlignment.CENTER));

        headerTableInner.addCell(invoiceInfoCell);
        headerTableInner.addCell(officeInfoCell);
        headerTableInner.addCell(logoCell);

        mainHeaderCell.add(headerTableInner);
        headerTable.addCell(mainHeaderCell);
        // The header goes in before the strip, and the strip has a zero top margin, so the strip
        // sits directly under the header.
        document.add(headerTable);

        // ========== COLORFUL STRIP ==========
        Table colorStrip = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        // Three equal 2-point cells form the coloured strip; the bottom margin of 8 sets the gap
        // before the client grid.
        colorStrip.setWidth(UnitValue.createPercentValue(100));
        colorStrip.setMarginTop(0);
        colorStrip.setMarginBottom(8);

        Cell stripBlue = new Cell().setHeight(2).setBackgroundColor(accentBlue).setBorder(Border.NO_BORDER);
        Cell stripNavy = new Cell().setHeight(2).setBackgroundColor(navy).setBorder(Border.NO_BORDER);
        Cell stripGreen = new Cell().setHeight(2).setBackgroundColor(successGreen).setBorder(Border.NO_BORDER);

        colorStrip.addCell(stripBlue);
        colorStrip.addCell(stripNavy);
        colorStrip.addCell(stripGreen);
        document.add(colorStrip);
    }

    /**
     * Two equal columns side by side: client data in the grey left cell and case data in the white
     * right cell. Each holds an inner 1:2 label and value table filled through addInfoRow.
     */
    private static void addClientAndCaseInfo(Document document, LawsuitFeeAccount lawsuit, PdfFont font) {
        Table table = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(borderGray, 1));

        // Client info
        Cell clientCell = new Cell().setPadding(8).setBackgroundColor(lightGray);
        clientCell.add(new Paragraph(shapeArabic("بيانات العميل"))
                .setFont(font).setFontSize(9).setBold().setFontColor(navy).setMarginBottom(4));

        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{1, 2}));
        clientTable.setBorder(Border.NO_BORDER);
        addInfoRow(clientTable, "اسم الموكل:", lawsuit.getClientName(), font);
        addInfoRow(clientTable, "رقم الموكل:", "#" + lawsuit.getClientId(), font);
        addInfoRow(clientTable, "رقم القضية:", lawsuit.getCaseNumber(), font);
        // The court row is left out when the name is null, so the client column has three or four
        // rows. Other values are always printed, and a null value shows as an empty cell because
        // shapeArabic maps it to an empty string.
        if (lawsuit.getCourtName() != null)
            addInfoRow(clientTable, "المحكمة:", lawsuit.getCourtName(), font);
        clientCell.add(clientTable);

        // Case info
        Cell caseCell = new Cell().setPadding(8).setBackgroundColor(ColorConstants.WHITE);
        caseCell.add(new Paragraph(shapeArabic("بيانات القضية"))
                .setFont(font).setFontSize(9).setBold().setFontColor(navy).setMarginBottom(4));

        Table caseTable = new Table(UnitValue.createPercentArray(new float[]{1, 2}));
        caseTable.setBorder(Border.NO_BORDER);
        addInfoRow(caseTable, "الموضوع:", lawsuit.getCaseSubject(), font);
        addInfoRow(caseTable, "حالة الدفع:", lawsuit.getPaymentStatus(), font);
        // The count comes from LawsuitFeeAccount, not from the size of the list passed to generatePdf, so
        // it can disagree with the rows in the item table.
        addInfoRow(caseTable, "عدد البنود:", String.valueOf(lawsuit.getItemsCount()), font);
        addInfoRow(caseTable, "تاريخ الإصدار:", DateFormatter.getInstance().format(LocalDate.now()), font);
        caseCell.add(caseTable);

        table.addCell(clientCell);
        table.addCell(caseCell);
        document.add(table);
    }

    /**
     * Adds exactly two cells, one full row, so callers must pass a two-column table. Both texts
     * are shaped; the value is bold navy next to the slate label.
     */
    private static void addInfoRow(Table table, String label, String value, PdfFont font) {
        Cell labelCell = new Cell().setBorder(Border.NO_BORDER)
                .add(new Paragraph(shapeArabic(label)).setFont(font).setFontSize(7).setFontColor(slateText));
        Cell valueCell = new Cell().setBorder(Border.NO_BORDER)
                .add(new Paragraph(shapeArabic(value)).setFont(font).setFontSize(7).setBold().setFontColor(navy));
        table.addCell(labelCell);
        table.addCell(valueCell);
    }

    private static void addItemsTable(Document document, List<FeeItem> activeItems,
                                      List<FeeItem> paidItems, PdfFont font) {
        // A paragraph holding only a newline acts as a vertical spacer; the later sections use the
        // same device.
        document.add(new Paragraph("\n").setMarginTop(0).setMarginBottom(0));

        document.add(new Paragraph(shapeArabic("تفاصيل البنود"))
                .setFont(font).setFontSize(10).setBold().setFontColor(navy)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5));

        // Six weighted columns: 1.5 each for amount, price, quantity and date, 4 for the
        // description and 0.5 for the row number. Out of a total weight of 10.5, that is about
        // 14.3% each, 38.1% and 4.8%. The headers run in reverse reading order, so the row number
        // sits at the right edge.
        Table table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 4, 0.5f}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(borderGray, 1));

        // Headers
        String[] headers = {"المبلغ", "السعر", "الكمية", "التاريخ", "الوصف", "م"};
        // Because these are header cells, they repeat at the top of each page when the table
        // breaks across pages.
        for (String h : headers) {
            table.addHeaderCell(new Cell()
                    .add(new Paragraph(shapeArabic(h)).setFont(font).setFontSize(8).setBold().setFontColor(white).setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(primaryBlue)
                    .setPadding(4)
                    .setBorder(new SolidBorder(borderGray, 0.5f)));
        }

        // Row numbers run on across both groups, so the first paid item continues from the last
        // unpaid number instead of restarting at 1.
        int rowNum = 1;
        double totalAmount = 0;

        // Active items first
        for (FeeItem item : activeItems) {
            addItemRow(table, item, rowNum++, font, false);
            totalAmount += item.getAmount();
        }

        // Separator for paid items
        if (!activeItems.isEmpty() && !paidItems.isEmpty()) {
            // Cell(1, 6) spans all six columns, so the divider fills a whole row and later cells
            // stay aligned. It is added only when both groups are non-empty.
            Cell sep = new Cell(1, 6)
                    .add(new Paragraph(shapeArabic("الدفعات المستلمة")).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(lightBackground)
                    .setPadding(3)
                    .setBorder(new SolidBorder(borderGray, 0.5f));
            table.addCell(sep);
        }

        // Paid items
        double totalPaid = 0;
        // totalAmount counts unpaid items only and totalPaid counts paid items only. Amounts are
        // summed as they are, so zero or negative values flow straight into the totals.
        for (FeeItem item : paidItems) {
            addItemRow(table, item, rowNum++, font, true);
            totalPaid += item.getAmount();
        }
// Add Totals Row

            // VAT calculation
            double vatAmount = calculateVat(activeItems);

            // VAT is taken on the unpaid items alone. Example: unpaid items of 1000 at rate 0.1
            // and 500 with no rate, plus a paid item of 400, give a total of 1500, VAT of 100,
            // payments of 400 and an amount due of 1200.
            addTotalsRows(table, totalAmount, totalPaid, vatAmount, font);

        // The table is added only once all item, divider and totals rows are in it.
        document.add(table);
    }

    /**
     * Writes one row of six cells in the same order as the headers. The price cell repeats the
     * amount with two decimals and the quantity is always 1, so amount equals price on every row.
     * Only the amount cell turns green for a paid item, and the description of a paid item gains a
     * suffix marking it as a payment.
     */
    private static void addItemRow(Table table, FeeItem item, int num, PdfFont font, boolean isPaid) {
        // The background follows the parity of the running row number, so the alternation carries
        // on across the divider.
        DeviceRgb bgColor = (num % 2 == 0) ? white : lightGray;
        DeviceRgb textColor = isPaid ? successGreen : slateText;

        table.addCell(createItemCell(CurrencyFormats.formatAmount(item.getAmount()), font, bgColor, textColor, true));
        table.addCell(createItemCell(String.format("%.2f", item.getAmount()), font, bgColor, slateText, false));
        table.addCell(createItemCell("1", font, bgColor, slateText, false));
        // A missing item date prints a dash instead of reaching the formatter.
        table.addCell(createItemCell(item.getItemDate() != null ? DateFormatter.getInstance().format(item.getItemDate()) : "-", font, bgColor, slateText, false));
        table.addCell(createItemCell(item.getDescription() + (isPaid ? " (دفعة)" : ""), font, bgColor, slateText, false));
        table.addCell(createItemCell(String.valueOf(num), font, bgColor, slateText, false));
    }

    /**
     * Each row is a value cell followed by a label cell spanning five columns, so every row fills
     * the six-column table exactly; adding one cell without its partner would shift every later
     * cell. The VAT and grand-total rows appear only when VAT is positive, the payments row only
     * when payments are positive, and the amount-due row always.
     */
    private static void addTotalsRows(Table table, double totalAmount, double totalPaid, double vatAmount, PdfFont font) {
        // Total row
        table.addCell(new Cell()
                .add(new Paragraph(shapeArabic(CurrencyFormats.formatAmount(totalAmount))).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(lightBackground).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
        table.addCell(new Cell(1, 5)
                .add(new Paragraph(shapeArabic("إجمالي الأتعاب")).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.RIGHT))
                .setPaddingRight(5).setBackgroundColor(lightBackground).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));

        // VAT Row
        if (vatAmount > 0) {
            table.addCell(new Cell()
                    .add(new Paragraph(shapeArabic(CurrencyFormats.formatAmount(vatAmount))).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(lightBackground).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
            table.addCell(new Cell(1, 5)
                    .add(new Paragraph(shapeArabic("ضريبة القيمة المضافة")).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.RIGHT))
                    .setPaddingRight(5).setBackgroundColor(lightBackground).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));

            // Grand Total Row
            table.addCell(new Cell()
                    .add(new Paragraph(shapeArabic(CurrencyFormats.formatAmount(totalAmount + vatAmount))).setFont(font).setFontSize(9).setBold().setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(240, 248, 255)).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
            // The grand-total row is set in 9-point type on a pale blue tint to stand out from the
            // 8-point rows above it.
            table.addCell(new Cell(1, 5)
                    .add(new Paragraph(shapeArabic("الإجمالي شامل الضريبة")).setFont(font).setFontSize(9).setBold().setTextAlignment(TextAlignment.RIGHT))
                    .setPaddingRight(5).setBackgroundColor(new DeviceRgb(240, 248, 255)).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
        }

        // Total paid row
        if (totalPaid > 0) {
            // The green figure and pale green tint match the colouring of paid item amounts.
            table.addCell(new Cell()
                    .add(new Paragraph(shapeArabic(CurrencyFormats.formatAmount(totalPaid))).setFont(font).setFontSize(8).setBold().setFontColor(successGreen).setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(232, 248, 245)).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
            table.addCell(new Cell(1, 5)
                    .add(new Paragraph(shapeArabic("إجمالي المدفوعات")).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.RIGHT))
                    .setPaddingRight(5).setBackgroundColor(new DeviceRgb(232, 248, 245)).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
        }

        // Remaining due
        double grandTotal = totalAmount + vatAmount;
        // Amount due is the grand total minus payments and is not clamped at zero; for example, a
        // total of 500 with no VAT and payments of 700 prints -200.
        double remaining = grandTotal - totalPaid;
        table.addCell(new Cell()
                .add(new Paragraph(shapeArabic(CurrencyFormats.formatAmount(remaining))).setFont(font).setFontSize(9).setBold().setFontColor(ColorConstants.WHITE).setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(navy).setPadding(5).setBorder(new SolidBorder(borderGray, 0.5f)));
        table.addCell(new Cell(1, 5)
                .add(new Paragraph(shapeArabic("المبلغ المستحق")).setFont(font).setFontSize(9).setBold().setFontColor(ColorConstants.WHITE).setTextAlignment(TextAlignment.RIGHT))
                .setPaddingRight(5).setBackgroundColor(navy).setPadding(5).setBorder(new SolidBorder(borderGray, 0.5f)));
    }

    /**
     * Shared factory for item cells: centred 7-point shaped text, optionally bold, with the given
     * background, 3-point padding and a thin grey border.
     */
    private static Cell createItemCell(String text, PdfFont font, DeviceRgb bg, DeviceRgb textColor, boolean bold) {
        Paragraph cellPara = new Paragraph(shapeArabic(text))
                .setFont(font)
                .setFontSize(7)
                .setFontColor(textColor)
                .setTextAlignment(TextAlignment.CENTER);
        if (bold) {
            cellPara.setBold();
        }
        return new Cell()
                .add(cellPara)
                .setBackgroundColor(bg)
                .setPadding(3)
                .setBorder(new SolidBorder(borderGray, 0.5f));
    }

    /**
     * Four columns filled two cells at a time by addSummaryRow, so total and paid share the first
     * row, and remaining plus the status pair share the second. These figures come from LawsuitFeeAccount
     * itself, not from the item list.
     */
    private static void addPaymentSummary(Document document, LawsuitFeeAccount lawsuit, PdfFont font) {
        document.add(new Paragraph("\n").setMarginTop(0).setMarginBottom(0));

        Table table = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1, 1}));
        table.setWidth(UnitValue.createPercentValue(100));
        // A 1-point grey outer border frames the summary, while each cell inside has a 0.5-point
        // border.
        table.setBorder(new SolidBorder(borderGray, 1));

        addSummaryRow(table, "إجمالي الأتعاب", lawsuit.getTotalFees(), font, lightBackground);
        addSummaryRow(table, "المدفوع", lawsuit.getPaidFees(), font, new DeviceRgb(232, 248, 245));
        // Only the label cell takes this tint: a warm colour while something is still owed, and
        // the paid green when the remainder is zero or negative.
        addSummaryRow(table, "المتبقي", lawsuit.getRemainingFees(), font,
                lawsuit.getRemainingFees() > 0 ? new DeviceRgb(255, 243, 224) : new DeviceRgb(232, 248, 245));

        // The status text and its colour follow isFullyPaid alone, independent of the remaining
        // amount printed beside them.
        String status = lawsuit.isFullyPaid() ? "مسدد بالكامل" : "غير مسدد";
        DeviceRgb statusColor = lawsuit.isFullyPaid() ? successGreen : warningYellow;
        table.addCell(new Cell()
                .add(new Paragraph(shapeArabic("الحالة")).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(lightBackground).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
        table.addCell(new Cell()
                .add(new Paragraph(shapeArabic(status)).setFont(font).setFontSize(8).setBold().setFontColor(statusColor).setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));

        document.add(table);
    }

    /**
     * The label cell takes the given background; the value cell is always white and bold, with the
     * amount formatted by CurrencyFormats.
     */
    private static void addSummaryRow(Table table, String label, double amount, PdfFont font, DeviceRgb bg) {
        table.addCell(new Cell()
                .add(new Paragraph(shapeArabic(label)).setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bg).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));

        table.addCell(new Cell()
                .add(new Paragraph(shapeArabic(CurrencyFormats.formatAmount(amount))).setFont(font).setFontSize(8).setBold().setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE).setPadding(4).setBorder(new SolidBorder(borderGray, 0.5f)));
    }

    /**
     * Two borderless halves, lawyer then client, each with a caption and a signing line. The line
     * is a one-cell table at 70% of the half whose top border is its only drawn edge; the 15-point
     * margin under the caption leaves room for a signature.
     */
    private static void addSignatureBlock(Document document, PdfFont font) {
        document.add(new Paragraph("\n").setMarginTop(5).setMarginBottom(0));

        Table table = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(Border.NO_BORDER);

        Cell lawyerCell = new Cell().setBorder(Border.NO_BORDER).setPadding(8);
        lawyerCell.add(new Paragraph(shapeArabic("توقيع المحامي"))
                .setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(15));

        Table signatureLine1 = new Table(1);
        signatureLine1.setWidth(UnitValue.createPercentValue(70));
        signatureLine1.setHorizontalAlignment(HorizontalAlignment.CENTER);
        Cell lawyerLine = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBorderTop(new SolidBorder(ColorConstants.BLACK, 1))
                .setHeight(1);
        signatureLine1.addCell(lawyerLine);
        lawyerCell.add(signatureLine1);

        Cell clientCell = new Cell().setBorder(Border.NO_BORDER).setPadding(8);
        clientCell.add(new Paragraph(shapeArabic("توقيع العميل"))
                .setFont(font).setFontSize(8).setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(15));

        Table signatureLine2 = new Table(1);
        signatureLine2.setWidth(UnitValue.createPercentValue(70));
        signatureLine2.setHorizontalAlignment(HorizontalAlignment.CENTER);
        Cell clientLine = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBorderTop(new SolidBorder(ColorConstants.BLACK, 1))
                .setHeight(1);
        signatureLine2.addCell(clientLine);
        clientCell.add(signatureLine2);

        table.addCell(lawyerCell);
        table.addCell(clientCell);
        document.add(table);
    }


    /**
     * A navy block holding contact cells, a divider, an optional custom message and two fixed
     * notices, followed by a light box underneath. Address and phone are read from SettingsStore
     * again here, separately from the header.
     */
    private static void addFooter(Document document, PdfFont font) {
        document.add(new Paragraph("\n").setMarginTop(0).setMarginBottom(0));

        Table footerTable = new Table(1);
        footerTable.setWidth(UnitValue.createPercentValue(100));
        footerTable.setMarginTop(20);

        Cell footerMainCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBackgroundColor(navy)
                .setPadding(8);

        // Contact info table
        Table contactTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        contactTable.setBorder(Border.NO_BORDER);

        Cell addressCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5);
        String address = SettingsStore.getOfficeAddress();
        // Each contact cell is added even when its value is blank, so an empty setting leaves an
        // empty slot instead of moving the other cell.
        if (address != null && !address.trim().isEmpty()) {
            addressCell.add(new Paragraph(shapeArabic("العنوان"))
                    .setFont(font).setFontSize(7).setFontColor(white)
                    .setTextAlignment(TextAlignment.CENTER).setMarginBottom(2));
            addressCell.add(new Paragraph(shapeArabic(address))
                    .setFont(font).setFontSize(6).setFontColor(new DeviceRgb(220, 220, 220))
                    .setTextAlignment(TextAlignment.CENTER));
        }

        Cell phoneCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5);
        String phone = SettingsStore.getOfficePhone();
        if (phone != null && !phone.trim().isEmpty()) {
            phoneCell.add(new Paragraph(shapeArabic("الهاتف"))
                    .setFont(font).setFontSize(7).setFontColor(white)
                    .setTextAlignment(TextAlignment.CENTER).setMarginBottom(2));
            phoneCell.add(new Paragraph(shapeArabic(phone))
                    .setFont(font).setFontSize(6).setFontColor(new DeviceRgb(220, 220, 220))
                    .setTextAlignment(TextAlignment.CENTER));
        }

        contactTable.addCell(addressCell);
        contactTable.addCell(phoneCell);
        footerMainCell.add(contactTable);

        // The newline paragraphs before and after the divider give it space inside the navy block.
        footerMainCell.add(new Paragraph("\n"));

        // A 0.5-point grey rule separates the contact details from the notices below.
        LineSeparator separator = new LineSeparator(new SolidLine(0.5f));
        separator.setStrokeColor(new DeviceRgb(100, 100, 100));
        footerMainCell.add(separator);

        footerMainCell.add(new Paragraph("\n"));

        String customMessage = SettingsStore.getPdfMessage();
        // The custom message is skipped when blank; the two notices that follow are always
        // printed.
        if (customMessage != null && !customMessage.trim().isEmpty()) {
            footerMainCell.add(new Paragraph(shapeArabic(customMessage))
                    .setFont(font).setFontSize(7).setFontColor(white)
                    .setTextAlignment(TextAlignment.CENTER).setMarginBottom(5));
        }

        footerMainCell.add(new Paragraph(shapeArabic("هذه الفاتورة صادرة إلكترونياً ومعتمدة دون الحاجة إلى توقيع أو ختم"))
                .setFont(font).setFontSize(6).setFontColor(new DeviceRgb(180, 180, 180))
                .setTextAlignment(TextAlignment.CENTER));

        // The year shown is the year at generation time.
        footerMainCell.add(new Paragraph(shapeArabic("جميع الحقوق محفوظة © " + LocalDate.now().getYear()))
                .setFont(font).setFontSize(6).setFontColor(new DeviceRgb(180, 180, 180))
                .setTextAlignment(TextAlignment.CENTER).setMarginTop(3));

        footerTable.addCell(footerMainCell);
        document.add(footerTable);

        // Developer info
        Table devInfoTable = new Table(1);
        // A separate full-width table placed 5 points below the footer, with a light background
        // instead of navy.
        devInfoTable.setWidth(UnitValue.createPercentValue(100));
        devInfoTable.setMarginTop(5);

        Cell devInfoCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBackgroundColor(lightBackground)
                .setPadding(5);

        devInfoCell.add(new Paragraph(shapeArabic("تم تطوير هذا النظام بواسطة برنامج المحامي"))
                .setFont(font).setFontSize(7).setFontColor(accentBlue)
                .setTextAlignment(TextAlignment.CENTER).setBold());

        devInfoCell.add(new Paragraph(shapeArabic("للتواصل: واتساب 200000000000+"))
                .setFont(font).setFontSize(6).setFontColor(slateText)
                .setTextAlignment(TextAlignment.CENTER));

        devInfoTable.addCell(devInfoCell);
        document.add(devInfoTable);
    }

    /**
     * Joins Arabic letters into their contextual presentation forms, then runs the Unicode
     * bidirectional algorithm with a right-to-left base. It returns the text in visual order with
     * mirrored brackets, so layout can draw it left to right unchanged. Null, empty or
     * whitespace-only input returns an empty string, which callers rely on for missing values. If
     * shaping throws, the error is logged and the unshaped text is returned, so output degrades
     * instead of failing.
     */
    private static String shapeArabic(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        try {
            // New objects are created on each call. LETTERS_SHAPE changes only letters and leaves
            // digits as they are, so amounts and numbers stay readable.
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shaped = shaping.shape(text);
            // A right-to-left base keeps Latin and digit runs, such as an invoice number, in their
            // own left-to-right order inside the reversed Arabic text.
            Bidi bidi = new Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            log.warn("Arabic shaping error for text: {}", text, e);
            return text;
        }
    }
}
