package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start: creates the full-screen GameCanvas and its frame timer.
 */
public class Midlet extends MIDlet {

	/**
	 * quit() goes through this field, so it works only once the constructor has run; a later
	 * MIDlet replaces it.
	 */
	public static Midlet instance;
	private GameCanvas canvas = null;

	public Midlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause; the canvas is made only once.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startTimers();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.shutdown();
			// Cleared so a second destroyApp, as from quit, does nothing.
			canvas = null;
		}
	}

	public static void quit() {
		// notifyDestroyed does not call destroyApp, so the canvas is shut down here first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** The JAD property, or null. */
	public String getProperty(String key) {
		return getAppProperty(key);
	}
}
