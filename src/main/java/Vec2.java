/**
 * Holds a 2D vector in fixed point with 20 fractional bits, where 1 << 20 means 1.0, so each
 * product is shifted right by 20. reflect, project and perpendicular return shared static scratch
 * vectors, and the next call overwrites them, so callers copy the result if they keep it.
 */
public final class Vec2 {

    public long x;
    public long y;
    private static Vec2 scratchA = new Vec2();
    private static Vec2 scratchB = new Vec2();

    public Vec2() {
        this.x = 0;
        this.y = 0;
    }

    public Vec2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 other) {
        this.y = other.y;
        this.x = other.x;
    }

    public final void setXY(long px, long py) {
        x = px;
        y = py;
    }

    public final void copyFrom(Vec2 other) {
        x = other.x;
        y = other.y;
    }

    public final void add(Vec2 other) {
        x += other.x;
        y += other.y;
    }

    public final void subtract(Vec2 other) {
        x -= other.x;
        y -= other.y;
    }

    public final long length() {
        long approx;
        // components are divided by (sum >> 31) + 1 before squaring to limit overflow
        if ((approx = Math.abs(x) + Math.abs(y)) > -2147483648L) {
            approx = (approx >> 31) + 1;
            long ux = x / approx;
            long uy = y / approx;
            return FixedMath.sqrt(ux * ux + uy * uy) * approx;
        }
        return FixedMath.sqrt(x * x + y * y);
    }

    public final long lengthSquared() {
        long approx;
        if ((approx = Math.abs(x) + Math.abs(y)) > -2147483648L) {
            approx = (approx >> 31) + 1;
            long ux = x / approx;
            long uy = y / approx;
            // Example: x 3 << 20 and y 4 << 20 give (9 + 16) << 40, shifted to 25 << 20 with
            // approx 1.
            return ((ux * ux + uy * uy) >> 20) * approx * approx;
        }
        return (x * x + y * y) >> 20;
    }

    public final long dot(Vec2 other) {
        if (Math.abs(x) + Math.abs(y) + Math.abs(other.x) + Math.abs(other.y) > -2147483648L) {
            return FixedMath.mul(x, other.x) + FixedMath.mul(y, other.y);
        }
        return (x * other.x + y * other.y) >> 20;
    }

    /**
     * Returns y*other.x - x*other.y; for this (1,0) and other (0,1) the result is negative one
     * unit.
     */
    public final long cross(Vec2 other) {
        if (Math.abs(x) + Math.abs(y) + Math.abs(other.x) + Math.abs(other.y) > -2147483648L) {
            return FixedMath.mul(y, other.x) - FixedMath.mul(x, other.y);
        }
        return (other.x * y - other.y * x) >> 20;
    }

    public final void normalize() {
        long len;
        // A zero vector is left unchanged.
        if ((len = length()) != 0) {
            long mag = Math.abs(x) > Math.abs(y) ? Math.abs(x) : Math.abs(y);
            // This is 2^43; shifting it left by 20 reaches 2^63.
            long sc = 8796093022208L;
            // large components would overflow when shifted left by 20
            if (mag > sc) {
                long nx = x;
                long ny = y;
                // Here len is at least mag, so len >> 20 is at least 2^23 and the divide cannot be
                // by zero.
                len >>= 20;
                x = nx / len;
                y = ny / len;
                return;
            }
            long nx = x << 20;
            long ny = y << 20;
            x = nx / len;
            y = ny / len;
        }
    }

    public final void setLength(long target) {
        long len;
        if ((len = length()) != 0) {
            // Factor is target / length in fixed point; a length of 5 << 20 and a target of 10 <<
            // 20 give 2 << 20, doubling each component.
            long fx = target << 20;
            len = fx / len;
            x = this.x * len >> 20;
            y = this.y * len >> 20;
        }
    }

    public final void scale(long s) {
        long ss = s;
        x = x * ss >> 20;
        y = y * ss >> 20;
    }

    /**
     * Same result as scale, but multiplies through FixedMath.mul under the size test.
     */
    public final void scaleChecked(long s) {
        if (Math.abs(x) + Math.abs(y) + Math.abs(s) > -2147483648L) {
            x = FixedMath.mul(x, s);
            y = FixedMath.mul(y, s);
            return;
        }
        x = x * s >> 20;
        y = y * s >> 20;
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    public final void rotate(long angle) {
        if (angle == 0) {
            return;
        }
        // degrees to fixed-point radians
        long ang = -angle * 18301 >> 20;
        long sin = -FixedMath.sin(ang);
        long cos = FixedMath.cos(ang);
        // With sin equal to sin(angle), this turns the vector the opposite way to rotateBy for the
        // same angle.
        long nx = (x * cos + y * sin) >> 20;
        long ny = (x * -sin + y * cos) >> 20;
        x = nx;
        y = ny;
    }

    public final void rotateBy(long cos, long sin) {
        // Skips the identity rotation, where cos is 1.0 and sin is 0.
        if (sin == 0 && cos == 0x100000) {
            return;
        }
        long nx = (x * cos + y * -sin) >> 20;
        long ny = (x * sin + y * cos) >> 20;
        x = nx;
        y = ny;
    }

    public final Vec2 reflect(Vec2 normal) {
        scratchA.copyFrom(normal);
        scratchA.normalize();
        long proj = dot(scratchA);
        scratchA.scaleChecked(proj);
        return scratchA;
    }

    public final Vec2 project(Vec2 onto) {
        scratchA.copyFrom(onto);
        // The dot product is not divided by the length of onto, so this is the true projection
        // only when onto has unit length.
        long proj = dot(scratchA);
        scratchA.scale(proj);
        return scratchA;
    }

    public final Vec2 perpendicular() {
        // Rotates a quarter turn, so (1,0) becomes (0,-1).
        scratchB.setXY(y, -x);
        return scratchB;
    }
}
