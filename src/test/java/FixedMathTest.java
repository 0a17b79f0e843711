/*
 * Checks the fixed-point helpers of BaseCanvas against hand-worked values, then sweeps angles to
 * confirm that sine, cosine and atan2 agree with each other.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The 16.16 fixed-point math, angles and trigonometry of BaseCanvas (a full turn is 411776). */
public class FixedMathTest
{
	static final int ONE = 65536, QUARTER = 102944, HALF = 205888, FULL = 411776;

	@Test
	public void multipliesDividesAndRoots()
	{
		assertEquals(-98304, BaseCanvas.mulFixed(3 * ONE, -ONE / 2));
		// The raw product of the two operands is far past the int range, so this passes only if
		// mulFixed widens before shifting back.
		assertEquals(20000 * ONE, BaseCanvas.mulFixed(10000 * ONE, 2 * ONE));
		// One third is 21845.33 units, so the quotient truncates.
		assertEquals(21845, BaseCanvas.divFixed(ONE, 3 * ONE));
		assertEquals(-229376, BaseCanvas.divFixed(-7 * ONE, 2 * ONE));
		assertEquals(2 * ONE, BaseCanvas.fixedSqrt(4 * ONE));
		// The square root of two is 92681.9 units, and the result truncates to 92681.
		assertEquals(92681, BaseCanvas.fixedSqrt(2 * ONE));
		assertEquals(128 * ONE, BaseCanvas.fixedSqrt(16384 * ONE));
		assertEquals(0, BaseCanvas.fixedSqrt(0));
		// The legs are 18.75 and 25, a scaled 3-4-5 triangle, so the distance is exactly 31.25.
		assertEquals(2048000, BaseCanvas.distance(1228800, -1638400));
		assertEquals(ONE / 4 * 3, BaseCanvas.lerp(ONE / 2, ONE / 2, ONE));
	}

	@Test
	public void normalizesAndMeasuresAngles()
	{
		assertEquals(FULL - 1, BaseCanvas.normalizeAngle(-1));
		assertEquals(5, BaseCanvas.normalizeAngle(3 * FULL + 5));
		// The delta takes the short way across the wrap, 20 rather than FULL minus 20.
		assertEquals(20, BaseCanvas.angleDelta(10, FULL - 10));
		assertEquals(-20, BaseCanvas.angleDelta(FULL - 10, 10));
		// The first argument is the cosine side, as in the sweep below.
		assertEquals(0, BaseCanvas.atan2(5, 0));
		assertEquals(QUARTER, BaseCanvas.atan2(0, 5));
		assertEquals(HALF, BaseCanvas.atan2(-5, 0));
		assertEquals(3 * QUARTER, BaseCanvas.atan2(0, -5));
		assertEquals(FULL / 8 * 5, BaseCanvas.atan2(-7, -7));
		// An angle 1000 short of a full turn gives 0 with the flag false and 7, the last sector,
		// with it true.
		assertEquals(0, BaseCanvas.directionIndex(FULL - 1000, 8, false));
		assertEquals(7, BaseCanvas.directionIndex(FULL - 1000, 8, true));
		assertEquals(2, BaseCanvas.directionIndex(HALF, 4, false));
	}

	@Test
	public void sineCosineAndArcTangentAgree()
	{
		assertEquals(0, BaseCanvas.sinOf(0));
		assertEquals(ONE, BaseCanvas.sinOf(QUARTER));
		assertEquals(-ONE, BaseCanvas.sinOf(-QUARTER));
		assertEquals(-ONE, BaseCanvas.cosOf(HALF));
		assertEquals(ONE / 2, BaseCanvas.sinOf(FULL / 12), 40);
		// Angles from minus one turn to two turns also exercise the wrapping of out-of-range
		// inputs.
		for (int a = -FULL; a < 2 * FULL; a += 997) {
			int s = BaseCanvas.sinOf(a), c = BaseCanvas.cosOf(a);
			assertEquals(ONE, BaseCanvas.fixedSqrt(BaseCanvas.mulFixed(s, s) + BaseCanvas.mulFixed(c, c)), 80);
			assertEquals(0, BaseCanvas.angleDelta(BaseCanvas.atan2(c, s), a), 80);
		}
	}
}
