public final class NumberUtil {

	/**
	 * Returns the decimal digit of value at position, counted from 1 at the ones digit: digitAt(4321,
	 * 1) is 1 and digitAt(4321, 4) is 4.
	 */
	public static final int digitAt(int value, int position) {
		for (int i = 1; i < position; i++)
			value /= 10;
		return value % 10;
	}
}
