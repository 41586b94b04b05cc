/*
 * Plays a scripted scene through a ScriptExecutor, stepping through script names read from
 * /scp.lis with a phase state machine. Phase 1 loads the next script or a saved game, 2 runs it
 * and reacts to its screenState, 3 moves to the next script, and 4 and 5 show an end screen. Phase
 * 6 hands control to a sub-game panel; because release keeps the executor in that phase, load can
 * resume the script with the sub-game's bonus. While an overlay is set, it takes over paint, tick
 * and keys.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends GameScreen {

	ScriptExecutor scene = null;
	private int phase = 0;
	/**
	 * The time phase 4 or 5 began; key presses within 500 ms of it are ignored.
	 */
	private long phaseStartTime = 0;

	private String[] scriptNames = null;
	private int scriptIndex = 0;

	public boolean skipRequested = false;

	public GameScene()
	{
		scriptNames = readLines("/scp.lis");
	}

	/**
	 * Reads only the first 1024 bytes and treats each byte as a char. Entries are split on spaces,
	 * tabs and line breaks, so "a.scp\r\nb.scp" gives {"a.scp", "b.scp"}. Returns null if the
	 * resource is missing or reading fails.
	 */
	private String[] readLines(String filename)
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream(filename);
			if (stream == null) return null;
			int count = 0;
			byte[] buffer = new byte[1024];
			int pos;
			try {
				pos = stream.read(buffer, 0, 1024);
			} finally {
				stream.close();
			}
			StringBuffer tempString = new StringBuffer();
			String[] list = null;
			Vector lines = new Vector();
			char ch;
			for (int i = 0; i < pos; i++) {
				ch = (char) buffer[i];
				if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') {
					if (tempString.length() > 0) {
						lines.addElement(tempString.toString());
						tempString.delete(0, tempString.length());
					}
				} else {
					tempString.append(ch);
				}
			}
			if (tempString.length() > 0) {
				lines.addElement(tempString.toString());
				tempString.delete(0, tempString.length());
			}
			list = new String[pos = lines.size()];
			for (count = 0; count < pos; count++) {
				list[count] = (String) lines.elementAt(count);
			}
			lines.removeAllElements();
			return list;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final void release()
	{
		// Returning from a sub-game in phase 6 keeps the running script; otherwise the scene and
		// image cache are discarded and load rebuilds them.
		if (phase == 6) return;
		scene = null;
		ImageCache.clearCache();
	}

	/**
	 * Phases 1 and 3 draw nothing.
	 */
	public final void paint(Graphics graphics) {

		if (game.overlay != null) {
			game.overlay.paint(graphics);
			return;
		}
		
		graphics.setClip(0, 0, 176, 208);
		switch (phase) {
		case 2:
		case 6:
		case 7:
			scene.paint(graphics);
			break;
		case 4:
		case 5:
			Util.clearScreen(graphics);
			graphics.setColor(255, 255, 255);
			graphics.drawString("游戏结束", 88, 104,
					Graphics.HCENTER | Graphics.TOP);
			break;
		}
	}

	/**
	 * With no executor, it starts fresh at phase 1 and script 0. Otherwise it is returning from a
	 * sub-game: sceneIds 0 is the sliding puzzle and 1 the pair match, and that game's bonus is
	 * passed back into the script.
	 */
	public final void load() {
		if (scene == null) {
			phase = 1;
			phaseStartTime = 0;
			scriptIndex = 0;
			scene = new ScriptExecutor(game, 176, 208);
		} else {
			switch (scene.sceneIds[scene.subScriptIndex]) {
			case 0:
				phase = 2;
				scene.resumeWithValue(game.slidingPuzzle.bonus);
				break;
			case 1:
				phase = 2;
				scene.resumeWithValue(game.pairMatchGame.bonus);
				break;
			}
		}
	}

	public final void tick() {
		if (game.overlay != null) {
			if (game.overlay.exitRequested) {
				game.overlay = null;
			}
			return;
		}
		switch (phase) {
		case 1: // loading
			// A skip request loads the saved game in place of the next script.
			if (skipRequested) {
				scene.loadGameAsync();
				phase = 2;
				skipRequested = false;
			} else {
				scene.reset();
				scene.loadScriptAsync(scriptNames[scriptIndex]);
				phase = 2;
			}
			break;
		case 2:
			scene.processKeyQueue();
			// screenState 9 moves to phase 7, which stays there until the state changes, then
			// returns to phase 2.
			if (scene.screenState == 9) {
				phase = 7;
				break;
			}
			if (scene.screenState == 5) {
				phase = 3;
				break;
			}
			if (scene.screenState == 6) {
				phase = 5;
				phaseStartTime = System.currentTimeMillis();
				break;
			}
			if (scene.screenState == 8) {
				switch (scene.sceneIds[scene.subScriptIndex]) {
				case 0:
					phase = 6;
					game.showPanel(game.slidingPuzzle);
					break;
				case 1:
					phase = 6;
					game.showPanel(game.pairMatchGame);
					break;
				default:
					System.out.println("Unimplemented sub game type.");
					// An unknown sub-game type resumes the script with 0 and stays in phase 2.
					scene.resumeWithValue(0);
					break;
				}
			}
			break;
		case 7: {
			scene.processKeyQueue();
			if (scene.screenState != 9) {
				phase = 2;
			}
		}
			break;
		case 3:
			// The script may have switched to another file, named by scriptPath. Its position in
			// the list is found so the next script follows it; if it isn't listed, the index is
			// left as it was.
			if (scene != null
					&& ScriptExecutor.scriptPath.compareTo(scriptNames[scriptIndex]) != 0) {
				boolean next = false;
				for (int i = 0; i < scriptNames.length; i++) {
					if (ScriptExecutor.scriptPath
							.compareTo(scriptNames[i]) == 0) {
						scriptIndex = i;
						next = true;
						break;
					}
				}

				if (!next) {
					System.out.println("CMainUI::getScpIndex error.");
				}
			}
			// With three scripts, index 2 becomes 3, which is past the end, so phase 4 begins.
			scriptIndex++;
			if (scriptIndex < scriptNames.length) {
				phase = 1;
			} else {
				phase = 4;
				phaseStartTime = System.currentTimeMillis();
			}
			break;
		}
	}

	public final void keyPressed(int keyCode){
	
		
		int action = gameAction(keyCode);

		if (game.overlay != null) {
			game.overlay.onKey(action);
		} else if(phase == 4 || phase == 5) {
			if (System.currentTimeMillis() - phaseStartTime > 500)
				game.showPanel (game.creditsScreen);
		}else{
			this.scene.releaseKey(keyCode);
		}
	}

	/**
	 * Releases are ignored in phase 4 but still passed on in phase 5.
	 */
	public final void keyReleased(int keyCode){
		if (phase == 4)
			return;
		scene.pressKey(keyCode);

	}

	public final void show(){
		
	}
	public final void hide(){
		
	}
}
