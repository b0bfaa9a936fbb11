import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * LinesGame is the MIDlet of the Lines game.
 * It shows the Lines canvas and starts and stops it with the MIDlet's lifecycle.
 *
 */
public class LinesGame extends MIDlet {

    private LinesBoardCanvas gameView;
    
    /**
     * Constructor. 
     *
     */
    public LinesGame() {
        // Create Display Canvas
        gameView = new LinesBoardCanvas(this, Display.getDisplay(this));
    }
    
    /**
     *  Start Game
     *
     */
    protected void startApp() throws MIDletStateChangeException {

        // Display the Lines Canvas
        if (Display.getDisplay (this).getCurrent() == null) {
            // startApp runs again after each pause, so the canvas is set only on first start,
            // keeping the current screen on resume.
            Display.getDisplay (this).setCurrent (gameView);
        }

        // Start Lines Canvas Thread 
        gameView.startGameThread();
    }

    /**
     *  Pause Game
     *
     */
    protected void pauseApp() {
        // Stop Lines Canvas Thread
        gameView.stopGameThread();
    }

    /**
     *  Destroy Game
     *
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Stop Lines Canvas Thread
        gameView.stopGameThread();
    }

    /**
     * Exit Game.
     * 
     */
    protected void exitGame() {
        // If destroyApp throws, notifyDestroyed is skipped and the MIDlet keeps running.
        try {
            // notifyDestroyed does not call destroyApp, so the canvas thread is stopped here
            // first.
            destroyApp(false);
            notifyDestroyed();
        }
        catch (MIDletStateChangeException ex) {
        }
}

}
