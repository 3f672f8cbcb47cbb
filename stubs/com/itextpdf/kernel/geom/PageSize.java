/*
 * Stands in for the iText API (com.itextpdf.kernel.geom.PageSize); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). A4 is 595 x 842 points, as in OpenPDF.
 */
package com.itextpdf.kernel.geom;

public class PageSize extends Rectangle {
    public static final PageSize A4 = new PageSize(595, 842);

    private PageSize(float width, float height) {
        super(0, 0, width, height);
    }
}
