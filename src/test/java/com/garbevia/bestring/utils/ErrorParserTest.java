/*
 * Feeds VolleyErrors whose network response carries a given body to ErrorParser.getErrorMessage.
 * The first message in the errors array wins, then the top-level message, then a non-JSON body as
 * it is, and otherwise an empty string.
 */
package com.garbevia.bestring.utils;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ErrorParserTest {

    private static VolleyError errorWithBody(String body) {
        return new VolleyError(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void firstErrorMessageWinsOverTopLevelMessage() {
        String body = "{\"message\":\"top\",\"errors\":[{\"message\":\"Card declined\"},{\"message\":\"second\"}]}";

        assertEquals("Card declined", ErrorParser.getErrorMessage(errorWithBody(body)));
    }

    @Test
    public void topLevelMessageWhenErrorsHaveNone() {
        // A whitespace-only entry in errors does not count, so the top-level message is used even
        // though it comes after the array.
        assertEquals("Tablet not found",
                ErrorParser.getErrorMessage(errorWithBody("{\"errors\":[{\"message\":\" \"}],\"message\":\"Tablet not found\"}")));
    }

    @Test
    public void bodyThatIsNotJsonIsReturnedAsItIs() {
        assertEquals("Bad Gateway", ErrorParser.getErrorMessage(errorWithBody("Bad Gateway")));
    }

    @Test
    public void noResponseOrEmptyBodyGivesEmptyMessage() {
        assertEquals("", ErrorParser.getErrorMessage(null));
        // A VolleyError built from a message alone has no network response, so there is no body to
        // read.
        assertEquals("", ErrorParser.getErrorMessage(new VolleyError("timeout")));
        assertEquals("", ErrorParser.getErrorMessage(errorWithBody("  ")));
    }
}
