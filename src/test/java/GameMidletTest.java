/*
 * Starts GameMidlet headless in MicroEmulator and drives it the way the platform and the player
 * would: lifecycle calls go through MIDletAccess, keys through keyPressed and commands through
 * commandAction. The tests check the resulting scene, the midlet's fields and the sound players.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class GameMidletTest {

	/**
	 * Reads SoundManager's private two-level players array through reflection; it is null after
	 * releaseAll.
	 */
	static Player[][] players(GameMidlet m) {
		return (Player[][]) Emulator.get(m.sound, "players");
	}

	@Test
	public void startShowsTheGarageWithTheMenuTuneAndPauseResumeAndExitRunTheirCourse() throws Exception {
		GameMidlet m = Emulator.start();
		// The emulator shows the screen on its own thread, so this waits up to 50 × 20 ms for it.
		for (int i = 0; i < 50 && Display.getDisplay(m).getCurrent() == null; i++)
			Thread.sleep(20);
		assertSame(m.screen, Display.getDisplay(m).getCurrent());
		assertEquals(3, m.scene);
		int[] rgb = Emulator.paint(m);
		assertEquals(0x7EBEE0, rgb[rgb.length / 2]);
		assertEquals(Player.STARTED, players(m)[1][0].getState());

		MIDletAccess access = MIDletBridge.getMIDletAccess(m);
		// pauseApp suspends the sound, which frees the players. A second startApp finds the career
		// already built, so it only resumes and leaves scene 3 in place.
		access.pauseApp();
		assertNull(players(m)[0][0]);
		assertNull(players(m)[1][0]);
		access.startApp();
		assertNotNull(players(m)[0][0]);
		assertNotNull(players(m)[1][1]);
		assertEquals(3, m.scene);

		SoundManager sound = m.sound;
		MidletLauncher launcher = m.launcher;
		access.destroyApp(true);
		assertNull(m.manager);
		assertNull(Emulator.get(sound, "players"));
		assertNull(Emulator.get(launcher, "midlet"));
	}

	@Test
	public void theKeysReachEveryScene() throws Exception {
		GameMidlet m = Emulator.start();
		m.keyPressed(Canvas.KEY_NUM2, 0);
		assertEquals(0, m.scene);
		m.keyPressed(Canvas.KEY_NUM1, 0);
		// A key code of 0 tests the game action alone. RIGHT from car 0 gives (0 + 1) % 3 = 1.
		m.keyPressed(0, Canvas.RIGHT);
		assertEquals(1, m.selectedCar);
		assertEquals(1, Emulator.getInt(m.manager, "playerCarIndex"));
		// UP adds races - 1, so from race 0 it wraps to the last race.
		m.keyPressed(0, Canvas.UP);
		assertEquals(m.career.getRaceCount() - 1, m.currentRace);
		assertEquals(m.career.getTrack(m.currentRace), m.currentTrack);
		m.keyPressed(Canvas.KEY_NUM3, 0);
		assertEquals(1, m.scene);
		assertFalse(m.menuActive);
		assertNotNull(m.controller);
		// Leaving scene 1 runs stopRace, which nulls the controller.
		m.keyPressed(Canvas.KEY_NUM4, 0);
		assertEquals(2, m.scene);
		assertNull(m.controller);
		assertTrue(m.menuActive);
		assertFalse(Display.getDisplay(m).getCurrent() instanceof javax.microedition.lcdui.Alert);
	}

	@Test
	public void soundKeyStopsTheTuneAndStartsItAgain() throws Exception {
		GameMidlet m = Emulator.start();
		m.keyPressed(Canvas.KEY_NUM0, 0);
		assertFalse(m.soundEnabled);
		assertNull(players(m)[1][0]);
		m.keyPressed(Canvas.KEY_NUM3, 0);
		// Leaving the race plays the menu tune, and onSoundStarted frees it at once because sound
		// is off.
		m.keyPressed(Canvas.KEY_NUM1, 0);
		assertNull("the tune started on leaving the race is freed at once", players(m)[1][0]);
		m.keyPressed(Canvas.KEY_NUM0, 0);
		assertEquals(Player.STARTED, players(m)[1][0].getState());
	}

	@Test
	public void infoCommandOpensTheSuitesUrlUntilTheLauncherIsReleased() throws Exception {
		GameMidlet m = Emulator.start();
		final Vector shown = new Vector();
		// The emulator reports the launched URL as a message, which this listener collects.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.addElement(text);
			}
		});
		m.commandAction((Command) Emulator.get(m, "infoCommand"), m.screen);
		for (int i = 0; i < 50 && shown.isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, shown.size());
		assertTrue((String) shown.elementAt(0), ((String) shown.elementAt(0)).endsWith("http://localhost/racing/"));

		// After release, the launcher drops its midlet, so a later launch shows nothing within 300
		// ms.
		m.launcher.release();
		m.launcher.launchUrl("http://localhost/racing/");
		Thread.sleep(300);
		assertEquals(1, shown.size());
	}
}
