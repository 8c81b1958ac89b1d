/*
 * Round-trips an XML string with non-ASCII letters through each of the three keys. The String
 * overloads must give uppercase hex and restore the text, and the byte-array overloads must
 * restore its UTF-8 bytes.
 */
package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilitiesTest {

    @Test
    public void eachKeyDecryptsWhatItEncrypted() {
        EncryptionUtilities eu = new EncryptionUtilities();
        String text = "<Transaction><ClientName>Café Ünter</ClientName></Transaction>";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

        // 1: card data, 2: transactions and PINs, 3: the declined card list
        for (int key = 1; key <= 3; key++) {
            String encrypted = eu.encrypt(text, key);
            // Ciphertext must be one or more uppercase hex digits, so lowercase output or an empty
            // result fails this match.
            assertTrue(encrypted.matches("[0-9A-F]+"));
            assertEquals(text, eu.decrypt(encrypted, key));
            assertArrayEquals(bytes, eu.decrypt(eu.encrypt(bytes, key), key));
        }
    }
}
