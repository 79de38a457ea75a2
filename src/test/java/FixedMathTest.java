/*
 * Checks FixedMath against exact values, where one unit is 4096 and an angle is its degrees times
 * 4096, so 30 * DEGREE is thirty degrees. Results that come from a table or an approximation get a
 * tolerance of a step or two; the rest must match exactly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Fixed point with 12 fraction bits; angles in fixed-point degrees. */
public class FixedMathTest {

	static final int ONE = 4096;
	static final int DEGREE = 4096;

	@Test
	public void arithmeticAndTrigonometryGiveTheirValues() {
		assertEquals(ONE * 3 / 2, FixedMath.parseFixed("1.5"));
		// 2048 is 0.5, and 0.5 × 0.5 = 0.25, which is 1024.
		assertEquals(1024, FixedMath.multiply(2048, 2048));
		assertEquals(3 * ONE, FixedMath.divide(6144, 2048));
		assertEquals(2048, FixedMath.sin(30 * DEGREE, true));
		assertEquals(2048, FixedMath.cos(60 * DEGREE, true));
		assertEquals(ONE, FixedMath.tan(45 * DEGREE, true), 2);
		assertEquals(45 * DEGREE, FixedMath.atan(ONE), 2);
		assertEquals(135 * DEGREE, FixedMath.atan2(ONE, -ONE), 2);
		assertEquals(2 * ONE, FixedMath.sqrt(4 * ONE), 1);
		assertEquals(40 * DEGREE, FixedMath.normalizeAngle(400 * DEGREE));
	}

	@Test
	public void parseFixedTakesSignAndUpToFourFractionDigits() {
		assertEquals(15 * ONE, FixedMath.parseFixed("15"));
		assertEquals(-3 * ONE, FixedMath.parseFixed("-3"));
		// -2.5 × 4096 = -10240.
		assertEquals(-10240, FixedMath.parseFixed("-2.5"));
		// 0.70 × 4096 = 2867.2, and the fraction is dropped, giving 2867.
		assertEquals(2867, FixedMath.parseFixed("0.70"));
		// Only four fraction digits are read, so "1.23456" comes out as 1.2345.
		assertEquals(ONE + 2345 * ONE / 10000, FixedMath.parseFixed("1.23456"));
		// A null string parses to 0 rather than throwing.
		assertEquals(0, FixedMath.parseFixed(null));
	}

	@Test
	public void divideTakesEachBranchWithItsSign() {
		// Dividing by one returns the dividend unchanged, sign included.
		assertEquals(-777, FixedMath.divide(-777, ONE));
		assertEquals(3 * ONE, FixedMath.divide(6 * ONE, 2 * ONE));
		assertEquals(-3 * ONE, FixedMath.divide(-6144, 2048));
		assertEquals(-3 * ONE, FixedMath.divide(6144, -2048));
		assertEquals(3 * ONE, FixedMath.divide(-6144, -2048));
		// a large dividend shifts the divisor down: 1000 / 0.5 stays within a step of 2000
		assertEquals(2000 * ONE, FixedMath.divide(1000 * ONE, 2048), 2000 * ONE / 200);
		try {
			FixedMath.divide(ONE, 0);
			fail();
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void sineFollowsItsQuadrantsAndArctangentItsSigns() {
		assertEquals(2048, FixedMath.sin(150 * DEGREE, true));
		assertEquals(-2048, FixedMath.sin(210 * DEGREE, true));
		assertEquals(-2048, FixedMath.sin(330 * DEGREE, true));
		assertEquals(-2048, FixedMath.sin(-30 * DEGREE, true));
		assertEquals(2078, FixedMath.sin(30 * DEGREE + DEGREE / 2, true));
		// With false, the half degree is not counted and the result matches sin 30 exactly; with
		// true it rises to 2078.
		assertEquals(2048, FixedMath.sin(30 * DEGREE + DEGREE / 2, false));
		assertEquals(-45 * DEGREE, FixedMath.atan(-ONE), 2);
		assertEquals(0, FixedMath.atan(0));
		assertEquals(45 * DEGREE, FixedMath.atan2(ONE, ONE), 2);
		assertEquals(225 * DEGREE, FixedMath.atan2(-ONE, -ONE), 2);
		assertEquals(315 * DEGREE, FixedMath.atan2(-ONE, ONE), 2);
		assertEquals(90 * DEGREE, FixedMath.atan2(ONE, 0));
		assertEquals(270 * DEGREE, FixedMath.atan2(-ONE, 0));
	}

	@Test
	public void sqrtAndNormalizeAngleAtTheirEdges() {
		assertEquals(0, FixedMath.sqrt(0));
		// A negative input gives 0, not an exception.
		assertEquals(0, FixedMath.sqrt(-ONE));
		assertEquals(ONE / 2, FixedMath.sqrt(ONE / 4), 1);
		// Zero comes back as a full turn, while 720 degrees comes back as 0 and -90 as 270.
		assertEquals(360 * DEGREE, FixedMath.normalizeAngle(0));
		assertEquals(0, FixedMath.normalizeAngle(720 * DEGREE));
		assertEquals(270 * DEGREE, FixedMath.normalizeAngle(-90 * DEGREE));
	}
}
