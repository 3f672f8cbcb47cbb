/*
 * Stands in for the iText API (com.itextpdf.layout.element.Paragraph); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5). The settings are kept and turned into an OpenPDF
 * paragraph when the element is added (OpenPdfLayout); values not set here come from the Cell or
 * Document around it. The text is drawn exactly as given.
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.properties.TextAlignment;

public class Paragraph implements IBlockElement {
    final String text;
    PdfFont font;
    Float fontSize;
    DeviceRgb fontColor;
    boolean bold;
    TextAlignment textAlignment;
    float marginTop;
    float marginBottom;
    float marginRight;
    DeviceRgb backgroundColor;
    Float padding;

    public Paragraph(String text) {
        this.text = text;
    }

    public Paragraph setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    public Paragraph setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Paragraph setFontColor(DeviceRgb fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Paragraph setBold() {
        this.bold = true;
        return this;
    }

    public Paragraph setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Paragraph setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public Paragraph setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    public Paragraph setMarginRight(float marginRight) {
        this.marginRight = marginRight;
        return this;
    }

    /** With a background, the paragraph is drawn as a full-width band. */
    public Paragraph setBackgroundColor(DeviceRgb backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public Paragraph setPadding(float padding) {
        this.padding = padding;
        return this;
    }

    /** Accepted without effect: OpenPDF has no keep-with-next. */
    public Paragraph setKeepWithNext(boolean keepWithNext) {
        return this;
    }
}
