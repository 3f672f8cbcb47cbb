/*
 * Stands in for the iText API (com.itextpdf.kernel.events.IEventHandler); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5), whose page events call the registered handlers.
 */
package com.itextpdf.kernel.events;

public interface IEventHandler {
    void handleEvent(Event event);
}
