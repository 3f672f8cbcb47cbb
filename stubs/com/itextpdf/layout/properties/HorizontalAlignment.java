/*
 * Stands in for the iText API (com.itextpdf.layout.properties.HorizontalAlignment); the work is
 * handed to OpenPDF (com.github.librepdf:openpdf 2.0.5): it places images and narrow tables.
 */
package com.itextpdf.layout.properties;

public enum HorizontalAlignment { CENTER, RIGHT }
