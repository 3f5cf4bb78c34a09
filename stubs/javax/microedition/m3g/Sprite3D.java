// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    /**
     * Ignored; real M3G rejects a null image.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setImage(Image2D image) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }
}
