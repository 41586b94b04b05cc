/*
 * Plays the first script to its game-over answer, then follows the credits from track one through
 * the scroll and back to the title.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CreditsTest {
  @Test
  public void gameOverThenCreditsWithTrackOneThenTheTitle() throws Exception {
    Game game = new Game();
    try {
      game.newGame();
      int fire = game.code(Canvas.FIRE);
      game.playTo(31);
      game.key(-7);
      game.atLine("/s01.scp", 33);
      game.key(fire);
      Game.until(() -> game.canvas.overlay != null);
      game.key(-7);
      Game.until(() -> game.scene().screenState == 6);
      Thread.sleep(600);
      game.key(fire);
      game.await(game.canvas.creditsScreen);
      assertEquals(1, Game.field(game.canvas.engine, "currentTrack"));
      Game.until(() -> (Byte) Game.field(game.canvas.creditsScreen, "phase") == 2);
      int[] before = game.screen();
      Thread.sleep(300);
      assertFalse("the credits scroll", java.util.Arrays.equals(before, game.screen()));
      // Jumps the scroll far ahead so the test need not wait for the credits to end.
      Game.set(game.canvas.creditsScreen, "scrollOffset", 2000);
      Game.until(() -> (Byte) Game.field(game.canvas.creditsScreen, "phase") == 3);
      game.key(fire);
      game.await(game.canvas.titleScreen);
    } finally {
      game.stop();
    }
  }
}
