/*
 * Checks the pause menu, save and load, the options screen, quitting and the MIDlet lifecycle,
 * driving the game only through keys and Phone helpers. Screen ids are read from
 * LinesBoardCanvas.screenId: 4 is the main menu, 8 the pause menu, 11 the board, 1 options and 2
 * exit confirmation. board() renders the whole board as text so states before and after a menu
 * trip can be compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Jobs 9 to 14: pause menu, save and load, options, help and about, quit, the MIDlet lifecycle
public class MenuTest
{
	@After
	public void tearDown()
	{
		Phone.stop();
	}

	/**
	 * The snapshot is taken under the canvas monitor so no frame changes the board while it is
	 * read.
	 */
	static String board( LinesBoardCanvas game )
	{
		return Phone.act( () -> Arrays.deepToString( game.board ) );
	}

	@Test
	public void pauseMenuResumesAndExits()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		String before = board( game );
		Phone.press( Phone.STAR );
		Phone.waitFor( "pause menu", () -> LinesBoardCanvas.screenId == 8 && !game.needsLoad );
		// The pause menu's rows in order, which the choose() indices in these tests rely on.
		assertEquals( Arrays.asList( "Resume", "Restart", "Load Game", "Save Game", "Options", "Help", "Exit" ),
			LinesBoardCanvas.textLines );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		assertEquals( before, board( game ) );
		Phone.press( Phone.STAR );
		// Row 6 is Exit, which leaves the game for the main menu.
		Phone.choose( 6 );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
		// Leaving the game releases the board array.
		assertNull( game.board );
	}

	@Test
	public void savedGameLoadsBack()
	{
		// With empty record stores, row 1 of the main menu (load) only shows a message and stays
		// on screen 4.
		LinesBoardCanvas game = Phone.startToMenu();
		Phone.choose( 1 );
		assertEquals( "No saved game", game.messageText.toString() );
		assertEquals( 4, LinesBoardCanvas.screenId );

		// UP from the load row reaches New Game at row 0.
		Phone.press( Phone.UP, Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		String e = BoardTest.EMPTY;
		// Balls of types 8, 12 and 13, a locked ball and two plain balls, so every counter and the
		// animated-cell list have something to restore.
		Phone.board( "8..c.....", "d........", "...A.....", "..1..2...", e, e, e, e, e );
		Phone.run( () -> game.score = 320 );
		String saved = board( game );
		// Only the first animatedCellCount entries are live, so the copy is cut to that length.
		String slots = Phone.act( () -> Arrays.toString( Arrays.copyOf( game.animatedCells, game.animatedCellCount ) ) );
		String preview = game.newBallTypes.toString();
		Phone.press( Phone.STAR );
		Phone.choose( 3 );
		assertEquals( "Game saved", game.messageText.toString() );
		long elapsed = game.gameStartTime;

		// From Save Game at row 3, two UPs reach Restart, which clears the score before the load.
		Phone.press( Phone.UP, Phone.UP, Phone.FIRE );
		Phone.waitFor( "restart", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		assertEquals( 0, game.score );
		Phone.press( Phone.STAR );
		// Row 2 of the pause menu loads the save.
		Phone.choose( 2 );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		assertEquals( "Game loaded", game.messageText.toString() );
		assertEquals( saved, board( game ) );
		assertEquals( preview, game.newBallTypes.toString() );
		assertEquals( 320, game.score );
		// Six balls leave 75 empty cells; 'A' and 'd' give one locked ball and one blocker; a
		// score of 320 passes the 300 target of level 2, so the level is 3 with a target of 450.
		assertEquals( slots, Phone.act( () -> Arrays.toString( Arrays.copyOf( game.animatedCells, game.animatedCellCount ) ) ) );
		// The counters that are not saved are counted again, and the level follows the score.
		assertEquals( "75 1 1 3 450", Phone.act( () -> game.emptyCells + " " + game.lockedBallCount + " "
			+ game.blockerCount + " " + game.level + " " + LinesBoardCanvas.levelScoreTarget ) );
		assertTrue( System.currentTimeMillis() - game.gameStartTime >= elapsed );
	}

	@Test
	public void optionsAreKeptAcrossRestarts()
	{
		LinesBoardCanvas game = Phone.startToMenu();
		// Row 3 of the main menu opens options (screen 1).
		Phone.choose( 3 );
		Phone.waitFor( "options", () -> LinesBoardCanvas.screenId == 1 );
		assertEquals( Arrays.asList( "An. menu off", "An. ball on", "Inet on", "Back" ), LinesBoardCanvas.textLines );
		// DOWN, FIRE toggles the ball animation row, and DOWN, FIRE again toggles the internet
		// row.
		Phone.press( Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE );
		assertEquals( Arrays.asList( "An. menu off", "An. ball off", "Inet off", "Back" ), LinesBoardCanvas.textLines );
		Phone.press( Phone.DOWN, Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );

		// The relaunched MIDlet reads the three flags back from its record store; menu animation
		// was already off.
		Phone.relaunch();
		assertFalse( LinesBoardCanvas.ballAnimation );
		assertFalse( LinesBoardCanvas.internetEnabled );
		assertFalse( LinesBoardCanvas.menuAnimation );
	}

	@Test
	public void quitAsksThenEndsTheMidlet()
	{
		LinesBoardCanvas game = Phone.startToMenu();
		// Row 6 of the main menu asks for exit confirmation on screen 2.
		Phone.choose( 6 );
		Phone.waitFor( "confirm exit", () -> LinesBoardCanvas.screenId == 2 );
		assertEquals( Arrays.asList( "Quit", "Return" ), LinesBoardCanvas.textLines );
		// Row 1 of the confirmation is Return.
		Phone.choose( 1 );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
		// The main menu highlight is still on the exit row, so FIRE asks again.
		Phone.press( Phone.FIRE );
		Phone.waitFor( "confirm exit", () -> LinesBoardCanvas.screenId == 2 );
		// Keys go in directly rather than through Phone.press, whose wait for the key to be
		// handled needs a live game thread and would fail once the MIDlet quits.
		Phone.run( () -> { game.keyPressed( Phone.FIRE ); game.keyReleased( Phone.FIRE ); } );
		// The loop ends once the emulator no longer reports this MIDlet as current.
		while ( Phone.midlet == MIDletBridge.getCurrentMIDlet() )
		{
			Phone.pause( 5 );
		}
		// The game thread was told to stop (destroyApp) before the MIDlet ended.
		assertNull( Phone.gameThread() );
		// Clearing midlet makes tearDown skip pauseApp on a MIDlet that has already ended.
		Phone.midlet = null;
	}

	@Test
	public void pauseStopsTheThreadAndStartResumesTheScreen() throws Exception
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		Thread thread = Phone.gameThread();
		// pauseApp must end the game thread; join waits up to two seconds for it.
		MIDletBridge.getMIDletAccess().pauseApp();
		thread.join( 2000 );
		assertFalse( thread.isAlive() );
		// startApp shows the same canvas again, still on the board.
		MIDletBridge.getMIDletAccess().startApp();
		assertSame( game, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() );
		assertEquals( 11, LinesBoardCanvas.screenId );
		// Phone.act reads the gameThread field afresh, so a moving cursor proves startApp started
		// a new thread.
		Phone.cursorTo( 1, 0 );
	}
}
