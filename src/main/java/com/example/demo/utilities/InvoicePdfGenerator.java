/*
 * Builds an A4 Arabic invoice PDF for either a lawsuit or a company and returns its absolute path.
 * generatePdf first loads the fee items through the repository, totals them (adding VAT only for
 * lawsuits), issues an invoice number with an audit record, and only then creates the file in a
 * Desktop subfolder. The add* helpers then append the page sections top to bottom. They share the
 * invoiceNumber field set by generatePdf, the repository and the date formatter. Every visible
 * string passes through shapeArabic so letters join and read right to left, and table cells are
 * added mirrored so the rightmost column is read first.
 */
package com.example.demo.utilities;

import com.example.demo.dao.DataAccess;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Invoice;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.Payment;
import com.example.demo.model.CompanyPayment;
import com.example.demo.service.InvoiceSupport;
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
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-call state in invoiceNumber, which each generatePdf call overwrites before the header
 * reads it, so calls on one instance must not overlap.
 */
public class InvoicePdfGenerator {

    /**
     * Used only to report a logo that fails to load; every other failure propagates to the caller.
     */
    private static final Logger logger = LoggerFactory.getLogger(InvoicePdfGenerator.class);

    // Colors
    private static final DeviceRgb WHITE_COLOR = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb NAVY_COLOR = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb ORANGE_COLOR = new DeviceRgb(232, 146, 31);
    private static final DeviceRgb PALE_BLUE_GRAY_COLOR = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb DARK_GREEN_COLOR = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb SLATE_COLOR = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY_COLOR = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_GRAY_COLOR = new DeviceRgb(200, 200, 200);
    /**
     * Blue and green are the per-kind accent colors: blue for lawsuits, green for companies. The
     * accent is used for the reference line, the header separator and the fee table's header
     * background.
     */
    private static final DeviceRgb BLUE_COLOR = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb GREEN_COLOR = new DeviceRgb(56, 142, 60);

    /**
     * Raw bytes of the bundled font, read once when the class loads; null when the resource is
     * absent or unreadable, which makes createPdfFont fall back to a named font.
     */
    private static byte[] fontData;
    static {
        // getResourceAsStream returns null for a missing resource rather than throwing, hence the
        // null check; try-with-resources closes the stream in both cases.
        try (InputStream fontStream = InvoicePdfGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream != null) {
                fontData = fontStream.readAllBytes();
            }
        } catch (IOException e) {
            // Resets to null so a partially read font is never used after an I/O error.
            fontData = null;
        }
    }

    // PDF font helper: bundled Arabic font first, then system fallbacks, all with Identity-H encoding.
    private PdfFont createPdfFont() throws IOException {
        // Called once per document inside generatePdf's try block, so each PdfDocument gets its
        // own font instance.
        try {
            if (fontData != null) {
                // Forced embedding puts the bundled glyphs in the file, so the shaped Arabic
                // presentation forms render on machines without the font.
                return PdfFontFactory.createFont(fontData, "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }
            return PdfFontFactory.createFont("Arial", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
        } catch (IOException e) {
            // Reached when either earlier attempt throws IOException; this last fallback is not
            // embedded.
            return PdfFontFactory.createFont("Helvetica", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    // Reshape Arabic letters into presentation forms and apply bidi reordering for right-to-left output.
    private static String shapeArabic(String text) {
        // Null or whitespace-only input yields an empty string, so such a cell or paragraph
        // renders blank rather than failing.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        try {
            // Replaces each Arabic letter with its contextual presentation form (isolated,
            // initial, medial or final), because the layout engine here draws characters as given
            // and would not join them itself.
            String reshaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
            // Treats the whole string as a right-to-left paragraph; writeReordered returns it in
            // visual order, and DO_MIRRORING swaps paired characters such as brackets so they face
            // the correct way after reversal.
            Bidi bidi = new Bidi(reshaped, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException ex) {
            // On a shaping error the text is returned untouched, neither shaped nor reordered.
            return text;
        }
    }

    /**
     * Set by generatePdf before any section is drawn; addHeader prints an empty number if it is
     * still null.
     */
    private String invoiceNumber;
    private final DataAccess repository = new com.example.demo.dao.DatabaseFacade();
    /**
     * Slash pattern for dates printed inside the PDF; the file name uses a dash pattern instead,
     * because slashes are not allowed in file names.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    public String generatePdf(Invoice invoice) throws IOException, SQLException {
        // The target is the Desktop folder under the user's home directory, whatever the operating
        // system.
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";
        // The subfolder name depends on the invoice kind, so lawsuit and company invoices are kept
        // apart.
        Path invoiceFolder = Path.of(desktopPath, invoice.getType() == Invoice.Kind.LAWSUIT ? "فواتير القضايا" : "فواتير الشركات");

        boolean isLawsuit = (invoice.getType() == Invoice.Kind.LAWSUIT);
        String invoiceType = isLawsuit ? "LAWSUIT" : "COMPANY";
        double totalFees = 0.0;
        double vatAmount = 0.0;
        String invoiceItemsSignature;

        // Fees are summed here only to feed the issuance record; addFeesAndPayments reads the same
        // items again to draw the rows.
        if (isLawsuit) {
            List<FeeItem> lawsuitFees = repository.getLawsuitFeeItemsByLawsuitId(invoice.getNumber());
            for (FeeItem fee : lawsuitFees) {
                totalFees += fee.getAmount();
            }
            // VAT applies only to lawsuits; for companies vatAmount stays 0.0. Example: fees of
            // 1000 and 500 with calculateVat returning 225 give totalAmount 1725.
            vatAmount = LawsuitInvoicePdf.calculateVat(lawsuitFees);
            invoiceItemsSignature = InvoiceSupport.itemsSignature(lawsuitFees);
        } else {
            List<CompanyFeeItem> companyFees = repository.getCompanyFeeItemsByCompanyId(invoice.getNumber());
            for (CompanyFeeItem fee : companyFees) {
                totalFees += fee.getAmount();
            }
            // Company items use the signature variant without VAT, matching the zero vatAmount
            // passed below.
            invoiceItemsSignature = InvoiceSupport.itemsSignatureWithoutVat(companyFees);
        }
        double totalAmount = totalFees + vatAmount;
        // Issuance happens before the file is created, so an exception while writing the PDF comes
        // after a number has already been issued.
        invoiceNumber = InvoiceSupport.issueInvoiceWithAudit(invoiceType, invoice.getNumber(), invoiceItemsSignature, totalFees, vatAmount, totalAmount, null);

        // Characters not allowed in file names (\ / : * ? " < > |) in the title become
        // underscores. Example: title "A/B" gives a name segment "A_B". The folder and name are
        // then handed to ClientReports.resolveUniqueFile.
        File pdfFile = ClientReports.resolveUniqueFile(invoiceFolder, String.format("فاتورة-%s-%s-%s.pdf",
                invoice.getTypeName(), invoice.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_"),
                LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))));
        String pdfPath = pdfFile.getAbsolutePath();
        
        // Resources close in reverse order: Document first, which flushes the layout into the
        // PdfDocument, then the PdfDocument, then the writer.
        try (PdfWriter writer = new PdfWriter(pdfFile);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {
            
            // 36 points is half an inch on every side of the A4 page.
            document.setMargins(36f, 36f, 36f, 36f);
            
            PdfFont arabicFont = createPdfFont();
            DeviceRgb accentColor = isLawsuit ? BLUE_COLOR : GREEN_COLOR;
            
            // The order of these calls is the vertical order of the sections on the page, since
            // each helper appends to the document flow.
            addHeader(document, invoice, arabicFont, accentColor);
            addClientSection(document, invoice, arabicFont);
            addFeesAndPayments(document, invoice, arabicFont, accentColor);
            addSummary(document, invoice, arabicFont);
            addSignatures(document, arabicFont);
            addFooter(document, arabicFont);
        }
        
        return pdfPath;
    }

    private void addHeader(Document document, Invoice invoice, PdfFont font, DeviceRgb accentColor) {
        // Three equal-width columns: invoice details on the left, office info in the center, logo
        // on the right.
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        boolean isLawsuit = (invoice.getType() == Invoice.Kind.LAWSUIT);

        // Left Cell - Invoice Details
        Cell leftCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        // Falls back to an empty number so the label still prints when generatePdf has not set the
        // field.
        String num = (invoiceNumber != null) ? invoiceNumber : "";
        leftCell.add(new Paragraph(shapeArabic("فاتورة رقم: " + num))
                .setFont(font)
                .setFontSize(9)
                .setBold()
                .setFontColor(NAVY_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        String date = LocalDate.now().format(dateFormatter);
        leftCell.add(new Paragraph(shapeArabic("التاريخ: " + date))
                .setFont(font)
                .setFontSize(9)
                .setFontColor(SLATE_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // The reference line uses the invoice title after a lawsuit or company label, depending on
        // the kind.
        String ref = isLawsuit ? "قضية رقم: " + invoice.getTitle() : "شركة: " + invoice.getTitle();
        leftCell.add(new Paragraph(shapeArabic(ref))
                .setFont(font)
                .setFontSize(9)
                .setBold()
                .setFontColor(accentColor)
                .setTextAlignment(TextAlignment.LEFT));

        // Center Cell - Office Info
        Cell centerCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        String officeName = SettingsStore.getOfficeName();
        // A null or blank configured office name is replaced by a fixed default.
        if (officeName == null || officeName.trim().isEmpty()) officeName = "مكتب المحاماة";
        centerCell.add(new Paragraph(shapeArabic(officeName))
                .setFont(font)
                .setFontSize(24)
                .setBold()
                .setFontColor(ORANGE_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5));

        String phone = SettingsStore.getOfficePhone();
        // Null or blank is normalized to "" so the single isEmpty check below skips the phone
        // line.
        if (phone == null || phone.trim().isEmpty()) phone = "";
        if (!phone.isEmpty()) {
            // The phone text is not shaped and is placed before the shaped label, so its digits
            // keep their original order.
            centerCell.add(new Paragraph("  " + phone + " " + shapeArabic("  هاتف: "))
                    .setFont(font)
                    .setFontSize(10)
                    .setFontColor(SLATE_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        // Right Cell - Logo
        Cell rightCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        boolean logoAdded = false;
        // Any failure while reading or decoding the logo is logged and swallowed; logoAdded stays
        // false and the placeholder label is drawn instead.
        try {
            byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
            if (logoBytes != null) {
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                // The logo is set to 220 points wide; auto-scale then shrinks it to fit the cell
                // while keeping its aspect ratio.
                logo.setWidth(220);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                rightCell.add(logo);
                logoAdded = true;
            }
        } catch (Exception e) {
            logger.warn("Failed to load logo: {}", e.getMessage());
        }

        if (!logoAdded) {
            rightCell.add(new Paragraph(shapeArabic("الشعار"))
                    .setFont(font)
                    .setFontSize(10)
                    .setFontColor(NAVY_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        headerTable.addCell(leftCell);
        headerTable.addCell(centerCell);
        headerTable.addCell(rightCell);

        document.add(headerTable);

        // Horizontal line
        LineSeparator line = new LineSeparator(new SolidLine(1f));
        // The separator under the header takes the per-kind accent color.
        line.setStrokeColor(accentColor);
        document.add(line);
    }

    private void addClientSection(Document document, Invoice invoice, PdfFont font) {
        // An empty paragraph serves as vertical spacing through its margins.
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        document.add(new Paragraph(shapeArabic("بيانات الموكل"))
                .setFont(font)
                .setFontSize(10)
                .setBold()
                .setFontColor(NAVY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3));

        // A 4:1 split puts the value on the left (80%) and its label on the right (20%), so each
        // row reads right to left.
        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{4, 1}));
        clientTable.setWidth(UnitValue.createPercentValue(100));
        clientTable.setBorder(Border.NO_BORDER);

        clientTable.addCell(createInfoCell(invoice.getClientName(), font, false));
        clientTable.addCell(createInfoCell("اسم الموكل:", font, true));

        // The description row is added only when the description is non-blank; the client name row
        // is always present.
        if (invoice.getDescription() != null && !invoice.getDescription().trim().isEmpty()) {
            clientTable.addCell(createInfoCell(invoice.getDescription(), font, false));
            clientTable.addCell(createInfoCell("الوصف:", font, true));
        }

        document.add(clientTable);
    }

    private Cell createInfoCell(String text, PdfFont font, boolean isLabel) {
        // A null value becomes "-" before shaping, so missing data still shows a placeholder.
        Paragraph p = new Paragraph(shapeArabic(text != null ? text : "-"))
                .setFont(font)
                .setFontSize(9)
                .setTextAlignment(TextAlignment.RIGHT);
        if (isLabel) {
            p.setFontColor(SLATE_COLOR);
        } else {
            p.setFontColor(NAVY_COLOR);
        }
        return new Cell().add(p).setBorder(Border.NO_BORDER).setPadding(2);
    }

    private void addFeesAndPayments(Document document, Invoice invoice, PdfFont font, DeviceRgb accentColor) throws SQLException {
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        document.add(new Paragraph(shapeArabic("تفاصيل الأتعاب والدفعات"))
                .setFont(font)
                .setFontSize(10)
                .setBold()
                .setFontColor(NAVY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3));

        // Accumulated only in the lawsuit branch, to build the VAT-inclusive total row.
        double totalFees = 0.0;
        
        // Widths 2, 1.5, 4 and 0.5 out of 8 give 25%, 18.75%, 50% and 6.25%. addSummary uses the
        // same array so both tables' columns line up.
        Table itemsTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        itemsTable.setWidth(UnitValue.createPercentValue(100));
        itemsTable.setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f));

        // Headers
        String[] headers = {"المبلغ", "التاريخ", "الوصف", "م"};
        // Header cells are added as table headers, which iText repeats at the top of each page
        // when the table breaks across pages.
        for (String header : headers) {
            itemsTable.addHeaderCell(
                new Cell()
                    .add(new Paragraph(shapeArabic(header))
                        .setFont(font)
                        .setFontSize(8)
                        .setBold()
                        .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(accentColor)
                    .setFontColor(WHITE_COLOR)
                    .setPadding(5)
                    .setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f))
            );
        }

        // Numbering runs across fee, VAT, total and payment rows, and section rows take no number.
        // Example: three fees give the VAT row 4, the total row 5 and the first payment 6.
        int itemNumber = 1;
        boolean isLawsuit = (invoice.getType() == Invoice.Kind.LAWSUIT);
        
        if (isLawsuit) {
            // Lawsuit fees
            List<FeeItem> fees = repository.getLawsuitFeeItemsByLawsuitId(invoice.getNumber());
            if (!fees.isEmpty()) {
                // Add "Fees" header row
                addSectionRow(itemsTable, "الأتعاب", font, PALE_BLUE_GRAY_COLOR);
                
                for (FeeItem fee : fees) {
                    addItemRow(itemsTable,
                        fee.getDescription(),
                        fee.getItemDate() != null ? fee.getItemDate().format(dateFormatter) : "-",
                        fee.getAmount(),
                        itemNumber++,
                        font,
                        false);
                    totalFees += fee.getAmount();
                }

                double vat = LawsuitInvoicePdf.calculateVat(fees);
                // Values below half a cent are treated as no VAT, so both the VAT and total rows
                // are skipped. Example: a VAT of 0.004 adds no rows.
                if (vat > 0.005) {
                    // The total row is the sum of the rows drawn above plus VAT; payments are not
                    // subtracted here.
                    double totalWithVat = totalFees + vat;
                    addItemRow(itemsTable,
                        "ضريبة القيمة المضافة",
                        "-",
                        vat,
                        itemNumber++,
                        font,
                        false);
                    addItemRow(itemsTable,
                        "الإجمالي شامل الضريبة",
                        "-",
                        totalWithVat,
                        itemNumber++,
                        font,
                        false);
                }
            }

            // Payments
            List<Payment> payments = repository.getLawsuitPaymentsByLawsuitId(invoice.getNumber());
            // A payments section is drawn even when there are no fees, and is omitted only when
            // the payment list is empty.
            if (!payments.isEmpty()) {
                // Add "Payments" header row
                addSectionRow(itemsTable, "الدفعات المستلمة", font, new DeviceRgb(230, 255, 230));
                
                for (Payment payment : payments) {
                    addItemRow(itemsTable,
                        payment.getNotes() != null ? payment.getNotes() : "دفعة",
                        payment.getPaymentDate() != null ? payment.getPaymentDate().format(dateFormatter) : "-",
                        payment.getAmount(),
                        itemNumber++,
                        font,
                        true);
                }
            }
        } else {
            // Company fees
            List<CompanyFeeItem> fees = repository.getCompanyFeeItemsByCompanyId(invoice.getNumber());
            // Company fees get no VAT or total rows, so numbering moves straight from the last fee
            // to the first payment.
            if (!fees.isEmpty()) {
                // Add "Fees" header row
                addSectionRow(itemsTable, "الأتعاب", font, PALE_BLUE_GRAY_COLOR);
                
                for (CompanyFeeItem fee : fees) {
                    addItemRow(itemsTable,
                        fee.getDescription(),
                        fee.getItemDate() != null ? fee.getItemDate().format(dateFormatter) : "-",
                        fee.getAmount(),
                        itemNumber++,
                        font,
                        false);
                }
            }

            // Payments
            List<CompanyPayment> payments = repository.getCompanyPaymentsByCompanyId(invoice.getNumber());
            if (!payments.isEmpty()) {
                // Add "Payments" header row
                addSectionRow(itemsTable, "الدفعات المستلمة", font, new DeviceRgb(230, 255, 230));
                
                for (CompanyPayment payment : payments) {
                    addItemRow(itemsTable,
                        payment.getNotes() != null ? payment.getNotes() : "دفعة",
                        payment.getPaymentDate() != null ? payment.getPaymentDate().format(dateFormatter) : "-",
                        payment.getAmount(),
                        itemNumber++,
                        font,
                        true);
                }
            }
        }

        document.add(itemsTable);
    }

    /**
     * One cell spanning all four columns forms a section title row, so the next addCell starts a
     * fresh row.
     */
    private void addSectionRow(Table table, String title, PdfFont font, DeviceRgb bgColor) {
        table.addCell(
            new Cell(1, 4)
                .add(new Paragraph(shapeArabic(title))
                    .setFont(font)
                    .setFontSize(8)
                    .setBold()
                    .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f))
        );
    }

    private void addItemRow(Table table, String description, String date, double amount, int number, PdfFont font, boolean isPayment) {
        // Odd-numbered rows are gray and even ones white. Because numbering continues across
        // sections, the stripes do not restart after a section row.
        DeviceRgb bgColor = (number % 2 == 0) ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY_COLOR;
        
        String amountStr = CurrencyFormats.formatPlain(amount);
        // Formatting happens first, then the parentheses wrap the already formatted text.
        if (isPayment) {
            amountStr = "(" + amountStr + ")";
        }
        
        // Cells go in the same order as the header array (amount, date, description, number), so
        // the number lands in the rightmost column.
        table.addCell(createValueCell(amountStr, font, bgColor));
        table.addCell(createValueCell(date, font, bgColor));
        table.addCell(createValueCell(description, font, bgColor));
        table.addCell(createValueCell(String.valueOf(number), font, bgColor));
    }

    private Cell createValueCell(String text, PdfFont font, DeviceRgb bgColor) {
        return new Cell()
                .add(new Paragraph(shapeArabic(text != null ? text : "-"))
                    .setFont(font)
                    .setFontSize(7)
                    .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f));
    }

    /**
     * Summary figures come from the invoice's own getters, not from the rows drawn above, so the
     * two tables may show different totals.
     */
    private void addSummary(Document document, Invoice invoice, PdfFont font) {
        document.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));

        // Each summary row holds a value cell, a label cell and two blank cells. The blanks fill
        // all four columns so the next row starts on a new line.
        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        summaryTable.setWidth(UnitValue.createPercentValue(100));

        summaryTable.setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f));

        // Total fees
        summaryTable.addCell(createSummaryCell(CurrencyFormats.formatPlain(invoice.getTotalFees()), font, NAVY_COLOR, LIGHT_GRAY_COLOR));
        summaryTable.addCell(createSummaryCell("إجمالي الأتعاب", font, SLATE_COLOR, PALE_BLUE_GRAY_COLOR));
        summaryTable.addCell(createBlankCell());
        summaryTable.addCell(createBlankCell());

        // Paid amount row
        summaryTable.addCell(createSummaryCell(CurrencyFormats.formatPlain(invoice.getDiscount()), font, DARK_GREEN_COLOR, new DeviceRgb(240, 255, 240)));
        summaryTable.addCell(createSummaryCell("المبلغ المدفوع", font, SLATE_COLOR, PALE_BLUE_GRAY_COLOR));
        summaryTable.addCell(createBlankCell());
        summaryTable.addCell(createBlankCell());

        // Overpayment row
        double overpay = invoice.getOverpayment();
        // Amounts at or below one cent count as zero and are shown in gray instead of the
        // highlight color.
        DeviceRgb overTextColor = overpay > 0.01 ? new DeviceRgb(21, 101, 192) : new DeviceRgb(158, 158, 158);
        DeviceRgb overBgColor = overpay > 0.01 ? new DeviceRgb(227, 242, 253) : LIGHT_GRAY_COLOR;
        summaryTable.addCell(createSummaryCell(CurrencyFormats.formatPlain(overpay), font, overTextColor, overBgColor));
        summaryTable.addCell(createSummaryCell("الرصيد (للعميل)", font, SLATE_COLOR, PALE_BLUE_GRAY_COLOR));
        summaryTable.addCell(createBlankCell());
        summaryTable.addCell(createBlankCell());

        // Remaining balance row
        double remaining = invoice.getBalanceDue();
        DeviceRgb remTextColor = remaining > 0.01 ? new DeviceRgb(198, 40, 40) : new DeviceRgb(158, 158, 158);
        DeviceRgb remBgColor = remaining > 0.01 ? new DeviceRgb(255, 235, 238) : LIGHT_GRAY_COLOR;
        summaryTable.addCell(createSummaryCell(CurrencyFormats.formatPlain(remaining), font, remTextColor, remBgColor));
        summaryTable.addCell(createSummaryCell("المستحق (على العميل)", font, SLATE_COLOR, PALE_BLUE_GRAY_COLOR));
        summaryTable.addCell(createBlankCell());
        summaryTable.addCell(createBlankCell());

        // Status row
        String status;
        DeviceRgb statusTextColor;
        DeviceRgb statusBgColor;
        
        // Overpayment is checked first, so if both overpayment and balance exceed one cent, the
        // status shows the client's credit. Example: overpayment 50 and remaining 0 gives the blue
        // credit status.
        if (overpay > 0.01) {
            status = "رصيد لصالح العميل";
            statusTextColor = new DeviceRgb(21, 101, 192);
            statusBgColor = new DeviceRgb(227, 242, 253);
        } else if (remaining > 0.01) {
            status = "مستحق على العميل";
            statusTextColor = new DeviceRgb(198, 40, 40);
            statusBgColor = new DeviceRgb(255, 235, 238);
        } else {
            status = "مسدد بالكامل";
            statusTextColor = DARK_GREEN_COLOR;
            statusBgColor = new DeviceRgb(232, 245, 233);
        }
        summaryTable.addCell(createSummaryCell(status, font, statusTextColor, statusBgColor));
        summaryTable.addCell(createSummaryCell("الحالة", font, SLATE_COLOR, PALE_BLUE_GRAY_COLOR));
        summaryTable.addCell(createBlankCell());
        summaryTable.addCell(createBlankCell());

        document.add(summaryTable);
    }

    /**
     * The text is passed straight to shapeArabic, so a null value renders as an empty cell rather
     * than "-".
     */
    private Cell createSummaryCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor) {
        return new Cell()
                .add(new Paragraph(shapeArabic(text))
                    .setFont(font)
                    .setFontSize(9)
                    .setBold()
                    .setFontColor(textColor)
                    .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(5)
                .setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f));
    }

    /**
     * Bordered white filler that keeps the summary grid complete without content.
     */
    private Cell createBlankCell() {
        return new Cell()
                .setBorder(new SolidBorder(BORDER_GRAY_COLOR, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE);
    }

    private void addSignatures(Document document, PdfFont font) {
        document.add(new Paragraph("").setMarginTop(10).setMarginBottom(5));

        // Two equal columns: the client's signature on the left, the lawyer's on the right.
        Table signTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signTable.setWidth(UnitValue.createPercentValue(100));
        signTable.setBorder(Border.NO_BORDER);

        // Client signature
        Cell clientSign = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);
        // The bottom margin of 20 points leaves room above the dotted line for a handwritten
        // signature.
        clientSign.add(new Paragraph(shapeArabic("توقيع الموكل"))
                .setFont(font)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));
        // The dotted line is not shaped, since dots are not affected by reordering.
        clientSign.add(new Paragraph("................................")
                .setFont(font)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        // Lawyer signature
        Cell lawyerSign = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);
        lawyerSign.add(new Paragraph(shapeArabic("توقيع المحامي"))
                .setFont(font)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));
        lawyerSign.add(new Paragraph("................................")
                .setFont(font)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        signTable.addCell(clientSign);
        signTable.addCell(lawyerSign);
        document.add(signTable);
    }

    private void addFooter(Document document, PdfFont font) {
        // The top margin separates the footer rule from the signature table above it.
        document.add(new Paragraph("").setMarginTop(5));

        LineSeparator line = new LineSeparator(new SolidLine(0.5f));
        line.setStrokeColor(BORDER_GRAY_COLOR);
        document.add(line);

        // The closing line is centered and smaller (7 points), so it stays below the body text in
        // the visual hierarchy.
        document.add(new Paragraph(shapeArabic("شكراً لثقتكم بنا - نسعى دائماً لتقديم أفضل الخدمات القانونية"))
                .setFont(font)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(SLATE_COLOR)
                .setMarginTop(3));
    }
}
