/*
 * Checks Latin1Filter both as an input filter and through its static helpers that find and strip
 * characters above Latin-1.
 */
package com.garbevia.bestring.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Latin1FilterTest {

    @Test
    public void filterKeepsLatin1AndDropsWholeSurrogatePairs() {
        Latin1Filter filter = new Latin1Filter();

        // All-Latin-1 input gives null, which an InputFilter takes to mean keep the source
        // unchanged.
        assertNull(filter.filter("Café", 0, 4, null, 0, 0));
        // The emoji is a surrogate pair whose two halves are both dropped, along with the euro
        // sign, leaving ab.
        String emoji = "a\uD83D\uDE00b\u20AC";
        assertEquals("ab", filter.filter(emoji, 0, emoji.length(), null, 0, 0).toString());
    }

    @Test
    public void detectsAndRemovesNonLatin1() {
        assertTrue(Latin1Filter.containsNonLatin1("Price 5\u20AC"));
        assertFalse(Latin1Filter.containsNonLatin1("Crème brûlée"));
        assertFalse(Latin1Filter.containsNonLatin1(null));
        assertEquals("Price 5", Latin1Filter.removeNonLatin1("Price 5\u20AC"));
        assertNull(Latin1Filter.removeNonLatin1(null));
    }
}
