/*
 * Stands in for the iText API (com.itextpdf.layout.element.Cell); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5), where it becomes a PdfPCell holding its elements. Font
 * colour, bold and text alignment set here reach the paragraphs inside unless they set their own.
 * Setters apply in call order: setBorder sets all four sides, setBorderTop one of them; likewise
 * for the padding.
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.util.ArrayList;
import java.util.List;

public class Cell {
    /** A cell that sets no border gets a thin black one. */
    static final Border DEFAULT_BORDER = new SolidBorder(ColorConstants.BLACK, 0.5f);
    static final float DEFAULT_PADDING = 2f;

    final int rowspan;
    final int colspan;
    final List<Object> content = new ArrayList<>();
    Border borderTop = DEFAULT_BORDER;
    Border borderRight = DEFAULT_BORDER;
    Border borderBottom = DEFAULT_BORDER;
    Border borderLeft = DEFAULT_BORDER;
    Float paddingTop;
    Float paddingRight;
    Float paddingBottom;
    Float paddingLeft;
    DeviceRgb backgroundColor;
    VerticalAlignment verticalAlignment;
    HorizontalAlignment horizontalAlignment;
    TextAlignment textAlignment;
    DeviceRgb fontColor;
    boolean bold;
    Float height;

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = rowspan;
        this.colspan = colspan;
    }

    public Cell add(IBlockElement element) {
        content.add(element);
        return this;
    }

    public Cell add(Image image) {
        content.add(image);
        return this;
    }

    /** null (= Border.NO_BORDER) removes all four lines. */
    public Cell setBorder(Border border) {
        borderTop = border;
        borderRight = border;
        borderBottom = border;
        borderLeft = border;
        return this;
    }

    public Cell setBorderTop(Border border) {
        borderTop = border;
        return this;
    }

    public Cell setBorderBottom(Border border) {
        borderBottom = border;
        return this;
    }

    public Cell setPadding(float padding) {
        paddingTop = padding;
        paddingRight = padding;
        paddingBottom = padding;
        paddingLeft = padding;
        return this;
    }

    public Cell setPaddingRight(float padding) {
        paddingRight = padding;
        return this;
    }

    public Cell setBackgroundColor(DeviceRgb color) {
        backgroundColor = color;
        return this;
    }

    public Cell setVerticalAlignment(VerticalAlignment alignment) {
        verticalAlignment = alignment;
        return this;
    }

    /** Places the images in the cell that set no alignment of their own. */
    public Cell setHorizontalAlignment(HorizontalAlignment alignment) {
        horizontalAlignment = alignment;
        return this;
    }

    public Cell setTextAlignment(TextAlignment alignment) {
        textAlignment = alignment;
        return this;
    }

    public Cell setFontColor(DeviceRgb color) {
        fontColor = color;
        return this;
    }

    public Cell setBold() {
        bold = true;
        return this;
    }

    /** A cell with content grows beyond this height when it needs to; an empty one keeps it. */
    public Cell setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Accepted without effect: a cell in an OpenPDF table row has no outer margin. */
    public Cell setMarginBottom(float margin) {
        return this;
    }
}
