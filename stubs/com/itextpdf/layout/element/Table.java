/*
 * Stands in for the iText API (com.itextpdf.layout.element.Table); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5), where it becomes a PdfPTable: relative column weights,
 * header cells repeated on every page, an incomplete last row kept (completed with empty,
 * borderless cells) and a frame drawn around the table when it has a border.
 */
package com.itextpdf.layout.element;

import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Table implements IBlockElement {
    final float[] columnWeights;
    final List<Cell> headerCells = new ArrayList<>();
    final List<Cell> cells = new ArrayList<>();
    float widthPercent = 100f;
    Border border;
    float marginTop;
    float marginBottom;
    HorizontalAlignment horizontalAlignment;
    boolean keepTogether;

    /** Relative weights, scaled to the table width. */
    public Table(UnitValue[] columnWidths) {
        columnWeights = new float[columnWidths.length];
        for (int i = 0; i < columnWidths.length; i++) {
            columnWeights[i] = columnWidths[i].getValue();
        }
    }

    /** Equal columns. */
    public Table(int numColumns) {
        columnWeights = new float[numColumns];
        Arrays.fill(columnWeights, 1f);
    }

    public Table addHeaderCell(Cell cell) {
        headerCells.add(cell);
        return this;
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }

    /** A percentage of the width around the table. */
    public Table setWidth(UnitValue width) {
        widthPercent = width.getValue();
        return this;
    }

    public Table useAllAvailableWidth() {
        widthPercent = 100f;
        return this;
    }

    /** A frame around the whole table; null (= Border.NO_BORDER) means none. */
    public Table setBorder(Border border) {
        this.border = border;
        return this;
    }

    public Table setMarginTop(float margin) {
        marginTop = margin;
        return this;
    }

    public Table setMarginBottom(float margin) {
        marginBottom = margin;
        return this;
    }

    public Table setHorizontalAlignment(HorizontalAlignment alignment) {
        horizontalAlignment = alignment;
        return this;
    }

    public Table setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
        return this;
    }
}
