/*
 * Draws text with a bitmap font whose per-glyph metrics come from a packed resource, lays that
 * text out into rows for a scrolling page, shows a loading bar, runs a nested menu and moves small
 * values through a byte buffer kept in a record store. All state is static. init must run first so
 * the host canvas and font table exist. Then setupLayout, setupProgress or setupMenu fills the
 * fields that the matching draw and run methods read. The run loops block the caller, react to
 * keyCode as set by onKey or setKey, and repaint through the host on each frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
{
	// Bitmap-font text drawing, scrolling text pages, the loading bar, menus and record-store helpers.

	static int widestRow = -1;
	static long lastTime;
	/**
	 * True once a run loop has acted on keyCode; setKey and onKey clear it, and releaseKey reads
	 * it to decide whether the key may be dropped.
	 */
	static boolean keyHandled;
	/**
	 * Set by releaseKey when a key is released before any loop handled it, so runLoop still acts
	 * on that key once and then clears it.
	 */
	static boolean keyPending;
	static GameCanvas host = null;
	static int keyCode, y;
	static int lastCursor, menuX, left, top, height;

	static int menuBaseY, menuY;
	/**
	 * maxLines caps how many rows one layout can hold, because lineRows is sized to it and setRow
	 * indexes it directly.
	 */
	static int maxLines = 100, pageCount = 1, rowLength = 8, filledCells;

	static int padding = 2;
	/**
	 * lineRows[r] holds height, first and last char index, alignment, width, marker and y for row
	 * r; row 0's height slot ends up holding the total text height. pageRanges[p] holds the first
	 * and last row of page p.
	 */
	static int[][] lineRows, pageRanges;
	static int rowCount, slideTicks, currentRow, firstRow, rowOffset, endRow, rowStep;
	public static int charSpacing = 0;
	public static int lineGap = 1;
	static int topPad, lineHeight, lineBaseHeight, menuWidth;
	static int screenWidth, screenHeight;
	static int barWidth;
	static int scrollOffset;
	/**
	 * Six rows of 97 glyph slots: atlas x, atlas y, width, height, x offset and offset above the
	 * baseline. Slot 96 stays zero and is used for every unmapped character.
	 */
	private static byte[][] glyphTable;
	static char[] chars;
	public static Image fontImage = null;

	static boolean showScrollbar;
	static long frameStart, frameEnd;
	static boolean wrap, atEnd;
	static int pageIndex = 0;
	static long lastKeyTime;
	static int titleSpace;
	static int scrollStep = 0;
	static int rightPad, halfLine;
	static int maxTextWidth;
	static int cellWidth, startX, progress, cnvHeight;
	/**
	 * busy makes onKey ignore input while auto-scrolling; dirty asks drawProgress for one full
	 * redraw before it draws cells incrementally.
	 */
	static boolean busy, dirty;

	/**
	 * Four flags set by completing the key sequence in onKey; only setupLayout allocates the array
	 * and clearTables drops it.
	 */
	static boolean[] flags;
	static int scrollbarWidth, viewHeight, textWidth, centerX;
	static int x, width, leftPad, firstOffset, bottomPad, trackHeight, barHeight, barTotal;
	/**
	 * Record data: writeBytes appends at bufferPos, and the read methods step bufferPos backwards,
	 * so values come out last-written first.
	 */
	static byte[] recordBuffer;
	static int bufferPos, defaultFontHeight = 6, defaultGap = 2;
	static int animX, animY;

	static String title;
	static Image bgImage;
	/**
	 * Divides the scroll step and the auto delay; runLoop(true) sets it to 3 and nothing in this
	 * class sets it back.
	 */
	static int barX, maxProgress, barY, speedDivisor = 1;
	/**
	 * Menu rows: a block row stores item count at [2], remembered selection at [3] and entry
	 * indices from [4]. An entry row stores its type at [0], and the meaning of [1] to [3] depends
	 * on that type (see runMenu and labelOf).
	 */
	static byte[][] menuTable;
	static byte blinkPhase;
	static byte keyState;
	static String[] labels;

	static int[] frameDurations;
	static byte frameIndex;
	static long nextFrameTime;
	static boolean noBackground;
	/**
	 * Paints left in the current menu slide; setKey ignores keys while it is nonzero.
	 */
	static int moveTicks;
	static Image bottomImage;

	static int halfMenuWidth, scrollLimit = (screenHeight >> 1) - (screenHeight >> 3);
	static int rightLimit = screenWidth - (screenWidth >> 2);
	static int menuHeight;
	static byte selectedBlock;
	static byte selectedItem;

	static byte visibleStart = 0;
	static byte visibleCount, maxVisible;
	static int itemGap, itemHeight;
	static boolean scrolling;
	static Image topImage;
	static int hold = 5, labelOffset;

	private static int glyphHeight(char c)
	{
		// Height slot of the glyph; unmapped characters give 0.
		return glyphTable[3][glyphIndex(c)];
	}

	private static int glyphAdvance(char c)
	{
		// Advance includes the global charSpacing, so every caller that totals advances gets one
		// spacing too many at the end unless it subtracts it.
		return charSpacing + glyphTable[2][glyphIndex(c)];
	}

	private static void loadFont()
	{
		int pos;
		if (glyphTable == null) {
			// 576 bytes is 96 glyphs of six bytes each, stored glyph after glyph and transposed
			// here into one array per field.
			byte[] fontData = readResource("tf", 0, 576);
			pos = 0;
			glyphTable = new byte[6][97];
			lineHeight = 0;
			for (int c = 0; c < 96; c++) {
				// lineHeight becomes the largest height plus baseline offset, so one line fits the
				// tallest glyph together with how far it sits above the baseline.
				if ((fontData[pos + 3] + fontData[pos + 5]) > lineHeight)
					lineHeight = fontData[pos + 3] + fontData[pos + 5];
				for (int x = 0; x < 6; x++) {
					glyphTable[x][c] = fontData[pos++];
				}
			}
			halfLine = lineHeight >> 1;
		}

		if (fontImage == null) {
			// A missing font image is tolerated here, but drawChar will fail on the null image if
			// text is drawn before one is assigned.
			try {
				fontImage = loadImage("fnt");
			} catch (Exception e2) {
			}
		}
	}

	static final Image loadImage(String resourceName)
	{
		// A chunk size of -1 makes readResource measure the whole resource first.
		byte[] resourceData = readResource(resourceName, 0, -1);

		// A missing resource gives null data; the length read then throws inside the try, so the
		// method returns null as well.
		try {
			return Image.createImage(resourceData, 0, resourceData.length);
		} catch (Exception e) {
		}

		return null;
	}

	public static final boolean writeBytes(byte[] data)
	{
		// All or nothing: if the bytes do not fit, nothing is copied and bufferPos is unchanged.
		if (recordBuffer.length - bufferPos < data.length) {
			return false;
		}

		int end = bufferPos + data.length;
		int pos = bufferPos;
		int src = 0;

		while (pos < end) {
			recordBuffer[pos] = data[src];
			pos++;
			src++;
		}

		bufferPos = end;

		return true;
	}

	/**
	 * Must run after init, because measureText and layoutText need the font metrics loaded there.
	 */
	public static void setupLayout(String textSrc, int charOffset, int boxX, int boxY, int boxWidth, int boxHeight,
			boolean scrollbar, boolean framed, int spareA, int spareB, int spareC, Image bLabel, Image[] aLabels,
			boolean multiLine)
	{
		// Width of one "P" sets the side padding; with a scrollbar the right side also reserves
		// titleSpace plus 3 pixels.
		titleSpace = 11;
		leftPad = measureText("P");
		rightPad = scrollbar ? (titleSpace + leftPad + 3) : leftPad;
		topPad = 16;
		bottomPad = 16;
		x = boxX;
		y = boxY;
		width = boxWidth;
		height = boxHeight;
		left = boxX + leftPad;
		top = y + topPad;
		textWidth = boxWidth - leftPad - rightPad;
		viewHeight = boxHeight - topPad - bottomPad;
		centerX = textWidth >> 1;
		scrollStep = 0;
		scrollOffset = 0;
		trackHeight = height - 30;
		atEnd = false;
		// wrap and showScrollbar are set before layoutText because it reads both: wrap changes how
		// the text is framed and showScrollbar decides scrollbarWidth.
		wrap = framed;
		showScrollbar = scrollbar;
		layoutText(textSrc, charOffset, multiLine, false);

		flags = new boolean[] {
			false, false, false, false
		};
		// Centres as many whole lines as fit, e.g. viewHeight 100, lineHeight 10, lineGap 1: 9
		// lines use 90 + 8 = 98 pixels, so firstOffset = (100 - 98) >> 1 = 1.
		int total = viewHeight / (lineHeight + lineGap);

		firstOffset = (viewHeight - (total * lineHeight) - ((total - 1) * lineGap)) >> 1;
	}

	/**
	 * Must be called with maxP greater than 0, since cellWidth divides by it.
	 */
	public static void setupProgress(int maxP, int a, int x, int y, int barW, int barH,
			Image bg, Image font, Image uiImg, String text)
	{
		lastCursor = -1;
		filledCells = 0;
		maxProgress = maxP;
		barWidth = 0;
		progress = 0;
		title = text;
		barX = x;
		barY = y;
		barTotal = barW;
		barHeight = barH;
		bgImage = bg;
		dirty = true;

		try {
			// A null font image throws here and falls back to height 5.
			cnvHeight = font.getHeight();
		} catch (Exception ex5) {
			cnvHeight = 5;
		}

		lineBaseHeight = cnvHeight;
		startX = lineBaseHeight;
		// Sizes maxP equal cells with a font-height margin on each side, then recentres them:
		// width 176, height 5, maxP 20 gives (176 - 10) / 20 = 8 and startX = (176 - 160) >> 1 =
		// 8.
		cellWidth = (screenWidth - (startX << 1)) / maxProgress;
		startX = ((screenWidth - (cellWidth * maxProgress)) >> 1);
		barWidth = 0;
	}

	public static final boolean allocBuffer(int byteCount)
	{
		try {
			// The old buffer is released before the new one is allocated, so both arrays are never
			// needed at once.
			recordBuffer = null;
			recordBuffer = new byte[byteCount];
			bufferPos = 0;

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * menuTable[0] is used as the first block, and labels must have at least two entries because
	 * both are measured here.
	 */
	public static void setupMenu(byte[][] hierarchy, String[] labelTexts, int posX, int posY, int areaWidth,
			int areaHeight, int gap, int itemH, int spareA, int spareB, Image topImg, Image bottomImg,
			Image bodyImg, int[] durations, boolean dialog)
	{
		labelOffset = 2;
		menuTable = hierarchy;
		labels = labelTexts;
		topImage = topImg;
		bottomImage = bottomImg;
		frameDurations = durations;

		blinkPhase = 0;
		frameIndex = 0;
		menuX = posX;
		menuY = posY;
		menuBaseY = posY;
		menuWidth = areaWidth;
		halfMenuWidth = areaWidth >> 1;
		menuHeight = areaHeight;
		itemGap = gap;
		itemHeight = itemH;
		selectedBlock = 0;
		selectedItem = menuTable[selectedBlock][3];
		noBackground = dialog;

		// Addition binds before the shift, so this is (itemGap + glyph height) >> 1; for example
		// gap 14 and height 6 give 10.
		labelOffset = itemGap + glyphHeight("o".charAt(0)) >> 1;
		updateRows();
		measureText(labels[0]);
		measureText(labels[1]);
		int speed = gap + itemH;
		slideTicks = 1;
		moveTicks = 0;

		rowOffset = 0;

		scrolling = false;
		// With slideTicks 1 a slide moves a whole item step in one paint; the fallback only runs
		// when gap + itemH is 0.
		rowStep = speed / slideTicks;
		if (rowStep == 0) {
			rowStep = 1;
			slideTicks = speed;
		}
	}

	public static void clearTables()
	{
		chars = null;

		lineRows = null;
		pageRanges = null;

		flags = null;
	}

	public static void resetTitle()
	{
		title = null;
		bgImage = null;
		progress = 0;
		maxProgress = 0;
		dirty = true;
	}

	public static final void clearBuffer()
	{
		recordBuffer = null;
		bufferPos = 0;
	}

	public static void resetMenu()
	{
		menuHeight = 0;
		menuWidth = 0;
		menuTable = null;

		labels = null;
		bottomImage = null;
		topImage = null;
		frameDurations = null;
	}

	/**
	 * Draws one glyph with its baseline at y by clipping to the glyph's box and shifting the whole
	 * font atlas so that glyph lands inside it; the caller's clip is restored afterwards. Returns
	 * the advance, including charSpacing.
	 */
	private static int drawChar(Graphics graphics, char ch, int x, int y)
	{
		int i = glyphIndex(ch);
		int clipX = graphics.getClipX(), clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();

		byte cH = glyphTable[3][i];

		graphics.setClip(x + glyphTable[4][i], y - glyphTable[5][i] - cH,
			glyphTable[2][i], glyphTable[3][i]);
		graphics.drawImage(fontImage, x - absolute(glyphTable[0][i]) + glyphTable[4][i], y - (absolute(glyphTable[1][i])) - glyphTable[5][i] - cH, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipW, clipH);

		return charSpacing + glyphTable[2][i];
	}

	/**
	 * Same placement rules as drawText, but for the inclusive range from..to of a char array,
	 * which is how laid-out rows are drawn.
	 */
	private static void drawChars(Graphics g, char[] ta, int from, int to, int x, int y, int alignFlags)
	{
		int strX = x;
		int strY = y + lineHeight;

		if ((alignFlags & Graphics.BOTTOM) == Graphics.BOTTOM) { // y is already the baseline
			strY = y;
		} else if ((alignFlags & Graphics.VCENTER) == Graphics.VCENTER)
			strY = y + halfLine;

		if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER) { // centred on x
			int totChW = 0;

			for (int i = from; i <= to; i++) {
				totChW += glyphAdvance(ta[i]);
			}

			strX = x - (totChW >> 1);
		}

		if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT) { // right-aligned: draw from the last character backwards
			// The first step back includes charSpacing, so the last glyph's right edge ends
			// charSpacing pixels left of x.
			x -= glyphAdvance(ta[to]);

			for (int i = to; i > from; i--) {
				drawChar(g, ta[i], x, strY);
				x -= (glyphAdvance(ta[i - 1]));
			}

			drawChar(g, ta[from], x, strY);
		} else {
			for (int i = from; i <= to; i++) {
				strX += drawChar(g, ta[i], strX, strY);
			}
		}
	}

	/**
	 * Each animation frame stays up for two paints, because the frame is fgTicks >> 1; it wraps to
	 * 0 past the array end or at the first null slot.
	 */
	private static void drawFrame(Graphics graphics)
	{
		if (GameCanvas.fgBottom != null)
			graphics.drawImage(GameCanvas.fgBottom, GameCanvas.menuFrameRight, GameCanvas.menuFrameTop, Graphics.TOP | Graphics.LEFT);

		if ((GameCanvas.fgImages != null) && (GameCanvas.fgImages[GameCanvas.fgFrame] != null)) {
			graphics.drawImage(GameCanvas.fgImages[GameCanvas.fgFrame], GameCanvas.menuFrameRight,
				GameCanvas.menuFrameTop, Graphics.TOP | Graphics.RIGHT);
			GameCanvas.fgTicks++;
			GameCanvas.fgFrame = GameCanvas.fgTicks >> 1;

			if ((GameCanvas.fgImages.length <= GameCanvas.fgFrame)
					|| (GameCanvas.fgImages[GameCanvas.fgFrame] == null)) {
				GameCanvas.fgTicks = 0;
				GameCanvas.fgFrame = 0;
			}
		}
	}

	/**
	 * Without BOTTOM, posY is the top of the line and the baseline is placed lineHeight lower;
	 * VCENTER uses half that.
	 */
	public static void drawText(Graphics graphics, String str, int posX, int posY, int alignFlags)
	{
		int length = str.length();
		int strX = posX;
		int strY = posY + lineHeight;

		if ((alignFlags & Graphics.BOTTOM) == Graphics.BOTTOM) { // y is already the baseline
			strY = posY;
		} else if ((alignFlags & Graphics.VCENTER) == Graphics.VCENTER)
			strY = posY + halfLine;

		if ((alignFlags & Graphics.HCENTER) == Graphics.HCENTER) { // centred on x
			strX = posX - (measureText(str) >> 1);
		}

		if ((alignFlags & Graphics.RIGHT) == Graphics.RIGHT) { // right-aligned: draw from the last character backwards
			// charSpacing is removed so the right edge of the last glyph lands exactly on posX.
			int lastChW = glyphAdvance(str.charAt(length - 1));
			lastChW -= charSpacing;
			strX = posX - lastChW;
			for (int i = length - 1; i > 0; i--) {
				drawChar(graphics, str.charAt(i), strX, strY);
				strX -= (glyphAdvance(str.charAt(i - 1)));
			}

			drawChar(graphics, str.charAt(0), strX, strY);
		} else {
			for (int i = 0; i < length; i++) {
				strX += drawChar(graphics, str.charAt(i), strX, strY);
			}
		}
	}

	/**
	 * Maps a character to its glyph slot: for example 'a' (97) folds to 65, then 65 - 32 = 33.
	 * Cyrillic 1040 drops to 192, then 96, then 64, and 1072 drops to 224, then 96, then 64, so
	 * both cases share one glyph. Anything outside 0..96 after the shift uses the empty slot 96.
	 */
	private static int glyphIndex(int ch)
	{
		if ((ch > 848)) { // map Cyrillic code points back to the single-byte range
			ch -= 848;
		}

		// fold lower case onto upper case glyphs
		if ((ch >= ('a'))
				& (ch <= ('z'))) {
			ch -= 32;
		} else if ((ch >= 192)
				& (ch <= 223)) {
			ch -= 96;
		} else if ((ch >= 224)
				& (ch <= 255)) {
			ch -= 128;
		}

		return ((ch = ch - ' ') < 0 || ch > 96) ? 96 : ch;
	}

	/**
	 * Low byte first, then high byte, treating value as a 16-bit unsigned number: 300 gives {44,
	 * 1}, and -1 becomes 65535 and gives {255, 255}.
	 */
	public static final byte[] encodeShort(int value)
	{
		long base = 256;
		int quotient = (int) (toUnsignedLong(value) / base);

		return new byte[] { (byte) (toUnsignedLong(value) - (quotient * base)), (byte) quotient };
	}

	public static final byte[] encodeBoolean(boolean value)
	{
		return new byte[] { value ? (byte) 1 : (byte) 0 };
	}

	public static final byte[] encodeByte(byte b)
	{
		return new byte[] { b };
	}

	/**
	 * Counts bytes by reading to the end; count starts at -1 because the final read that returns
	 * -1 is also counted, so 3 bytes give 3.
	 */
	private static int resourceSize(String name)
	{
		InputStream in;
		int bRead = 0, count = -1;

		try {
			in = host.getClass().getResourceAsStream("/" + name + ".png");

			if (in == null) {
				return -1;
			}

			while (bRead != -1) {
				bRead = in.read();
				count++;
			}

			in.close();
		} catch (Exception ex2) {
			count = -1;
		}

		return count;
	}

	/**
	 * Reads the two bytes just before bufferPos as low then high and sign-extends the result:
	 * {255, 255} gives 65535 - 65536 = -1.
	 */
	public static final int readShort(int nullValue)
	{
		if (bufferPos < 2)
			return nullValue;
		bufferPos -= 2;

		int value = (toUnsigned(recordBuffer[bufferPos]))
				+ ((toUnsigned(recordBuffer[bufferPos + 1])) << 8);

		if (value > 32767)
			value -= 65536;

		return value;
	}

	/**
	 * Reading steps backwards, so a record must be read in the reverse order of its writes; an
	 * exhausted buffer returns defVal.
	 */
	public static final byte readByte(byte defVal)
	{
		if (bufferPos == 0)
			return defVal;
		bufferPos--;

		return recordBuffer[bufferPos];
	}

	public static final boolean readBoolean()
	{
		return readByte((byte) 0) != 0;
	}

	/**
	 * layoutText has a local named lineHeight that hides this field, so it calls this method to
	 * get the font's line height.
	 */
	private static int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Must precede every other call: readResource resolves resources through host, and loadFont
	 * fills the glyph table only once.
	 */
	public static void init(GameCanvas ref, int w, int h)
	{
		host = ref;
		screenWidth = w;
		screenHeight = h;

		loadFont();
	}

	public static void onKey(int code)
	{
		// During auto-scroll input is dropped entirely, so keyCode is not even updated.
		if (busy) return;

		keyCode = code;
		keyHandled = false;
		// cheat sequence: '#', a digit, then '5' to confirm
		long now = System.currentTimeMillis();
		lastKeyTime = now;
		// Any step of the sequence more than one second after the previous one starts the sequence
		// over.
		if (now - lastTime > 1000) keyState = 0;
		if ((keyState == 0) && (code == 35)) {
			lastTime = now;
			keyState = 1;
			keyCode = 0;
			return;
		}

		if (keyState == 1) {
			lastTime = now;
			switch (code)
			{
			case 49:
				keyState = 12;
				keyCode = 0;
				break;
			case 50:
				keyState = 11;
				keyCode = 0;
				break;
			case 56:
				keyState = 10;
				keyCode = 0;
				break;
			case 57:
				keyState = 13;
				keyCode = 0;
				break;
			// A key that does not continue the sequence resets it but keeps keyCode, so it still
			// reaches the running loop.
			default:
				keyState = 0;
				return;
			}
		} else if (keyState >= 10 && code == 53) {
			// Flag index is keyState - 10, so the four digit keys select flags 2, 1, 0 and 3 in
			// switch order.
			flags[keyState - 10] = true;
			keyState = 0;
			return;
		}
	}

	/**
	 * Blocks until the page is left. In manual mode keys move one row at a time; in auto mode rows
	 * advance on a timer until endRow. Each move sets scrollOffset to a row's height and sets the
	 * sign of scrollStep so that drawScrollingText eases the offset back to zero over later
	 * paints.
	 */
	public static void runLoop(boolean auto)
	{
		if (auto) speedDivisor = 3;

		boolean running = true;

		busy = auto;
		long delay = 70;
		endRow = pageRanges[pageIndex][1];

		keyCode = 0;

		scrollOffset = 0;
		// Example: lineHeight 10, lineGap 1, divisor 3 gives a step of 3 pixels per paint; the
		// guard keeps it at least 1.
		scrollStep = (lineHeight + lineGap) / speedDivisor;
		if (scrollStep == 0) scrollStep = 1;

		if (auto) {
			currentRow = firstRow + 2;
			endRow = pageRanges[pageIndex][1];

			// Auto mode scrolls upward, starting just below the view so the first row slides in
			// from the bottom.
			scrollStep = -scrollStep;
			scrollOffset = viewHeight - firstOffset - scrollStep;
			delay = 500 / speedDivisor;
		}

		host.repaintNow();

		while (running) {
			markTime();
			if (!auto) {
				// A new key is acted on at once; a held key repeats only after 250 ms since the
				// last key press.
				if (!keyHandled || (System.currentTimeMillis() > (lastKeyTime + 0xfa))) {
				switch (keyCode) {
				case -22:
				case -21:
				case -20:
				case 53:
					keyCode = 0;
					running = false;
					break;
				case -1:
				case 50:
					// Row firstRow is the header that holds the total height, so the cursor never
					// moves above firstRow + 1.
					if (currentRow > (firstRow + 1)) {
						currentRow--;
						scrollOffset = -lineRows[currentRow][0] - lineGap;
						scrollStep = absolute(scrollStep);
					}
					break;
				case -6:
				case 56:
					if (((currentRow - firstRow) < rowCount) && !atEnd) {
						currentRow++;
						scrollOffset = lineRows[currentRow - 1][0] + lineGap;
						scrollStep = -absolute(scrollStep);
					}

					break;
				}
				}
				keyHandled = true;
				// A key released before this pass would otherwise be lost; it has now been handled
				// once and is cleared.
				if (keyPending) {
					keyCode = 0;keyPending = false;
				}
			}
			host.repaintNow();
			if (auto) {
				currentRow++;
				scrollOffset = lineHeight + lineGap;
				if (currentRow >= endRow) running = false;
			}

			waitFrame(delay);
		}
	}

	/**
	 * Allocates the row on first use, so rows left by an earlier layout are reused and
	 * overwritten. Slot 7 is never written here.
	 */
	private static void setRow(int index, int height, int start, int end, int align,
			int width, int marker, int yPos)
	{
		if (lineRows[index] == null)  lineRows[index] = new int[rowLength];

		lineRows[index][0] = height;
		lineRows[index][1] = start;
		lineRows[index][2] = end;
		lineRows[index][3] = align;
		lineRows[index][4] = width;
		lineRows[index][5] = marker;
		lineRows[index][6] = yPos;

		// widestRow keeps the widest row width seen so far.
		if (width > widestRow) widestRow = width;
	}

	/**
	 * Splits text into rows. '[', '|' and ']' set left, centre or right alignment for later rows;
	 * '{' and '\r' start a new row, and '\r' also skips the next char; '}' ends the text. Lines
	 * wrap at the last space, comma or full stop that fits within textWidth.
	 */
	private static void layoutText(String source, int charOffset, boolean encoded, boolean measure)
	{
		int align = 0;
		int textStart = -1;
		int textEnd = -1;
		int lineWidth = 0;
		int yPos = 0;
		int lineHeight = 0;
		int rowIndex = 0;
		int breakIndex = -1;
		int breakWidth = -1;
		int totalChars;
		char character;

		// In encoded mode source is a resource name and charOffset a byte count; otherwise source
		// is the text itself.
		if (encoded) {
			byte[] raw = readResource(source, 0, charOffset);

			totalChars = 0;

			// text ends at the first '}'
			while (totalChars < raw.length) {
				if (((char) toUnsigned(raw[totalChars])) != '}')
					totalChars++;
				else
					break;
			}

			chars = new char[totalChars + 1];

			for (int i = 0; i < totalChars; i++) {
				int b = toUnsigned(raw[i]);
				chars[i] = (char) ((b >= 0xC0 && b <= 0xFF) ? (b + 848) : b); // bytes 192..255 become Cyrillic chars 1040..1103
			}
		} else {
			if (wrap) {
				// In wrap mode the leading '{' pushes the text onto row 1, and the extra '}' ends
				// the layout.
				chars = ("{" + source + "}}").toCharArray();
			} else {
				chars = (source + "}").toCharArray();
			}

			totalChars = 0;
		}

		lineRows = new int[maxLines][];
		pageRanges = new int[pageCount][];

		pageRanges[0] = new int[2];

		// Row 0 is a placeholder whose height slot is overwritten with the total height at the
		// end.
		setRow(0, 0, -1, -1, 0, 0, -1, 0);

		breakIndex = 0;

		for (int i = 0; i < chars.length; i++) {
			character = chars[i];

			switch (character)
			{
			case '[':
				align = 0;
				break;

			case '|':
				align = 1;
				break;

			case ']':
				align = 2;
				break;

			case ' ':
			case ',':
			case '.':
				// breakWidth is taken before the break char's own advance is added, so a line cut
				// here does not count that char's width.
				breakIndex = i;
				breakWidth = lineWidth;
			default:
				if (lineWidth + glyphAdvance(character) > textWidth) {
					// wrap at the last break character if there is one on this line
					if (breakIndex > textStart) {
						// The char after the break becomes the first of the new row, and the for
						// loop's increment then continues from the char after it.
						i = breakIndex + 1;
						lineWidth = breakWidth;
						textEnd = i - 1;
					}

					setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
					yPos += lineHeight;
					yPos += lineGap;
					rowIndex++;
					lineHeight = getLineHeight();
					textStart = i;
					textEnd = i;

					lineWidth = glyphAdvance(chars[i]);

					setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
				} else {
					lineWidth += glyphAdvance(character);

					if (textStart < 0) {
						textEnd = i;
						textStart = i;
						breakIndex = i;
						breakWidth = 0;
					} else {
						textEnd++;
					}
				}

				break;

			case '{':
				if (lineWidth > 0) {
					setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
				}

				yPos += lineHeight;
				yPos += lineGap;
				rowIndex++;
				lineHeight = getLineHeight();
				textStart = -1;
				textEnd = -1;
				lineWidth = 0;
				breakIndex = -1;
				setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
				break;

			case '\r':
				setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);

				// In non-wrap mode a line break on row 0 does not advance yPos, so the first line
				// is not pushed down.
				if ((rowIndex != 0) || wrap) yPos += (lineHeight + lineGap);

				rowIndex++;
				lineHeight = getLineHeight();
				textStart = -1;
				textEnd = -1;
				lineWidth = 0;
				breakIndex = -1;
				setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
				i++;

				break;

			case '}':
				if (lineWidth > 0) {
					setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
				}

				i = chars.length; // end of text

				break;
			}
		}

		// Closes the last row and records rows 0..rowIndex as the only page; drawing then starts
		// at row 1, the first row below the header.
		setRow(rowIndex, lineHeight, textStart, textEnd, align, lineWidth, -1, yPos);
		pageRanges[0][0] = 0;
		pageRanges[0][1] = rowIndex;
		lineRows[0][0] = yPos;
		pageIndex = 0;
		firstRow = 0;
		currentRow = 1;
		rowCount = pageRanges[0][1] - pageRanges[0][0];

		// measure the widest line
		if (measure) {
			int lineWidth2;
			int r = 0;
			maxTextWidth = 0;

			while (lineRows[r] != null) {
				lineWidth2 = 0;

				int textStart2 = lineRows[r][1];

				if (textStart2 < 0) textStart2 = 0;

				for (int i = textStart2; i <= lineRows[r][2]; i++) lineWidth2 += glyphAdvance(chars[i]);

				if (maxTextWidth <= lineWidth2) maxTextWidth = lineWidth2;

				r++;
			}
		} else if (showScrollbar) scrollbarWidth = 9;
	}

	/**
	 * Loads the store's single record into a new buffer of the given size and sets bufferPos to
	 * its end, ready for backward reads. Any exception saves a zero-filled buffer of that size
	 * over the store, drops the buffer and returns false.
	 */
	public static final boolean loadRecord(String storeName, int size)
	{
		RecordStore rs;
		boolean success = false;
		recordBuffer = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);

			if (rs.getNumRecords() == 1) {
				allocBuffer(size);
				rs.getRecord(1, recordBuffer, 0);
				bufferPos = (recordBuffer == null) ? 0 : recordBuffer.length;
				success = true;
			}

			rs.closeRecordStore();
		} catch (Exception ex1) {
			allocBuffer(size);
			saveRecord(storeName);
			clearBuffer();
		}

		return success;
	}

	/**
	 * Each '\r'-terminated line becomes an array split on '='; empty fields stay null, so "=x"
	 * gives {null, "x"}. Text after the last '\r' is not parsed, because only '\r' characters are
	 * counted as lines.
	 */
	public static final String[][] parseKeyValues(String filePath, int dataSize)
	{
		byte[] fileBytes = readResource(filePath, 0, dataSize);
		char[] recordData = new char[fileBytes.length];

		for (int i = 0; i < recordData.length; i++) {
			int b = toUnsigned(fileBytes[i]);
			recordData[i] = (char) ((b >= 0xC0 && b <= 0xFF) ? (b + 848) : b); // bytes 192..255 become Cyrillic chars 1040..1103
		}

		int lineCount = 0;
		int totalChars = recordData.length;

		for (int i = 0; i < totalChars; i++)
			if (recordData[i] == '\r') lineCount++;

		String[][] keyValuePairs = new String[lineCount][];
		int charIdx = 0;
		int line = 0;

		while ((charIdx < totalChars) && (line < lineCount)) {
			int charIdx2;
			int fieldCount = 1;

			for (charIdx2 = charIdx; (charIdx2 < totalChars)
					&& (recordData[charIdx2] != '\r'); charIdx2++) {
				if (recordData[charIdx2] == '=') fieldCount++;
			}

			String[] fields = new String[fieldCount];

			int keyStartIdx = charIdx;

			int keyIndex = 0;

			for (; (charIdx < totalChars) && (recordData[charIdx] != '\r'); charIdx++) {
				if (recordData[charIdx] != '=') continue;

				if (keyStartIdx != charIdx) fields[keyIndex] = new String(recordData, keyStartIdx, charIdx - keyStartIdx);

				keyStartIdx = charIdx + 1;
				keyIndex++;
			}

			if (keyStartIdx != charIdx) {
				fields[keyIndex] = new String(recordData, keyStartIdx, charIdx - keyStartIdx);
			}

			keyValuePairs[line] = fields;
			line++;

			// skip the line break pair
			charIdx = charIdx + 2;
		}

		return keyValuePairs;
	}

	/**
	 * Resource names get "/" in front and ".png" appended. A chunk size of 0 or less reads the
	 * whole resource. If the resource is shorter than the chunk, the rest of the buffer stays
	 * zero; null is returned if the resource is missing.
	 */
	public static final byte[] readResource(String resourceName, int skipBytes, int chunkSize)
	{
		byte[] buffer = null;

		try {
			InputStream is = host.getClass().getResourceAsStream("/" + resourceName + ".png");
			int fileLength;
			int sum;

			if (is == null) {
				return null;
			}

			// on Nokia devices read through a DataInputStream
			try {
				// The stream is wrapped only when this device-specific canvas class is present;
				// otherwise the lookup throws and the plain stream is used.
				Class.forName("com.nokia.mid.ui.FullCanvas");
				is = new DataInputStream(is);
			} catch (Exception ex2) {
			}

			if (chunkSize <= 0) chunkSize = resourceSize(resourceName);
			if (chunkSize <= 0) return null;

			buffer = new byte[chunkSize];

			fileLength = 0;

			for (int i = 0; i < skipBytes; i++) is.read();

			while (((fileLength < chunkSize) && (sum = is.read()) >= 0)) buffer[fileLength++] = (byte) sum;

			is.close();
		} catch (Exception ex1) {
		}

		return buffer;
	}

	/**
	 * Example: progress 5 of 20 with barTotal 100 gives barWidth 25. With a tile image the screen
	 * is repainted only when the count of filled cells changes.
	 */
	public static void advanceProgress(int increment)
	{
		if (maxProgress == 0) return;

		progress += increment;

		if (progress > maxProgress) progress = maxProgress;

		barWidth = (progress * barTotal) / maxProgress;

		if (GameCanvas.progressImage != null) {
			filledCells = barWidth / GameCanvas.progressValue;
			if (lastCursor != filledCells) host.repaintNow();
		} else {
			host.repaintNow();
		}
	}

	public static void drawTitleScreen(Graphics graphics)
	{
		if (GameCanvas.titleImage != null)
			graphics.drawImage(GameCanvas.titleImage, screenWidth >> 1, screenHeight,
				Graphics.BOTTOM | Graphics.HCENTER);
		else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xb25300);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (GameCanvas.subtitleImage != null)
			graphics.drawImage(GameCanvas.subtitleImage, screenWidth >> 1,
				screenHeight - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
		drawArrows(graphics, 0, 1);
		drawText(graphics, GameCanvas.menuText[0][0], screenWidth >> 1,
			screenHeight - (screenHeight >> 2) - lineHeight - 1, Graphics.VCENTER | Graphics.HCENTER);
		drawText(graphics, GameCanvas.menuText[0][1], screenWidth >> 1,
			screenHeight - (screenHeight >> 2), Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Each paint moves scrollOffset one step toward zero and snaps it once it is within a step:
	 * offset 11 with step -3 goes 8, 5, 2, then 0.
	 */
	public static void drawScrollingText(Graphics graphics)
	{
		if (scrollOffset != 0) {
			scrollOffset += scrollStep;
			if (absolute(scrollOffset) <= absolute(scrollStep)) scrollOffset = 0;
		}

		graphics.drawImage(GameCanvas.titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		drawFrame(graphics);

		drawArrows(graphics, -1, 2);
		int xPos, start, loop;
		int yPos = top + scrollOffset + firstOffset, row = (currentRow), loopLimit = pageRanges[0][1], end, rowLimit = top + viewHeight - firstOffset;

		if (lineRows[loopLimit][5] >= 0) loopLimit++;

		// While the page slides down, the row above currentRow is drawn too, starting one row
		// height higher.
		if (scrollOffset > 0) {
			row--;

			if (endRow < pageRanges[pageIndex][1]) loopLimit++;

			yPos -= lineRows[row][0] + lineGap;
		} else if ((scrollOffset < 0) && busy)
			rowLimit += lineRows[loopLimit][0];

		if (busy) graphics.setClip(left, top, textWidth, viewHeight);

		for (loop = row; (loop <= loopLimit); loop++) {
			// Stops at the first row whose bottom would fall below the view; a row with a marker
			// only needs its first line to fit.
			if (!(((yPos + lineRows[loop][0]) <= rowLimit) || ((lineRows[loop][5] >= 0) && ((yPos
					+ lineHeight) <= rowLimit)))) break;

			start = lineRows[loop][1];
			end = lineRows[loop][2];

			int s = Graphics.LEFT;
			int align = lineRows[loop][3];
			xPos = left;

			graphics.setColor(lineRows[loop][7]);

			switch (align)
			{
			case 1:
				s = Graphics.HCENTER;
				xPos += centerX;
				break;
			case 2:
				s = Graphics.RIGHT;
				xPos += textWidth -1;
				break;
			}

			// Blank rows, whose start or end is -1, still take up their height.
			if (start < 0 || end < 0) {
				yPos += lineRows[loop][0] + lineGap;

				continue;
			}

			drawChars(graphics, chars, start, end, xPos, yPos, Graphics.TOP | s);

			yPos += lineRows[loop][0] + lineGap;
		}

		// atEnd tells runLoop that the last row of the page is already on screen, which stops
		// further downward scrolling.
		if (loop > pageRanges[pageIndex][1])
			atEnd = true;
		else
			atEnd = false;

		if (showScrollbar)
		{
			graphics.setColor(0xffff00);
			graphics.drawLine(screenWidth - 3 - 3 , 0, screenWidth - 3 - 3, screenHeight - 0);
			graphics.drawLine(screenWidth - 3 - 1, 0, screenWidth - 3 - 1, screenHeight - 0);
			int rx = x + width - titleSpace, ry = y + 13 + 2;
			int diff, range = lineRows[firstRow][0] - viewHeight + lineHeight;

			// cursor offset proportional to the current row's position in the text; a text that
			// leaves nothing to scroll keeps it at the top
			diff = range > 0 ? ((trackHeight-scrollbarWidth-(padding<<1))* lineRows[currentRow][6])/range : 0;
			// Clamped so the cursor never runs past the bottom of the track.
			if((diff + scrollbarWidth + (padding <<1)) > (trackHeight)) diff = trackHeight-scrollbarWidth-(padding <<1);
			drawCursor(graphics, rx, ry += padding + diff );
		}
	}

	public static void drawProgress(Graphics graphics)
	{
		// With no progress range set, only the title is shown, on black.
		if (maxProgress == 0 && title != null) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawText(graphics, title, screenWidth >> 1, screenHeight - lineHeight - halfLine, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		// A full redraw happens only once after setup; after it the title and background are
		// dropped, and later calls draw only new bar cells.
		if (dirty) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			if (bgImage != null) {
				graphics.drawImage(bgImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			}

			graphics.setColor(0x1450);
			graphics.fillRect(0, (screenHeight >> 1) - (lineHeight << 1), screenWidth, lineHeight << 2);
			graphics.setColor(0xffff00);
			graphics.drawLine(0, (screenHeight >> 1) - (lineHeight << 1), screenWidth, (screenHeight >> 1) - (lineHeight << 1));
			graphics.drawLine(0, (screenHeight >> 1) + (lineHeight << 1), screenWidth, (screenHeight >> 1) + (lineHeight << 1));

			drawText(graphics, GameCanvas.menuText[0][4] + " " + GameCanvas.currentLevel, screenWidth >> 1, (screenHeight >> 1) - (lineGap >> 1), Graphics.BOTTOM | Graphics.HCENTER);
			drawText(graphics, title, screenWidth >> 1, (screenHeight >> 1) + (lineGap >> 1), Graphics.TOP | Graphics.HCENTER);

			bgImage = null;
			title = null;
			dirty = false;
			graphics.setColor(0);

			if (GameCanvas.progressImage == null) {
				graphics.drawRect(barX - 1, barY - 1, barTotal + 1, barHeight + 1);
			}
		}

		if (GameCanvas.progressImage != null) {
			// draw only the cells filled since the last frame, each with a random tile
			int cell = lastCursor;
			// Starts one cell after the last one drawn, so each cell is drawn once per setup.
			int tileX = (lastCursor + 1) * GameCanvas.progressValue;

			while (cell < filledCells) {
				int tileOffset = GameCanvas.randomRange(0, 5) * GameCanvas.progressValue;
				graphics.setClip(barX + tileX, barY, GameCanvas.progressValue, GameCanvas.progressImage.getHeight());
				graphics.drawImage(GameCanvas.progressImage, barX + tileX - tileOffset, barY, Graphics.TOP | Graphics.LEFT);
				cell++;
				tileX += GameCanvas.progressValue;
			}

			lastCursor = filledCells;
		} else {
			graphics.setColor(0xff0000);
			graphics.fillRect(barX, barY, barWidth, barHeight);
		}

		if (GameCanvas.showTimings) {
			long[] memory = GameCanvas.memoryUsage();
			drawText(graphics, Integer.toString(progress), screenWidth >> 1, barY - 3, Graphics.BOTTOM | Graphics.HCENTER);
			drawText(graphics, memory[0] + " / " + memory[1], screenWidth >> 1, barY - 6 - lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
			System.out.println(progress + " " + memory[0] + " / " + memory[1]);
		}

		// Every progress paint sleeps for 50 ms.
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws frames from a horizontal strip at the bottom corners by clipping to one frame width;
	 * an index of -1 skips that side.
	 */
	private static void drawArrows(Graphics graphics, int leftIndex, int rightIndex)
	{
		if (GameCanvas.picImage == null) {
			return;
		}

		if (leftIndex != -1) {
			graphics.setClip(0, screenHeight - GameCanvas.picHeight, GameCanvas.picFrameWidth, GameCanvas.picHeight);
			graphics.drawImage(GameCanvas.picImage, -GameCanvas.picFrameX[leftIndex], screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightIndex != -1) {
			graphics.setClip(screenWidth - GameCanvas.picFrameWidth, screenHeight - GameCanvas.picHeight, GameCanvas.picFrameWidth, GameCanvas.picHeight);
			graphics.drawImage(GameCanvas.picImage, screenWidth - GameCanvas.picFrameX[rightIndex] - GameCanvas.picFrameWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Three stacked layers, black, yellow and blue, each one pixel smaller, form an 11 by 9 marker
	 * at (cx, cy).
	 */
	private static void drawCursor(Graphics graphics, int cx, int cy)
	{
		graphics.setColor(0);
		graphics.fillRect(cx + 4, cy, 7, 9);
		graphics.drawLine(cx + 3, cy + 1, cx + 3, cy + 9 - 2);
		graphics.drawLine(cx + 2, cy + 2, cx + 2, cy + 9 - 3);
		graphics.drawLine(cx + 1, cy + 3, cx + 1, cy + 9 - 4);
		graphics.drawLine(cx, cy + 4, cx, cy + 4);
		graphics.setColor(0xffff00);
		graphics.fillRect(cx + 4, cy + 1, 7, 7);
		graphics.drawLine(cx + 3, cy + 2, cx + 3, cy + 9 - 3);
		graphics.drawLine(cx + 2, cy + 3, cx + 2, cy + 9 - 4);
		graphics.drawLine(cx + 1, cy + 4, cx + 1, cy + 4);
		graphics.setColor(0x1450);
		graphics.fillRect(cx + 4, cy + 2, 7, 5);
		graphics.drawLine(cx + 3, cy + 3, cx + 3, cy + 9 - 4);
		graphics.drawLine(cx + 2, cy + 4, cx + 2, cy + 4);
	}

	public static void drawMenu(Graphics g)
	{
		if (menuTable == null) {
			return;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (topImage != null) {
			g.drawImage(topImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (!noBackground) {
			g.setColor(0xb25300);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		drawFrame(g);
		drawArrows(g, 0, 1);

		// Each paint uses one tick of the slide; when the ticks run out the offset is reset so
		// items snap to their resting places.
		if (moveTicks > 0) {
			moveTicks--;
			rowOffset += rowStep;

			if (moveTicks == 0) {
				rowOffset = 0;
			}
		}

		int step = itemGap + itemHeight;
		int itemY = menuY;
		byte count = visibleCount;
		byte index = visibleStart;

		// while scrolling, draw one extra item that slides in
		if (moveTicks != 0 && scrolling) {
			count++;
			itemY -= rowOffset;

			if (rowStep > 0) {
				index--;
				itemY -= step;
			}
		}

		int i = 0;

		while (i < count) {
			drawItem(g, menuX, itemY, menuWidth, index, index == selectedItem);
			i++;
			index++;
			itemY += step;
		}
	}

	public static void drawPrompt(Graphics g, int anchor)
	{
		String text = GameCanvas.menuText[0][8];
		int px = 0;
		int py = 0;
		int textW = measureText(text);
		int textH = lineHeight;
		int margin = measureText("a");

		// Only the two anchors handled here move the prompt; any other anchor leaves it at (0, 0).
		switch (anchor)
		{
		case Graphics.VCENTER | Graphics.HCENTER:
			px = screenWidth >> 1;
			py = (screenHeight >> 1) + halfLine;
			break;
		case Graphics.BOTTOM | Graphics.HCENTER:
			px = screenWidth >> 1;
			py = screenHeight - lineHeight;
			break;
		default:
			break;
		}

		// The box surrounds the text with a margin the width of "a" on every side.
		GameCanvas.drawFilledRect(g, px - (textW >> 1) - margin, py - textH - margin, textW + (margin << 1), textH + (margin << 1), 0);
		drawText(g, text, px, py, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public static void drawOverlay(Graphics graphics, String labelText)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, GameCanvas.overlayBarHeight);
		graphics.fillRect(0, screenHeight - GameCanvas.overlayBarHeight, screenWidth,
			GameCanvas.overlayBarHeight);

		// The bars are drawn from the start, but the middle band and label appear only once
		// stepCount passes 10.
		if (GameCanvas.stepCount > 10) {
			graphics.setColor(0xffacac);
			graphics.fillRect(0, GameCanvas.overlayBarHeight, screenWidth,
				screenHeight - (GameCanvas.overlayBarHeight << 1));
			drawText(graphics, labelText, screenWidth >> 1, screenHeight >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Stores recordBuffer as the store's record. If the store already holds exactly one record,
	 * the store is deleted and recreated so it keeps a single record. Returns false when there is
	 * no buffer or any step throws.
	 */
	public static final boolean saveRecord(String storeName)
	{
		RecordStore rs = null;
		boolean result = false;

		if (recordBuffer == null) return false;

		try {
			rs = RecordStore.openRecordStore(storeName, true);

			// replace the existing record by recreating the store
			if (rs.getNumRecords() == 1) {
				rs.closeRecordStore();

				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(storeName);
				}

				rs = RecordStore.openRecordStore(storeName, true);
			}

			rs.addRecord(recordBuffer, 0, recordBuffer.length);
			rs.closeRecordStore();
			result = true;
		} catch (Exception ex1) {
			// a store left open by a failed add is closed, so a later save can replace it
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ex2) {
			}
		}

		return result;
	}

	/**
	 * The spacing after the last glyph is removed, so an empty string measures -charSpacing.
	 */
	public static int measureText(String str)
	{
		if (str == null) return 0;

		int total = 0;
		int strLen = str.length();
		for (int idx = 0; idx < strLen; idx++) {
			total += glyphAdvance(str.charAt(idx));
		}

		total -= charSpacing;

		return total;
	}

	public static int absolute(int value)
	{
		if (value < 0) {
			return -value;
		}

		return value;
	}

	public static final int toUnsigned(byte value)
	{
		return value & 0xff;
	}

	/**
	 * Wraps negatives into 16 bits rather than 32: -1 gives 65535, which is what encodeShort
	 * needs.
	 */
	public static final long toUnsignedLong(int value)
	{
		return ((value < 0)
				? (65536 + (long) value) : ((long) value));
	}

	private static void markTime()
	{
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Sleeps whatever remains of delay since markTime, then always 7 ms more; e.g. with delay 70 a
	 * 20 ms frame sleeps 50 + 7.
	 */
	private static void waitFrame(long delay)
	{
		frameEnd = System.currentTimeMillis();
		if ((frameEnd - frameStart) < delay) try { Thread.sleep(delay - frameEnd + frameStart); } catch (Exception e) {}
		try { Thread.sleep(7); } catch (Exception e) {};
		frameStart = frameEnd;
	}

	/**
	 * Counts how many items of the current block fit in menuHeight and centres them vertically.
	 * For example, height 100 with step 20 and item height 16 fits 5 items ending at y 84, so
	 * menuY is the base plus 8. The visible range is then moved so the selected item is shown.
	 */
	private static void updateRows()
	{
		maxVisible = 0;
		visibleStart = 0;

		int y = -itemHeight;
		int step = itemGap + itemHeight;
		int maxItems = menuTable[selectedBlock][2];
		int maxY = menuHeight;
		int count = 0;

		while ((y + step) <= maxY && (count<maxItems)) {

			count=count+1;
			y += step;
			maxVisible++;
		}

		visibleCount = maxVisible;
		menuY = menuBaseY + ((menuHeight - y) >> 1);
		if (selectedItem >= visibleCount) visibleStart = (byte) (selectedItem - visibleCount + 1);
	}

	/**
	 * Keys that arrive during a slide are dropped, not queued.
	 */
	public static void setKey(int keyCode)
	{
		if (moveTicks != 0) return;

		MenuScreen.keyCode = keyCode;
		keyHandled = false;
	}

	public static void releaseKey()
	{
		if (keyHandled)
			keyCode = 0;
		else
			keyPending = true;
	}

	/**
	 * labelOf returns -1 for entry types other than 1, 2 and 3, and such items draw nothing.
	 */
	private static void drawItem(Graphics g, int x, int y, int w, byte index, boolean highlighted)
	{
		int nextY = y;

		g.setClip(0, 0, screenWidth, screenHeight);

		byte order = labelOf(index);

		if (order >= 0) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			int labelHalfWidth = (measureText(labels[order]) >> 1);

			nextY += labelOffset;

			if (noBackground) {
				g.setColor(0x33c9);

				if (highlighted) g.setColor(0x1450);

				g.fillRect(x, y, w, itemGap);
				g.setColor(0xffff00);
				g.drawLine(x, y-1, x+w-1, y-1);
				g.drawLine(x, y+itemGap, x+w-1, y+itemGap);
				g.drawLine(x-1, y, x-1, y+itemGap-1);
				g.drawLine(x+w, y, x+w, y+itemGap-1);
			} else if (highlighted) {
				// pulsing arrows on both sides of the highlighted label
				if (GameCanvas.markerImage != null) {
					// The offset bounces between -2 and 2, moving the markers in and out on each
					// paint.
					GameCanvas.arrowOffset += GameCanvas.arrowStep;

					if ((GameCanvas.arrowOffset >= 2)
							|| (GameCanvas.arrowOffset <= -2)) {
						GameCanvas.arrowStep =
								-GameCanvas.arrowStep;
					}

					// Widening by the marker width puts each marker just outside the label, before
					// the bounce offset is applied.
					labelHalfWidth += GameCanvas.markerImage.getWidth();
					g.drawImage(GameCanvas.markerImage, menuX + halfMenuWidth - labelHalfWidth + GameCanvas.arrowOffset, nextY, Graphics.BOTTOM | Graphics.RIGHT);
					g.drawImage(GameCanvas.markerImage, menuX + halfMenuWidth + labelHalfWidth - GameCanvas.arrowOffset, nextY, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					g.setColor(0x33c9);
					g.fillRect(x, y, w, itemGap);
				}
			} else
				g.setColor(0x1450);

			drawText(g, labels[order], menuX + halfMenuWidth, nextY, Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(clipX, clipY, clipW, clipH);
		}

	}

	/**
	 * Blocks until an entry of type 1 with a nonzero [2] is chosen, and returns that entry's
	 * index; in dialog mode the back keys return -1. Type 2 entries cycle their value, type 3
	 * entries open another block, and [3] of types 2 and 3 must be nonzero for them to react.
	 */
	public static byte runMenu()
	{
		moveTicks = 1;

		while (true) {
			markTime();

			byte targetIndex;

			switch (keyCode)
			{
			case -6:
			case -5:
			case 54:
			case 56:

				selectedItem++;

				// Wrapping past the last item jumps back to the top with no slide.
				if (selectedItem >= menuTable[selectedBlock][2]) {
					selectedItem = 0;
					visibleStart = 0;
					moveTicks = 1;
				} else {
					moveTicks = slideTicks;
					rowStep = Math.abs(rowStep);
					rowOffset = -(itemGap + itemHeight);

					// If the new item is below the visible range, the window scrolls by one and
					// the slide draws the item coming in.
					if ((selectedItem - visibleStart) >= visibleCount) {
						scrolling = true;
						visibleStart++;
					} else {
						scrolling = false;
					}
				}

				keyCode = 0;
				break;

			case -2:
			case -1:
			case 50:
			case 52:

				selectedItem--;

				if (selectedItem < 0) {
					selectedItem = (byte) (menuTable[selectedBlock][2] - 1);
					visibleStart = (byte) ((selectedItem - visibleCount) + 1);
					if (visibleStart < 0) visibleStart = 0;

					moveTicks = 1;
				} else {
					moveTicks = slideTicks;
					rowStep = -Math.abs(rowStep);
					rowOffset = itemGap + itemHeight;

					if (selectedItem < visibleStart) {
						scrolling = true;
						visibleStart--;
					} else {
						scrolling = false;
					}
				}

				keyCode = 0;
				break;

			case -22:
			case 35:
			case 48:

				keyCode = 0;

				if (noBackground) return -1;

				// Back toggles between block 0 and block 28, restoring the selection remembered in
				// that block.
				if (selectedBlock == 0)
					selectedBlock = 28;
				else
					selectedBlock = 0;

				selectedItem = menuTable[selectedBlock][3];

				updateRows();
				moveTicks = 1;
				break;

			case -21:
			case -20:
			case 42:
			case 53:

				keyCode = 0;
				// The selection is remembered in the block before the chosen entry is acted on.
				menuTable[selectedBlock][3] = selectedItem;
				targetIndex = menuTable[selectedBlock][selectedItem + 4];

				switch (menuTable[targetIndex][0])
				{
				case 1:
					if (menuTable[targetIndex][2] == 0) break;

					return targetIndex;

				case 2:
					if (menuTable[targetIndex][3] == 0) break;

					// cycle through the option's values
					if (menuTable[targetIndex][2] < (menuTable[targetIndex][1] - 1))
						menuTable[targetIndex][2]++;
					else
						menuTable[targetIndex][2] = 0;

					// Changing the value applies it at once only while the matching screen flag is
					// open: value 0 means on, anything else off.
					if (((targetIndex == 8) && GameCanvas.menuOpen)
							|| ((targetIndex == 6) && GameCanvas.dialogOpen)) {
						if (menuTable[targetIndex][2] == 0) {
							GameCanvas.soundEnabled = true;
							GameCanvas.playSound(GameCanvas.menuSound, true);
						} else {
							GameCanvas.soundEnabled = false;
							GameCanvas.stopSound();
						}
					}

					if ((targetIndex == 9) && GameCanvas.menuOpen) {
						if (menuTable[targetIndex][2] == 0) {
							GameCanvas.vibrationEnabled = true;
							Vibration.start();
						} else
							GameCanvas.vibrationEnabled = false;

						GameCanvas.saveSettings((byte)0);
					}

					if (((targetIndex == 10) && GameCanvas.menuOpen)
							|| ((targetIndex == 7) && GameCanvas.dialogOpen)) {
						GameCanvas.backgroundType = menuTable[targetIndex][2];
						GameCanvas.saveSettings((byte)0);
						if (GameCanvas.dialogOpen) {
							GameCanvas.loadBackgroundImage();
							// The screen state is switched for a single repaint so the new
							// background shows at once, then restored.
							GameCanvas.savedScreenState = GameCanvas.screenState;
							GameCanvas.screenState = (byte)1;
							Launcher.screen.repaintNow();
							GameCanvas.screenState = GameCanvas.savedScreenState;
						}

					}

					break;

				case 3:
					if (menuTable[targetIndex][3] == 0) break;

					// open a sub menu
					if (selectedBlock > 0) menuTable[selectedBlock][3] = 0;
					selectedBlock = menuTable[targetIndex][2];

					if ((selectedBlock == 0) || (menuTable[selectedBlock][3] > 0)) {
						selectedItem = menuTable[selectedBlock][3];
					} else {
						selectedItem = 0;
						menuTable[selectedBlock][3] = 0;
					}

					updateRows();
					break;
				}

				moveTicks = 1;
				break;
			}

			// Every 50 ms the animation frame steps through frameDurations and blinkPhase flips.
			if (nextFrameTime <= System.currentTimeMillis()) {
				frameIndex++;

				if (frameIndex >= frameDurations.length) frameIndex = 0;

				nextFrameTime = System.currentTimeMillis()
						+ 50;
				blinkPhase = (byte) (1 - blinkPhase);
			}

			if (bottomImage != null) {
				animX++;

				if (animX >= bottomImage.getWidth()) {
					animX = 0;
				}

				animY++;

				if (animY >= bottomImage.getHeight()) {
					animY = 0;
				}
			}

			host.repaintNow();
			waitFrame(70);
		}

	}

	/**
	 * Returns the label index of the item shown at this position: type 2 entries use the label for
	 * their current value, stored from slot 4 on.
	 */
	private static byte labelOf(byte which)
	{
		byte o = menuTable[selectedBlock][which + 4];
		byte so = -1;

		switch (menuTable[o][0])
		{
		case 2:
			so = menuTable[o][(menuTable[o][2]) + 4];
			break;

		case 1:
		case 3:
			so = menuTable[o][1];
			break;
		}

		return so;
	}
}
