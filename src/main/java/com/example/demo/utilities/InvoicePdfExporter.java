/*
 * Builds an A4 invoice PDF for one lawsuit from its fee items and returns nothing but the written
 * file. generatePdf sums the fee amounts, gets VAT from LawsuitInvoicePdf.calculateVat and obtains
 * an invoice number from InvoiceSupport.issueInvoiceWithAudit before the file is opened. It then
 * calls the section builders in a fixed order: header, client, fees, totals, signature and footer,
 * each appending to the same Document. Every string shown passes through shapeArabicText, which
 * joins Arabic letters and reorders the string into visual order before iText lays it out. The
 * font bytes are read once by the static initializer and shared by every call.
 */
package com.example.demo.utilities;

import com.example.demo.model.FeeItem;
import com.example.demo.model.LawsuitFeeAccount;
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
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the static font bytes and colour constants, so generatePdf can be called
 * repeatedly; each call builds its own PdfFont and document.
 */
public class InvoicePdfExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvoicePdfExporter.class);

    private static final DeviceRgb PRIMARY_BLUE = new DeviceRgb(70, 130, 180);   // Steel blue
    private static final DeviceRgb WHITE_TEXT = new DeviceRgb(255, 255, 255);    // White
    private static final DeviceRgb NAVY_TEXT = new DeviceRgb(25, 42, 86);        // Dark navy
    /**
     * Pale fill used for the group-title rows in the fees table and for the label cells in the
     * totals table.
     */
    private static final DeviceRgb LIGHT_BACKGROUND = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb ACCENT_BLUE = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb GREEN_TEXT = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb AMBER_TEXT = new DeviceRgb(119, 97, 8);
    private static final DeviceRgb SLATE_TEXT = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_GRAY = new DeviceRgb(200, 200, 200);

    /**
     * Holds the embedded font file, or null when the resource is missing or unreadable; null makes
     * createPdfFont switch to a named system font.
     */
    private static byte[] arabicFontBytes;

    static {
        // getResourceAsStream returns null rather than throwing when the resource is absent, hence
        // the separate null branch. Both failure paths only log, so class initialization never
        // fails because of the font.
        try (InputStream is = InvoicePdfExporter.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (is != null) {
                arabicFontBytes = is.readAllBytes();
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
     * Tries, in order, the bundled font bytes (always embedded), then Arial, then Helvetica if
     * creating either of the first two throws. Identity-H makes text be written as two-byte glyph
     * ids, which the shaped Arabic presentation forms need. A new font object is made for each
     * document rather than cached like the bytes.
     */
    private static PdfFont createPdfFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                return PdfFontFactory.createFont(arabicFontBytes, "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            } else {
                return PdfFontFactory.createFont("Arial", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
            }
        } catch (IOException e) {
            LOGGER.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont("Helvetica", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Requires non-null file, caseObj and fees; an empty fee list still yields a PDF, just without
     * a fees table. Missing parent directories are created first.
     */
    public static void generatePdf(File file, LawsuitFeeAccount caseObj, List<FeeItem> fees) throws IOException {
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();
        // Net total is the plain sum of every fee amount, paid or not; for fees of 100 and 50 it
        // is 150.
        double total = 0.0;
        for (FeeItem fee : fees) {
            total += fee.getAmount();
        }
        double taxAmount = LawsuitInvoicePdf.calculateVat(fees);
        String invoiceNumber;
        try {
            // The invoice number is issued and recorded before the PDF is written, so a number is
            // taken even when later writing fails. The net, tax and gross passed here (with the
            // example above, 150, tax and 150 plus tax) go only to this call; the printed totals
            // come from caseObj.
            invoiceNumber = InvoiceSupport.issueInvoiceWithAudit(
                    "LAWSUIT",
                    caseObj.getLawsuitId(),
                    InvoiceSupport.itemsSignature(fees),
                    total,
                    taxAmount,
                    total + taxAmount,
                    null
            );
        } catch (SQLException e) {
            // A database failure while numbering is turned into an IOException so callers deal
            // with a single exception type.
            throw new IOException("تعذر ترقيم الفاتورة في الدفتر: " + e.getMessage(), e);
        }
        // Resources close in reverse order (document, then PDF, then writer), which finishes and
        // flushes the file when this block ends.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document doc = new Document(pdf, PageSize.A4)) {

            doc.setMargins(36, 36, 36, 36);

            // Created inside the try so a font failure is also caught below and reported with the
            // file path.
            PdfFont arabicFont = createPdfFont();

            addHeader(doc, caseObj, arabicFont, invoiceNumber);
            addClientSection(doc, caseObj, arabicFont);

            // Splits the fees into two lists by the paid flag; each fee lands in exactly one of
            // them, and the original order is kept within each.
            List<FeeItem> unpaidFees = fees.stream().filter(f -> !f.isPaid()).collect(Collectors.toList());
            List<FeeItem> paidFees = fees.stream().filter(FeeItem::isPaid).collect(Collectors.toList());

            // Both lists are empty only when fees is empty, so the fees table is skipped just in
            // that case.
            if (!unpaidFees.isEmpty() || !paidFees.isEmpty()) {
                addFeesSection(doc, unpaidFees, paidFees, arabicFont);
            }

            // Totals are read from the lawsuit's own fee fields, not from the sums computed above,
            // so they can differ from the listed rows.
            addTotalsSection(doc, caseObj, arabicFont);
            addSignatureSection(doc, arabicFont);
            addFooter(doc, arabicFont);
        } catch (Exception e) {
            // Any failure during layout, including those from helper methods, is wrapped with the
            // absolute output path.
            throw new IOException("Failed to generate lawsuit invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Three equal columns: invoice number, date and case reference on the left; office name,
     * address and phone in the centre; logo or placeholder text on the right. A solid accent line
     * is drawn under the table.
     */
    private static void addHeader(Document doc, LawsuitFeeAccount caseObj, PdfFont arabicFont, String invoiceNumber) {
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1f, 1f, 1f}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        // LEFT SIDE - Invoice info (left-aligned text)
        Cell leftCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        Paragraph refLine = new Paragraph(shapeArabicText("فاتورة رقم: " + invoiceNumber))
                .setFont(arabicFont).setFontSize(9).setBold().setFontColor(NAVY_TEXT)
                .setTextAlignment(TextAlignment.LEFT).setMarginBottom(5);
        leftCell.add(refLine);

        // Prints the day the PDF is generated, not a date stored on the case or the fees.
        String dateStr = DateFormatter.getInstance().format(LocalDate.now());
        leftCell.add(new Paragraph(shapeArabicText("التاريخ: " + dateStr))
                .setFont(arabicFont).setFontSize(9).setFontColor(SLATE_TEXT).setTextAlignment(TextAlignment.LEFT).setMarginBottom(5));

        // Falls back to the numeric lawsuit id turned into a string when no case number is set.
        String caseNumber = caseObj.getCaseNumber() != null ? caseObj.getCaseNumber() : caseObj.getLawsuitId() + "";
        // A case without a case year prints the case number alone.
        String caseYear = caseObj.getCaseYear() != null ? " / " + caseObj.getCaseYear() : "";
        leftCell.add(new Paragraph(shapeArabicText("قضية رقم: " + caseNumber + caseYear))
                .setFont(arabicFont).setFontSize(9).setBold().setFontColor(ACCENT_BLUE)
                .setTextAlignment(TextAlignment.LEFT));

        // CENTER - Office name, with address and phone when set
        Cell centerCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);
        String officeName = SettingsStore.getOfficeName();
        // A null or blank office name becomes an empty string through shapeArabicText, leaving an
        // empty centred line.
        centerCell.add(new Paragraph(shapeArabicText(officeName)).setFont(arabicFont).setFontSize(14).setBold()
                .setFontColor(NAVY_TEXT).setTextAlignment(TextAlignment.CENTER).setMarginBottom(3));

        String officeAddress = SettingsStore.getOfficeAddress();
        // Address and phone lines are added only when they contain non-whitespace text, so the
        // centre cell shrinks when they are unset.
        if (officeAddress != null && !officeAddress.trim().isEmpty()) {
            centerCell.add(new Paragraph(shapeArabicText("العنوان: " + officeAddress))
                    .setFont(arabicFont).setFontSize(8).setFontColor(SLATE_TEXT).setTextAlignment(TextAlignment.CENTER).setMarginBottom(2));
        }
        String officePhone = SettingsStore.getOfficePhone();
        if (officePhone != null && !officePhone.trim().isEmpty()) {
            centerCell.add(new Paragraph(shapeArabicText("هاتف: " + officePhone))
                    .setFont(arabicFont).setFontSize(8).setFontColor(SLATE_TEXT).setTextAlignment(TextAlignment.CENTER));
        }

        // RIGHT SIDE - Logo, or the text "الشعار" when no logo is available
        Cell rightCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        // Tracks whether an image went in, so the text placeholder is added exactly when there is
        // no logo, whether the bytes were null or decoding threw.
        boolean logoAdded = false;
        try {
            byte[] logoBytes = LogoManager.getVerticalLogoBytes();
            if (logoBytes != null) {
                // Throws for byte content that is not a supported image format; the catch below
                // logs it and falls back to the placeholder.
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                logo.setWidth(70);
                // Fixed 70-point width with auto-scaling, so a large logo is scaled down to the
                // cell instead of widening the header.
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                rightCell.add(logo);
                logoAdded = true;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load logo: {}", e.getMessage());
        }

        if (!logoAdded) {
            rightCell.add(new Paragraph(shapeArabicText("الشعار")).setFont(arabicFont).setFontSize(10)
                    .setFontColor(NAVY_TEXT).setTextAlignment(TextAlignment.CENTER));
        }

        headerTable.addCell(leftCell);
        headerTable.addCell(centerCell);
        headerTable.addCell(rightCell);

        doc.add(headerTable);
        LineSeparator separator = new LineSeparator(new SolidLine(1));
        separator.setStrokeColor(ACCENT_BLUE);
        doc.add(separator);
    }

    private static void addClientSection(Document doc, LawsuitFeeAccount caseObj, PdfFont arabicFont) {
        // Empty paragraph used purely as vertical spacing before the section title.
        Paragraph space = new Paragraph("").setMarginTop(3).setMarginBottom(3);
        doc.add(space);

        Paragraph clientTitle = new Paragraph(shapeArabicText("بيانات الموكل"))
                .setFont(arabicFont).setFontSize(10).setBold().setFontColor(NAVY_TEXT)
                .setTextAlignment(TextAlignment.RIGHT).setMarginBottom(3);
        doc.add(clientTitle);

        // Value column comes first and is four times wider than the label column; with
        // right-aligned, pre-reordered text, the label appears on the right and the name to its
        // left, as an Arabic reader expects.
        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{4f, 1f}));
        clientTable.setWidth(UnitValue.createPercentValue(100));
        clientTable.setBorder(Border.NO_BORDER);

        clientTable.addCell(createClientCell(caseObj.getClientName(), arabicFont, false));
        clientTable.addCell(createClientCell("اسم الموكل:", arabicFont, true));

        doc.add(clientTable);
    }

    /**
     * Label and value cells differ only in colour, slate for labels and navy for values; both are
     * 9-point, right-aligned and borderless.
     */
    private static Cell createClientCell(String text, PdfFont arabicFont, boolean isLabel) {
        Paragraph para = new Paragraph(shapeArabicText(text)).setFont(arabicFont).setFontSize(9)
                .setTextAlignment(TextAlignment.RIGHT);
        if (isLabel) para.setFontColor(SLATE_TEXT);
        else para.setFontColor(NAVY_TEXT);
        return new Cell().add(para).setBorder(Border.NO_BORDER).setPadding(2);
    }

    private static void addFeesSection(Document doc, List<FeeItem> unpaidFees,
                                       List<FeeItem> paidFees, PdfFont arabicFont) {
        Paragraph space = new Paragraph("").setMarginTop(3).setMarginBottom(3);
        doc.add(space);

        Paragraph feesTitle = new Paragraph(shapeArabicText("تفاصيل الأتعاب والدفعات"))
                .setFont(arabicFont).setFontSize(10).setBold().setFontColor(NAVY_TEXT)
                .setTextAlignment(TextAlignment.RIGHT).setMarginBottom(3);
        doc.add(feesTitle);

        // Columns run amount, date, description, number from left to right, so the row number sits
        // at the right edge for right-to-left reading. The same 2:1.5:4:0.5 ratio is reused by the
        // totals table so its columns line up with this one.
        Table feesTable = new Table(UnitValue.createPercentArray(new float[]{2f, 1.5f, 4f, 0.5f}));
        feesTable.setWidth(UnitValue.createPercentValue(100));
        feesTable.setBorder(new SolidBorder(BORDER_GRAY, 0.5f));

        String[] headers = {"المبلغ", "التاريخ", "الوصف", "م"};
        for (String header : headers) {
            Cell headerCell = new Cell().add(new Paragraph(shapeArabicText(header))
                            .setFont(arabicFont).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(ACCENT_BLUE)
                    .setFontColor(WHITE_TEXT)
                    .setPadding(5)
                    .setBorder(new SolidBorder(BORDER_GRAY, 0.5f));
            // Header cells rather than body cells, so iText repeats this row at the top of each
            // page when the table splits.
            feesTable.addHeaderCell(headerCell);
        }

        // One running counter covers both groups; with three unpaid and two paid fees the rows are
        // numbered 1 to 3 and then 4 to 5.
        int index = 1;
        double unpaidTotal = 0;
        double paidTotal = 0;

        if (!unpaidFees.isEmpty()) {
            // A single cell spanning all four columns acts as a group-title row before the unpaid
            // fees.
            feesTable.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabicText("الأتعاب"))
                            .setFont(arabicFont).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(LIGHT_BACKGROUND)
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_GRAY, 0.5f)));

            for (FeeItem fee : unpaidFees) {
                addFeeRow(feesTable, fee, index++, arabicFont, false);
                unpaidTotal += fee.getAmount();
            }
        }

        if (!paidFees.isEmpty()) {
            // Same spanning title row for received payments, on a light green fill to set it apart
            // from the unpaid group.
            feesTable.addCell(new Cell(1, 4)
                    .add(new Paragraph(shapeArabicText("الدفعات المستلمة"))
                            .setFont(arabicFont).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(230, 255, 230))
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_GRAY, 0.5f)));

            for (FeeItem payment : paidFees) {
                addFeeRow(feesTable, payment, index++, arabicFont, true);
                paidTotal += payment.getAmount();
            }
        }

        doc.add(feesTable);
    }

    /**
     * Row colour alternates by row number: odd numbers get light gray and even numbers white, so
     * rows 1, 2, 3 are gray, white, gray across both groups.
     */
    private static void addFeeRow(Table table, FeeItem item, int index, PdfFont arabicFont, boolean isPaid) {
        String currency = SettingsStore.getCurrency();
        DeviceRgb bg = index % 2 == 0 ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;
        // Uses the default locale for the decimal separator; an amount of 1234.5 prints as 1234.50
        // followed by the configured currency. Paid rows are wrapped in parentheses to mark them
        // as payments.
        String amountStr = String.format("%.2f %s", item.getAmount(), currency);
        if (isPaid) amountStr = "(" + amountStr + ")";

        table.addCell(createFeeCell(amountStr, arabicFont, bg, false));
        // A missing item date is shown as a dash; a null description later becomes an empty cell
        // through shapeArabicText.
        table.addCell(createFeeCell(item.getItemDate() != null ? DateFormatter.getInstance().format(item.getItemDate()) : "-", arabicFont, bg, false));
        table.addCell(createFeeCell(item.getDescription(), arabicFont, bg, false));
        table.addCell(createFeeCell(String.valueOf(index), arabicFont, bg, false));
    }

    /**
     * 7-point centred text with a thin gray border; the caller sets the row fill.
     */
    private static Cell createFeeCell(String text, PdfFont arabicFont, DeviceRgb bg, boolean isBold) {
        Paragraph p = new Paragraph(shapeArabicText(text)).setFont(arabicFont).setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) p.setBold();
        return new Cell().add(p).setBackgroundColor(bg).setPadding(3)
                .setBorder(new SolidBorder(BORDER_GRAY, 0.5f));
    }

    /**
     * Three rows, each a value cell, a label cell and a blank cell spanning the remaining two
     * columns, so values sit under the amount column and labels under the date column of the fees
     * table.
     */
    private static void addTotalsSection(Document doc, LawsuitFeeAccount caseObj, PdfFont arabicFont) {
        Paragraph space = new Paragraph("").setMarginTop(0).setMarginBottom(0);
        doc.add(space);

        String currency = SettingsStore.getCurrency();

        Table totalsTable = new Table(UnitValue.createPercentArray(new float[]{2f, 1.5f, 4f, 0.5f}));
        totalsTable.setWidth(UnitValue.createPercentValue(100));
        totalsTable.setBorder(new SolidBorder(BORDER_GRAY, 0.5f));

        totalsTable.addCell(createTotalCell(String.format("%.2f %s", caseObj.getTotalFees(), currency),
                arabicFont, NAVY_TEXT, LIGHT_GRAY, true));
        totalsTable.addCell(createTotalCell("إجمالي الأتعاب", arabicFont, SLATE_TEXT, LIGHT_BACKGROUND, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(BORDER_GRAY, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        totalsTable.addCell(createTotalCell(String.format("%.2f %s", caseObj.getPaidFees(), currency),
                arabicFont, GREEN_TEXT, new DeviceRgb(240, 255, 240), true));
        totalsTable.addCell(createTotalCell("المبلغ المدفوع", arabicFont, SLATE_TEXT, LIGHT_BACKGROUND, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(BORDER_GRAY, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        double remaining = caseObj.getRemainingFees();
        // A positive balance is shown in amber on a cream fill; zero or negative balances use the
        // green styling of the paid row.
        DeviceRgb remainingColor = remaining > 0 ? AMBER_TEXT : GREEN_TEXT;
        DeviceRgb remainingBg = remaining > 0 ? new DeviceRgb(255, 250, 240) : new DeviceRgb(240, 255, 240);
        totalsTable.addCell(createTotalCell(String.format("%.2f %s", remaining, currency),
                arabicFont, remainingColor, remainingBg, true));
        totalsTable.addCell(createTotalCell("المبلغ المتبقي", arabicFont, SLATE_TEXT, LIGHT_BACKGROUND, true));
        totalsTable.addCell(new Cell(1, 2)
                .setBorder(new SolidBorder(BORDER_GRAY, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE));

        doc.add(totalsTable);
    }

    /**
     * The bold flag raises the size from 8 to 9 points as well as setting bold; every caller here
     * passes true.
     */
    private static Cell createTotalCell(String text, PdfFont arabicFont, DeviceRgb textColor, DeviceRgb bg, boolean isBold) {
        Paragraph p = new Paragraph(shapeArabicText(text)).setFont(arabicFont).setFontSize(isBold ? 9 : 8)
                .setFontColor(textColor).setTextAlignment(TextAlignment.CENTER);
        if (isBold) p.setBold();
        return new Cell().add(p).setBackgroundColor(bg).setPadding(5)
                .setBorder(new SolidBorder(BORDER_GRAY, 0.5f));
    }

    /**
     * Same styling as a fee cell: 7-point centred text, caller-supplied fill, padding 3 and a thin
     * gray border.
     */
    private static Cell createDetailCell(String text, PdfFont arabicFont, DeviceRgb bg, boolean isBold) {
        Paragraph p = new Paragraph(shapeArabicText(text)).setFont(arabicFont).setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) p.setBold();
        return new Cell().add(p).setBackgroundColor(bg).setPadding(3)
                .setBorder(new SolidBorder(BORDER_GRAY, 0.5f));
    }

    /**
     * Right-aligned 9-point text on a light gray fill with wider padding than the table cells.
     */
    private static Cell createNoteCell(String text, PdfFont arabicFont) {
        return new Cell().add(new Paragraph(shapeArabicText(text)).setFont(arabicFont).setFontSize(9)
                        .setTextAlignment(TextAlignment.RIGHT))
                .setBackgroundColor(LIGHT_GRAY).setPadding(8).setBorder(new SolidBorder(BORDER_GRAY, 0.5f));
    }

    /**
     * Bold 10-point centred text in the given colour on a white fill.
     */
    private static Cell createHeadingCell(String text, PdfFont arabicFont, DeviceRgb color) {
        return new Cell().add(new Paragraph(shapeArabicText(text)).setFont(arabicFont)
                        .setFontSize(10).setBold().setFontColor(color).setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE).setPadding(8).setBorder(new SolidBorder(BORDER_GRAY, 0.5f));
    }

    /**
     * Two equal borderless columns, client on the left and lawyer on the right, each a caption
     * above a dotted line with a 20-point gap for the signature.
     */
    private static void addSignatureSection(Document doc, PdfFont arabicFont) {
        Paragraph space = new Paragraph("").setMarginTop(10).setMarginBottom(5);
        doc.add(space);

        Table signTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signTable.setWidth(UnitValue.createPercentValue(100));
        signTable.setBorder(Border.NO_BORDER);

        Cell clientSign = new Cell().setBorder(Border.NO_BORDER).setPadding(10);
        clientSign.add(new Paragraph(shapeArabicText("توقيع الموكل")).setFont(arabicFont).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER).setMarginBottom(20));
        // The dotted line contains no Arabic, so it is passed to the paragraph without shaping.
        clientSign.add(new Paragraph("................................").setFont(arabicFont).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        Cell lawyerSign = new Cell().setBorder(Border.NO_BORDER).setPadding(10);
        lawyerSign.add(new Paragraph(shapeArabicText("توقيع المحامي")).setFont(arabicFont).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER).setMarginBottom(20));
        lawyerSign.add(new Paragraph("................................").setFont(arabicFont).setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        signTable.addCell(clientSign);
        signTable.addCell(lawyerSign);

        doc.add(signTable);
    }

    /**
     * A spacer, a thin gray rule, then a single centred 7-point thank-you line.
     */
    private static void addFooter(Document doc, PdfFont arabicFont) {
        doc.add(new Paragraph("").setMarginTop(5));
        LineSeparator separator = new LineSeparator(new SolidLine(0.5f));
        separator.setStrokeColor(BORDER_GRAY);
        doc.add(separator);

        Paragraph footer = new Paragraph(shapeArabicText("شكراً لثقتكم بنا - نسعى دائماً لتقديم أفضل الخدمات القانونية"))
                .setFont(arabicFont).setFontSize(7).setTextAlignment(TextAlignment.CENTER)
                .setFontColor(SLATE_TEXT).setMarginTop(3);
        doc.add(footer);
    }

    /**
     * Returns an empty string for null or whitespace-only input, which keeps every caller
     * null-safe. Otherwise it first replaces Arabic letters with their joined contextual forms,
     * then runs the bidirectional algorithm with a right-to-left base direction and emits the
     * result in visual order, mirroring bracket-like characters. iText then draws the string as
     * given, left to right. If shaping throws, the text is returned unchanged and logged, so it
     * still prints, though its letters may not be joined or reordered.
     */
    private static String shapeArabicText(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        try {
            ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shaped = shaper.shape(text);
            return new Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT).writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            LOGGER.warn("Arabic shaping error for text: {}", text, e);
            return text;
        }
    }
}
