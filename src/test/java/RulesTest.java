/*
 * Checks the rules the board tests rest on: path finding, when five or more balls form a line, how
 * special balls match colours, scoring, combos and levels, ball spawning, cursor movement around
 * locked cells and the bits that hold each setting. All tests share one game started once, so each
 * test sets the board it needs and resets what it changes. Canvas methods such as findPath and
 * checkLinesAt are called under the canvas monitor through Phone.act. marked() reads which cells a
 * line check flagged for removal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the board jobs rest on, on one running game
public class RulesTest
{
	static final String E = BoardTest.EMPTY;
	/**
	 * Shared by every test; settle() waits before each one until the board is idle and no ball is
	 * selected.
	 */
	static LinesBoardCanvas game;

	@BeforeClass
	public static void startGame()
	{
		game = Phone.startGame( 1 );
	}

	@Before
	public void settle()
	{
		Phone.waitFor( "the board", () -> game.gameState == 0 && game.selectingBall );
	}

	@AfterClass
	public static void tearDown()
	{
		Phone.stop();
	}

	// An empty board with 'count' balls of 'type' from (x, y) on, in steps of (dx, dy)
	static String[] line( int x, int y, int dx, int dy, int count, char type )
	{
		char[][] cells = new char[9][9];
		for ( char[] row : cells )
		{
			Arrays.fill( row, '.' );
		}
		for ( int i = 0; i < count; i++ )
		{
			// Ball i sits at (x + i*dx, y + i*dy); callers keep the run inside the 9x9 board.
			cells[y + i * dy][x + i * dx] = type;
		}
		String[] rows = new String[9];
		for ( int row = 0; row < 9; row++ )
		{
			rows[row] = new String( cells[row] );
		}
		return rows;
	}

	static boolean checkLinesAt( int row, int col )
	{
		// checkLinesAt takes the row first, then the column.
		return Phone.act( () -> game.checkLinesAt( row, col ) );
	}

	// The cells marked for removal, as "x,y" in row order
	static String marked()
	{
		return Phone.act( () ->
		{
			StringBuilder sb = new StringBuilder();
			for ( int i = 0; i < 81; i++ )
			{
				// Bit 0x80 marks a cell for removal.
				if ( ( game.board[i / 9][i % 9] & 0x80 ) != 0 )
				{
					sb.append( sb.length() > 0 ? " " : "" ).append( i % 9 + "," + i / 9 );
				}
			}
			return sb.toString();
		} );
	}

	@Test
	public void pathListsTheShortestWayTargetFirstAndRefusesAShutCell()
	{
		// Balls at (0,1) and (1,1) send the way round by column 2.
		Phone.board( "1........", "23.......", E, E, E, E, E, E, E );
		int[] path = Phone.act( () ->
		{
			game.selectedX = 0;
			game.selectedY = 0;
			game.cursorX = 0;
			game.cursorY = 2;
			return game.findPath() ? Arrays.copyOf( game.pathCells, game.pathLength ) : null;
		} );
		// Pairs run target first to the start: (0,2), (1,2), (2,2), (2,1), (2,0), (1,0), (0,0), so
		// six steps make seven cells and pathLength is 14.
		assertEquals( "[0, 2, 1, 2, 2, 2, 2, 1, 2, 0, 1, 0, 0, 0]", Arrays.toString( path ) );

		// (8,0) is shut in by the balls at (7,0) and (8,1).
		Phone.board( "1......2.", "........3", E, E, E, E, E, E, E );
		assertFalse( Phone.act( () ->
		{
			game.cursorX = 8;
			game.cursorY = 0;
			return game.findPath();
		} ) );
		// A failed search leaves no path.
		assertNull( game.pathCells );
		// The selection is cleared by hand since findPath was called without a key press.
		Phone.run( () -> { game.selectedX = -1; game.selectedY = -1; } );
	}

	@Test
	public void shutCellIsRefusedAndWithAnimationOffTheBallJumps()
	{
		Phone.board( "1......2.", "........3", E, E, E, E, E, E, E );
		Phone.preview( 4, 5, 6 );
		Phone.cursorTo( 0, 0 );
		Phone.press( Phone.FIRE );
		Phone.cursorTo( 8, 0 );
		Phone.press( Phone.FIRE );
		// FIRE on the shut cell leaves the game idle and the ball in place.
		assertEquals( 0, game.gameState );
		assertEquals( 1, Phone.cell( 0, 0 ) );

		// The shared game must get animation back on afterwards, as the test does once the jump
		// ends.
		Phone.run( () -> LinesBoardCanvas.ballAnimation = false );
		Phone.cursorTo( 2, 0 );
		Phone.press( Phone.FIRE );
		// State 4 is the jump taken when ball animation is off.
		assertEquals( 4, game.gameState );
		Phone.waitFor( "the jump", () -> game.gameState == 0 && game.selectingBall );
		Phone.run( () -> LinesBoardCanvas.ballAnimation = true );
		assertEquals( 0, Phone.cell( 0, 0 ) );
		assertEquals( 1, Phone.cell( 2, 0 ) );
		// Three balls and three dropped previews leave 81 - 6 = 75 empty cells.
		assertEquals( 75, game.emptyCells );
	}

	@Test
	public void fiveOfAColourInAnyDirectionMakeALineButFourDoNot()
	{
		int[][] directions = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
		for ( int[] d : directions )
		{
			// (4, 4) is second in the run, so both ways from it are counted.
			Phone.board( line( 4 - d[0], 4 - d[1], d[0], d[1], 5, '3' ) );
			// Directions are right, down, down-right and up-right.
			assertTrue( Arrays.toString( d ), checkLinesAt( 4, 4 ) );
			assertEquals( 5, marked().split( " " ).length );
			Phone.board( line( 4 - d[0], 4 - d[1], d[0], d[1], 4, '3' ) );
			assertFalse( Arrays.toString( d ), checkLinesAt( 4, 4 ) );
			assertEquals( "", marked() );
		}
		// A whole row is the great explosion.
		Phone.board( line( 0, 4, 1, 0, 9, '3' ) );
		Phone.run( () -> game.comboCount = 0 );
		assertTrue( checkLinesAt( 4, 4 ) );
		// A nine-ball row raises comboCount from 0 to 10.
		assertEquals( 10, game.comboCount );
	}

	@Test
	public void specialBallsMatchTheirColoursAndTwelveClearsItsColour()
	{
		String matches = Phone.act( () ->
		{
			StringBuilder sb = new StringBuilder();
			for ( int type = 8; type <= 13; type++ )
			{
				sb.append( " " + type + ":" );
				for ( int color = 1; color <= 7; color++ )
				{
					sb.append( game.sameColor( color, type ) ? String.valueOf( color ) : "" );
				}
			}
			return sb.toString();
		} );
		// Type 8 and 12 match every colour, 9 matches 4 and 7, 10 matches 3 and 6, 11 matches 1
		// and 5, and 13 matches none.
		assertEquals( " 8:1234567 9:47 10:36 11:15 12:1234567 13:", matches );

		// A special ball tries the nearest colour on each side.
		Phone.board( "1182222..", E, E, E, E, E, E, E, E );
		// With the 1s the 8 makes only three, with the 2s it makes five, so cells 2 to 6 are
		// marked.
		assertTrue( checkLinesAt( 0, 2 ) );
		assertEquals( "2,0 3,0 4,0 5,0 6,0", marked() );

		// A 12 in a line also takes every ball of the line's colour, locked ones too.
		Phone.board( "22c22....", E, E, E, "....3....", E, E, E, ".......B2" );
		assertTrue( checkLinesAt( 0, 0 ) );
		// The five in row 0 plus the 'B' (locked colour 2) at (7,8) and the 2 at (8,8); the 3 at
		// (4,4) stays.
		assertEquals( "0,0 1,0 2,0 3,0 4,0 7,8 8,8", marked() );
		assertEquals( 0, game.lockedBallCount );
		// The removed 12 was the only animated cell.
		assertEquals( 0, game.animatedCellCount );

		Phone.board( "11A11....", E, E, E, E, E, E, E, E );
		assertTrue( checkLinesAt( 0, 0 ) );
		// A locked ball inside a line is removed with it.
		assertEquals( 0, game.lockedBallCount );
	}

	@Test
	public void linesScoreByBallsAndComboAndRaiseTheLevel()
	{
		Phone.board( "111.11...", E, "2222.....", E, "3333.....", E, "4444.....", E, ".....4321" );
		Phone.preview( 5, 6, 7 );
		Phone.run( () ->
		{
			game.score = 140;
			game.comboCount = 0;
			game.level = 1;
			LinesBoardCanvas.levelScoreTarget = 150;
		} );
		Phone.move( 8, 8, 3, 0 );
		// Moving the 1 into (3,0) makes six 1s at 3 points a ball.
		assertEquals( 140 + 3 * 6, game.score );
		assertEquals( "next level", game.messageText.toString() );
		// Fields: level, score target, special-ball empty-cell limit, special balls remaining,
		// bonus balls left; 158 passes the 150 target.
		assertEquals( "2 300 45 1 0", levelRules() );

		Phone.move( 7, 8, 4, 2 );
		// A second line in a row doubles the points: five 2s at 3 each, times 2.
		assertEquals( 158 + 3 * 5 * 2, game.score );
		assertEquals( "combo*2", game.messageText.toString() );

		Phone.run( () -> game.score = 99990 );
		Phone.move( 6, 8, 4, 4 );
		// The score stops at 99999.
		assertEquals( 99999, game.score );
		assertEquals( "3 450 40 2 0", levelRules() );
		Phone.move( 5, 8, 4, 6 );
		// Level 4 brings a 600 target and two bonus balls.
		assertEquals( "4 600 40 1 2", levelRules() );

		// From level 4 a locked ball comes once enough balls have dropped since the last one.
		int[] types = spawn( 81 );
		assertTrue( Arrays.toString( types ), types[0] <= 7 && types[1] <= 7 && types[2] >= 15 );
		assertEquals( 1, game.lockedBallCount );
		// A 12 comes when no more cells than the level's limit are empty.
		types = spawn( 40 );
		assertTrue( Arrays.toString( types ), types[0] == 12 && types[1] <= 7 && types[2] <= 7 );
		assertEquals( 0, LinesBoardCanvas.specialBallsRemaining );
	}

	static String levelRules()
	{
		return game.level + " " + LinesBoardCanvas.levelScoreTarget + " " + LinesBoardCanvas.specialBallLimit
			+ " " + LinesBoardCanvas.specialBallsRemaining + " " + LinesBoardCanvas.bonusBallsLeft;
	}

	static int[] spawn( int emptyCells )
	{
		return Phone.act( () ->
		{
			game.emptyCells = emptyCells;
			// spawnCounter and idleCounter are reset so each spawn starts from the same counts.
			game.spawnCounter = 1;
			game.idleCounter = 0;
			game.spawnBalls( 3 );
			int[] types = new int[3];
			for ( int i = 0; i < 3; i++ )
			{
				types[i] = ( (Integer) game.newBallTypes.elementAt( i ) ).intValue();
			}
			return types;
		} );
	}

	@Test
	public void cursorSkipsLockedCellsAndStopsAtEdges()
	{
		Phone.board( "AB.......", E, E, E, "...CD....", E, E, E, E );
		// Locked cells at (3,4) and (4,4) lie left of (5,4).
		Phone.cursorTo( 5, 4 );
		Phone.press( Phone.LEFT );
		Phone.waitFor( "the cursor", () -> game.gameState == 0 );
		// LEFT skips both locked cells and lands on (2,4).
		assertEquals( "2,4", Phone.act( () -> game.cursorX + "," + game.cursorY ) );
		// At (2,0) only locked cells lie to the left, and the edge is above.
		Phone.cursorTo( 2, 0 );
		// LEFT, UP, 49 (up-left) and 51 (up-right) all leave the cursor at (2,0).
		Phone.press( Phone.LEFT, Phone.UP, 49, 51 );
		assertEquals( "2,0", Phone.act( () -> game.cursorX + "," + game.cursorY ) );
	}

	@Test
	public void settingsKeepEachOptionInItsBit()
	{
		boolean[][] patterns = { { true, false, true, false, true }, { false, true, false, true, false } };
		// The first pattern sets bits 7, 5 and 3 (0x80 + 0x20 + 0x08 = 0xA8); the second sets bits
		// 6 and 4 (0x40 + 0x10 = 0x50), one bit per flag in the order listed.
		int[] stored = { 0xA8, 0x50 };
		for ( int i = 0; i < 2; i++ )
		{
			boolean[] p = patterns[i];
			String loaded = Phone.act( () ->
			{
				LinesBoardCanvas.soundFlag = p[0];
				LinesBoardCanvas.vibrateFlag = p[1];
				LinesBoardCanvas.internetEnabled = p[2];
				LinesBoardCanvas.menuAnimation = p[3];
				LinesBoardCanvas.ballAnimation = p[4];
				game.saveSettings();
				// Each flag is flipped before loading, so a flag that loadSettings leaves alone
				// would fail the check.
				LinesBoardCanvas.soundFlag = !p[0];
				LinesBoardCanvas.vibrateFlag = !p[1];
				LinesBoardCanvas.internetEnabled = !p[2];
				LinesBoardCanvas.menuAnimation = !p[3];
				LinesBoardCanvas.ballAnimation = !p[4];
				game.loadSettings();
				return Arrays.toString( new boolean[] { LinesBoardCanvas.soundFlag, LinesBoardCanvas.vibrateFlag,
					LinesBoardCanvas.internetEnabled, LinesBoardCanvas.menuAnimation, LinesBoardCanvas.ballAnimation } );
			} );
			assertEquals( Arrays.toString( p ), loaded );
			// Record 1 of the settings store holds the single byte.
			assertEquals( stored[i], game.readByteRecord( LinesBoardCanvas.settingsStore, 1 ) & 0xFF );
		}
		// Later tests on the shared game expect both animations on.
		Phone.run( () -> LinesBoardCanvas.ballAnimation = LinesBoardCanvas.menuAnimation = true );
	}
}
