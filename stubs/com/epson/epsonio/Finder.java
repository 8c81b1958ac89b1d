// Stand-in for the receipt printer I/O library's printer search (not served by a registry here).
// No discovery datagram is sent, whatever search option the caller gives (such as a broadcast
// address): the printers are the addresses listed in the Java system property
// "bestring.epson.printers" (comma separated, each "host" or "host:port"), and a search finds
// those of them that accept a TCP connection. Only the TCP device type (257) is offered.
package com.epson.epsonio;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Finder {

    static final String PRINTERS_PROPERTY = "bestring.epson.printers";

    private static final List<String> found = new ArrayList<String>();
    private static Thread search;

    public static synchronized void start(Context context, int devType, String findOption) throws EpsonIoException {
        if (devType != EpsonIo.DEVTYPE_TCP) {
            throw new EpsonIoException(EpsonIoException.ERR_PARAM);
        }
        if (search != null) {
            throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        }
        found.clear();
        final String[] addresses = configuredPrinters();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (String address : addresses) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (answers(address)) {
                        synchronized (Finder.class) {
                            if (search == Thread.currentThread()) {
                                found.add(address);
                            }
                        }
                    }
                }
            }
        }, "printer-search");
        thread.setDaemon(true);
        search = thread;
        thread.start();
    }

    /** The addresses found so far by the running search. */
    public static synchronized String[] getResult() throws EpsonIoException {
        if (search == null) {
            throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        }
        return found.toArray(new String[0]);
    }

    public static synchronized void stop() throws EpsonIoException {
        if (search == null) {
            throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        }
        search.interrupt();
        search = null;
    }

    private static String[] configuredPrinters() {
        List<String> list = new ArrayList<String>();
        String value = System.getProperty(PRINTERS_PROPERTY);
        if (value != null) {
            for (String address : value.split(",")) {
                if (!address.trim().isEmpty()) {
                    list.add(address.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    private static boolean answers(String address) {
        InetSocketAddress target = EpsonIo.toSocketAddress(address);
        if (target == null) {
            return false;
        }
        Socket s = new Socket();
        try {
            s.connect(target, EpsonIo.CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
