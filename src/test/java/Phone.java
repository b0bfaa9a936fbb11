import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;


import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs LinesGame in MicroEmulator, headless with record stores in memory, as a phone would:
 * the emulator creates the MIDlet, the MIDlet its canvas and game thread. Keys are handed to the
 * canvas while the game thread waits between frames, so none is lost to a running frame.
 */
public class Phone
{
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42;

	static LinesGame midlet;
	static LinesBoardCanvas game;

	// A new emulator with empty record stores, showing the startup logo; 'device' picks another
	// phone than the default 176x220 one, for the whole test class
	static LinesBoardCanvas start( String... device )
	{
		String[] args = Arrays.copyOf( device, device.length + 5 );
		System.arraycopy( new String[] { "--appclassloader", "system",
			"--propertiesjad", "target/lines.jad", "LinesGame" }, 0, args, device.length, 5 );
		Headless.main( args );
		return current();
	}

	// The canvas of the MIDlet just started; Display.setCurrent takes effect on the event thread
	static LinesBoardCanvas current()
	{
		midlet = (LinesGame) MIDletBridge.getCurrentMIDlet();
		game = null;
		while ( game == null )
		{
			pause( 5 );
			game = (LinesBoardCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		}
		return game;
	}

	// Started, and on the main menu with its list drawn
	static LinesBoardCanvas startToMenu()
	{
		if ( game == null )
		{
			start();
		}
		waitFor( "main menu", () -> LinesBoardCanvas.screenId == 4 && !game.scrolling
			&& !game.needsLoad && !game.redrawNeeded );
		return game;
	}

	// Started, with a new game from the main menu on a board drawn from 'seed'
	static LinesBoardCanvas startGame( long seed )
	{
		startToMenu();
		run( () -> game.random = new Random( seed ) );
		press( FIRE );
		waitFor( "the board", () -> LinesBoardCanvas.screenId == 11 && !game.needsLoad
			&& game.gameState == 0 );
		return game;
	}

	// Starts the MIDlet again in the same emulator, as its launcher does, up to the main menu
	static LinesBoardCanvas relaunch()
	{
		( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		current();
		return startToMenu();
	}

	// Ends the MIDlet and empties the emulator's record stores for the next test
	static void stop()
	{
		if ( midlet != null )
		{
			midlet.pauseApp();
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		midlet = null;
		game = null;
	}

	static Object field( String name )
	{
		try
		{
			Field f = LinesBoardCanvas.class.getDeclaredField( name );
			f.setAccessible( true );
			return f.get( game );
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	static Thread gameThread()
	{
		return (Thread) field( "gameThread" );
	}

	// Runs 'task' while the game thread waits between frames on the canvas monitor
	static <T> T act( Callable<T> task )
	{
		long end = System.currentTimeMillis() + 20000;
		while ( System.currentTimeMillis() < end )
		{
			synchronized ( game )
			{
				Thread t = gameThread();
				assertTrue( "game thread died", t != null && t.isAlive() );
				LockInfo lock = ManagementFactory.getThreadMXBean().getThreadInfo( t.getId() ).getLockInfo();
				if ( lock != null && lock.getIdentityHashCode() == System.identityHashCode( game ) )
				{
					try
					{
						return task.call();
					}
					catch ( Exception e )
					{
						throw new RuntimeException( e );
					}
				}
			}
			pause( 1 );
		}
		fail( "game thread never waited" );
		return null;
	}

	static void run( Runnable task )
	{
		act( () -> { task.run(); return null; } );
	}

	static void waitFor( String what, Callable<Boolean> condition )
	{
		long end = System.currentTimeMillis() + 30000;
		while ( !act( condition ) )
		{
			if ( System.currentTimeMillis() > end )
			{
				fail( "timed out waiting for " + what );
			}
			pause( 5 );
		}
	}

	// Presses and releases a key once the screen takes keys, and waits until a frame handled it
	static void press( int key )
	{
		waitFor( "a screen that takes keys", () -> LinesBoardCanvas.screenId != 21
			&& LinesBoardCanvas.screenId != 22 && !game.scrolling && !game.needsLoad
			&& ( !game.showingMessage || LinesBoardCanvas.screenId == 11
				|| LinesBoardCanvas.screenId == 14 ) );
		run( () -> { game.keyPressed( key ); game.keyReleased( key ); } );
		waitFor( "key handled", () -> LinesBoardCanvas.pendingKey == Integer.MAX_VALUE );
	}

	static void press( int... keys )
	{
		for ( int key : keys )
		{
			press( key );
		}
	}

	// Moves a menu highlight down to 'row' and selects it
	static void choose( int row )
	{
		for ( int i = 0; i < row; i++ )
		{
			press( DOWN );
		}
		press( FIRE );
	}

	/**
	 * Sets every cell from nine rows of nine characters, keeping the floor tiles: '.' empty,
	 * '1'-'9' and 'a'-'d' ball types 1-13, 'A'-'G' locked balls of colour 1-7. The counters the
	 * game keeps of the board are set to match it.
	 */
	static void board( String... rows )
	{
		run( () ->
		{
			game.emptyCells = 0;
			game.lockedBallCount = 0;
			game.blockerCount = 0;
			game.animatedCellCount = 0;
			for ( int row = 0; row < 9; row++ )
			{
				for ( int col = 0; col < 9; col++ )
				{
					char ch = rows[row].charAt( col );
					int type = ch == '.' ? 0 : ch >= 'A' && ch <= 'G' ? ch - 'A' + 1 | 0x40
						: Character.digit( ch, 16 );
					game.board[row][col] = (byte) ( game.board[row][col] & 0x30 | type );
					if ( type == 0 )
					{
						game.emptyCells++;
					}
					else if ( type > 0x40 )
					{
						game.lockedBallCount++;
					}
					else if ( type == 8 || type >= 12 )
					{
						game.addAnimatedCell( (byte) col, (byte) row );
						game.blockerCount += type == 13 ? 1 : 0;
					}
				}
			}
			game.buildGameImages();
		} );
	}

	// Sets the preview balls
	static void preview( int... types )
	{
		run( () ->
		{
			game.newBallTypes = new Vector();
			for ( int type : types )
			{
				game.newBallTypes.addElement( new Integer( type ) );
			}
		} );
	}

	static int cell( int x, int y )
	{
		return act( () -> game.board[y][x] & 0xCF );
	}

	// Moves the board cursor with the arrow keys, one cell a key
	static void cursorTo( int x, int y )
	{
		while ( act( () -> (int) game.cursorX ) != x || act( () -> (int) game.cursorY ) != y )
		{
			int cx = act( () -> (int) game.cursorX );
			int cy = act( () -> (int) game.cursorY );
			press( cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP );
			waitFor( "the cursor", () -> game.gameState == 0 );
		}
	}

	// Selects the ball at (fx, fy), moves it to (tx, ty) and waits for the board to settle
	static void move( int fx, int fy, int tx, int ty )
	{
		cursorTo( fx, fy );
		press( FIRE );
		waitFor( "the selection", () -> game.gameState == 0 );
		cursorTo( tx, ty );
		press( FIRE );
		waitFor( "the move", () -> game.gameState == 0 && game.selectingBall );
	}

	static void pause( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch ( InterruptedException e )
		{
		}
	}
}
