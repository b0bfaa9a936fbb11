/*
 * Checks the board through the Phone helper: cursor keys, a ball's path and the drop of the
 * preview balls, a five-ball line and its score, and a full board ending the game. Each test
 * starts a game from seed 1 and overwrites the board and preview with Phone.board and
 * Phone.preview. It then presses keys and waits for gameState 0 before reading canvas fields.
 * tearDown stops the MIDlet so the next test starts a new emulator with empty record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Jobs 3 to 6 on the board: cursor, moving a ball, lines, game over
public class BoardTest
{
	/**
	 * One empty row of nine cells, in the row format Phone.board reads; other test classes reuse
	 * it.
	 */
	static final String EMPTY = ".........";

	// Colours that never repeat next to each other in any of the four line directions
	static String[] fullBoard( String lastRow )
	{
		String[] rows = new String[9];
		for ( int row = 0; row < 9; row++ )
		{
			StringBuilder sb = new StringBuilder();
			for ( int col = 0; col < 9; col++ )
			{
				// Horizontal neighbours differ by 1 mod 7, vertical ones by 3, and diagonal ones
				// by 2 or 4, so no two touching cells share a colour. Row 0 reads 123456712 and
				// row 1 starts 4567.
				sb.append( ( row * 3 + col ) % 7 + 1 );
			}
			rows[row] = sb.toString();
		}
		// Row 8 would read 456712345; "456712..." keeps its first six cells and leaves three
		// empty, which a move plus three dropped balls fills.
		rows[8] = lastRow;
		return rows;
	}

	@After
	public void tearDown()
	{
		// Deleting the record stores here keeps saved games and settings from reaching the next
		// test.
		Phone.stop();
	}

	@Test
	public void cursorMovesOneCellInEachDirection()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		Phone.board( EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY );
		Phone.cursorTo( 4, 4 );
		// Each triple is {key, expected x, expected y} from (4,4): 54 gives (5,4), 56 (5,5), 52
		// (4,5), 50 (4,4), then the diagonal keys 51, 57, 55 and 49 give (5,3), (6,4), (5,5) and
		// (4,4).
		int[][] moves = { { 54, 5, 4 }, { 56, 5, 5 }, { 52, 4, 5 }, { 50, 4, 4 },
			{ 51, 5, 3 }, { 57, 6, 4 }, { 55, 5, 5 }, { 49, 4, 4 } };
		for ( int[] move : moves )
		{
			Phone.press( move[0] );
			// The cursor is read only once the game is back in state 0.
			Phone.waitFor( "the cursor", () -> game.gameState == 0 );
			assertEquals( "key " + move[0], move[1] + "," + move[2],
				Phone.act( () -> game.cursorX + "," + game.cursorY ) );
		}
	}

	@Test
	public void ballTravelsTheShortestPathThenThePreviewDrops()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		// A wall in column 1 leaves the way round by row 8: 18 steps.
		Phone.board( "12.......", ".3.......", ".2.......", ".3.......", ".2.......", ".3.......",
			".2.......", ".3.......", EMPTY );
		Phone.preview( 4, 5, 6 );
		Phone.cursorTo( 0, 0 );
		Phone.press( Phone.FIRE );
		Phone.cursorTo( 2, 0 );
		Phone.press( Phone.FIRE );
		// Right after the second FIRE the game is in state 2 while the ball travels.
		assertEquals( 2, game.gameState );
		// pathLength counts x and y separately and includes the start cell, so 18 steps make 19
		// cells and 38 entries.
		assertEquals( 19, game.pathLength / 2 );
		Phone.waitFor( "the move", () -> game.gameState == 0 && game.selectingBall );
		assertEquals( 0, Phone.cell( 0, 0 ) );
		assertEquals( 1, Phone.cell( 2, 0 ) );
		int[] dropped = new int[8];
		Phone.run( () ->
		{
			for ( int i = 0; i < 81; i++ )
			{
				// The low four bits hold the ball type, so empty cells land in slot 0.
				dropped[game.board[i / 9][i % 9] & 0xF]++;
			}
		} );
		// Nine balls plus three dropped previews: one 1 (the moved ball), four 2s and four 3s from
		// column 1, one each of 4, 5 and 6, and 81 - 12 = 69 empty cells.
		assertEquals( "[69, 1, 4, 4, 1, 1, 1, 0]", Arrays.toString( dropped ) );
		assertEquals( 3, game.newBallTypes.size() );
		assertEquals( 69, game.emptyCells );
	}

	@Test
	public void fiveInARowExplodeAndScore()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		// Moving the 3 from (8,8) into (4,4) completes row 4 from column 0 to 4.
		Phone.board( EMPTY, EMPTY, EMPTY, EMPTY, "3333.....", EMPTY, EMPTY, EMPTY, "........3" );
		Phone.preview( 1, 2, 4 );
		Phone.move( 8, 8, 4, 4 );
		for ( int col = 0; col < 5; col++ )
		{
			assertEquals( 0, Phone.cell( col, 4 ) );
		}
		// Five balls at 3 points each.
		assertEquals( 15, game.score );
		assertEquals( 81, game.emptyCells );
		// A line keeps the preview for the next move.
		assertEquals( 3, game.newBallTypes.size() );
	}

	@Test
	public void fullBoardEndsTheGameThenSaveScoreIsAsked()
	{
		LinesBoardCanvas game = Phone.startGame( 1 );
		Phone.board( fullBoard( "456712..." ) );
		Phone.preview( 5, 6, 7 );
		// A non-zero score makes the game-over key lead to the save-score prompt.
		Phone.run( () -> game.score = 30 );
		Phone.move( 5, 8, 8, 8 );
		// Screen 14 shows the game-over message.
		assertEquals( 14, LinesBoardCanvas.screenId );
		assertEquals( "Game Over", game.messageText.toString() );
		Phone.press( Phone.FIRE );
		// Screen 17 asks whether to save, with the prompt held in nameChars.
		Phone.waitFor( "save score", () -> LinesBoardCanvas.screenId == 17 && !game.needsLoad );
		assertEquals( "Save score?", LinesBoardCanvas.nameChars );
		// The second row returns to the main menu and resets the score.
		Phone.choose( 1 );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 );
		assertEquals( 0, game.score );

		// With no score the key leads straight back to the main menu.
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad );
		Phone.board( fullBoard( "456712..." ) );
		Phone.preview( 5, 6, 7 );
		Phone.move( 5, 8, 8, 8 );
		assertEquals( 14, LinesBoardCanvas.screenId );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 && !game.needsLoad );
	}
}
