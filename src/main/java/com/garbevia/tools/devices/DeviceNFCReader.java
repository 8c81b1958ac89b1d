/*
 * Static helpers for reading tags with the device's built-in NFC adapter. setupForegroundDispatch
 * and stopForegroundDispatch bracket the time in which tags go to the given activity. handleIntent
 * turns an intent delivered in that time into the tag's UID as upper-case hex. The class holds no
 * state and cannot be instantiated.
 */
package com.garbevia.tools.devices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import java.util.Locale;

/**
 * The tablet's own NFC antenna. While foreground dispatch is on, a tag held to the tablet comes to
 * the activity in front through onNewIntent, and handleIntent gives its UID in upper-case hex, the
 * form in which the USB readers report a tag.
 */
public final class DeviceNFCReader {

    private DeviceNFCReader() {
    }

    /**
     * Must be called on the main thread while the activity is resumed. With no intent filters and
     * no tech lists, every tag is dispatched as ACTION_TAG_DISCOVERED.
     */
    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
        // SINGLE_TOP makes the system deliver the tag to the running activity through onNewIntent
        // instead of starting a new instance of it.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system adds the tag extras to this intent, so it has to stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Request code 0 and this intent identify the PendingIntent, so repeated setups reuse the
        // same one.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    /**
     * Must be called on the main thread before the activity stops being resumed.
     */
    public static void stopForegroundDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * The UID of the tag an NFC intent was dispatched for, or null when the intent carries none.
     */
    public static String handleIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        // Any other intent yields null, for example the one that first launched the activity.
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return null;
        }
        // EXTRA_ID is read first; when it is absent, the UID is taken from the Tag parcel.
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                id = tag.getId();
            }
        }
        if (id == null || id.length == 0) {
            return null;
        }
        StringBuilder uid = new StringBuilder(id.length * 2);
        for (byte b : id) {
            // Masking with 0xFF keeps negative bytes to two digits: byte -1 becomes 255 and prints
            // as FF, not as a sign-extended value.
            uid.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return uid.toString();
    }
}
