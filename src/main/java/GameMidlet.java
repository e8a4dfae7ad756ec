/*
 * MIDlet lifecycle wrapper: the constructor builds MainCanvas and starts its game thread, startApp
 * shows the canvas and clears MainCanvas.paused, pauseApp sets it, and destroyApp stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {    
    private static MainCanvas canvas = null;
    private static Display display   = null;    

    /* Constructor */
    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            // If construction throws, canvas stays null and the thread never starts; the exception
            // is only printed.
            canvas = new MainCanvas(this);

            /* Start Game Thread */
            MainCanvas.gameThread.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Display game canvas on startup */
    public final void startApp(){
        display.setCurrent(canvas);
        MainCanvas.paused = false;
    }

    /* Pause game */
    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        MainCanvas.paused = true;
    }

    /* Release resources */
    public final void destroyApp(boolean unconditional) {
        // stopGame runs only when the canvas was built.
        if(canvas != null) {
            MainCanvas.stopGame();
        }
        canvas = null;

        if(display != null) {
            display.setCurrent(null);
        }

        display = null;

        // Signals the application manager that the MIDlet is destroyed.
        notifyDestroyed();
    }
}
