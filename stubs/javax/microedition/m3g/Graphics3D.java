// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    /** Needs no display: the target is only given at bindTarget. */
    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Binds to the lcdui Graphics; binding again while bound just replaces the target. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        // A target that is not a Graphics throws ClassCastException here, while real M3G throws
        // IllegalArgumentException and also accepts Image2D.
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** Fills the target clip with the background colour when colour clearing is on; draws no image. */
    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("not bound");
        }
        if (background == null || background.colorClear) {
            int old = target.getColor();
            target.setColor(background == null ? 0 : background.color & 0xFFFFFF);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
            target.setColor(old);
        }
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /** Draws nothing. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
    }
}
