package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the panels GameCanvas shows one at a time. id is the panel id and game the canvas,
 * both set by GameCanvas.addPanel.
 */
public abstract class GameScreen {

	public byte id;
	public GameCanvas game;

	/** Loads the panel; runs on a RenderThread when the panel is shown. */
	public abstract void load();

	/** Releases the panel when another one is shown. */
	public abstract void release();

	/** One frame tick. */
	public abstract void tick();

	public abstract void paint(Graphics g);

	public abstract void keyPressed(int keyCode);

	public void keyReleased(int keyCode) {
	}

	public void show() {
	}

	public void hide() {
	}

	/** The canvas' game action; the soft keys -6 and -7 come back as they are. */
	public final int gameAction(int keyCode) {
		return game.getGameAction(keyCode);
	}

	/**
	 * Draws text one char at a time with the widths ScriptExecutor.charWidth wraps by: spaces 8
	 * px, chars above U+0100 16 px, the rest the font's width. HCENTER and RIGHT align on that
	 * width.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		int width = ScriptExecutor.stringWidth(text);
		if ((anchor & Graphics.HCENTER) != 0) {
			// Each char is drawn LEFT-anchored, so alignment is applied to x once: width 40 at x
			// 88 starts at 68.
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		// Only the vertical part of anchor reaches drawChar; with none given, TOP is used.
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		if (vertical == 0) {
			vertical = Graphics.TOP;
		}
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Ordinary and ideographic spaces are not drawn but still advance x by their width.
			if (ch != ' ' && ch != '\u3000') {
				g.drawChar(ch, x, y, Graphics.LEFT | vertical);
			}
			x += ScriptExecutor.charWidth(ch);
		}
	}
}
