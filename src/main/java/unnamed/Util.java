package unnamed;

import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Shared helpers: images, the sound level and the purchase flags kept in record stores, the SMS
 * sender and the drawing of panels, bars and buttons.
 */
public final class Util {

	/** Sound level 0..9; the engine's volume is ten times it. */
	public static int soundLevel = 5;
	/** Set by the loading screen's sound question. */
	public static boolean muted = false;
	/** One flag per billing index, 1 once bought. */
	public static int[] purchased = new int[10];

	/**
	 * Each store holds one record, id 1, read and written whole.
	 */
	private static final String SOUND_STORE = "sound";
	private static final String PURCHASE_STORE = "purchase";

	/** Names come without the leading "/"; the cached form goes through ImageCache. */
	public static Image loadImage(String name, boolean cached) {
		return loadImage(name, cached, 0, 0);
	}

	public static Image loadImage(String name, boolean cached, int flags, int tint) {
		if (cached) {
			return ImageCache.getImage(name, flags, tint);
		}
		// Names work with or without a leading "/"; the cached branch passes the name unchanged.
		return GameCanvas.loadImage(name.charAt(0) == '/' ? name : "/" + name);
	}

	/** Keeps the sound level; choosing a level also decides whether the sound is on. */
	public static void saveSound() {
		// Level 0 mutes; any other level unmutes.
		muted = soundLevel == 0;
		writeStore(SOUND_STORE, new byte[] {(byte) soundLevel});
	}

	/** Reads the stored level, if any, then brings the engine in line. */
	public static void loadSound(GameCanvas game) {
		byte[] data = readStore(SOUND_STORE);
		if (data != null && data.length > 0) {
			// Without a stored level, the current soundLevel is kept.
			soundLevel = data[0];
		}
		initSound(game);
	}

	/** Sets the engine's volume from soundLevel and mutes it when muted is set. */
	public static void initSound(GameCanvas game) {
		game.engine.setVolume(soundLevel * 10);
		// This only ever turns muting on; when muted is false the engine's mute state is left as
		// it is.
		if (muted) {
			game.engine.setMuted(true);
		}
	}

	/** true stores the purchase flags, false reads them back. */
	public static void loadMessage(boolean store) {
		if (store) {
			// One byte per billing index, so each flag is kept only in its low 8 bits.
			byte[] data = new byte[purchased.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) purchased[i];
			}
			writeStore(PURCHASE_STORE, data);
			return;
		}
		byte[] data = readStore(PURCHASE_STORE);
		for (int i = 0; i < purchased.length; i++) {
			// A missing store or a shorter record leaves the remaining flags 0.
			purchased[i] = data != null && i < data.length ? data[i] : 0;
		}
	}

	private static byte[] readStore(String name) {
		try {
			// Opened without creating, so reading never makes an empty store; any failure gives
			// null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeStore(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1, so the first record added to a new store is record 1, and
			// later writes overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A failed write is only logged; the caller is not told.
			System.out.println("store " + name + ": " + e);
		}
	}

	/** Sends a text message; false when it can't be sent (as on the emulator, which has no sms). */
	public static boolean sendSms(String address, String message) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + address);
			TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			text.setPayloadText(message);
			connection.send(text);
			return true;
		} catch (Throwable e) {
			System.out.println("sms: " + e);
			return false;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/** A random permutation in place. */
	public static void shuffle(int[] values) {
		// Fisher-Yates: each slot from the end swaps with one at 0..i. The remainder lies in
		// -i..i, and abs brings it to 0..i; for i 4 that is 0..4.
		Random random = new Random();
		for (int i = values.length - 1; i > 0; i--) {
			int j = Math.abs(random.nextInt() % (i + 1));
			int tmp = values[i];
			values[i] = values[j];
			values[j] = tmp;
		}
	}

	/** rect is x, y, w, h. */
	public static boolean contains(int x, int y, int[] rect) {
		// Right and bottom edges are exclusive: {10, 10, 5, 5} holds x 10..14.
		return x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
	}

	public static void clearScreen(Graphics g) {
		// The clip is reset so the whole 176x208 screen is cleared, whatever clip was set.
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
	}

	/**
	 * A panel in the four #D colours: outer border 0, inner border 1, and a fill that runs from
	 * colour 2 at the top to colour 3 at the bottom.
	 */
	public static void drawPanel(Graphics g, int[] colors, int x, int y, int w, int h) {
		// One line per row; row i gets step i of h, so the last row is one step short of
		// colors[3].
		for (int i = 0; i < h; i++) {
			g.setColor(blend(colors[2], colors[3], i, h));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
		g.setColor(colors[0]);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(colors[1]);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/**
	 * Per channel (blue, green, red), a + (b - a) * step / steps; alpha is dropped. From 0x000000
	 * to 0x0000ff at step 1 of 2 gives 0x00007f. The result stays between a and b, so a channel
	 * never spills into the next.
	 */
	private static int blend(int from, int to, int step, int steps) {
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = from >> shift & 0xff;
			int b = to >> shift & 0xff;
			color |= (a + (b - a) * step / steps) << shift;
		}
		return color;
	}

	/** The loading screen: a bar and the percentage. */
	public static void drawLoading(Graphics g, int percent) {
		clearScreen(g);
		g.setColor(0xffffff);
		// percent is also the fill width in pixels; 88 is the screen's centre.
		g.drawRect(37, 100, 101, 7);
		g.fillRect(39, 102, percent, 4);
		g.drawString(percent + "%", 88, 112, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The corner (parts[0]), the horizontal edge (parts[1]) and the vertical edge (parts[2]) round a
	 * fill of fill[fillIndex]. With mirror 1 the other sides and corners are drawn flipped.
	 */
	public static void drawNinePatch(Graphics g, Image[] parts, int[] fill, int mirror, int fillIndex, int x,
			int y, int w, int h) {
		// The edges are clipped away from the corners; the clip is put back before the corners are
		// drawn.
		int[] clip = ScriptExecutor.copyClip(g);
		int cw = parts[0].getWidth();
		int ch = parts[0].getHeight();
		g.setColor(fill[fillIndex]);
		g.fillRect(x, y, w, h);
		// Any mirror other than 1 draws all four corners and edges unflipped.
		int flipH = mirror == 1 ? DirectGraphics.FLIP_HORIZONTAL : 0;
		int flipV = mirror == 1 ? DirectGraphics.FLIP_VERTICAL : 0;
		// Edge tiles repeat from the corner inward; the clip cuts the last tile where it would
		// reach the far corner.
		g.setClip(x + cw, y, w - 2 * cw, h);
		for (int i = x + cw; i < x + w - cw; i += parts[1].getWidth()) {
			ImageDrawer.drawTransformed(g, parts[1], i, y, 0);
			ImageDrawer.drawTransformed(g, parts[1], i, y + h - parts[1].getHeight(), flipV);
		}
		g.setClip(x, y + ch, w, h - 2 * ch);
		for (int i = y + ch; i < y + h - ch; i += parts[2].getHeight()) {
			ImageDrawer.drawTransformed(g, parts[2], x, i, 0);
			ImageDrawer.drawTransformed(g, parts[2], x + w - parts[2].getWidth(), i, flipH);
		}
		ScriptExecutor.applyClip(g, clip);
		ImageDrawer.drawTransformed(g, parts[0], x, y, 0);
		ImageDrawer.drawTransformed(g, parts[0], x + w - cw, y, flipH);
		ImageDrawer.drawTransformed(g, parts[0], x, y + h - ch, flipV);
		ImageDrawer.drawTransformed(g, parts[0], x + w - cw, y + h - ch, flipH | flipV);
	}

	/** bar[0] is the empty bar, bar[1] the full one; the full part is value/max of the width w. */
	public static void drawBar(Graphics g, Image[] bar, int value, int max, int x, int y, int w) {
		// Clamped to w; a max or value of 0 or less gives an empty bar. w 60, value 3, max 4 gives
		// 45.
		int full = max <= 0 || value <= 0 ? 0 : Math.min(w, w * value / max);
		for (int i = 0; i < w; i += bar[0].getWidth()) {
			// The last tile is cut at w.
			ImageDrawer.drawClipped(g, bar[0], x + i, y, 0, 0, Math.min(bar[0].getWidth(), w - i), bar[0].getHeight());
		}
		for (int i = 0; i < full; i += bar[1].getWidth()) {
			ImageDrawer.drawClipped(g, bar[1], x + i, y, 0, 0, Math.min(bar[1].getWidth(), full - i), bar[1].getHeight());
		}
	}

	/** A box centred on the screen with the text in it, framed like drawNinePatch. */
	public static void drawButton(Graphics g, Image[] parts, int[] fill, int mirror, int fillIndex, String text) {
		// Text width, the two corners and 8 px of padding; the height leaves 18 px between the
		// corners.
		int w = ScriptExecutor.stringWidth(text) + 2 * parts[0].getWidth() + 8;
		int h = 18 + 2 * parts[0].getHeight();
		drawNinePatch(g, parts, fill, mirror, fillIndex, (176 - w) / 2, (208 - h) / 2, w, h);
		g.setColor(0x743e2c);
		// The text's y is fixed at 96, whatever h is.
		GameScreen.drawText(g, text, 88, (208 - 16) / 2, Graphics.HCENTER | Graphics.TOP);
	}
}
