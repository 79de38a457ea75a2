/**
 * The player's car and the races of the career.
 */
public final class Career {

	/** One row per race: type, track, opponents, opponent car, training index, mirrored. */
	private static final int[][] races = {
		{ 0, 0, 1, 1, -1, 0 },
		{ 0, 1, 1, -1, -1, 0 },
		{ 0, 2, 0, -1, -1, 0 },
		{ 0, 0, 0, -1, 0, 0 },
		{ 1, 1, 1, 2, -1, 1 } };

	/** Tints of the AI cars 1 and 2, four each. */
	private static final int[][] aiCarColors = {
		{ 0x2050E0, 0xE0E0E0, 0x202020, 0xF0C000 },
		{ 0x20A040, 0xF0F0F0, 0x303030, 0xE02020 } };

	/** Tints of the player's car body, by pixel class 0, 3, 1 and 2. */
	public int[] carColors = { 0xD02020, 0xF0F0F0, 0x202020, 0xF0C000 };

	/** Pixels of the two decals, sized by GameData.decalSizes. */
	public int[][] carDecals = { decal(16 * 16, 0xC83028), decal(24 * 12, 0x2040C0) };

	/** The fitted parts, one digit per slot from the ones digit up: column + 1, or 0 for none. */
	public int carParts = 3121;

	private static int[] decal(int size, int color) {
		int[] pixels = new int[size];
		for (int i = 0; i < size; i++)
			pixels[i] = color;
		return pixels;
	}

	/** Tints of AI car n, 1 or 2. */
	public final int[] getAiCarColors(int n) {
		return aiCarColors[n - 1];
	}

	public final int getRaceCount() {
		return races.length;
	}

	/** 1 is a race in the player's selected car. */
	public final int getRaceType(int race) {
		return races[race][0];
	}

	/** The track index, 0 to 2. */
	public final int getTrack(int race) {
		return races[race][1];
	}

	public final int getOpponentCount(int race) {
		return races[race][2];
	}

	/** The opponent's car, or -1 for the default one. */
	public final int getOpponentCar(int race) {
		return races[race][3];
	}

	public final boolean isTraining(int race) {
		return races[race][4] >= 0;
	}

	public final int getTrainingIndex(int race) {
		return races[race][4];
	}

	/** True when the race runs the track the other way. */
	public final boolean isMirrored(int race) {
		return races[race][5] == 1;
	}
}
