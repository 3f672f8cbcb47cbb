/*
 * Stands in for the iText API (com.itextpdf.layout.element.IBlockElement); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5). Marks the elements that stack in a Document or a
 * Cell: Paragraph, Table and LineSeparator.
 */
package com.itextpdf.layout.element;

public interface IBlockElement {
}
