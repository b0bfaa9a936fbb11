import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// Jobs 7 and 8 with Inet off: name entry and the local top ten
public class ScoreTest
{
	@After
	public void tearDown()
	{
		Phone.stop();
	}

	// Ends the game on the board with 'score' points and goes on to the name entry grid
	static void toNameEntry( LinesBoardCanvas game, long score )
	{
		Phone.board( BoardTest.fullBoard( "456712..." ) );
		Phone.preview( 5, 6, 7 );
		Phone.run( () -> game.score = score );
		Phone.move( 5, 8, 8, 8 );
		Phone.press( Phone.FIRE, Phone.FIRE );
		Phone.waitFor( "name entry", () -> LinesBoardCanvas.screenId == 20 );
	}

	static String name( LinesBoardCanvas game )
	{
		return Phone.act( () -> game.nameInput.toString() );
	}

	@Test
	public void nameEntryRulesThenTheScoreGoesBelowEqualOlderScores()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		Phone.run( () -> LinesBoardCanvas.internetEnabled = false );
		toNameEntry( game, 2000 );
		// Cell 46 confirms; a blank name is refused.
		Phone.press( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN );
		Phone.press( Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT );
		Phone.press( Phone.FIRE );
		assertEquals( "Blank name", game.messageText.toString() );
		assertEquals( 20, LinesBoardCanvas.screenId );
		// Cell 6 is 'f': the eighth one is not taken. Cell 45 deletes.
		Phone.press( Phone.UP, Phone.UP, Phone.UP, Phone.UP );
		for ( int i = 0; i < 8; i++ )
		{
			Phone.press( Phone.FIRE );
		}
		assertEquals( "fffffff", name( game ) );
		Phone.press( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE );
		assertEquals( "ffffff", name( game ) );
		Phone.press( Phone.RIGHT, Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
		assertEquals( "Score saved", game.messageText.toString() );

		// The local table: the new score below the older 2000, and the last of ten gone.
		Phone.choose( 2 );
		Phone.waitFor( "hiscores", () -> LinesBoardCanvas.screenId == 6 );
		Vector lines = LinesBoardCanvas.textLines;
		String[] expected = { "Master 5000", "Tavik 3000", "Oren 2000", "ffffff 2000", "Selka 1000",
			"Dorin 500", "Yuna 400", "Kest 300", "Liora 200", "Brann 100" };
		assertEquals( 10, lines.size() );
		for ( int i = 0; i < 10; i++ )
		{
			String line = (String) lines.elementAt( i );
			String[] entry = expected[i].split( " " );
			assertTrue( line, line.startsWith( entry[0] + "\u0442" ) && line.endsWith( "\u0442" + entry[1] ) );
		}
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );

		// The next name entry starts with the last name, on the confirm cell; a score equal to
		// the tenth does not get in.
		while ( LinesBoardCanvas.menuSelection != 0 )
		{
			Phone.press( Phone.UP );
		}
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		toNameEntry( game, 100 );
		assertEquals( "ffffff", name( game ) );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
		assertEquals( "Score didn't save", game.messageText.toString() );
	}
}
