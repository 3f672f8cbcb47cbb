/*
 * Builds a one-page A4 PDF invoice for a client record and writes it straight to a file. It shows
 * a header, the client details, one table of fee items and expense items, a totals table with the
 * resulting balance, signature fields and a footer. The public entry points open the document and
 * then call the private section builders in a fixed order, because each one appends to the same
 * Document and they appear top to bottom in that order. All Arabic text passes through
 * shapeArabic, which turns it into joined letter forms in visual order before it is handed to the
 * layout engine. The font bytes are read once into static state when the class loads, and every
 * generated document builds its own font from them.
 */
package com.example.demo.pdfgeneratorguide;

import com.example.demo.model.CompanyFeeItem;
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
import com.itextpdf.layout.element.IBlockElement;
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
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates invoice documents for a client from the company's perspective,
 * listing fees and expenses together with the resulting balance.
 */
public class CompanyInvoicePdfGenerator {

    /**
     * Shared by the static font loader, the logo loader and the shaping helper, so each of them
     * logs problems and goes on rather than stopping generation.
     */
    private static final Logger log = LoggerFactory.getLogger(CompanyInvoicePdfGenerator.class);

    // Color scheme
    private static final DeviceRgb colorPrimaryGreen = new DeviceRgb(76, 175, 80);      // Material Green 500
    private static final DeviceRgb colorWhite = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb colorDarkGreen = new DeviceRgb(27, 94, 32);         // Material Green 900
    private static final DeviceRgb colorAccentOrange = new DeviceRgb(232, 146, 31);    // Accent Orange
    private static final DeviceRgb colorLightGreenBackground = new DeviceRgb(232, 245, 233); // #E8F5E9
    private static final DeviceRgb colorGreen = new DeviceRgb(56, 142, 60);            // Material Green 700
    private static final DeviceRgb colorSuccess = new DeviceRgb(15, 107, 54);          // Green #0f6b36
    private static final DeviceRgb colorDeepOrange = new DeviceRgb(230, 81, 0);        // Material Orange 900
    private static final DeviceRgb colorSlate = new DeviceRgb(52, 73, 94);             // Dark Slate
    private static final DeviceRgb colorLightGrey = new DeviceRgb(240, 240, 240);      // Light Grey
    private static final DeviceRgb colorBorderGrey = new DeviceRgb(200, 200, 200);     // Border Grey
    private static final DeviceRgb colorBrandGreen = new DeviceRgb(76, 175, 80);       // Green
    private static final DeviceRgb colorBlue = new DeviceRgb(33, 150, 243);          // Blue

    // Cache the font bytes
    private static byte[] arabicFontBytes;

    static {
        // Runs once when the class loads. The font file is read into memory here so that each
        // later document can build its own PdfFont from the cached bytes without opening the
        // resource again.
        try (InputStream fontStream = CompanyInvoicePdfGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            // A missing resource gives a null stream rather than an exception. That case and a
            // read failure both leave arabicFontBytes null, which tells createFont to use a system
            // font instead.
            if (fontStream != null) {
                arabicFontBytes = fontStream.readAllBytes();
                log.info("Arabic font loaded successfully for company invoices.");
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
     * Creates the Arabic font, falling back to Arial and then Helvetica.
     */
    private static PdfFont createFont() throws IOException {
        // Called once per document, because an iText PdfFont is bound to the PdfDocument it is
        // first used in and cannot be shared across documents.
        try {
            if (arabicFontBytes != null) {
                // Identity-H encoding addresses glyphs by Unicode, so the presentation forms that
                // shapeArabic produces can be encoded. The font is force-embedded so the reader
                // does not need it installed.
                return PdfFontFactory.createFont(arabicFontBytes, "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }
            return PdfFontFactory.createFont("Arial", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
        } catch (IOException e) {
            log.warn("Fallback to Helvetica: {}", e.getMessage());
            // Reached only when the cached bytes or Arial raise an IOException. The standard
            // Helvetica font carries no Arabic glyphs, so Arabic labels will not render with it.
            return PdfFontFactory.createFont("Helvetica", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Generates a PDF invoice for a client from the company's perspective.
     *
     * @param outputFile     The file path for the output PDF.
     * @param clientRecord   The client fee record linked to this invoice.
     * @param invoices       A list of CompanyFeeItem objects containing the billable items.
     * @throws IOException if file creation fails.
     */
    public static void generateInvoice(File outputFile, ClientFeeRecord clientRecord, List<CompanyFeeItem> invoices) throws IOException {
        // Passing null for mandates means no expense section and no expense total row, because
        // every later step checks for null or empty before using the list.
        generateInvoiceWithExpenses(outputFile, clientRecord, invoices, null);
    }

    /**
     * Generates an invoice with invoices and expenses.
     *
     * @param outputFile         The file path for the output PDF.
     * @param clientRecord       The client fee record linked to this invoice.
     * @param invoices         A list of CompanyFeeItem objects containing the fee items.
     * @param mandates         A list of Mandate objects containing the mandate expenses.
     * @throws IOException if file creation fails.
     */
    public static void generateInvoiceWithExpenses(File outputFile, ClientFeeRecord clientRecord, List<CompanyFeeItem> invoices, List<Mandate> mandates) throws IOException {
        // Creates any missing parent folders first, because PdfWriter cannot create the file
        // inside a folder that does not exist. The result of mkdirs is not checked. A failure
        // shows up as the PdfWriter exception instead.
        if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        // The resources close in reverse order: Document, then PdfDocument, then PdfWriter.
        // Closing the Document is what finishes the layout and writes the file, so nothing is
        // complete until this block exits.
        try (PdfWriter writer = new PdfWriter(outputFile);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // Margins of 15pt on every side, kept small so that all sections fit on the page.
            document.setMargins(15, 15, 15, 15);

            PdfFont font = createFont();
            // A null or empty currency on the record falls back to "$". The chosen string is
            // appended after every formatted amount in both tables.
            String currency = clientRecord.getCurrency() != null && !clientRecord.getCurrency().isEmpty()
                    ? clientRecord.getCurrency() : "$";

            // Add company header with invoice info
            addCompanyHeader(document, clientRecord, font);

            // Add client info
            addClientInfo(document, clientRecord, font);

            // Add invoices and expenses in one table
            if ((invoices != null && !invoices.isEmpty()) || (mandates != null && !mandates.isEmpty())) {
                // The items table is skipped only when both lists are null or empty. If just one
                // list has entries, only that section's header row appears.
                addItemsTable(document, invoices, mandates, font, currency);
            }

            // Calculate total expenses
            double totalExpenses = 0.0;
            if (mandates != null) {
                // The expense total is summed here and passed in, because the client record's
                // totals cover fees only. For example, mandates of 150.0 and 50.0 give 200.0. A
                // null list gives 0.0, which hides the expense row in the totals table.
                totalExpenses = mandates.stream().mapToDouble(Mandate::getAmount).sum();
            }

            // Add totals (including expenses)
            addTotalsTable(document, clientRecord, totalExpenses, font, currency);

            // Add signatures
            addSignatures(document, font);

            // Add footer
            addFooter(document, font);

        } catch (Exception e) {
            // Any failure, including layout and font errors, is wrapped in an IOException that
            // names the absolute output path and keeps the original cause. If the writer was
            // already open, a partly written file may stay on disk.
            throw new IOException("Failed to generate company invoice at " + outputFile.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    // ========== HEADER SECTION ==========

    /**
     * Adds the company header with invoice info and logo.
     */
    private static void addCompanyHeader(Document document, ClientFeeRecord clientRecord, PdfFont font) {
        // Three equal columns: invoice details, the firm title with phone number, and the logo,
        // filled in that order by the addCell calls below.
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        // Determine color based on case reference
        DeviceRgb caseTypeColor = "تأسيس شركة".equals(clientRecord.getCaseReference()) ?
                colorBrandGreen : colorBlue;

        // LEFT SIDE - Invoice Info
        Cell leftCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        // The invoice number comes only from the record id. For example, id 42 gives "CINV-42".
        String invoiceNumber = "CINV-" + clientRecord.getId();
        leftCell.add(new Paragraph(shapeArabic("فاتورة رقم: " + invoiceNumber))
                .setFont(font).setFontSize(9).setBold().setFontColor(colorDarkGreen)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // Uses the date the PDF is generated, not any date stored on the record, so regenerating
        // the same record later prints a new date.
        String invoiceDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        leftCell.add(new Paragraph(shapeArabic("التاريخ: " + invoiceDate))
                .setFont(font).setFontSize(9).setFontColor(colorSlate)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // The case reference is joined without a null check. A null reference prints as the text
        // "null", and it is also shown in blue because the equality test above fails.
        leftCell.add(new Paragraph(shapeArabic("نوع الملف: " + clientRecord.getCaseReference()))
                .setFont(font).setFontSize(9).setBold().setFontColor(caseTypeColor)
                .setTextAlignment(TextAlignment.LEFT));

        // MIDDLE - Company Title
        Cell middleCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        middleCell.add(new Paragraph(shapeArabic("دار المثال للمحاماة"))
                .setFont(font).setFontSize(24).setBold().setFontColor(colorAccentOrange)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5));

        // Only the label is shaped. The number stays in logical order and is placed before the
        // shaped label, so the label ends up visually to the right of the number.
        middleCell.add(new Paragraph("  +963 000 000 000 " + shapeArabic("  هاتف: "))
                .setFont(font).setFontSize(10).setFontColor(colorSlate)
                .setTextAlignment(TextAlignment.CENTER));

        // RIGHT SIDE - Logo
        Cell rightCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        boolean logoAdded = false;
        try {
            // The stream is closed only on the success path inside the if block. The byte array is
            // read fully before the image is created.
            InputStream logoStream = CompanyInvoicePdfGenerator.class.getResourceAsStream("/com/example/demo/icons/logoransparent.png");
            if (logoStream != null) {
                // Any failure while reading or decoding is caught below, so a bad logo never stops
                // the invoice from being produced.
                ImageData imageData = ImageDataFactory.create(logoStream.readAllBytes());
                Image logoImage = new Image(imageData);
                logoImage.setWidth(70);
                logoImage.setHeight(80);
                logoImage.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                rightCell.add(logoImage);
                logoAdded = true;
                logoStream.close();
            }
        } catch (Exception e) {
            log.warn("Failed to load logo: {}", e.getMessage());
        }

        // The text placeholder keeps the third header column from being empty when the logo could
        // not be added for any reason.
        if (!logoAdded) {
            rightCell.add(new Paragraph(shapeArabic("الشعار"))
                    .setFont(font).setFontSize(10).setFontColor(colorDarkGreen)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        headerTable.addCell(leftCell);
        headerTable.addCell(middleCell);
        headerTable.addCell(rightCell);

        document.add(headerTable);

        // Add decorative line under header
        LineSeparator line = new LineSeparator(new SolidLine(1f));
        // The separator spans the full content width and visually closes off the header block
        // before the client section starts.
        line.setStrokeColor(colorGreen);
        document.add(line);
    }

    // ========== CLIENT INFO SECTION ==========

    /**
     * Adds the client information section.
     */
    private static void addClientInfo(Document document, ClientFeeRecord clientRecord, PdfFont font) {
        // An empty paragraph is used only for its margins, adding vertical space between sections.
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        // Client Info Section Title (Right-aligned for Arabic)
        document.add(new Paragraph(shapeArabic("بيانات الشركة والموكل"))
                .setFont(font).setFontSize(10).setBold().setFontColor(colorDarkGreen)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3));

        // Client Info Table with LTR layout for Arabic text
        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{4, 1}));
        clientTable.setWidth(UnitValue.createPercentValue(100));
        clientTable.setBorder(Border.NO_BORDER);

        // Row 1: Company Name (Value first in LTR layout)
        clientTable.addCell(createInfoCell(clientRecord.getCompanyName(), font, false));
        // The value cell is added before the label cell, and iText fills rows left to right. The
        // label therefore ends up in the narrow right column, matching right-to-left reading. Keep
        // this order if more rows are added.
        clientTable.addCell(createInfoCell("اسم الشركة:", font, true));

        // Row 2: Client Name (Value first in LTR layout)
        clientTable.addCell(createInfoCell(clientRecord.getClientName(), font, false));
        clientTable.addCell(createInfoCell("اسم الموكل:", font, true));

        document.add(clientTable);
    }

    /**
     * Creates LTR table cells with right-aligned text for Arabic font.
     * Labels are drawn in slate, values in dark green.
     */
    private static Cell createInfoCell(String text, PdfFont font, boolean isBold) {
        // A null value is replaced with "-" before shaping, because shapeArabic would return an
        // empty string for null and leave the cell blank. Labels (isBold true) are drawn in slate
        // and values in dark green. The flag only changes the colour, not the weight.
        Paragraph p = new Paragraph(shapeArabic(text != null ? text : "-"))
                .setFont(font).setFontSize(9).setTextAlignment(TextAlignment.RIGHT);
        if (isBold) {
            p.setFontColor(colorSlate);
        } else {
            p.setFontColor(colorDarkGreen);
        }

        return new Cell()
                .add(p)
                .setBorder(Border.NO_BORDER)
                .setPadding(2);
    }

    // ========== ITEMS TABLE SECTION ==========

    /**
     * Adds the invoices and expenses table in one table.
     */
    private static void addItemsTable(Document document, List<CompanyFeeItem> invoices, List<Mandate> mandates, PdfFont font, String currency) {
        // Adds a spacer before the section title, matching the spacing used before the client
        // section.
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        // Section Title (Right-aligned for Arabic)
        document.add(new Paragraph(shapeArabic("تفاصيل الأتعاب والمصروفات"))
                .setFont(font).setFontSize(10).setBold().setFontColor(colorDarkGreen)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3));

        // Items Table - LTR layout for items
        Table itemsTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        // The column ratios 2 : 1.5 : 4 : 0.5 hold amount, date, description and row number, left
        // to right. The row number sits at the far right so the table reads right to left.
        // addTotalsTable uses the same ratios so its columns line up under this table.
        itemsTable.setWidth(UnitValue.createPercentValue(100));
        itemsTable.setBorder(new SolidBorder(colorBorderGrey, 0.5f));

        // Table Header - LTR layout: Amount, Date, Description, #
        String[] columnHeadersLTR = {"المبلغ", "التاريخ", "الوصف", "م"};
        // Header cells are registered with addHeaderCell, so iText repeats this row at the top of
        // each page if the table breaks across pages.
        for (String header : columnHeadersLTR) {
            itemsTable.addHeaderCell(new Cell()
                    .add(new Paragraph(shapeArabic(header))
                            .setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(colorGreen)
                    .setFontColor(colorWhite)
                    .setPadding(5)
                    .setBorder(new SolidBorder(colorBorderGrey, 0.5f)));
        }

        // One counter runs across both sections, so expense rows continue the numbering after the
        // fees. For example, three fees are numbered 1 to 3 and the first mandate is 4. The
        // counter also sets the row shading.
        int rowNumber = 1;

        // Add Invoices Section
        if (invoices != null && !invoices.isEmpty()) {
            // Invoices Section Header
            itemsTable.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabic("الأتعاب"))
                            .setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(colorLightGreenBackground)
                    .setPadding(3)
                    .setBorder(new SolidBorder(colorBorderGrey, 0.5f)));

            for (CompanyFeeItem fee : invoices) {
                // The counter is post-incremented, so each row receives the current number and the
                // next row gets the following one.
                addItemRow(itemsTable, fee, rowNumber++, font, currency);
            }
        }

        // Add Mandates Section
        if (mandates != null && !mandates.isEmpty()) {
            // Mandates Section Header
            itemsTable.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabic("المصروفات"))
                            .setFont(font).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(255, 243, 224)) // Light orange for expenses
                    .setPadding(3)
                    .setBorder(new SolidBorder(colorBorderGrey, 0.5f)));

            for (Mandate mandate : mandates) {
                // Each section header is a single cell spanning all four columns, so the rows that
                // follow still start at column one.
                addExpenseRow(itemsTable, mandate, rowNumber++, font, currency);
            }
        }

        document.add(itemsTable);
    }

    /**
     * Adds an expense row to the items table.
     */
    private static void addExpenseRow(Table table, Mandate mandate, int number, PdfFont font, String currency) {
        // Odd numbers get light grey and even numbers white. For example, rows 1, 3 and 5 are
        // shaded and rows 2 and 4 are not, and this continues across the fee and expense sections.
        DeviceRgb bgColor = (number % 2 == 0) ? new DeviceRgb(255, 255, 255) : colorLightGrey;

        // Amounts use two decimals followed by the currency. For example, 150.5 with "$" gives
        // "150.50 $". The string still passes through shapeArabic, so its order follows
        // right-to-left paragraph rules.
        table.addCell(createItemCell(String.format("%.2f %s", mandate.getAmount(), currency), font, bgColor, false));
        // A missing date shows "-" so that the row keeps all four cells.
        table.addCell(createItemCell(
                mandate.getDate() != null ? mandate.getDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-",
                font, bgColor, false));
        table.addCell(createItemCell(mandate.getDescription() != null ? mandate.getDescription() : "-", font, bgColor, false));
        table.addCell(createItemCell(String.valueOf(number), font, bgColor, false));
    }

    /**
     * Adds an item row to the table.
     */
    private static void addItemRow(Table table, CompanyFeeItem fee, int number, PdfFont font, String currency) {
        // Uses the same shading rule as addExpenseRow, so fee and expense rows alternate the same
        // way.
        DeviceRgb bgColor = (number % 2 == 0) ? new DeviceRgb(255, 255, 255) : colorLightGrey;

        table.addCell(createItemCell(String.format("%.2f %s", fee.getAmount(), currency), font, bgColor, false));
        table.addCell(createItemCell(
                fee.getItemDate() != null ? fee.getItemDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-",
                font, bgColor, false));
        // No null check is needed here, because createItemCell replaces a null description with
        // "-".
        table.addCell(createItemCell(fee.getDescription(), font, bgColor, false));
        table.addCell(createItemCell(String.valueOf(number), font, bgColor, false));
    }

    /**
     * Creates a centered cell for table items.
     */
    private static Cell createItemCell(String text, PdfFont font, DeviceRgb bgColor, boolean isBold) {
        // Every cell goes through shapeArabic, including numbers and dates. Null becomes "-" first
        // so the cell always has visible text. No caller passes isBold true, so item text is
        // regular weight.
        Paragraph p = new Paragraph(shapeArabic(text != null ? text : "-"))
                .setFont(font).setFontSize(7).setTextAlignment(TextAlignment.CENTER);
        if (isBold) {
            p.setBold();
        }

        return new Cell()
                .add(p)
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f));
    }

    // ========== TOTALS SECTION ==========

    /**
     * Adds the totals table with balance calculations.
     */
    private static void addTotalsTable(Document document, ClientFeeRecord clientRecord, double totalMandateExpenses, PdfFont font, String currency) {
        document.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));

        // Four columns with the same ratios as the items table. Every row below adds two single
        // cells plus one cell spanning two columns, which makes exactly four and keeps the rows
        // complete.
        Table totalsTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        totalsTable.setWidth(UnitValue.createPercentValue(100));
        totalsTable.setBorder(new SolidBorder(colorBorderGrey, 0.5f));

        // Row 1: Total Fees
        totalsTable.addCell(createTotalCell(
                String.format("%.2f %s", clientRecord.getTotalFees(), currency),
                font, colorDarkGreen, colorLightGrey, true));
        totalsTable.addCell(createTotalCell("إجمالي الأتعاب", font, colorSlate, colorLightGreenBackground, true));
        // This blank two-column cell fills the description and row-number columns so the row ends
        // cleanly. Each later row repeats the same filler.
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        // Row 2: Total Expenses (if any)
        if (totalMandateExpenses > 0) {
            // The expense row appears only when the passed total is greater than zero. A zero
            // total, or a null mandate list, leaves this row out.
            totalsTable.addCell(createTotalCell(
                    String.format("%.2f %s", totalMandateExpenses, currency),
                    font, new DeviceRgb(230, 81, 0), new DeviceRgb(255, 243, 224), true));
            totalsTable.addCell(createTotalCell("إجمالي المصروفات", font, colorSlate, colorLightGreenBackground, true));
            totalsTable.addCell(new Cell(1, 2)
                    .setBorder(new SolidBorder(colorBorderGrey, 0.5f))
                    .setBackgroundColor(ColorConstants.WHITE));
        }

        // Row 3: Paid Fees
        totalsTable.addCell(createTotalCell(
                String.format("%.2f %s", clientRecord.getPaidFees(), currency),
                font, colorSuccess, new DeviceRgb(240, 255, 240), true));
        totalsTable.addCell(createTotalCell("المبلغ المدفوع", font, colorSlate, colorLightGreenBackground, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        // Calculate balances
        double balance = clientRecord.getPaidFees() - (clientRecord.getTotalFees() + totalMandateExpenses);

        // Positive balance = credit for the client, negative balance = amount the client owes
        double credit = balance > 0 ? balance : 0;
        // Exactly one of credit and owed can be non-zero. For example, a balance of -300 gives
        // credit 0 and owed 300, and a balance of +300 gives credit 300 and owed 0.
        double owed = balance < 0 ? Math.abs(balance) : 0;

        // Row 4: Client Credit
        totalsTable.addCell(createTotalCell(
                String.format("%.2f %s", credit, currency),
                font, credit > 0.01 ? new DeviceRgb(21, 101, 192) : new DeviceRgb(158, 158, 158),
                credit > 0.01 ? new DeviceRgb(227, 242, 253) : colorLightGrey, true));
        totalsTable.addCell(createTotalCell("الرصيد (للعميل)", font, colorSlate, colorLightGreenBackground, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        // Row 5: Amount Owed
        totalsTable.addCell(createTotalCell(
                String.format("%.2f %s", owed, currency),
                font, owed > 0.01 ? new DeviceRgb(198, 40, 40) : new DeviceRgb(158, 158, 158),
                owed > 0.01 ? new DeviceRgb(255, 235, 238) : colorLightGrey, true));
        totalsTable.addCell(createTotalCell("المستحق (على العميل)", font, colorSlate, colorLightGreenBackground, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        String status;
        DeviceRgb statusColor;
        DeviceRgb statusBgColor;
        // The 0.01 threshold treats tiny floating-point leftovers as zero. When neither credit nor
        // owed is above 0.01, the status is the third branch (fully paid), and the credit and owed
        // cells use the grey colours.
        if (credit > 0.01) {
            status = "رصيد لصالح العميل";
            statusColor = new DeviceRgb(21, 101, 192);
            statusBgColor = new DeviceRgb(227, 242, 253);
        } else if (owed > 0.01) {
            status = "مستحق على العميل";
            statusColor = new DeviceRgb(198, 40, 40);
            statusBgColor = new DeviceRgb(255, 235, 238);
        } else {
            status = "مسدد بالكامل";
            statusColor = colorSuccess;
            statusBgColor = new DeviceRgb(232, 245, 233);
        }

        // Row 6: Status
        totalsTable.addCell(createTotalCell(status, font, statusColor, statusBgColor, true));
        totalsTable.addCell(createTotalCell("الحالة", font, colorSlate, colorLightGreenBackground, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        document.add(totalsTable);
    }

    /**
     * Creates a total row cell with colored text and background.
     */
    private static Cell createTotalCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor, boolean isBold) {
        // Text is passed to shapeArabic without a null check. A null or blank value therefore
        // becomes an empty cell rather than "-". isBold raises the size from 8 to 9 and makes the
        // text bold. Every call in this file passes true.
        Paragraph p = new Paragraph(shapeArabic(text))
                .setFont(font).setFontSize(isBold ? 9 : 8)
                .setFontColor(textColor)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) {
            p.setBold();
        }

        return new Cell()
                .add(p)
                .setBackgroundColor(bgColor)
                .setPadding(5)
                .setBorder(new SolidBorder(colorBorderGrey, 0.5f));
    }

    // ========== SIGNATURES SECTION ==========

    /**
     * Adds signature fields at the bottom.
     */
    private static void addSignatures(Document document, PdfFont font) {
        document.add(new Paragraph("").setMarginTop(10).setMarginBottom(5));

        // Two equal, borderless columns: the client's signature on the left and the lawyer's on
        // the right.
        Table signatureTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signatureTable.setWidth(UnitValue.createPercentValue(100));
        signatureTable.setBorder(Border.NO_BORDER);

        // Client Signature
        Cell clientSignCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);

        clientSignCell.add(new Paragraph(shapeArabic("توقيع الموكل"))
                .setFont(font).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));

        // The dotted line is ASCII-only and is not shaped. The bottom margin of the paragraph
        // above leaves room to sign.
        clientSignCell.add(new Paragraph("................................")
                .setFont(font).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        // Lawyer Signature
        Cell lawyerSignCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);

        lawyerSignCell.add(new Paragraph(shapeArabic("توقيع المحامي"))
                .setFont(font).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));

        lawyerSignCell.add(new Paragraph("................................")
                .setFont(font).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        signatureTable.addCell(clientSignCell);
        signatureTable.addCell(lawyerSignCell);

        document.add(signatureTable);
    }

    // ========== FOOTER SECTION ==========

    /**
     * Adds the footer with thank you message.
     */
    private static void addFooter(Document document, PdfFont font) {
        document.add(new Paragraph("").setMarginTop(5));

        // A thinner, grey separator than the header line, marking the end of the content before
        // the closing message.
        LineSeparator line = new LineSeparator(new SolidLine(0.5f));
        line.setStrokeColor(colorBorderGrey);
        document.add(line);

        document.add(new Paragraph(shapeArabic("شكراً لثقتكم بنا - نسعى دائماً لتقديم أفضل الخدمات القانونية"))
                .setFont(font).setFontSize(7).setTextAlignment(TextAlignment.CENTER)
                .setFontColor(colorSlate)
                .setMarginTop(3));
    }

    // ========== HELPER METHODS ==========

    /**
     * Shapes Arabic text for proper display in PDF.
     */
    private static String shapeArabic(String text) {
        // Null, empty or whitespace-only input returns an empty string. Callers that need a
        // visible placeholder substitute "-" before calling.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        try {
            // LETTERS_SHAPE replaces each Arabic letter with its contextual presentation form
            // (initial, medial, final or isolated), so the letters join without a shaping engine
            // in the layout step.
            ArabicShaping arabicShaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shapedText = arabicShaping.shape(text);
            // The paragraph is forced to right-to-left, so the reordering treats every input as
            // Arabic text, even strings that are only numbers or dates.
            Bidi bidi = new Bidi(shapedText, Bidi.DIRECTION_RIGHT_TO_LEFT);
            // Returns the text in visual order, with mirrored characters such as brackets flipped,
            // so iText can draw it left to right as-is.
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            log.warn("Arabic shaping error for text: {}", text, e);
            // If shaping fails, the original unshaped text is returned. Generation continues, but
            // those letters are drawn unjoined and in logical order.
            return text;
        }
    }
}
