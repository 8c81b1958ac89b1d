// Stand-in for the USB smart card reader library's Reader (not served by a registry here). It
// plays a contactless USB reader with one slot (slot 0) holding an ISO 14443 type A tag:
//  - the tag on the reader is the Java system property "bestring.acs.tag": the tag UID in hex,
//    7 bytes (an Ultralight-type tag, e.g. "04A1B2C3D4E5F6") or 4 bytes; unset or empty means no
//    tag. While the reader is open the property is watched, and each time a tag comes or goes the
//    state change listener is told (slot 0, previous state, CARD_PRESENT or CARD_ABSENT) on the
//    main thread.
//  - the USB device it accepts is any device with the vendor id of the system property
//    "bestring.acs.vendorId" (decimal, or hex with 0x; default 0x072F), opened with permission.
//  - transmit answers these commands once the slot is powered and a protocol is set, each answer
//    ending in the status word 90 00:
//      FF CA 00 00 Le            the tag UID
//      FF B0 00 pp Le            Le bytes (1 to 16, 0 = 16) of tag memory from page pp
//      FF 00 00 00 Lc D4 04      front end status: D5 05 00 01 01 01 00 00 00 00
//                                (one target, byte 8 = 00: type A at 106 kbit/s)
//      FF 00 00 00 Lc D4 4A 01 00  list the target: D5 4B 01 01 ATQA(2) SAK UID-length UID
//      FF 00 00 00 Lc D4 40 01 30 pp  read page pp: D5 41 00 and 16 bytes of memory
//      FF 00 00 00 Lc D4 42 30 pp     read page pp: D5 43 00 and 16 bytes of memory
//    Anything else gets an error status word (6E 00 class, 6D 00 instruction, 6A 81 function not
//    supported, 6A 82 page out of range, 6C xx wrong length, 67 00 malformed).
// Tag memory is 16 pages of 4 bytes: the UID with its check bytes in pages 0 to 2, the rest zero.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Imitates a one-slot contactless USB reader whose tag comes from a system property instead of
 * hardware. open starts a daemon thread that calls pollTag every 100 ms; pollTag and every slot
 * call run syncTag first, so power, setProtocol and transmit always see the tag the property names
 * at that moment, and a missing or changed tag clears power and protocol. A caller must therefore
 * reset the slot with power, then call setProtocol with the T=1 bit, then transmit, and must
 * repeat that order after a tag is swapped. transmit passes the command to answer, which hands FF
 * 00 commands to frontEnd, and every reply is built by ok or status. Slot state is guarded by the
 * object lock, while listener calls are made outside it, posted to the main looper or run at once
 * when there is none.
 */
public class Reader {

    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    /** Power actions for power(). */
    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    /** Protocol bits for setProtocol(). A contactless tag is reached with T=1. */
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    static final String TAG_PROPERTY = "bestring.acs.tag";
    static final String VENDOR_PROPERTY = "bestring.acs.vendorId";
    private static final int DEFAULT_VENDOR_ID = 0x072F;
    private static final long POLL_MS = 100;
    private static final int PAGES = 16;

    private final UsbManager manager;
    private UsbDevice device;
    private OnStateChangeListener listener;
    private volatile Thread watcher;

    // slot 0
    private byte[] uid;
    private int state = CARD_UNKNOWN;
    private boolean powered;
    private int protocol;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == vendorId();
    }

    public synchronized void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("Not a supported reader: " + (device == null ? null : device.getDeviceName()));
        }
        if (manager != null && !manager.hasPermission(device)) {
            throw new IllegalArgumentException("No permission for " + device.getDeviceName());
        }
        if (this.device != null) {
            close();
        }
        this.device = device;
        state = CARD_UNKNOWN;
        powered = false;
        protocol = 0;
        uid = null;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (watcher == Thread.currentThread()) {
                    pollTag();
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "reader-slot-0");
        thread.setDaemon(true);
        watcher = thread;
        thread.start();
    }

    public synchronized void close() {
        Thread thread = watcher;
        watcher = null;
        if (thread != null) {
            thread.interrupt();
        }
        device = null;
        uid = null;
        state = CARD_UNKNOWN;
        powered = false;
        protocol = 0;
    }

    public synchronized UsbDevice getDevice() {
        return device;
    }

    /** The product name of the open device (its device name when it has none), null when closed. */
    public synchronized String getReaderName() {
        if (device == null) {
            return null;
        }
        String name = device.getProductName();
        return name != null ? name : device.getDeviceName();
    }

    public synchronized void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Powers the tag down or resets it; a reset returns the tag's answer to reset. */
    public synchronized byte[] power(int slotNum, int action) throws ReaderException {
        checkCard(slotNum);
        switch (action) {
            case CARD_POWER_DOWN:
                powered = false;
                protocol = 0;
                return new byte[0];
            case CARD_COLD_RESET:
            case CARD_WARM_RESET:
                powered = true;
                protocol = 0;
                return answerToReset();
            default:
                throw new IllegalArgumentException("Unknown power action " + action);
        }
    }

    /** Selects T=1, the only protocol a contactless tag offers, and returns it. */
    public synchronized int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        checkCard(slotNum);
        if (!powered) {
            throw new ReaderException("The card is not powered");
        }
        if ((preferredProtocols & PROTOCOL_T1) == 0) {
            throw new ReaderException("The card does not support the requested protocol");
        }
        protocol = PROTOCOL_T1;
        return protocol;
    }

    public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength,
                                     byte[] recvBuffer, int recvBufferLength) throws ReaderException {
        checkCard(slotNum);
        if (!powered) {
            throw new ReaderException("The card is not powered");
        }
        if (protocol == 0) {
            throw new ReaderException("No protocol is set");
        }
        if (sendBuffer == null || sendBufferLength < 0 || sendBufferLength > sendBuffer.length
                || recvBuffer == null || recvBufferLength < 0 || recvBufferLength > recvBuffer.length) {
            throw new IllegalArgumentException("Bad buffer or length");
        }
        byte[] answer = answer(Arrays.copyOf(sendBuffer, sendBufferLength));
        if (answer.length > recvBufferLength) {
            throw new ReaderException("The receive buffer is too small");
        }
        System.arraycopy(answer, 0, recvBuffer, 0, answer.length);
        return answer.length;
    }

    private void checkCard(int slotNum) throws ReaderException {
        if (device == null) {
            throw new ReaderException("The reader is not open");
        }
        if (slotNum != 0) {
            throw new IllegalArgumentException("No slot " + slotNum);
        }
        syncTag();
        if (uid == null) {
            throw new ReaderException("No card in the slot");
        }
    }

    private void pollTag() {
        final int prev;
        final int curr;
        final OnStateChangeListener l;
        synchronized (this) {
            if (device == null) {
                return;
            }
            prev = state;
            boolean swapped = syncTag();
            curr = state;
            l = listener;
            if (prev == curr && !swapped) {
                return;
            }
        }
        if (l == null) {
            return;
        }
        if (prev == CARD_PRESENT && curr == CARD_PRESENT) {
            // another tag replaced the one on the reader between two looks
            deliver(l, CARD_PRESENT, CARD_ABSENT);
            deliver(l, CARD_ABSENT, CARD_PRESENT);
        } else {
            deliver(l, prev, curr);
        }
    }

    /** Reads the tag setting into the slot; true when a different tag took the place of the old one. */
    private boolean syncTag() {
        byte[] now = parseUid(System.getProperty(TAG_PROPERTY));
        boolean swapped = uid != null && now != null && !Arrays.equals(uid, now);
        if (now == null || swapped) {
            powered = false;
            protocol = 0;
        }
        uid = now;
        state = now == null ? CARD_ABSENT : CARD_PRESENT;
        return swapped;
    }

    private void deliver(final OnStateChangeListener l, final int prev, final int curr) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                l.onStateChange(0, prev, curr);
            }
        };
        Looper main = Looper.getMainLooper();
        if (main == null) {
            call.run();
        } else {
            new Handler(main).post(call);
        }
    }

    private static byte[] parseUid(String hex) {
        if (hex == null) {
            return null;
        }
        hex = hex.replaceAll("[\\s:]", "");
        if (hex.isEmpty()) {
            return null;
        }
        if (!hex.matches("[0-9A-Fa-f]+") || (hex.length() != 8 && hex.length() != 14)) {
            Log.w("Reader", TAG_PROPERTY + " is not a 4 or 7 byte UID in hex, so no tag is on the reader: " + hex);
            return null;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static int vendorId() {
        String v = System.getProperty(VENDOR_PROPERTY);
        if (v == null || v.trim().isEmpty()) {
            return DEFAULT_VENDOR_ID;
        }
        return Integer.decode(v.trim());
    }

    private boolean isUltralight() {
        return uid.length == 7;
    }

    /** PC/SC style answer to reset of a contactless memory tag, ending with its check byte. */
    private byte[] answerToReset() {
        byte[] atr = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C,
                (byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x03, 0x00, (byte) (isUltralight() ? 0x03 : 0x01),
                0x00, 0x00, 0x00, 0x00, 0x00};
        byte check = 0;
        for (int i = 1; i < atr.length - 1; i++) {
            check ^= atr[i];
        }
        atr[atr.length - 1] = check;
        return atr;
    }

    private byte[] memory() {
        byte[] m = new byte[PAGES * 4];
        if (isUltralight()) {
            m[0] = uid[0];
            m[1] = uid[1];
            m[2] = uid[2];
            m[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
            System.arraycopy(uid, 3, m, 4, 4);
            m[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
        } else {
            System.arraycopy(uid, 0, m, 0, 4);
            m[4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        }
        return m;
    }

    /** 16 bytes of memory from the page, wrapping round at the end like a tag read does. */
    private byte[] readPages(int page) {
        byte[] m = memory();
        byte[] out = new byte[16];
        for (int i = 0; i < out.length; i++) {
            out[i] = m[(page * 4 + i) % m.length];
        }
        return out;
    }

    private byte[] answer(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x67, 0x00);
        }
        if ((apdu[0] & 0xFF) != 0xFF) {
            return status(0x6E, 0x00);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        switch (ins) {
            case 0xCA:
                if (p1 != 0x00) {
                    return status(0x6A, 0x81);
                }
                if (le != 0 && le < uid.length) {
                    return status(0x6C, uid.length);
                }
                return ok(uid);
            case 0xB0:
                if (p2 >= PAGES) {
                    return status(0x6A, 0x82);
                }
                int count = le == 0 ? 16 : le;
                if (count > 16) {
                    return status(0x6C, 16);
                }
                return ok(Arrays.copyOf(readPages(p2), count));
            case 0x00:
                if (p1 != 0x00 || p2 != 0x00 || apdu.length < 5 || apdu.length < 5 + le) {
                    return status(0x67, 0x00);
                }
                return frontEnd(Arrays.copyOfRange(apdu, 5, 5 + le));
            default:
                return status(0x6D, 0x00);
        }
    }

    private byte[] frontEnd(byte[] cmd) {
        if (cmd.length < 2 || (cmd[0] & 0xFF) != 0xD4) {
            return status(0x6A, 0x81);
        }
        int code = cmd[1] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xD5);
        out.write(code + 1);
        switch (code) {
            case 0x04:
                // error, field on, one target: number, rx and tx rate, modulation type A, SAM status
                out.write(new byte[]{0x00, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00}, 0, 8);
                break;
            case 0x4A:
                if (cmd.length < 4 || cmd[3] != 0x00) {
                    return status(0x6A, 0x81);
                }
                out.write(0x01);
                out.write(0x01);
                out.write(0x00);
                out.write(isUltralight() ? 0x44 : 0x04);
                out.write(isUltralight() ? 0x00 : 0x08);
                out.write(uid.length);
                out.write(uid, 0, uid.length);
                break;
            case 0x40:
            case 0x42:
                int at = code == 0x40 ? 3 : 2;
                if (cmd.length < at + 2 || cmd[at] != 0x30 || (code == 0x40 && cmd[2] != 0x01)) {
                    return status(0x6A, 0x81);
                }
                int page = cmd[at + 1] & 0xFF;
                if (page >= PAGES) {
                    return status(0x6A, 0x82);
                }
                out.write(0x00);
                byte[] data = readPages(page);
                out.write(data, 0, data.length);
                break;
            default:
                return status(0x6A, 0x81);
        }
        return ok(out.toByteArray());
    }

    private static byte[] ok(byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) 0x90;
        r[data.length + 1] = 0x00;
        return r;
    }

    private static byte[] status(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }
}
