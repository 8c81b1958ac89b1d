// Stand-in for the receipt printer I/O library's exception (not served by a registry here): the
// status code says what went wrong.
package com.epson.epsonio;

public class EpsonIoException extends Exception {

    public static final int SUCCESS = 0;
    public static final int ERR_PARAM = 1;
    public static final int ERR_OPEN = 2;
    public static final int ERR_CONNECT = 3;
    public static final int ERR_TIMEOUT = 4;
    public static final int ERR_MEMORY = 5;
    public static final int ERR_ILLEGAL = 6;
    public static final int ERR_PROCESSING = 7;
    public static final int ERR_FAILURE = 255;

    private final int status;

    public EpsonIoException(int status) {
        this(status, null);
    }

    public EpsonIoException(int status, Throwable cause) {
        super("I/O status " + status, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
