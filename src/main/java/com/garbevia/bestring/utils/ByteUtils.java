package com.garbevia.bestring.utils;

public class ByteUtils {

    /**
     * Converts the first bytes of a buffer into an upper-case hex string.
     *
     * @param buffer the buffer to convert
     * @param bufLen the number of bytes to convert
     * @return the string containing the hex values
     */
    public static String byteArrayToHexString(byte buffer[], int bufLen) {
        String szStr = "";
        int i;

        for (i = 0; i < bufLen; i++) {
            // Masking with 0xFF stops sign extension, e.g. byte 0xA5 gives "a5" instead of
            // "ffffffa5".
            String szHex = Integer.toHexString(buffer[i] & 0xFF);
            if (szHex.length() == 1) {
                szHex = "0" + szHex;
            }
            szStr += szHex.toUpperCase();
        }
        return szStr;
    }

    /**
     * Given a hex byte string, it will return the string with its byte order reversed
     * <p>
     * For example, 0000 returns 0000 but 2000 returns 0020
     *
     * @param hex the hex byte string
     * @return the reversed upper-case hex string, or an empty string for null
     */
    public static String reverseByteString(String hex) {
        if (hex == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Walks back two characters at a time, e.g. "A1B2C3" gives "C3B2A1". With an odd length
        // the last step has startIndex -1 and substring throws.
        for (int i = hex.length(); i > 0; i -= 2) {
            int startIndex = i - 2;
            sb.append(hex.substring(startIndex, i));
        }
        return sb.toString().toUpperCase();
    }
}
