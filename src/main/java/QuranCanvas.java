/*
 * Shows a Quran reader on an MIDP canvas in three modes: a title image, a paged list of sora
 * names, and a reading view that word-wraps a binary sora into right-to-left rows of 8x16 glyph
 * images built from static bitmap tables. Codes 160 and up are shaped from their neighbours
 * through the join-flag and ligature tables, codes 240 and up are marks drawn without advancing,
 * and a byte 1 or 2 followed by a value byte forms an aya number drawn in a box. layoutScreen must
 * run before the list or reading views are painted, because it fixes the size, the list pages and
 * the scroll bar. loadSora reads a sora and computePageStarts precomputes page offsets with the
 * same wrapping rules that paint applies, so the two must change together. Key, pointer and
 * command handlers update screenMode, the list cursor or readingPage and then repaint; search
 * fills the match arrays for a results screen, and bookmarks keep sora and page in a record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class QuranCanvas extends Canvas implements CommandListener {

	/**
	 * Capacity of the byte buffer that holds one reading row; layoutScreen resets it to width/4 +
	 * 10, so a 176-px screen gets 54. Static, so every instance shares the last value set.
	 */
	private static int maxLineBytes = 20;

	////// Layout support variables /////
	private byte pageIndex = 0; // page number in the sora list (0..)

	/**
	 * Used to show alerts and dialogs and to switch back to this canvas.
	 */
	private Display display;

	/**
	 * Screen size cached by layoutScreen; it stays 0 until that runs, and every layout value is
	 * derived from it.
	 */
	private int width;

	/**
	 * Reading rows are drawn only while the row is below height - 40, and the footer sits 17 px
	 * above this value.
	 */
	private int height;

	/**
	 * Only loadSora sets 2; the handlers then move between 1 and 2.
	 */
	private int screenMode; // 0=title, 1=sora list, 2=reading

	/**
	 * True tells paint that only the list cursor moved, so it erases the old 8x16 cursor cell
	 * instead of redrawing the list; paint sets it back to false afterwards.
	 */
	private boolean needsClear = false;

	// cursor pixel location, and where it was last drawn
	private int cursorX, cursorPrevY, cursorPrevX, cursorRowY;

	/**
	 * Sora names per list page: one per 16-px row below the header, doubled on screens at least
	 * 176 wide, where names fill two columns.
	 */
	private int linesPerPage = 0;

	/**
	 * maxRowY is the y of the last row on a full list page; lastRowY is the y of the last row on
	 * the final, possibly partial page.
	 */
	private int maxRowY = 0, lastRowY = 0;

	////// Reading support variables //////
	private static short[] lineStarts; // start index of each sora name in glyphCodes

	/**
	 * Index 0 holds the last list page index; index k from 1 holds the glyphCodes offset where
	 * page k begins, while page 0 starts at 0.
	 */
	private static int[] listPageStarts;

	/**
	 * Ends with a 0 byte, which every scan over it relies on to stop. Replaced by loadSora and by
	 * probeSora.
	 */
	private static byte[] soraData; //Sora binary content

	/**
	 * Byte length of each sora resource, used to size the read buffer.
	 */
	private static int[] soraSizes;

	/**
	 * Index 0 holds the last page index of the open sora, index k holds the start offset of page
	 * k, so at most 999 page starts fit.
	 */
	private int[] readingPageStarts = new int[1000];

	private int viewStart = 0, readingPage = 0; // offset of the current page, and its index in readingPageStarts array

	/**
	 * Starts at -1, so the first loadSora call never takes its early path for an already open
	 * sora.
	 */
	private int currentSora = -1; // current sora index

	//////// Glyph support variables ////////

	private static short[] glyphCodes; // sora name glyph codes, where code 42 ends a name and 0 ends the list

	/**
	 * Glyph code c uses the 16 entries starting at (c - 160) * 16.
	 */
	private static short[] fontBits; // glyph pixel bits array

	/**
	 * One flag per code 160..255, indexed by code - 160. A neighbour's flag decides whether the
	 * matching ligatureTable row is applied to the current glyph.
	 */
	private static byte[] leftJoinFlags, rightJoinFlags; // ligation support

	/**
	 * Row 0 gives the replacement code when the next glyph has a rightJoinFlags entry; row 1 gives
	 * it when the previous glyph has a leftJoinFlags entry; 0 means keep the code.
	 */
	private static short[][] ligatureTable; // ligation support, (array[2][96])

	/**
	 * When positive, the resolve methods emit it in place of the current code: a mark at that
	 * position is swapped into it, and any other code clears it.
	 */
	private short pendingGlyph; // ligation support, pending unwritten glyph code

	/**
	 * Filled once in the constructor from fontBits, indexed by code - 160.
	 */
	private Image[] glyphImages = new Image[95]; // support 95 glyphs (codes: 160..254)

	/**
	 * numbersImage holds the digits side by side in 6x8 cells, since drawing picks the digit v at
	 * x = v * 6.
	 */
	private Image numbersImage = null, archUpImage = null, archDownImage = null,
			rubImage = null, sajdaImage = null; // number and marker images

	/**
	 * Drawn at the cursor position; an 8x16 white cell erases it when only the cursor moves.
	 */
	Image selectorImage = null; // sora list cursor

	///// Scroll bar /////

	private ScrollBar scrollBar = null;

	//////// Command support variables ////////
	private final Command okCommand = new Command("Ok", Command.OK, 1),
			gotoCommand = new Command("Goto", Command.OK, 1),
			searchCommand = new Command("Search", Command.OK, 1),
			cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	//////// Searching support variables ////////
	private ArabicKeyboard searchScreen = null; // support search dialog

	/**
	 * Created anew for each search that finds matches; showResults shows it again.
	 */
	private ResultsCanvas resultsScreen = null; // support search results screen

	/**
	 * Read by commandAction when the Ok command arrives.
	 */
	private TextField gotoField = null; // support goto aya dialog

	/**
	 * Parallel to matchOffsets: entry k holds the sora index, aya number and text offset of match
	 * k. 100 entries, the same as the search cap.
	 */
	short[] matchSoras = new short[100], matchAyahs = new short[100];

	int[] matchOffsets = new int[100];

	/**
	 * Number of valid entries in the match arrays. searchBytes appends from here, so callers reset
	 * it before a new search.
	 */
	int matchCount = 0;

	//////// Static variables (used to initialize the canvas) /////////

	static {

		// Create glyphCodes[] glyph array
		glyphCodes = new short[] { 175, 220, 214, 175, 181, 187, 179, 42,
				175, 220, 178, 216, 192, 179, 42,
				165, 220, 32, 205, 222, 192, 175, 224, 42,
				175, 220, 224, 195, 175, 164, 42,
				175, 220, 222, 175, 173, 190, 179, 42,
				175, 220, 167, 224, 205, 175, 222, 42,
				175, 220, 167, 205, 192, 175, 214, 42,
				175, 220, 167, 224, 214, 175, 220, 42,
				175, 220, 181, 228, 178, 179, 42,
				232, 228, 224, 195, 42,
				226, 228, 190, 42,
				232, 228, 195, 214, 42,
				175, 220, 192, 205, 190, 42,
				170, 178, 192, 175, 226, 232, 222, 42,
				175, 220, 187, 185, 192, 42,
				175, 220, 224, 187, 220, 42,
				175, 220, 170, 195, 192, 175, 164, 42,
				175, 220, 218, 226, 214, 42,
				222, 192, 232, 222, 42,
				202, 226, 42,
				175, 220, 167, 224, 178, 232, 175, 164, 42,
				175, 220, 187, 185, 42,
				175, 220, 222, 169, 222, 224, 228, 224, 42,
				175, 220, 224, 228, 192, 42,
				175, 220, 214, 192, 216, 175, 224, 42,
				175, 220, 197, 205, 192, 175, 164, 42,
				175, 220, 224, 222, 220, 42,
				175, 220, 216, 199, 199, 42,
				175, 220, 205, 224, 218, 178, 228, 181, 42,
				175, 220, 192, 228, 222, 42,
				220, 216, 222, 175, 224, 42,
				175, 220, 195, 185, 190, 179, 42,
				175, 220, 167, 187, 193, 175, 178, 42,
				195, 178, 167, 42,
				214, 175, 202, 192, 42,
				232, 195, 42,
				175, 220, 199, 175, 214, 175, 181, 42,
				199, 42,
				175, 220, 193, 222, 192, 42,
				209, 175, 214, 192, 42,
				214, 199, 220, 181, 42,
				175, 220, 197, 228, 192, 229, 42,
				175, 220, 193, 189, 192, 214, 42,
				175, 220, 190, 189, 175, 224, 42,
				175, 220, 185, 175, 183, 232, 179, 42,
				175, 220, 167, 187, 216, 175, 214, 42,
				222, 187, 222, 190, 42,
				175, 220, 214, 181, 187, 42,
				175, 220, 187, 185, 192, 175, 181, 42,
				216, 42,
				175, 220, 191, 175, 192, 232, 175, 181, 42,
				175, 220, 202, 228, 192, 42,
				175, 220, 224, 185, 222, 42,
				175, 220, 216, 222, 192, 42,
				175, 220, 192, 187, 222, 224, 42,
				175, 220, 228, 175, 216, 205, 179, 42,
				175, 220, 187, 190, 232, 190, 42,
				175, 220, 222, 185, 175, 190, 220, 179, 42,
				175, 220, 187, 197, 192, 42,
				175, 220, 222, 222, 181, 187, 224, 179, 42,
				175, 220, 199, 214, 42,
				175, 220, 185, 222, 205, 179, 42,
				175, 220, 222, 224, 175, 214, 216, 228, 224, 42,
				175, 220, 181, 209, 175, 178, 224, 42,
				175, 220, 202, 220, 175, 216, 42,
				175, 220, 181, 187, 192, 232, 222, 42,
				175, 220, 222, 220, 218, 42,
				175, 220, 216, 220, 222, 42,
				175, 220, 187, 175, 216, 179, 42,
				175, 220, 222, 205, 175, 192, 185, 42,
				224, 228, 187, 42,
				175, 220, 185, 224, 42,
				175, 220, 222, 193, 222, 220, 42,
				175, 220, 222, 190, 183, 192, 42,
				175, 220, 216, 232, 175, 222, 179, 42,
				175, 220, 170, 224, 195, 175, 224, 42,
				175, 220, 222, 192, 195, 220, 175, 181, 42,
				175, 220, 224, 178, 167, 42,
				175, 220, 224, 175, 193, 205, 175, 181, 42,
				205, 178, 195, 42,
				175, 220, 181, 218, 228, 232, 192, 42,
				175, 220, 175, 224, 214, 202, 175, 192, 42,
				175, 220, 222, 202, 214, 214, 232, 224, 42,
				175, 220, 175, 224, 197, 216, 175, 216, 42,
				175, 220, 178, 192, 228, 185, 42,
				175, 220, 202, 175, 192, 216, 42,
				175, 220, 167, 205, 220, 229, 42,
				175, 220, 209, 175, 197, 232, 179, 42,
				175, 220, 214, 185, 192, 42,
				175, 220, 178, 220, 190, 42,
				175, 220, 197, 222, 195, 42,
				175, 220, 220, 232, 220, 42,
				175, 220, 201, 187, 229, 42,
				175, 220, 197, 192, 187, 42,
				175, 220, 181, 232, 224, 42,
				175, 220, 205, 220, 216, 42,
				175, 220, 216, 190, 192, 42,
				175, 220, 178, 232, 224, 179, 42,
				175, 220, 193, 220, 193, 220, 179, 42,
				175, 220, 205, 175, 190, 232, 175, 181, 42,
				175, 220, 216, 175, 192, 205, 179, 42,
				175, 220, 181, 218, 175, 183, 192, 42,
				175, 220, 205, 199, 192, 42,
				175, 220, 226, 222, 193, 179, 42,
				175, 220, 214, 232, 220, 42,
				216, 192, 232, 197, 42,
				175, 220, 222, 175, 205, 228, 224, 42,
				175, 220, 218, 228, 183, 192, 42,
				175, 220, 218, 175, 214, 192, 228, 224, 42,
				175, 220, 224, 199, 192, 42,
				175, 220, 222, 195, 190, 42,
				175, 220, 170, 189, 220, 175, 199, 42,
				175, 220, 214, 220, 216, 42,
				175, 220, 224, 175, 195, 0,

		};

		// glyph bitmaps: 16 rows of 8 pixels per code, the first entry holds the bottom row
		fontBits = new short[] { 0, 0, 0, 0, 0, 8, 0, 0, 2, 3, 65, 65, 97, 126, 60, 0, // 160
				0, 0, 0, 0, 0, 0, 0, 4, 8, 16, 28, 24, 0, 0, 0, 0, // 161
				0, 0, 0, 0, 0, 4, 8, 16, 28, 24, 0, 24, 0, 0, 0, 0, // 162
				0, 0, 0, 124, 198, 192, 96, 48, 48, 0, 48, 48, 0, 0, 0, 0, // 163
				0, 0, 0, 0, 0, 0, 0, 28, 54, 48, 30, 56, 0, 0, 0, 0, // 164
				0, 0, 60, 64, 8, 24, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0, // 165
				0, 0, 60, 64, 8, 24, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0, // 166
				0, 8, 16, 24, 16, 8, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0, // 167
				0, 8, 16, 24, 16, 8, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0, // 168
				0, 0, 0, 4, 8, 12, 8, 2, 5, 9, 15, 7, 1, 6, 124, 56, // 169
				0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 24, 16, 8, 16, 24, 16, // 170
				0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 31, 15, 16, 32, 48, 32, // 171
				0, 0, 0, 0, 16, 32, 48, 34, 3, 1, 255, 254, 0, 0, 0, 0, // 172
				0, 0, 0, 0, 64, 128, 195, 135, 8, 16, 158, 130, 194, 252, 120, 0, // 173
				0, 0, 0, 0, 0, 16, 32, 48, 32, 0, 67, 131, 193, 255, 126, 0, // 174
				0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 24, 24, 16, 0, 0, 0, // 175
				0, 0, 0, 8, 24, 24, 24, 24, 24, 24, 31, 15, 0, 0, 0, 0, // 176
				0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 255, 254, 0, 0, 8, 0, // 177
				0, 0, 0, 0, 0, 0, 0, 66, 131, 129, 255, 126, 0, 0, 8, 0, // 178
				0, 0, 0, 5, 0, 0, 6, 7, 9, 9, 15, 14, 0, 0, 0, 0, // 179
				0, 0, 0, 0, 36, 0, 0, 2, 3, 1, 255, 254, 0, 0, 0, 0, // 180
				0, 0, 0, 0, 36, 0, 0, 66, 131, 129, 255, 126, 0, 0, 0, 0, // 181
				0, 0, 0, 16, 0, 40, 0, 2, 3, 1, 255, 254, 0, 0, 0, 0, // 182
				0, 0, 0, 8, 0, 20, 0, 66, 131, 129, 255, 126, 0, 0, 0, 0, // 183
				0, 0, 0, 0, 0, 0, 0, 24, 44, 6, 255, 254, 0, 0, 8, 0, // 184
				0, 0, 0, 0, 0, 0, 0, 48, 76, 31, 35, 64, 72, 96, 127, 62, // 185
				0, 0, 0, 0, 0, 0, 0, 24, 44, 6, 255, 254, 0, 0, 0, 0, // 186
				0, 0, 0, 0, 0, 0, 0, 48, 76, 31, 35, 64, 64, 96, 127, 62, // 187
				0, 0, 0, 0, 16, 0, 0, 24, 44, 6, 255, 254, 0, 0, 0, 0, // 188
				0, 0, 0, 0, 8, 0, 0, 48, 76, 31, 35, 64, 64, 96, 127, 62, // 189
				0, 0, 0, 0, 0, 0, 4, 6, 3, 33, 63, 30, 0, 0, 0, 0, // 190
				0, 0, 0, 0, 16, 0, 4, 6, 3, 33, 63, 30, 0, 0, 0, 0, // 191
				0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 1, 1, 6, 124, 56, // 192
				0, 0, 0, 0, 0, 4, 0, 0, 2, 3, 1, 1, 1, 6, 124, 56, // 193
				0, 0, 0, 0, 0, 0, 0, 0, 1, 37, 255, 218, 0, 0, 0, 0, // 194
				0, 0, 0, 0, 0, 0, 0, 0, 1, 37, 191, 154, 144, 144, 240, 96, // 195
				0, 0, 0, 0, 4, 0, 10, 0, 1, 37, 255, 218, 0, 0, 0, 0, // 196
				0, 0, 0, 0, 4, 0, 10, 0, 1, 37, 191, 154, 144, 144, 240, 96, // 197
				0, 0, 0, 0, 0, 0, 0, 6, 41, 49, 255, 222, 16, 0, 0, 0, // 198
				0, 0, 0, 0, 0, 0, 0, 6, 9, 49, 191, 158, 144, 144, 240, 96, // 199
				0, 0, 0, 0, 4, 0, 0, 6, 41, 49, 255, 222, 16, 0, 0, 0, // 200
				0, 0, 0, 0, 4, 0, 0, 6, 9, 49, 191, 158, 144, 144, 240, 96, // 201
				0, 0, 0, 32, 48, 32, 32, 38, 41, 49, 255, 254, 0, 0, 0, 0, // 202
				0, 0, 0, 32, 50, 32, 32, 38, 41, 49, 255, 254, 0, 0, 0, 0, // 203
				0, 0, 0, 0, 0, 0, 28, 34, 48, 24, 254, 252, 0, 0, 0, 0, // 204
				0, 0, 0, 0, 0, 28, 32, 32, 30, 28, 32, 64, 64, 96, 127, 62, // 205
				0, 0, 0, 0, 0, 0, 0, 14, 31, 14, 255, 251, 0, 0, 0, 0, // 206
				0, 0, 0, 0, 0, 0, 0, 28, 62, 28, 39, 67, 64, 96, 127, 62, // 207
				0, 0, 0, 16, 0, 0, 28, 34, 48, 24, 254, 252, 0, 0, 0, 0, // 208
				0, 0, 16, 0, 0, 28, 32, 32, 30, 28, 32, 64, 64, 96, 127, 62, // 209
				0, 0, 0, 0, 4, 0, 0, 14, 31, 14, 255, 251, 0, 0, 0, 0, // 210
				0, 0, 0, 0, 8, 0, 0, 28, 62, 28, 39, 67, 64, 96, 127, 62, // 211
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, // 212
				0, 0, 2, 0, 0, 2, 5, 9, 15, 1, 255, 254, 0, 0, 0, 0, // 213
				0, 0, 2, 0, 0, 2, 5, 73, 143, 129, 255, 126, 0, 0, 0, 0, // 214
				0, 0, 9, 0, 0, 2, 5, 9, 15, 1, 255, 254, 0, 0, 0, 0, // 215
				0, 0, 0, 0, 9, 0, 0, 2, 5, 9, 79, 71, 97, 126, 60, 0, // 216
				0, 0, 0, 1, 6, 24, 48, 24, 6, 1, 255, 254, 0, 0, 0, 0, // 217
				0, 0, 0, 1, 3, 11, 19, 91, 147, 131, 255, 126, 0, 0, 0, 0, // 218
				0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 255, 254, 0, 0, 0, 0, // 219
				0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 67, 67, 99, 126, 60, 0, // 220
				0, 0, 0, 0, 0, 0, 0, 0, 6, 11, 249, 253, 6, 0, 0, 0, // 221
				0, 0, 0, 0, 0, 0, 0, 0, 6, 59, 121, 109, 102, 96, 96, 64, // 222
				0, 0, 0, 0, 8, 0, 0, 2, 3, 1, 255, 254, 0, 0, 0, 0, // 223
				0, 0, 0, 0, 0, 8, 0, 0, 2, 3, 65, 65, 97, 126, 60, 0, // 224
				0, 0, 0, 0, 0, 0, 56, 28, 38, 25, 255, 238, 0, 0, 0, 0, // 225
				0, 0, 0, 0, 0, 0, 6, 7, 9, 9, 15, 14, 0, 0, 0, 0, // 226
				0, 0, 0, 0, 0, 0, 2, 6, 10, 20, 255, 255, 18, 14, 6, 0, // 227
				0, 0, 0, 0, 0, 0, 0, 2, 5, 9, 15, 7, 1, 6, 124, 56, // 228
				0, 0, 0, 0, 0, 0, 3, 7, 8, 16, 158, 130, 194, 252, 120, 0, // 229
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 67, 131, 193, 255, 126, 0, // 230
				0, 0, 0, 0, 0, 0, 0, 2, 3, 1, 255, 254, 0, 0, 36, 0, // 231
				72, 0, 0, 0, 0, 0, 3, 7, 8, 16, 158, 130, 194, 252, 120, 0, // 232
				72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 67, 131, 193, 255, 126, 0, // 233
				0, 0, 0, 0, 15, 16, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0, // 234
				0, 0, 0, 0, 16, 34, 51, 35, 0, 0, 0, 1, 3, 0, 0, 0, // 235
				0, 0, 0, 0, 0, 2, 3, 3, 0, 0, 0, 1, 19, 32, 48, 32, // 236
				0, 0, 0, 0, 0, 2, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0, // 237
				0, 0, 0, 8, 12, 12, 8, 136, 200, 88, 48, 200, 240, 0, 0, 0, // 238
				0, 0, 0, 8, 24, 24, 24, 152, 216, 124, 55, 227, 192, 0, 0, 0, // 239
				0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 240
				0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, // 241
				0, 0, 102, 170, 238, 68, 136, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 242
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 36, 72, // 243
				0, 0, 2, 4, 8, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 244
				0, 0, 2, 4, 8, 16, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, // 245
				0, 0, 6, 10, 14, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 246
				0, 0, 6, 10, 14, 4, 8, 0, 0, 0, 255, 255, 0, 0, 0, 0, // 247
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 4, 8, 16, // 248
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255, 0, 4, 8, 16, // 249
				0, 0, 2, 74, 52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 250
				0, 0, 2, 74, 52, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, // 251
				0, 0, 6, 10, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 252
				0, 0, 6, 10, 12, 0, 0, 0, 0, 0, 255, 255, 0, 0, 0, 0, // 253
				0, 0, 0, 8, 16, 24, 22, 7, 9, 9, 15, 14, 0, 0, 0, 0, // 254
				0, 0, 18, 36, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 255

		};

		// Indexed by code - 160 over 96 codes, like the ligature rows.
		leftJoinFlags = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, // 160..167
				0, 0, 0, 0, 1, 1, 1, 0, // 168..175
				0, 1, 1, 0, 1, 1, 1, 1, // 176..183
				1, 1, 1, 1, 1, 1, 0, 0, // 184..191
				0, 0, 1, 1, 1, 1, 1, 1, // 192..199
				1, 1, 1, 1, 1, 1, 1, 1, // 200..207
				1, 1, 1, 1, 1, 1, 1, 1, // 208..215
				1, 1, 1, 1, 1, 1, 1, 1, // 216..223
				1, 1, 1, 1, 0, 1, 1, 1, // 224..231
				1, 1, 0, 0, 0, 0, 0, 0, // 232..239
				0, 1, 0, 0, 0, 1, 0, 1, // 240..247
				0, 1, 0, 1, 0, 1, 0, 0, // 248..255

		};

		rightJoinFlags = new byte[] { 1, 0, 0, 0, 0, 1, 1, 1, // 160..167
				1, 1, 1, 1, 1, 1, 1, 1, // 168..175
				1, 1, 1, 1, 1, 1, 1, 1, // 176..183
				1, 1, 1, 1, 1, 1, 1, 1, // 184..191
				1, 1, 1, 1, 1, 1, 1, 1, // 192..199
				1, 1, 1, 1, 1, 1, 1, 1, // 200..207
				1, 1, 1, 1, 1, 1, 1, 1, // 208..215
				1, 1, 1, 1, 1, 1, 1, 1, // 216..223
				1, 1, 1, 1, 1, 1, 1, 1, // 224..231
				1, 1, 0, 0, 0, 0, 1, 1, // 232..239
				0, 1, 0, 0, 0, 1, 0, 1, // 240..247
				0, 1, 0, 1, 0, 1, 0, 0, // 248..255

		};

		// ligatures for left & right chars
		ligatureTable = new short[][] { new short[] { 223, 0, 0, 0, 0, 0, 0, 0, // 160..167
				0, 0, 0, 0, 0, 172, 172, 0, // 168..175
				0, 0, 177, 0, 0, 180, 0, 182, // 176..183
				0, 184, 0, 186, 0, 188, 0, 0, // 184..191
				0, 0, 0, 194, 0, 196, 0, 198, // 192..199
				0, 200, 0, 0, 0, 204, 0, 206, // 200..207
				0, 208, 0, 210, 0, 0, 213, 0, // 208..215
				215, 0, 217, 0, 219, 0, 221, 0, // 216..223
				223, 0, 225, 0, 0, 231, 231, 0, // 224..231
				231, 231, 0, 0, 0, 0, 0, 0, // 232..239
				241, 241, 242, 243, 245, 245, 247, 247, // 240..247
				249, 249, 251, 251, 253, 253, 0, 241, // 248..255

		},

		new short[] { 0, 0, 0, 0, 0, 166, 0, 168, // 160..167
				0, 0, 171, 0, 0, 174, 0, 176, // 168..175
				0, 0, 0, 0, 0, 0, 0, 0, // 176..183
				0, 0, 0, 0, 0, 0, 0, 0, // 184..191
				0, 0, 0, 0, 0, 0, 0, 0, // 192..199
				0, 0, 0, 0, 206, 207, 0, 0, // 200..207
				210, 211, 0, 0, 0, 0, 0, 0, // 208..215
				0, 0, 0, 0, 0, 0, 0, 0, // 216..223
				0, 227, 0, 0, 0, 230, 0, 0, // 224..231
				233, 0, 0, 0, 0, 0, 239, 0, // 232..239
				241, 241, 242, 243, 245, 245, 247, 247, // 240..247
				249, 249, 251, 251, 253, 253, 0, 241, // 248..255

		}, };

		// Entry k is the glyphCodes index where the name of sora k begins; the constructor fills
		// it.
		lineStarts = new short[114]; // start of each sora name
		// Stays null until the first load; glyphWidth, search and the reading paint all read it.
		soraData = null;

		// Filled in the constructor from /data/0.dat.
		soraSizes = new int[114]; // Sora sizes in bytes

	}// end static

	/**
	 * Builds the glyph images, loads the marker images, reads the sora sizes and finds where each
	 * sora name starts. A missing resource shows an error alert, but construction goes on with
	 * what was read.
	 */
	public QuranCanvas(final Display display) {

		this.display = display;

		screenMode = 0;

		// 95 images cover codes 160..254; code 255 has a bitmap row set but no image.
		for (int i = 0; i < 95; i++)
			glyphImages[i] = glyphImage((short) (160 + i));

		// Images are assigned in order, so a failure leaves that image and all later ones null.
		try {
			numbersImage = Image.createImage("/images/nums.png");
			archUpImage = Image.createImage("/images/archup.png");
			archDownImage = Image.createImage("/images/archdown.png");
			rubImage = Image.createImage("/images/rub3.png");
			sajdaImage = Image.createImage("/images/sajda.png");
			selectorImage = Image.createImage("/images/selector.png");
		} catch (Exception e) {
			showError("Cannot find images.");
		}

		// Read sora sizes from file /data/0.dat
		InputStream is = null;

		int res = 0;

		// Four little-endian bytes per sora, so bytes 0x10, 0x27, 0, 0 decode to 10000.
		byte[] buf = new byte[114 * 4];

		try {
			// A single read is taken; any bytes it leaves unread stay 0, and those soras decode to
			// size 0.
			res = (is = getClass().getResourceAsStream("/data/0.dat")).read(buf);
			if (res < 114 * 4)
				showError("Error reading from data file!");

		} catch (Exception ex) {

			showError("Error reading from data file!");
		}

		// Construct soraSizes[] array from buf[]
		for (int i = 0, at = 0; i < 114; i++, at += 4)
			soraSizes[i] = (buf[at] & 0xff) + ((buf[at + 1] & 0xff) << 8) + ((buf[at + 2] & 0xff) << 16)
					+ ((buf[at + 3] & 0xff) << 24);

		//close res
		try {
			// If the resource was missing, is is still null here and the exception this raises is
			// swallowed.
			is.close();
		} catch (Exception e) {}

		// Calculate sora name starts
		lineStarts[0] = 0;
		// Each 42 ends a name, so the next name starts one past it: the first name is 7 codes with
		// its 42 at index 7, which gives lineStarts[1] = 8. The last name ends in 0, so it adds no
		// entry after its own start.
		int lines = 0;

		for (int i = 0; glyphCodes[i] != 0; i++) {
			if (glyphCodes[i] == 42)
				lineStarts[++lines] = (short) (i + 1);
		}

	}

	/**
	 * Advance in pixels of the number pair at at: 8 for marker 1 with a value below 10, 16
	 * otherwise. So 1,7 gives 8, 1,42 gives 16, and any pair with marker 2 gives 16.
	 */
	private static int glyphWidth(final int at) {

		return (soraData[at] == 1 && (soraData[at + 1] & 0xff) < 10 ? 8 : 16);

	}

	/**
	 * The alert stays until dismissed, after which the display returns to the screen that was
	 * current before it.
	 */
	private void showError(final String str) {

		final Alert a = new Alert("Error", str, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);

		display.setCurrent(a);
	}

	final void showInfo(final String str) {

		final Alert a = new Alert("Information", str, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);

		display.setCurrent(a);
	}

	/**
	 * Builds an 8x16 image with alpha for one glyph. Set bits take the glyph colour and clear bits
	 * are fully transparent, so glyphs overlay each other and the white background.
	 */
	private static Image glyphImage(final short code) {

		if (code < 160)
			return null;

		final int[] px = new int[16 * 8];
		// Start of this glyph's 16 rows, for example code 175 gives 15 << 4 = 240.
		final int baseAt = (code - 160) << 4;

		// Codes 240 and up (marks) are drawn green; all others black.
		final int outColr = (code < 240 ? 0xff000000 : 0xff00aa00);

		// copy bits to px[] array
		short bits;

		// Table rows 1..15 become image rows 0..14; table row 0 is written last as the bottom row
		// 15.
		for (int y = 1; y < 16; y++) {

			bits = fontBits[baseAt + y];

			// Bit 0 is the rightmost pixel, so a value of 24 lights x = 3 and 4.
			for (int x = 7; x >= 0; x--) {
				px[x + ((y - 1) << 3)] = (((bits & 1) == 1) ? outColr : 0);
				bits >>= 1;
			}

		}

		// the first entry is the bottom row
		bits = fontBits[baseAt];

		for (int x = 7; x >= 0; x--) {
			px[x + (15 << 3)] = (((bits & 1) == 1) ? outColr : 0);
			bits >>= 1;
		}

		return Image.createRGBImage(px, 8, 16, true);

	}

	/**
	 * Codes 38 and 35 draw marker images; any other code below 160 draws nothing. Glyphs are
	 * placed 7 px left of x.
	 */
	final void drawGlyph(final Graphics g, final int where_x, final int where_y, final short code) {

		if (code == 38) {
			g.drawImage(sajdaImage, where_x - 7, where_y + 2, Graphics.TOP | Graphics.LEFT);
			return;
		} else if (code == 35) {
			g.drawImage(rubImage, where_x - 5, where_y + 2, Graphics.TOP | Graphics.LEFT);
			return;
		} else if (code < 160)
			return;

		// An 8-px glyph spans where_x - 7 to where_x, so callers pass the right edge of the cell.
		g.drawImage(glyphImages[code - 160], where_x - 7, where_y, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Draws digits least significant first, moving left from where_x. The first two digits step 6
	 * px and the third only 4, so three digits fit in 16 px and the loop stops there. For 114 the
	 * x is first moved right by one, then 4, 1, 1 land at offsets -5, -11, -15. A value of 0 draws
	 * nothing.
	 */
	final void drawNumber(final Graphics g, int where_x, final int where_y, int no) {

		int dx = 0;

		if (no > 99)
			++where_x;

		while (dx < 16 && no != 0) {
			final int v = no % 10;
			dx += (dx == 12 ? 4 : 6);
			g.drawRegion(numbersImage, v * 6, 0, 6, 8, 0, where_x - dx, where_y + 4, Graphics.TOP | Graphics.LEFT);
			no /= 10;

		}
	}

	/**
	 * Draws the digits as drawNumber does and then the two arch images around them. dx ends at 6
	 * for one digit, which places the arches at x - 6; otherwise, including 0 with no digits, they
	 * go at x - 9.
	 */
	private void drawNumberBox(final Graphics g, final int x, final int y, int no) {

		int dx = 0;

		int numX = x;

		if (no > 99)
			++numX;

		while (dx < 16 && no != 0) {

			final int v = no % 10;
			dx += (dx == 12 ? 4 : 6);
			g.drawRegion(numbersImage, v * 6, 0, 6, 8, 0, numX - dx, y + 4, Graphics.TOP | Graphics.LEFT);
			no /= 10;

		}

		g.drawImage(archUpImage, (dx == 6 ? x - 6 : x - 9), y + 1, Graphics.TOP | Graphics.LEFT);

		g.drawImage(archDownImage, (dx == 6 ? x - 6 : x - 9), y + 13, Graphics.TOP | Graphics.LEFT);

	}

	// translate char codes to glyph codes
	// May consume pendingGlyph
	private short resolveShortForm(final int at, final short[] line, final boolean[] joinFlag) {

		// Shapes glyph at by its neighbours in a short array of glyph codes. Codes below 160 come
		// back unchanged.
		short code = line[at];

		if (code < 160)
			return code;

		short prev = 0;

		int i;

		// Walks back over marks (codes 240 and up) to the nearest base byte; i is -1 if none
		// exists.
		for (i = at - 1; i >= 0 && line[i] >= 240; i--) {}

		// prev stays 0 when nothing lies before at, and when the byte found is the value half of a
		// number pair, unless i > 2 and the byte before its marker is at most 2. Otherwise that
		// byte is prev.
		if (i != 0 && (i < 1 || line[i - 1] == 1 || line[i - 1] == 2)) {
			if (i > 2 && (line[i - 1] == 1 || line[i - 1] == 2)
					&& line[i - 2] <= 2)
				prev = line[i];
		} else
			prev = line[i];

		short next = 0;

		// Walks forward over marks; this relies on a code below 240, such as 42 or 0, ending the
		// array.
		for (i = at + 1; line[i] >= 240; i++) {}

		next = line[i];

		if (pendingGlyph > 0) {

			if (code >= 240) {
				final short held = code;
				code = pendingGlyph;
				pendingGlyph = held;

			} else {

				code = pendingGlyph;
				pendingGlyph = 0;
			}

			// A pending glyph is shaped without a previous neighbour.
			prev = 0;
		}

		if (code >= 240)
			return code;

		// 220 before one of the four codes 0xaf, 0xa5, 0xa7, 0xaa becomes 238; one of those four
		// after 220 is returned at once as 237, 234, 235 or 236, with no further joining.
		if (code == 220 && (next == 0xaf || next == 0xa5 || next == 0xa7 || next == 0xaa))
			code = 238;
		else if (prev == 220) {
			if (code == 0xaf)
				return 237;
			else if (code == 0xa5)
				return 234;
			else if (code == 0xa7)
				return 235;
			else if (code == 0xaa)
				return 236;
		}

		// Row 0 is applied first and row 1 then looks up the already changed code. For example 205
		// between two joining neighbours becomes 204 through row 0 and then 206 through row 1.
		// With only a left-joining prev such as 178, 175 becomes 176.
		if (next >= 160 && rightJoinFlags[next - 160] != 0) {
			if ((next = ligatureTable[0][code - 160]) != 0) {
				code = next;
			}
		}

		if (prev >= 160 && leftJoinFlags[prev - 160] != 0
				&& (prev = ligatureTable[1][code - 160]) != 0)
			code = prev;

		return code;
	}

	/**
	 * Byte form of resolveShortForm over unsigned bytes. It also sets lig[0] when row 0
	 * substituted a forward-joining form, or when a mark other than 240 sits between a
	 * left-joining prev and a right-joining next. paint uses the flag to choose where drawLine
	 * inserts filler glyphs.
	 */
	final short resolveByteForm(final int at, final byte[] line, final boolean[] lig) {

		short code = (short) (line[at] & 0xff);

		if (lig != null) {
			lig[0] = false;
		}

		if (code < 160)
			return code;

		short prev = 0;

		int i;

		// Same backward walk over marks as in the short form, with bytes read unsigned.
		for (i = at - 1; i >= 0 && (line[i] & 0xff) >= 240; i--) {}

		if (i != 0 && (i < 1 || line[i - 1] == 1 || line[i - 1] == 2)) {
			if (i > 2 && (line[i - 1] == 1 || line[i - 1] == 2)
					&& (line[i - 2] & 0xff) <= 2)
				prev = (short) (line[i] & 0xff);
		} else
			prev = (short) (line[i] & 0xff);

		short next = 0;

		for (i = at + 1; (line[i] & 0xff) >= 240; i++) {}

		next = (short) (line[i] & 0xff);

		if (pendingGlyph > 0) {

			if (code >= 240) {
				final short held = code;
				code = pendingGlyph;
				pendingGlyph = held;
			} else {
				code = pendingGlyph;
				pendingGlyph = 0;
			}

			prev = 0;

		}

		if (code >= 240) {

			// A mark between 220 and one of the four special codes is returned without setting the
			// join flag.
			if (prev == 220 && (next == 0xaf || next == 0xa5 || next == 0xa7 || next == 0xaa))
				return code;

			if (lig != null
					&& code != 240
					&& next >= 160
					&& prev >= 160
					&& rightJoinFlags[next - 160] != 0
					&& leftJoinFlags[prev - 160] != 0)
				lig[0] = true;

			return code;
		}

		if (code == 220 && (next == 0xaf || next == 0xa5 || next == 0xa7 || next == 0xaa))
			code = 238;
		else if (prev == 220) {
			if (code == 0xaf)
				return 237;
			else if (code == 0xa5)
				return 234;
			else if (code == 0xa7)
				return 235;
			else if (code == 0xaa)
				return 236;
		}

		// Same row 0 then row 1 substitution as the short form; only the row 0 step marks the
		// glyph as joining forward.
		if (next >= 160 && rightJoinFlags[next - 160] != 0) {
			if ((next = ligatureTable[0][code - 160]) != 0) {
				code = next;
				if (lig != null) {
					lig[0] = true;
				}
			}
		}

		if (prev >= 160 && leftJoinFlags[prev - 160] != 0 && (prev = ligatureTable[1][code - 160]) != 0)
			code = prev;

		return code;

	}

	/**
	 * Draws the screen for screenMode: the title image, the sora list (in full, or only a moved
	 * cursor), or one reading page followed by the footer and scroll bar.
	 */
	public final void paint(final Graphics g) {

		if (screenMode == 0) {

			g.setColor(0xffffff);

			g.fillRect(0, 0, width, height);

			try {
				// The image is loaded on every paint; the offsets centre it when it is 128 px
				// square.
				g.drawImage(Image.createImage("/images/qtitle8.png"), width / 2 - 64, height / 2 - 64, Graphics.TOP | Graphics.LEFT);
			} catch (IOException e) {}

			return;
		}

		if (screenMode == 1) {

			if (!needsClear) { // if changed page, or switched mode, then clear the whole screen

				// clear
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);

				// draw the header image
				try {
					g.drawImage(Image.createImage("/images/fhrs.png"), width / 2 - 63, 0, Graphics.TOP | Graphics.LEFT);
				} catch (final IOException e) {}

				// i is the glyphCodes offset of the page's first name. number is the count of
				// names before this page, so page 2 with 22 per page starts numbering at 45.
				int ay = 32, i = (pageIndex == 0 ? 0 : listPageStarts[pageIndex]),
						x = width - 8, number = pageIndex * linesPerPage;

				// Entry numbers appear only for widths of 192 and up or 96 to 175, each taking 16
				// px before the name.
				if (width >= 192 || (width >= 96 && width < 176)) {
					drawNumber(g, x, ay, ++number);

					x -= 16;
				}

				// Names are drawn right to left, 8 px per glyph, until the row passes maxRowY or
				// the list ends.
				while (ay <= maxRowY && glyphCodes[i] != 0) {

					if (glyphCodes[i] == 42) {

						// next sora name: second column or new row
						++i;

						// On wide screens a name ending in the right column sends the next name to
						// the left column at width/2 - 8; after the left column a new row starts
						// 16 px lower.
						if (width >= 176 && x > width / 2)
							x = width / 2 - 8;
						else {
							//after new line
							x = width - 8;
							ay += 16;
						}

						if ((width >= 192 || (width >= 96 && width < 176)) && (ay <= maxRowY)) {

							drawNumber(g, x, ay, ++number);

							x -= 16;
						}

						continue;
					}

					// The 42 separators sit below 160, so names are shaped as if nothing joins
					// across them.
					drawGlyph(g, x, ay, resolveShortForm(i, glyphCodes, null));
					x -= 8;
					++i;
				}

			} else { // only the cursor moved: erase the old cursor

				// recover
				g.setColor(0xffffff);
				// Erases the old cursor cell, then records the new position as the one to erase
				// next time.
				g.fillRect(cursorPrevX, cursorPrevY, 8, 16);
				cursorPrevX = cursorX;
				cursorPrevY = cursorRowY;

				needsClear = false;

			}

			// repaint cursor
			g.drawImage(selectorImage, cursorX, cursorRowY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// One-slot out-parameter for resolveByteForm, reused for every byte.
		boolean[] joined = new boolean[1];

		// lineLength counts buffered bytes in the current row; joinAt is the buffer index just
		// past the last forward-joining glyph, or 0.
		int lineLength = 0, joinAt = 0;

		byte[] line = new byte[maxLineBytes];

		// clear
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		int row = 0;
		// The first-page title and the starting rows 34 and 6 must match computePageStarts, or the
		// page offsets no longer fit what is drawn.
		if (readingPage == 0 && currentSora != 8) { // display the title on the first page, except for sora index 8

			try {
				g.drawImage(Image.createImage("/images/bism.png"), width / 2 - 58, 0, Graphics.TOP | Graphics.LEFT);
			} catch (IOException e) {}

			row = 34;
		} else
			row = 6;

		// Page 0 always starts at offset 0; readingPageStarts[k] holds the soraData offset of page k.
		viewStart = (readingPage == 0 ? 0 : readingPageStarts[readingPage]);

		// space is the free width left in the row, starting at width - 5. prevOffset is the last
		// byte consumed, so the loop's first increment lands on viewStart.
		int space = width - 5, prevOffset = viewStart - 1, curOffset = 0, nextOffset = 0;

		// curOffset is the next word boundary: the first byte below 160 (a space, a number marker
		// or the terminator) from viewStart on.
		for (curOffset = prevOffset + 1; (soraData[curOffset] & 0xff) >= 160; curOffset++) {}

		// start drawing...
		while (row < (height - 40)) {

			prevOffset++;

			// The terminator flushes the last row and sets row past the limit to end the loop.
			if (soraData[prevOffset] == 0) {
				drawLine(g, line, lineLength - 1, joinAt, row);
				row = height;
				continue;
			}

			// At a boundary: find the next one, stepping over both bytes of a number pair. Then
			// measure the word as glyphWidth for a leading number plus 8 px per non-mark byte.
			if (prevOffset == curOffset) {
				for (nextOffset = (soraData[curOffset] == 1 || soraData[curOffset] == 2 ? curOffset + 2
						: curOffset + 1); (soraData[nextOffset] & 0xff) >= 160; nextOffset++) {}

				curOffset = nextOffset;

				// calc. word width
				int wordWidth = 0, atx;

				if (soraData[prevOffset] == 1 || soraData[prevOffset] == 2) {
					wordWidth += glyphWidth(prevOffset);
					atx = prevOffset + 2;
				} else
					atx = prevOffset;

				for (; atx < nextOffset; atx++)
					if ((soraData[atx] & 0xff) < 240)
						wordWidth += 8;

				// Wraps before the word only if the row already holds something, fewer than 9 px
				// would remain, and the word fits on an empty row; a longer word is broken by
				// bytes instead. With width 176, space 40 and a 40-px word: 0 < 9 and 171 - 40 >=
				// 9, so it wraps.
				if (space < width - 5 && space - wordWidth < 9 && width - 5 - wordWidth >= 9) { // if word doesn't fit, go line here
					// When the word starts with a number whose box still fits with 8 px to spare,
					// and both its bytes fit in line[], that number stays at the end of this line.
					if ((soraData[prevOffset] == 1 || soraData[prevOffset] == 2)
							&& space >= glyphWidth(prevOffset) + 8 && lineLength < maxLineBytes - 1) { // fill with number

						// draw line
						space = width - 5;

						// Both pair bytes are copied together so drawLine sees the marker and its
						// value side by side.
						line[lineLength++] = soraData[prevOffset];

						line[lineLength++] = soraData[++prevOffset];

						drawLine(g, line, lineLength - 1, joinAt, row);

						lineLength = 0;
						joinAt = 0;
						row += 24;
						continue;
					}

					// draw line- by backing up
					drawLine(g, line, lineLength - 1, joinAt, row);

					space = width - 5;
					lineLength = 0;
					joinAt = 0;
					row += 24;
					// Steps back so the same boundary byte is read again on the new row. curOffset
					// has already moved on, so the word is not measured twice, and a leading space
					// is dropped by the next check.
					prevOffset--;
					continue;
				}
			}

			// Spaces at the start of a row are skipped.
			if (space == width - 5 && soraData[prevOffset] == 32)
				continue;

			// A number pair needs its width plus 1 px and two buffer slots; if those are missing,
			// the row is flushed and the pair is retried on the next row.
			if (soraData[prevOffset] == 1 || soraData[prevOffset] == 2) {

				if (space >= glyphWidth(prevOffset) + 1 &&
						lineLength < maxLineBytes - 1) {
					space -= glyphWidth(prevOffset);

					line[lineLength++] = soraData[prevOffset];

					prevOffset++;

					line[lineLength++] = soraData[prevOffset];

					// A row is flushed once less than 9 px remain, since an 8-px glyph would not
					// fit, or once the buffer is full.
					if (space < 9 || lineLength >= maxLineBytes) {
						drawLine(g, line, lineLength - 1, joinAt, row);
						space = width - 5;
						row += 24;
						joinAt = 0;
						lineLength = 0;
					} // else continue
				} else {
					// draw line - by backing up
					drawLine(g, line, lineLength - 1, joinAt, row);
					space = width - 5;
					row += 24;
					joinAt = 0;
					lineLength = 0;
					prevOffset--;
				}

				continue;
			}

			if (soraData[prevOffset] != 0) { // skip ayat separators

				// The shaped code is stored rather than the raw byte, so drawLine draws it as it
				// is.
				line[lineLength++] = (byte) resolveByteForm(prevOffset, soraData,
						joined);

				if (joined[0]) {
					// Records the index just past the joining glyph; drawLine inserts fillers
					// there.
					joinAt = lineLength;
				}

				// Marks take no width.
				if ((soraData[prevOffset] & 0xff) < 240)
					space -= 8;

				if (space < 9 || lineLength >= maxLineBytes) { // draw line

					drawLine(g, line, lineLength - 1, joinAt, row);

					space = width - 5;
					row += 24;
					joinAt = 0;
					lineLength = 0;
				}
			}

		}// end loop

		// pointerPressed treats taps at or below this y as the footer.
		final int footerY = height - 17;

		//////////////////////// DRAW FOOTER ///////////////////////////////////

		//line above the string

		g.setColor(0x000000);

		// A rectangle of height 0 renders as a one-pixel horizontal line.
		g.drawRect(6, footerY - 1, width - 6, 0);

		// sora number

		drawNumber(g, width - 16, footerY, currentSora + 1);

		// Wider screens leave room for four fixed glyphs to the right of the sora name.
		int wordStartX = (width > 148 ? width - (16 + 60) : width - 32);

		if (width > 148) {
			drawGlyph(g, width - 16 - 20, footerY, (short) 194);
			drawGlyph(g, width - 16 - 20 - 8, footerY, (short) 228);
			drawGlyph(g, width - 16 - 36, footerY, (short) 192);
			drawGlyph(g, width - 16 - 44, footerY, (short) 179);
		}

		drawWord(g, wordStartX, footerY, currentSora);

		// The bar runs from page 0 to the last page index of the open sora.
		scrollBar.maxValue = readingPageStarts[0];
		scrollBar.currentValue = readingPage;
		scrollBar.drawScrollBar(g);

	}

	/**
	 * Both press and repeat go through handleKey, so a held key keeps paging or moving.
	 */
	public final void keyPressed(final int keyCode) {
		handleKey(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	/**
	 * On the title screen, digit keys 1 to 3 open a bookmark and any other key opens the list.
	 * Elsewhere game actions are handled first and return, so only keys that map to none of them
	 * reach the bookmark digits at the end.
	 */
	private void handleKey(final int keyCode) {

		if (screenMode == 0) {
			if (keyCode == '1')
				loadBookmark(1);
			else if (keyCode == '2')
				loadBookmark(2);
			else if (keyCode == '3')
				loadBookmark(3);
			else {
				screenMode = 1;
				repaint();
			}

			return;
		}

		final int gameAction = getGameAction(keyCode);

		if (screenMode == 1) {

			switch (gameAction) {

				case Canvas.UP:

					// List rows start at y = 32 and are 16 px apart. Above the top row, the cursor
					// goes to the bottom row of the previous page, or from page 0 to the last row
					// of the final page.
					if (cursorRowY > 32) {
						cursorRowY -= 16;
						needsClear = true;
						repaint();

					} else {

						// A page change clears needsClear, also after a cursor move not painted yet,
						// so paint redraws the whole list.
						needsClear = false;
						if (pageIndex > 0) {
							// go up to last aya of previous page
							pageIndex--;
							cursorPrevX = cursorX;
							cursorPrevY = cursorRowY = maxRowY;
							repaint();
						} else {
							// go to last aya of last page
							pageIndex = (byte) listPageStarts[0];
							cursorPrevX = cursorX;
							cursorPrevY = cursorRowY = lastRowY;
							repaint();
						}

					}

					return;

				case Canvas.LEFT:
				case Canvas.RIGHT:
					if (width >= 176) {
						// Toggles between the right column at width - 7 and the left column at
						// width/2 - 7; narrow screens have one column.
						cursorX = (cursorX == width - 7 ? (width >> 1) - 7 : width - 7);
						needsClear = true;
						repaint();
					}

					return;

				case Canvas.FIRE:
				case Canvas.GAME_A:
				case Canvas.GAME_B:

					openSelected();

					return;

				case Canvas.DOWN:
					// The lowest allowed row is maxRowY, or lastRowY on the final page, which may
					// be partial.
					if ((pageIndex != listPageStarts[0] && cursorRowY < maxRowY)
							|| (pageIndex == listPageStarts[0] && cursorRowY < lastRowY)) {
						cursorRowY += 16;
						needsClear = true;
						repaint();

					} else {

						needsClear = false;
						if (pageIndex < listPageStarts[0]) {
							// go to first aya of next page
							pageIndex++;
							cursorPrevX = cursorX;
							cursorPrevY = cursorRowY = 32;
							repaint();
						} else {
							// Past the end of the final page the list wraps to the top of page 0.
							pageIndex = 0;
							cursorPrevX = cursorX;
							cursorPrevY = cursorRowY = 32;
							repaint();
						}

					}

					return;

			}

		} else { // reading mode

			switch (gameAction) {
				case Canvas.UP:
				case Canvas.RIGHT:

					// Going back from page 0 opens the previous sora; sora 0 at page 0 does
					// nothing.
					if (readingPage > 0) {
						readingPage--;
						repaint();
					} else if (currentSora > 0) {
						loadSora(currentSora - 1);
						// loadSora reset readingPage to 0; this moves it to the last page.
						if (readingPage < readingPageStarts[0])
							readingPage = readingPageStarts[0];
						repaint();
					}

					return;

				case Canvas.LEFT:
				case Canvas.DOWN:

					// Going forward from the last page opens the next sora at page 0; nothing
					// follows sora index 113.
					if (readingPage < readingPageStarts[0]) {
						readingPage++;
						repaint();
					} else if (currentSora < 113) {
						loadSora(currentSora + 1);
						repaint();
					}

					return;

				case Canvas.FIRE:
				case Canvas.GAME_A:
				case Canvas.GAME_B:

					// Fire and both game keys return to the list without unloading the sora.
					screenMode = 1;
					repaint();
					return;
			}

		}

		// we pre-processed the game keys, now UI service keys
		if (keyCode == '1')
			loadBookmark(1);
		else if (keyCode == '2')
			loadBookmark(2);
		else if (keyCode == '3')
			loadBookmark(3);

	} //end handleKey

	/**
	 * In the list a tap selects a row and column and opens that sora at once; on the title it
	 * opens the list. In reading, a tap on the footer returns to the list, the lower half pages
	 * forward and the upper half pages back.
	 */
	protected final void pointerPressed(final int x, final int y) {

		if (screenMode == 1) {

			//Verify vertical location, and columns for narrow screens
			if (y < 32 || y > maxRowY + 15 || x > width - 8 ||
					(pageIndex == listPageStarts[0] && y > lastRowY + 15) ||
					(((x > (width >> 1) - 8) && (x < width - 104)) ||
					((x > 0) && (x < (width >> 1) - 104))))
				return;

			// On wide screens the tapped half picks the column; otherwise only the right column
			// exists.
			cursorPrevX = cursorX = (x < (width >> 1) && width >= 176 ? (width >> 1) - 7 :
				width - 7);

			// For example y = 75 snaps to row 64.
			cursorPrevY = cursorRowY = (y >> 4) << 4; // snap to a 16-pixel row

			openSelected();

			return;

		} else {

			if (screenMode == 0) {
				screenMode = 1;
				repaint();
				return;
			}
		}

		if (screenMode == 2) {
			if (y >= height)
				return;

			if (y >= height - 17) { // pressed on footer (back to the sora list)
				screenMode = 1;
				repaint();
			} else if (y >= height / 2) { // pressed on bottom of screen
				if (readingPage < readingPageStarts[0]) {
					readingPage++;
					repaint();
				} else if (currentSora < 113) {
					loadSora(currentSora + 1);
					repaint();

				}
			} else { // pressed on top
				// At page 0 of sora 0 nothing changes, so no repaint is requested.
				if (readingPage > 0)
					readingPage--;
				else if (currentSora > 0) {
					loadSora(currentSora - 1);
					if (readingPage < readingPageStarts[0])
						readingPage = readingPageStarts[0];
				} else
					return;

				repaint();
			}

		}

	}

	// Computes the screen-dependent layout, the sora list pages and the scroll bar
	final void layoutScreen() {

		// Must run once the canvas knows its size, before the list or reading view is painted,
		// because loadSora's page computation and paint both use these values.
		width = getWidth();
		height = getHeight();

		// For example width 176 gives a 54-byte row buffer.
		maxLineBytes = (width >> 2) + 10;
		// The cursor starts at the first row of the right column.
		cursorX = width - 7;
		cursorPrevX = cursorX;
		cursorRowY = 32;
		cursorPrevY = 32;

		// init scroll bar
		scrollBar = new ScrollBar(0, 0, 6, height);

		// rows below the 32-pixel header
		linesPerPage = (((height - 32) >> 4));

		// Height 208 gives 11 rows, so maxRowY = 16 + 176 = 192, the y of row 11 when row 1 sits
		// at 32. On a wide screen the page then holds 22 names.
		maxRowY = 16 + 16 * (linesPerPage);
		if (width >= 176)
			linesPerPage <<= 1;

		// 114 % 22 = 4 names left for the last page, which fill 2 rows in two columns, so lastRowY
		// = 16 + 32 = 48.
		lastRowY = (114 % linesPerPage == 0 ? maxRowY : 16 +
			16 * (114 % linesPerPage / (width >= 176 ? 2 : 1)));

		//calculate page starts
		listPageStarts = new int[1 + 114 / linesPerPage];
		// listPageStarts[0] is the last page index: 114 / 22 = 5, so pages run 0 to 5. An exact
		// division leaves no partial page, hence the minus 1.
		listPageStarts[0] = (114 % linesPerPage == 0 ? 114 / linesPerPage - 1 : 114 / linesPerPage);

		// Every linesPerPage separators, the offset just past the last one is recorded as the
		// start of the next page.
		int line_counter = 0, pageCounter = 1;

		for (int i = 0; glyphCodes[i] != 0; i++) {

			if (glyphCodes[i] == 42) {
				line_counter++;
				if (line_counter == linesPerPage) {
					line_counter = 0;
					listPageStarts[pageCounter++] = (i + 1);
				}
			}
		}

		// Requests a repaint so the new layout is drawn.
		repaint();
	}

	//load sora into soraData
	private void loadSora(final int at) {

		// Reopening the current sora only switches to reading mode and keeps readingPage.
		if (at == currentSora) {
			screenMode = 2;
			return;
		}

		InputStream is = null;

		// Sized from the table read in the constructor; the single read below must fill it
		// completely.
		final byte[] data = new byte[soraSizes[at]];

		int len = 0;

		try {

			is = getClass().getResourceAsStream("/data/"
					+ (at + 1) + ".dat");

			len = is.read(data);
			is.close();
			// On any failure, the previous soraData, currentSora and screenMode stay as they were.
			if (len < soraSizes[at]) {
				showError("Error reading from data file!");
				return;
			}

		} catch (final Exception ex) {
			if (is != null)
				try {
					is.close();
				} catch (final IOException e) {}
			showError("Cannot find data file!");
			return;
		}

		// The data, position and pages are replaced only after a successful load.
		soraData = data;
		currentSora = at;
		viewStart = 0;
		readingPage = 0;

		// Uses width and height, so layoutScreen must have run.
		computePageStarts();

		screenMode = 2;

	}

	//load sora into soraData without touching the view
	private int probeSora(final int at) {

		// Loads a sora for searching only. readingPageStarts, viewStart and readingPage stay as they
		// are, so the caller reloads the open sora afterwards. Returns -1 for a missing or short
		// file.
		if (at == currentSora)
			return 0;

		InputStream is = null;

		final byte[] data = new byte[soraSizes[at]];

		int len = 0;

		try {

			is = getClass().getResourceAsStream("/data/"
					+ (at + 1) + ".dat");

			len = is.read(data);
			is.close();

			if (len < soraSizes[at]) {
				return -1;
			}

		} catch (final Exception ex) {
			if (is != null)
				try {
					is.close();
				} catch (final IOException e) {}

			return -1;
		}

		// currentSora is set so searchBytes records matches under this sora.
		soraData = data;
		currentSora = at;

		return 0;

	}

	/**
	 * Fills readingPageStarts[1..] with the soraData offset where each later page begins, and
	 * readingPageStarts[0] with the last page index. readingPageStarts holds at most 999 page
	 * starts.
	 */
	private void computePageStarts() {

		// Mirrors paint's wrapping without drawing anything; lineLength counts bytes so rows flush
		// exactly when paint's buffer would.
		int space = width - 5, row = 6, prevOffset = -1, curOffset = 0, nextOffset = 0, at = 0, pageCounter = 0, lineLength = 0;

		// Only the first page starts below the title; later pages reset row to 6.
		if (currentSora != 8) // sora index 8 has no title header
			row = 34;

		//find each page offset
		while (true) {

			// Finds the first word boundary of each page, as paint does from viewStart.
			for (curOffset = prevOffset + 1; (soraData[curOffset] & 0xff) >= 160; curOffset++) {}

			// start/continue drawing...
			while (row < (height - 40)) {

				prevOffset++;

				if (soraData[prevOffset] == 0) {

					// The text ended inside this page, so it is the last one.
					readingPageStarts[0] = pageCounter;
					return;
				}

				// at a word start: wrap if the word doesn't fit
				if (prevOffset == curOffset) {
					for (nextOffset = (soraData[curOffset] == 1 || soraData[curOffset] == 2 ? curOffset + 2
							: curOffset + 1); (soraData[nextOffset] & 0xff) >= 160; nextOffset++) {}

					curOffset = nextOffset;

					// calc. word width
					int wordWidth = 0;

					at = prevOffset;

					if (soraData[at] == 1 || soraData[at] == 2) {
						wordWidth += glyphWidth(at);
						at++;
						at++;
					}

					for (; at < nextOffset; at++)
						if ((soraData[at] & 0xff) < 240)
							wordWidth += 8;

					if (space < width - 5 && space - wordWidth < 9 && width - 5 - wordWidth >= 9) {

						// Same wrap test as paint. A number pair that still fits ends the row, and
						// prevOffset skips its value byte; otherwise prevOffset backs up so the
						// boundary is read again on the new row.
						row += 24;

						if ((soraData[prevOffset] == 1 || soraData[prevOffset] == 2) &&
								space >= glyphWidth(prevOffset) + 8 && lineLength < maxLineBytes - 1) {
							space = width - 5;
							prevOffset++;
						} else {
							space = width - 5;
							prevOffset--;
						}
						lineLength = 0;

						continue;
					}
				}

				if (space == width - 5 && soraData[prevOffset] == 32)
					continue;

				if (soraData[prevOffset] == 1 || soraData[prevOffset] == 2) {
					// A pair adds 2 bytes and its glyphWidth, as paint buffers it.
					if (space >= glyphWidth(prevOffset) + 1 && lineLength < maxLineBytes - 1) {
						space -= glyphWidth(prevOffset);
						prevOffset++;
						lineLength += 2;
						if (space < 9 || lineLength >= maxLineBytes) {
							space = width - 5;
							row += 24;
							lineLength = 0;
						}
					} else {
						space = width - 5;
						row += 24;
						lineLength = 0;
						prevOffset--;
					}

					continue;
				}

				if (soraData[prevOffset] != 0) { // skip ayat separators

					// Only non-mark bytes consume 8 px, but every byte takes a buffer slot.
					if ((soraData[prevOffset] & 0xff) < 240)
						space -= 8;
					lineLength++;

					if (space < 9 || lineLength >= maxLineBytes) {
						space = width - 5;
						row += 24;
						lineLength = 0;
					}

				}

			}// end loop

			// If the page ends right at the terminator, no empty trailing page is added.
			if (soraData[prevOffset + 1] == 0) { //skip if last line ends at page end && the page is the last page

				readingPageStarts[0] = pageCounter;
				return;
			}

			// append to readingPageStarts[]
			readingPageStarts[++pageCounter] = prevOffset + 1;

			// reset and access next page
			space = width - 5;
			row = 6;

		}

	}

	// at is the last index used in line; joinAt > 0 pads the line with filler glyphs at that index; row is the y-offset
	private void drawLine(final Graphics g, final byte[] line, int at, final int joinAt, final int row) {

		// x is the right edge of the next glyph. The trim loop drops trailing 0 bytes and spaces,
		// but keeps a 0x20 that is the value byte of a number pair, that is one preceded by 1 or
		// 2.
		int x = width - 5;

		///////// trim left //////

		while (at >= 0 && (line[at] == 0 || (line[at] == 0x20 && (line[at - 1] & 0xff) > 2)))
			at--;

		if (at < 0)
			return;

		////// Join support: pad the line to fill its width ///////

		int fillers = 0, parts = 0;

		// Counts the 8-px cells used so a joined row can be padded out to the full width.
		if (joinAt > 0) {

			// count parts first then move
			for (int i = 0; i <= at; i++) {

				// if number
				if (line[i] == 1 || line[i] == 2) {
					// A one-digit number takes one cell; any other number takes two.
					parts += (line[i] == 1 && (line[i + 1] & 0xff) < 10 ? 1 : 2);
					i++;
					continue;
				}

				// marks (codes >= 240) take no width
				if ((line[i] & 0xff) < 240)
					parts++;

			}

			// Free cells minus one: with width 176, 171 >> 3 = 21, so 15 used cells leave 5
			// fillers. Padding is dropped if it would overflow the buffer or if none fits.
			fillers = (width - 5 >> 3) - parts - 1;

			if (fillers + at >= maxLineBytes || fillers <= 0)
				fillers = 0;

		} else
			fillers = 0;

		// first move data
		if (fillers > 0) {

			// Copies from the end backwards so no byte is overwritten before it moves.
			for (int i = at; i >= joinAt; i--) {
				line[i + fillers] = line[i];
			}

			// then put filler glyphs
			for (int i = joinAt; i < joinAt + fillers; i++) {
				// Each gap slot gets the fixed filler code 0xd4.
				line[i] = (byte) 0xd4;

			}
		}

		// Draws right to left. Marker 2 adds 255 to its value, so the pair 2, 10 draws 265.
		for (int i = 0; i <= at + fillers; i++)
			if (line[i] == 1) {
				drawNumberBox(g, x, row, line[i + 1] & 0xff);
				x -= ((line[i + 1] & 0xff) < 10 ? 8 : 16);
				i++;

			} else if (line[i] == 2) {
				drawNumberBox(g, x, row, (line[i + 1] & 0xff) + 255);
				i++;
				x -= 16;

			} else if ((line[i] & 0xff) >= 240) {
				final short code = (short) (line[i] & 0xff);

				// Marks are placed relative to the glyph just drawn, because x has already moved
				// past it; each code gets its own vertical offset, and a mark following 0xfa sits
				// higher.
				if ((code == 0xf8) || (code == 0xf3))
					drawGlyph(g, x + 6, row + 4, code);
				else if (code == 0xfa)
					drawGlyph(g, x + 9, row - 3, code);
				else if ((i > 0) && (code != 0xf0) && ((line[i - 1] & 0xff) == 0xfa))
					drawGlyph(g, x + 5, row - 6, code);
				else if (code == 0xf6)
					drawGlyph(g, x + 6, row - 5, code);
				else
					drawGlyph(g, x + 6, row - 4, code);
			} else {
				drawGlyph(g, x, row, (short) (line[i] & 0xff));
				x -= 8;
			}

	}

	// opens the sora under the cursor, or returns to the sora list
	public final void openSelected() {

		// Outside the list, this returns to the list instead.
		if (screenMode != 1) {
			screenMode = 1;
			repaint();
			return;
		}

		int sora = 0;

		if (width >= 176) {
			// Two names per 16-px row, the right column first: row 32 on the right is entry 0, on
			// the left entry 1, and row 48 on the left entry 3.
			sora = ((cursorRowY - 32) >> 3) + 1 - (cursorX > (width >> 1) - 7 ? 1 : 0); // 4_row or 2_col

		} else
			sora = ((cursorRowY - 32) >> 4); // 2_row who has 1_col

		// Adds the entries on earlier pages.
		sora += pageIndex * linesPerPage;

		loadSora(sora);
		repaint();

	}

	/**
	 * Records 1 to 3 of PQbookmark each hold 3 bytes: the sora index, then readingPage low and high
	 * byte. A negative sora marks an unset slot; a sora above 113 is ignored.
	 */
	public final void loadBookmark(final int num) {

		byte[] bm = null;

		try {
			// Opening without create fails if the store does not exist; any failure here is
			// reported as an unset bookmark.
			final RecordStore rs = RecordStore.openRecordStore("PQbookmark", false);
			bm = rs.getRecord(num);
			rs.closeRecordStore();
		} catch (Exception e) {
			showError("Bookmark " + num + " not set!");
			return;
		}

		if (bm[0] < 0) {
			showError("Bookmark " + num + " not set!");
			return;
		}

		if (bm[0] > 113)
			return;

		final int sora = bm[0];
		// The page is stored low byte first.
		int page = (bm[1] & 0xff) + ((bm[2] & 0xff) << 8);

		loadSora(sora);

		// The page is applied only if the load put the canvas in reading mode and the page exists;
		// otherwise the page loadSora left stays.
		if (screenMode == 2 && page <= readingPageStarts[0])
			readingPage = page;

		repaint();

	}

	/**
	 * Stores the open sora and page in slot num; record ids start at 1.
	 */
	public final void saveBookmark(final int num) {

		// Only a reading position can be saved.
		if (screenMode != 2)
			return;

		final byte[] bm = new byte[3];
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("PQbookmark", true);
			// A new store is first filled with -1 records, so setRecord finds slots 1 to 3 and
			// loadBookmark reads unset ones as negative.
			if (rs.getNumRecords() < 3) {

				bm[2] = bm[1] = bm[0] = -1;

				for (int i = rs.getNumRecords(); i <= 3; i++) {
					rs.addRecord(bm, 0, bm.length);
				}

			}
			// save bookmark
			bm[0] = (byte) currentSora;
			// currentSora fits a byte at 0..113; readingPage is split into two bytes, matching
			// loadBookmark.
			bm[1] = (byte) readingPage;
			bm[2] = (byte) (readingPage >> 8);
			rs.setRecord(num, bm, 0, bm.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (final Exception e2) {}
			showError("Cannot save bookmark (not enough space?)");
			return;
		}

		showInfo("Bookmark " + num + " is set.");
	}

	/**
	 * Goes to the first list page, with the cursor on its first entry, or to the first page of the
	 * open sora.
	 */
	public final void goStart() {

		if ((screenMode == 1) && (pageIndex != 0)) {
			pageIndex = 0;
			cursorX = width - 7;
			cursorPrevX = cursorX;
			cursorRowY = 32;
			cursorPrevY = 32;
			repaint();

		} else if ((screenMode == 2) && (readingPage != 0)) {
			readingPage = 0;
			repaint();
		}

	}

	/**
	 * Goes to the last list page, or to the last page of the open sora. In the list the cursor
	 * goes to the last row, in the left column on wide screens.
	 */
	public final void goEnd() {

		if ((screenMode == 1) && (pageIndex != listPageStarts[0])) {

			pageIndex = (byte) listPageStarts[0];
			cursorPrevY = cursorRowY = lastRowY;
			cursorPrevX = cursorX = (width >= 176 ? width / 2 - 7 : width - 7);

			repaint();
		} else if ((screenMode == 2) && (readingPage != readingPageStarts[0])) {
			readingPage = readingPageStarts[0];
			repaint();
		}

	}

	/**
	 * If the icon fails to load, the alert is shown without it.
	 */
	public final void showAbout() {

		Image app = null;
		try {
			app = Image.createImage("/images/icon.png");
		} catch (IOException e) {}

		final Alert a = new Alert("About Pocket Quran", "J2ME Pocket Quran v0.97b \nBy Alex Writer \nwww.app.example", app, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);

		display.setCurrent(a);

	}

	/**
	 * Asks for an aya number of up to 3 digits; the Ok command is handled in commandAction.
	 */
	public final void showGoto() {

		if (screenMode != 2) {
			showInfo("Choose a Sora first.");
			return;
		}

		final Form f = new Form("Goto Aya");

		gotoField = new TextField("Enter Aya number:", "", 3, TextField.NUMERIC);

		f.append(gotoField);

		f.addCommand(okCommand);
		f.addCommand(cancelCommand);

		f.setCommandListener(this);

		display.setCurrent(f);

	}

	/**
	 * Handles Cancel from every dialog, Search from the keyboard, Ok from the goto form and Goto
	 * from the results screen.
	 */
	public final void commandAction(final Command c, final Displayable s) {

		if (c == cancelCommand) {
			display.setCurrent(this);
			return;
		} else if (c == searchCommand) {

			// first get text to search for
			final byte[] text = searchScreen.textBuffer;

			// An empty search text returns to the reading screen.
			if (text[0] == 0) {
				display.setCurrent(this);
				return;
			}

			// show the searching state while the search runs
			searchScreen.state = 3;
			searchScreen.repaint();
			searchScreen.serviceRepaints();
			searchScreen.state = 0;

			if (searchScreen.searchAll) { // search all Qur'an selected

				// The whole-text search replaces soraData and currentSora, so both view values are
				// saved here first.
				final int activeSora = currentSora;
				final int mode = screenMode;

				boolean concluded = false;

				if ((text != null) && (text[0] != 0)) {

					matchCount = 0;

					for (int soraNo = 0; soraNo < 114 && !concluded; soraNo++) {

						// The first sora that fails to load ends the scan; later soras are not
						// searched.
						if (probeSora(soraNo) == -1) {
							concluded = true;
							continue;
						}

						searchBytes(text);
						// Stops once the match arrays are full.
						if (matchCount == 100)
							concluded = true;
					}

					// probeSora replaced soraData, so the sora that was open is reloaded.
					// readingPageStarts was never touched, so its pages still fit.
					if (activeSora >= 0)
						probeSora(activeSora);

					// If no sora was open, currentSora goes back to -1 while soraData keeps the
					// last sora probed.
					currentSora = activeSora;
					screenMode = mode;

				}

			} else { // search current Sora only
				matchCount = 0;
				searchBytes(text);
			}

			if (matchCount == 0) {
				showInfo("Not found!");
			} else {
				// A new results screen is built for each successful search.
				resultsScreen = new ResultsCanvas(this);
				resultsScreen.addCommand(gotoCommand);
				resultsScreen.addCommand(cancelCommand);
				display.setCurrent(resultsScreen);
				resultsScreen.setCommandListener(this);
				resultsScreen.resetLayout(true);
			}

		} else if (c == okCommand) {

			if (screenMode != 2)
				return;

			int wantedAya = 0;
			try {
				// Non-numeric or empty input leaves 0, which the range check rejects.
				wantedAya = Integer.parseInt(gotoField.getString());
			} catch (Exception e) {}

			if (!(wantedAya >= 1 && wantedAya <= 300)) {
				showError("Invalid Ayah number.");
				return;
			}

			int from = 0;

			byte code = 1;

			// Values above 255 are stored as marker 2 with value - 255, so 260 is looked up as the
			// pair 2, 5.
			if (wantedAya > 255) {
				wantedAya -= 255;
				code = 2;
			}

			// Scans, stepping over number pairs, until the marker pair is found or the terminating 0 is reached.
			while (soraData[from] != code ||
					(soraData[from + 1] & 0xff) != wantedAya) {
				// Number pairs are stepped over as two bytes, so a value byte is never mistaken
				// for a marker.
				if (soraData[from] != 0)
					from += ((soraData[from] & 0xff) > 2 ? 1 : 2);
				else {
					showError("Invalid Ayah number.");
					return;
				}
			}

			//OK it is in this sora, lets jump!
			jumpToAyah(currentSora, from);
			return;
		} else if (c == gotoCommand) {

			// The results screen acts on its current selection.
			resultsScreen.selectItem();
		}
	}// end commandActon()

	/**
	 * Opens the search keyboard; searching the current sora requires one to be open.
	 */
	public final void showSearch(final boolean searchAll) {

		if (!searchAll && screenMode != 2) {
			showInfo("Choose a Sora first.");
			return;
		}

		//Init search dialog

		searchScreen = new ArabicKeyboard(this, searchAll);

		searchScreen.addCommand(searchCommand);
		searchScreen.addCommand(cancelCommand);

		display.setCurrent(searchScreen);

		searchScreen.setCommandListener(this);

		searchScreen.width = searchScreen.getWidth();
		searchScreen.height = searchScreen.getHeight();

		// Centres a 158-px keyboard layout on wider screens.
		searchScreen.offsetX = (searchScreen.width <= 158 ? 0 :
			searchScreen.width / 2 - 79);

		// One 8-px cell per character, less one, capped at 29; width 176 allows 21.
		searchScreen.maxLength = (searchScreen.width / 8 - 1 < 29 ? searchScreen.width / 8 - 1 : 29);

		searchScreen.repaint();

	}

	private static boolean bytesMatch(final byte b1, final byte b2) {

		// the codes 0xaf, 0xa5, 0xa7 and 0xaa match each other
		boolean same = (b1 == b2);

		// Two different bytes still match when both are among the four codes 0xaf, 0xa5, 0xa7,
		// 0xaa.
		if (!same && (b1 == (byte) 0xaf || b1 == (byte) 0xa5 || b1 == (byte) 0xa7 || b1 == (byte) 0xaa)
				&& (b2 == (byte) 0xaf || b2 == (byte) 0xa5 || b2 == (byte) 0xa7 || b2 == (byte) 0xaa))
			same = true;

		return same;
	}

	private void searchBytes(final byte[] search) {

		// i1 is the scan position in soraData. Matches are appended at matchCount, so one sora
		// after another can be searched into the same arrays.
		int i1 = 0;
		boolean done = false;

		if ((search == null) || search[0] == 0)
			return;

		while (!done) {

			// code -> next position matching the first search byte
			while (soraData[i1] != 0 && !bytesMatch(soraData[i1], search[0]))
				i1 += ((soraData[i1] & 0xff) > 2 ? 1 : 2);

			if (soraData[i1] == 0)
				return;

			// compare the rest, skipping marks (codes >= 240)
			int i2 = 1;
			// After the first byte matches, the rest is compared from the next byte on. Marks in
			// the text are skipped, but marks in the search text are not.
			i1++;
			int pos = i1;
			boolean mismatch = false;

			while (!mismatch && search[i2] != 0 && soraData[pos] != 0) {

				if ((soraData[pos] & 0xff) >= 240) {
					pos++;
					continue;
				}

				if (!bytesMatch(search[i2], soraData[pos])) {
					mismatch = true;
					continue;
				}

				i2++;
				pos++;
			}

			// full match: store result
			if (search[i2] == 0) {
				// The stored offset is i1, which already points one byte past the first matched
				// character.
				matchSoras[matchCount] = (short) currentSora;
				matchOffsets[matchCount] = i1;
				final int start = i1;

				// find the aya number following the match
				while ((soraData[i1] & 0xff) > 2)
					i1++;

				// The aya number is the next number pair at or after the match position.
				matchAyahs[matchCount++] = (short) (soraData[i1] == 1 ? soraData[i1 + 1] & 0xff
						: (soraData[i1 + 1] & 0xff) + 255);
				i1 = start;

				// After a match the scan resumes past the compared part; after a mismatch it
				// resumes one byte past the first matched character.
				if (matchCount >= 100)
					done = true;
				else
					i1 += i2;
			}
		} // loop: nextStart
	}

	/**
	 * Draws the name of sora index i leftward from x, 8 px per glyph, and returns the x just left
	 * of the last glyph.
	 */
	final int drawWord(final Graphics g, int x, final int y, int i) {

		i = lineStarts[i];

		while (glyphCodes[i] != 42 && glyphCodes[i] != 0) {

			drawGlyph(g, x, y, resolveShortForm(i, glyphCodes, null));
			i++;
			x -= 8;

		}

		return x;
	}

	/**
	 * Opens the sora in reading mode, then picks the page whose range holds wantedPos. With starts
	 * 300 and 650 for pages 1 and 2, position 400 stops at page 2's start and shows page 1; a
	 * position past every start shows the last page.
	 */
	final void jumpToAyah(final int fromSora, final int wantedPos) {

		// display the reading screen
		display.setCurrent(this);
		loadSora(fromSora);

		// jump to this sora ayah

		for (int i = 1; i <= readingPageStarts[0]; i++) {
			if (wantedPos < readingPageStarts[i]) {
				readingPage = i - 1;
				repaint();
				return;
			}
		}

		// if still not jumped
		readingPage = readingPageStarts[0];
		repaint();

	}

	/**
	 * Shows the results of the last search again without searching.
	 */
	final void showResults() {
		if (resultsScreen == null) {
			showError("No results..");
			return;
		}

		display.setCurrent(resultsScreen);
		resultsScreen.resetLayout(false);
	}

}// end class
