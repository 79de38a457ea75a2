/*
 * Opens each scene GameMidlet offers, by key presses or by calling Mascot3DManager directly, and
 * checks what the manager built, reading its private fields through Emulator. Emulator.start opens
 * the garage; KEY_NUM2 gives the pit, race sets the race and track and then presses KEY_NUM3, and
 * RIGHT followed by KEY_NUM4 gives the replay. KEY_NUM1 leaves a race, and restart, setScene and
 * release take scenes down and rebuild them. The helpers cars, body, child and race are shared
 * with MoveTest, PaintTest and SoundTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Texture;

/** The four scenes GameMidlet opens, and taking them down. */
public class SceneTest {

	static SceneNode[] cars(GameMidlet m) {
		// The manager's car array: 0 and 1 are cars, 2 to 5 pit slot nodes, 6 and 7 markers.
		return (SceneNode[]) Emulator.get(m.manager, "carNodes");
	}

	/** The innermost group of a car, which holds its figure and parts. */
	static NodeGroup body(SceneNode car) {
		// Root, then its first child, then that child's first child.
		return (NodeGroup) ((NodeGroup) ((NodeGroup) car).getChild(0)).getChild(0);
	}

	/** The direct child of g with this id, or null. */
	static SceneNode child(NodeGroup g, int id) {
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChild(i).nodeId == id)
				return g.getChild(i);
		return null;
	}

	static GameMidlet race(int race) {
		// currentRace and currentTrack are set before the key press because the race scene is
		// built from them.
		GameMidlet m = Emulator.start();
		m.currentRace = race;
		m.currentTrack = m.career.getTrack(race);
		m.keyPressed(Canvas.KEY_NUM3, 0);
		return m;
	}

	@Test
	public void garageShowsCarZeroWithItsPartsMirroredCopyAndBackdrop() {
		GameMidlet m = Emulator.start();
		SceneNode car = cars(m)[0];
		assertSame(car, ((NodeGroup) Emulator.get(m.manager, "rootGroup")).getChild(0));
		NodeGroup body = body(car);
		NodeGroup mirrored = (NodeGroup) body.findById(5004);
		assertNotNull(mirrored);
		assertTrue(body.findById(5005) instanceof MeshNode);
		// carParts 3121: row 0 column 0, row 1 column 1, row 2 column 0, row 3 column 2
		int[] parts = { 5006, 5012, 5016, 5023 };
		for (int i = 0; i < parts.length; i++) {
			assertNotNull(child(body, parts[i]));
			assertNotNull(child(mirrored, parts[i]));
			// Each part under the mirrored group is a separate node, not the one under the body.
			assertNotSame(child(body, parts[i]), child(mirrored, parts[i]));
		}
		assertNull(body.findById(5007));
	}

	@Test
	public void pitIsTheGarageWithThePitCamera() {
		GameMidlet m = Emulator.start();
		int h = m.screen.getHeight();
		Object layout = Emulator.get(Emulator.get(m.manager, "camera"), "layout");
		// The garage camera centres 40% of the way down the screen; the pit camera uses 25%.
		assertEquals((int) (h * 0.4f), Emulator.getInt(layout, "centerY"));
		m.keyPressed(Canvas.KEY_NUM2, 0);
		assertEquals(0, m.scene);
		NodeGroup body = body(cars(m)[0]);
		assertNotNull(body.findById(5004));
		assertNotNull(body.findById(5005));
		layout = Emulator.get(Emulator.get(m.manager, "camera"), "layout");
		assertEquals((int) (h * 0.25f), Emulator.getInt(layout, "centerY"));
		// w * h / 2 is the first pixel of the middle row when h is even.
		assertEquals(0x7EBEE0, Emulator.paint(m)[m.screen.getWidth() * h / 2]);
	}

	@Test
	public void raceBuildsTrackCarsMarkersButtonsAndSkyCityAndGround() {
		GameMidlet m = race(0);
		synchronized (m) {
			SceneNode[] cars = cars(m);
			NodeGroup root = (NodeGroup) Emulator.get(m.manager, "rootGroup");
			assertNotNull(root.findById(5002));
			assertNotNull(body(cars[1]).findById(5003));
			// Marker cars[6] hangs as 5007 under car 0's body, and cars[7] as 5008 under car 1's.
			assertSame(cars[6], body(cars[0]).findById(5007));
			assertSame(cars[7], body(cars[1]).findById(5008));
			// Cars 2 to 5 are the four pit slot nodes, ids 6000 to 6003.
			for (int i = 0; i < 4; i++)
				assertEquals(6000 + i, cars[2 + i].nodeId);
			assertNotNull(Emulator.get(m.manager, "skidGroup"));
			// race 0 names opponent car 1, which maps to /aicar2.mbac
			assertEquals(2, Emulator.getInt(m.manager, "opponentIndex"));
			// track1.dat holds 18 pieces
			assertEquals(18, ((FigureNode[]) Emulator.get(m.manager, "trackSegments")).length);
			assertEquals(18, ((NodeGroup) Emulator.get(m.manager, "trackGroup")).getChildCount());

			int w = m.screen.getWidth();
			int[] rgb = Emulator.paint(m);
			// The city is sampled 100 rows below backdropY, the sky 40 rows above row 128, and the
			// ground at the last pixel of the screen.
			int backdropY = Emulator.getInt(m.manager, "backdropY");
			assertEquals("city", 0x46465A, rgb[(backdropY + 100) * w + 10]);
			int sky = rgb[(backdropY + 128 - 40) * w + 10];
			assertTrue(Integer.toHexString(sky), sky != 0x46465A && sky != 0x626262 && sky != 0);
			assertEquals("ground", 0x626262, rgb[rgb.length - 1]);
		}
	}

	@Test
	public void trainingRaceAddsAMarkerPerPathPoint() {
		GameMidlet m = race(3);
		NodeGroup markers = (NodeGroup) Emulator.get(m.manager, "trainingGroup");
		// One marker per path point, ids 5009 to 5052.
		assertEquals(44, markers.getChildCount());
		assertNotNull(markers.findById(5009 + 43));
		assertNotNull(((NodeGroup) Emulator.get(m.manager, "rootGroup")).findById(5009));
	}

	@Test
	public void replayDrawsCarZeroOffscreenAtTheViewsPlace() {
		GameMidlet m = Emulator.start();
		m.keyPressed(0, Canvas.RIGHT);
		m.keyPressed(Canvas.KEY_NUM4, 0);
		assertEquals(0, m.selectedCar);
		int w = m.screen.getWidth();
		int h = m.screen.getHeight();
		// The replay draws into an offscreen image three quarters of the screen wide.
		assertEquals(w * 3 / 4, ((Image) Emulator.get(m.manager, "offscreenImage")).getWidth());
		assertSame(cars(m)[0], ((NodeGroup) Emulator.get(m.manager, "rootGroup")).getChild(0));
		int[] rgb = Emulator.paint(m);
		// The pixel just inside (w/8, h/8) has the car's colour and the one just outside is black,
		// so the image is drawn from there.
		assertEquals(0x774400, rgb[(h / 8 + 1) * w + w / 8 + 1]);
		assertEquals(0, rgb[(h / 8 - 1) * w + w / 8 - 1]);
	}

	@Test
	public void leavingARaceKeepsCarZeroAndReleasesTheRest() {
		GameMidlet m = race(0);
		SceneNode[] cars = cars(m);
		SceneNode car0 = cars[0];
		SceneNode car1 = cars[1];
		Texture atlas = (Texture) Emulator.get(m.manager, "atlasTexture");
		// KEY_NUM1 leaves the race: car 0 keeps its node and position, while car 1, the track
		// group, the atlas pixels, the marker frames and car 0's race parts 5002 and 5007 are
		// dropped.
		m.keyPressed(Canvas.KEY_NUM1, 0);
		assertSame(car0, cars(m)[0]);
		assertNotNull(car0.position);
		assertNull(car1.position);
		assertNull(Emulator.get(m.manager, "trackGroup"));
		assertNull(Emulator.get(atlas, "bmp"));
		assertNull(Emulator.get(m.manager, "markerPixels"));
		assertNull(body(car0).findById(5002));
		assertNull(body(car0).findById(5007));

		NodeGroup body = body(car0);
		// restart(3) strips the garage's 5004 and 5005 and drops the root group; setScene then
		// rebuilds around the same car 0, and release finally drops the car array.
		m.manager.restart(3);
		assertNull(body.findById(5005));
		assertNull(body.findById(5004));
		assertNull(Emulator.get(m.manager, "rootGroup"));
		m.manager.setScene(3, 0, 0, 176, 176, 0);
		assertSame(car0, cars(m)[0]);
		m.manager.release();
		assertNull(Emulator.get(m.manager, "carNodes"));
	}

	@Test
	public void backdropIsAGradientWithTheOverlaysOpaquePixelsOnItsBottomRows() {
		GameMidlet m = Emulator.start();
		int opaque = 0xFF123456;
		int[] overlay = { opaque, 0x00FFFFFF, opaque, opaque };
		// Arguments are width 4, height 8, top and bottom colours, and a 2 by 2 overlay.
		Image image = m.manager.createBackdropImage(4, 8, 0xF00000, 0x0000F0, overlay, 2, 2);
		int[] rgb = new int[32];
		image.getRGB(rgb, 0, 4, 0, 0, 4, 8);
		// each row steps an eighth of the way from red to blue, give or take 4 of jitter
		for (int row = 0; row < 8; row++) {
			// 0xF0 is 240, so each of the 8 rows moves 30 from red to blue.
			assertEquals(0xF0 - 30 * row, rgb[row * 4] >> 16 & 0xFF, 4);
			assertEquals(30 * row, rgb[row * 4] & 0xFF, 4);
		}
		// the 2 x 2 overlay sits centred on the bottom rows; its clear pixel shows the gradient
		assertEquals(0x123456, rgb[6 * 4 + 1] & 0xFFFFFF);
		assertEquals(0xF0 - 30 * 6, rgb[6 * 4 + 2] >> 16 & 0xFF, 4);
		assertEquals(0x123456, rgb[7 * 4 + 1] & 0xFFFFFF);
		assertEquals(0x123456, rgb[7 * 4 + 2] & 0xFFFFFF);
		// Column 3 lies outside the centred overlay and keeps the gradient.
		assertTrue((rgb[7 * 4 + 3] & 0xFFFFFF) != 0x123456);
	}
}
