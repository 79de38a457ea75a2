import static org.junit.Assert.*;

import org.junit.Test;

/** Car against car, through the boxes of the cars' bounds. */
public class CollisionTest {

	@Test
	public void boxesOverlapWhenTouchingAndNotApartAndBehindIsTheCarsMinusXSide() {
		GameMidlet m = SceneTest.race(0);
		synchronized (m) {
			Mascot3DManager g = m.manager;
			CollisionBox car0 = new CollisionBox(0, g.getCarBounds(0));
			CollisionBox car1 = new CollisionBox(1, g.getCarBounds(1));
			// car 0 is 4.2 m long and car 1 4.0 m: nose to tail they touch below 4.1 m apart
			g.setCarPosition(1, 0, 0, 4096 * 4);
			assertTrue(g.carsOverlap(car0, car1));
			g.setCarPosition(1, 4096 / 2, 0, 4096 * 2);
			assertTrue(g.carsOverlap(car0, car1));
			g.setCarPosition(1, 0, 0, 4096 * 5);
			assertFalse(g.carsOverlap(car0, car1));
			g.setCarPosition(1, 4096 * 5 / 2, 0, 0);
			assertFalse(g.carsOverlap(car0, car1));
			g.moveCar(1, 368640, 0, 4096, 0);
			assertTrue("turned across, car 1 reaches car 0", g.carsOverlap(car0, car1));

			assertTrue(g.isBehindCar(car0, -1, 0));
			assertFalse(g.isBehindCar(car0, 1, 0));
			g.moveCar(0, 737280, 0, 4096, 0);
			assertFalse(g.isBehindCar(car0, -1, 0));
			assertTrue(g.isBehindCar(car0, 1, 0));
		}
	}
}
