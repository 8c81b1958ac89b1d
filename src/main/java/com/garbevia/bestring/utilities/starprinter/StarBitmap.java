/*
 * Turns an Android Bitmap into a packed one-bit dot grid once, in the constructor, and later
 * writes that grid out as raster rows. The constructor scales the picture to the print width, lays
 * transparency over white, converts each pixel to grey, then thresholds the dots from left to
 * right and top to bottom. With dithering, each dot's error is pushed into the shared grey array
 * for neighbours that are still to come. getImageRasterDataForPrinting only reads the stored rows,
 * so it can be called more than once, with or without compression.
 */
package com.garbevia.bestring.utilities.starprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A bitmap turned into black and white printer dots, and the raster rows that print it inside a
 * RasterDocument. A picture wider than the print width is scaled down to it, keeping its aspect
 * ratio. Transparent parts count as white paper.
 *
 * Each row is sent as 'b', the byte count (low byte, high byte) and the row's bytes, eight dots a
 * byte with the leftmost dot in the high bit and 1 for black. With compression, blank rows are
 * sent as one vertical move, ESC '*' 'r' 'Y' and the number of rows in ASCII digits ended by NUL,
 * and the white bytes at the end of each row are left off; the printer leaves the rest of a short
 * row blank.
 */
public class StarBitmap {

	private static final byte ESC = 0x1B;
	private static final byte NUL = 0x00;
	/**
	 * Grey levels below 128 print black; 128 and above stay white.
	 */
	private static final int THRESHOLD = 128;

	private final int widthInDots;
	private final int heightInDots;
	private final int bytesPerRow;
	/**
	 * rows[y] holds bytesPerRow bytes; the unused low bits of a row's last byte stay 0, which is
	 * white.
	 */
	private final byte[][] rows;

	/**
	 * @param picture   the image to print
	 * @param dithering true to spread the grey levels over the dots (error diffusion), which suits
	 *                  photos; false for plain black and white at mid grey, which suits logos
	 * @param maxWidth  print width in dots
	 */
	public StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
		Bitmap source = picture;
		// A maxWidth of 0 or less turns scaling off, and pictures are only ever shrunk. For
		// example, 800x400 with maxWidth 576 becomes 576 by round(400*576/800) = 288.
		if (maxWidth > 0 && picture.getWidth() > maxWidth) {
			// Math.max(1, ...) keeps a very wide, very short picture from being scaled to zero
			// rows.
			int scaledHeight = Math.max(1, Math.round(picture.getHeight() * (float) maxWidth / picture.getWidth()));
			source = Bitmap.createScaledBitmap(picture, maxWidth, scaledHeight, true);
		}

		widthInDots = source.getWidth();
		heightInDots = source.getHeight();
		// Rounds up to whole bytes: 576 dots give 72 bytes and 577 dots give 73.
		bytesPerRow = (widthInDots + 7) / 8;

		int[] pixels = new int[widthInDots * heightInDots];
		source.getPixels(pixels, 0, widthInDots, 0, 0, widthInDots, heightInDots);

		int[] grey = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			grey[i] = greyOnWhite(pixels[i]);

		rows = new byte[heightInDots][bytesPerRow];
		for (int y = 0; y < heightInDots; y++) {
			for (int x = 0; x < widthInDots; x++) {
				int index = y * widthInDots + x;
				// The clamp matters with dithering, because the errors added earlier can push a
				// level below 0 or above 255.
				int level = Math.max(0, Math.min(255, grey[index]));
				boolean black = level < THRESHOLD;
				if (black)
					rows[y][x >> 3] |= (byte) (0x80 >> (x & 7));
				if (dithering)
					spreadError(grey, x, y, level - (black ? 0 : 255));
			}
		}
	}

	/**
	 * Luminance 0 (black) to 255 (white) of the pixel laid over white paper.
	 */
	private static int greyOnWhite(int pixel) {
		int alpha = Color.alpha(pixel);
		// Blends each channel over white: alpha 0 gives 255 whatever the colour, and alpha 255
		// keeps the channel unchanged.
		int r = (Color.red(pixel) * alpha + 255 * (255 - alpha)) / 255;
		int g = (Color.green(pixel) * alpha + 255 * (255 - alpha)) / 255;
		int b = (Color.blue(pixel) * alpha + 255 * (255 - alpha)) / 255;
		// Integer weights per thousand for red, green and blue add up to 1000, so pure white stays
		// 255 and pure black stays 0.
		return (299 * r + 587 * g + 114 * b) / 1000;
	}

	/**
	 * Passes the rounding error of one dot to its unprinted neighbours: 7/16 right, 3/16 down
	 * left, 5/16 down, 1/16 down right.
	 */
	private void spreadError(int[] grey, int x, int y, int error) {
		// Integer division truncates, so small errors partly vanish: an error of 10 hands on 4, 1,
		// 3 and 0.
		addError(grey, x + 1, y, error * 7 / 16);
		addError(grey, x - 1, y + 1, error * 3 / 16);
		addError(grey, x, y + 1, error * 5 / 16);
		addError(grey, x + 1, y + 1, error / 16);
	}

	private void addError(int[] grey, int x, int y, int error) {
		// Neighbours past the left, right or bottom edge are dropped. y never needs a lower bound,
		// because errors only go right or down, to dots that have not been thresholded yet.
		if (x >= 0 && x < widthInDots && y < heightInDots)
			grey[y * widthInDots + x] += error;
	}

	/**
	 * The raster rows of the picture, top to bottom, as described for the class.
	 *
	 * @param compression true to send blank rows as moves and drop trailing white bytes
	 */
	public byte[] getImageRasterDataForPrinting(boolean compression) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int blankRows = 0;
		for (int y = 0; y < heightInDots; y++) {
			byte[] row = rows[y];
			int length = bytesPerRow;
			if (compression) {
				// Trailing zero bytes are trimmed, and an all-white row ends up with length 0.
				while (length > 0 && row[length - 1] == 0)
					length--;
				if (length == 0) {
					// Blank rows are counted, not written, and go out as one move before the next
					// printed row; three blank rows then a dark one give ESC*rY3 NUL and then the
					// b row.
					blankRows++;
					continue;
				}
				if (blankRows > 0) {
					moveDown(out, blankRows);
					blankRows = 0;
				}
			}
			out.write('b');
			// The length goes out in two bytes, low byte first, so 72 gives 0x48 then 0x00.
			out.write(length & 0xFF);
			out.write((length >> 8) & 0xFF);
			out.write(row, 0, length);
		}
		// Blank rows at the bottom of the picture still produce a move, so they are not lost.
		if (blankRows > 0)
			moveDown(out, blankRows);
		return out.toByteArray();
	}

	private static void moveDown(ByteArrayOutputStream out, int dots) {
		out.write(ESC);
		out.write('*');
		out.write('r');
		out.write('Y');
		byte[] digits = Integer.toString(dots).getBytes(StandardCharsets.US_ASCII);
		out.write(digits, 0, digits.length);
		out.write(NUL);
	}
}
