/*
 * Lists the outcomes of one print job; ProcessPrintingJobResult treats only SUCCESS as a
 * non-failure and keeps the first other value it receives.
 */
package com.garbevia.bestring.printutils;

/**
 * Outcome of a print job on a printer: printed, no printer set up for it, the printer could not
 * be reached, the printer reported a problem (offline, cover open, out of paper), or an error
 * without a known cause.
 */
public enum PrintingJobResult
{
    SUCCESS,
    NOT_CONFIGURED,
    CONNECTION_FAILED,
    PRINTER_OFFLINE,
    COVER_OPEN,
    PAPER_EMPTY,
    UNKNOWN
}
