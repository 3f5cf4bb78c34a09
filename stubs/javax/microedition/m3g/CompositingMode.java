// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    /**
     * Ignored; real M3G rejects unknown modes.
     */
    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setColorWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
