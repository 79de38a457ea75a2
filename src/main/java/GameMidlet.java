import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's start. It builds the career, the screen, the 3D manager, the sound and the URL
 * launcher, and moves between the garage, pit, race and replay scenes on the player's keys: 1
 * garage, 2 pit, 3 race, 4 replay; in the garage left and right pick the car, up and down the race;
 * in the race fire switches the camera; 0 turns sound on and off.
 */
public final class GameMidlet extends MIDlet implements CommandListener {

	/** Scene types of Mascot3DManager.setScene, by the keys 1 to 4. */
	private static final int[] sceneKeys = { 3, 0, 1, 2 };

	/** Tick of the race timer, in milliseconds. */
	private static final int tickTime = 50;

	public Career career;
	public int selectedCar;
	public int currentRace;
	public int currentTrack;
	/** The kind of the current race: its race type, or 2 for a training race. */
	public int playMode;
	public int soundTimer;
	/** True outside the race, where the menu tune may replay. */
	public boolean menuActive;
	public boolean soundEnabled = true;

	Mascot3DManager manager;
	SoundManager sound;
	MidletLauncher launcher;
	GameScreen screen;
	Stage stage;
	CharacterController controller;
	/** The scene on show, -1 before the first. */
	int scene = -1;
	private Timer raceTimer;
	private long lastTick;
	private int heading;
	private Command infoCommand = new Command("Info", Command.SCREEN, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);

	protected final void startApp() {
		if (career != null) {
			sound.resume();
			return;
		}
		career = new Career();
		screen = new GameScreen(this);
		screen.addCommand(infoCommand);
		screen.addCommand(exitCommand);
		screen.setCommandListener(this);
		manager = new Mascot3DManager();
		manager.init(this, screen.getWidth(), screen.getHeight());
		sound = new SoundManager(this);
		launcher = new MidletLauncher(this);
		openScene(3);
		Display.getDisplay(this).setCurrent(screen);
		sound.play(1);
	}

	protected final void pauseApp() {
		sound.suspend();
	}

	protected final synchronized void destroyApp(boolean unconditional) {
		if (manager == null)
			return;
		if (scene == 1)
			stopRace();
		if (scene != -1)
			manager.clearScene(-1);
		manager.release();
		manager = null;
		sound.releaseAll();
		launcher.release();
	}

	/** SoundManager calls this when a clip starts; with sound off, the players are freed at once. */
	public final void onSoundStarted() {
		if (!soundEnabled)
			sound.suspend();
	}

	/** The game cannot go on: says so, and exits when the player leaves the message. */
	public final void onFatalError() {
		Alert alert = new Alert("Error", "The game cannot go on.", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(exitCommand);
		alert.setCommandListener(this);
		Display.getDisplay(this).setCurrent(alert);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == infoCommand) {
			launcher.launchUrl(getAppProperty("MIDlet-Info-URL"));
		} else {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	final synchronized void paint(Graphics g) {
		// the replay view covers only part of the screen
		g.setColor(0);
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		if (manager != null)
			manager.paint(g);
	}

	final synchronized void keyPressed(int key, int action) {
		if (manager == null)
			return;
		if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM4) {
			openScene(sceneKeys[key - Canvas.KEY_NUM1]);
		} else if (key == Canvas.KEY_NUM0) {
			soundEnabled = !soundEnabled;
			if (!soundEnabled) {
				sound.suspend();
			} else {
				sound.resume();
				if (menuActive)
					sound.play(1);
			}
		} else if (scene == 3 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
			selectedCar = (selectedCar + (action == Canvas.RIGHT ? 1 : 2)) % 3;
			openScene(3);
		} else if (scene == 3 && (action == Canvas.UP || action == Canvas.DOWN)) {
			int races = career.getRaceCount();
			currentRace = (currentRace + (action == Canvas.DOWN ? 1 : races - 1)) % races;
			currentTrack = career.getTrack(currentRace);
		} else if (scene == 1 && action == Canvas.FIRE) {
			controller.toggleState();
		}
	}

	/** Takes down the scene on show and sets up scene t, 0 to 3 as Mascot3DManager.setScene. */
	final void openScene(int t) {
		int w = screen.getWidth();
		int h = screen.getHeight();
		if (scene == 1) {
			stopRace();
			sound.loadMenuTrack();
			sound.play(1);
		}
		if (scene != -1)
			manager.clearScene(t);
		scene = t;
		menuActive = t != 1;
		if (t == 1) {
			startRace(w, h);
		} else if (t == 2) {
			manager.setScene(2, w / 8, h / 8, w * 3 / 4, h * 3 / 4, 0);
		} else {
			manager.setScene(t, 0, 0, w, h, 0);
		}
		screen.repaint();
	}

	private void startRace(int w, int h) {
		playMode = career.isTraining(currentRace) ? 2 : career.getRaceType(currentRace);
		sound.loadRaceTrack();
		manager.setScene(1, 0, 0, w, h, 0);
		manager.loadBackdrop(currentTrack);
		stage = new Stage(currentTrack, career.isMirrored(currentRace));
		// car 0 waits on the start line at the origin, facing the way the race runs
		heading = stage.isMirrored() ? 737280 : 0;
		manager.moveCar(0, heading, 0, 4096, 0);
		controller = new CharacterController(this, manager, stage, -1);
		controller.setState(0);
		lastTick = System.currentTimeMillis();
		raceTimer = new Timer();
		raceTimer.schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, tickTime, tickTime);
	}

	/** Moves the race camera on by the time since the last tick. */
	final synchronized void tick() {
		if (controller == null)
			return;
		long now = System.currentTimeMillis();
		int elapsed = (int) ((now - lastTick) * 4096 / 1000);
		lastTick = now;
		if (controller.update(0, 0, 0, heading, 0, elapsed, 0, true)) {
			// the fly-in has ended: take the chase it ran last
			controller.setState(playMode != 2 && !stage.isMirrored() ? 3 : 2);
		}
		screen.repaint();
	}

	private void stopRace() {
		raceTimer.cancel();
		controller.release();
		controller = null;
	}
}
