/*
 * Stands in for the iText API (com.itextpdf.layout.properties.TextAlignment); the work is handed
 * to OpenPDF (com.github.librepdf:openpdf 2.0.5), where it becomes Element.ALIGN_*.
 */
package com.itextpdf.layout.properties;

public enum TextAlignment { LEFT, CENTER, RIGHT }
