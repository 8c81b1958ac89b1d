package com.garbevia.bestring.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter that constrains typed input to Latin-1 (code points up to U+00FF).
 * All emoji and other non-Latin-1 characters are dropped silently.
 */
public class Latin1Filter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        StringBuilder out = new StringBuilder();
        int i = start;
        while (i < end) {
            // Walks by code point, so a surrogate pair such as an emoji (charCount 2) is kept or
            // dropped whole, never split.
            int cp = Character.codePointAt(source, i);
            int charCount = Character.charCount(cp);
            if (cp <= 0xFF) {
                out.append(source, i, i + charCount);
            }
            i += charCount;
        }
        // Returning non-null tells Android "use this instead". Returning null
        // accepts the input unchanged.
        return (out.length() == end - start) ? null : out.toString();
    }

    /** Whether the given string contains any non-Latin-1 code points. */
    public static boolean containsNonLatin1(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); ) {
            int cp = Character.codePointAt(s, i);
            if (cp > 0xFF) return true;
            i += Character.charCount(cp);
        }
        return false;
    }

    /** Returns a copy of the string with non-Latin-1 code points removed. */
    public static String removeNonLatin1(String s) {
        // null and empty input are returned as given.
        if (s == null || s.isEmpty()) return s;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int cp = Character.codePointAt(s, i);
            int charCount = Character.charCount(cp);
            if (cp <= 0xFF) {
                out.append(s, i, i + charCount);
            }
            i += charCount;
        }
        return out.toString();
    }
}
