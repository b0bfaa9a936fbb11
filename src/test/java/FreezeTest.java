/*
 * Checks cases that once ended the game thread on valid input: loading from the pause menu with
 * nothing saved, a blocker dropped as the game ends, a saved blocker loaded into a new MIDlet, and
 * saving with a short preview. Moves are made with anyMove, which picks any ball that can step
 * sideways. emptyOnBoard recounts empty cells so the game's emptyCells counter can be compared
 * with the board. Phone.act asserts the game thread is alive on every call, so a dead thread fails
 * the next step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

// Slips that ended the game thread on good input
public class FreezeTest
{
	@After
	public void tearDown()
	{
		Phone.stop();
	}

	// Moves some ball one cell sideways onto an empty cell
	static void anyMove( LinesBoardCanvas game )
	{
		int[] move = Phone.act( () ->
		{
			for ( int i = 0; i < 81; i++ )
			{
				// Masking with 0xCF drops the 0x30 floor-tile bits that Phone.board keeps, leaving
				// the type and the 0x40 locked bit.
				int x = i % 9, y = i / 9, type = game.board[y][x] & 0xCF;
				// Empty cells, blockers (type 13) and locked balls are skipped, since none of them
				// can be moved.
				if ( type == 0 || type == 13 || type > 0x40 )
				{
					continue;
				}
				if ( x < 8 && ( game.board[y][x + 1] & 0xF ) == 0 )
				{
					return new int[] { x, y, x + 1 };
				}
				if ( x > 0 && ( game.board[y][x - 1] & 0xF ) == 0 )
				{
					return new int[] { x, y, x - 1 };
				}
			}
			return null;
		} );
		// Only sideways moves are tried, so the target row is the ball's own row.
		Phone.move( move[0], move[1], move[2], move[1] );
	}

	static int emptyOnBoard( LinesBoardCanvas game )
	{
		return Phone.act( () ->
		{
			int count = 0;
			for ( int i = 0; i < 81; i++ )
			{
				// A cell counts as empty when its low four type bits are zero.
				count += ( game.board[i / 9][i % 9] & 0xF ) == 0 ? 1 : 0;
			}
			return count;
		} );
	}

	@Test
	public void pauseMenuLoadWithNoSavedGameKeepsTheGame()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		String before = MenuTest.board( game );
		Phone.press( Phone.STAR );
		// Row 2 of the pause menu is Load Game.
		Phone.choose( 2 );
		assertEquals( "No saved game", game.messageText.toString() );
		// From Load Game, two UPs reach Resume.
		Phone.press( Phone.UP, Phone.UP, Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		assertEquals( before, MenuTest.board( game ) );
		// Moving the cursor proves the game thread still takes keys after the load was refused.
		Phone.cursorTo( 1, 0 );
	}

	@Test
	public void newGameAfterABlockerDoesNotMiscountTheBoard()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		Phone.board( BoardTest.fullBoard( "456712..." ) );
		// Type 13 is a blocker, dropped onto the board in the move that fills it.
		Phone.preview( 13, 6, 7 );
		Phone.move( 5, 8, 8, 8 );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 && !game.needsLoad );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad
			&& game.gameState == 0 );
		for ( int round = 0; round < 5; round++ )
		{
			anyMove( game );
		}
		// After five moves the emptyCells counter must still match a recount of the board.
		assertEquals( emptyOnBoard( game ), game.emptyCells );
	}

	@Test
	public void loadedBlockerIsClearedOnTheFifthRound()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		// 'd' puts a blocker (type 13) at (0,0) among four other balls.
		Phone.board( "d........", ".........", "..1......", ".........", "....2....", ".........",
			"......3..", ".........", "........4" );
		Phone.press( Phone.STAR );
		Phone.choose( 3 );
		assertEquals( "Game saved", game.messageText.toString() );
		// A new MIDlet reads the save from the record stores, which Phone.relaunch does not
		// delete.
		game = Phone.relaunch();
		// Row 1 of the main menu loads the saved game.
		Phone.choose( 1 );
		LinesBoardCanvas loaded = game;
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !loaded.needsLoad );
		for ( int round = 0; round < 5; round++ )
		{
			anyMove( game );
		}
		// The blocker is gone from (0,0) after the fifth move.
		assertEquals( 0, Phone.cell( 0, 0 ) & 0xF );
		assertEquals( emptyOnBoard( game ), game.emptyCells );
	}

	@Test
	public void saveWithTwoPreviewBallsLoadsThemBack()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		Phone.board( BoardTest.fullBoard( "4567....." ) );
		Phone.preview( 5, 6, 1 );
		Phone.move( 3, 8, 8, 8 );
		// Five empty cells minus three dropped balls leaves two, and the next preview holds only
		// two balls.
		assertEquals( 2, game.emptyCells );
		String preview = game.newBallTypes.toString();
		assertEquals( 2, game.newBallTypes.size() );
		Phone.press( Phone.STAR );
		Phone.choose( 3 );
		assertEquals( "Game saved", game.messageText.toString() );
		// After saving, the highlight is still on Save Game, so UP reaches Load Game.
		Phone.press( Phone.UP, Phone.FIRE );
		assertEquals( "Game loaded", game.messageText.toString() );
		assertEquals( preview, game.newBallTypes.toString() );
	}
}
