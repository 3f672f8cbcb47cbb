/*
 * Stands in for the iText API (com.itextpdf.layout.properties.VerticalAlignment); the work is
 * handed to OpenPDF (com.github.librepdf:openpdf 2.0.5): the vertical place of a cell's content.
 */
package com.itextpdf.layout.properties;

public enum VerticalAlignment { TOP, MIDDLE }
