import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator, headless, the way the emulator starts it on the desktop. */
final class Emulator {

	static GameMidlet start() {
		Headless.main(new String[] { "--quiet", "--appclassloader", "system", "GameMidlet", "--propertiesjad", "game.jad" });
		return (GameMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Reads a field its class keeps to itself; tests only look, they never set one. */
	static Object get(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static int getInt(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	/** The midlet's screen as painted, RGB row by row. */
	static int[] paint(GameMidlet m) {
		int w = m.screen.getWidth();
		int h = m.screen.getHeight();
		Image img = Image.createImage(w, h);
		m.paint(img.getGraphics());
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}
}
