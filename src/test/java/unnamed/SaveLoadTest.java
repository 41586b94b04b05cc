/*
 * Saves from the in-game menu at a known point of the first script, then loads that save two ways:
 * from the menu after the state has moved on, and from the title's continue after the MIDlet
 * restarts. assertRestored lists what a load must bring back: position, choice list, variables,
 * registers, pictures, animation, background, number list and the playing track.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SaveLoadTest {
  /** Saves from the in-game menu on the caption (line 27), with two entries in choice list 0. */
  private static Game saved() throws Exception {
    Game game = new Game();
    game.newGame();
    game.playTo(27);
    game.key(-6);
    // Two DOWNs from the menu's first entry select save.
    game.keys(game.code(Canvas.DOWN), 2);
    game.key(game.code(Canvas.FIRE));
    return game;
  }

  private static void assertRestored(Game game) throws Exception {
    game.atLine("/s01.scp", 27);
    ScriptExecutor scene = game.scene();
    assertEquals(Arrays.asList(0, 1), new ArrayList<Object>(ScriptExecutor.getChoiceLists(scene)[0]));
    assertEquals(3, ScriptExecutor.getVariables(scene)[0]);
    assertEquals(0, ScriptExecutor.getRegisters(scene)[1]);
    assertNotNull(ScriptExecutor.getPictures(scene)[1]);
    assertNotNull(ScriptExecutor.getAnimations(scene)[0]);
    assertEquals(0, ScriptExecutor.getBackgroundIndex(scene));
    assertEquals(4, ScriptExecutor.getNumberList(scene).size());
    assertEquals(2, Game.field(game.canvas.engine, "currentTrack"));
    assertEquals(Player.STARTED, game.player().getState());
  }

  @Test
  public void theMenuLoadRestoresWhatTheMenuSaved() throws Exception {
    Game game = saved();
    try {
      game.playTo(30);
      // Playing on drops an entry from choice list 0, so the restore below is visible.
      assertEquals(1, ScriptExecutor.getChoiceLists(game.scene())[0].size());
      game.key(-6);
      game.keys(game.code(Canvas.DOWN), 3);
      game.key(game.code(Canvas.FIRE));
      assertRestored(game);
    } finally {
      game.stop();
    }
  }

  @Test
  public void theTitlesContinueRestoresTheSaveAfterARestart() throws Exception {
    // The save outlives the restart because the emulator keeps record stores in files.
    saved().stop();
    Game game = new Game();
    try {
      game.toTitle(true);
      game.key(game.code(Canvas.DOWN));
      game.key(game.code(Canvas.FIRE));
      game.await(game.canvas.gameScene);
      assertRestored(game);
    } finally {
      game.stop();
    }
  }
}
