import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Shared setup: MicroEmulator's device (images), record stores and JAD properties in a plain JVM,
 * the game built through MainMidlet with its own loop stopped, and the canvas stepped by hand:
 * paint() with an off-screen Graphics, keys through keyPressed/keyReleased.
 */
public abstract class GameRig {

    /** Phone key codes: 2/8/4/6 and 5 give the UP/DOWN/LEFT/RIGHT/FIRE state bits. */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LSK = -6, RSK = -7, CLEAR = -8;

    /** The JAD properties the MIDlet sees; reset from rally.jad before each test. */
    static final Hashtable jad = new Hashtable();
    /** The phone's record stores; a new one is a fresh install, keeping it is the next start. */
    static RecordStoreManager rms;
    /** The last URL the MIDlet asked the phone to open. */
    static String url;

    protected MainMidlet midlet;
    protected RallyCanvas canvas;
    /**
     * This is a portrait 240x320 screen, the same size the rotation tests switch back to.
     */
    protected final Graphics g = Image.createImage(240, 320).getGraphics();

    static {
        // This is a headless device context; images and fonts come from the plain J2SE
        // implementations.
        final EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return GameRig.class.getResourceAsStream(n); }
            // Returning false means the MIDlet need not exit before the request is served.
            public boolean platformRequest(String u) { return false; }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(ctx, GameRig.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            // rms is read at each call, so the new store from freshInstall reaches the MIDlet.
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String k) { return (String) jad.get(k); }
            public InputStream getResourceAsStream(String n) { return GameRig.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String p) { return 0; }
            // The URL is recorded for the store tests, and false lets the game decide whether to
            // quit.
            public boolean platformRequest(String u) {
                url = u;
                return false;
            }
        });
        // This is a placeholder current MIDlet until start() installs the game's own.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean u) { }
        });
    }

    /** A fresh install: empty record stores, the shipped JAD, no cached save, default flags. */
    @Before
    public final void freshInstall() throws Exception {
        rms = new MemoryRecordStoreManager();
        jad.clear();
        // rally.jad is read from the working directory. Lines without a key before a colon are
        // skipped, and a repeated key keeps its last value.
        BufferedReader in = new BufferedReader(new FileReader("rally.jad"));
        for (String line; (line = in.readLine()) != null; ) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        in.close();
        forgetSave();
        GameScreen.paused = GameScreen.hideLocked = GameScreen.soundWasOn = false;
        GameScreen.soundEnabled = GameScreen.vibrationOn = true;
    }

    /** GameConfig keeps the loaded save for the run; a new start reads the record store again. */
    static void forgetSave() throws Exception {
        setStatic(GameConfig.class, "instance", null);
    }

    /** Starts the MIDlet as the phone does and stops the canvas thread, so tests step it. */
    protected void start() throws Exception {
        // The threads are snapshotted first, so only the threads the MIDlet started are waited
        // for.
        Set before = new HashSet(Thread.getAllStackTraces().keySet());
        midlet = new MainMidlet();
        canvas = (RallyCanvas) get(midlet, "gameCanvas");
        canvas.stop();
        for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); ) {
            Thread t = (Thread) i.next();
            // Only default-named threads are joined, for up to 1 s each; one still running after
            // that is left alone.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(1000);
            }
        }
        // The loop's exit (notifyDestroyed) dropped the MIDlet's context that other threads use.
        MIDletBridge.registerMIDletContext(MIDletBridge.getMIDletContext());
        // Later bridge calls then reach the game's MIDlet instead of the placeholder.
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    /** A new start of the game on the same phone: same record stores, new classes' state. */
    protected void restart() throws Exception {
        forgetSave();
        start();
    }

    static Object get(Object o, String name) throws Exception {
        // A Class reads a static field; any other object reads its own instance field.
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** screenState * 100 + menuState: 0 boot, 1xx menus (1 main, 3 car, 4 track ...), 2xx race. */
    protected int state() throws Exception {
        int screen = ((Integer) get(canvas, "screenState")).intValue();
        // menuState counts only on screen 1, so a race on screen 2 is always 200.
        return screen == 1 ? 100 + ((Integer) get(canvas, "menuState")).intValue() : screen * 100;
    }

    protected GameConfig save() {
        return RallyCanvas.getSave(canvas);
    }

    protected void frame() {
        canvas.paint(g);
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Paints until the state is reached (the loader threads run on their own), else fails. */
    protected void until(int wanted) throws Exception {
        // This allows at least 2000 frames with 1 ms sleeps, giving the loaders about 2 s or more.
        for (int i = 0; i < 2000 && state() != wanted; i++) {
            frame();
            Thread.sleep(1);
        }
        assertEquals(wanted, state());
    }

    /** Holds the key down, painting, until the screen consumes it, then lets it go. */
    protected void press(int key) {
        canvas.keyPressed(key);
        // Waits until both held and tapped bits are clear, with a cap of 200 frames in case a
        // screen ignores the key.
        for (int i = 0; i < 200 && (canvas.getKeyStates() | canvas.getPressedKeys()) != 0; i++) {
            frame();
        }
        canvas.keyReleased(key);
        // Drops the tap kept for the frame, so the next frame does not act on it again.
        canvas.clearKeys();
        frame();
    }

    protected void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Boots a fresh install to the main menu: loading, language (English), sound off, hints
     * off, logos, title, name entry with the offered name, greeting.
     */
    protected void bootToMainMenu() throws Exception {
        start();
        until(127);
        press(LSK);
        until(100);
        // DOWN then LSK picks the second answer, which is off, on the sound and hints questions.
        press(DOWN);
        press(LSK);
        assertEquals(128, state());
        press(DOWN);
        press(LSK);
        skipLogos();
        press(FIRE);
        assertEquals(119, state());
        // The offered name is shown on this frame before LSK accepts it.
        frame();
        press(LSK);
        assertEquals(120, state());
        press(LSK);
        assertEquals(101, state());
    }

    /** The publisher and studio logos wait 3.5 s and 3 s from their first frame. */
    protected void skipLogos() throws Exception {
        // Zeroing timerStart after a logo's first frame makes its wait look over on the next
        // frame. Four rounds cover both logos.
        for (int i = 0; i < 4 && state() != 121; i++) {
            frame();
            canvas.timerStart = 0L;
            frame();
        }
        assertEquals(121, state());
    }

    /** Main menu wheel: moves down to the entry and opens it. */
    protected void openMainItem(int item) throws Exception {
        press(DOWN, item);
        // The wheel starts at entry 0, so the index equals the number of DOWN presses.
        assertEquals(item, canvas.currentIndex);
        press(LSK);
        // Paints up to 5 frames while the main menu is still the state.
        for (int i = 0; i < 5 && state() == 101; i++) {
            frame();
        }
        frame();
    }

    /** From the main menu: the mode's car select, the coupe (the first car is locked). */
    protected void pickCoupe(int mode) throws Exception {
        openMainItem(mode);
        assertEquals(103, state());
        // RIGHT moves from the locked first car to the coupe.
        press(RIGHT);
        press(LSK);
    }

    /**
     * Loads the race (ten steps), waits out the "press any key" screen, and starts racing.
     */
    protected void goRacing() throws Exception {
        until(200);
        // Keeps FIRE held until stateTimer reaches 200, for at most 200 frames.
        for (int i = 0; i < 200 && ((Integer) get(canvas, "stateTimer")).intValue() < 200; i++) {
            canvas.keyPressed(FIRE);
            frame();
        }
        canvas.keyReleased(FIRE);
        canvas.clearKeys();
        assertTrue(((Integer) get(canvas, "stateTimer")).intValue() >= 200);
    }

    /**
     * Races until the canvas leaves the race (for the results) or the simulated time runs out:
     * each frame steps the race by 100 ms with the keys held on the canvas, then paints, which
     * also runs the race screen's own clock. The car accelerates by itself and the road's
     * edges keep it on the track.
     */
    protected void drive(int seconds) throws Exception {
        for (int t = 0; t < seconds * 10 && state() == 200; t++) {
            // Two 50 ms ticks make 100 ms per frame, so drive(600) simulates at most 600 s.
            canvas.currentRace.tick(50, canvas.getKeyStates());
            canvas.currentRace.tick(50, canvas.getKeyStates());
            frame();
        }
        frame();
    }
}
