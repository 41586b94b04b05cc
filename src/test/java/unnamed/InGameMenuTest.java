/*
 * Walks the in-game menu that the left soft key opens: continue, help, the sound setting and the
 * way back to the title, where a new game starts again with variable 0 at 0.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest {
  @Test
  public void menuContinuesHelpsSetsSoundAndReturnsToTheTitle() throws Exception {
    Game game = new Game();
    try {
      game.newGame();
      int fire = game.code(Canvas.FIRE);
      int down = game.code(Canvas.DOWN);
      game.atLine("/s01.scp", 8);
      Game.until(() -> (Boolean) Game.field(game.scene(), "yielded"));
      game.key(-6);
      assertEquals(4, game.scene().screenState);
      game.key(fire);
      assertEquals("continue", 1, game.scene().screenState);
      game.key(-6);
      game.key(down);
      game.key(fire);
      assertNotNull("help", game.canvas.overlay);
      game.key(-7);
      Game.until(() -> game.canvas.overlay == null);
      // The release of the key that closed the help reaches the script and closes the menu too.
      Game.until(() -> game.scene().screenState == 1);
      game.key(-6);
      // Four DOWN presses from the first entry reach the sound entry, state 7.
      game.keys(down, 4);
      game.key(fire);
      assertEquals("sound", 7, game.scene().screenState);
      int level = Util.soundLevel;
      // LEFT lowers the level by one; FIRE keeps it and goes back to the menu, state 4.
      game.key(game.code(Canvas.LEFT));
      game.key(fire);
      assertEquals(4, game.scene().screenState);
      assertEquals(level - 1, Util.soundLevel);
      // One more DOWN past the sound entry reaches the entry that returns to the title.
      game.key(down);
      game.key(fire);
      game.await(game.canvas.titleScreen);
      game.key(fire);
      game.atLine("/s01.scp", 8);
      assertEquals(0, ScriptExecutor.getVariables(game.scene())[0]);
    } finally {
      game.stop();
    }
  }
}
