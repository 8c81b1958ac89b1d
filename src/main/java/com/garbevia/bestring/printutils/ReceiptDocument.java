/*
 * Collects printout lines through chained calls. Each call wraps its text into rows that carry
 * alignment, bold and size. Both renderers then walk the same row list: toLineModeBytes sends the
 * text with per-row formatting commands, and toRasterBytes draws the rows onto a bitmap wrapped in
 * raster commands, so both paths share the wrapping. Rows are only ever appended in call order,
 * and either renderer can run any number of times on one document.
 */
package com.garbevia.bestring.printutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.garbevia.bestring.utilities.starprinter.RasterDocument;
import com.garbevia.bestring.utilities.starprinter.StarBitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * A printout as lines of text on 80 mm paper (48 columns, 24 for enlarged lines), turned into the
 * bytes a printer takes: Star line mode text commands, or one raster image for printers that only
 * print graphics. Each document ends with a feed and a partial cut, so documents can be sent one
 * after the other as separate tickets.
 */
class ReceiptDocument {

    /**
     * Row width in characters; large rows use half of it because each of their characters takes
     * two columns.
     */
    static final int COLUMNS = 48;
    /**
     * Image width in dots, which leaves 576 / 48 = 12 dots per column.
     */
    private static final int RASTER_WIDTH_DOTS = 576;

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int LF = 0x0A;

    enum Align {
        LEFT(0), CENTER(1), RIGHT(2);

        /**
         * The value sent after ESC GS a.
         */
        private final int code;

        Align(int code) {
            this.code = code;
        }
    }

    /**
     * One printed row after wrapping; its text never holds a line break because wrap splits on
     * them.
     */
    private static class Line {
        final String text;
        final Align align;
        final boolean bold;
        final boolean large;

        Line(String text, Align align, boolean bold, boolean large) {
            this.text = text;
            this.align = align;
            this.bold = bold;
            this.large = large;
        }
    }

    private final List<Line> lines = new ArrayList<>();

    /**
     * Left-aligned text, wrapped at word boundaries; line breaks in the text are kept.
     */
    ReceiptDocument text(String text) {
        return add(text, Align.LEFT, false, false);
    }

    ReceiptDocument centered(String text) {
        return add(text, Align.CENTER, false, false);
    }

    ReceiptDocument bold(String text) {
        return add(text, Align.LEFT, true, false);
    }

    /**
     * Centered, bold and at double width and height.
     */
    ReceiptDocument title(String text) {
        return add(text, Align.CENTER, true, true);
    }

    /**
     * Bold text at double width and height, left-aligned.
     */
    ReceiptDocument large(String text) {
        return add(text, Align.LEFT, true, true);
    }

    /**
     * A label on the left and a value on the right of the same line. A label too long to leave
     * room for the value wraps, and the value goes on the label's last line.
     */
    ReceiptDocument columns(String left, String right) {
        return columns(left, right, false);
    }

    ReceiptDocument columns(String left, String right, boolean bold) {
        String value = right == null ? "" : right;
        // The label width leaves one space before the value and is at least 1. For example,
        // "Total" with "12.50" gives width 42, one label row, 38 spaces, and a row of exactly 48
        // characters.
        List<String> wrapped = wrap(left == null ? "" : left, Math.max(1, COLUMNS - value.length() - 1));
        for (int i = 0; i < wrapped.size() - 1; i++) {
            lines.add(new Line(wrapped.get(i), Align.LEFT, bold, false));
        }
        // wrap returns at least one entry even for an empty label, so this last entry always
        // exists.
        String last = wrapped.get(wrapped.size() - 1);
        lines.add(new Line(last + spaces(COLUMNS - last.length() - value.length()) + value, Align.LEFT, bold, false));
        return this;
    }

    ReceiptDocument separator() {
        lines.add(new Line(repeat('-', COLUMNS), Align.LEFT, false, false));
        return this;
    }

    ReceiptDocument blank() {
        lines.add(new Line("", Align.LEFT, false, false));
        return this;
    }

    private ReceiptDocument add(String text, Align align, boolean bold, boolean large) {
        // A null text adds no row; blank adds an empty one.
        if (text == null) {
            return this;
        }
        for (String part : wrap(text, large ? COLUMNS / 2 : COLUMNS)) {
            lines.add(new Line(part, align, bold, large));
        }
        return this;
    }

    /**
     * Star line mode: initialize, then per line the alignment (ESC GS a), emphasis (ESC E / ESC F)
     * and character expansion (ESC i) before the text, and at the end a feed and partial cut
     * (ESC d 3).
     */
    byte[] toLineModeBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ resets the printer first, so settings left over from an earlier job do not carry
        // into this one.
        write(out, ESC, '@');
        for (Line line : lines) {
            write(out, ESC, GS, 'a', line.align.code);
            // Emphasis is set on or off for every row because printer settings persist from one
            // row to the next.
            if (line.bold) {
                write(out, ESC, 'E');
            } else {
                write(out, ESC, 'F');
            }
            // The same value goes to both parameters, so large rows grow in width and height
            // together.
            write(out, ESC, 'i', line.large ? 1 : 0, line.large ? 1 : 0);
            byte[] text = encode(line.text);
            out.write(text, 0, text.length);
            out.write(LF);
        }
        // Expansion, emphasis and alignment are reset after the last row, so a document sent next
        // starts from plain, left-aligned text.
        write(out, ESC, 'i', 0, 0);
        write(out, ESC, 'F');
        write(out, ESC, GS, 'a', 0);
        write(out, ESC, 'd', 3);
        return out.toByteArray();
    }

    /**
     * The lines drawn in a monospaced font on an image 576 dots wide, sent as Star raster graphics
     * that end with a feed and partial cut.
     */
    byte[] toRasterBytes() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        // The largest size whose 48 columns fit the paper width.
        float textSize = 30f;
        paint.setTextSize(textSize);
        // In a monospaced font, 48 'M's measure a full row for any text. The size drops one step
        // at a time and stops at 8 whether or not the row fits.
        while (textSize > 8f && paint.measureText(repeat('M', COLUMNS)) > RASTER_WIDTH_DOTS) {
            textSize -= 1f;
            paint.setTextSize(textSize);
        }
        float lineHeight = textSize * 1.25f;
        // One extra row height starts the total and leaves room below the last row. With a row
        // height of 25, ten normal rows and one large row give 25 + 250 + 50 = 325 dots.
        float height = lineHeight;
        for (Line line : lines) {
            height += line.large ? lineHeight * 2 : lineHeight;
        }

        Bitmap bitmap = Bitmap.createBitmap(RASTER_WIDTH_DOTS, (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first because a new ARGB_8888 bitmap starts transparent.
        canvas.drawColor(Color.WHITE);
        float y = 0;
        for (Line line : lines) {
            float size = line.large ? textSize * 2 : textSize;
            paint.setTextSize(size);
            paint.setFakeBoldText(line.bold);
            // y advances before drawing, so it marks the bottom of the row's slot; the baseline
            // sits 0.2 of the text size above that to leave room for descenders.
            y += line.large ? lineHeight * 2 : lineHeight;
            float width = paint.measureText(line.text);
            float x = 0;
            if (line.align == Align.CENTER) {
                // A row wider than the image starts at the left edge, so the overflow is cut on
                // the right only.
                x = Math.max(0, (RASTER_WIDTH_DOTS - width) / 2);
            } else if (line.align == Align.RIGHT) {
                x = Math.max(0, RASTER_WIDTH_DOTS - width);
            }
            canvas.drawText(line.text, x, y - size * 0.2f, paint);
        }

        RasterDocument raster = new RasterDocument(RasterDocument.RasSpeed.Medium,
                RasterDocument.RasPageEndMode.None, RasterDocument.RasPageEndMode.FeedAndPartialCut,
                RasterDocument.RasTopMargin.Standard, 0, 0, 0);
        StarBitmap starBitmap = new StarBitmap(bitmap, false, RASTER_WIDTH_DOTS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image data goes between the begin and end command blocks, and the end block carries
        // the feed and cut chosen above.
        byte[] part = raster.BeginDocumentCommandData();
        out.write(part, 0, part.length);
        part = starBitmap.getImageRasterDataForPrinting(true);
        out.write(part, 0, part.length);
        part = raster.EndDocumentCommandData();
        out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Printer text is code page 437, the printers' default. Accents are dropped first, and what the
     * code page lacks prints as '?'.
     */
    private static byte[] encode(String text) {
        // The euro sign becomes EUR before normalizing. NFD then splits accented letters into a
        // base letter plus combining marks, and the regex deletes the marks, so "café" becomes
        // "cafe".
        String plain = Normalizer.normalize(text.replace("\u20AC", "EUR"), Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Where the device lacks IBM437, US-ASCII is used instead, and every non-ASCII character
        // then becomes '?'.
        Charset charset = Charset.isSupported("IBM437") ? Charset.forName("IBM437") : Charset.forName("US-ASCII");
        return plain.getBytes(charset);
    }

    static List<String> wrap(String text, int width) {
        List<String> result = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so a text ending in a line break adds a blank
        // row. Each paragraph is trimmed, so leading indentation is lost.
        for (String paragraph : text.split("\r?\n", -1)) {
            String rest = paragraph.trim();
            if (rest.isEmpty()) {
                result.add("");
                continue;
            }
            while (rest.length() > width) {
                // This finds the last space at or before index width, so the piece before it fits;
                // with no such space the text is cut hard at width. For example, "hello world foo"
                // at width 8 gives "hello", "world", "foo", and "abcdefghij" at width 4 gives
                // "abcd", "efgh", "ij".
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                result.add(rest.substring(0, cut).trim());
                rest = rest.substring(cut).trim();
            }
            result.add(rest);
        }
        return result;
    }

    private static String spaces(int count) {
        // At least one space, so a label and its value never run together even when they overfill
        // the row.
        return repeat(' ', Math.max(1, count));
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of each value.
     */
    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }
}
