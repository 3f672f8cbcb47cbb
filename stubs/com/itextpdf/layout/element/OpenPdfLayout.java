/*
 * Part of the stand-in for the iText API (com.itextpdf.layout): turns the recorded Paragraph,
 * Table, Cell, Image and LineSeparator settings into OpenPDF (com.github.librepdf:openpdf 2.0.5)
 * elements when they are added to a Document or drawn on a Canvas. Font, size, colour, bold and
 * alignment are inherited Document -> Cell -> Paragraph, an explicit value winning. Text is drawn
 * exactly as given, left to right (OpenPDF's default: no bidi, no glyph layout), because the
 * callers hand in Arabic that is already shaped and in visual order.
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;

/**
 * Converts the settings recorded on Paragraph, Table, Cell, Image and LineSeparator into OpenPDF
 * elements as they are added, resolving font, colour, bold and alignment through Style: Document
 * defaults, then each Cell via inside(), then the paragraph's own values. Table lays out cells
 * left to right, tracking the current column so that each cell's content is sized to the width of
 * the columns it spans. Paragraphs with a background or padding, and separators, are built as
 * one-column PdfPTables. The default Helvetica BaseFont is created once, under synchronization,
 * and then shared.
 */
public final class OpenPdfLayout {
    private static final float DEFAULT_FONT_SIZE = 12f;
    /** Line height as a multiple of the font size. */
    private static final float LEADING = 1.25f;
    /** Room kept under the last line for descenders, as a multiple of the font size. */
    private static final float DESCENDER_ROOM = 0.3f;
    private static BaseFont defaultFont;

    private OpenPdfLayout() {
    }

    /** The text settings a container hands down to the elements inside it. */
    public static final class Style {
        final PdfFont font;
        final DeviceRgb color;
        final boolean bold;
        final TextAlignment alignment;

        /** The Document defaults (either may be null). */
        public Style(PdfFont font, TextAlignment alignment) {
            this(font, null, false, alignment);
        }

        private Style(PdfFont font, DeviceRgb color, boolean bold, TextAlignment alignment) {
            this.font = font;
            this.color = color;
            this.bold = bold;
            this.alignment = alignment;
        }

        Style inside(Cell cell) {
            return new Style(font, cell.fontColor != null ? cell.fontColor : color, bold || cell.bold,
                    cell.textAlignment != null ? cell.textAlignment : alignment);
        }
    }

    /** A Paragraph, Table or LineSeparator as an OpenPDF element, laid out in the given width. */
    public static Element toElement(IBlockElement element, Style style, float availableWidth) {
        if (element instanceof Paragraph) {
            return paragraph((Paragraph) element, style);
        }
        if (element instanceof Table) {
            return table((Table) element, style, availableWidth);
        }
        return separator((LineSeparator) element);
    }

    /** An image sized as set and narrowed to the available width. */
    public static com.lowagie.text.Image toImage(Image image, float availableWidth, HorizontalAlignment fallback) {
        com.lowagie.text.Image out;
        try {
            out = com.lowagie.text.Image.getInstance(image.data.getData());
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        if (image.fitWidth != null) {
            out.scaleToFit(image.fitWidth, image.fitHeight);
        } else if (image.width != null && image.height != null) {
            if (image.autoScale) {
                out.scaleToFit(image.width, image.height);
            } else {
                out.scaleAbsolute(image.width, image.height);
            }
        } else if (image.width != null) {
            out.scaleToFit(image.width, Float.MAX_VALUE);
        }
        // Any image wider than a positive available width is shrunk to it, keeping its ratio, even
        // without autoScale. In iText, only autoScale makes an image shrink to its area. A width
        // of 400 in a 300-wide place gives factor 0.75, so a 200-high image becomes 150 high.
        // drawImage passes 0, so fixed-position images are never narrowed.
        if (availableWidth > 0 && out.getScaledWidth() > availableWidth) {
            float factor = availableWidth / out.getScaledWidth();
            out.scaleAbsolute(availableWidth, out.getScaledHeight() * factor);
        }
        HorizontalAlignment alignment = image.horizontalAlignment != null ? image.horizontalAlignment : fallback;
        out.setAlignment(alignment == HorizontalAlignment.CENTER ? com.lowagie.text.Image.MIDDLE
                : alignment == HorizontalAlignment.RIGHT ? com.lowagie.text.Image.RIGHT
                : com.lowagie.text.Image.LEFT);
        return out;
    }

    /** Canvas.add: the image at its fixed position on the page. */
    public static void drawImage(PdfContentByte canvas, Image image) {
        com.lowagie.text.Image out = toImage(image, 0, null);
        out.setAbsolutePosition(image.fixedX != null ? image.fixedX : 0, image.fixedY != null ? image.fixedY : 0);
        try {
            canvas.addImage(out);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    /** Canvas.showTextAligned: one line with its baseline at y, anchored at x. */
    public static void showTextAligned(PdfContentByte canvas, Paragraph paragraph, float x, float y,
                                       TextAlignment alignment) {
        Font font = font(paragraph, new Style(null, null));
        ColumnText.showTextAligned(canvas, align(alignment), new Phrase(paragraph.text, font), x, y, 0);
    }

    private static Element paragraph(Paragraph p, Style style) {
        Font font = font(p, style);
        // A closing newline would open an extra empty line in OpenPDF; "\n" alone is one blank line.
        String text = p.text == null ? "" : p.text.endsWith("\n") ? p.text.substring(0, p.text.length() - 1) : p.text;
        if (text.isEmpty()) {
            text = " ";
        }
        com.lowagie.text.Paragraph out = new com.lowagie.text.Paragraph(text, font);
        out.setLeading(font.getSize() * LEADING);
        out.setAlignment(align(p.textAlignment != null ? p.textAlignment : style.alignment));
        out.setIndentationRight(p.marginRight);
        float below = font.getSize() * DESCENDER_ROOM;
        if (p.backgroundColor == null && p.padding == null) {
            out.setSpacingBefore(p.marginTop);
            out.setSpacingAfter(p.marginBottom + below);
            return out;
        }
        out.setSpacingAfter(below);
        // A band: a borderless full-width cell carries the background and padding.
        PdfPTable band = new PdfPTable(1);
        band.setWidthPercentage(100);
        band.setSpacingBefore(p.marginTop);
        band.setSpacingAfter(p.marginBottom);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setBackgroundColor(p.backgroundColor);
        cell.setPadding(p.padding != null ? p.padding : 0);
        cell.addElement(out);
        band.addCell(cell);
        return band;
    }

    private static Font font(Paragraph p, Style style) {
        PdfFont pdfFont = p.font != null ? p.font : style.font;
        BaseFont base = pdfFont != null ? pdfFont.getBaseFont() : defaultFont();
        float size = p.fontSize != null ? p.fontSize : DEFAULT_FONT_SIZE;
        Color color = p.fontColor != null ? p.fontColor : style.color != null ? style.color : Color.BLACK;
        return new Font(base, size, p.bold || style.bold ? Font.BOLD : Font.NORMAL, color);
    }

    private static synchronized BaseFont defaultFont() {
        if (defaultFont == null) {
            try {
                defaultFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
            } catch (Exception e) {
                throw new ExceptionConverter(e);
            }
        }
        return defaultFont;
    }

    /** A full-width rule: the top border of an empty one-cell table as high as the line. */
    private static Element separator(LineSeparator line) {
        PdfPTable rule = new PdfPTable(1);
        rule.setWidthPercentage(100);
        rule.setSpacingBefore(2);
        rule.setSpacingAfter(2);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.TOP);
        cell.setBorderWidthTop(line.lineWidth);
        cell.setBorderColorTop(line.strokeColor != null ? line.strokeColor : Color.BLACK);
        cell.setPadding(0);
        cell.setFixedHeight(line.lineWidth);
        rule.addCell(cell);
        return rule;
    }

    private static PdfPTable table(Table t, Style style, float availableWidth) {
        int columns = t.columnWeights.length;
        PdfPTable out = new PdfPTable(t.columnWeights);
        out.setWidthPercentage(t.widthPercent);
        out.setHorizontalAlignment(t.horizontalAlignment == HorizontalAlignment.CENTER ? Element.ALIGN_CENTER
                : Element.ALIGN_LEFT);
        out.setSpacingBefore(t.marginTop);
        out.setSpacingAfter(t.marginBottom);
        out.setKeepTogether(t.keepTogether);
        out.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        float total = 0;
        for (float w : t.columnWeights) {
            total += w;
        }
        float[] widths = new float[columns];
        for (int i = 0; i < columns; i++) {
            widths[i] = availableWidth * t.widthPercent / 100f * t.columnWeights[i] / total;
        }

        int column = 0;
        int headerSlots = 0;
        for (Cell cell : t.headerCells) {
            out.addCell(cell(cell, style, spanWidth(widths, column, cell.colspan)));
            column = (column + cell.colspan) % columns;
            headerSlots += cell.colspan;
        }
        if (headerSlots > 0) {
            out.completeRow();
            // Rounds up to whole rows: 5 header slots in a 3-column table gives (5 + 2) / 3 = 2
            // header rows, and completeRow has already padded the second row.
            out.setHeaderRows((headerSlots + columns - 1) / columns);
            column = 0;
        }
        for (Cell cell : t.cells) {
            out.addCell(cell(cell, style, spanWidth(widths, column, cell.colspan)));
            column = (column + cell.colspan) % columns;
        }
        // OpenPDF drops an unfinished last row; the empty borderless default cells finish it.
        out.completeRow();

        if (t.border != null) {
            Border frame = t.border;
            out.setTableEvent((table, rowWidths, heights, headerRows, rowStart, canvases) -> {
                float[] edges = rowWidths[0];
                float left = edges[0];
                float right = edges[edges.length - 1];
                float top = heights[0];
                float bottom = heights[heights.length - 1];
                PdfContentByte lines = canvases[PdfPTable.LINECANVAS];
                lines.saveState();
                lines.setLineWidth(frame.getWidth());
                lines.setColorStroke(frame.getColor());
                lines.rectangle(left, bottom, right - left, top - bottom);
                lines.stroke();
                lines.restoreState();
            });
        }
        return out;
    }

    private static float spanWidth(float[] widths, int column, int colspan) {
        float sum = 0;
        for (int i = column; i < Math.min(widths.length, column + colspan); i++) {
            sum += widths[i];
        }
        return sum;
    }

    private static PdfPCell cell(Cell c, Style style, float width) {
        PdfPCell out = new PdfPCell();
        out.setColspan(c.colspan);
        out.setRowspan(c.rowspan);
        // An empty cell with a set height (a rule or a colour strip) is exactly that high.
        boolean rule = c.height != null && c.content.isEmpty();
        float fallbackPadding = rule ? 0 : Cell.DEFAULT_PADDING;
        float left = c.paddingLeft != null ? c.paddingLeft : fallbackPadding;
        float right = c.paddingRight != null ? c.paddingRight : fallbackPadding;
        out.setPaddingTop(c.paddingTop != null ? c.paddingTop : fallbackPadding);
        out.setPaddingBottom(c.paddingBottom != null ? c.paddingBottom : fallbackPadding);
        out.setPaddingLeft(left);
        out.setPaddingRight(right);
        if (c.height != null) {
            if (rule) {
                out.setFixedHeight(c.height);
            } else {
                out.setMinimumHeight(c.height);
            }
        }
        out.setBackgroundColor(c.backgroundColor);
        out.setVerticalAlignment(c.verticalAlignment == VerticalAlignment.MIDDLE ? Element.ALIGN_MIDDLE
                : Element.ALIGN_TOP);
        int sides = side(out, c.borderTop, Rectangle.TOP) | side(out, c.borderRight, Rectangle.RIGHT)
                | side(out, c.borderBottom, Rectangle.BOTTOM) | side(out, c.borderLeft, Rectangle.LEFT);
        out.setBorder(sides);

        Style inner = style.inside(c);
        float contentWidth = width - left - right;
        for (Object element : c.content) {
            if (element instanceof Image) {
                out.addElement(toImage((Image) element, contentWidth, c.horizontalAlignment));
            } else {
                out.addElement(toElement((IBlockElement) element, inner, contentWidth));
            }
        }
        return out;
    }

    private static int side(PdfPCell cell, Border border, int side) {
        if (border == null) {
            return 0;
        }
        switch (side) {
            case Rectangle.TOP -> { cell.setBorderWidthTop(border.getWidth()); cell.setBorderColorTop(border.getColor()); }
            case Rectangle.RIGHT -> { cell.setBorderWidthRight(border.getWidth()); cell.setBorderColorRight(border.getColor()); }
            case Rectangle.BOTTOM -> { cell.setBorderWidthBottom(border.getWidth()); cell.setBorderColorBottom(border.getColor()); }
            default -> { cell.setBorderWidthLeft(border.getWidth()); cell.setBorderColorLeft(border.getColor()); }
        }
        return side;
    }

    private static int align(TextAlignment alignment) {
        if (alignment == TextAlignment.CENTER) {
            return Element.ALIGN_CENTER;
        }
        return alignment == TextAlignment.RIGHT ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT;
    }
}
