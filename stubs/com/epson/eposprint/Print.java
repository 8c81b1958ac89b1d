// Stand-in for the receipt printer print library's printer (not served by a registry here). It
// sends a Builder's bytes to the printer over TCP (an EpsonIo port, so the address is "host" or
// "host:port") and reads the printer's state with the ESC/POS real-time status requests
// (DLE EOT 1 to 4), turning the answers into the ASB_* bits. Status monitoring between sends is
// not offered: the state comes with each sendData. The printer has no battery, so battery[0] is 0.
package com.epson.eposprint;

import com.epson.epsonio.EpsonIo;
import com.epson.epsonio.EpsonIoException;

public class Print {

    public static final int DEVTYPE_TCP = 0;
    public static final int FALSE = 0;

    public static final int ASB_NO_RESPONSE = 0x00000001;
    public static final int ASB_PRINT_SUCCESS = 0x00000002;
    public static final int ASB_DRAWER_KICK = 0x00000004;
    public static final int ASB_OFF_LINE = 0x00000008;
    public static final int ASB_COVER_OPEN = 0x00000020;
    public static final int ASB_PAPER_FEED = 0x00000040;
    public static final int ASB_WAIT_ON_LINE = 0x00000100;
    public static final int ASB_PANEL_SWITCH = 0x00000200;
    public static final int ASB_MECHANICAL_ERR = 0x00000400;
    public static final int ASB_AUTOCUTTER_ERR = 0x00000800;
    public static final int ASB_UNRECOVER_ERR = 0x00002000;
    public static final int ASB_AUTORECOVER_ERR = 0x00004000;
    public static final int ASB_RECEIPT_NEAR_END = 0x00020000;
    public static final int ASB_RECEIPT_END = 0x00080000;

    private static final int IO_DEVTYPE_TCP = 257;
    private static final int DEFAULT_INTERVAL_MS = 1000;
    private static final int DLE = 0x10;
    private static final int EOT = 0x04;

    private EpsonIo port;
    private int interval = DEFAULT_INTERVAL_MS;

    public void openPrinter(int deviceType, String deviceName) throws EposException {
        openPrinter(deviceType, deviceName, FALSE, DEFAULT_INTERVAL_MS);
    }

    /** interval is how long, in milliseconds, a status request waits when sendData is given no timeout. */
    public synchronized void openPrinter(int deviceType, String deviceName, int enabled, int interval) throws EposException {
        // Only DEVTYPE_TCP is accepted here, and enabled is ignored. The print library's Print
        // also opens Bluetooth and USB printers and, when enabled is set, checks the printer's
        // status every interval milliseconds.
        if (deviceType != DEVTYPE_TCP || deviceName == null || interval < 0) {
            throw new EposException(EposException.ERR_PARAM);
        }
        if (port != null) {
            throw new EposException(EposException.ERR_ILLEGAL);
        }
        EpsonIo io = new EpsonIo();
        try {
            io.open(IO_DEVTYPE_TCP, deviceName, null);
        } catch (EpsonIoException e) {
            throw new EposException(e.getStatus(), e);
        }
        port = io;
        this.interval = interval > 0 ? interval : DEFAULT_INTERVAL_MS;
    }

    /**
     * Sends the builder's bytes and fills status[0] with the printer's state. An empty builder only
     * asks for the state. Nothing is sent to a printer that is off line (ERR_OFF_LINE); a printer
     * that does not answer within the timeout gives ASB_NO_RESPONSE and ERR_TIMEOUT.
     */
    public synchronized void sendData(Builder builder, int timeout, int[] status, int[] battery) throws EposException {
        if (builder == null || timeout < 0) {
            throw new EposException(EposException.ERR_PARAM);
        }
        if (port == null) {
            throw new EposException(EposException.ERR_ILLEGAL);
        }
        if (battery != null && battery.length > 0) {
            battery[0] = 0;
        }
        int wait = timeout > 0 ? timeout : interval;
        byte[] commands = builder.getCommands();
        int state = readStatus(wait, status);
        if (commands.length == 0) {
            return;
        }
        if ((state & ASB_OFF_LINE) != 0) {
            throw new EposException(EposException.ERR_OFF_LINE);
        }
        try {
            port.write(commands, 0, commands.length, wait);
        } catch (EpsonIoException e) {
            throw new EposException(e.getStatus(), e);
        }
        state = readStatus(wait, status);
        if ((state & ASB_OFF_LINE) != 0) {
            throw new EposException(EposException.ERR_OFF_LINE);
        }
        if ((state & (ASB_MECHANICAL_ERR | ASB_AUTOCUTTER_ERR | ASB_UNRECOVER_ERR | ASB_AUTORECOVER_ERR)) != 0) {
            throw new EposException(EposException.ERR_FAILURE);
        }
        state |= ASB_PRINT_SUCCESS;
        if (status != null && status.length > 0) {
            status[0] = state;
        }
    }

    /** Closes the connection; closing a closed printer does nothing. */
    public synchronized void closePrinter() throws EposException {
        EpsonIo io = port;
        port = null;
        if (io != null) {
            try {
                io.close();
            } catch (EpsonIoException e) {
                throw new EposException(e.getStatus(), e);
            }
        }
    }

    private int readStatus(int wait, int[] status) throws EposException {
        byte[] request = {DLE, EOT, 1, DLE, EOT, 2, DLE, EOT, 3, DLE, EOT, 4};
        byte[] answer = new byte[4];
        int got = 0;
        try {
            port.write(request, 0, request.length, wait);
            long deadline = System.currentTimeMillis() + wait;
            while (got < answer.length) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                got += port.read(answer, got, answer.length - got, (int) left);
            }
        } catch (EpsonIoException e) {
            if (e.getStatus() != EpsonIoException.ERR_TIMEOUT) {
                throw new EposException(e.getStatus(), e);
            }
        }
        boolean valid = got == answer.length;
        for (int i = 0; valid && i < answer.length; i++) {
            // every status byte has bits 1 and 4 set and bits 0 and 7 clear
            valid = (answer[i] & 0x93) == 0x12;
        }
        if (!valid) {
            if (status != null && status.length > 0) {
                status[0] = ASB_NO_RESPONSE;
            }
            throw new EposException(EposException.ERR_TIMEOUT);
        }
        int state = 0;
        int printer = answer[0];
        int offline = answer[1];
        int error = answer[2];
        int paper = answer[3];
        if ((printer & 0x04) != 0) state |= ASB_DRAWER_KICK;
        if ((printer & 0x08) != 0) state |= ASB_OFF_LINE;
        if ((offline & 0x04) != 0) state |= ASB_COVER_OPEN;
        if ((offline & 0x08) != 0) state |= ASB_PAPER_FEED;
        if ((error & 0x04) != 0) state |= ASB_MECHANICAL_ERR;
        if ((error & 0x08) != 0) state |= ASB_AUTOCUTTER_ERR;
        if ((error & 0x20) != 0) state |= ASB_UNRECOVER_ERR;
        if ((error & 0x40) != 0) state |= ASB_AUTORECOVER_ERR;
        if ((paper & 0x0C) != 0) state |= ASB_RECEIPT_NEAR_END;
        if ((paper & 0x60) != 0) state |= ASB_RECEIPT_END;
        if (status != null && status.length > 0) {
            status[0] = state;
        }
        return state;
    }
}
