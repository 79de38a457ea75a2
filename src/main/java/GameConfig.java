/**
 * Holds only static constants; every fixed-point value is built through FixedMath at class load.
 */
public abstract class GameConfig extends BaseConfig {

	/**
	 * This is null, not an empty string.
	 */
	public static final String emptyText = null;

	// ----- Gameplay Tuning -----
	
	/** Damping factor */
	public static final int dampingFactor = FixedMath.parseFixed("0.6");

	/**
	 * Sideways shift of the race camera's track walls (Rope.setBend); addBoundaryLine also takes
	 * it off the lap line's width.
	 */
	public static final int wallMargin = FixedMath.parseFixed("2.5");

	/** Height of the placed race camera. */
	public static final int placedHeight = FixedMath.fromFloat(6.0f);
	
	public static final int turnSpeedLimit = FixedMath.fromInt(8000);

	/** Squared distance from its target within which the placed race camera stays. */
	public static final int placedRangeSquared = FixedMath.fromInt(9500);

	/** Height of the close chase camera above its target. */
	public static final int closeChaseHeight = FixedMath.fromFloat(1.5f);

	/** Offset of the close chase camera along the heading; negative puts it behind. */
	public static final int closeChaseDistance = FixedMath.fromFloat(-1.75f);

	public static final int turnRate = FixedMath.fromInt(29);
	
	/**
	 * Four fixed-point steps, rising by five from 40 to 55.
	 */
	public static final int[] speedSteps = {
		FixedMath.fromInt(40),
		FixedMath.fromInt(45),
		FixedMath.fromInt(50),
		FixedMath.fromInt(55)};

	// ----- Model Animation Config -----
	
	/** Number of frames that each model animation contains */
	public static final int[] frameCounts = {5, 6, 9, 4};
	
	/**
	 * By track, how many wall points on each side of the nearest one the race camera's collision
	 * test looks at.
	 */
	public static final int[] wallWindows = {5, 5, 5, 5};

	/** Animation indexes */
	public static final int[] animationSequence = {
		0, 2, 4, 1, 3, 4, 0, 2, 5, 1, 3, 5
	};

	/**
	 * By track, from track 1, a further sideways shift of the race camera's walls, which the two
	 * walls take with opposite signs; all zero.
	 */
	public static final int[] wallBends = {
		FixedMath.fromInt(0),
		FixedMath.fromInt(0),
		FixedMath.fromInt(0),
		FixedMath.fromInt(0)
	};

	/**
	 * Like frameCounts and animationFlags, this has four entries, and index i
	 * refers to the same animation in each.
	 */
	public static final boolean[] enabledFlags = {
		 false, false, false, false
	};	

	/**
	 * Only the fourth entry is false.
	 */
	public static final boolean[] animationFlags = {
		 true, true, true, false
	};

	/**
	 * Trigger flags, one bit mask per entry.
	 */
	public static final int[][] stateTable = {
		{2051, 7, 14, 28, 56, 112, 224, 448, 896, 1792, 3584, 3073},
		{2051, 7, 14, 28, 56, 112, 224, 448, 896, 1792, 3584, 3073},
		{2051, 7, 14, 28, 56, 112, 224, 448, 896, 1792, 3584, 3073},
		{35, 7, 14, 28, 56, 49},
	};

	// ----- GameManager -----
	
	/** Taken off the race camera's pitch toward zero, in fixed-point degrees. */
	public static final int pitchOffset = FixedMath.parseFixed("20");

}
