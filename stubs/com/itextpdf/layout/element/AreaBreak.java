/*
 * Stands in for the iText API (com.itextpdf.layout.element.AreaBreak); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5): adding it to a Document starts a new page.
 */
package com.itextpdf.layout.element;

public class AreaBreak {
}
