import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one screen: it draws the current scene and hands the keys to the midlet.
 */
public final class GameScreen extends Canvas {
	private GameMidlet midlet;

	public GameScreen(GameMidlet midlet) {
		this.midlet = midlet;
	}

	protected final void paint(Graphics g) {
		midlet.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		midlet.keyPressed(keyCode, getGameAction(keyCode));
	}
}
