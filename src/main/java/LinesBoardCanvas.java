/*
 * Runs a Lines-style ball game for a MIDP phone on one full-screen canvas. A game thread calls
 * updateFrame and then repaints about every 60 ms, and paintScreen draws whichever screen screenId
 * selects. keyPressed only stores a pending key code, which updateFrame consumes on the next tick,
 * so menu, board and network handling all run on the game thread. The 9x9 board is a byte grid
 * whose low nibble is the ball type, bits 0x30 the floor tile, 0x40 a locked ball and 0x80 a cell
 * marked for removal; a move goes through a shortest-path search, a per-frame animation state in
 * gameState, line detection and a drop of new balls. Images come from a packed resource file whose
 * bytes are shifted by a key, settings, hiscores, the player id and a saved game live in three
 * record stores, and scores travel over HTTP in a key/length/value body built in two passes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class LinesBoardCanvas extends Canvas implements Runnable
{
	// Cursor pulse colors
	static final int[] pulseColors =
		{ 0xF7ADAA, 0xED7569, 0xFF0000, 0xCE0101, 0x9D0101, 0xCE0101, 0xFF0000, 0xED7569 };

	/**
	 * drawGameScreen steps pulseIndex through eight entries, one per drawn frame; pulseColors is
	 * used while no ball is held and this alternate table once one is selected.
	 */
	static final int[] pulseColorsAlt =
		{ 0xAAAAF7, 0x6975ED, 0x0000FF, 0x0101CE, 0x01019D, 0x0101CE, 0x0000FF, 0x6975ED };

	// Colour cycle of the animated multicolour ball
	static final byte[] animFrameOrder = { 5, 6, 7, 2, 1, 3 };

	// Menu image names (9)
	public	static final String[] menuImageNames =
		{ "abcr.png",
		  "num.png",
		  "mspl.png",
		  "mbar.png",
		  "mbott.png",
		  "mbars.png",
		  "mplaq.png",
		  "uarr.png",
		  "darr.png" };

	// Game image names (47)
	public	static final String[] gameImageNames =
		{ "abcr.png",
		  "num.png",
		  "bgree.png",
		  "bcyan.png",
		  "bred.png",
		  "bwhit.png",
		  "bmage.png",
		  "bblue.png",
		  "bblac.png",
		  "ballc.png",
		  "bblwh.png",
		  "bredb.png",
		  "bgrmg.png",
		  "bbomb.png",
		  "bpara.png",
		  "blgre.png",
		  "blcya.png",
		  "blred.png",
		  "blwhi.png",
		  "blmag.png",
		  "blblu.png",
		  "blbla.png",
		  "expl1.png",
		  "expl2.png",
		  "expl3.png",
		  "expl4.png",
		  "expl5.png",
		  "tile1.png",
		  "tile2.png",
		  "tile3.png",
		  "tile4.png",
		  "sball.png",
		  "mball.png",
		  "right.png",
		  "mblok.png",
		  "ui01.png",
		  "ui02.png",
		  "ui03.png",
		  "ui04.png",
		  "ui05.png",
		  "ui06.png",
		  "ui07.png",
		  "ui08.png",
		  "ui09.png",
		  "ui16.png",
		  "ui17.png",
		  "ui18.png" };

	/**
	 * Score that ends the current level; each level up sets it to level * 150, so reaching 150 at
	 * level 1 gives level 2 and a new target of 300.
	 */
	public static int levelScoreTarget = 150;
	/**
	 * Locked balls spawnBalls may still queue this level: level >> 1 from level 4 up (2 at level
	 * 4, 4 at level 8), otherwise 0; each locked ball queued spends one.
	 */
	public static int bonusBallsLeft = 0;
	/**
	 * spawnBalls queues a type 12 ball only once emptyCells is at or below this limit, and only
	 * while specialBallsRemaining (next field) is above 0; both are reset per level in updateGame.
	 */
	public static int specialBallLimit = 30;
	public static int specialBallsRemaining = 2;

	/**
	 * Owning MIDlet: supplies application properties, the class used to open resource streams, and
	 * exitGame.
	 */
	private static LinesGame midlet = null;
	private Display display = null;
	/**
	 * The loop in run continues only while this field refers to the thread running it, so clearing
	 * it ends the loop at the next check.
	 */
	private Thread gameThread = null;

	// Glyph widths of the font images (offsets filled in constructor)
	static int[] glyphWidths =
	{ 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 8, 7, 6, 6, 7, 6, 6, 6,
	  6, 6, 8, 6, 6, 6, 4, 4, 6, 6, 4, 4, 6, 5, 6, 5, 9, 9, 4, 7,
	  5, 5, 9, 8 };
	/**
	 * Widths of the digits 0-9 in the digit strip; '1' is one pixel narrower than the others,
	 * which drawStatusPanel compensates for when placing the score.
	 */
	static int[] digitWidths =
	{ 7, 6, 7, 7, 7, 7, 7, 7, 7, 7 };
	/**
	 * Top-left of each glyph's cell inside the font images, filled by the constructor from
	 * glyphWidths; drawText shifts the font image by these values and clips to one glyph.
	 */
	static int[]  glyphOffsetX = null;
	static int[]  glyphOffsetY = null;
	/**
	 * Cumulative x of each digit in the digit strip: 0, 7, 13, 20, 27 and so on, built from
	 * digitWidths.
	 */
	static int[]  digitOffsets = null;
	/**
	 * Rows of the current menu or text screen. wrapText also reads a single paragraph from index 0
	 * here, and multi-line messages copy their lines from it.
	 */
	static Vector textLines = null;

	// Images
	private static Image logoImage = null;
	private static Image fontImage = null;
	private static Image bgImage = null;
	/**
	 * Images of whichever set was last loaded, in the order of the name array passed to
	 * loadImages; menu screens and the game read different indices of this one array, so it has to
	 * match the screen shown.
	 */
	private static Image[] images = null;
	/**
	 * Pre-rendered menu rows, drawn by drawListFrame under the panel top and rewritten in place
	 * when the highlight moves.
	 */
	private static Image listBuffer = null;
	/**
	 * On the board it holds the top score bar built by buildTopBar; on name entry it holds the
	 * 'name :' line. Layout code on both screens measures from its size.
	 */
	private static Image nameBuffer = null;
	/**
	 * Bottom bar of the game screen, as wide as the top bar.
	 */
	private static Image panelBarImage = null;
	/**
	 * Rendered 9x9 board at 15 px per cell on the game screen; on name entry it holds the
	 * character grid.
	 */
	private static Image boardImage = null;

	/**
	 * Key code left by keyPressed or the repeat timer for updateFrame, which consumes it once;
	 * Integer.MAX_VALUE means no key is waiting.
	 */
	static int pendingKey;
	/**
	 * Option flags; saveSettings packs them into one byte of the settings store and loadSettings
	 * unpacks them.
	 */
	static boolean soundFlag = false;
	static boolean vibrateFlag = false;
	static boolean internetEnabled = true;
	static boolean menuAnimation = true;
	static boolean ballAnimation = true;

	/**
	 * Asks the end of updateFrame to rebuild the current screen's rows or text.
	 */
	boolean redrawNeeded;

	static RecordStore settingsStore = null;
	static RecordStore userIdStore = null;
	static RecordStore gameStateStore = null;
	/**
	 * Index of the path pair the moving ball occupies; when a move ends it holds the gameState to
	 * enter next (3 explosion, 11 drop done). The offline hiscore screen also borrows it for the
	 * score being read.
	 */
	static int pathStep = Integer.MAX_VALUE;
	/**
	 * Board cursor: x is the column, the second board index, and y the row, so the cell under the
	 * cursor is board[cursorY][cursorX].
	 */
	byte cursorX, cursorY;
	byte prevX, prevY;
	/**
	 * board[row][col]: bits 0-3 ball type (0 empty, 1-7 plain colours, 8-13 special, 15 path
	 * marker), bits 4-5 floor tile, bit 6 locked, bit 7 marked for removal.
	 */
	byte[][] board = null;

	/**
	 * Pixel offset of the cursor frame during a step; a key sets it to +-5, updateGame grows it by
	 * 5 per frame and moveCursor commits the step at 10.
	 */
	byte moveDx, moveDy;
	long messageStartTime;
	/**
	 * While a game runs, the instant play started or resumed; while paused, over or saved, the
	 * elapsed milliseconds. Each switch uses now - gameStartTime, so 60 000 ms of play resumed at
	 * time T becomes T - 60 000.
	 */
	long gameStartTime = 0;
	/**
	 * Board animation state: 0 idle, 1 cursor step, 2 ball moving along a path, 3 explosion, 4
	 * move without animation, 10 selection change, 11 new balls dropped. Name entry reuses it: 1
	 * grid cursor moved, 2 name text changed.
	 */
	int gameState = 0;
	long score = 0;
	/**
	 * True while no ball is held, so select picks up a ball instead of choosing a target.
	 */
	boolean selectingBall = false;
	/**
	 * Held ball, -1 when none; updateBoardAnimation draws the selection marker on this cell each
	 * frame.
	 */
	byte selectedX, selectedY;
	/**
	 * Consecutive moves that completed a line; it multiplies the points scored. A nine-ball run
	 * sets it to 10 before the caller's increment, giving 11.
	 */
	byte comboCount = 0;
	/**
	 * Position 0-7 in the cursor colour tables, advanced once per drawn frame.
	 */
	int pulseIndex = 0;
	/**
	 * Drop rounds counted while type 13 balls remain; at 5 one of them is cleared and the count
	 * restarts.
	 */
	int blockerRounds = 0;
	/**
	 * Pixel offset of the moving ball along x. placeBalls also sets it to 3 to report a completed
	 * line, which state 11 copies into gameState.
	 */
	int animDx = 0;
	int animDy = 0;
	int idleCounter = 0;
	int tickCount = 0;
	int spareCounter = 0;
	/**
	 * Queued Integer types of the next balls, shown in the side panel; types 14 and up stand for
	 * locked balls. After a hiscore fetch it holds alternating value and key strings instead.
	 */
	Vector newBallTypes = null;
	int level;
	Random random = new Random();
	/**
	 * While true, paintScreen draws nothing but the message; blocking steps set it and clear it
	 * afterwards.
	 */
	boolean messageOnly = false;
	boolean showingMessage = false;
	boolean messageNoBg = false;
	boolean messageFlag = false;
	/**
	 * Number of message lines; 1 uses messageText, more use messageLineBuffers.
	 */
	int messageLines = 1;
	/**
	 * Shared work array: the open list of cell indices during findPath, then (x, y) pairs of a
	 * path from target to held ball, then (x, y) pairs of dropped or removed cells.
	 */
	int[] pathCells = null;
	/**
	 * Count of ints used in pathCells (two per cell); on name entry, the typed name's length.
	 */
	int pathLength = 0;
	/**
	 * Per cell index row * 9 + col: [0] the predecessor on the shortest path, [1] the step
	 * distance, with -1 in [1] marking a blocked cell.
	 */
	int[][] distances = null;
	int bgColor;
	/**
	 * Set by the logic in updateGame when a step is finished; the next updateBoardAnimation
	 * redraws the affected cells and leaves the state.
	 */
	boolean boardDirty = false;
	/**
	 * Title given to startList; name entry stores its grid characters here.
	 */
	static String nameChars = null;
	StringBuffer messageText = new StringBuffer();
	StringBuffer nameInput = new StringBuffer();
	StringBuffer[] messageLineBuffers = null;
	/**
	 * Name typed on name entry, and on the offline hiscore screen the name just read.
	 */
	static String playerName = null;
	/**
	 * Image set that updateFrame loads when needsLoad is set; cleared to null once loaded.
	 */
	static String[] pendingImageNames = null;
	static int screenWidth, screenHeight;
	/**
	 * Time of the last press or repeat; 0 means the hold has just started.
	 */
	long keyHoldStart = 0;
	boolean keyHeld = false;
	/**
	 * True until the first repeat fires, so the first repeat waits longer; drawIntro borrows it as
	 * a phase flag.
	 */
	boolean repeatFast = true;
	int lastKeyCode = Integer.MAX_VALUE;
	/**
	 * spawnBalls recomputes this threshold per ball from the free-cell count; spawnCounter counts
	 * balls queued since the last locked one and must reach it.
	 */
	int spawnCountdown = 3;
	int spawnCounter = 1;
	/**
	 * Read from the package header: decryptByte subtracts cipherKey in mode 1 and adds it in any
	 * other mode, modulo 256.
	 */
	static byte cipherMode, cipherKey;
	/**
	 * Data size of each package entry, in table order; entries follow each other in that order
	 * after the table, so loadImages can skip by these sizes.
	 */
	static int[] pakFileSizes = null;
	/**
	 * Entry names from the package table with zero bytes removed, compared against requested image
	 * names.
	 */
	static StringBuffer[] pakFileNames = null;
	static byte[] imageBytes = null;
	ByteArrayInputStream recordInput = null;
	ByteArrayOutputStream recordOutput = null;
	DataOutputStream recordDataOut = null;
	/**
	 * Shared input stream: the package reader, readPakBytes and the record readers all assign it,
	 * so their use must not overlap.
	 */
	static DataInputStream dataInput = null;
	HttpConnection httpConnection = null;
	int responseCode = 0;
	/**
	 * The measuring pass sums the request body size here; readResponse then reuses it for the
	 * response length.
	 */
	int requestLength = 0;
	static DataOutputStream requestOutput = null;
	/**
	 * 0 while measuring the request body, 1 while writing it.
	 */
	static int requestPhase;
	static int connState = 0;
	/**
	 * The three status digits at the start of a server reply.
	 */
	static byte[] responseHeader = null;
	InputStream responseStream = null;
	/**
	 * Rank from the server's 'place' field; submitToServer sets it to -1 before each request.
	 */
	int place = -1;
	/**
	 * Current screen: 1 options, 2 exit confirm, 4 main menu, 6 hiscores, 8 pause, 11 board, 14
	 * game over, 17 save score question, 20 name entry, 21 startup logo, 22 intro, 23 about, 25
	 * help.
	 */
	static byte screenId;
	/**
	 * Screen that Back returns to from options and help.
	 */
	byte returnScreen;
	/**
	 * Menu animation position in pixels, or the bar count while unrolling; on name entry, the
	 * grid's column count. scrollSpeed, scrollPhase and scrollCount are reused there as row count,
	 * cell width and cell height.
	 */
	int scrollRows = 0;
	int scrollSpeed = 1;
	int scrollPhase = 0;
	/**
	 * Side-bar segments drawn under the list; set by the unroll or, with animation off, by
	 * buildListImage.
	 */
	int scrollCount = 0;
	/**
	 * Rows already placed during the unroll; buildListImage draws this many rows.
	 */
	int scrollIndex = 0;
	// Y offset of the centered menu panel
	int listTopOffset = 0;
	// Scroll animation mode: 0=intro, 1=list slide out, 2=scroll up, 3=scroll down
	int scrollMode;

	/**
	 * True during loadImages so the intro is not drawn from a half-filled images array.
	 */
	boolean loadingImages;
	boolean needsLoad;
	/**
	 * A menu animation is running; keyPressed ignores keys meanwhile.
	 */
	boolean scrolling;
	/**
	 * Highlighted menu row, or the grid index on name entry (0-44 characters, 45 delete, 46
	 * confirm).
	 */
	static byte menuSelection = 0;
	static byte prevMenuSelection;
	/**
	 * Number of menu rows shown at once and the first of them, set by updateScrollLimits and moved
	 * by the Up and Down keys.
	 */
	static byte visibleRows;
	static byte firstVisibleRow;
	/**
	 * Explosion frame counter: it starts at -1 and cell i of the removal list begins its five
	 * sprite frames when the counter reaches i.
	 */
	int animStep;
	/**
	 * Free cells on the board; cells marked for removal count as occupied until the explosion
	 * clears them.
	 */
	int emptyCells;
	/**
	 * Type 13 balls on the board; updateBoardAnimation's blocker round only runs while it is above
	 * 0.
	 */
	int blockerCount;
	/**
	 * Locked balls on the board; spawnBalls allows a new one only while this is below level >> 2.
	 */
	int lockedBallCount;
	/**
	 * Cell emptied by clearBlocker, redrawn and dropped from animatedCells in the next drop round;
	 * -1 when none.
	 */
	int clearedBlockerX = -1, clearedBlockerY = -1;
	/**
	 * Packed (col << 4 | row) of every cell holding type 8, 12 or 13; updateBoardAnimation redraws
	 * these cells each frame to animate them. The first animatedCellCount entries are in use and
	 * kept contiguous.
	 */
	byte[] animatedCells = null;
	int animatedCellCount;
	/**
	 * Frame 0 or 1 of the two-frame strips used by types 12 and 13; it flips on every second
	 * updateBoardAnimation call.
	 */
	int frameIndex;
	/**
	 * Index into animFrameOrder that gives type 8 its displayed colour; it cycles 0-5, advancing
	 * on every second call.
	 */
	int spriteFrame;
	/**
	 * Alternates 1 and 0 so the two frame counters above advance only every second frame.
	 */
	int frameTick;

	/**
	 * Builds the font tables, opens or creates the three record stores, reads settings and the
	 * package table, loads the font and logo, and starts on the logo screen with the menu images
	 * queued. The game thread is started separately through startGameThread.
	 */
	public LinesBoardCanvas( LinesGame midletRef, Display disp )
	{
		super();
		setFullScreenMode(true);

		midlet = midletRef;
		display = disp;

		// Build glyph coordinate tables for the font image
		glyphOffsetX = new int[glyphWidths.length];
		glyphOffsetY = new int[glyphWidths.length];
		int spriteX = 0, spriteY = 0;
		for ( int i = 0; i < glyphWidths.length; i++ )
		{
			glyphOffsetX[i] = spriteX;
			glyphOffsetY[i] = spriteY;
			spriteX += glyphWidths[i];
			// Rows wrap once x passes 88: glyphs 0-13 end at x 85, glyph 14 sits at 85 and ends at
			// 91, so glyph 15 starts the second row at (0, 9).
			if ( spriteX > 88 )
			{
				spriteX = 0;
				spriteY += 9;
			}
		}

		// Build digit offsets (cumulative widths)
		int accum = 0;
		digitOffsets = new int[digitWidths.length];
		for ( int i = 0; i < digitWidths.length; i++ )
		{
			digitOffsets[i] = accum;
			accum += digitWidths[i];
		}

		// Init settings record store
		try
		{
			// Opening with create set to false throws when the store is missing, which is how a
			// first run is detected and the defaults written.
			settingsStore = RecordStore.openRecordStore(
				"PO", false );
		}
		catch ( Exception e )
		{
			try
			{
				// Records take ids in the order they are added: 1 is the flags byte, then each
				// appended hiscore adds a name at an even id and its score at the next odd id,
				// filling ids 2-21 with ten entries.
				settingsStore = RecordStore.openRecordStore(
					"PO", true );
				writeByteRecord( settingsStore, 0, (byte) 56 );  // default: internet, animated menu and animated ball on
				insertHiscore( true, "Master", 5000 );
				insertHiscore( true, "Tavik", 3000 );
				insertHiscore( true, "Oren", 2000 );
				insertHiscore( true, "Selka", 1000 );
				insertHiscore( true, "Dorin", 500 );
				insertHiscore( true, "Yuna", 400 );
				insertHiscore( true, "Kest", 300 );
				insertHiscore( true, "Liora", 200 );
				insertHiscore( true, "Brann", 100 );
				insertHiscore( true, "Wend", 50 );
			}
			catch ( Exception e2 )
			{
				e2.printStackTrace();
			}
		}

		// Init user ID record store
		try
		{
			userIdStore = RecordStore.openRecordStore(
				"UID", false );
		}
		catch ( Exception e )
		{
			try
			{
				// Records in add order: 1 server id, 2 last player name, 3 first-run flag.
				userIdStore = RecordStore.openRecordStore(
					"UID", true );
				writeStringRecord( userIdStore, 0, "1" ); // server id, "1" = none yet
				writeStringRecord( userIdStore, 0, "" ); // last player name
				writeByteRecord( userIdStore, 0, (byte) 1 ); // first run
			}
			catch ( Exception e2 )
			{
				e2.printStackTrace();
			}
		}

		// Init game state record store
		try
		{
			gameStateStore = RecordStore.openRecordStore(
				"SLINES", false );
		}
		catch ( Exception e )
		{
			try
			{
				// Records 1-7 in order: saved flag, 81-byte board, next-ball types, score, time,
				// animated-cell count and animated-cell list; saveGame and loadGame address them
				// by these ids.
				gameStateStore = RecordStore.openRecordStore(
					"SLINES", true );
				writeByteRecord( gameStateStore, 0, (byte) 0 ); // no saved game
				// animatedCells serves here only as a zero-filled buffer of the needed size and is
				// cleared afterwards, so a new game allocates its own.
				animatedCells = new byte[81];
				writeBytesRecord( gameStateStore, 0, animatedCells );
				animatedCells = new byte[3];
				writeBytesRecord( gameStateStore, 0, animatedCells );
				writeLongRecord( gameStateStore, 0, 0L ); // score
				writeLongRecord( gameStateStore, 0, 0L ); // start time
				writeByteRecord( gameStateStore, 0, (byte) 0 ); // animated-cell count
				writeBytesRecord( gameStateStore, 0, animatedCells );
				animatedCells = null;
			}
			catch ( Exception e2 )
			{
				e2.printStackTrace();
			}
		}
		loadSettings();
		// The package table must be read before any loadImages call, which relies on pakFileSizes
		// and pakFileNames.
		loadPakFile( "/res/pzg.pak" );
		System.gc();
		try
		{
			// A failure here is silent: the font or logo stays null and the screen size is left
			// unset until sizeChanged reports one.
			fontImage = Image.createImage( "/res/abc.png" );
			logoImage = Image.createImage( "/res/logo.png" );
			screenWidth = getWidth();
			screenHeight = getHeight();
		}
		catch ( Exception e )
		{
		}
		pendingKey = Integer.MAX_VALUE; // sentinel: no pending key
		bgColor = 0xFFFFFF; // white
		// The menu set loads on the first updateFrame while the logo is still up; loadImages calls
		// loadingTick between images so the logo still changes on time.
		pendingImageNames = menuImageNames;
		needsLoad = true;
		repeatFast = true;
		screenId = 21;
		// Time stamp for the logo; loadingTick switches to the intro 3 s after it.
		messageStartTime = System.currentTimeMillis();
	}

	// Reflows text within maxWidth pixels, rebuilding textLines.
	// Glyph 100 is a 6 px space (word break), 101 a 1 px spacer.
	public void wrapText( int maxWidth )
	{
		// On the hiscore screen every row is padded in place; on other screens textLines must hold
		// one paragraph at index 0, which is replaced by its wrapped lines.
		StringBuffer lineBuf = new StringBuffer();
		StringBuffer paragraphBuf = new StringBuffer();
		int pastParagraphBreak = 0;

		// Hiscore rows are 'left part, spacer, right part'. lineWidth counts both parts, so adding
		// maxWidth - lineWidth one-pixel spacers after the left part pushes the right part flush
		// to maxWidth: a 60 px row at width 157 gets 97 spacers.
		if ( screenId == 6 )
		{
			// Pad the part before the spacer so the second column lines up
			for ( int lineIndex = 0; lineIndex < textLines.size(); lineIndex++ )
			{
				lineBuf.setLength( 0 );
				int lineWidth = 0;
				pastParagraphBreak = 0;
				paragraphBuf.setLength( 0 );
				for ( int ci = 0; ci < ( (String) textLines.elementAt( lineIndex ) ).length(); ci++ )
				{
					int code = glyphIndex( ( (String) textLines.elementAt( lineIndex ) ).charAt( ci ) );
					if ( code == 100 )
					{
						lineWidth += 6;
					}
					else if ( code == 101 )
					{
						pastParagraphBreak = 1;
						continue;
					}
					else if ( ( (String) textLines.elementAt( lineIndex ) ).charAt( ci ) < '0'
						|| ( (String) textLines.elementAt( lineIndex ) ).charAt( ci ) > '9' )
					{
						lineWidth += glyphWidths[code];
					}
					else
					{
						lineWidth += digitWidths[code];
					}
					if ( pastParagraphBreak == 0 )
					{
						lineBuf.append( ( (String) textLines.elementAt( lineIndex ) ).charAt( ci ) );
					}
					else
					{
						paragraphBuf.append( ( (String) textLines.elementAt( lineIndex ) ).charAt( ci ) );
					}
				}
				for ( int s = 0; s < maxWidth - lineWidth; s++ )
				{
					lineBuf.append( '\u0442' );
				}
				textLines.setElementAt( lineBuf.toString() + paragraphBuf.toString(), lineIndex );
			}
		}
		else
		{
			// Greedy wrap: wordBuf holds the word being read, paragraphBuf the line being built,
			// segWidth the width of the line including the current word, and lineWidth the width
			// of the current word alone.
			String src = (String) textLines.elementAt( 0 );
			textLines.removeAllElements();
			int remaining = maxWidth;
			paragraphBuf.setLength( 0 );
			StringBuffer wordBuf = new StringBuffer();
			int lineWidth = 0;
			int segWidth = 0;
			for ( int ci = 0; ci < src.length(); ci++ )
			{
				int code = glyphIndex( src.charAt( ci ) );
				if ( code == 100 )
				{
					// Space - commit the word to the current line
					int cw = 6;
					lineWidth = 0;
					// A space that still fits moves the word and the space onto the line; if it
					// does not fit, the word is put on the line anyway, the line is emitted and
					// the space dropped.
					if ( cw + segWidth <= remaining )
					{
						wordBuf.append( src.charAt( ci ) );
						paragraphBuf.append( wordBuf );
						wordBuf.setLength( 0 );
						segWidth += cw;
					}
					else
					{
						paragraphBuf.append( wordBuf );
						textLines.addElement( paragraphBuf.toString() );
						paragraphBuf.setLength( 0 );
						wordBuf.setLength( 0 );
						segWidth = 0;
					}
				}
				else
				{
					int cw = glyphWidths[code];
					// A glyph that fits just extends the current word.
					if ( segWidth + cw <= remaining )
					{
						segWidth += cw;
						lineWidth += cw;
					}
					else if ( paragraphBuf.length() > 0 )
					{
						// Otherwise the finished line is emitted without the current word, and the
						// new line starts with that word's width already counted.
						textLines.addElement( paragraphBuf.toString() );
						paragraphBuf.setLength( 0 );
						if ( segWidth != lineWidth )
						{
							segWidth = lineWidth;
						}
					}
					else
					{
						// Word too long - force-flush it
						segWidth = 0;
						lineWidth = 0;
						textLines.addElement( wordBuf.toString() );
						wordBuf.setLength( 0 );
					}
					wordBuf.append( src.charAt( ci ) );
				}
			}
			// The last word, if any, finishes the last line.
			if ( wordBuf.length() > 0 )
			{
				paragraphBuf.append( wordBuf );
				textLines.addElement( paragraphBuf.toString() );
			}
		}
	}

	// Start a scroll animation with the given parameters
	void startScroll( int rows, int phase, int speed, int mode )
	{
		// Callers use mode 0 to unroll a freshly built list and mode 1 to slide the old list out;
		// updateListCursor sets modes 2 and 3 itself.
		scrollRows = rows;
		scrollPhase = phase;
		scrollSpeed = speed;
		scrollMode = mode;
		scrolling = true;
	}

	// Switch to a screen, remembering the return screen and the previous selection
	public void setScreen( int screen, int returnTo, byte selection )
	{
		// Releasing here stops auto-repeat from carrying a held key into the new screen.
		screenId = (byte) screen;
		returnScreen = (byte) returnTo;
		// The outgoing selection is kept so Back, Resume or About can restore it.
		prevMenuSelection = menuSelection;
		menuSelection = selection;
		keyReleased( -1 );
	}

	// Determine how many list rows fit, compute scroll boundaries
	void updateScrollLimits()
	{
		// The full list needs rows * (rowH - 2) plus the bottom cap minus 2; when that exceeds the
		// room below the panel top (screenHeight - panelH + 1), the rows that fit minus one are
		// shown. Example: 169 px of room and 18 px row steps give 169 / 18 - 1 = 8 rows.
		if ( textLines.size() * ( images[6].getHeight() - 2 ) + images[4].getHeight() - 2
			> screenHeight - images[2].getHeight() + 1 )
		{
			visibleRows = (byte) ( ( screenHeight - images[2].getHeight() + 1 )
				/ ( images[6].getHeight() - 2 ) - 1 );
		}
		else
		{
			visibleRows = (byte) textLines.size();
		}
		// If the selection lies below the window, the window is moved so it becomes the last
		// visible row: selection 9 with 8 visible rows gives first row 2.
		if ( menuSelection >= visibleRows )
		{
			firstVisibleRow = (byte) ( menuSelection - visibleRows + 1 );
		}
		else
		{
			firstVisibleRow = 0;
		}
	}

	// Vertical offset that aligns the menu panel with whole rows
	void computeListOffset()
	{
		// listTopOffset takes the leftover height. A 208 px screen with a 40 px panel and 20 px
		// rows gives 169/18 = 9 rows and an offset of 208 - 162 - 40 + 1 = 7.
		int rows = ( screenHeight - images[2].getHeight() + 1 )
			/ ( images[6].getHeight() - 2 );
		listTopOffset = screenHeight - rows * ( images[6].getHeight() - 2 )
			- images[2].getHeight() + 1;
	}

	// Set up the board after loading a saved game
	public void initBoard()
	{
		// The message is forced onto the screen before the counting and image reload, which block
		// this thread.
		showMessage( "Loading...", true, true, true, 1 );
		repaint();
		serviceRepaints();

		// Count locked balls, type 13 balls and empty cells
		lockedBallCount = 0;
		blockerCount = 0;
		emptyCells = 0;
		// Empty cells, locked and type 13 balls are not saved, so they are counted from the board.
		for ( int row = 0; row < 9; row++ )
		{
			for ( int col = 0; col < 9; col++ )
			{
				if ( ( board[row][col] & 0x0F ) == 0 )
				{
					emptyCells++;
				}
				else if ( ( board[row][col] & 0xC0 ) == 0x40 )
				{
					lockedBallCount++;
				}
				else if ( ( board[row][col] & 0x0F ) == 13 )
				{
					blockerCount++;
				}
			}
		}
		blockerRounds = 0;
		clearedBlockerX = -1;
		clearedBlockerY = -1;

		// Play state is reset as for a new game; only the board, preview, score, time and animated
		// cells come from the save.
		spawnCountdown = 2;
		spawnCounter = 2;
		frameIndex = 0;
		spriteFrame = 0;
		frameTick = 0;
		moveDx = 0;
		moveDy = 0;
		pathStep = Integer.MAX_VALUE;
		animDx = 0;
		animDy = 0;
		gameState = 0;
		comboCount = 0;
		selectingBall = true;
		selectedX = -1;
		selectedY = -1;
		idleCounter = 0;
		pulseIndex = 0;
		// The level is rebuilt from the score alone: 420 points give 420 / 150 + 1 = 3 and a
		// target of 450. specialBallsRemaining is set to 0, so no type 12 ball is queued before
		// the next level up.
		level = (int) ( score / 150 + 1 );
		if ( level > 3 )
		{
			bonusBallsLeft = level >> 1;
		}
		else
		{
			bonusBallsLeft = 0;
		}
		specialBallLimit = 30;
		specialBallsRemaining = 0;
		levelScoreTarget = level * 150;

		// Place cursor on first unlocked cell
		for ( int row = 0; row < 9; row++ )
		{
			for ( int col = 0; col < 9; col++ )
			{
				// Puts the cursor on the first unlocked cell, scanning x in the outer loop and y
				// in the inner one; setting both loop variables to 9 ends both loops at once.
				if ( ( board[col][row] & 0xC0 ) != 0x40 )
				{
					cursorX = (byte) row;
					cursorY = (byte) col;
					prevX = (byte) row;
					prevY = (byte) col;
					row = 9;
					col = 9;
				}
			}
		}

		// The current images are dropped before the game set loads, so both sets never sit in
		// memory together; updateFrame loads it on the next tick.
		if ( pendingImageNames != null )
		{
			images = null;
			System.gc();
			needsLoad = true;
			repaint();
			serviceRepaints();
		}
		System.gc();
		messageOnly = false;
	}

	// Set up a fresh board for a new game
	public void startNewGame()
	{
		showMessage( "Loading...", true, true, true, 1 );
		repaint();
		serviceRepaints();

		// Locked and type 13 counters start at zero; resetBoard below sets emptyCells to 81.
		lockedBallCount = 0;
		blockerCount = 0;
		blockerRounds = 0;
		clearedBlockerX = -1;
		clearedBlockerY = -1;
		spawnCountdown = 2;
		spawnCounter = 1;
		resetBoard();

		// Allocate tracking slots for animated balls
		animatedCells = new byte[81];
		// 81 slots, one per board cell, hold the packed positions of animated balls.
		animatedCellCount = 0;

		frameIndex = 0;
		spriteFrame = 0;
		frameTick = 0;
		moveDx = 0;
		moveDy = 0;
		pathStep = Integer.MAX_VALUE;
		animDx = 0;
		animDy = 0;
		gameState = 0;
		comboCount = 0;
		selectingBall = true;
		selectedX = -1;
		selectedY = -1;
		idleCounter = 4;
		pulseIndex = 0;
		level = 1;
		score = 0;
		levelScoreTarget = 150 * level;
		bonusBallsLeft = 0;
		// Two type 12 balls may be queued once 45 or fewer cells are free.
		specialBallLimit = 45;
		specialBallsRemaining = 2;

		// Place initial 7 balls
		spawnBalls( 7 );
		// Seven balls are queued and dropped at once; pathCells is null so placeBalls records
		// nothing, and any line they form is reported through animDx, which becomes gameState.
		pathCells = null;
		placeBalls( 7 );
		gameState = animDx;
		animDx = 0;

		// Place cursor on first unlocked cell
		for ( int row = 0; row < 9; row++ )
		{
			for ( int col = 0; col < 9; col++ )
			{
				if ( ( board[col][row] & 0xC0 ) != 0x40 )
				{
					cursorX = (byte) row;
					cursorY = (byte) col;
					prevX = (byte) row;
					prevY = (byte) col;
					row = 9;
					col = 9;
				}
			}
		}

		// If placement triggered line animation, prepare explosion data
		if ( gameState == 3 )
		{
			// Cells marked by a line in the opening drop are gathered as (x, y) pairs so the
			// explosion can start right away.
			pathCells = new int[162];
			pathLength = 0;
			for ( int row = 0; row < 9; row++ )
			{
				for ( int col = 0; col < 9; col++ )
				{
					if ( ( board[col][row] & 0x80 ) == 0x80 )
					{
						pathCells[pathLength++] = row;
						pathCells[pathLength++] = col;
					}
				}
			}
		}
		// The side panel then shows the next three balls.
		newBallTypes = null;
		spawnBalls( 3 ); // preview next 3 balls

		if ( pendingImageNames != null )
		{
			images = null;
			System.gc();
			needsLoad = true;
			repaint();
			serviceRepaints();
		}
		System.gc();
		// Zero elapsed time; when the game images finish loading, updateFrame turns it into the
		// start instant.
		gameStartTime = 0;
		messageOnly = false;
	}

	// Open the HTTP connection
	public void openConnection( String url, String method )
		throws Exception
	{
		// The body is written and the reply read on the same connection.
		httpConnection = (HttpConnection) Connector.open( url, Connector.READ_WRITE, false );
		httpConnection.setRequestMethod( method );
		httpConnection.setRequestProperty( "Content-Language", "en-US" );
		httpConnection.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0" );
	}

	// Phase 0 counts the body length, phase 1 writes the field
	public void writeRequestField( String key, String value )
		throws Exception
	{
		// Each field goes out as key bytes, '=', a 4-byte big-endian length and the value bytes,
		// so the measuring pass counts key + value + 5: key 'u' with value 'lines' is 1 + 5 + 5 =
		// 11 bytes. Both passes must write identical fields, or Content-Length would not match the
		// body.
		if ( requestPhase == 1 )
		{
			requestOutput.write( key.getBytes() );
			requestOutput.writeByte( '=' );
			requestOutput.writeInt( value.length() );
			requestOutput.write( value.getBytes() );
		}
		else
		{
			requestLength += key.length() + value.length() + 5;
		}
	}

	// HTTP request body fields common to all modes
	public void sendRequestParams( int mode, String eventName )
		throws Exception
	{
		// The common fields follow the mode-specific ones in both passes.
		writeRequestField( "ll", "LL_ID_PLACEHOLDER" );
		writeRequestField( "part", midlet.getAppProperty( "DEE-Part-KEY" ) );
		writeRequestField( "u", "lines" );
		writeRequestField( "p", "PASSWORD_PLACEHOLDER" );
		writeRequestField( "evt", eventName );
		writeRequestField( "cid", "0" );
		writeRequestField( "lvl", "total" );
		writeRequestField( "v", midlet.getAppProperty( "MIDlet-Version" ) );
		writeRequestField( "mode", Integer.toString( mode ) );

		// After the measuring pass the total is known, so Content-Length is set and the body
		// stream opened; submitToServer's loop then runs pass 1 into that stream.
		if ( requestPhase == 0 )
		{
			httpConnection.setRequestProperty( "Content-Length", Integer.toString( requestLength ) );
			requestOutput = new DataOutputStream(
				((OutputConnection) httpConnection).openOutputStream() );
		}
	}

	// HTTP: mode 0 submits a score, mode 2 fetches the hiscore table.
	// Returns 1 on success, 3 on failure.
	public int submitToServer( int mode, String event, String name, long score )
	{
		// Shows a blocking message, opens a POST connection, writes the body in two passes and
		// parses the reply with readResponse. Any exception, including a non-200 status, gives 3;
		// the finally block closes both sides and clears messageOnly so the screen returns.
		Random rng = new Random();
		char[] hashChars = new char[5];

		showMessage( "Connecting...", true, true, true, 1 );
		repaint();
		serviceRepaints();
		int successCode = 0;

		try
		{
			place = -1;
			connState = 0;
			httpConnection = null;
			requestOutput = null;
			requestLength = 0;
			// The server address comes from the application property when one is set.
			String url = midlet.getAppProperty( "GServer-URL" );
			if ( url == null )
			{
				url = "http://gserv.example/GServ/serv";
			}
			System.gc();
			openConnection( url, "POST" );
			System.gc();
			int totalPhases = 2;
			for ( requestPhase = 0; requestPhase < totalPhases; ++requestPhase )
			{
				switch ( mode )
				{
					case 0:
					{
						// Record 1 holds an id the server assigned earlier; the value "1" means
						// none yet, and then the field is left out.
						String userId = readStringRecord( userIdStore, 1 );
						if ( !userId.equals( "1" ) )
						{
							writeRequestField( "id", userId );
						}
						writeRequestField( "ctrl", "0" );
						writeRequestField( "n", name );
						writeRequestField( "s0", Long.toString( score ) );
						writeRequestField( "s1", Long.toString( score ) );
						// gameStartTime is sent as is; after a game over it holds the elapsed play
						// time in milliseconds.
						writeRequestField( "s2", Long.toString( gameStartTime ) );
						// Random hash: 5 base-36 chars (0-9 + A-Z)
						for ( int i = 0; i < 5; i++ )
						{
							// The hash is drawn again in pass 1 and differs, but it is always five
							// characters, so the measured length still holds.
							int digit = Math.abs( rng.nextInt() % 36 );
							if ( digit < 10 )
							{
								hashChars[i] = (char) ( '0' + digit );
							}
							else
							{
								hashChars[i] = (char) ( 'A' + digit - 10 );
							}
						}
						writeRequestField( "hash", new String( hashChars, 0, 5 ) );
						String hwInfo = midlet.getAppProperty( "HW-Info" );
						if ( hwInfo != null )
						{
							writeRequestField( "hw", hwInfo );
						}
						break;
					}
					case 2:
					{
						// A table request asks the server for ten entries.
						writeRequestField( "count", "10" );
						break;
					}
				}
				sendRequestParams( mode, event );
			}
			System.gc();
			readResponse( mode );
			System.gc();
			successCode = 1;
		}
		catch ( Exception e )
		{
			successCode = 3;
		}
		finally
		{
			try
			{
				responseStream.close();
			}
			catch ( Exception closeEx )
			{
			}
			try
			{
				httpConnection.close();
			}
			catch ( Exception closeEx )
			{
			}
			responseStream = null;
			httpConnection = null;
			responseHeader = null;
			messageOnly = false;
		}

		return successCode;
	}

	// HTTP response parser - 3-digit status, then key '=' 4-byte length value ...
	int readResponse( int mode )
		throws Exception
	{
		// parsePhase 0 collects the key up to '=', phase 1 reads a 4-byte big-endian length, phase
		// 2 reads that many value bytes. offset starts at 3 because the three status digits are
		// read before the loop.
		int parsePhase = 0;
		int valueLength = 0;
		int charsRead = 0;
		StringBuffer keyBuf = new StringBuffer();
		StringBuffer valueBuf = new StringBuffer();
		int offset = 3;
		newBallTypes = null;

		// The request body is closed before the response stream is opened.
		try { requestOutput.close(); } catch ( Exception e ) {}
		requestOutput = null;
		responseStream = ((InputConnection) httpConnection).openInputStream();
		connState = 1;
		responseCode = httpConnection.getResponseCode();
		if ( responseCode != HttpConnection.HTTP_OK )
		{
			throw new Exception( "HTTP " + responseCode );
		}
		// getLength gives -1 when the length is unknown; the loop condition then reads until end
		// of stream.
		requestLength = (int) ((ContentConnection) httpConnection).getLength();
		responseHeader = new byte[3];
		responseStream.read( responseHeader, 0, 3 );
		// The body starts with three ASCII digits holding the server's own status; a value other
		// than 200 is thrown after parsing, with the leftover key text as the message.
		responseCode = Integer.parseInt( new String( responseHeader ) );
		while ( requestLength <= 0 || offset < requestLength )
		{
			int raw = responseStream.read();
			if ( raw == -1 )
			{
				break;
			}
			char ch = (char) raw;
			if ( parsePhase == 0 )
			{
				if ( ch == '=' )
				{
					charsRead = 0;
					valueLength = 0;
					valueBuf.setLength( 0 );
					parsePhase = 1;
				}
				else
				{
					keyBuf.append( ch );
				}
			}
			else if ( parsePhase == 1 )
			{
				// Length bytes 0, 0, 1, 2 build (1 << 8) | 2 = 258.
				valueLength = ( valueLength << 8 ) | raw;
				if ( ++charsRead >= 4 )
				{
					parsePhase = 2;
					charsRead = 0;
				}
			}
			else if ( parsePhase == 2 )
			{
				if ( charsRead < valueLength )
				{
					valueBuf.append( ch );
				}
				if ( ++charsRead >= valueLength )
				{
					// A score reply carries the player's place and possibly a new id.
					if ( mode == 0 )
					{
						if ( keyBuf.toString().equals( "place" ) )
						{
							try
							{
								place = Integer.parseInt( valueBuf.toString() );
							}
							catch ( Exception e ) {}
						}
						// An id from the server is stored for later submissions, which then send
						// it.
						if ( keyBuf.toString().equals( "id" ) )
						{
							writeStringRecord( userIdStore, 1, valueBuf.toString() );
						}
					}
					else if ( mode == 2 )
					{
						// Each field of a table reply adds two strings: its value, then its key up
						// to the first '~'. The hiscore screen joins them as key part, spacer,
						// value.
						if ( newBallTypes == null )
						{
							newBallTypes = new Vector();
						}
						newBallTypes.addElement( new String( valueBuf ) );
						valueBuf.setLength( 0 );
						for ( int i = 0; i < keyBuf.length(); i++ )
						{
							if ( keyBuf.charAt( i ) == '~' )
							{
								break;
							}
							valueBuf.append( keyBuf.charAt( i ) );
						}
						newBallTypes.addElement( new String( valueBuf ) );
					}
					parsePhase = 0;
					keyBuf.setLength( 0 );
					// A value of length 0 has no bytes, so the byte just read starts the next key.
					if ( valueLength == 0 )
					{
						keyBuf.append( ch );
					}
				}
			}
			++offset;
		}
		if ( responseCode != 200 )
		{
			throw new Exception( keyBuf.toString() );
		}
		return requestLength;
	}

	// Per-frame logic: image loading, key repeat, input handling and screen rebuilding
	public void updateFrame()
	{
		// A queued image set is loaded first, so the rest of this tick already sees the new
		// images.
		if ( needsLoad )
		{
			loadingImages = true;
			images = new Image[pendingImageNames.length];
			loadImages( pendingImageNames );
			// With menu animation off no unroll will build the list image, so it is built here;
			// the panel offset depends on the new image sizes.
			if ( pendingImageNames == menuImageNames )
			{
				if ( ( screenId == 8 || screenId == 17 || screenId == 4 ) && !menuAnimation )
				{
					buildListImage( menuSelection );
				}
				computeListOffset();
			}
			else
			{
				// The game set needs the bars and board image built, and the stored elapsed time
				// becomes a start instant again, so the clock resumes where it stopped.
				buildGameImages();
				gameStartTime = System.currentTimeMillis() - gameStartTime;
			}
			pendingImageNames = null;
			System.gc();
			loadingImages = false;
			needsLoad = false;
		}

		// Key repeat: first after 500 ms, then every 100 ms
		if ( keyHeld )
		{
			// The first tick of a hold only records the time; keyPressed has already queued the
			// key itself.
			if ( keyHoldStart == 0L )
			{
				keyHoldStart = System.currentTimeMillis();
			}
			else if ( repeatFast )
			{
				if ( System.currentTimeMillis() - keyHoldStart > 500L )
				{
					pendingKey = lastKeyCode;
					keyHoldStart = System.currentTimeMillis();
					repeatFast = false;
				}
			}
			else if ( System.currentTimeMillis() - keyHoldStart > 100L )
			{
				pendingKey = lastKeyCode;
				keyHoldStart = System.currentTimeMillis();
			}
		}
		// While a board animation runs the pending key stays queued and is handled once the board
		// is idle; a newer press replaces it.
		if ( screenId == 11 && updateGame() )
		{
			return;
		}
		// Draws the grid cursor or name change that the previous tick's key queued.
		if ( screenId == 20 )
		{
			updateNameEntry( gameState );
		}

		switch ( pendingKey )
		{
			// Select: the codes below act on the highlighted item of the current screen.
			case -6:
			case -5:
			case KEY_NUM5:
				switch ( screenId )
				{
					case 1: // Options
						switch ( menuSelection )
						{
							case 0:
								menuAnimation = !menuAnimation;
								redrawNeeded = true;
								break;
							case 1:
								ballAnimation = !ballAnimation;
								redrawNeeded = true;
								break;
							case 2:
								internetEnabled = !internetEnabled;
								redrawNeeded = true;
								break;
							default:
								saveSettings();
								setScreen( returnScreen, -1, prevMenuSelection );
								// With animation on, the old list slides out first and drawScroll
								// sets redrawNeeded when done, so textLines keeps the old rows
								// during the slide.
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
									break;
								}
								redrawNeeded = true;
								break;
						}
						break;
					case 2: // Confirm exit
						switch ( menuSelection )
						{
							case 0:
								midlet.exitGame();
								break;
							case 1:
								setScreen( 4, -1, prevMenuSelection );
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
									break;
								}
								redrawNeeded = true;
								break;
						}
						break;
					case 4: // Main menu
						switch ( menuSelection )
						{
							// Main menu items in order: new game, load game, hiscores, options,
							// help, about, quit.
							case 0:
								setScreen( 11, -1, prevMenuSelection );
								pendingImageNames = gameImageNames;
								startNewGame();
								break;
							case 1:
								// If nothing is saved, the board and game images are dropped and
								// the menu stays.
								if ( !loadGame() )
								{
									board = null;
									boardImage = null;
									nameBuffer = null;
									panelBarImage = null;
									System.gc();
									pendingImageNames = null;
									showMessage( "No saved game", false, false, false, 1 );
									break;
								}
								setScreen( 11, -1, prevMenuSelection );
								pendingImageNames = gameImageNames;
								initBoard();
								showMessage( "Game loaded", false, false, false, 1 );
								break;
							case 2:
								// Online the table is fetched first and left in newBallTypes for
								// the hiscore screen; offline the screen reads the settings store.
								if ( internetEnabled )
								{
									newBallTypes = null;
									int result = submitToServer( 2, "lines", null, -1L );
									// submitToServer returns 1 or 3; with 3 or an empty table the
									// menu stays.
									if ( result == 3 || newBallTypes == null )
									{
										showMessage( "No data", false, false, false, 1 );
										break;
									}
									if ( result == 2 )
									{
										showMessage( "Connect broken", false, false, false, 1 );
										break;
									}
									setScreen( 6, 4, (byte) 0 );
								}
								else
								{
									setScreen( 6, 4, (byte) 0 );
								}
								redrawNeeded = true;
								break;
							case 3:
								setScreen( 1, 4, (byte) 0 );
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
									break;
								}
								redrawNeeded = true;
								break;
							case 4:
								setScreen( 25, 4, (byte) 0 );
								redrawNeeded = true;
								break;
							case 5:
								setScreen( 23, -1, (byte) 0 );
								redrawNeeded = true;
								break;
							case 6:
								setScreen( 2, -1, (byte) 0 );
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
									break;
								}
								redrawNeeded = true;
								break;
						}
						break;
					// showMessage copies the wrapped note now, before the main menu rebuild at the
					// end of this tick replaces textLines.
					case 6: // Hiscores
						setScreen( 4, -1, prevMenuSelection );
						redrawNeeded = true;
						textLines.removeAllElements();
						addLine( "More hiscores are available at www.games.example" );
						wrapText( screenWidth - 24 );
						showMessage( "More hiscores are available at www.games.example", false, false, false, textLines.size() );
						break;
					case 8: // Pause menu
						switch ( menuSelection )
						{
							// Pause menu items in order: resume, restart, load, save, options,
							// help, exit. Resume only reloads the game images; the board is kept.
							case 0:
								images = null;
								System.gc();
								pendingImageNames = gameImageNames;
								needsLoad = true;
								setScreen( 11, -1, prevMenuSelection );
								break;
							case 1:
								startNewGame();
								pendingImageNames = gameImageNames;
								needsLoad = true;
								setScreen( 11, -1, prevMenuSelection );
								break;
							case 2:
								// The running game stays as it was.
								if ( !loadGame() )
								{
									showMessage( "No saved game", false, false, false, 1 );
									break;
								}
								setScreen( 11, -1, prevMenuSelection );
								pendingImageNames = gameImageNames;
								initBoard();
								showMessage( "Game loaded", false, false, false, 1 );
								break;
							// The blocking message is painted before the save writes to the store.
							case 3:
								showMessage( "Saving...", true, true, true, 1 );
								repaint();
								serviceRepaints();
								if ( saveGame() )
								{
									showMessage( "Game saved", false, false, false, 1 );
									pendingKey = Integer.MAX_VALUE;
									break;
								}
								showMessage( "Game didn't save", false, false, false, 1 );
								break;
							case 4:
								setScreen( 1, 8, (byte) 0 );
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
									break;
								}
								redrawNeeded = true;
								break;
							case 5:
								setScreen( 25, 8, prevMenuSelection );
								redrawNeeded = true;
								break;
							// Exit drops the board and game images; a later new or loaded game
							// recreates them.
							case 6:
								pendingKey = Integer.MAX_VALUE;
								setScreen( 4, -1, (byte) 0 );
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
								}
								else
								{
									redrawNeeded = true;
								}
								board = null;
								boardImage = null;
								nameBuffer = null;
								panelBarImage = null;
								System.gc();
								break;
						}
						break;
					case 11: // Game board
						// No ball held: select picks up the ball under the cursor, never an empty
						// cell or a type 13 ball.
						if ( selectingBall )
						{
							if ( ( board[cursorY][cursorX] & 0xF ) != 0 && ( board[cursorY][cursorX] & 0xF ) != 13 )
							{
								prevX = selectedX;
								prevY = selectedY;
								selectedX = cursorX;
								selectedY = cursorY;
								gameState = 10;
								selectingBall = false;
							}
							break;
						}
						// A ball is held: selectBall reselects, deselects, or looks for a path to
						// the empty cell under the cursor.
						if ( selectBall() )
						{
							prevX = selectedX;
							prevY = selectedY;
							selectedX = -1;
							selectedY = -1;
							// The path runs from the target at pair 0 to the held ball at the last
							// pair, so the animation starts at the last pair and counts down.
							pathStep = ( pathLength >> 1 ) - 1;
							selectingBall = true;
							if ( ballAnimation )
							{
								gameState = 2;
							}
							else
							{
								gameState = 4;
							}
						}
						break;
					// Game images are freed; a zero score goes straight to the main menu, any
					// other to the save-score question, and the menu images are queued.
					case 14: // Game over
						board = null;
						images = null;
						newBallTypes = null;
						nameBuffer = null;
						listBuffer = null;
						panelBarImage = null;
						boardImage = null;
						System.gc();
						if ( score == 0L )
						{
							setScreen( 4, -1, (byte) 0 );
						}
						else
						{
							setScreen( 17, -1, (byte) 0 );
							pathStep = 11;
						}
						redrawNeeded = true;
						pendingImageNames = menuImageNames;
						needsLoad = true;
						showingMessage = false;
						break;
					case 17: // Save score?
						switch ( menuSelection )
						{
							case 0:
								setScreen( 20, -1, (byte) 0 );
								redrawNeeded = true;
								break;
							case 1:
								score = 0L;
								setScreen( 4, -1, (byte) 0 );
								if ( menuAnimation )
								{
									startScroll( 0, 0, images[3].getHeight() << 1, 1 );
									break;
								}
								redrawNeeded = true;
								break;
						}
						break;
					case 20: // Name entry
						// Indices 0-44 add a character, 45 deletes and 46 confirms; pathLength
						// holds the name length, at most 7.
						if ( menuSelection < 45 )
						{
							if ( pathLength < 7 )
							{
								nameInput.append( indexToChar( menuSelection ) );
								pathLength++;
								gameState = 2;
							}
							break;
						}
						if ( menuSelection == 45 )
						{
							if ( pathLength != 0 )
							{
								pathLength--;
								gameState = 2;
							}
							nameInput.setLength( pathLength );
							break;
						}
						if ( menuSelection == 46 )
						{
							if ( pathLength == 0 )
							{
								showMessage( "Blank name", false, false, false, 1 );
							}
							else
							{
								// The name is also kept in the id store as the default for next
								// time.
								playerName = nameInput.toString();
								try
								{
									writeStringRecord( userIdStore, 2, playerName );
								}
								catch ( Exception e )
								{
									System.out.println( "id error" );
								}
								showMessage( "Saving score...", true, true, true, 1 );
								repaint();
								serviceRepaints();
								int result = 1;
								if ( internetEnabled )
								{
									// Online the score is uploaded before the local table is
									// updated.
									result = submitToServer( 0, "lines", playerName, score );
									if ( result == 2 )
									{
										showMessage( "Connect broken", false, false, false, 1 );
										setScreen( 17, -1, (byte) 0 );
										redrawNeeded = true;
										break;
									}
								}
								// The local table takes the score only if it beats an entry; the
								// message combines that with the upload result, and place is shown
								// one higher than the server sent.
								if ( insertHiscore( false, playerName, score ) )
								{
									if ( internetEnabled )
									{
										if ( result == 3 )
										{
											showMessage( "Score saved", false, false, false, 1 );
										}
										else
										{
											messageLineBuffers = new StringBuffer[4];
											messageLineBuffers[0] = new StringBuffer( "Score saved and" );
											messageLineBuffers[1] = new StringBuffer( "uploaded." );
											messageLineBuffers[2] = new StringBuffer( "" );
											messageLineBuffers[3] = new StringBuffer( "Your place : " + ( ++place ) );
											messageNoBg = false;
											messageFlag = false;
											messageLines = 4;
											messageOnly = false;
											showingMessage = true;
											messageStartTime = System.currentTimeMillis();
										}
									}
									else
									{
										showMessage( "Score saved", false, false, false, 1 );
									}
								}
								else if ( internetEnabled )
								{
									if ( result == 3 )
									{
										showMessage( "Score didn't save", false, false, false, 1 );
									}
									else
									{
										messageLineBuffers = new StringBuffer[3];
										messageLineBuffers[0] = new StringBuffer( "Score uploaded." );
										messageLineBuffers[1] = new StringBuffer( "" );
										messageLineBuffers[2] = new StringBuffer( "Your place : " + ( ++place ) );
										messageNoBg = false;
										messageFlag = false;
										messageLines = 3;
										messageOnly = false;
										showingMessage = true;
										messageStartTime = System.currentTimeMillis();
									}
								}
								else
								{
									showMessage( "Score didn't save", false, false, false, 1 );
								}
								setScreen( 4, -1, (byte) 0 );
								redrawNeeded = true;
								score = 0L;
								messageOnly = false;
								nameBuffer = null;
								boardImage = null;
								System.gc();
							}
						}
						break;
					case 23: // About
						setScreen( 4, -1, prevMenuSelection );
						redrawNeeded = true;
						break;
					case 25: // Help
						setScreen( returnScreen, -1, prevMenuSelection );
						redrawNeeded = true;
						break;
				}
				break;
			case -4:
			case KEY_NUM6: // Right
				// On the board a step starts only when an unlocked cell lies that way; updateGame
				// and moveCursor then move the cursor, passing over locked cells.
				if ( screenId == 11 && canMoveDirection( 2 ) )
				{
					// The offset starts at 5 px and grows 5 per frame; at 10 moveCursor commits
					// the step.
					moveDx = 5;
					prevX = (byte) ( cursorX + 1 );
					prevY = cursorY;
					gameState = 1;
				}
				// On name entry, left and right move one grid cell, stopping at 0 and 46.
				if ( screenId == 20 && menuSelection != 46 )
				{
					prevX = menuSelection;
					menuSelection++;
					gameState = 1;
				}
				break;
			case -3:
			case KEY_NUM4: // Left
				if ( screenId == 11 && canMoveDirection( 1 ) )
				{
					moveDx = -5;
					prevX = (byte) ( cursorX - 1 );
					prevY = cursorY;
					gameState = 1;
				}
				if ( screenId == 20 && menuSelection != 0 )
				{
					prevX = menuSelection;
					menuSelection--;
					gameState = 1;
				}
				break;
			case -2:
			case KEY_NUM8: // Down
				switch ( screenId )
				{
					case 6:
					case 23:
					case 25:
						// Text screens scroll by one row while rows remain below the window.
						if ( visibleRows - 1 != (byte) textLines.size() && firstVisibleRow < textLines.size() - visibleRows )
						{
							firstVisibleRow++;
						}
						break;
					case 11:
						if ( canMoveDirection( 4 ) )
						{
							moveDy = 5;
							prevY = (byte) ( cursorY + 1 );
							prevX = cursorX;
							gameState = 1;
						}
						break;
					case 20:
						// Down jumps one grid row of 10, allowed below index 37, so the furthest
						// it reaches is 46.
						if ( menuSelection < 46 - scrollRows + 1 )
						{
							prevX = menuSelection;
							menuSelection += scrollRows;
							gameState = 1;
						}
						break;
					// Other menus: Down wraps from the last row to the first. updateListCursor
					// runs before firstVisibleRow changes, so any scroll animation starts from the
					// old window.
					default:
						if ( menuSelection != (byte) ( textLines.size() - 1 ) )
						{
							prevX = menuSelection;
							menuSelection++;
							updateListCursor();
							if ( menuSelection - firstVisibleRow >= visibleRows )
							{
								firstVisibleRow++;
							}
							break;
						}
						prevX = menuSelection;
						menuSelection = 0;
						updateListCursor();
						firstVisibleRow = 0;
						break;
				}
				break;
			case -1:
			case KEY_NUM2: // Up
				switch ( screenId )
				{
					case 6:
					case 23:
					case 25:
						if ( visibleRows != textLines.size() && firstVisibleRow > 0 )
						{
							firstVisibleRow--;
						}
						break;
					case 11:
						if ( canMoveDirection( 3 ) )
						{
							moveDy = -5;
							prevY = (byte) ( cursorY - 1 );
							prevX = cursorX;
							gameState = 1;
						}
						break;
					case 20:
						// Up jumps one grid row, allowed from index 10 upward.
						if ( menuSelection > scrollRows - 1 )
						{
							prevX = menuSelection;
							menuSelection -= scrollRows;
							gameState = 1;
						}
						break;
					default:
						if ( menuSelection != 0 )
						{
							prevX = menuSelection;
							menuSelection--;
							updateListCursor();
							if ( menuSelection < firstVisibleRow + 1 && menuSelection != 0 )
							{
								firstVisibleRow--;
							}
							break;
						}
						prevX = menuSelection;
						menuSelection = (byte) ( textLines.size() - 1 );
						updateListCursor();
						firstVisibleRow = (byte) ( menuSelection - visibleRows + 1 );
						break;
				}
				break;
			// Pausing freezes the clock as elapsed milliseconds and queues the menu images.
			case KEY_STAR: // '*' pauses the game
				if ( screenId == 11 )
				{
					gameStartTime = System.currentTimeMillis() - gameStartTime;
					pendingImageNames = menuImageNames;
					needsLoad = true;
					setScreen( 8, -1, (byte) 0 );
					redrawNeeded = true;
				}
				break;
			// Diagonal keys set both offsets; moveCursor handles the combined step.
			case KEY_NUM1: // Up-left
				if ( screenId == 11 && canMoveDirection( 5 ) )
				{
					moveDx = -5;
					moveDy = -5;
					gameState = 1;
				}
				break;
			case KEY_NUM3: // Up-right
				if ( screenId == 11 && canMoveDirection( 8 ) )
				{
					moveDx = 5;
					moveDy = -5;
					gameState = 1;
				}
				break;
			case KEY_NUM7: // Down-left
				if ( screenId == 11 && canMoveDirection( 6 ) )
				{
					moveDx = -5;
					moveDy = 5;
					gameState = 1;
				}
				break;
			case KEY_NUM9: // Down-right
				if ( screenId == 11 && canMoveDirection( 7 ) )
				{
					moveDx = 5;
					moveDy = 5;
					gameState = 1;
				}
				break;
		}
		// Select is released at once so it never auto-repeats.
		if ( pendingKey == KEY_NUM5 )
		{
			keyReleased( -1 );
		}
		// The key is consumed whether or not this screen used it.
		pendingKey = Integer.MAX_VALUE;

		// Rebuild the current screen's contents
		if ( redrawNeeded )
		{
			// Rebuilds the rows of the screen just entered; startList replaces textLines, so
			// anything still needing the old rows must run before this point.
			switch ( screenId )
			{
				case 1:
					startList( "Options" );
					if ( menuAnimation )
					{
						addLine( "An. menu on" );
					}
					else
					{
						addLine( "An. menu off" );
					}
					if ( ballAnimation )
					{
						addLine( "An. ball on" );
					}
					else
					{
						addLine( "An. ball off" );
					}
					if ( internetEnabled )
					{
						addLine( "Inet on" );
					}
					else
					{
						addLine( "Inet off" );
					}
					addLine( "Back" );
					// Animated menus unroll the new list; otherwise the finished list image is
					// built at once.
					if ( menuAnimation )
					{
						startScroll( 0, 0, 0, 0 );
						break;
					}
					buildListImage( menuSelection );
					break;
				case 2:
					startList( "Confirm Exit" );
					addLine( "Quit" );
					addLine( "Return" );
					if ( menuAnimation )
					{
						startScroll( 0, 0, 0, 0 );
						break;
					}
					buildListImage( menuSelection );
					break;
				case 4:
					startList( "Lines Game" );
					addLine( "New game" );
					addLine( "Load game" );
					addLine( "Hiscores" );
					addLine( "Options" );
					addLine( "Help" );
					addLine( "About" );
					addLine( "Quit" );
					if ( menuAnimation )
					{
						startScroll( 0, 0, 0, 0 );
					}
					else if ( !needsLoad )
					{
						// While images are still queued the list image waits; updateFrame builds
						// it after loading.
						buildListImage( menuSelection );
					}
					// First run turns the animated menu off
					if ( readByteRecord( userIdStore, 3 ) == 1 )
					{
						menuAnimation = false;
						saveSettings();
						writeByteRecord( userIdStore, 3, (byte) 0 );
					}
					break;
				case 6:
					// The blocking message covers the build, which may read ten records.
					showMessage( "Loading...", true, true, true, 1 );
					repaint();
					serviceRepaints();
					startList( "Hiscores" );
					if ( internetEnabled )
					{
						if ( textLines == null )
						{
							textLines = new Vector();
						}
						// Entries come in pairs: the value at i and the key part at i + 1.
						for ( int i = 0; i < newBallTypes.size(); i += 2 )
						{
							addLine( newBallTypes.elementAt( i + 1 ) + "\u0442"
								+ newBallTypes.elementAt( i ) );
						}
						newBallTypes = null;
					}
					else
					{
						// The ten local entries sit at records 2-21; loadHiscore fills playerName
						// and pathStep, which is reset afterwards.
						for ( int i = 2; i < 22; i += 2 )
						{
							loadHiscore( i );
							addLine( playerName + "\u0442" + String.valueOf( pathStep ) );
						}
						pathStep = Integer.MAX_VALUE;
					}
					// wrapText pads each row so the part after the spacer ends at the same x.
					wrapText( screenWidth - 20 + 1 );
					firstVisibleRow = 0;
					// Text rows are 11 px apart (9 px glyphs plus 2) below a 20 px margin and room
					// for the two arrow images.
					visibleRows = (byte) ( ( screenHeight - 20 - 2 * images[7].getHeight() ) / 11 );
					messageOnly = false;
					break;
				case 8:
					startList( "Pause Game" );
					addLine( "Resume" );
					addLine( "Restart" );
					addLine( "Load Game" );
					addLine( "Save Game" );
					addLine( "Options" );
					addLine( "Help" );
					addLine( "Exit" );
					if ( menuAnimation )
					{
						startScroll( 0, 0, 0, 0 );
						break;
					}
					if ( !needsLoad )
					{
						buildListImage( menuSelection );
					}
					break;
				case 17:
					startList( "Save score?" );
					addLine( "Save score" );
					addLine( "Don't save" );
					if ( menuAnimation )
					{
						startScroll( 0, 0, 0, 0 );
						break;
					}
					if ( !needsLoad )
					{
						buildListImage( menuSelection );
					}
					break;
				case 20:
					// The last name used is the starting text, with the cursor on the confirm cell
					// when that name is not empty.
					playerName = readStringRecord( userIdStore, 2 );
					nameInput = new StringBuffer( playerName );
					pathLength = nameInput.length();
					if ( pathLength != 0 )
					{
						menuSelection = 46;
					}
					buildNameEntry();
					break;
				case 23:
					startList( "Puzzle Games" );
					addLine( "Lines v" + midlet.getAppProperty( "MIDlet-Version" )
						+ " Copyright @ 2005 Sample Studio. For support: email support@games.example Check out more of our games at www.games.example" );
					wrapText( screenWidth - 26 );
					firstVisibleRow = 0;
					visibleRows = (byte) ( ( screenHeight - 20 - 2 * images[7].getHeight() ) / 11 );
					break;
				case 25:
					startList( "Lines Game" );
					addLine( "The purpose of Lines is to collect 5 or more balls of the same color into one single vertical, horizontal or diagonal row. Each time a row pf balls is collected, the balls will disappear from the board. You can use different items to help you in your game. These items include multi-color balls, bombs etc. Certain items like walls cannot be moved. Good luck!" );
					wrapText( screenWidth - 26 );
					firstVisibleRow = 0;
					visibleRows = (byte) ( ( screenHeight - 20 - 2 * images[7].getHeight() ) / 11 );
					break;
			}
			redrawNeeded = false;
		}
	}

	// Switch from the startup logo to the intro screen after three seconds
	void loadingTick()
	{
		// Runs from run and between image loads while the logo shows, so the switch happens even
		// during the first load.
		if ( System.currentTimeMillis() - messageStartTime > 3000L )
		{
			try
			{
				logoImage = Image.createImage( "/res/dlogo.png" );
				bgColor = 0x252525;
				screenId = 22;
			}
			catch ( Exception e )
			{
			}
			repaint();
			serviceRepaints();
		}
	}

	// Main loop: one update and repaint about every 60 ms
	public void run()
	{
		// The loop ends once gameThread no longer refers to this thread.
		Thread currentThread = Thread.currentThread();
		try
		{
			while ( currentThread == gameThread )
			{
				long startTime = System.currentTimeMillis();
				long timer = System.currentTimeMillis();
				updateFrame();
				long updateTime = System.currentTimeMillis() - timer;
				// The first wait pads the update to 50 ms and the second pads the whole tick to 60
				// ms; wait needs this object's monitor, hence the synchronized blocks.
				if ( updateTime < 50L )
				{
					synchronized ( this )
					{
						wait( 50L - updateTime );
					}
				}
				if ( screenId == 21 )
				{
					loadingTick();
				}
				// serviceRepaints makes the paint finish before the next update changes state.
				repaint();
				serviceRepaints();
				updateTime = System.currentTimeMillis() - startTime;
				if ( updateTime < 60L )
				{
					synchronized ( this )
					{
						wait( 60L - updateTime );
					}
				}
			}
		}
		catch ( Exception ex )
		{
		}
	}

	// Menu panel animations: unroll, slide out, scroll up, scroll down
	public void drawScroll( Graphics g, int mode )
	{
		// images[2] is the panel top, images[3] a side-bar segment, images[4] the bottom cap,
		// images[5] the short pieces under the panel and images[6] a row plate; row plates overlap
		// by 2 px, so rows step rowH - 2.
		int panelW = images[2].getWidth();
		int panelH = images[2].getHeight();
		int panelX = screenWidth - panelW >> 1;
		int plaqH = images[3].getHeight();
		int btnH = images[5].getHeight();
		int rowH = images[6].getHeight();
		int rowW = images[6].getWidth();
		int insetX = panelW - rowW >> 1;
		insetX++;

		switch ( mode )
		{
			case 0:
			{
				// Unroll, phase 0: side bars grow two segments per frame below the panel; once
				// they pass the list's height, phase 1 starts with scrollCount fixed at that bar
				// count.
				switch ( scrollPhase )
				{
					case 0:
					{
						// Phase 0: draw frame + bars grow downward
						scrollRows += 2;
						g.drawImage( images[2], panelX, listTopOffset, Graphics.TOP | Graphics.LEFT );
						g.drawImage( images[5], panelX + insetX + 1, panelH - btnH - 1 + listTopOffset, Graphics.TOP | Graphics.LEFT );
						g.drawImage( images[5],
							( panelX + panelW ) - insetX - 8,
							panelH - btnH - 1 + listTopOffset,
							Graphics.TOP | Graphics.LEFT );
						int row = 0;
						while ( row < scrollRows )
						{
							g.drawImage( images[3], panelX + insetX + 1, panelH + row * plaqH - 1 + listTopOffset, Graphics.TOP | Graphics.LEFT );
							g.drawImage( images[3],
								( panelX + panelW ) - insetX - 8,
								panelH + row * plaqH - 1 + listTopOffset,
								Graphics.TOP | Graphics.LEFT );
							++row;
						}
						g.drawImage( images[4], panelX + insetX - 2, panelH + ( row - 1 ) * plaqH + listTopOffset, Graphics.TOP | Graphics.LEFT );
						if ( panelH + textLines.size() * ( rowH - 2 ) < panelH + scrollRows * plaqH )
						{
							scrollPhase = 1;
							scrollCount = scrollRows;
							scrollRows = 0;
							scrollIndex = 0;
						}
						break;
					}
					// Phase 1 drops rows in from the bottom row up: scrollIndex rows already sit
					// in place, the next falls from behind the panel top, which is drawn last to
					// cover it.
					case 1:
					{
						// Phase 1: drop list items in, last one first
						for ( int row = 0; row < scrollCount; row++ )
						{
							g.drawImage( images[3], panelX + insetX + 1, panelH + row * plaqH - 1 + listTopOffset, Graphics.TOP | Graphics.LEFT );
							g.drawImage( images[3],
								( panelX + panelW ) - insetX - 8,
								panelH + row * plaqH - 1 + listTopOffset,
								Graphics.TOP | Graphics.LEFT );
						}
						g.drawImage( images[4], panelX + insetX - 2, panelH + textLines.size() * ( rowH - 2 ) - 3 + listTopOffset, Graphics.TOP | Graphics.LEFT );
						g.drawImage( images[5], panelX + insetX + 1, panelH - btnH - 1 + listTopOffset, Graphics.TOP | Graphics.LEFT );
						g.drawImage( images[5],
							( panelX + panelW ) - insetX - 8,
							panelH - btnH - 1 + listTopOffset,
							Graphics.TOP | Graphics.LEFT );
						for ( int i = scrollIndex - 1; i >= 0; i-- )
						{
							g.drawImage( images[6],
								panelX + insetX - 1,
								panelH + ( textLines.size() - i - 1 ) * ( rowH - 2 ) - 1 + listTopOffset,
								Graphics.TOP | Graphics.LEFT );
							drawText( g,
								( panelX + insetX ) + centerTextX( (String) textLines.elementAt( textLines.size() - i - 1 ), rowW ) - 1,
								panelH + ( textLines.size() - i - 1 ) * ( rowH - 2 ) + 6 + listTopOffset,
								(String) textLines.elementAt( textLines.size() - i - 1 ),
								bgColor, 1, 1 );
							g.setClip( 0, 0, screenWidth, screenHeight );
						}
						g.drawImage( images[6], panelX + insetX - 1, scrollRows + panelH - rowH + listTopOffset, Graphics.TOP | Graphics.LEFT );
						drawText( g,
							( panelX + insetX ) + centerTextX( (String) textLines.elementAt( textLines.size() - scrollIndex - 1 ), rowW ) - 1,
							scrollRows + panelH - rowH + 7 + listTopOffset,
							(String) textLines.elementAt( textLines.size() - scrollIndex - 1 ),
							bgColor, 1, 1 );
						g.setClip( 0, 0, screenWidth, screenHeight );
						g.drawImage( images[2], panelX, listTopOffset, Graphics.TOP | Graphics.LEFT );

						// Accelerating drop, then advance to next item
						scrollSpeed = scrollRows / 4 + 5;
						// The step grows with distance fallen: after 20 px the next step is 20 / 4
						// + 5 = 10 px.
						scrollRows += scrollSpeed;
						if ( scrollRows + panelH > textLines.size() * ( rowH - 2 ) - ( scrollIndex - 1 ) * rowH + ( rowH >> 1 ) )
						{
							// Once the falling row passes its slot the next row starts; after the
							// last, the static list image takes over.
							++scrollIndex;
							scrollRows = 0;
							if ( scrollIndex == textLines.size() )
							{
								scrolling = false;
								buildListImage( menuSelection );
							}
						}
						break;
					}
				}
				break;
			}
			// When done it sets redrawNeeded, so updateFrame builds the new screen's rows, which
			// are then unrolled.
			case 1:
			{
				// Slide the list up out of view
				if ( -scrollRows + scrollSpeed >= ( textLines.size() - firstVisibleRow )
					* ( rowH - 2 ) + images[4].getHeight() - 2 - 3 )
				{
					g.drawImage( images[4], panelX + 21, panelH - 9 + listTopOffset, Graphics.TOP | Graphics.LEFT );
					g.drawImage( images[2], panelX, listTopOffset, Graphics.TOP | Graphics.LEFT );
					scrolling = false;
					redrawNeeded = true;
				}
				else
				{
					scrollRows -= scrollSpeed;
					drawListScrolled( scrollRows - firstVisibleRow * ( rowH - 2 ) );
					drawListFrame( g );
				}
				break;
			}
			// Selection moved below the window: firstVisibleRow has already advanced, so the rows
			// start one step lower (the - 1) and slide up by one row step.
			case 2:
			{
				if ( -scrollRows + scrollSpeed >= images[6].getHeight() - 2 )
				{
					scrolling = false;
					drawListScrolled( -firstVisibleRow * ( rowH - 2 ) );
				}
				else
				{
					scrollRows -= scrollSpeed;
					drawListScrolled( scrollRows - ( firstVisibleRow - 1 ) * ( rowH - 2 ) );
				}
				drawListFrame( g );
				break;
			}
			// Selection moved above the window: the mirror of mode 2, sliding the rows down by one
			// row step.
			case 3:
			{
				if ( scrollRows + scrollSpeed > images[6].getHeight() - 2 )
				{
					scrolling = false;
					drawListScrolled( -firstVisibleRow * ( rowH - 2 ) );
				}
				else
				{
					scrollRows += scrollSpeed;
					drawListScrolled( scrollRows - ( firstVisibleRow + 1 ) * ( rowH - 2 ) );
				}
				drawListFrame( g );
				break;
			}
		}
	}

	// Intro animation: panel drops in, bounces, pauses, then rises to its menu position
	public void drawIntro( Graphics g )
	{
		// panelY would centre the panel; the drop stops a third of the panel's height above that
		// position.
		int panelW = images[2].getWidth();
		int panelH = images[2].getHeight();
		int panelX = screenWidth - panelW >> 1;
		int panelY = ( screenHeight >> 1 ) - ( panelH >> 1 );
		int shadowW = panelW - images[4].getWidth() >> 1;

		switch ( scrollPhase )
		{
			case 0:
			{
				// Drop into position from top
				g.drawImage( images[4], panelX + shadowW, scrollRows - 9, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[2], panelX, scrollRows - panelH, Graphics.TOP | Graphics.LEFT );
				scrollRows += scrollSpeed;
				// repeatFast is borrowed as a phase flag: the fall speeds up with distance until
				// close, then slows to 1 px for the last frames before the bounce.
				if ( repeatFast )
				{
					scrollSpeed = scrollRows / 5 + 1;
				}
				if ( scrollRows - panelH > panelY - panelH / 3 - 2 && repeatFast )
				{
					scrollSpeed = 1;
					repeatFast = false;
				}
				else if ( scrollRows - panelH > panelY - panelH / 3 )
				{
					scrollPhase = 1;
					scrollSpeed = 4;
					repeatFast = true;
				}
				break;
			}
			case 1:
			{
				// Bounce back up with easing
				g.drawImage( images[4], panelX + shadowW, scrollRows - 9, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[2], panelX, scrollRows - panelH, Graphics.TOP | Graphics.LEFT );
				// The bounce rises with speeds 4, 3, 2, 1, 0; then scrollRows is turned from the
				// panel's bottom edge into its top edge for the next phases.
				scrollRows -= scrollSpeed;
				if ( scrollSpeed == 0 && repeatFast )
				{
					repeatFast = false;
				}
				else if ( repeatFast )
				{
					--scrollSpeed;
				}
				else
				{
					scrollPhase = 2;
					scrollRows -= panelH;
					scrollSpeed = 0;
				}
				break;
			}
			case 2:
			{
				// Pause for 20 frames
				g.drawImage( images[4], panelX + shadowW, scrollRows + panelH - 5, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[2], panelX, scrollRows + 4, Graphics.TOP | Graphics.LEFT );
				scrollSpeed += 1;
				if ( scrollSpeed > 20 )
				{
					scrollSpeed = 2;
					scrollPhase = 3;
				}
				break;
			}
			case 3:
			{
				// Slide up to the menu position
				g.drawImage( images[4], panelX + shadowW, scrollRows + panelH - 5, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[2], panelX, scrollRows + 4, Graphics.TOP | Graphics.LEFT );
				scrollRows -= scrollSpeed;
				if ( scrollRows + 4 < listTopOffset )
				{
					scrollPhase = 4;
				}
				break;
			}
			case 4:
			{
				// Final resting position, switch to the main menu
				g.drawImage( images[4], panelX + shadowW, panelH - 9 + listTopOffset, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[2], panelX, listTopOffset, Graphics.TOP | Graphics.LEFT );
				setScreen( 4, -1, (byte) 0 );
				redrawNeeded = true;
				break;
			}
		}
	}

	// Draw a beveled panel rect
	public void drawPanel( Graphics g, int panelX, int panelY, int panelW, int panelH, boolean fill )
	{
		// Bevel lines run along the top three rows and both sides, then the inside is filled from
		// 3 px in; with fill set the whole screen is darkened first.
		if ( fill )
		{
			g.setColor( 0x252525 );
			g.fillRect( 0, 0, screenWidth, screenHeight );
		}
		g.setColor( 0xF8F8F8 );
		g.drawLine( panelX, panelY, panelX + panelW, panelY );
		g.setColor( 0x404040 );
		g.drawLine( panelX, panelY + 1, panelX + panelW, panelY + 1 );
		g.setColor( 0x5A0208 );
		g.drawLine( panelX, panelY + 2, panelX + panelW, panelY + 2 );
		g.setColor( 0xA8A8A8 );
		g.drawLine( panelX, panelY + 1, panelX, panelY + panelH - 1 );
		g.drawLine( panelX + panelW, panelY + 1, panelX + panelW, panelY + panelH - 1 );
		g.setColor( 0xF8F8F8 );
		g.drawLine( panelX + 1, panelY + 1, panelX + 1, panelY + panelH - 1 );
		g.drawLine( panelX + panelW - 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1 );
		g.setColor( 0x201010 );
		g.drawLine( panelX + 2, panelY + 2, panelX + 2, panelY + panelH - 2 );
		g.drawLine( panelX + panelW - 2, panelY + 2, panelX + panelW - 2, panelY + panelH - 2 );
		g.setColor( 0x404040 );
		g.drawLine( panelX + 2, panelY + panelH - 2, panelX + panelW - 2, panelY + panelH - 2 );
		g.setColor( 0xA8A8A8 );
		g.drawLine( panelX + 1, panelY + panelH - 1, panelX + panelW, panelY + panelH - 1 );
		g.setColor( 0x5A0410 );
		g.fillRect( panelX + 3, panelY + 3, panelW - 5, panelH - 5 );
	}

	// Full-screen scrolling text (hiscores, about, help)
	public void drawTextList( Graphics g )
	{
		drawPanel( g, 5, 5, screenWidth - 10, screenHeight - 10, true );
		for ( int line = firstVisibleRow;
			line < textLines.size() && line < firstVisibleRow + visibleRows;
			line++ )
		{
			drawText( g, 10, 10 + images[7].getHeight() + ( line - firstVisibleRow ) * 11,
				(String) textLines.elementAt( line ),
				bgColor, 1, 1 );
		}
		g.setClip( 0, 0, screenWidth, screenHeight );

		// Scroll arrows
		if ( firstVisibleRow > 0 )
		{
			g.drawImage( images[7], screenWidth - images[7].getWidth() >> 1, 9, Graphics.TOP | Graphics.LEFT );
		}
		if ( firstVisibleRow + visibleRows < textLines.size() )
		{
			g.drawImage( images[8],
				screenWidth - images[8].getWidth() >> 1,
				screenHeight - 5 - 4 - images[8].getHeight(),
				Graphics.TOP | Graphics.LEFT );
		}
	}

	// Screen dispatcher: loading -> message -> state-dependent screen.
	public void paintScreen( Graphics g )
	{
		g.setClip( 0, 0, screenWidth, screenHeight );
		g.setColor( bgColor );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		// While images load only a Loading text is shown, except on the intro, which keeps drawing
		// its logo under it.
		if ( needsLoad && screenId != 21 )
		{
			drawText( g, centerTextX( "Loading...", screenWidth ),
				screenHeight / 2 - 4, "Loading...", bgColor, 1, 1 );
			if ( screenId != 22 )
			{
				return;
			}
			g.setClip( 0, 0, screenWidth, screenHeight );
		}
		if ( messageOnly )
		{
			drawMessage( g );
			return;
		}
		boolean drawBg = true; // false on game over: no cursor, frozen timer
		switch ( screenId )
		{
			case 6: // Text screens (hiscores, about, help)
			case 23:
			case 25:
				drawTextList( g );
				break;
			case 14: // Game over: keep the board image updated
				updateBoardAnimation( gameState );
				drawBg = false;
			case 11: // Game board
				drawGameScreen( g, drawBg );
				break;
			case 20: // Name entry
				drawNameEntry( g );
				break;
			case 21: // Startup logo
				g.drawImage( logoImage,
					screenWidth - logoImage.getWidth() >> 1,
					screenHeight - logoImage.getHeight() >> 1,
					Graphics.TOP | Graphics.LEFT );
				break;
			case 22: // Intro
				g.drawImage( logoImage, 1, screenHeight - logoImage.getHeight(), Graphics.TOP | Graphics.LEFT );
				if ( !loadingImages )
				{
					drawIntro( g );
				}
				break;
			// With animated menus and a timed message up, only the background is drawn under the
			// message.
			default: // All menu screens
				if ( scrolling && !showingMessage )
				{
					drawScroll( g, scrollMode );
					break;
				}
				if ( showingMessage && menuAnimation )
				{
					break;
				}
				drawListFrame( g );
				break;
		}
		if ( showingMessage )
		{
			drawMessage( g );
			if ( screenId != 14 &&
				System.currentTimeMillis() - messageStartTime > 2400 )
			{
				showingMessage = false;
				messageStartTime = 0;
			}
		}
	}

	// Standard paint override - delegate to paintScreen.
	public void paint( Graphics g )
	{
		paintScreen( g );
	}

	public synchronized void startGameThread()
	{
		// Only one game thread runs; a call while it exists does nothing.
		if ( gameThread == null )
		{
			gameThread = new Thread( this );
			gameThread.start();
		}
	}

	public synchronized void stopGameThread()
	{
		if ( gameThread != null )
		{
			gameThread = null;
		}
	}

	// Clear all key-held state
	public void keyReleased( int keyCode )
	{
		// Any release resets repeat, so the next hold waits the longer first delay again.
		keyHoldStart = 0;
		lastKeyCode = Integer.MAX_VALUE;
		keyHeld = false;
		repeatFast = true;
	}

	// Map game actions to the matching number keys
	public void keyPressed( int keyCode )
	{
		// Keys are ignored during the logo, intro and menu animations, and on screens other than
		// the board and game over while a timed message is up.
		if ( screenId == 21 || screenId == 22 || scrolling )
		{
			return;
		}
		if ( screenId != 11 && showingMessage && screenId != 14 )
		{
			return;
		}
		lastKeyCode = keyCode;
		pendingKey = keyCode;
		keyHeld = true;
		// Game actions become the matching number keys so updateFrame handles one set of codes,
		// and the repeat timer replays the mapped code.
		switch ( getGameAction( keyCode ) )
		{
			case UP:
				pendingKey = KEY_NUM2;
				break;
			case LEFT:
				pendingKey = KEY_NUM4;
				break;
			case RIGHT:
				pendingKey = KEY_NUM6;
				break;
			case DOWN:
				pendingKey = KEY_NUM8;
				break;
			case FIRE:
				pendingKey = KEY_NUM5;
				break;
		}
		lastKeyCode = pendingKey;
	}

	// Canvas size changed - update cache
	protected void sizeChanged( int width, int height )
	{
		screenWidth = width;
		screenHeight = height;
	}

	// Format milliseconds as HH:MM:SS
	public String formatTime( long millis )
	{
		StringBuffer buf = new StringBuffer();
		// Example: 3 725 000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds, giving
		// 01:02:05; hours are not capped at two digits.
		int totalSecs = (int) ( millis / 1000L );

		int hours = totalSecs / 3600;
		if ( hours < 10 )
		{
			buf.append( '0' );
		}
		buf.append( hours );
		buf.append( ':' );
		if ( hours > 0 )
		{
			totalSecs -= hours * 3600;
		}
		int mins = totalSecs / 60;
		if ( mins < 10 )
		{
			buf.append( '0' );
		}
		buf.append( mins );
		buf.append( ':' );
		totalSecs %= 60;
		if ( totalSecs < 10 )
		{
			buf.append( '0' );
		}
		buf.append( totalSecs );
		return buf.toString();
	}

	// Glyph index of a character: digits 0-9, letters 0-25, symbols 26-43,
	// 101 for the 1 px spacer, 100 for anything else (6 px space)
	int glyphIndex( char ch )
	{
		// Digits share indices 0-9 with a-j, so callers test for digits first; upper and lower
		// case letters map to the same glyph.
		if ( ch >= '0' && ch <= '9' )
		{
			return ch - '0';
		}
		if ( ch >= 'a' && ch <= 'z' )
		{
			return ch - 'a';
		}
		if ( ch >= 'A' && ch <= 'Z' )
		{
			return ch - 'A';
		}
		if ( ch == '!' )
		{
			return 26;
		}
		if ( ch == '\'' )
		{
			return 27;
		}
		if ( ch == '?' )
		{
			return 28;
		}
		if ( ch == '-' )
		{
			return 29;
		}
		if ( ch == '.' )
		{
			return 30;
		}
		if ( ch == ',' )
		{
			return 31;
		}
		if ( ch == '=' )
		{
			return 32;
		}
		if ( ch == '+' )
		{
			return 33;
		}
		if ( ch == '*' )
		{
			return 34;
		}
		if ( ch == '/' )
		{
			return 35;
		}
		if ( ch == '@' )
		{
			return 36;
		}
		if ( ch == '\u0443' )
		{
			return 37;
		}
		if ( ch == ':' )
		{
			return 38;
		}
		if ( ch == '"' )
		{
			return 39;
		}
		if ( ch == '(' )
		{
			return 40;
		}
		if ( ch == ')' )
		{
			return 41;
		}
		if ( ch == '\u0445' )
		{
			return 42;
		}
		if ( ch == '\u0444' )
		{
			return 43;
		}
		if ( ch == '\u0442' )
		{
			return 101;
		}
		return 100; // 6 px space
	}

	public int randomInt( int max )
	{
		// Gives 0 to max - 1: the remainder of a negative int is negative, hence Math.abs. max
		// must not be 0.
		return Math.abs( random.nextInt() % max );
	}

	// Load the named images from the resource package, in the order of 'name'
	public void loadImages( String[] name )
	{
		try
		{
			// Entries are visited in package order; a requested image is stored at its index in
			// name, so images follows the requested order, e.g. gameImageNames[33] lands in
			// images[33].
			int loaded = 0;
			dataInput = new DataInputStream(
				midlet.getClass().getResourceAsStream( "/res/pzg.pak" ) );
			// Skips the 30-byte header and 22 bytes per table entry, the sizes loadPakFile reads.
			dataInput.skip( 30 + 22 * pakFileSizes.length );
			for ( int entry = 0; entry < pakFileNames.length && loaded < name.length; entry++ )
			{
				boolean skip = true;
				int idx = 0;
				while ( idx < name.length )
				{
					if ( !name[idx].equals( pakFileNames[entry].toString() ) )
					{
						++idx;
						continue;
					}
					skip = false;
					break;
				}
				if ( !skip )
				{
					// A matched entry is read and unshifted byte by byte, then decoded as an
					// image.
					imageBytes = new byte[pakFileSizes[entry]];
					if ( screenId == 21 )
					{
						loadingTick();
					}
					for ( int pos = 0; pos < imageBytes.length; pos++ )
					{
						imageBytes[pos] = (byte) dataInput.read();
						imageBytes[pos] = decryptByte( imageBytes[pos] );
					}
					images[idx] = Image.createImage( imageBytes, 0, imageBytes.length );
					++loaded;
					continue;
				}
				// Entries not requested are skipped by their size so the next entry starts at the
				// right offset.
				dataInput.skip( pakFileSizes[entry] );
			}
			dataInput.close();
		}
		catch ( Exception e ){ }
		System.gc();
	}

	// Undo the package's byte shift
	private static byte decryptByte( byte b )
	{
		// Bytes are shifted by cipherKey modulo 256: in mode 1 a stored 0x05 with key 0x03 becomes
		// 0x02, otherwise 0x08.
		return (byte) ( cipherMode == 1
			? b - cipherKey & 0xFF
			: b + cipherKey & 0xFF );
	}

	private int readLeInt( byte[] buf )
	{
		// Little-endian: bytes 0x10, 0x02, 0, 0 give 0x0210 = 528.
		return buf[0] & 0xFF
			| ( buf[1] & 0xFF ) << 8
			| ( buf[2] & 0xFF ) << 16
			| ( buf[3] & 0xFF ) << 24;
	}

	// Read the package header and file table
	public void loadPakFile( String path )
	{
		byte[] tmp = new byte[10];
		dataInput = new DataInputStream(
			midlet.getClass().getResourceAsStream( path ) );
		try
		{
			// Header: a 6-byte tag, 4 bytes skipped, a 4-byte entry count, cipher mode and key, 10
			// + 4 bytes skipped, 30 bytes in all. A wrong tag returns with the tables left unset.
			dataInput.read( tmp, 0, 6 );
			if ( !new String( tmp, 0, 6 ).equals( "DEEPAK" ) )
			{
				return;
			}
			dataInput.read( tmp, 0, 4 );
			dataInput.read( tmp, 0, 4 );
			int count = readLeInt( tmp );
			pakFileSizes = new int[count];
			pakFileNames = new StringBuffer[count];
			cipherMode = (byte) dataInput.read();
			cipherKey = (byte) dataInput.read();
			dataInput.read( tmp, 0, 10 );
			dataInput.read( tmp, 0, 4 );
			int entryIndex = 0;
			// Each 22-byte entry: a 10-byte name padded with zero bytes, a 4-byte size, then 8
			// bytes skipped; name and size are shifted like the data.
			for ( int i = 0; i < count; i++ )
			{
				int nameLen = readPakBytes( tmp, 0, 10 );
				for ( int b = 0; b < tmp.length; b++ )
				{
					tmp[b] = decryptByte( tmp[b] );
				}
				pakFileNames[entryIndex] = new StringBuffer();
				pakFileNames[entryIndex++].append( new String( tmp ) );
				// Zero bytes are removed from the end backwards so the name compares equal to the
				// requested file name.
				for ( int b = pakFileNames[entryIndex - 1].length() - 1; b >= 0; b-- )
				{
					if ( pakFileNames[entryIndex - 1].charAt( b ) == '\0' )
					{
						pakFileNames[entryIndex - 1].deleteCharAt( b );
					}
				}
				// Only after a short read: the bytes still missing from the name field are
				// skipped.
				for ( int pad = 0; pad < 10 - nameLen; pad++ )
				{
					dataInput.read();
				}
				for ( int b = 0; b < 4; b++ )
				{
					tmp[b] = (byte) dataInput.read();
					tmp[b] = decryptByte( tmp[b] );
				}
				pakFileSizes[i] = readLeInt( tmp );
				for ( int pos = 0; pos < 8; pos++ )
				{
					dataInput.read();
				}
			}
			dataInput.close();
		}
		catch ( Exception e )
		{
			System.out.println( "I/O Error [GetFileTable] : " + e.toString() );
			e.printStackTrace();
		}
	}

	public static int readPakBytes( byte[] buf, int off, int len )
		throws Exception
	{
		// Reads byte by byte until len bytes or end of stream and returns the count; an
		// IOException also returns the count read so far.
		int total = 0;
		try
		{
			while ( total < len )
			{
				int b = dataInput.read();
				if ( b == -1 )
				{
					break;
				}
				buf[off + total] = (byte) b;
				total++;
			}
		}
		catch ( IOException e )
		{
			return total;
		}
		return total;
	}

	// Start a new list with the given title
	void startList( String charset )
	{
		// The title goes to nameChars; rows are added afterwards with addLine.
		textLines = null;
		textLines = new Vector();
		nameChars = charset;
	}

	// Build the menu list image, highlighting the selected row
	void buildListImage( int selection )
	{
		// With animation off, the bar count and row count an unroll would leave are set here. When
		// every row fits, the image is exactly their height and the selected row gets the
		// highlight font (row - selection is 0); otherwise a window of visibleRows + 1 rows is
		// drawn by drawListScrolled.
		updateScrollLimits();
		int plaqH = images[3].getHeight();
		int rowH = images[6].getHeight();
		int rowW = images[6].getWidth();
		if ( !menuAnimation )
		{
			// Bars must cover the visible rows: 8 rows of 20 px plates with 10 px segments give 8
			// * 20 / 10 + 1 = 17 segments.
			scrollCount = visibleRows * rowH / plaqH + 1;
			scrollIndex = textLines.size();
		}
		if ( visibleRows == textLines.size() )
		{
			listBuffer = Image.createImage(
				images[4].getWidth(),
				( images[6].getHeight() - 2 ) * textLines.size() + images[4].getHeight() - 2 );
			Graphics g = listBuffer.getGraphics();
			g.setColor( bgColor );
			g.fillRect( 0, 0, listBuffer.getWidth(), listBuffer.getHeight() );
			for ( int row = 0; row < scrollCount; row++ )
			{
				g.drawImage( images[3], 3, row * plaqH, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[3],
					rowW - 1 - images[3].getWidth(),
					row * plaqH,
					Graphics.TOP | Graphics.LEFT );
			}
			g.drawImage( images[4],
				0,
				listBuffer.getHeight() - images[4].getHeight(),
				Graphics.TOP | Graphics.LEFT );
			for ( int i = scrollIndex - 1; i >= 0; i-- )
			{
				g.drawImage( images[6], 1, ( textLines.size() - i - 1 ) * ( rowH - 2 ), Graphics.TOP | Graphics.LEFT );
				drawText( g,
					1 + centerTextX( (String) textLines.elementAt( textLines.size() - i - 1 ), rowW ),
					( textLines.size() - i - 1 ) * ( rowH - 2 ) + 7,
					(String) textLines.elementAt( textLines.size() - i - 1 ),
					bgColor,
					( textLines.size() - i - 1 ) - selection,
					( textLines.size() - i - 1 ) - selection );
				g.setClip( 0, 0, listBuffer.getWidth(), listBuffer.getHeight() );
			}
		}
		else
		{
			// Scrolling lists get one spare row so a one-row scroll animation has content to
			// reveal.
			listBuffer = Image.createImage(
				images[4].getWidth(),
				( images[6].getHeight() - 2 ) * ( visibleRows + 1 ) );
			drawListScrolled( -firstVisibleRow * ( rowH - 2 ) );
		}
	}

	void addLine( String text )
	{
		// Only one leading space is dropped.
		textLines.addElement(
			text.charAt( 0 ) == ' ' ? text.substring( 1 ) : text );
	}

	// Draw the menu panel with its list image and scroll arrows
	void drawListFrame( Graphics g )
	{
		// shadowW insets the list under the panel; arrows appear at the right when rows lie above
		// or below the window.
		int panelW = images[2].getWidth();
		int panelH = images[2].getHeight();
		int panelX = screenWidth - panelW >> 1;
		int shadowW = panelW - images[4].getWidth() >> 1;
		g.drawImage( listBuffer, panelX + shadowW, panelH - 1 + listTopOffset, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[2], panelX, listTopOffset, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[5],
			panelX + shadowW + 3,
			panelH - images[5].getHeight() + listTopOffset,
			Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[5],
			( panelX + panelW ) - shadowW - 10,
			panelH - images[5].getHeight() + listTopOffset,
			Graphics.TOP | Graphics.LEFT );
		if ( firstVisibleRow > 0 )
		{
			g.drawImage( images[7],
				panelX + shadowW + listBuffer.getWidth() + 3,
				panelH - 1 + listTopOffset + listBuffer.getHeight() - shadowW - 5,
				Graphics.TOP | Graphics.LEFT );
		}
		if ( firstVisibleRow + visibleRows < textLines.size() )
		{
			g.drawImage( images[8],
				panelX + shadowW + listBuffer.getWidth() + 3,
				panelH - 1 + listTopOffset + listBuffer.getHeight() - ( shadowW >> 1 ) - 5,
				Graphics.TOP | Graphics.LEFT );
		}
	}

	// Redraw the whole list image shifted by yOffset
	void drawListScrolled( int yOffset )
	{
		int plaqH = images[3].getHeight();
		int rowH = images[6].getHeight();
		int rowW = images[6].getWidth();
		// A negative yOffset shifts everything up so that row firstVisibleRow lands at the top of
		// listBuffer.
		Graphics g = listBuffer.getGraphics();
		g.setColor( bgColor );
		g.fillRect( 0, 0, listBuffer.getWidth(), listBuffer.getHeight() );
		for ( int row = 0; row < scrollCount; row++ )
		{
			g.drawImage( images[3], 3, row * plaqH + yOffset, Graphics.TOP | Graphics.LEFT );
			g.drawImage( images[3],
				rowW - 1 - images[3].getWidth(),
				row * plaqH + yOffset,
				Graphics.TOP | Graphics.LEFT );
		}
		g.drawImage( images[4],
			0,
			textLines.size() * ( images[6].getHeight() - 2 ) - 2 + yOffset,
			Graphics.TOP | Graphics.LEFT );
		for ( int i = textLines.size() - 1; i >= 0; i-- )
		{
			g.drawImage( images[6], 1, ( textLines.size() - i - 1 ) * ( rowH - 2 ) + yOffset, Graphics.TOP | Graphics.LEFT );
			// During a slide-out every row uses the plain font; otherwise the selected row gets
			// the highlight font.
			if ( scrollMode == 1 )
			{
				drawText( g,
					1 + centerTextX( (String) textLines.elementAt( textLines.size() - i - 1 ), rowW ),
					( textLines.size() - i - 1 ) * ( rowH - 2 ) + 7 + yOffset,
					(String) textLines.elementAt( textLines.size() - i - 1 ),
					bgColor,
					1,
					1 );
			}
			else
			{
				drawText( g,
					1 + centerTextX( (String) textLines.elementAt( textLines.size() - i - 1 ), rowW ),
					( textLines.size() - i - 1 ) * ( rowH - 2 ) + 7 + yOffset,
					(String) textLines.elementAt( textLines.size() - i - 1 ),
					bgColor,
					( textLines.size() - i - 1 ) - menuSelection,
					( textLines.size() - i - 1 ) - menuSelection );
			}
			g.setClip( 0, 0, listBuffer.getWidth(), listBuffer.getHeight() );
		}
	}

	// Move the menu highlight, starting a scroll when it leaves the visible rows
	void updateListCursor()
	{
		Graphics g = null;
		// Leaving the window starts a one-row scroll: mode 3 when moving above it (also when
		// wrapping from the last row to the first), mode 2 below it.
		if ( ( menuSelection < firstVisibleRow + 1 && visibleRows != textLines.size() )
			&& ( menuSelection != 0 || prevX == textLines.size() - 1 ) )
		{
			scrollRows = 0;
			// A third of the plate height per frame: 20 px plates give 6 px.
			scrollSpeed = images[6].getHeight() / 3;
			scrolling = true;
			scrollMode = 3;
		}
		else if ( menuSelection - firstVisibleRow >= visibleRows )
		{
			scrollRows = 0;
			scrollSpeed = images[6].getHeight() / 3;
			scrolling = true;
			scrollMode = 2;
		}
		else
		{
			// Within the window only two rows are redrawn in place: the old one in the plain font
			// and the new one highlighted.
			g = listBuffer.getGraphics();
			drawText( g,
				1 + centerTextX( (String) textLines.elementAt( prevX ), images[6].getWidth() ),
				( prevX - firstVisibleRow ) * ( images[6].getHeight() - 2 ) + 7,
				(String) textLines.elementAt( prevX ),
				bgColor, 1, 1 );
			g.setClip( 0, 0, listBuffer.getWidth(), listBuffer.getHeight() );
			drawText( g,
				1 + centerTextX( (String) textLines.elementAt( menuSelection ), images[6].getWidth() ),
				( menuSelection - firstVisibleRow ) * ( images[6].getHeight() - 2 ) + 7,
				(String) textLines.elementAt( menuSelection ),
				bgColor,
				0,
				0 );
		}
	}

	// X offset that centers 'text' within 'width'
	int centerTextX( String text, int width )
	{
		// Example 'Quit': 7 + 6 + 4 + 6 = 23 px, so in width 100 the text starts at 50 - 11 = 39.
		int total = 0;
		for ( int i = 0; i < text.length(); i++ )
		{
			int code = glyphIndex( text.charAt( i ) );
			if ( code == 100 )
			{
				total += 6;
			}
			else
			{
				total += glyphWidths[code];
			}
		}
		return ( width >> 1 ) - ( total >> 1 );
	}

	// Map name-entry grid index back to character
	char indexToChar( int index )
	{
		// Indices follow the grid string: 1-26 are a-z and 27-36 are 0-9, so index 23 is 'w' and
		// index 30 is '3'.
		if ( index >= 1 && index <= 26 )
		{
			return (char) ( index - 1 + 97 );
		}
		else if ( index >= 27 && index <= 36 )
		{
			return (char) ( index - 27 + 48 );
		}
		else
		{
			switch ( index )
			{
				case 0:
					return ' ';
				case 37:
					return '!';
				case 38:
					return '?';
				case 39:
					return '-';
				case 40:
					return '.';
				case 41:
					return ',';
				case 42:
					return ':';
				case 43:
					return '*';
				case 44:
					return '@';
				// 45 and 46 are handled by updateFrame before a character is looked up.
				default:
					return '\0';
			}
		}
	}

	// Name entry screen: character grid with name input above
	public void buildNameEntry()
	{
		scrollRows = 10;   // columns
		scrollSpeed = 5;   // rows
		scrollPhase = 12;  // cell width
		scrollCount = 12;  // cell height
		// The name bar is 108 x 11 px; the grid image is 10 * 12 + 5 = 125 by 5 * 12 + 1 + 4 = 65
		// px.
		nameBuffer = Image.createImage( 108, 11 );
		startList( " abcdefghijklmnopqrstuvwxyz0123456789!?-.,:*@\u0444\u0445" );
		textLines = null;

		boardImage = Image.createImage(
			scrollRows * scrollPhase + 1 + 4,
			scrollSpeed * scrollCount + ( scrollCount - 9 - 2 ) + 4 );
		Graphics nameGfx = nameBuffer.getGraphics();
		nameGfx.setColor( 0x800718 );
		nameGfx.fillRect( 0, 0, nameBuffer.getWidth(), nameBuffer.getHeight() );
		// 'name : ' measures 7 + 6 + 8 + 6 + 6 + 4 + 6 = 43 px from x 2, so the typed name starts
		// at x 45, the area updateNameEntry clears and redraws.
		int textW = drawText( nameGfx, 2, 1, "name : ", bgColor, 0, 0 );
		drawText( nameGfx, textW, 1, nameInput.toString(), 0x800718, 0, 0 );
		Graphics boardGfx = boardImage.getGraphics();
		boardGfx.setColor( 0x800718 );
		boardGfx.fillRect( 1, 1, boardImage.getWidth() - 2, boardImage.getHeight() - 2 );
		boardGfx.setColor( 0x9A9A9A );
		boardGfx.drawRect( 0, 0, boardImage.getWidth() - 1, boardImage.getHeight() - 1 );

		// Draw all characters in grid cells
		int drawX = 4;
		int drawY = 4;
		int charIdx = 0;
		for ( int row = 0; row < scrollSpeed; row++ )
		{
			for ( int col = 0; col < scrollRows; col++ )
			{
				// The grid string has 47 characters for 50 cells, so drawing stops after the last
				// one.
				if ( charIdx >= nameChars.length() )
				{
					return;
				}
				int spriteIdx = glyphIndex( nameChars.charAt( charIdx++ ) );

				// Highlight current selection cell
				if ( menuSelection == scrollRows * row + col )
				{
					// The frame around the selected cell is drawn with the clip set to that cell;
					// a selected space gets only the frame.
					boardGfx.setColor( 0xF9C495 );
					boardGfx.setClip( drawX - 2, drawY - 2,
						scrollPhase + 1, scrollCount + 1 );
					boardGfx.drawRect( drawX - 2, drawY - 2, scrollPhase, scrollCount );
					if ( spriteIdx == 100 )
					{
						drawX += scrollPhase;
						continue;
					}
				}
				if ( nameChars.charAt( charIdx - 1 ) >= '0'
					&& nameChars.charAt( charIdx - 1 ) <= '9' )
				{
					// Small font digit
					boardGfx.setClip( drawX, drawY, digitWidths[spriteIdx], 9 );
					boardGfx.drawImage( images[1], drawX - digitOffsets[spriteIdx], drawY - 9, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					if ( spriteIdx == 100 )
					{
						// Space - nothing to draw, just advance
						drawX += scrollPhase;
						continue;
					}
					// Regular font character
					boardGfx.setClip( drawX, drawY, glyphWidths[spriteIdx], 9 );
					boardGfx.drawImage( fontImage,
						drawX - glyphOffsetX[spriteIdx],
						drawY - glyphOffsetY[spriteIdx], Graphics.TOP | Graphics.LEFT );
				}
				drawX += scrollPhase;
			}
			drawX = 4;
			drawY += scrollCount;
		}
	}

	// Incremental name entry: 1=move cursor, 2=refresh name text
	public void updateNameEntry( int mode )
	{
		switch ( mode )
		{
			case 1: // Move cursor: erase old selection, draw new one
			{
				Graphics gfx = boardImage.getGraphics();
				// Cell of index i: x = i % 10 * 12 + 4 and y = i / 10 * 12 + 4, so index 23 is at
				// (40, 28). The old frame is overdrawn in the background colour.
				int oldX = prevX % scrollRows * scrollPhase + 4;
				int oldY = prevX / scrollRows * scrollCount + 4;
				gfx.setColor( 0x800718 );
				gfx.drawRect( oldX - 2, oldY - 2, scrollPhase, scrollCount );
				int newX = menuSelection % scrollRows * scrollPhase + 4;
				int newY = menuSelection / scrollRows * scrollCount + 4;
				gfx.setColor( 0xF9C495 );
				gfx.drawRect( newX - 2, newY - 2, scrollPhase, scrollCount );
				break;
			}
			case 2: // Redraw name string in name bar
			{
				Graphics gfx = nameBuffer.getGraphics();
				gfx.setColor( 0x800718 );
				gfx.fillRect( 45, 1, 63, 9 );
				drawText( gfx, 45, 1, nameInput.toString(), 0x800718, 0, 0 );
				break;
			}
		}
		// Reset so each change is drawn once.
		gameState = 0;
	}

	// Name entry compositor: panel + name bar + character grid
	public void drawNameEntry( Graphics g )
	{
		drawPanel( g, 5, 5, screenWidth - 10, screenHeight - 10, false );
		// The name bar and grid are centred together as one block with 7 px between them.
		g.drawImage( nameBuffer,
			screenWidth - nameBuffer.getWidth() >> 1,
			screenHeight - ( boardImage.getHeight() + 7 + nameBuffer.getHeight() ) >> 1,
			Graphics.TOP | Graphics.LEFT );
		g.drawImage( boardImage,
			screenWidth - boardImage.getWidth() >> 1,
			( screenHeight - ( boardImage.getHeight() + 7 + nameBuffer.getHeight() ) >> 1 )
				+ nameBuffer.getHeight() + 7,
			Graphics.TOP | Graphics.LEFT );
	}

	// Draw overlay message centered on screen
	public void drawMessage( Graphics g )
	{
		String longest = null;
		g.setClip( 0, 0, screenWidth, screenHeight );
		if ( messageLines == 1 )
		{
			// The panel is the screen width minus twice the text's left edge plus 10, i.e. the
			// text width with 5 px on each side.
			int textX = centerTextX( messageText.toString(), screenWidth );
			int textY = ( screenHeight - 9 ) / 2;
			if ( !messageNoBg )
			{
				drawPanel( g, textX - 5, textY - 5,
					screenWidth - ( textX << 1 ) + 10, 19, false );
			}
			drawText( g, textX, textY, messageText.toString(), -1, 0, 0 );
		}
		else
		{
			// Find longest line for width calculation
			longest = "";
			// The widest line is chosen by character count, not pixel width.
			for ( int line = 0; line < messageLines; line++ )
			{
				if ( longest.length() < messageLineBuffers[line].length() )
				{
					longest = messageLineBuffers[line].toString();
				}
			}
			int textX = centerTextX( longest, screenWidth );
			// Lines are 11 px apart (9 px glyphs plus 2), and the block is centred vertically.
			int textY = ( screenHeight - 9 * messageLines ) / 2;
			if ( !messageNoBg )
			{
				drawPanel( g, textX - 5, textY - 5,
					screenWidth - ( textX << 1 ) + 10,
					9 * messageLines + 2 * messageLines + 10, false );
			}
			for ( int line = 0; line < messageLines; line++ )
			{
				if ( messageLineBuffers[line].toString() != "" )
				{
					drawText( g,
						centerTextX( messageLineBuffers[line].toString(), screenWidth ),
						( screenHeight - 9 * messageLines ) / 2 + line * 9 + ( line << 1 ),
						messageLineBuffers[line].toString(),
						-1, 0, 0 );
				}
			}
		}
	}

	// Show a message: immediate (messageOnly) or timed (2.4 sec)
	public void showMessage( String text, boolean noBg, boolean flag, boolean immediate, int lines )
	{
		messageNoBg = noBg;
		messageFlag = flag;
		messageLines = lines;
		// immediate: only the message is painted until messageOnly is cleared, and callers follow
		// with repaint and serviceRepaints to show it before a blocking step. Otherwise it
		// overlays the screen and paintScreen hides it after 2.4 s, except on game over.
		if ( immediate )
		{
			messageOnly = true;
			showingMessage = false;
		}
		else
		{
			messageOnly = false;
			showingMessage = true;
			messageStartTime = System.currentTimeMillis();
		}
		if ( lines == 1 )
		{
			messageText.setLength( 0 );
			messageText.append( text );
		}
		else
		{
			// Multi-line message - each line from textLines
			messageLineBuffers = new StringBuffer[lines];
			// Multi-line messages ignore text and copy the first lines rows of textLines, so
			// callers fill textLines first.
			for ( int i = 0; i < lines; i++ )
			{
				messageLineBuffers[i] = new StringBuffer( (String) textLines.elementAt( i ) );
			}
		}
	}

	// Render text with the digit strip and one of the two font images
	public int drawText( Graphics g, int startX, int startY, String text,
		int textColor, int fontMode, int digitColor )
	{
		// Digits go through the digit strip. Other glyphs use images[0] when fontMode is 0, else
		// the resource font. Menu lists pass (row - selection) for both modes, so only the
		// selected row gets 0. textColor is not read. Returns the x after the last glyph.
		int x = startX;
		for ( int i = 0; i < text.length(); i++ )
		{
			if ( text.charAt( i ) >= '0' && text.charAt( i ) <= '9' )
			{
				// Small font digit
				x = drawSmallText( g, x, startY, text.charAt( i ) + "", digitColor, false );
			}
			else
			{
				int spriteIdx = glyphIndex( text.charAt( i ) );
				if ( spriteIdx == 100 )
				{
					x += 6;
					continue;
				}
				if ( spriteIdx == 101 )
				{
					++x;
					continue;
				}
				g.setClip( x, startY, glyphWidths[spriteIdx], 9 );
				if ( fontMode == 0 )
				{
					// Packed font (abcr.png)
					g.drawImage( images[0],
						x - glyphOffsetX[spriteIdx],
						startY - glyphOffsetY[spriteIdx],
						Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					// Resource font (abc.png)
					g.drawImage( fontImage,
						x - glyphOffsetX[spriteIdx],
						startY - glyphOffsetY[spriteIdx],
						Graphics.TOP | Graphics.LEFT );
				}
				x += glyphWidths[spriteIdx];
			}
		}
		return x;
	}

	// Small font renderer for digits, ':' and '.'
	public int drawSmallText( Graphics g, int startX, int startY, String text,
		int colorIndex, boolean compact )
	{
		// colorIndex 0 picks the second digit row of images[1] (18 px down), any other value the
		// first (9 px down); the top row holds ':' at x 0 and '.' at x 3. compact draws each glyph
		// one pixel tighter.
		int row;
		if ( colorIndex == 0 )
		{
			row = 1;
		}
		else
		{
			row = 0;
		}
		int x = startX;
		for ( int i = 0; i < text.length(); i++ )
		{
			int code = glyphIndex( text.charAt( i ) );
			if ( code == 38 )
			{
				// ':' - at the start of the digit strip
				g.setClip( x, startY, 3, 9 );
				g.drawImage( images[1], x, startY, Graphics.TOP | Graphics.LEFT );
				if ( compact )
				{
					x += 2;
				}
				else
				{
					x += 3;
				}
			}
			else if ( code == 30 )
			{
				// '.' - 3 px into the digit strip
				g.setClip( x, startY, 3, 9 );
				g.drawImage( images[1], x - 3, startY, Graphics.TOP | Graphics.LEFT );
				if ( compact )
				{
					x += 2;
				}
				else
				{
					x += 3;
				}
			}
			else
			{
				g.setClip( x, startY, digitWidths[code], 9 );
				g.drawImage( images[1],
					x - digitOffsets[code],
					startY - ( row + 1 ) * 9, Graphics.TOP | Graphics.LEFT );
				x += digitWidths[code];
				if ( compact )
				{
					--x;
				}
			}
		}
		return x;
	}

	// Advance the board animation; returns true while one is running
	public boolean updateGame()
	{
		// updateBoardAnimation runs first on purpose. When the previous frame's logic set boardDirty,
		// it repaints the changed cells and switches gameState before the switch below reads it.
		updateBoardAnimation( gameState );
		switch ( gameState )
		{
			case 1:
			{
				// Cursor movement animation - accelerate in current direction
				if ( moveDx < 0 )
				{
					moveDx -= 5;
				}
				if ( moveDx > 0 )
				{
					moveDx += 5;
				}
				if ( moveDy < 0 )
				{
					moveDy -= 5;
				}
				if ( moveDy > 0 )
				{
					moveDy += 5;
				}
				break;
			}
			case 2:
			{
				// Path animation - move ball cell by cell along path
				if ( animDx < 0 )
				{
					animDx -= 5;
				}
				if ( animDx > 0 )
				{
					animDx += 5;
				}
				if ( animDy < 0 )
				{
					animDy -= 5;
				}
				if ( animDy > 0 )
				{
					animDy += 5;
				}
				// pathCells holds (x, y) pairs from the target at 0 to the source; the ball sits
				// at pair pathStep and moves toward pair pathStep - 1.
				int curCol = pathCells[ pathStep << 1 ];
				int curRow = pathCells[ ( pathStep << 1 ) + 1 ];
				int prevCol = pathCells[ ( pathStep - 1 ) << 1 ];
				int prevRow = pathCells[ ( ( pathStep - 1 ) << 1 ) + 1 ];

				// Once the offset reaches 10 px, two frames per cell, the ball's type moves to the
				// next cell, which keeps its own tile bits, and the cell left behind loses its
				// type and any path marker.
				if ( animDx != 0 || animDy != 0 )
				{
					if ( Math.abs( animDy ) < 10 && Math.abs( animDx ) < 10 )
					{
						// Still animating within the cell
						break;
					}
					byte ballType = (byte)
						( board[prevRow][prevCol] & 0x30 | board[curRow][curCol] & 0xF );
					board[curRow][curCol] = (byte) ( board[curRow][curCol] & 0x30 );
					board[prevRow][prevCol] = (byte) ( 0xC0 | ballType );

					// Advance to next cell
					pathStep--;
					animDx = 0;
					animDy = 0;
					break;
				}
				else
				{
					// First frame on a cell: it is flagged and the direction chosen, +5 when the
					// next cell lies right or below, -5 when left or above.
					board[curRow][curCol] =
						(byte) ( 0xC0 | board[curRow][curCol] & 0x3F );
					if ( curCol != prevCol )
					{
						if ( curCol < prevCol )
						{
							animDx = 5;
							break;
						}
						animDx = -5;
						break;
					}
					if ( curRow != prevRow )
					{
						if ( curRow < prevRow )
						{
							animDy = 5;
							break;
						}
						animDy = -5;
					}
					break;
				}
			}
			case 3:
			{
				// Line explosion animation
				animStep++;
				break;
			}
		}

		switch ( gameState )
		{
			case 1:
				moveCursor( 15, 15, (byte) 5 );
				break;
			case 2:
			{
				// Ball reached its target
				if ( pathStep == 0 )
				{
					// The flags set during the move are cleared on the target.
					board[cursorY][cursorX] = (byte) ( board[cursorY][cursorX] & 0x3F );
					boardDirty = true;
					// Type 8 and 12 balls are tracked in animatedCells, so their entry moves
					// from the source (the last pair) to the target.
					if ( ( board[cursorY][cursorX] & 0xF ) == 8
					||   ( board[cursorY][cursorX] & 0xF ) == 12 )
					{
						moveAnimatedCell(
							(byte) pathCells[pathLength - 2],
							(byte) pathCells[pathLength - 1],
							cursorX, cursorY );
					}
					pathCells = null;
					System.gc();
					pathStep = Integer.MAX_VALUE;
					// Lines are checked with the ball at the target. On success, pathStep 3 makes
					// the next updateBoardAnimation switch to the explosion.
					if ( checkLinesAt( cursorY, cursorX ) )
					{
						pathStep = 3;
						comboCount++;
						collectRemovedCells();
						animStep = -1;
						if ( comboCount > 1 && comboCount != 11 )
						{
							showMessage( "combo*" + String.valueOf( comboCount ), true, false, false, 1 );
						}
						else if ( comboCount == 11 )
						{
							showMessage( "great explotion", true, false, false, 1 );
						}
						System.gc();
						break;
					}
					// No line: the combo ends, three queued balls drop with their cells recorded
					// in a fresh 6-int pathCells, and pathStep 11 makes the drop round follow.
					comboCount = 0;
					pathCells = new int[6];
					pathLength = 0;
					animDx = 0;
					placeBalls( 3 );
					pathStep = 11;
				}
				break;
			}
			case 3:
			{
				// Explosion animation
				if ( animStep == 0 && vibrateFlag )
				{
				}
				// Cleanup runs at animStep 5 + n, i.e. 10 for five cells, after the last cell's
				// five sprite frames. Marked cells become empty with their tiles kept, and each
				// removed ball scores 3 times comboCount: 5 balls at combo 2 give 30.
				if ( animStep == 5 + ( pathLength >> 1 ) )
				{
					for ( int row = 0; row < 9; row++ )
					{
						for ( int col = 0; col < 9; col++ )
						{
							if ( ( board[col][row] & 0x80 ) == 0x80 )
							{
								board[col][row] = (byte) ( board[col][row] & 0x30 );
								emptyCells++;
							}
						}
					}
					boardDirty = true;
					score += 3 * ( pathLength >> 1 ) * comboCount;
					if ( comboCount == 11 )
					{
						comboCount = 1;
					}
					// The score display has five digits, so the score stops at 99 999.
					if ( score > 99999 )
					{
						score = 99999L;
					}
					// Reaching 150 at level 1 gives level 2 and target 300; from level 4 on, level
					// / 2 locked balls become available (2 at level 4).
					if ( score >= levelScoreTarget )
					{
						showMessage( "next level", true, false, false, 1 );
						level++;
						if ( level > 999 )
						{
							level = 999;
						}
						levelScoreTarget = level * 150;
						if ( level > 3 )
						{
							bonusBallsLeft = level >> 1;
						}
						else
						{
							bonusBallsLeft = 0;
						}
						switch ( level )
						{
							case 2:
								specialBallLimit = 45;
								specialBallsRemaining = 1;
								break;
							case 3:
								specialBallLimit = 40;
								specialBallsRemaining = 2;
								break;
							case 4:
								specialBallLimit = 40;
								specialBallsRemaining = 1;
								break;
							case 5:
								specialBallLimit = 35;
								specialBallsRemaining = 2;
								break;
							case 6:
								specialBallLimit = 35;
								specialBallsRemaining = 1;
								break;
							case 7:
								specialBallLimit = 30;
								specialBallsRemaining = 2;
								break;
							default:
								specialBallLimit = 30;
								specialBallsRemaining = 1;
								break;
						}
						spawnCountdown = 2;
						spawnCounter = 1;
					}
				}
				break;
			}
			// Without animation the type moves from the held cell (prevX, prevY) to the cursor in
			// one frame, then the same line check as an animated arrival runs.
			case 4:
			{
				// Move without animation
				board[cursorY][cursorX] =
					(byte) ( board[cursorY][cursorX] & 0x30 | board[prevY][prevX] & 0xF );
				board[prevY][prevX] =
					(byte) ( board[prevY][prevX] & 0x30 );
				boardDirty = true;
				if ( ( board[cursorY][cursorX] & 0xF ) == 8
				||   ( board[cursorY][cursorX] & 0xF ) == 12 )
				{
					moveAnimatedCell(
						(byte) pathCells[pathLength - 2],
						(byte) pathCells[pathLength - 1],
						cursorX, cursorY );
				}
				pathCells = null;
				System.gc();
				pathStep = Integer.MAX_VALUE;
				if ( checkLinesAt( cursorY, cursorX ) )
				{
					pathStep = 3;
					comboCount++;
					collectRemovedCells();
					animStep = -1;
					if ( comboCount > 1 && comboCount != 11 )
					{
						showMessage( "combo*" + String.valueOf( comboCount ), true, false, false, 1 );
					}
					else if ( comboCount == 11 )
					{
						showMessage( "great explotion", true, false, false, 1 );
					}
					System.gc();
					break;
				}
				comboCount = 0;
				pathCells = new int[6];
				pathLength = 0;
				animDx = 0;
				placeBalls( 3 );
				pathStep = 11;
				break;
			}
		}
		// A non-zero state means an animation is still running, which makes updateFrame skip input
		// this tick.
		if ( gameState != 0 )
		{
			return true;
		}
		return false;
	}

	// Main game screen: top bar + side panel + board + cursor
	public void drawGameScreen( Graphics g, boolean fullRedraw )
	{
		// Top bar, side panel and bottom bar are stacked and centred vertically as one block.
		int panelX = screenWidth - nameBuffer.getWidth() >> 1;
		int topY = screenHeight - nameBuffer.getHeight()
			- images[33].getHeight()
			- panelBarImage.getHeight() + 2
			>> 1;

		// Top and bottom bars
		g.drawImage( nameBuffer, panelX, topY, Graphics.TOP | Graphics.LEFT );
		g.drawImage( panelBarImage,
			panelX,
			topY + nameBuffer.getHeight() + images[33].getHeight() - 2,
			Graphics.TOP | Graphics.LEFT );

		// Side panel (ball preview + level)
		g.drawImage( images[33],
			panelX + panelBarImage.getWidth() - 4 - images[33].getWidth(),
			topY + 1 + nameBuffer.getHeight(),
			Graphics.TOP | Graphics.LEFT );
		drawStatusPanel( g,
			panelX + panelBarImage.getWidth() - 4 - images[33].getWidth(),
			topY + 1 + nameBuffer.getHeight(),
			fullRedraw );

		// Game grid (9x9 cells)
		int gridX = panelX
			+ ( nameBuffer.getWidth() - images[33].getWidth() - 2 - boardImage.getWidth() >> 1 );
		// The board is centred in the width left of the side panel and in the panel's height.
		int gridY = topY
			+ ( images[33].getHeight() - 2 - boardImage.getHeight() >> 1 );
		g.drawImage( boardImage,
			gridX,
			nameBuffer.getHeight() + gridY + 1,
			Graphics.TOP | Graphics.LEFT );

		// Cursor (a 15x15 pulsing rectangle)
		if ( fullRedraw && gameState != 3 )
		{
			if ( selectingBall )
			{
				g.setColor( pulseColors[pulseIndex] );
			}
			else
			{
				g.setColor( pulseColorsAlt[pulseIndex] );
			}
			// The pulse advances once per drawn frame, wrapping from 7 to 0.
			if ( pulseIndex == 7 )
			{
				pulseIndex = 0;
			}
			else
			{
				pulseIndex++;
			}
			// Two nested 15 px frames, shifted by moveDx and moveDy during a step.
			g.drawRect( gridX + 15 * cursorX + moveDx,
				nameBuffer.getHeight() + gridY + 15 * cursorY + moveDy + 1,
				14, 14 );
			g.drawRect( gridX + 15 * cursorX + moveDx + 1,
				nameBuffer.getHeight() + gridY + 15 * cursorY + moveDy + 2,
				12, 12 );
		}
	}

	// Draw one board cell into the board image
	public void drawCell( Graphics g, int col, int row )
	{
		// Tile first (images[27 + tile]), then the ball: locked types 1-7 use images[15-21], types
		// 12 and 13 show a 14 px window of their two-frame strip, the rest images[1 + type].
		g.drawImage( images[27 + ( ( board[row][col] & 0x30 ) >> 4 )],
			col * 15, row * 15, Graphics.TOP | Graphics.LEFT );
		byte cellType = (byte) ( board[row][col] & 0xF );
		if ( cellType != 0 && cellType != 15 )
		{
			if ( ( board[row][col] & 0xC0 ) == 0x40 )
			{
				// Locked ball
				g.drawImage( images[15 + cellType - 1], col * 15, row * 15, Graphics.TOP | Graphics.LEFT );
			}
			else if ( cellType == 13 || cellType == 12 )
			{
				// Two-frame animated ball
				g.setClip( 15 * col + 1, row * 15, 14, 15 );
				g.drawImage( images[2 + cellType - 1],
					15 * col + 1 - frameIndex * 14,
					row * 15, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, boardImage.getWidth(), boardImage.getHeight() );
			}
			else
			{
				// Standard colored ball (8 = colour-cycling ball)
				if ( cellType == 8 )
				{
					// Type 8 is drawn as the plain type animFrameOrder gives for the current
					// frame, so it cycles through six colours.
					cellType = animFrameOrder[spriteFrame];
				}
				g.drawImage( images[2 + cellType - 1], 15 * col + 1, row * 15, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	// Draw the side panel: upcoming balls, level, score and time
	void drawStatusPanel( Graphics g, int panelX, int panelY, boolean animate )
	{
		int bgBall = 14;
		int bgH = 62;
		int ballVSpacing = 16;
		// Preview slots are 16 px apart from y 62; types 14 and up are locked types 1-7 with
		// images[34] drawn over them.
		for ( int i = 0; i < newBallTypes.size(); i++ )
		{
			byte ballType = (byte) ( (Integer) newBallTypes.elementAt( i ) ).intValue();
			if ( ballType >= 14 )
			{
				// Locked ball preview
				g.drawImage( images[15 + (byte) ( ballType - 14 ) - 1],
					panelX + bgBall,
					panelY + bgH + i * ballVSpacing, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[34],
					panelX + bgBall,
					panelY + bgH + i * ballVSpacing, Graphics.TOP | Graphics.LEFT );
			}
			else if ( ballType == 13 || ballType == 12 )
			{
				// Animated ball preview
				g.setColor( 0xBE142C );
				g.fillRect( panelX + bgBall,
					panelY + bgH + i * ballVSpacing - 1, 15, 15 );
				g.setClip( panelX + bgBall + 1,
					panelY + bgH + i * ballVSpacing, 14, 15 );
				g.drawImage( images[2 + ballType - 1],
					panelX + bgBall - frameIndex * 14 + 1,
					panelY + bgH + i * ballVSpacing, Graphics.TOP | Graphics.LEFT );
				g.setClip( 0, 0, screenWidth, screenHeight );
			}
			else
			{
				// Standard colored ball preview (8 = colour-cycling ball)
				if ( ballType == 8 )
				{
					ballType = animFrameOrder[spriteFrame];
				}
				g.drawImage( images[2 + ballType - 1],
					panelX + bgBall + 1,
					panelY + bgH + i * ballVSpacing, Graphics.TOP | Graphics.LEFT );
				g.drawImage( images[32],
					panelX + bgBall + 1,
					panelY + bgH + i * ballVSpacing, Graphics.TOP | Graphics.LEFT );
			}
		}

		// Level number display
		g.setColor( 0xBE142C );
		// The level field is cleared and the number right-aligned in three digit widths: one digit
		// is drawn two widths in, two digits one width in.
		g.fillRect( panelX + 7, panelY + 37, digitWidths[0] * 3, 9 );
		if ( level < 10 )
		{
			drawSmallText( g,
				panelX + 6 + ( digitWidths[0] << 1 ),
				panelY + 37, String.valueOf( level ),
				1, false );
		}
		else if ( level < 100 )
		{
			drawSmallText( g,
				panelX + 6 + digitWidths[0],
				panelY + 37, String.valueOf( level ),
				1, false );
		}
		else
		{
			drawSmallText( g,
				panelX + 6, panelY + 37,
				String.valueOf( level ), 1, false );
		}
		g.setClip( 0, 0, screenWidth, screenHeight );

		// Clear score and time fields in the top bar
		int topX = screenWidth - nameBuffer.getWidth() >> 1;
		int topY = screenHeight - nameBuffer.getHeight()
			- images[33].getHeight()
			- panelBarImage.getHeight() + 2
			>> 1;
		int scoreX = 44;
		int scoreY = 13;
		int tx = 89;
		g.fillRect( topX + scoreX, topY + scoreY, digitWidths[0] * 5 + 3, 9 );
		g.fillRect( topX + tx, topY + scoreY, digitWidths[0] * 6 + 6, 9 );
		g.setColor( 0xBE142C );

		// Thousands part of the score, followed by a '.'
		long hundreds;
		long tens;
		long units;
		// Scores of 1000 and up are drawn as the thousands, a '.', then three zero-padded digits:
		// 12345 shows 12.345 and 5007 shows 5.007. Each leading '1' is one pixel narrower, so the
		// start moves right one pixel per '1'.
		if ( score >= 1000 )
		{
			hundreds = score / 10000;
			tens = ( score - hundreds * 10000 ) / 1000;
			int dx = scoreX;
			if ( hundreds == 1 )
			{
				dx++;
			}
			if ( tens == 1 )
			{
				dx++;
			}
			if ( hundreds == 0 )
			{
				if ( tens != 0 )
				{
					drawSmallText( g,
						topX + dx + digitWidths[0],
						topY + scoreY,
						String.valueOf( tens ) + ".",
						1, false );
				}
			}
			else
			{
				drawSmallText( g,
					topX + dx, topY + scoreY,
					String.valueOf( hundreds )
					+ String.valueOf( tens ) + ".",
					1, false );
			}
			units = score - score / 1000 * 1000;
		}
		else
		{
			units = score;
		}

		// Last three digits, zero-padded after a thousands part, else right-aligned
		if ( score >= 1000 )
		{
			if ( units < 10 )
			{
				drawSmallText( g,
					topX + scoreX + ( digitWidths[0] << 1 ) + 3,
					topY + scoreY,
					"00" + String.valueOf( units ), 1, false );
			}
			else if ( units < 100 )
			{
				drawSmallText( g,
					topX + scoreX + ( digitWidths[0] << 1 ) + 3,
					topY + scoreY,
					"0" + String.valueOf( units ), 1, false );
			}
			else
			{
				drawSmallText( g,
					topX + scoreX + ( digitWidths[0] << 1 ) + 3,
					topY + scoreY,
					String.valueOf( units ), 1, false );
			}
		}
		else
		{
			if ( units < 10 )
			{
				drawSmallText( g,
					topX + scoreX + ( digitWidths[0] << 2 ) + 3,
					topY + scoreY,
					String.valueOf( units ), 1, false );
			}
			else if ( units < 100 )
			{
				drawSmallText( g,
					topX + scoreX + digitWidths[0] * 3 + 3,
					topY + scoreY,
					String.valueOf( units ), 1, false );
			}
			else
			{
				drawSmallText( g,
					topX + scoreX + ( digitWidths[0] << 1 ) + 3,
					topY + scoreY,
					String.valueOf( units ), 1, false );
			}
		}

		// Time display
		if ( animate )
		{
			// animate is false on game over, when gameStartTime already holds the final elapsed
			// time.
			drawSmallText( g,
				topX + tx, topY + scoreY,
				formatTime( System.currentTimeMillis() - gameStartTime ),
				1, false );
		}
		else
		{
			drawSmallText( g,
				topX + tx, topY + scoreY,
				formatTime( gameStartTime ), 1, false );
		}
		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	// Update the board image for the given animation state
	public void updateBoardAnimation( int state )
	{
		int col, row;
		// Runs once per board frame before the logic in updateGame: advances the sprite clocks,
		// redraws animated balls, then draws what the current state needs into boardImage. When
		// the logic has set boardDirty, this redraw also ends the state, often by copying pathStep
		// into gameState.
		Graphics g = boardImage.getGraphics();

		// Advance animation frames of the animated balls
		if ( frameTick == 0 )
		{
			// Both sprite clocks advance on every second call, when frameTick has counted down to
			// 0.
			if ( spriteFrame < 5 )
			{
				spriteFrame++;
			}
			else
			{
				spriteFrame = 0;
			}
			if ( frameIndex == 0 )
			{
				frameIndex++;
			}
			else
			{
				frameIndex--;
			}
			frameTick = 1;
		}
		else
		{
			frameTick--;
		}

		// Redraw all animated balls
		for ( int i = 0; i < animatedCellCount; i++ )
		{
			// Entries pack x in the high nibble and y in the low one.
			col = ( animatedCells[i] & 0xF0 ) >> 4;
			row = animatedCells[i] & 0xF;
			drawCell( g, col, row );
		}
		switch ( state )
		{
			case 1:
			{
				// Cursor moved - redraw old and new cells
				drawCell( g, prevX, prevY );
				drawCell( g, cursorX, cursorY );
				// A diagonal step also redraws the two cells beside the path between old and new
				// position.
				if ( prevX != cursorX && prevY != cursorY )
				{
					// Diagonal move - also redraw the corner cells
					drawCell( g, prevX, cursorY );
					drawCell( g, cursorX, prevY );
				}
				if ( boardDirty )
				{
					gameState = 0;
					boardDirty = false;
				}
				break;
			}
			case 2:
			{
				// Animate ball movement along path
				int limit;
				// Arrival: target and source are redrawn and the state set earlier in pathStep (3
				// or 11) takes over.
				if ( boardDirty )
				{
					drawCell( g, cursorX, cursorY );
					drawCell( g, prevX, prevY );
					gameState = pathStep;
					boardDirty = false;
					break;
				}
				// limit is the pair index of the cell the ball just left, or of the ball itself at
				// the source; everything from the target up to it is redrawn.
				if ( pathStep << 1 < pathLength - 2 )
				{
					limit = ( pathStep << 1 ) + 2;
				}
				else
				{
					limit = pathStep << 1;
				}
				// With the ball one cell from the target, prevX and prevY are pointed at the cell
				// next to the target so the arrival redraw clears it.
				if ( limit == 4 )
				{
					prevX = (byte) pathCells[2];
					prevY = (byte) pathCells[3];
				}
				col = 0;
				while ( col <= limit )
				{
					int adjCol = pathCells[col];
					int adjRow = pathCells[col + 1];
					if ( ( board[adjRow][adjCol] & 0xF ) == 15 )
					{
						// Path marker
						g.drawImage( images[30],
							adjCol * 15, adjRow * 15, Graphics.TOP | Graphics.LEFT );
					}
					// Tiles are repainted under the ball's current cell and the cell it left,
					// erasing the ball drawn there in the previous frame.
					if ( col == limit - 2 && limit != pathStep << 1
					||   col == limit )
					{
						g.drawImage( images[
							27 + ( ( board[adjRow][adjCol] & 0x30 ) >> 4 )],
							adjCol * 15, adjRow * 15, Graphics.TOP | Graphics.LEFT );
					}
					byte cellType = (byte) ( board[adjRow][adjCol] & 0xF );
					if ( cellType != 0 && cellType != 15 )
					{
						if ( cellType == 12 )
						{
							// Animated ball
							g.setClip( adjCol * 15 + animDx + 1,
								adjRow * 15 + animDy, 14, 15 );
							g.drawImage( images[2 + cellType - 1],
								adjCol * 15 + animDx + 1 - frameIndex * 14,
								adjRow * 15 + animDy, Graphics.TOP | Graphics.LEFT );
							g.setClip( 0, 0,
								boardImage.getWidth(), boardImage.getHeight() );
						}
						else
						{
							if ( cellType == 8 )
							{
								cellType = animFrameOrder[spriteFrame];
							}
							g.drawImage( images[2 + cellType - 1],
								adjCol * 15 + animDx + 1,
								adjRow * 15 + animDy, Graphics.TOP | Graphics.LEFT );
						}
					}
					col = col + 2;
				}
				break;
			}
			case 3:
			{
				// Line explosion
				if ( boardDirty )
				{
					// Cleanup after the logic cleared the marked cells: empty tiles are drawn and
					// the board returns to idle.
					for ( col = 0; col < pathLength; col = col + 2 )
					{
						int dupCol = pathCells[col];
						int dupRow = pathCells[col + 1];
						g.drawImage( images[
							27 + ( ( board[dupRow][dupCol] & 0x30 ) >> 4 )],
							dupCol * 15, dupRow * 15, Graphics.TOP | Graphics.LEFT );
					}
					gameState = 0;
					boardDirty = false;
					pathCells = null;
					break;
				}
				// Explosion sprites are drawn 9 px up and left of the cell and overlap its
				// neighbours, so each marked cell and its eight neighbours are redrawn before the
				// sprites.
				for ( col = 0; col < pathLength; col = col + 2 )
				{
					int expCol = pathCells[col];
					int expRow = pathCells[col + 1];
					drawCell( g, expCol, expRow );
					// Redraw neighbors the explosion sprite overlaps
					if ( expCol > 0 )
					{
						drawCell( g, expCol - 1, expRow );
						if ( expRow > 0 )
						{
							drawCell( g, expCol - 1, expRow - 1 );
						}
						if ( expRow < 8 )
						{
							drawCell( g, expCol - 1, expRow + 1 );
						}
					}
					if ( expCol < 8 )
					{
						drawCell( g, expCol + 1, expRow );
						if ( expRow > 0 )
						{
							drawCell( g, expCol + 1, expRow - 1 );
						}
						if ( expRow < 8 )
						{
							drawCell( g, expCol + 1, expRow + 1 );
						}
					}
					if ( expRow > 0 )
					{
						drawCell( g, expCol, expRow - 1 );
					}
					if ( expRow < 8 )
					{
						drawCell( g, expCol, expRow + 1 );
					}
				}

				// Draw explosion frames on each marked cell
				for ( col = 0; col < pathLength; col = col + 2 )
				{
					int expCol = pathCells[col];
					int expRow = pathCells[col + 1];
					// Cell i starts at animStep i, shows frames 0-4 (images[22-26]) and then an
					// empty tile; its type is cleared as soon as it starts.
					if ( ( col >> 1 ) <= animStep )
					{
						// Clear the ball type, keep tile and flags
						board[expRow][expCol] =
							(byte) ( board[expRow][expCol] & 0xF0 );
						byte frame = (byte) ( animStep - ( col >> 1 ) );
						if ( frame < 5 )
						{
							g.drawImage( images[22 + frame],
								expCol * 15 - 9,
								expRow * 15 - 9, Graphics.TOP | Graphics.LEFT );
						}
						else
						{
							// Animation finished - draw empty tile
							g.drawImage( images[
								27 + ( ( board[expRow][expCol] & 0x30 ) >> 4 )],
								expCol * 15, expRow * 15, Graphics.TOP | Graphics.LEFT );
						}
					}
				}
				break;
			}
			case 4:
			{
				// Move complete - redraw source and target
				if ( boardDirty )
				{
					drawCell( g, cursorX, cursorY );
					drawCell( g, prevX, prevY );
					gameState = pathStep;
					boardDirty = false;
				}
				break;
			}
			case 10:
			{
				// Selection change
				if ( prevX != -1 )
				{
					// The selection marker is drawn into boardImage, so the previously selected
					// cell is redrawn to remove it.
					drawCell( g, prevX, prevY );
				}
				if ( boardDirty )
				{
					gameState = 0;
					boardDirty = false;
				}
				// The state stays until the cursor pulse reaches 3; the next call then ends it.
				if ( pulseIndex == 3 )
				{
					prevX = cursorX;
					prevY = cursorY;
					boardDirty = true;
				}
				break;
			}
			case 11:
			{
				// New balls placed - check for lines or game over
				for ( col = 0; col < pathLength; col = col + 2 )
				{
					drawCell( g, pathCells[col], pathCells[col + 1] );
				}
				// A cleared type 13 cell is redrawn one round later, and only then dropped from
				// animatedCells.
				if ( clearedBlockerX != -1 && clearedBlockerY != -1 )
				{
					drawCell( g, clearedBlockerX, clearedBlockerY );
					removeAnimatedCell( (byte) clearedBlockerX, (byte) clearedBlockerY );
					clearedBlockerX = -1;
					clearedBlockerY = -1;
				}
				// animDx carries placeBalls' line flag (3) into gameState.
				gameState = animDx;
				animDx = 0;
				pathCells = null;
				boardDirty = false;
				if ( gameState == 3 )
				{
					// Lines formed - start explosion
					collectRemovedCells();
					animStep = -1;
					break;
				}
				if ( emptyCells == 0 )
				{
					// No empty cells - game over
					screenId = 14;
					pendingKey = Integer.MAX_VALUE;
					gameStartTime = System.currentTimeMillis() - gameStartTime;
					showMessage( "Game Over", false, false, false, 1 );
					break;
				}
				// New preview balls are queued for the next move.
				newBallTypes = null;
				spawnBalls( 3 );
				// blockerRounds counts drop rounds while type 13 balls exist. Every fifth such
				// round one of them is cleared and its cell freed.
				if ( blockerCount > 0 )
				{
					blockerRounds++;
				}
				if ( blockerRounds == 5 )
				{
					clearBlocker();
					blockerRounds = 0;
					blockerCount--;
					emptyCells++;
				}
				idleCounter++;
				break;
			}
		}
		// The selection marker goes on last, over any redraw done above.
		if ( selectedX != -1 )
		{
			g.drawImage( images[31],
				selectedX * 15, selectedY * 15, Graphics.TOP | Graphics.LEFT );
		}
	}

	// Build the bars and the board image once the game images are loaded
	public void buildGameImages()
	{
		Graphics g = null;
		buildTopBar( g );
		buildBottomBar( g );
		// 135 px is 9 cells of 15 px.
		boardImage = Image.createImage( 135, 135 );
		g = boardImage.getGraphics();
		for ( int row = 0; row < 9; row++ )
		{
			for ( int col = 0; col < 9; col++ )
			{
				drawCell( g, row, col );
			}
		}
	}

	// Build the top scoreboard bar image
	void buildTopBar( Graphics tgt )
	{
		int barW;
		// The bar is at most 192 px wide; end pieces are placed from both sides, then fixed runs
		// of middle pieces from the left and spaceLeft filler pieces after them.
		if ( screenWidth >= 192 )
		{
			barW = 192;
		}
		else
		{
			barW = screenWidth;
		}
		int spaceLeft = barW - 
			images[35].getWidth() - images[36].getWidth()
			- ( images[37].getWidth() << 2 ) 
			- ( images[38].getWidth() << 1 ) 
			- images[40].getWidth() - images[41].getWidth() - 98;
		nameBuffer = Image.createImage( barW, images[35].getHeight() );
		int barRight = nameBuffer.getWidth();
		spaceLeft = spaceLeft - 20;
		Graphics g = nameBuffer.getGraphics();
		g.setColor( bgColor );
		g.fillRect( 0, 0, barRight, nameBuffer.getHeight() );
		int drawX = 0;

		// Draw frame assembly from left, right, and center
		g.drawImage( images[35], drawX, 0, Graphics.TOP | Graphics.LEFT );
		drawX += images[35].getWidth();
		g.drawImage( images[36], barRight - drawX, 0, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[37], drawX, 1, Graphics.TOP | Graphics.LEFT );
		drawX += images[37].getWidth();
		g.drawImage( images[37], barRight - drawX + 1, 1, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[37], drawX, 1, Graphics.TOP | Graphics.LEFT );
		drawX += images[37].getWidth();
		g.drawImage( images[37], barRight - drawX + 1, 1, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[37], barRight - drawX - images[37].getWidth() + 1, 1, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[38], drawX, 1, Graphics.TOP | Graphics.LEFT );
		drawX += images[38].getWidth();
		g.drawImage( images[38], barRight - drawX, 1, Graphics.TOP | Graphics.LEFT );
		for ( int i = 0; i < 20; i++ )
		{
			g.drawImage( images[39], drawX, 1, Graphics.TOP | Graphics.LEFT );
			drawX += images[39].getWidth();
		}
		g.drawImage( images[40], drawX, 1, Graphics.TOP | Graphics.LEFT );
		drawX += images[40].getWidth();
		for ( int i = 0; i < 44; i++ )
		{
			g.drawImage( images[43], drawX, 1, Graphics.TOP | Graphics.LEFT );
			drawX += images[43].getWidth();
		}
		g.drawImage( images[42], drawX, 1, Graphics.TOP | Graphics.LEFT );
		drawX += images[42].getWidth();
		for ( int i = 0; i < 52; i++ )
		{
			g.drawImage( images[43], drawX, 1, Graphics.TOP | Graphics.LEFT );
			drawX += images[43].getWidth();
		}
		g.drawImage( images[41], drawX, 1, Graphics.TOP | Graphics.LEFT );
		drawX += images[41].getWidth();
		for ( int i = 0; i < spaceLeft; i++ )
		{
			g.drawImage( images[39], drawX, 1, Graphics.TOP | Graphics.LEFT );
			drawX += images[39].getWidth();
		}
	}

	// Build the bottom bar image
	void buildBottomBar( Graphics tgt )
	{
		int barRight = nameBuffer.getWidth();
		// The bottom bar matches the top bar's width: end pieces on both sides and images[46]
		// repeated spaceLeft times between them.
		int spaceLeft = barRight
			- images[44].getWidth() - images[45].getWidth();
		panelBarImage = Image.createImage( barRight, images[35].getHeight() );
		Graphics g = panelBarImage.getGraphics();
		g.setColor( bgColor );
		g.fillRect( 0, 0, barRight, panelBarImage.getHeight() );
		int drawX = 0;

		// Draw stretched bar assembly
		g.drawImage( images[44], drawX, 0, Graphics.TOP | Graphics.LEFT );
		drawX += images[44].getWidth();
		for ( int i = 0; i < spaceLeft; i++ )
		{
			g.drawImage( images[46], drawX, 0, Graphics.TOP | Graphics.LEFT );
			drawX += images[46].getWidth();
		}
		g.drawImage( images[45], drawX, 0, Graphics.TOP | Graphics.LEFT );
	}

	// Collect the cells marked for removal into pathCells
	void collectRemovedCells()
	{
		// 162 ints hold (x, y) for all 81 cells; cells are gathered column by column.
		pathCells = new int[162];
		pathLength = 0;
		for ( int row = 0; row < 9; row++ )
		{
			for ( int col = 0; col < 9; col++ )
			{
				if ( ( board[col][row] & 0x80 ) == 0x80 )
				{
					pathCells[pathLength++] = row;
					pathCells[pathLength++] = col;
				}
			}
		}
	}

	// Animate cursor movement between cells, skipping locked cells
	void moveCursor( int cw, int ch, byte speed )
	{
		// Called with 15 px cells and speed 5, so a step commits once the offset reaches 10. If
		// the landing cell is locked, the offset restarts at speed in the same direction so the
		// following frames carry the cursor one cell further; otherwise the offsets are cleared
		// and boardDirty ends state 1.
		if ( Math.abs( moveDx ) >= cw - speed
		&&   Math.abs( moveDy ) >= ch - speed )
		{
			if ( moveDx > 0 )
			{
				prevX = cursorX;
				prevY = cursorY;
				// At 10-14 px, moveDx / 15 is 0, so the step is exactly one cell.
				cursorX += moveDx / cw + 1;
				if ( moveDy > 0 )
				{
					cursorY += moveDy / ch + 1;
					if ( ( board[prevY + moveDy / ch + 1]
							[prevX + moveDx / cw + 1] & 0x40 ) != 0 )
					{
						moveDx = speed;
						moveDy = speed;
						return;
					}
				}
				else
				{
					cursorY += moveDy / ch - 1;
					if ( ( board[prevY + moveDy / ch - 1]
							[prevX + moveDx / cw + 1] & 0x40 ) != 0 )
					{
						moveDx = speed;
						moveDy = (byte) -speed;
						return;
					}
				}
			}
			else
			{
				prevX = cursorX;
				prevY = cursorY;
				cursorX += moveDx / cw - 1;
				if ( moveDy > 0 )
				{
					cursorY += moveDy / ch + 1;
					if ( ( board[prevY + moveDy / ch + 1]
							[prevX + moveDx / cw - 1] & 0x40 ) != 0 )
					{
						moveDx = (byte) -speed;
						moveDy = speed;
						return;
					}
				}
				else
				{
					cursorY += moveDy / ch - 1;
					if ( ( board[prevY + moveDy / ch - 1]
							[prevX + moveDx / cw - 1] & 0x40 ) != 0 )
					{
						moveDx = (byte) -speed;
						moveDy = (byte) -speed;
						return;
					}
				}
			}
			moveDx = 0;
			moveDy = 0;
			boardDirty = true;
		}
		else if ( Math.abs( moveDx ) >= cw - speed )
		{
			prevX = cursorX;
			prevY = cursorY;
			if ( moveDx > 0 )
			{
				cursorX += moveDx / cw + 1;
				if ( ( board[cursorY]
						[prevX + moveDx / cw + 1] & 0x40 ) != 0 )
				{
					moveDx = speed;
					return;
				}
			}
			else
			{
				cursorX += moveDx / cw - 1;
				if ( ( board[cursorY]
						[prevX + moveDx / cw - 1] & 0x40 ) != 0 )
				{
					moveDx = (byte) -speed;
					return;
				}
			}
			moveDx = 0;
			boardDirty = true;
		}
		else if ( Math.abs( moveDy ) >= ch - speed )
		{
			prevX = cursorX;
			prevY = cursorY;
			if ( moveDy > 0 )
			{
				cursorY += moveDy / ch + 1;
				if ( ( board[prevY + moveDy / ch + 1]
						[cursorX] & 0x40 ) != 0 )
				{
					moveDy = speed;
					return;
				}
			}
			else
			{
				cursorY += moveDy / ch - 1;
				if ( ( board[prevY + moveDy / ch - 1]
						[cursorX] & 0x40 ) != 0 )
				{
					moveDy = (byte) -speed;
					return;
				}
			}
			moveDy = 0;
			boardDirty = true;
		}
	}

	// Returns true if an unlocked cell exists in 'direction' from the cursor.
	// Directions: 1=left, 2=right, 3=up, 4=down, 5=up-left, 6=down-left, 7=down-right, 8=up-right
	public boolean canMoveDirection( int direction )
	{
		// Locked cells are passed over, so a key moves the cursor only when some unlocked cell
		// lies further on: from x 6 with locked cells at x 7 and 8, right is refused.
		switch ( direction )
		{
			case 1: // left (col--)
				if ( cursorX == 0 )
				{
					return false;
				}
				for ( int col = cursorX - 1; col >= 0; col-- )
				{
					if ( ( board[cursorY][col] & 0x40 ) == 0 )
					{
						return true;
					}
				}
				return false;
			case 2: // right (col++)
				if ( cursorX == 8 )
				{
					return false;
				}
				for ( int col = cursorX + 1; col < 9; col++ )
				{
					if ( ( board[cursorY][col] & 0x40 ) == 0 )
					{
						return true;
					}
				}
				return false;
			case 3: // up (row--)
				if ( cursorY == 0 )
				{
					return false;
				}
				for ( int row = cursorY - 1; row >= 0; row-- )
				{
					if ( ( board[row][cursorX] & 0x40 ) == 0 )
					{
						return true;
					}
				}
				return false;
			case 4: // down (row++)
				if ( cursorY == 8 )
				{
					return false;
				}
				for ( int row = cursorY + 1; row < 9; row++ )
				{
					if ( ( board[row][cursorX] & 0x40 ) == 0 )
					{
						return true;
					}
				}
				return false;
			case 5: // up-left
			{
				if ( cursorX == 0 || cursorY == 0 )
				{
					return false;
				}
				int row = cursorY - 1;
				int col = cursorX - 1;
				while ( row >= 0 && col >= 0 )
				{
					if ( ( board[row][col] & 0x40 ) == 0 )
					{
						return true;
					}
					row--;
					col--;
				}
				return false;
			}
			case 6: // down-left
			{
				if ( cursorX == 0 || cursorY == 8 )
				{
					return false;
				}
				int row = cursorY + 1;
				int col = cursorX - 1;
				while ( row < 9 && col >= 0 )
				{
					if ( ( board[row][col] & 0x40 ) == 0 )
					{
						return true;
					}
					row++;
					col--;
				}
				return false;
			}
			case 7: // down-right
			{
				if ( cursorX == 8 || cursorY == 8 )
				{
					return false;
				}
				int row = cursorY + 1;
				int col = cursorX + 1;
				while ( row < 9 && col < 9 )
				{
					if ( ( board[row][col] & 0x40 ) == 0 )
					{
						return true;
					}
					row++;
					col++;
				}
				return false;
			}
			case 8: // up-right
			{
				if ( cursorX == 8 || cursorY == 0 )
				{
					return false;
				}
				int row = cursorY - 1;
				int col = cursorX + 1;
				while ( row >= 0 && col < 9 )
				{
					if ( ( board[row][col] & 0x40 ) == 0 )
					{
						return true;
					}
					row--;
					col++;
				}
				return false;
			}
			default:
				return false;
		}
	}

	// Check all 4 line directions through (row, col) for 5 or more in a row; marks matching cells for removal
	public boolean checkLinesAt( int row, int col )
	{
		byte firstColor = 0;
		byte secondColor = 0;

		// Special balls (>= 8): take the colour of the nearest normal ball on each side
		if ( ( board[row][col] & 0xF ) >= 8 )
		{
			// On each axis the nearest plain ball (1-7) on either side supplies a colour, the scan
			// stopping at an empty cell or a type 13 ball; a run of that colour is then tried. The
			// first run found is the only one marked.
			int cx = col;
			while ( cx != 0 )
			{
				cx--;
				byte cell = (byte) ( board[row][cx] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					firstColor = cell;
					break;
				}
			}
			cx = col;
			while ( cx != 8 )
			{
				cx++;
				byte cell = (byte) ( board[row][cx] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					secondColor = cell;
					break;
				}
			}

			// Horizontal
			if ( checkRun( row, col, firstColor, 1 ) )
			{
				return true;
			}
			if ( checkRun( row, col, secondColor, 1 ) )
			{
				return true;
			}

			// Vertical
			cx = row;
			while ( cx != 0 )
			{
				cx--;
				byte cell = (byte) ( board[cx][col] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					firstColor = cell;
					break;
				}
			}
			cx = row;
			while ( cx != 8 )
			{
				cx++;
				byte cell = (byte) ( board[cx][col] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					secondColor = cell;
					break;
				}
			}
			if ( checkRun( row, col, firstColor, 2 ) )
			{
				return true;
			}
			if ( checkRun( row, col, secondColor, 2 ) )
			{
				return true;
			}

			// Main diagonal
			int rx = row;
			int ry = col;
			while ( rx != 0 && ry != 0 )
			{
				rx--;
				ry--;
				byte cell = (byte) ( board[rx][ry] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					firstColor = cell;
					break;
				}
			}
			rx = row;
			ry = col;
			while ( rx != 8 && ry != 8 )
			{
				rx++;
				ry++;
				byte cell = (byte) ( board[rx][ry] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					secondColor = cell;
					break;
				}
			}
			if ( checkRun( row, col, firstColor, 3 ) )
			{
				return true;
			}
			if ( checkRun( row, col, secondColor, 3 ) )
			{
				return true;
			}

			// Anti-diagonal
			rx = row;
			ry = col;
			while ( rx != 0 && ry != 8 )
			{
				rx--;
				ry++;
				byte cell = (byte) ( board[rx][ry] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					firstColor = cell;
					break;
				}
			}
			rx = row;
			ry = col;
			while ( rx != 8 && ry != 0 )
			{
				rx++;
				ry--;
				byte cell = (byte) ( board[rx][ry] & 0xF );
				if ( cell == 0 || cell == 13 )
				{
					break;
				}
				if ( cell > 0 && cell < 8 )
				{
					secondColor = cell;
					break;
				}
			}
			if ( checkRun( row, col, firstColor, 4 ) )
			{
				return true;
			}
			if ( checkRun( row, col, secondColor, 4 ) )
			{
				return true;
			}
			return false;
		}

		// Normal ball: check all 4 directions
		byte color = (byte) ( board[row][col] & 0xF );
		// Directions are tried horizontal, vertical, main diagonal, anti-diagonal; the first
		// holding five or more is the only one marked.
		if ( checkRun( row, col, color, 1 )
		||   checkRun( row, col, color, 2 )
		||   checkRun( row, col, color, 3 )
		||   checkRun( row, col, color, 4 ) )
		{
			return true;
		}
		return false;
	}

	// Check for a run of 'color' through (row, col) in one direction (1=horiz, 2=vert, 3=main diag, 4=anti-diag).
	public boolean checkRun( int row, int col, int color, int direction )
	{
		if ( color == 0 )
		{
			return false;
		}
		// Counts matching cells outward both ways from (row, col), which counts itself; with five
		// or more every cell of the run is marked 0x80. A type 12 ball in the run also marks every
		// ball of the run's exact colour on the board, and types 8 and 12 leave animatedCells.
		int runLength = 0;
		if ( sameColor( color, board[row][col] & 0xF ) )
		{
			runLength++;
			int leftCount = 0;
			int rightCount = 0;
			switch ( direction )
			{
				case 1: // Horizontal: scan left and right
				{
					int cx = col;
					while ( cx != 0 )
					{
						cx--;
						if ( !sameColor( color, board[row][cx] & 0xF ) )
						{
							break;
						}
						leftCount++;
						runLength++;
					}
					cx = col;
					while ( cx != 8 )
					{
						cx++;
						if ( !sameColor( color, board[row][cx] & 0xF ) )
						{
							break;
						}
						rightCount++;
						runLength++;
					}
					if ( runLength >= 5 )
					{
						// A run of 9 spans the board and sets comboCount to 10; the caller's
						// increment makes it 11.
						if ( runLength == 9 )
						{
							comboCount = 10;
						}
						for ( int c = col - leftCount; c <= col + rightCount; c++ )
						{
							if ( ( board[row][c] & 0xF ) == 12 )
							{
								removeBallType( color );
								removeAnimatedCell( (byte) c, (byte) row );
							}
							else if ( ( board[row][c] & 0xF ) == 8 )
							{
								removeAnimatedCell( (byte) c, (byte) row );
							}
							// Locked balls removed in a run lower lockedBallCount, which lets
							// spawnBalls queue more.
							if ( ( board[row][c] & 0xC0 ) == 0x40 )
							{
								lockedBallCount--;
							}
							board[row][c] =
								(byte) ( 0x80 | board[row][c] & 0x7F );
						}
						return true;
					}
					break;
				}
				case 2: // Vertical: scan up and down
				{
					int cx = row;
					while ( cx != 0 )
					{
						cx--;
						if ( !sameColor( color, board[cx][col] & 0xF ) )
						{
							break;
						}
						leftCount++;
						runLength++;
					}
					cx = row;
					while ( cx != 8 )
					{
						cx++;
						if ( !sameColor( color, board[cx][col] & 0xF ) )
						{
							break;
						}
						rightCount++;
						runLength++;
					}
					if ( runLength >= 5 )
					{
						if ( runLength == 9 )
						{
							comboCount = 10;
						}
						for ( int r = row - leftCount; r <= row + rightCount; r++ )
						{
							if ( ( board[r][col] & 0xF ) == 12 )
							{
								removeBallType( color );
								removeAnimatedCell( (byte) col, (byte) r );
							}
							else if ( ( board[r][col] & 0xF ) == 8 )
							{
								removeAnimatedCell( (byte) col, (byte) r );
							}
							if ( ( board[r][col] & 0xC0 ) == 0x40 )
							{
								lockedBallCount--;
							}
							board[r][col] =
								(byte) ( 0x80 | board[r][col] & 0x7F );
						}
						return true;
					}
					break;
				}
				case 3: // Main diagonal
				{
					int cx = row;
					int cy = col;
					while ( cx != 0 && cy != 0 )
					{
						cx--;
						cy--;
						if ( !sameColor( color, board[cx][cy] & 0xF ) )
						{
							break;
						}
						leftCount++;
						runLength++;
					}
					cx = row;
					cy = col;
					while ( cx != 8 && cy != 8 )
					{
						cx++;
						cy++;
						if ( !sameColor( color, board[cx][cy] & 0xF ) )
						{
							break;
						}
						rightCount++;
						runLength++;
					}
					if ( runLength >= 5 )
					{
						if ( runLength == 9 )
						{
							comboCount = 10;
						}
						// The diagonal loops mark d = 1..leftCount on one side and d =
						// 0..rightCount on the other, so the centre cell is marked once.
						for ( int d = 1; d <= leftCount; d++ )
						{
							if ( ( board[row - d][col - d] & 0xF ) == 12 )
							{
								removeBallType( color );
								removeAnimatedCell( (byte) ( col - d ), (byte) ( row - d ) );
							}
							else if ( ( board[row - d][col - d] & 0xF ) == 8 )
							{
								removeAnimatedCell( (byte) ( col - d ), (byte) ( row - d ) );
							}
							if ( ( board[row - d][col - d] & 0xC0 ) == 0x40 )
							{
								lockedBallCount--;
							}
							board[row - d][col - d] =
								(byte) ( 0x80 | board[row - d][col - d] & 0x7F );
						}
						for ( int d = 0; d <= rightCount; d++ )
						{
							if ( ( board[row + d][col + d] & 0xF ) == 12 )
							{
								removeBallType( color );
								removeAnimatedCell( (byte) ( col + d ), (byte) ( row + d ) );
							}
							else if ( ( board[row + d][col + d] & 0xF ) == 8 )
							{
								removeAnimatedCell( (byte) ( col + d ), (byte) ( row + d ) );
							}
							if ( ( board[row + d][col + d] & 0xC0 ) == 0x40 )
							{
								lockedBallCount--;
							}
							board[row + d][col + d] =
								(byte) ( 0x80 | board[row + d][col + d] & 0x7F );
						}
						return true;
					}
					break;
				}
				case 4: // Anti-diagonal
				{
					int cx = row;
					int cy = col;
					while ( cx != 0 && cy != 8 )
					{
						cx--;
						cy++;
						if ( !sameColor( color, board[cx][cy] & 0xF ) )
						{
							break;
						}
						leftCount++;
						runLength++;
					}
					cx = row;
					cy = col;
					while ( cx != 8 && cy != 0 )
					{
						cx++;
						cy--;
						if ( !sameColor( color, board[cx][cy] & 0xF ) )
						{
							break;
						}
						rightCount++;
						runLength++;
					}
					if ( runLength >= 5 )
					{
						if ( runLength == 9 )
						{
							comboCount = 10;
						}
						for ( int d = 1; d <= leftCount; d++ )
						{
							if ( ( board[row - d][col + d] & 0xF ) == 12 )
							{
								removeBallType( color );
								removeAnimatedCell( (byte) ( col + d ), (byte) ( row - d ) );
							}
							else if ( ( board[row - d][col + d] & 0xF ) == 8 )
							{
								removeAnimatedCell( (byte) ( col + d ), (byte) ( row - d ) );
							}
							if ( ( board[row - d][col + d] & 0xC0 ) == 0x40 )
							{
								lockedBallCount--;
							}
							board[row - d][col + d] =
								(byte) ( 0x80 | board[row - d][col + d] & 0x7F );
						}
						for ( int d = 0; d <= rightCount; d++ )
						{
							if ( ( board[row + d][col - d] & 0xF ) == 12 )
							{
								removeBallType( color );
								removeAnimatedCell( (byte) ( col - d ), (byte) ( row + d ) );
							}
							else if ( ( board[row + d][col - d] & 0xF ) == 8 )
							{
								removeAnimatedCell( (byte) ( col - d ), (byte) ( row + d ) );
							}
							if ( ( board[row + d][col - d] & 0xC0 ) == 0x40 )
							{
								lockedBallCount--;
							}
							board[row + d][col - d] =
								(byte) ( 0x80 | board[row + d][col - d] & 0x7F );
						}
						return true;
					}
					break;
				}
			}
		}
		return false;
	}

	// Whether a cell of type color2 counts as color1.
	// Special balls (8, 12) match any colour; 9-11 match two colours each.
	public boolean sameColor( int color1, int color2 )
	{
		// Only the second argument is treated as a special type: sameColor(3, 10) is true but
		// sameColor(10, 3) is false.
		if ( color1 == 0 || color2 == 0 )
		{
			return false;
		}
		if ( color1 == color2 )
		{
			return true;
		}
		if ( color2 == 12 || color2 == 8 )
		{
			return true;
		}
		if ( ( color1 == 3 || color1 == 6 ) && color2 == 10 )
		{
			return true;
		}
		if ( ( color1 == 4 || color1 == 7 ) && color2 == 9 )
		{
			return true;
		}
		if ( ( color1 == 1 || color1 == 5 ) && color2 == 11 )
		{
			return true;
		}
		return false;
	}

	// Clear one randomly chosen type-13 ball, remembering its cell for redraw
	public void clearBlocker()
	{
		// target is in 0..blockerCount-1; cells are counted column by column.
		int target = randomInt( blockerCount );
		int found = 0;
		for ( int col = 0; col < 9; col++ )
		{
			for ( int row = 0; row < 9; row++ )
			{
				if ( ( board[row][col] & 0xF ) == 13 )
				{
					if ( found == target )
					{
						// Only the type is cleared, tile bits stay; the cell is redrawn and leaves
						// animatedCells in the next drop round.
						board[row][col] =
							(byte) ( board[row][col] & 0xF0 );
						clearedBlockerX = col;
						clearedBlockerY = row;
						return;
					}
					found++;
				}
			}
		}
	}

	// Mark every board cell of type 'color' for removal
	// (set bit 7 and update the locked-ball counter).
	public void removeBallType( int color )
	{
		// Only exact type matches are marked; special balls that match the colour through
		// sameColor stay.
		for ( int col = 0; col < 9; col++ )
		{
			for ( int row = 0; row < 9; row++ )
			{
				if ( ( board[row][col] & 0xF ) == color )
				{
					if ( ( board[row][col] & 0xC0 ) == 0x40 )
					{
						lockedBallCount--;
					}
					board[row][col] =
						(byte) ( 0x80 | board[row][col] & 0x7F );
				}
			}
		}
	}

	// Choose the next 'count' ball types: locked bonus balls, type 12 once the
	// board is filling up, occasional random special types, else plain colours.
	public void spawnBalls( int count )
	{
		// Never more balls than free cells.
		if ( emptyCells < count )
		{
			count = emptyCells;
		}
		newBallTypes = new Vector();
		for ( int idx = 0; idx < count; idx++ )
		{
			// 81 free cells give 9 - 81 / 9 + 2 = 2; 36 give 9 - 4 + 2 = 7, so as the board fills
			// more plain balls must come between locked ones.
			spawnCountdown = 9 - ( emptyCells - idx ) / 9 + 2;
			// Locked types are 15-21, placed as types 1-7 with the lock bit; at most level / 4 may
			// be on the board, so none appear before level 4.
			if ( spawnCounter >= spawnCountdown
			&&   bonusBallsLeft != 0
			&&   lockedBallCount < ( level >> 2 ) )
			{
				newBallTypes.addElement(
					new Integer( randomInt( 7 ) + 14 + 1 ) );
				spawnCounter = 1;
				bonusBallsLeft--;
				lockedBallCount++;
				continue;
			}
			spawnCounter++;
			// Type 12 takes precedence over the random special ball below.
			if ( emptyCells <= specialBallLimit
			&&   specialBallsRemaining > 0 )
			{
				newBallTypes.addElement(
					new Integer( 12 ) );
				specialBallsRemaining--;
				continue;
			}
			// idleCounter goes up once per drop round, so every second round one ball may be any
			// type 1-13. startNewGame sets it to 4 so the opening drop includes one.
			if ( idleCounter > 1 )
			{
				newBallTypes.addElement(
					new Integer( randomInt( 13 ) + 1 ) );
				idleCounter = 0;
				continue;
			}
			newBallTypes.addElement(
				new Integer( randomInt( 7 ) + 1 ) );
		}
	}

	// Replace an existing animated-ball entry's (col,row) with a new pair.
	void moveAnimatedCell( byte oldCol, byte oldRow, byte newCol, byte newRow )
	{
		// A position packs x in the high nibble and y in the low one: (3, 5) is 0x35. The first
		// match is rewritten in place; with none found the list is unchanged.
		for ( int idx = 0; idx < animatedCellCount; idx++ )
		{
			if ( oldCol == (byte) ( ( animatedCells[idx] & 0xF0 ) >> 4 )
			&&   oldRow == (byte) ( animatedCells[idx] & 0xF ) )
			{
				animatedCells[idx] = (byte) ( newCol << 4 | newRow );
				return;
			}
		}
	}

	// Delete the animated-ball entry matching (col,row) from the tracking array.
	void removeAnimatedCell( byte col, byte row )
	{
		int idx;
		// Later entries shift down to keep the list contiguous. The cell must be in the list,
		// since the count drops by one whether or not an entry matched.
		for ( idx = 0; idx < animatedCellCount; idx++ )
		{
			if ( col == (byte) ( ( animatedCells[idx] & 0xF0 ) >> 4 )
			&&   row == (byte) ( animatedCells[idx] & 0xF ) )
			{
				break;
			}
		}
		animatedCellCount--;
		for ( int j = idx; j < animatedCellCount; j++ )
		{
			animatedCells[j] = animatedCells[j + 1];
		}
	}

	// Append an animated-ball (col,row) entry to the tracking array.
	void addAnimatedCell( byte col, byte row )
	{
		// Appends at animatedCellCount, packed as x << 4 | y.
		animatedCells[animatedCellCount++] =
			(byte) ( col << 4 | row );
	}

	// Drop 'count' queued balls at random empty cells, recording them in
	// pathCells when it is set; animDx = 3 flags a completed line.
	public void placeBalls( int count )
	{
		int col;
		int row = 0;
		int ballType = 0;
		// count is capped at emptyCells, so randomInt never receives 0 in the loop.
		if ( count > emptyCells )
		{
			count = emptyCells;
		}
		if ( count > newBallTypes.size() )
		{
			count = newBallTypes.size();
		}
		for ( int idx = 0; idx < count; idx++ )
		{
			// The target-th free cell, counted column by column from 0, receives the ball: target
			// 0 is the first empty cell of column 0 from the top.
			int target = randomInt( emptyCells );
			int emptySeen = -1;
			col = 0;
			while ( col < 9 )
			{
				for ( row = 0; row < 9; row++ )
				{
					if ( ( board[row][col] & 0xF ) == 0 )
					{
						emptySeen++;
					}
					if ( emptySeen == target )
					{
						break;
					}
				}
				if ( emptySeen == target )
				{
					break;
				}
				col++;
			}
			ballType = ( (Integer) newBallTypes.elementAt( idx ) ).intValue();
			if ( ballType >= 14 )
			{
				// Types 14+ are placed locked
				board[row][col] = (byte)
					( board[row][col] & 0xF0
					| (byte) ( ballType - 14 & 0xF | 0x40 ) );
			}
			else
			{
				if ( ballType == 13 )
				{
					blockerCount++;
				}
				board[row][col] = (byte)
					( board[row][col] & 0xF0 | ballType & 0xF );
				if ( ballType == 13
				||   ballType == 12
				||   ballType == 8 )
				{
					addAnimatedCell( (byte) col, (byte) row );
				}
			}
			if ( pathCells != null )
			{
				pathCells[pathLength++] = col;
				pathCells[pathLength++] = row;
			}
			// Every dropped ball is checked for lines; a hit sets animDx to 3 for state 11.
			if ( checkLinesAt( row, col ) )
			{
				animDx = 3;
			}
			// The free count drops after the check; marked cells still count as occupied until the
			// explosion clears them.
			emptyCells--;
		}
	}

	// Fresh empty board with random floor tiles
	public void resetBoard()
	{
		emptyCells = 81;
		board = new byte[9][9];
		for ( int row = 0; row < 9; row++ )
		{
			for ( int col = 0; col < 9; col++ )
			{
				// Tiles 0-2 in bits 4-5; tile 3 is never assigned here, and images[30], the fourth
				// tile image, is what the path animation draws on marker cells.
				board[row][col] = (byte) ( randomInt( 3 ) << 4 );
			}
		}
	}

	// Handle the select key on the board: select, deselect or move the selected ball
	public boolean selectBall()
	{
		// A true result means findPath has filled pathCells with the route; the caller then starts
		// the move.
		pathStep = 0;

		// Selected ball again - deselect
		if ( cursorX == selectedX && cursorY == selectedY )
		{
			prevX = selectedX;
			prevY = selectedY;
			selectedX = -1;
			selectedY = -1;
			gameState = 10;
			selectingBall = true;
			pathStep = 1;
			return false;
		}

		// Cell holds a ball
		if ( ( board[cursorY][cursorX] & 0xF ) != 0 )
		{
			// Type 13 balls cannot be selected
			if ( ( board[cursorY][cursorX] & 0xF ) == 13 )
			{
				return false;
			}

			// Select new ball
			prevX = selectedX;
			prevY = selectedY;
			selectedX = cursorX;
			selectedY = cursorY;
			gameState = 10;
			pathStep = 1;
			return false;
		}

		// Empty cell - look for a path
		return findPath();
	}

	public int popNearestCell()
	{
		// Linear scan of the open list for the smallest distance; the entry is removed by shifting
		// the rest down. -1 when the list is empty.
		if ( pathLength < 1 )
		{
			return -1;
		}
		int best = distances[1][pathCells[0]];
		int bestIdx = 0;
		for ( int i = 1; i < pathLength; i++ )
		{
			if ( best > distances[1][pathCells[i]] )
			{
				best = distances[1][pathCells[i]];
				bestIdx = i;
			}
		}
		int cell = pathCells[bestIdx];
		for ( int j = bestIdx; j < pathLength - 1; j++ )
		{
			pathCells[j] = pathCells[j + 1];
		}
		pathLength--;
		return cell;
	}

	// Set up the distance map and the open list from the selected ball
	public void buildPath()
	{
		int col;
		int row;
		// Only empty cells and the held ball are open; occupied cells get -1 in distances[1] and
		// are never entered. The open list starts with the held ball at distance 0, followed by
		// every empty cell at Integer.MAX_VALUE.
		distances = new int[2][81];
		int j = 0;
		for ( row = 0; row < 9; row++ )
		{
			for ( col = 0; col < 9; col++ )
			{
				distances[0][col + row * 9] = -1;
				if ( ( board[row][col] & 0xF ) == 0 )
				{
					// Empty cell - set to max distance
					distances[1][col + row * 9] = Integer.MAX_VALUE;
					j++;
				}
				else
				{
					distances[1][col + row * 9] = -1;
				}
			}
		}
		distances[1][selectedY * 9 + selectedX] = 0;
		pathCells = new int[j + 1];
		pathLength = pathCells.length;
		int i = 0;
		pathCells[i++] = selectedY * 9 + selectedX;
		for ( col = 0; col < 81; col++ )
		{
			if ( ( board[col / 9][col % 9] & 0xF ) == 0 )
			{
				pathCells[i++] = col;
			}
		}
	}

	// If 'to' is passable and reachable in fewer steps via 'from', update its distance and predecessor.
	public void relaxDistance( int from, int to )
	{
		// A cell marked -1 is occupied and never relaxed.
		if ( ( distances[1][to] ) == -1 )
		{
			return;
		}
		if ( distances[1][to] > distances[1][from] + 1 )
		{
			distances[1][to] = distances[1][from] + 1;
			distances[0][to] = from;
		}
	}

	public boolean findPath()
	{
		// Shortest path on the 4-neighbour grid: each pop settles the nearest open cell and
		// relaxes its up, down, left and right neighbours.
		buildPath();

		// Shortest-path flood fill
		while ( pathLength > 0 )
		{
			int current = popNearestCell();
			if ( current == -1 )
			{
				break;
			}
			int row = current / 9;
			int col = current % 9;

			if ( row != 0 )
			{
				relaxDistance( current, ( row - 1 ) * 9 + col );
			}
			if ( row != 8 )
			{
				relaxDistance( current, ( row + 1 ) * 9 + col );
			}
			if ( col != 0 )
			{
				relaxDistance( current, row * 9 + col - 1 );
			}
			if ( col != 8 )
			{
				relaxDistance( current, row * 9 + col + 1 );
			}
		}
		return tracePath();
	}

	public boolean tracePath()
	{
		pathCells = null;
		// The route is read backwards from the cursor cell through predecessors; a cell never
		// reached keeps predecessor -1.
		int prev = distances[0][cursorY * 9 + cursorX];
		int dist = distances[1][cursorY * 9 + cursorX];

		// No path found
		if ( prev == -1 )
		{
			return false;
		}

		// Unreachable cell
		if ( dist == Integer.MAX_VALUE || dist < 0 )
		{
			return false;
		}

		// Build path from traceback
		pathCells = new int[162];
		// Pairs go target first, then each predecessor, ending with the held ball, whose
		// predecessor is -1: held ball (2, 0) and target (4, 0) give 4, 0, 3, 0, 2, 0. With
		// animation on, empty cells on the way, target included, get type 15 as path markers.
		pathCells[0] = cursorX;
		pathCells[1] = cursorY;
		if ( ballAnimation )
		{
			board[cursorY][cursorX] =
				(byte) ( board[cursorY][cursorX] & 0xF0 | 0xF );
		}
		pathLength = 2;
		while ( prev != -1 )
		{
			if ( ballAnimation )
			{
				if ( ( board[prev / 9][prev % 9] & 0xF ) == 0 )
				{
					board[prev / 9][prev % 9] =
						(byte) ( board[prev / 9][prev % 9] & 0xF0 | 0xF );
				}
			}
			pathCells[pathLength++] = prev % 9;
			pathCells[pathLength++] = prev / 9;
			prev = distances[0][prev];
		}
		distances = null;
		System.gc();
		return true;
	}

	public byte readByteRecord( RecordStore store, int recordId )
	{
		// Records hold DataOutputStream encodings; any failure, a missing id included, returns -1
		// here and in the int and long readers, and null in the string reader.
		try
		{
			recordInput = new ByteArrayInputStream( store.getRecord( recordId ) );
			dataInput = new DataInputStream( recordInput );
			byte val = dataInput.readByte();
			recordInput = null;
			dataInput = null;
			return val;
		}
		catch ( Exception e )
		{
			recordInput = null;
			dataInput = null;
			return (byte) -1;
		}
	}

	public int readIntRecord( RecordStore store, int recordId )
	{
		try
		{
			recordInput = new ByteArrayInputStream( store.getRecord( recordId ) );
			dataInput = new DataInputStream( recordInput );
			int val = dataInput.readInt();
			recordInput = null;
			dataInput = null;
			return val;
		}
		catch ( Exception e )
		{
			recordInput = null;
			dataInput = null;
			return -1;
		}
	}

	public long readLongRecord( RecordStore store, int recordId )
	{
		try
		{
			recordInput = new ByteArrayInputStream( store.getRecord( recordId ) );
			dataInput = new DataInputStream( recordInput );
			long val = dataInput.readLong();
			recordInput = null;
			dataInput = null;
			return val;
		}
		catch ( Exception e )
		{
			recordInput = null;
			dataInput = null;
			return -1L;
		}
	}

	public String readStringRecord( RecordStore store, int recordId )
	{
		try
		{
			recordInput = new ByteArrayInputStream( store.getRecord( recordId ) );
			dataInput = new DataInputStream( recordInput );
			String str = dataInput.readUTF();
			recordInput = null;
			dataInput = null;
			return str;
		}
		catch ( Exception e )
		{
			recordInput = null;
			dataInput = null;
			return null;
		}
	}

	public byte[] readBytesRecord( RecordStore store, int recordId, int size )
	{
		// Fills up to size bytes; a shorter record leaves zeros at the end of the array.
		byte[] data = new byte[size];
		try
		{
			recordInput = new ByteArrayInputStream( store.getRecord( recordId ) );
			dataInput = new DataInputStream( recordInput );
			int bytesRead = dataInput.read( data );
			recordInput = null;
			dataInput = null;
			if ( bytesRead != 0 )
			{
				return data;
			}
			return null;
		}
		catch ( Exception e )
		{
			recordInput = null;
			dataInput = null;
			return null;
		}
	}

	public boolean writeByteRecord( RecordStore store, int recordId, byte b )
	{
		byte[] data = new byte[1];
		data[0] = b;
		try
		{
			// Id 0 appends a new record, which takes the store's next id; any other id overwrites
			// that record.
			if ( recordId == 0 )
			{
				store.addRecord( data, 0, 1 );
			}
			else
			{
				store.setRecord( recordId, data, 0, 1 );
			}
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	public boolean writeIntRecord( RecordStore store, int recordId, int i )
	{
		byte[] data = null;
		try
		{
			recordOutput = new ByteArrayOutputStream();
			recordDataOut = new DataOutputStream( recordOutput );
			try
			{
				recordDataOut.writeInt( i );
			}
			catch ( IOException ioe )
			{
				recordOutput = null;
				recordDataOut = null;
				return false;
			}
			data = recordOutput.toByteArray();
			if ( recordId == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( recordId, data, 0, data.length );
			}
			recordOutput = null;
			recordDataOut = null;
			return true;
		}
		catch ( Exception e )
		{
			recordOutput = null;
			recordDataOut = null;
			return false;
		}
	}

	public boolean writeStringRecord( RecordStore store, int recordId, String str )
	{
		byte[] data = null;
		try
		{
			recordOutput = new ByteArrayOutputStream();
			recordDataOut = new DataOutputStream( recordOutput );
			try
			{
				recordDataOut.writeUTF( str );
			}
			catch ( IOException ioe )
			{
				recordOutput = null;
				recordDataOut = null;
				return false;
			}
			data = recordOutput.toByteArray();
			if ( recordId == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( recordId, data, 0, data.length );
			}
			recordOutput = null;
			recordDataOut = null;
			return true;
		}
		catch ( Exception e )
		{
			recordOutput = null;
			recordDataOut = null;
			return false;
		}
	}

	public boolean writeLongRecord( RecordStore store, int recordId, long l )
	{
		byte[] data = null;
		try
		{
			recordOutput = new ByteArrayOutputStream();
			recordDataOut = new DataOutputStream( recordOutput );
			try
			{
				recordDataOut.writeLong( l );
			}
			catch ( IOException ioe )
			{
				recordOutput = null;
				recordDataOut = null;
				return false;
			}
			data = recordOutput.toByteArray();
			if ( recordId == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( recordId, data, 0, data.length );
			}
			recordOutput = null;
			recordDataOut = null;
			return true;
		}
		catch ( Exception e )
		{
			recordOutput = null;
			recordDataOut = null;
			return false;
		}
	}

	public boolean writeBytesRecord( RecordStore store, int recordId, byte[] data )
	{
		try
		{
			if ( recordId == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( recordId, data, 0, data.length );
			}
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	public void saveSettings()
	{
		// Bits: 0x80 sound, 0x40 vibrate, 0x20 internet, 0x10 animated menu, 0x08 animated ball,
		// stored in record 1.
		byte flags = 0;
		if ( soundFlag )
		{
			flags = (byte) ( flags | 0x80 );
		}
		else
		{
			flags = (byte) ( flags & 0x7F );
		}
		if ( vibrateFlag )
		{
			flags = (byte) ( flags | 0x40 );
		}
		else
		{
			flags = (byte) ( flags & 0xBF );
		}
		if ( internetEnabled )
		{
			flags = (byte) ( flags | 0x20 );
		}
		else
		{
			flags = (byte) ( flags & 0xDF );
		}
		if ( menuAnimation )
		{
			flags = (byte) ( flags | 0x10 );
		}
		else
		{
			flags = (byte) ( flags & 0xEF );
		}
		if ( ballAnimation )
		{
			flags = (byte) ( flags | 0x8 );
		}
		else
		{
			flags = (byte) ( flags & 0xF7 );
		}
		writeByteRecord( settingsStore, 1, flags );
	}

	public void loadSettings()
	{
		// A failed read gives -1, which has every bit set, so all options come on.
		byte flags = readByteRecord( settingsStore, 1 );
		if ( ( flags & 0x80 ) != 0 )
		{
			soundFlag = true;
		}
		else
		{
			soundFlag = false;
		}
		if ( ( flags & 0x40 ) != 0 )
		{
			vibrateFlag = true;
		}
		else
		{
			vibrateFlag = false;
		}
		if ( ( flags & 0x20 ) != 0 )
		{
			internetEnabled = true;
		}
		else
		{
			internetEnabled = false;
		}
		if ( ( flags & 0x10 ) != 0 )
		{
			menuAnimation = true;
		}
		else
		{
			menuAnimation = false;
		}
		if ( ( flags & 0x8 ) != 0 )
		{
			ballAnimation = true;
		}
		else
		{
			ballAnimation = false;
		}
	}

	public void loadHiscore( int recordId )
	{
		// Names sit at even ids 2-20 and scores at the following odd id; the results go to
		// playerName and pathStep.
		playerName = readStringRecord( settingsStore, recordId );
		pathStep = readIntRecord( settingsStore, recordId + 1 );
	}

	public boolean insertHiscore( boolean append, String name, long score )
	{
		int pos = 0;
		int i = 0;
		// append adds a pair at the end and is used only while creating the store. Otherwise the
		// first slot whose score is lower than the new one is found; equal scores stay ahead.
		if ( append )
		{
			writeStringRecord( settingsStore, 0, name );
			writeIntRecord( settingsStore, 0, (int) score );
		}
		else
		{
			pos = 2;
			while ( pos < 22 )
			{
				if ( readIntRecord( settingsStore, pos + 1 ) >= score )
				{
					pos += 2;
					continue;
				}
				break;
			}
			// All ten stored scores are at least as high: nothing is written.
			if ( pos == 22 )
			{
				return false;
			}
			// Entries from pos move down one slot and the tenth falls off. Example: with 5000,
			// 3000, 2000 ... a 2500 goes in at pos 6, third place.
			for ( i = 20; i > pos; i -= 2 )
			{
				writeStringRecord( settingsStore, i,
					readStringRecord( settingsStore, i - 2 ) );
				writeIntRecord( settingsStore, i + 1,
					readIntRecord( settingsStore, i - 1 ) );
			}
			writeStringRecord( settingsStore, pos, name );
			writeIntRecord( settingsStore, pos + 1, (int) score );
		}
		return true;
	}

	/**
	 * The board is flattened row-major, and the preview types that newBallTypes holds are stored,
	 * up to three. The stored time is the elapsed value, since saving only happens from the pause
	 * menu.
	 */
	public boolean saveGame()
	{
		byte[] newTypes = null;
		if ( !writeByteRecord( gameStateStore, 1, (byte) 1 ) )
		{
			return false;
		}
		byte[] board1 = new byte[81];
		for ( int r = 0; r < 9; r++ )
		{
			for ( int c = 0; c < 9; c++ )
			{
				board1[r * 9 + c] = board[r][c];
			}
		}
		if ( !writeBytesRecord( gameStateStore, 2, board1 ) )
		{
			return false;
		}
		// newTypes is reused first for the preview types and then for the animated-cell list.
		newTypes = new byte[newBallTypes.size()];
		for ( int i = 0; i < newTypes.length; i++ )
		{
			newTypes[i] =
				(byte) ( (Integer) newBallTypes.elementAt( i ) ).intValue();
		}
		if ( !writeBytesRecord( gameStateStore, 3, newTypes ) )
		{
			return false;
		}
		if ( !writeLongRecord( gameStateStore, 4, score ) )
		{
			return false;
		}
		if ( !writeLongRecord( gameStateStore, 5, gameStartTime ) )
		{
			return false;
		}
		if ( !writeByteRecord( gameStateStore, 6, (byte) animatedCellCount ) )
		{
			return false;
		}
		newTypes = new byte[animatedCellCount];
		for ( int i = 0; i < animatedCellCount; i++ )
		{
			newTypes[i] = animatedCells[i];
		}
		if ( !writeBytesRecord( gameStateStore, 7, newTypes ) )
		{
			return false;
		}
		return true;
	}

	public boolean loadGame()
	{
		// Records are read back in saveGame's layout; locked, type 13 and free counts are rebuilt
		// by initBoard, which callers run next.
		if ( readByteRecord( gameStateStore, 1 ) == 1 )
		{
			if ( board == null )
			{
				board = new byte[9][9];
			}
			byte[] board1 = readBytesRecord( gameStateStore, 2, 81 );
			for ( int r = 0; r < 9; r++ )
			{
				for ( int c = 0; c < 9; c++ )
				{
					board[r][c] = board1[r * 9 + c];
				}
			}
			newBallTypes = new Vector();
			byte[] newTypes = readBytesRecord( gameStateStore, 3, 3 );
			for ( int i = 0; i < 3; i++ )
			{
				// Fewer than three types were saved when fewer cells were empty; 0 is no type.
				if ( newTypes[i] != 0 )
				{
					newBallTypes.addElement( new Integer( newTypes[i] ) );
				}
			}
			score = readLongRecord( gameStateStore, 4 );
			gameStartTime = readLongRecord( gameStateStore, 5 );
			// The count byte tells how many packed positions to read from record 7.
			animatedCellCount = readByteRecord( gameStateStore, 6 );
			newTypes = readBytesRecord( gameStateStore, 7, animatedCellCount );
			if ( animatedCells == null )
			{
				animatedCells = new byte[81];
			}
			for ( int i = 0; i < animatedCellCount; i++ )
			{
				animatedCells[i] = newTypes[i];
			}
			return true;
		}
		return false;
	}
}
