/*
 * Checks FixedMath's 20-bit fixed-point functions against double-precision references from
 * java.lang.Math and BigInteger. q turns a real number into its raw fixed-point value, and each
 * result is divided by ONE to compare it as a double within a stated tolerance. sqrt and mul are
 * checked exactly on raw values, and random only for its range.
 */
import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FixedMath's 20-bit fixed point against java.lang.Math. */
public class FixedMathTest {

    /**
     * 2^20 = 1048576 is the raw value of 1.0.
     */
    static final double ONE = 1 << 20;

    static long q(double x) {
        // Rounds to the nearest raw step, so q(0.5) = 524288 and q(1) = 1048576.
        return Math.round(x * ONE);
    }

    @Test
    public void sinAndCosOfAnyAngle() {
        // Steps of 0.0137 across ±1000 radians give about 146,000 angles, many whole turns away
        // from zero, so the range reduction is exercised too.
        for (double a = -1000; a <= 1000; a += 0.0137) {
            long angle = q(a);
            assertEquals(Math.sin(angle / ONE), FixedMath.sin(angle) / ONE, 1e-5);
            assertEquals(Math.cos(angle / ONE), FixedMath.cos(angle) / ONE, 1e-5);
        }
    }

    @Test
    public void tangentBetweenThePoles() {
        // Stops at ±1.5, short of π/2 ≈ 1.5708 where the tangent has no bound; above |tan| = 1 the
        // tolerance grows with the value.
        for (double a = -1.5; a <= 1.5; a += 0.001) {
            double tan = Math.tan(q(a) / ONE);
            assertEquals(tan, FixedMath.tangent(q(a)) / ONE, 5e-5 * Math.max(1, Math.abs(tan)));
        }
    }

    @Test
    public void atan2InEveryQuadrantAndScale() {
        // Radii from 0.01 (raw about 10486) to 1e6 (raw about 1.05e12) cover tiny and huge
        // arguments.
        double[] radii = {0.01, 1, 1000, 1e6};
        for (int r = 0; r < radii.length; r++) {
            for (double t = -Math.PI; t <= Math.PI; t += 0.001) {
                long y = q(radii[r] * Math.sin(t));
                long x = q(radii[r] * Math.cos(t));
                // Both coordinates share the 2^20 scale, so Math.atan2 on the raw values equals
                // the angle of the real point.
                assertEquals(Math.atan2(y, x), FixedMath.atan2(y, x) / ONE, 5e-5);
            }
        }
        assertEquals(Math.PI, FixedMath.atan2(0, -q(1)) / ONE, 1e-6);
        assertEquals(Math.PI / 2, FixedMath.atan2(1, 0) / ONE, 1e-6);
        // The origin gives 0, not an exception.
        assertEquals(0, FixedMath.atan2(0, 0));
    }

    @Test
    public void acosClampsToItsDomain() {
        for (double v = -1; v <= 1; v += 0.001) {
            assertEquals(Math.acos(q(v) / ONE), FixedMath.acos(q(v)) / ONE, 5e-5);
        }
        // q(2) lies outside [-1, 1] and is clamped to acos(1) = 0.
        assertEquals(0, FixedMath.acos(q(2)));
        assertEquals(Math.PI, FixedMath.acos(q(-2)) / ONE, 1e-6);
    }

    @Test
    public void sqrtIsTheIntegerRootOfTheRawValue() {
        Random random = new Random(1);
        for (int i = 0; i < 10000; i++) {
            // An unsigned shift of 1 to 63 bits gives non-negative values of every bit length.
            long v = random.nextLong() >>> (1 + random.nextInt(63));
            assertEquals(BigInteger.valueOf(v).sqrt().longValue(), FixedMath.sqrt(v));
        }
        // floor(sqrt(2^63 - 1)) = 3037000499; the root is taken of the raw integer, not as a
        // fixed-point root.
        assertEquals(3037000499L, FixedMath.sqrt(Long.MAX_VALUE));
        assertEquals(0, FixedMath.sqrt(-5));
    }

    @Test
    public void mulIsTheExactShiftedProduct() {
        Random random = new Random(2);
        for (int i = 0; i < 10000; i++) {
            // Shifts of 23 to 62 leave up to about 41 bits, so the product can exceed 64 bits
            // while the product shifted right by 20 still fits; BigInteger gives the reference,
            // floored toward negative infinity.
            long a = random.nextLong() >> (23 + random.nextInt(40));
            long b = random.nextLong() >> (23 + random.nextInt(40));
            assertEquals(BigInteger.valueOf(a).multiply(BigInteger.valueOf(b)).shiftRight(20).longValue(),
                    FixedMath.mul(a, b));
        }
    }

    @Test
    public void randomStaysInRange() {
        // A bound of zero or below gives 0.
        assertEquals(0, FixedMath.random(0));
        assertEquals(0, FixedMath.random(-3));
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 1000; i++) {
            seen[FixedMath.random(5)] = true;
        }
        // 1000 draws must reach both ends of 0..4; any draw outside that range would throw on the
        // array index.
        assertTrue(seen[0] && seen[4]);
    }
}
