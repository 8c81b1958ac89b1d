// Stand-in for the receipt printer I/O library's port (not served by a registry here): a plain TCP
// connection to the printer. The address is "host" or "host:port"; without a port the Java system
// property "bestring.epson.port" gives it (default 9100, the raw printing port). Only the TCP
// device type (257) is offered.
package com.epson.epsonio;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class EpsonIo {

    static final int DEVTYPE_TCP = 257;
    static final String PORT_PROPERTY = "bestring.epson.port";
    private static final int DEFAULT_PORT = 9100;
    static final int CONNECT_TIMEOUT_MS = 3000;

    private Socket socket;

    public synchronized void open(int devType, String address, String option) throws EpsonIoException {
        if (devType != DEVTYPE_TCP || address == null || address.trim().isEmpty()) {
            throw new EpsonIoException(EpsonIoException.ERR_PARAM);
        }
        if (socket != null) {
            throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        }
        InetSocketAddress target = toSocketAddress(address);
        if (target == null) {
            throw new EpsonIoException(EpsonIoException.ERR_PARAM);
        }
        Socket s = new Socket();
        try {
            s.connect(target, CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new EpsonIoException(EpsonIoException.ERR_CONNECT, e);
        }
        socket = s;
    }

    /** Writes the bytes and returns how many were written. */
    public synchronized int write(byte[] data, int offset, int size, int timeout) throws EpsonIoException {
        Socket s = openSocket();
        if (data == null || offset < 0 || size < 0 || offset + size > data.length) {
            throw new EpsonIoException(EpsonIoException.ERR_PARAM);
        }
        try {
            s.getOutputStream().write(data, offset, size);
            s.getOutputStream().flush();
        } catch (IOException e) {
            throw new EpsonIoException(EpsonIoException.ERR_FAILURE, e);
        }
        return size;
    }

    /**
     * Reads what the printer has sent, waiting at most timeout milliseconds for the first byte.
     * Returns the number of bytes read; ERR_TIMEOUT when nothing came.
     */
    public synchronized int read(byte[] data, int offset, int size, int timeout) throws EpsonIoException {
        Socket s = openSocket();
        if (data == null || offset < 0 || size < 0 || offset + size > data.length) {
            throw new EpsonIoException(EpsonIoException.ERR_PARAM);
        }
        if (size == 0) {
            return 0;
        }
        try {
            s.setSoTimeout(Math.max(1, timeout));
            InputStream in = s.getInputStream();
            int n = in.read(data, offset, size);
            if (n < 0) {
                throw new EpsonIoException(EpsonIoException.ERR_FAILURE);
            }
            return n;
        } catch (SocketTimeoutException e) {
            throw new EpsonIoException(EpsonIoException.ERR_TIMEOUT, e);
        } catch (IOException e) {
            throw new EpsonIoException(EpsonIoException.ERR_FAILURE, e);
        }
    }

    /** Closes the connection; closing a closed port does nothing. */
    public synchronized void close() throws EpsonIoException {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                throw new EpsonIoException(EpsonIoException.ERR_FAILURE, e);
            }
        }
    }

    private Socket openSocket() throws EpsonIoException {
        if (socket == null) {
            throw new EpsonIoException(EpsonIoException.ERR_ILLEGAL);
        }
        return socket;
    }

    /** "host" or "host:port" as a socket address, null when the port is not a number. */
    static InetSocketAddress toSocketAddress(String address) {
        String host = address.trim();
        int port;
        int colon = host.lastIndexOf(':');
        try {
            if (colon > 0 && host.indexOf(':') == colon) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            } else {
                String p = System.getProperty(PORT_PROPERTY);
                port = p == null || p.trim().isEmpty() ? DEFAULT_PORT : Integer.parseInt(p.trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (port < 1 || port > 65535) {
            return null;
        }
        return new InetSocketAddress(host, port);
    }
}
