/**
 * The game's tuning. Holds only static constants; every fixed-point value is built through
 * FixedMath at class load.
 */
public abstract class GameConfig extends BaseConfig {

	/**
	 * This is null, not an empty string.
	 */
	public static final String emptyText = null;

	// ----- Gameplay Tuning -----
	
	/** Damping factor */
	public static final int dampingFactor = FixedMath.parseFixed("0.6");

	/** Friction factor */
	public static final int frictionFactor = FixedMath.parseFixed("2.5");

	/** Maximum speed */
	public static final int maxSpeedLimit = FixedMath.fromFloat(6.0f);
	
	public static final int turnSpeedLimit = FixedMath.fromInt(8000);

	public static final int brakeLimit = FixedMath.fromInt(9500);

	/** Jumping speed */
	public static final int jumpPower = FixedMath.fromFloat(1.5f);

	/** Gravity force */
	public static final int gravityPull = FixedMath.fromFloat(-1.75f);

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
	
	/** Speed of each model animation */
	public static final int[] frameDurations = {5, 5, 5, 5};

	/** Animation indexes */
	public static final int[] animationSequence = {
		0, 2, 4, 1, 3, 4, 0, 2, 5, 1, 3, 5
	};

	/** 
	 * Start offset for animations, all zero 
	 */
	public static final int[] zeroOffsets = {
		FixedMath.fromInt(0),
		FixedMath.fromInt(0),
		FixedMath.fromInt(0),
		FixedMath.fromInt(0)
	};

	/**
	 * Like frameCounts, frameDurations and animationFlags, this has four entries, and index i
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
	
	public static final int maxLapCount = FixedMath.parseFixed("20");

}
