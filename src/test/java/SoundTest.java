/*
 * Exercises the SoundManager that GameMidlet builds, reading players through
 * GameMidletTest.players and private fields through Emulator. A started clip shows as STARTED and
 * an idle one as PREFETCHED. Starting a clip sets soundTimer to 150, and stopped() posts the
 * STOPPED event the manager waits for before it lets the next clip start. loadRaceTrack and
 * loadMenuTrack swap sets, and endOfMedia on the menu tune restarts it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** SoundManager as GameMidlet builds it: one clip at a time, by priority. */
public class SoundTest {

	static int state(GameMidlet m, int slot) {
		// The player for this slot in the second row of the players table.
		return GameMidletTest.players(m)[1][slot].getState();
	}

	/** MicroEmulator's midi player posts no STOPPED event; a phone's does, so the test posts it. */
	static void stopped(SoundManager sound) {
		sound.playerUpdate(null, "stopped", null);
	}

	@Test
	public void clipsStartPreemptOrAreDroppedByPriorityInTheMenuAndRaceSets() {
		GameMidlet m = Emulator.start();
		SoundManager sound = m.sound;
		// menu set: the tune (1) plays from the start and drops the countdown (2) and the wav (8)
		assertEquals(Player.STARTED, state(m, 0));
		sound.play(2);
		sound.play(8);
		// The countdown stays idle while the tune plays.
		assertEquals(Player.PREFETCHED, state(m, 1));
		assertEquals(1, Emulator.getInt(sound, "currentGroup"));
		sound.play(3);
		assertEquals("the menu set has no slot for 3", 0, Emulator.getInt(sound, "currentSlot"));

		// The race set takes over, and the posted stop clears the way for the next clip.
		sound.loadRaceTrack();
		stopped(sound);
		m.soundTimer = 0;
		sound.play(5);
		assertEquals(Player.STARTED, state(m, 2));
		// Starting clip 5 sets the timer to 150.
		assertEquals(150, m.soundTimer);
		sound.play(3);
		assertEquals("equal priority is dropped", Player.PREFETCHED, state(m, 0));
		// Clip 6 outranks clip 5: slot 2 stops and slot 3 starts.
		sound.play(6);
		assertEquals(Player.PREFETCHED, state(m, 2));
		assertEquals(Player.STARTED, state(m, 3));
		sound.play(7);
		// Clip 7 is dropped while clip 6 plays.
		assertEquals(Player.PREFETCHED, state(m, 4));

		sound.stopActive();
		stopped(sound);
		// Once the stop is posted, the slot is idle and clip 3 can start.
		assertEquals(Player.PREFETCHED, state(m, 3));
		sound.play(3);
		assertEquals(Player.STARTED, state(m, 0));
		sound.stopFirstRace();
		assertEquals(Player.PREFETCHED, state(m, 0));
		// vibrate just has to run without an exception.
		sound.vibrate();

		sound.loadMenuTrack();
		stopped(sound);
		sound.play(1);
		assertEquals(Player.STARTED, state(m, 0));
		sound.stopActive();
		// stopActive leaves the menu tune playing.
		assertEquals("menu music keeps going", Player.STARTED, state(m, 0));
	}

	@Test
	public void endOfTheMenuTuneReplaysItOnlyInTheMenuWithSoundOn() {
		GameMidlet m = Emulator.start();
		SoundManager sound = m.sound;
		Player tune = GameMidletTest.players(m)[1][0];
		sound.stopFirstRace();
		m.soundTimer = 0;
		// The tune's end restarts it and sets the timer back to 150 while the menu is open.
		sound.playerUpdate(tune, "endOfMedia", null);
		assertEquals(Player.STARTED, tune.getState());
		assertEquals(150, m.soundTimer);

		sound.stopFirstRace();
		m.soundTimer = 0;
		m.menuActive = false;
		sound.playerUpdate(tune, "endOfMedia", null);
		// With the menu closed, the tune's end leaves it idle.
		assertEquals(Player.PREFETCHED, tune.getState());
		m.menuActive = true;
		sound.playerUpdate(tune, "endOfMedia", null);
		assertEquals(Player.STARTED, tune.getState());

		// a countdown that ends is not replayed
		sound.stopFirstRace();
		stopped(sound);
		sound.play(2);
		Player countdown = GameMidletTest.players(m)[1][1];
		assertEquals(Player.STARTED, countdown.getState());
		sound.stopFirstRace();
		m.soundTimer = 0;
		sound.playerUpdate(countdown, "endOfMedia", null);
		// The countdown's end neither starts the tune nor touches the timer.
		assertEquals(Player.PREFETCHED, tune.getState());
		assertEquals(0, m.soundTimer);
	}
}
