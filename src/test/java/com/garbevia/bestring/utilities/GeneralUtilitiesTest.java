package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GeneralUtilitiesTest {

    @Test
    public void bytesTravelAsUpperCaseHexAndComeBack() {
        byte[] bytes = { 0x00, 0x7F, (byte) 0x80, (byte) 0xFF };

        String hex = GeneralUtilities.byteArrayToString(bytes);

        assertEquals("007F80FF", hex);
        assertArrayEquals(bytes, GeneralUtilities.stringToByteArray(hex));
    }

    @Test
    public void hexIsReadInEitherCaseIgnoringWhiteSpace() {
        assertArrayEquals(new byte[] { 0x7F, (byte) 0x80, (byte) 0xFF },
                GeneralUtilities.stringToByteArray("7f 80\nfF"));
    }

    @Test
    public void oddOrNonHexTextIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> GeneralUtilities.stringToByteArray("ABC"));
        assertThrows(IllegalArgumentException.class, () -> GeneralUtilities.stringToByteArray("AG"));
    }
}
