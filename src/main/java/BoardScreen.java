/*
 * Runs one match-three board. It loads a level's layout of board cells from a resource, fills the
 * board with random tiles and moves a cursor over it. The player swaps neighbouring tiles; runs of
 * three or more clear, tiles fall and new ones spawn at the top, and cleared cells gain gold
 * marks. update advances an integer state machine once per tick from input, and paint draws that
 * state into GameCanvas's back buffer, redrawing only columns with dirtyCells set unless
 * repaintAll asks for the whole screen. The 8 by 8 grids are indexed [column][row]. A level is won
 * when every board cell carries the gold bit and lost when time runs out or no swap can make a
 * match; progress goes through Profile unless freePlay is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardScreen {
	/**
	 * Screen images are static, so every BoardScreen shares them. The constructor reloads the
	 * pause and result images, and loadLevel reloads the two relic images for the current world.
	 */
	public static Image pauseImage;

	public static Image levelDoneImage;

	public static Image timesUpImage;

	public static Image noMovesImage;

	/**
	 * Set by loseLife to timesUpImage or noMovesImage and drawn by the state -4 screen.
	 */
	public static Image endImage;

	public static Image relicImage;

	public static Image relicGoldImage;

	/**
	 * Static, so it outlives an instance; the constructor, loadSavedGame and startNewGame each
	 * overwrite it.
	 */
	public static int score = 0;

	/**
	 * Number of ordinary tile kinds, read as the first byte of the level file; randomTile yields 1
	 * to tileKinds and needs it above zero.
	 */
	public static int tileKinds;

	/**
	 * Second tile buffer for clearMatches, which writes the post-clear board here and then swaps
	 * it with tiles. Afterwards this holds the board as it was before the clear, which drawColumn
	 * uses to animate vanishing tiles in state 5.
	 */
	public byte[][] nextTiles;

	/**
	 * Tile kind per cell: 0 is empty, 1 to tileKinds are ordinary kinds and 10 is the kind
	 * randomTile can add in world 2; itemImages is indexed by this value.
	 */
	public byte[][] tiles;

	/**
	 * Per-cell bits. Zero means the cell is not on the board. The low four bits are 1 for a free
	 * cell and larger for a buried one, and each match there takes one off. 0x80 marks gold, 0x20
	 * shows the crack image, and 0x40 and 0x10 request the dig and cursed animations, which
	 * clearFlags drops.
	 */
	public byte[][] flags;

	/**
	 * Cells whose pixels are stale; drawColumn clears an entry as it draws the cell, and animating
	 * cells set theirs again so they are redrawn on the next paint.
	 */
	public boolean[][] dirtyCells;

	public int tileCount;

	/**
	 * Number of cells carrying the gold bit; once it passes 25 in world 2, randomTile starts
	 * adding kind 10 tiles.
	 */
	public int markedCount;

	/**
	 * Asks the next paint to refill the whole screen with floor and redraw every column; paint
	 * clears it once done.
	 */
	public boolean repaintAll;

	/**
	 * Set on entering state 1 so the next paint outlines the cursor cell with two green
	 * rectangles, once.
	 */
	public boolean highlightCell;

	public int cols;

	public int rows;

	/**
	 * Pixel size of one cell, taken from the item image height; a value of 22 selects the wide
	 * layout.
	 */
	public int cellSize;

	public int boardX;

	public int boardY;

	/**
	 * Cursor cell. prevCursorCol and prevCursorRow keep the cell held before the last selectCell,
	 * so redrawCursorCells can erase the old cursor image.
	 */
	public int cursorCol;

	public int cursorRow;

	public int prevCursorCol;

	public int prevCursorRow;

	/**
	 * Set by selectCell; tells paint to erase the previous cursor before drawing the new one.
	 */
	public boolean redraw;

	/**
	 * Frame counter for states 5 to 8, reset by setState and advanced once per update; each of
	 * those states lasts three updates.
	 */
	public int animFrame;

	/**
	 * Cell of the pair being swapped with the lower column and row. swapHorizontal says whether
	 * the partner is to the right or below, and swapTileA and swapTileB hold the kinds
	 * drawSwapAnimation slides.
	 */
	public int swapCol = 0;

	public int swapRow = 0;

	public boolean swapHorizontal;

	public int swapTileA;

	public int swapTileB;

	public int level = 0;

	/**
	 * Score last formatted into scoreText. A value of -1 makes drawScoreBar format it again, which
	 * is needed after drawLives reuses scoreText.
	 */
	public int shownScore = -1;

	/**
	 * Width of the score text last drawn, so a shorter new score still clears the old digits.
	 */
	public int scoreWidth = -1;

	public byte[] scoreText;

	/**
	 * Time bonus computed by completeLevel and shown on the level-complete screen through
	 * timeText.
	 */
	public int bonus = 0;

	public byte[] timeText;

	/**
	 * Combo of the current chain of clears: clearMatches adds points - 2 per pass, caps it at 10
	 * and zeroes it on the first pass with no match.
	 */
	public int combo = 0;

	/**
	 * Paints left for the floating cell scores; clearMatches sets 5.
	 */
	public byte flashFrames;

	/**
	 * Points shown over each cell after a clear, with -1 meaning none. A byte holds every value
	 * produced: at most 50 plus a combo of 10, or the -75 penalty.
	 */
	public byte[][] cellScores;

	public byte[] cellScoreText;

	/**
	 * Cache of the cell score last formatted into cellScoreText, so equal neighbouring scores skip
	 * formatting.
	 */
	public int lastCellScore = -1;

	public int cellScoreWidth = -1;

	public byte[] levelText;

	/**
	 * Updates left before time runs out. It can drop below zero, which states 0 and 1 treat as
	 * time up.
	 */
	public int timeLeft;

	public int timeLimit;

	public int lives;

	/**
	 * Score that must be passed for the next extra life; it rises by 50000 each time a life is
	 * given.
	 */
	public int nextLifeScore;

	/**
	 * Set by startNewGame. Nothing is saved, one life is given, and finishing or losing a level
	 * ends the session through levelDone.
	 */
	public boolean freePlay;

	/**
	 * Lives lost since the last completed level; loseLife raises it, and completeLevel, failLevel
	 * and startNewGame zero it.
	 */
	public int streak = 0;

	/**
	 * World index 0 to 4; worlds 0 to 3 have 25 levels and world 4 has 10.
	 */
	public int world;

	/**
	 * Set whenever play on this board should stop, such as after the last life, a freePlay result
	 * or the skip prompt.
	 */
	public boolean levelDone;

	public boolean wideLayout;

	public boolean infiniteTime = false;

	/**
	 * One-shot overrides toggled in update when bCheatsEnabled is set. forceComplete makes the
	 * next isBoardCleared true, and skipMove makes the next findHint false.
	 */
	public boolean forceComplete = false;

	public boolean skipMove = false;

	public Image floorImage;

	public Image backgroundImage;

	public Image goldImage;

	public Image dirtImage;

	/**
	 * Indexed by tile kind. Each image is a strip of cell-wide frames; drawColumn picks a frame by
	 * shifting the image left inside a one-cell clip.
	 */
	public Image itemImages[];

	public Image hintImage;

	public Image crackImage;

	public Image cursorImage;

	public Image cursedImage;

	public Image tileImage;

	/**
	 * Offset of the cursor image from its cell corner, so the cursor overlaps the cell's right and
	 * lower neighbours.
	 */
	public int halfTile;

	/**
	 * Negative values are screens outside play: -5 progress, -4 life lost, -3 level complete, -2
	 * paused and -1 paged message. 0 is cursor movement and 1 a picked tile waiting for a
	 * direction. 2 is tiles falling, 3 checking the board, 5 the clear animation, 6 a matching
	 * swap, 7 a non-matching swap and 8 the swap back.
	 */
	public int state;

	/**
	 * Set by queuePause and acted on at the next update, so pausing happens inside the state
	 * machine.
	 */
	public boolean pauseQueued;

	/**
	 * Play state to return to when resumeGame leaves the pause.
	 */
	public int savedState;

	/**
	 * Paints left before the hint arrows show; setState(0) sets it to 120 and paint decrements it
	 * in play states.
	 */
	public int countdown;

	/**
	 * The two cells of the swap found by findHint, animated by drawHintArrows.
	 */
	public int hintX1;

	public int hintY1;

	public int hintX2;

	public int hintY2;

	/**
	 * Paints left for the extra-life text; addScore sets 18.
	 */
	public int messageTimer = 0;

	/**
	 * Text id for the message state. completeLevel and failLevel set -1 to mean that no message
	 * follows the progress screen.
	 */
	public int messageCode;

	/**
	 * Start of the next message page as returned by drawTextBlock; update treats 0 as the end of
	 * the text.
	 */
	public int nextPageStart;

	public int pageStart;

	/**
	 * Tells drawMessage to redraw the background and page; set on entering state -1 and on each
	 * page turn.
	 */
	public boolean messageDirty;

	/**
	 * Lines of message text per page, two fewer than fit: 320 pixels with 16-pixel lines gives 18.
	 * It reads GameCanvas at construction, so the font must exist first.
	 */
	public int pageLines = GameCanvas.screenHeight / GameCanvas.mainFont.lineHeight - 2;

	// Groups of ten offsets: the pattern extent, then the two cells to swap
	// and the two cells that must already hold the same tile.
	public final byte[] moveOffsets = { 3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0,
			3, 0, 2, 0, 1, 0, 0, 0, 2, 1, 2, 1, 2, 0, 0, 0, 1, 0, 2, 1, 1, 1,
			1, 0, 0, 0, 2, 0, 2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1,
			1, 2, 1, 2, 1, 1, 0, 1, 1, 0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1 };

	/**
	 * Loads the shared images and allocates fixed 8 by 8 grids and text buffers. It starts in
	 * state -2 with five lives; nothing is drawn until loadLevel sets floorImage.
	 */
	public BoardScreen() {
		backgroundImage = ResourceLoader.getParchImage();
		itemImages = ResourceLoader.getItemImages();
		cursedImage = ResourceLoader.getCursedAnimImage();
		goldImage = ResourceLoader.getGoldImage();
		crackImage = ResourceLoader.getSilverImage();
		cursorImage = ResourceLoader.getCursorImage();
		dirtImage = ResourceLoader.getDirtImage();
		hintImage = ResourceLoader.getHintImage();
		tileImage = ResourceLoader.getStoneTileImage();
		cellSize = ResourceLoader.getItemHeight();
		halfTile = cellSize >> 1;

		// Assigned directly, so none of setState's notifications run here.
		state = -2;

		pauseImage = ResourceLoader.getPauseImage();
		levelDoneImage = ResourceLoader.getCompleteImage();
		timesUpImage = ResourceLoader.getTimesUpImage();
		noMovesImage = ResourceLoader.getNoMovesImage();

		// Buffer sizes bound the formatted text: 11 bytes for a score, 6 for the bonus, 4 for a
		// cell score and 5 for world and level.
		scoreText = new byte[11];
		timeText = new byte[6];
		cellScoreText = new byte[4];
		levelText = new byte[5];

		// Grids are 8 by 8 whatever the level; loadLevel always sets cols and rows to 8.
		nextTiles = new byte[8][];
		tiles = new byte[8][];
		flags = new byte[8][];
		dirtyCells = new boolean[8][];
		cellScores = new byte[8][];

		for (int i = 0; i < 8; i++) {
			nextTiles[i] = new byte[8];
			tiles[i] = new byte[8];
			flags[i] = new byte[8];
			dirtyCells[i] = new boolean[8];
			cellScores[i] = new byte[8];
		}

		levelDone = false;

		if (cellSize == 22) {
			wideLayout = true;
		} else {
			wideLayout = false;
		}

		lives = 5;
		score = 0;
		nextLifeScore = 50000;
	}

	/**
	 * Draws one frame according to state. States -1 and -5 draw full screens and return early, and
	 * the swap states draw only their animation and the bars. The other states redraw dirty
	 * columns and then add overlays in a fixed order, drawing the cursor near the end so it stays
	 * on top.
	 */
	public final void paint() {
		boolean cursorDirty = false;
		// floorImage is set by loadLevel, so nothing is drawn before the first level loads.
		if (this.floorImage == null)
			return;

		if (this.state == -1) {
			drawMessage();
			return;
		}

		if (this.state == -5) {
			drawProgressScreen();
			return;
		}

		// This runs in every play state, so the hint timer keeps counting during swap and clear
		// animations.
		if (this.state >= 0)
			this.countdown--;

		// Checked before redrawDirty clears the dirty flags under the cursor.
		if (isCursorDirty())
			cursorDirty = true;

		if (this.repaintAll) {
			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			fillFloor(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			this.redraw = true;
			// -1 forces the score to be formatted and drawn again after the full clear.
			this.shownScore = -1;

			// The outline around a picked tile was painted over, so it is requested again.
			if (this.state == 1)
				this.highlightCell = true;
		}

		if (this.state == 6 || this.state == 7 || this.state == 8) {
			// redrawDirty runs here only on a full repaint, because drawSwapAnimation redraws the
			// two swapped cells itself.
			if (this.repaintAll)
				redrawDirty();

			this.repaintAll = false;
			drawSwapAnimation();
			drawScoreBar();
			drawTimeBar();
			drawHelpBar();

			return;
		}

		// Must run before repaintAll is cleared, so a full repaint redraws every column.
		redrawDirty();
		this.repaintAll = false;

		// Level-complete screen. The label ends at the screen centre and the bonus starts there:
		// on a 240-pixel screen with a 60-pixel label, the label spans 60 to 120 and the number
		// starts at 120.
		if (this.state == -3) {
			Graphics g = GameCanvas.bufferGraphics;
			BitmapFont font = GameCanvas.mainFont;

			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);

			int x = GameCanvas.screenWidth - levelDoneImage.getWidth() >> 1;
			int y = GameCanvas.screenHeight - levelDoneImage.getHeight() >> 1;
			GameCanvas.drawImage(levelDoneImage, x, y);
			int textY = y + levelDoneImage.getHeight();
			int textX = GameCanvas.screenWidth >> 1;
			int width = font.textWidth(86);
			textX -= width;
			font.drawString(g, textX, textY, 86);
			textX += width;
			font.formatNumber(this.bonus, this.timeText, 0);
			font.drawText(g, textX, textY, this.timeText);
			int pressX = GameCanvas.screenWidth >> 1;
			int pressY = textY + 2 * GameCanvas.mainFont.lineHeight;
			GameCanvas.mainFont.drawCentered(GameCanvas.bufferGraphics, pressX, pressY, 66);

			drawExtraLifeText();
		}

		if (this.state == -4) {
			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);

			int x = GameCanvas.screenWidth - endImage.getWidth() >> 1;
			int y = GameCanvas.screenHeight - endImage.getHeight() >> 1;
			GameCanvas.drawImage(endImage, x, y);
			int textY = y + endImage.getHeight();
			int textX = GameCanvas.screenWidth >> 1;

			if (!this.freePlay)
				GameCanvas.mainFont.drawCentered(GameCanvas.bufferGraphics, textX, textY, 85);

			GameCanvas.mainFont.drawCentered(GameCanvas.bufferGraphics, 120, 206, 66);
			drawScoreBar();

			textX = GameCanvas.screenWidth >> 1;
			textY = (GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight >> 1) + GameCanvas.mainFont.lineHeight;
			textX = GameCanvas.screenWidth >> 1;
			textY += 2 * GameCanvas.mainFont.lineHeight;
			GameCanvas.mainFont.drawCentered(GameCanvas.bufferGraphics, textX, textY, 66);
		}

		// A sound plays on the paint before the hint appears, and the arrows draw from countdown 0
		// on.
		if (this.state == 0 || this.state == 1) {
			if (this.countdown == 1) {
				GameCanvas.sounds.play(6);
			}
			if (this.countdown <= 0) {
				drawHintArrows();
			}
		}

		// A selectCell since the last paint erases the old cursor before the new one is drawn.
		if (this.state >= 0) {
			if (this.redraw || cursorDirty) {
				if (this.redraw) {
					this.redraw = false;
					redrawCursorCells();
					cursorDirty = true;
				}
			}
		}
		if (this.highlightCell) {
			this.highlightCell = false;
			Graphics g = GameCanvas.bufferGraphics;
			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			g.setColor(65280);

			g.drawRect(this.cursorCol * this.cellSize + this.boardX, this.cursorRow
					* this.cellSize + this.boardY, this.cellSize - 1,
					this.cellSize - 1);
			g.drawRect(this.cursorCol * this.cellSize + 1 + this.boardX, this.cursorRow
					* this.cellSize + 1 + this.boardY, this.cellSize - 3,
					this.cellSize - 3);
			cursorDirty = true;
		}

		// Overlays come after the board redraw so they are not painted over within the same frame.
		drawFlashScores();
		drawTimeBar();
		drawScoreBar();

		if (this.state == -2)
			drawPauseScreen();

		drawHelpBar();

		// Drawn half a cell down and right of the cursor cell, as isCursorDirty assumes.
		if (this.state >= 0) {
			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawImage(this.cursorImage,
					this.cursorCol * this.cellSize + this.boardX + this.halfTile,
					this.cursorRow * this.cellSize + this.boardY + this.halfTile);
		}

		drawExtraLifeText();
	}

	/**
	 * Centres the pause image with text below it: a lives line and a world-level line, each label
	 * ending at the screen centre and its value starting a space width after it, then a centred
	 * line two lines lower.
	 */
	private final void drawPauseScreen() {
		int x, y;
		int textX, textY;

		x = GameCanvas.screenWidth - pauseImage.getWidth() >> 1;

		// Room for the two text lines is taken out before centring the image.
		y = (GameCanvas.screenHeight - pauseImage.getHeight() - (GameCanvas.mainFont.lineHeight << 1)) >> 1;

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		GameCanvas.drawImage(pauseImage, x, y);

		textY = y + pauseImage.getHeight();

		textX = (GameCanvas.screenWidth >> 1) - GameCanvas.mainFont.textWidth(81);

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, textX, textY, 81);

		drawLives((GameCanvas.screenWidth >> 1) + GameCanvas.mainFont.spaceWidth, textY);

		textY += GameCanvas.mainFont.lineHeight;

		textX = (GameCanvas.screenWidth >> 1) - GameCanvas.mainFont.textWidth(82);

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, textX, textY, 82);

		textX = (GameCanvas.screenWidth >> 1) + GameCanvas.mainFont.spaceWidth;

		// Builds 1-based world and level joined by a separator from charMap: world 1 level 11
		// gives 2, the separator, then 12. The count formatNumber returns places the separator
		// right after the digits.
		int cpos = 0;
		cpos += GameCanvas.mainFont.formatNumber(this.world + 1, this.levelText, 0);

		this.levelText[(cpos++)] = GameCanvas.mainFont.charMap[45];
		GameCanvas.mainFont.formatNumber(this.level + 1, this.levelText, cpos);

		GameCanvas.mainFont.drawText(GameCanvas.bufferGraphics, textX, textY, this.levelText);

		textX = GameCanvas.screenWidth >> 1;
		textY += 2 * GameCanvas.mainFont.lineHeight;
		GameCanvas.mainFont.drawCentered(GameCanvas.bufferGraphics, textX, textY, 66);
	}

	/**
	 * Draws a page of text messageCode in state -1. The soft-key labels are drawn on every paint,
	 * but the background and page only when messageDirty is set.
	 */
	private final void drawMessage() {
		int x, y;

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		x = GameCanvas.screenWidth - 4 - GameCanvas.mainFont.textWidth(20);
		y = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight;

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, x, y, GameCanvas.menuLabel);

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, 4, y, GameCanvas.nextLabel);

		if (!this.messageDirty)
			return;

		this.messageDirty = false;

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (this.backgroundImage != null) {
			GameCanvas.drawImage(this.backgroundImage, 0, 0);
		} else {
			GameCanvas.bufferGraphics.setColor(125, 94, 51);

			GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
		}

		// drawTextBlock lays out up to pageLines lines from pageStart and returns where the next
		// page begins.
		this.nextPageStart = GameCanvas.mainFont.drawTextBlock(GameCanvas.bufferGraphics, 10,
				GameCanvas.mainFont.lineHeight, this.pageLines, this.messageCode,
				this.pageStart, false, GameCanvas.mainFont.lineHeight);
	}

	/**
	 * Shows the world's relic image over black, with its gold version clipped to a height that
	 * grows with the levels finished. Below it come the lives line and, except for message 73, the
	 * world-level line and a prompt.
	 */
	private final void drawProgressScreen() {
		int x, y;
		int pos;

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		GameCanvas.bufferGraphics.setColor(0);

		GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);

		x = GameCanvas.screenWidth - relicImage.getWidth() >> 1;
		y = (GameCanvas.screenHeight - relicImage.getHeight() >> 1) - GameCanvas.mainFont.lineHeight;

		GameCanvas.drawImage(relicImage, x, y);

		int lnum, ltotal;

		// World 4 is measured out of 9 and the other worlds out of 24.
		if (this.world == 4) {
			ltotal = 9;

			if (this.level == 0) {
				lnum = 9;
			} else {
				lnum = this.level - 1;
			}
		} else {
			ltotal = 24;

			if (this.level == 0) {
				lnum = 24;
			} else {
				lnum = this.level - 1;
			}
		}

		// The fill height is proportional to levels done. With a 96-pixel relicGoldImage and lnum
		// 12 of 24, the top 48 rows show. level was advanced on completion, so level - 1 is the level
		// just finished and level 0 means the world is complete.
		pos = relicGoldImage.getHeight() * lnum / ltotal;

		// The clip keeps only the top pos rows of the gold image drawn over the relic.
		GameCanvas.setClipRect(0, y, GameCanvas.screenWidth, pos);

		GameCanvas.drawImage(relicGoldImage, x, y);

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		y += relicImage.getHeight();
		pos = (GameCanvas.screenWidth >> 1) - GameCanvas.mainFont.textWidth(81);

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, pos, y, 81);

		drawLives((GameCanvas.screenWidth >> 1) + GameCanvas.mainFont.spaceWidth, y);

		if (this.messageCode == 73) {
			return;
		}
		y += GameCanvas.mainFont.lineHeight;

		pos = (GameCanvas.screenWidth >> 1) - GameCanvas.mainFont.textWidth(82);

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, pos, y, 82);

		pos = (GameCanvas.screenWidth >> 1) + GameCanvas.mainFont.spaceWidth;

		int cpos = 0;
		cpos += GameCanvas.mainFont.formatNumber(this.world + 1, this.levelText, 0);

		this.levelText[(cpos++)] = GameCanvas.mainFont.charMap[45];
		GameCanvas.mainFont.formatNumber(this.level + 1, this.levelText, cpos);

		GameCanvas.mainFont.drawText(GameCanvas.bufferGraphics, pos, y, this.levelText);

		pos = GameCanvas.screenWidth >> 1;
		y += 2 * GameCanvas.mainFont.lineHeight;
		GameCanvas.mainFont.drawCentered(GameCanvas.bufferGraphics, pos, y, 66);
	}

	/**
	 * Covers the rectangle with whole floor tiles aligned to 64. For example, x 70 and width 20
	 * widen to 64 through 128, so one tile is drawn at 64; the caller's clip keeps it inside the
	 * intended area.
	 */
	private final void fillFloor(int x, int y, int w, int h) {
		// The floor image is tiled on a 64-pixel grid.
		int x2 = x + w;
		int y2 = y + h;
		x &= ~0x3f;
		y &= ~0x3f;
		x2 = x2 + 64 - 1 & ~0x3f;
		y2 = y2 + 64 - 1 & ~0x3f;
		for (int ix = x; ix < x2; ix += 64) {
			for (int iy = y; iy < y2; iy += 64) {
				GameCanvas.drawImage(this.floorImage, ix, iy);
			}
		}
	}

	/**
	 * Restores a game from Profile.saveData. Byte 0 is the level, 1 lives, 2 whether a board was
	 * saved, 3 the world, 4 the streak, and 7 to 10 the score, high byte first. With a saved
	 * board, bytes 11 and 12 hold timeLeft, 13 to 76 the flags and 77 to 140 the tiles, each 64
	 * bytes stored row by row.
	 */
	public final void loadSavedGame() {
		this.levelDone = false;
		this.freePlay = false;

		this.lives = Profile.saveData[1];

		// Each byte is masked after shifting because Java bytes are signed.
		score = Profile.saveData[7] << 24 & 0xFF000000 | Profile.saveData[8] << 16 & 0xFF0000
				| Profile.saveData[9] << 8 & 0xFF00 | Profile.saveData[10] & 0xFF;

		this.world = Profile.saveData[3];
		this.streak = Profile.saveData[4];

		// loadLevel reads the layout and timeLimit, and must run before the saved flags overwrite
		// that layout.
		loadLevel(Profile.saveData[0]);

		this.markedCount = 0;
		// Rounds up to the next multiple of 50000 above score: 123456 gives 150000, and 100000
		// also gives 150000.
		this.nextLifeScore = score + 50000 - score % 50000;

		if (Profile.saveData[2] == 1) {
			this.timeLeft = (Profile.saveData[11] << 8 & 0xFF00 | Profile.saveData[12] & 0xFF);

			byte[][] f = this.flags;
			int pos = 13;
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					f[j][i] = Profile.saveData[(pos++)];
				}
			}
			byte[][] t = this.tiles;
			pos = 77;
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					t[j][i] = Profile.saveData[(pos++)];
				}
			}
			for (int x = 0; x < this.cols; x++) {
				for (int y = 0; y < this.rows; y++) {
					// A set 0x80 bit makes the signed byte negative, so this mask test is the same
					// as the gold test used elsewhere.
					if ((this.flags[x][y] & 0xFFFFFF80) != 0) {
						this.markedCount += 1;
					}
				}
			}

			// State 2 lets any gaps in the saved board fall and refill before the board is checked
			// for matches.
			setState(2);
			this.combo = 0;
			resetScores();
			this.flashFrames = 0;
			this.repaintAll = true;
			saveProgress();
			this.messageTimer = 0;
		} else {
			// Without a saved board a fresh one is generated, which also resets timeLeft to the
			// full limit.
			generateBoard();
		}
	}

	/**
	 * Starts an unsaved session at a chosen level and world with one life and a zero score.
	 */
	public final void startNewGame(int level, int world) {
		this.freePlay = true;

		this.world = world;
		this.streak = 0;
		score = 0;
		this.nextLifeScore = 50000;
		this.lives = 1;

		loadLevel(level);
		generateBoard();
	}

	/**
	 * Ends this board's session, saving the board first when a level is in play.
	 */
	public final void endLevel() {
		this.levelDone = true;
		if (this.state >= 0)
			saveProgress();
	}

	/**
	 * Stores lives, score, level, world and streak together with timeLeft and the board, so
	 * loadSavedGame can resume mid-level; freePlay sessions are never stored.
	 */
	public final void saveProgress() {
		if (this.freePlay)
			return;

		Profile.storeGame(this.lives, score, this.level, this.world, this.streak, this.timeLeft,
				this.flags, this.tiles);

		Profile.flush();
	}

	/**
	 * Stores only the progress values, without a board, and then flushes the profile.
	 */
	public final void saveLevelState() {
		if (this.freePlay)
			return;

		Profile.storeProgress(this.lives, score, this.level, this.world, this.streak);

		Profile.flush();
	}

	/**
	 * Loads the level file for level in the current world and resets the layout. The file holds
	 * tileKinds, a time byte and 64 flag bytes stored row by row. Tiles are not touched, so
	 * callers follow with generateBoard or a saved board.
	 */
	public final void loadLevel(int level) {
		int x = 0;
		int y = 0;

		this.boardX = 0;

		// A level out of range is refused: the session is marked done and no file is read.
		if (level >= 25 || (this.world == 4 && level > 10)) {
			ResourceLoader.logError("Attempt to load a nonexistent level!");

			this.levelDone = true;
			this.boardX = 4;

			return;
		}

		this.repaintAll = true;

		ResourceLoader.unloadLevelImages();

		ResourceLoader.loadLevelImages(this.world);

		this.floorImage = ResourceLoader.getBackground(this.world);
		relicImage = ResourceLoader.getRelicImage(this.world);
		relicGoldImage = ResourceLoader.getRelicGoldImage(this.world);

		this.tileCount = 0;
		try {
			String data;
			// World 4 reads files from 26 on: its level 0 reads 26.dat, while level 0 of the other
			// worlds reads 1.dat.
			if (this.world < 4) {
				data = "/levels/" + (level + 1) + ".dat";
			} else {
				data = "/levels/" + (level + 1 + 25) + ".dat";
			}
			InputStream fileStream = getClass().getResourceAsStream(data);

			this.levelDone = false;

			this.cols = 8;
			this.rows = 8;

			tileKinds = fileStream.read();
			// Each unit of this byte gives 720 updates, because update() counts timeLeft down once
			// per call. A byte of 5 gives 3600 in world 0, and 5040 in later worlds.
			this.timeLimit = fileStream.read() * 720;

			// Worlds after 0 get 1440 more updates, which is two units of the file byte.
			if (this.world > 0) {
				this.timeLimit += 1440;
			}
			// x and y hold half the board size at first. Eight 22-pixel cells give 88, so on a 240
			// by 320 wide layout boardX becomes 120 - 88 = 32 and boardY becomes 144 - 88 = 56.
			x = this.cols * this.cellSize >> 1;
			y = this.rows * this.cellSize >> 1;
			if (this.wideLayout) {
				this.boardX = (GameCanvas.screenWidth >> 1) - x;
				this.boardY = ((GameCanvas.screenHeight - 32) >> 1) - y;

				if (this.boardX < 0)
					this.boardX = 0;

				if (this.boardY < 0)
					this.boardY = 0;
			} else {
				this.boardX = ((GameCanvas.screenWidth - 8) >> 1) - x;

				this.boardY = ((GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight) >> 1) - y;

				if (this.boardY < 0) {
					this.boardY = 0;
				}
			}
			for (y = 0; y < this.rows; y++) {
				for (x = 0; x < this.cols; x++) {
					byte b = (byte) fileStream.read();
					// A flag value of n above 1 means a buried tile needing n - 1 matches; worlds
					// 0 and 2 lower these to 1, so they have no buried cells.
					if ((b > 1) && ((this.world == 0) || (this.world == 2)))
						b = 1;
					this.flags[x][y] = b;

					if (this.flags[x][y] != 0) {
						this.tileCount += 1;
					}
				}
			}
			// level is updated only once the layout has been read.
			this.level = level;

			fileStream.close();
		} catch (IOException ie) {
			ResourceLoader.printException(ie);
		}

		// The cursor starts at the centre cell and steps right to the first board cell, so row 4
		// must hold a board cell at column 4 or beyond. Calling selectCell twice makes the
		// previous cursor equal the new one.
		x = this.cols / 2;
		y = this.rows / 2;

		while (this.flags[x][y] == 0) {
			x++;
		}

		selectCell(x, y);
		selectCell(x, y);

		// The final boardX is 4 whatever the centring above computed; boardY keeps the centred
		// value.
		this.boardX = 4;
	}

	/**
	 * Fills the board up to four times until findHint finds a move, throwing RuntimeException if
	 * none does. It then enters state 0 with full time and a full repaint, and saves the new
	 * board.
	 */
	public final void generateBoard() {
		int tries = 0;
		this.markedCount = 0;

		fillRandom();
		boolean hasMove = findHint();
		while ((!hasMove) && (tries < 3)) {
			tries++;
			fillRandom();
			hasMove = findHint();
		}
		if (!hasMove) {
			ResourceLoader.logError("Couldn't generate a non-losing level.");

			throw new RuntimeException("Couldn't generate a non-losing level.");
		}

		setState(0);
		resetScores();
		this.flashFrames = 0;
		this.messageTimer = 0;
		this.repaintAll = true;
		this.timeLeft = this.timeLimit;
		saveProgress();
	}

	/**
	 * timeLeft counts down once per update in every play state, animations included, unless
	 * infiniteTime is set.
	 */
	public final void update() {
		if ((this.state >= 0) && (!this.infiniteTime))
			this.timeLeft -= 1;

		// This input ends the board's session at once, saving the board first when in play.
		if (Input.wasPressed(262144) != 0) {
			this.levelDone = true;

			if (this.state >= 0)
				saveProgress();

			return;
		}

		// Only pauses from a play state and only resumes from -2; in other states the queued
		// toggle is dropped.
		if (Input.wasPressed(131072) != 0) {
			queuePause();
		}
		if (this.pauseQueued) {
			this.pauseQueued = false;

			if (this.state != -2)
				pauseGame();
			else
				resumeGame();
		}
		// Toggles Profile flag 1 together with sound output, and plays a sound when sound is
		// switched on.
		if (Input.wasPressed(128) != 0) {
			if (Profile.isFlagSet(1)) {
				Profile.clearFlag(1);

				GameCanvas.sounds.stopAll();
				GameCanvas.sounds.setEnabled(false);
			} else {
				Profile.setFlag(1);

				GameCanvas.sounds.setEnabled(true);
				GameCanvas.sounds.play(2);
			}
		}

		switch (this.state) {
			case 0:
				if (this.timeLeft < 0) {
					loseLife(0);
					break;
				}

				// Cursor moves wrap around the board edges. The loop repeats the same step while
				// it lands on a cell with zero flags, so with no key pressed it runs once and
				// leaves the cursor in place.
				int tempCol = this.cursorCol;
				int tempRow = this.cursorRow;
				// Move the cursor, skipping cells that are not part of the board.
				do {
					if (Input.wasPressed(1) != 0) {
						tempRow--;
						if (tempRow < 0)
							tempRow = this.rows - 1;

					} else if (Input.wasPressed(2) != 0) {
						tempRow++;
						if (tempRow >= this.rows)
							tempRow = 0;

					} else if (Input.wasPressed(4) != 0) {
						tempCol--;
						if (tempCol < 0)
							tempCol = this.cols - 1;

					} else if (Input.wasPressed(8) != 0) {
						tempCol++;
						if (tempCol >= this.cols)
							tempCol = 0;
					}
				} while (this.flags[tempCol][tempRow] == 0);

				// These three inputs act only when bCheatsEnabled is set. The first makes state 3
				// treat the board as cleared, the second toggles infiniteTime, and the third makes
				// state 3 find no move.
				if ((Input.wasPressed(32) != 0) && (JewelQuestdbi.bCheatsEnabled)) {
					this.forceComplete = true;
					setState(3);
					return;
				}
				if ((Input.wasPressed(65536) != 0) && (JewelQuestdbi.bCheatsEnabled)) {
					this.infiniteTime = !this.infiniteTime;
				}
				if ((Input.wasPressed(64) != 0) && (JewelQuestdbi.bCheatsEnabled)) {
					this.skipMove = true;
					setState(3);
				}
				// selectCell runs only on a real move, so redraw is not set needlessly.
				if ((tempCol != this.cursorCol) || (tempRow != this.cursorRow)) {
					selectCell(tempCol, tempRow);
				}
				// A tile can be picked only from a free, non-empty cell; swapTiles checks the
				// other cell of the pair.
				if ((Input.wasPressed(16) != 0)
						&& ((this.flags[this.cursorCol][this.cursorRow] & 0xF) == 1)
						&& (this.tiles[this.cursorCol][this.cursorRow] != 0)) {
					setState(1);
				}

				break;
			case 1:
				if (this.timeLeft < 0) {
					loseLife(0);
					break;
				}
				// A direction toward the board edge is ignored, and the tile stays picked.
				if (Input.wasPressed(1) != 0) {
					if (this.cursorRow > 0)
						swapTiles(this.cursorCol, this.cursorRow, this.cursorCol, this.cursorRow - 1);
				} else if (Input.wasPressed(2) != 0) {
					if (this.cursorRow < this.rows - 1)
						swapTiles(this.cursorCol, this.cursorRow, this.cursorCol, this.cursorRow + 1);
				} else if (Input.wasPressed(4) != 0) {
					if (this.cursorCol > 0)
						swapTiles(this.cursorCol, this.cursorRow, this.cursorCol - 1, this.cursorRow);
				} else if (Input.wasPressed(8) != 0) {
					if (this.cursorCol < this.cols - 1)
						swapTiles(this.cursorCol, this.cursorRow, this.cursorCol + 1, this.cursorRow);
				} else if (Input.wasPressed(16) != 0) {
					// Dropping the pick marks the cell dirty so its redraw erases the green
					// outline.
					setState(0);
					this.dirtyCells[this.cursorCol][this.cursorRow] = true;
				}
				break;
			case 2:
				// Stays in state 2, one fall step per update, until settleColumns reports the last
				// step.
				if (!settleColumns()) {
					setState(3);
				}
				break;
			case 3:
				// Further matches from the last fall are cleared first, the win check runs only
				// when none remain, and a board with no move costs a life only if it is not
				// already won.
				if (clearMatches()) {
					setState(5);
				} else if (isBoardCleared()) {
					completeLevel();
				} else if (!findHint()) {
					loseLife(1);
				} else
					setState(0);
				break;
			case 5:
				// After three frames of the clear animation the dig and cursed bits are dropped
				// and the tiles fall.
				this.animFrame += 1;
				if (this.animFrame >= 3) {
					clearFlags();
					setState(2);
				}
				break;
			case 6:
				this.animFrame += 1;
				if (this.animFrame >= 3) {
					// undoMove moves the cursor to the other cell of the pair, so it follows the
					// moved tile before the board is checked.
					undoMove();
					setState(3);
				}
				break;
			case 7:
				this.animFrame += 1;
				if (this.animFrame >= 3) {
					undoMove();
					// The swap did not match, so animate the tiles back.
					int tile = this.swapTileB;
					this.swapTileB = this.swapTileA;
					this.swapTileA = tile;
					setState(8);
				}
				break;
			case 8:
				this.animFrame += 1;
				if (this.animFrame >= 3) {
					// The cursor returns to the cell where the swap started.
					undoMove();
					setState(0);
				}
				break;
			case -5:
				// Message codes other than -1 show their pages next; otherwise the next level,
				// already advanced, is loaded.
				if (Input.wasPressed(16) != 0)
					if (this.messageCode != -1) {
						setState(-1);
					} else {
						loadLevel(this.level);
						generateBoard();
					}
				break;
			case -4:
				if (Input.wasPressed(16) != 0) {
					if (this.freePlay) {
						this.levelDone = true;
						return;
					}
					// With no lives left, message 74 is shown before the session ends.
					if (this.lives <= 0) {
						setState(-1);
						this.messageCode = 74;
						return;
					}
					// With three or more lives lost since the last completed level and at least
					// two lives left, except at world 4 level 9, the level ends with skipPromptRequested
					// set instead of being replayed.
					if ((this.streak >= 3)
							&& (this.lives >= 2)
							&& ((this.world != 4) || (this.level != 9))) {
						GameCanvas.skipPromptRequested = true;
						this.levelDone = true;
					} else {
						loadLevel(this.level);
						generateBoard();
					}
				}
				break;
			case -3:
				// freePlay ends here; otherwise the progress screen follows.
				if (Input.wasPressed(16) != 0) {
					if (this.freePlay) {
						this.levelDone = true;
						return;
					}

					setState(-5);
				}
				break;
			case -2:
				if (Input.wasPressed(16) != 0)
					resumeGame();
				break;
			case -1:
				// This bit also queued a pause earlier in update, which pauseGame ignores outside
				// play. nextPageStart 0 means the last page is showing.
				if (Input.wasPressed(1 << 17) != 0)
					if (this.nextPageStart == 0) {
						if (this.messageCode == 73) {
							GameCanvas.gameEnded = true;
							this.levelDone = true;

							return;
						}
						if (this.lives <= 0) {
							this.levelDone = true;
							return;
						}
						loadLevel(this.level);
						generateBoard();
					} else {
						this.pageStart = this.nextPageStart;
						this.messageDirty = true;
					}
				break;
			// State 4 has no handler and lands here.
			default:
				ResourceLoader.logError("Unknown state!");
				return;
		}
	}

	/**
	 * Writes lives into scoreText, so shownScore is reset to make drawScoreBar format the score
	 * again.
	 */
	private final void drawLives(int offsetX, int offsetY) {
		this.shownScore = -1;

		GameCanvas.mainFont.formatNumber(this.lives, this.scoreText, 0);

		GameCanvas.mainFont.drawText(GameCanvas.bufferGraphics, offsetX, offsetY, this.scoreText);
	}

	/**
	 * Draws the score at the top left in the wide layout only, formatting it only when it has
	 * changed since the last draw.
	 */
	private final void drawScoreBar() {
		if (!this.wideLayout) {
			return;
		}
		int posX, posY;

		if (this.shownScore != score) {
			this.shownScore = score;
			GameCanvas.altFont.formatNumber(score, this.scoreText, 0);
		}
		posX = 4;

		posY = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight - GameCanvas.altFont.lineHeight;

		int width = GameCanvas.altFont.textWidth(this.scoreText);
		// Clear at least as wide as the previously drawn score.
		int clearWidth = width > this.scoreWidth ? width : this.scoreWidth;
		int height = GameCanvas.screenHeight - posY;

		GameCanvas.setClipRect(posX, 10, clearWidth, 15);

		fillFloor(4, 10, clearWidth, height);

		this.scoreWidth = width;
		GameCanvas.altFont.drawText(GameCanvas.bufferGraphics, posX, 10, this.scoreText);
	}

	/**
	 * While messageTimer runs, draws the extra-life text centred, starting messageTimer pixels
	 * below mid-screen so it rises one pixel per paint. It marks the board cells along the text's
	 * top and bottom rows dirty so the board is redrawn there next paint.
	 */
	private final void drawExtraLifeText() {
		int len, cx;
		byte m;
		int mid, end, x, y;

		if (this.messageTimer > 0) {
			this.messageTimer -= 1;

			int textX = GameCanvas.screenWidth - GameCanvas.mainFont.textWidth(84) >> 1;
			m = 84;
			y = (GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight >> 1) + this.messageTimer;
			len = GameCanvas.mainFont.lineHeight;
			cx = GameCanvas.mainFont.textWidth(84);

			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, textX, y, m);

			// Converts the text box from pixels to cells: mid through right are its columns, and
			// end and bottom its first and last rows.
			mid = (textX - this.boardX) / this.cellSize;
			end = (y - this.boardY) / this.cellSize;
			int right = mid + cx / this.cellSize + 1;
			int bottom = end + len / this.cellSize + 1;
			for (x = mid; x <= right; x++) {
				this.dirtyCells[x][end] = true;
				this.dirtyCells[x][bottom] = true;
			}
		}
	}

	/**
	 * Each paint decrements flashFrames and draws every cell score centred on its cell,
	 * flashFrames pixels below the cell top. With 5 set the scores rise from 4 to 0, and the last
	 * paint sets them back to -1.
	 */
	private final void drawFlashScores() {
		if (this.flashFrames > 0) {
			this.flashFrames -= 1;

			GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			int x, y;
			for (int i = 0; i < this.cols; i++) {
				x = this.boardX + i * this.cellSize + (this.cellSize >> 1);
				y = this.boardY;
				for (int j = 0; j < this.rows; j++) {
					byte sc = this.cellScores[i][j];
					if (sc != -1) {
						if (sc != this.lastCellScore) {
							this.lastCellScore = sc;
							GameCanvas.altFont.formatNumber(sc, this.cellScoreText, 0);
							this.cellScoreWidth = (GameCanvas.altFont.textWidth(this.cellScoreText) >> 1);
						}
						GameCanvas.altFont.drawText(GameCanvas.bufferGraphics, x - this.cellScoreWidth, y
								+ this.flashFrames, this.cellScoreText);

						// The cell is redrawn next paint, erasing this frame's text before the
						// next is drawn.
						this.dirtyCells[i][j] = true;
					}
					y += this.cellSize;
					if (this.flashFrames == 0) {
						this.cellScores[i][j] = -1;
					}
				}
			}
		}
	}

	/**
	 * Draws the right soft-key label always and the left one only in the paused or play states.
	 */
	private final void drawHelpBar() {
		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int x = GameCanvas.screenWidth - 4 - GameCanvas.mainFont.textWidth(20);
		int y = GameCanvas.screenHeight - GameCanvas.mainFont.lineHeight;

		GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, x, y, 20);

		x = 4;

		if (this.state == -2) {
			GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, x, y, 79);
		} else if (this.state >= 0) {
			GameCanvas.mainFont.drawString(GameCanvas.bufferGraphics, x, y, 78);
		}
	}

	/**
	 * Redraws the stone under one cell. The stone image spans a 2 by 2 block, so it is drawn from
	 * the block's even corner and clipped to the cell: cell 3,5 draws from cell 2,4.
	 */
	private final void drawCellBackground(int col, int row) {
		GameCanvas.setClipRect(this.boardX + col * this.cellSize, this.boardY + row
				* this.cellSize, this.cellSize, this.cellSize);

		int x = this.boardX;
		int y = this.boardY;

		x += (col & 0xFFFFFFFE) * this.cellSize;
		y += (row & 0xFFFFFFFE) * this.cellSize;

		GameCanvas.drawImage(this.tileImage, x, y);
	}

	/**
	 * Draws one frame of a swap without redrawing the rest of the board. It erases the old cursor
	 * and redraws the two cells' stone and marks, then slides swapTileA from the lower or right
	 * cell to the other and swapTileB the opposite way, over three frames.
	 */
	private final void drawSwapAnimation() {
		redrawCursorCells();
		this.prevCursorCol = this.cursorCol;
		this.prevCursorRow = this.cursorRow;

		int x1 = this.swapCol * this.cellSize + this.boardX;
		int y1 = this.swapRow * this.cellSize + this.boardY;

		drawCellBackground(this.swapCol, this.swapRow);

		if ((this.flags[this.swapCol][this.swapRow] & 0x80) != 0)
			GameCanvas.drawImage(this.goldImage, x1, y1);
		else if ((this.flags[this.swapCol][this.swapRow] & 0x20) != 0) {
			GameCanvas.drawImage(this.crackImage, x1, y1);
		}
		if (this.swapHorizontal) {
			drawCellBackground(this.swapCol + 1, this.swapRow);

			if ((this.flags[(this.swapCol + 1)][this.swapRow] & 0x80) != 0)
				GameCanvas.drawImage(this.goldImage, x1 + this.cellSize, y1);
			else if ((this.flags[(this.swapCol + 1)][this.swapRow] & 0x20) != 0) {
				GameCanvas.drawImage(this.crackImage, x1 + this.cellSize, y1);
			}
		} else {
			drawCellBackground(this.swapCol, this.swapRow + 1);

			if ((this.flags[this.swapCol][(this.swapRow + 1)] & 0x80) != 0)
				GameCanvas.drawImage(this.goldImage, x1, y1 + this.cellSize);
			else if ((this.flags[this.swapCol][(this.swapRow + 1)] & 0x20) != 0) {
				GameCanvas.drawImage(this.crackImage, x1, y1 + this.cellSize);
			}
		}
		// offs steps a third of a cell per frame: with 22-pixel cells, frames 0, 1 and 2 give 0, 7
		// and 14.
		int offs = this.cellSize * this.animFrame / 3;

		int x2;
		int x3;
		int y2;
		int y3;
		if (this.swapHorizontal) {
			x2 = x1 + offs;
			x3 = x1 + this.cellSize - offs;
			y2 = y1;
			y3 = y1;

			this.dirtyCells[(this.swapCol + 1)][this.swapRow] = true;
		} else {
			y2 = y1 + offs;
			y3 = y1 + this.cellSize - offs;
			x2 = x1;
			x3 = x1;

			this.dirtyCells[this.swapCol][(this.swapRow + 1)] = true;
		}

		// Both cells stay dirty, so normal drawing restores them once the animation ends.
		this.dirtyCells[this.swapCol][this.swapRow] = true;

		GameCanvas.setClipRect(x3, y3, this.cellSize, this.cellSize);

		GameCanvas.drawImage(this.itemImages[this.swapTileA], x3, y3);

		GameCanvas.setClipRect(x2, y2, this.cellSize, this.cellSize);

		GameCanvas.drawImage(this.itemImages[this.swapTileB], x2, y2);

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// The cursor rides on the image that starts in the cursor cell.
		if ((this.cursorCol == this.swapCol) && (this.cursorRow == this.swapRow))
			GameCanvas.drawImage(this.cursorImage, x2 + this.halfTile, y2 + this.halfTile);
		else
			GameCanvas.drawImage(this.cursorImage, x3 + this.halfTile, y3 + this.halfTile);
	}

	/**
	 * Draws the remaining-time bar: vertical at the right edge in the narrow layout, horizontal
	 * along the bottom in the wide one, filled in proportion to timeLeft over timeLimit.
	 * screenHeight is lowered by 15 for the drawing and restored at the end, so those two
	 * statements must stay paired.
	 */
	private final void drawTimeBar() {
		GameCanvas.screenHeight -= 15;

		// Below 120 during play the bar flashes every 2 updates, since bit 1 of timeLeft flips
		// every 2; otherwise, below 360 it flashes every 8.
		boolean warn = false;
		if ((this.timeLeft < 120) && (this.state >= 0)) {
			warn = ((this.timeLeft >> 1 & 0x1) != 0);
		} else if ((this.timeLeft < 360) && ((this.timeLeft >> 3 & 0x1) != 0)) {
			warn = true;
		}
		if (!this.wideLayout) {
			Image timerHeadImage = ResourceLoader.getTimerHeadImage();
			Image timerEndImage = ResourceLoader.getTimerEndImage();
			int y0 = GameCanvas.mainFont.lineHeight;
			y0 >>= 1;
			int x0 = 4;

			int x = GameCanvas.screenWidth - 2 - (timerHeadImage.getWidth() >> 1);
			int maxHeight = GameCanvas.screenHeight - 4 - timerHeadImage.getHeight() - y0;

			// With maxHeight 200 and half the time left, the filled part is 100 pixels; gap is the
			// empty part above it, where the end image sits.
			int h = maxHeight * this.timeLeft / this.timeLimit;
			int gap = maxHeight - h;

			Graphics g = GameCanvas.bufferGraphics;

			g.setClip(GameCanvas.screenWidth - timerHeadImage.getWidth(), 0,
					GameCanvas.screenWidth, GameCanvas.screenHeight);

			fillFloor(GameCanvas.screenWidth - timerHeadImage.getWidth(), 0,
					GameCanvas.screenWidth, GameCanvas.screenHeight);

			if (warn)
				g.setColor(255, 0, 0);
			else
				g.setColor(113, 108, 108);

			g.fillRect(x + 1, 4 + timerEndImage.getHeight() - y0, 2, maxHeight);

			if (warn)
				g.setColor(255, 0, 0);
			else {
				g.setColor(128, 124, 124);
			}
			g.fillRect(x + 1, 4 + timerEndImage.getHeight() - y0 + 2, 1,
					maxHeight);

			g.setColor(241, 199, 67);

			g.fillRect(x + 1, 4 + timerEndImage.getHeight() - y0 + gap, 1, h);

			g.setColor(176, 88, 15);

			g.fillRect(x + 1 + 1, 4 + timerEndImage.getHeight() - y0 + gap, 1, h);

			g.setColor(0, 0, 0);

			g.fillRect(x + 1 + 2, 4 + timerEndImage.getHeight() - y0 + gap, 1, h);

			g.drawImage(timerEndImage, GameCanvas.screenWidth - (timerEndImage.getWidth() >> 1),
					4 + timerEndImage.getHeight() - y0 + gap, Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(timerHeadImage, GameCanvas.screenWidth - (timerEndImage.getWidth() >> 1),
					GameCanvas.screenHeight - x0 - y0, Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			Image timerHeadImage = ResourceLoader.getTimerHeadImage();
			Image timerEndImage = ResourceLoader.getTimerEndImage();
			int x0 = 36;
			int y0 = GameCanvas.screenHeight - 2 - (timerHeadImage.getHeight() >> 1);

			int maxWidth = GameCanvas.screenWidth - x0 - 10
					- (timerHeadImage.getWidth() >> 1) - timerEndImage.getWidth();

			// Same proportion across: maxWidth 180 with a quarter of the time left fills 45
			// pixels.
			int w = maxWidth * this.timeLeft / this.timeLimit;

			Graphics g = GameCanvas.bufferGraphics;

			g.setClip(36, y0 - (timerHeadImage.getHeight() >> 1), timerHeadImage.getWidth() + timerEndImage.getWidth()
					+ maxWidth, timerHeadImage.getHeight());

			fillFloor(36, y0 - (timerHeadImage.getHeight() >> 1),
					timerHeadImage.getWidth() + timerEndImage.getWidth()
							+ maxWidth, timerHeadImage.getHeight());

			if (warn)
				g.setColor(255, 0, 0);
			else
				g.setColor(113, 108, 108);

			g.fillRect(x0 + (timerHeadImage.getWidth() >> 1), y0, maxWidth, 1);

			if (warn)
				g.setColor(255, 0, 0);
			else {
				g.setColor(128, 124, 124);
			}
			g.fillRect(x0 + (timerHeadImage.getWidth() >> 1), y0 + 1, maxWidth, 1);

			if (warn)
				g.setColor(128, 0, 0);
			else {
				g.setColor(75, 73, 73);
			}
			g.fillRect(x0 + (timerHeadImage.getWidth() >> 1), y0 + 2, maxWidth, 1);

			g.setColor(241, 199, 67);

			g.fillRect(x0 + (timerHeadImage.getWidth() >> 1), y0, w, 1);

			g.setColor(176, 88, 15);

			g.fillRect(x0 + (timerHeadImage.getWidth() >> 1), y0 + 1, w, 1);

			g.setColor(0, 0, 0);

			g.fillRect(x0 + (timerHeadImage.getWidth() >> 1), y0 + 2, w, 1);

			g.drawImage(timerEndImage, 36 + (timerHeadImage.getWidth() >> 1) + w, y0 + 1,
					Graphics.VCENTER | Graphics.LEFT);

			g.drawImage(timerHeadImage, 36, y0, Graphics.VCENTER | Graphics.LEFT);
		}

		GameCanvas.screenHeight += 15;
	}

	/**
	 * Animates the two hint cells once countdown reaches zero. Each hint image is shifted left by
	 * whole cells inside a one-cell clip, so countdown -1 shows its second frame, and the second
	 * cell lags three frames behind. At -10 countdown resets to 120, so the hint repeats after
	 * another 120 paints.
	 */
	private final void drawHintArrows() {
		if (this.countdown <= -10) {
			this.countdown = 120;
			return;
		}
		int dx1 = -this.countdown * this.cellSize;

		int dx2 = (-this.countdown - 3) * this.cellSize;

		int x = this.boardX + this.hintX1 * this.cellSize;
		int y = this.boardY + this.hintY1 * this.cellSize;

		GameCanvas.setClipRect(x, y, this.cellSize, this.cellSize);

		GameCanvas.drawImage(this.hintImage, x - dx1, y);

		this.dirtyCells[this.hintX1][this.hintY1] = true;

		x = this.boardX + this.hintX2 * this.cellSize;
		y = this.boardY + this.hintY2 * this.cellSize;

		GameCanvas.setClipRect(x, y, this.cellSize, this.cellSize);

		GameCanvas.drawImage(this.hintImage, x - dx2, y);

		this.dirtyCells[this.hintX2][this.hintY2] = true;
	}

	/**
	 * Only records the move; paint erases the old cursor and draws the new one.
	 */
	private final void selectCell(int col, int row) {
		this.redraw = true;
		this.prevCursorRow = this.cursorRow;
		this.prevCursorCol = this.cursorCol;

		this.cursorRow = row;
		this.cursorCol = col;
	}

	/**
	 * Every tile write goes through here so the changed cell is redrawn.
	 */
	private final void setCell(int x, int y, int val) {
		this.dirtyCells[x][y] = true;
		this.tiles[x][y] = ((byte) val);
	}

	/**
	 * True when every board cell carries the gold bit; cells with zero flags are skipped, and
	 * forceComplete gives one true result.
	 */
	private final boolean isBoardCleared() {
		if (this.forceComplete) {
			this.forceComplete = false;
			return true;
		}
		for (int y = 0; y < this.rows; y++) {
			for (int x = 0; x < this.cols; x++) {
				int v = this.flags[x][y];
				if ((v & 0x80) == 0) {
					if (v != 0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * One fall step. Scanning from the bottom row up, an empty free cell takes the tile from the
	 * free cell above it, so a gap travels to the top in a single pass; empty top cells then get
	 * random tiles. Buried or off-board cells stop the fall. It returns true only if an empty cell
	 * was pulled down and something moved, so state 2 calls it again until a pass reports false.
	 */
	private final boolean settleColumns() {
		boolean moved = false;
		boolean stateChanged = false;

		for (int y = this.rows - 1; y >= 1; y--) {
			for (int x = this.cols - 1; x >= 0; x--) {
				if ((this.tiles[x][y] == 0) && ((this.flags[x][y] & 0xF) == 1)
						&& ((this.flags[x][(y - 1)] & 0xF) == 1)) {
					int t = this.tiles[x][(y - 1)];
					if (t == 0)
						moved = true;
					else {
						stateChanged = true;
					}
					setCell(x, y, t);
					setCell(x, y - 1, 0);
				}
			}
		}
		for (int x = this.cols - 1; x >= 0; x--) {
			if (((this.flags[x][0] & 0xF) == 1) && (this.tiles[x][0] == 0)) {
				setCell(x, 0, randomTile());
				stateChanged = true;
			}
		}
		return (moved) && (stateChanged);
	}

	/**
	 * In world 2 with over 25 gold cells, nextInt() >>> 25 ranges 0 to 127, so kind 10 comes with
	 * chance 8 in 128. Otherwise the top 16 bits modulo tileKinds plus 1 give 1 to tileKinds: with
	 * 6 kinds, 40000 gives 40000 % 6 + 1 = 5.
	 */
	private final byte randomTile() {
		if ((this.world == 2) && (this.markedCount > 25)
				&& (GameCanvas.random.nextInt() >>> 25 < 8)) {
			return 10;
		}
		return (byte) ((GameCanvas.random.nextInt() >>> 16) % tileKinds + 1);
	}

	/**
	 * Swaps the picked tile with a neighbour and picks the animation. If either cell now completes
	 * a run, state 6 follows; otherwise the data is swapped back at once, and states 7 and 8 only
	 * play the swap and the swap back.
	 */
	private final void swapTiles(int x1, int y1, int x2, int y2) {
		// Only the target is checked; update allowed the pick only on a free, non-empty cell.
		if (this.tiles[x2][y2] == 0) {
			ResourceLoader.logError("Can't match an empty square!");
			this.dirtyCells[x1][y1] = true;
			setState(0);
			return;
		}
		if ((this.flags[x2][y2] & 0xF) != 1) {
			ResourceLoader.logError("Can't switch buried object!");
			this.dirtyCells[x1][y1] = true;
			setState(0);
			return;
		}

		byte tmp = this.tiles[x1][y1];
		setCell(x1, y1, this.tiles[x2][y2]);

		setCell(x2, y2, tmp);

		this.swapCol = (x1 < x2 ? x1 : x2);
		this.swapRow = (y1 < y2 ? y1 : y2);

		this.swapTileA = this.tiles[this.swapCol][this.swapRow];
		// swapCol and swapRow always name the left or upper cell.
		if (y1 == y2) {
			this.swapTileB = this.tiles[(this.swapCol + 1)][this.swapRow];
			this.swapHorizontal = true;
		} else {
			this.swapTileB = this.tiles[this.swapCol][(this.swapRow + 1)];
			this.swapHorizontal = false;
		}
		if ((hasMatch(x1, y1)) || (hasMatch(x2, y2))) {
			setState(6);
		} else {
			tmp = this.tiles[x1][y1];
			setCell(x1, y1, this.tiles[x2][y2]);
			setCell(x2, y2, tmp);

			setState(7);
		}
	}

	/**
	 * Moves the cursor to the other cell of the swapped pair, judged from swapCol, swapRow and
	 * swapHorizontal; the tiles are not changed.
	 */
	private final void undoMove() {
		if (this.swapHorizontal) {
			if (this.cursorCol == this.swapCol)
				selectCell(this.cursorCol + 1, this.cursorRow);
			else
				selectCell(this.cursorCol - 1, this.cursorRow);
		} else if (this.cursorRow == this.swapRow)
			selectCell(this.cursorCol, this.cursorRow + 1);
		else
			selectCell(this.cursorCol, this.cursorRow - 1);
	}

	/**
	 * Erases the cursor at its previous cell by redrawing the cells its image covers: that cell's
	 * column and the next one, over the previous row and the row below. Past the last row or
	 * column it fills floor instead, since the image overhangs the board there.
	 */
	private final void redrawCursorCells() {
		int x, y;

		if (this.prevCursorRow == this.rows - 1) {
			x = this.boardX + this.prevCursorCol * this.cellSize;
			y = this.boardY + (this.prevCursorRow + 1) * this.cellSize;
			GameCanvas.setClipRect(x, y, this.cellSize * 2, this.halfTile);

			fillFloor(x, y, this.cellSize * 2, this.halfTile);
		}
		if (this.prevCursorCol == this.cols - 1) {
			x = this.boardX + (this.prevCursorCol + 1) * this.cellSize;
			y = this.boardY + this.prevCursorRow * this.cellSize;
			GameCanvas.setClipRect(x, y, this.cellSize, this.cellSize * 2);

			fillFloor(x, y, this.cellSize, this.cellSize * 2);
		} else {
			drawColumn(this.prevCursorCol + 1, this.prevCursorRow, nextIndex(this.prevCursorRow, this.rows));
		}
		drawColumn(this.prevCursorCol, this.prevCursorRow, nextIndex(this.prevCursorRow, this.rows));
	}

	/**
	 * Redraws, column by column, the span from the first to the last dirty row, clean rows between
	 * included; a full repaint redraws every column completely.
	 */
	private final void redrawDirty() {
		if (this.repaintAll) {
			for (int i = 0; i < this.cols; i++)
				drawColumn(i, 0, this.rows - 1);
			return;
		}
		int j, k;
		for (int i = 0; i < this.cols; i++) {
			boolean found = false;
			j = 0;
			for (; j < this.rows; j++) {
				if (this.dirtyCells[i][j]) {
					found = true;
					break;
				}
			}
			if (found) {
				k = j;
				for (int m = j + 1; m < this.rows; m++) {
					if (this.dirtyCells[i][m]) {
						k = m;
					}
				}
				drawColumn(i, j, k);
			}
		}
	}

	/**
	 * Redraws rows startRow to endRow of one column inside a clip the size of that span. It draws
	 * the stone, then per cell the gold or crack mark, floor for off-board cells, the tile, and
	 * the dirt over buried cells. Cells that are animating set their dirty entry again.
	 */
	private final void drawColumn(int col, int startRow, int endRow) {
		int x = this.boardX + col * this.cellSize;
		int y = this.boardY + startRow * this.cellSize;

		int cx = x;
		int cy = y;
		int cw = this.cellSize;
		int ch = (endRow - startRow + 1) * this.cellSize;

		GameCanvas.setClipRect(cx, cy, cw, ch);
		// The stone tile image covers a 2x2 block of cells.
		int ox = x;
		if ((col & 0x1) != 0)
			ox -= this.cellSize;
		// oy rounds startRow down to even, so a span starting at row 3 draws stone blocks from row
		// 2.
		int oy = startRow & 0xFFFFFFFE;
		int drawOY = this.boardY + oy * this.cellSize;
		for (int i = oy; i <= endRow; i += 2) {
			GameCanvas.drawImage(this.tileImage, ox, drawOY);
			drawOY += (this.cellSize << 1);
		}

		// drawX shifts a strip image left by animFrame + 1 cells, so frame 1 shows at animFrame 0
		// and frame 3 at animFrame 2.
		int drawX = x - (this.animFrame + 1) * this.cellSize;

		for (int i = startRow; i <= endRow; i++) {
			this.dirtyCells[col][i] = false;

			if ((this.flags[col][i] & 0x80) != 0)
				GameCanvas.drawImage(this.goldImage, x, y);
			else if ((this.flags[col][i] & 0x20) != 0) {
				GameCanvas.drawImage(this.crackImage, x, y);
			}
			if (this.flags[col][i] == 0) {
				GameCanvas.setClipRect(x, y, this.cellSize, this.cellSize);

				fillFloor(x, y, this.cellSize, this.cellSize);

				GameCanvas.setClipRect(cx, cy, cw, ch);
			} else if (this.tiles[col][i] == 0) {
				// After clearMatches swaps the buffers, nextTiles holds the tile that was just
				// cleared here, which is animated through state 5.
				if ((this.state == 5) && (this.nextTiles[col][i] != 0)) {
					if ((this.flags[col][i] & 0x10) != 0) {
						GameCanvas.drawImage(this.cursedImage, drawX + this.cellSize, y);

						this.dirtyCells[col][i] = true;
					} else {
						GameCanvas.drawImage(this.itemImages[this.nextTiles[col][i]], drawX, y);

						this.dirtyCells[col][i] = true;
					}
				}
			} else if (this.state != -2) {
				GameCanvas.drawImage(this.itemImages[this.tiles[col][i]], x, y);
			}

			if ((this.flags[col][i] & 0x40) != 0) {
				// A cell still buried after losing a layer uses frames 1 and 0 for its last two
				// animation steps instead of going on through the strip.
				if ((this.flags[col][i] & 0xF) > 1) {
					int sx;
					if (this.animFrame == 2)
						sx = x - this.cellSize;
					else if (this.animFrame == 3)
						sx = x;
					else {
						sx = drawX;
					}
					GameCanvas.drawImage(this.dirtImage, sx, y);
					this.dirtyCells[col][i] = true;
				} else {
					GameCanvas.drawImage(this.dirtImage, drawX, y);

					this.dirtyCells[col][i] = true;
				}
			} else if ((this.flags[col][i] & 0xF) > 1) {
				GameCanvas.drawImage(this.dirtImage, x, y);
			}

			y += this.cellSize;
		}
	}

	/**
	 * Clears 0x40 and 0x10 and keeps gold, crack and the layer count.
	 */
	private final void clearFlags() {
		for (int y = 0; y < this.rows; y++)
			for (int x = 0; x < this.cols; x++)
				this.flags[x][y] = ((byte) (this.flags[x][y] & 0xFFFFFFAF));
	}

	/**
	 * Gives a cell gold and the crack image once; a cell already gold is left alone so markedCount
	 * is not counted twice.
	 */
	private final void markCell(int x, int y) {
		if ((this.flags[x][y] & 0x80) == 0) {
			this.markedCount += 1;
			this.flags[x][y] = ((byte) (this.flags[x][y] | 0x80));
			this.flags[x][y] = ((byte) (this.flags[x][y] | 0x20));
		}
	}

	/**
	 * One pass of clearing. Every non-empty cell in a run is judged on tiles while results go to
	 * nextTiles, so clearing one cell does not hide the run from its neighbours; the buffers are
	 * then swapped. Free cells are emptied and scored, buried cells lose a layer, and the return
	 * value tells whether any cell matched.
	 */
	private final boolean clearMatches() {
		int points = 0;
		int cleared = 0;
		int gained = 0;

		for (int y = 0; y < this.rows; y++)
			for (int x = 0; x < this.cols; x++)
				if ((this.tiles[x][y] != 0) && (hasMatch(x, y))) {
					if ((this.flags[x][y] & 0xF) == 1) {
						this.nextTiles[x][y] = 0;

						this.cellScores[x][y] = 0;

						// combo is still 0 only in the first pass after a swap, so the penalty
						// never applies to chain clears.
						if ((this.tiles[x][y] == 10) && (this.combo == 0)) {
							// Matching a cursed tile costs points and strips the gold beneath it.
							this.cellScores[x][y] = -75;
							gained -= 75;

							if ((y > 0) && (this.flags[x][(y - 1)] == 0)) {
								markCell(x, y);
							} else {
								if ((this.flags[x][y] & 0x80) != 0) {
									this.markedCount -= 1;
								}
								this.flags[x][y] = ((byte) (this.flags[x][y] & ~0xA0));
								this.flags[x][y] = ((byte) (this.flags[x][y] | 0x10));
							}
						} else if ((this.flags[x][y] & 0x80) == 0) {
							// World 3 needs two clears of a cell for gold: the first gives 25 and
							// the crack, the second 50 and gold, unless the cell above is
							// off-board.
							if ((this.world == 3)
									&& ((this.flags[x][y] & 0x20) == 0)) {
								if ((y > 0)
										&& (this.flags[x][(y - 1)] == 0)) {
									markCell(x, y);

									gained += 50;
									this.cellScores[x][y] = ((byte) (this.cellScores[x][y] + 50));
								} else {
									this.flags[x][y] = ((byte) (this.flags[x][y] | 0x20));

									gained += 25;
									this.cellScores[x][y] = ((byte) (this.cellScores[x][y] + 25));
								}
							} else {
								markCell(x, y);

								gained += 50;
								this.cellScores[x][y] = ((byte) (this.cellScores[x][y] + 50));
							}
						}
						points++;
						cleared++;
						this.dirtyCells[x][y] = true;
					} else {
						// A buried tile loses one layer instead of being removed.
						this.nextTiles[x][y] = this.tiles[x][y];
						this.flags[x][y] = ((byte) (this.flags[x][y] - 1));
						this.flags[x][y] = ((byte) (this.flags[x][y] | 0x40));
						this.dirtyCells[x][y] = true;
						points++;
					}
				} else {
					this.nextTiles[x][y] = this.tiles[x][y];
				}

		byte[][] swap = this.nextTiles;
		this.nextTiles = this.tiles;
		this.tiles = swap;
		if (points == 0) {
			this.combo = 0;
			return false;
		}
		// A run of three adds 1 and a run of four adds 2; two runs of three in one pass add 4.
		this.combo += points - 3 + 1;
		if (this.combo > 10) {
			this.combo = 10;
		}
		if (this.flashFrames > 0) {
			ResourceLoader.logError("Internal Error: score frame over flow.");
		}
		this.flashFrames = 5;

		for (int x = 0; x < this.cols; x++)
			for (int y = 0; y < this.rows; y++)
				if (this.cellScores[x][y] >= 0)
					this.cellScores[x][y] += this.combo;
		// Three non-gold cells in the first pass give gained 150 with combo 1, so 153 is added and
		// each cell shows 51.
		addScore(gained + cleared * this.combo);
		return true;
	}

	/**
	 * Only one life is given per call, even if a single large gain passes two thresholds.
	 */
	private final void addScore(int points) {
		score += points;

		if (score > this.nextLifeScore) {
			this.lives += 1;
			this.messageTimer = 18;
			this.repaintAll = true;
			this.nextLifeScore += 50000;
		}
	}

	/**
	 * -1 marks a cell with no score to flash.
	 */
	private final void resetScores() {
		for (int y = 0; y < this.rows; y++)
			for (int x = 0; x < this.cols; x++)
				this.cellScores[x][y] = -1;
	}

	/**
	 * Counts the run through x,y in its row, where the leftward loop includes the cell itself,
	 * then in its column: A A A gives 3. Empty cells form runs too, so callers check the tile is
	 * non-empty.
	 */
	private final boolean hasMatch(int x, int y) {
		int t = this.tiles[x][y];

		int count = 0;
		int i = x;
		for (; (i >= 0) && (this.tiles[i][y] == t); i--)
			count++;
		i = x + 1;
		for (; (i < this.cols) && (this.tiles[i][y] == t); i++)
			count++;
		if (count >= 3)
			return true;
		count = 0;
		i = y;
		for (; (i >= 0) && (this.tiles[x][i] == t); i--)
			count++;
		i = y + 1;
		for (; (i < this.rows) && (this.tiles[x][i] == t); i++)
			count++;
		if (count >= 3)
			return true;
		return false;
	}

	/**
	 * Returns i + 1 capped at max - 1: nextIndex(7, 8) is 7 and nextIndex(3, 5) is 4.
	 */
	private static final int nextIndex(int i, int max) {
		return i >= max - 1 ? max - 1 : i + 1;
	}

	/**
	 * Fills every board cell with a random kind, left to right and top to bottom, so only the
	 * cells to the left and above are already set. Redrawing any kind that would make a third in
	 * either direction keeps the new board free of runs. Off-board cells get 0, and every cell is
	 * marked dirty.
	 */
	private final void fillRandom() {
		for (int y = 0; y < this.rows; y++) {
			for (int x = 0; x < this.cols; x++) {
				this.dirtyCells[x][y] = true;
				if (this.flags[x][y] != 0)
					// Pick tiles until none completes a run of three.
					while (true) {
						byte r = randomTile();
						int leftRun = 0;

						for (int i = x - 1; (i >= 0)
								&& (this.tiles[i][y] == r); i--) {
							leftRun++;
						}
						if (leftRun == 2) {
							continue;
						}
						int upRun = 0;

						for (int j = y - 1; (j >= 0)
								&& (this.tiles[x][j] == r); j--) {
							upRun++;
						}
						if (upRun == 2) {
							continue;
						}
						this.tiles[x][y] = r;
						break;
					}
				else
					this.tiles[x][y] = 0;
			}
		}
	}

	/**
	 * Searches rows from the bottom up and columns left to right for a swap that makes a run,
	 * trying each of the eight ten-byte groups of moveOffsets as stored and with x and y
	 * exchanged. The first hit stores its two swap cells in the hint fields and returns true;
	 * skipMove forces one false result.
	 */
	private final boolean findHint() {
		if (this.skipMove) {
			this.skipMove = false;
			return false;
		}
		int x0 = 0;
		int x1 = 0;
		int y0 = 0;
		for (int y = this.rows - 1; y >= 0; y--)
			for (int x = 0; x < this.cols; x++)
				for (int i = 0; i < 8; i++) {
					int base = i * 10;
					// The first two offsets bound the pattern, so every cell read stays on the
					// board.
					if ((x + this.moveOffsets[base] < this.cols)
							&& (y + this.moveOffsets[(base + 1)] < this.rows)) {
						x0 = x + this.moveOffsets[(base + 2)];
						y0 = y + this.moveOffsets[(base + 3)];
						x1 = x + this.moveOffsets[(base + 4)];
						int y1 = y + this.moveOffsets[(base + 5)];
						int x2 = x + this.moveOffsets[(base + 6)];
						int y2 = y + this.moveOffsets[(base + 7)];
						int x3 = x + this.moveOffsets[(base + 8)];
						int y3 = y + this.moveOffsets[(base + 9)];
						int t = this.tiles[x0][y0];

						// Both swap cells must be free and non-empty, and the tile at the first
						// must equal both pattern cells.
						if (((this.flags[x0][y0] & 0xF) == 1)
								&& (this.tiles[x0][y0] != 0)
								&& (this.tiles[x1][y1] != 0)
								&& ((this.flags[x1][y1] & 0xF) == 1)
								&& (t == this.tiles[x2][y2])
								&& (t == this.tiles[x3][y3])) {
							this.hintX1 = x0;
							this.hintY1 = y0;
							this.hintX2 = x1;
							this.hintY2 = y1;
							return true;
						}
					}
					if ((x + this.moveOffsets[(base + 1)] < this.cols)
							&& (y + this.moveOffsets[base] < this.rows)) {
						x0 = x + this.moveOffsets[(base + 3)];
						y0 = y + this.moveOffsets[(base + 2)];
						x1 = x + this.moveOffsets[(base + 5)];
						int y1 = y + this.moveOffsets[(base + 4)];
						int x2 = x + this.moveOffsets[(base + 7)];
						int y2 = y + this.moveOffsets[(base + 6)];
						int x3 = x + this.moveOffsets[(base + 9)];
						int y3 = y + this.moveOffsets[(base + 8)];
						int t = this.tiles[x0][y0];

						if (((this.flags[x0][y0] & 0xF) == 1)
								&& ((this.flags[x1][y1] & 0xF) == 1)
								&& (this.tiles[x0][y0] != 0)
								&& (this.tiles[x1][y1] != 0)
								&& (t == this.tiles[x2][y2])
								&& (t == this.tiles[x3][y3])) {
							this.hintX1 = x0;
							this.hintY1 = y0;
							this.hintX2 = x1;
							this.hintY2 = y1;
							return true;
						}
					}
				}
		return false;
	}

	/**
	 * True if any of the up to four cells under the cursor image is dirty, since the image is
	 * drawn half a cell down and right and overlaps the right and lower neighbours.
	 */
	private final boolean isCursorDirty() {
		if (this.dirtyCells[this.cursorCol][this.cursorRow])
			return true;

		if ((this.cursorCol < this.cols - 1)
				&& (this.dirtyCells[(this.cursorCol + 1)][this.cursorRow]))
			return true;

		if ((this.cursorRow < this.rows - 1)
				&& (this.dirtyCells[this.cursorCol][(this.cursorRow + 1)]))
			return true;

		if ((this.cursorCol < this.cols - 1) && (this.cursorRow < this.rows - 1)
				&& (this.dirtyCells[(this.cursorCol + 1)][(this.cursorRow + 1)]))
			return true;

		return false;
	}

	/**
	 * cause 0 follows timeLeft dropping below zero and cause 1 follows finding no move left, matching
	 * the callers in update.
	 */
	private final void loseLife(int cause) {
		this.lives -= 1;
		this.streak += 1;

		GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Out of lives outside freePlay, the game is marked over and no longer in progress instead
		// of saving the level state.
		if ((this.lives <= 0) && (!this.freePlay)) {
			GameCanvas.gameEnded = true;

			Profile.setGameInProgress(false);

			Profile.flush();
		} else {
			saveLevelState();
		}

		switch (cause) {
			case 0:
				endImage = timesUpImage;
				break;
			case 1:
				endImage = noMovesImage;
				break;
			default:
				ResourceLoader.logError("Unknown loss cause!");
				break;
		}

		setState(-4);
	}

	/**
	 * Records the furthest world and level reached in saveData bytes 5 and 6, advances the level,
	 * and adds the time bonus. At the end of a world it sets the world's message, 69 + world, and
	 * moves on; world 4 gives 73, which the progress and message states treat as the end of the
	 * game.
	 */
	private final void completeLevel() {
		int lw = this.world;
		int ll = this.level;

		// Reaching a new world resets the furthest level recorded for it.
		if (lw > Profile.saveData[5]) {
			Profile.saveData[5] = ((byte) lw);
			Profile.saveData[6] = 0;
		}
		if ((lw == Profile.saveData[5]) && (ll > Profile.saveData[6])) {
			Profile.saveData[6] = ((byte) ll);
		}
		this.level += 1;
		this.streak = 0;

		// The bonus is the remaining time as a share of 10000: 1800 left of 3600 gives 5000.
		// timeLeft can drop below zero, hence the clamp. The largest timeLimit, 255 * 720 + 1440 =
		// 185040, keeps 10000 * timeLeft within int range.
		this.bonus = (10000 * this.timeLeft / this.timeLimit);
		if (this.bonus < 0) {
			this.bonus = 0;
		}
		addScore(this.bonus);

		if ((this.level == 25) || (this.world == 4 && this.level == 10)) {
			GameCanvas.sounds.play(5);
			this.messageCode = (69 + this.world);
			this.level = 0;

			// Finishing world 4 outside freePlay ends the game here without saving the level
			// state.
			if ((!this.freePlay) && (this.world == 4)) {
				GameCanvas.gameEnded = true;

				Profile.setGameInProgress(false);

				Profile.flush();

				setState(-3);

				return;
			}

			// nextIndex keeps the world at 4 at most.
			this.world = nextIndex(this.world, 5);
		} else {
			this.messageCode = -1;
		}

		saveLevelState();

		setState(-3);
	}

	/**
	 * Gives up the current level for a life, moves to the next level and shows the progress
	 * screen, advancing the world after level 24.
	 */
	public final void failLevel() {
		this.streak = 0;
		this.lives -= 1;
		this.level += 1;

		if (this.level == 25) {
			this.messageCode = (69 + this.world);
			this.level = 0;

			this.world = nextIndex(this.world, 5);

			setState(-5);
			saveLevelState();
		} else {
			this.messageCode = -1;

			setState(-5);
			saveLevelState();
		}
	}

	/**
	 * No to the skip-level prompt replays the level, as state -4 does.
	 */
	public final void declinePrompt() {
		loadLevel(this.level);
		generateBoard();
	}

	/**
	 * Switches state and notifies GameCanvas: entering play from outside it calls
	 * onStateChanged(true, false), entering any non-play state except the pause calls
	 * onStateChanged(false, false) with a full repaint, and the pause calls onStateChanged(true,
	 * true). It then does the per-state setup.
	 */
	private final void setState(int state) {
		int last = this.state;
		this.state = state;

		if ((last < 0) && (this.state >= 0)) {
			GameCanvas.instance.onStateChanged(true, false);
		}
		if ((this.state < 0) && (this.state != -2)) {
			GameCanvas.instance.onStateChanged(false, false);
			this.repaintAll = true;
		}

		switch (this.state) {
			case 1:
				this.highlightCell = true;
				break;
			case 0:
				this.countdown = 120;
				break;
			// Falls through into the next cases, so the clear animation also resets animFrame
			// after its sound.
			case 5:
				GameCanvas.sounds.play(2);
			case 6:
			case 7:
				this.animFrame = 0;
				break;
			case 8:
				GameCanvas.sounds.play(4);
				this.animFrame = 0;
				break;
			case 2:
			case 3:
			case 4:
			default:
				break;
			case -1:
				this.pageStart = 0;
				this.nextPageStart = 0;
				this.messageDirty = true;
				break;
			case -2:
				GameCanvas.instance.onStateChanged(true, true);

				this.repaintAll = true;
		}
	}

	/**
	 * setState(-1) runs first, then messageCode is set; the first page is drawn on the next paint.
	 */
	public final void showIntro() {
		setState(-1);
		this.messageCode = 67;
	}

	/**
	 * Only a play state can pause, and it is remembered for resumeGame.
	 */
	public final void pauseGame() {
		if (this.state >= 0) {
			this.savedState = this.state;
			setState(-2);
		}
	}

	/**
	 * A full repaint brings back the board hidden by the pause screen.
	 */
	private final void resumeGame() {
		if (this.state == -2) {
			this.repaintAll = true;
			setState(this.savedState);
		}
	}

	public final void queuePause() {
		this.pauseQueued = true;
	}
}
