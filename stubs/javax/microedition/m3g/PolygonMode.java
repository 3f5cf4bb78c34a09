// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;

    /**
     * Ignored; real M3G rejects unknown modes.
     */
    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
