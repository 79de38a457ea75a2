/*
 * Drives Mascot3DManager on a race opened by SceneTest.race and reads its private nodes and fields
 * back through Emulator.get and getInt. Calls that touch nodes the race timer also moves run
 * inside synchronized (m), as a tick does. The tests cover car and camera placement and turning,
 * backdrop scrolling, skid marks capped at eight, the lap line, track and road pieces hidden
 * together, pit and training markers, and a zoom that stops at its limit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Moving cars and camera, skid marks, lap line and track pieces, markers, zoom. */
public class MoveTest {

	/**
	 * 90 × 4096, so angles passed to moveCar and dragCar are degrees scaled by 4096.
	 */
	static final int DEGREES_90 = 368640;

	/**
	 * The camera node is read from the manager's private field by name.
	 */
	static SceneNode camera(GameMidlet m) {
		return (SceneNode) Emulator.get(m.manager, "camera");
	}

	@Test
	public void carsAndCameraMoveAsAskedAndTheBackdropScrollsWithYaw() {
		GameMidlet m = SceneTest.race(0);
		Mascot3DManager g = m.manager;
		SceneNode[] cars = SceneTest.cars(m);
		// the race timer also moves the camera, so the test holds the midlet as a tick does
		synchronized (m) {
			g.setCarPosition(1, 4096, 0, 8192);
			// Input units go through toWorldUnits before landing on the node's position.
			assertEquals(Mascot3DManager.toWorldUnits(4096), cars[1].position.x);
			assertEquals(Mascot3DManager.toWorldUnits(8192), cars[1].position.z);
			// Index -1 addresses the camera instead of a car.
			g.setCarPosition(-1, 0, 4096, 0);
			assertEquals(Mascot3DManager.toWorldUnits(4096), camera(m).position.y);

			g.moveCar(-1, DEGREES_90, 0, 4096, 0);
			assertEquals(-85, Emulator.getInt(g, "scrollOffset"));
			// rotationY puts -sin in m20, so -4096 means the camera's yaw is a full quarter turn.
			assertEquals(-4096, camera(m).rotation.m20);
			// turning the other way, 189 wraps by whole 128-pixel tiles to -67
			g.moveCar(-1, -200 * 4096, 0, 4096, 0);
			assertEquals(189 - 256, Emulator.getInt(g, "scrollOffset"));

			// yaw goes on the car's root, pitch on its innermost group
			g.moveCar(1, DEGREES_90, 0, 4096, 0);
			// m02 holds +sin under rotationY, so the yaw landed on the car's root node itself.
			assertEquals(4096, cars[1].rotation.m02);
			g.dragCar(1, DEGREES_90, 4096, 0, 0);
			g.dragCar(1, DEGREES_90, 4096, 0, 0);
			assertEquals(2048, SceneTest.body(cars[1]).angle.x);
		}
		// Outside the lock: the active flag reads back as set, and index 8 reports false instead
		// of throwing.
		g.setCarActive(1, false);
		assertFalse(g.isCarActive(1));
		g.setCarActive(1, true);
		assertTrue(g.isCarActive(1));
		assertFalse(g.isCarActive(8));
		assertArrayEquals(new int[] { 7373, 5325, 17203 }, g.getCarBounds(0));
	}

	@Test
	public void skidMarksComeInPairsAndAtMostEightStay() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			NodeGroup skids = (NodeGroup) Emulator.get(m.manager, "skidGroup");
			// Each call adds one pair of nodes.
			m.manager.addSkidmark(0, 0, 0, 4096, 0, 8192, 0);
			assertEquals(2, skids.getChildCount());
			SceneNode first = skids.getChild(0);
			for (int i = 0; i < 4; i++)
				m.manager.addSkidmark(0, 0, 4096 * i, 0, 0, 4096 * i + 8192, 0);
			// Five calls make ten marks, but only eight stay, and the first mark is no longer at
			// index 0, so the oldest pair is dropped.
			assertEquals(8, skids.getChildCount());
			assertNotSame(first, skids.getChild(0));
			// the two marks of a pair sit on either side of the line between the points
			SceneNode left = skids.getChild(6);
			SceneNode right = skids.getChild(7);
			assertEquals(-left.position.x, right.position.x, 1);
			assertTrue(left.position.x != 0);
			// Resetting the track clears every skid mark.
			m.manager.resetTrackState();
			assertEquals(0, skids.getChildCount());
		}
	}

	@Test
	public void lapLineIsAddedAndTrackAndRoadPiecesHideTogether() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			NodeGroup track = (NodeGroup) Emulator.get(m.manager, "trackGroup");
			int pieces = track.getChildCount();
			m.manager.addBoundaryLine(-4096 * 6, 4096 * 6, 0, 0);
			// The boundary line joins the track group as one extra child.
			assertEquals(pieces + 1, track.getChildCount());
			FigureNode[] segments = (FigureNode[]) Emulator.get(m.manager, "trackSegments");
			FigureNode[] roads = (FigureNode[]) Emulator.get(m.manager, "roadSegments");
			// Piece 2 hides in both arrays while piece 3 stays visible.
			m.manager.setSegmentActive(2, false);
			assertFalse(segments[2].visible);
			assertFalse(roads[2].visible);
			assertTrue(segments[3].visible);
			m.manager.setSegmentActive(2, true);
			assertTrue(segments[2].visible && roads[2].visible);
			// An index equal to the array length is accepted without an exception.
			m.manager.setSegmentActive(segments.length, false);
		}
	}

	@Test
	public void markersShowSwapFramesAndOneLabelHangsOverCarOne() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			SceneNode[] cars = SceneTest.cars(m);
			// Pit marker 1 shows the node at cars[7] and leaves cars[6] hidden.
			m.manager.setPitMarkerActive(1, true);
			assertTrue(cars[7].visible);
			assertFalse(cars[6].visible);
			int[][] frames = (int[][]) Emulator.get(m.manager, "markerPixels");
			for (int i = 0; i < 20; i++) {
				m.manager.shuffleMarkers(1);
				int[] frame = ((MeshNode) ((NodeGroup) cars[7]).getChild(0)).colors;
				// The check uses ==, so shuffling swaps between the two stored frame arrays rather
				// than copying pixels.
				assertTrue(frame == frames[0] || frame == frames[1]);
			}
			NodeGroup car1 = (NodeGroup) cars[1];
			// Slot 2 hangs cars[4], id 6002, under car 1; moving to slot 3 takes it off and hangs
			// cars[5], and -1 leaves no slot node.
			m.manager.setPitSlot(0, 2);
			assertSame(cars[4], SceneTest.child(car1, 6002));
			m.manager.setPitSlot(0, 3);
			assertNull(SceneTest.child(car1, 6002));
			assertSame(cars[5], SceneTest.child(car1, 6003));
			m.manager.setPitSlot(0, -1);
			assertNull(SceneTest.child(car1, 6003));
		}
		m = SceneTest.race(3);
		NodeGroup markers = (NodeGroup) Emulator.get(m.manager, "trainingGroup");
		// Race 3 has training markers 5009 to 5052, and one toggle hides the first and the last of
		// them.
		m.manager.toggleTrainingMarkers();
		assertFalse(markers.findById(5009).visible);
		assertFalse(markers.findById(5009 + 43).visible);
		m.manager.toggleTrainingMarkers();
		assertTrue(markers.findById(5009).visible);
	}

	@Test
	public void zoomStaysWithinItsLimitAndShakesTheCameraOnZoomOut() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			int base = Emulator.getInt(m.manager, "baseViewAngle");
			int x = camera(m).position.x;
			boolean shaken = false;
			// Each zoom step may jitter the camera's x by less than 7, and at least one step must
			// move it.
			for (int i = 0; i < 12; i++) {
				m.manager.applyZoom(true);
				shaken |= camera(m).position.x != x;
				assertTrue(Math.abs(camera(m).position.x - x) < 7);
				x = camera(m).position.x;
			}
			assertTrue(shaken);
			Object layout = Emulator.get(camera(m), "layout");
			// zoomLimit is 15 degrees, 170 in 4096 to a turn
			assertEquals(base + 170, Emulator.getInt(layout, "angle"));
			for (int i = 0; i < 12; i++)
				m.manager.applyZoom(false);
			assertEquals(base, Emulator.getInt(layout, "angle"));
			// Zooming back moves the angle to base and leaves x where the last zoom step put it.
			assertEquals(x, camera(m).position.x);
		}
	}
}
