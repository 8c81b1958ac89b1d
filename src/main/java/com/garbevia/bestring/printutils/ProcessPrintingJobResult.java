/*
 * Collects the outcomes of several printers into one result through add. Built with SUCCESS, it
 * takes the type of the first failing printer. Built with a failure, it keeps that type. The
 * kitchen and bar flags are set separately from add.
 */
package com.garbevia.bestring.printutils;

/**
 * Result of a print request that may reach several printers. The type is SUCCESS only when every
 * printer of the request printed; otherwise it is the first failure, the message says why, and the
 * kitchen and bar flags tell which of those printers did not print, so a retry can resend to them
 * alone.
 */
public class ProcessPrintingJobResult {
    private PrintingJobResult type;
    private String message;
    private boolean printKitchenFailed;
    private boolean printBarFailed;

    public ProcessPrintingJobResult(PrintingJobResult type, String message) {
        this.type = type;
        this.message = message;
    }

    public PrintingJobResult getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public boolean isPrintKitchenFailed() {
        return printKitchenFailed;
    }

    public boolean isPrintBarFailed() {
        return printBarFailed;
    }

    /**
     * Adds the outcome of one printer of the request. The first failure sets the type; each
     * failure's message is added on its own line.
     */
    void add(ProcessPrintingJobResult printerResult) {
        // A successful printer changes nothing, not even the message.
        if (printerResult.type == PrintingJobResult.SUCCESS) {
            return;
        }
        // Built as (SUCCESS, null), adding CONNECTION_FAILED "Kitchen unreachable" and then
        // PAPER_EMPTY "Bar out of paper" leaves type CONNECTION_FAILED and the message "Kitchen
        // unreachable\nBar out of paper".
        if (type == PrintingJobResult.SUCCESS) {
            type = printerResult.type;
        }
        if (printerResult.message != null && !printerResult.message.isEmpty()) {
            message = message == null || message.isEmpty() ? printerResult.message : message + "\n" + printerResult.message;
        }
    }

    /**
     * add never touches these flags, so they must be set by code that knows which printer each
     * failure came from.
     */
    void setPrintKitchenFailed(boolean printKitchenFailed) {
        this.printKitchenFailed = printKitchenFailed;
    }

    void setPrintBarFailed(boolean printBarFailed) {
        this.printBarFailed = printBarFailed;
    }
}
