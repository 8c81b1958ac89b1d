// Stand-in for the receipt printer print library's exception (not served by a registry here): the
// error status says what went wrong.
package com.epson.eposprint;

public class EposException extends Exception {

    public static final int SUCCESS = 0;
    public static final int ERR_PARAM = 1;
    public static final int ERR_OPEN = 2;
    public static final int ERR_CONNECT = 3;
    public static final int ERR_TIMEOUT = 4;
    public static final int ERR_MEMORY = 5;
    public static final int ERR_ILLEGAL = 6;
    public static final int ERR_PROCESSING = 7;
    public static final int ERR_UNSUPPORTED = 8;
    public static final int ERR_OFF_LINE = 9;
    public static final int ERR_FAILURE = 255;

    private final int errorStatus;

    public EposException(int errorStatus) {
        this(errorStatus, null);
    }

    public EposException(int errorStatus, Throwable cause) {
        super("Print error status " + errorStatus, cause);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
