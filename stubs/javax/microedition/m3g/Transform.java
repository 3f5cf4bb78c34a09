// Stands in for the phone's M3G (JSR-184) so the game builds and runs in MicroEmulator; it is not a renderer.
package javax.microedition.m3g;

/** A 4x4 matrix, row-major; postX multiplies on the right (M = M * X) as in JSR-184. */
public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        m = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        post(new float[]{1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        post(new float[]{sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    public void postMultiply(Transform transform) {
        post(transform.m);
    }

    private void post(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 16; i++) {
            for (int k = 0; k < 4; k++) {
                r[i] += m[(i & ~3) + k] * b[k * 4 + (i & 3)];
            }
        }
        m = r;
    }
}
