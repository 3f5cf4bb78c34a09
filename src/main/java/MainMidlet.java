/*
 * Sets up the game: the constructor builds the canvas, runs it on its own thread and creates the
 * product store, and the lifecycle callbacks show the canvas, pause and stop sound, or stop the
 * canvas. The other methods give the canvas fixed key codes, the screen size, application
 * properties and a way to open a URL and then quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet
    extends MIDlet {

    public MainMidlet() {
        gameCanvas = new RallyCanvas(this);
        Thread t = new Thread(gameCanvas);
        t.start();
        engine = new ProductStore(this);
        // Copied once here, so GameScreen.ready keeps the store's flag as it was at construction.
        GameScreen.ready = engine.enabled;
    }

    public final void startApp() {
        display.setCurrent(gameCanvas);
    }

    public final void pauseApp() {
        SoundPlayer.setPaused(true);
        SoundPlayer.stopAll();
    }

    public final void destroyApp(boolean b) {
        gameCanvas.stop();
        // Once the canvas is nulled, startApp, closeMenu and the screen-size getters would throw
        // NullPointerException.
        gameCanvas = null;
    }

    public final void closeMenu() {
        gameCanvas.returnToMainMenu();
        display.setCurrent(gameCanvas);
    }

    public final String getProperty(String st) {
        return getAppProperty(st);
    }

    public final void quit() {
        try {
            destroyApp(true);
        }
        catch (Exception ex) {
        }
    }

    public static ProductStore engine = null;
    
    public final void openUrl(String st) {
        try {
			platformRequest(st);
        }
        catch (Exception ex) {
			ex.printStackTrace();
        }
        quit();
    }

    public final int getLeftSoftKey() {
        return -6;
    }

    public final int getRightSoftKey() {
        return -7;
    }

    public final int getMenuKey() {
        return 100000;
    }

    public final int getScreenWidth() {
        return gameCanvas.getWidth();
    }

    public final int getScreenHeight() {
        return gameCanvas.getHeight();
    }

    public Display display = Display.getDisplay(this);

    private RallyCanvas gameCanvas;
}
