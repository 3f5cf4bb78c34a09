// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }
}
