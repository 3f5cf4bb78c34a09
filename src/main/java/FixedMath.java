import java.util.Random;

/**
 * Static 20-bit fixed-point maths: 0x100000 is 1.0 and angles are radians in the same units.
 */
public final class FixedMath {

    private static final long ONE = 1048576L;
    private static final long HALF_PI = 1647099L;
    private static final long PI = 3294199L;
    private static final long TWO_PI = 6588397L;
    // fraction of 2*pi below the last bit of TWO_PI, in units of 2^-40
    private static final long TWO_PI_LOW = 332043L;

    private static final Random generator = new Random();

    /**
     * (a * b) >> 20 without overflow for world-sized values: a is split into its high and low 20
     * bits, and the low part times the low 20 bits of b is the only product that is shifted.
     */
    public static final long mul(long a, long b) {
        long aLow = a & 0xFFFFFL;
        // With a = aH*2^20 + aL and b = bH*2^20 + bL, (a*b) >> 20 = aH*b + aL*bH + (aL*bL >> 20).
        // aL*bL stays under 2^40, and only this last term loses bits.
        return (a >> 20) * b + aLow * (b >> 20) + (aLow * (b & 0xFFFFFL) >> 20);
    }

    /**
     * Integer root of the raw value, so the root of a 40-bit fixed-point square is in 20 bits.
     * Negative values give 0.
     */
    public static final long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = 0;
        // Starts at the highest power of four a long holds, then drops to the one at or below
        // value.
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Any angle is first reduced to [-pi/2, pi/2], then the Taylor series to x^11 is used.
     */
    public static final long sin(long angle) {
        long turns = angle / TWO_PI;
        // Subtracting turns * TWO_PI alone would leave an error that grows with the turn count.
        // The low part adds back the lost fraction, shifted from 2^-40 to 2^-20 units.
        angle -= turns * TWO_PI + (turns * TWO_PI_LOW >> 20);
        if (angle > PI) {
            angle -= TWO_PI;
        } else if (angle < -PI) {
            angle += TWO_PI;
        }
        if (angle > HALF_PI) {
            // sin(pi - x) = sin x keeps the series input within pi/2, where five terms are enough.
            angle = PI - angle;
        } else if (angle < -HALF_PI) {
            angle = -PI - angle;
        }
        long sq = angle * angle >> 20;
        long sum = ONE;
        for (int k = 5; k > 0; k--) {
            // Horner form from k = 5 down to 1 gives 1 - x^2/3! + x^4/5! - ... ; at k = 1 the
            // divisor is 2*3 = 6.
            sum = ONE - (sq * sum >> 20) / (2 * k * (2 * k + 1));
        }
        return angle * sum >> 20;
    }

    public static final long cos(long angle) {
        return sin(angle + HALF_PI);
    }

    public static final long tangent(long angle) {
        return (sin(angle) << 20) / cos(angle);
    }

    /**
     * The argument is clamped to [-1, 1]; the result is in [0, pi].
     */
    public static final long acos(long value) {
        if (value > ONE) {
            value = ONE;
        } else if (value < -ONE) {
            value = -ONE;
        }
        // 1 - v^2 in 40-bit units, whose root is the 20-bit sine. Example: value 0 gives
        // sqrt(2^40) = ONE, so atan2(ONE, 0) is pi/2.
        return atan2(sqrt((ONE << 20) - value * value), value);
    }

    /**
     * Angle of (x, y) in (-pi, pi], from the ratio of the smaller to the larger component, so
     * atan2(1, 0) is pi/2. (0, 0) gives 0.
     */
    public static final long atan2(long y, long x) {
        long ay = Math.abs(y);
        long ax = Math.abs(x);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        long small = Math.min(ax, ay);
        long large = Math.max(ax, ay);
        // Keeps small << 20 below 2^62. Halving both sides leaves the ratio unchanged.
        while (small > 0x3FFFFFFFFFFL) {
            small >>= 1;
            large >>= 1;
        }
        // polynomial for atan on [0, 1], error below 1e-5
        long t = (small << 20) / large;
        long sq = t * t >> 20;
        long poly = 21847L;
        poly = -89268L + (sq * poly >> 20);
        poly = 188892L + (sq * poly >> 20);
        poly = -346344L + (sq * poly >> 20);
        poly = 1048435L + (sq * poly >> 20);
        long angle = t * poly >> 20;
        if (ay > ax) {
            // atan(y/x) = pi/2 - atan(x/y) when the larger component was y.
            angle = HALF_PI - angle;
        }
        if (x < 0) {
            angle = PI - angle;
        }
        return y < 0 ? -angle : angle;
    }

    /**
     * Uniform in [0, n); 0 when n is 0 or less.
     */
    public static final int random(int n) {
        // Random.nextInt throws for n <= 0, hence the guard.
        return n <= 0 ? 0 : generator.nextInt(n);
    }
}
