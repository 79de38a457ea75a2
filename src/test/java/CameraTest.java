import static org.junit.Assert.*;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

/** The race camera: CharacterController as GameMidlet drives it, walls and all. */
public class CameraTest {

	static final int DEGREES_90 = 368640;

	static Vector3D camera(GameMidlet m) {
		return MoveTest.camera(m).position;
	}

	/** Camera units for a distance in metres. */
	static int units(double metres) {
		return Mascot3DManager.toWorldUnits((int) Math.round(metres * 4096));
	}

	static void assertAt(GameMidlet m, double x, double y, double z) {
		assertEquals("x", units(x), camera(m).x, 3);
		assertEquals("y", units(y), camera(m).y, 3);
		assertEquals("z", units(z), camera(m).z, 3);
	}

	/** Ticks the race as its timer does until the fly-in has ended; returns the z of each tick. */
	static int[] flyIn(GameMidlet m) throws InterruptedException {
		int[] z = new int[100];
		for (int i = 0; i < z.length && m.controller.isFlyingIn(); i++) {
			Thread.sleep(60);
			m.tick();
			z[i] = camera(m).z;
		}
		assertFalse(m.controller.isFlyingIn());
		return z;
	}

	@Test
	public void cameraApproachesCirclesThenChasesCloseOrFarAndCanBePlaced() throws Exception {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			CharacterController c = m.controller;
			c.setState(0);
			int[] z = flyIn(m);
			assertTrue("flies in from +z", z[0] > units(13.2) && z[1] < z[0]);
			assertEquals(3, c.state);
			assertAt(m, 0, 1.5, -1.75);
			c.toggleState();
			m.tick();
			assertEquals(2, c.state);
			assertAt(m, 0, 4, -13.2);
			c.place(4096 * 3, 4096 * 2);
			assertTrue(c.isPlaced());
			assertAt(m, 3, 6, 2);
		}
	}

	@Test
	public void mirroredAndTrainingRacesEndTheFlyInWithTheFarChase() throws Exception {
		GameMidlet m = SceneTest.race(4);
		synchronized (m) {
			assertTrue("a mirrored race flies in from -z", camera(m).z <= 0);
			flyIn(m);
			assertEquals(2, m.controller.state);
			assertAt(m, 0, 4, 13.2);
		}
		m = SceneTest.race(3);
		synchronized (m) {
			flyIn(m);
			assertEquals(2, m.controller.state);
			assertAt(m, 0, 4, -13.2);
		}
	}

	@Test
	public void statesSetTheManagersModeAndOnlyTheChasesToggle() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			CharacterController c = m.controller;
			for (int s = 0; s < 5; s++) {
				c.setState(s);
				assertEquals(s, Emulator.getInt(m.manager, "sceneMode"));
				assertEquals(s < 2, c.isFlyingIn());
				assertEquals(s == 3, c.isCloseChase());
				assertEquals(s == 4, c.isPlaced());
				c.toggleState();
				assertEquals(s == 2 ? 3 : s == 3 ? 2 : s, c.state);
			}
			// the half circle of 13.2 m at 25 m/s ends at 178 degrees, after 1.64 s
			c.setState(1);
			assertFalse(c.update(0, 0, 0, 0, 0, 4096 * 162 / 100, 0, false));
			assertTrue(c.update(0, 0, 0, 0, 0, 4096 * 4 / 100, 0, false));
			assertEquals(1, c.state);

			c.place(0, 0);
			c.update(4096 * 90, 0, 0, 0, 0, 100, 0, false);
			assertEquals("within its range the placed camera stays", 4, c.state);
			c.update(4096 * 100, 0, 0, 0, 0, 100, 0, false);
			assertEquals(2, c.state);

			boolean swapped = false;
			boolean modeFlipped = false;
			c.setState(3);
			for (int i = 0; i < 500; i++) {
				c.update(0, 0, 0, 0, 0, 100, 0, true);
				swapped |= c.state == 2;
				modeFlipped |= !c.isPrimary();
			}
			assertTrue(swapped && modeFlipped);
		}
	}

	@Test
	public void farChaseIsKeptInsideTheTrackWalls() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			CharacterController c = m.controller;
			c.setState(2);
			// track 1's walls run along z at x = -8 and 8 on the start straight, moved 2.5 m in
			c.update(0, 0, 0, 0, 0, 100, 0, false);
			assertAt(m, 0, 4, -13.2);
			// crossing the outer wall, where the 13.2 m circle misses the crossed edge: at the crossing
			c.update(0, 0, 4096 * 25, DEGREES_90, 0, 100, 0, false);
			assertAt(m, -5.5, 4, 25);
			// from 12.5 m off the inner wall the circle meets the edge from z 20 to 30 twice, at
			// 25 -/+ 4.24; the camera takes the one nearer where the tether crosses
			c.update(4096 * 18, 0, 4096 * 25, 80 * 4096, 0, 100, 0, false);
			assertAt(m, 5.5, 4, 20.76);
			c.update(4096 * 18, 0, 4096 * 25, 100 * 4096, 0, 100, 0, false);
			assertAt(m, 5.5, 4, 29.24);
			// and once, from 4 m further along
			c.update(4096 * 18, 0, 4096 * 21, DEGREES_90, 0, 100, 0, false);
			assertAt(m, 5.5, 4, 25.24);
		}
	}
}
