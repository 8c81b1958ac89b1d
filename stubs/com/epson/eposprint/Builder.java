// Stand-in for the receipt printer print library's command builder (not served by a registry
// here). Each call appends ESC/POS bytes; Print.sendData sends them. Text goes out as ASCII
// (other characters as '?'). addImage prints a raster image, black where the pixel, laid on white
// and scaled by the brightness, is darker than mid grey. addSymbol prints the data as a QR code:
// width is the module size (1 to 16), level picks the error correction (0 = L, 1 = M, 2 = Q,
// 3 and above = H); type, height and size do not change a QR code.
package com.epson.eposprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Builder {

    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Builder(String printerModel, int lang) throws EposException {
        if (printerModel == null || lang < 0) {
            throw new EposException(EposException.ERR_PARAM);
        }
    }

    public void addTextFont(int font) throws EposException {
        check(font >= 0 && font <= 4);
        command(ESC, 'M', font);
    }

    /** 0 = left, 1 = center, 2 = right. */
    public void addTextAlign(int align) throws EposException {
        check(align >= 0 && align <= 2);
        command(ESC, 'a', align);
    }

    /** Reverse, underline (0 to 2 dots), emphasis and colour (0 = first, 1 = second). */
    public void addTextStyle(int reverse, int ul, int em, int color) throws EposException {
        check(reverse >= 0 && reverse <= 1 && ul >= 0 && ul <= 2 && em >= 0 && em <= 1 && color >= 0 && color <= 1);
        command(GS, 'B', reverse);
        command(ESC, '-', ul);
        command(ESC, 'E', em);
        command(ESC, 'r', color);
    }

    public void addText(String data) throws EposException {
        check(data != null);
        command();
        byte[] b = data.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    public void addFeedLine(int line) throws EposException {
        check(line >= 0 && line <= 255);
        command(ESC, 'd', line);
    }

    /** 0 = cut where the paper is, 1 = feed the paper to the cutter and cut. */
    public void addCut(int type) throws EposException {
        check(type == 0 || type == 1);
        if (type == 0) {
            command(GS, 'V', 1);
        } else {
            command(GS, 'V', 66, 0);
        }
    }

    /**
     * color, mode and halftone are ignored, so every image goes out as a one-bit threshold raster.
     * The print library's addImage uses these arguments to pick the print colour, a multi-level
     * grey mode and dithering or error-diffusion halftoning.
     */
    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness) throws EposException {
        check(data != null && x >= 0 && y >= 0 && width > 0 && height > 0
                && x + width <= data.getWidth() && y + height <= data.getHeight()
                && width <= 0xFFFF * 8 && height <= 0xFFFF && brightness > 0);
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * height];
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            data.getPixels(row, 0, width, x, y + j, width, 1);
            for (int i = 0; i < width; i++) {
                if (isDark(row[i], brightness)) {
                    raster[j * rowBytes + i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
        }
        command(GS, 'v', '0', 0, rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8);
        out.write(raster, 0, raster.length);
    }

    public void addSymbol(String data, int type, int level, int width, int height, int size) throws EposException {
        check(data != null && !data.isEmpty() && level >= 0 && width >= 1 && width <= 16);
        byte[] b = data.getBytes(StandardCharsets.US_ASCII);
        check(b.length + 3 <= 0xFFFF);
        int correction = '0' + Math.min(level, 3);
        command(GS, '(', 'k', 4, 0, '1', 'A', '2', 0);
        command(GS, '(', 'k', 3, 0, '1', 'C', width);
        command(GS, '(', 'k', 3, 0, '1', 'E', correction);
        int length = b.length + 3;
        command(GS, '(', 'k', length & 0xFF, length >> 8, '1', 'P', '0');
        out.write(b, 0, b.length);
        command(GS, '(', 'k', 3, 0, '1', 'Q', '0');
    }

    /** The bytes built so far; none when nothing was added. */
    byte[] getCommands() {
        return out.toByteArray();
    }

    private static boolean isDark(int pixel, double brightness) {
        double alpha = Color.alpha(pixel) / 255.0;
        double luminance = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
        double onWhite = luminance * alpha + 255 * (1 - alpha);
        return onWhite * brightness < 128;
    }

    private static void check(boolean valid) throws EposException {
        if (!valid) {
            throw new EposException(EposException.ERR_PARAM);
        }
    }

    private void command(int... bytes) {
        if (out.size() == 0) {
            // initialize the printer before the first command
            out.write(ESC);
            out.write('@');
        }
        for (int b : bytes) {
            out.write(b);
        }
    }
}
