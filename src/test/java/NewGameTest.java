import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

// Job 2: New game from the main menu
public class NewGameTest
{
	@After
	public void tearDown()
	{
		Phone.stop();
	}

	@Test
	public void newGameDealsSevenBallsAndThreePreviews()
	{
		LinesBoardCanvas game = Phone.startToMenu();
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		int balls = Phone.act( () ->
		{
			int count = 0;
			for ( int i = 0; i < 81; i++ )
			{
				// A ball of an opening line keeps its removal mark until the explosion ends.
				count += ( game.board[i / 9][i % 9] & 0x8F ) != 0 ? 1 : 0;
			}
			return count;
		} );
		assertEquals( 7, balls );
		assertEquals( 3, game.newBallTypes.size() );
		assertEquals( 0, game.score );
		assertEquals( 1, game.level );
		assertEquals( 47, ( (Object[]) Phone.field( "images" ) ).length );
		assertNotNull( Phone.field( "boardImage" ) );
		assertNotNull( Phone.field( "nameBuffer" ) );
		assertNotNull( Phone.field( "panelBarImage" ) );
	}
}
