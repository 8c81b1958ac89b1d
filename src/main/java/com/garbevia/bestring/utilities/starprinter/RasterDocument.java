/*
 * Produces the command bytes that open and close a raster print job, using settings fixed at
 * construction. A caller sends BeginDocumentCommandData, then the rows from
 * StarBitmap.getImageRasterDataForPrinting, then EndDocumentCommandData. The object keeps no state
 * between calls, so one instance can frame several jobs with the same settings. Both public
 * methods build their bytes through command, which writes the ESC '*' 'r' prefix and the letters,
 * and through setting, which adds the decimal value and the closing NUL.
 */
package com.garbevia.bestring.utilities.starprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The frame of a raster graphics print job: the commands that put the printer into raster mode
 * with the job's settings, and the command that leaves it. The rows in between come from
 * StarBitmap.getImageRasterDataForPrinting.
 *
 * Raster settings are sent as ESC '*' 'r' followed by a letter, a decimal value in ASCII digits and
 * NUL. Letters used here: A enter raster mode, B leave it (which also runs the end-of-document
 * action), Q print speed, T top margin, P page length (0 for continuous paper), m l / m r left and
 * right margin in dots, F the action at the end of each page and E the action at the end of the
 * document.
 */
public class RasterDocument {

	private static final byte ESC = 0x1B;
	private static final byte NUL = 0x00;

	/**
	 * Print speed. Slower printing gives darker, cleaner graphics.
	 */
	public enum RasSpeed {
		/**
		 * value is the decimal that BeginDocumentCommandData writes after Q, so Low is sent as Q2.
		 */
		Full(0), Medium(1), Low(2);

		private final int value;

		RasSpeed(int value) {
			this.value = value;
		}
	}

	/**
	 * What the printer does when a page or the document ends.
	 */
	public enum RasPageEndMode {
		/**
		 * One enum serves both F and E; value is the decimal written after the letter, for example
		 * FeedAndPartialCut is sent as 13.
		 */
		Default(0), None(1), FeedToCutter(2), FeedToTearbar(3), FullCut(8), FeedAndFullCut(9),
		PartialCut(12), FeedAndPartialCut(13);

		private final int value;

		RasPageEndMode(int value) {
			this.value = value;
		}
	}

	/**
	 * Blank paper left above the first raster row.
	 */
	public enum RasTopMargin {
		/**
		 * value is the decimal written after T, so Standard is sent as T2.
		 */
		Default(0), Small(1), Standard(2);

		private final int value;

		RasTopMargin(int value) {
			this.value = value;
		}
	}

	private final RasSpeed speed;
	private final RasPageEndMode pageEndMode;
	private final RasPageEndMode documentEndMode;
	private final RasTopMargin topMargin;
	private final int pageLength;
	private final int leftMargin;
	private final int rightMargin;

	/**
	 * @param speed           print speed
	 * @param pageEndMode     action at the end of each page
	 * @param documentEndMode action when the document ends (EndDocumentCommandData)
	 * @param topMargin       top margin
	 * @param pageLength      page length in millimetres, 0 for continuous paper, which never ends a
	 *                        page on its own
	 * @param leftMargin      left margin in dots
	 * @param rightMargin     right margin in dots
	 */
	public RasterDocument(RasSpeed speed, RasPageEndMode pageEndMode, RasPageEndMode documentEndMode,
			RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
		// The enum arguments are not checked, so a null one makes BeginDocumentCommandData throw
		// NullPointerException when it reads .value.
		this.speed = speed;
		this.pageEndMode = pageEndMode;
		this.documentEndMode = documentEndMode;
		this.topMargin = topMargin;
		// Negative lengths and margins are raised to 0, so setting never writes a minus sign; a
		// leftMargin of -5 is sent as ml0.
		this.pageLength = Math.max(0, pageLength);
		this.leftMargin = Math.max(0, leftMargin);
		this.rightMargin = Math.max(0, rightMargin);
	}

	/**
	 * Enters raster mode and sends the settings. With speed Medium, FeedAndFullCut, None,
	 * Standard, 0, 13, 0 this is ESC*rA, ESC*rQ1, ESC*rT2, ESC*rP0, ESC*rml13, ESC*rmr0, ESC*rF9 and
	 * ESC*rE1, each setting closed by NUL.
	 */
	public byte[] BeginDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The enter command comes first and has no value or NUL; the seven settings follow in this
		// fixed order.
		command(out, "A");
		setting(out, "Q", speed.value);
		setting(out, "T", topMargin.value);
		setting(out, "P", pageLength);
		setting(out, "ml", leftMargin);
		setting(out, "mr", rightMargin);
		setting(out, "F", pageEndMode.value);
		setting(out, "E", documentEndMode.value);
		return out.toByteArray();
	}

	/**
	 * Leaves raster mode, which runs the end-of-document action: ESC*rB.
	 */
	public byte[] EndDocumentCommandData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Unlike the settings, B is written with no value and no NUL after it.
		command(out, "B");
		return out.toByteArray();
	}

	/**
	 * Writes ESC, '*', 'r' and the letters as ASCII with no terminator; two-letter codes such as
	 * ml are passed as one string.
	 */
	private static void command(ByteArrayOutputStream out, String letters) {
		out.write(ESC);
		out.write('*');
		out.write('r');
		byte[] bytes = letters.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
	}

	private static void setting(ByteArrayOutputStream out, String letters, int value) {
		command(out, letters);
		// Integer.toString gives plain decimal digits, so 13 becomes the bytes '1' and '3'. Every
		// value is 0 or more here, because the constructor clamps the ints and the enum values are
		// not negative.
		byte[] digits = Integer.toString(value).getBytes(StandardCharsets.US_ASCII);
		out.write(digits, 0, digits.length);
		out.write(NUL);
	}
}
