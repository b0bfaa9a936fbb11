import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Job 12 on a phone with a 176x160 screen, where the help text is longer than the screen
public class HelpTest
{
	@After
	public void tearDown()
	{
		Phone.stop();
	}

	@Test
	public void helpScrollsAndAboutShowsTheVersion()
	{
		Phone.start( "--resizableDevice", "176", "160" );
		Phone.startToMenu();
		Phone.choose( 4 );
		Phone.waitFor( "help", () -> LinesBoardCanvas.screenId == 25 );
		int lines = LinesBoardCanvas.textLines.size();
		assertTrue( lines > LinesBoardCanvas.visibleRows );
		for ( int row = 1; row <= lines - LinesBoardCanvas.visibleRows; row++ )
		{
			Phone.press( Phone.DOWN );
			assertEquals( row, LinesBoardCanvas.firstVisibleRow );
		}
		// The last line is in view: further keys do not scroll.
		Phone.press( Phone.DOWN );
		assertEquals( lines - LinesBoardCanvas.visibleRows, LinesBoardCanvas.firstVisibleRow );
		Phone.press( Phone.UP );
		assertEquals( lines - LinesBoardCanvas.visibleRows - 1, LinesBoardCanvas.firstVisibleRow );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );

		Phone.choose( 1 );
		Phone.waitFor( "about", () -> LinesBoardCanvas.screenId == 23 );
		assertTrue( ( (String) LinesBoardCanvas.textLines.elementAt( 0 ) ).startsWith( "Lines v1.0.0 " ) );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
	}
}
