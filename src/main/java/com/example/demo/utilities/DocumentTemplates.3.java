/*
 * Turns HTML-like document content into a styled right-to-left A4 PDF and returns the written
 * file. The content is split into Clause records and rendered block by block. ROW blocks become
 * tables, SIG blocks become signature grids, and the remaining kinds become paragraphs. The output
 * is built in two passes: the first lays out the letterhead and body into a temporary file. The
 * second reopens those bytes to stamp per-page numbering that needs the final page count. Logo
 * compression and date formatting are self-contained helpers called once per generation.
 */
package com.example.demo.utilities;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentTemplates {
    private static final Logger log = LoggerFactory.getLogger(DocumentTemplates.class);
    /**
     * Shared palette for headings, body text and muted metadata lines, used by every builder
     * method below.
     */
    private static final DeviceRgb accentColor = new DeviceRgb(30, 58, 138);
    private static final DeviceRgb textColor = new DeviceRgb(15, 23, 42);
    private static final DeviceRgb mutedColor = new DeviceRgb(71, 85, 105);
    private static final DeviceRgb borderColor;
    private static final DeviceRgb stripeColor;
    private static final DeviceRgb footerColor;
    /**
     * Gives file names a sortable second-resolution stamp, so repeated generations for the same
     * trial name get distinct base names.
     */
    private static final DateTimeFormatter fileTimestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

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
            HijrahDate hDate = CalendarSettings.getInstance().toHijrah(today);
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
        File targetFile = uniqueFilePath(reportsPath, baseFileName, ".pdf").toFile();

        List<Clause> clauses = parseHtmlBlocks(htmlContent);
        if (clauses.isEmpty())
            throw new IOException("تعذر استخراج أي نص من محتوى المستند");

        String docTitle = null;
        // The first TITLE clause wins and becomes both the PDF metadata title and the top heading.
        for (Clause c : clauses) if ("TITLE".equals(c.kind)) { docTitle = c.text; break; }
        if (docTitle == null) docTitle = fileSafe;

        String[] dates = currentDateStrings();
        PdfFont body  = createFont(false);
        PdfFont bold  = createFont(true);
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
            PdfFont fb = createFont(false), fbo = createFont(true);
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

    /**
     * One parsed content block. Kind selects the rendering branch, items hold cells or signer
     * names, header marks a table header row, and number is the list ordinal used by OL.
     */
    private static final class Clause {
        final String kind, text;
        final List<String> items;
        final boolean header;
        final int number;
        /**
         * Simple blocks carry only kind and text, with no items, no header flag and number 0.
         */
        Clause(String k, String t) { this(k, t, null, false, 0); }
        Clause(String k, String t, List<String> i, boolean h, int n) {
            kind = k; text = t; items = i; header = h; number = n;
        }
    }

    private static final class ClauseList {
        final List<Clause> clauses = new ArrayList<>();
    }
}
