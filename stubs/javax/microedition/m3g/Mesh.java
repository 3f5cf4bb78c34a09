// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
// The game declares a Mesh field but never builds one, so this holds no geometry.
package javax.microedition.m3g;

public class Mesh extends Node {
    public int getSubmeshCount() {
        // Real M3G never returns zero here.
        return 0;
    }

    public VertexBuffer getVertexBuffer() {
        return null;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return null;
    }

    public Appearance getAppearance(int index) {
        return null;
    }
}
