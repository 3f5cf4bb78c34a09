/*
 * Checks the renderer's state handling against the rig's Graphics g. After a reset, scene slots
 * refill from index 0. A renderScene call that throws still leaves Graphics3D unbound. A mini-map
 * with no overlay image draws without throwing.
 */
import javax.microedition.m3g.Graphics3D;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * The scene's draw slots, the frame's bound target and the HUD's map.
 */
public class RenderingTest extends GameRig {

    @Test
    public void meshesAddedAgainAfterAResetAreDrawn() {
        SceneState scene = new SceneState();
        MeshSet mesh = new MeshSet(new short[9], new short[6], ImageLoader.load("/effects"));
        scene.addSlot(mesh);
        scene.reset();
        scene.addSlot(mesh);
        assertSame(mesh, scene.slots[0]);
        assertEquals(1, scene.visibleCount);
    }

    @Test
    public void aFrameThatThrowsStillReleasesTheTarget() {
        SceneState scene = new SceneState();
        // The sky's name changed but its image did not load.
        SceneRenderer.backgroundKey = "/sky_hills.png";
        scene.backgroundName = "/sky_canyon.png";
        try {
            SceneState.renderer.renderScene(g, scene);
            fail();
        } catch (NullPointerException expected) {
        } finally {
            // Cleared in finally so the static key cannot leak into later tests whichever way the
            // call ends.
            SceneRenderer.backgroundKey = null;
        }
        try {
            // The stub's clear throws IllegalStateException only while no target is bound, so
            // reaching the catch proves renderScene released its target despite the earlier
            // exception.
            Graphics3D.getInstance().clear(null);
            fail("the target is still bound");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void mapWithoutAnOverlayImageDrawsNone() {
        PauseMenu race = RaceRulesTest.race(1, 60);
        new MiniMap(race.track.points, race, 196, 4, 40, 40, 0).drawOverlay(g);
    }
}
