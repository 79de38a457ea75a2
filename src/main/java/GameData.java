import java.util.Random;

import javax.microedition.lcdui.Font;

/**
 * Data shared by the game's parts.
 */
public final class GameData {

	/** The one random source of the race camera and the camera shake. */
	public static final Random random = new Random();

	/**
	 * {width, height} of each decal slot on a car body; buildCarTexture draws each decal at double
	 * size, which keeps it inside a 128 x 128 body at every body's slotOffsets.
	 */
	public static final int[][] decalSizes = { { 16, 16 }, { 24, 12 } };

	/** Font of the labels drawn into the four 40-pixel cells of the race atlas. */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** The labels of the four pit buttons. */
	private static final String[] labels = { "1ST", "2ND", "3RD", "4TH" };

	public static final String getLabel(int i) {
		return labels[i];
	}
}
