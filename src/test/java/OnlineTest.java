/*
 * Checks score upload and the high-score list against a score server run as a separate JVM before
 * each test and destroyed after it. saveScore plays a game to the name-entry screen and confirms
 * it, optionally typing a name. The first test reads the placing message and the user id kept in a
 * record store; the second fills the server directly with submitToServer, reads the list, then
 * kills the server to see the failure message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Jobs 7 and 8 against the score server stand-in, started as the README starts it
public class OnlineTest
{
	/**
	 * The server process, started anew for each test.
	 */
	Process server;

	@Before
	public void startServer() throws Exception
	{
		// Runs stubs/ScoreServer.java with the current JVM's java launcher as a single-file source
		// program.
		server = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin"
			+ File.separator + "java", "stubs/ScoreServer.java" ).redirectErrorStream( true ).start();
		// Blocks until the server prints its first line, so no test connects before it is up; with
		// stderr merged, an error line also ends the wait.
		new BufferedReader( new InputStreamReader( server.getInputStream() ) ).readLine();
	}

	@After
	public void tearDown()
	{
		// The server is destroyed first so the next test's server gets a fresh start.
		server.destroy();
		Phone.stop();
	}

	// Ends a game with 'score' points and saves it under the name on the name-entry screen
	static void saveScore( LinesBoardCanvas game, long score, boolean typeName )
	{
		// Ends a game with 'score' points and reaches the name-entry screen.
		ScoreTest.toNameEntry( game, score );
		if ( typeName )
		{
			// 'a' and 'b' are grid cells 1 and 2; 46 confirms.
			Phone.press( Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE );
			Phone.press( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN );
			Phone.press( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT );
		}
		// Without typing, the name already in the field is saved.
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
	}

	@Test
	public void savedScoreIsUploadedWithItsPlace()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		saveScore( game, 600, true );
		// The upload result fills four message lines, from "Score saved and" down to the placing.
		assertEquals( 4, game.messageLines );
		assertEquals( "Score saved and", game.messageLineBuffers[0].toString() );
		assertEquals( "Your place : 1", game.messageLineBuffers[3].toString() );
		// Record 1 of the user-id store holds the id the server handed out on the first upload.
		assertEquals( "100", game.readStringRecord( LinesBoardCanvas.userIdStore, 1 ) );

		Phone.press( Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		// 150 ranks below the 600 already saved, so its place is 2.
		saveScore( game, 150, false );
		assertEquals( "Your place : 2", game.messageLineBuffers[3].toString() );
		// The id came back with the second upload, so the server kept it.
		assertEquals( "100", game.readStringRecord( LinesBoardCanvas.userIdStore, 1 ) );
	}

	@Test
	public void hiscoresListTheServerTopScoresOrNoData()
	{
		LinesBoardCanvas game = Phone.startToMenu();
		// Submitting straight to the server fills the list without playing two games.
		Phone.run( () -> game.submitToServer( 0, "lines", "ann", 500 ) );
		Phone.run( () -> game.submitToServer( 0, "lines", "bob", 900 ) );
		Phone.choose( 2 );
		Phone.waitFor( "hiscores", () -> LinesBoardCanvas.screenId == 6 );
		// Rows come back highest score first: bob's 900 before ann's 500.
		assertEquals( 2, LinesBoardCanvas.textLines.size() );
		String first = (String) LinesBoardCanvas.textLines.elementAt( 0 );
		String second = (String) LinesBoardCanvas.textLines.elementAt( 1 );
		assertTrue( first, first.startsWith( "bob\u0442" ) && first.endsWith( "\u0442900" ) );
		assertTrue( second, second.startsWith( "ann\u0442" ) && second.endsWith( "\u0442500" ) );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
		// Leaving the list leaves a message starting "More hiscores" on the main menu.
		assertTrue( game.messageLineBuffers[0].toString().startsWith( "More hiscores" ) );

		// With the server gone, the hiscores row (still highlighted) reports "No data" and the
		// main menu stays.
		server.destroy();
		Phone.press( Phone.FIRE );
		assertEquals( "No data", game.messageText.toString() );
		assertEquals( 4, LinesBoardCanvas.screenId );
	}
}
