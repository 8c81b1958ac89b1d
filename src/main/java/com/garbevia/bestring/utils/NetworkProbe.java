package com.garbevia.bestring.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Network-Verifikationsprimitive.
 *
 * <p><b>Umfang:</b> Diese Klasse bietet ausschliesslich Primitive (DNS-Resolve und
 * TCP-connect + Read-Probe). Sie enthaelt keine Auto-Reload- oder Recovery-Logik.
 *
 * <p><b>Host-Agnostik:</b> Beide Methoden nehmen den Hostnamen als Parameter. Kein
 * Hostname ist fest kodiert.
 *
 * <p><b>Threading:</b> Thread-safe ({@code Socket} Instances sind pro Aufruf neu).
 * DNS-Timeout wird ueber separaten Thread + {@code join(timeout)} realisiert, da
 * {@code InetAddress.getByName} keinen Timeout-Parameter traegt. DNS-Thread ist
 * daemon und wird bei Timeout verworfen (blockierter Thread wird nicht aktiv
 * beendet).
 */
public final class NetworkProbe {

    /**
     * Result of a probe. Immutable. Beide {@code exceptionClass} und {@code exceptionMessage}
     * sind {@code null} bei {@code success == true}.
     */
    public static final class ProbeResult {
        public final boolean success;
        public final long latencyMs;
        public final String exceptionClass;
        public final String exceptionMessage;

        public ProbeResult(boolean success, long latencyMs,
                           String exceptionClass, String exceptionMessage) {
            this.success = success;
            this.latencyMs = latencyMs;
            this.exceptionClass = exceptionClass;
            this.exceptionMessage = exceptionMessage;
        }
    }

    /**
     * Read-Probe Timeout in ms. Bewusst kurz: Wir wollen sofortigen FIN bzw. RST
     * erkennen, nicht auf Server-Initiated-Data warten.
     */
    private static final int VERIFY_READ_TIMEOUT_MS = 200;

    private NetworkProbe() {
        // Static-only utility class. Not instantiable.
    }

    /**
     * DNS-Resolve-Probe. Diagnostisches Signal.
     *
     * @param hostname Ziel-Hostname (agnostisch)
     * @param timeoutMs Timeout in ms
     */
    public static ProbeResult dns(final String hostname, final int timeoutMs) {
        // latencyMs is measured from this point, so it also counts thread creation and start-up,
        // not only the lookup.
        final long start = System.currentTimeMillis();
        // The DNS thread hands its result back here. A null value after the join means no result
        // arrived in time, and the probe reports DnsTimeout.
        final AtomicReference<ProbeResult> result = new AtomicReference<>();
        Thread t = new Thread(
                () -> {
                    try {
                        InetAddress.getByName(hostname);
                        result.set(new ProbeResult(
                                true,
                                System.currentTimeMillis() - start,
                                null,
                                null));
                    } catch (Exception e) {
                        result.set(new ProbeResult(
                                false,
                                System.currentTimeMillis() - start,
                                e.getClass().getName(),
                                e.getMessage()));
                    }
                },
                "DnsProbe-" + hostname);
        // Daemon, so a lookup still blocked in getByName cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        try {
            // A timeoutMs of 0 waits until the lookup ends. A negative value makes join throw
            // IllegalArgumentException, which is not caught here.
            t.join(timeoutMs);
        } catch (InterruptedException ignore) {
            // Restores the interrupt flag for the caller. The probe then reports whatever result
            // exists, which is usually a DnsTimeout.
            Thread.currentThread().interrupt();
        }
        // Read only once: a lookup that completes just after the join returned is still reported
        // as a timeout.
        ProbeResult r = result.get();
        if (r != null) {
            return r;
        }
        // Timeout: Thread lebt noch (blocked in getByName). Daemon -- wird beim JVM-Exit
        // verworfen. Keine expliziten Cleanup-Maßnahmen (siehe Klassen-Doc).
        return new ProbeResult(
                false,
                System.currentTimeMillis() - start,
                "DnsTimeout",
                "DNS lookup exceeded " + timeoutMs + "ms");
    }

    /**
     * TCP-connect + immediate-read Probe.
     *
     * <p>Sequenz:
     * <ol>
     * <li>TCP-connect (mit {@code connectTimeoutMs} connect-Timeout)</li>
     * <li>{@code setSoTimeout(200 ms)}</li>
     * <li>{@code read()} auf {@code InputStream}</li>
     * <li>Auswertung:
     *   <ul>
     *   <li>{@code read()} wirft SocketTimeoutException -> Verbindung lebt ({@code success=true})</li>
     *   <li>{@code read()} returns -1 -> Server hat sofort FIN gesendet
     *       ("accept + kein Data"; {@code success=false} EarlyEOF)</li>
     *   <li>{@code read()} wirft SocketException -> RST waehrend Read ({@code success=false})</li>
     *   <li>{@code read()} returns Daten-Byte(s) -- unwahrscheinlich ohne HTTP-Request
     *       ({@code success=true})</li>
     *   </ul>
     * </li>
     * </ol>
     *
     * @param host Ziel-Hostname
     * @param port Ziel-Port
     * @param connectTimeoutMs Timeout fuer connect()
     */
    public static ProbeResult tcp(final String host, final int port, final int connectTimeoutMs) {
        final long start = System.currentTimeMillis();
        Socket socket = null;
        try {
            socket = new Socket();
            // InetSocketAddress resolves the host first, so DNS time is not bounded by
            // connectTimeoutMs but is counted in latencyMs. A connectTimeoutMs of 0 waits
            // indefinitely. An invalid port or a negative timeout throws IllegalArgumentException,
            // which the outer catch turns into a failed result.
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            // Set only after connect, so it limits the probe read and not the connect.
            socket.setSoTimeout(VERIFY_READ_TIMEOUT_MS);
            try {
                // A silent server lands in the SocketTimeoutException branch as success, with
                // latencyMs near the connect time plus 200 ms.
                int firstByte = socket.getInputStream().read();
                if (firstByte == -1) {
                    // FIN direkt nach Accept.
                    return new ProbeResult(
                            false,
                            System.currentTimeMillis() - start,
                            "EarlyEOF",
                            "Connection closed immediately after accept");
                }
                // Data byte erhalten -- unwahrscheinlich ohne HTTP-Request, aber OK.
                return new ProbeResult(
                        true,
                        System.currentTimeMillis() - start,
                        null,
                        null);
            } catch (SocketTimeoutException ste) {
                // Erwartet: Server wartet auf HTTP-Request; Read-Timeout bei stillem
                // Server ist das gesunde Verhalten.
                return new ProbeResult(
                        true,
                        System.currentTimeMillis() - start,
                        null,
                        null);
            }
        } catch (Exception e) {
            // Covers an unresolvable host, a connect timeout, a refused connection and an RST
            // during the read. exceptionMessage may be null.
            return new ProbeResult(
                    false,
                    System.currentTimeMillis() - start,
                    e.getClass().getName(),
                    e.getMessage());
        } finally {
            // Null only when the Socket constructor threw. The close runs after the returned
            // result was built, so its time is not in latencyMs.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                    // ignore close failure
                }
            }
        }
    }
}
