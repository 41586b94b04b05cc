/*
 * Runs a full-screen canvas that holds up to ten registered screens and switches between them. It
 * routes keys, paint and ticks to whichever screen is current, and it can load PNG images with a
 * recoloured palette. A Timer runs FrameTask and an UpdateThread runs alongside it; each switch
 * also starts a RenderThread. These share the flags busy, transitioning, painting and
 * pendingAction, plus the state byte, with this class. While a switch or a pending switch is in
 * progress, paint shows a loading message and key presses are dropped. State 3 is the pause state:
 * hideNotify enters it, and the next key press leaves it.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

	
	
	// Internal Variables
	private int lastKey = 0;
	private byte tickCounter = 0;
	/**
	 * -1 means no deferred switch. Otherwise it holds the id of a panel requested while busy was
	 * set.
	 */
	private byte pendingAction = -1;
	private long startTime = 0;
	private long frameTicks = 0;
	private long elapsedTime = 0;

	// Game Variables
	public static Midlet midlet;
	/**
	 * Slot index doubles as the panel id, since addPanel writes the index into the panel's id.
	 */
	private GameScreen[] panels = new GameScreen[10];
	public GameEngine engine;
	private GameScreen currentPanel = null;
	/**
	 * Cleared by hideNotify and shutdown, and set by showNotify. This makes repeated hide or show
	 * notifications do nothing.
	 */
	private boolean running = true;

	// Flags
	private boolean busy = false;
	/**
	 * Set at the start of a switch and never cleared inside this class; only clearTransitioning
	 * resets it. Until then, every further switch request returns at once.
	 */
	private boolean transitioning = false;
	private boolean painting = false;
	private boolean paused = false;

	private Timer timer;
	/**
	 * 3 is the pause state: paint draws a prompt, tickPanel skips the panel, and a key press
	 * resumes the engine and sets 4.
	 */
	private byte state = 0;

	/**
	 * Passing this value as the tint makes loadImageTinted turn the palette gray instead of
	 * scaling it by a percentage.
	 */
	public static int GRAY_TINT = 0x1000000;

	// Panel
	public NewsScreen titleScreen = null;
	public GameScene gameScene = null;
	public SlidingPuzzle slidingPuzzle = null;
	public PairMatchGame pairMatchGame = null;
	private LoadingScreen loadingScreen = null;
	public CreditsScreen creditsScreen = null;
	public Overlay overlay = null;
	public MessageScreen messageScreen = null;

	private Thread updateThread = new UpdateThread();

	/**
	 * startTimers must run at most once, since a TimerTask can be scheduled only once and a Thread
	 * started only once.
	 */
	private TimerTask frameTask = new FrameTask(this);

	// ImageRender
	private static int[] crcTable = null;

	public final static Font defaultFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public GameCanvas(Midlet ml){
		initCrcTable();

		for (byte i = 0; i < 10; i++) {
			panels[i] = null;
		}

		midlet = ml;

		// initial state
		state = 0;
		painting = false;

		engine = new GameEngine();
	}

	/**
	 * Puts the panel in the first free slot and gives it that slot index as its id and this canvas
	 * as its game. When all ten slots are taken, the exception is caught and the panel is silently
	 * left out.
	 */
	private void addPanel(GameScreen panel) {
		try {
			byte i;
			for (i = 0; i < 10; i++) {
				if (panels[i] == null) {
					panels[i] = panel;
					panels[i].id = i;
					panels[i].game = this;
					break;
				}
			}
			if (i >= 10)
				throw new IndexOutOfBoundsException("UI's Index Error " + i);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The panel must already be registered, because the switch looks it up by the id that addPanel
	 * gave it.
	 */
	public final void showPanel(GameScreen panel) {
		showPanelById(panel.id);
	}

	/**
	 * A switch in progress drops the request. While busy, the request is stored in pendingAction,
	 * replacing any earlier one. Otherwise the old panel is released, the new one is shown and
	 * rendering restarts.
	 */
	private void showPanelById(byte id) {
		try {
			if (transitioning)
				return;
			if (busy) {
				pendingAction = id;
				return;
			}
			transitioning = true;
			int panelIndex = 0;

			for (int i = 0; i < 10; i++) {
				if (panels[i] != null && panels[i].id == id) {
					panelIndex = i;
					Thread.sleep(30L);
					break;
				}
			}
			// The outgoing panel gets release() before it is dropped, then the new panel is set and
			// a RenderThread is started.
			if (currentPanel != null) {
				currentPanel.release();
				currentPanel = null;
				System.gc();
			}
			// If no panel has the id, panelIndex stays 0 and the panel in slot 0 is shown.
			if (panels[panelIndex] == null)
				throw new NullPointerException("UI's ID is Null");
			currentPanel = null;
			currentPanel = panels[panelIndex];
			currentPanel.show();
			new RenderThread(this).start();

			// Clearing lastKey keeps a key still held from the old panel from blocking input to
			// the new one.
			lastKey = 0;
		} catch (Exception e) { }
		
		System.gc();
	}

	/**
	 * The first frame runs after 1 ms, then one every 66 ms, about 15 frames a second.
	 */
	public final void startTimers() {
		timer = new Timer();
		timer.schedule(frameTask, 1L, 66L);
		updateThread.start();
	}

	public final void shutdown() {
		running = false;
		timer.cancel();
		timer = null;
		frameTask.cancel();
		frameTask = null;
		updateThread = null;
		engine.reset();
		engine = null;
	}

	/**
	 * The painting flag drops a paint call that arrives while another is still drawing. Exceptions
	 * from the panel are swallowed so the flag is always reset.
	 */
	public final void paint(Graphics graphics) {
		try {
			// lock
			if (painting)
				return;
			painting = true;
			try {
				graphics.setFont(defaultFont);
				if (pendingAction != -1 || transitioning || currentPanel == null) {
					// The screen is 176 by 208 pixels; text at x 88 is centred.
					graphics.setClip(0, 0, 176, 208);
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, 176, 208);
					graphics.setColor(255, 255, 255);
					graphics.drawString("读取中...", 88, 96,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					if (state == 3) {
						graphics.setClip(0, 0, 176, 208);
						graphics.setColor(0, 0, 0);
						graphics.fillRect(0, 0, 176, 208);
						graphics.setColor(255, 255, 255);
						graphics.drawString("按任意键继续", 88, 96,
								Graphics.HCENTER | Graphics.TOP);
					} else {
						currentPanel.paint(graphics);
					}
				}
			} catch (Exception e) {

			} finally {
				painting = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Key -11 is treated as -7. Keys -6 and -7 come back unchanged rather than as game actions;
	 * every other key goes to the platform mapping.
	 */
	public final int getGameAction(int key){
		if (key == -11)
			key = -7;
		if (key == -6 || key == -7){
			return key;
		} else {
			return super.getGameAction(key);

		}
	}

	/**
	 * Only one key is handled at a time: lastKey blocks further presses until keyReleased clears
	 * it.
	 */
	public final void keyPressed(int key){
		try {
			if (lastKey != 0)
				return;
			if (currentPanel == null || transitioning || pendingAction != -1)
				return;
			lastKey = key;
			if (state == 3) {
				engine.resume();
				state = 4;
			} else {
				currentPanel.keyPressed(key);
			}
		} catch (Exception e){ }
	}

	/**
	 * Returns null if the resource is missing or cannot be decoded.
	 */
	public final static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage (name);
		} catch (Exception e) {
		}
		return image;
	}

	// Recolours the PNG palette: tint scales each channel by percent,
	// GRAY_TINT turns it gray; the PLTE chunk CRC is then recomputed.
	public final static Image loadImageTinted(String name, int tint) {
		// A tint of 0 means no recolouring.
		if (tint == 0)
			return loadImage(name);
		Image img = null;
		try {
			DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			byte buf[] = new byte[1024];
			int rd = 0;
			int read = 0;
			int len = 0;
			int emptyRead = 0;
			// available() may report 0; count the bytes by reading the stream once
			if ((len = dis.available()) == 0) {
				// Up to three zero-length reads in a row are retried. A third one, or end of
				// stream, ends the count.
				while (true) {
					emptyRead = 0;
					while (true) {
						rd = 0;
						try {
							rd = dis.read(buf);
						} catch (Exception e) {}
						if (rd == 0) {
							emptyRead++;
						}
						if (!(rd == 0 && emptyRead < 3)) {
							break;
						}
					}
					if (rd > 0) {
						len += rd;
					}
					// Counting used up the stream, so it is reopened before the real read.
					if (rd <= 0) {
						if (len > 0) {
							dis.close();
							dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));
						}
						break;
					}
				}
			}
			if (len > 0) {
				byte[] pngBuffer = new byte[len];
				rd = 0;
				read = 0;
				// Reads in chunks of at most 1024 bytes and stops early at end of stream. A short
				// read leaves read below len, so no image is built and the finally block falls
				// back.
				while (read < len && rd >= 0) {
					int l = 1024;
					if (len - read < l) {
						l = len - read;
					}
					rd = dis.read(buf, 0, l);
					if (rd > 0) {
						System.arraycopy(buf, 0, pngBuffer, read, rd);
						read += rd;
					}
				}
				if (read == len) {
					// PNG data starts after the 8-byte signature. Each chunk is a 4-byte
					// big-endian length, a 4-byte type, the data, then a 4-byte CRC.
					int pos = 8;
					boolean done = false;
					byte type[] = new byte[4];
					int width;
					do {
						// Despite its name, width holds the current chunk's data length.
						width = (((pngBuffer[pos] << 8 | pngBuffer[pos + 1] & 255) << 8 | pngBuffer[pos + 2] & 255) << 8 | pngBuffer[pos + 3] & 255);
						System.arraycopy(pngBuffer, pos + 4, type, 0, 4);
						pos += 8;
						if (type[0] == 'P' && type[1] == 'L' && type[2] == 'T' && type[3] == 'E') {
							done = true;
						} else {
							// Skips the data and its 4-byte CRC to reach the next chunk's length.
							pos += width + 4;
						}
						if (done || pos >= pngBuffer.length)
							break;
					} while (true);
					if (done) {
						// PLTE data is a list of RGB triples, so j steps by 3.
						for (int j = 0; j < width; j += 3) {
							if (tint == GRAY_TINT) {
								// The weights 306, 601 and 117 sum to 1024, and the shift by 10
								// divides by 1024. Pure white: 255 * 1024 >>> 10 = 255.
								int gray = (pngBuffer[pos + j] & 255) * 306 + (pngBuffer[pos + j + 1] & 255) * 601 + (pngBuffer[pos + j + 2] & 255) * 117 >>> 10;
								pngBuffer[pos + j + 2] = (byte) gray;
								pngBuffer[pos + j + 1] = (byte) gray;
								pngBuffer[pos + j] = (byte) gray;
							} else {
								// For example, a channel of 200 with tint 50 becomes 200 * 50 /
								// 100 = 100.
								pngBuffer[pos + j] = (byte) ((pngBuffer[pos + j] & 255) * tint / 100);
								pngBuffer[pos + j + 1] = (byte) ((pngBuffer[pos + j + 1] & 255) * tint / 100);
								pngBuffer[pos + j + 2] = (byte) ((pngBuffer[pos + j + 2] & 255) * tint / 100);
							}
						}
						// The CRC covers the chunk type and data, starting at pos - 4 for width +
						// 4 bytes. It is written big-endian right after the data, as PNG requires.
						int crc = crc32(pngBuffer, pos - 4, width + 4);
						pngBuffer[pos + width] = (byte) (crc >> 24);
						pngBuffer[pos + width + 1] = (byte) (crc >>> 16);
						pngBuffer[pos + width + 2] = (byte) (crc >>> 8);
						pngBuffer[pos + width + 3] = (byte) crc;
						img = Image.createImage(pngBuffer, 0, pngBuffer.length);
					}
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Any failure, a missing PLTE chunk or a short read ends in the untinted image.
			if (img == null)
				img = loadImage(name);
		}
		return img;
	}

	/**
	 * Builds the standard reflected CRC-32 table used by PNG, one entry per byte value.
	 */
	private static void initCrcTable() {
		System.gc();
		crcTable = new int[256];
		int c;
		for (int n = 0; n < 256; n++) {
			c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ c >>> 1;
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Starts from all ones, folds in each byte through the table, and inverts at the end, matching
	 * PNG's CRC.
	 */
	private static final int crc32(byte[] buf, int off, int len) {
		int c = 0xffffffff;
		for (int n = off; n < off + len; n++) {
			c = crcTable[ (c ^ buf[n]) & 0xff] ^ c >>> 8;
		}
		return c ^ 0xffffffff;
	}
	/**
	 * lastKey is cleared before any check, so a release always unblocks the next press, even when
	 * the panel doesn't see it.
	 */
	public final void keyReleased(int key){
		try {
			lastKey = 0;
			if (currentPanel == null || transitioning)
				return;
			if (pendingAction != -1)
				return;
			if (state == 3) {
			} else {
				currentPanel.keyReleased(key);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Releases any held key and hides the panel. Unless paused is set, it also enters state 3 and
	 * stops the engine.
	 */
	public final void hideNotify()
	{
		if (!running) return;

		running = false;
		if(lastKey != 0) this.keyReleased(lastKey);
		if(currentPanel != null) currentPanel.hide();

		if (!paused){
			state = 3; // 暂停
			if (engine != null) engine.stop();
		}
	}

	/**
	 * Does not leave state 3; the game stays paused until a key press.
	 */
	public final void showNotify()
	{
		if (running) return;

		running = true;
		if(currentPanel != null) currentPanel.show();
		lastKey = 0;
	}

	public final void setPaused(boolean paused){
		if (this.paused == paused) return;
		this.paused = paused;
	}


	/**
	 * Registration order fixes the panel ids: loading 0, title 1, scene 2, intro 3, swap puzzle 4,
	 * memory game 5, credits 6.
	 */
	static void initPanels(GameCanvas canvas)
	{
		canvas.loadingScreen = new LoadingScreen();
		canvas.titleScreen = new NewsScreen();
		canvas.gameScene = new GameScene();
		canvas.slidingPuzzle = new SlidingPuzzle();
		canvas.pairMatchGame = new PairMatchGame();
		canvas.creditsScreen = new CreditsScreen();
		canvas.addPanel(canvas.loadingScreen);
		canvas.addPanel(canvas.titleScreen);
		canvas.addPanel(canvas.gameScene);
		canvas.messageScreen = new MessageScreen();
		canvas.addPanel(canvas.messageScreen);
		canvas.addPanel(canvas.slidingPuzzle);
		canvas.addPanel(canvas.pairMatchGame);
		canvas.addPanel(canvas.creditsScreen);
		// Starts on the loading screen, id 0.
		canvas.showPanel(canvas.loadingScreen);
	}

	/**
	 * While busy is set, panel switches are deferred into pendingAction, and only the latest
	 * request is kept.
	 */
	public final void setBusy(boolean busy) { this.busy = busy; }

	// Accessors for FrameTask and RenderThread.
	static byte getState(GameCanvas c) { return c.state; }
	static void setState(GameCanvas c, byte state) { c.state = state; }
	static boolean isRunning(GameCanvas c) { return c.running; }
	static boolean isPainting(GameCanvas c) { return c.painting; }
	static GameScreen getCurrentPanel(GameCanvas c) { return c.currentPanel; }
	static boolean isTransitioning(GameCanvas c) { return c.transitioning; }
	static void clearTransitioning(GameCanvas c) { c.transitioning = false; }
	static byte getPendingAction(GameCanvas c) { return c.pendingAction; }
	static void clearPendingAction(GameCanvas c) { c.pendingAction = -1; }
	static void dispatchAction(GameCanvas c, byte id) { c.showPanelById(id); }
	static void setBusy(GameCanvas c, boolean busy) { c.busy = busy; }
	static void setStartTime(GameCanvas c, long time) { c.startTime = time; }
	static long getStartTime(GameCanvas c) { return c.startTime; }
	static long getElapsedTime(GameCanvas c) { return c.elapsedTime; }
	static void setElapsedTime(GameCanvas c, long time) { c.elapsedTime = time; }
	static void nextFrameTick(GameCanvas c) { c.frameTicks++; }
	static void resetFrameTicks(GameCanvas c) { c.frameTicks = 0; }
	static void nextTickCounter(GameCanvas c) { c.tickCounter++; }
	static byte getTickCounter(GameCanvas c) { return c.tickCounter; }
	static void resetTickCounter(GameCanvas c) { c.tickCounter = 0; }

	/**
	 * Skips the tick when there is no panel or the game is in state 3. Exceptions from the panel
	 * are swallowed.
	 */
	static void tickPanel(GameCanvas canvas){
		try {
			if(canvas.currentPanel == null) return;


			if(canvas.state == 3) return;

			canvas.currentPanel.tick();
		} catch (Exception x){

		}
	}

}
