// Stands in for a Star network receipt printer (there is no printer here), for the served StarIO
// SDK to print to. Learned from what the SDK sends: it asks UDP port 22222 ("STR_BCAST" ... "RQ")
// for the printer's discovery data, both to search (a broadcast) and before it opens a port;
// prints on TCP 9100; and asks TCP 9101 ('2' and 50 bytes) for the automatic status (ASB), whose
// ETB counter tells it when a checked block has been printed. This printer answers those, reads
// the Star line mode and raster commands it is sent (ETB counting, drawer kicks, text) and keeps
// each job (what one TCP 9100 connection brought): in memory (jobs()) and, when given a
// directory, as job-N.bin (the bytes) and job-N.txt (the text, with the drawer kicks and cuts).
// It answers only requests from this machine.
//
// Start it from the project directory with
//   mvn -q compile exec:java -Dexec.mainClass=printer.StarPrinter [-Dexec.args="HOST JOBDIR"]
// (127.0.0.1 and target/star-printer-jobs by default), or in a test with
//   StarPrinter printer = StarPrinter.start("127.0.0.1", null);  ...  printer.jobs()  ...  printer.stop();
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StarPrinter {
    public static final int PRINT_PORT = 9100;
    public static final int STATUS_PORT = 9101;
    public static final int DISCOVERY_PORT = 22222;

    public static final String MODEL = "TSP650II";
    private static final byte[] MAC = {0x02, 0x00, 0x00, 0x00, (byte) 0x91, 0x00};

    // Where the SDK reads the discovery data's fields, as watched: MAC address, IPv4 address and
    // model name (NUL padded); a reply of this length carries them all.
    private static final int REPLY_LENGTH = 268;
    private static final int MAC_AT = 78;
    private static final int ADDRESS_AT = 88;
    private static final int MODEL_AT = 204;

    private static final int ESC = 0x1B;
    private static final int ETB = 0x17;
    private static final int CAN = 0x18;
    private static final int BEL = 0x07;
    private static final int SUB = 0x1A;
    private static final Charset TEXT = Charset.isSupported("IBM437") ? Charset.forName("IBM437") : StandardCharsets.ISO_8859_1;

    /** What one connection to the print port brought. */
    public static final class Job {
        public final byte[] bytes;
        public final String text;
        public final int drawerKicks;

        Job(byte[] bytes, String text, int drawerKicks) {
            this.bytes = bytes;
            this.text = text;
            this.drawerKicks = drawerKicks;
        }
    }

    private final InetAddress address;
    private final Path jobDir;
    private final DatagramSocket discovery;
    private final ServerSocket print;
    private final ServerSocket status;
    private final List<Job> jobs = new ArrayList<>();
    private volatile int etbCounter;

    private StarPrinter(String host, Path jobDir) throws IOException {
        address = InetAddress.getByName(host);
        this.jobDir = jobDir;
        // The search is a broadcast, so the discovery port listens on every address.
        discovery = new DatagramSocket(DISCOVERY_PORT);
        print = new ServerSocket(PRINT_PORT, 50, address);
        status = new ServerSocket(STATUS_PORT, 50, address);
    }

    /** Starts a printer on host (an address of this machine); jobDir null keeps jobs in memory only. */
    public static StarPrinter start(String host, Path jobDir) throws IOException {
        StarPrinter printer = new StarPrinter(host, jobDir);
        if (jobDir != null) {
            Files.createDirectories(jobDir);
        }
        daemon("star-discovery", printer::answerDiscovery);
        daemon("star-status", () -> printer.accept(printer.status, printer::answerStatus));
        daemon("star-print", () -> printer.accept(printer.print, printer::receiveJob));
        return printer;
    }

    public void stop() {
        discovery.close();
        closeQuietly(print);
        closeQuietly(status);
    }

    public synchronized List<Job> jobs() {
        return new ArrayList<>(jobs);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StarPrinter printer = start(args.length > 0 ? args[0] : "127.0.0.1",
                Paths.get(args.length > 1 ? args[1] : "target/star-printer-jobs"));
        System.out.println("Star printer stand-in on " + printer.address.getHostAddress() + " (TCP " + PRINT_PORT
                + "/" + STATUS_PORT + ", UDP " + DISCOVERY_PORT + "), jobs in " + printer.jobDir.toAbsolutePath());
        Thread.currentThread().join();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[2048];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discovery.receive(request);
                String head = new String(buffer, 0, Math.min(request.getLength(), 9), StandardCharsets.US_ASCII);
                if (!"STR_BCAST".equals(head) || request.getLength() < 28 || !isThisMachine(request.getAddress())) {
                    continue;
                }
                byte[] reply = new byte[REPLY_LENGTH];
                System.arraycopy(buffer, 0, reply, 0, 28);
                reply[17] = 'S'; // "RQ1.0.0" asked, "RS1.0.0" answers
                System.arraycopy(MAC, 0, reply, MAC_AT, MAC.length);
                System.arraycopy(address.getAddress(), 0, reply, ADDRESS_AT, 4);
                byte[] model = MODEL.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(model, 0, reply, MODEL_AT, model.length);
                discovery.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!discovery.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * '2' and 50 bytes asks for the status: the ASB (9 bytes, length flag set) and a zero length.
     * The printer is online with its cover closed and paper in; the drawer sensor reads closed.
     */
    private void answerStatus(Socket socket) throws IOException {
        byte[] request = readFully(socket.getInputStream(), 51);
        if (request == null || request[0] != '2') {
            return;
        }
        int etb = etbCounter & 0x1F;
        byte[] asb = {0x23, (byte) 0x86, 0x04, 0, 0, 0, 0, (byte) (((etb & 0x07) << 1) | ((etb & 0x18) << 2)), 0, 0, 0};
        OutputStream out = socket.getOutputStream();
        out.write(asb);
        out.flush();
    }

    private void receiveJob(Socket socket) throws IOException {
        Reader reader = new Reader();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            reader.add(buffer, count);
        }
        // Nothing is kept until the sender closes the connection, while a real printer prints as
        // bytes arrive; jobs() lists a job only after that close.
        byte[] bytes = reader.data.toByteArray();
        boolean onlyNul = true;
        for (byte b : bytes) {
            onlyNul &= b == 0;
        }
        if (onlyNul) {
            return; // the SDK's keep-alive of a status-only session
        }
        Job job = new Job(bytes, reader.text.toString(), reader.drawerKicks);
        int number;
        synchronized (this) {
            jobs.add(job);
            number = jobs.size();
        }
        if (jobDir != null) {
            Files.write(jobDir.resolve("job-" + number + ".bin"), job.bytes);
            Files.write(jobDir.resolve("job-" + number + ".txt"), job.text.getBytes(StandardCharsets.UTF_8));
            System.out.println("job " + number + ": " + bytes.length + " bytes, " + job.drawerKicks + " drawer kick(s)");
        }
    }

    /**
     * Reads the print stream as Star line mode and raster commands as far as it is complete:
     * counts ETB and the drawer kicks (BEL drawer 1, SUB drawer 2), and collects the text.
     */
    private final class Reader {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final StringBuilder text = new StringBuilder();
        int drawerKicks;
        private int done;
        private boolean raster;

        void add(byte[] buffer, int count) {
            data.write(buffer, 0, count);
            byte[] b = data.toByteArray();
            for (int next; done < b.length && (next = command(b, done)) > 0; ) {
                done = next;
            }
        }

        /** The position after the command at i, or 0 when it has not all arrived yet. */
        private int command(byte[] b, int i) {
            int c = b[i] & 0xFF;
            if (c == ESC) {
                return escape(b, i);
            }
            if (raster && c == 'b') {
                return i + 3 <= b.length ? upTo(b, i + 3 + (b[i + 1] & 0xFF) + ((b[i + 2] & 0xFF) << 8)) : 0;
            }
            if (c == ETB) {
                etbCounter++;
            } else if (c == CAN) {
                etbCounter = 0;
            } else if (c == BEL || c == SUB) {
                drawerKicks++;
                text.append("[drawer kick]\n");
            } else if (c == '\n' || c == '\t' || c >= 0x20) {
                // Each byte is decoded alone in one fixed code page here, whatever the stream
                // selects, unlike the printer, which switches code pages on command.
                text.append(new String(b, i, 1, TEXT));
            }
            return i + 1;
        }

        private int escape(byte[] b, int i) {
            if (i + 1 >= b.length) {
                return 0;
            }
            int c = b[i + 1] & 0xFF;
            switch (c) {
                case 0x1D: // ESC GS a n (alignment), ESC GS ETX s n1 n2 (the SDK's print hold)
                    return i + 2 < b.length ? upTo(b, i + (b[i + 2] == 0x03 ? 6 : 4)) : 0;
                case 0x1E: // ESC RS E n sets the ETB counter; other ESC RS commands take one byte too
                    if (i + 3 >= b.length) {
                        return 0;
                    }
                    if (b[i + 2] == 'E') {
                        etbCounter = b[i + 3] & 0xFF;
                    }
                    return i + 4;
                case '*': // ESC * r A enters raster mode, ESC * r B prints the image, the settings end with NUL
                    if (i + 3 >= b.length) {
                        return 0;
                    }
                    if (b[i + 3] == 'A' || b[i + 3] == 'B') {
                        if (raster && b[i + 3] == 'B') {
                            text.append("[image]\n");
                        }
                        raster = b[i + 3] == 'A';
                        return i + 4;
                    }
                    return afterNul(b, i + 3);
                case 'D': // tab positions, NUL ended
                    return afterNul(b, i + 2);
                case 'd': // feed and cut
                    if (i + 2 < b.length) {
                        text.append("--- cut ---\n");
                    }
                    return upTo(b, i + 3);
                case 'i': // character expansion
                case BEL: // drawer pulse widths
                    return upTo(b, i + 4);
                default: // ESC @, ESC E, ESC F and the like
                    // A real printer reads the parameter bytes that some of these commands take
                    // (such as ESC W n); here any byte after the second is read as the next
                    // command or as text.
                    return i + 2;
            }
        }

        private int afterNul(byte[] b, int from) {
            for (int j = from; j < b.length; j++) {
                if (b[j] == 0) {
                    return j + 1;
                }
            }
            return 0;
        }

        private int upTo(byte[] b, int end) {
            return end <= b.length ? end : 0;
        }
    }

    private interface Connection {
        void serve(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Connection connection) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon("star-connection", () -> {
                    try (Socket s = socket) {
                        connection.serve(s);
                    } catch (IOException e) {
                        // the SDK closes its connections when it is done
                    }
                });
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isThisMachine(InetAddress sender) {
        try {
            return sender.isLoopbackAddress() || NetworkInterface.getByInetAddress(sender) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0, count; read < length; read += count) {
            if ((count = in.read(bytes, read, length - read)) < 0) {
                return null;
            }
        }
        return bytes;
    }

    private static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing
        }
    }
}
