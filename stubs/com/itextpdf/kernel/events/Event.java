/*
 * Stands in for the iText API (com.itextpdf.kernel.events.Event); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). The base type of the events given to an IEventHandler.
 */
package com.itextpdf.kernel.events;

public class Event {
}
