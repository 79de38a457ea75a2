import static org.junit.Assert.*;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Texture;

/** Painting a car's body and fitting its parts. */
public class PaintTest {

	/** The car's own figure among the children of its innermost group. */
	static FigureNode figure(SceneNode car) {
		NodeGroup body = SceneTest.body(car);
		for (int i = 0; i < body.getChildCount(); i++)
			if (body.getChild(i) instanceof FigureNode && (body.getChild(i).nodeId < 5000 || body.getChild(i).nodeId > 6003))
				return (FigureNode) body.getChild(i);
		throw new AssertionError("no figure");
	}

	/** RGB of the texture's pixel (x, y), counted from the top left. */
	static int pixel(Texture texture, int x, int y) {
		byte[] bmp = (byte[]) Emulator.get(texture, "bmp");
		int width = Matrix3DUtil.readInt(bmp, 18);
		int height = Matrix3DUtil.readInt(bmp, 22);
		int entry = 54 + 4 * (bmp[1078 + (height - 1 - y) * width + x] & 0xFF);
		return (bmp[entry + 2] & 0xFF) << 16 | (bmp[entry + 1] & 0xFF) << 8 | (bmp[entry] & 0xFF);
	}

	@Test
	public void bodyIsTintedByPixelClassWithDecalsCopiedAndOtherTexturesKept() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			SceneNode[] cars = SceneTest.cars(m);
			int[] colors = { 0xD02020, 0x20D020, 0x2020D0, 0xD0D020 };
			m.manager.applyTextures(0, 0, colors, m.career.carDecals);
			Texture body = figure(cars[0]).getTexture();
			// the blank body is grey 200, 55 darker than white, so every tint channel loses 55;
			// rows 0-31 are class 0, 32-63 class 3, 64-95 class 1, 96-127 class 2
			assertEquals(0x990000, pixel(body, 100, 10));
			assertEquals(0x009900, pixel(body, 100, 40));
			assertEquals(0x000099, pixel(body, 100, 70));
			assertEquals(0x999900, pixel(body, 100, 110));
			// decal 0 keeps its colour in its slot at (29, 17), drawn at double size
			assertEquals(0xC83028, pixel(body, 29, 17));
			assertEquals(0xC83028, pixel(body, 60, 48));
			assertEquals(0x990000, pixel(body, 61, 17));

			m.manager.setPitSlot(0, 1);
			Texture atlas = (Texture) Emulator.get(m.manager, "atlasTexture");
			m.manager.applyTextures(1, 2, m.career.getAiCarColors(2), null);
			Texture opponent = figure(cars[1]).getTexture();
			assertNotSame(atlas, opponent);
			assertSame(atlas, cars[3].getTexture());
			assertSame(atlas, cars[7].getTexture());

			m.manager.loadTextures(2, new int[][] { colors, colors }, null);
			m.manager.applyTrackTexture(1);
			assertSame(((Texture[]) Emulator.get(m.manager, "textures"))[1], figure(cars[1]).getTexture());
			assertSame(atlas, cars[7].getTexture());
		}
	}

	@Test
	public void fittedPartsHangUnderCarZeroAndItsMirroredCopy() {
		GameMidlet m = Emulator.start();
		NodeGroup body = SceneTest.body(SceneTest.cars(m)[0]);
		NodeGroup mirrored = (NodeGroup) body.findById(5004);
		// 3: row 0 column 2; rows 1 and 2 fall back to column 0; row 3 none
		m.manager.applyCarTexture(3);
		int[] fitted = { 5008, 5011, 5016 };
		for (int i = 0; i < fitted.length; i++) {
			assertNotNull(SceneTest.child(body, fitted[i]));
			assertNotNull(SceneTest.child(mirrored, fitted[i]));
		}
		int[] removed = { 5006, 5012, 5023 };
		for (int i = 0; i < removed.length; i++) {
			assertNull(SceneTest.child(body, removed[i]));
			assertNull(SceneTest.child(mirrored, removed[i]));
		}
		assertSame(figure(SceneTest.cars(m)[0]).getTexture(), SceneTest.child(body, 5008).getTexture());
	}
}
