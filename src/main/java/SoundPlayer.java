/*
 * Plays short audio cues through MMAPI players cached by resource name, allowing only one cue to
 * play at a time. playAsync() posts a request that a lazily started worker thread picks up every
 * 15 ms and passes to playNow(), which loads and prefetches the player on first use through
 * loadPlayer(). stopCurrent(), setPaused(), stopPlayer(), unload() and stopAll() stop, mute,
 * release or drop cached players. All state is static and shared by every caller.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

    /*
     * Is the player paused
     */
    private static boolean paused = false;

    /**
     * Cache of prefetched players keyed by resource name, filled by loadPlayer() and emptied by
     * unload() and stopAll().
     */
    private static Hashtable cuePlayers = new Hashtable();
    private static Thread thread;
    private static String pendingCue = null;
    private static String pendingType = null;
    private static boolean pendingLoop = false;
    private static VolumeControl volumeControl = null;
    /**
     * The player most recently started by playNow(), which stopCurrent() stops.
     */
    private static Player player;
    /*
     * Music volume, level range 0 - 100
     */
    private static int volumeLevel = 50;

    /*
     * Close the player
     */
    public static final void stopAll() {
        // The current player is stopped first; every cached player is then released and closed,
        // and the table is replaced so later cues are loaded again.
        stopCurrent();

        Enumeration value = cuePlayers.elements();
        while (value.hasMoreElements()) {
            Player m_player = (Player) value.nextElement();
            m_player.deallocate();
            m_player.close();
        }
        cuePlayers = new Hashtable();
        System.gc();
    }

    public static final void unload(String resourceId) {
        stopPlayer(resourceId);
        Player tempPlayer = (Player) cuePlayers.get(resourceId);
        if (tempPlayer != null) {
            tempPlayer.deallocate();
            tempPlayer.close();
        }
        cuePlayers.remove(resourceId);
    }

    public static final void stopPlayer(String resourceId) {
        Player tempPlayer = (Player) cuePlayers.get(resourceId);
        if (tempPlayer != null && tempPlayer.getState() != Player.CLOSED) {
            try {
                tempPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        while (true) {
            // The request is taken and cleared at each check, so one posted while a cue starts
            // waits for the next tick. Only the latest cue set within a 15 ms tick is played.
            String cue, type;
            boolean loop;
            synchronized (SoundPlayer.class) {
                cue = pendingCue;
                type = pendingType;
                loop = pendingLoop;
                pendingCue = null;
                pendingType = null;
            }
            if (cue != null && type != null) {
                playNow(cue, type, loop);
            }
            try {
                Thread.sleep(15);
            } catch (Exception e) {
            }
        }
    }

    public static final synchronized void playAsync(String cue, String type, boolean loop) {
        // The worker thread is created on the first request only; later requests just overwrite
        // the pending cue.
        if (thread == null) {
            thread = new Thread(new SoundPlayer());
            new Object();
            thread.start();
        }
        pendingCue = cue;
        pendingType = type;
        pendingLoop = loop;
    }

    public static final void playNow(String cue, String type, boolean loop) {
        // While paused, requests are dropped rather than queued.
        if (paused) {
            return;
        }

        // If any cached player is still playing, the new cue is dropped rather than interrupting
        // it.
        Enumeration value = cuePlayers.elements();
        while (value.hasMoreElements()) {
            Player m_player = (Player) value.nextElement();
            if (m_player.getState() == Player.STARTED) {
                return;
            }
        }

        Player tempPlayer = loadPlayer(cue, type);
        // Only a prefetched player is started; a cue that is stopped returns to the prefetched
        // state, so it can be replayed from the start after its media time is reset to 0.
        if (tempPlayer != null && tempPlayer.getState() == Player.PREFETCHED) {
            player = tempPlayer;
            // A looping cue is given a loop count of 65535; the volume is set again on every start
            // because stopCurrent() sets it to 0.
            player.setLoopCount(loop ? 65535 : 1);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volumeLevel);
            }
            try {
                player.setMediaTime(0);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static final synchronized void stopCurrent() {
        try {
            // Clearing the pending request keeps the worker from starting a cue that was posted
            // before the stop.
            pendingCue = null;
            pendingType = null;
            if (volumeControl != null) {
                volumeControl.setLevel(0);
            }
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public static final void setPaused(boolean muted) {
        // Repeated calls with the same value do nothing, and unpausing does not restart any cue.
        if (paused == muted) {
            return;
        }
        paused = muted;
        if (paused) {
            stopCurrent();
        }
    }

    private static Player loadPlayer(String filename, String type) {

        ByteArrayInputStream buffer = null;

        Player m_player = (Player) cuePlayers.get(filename);
        if (m_player == null) {
            try {
                buffer = new ByteArrayInputStream(ResourceLoader.loadBytes("/" + filename));
                m_player = Manager.createPlayer(buffer, type);
                // The player is cached under the name only once prefetched, so a failed cue is
                // loaded again next time. The caller receives that player, or null.
                buffer.close();
                m_player.prefetch();
                cuePlayers.put(filename, m_player);
            } catch (Exception ex) {
            }
        }
        return m_player;
    }
}
