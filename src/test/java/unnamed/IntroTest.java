package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntroTest {
  @Test
  public void introPlaysTheFlashTimelineThenTheTitle() throws Exception {
    Game game = new Game();
    try {
      game.awaitLoadingScreen();
      game.key(48);
      game.key(-7);
      game.await(game.canvas.messageScreen);
      // The blue colour block fills the screen and the yellow image moves down it.
      Game.until(() -> {
        int[] screen = game.screen();
        int corner = screen[207 * 176] & 0xffffff;
        boolean image = false;
        for (int p : screen) image |= (p & 0xffffff) == 0xffcc00;
        return corner != 0 && (corner & 0xffff00) == 0 && image;
      });
      game.await(game.canvas.titleScreen);
    } finally {
      game.stop();
    }
  }
}
