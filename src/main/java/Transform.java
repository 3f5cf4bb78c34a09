/**
 * 3D affine transformation matrix in 20-bit fixed point.
 * <p>
 * Rows:
 * <pre>
 *   [m00 m01 m02 m03]
 *   [m10 m11 m12 m13]
 *   [m20 m21 m22 m23]
 * </pre>
 * The last column holds the translation.
 */
public final class Transform {

    /**
     * Values use 20 fractional bits, so 0x100000 is 1.0; each product of two entries carries 40
     * fractional bits until the >> 20 that follows it, and overflows the long if that wider
     * product exceeds its range.
     */
    public long m00; public long m01; public long m02; public long m03;
    public long m10; public long m11; public long m12; public long m13;
    public long m20; public long m21; public long m22; public long m23;

    static {
        new Vec3();
        new Transform();
    }

    /**
     * Fields start at zero, so setting the diagonal to 1.0 leaves an identity transform with no
     * translation.
     */
    public Transform() {
        m00 = 0x100000L;
        m11 = 0x100000L;
        m22 = 0x100000L;
    }

    /**
     * Reads twelve values row by row, each row ending with its translation; v needs at least 12
     * elements.
     */
    public final void setFromArray(long[] v) {
        m00 = v[0];
        m01 = v[1];
        m02 = v[2];
        m03 = v[3];
        m10 = v[4];
        m11 = v[5];
        m12 = v[6];
        m13 = v[7];
        m20 = v[8];
        m21 = v[9];
        m22 = v[10];
        m23 = v[11];
    }

    public final void copyFrom(Transform srcMatrix) {
        m00 = srcMatrix.m00;
        m01 = srcMatrix.m01;
        m02 = srcMatrix.m02;
        m03 = srcMatrix.m03;
        m10 = srcMatrix.m10;
        m11 = srcMatrix.m11;
        m12 = srcMatrix.m12;
        m13 = srcMatrix.m13;
        m20 = srcMatrix.m20;
        m21 = srcMatrix.m21;
        m22 = srcMatrix.m22;
        m23 = srcMatrix.m23;
    }

    /**
     * The argument goes through FixedMath.cos and FixedMath.sin negated, but unlike rotateY,
     * rotateZ and rotateAxis the terms below turn by the angle in the sense of its sign; the car's
     * wheel spin and landing pitch are passed with their signs set for this.
     */
    public final void rotateX(long sinRef) {
        // Each rotation evaluates cos and sin of the negated argument; as cos is even only the
        // sine's sign is affected.
        long cosRef = FixedMath.cos(-sinRef);
        long sinRef0 = FixedMath.sin(-sinRef);

        // Only rows 1 and 2 change, premultiplying by a turn about X; the translation column goes
        // through the same turn, so an offset already in the matrix rotates too.
        long rotM10 = (m10 * cosRef + m20 * sinRef0) >> 20;
        long rotM11 = (m11 * cosRef + m21 * sinRef0) >> 20;
        long rotM12 = (m12 * cosRef + m22 * sinRef0) >> 20;
        long rotM13 = (m13 * cosRef + m23 * sinRef0) >> 20;

        long rotM20 = (m20 * cosRef - m10 * sinRef0) >> 20;
        long rotM21 = (m21 * cosRef - m11 * sinRef0) >> 20;
        long rotM22 = (m22 * cosRef - m12 * sinRef0) >> 20;
        long rotM23 = (m23 * cosRef - m13 * sinRef0) >> 20;
        // All new values are computed into locals before any field is written, so every product
        // uses the old rows.
        m10 = rotM10;
        m11 = rotM11;
        m12 = rotM12;
        m13 = rotM13;
        m20 = rotM20;
        m21 = rotM21;
        m22 = rotM22;
        m23 = rotM23;
    }

    public final void rotateY(long sinRef) {
        long cosRef = FixedMath.cos(-sinRef);
        long sinRef0 = FixedMath.sin(-sinRef);

        // Rows 0 and 2 are combined for a turn about Y and row 1 is untouched; the locals named
        // rotM1x hold the new row 0.
        long rotM10 = (m00 * cosRef + m20 * sinRef0) >> 20;
        long rotM11 = (m01 * cosRef + m21 * sinRef0) >> 20;
        long rotM12 = (m02 * cosRef + m22 * sinRef0) >> 20;
        long rotM13 = (m03 * cosRef + m23 * sinRef0) >> 20;

        long rotM20 = (m20 * cosRef - m00 * sinRef0) >> 20;
        long rotM21 = (m21 * cosRef - m01 * sinRef0) >> 20;
        long rotM22 = (m22 * cosRef - m02 * sinRef0) >> 20;
        long rotM23 = (m23 * cosRef - m03 * sinRef0) >> 20;
        m00 = rotM10;
        m01 = rotM11;
        m02 = rotM12;
        m03 = rotM13;
        m20 = rotM20;
        m21 = rotM21;
        m22 = rotM22;
        m23 = rotM23;
    }

    /**
     * Gives the same result as rotateY by half a turn (cos -1, sin 0) without calling the
     * trigonometry: rows 0 and 2 are negated.
     */
    public final void rotateY180() {
        m00 = -m00;
        m01 = -m01;
        m02 = -m02;
        m03 = -m03;

        m20 = -m20;
        m21 = -m21;
        m22 = -m22;
        m23 = -m23;
    }

    public final void rotateZ(long sinRef) {
        long cosRef = FixedMath.cos(-sinRef);
        long sinRef0 = FixedMath.sin(-sinRef);

        // Rows 0 and 1 are combined for a turn about Z; row 2 is untouched.
        long rotM00 = (m00 * cosRef - m10 * sinRef0) >> 20;
        long rotM01 = (m01 * cosRef - m11 * sinRef0) >> 20;
        long rotM02 = (m02 * cosRef - m12 * sinRef0) >> 20;
        long rotM03 = (m03 * cosRef - m13 * sinRef0) >> 20;

        long rotM10 = (m10 * cosRef + m00 * sinRef0) >> 20;
        long rotM11 = (m11 * cosRef + m01 * sinRef0) >> 20;
        long rotM12 = (m12 * cosRef + m02 * sinRef0) >> 20;
        long rotM13 = (m13 * cosRef + m03 * sinRef0) >> 20;
        m00 = rotM00;
        m01 = rotM01;
        m02 = rotM02;
        m03 = rotM03;
        m10 = rotM10;
        m11 = rotM11;
        m12 = rotM12;
        m13 = rotM13;
    }

    /**
     * With dirY zero the call changes nothing and the old matrix stays as it was.
     */
    public final void setShadowProjection(long dirX, long dirY, long dirZ, long planeY) {
        if (dirY != 0) {
            // The half extents are shifted up 20 bits before dividing, so the ratio keeps 20
            // fractional bits; dirX 2.0 over dirY 4.0 gives 0x80000 (0.5).
            long scaleX = (dirX << 20) / dirY;
            long scaleY = (dirZ << 20) / dirY;

            // The resulting matrix maps (x, y, z) to (x + scaleX(planeY - y), planeY, z +
            // scaleY(planeY - y)), flattening every point onto height planeY along the direction;
            // with scaleX 0.5 and planeY 0, a point at y = 2.0 lands 1.0 lower in x.
            m00 = 0x100000L;
            m10 = 0x00000L;
            m20 = 0x00000L;

            m01 = -scaleX;
            m11 = 0x00000L;
            m21 = -scaleY;

            m02 = 0x00000L;
            m12 = 0x00000L;
            m22 = 0x100000L;

            // The plane height is scaled by the same ratio so that the first and third rows
            // line up with m13.
            m03 = (scaleX * planeY) >> 20;
            m13 = planeY;
            m23 = (scaleY * planeY) >> 20;
        }
    }

    /**
     * Builds the axis-angle rotation R from an axis given in 20-bit fixed point and premultiplies
     * this matrix by it, translation column included; an axis that is not unit length gives a
     * matrix that is not a pure rotation.
     */
    public final void rotateAxis(long sinRef, long ax, long ay, long az) {
        long cosRef = FixedMath.cos(-sinRef);
        long sinRef0 = FixedMath.sin(-sinRef);
        long oneMinusCos = 0x100000L - cosRef;

        long axax = (ax * ax) >> 20;
        long ayay = (ay * ay) >> 20;
        long azaz = (az * az) >> 20;
        long axay = (ax * ay) >> 20;
        long axaz = (ax * az) >> 20;
        long ayaz = (ay * az) >> 20;

        long rotR00 = axax + (((0x100000L - axax) * cosRef) >> 20);
        // The shift binds looser than the minus, so both 40-bit products are summed before a
        // single shift. With axis (0, 0, 0x100000) the rows come out as cos, -sin, 0 and sin, cos,
        // 0, the same as rotateZ.
        long rotR01 = axay * oneMinusCos - az * sinRef0 >> 20;
        long rotR02 = axaz * oneMinusCos + ay * sinRef0 >> 20;
        long rotR10 = axay * oneMinusCos + az * sinRef0 >> 20;
        long rotR11 = ayay + (((0x100000L - ayay) * cosRef) >> 20);
        long rotR12 = ayaz * oneMinusCos - ax * sinRef0 >> 20;
        long rotR20 = axaz * oneMinusCos - ay * sinRef0 >> 20;
        long rotR21 = ayaz * oneMinusCos + ax * sinRef0 >> 20;
        long rotR22 = azaz + (((0x100000L - azaz) * cosRef) >> 20);

        long rotM00 = (rotR00 * m00 + rotR01 * m10 + rotR02 * m20) >> 20;
        long rotM01 = (rotR00 * m01 + rotR01 * m11 + rotR02 * m21) >> 20;
        long rotM02 = (rotR00 * m02 + rotR01 * m12 + rotR02 * m22) >> 20;
        long rotM03 = (rotR00 * m03 + rotR01 * m13 + rotR02 * m23) >> 20;

        long rotM10 = (rotR10 * m00 + rotR11 * m10 + rotR12 * m20) >> 20;
        long rotM11 = (rotR10 * m01 + rotR11 * m11 + rotR12 * m21) >> 20;
        long rotM12 = (rotR10 * m02 + rotR11 * m12 + rotR12 * m22) >> 20;
        long rotM13 = (rotR10 * m03 + rotR11 * m13 + rotR12 * m23) >> 20;

        long rotM20 = (rotR20 * m00 + rotR21 * m10 + rotR22 * m20) >> 20;
        long rotM21 = (rotR20 * m01 + rotR21 * m11 + rotR22 * m21) >> 20;
        long rotM22 = (rotR20 * m02 + rotR21 * m12 + rotR22 * m22) >> 20;
        long rotM23 = (rotR20 * m03 + rotR21 * m13 + rotR22 * m23) >> 20;
        m00 = rotM00;
        m01 = rotM01;
        m02 = rotM02;
        m03 = rotM03;
        m10 = rotM10;
        m11 = rotM11;
        m12 = rotM12;
        m13 = rotM13;
        m20 = rotM20;
        m21 = rotM21;
        m22 = rotM22;
        m23 = rotM23;
    }

    /**
     * Computes src times this and then adds src's translation, so the result applies this
     * transform first and src second: after a.multiplyBy(b), a maps points through a's old
     * transform and then through b.
     */
    public final void multiplyBy(Transform srcMatrix) {
        long rotM00 = (srcMatrix.m00 * m00 + srcMatrix.m01 * m10
                + srcMatrix.m02 * m20) >> 20;
        long rotM01 = (srcMatrix.m00 * m01 + srcMatrix.m01 * m11
                + srcMatrix.m02 * m21) >> 20;
        long rotM02 = (srcMatrix.m00 * m02 + srcMatrix.m01 * m12
                + srcMatrix.m02 * m22) >> 20;
        long rotM03 = (srcMatrix.m00 * m03 + srcMatrix.m01 * m13
                + srcMatrix.m02 * m23) >> 20;
        // src's translation is added after the rotation part, so it is not turned by it.
        rotM03 += srcMatrix.m03;

        long rotM10 = (srcMatrix.m10 * m00 + srcMatrix.m11 * m10
                + srcMatrix.m12 * m20) >> 20;
        long rotM11 = (srcMatrix.m10 * m01 + srcMatrix.m11 * m11
                + srcMatrix.m12 * m21) >> 20;
        long rotM12 = (srcMatrix.m10 * m02 + srcMatrix.m11 * m12
                + srcMatrix.m12 * m22) >> 20;
        long rotM13 = (srcMatrix.m10 * m03 + srcMatrix.m11 * m13
                + srcMatrix.m12 * m23) >> 20;
        rotM13 += srcMatrix.m13;

        long rotM20 = (srcMatrix.m20 * m00 + srcMatrix.m21 * m10
                + srcMatrix.m22 * m20) >> 20;
        long rotM21 = (srcMatrix.m20 * m01 + srcMatrix.m21 * m11
                + srcMatrix.m22 * m21) >> 20;
        long rotM22 = (srcMatrix.m20 * m02 + srcMatrix.m21 * m12
                + srcMatrix.m22 * m22) >> 20;
        long rotM23 = (srcMatrix.m20 * m03 + srcMatrix.m21 * m13
                + srcMatrix.m22 * m23) >> 20;
        rotM23 += srcMatrix.m23;
        m00 = rotM00;
        m01 = rotM01;
        m02 = rotM02;
        m03 = rotM03;
        m10 = rotM10;
        m11 = rotM11;
        m12 = rotM12;
        m13 = rotM13;
        m20 = rotM20;
        m21 = rotM21;
        m22 = rotM22;
        m23 = rotM23;
    }

    /**
     * Unlike the constructor this clears every off-diagonal entry and the translation, so it also
     * resets a matrix already in use.
     */
    public final void setIdentity() {
        m00 = 0x100000L;
        m11 = 0x100000L;
        m22 = 0x100000L;

        m10 = 0x00000L;
        m20 = 0x00000L;

        m01 = 0x00000L;
        m21 = 0x00000L;
        m02 = 0x00000L;
        m12 = 0x00000L;

        m03 = 0x00000L;
        m13 = 0x00000L;
        m23 = 0x00000L;
    }

    /**
     * Transforms v in place as a point, adding the translation; with identity rotation and m03 =
     * 0x200000, x grows by 2.0.
     */
    public final void transformVector(Vec3 v) {
        long vX = v.x;
        long vY = v.y;
        long vZ = v.z;

        long mX = (vX * m00 + vY * m01 + vZ * m02) >> 20;
        long mY = (vX * m10 + vY * m11 + vZ * m12) >> 20;
        long mZ = (vX * m20 + vY * m21 + vZ * m22) >> 20;
        mX += m03;
        mY += m13;
        mZ += m23;
        v.x = mX;
        v.y = mY;
        v.z = mZ;
    }

    /**
     * Prints raw fixed-point values, rows separated by semicolons, as
     * [m00,m01,m02,m03;m10,...;...].
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[").append(m00).append(",").append(m01).append(",")
                .append(m02).append(",").append(m03).append(";");
        buf.append(m10).append(",").append(m11).append(",").append(m12)
                .append(",").append(m13).append(";");
        buf.append(m20).append(",").append(m21).append(",").append(m22)
                .append(",").append(m23).append("]");
        return buf.toString();
    }
}
