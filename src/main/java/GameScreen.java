/*
 * Drives a fixed-size full-screen MIDP game canvas. run loops until stop clears the running flag,
 * repainting through the subclass's render hook each pass, then calls cleanup and tells the MIDlet
 * it is destroyed. Key events are folded into three static bit masks by handleKey, which the loop
 * calls again after each frame to drop keys released during it. hideNotify pauses the game and
 * silences SoundPlayer, and the next key press resumes it. All state is static, so every instance
 * shares it, and vibrate uses the MIDlet given to the constructor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends GameCanvas implements Runnable {

    public static boolean ready = false;

    /**
     * One bit per key, set on press. It is cleared only in the end-of-frame pass for keys whose
     * release was seen, so a tap shorter than a frame still shows up for one render.
     */
    private static int pressedKeys;
    /**
     * Keys released since the last end-of-frame pass; used only to clear pressedKeys there.
     */
    private static int releasedKeys;
    /**
     * Held-state mask, set on press and cleared on release. It uses the state bits, so a digit key
     * and its matching game action share a bit.
     */
    private static int keyStates;

    public static int width = 240;
    public static int height = 320;

    private static boolean running;
    public static MIDlet midlet;

    public static boolean soundWasOn;
    public static boolean paused;
    public static boolean hideLocked;
    public static boolean vibrationOn = true;
    public static boolean soundEnabled = true;
    public static boolean musicPlaying;

    public GameScreen(MIDlet app) {
        super(false);
        setFullScreenMode(true);
        width = 240;
        height = 320;
        running = true;
        midlet = app;
        Display.getDisplay(app);
    }

    /**
     * Each frame paints synchronously via serviceRepaints before the end-of-frame key pass, so
     * render still sees this frame's releases in pressedKeys. Exceptions from a frame are
     * swallowed and the loop goes on. While paused, each pass only forces sound off and sleeps
     * about 30 ms.
     */
    public final void run() {
        while (running) {
            if (paused) {
                soundEnabled = false;
                SoundPlayer.stopCurrent();
                try {
                    Thread.yield();
                    Thread.sleep(30L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    handleKey(0, 0, 3);
                } catch (Exception localException) {
                }
            }
        }
        this.cleanup();
        midlet.notifyDestroyed();
    }

    public final void keyPressed(int keyCode) {
        // Key code -10 is dropped before any pause handling, so it neither resumes the game nor
        // reaches handleKey.
        if (keyCode == -10) {
            return;
        }

        // A press while paused is consumed to resume and is not passed on as input; sound comes
        // back only if hideNotify recorded it as on.
        if (paused) {
            if (soundWasOn) {
                soundWasOn = false;
                SoundPlayer.setPaused(false);
                soundEnabled = true;
                musicPlaying = false;
            }
            paused = false;
            return;
        }

        int gameAction = 0;
        // If getGameAction throws, the action stays 0 and only the raw key code is used.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception localException) {
        }

        handleKey(keyCode, gameAction, 1);
    }

    public final void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception localException) {
        }

        handleKey(keyCode, gameAction, 2);
    }

    public final int getKeyStates() {
        return keyStates;
    }

    public final int getPressedKeys() {
        return pressedKeys;
    }

    /**
     * Resets all three masks, so keys still held down read as up until pressed again.
     */
    public final void clearKeys() {
        pressedKeys = 0;
        releasedKeys = 0;
        keyStates = 0;
    }

    // type: 1 = key pressed, 2 = key released, 3 = end of frame (drop released keys)
    private final void handleKey(int keyCode, int gameAction, int type) {
        int key = 0;
        int state = 0;

        // Codes 48 to 57, 42 and 35 are the MIDP number, star and pound keys, and each gets its
        // own key bit. Digits 2, 4, 5, 6 and 8 take the state bits of UP, LEFT, FIRE, RIGHT and
        // DOWN below, so in keyStates they act like the direction keys.
        switch (keyCode) {
            case 48: key = 0x1; state = 0x1; break;
            case 49: key = 0x2; state = 0x2; break;
            case 50: key = 0x4; state = 0x1000; break;
            case 51: key = 0x8; state = 0x8; break;
            case 52: key = 0x10; state = 0x4000; break;
            case 53: key = 0x20; state = 0x10000; break;
            case 54: key = 0x40; state = 0x8000; break;
            case 55: key = 0x80; state = 0x80; break;
            case 56: key = 0x100; state = 0x2000; break;
            case 57: key = 0x200; state = 0x200; break;
            case 42: key = 0x400; state = 0x400; break;
            case 35: key = 0x800; state = 0x800; break;
            case -6: key = 0x400000; state = 0x400000; break;
            case -7: key = 0x800000; state = 0x800000; break;
            case -8: key = 0x1000000; state = 0x1000000; break;
        }

        // Game actions are tried only when the raw code matched nothing, using the Canvas values
        // UP=1, LEFT=2, RIGHT=5, DOWN=6, FIRE=8 and GAME_A to GAME_D = 9 to 12; here key and state
        // bits are equal.
        if (key == 0 && gameAction != 0) {
            switch (gameAction) {
                case 1: key = 0x1000; state = 0x1000; break;
                case 2: key = 0x4000; state = 0x4000; break;
                case 5: key = 0x8000; state = 0x8000; break;
                case 6: key = 0x2000; state = 0x2000; break;
                case 8: key = 0x10000; state = 0x10000; break;
                case 9: key = 0x20000; state = 0x20000; break;
                case 10: key = 0x40000; state = 0x40000; break;
                case 11: key = 0x80000; state = 0x80000; break;
                case 12: key = 0x100000; state = 0x100000; break;
            }
        }

        switch (type) {
            case 1:
                pressedKeys |= key;
                if (state != 0) {
                    keyStates |= state;
                }
                break;
            case 2:
                releasedKeys |= key;
                if (state != 0) {
                    keyStates &= ~state;
                }
                break;
            // The loop passes code 0 and action 0, which map to nothing, so only this mask update
            // runs.
            case 3:
                pressedKeys &= ~releasedKeys;
                releasedKeys = 0;
                break;
        }
    }

    public void cleanup() {
    }

    /**
     * Reports the fixed 240×320 size held in the static fields, not the canvas's measured size.
     */
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        render(g);
    }

    public void render(Graphics g) {
    }

    /**
     * The loop ends only after its current pass; cleanup and notifyDestroyed then run on the
     * loop's thread.
     */
    public final void stop() {
        running = false;
        SoundPlayer.stopAll();
    }

    /**
     * Showing the canvas while still paused keeps sound off, and resuming waits for a key press.
     */
    public void showNotify() {
        if (paused) {
            soundEnabled = false;
            SoundPlayer.stopCurrent();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void hideNotify() {
        // hideLocked skips the pause and the soundWasOn capture, but the SoundPlayer shutdown
        // after this block runs on every call.
        if (!hideLocked) {
            paused = true;
            if (soundEnabled) {
                soundWasOn = true;
            }
            soundEnabled = false;
            SoundPlayer.stopCurrent();
            try {
                Thread.sleep(35L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        SoundPlayer.setPaused(true);
        SoundPlayer.stopCurrent();
        SoundPlayer.stopAll();
        musicPlaying = false;
    }

    /**
     * Needs midlet set by the constructor. Failures are ignored, and with vibrationOn false
     * nothing happens.
     */
    public static final void vibrate(int duration) {
        if (vibrationOn) {
            try {
                Display.getDisplay(midlet).vibrate(duration);
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Dropped silently whenever sound is off, which includes the whole time the game is paused.
     */
    public static final void playSound(String filename, String type, boolean loop) {
        if (soundEnabled) {
            SoundPlayer.playAsync(filename, type, loop);
        }
    }
}
