/*
 * Starts the game and checks its startup order: the logo screen (id 21) comes first, the intro
 * (22) follows no sooner than three seconds later, then the main menu (4) shows its title and
 * seven entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Job 1: the startup logo, the intro, then the main menu
public class StartTest
{
	@After
	public void tearDown()
	{
		Phone.stop();
	}

	@Test
	public void logoThenIntroThenMainMenu()
	{
		long started = System.currentTimeMillis();
		LinesBoardCanvas game = Phone.start();
		assertEquals( 21, LinesBoardCanvas.screenId );
		Phone.waitFor( "intro", () -> LinesBoardCanvas.screenId == 22 );
		assertTrue( System.currentTimeMillis() - started >= 3000 );
		// The menu text is checked only after redrawing and scrolling stop, so the lines are
		// settled.
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 && !game.redrawNeeded && !game.scrolling );
		assertEquals( "Lines Game", LinesBoardCanvas.nameChars );
		assertEquals( Arrays.asList( "New game", "Load game", "Hiscores", "Options", "Help", "About", "Quit" ),
			LinesBoardCanvas.textLines );
		System.out.println( "menu after " + ( System.currentTimeMillis() - started ) );
	}
}
