// Fixed-point vector with 20 fractional bits.
public final class Vec3 {

    public long x;
    public long y;
    public long z;

    /**
     * Scratch objects shared by every Vec3, so rotateY, distance and cross calls that run nested
     * or at the same time overwrite each other's intermediates.
     */
    private static Vec2 rotHelper = new Vec2();
    private static Vec3 scratchDiff = new Vec3();
    private static Vec3 scratchCross = new Vec3();

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void set(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Rotates x and z as a 2D point through Vec2.rotate and leaves y unchanged; z travels through
     * the helper's y.
     */
    public final void rotateY(long angle) {
        rotHelper.setXY(this.x, this.z);
        rotHelper.rotate(angle);
        this.x = rotHelper.x;
        this.z = rotHelper.y;
    }

    /**
     * Scales the vector to unit length, 1<<20, and leaves a zero vector unchanged. With x = 3<<20,
     * z = 4<<20 and length 5<<20, x becomes (3<<40)/(5<<20) = 629145, about 0.6.
     */
    public final void normalize() {
        long len = this.length();
        if (len == 0L) {
            return;
        }

        long ax = this.x < 0L ? -this.x : this.x;
        long az = this.z < 0L ? -this.z : this.z;
        long ay = this.y < 0L ? -this.y : this.y;
        long maxXZ = ax > az ? ax : az;
        long maxComp = maxXZ > ay ? maxXZ : ay;

        // Above 2^43, a component shifted left by 20 would pass 2^63, so the divisor is shifted
        // down instead, dropping the low 20 bits of len.
        if (maxComp > 8796093022208L) {
            this.x = this.x / (len >> 20);
            this.z = this.z / (len >> 20);
            this.y = this.y / (len >> 20);
        } else {
            long sx = this.x << 20;
            long sz = this.z << 20;
            long sy = this.y << 20;
            this.x = sx / len;
            this.z = sz / len;
            this.y = sy / len;
        }
    }

    /**
     * For any non-negative sum the first branch runs. Each component is divided by shift so that
     * their absolute values sum below 2^31, which keeps the sum of squares below 2^62, and the
     * root is then multiplied back by shift. Below 2^31, shift is 1; at sum = 3·2^31, shift is 4.
     */
    public final long length() {
        long ax = this.x < 0L ? -this.x : this.x;
        long az = this.z < 0L ? -this.z : this.z;
        long ay = this.y < 0L ? -this.y : this.y;
        long sum = ax + az + ay;

        if (sum > -2147483648L) {
            long shift = (sum >> 31) + 1L;
            long nx = this.x / shift;
            long nz = this.z / shift;
            long ny = this.y / shift;
            long dotSum = nx * nx + nz * nz + ny * ny;
            return FixedMath.sqrt(dotSum) * shift;
        }

        long dotSum = this.x * this.x + this.z * this.z + this.y * this.y;
        return FixedMath.sqrt(dotSum);
    }

    /**
     * The raw sum of squares carries 40 fractional bits, so it is shifted right by 20 and then
     * multiplied by shift squared to undo the scaling. For x = 1<<20 and y = z = 0, dotSum is 2^40
     * and the result is 1<<20.
     */
    public final long lengthSquared() {
        long ax = this.x < 0L ? -this.x : this.x;
        long az = this.z < 0L ? -this.z : this.z;
        long ay = this.y < 0L ? -this.y : this.y;
        long sum = ax + az + ay;

        if (sum > -2147483648L) {
            long shift = (sum >> 31) + 1L;
            long nx = this.x / shift;
            long nz = this.z / shift;
            long ny = this.y / shift;
            long dotSum = nx * nx + nz * nz + ny * ny;
            return (dotSum >> 20) * shift * shift;
        }

        long result = (this.x * this.x + this.z * this.z + this.y * this.y) >> 20;
        return result;
    }

    /**
     * Both methods use the shared scratchDiff and compute other minus this; the sign has no effect
     * on either result.
     */
    public final long distance(Vec3 other) {
        scratchDiff.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return scratchDiff.length();
    }

    public final long distanceSquared(Vec3 other) {
        scratchDiff.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return scratchDiff.lengthSquared();
    }

    public final void setLength(long length) {
        long current = this.length();
        if (current == 0L) {
            return;
        }
        // ratio is target over current in 20-bit fixed point. With current = 2<<20 and length =
        // 1<<20 it is 1<<19, which halves each component.
        long ratio = (length << 20) / current;
        this.x = (this.x * ratio) >> 20;
        this.y = (this.y * ratio) >> 20;
        this.z = (this.z * ratio) >> 20;
    }

    /**
     * s is a 20-bit fixed factor; in the shift form, s = 1<<20 leaves the components unchanged.
     */
    public final void scale(long s) {
        long ax = this.x < 0L ? -this.x : this.x;
        long ay = this.y < 0L ? -this.y : this.y;
        long az = this.z < 0L ? -this.z : this.z;
        long sum = ax + ay + az + (s < 0L ? -s : s);

        if (sum > -2147483648L) {
            this.x = FixedMath.mul(this.x, s);
            this.y = FixedMath.mul(this.y, s);
            this.z = FixedMath.mul(this.z, s);
        } else {
            this.x = this.x * s;
            this.y = this.y * s;
            this.z = this.z * s;
            this.x = this.x >> 20;
            this.y = this.y >> 20;
            this.z = this.z >> 20;
        }
    }

    /**
     * The second form sums the raw products, which carry 40 fractional bits, and shifts once to
     * return to 20-bit fixed point.
     */
    public final long dot(Vec3 other) {
        long dot;
        long ax = this.x < 0L ? -this.x : this.x;
        long ay = this.y < 0L ? -this.y : this.y;
        long az = this.z < 0L ? -this.z : this.z;
        long bx = other.x < 0L ? -other.x : other.x;
        long by = other.y < 0L ? -other.y : other.y;
        long bz = other.z < 0L ? -other.z : other.z;
        long sum = ax + ay + az + bx + by + bz;

        if (sum > -2147483648L) {
            long xx = FixedMath.mul(this.x, other.x);
            long yy = FixedMath.mul(this.y, other.y);
            long zz = FixedMath.mul(this.z, other.z);
            dot = xx + yy + zz;
        } else {
            dot = (this.x * other.x + this.y * other.y + this.z * other.z) >> 20;
        }

        return dot;
    }

    public final void add(Vec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    public final void subtract(Vec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    // Returns a shared scratch vector that is overwritten by the next call.
    public final Vec3 cross(Vec3 other) {
        long rx, ry, rz;

        long ax = this.x < 0L ? -this.x : this.x;
        long ay = this.y < 0L ? -this.y : this.y;
        long az = this.z < 0L ? -this.z : this.z;
        long bx = other.x < 0L ? -other.x : other.x;
        long by = other.y < 0L ? -other.y : other.y;
        long bz = other.z < 0L ? -other.z : other.z;
        long sum = ax + ay + az + bx + by + bz;

        if (sum > -2147483648L) {
            // Right-handed a×b: for the x axis times the y axis, rz = x·y' − y·x' gives
            // (1<<20)(1<<20)>>20 = 1<<20 in the shift form, which is the z axis.
            rx = FixedMath.mul(this.y, other.z) - FixedMath.mul(this.z, other.y);
            ry = FixedMath.mul(this.z, other.x) - FixedMath.mul(this.x, other.z);
            rz = FixedMath.mul(this.x, other.y) - FixedMath.mul(this.y, other.x);
            scratchCross.set(rx, ry, rz);
            return scratchCross;
        } else {
            rx = (this.y * other.z - this.z * other.y) >> 20;
            ry = (this.z * other.x - this.x * other.z) >> 20;
            rz = (this.x * other.y - this.y * other.x) >> 20;
            scratchCross.set(rx, ry, rz);
            return scratchCross;
        }
    }
}
