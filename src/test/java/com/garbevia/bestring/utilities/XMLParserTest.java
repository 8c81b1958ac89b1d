/*
 * Checks the lookups of the XMLParser singleton. Single values are tested with and without
 * attribute matching, and an unclosed tag or null input must give null. List lookups must keep
 * document order and give null, not an empty list, when nothing matches.
 */
package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

public class XMLParserTest {
    private final XMLParser parser = XMLParser.getInstance();

    @Test
    public void tagValueSkipsAttributesOnlyWhenAsked() {
        String xml = "<order><customer id='32'>Ann</customer><zip>1234</zip></order>";

        assertEquals("Ann", parser.getTagValue("customer", xml, XMLParser.HAS_ATTRIBUTES));
        // With NO_ATTRIBUTES the opening tag must be bare, so <customer id='32'> is not found and
        // the lookup gives null.
        assertNull(parser.getTagValue("customer", xml, XMLParser.NO_ATTRIBUTES));
        assertEquals("1234", parser.getTagValue("zip", xml, XMLParser.NO_ATTRIBUTES));
    }

    @Test
    public void tagValueWithoutClosingTagOrXmlIsNull() {
        assertNull(parser.getTagValue("zip", "<zip>1234", XMLParser.NO_ATTRIBUTES));
        assertNull(parser.getTagValue("zip", null, XMLParser.NO_ATTRIBUTES));
    }

    @Test
    public void tagValuesAreCollectedInDocumentOrderOrNullWhenNone() {
        String xml = "<item id='1' >Rain Boots</item><item id='3' >3 Items</item><item id='5' >Crunchies</item>";

        assertEquals(Arrays.asList("Rain Boots", "3 Items", "Crunchies"),
                parser.getTagValues("item", xml, XMLParser.HAS_ATTRIBUTES));
        assertNull(parser.getTagValues("missing", xml, XMLParser.HAS_ATTRIBUTES));
    }
}
