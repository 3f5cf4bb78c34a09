// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    /**
     * Ignored; real M3G range-checks all three.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }
}
