/**
 * Fixed-point arithmetic with 12 fraction bits: 4096 is 1.0 and 2048 is 0.5. Angles are
 * fixed-point degrees, so 90 degrees is 368640.
 */
public final class FixedMath
{
	public static final int FIXED_POINT_ONE = 4096;
	public static final int FIXED_POINT_BITS = 12;
	/**
	 * "0.5" parses to 2048 and "0.70" to 2867, that is 7000 * 4096 / 10000.
	 */
	public static final int HALF = parseFixed("0.5");
	public static final int SEVEN_TENTHS = parseFixed("0.70");

	/** Pre-computed sine lookup table (fixed-point values, 0..FIXED_POINT_ONE) */
	private static final int[] SIN_TABLE = { 0, 71, 142, 214, 285, 356, 428, 498, 569, 640,
			711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
			1400, 1467, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
			2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
			2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
			3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
			3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
			3848, 3872, 3895, 3917, 3937, 3956, 3973, 3990, 4006, 4020,
			4033, 4045, 4055, 4065, 4073, 4080, 4085, 4090, 4093, 4095,
			4096 };

	/**
	 * Converts an integer into a fixed-point number.
	 *
	 * @return x fixed-point representation of the integer
	 */
	public static final int fromInt(int x)
	{
		return x == 0 ? 0 : x << FIXED_POINT_BITS;
	}

	/**
	 * Converts a fixed-point number into an integer.
	 *
	 * @return the integer part of x, rounded toward negative infinity
	 */
	public static final int toInt(int x)
	{
		// The arithmetic shift rounds down: -2048 (-0.5) gives -1.
		return x >> FIXED_POINT_BITS;
	}

	/**
	 * Converts a string representation of a fixed-point number into a fixed-point number. The format of the string
	 * representation is <code>[-] &lt;integer&gt; [. &lt;fraction>]</code> where <code>[]</code> indicate optional parts
	 * and <code>&lt;&gt;</code> indicate variable-length items. The <code>&lt;integer&gt;</code> term is a set of
	 * numeric digits, <code>&lt;fraction&gt;</code> is a set of numeric digits, <code>-</code> indicates the number is
	 * negative, and <code>.</code> separates the integer and fractional parts of the number. Each set of digits can
	 * only contain the numbers 0-9. Fixed-point numbers only support four decimal places of precision, so digits past
	 * the fourth place are truncated.
	 *
	 * @return the fixed-point representation of the string
	 * @throws NumberFormatException
	 *             - if the string contains an invalid number (an invalid number contains anything other than the digits
	 *             0-9)
	 */
	public static final int parseFixed(String str)
	{
		// An empty string throws from charAt. Without a decimal point, Integer.parseInt handles
		// the sign itself.
		if (str == null)
			return 0;
		int sign = 0;
		if (str.charAt(0) == '-')
			sign = 1;

		// first: get the index of the decimal point
		int dec = -1;
		for (int i = 0; i < str.length() && str.charAt(i) != '\0' && dec == -1; i++)
		{
			if (str.charAt(i) == '.')
			{
				dec = i;
			}
		}
		if (dec == -1)
		{
			// if just an integer worth of string, return
			return fromInt(Integer.parseInt(str));
		}

		// get the int portion, less sign if applicable
		String intPart = str.substring(sign, dec);

		// get the fractional portion, append zeros if necessary
		String fracPart = new StringBuffer().append(str.substring(dec + 1, str.length())).append("0000").toString();
		// Padding and then cutting to four digits turns "5" into 5000 and "12345" into 1234.
		if (fracPart.length() > 4)
			fracPart = fracPart.substring(0, 4);

		int i = Integer.parseInt(intPart);
		int f = Integer.parseInt(fracPart);

		// f is at most 9999, so f << 12 fits in an int before the division by 10000.
		int fixedResult = fromInt(i) + fromInt(f) / 10000;
		if (sign == 1)
			return -fixedResult;
		else
			return fixedResult;
	}
	/**
	 * The product is taken in long so it cannot overflow before the shift; the result is truncated
	 * to int. 2048 * 2048 gives 1024 (0.5 * 0.5 = 0.25).
	 */
	public static final int multiply(int x, int y)
	{
		long extendedMul = (long) x * (long) y;

		return (int) (extendedMul >> FIXED_POINT_BITS);
	}

	/**
	 * Divides two fixed-point numbers.
	 *
	 * @return the fixed-point representation of x / y
	 */
	public static final int divide(int x, int y)
	{

		// 	check simple case of y being exactly one
		if (y == 0x001000)
			return x;
		// check simple case of y being integer
		if ((y & 0x000FFF) == 0)
			return x / (y >> FIXED_POINT_BITS);

		// get sign of x and y
		boolean negX, negY;
		// A y of zero has already taken the integer branch above, whose division throws
		// ArithmeticException. negY ends up true when exactly one operand is negative.
		if (x < 0)
		{
			x = -x;
			negX = true;
		}
		else
		{
			negX = false;
		}
		if (y < 0)
		{
			y = -y;
			negY = !negX;
		}
		else
			negY = negX;


		// perform fixed point math on positive values
		// in order to avoid overflow, shift down the divisor
		int exp = 0;
		// constants
		int BIT3 = 413695;
		int BIT4 = 4100095;
		int BIT6 = 8257535;
		int BIT8 = 32833535;
		int BIT10 = 132120575;

		// Larger x gets a larger exp so x << (12 - exp) stays within int; y is shifted down by the
		// same amount, trading divisor precision for range.
		if (x > BIT3)
			exp = 3;
		if (x > BIT4)
			exp = 4;
		if (x > BIT6)
			exp = 6;
		if (x > BIT8)
			exp = 8;
		if (x > BIT10)
			exp = 10;
		if (exp > 0)
		{
			// calculate a rounding value
			int round = (2 << (exp - 1));
			x += round;
			y += round;
		}
		int ret;
		try
		{
			// divide(6144, 2048), 1.5 / 0.5: exp is 0, and (6144 << 12) / 2048 = 12288, which is
			// 3.0.
			int xShift = x << (FIXED_POINT_BITS - exp), yShift = y >> exp, div = xShift / yShift;

			ret = div;
		}
		catch (Exception e)
		{
			// If y >> exp is zero the division throws, and the result becomes 1, the smallest
			// step, with the usual sign.
			ret = 1;
		}

		return negY ? -ret : ret;
	}

	/**
	 * Gets the sine of an fixed-point angle in degrees.
	 *
	 * @param x
	 *            the fixed-point angle in -1474560 and 1474560
	 *
	 * @param bInterpolation
	 *            true to interpolate, otherwise false
	 *
	 * @return the fixed-point value of sin(x) on [-FIXED_POINT_ONE..FIXED_POINT_ONE]
	 */
	public static final int sin(int x, boolean bInterpolation)
	{
		// shift x to [0..360&#186;]
		if (x < 0)
		{
			// Only one wrap is applied, so inputs must lie within one turn of the range 0 to 360
			// degrees.
			x += 360 * FIXED_POINT_ONE;
		}
		else if (x >= 360 * FIXED_POINT_ONE)
		{
			x -= 360 * FIXED_POINT_ONE;
		}

		// mirror x to [0..90&#186;]
		if (x <= 90 * FIXED_POINT_ONE)
		{
			// Each quadrant is mirrored onto 0-90 degrees, where the table has one entry per whole
			// degree.
			return lookupSin(x, bInterpolation);
		}
		else if (x <= 180 * FIXED_POINT_ONE)
		{
			return lookupSin(90 * FIXED_POINT_ONE - (x - 90 * FIXED_POINT_ONE), bInterpolation);
		}
		else if (x <= 270 * FIXED_POINT_ONE)
		{
			return -lookupSin(x - 180 * FIXED_POINT_ONE, bInterpolation);
		}
		else
		{
			return -lookupSin(90 * FIXED_POINT_ONE - (x - 270 * FIXED_POINT_ONE), bInterpolation);
		}
	}

	/**
	 * Gets the cosine of an fixed-point angle in degrees.
	 *
	 * @param x
	 *            the fixed-point angle
	 *
	 * @param bInterpolation
	 *            true to interpolate, otherwise false
	 *
	 * @return the fixed-point value of cos(x) on [-FIXED_POINT_ONE..FIXED_POINT_ONE]
	 */
	public static final int cos(int x, boolean bInterpolation)
	{
		// An x of up to 360 degrees becomes up to 450 here, which the single wrap in sin still
		// handles.
		return sin(x + 90 * FIXED_POINT_ONE, bInterpolation);
	}

	/**
	 * Gets the tangent of an fixed-point angle in degrees.
	 *
	 * @param x
	 *            the fixed-point angle in -1474560 and 1474560
	 *
	 * @param bInterpolation
	 *            true to interpolate, otherwise false
	 *
	 * @return the fixed-point value of tan(x)
	 */
	public static final int tan(int x, boolean bInterpolation)
	{
		// At 90 and 270 degrees cos is 0, and divide throws ArithmeticException.
		return divide(sin(x, bInterpolation), cos(x, bInterpolation));
	}

	/**
	 * Returns the angle whose tangent is the fixed-point value.
	 * 
	 * @param x
	 *            A fixed-point tangent value.
	 * @return Fixed-point angle in degrees.
	 */
	public static final int atan(int x)
	{
		boolean bResultNegative = false;
		if (x < 0)
		{
			x = -x;
			bResultNegative = true;
		}

		// perform a binary search over the table
		int nMin = 0; // minimum result index
		int nMax = 90; // maximum result index
		// The search compares x with the table tangents sin(n)/sin(90-n) and ends when nMin and
		// nMax are adjacent degrees. The result is the angle, 0 to 90 degrees, whose tangent is x;
		// negative x gives the negated angle.
		while (nMin != (nMax - 1))
		{
			// get the midpoint, and tan
			int nMid = (nMin + nMax) >> 1, fMidTan = Integer.MAX_VALUE;
			if (nMid != 90)
			{
				fMidTan = divide(SIN_TABLE[nMid], SIN_TABLE[90 - nMid]);
			}

			// check following the binary search
			if ((x - fMidTan) < 0)
			{
				// mid tan > tan
				nMax = nMid;
			}
			else
			{
				nMin = nMid;
			}
		}

		// interpolate
		int xf = nMin << FIXED_POINT_BITS, x1 = Integer.MAX_VALUE, x2 = Integer.MAX_VALUE;
		if (nMin != 90)
		{
			x1 = divide(SIN_TABLE[nMin], SIN_TABLE[90 - nMin]);
		}
		if (nMin != 89)
		{
			x2 = divide(SIN_TABLE[nMin + 1], SIN_TABLE[89 - nMin]);
		}
		// Linear interpolation between the tangents at nMin and nMin+1 adds the fractional degree.
		// For nMin 89, x2 stays Integer.MAX_VALUE.
		xf += divide(x - x1, x2 - x1);

		return bResultNegative ? -xf : xf;
	}

	/**
	 * Converts a fixed-point number into a float.
	 *
	 * @return the floating-point representation of the fixed-point number
	 */
	public static final float toFloat(int x)
	{
		return ((float) x) / (float) FIXED_POINT_ONE;
	}

	/**
	 * Converts a float into a fixed-point number.
	 *
	 * @return the fixed-point representation of the floating-point number
	 */
	public static final int fromFloat(float x)
	{
		// extract the int part and fractional part
		boolean bSign = x < 0;
		if (bSign)
			x = 0 - x;
		int nInt = (int) x;
		int nFracCompare = nInt << FIXED_POINT_BITS;
		// Only four decimal digits of the fraction are kept: 1.25 gives 4096 + 2500*4096/10000 =
		// 5120.
		int nFrac = ((int) ((x - ((float) nInt)) * 10000)) << FIXED_POINT_BITS;
		int nFix = nFracCompare;
		nFix += nFrac / 10000;
		return bSign ? (0 - nFix) : nFix;
	}

	/**
	 * Converts the fixed-point number to a string.
	 *
	 * @return the string representation of a fixed-point number.
	 */
	public static final String toString2(int x)
	{
		return Float.toString(toFloat(x));
	}

	/**
	 * Returns the angle &#952 from the conversion of rectangular coordinates (x, y) to polar coordinates (r, &#952;).
	 *
	 * @param y
	 *            the ordinate coordinate
	 *
	 * @param x
	 *            the abscissa coordinate
	 *
	 * @return theta component of the point (r, &#952) in polar coordinates that corresponds to the point (x,y) in
	 *         Cartesian coordinates.
	 */
	public static final int atan2(int y, int x)
	{
		int angle = 0;

		// if x is 0, use y to decide whether to use +90&#186; or -90&#186;
		if (x == 0)
		{
			// x and y both zero yield 90 degrees.
			angle = y < 0 ? +270 * FIXED_POINT_ONE : +90 * FIXED_POINT_ONE;
		}
		else
		{
			// otherwise, get the angle and offset according to quadrants
			angle = atan(divide(y, x));
			if (x < 0)
			{
				if (y > 0)
				{
					angle = 180 * FIXED_POINT_ONE - Math.abs(angle);
				}
				else
				{
					angle += 180 * FIXED_POINT_ONE;
				}
			}
			else if (y < 0)
			{
				angle = 360 * FIXED_POINT_ONE - Math.abs(angle);
			}
			angle = normalizeAngle(angle);
		}
		return angle;
	}

	/**
	 * Normalizes a fixed-point angle so it lies within 0 and 360 degrees.
	 * @param angle
	 *            the angle in 1/FIXED_POINT_ONE degrees
	 * @return the normalized angle
	 */
	public static final int normalizeAngle(int angle)
	{
		int modded = angle;
		final int UNIT_360 = 360 * FIXED_POINT_ONE;
		if (angle >= UNIT_360)
		{
			modded = (angle %= UNIT_360);
		}
		else if (angle <= 0)
		{
			// An angle of exactly 0 becomes 360 degrees (1474560). Values of 360 degrees or more
			// are reduced with %, so 720 degrees gives 0.
			modded = UNIT_360 + (angle % UNIT_360);
		}
		return modded;
	}

	/**
	 * Computes the square root of a fixedpoint number with normal Newton-Raphson iteration.
	 *
	 * @param x
	 *            the fixed-point number
	 *
	 * @return the fixed-point square root of x, or 0 if x is not positive
	 */
	public static final int sqrt(int x)
	{
		int sqrt;
		if (x > 0)
		{
			// Starts from (x + 1.0) / 2 and runs a fixed 16 Newton steps; 4.0 (16384) approaches
			// 2.0 (8192).
			sqrt = (x + (1 << FIXED_POINT_BITS)) >> 1;
			for (int i = 16; i > 0; i--)
			{
				sqrt = (sqrt + divide(x, sqrt)) >> 1;
			}
		}
		else if (x == 0)
		{
			sqrt = 0;
		}
		else
		{
			sqrt = 0;
		}
		return sqrt;
	}

	/**
	 * Returns the square of x.
	 *
	 * @param x
	 *            the number to square
	 *
	 * @return x^2
	 */
	public static final int square(int x)
	{
		return multiply(x, x);
	}

	/**
	 * Looks up a sine value of x, for an angle between 0 and 90 degrees
	 *
	 * @param x
	 *            the x value
	 *
	 * @param bInterpolation
	 *            true to interpolate, otherwise false
	 *
	 * @return the sine value
	 */
	private static int lookupSin(int x, boolean bInterpolation)
	{
		// i is the whole degree; interpolation adds delta times the fractional part. 30.5 degrees
		// (124928) gives 2048 + multiply(61, 2048) = 2078.
		int i = toInt(x), sin;
		boolean bNeg = x < 0;
		sin = tableValue(i);
		if (bInterpolation)
		{
			int delta, fi = fromInt(i);
			if (bNeg)
			{
				// use the previous table entry when x is negative
				delta = tableValue(i - 1) - sin;
			}
			else
			{
				delta = tableValue(i + 1) - sin;
			}
			sin += multiply(delta, x - fi);
		}
		return sin;
	}

	/**
	 * Keeps a table value within bounds when looking up values.
	 *
	 * @param index
	 *            the index into the sine table
	 *
	 * @return the value within the sine table
	 */
	private static int tableValue(int index)
	{
		// Clamping lets i + 1 at 90 degrees read the last entry.
		if (index < 0)
			return SIN_TABLE[0];
		else if (index >= SIN_TABLE.length)
			return SIN_TABLE[SIN_TABLE.length - 1];
		else
			return SIN_TABLE[index];
	}
}
